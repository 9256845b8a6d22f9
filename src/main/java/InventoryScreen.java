/*
 * Lists entries by name; up and down move the selection, and fire on a route aims with it. The
 * field has no cursor while this is open, so it closes only by choosing a route.
 */
import javax.microedition.lcdui.Graphics;

public final class InventoryScreen extends Popup
{
    private ItemList entries;
    private TextBlock[] names;

    public InventoryScreen( ItemList entries, int keys )
    {
        this.entries = entries;
        fireKey = keys;
        layout  = 3;
        names = new TextBlock[entries.size()];
        for ( int i = 0; i < names.length; i++ )
            add( names[i] = new TextBlock( entries.get( i ).name, 0 ) );
    }

    public final void keyPressed( int key )
    {
        int count = entries.size();
        switch ( key )
        {
        case 1:selection = ( selection + count - 1 ) % count;break;
        case 3:selection = ( selection + 1 ) % count;break;
        case 6:if ( entries.get( selection ) instanceof Route )
                {
                    HG.show( null );
                    HG.field.selectRoute( (Route) entries.get( selection ) );
                }
                break;
        }
    }

    /**
     * Shows as many names as fit on the screen, around the selected one.
     */
    public final void paint( Graphics g )
    {
        int shown = Math.min( names.length, ( Gfx.height - 16 ) / Gfx.fontHeight( 0 ) );
        int first = Math.max( 0, Math.min( selection - shown / 2, names.length - shown ) );
        parts.removeAllElements();
        for ( int i = first; i < first + shown; i++ )
        {
            names[i].color = i == selection ? 0xFFFF00 : 0xFFFFFF;
            add( names[i] );
        }
        super.paint( g );
    }
}
