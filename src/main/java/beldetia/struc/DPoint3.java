/*
 * Holds three public, mutable coordinates and measures straight-line distance between points; the
 * no-argument constructor leaves all three at zero.
 */
package beldetia.struc;

/**
 * A point or vector in three dimensions.
 */
public class DPoint3 {
    public double x;
    public double y;
    public double z;

    public DPoint3() {
    }

    public DPoint3(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /**
     * Euclidean distance: from (0,0,0) to (3,4,0) the squared differences sum to 25, giving 5.
     */
    public double distance(DPoint3 p) {
        double dx = x - p.x, dy = y - p.y, dz = z - p.z;
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    @Override
    public String toString() {
        return "(" + x + ", " + y + ", " + z + ")";
    }
}
