package beldetia.struc.graphics;

/**
 * The arrow of a reaction, from its tail to its head point.
 */
public class MRArrow extends MPolyline {
}
