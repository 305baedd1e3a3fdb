//定义坐标类
public final class Point {
    public int x;
    public int y;

    public Point() {
        this.x = 0;
        this.y = 0;
    }

    public Point(int in_x, int in_y) {
        this.x = in_x;
        this.y = in_y;
    }

    /**
     * Formats as "(x,y)" with no spaces, e.g. x 3 and y -4 give "(3,-4)".
     */
    public final String toString() {
        return "(" + Integer.toString(this.x) + "," + Integer.toString(this.y) + ")";
    }
}
