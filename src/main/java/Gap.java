/*
 * Empty space between the parts of a popup.
 */
import javax.microedition.lcdui.Graphics;

public final class Gap extends Popup.Part
{
    public Gap( int height )
    {
        this.height = height;
    }

    protected void paint( Graphics g, int y, boolean centred )
    {
    }
}
