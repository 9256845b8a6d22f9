/*
 * Screen size, images, texts, fonts and sound. The art and the sounds are missing: every image is
 * a blank placeholder, a plain one-colour box of the size given in IMAGES and made at start, and a
 * sound is a short MMAPI tone, played on a thread of its own; where the machine has no audio,
 * nothing is heard.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;

public final class Gfx implements Runnable
{
    public static int width, height;

    /**
     * One row an image: id, frame width, height, frames, the x and y offsets drawImage and
     * drawFrame add (imageInfo 5 and 6), colour.
     */
    private static final int[] IMAGES =
    {
        22, 40, 12, 10,   0,   0, 0xE0E0E0,  // soft-key labels
        26, 44, 44,  1,   0,   0, 0x5078B4,  // background, three frames of animation
        27, 44, 44,  1,   0,   0, 0x527AB6,
        28, 44, 44,  1,   0,   0, 0x547CB8,
        29,  8,  3,  3,  -4,  -1, 0xFFFFFF,  // height mark
        30, 12,  4,  3,  -6,  -2, 0xFFFF00,  // numbered height mark
        36,  6,  6,  1,  -3,  -3, 0x603010,  // tether anchor
        37, 20,  8,  1, -10,   0, 0x404040,  // under the base
        38,  8, 12,  1,   0, -12, 0x805020,  // base legs
        39,  8, 12,  1,   0, -12, 0x805020,
        40, 50, 20,  1, -25,  16, 0x906030,  // base, drawn below the sling
        41, 10, 40,  1,   0,   0, 0x909090,  // walls
        42, 10, 40,  1,   0,   0, 0x909090,
        43, 12, 20,  3,   0,   2, 0x30A030,  // decorations lit by the cursor
        44, 12, 20,  3,   0,   2, 0x30A030,
        45, 12, 20,  1,   0,   2, 0x80C0FF,  // wind decorations
        46, 12, 20,  1,   0,   2, 0x80C0FF,
        47, 10, 16,  1,   0,   2, 0x208020,  // decorations
        48, 10, 16,  1,   0,   2, 0x206020,
        53,  6,  8, 11,   6,   0, 0xFFFFFF,  // digits 0-9 and the unit, drawn past the last digit
        54, 10, 36,  1,   0,   0, 0x202020,  // gauge
        55, 10,  8,  1,   0,   0, 0xFF8000,  // gauge fill
        56, 10, 10,  3,  -5,   0, 0x00E000,  // target arrows
        57, 10, 10,  3,  -5,   0, 0xFFFF00,
        58, 10, 10,  1,  -5,   0, 0xFF4040,  // enemy indicators
        59, 10, 10,  1,  -5,   0, 0xA02020,
        62, 40, 40,  1, -20, -20, 0x00C000,  // hit, success
        63, 40, 40,  1, -20, -20, 0xC00000,  // miss, failure
        64, 40, 20,  1,   0,   0, 0xC08040,  // ranks
        65, 40, 20,  1,   0,   0, 0xC0C0C0,
        66, 40, 20,  1,   0,   0, 0xFFD700,
        67, 12, 12,  1,  -6,  -6, 0xFFFFFF,  // cursor
    };

    private static Image[] images = new Image[68];
    private static int[][] info   = new int[68][];
    private static Hashtable texts = new Hashtable();

    private static Vector sounds = new Vector();
    private static int music = -1;
    private static Thread player;

    /**
     * Makes the placeholder images and reads the texts.
     */
    static void init()
    {
        for ( int i = 0; i < IMAGES.length; i += 7 )
        {
            int id = IMAGES[i];
            info[id] = new int[] { IMAGES[i + 1], IMAGES[i + 2], IMAGES[i + 3], IMAGES[i + 4], IMAGES[i + 5] };
            images[id] = Image.createImage( IMAGES[i + 1] * IMAGES[i + 3], IMAGES[i + 2] );
            Graphics g = images[id].getGraphics();
            g.setColor( IMAGES[i + 6] );
            g.fillRect( 0, 0, IMAGES[i + 1] * IMAGES[i + 3], IMAGES[i + 2] );
        }

        String[] lines = readLines( "/texts.txt" );
        for ( int i = 0; i < lines.length; i++ )
        {
            int space = lines[i].indexOf( ' ' );
            if ( space > 0 && lines[i].charAt( 0 ) != '#' )
                texts.put( new Integer( Integer.parseInt( lines[i].substring( 0, space ) ) ), lines[i].substring( space + 1 ) );
        }
    }

    /**
     * The lines of a resource file, read as UTF-8, with their ends trimmed.
     */
    static String[] readLines( String name )
    {
        try
        {
            InputStream in = Gfx.class.getResourceAsStream( name );
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for ( int n; ( n = in.read( buffer ) ) > 0; )
                bytes.write( buffer, 0, n );
            in.close();
            String text = new String( bytes.toByteArray(), "UTF-8" );

            Vector lines = new Vector();
            for ( int start = 0, end; start < text.length(); start = end + 1 )
            {
                end = text.indexOf( '\n', start );
                if ( end < 0 )
                    end = text.length();
                lines.addElement( text.substring( start, end ).trim() );
            }
            String[] result = new String[lines.size()];
            lines.copyInto( result );
            return result;
        }
        catch ( IOException e )
        {
            throw new RuntimeException( "cannot read " + name );
        }
    }

    public static String getText( int id )
    {
        return (String) texts.get( new Integer( id ) );
    }

    /**
     * Font 0 is the plain one, font 1 the bold one of messages and results.
     */
    public static Font getFont( int id )
    {
        return Font.getFont( Font.FACE_SYSTEM, id == 0 ? Font.STYLE_PLAIN : Font.STYLE_BOLD, Font.SIZE_SMALL );
    }

    public static int fontHeight( int id )
    {
        return getFont( id ).getHeight();
    }

    /**
     * Breaks the text at its line ends, and at spaces where a line is wider than width.
     */
    public static String[] wrapText( String text, Font font, int width )
    {
        Vector lines = new Vector();
        for ( int start = 0, end; start <= text.length(); start = end + 1 )
        {
            end = text.indexOf( '\n', start );
            if ( end < 0 )
                end = text.length();

            String line = text.substring( start, end );
            while ( font.stringWidth( line ) > width && line.indexOf( ' ' ) > 0 )
            {
                int cut = line.indexOf( ' ' );
                for ( int space = cut; space > 0 && font.stringWidth( line.substring( 0, space ) ) <= width; space = line.indexOf( ' ', space + 1 ) )
                    cut = space;
                lines.addElement( line.substring( 0, cut ) );
                line = line.substring( cut + 1 );
            }
            lines.addElement( line );
        }
        String[] result = new String[lines.size()];
        lines.copyInto( result );
        return result;
    }

    public static int imageWidth( int id )
    {
        return info[id][0];
    }

    public static int imageHeight( int id )
    {
        return info[id][1];
    }

    /**
     * 2: the number of frames; 5 and 6: the x and y offsets of the image.
     */
    public static int imageInfo( int id, int index )
    {
        return info[id][index == 2 ? 2 : index - 2];
    }

    public static void drawImage( Graphics g, int x, int y, int id )
    {
        drawFrame( g, x, y, id, 0 );
    }

    public static void drawFrame( Graphics g, int x, int y, int id, int frame )
    {
        drawFrameAnchored( g, x + info[id][3], y + info[id][4], id, frame, Graphics.TOP | Graphics.LEFT );
    }

    public static void drawFrameAnchored( Graphics g, int x, int y, int id, int frame, int anchor )
    {
        // transform 0 draws the region as it is
        g.drawRegion( images[id], frame * info[id][0], 0, info[id][0], info[id][1], 0, x, y, anchor );
    }

    /**
     * Draws value with the frames 0-9 of image id, the whole number placed by anchor; returns its
     * width.
     */
    public static int drawNumber( Graphics g, int x, int y, int value, int anchor, int id )
    {
        String digits = String.valueOf( value );
        int total = digits.length() * info[id][0];
        if ( ( anchor & Graphics.HCENTER ) != 0 )
            x -= total / 2;
        else if ( ( anchor & Graphics.RIGHT ) != 0 )
            x -= total;

        anchor = ( anchor & ( Graphics.TOP | Graphics.VCENTER | Graphics.BOTTOM ) ) | Graphics.LEFT;
        for ( int i = 0; i < digits.length(); i++ )
            drawFrameAnchored( g, x + i * info[id][0], y, id, digits.charAt( i ) - '0', anchor );
        return total;
    }

    public static void fillScreen( Graphics g, int color )
    {
        g.setColor( color );
        g.fillRect( 0, 0, width, height );
    }

    public static void resetClip( Graphics g )
    {
        g.setClip( 0, 0, width, height );
    }

    public static int isqrt( int n )
    {
        return HG.fixedSqrt( n ) >> 8;
    }

    /**
     * Music repeats a slow quiet note of its own while no sound waits; -1 stops it.
     */
    public static void playMusic( int id )
    {
        music = id;
        startPlayer();
    }

    public static void playSound( int id )
    {
        startPlayer();
        // a player that stopped found no audio
        if ( player.isAlive() )
            sounds.addElement( new Integer( id ) );
    }

    /**
     * Drops the sounds not played yet, so the next one is heard at once.
     */
    public static void flushAudio()
    {
        sounds.removeAllElements();
    }

    private static synchronized void startPlayer()
    {
        if ( player == null )
        {
            player = new Thread( new Gfx() );
            player.start();
        }
    }

    public void run()
    {
        try
        {
            for ( int beat = 0; ; beat++ )
            {
                int id = -1;
                synchronized ( sounds )
                {
                    if ( sounds.size() != 0 )
                    {
                        id = ((Integer) sounds.elementAt( 0 )).intValue();
                        sounds.removeElementAt( 0 );
                    }
                }

                if ( id >= 0 )
                    Manager.playTone( 60 + id % 24, 120, 60 );
                else if ( music >= 0 )
                    Manager.playTone( 48 + ( music + beat * 5 ) % 12, 400, 20 );
                Thread.sleep( id >= 0 ? 120 : 400 );
            }
        }
        catch ( Throwable e )
        {
            // no audio on this machine: the game goes on silent
        }
    }
}
