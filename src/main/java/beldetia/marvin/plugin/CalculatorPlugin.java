package beldetia.marvin.plugin;

import beldetia.license.LicenseException;
import beldetia.license.LicenseHandler;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.sgroup.RepeatingUnitSgroup;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.Properties;

/**
 * Base of the calculator plug-ins. A host creates a plug-in, sets its parameters and its input
 * molecule, calls run() and reads the results of each result type.
 * <p>
 * setMolecule checks the molecule, keeps a copy for display, and hands a standardized copy to the
 * calculation; getAtomIndex maps the displayed atoms to the atoms of that copy.
 */
public abstract class CalculatorPlugin {

    /** The result of an atom that has no result. */
    protected static final Double NAN = Double.NaN;

    private static final int DEFAULT_PRECISION = 2;

    private Molecule displayMolecule;
    private int[] atomIndex = new int[0];
    /**
     * US symbols make the decimal point always '.', whatever the default locale. The pattern "0"
     * gives no grouping and at least one integer digit.
     */
    private final DecimalFormat decimalFormat = new DecimalFormat("0", DecimalFormatSymbols.getInstance(Locale.US));

    protected CalculatorPlugin() {
        // Default: two decimals with trailing zeros dropped, so 1.50 prints "1.5" and 2.0 prints
        // "2".
        setDoublePrecision(DEFAULT_PRECISION, false);
    }

    /** The name of the product whose licence the plug-in needs. */
    public abstract String getProductName();

    public abstract void setParameters(Properties params) throws PluginException;

    /** Takes the checked and standardized input molecule. */
    protected abstract void setInputMolecule(Molecule mol) throws PluginException;

    /** Runs the calculation; false when it failed (see getErrorMessage). */
    public abstract boolean run() throws PluginException;

    public abstract Object[] getResultTypes();

    /** 1 for one result per atom, 2 for one result for the molecule. */
    public abstract int getResultDomain(Object type);

    public abstract int getResultCount(Object type);

    public abstract Object getResult(Object type, int index) throws PluginException;

    public abstract String getResultAsString(Object type, int index, Object result) throws PluginException;

    /**
     * Sets the input molecule: checks it, keeps it for display and gives a standardized copy to the
     * calculation. A plug-in that handles no multi-fragment molecules gets the largest fragment.
     */
    public void setMolecule(Molecule mol) throws PluginException {
        // Checked before anything is stored: a refused molecule leaves the previous display
        // molecule and index table in place.
        checkMolecule(mol);
        displayMolecule = mol.cloneMolecule();
        Molecule m = mol.cloneMolecule();
        // Taken before any atom is removed. Entry i is the copy's atom i, and indexOf later finds
        // where it ended up (see getAtomIndex).
        MolAtom[] atoms = m.getAtomArray();
        if (!handlesMultiFragmentMolecules()) {
            int[] frags = m.findFrags();
            int[] sizes = new int[frags.length];
            int largest = 0;
            for (int f : frags) {
                // Ties go to the fragment that reached the size first: frags {0, 1, 1, 0} keep
                // fragment 1.
                largest = ++sizes[f] > sizes[largest] ? f : largest;
            }
            for (int i = 0; i < atoms.length; i++) {
                if (frags[i] != largest) {
                    // Atoms are removed by object, not by index, so the shifting indices during
                    // removal do not matter.
                    m.removeAtom(atoms[i]);
                }
            }
        }
        // Standardization runs after fragment removal and before the index table is built, so
        // atoms it removes also map to -1.
        standardize(m);
        atomIndex = new int[atoms.length];
        for (int i = 0; i < atoms.length; i++) {
            atomIndex[i] = m.indexOf(atoms[i]);
        }
        // The plug-in gets the molecule only after atomIndex describes it.
        setInputMolecule(m);
    }

    /** Refuses query molecules and reactions. */
    public void checkMolecule(Molecule mol) throws PluginException {
        if (mol.isQuery()) {
            throw new PluginException(getQueryMoleculeErrorMessage(mol));
        }
        if (mol.isReaction()) {
            throw new PluginException("Calculation result is not defined for reactions.");
        }
    }

    /** Brings the calculation's copy of the input molecule to the standard form: aromatic rings. */
    public void standardize(Molecule mol) {
        mol.aromatize();
    }

    public boolean handlesMultiFragmentMolecules() {
        return true;
    }

    /** The result for the atom whose index is given as text, or for index 0 when arg is null. */
    public Object getResult(Object type, String arg) throws PluginException {
        try {
            // Whitespace around the number is trimmed. A negative number passes through to
            // getResult(Object, int).
            return getResult(type, arg == null ? 0 : Integer.parseInt(arg.trim()));
        } catch (NumberFormatException e) {
            throw new PluginException("Argument string is invalid: " + arg);
        }
    }

    /** The name of a result type for display. */
    public String getTypeString(Object type) {
        return type.toString();
    }

    /** The message of the last failed run, empty when none. */
    public String getErrorMessage() {
        return "";
    }

    /** The molecule as given, not standardized. */
    public Molecule getDisplayMolecule() {
        return displayMolecule;
    }

    /** The display molecule with each result type's results, separated by ';', as a property. */
    public Molecule getResultMolecule() throws PluginException {
        // This is the stored display molecule itself, not a copy: the properties are set on it,
        // and a repeated call overwrites them.
        Molecule mol = getDisplayMolecule();
        for (Object type : getResultTypes()) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < getResultCount(type); i++) {
                // The separator goes only between results, so a type with no results gets an empty
                // property.
                sb.append(i > 0 ? ";" : "").append(getResultAsString(type, i, getResult(type, i)));
            }
            // The key is type.toString(), even where getTypeString is overridden.
            mol.setProperty(type.toString(), sb.toString());
        }
        return mol;
    }

    /** Number of atoms of the display molecule. */
    public int getAtomCount() {
        return atomIndex.length;
    }

    /** The index in the calculated molecule of a display atom, -1 when standardization removed it. */
    public int getAtomIndex(int index) {
        // Throws for an index outside the display molecule; before setMolecule every index is out
        // of range.
        return atomIndex[index];
    }

    /** Sets the decimals of format(double) from a parameter value, the default (2) when null. */
    protected void setDoublePrecision(String precision) throws PluginException {
        try {
            // Example: "3" gives three decimals. Trailing zeros are dropped.
            setDoublePrecision(precision == null ? DEFAULT_PRECISION : Integer.parseInt(precision.trim()), false);
        } catch (NumberFormatException e) {
            throw new PluginException("Invalid precision: " + precision);
        }
    }

    /**
     * Sets the decimals of format(double).
     * @param fixed whether trailing zeros are kept
     */
    protected void setDoublePrecision(int precision, boolean fixed) {
        decimalFormat.setMaximumFractionDigits(precision);
        // With fixed and precision 2, 1.5 prints "1.50"; without fixed it prints "1.5".
        decimalFormat.setMinimumFractionDigits(fixed ? precision : 0);
    }

    protected String format(double x) {
        return decimalFormat.format(x);
    }

    /** Refuses a type that is not in range (case is ignored). */
    protected void checkType(String type, String[] range) throws PluginException {
        for (String r : range) {
            // A null type matches no entry and is refused.
            if (r.equalsIgnoreCase(type)) {
                return;
            }
        }
        throw new PluginException("Invalid type: " + type + ". The types are: " + String.join(", ", range) + ".");
    }

    protected String getQueryMoleculeErrorMessage(Molecule mol) {
        return "Calculation result is not defined for query molecules.";
    }

    /** Whether an atom is a named pseudo atom other than an R-group. */
    protected boolean containsPseudoAtom(Molecule mol) {
        for (int i = 0; i < mol.getAtomCount(); i++) {
            String alias = mol.getAtom(i).getAliasstr();
            // The whole alias must match: "R" and "R12" are R-groups, while "Rx" and "r1" count as
            // pseudo atoms.
            if (mol.getAtom(i).getAtno() == MolAtom.ANY && alias != null && !alias.matches("R\\d*")) {
                return true;
            }
        }
        return false;
    }

    /** Whether the molecule has a structural repeating unit (a polymer S-group). */
    protected boolean containsSRUSgroup(Molecule mol) {
        for (int i = 0; i < mol.getSgroupCount(); i++) {
            if (mol.getSgroup(i) instanceof RepeatingUnitSgroup) {
                return true;
            }
        }
        return false;
    }

    /** Whether an atom is an R-group (a pseudo atom R, R1, R2 ...). */
    protected boolean isRgrouped(Molecule mol) {
        for (int i = 0; i < mol.getAtomCount(); i++) {
            String alias = mol.getAtom(i).getAliasstr();
            if (mol.getAtom(i).getAtno() == MolAtom.ANY && alias != null && alias.matches("R\\d*")) {
                return true;
            }
        }
        return false;
    }

    /** Checks the licence of getProductName(). */
    protected void checkLicense() throws PluginException {
        try {
            LicenseHandler.getInstance().checkLicense(getProductName(), null);
        } catch (LicenseException e) {
            // The licence failure's message and cause are kept.
            throw new PluginException(e.getMessage(), e);
        }
    }
}
