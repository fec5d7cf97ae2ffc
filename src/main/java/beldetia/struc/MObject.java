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

    private final Map<String, String> attributes = new LinkedHashMap<>();
    private final List<MPoint> points = new ArrayList<>();

    /** Adds the keys of the attributes written as XML attributes. */
    public void addAttributeKeys(List<String> l) {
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

    /** Replaces the points; each point gets this object as its parent. */
    public void setPoints(MPoint[] p) {
        points.clear();
        for (MPoint q : p) {
            points.add(q);
            q.setParentObject(this);
        }
    }
}
