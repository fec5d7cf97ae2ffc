package beldetia.marvin.modelling.linalg.internals;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/**
 * The kinds of internal coordinates, each with its value and its analytic B-matrix row (the
 * derivatives of the value by the Cartesian coordinates of its atoms, x, y, z per atom in the
 * order of the atom indeces). Types: 1 bond length, 2 bond angle, 3 dihedral angle, 4
 * out-of-plane angle, 6 cosine of a bond angle, 8 general linear combination. Angles are in
 * radians.
 */
public final class Internals {

    private Internals() {
    }

    /** Vector from atom j to atom i. */
    private static double[] diff(double[] c, int i, int j) {
        // Coordinates are flat: atom i has x, y, z at 3i, 3i+1, 3i+2, so atom 2 uses elements 6, 7
        // and 8.
        return new double[] {c[3 * i] - c[3 * j], c[3 * i + 1] - c[3 * j + 1], c[3 * i + 2] - c[3 * j + 2]};
    }

    private static double dot(double[] a, double[] b) {
        return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
    }

    private static double[] cross(double[] a, double[] b) {
        return new double[] {a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0]};
    }

    /** a times s plus b times t. */
    private static double[] comb(double s, double[] a, double t, double[] b) {
        return new double[] {s * a[0] + t * b[0], s * a[1] + t * b[1], s * a[2] + t * b[2]};
    }

    private static double clamp(double x) {
        // Rounding can put a cosine just past plus or minus 1, where acos and asin would give NaN.
        return Math.max(-1.0, Math.min(1.0, x));
    }

    /** Writes the 3-vectors into row, one per atom, and returns it; a null row is made. */
    private static double[] put(double[] row, double[]... v) {
        if (row == null) {
            row = new double[3 * v.length];
        }
        for (int k = 0; k < v.length; k++) {
            System.arraycopy(v[k], 0, row, 3 * k, 3);
        }
        return row;
    }

    /** Base of the primitive coordinates: the B-matrix line is filled afresh from the current geometry. */
    abstract static class Primitive extends InternalCoordinate {

        Primitive(final double[] cart, final int[] idx, final int type) {
            super(cart, idx);
            setType(type);
        }

        @Override
        public BMatrixLine getBMatrixLine() {
            // A new line is built from the current coordinates on every call; nothing is reused.
            bMatLine = new BMatrixLine(getAtomIndeces(), fillBMatrixLine(new double[3 * getAtomIndeces().length]));
            return bMatLine;
        }

        double[] vec(int i, int j) {
            return diff(getCartesianCoordinates(), getAtomIndeces()[i], getAtomIndeces()[j]);
        }
    }

    /** Distance between atoms 0 and 1. */
    public static class InternalBondLength extends Primitive {

        public InternalBondLength(final double[] cart, final int[] idx) {
            super(cart, idx, 1);
        }

        @Override
        public double getValue() {
            return Math.sqrt(dot(vec(0, 1), vec(0, 1)));
        }

        @Override
        public double[] fillBMatrixLine(final double[] row) {
            double[] u = vec(0, 1);
            double r = Math.sqrt(dot(u, u));
            // Atom 0 gets the unit vector from atom 1 to atom 0, and atom 1 its negative.
            // Coincident atoms give r = 0 and non-finite derivatives.
            return put(row, comb(1 / r, u, 0, u), comb(-1 / r, u, 0, u));
        }
    }

    /** Angle 0-1-2 with atom 1 at the apex, between 0 and pi. */
    public static class InternalBondAngle extends Primitive {

        public InternalBondAngle(final double[] cart, final int[] idx) {
            super(cart, idx, 2);
        }

        @Override
        public double getValue() {
            double[] u = vec(0, 1), v = vec(2, 1);
            return Math.acos(clamp(dot(u, v) / Math.sqrt(dot(u, u) * dot(v, v))));
        }

        @Override
        public double[] fillBMatrixLine(final double[] row) {
            double[] u = vec(0, 1), v = vec(2, 1);
            double ru = Math.sqrt(dot(u, u)), rv = Math.sqrt(dot(v, v));
            double cos = clamp(dot(u, v) / (ru * rv));
            // At exactly 0 or pi the sine is zero and the derivatives are infinite;
            // InternalCosAngle covers near-linear angles.
            double sin = Math.sqrt(1 - cos * cos);
            double[] d0 = comb(cos / (ru * ru * sin), u, -1 / (ru * rv * sin), v);
            double[] d2 = comb(cos / (rv * rv * sin), v, -1 / (ru * rv * sin), u);
            // The apex row is minus the sum of the outer ones, because moving all three atoms by
            // the same vector leaves the angle unchanged.
            return put(row, d0, comb(-1, d0, -1, d2), d2);
        }
    }

    /** Cosine of the angle 0-1-2, for angles near linear where the angle's derivative breaks down. */
    public static class InternalCosAngle extends Primitive {

        public InternalCosAngle(final double[] cart, final int[] idx) {
            super(cart, idx, 6);
        }

        @Override
        public double getValue() {
            double[] u = vec(0, 1), v = vec(2, 1);
            // Not clamped: the cosine itself is the value.
            return dot(u, v) / Math.sqrt(dot(u, u) * dot(v, v));
        }

        @Override
        public double[] fillBMatrixLine(final double[] row) {
            double[] u = vec(0, 1), v = vec(2, 1);
            double ru = Math.sqrt(dot(u, u)), rv = Math.sqrt(dot(v, v));
            double cos = dot(u, v) / (ru * rv);
            // d(cos)/dx0 = v/(ru rv) - cos u/ru^2, and the same with u and v swapped for atom 2.
            double[] d0 = comb(1 / (ru * rv), v, -cos / (ru * ru), u);
            double[] d2 = comb(1 / (ru * rv), u, -cos / (rv * rv), v);
            return put(row, d0, comb(-1, d0, -1, d2), d2);
        }
    }

    /** Dihedral angle 0-1-2-3 around the bond 1-2, between -pi and pi. */
    public static class InternalDihedralAngle extends Primitive {

        public InternalDihedralAngle(final double[] cart, final int[] idx) {
            super(cart, idx, 3);
        }

        @Override
        public double getValue() {
            double[] b1 = vec(1, 0), b2 = vec(2, 1), b3 = vec(3, 2);
            double[] m = cross(b1, b2), n = cross(b2, b3);
            // atan2 of the scaled sine and the cosine terms gives the signed angle over the full
            // range from -pi to pi.
            return Math.atan2(Math.sqrt(dot(b2, b2)) * dot(b1, n), dot(m, n));
        }

        /** A change of more than half a turn is taken the short way round. */
        @Override
        public double checkValueChange(final double valueChange) {
            // For example, a change of 6.109 (350 degrees) becomes -0.175 (-10 degrees).
            return Math.IEEEremainder(valueChange, 2 * Math.PI);
        }

        @Override
        public double[] fillBMatrixLine(final double[] row) {
            double[] b1 = vec(1, 0), b2 = vec(2, 1), b3 = vec(3, 2);
            double[] m = cross(b1, b2), n = cross(b2, b3);
            double r2 = dot(b2, b2), r = Math.sqrt(r2);
            // m or n is zero when three consecutive atoms are collinear, and then these rows are
            // not finite.
            double[] d0 = comb(-r / dot(m, m), m, 0, m);
            double[] d3 = comb(r / dot(n, n), n, 0, n);
            double p = dot(b1, b2) / r2, q = dot(b3, b2) / r2;
            // The four rows sum to zero: moving every atom by the same vector leaves the dihedral
            // unchanged.
            return put(row, d0, comb(-p - 1, d0, q, d3), comb(-q - 1, d3, p, d0), d3);
        }
    }

    /**
     * Angle between the bond 1-3 and the plane of atoms 0, 1 and 2 (Wilson's out-of-plane angle),
     * between -pi/2 and pi/2.
     */
    public static class InternalOutOfPlaneAngle extends Primitive {

        public InternalOutOfPlaneAngle(final double[] cart, final int[] idx) {
            super(cart, idx, 4);
        }

        @Override
        public double getValue() {
            double[] ea = unit(vec(0, 1)), eb = unit(vec(2, 1)), ed = unit(vec(3, 1));
            double[] n = cross(ea, eb);
            // n is not a unit vector; its length is the sine of the angle 0-1-2, which the
            // division takes out.
            return Math.asin(clamp(dot(n, ed) / Math.sqrt(dot(n, n))));
        }

        @Override
        public double[] fillBMatrixLine(final double[] row) {
            double[] a = vec(0, 1), b = vec(2, 1), d = vec(3, 1);
            double ra = Math.sqrt(dot(a, a)), rb = Math.sqrt(dot(b, b)), rd = Math.sqrt(dot(d, d));
            double[] ea = unit(a), eb = unit(b), ed = unit(d);
            double cosPhi = clamp(dot(ea, eb));
            double sin2Phi = 1 - cosPhi * cosPhi, sinPhi = Math.sqrt(sin2Phi);
            // sinPhi is zero when atoms 0, 1 and 2 are collinear, and the angle is then undefined.
            double theta = Math.asin(clamp(dot(cross(ea, eb), ed) / sinPhi));
            // cos(theta) is zero when the bond 1-3 stands perpendicular to the plane, and then f
            // and tan are infinite.
            double f = 1 / (Math.cos(theta) * sinPhi), tan = Math.tan(theta);
            double[] sd = comb(f / rd, cross(ea, eb), -tan / rd, ed);
            double[] sa = comb(f / ra, cross(eb, ed), -tan / (ra * sin2Phi), comb(1, ea, -cosPhi, eb));
            double[] sb = comb(f / rb, cross(ed, ea), -tan / (rb * sin2Phi), comb(1, eb, -cosPhi, ea));
            // The central atom's row is minus the sum of the others, since a common translation
            // changes nothing.
            double[] sc = comb(-1, comb(1, sa, 1, sb), -1, sd);
            // Rows follow the atom index order 0, 1, 2, 3, with atom 1 as the central atom.
            return put(row, sa, sc, sb, sd);
        }

        private static double[] unit(double[] v) {
            return comb(1 / Math.sqrt(dot(v, v)), v, 0, v);
        }
    }

    /**
     * A linear combination of internal coordinates: its value and B-matrix line are the
     * coefficient-weighted sums of the components'. Its atoms are those of all components, in
     * ascending order.
     */
    public static class GeneralCombinedInternal extends CombinedInternalCoordinate {

        private final List<InternalCoordinate> components = new ArrayList<>();
        private final List<Double> coefficients = new ArrayList<>();

        public GeneralCombinedInternal(final double[] cart) {
            // Starts with no atoms; add sets them as components come in.
            super(cart, new int[0]);
            setType(8);
        }

        public GeneralCombinedInternal(final double[] cart, final InternalCoordinate[] q, final double[] coeff) {
            this(cart);
            // coeff needs at least q.length entries.
            for (int i = 0; i < q.length; i++) {
                add(q[i], coeff[i]);
            }
        }

        /** Adds a component with its coefficient. */
        public void add(final InternalCoordinate q, final double coeff) {
            components.add(q);
            coefficients.add(coeff);
            // The atom list is rebuilt from all components, sorted and without duplicates.
            // Components on atoms {3, 1} and {1, 5} give 1, 3, 5. fillBMatrixLine's binarySearch
            // relies on this order.
            TreeSet<Integer> atoms = new TreeSet<>();
            for (InternalCoordinate c : components) {
                for (int a : c.getAtomIndeces()) {
                    atoms.add(a);
                }
            }
            // A stored line no longer fits the new atom list, so it is dropped.
            bMatLine = null;
            setIndeces(atoms.stream().mapToInt(Integer::intValue).toArray());
        }

        @Override
        public InternalCoordinate[] getComponentInternals() {
            return components.toArray(new InternalCoordinate[0]);
        }

        @Override
        public double getValue() {
            double v = 0;
            for (int i = 0; i < components.size(); i++) {
                v += coefficients.get(i) * components.get(i).getValue();
            }
            return v;
        }

        @Override
        public BMatrixLine getBMatrixLine() {
            bMatLine = new BMatrixLine(getAtomIndeces(), fillBMatrixLine(new double[3 * getAtomIndeces().length]));
            return bMatLine;
        }

        @Override
        public double[] fillBMatrixLine(double[] row) {
            int[] atoms = getAtomIndeces();
            if (row == null) {
                row = new double[3 * atoms.length];
            }
            // Zeroed, because the components' contributions are added in below.
            java.util.Arrays.fill(row, 0.0);
            for (int i = 0; i < components.size(); i++) {
                InternalCoordinate q = components.get(i);
                int[] qa = q.getAtomIndeces();
                // Each component fills a fresh row in its own atom order, which is then mapped
                // onto the merged list.
                double[] line = q.fillBMatrixLine(null);
                for (int k = 0; k < qa.length; k++) {
                    // The atom's place in the merged sorted list. An atom shared by several
                    // components sums their weighted derivatives.
                    int pos = java.util.Arrays.binarySearch(atoms, qa[k]);
                    for (int l = 0; l < 3; l++) {
                        row[3 * pos + l] += coefficients.get(i) * line[3 * k + l];
                    }
                }
            }
            return row;
        }
    }
}
