/*
 * The shot. It waits at the world origin on the sling while the player aims: directions drag it
 * sideways within the walls and pull it down below the base, and the pull is its power. Launched,
 * it flies up and away from the pull under gravity, drifts with the level's wind and turns back
 * at the walls, until, falling, it comes down into the current target or onto the ground.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Pointer extends Sprite
{
    private static final int WAITING = 0, FLYING = 1, KNOCKED = 2, FALLING = 3, LANDED = 4, FINISHED = 5;

    // world units per held update, the longest pull, gravity per step and launch speed per unit of pull
    private static final int AIM_STEP   = HG.toFixed( 6 );
    private static final int MAX_POWER  = HG.toFixed( 300 );
    private static final int GRAVITY    = HG.ratio( 1, 4 );
    private static final int LAUNCH     = HG.ratio( 1, 10 );

    /**
     * The pull, 0 to 300 world units, shown by the gauge.
     */
    public int power;
    private int mode = WAITING;
    private int velocityX, velocityY;
    private boolean detached;
    /**
     * Direction keys held, one bit per game key.
     */
    private int keys;
    private Route route;
    private Vector powerUps = new Vector();

    public Pointer( Route route )
    {
        this.route = route;
        sizeX = sizeY = HG.toFixed( Gfx.imageWidth( 67 ) * 2 );
        z     = HG.toFixed( 4 );
        color = 0xFFFFFF;
    }

    public final void addPowerUp( PowerUp powerUp )
    {
        powerUps.addElement( powerUp );
    }

    public final void freeze()
    {
        keys = 0;
    }

    public final boolean isWaiting()
    {
        return mode == WAITING;
    }

    public final boolean isDetached()
    {
        return detached;
    }

    public final boolean hasLanded()
    {
        return mode >= LANDED;
    }

    /**
     * Game keys 1, 3, 2 and 5 are up, down, left and right; fire lets a knocked cursor fall.
     */
    public final boolean keyEvent( int key, boolean repeat, boolean pressed )
    {
        switch ( key )
        {
        case 1:
        case 2:
        case 3:
        case 5:if ( pressed )
                    keys |= 1 << key;
                else keys &= ~( 1 << key );
                return mode == WAITING;

        case 6:if ( mode == KNOCKED && pressed )
                {
                    mode = FALLING;
                    HG.setState( 7 );
                    return true;
                }
        }
        return false;
    }

    public final void keyRepeat( int key )
    {
        if ( mode != WAITING || ( keys & ( 1 << key ) ) == 0 )
            return;

        switch ( key )
        {
        case 1:y = Math.min( y + AIM_STEP, 0 );break;
        case 3:y = Math.max( y - AIM_STEP, -MAX_POWER );break;
        case 2:x = Math.max( x - AIM_STEP, -field.baseX );break;
        case 5:x = Math.min( x + AIM_STEP, field.baseX );break;
        }
    }

    public final boolean launch()
    {
        if ( mode != WAITING || y == 0 )
            return false;
        power = -y;

        velocityX = -HG.fixedMul( x, LAUNCH );
        velocityY = -HG.fixedMul( y, LAUNCH );
        mode = FLYING;
        return true;
    }

    public final void step()
    {
        // the power follows the pull, also where the field puts the cursor back
        if ( mode == WAITING )
            power = -y;
        if ( mode != FLYING && mode != FALLING )
            return;

        x += velocityX + field.extentX;
        y += velocityY + field.extentY;
        velocityY -= GRAVITY;
        if ( Math.abs( x ) > field.baseX )
        {
            // back from the wall, even against the wind
            x = x < 0 ? -field.baseX : field.baseX;
            velocityX = x < 0 ? Math.abs( velocityX ) : -Math.abs( velocityX );
        }
        if ( y > 0 )
            detached = true;

        // a knocked cursor falls past the targets to the ground
        if ( velocityY < 0 && mode == FLYING && field.currentItem != null && field.currentItem.hits( this ) )
            mode = LANDED;
        if ( velocityY < 0 && y <= 0 )
        {
            y = 0;
            mode = LANDED;
        }
    }

    /**
     * Sends the cursor up again from the link it landed on, so that it comes down on the next
     * link: its top is one link height above the higher of the two.
     */
    public final void resetFlight()
    {
        Target next = field.currentItem.next;
        int rise = Math.max( next.y - y, 0 ) + next.sizeY;
        int fall = rise - ( next.y - y );

        velocityY = HG.fixedSqrt( 2 * HG.fixedMul( GRAVITY, rise ) );
        int steps = HG.fixedDiv( velocityY, GRAVITY ) + HG.fixedSqrt( HG.fixedDiv( 2 * fall, GRAVITY ) );
        velocityX = HG.fixedDiv( next.x - x, steps );
        mode = FLYING;
    }

    /**
     * An enemy stops the flying cursor; it waits in state 10 until fire lets it fall.
     */
    public final void knock()
    {
        if ( mode != FLYING )
            return;
        mode = KNOCKED;
        velocityX = velocityY = 0;
        HG.setState( 10 );
    }

    /**
     * Vertical speed as a fraction of the fastest launch, -1 to 1.
     */
    public final int getSway()
    {
        if ( mode != FLYING && mode != FALLING )
            return 0;
        int sway = HG.fixedDiv( velocityY, HG.fixedMul( MAX_POWER, LAUNCH ) );
        return Math.max( -HG.toFixed( 1 ), Math.min( sway, HG.toFixed( 1 ) ) );
    }

    /**
     * Ends the shot; the cursor stays where it landed, also through reset().
     */
    public final void finish()
    {
        mode = FINISHED;
        startX = x;
        startY = y;
    }

    public final void paintResult( Graphics g, int x, int y )
    {
        Gfx.drawImage( g, x, y, 63 );
    }

    public final void paint( Graphics g, int x, int y )
    {
        Gfx.drawImage( g, x, y, 67 );
    }
}
