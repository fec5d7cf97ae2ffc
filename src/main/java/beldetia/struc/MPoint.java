package beldetia.struc;

import java.io.Serializable;

/**
 * A point of a graphics object at a fixed location.
 */
public class MPoint implements Serializable {

    private final DPoint3 location;
    private MObject parent;

    public MPoint(double x, double y, double z) {
        location = new DPoint3(x, y, z);
    }

    public DPoint3 getLocation() {
        return new DPoint3(location.x, location.y, location.z);
    }

    public MObject getParentObject() {
        return parent;
    }

    void setParentObject(MObject o) {
        parent = o;
    }
}
