package beldetia.struc.prop;

import beldetia.struc.MProp;

import java.util.StringTokenizer;

/**
 * An array of doubles.
 */
public class MDoubleArrayProp extends MProp {

    private final double[] values;

    public MDoubleArrayProp(double[] values) {
        // Cloned on the way in and out, so neither the caller's array nor the returned one can
        // change this property.
        this.values = values.clone();
    }

    /**
     * Parses the array from whitespace-separated numbers.
     * @param s the numbers
     * @param size number of elements to read
     * @param off -1, or the index of the first element to store (others stay 0)
     */
    public MDoubleArrayProp(String s, int size, int off) {
        values = new double[size];
        StringTokenizer st = new StringTokenizer(s);
        // Filling starts at off, or at 0 when off is -1. Extra tokens are ignored and missing ones
        // leave 0. For example, "1 2 3" with size 4 and off 1 gives {0, 1, 2, 3}.
        for (int i = Math.max(off, 0); i < size && st.hasMoreTokens(); i++) {
            // A token that is not a number throws NumberFormatException.
            values[i] = Double.parseDouble(st.nextToken());
        }
    }

    @Override
    public String getPropType() {
        return "double[]";
    }

    @Override
    public String getPropXSDType() {
        // The XSD type names the element type, not the array.
        return "double";
    }

    @Override
    public int getPropArraySize() {
        return values.length;
    }

    @Override
    public Object getPropValue() {
        return values.clone();
    }

    @Override
    public String convertToString(String fmt, int flags) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            // Values are space-separated and fmt and flags are not used, so the text parses back
            // with the String constructor and off -1.
            sb.append(i > 0 ? " " : "").append(values[i]);
        }
        return sb.toString();
    }
}
