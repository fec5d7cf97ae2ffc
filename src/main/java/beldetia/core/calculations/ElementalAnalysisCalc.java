package beldetia.core.calculations;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import org.openscience.cdk.config.Isotopes;
import org.openscience.cdk.interfaces.IIsotope;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Elemental analysis of a molecule or of a formula: masses, formulas in Hill order, compositions
 * and atom counts. Isotope masses and natural masses come from CDK's isotope data.
 */
public class ElementalAnalysisCalc {

    /** Decimals to which atomic weights, and so molecular masses, are known. */
    private static final int MASS_PRECISION = 2;

    /** Decimals to which exact (monoisotopic) masses are given. */
    private static final int EXACT_MASS_PRECISION = 4;

    /** Per fragment: atomic number to (mass number, 0 when natural, to atom count). */
    private final List<Map<Integer, Map<Integer, Integer>>> frags = new ArrayList<>();

    /** Atoms of no element ('*' atoms), counted only in the total atom count. */
    private int otherAtoms;

    /** Takes the atoms of a molecule, its implicit hydrogens included. */
    public void setMolecule(Molecule mol) {
        frags.clear();
        otherAtoms = 0;
        // Fragment index of each atom; the list grows to cover every index, even a fragment of
        // only '*' atoms.
        int[] fragIds = mol.findFrags();
        for (int i = 0; i < mol.getAtomCount(); i++) {
            MolAtom a = mol.getAtom(i);
            while (frags.size() <= fragIds[i]) {
                frags.add(new TreeMap<>());
            }
            // Atoms outside 1 to 118 count only as other atoms; their implicit hydrogens are not
            // counted.
            if (a.getAtno() < 1 || a.getAtno() > 118) {
                otherAtoms++;
                continue;
            }
            add(frags.get(fragIds[i]), a.getAtno(), a.getMassno(), 1);
            // Implicit hydrogens go in unlabelled, into their atom's fragment; add skips a count
            // of 0.
            add(frags.get(fragIds[i]), 1, 0, a.getImplicitHcount());
        }
    }

    /**
     * Takes a formula such as "C2H6O", "CH3D", "C[13C]H6O" or "Na.Cl" (D and T are hydrogen
     * isotopes, "." separates fragments).
     * @throws IllegalArgumentException when the formula cannot be read
     */
    public void setMolecule(String formula) throws IllegalArgumentException {
        frags.clear();
        otherAtoms = 0;
        // The -1 limit keeps empty parts, so "Na." or an empty formula gives an empty fragment,
        // which is rejected below.
        for (String part : formula.trim().split("\\.", -1)) {
            Map<Integer, Map<Integer, Integer>> frag = new TreeMap<>();
            int i = 0;
            while (i < part.length()) {
                int massno = 0;
                int close = -1;
                if (part.charAt(i) == '[') {
                    // Inside brackets, the digits after '[' are the mass number; at least one
                    // digit and a ']' are required.
                    close = part.indexOf(']', i);
                    int j = i + 1;
                    while (j < close && Character.isDigit(part.charAt(j))) {
                        j++;
                    }
                    if (close < 0 || j == i + 1) {
                        throw new IllegalArgumentException("Invalid formula: " + formula);
                    }
                    massno = Integer.parseInt(part.substring(i + 1, j));
                    i = j;
                }
                int j = i + 1;
                // The symbol is an uppercase letter plus any lowercase letters that follow: "Cl"
                // in "NaCl".
                while (j < part.length() && Character.isLowerCase(part.charAt(j))) {
                    j++;
                }
                // "[13]" leaves no symbol, which is rejected below.
                String symbol = i < part.length() ? part.substring(i, j) : "";
                if (symbol.equals("D") || symbol.equals("T")) {
                    massno = symbol.equals("D") ? 2 : 3;
                    symbol = "H";
                }
                int atno = symbol.isEmpty() || !Character.isUpperCase(symbol.charAt(0)) ? 0
                        : MolAtom.numOf(symbol);
                // Inside brackets the symbol must end right at ']': "[13C2]" is rejected, "[13C]2"
                // is read.
                if (atno < 1 || atno > 118 || (close >= 0 && j != close)) {
                    throw new IllegalArgumentException("Invalid formula: " + formula);
                }
                i = close >= 0 ? close + 1 : j;
                j = i;
                while (j < part.length() && Character.isDigit(part.charAt(j))) {
                    j++;
                }
                // No digits means a count of 1. "C0" gives 0 and adds nothing. A count too large
                // for an int throws NumberFormatException, itself an IllegalArgumentException.
                add(frag, atno, massno, j > i ? Integer.parseInt(part.substring(i, j)) : 1);
                i = j;
            }
            if (frag.isEmpty()) {
                throw new IllegalArgumentException("Invalid formula: " + formula);
            }
            frags.add(frag);
        }
    }

    private static void add(Map<Integer, Map<Integer, Integer>> frag, int atno, int massno, int n) {
        if (n > 0) {
            // Repeated elements sum: "CH3CH3" gives C 2, H 6.
            frag.computeIfAbsent(atno, k -> new TreeMap<>()).merge(massno, n, Integer::sum);
        }
    }

    /** Molecular mass from the natural atomic masses (a labelled atom counts with its isotope's mass). */
    public double mass() {
        return sumMass(false);
    }

    /** Monoisotopic mass: each atom counts with the mass of its most abundant (or labelled) isotope. */
    public double exactMass() {
        return sumMass(true);
    }

    public int massPrecision() {
        return MASS_PRECISION;
    }

    public int exactMassPrecision() {
        return EXACT_MASS_PRECISION;
    }

    private double sumMass(boolean exact) {
        double m = 0;
        for (Map<Integer, Map<Integer, Integer>> frag : frags) {
            for (Map.Entry<Integer, Map<Integer, Integer>> e : frag.entrySet()) {
                for (Map.Entry<Integer, Integer> iso : e.getValue().entrySet()) {
                    m += iso.getValue() * atomMass(e.getKey(), iso.getKey(), exact);
                }
            }
        }
        return m;
    }

    private static double atomMass(int atno, int massno, boolean exact) {
        try {
            Isotopes isotopes = Isotopes.getInstance();
            // A labelled atom uses its isotope's exact mass in both modes.
            if (massno > 0) {
                IIsotope iso = isotopes.getIsotope(MolAtom.symbolOf(atno), massno);
                // An unknown isotope throws from mass, exactMass and composition alike.
                if (iso == null || iso.getExactMass() == null) {
                    throw new IllegalArgumentException("Unknown isotope: " + massno + MolAtom.symbolOf(atno));
                }
                return iso.getExactMass();
            }
            IIsotope major = isotopes.getMajorIsotope(atno);
            // With no major isotope, the natural mass is used even for the exact mass.
            return exact && major != null ? major.getExactMass() : isotopes.getNaturalMass(atno);
        } catch (IOException e) {
            // A failure to load the isotope data is turned into an unchecked exception.
            throw new IllegalStateException(e);
        }
    }

    /** Molecular formula in Hill order, isotopes counted with their element. */
    public String formula() {
        return formula(all(), false, true);
    }

    /** Formula in Hill order that shows the isotopes, deuterium as D. */
    public String isotopeFormula() {
        return isotopeFormula(true);
    }

    /** Formula in Hill order that shows the isotopes, deuterium as D or as [2H]. */
    public String isotopeFormula(boolean symbolD) {
        return formula(all(), true, symbolD);
    }

    /** Formulas of the fragments, separated by dots. */
    public String dotDisconnectedFormula() {
        return dotDisconnected(false, true);
    }

    public String dotDisconnectedIsotopeFormula() {
        return dotDisconnectedIsotopeFormula(true);
    }

    public String dotDisconnectedIsotopeFormula(boolean symbolD) {
        return dotDisconnected(true, symbolD);
    }

    private String dotDisconnected(boolean isotopes, boolean symbolD) {
        StringBuilder sb = new StringBuilder();
        for (Map<Integer, Map<Integer, Integer>> frag : frags) {
            String f = formula(frag, isotopes, symbolD);
            // Fragments of only '*' atoms give empty formulas and are skipped, so no dots are
            // doubled.
            if (!f.isEmpty()) {
                sb.append(sb.length() > 0 ? "." : "").append(f);
            }
        }
        return sb.toString();
    }

    private Map<Integer, Map<Integer, Integer>> all() {
        Map<Integer, Map<Integer, Integer>> all = new TreeMap<>();
        for (Map<Integer, Map<Integer, Integer>> frag : frags) {
            for (Map.Entry<Integer, Map<Integer, Integer>> e : frag.entrySet()) {
                for (Map.Entry<Integer, Integer> iso : e.getValue().entrySet()) {
                    add(all, e.getKey(), iso.getKey(), iso.getValue());
                }
            }
        }
        return all;
    }

    /** Atomic numbers in Hill order: C, then H, then the others by symbol; by symbol when there is no C. */
    private static List<Integer> hillOrder(Map<Integer, Map<Integer, Integer>> frag) {
        List<Integer> order = new ArrayList<>(frag.keySet());
        boolean carbon = frag.containsKey(6);
        // Sort keys "0" for C and "1" for H only when carbon is present; all others get "2" plus
        // the symbol. So without carbon H sorts by symbol: "2Cl" before "2H" before "2Na".
        order.sort(Comparator.comparing(
                a -> carbon && a == 6 ? "0" : carbon && a == 1 ? "1" : "2" + MolAtom.symbolOf(a)));
        return order;
    }

    private static String formula(Map<Integer, Map<Integer, Integer>> frag, boolean isotopes, boolean symbolD) {
        StringBuilder sb = new StringBuilder();
        for (int atno : hillOrder(frag)) {
            for (Map.Entry<Integer, Integer> iso : group(frag.get(atno), isotopes).entrySet()) {
                int m = iso.getKey();
                // Mass number 0 prints the plain symbol; deuterium prints as D only with symbolD;
                // others print as, for example, "[13C]", and tritium always as "[3H]".
                String s = m == 0 ? MolAtom.symbolOf(atno)
                        : atno == 1 && m == 2 && symbolD ? "D" : "[" + m + MolAtom.symbolOf(atno) + "]";
                // A count of 1 is not written.
                sb.append(s).append(iso.getValue() > 1 ? String.valueOf(iso.getValue()) : "");
            }
        }
        return sb.toString();
    }

    /** The isotope counts of an element, merged into one count of mass number 0 unless isotopes are shown. */
    private static Map<Integer, Integer> group(Map<Integer, Integer> counts, boolean isotopes) {
        if (isotopes) {
            return counts;
        }
        Map<Integer, Integer> one = new TreeMap<>();
        // The merged count is put under mass number 0 so the symbol prints without a label.
        one.put(0, counts.values().stream().mapToInt(Integer::intValue).sum());
        return one;
    }

    /** Mass percent of each element in Hill order, for example "C (52.14%), H (13.13%), O (34.73%)". */
    public String composition(int precision) {
        return composition(precision, false, true);
    }

    /** Mass percent of each element and isotope in Hill order, deuterium as D. */
    public String isotopeComposition(int precision) {
        return isotopeComposition(precision, true);
    }

    public String isotopeComposition(int precision, boolean symbolD) {
        return composition(precision, true, symbolD);
    }

    private String composition(int precision, boolean isotopes, boolean symbolD) {
        Map<Integer, Map<Integer, Integer>> all = all();
        // The percentages use natural masses, the same as mass(), so they sum to about 100.
        double total = mass();
        StringBuilder sb = new StringBuilder();
        for (int atno : hillOrder(all)) {
            Map<Integer, Double> masses = new TreeMap<>();
            for (Map.Entry<Integer, Integer> iso : all.get(atno).entrySet()) {
                // Labelled atoms weigh their isotope's mass; without isotopes their mass merges
                // into the element's total.
                masses.merge(isotopes ? iso.getKey() : 0, iso.getValue() * atomMass(atno, iso.getKey(), false),
                        Double::sum);
            }
            for (Map.Entry<Integer, Double> e : masses.entrySet()) {
                Map<Integer, Map<Integer, Integer>> one = new TreeMap<>();
                // A single atom with count 1, so formula prints just the symbol or isotope label.
                add(one, atno, e.getKey(), 1);
                sb.append(sb.length() > 0 ? ", " : "").append(formula(one, true, symbolD))
                        .append(String.format(Locale.US, " (%." + precision + "f%%)", 100 * e.getValue() / total));
            }
        }
        return sb.toString();
    }

    /** Number of atoms, implicit hydrogens and atoms of no element included. */
    public int atomCount() {
        // Other atoms are added only here, not in atomCount(z, m).
        return atomCount(-1, -1) + otherAtoms;
    }

    /** Number of atoms of the given atomic number, implicit hydrogens included. */
    public int atomCount(int z) {
        return atomCount(z, -1);
    }

    /**
     * Number of atoms of the given atomic number (any when 0 or less) and mass number (0 for
     * unlabelled atoms, any when negative).
     */
    public int atomCount(int z, int m) {
        int n = 0;
        for (Map<Integer, Map<Integer, Integer>> frag : frags) {
            for (Map.Entry<Integer, Map<Integer, Integer>> e : frag.entrySet()) {
                for (Map.Entry<Integer, Integer> iso : e.getValue().entrySet()) {
                    // m = 0 counts only unlabelled atoms: atomCount(1, 0) leaves out D and T.
                    if ((z <= 0 || e.getKey() == z) && (m < 0 || iso.getKey() == m)) {
                        n += iso.getValue();
                    }
                }
            }
        }
        return n;
    }
}
