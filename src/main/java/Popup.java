/*
 * A screen laid over the field: its parts top to bottom in a box, and the commands of its keys.
 * A key whose command is -1 does nothing; any other command closes the popup and the game goes
 * on. layout bit 1 centres the parts across, bit 2 centres the box on the screen.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Popup
{
    public int fireKey = -1, backKey = -1, leftKey = -1, rightKey = -1;
    public int selection, layout;
    protected Vector parts = new Vector();

    /**
     * One part of a popup, as high as it draws.
     */
    public static abstract class Part
    {
        protected int height;

        protected abstract void paint( Graphics g, int y, boolean centred );
    }

    public final void add( Part part )
    {
        parts.addElement( part );
    }

    /**
     * Game keys 6 (fire), 9 and 4 (the left and right soft keys); the device has no back key.
     */
    public void keyPressed( int key )
    {
        int command = -1;
        switch ( key )
        {
        case 6:command = fireKey;break;
        case 9:command = leftKey;break;
        case 4:command = rightKey;break;
        }

        if ( command != -1 )
            HG.show( null );
    }

    public void paint( Graphics g )
    {
        int height = 0;
        for ( int i = 0; i < parts.size(); i++ )
            height += ((Part) parts.elementAt( i )).height;

        int y = ( layout & 2 ) != 0 ? ( Gfx.height - height ) / 2 : 8;
        g.setColor( 0x202040 );
        g.fillRect( 4, y - 4, Gfx.width - 8, height + 8 );
        g.setColor( 0xFFFFFF );
        g.drawRect( 4, y - 4, Gfx.width - 9, height + 7 );

        for ( int i = 0; i < parts.size(); i++ )
        {
            Part part = (Part) parts.elementAt( i );
            part.paint( g, y, ( layout & 1 ) != 0 );
            y += part.height;
        }

        // the low byte of a soft key's command picks its label in image 22
        if ( leftKey != -1 )
            Gfx.drawFrameAnchored( g, 1, Gfx.height - 1, 22, ( leftKey & 0xFF ) % 10, Graphics.BOTTOM | Graphics.LEFT );
        if ( rightKey != -1 )
            Gfx.drawFrameAnchored( g, Gfx.width - 1, Gfx.height - 1, 22, ( rightKey & 0xFF ) % 10, Graphics.BOTTOM | Graphics.RIGHT );
    }
}
