package beldetia.struc.graphics;

import beldetia.struc.DPoint3;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;

/**
 * A point of a rectangle: 0-3 its corners from the first, 4-7 the middles of its sides.
 */
public class MRectanglePoint extends MPoint {

    private final MObject rect;
    private final int pos;

    public MRectanglePoint(MObject rect, int pos) {
        super(0, 0, 0);
        this.rect = rect;
        this.pos = pos;
    }

    public MObject getParentRect() {
        return rect;
    }

    public int getPositionInRect() {
        return pos;
    }

    @Override
    public DPoint3 getLocation() {
        int n = rect.getPointCount();
        // Positions 0 to 3 are corners, taken modulo the point count.
        if (pos < 4) {
            return rect.getPoint(pos % n).getLocation();
        }
        // Side middle between corner pos-4 and the next corner. With 4 corners, pos 4 spans
        // corners 0 and 1, and pos 7 spans corners 3 and 0 through the wrap.
        DPoint3 a = rect.getPoint((pos - 4) % n).getLocation();
        DPoint3 b = rect.getPoint((pos - 3) % n).getLocation();
        return new DPoint3((a.x + b.x) / 2, (a.y + b.y) / 2, (a.z + b.z) / 2);
    }

    /**
     * A point of another object's rectangle, which sticks to it when it moves.
     */
    public static class Sticky extends MRectanglePoint {
        public Sticky(MObject rect, int pos) {
            super(rect, pos);
        }
    }
}
