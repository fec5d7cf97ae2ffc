package beldetia.calculations.nmr;

import java.util.Comparator;

/**
 * <p>
 * A class implementing {@link Comparator} to provide 
 * sorting of {@link SpectrumLine} objects.
 * </p>
 */

class SpectrumLineComparator implements Comparator<SpectrumLine> {

    /**
     * <p>
     * Compares {@code SpectrumLine}s according to their positions on the horizontal axis.  
     * </p>
     * 
     * @param l1 first {@link SpectrumLine} to be compared
     * @param l2 second {@link SpectrumLine} to be compared
     */
    
    @Override
    public int compare(SpectrumLine l1, SpectrumLine l2) {
        // Ascending by position; equal positions compare as 0, and NaN also compares as 0.
        if (l1.getPosition() > l2.getPosition()) return 1;
        if (l1.getPosition() < l2.getPosition()) return -1; 
        return 0;
    }

}
