package beldetia.struc;

import java.util.ArrayList;
import java.util.List;

/**
 * A reaction: its reactant, product and agent components, each a molecule of its own.
 */
public class RxnMolecule extends Molecule {

    public static final int REACTANTS = 0;
    public static final int PRODUCTS = 1;
    public static final int AGENTS = 2;

    @SuppressWarnings("unchecked")
    private final List<Molecule>[] components = new List[] {new ArrayList<>(), new ArrayList<>(), new ArrayList<>()};

    /** The molecule as a reaction, null when it is not one. */
    public static RxnMolecule getReaction(Molecule m) {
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
        return components[REACTANTS].toArray(new Molecule[0]);
    }

    public Molecule[] getProducts() {
        return components[PRODUCTS].toArray(new Molecule[0]);
    }

    public Molecule[] getAgents() {
        return components[AGENTS].toArray(new Molecule[0]);
    }

    /** Cleans each component; in 2D the components are then laid out from left to right. */
    @Override
    public void clean(int dim, String opts) {
        double x = 0;
        for (int type : new int[] {REACTANTS, AGENTS, PRODUCTS}) {
            for (Molecule m : components[type]) {
                m.clean(dim, opts);
                if (dim == 2 && m.getAtomCount() > 0) {
                    double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
                    for (int i = 0; i < m.getAtomCount(); i++) {
                        min = Math.min(min, m.getAtom(i).getX());
                        max = Math.max(max, m.getAtom(i).getX());
                    }
                    for (int i = 0; i < m.getAtomCount(); i++) {
                        MolAtom a = m.getAtom(i);
                        a.setX(a.getX() - min + x);
                    }
                    x += max - min + 2;
                }
            }
        }
        setDim(dim);
    }

    @Override
    public Molecule cloneMolecule() {
        RxnMolecule r = new RxnMolecule();
        copyTo(r);
        for (int type = 0; type < 3; type++) {
            for (Molecule m : components[type]) {
                r.components[type].add(m.cloneMolecule());
            }
        }
        return r;
    }
}
