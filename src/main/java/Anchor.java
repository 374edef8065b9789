final class Anchor
{
    int x;
    int y;

    static Anchor get(int id) {return null;}
}
