/*
 * Exposes hydrogen and lone-pair editing of a MoleculeGraph through the HydrogenizeIface type by
 * forwarding every call, with its arguments unchanged, to the static method of the same name in
 * Hydrogenize and returning that method's result. The class holds no fields, so all instances
 * behave identically.
 */
package beldetia.calculations.hydrogenize;

import beldetia.core.spi.HydrogenizeIface;
import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;

import java.util.ArrayList;

/**
 * Wrapper class delegating to {@link Hydrogenize}.
 */
public class HydrogenizeUtil implements HydrogenizeIface {

    @Override
    public boolean addHAtoms(MoleculeGraph m, MolAtom[] atoms) {
        return Hydrogenize.addHAtoms(m, atoms);
    }
    
    public boolean addHAtoms(MoleculeGraph m) {
        return Hydrogenize.addHAtoms(m);
    }

    public boolean addHAtoms(MoleculeGraph m, MolAtom[] atoms, int flags) {
        return Hydrogenize.addHAtoms(m, atoms, flags);
    }

    public boolean removeHAtoms(MoleculeGraph m, MolAtom[] atoms, int flags) {
        return Hydrogenize.removeHAtoms(m, atoms, flags);
    }

    /**
     * Same as the three-argument removal, plus canremove_check, which is handed to Hydrogenize as
     * is.
     */
    public boolean removeHAtoms(MoleculeGraph m, MolAtom[] atoms, int flags, boolean canremove_check) {
        return Hydrogenize.removeHAtoms(m, atoms, flags, canremove_check);
    }

    public boolean addLonePairs(MoleculeGraph m, MolAtom[] atoms) {
        return Hydrogenize.addLonePairs(m, atoms);
    }

    public boolean removeLonePairs(MoleculeGraph m) {
        return Hydrogenize.removeLonePairs(m);
    }

    /**
     * Returns the list that Hydrogenize.hydr3d builds; no argument, including clash, is checked
     * here.
     */
    public ArrayList<MolAtom> hydr3d(int n, MoleculeGraph mol, MolAtom mol1atom, int mol1h, double clash) {
        return Hydrogenize.hydr3d(n, mol, mol1atom, mol1h, clash);
    }

}
