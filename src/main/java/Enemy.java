/*
 * An enemy moves like a target; the flying cursor that touches it is knocked to a stop.
 */
public final class Enemy extends Sprite
{
    public Enemy( int[] row )
    {
        super( row );
        color = 0xD00000;
    }

    public final boolean touches( Pointer cursor )
    {
        boolean contact = super.touches( cursor );
        if ( contact )
            cursor.knock();
        return contact;
    }
}
