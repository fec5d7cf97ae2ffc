package beldetia.calculations.hydrogenize;

import beldetia.struc.CDKConverter;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.PeriodicSystem;
import org.openscience.cdk.config.Elements;

import java.util.ArrayList;
import java.util.List;

/**
 * Adds and removes explicit hydrogen atoms and lone pairs. New hydrogens get coordinates: in 2D
 * they are placed by CDK, in 3D along the ideal directions of their atom's hybridization.
 */
public final class Hydrogenize {

    /** Flag of {@link #removeHAtoms}: deuterium and tritium atoms are removed too. */
    public static final int ISOTOPE_H = 1;

    /** Closest distance to another atom, in Angstroms, that a new 3D hydrogen should keep. */
    public static final double CLASH = 1.8;

    private Hydrogenize() {
    }

    public static boolean addHAtoms(MoleculeGraph m) {
        return addHAtoms(m, null, 0);
    }

    public static boolean addHAtoms(MoleculeGraph m, MolAtom[] atoms) {
        return addHAtoms(m, atoms, 0);
    }

    /**
     * Turns the implicit hydrogens of the given atoms into explicit hydrogen atoms bonded to them.
     *
     * @param m     the molecule
     * @param atoms the atoms to hydrogenize, all atoms of m when null
     * @param flags no flag changes the adding; accepted for the service interface
     * @return true when a hydrogen was added
     */
    public static boolean addHAtoms(MoleculeGraph m, MolAtom[] atoms, int flags) {
        MolAtom[] sel = atoms != null ? atoms : m.getAtomArray();
        List<MolAtom> added = new ArrayList<>();
        for (MolAtom a : sel) {
            int n = a.getImplicitHcount();
            // Atoms with no implicit hydrogens are skipped, and so are atoms of a given array that
            // are not in m.
            if (n <= 0 || m.indexOf(a) < 0) {
                continue;
            }
            List<MolAtom> hs;
            if (m.getDim() == 3) {
                hs = hydr3d(n, m, a, hybridization(a), CLASH);
            } else {
                hs = new ArrayList<>();
                for (int i = 0; i < n; i++) {
                    // In 2D the new hydrogens start at their atom's position; placeHydrogens2D
                    // moves them once all of them are in the molecule.
                    hs.add(new MolAtom(1, a.getX(), a.getY(), a.getZ()));
                }
            }
            for (MolAtom h : hs) {
                m.add(h);
                m.add(new MolBond(a, h));
            }
            added.addAll(hs);
        }
        // This is one call for all new hydrogens, so the placement sees every one of them.
        if (m.getDim() == 2 && !added.isEmpty()) {
            CDKConverter.placeHydrogens2D(m, added);
        }
        return !added.isEmpty();
    }

    public static boolean removeHAtoms(MoleculeGraph m, MolAtom[] atoms, int flags) {
        return removeHAtoms(m, atoms, flags, true);
    }

    /**
     * Removes the explicit hydrogens bonded to the given atoms; the valence check turns them into
     * implicit hydrogens.
     *
     * @param m               the molecule
     * @param atoms           the atoms whose hydrogens are removed, all atoms of m when null
     * @param flags           {@link #ISOTOPE_H} to remove hydrogen isotopes too
     * @param canremove_check when true, hydrogens that an implicit count cannot stand for are kept:
     *                        charged or radical ones, those with a wedge or a non-single bond, and those
     *                        bonded to another hydrogen or to an any-atom
     * @return true when a hydrogen was removed
     */
    public static boolean removeHAtoms(MoleculeGraph m, MolAtom[] atoms, int flags, boolean canremove_check) {
        MolAtom[] sel = atoms != null ? atoms : m.getAtomArray();
        List<MolAtom> remove = new ArrayList<>();
        for (MolAtom a : sel) {
            for (int i = 0; i < a.getBondCount(); i++) {
                MolAtom h = a.getLigand(i);
                // Mass number 0 means an unlabelled hydrogen; deuterium and tritium are removed
                // only with ISOTOPE_H. The contains test lists a hydrogen once even when it is
                // bonded to two selected atoms.
                if (h.getAtno() == 1 && (h.getMassno() == 0 || (flags & ISOTOPE_H) != 0)
                        && (!canremove_check || canRemove(h, a)) && !remove.contains(h)) {
                    remove.add(h);
                }
            }
        }
        // The hydrogens are collected first and removed afterwards, because removing atoms inside
        // the bond loop would shift the ligand indices.
        for (MolAtom h : remove) {
            m.removeAtom(h);
        }
        return !remove.isEmpty();
    }

    private static boolean canRemove(MolAtom h, MolAtom a) {
        // getBond(0) is read before the bond count is tested; a hydrogen reaching here was found
        // as a ligand, so it has at least one bond.
        MolBond b = h.getBond(0);
        return h.getBondCount() == 1 && h.getCharge() == 0 && h.getRadicalCount() == 0
                && b.getType() == MolBond.SINGLE && (b.getFlags() & MolBond.STEREO1_MASK) == 0
                && a.getAtno() != 1 && a.getAtno() != MolAtom.ANY;
    }

    /**
     * Sets the lone pair count of the given atoms (main-group elements) from their valence
     * electrons, charge, radicals, bonds and hydrogens.
     *
     * @param m     the molecule
     * @param atoms the atoms, all atoms of m when null
     * @return true when an atom got lone pairs
     */
    public static boolean addLonePairs(MoleculeGraph m, MolAtom[] atoms) {
        MolAtom[] sel = atoms != null ? atoms : m.getAtomArray();
        boolean any = false;
        for (MolAtom a : sel) {
            int col = PeriodicSystem.getColumn(a.getAtno());
            // Valence electrons come from the group: groups 13 to 18 give column minus 10 (for
            // example N, column 15, gives 5), groups 1 and 2 give the column, and all others give
            // 0.
            int valence = col >= 13 ? col - 10 : col <= 2 ? col : 0;
            // For example, an oxygen whose bond orders sum to 2 has 6 - 2 = 4 free electrons,
            // which makes 2 lone pairs.
            int free = valence - a.getCharge() - a.getRadicalCount() - a.twicesumbonds(false, true) / 2;
            // A negative count becomes 0, and an odd count drops the unpaired electron: 5 / 2
            // gives 2.
            int lp = Math.max(0, free / 2);
            // This is set on every selected atom, so a count left from an earlier call is
            // overwritten, even with 0.
            a.setElectronProp(lp);
            any |= lp > 0;
        }
        return any;
    }

    /** Clears the lone pairs of all atoms; true when an atom had some. */
    public static boolean removeLonePairs(MoleculeGraph m) {
        boolean any = false;
        for (MolAtom a : m.getAtomArray()) {
            any |= a.getElectronProp() > 0;
            a.setElectronProp(0);
        }
        return any;
    }

    /**
     * Makes n hydrogen atoms with 3D coordinates around an atom, along the free directions of its
     * ideal geometry. The atoms are returned, not added to the molecule.
     *
     * @param n        the number of hydrogens
     * @param mol      the molecule of the atom, whose other atoms the hydrogens should not clash with
     * @param mol1atom the atom the hydrogens belong to
     * @param mol1h    the hybridization of the atom: 2 sp (linear), 3 sp2 (trigonal), 4 sp3
     *                 (tetrahedral)
     * @param clash    the closest distance to another atom that the hydrogens should keep; with one
     *                 neighbour the sp3 hydrogens are turned about the bond to keep it where they can
     * @return the new hydrogen atoms
     */
    public static ArrayList<MolAtom> hydr3d(int n, MoleculeGraph mol, MolAtom mol1atom, int mol1h, double clash) {
        double[] c = {mol1atom.getX(), mol1atom.getY(), mol1atom.getZ()};
        List<double[]> u = new ArrayList<>();
        for (MolAtom l : mol1atom.getLigands()) {
            // A ligand at the atom's own position gives no direction and is left out.
            double[] d = unit(sub(pos(l), c));
            if (d != null) {
                u.add(d);
            }
        }
        // Steric number: at least the hybridization's, raised by ligands plus new hydrogens, at
        // most 4. For example, sp2 (3) with 2 ligands and 2 hydrogens gives 4.
        int s = Math.min(4, Math.max(mol1h, u.size() + n));
        // The bond length is the sum of the two covalent radii.
        double len = radius(mol1atom.getAtno()) + radius(1);
        List<double[]> free = freeDirections(mol1atom, u, s, 0);
        // Only a single ligand with tetrahedral geometry leaves a free rotation to search; all
        // other cases keep the fixed directions.
        if (u.size() == 1 && s == 4) {
            // Turn the hydrogens about the bond in 30 degree steps until none clashes.
            double best = -1;
            for (int k = 0; k < 12; k++) {
                List<double[]> dirs = freeDirections(mol1atom, u, s, k * Math.PI / 6);
                double d = closest(mol, mol1atom, c, dirs, n, len);
                // The best rotation is kept even when none reaches the clash distance.
                if (d > best) {
                    best = d;
                    free = dirs;
                }
                if (d >= clash) {
                    break;
                }
            }
        }
        ArrayList<MolAtom> hs = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            // Hydrogens beyond the free directions all go opposite the ligands, so they can share
            // one position.
            double[] d = i < free.size() ? free.get(i) : opposite(u);
            hs.add(new MolAtom(1, c[0] + len * d[0], c[1] + len * d[1], c[2] + len * d[2]));
        }
        return hs;
    }

    /** Hybridization from the bonds: 2 sp (a triple or two double bonds), 3 sp2 (a double or aromatic bond), else 4 sp3. */
    private static int hybridization(MolAtom a) {
        int doubles = 0;
        for (int i = 0; i < a.getBondCount(); i++) {
            int t = a.getBond(i).getType();
            if (t == MolBond.TRIPLE) {
                return 2;
            }
            if (t == MolBond.DOUBLE || t == MolBond.AROMATIC) {
                doubles++;
            }
        }
        return doubles > 1 ? 2 : doubles == 1 ? 3 : 4;
    }

    /**
     * Unit directions of the free positions of steric number s around an atom with ligand
     * directions u; phi turns them about a single ligand's bond.
     */
    private static List<double[]> freeDirections(MolAtom a, List<double[]> u, int s, double phi) {
        List<double[]> free = new ArrayList<>();
        double r3 = Math.sqrt(3) / 2;
        // With no ligands the positions follow fixed axes: linear along x, trigonal in the xy
        // plane, tetrahedral along the cube diagonals.
        if (u.isEmpty()) {
            double t = 1 / Math.sqrt(3);
            double[][] set = s <= 2 ? new double[][] {{1, 0, 0}, {-1, 0, 0}}
                    : s == 3 ? new double[][] {{1, 0, 0}, {-0.5, r3, 0}, {-0.5, -r3, 0}}
                    : new double[][] {{t, t, t}, {t, -t, -t}, {-t, t, -t}, {-t, -t, t}};
            for (double[] d : set) {
                free.add(d);
            }
        } else if (u.size() == 1) {
            double[] v = u.get(0);
            // The reference neighbour fixes p, so phi 0 is a definite dihedral; f starts at pi,
            // which puts the first hydrogen anti to that neighbour.
            double[] p = perpendicular(v, reference(a));
            double[] q = cross(v, p);
            // Angle from the existing bond: 180 degrees for sp, 120 for sp2, about 109.47 for sp3.
            double theta = s <= 2 ? Math.PI : s == 3 ? 2 * Math.PI / 3 : Math.acos(-1.0 / 3);
            for (int k = 0; k < s - 1; k++) {
                // The s - 1 positions are spread evenly about the bond, for example 120 degrees
                // apart for sp3.
                double f = Math.PI + phi + k * 2 * Math.PI / (s - 1);
                free.add(new double[] {
                    Math.cos(theta) * v[0] + Math.sin(theta) * (Math.cos(f) * p[0] + Math.sin(f) * q[0]),
                    Math.cos(theta) * v[1] + Math.sin(theta) * (Math.cos(f) * p[1] + Math.sin(f) * q[1]),
                    Math.cos(theta) * v[2] + Math.sin(theta) * (Math.cos(f) * p[2] + Math.sin(f) * q[2])});
            }
        } else if (u.size() == 2 && s > 2) {
            double[] b = opposite(u);
            double[] nrm = unit(cross(u.get(0), u.get(1)));
            // Collinear ligands have a zero cross product, so any perpendicular of the bisector
            // serves.
            if (nrm == null) {
                nrm = perpendicular(b, null);
            }
            if (s == 3) {
                free.add(b);
            } else {
                // Half the tetrahedral angle, about 54.7 degrees: the two hydrogens tilt to either
                // side of the bisector.
                double al = Math.acos(-1.0 / 3) / 2;
                for (int sign = 1; sign >= -1; sign -= 2) {
                    free.add(new double[] {Math.cos(al) * b[0] + sign * Math.sin(al) * nrm[0],
                        Math.cos(al) * b[1] + sign * Math.sin(al) * nrm[1],
                        Math.cos(al) * b[2] + sign * Math.sin(al) * nrm[2]});
                }
            }
        } else if (u.size() == 3 && s > 3) {
            free.add(opposite(u));
        }
        // The list is empty when the ligands already fill s positions; hydr3d then uses the
        // opposite direction.
        return free;
    }

    /** Direction from a's first ligand to one of that ligand's other neighbours, null when none. */
    private static double[] reference(MolAtom a) {
        // Only called when a has a ligand with a usable direction, so ligand 0 exists.
        MolAtom l = a.getLigand(0);
        for (MolAtom r : l.getLigands()) {
            if (r != a) {
                return sub(pos(r), pos(l));
            }
        }
        return null;
    }

    /** Unit vector perpendicular to the unit vector v, in the plane of v and w when w allows. */
    private static double[] perpendicular(double[] v, double[] w) {
        double[] p = null;
        if (w != null) {
            double d = dot(w, v);
            p = unit(new double[] {w[0] - d * v[0], w[1] - d * v[1], w[2] - d * v[2]});
        }
        // w is null or parallel to v: use an axis not near v instead (|v[0]| < 0.9 rules out x).
        if (p == null) {
            p = unit(cross(v, Math.abs(v[0]) < 0.9 ? new double[] {1, 0, 0} : new double[] {0, 1, 0}));
        }
        return p;
    }

    /** Smallest distance between the first n hydrogen positions and the other atoms of mol. */
    private static double closest(MoleculeGraph mol, MolAtom a, double[] c, List<double[]> dirs, int n, double len) {
        // With no other atoms the distance stays at MAX_VALUE, which counts as no clash.
        double min = Double.MAX_VALUE;
        for (int i = 0; i < n && i < dirs.size(); i++) {
            double[] h = {c[0] + len * dirs.get(i)[0], c[1] + len * dirs.get(i)[1], c[2] + len * dirs.get(i)[2]};
            for (MolAtom o : mol.getAtomArray()) {
                if (o != a) {
                    double[] d = sub(pos(o), h);
                    min = Math.min(min, Math.sqrt(dot(d, d)));
                }
            }
        }
        return min;
    }

    private static double radius(int atno) {
        // Outside 1 to 118, or with no tabulated radius, 0.75 Angstroms is used.
        Double r = atno > 0 && atno < 119 ? Elements.ofNumber(atno).covalentRadius() : null;
        return r != null ? r : 0.75;
    }

    private static double[] opposite(List<double[]> u) {
        double[] s = new double[3];
        for (double[] d : u) {
            s[0] -= d[0];
            s[1] -= d[1];
            s[2] -= d[2];
        }
        double[] r = unit(s);
        // When the directions cancel, for example two opposite ligands, a perpendicular of the
        // first is used.
        return r != null ? r : perpendicular(u.isEmpty() ? new double[] {1, 0, 0} : u.get(0), null);
    }

    private static double[] pos(MolAtom a) {
        return new double[] {a.getX(), a.getY(), a.getZ()};
    }

    private static double[] sub(double[] a, double[] b) {
        return new double[] {a[0] - b[0], a[1] - b[1], a[2] - b[2]};
    }

    private static double dot(double[] a, double[] b) {
        return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
    }

    private static double[] cross(double[] a, double[] b) {
        return new double[] {a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0]};
    }

    private static double[] unit(double[] v) {
        double l = Math.sqrt(dot(v, v));
        // Vectors shorter than 1e-8 give null, which callers must handle.
        return l < 1e-8 ? null : new double[] {v[0] / l, v[1] / l, v[2] / l};
    }
}
