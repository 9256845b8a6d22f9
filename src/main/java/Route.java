/*
 * A route the cursor is launched with; only type 2 routes keep a level going, and a specialId of
 * 105 pays 500 extra for each completed target.
 */
public final class Route extends Entry
{
    public int specialId;
}
