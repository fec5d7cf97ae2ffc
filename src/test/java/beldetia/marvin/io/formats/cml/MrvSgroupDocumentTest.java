/*
 * Checks that S-groups, R-group queries and multi-object documents survive being written by
 * MrvExport and MrvExportNew and read back with MarvinMLImport. Most tests build a molecule from
 * SMILES or from hand-written MRV text and pass it through roundTrip, which exports and re-imports
 * it once per exporter. Each test then asserts on every result. export drives an exporter through
 * open, convert and close in that order and joins the three pieces. One test checks only the
 * exporters' failure path, and one checks only the reader.
 */
package beldetia.marvin.io.formats.cml;

import beldetia.formats.MolImporter;
import beldetia.marvin.io.MolExportModule;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.Sgroup;
import beldetia.marvin.io.MolExportException;
import beldetia.struc.graphics.MAtomSetPoint;
import beldetia.struc.graphics.MChemicalStruct;
import beldetia.struc.graphics.MEFlow;
import beldetia.struc.graphics.MEFlowBasePoint;
import beldetia.struc.graphics.MFont;
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.graphics.MRectangle;
import beldetia.struc.graphics.MTextBox;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.MulticenterSgroup;
import beldetia.struc.sgroup.MultipleSgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;
import beldetia.struc.sgroup.SuperatomSgroup;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * S-groups, R-group queries and documents written by the MRV exporters and read back.
 */
public class MrvSgroupDocumentTest {

    /**
     * The header, body and trailer come from three separate calls, so their order matters. A null
     * piece counts as empty text, so the joined string never contains the word null.
     */
    private static String export(MolExportModule e, Molecule m) throws IOException {
        Object h = e.open("");
        Object b = e.convert(m);
        Object t = e.close();
        return (h == null ? "" : h.toString()) + (b == null ? "" : b.toString()) + (t == null ? "" : t.toString());
    }

    /** The molecule written by both MRV exporters and read back, one result per exporter. */
    private static Molecule[] roundTrip(Molecule m) throws Exception {
        MolExportModule[] ex = {new MrvExport(), new MrvExportNew()};
        Molecule[] r = new Molecule[ex.length];
        for (int i = 0; i < ex.length; i++) {
            // The exported string becomes UTF-8 bytes for the importer. r[i] holds the read-back
            // from exporter i, so the loops over the result cover both writers.
            r[i] = new MarvinMLImport(new ByteArrayInputStream(export(ex[i], m).getBytes("UTF-8"))).read();
        }
        return r;
    }

    /**
     * Parses the SMILES and cleans it in two dimensions before any test uses it.
     */
    private static Molecule mol(String smiles) throws IOException {
        Molecule m = MolImporter.importMol(smiles);
        m.clean(2, null);
        return m;
    }

    @Test
    public void contractedAbbreviationStillExpands() throws Exception {
        // Atoms 6, 7 and 8 are the carboxyl carbon and its two oxygens. Contracting them leaves
        // the six ring atoms plus one abbreviation atom, which is why seven atoms are expected
        // after reading.
        Molecule m = mol("c1ccccc1C(=O)O");
        SuperatomSgroup sa = new SuperatomSgroup(m);
        for (int i = 6; i < 9; i++) {
            sa.add(m.getAtom(i));
        }
        sa.setSubscript("COOH");
        m.addSgroup(sa);
        sa.contract(0);
        for (Molecule r : roundTrip(m)) {
            assertEquals(7, r.getAtomCount());
            SuperatomSgroup s = (SuperatomSgroup) r.getSgroup(0);
            assertFalse(s.isExpanded());
            assertEquals("COOH", s.getSubscript());
            // Expanding the read group must restore the full acid, so the hidden atoms must have
            // been written even though the group was contracted.
            s.expand(0);
            assertEquals("C1=CC=CC=C1C(=O)O", r.toFormat("smiles"));
        }
        // the CML writers write the group expanded
        assertEquals("C1=CC=CC=C1C(=O)O", MolImporter.importMol(export(new CMLExport(), m)).toFormat("smiles"));
        assertEquals("C1=CC=CC=C1C(=O)O", MolImporter.importMol(export(new CMLExportNew(), m)).toFormat("smiles"));
    }

    @Test
    public void polymerDataAndMultipleGroupsKeepTheirContent() throws Exception {
        // Atoms 0 and 4 are the star ends, 1 and 2 are carbons and 3 is the oxygen. The repeating
        // unit takes atoms 1 to 3, and the data group takes only the oxygen.
        Molecule m = mol("*CC(O)*");
        RepeatingUnitSgroup sru = new RepeatingUnitSgroup(m, 2);
        sru.add(m.getAtom(1));
        sru.add(m.getAtom(2));
        sru.add(m.getAtom(3));
        sru.setSubscript("n");
        sru.setSuperscript("ht");
        m.addSgroup(sru);
        DataSgroup ds = new DataSgroup(m);
        ds.add(m.getAtom(3));
        ds.setFieldName("pKa");
        ds.addDataLine("15.9");
        ds.setX(1);
        ds.setY(2);
        m.addSgroup(ds);
        for (Molecule r : roundTrip(m)) {
            assertEquals(2, r.getSgroupCount());
            RepeatingUnitSgroup s = (RepeatingUnitSgroup) r.getSgroup(0);
            assertEquals(3, s.getAtomCount());
            assertEquals("n", s.getSubscript());
            assertEquals("ht", s.getSuperscript());
            assertEquals(2, s.getBracketCount());
            DataSgroup d = (DataSgroup) r.getSgroup(1);
            assertEquals("pKa", d.getFieldName());
            assertEquals("15.9", d.getData());
            // The data group's atom must be the read molecule's own atom at index 3, so atom
            // references are resolved within the read structure.
            assertEquals(r.getAtom(3), d.getAtom(0));
        }
        Molecule g = mol("OCCO");
        MultipleSgroup mul = new MultipleSgroup(g);
        mul.add(g.getAtom(1));
        mul.add(g.getAtom(2));
        // Only one of the two group atoms is marked as the repeating unit, and that count of one
        // must survive the round trip.
        mul.addRepeatingUnitAtom(g.getAtom(1));
        mul.setSubscript("2");
        g.addSgroup(mul);
        for (Molecule r : roundTrip(g)) {
            MultipleSgroup s = (MultipleSgroup) r.getSgroup(0);
            assertEquals(2, s.getAtomCount());
            assertEquals(1, s.getRepeatingUnitAtomCount());
            assertEquals("2", s.getSubscript());
        }
    }

    @Test
    public void nestedGroupsAndTheGroupAfterThemAreRead() throws Exception {
        Molecule m = mol("CCO.O");
        // The type 13 group covers atoms 0 to 2 and sits inside the type 8 group, which covers all
        // four atoms. The type 13 group is added to the molecule first, yet after reading the
        // parent is expected at index 0.
        Sgroup comp = new Sgroup(m, 13);
        Sgroup mix = new Sgroup(m, 8);
        for (int i = 0; i < 4; i++) {
            mix.add(m.getAtom(i));
            if (i < 3) {
                comp.add(m.getAtom(i));
            }
        }
        m.addSgroup(comp);
        m.addSgroup(mix);
        mix.addChildSgroup(comp);
        MulticenterSgroup mc = new MulticenterSgroup(m);
        mc.add(m.getAtom(0));
        mc.add(m.getAtom(1));
        mc.setCentralAtom(m.getAtom(3));
        m.addSgroup(mc);
        // The multicenter group comes after the nested pair, so a reader that loses its place
        // after the nesting fails here. Its central atom 3 is the separate oxygen.
        for (Molecule r : roundTrip(m)) {
            assertEquals(3, r.getSgroupCount());
            assertEquals(8, r.getSgroup(0).getType());
            assertEquals(r.getSgroup(0), r.getSgroup(1).getParentSgroup());
            assertEquals(r.getAtom(3), ((MulticenterSgroup) r.getSgroup(2)).getCentralAtom());
        }
    }

    @Test
    public void rgroupQueryKeepsDefinitionsAndLogic() throws Exception {
        // Atom 6, the methyl carbon, becomes the R1 site of the root. R1 gets two members and R2
        // gets one.
        RgMolecule rg = new RgMolecule();
        mol("c1ccccc1C").copyTo(rg);
        rg.getAtom(6).setAtno(134);
        rg.getAtom(6).setRgroup(1);
        rg.addRgroup(1, mol("C"));
        rg.addRgroup(1, mol("N"));
        rg.addRgroup(2, mol("O"));
        // 0x8000 | (2 << 16) is 0x8000 | 0x20000 = 0x28000, the value read back. Logic is set by
        // R-group numbers 1 and 2 but read back by positions 0 and 1.
        rg.setRlogic(1, 0x8000 | (2 << 16), "1-3");
        rg.setRlogic(2, 0x80000000, ">0");
        for (Molecule m : roundTrip(rg)) {
            RgMolecule r = (RgMolecule) m;
            assertEquals(2, r.getRgroupCount());
            assertEquals(2, r.getRgroupMemberCount(0));
            // Member order within R1 must be kept, so the second member read back is still N.
            assertEquals("N", r.getRgroupMember(0, 1).toFormat("smiles"));
            assertEquals(0x28000, r.getRlogic(0));
            assertEquals("1-3", r.getRlogicRange(0));
            assertEquals(0x80000000, r.getRlogic(1));
            assertEquals(1, r.getRoot().getAtom(6).getRgroup());
        }
    }

    @Test
    public void rgroupLigandAndAttachmentOrdersWriteBack() throws Exception {
        // The R atom a2 lists its ligands as a4, a1, a3, which is N, C, O, while the bond order
        // gives C, O, N. The member molecule uses the attribute form of atomArray.
        String mrv = "<cml><MDocument><MChemicalStruct><molecule molID=\"m1\"><atomArray>"
                + "<atom id=\"a1\" elementType=\"C\"/><atom id=\"a2\" elementType=\"R\" rgroupRef=\"1\""
                + " ligandOrder=\"a4 a1 a3\"/><atom id=\"a3\" elementType=\"O\"/><atom id=\"a4\" elementType=\"N\"/>"
                + "</atomArray><bondArray><bond atomRefs2=\"a1 a2\" order=\"1\"/><bond atomRefs2=\"a2 a3\" order=\"1\"/>"
                + "<bond atomRefs2=\"a2 a4\" order=\"1\"/></bondArray></molecule><Rgroup rgroupID=\"1\">"
                + "<molecule molID=\"m2\"><atomArray atomID=\"a1\" elementType=\"C\"/></molecule></Rgroup>"
                + "</MChemicalStruct></MDocument></cml>";
        // The parsed query goes through both exporters and is read again, so the listed order must
        // survive reading, writing and a second reading.
        for (Molecule m : roundTrip(new MarvinMLImport(new ByteArrayInputStream(mrv.getBytes("UTF-8"))).read())) {
            StringBuilder ligands = new StringBuilder();
            for (MolAtom l : ((RgMolecule) m).getRoot().getAtom(1).getLigands()) {
                ligands.append(l.getSymbol());
            }
            assertEquals("NCO", ligands.toString());
        }
        // the stereo centre makes the writers use atom elements
        Molecule m = mol("C[C@H](N)O");
        // The new atom gets index 4, after the four atoms parsed from the SMILES. It carries
        // attachment point order 2 and is bonded to atom 0.
        MolAtom ap = new MolAtom(138);
        ap.setRgroupAttachmentPointOrder(2);
        m.add(ap);
        m.add(new MolBond(m.getAtom(0), ap));
        for (Molecule r : roundTrip(m)) {
            assertEquals(2, r.getAtom(4).getRgroupAttachmentPointOrder());
        }
    }

    @Test
    public void documentKeepsStructuresAndGraphics() throws Exception {
        Molecule m1 = mol("CCO");
        // The document's objects are m1's own structure, the three-ring structure, the polyline,
        // the text box, the rectangle and the flow, at indices 0 to 5. That gives the six objects
        // and the indices used below.
        MDocument doc = new MDocument(m1);
        doc.addObject(new MChemicalStruct(mol("C1CC1")));
        MPolyline arrow = new MPolyline();
        arrow.setAttribute("headFlags", "2");
        arrow.setPoints(new MPoint[] {new MPoint(3, 0, 0), new MPoint(7, 0, 0)});
        doc.addObject(arrow);
        MTextBox tb = new MTextBox();
        // The ampersand checks that text needing XML escaping reads back unchanged.
        tb.setAttribute("text", "heat & light");
        tb.setPoints(new MPoint[] {new MPoint(3, 1, 0), new MPoint(7, 1, 0), new MPoint(7, 2, 0), new MPoint(3, 2, 0)});
        doc.addObject(tb);
        MRectangle rect = new MRectangle();
        rect.setPoints(new MPoint[] {new MPoint(-1, -1, 0), new MPoint(9, -1, 0), new MPoint(9, 3, 0),
            new MPoint(-1, 3, 0)});
        doc.addObject(rect);
        MEFlow flow = new MEFlow();
        // The flow starts on m1's oxygen, atom 2, so reading must map it back to the read
        // molecule's atom 2.
        flow.setPoints(new MPoint[] {new MEFlowBasePoint(m1.getAtom(2)), new MPoint(5, 5, 0)});
        doc.addObject(flow);
        doc.getPageSettings().setEnabled(true);
        doc.getPageSettings().setColumnCount(2);
        doc.getPageSettings().setSelectedPage(1);
        // Only m1 is exported. The other objects come back because m1 belongs to doc, and they are
        // reached through the read molecule's getDocument.
        for (Molecule m : roundTrip(m1)) {
            MDocument d = m.getDocument();
            assertEquals(6, d.getObjectCount());
            assertEquals(2, d.getPageSettings().getColumnCount());
            assertEquals(1, d.getPageSettings().getSelectedPage());
            assertEquals(m.getAtom(2), ((MEFlowBasePoint) d.getObject(5).getPoint(0)).getAtom());
            assertEquals("CCO", m.toFormat("smiles"));
            assertEquals("C1CC1", ((Molecule) ((MChemicalStruct) d.getObject(1)).getMoleculeGraph()).toFormat("smiles"));
            MObject a = d.getObject(2);
            assertTrue(a instanceof MPolyline);
            assertEquals("2", a.getAttribute("headFlags"));
            assertEquals(7, a.getPoint(1).getLocation().x, 1e-9);
            assertEquals("heat & light", d.getObject(3).getAttribute("text"));
            assertTrue(d.getObject(4) instanceof MRectangle);
            assertEquals(9, d.getObject(4).getPoint(2).getLocation().x, 1e-9);
        }
    }

    @Test
    public void pointsOnLaterStructuresAndAtomSetFontsReadBack() throws Exception {
        Molecule m1 = mol("CCCO");
        MDocument doc = new MDocument(m1);
        Molecule m2 = mol("C1CC1N");
        doc.addObject(new MChemicalStruct(m2));
        MEFlow flow = new MEFlow();
        // Both points reference atoms of the second structure, m2, so references must resolve
        // against a structure other than the first one. The weights 0.25 and 0.75 pair with atoms
        // 0 and 1 of m2.
        flow.setPoints(new MPoint[] {new MEFlowBasePoint(m2.getAtom(3)),
            new MAtomSetPoint(new MolAtom[] {m2.getAtom(0), m2.getAtom(1)}, new double[] {0.25, 0.75})});
        doc.addObject(flow);
        for (int i = 1; i <= 3; i++) {
            // Atoms 0, 1 and 2 get set sequences 1, 2 and 3. Fonts are given only for sets 1 and
            // 3, and only the size 12 of set 3 is checked.
            m1.getAtom(i - 1).setSetSeq(i);
        }
        doc.setAtomSetFont(1, new MFont("Arial", 1, 10));
        doc.setAtomSetFont(3, new MFont("Arial", 0, 12));
        for (Molecule m : roundTrip(m1)) {
            MDocument d = m.getDocument();
            Molecule r2 = (Molecule) ((MChemicalStruct) d.getObject(1)).getMoleculeGraph();
            assertEquals(r2.getAtom(3), ((MEFlowBasePoint) d.getObject(2).getPoint(0)).getAtom());
            MAtomSetPoint p = (MAtomSetPoint) d.getObject(2).getPoint(1);
            assertEquals(r2.getAtom(1), p.getAtoms()[1]);
            assertArrayEquals(new double[] {0.25, 0.75}, p.getWeights(), 1e-9);
            assertEquals(12, d.getAtomSetFont(3).getSizeDouble(), 1e-9);
        }
    }

    @Test
    public void sgroupThatCannotBeWrittenFailsTheExport() throws Exception {
        Molecule g = mol("OCCO");
        MultipleSgroup mul = new MultipleSgroup(g);
        mul.add(g.getAtom(1));
        // The repeating-unit atom comes from a separate molecule and is not in g. Each exporter
        // must throw MolExportException, and fail names any exporter that did not.
        mul.addRepeatingUnitAtom(mol("C").getAtom(0));
        g.addSgroup(mul);
        for (MolExportModule e : new MolExportModule[] {new MrvExport(), new MrvExportNew()}) {
            try {
                export(e, g);
                fail(e.getClass().getSimpleName());
            } catch (MolExportException expected) {
            }
        }
    }

    @Test
    public void superatomWithoutPlaceholderIsMergedExpanded() throws Exception {
        // The superatom group is a nested molecule holding one O atom, and the parent has no atom
        // standing in for it.
        String s = "<cml><MDocument><MChemicalStruct><molecule molID=\"m1\"><atomArray atomID=\"a1\""
                + " elementType=\"C\"/><molecule id=\"sg1\" role=\"SuperatomSgroup\" title=\"OH\" molID=\"m2\">"
                + "<atomArray atomID=\"a2\" elementType=\"O\"/></molecule></molecule></MChemicalStruct>"
                + "</MDocument></cml>";
        Molecule m = new MarvinMLImport(new ByteArrayInputStream(s.getBytes("UTF-8"))).read();
        // The reader merges the O into the parent, which gives two atoms. It marks the group
        // expanded and gives it that O, the parent's atom 1, as its atom.
        assertEquals(2, m.getAtomCount());
        Sgroup sg = m.getSgroup(0);
        assertTrue(((SuperatomSgroup) sg).isExpanded());
        assertEquals(m.getAtom(1), sg.getAtom(0));
    }
}
