package beldetia.struc;

import beldetia.struc.graphics.MPolyline;
import beldetia.struc.graphics.MRArrow;
import beldetia.struc.prop.MDoubleProp;
import beldetia.struc.prop.MIntegerProp;

import java.util.ArrayList;
import java.util.List;

/**
 * A reaction: its reactant, product and agent components, each a molecule of its own.
 */
public class RxnMolecule extends Molecule {

    /**
     * These constants index the components array; any other type argument throws
     * ArrayIndexOutOfBoundsException.
     */
    public static final int REACTANTS = 0;
    public static final int PRODUCTS = 1;
    public static final int AGENTS = 2;

    /** Names of the reaction arrow types by type code. */
    private static final String[] ARROW_TYPES = {"DEFAULT", "RESONANCE", "RETROSYNTHETIC", "EQUILIBRIUM"};

    /**
     * Index into ARROW_TYPES; both setters keep it within 0 to 3.
     */
    private int arrowType;
    /**
     * Null means the arrow has no location. Otherwise element 0 is the tail and element 1 is the
     * head.
     */
    private DPoint3[] arrow;

    /**
     * Java cannot create a generic array, so a raw List array is made and the unchecked warning is
     * suppressed.
     */
    @SuppressWarnings("unchecked")
    private final List<Molecule>[] components = new List[] {new ArrayList<>(), new ArrayList<>(), new ArrayList<>()};

    /** The molecule as a reaction, null when it is not one. */
    public static RxnMolecule getReaction(Molecule m) {
        // Also returns null for a null argument, because instanceof is false for null.
        return m instanceof RxnMolecule ? (RxnMolecule) m : null;
    }

    @Override
    public boolean isReaction() {
        return true;
    }

    public int getComponentCount(int type) {
        return components[type].size();
    }

    public Molecule getComponent(int type, int i) {
        return components[type].get(i);
    }

    public void addComponent(Molecule m, int type) {
        components[type].add(m);
    }

    public void removeComponent(int type, int i) {
        components[type].remove(i);
    }

    public int getReactantCount() {
        return getComponentCount(REACTANTS);
    }

    public int getProductCount() {
        return getComponentCount(PRODUCTS);
    }

    public int getAgentCount() {
        return getComponentCount(AGENTS);
    }

    public Molecule getReactant(int i) {
        return getComponent(REACTANTS, i);
    }

    public Molecule getProduct(int i) {
        return getComponent(PRODUCTS, i);
    }

    public Molecule getAgent(int i) {
        return getComponent(AGENTS, i);
    }

    public Molecule[] getReactants() {
        // A new array on every call. Changing the array does not change the reaction, but the
        // molecules in it are the reaction's own.
        return components[REACTANTS].toArray(new Molecule[0]);
    }

    public Molecule[] getProducts() {
        return components[PRODUCTS].toArray(new Molecule[0]);
    }

    public Molecule[] getAgents() {
        return components[AGENTS].toArray(new Molecule[0]);
    }

    /** Arrow type: 0 default, 1 resonance, 2 retrosynthetic, 3 equilibrium. */
    public void setReactionArrowType(int type) {
        if (type < 0 || type >= ARROW_TYPES.length) {
            throw new IllegalArgumentException("Invalid reaction arrow type: " + type);
        }
        arrowType = type;
    }

    /** Sets the arrow type by its name ("DEFAULT", "RESONANCE", ...), ignoring case. */
    public void setReactionArrowType(String name) {
        for (int i = 0; i < ARROW_TYPES.length; i++) {
            // equalsIgnoreCase(null) is false, so a null name falls through to the exception.
            if (ARROW_TYPES[i].equalsIgnoreCase(name)) {
                arrowType = i;
                return;
            }
        }
        throw new IllegalArgumentException("Invalid reaction arrow type: " + name);
    }

    public String getReactionArrowTypeName() {
        return ARROW_TYPES[arrowType];
    }

    /** Sets the tail and head of the reaction arrow. */
    public void setReactionArrow(DPoint3[] p) {
        // Only p[0] and p[1] are read, and p needs at least two points. The coordinates are
        // copied, so later changes to p do not move the arrow.
        arrow = new DPoint3[] {new DPoint3(p[0].x, p[0].y, p[0].z), new DPoint3(p[1].x, p[1].y, p[1].z)};
    }

    /** The reaction arrow from its tail to its head, null when it has no location. */
    public MPolyline getItsArrow() {
        if (arrow == null) {
            return null;
        }
        // A new arrow object is built on every call from the stored coordinates.
        MRArrow a = new MRArrow();
        a.setPoints(new MPoint[] {new MPoint(arrow[0].x, arrow[0].y, arrow[0].z),
            new MPoint(arrow[1].x, arrow[1].y, arrow[1].z)});
        return a;
    }

    /**
     * The arrow as properties: "arrowType" and, when the arrow has a location, x1, y1, x2, y2
     * (and z1, z2 in 3D).
     */
    public MPropertyContainer getArrowAsProperty() {
        MPropertyContainer c = new MPropertyContainer();
        c.set("arrowType", new MIntegerProp(arrowType));
        if (arrow != null) {
            c.set("x1", new MDoubleProp(arrow[0].x));
            c.set("y1", new MDoubleProp(arrow[0].y));
            c.set("x2", new MDoubleProp(arrow[1].x));
            c.set("y2", new MDoubleProp(arrow[1].y));
            // z coordinates are written only when the molecule is 3D.
            if (getDim() == 3) {
                c.set("z1", new MDoubleProp(arrow[0].z));
                c.set("z2", new MDoubleProp(arrow[1].z));
            }
        }
        return c;
    }

    /** Whether the reaction has one step; reactions here always do. */
    public boolean isSingleStepReaction() {
        return true;
    }

    /** The steps of the reaction: this reaction itself. */
    public ArrayList<RxnMolecule> getReactionSteps() {
        ArrayList<RxnMolecule> l = new ArrayList<>();
        l.add(this);
        return l;
    }

    @Override
    public void clearForImport(String fmt) {
        super.clearForImport(fmt);
        for (List<Molecule> l : components) {
            l.clear();
        }
        // Resets to the default arrow type and removes the arrow location.
        arrowType = 0;
        arrow = null;
    }

    @Override
    public MoleculeGraph getGraphUnion() {
        // Only the components make up the union; atoms held directly by this molecule are not
        // included. Indexes run reactants, products, then agents.
        List<MoleculeGraph> parts = new ArrayList<>();
        for (List<Molecule> l : components) {
            parts.addAll(l);
        }
        return union(parts);
    }

    /** Cleans each component; in 2D the components are then laid out from left to right. */
    @Override
    public void clean(int dim, String opts) {
        double x = 0;
        // Layout order is reactants, agents, products, so agents sit between the other two along
        // x.
        for (int type : new int[] {REACTANTS, AGENTS, PRODUCTS}) {
            for (Molecule m : components[type]) {
                m.clean(dim, opts);
                // Empty components are skipped and leave no gap.
                if (dim == 2 && m.getAtomCount() > 0) {
                    double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
                    for (int i = 0; i < m.getAtomCount(); i++) {
                        min = Math.min(min, m.getAtom(i).getX());
                        max = Math.max(max, m.getAtom(i).getX());
                    }
                    for (int i = 0; i < m.getAtomCount(); i++) {
                        MolAtom a = m.getAtom(i);
                        // Shifts the component so that its leftmost atom lands on x.
                        a.setX(a.getX() - min + x);
                    }
                    // Moves x past the component plus a gap of 2. For example, a component
                    // spanning x 1 to 4 is placed at 0 to 3, and the next one starts at 5.
                    x += max - min + 2;
                }
            }
        }
        // Set once, after every component has been cleaned.
        setDim(dim);
    }

    @Override
    public Molecule cloneMolecule() {
        RxnMolecule r = new RxnMolecule();
        copyTo(r);
        r.arrowType = arrowType;
        // The clone shares the arrow array. setReactionArrow replaces the array instead of
        // changing it in place.
        r.arrow = arrow;
        for (int type = 0; type < 3; type++) {
            for (Molecule m : components[type]) {
                r.components[type].add(m.cloneMolecule());
            }
        }
        return r;
    }
}
