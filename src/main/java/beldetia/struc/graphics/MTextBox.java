package beldetia.struc.graphics;

/**
 * A text box: its rectangle and its text (the "text" field).
 */
public class MTextBox extends MRectangle {
}
