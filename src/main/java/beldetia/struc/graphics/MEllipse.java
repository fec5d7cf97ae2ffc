package beldetia.struc.graphics;

/**
 * An ellipse inscribed in the rectangle of its corner points.
 */
public class MEllipse extends MRectangle {
}
