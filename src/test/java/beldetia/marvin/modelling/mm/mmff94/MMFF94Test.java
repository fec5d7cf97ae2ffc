/*
 * Tests the MMFF94 force field provider, partly against CDK's own MMFF94 typer and partly against
 * hand-written formulas. It covers atom types and partial charges, each component's analytic
 * gradient against central differences, the bond stretch formula, and special typing and charge
 * cases. It also covers the exclusion of close pairs from nonbonded terms, empirical angle and
 * torsion rules, neighbour-shell growth and the refusal of untyped atoms. setUp builds a fresh
 * FFProvider with the packaged parameters for every test. Types, charges, components and tools are
 * read only after setInputMolecule, because they describe the last molecule set. Test molecules
 * come from SMILES through CDK, with explicit hydrogens and a 2D layout whose z values are
 * staggered.
 */
package beldetia.marvin.modelling.mm.mmff94;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import beldetia.marvin.modelling.mm.mmff94.extra.ExtraAngleParameters;
import beldetia.marvin.modelling.mm.mmff94.extra.ExtraTorsionHashMap;
import beldetia.struc.CDKConverter;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.vecmath.Point3d;

import org.junit.Before;
import org.junit.Test;
import org.openscience.cdk.forcefield.mmff.Mmff;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.layout.StructureDiagramGenerator;
import org.openscience.cdk.silent.SilentChemObjectBuilder;
import org.openscience.cdk.smiles.SmilesParser;
import org.openscience.cdk.tools.manipulator.AtomContainerManipulator;

public class MMFF94Test {

    private FFProvider ffp;

    @Before
    public void setUp() throws Exception {
        ffp = new FFProvider();
        // The parameter set is read from the resource that MMFF94.PARAMETERS names, before any
        // molecule is set.
        ffp.readParameters(MMFF94.class.getResourceAsStream(MMFF94.PARAMETERS));
    }

    /** CDK container with explicit hydrogens and non-planar coordinates (a 2D layout, z staggered). */
    private static IAtomContainer cdk(String smiles) throws Exception {
        IAtomContainer c = new SmilesParser(SilentChemObjectBuilder.getInstance()).parseSmiles(smiles);
        AtomContainerManipulator.percieveAtomTypesAndConfigureAtoms(c);
        AtomContainerManipulator.convertImplicitToExplicitHydrogens(c);
        new StructureDiagramGenerator().generateCoordinates(c);
        int k = 0;
        for (IAtom a : c.atoms()) {
            // z runs through -0.3, 0 and 0.3 (atoms 0, 1 and 2 get -0.3, 0 and 0.3, then the cycle
            // repeats), so no ring or chain is exactly planar; the 2D point is then cleared so
            // that only 3D coordinates remain.
            a.setPoint3d(new Point3d(a.getPoint2d().x, a.getPoint2d().y, 0.3 * (k++ % 3 - 1)));
            a.setPoint2d(null);
        }
        return c;
    }

    private static Molecule molecule(IAtomContainer c) {
        Molecule m = new Molecule();
        CDKConverter.fromCDK(c, m);
        return m;
    }

    private double[] energies(Molecule m) throws MMFF94Exception {
        // Setting the molecule again rebuilds the components for the current coordinates; the
        // gradient test relies on the components coming back in the same order on every call, so
        // index i names the same term.
        ffp.setInputMolecule(m);
        Vector<MMFFComponent> v = ffp.getUsedComponents();
        double[] e = new double[v.size()];
        for (int i = 0; i < e.length; i++) {
            e[i] = v.get(i).getEnergy();
        }
        return e;
    }

    private double total(Molecule m) throws MMFF94Exception {
        double s = 0;
        for (double e : energies(m)) {
            s += e;
        }
        return s;
    }

    private static double coord(MolAtom a, int d) {
        return d == 0 ? a.getX() : d == 1 ? a.getY() : a.getZ();
    }

    private static void setCoord(MolAtom a, int d, double x) {
        if (d == 0) {
            a.setX(x);
        } else if (d == 1) {
            a.setY(x);
        } else {
            a.setZ(x);
        }
    }

    /**
     * Types and partial charges against CDK's own MMFF94 typer, over the functional groups the
     * patterns cover (aromatic and five-membered heteroaromatic types, shared charges of
     * carboxylates, phosphates and sulfonates, conjugated single bonds of bond type 1).
     */
    @Test
    public void typesAndChargesAgreeWithCdk() throws Exception {
        Map<String, Integer> num = new HashMap<String, Integer>();
        // CDK's mapping table pairs each symbolic MMFF type name with its numeric type; the first
        // line is a header and is skipped.
        BufferedReader r = new BufferedReader(new InputStreamReader(
                Mmff.class.getResourceAsStream("mmff-symb-mapping.tsv")));
        r.readLine();
        for (String l = r.readLine(); l != null; l = r.readLine()) {
            String[] v = l.split("\t");
            num.put(v[0], Integer.valueOf(v[1]));
        }
        String[] smiles = {"CC", "C=CC", "C#CC", "C=CC=C", "c1ccccc1", "Cc1ccccc1", "c1ccc(cc1)-c1ccccc1",
            "c1ccncc1", "c1cc[nH]c1", "c1ccoc1", "c1ccsc1", "c1c[nH]cn1", "c1cscn1", "c1ccc2[nH]ccc2c1",
            "CCO", "Oc1ccccc1", "COC", "CC(C)=O", "C=CC=O", "CC(=O)O", "CC(=O)[O-]", "CC(=O)OC", "CC(N)=O",
            "CC(=O)N(C)C", "CN", "CN(C)C", "C[NH3+]", "C[N+](C)(C)C", "Nc1ccccc1", "[NH3+]CC(=O)[O-]",
            "NC(N)=[NH2+]", "c1cc[nH+]cc1", "CC#N", "C[N+](=O)[O-]", "CCF", "CCl", "Brc1ccccc1", "CI",
            "CS", "CSC", "CCSSCC", "CS(C)=O", "CS(C)(=O)=O", "CS(N)(=O)=O", "CS(=O)(=O)[O-]",
            "COP(=O)(OC)OC", "COP(=O)([O-])[O-]", "OP(=O)(O)O", "C[Si](C)(C)C", "C1CC1", "O"};
        for (String s : smiles) {
            IAtomContainer c = cdk(s);
            Mmff mmff = new Mmff();
            // assignAtomTypes returns false when CDK cannot type the molecule; the SMILES is used
            // as the failure message.
            assertTrue(s, mmff.assignAtomTypes(c));
            mmff.partialCharges(c);
            ffp.setInputMolecule(molecule(c));
            double[] q = ffp.getFFProviderTools().getPartAtomCharges();
            for (int i = 0; i < c.getAtomCount(); i++) {
                IAtom a = c.getAtom(i);
                assertEquals(s + " type of atom " + i, (int) num.get(a.getAtomTypeName()),
                        ffp.getFFProviderTools().getAtomType(i));
                // Charges must match CDK's to within 1e-3 for every atom, hydrogens included.
                assertEquals(s + " charge of atom " + i, a.getCharge(), q[i], 1e-3);
            }
        }
    }

    /**
     * Each component's analytic gradient against a central difference of its energy; the molecules
     * bring bonds, harmonic and linear angles, stretch-bends, out-of-plane and torsion terms,
     * charges and van der Waals pairs (some closer than the softening limit).
     */
    @Test
    public void componentGradientsMatchNumeric() throws Exception {
        for (String s : new String[] {"CCO", "C#CC", "CC(N)=O"}) {
            Molecule m = molecule(cdk(s));
            ffp.setInputMolecule(m);
            // A copy is taken because the later energies() calls set the molecule again and
            // rebuild the provider's vector.
            Vector<MMFFComponent> v = new Vector<MMFFComponent>(ffp.getUsedComponents());
            int n = m.getAtomCount();
            double[][] grad = new double[v.size()][3 * n];
            for (int i = 0; i < v.size(); i++) {
                // Each component's energy is computed before its gradient is added, and the
                // gradient goes into that component's own row.
                v.get(i).getEnergy();
                v.get(i).addGradient(grad[i]);
            }
            // Central difference (E(x+h) - E(x-h)) / 2h, whose error shrinks with h squared.
            double h = 1e-5;
            for (int k = 0; k < 3 * n; k++) {
                // Coordinate k belongs to atom k / 3 along axis k % 3; for example, k = 7 is the y
                // of atom 2.
                MolAtom a = m.getAtom(k / 3);
                double x = coord(a, k % 3);
                setCoord(a, k % 3, x + h);
                double[] ep = energies(m);
                setCoord(a, k % 3, x - h);
                double[] em = energies(m);
                // The coordinate is put back before the next one moves, so each difference changes
                // a single coordinate.
                setCoord(a, k % 3, x);
                for (int i = 0; i < v.size(); i++) {
                    double numeric = (ep[i] - em[i]) / (2 * h);
                    // The tolerance is relative above 1 and absolute below: a numeric slope of 250
                    // allows 0.025, and a slope of 0.3 allows 1e-4.
                    assertEquals(s + " " + v.get(i).getClass().getSimpleName() + " coordinate " + k, numeric,
                            grad[i][k], 1e-4 * Math.max(1, Math.abs(numeric)));
                }
            }
        }
    }

    /** Bond terms against their table rows, by hand: sp3 C-O (1-6) and nitrile C#N (4-42). */
    @Test
    public void bondTermsFollowTheirTableRows() throws Exception {
        // Each row gives the SMILES, the atomic number of carbon's partner, the force constant and
        // the reference length.
        Object[][] rows = {{"CO", 8, 5.047, 1.418}, {"CC#N", 7, 16.582, 1.160}};
        for (Object[] row : rows) {
            Molecule m = molecule(cdk((String) row[0]));
            ffp.setInputMolecule(m);
            int found = 0;
            for (MMFFComponent c : ffp.getUsedComponents()) {
                if (!(c instanceof BondComponent)) {
                    continue;
                }
                int[] ix = c.getInternalCoordinates()[0].getAtomIndeces();
                MolAtom a = m.getAtom(ix[0]);
                MolAtom b = m.getAtom(ix[1]);
                // A product of atomic numbers equal to 6 times the partner picks the one C-O (48)
                // or C-N (42) bond; C-C (36) and C-H (6) fail the test.
                if (a.getAtno() * b.getAtno() != 6 * (Integer) row[1]) {
                    continue;
                }
                double dr = Math.sqrt(Math.pow(a.getX() - b.getX(), 2) + Math.pow(a.getY() - b.getY(), 2)
                        + Math.pow(a.getZ() - b.getZ(), 2)) - (Double) row[3];
                // MMFF bond stretch: 143.9325/2 * kb * dr^2 * (1 + cs*dr + 7/12 * cs^2 * dr^2),
                // with cs = -2, which is why 4 stands for cs^2.
                double e = 143.9325 / 2 * (Double) row[2] * dr * dr * (1 - 2.0 * dr + 7.0 / 12 * 4 * dr * dr);
                assertEquals(row[0] + " bond term", e, c.getEnergy(), 1e-9);
                found++;
            }
            // Exactly one bond in each molecule may match the row.
            assertEquals(1, found);
        }
    }

    /** 2-pyridone is no aromatic ring for MMFF94: carbonyl O (7) and C (3), amide N (10). */
    @Test
    public void pyridoneGetsAnEnergy() throws Exception {
        double e = total(molecule(cdk("O=C1C=CC=CN1")));
        // The ring must still get a finite total energy.
        assertTrue("energy " + e, !Double.isNaN(e) && !Double.isInfinite(e));
        FFProvider.FFProviderTools t = ffp.getFFProviderTools();
        // Atoms 0, 1 and 6 are, in SMILES order, the carbonyl O, the carbonyl C and the ring N.
        assertEquals("7 3 10", t.getAtomType(0) + " " + t.getAtomType(1) + " " + t.getAtomType(6));
    }

    /** Thiolate sulfur carries formal charge -1, thiocarboxylate sulfurs -0.5 each. */
    @Test
    public void thiolateChargesAreAnionic() throws Exception {
        ffp.setInputMolecule(molecule(cdk("C[S-]")));
        double[] q = ffp.getFFProviderTools().getPartAtomCharges();
        // In methanethiolate, the methyl carbon carries 0.05 and the sulfur carries -1.05.
        assertEquals(0.05, q[0], 1e-9);
        assertEquals(-1.05, q[1], 1e-9);
        ffp.setInputMolecule(molecule(cdk("CC(=S)[S-]")));
        q = ffp.getFFProviderTools().getPartAtomCharges();
        // Atoms 2 and 3 are the two thiocarboxylate sulfurs, and each must carry -0.75.
        assertEquals(-0.75, q[2], 1e-9);
        assertEquals(-0.75, q[3], 1e-9);
    }

    /** A bonded or 1-3 pair has no van der Waals or electrostatic term, whatever pair came before. */
    @Test
    public void closePairsHaveNoNonBondedTerms() throws Exception {
        ffp.setInputMolecule(molecule(cdk("OCCO")));
        FFProvider.FFProviderTools t = ffp.getFFProviderTools();
        // the two oxygens are a 1-4 pair, O0-C1 a bond and O0-C2 a 1-3 pair
        assertTrue(t.getVDW_E(0, 3) != 0 && t.getElectr_E(0, 3) != 0);
        // These pairs are asked right after the nonzero 1-4 pair, so a zero here also shows that
        // the earlier pair's value is not reused.
        assertEquals(0, t.getVDW_E(0, 1), 0);
        assertEquals(0, t.getElectr_E(0, 2), 0);
        assertTrue(t.getVDW_dE(0, 3) != 0 && t.getElectr_dE(0, 3) != 0);
        assertEquals(0, t.getVDW_dE(0, 2), 0);
        assertEquals(0, t.getElectr_dE(0, 1), 0);
    }

    /** Empirical rules: ethanol's C-O-H bends at 105 degrees; a resonant O-N torsion has one V2 both ways. */
    @Test
    public void empiricalRulesFollowMmff() throws Exception {
        ffp.setInputMolecule(molecule(cdk("CCO")));
        FFProvider.FFProviderTools t = ffp.getFFProviderTools();
        // Atoms 1, 2 and 8 are C1, O2 and the hydroxyl H8; getTheta returns radians.
        assertEquals(Math.toRadians(105), new ExtraAngleParameters(t).getTheta(new int[] {1, 2, 8}), 1e-12);
        // O-C-C-H (types 6 1 1 5) gives the key the table is stored under
        assertEquals("5 1 1 6", new TorsionHashMap(t).getKeyForIndeces(new int[] {2, 1, 0, 3}));

        // N-methoxypyridinium, C-O-N-C with O (type 6) and N (58): V2 = 6.0 * 0.3 * sqrt(2.0 * 2.0)
        ffp.setInputMolecule(molecule(cdk("CO[n+]1ccccc1")));
        ExtraTorsionHashMap rules = new ExtraTorsionHashMap(ffp.getFFProviderTools());
        // Index 1 of the optimal values is V2, and the rule must give the same value whichever end
        // the atoms are listed from.
        assertEquals(3.6, rules.getParams(new int[] {0, 1, 2, 3}).getOptimalValues()[1], 1e-12);
        assertEquals(3.6, rules.getParams(new int[] {3, 2, 1, 0}).getOptimalValues()[1], 1e-12);
    }

    /** The neighbour shells grow from every frontier atom, and stop with the whole molecule. */
    @Test(timeout = 20000)
    public void targetAtomsGrowByWholeShells() throws Exception {
        // The timeout makes a shell loop that never reaches the whole molecule fail instead of
        // hanging.
        ffp.setInputMolecule(molecule(cdk("CCO")));
        FFProvider.FFProviderTools t = ffp.getFFProviderTools();
        // O2 with C1 and H8, then C0 and the hydrogens 6 and 7 of C1
        assertArrayEquals(new int[] {0, 1, 2, 6, 7, 8}, t.getTargetAtoms(new int[] {2}, 4));
        // With 20 asked for a nine-atom molecule, growth stops once every atom is in.
        assertArrayEquals(new int[] {0, 1, 2, 3, 4, 5, 6, 7, 8}, t.getTargetAtoms(new int[] {2}, 20));
    }

    @Test
    public void untypedAtomIsRefused() throws Exception {
        try {
            // Boron gets no MMFF94 type, so setInputMolecule must throw before any energy is
            // computed.
            ffp.setInputMolecule(molecule(cdk("CB(C)C")));
            fail("boron has no MMFF94 type");
        } catch (MMFF94Exception e) {
            // The exception text is checked word for word.
            assertEquals("Missing atomtype!", e.getMessage());
        }
    }
}
