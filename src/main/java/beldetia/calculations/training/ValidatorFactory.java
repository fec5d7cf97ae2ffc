package beldetia.calculations.training;

import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.List;

public class ValidatorFactory {
    
    /**
     * Creates an atomic contribution based cross validator with the
     * number of CPU core in the thread pool
     * 
     * @return atomic contribution based cross validator
     */
    public static <TT,CT> 
    CrossValidator<Molecule,double[]> createAtomicContributionBasedCrossValidator() {
        // One worker set is created per available processor.
        return createAtomicContributionBasedCrossValidator(Runtime.getRuntime().availableProcessors());
    }
    
    /**
     * Creates an atomic contribution based cross validator with the
     * specified number of thread
     * 
     * @param threadCount number of thread
     * @return atomic contribution based cross validator
     */
    public static CrossValidator<Molecule,double[]> createAtomicContributionBasedCrossValidator(int threadCount) {
        List<FittingAlgorithm<double[]>> fitting = new ArrayList<FittingAlgorithm<double[]>>();
        List<TrainingModel<Molecule>> models = new ArrayList<TrainingModel<Molecule>>();
        List<PredictionAlgorithm<double[]>> algorithms = new ArrayList<PredictionAlgorithm<double[]>>();

        // Each thread gets its own fitting, model and prediction instances, so the three lists
        // always have threadCount entries.
        for (int i=0; i<threadCount; i++) {
            fitting.add(new SVDFitting());
            models.add(new AtomicContributionBasedTrainingModel());
            algorithms.add(new AtomicContributionBasedPredictionAlgorithm());
        }

        // A single matrix is shared by all threads.
        DescriptorMatrix matrix = new FullMatrix(300);
        
        return new CrossValidator<Molecule,double[]>(fitting,models,matrix,algorithms);
    }
}
