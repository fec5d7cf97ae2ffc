package beldetia.marvin.io;

import beldetia.marvin.util.OptionDescriptor;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.List;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Base of the format exporters: open returns the header of the output, convert the text of one
 * molecule, close the trailer. Options are parsed from the option string given to open, one
 * option at a time by {@link #parseOption}; common options: "H" (write every implicit hydrogen
 * count) and "encoding=NAME" up to a comma.
 */
public abstract class MolExportModule {

    /** Buffer the exporters write a molecule into. */
    protected StringBuffer stringBuffer = new StringBuffer();

    private int optionSign;
    private String encoding;
    private boolean allImplicitH;

    /** Starts the output with the given options; returns the header text. */
    public Object open(String fmtopts) throws MolExportException {
        return open(fmtopts, null);
    }

    /**
     * Starts the output with the given options and document properties; returns the header text.
     */
    public Object open(String fmtopts, MPropertyContainer props) throws MolExportException {
        // Reset so options from an earlier open do not carry over.
        encoding = null;
        allImplicitH = false;
        String opts = fmtopts == null ? "" : fmtopts;
        // Options follow the first colon: "cml:A,H" gives "A,H". A bare lower-case name has none;
        // other text without a colon, like "H", is parsed as options itself.
        int colon = opts.indexOf(':');
        if (colon >= 0) {
            opts = opts.substring(colon + 1);
        } else if (opts.matches("[a-z]+")) {
            opts = "";
        }
        try {
            int i = 0;
            while (i < opts.length()) {
                // Commas only separate options, so empty ones are allowed.
                if (opts.charAt(i) == ',') {
                    i++;
                    continue;
                }
                int j = parseOption(opts, i);
                // No progress means unknown text; stopping also keeps the loop from running
                // forever.
                if (j == i) {
                    throw new IllegalArgumentException("Unknown option at \"" + opts.substring(i) + "\"");
                }
                i = j;
            }
        } catch (IllegalArgumentException e) {
            throw new MolExportException(e);
        }
        // The base writes no header; subclasses return theirs.
        return "";
    }

    /** The text of one molecule. */
    public abstract Object convert(Molecule m) throws MolExportException;

    /** Ends the output; returns the trailer text. */
    public abstract Object close() throws MolExportException;

    /** Whether the exporter writes whole documents rather than single molecules. */
    public boolean isDocumentExport() {
        return false;
    }

    /**
     * Parses the option starting at index i; returns the index after it, or i when the text
     * there is no option of this module.
     */
    protected int parseOption(String opts, int i) throws IllegalArgumentException {
        int j = parseCharIfOptionSign(opts, i);
        // "H" and "+H" set the flag, "-H" clears it.
        if (j < opts.length() && opts.charAt(j) == 'H') {
            allImplicitH = getOptionSign() >= 0;
            return j + 1;
        }
        if (opts.startsWith("encoding=", j)) {
            // The value runs to the next comma or the end: "encoding=UTF-8,H" gives "UTF-8"; a
            // sign before it is ignored.
            int end = opts.indexOf(',', j);
            end = end < 0 ? opts.length() : end;
            encoding = opts.substring(j + 9, end);
            return end;
        }
        // Returns i, not j, so a sign without a known option is unrecognised and a subclass can
        // parse from i again.
        return i;
    }

    /**
     * Reads a '+' or '-' sign at index i; returns the index after it. The sign is kept for
     * {@link #getOptionSign}.
     */
    protected int parseCharIfOptionSign(String opts, int i) {
        // Reset first so an unsigned option reads 0.
        optionSign = 0;
        if (i < opts.length() && (opts.charAt(i) == '+' || opts.charAt(i) == '-')) {
            optionSign = opts.charAt(i) == '+' ? 1 : -1;
            return i + 1;
        }
        return i;
    }

    /** The sign of the last option: 1 for '+', -1 for '-', 0 for none. */
    protected int getOptionSign() {
        return optionSign;
    }

    /** The encoding named in the options, null when none was given. */
    protected String getEncoding() {
        return encoding;
    }

    /**
     * Adds the descriptors of the named common options.
     * @param fmtname format name, null for the common options
     * @param optnames option names separated by spaces
     * @param l the list to add to
     */
    protected void getOptionDescriptors(String fmtname, String optnames, List<OptionDescriptor> l) {
        getOptionDescriptors(null, fmtname, optnames, l);
    }

    /**
     * Adds a descriptor for each option name, its description taken from the bundle key
     * "option." + name when the bundle has it.
     */
    protected void getOptionDescriptors(ResourceBundle rc, String fmtname, String optnames,
            List<OptionDescriptor> l) {
        if (optnames == null) {
            return;
        }
        for (String name : optnames.trim().split("\\s+")) {
            if (name.isEmpty()) {
                continue;
            }
            String desc = name;
            if (rc != null) {
                try {
                    // A missing key leaves the name as the description.
                    desc = rc.getString("option." + name);
                } catch (MissingResourceException e) {
                    desc = name;
                }
            }
            l.add(new OptionDescriptor(fmtname, name, desc));
        }
    }

    /**
     * The molecule as it is to be written; the exporters here write the model as it is.
     * @param m the molecule
     * @param copy whether the caller needs a copy it may change
     */
    protected Molecule preconvert(Molecule m, boolean copy) {
        // Without copy the same object is returned, so changes reach the caller's molecule.
        return copy ? m.cloneMolecule() : m;
    }

    /**
     * Whether the implicit hydrogen count of the atom must be written: with the "H" option always,
     * else when the valence check would not give the same count back from the element rules alone,
     * without the atom's radicals and valence property, which not every format writes.
     */
    protected boolean isImplicitHcountImportant(MolAtom a) {
        if (allImplicitH) {
            return true;
        }
        // Atoms outside a molecule and query atoms never need the count.
        if (a.getParent() == null || a.isQuery()) {
            return false;
        }
        // The check recomputes on the atom itself, so every field it may change is saved here and
        // restored below.
        int h = a.getImplicitHcount(), radical = a.getRadicalCount(), valence = a.getValenceProp();
        int charge = a.getCharge(), flags = a.getFlags();
        boolean err = a.hasValenceError();
        // Radicals and the valence property are cleared so the count comes from element rules
        // alone.
        a.setRadicalCount(0);
        a.setValenceProp(-1);
        a.valenceCheck();
        // Written when the recomputed count differs from the stored one.
        boolean important = a.getImplicitHcount() != h;
        a.setRadicalCount(radical);
        a.setValenceProp(valence);
        a.setCharge(charge);
        a.setFlags(flags);
        a.setImplicitHcount(h);
        a.setValenceError(err);
        return important;
    }
}
