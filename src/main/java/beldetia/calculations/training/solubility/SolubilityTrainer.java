/*
 * Builds a FutureTrainer for molecules producing a SolubilityTrainingResult, passing the fitting
 * algorithm, model and descriptor matrix to the superclass, then installing a
 * SolubilityTrainingPreProcessor.
 */
package beldetia.calculations.training.solubility;

import beldetia.calculations.training.DescriptorMatrix;
import beldetia.calculations.training.FittingAlgorithm;
import beldetia.calculations.training.FutureTrainer;
import beldetia.calculations.training.TrainingModel;
import beldetia.struc.Molecule;

/**
 * Solubility model trainer
 */
public class SolubilityTrainer extends FutureTrainer<Molecule, SolubilityTrainingResult> {

	public SolubilityTrainer(
			FittingAlgorithm<SolubilityTrainingResult> algorithm,
			TrainingModel<Molecule> model, DescriptorMatrix matrix) {		
		super(algorithm, model, matrix);
		setPreprocessor(new SolubilityTrainingPreProcessor());
	}
}
