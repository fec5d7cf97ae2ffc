package beldetia.marvin.util;

import beldetia.struc.DPoint3;
import beldetia.struc.MPoint;
import beldetia.struc.MProp;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.graphics.MBracket;
import beldetia.struc.prop.MStringProp;

import java.util.ArrayList;

/**
 * Steps that the molecule readers run after a structure is read.
 */
public final class MolImportUtil {

    private MolImportUtil() {
    }

    /** Copies the properties of from into to. */
    public static void addProperties(MPropertyContainer to, MPropertyContainer from) {
        to.addAll(from);
    }

    /** Keeps only the meaningful attachment values: 0, 1 (first), 2 (second) or 3 (both). */
    public static void convertAttachments(MoleculeGraph g) {
        for (int i = 0; i < g.getAtomCount(); i++) {
            MolAtom a = g.getAtom(i);
            // Negative values and values above 3 carry no meaning here and become 0.
            if (a.getAttach() < 0 || a.getAttach() > 3) {
                a.setAttach(0);
            }
        }
    }

    /**
     * Attachment flags mean something only on the atoms of R-group members and of S-groups; they
     * are cleared on the other atoms of the root structure.
     */
    public static void convertRgroupAttachments(Molecule mol) {
        // For an R-group molecule only the root is walked, so the flags on R-group member atoms
        // are never touched.
        Molecule root = mol instanceof RgMolecule ? ((RgMolecule) mol).getRoot() : mol;
        for (int i = 0; i < root.getAtomCount(); i++) {
            MolAtom a = root.getAtom(i);
            // An atom that belongs to any S-group keeps its flag.
            if (a.getAttach() != 0 && root.findSgroupOf(a) == null) {
                a.setAttach(0);
            }
        }
    }

    /**
     * Beilstein RDF values come with "\r\n" line ends; string properties get "\n" line ends.
     * @param mol the molecule, may be null
     */
    public static void fixBeilsteinRDF(Molecule mol) {
        if (mol == null) {
            return;
        }
        MPropertyContainer props = mol.properties();
        for (String key : props.getKeys()) {
            MProp p = props.get(key);
            // Only string values that hold a CRLF are replaced; other properties and a lone "\r"
            // stay as they are.
            if (p instanceof MStringProp && ((MStringProp) p).stringValue().contains("\r\n")) {
                props.set(key, new MStringProp(((MStringProp) p).stringValue().replace("\r\n", "\n")));
            }
        }
    }

    /**
     * An S-group without atoms gives its children to its parent and is removed from the
     * molecule.
     */
    public static void reparentEmptySgroups(Molecule mol) {
        // Walks backwards so that removing the S-group at i leaves the indices still to visit
        // unchanged.
        for (int i = mol.getSgroupCount() - 1; i >= 0; i--) {
            Sgroup sg = mol.getSgroup(i);
            // An empty S-group without children is left in place.
            if (sg.getAtomCount() == 0 && sg.getChildSgroupCount() > 0) {
                Sgroup parent = sg.getParentSgroup();
                // Takes the first child until none is left; with no parent the children are only
                // detached from sg.
                while (sg.getChildSgroupCount() > 0) {
                    Sgroup child = sg.getChildSgroup(0);
                    sg.removeChildSgroup(child);
                    if (parent != null) {
                        parent.addChildSgroup(child);
                    }
                }
                if (parent != null) {
                    parent.removeChildSgroup(sg);
                }
                mol.removeSgroup(sg);
            }
        }
    }

    /**
     * Gives each bracketed S-group without brackets a pair of brackets left and right of its
     * atoms, half a bond length away.
     */
    public static void generateBrackets(Molecule mol) {
        for (int i = 0; i < mol.getSgroupCount(); i++) {
            Sgroup sg = mol.getSgroup(i);
            // Skips S-groups that already have brackets or have no atoms, and molecules without
            // coordinates to place brackets by.
            if (!sg.isBracketed() || sg.getBracketCount() != 0 || sg.getAtomCount() == 0 || mol.getDim() == 0) {
                continue;
            }
            double minx = Double.MAX_VALUE, maxx = -Double.MAX_VALUE;
            double miny = Double.MAX_VALUE, maxy = -Double.MAX_VALUE;
            for (int j = 0; j < sg.getAtomCount(); j++) {
                DPoint3 p = sg.getAtom(j).getLocation();
                minx = Math.min(minx, p.x);
                maxx = Math.max(maxx, p.x);
                miny = Math.min(miny, p.y);
                maxy = Math.max(maxy, p.y);
            }
            // Example: atoms spanning x 0 to 3 and y 0 to 1 give a left bracket from (-0.77, 1.77)
            // to (-0.77, -0.77) and a right one from (3.77, -0.77) to (3.77, 1.77).
            double d = 0.77;
            ArrayList<double[]> xs = new ArrayList<>();
            xs.add(new double[] {minx - d, maxy + d, minx - d, miny - d});
            xs.add(new double[] {maxx + d, miny - d, maxx + d, maxy + d});
            for (double[] c : xs) {
                MBracket b = new MBracket();
                b.setPoints(new MPoint[] {new MPoint(c[0], c[1], 0), new MPoint(c[2], c[3], 0)});
                sg.addBracket(b);
            }
        }
    }
}
