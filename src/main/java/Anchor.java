import java.util.Hashtable;

/** Named spot of a level (fixed point): portal destinations, swing landings, spawn points. */
final class Anchor
{
    int x;
    int y;

    static Hashtable table = new Hashtable();

    /** Level loading: registers the anchor under its id. */
    Anchor(int id, int x, int y)
    {
        this.x = x;
        this.y = y;
        table.put(new Integer(id), this);
    }

    static Anchor get(int id) {return (Anchor) table.get(new Integer(id));}
}
