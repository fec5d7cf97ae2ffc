package beldetia.struc;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An object of a document: a chemical structure or a graphics object with its points and its
 * attributes (written as XML attributes, or as fields for text that needs CDATA).
 */
public class MObject implements Serializable {

    /**
     * Insertion order is kept, so attributes are written in the order they were first set.
     */
    private final Map<String, String> attributes = new LinkedHashMap<>();
    private final List<MPoint> points = new ArrayList<>();

    /** Adds the keys of the attributes written as XML attributes. */
    public void addAttributeKeys(List<String> l) {
        // Each key goes to exactly one of the two lists; getCdataKeys decides which, and
        // subclasses may override it.
        for (String k : attributes.keySet()) {
            if (!getCdataKeys().contains(k)) {
                l.add(k);
            }
        }
    }

    /** Adds the keys of the attributes written as CDATA fields. */
    public void addCdataAttributeKeys(List<String> l) {
        for (String k : attributes.keySet()) {
            if (getCdataKeys().contains(k)) {
                l.add(k);
            }
        }
    }

    /** Keys whose values are written as fields; the text of text boxes. */
    protected List<String> getCdataKeys() {
        return Arrays.asList("text");
    }

    public String getAttribute(String key) {
        return attributes.get(key);
    }

    /** Sets an attribute; a null value removes it. */
    public void setAttribute(String key, String value) {
        if (value == null) {
            attributes.remove(key);
        } else {
            attributes.put(key, value);
        }
    }

    public int getPointCount() {
        return points.size();
    }

    public MPoint getPoint(int i) {
        return points.get(i);
    }

    public MPoint[] getPoints() {
        return points.toArray(new MPoint[0]);
    }

    /**
     * This object for copies of atoms given by the map: a copy with mapped points when a point
     * follows a mapped atom, else the object itself.
     */
    public MObject mapAtoms(Map<MolAtom, MolAtom> map) {
        // getPoints returns a new array, so replacing its entries leaves this object's points
        // untouched.
        MPoint[] p = getPoints();
        boolean changed = false;
        for (int i = 0; i < p.length; i++) {
            MPoint q = p[i].mapAtoms(map);
            // An identity test: a point that maps to itself counts as unchanged.
            changed |= q != p[i];
            p[i] = q;
        }
        if (!changed) {
            return this;
        }
        try {
            // This needs a reachable no-argument constructor, else IllegalStateException. Only
            // attributes and points carry over to the copy.
            MObject o = getClass().getDeclaredConstructor().newInstance();
            o.attributes.putAll(attributes);
            o.setPoints(p);
            return o;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Replaces the points. */
    public void setPoints(MPoint[] p) {
        // Entries are copied into the list, so later changes to the array do not affect this
        // object.
        points.clear();
        for (MPoint q : p) {
            points.add(q);
        }
    }
}
