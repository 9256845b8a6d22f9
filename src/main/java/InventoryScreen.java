/*
 * Lists entries by name; up and down move the selection, and fire on a route aims with it. The
 * field has no cursor while this is open, so it closes only by choosing a route.
 */
import javax.microedition.lcdui.Graphics;

public final class InventoryScreen extends Popup
{
    private ItemList entries;

    public InventoryScreen( ItemList entries, int keys )
    {
        this.entries = entries;
        fireKey = keys;
        layout  = 3;
        for ( int i = 0; i < entries.size(); i++ )
            add( new TextBlock( entries.get( i ).name, 0 ) );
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

    public final void paint( Graphics g )
    {
        for ( int i = 0; i < parts.size(); i++ )
            ((TextBlock) parts.elementAt( i )).color = i == selection ? 0xFFFF00 : 0xFFFFFF;
        super.paint( g );
    }
}
