package beldetia.checkers.runner;

import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.Molecule;

import java.util.List;

/**
 * Stand-in for the structure-checker engine: runs checkers on a molecule.
 */
public interface CheckerRunner {

    void setMolecule(Molecule mol);

    /** Runs the checkers and returns the problems found, none when the molecule passed. */
    List<StructureCheckerResult> checkAndWait();
}
