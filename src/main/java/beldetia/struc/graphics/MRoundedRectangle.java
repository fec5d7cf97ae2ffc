package beldetia.struc.graphics;

/**
 * A rectangle with rounded corners ("arcWidth", "arcHeight" attributes).
 */
public class MRoundedRectangle extends MRectangle {
}
