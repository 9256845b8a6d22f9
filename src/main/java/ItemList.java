/*
 * An ordered list of catalog entries: the catalog itself, the player's inventory and the actors
 * of one level. Filters and copies share the entries, never clone them.
 */
import java.util.Random;
import java.util.Vector;

public final class ItemList
{
    private static final Random random = new Random();

    private Vector entries = new Vector();

    public final ItemList copy()
    {
        return subset( size() );
    }

    public final int size()
    {
        return entries.size();
    }

    public final Entry get( int index )
    {
        return (Entry) entries.elementAt( index );
    }

    public final void set( int index, Entry entry )
    {
        entries.setElementAt( entry, index );
    }

    public final void addElement( Entry entry )
    {
        entries.addElement( entry );
    }

    public final void removeElement( Entry entry )
    {
        entries.removeElement( entry );
    }

    public final void shuffle()
    {
        for ( int i = size(); --i > 0; )
        {
            int j = ( random.nextInt() & 0x7FFFFFFF ) % ( i + 1 );
            Object swap = entries.elementAt( i );
            entries.setElementAt( entries.elementAt( j ), i );
            entries.setElementAt( swap, j );
        }
    }

    public final ItemList ofType( int type )
    {
        return filter( 0, type );
    }

    public final ItemList withGrade( int grade )
    {
        return filter( 1, grade );
    }

    public final ItemList withState( int state )
    {
        return filter( 2, state );
    }

    /**
     * The entries whose type (field 0), grade (1) or state (2) equals value.
     */
    private ItemList filter( int field, int value )
    {
        ItemList list = new ItemList();
        for ( int i = 0; i < size(); i++ )
        {
            Entry entry = get( i );
            if ( ( field == 0 ? entry.type : field == 1 ? entry.grade : entry.state ) == value )
                list.addElement( entry );
        }
        return list;
    }

    /**
     * The first n entries, or all of them when there are fewer.
     */
    public final ItemList subset( int n )
    {
        ItemList list = new ItemList();
        for ( int i = 0; i < n && i < size(); i++ )
            list.addElement( get( i ) );
        return list;
    }

    /**
     * Puts the entries back in listing order, routes before power-ups (type 4), keeping the order
     * among each; an insertion sort, so an ordered list stays as it is.
     */
    public final void refresh()
    {
        for ( int i = 1; i < size(); i++ )
        {
            Entry entry = get( i );
            int j = i;
            for ( ; j > 0 && get( j - 1 ).type == 4 && entry.type != 4; j-- )
                set( j, get( j - 1 ) );
            set( j, entry );
        }
    }

    public final Entry find( int id )
    {
        for ( int i = 0; i < size(); i++ )
            if ( get( i ).id == id )
                return get( i );
        return null;
    }

    public final void subtract( ItemList list )
    {
        for ( int i = 0; i < list.size(); i++ )
            removeElement( list.get( i ) );
    }
}
