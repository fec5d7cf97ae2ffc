package beldetia.struc.graphics;

/**
 * A bracket of an S-group, drawn between its two points.
 */
public class MBracket extends MPolyline {
}
