/**
 * A box given as x, y, width and height. Edges are exclusive, so boxes that only touch do not
 * overlap.
 */
public final class Rect {
    public int x;
    public int y;
    public Dimension size;

    public Rect(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.size = new Dimension(width, height);
    }

    public final boolean intersects(int x, int y, int width, int height) {
        return overlaps(this.x, this.y, size.width, size.height, x, y, width, height);
    }

    public final boolean intersects(Rect r) {
        return intersects(r.x, r.y, r.size.width, r.size.height);
    }

    public static boolean overlaps(int ax, int ay, int aw, int ah, int bx, int by, int bw, int bh) {
        return ax < bx + bw && bx < ax + aw && ay < by + bh && by < ay + ah;
    }

    /**
     * Splits a packed status into its four signed bytes, highest first: 0x0102FF00 gives
     * {1, 2, -1, 0}.
     */
    public static int[] unpack(int value) {
        int[] fields = new int[4];
        for (int i = 0; i < 4; i++) {
            fields[i] = (byte) (value >> (24 - (i << 3)));
        }
        return fields;
    }
}
