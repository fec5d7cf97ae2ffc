package beldetia.struc;

import java.io.Serializable;

/**
 * Stereo of a bridgehead in a bicyclic system: the connection atom, the atoms of the low and high
 * bridges, and the value (4 higher, 5 lower, 6 either).
 */
public class BicycloStereoDescriptor implements Serializable {

    private final MolAtom connectionAtom;
    private final MolAtom[] lowBridge;
    private final MolAtom[] highBridge;
    private final int stereoValue;

    public BicycloStereoDescriptor(MolAtom connectionAtom, MolAtom[] lowBridge, MolAtom[] highBridge,
            int stereoValue) {
        this.connectionAtom = connectionAtom;
        // The bridge arrays are copied here and in the getters, so callers cannot change them; the
        // atoms themselves are shared. Null arrays throw here.
        this.lowBridge = lowBridge.clone();
        this.highBridge = highBridge.clone();
        this.stereoValue = stereoValue;
    }

    public MolAtom getConnectionAtom() {
        return connectionAtom;
    }

    public MolAtom[] getLowBridgeAtoms() {
        return lowBridge.clone();
    }

    public MolAtom[] getHighBridgeAtoms() {
        return highBridge.clone();
    }

    public int getStereoValue() {
        return stereoValue;
    }
}
