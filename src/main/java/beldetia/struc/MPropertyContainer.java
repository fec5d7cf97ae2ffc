package beldetia.struc;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Named properties in insertion order. Properties are stored flat: a key never names a nested
 * container, so flattening and hierarchizing keep the container as it is.
 */
public class MPropertyContainer implements Serializable, Cloneable {

    private LinkedHashMap<String, MProp> props = new LinkedHashMap<>();
    /**
     * Cache of the keys for getKey. It is transient, so it is null after deserialization and
     * rebuilt on use; every change must reset it.
     */
    private transient List<String> keys;

    public int size() {
        return props.size();
    }

    /** The key of the i-th property in insertion order. */
    public String getKey(int i) {
        if (keys == null) {
            // Rebuilt on first use after a change. An index outside 0..size()-1 throws
            // IndexOutOfBoundsException.
            keys = new ArrayList<>(props.keySet());
        }
        return keys.get(i);
    }

    public String[] getKeys() {
        return props.keySet().toArray(new String[0]);
    }

    public MProp get(String key) {
        return props.get(key);
    }

    /** Sets a property; a null value removes it. */
    public void set(String key, MProp p) {
        // Reset on a removal too, because the positions of later keys shift.
        keys = null;
        if (p == null) {
            props.remove(key);
        } else {
            props.put(key, p);
        }
    }

    public void remove(String key) {
        set(key, null);
    }

    public void clear() {
        keys = null;
        props.clear();
    }

    /** Whether the property can be written: it is not null. */
    public boolean isValid(MProp p) {
        return p != null;
    }

    /** Whether the property refers back to the object holding this container; values here never do. */
    public boolean isSelfReference(MProp p) {
        return false;
    }

    /** Whether some property is a nested container; stored properties are flat. */
    public boolean isHierarchic() {
        return false;
    }

    /** Turns nested containers into dotted keys; a flat container stays as it is. */
    public void flatten() {
        // There is nothing to restructure; only the key cache is dropped.
        keys = null;
    }

    /** Turns dotted keys back into nested containers; a flat container stays as it is. */
    public void hierarchize() {
        keys = null;
    }

    @Override
    public Object clone() {
        // Shallow copy: a new map, but the MProp values are shared with this container.
        MPropertyContainer c = new MPropertyContainer();
        c.props = new LinkedHashMap<>(props);
        return c;
    }

    /** Copies all properties of c into this container. */
    public void addAll(MPropertyContainer c) {
        // Goes through set so that the key cache is reset. Keys already present keep their place
        // and take c's value.
        for (Map.Entry<String, MProp> e : c.props.entrySet()) {
            set(e.getKey(), e.getValue());
        }
    }
}
