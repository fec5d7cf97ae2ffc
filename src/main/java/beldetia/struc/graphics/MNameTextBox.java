package beldetia.struc.graphics;

/**
 * The text box showing the name of a structure.
 */
public class MNameTextBox extends MTextBox {
}
