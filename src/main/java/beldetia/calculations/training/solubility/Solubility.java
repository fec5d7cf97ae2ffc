/*
 * Computes a numeric descriptor vector for one molecule from charge, polarizability, topology,
 * hydrogen-bond, surface, volume and microspecies plugins, plus two values from its surface
 * potential histogram. setMolecule stores a hydrogenized 3D copy and marks the result stale;
 * getDescriptors calculates only when stale and then returns the cached array.
 */
package beldetia.calculations.training.solubility;

import beldetia.calculations.VanDerWaalsVolume;
import beldetia.marvin.alignment.AlignmentException;
import beldetia.marvin.calculations.ChargePlugin;
import beldetia.marvin.calculations.HBDAPlugin;
import beldetia.marvin.calculations.MSAPlugin;
import beldetia.marvin.calculations.MajorMicrospeciesPlugin;
import beldetia.marvin.calculations.PolarizabilityPlugin;
import beldetia.marvin.calculations.TopologyAnalyserPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;

import java.util.logging.Level;
import java.util.logging.Logger;

public class Solubility{

	
	private double[] descriptors;
	private boolean calcNeeded;



	private double	nCharge=0,
	oCharge=0,
	hCharge=0,
	cCharge=0,
	noCharge=0,
	otherCharge=0,
	charge=0,
	chargeNeg=0,
	chargePos=0,
	nPol=0,
	oPol=0,
	hPol=0,
	cPol=0,
	volume=0,
	mw=0,
	pol=0,
	hAcc=0,
	hDon=0,
	bondC=0,
	rotBondC=0,
	chainBonds=0,
	aliphaticBonds=0,
	szegedIndex=0,
	hararyIndex=0,
	atomCount=0,
	ringAtoms=0,
	aliphaticAtoms=0;

	private double vdwarea,
	sas,
	sasp,
	sasn,
	sash;
	private double surface_volume;
	private int microspecies;





	private Molecule origMol=null;
	private Molecule mol=null;
	private Histogram water=null;
	private double[] charges=null;
	private double[][] pointsOnSphere=null;


	private double selfIntegral=0;
	private double waterIntegral=0;





	public Solubility(){
		init();
	}


	public Solubility(Molecule mol){
		init();
		setMolecule(mol);
	}



	/**
	 * water is the reference histogram for descriptor 34; the 7000 sphere points are made once per
	 * instance and reused for every molecule.
	 */
	private void init(){
		water=Water.water;
		SpiralOnSphere sos=new SpiralOnSphere(7000);
		pointsOnSphere=sos.getPoints();
		calcNeeded=true;
		descriptors=new double[41];
	}





	/**
	 * Slots 1 to 8 hold absolute charge and polarizability sums for C, N, O and H in pairs, 9
	 * other atoms' absolute charge, 10 and 11 negative and positive charge; ratios divide by bond
	 * count, atom count, accessible area or volume, so a molecule with no bonds gives 0/0 = NaN in
	 * 16 to 18.
	 */
	private boolean calcDescriptors() throws PluginException, AlignmentException{
		
		if(mol==null){return false;}
		
		//init
		descriptors=new double[36];
		mol.hydrogenize(true);
		descriptors[0]=mol.getTotalCharge();


		ChargePlugin cp=new ChargePlugin();
		cp.setMolecule(mol);
		cp.run();
		PolarizabilityPlugin pp=new PolarizabilityPlugin();
		pp.setMolecule(mol);
		pp.run();
		for(int i=0;i<mol.getAtomCount();i++){
			double icharge=cp.getTotalCharge(i);
			double ipol=pp.getPolarizability(i);			
			// A missing computed charge falls back to the atom's own charge value.
			if(Double.isNaN(icharge)){icharge=mol.getAtom(i).getCharge();}
			if(mol.getAtom(i).getAtno()==6){
				descriptors[1]+=Math.abs(icharge);
				descriptors[2]+=Math.abs(ipol);
			}
			else if(mol.getAtom(i).getAtno()==7){
				descriptors[3]+=Math.abs(icharge);
				descriptors[4]+=Math.abs(ipol);
			}
			else if(mol.getAtom(i).getAtno()==8){
				descriptors[5]+=Math.abs(icharge);
				descriptors[6]+=Math.abs(ipol);
			}
			else if(mol.getAtom(i).getAtno()==1){
				descriptors[7]+=Math.abs(icharge);
				descriptors[8]+=Math.abs(ipol);
			}
			else{descriptors[9]+=Math.abs(icharge);}
			
			if(icharge<0){descriptors[10]+=icharge;}
			else{descriptors[11]+=icharge;}
		}
		descriptors[12]=descriptors[3]+descriptors[5];

		descriptors[13]=pp.getMolPolarizability();

		descriptors[14]=mol.getMass();


		TopologyAnalyserPlugin tap=new TopologyAnalyserPlugin();
		tap.setMolecule(mol);
		tap.run();
		descriptors[15]=tap.getBondCount();
		descriptors[16]=tap.getRotatableBondCount()/descriptors[15];
		descriptors[17]=tap.getChainBondCount()/descriptors[15];
		descriptors[18]=tap.getAliphaticBondCount()/descriptors[15];
		descriptors[19]=tap.getSzegedIndex();
		descriptors[20]=tap.getHararyIndex();
		descriptors[21]=tap.getAtomCount();
		descriptors[22]=tap.getRingAtomCount()/descriptors[21];
		descriptors[23]=tap.getAliphaticAtomCount()/descriptors[21];


		HBDAPlugin hbda=new HBDAPlugin();
		hbda.setMolecule(mol);
		hbda.run();
		descriptors[24]=hbda.getAcceptorAtomCount();
		descriptors[25]=hbda.getDonorAtomCount();



		MSAPlugin msa=new MSAPlugin();
		msa.setMolecule(mol);
		msa.setSurfaceAreaType(0);
		msa.run();
		descriptors[26]=msa.getSurfaceArea();

		msa=new MSAPlugin();
		msa.setMolecule(mol);
		msa.setSurfaceAreaType(1);
		msa.run();
		descriptors[27]=msa.getASA();
		descriptors[28]=msa.getASAPlus()/descriptors[27];
		descriptors[29]=msa.getASANegative()/descriptors[27];
		descriptors[30]=msa.getASAHydrophobic()/descriptors[27];


		VanDerWaalsVolume mv=new VanDerWaalsVolume();
		mv.setMolecule(mol);
		mv.run();
		descriptors[31]=mv.getVolume();
		
		descriptors[32]=descriptors[26]/descriptors[31];



		MajorMicrospeciesPlugin mmp=new MajorMicrospeciesPlugin();
		mmp.setMolecule(mol);
		mmp.run();
		descriptors[33]=mmp.getMicrospeciesCount();
		
		
		
		
		HistogramCreator hc=new HistogramCreator();
		hc.setMolecule(mol);
		hc.setPoints(pointsOnSphere);
		if(charges!=null){
			if(charges.length != mol.getAtomCount()){
				hc.setCharges(charges);
			}
		}
		// A histogram error is passed on like the other plugin errors, so no descriptors are
		// returned with 34 and 35 left at zero.
		try {
			// The histogram is smoothed, scaled to unit Euclidean length and then by its overlap
			// with water, so descriptor 34 sums the squared bin differences between it and water.
			Histogram molHist=hc.create();
			// smooth returns false for fewer than 11 bins, and the unsmoothed histogram is used.
			molHist.smooth();

			molHist.euklNorm();
			Histogram molHist2=molHist.clone();
			Histogram mirror=molHist.clone();

			double scalar=molHist.scalar(water);
			molHist.multiply(scalar);
			Histogram diff=molHist.di(water);

			// Descriptor 35 is the same squared difference taken against the histogram's own
			// mirror image, scaled by their overlap.
			mirror.mirror();
			scalar=molHist2.scalar(mirror);
			mirror.multiply(scalar);
			Histogram selfDiff=mirror.di(molHist2);



			descriptors[34]=diff.squareInt();

			descriptors[35]=selfDiff.squareInt();


		} catch (PluginException e) {
			e.printStackTrace();
			throw e;
		}




		calcNeeded=false;
		return true;
	}




	/**
	 * The original is kept as given; work is done on a clone with explicit hydrogens, with 3D
	 * coordinates generated when it has fewer than 3 dimensions.
	 */
	public void setMolecule(Molecule m){
		origMol=m;
		mol=m.cloneMoleculeWithDocument();
		mol.hydrogenize(true);
		if(mol.getDim()<3){mol.clean(3, null);}
		calcNeeded=true;
	}


	public double[] getDescriptors(Molecule m) {
		setMolecule(m);
		return getDescriptors();
	}

	/**
	 * With no molecule set, the zero array from init comes back; plugin errors are logged and
	 * rethrown unchecked. The returned array is the cached one itself.
	 */
	public double[] getDescriptors() {
		if (calcNeeded) {
			try {
				calcDescriptors();
			} catch (PluginException ex) {
				Logger.getLogger(Solubility.class.getName()).log(Level.SEVERE, null, ex);
				throw new RuntimeException(ex);
			} catch (AlignmentException ex) {
				Logger.getLogger(Solubility.class.getName()).log(Level.SEVERE, null, ex);
				throw new RuntimeException(ex);
			}
		}
		return descriptors;
	}
}
