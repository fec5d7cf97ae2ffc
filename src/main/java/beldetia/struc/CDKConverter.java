package beldetia.struc;

import beldetia.struc.sgroup.SuperatomSgroup;
import org.openscience.cdk.CDKConstants;
import org.openscience.cdk.aromaticity.Aromaticity;
import org.openscience.cdk.aromaticity.ElectronDonation;
import org.openscience.cdk.aromaticity.Kekulization;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.graph.Cycles;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IAtomContainerSet;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.interfaces.IDoubleBondStereochemistry;
import org.openscience.cdk.interfaces.IPseudoAtom;
import org.openscience.cdk.interfaces.IReaction;
import org.openscience.cdk.interfaces.ISingleElectron;
import org.openscience.cdk.interfaces.IStereoElement;
import org.openscience.cdk.interfaces.ITetrahedralChirality;
import org.openscience.cdk.io.RdfileRecord;
import org.openscience.cdk.layout.HydrogenPlacer;
import org.openscience.cdk.isomorphism.Pattern;
import org.openscience.cdk.isomorphism.matchers.QueryAtomContainer;
import org.openscience.cdk.layout.StructureDiagramGenerator;
import org.openscience.cdk.modeling.builder3d.ModelBuilder3D;
import org.openscience.cdk.modeling.builder3d.TemplateHandler3D;
import org.openscience.cdk.silent.AtomContainer;
import org.openscience.cdk.silent.PseudoAtom;
import org.openscience.cdk.silent.SilentChemObjectBuilder;
import org.openscience.cdk.sgroup.SgroupType;
import org.openscience.cdk.smarts.Smarts;
import org.openscience.cdk.smarts.SmartsPattern;
import org.openscience.cdk.smiles.SmilesParser;
import org.openscience.cdk.stereo.DoubleBondStereochemistry;
import org.openscience.cdk.stereo.StereoElementFactory;
import org.openscience.cdk.stereo.TetrahedralChirality;
import org.openscience.cdk.tools.manipulator.AtomContainerManipulator;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * The one place where the program's molecule model and CDK's model are converted into each other,
 * and where the work handed to CDK (2D layout, aromaticity) is done.
 */
public final class CDKConverter {

    /** Molecule property holding the SMILES/SMARTS text of a query molecule. */
    public static final String QUERY = "query.smarts";

    /** Bond flag bits of a double bond's configuration (stereo2): cis, trans, and both for either. */
    private static final int CIS = 0x80;
    private static final int TRANS = 0x40;
    /**
     * Both bits set means either configuration; toCDK then makes no stereo element, since only
     * exactly one bit counts.
     */
    private static final int STEREO2_MASK = CIS | TRANS;

    private CDKConverter() {
    }

    /**
     * Reads a SMARTS query into g: its atoms (element where the query names one, else any atom),
     * bonds and atom maps. False if the text is no valid SMARTS.
     */
    public static boolean fromSmarts(String smarts, MoleculeGraph g) {
        QueryAtomContainer q = new QueryAtomContainer(SilentChemObjectBuilder.getInstance());
        // On a parse failure g is left as it was; it is cleared only after parsing succeeds.
        if (!Smarts.parse(q, smarts)) {
            return false;
        }
        g.clear();
        for (IAtom qa : q.atoms()) {
            // Only the element and the map index are taken from a query atom; one without an
            // element (null or 0) gives ANY, and other query constraints are dropped.
            MolAtom a = new MolAtom(qa.getAtomicNumber() != null && qa.getAtomicNumber() > 0
                    ? qa.getAtomicNumber() : MolAtom.ANY);
            a.setAtomMap(qa.getMapIdx());
            g.add(a);
        }
        for (IBond qb : q.bonds()) {
            // Every query bond becomes a plain bond; the atom indices match because the atoms were
            // added in the container's order.
            g.add(new MolBond(g.getAtom(q.indexOf(qb.getBegin())), g.getAtom(q.indexOf(qb.getEnd()))));
        }
        return true;
    }

    /**
     * The molecule as a CDK target for queries: Kekule bonds where the model has aromatic ones,
     * which stay aromatic for SMARTS matching, and its rings marked.
     */
    public static IAtomContainer toMatchTarget(MoleculeGraph g) {
        // Aromatic bonds arrive with order UNSET and the aromatic flag; kekulizing gives them
        // orders and keeps the flags.
        IAtomContainer c = toCDKGraph(g);
        try {
            Kekulization.kekulize(c);
        } catch (CDKException e) {
            // A structure with no Kekule form fails here with an unchecked exception.
            throw new IllegalStateException("Kekulization failed: " + e.getMessage(), e);
        }
        // The ring marks are needed because the SMARTS patterns of queryMatches do not prepare the
        // target themselves.
        Cycles.markRingAtomsAndBonds(c);
        return c;
    }

    /**
     * All embeddings of the query in a target made by toMatchTarget, each giving for every query
     * atom its target atom. A query read from SMILES/SMARTS text matches with SMARTS semantics,
     * any other by element and bond order.
     */
    public static List<int[]> queryMatches(Molecule query, IAtomContainer target) {
        String smarts = query.getProperty(QUERY);
        Pattern p;
        if (smarts != null) {
            // With preparation off, the aromaticity of the model is matched as it is, not one CDK
            // perceives on the target.
            p = SmartsPattern.create(smarts).setPrepare(false);
        } else {
            p = Pattern.findSubstructure(toCDKGraph(query));
        }
        List<int[]> list = new ArrayList<int[]>();
        for (int[] m : p.matchAll(target)) {
            // In each mapping index i is query atom i and the value its target atom index; each is
            // copied so the list holds its own arrays.
            list.add(m.clone());
        }
        return list;
    }

    /**
     * A CDK container with the atoms (same order), bonds, coordinates, charges and hydrogen counts of g.
     * Its stereo comes from the wedges and coordinates of a structure with 2D wedges or 3D
     * coordinates, else from the parities and double bond configurations.
     */
    public static IAtomContainer toCDK(MoleculeGraph g) {
        IAtomContainer c = toCDKGraph(g);
        // 2D coordinates without any wedge give no tetrahedral stereo, so such a structure falls
        // back to the parities and double bond flags.
        if (g.getDim() == 2 && hasWedge(g)) {
            c.setStereoElements(StereoElementFactory.using2DCoordinates(c).createAll());
        } else if (g.getDim() == 3) {
            // In 3D only the coordinates count; parities and double bond flags are ignored.
            c.setStereoElements(StereoElementFactory.using3DCoordinates(c).createAll());
        } else {
            for (int i = 0; i < g.getAtomCount(); i++) {
                int p = g.getParity(i);
                // Parities other than odd and even make no element.
                List<Integer> l = p == StereoConstants.PARITY_ODD || p == StereoConstants.PARITY_EVEN
                        ? parityOrder(c, i, -1) : new ArrayList<>();
                // Exactly four are needed: four neighbours, or three plus the centre standing for
                // its implicit hydrogen.
                if (l.size() == 4) {
                    IAtom[] ligands = {c.getAtom(l.get(0)), c.getAtom(l.get(1)), c.getAtom(l.get(2)),
                            c.getAtom(l.get(3))};
                    c.addStereoElement(new TetrahedralChirality(c.getAtom(i), ligands,
                            p == StereoConstants.PARITY_ODD ? ITetrahedralChirality.Stereo.CLOCKWISE
                                    : ITetrahedralChirality.Stereo.ANTI_CLOCKWISE));
                }
            }
            for (int i = 0; i < g.getBondCount(); i++) {
                // Bond i of c is bond i of g, since toCDKGraph adds the bonds in g's order.
                int s = g.getBond(i).getFlags() & STEREO2_MASK;
                IBond cb = c.getBond(i);
                if (cb.getOrder() != IBond.Order.DOUBLE || (s != CIS && s != TRANS)) {
                    continue;
                }
                int u = c.indexOf(cb.getBegin()), v = c.indexOf(cb.getEnd());
                // The reference of each end is its first neighbour other than the far end; an end
                // with no other neighbour gives no element.
                List<Integer> lu = parityOrder(c, u, v), lv = parityOrder(c, v, u);
                if (!lu.isEmpty() && !lv.isEmpty()) {
                    // The same references as fromCDK uses, so a cis flag goes out as TOGETHER and
                    // comes back as cis.
                    IBond[] ligands = {c.getBond(cb.getBegin(), c.getAtom(lu.get(0))),
                            c.getBond(cb.getEnd(), c.getAtom(lv.get(0)))};
                    c.addStereoElement(new DoubleBondStereochemistry(cb, ligands,
                            s == CIS ? IDoubleBondStereochemistry.Conformation.TOGETHER
                                    : IDoubleBondStereochemistry.Conformation.OPPOSITE));
                }
            }
        }
        return c;
    }

    /** The atoms, bonds and wedges of g in a CDK container, without stereo elements (for matching). */
    private static IAtomContainer toCDKGraph(MoleculeGraph g) {
        IAtomContainer c = new AtomContainer();
        for (int i = 0; i < g.getAtomCount(); i++) {
            MolAtom a = g.getAtom(i);
            IAtom ca;
            // Atomic numbers outside 1 to 118 become pseudo atoms labelled with the alias, else
            // "*", and get no hydrogens.
            if (a.getAtno() <= 0 || a.getAtno() > 118) {
                ca = new PseudoAtom(a.getAliasstr() != null ? a.getAliasstr() : "*");
                ca.setImplicitHydrogenCount(0);
            } else {
                ca = c.getBuilder().newInstance(IAtom.class, a.getSymbol());
                ca.setImplicitHydrogenCount(a.getImplicitHcount());
            }
            ca.setFormalCharge(a.getCharge());
            // A mass number of 0 leaves the isotope unset.
            if (a.getMassno() > 0) {
                ca.setMassNumber(a.getMassno());
            }
            // Dim 0 gives no coordinates, which is why toCDK uses the parities then.
            if (g.getDim() == 3) {
                ca.setPoint3d(new Point3d(a.getX(), a.getY(), a.getZ()));
            } else if (g.getDim() == 2) {
                ca.setPoint2d(new Point2d(a.getX(), a.getY()));
            }
            // Atom map 0 stays unset.
            if (a.getAtomMap() > 0) {
                ca.setMapIdx(a.getAtomMap());
            }
            c.addAtom(ca);
            // One single electron per radical; index i is the atom just added, as c and g share
            // atom order.
            for (int r = 0; r < a.getRadicalCount(); r++) {
                c.addSingleElectron(i);
            }
        }
        for (int i = 0; i < g.getBondCount(); i++) {
            MolBond b = g.getBond(i);
            int t = b.getType();
            // Aromatic bonds get order UNSET with the aromatic flag on the bond and both atoms;
            // any type other than double, triple or aromatic becomes single.
            IBond.Order order = t == MolBond.DOUBLE ? IBond.Order.DOUBLE : t == MolBond.TRIPLE ? IBond.Order.TRIPLE
                    : t == MolBond.AROMATIC ? IBond.Order.UNSET : IBond.Order.SINGLE;
            // The indices in g are the indices in c, since the atoms went in in g's order.
            c.addBond(g.indexOf(b.getAtom1()), g.indexOf(b.getAtom2()), order);
            IBond cb = c.getBond(i);
            if (t == MolBond.AROMATIC) {
                cb.setIsAromatic(true);
                cb.getBegin().setIsAromatic(true);
                cb.getEnd().setIsAromatic(true);
            }
            // Only up and down wedges are carried; other stereo1 values give a plain bond.
            int stereo = b.getFlags() & MolBond.STEREO1_MASK;
            if (stereo == MolBond.STEREO1_UP) {
                cb.setStereo(IBond.Stereo.UP);
            } else if (stereo == MolBond.STEREO1_DOWN) {
                cb.setStereo(IBond.Stereo.DOWN);
            }
        }
        return c;
    }

    private static boolean hasWedge(MoleculeGraph g) {
        for (int i = 0; i < g.getBondCount(); i++) {
            if ((g.getBond(i).getFlags() & MolBond.STEREO1_MASK) != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * The neighbours of atom a other than x in the order of the molfile parity: by index, hydrogens
     * last. Without x, a centre with three neighbours gets itself last for its implicit hydrogen.
     * Parity 1 (odd) is then clockwise looking from the first of them, as CDK's tetrahedral
     * elements see it; a double bond's configuration is cis or trans of the first neighbours.
     */
    private static List<Integer> parityOrder(IAtomContainer c, int a, int x) {
        List<Integer> l = new ArrayList<>();
        for (IAtom n : c.getConnectedAtomsList(c.getAtom(a))) {
            // x, the far end of a double bond, is left out; -1 excludes nothing.
            if (c.indexOf(n) != x) {
                l.add(c.indexOf(n));
            }
        }
        // Hydrogens get the atom count added to their key, so they sort after every other atom and
        // by index among themselves. Example: with 5 atoms, neighbours 4 (H), 1 and 3 have keys 9,
        // 1 and 3, giving 1, 3, 4.
        l.sort(Comparator.comparingInt(k -> k + (c.getAtom(k).getAtomicNumber() != null
                && c.getAtom(k).getAtomicNumber() == 1 ? c.getAtomCount() : 0)));
        // The centre itself comes last for its implicit hydrogen, as CDK's tetrahedral elements
        // name an implicit hydrogen by the centre atom.
        if (x < 0 && l.size() == 3) {
            l.add(a);
        }
        return l;
    }

    /**
     * Fills g (cleared first) from a CDK container: atoms, bonds, coordinates, charges, isotopes,
     * radicals, atom maps, and the tetrahedral and double bond stereo as parities and double bond
     * configurations. The implicit hydrogens come from the program's valence check.
     */
    public static void fromCDK(IAtomContainer c, MoleculeGraph g) {
        // g is cleared first, so anything it held is lost.
        g.clear();
        boolean has3d = false, has2d = false;
        for (IAtom ca : c.atoms()) {
            // Pseudo atoms and atoms with a null or 0 atomic number become ANY; the label "*"
            // gives no alias.
            int atno = ca instanceof IPseudoAtom || ca.getAtomicNumber() == null || ca.getAtomicNumber() == 0
                    ? MolAtom.ANY : ca.getAtomicNumber();
            MolAtom a = new MolAtom(atno);
            if (ca instanceof IPseudoAtom && !"*".equals(((IPseudoAtom) ca).getLabel())) {
                a.setAliasstr(((IPseudoAtom) ca).getLabel());
            }
            if (ca.getFormalCharge() != null && ca.getFormalCharge() != 0) {
                a.setCharge(ca.getFormalCharge());
            }
            if (ca.getMassNumber() != null) {
                a.setMassno(ca.getMassNumber());
            }
            // 3D coordinates win when an atom has both; atoms without any keep their default
            // location.
            if (ca.getPoint3d() != null) {
                has3d = true;
                a.setXYZ(ca.getPoint3d().x, ca.getPoint3d().y, ca.getPoint3d().z);
            } else if (ca.getPoint2d() != null) {
                has2d = true;
                a.setXYZ(ca.getPoint2d().x, ca.getPoint2d().y, 0);
            }
            Integer map = ca.getProperty(CDKConstants.ATOM_ATOM_MAPPING);
            if (map != null) {
                a.setAtomMap(map);
            }
            // Each single electron on the atom counts as one radical.
            a.setRadicalCount(c.getConnectedSingleElectronsCount(ca));
            if (ca.getImplicitHydrogenCount() != null) {
                a.setImplicitHcount(ca.getImplicitHydrogenCount());
            }
            // The lists are filled directly, so the parent is set by hand here; atom i of g is
            // atom i of c.
            g.atoms.add(a);
            a.parent = g;
        }
        for (IBond cb : c.bonds()) {
            int t;
            // An aromatic bond keeps its Kekule order when it has one; only one without an order
            // becomes AROMATIC.
            if (cb.isAromatic() && (cb.getOrder() == null || cb.getOrder() == IBond.Order.UNSET)) {
                t = MolBond.AROMATIC;
            } else {
                t = cb.getOrder() == IBond.Order.DOUBLE ? MolBond.DOUBLE
                        : cb.getOrder() == IBond.Order.TRIPLE ? MolBond.TRIPLE : MolBond.SINGLE;
            }
            MolBond b = new MolBond(g.atoms.get(cb.getBegin().getIndex()), g.atoms.get(cb.getEnd().getIndex()), t);
            if (cb.getStereo() == IBond.Stereo.UP) {
                b.setFlags(MolBond.STEREO1_UP);
            } else if (cb.getStereo() == IBond.Stereo.DOWN) {
                b.setFlags(MolBond.STEREO1_DOWN);
            }
            g.bonds.add(b);
            // Both atoms get the bond in their lists by hand, since g.add is not used.
            b.getAtom1().bonds.add(b);
            b.getAtom2().bonds.add(b);
        }
        for (IStereoElement<?, ?> se : c.stereoElements()) {
            if (se instanceof ITetrahedralChirality) {
                ITetrahedralChirality t = (ITetrahedralChirality) se;
                int f = c.indexOf(t.getChiralAtom());
                List<Integer> order = parityOrder(c, f, -1);
                // Starts from clockwise meaning odd and flips once per pair of ligands that CDK
                // lists against the parity order. Example: ligands b, a, c, d against the parity
                // order a, b, c, d is one inversion, so clockwise gives even.
                boolean odd = t.getStereo() == ITetrahedralChirality.Stereo.CLOCKWISE;
                for (int i = 0; i < 4; i++) {
                    for (int j = i + 1; j < 4; j++) {
                        odd ^= order.indexOf(c.indexOf(t.getLigands()[i]))
                                > order.indexOf(c.indexOf(t.getLigands()[j]));
                    }
                }
                g.setParity(f, odd ? StereoConstants.PARITY_ODD : StereoConstants.PARITY_EVEN);
            } else if (se instanceof IDoubleBondStereochemistry) {
                IDoubleBondStereochemistry d = (IDoubleBondStereochemistry) se;
                IBond db = d.getStereoBond();
                int u = c.indexOf(db.getBegin()), v = c.indexOf(db.getEnd());
                boolean cis = d.getStereo() == IDoubleBondStereochemistry.Conformation.TOGETHER;
                for (IBond lb : d.getBonds()) {
                    int p = c.indexOf(lb.getBegin()), q = c.indexOf(lb.getEnd());
                    // The end of the double bond that this ligand bond touches.
                    int end = p == u || q == u ? u : v;
                    // Each end whose ligand is not its first neighbour in parity order swaps cis
                    // and trans. Example: TOGETHER with one such end gives trans.
                    cis ^= (p == end ? q : p) != parityOrder(c, end, end == u ? v : u).get(0);
                }
                g.bonds.get(c.indexOf(db)).setFlags(cis ? CIS : TRANS, STEREO2_MASK);
            }
        }
        // No atom with coordinates gives dim 0.
        g.setDim(has3d ? 3 : has2d ? 2 : 0);
        // Runs after all atoms and bonds are in, as the implicit hydrogens and valences come from
        // it.
        g.valenceCheck();
        List<org.openscience.cdk.sgroup.Sgroup> csgs = c.getProperty(CDKConstants.CTAB_SGROUPS);
        // Only abbreviation S-groups of a Molecule are kept; other S-group types are dropped.
        if (g instanceof Molecule && csgs != null) {
            for (org.openscience.cdk.sgroup.Sgroup csg : csgs) {
                if (csg.getType() == SgroupType.CtabAbbreviation) {
                    SuperatomSgroup sg = new SuperatomSgroup((Molecule) g);
                    for (IAtom ca : csg.getAtoms()) {
                        sg.add(g.atoms.get(ca.getIndex()));
                    }
                    sg.setSubscript(csg.getSubscript());
                    ((Molecule) g).addSgroup(sg);
                }
            }
        }
    }

    /**
     * Reads a SMILES or reaction SMILES ("reactants>agents>products") through CDK. The hydrogen
     * counts that the text states are kept: a bracket atom with fewer hydrogens than the valence
     * check gives, such as [CH3], gets the difference as radicals.
     */
    public static Molecule fromSmiles(String smiles) throws CDKException {
        SmilesParser sp = new SmilesParser(SilentChemObjectBuilder.getInstance());
        // One flag per atom in text order across the whole reaction; the components must come out
        // of CDK in the same atom order.
        List<Boolean> bracket = bracketAtoms(smiles);
        // Any '>' makes the text a reaction SMILES.
        if (!smiles.contains(">")) {
            IAtomContainer c = sp.parseSmiles(smiles);
            Molecule m = new Molecule();
            fromCDK(c, m);
            keepHydrogens(c, m, bracket, 0);
            return m;
        }
        IReaction cr = sp.parseReactionSmiles(smiles);
        RxnMolecule r = new RxnMolecule();
        fromCDK(cr, r);
        // sides is indexed by the type constants, so its order must follow their values.
        IAtomContainerSet[] sides = {cr.getReactants(), cr.getProducts(), cr.getAgents()};
        int from = 0;
        // the SMILES holds the reactants, then the agents, then the products
        for (int type : new int[] {RxnMolecule.REACTANTS, RxnMolecule.AGENTS, RxnMolecule.PRODUCTS}) {
            for (int i = 0; i < sides[type].getAtomContainerCount(); i++) {
                // from carries over between components so that each one reads the flags of its own
                // atoms.
                from = keepHydrogens(sides[type].getAtomContainer(i), r.getComponent(type, i), bracket, from);
            }
        }
        return r;
    }

    /** Whether each atom of a SMILES, in its order, is written in brackets. */
    private static List<Boolean> bracketAtoms(String smiles) {
        List<Boolean> l = new ArrayList<>();
        for (int i = 0; i < smiles.length(); i++) {
            char ch = smiles.charAt(i);
            // A bracket counts as one atom; i jumps to its ']'.
            if (ch == '[') {
                l.add(true);
                i = smiles.indexOf(']', i);
            } else if (Character.isLetter(ch) || ch == '*') {
                // Every letter outside brackets counts as an atom. Example: "ClC[NH3+]" gives
                // false, false, true.
                l.add(false);
                // the organic subset's two-letter symbols
                i += smiles.startsWith("Cl", i) || smiles.startsWith("Br", i) ? 1 : 0;
            }
        }
        return l;
    }

    /**
     * Keeps what the bracket atoms of g (from the SMILES atom from on) state: the charge, also 0, and
     * no hydrogens beyond those of c; those that the valence check gives beyond them become radicals,
     * or, more than three, a valence. Returns the SMILES index of the atom after g's.
     */
    private static int keepHydrogens(IAtomContainer c, MoleculeGraph g, List<Boolean> bracket, int from) {
        for (int i = 0; i < g.getAtomCount(); i++) {
            MolAtom a = g.getAtom(i);
            // Atoms outside brackets keep the hydrogens of the valence check.
            if (!bracket.get(from + i)) {
                continue;
            }
            // The charge is set before the valence check, which depends on it.
            a.setCharge(c.getAtom(i).getFormalCharge());
            a.valenceCheck();
            // Example: [CH3] gets 4 hydrogens from the valence check against 3 stated, so missing
            // is 1 and the atom gets one radical.
            int missing = a.getImplicitHcount() - c.getAtom(i).getImplicitHydrogenCount();
            if (missing > 3) {
                a.setValenceProp(a.twicesumbonds(true, true) / 2 - missing);
            } else if (missing > 0) {
                a.setRadicalCount(a.getRadicalCount() + missing);
            }
            // Run again so the implicit hydrogens reflect the new radicals or valence.
            a.valenceCheck();
        }
        // The SMILES index of the first atom of the next component.
        return from + g.getAtomCount();
    }

    /** A CDK reaction with the components of r as reactants, products and agents, atom maps included. */
    public static IReaction toCDK(RxnMolecule r) {
        IReaction cr = SilentChemObjectBuilder.getInstance().newInstance(IReaction.class);
        for (int i = 0; i < r.getReactantCount(); i++) {
            cr.addReactant(toCDK(r.getReactant(i)));
        }
        for (int i = 0; i < r.getProductCount(); i++) {
            cr.addProduct(toCDK(r.getProduct(i)));
        }
        for (int i = 0; i < r.getAgentCount(); i++) {
            cr.addAgent(toCDK(r.getAgent(i)));
        }
        return cr;
    }

    /** Adds the reactants, products and agents of a CDK reaction to r as its components. */
    public static void fromCDK(IReaction cr, RxnMolecule r) {
        for (IAtomContainer c : cr.getReactants().atomContainers()) {
            r.addComponent(fromCDK(c), RxnMolecule.REACTANTS);
        }
        for (IAtomContainer c : cr.getProducts().atomContainers()) {
            r.addComponent(fromCDK(c), RxnMolecule.PRODUCTS);
        }
        for (IAtomContainer c : cr.getAgents().atomContainers()) {
            r.addComponent(fromCDK(c), RxnMolecule.AGENTS);
        }
    }

    /**
     * Adds the reaction of an RD file record to r as fromCDK(IReaction, RxnMolecule) does; the
     * record's data items become r's properties.
     */
    public static void fromCDK(RdfileRecord rec, RxnMolecule r) {
        fromCDK(rec.getReaction(), r);
        for (Map.Entry<Object, Object> e : rec.getReaction().getProperties().entrySet()) {
            // Keys and values are turned into strings; a null value becomes "null".
            r.setProperty(String.valueOf(e.getKey()), String.valueOf(e.getValue()));
        }
    }

    private static Molecule fromCDK(IAtomContainer c) {
        Molecule m = new Molecule();
        fromCDK(c, m);
        return m;
    }

    /**
     * Computes 2D coordinates (dim 2) with CDK's structure diagram generator, or a 3D conformer
     * (dim 3) with CDK's template-based 3D model builder and the MM2 force-field atom types.
     */
    static void clean(MoleculeGraph g, int dim) {
        if (dim == 3) {
            clean3D(g);
            return;
        }
        // Any dimension other than 2 or 3 is rejected.
        if (dim != 2) {
            throw new IllegalArgumentException("Unsupported clean dimension: " + dim);
        }
        // toCDK keeps the stereo elements, from which the generator draws the wedges.
        IAtomContainer c = toCDK(g);
        try {
            new StructureDiagramGenerator().generateCoordinates(c);
        } catch (CDKException e) {
            throw new IllegalStateException("2D clean failed: " + e.getMessage(), e);
        }
        for (int i = 0; i < g.getAtomCount(); i++) {
            Point2d p = c.getAtom(i).getPoint2d();
            g.getAtom(i).setXYZ(p.x, p.y, 0);
        }
        // The wedges CDK draws for the stereo, each starting at atom 1 of its bond.
        for (int i = 0; i < g.getBondCount(); i++) {
            IBond cb = c.getBond(i);
            MolBond b = g.getBond(i);
            int wedge = cb.getStereo() == IBond.Stereo.UP ? MolBond.STEREO1_UP
                    : cb.getStereo() == IBond.Stereo.DOWN ? MolBond.STEREO1_DOWN : 0;
            // A CDK wedge starts at its begin atom; when that is atom 2 of the model bond, the
            // atoms are swapped.
            if (wedge != 0 && c.indexOf(cb.getBegin()) != g.indexOf(b.getAtom1())) {
                b.swapAtoms();
            }
            // Bonds without a CDK wedge lose any wedge they had.
            b.setFlags(wedge, MolBond.STEREO1_MASK);
        }
        // The dimension becomes 2 even when g was 0D or 3D.
        g.setDim(2);
    }

    /** The 3D builder works on a copy with Kekule bonds; implicit hydrogens stay implicit. */
    private static void clean3D(MoleculeGraph g) {
        IAtomContainer c = toCDK(g);
        try {
            Kekulization.kekulize(c);
            ModelBuilder3D mb = ModelBuilder3D.getInstance(TemplateHandler3D.getInstance(), "mm2",
                    c.getBuilder());
            c = mb.generate3DCoordinates(c, false);
        } catch (CDKException | CloneNotSupportedException | IOException e) {
            throw new IllegalStateException("3D clean failed: " + e.getMessage(), e);
        }
        for (int i = 0; i < g.getAtomCount(); i++) {
            // Coordinates are read back by index, so the builder's result must keep g's atom
            // order.
            Point3d p = c.getAtom(i).getPoint3d();
            g.getAtom(i).setXYZ(p.x, p.y, p.z);
        }
        g.setDim(3);
    }

    /**
     * Gives the hydrogen atoms hs of the 2D molecule g coordinates with CDK's hydrogen placer,
     * their bonds as long as the mean bond between the other atoms (1.5 when there is none).
     */
    public static void placeHydrogens2D(MoleculeGraph g, List<MolAtom> hs) {
        IAtomContainer c = toCDK(g);
        double sum = 0;
        int n = 0;
        for (int i = 0; i < g.getBondCount(); i++) {
            MolBond b = g.getBond(i);
            // Bonds touching one of the hydrogens are left out of the mean. Example: heavy atom
            // bonds of 1.4 and 1.6 give 1.5.
            if (!hs.contains(b.getAtom1()) && !hs.contains(b.getAtom2())) {
                sum += Math.hypot(b.getAtom1().getX() - b.getAtom2().getX(), b.getAtom1().getY() - b.getAtom2().getY());
                n++;
            }
        }
        for (MolAtom h : hs) {
            // Cleared so that the placer treats these hydrogens as unplaced.
            c.getAtom(g.indexOf(h)).setPoint2d(null);
        }
        new HydrogenPlacer().placeHydrogens2D(c, n > 0 ? sum / n : 1.5);
        for (MolAtom h : hs) {
            Point2d p = c.getAtom(g.indexOf(h)).getPoint2d();
            // Each hydrogen must be an atom of g; it is found by its index.
            h.setXYZ(p.x, p.y, 0);
        }
    }

    /**
     * Marks the bonds of aromatic rings as aromatic (type 4): method 1 (basic) by CDK's own model,
     * in which double bonds out of the ring give no electrons, any other by the Daylight model.
     */
    static void aromatize(MoleculeGraph g, int method) {
        IAtomContainer c = toCDK(g);
        try {
            // Kekulizing first gives aromatic input bonds the orders the electron model counts.
            Kekulization.kekulize(c);
            if (method == 1) {
                // The CDK model needs atom types; the Daylight model does not.
                AtomContainerManipulator.percieveAtomTypesAndConfigureAtoms(c);
            }
            // All cycles, or only those up to size 6 when all cycles are too many to list.
            new Aromaticity(method == 1 ? ElectronDonation.cdk() : ElectronDonation.daylight(),
                    Cycles.or(Cycles.all(), Cycles.all(6))).apply(c);
        } catch (CDKException e) {
            throw new IllegalStateException("Aromatization failed: " + e.getMessage(), e);
        }
        for (int i = 0; i < g.getBondCount(); i++) {
            // Bonds are only ever set to aromatic here; none is turned back to single or double.
            if (c.getBond(i).isAromatic()) {
                g.bonds.get(i).setType(MolBond.AROMATIC);
            }
        }
    }

    /** Replaces aromatic bonds by a Kekule structure of single and double bonds. */
    static void dearomatize(MoleculeGraph g) {
        IAtomContainer c = toCDK(g);
        try {
            Kekulization.kekulize(c);
        } catch (CDKException e) {
            throw new IllegalStateException("Dearomatization failed: " + e.getMessage(), e);
        }
        for (int i = 0; i < g.getBondCount(); i++) {
            if (g.bonds.get(i).getType() == MolBond.AROMATIC) {
                // Any Kekule order other than double gives single; non-aromatic bonds keep their
                // type.
                g.bonds.get(i).setType(c.getBond(i).getOrder() == IBond.Order.DOUBLE ? MolBond.DOUBLE : MolBond.SINGLE);
            }
        }
    }
}
