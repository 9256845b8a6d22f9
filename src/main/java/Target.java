/*
 * A target: lone (group 0) or a link of the chain of its group. Landing in the last link
 * completes the whole chain; an earlier link is only passed for the flight.
 */
import javax.microedition.lcdui.Graphics;

public final class Target extends Sprite
{
    public int group, rank;
    public Target previous, next;
    public boolean done, active;
    /**
     * Passed by the current flight; reset() clears it, so a miss sends the chain back to its head.
     */
    private boolean passed;
    private int points, hits;

    /**
     * The Sprite row followed by group, rank (0-2) and points.
     */
    public Target( int[] row )
    {
        super( row );
        group  = row[7];
        rank   = row[8];
        points = row[9];
    }

    public final void registerHit()
    {
        hits++;
    }

    public final int hitCount()
    {
        return hits;
    }

    public final int points()
    {
        return points;
    }

    public final void advance()
    {
        passed = true;
    }

    public final void complete()
    {
        Target link = this;
        while ( link.previous != null )
            link = link.previous;
        for ( ; link != null; link = link.next )
            link.done = true;
    }

    public final void reset()
    {
        super.reset();
        passed = false;
    }

    public final void paint( Graphics g, int x, int y )
    {
        color = done ? 0x808080 : passed ? 0xFFFF00 : active ? 0x00E000 : 0x007000;
        super.paint( g, x, y );
    }
}
