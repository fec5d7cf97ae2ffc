package beldetia.struc;

import org.openscience.cdk.config.Elements;

/**
 * Element data by atomic number, read from CDK's element table.
 */
public final class PeriodicSystem {

    private PeriodicSystem() {
    }

    static Elements element(int atno) {
        // Numbers outside 1 to 118, including 0 and negatives, go to Unknown instead of being
        // looked up, so callers get its group, period and missing values.
        return atno > 0 && atno < 119 ? Elements.ofNumber(atno) : Elements.Unknown;
    }

    /** Column (group 1 to 18) of the element, 0 for lanthanides, actinides and non-elements. */
    public static int getColumn(int atno) {
        return element(atno).group();
    }

    /** Row (period) of the element, 0 for non-elements. */
    public static int getRow(int atno) {
        return element(atno).period();
    }

    /** Van der Waals radius in Angstroms, 2.0 when unknown. */
    public static double getVanDerWaalsRadius(int atno) {
        // vdwRadius is a boxed Double and is null when the table has no radius, so it must be
        // checked before unboxing.
        Double r = element(atno).vdwRadius();
        return r != null ? r : 2.0;
    }

    /** Pauling electronegativity, 0 when unknown. */
    public static double getElectronegativity(int atno) {
        // Same null check as for the radius; a missing electronegativity reads as 0.
        Double e = element(atno).electronegativity();
        return e != null ? e : 0;
    }
}
