package beldetia.struc;

import java.io.Serializable;

/**
 * A typed property value of a molecule, document or property container.
 */
public abstract class MProp implements Serializable, Cloneable {

    /** The program's name of the property type, for example "string" or "double". */
    public abstract String getPropType();

    /** The XML Schema type of the value, for example "string", "double" or "boolean". */
    public abstract String getPropXSDType();

    /** The value as an object. */
    public abstract Object getPropValue();

    /** Number of elements of an array value, -1 for a scalar. */
    public int getPropArraySize() {
        // Scalar by default; array types override this with their element count.
        return -1;
    }

    /**
     * The value as text in the given format; array elements are separated by spaces.
     * @param fmt the output format, for example "cml" or "mrv"
     * @param flags 1 asks for the self-reference form of the value
     */
    public String convertToString(String fmt, int flags) {
        // Ignores fmt and flags. A null value gives the text "null".
        return String.valueOf(getPropValue());
    }

    @Override
    public String toString() {
        // No format and no flags.
        return convertToString(null, 0);
    }
}
