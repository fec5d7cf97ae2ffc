package beldetia.marvin.modelling.newmd;

import beldetia.marvin.modelling.linalg.EquationSequenceSolver;
import beldetia.marvin.modelling.linalg.JLinAlg;
import beldetia.marvin.modelling.linalg.internals.InternalCoordinate;
import beldetia.marvin.modelling.linalg.internals.InternalCoordinateSystem;
import beldetia.marvin.modelling.mm.BMatrix;
import beldetia.marvin.modelling.newmd.boundary.Monitor;
import beldetia.marvin.modelling.newmd.boundary.MonitorI;
import beldetia.marvin.modelling.util.U;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.BitSet;

/**
 * Velocities are projected onto the span of the B-matrix rows, removing motion the chosen internal
 * coordinates do not cover.
 */
public class InternalCoordinateProjection {
	/*
	 * This class projects the velocities from the standard Cartesian coordinates
	 * into the internal coordinate basis and then converts the reduced "internal"
	 * velocities back into a vector representing the original number of dimensions.
	 */
	
	private Molecule mol;
	private BMatrix bmat;
	/**
	 * Atoms of any smallest ring; used to choose which bond angles enter the B matrix.
	 */
	private BitSet ringAtoms=new BitSet();
	private boolean useSolver=true;
	private EquationSequenceSolver eSS=null;
	private int projectionRank=0;
	private JLinAlg.Matrix inverse=null;
	private InternalCoordinateSystem icsp=null;//Selfcreated
	int[][] connectionTab;

	private MonitorI numericMonitor=null;
	private Monitor analyticMonitor=null;

	InternalCoordinateProjection(Molecule m) {
		mol=m;
		bmat = new BMatrix(mol);
		int[][] sSSR=mol.getSSSR();
		for (int i=0;i<sSSR.length;i++) {
			for (int j=0;j<sSSR[i].length;j++) {
				ringAtoms.set(sSSR[i][j]);
			}
		}
		if (useSolver) eSS=new EquationSequenceSolver();//TODO: should not always recreate the eSS from scratch but maybe refresh it...
	}
	
	/**
	 * Each row is one internal coordinate's gradient laid out across all 3N Cartesian components.
	 */
	public JLinAlg.Matrix calculateBondLengthB(double coords[]) {
		ArrayList bLines=new ArrayList();
		// After the first call icsp holds the chosen coordinates, so later calls just refresh them
		// at the new coordinates and rebuild rows in the same order.
		if(icsp!=null) {
			icsp.setCartesianCoordinates(coords);
			InternalCoordinate[] q=icsp.getInternalCoordinates();
			for (int i=0;i<q.length;i++) {
				InternalCoordinate.BMatrixLine bl=q[i].getBMatrixLine();
				double[] a=bl.getLineArray();
				int[] idx=bl.getAtomIndeces();
				// Row width is three per atom; atom n fills columns 3n, 3n+1, 3n+2.
				double[] bLine=new double[mol.getAtomCount()*3];
				int j=0,ij=0;
				for(int it=0;it<idx.length;it++) {
					ij=idx[it]*3;
					for(int t=0;t<3;t++) {
						bLine[ij++]=a[j++];
					}
				}
				bLines.add(bLine);
			}
			JLinAlg.Matrix matrixB=new JLinAlg.Matrix(bLines.size(),mol.getAtomCount()*3);
			for (int i=0;i<bLines.size();i++) {
				matrixB.setRow(i,(double[])bLines.get(i),0);
			}
			return matrixB;
		}

		/// Generating the matrix the regular way
		System.err.println("icsp is null!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

		boolean doAngles=true;
		JLinAlg.Matrix matrixB=null;

		InternalCoordinateSystem ics=new InternalCoordinateSystem(mol);
		ics.setBondAngleEnabled(true);
		ics.setDihedralEnabled(true);
		ics.setOutOfPlaneEnabled(true);
		ics.setCosAngleEnabled(true);
		ics.run();
		// icsp collects the coordinates used here so the fast path above reproduces the same row
		// selection.
		icsp=new InternalCoordinateSystem(mol);

		// bond lengths
		InternalCoordinate[] bb=ics.getInternalsForType(1);
		mol.getCtab();

		for(int i=0;i<bb.length;i++) {
			icsp.addInternalCoordinate(bb[i]);
			// spread the bond length gradient into a full-width row
			double[] bLine=new double[mol.getAtomCount()*3];
			int[] idx=bb[i].getAtomIndeces();
			double[] r=bb[i].getBMatrixLine().getLineArray();
			bLine[idx[0]*3]=r[0];
			bLine[idx[0]*3+1]=r[1];
			bLine[idx[0]*3+2]=r[2];
			bLine[idx[1]*3]=r[3];
			bLine[idx[1]*3+1]=r[4];
			bLine[idx[1]*3+2]=r[5];
			bLines.add(bLine);
		}

		if(doAngles) {
			// bond angles
			InternalCoordinate[] ba=ics.getInternalsForType(2);
			ics.toString();
			if(ba.length<2) {
				System.err.println("Too few bond angles...");
			}
			for(int i=0;i<ba.length;i++) {
				int[] idx=ba[i].getAtomIndeces();
				int idx1=idx[0]*3,idx2=idx[1]*3,idx3=idx[2]*3;
				int iA1=idx[0],iA2=idx[1],iA3=idx[2];

				// skip angles centred on a ring atom whose end atoms are both in or both out of rings
				if(ringAtoms.get(iA2) && ringAtoms.get(iA1) == ringAtoms.get(iA3)) {
					continue;
				}
				// Only angles that become rows are added to icsp, so the fast path keeps the same rows.
				icsp.addInternalCoordinate(ba[i]);

				double[] a=ba[i].getBMatrixLine().getLineArray();
				double[] bLine=new double[mol.getAtomCount()*3];
				bLine[idx1]=a[0];
				bLine[idx1+1]=a[1];
				bLine[idx1+2]=a[2];
				bLine[idx2]=a[3];
				bLine[idx2+1]=a[4];
				bLine[idx2+2]=a[5];
				bLine[idx3]=a[6];
				bLine[idx3+1]=a[7];
				bLine[idx3+2]=a[8];
				bLines.add(bLine);
			}

			// dihedrals
			InternalCoordinate[] d=ics.getInternalsForType(3);
			for(int i=0;i<d.length;i++) {
				int[] idx=d[i].getAtomIndeces();
				MolAtom a1=mol.getAtom(idx[1]),a2=mol.getAtom(idx[2]);
				// only torsions about aromatic bonds; only these are added to icsp
				if(a1.getBondTo(a2).getType()==4){
					icsp.addInternalCoordinate(d[i]);
					double[] a=d[i].getBMatrixLine().getLineArray();
					double[] bLine=new double[mol.getAtomCount()*3];
					int j=0,ij=0;
					for(int it=0;it<idx.length;it++) {
						ij=idx[it]*3;
						for(int t=0;t<3;t++) {
							bLine[ij++]=a[j++];
						}
					}
					bLines.add(bLine);
				}
			}
		}
		
		matrixB=new JLinAlg.Matrix(bLines.size(),mol.getAtomCount()*3);
		for (int i=0;i<bLines.size();i++) {
			matrixB.setRow(i,(double[])bLines.get(i),0);
		}

		if((Debug.debuglevel & 4)>0) {
			Debug.debugstream.println("B matrix:");
			for (int j=0;j<matrixB.nRows;j++) {
				Debug.debugstream.print(j+". row ");
				for (int k=0;k<matrixB.nCols;k++) {
					
					Debug.debugstream.print(matrixB.getElement(j,k)+", ");
				}
				Debug.debugstream.println();
			}
		}
		return matrixB;
	}
	
	/**
	 * With the solver, solves B x = B v so x is the projected velocity; the rank found is kept for
	 * getProjectionRank.
	 */
	public double[] projectVelocities(JLinAlg.Matrix matrixB, double[] speeds) {
		if (useSolver) {
			// Created lazily if absent, wiring the monitors set so far; a solver made in the
			// constructor gets them from the setters.
			if(eSS==null) {
				eSS=new EquationSequenceSolver();
				eSS.setAnalyticMonitor(analyticMonitor);
				eSS.setNumericMonitor(numericMonitor);
			}
			double[] ret=eSS.solve(matrixB,JLinAlg.mVMultiply(matrixB,speeds));
			setProjectionRank(eSS.getCoeffRank());
			if(!U.isDoubleOK(ret)) {
				System.err.println("Double NaN error found in equation solver.");
			}
			return ret;
		} else {
			// Fallback uses P = B^+ B with a 1e-3 cutoff on small values.
			matrixB.reDiagonalize(1e-3);
			JLinAlg.Matrix matrixBinv = matrixB.getInverse(1e-3);

			JLinAlg.Matrix projectorP=JLinAlg.mMMultiply(matrixBinv,matrixB);
			double[] pSpeeds = JLinAlg.mVMultiply(projectorP, speeds);

			return pSpeeds;
		}
	}

	public int getProjectionRank() {
		return projectionRank;
	}

	private void setProjectionRank(int projectionRank) {
		this.projectionRank = projectionRank;
	}

	public void setNumericMonitor(MonitorI numericMonitor) {
		this.numericMonitor = numericMonitor;
		if(eSS!=null) eSS.setNumericMonitor(numericMonitor);
	}

	public MonitorI getNumericMonitor() {
		return numericMonitor;
	}

	public void setAnalyticMonitor(Monitor analyticMonitor) {
		this.analyticMonitor = analyticMonitor;
		if(eSS!=null) eSS.setAnalyticMonitor(analyticMonitor);
	}

	public Monitor getAnalyticMonitor() {
		return analyticMonitor;
	}

}
