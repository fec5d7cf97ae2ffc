/*
 * Holds a font description whose family, style code and size are fixed at construction, with no
 * setters.
 */
package beldetia.struc.graphics;

import java.io.Serializable;

/**
 * A font: family, style (0 plain, 1 bold, 2 italic, 3 bold italic) and size.
 */
public class MFont implements Serializable {

    private final String family;
    private final int style;
    private final double size;

    public MFont(String family, int style, double size) {
        this.family = family;
        this.style = style;
        this.size = size;
    }

    public String getFamily() {
        return family;
    }

    public int getStyle() {
        return style;
    }

    /**
     * The size is kept as a double, so fractional sizes are not rounded.
     */
    public double getSizeDouble() {
        return size;
    }
}
