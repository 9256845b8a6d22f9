/*
 * A thing on the field: a target, an enemy or the cursor. x, y is the centre of a box sizeX by
 * sizeY, and z its height above the field, which offsets its shadow; positions, sizes and speeds
 * (per step) are 16.16 world units, with y growing upward.
 */
import javax.microedition.lcdui.Graphics;

public class Sprite
{
    public int x, y, z;
    public GameField field;
    public int sizeX, sizeY, speedX, speedY;
    /**
     * Where reset() puts the sprite back.
     */
    protected int startX, startY;
    protected int color;
    /**
     * The cursor was in the box at the last touches call.
     */
    private boolean touching;

    public Sprite()
    {
    }

    /**
     * A data row: x, y, z, sizeX, sizeY in world units, speedX, speedY in hundredths of a world
     * unit per step.
     */
    public Sprite( int[] row )
    {
        x      = startX = HG.toFixed( row[0] );
        y      = startY = HG.toFixed( row[1] );
        z      = HG.toFixed( row[2] );
        sizeX  = HG.toFixed( row[3] );
        sizeY  = HG.toFixed( row[4] );
        speedX = HG.ratio( row[5], 100 );
        speedY = HG.ratio( row[6], 100 );
    }

    /**
     * Moves by the speed, turning back at the walls and, upward, one own height above the start.
     */
    public void step()
    {
        x += speedX;
        y += speedY;
        if ( ( speedX < 0 && x - sizeX / 2 < -field.baseX ) || ( speedX > 0 && x + sizeX / 2 > field.baseX ) )
            speedX = -speedX;
        if ( ( speedY < 0 && y < startY ) || ( speedY > 0 && y > startY + sizeY ) )
            speedY = -speedY;
    }

    public void reset()
    {
        x = startX;
        y = startY;
        touching = false;
    }

    /**
     * The cursor is in this sprite's box.
     */
    public final boolean hits( Sprite cursor )
    {
        return Math.abs( cursor.x - x ) <= sizeX / 2 && Math.abs( cursor.y - y ) <= sizeY / 2;
    }

    /**
     * True on the step the cursor first comes into the box.
     */
    public boolean touches( Pointer cursor )
    {
        boolean was = touching;
        touching = hits( cursor );
        return touching && !was;
    }

    public void paintShadow( Graphics g, int x, int y )
    {
        g.setColor( 0x303050 );
        fillBox( g, x, y );
    }

    public void paintBase( Graphics g, int x, int y )
    {
        // a dark outline on the shadow marks where the sprite stands
        g.setColor( 0 );
        g.drawRect( x - HG.toInt( sizeX ) / 4, y - HG.toInt( sizeY ) / 4, HG.toInt( sizeX ) / 2, HG.toInt( sizeY ) / 2 );
    }

    public void paint( Graphics g, int x, int y )
    {
        g.setColor( color );
        fillBox( g, x, y );
    }

    /**
     * The box on screen, where world sizes are halved.
     */
    private void fillBox( Graphics g, int x, int y )
    {
        g.fillRect( x - HG.toInt( sizeX ) / 4, y - HG.toInt( sizeY ) / 4, HG.toInt( sizeX ) / 2, HG.toInt( sizeY ) / 2 );
    }
}
