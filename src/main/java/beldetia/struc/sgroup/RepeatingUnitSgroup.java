package beldetia.struc.sgroup;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A polymer group (SRU, copolymer, ...): its atoms, the connectivity of the units ("ht", "hh"
 * or "eu" as the superscript) and its head and tail crossing bonds.
 */
public class RepeatingUnitSgroup extends Sgroup {

    private String superscript = "eu";
    /**
     * These arrays start empty, never null, so the length tests in containsLadderTypePolymer need
     * no null check.
     */
    private MolBond[] head = new MolBond[0];
    private MolBond[] tail = new MolBond[0];
    private MolBond[] correspondence = new MolBond[0];

    public RepeatingUnitSgroup(Molecule parent, int type) {
        super(parent, type);
    }

    /** The connectivity: "ht" head-to-tail, "hh" head-to-head, "eu" either or unknown. */
    public String getSuperscript() {
        return superscript;
    }

    public void setSuperscript(String s) {
        superscript = s;
    }

    public MolBond[] getHeadCrossingBonds() {
        return head.clone();
    }

    public MolBond[] getTailCrossingBonds() {
        return tail.clone();
    }

    /** Sets the crossing bonds at the head and at the tail. */
    public void setCrossingBonds(MolBond[] head, MolBond[] tail) {
        // Copies are stored and handed out, so callers cannot change the group's arrays. A null
        // array throws NullPointerException.
        this.head = head.clone();
        this.tail = tail.clone();
    }

    /** Whether a ladder-type polymer: more than one bond crosses at the head or the tail. */
    public boolean containsLadderTypePolymer() {
        // For example, one head bond and two tail bonds make a ladder polymer; no crossing bonds
        // at all does not.
        return head.length > 1 || tail.length > 1;
    }

    /** The pairs of crossing bonds that correspond to each other in a ladder polymer. */
    public MolBond[] getBondConnectionInfo() {
        return correspondence.clone();
    }

    public void setBondConnectionInfo(MolBond[] b) {
        correspondence = b.clone();
    }

    @Override
    public Sgroup cloneSgroup(Molecule parent, Map<MolAtom, MolAtom> map) {
        RepeatingUnitSgroup sg = new RepeatingUnitSgroup(parent, getType());
        copyTo(sg, map);
        sg.superscript = superscript;
        return sg;
    }

    /** Crossing bonds given by their indexes in the parent molecule. */
    public static MolBond[] bondsOf(Molecule m, int[] idx) {
        List<MolBond> l = new ArrayList<>();
        // Indexes outside 0 to bondCount - 1 are skipped, so the result can be shorter than idx.
        // For example, {0, 5} on a molecule of 3 bonds gives one bond.
        for (int i : idx) {
            if (i >= 0 && i < m.getBondCount()) {
                l.add(m.getBond(i));
            }
        }
        return l.toArray(new MolBond[0]);
    }
}
