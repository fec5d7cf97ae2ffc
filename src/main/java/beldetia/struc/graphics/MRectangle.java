package beldetia.struc.graphics;

import beldetia.struc.MObject;

/**
 * A rectangle given by its corner points.
 */
public class MRectangle extends MObject {
}
