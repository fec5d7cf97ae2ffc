package beldetia.jep.function;

import beldetia.checkers.result.StructureCheckerResult;
import beldetia.checkers.runner.BasicCheckerRunner;
import beldetia.checkers.runner.CheckerRunner;
import beldetia.checkers.runner.configuration.reader.ActionStringBasedConfigurationReader;
import beldetia.jep.ChemFunction;
import org.nfunk.jep.ParseException;
import beldetia.struc.Molecule;

import java.util.List;
import java.util.Stack;

/**
 * Syntax: check(<config>, <mol>)
 * runs the structure checkers given by the action string <config>
 * on <mol>, or on the current molecule if no molecule is given.
 * <p/>
 * Returns "passed" if no problem is found, otherwise "failed"
 * followed by the name and description of each problem.
 */
public class Check extends ChemFunction {
    public Check() {
        // -1 allows any number of arguments; run reads the actual count from
        // curNumberOfParameters.
        super(-1);
    }

    @Override
    public void run(Stack s) throws ParseException {
        Molecule mol = null;
        String config = null;
        // Arguments are popped last to first and sorted by type, so their order does not matter.
        // If several strings or molecules are given, the leftmost one wins because it is assigned
        // last.
        for (int i = curNumberOfParameters - 1; i >= 0; i--) {
            Object p = s.pop();
            if (p instanceof String) {
                config = (String) p;
            } else if (p instanceof Molecule) {
                mol = (Molecule) p;
            } else {
                throw new ParseException("Illegal argument: " + p);
            }
        }
        if (mol == null)  {
            mol = (Molecule) callback("mol", null);
            if (mol == null) {
                throw new ParseException("No input molecule.");
            }
        }

        // config stays null when no string argument is given.
        CheckerRunner runner = new BasicCheckerRunner(new ActionStringBasedConfigurationReader(config));
        runner.setMolecule(mol);

        List<StructureCheckerResult> results = runner.checkAndWait();
        StringBuilder sb = new StringBuilder();

        if (results.size() > 0) {
            for (StructureCheckerResult structureCheckerResult : results) {
                sb.append(", " + structureCheckerResult.getName() + ": " + structureCheckerResult.getDescription());
            }
        }

        // Example: two problems give "failed, A: x, B: y".
        s.push(results.size() > 0 ? "failed" + sb.toString() : "passed");
    }
}
