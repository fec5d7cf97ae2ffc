package beldetia.struc.graphics;

import beldetia.struc.MObject;

/**
 * A line through its points, optionally with arrow heads ("headFlags" attribute).
 */
public class MPolyline extends MObject {
}
