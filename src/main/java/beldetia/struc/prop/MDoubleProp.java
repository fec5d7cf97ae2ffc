/*
 * Wraps one double that cannot change as a property, built from a number or from text; its type
 * and XSD type names are both "double".
 */
package beldetia.struc.prop;

import beldetia.struc.MProp;

/**
 * A double property.
 */
public class MDoubleProp extends MProp {

    private final double value;

    public MDoubleProp(double value) {
        this.value = value;
    }

    /** Parses the value from its text form. */
    public MDoubleProp(String s) {
        // Whitespace is trimmed first, so " 2.5 " gives 2.5; text that is not a number makes
        // parseDouble throw NumberFormatException.
        this(Double.parseDouble(s.trim()));
    }

    public double doubleValue() {
        return value;
    }

    @Override
    public String getPropType() {
        return "double";
    }

    @Override
    public String getPropXSDType() {
        return "double";
    }

    @Override
    public Object getPropValue() {
        return value;
    }
}
