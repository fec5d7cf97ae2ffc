package beldetia.checkers.runner;

import beldetia.checkers.result.StructureCheckerResult;
import beldetia.checkers.runner.configuration.reader.ActionStringBasedConfigurationReader;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the structure-checker engine: runs the checkers that a configuration names. Its one
 * checker, "valence", reports the atoms that the model's valence check flags; a name it does not
 * know is reported as a problem.
 */
public class BasicCheckerRunner implements CheckerRunner {

    private final ActionStringBasedConfigurationReader reader;
    private Molecule mol;

    public BasicCheckerRunner(ActionStringBasedConfigurationReader reader) {
        this.reader = reader;
    }

    @Override
    public void setMolecule(Molecule mol) {
        this.mol = mol;
    }

    @Override
    public List<StructureCheckerResult> checkAndWait() {
        List<StructureCheckerResult> results = new ArrayList<>();
        for (String name : reader.getCheckerNames()) {
            if (!name.equalsIgnoreCase("valence")) {
                results.add(new StructureCheckerResult(name, "unknown checker"));
                continue;
            }
            Molecule m = mol.cloneMolecule();
            m.valenceCheck();
            StringBuilder atoms = new StringBuilder();
            for (int i = 0; i < m.getAtomCount(); i++) {
                MolAtom a = m.getAtom(i);
                if (a.hasValenceError()) {
                    atoms.append(atoms.length() > 0 ? ", " : "").append(a.getSymbol()).append(i + 1);
                }
            }
            if (atoms.length() > 0) {
                results.add(new StructureCheckerResult("Valence error", "valence error on atom(s) " + atoms));
            }
        }
        return results;
    }
}
