package beldetia.marvin.calculations;

import beldetia.calculations.Charge;
import beldetia.calculations.Ionizer;
import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;

import java.util.Properties;

/**
 * Computes microspecies distribution and displays the charges belonging the main microspecies
 * or every microspecies depending on the user options.
 * 
 */
public class IonChargePlugin extends CalculatorPlugin {
	private final static int ACCUMULATED = 0;

	private final static int SINGLE = 1;

	/**
	 * Caps the number of ionizable sites passed to the ionizer; negative max-ions values are
	 * raised to 0.
	 */
	private final static int DEF_MAXIONS = 8; // default maximum number of ionizable sites to be used

	private final static double DEF_PH = 7.0;
	
	private double pH = DEF_PH; // default pH value

	// distribution>=0 -> compute microspecies distribution and display the charges of microspecies >= distribution.
	// distribution=-1 -> display the charges of main microspecies
	private double distribution = -1.0; 

	private Ionizer ionizer = null;

	private Charge charge = null;

	// how atom charges computed in case of using microspecies distribution
	private int chgtype = SINGLE; 

	// single result type
	private Object[] types = { "charge" };

	// keeps results in case of using microspecies distribution
	private double[][] ioncharges = null; 

	public IonChargePlugin() {
		ionizer = new Ionizer();
		charge = new Charge();
	}

	@Override
	public String getProductName() {
		return "Charge Plugin Group";
	}

	@Override
	public void setParameters(Properties params) throws PluginException {
		String pHstr = params.getProperty("pH");
		// The pH key is read case-insensitively only for these two spellings; an empty pH falls
		// back to ph.
		if (pHstr == null || pHstr.length() == 0) {
			pHstr = params.getProperty("ph");
		}

		if (pHstr != null && pHstr.length() > 0) {
			pH = Double.valueOf(pHstr);
		} else {
			pH = DEF_PH; // default pH is 7
		}

		int maxions = DEF_MAXIONS;
		String maxionsStr = params.getProperty("max-ions");
		if (maxionsStr != null && maxionsStr.length() > 0) {
			maxions = Integer.valueOf(maxionsStr);
			if (maxions < 0)
				maxions = 0;
		}
		ionizer.setMaxIons(maxions);
		// compute microspecies distribution ->
		// distribution is the lower limit of the microspecies percentage
		String distributionStr = params.getProperty("min-percent");
		if (distributionStr != null && distributionStr.length() > 0) {
			distribution = Double.valueOf(distributionStr);
			// The result type name tells distribution output, an array per atom, apart from single
			// main-species charges.
			types[0] = "charges";
		} else {
			distribution = -1.0;
			types[0] = "charge";
		}
		// only in case of using microspecies distribution
		String chgtypeStr = params.getProperty("charge-type");
		if (chgtypeStr != null && chgtypeStr.toUpperCase().startsWith("ACC")) {
			chgtype = ACCUMULATED;
		} else {
			chgtype = SINGLE;
		}

		String pr = params.getProperty("precision");
		setDoublePrecision(pr);
	}

	@Override
	public void checkMolecule(Molecule mol) throws PluginException {
		super.checkMolecule(mol);
		if (isRgrouped(mol)) {
			throw new PluginException("Calculation result is not defined for molecules with R-groups.");
		}
	}

	@Override
	protected void setInputMolecule(Molecule mol) throws PluginException {
		ionizer.setMolecule(mol);
	}

	@Override
	public boolean run() throws PluginException {
		checkLicense();

		ionizer.calcMicroSpecies();
		ionizer.calcMsDistribution(pH);
		if (distribution >= 0.0) {
			// microspecies distribution + atom charges
			int count = ionizer.getMicroSpeciesCount();
			int chargeCount;
			// The sorted distribution is descending, so counting stops at the first microspecies
			// under the threshold; chargeCount may be 0.
			for (chargeCount = 0; chargeCount < count; ++chargeCount) {
				if (ionizer.getSortedMsDistribution(chargeCount) < distribution)
					break;				
			}
			int atomCount = ionizer.getMolecule().getAtomCount();
			// One row per atom and one column per kept microspecies, most abundant first.
			ioncharges = new double[atomCount][chargeCount];
			// determine charges belonging to microspecies in
			// decreasing order of microspecies distribution
			for (int i = 0; i < chargeCount; ++i) {
				charge.setMolecule(ionizer.getSortedMicroSpecies(i));
				charge.calcCharges();
				for (int j=0; j<atomCount; ++j) {					
					if (chgtype == ACCUMULATED) {
						ioncharges[j][i] = charge.getAccumulatedCharge(j);
					} else {
						ioncharges[j][i] = charge.getTotalCharge(j);						
					}
				}
			}
		} else {
			// charges for the main microspecies
			charge.setMolecule(ionizer.getMainMicroSpecies());
			charge.calcCharges();
		}
		// run fails only on a critical ionizer error; an ion overflow alone still returns true and
		// is reported by getErrorMessage.
		return !ionizer.getCriticalErrorFlag();
	}

	@Override
	public String getErrorMessage() {
		String msg = "";
		if (ionizer.getIonOverflowStatus()) {
			msg += "The number of ionizable atoms (" + ionizer.getMaxIonsCounter() 
				+ ") exceeds the specified limit (" + ionizer.getMaxIons() + ").";
		}
		if (ionizer.getCriticalErrorFlag()) {
			if (msg.length() > 0) {
				msg += "\n";
			}
			msg += "Inconsistent molecular structure.";
		}
		return msg;
	}

	@Override
	public Object[] getResultTypes() {
		return types;
	}

	@Override
	public int getResultDomain(Object type) {
		return 1;
	}

	@Override
	public int getResultCount(Object type) {
		return getAtomCount();
	}

	@Override
	public Object getResult(Object type, int index) throws PluginException {
		// Maps the displayed index to the calculation's atom index; -1 means no matching atom and
		// gives an empty array or NaN.
		index = getAtomIndex(index);
		if (distribution >= 0) {
			// microspecies distribution + atom charges
			if (index != -1) {
				return ioncharges[index];
			} else {
				return new double[0];
			}
		} else {
			// charges for the main microspecies
			if (index != -1) {
				if (chgtype==ACCUMULATED) {
					return new Double(charge.getAccumulatedCharge(index));
				}
				return new Double(charge.getTotalCharge(index));
			} else {
				return NAN;
			}
		}
	}

	@Override
	public String getResultAsString(Object type, int index, Object result) throws PluginException {
		if (result instanceof Double) {
			double x = ((Double)result).doubleValue();
			// NaN is shown as an empty string, so atoms without a charge give blank cells.
			return (Double.isNaN(x))? "" : format(x);
		} else if (result instanceof double[]) {
			String str = "";
			double[] a = (double[])result;
			for (int i=0; i<a.length; ++i) {
				if (i>0)
					str += ",";
				str += (Double.isNaN(a[i])? "" : format(a[i]));
			}
			return str;
		} else {
			throw new PluginException("Result is not a Double object or double array: " + result);
		}
	}

	@Override
	public void standardize(Molecule mol) {
		// S-groups are expanded and hydrogens made implicit before the inherited standardization
		// so charges are computed on plain atoms.
		mol.ungroupSgroups();
		mol.implicitizeHydrogens(511);
		super.standardize(mol);
	}
}
