/*
 * One catalog entry: a route (type 0, 1 or 2), a power-up (type 4) or a level. state 0 means the
 * entry can be used; any other value keeps it locked until unlock().
 */
public class Entry
{
    public int id, type, grade, state;
    public String name;

    public final void unlock()
    {
        state = 0;
    }
}
