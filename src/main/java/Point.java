import java.util.Hashtable;

/** Path waypoint: an actor in state 1 walks to (targetX, targetY) at `speed` px per frame, then on to `nextId`. */
final class Point
{
    int nextId;     // next waypoint id (0 = end of the path)
    int speed;      // speed in px per frame; 0 = fetch the next waypoint
    int targetX;    // world, fixed point
    int targetY;

    static Hashtable table = new Hashtable();

    /** Level loading: a waypoint, registered under its id (x, y in fixed point). */
    Point(int id, int x, int y, int speed, int next)
    {
        targetX = x;
        targetY = y;
        this.speed = speed;
        nextId = next;
        // A later waypoint registered under the same id replaces this one in the table.
        table.put(new Integer(id), this);
    }

    /**
     * Null when no waypoint was registered under the id.
     */
    static Point lookup(int id) {return (Point) table.get(new Integer(id));}
}
