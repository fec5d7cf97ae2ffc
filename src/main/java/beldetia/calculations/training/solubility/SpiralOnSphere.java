/*
 * Places N points on the unit sphere, one per equal-height band of z, turning a fixed angle each
 * step; getPoints returns the stored array.
 */
package beldetia.calculations.training.solubility;

/**
 * Distributes N points evenly on the unit sphere along a golden-angle spiral.
 */
public class SpiralOnSphere {

	private double[][] pt=null;

	public SpiralOnSphere(int N) {
		this.pt=new double[N][];
		double dl=Math.PI*(3-Math.sqrt(5));
		double l=0;
		double dz=2.0/N;
		// Starting half a step below the pole, N=2 gives z=0.5 and z=-0.5.
		double z=1-dz/2;
		for (int k = 0; k < N; k++) {
			double r=Math.sqrt(1-z*z);
			pt[k]=new double[] {Math.cos(l)*r,Math.sin(l)*r,z};
			z-=dz;
			l+=dl;
		}
	}
	
	public double[][] getPoints() {
		return this.pt;
	}
	
	@Override
	public String toString() {
		StringBuffer sb=new StringBuffer();
		for (int i = 0; i < pt.length; i++) {
			sb.append(pt[i][0]+" "+pt[i][1]+" "+pt[i][2]+"\n ");
		}
		return sb.toString();
	}
	
	
}
