/*
 * Exposes Solubility descriptors through the TrainingModel interface using one shared Solubility
 * instance.
 */
package beldetia.calculations.training.solubility;

import beldetia.calculations.training.TrainingModel;
import beldetia.struc.Molecule;

public class SolubilityModel implements TrainingModel<Molecule>{

    Solubility sol=new Solubility();
    
    public double[] getDescriptors(Molecule data){
        return sol.getDescriptors(data);
    }
    
    @Override
    public double[] getDescriptors(Molecule data, boolean forceData) {
        return sol.getDescriptors(data);
    }

}
