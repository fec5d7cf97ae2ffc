/*
 * Wraps one int that cannot change as a property, reported under the type and XSD type name
 * "integer".
 */
package beldetia.struc.prop;

import beldetia.struc.MProp;

/**
 * An integer property.
 */
public class MIntegerProp extends MProp {

    private final int value;

    public MIntegerProp(int value) {
        this.value = value;
    }

    public int intValue() {
        return value;
    }

    @Override
    public String getPropType() {
        return "integer";
    }

    @Override
    public String getPropXSDType() {
        return "integer";
    }

    @Override
    public Object getPropValue() {
        // Boxed to an Integer when returned.
        return value;
    }
}
