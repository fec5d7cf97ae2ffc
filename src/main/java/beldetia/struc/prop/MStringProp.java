/*
 * Wraps one string that cannot change as a property, reported under the type and XSD type name
 * "string".
 */
package beldetia.struc.prop;

import beldetia.struc.MProp;

/**
 * A string property.
 */
public class MStringProp extends MProp {

    private final String value;

    /**
     * There is no null check, so a null value is stored as given and both getters return it.
     */
    public MStringProp(String value) {
        this.value = value;
    }

    public String stringValue() {
        return value;
    }

    @Override
    public String getPropType() {
        return "string";
    }

    @Override
    public String getPropXSDType() {
        return "string";
    }

    @Override
    public Object getPropValue() {
        return value;
    }
}
