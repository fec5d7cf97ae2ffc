package beldetia.calculations.nmr;

import java.util.Comparator;

/**
 * <p>
 * A class implementing {@link Comparator} to provide 
 * sorting of {@link Multiplett} objects.
 * </p>
 */

class MultiplettComparator implements Comparator<Multiplett> {
    
    /**
     * <p>
     * Compares {@code Multiplett}s according to the positions of the domains of the related spectral lines.  
     * </p>
     * 
     * @param m1 first {@link Multiplett} to be compared
     * @param m2 second {@link Multiplett} to be compared
     */
    
    @Override
    public int compare(Multiplett m1, Multiplett m2) {
        // Orders by domainMin only; equal minima compare as 0. NaN minima also give 0.
        if (m1.getDomainMin() > m2.getDomainMin()) return 1;
        if (m1.getDomainMin() < m2.getDomainMin()) return -1;
        return 0;
    }

}
