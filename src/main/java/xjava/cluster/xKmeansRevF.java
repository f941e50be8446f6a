package xjava.cluster;

import java.io.PrintStream;
import java.util.Random;

import xjava.display.xPlot;
import xjava.printf.xFormat;
import xjava.printf.xParam;
import xjava.utilities.xTimer;

/**
  * xKmeansRevF: k-Means clustering.<br>
  *
  * Accepts points from d-dimensional space.<br>
  * Calculates nearest clusters for given points, optionally spread over several threads.<br>
  * Retries with another random seed if fewer clusters than requested are achieved.<br>
  */
public class xKmeansRevF {

    // get val by index:
    // val = vals[d][p] => val of p-th point in d-th dim
    // for example: 2D: vals[1][10] -> value of point 10 in dimension 1

    // get index by point:
    // ind = clind[p] => cluster index of p_th point => ind=0...nn-1
    // for example: point 7 is in cluster 3 -> clind[7] = 3

    /**
     * clustInd[clusterIndex][memberIndex] = sample: for example: 7 samples
     * clustered in 2 clusters => cluster 1 has samples (0 1 2 4) and cluster 2
     * has samples (3 5 6) => clustInd = {{0 1 2 4}{3 5 6}} and finally clind =
     * {0 0 0 1 0 1 1}
     */

    // vars:
    public static int debug = 0;
    /**
     * Shared by every instance, because it is static: the static cluster(...) helpers set it to
     * false for their own run and restore the previous value afterwards.
     */
    public static boolean doCalcIndClust = true;	//let operate the calculations for clustInd, which is computationally intensive
    public int anzThr = 1;	//try paralleling (1=none, 2=2 .., 0=available processors)

    public int pp,		//p: points, arank
    			mm,		//m: dimension, brank
    			nn,		//n: clusters, given
    			nnn;	//n: clusters, eventually achieved;

    public int maxiter = 1024,	//iteration limit
    			iter,			//real iteration number
    			maxtrial = 256,
    			anztrial;
    public long	randomSeed = 0;
    public int doLog = 1;	    //positive -> log output every doLog-th iteration

    public float[][] vals = null,	//[dimension][val]: [m][p] = val of p-th point in dimension m
    			mues;		    //[clusterIndex][dimension]: [n][m] = val of n-th cluster in dimension m
    public int[] anzvals;	    //[clusterIndex]: [n] = number of points in n-th cluster
    public int[] clind;		    //[pointIndex]: [p] = cluster index of p_th point => index=0..nn-1!
    public int[][] clustInd;    //[clusterIndex][memberIndex]: [n][elementIndex] = index of p-th point in  n-th cluster

    public static PrintStream ps = System.out;

    //test method
    public static void main(String[] args) {
       xKmeansRevF km;
       String str, plnam = null;
       int[] clind;

       if(args.length == 1) {
          try {
             debug = Integer.parseInt(args[0]);
          }
          catch(Exception ex) {
          }
       }
       if(debug == 1) {	    //test multivariate k-means
          km = new xKmeansRevF();
          ps.println("debug multivariate k-means, 1D:");
          ps.println("-------------------------------");

          km.pp = 4096;		//points
          km.mm = 1;		//dimension
          int nn = 4;		//clusters
          int anzBin = 128;
          float meanScale = 100f, varianceScale = 1000f;
          long randomSeed = 0;
          int maxIter = 1024;
          boolean printMean = true;
          km.generateRandomPoints(km.pp, km.mm, nn, meanScale, varianceScale, printMean);
          plnam = "E:/Data/Demo/xjava/cluster/Tables/xPoints2.txt";

          if(km.pp <= 64) {
             for(int p = 0; p < km.vals[0].length; p++) {
                str = (xFormat.sprintf("%8d:  %10f", new xParam().put(p).put(km.vals[0][p])));
                ps.println(str);
             }
          }
          km.nn = nn;
          km.cluster();
          km.plotVals1D(anzBin);
       }
       else if(debug == 2) {
          km = new xKmeansRevF();
          ps.println("debug multivariate k-means, 2D:");
          ps.println("-------------------------------");

          km.pp = 1024;		//points
          km.mm = 2;		  //dimension
          int nn = 4;		  //clusters
          float meanScale = 100f, varianceScale = 1000f;
          long randomSeed = 0;
          int maxIter = 1024;
          boolean printMean = true;
          km.generateRandomPoints(km.pp, km.mm, nn, meanScale, varianceScale, printMean);
          plnam = "E:/Data/Demo/xjava/cluster/Tables/xPoints1.txt";
          if(km.vals != null) {
             km.pp = km.vals[0].length;
          }

          if(km.pp <= 64) {
             for(int p = 0; p < km.pp; p++) {
                str = (xFormat.sprintf("%8d:  ", new xParam().put(p)));
                for(int m = 0; m < km.mm; m++) {
                   str += xFormat.sprintf("%10f  ", new xParam().put(km.vals[m][p]));
                }
                ps.println(str);
             }
          }
          km.nn = nn;
          km.cluster();
          //print/plot statistic

          clind = km.clind;
          km.plotVals2D();
       }
    }

  /**
    * empty constructor
    */
    public xKmeansRevF() {
   }

  /**
    * @param vals       double[dimension][point]: val of p-th point in
    *        dimension m
    * @param nn         number of clusters
    */
    public xKmeansRevF(double[][] vals, int nn) {
      // The double input is converted to a new float array, so later changes to the caller's array
      // are not seen.
      this.vals = double2float(vals);
      this.nn  = nn;
   }

  /**
    * @param vals       float[dimension][point]: val of p-th point in
    *        dimension m
    * @param nn         number of clusters
    */
    public xKmeansRevF(float[][] vals, int nn) {
      this.vals = vals;
      this.nn  = nn;
   }

  /**
    * @param vals       double[dimension][point]: val of p-th point in
    *        dimension m
    * @param nn         number of clusters
    * @param nthr       number of threads
    */
    public xKmeansRevF(double[][] vals, int nn, int nthr) {
      this.vals = double2float(vals);
      this.nn  = nn;
      this.anzThr = nthr;
   }

  /**
    * @param vals       float[dimension][point]: val of p-th point in
    *        dimension m
    * @param nn         number of clusters
    * @param nthr       number of threads
    */
    public xKmeansRevF(float[][] vals, int nn, int nthr) {
      this.vals = vals;
      this.nn  = nn;
      this.anzThr = nthr;
   }

  /**
    * clustering with supplied values and cluster numbers ...
    * @param dvals      double[dimension][point]: val of p-th point in
    *        dimension m
    * @param nn         number of clusters
    * @param dmues      double[nn][dim]: supplied mean values, nn rows ...
    * @param randomSeed seed for random initialization
    * @param maxiter    max iteration limit
    * @param doLog      log ...
    */
    public xKmeansRevF(double[][] dvals, int nn, double[][] dmues, long randomSeed, int maxiter, int doLog) {
      float[][] fvals = double2float(dvals);
      float[][] fmues = double2float(dmues);
      this.vals = fvals;
      this.nn  = nn;
      this.mues = fmues;
      this.randomSeed = randomSeed;
      this.maxiter = maxiter;
      this.doLog = doLog;
   }

  /**
    * clustering with supplied values and cluster numbers ...
    * @param vals       float[dimension][point]: val of p-th point in
    *        dimension m
    * @param nn         number of clusters
    * @param mues       float[nn][dim]: supplied mean values, nn rows ...
    * @param randomSeed seed for random initialization
    * @param maxiter    max iteration limit
    * @param doLog      log ...
    */
    public xKmeansRevF(float[][] vals, int nn, float[][] mues, long randomSeed, int maxiter, int doLog) {
      this.vals = vals;
      this.nn  = nn;
      this.mues = mues;
      this.randomSeed = randomSeed;
      this.maxiter = maxiter;
      this.doLog = doLog;
   }

  /**
    * clustering with supplied values and cluster numbers ...
    * @param dvals      double[dimension][point]: val of p-th point in
    *        dimension m
    * @param nn         number of clusters
    * @param dmues      double[nn][dim]: supplied mean values, nn rows ...
    * @param randomSeed seed for random initialization
    * @param maxiter    max iteration limit
    * @param doLog      log ...
    * @param nthr       number of threads
    */
    public xKmeansRevF(double[][] dvals, int nn, double[][] dmues, long randomSeed, int maxiter, int doLog, int nthr) {
      float[][] fvals = double2float(dvals);
      float[][] fmues = double2float(dmues);
      this.vals = fvals;
      this.nn  = nn;
      this.mues = fmues;
      this.randomSeed = randomSeed;
      this.maxiter = maxiter;
      this.doLog = doLog;
      this.anzThr = nthr;
   }

  /**
    * clustering with supplied values and cluster numbers ...
    * @param vals       float[dimension][point]: val of p-th point in
    *        dimension m
    * @param nn         number of clusters
    * @param mues       float[nn][dim]: supplied mean values, nn rows ...
    * @param randomSeed seed for random initialization
    * @param maxiter    max iteration limit
    * @param doLog      log ...
    * @param nthr       number of threads
    */
    public xKmeansRevF(float[][] vals, int nn, float[][] mues, long randomSeed, int maxiter, int doLog, int nthr) {
      this.vals = vals;
      this.nn  = nn;
      this.mues = mues;
      this.randomSeed = randomSeed;
      this.maxiter = maxiter;
      this.doLog = doLog;
      this.anzThr = nthr;
   }

  /**
    * clustering with supplied values and cluster numbers ...
    * @param dvals      double[dimension][point]: val of p-th point in
    *        dimension m
    * @param nn         number of clusters
    * @param dmues      double[nn][dim]: supplied mean values, nn rows ...
    * @param randomSeed seed for random initialization
    * @param maxiter    max iteration limit
    * @param doLog      log ...
    */
    public static Object[] cluster(double[][] dvals, int nn, double[][] dmues, long randomSeed, int maxiter, int doLog) {
      xKmeansRevF km = new xKmeansRevF();

      float[][] fvals = double2float(dvals);
      float[][] fmues = double2float(dmues);
      km.vals = fvals;
      km.nn  = nn;
      km.mues = fmues;
      km.randomSeed = randomSeed;
      km.maxiter = maxiter;
      km.doLog = doLog;

      boolean calcInd = doCalcIndClust;
      doCalcIndClust = false;	  //skip calculation of clustInd
      km.cluster();
      doCalcIndClust = calcInd;

      return new Object[] {km.clind, km.mues, new Integer(km.iter)};
   }

  /**
    * clustering with supplied values and cluster numbers ...
    * @param dvals      double[dimension][point]: val of p-th point in
    *        dimension m
    * @param nn         number of clusters
    * @param dmues      double[nn][dim]: supplied mean values, nn rows ...
    * @param randomSeed seed for random initialization
    * @param maxiter    max iteration limit
    * @param doLog      log ...
    * @param numthr     number of threads = processors ...
    */
    public static Object[] cluster(double[][] dvals, int nn, double[][] dmues, long randomSeed, int maxiter, int doLog, int numthr) {
      xKmeansRevF km = new xKmeansRevF();

      float[][] fvals = double2float(dvals);
      float[][] fmues = double2float(dmues);
      km.vals = fvals;
      km.nn  = nn;
      km.mues = fmues;
      km.randomSeed = randomSeed;
      km.maxiter = maxiter;
      km.doLog = doLog;
      km.anzThr = numthr;

      boolean calcInd = doCalcIndClust;
      doCalcIndClust = false;		//skip calculation of clustInd
      km.cluster();
      doCalcIndClust = calcInd;

      return new Object[] {km.clind, km.mues, new Integer(km.iter)};
   }

  /**
    * clustering with supplied values and cluster numbers ...
    * @param fvals      float[dimension][point]: val of p-th point in
    *        dimension m
    * @param nn         number of clusters
    * @param fmues      float[nn][dim]: supplied mean values, nn rows ...
    * @param randomSeed seed for random initialization
    * @param maxiter    max iteration limit
    * @param doLog      log ...
    */
    public static Object[] cluster(float[][] fvals, int nn, float[][] fmues, long randomSeed, int maxiter, int doLog) {
      xKmeansRevF km = new xKmeansRevF();

      km.vals = fvals;
      km.nn  = nn;
      km.mues = fmues;
      km.randomSeed = randomSeed;
      km.maxiter = maxiter;
      km.doLog = doLog;

      boolean calcInd = doCalcIndClust;
      doCalcIndClust = false;		//skip calculation of clustInd
      km.cluster();
      doCalcIndClust = calcInd;

      return new Object[] {km.clind, km.mues, new Integer(km.iter)};
   }

  /**
    * convert from double to float
    *
    * @param dvals      double[dimension][point vals]: val of p-th point in
    *        dimension m
    * @return fvals      float[dimension][point vals]: val of p-th point in
    *        dimension m
    */
    public static float[][] double2float(double[][] dvals) {
      float[][] fvals = null;
      if(dvals != null) {
         fvals = new float[dvals.length][];
         for(int m=0; m < dvals.length; m++) {
            // Every row gets the length of row 0, so all dimensions are expected to hold the same
            // number of points.
            fvals[m] = new float[dvals[0].length];
            for(int p=0; p < dvals[m].length; p++) {
               fvals[m][p] = (float)dvals[m][p];
            }
         }
      }
      return fvals;
   }

  /**
    * clustering with supplied values and cluster numbers ...
    * @param fvals      float[dimension][point]: val of p-th point in
    *        dimension m
    * @param nn         number of clusters
    * @param fmues      float[nn][dim]: supplied mean values, nn rows ...
    * @param randomSeed seed for random initialization
    * @param maxiter    max iteration limit
    * @param doLog      log ...
    * @param numthr     number of threads = processors ...
    */
    public static Object[] cluster(float[][] fvals, int nn, float[][] fmues, long randomSeed, int maxiter, int doLog, int numthr) {
      xKmeansRevF km = new xKmeansRevF();

      km.vals = fvals;
      km.nn  = nn;
      km.mues = fmues;
      km.randomSeed = randomSeed;
      km.maxiter = maxiter;
      km.doLog = doLog;
      km.anzThr = numthr;

      boolean calcInd = doCalcIndClust;
      doCalcIndClust = false;		//skip calculation of clustInd
      km.cluster();
      doCalcIndClust = calcInd;

      return new Object[] {km.clind, km.mues, new Integer(km.iter)};
   }

    public void cluster() {
      anztrial = 0;
      int nnnm = 0;
      long seedm = 0;
      do
      {
         anztrial++;
         initialize();
         if(doLog > 0) {
            ps.println("initialize:");
            printMueVals();
         }
         try {
            run();
         } catch(IllegalArgumentException e) {
            ps.println("******** sorry, clustering failed... ******** " + e);
            return;
         }
         // A run counts as failed when any cluster ended up with no points. The best partial
         // result (largest nnn) and its seed are remembered, and the next trial uses the seed plus
         // one.
         if(nnn != nn && anztrial <= maxtrial) { //try again in case of empty clusters ...
            if(nnn > nnnm) {
               nnnm = nnn;
               seedm = randomSeed;
            }
            if(anztrial < maxtrial) {
               randomSeed++;
               if(doLog > 0) {
                  ps.println("only " + nnn + " instead of " + nn + " clusters achieved, try at random seed " + randomSeed);
               }
            }
            else {
               if(doLog > 0) {
                  ps.println("only " + nnn + " instead of " + nn + " clusters achieved, surrender at K=" + nnnm + "...");
               }
               randomSeed = seedm;
            }
            // Clearing mues makes initialize() pick random points next time, so supplied means are
            // only ever tried on the first trial.
            mues = null;
         }
      }
      while(mues == null);

      //log in console ...
      if(doLog > 0 && pp <= 64) {
         for(int p=0; p < pp; p++) {
             String valStr1 = xFormat.sprintf("ID%4d:%4d", new xParam().put(p).put(clind[p]));
             ps.print(valStr1);
         }
      }
      if(doLog > 0) {
         ps.println("run:");
         printMueVals();
         ps.println("iterations: " + iter);
      }
    }

    public void initialize() {
      pp = vals[0].length;
      mm = vals.length;

      // With fewer supplied means than requested clusters, nn shrinks to the number supplied.
      // Surplus rows beyond nn are ignored here, but run() later resets nn to mues.length.
      if(mues != null && mues.length < nn) { //fewer supplied mean values than clusters:
	 nn = mues.length;
      }

      // Every supplied mean must have mm coordinates. Only row 0 is checked.
      if(mues != null && mm != mues[0].length) {
	 throw new IllegalArgumentException("illegal mean value dimensions " + mues[0].length + " instead of " + mm);
      }
      else if(mues != null) {
         //move suppl. mean values to next existing point:
         if(doLog > 0) {
            ps.println("initialize k-means by provided mean values");
         }
         int p0;
         double rr0, rr1;
         // Each supplied mean is moved onto its nearest data point by squared Euclidean distance,
         // and is overwritten in place. Ties keep the lowest point index. Two means may end on the
         // same point.
         for(int n=0; n < nn; n++) {
            p0 = 0;
            rr0 = Double.MAX_VALUE;
            for(int p=0; p < pp; p++) {
               rr1 = 0;
               for(int m=0; m < mm; m++) {
                  double mdiff =  (vals[m][p] - mues[n][m]);
                  rr1 = rr1 + mdiff*mdiff;
               }
               if(rr1 < rr0) {
                  rr0 = rr1;
                  p0 = p;
               }
            }
            for(int m=0; m < mm; m++) {
               mues[n][m] = vals[m][p0];
            }
         }
      }
      else {  //init initial cluster positions by random selection of points:
         if(doLog > 0) {
            ps.println("initialize k-means by random mean values");
         }
         // Needs nn <= pp, because uniqueVals keeps drawing until it finds nn distinct indices.
         int[] pnti = uniqueVals(nn, pp, randomSeed);
         mues = new float[nn][mm];
         for(int n=0; n < nn; n++) {
            for(int m=0; m < mm; m++) {
               mues[n][m] = vals[m][pnti[n]];
            }
         }
      }
      // A null clind tells assoc2NearestMean that this is the first pass of a fresh trial.
      clind = null;
    }

    public void run() {
      int shifted;
      pp = vals[0].length;
      mm = vals.length;
      // nn is taken from mues here, so it follows whatever initialize() settled on.
      nn = mues.length;
      
      iter = 0;
      long time = System.currentTimeMillis();
      do
      {
         if(anzThr == 1) {
           shifted = assoc2NearestMean();
         }
         else {
           shifted = assoc2NearestMean(anzThr); //via multi threading ...
         }
         if(anzThr == 1) {
           calcCentroids();
         }
         else {
           calcCentroids(anzThr);			//via multi threading ...
         }
         // nnn counts clusters that kept at least one point; cluster() compares it with nn to
         // decide on a retry.
         nnn = 0;
         for(int n=0; n < nn; n++) {
            if(anzvals[n] != 0) {
               nnn++;
            }
         }
         if(doLog > 0 && (iter % doLog == 0)) {
             String valStr2 = xFormat.sprintf("iteration %2d: shifted = %12d", new xParam().put(iter).put(shifted));
             ps.println(valStr2);
         }
         iter++;
      }
      while(shifted > 0 && iter < maxiter);

      //show time answer:
      long time3 = System.currentTimeMillis() - time;
      ps.println("iteration time: " + xTimer.calcDHMS(time3));

      //optional calculate clustInd if cluster called directly without cluster settings through inheritance:
      if(doCalcIndClust) {
         this.clustInd = clind2clustind(clind);
      }
    }

    public int assoc2NearestMean() {
      int compnew = 0;
      int cnew;
      double r0, r2;

      // On the first pass clind starts as all zeros, so points that land in cluster 0 would not
      // look changed. They are still counted, so the loop always runs at least twice.
      boolean firstRun = false;	          //clind not yet initialised?
      if(clind == null) {
	 firstRun = true;
	 clind = new int[pp];
      }
      for(int p=0; p < pp; p++) {	      //for all points
	 int cold = clind[p];
	 r0 = Double.MAX_VALUE;
	 // For a point that is NaN in some dimension no distance is < MAX_VALUE, so cnew stays -1.
	 cnew = -1;
	 for(int n=0; n < nn; n++) {	      //for all clusters
	    r2 = 0;
            for(int m=0; m < mm; m++) {
	       float xmdiff = mues[n][m] - vals[m][p];
	       r2 += xmdiff * xmdiff;
	    }
	    if(r2 < r0) {
	       r0 = r2;
	       cnew = n;
	    }
	 }
	 if(cold != cnew) {
	    clind[p] = cnew;
	    compnew++;              //difference since last iteration loop
	 }
	 else if(firstRun) {
	    compnew++;  //all affected when first run ...
	 }
   }
	return compnew;
   }

    public void calcCentroids() {
      double[][] sums = new double[nn][mm];
      anzvals = new int[nn];
      for(int p=0; p < pp; p++) {
	 int c = clind[p];
	 for(int m=0; m < mm; m++) {
	    sums[c][m] += vals[m][p];
	 }
	 anzvals[c]++;
      }
      for(int n=0; n < nn; n++) {
	 for(int m=0; m < mm; m++) {
	    // A cluster with no points divides 0 by 0, leaving its mean NaN; cluster() then retries
	    // because nnn < nn.
	    mues[n][m] = (float)(sums[n][m] / (double)(anzvals[n]));
	 }
      }
   }

    public int assoc2NearestMean(int anzThr) {
      this.anzThr = anzThr;
      // 0 or a negative count means one thread per available processor. The chosen count is stored
      // back, so later iterations reuse it.
      if(this.anzThr <= 0) {
          this.anzThr = Runtime.getRuntime().availableProcessors();
      }
      Assoc2NearestMeanThread[] thr = new Assoc2NearestMeanThread[this.anzThr];
      int compnew = 0;
      int[][] startEnd = new int[this.anzThr][];
      for(int t = 0; t < this.anzThr; t++) {
          // Splits the points into contiguous, non-overlapping ranges. The long cast keeps pp*t
          // from overflowing int. Example: pp=10, 3 threads gives [0,3), [3,6), [6,10).
          int start = (int)(((long)pp * t) / this.anzThr);
          int end = (int)(((long)pp * (t + 1)) / this.anzThr);
          startEnd[t] = new int[] {start, end};
          // All threads get the same clind array and write only their own range. On the first pass
          // clind is null and each thread allocates its own full-size array instead.
          thr[t] = new Assoc2NearestMeanThread(this, vals, mues, clind, startEnd[t]);
          thr[t].start();
      }

      try {
          for(int t = 0; t < this.anzThr; t++) {
              thr[t].join();
          }
      } catch (InterruptedException e) {
      }

      //consolidate results & 'clump' together
      this.clind = new int[pp];
      for(int t = 0; t < this.anzThr; t++) {
        compnew += thr[t].anzShifted;
        for(int p = startEnd[t][0]; p < startEnd[t][1]; p++) {
           this.clind[p] = thr[t].clind[p];
        }
      }
      return compnew;
   }

    private static class Assoc2NearestMeanThread extends Thread{
      private final xKmeansRevF owner;
      public int pp;		//p: points, arank
      public int mm;		//m: dimension, brank
      public int nn;		//n: clusters, given
      public float[][] vals;	//[dimension][val]: [m][p] = val of p-th point in dimension m
      public float[][] mues;	//[clusterIndex][dimension]: [n][m] = val of n-th cluster in dimension m
      public int[] clind;	  //[pointIndex]: [p] = cluster index of p_th point => index=0..nn-1!
      public int[] startEnd;
      public int anzShifted;

      public Assoc2NearestMeanThread(xKmeansRevF owner, float[][] vals, float[][] mues, int[] clind, int[] startEnd) {
          this.owner = owner;
          pp = vals[0].length;
          mm = vals.length;
          nn = mues.length;
          this.vals = vals;
          this.mues = mues;
	        this.clind = clind;
          this.startEnd = startEnd;
      }

      public void run() {
          anzShifted += assoc2NearestMean();
      }

    /**
      * assoc2NearestMean (for multiple threading ...)
      *
      * @return  number of points which have changed the cluster assoc.
      */
      public int assoc2NearestMean() {
         int compnew = 0;
         int cnew;
         double r0;
         float r2;

         // Threads see the same null on the first pass. Each then counts every point of its range
         // as changed, matching the single-thread version.
         boolean firstRun = false;	          //clind not yet initialised?
         if(clind == null)
         {
	          firstRun = true;
	          this.clind = new int[pp];
         }
         // Only this thread's range [start, end) is touched.
         for(int p = startEnd[0]; p < startEnd[1]; p++) {	      //for all points
	          int cold = clind[p];
	          r0 = Double.MAX_VALUE;
	          cnew = -1;
	          for(int n=0; n < nn; n++) {	//for all clusters
	             r2 = 0;
               for(int m=0; m < mm; m++) {
	               float xmdiff = mues[n][m] - vals[m][p];
	               r2 += xmdiff * xmdiff;
	             }

	             if(r2 < r0) {
	                r0 = r2;
	                cnew = n;
	             }
            }

	          if(cold != cnew) {
	             clind[p] = cnew;
	             compnew++;
	          }
            else if(firstRun) {
	             compnew++;
	          }
        }
	      return compnew;
      }
    }

    /**
     * Returns compnew, which is never changed here, so the result is always 0.
     */
    public int calcCentroids(int anzThr) {
      this.anzThr = anzThr;
      if(this.anzThr <= 0) {
          this.anzThr = Runtime.getRuntime().availableProcessors();
      }
      CalcCentroidsThread[] thr = new CalcCentroidsThread[this.anzThr];
      int compnew = 0;
      int[][] startEnd = new int[this.anzThr][];
      for(int t = 0; t < this.anzThr; t++) {
          int start = (int)(((long)pp * t) / this.anzThr);
          int end = (int)(((long)pp * (t + 1)) / this.anzThr);
          startEnd[t] = new int[] {start, end};
          thr[t] = new CalcCentroidsThread(this, nn, vals, clind, startEnd[t]);
          thr[t].start();
      }

      try {
          for(int t = 0; t < this.anzThr; t++) {
              thr[t].join();
          }
      } catch (InterruptedException e) {
      }


      //consolidate results ...
      this.anzvals = new int[nn];
      //calc anzvals:
      for(int n=0; n < nn; n++) {
        anzvals[n] = 0;
        for(int t = 0; t < this.anzThr; t++) {
          anzvals[n] += thr[t].anzvals[n];
        }
      }
      //calc sums:
      double[][] sums = new double[nn][mm];
      for(int n=0; n < nn; n++) {
        for(int m=0; m < mm; m++) {
          sums[n][m] = 0;
          for(int t = 0; t < this.anzThr; t++) {
            // Each thread's mues holds partial coordinate sums, not means. Summing them in double
            // before dividing matches the single-thread result up to summation order.
            sums[n][m] += thr[t].mues[n][m];
          }
          mues[n][m] = (float)(sums[n][m] / (double)(anzvals[n]));
        }
      }

      return compnew;
   }

    private static class CalcCentroidsThread extends Thread{
      private final xKmeansRevF owner;
      public int mm;		    //m: dimension, brank
      public int nn;		    //n: clusters, given
      public float[][] vals;	  //[dimension][val]: [m][p] = val of p-th point in dimension m
      public int[] clind;	    //[pointIndex]: [p] = cluster index of p_th point => index=0..nn-1!
      public int[] startEnd;
      public double[][] mues;
      public int[] anzvals;

      public CalcCentroidsThread(xKmeansRevF owner, int nn, float[][] vals, int[] clind, int[] startEnd) {
          this.owner = owner;
          this.nn = nn;
          this.mm = vals.length;
          this.vals = vals;
	        this.clind = clind;
          this.startEnd = startEnd;
      }

      public void run() {
          calcCentroids();
      }

    /**
      * calcCentroids (for multiple threading ...): partial sums and counts per cluster
      *
      */
      public void calcCentroids() {
         // Partial sums are kept in double per thread, so float rounding happens only once, at the
         // final division.
         this.mues = new double[nn][mm];
         this.anzvals = new int[nn];
         for(int p=startEnd[0]; p < startEnd[1]; p++) {
	          int c = clind[p];
	          for(int m=0; m < mm; m++) {
	             mues[c][m] += vals[m][p];
	          }
	          anzvals[c]++;
         }
      }
    }

  /**
    * clind2clustind
    *
    * @param   clind: clusterIndex for each point ...
    * @return  clustInd: point indices for each cluster
    */
    public static int[][] clind2clustind(int[] clind) {
      // The number of clusters is taken as the largest index plus one. Clusters with no members
      // get zero-length rows, and indices above the largest one get no row at all.
      int anzClusters = 0;
      for(int p=0; p < clind.length; p++) {
         if(clind[p] > anzClusters) {
            anzClusters = clind[p];
	       }
      }
      anzClusters++;
      int[] pntsPerCluster = new int[anzClusters];
      for(int p=0; p < clind.length; p++) {
         pntsPerCluster[clind[p]]++;
      }
      int[][] clustInd = new int[anzClusters][];
      for(int c=0; c < anzClusters; c++) {
         clustInd[c] = new int[pntsPerCluster[c]];
      }
      int[] ip = new int[anzClusters];
      for(int p=0; p < clind.length; p++) {
         // ip[c] is the next free slot in cluster c. Points are stored in ascending order within
         // each cluster.
         clustInd[clind[p]][ip[clind[p]]++] = p;
      }
      return clustInd;
   }

  /**
    * draw n distinct random point indices
    *
    * @param  n: how many indices?
    * @param  pSize: number of points available (indices are in 0..pSize-1)
    * @param  randomSeed: seed of the random generator
    * @return result: distinct point indices[n]
    */
    public static final int[] uniqueVals(int n, int pSize, long randomSeed) {
      Random rand = new Random(randomSeed);
      int[] result = new int[n];
      // Rejection sampling: an index already drawn is redrawn. A fixed seed gives the same
      // selection every time.
      for(int k = 0; k < n; k++) {
         boolean ok;
         do {
           ok = true;
	         // n must not exceed pSize, or no further distinct index exists and this loop never
	         // ends.
	         int  newRand = rand.nextInt(pSize); //newRand < pSize
	          int i = 0;
	          while(i < k && ok) {
	             if(result[i++] == newRand) {
	                ok = false;
	             }
	          }
	          if(ok) {
	             result[k] = newRand;
	          }
         } while(!ok);
      }
      return result;
   }

  /**
    * generate set of POINTS in d-dimensional Gaussian scattered space ...
    * give number of points, dimension and number of clusters;
    * the points are stored in vals
    *
    * @param    pp: number of points
    * @param    mm: dimension
    * @param    nn: number of clusters
    * @param    meanScale: scattering of mean positions (for each dimension!)
    * @param    varianceScale: scattering of variances (for each dimension!)
    * @param    printMean : print mean and variance values ?
    */
    public void generateRandomPoints(int pp, int mm, int nn, float meanScale, float varianceScale, boolean printMean) {
      float[][] meanVals;      //nn x mm
      float[][] varianceVals;  //nn x mm
      float[] wghtVals;	     //for clusters (sum must be 1, eventually normalized)
      double[] wghtValsKum;  //cumulated weights for clusters
      double wghtSum;        //for clusters

      this.pp = pp;
      this.mm = mm;
      this.nn = nn;

   	  // Unseeded, so generated data differ on every call; randomSeed does not apply here.
   	  Random rand = new Random();
   	  meanVals = new float[nn][mm];
      for(int n=0; n < nn; n++) {
         for(int m=0; m < mm; m++) {
            meanVals[n][m] = meanScale * rand.nextFloat();
         }
      }

      varianceVals = new float[nn][mm];
      for(int n=0; n < nn; n++) {
         for(int m=0; m < mm; m++) {
            varianceVals[n][m] = varianceScale * rand.nextFloat();
         }
      }

   	  wghtVals = new float[nn];
      for(int n=0; n < nn; n++) {
         wghtVals[n] = rand.nextFloat();
      }

      if(printMean) {
         for(int n=0; n < nn; n++) {
             String mvalStr = xFormat.sprintf("mean %3d:  ", new xParam().put(n));
            for(int m=0; m < mm; m++) {
                mvalStr += xFormat.sprintf("%10f (%10f )  ", new xParam().put(meanVals[n][m]).put(varianceVals[n][m]));
            }
            ps.println(mvalStr.trim());
         }
         ps.println();
      }

      wghtValsKum = new double[nn];
      wghtSum = 0;
      for(int n=0; n < nn; n++) {
         wghtSum += wghtVals[n];
      }
      // Weights are normalised to sum 1 and then accumulated. Example: 0.2, 0.5, 0.3 becomes 0.2,
      // 0.7, 1.0.
      for(int n=0; n < nn; n++) {
         wghtVals[n] = (float)(wghtVals[n] / wghtSum);
      }
      wghtSum = 0;
      for(int n=0; n < nn; n++) {
         wghtSum += wghtVals[n];
         wghtValsKum[n] = wghtSum;
      }
      vals = new float[mm][pp];
      int zufcl = 0;
      double zuf =  0;
      for(int p=0; p < pp; p++) {
         zuf = rand.nextFloat();
         zufcl = 0;
         // Picks the first cluster whose cumulative weight reaches zuf. With the example weights,
         // zuf=0.65 selects cluster 1. The nn-1 bound catches a last sum that rounds just below
         // zuf.
         while(wghtValsKum[zufcl] < zuf && zufcl < nn-1) {
            zufcl++;
         }
         for(int m=0; m < mm; m++) {
            // varianceVals holds variances, so the square root turns them into the standard
            // deviation of the Gaussian offset.
            vals[m][p] = meanVals[zufcl][m] + (float)(rand.nextGaussian() * Math.sqrt(varianceVals[zufcl][m]));
         }
      }
   }

  /**
    * plot values in histogram of clind = clusterIndex for each point ... mm has to be one !!!!
    *
    * @param    anzBin: number of bins for the histogram ...
    */
    public void plotVals1D(int anzBin) {
      // The local mm shadows the field, so only dimension 0 is plotted.
      int   mm = 0;
      double minX;
      double maxX;
      double[][] binX, binYs;

      minX = Double.MAX_VALUE;
      maxX = -Double.MAX_VALUE;
      for(int p=0; p < pp; p++) {
         minX = vals[mm][p] < minX ? vals[mm][p] : minX;
         maxX = vals[mm][p] > maxX ? vals[mm][p] : maxX;
      }
      binX = new double[anzBin][nn + 1];
      // Column 0 counts all points of a bin, and columns 1..nn count per cluster, shifted by one
      // because cluster indices start at 0.
      binYs = new double[anzBin][nn + 1];   //first index counts all points of the bin
      for(int ib=0; ib < anzBin; ib++) {
         for(int iss = 0; iss < nn+1; iss++) {
            binX[ib][iss] = minX  + (maxX - minX) * ib / anzBin;
         }
      }
      for(int p=0; p < pp; p++) {
         // Maps minX to bin 0 and maxX to bin anzBin-1. Example: anzBin=128 puts a value halfway
         // between minX and maxX into bin round(63.5)=64.
         int ibin = (int) Math.round((anzBin-1) * (vals[mm][p] - minX) / (maxX - minX));
         binYs[ibin][clind[p] + 1] += 1;
         binYs[ibin][0] += 1;
      }

      for(int ib=0; ib < anzBin; ib++) {
         float sum = 0;
         for(int nb = 1; nb <= nn; nb++) {
            sum += binYs[ib][nb];
         }
         // Consistency check: the total count must equal the sum of the per-cluster counts.
         binYs[ib][0] = binYs[ib][0] - sum;
         if(binYs[ib][0] != 0) {
            ps.println("wrong at " + ib + ": " + binYs[ib][0]);
         }
      }
      xPlot plot = new xPlot("k-means clustering");
      plot.unitX = "x";
      plot.unitY = "y";
      plot.labels = null;
      plot.labPos = -1;
      plot.doGrid = true;
      plot.plotBullets = false;
      plot.frame.setThick(2);
      plot.plotVals(binX, binYs);
      plot.frame.setSize(700,700);
      plot.frame.exitOnClose = true;
      for(int k=0; k < 1000; k++) {
         plot.frame.setLocation(20, 20);
      }
   }

  /**
    * plot points and clustering in 2D ... mm has to be two !!!!
    */
    public void plotVals2D() {
      double[][] binX, binY;

      binX = new double[pp][nn + 1];
      binY = new double[pp][nn + 1];
      for(int p=0; p < pp; p++) {
            // Each point is set only in its own cluster's column, offset by one. The other columns
            // stay 0.
            binX[p][clind[p] + 1] = vals[0][p];
            binY[p][clind[p] + 1] = vals[1][p];
         }
      xPlot plot = new xPlot("k-means clustering");
      plot.unitX = "x";
      plot.unitY = "y";
      plot.labels = null;
      plot.labPos = -1;
      plot.doGrid = true;
      plot.plotBullets = true;
      plot.frame.setThick(5);
      plot.plotVals(binX, binY);
      plot.frame.setSize(700,700);
      plot.frame.exitOnClose = true;
      for(int k=0; k < 1000; k++) {
         plot.frame.setLocation(20, 20);
      }

   }

   public void printMueVals() {
      for(int n = 0; n < nn; n++) {
         // Prints only the first nn rows of mues.
         String mueStr = xFormat.sprintf("cluster %d:   mue = (%s", new xParam().put(n).put(toString(mues[n])));
         ps.println(mueStr + " )");
      }
   }
    public static String toString(float[] valse) {
      int mm = valse.length;
      String tmpStr = "";
      for(int m = 0; m < mm; m++) {
            tmpStr += xFormat.sprintf("%9.6f, ", new xParam().put(valse[m]));
        }
      // Cuts off the trailing ", " left after the last value.
      tmpStr = tmpStr.substring(0, tmpStr.length() - 2);       //delete last comma and blank
      return tmpStr;
   }

    public static String toString(float[][] valse) {
      int mm = valse[0].length;
      int pp = valse.length;
      String tmpStr = "";
      for(int p = 0; p < pp; p++) {
         for(int m = 0; m < mm; m++) {
            tmpStr += xFormat.sprintf("%9.6f, ", new xParam().put(valse[p][m]));
         }
         // Cuts off the trailing ", " of each row before its line break.
         tmpStr = tmpStr.substring(0, tmpStr.length() - 2) + "\n";       //delete last blank and comma
      }
      // Removes the final line break.
      tmpStr = tmpStr.substring(0, tmpStr.length() - 1);       //delete last new line
      return tmpStr;
   }

}
