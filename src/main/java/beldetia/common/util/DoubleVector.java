/*
 * Collects doubles in an array that doubles its capacity when full, and hands out a trimmed copy.
 */
package beldetia.common.util;

import java.util.Arrays;

/**
 * A growable array of doubles.
 */
public class DoubleVector {

    private double[] data = new double[10];
    private int size;

    public void addElement(double value) {
        if (size == data.length) {
            // Doubling works because data starts with ten slots, so size is at least ten here; 10
            // grows to 20, then 40.
            data = Arrays.copyOf(data, 2 * size);
        }
        data[size++] = value;
    }

    public double get(int i) {
        if (i >= size) {
            throw new ArrayIndexOutOfBoundsException(i);
        }
        return data[i];
    }

    public int size() {
        return size;
    }

    public double[] toArray() {
        return Arrays.copyOf(data, size);
    }
}
