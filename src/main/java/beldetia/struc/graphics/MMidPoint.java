package beldetia.struc.graphics;

import beldetia.struc.DPoint3;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;

/**
 * The middle of a segment of a line: the segment from point pos to point pos+1.
 */
public class MMidPoint extends MPoint {

    private final MObject line;
    private final int pos;

    public MMidPoint(MObject line, int pos) {
        super(0, 0, 0);
        this.line = line;
        this.pos = pos;
    }

    public MObject getParentLine() {
        return line;
    }

    public int getPositionInPolyline() {
        return pos;
    }

    @Override
    public DPoint3 getLocation() {
        // Recomputed on every call, so the midpoint follows the line's points as they move.
        DPoint3 a = line.getPoint(pos).getLocation();
        // The index wraps to 0 after the last point, so the last position gives the segment back
        // to the first point. For example, with 4 points, pos 3 spans points 3 and 0.
        DPoint3 b = line.getPoint((pos + 1) % line.getPointCount()).getLocation();
        return new DPoint3((a.x + b.x) / 2, (a.y + b.y) / 2, (a.z + b.z) / 2);
    }

    /**
     * A midpoint of a line of another object, which sticks to that line when it moves.
     */
    public static class Sticky extends MMidPoint {
        public Sticky(MObject line, int pos) {
            super(line, pos);
        }
    }
}
