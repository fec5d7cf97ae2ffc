package beldetia.struc;

import java.io.Serializable;

/**
 * A point of a graphics object at a fixed location.
 */
public class MPoint implements Serializable {

    private final DPoint3 location;

    public MPoint(double x, double y, double z) {
        location = new DPoint3(x, y, z);
    }

    public DPoint3 getLocation() {
        // Returns a copy, so callers cannot move the point.
        return new DPoint3(location.x, location.y, location.z);
    }

    /** This point for a copy of its atoms given by the map: itself unless it follows atoms. */
    public MPoint mapAtoms(java.util.Map<MolAtom, MolAtom> map) {
        // A fixed point follows no atom, so MObject.mapAtoms sees no change and shares the object.
        return this;
    }
}
