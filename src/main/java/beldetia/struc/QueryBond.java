package beldetia.struc;

/**
 * A bond of a query structure: its type may be a query type and it may carry a query string.
 */
public class QueryBond extends MolBond {

    public QueryBond(MolAtom atom1, MolAtom atom2, int type) {
        super(atom1, atom2, type);
    }

    @Override
    public MolBond cloneBond(MolAtom a1, MolAtom a2) {
        // The copy uses the given atoms but keeps this bond's type, flags and query string.
        QueryBond b = new QueryBond(a1, a2, getType());
        b.setFlags(getFlags());
        b.setQuerystr(getQuerystr());
        return b;
    }
}
