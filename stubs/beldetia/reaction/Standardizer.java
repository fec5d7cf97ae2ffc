package beldetia.reaction;

import beldetia.calculations.hydrogenize.HydrogenizeUtil;
import beldetia.sss.search.SearchException;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Stand-in for the standardizer engine: runs the ACTION tasks of its configuration (see
 * StandardizerConfiguration) on a molecule or on each component of a reaction, in place:
 * aromatize, dearomatize and hydrogenize (implicit hydrogens become explicit atoms, placed by
 * HydrogenizeUtil); with setFinalClean the structure gets new 2D coordinates at the end.
 */
public class Standardizer {

    private final StandardizerData[] tasks;
    private boolean finalClean;

    /** A standardizer from a configuration file. */
    public Standardizer(File config) throws IOException, StandardizerException {
        this(new String(Files.readAllBytes(config.toPath()), StandardCharsets.UTF_8));
    }

    /** A standardizer from configuration text. */
    public Standardizer(String config) throws StandardizerException {
        StandardizerConfiguration c = new StandardizerConfiguration();
        c.read(config);
        tasks = c.getData();
    }

    /** The tasks of this standardizer, in their order. */
    public StandardizerData[] getTaskList() {
        return tasks.clone();
    }

    /** Cleans the structure in 2D after the tasks. */
    public void setFinalClean() {
        finalClean = true;
    }

    /** Standardizes the molecule (each component of a reaction) in place and returns it. */
    public Molecule standardize(Molecule m) throws SearchException {
        RxnMolecule rxn = RxnMolecule.getReaction(m);
        try {
            if (rxn == null) {
                apply(m);
            } else {
                for (int type = RxnMolecule.REACTANTS; type <= RxnMolecule.AGENTS; type++) {
                    for (int i = 0; i < rxn.getComponentCount(type); i++) {
                        apply(rxn.getComponent(type, i));
                    }
                }
            }
        } catch (IllegalStateException e) {
            throw new SearchException("Standardization failed: " + e.getMessage(), e);
        }
        if (finalClean) {
            m.clean(2, null);
        }
        return m;
    }

    private void apply(Molecule m) {
        for (StandardizerData task : tasks) {
            if (task.data == StandardizerData.ACT_DEAROMATIZE) {
                m.dearomatize();
            } else if (task.data == StandardizerData.ACT_HYDROGENIZE) {
                new HydrogenizeUtil().addHAtoms(m);
            } else if (task.data >= StandardizerData.ACT_AROMATIZE_BASIC
                    && task.data <= StandardizerData.ACT_AROMATIZE_LOOSE) {
                m.aromatize();
            }
        }
    }
}
