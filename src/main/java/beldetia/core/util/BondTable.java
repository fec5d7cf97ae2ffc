package beldetia.core.util;

import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;

/**
 * Bond indexes of a molecule graph by the indexes of their two atoms.
 */
public class BondTable {

    private final int[][] table;

    public BondTable(MoleculeGraph g) {
        int n = g.getAtomCount();
        // An n-atom graph takes n*n ints; -1 marks pairs with no bond.
        table = new int[n][n];
        for (int[] row : table) {
            java.util.Arrays.fill(row, -1);
        }
        for (int i = 0; i < g.getBondCount(); i++) {
            MolBond b = g.getBond(i);
            int a1 = g.indexOf(b.getAtom1()), a2 = g.indexOf(b.getAtom2());
            // Both orders are set so the lookup ignores atom order; a later bond between the same
            // pair overwrites an earlier one.
            table[a1][a2] = i;
            table[a2][a1] = i;
        }
    }

    /** Index of the bond between atoms i and j, -1 when they are not bonded. */
    public int getBondIndex(int i, int j) {
        return table[i][j];
    }
}
