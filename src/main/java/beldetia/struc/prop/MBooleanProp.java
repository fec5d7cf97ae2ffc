/*
 * Wraps one boolean that cannot change as a property; both its type name and its XSD type name are
 * "boolean".
 */
package beldetia.struc.prop;

import beldetia.struc.MProp;

/**
 * A boolean property.
 */
public class MBooleanProp extends MProp {

    private final boolean value;

    public MBooleanProp(boolean value) {
        this.value = value;
    }

    public boolean booleanValue() {
        return value;
    }

    @Override
    public String getPropType() {
        return "boolean";
    }

    @Override
    public String getPropXSDType() {
        return "boolean";
    }

    @Override
    public Object getPropValue() {
        // Returned boxed as a Boolean by autoboxing.
        return value;
    }
}
