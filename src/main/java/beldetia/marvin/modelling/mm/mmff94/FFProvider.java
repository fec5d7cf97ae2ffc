package beldetia.marvin.modelling.mm.mmff94;

import beldetia.common.util.IntVector;
import beldetia.core.util.BondTable;
import beldetia.marvin.io.formats.smiles.SmilesImport;
import beldetia.marvin.modelling.linalg.internals.InternalCoordinate;
import beldetia.marvin.modelling.linalg.internals.InternalCoordinateSystem;
import beldetia.marvin.modelling.mm.mmff94.extra.AtomTypeProperties;
import beldetia.marvin.modelling.mm.mmff94.extra.ExtraAngleHashMap;
import beldetia.marvin.modelling.mm.mmff94.extra.ExtraBondHashMap;
import beldetia.marvin.modelling.mm.mmff94.extra.ExtraBondParameters;
import beldetia.marvin.modelling.mm.mmff94.extra.ExtraStretchBendHashMap;
import beldetia.marvin.modelling.mm.mmff94.extra.ExtraTorsionHashMap;
import beldetia.marvin.modelling.struc.Substructure3DSearch;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.io.InputStream;
import java.util.BitSet;
import java.util.Collections;
import java.util.Vector;

public class FFProvider
{
	
	private InternalCoordinateSystem ics; // internal coordinate system
	private FFAtomTypeArray ata; // atom typer
	private AngleHashMap ahm;
	private BondHashMap bhm;
	private StretchBendHashMap sbhm;
	private TorsionHashMap thm;
	private OutOfPlaneHashMap oophm;
	private VanDerWaals vdw;
	private Charges q;
	
	private Molecule inputMolecule;
	
	private FFProviderTools ffpt;

	/** MoleculeTypeCharge - atomtypes and formal charges of the input molecule's atoms are storaged here. */
	private MoleculeTypeCharge mtc;

    private AtomTypeProperties atp;
    
    
    public FFProviderTools getFFProviderTools() { return ffpt; }

    private Vector<MMFFComponent> allComponents = new Vector<MMFFComponent>();

	private BitSet enabledEnergyComponent;
	
	Molecule getInputMolecule()
	{
		return inputMolecule;
	}
	
	public void setInputMolecule(Molecule inputMolecule) throws MMFF94Exception
	{
		this.inputMolecule = inputMolecule;
		ics = new InternalCoordinateSystem();
		// The atom types must be known before charges and components are built, since every
		// parameter lookup below goes through ffpt.getAtomType. readParameters must have run
		// first, or ata, q and the hash maps are null.
		mtc = ata.getMoleculeProp(inputMolecule);
		if (mtc.allTypeIsValid()) {
			q.getPartialAtomCharges();
			getAllComponents();
		} else {
			throw new MMFF94Exception("Missing atomtype!");
		}
	}
	  
	private int[] getAtomTypes()
	{
		return mtc.getMolAtomTypes();
	}
	  
	private double[] getFCharges()
	{
		return mtc.getMolFormalCharges();
	}
	
	Vector<MMFFComponent> usedComponents = new Vector<MMFFComponent>();
	
	
	public Vector<MMFFComponent> getUsedComponents()
	{
		usedComponents.clear();
		// Cardinality 7 means every one of the bits 0..6 set in the constructor is on, so the
		// whole list is copied without per-type filtering. The copy needs setSize first, because
		// Collections.copy requires the destination to be at least as long as the source.
		if(enabledEnergyComponent.cardinality() == 7){
			usedComponents.setSize(allComponents.size());
			Collections.copy(usedComponents , allComponents);
		}else{
			for (int i = 0; i < allComponents.size(); i++) {
				MMFFComponent c = allComponents.get(i);
				if (ffpt.isEnabled(c.getType())) {
					usedComponents.add(c);
				}
			}
		}
		return usedComponents;
	}

	private Vector<MMFFComponent> getAllComponents() throws MMFF94Exception
	{
		int at;
		allComponents.clear();
		// setM only stores the molecule's coordinates; the internal coordinates are built with these
		// settings when getInternalCoordinates is first called below. A linear-angle limit of PI
		// leaves no bend treated as linear here; AngleParameters picks the linear form from the
		// angle's reference value.
		ics.setCosAngleEnabled(true);
		ics.setM(inputMolecule);
		ics.setLinearBondAngleLimit(Math.PI);
		
		InternalCoordinate[] intCoords = ics.getInternalCoordinates();
		for(int i = 0;i < intCoords.length; i++){
			int[] atomIndeces = intCoords[i].getAtomIndeces();
			switch (intCoords[i].getType()) {
				case 1: // bond stretch
					if(bhm.getParams(atomIndeces) != null){
						allComponents.add(bhm.getParams(atomIndeces).getComponent(intCoords[i] ));
					}else{
						throw new MMFF94Exception("This bond parameter is not specified! Indeces: "+atomIndeces[0] + " " + atomIndeces[1]);
					}
					break;
				case 2: // angle bend
					at = ffpt.getAngleType(atomIndeces);
					allComponents.add(ahm.getParams(at, atomIndeces).getComponent(intCoords[i]));
					break;
					

				case 6: // angle bend
					at = ffpt.getAngleType(atomIndeces);
					allComponents.add(ahm.getParams(at, atomIndeces).getComponent(intCoords[i]));
					break;
					
				case 3: // torsion
					int torsType = ffpt.getTorsionType(atomIndeces);
					if(thm.getParams(torsType, atomIndeces) != null){
						allComponents.add(thm.getParams(torsType, atomIndeces).getComponent(intCoords[i]));
					}else{
						// A torsion with no parameter is dropped from the coordinate system
						// instead of failing. A missing bond or stretch-bend parameter, by
						// contrast, raises MMFF94Exception.
						ics.removeInternalCoordinate(intCoords[i]);
					}
					break;
					
				case 4: // out-of-plane bend
					if (oophm.getParams(atomIndeces) != null){
						allComponents.add(oophm.getParams(atomIndeces).getComponent(intCoords[i]));
					} else if(oophm.getParams(0 , ffpt.getAtomType(atomIndeces[1]),0,0) != null){
						allComponents.add(oophm.getParams(0 , ffpt.getAtomType(atomIndeces[1]),0,0).getComponent(intCoords[i]));
					} else {
						ics.removeInternalCoordinate(intCoords[i]);
					}
					break;
				default:
					ics.removeInternalCoordinate(intCoords[i]);
					break;
			}
		}
		// Stretch-bend terms are built from the angle coordinates that are left after the first
		// pass.
		InternalCoordinate[] ic = ics.getInternalsForType(2);
		for(int i = 0; i < ic.length; i++){
			int sbt = ffpt.getStretchBendType(ic[i].getAtomIndeces());
			if(sbhm.getParams(sbt, ic[i].getAtomIndeces()) != null){
                int[] ai = ic[i].getAtomIndeces();
                int[][] ctab = ffpt.getInputMolecule().getCtab();
                // Only for an angle inside a three-membered ring made entirely of carbons, each
                // with four neighbours, is the stretch-bend term skipped, although its parameter
                // exists.
                if (ffpt.getRing(ai).length == 3
						&& ffpt.getInputMolecule().getAtom(ai[0]).getAtno() == 6
						&& ffpt.getInputMolecule().getAtom(ai[1]).getAtno() == 6
						&& ffpt.getInputMolecule().getAtom(ai[2]).getAtno() == 6
						&& ctab[ai[0]].length == 4
						&& ctab[ai[1]].length == 4
						&& ctab[ai[2]].length == 4) {
                	// three-membered ring of four-connected carbons: no stretch bend term
                }else{
                	allComponents.add(sbhm.getParams(sbt, ic[i].getAtomIndeces()).getComponent(ic[i]));
                }
			}else{
				throw new MMFF94Exception("A stretch bend parameter is not specified!");
			}
		}
		// Charges and van der Waals are added last as whole-molecule components, after all the
		// internal-coordinate terms.
		allComponents.add(q);
		allComponents.add(vdw);
		
		return allComponents;
	}
	
	public void readParameters(InputStream in) throws MMFF94Exception
	{
		XMLParser xml = new XMLParser(in);
		ata = new FFAtomTypeArray(xml);
		
		// Every map gets ffpt so that it can query atom types and the molecule later. Each map reads
		// its own sections from the parser by name, so the import order does not depend on the
		// order of the parameter file's sections. The extra torsion map reads none: it derives its
		// parameters from the empirical rules.
		ahm = new AngleHashMap(ffpt);
		ahm.xmlImport(xml);
		
		bhm = new BondHashMap(ffpt);
		bhm.xmlImport(xml);
		
		sbhm = new StretchBendHashMap(ffpt);
		sbhm.xmlImport(xml);
		
		thm = new TorsionHashMap(ffpt);
		thm.xmlImport(xml);
		
		oophm = new OutOfPlaneHashMap(ffpt);
		oophm.xmlImport(xml);
		
		atp = new AtomTypeProperties(xml);
		
		function = new FFFunctions();
		
		extrasbhm = new ExtraStretchBendHashMap(ffpt);
		extrasbhm.xmlImport(xml);
		sbhm.setExtraComponentProviderHM(extrasbhm);
		
		extrabhm = new ExtraBondHashMap(ffpt);
		extrabhm.xmlImport(xml);
		bhm.setExtraComponentProviderHM(extrabhm);
		
		extraahm = new ExtraAngleHashMap(ffpt);
		extraahm.xmlImport(xml);
		ahm.setExtraComponentProviderHM(extraahm);
		
		extrathm = new ExtraTorsionHashMap(ffpt);
		thm.setExtraComponentProviderHM(extrathm);
		
		vdw = new VanDerWaals(ffpt);
		vdw.readParameters(xml);
		
		q = new Charges(ffpt);
		q.readParameters(xml);
	}
	
	private FFFunctions function;
	
	private ExtraStretchBendHashMap extrasbhm;
	private ExtraBondHashMap extrabhm;
	private ExtraAngleHashMap extraahm;
	private ExtraTorsionHashMap extrathm;
	
	public FFProvider(){
		ffpt = new FFProviderTools();
		enabledEnergyComponent = new BitSet();
		// Bits 0..6 stand for the seven energy component types, and all are enabled by default.
		enabledEnergyComponent.set(0, 7);
	}
	
	/** 
	 * Additional functions for mmff need 
	 *
	 */
	public class FFProviderTools {
		
		void enableAllEnergyComp(){
			enabledEnergyComponent.set(0, 7);
			getUsedComponents();
		}
		
		BitSet getEnabledComponent(){
			return enabledEnergyComponent;
		}

		boolean isEnabled(int component) { return enabledEnergyComponent.get(component);}
		
		void enable(int component){
			enabledEnergyComponent.set(component , true);
			getUsedComponents();
		}
		
		void disable(int component){
			enabledEnergyComponent.set(component , false);
			getUsedComponents();
		}
		
		public FFFunctions getFunction(){return function;};
		
		@Deprecated
		boolean isMatch(String smiles, int[] targetAtoms){
			SmilesImport si = new SmilesImport();
			Molecule qm = new Molecule();
			try {
				si.readMol(smiles, qm);
			} catch (IOException e) {
				System.err.println("Cannot read smiles string!");
				e.printStackTrace();
			}
			Substructure3DSearch ss = new Substructure3DSearch();
			ss.setIgnoreCharge(true);
			ss.setIgnoreQueryProperties(false);
			ss.setIgnoreGeometryMatching(true,0);
			
			ss.setMolecules(qm, inputMolecule);
			
			// With fewer target atoms than query atoms, only the atoms that carry atom map 1 are
			// pinned. Both orderings of the two targets are tried, which assumes exactly two such
			// atoms. Otherwise the whole target set must match.
			if(targetAtoms.length<qm.getAtomCount()){
				int[] frozenAtoms1 = new int[qm.getAtomCount()];
				int[] frozenAtoms2 = new int[qm.getAtomCount()];
				//	************* check chem substructures matching	
				// the query atoms' atommap value have to be 1 (in the smiles code!) 
				// only these 2 atom will match, tried in both orders
				
				int k=0;
				for(int i=0;i<frozenAtoms1.length;i++){
					if(qm.getAtom(i).getAtomMap()==1){
						frozenAtoms1[i]=targetAtoms[k];
						frozenAtoms2[i]=targetAtoms[1-k++];
					}else{
						frozenAtoms1[i]=-1;
						frozenAtoms2[i]=-1;
					}
				}
				
				ss.setFrozenMatch(frozenAtoms1);
	
				
				boolean find1 = ss.findFirst();
				
				ss.setFrozenMatch(frozenAtoms2);
				
				boolean find2 = ss.findFirst();
				
				if(!(find1==true||find2==true)){
					return false;
				}else{
					return true;
				}
			}else{
				//*************  check geometrical substructures matching	
				// all atoms in the target substructure have to match with the query structure
				ss.restrictMatching(targetAtoms);
				
				if(ss.findFirst()){
					return true;
				}else{
					return false;
				}
			}
		}
		
		/**
		 * Count the full list of atomindeces from the atom centered mmff code smiles string.
		 * <br>The method can work only with mmff smiles code, in which the query atoms is atommapped 
		 * in the aom part of the smiles string.<br>
		 * This method only collects the neighbouring atoms of the initial target atoms, shell by shell,
		 * until at least queryAtomNr atoms are collected (returned in increasing index order).
		 * <br>Remember: this method does NOT check the smarts code
		 * @param initTargetAtoms
		 * @param queryAtomNr
		 * @return An array of atoms that corresponds to the mmff smiles code in the smarts
		 */
		public int[] getTargetAtoms(int[] initTargetAtoms, int queryAtomNr){
			int[][] connectionTable = inputMolecule.getCtab();
			BitSet bs = new BitSet(inputMolecule.getAtomCount());
			BitSet bsa = new BitSet(inputMolecule.getAtomCount());
			BitSet bsb = new BitSet(inputMolecule.getAtomCount());
			
			for (int i = 0; i < initTargetAtoms.length; i++) {
				bs.set(initTargetAtoms[i]);
				bsa.set(initTargetAtoms[i]);
			}
			// Grows the set one neighbour shell at a time until it holds at least queryAtomNr
			// atoms. If the molecule's connected fragment is smaller than queryAtomNr, the growth
			// stops with the whole fragment.
			while (bs.cardinality()<queryAtomNr) {
				System.out.println(bs.cardinality());
				// The neighbours of every frontier atom are collected first; the atoms not yet in
				// the set then become the next frontier.
				for (int i = bsa.nextSetBit(0); i >= 0; i = bsa.nextSetBit(i+1))
				{
					for (int j = 0; j < connectionTable[i].length; j++) {
						bsb.set(connectionTable[i][j]);
					}
				}
				bsb.andNot(bs);
				if (bsb.isEmpty()) {
					break;
				}
				bs.or(bsb);
				bsa.clear();
				bsa = (BitSet) bsb.clone();
				bsb.clear();
			}
			
			// The result is read off the BitSet, so it is in increasing atom-index order. The
			// initial target atoms are not kept at the front. For example, a seed {5, 2} growing
			// to {2, 5, 7} returns [2, 5, 7].
			int[] newTargetAtoms = new int[bs.cardinality()];
			int k = bs.nextSetBit(0);
			for (int i = 0; i < newTargetAtoms.length; i++) {
				newTargetAtoms[i] = k;
				k = bs.nextSetBit(k + 1);
			}
			return newTargetAtoms;
		}
		/**
		 * If the contained 3 or 4 atoms lie in a three- or four-membered rings 
		 * <br> or 
		 * if the outer 2 atoms lie in a five-membered ring
		 * , it will return 
		 * an integer array with the atom indeces of the ring. 
		 * <br>If the atoms do not form three- or four-membered rings of five members with the outer 2 atoms,
		 * it will be an array with length zero.
		 * @param atomIndeces
		 * @return
		 */
		public int[] getRing(int[] atomIndeces)
		{
			IntVector ring = new IntVector(atomIndeces);
			int[][] ctab = ffpt.getInputMolecule().getCtab();
			// Collects the neighbours of the first atom other than the second. The ring tests
			// below then look for a way back to atom 0 that does not go through atom 1.
			IntVector iv = new IntVector(ctab[atomIndeces[0]]);
			iv.removeElement(atomIndeces[1]);
			
			switch (atomIndeces.length) {
			case 3:
				// For an angle i-j-k, a direct i-k bond closes a three-membered ring. A common
				// neighbour of i and k other than j closes a four-membered ring, and that atom is
				// added.
				if (iv.contains(atomIndeces[2])) { // cyclopropane (3-membered ring)
					return ring.toArray();
				} else {
					for (int i = 0; i < ctab[atomIndeces[2]].length; i++) {
						if(iv.contains(ctab[atomIndeces[2]][i])){ // cyclobutane (4-membered ring)
							ring.add(ctab[atomIndeces[2]][i]);
							return ring.toArray();
						}
					}
				}
				break;
			case 4:
				// For a torsion i-j-k-l, a direct i-l bond gives a four-membered ring. An atom
				// bonded to both i and l, and not already in the torsion, gives a five-membered
				// ring.
				if (iv.contains(atomIndeces[3])) { // cyclobutane (4-membered ring)
					return ring.toArray();
				}
				for (int i = 0; i < ctab[atomIndeces[3]].length; i++) {
					if(iv.contains(ctab[atomIndeces[3]][i]) && !ring.contains(ctab[atomIndeces[3]][i])){ // cyclopentane (5-membered ring)
						ring.add(ctab[atomIndeces[3]][i]);
						return ring.toArray();
					}
				}
				break;
			default:
				break;
			}
			// If no ring is found the array is empty, so callers can test it by length alone.
			ring.clear();
			return ring.toArray();
		}
		
		@Deprecated
		public int getBondType( int[] atomIndeces){
			if (bhm.getParams(atomIndeces) instanceof ExtraBondParameters) {
				return 0;
			}
			BondParameters bp = (BondParameters) bhm.getParams(atomIndeces);
			if (!bp.isMultipleFFComponentProvider()) {
				return bp.getBt();
			} else {
				int bondType = 0;
				for (int i=0; i < bp.size(); i++) {
					String smiles = ((BondParameters)bp.getFFComponentProvider(i)).getSmiles();
					// Among alternatives, an entry with an empty SMILES is the default. A later
					// matching entry overrides an earlier one, because the loop keeps the last
					// hit.
					if ("".equals(smiles)) {
						bondType = ((BondParameters)bp.getFFComponentProvider(i)).getBt();
					} else if (ffpt.isMatch(smiles, atomIndeces)) {
						bondType = ((BondParameters)bp.getFFComponentProvider(i)).getBt();
					}
				}
				return bondType;
			}
		}
		public int getAngleType(int[] atomIndeces){
			int[] ijAtomIndeces = {atomIndeces[0],atomIndeces[1]};
			int[] jkAtomIndeces = {atomIndeces[1],atomIndeces[2]};
			int ijBondType =  getBondType(ijAtomIndeces);
			int jkBondType =  getBondType(jkAtomIndeces);
			int angleType = 0; 
			int ringSize = ffpt.getRing(atomIndeces).length;
			// In three- and four-membered rings, the bond-type sum 0, 1 or 2 is mapped to a
			// ring-specific angle type. For example, ring size 3 gives 3, 5 or 6, and ring size 4
			// gives 4, 7 or 8.
			if(ringSize == 3 || ringSize == 4){
				switch((ijBondType + jkBondType)){
				case 0:
					angleType = ringSize;
					break;
				case 1:
					angleType = 2*ringSize - 1;
					break;
				case 2:
					angleType = 2*ringSize;
					break;
				}
			}else	{					
				angleType = ijBondType + jkBondType;
			}
			return angleType;
		}
		public int getStretchBendType(int[] atomIndeces)		{
			// This reorders the caller's array in place, so atom 0 holds the lower atom type. With
			// equal end types, the single bond of type 1 is moved to the i-j side. Callers see the
			// swapped order.
			if(ffpt.getAtomType(atomIndeces[0]) > ffpt.getAtomType(atomIndeces[2])){
				int ii = atomIndeces[0];
				atomIndeces[0] = atomIndeces[2];
				atomIndeces[2] = ii; 
			}
			int[] ijAtomIndeces = {atomIndeces[0],atomIndeces[1]};
			int[] jkAtomIndeces = {atomIndeces[1],atomIndeces[2]};
			int ijBondType =  getBondType(ijAtomIndeces);
			int jkBondType =  getBondType(jkAtomIndeces);
			int ijkAngleType = getAngleType(atomIndeces);
			if(ffpt.getAtomType(atomIndeces[0]) == ffpt.getAtomType(atomIndeces[2]) 
					&& ijBondType == 0 && jkBondType == 1 ){
				int ii = atomIndeces[0];
				atomIndeces[0] = atomIndeces[2];
				atomIndeces[2] = ii; 
				ii = ijBondType;
				ijBondType = jkBondType;
				jkBondType = ii;
			}
			
			switch(ijkAngleType)
			{
			case 0:
				if(ijBondType == 0 && jkBondType == 0){
					return 0;
				}
				break;
			case 1:
				if(ijBondType == 1 && jkBondType == 0){
					return 1;
				}else if(ijBondType == 0 && jkBondType == 1){
					return 2;
				}
				break;
			case 2:
				if(ijBondType == 1 && jkBondType == 1){
					return 3;
				}
				break;
			case 3:
				if(ijBondType == 0 && jkBondType == 0){
					return 5;
				}
				break;
			case 4:
				if(ijBondType == 0 && jkBondType == 0){
					return 4;
				}
				break;
			case 5:
				if(ijBondType == 1 && jkBondType == 0){
					return 6;
				}else if(ijBondType == 0 && jkBondType == 1){
					return 7;
				}
				break;
			case 6:
				if(ijBondType == 1 && jkBondType == 1){
					return 8;
				}
				break;
			case 7:
				if(ijBondType == 1 && jkBondType == 0){
					return 9;
				}else if(ijBondType == 0 && jkBondType == 1){
					return 10;
				}
				break;
			case 8:
				if(ijBondType == 1 && jkBondType == 1){
					return 11;
				}
				break;
				
			}
			// -1 means no base stretch-bend type applies to this combination of angle type and
			// bond types.
			return -1; // No base stretch bend type exist
		}

		public int getTorsionType(int[] atomIndeces){
			
			int[] ijAtomIndeces = {atomIndeces[0],atomIndeces[1]};
			int[] jkAtomIndeces = {atomIndeces[1],atomIndeces[2]};
			int[] klAtomIndeces = {atomIndeces[2],atomIndeces[3]};
			
			int ijBondType =  getBondType(ijAtomIndeces);
			int jkBondType =  getBondType(jkAtomIndeces);
			int klBondType =  getBondType(klAtomIndeces);
			
			BondTable btab = getInputMolecule().getBondTable();
			int[] ring = getRing(atomIndeces);
			boolean r = false;
			// Only ring atoms before the last entry are checked for atom type 1. For a
			// five-membered ring, the last entry is the atom that closes the ring.
			for (int i = 0; i < ring.length-1; i++) {
				if(ffpt.getAtomType(ring[i]) == 1) r=true;
			}
			
			int torsionType = 0;
			
			
			if(jkBondType == 1){
				torsionType = 1;
				
			}
			if(jkBondType == 0 && (ijBondType == 1 || klBondType == 1)){
				torsionType = 2;
				if(getInputMolecule().getBond(btab.getBondIndex(atomIndeces[1], atomIndeces[2])).getType() != 1){
					torsionType = 0;
				}
				
			}
			// A four-membered ring overrides the bond-based torsion types, except when all four
			// atoms have type 22.
			if(ring.length == 4){ // four-membered ring
				torsionType = 4;
				if( ffpt.getAtomType(atomIndeces[0]) == 22 
						&& ffpt.getAtomType(atomIndeces[1]) == 22
						&& ffpt.getAtomType(atomIndeces[2]) == 22
						&& ffpt.getAtomType(atomIndeces[3]) == 22 ){
					torsionType = 0;
				}
			}
			// Five-membered rings take type 5 only if a ring atom has type 1. The later checks
			// then override it in turn, with the jk bond of type 1 applied last.
			if(ring.length == 5 && r == true){ 
				torsionType = 5; // five-membered ring
				if(jkBondType == 0 && (ijBondType == 1 || klBondType == 1)){
					torsionType = 2;
				}
				if(getInputMolecule().getBond(btab.getBondIndex(atomIndeces[1], atomIndeces[2])).getType() != 1){
					torsionType = 5;
				}
				if(jkBondType == 1 ){
					torsionType = 1;
				}
			}
	
			return torsionType;
		}
		
        public BondHashMap getBondHashMap() { return bhm ; }

        public AngleHashMap getAngleHashMap() { return ahm ; }
        
        public AtomTypeProperties getAtomTypeProp() { return atp ; }
        
        // getter methods for different informations
        
        public int getAtomType(int atomindex) { return getAtomTypes()[atomindex]; }
                
        public double getFCharge(int atomindex) { return getFCharges()[atomindex]; }
        
        public Molecule getInputMolecule() { return inputMolecule; }

        //---
        public InternalCoordinateSystem getInternalCoordinateSystem()
		{
			return ics;
		}

		public String getAtomTypeLabel(int idx)
        {
            return atp.getLabel(getAtomType(idx));
        }

		/**
		 * Returns the partial charges from Charges component
		 * @return Returns the partial charges from Charges component
		 */
        public double[] getPartAtomCharges() { return q.getPartialAtomCharges(); }
		
        //---

        public double getElectr_E(int a1, int a2) { return q.getE(a1,a2); }
        
        public double getElectr_dE(int a1, int a2) { return q.getdE(a1,a2); }

        public double getVDW_E(int a1, int a2) { return vdw.getE(a1,a2); }
        
        public double getVDW_dE(int a1, int a2) { return vdw.getdE(a1,a2); }
		
		//--
	    public double getEqBondLength(int atomIdx1, int atomIdx2)
	    {
			int[] atomIndeces = {atomIdx1,atomIdx2};
			FFComponentProvider bpx = bhm.getParams(atomIndeces);
			if(bpx instanceof ExtraBondParameters ){
				return ((ExtraBondParameters)bpx).getR0();
			}else{
				BondParameters bp = (BondParameters) bhm.getParams(atomIndeces);
				if (!bp.isMultipleFFComponentProvider()) {
					return bp.getR0();
				}else{
					// A parameter entry with several alternatives gets its equilibrium length from
					// the optimal values for these specific atoms.
					return bp.getOptimalValues(atomIndeces)[0];
				}
			}
	    }
	    
	    private boolean crdChanged;
	    	    
	    boolean isCrdChanged() { return crdChanged; }
	    
	    void setCrdChanged(boolean crdChanged) { this.crdChanged = crdChanged; }

		
	}
	
}
