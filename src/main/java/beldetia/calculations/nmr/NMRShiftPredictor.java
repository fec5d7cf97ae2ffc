/*
 * Binds ParallelPredictor to MoleculeWithFocusAtom inputs and double-array descriptors, using the
 * shift algorithm and spherical training models.
 */
package beldetia.calculations.nmr;

import beldetia.calculations.training.ParallelPredictor;

public class NMRShiftPredictor extends ParallelPredictor<MoleculeWithFocusAtom, double[]> {

    protected NMRShiftPredictor(NMRShiftPredictionAlgorithm algorithm, SphericalNMRTrainingModel[] models) {
        super(algorithm, models);
    }
}
