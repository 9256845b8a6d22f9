/*
 * The heading of a popup: bold text in yellow.
 */
public final class Title extends TextBlock
{
    public Title( String text )
    {
        super( text, 1 );
        color = 0xFFFF00;
    }
}
