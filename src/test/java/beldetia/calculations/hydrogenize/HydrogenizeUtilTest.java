/*
 * Exercises HydrogenizeUtil on small molecules read from SMILES. It adds and removes explicit
 * hydrogens for a whole molecule or for chosen atoms, and checks where the new hydrogens are
 * placed in 2D and 3D. It also checks which hydrogens removal keeps under each option flag and
 * check switch, and how the lone pairs added and removed show in each atom's electron property.
 */
package beldetia.calculations.hydrogenize;

import beldetia.formats.MolImporter;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class HydrogenizeUtilTest {

    private final HydrogenizeUtil util = new HydrogenizeUtil();

    private static double dist(MolAtom a, MolAtom b) {
        return Math.sqrt(Math.pow(a.getX() - b.getX(), 2) + Math.pow(a.getY() - b.getY(), 2) + Math.pow(a.getZ() - b.getZ(), 2));
    }

    @Test
    public void addsAndRemovesTheHydrogensOfEthanol() throws Exception {
        Molecule m = MolImporter.importMol("CCO");
        assertTrue(util.addHAtoms(m, null));
        // Ethanol is C2H6O, so its 3 heavy atoms plus 6 hydrogens give 9 atoms.
        assertEquals(9, m.getAtomCount());
        assertFalse(m.hasImplicitH());
        // The second call returns false because no implicit hydrogen is left to add.
        assertFalse("nothing left to add", util.addHAtoms(m));
        assertTrue(util.removeHAtoms(m, null, 0));
        assertEquals(3, m.getAtomCount());
        // Removal with flag 0 leaves the 3 heavy atoms again, and the SMILES is the same as the
        // input.
        assertEquals("CCO", m.toFormat("smiles"));
    }

    @Test
    public void onlyTheGivenAtomsAreHydrogenizedAndHydrogensGet2DPlaces() throws Exception {
        Molecule m = MolImporter.importMol("CCO");
        m.clean(2, null);
        // Only the oxygen, atom 2, gains its one hydrogen, so there are 3 + 1 = 4 atoms. The two
        // carbons keep 3 + 2 = 5 implicit hydrogens.
        util.addHAtoms(m, new MolAtom[] {m.getAtom(2)});
        assertEquals(4, m.getAtomCount());
        // A hydrogen left on top of its oxygen would be closer than 0.5; this shows it was given
        // its own 2D place.
        assertTrue(dist(m.getAtom(2), m.getAtom(3)) > 0.5);
        assertEquals(5, m.getAtom(0).getImplicitHcount() + m.getAtom(1).getImplicitHcount());
    }

    @Test
    public void hydrogensGetTetrahedral3DPlaces() throws Exception {
        Molecule w = MolImporter.importMol("O");
        w.setDim(3);
        util.addHAtoms(w);
        MolAtom o = w.getAtom(0), h1 = w.getAtom(1), h2 = w.getAtom(2);
        // In 3D water, each O–H bond must be 1.10 within 0.01. The H–O–H angle, from the cosine of
        // the two bond vectors, must be 109.47 degrees.
        assertEquals(1.10, dist(o, h1), 0.01);
        double cos = ((h1.getX() - o.getX()) * (h2.getX() - o.getX()) + (h1.getY() - o.getY()) * (h2.getY() - o.getY())
                + (h1.getZ() - o.getZ()) * (h2.getZ() - o.getZ())) / dist(o, h1) / dist(o, h2);
        assertEquals(109.47, Math.toDegrees(Math.acos(cos)), 0.1);
        // Along an existing bond the new hydrogens keep the tetrahedral angle to the neighbour.
        Molecule m = MolImporter.importMol("CO");
        m.setDim(3);
        m.getAtom(1).setXYZ(1.43, 0, 0);
        util.addHAtoms(m);
        for (int i = 2; i < 5; i++) {
            MolAtom h = m.getAtom(i);
            // Dividing h.getX() by the C–H distance gives the cosine of the angle to the C–O bond
            // along x. This reading takes the carbon to sit at x = 0.
            assertEquals(109.47, Math.toDegrees(Math.acos(h.getX() / dist(m.getAtom(0), h))), 0.1);
        }
    }

    @Test
    public void hydrogensThatCannotBeImplicitStayUnlessTheCheckIsOff() throws Exception {
        Molecule m = MolImporter.importMol("[2H]C([H])[H+]");
        assertEquals(4, m.getAtomCount());
        // Flag 0 removes only the plain hydrogen, so 4 - 1 = 3 atoms remain.
        util.removeHAtoms(m, null, 0);
        assertEquals("the isotope and the charged hydrogen stay", 3, m.getAtomCount());
        util.removeHAtoms(m, null, Hydrogenize.ISOTOPE_H);
        // The ISOTOPE_H flag lets the deuterium go as well, which leaves 2 atoms.
        assertEquals(2, m.getAtomCount());
        util.removeHAtoms(m, null, 0, false);
        // With false as the last argument, the charged hydrogen is removed too, and only the
        // carbon is left.
        assertEquals(1, m.getAtomCount());
    }

    @Test
    public void lonePairsFollowTheValence() throws Exception {
        Molecule m = MolImporter.importMol("CC(=O)[O-]");
        assertTrue(util.addLonePairs(m, null));
        // The methyl-bearing carbonyl carbon gets 0, the carbonyl oxygen 2 and the anionic oxygen
        // 3.
        assertEquals(0, m.getAtom(1).getElectronProp());
        assertEquals(2, m.getAtom(2).getElectronProp());
        assertEquals(3, m.getAtom(3).getElectronProp());
        assertTrue(util.removeLonePairs(m));
        // Removing the lone pairs sets the anionic oxygen back to 0.
        assertEquals(0, m.getAtom(3).getElectronProp());
    }
}
