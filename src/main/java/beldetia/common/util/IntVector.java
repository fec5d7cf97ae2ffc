/*
 * Collects ints in an array that grows when full, with linear search, removal of the first match
 * and trimmed copies for export.
 */
package beldetia.common.util;

import java.util.Arrays;

/**
 * A growable array of ints.
 */
public class IntVector {

    private int[] data;
    private int size;

    public IntVector() {
        data = new int[10];
    }

    public IntVector(int[] values) {
        // The array is cloned, so later changes to the caller's values do not reach this vector.
        data = values.clone();
        size = values.length;
    }

    public void add(int value) {
        if (size == data.length) {
            // The floor of ten matters when built from an empty array: size 0 would double to 0
            // and the write would overflow; 0 grows to 10, then 20.
            data = Arrays.copyOf(data, Math.max(10, 2 * size));
        }
        data[size++] = value;
    }

    public void addElement(int value) {
        add(value);
    }

    public int get(int i) {
        if (i >= size) {
            throw new ArrayIndexOutOfBoundsException(i);
        }
        return data[i];
    }

    public int indexOf(int value) {
        for (int i = 0; i < size; i++) {
            if (data[i] == value) {
                return i;
            }
        }
        return -1;
    }

    public boolean contains(int value) {
        return indexOf(value) >= 0;
    }

    /** Removes the first occurrence of the value; returns whether it was found. */
    public boolean removeElement(int value) {
        int i = indexOf(value);
        if (i < 0) {
            return false;
        }
        // Shifts the tail left by one; removing 5 from [3, 5, 7] copies the one element after it,
        // leaving [3, 7].
        System.arraycopy(data, i + 1, data, i, size - i - 1);
        size--;
        return true;
    }

    public int size() {
        return size;
    }

    public void clear() {
        size = 0;
    }

    public int[] toArray() {
        return Arrays.copyOf(data, size);
    }

    @Override
    public String toString() {
        return Arrays.toString(toArray());
    }
}
