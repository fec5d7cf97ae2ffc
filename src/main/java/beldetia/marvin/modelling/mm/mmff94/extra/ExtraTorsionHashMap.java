/*
 * Generates torsion parameters for an i-j-k-l quadruple from the atom types of the central atoms j
 * and k and from empirical per-element constants U and V. getParams runs an ordered cascade, and
 * the first rule that matches returns. The rules are: a linear centre, an aromatic pair,
 * multiplicity 2, a four-coordinated atom beside an unsaturated one, a single bond with resonance,
 * an O/S pair, then a default. Rules 1 to 6 set only V2 or nothing, and the default sets only V3.
 * V1 stays zero throughout. xmlImport reads nothing.
 */
package beldetia.marvin.modelling.mm.mmff94.extra;

import beldetia.core.util.BondTable;
import beldetia.marvin.modelling.mm.mmff94.FFComponentProvider;
import beldetia.marvin.modelling.mm.mmff94.FFProvider;
import beldetia.marvin.modelling.mm.mmff94.FFProviderHM;
import beldetia.marvin.modelling.mm.mmff94.TorsionParameters;
import beldetia.marvin.modelling.mm.mmff94.XMLParser;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;

public class ExtraTorsionHashMap extends FFProviderHM {

	/**
	 * Type properties, queried by atom type number rather than by atom index.
	 */
	private AtomTypeProperties p;
		
	public ExtraTorsionHashMap(FFProvider.FFProviderTools ffpt) {
		super(ffpt);
		p=ffpt.getAtomTypeProp();
	}
	
	@Override
	public void xmlImport(XMLParser xml) {
	}
	
	@Override
	public FFComponentProvider getParams(int[] atomindeces) {

		int i = ffpt.getAtomType(atomindeces[0]);
		int j = ffpt.getAtomType(atomindeces[1]);
		int k = ffpt.getAtomType(atomindeces[2]);
		int l = ffpt.getAtomType(atomindeces[3]);
		
		// Atomic numbers select the empirical constants and drive the periodic-row and element
		// checks.
		int Zj = ffpt.getInputMolecule().getAtom(atomindeces[1]).getAtno();
		int Zk = ffpt.getInputMolecule().getAtom(atomindeces[2]).getAtno();

		// empirical torsion parameters of the central atoms
		double Uj=AtomTypeProperties.getEmpTorsPar(Zj)[0];
		double Uk=AtomTypeProperties.getEmpTorsPar(Zk)[0];
		double Vj=AtomTypeProperties.getEmpTorsPar(Zj)[1];
		double Vk=AtomTypeProperties.getEmpTorsPar(Zk)[1];
		
		// These are the defaults, which only some branches override.
		double pbo=0.3,beta=6.0;

		TorsionParameters torp=new TorsionParameters(ffpt);
		torp.setI(i);
		torp.setJ(j);
		torp.setK(k);
		torp.setL(l);
		torp.setSource("extra torsion");
		
		// Every branch that returns early without setting a value yields an all-zero torsion.
		torp.setV1(0.0);		torp.setV2(0.0);		torp.setV3(0.0);

		//1 (j or k is linear)
		if (p.getLin(j)==1 || p.getLin(k) ==1) {
			return torp;
		}

		
		
		//2 (j and k are aromatic)
		if (p.getArom(j)==1 && p.getArom(k)==1) {
			// With equal U and no pilp on either atom, pbo is 0.5 and beta is 6, so V2 = 6*0.5*U =
			// 3U.
			if (p.getPilp(j)==0 && p.getPilp(k)==0) {
				pbo=0.5;
			}
			if (p.getVal(j)==3 && p.getVal(k)==4 ||
				p.getVal(j)==4 && p.getVal(k)==3 ) {
				beta=3.0;
			}
			
			torp.setV2(beta*pbo*Math.sqrt(Uj*Uk));
			return torp;
		}
		
		
		
		
		//3 (j or k has mltb 2)
		if (p.getMltb(j)==2 || p.getMltb(k)==2) {
			// One atom with multiplicity 2 gives pbo 0.4, and both give 1.0, so with equal U, V2 =
			// 6U.
			pbo=0.4;
			if (p.getMltb(j)==2 && p.getMltb(k)==2) {
				pbo=1.0;
			}
			torp.setV2(beta*pbo*Math.sqrt(Uj*Uk));
			return torp;
		}

		
		
		//4 (one of j and k is four-coordinated and the other is unsaturated)
		if (p.getCrd(j)==4 && p.getCrd(k)==3 && (p.getVal(k)==4 || p.getVal(k)==34)) {
			return torp;
		}
		if (p.getCrd(j)==4 && p.getCrd(k)==3 && p.getMltb(k)!=0) {
			return torp;
		}
		if (p.getCrd(j)==4 && p.getCrd(k)==2 && (p.getVal(k)==3 || p.getMltb(k)!=0)) {
			return torp;
		}
		if (p.getCrd(k)==4 && p.getCrd(j)==3 && (p.getVal(j)==4 || p.getVal(j)==34)) {
			return torp;
		}
		if (p.getCrd(k)==4 && p.getCrd(j)==3 && p.getMltb(j)!=0) {
			return torp;
		}
		if (p.getCrd(k)==4 && p.getCrd(j)==2 && (p.getVal(j)==3 || p.getMltb(j)!=0)) {
			return torp;
		}
		// Rules 5 and 6 apply only when neither centre is four-coordinated, and otherwise the
		// default follows.
		if (p.getCrd(j)!=4 && p.getCrd(k)!=4) {
			//5 (rotation about J-K single bond)
			BondTable btab=ffpt.getInputMolecule().getBondTable();
			MolBond bond = ffpt.getInputMolecule().getBond(btab.getBondIndex(atomindeces[1],atomindeces[2]));
			if (bond.getType()==1 &&
				(p.getMltb(j)!=0 && p.getMltb(k)!=0 ||
				 p.getMltb(j)!=0 && p.getPilp(k)!=0 ||
				 p.getPilp(j)!=0 && p.getMltb(k)!=0)) {
				// When both centres have pilp 1, the barrier is zero.
				if (p.getPilp(j) ==1 && p.getPilp(k) ==1) {
					return torp;
				}

				// in resonance
				if (p.getPilp(j) != 0 && p.getMltb(k) != 0) {
					// Both this branch and the mirrored one below use beta 6.0.
					beta=6.0;
					// The j-pilp test comes first, so a pair that meets both mirrored conditions
					// takes this branch.
					if (p.getMltb(j) == 1) {
						pbo=0.5;
					} else if (MolAtom.getRow(Zj) == 2 && MolAtom.getRow(Zk) == 2) {
						pbo = 0.3;
					} else {
						pbo = 0.15;
					}
					torp.setV2(beta*pbo*Math.sqrt(Uj*Uk));
					return torp;
				}
				if (p.getPilp(k) != 0 && p.getMltb(j) != 0) {
					if (p.getMltb(k) == 1) {
						pbo=0.5;
					} else if (MolAtom.getRow(Zj) == 2 && MolAtom.getRow(Zk) == 2) {
						pbo = 0.3;
					} else {
						pbo = 0.15;
					}
					torp.setV2(beta*pbo*Math.sqrt(Uj*Uk));
					return torp;
				}
				// This does not apply to a carbon-carbon pair, which falls through to pbo 0.15.
				if ( (p.getMltb(j)==1 || p.getMltb(k)==1) && !(Zj==6 && Zk==6) ) {
					pbo=0.4;
					torp.setV2(beta*pbo*Math.sqrt(Uj*Uk));
					return torp;
				}
				pbo=0.15;
				torp.setV2(beta*pbo*Math.sqrt(Uj*Uk));
				return torp;
			}

			//6 (j and k are both O or S)
			if ((Zj==8 || Zj==16) && (Zk==8 || Zk==16)) {// W = 2 for O, 8 for S
				double Wj=2.0,Wk=2.0;
				if (Zj==16) Wj=8.0;
				if (Zk==16) Wk=8.0;
				// For an O-S pair, V2 = -sqrt(2*8) = -4.
				torp.setV2(- Math.sqrt(Wj*Wk));
				return torp;
			}
		}
		
		
		//7 (default)
		torp.setV3(Math.sqrt(Vj*Vk)/((p.getCrd(j)-1.0)*(p.getCrd(k)-1.0)));
		return torp;

	}

}
