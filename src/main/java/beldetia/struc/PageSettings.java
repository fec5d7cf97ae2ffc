/*
 * Keeps a document's multipage layout as plain fields with getters and setters. No setter checks
 * or changes its value, so callers must keep counts, page index and sizes in range.
 */
package beldetia.struc;

import java.io.Serializable;

/**
 * Multipage layout of a document: whether it is on, the page grid, the selected page, page size
 * and margins.
 */
public class PageSettings implements Serializable {

    /**
     * Multipage layout is off until enabled.
     */
    private boolean enabled;
    /**
     * Starts at 0; setSelectedPage does not bound it by the grid.
     */
    private int selectedPage;
    /**
     * Column and row counts default to 1, so an untouched object describes a 1 by 1 grid.
     */
    private int columnCount = 1;
    private int rowCount = 1;
    /**
     * Size and all four margins default to 0, and this class gives them no unit.
     */
    private double width;
    private double height;
    private double leftMargin;
    private double rightMargin;
    private double topMargin;
    private double bottomMargin;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public int getSelectedPage() {
        return selectedPage;
    }

    public void setSelectedPage(int selectedPage) {
        this.selectedPage = selectedPage;
    }

    public int getColumnCount() {
        return columnCount;
    }

    /**
     * Zero or negative counts are stored as given, and so are row counts in setRowCount.
     */
    public void setColumnCount(int columnCount) {
        this.columnCount = columnCount;
    }

    public int getRowCount() {
        return rowCount;
    }

    public void setRowCount(int rowCount) {
        this.rowCount = rowCount;
    }

    public double getWidth() {
        return width;
    }

    public void setWidth(double width) {
        this.width = width;
    }

    public double getHeight() {
        return height;
    }

    public void setHeight(double height) {
        this.height = height;
    }

    public double getLeftMargin() {
        return leftMargin;
    }

    public void setLeftMargin(double leftMargin) {
        this.leftMargin = leftMargin;
    }

    public double getRightMargin() {
        return rightMargin;
    }

    public void setRightMargin(double rightMargin) {
        this.rightMargin = rightMargin;
    }

    public double getTopMargin() {
        return topMargin;
    }

    public void setTopMargin(double topMargin) {
        this.topMargin = topMargin;
    }

    public double getBottomMargin() {
        return bottomMargin;
    }

    public void setBottomMargin(double bottomMargin) {
        this.bottomMargin = bottomMargin;
    }
}
