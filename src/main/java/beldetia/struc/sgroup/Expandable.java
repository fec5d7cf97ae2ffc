package beldetia.struc.sgroup;

/**
 * An S-group that can be shown contracted to one atom or expanded to its atoms.
 */
public interface Expandable {

    /**
     * True while the group's atoms are in the molecule, false while they are contracted to one
     * atom.
     */
    boolean isExpanded();

    /**
     * Expands the group into its atoms.
     * @param opts expansion options (bit flags); 0 for the default
     */
    void expand(int opts);

    /**
     * Contracts the group into its superatom.
     * @param opts contraction options (bit flags); 0 for the default
     */
    void contract(int opts);
}
