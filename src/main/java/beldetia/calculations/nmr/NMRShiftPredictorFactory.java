/*
 * Builds NMRShiftPredictor objects that share one algorithm and hold one SphericalNMRTrainingModel
 * per requested thread.
 */
package beldetia.calculations.nmr;

public class NMRShiftPredictorFactory {
    
    public static NMRShiftPredictor createNMRShiftPredictor() {
        // Uses the JVM's available processor count.
        return createNMRShiftPredictor(Runtime.getRuntime().availableProcessors());
    }

    public static NMRShiftPredictor createNMRShiftPredictor(int threadCount) {
        NMRShiftPredictionAlgorithm algorithm = new NMRShiftPredictionAlgorithm();
        // A threadCount of 0 gives an empty array, and a negative one throws
        // NegativeArraySizeException.
        SphericalNMRTrainingModel[] models = new SphericalNMRTrainingModel[threadCount];

        for (int i = 0; i < models.length; i++) {
            models[i] = new SphericalNMRTrainingModel();
        }
        
        return new NMRShiftPredictor(algorithm, models);
    }
}
