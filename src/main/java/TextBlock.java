/*
 * Text in a popup, wrapped to the popup's width.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TextBlock extends Popup.Part
{
    protected int color = 0xFFFFFF;
    String[] lines;
    private Font font;

    public TextBlock( int textId )
    {
        this( Gfx.getText( textId ), 0 );
    }

    public TextBlock( String text, int font )
    {
        this.font = Gfx.getFont( font );
        // Wrapping to the screen width minus 16 leaves the 8-pixel margin on each side that paint
        // uses for its left edge.
        lines  = Gfx.wrapText( text, this.font, Gfx.width - 16 );
        // The height is a whole number of font lines, which Popup adds up to size its box and to
        // place the next part below.
        height = lines.length * this.font.getHeight();
    }

    protected void paint( Graphics g, int y, boolean centred )
    {
        g.setColor( color );
        g.setFont( font );
        for ( int i = 0; i < lines.length; i++ )
            g.drawString( lines[i], centred ? Gfx.width / 2 : 8, y + i * font.getHeight(), Graphics.TOP | ( centred ? Graphics.HCENTER : Graphics.LEFT ) );
    }
}
