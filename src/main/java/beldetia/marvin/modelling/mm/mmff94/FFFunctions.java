package beldetia.marvin.modelling.mm.mmff94;

/**
 * The MMFF94 functional forms and their first derivatives (kcal/mol, angstrom, radians). Angle
 * arguments are in radians; the MMFF94 constants expect degrees, converted here.
 */
public class FFFunctions {

    /**
     * Radians to degrees, for the MMFF94 constants given in degrees.
     */
    private static final double DEG = 180.0 / Math.PI;
    private static final double BOND_K = 143.9325;
    private static final double CS = -2.0;
    private static final double ANGLE_K = 0.043844;
    private static final double CB = -0.006981;
    private static final double SB_K = 2.51210;
    private static final double ELEC_K = 332.0716;
    private static final double ELEC_DELTA = 0.05;
    private static final double VDW_B = 0.2;
    private static final double VDW_BETA = 12.0;
    private static final double DARAD = 0.8;
    private static final double DAEPS = 0.5;

    private double elecE;
    private double elecDer;
    private double vdwR;
    private double vdwRstar;
    private double vdwEps;

    public double bondStretching(double kb, double r, double r0) {
        double dr = r - r0;
        // With cs = -2, the cubic and quartic terms soften the harmonic term: at dr = 0.1 the
        // factor is 1 - 0.2 + 0.0233 = 0.823.
        return BOND_K * kb / 2 * dr * dr * (1 + CS * dr + 7.0 / 12.0 * CS * CS * dr * dr);
    }

    public double bondStretchingDer(double kb, double r, double r0) {
        double dr = r - r0;
        // The derivative by r of bondStretching.
        return BOND_K * kb / 2 * (2 * dr + 3 * CS * dr * dr + 4 * 7.0 / 12.0 * CS * CS * dr * dr * dr);
    }

    public double angleBending(double ka, double theta, double theta0) {
        double d = (theta - theta0) * DEG;
        return ANGLE_K * ka / 2 * d * d * (1 + CB * d);
    }

    public double angleBendingDer(double ka, double theta, double theta0) {
        double d = (theta - theta0) * DEG;
        // The final DEG is the chain rule, since d is in degrees but theta is in radians.
        return ANGLE_K * ka / 2 * (2 * d + 3 * CB * d * d) * DEG;
    }

    /** Bending of a linear angle, given the cosine of the angle. */
    public double angleBendingLinear(double ka, double cosTheta) {
        // Zero at cosTheta = -1, the straight angle, and largest at cosTheta = 1.
        return BOND_K * ka * (1 + cosTheta);
    }

    /** Derivative by the cosine of the angle. */
    public double angleBendingLinearDer(double ka, double cosTheta) {
        return BOND_K * ka;
    }

    public double stretchBend(double kIJK, double kKJI, double rij, double rij0, double rkj, double rkj0,
            double theta, double theta0) {
        // The angle part in degrees, the bond parts in angstrom.
        return SB_K * (kIJK * (rij - rij0) + kKJI * (rkj - rkj0)) * (theta - theta0) * DEG;
    }

    /** Derivatives by rij, rkj and theta. */
    public double[] stretchBendDer(double kIJK, double kKJI, double rij, double rij0, double rkj, double rkj0,
            double theta, double theta0) {
        double d = (theta - theta0) * DEG;
        return new double[] {SB_K * kIJK * d, SB_K * kKJI * d,
            SB_K * (kIJK * (rij - rij0) + kKJI * (rkj - rkj0)) * DEG};
    }

    public double torsion(double v1, double v2, double v3, double phi) {
        // phi is in radians. At phi = pi the v1 and v3 terms vanish.
        return 0.5 * (v1 * (1 + Math.cos(phi)) + v2 * (1 - Math.cos(2 * phi)) + v3 * (1 + Math.cos(3 * phi)));
    }

    public double torsionDer(double v1, double v2, double v3, double phi) {
        return 0.5 * (-v1 * Math.sin(phi) + 2 * v2 * Math.sin(2 * phi) - 3 * v3 * Math.sin(3 * phi));
    }

    public double corrOutOfPlaneBending(double koop, double chi) {
        double d = chi * DEG;
        return ANGLE_K * koop / 2 * d * d;
    }

    public double corrOutOfPlaneBendingDer(double koop, double chi) {
        // The derivative by chi in radians: ANGLE_K koop d times DEG, with d = chi DEG.
        return ANGLE_K * koop * chi * DEG * DEG;
    }

    /**
     * Switch that is 1 for x up to 0, falls smoothly to 0 at x = range and stays 0 beyond.
     */
    public double scale(double x, double range) {
        if (x <= 0) {
            return 1;
        }
        if (x >= range) {
            return 0;
        }
        double t = x / range;
        // A cubic with zero slope at both ends: at t = 0.5 it gives 0.5.
        return 1 - 3 * t * t + 2 * t * t * t;
    }

    public double scaleGrad(double x, double range) {
        if (x <= 0 || x >= range) {
            return 0;
        }
        double t = x / range;
        // The derivative by x of scale, zero outside the ramp.
        return (-6 * t + 6 * t * t) / range;
    }

    /** Buffered Coulomb energy of two charges at distance r; its derivative by r is kept for electrDer. */
    public double electr(double r, double qi, double qj) {
        // The 0.05 buffer keeps the energy finite at r = 0.
        elecE = ELEC_K * qi * qj / (r + ELEC_DELTA);
        // Kept for electrDer and scaledElectrDer, which return the slope of the last electr or
        // scaledElectr call.
        elecDer = -elecE / (r + ELEC_DELTA);
        return elecE;
    }

    public double electrDer() {
        return elecDer;
    }

    /** Below the distance l the energy goes on linearly from its value and slope at l. */
    public double scaledElectr(double r, double l, double qi, double qj) {
        // This also sets the stored slope to the one at l. scaledElectrDer therefore returns that
        // constant whatever r it is given, and it must come after scaledElectr.
        double e = electr(l, qi, qj);
        return e + elecDer * (r - l);
    }

    public double scaledElectrDer(double r) {
        return elecDer;
    }

    /**
     * Sets up the buffered 14-7 term of two atom types (polarizability alpha, G, donor/acceptor
     * class DA, radius R = A alpha^1/4, aN = sqrt(alpha/N)) at distance r.
     */
    public void initVanDerWaals(double r, double alphai, double gi, char dai, double alphaj, double gj, char daj,
            double ri, double rj, double aNi, double aNj) {
        vdwR = r;
        double gamma = (ri - rj) / (ri + rj);
        // The B term is zero when either atom is a donor.
        double b = dai == 'D' || daj == 'D' ? 0 : VDW_B;
        // Equal radii give gamma 0, so R* is their mean: ri = rj = 2 gives 2.
        vdwRstar = 0.5 * (ri + rj) * (1 + b * (1 - Math.exp(-VDW_BETA * gamma * gamma)));
        // epsilon uses R* before the donor-acceptor scaling below, so the order of these steps
        // matters.
        vdwEps = 181.16 * gi * gj * alphai * alphaj / (aNi + aNj) / Math.pow(vdwRstar, 6);
        if (dai == 'D' && daj == 'A' || dai == 'A' && daj == 'D') {
            // Donor-acceptor pairs get R* times 0.8 and epsilon times 0.5.
            vdwRstar *= DARAD;
            vdwEps *= DAEPS;
        }
    }

    public double vanDerWaals() {
        double a = 1.07 * vdwRstar / (vdwR + 0.07 * vdwRstar);
        double rs7 = Math.pow(vdwRstar, 7);
        double r7 = Math.pow(vdwR, 7);
        // At r = R*, a = 1 and the bracket is 1.12/1.12 - 2 = -1, so the energy is -epsilon, the
        // well depth.
        return vdwEps * Math.pow(a, 7) * (1.12 * rs7 / (r7 + 0.12 * rs7) - 2);
    }

    /** Derivative by r of the term set up last. */
    public double vanDerWaalsDer() {
        double a = 1.07 * vdwRstar / (vdwR + 0.07 * vdwRstar);
        double a7 = Math.pow(a, 7);
        double rs7 = Math.pow(vdwRstar, 7);
        double r7 = Math.pow(vdwR, 7);
        double b = 1.12 * rs7 / (r7 + 0.12 * rs7) - 2;
        // The derivative by r of a^7.
        double da7 = -7 * a7 / (vdwR + 0.07 * vdwRstar);
        double db = -1.12 * rs7 * 7 * Math.pow(vdwR, 6) / ((r7 + 0.12 * rs7) * (r7 + 0.12 * rs7));
        return vdwEps * (da7 * b + a7 * db);
    }

    /** Below the distance the term was set up at, the energy goes on linearly from there. */
    public double scaledVanDerWaals(double r) {
        // The value and slope at the distance given to initVanDerWaals, extended linearly to r.
        // That distance must be the switch point.
        return vanDerWaals() + vanDerWaalsDer() * (r - vdwR);
    }

    public double scaledVanDerWaalsDer(double r) {
        // A constant slope: r is not used.
        return vanDerWaalsDer();
    }
}
