/*
 * Builds a histogram of the electrostatic potential over a molecule's surface. For each atom,
 * points on a sphere of its van der Waals radius are kept when no neighbouring atom's sphere
 * contains them, and each kept point adds its potential, summed as charge over distance across all
 * atoms, weighted by its share of the sphere's area. Bins are 0.001 wide.
 */
package beldetia.calculations.training.solubility;

import beldetia.calculations.Charge;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;

public class HistogramCreator {

	private Molecule mol=null;
	private double[] charges=null;
	private double[][] points=null;
	private final int pointNum=10000;

	public HistogramCreator(){}

	public HistogramCreator(Molecule m){
		mol=m.cloneMoleculeWithDocument();
	}


	public void setPoints(double[][] p){
		points=p;
	}

	/**
	 * Refuses molecules with implicit hydrogens or a charge count differing from the atom count; a
	 * molecule must be set first.
	 */
	public boolean setCharges(double[] charges) {
		if(mol.hasImplicitH()){
			return false;
		}
		if(mol.getAtomCount()!=charges.length){return false;}

		this.charges=charges;
		return true;
	}

	public boolean setMolecule(Molecule m){
		mol=m.cloneMoleculeWithDocument();
		return true;
	}

	/**
	 * Charges are recomputed on each call, replacing any given to setCharges; the default sphere
	 * points are made once and then reused.
	 */
	public Histogram create(){
		Histogram hist=new Histogram(0.001);
		Charge c=new Charge();
		c.setMolecule(mol);
		c.criticalError=false;
		c.calcCharges();
		charges=new double[mol.getAtomCount()];
		for(int i=0;i<mol.getAtomCount();i++){
			charges[i]=c.getTotalCharge(i);
		}



		if(points==null){
			SpiralOnSphere sos=new SpiralOnSphere(pointNum);
			points=sos.getPoints();
		}
		int[][] neigbourAtoms=setNeighbourAtoms();
		MolAtom[] mas=mol.getAtomArray();
		for(int i=0;i<mas.length;i++){
			MolAtom ma=mas[i];

			double x=ma.getX();
			double y=ma.getY();
			double z=ma.getZ();

			MolAtom probe=new MolAtom(0);
			double radius=PeriodicSystem.getVanDerWaalsRadius(ma.getAtno());
			// Weight per point is sphere surface over pointNum, and pointNum is used even when
			// setPoints supplies a different count.
			double surfacePerPoint=4*Math.PI*Math.pow(radius, 2)/pointNum;

			for(int j=0;j<points.length;j++){
				probe.setXYZ(x+points[j][0]*radius,y+points[j][1]*radius,z+points[j][2]*radius);
				if(surfacePoint(probe,i,neigbourAtoms)){
					double surfaceCharge=surfaceCharge(probe,charges);
					HistogramValue ca=new HistogramValue(surfaceCharge,surfacePerPoint);
					hist.add(ca);
				}
			}
		}
		hist.ready();

		return hist;
	}



	/**
	 * Only atoms in the neighbour row are tested, up to its -1 end mark.
	 */
	private boolean surfacePoint(MolAtom probe, int atom, int[][] neighbourAtoms) {
		MolAtom[] mas=mol.getAtomArray();
		for(int i=0;i<neighbourAtoms[atom].length && neighbourAtoms[atom][i]>=0;i++){
			MolAtom ma=mas[neighbourAtoms[atom][i]];
			double dist=PeriodicSystem.getVanDerWaalsRadius(ma.getAtno());
			if(distance(ma,probe)<dist){
				return false;
			}
		}
		return true;
	}


	/**
	 * NaN charges are reported but still summed, so they make the result NaN.
	 */
	private double surfaceCharge(MolAtom probe, double[] charges) {
		double cPot=0;
		MolAtom[] mas=mol.getAtomArray();
		for(int i=0;i<mas.length;i++){
			MolAtom ma=mas[i];
			if(Double.isNaN(charges[i])){
				System.err.println(i+"th atom has nan charge in "+mol.toFormat("smi"));
			}
			cPot+=charges[i]/distance(probe,ma);
		}
		if(Double.isNaN(cPot)){
			System.err.println("an atom has nan cpot in "+mol.toFormat("smi"));
		}
		return cPot;
	}





	/**
	 * Row i lists atoms within vdW(j) plus 1.1 times vdW(i) of atom i, ended by -1; rows hold n+1
	 * slots so a row listing every other atom still fits the mark. Example: radius 1.5 for i and
	 * 1.2 for j give a cutoff of 2.85.
	 */
	private int[][] setNeighbourAtoms(){
		MolAtom[] mas=mol.getAtomArray();
		int[][] neighbourAtoms=new int[mas.length][];
		for(int i=0;i<mas.length;i++){
			neighbourAtoms[i]=new int[mas.length+1];
			MolAtom ma=mas[i];
			int nNum=0;
			for(int j=0;j<mas.length;j++){
				if(i!=j){
					MolAtom ma2=mas[j];
					double vdW= PeriodicSystem.getVanDerWaalsRadius(ma2.getAtno())+PeriodicSystem.getVanDerWaalsRadius(ma.getAtno())*1.1;
					if(distance(ma,ma2)<=vdW){
						neighbourAtoms[i][nNum]=j;
						nNum++;
					}
				}
			}
			neighbourAtoms[i][nNum]=-1;

		}
		return neighbourAtoms;
	}


	private double distance(MolAtom ma1, MolAtom ma2){
		double x=ma1.getX()-ma2.getX();
		double y=ma1.getY()-ma2.getY();
		double z=ma1.getZ()-ma2.getZ();
		return Math.sqrt(x*x+y*y+z*z);
	}

}
