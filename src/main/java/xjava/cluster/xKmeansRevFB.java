/*
 * Partitions points into a fixed number of clusters by k-means and can generate and plot synthetic
 * test data. cluster() is the entry point and repeats trials until every cluster has at least one
 * member. Each trial calls initialize() to seed the means and then run(), which alternates
 * assoc2NearestMean() and calcCentroids() until no point changes cluster or maxiter is reached.
 * Those steps run sequentially or over anzThr threads, and they share state through the instance
 * fields vals, mues, clind and anzvals. The static cluster(...) helpers wrap one instance and
 * return {clind, mues, iter}.
 */
package xjava.cluster;

import java.io.PrintStream;
import java.util.Random;

import xjava.display.xPlot;
import xjava.printf.xFormat;
import xjava.printf.xParam;
import xjava.utilities.xBigArrDouble;
import xjava.utilities.xBigArrDouble2;
import xjava.utilities.xBigArrFloat;
import xjava.utilities.xBigArrInt;
import xjava.utilities.xBigArrLong;
import xjava.utilities.xTimer;

/**
 * K-Means clustering.
 */
@SuppressWarnings("unused")
public class xKmeansRevFB {
	
	
	/**
	 * Chooses the self-test in main: 1 runs the 1D demo, 2 runs the 2D demo, and any other value
	 * runs nothing.
	 */
	public static int  debug  = 0;
	
	/**
	 * When true, run() also builds clustInd, the per-cluster point lists. It is static, so it is
	 * shared by every instance and every thread.
	 */
	public static boolean doCalcIndClust = true;
	
	/**
	 * 1 selects the sequential steps in run(); any other value selects the threaded ones, and a
	 * value of 0 or less becomes the processor count there.
	 */
	public int anzThr = 1;
	
	
	/**
	 * pp and mm are refreshed from vals in initialize() and run(), so values set by hand before a
	 * run are overwritten.
	 */
	public long pp;      // # values
	public int  mm;      // # value dimensions
	public int  nn;      // given # clusters
	public int  nnn;     // effective # clusters
	
	public int  maxiter = 1024;
	public int  iter;    // current iteration
	
	public int maxtrial = 256;  // to force K clusters
	/**
	 * Counts the trials of the current cluster() call; it may end at maxtrial + 1 when the best
	 * seed is rerun.
	 */
	public int anztrial;
	
	/**
	 * Seed for the random initial means. cluster() raises it by one per failed trial, so
	 * afterwards it holds the seed of the final trial.
	 */
	public long randomSeed = 0L;
	
	public  int doLog = 1;  // if > 0, log every doLog-th iteration
	
	/**
	 * One array per dimension, all of the same length pp; pp is taken from vals[0].
	 */
	public xBigArrFloat[] vals = null;  // [m][p] value matrix m ah-dimensional p points
	/**
	 * If null when cluster() starts, random points are picked as means; otherwise these rows are
	 * snapped to data points and then overwritten in place by the centroids.
	 */
	public float   mues[][];     // [n][m] n mean values of m-dimensional points
	
	/**
	 * Member count per cluster, recomputed by every centroid step; run() derives nnn from the
	 * non-zero entries.
	 */
	public long anzvals[];       // current #mue members
	/**
	 * Null marks the first assignment pass; after a run it holds a cluster index in 0..nn-1 for
	 * every point.
	 */
	public xBigArrInt   clind;       // current [p] cluster indices for all p points
	public xBigArrLong  clustInd[];  // current points per cluster calculated in run()
	
	
	/**
	 * Shared by every instance; all logging and result printing goes here.
	 */
	public static PrintStream ps = System.out;
	
	
	/**
	 * Demo driver that draws a Gaussian mixture of 4 clusters (4096 points in 1D or 1024 points in
	 * 2D), clusters it and plots the result. Points are printed only when there are at most 64 of
	 * them.
	 */
	public static void main (String args[]) {
		
		// A non-numeric argument is ignored, so debug stays 0 and main does nothing.
		if (args.length == 1)
			try {
				debug = Integer.parseInt(args[0]);
			} catch (Exception e) {}
			
		if (debug == 1) {
			
			xKmeansRevFB fb = new xKmeansRevFB();
			
			ps.println("debug multivariate k-means, 1D:");
			ps.println("-------------------------------");
			
			fb.pp = 1L<<12<<0;
			fb.mm = 1;
			int  nn = 4;
			int  anzBins = 1<<7;
			float maxRndMeanValue = 100f;
			float maxRndVarValue = 1000f;
			boolean printMeans = true;
			
			long randomSeed = 0;
			
			int  maxIter = 1<<10;
			
			
			fb.generateRandomPoints(fb.pp, fb.mm, nn, maxRndMeanValue, maxRndVarValue, printMeans);
			
			String xbafname = "E:/Data/Kim/xjava/cluster/Tables/xPoints2.txt";
			
			if (fb.pp <= 64) {
				for (long p=0; p<fb.vals.length; p++) {
					String s = xFormat.sprintf("%8d:  %10f\n", new xParam().put(p).put(fb.vals[0].get(p)));
					ps.print(s);
				}
			}
			
			fb.nn = nn;
			fb.cluster();
			
			fb.plotVals1D(anzBins);
			
		}
		
		else if (debug == 2) {
			
			xKmeansRevFB fb = new xKmeansRevFB();
			
			ps.println("debug multivariate k-means, 2D:");
			ps.println("-------------------------------");
			
			fb.pp = 1L<<10<<0;
			fb.mm = 2;
			int  nn = 4;
			float maxRndMeanValue = 100f;
			float maxRndVarValue = 1000f;
			boolean printMeans = true;
			
			long randomSeed = 0;
			
			int  maxIter = 1<<10;
			
			
			fb.generateRandomPoints(fb.pp, fb.mm, nn, maxRndMeanValue, maxRndVarValue, printMeans);
			
			String xbafname = "E:/Data/Kim/xjava/cluster/Tables/xPoints1.txt";
			
			if (fb.vals != null) fb.pp = fb.vals[0].length;
			
			if (fb.pp <= 64) {
				for (long p=0; p<fb.pp; p++) {
					String s = xFormat.sprintf("%8d:  ", new xParam().put(p));
					for (int m=0; m<fb.mm; m++)
						s += xFormat.sprintf("%10f  ", new xParam().put(fb.vals[m].get(p)));
					ps.println(s);
				}
			}
			
			fb.nn = nn;
			fb.cluster();
			
			xBigArrInt clind = fb.clind
			;
			
			fb.plotVals2D();
			
		}
		
	}
	
	
	public xKmeansRevFB () {}
	/**
	 * The double input is converted into new float arrays, one per dimension, so the caller's
	 * arrays are never touched.
	 */
	public xKmeansRevFB (xBigArrDouble xbas[], int nn) {
		xBigArrFloat xbaf[] = new xBigArrFloat[xbas.length];
		for (int m = 0; m < xbas.length; m++)
			xbaf[m] = double2float(xbas[m]);
		vals = xbaf;
		this.nn = nn;
	}
	public xKmeansRevFB (xBigArrFloat xbaf[], int nn) {
		this.vals = xbaf;
		this.nn = nn;
	}
	public xKmeansRevFB (xBigArrDouble xbas[], int nn, int anzThr) {
		xBigArrFloat xbaf[] = new xBigArrFloat[xbas.length];
		for (int m = 0; m < xbas.length; m++)
			xbaf[m] = double2float(xbas[m]);
		vals = xbaf;
		this.nn = nn;
		this.anzThr = anzThr;
	}
	public xKmeansRevFB (xBigArrFloat xbaf[], int nn, int anzThr) {
		this.vals = xbaf;
		this.nn = nn;
		this.anzThr = anzThr;
	}
	/**
	 * The initial means are converted to a float copy, so snapping and centroid updates change the
	 * copy and not the caller's array.
	 */
	public xKmeansRevFB (xBigArrDouble xbas[], int nn, double mues[][], long randomSeed, int maxiter, int doLog) {
		xBigArrFloat xbaf[] = new xBigArrFloat[xbas.length];
		for (int m = 0; m < xbas.length; m++)
			xbaf[m] = double2float(xbas[m]);
		float mue[][] = double2float(mues);
		this.vals = xbaf;
		this.nn  = nn;
		this.mues = mue;
		this.randomSeed = randomSeed;
		this.maxiter = maxiter;
		this.doLog = doLog;
	}
	public xKmeansRevFB (xBigArrFloat xbaf[], int nn, float fbaf[][], long randomSeed, int maxiter, int doLog) {
		this.vals = xbaf;
		this.nn  = nn;
		this.mues = fbaf;
		this.randomSeed = randomSeed;
		this.maxiter = maxiter;
		this.doLog = doLog;
	}
	public xKmeansRevFB (xBigArrDouble xbas[], int nn, double mues[][], long randomSeed, int maxiter, int doLog, int anzThr) {
		xBigArrFloat xbaf[] = new xBigArrFloat[xbas.length];
		for (int m = 0; m < xbas.length; m++)
			xbaf[m] = double2float(xbas[m]);
		float mue[][] = double2float(mues);
		this.vals = xbaf;
		this.nn  = nn;
		this.mues = mue;
		this.randomSeed = randomSeed;
		this.maxiter = maxiter;
		this.doLog = doLog;
		this.anzThr = anzThr;
	}
	public xKmeansRevFB (xBigArrFloat xbaf[], int nn, float fbaf[][], long randomSeed, int maxiter, int doLog, int anzThr) {
		this.vals = xbaf;
		this.nn  = nn;
		this.mues = fbaf;
		this.randomSeed = randomSeed;
		this.maxiter = maxiter;
		this.doLog = doLog;
		this.anzThr = anzThr;
	}
	
	
	/**
	 * Takes its parameters straight from the caller and runs without building clustInd. It returns
	 * {clind, final means as float[][], iteration count as Integer}.
	 */
	public static Object[] cluster (xBigArrDouble xbas[],   int nn, double mues[][],  long randomSeed, int maxiter, int doLog) {
		xBigArrFloat xbaf[] = new xBigArrFloat[xbas.length];
		for (int m = 0; m < xbas.length; m++)
			xbaf[m] = double2float(xbas[m]);
		float fbaf[][] = double2float(mues);
		xKmeansRevFB fb = new xKmeansRevFB();
		fb.vals = xbaf;
		fb.nn  = nn;
		fb.mues = fbaf;
		fb.randomSeed = randomSeed;
		fb.maxiter = maxiter;
		fb.doLog = doLog;
		// This static flag is shared by all instances, so its previous value is restored after the run.
		boolean doCalcIndClust_ = doCalcIndClust;
		doCalcIndClust = false;
		fb.cluster();
		doCalcIndClust = doCalcIndClust_;
		return  new Object[] {fb.clind,   fb.mues,   new Integer(fb.iter)};
	}
	
	public static Object[] cluster (xBigArrDouble xbas[],   int nn, double mues[][],  long randomSeed, int maxiter, int doLog, int anzThr) {
		xBigArrFloat xbaf[] = new xBigArrFloat[xbas.length];
		for (int m = 0; m < xbas.length; m++)
			xbaf[m] = double2float(xbas[m]);
		float fbaf[][] = double2float(mues);
		xKmeansRevFB fb = new xKmeansRevFB();
		fb.vals = xbaf;
		fb.nn  = nn;
		fb.mues = fbaf;
		fb.randomSeed = randomSeed;
		fb.maxiter = maxiter;
		fb.doLog = doLog;
		fb.anzThr = anzThr;
		boolean doCalcIndClust_ = doCalcIndClust;
		doCalcIndClust = false;
		fb.cluster();
		doCalcIndClust = doCalcIndClust_;
		return  new Object[] {fb.clind,   fb.mues,   new Integer(fb.iter)};
	}
	
	/**
	 * The caller's float arrays are used directly, so the caller's mean array is overwritten with
	 * the snapped and then the final means.
	 */
	public static Object[] cluster (xBigArrFloat xbaf[], int nn, float fbaf[][], long randomSeed, int maxiter, int doLog) {
		xKmeansRevFB fb = new xKmeansRevFB();
		fb.vals = xbaf;
		fb.nn  = nn;
		fb.mues = fbaf;
		fb.randomSeed = randomSeed;
		fb.maxiter = maxiter;
		fb.doLog = doLog;
		boolean doCalcIndClust_ = doCalcIndClust;
		doCalcIndClust = false;
		fb.cluster();
		doCalcIndClust = doCalcIndClust_;
		return  new Object[] {fb.clind,   fb.mues,   new Integer(fb.iter)};
	}
	
	
	/**
	 * Converts row by row, allocating every row at the first row's length, so the input is
	 * expected to be rectangular; null input gives null.
	 */
	public static float[][] double2float (double dabas[][]) {
		float dabaf[][] = null;
		if (dabas != null) {
			dabaf = new float[dabas.length][];
			for (int m = 0; m < dabas.length; m++) {
				dabaf[m] = new float[dabas[0].length];
				for (int p = 0; p < dabas[m].length; p++)
					dabaf[m][p] = (float)dabas[m][p];
			}
		}
		return  dabaf;
	}
	
	/**
	 * Copies element by element into a new float array of the same length; null input gives null.
	 */
	public static xBigArrFloat double2float (xBigArrDouble xbas) {
		xBigArrFloat xbaf = null;
		if (xbas != null) {
			xbaf = new xBigArrFloat(xbas.length);
			long p = 0;
			for (; p < xbas.length; p++)
				xbaf.set(p, (float)xbas.get(p));
		}
		return  xbaf;
	}
	
	
	/**
	 * The float means are copied into a new array sized by the first row, so the caller's array
	 * stays unchanged.
	 */
	public static Object[] cluster (xBigArrDouble xbas[],   int nn, float dabas[][],  long randomSeed, int maxiter, int doLog, int anzThr) {
		xBigArrFloat xbaf[] = new xBigArrFloat[xbas.length];
		for (int m = 0; m < xbas.length; m++) {
			xbaf[m] = new xBigArrFloat(xbas[m].length);
			long p = 0;
			for (; p < xbas[m].length; p++)
				xbaf[m].set(p, (float)xbas[m].get(p));
		}
		float fbaf[][] = null;
		if (dabas != null) {
			fbaf = new float[dabas.length][dabas[0].length];
			for (int m = 0; m < dabas.length; m++)
				for (int p = 0; p < dabas[m].length; p++)
					fbaf[m][p] = dabas[m][p];
		}
		xKmeansRevFB fb = new xKmeansRevFB();
		fb.vals = xbaf;
		fb.nn  = nn;
		fb.mues = fbaf;
		fb.randomSeed = randomSeed;
		fb.maxiter = maxiter;
		fb.doLog = doLog;
		fb.anzThr = anzThr;
		boolean doCalcIndClust_ = doCalcIndClust;
		doCalcIndClust = false;
		fb.cluster();
		doCalcIndClust = doCalcIndClust_;
		return  new Object[] {fb.clind,   fb.mues,   new Integer(fb.iter)};
	}
	
	public static Object[] cluster (xBigArrFloat xbaf[], int nn, float fbaf[][], long randomSeed, int maxiter, int doLog, int anzThr) {
		xKmeansRevFB fb = new xKmeansRevFB();
		fb.vals = xbaf;
		fb.nn  = nn;
		fb.mues = fbaf;
		fb.randomSeed = randomSeed;
		fb.maxiter = maxiter;
		fb.doLog = doLog;
		fb.anzThr = anzThr;
		boolean doCalcIndClust_ = doCalcIndClust;
		doCalcIndClust = false;
		fb.cluster();
		doCalcIndClust = doCalcIndClust_;
		return  new Object[] {fb.clind,   fb.mues,   new Integer(fb.iter)};
	}
	
	
	/**
	 * Repeats initialize() and run() until the run populates all nn clusters or the trial budget
	 * is spent. It keeps the seed that gave the most populated clusters; on a tie the earlier seed
	 * is kept.
	 */
	public void cluster () {
		
		anztrial = 0;
		
		int anzcmax = 0;   // max #clusters found until now
		long rseedmax = 0; // random seed yielding the max #clusters
		
		do {
			
			anztrial++;
			
			// Only run() sits inside the try below, so a dimension mismatch thrown by initialize()
			// reaches the caller.
			initialize();
			
			if (doLog > 0) {
				ps.println("xKmeansRevFB cluster initialize:");
				printMueVals();
			}
			
			try {
				run();
			} catch (IllegalArgumentException e) {
				ps.println("******** sorry, clustering failed... ******** " + e);
				return;
			}
			
			// Example with maxtrial = 256: trials 1..255 retry with seed+1. Trial 256 restores the
			// best seed, and trial 257 reruns it; because anztrial now exceeds maxtrial, mues is
			// not cleared and the loop ends.
			if (nnn != nn && anztrial <= maxtrial) {
				
				if (nnn > anzcmax) {
					anzcmax = nnn;
					rseedmax = randomSeed;
				}
				
				if (anztrial < maxtrial) {
					
					randomSeed ++;
					if (doLog > 0) ps.println("only " + nnn + " instead of " + nn + " clusters achieved, try at random seed " + randomSeed);
					
				}
				
				else {
					
					if (doLog > 0) ps.println("only " + nnn + " instead of " + nn + " clusters achieved, surrender at K=" + anzcmax + "...");
					randomSeed = rseedmax;
					
				}
				
				// Clearing mues makes the next initialize() draw random means, even if the caller
				// supplied means for the first trial.
				mues = null;
				
			}
			
		} while (mues == null);  // restart with random means while not all clusters are populated
		
		if (doLog > 0 && pp <= 64) {
			for (long p = 0; p < pp; p++) {
				String s = xFormat.sprintf("ID%4d:%4d", new xParam().put(p).put(clind.get(p)));
				ps.print(s);
			}
		}
		
		if (doLog > 0) {
			ps.println("run:");
			printMueVals();
			ps.println("iterations: " + iter);
		}
		
	}
	
	
	/**
	 * Sets up the nn starting means, either from caller-supplied rows or from distinct randomly
	 * chosen points. It then clears clind so the next assignment pass counts as the first one.
	 */
	public void initialize (){   // select nn points as initial mue values
		
		pp = vals[0].length;
		mm = vals.length;
		
		// Fewer supplied rows than nn lower nn to the row count.
		if (mues != null && mues.length < nn) nn = mues.length;
		if (mues != null && mm != mues[0].length)
			throw new IllegalArgumentException("illegal mean value dimensions " + mues[0].length + " instead of " + mm);
			
		// Each supplied mean is replaced by the coordinates of its nearest point by squared
		// Euclidean distance, with ties going to the lowest point index. Two means can snap to the
		// same point, and in that case one cluster stays empty.
		if (mues != null) {  // move each provided mean value to its nearest point
			
			if (doLog > 0) ps.println("initialize k-means by provided mean values");
			
			for (int n = 0; n < nn; n++) {
				long xp = 0;
				double dxp = Double.MAX_VALUE;
				
				for (long p = 0; p < pp; p++) {
					double dxpp = 0;
					for (int m = 0; m < mm; m++) {
						float x = (vals[m].get(p) - mues[n][m]);
						float x2 = x * x;
						dxpp += x2;
					}
					if (dxpp < dxp) {
						xp = p;
						dxp = dxpp;
					}
				}
				for (int m = 0; m < mm; m++) {
					mues[n][m] = vals[m].get(xp);
				}
			}
			
		}
		
		else {
			
			if (doLog > 0) ps.println("initialize k-means by random mean values");
			
			// Distinct indices are required because duplicate starting means would leave all but
			// one of them without members.
			long pxp[] = uniqueVals(nn, pp, randomSeed);  // n different random p values (indices)
			
			mues = new float[nn][mm];
			for (int n = 0; n < nn; n++)
				for (int m = 0; m < mm; m++)
					mues[n][m] = vals[m].get(pxp[n]);
			
		}
		
		// The assignment step allocates a new index array when clind is null and counts every
		// point as shifted on that first pass.
		clind = null;  // to indicate initial run
		
	}
	
	
	/**
	 * Iterates the two k-means steps and sets iter to the number of passes done. Afterwards nnn
	 * holds the number of clusters with at least one member.
	 */
	public void run () {
		
		pp = vals[0].length;
		mm = vals.length;
		// nn follows the row count of mues, so every row present in mues takes part in the run.
		nn = mues.length;
		
		iter = 0;
		
		long t1 = System.currentTimeMillis();
		
		while (true) {
			
			long shifts;
			
			// Both steps must use the same anzThr test so that threaded assignment is always
			// followed by threaded centroid sums.
			if (anzThr == 1) {
				shifts = assoc2NearestMean();
			} else {
				shifts = assoc2NearestMean(anzThr);
			}
			
			if (anzThr == 1) {
				calcCentroids();
			} else {
				calcCentroids(anzThr);
			}
			
			// A cluster left with no members gets 0/0 = NaN as its mean. Every distance comparison
			// with NaN is false, so it never gains members again, and nnn stays below nn, which
			// makes cluster() retry.
			nnn = 0;
			for (int n = 0; n < nn; n++)
				if (anzvals[n] != 0) nnn++;
				
			if (doLog>0 && iter%doLog == 0) {
				String s = xFormat.sprintf("iteration %2d: shifted = %12d", new xParam().put(iter).put(shifts));
				ps.println(s);
			}
			
			iter++;
			
			// Stops after a pass with no reassignment, or once maxiter iterations have run.
			if (shifts <= 0 || iter >= maxiter) break;
			
		}
		
		ps.println("iteration time: " + xTimer.calcDHMS(System.currentTimeMillis() - t1));
		
		if (doCalcIndClust)
			clustInd = clind2clustind(clind);
		
	}
	
	
	/**
	 * Assigns each point to its nearest mean by squared distance and returns how many points
	 * changed cluster. Ties go to the lowest cluster index because of the strict less-than test.
	 * On the first pass the count equals pp, so the loop in run() cannot stop after one pass.
	 */
	public long assoc2NearestMean () {
		
		int initial = 0;
		long anzShifted = 0;
		
		if (clind == null) {
			clind = new xBigArrInt(pp);
			initial = 1;  // must be initialized per hand
		}
		
		for (long p = 0; p < pp; p++) {
			
			int cond = clind.get(p);
			
			double dxpmin = Double.MAX_VALUE;
			int n1min = -1;  // void cluster for initial run
			
			for (int n = 0; n < nn; n++) {
				float dxpn = 0;
				for (int m = 0; m < mm; m++) {
					float x = mues[n][m] - vals[m].get(p);
					dxpn += x * x;
				}
				
				if (dxpn < dxpmin) {
					dxpmin = dxpn;
					n1min = n;
				}
				
			}
			
			if (cond != n1min)   // if new cluster assignment is different from previous
			{
				clind.set(p, n1min);
				anzShifted++;   // count all shifts to new clusters starting from an empty cluster 0
			}
			else if (initial == 1) anzShifted++;  // count all initial assignments to cluster 0
			
		}
		
		return  anzShifted;
		
	}
	
	
	/**
	 * Sums the coordinates of each cluster's members in double and divides by the member count.
	 * anzvals is reallocated here, so it always reflects the latest assignment.
	 */
	public void calcCentroids () {
		
		double md[][] = new double[nn][mm];
		anzvals = new long[nn];
		
		for (long p = 0; p < pp; p++) {
			
			int n = clind.get(p);
			for (int m = 0; m < mm; m++)
				md[n][m] += vals[m].get(p);
				
			anzvals[n]++;
			
		}
		
		for (int n = 0; n < nn; n++)
			for (int m = 0; m < mm; m++)
				mues[n][m] = (float)(md[n][m] / anzvals[n]);
			
	}
	
	
	/**
	 * Splits the points into contiguous ranges, one thread per range, and adds up their shift
	 * counts. A non-positive argument is replaced by the processor count and stored back in the
	 * field.
	 */
	public long assoc2NearestMean (int anzThr) {
		
		this.anzThr = anzThr;
		if (this.anzThr <= 0) this.anzThr = Runtime.getRuntime().availableProcessors();
		Assoc2NearestMeanThread as2nmt[] = new Assoc2NearestMeanThread[this.anzThr];
		
		long anzShifted = 0;
		
		long startEnd[][] = new long[this.anzThr][];
		
		for (int t = 0; t < this.anzThr; t++) {
			// Example: pp = 10 and 3 threads give the ranges [0,3), [3,6) and [6,10), which cover
			// every point exactly once.
			startEnd[t] = new long[] {pp*t/this.anzThr, pp*(t+1)/this.anzThr};
			// An existing clind is shared by all threads; each writes only its own range. On the
			// first pass each thread allocates its own full-length array instead.
			as2nmt[t] = new Assoc2NearestMeanThread(this, vals, mues, clind, startEnd[t]);
			as2nmt[t].start();
		}
		
		try {
			for (int t = 0; t < this.anzThr; t++) {
				// The results are read only after every thread has been joined; an interrupt
				// during the joins is swallowed.
				as2nmt[t].join();
			}
		}
		
		catch (InterruptedException e) {}
		
		// The merged result goes into a new array, copying each range from the thread that handled
		// it; this works whether the threads shared one array or each had their own.
		clind = new xBigArrInt(pp);
		
		for (int t = 0; t < this.anzThr; t++) {
			anzShifted += as2nmt[t].anzShifted;
			for (long p = startEnd[t][0]; p < startEnd[t][1]; p++)
				clind.set(p, as2nmt[t].clind.get(p));
		}
		
		return  anzShifted;
		
	}
	
	
	/**
	 * Threaded version of the centroid step. Every thread sums its own range into private arrays,
	 * and the sums are merged here before the division.
	 */
	public long calcCentroids (int anzThr) {
		
		this.anzThr = anzThr;
		if (this.anzThr <= 0) this.anzThr = Runtime.getRuntime().availableProcessors();
		CalcCentroidsThread ccts[] = new CalcCentroidsThread[this.anzThr];
		
		long anzShifted = 0;
		
		long startEnd[][] = new long[this.anzThr][];
		
		for (int t = 0; t < this.anzThr; t++) {
			startEnd[t] = new long[] {pp*t/this.anzThr, pp*(t+1)/this.anzThr};
			ccts[t] = new CalcCentroidsThread(this, nn, vals, clind, startEnd[t]);
			ccts[t].start();
		}
		
		try {
			for (int t = 0; t < this.anzThr; t++) {
				ccts[t].join();
			}
		}
		
		catch (InterruptedException e) {}
		
		anzvals = new long[nn];
		
		for (int n = 0; n < nn; n++) {
			anzvals[n] = 0;
			for (int t = 0; t < this.anzThr; t++) {
				anzvals[n] += ccts[t].anzvals[n];
			}
		}
		
		// This local double array hides the mues field. The field is written only through
		// this.mues, after the per-thread sums are totalled, so rounding to float happens once per
		// coordinate.
		double mues[][] = new double[nn][mm];
		
		for (int n = 0; n < nn; n++) {
			for (int m = 0; m < mm; m++) {
				mues[n][m] = 0;
				for (int t = 0; t < this.anzThr; t++) {
					mues[n][m] += ccts[t].mues[n][m];	
				}
				this.mues[n][m] = (float) (mues[n][m] / anzvals[n]);
			}
		}
		
		return  anzShifted;
		
	}
	
	
	/**
	 * Worker for one range of points. It repeats the sequential assignment logic but restricts the
	 * loop to startEnd.
	 */
	private static class Assoc2NearestMeanThread extends Thread
	{
		
		
	    public long pp;      // # values
	    public int  mm;      // # value dimensions
	    public int  nn;      // given # clusters
		
		public xBigArrFloat vals[] = null;  // [m][p] value matrix m ah-dimensional p points
		public float   mues[][];            // [n][m] n mean values of m-dimensional points
		
		public xBigArrInt  clind;           // current [p] cluster indices for all p points
		
		public long startEnd[];
		
		public long anzShifted;
		
		
		private final xKmeansRevFB  owner;
		
		
		/**
		 * pp, mm and nn are read from the arrays given, so they match the data the owner is
		 * currently running on.
		 */
		public Assoc2NearestMeanThread (xKmeansRevFB owner, xBigArrFloat vals[], float mues[][], xBigArrInt clind, long startEnd[]) {
			super();
			this.owner = owner;
			pp = vals[0].length;
			mm = vals.length;
			nn = mues.length;
			this.vals = vals;
			this.mues = mues;
			this.clind = clind;
			this.startEnd = startEnd;
		}
		
		
		public void run () {
			
			anzShifted += assoc2NearestMean();
			
		}
		
		
		public long assoc2NearestMean () {
			
			int initial = 0;
			long anzShifted = 0;
			
			// Happens on the first pass only, when the owner's clind is still null; this thread
			// then fills just its own range of the new array.
			if (clind == null) {
				clind = new xBigArrInt(pp);
				initial = 1;  // must be initialized per hand
			}
			
			for (long p = startEnd[0]; p < startEnd[1]; p++) {
				
				int cond = clind.get(p);
				
				double dxpmin = Double.MAX_VALUE;
				int n1min = -1;  // void cluster for initial run
				
				for (int n = 0; n < nn; n++) {
					float dxpn = 0;
					for (int m = 0; m < mm; m++) {
						float x = mues[n][m] - vals[m].get(p);
						dxpn += x * x;
					}
					
					if (dxpn < dxpmin) {
						dxpmin = dxpn;
						n1min = n;
					}
					
				}
				
				if (cond != n1min)   // if new cluster assignment is different from previous
				{
					clind.set(p, n1min);
					anzShifted++;   // count all shifts to new clusters starting from an empty cluster 0
				}
				else if (initial == 1) anzShifted++;  // count all initial assignments to cluster 0
				
			}
			
			return  anzShifted;
			
			
		}
		
		
	}  // class Assoc2NearestMeanThread
	
	
	
	private static class CalcCentroidsThread extends Thread  // sums and counts of the points per cluster within one range
	{
		
		
	    public int  mm;      // # value dimensions
	    public int  nn;      // given # clusters
		
		public xBigArrFloat vals[] = null;  // [m][p] value matrix m ah-dimensional p points
		
		public xBigArrInt  clind;           // current [p] cluster indices for all p points
		
		public long startEnd[];
		
		public double mues[][];
		public long anzvals[];
		
		
		private final xKmeansRevFB  owner;
		
		
		/**
		 * Receives the owner's current clind; the sums and counts are allocated in calcCentroids()
		 * so that each thread has private accumulators.
		 */
		public CalcCentroidsThread (xKmeansRevFB owner, int nn, xBigArrFloat vals[], xBigArrInt clind, long startEnd[]) {
			super();
			this.owner = owner;
			this.nn = nn;
			mm = vals.length;
			this.vals = vals;
			this.clind = clind;
			this.startEnd = startEnd;
		}
		
		
		public void run () {
			calcCentroids();
		}
		
		
		/**
		 * Accumulates double coordinate sums and member counts for the points in startEnd only;
		 * the owner adds these across threads.
		 */
		public void calcCentroids () {
			
			mues = new double[nn][mm];
			anzvals = new long[nn];
			
			for (long p = startEnd[0]; p < startEnd[1]; p++) {
				
				int n = clind.get(p);
				for (int m = 0; m < mm; m++)
					mues[n][m] += vals[m].get(p);
					
				anzvals[n]++;
				
			}
			
		}
		
		
	}  // Class CalcCentroidsThread extends Thread
	
	
	/**
	 * Turns per-point cluster indices into one list of point indices per cluster, with indices
	 * ascending within each list. Example: clind = [1, 0, 1] gives list 0 = [1] and list 1 = [0,
	 * 2].
	 */
	public static xBigArrLong[] clind2clustind (xBigArrInt clind) {
		
		int nn = 0;
		// The number of lists is the largest index plus one, so a cluster index above every
		// assigned one gets no list.
		for (long p = 0; p < clind.length; p++) {
			int n = 0;
			if ((n = clind.get(p)) > nn) nn = n;   // clind start with 0
		}
		nn++;
		
		// Counting first lets every list be allocated at its exact size before it is filled.
		long[] anzclp = new long[nn];
		for (long p = 0; p < clind.length; p++) {
			anzclp[clind.get(p)]++;
		}
		
		xBigArrLong clustInd[] = new xBigArrLong[nn];
		for (int n = 0; n < nn; n++) {
			clustInd[n] = new xBigArrLong(anzclp[n]);
		}
		
		long[] anzclx = new long[nn];
		// anzclx[n] is the next free slot of list n; points are visited in order, so each list
		// comes out sorted.
		for (long p = 0; p < clind.length; p++) {
			int n = clind.get(p);
			clustInd[n].set(anzclx[n]++, p);
		}
		
		return  clustInd;
		
	}
	
	
	/**
	 * Draws nn distinct values from 0..pp-1 by redrawing on each collision, with results
	 * repeatable for a given seed. It requires nn <= pp, because otherwise no unused value remains
	 * and the loop never ends.
	 */
	public static final long[] uniqueVals (int nn, long pp, long rseed) {   // randomly generate different values
		
		// nn: # values 0..pp-1 to generate
		
		Random random = new Random(rseed);
		
		long[] values = new long[nn];
		
		for (int n = 0; n < nn; n++) {
			
			while (true) {
				
				boolean unique = true;
				
				// first create new random value
				
				long value;
				// nextInt takes only an int bound, so a larger pp is handled by scaling a double
				// in [0, 1).
				if (pp <= Integer.MAX_VALUE)
					value = random.nextInt((int)pp);  // random.nextInt: 0 <= value < pp
				else
					value = (long)(pp  * random.nextDouble());    // random.nextDouble(): 0.0 <= x < 1.0
					
				if (value >= pp)       // guard against rounding up to pp
					value = pp - 1;
					
				// test if invented value is unique
				
				int i = 0;
				while (i < n && unique) unique = values[i++] != value;
				
				// The new value is compared with all values accepted so far, which makes the cost
				// quadratic in nn.
				if (unique) {
					values[n] = value;
					break;
				}
				
			}
			
		}
		
		return  values;
		
	}
	
	
	/**
	 * Builds a Gaussian mixture of pp points in mm dimensions over nn components and stores it in
	 * vals. Means, variances and weights are uniform random and unseeded, so every call produces
	 * different data. sigs holds variances, which is why their square root scales the Gaussian
	 * draws.
	 */
	public void generateRandomPoints (long pp, int mm, int nn, float maxRndMueVal, float maxRndVarVal, boolean doLog) {
		
		// mues, sigs: [nn][mm]
		
		this.pp = pp;
		this.mm = mm;
		this.nn = nn;
		
		Random random = new Random();
		
		float mues[][] = new float[nn][mm];
		
		for (int n=0; n<nn; n++)
			for (int m=0; m<mm; m++)
				mues[n][m] = (maxRndMueVal * random.nextFloat());
			
		float sigs[][] = new float[nn][mm];
		
		for (int n=0; n<nn; n++)
			for (int m=0; m<mm; m++)
				sigs[n][m] = (maxRndVarVal * random.nextFloat());
			
		float prob[] = new float[nn];
		
		for (int n=0; n<nn; n++)
			prob[n] = random.nextFloat();
		
		if (doLog) {
			for (int n=0; n<nn; n++) {
				String s = xFormat.sprintf("mean %3d:  ", new xParam().put(n));
				for (int m=0; m<mm; m++)
					s += xFormat.sprintf("%10f (%10f )  ", new xParam().put(mues[n][m]).put(sigs[n][m]));
				ps.println(s.trim());
			}
			ps.println();
		}
		
		
		// cumulative cluster probabilities
		
		double cumProb[] = new double[nn];
		
		// Normalizes the weights and builds cumulative bounds. Example: weights [0.2, 0.5, 0.3]
		// give bounds [0.2, 0.7, 1.0].
		double sumw = 0;
		for (int n=0; n<nn; n++) sumw += prob[n];
		
		for (int n=0; n<nn; n++) prob[n] = (float)(prob[n] / sumw);
		
		double cumw = 0;
		for (int n=0; n<nn; n++) {
			cumw += prob[n];
			cumProb[n] = cumw;
		}
		
		
		vals = new xBigArrFloat[mm];
		for (int m = 0; m < mm; m++) vals[m] = new xBigArrFloat(pp);
		
		// Picks the first component whose cumulative bound reaches ux; ux = 0.65 with the bounds
		// above selects component 1. The n < nn-1 guard falls back to the last component if
		// rounding leaves its bound just under ux.
		for (long p = 0; p < pp; p++) {
			double ux = random.nextFloat();
			int n = 0;
			while (cumProb[n] < ux && n < nn-1) n++;
			
			for (int m=0; m<mm; m++) {
				vals[m].set(p, mues[n][m] + (float) (random.nextGaussian() * Math.sqrt(sigs[n][m])));
			}
		}
		
	}
	
	
	/**
	 * Draws a histogram of dimension 0 with anzbins bins. Column 0 holds all points and column n+1
	 * holds cluster n, so it needs clind from a finished run.
	 */
	public void plotVals1D (int anzbins) {
		
		double minx = Double.MAX_VALUE;
		double maxx = -Double.MAX_VALUE;
		
		for (long p=0; p<pp; p++) {
			minx = (vals[0].get(p) < minx) ? vals[0].get(p) : minx;
			maxx = (vals[0].get(p) > maxx) ? vals[0].get(p) : maxx;
		}
		
		// Every column of xy gets the same bin positions, each one the left edge of its bin.
		double[][] xy = new double[anzbins][nn+1];   // 0 = all
		double[][] hist = new double[anzbins][nn+1];
		
		for (int i=0; i<anzbins; i++)
			for (int n=0; n<nn+1; n++)
				xy[i][n] = minx + (maxx - minx) * i / anzbins;
		
		for (long p=0; p<pp; p++) {
			// The rounding maps the minimum to bin 0 and the maximum to bin anzbins-1.
			int ibin = (int) Math.round( (anzbins-1) * (vals[0].get(p) - minx) / (maxx-minx) );
			hist[ibin][clind.get(p)+1]++;
			hist[ibin][0]++;
		}
		
		// control for histogram testing only
		
		for (int i=0; i<anzbins; i++) {
			// Consistency check: subtracting the per-cluster counts from the total must leave 0 in
			// every bin, and any bin that does not is printed.
			float sumn = 0;
			for (int n=1; n<nn+1; n++) sumn += hist[i][n];
			hist[i][0] -= sumn;
			if (hist[i][0] != 0) ps.println("wrong at " + i + ": " + hist[i][0]);
		}
		
		// xPlot
		
		xPlot plot = new xPlot("k-means clustering");
		
		plot.unitX = "x";
		plot.unitY = "y";
		plot.labels = null;
		plot.labPos = -1;
		plot.doGrid = true;
		plot.plotBullets = false;
		plot.frame.setThick(2);
		
		plot.plotVals(xy, hist);
		
		plot.frame.setSize(700, 700);
		plot.frame.exitOnClose = true;
		
		for (int r=0; r<1000; r++) plot.frame.setLocation(20, 20);
		
	}
	
	
	/**
	 * Scatter plot of dimensions 0 and 1, one series per cluster.
	 */
	public void plotVals2D () {
		
		xBigArrDouble2 xy = new xBigArrDouble2(pp, nn+1);
		xBigArrDouble2 val = new xBigArrDouble2(pp, nn+1);
		
		for (long p=0; p<pp; p++) {
			// Each point is written only at column clind+1, so column 0 is left unfilled here.
			xy.set(p, clind.get(p)+1, vals[0].get(p));
			val.set(p, clind.get(p)+1, vals[1].get(p));
		}
		
		// xPlot
		
		xPlot plot = new xPlot("k-means clustering");
		
		plot.unitX = "x";
		plot.unitY = "y";
		plot.labels = null;
		plot.labPos = -1;
		plot.doGrid = true;
		plot.plotBullets = true;
		plot.frame.setThick(5);
		
		for (int n=0; n<xy.arr.length; n++)
			plot.plotVals(xy.arr[n], val.arr[n]);
		
		plot.frame.setSize(700, 700);
		plot.frame.exitOnClose = true;
		
		for (int r=0; r<1000; r++) plot.frame.setLocation(20, 20);
		
	}
	
	
	/**
	 * Prints one line per cluster with its mean. It needs mues to have at least nn rows.
	 */
	public void printMueVals () {
		
		for (int n = 0; n < nn; n++) {
			String s = xFormat.sprintf("cluster %d:   mue = (%s", new xParam().put(n).put(toString(mues[n])));
			ps.println(s + " )");
		}
		
	}
	
	
	/**
	 * Formats the values as a comma-separated list, dropping the trailing separator. The outer
	 * loop runs once, and the input must be non-empty for that trim to work.
	 */
	public static String toString (final float ds[])
	{
		final int j = ds.length;
		final int i = 1;
		String s = "";
		for (int n = 0; n < i; n++)  {
			for (int m = 0; m < j; m++)
				s += xFormat.sprintf("%9.6f, ", new xParam().put(ds[m]));
			s = s.substring(0, s.length() - ", ".length());  // eliminate last ", " in line!
		}
		return  s;
	}
	
	
	/**
	 * Formats one line per row, using the first row's length for every row, and strips the final
	 * newline.
	 */
	public static String toString (final float ds[][])   {
		
		final int j = ds[0].length;
		final int i = ds.length;
		String s = "";
		for (int n = 0; n < i; n++) {
			for (int m = 0; m < j; m++)
				s += xFormat.sprintf("%9.6f, ", new xParam().put(ds[n][m]));
				// Although indented like the inner loop, this runs once per row after the inner
				// loop finishes.
				s = s.substring(0, s.length() - ", ".length()) + "\n";  // remove last ", " from line and append \n
		}
		return  s.substring(0, s.length() - "\n".length());
	}
	
}
