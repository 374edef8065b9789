final class Point
{
    int animId;
    int frame;
    int targetX;
    int targetY;

    static Point lookup(int id) {return null;}
}
