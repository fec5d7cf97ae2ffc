package beldetia.marvin.modules;

import beldetia.formats.MolExporter;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;
import com.epam.indigo.Indigo;
import com.epam.indigo.IndigoException;
import com.epam.indigo.IndigoObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Maps the reactant atoms of a reaction to its product atoms. The atom-to-atom mapping is computed
 * by Indigo's automap on the reaction written as an MDL rxn file; the maps are copied back onto the
 * reaction's atoms by index, each number on one reactant and one product atom of the same element.
 * Modes: 0 (default) maps every heavy atom, discarding maps already
 * given; 1 (matching) keeps the given maps and maps the atoms that match between the two sides;
 * 2 (partial) keeps the given maps and adds maps only where a stereocentre or a query atom needs one.
 */
public class AutoMapper {

    private Indigo indigo;

    private int mode;

    /** Sets the mapping mode: 0 maps every atom, 1 maps the matching atoms, 2 maps partially. */
    public void setMappingMode(int mode) {
        this.mode = mode;
    }

    /**
     * Maps the atoms of the reaction's reactants and products in place; agents stay unmapped.
     *
     * @param rxn the reaction
     * @throws AutoMapperException when the reaction cannot be handed over or Indigo fails
     */
    public void map(RxnMolecule rxn) throws AutoMapperException {
        List<MolAtom> atoms = new ArrayList<>();
        List<Integer> sides = new ArrayList<>();
        // Reactants then products, by component and atom. Indigo's atoms are read below in this
        // same order, because maps are copied back by position.
        for (int type = RxnMolecule.REACTANTS; type <= RxnMolecule.PRODUCTS; type++) {
            for (int i = 0; i < rxn.getComponentCount(type); i++) {
                Molecule m = rxn.getComponent(type, i);
                for (int j = 0; j < m.getAtomCount(); j++) {
                    atoms.add(m.getAtom(j));
                    sides.add(type);
                }
            }
        }
        int[] maps = new int[atoms.size()];
        boolean[] special = new boolean[atoms.size()];
        try {
            IndigoObject ir = indigo().loadReaction(MolExporter.exportToFormat(rxn, "rxn"));
            // Mode 0 lets Indigo replace given maps. The other modes keep them and are merged in
            // keepGivenMaps.
            ir.automap(mode == 0 ? "discard" : "keep");
            int k = 0;
            for (IndigoObject side : new IndigoObject[] {ir.iterateReactants(), ir.iterateProducts()}) {
                for (IndigoObject m : side) {
                    // Stereocentre indices are per molecule and are compared only with atom
                    // indices of the same molecule.
                    Set<Integer> stereo = new HashSet<>();
                    for (IndigoObject s : m.iterateStereocenters()) {
                        stereo.add(s.index());
                    }
                    for (IndigoObject a : m.iterateAtoms()) {
                        // special marks the atoms that make a pair worth a new number in mode 2.
                        special[k] = stereo.contains(a.index()) || a.isPseudoatom() || a.isRSite();
                        maps[k++] = ir.atomMappingNumber(a);
                    }
                }
            }
            // A count mismatch would pair the wrong atoms by position, so the whole mapping is
            // refused.
            if (k != maps.length) {
                throw new AutoMapperException("Indigo returned " + k + " atoms for " + maps.length, null);
            }
        } catch (IOException | IndigoException e) {
            throw new AutoMapperException("Atom mapping failed: " + e.getMessage(), e);
        }
        // Runs in every mode: afterwards each non-zero number sits on exactly one reactant and one
        // product atom of the same element.
        keepPairs(atoms, sides, maps);
        if (mode == 0) {
            // Every atom is overwritten, zeros included, so no given map survives in mode 0.
            for (int i = 0; i < maps.length; i++) {
                atoms.get(i).setAtomMap(maps[i]);
            }
            completeMapping(atoms, sides);
        } else {
            // Every mode other than 0 takes this path.
            keepGivenMaps(atoms, sides, maps, special);
        }
    }

    /**
     * Puts Indigo's new maps next to the given ones, which stay. Atoms that Indigo pairs with atoms
     * of one given map on the other side take that map; pairs of atoms that had no map take a new
     * number above the given ones (in mode 2 only pairs with a stereocentre or a query atom).
     */
    private void keepGivenMaps(List<MolAtom> atoms, List<Integer> sides, int[] maps, boolean[] special) {
        // max is taken over the given maps before any change, so new numbers start above all of
        // them.
        int max = 0;
        // Grouped by Indigo's number. After keepPairs each group holds one reactant atom and one
        // product atom.
        Map<Integer, List<Integer>> pairs = new HashMap<>();
        for (int i = 0; i < maps.length; i++) {
            max = Math.max(max, atoms.get(i).getAtomMap());
            if (maps[i] != 0) {
                pairs.computeIfAbsent(maps[i], n -> new ArrayList<>()).add(i);
            }
        }
        for (List<Integer> pair : pairs.values()) {
            Set<Integer> given = new HashSet<>();
            // Mode 1 wants every pair; mode 2 only a pair holding a stereocentre or a query atom.
            boolean wanted = mode != 2;
            for (int i : pair) {
                if (atoms.get(i).getAtomMap() != 0) {
                    given.add(atoms.get(i).getAtomMap());
                }
                wanted |= special[i];
            }
            // With no given maps and a wanted pair, n is the next new number. With given {5} or
            // {5, 5}, n is 5. With given {3, 7}, n is 0 and the pair is left alone.
            int n = given.isEmpty() && wanted ? ++max : given.size() == 1 ? given.iterator().next() : 0;
            for (int i : pair) {
                // A given map is never replaced, and n is skipped on a side that already uses it,
                // so no number repeats within a side.
                if (n != 0 && atoms.get(i).getAtomMap() == 0 && !hasMap(atoms, sides, sides.get(i), n)) {
                    atoms.get(i).setAtomMap(n);
                }
            }
        }
    }

    /**
     * Keeps each of Indigo's numbers on one reactant and one product atom of the same element, the
     * first such pair; the other atoms with that number get none.
     */
    private static void keepPairs(List<MolAtom> atoms, List<Integer> sides, int[] maps) {
        boolean[] keep = new boolean[maps.length];
        Set<Integer> kept = new HashSet<>();
        for (int r = 0; r < maps.length; r++) {
            // Pairs are found only from the reactant side, and each number is paired at most once.
            if (sides.get(r) != RxnMolecule.REACTANTS || maps[r] == 0 || kept.contains(maps[r])) {
                continue;
            }
            for (int p = 0; p < maps.length; p++) {
                if (sides.get(p) == RxnMolecule.PRODUCTS && maps[p] == maps[r]
                        && atoms.get(p).getAtno() == atoms.get(r).getAtno()) {
                    // add is true here, since the number was not kept yet. It also stops later
                    // reactant atoms with this number from pairing.
                    keep[r] = keep[p] = kept.add(maps[r]);
                    break;
                }
            }
        }
        for (int i = 0; i < maps.length; i++) {
            // Example: number 4 on a reactant C, a reactant O and a product O. The C has no
            // product C, so only the two O atoms keep 4 and the C gets 0.
            maps[i] = keep[i] ? maps[i] : 0;
        }
    }

    private static boolean hasMap(List<MolAtom> atoms, List<Integer> sides, int side, int map) {
        for (int i = 0; i < atoms.size(); i++) {
            if (sides.get(i) == side && atoms.get(i).getAtomMap() == map) {
                return true;
            }
        }
        return false;
    }

    /**
     * Maps the heavy atoms that Indigo left unmapped: each unmapped product atom takes a new number
     * shared with an unmapped reactant atom of the same element, preferring one bonded to an atom
     * with the same map as a neighbour of the product atom.
     */
    private static void completeMapping(List<MolAtom> atoms, List<Integer> sides) {
        // Runs after the mode-0 copy, so max covers Indigo's surviving numbers.
        int max = 0;
        for (MolAtom a : atoms) {
            max = Math.max(max, a.getAtomMap());
        }
        for (int p = 0; p < atoms.size(); p++) {
            MolAtom pa = atoms.get(p);
            // Only unmapped non-hydrogen product atoms drive the search; hydrogens stay unmapped.
            if (sides.get(p) != RxnMolecule.PRODUCTS || pa.getAtomMap() != 0 || pa.getAtno() == 1) {
                continue;
            }
            Set<Integer> neighbourMaps = new HashSet<>();
            for (MolAtom n : pa.getLigands()) {
                // Unmapped neighbours add 0 here; the check below ignores 0, so they never count
                // as shared.
                neighbourMaps.add(n.getAtomMap());
            }
            MolAtom best = null;
            candidates:
            for (int r = 0; r < atoms.size(); r++) {
                MolAtom ra = atoms.get(r);
                if (sides.get(r) != RxnMolecule.REACTANTS || ra.getAtomMap() != 0 || ra.getAtno() != pa.getAtno()) {
                    continue;
                }
                // The first unmapped reactant atom of the same element is the fallback when no
                // neighbour map is shared.
                if (best == null) {
                    best = ra;
                }
                for (MolAtom n : ra.getLigands()) {
                    if (n.getAtomMap() != 0 && neighbourMaps.contains(n.getAtomMap())) {
                        best = ra;
                        // The first candidate sharing a neighbour map wins and ends the search.
                        break candidates;
                    }
                }
            }
            if (best != null) {
                // The reactant atom is mapped at once, so later product atoms cannot claim it.
                // Pairing is greedy in product order.
                best.setAtomMap(++max);
                pa.setAtomMap(max);
            }
        }
    }

    private Indigo indigo() {
        // Created on the first map call and reused by later calls on this AutoMapper.
        if (indigo == null) {
            indigo = new Indigo();
        }
        return indigo;
    }
}
