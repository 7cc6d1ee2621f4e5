/*
 * Where the pointer is and how it last moved.
 */
public final class Pointer {
    int x;
    int y;
    int dx;
    int dy;

    void update(int x, int y, int dx, int dy) {
        this.x = x;
        this.y = y;
        this.dx = dx;
        this.dy = dy;
    }
}
