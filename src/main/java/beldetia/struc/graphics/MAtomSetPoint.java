package beldetia.struc.graphics;

import beldetia.struc.DPoint3;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;

/**
 * A point at the weighted center of a set of atoms; it moves with them.
 */
public class MAtomSetPoint extends MPoint {

    private final MolAtom[] atoms;
    private final double[] weights;

    /**
     * @param atoms the atoms
     * @param weights the weight of each atom, null for equal weights
     */
    public MAtomSetPoint(MolAtom[] atoms, double[] weights) {
        super(0, 0, 0);
        this.atoms = atoms.clone();
        this.weights = weights == null ? null : weights.clone();
    }

    public MolAtom[] getAtoms() {
        return atoms.clone();
    }

    public double[] getWeights() {
        return weights == null ? null : weights.clone();
    }

    @Override
    public DPoint3 getLocation() {
        DPoint3 p = new DPoint3();
        double sum = 0;
        for (int i = 0; i < atoms.length; i++) {
            double w = weights == null ? 1 : weights[i];
            p.x += w * atoms[i].getX();
            p.y += w * atoms[i].getY();
            p.z += w * atoms[i].getZ();
            sum += w;
        }
        if (sum != 0) {
            p.x /= sum;
            p.y /= sum;
            p.z /= sum;
        }
        return p;
    }
}
