package beldetia.marvin.io.formats.cml;

/**
 * Bicyclo stereo of an atom as read from a file: atom ids not yet resolved to atoms.
 */
class BicycloStereoIndexDescriptor {

    /**
     * Atom ids as read, resolved against the molecule's ids by setBicycloStereoDescriptors.
     */
    final String connectionAtom;
    final String[] lowBridge;
    final String[] highBridge;
    /**
     * 4 higher, 5 lower, 6 either, 0 for any other text.
     */
    final int stereoValue;

    BicycloStereoIndexDescriptor(String connectionAtom, String[] lowBridge, String[] highBridge, int stereoValue) {
        this.connectionAtom = connectionAtom;
        this.lowBridge = lowBridge;
        this.highBridge = highBridge;
        this.stereoValue = stereoValue;
    }
}
