package beldetia.struc.graphics;

/**
 * An electron flow arrow from an atom, bond or electron pair to its target.
 */
public class MEFlow extends MPolyline {
}
