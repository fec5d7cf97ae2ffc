/*
 * Bins weighted X values into fixed-width bins and offers vector operations on them. Values enter
 * through add into a queue ordered by X until ready() fixes the bins; after that add is refused.
 * Each bin is a HistogramValue whose X is its upper edge and Y its summed weight, and scalar and
 * di pair two histograms' bins by these edges.
 */
package beldetia.calculations.training.solubility;

import beldetia.marvin.plugin.PluginException;

import java.util.PriorityQueue;

public class Histogram {

	private boolean ready;
	private PriorityQueue<HistogramValue> vals=null;
	private HistogramValue[] hist=null;
	private int increment;

	private double incSize;
	/**
	 * Extremes of added X, replaced by the rounded outer bin bounds in calcHist.
	 */
	private double minC=Double.MAX_VALUE;
	private double maxC=-Double.MAX_VALUE;


	/**
	 * Total of all weights, kept in step by normalize, euklNorm, multiply and smooth.
	 */
	private double allAmount;

	private final double SMALL=0.00000001;


	private void init(){
		vals=new PriorityQueue<HistogramValue>();
		ready=false;
		increment=0;
		incSize=0.01;
		allAmount=0;
	}


	public Histogram(){
		init();
	}


	public Histogram(double incS) {
		init();
		incSize=incS;
	}


	public Histogram(double[] values, double incS){
		init();
		incSize=incS;
		for(int i=0;i<values.length;i++){
			add(new HistogramValue(values[i],1));
		}
		ready();
	}


	/**
	 * Wraps built bins as a ready histogram without rebinning.
	 */
	Histogram(HistogramValue[] hvs, double iS, double allA, double min, double max){
		init();
		increment=hvs.length;
		incSize=iS;
		allAmount=allA;
		hist=hvs;
		ready=true;
		minC=min;
		maxC=max;
	}



	/**
	 * Rebins a queue whose points sit on bin edges, as di builds it.
	 */
	public Histogram(PriorityQueue<HistogramValue> pq, double incSize2, double min, double max)  {
		init();
		vals=pq;
		incSize=incSize2;
		ready=true;
		minC=min;
		maxC=max;

		calcHist();
	}


	/**
	 * Widens the bounds and queues the value; once ready it drops the value and returns false.
	 */
	public boolean add(HistogramValue ca)  {
		if(!ready){
			if(ca.X()<minC){minC=ca.X();}
			if(ca.X()>maxC){maxC=ca.X();}
			vals.add(ca);
		}

		return !ready;
	}

	public void ready(){
		if(!ready){
			ready=true;
			calcHist();
		}

	}


	/**
	 * Rounds the bounds outward to multiples of incSize counted from zero, then drains queued
	 * values in X order into each bin up to its upper edge. Example with incSize 0.01, minC 0.025
	 * and maxC 0.047: min becomes 0.02 and max 0.05, giving edges 0.03, 0.04 and 0.05.
	 */
	private void calcHist(){
		double min=0,max=0;

		if(minC<0){
			// The bound is lowered one more step when minC sits exactly on a multiple, so a
			// negative minimum always falls within the first bin.
			while(minC<=min){min-=incSize;}
		}else{
			while(minC>=min){min+=incSize;}
			min-=incSize;
		}
		if(maxC>0){
			while(maxC>=max){max+=incSize;}
		}else{
			while(maxC<=max){max-=incSize;}
			max+=incSize;
		}

		minC=min;
		maxC=max;
		if(equals(min,max)){max=min+increment;}

		// Rounded, so floating drift such as 3.9999 bins still gives 4 bins.
		increment=(int)Math.round((max-min)/incSize);
		// All values 0 give a zero span, so one bin is used.
		if(increment==0){increment++;}

		hist=new HistogramValue[increment];
		for(int i=0;i<increment;i++){
			double upper=min+(i+1)*incSize;
			hist[i]=new HistogramValue(upper,0);

			HistogramValue ca=vals.poll();
			// smallerEqual allows SMALL, so a value equal to the upper edge stays in this bin, which
			// keeps an already binned value (X on its upper edge) in its bin when di() rebins.
			while(ca!=null && smallerEqual(ca.X(),upper)){
				hist[i].add(ca.Y());
				allAmount+=ca.Y();
				ca=vals.poll();
			}
			// The first value above this edge waits for the next bin.
			if(ca!=null){vals.add(ca);}
		}
	}


	/**
	 * Negates and reverses the bins so X stays ascending, e.g. edges 0.03, 0.04, 0.05 become
	 * -0.05, -0.04, -0.03; the bounds swap and negate.
	 */
	public boolean mirror(){
		if(!ready){return false;}
		HistogramValue[] newhist=new HistogramValue[hist.length];
		for(int i=0;i<hist.length;i++){

			newhist[i]=new HistogramValue(-hist[hist.length-i-1].X(), hist[hist.length-i-1].Y());

		}
		double tmp=minC;
		minC=-maxC;
		maxC=-tmp;
		hist=newhist;


		return true;
	}




	/**
	 * A zero total gives NaN or infinite weights.
	 */
	public boolean normalize(){
		if(!ready){return false;}
		for(int i=0;i<hist.length;i++){
			hist[i].setY(hist[i].Y()/allAmount);
		}
		allAmount=1;
		return true;
	}


	/**
	 * Weights 3 and 4 become 0.6 and 0.8, and allAmount becomes their sum, 1.4.
	 */
	public boolean euklNorm(){
		if(!ready){return false;}

		double eukl=0;
		for(HistogramValue hv:hist){
			eukl+=Math.pow(hv.Y(),2);
		}
		eukl=Math.sqrt(eukl);

		double amount=0;
		for(HistogramValue hv:hist){
			double newy  =hv.Y()/eukl;
			hv.setY(newy);
			amount+=newy;
		}
		allAmount=amount;
		return true;
	}



	/**
	 * The side with the lower first edge skips bins until the edges meet, then pairs run in step
	 * until either side ends; bins outside the overlap add nothing, and a mismatched pair is
	 * reported but still added.
	 */
	public double scalar(Histogram h){
		if(!ready || !h.ready){return Double.NaN;}

		double result=0;
		PriorityQueue<HistogramValue> pvals=new PriorityQueue<HistogramValue>();

		int i=0;
		int oi=0;
		if(smallerEqual(hist[0].X(),h.hist[0].X())){

			while(i<hist.length && smaller(hist[i].X(), h.hist[oi].X())){
				i++;
			}
		}else{
			while(oi<h.hist.length && smaller(h.hist[oi].X(), hist[i].X())){
				oi++;
			}

		}
		while(oi<h.hist.length && i<hist.length){
			if(!equals(h.hist[oi].X(), hist[i].X())){
				System.err.println("X error in scalar!");
			}
			result+=h.hist[oi].Y()*hist[i].Y();
			i++;oi++;
		}

		return result;
	}




	public boolean multiply(double d){
		if(!ready){return false;}
		for(HistogramValue hv:hist){
			hv.setY(hv.Y()*d);
		}
		allAmount*=d;
		return true;
	}



	// 11-point Savitzky-Golay smoothing; the five bins at each end are copied unchanged.
	public boolean smooth(){
		if(!ready){return false;}
		HistogramValue[] nhw=new HistogramValue[increment];
		// The coefficients sum to 429, so equal neighbouring weights keep their value.
		double[] coeff={-36,9,44,69,84,89,84,69,44,9,-36};
		double norm=429;
		// Without 11 bins no full window exists; the histogram is printed and left as is.
		if(hist.length<11){
			System.err.println(this);
			return false;
		}
		allAmount=0;

		for(int i=0;i<5;i++){
			nhw[i]=new HistogramValue(hist[i].X(),hist[i].Y());
			allAmount+=hist[i].Y();
		}

		for(int i=increment-5;i<increment;i++){
			nhw[i]=new HistogramValue(hist[i].X(),hist[i].Y());
			allAmount+=hist[i].Y();
		}
		for(int i=5;i<increment-5;i++){

			nhw[i]=new HistogramValue(hist[i].X(),(coeff[0]*hist[i-5].Y()+coeff[1]*hist[i-4].Y()+coeff[2]*hist[i-3].Y()+
					coeff[3]*hist[i-2].Y()+coeff[4]*hist[i-1].Y()+coeff[5]*hist[i].Y()+coeff[6]*hist[i+1].Y()+
					coeff[7]*hist[i+2].Y()+coeff[8]*hist[i+3].Y()+coeff[9]*hist[i+4].Y()+coeff[10]*hist[i+5].Y())/norm);
			allAmount+=nhw[i].Y();
		}





		hist=nhw;
		return true;
	}





	public String toString(){
		if(!ready){return "";}
		StringBuffer sb=new StringBuffer();
		for(HistogramValue hv:hist){
			sb.append(hv.X()+" "+hv.Y()+"\n");
		}
		return sb.toString();
	}






	/**
	 * Bin-by-bin difference this minus h over the union of both ranges; bins only one side has are
	 * copied. Example: edges 0.01 to 0.03 here and 0.02 to 0.04 in h copy 0.01, subtract at 0.02
	 * and 0.03, and copy h's 0.04. Returns null for unequal widths or an unready side.
	 */
	public Histogram di(Histogram h) throws PluginException{
		if(incSize != h.incSize){return null;}
		if(!ready || !h.ready){return null;}

		double min=Math.min(minC, h.minC);
		double max=Math.max(maxC, h.maxC);

		double totalAmount=0;
		PriorityQueue<HistogramValue> result=new PriorityQueue<HistogramValue>();

		int count=0;
		int i=0;
		int oi=0;
		if(smaller(minC,h.minC)){
			while(i<hist.length && smaller(hist[i].X(), h.hist[0].X())){
				result.add(new HistogramValue(hist[i].X(), hist[i].Y()));
				totalAmount+=hist[i].Y();
				count++;
				i++;
			}
		}else{
			while(oi<h.hist.length && smaller(h.hist[oi].X(),hist[0].X())){
				result.add(new HistogramValue(h.hist[oi].X(), h.hist[oi].Y()));
				totalAmount+=h.hist[oi].Y();
				count++;
				oi++;
			}

		}

		if(i<hist.length && oi<h.hist.length && smaller(hist[i].X(),h.hist[oi].X())){i++;}


		while(i<hist.length && oi<h.hist.length){

			if(!equals(hist[i].X(), h.hist[oi].X())){System.err.println("ERROR: "+hist[i].X()+" "+h.hist[oi].X());throw new PluginException("Error in histogram X values.");}
			double diff=hist[i].Y()-h.hist[oi].Y();
			if(diff==0){System.err.println("NULLDIFF "+i+" "+oi);System.err.println(hist[i].Y()+" "+h.hist[oi].Y()+" "+diff);}
			result.add(new HistogramValue(hist[i].X(),diff));
			totalAmount+=diff;

			i++;oi++;
			count++;
		}


		while(i<hist.length){
			result.add(new HistogramValue(hist[i].X(),hist[i].Y()));
			totalAmount+=hist[i].Y();
			count++;
			i++;
		}
		while(oi<h.hist.length){
			result.add(new HistogramValue(h.hist[oi].X(),h.hist[oi].Y()));
			totalAmount+=h.hist[oi].Y();
			count++;
			oi++;
		}



		return new Histogram(result,h.incSize,min,max);
	}




	/**
	 * Copies the bin array, keeping width, total and bounds.
	 */
	public Histogram clone(){
		return new Histogram(hist.clone(),incSize,allAmount,minC,maxC);
	}






	/**
	 * No factor for bin width is applied.
	 */
	public double squareInt(){
		double result=0;
		for(HistogramValue hv:hist){
			result+=hv.Y()*hv.Y();
		}
		return result;
	}

	public double integral(){
		double result=0;
		for(HistogramValue hv:hist){
			result+=hv.Y();
		}
		return result;
	}







	/**
	 * True only when a is below b by more than SMALL.
	 */
	private boolean smaller(double a, double b){
		if(a+SMALL<b){return true;}else{return false;}
	}

	/**
	 * Values within SMALL of each other count as equal.
	 */
	private boolean smallerEqual(double a, double b){
		if(a<b+SMALL){return true;}else{return false;}
	}

	private boolean equals(double a, double b){
		double diff=Math.abs(a-b);
		if(diff<SMALL){return true;}else{return false;}
	}

}
