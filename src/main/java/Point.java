import java.util.Hashtable;

/** Path waypoint: an actor in state 1 walks to (targetX, targetY) at `frame` px per frame, then on to `animId`. */
final class Point
{
    int animId;     // next waypoint id (0 = end of the path)
    int frame;      // speed in px per frame; 0 = fetch the next waypoint
    int targetX;    // world, fixed point
    int targetY;

    static Hashtable table = new Hashtable();

    /** Level loading: a waypoint, registered under its id (x, y in fixed point). */
    Point(int id, int x, int y, int speed, int next)
    {
        targetX = x;
        targetY = y;
        frame = speed;
        animId = next;
        table.put(new Integer(id), this);
    }

    static Point lookup(int id) {return (Point) table.get(new Integer(id));}
}
