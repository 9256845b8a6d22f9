/*
 * An image in a popup.
 */
import javax.microedition.lcdui.Graphics;

/**
 * A popup part that draws one image and takes that image's height as its own height.
 */
public final class Picture extends Popup.Part
{
    private int imageId;

    public Picture( int imageId )
    {
        this.imageId = imageId;
        height = Gfx.imageHeight( imageId );
    }

    protected void paint( Graphics g, int y, boolean centred )
    {
        // Anchored at the top, the image hangs from mid-screen when centred, or from the 8-pixel
        // left margin the text parts also use.
        Gfx.drawFrameAnchored( g, centred ? Gfx.width / 2 : 8, y, imageId, 0, Graphics.TOP | ( centred ? Graphics.HCENTER : Graphics.LEFT ) );
    }
}
