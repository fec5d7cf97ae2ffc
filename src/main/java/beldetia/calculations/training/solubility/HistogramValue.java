/*
 * A point with position X and a weight Y that can be accumulated.
 */
package beldetia.calculations.training.solubility;

public class HistogramValue implements Comparable{

	private double x=0;
	private double y=0;

	public HistogramValue(double c, double a){
		x=c;y=a;
	}
	public double X(){
		return x;
	}
	public double Y(){
		return y;
	}

	public void setY(double a){
		y=a;
	}

	public void add(double a){
		y+=a;
	}

	/**
	 * Orders by X alone, so a PriorityQueue yields values in ascending X.
	 */
	public int compareTo(Object arg0) {
		HistogramValue ca=(HistogramValue)arg0;
		if(X()<ca.X()){
			return -1;
		}
		else if(X()==ca.X()) {
			return 0;
		}
		else{
			return 1;
		}
	}
	public String toString(){
		return "X: "+x+" Y: "+y;
	}
}
