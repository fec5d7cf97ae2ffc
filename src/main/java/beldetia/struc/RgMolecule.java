package beldetia.struc;

import java.util.ArrayList;
import java.util.List;

/**
 * An R-group query: its root structure and the R-group definitions, each with its member
 * molecules and R-logic. A new RgMolecule is its own root, so atoms added to it form the root.
 */
public class RgMolecule extends Molecule {

    /** One R-group definition. */
    private static class Rgroup implements java.io.Serializable {
        final int id;
        final List<Molecule> members = new ArrayList<>();
        int rlogic;
        String range = "";

        Rgroup(int id) {
            this.id = id;
        }
    }

    private Molecule root = this;
    private final List<Rgroup> rgroups = new ArrayList<>();

    /** The root structure: this molecule unless another root was set. */
    public Molecule getRoot() {
        return root;
    }

    public void setRoot(Molecule m) {
        root = m == null ? this : m;
    }

    public int getRgroupCount() {
        return rgroups.size();
    }

    /** The id (R number) of the i-th R-group definition. */
    public int getRgroupId(int i) {
        return rgroups.get(i).id;
    }

    private Rgroup findRgroup(int id, boolean create) {
        for (Rgroup r : rgroups) {
            if (r.id == id) {
                return r;
            }
        }
        if (!create) {
            throw new IllegalArgumentException("No R-group " + id);
        }
        Rgroup r = new Rgroup(id);
        rgroups.add(r);
        return r;
    }

    /** Adds a member to the R-group with the given id, creating the definition when needed. */
    public void addRgroup(int id, Molecule m) {
        findRgroup(id, true).members.add(m);
    }

    public int getRgroupMemberCount(int i) {
        return rgroups.get(i).members.size();
    }

    public Molecule getRgroupMember(int i, int j) {
        return rgroups.get(i).members.get(j);
    }

    /**
     * The R-logic word of the i-th definition: bit 15 set when it has a "then" R-group whose id
     * is in bits 16-30, the sign bit for rest-H.
     */
    public int getRlogic(int i) {
        return rgroups.get(i).rlogic;
    }

    /** The occurrence range of the i-th definition, for example "&gt;0" or "1-3". */
    public String getRlogicRange(int i) {
        return rgroups.get(i).range;
    }

    /** Sets the R-logic of the R-group with the given id. */
    public void setRlogic(int id, int rlogic, String range) {
        Rgroup r = findRgroup(id, true);
        r.rlogic = rlogic;
        r.range = range == null ? "" : range;
    }

    @Override
    public void clearForImport(String fmt) {
        super.clearForImport(fmt);
        root = this;
        rgroups.clear();
    }

    @Override
    public MoleculeGraph getGraphUnion() {
        List<MoleculeGraph> parts = new ArrayList<>();
        parts.add(root == this ? new Molecule() : root);
        for (Rgroup r : rgroups) {
            parts.addAll(r.members);
        }
        MoleculeGraph u = union(parts);
        if (root == this) {
            u.atoms.addAll(0, atoms);
            u.bonds.addAll(0, bonds);
            u.setDim(Math.max(u.getDim(), getDim()));
        }
        return u;
    }

    @Override
    public Molecule cloneMolecule() {
        RgMolecule r = new RgMolecule();
        copyTo(r);
        if (root != this) {
            r.root = root.cloneMolecule();
        }
        for (Rgroup g : rgroups) {
            Rgroup c = new Rgroup(g.id);
            for (Molecule m : g.members) {
                c.members.add(m.cloneMolecule());
            }
            c.rlogic = g.rlogic;
            c.range = g.range;
            r.rgroups.add(c);
        }
        return r;
    }
}
