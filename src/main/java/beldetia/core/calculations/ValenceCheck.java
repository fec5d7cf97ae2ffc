/*
 * Checks one atom's valence against rules for its periodic-table column (or against an explicit
 * valence property) and computes its implicit hydrogen count. It also computes a charge when the
 * atom's charge is not marked as set, and sets the atom's valence error flag. check dispatches to
 * a family routine, which sets the error flag directly and leaves the computed charge and count in
 * an AtomClass; check then writes those values back to the atom. The family routines share helpers
 * that count bonding electrons, tally bonds by type and classify a hybridisation state from that
 * tally. Isolated atoms fall back to the element's table of oxidation states.
 */
package beldetia.core.calculations;

import beldetia.common.util.IntVector;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.PeriodicSystem;
import beldetia.struc.Sgroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ValenceCheck {

	/**
	 * Classes derived from the bond-type tally. NONE routes to the oxidation-state table. INVALID
	 * is produced only by the boron-family classifier, where it ends in a valence error.
	 */
	enum HybridisationState {
		NONE, SP, SP2, SP3, SP3D, SP3D2, INVALID;
	}

	/**
	 * Scratch result for one check call: the family routine writes the computed charge and
	 * implicit H count here, and check copies them to the atom afterwards. Both start at 0, so a
	 * routine that returns without setting them yields an implicit H count of 0 and, when the
	 * charge may be rewritten, a charge of 0.
	 */
	private static class AtomClass {
		protected MolAtom ma;
		protected int calculatedImplicitHCount = 0;
		protected int calculatedCharge = 0;
		/**
		 * True when the 0x10000 flag bit is clear; only then may check overwrite the atom's
		 * charge, and several routines then choose a charge themselves.
		 */
		protected final boolean chargeNotSet;
		
		public AtomClass(MolAtom atom, boolean chargeNotSet) {
			ma = atom;
			this.chargeNotSet = chargeNotSet;
		}
	};

	/**
	 * Validates a single atom and updates its implicit H count, and its charge when the charge
	 * counts as not set. Atoms with query bonds, and atoms that qpropCheck flags, end the check
	 * early. Elements outside columns 1, 2 and 13 to 18 are accepted with no implicit hydrogens.
	 */
	public static void check(MolAtom atom) {
		// Sets the 0x4000 bit on every call, before any early return.
		atom.setFlags(atom.getFlags() | 0x4000);

		if (atom.hasQueryBonds()) {
			atom.setValenceError(false);
			atom.setImplicitHcount(0);
			return;
		}

		if (qpropCheck(atom))
			return;

		AtomClass ac = null;

		int flags = atom.getFlags();
		int chSet = flags & 0x10000;
		boolean chargeNotSet = chSet == 0;

		int atomNumber = atom.getAtno();
		int valenceProp = atom.getValenceProp();
		// A negative valence property means none is given, so the element's column picks the rule
		// set; otherwise the given valence decides the H count directly.
		if (valenceProp < 0) {
			int columnNumber = PeriodicSystem.getColumn(atomNumber);
			switch (columnNumber) {
			case 1:
				ac = new AtomClass(atom, chargeNotSet);
				checkAlkaliMetal(ac);
				break;
			case 2:
				ac = new AtomClass(atom, chargeNotSet);
				checkAlkaliEarthMetal(ac);
				break;
			case 13:
				ac = new AtomClass(atom, chargeNotSet);
				checkBoronFamily(ac);
				break;
			case 14:
				ac = new AtomClass(atom, chargeNotSet);
				checkCarbonFamily(ac);
				break;
			case 15:
				ac = new AtomClass(atom, chargeNotSet);
				checkNitrogenFamily(ac);
				break;
			case 16:
				ac = new AtomClass(atom, chargeNotSet);
				checkOxigenFamily(ac);
				break;
			case 17:
				ac = new AtomClass(atom, chargeNotSet);
				checkHalogen(ac);
				break;
			case 18:
				ac = new AtomClass(atom, chargeNotSet);
				checkNobleGas(ac);
				break;
			default:
				atom.setValenceError(false);
				atom.setImplicitHcount(0);
				return;
			}
		} else {
			ac = new AtomClass(atom, chargeNotSet);
			int electronCountInBonds = getBondingElectronCount(atom);
			// Implicit H is the given valence minus the bond-order sum: e.g. valence 3 with one
			// single and one double bond (6 electrons) gives 3 - 3 = 0, while valence 3 with two
			// double bonds gives -1 and an error.
			int nH = valenceProp - electronCountInBonds / 2;
			if (nH >= 0) {
				ac.calculatedCharge = atom.getCharge();
				ac.calculatedImplicitHCount = nH;
				atom.setValenceError(false);
				// With valence 4 on N or P and no set charge, the computed charge becomes +1.
				if (valenceProp == 4 && (atom.getAtno() == 7 || atom.getAtno() == 15) && chargeNotSet) {
					ac.calculatedCharge = 1;
				}
			} else {
				// This branch leaves the AtomClass at charge 0 and H count 0, so the steps below
				// still compare against those values.
				atom.setValenceError(true);
			}
		}


		// The charge is only rewritten when it was not set; the 0x10000 bit is cleared again so
		// the written charge stays marked as computed.
		if (chargeNotSet && ac.calculatedCharge != atom.getCharge()) {
			atom.setCharge(ac.calculatedCharge);
			atom.setFlags(atom.getFlags() & ~0x10000);
		}

		// A negative computed count marks an error and leaves the atom's previous implicit H count
		// unchanged.
		if (ac.calculatedImplicitHCount < 0) {
			atom.setValenceError(true);
			return;
		}

		// Writes the count only when it differs, so a correct atom is left untouched.
		if (ac.calculatedImplicitHCount != atom.getImplicitHcount()) {
			atom.setImplicitHcount(ac.calculatedImplicitHCount);
		}
	}

	/**
	 * Lets the atom run its own query-property check and reports whether that set a valence error,
	 * in which case check stops without recomputing anything.
	 */
	private static boolean qpropCheck(MolAtom atom) {
		atom.qpropCheck();

		if (atom.hasValenceError()) {
			return true;
		} else {
			return false;
		}


	}

	/**
	 * Accepts a bare neutral noble-gas atom. It also accepts neutral, radical-free atoms of atomic
	 * number 36 or higher whose bond orders sum to 2. Xenon (54) also passes with an even
	 * bond-order sum below 9, i.e. 4, 6 or 8. Any charge or radical on a bonded atom is an error.
	 * Computed values are never set, so the implicit H count stays 0.
	 */
	private static void checkNobleGas(AtomClass ac) {
		MolAtom atom = ac.ma;

		int electronCountInBonds = getBondingElectronCount(atom);

		int charge = atom.getCharge();

		int radical = atom.getRadicalCount();

		int atomNumber = atom.getAtno();
		
		if ((charge < 0 ? -charge : charge) + radical + electronCountInBonds == 0) {
			atom.setValenceError(false);
			return;
		}

		if (radical == 0 && charge == 0) {
			if (atomNumber >= 36) {
				// Converts bonding electrons to a bond-order sum, e.g. two double bonds give 8 / 2
				// = 4.
				electronCountInBonds = electronCountInBonds / 2;
				if (electronCountInBonds == 2) {
					atom.setValenceError(false);
					return;
				}
				if (atomNumber == 54 && electronCountInBonds % 2 == 0 && electronCountInBonds < 9) {
					atom.setValenceError(false);
					return;
				}
			}
			atom.setValenceError(true);
		}else{
			atom.setValenceError(true);
		}
		return;
	}

	private static void checkHalogen(AtomClass ac) {
		MolAtom atom = ac.ma;
		// Starts from an error and clears it only when one of the rules below matches.
		atom.setValenceError(true);

		int electronCountInBonds = getBondingElectronCount(atom);

		int charge = atom.getCharge();

		int radical = atom.getRadicalCount();
		
		int bondCount = atom.getRealBondCount();
		
		// A lone neutral halogen atom with a radical is accepted with no hydrogens.
		if (bondCount == 0 && charge == 0 && radical != 0) {
			atom.setValenceError(false);
			ac.calculatedImplicitHCount = 0;
			ac.calculatedCharge = 0;
			return;
		}

		// Halogen valence is 1: nH = 1 + charge - bond orders - radicals. E.g. an unbonded neutral
		// atom gives 1, one single bond gives 0, and an unbonded -1 anion gives 0.
		int nH = 1;
		nH += charge;
		nH -= electronCountInBonds / 2;
		nH -= radical;

		if (nH >= 0) {
			atom.setValenceError(false);
			ac.calculatedImplicitHCount = nH;
			ac.calculatedCharge = charge;
		}

		// Heavier halogens (atomic number above 9) may also reach bond orders minus charge plus
		// radicals of 3, 5 or 7. E.g. three double bonds and one single bond give 7. Such atoms
		// pass with no hydrogens and a computed charge of 0.
		int oxState = (electronCountInBonds / 2 - charge) + radical;


		if (atom.getAtno() > 9) {
			if (oxState == 3 || oxState == 5 || oxState == 7) {
				atom.setValenceError(false);
				ac.calculatedImplicitHCount = 0;
				ac.calculatedCharge = 0;
			}
		}

	}

	/**
	 * Computes implicit H for group-16 atoms from a base valence picked by hybridisation state: 2
	 * for SP, SP2 and SP3, 4 for SP3D and 6 for SP3D2. The bond-order sum is subtracted, the
	 * charge added and radicals subtracted. No path after the switch sets the error flag, so a
	 * negative result is reported only by check.
	 */
	private static void checkOxigenFamily(AtomClass ac) {
		MolAtom atom = ac.ma;

		int electronCountInBonds = getBondingElectronCount(atom);

		int charge = atom.getCharge();

		int radical = atom.getRadicalCount();

		int[] bonds = getBonds(atom);

		HybridisationState hState = getOxigenFamilyHybridisationState(atom, electronCountInBonds, bonds);

		int bondCount = atom.getRealBondCount();

		int nH = 0;

		int prevHc = atom.getImplicitHcount();

		// A charge above +1 marks an error, but the computation continues, and the SP, SP3, SP3D
		// and SP3D2 paths do not clear the flag afterwards.
		if (charge > 1) {
			atom.setValenceError(true);
		}
		switch (hState) {
		case NONE:
			atom.setValenceError(checkOxStates(ac,atom,charge,radical));
			return;
		case SP:
			nH = 2;
			break;
		case SP2:
			// Exactly one double bond: base 2, raised to 4 for sulfur that also has exactly two
			// aromatic bonds.
			if (bonds[2] == 1) {
				nH = 2;
				if (atom.getAtno() == 16 && bonds[4] == 2) {
					nH += 2;
				}
			} else if (bondCount == 2 && electronCountInBonds == 4) {
				if (charge == 0 && radical == 0) {
					ac.calculatedImplicitHCount = 0;
					ac.calculatedCharge = 0;
					atom.setValenceError(false);
					return;
				} else {
					atom.setValenceError(true);
					return;
				}
			} else {
				atom.setValenceError(true);
				return;
			}
			break;
		case SP3:
			nH = 2;
			break;
		case SP3D:
			nH = 4;
			break;
		case SP3D2:
			nH = 6;
			break;
		default:
			break;
		}

		nH -= electronCountInBonds / 2;
		// Tellurium (52) left with 2 gets 2 more. E.g. an unbonded neutral Te is classified SP3
		// and ends with 2 - 0 + 2 = 4 implicit hydrogens.
		if (atom.getAtno() == 52 && nH == 2) {
			nH += 2;
		}

		nH += charge;
		nH -= radical;

		// Sulfur corrections: -2 with one more radical than charge becomes 0; -1 with one radical
		// and at least 8 bonding electrons becomes 1; any remaining negative count falls back to a
		// positive previous implicit H count.
		if (atom.getAtno() == 16) {
			if (nH == -2 && radical - charge == 1) {
				nH = 0;
			}

			if (nH == -1 && radical == 1 && electronCountInBonds >= 8) {
				nH = 1;
			}

			if (nH < 0 && prevHc > 0) {
				nH = prevHc;
			}
		}
		
		ac.calculatedImplicitHCount = nH;
		ac.calculatedCharge = charge;

	}

	/**
	 * Starts from the carbon-family state. For atomic number 16 and up without exactly two
	 * aromatic bonds, 8 bonding electrons give SP3D and more than 8 give SP3D2. E.g. S with two
	 * double bonds has 8 electrons, so SP3D, and gets 4 - 4 = 0 hydrogens. Tellurium and polonium
	 * left at NONE become SP3 so that they get a computed count.
	 */
	private static HybridisationState getOxigenFamilyHybridisationState(MolAtom atom, int electronCountInBonds, int[] bonds) {
		HybridisationState result = getCarbonFamilyHybridisationState(atom, electronCountInBonds, bonds);

		int atno = atom.getAtno();

		if (atno >= 16) {
			if (bonds[4] != 2) {
				if (electronCountInBonds == 8) {
					result = HybridisationState.SP3D;
				} else if (electronCountInBonds > 8) {
					result = HybridisationState.SP3D2;
				}
			}
			if (result == HybridisationState.NONE && (atno == 52 || atno == 84)) {
				result = HybridisationState.SP3;
			}
		}

		return result;
	}

	/**
	 * Group-15 rules: base valence 3, or 5 for SP3D, with special handling for triple bonds, two
	 * double bonds, aromatic bonds and choosing a charge when none is set. Most branches set both
	 * the error flag and the computed values before returning. The non-aromatic SP2 branch sets no
	 * flag and relies on check to report a negative count.
	 */
	private static void checkNitrogenFamily(AtomClass ac) {
		MolAtom atom = ac.ma;

		int electronCountInBonds = getBondingElectronCount(atom);

		int charge = atom.getCharge();

		int radical = atom.getRadicalCount();

		int[] bonds = getBonds(atom);

		HybridisationState hState = getNitrogenFamilyHybridisationState(atom, electronCountInBonds, bonds);

		int bondCount = atom.getRealBondCount();

		int prevHc = atom.getImplicitHcount();

		int nH = 0;

		switch (hState) {
		case NONE:
			atom.setValenceError(checkOxStates(ac,atom,charge,radical));
			return;
		case SP:
			if (bonds[3] == 1) {
				// Triple bond: nH = charge - radicals - (bond orders - 3). E.g. a neutral N with
				// only a triple bond gives 0. An added single bond gives -1, which becomes the
				// previous count only when that count was positive.
				nH = charge - radical - (electronCountInBonds / 2 - 3);
				if (nH < 0 && prevHc > 0) {
					nH = prevHc;
				} 
				
				ac.calculatedCharge = charge;
				ac.calculatedImplicitHCount = nH;
				atom.setValenceError(false);
				return;
			}

			if (bonds[2] == 2) {
				// two double bonds: treated as [N+] unless another charge was set

				nH = -charge - radical;
				// One single plus two double bonds, i.e. 2 + 8 = 10 electrons, is accepted as
				// neutral with no hydrogens.
				if (bonds[1] == 1 && charge == 0 && radical == 0 && electronCountInBonds == 10) {
					atom.setValenceError(false);
					ac.calculatedCharge = 0;
					ac.calculatedImplicitHCount = 0;
					return;
				} 
				
				ac.calculatedCharge = 1;
				
				// With an unset or +1 charge, exactly two bonds (both double) give a +1 cation
				// with no hydrogens; any further bond is an error.
				if (ac.chargeNotSet || charge == 1) {
					if (bondCount == 2) {
						atom.setValenceError(false);
						ac.calculatedCharge = 1;
						ac.calculatedImplicitHCount = 0;
						return;
					} else {
						atom.setValenceError(true);
						return;
					}
				} else { // neutral only with two oxygen ligands and no radical
					if (bondCount == 2 && 
							atom.getLigand(0).getAtno() == 8 && 
							atom.getLigand(1).getAtno() == 8  && 
								radical == 0 && 
								charge == 0) {
						atom.setValenceError(false);
						ac.calculatedCharge = 0;
						ac.calculatedImplicitHCount = nH;
						return;
					}
				}
			}

			// Reached by any SP atom matching none of the patterns above, e.g. a set charge of -1
			// with two double bonds.
			atom.setValenceError(true);
			return;
		case SP2:
			if (bonds[4] > 0) {
				// atom with aromatic bonds
				if (electronCountInBonds < 7) {
					ac.calculatedCharge = charge;
					if (prevHc > 1) {
						prevHc = 0;
					}
					ac.calculatedImplicitHCount = prevHc;
					atom.setValenceError(false);
				} else if (bonds[4] == 2 && bonds[2] == 1) {
					ac.calculatedCharge = 0;
					ac.calculatedImplicitHCount = 0;
					if (charge != 0 || radical != 0) {
						atom.setValenceError(true);
						return;
					}
					atom.setValenceError(false);
				} else if (bonds[4] == 2 && bonds[1] == 1) {
					ac.calculatedCharge = charge;
					if (prevHc > 1) {
						prevHc = 0;
					}
					ac.calculatedImplicitHCount = prevHc;
					atom.setValenceError(false);
				} else
					atom.setValenceError(true);

				return;
			}

			// Non-aromatic double bond: nH = 3 + charge - radicals - bond orders, e.g. one double
			// and one single bond give 0.
			nH = 3;
			nH += charge;
			nH -= radical;
			nH -= electronCountInBonds / 2;

			// A -2 result on a neutral atom with a double bond to O or S becomes 0, e.g. one
			// double and three single bonds give 3 - 5 = -2, then 0.
			if (nH == -2 && charge == 0 && radical == 0 && hasDoubleBondedOxigen(atom)) {
				nH = 0;
			}

			ac.calculatedImplicitHCount =  nH;
			ac.calculatedCharge = charge;

			return;

		case SP3:
			// Only single bonds: e.g. a neutral N with three single bonds gives 3 - 3 = 0.
			nH = 3;
			nH += charge;
			nH -= radical;
			nH -= electronCountInBonds / 2;

			// An unset charge currently at +1 with a count of 1 (e.g. three single bonds: 3 + 1 -
			// 3 = 1) is reverted to neutral with no hydrogens.
			if (nH == 1 && ac.chargeNotSet && charge == 1) {
				ac.calculatedImplicitHCount = 0; 
				ac.calculatedCharge = 0;
				atom.setValenceError(false);
				return;
			} 

			if (nH < 0) {
				// With an unset charge, a count of -1, e.g. four single bonds, becomes a +1 cation
				// with no hydrogens.
				if (ac.chargeNotSet && nH == -1) {
					ac.calculatedImplicitHCount = 0;
					ac.calculatedCharge = 1;
					atom.setValenceError(false);
					return;
				}
				// Other negative counts fall back to a positive previous implicit H count before
				// being reported as an error.
				if (prevHc > 0) {
					ac.calculatedImplicitHCount = prevHc; 
					ac.calculatedCharge = charge;
					atom.setValenceError(false);
					return;
				}
				atom.setValenceError(true);
				return;
			}

			atom.setValenceError(false);
			ac.calculatedImplicitHCount = nH;
			ac.calculatedCharge = charge;
			return;

		case SP3D:
			// SP3D is accepted only up to 10 bonding electrons and for counts from 0 to 5. E.g. P
			// with one double and three single bonds gives 5 - 5 = 0.
			if (electronCountInBonds > 10) {
				break;
			}
			nH = 5 - electronCountInBonds / 2 - radical;
			nH += charge;
			if (nH < 0 && prevHc > 0) {
				nH = prevHc;
			}
			if (nH >= 0 && nH < 6) {
				ac.calculatedCharge = charge;
				ac.calculatedImplicitHCount = nH;
				atom.setValenceError(false);
				return;
			}
			atom.setValenceError(true);
			return;

		case SP3D2:
			// SP3D2 is accepted only at 14 bonding electrons with no charge or radical; the
			// computed values stay at 0.
			if (electronCountInBonds == 14) {
				if (radical == 0 && charge == 0) {
					atom.setValenceError(false);
					return;
				}
			}
			break;
		default:
			break;
		}
		// Every case that breaks out of the switch ends in a valence error.
		atom.setValenceError(true);

	}

	/**
	 * True when any non-null bond of the atom is a double bond to oxygen (8) or sulfur (16).
	 */
	private static boolean hasDoubleBondedOxigen(MolAtom atom) {
		MolBond mb;
		int atno;
		for (int i = 0; i < atom.getBondCount(); i++) {
			mb = atom.getBond(i);
			if (mb != null && mb.getType() == MolBond.DOUBLE) {
				atno = mb.getOtherAtom(atom).getAtno();
				if (atno == 8 || atno == 16) {
					return true;
				}
			}

		}
		return false;
	}

	/**
	 * Derives an implicit H count for a nitrogen from the ring found by getRing. Without a ring
	 * the count is charge minus radicals. A ring holding a charged atom, or an atom with more than
	 * two aromatic bonds, keeps the current count. Otherwise a starting value from ring size and
	 * the other hetero atoms is reduced by the bond orders beyond 2.
	 */
	private static void checkAromaticNitrogen(AtomClass ac, int[] bonds) {
		MolAtom atom = ac.ma;

		MolAtom[] ring = getRing(atom);
		int   nH = 0;

		if (ring == null) {  
			nH = atom.getCharge() - atom.getRadicalCount();
			ac.calculatedCharge =  atom.getCharge();
			ac.calculatedImplicitHCount = nH;
			if (nH > 2) {
				atom.setValenceError(true);
			}
			else{
				atom.setValenceError(false);
			}
			return;
		}

		if (leaveOriginalHCount(ring)) {
			ac.calculatedImplicitHCount = atom.getImplicitHcount();
			ac.calculatedCharge =  atom.getCharge();
			atom.setValenceError(false);
			return;
		}
		
		// Even-sized ring: the start is 1 if an aromatic neighbour also has a double bond, else 0.
		// A lone double bond with no single or triple bonds sets it to 2 and requires a neutral,
		// radical-free atom.
		if (ring.length % 2 == 0) {
			boolean specialPiridin = false;
			for (MolAtom ma : atom.getLigands()) {
				MolBond mb = ma.getBondTo(atom);

				if (mb != null && mb.getType() == MolBond.AROMATIC) {
					for (int i = 0; i < ma.getBondCount(); i++) {
						if (ma.getBond(i).getType() == MolBond.DOUBLE) {
							specialPiridin = true;
							break;
						}
					}
				}
				if (specialPiridin) break;
			}
			nH = specialPiridin ? 1 : 0;
			 
			if (bonds[2] == 1 && bonds[1] == 0 && bonds[3] == 0) {
				nH = 2;
				if (atom.getCharge() != 0 || atom.getRadicalCount() != 0) {
					ac.calculatedImplicitHCount = 0;
					ac.calculatedCharge = atom.getCharge();
					atom.setValenceError(true);
					return;
				}
			}
		} else {
			// Odd-sized ring with one or two other hetero atoms: another nitrogen that
			// hasOtherNitrogen3Bonds (or one seen after a start of 0) leaves this atom 0.
			// Otherwise it gives 1. O or S give 1 when the ring has three atoms or a ring
			// neighbour of that O or S has a double bond.
			int[] iHetero =  getOtherHeteroAtoms(ring);
			if (iHetero.length > 0 && iHetero.length < 3) {
				boolean nHsetTo0 = false;
				for (int i = 0; i < iHetero.length; i++) {
					MolAtom other = ring[iHetero[i]];
					if (other.getAtno() == 7) {
						if (hasOtherNitrogen3Bonds(other) || nHsetTo0) {
							// When this atom has more than two bonds, the other nitrogen must have
							// exactly one implicit hydrogen or an error results. Unless it is +1,
							// its hydrogen is removed, changing a different atom than the one
							// being checked.
							if (atom.getRealBondCount() > 2) {
								if (other.getImplicitHcount() != 1) {
									atom.setValenceError(true);
									return;
								} else if (other.getCharge() != 1) {
									other.setImplicitHcount(0);
								}
							}
							nH = 0;
							nHsetTo0 = true;
						} else {
							nH = 1;
						}
					} else if (other.getAtno() == 16 || other.getAtno() == 8) {
						if (ring.length == 3 || getBonds(ring[iHetero[i] - 1])[2] == 1 || (iHetero[i] < ring.length - 1 && getBonds(ring[iHetero[i] + 1])[2] == 1)) {
							nH = 1;
						} else {
							nH = 0;
							nHsetTo0 = true;
						}
					}
				}
			} else if (iHetero.length == 0) {
				nH = 1;
			} else {
				nH = 0;
			}
		}
		
		// Subtracts bond orders beyond two, with an aromatic bond counting 1. E.g. in an odd ring
		// with no other hetero atom the start is 1, and two aromatic bonds leave 1 - 0 = 1.
		nH -= bonds[1] + 2 * bonds[2] + 3 * bonds[3] + bonds[4] - 2;
		nH += atom.getCharge();
		nH -= atom.getRadicalCount();
		ac.calculatedCharge =  atom.getCharge();
		ac.calculatedImplicitHCount = nH;
		
		if (nH > 2) {
			atom.setValenceError(false);
		} else {
			atom.setValenceError(false);
		}

	}

	/**
	 * True when any ring atom is charged or has more than two aromatic bonds.
	 */
	private static boolean leaveOriginalHCount(MolAtom[] ring) {
		return hasOutgoingAromaticBond(ring) || hasCharge(ring);
	}

	private static boolean hasCharge(MolAtom[] ring) {
		for (MolAtom ma : ring) {
			if (ma.getCharge() != 0) {
				return true;
			}
		}
		return false;
	}

	private static boolean hasOutgoingAromaticBond(MolAtom[] ring) {
		for (MolAtom ma : ring) {
			int numberOfAromaticBonds = 0;
			for (int i = 0; i < ma.getBondCount(); i++) {
				if(ma.getBond(i) != null && ma.getBond(i).getType() == MolBond.AROMATIC) {
					numberOfAromaticBonds++;
				}
			}
			if (numberOfAromaticBonds > 2) {
				return true;
			}
		}
		return false;
	}

	/**
	 * True for a nitrogen that is not +1 and has implicit hydrogens, a radical or more than two
	 * bonds.
	 */
	private static boolean hasOtherNitrogen3Bonds(MolAtom other) {
		return other.getCharge() != 1 && 
				(other.getImplicitHcount() != 0 || 
						other.getRadicalCount() > 0 || 
						other.getRealBondCount() > 2);
	}

	/**
	 * Returns ring positions of non-carbon atoms, skipping index 0, which holds the atom under
	 * test.
	 */
	private static int[] getOtherHeteroAtoms(MolAtom[] ring) {
		IntVector v = new IntVector();
		for (int i = 1; i < ring.length; i++) 
			if (ring[i].getAtno() != 6) v.add(i);
		return v.toArray();
	}


	/**
	 * Breadth-first search from atom that stops at the first ligand reached a second time from a
	 * different parent. Following parent links from both closing atoms back to the start yields
	 * the ring as start atom, then the second path reversed, then the first path, so neighbouring
	 * entries are bonded. Returns null when no atom is reached twice.
	 */
	private static MolAtom[] getRing(MolAtom atom) {
		List<MolAtom> atomsToCheck = new ArrayList<MolAtom>();
		List<MolAtom> checkedAtoms = new ArrayList<MolAtom>();				 
		atomsToCheck.add(atom);
		Map<MolAtom, MolAtom> seenFrom = new HashMap<MolAtom, MolAtom>();

		MolAtom ma = null;		
		boolean ringFound = false;
		MolAtom ringLigand = null;
		while (!atomsToCheck.isEmpty()) {
			ma = atomsToCheck.remove(0);
			MolAtom[] ligands = ma.getLigands();
			for (int i = 0 ; i < ligands.length; i++) {
				if (seenFrom.get(ma) == ligands[i] || ligands[i].getAtno() == MolAtom.ANY) //ANY is the '*'
					continue;							//continue in case if it's the last seen atom

				if (!checkedAtoms.contains(ligands[i]) && !atomsToCheck.contains(ligands[i])) {	
					atomsToCheck.add(ligands[i]);									
				}

				// The first arrival records the parent; a second arrival from another atom closes
				// a ring.
				if (!seenFrom.containsKey(ligands[i])) {
					seenFrom.put(ligands[i], ma);
				} else {           
					ringFound = true;
					ringLigand = ligands[i];    
					break;
				}
			}
			if (ringFound) {
				break;
			}
			checkedAtoms.add(ma);
		}
		if (ringFound) {
			List<MolAtom> ringAtoms1 = new ArrayList<MolAtom>(), 
					ringAtoms2 = new ArrayList<MolAtom>();


			MolAtom ma2 = ringLigand;
			// Walks parent links from both closing atoms back to the start atom.
			while (ma != atom) {
				ringAtoms1.add(ma);
				ma = seenFrom.get(ma);
			}
			while (ma2 != atom) {
				ringAtoms2.add(ma2);
				ma2 = seenFrom.get(ma2);
			}
			MolAtom[] ring = new MolAtom[ringAtoms1.size() + ringAtoms2.size() + 1];
			ring[0] = atom;
			int index = 1;
			for (int i = ringAtoms2.size(); i > 0; i--) {
				ring[index] = ringAtoms2.get(i - 1);
				index++;
			}

			for (int i = 0; i < ringAtoms1.size(); i++) {
				ring[index] = ringAtoms1.get(i);
				index++;
			}
			return ring;
		}
		return null;
	}

	/**
	 * For atomic numbers above 7: 8 bonding electrons with a charge below +1, or more than 3
	 * implicit hydrogens, give SP3D. The exception is a +1 atom with exactly 4 hydrogens, which
	 * keeps the carbon-family state. Otherwise 12 electrons with a charge below +1 give SP3D2, and
	 * antimony (51) left at NONE becomes SP3.
	 */
	private static HybridisationState getNitrogenFamilyHybridisationState(MolAtom atom, int electronCountInBonds, int[] bonds) {
		HybridisationState result = getCarbonFamilyHybridisationState(atom, electronCountInBonds, bonds);

		if (atom.getAtno() > 7) {
			if ((electronCountInBonds == 8 && atom.getCharge() < 1) || atom.getImplicitHcount() > 3) {
				if (atom.getImplicitHcount() == 4 && atom.getCharge() == 1) {
					return result;
				}
				result = HybridisationState.SP3D;
			} else if (electronCountInBonds == 12 && atom.getCharge() < 1) {
				result = HybridisationState.SP3D2;
			}
			if (result == HybridisationState.NONE && atom.getAtno() == 51) {
				result = HybridisationState.SP3;
			}
		}
		return result;
	}

	/**
	 * Group-14 rules: nH = 4 + charge - radicals - bond orders is computed once, then each
	 * hybridisation case accepts particular bond patterns. E.g. a neutral C with one double and
	 * two single bonds gives 4 - 4 = 0.
	 */
	private static void checkCarbonFamily(AtomClass ac) {
		MolAtom atom = ac.ma;

		int electronCountInBonds = getBondingElectronCount(atom);

		int charge = atom.getCharge();

		int radical = atom.getRadicalCount();

		int[] bonds = getBonds(atom);

		HybridisationState hState = getCarbonFamilyHybridisationState(atom, electronCountInBonds, bonds);

		int bondCount = atom.getRealBondCount();

		int nH = 4;
		nH += charge;
		nH -= radical;
		nH -= electronCountInBonds / 2;

		switch (hState) {
		case NONE:
			atom.setValenceError(checkOxStates(ac,atom,charge,radical));
			return;
		case SP:
			// One bond, which must be triple, allows 0 or 1 hydrogens (4 - 3 = 1). Lead (82) with
			// a count of 2 has the error cleared but keeps computed values of 0.
			if (bondCount == 1) {
				if (bonds[3] != 1) {
					atom.setValenceError(true);
					return;
				}
				if (nH >= 0 && nH <= 1) {
					atom.setValenceError(false);
					ac.calculatedImplicitHCount = nH;
					ac.calculatedCharge = charge;
					return;
				}
				atom.setValenceError(true);
				if (nH == 2 && atom.getAtno() == 82) {
					atom.setValenceError(false);
				}
			} else if (bondCount == 2 && electronCountInBonds == 8) {
				if (radical == 0 && charge == 0) {
					ac.calculatedCharge = 0;
					ac.calculatedImplicitHCount = 0;
					atom.setValenceError(false);
					return;
				}
				atom.setValenceError(true);
			} else 
				atom.setValenceError(true);

			return;
		case SP2:
			// Exactly one double bond: the computed charge is 0 and nH is used as is; a negative
			// value is reported by check.
			if (bonds[2] == 1) {
				ac.calculatedCharge = 0;
				ac.calculatedImplicitHCount = nH;
				atom.setValenceError(false);
				return;
			} 

			if (bondCount == 2) {
				ac.calculatedCharge = charge;

				//if charge is positive or negative 1 may be in ring
				//to differentiate radical and charged we have to check if it is in ring
				if (charge == 1 || charge == -1) {
					MolAtom[] ring = getRing(atom);
					if (ring == null || ring.length % 2 != 0) {
						nH = atom.getImplicitHcount();
					}
				}

				// One single plus one aromatic bond lowers the count by one; the result must lie
				// from 0 to 2.
				if (bonds[1] == 1 && bonds[4] == 1) {
					--nH;
				}

				if (nH >= 0 && nH <= 2) {
					atom.setValenceError(false);
					ac.calculatedImplicitHCount = nH;
					ac.calculatedCharge = charge;
					return;
				} 

				atom.setValenceError(true);
				return;
			} 

			// Three bonds: atoms with 7 to 10 bonding electrons, or 6 with charge -1, pass when
			// the charge is -1, 0 or +1 and there is no radical. A neutral atom gets 0 hydrogens,
			// a charged one the computed count.
			if (bondCount == 3) {
				if ((electronCountInBonds == 6 && charge == -1) || 
						(electronCountInBonds >= 7 && 
								electronCountInBonds <= 10)) {
					
					if (charge*charge <= 1 && radical == 0) {
						if (charge != 0) {
							ac.calculatedImplicitHCount = nH;
						} else {
							ac.calculatedImplicitHCount = 0;
						}
							
						ac.calculatedCharge = charge;
						atom.setValenceError(false);
						return;
					}
					atom.setValenceError(true);
					return;
				} else if (bonds[4] == 2 && bonds[1] == 1) {
					if (charge == 1) {
						ac.calculatedCharge = 1;
						ac.calculatedImplicitHCount = 1;
						atom.setValenceError(false);
						return;
					}
					atom.setValenceError(true);
				} else if (bonds[9] == 1) {
					ac.calculatedCharge = 0;
					ac.calculatedImplicitHCount = nH;
					atom.setValenceError(false);
					return;
				}
			} else if (bondCount == 4 && charge == 1 && radical == 0) {
				ac.calculatedCharge = 1;
				ac.calculatedImplicitHCount = 5 - electronCountInBonds / 2;
				atom.setValenceError(false);
				return;
			}

			// One bond, reached when no rule above returned: base 3 instead of 4.
			if (bondCount == 1) {
				nH = 3 + charge - radical - electronCountInBonds / 2;
				ac.calculatedCharge = charge;
				ac.calculatedImplicitHCount = nH;
				atom.setValenceError(false);
				return;
			}

			break;
		case SP3:
			// Uses the absolute charge, so +1 and -1 lower the count alike: e.g. a charged C with
			// one single bond gives 4 - 1 - 0 - 1 = 2.
			nH = 4 - (charge < 0 ? -charge : charge) - radical - electronCountInBonds / 2;

			if (nH < 0) {
				atom.setValenceError(true);
				return;
			}

			// Lead loses two hydrogens when at least two remain, e.g. one single bond gives 3,
			// then 1.
			if (atom.getAtno() == 82 && nH >= 2) {
				nH -= 2;
			}

			atom.setValenceError(false);
			ac.calculatedImplicitHCount = nH;
			ac.calculatedCharge = charge;
			return;
		case SP3D:
		// Expanded states, possible only above atomic number 10, fall back to the oxidation-state
		// table.
		case SP3D2:
			atom.setValenceError(checkOxStates(ac,atom,charge,radical));
			return;
		default:
			break;
		}
		atom.setValenceError(true);
	}

	/**
	 * Returns true (an error) unless charge + current implicit H + radicals equals one of the
	 * element's listed oxidation states. On a match the atom's own charge and implicit H count
	 * become the computed values. E.g. a neutral atom with 2 implicit hydrogens passes if 2 is
	 * listed.
	 */
	private static boolean checkOxStates(AtomClass ac, MolAtom atom, int charge, int radical) {
		int atNo = atom.getAtno();
		
		int impH = atom.getImplicitHcount();
		
		int oxState = charge + impH + radical;
		for (int i = 0; i < MolAtom.numoxstatesOf(atNo); i++) {
			if (oxState == MolAtom.oxstateOf(atNo, i)) {
				ac.calculatedCharge = charge;
				ac.calculatedImplicitHCount = impH;
				return false;
			}
		}
		return true;
	}

	/**
	 * SP3 by default; SP2 for any aromatic bond, or exactly one double bond and no triple bond; SP
	 * for two or more double bonds or any triple bond. Above atomic number 10, a
	 * single/double/triple order sum of 5 or 6 gives SP3D or SP3D2. No bonding electrons at atomic
	 * number 50 or more gives NONE.
	 */
	private static HybridisationState getCarbonFamilyHybridisationState(MolAtom atom, int electronCountInBonds, int[] bonds) {
		HybridisationState result = HybridisationState.SP3;
		if ((bonds[2] == 1 && bonds[3] == 0) || bonds[4] > 0) {
			result = HybridisationState.SP2;
		} else if (bonds[2] > 1 || bonds[3] > 0) { 
			result = HybridisationState.SP;
		}

		if (atom.getAtno() > 10) {
			if (bonds[1] + 2 * bonds[2] + 3 * bonds[3] == 5) {
				result = HybridisationState.SP3D;
			}

			if (bonds[1] + 2 * bonds[2] + 3 * bonds[3] == 6) {
				result = HybridisationState.SP3D2;
			}
		}

		if (electronCountInBonds == 0 && atom.getAtno() >= 50) {
			result = HybridisationState.NONE;
		}

		return result;
	}

	private static void checkBoronFamily(AtomClass ac) {
		MolAtom atom = ac.ma;

		int electronCountInBonds = getBondingElectronCount(atom);

		int charge = atom.getCharge();

		int radical = atom.getRadicalCount();

		HybridisationState hState = getBoronFamilyHybridisationState(atom, electronCountInBonds);
		
		switch (hState) {
		case NONE:
			atom.setValenceError(checkOxStates(ac,atom,charge,radical));
			return;
		case SP:
			if (radical != 0) {
				atom.setValenceError(true);
				return;
			}
			if (electronCountInBonds == 8) { //count as [B-](Y)(Y)
				if (charge == -1 || ac.chargeNotSet) {
					ac.calculatedCharge = -1;
					charge = -1;
				}
				// With the charge forced to -1 the count is -1 + 1 - 0 = 0; a set charge of 0
				// instead gives -1, which check reports.
				ac.calculatedImplicitHCount = -1 - charge - radical;
				atom.setValenceError(false);
				return;
			} else if (electronCountInBonds == 6) {
				if (charge != 0) {
					atom.setValenceError(true);
					return;
				}
				ac.calculatedImplicitHCount = 0;
				atom.setValenceError(false);
				return;
			}
			atom.setValenceError(true);
			return;
		case SP2:
			// Base valence 3: e.g. a neutral B with three single bonds gives 0, and a bare B gives
			// 3.
			int implHnum = 3 - electronCountInBonds / 2 - radical - charge;

			// The computed charge is not set on this path, so an unset charge is written back as
			// 0.
			ac.calculatedImplicitHCount = implHnum;

			// Aluminium (13) with one bond and a count of 2 is set to 0.
			if (atom.getAtno() == 13) {
				if (atom.getRealBondCount() == 1) {
					if (implHnum == 2) {
						ac.calculatedImplicitHCount = 0;
					}
				}
			}

			// An error only when radicals plus absolute charge exceed 3 or the count exceeds 4; a
			// negative count passes here and is flagged by check.
			int radCharge = radical + ((charge >  0) ? charge : (-charge));
			if (radCharge > 3 || ac.calculatedImplicitHCount > 4) {
				atom.setValenceError(true);
			} else {
				atom.setValenceError(false);
			}

			return;
		case SP3:
			// Four bonds must total 8 bonding electrons and form a radical-free -1 anion with no
			// hydrogens.
			if (electronCountInBonds == 8) {
				if (radical == 0 && (charge == -1 || ac.chargeNotSet)) {
					ac.calculatedCharge = -1;
					ac.calculatedImplicitHCount = 0;
					atom.setValenceError(false);
				} else {
					atom.setValenceError(true);
				}
			} else {
				atom.setValenceError(true);
			}
			return;
		default:
			break;
		}
		
		atom.setValenceError(true);
	}

	/**
	 * Maps bond count and bonding electrons to a state. Bare boron is SP2, and other bare atoms go
	 * to the oxidation-state table. Two bonds are SP2, except 8 electrons (SP) and more than 8
	 * (INVALID). One or three bonds are SP2 (one bond with 6 electrons is SP), and four are SP3.
	 * Other cases stay INVALID.
	 */
	private static HybridisationState getBoronFamilyHybridisationState(MolAtom atom, int electronCountInBonds) {
		HybridisationState result = HybridisationState.INVALID;

		int bondCount = atom.getRealBondCount();

		if (bondCount == 0 && electronCountInBonds == 0) {
			if (atom.getAtno() == 5) {
				result = HybridisationState.SP2;
			} else {
				result = HybridisationState.NONE;
			}
		} else if (bondCount == 1) {
			if (electronCountInBonds == 6) {
				result = HybridisationState.SP;
			} else {
				result = HybridisationState.SP2;
			}
		} else if (bondCount == 2) {
			if (electronCountInBonds == 6) { // "B(Y)=Y"
				result = HybridisationState.SP2;
			} else if (electronCountInBonds == 8) { //[B-](Y)(Y)
				result = HybridisationState.SP;
			} else if (electronCountInBonds > 8) {
				result = HybridisationState.INVALID;
			} else {//B(Y)(Y)
				result = HybridisationState.SP2;
			}
		} else if (bondCount == 3) {
			result = HybridisationState.SP2;
		} else if (bondCount == 4) {
			result = HybridisationState.SP3;
		}

		return result;
	}

	/**
	 * Accepts, with no hydrogens, only a bare +2 ion, a neutral atom with 4 bonding electrons, a
	 * bare neutral atom, and a bare neutral atom with radical count 2.
	 */
	private static void checkAlkaliEarthMetal(AtomClass ac) {  
		MolAtom atom = ac.ma;

		int electronCountInBonds = getBondingElectronCount(atom);

		int charge = atom.getCharge();
		int radical = atom.getRadicalCount();
		if (electronCountInBonds == 0 && charge == 2 && radical == 0) {
			ac.calculatedCharge = 2;
			ac.calculatedImplicitHCount = 0;
			atom.setValenceError(false);
			return;
		} else if (electronCountInBonds == 4 && charge == 0 && radical == 0) {
			ac.calculatedCharge = 0;
			ac.calculatedImplicitHCount = 0;
			atom.setValenceError(false);
			return;
		} else if (electronCountInBonds == 0 && charge == 0 && radical == 0) {
			ac.calculatedCharge = 0;
			ac.calculatedImplicitHCount = 0;
			atom.setValenceError(false);
			return;
		} else if (electronCountInBonds == 0 && charge == 0 && radical == 2) {
			ac.calculatedCharge = 0;
			ac.calculatedImplicitHCount = 0;
			atom.setValenceError(false);
			return;
		}

		atom.setValenceError(true);
	}

	/**
	 * Column-1 rules, which also cover hydrogen (atomic number 1): a bare +1 ion, a bare neutral
	 * atom, a bare -1 hydrogen, one single bond, or a bare neutral radical. A bare neutral
	 * hydrogen becomes +1 when its charge is unset and is an error when the charge is set.
	 */
	private static void checkAlkaliMetal(AtomClass ac) {  
		MolAtom atom = ac.ma;

		int charge = atom.getCharge();
		int radical = atom.getRadicalCount();
		int electronCountInBonds = getBondingElectronCount(atom);

		if (electronCountInBonds == 0 && charge == 1 && radical == 0) {
			ac.calculatedCharge = 1;
			ac.calculatedImplicitHCount = 0;
			atom.setValenceError(false);
			return;
		} else if (electronCountInBonds == 0 && charge == 0 && radical == 0) {
			if (atom.getAtno() == 1) {
				if (ac.chargeNotSet) {
					ac.calculatedCharge = 1;
				} else if (charge != 1) {
					atom.setValenceError(true);
					return;
				}
			}else{
				ac.calculatedCharge = 0;
			}
			ac.calculatedImplicitHCount = 0;
			atom.setValenceError(false);
			return;
		} else if (electronCountInBonds == 0 && charge == -1 && atom.getAtno() == 1) {
			atom.setValenceError(false);
			return;
		} else if (electronCountInBonds == 2 && charge == 0 && radical == 0) {
			ac.calculatedCharge = 0;
			ac.calculatedImplicitHCount = 0;
			atom.setValenceError(false);
			return;
		} else if (electronCountInBonds == 0 && radical == 1 && charge == 0) {
			atom.setValenceError(false);
			return;
		}

		atom.setValenceError(true);
	}

	/**
	 * Twice the bond-order sum from twicesumbonds, plus two electrons per free attachment point.
	 * An attach value of 3 allows 2 points and any other nonzero value 1, less the bond orders
	 * toward atoms outside the attach parent Sgroup. E.g. attach 1 with no outside bonds adds 2.
	 * If those bonds exceed the points, the atom is flagged and Integer.MAX_VALUE is returned.
	 */
	private static int getBondingElectronCount(MolAtom atom) {
		int bondingElectronCount = atom.twicesumbonds(true, false);
		int atc = atom.getAttach();
		if (atc != 0) {
			atc = (atc == 3 ? 2 : 1) - getAttachSumBondOrders(atom); 
			if (atc < 0) {
				atom.setValenceError(true);
				return Integer.MAX_VALUE;
			}
		}
		return (2 * atc) + bondingElectronCount;
	}

	// returns the number of bonds for each bond type
	private static int[] getBonds(MolAtom ma) {
		// Indexed by MolBond type value, so bond types must lie in 0 to 14; callers read slots 1
		// to 4 and 9.
		int[] result = new int[15];

		int bondC = ma.getBondCount();
		for (int i = 0; i < bondC; i++) {
			MolBond mb = ma.getBond(i);

			// do not count bonds to '*' atoms
			if  (mb.getOtherAtom(ma).getAtno() == MolAtom.ANY)
				continue; 

			result[mb.getType()]++;
		}

		return result;
	}

	/**
	 * Sums the orders of bonds to atoms outside the atom's attach parent Sgroup, counting types 1
	 * to 3 by value and any other type as 1; gives 0 when there is no such Sgroup.
	 */
	private static int getAttachSumBondOrders(MolAtom atom) {
		int n = 0;
		Sgroup sg = atom.getAttachParentSgroup();

		if (sg != null) {
			for (int i = 0; i < atom.getBondCount(); i++) {
				MolBond b = atom.getBond(i);
				MolAtom other = b.getOtherAtom(atom);

				if (!sg.hasAtom(other)) {
					int t = b.getType();
					n += t > 0 && t <= 3 ? t : 1;
				}
			}
		}

		return n;
	}
}
