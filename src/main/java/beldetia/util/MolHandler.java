package beldetia.util;

/**
 * Helpers about molecule formats.
 */
public final class MolHandler {

    private MolHandler() {
    }

    /** Whether the format is a line notation without coordinates (SMILES, SMARTS and their extensions). */
    public static boolean isDaylightFormat(String format) {
        // Case and any options after a colon are ignored, so "SMILES:u" counts as smiles. A null
        // format throws.
        String f = format.toLowerCase();
        int colon = f.indexOf(':');
        f = colon >= 0 ? f.substring(0, colon) : f;
        return f.equals("smiles") || f.equals("smi") || f.equals("smarts") || f.equals("cxsmiles")
                || f.equals("cxsmarts");
    }
}
