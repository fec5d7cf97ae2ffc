/*
 * Holder for a molecule's per-atom formal charges and atom types, with a validity flag that starts
 * true until setIsValid changes it; the setters store the given arrays, not copies.
 */
package beldetia.marvin.modelling.mm.mmff94;

/**
 * A utility class
 */
public class MoleculeTypeCharge{
		public double[] getMolFormalCharges() {
			return molFormalCharges;
		}
		public void setMolFormalCharges(double[] molFormalCharges) {
			this.molFormalCharges = molFormalCharges;
		}
		public int[] getMolAtomTypes() {
			return molAtomTypes;
		}
		public void setMolAtomTypes(int[] molAtomTypes) {
			this.molAtomTypes = molAtomTypes;
		}
		public boolean allTypeIsValid() {
			return allTypeisValid;
		}
		public void setIsValid(boolean valid) {
			this.allTypeisValid = valid;
		}
		private double[] molFormalCharges;
		private int[] molAtomTypes;
		private boolean allTypeisValid = true;

	}
