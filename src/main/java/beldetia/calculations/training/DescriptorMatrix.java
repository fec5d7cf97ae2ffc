package beldetia.calculations.training;

/**
 * Descriptors of the training items: one row per item, one column per descriptor.
 */
public class DescriptorMatrix {

    private final double[][] rows;

    /**
     * @param rows the descriptor rows, all of the same length; they are kept, not copied
     */
    public DescriptorMatrix(double[][] rows) {
        // The caller's array is shared, so its later changes show here.
        this.rows = rows;
    }

    public int getRowCount() {
        return rows.length;
    }

    public int getColumnCount() {
        // The column count is taken from the first row; no rows gives 0 columns.
        return rows.length == 0 ? 0 : rows[0].length;
    }

    public double getValueAt(int row, int col) {
        return rows[row][col];
    }

    /** The row itself, not a copy. */
    public double[] getRow(int row) {
        return rows[row];
    }
}
