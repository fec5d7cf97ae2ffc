/*
 * Round-trips one molecule and one reaction through four exporters, CMLExport, CMLExportNew,
 * MrvExport and MrvExportNew, and reads hand-written CML and MRV texts. export drives each
 * MolExportModule as open for a header, convert for the body and close for the tail; any part may
 * be null, and the parts are joined into one document. Radicals, agents and atom maps are asserted
 * only for the two MRV exporters. Stereo is checked against CDK, which reads the same CML with its
 * own reader. Document tests check several molecules per stream, R-groups, view properties, and
 * refusal of malformed input.
 */
package beldetia.marvin.io.formats.cml;

import beldetia.formats.MolExporter;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.marvin.io.MolExportModule;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.graphics.MChemicalStruct;
import org.junit.Test;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.io.CMLReader;
import org.openscience.cdk.silent.ChemFile;
import org.openscience.cdk.silent.SilentChemObjectBuilder;
import org.openscience.cdk.smiles.SmiFlavor;
import org.openscience.cdk.smiles.SmilesGenerator;
import org.openscience.cdk.smiles.SmilesParser;
import org.openscience.cdk.tools.CDKHydrogenAdder;
import org.openscience.cdk.tools.manipulator.AtomContainerManipulator;
import org.openscience.cdk.tools.manipulator.ChemFileManipulator;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Molecules and reactions written by the CML and MRV exporters and read back by the importers.
 */
public class CmlMrvRoundTripTest {

    private static String export(MolExportModule e, Molecule m) throws IOException {
        // An empty option string gives each module its default output; open, convert and close are
        // called in that order.
        Object h = e.open("");
        Object b = e.convert(m);
        Object t = e.close();
        return (h == null ? "" : h.toString()) + (b == null ? "" : b.toString()) + (t == null ? "" : t.toString());
    }

    private static MolExportModule[] exporters() throws IOException {
        // New instances on each call, so no module is used again after close.
        return new MolExportModule[] {new CMLExport(), new CMLExportNew(), new MrvExport(), new MrvExportNew()};
    }

    /** Benzoic acid anion with an isotope, a radical, a wedge and properties. */
    private static Molecule sample() throws IOException {
        // [c] is an aromatic carbon with no hydrogen, a radical; [18O] sets a mass number;
        // "benzoate" is the name.
        Molecule m = MolImporter.importMol("[O-]C(=[18O])c1cc[c]cc1 benzoate");
        // 2D coordinates are needed for the wedge and for the coordinate checks.
        m.clean(2, null);
        m.getBond(0).setFlags(MolBond.STEREO1_UP);
        // coordinates that print in exponent form
        m.getAtom(0).setX(1e-5);
        m.getAtom(0).setY(2.5e7);
        m.setProperty("ID", "x1");
        // &, < and > must be escaped in XML and read back as plain characters.
        m.setProperty("note", "a & b <c>");
        return m;
    }

    @Test
    public void moleculeKeepsAtomsBondsAndPropertiesThroughAllExporters() throws IOException {
        Molecule m = sample();
        for (MolExportModule e : exporters()) {
            String name = e.getClass().getSimpleName();
            boolean mrv = e instanceof MrvExport || e instanceof MrvExportNew;
            String text = export(e, m);
            // The importer must tell MRV from CML by content alone.
            assertEquals(name, mrv ? "mrv" : "cml", new MolImporter(
                    new ByteArrayInputStream(text.getBytes("UTF-8"))).getFormat());
            Molecule r = MolImporter.importMol(text);
            assertEquals(name, "benzoate", r.getName());
            assertEquals(name, 2, r.getDim());
            assertEquals(name, m.getAtomCount(), r.getAtomCount());
            for (int i = 0; i < m.getAtomCount(); i++) {
                MolAtom a = m.getAtom(i), b = r.getAtom(i);
                assertEquals(name, a.getAtno(), b.getAtno());
                assertEquals(name, a.getCharge(), b.getCharge());
                assertEquals(name, a.getMassno(), b.getMassno());
                // At 2.5e7 a tolerance of 1e-9 means every digit of the exponent-form text must
                // survive.
                assertEquals(name, a.getX(), b.getX(), 1e-9);
                assertEquals(name, a.getY(), b.getY(), 1e-9);
                if (mrv) {
                    // plain CML carries no radicals
                    assertEquals(name, a.getRadical(), b.getRadical());
                }
            }
            assertEquals(name, m.getBondCount(), r.getBondCount());
            for (int i = 0; i < m.getBondCount(); i++) {
                MolBond a = m.getBond(i), b = r.getBond(i);
                // Bond ends are compared by atom index, so atom order must be kept too.
                assertEquals(name, m.indexOf(a.getAtom1()), r.indexOf(b.getAtom1()));
                assertEquals(name, m.indexOf(a.getAtom2()), r.indexOf(b.getAtom2()));
                assertEquals(name, a.getType(), b.getType());
                // Only the STEREO1 bits are compared, so the wedge from sample must come back.
                assertEquals(name, a.getFlags() & MolBond.STEREO1_MASK, b.getFlags() & MolBond.STEREO1_MASK);
            }
            assertEquals(name, "x1", r.getProperty("ID"));
            assertEquals(name, "a & b <c>", r.getProperty("note"));
        }
    }

    /**
     * Methanol to formaldehyde with a copper agent, atom maps 1 and 2, and an equilibrium arrow
     * from (3, 0) to (6, 1).
     */
    private static RxnMolecule reaction() throws IOException {
        RxnMolecule r = new RxnMolecule();
        Molecule r1 = MolImporter.importMol("[CH3:1][OH:2]");
        Molecule p1 = MolImporter.importMol("[CH2:1]=[O:2]");
        Molecule ag = MolImporter.importMol("[Cu]");
        for (Molecule m : new Molecule[] {r1, p1, ag}) {
            // Each component gets its own 2D coordinates before being added.
            m.clean(2, null);
        }
        r.addComponent(r1, RxnMolecule.REACTANTS);
        r.addComponent(p1, RxnMolecule.PRODUCTS);
        r.addComponent(ag, RxnMolecule.AGENTS);
        r.setReactionArrow(new DPoint3[] {new DPoint3(3, 0, 0), new DPoint3(6, 1, 0)});
        r.setReactionArrowType("EQUILIBRIUM");
        r.setDim(2);
        r.setName("oxidation");
        return r;
    }

    @Test
    public void reactionKeepsComponentsMapsAndArrow() throws IOException {
        RxnMolecule rxn = reaction();
        for (MolExportModule e : exporters()) {
            String name = e.getClass().getSimpleName();
            boolean mrv = e instanceof MrvExport || e instanceof MrvExportNew;
            Molecule m = MolImporter.importMol(export(e, rxn));
            assertTrue(name, m instanceof RxnMolecule);
            RxnMolecule r = (RxnMolecule) m;
            assertEquals(name, 1, r.getReactantCount());
            assertEquals(name, 1, r.getProductCount());
            // the CML writers write no agents and no atom maps
            assertEquals(name, mrv ? 1 : 0, r.getAgentCount());
            // Maps, brackets and H2 are stripped so mapped SMILES compare: "[CH2:1]=[O:2]" becomes
            // "[CH2]=[O]" and then "C=O".
            assertEquals(name, "C=O", r.getProduct(0).toFormat("smiles").replace(":1", "").replace(":2", "")
                    .replaceAll("[\\[\\]]|H2", ""));
            if (mrv) {
                // Atom 1 of the reactant is the oxygen mapped 2; atom 0 of the product is the
                // carbon mapped 1.
                assertEquals(name, 2, r.getReactant(0).getAtom(1).getAtomMap());
                assertEquals(name, 1, r.getProduct(0).getAtom(0).getAtomMap());
                String again = m.toFormat("mrv");
                // Writing the read reaction as MRV again must give exactly one "<reaction"
                // element, not a duplicate.
                assertEquals(again, 1, again.split("<reaction", -1).length - 1);
                assertEquals(name, m.toFormat("smiles"), MolImporter.importMol(again).toFormat("smiles"));
            }
            assertEquals(name, "EQUILIBRIUM", r.getReactionArrowTypeName());
            // Point 1 of the arrow is its head, written at (6, 1).
            DPoint3 head = r.getItsArrow().getPoint(1).getLocation();
            assertEquals(name, 6, head.x, 1e-9);
            assertEquals(name, 1, head.y, 1e-9);
        }
    }

    @Test
    public void handWrittenCompactAndAtomFormsRead() throws IOException {
        // Compact form: each attribute is a space-separated list with one entry per atom; isotope
        // 0 means no mass number, and x2 and y2 make the molecule 2D.
        String compact = "<cml><molecule id=\"m1\" title=\"ethanolate\"><atomArray atomID=\"a1 a2 a3\""
                + " elementType=\"C C O\" formalCharge=\"0 0 -1\" isotope=\"13 0 0\" x2=\"0 1.54 2.3\""
                + " y2=\"0 0 1.2\"/><bondArray atomRefs1=\"a1 a2\" atomRefs2=\"a2 a3\" order=\"1 1\"/>"
                + "</molecule></cml>";
        Molecule m = MolImporter.importMol(compact);
        assertEquals("ethanolate", m.getName());
        assertEquals("[13CH3]C[O-]", m.toFormat("smiles").split(" ")[0]);
        assertEquals(2, m.getDim());
        assertEquals(2.3, m.getAtom(2).getX(), 1e-9);

        // Per-atom form with x3, y3 and z3, which makes the molecule 3D; the bond order "S" means
        // single.
        String atoms = "<?xml version=\"1.0\"?>\n<cml>\n <molecule id=\"m1\">\n  <name>acetone</name>\n"
                + "  <atomArray>\n   <atom id=\"a1\" elementType=\"C\" x3=\"0\" y3=\"0\" z3=\"0.5\"/>\n"
                + "   <atom id=\"a2\" elementType=\"C\" x3=\"1.5\" y3=\"0\" z3=\"0\"/>\n"
                + "   <atom id=\"a3\" elementType=\"O\" x3=\"2\" y3=\"1\" z3=\"0\"/>\n"
                + "   <atom id=\"a4\" elementType=\"C\" x3=\"2.2\" y3=\"-1.2\" z3=\"0\"/>\n  </atomArray>\n"
                + "  <bondArray>\n   <bond atomRefs2=\"a1 a2\" order=\"1\"/>\n"
                + "   <bond atomRefs2=\"a2 a3\" order=\"2\"/>\n   <bond atomRefs2=\"a2 a4\" order=\"S\"/>\n"
                + "  </bondArray>\n </molecule>\n</cml>\n";
        m = MolImporter.importMol(atoms);
        assertEquals("acetone", m.getName());
        assertEquals("CC(=O)C", m.toFormat("smiles").split(" ")[0]);
        assertEquals(3, m.getDim());
        // The methyl gets its three hydrogens from the valence rule, since the input gives none.
        assertEquals(3, m.getAtom(0).getImplicitHcount());

        // hydrogenCount is the total, explicit hydrogens included
        m = MolImporter.importMol("<cml><molecule id=\"m1\"><atomArray atomID=\"a1 a2 a3\" elementType=\"H C O\""
                + " hydrogenCount=\"0 3 1\"/><bondArray atomRefs1=\"a1 a2\" atomRefs2=\"a2 a3\" order=\"1 1\"/>"
                + "</molecule></cml>");
        // The explicit H counts toward the carbon's 3, so the carbon keeps two implicit hydrogens.
        assertEquals("[H]CO", m.toFormat("smiles"));
        // an absent formalCharge is 0: a nitrogen with four bonds has a valence error, not hydrogens
        m = MolImporter.importMol("<cml><molecule id=\"m1\"><atomArray atomID=\"a1 a2 a3 a4 a5\" elementType=\"C N C C C\"/>"
                + "<bondArray atomRefs1=\"a1 a2 a2 a2\" atomRefs2=\"a2 a3 a4 a5\" order=\"1 1 1 1\"/></molecule></cml>");
        assertEquals("C[N](C)(C)C", m.toFormat("smiles"));
        assertTrue(m.getAtom(1).hasValenceError());
    }

    @Test
    public void mrvBondTopologyAndReactingCenterWriteBack() throws IOException {
        // MRV bond attributes topology and mrvReactingCenter must be written back as they were
        // read.
        String mrv = "<cml><MDocument><MChemicalStruct><molecule molID=\"m1\"><atomArray atomID=\"a1 a2 a3\""
                + " elementType=\"C C C\"/><bondArray><bond atomRefs2=\"a1 a2\" order=\"1\" topology=\"ring\"/>"
                + "<bond atomRefs2=\"a2 a3\" order=\"1\" mrvReactingCenter=\"4\"/></bondArray></molecule>"
                + "</MChemicalStruct></MDocument></cml>";
        String out = MolImporter.importMol(mrv).toFormat("mrv");
        // The exact text, attribute order and spacing included, must appear in the output.
        assertTrue(out, out.contains("<bond atomRefs2=\"a1 a2\" order=\"1\" topology=\"ring\" />"));
        assertTrue(out, out.contains("<bond atomRefs2=\"a2 a3\" order=\"1\" mrvReactingCenter=\"4\" />"));
    }

    @Test
    public void cmlAtomParityWritesBack() throws IOException {
        // Both signs of parity are checked.
        for (String p : new String[] {"-1", "1"}) {
            // One centre lists four neighbours; the other lists three, so its fourth neighbour is
            // an implicit hydrogen.
            String four = "<atomParity atomRefs4=\"a2 a3 a4 a5\">" + p + "</atomParity>";
            String three = "<atomParity atomRefs4=\"a6 a7 a8 a9\">" + p + "</atomParity>";
            String cml = "<cml><molecule id=\"m1\"><atomArray><atom id=\"a1\" elementType=\"C\">" + four + "</atom>"
                    + "<atom id=\"a2\" elementType=\"F\"/><atom id=\"a3\" elementType=\"Cl\"/>"
                    + "<atom id=\"a4\" elementType=\"Br\"/><atom id=\"a5\" elementType=\"I\"/>"
                    + "<atom id=\"a6\" elementType=\"C\">" + three + "</atom><atom id=\"a7\" elementType=\"F\"/>"
                    + "<atom id=\"a8\" elementType=\"Cl\"/><atom id=\"a9\" elementType=\"Br\"/></atomArray><bondArray>"
                    + "<bond atomRefs2=\"a1 a2\" order=\"1\"/><bond atomRefs2=\"a1 a3\" order=\"1\"/>"
                    + "<bond atomRefs2=\"a1 a4\" order=\"1\"/><bond atomRefs2=\"a1 a5\" order=\"1\"/>"
                    + "<bond atomRefs2=\"a6 a7\" order=\"1\"/><bond atomRefs2=\"a6 a8\" order=\"1\"/>"
                    + "<bond atomRefs2=\"a6 a9\" order=\"1\"/></bondArray></molecule></cml>";
            String out = MolImporter.importMol(cml).toFormat("cml");
            // The atomParity elements must come back byte for byte, with the same reference order
            // and sign.
            assertTrue(out, out.contains(four) && out.contains(three));
        }
    }

    /** CDK's canonical SMILES of a SMILES, or of a CML text as CDK's own CML reader reads it. */
    private static String cdkSmiles(String smiles, String cml) throws Exception {
        IAtomContainer c;
        if (cml == null) {
            c = new SmilesParser(SilentChemObjectBuilder.getInstance()).parseSmiles(smiles);
        } else {
            c = ChemFileManipulator.getAllAtomContainers(new CMLReader(new ByteArrayInputStream(
                    cml.getBytes(StandardCharsets.UTF_8))).read(new ChemFile())).get(0);
            // Atom types are configured and implicit hydrogens added so that CDK can build a
            // SMILES from CML whose hydrogens are only implied.
            AtomContainerManipulator.percieveAtomTypesAndConfigureAtoms(c);
            CDKHydrogenAdder.getInstance(c.getBuilder()).addImplicitHydrogens(c);
        }
        // Absolute includes stereo, so a different configuration gives a different string.
        return new SmilesGenerator(SmiFlavor.Absolute).create(c);
    }

    @Test
    public void atomParityAgreesWithCdk() throws Exception {
        // One centre with four halogens, two ring centres, and alanine.
        for (String s : new String[] {"F[C@](Cl)(Br)I", "C1C[C@H](O)CC[C@@H]1N", "C[C@H](N)C(=O)O"}) {
            for (MolExportModule e : exporters()) {
                // CDK reading the exported CML must give the same canonical SMILES as CDK reading
                // the input SMILES.
                assertEquals(s, cdkSmiles(s, null), cdkSmiles(null, export(e, MolImporter.importMol(s))));
            }
        }
        // alanine with the centre standing for its hydrogen, and with an explicit hydrogen
        String alanine = "<cml><molecule id=\"m1\"><atomArray><atom id=\"a1\" elementType=\"C\"/>"
                + "<atom id=\"a2\" elementType=\"C\"><atomParity atomRefs4=\"%R a1 a3 a4\">1</atomParity></atom>"
                + "<atom id=\"a3\" elementType=\"N\"/><atom id=\"a4\" elementType=\"C\"/>"
                + "<atom id=\"a5\" elementType=\"O\"/><atom id=\"a6\" elementType=\"O\"/>%A</atomArray><bondArray>"
                + "<bond atomRefs2=\"a1 a2\" order=\"1\"/><bond atomRefs2=\"a2 a3\" order=\"1\"/>"
                + "<bond atomRefs2=\"a2 a4\" order=\"1\"/><bond atomRefs2=\"a4 a5\" order=\"2\"/>"
                + "<bond atomRefs2=\"a4 a6\" order=\"1\"/>%B</bondArray></molecule></cml>";
        // The first variant lists the centre a2 itself in the atomParity refs in place of the
        // implicit hydrogen; the second adds an explicit hydrogen a7 bonded to a2 and lists it
        // instead.
        for (String cml : new String[] {alanine.replace("%R", "a2").replace("%A", "").replace("%B", ""),
                alanine.replace("%R", "a7").replace("%A", "<atom id=\"a7\" elementType=\"H\"/>")
                        .replace("%B", "<bond atomRefs2=\"a2 a7\" order=\"1\"/>")}) {
            // Our reading of each variant must match CDK's reading of the same CML.
            assertEquals(cml, cdkSmiles(null, cml), cdkSmiles(MolImporter.importMol(cml).toFormat("smiles"), null));
        }
    }

    @Test
    public void documentHoldsEveryMoleculeWritten() throws IOException {
        for (String fmt : new String[] {"cml", "mrv"}) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // Two molecules are written through one exporter into one document.
            MolExporter me = new MolExporter(bos, fmt);
            me.write(MolImporter.importMol("CCO ethanol"));
            me.write(MolImporter.importMol("C1CC1 cyclopropane"));
            me.close();
            MolImporter mi = new MolImporter(new ByteArrayInputStream(bos.toByteArray()));
            assertEquals(fmt, mi.getFormat());
            assertEquals("CCO ethanol", mi.read().toFormat("smiles"));
            assertEquals("C1CC1 cyclopropane", mi.read().toFormat("smiles"));
            // read gives null after the second molecule.
            assertNull(mi.read());
        }
        Molecule m = MolImporter.importMol("N#N");
        // A triple bond with no other feature must survive both formats.
        assertEquals("N#N", MolImporter.importMol(m.toFormat("cml")).toFormat("smiles"));
        assertEquals("N#N", MolImporter.importMol(m.toFormat("mrv")).toFormat("smiles"));
    }

    @Test
    public void mrvBareStructuresAndDocumentPartsRead() throws IOException {
        String mol = "<molecule molID=\"m1\"><atomArray atomID=\"a1 a2\" elementType=\"C O\"/><bondArray>"
                + "<bond atomRefs2=\"a1 a2\" order=\"1\"/></bondArray></molecule>";
        // A bare molecule under the cml root is still read when the format is given as mrv.
        assertEquals("CO", MolImporter.importMol("<cml>" + mol + "</cml>", "mrv").toFormat("smiles"));
        Molecule r = MolImporter.importMol("<cml><reactionScheme><reaction><reactantList>" + mol
                + "</reactantList><productList>" + mol.replace("\"1\"/>", "\"2\"/>") + "</productList>"
                + "</reaction></reactionScheme></cml>", "mrv");
        assertEquals("CO>>C=O", r.toFormat("smiles"));
        assertTrue(r.getDocument() != null);
        // a second structure keeps its R-group definitions; the scale of the view is read
        String rg = "<Rgroup rgroupID=\"1\"><molecule molID=\"m3\"><atomArray atomID=\"a1\" elementType=\"N\"/>"
                + "</molecule></Rgroup>";
        // The scale property is read as a Double; the second structure replaces O with an R atom
        // whose rgroupRef is 1 and carries R-group 1 with a single nitrogen.
        Molecule m = MolImporter.importMol("<cml><MDocument><propertyList><property dictRef=\"scale\">"
                + "<scalar dataType=\"xsd:double\">2.5</scalar></property></propertyList><MChemicalStruct>" + mol
                + "</MChemicalStruct><MChemicalStruct>" + mol.replace("C O", "C R\" rgroupRef=\"0 1") + rg
                + "</MChemicalStruct></MDocument></cml>", "mrv");
        MDocument doc = m.getDocument();
        assertEquals("CO", m.toFormat("smiles"));
        // The first structure is the molecule returned, and the document holds both structures.
        assertEquals(2.5, doc.properties().get("scale").getPropValue());
        assertEquals(2, doc.getObjectCount());
        RgMolecule q = (RgMolecule) ((MChemicalStruct) doc.getObject(1)).getMoleculeGraph();
        assertEquals(1, q.getRgroupCount());
        assertEquals("N", q.getRgroupMember(0, 0).toFormat("smiles"));
    }

    @Test
    public void malformedInputIsRefused() {
        // In order: a bond to an atom that is not declared, an unknown element symbol, and a
        // coordinate that is not a number.
        String[] bad = {
            "<cml><molecule id=\"m1\"><atomArray atomID=\"a1\" elementType=\"C\"/>"
                + "<bondArray><bond atomRefs2=\"a1 a9\" order=\"1\"/></bondArray></molecule></cml>",
            "<cml><molecule id=\"m1\"><atomArray atomID=\"a1\" elementType=\"Qq\"/></molecule></cml>",
            "<cml><molecule id=\"m1\"><atomArray><atom id=\"a1\" elementType=\"C\" x2=\"one\"/>"
                + "</atomArray></molecule></cml>",
        };
        for (String s : bad) {
            try {
                MolImporter.importMol(s, "cml");
                fail(s);
            } catch (MolFormatException e) {
                // expected
            }
        }
        try {
            // An MRV document read as plain CML is refused with a message that mentions MRV.
            MolImporter.importMol("<cml><MDocument></MDocument></cml>", "cml");
            fail("MRV read as CML");
        } catch (MolFormatException e) {
            assertTrue(e.getMessage().contains("MRV"));
        }
    }
}
