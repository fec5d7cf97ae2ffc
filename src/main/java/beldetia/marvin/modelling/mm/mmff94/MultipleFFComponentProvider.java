package beldetia.marvin.modelling.mm.mmff94;

import java.util.Vector;

/**
 * Base of the parameter providers that can stand for several alternative entries under one key.
 * The first entry stored under a key holds the list, itself first.
 */
public class MultipleFFComponentProvider {

    private Vector<FFComponentProvider> providers = new Vector<FFComponentProvider>();

    /** True when alternatives were added to this entry. */
    public boolean isMultipleFFComponentProvider() {
        // A lone entry never holds a list; after the first add the list has at least two entries.
        return providers.size() > 1;
    }

    public int size() {
        return providers.size();
    }

    public FFComponentProvider getFFComponentProvider(int i) {
        return providers.get(i);
    }

    public void addFFComponentProvider(FFComponentProvider cp) {
        if (providers.isEmpty()) {
            // The cast needs every subclass to also implement FFComponentProvider. This entry goes
            // in first, so index 0 is always the original.
            providers.add((FFComponentProvider) this);
        }
        providers.add(cp);
    }
}
