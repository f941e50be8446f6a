/*
 * Partitions the points in vals into nn groups by k-means and records each point's group in clind,
 * with the group means in mues. cluster() repeats initialize() and run() with new random seeds
 * until every requested group holds at least one point or the trial budget is spent. initialize()
 * picks start means, and run() alternates the nearest-mean assignment with the centroid update, on
 * one thread or split over several. Instance fields such as pp, mm, nn, vals, mues, clind and
 * anzvals carry the state between these steps, and the static doCalcIndClust and ps are shared by
 * all instances. vals and nn must be set before cluster() is called.
 */
package xjava.cluster;

import java.io.PrintStream;
import java.util.Random;

import xjava.display.xPlot;
import xjava.printf.xFormat;
import xjava.printf.xParam;
import xjava.utilities.xBigArrDouble2;
import xjava.utilities.xBigArrFloat2;
import xjava.utilities.xBigArrInt;
import xjava.utilities.xBigArrLong;
import xjava.utilities.xTimer;

/** 
<pre>
////////////////////
// xKmeansFB.java //
////////////////////
</pre>
*/
public class xKmeansFB {

  /**
   * Set by main from its single argument: 1 runs the 1D demo and 2 runs the 2D demo. An argument
   * that does not parse leaves it at 0, and main then does nothing.
   */
  public static               int                 debug          =     0;
  /**
   * When true, run() ends by building clustInd from clind. The static cluster(...) helpers switch
   * it off for their own run.
   */
  public static               boolean             doCalcIndClust = true;

  /**
   * 1 selects the single-threaded assignment and centroid steps, and any other value selects the
   * threaded ones. In those, 0 or less is replaced by the processor count and written back here.
   */
  public                      int                 anzThr         =     1;

  /**
   * Number of points; initialize() and run() reload it from vals.length.
   */
  public                      long                pp             = 0;
  /**
   * Dimensions per point, taken from the length of row 0 of vals.
   */
  public                      int                 mm             = 0;
  /**
   * Requested cluster count. initialize() lowers it when fewer start means are given, and run()
   * resets it to mues.length.
   */
  public                      int                 nn             = 0;
  /**
   * Clusters that held at least one point after the last iteration; cluster() compares it with nn
   * to decide on a retry.
   */
  public                      int                 nnn            = 0;

  public                      int                 maxiter        = 1024;
  public                      int                 iter           = 0;

  /**
   * Upper bound on the number of seeded restarts cluster() tries before it settles for the best
   * seed seen.
   */
  public                      int                 maxtrial       = 256;
  public                      int                 anztrial       = 0;

  /**
   * Seeds the random choice of start points; cluster() raises it by one per retry, so afterwards
   * it holds the seed of the final attempt.
   */
  public                      long                randomSeed     = 0;

  /**
   * 0 silences progress output; a positive value prints initialization details and an iteration
   * line whenever iter is a multiple of it.
   */
  public                      int                 doLog          = 1;

  public                      xBigArrFloat2       vals           = null;
  /**
   * nn rows of mm means. initialize() and the single-threaded centroid step write into it in
   * place, while the threaded centroid step replaces it with a new array.
   */
  public                      float[][]           mues           = null;
  /**
   * Point count per cluster from the latest centroid step, used as the divisor for the means and
   * for counting nnn.
   */
  public                      long[]              anzvals        = null;
  /**
   * Cluster index for each point; null until the first assignment pass creates it.
   */
  public                      xBigArrInt          clind          = null;
  /**
   * One list of point indices per cluster, filled only when doCalcIndClust is true.
   */
  public                      xBigArrLong[]       clustInd       = null;

  public static               PrintStream         ps = System.out;

  public static void main(String[] args) {

    // Exactly one argument is read as the demo mode; any parse failure is swallowed.
    if (args.length == 1) {
      try {
        debug = Integer.parseInt(args[0]);
      }
      catch (Exception e) {}
    }

    if (debug == 1) {

      // test 1D:
      xKmeansFB cl1D = new xKmeansFB();

      ps.println("debug multivariate k-means, 1D:");
      ps.println("-------------------------------");

      // 1D:
      cl1D.pp = 4096 * 1;
      cl1D.mm = 1;
      int    nn        = 4; // # of clusters (components)
      int    bins      = 128;
      float  meanScale = 100;
      float  varScale  = 1e3f;
      long   randomSeed = 0L;
      int    maxiter   = 1024;

      // construct random cl1D points:
      cl1D.generateRandomPoints(cl1D.pp, cl1D.mm, nn, meanScale, varScale, true);

      String tableName = "E:/Data/Someone/xjava/cluster/Tables/xPoints2.txt";

      // print random cl1D points:
      if (cl1D.pp <= 64)
      for (long p = 0; p < cl1D.vals.length; p++) {
        String line = xFormat.sprintf("%8d:  %10f\n", new xParam()
                                                          .put(p)
                                                          .put(cl1D.vals.get(p, 0))
                  );
        ps.print(line);
      }

      // do the single runs:
      cl1D.nn = nn;
      cl1D.cluster();

      // plot clustered cl1D points:
      cl1D.plotVals1D(bins);

    } // if debug == 1

    else if (debug == 2) {

      xKmeansFB cl2D = new xKmeansFB();

      ps.println("debug multivariate k-means, 2D:");
      ps.println("-------------------------------");

      // 2D:
      cl2D.pp = 1024 * 1;
      cl2D.mm = 2;
      int    nn        = 4; // # of clusters (components)
      float  meanScale = 100;
      float  varScale  = 1e3f;
      long   randomSeed = 0L;
      int    maxiter   = 1024;

      // construct random cl2D points:
      cl2D.generateRandomPoints(cl2D.pp, cl2D.mm, nn, meanScale, varScale, true);

      String tableName = "E:/Data/Someone/xjava/cluster/Tables/xPoints1.txt";

      // Takes the point count from the generated data so the print loop below matches it.
      if (cl2D.vals != null) cl2D.pp = cl2D.vals.length;

      // print random cl2D points:
      if (cl2D.pp <= 64)
      for (long p = 0; p < cl2D.pp; p++) {
        String line = xFormat.sprintf("%8d:  ",  new xParam()
                                                .put(p)
                  );
        for (int d = 0; d < cl2D.mm; d++) {
          line += xFormat.sprintf("%10f  ", new xParam()
                                                .put(cl2D.vals.get(p, d))
                   );
        }
        ps.println(line);
      }

      // do the single runs:
      cl2D.nn = nn;
      cl2D.cluster();

      // clustering result:
      xBigArrInt             clind   = cl2D.clind;

      // plot clustered cl2D points:
      cl2D.plotVals2D();

    } // if debug == 2

  } // main

  // adapters

  public xKmeansFB () {
  } // xKmeansFB

  /**
   * Converts the double rows to new float rows, so later clustering does not touch xbad.
   */
  public xKmeansFB (xBigArrDouble2 xbad, int nn) {
    xBigArrFloat2 xbaf = double2float(xbad);
    vals = xbaf;
    this.nn = nn;
  } // xKmeansFB

  public xKmeansFB (xBigArrFloat2 vals, int nn) {
    this.vals = vals;
    this.nn = nn;
  } // xKmeansFB

  public xKmeansFB (xBigArrDouble2 xbad, int nn, int anzThr) {
    xBigArrFloat2 xbaf = double2float(xbad);
    vals = xbaf;
    this.nn = nn;
    this.anzThr = anzThr;
  } // xKmeansFB

  public xKmeansFB (xBigArrFloat2 vals, int nn, int anzThr) {
    this.vals = vals;
    this.nn = nn;
    this.anzThr = anzThr;
  } // xKmeansFB

  /**
   * The double means are converted to a new float array, so the caller's array is not overwritten
   * when initialize() snaps the means to data points.
   */
  public xKmeansFB (xBigArrDouble2 xbad, int nn, double[][] double_mues,
                    long randomSeed, int maxiter, int doLog) {
    xBigArrFloat2 xbaf = double2float(xbad);
    float [][] float_mues = double2float(double_mues);
    vals = xbaf;
    this.nn = nn;
    this.mues = float_mues;
    this.randomSeed = randomSeed;
    this.maxiter = maxiter;
    this.doLog = doLog;
  } // xKmeansFB

  /**
   * mues is kept by reference, so initialize() and the centroid step overwrite the caller's array.
   */
  public xKmeansFB (xBigArrFloat2 vals, int nn, float[][] mues,
                                long randomSeed, int maxiter, int doLog) {
    this.vals = vals;
    this.nn = nn;
    this.mues = mues;
    this.randomSeed = randomSeed;
    this.maxiter = maxiter;
    this.doLog = doLog;
  } // xKmeansFB

  public xKmeansFB (xBigArrDouble2 xbad, int nn, double[][] double_mues,
                                long randomSeed, int maxiter, int doLog, int anzThr) {
    xBigArrFloat2 xbaf = double2float(xbad);
    float [][] float_mues = double2float(double_mues);
    vals = xbaf;
    this.nn = nn;
    this.mues = float_mues;
    this.randomSeed = randomSeed;
    this.maxiter = maxiter;
    this.doLog = doLog;
    this.anzThr = anzThr;
  } // xKmeansFB

  public xKmeansFB (xBigArrFloat2 vals, int nn, float[][] mues,
                                long randomSeed, int maxiter, int doLog, int anzThr) {
    this.vals = vals;
    this.nn = nn;
    this.mues = mues;
    this.randomSeed = randomSeed;
    this.maxiter = maxiter;
    this.doLog = doLog;
    this.anzThr = anzThr;
  } // xKmeansFB

  /**
   * Convenience entry point: converts to float, runs one clustering and returns {clind, mues,
   * iter}. The static doCalcIndClust is shared by all instances, so its previous value is
   * restored after the run.
   */
  public static Object[] cluster(xBigArrDouble2 xbad, int nn, double[][] double_mues,
                                long randomSeed, int maxiter, int doLog) {
    xBigArrFloat2 xbaf = double2float(xbad);
    float [][] float_mues = double2float(double_mues);
    xKmeansFB cl = new xKmeansFB();
    cl.vals = xbaf;
    cl.nn = nn;
    cl.mues = float_mues;
    cl.randomSeed = randomSeed;
    cl.maxiter = maxiter;
    cl.doLog = doLog;
    boolean doCalcIndClust_ = xKmeansFB.doCalcIndClust;
    xKmeansFB.doCalcIndClust = false; // save own modus and clustInd calculations...
    cl.cluster();
    xKmeansFB.doCalcIndClust = doCalcIndClust_;
    return new Object[] {cl.clind, cl.mues, new Integer(cl.iter)};
  } // cluster

  /**
   * Same as the overload above but with a thread count; result layout is {clind, mues, iter}.
   */
  public static Object[] cluster(xBigArrDouble2 xbad, int nn, double[][] double_mues,
                                long randomSeed, int maxiter, int doLog, int anzThr) {
    xBigArrFloat2 xbaf = double2float(xbad);
    float [][] float_mues = double2float(double_mues);
    xKmeansFB cl = new xKmeansFB();
    cl.vals = xbaf;
    cl.nn = nn;
    cl.mues = float_mues;
    cl.randomSeed = randomSeed;
    cl.maxiter = maxiter;
    cl.doLog = doLog;
    cl.anzThr = anzThr;
    boolean doCalcIndClust_ = xKmeansFB.doCalcIndClust;
    xKmeansFB.doCalcIndClust = false; // save own modus and clustInd calculations...
    cl.cluster();
    xKmeansFB.doCalcIndClust = doCalcIndClust_;
    return new Object[] {cl.clind, cl.mues, new Integer(cl.iter)};
  } // cluster

  /**
   * The caller's mues is used directly and is overwritten by the run, unlike the overload that
   * takes xBigArrDouble2 with float means.
   */
  public static Object[] cluster(xBigArrFloat2 vals, int nn, float[][] mues,
                                long randomSeed, int maxiter, int doLog) {
    xKmeansFB cl = new xKmeansFB();
    cl.vals = vals;
    cl.nn = nn;
    cl.mues = mues;
    cl.randomSeed = randomSeed;
    cl.maxiter = maxiter;
    cl.doLog = doLog;
    boolean doCalcIndClust_ = xKmeansFB.doCalcIndClust;
    xKmeansFB.doCalcIndClust = false; // save own modus and clustInd calculations...
    cl.cluster();
    xKmeansFB.doCalcIndClust = doCalcIndClust_;
    return new Object[] {cl.clind, cl.mues, new Integer(cl.iter)};
  } // cluster

  /**
   * Each new row takes the length of row 0, so rows are expected to share one length; null input
   * gives null.
   */
  public static float[][] double2float(double[][] double_vals) {
    float[][] float_vals = null;
    if (double_vals != null) {
      float_vals   = new float[double_vals.length][];
      for (int p=0; p<double_vals.length; p++) {
        float_vals[p] = new float[double_vals[0].length];
        for (int m=0; m<double_vals[p].length; m++)
          float_vals[p][m] = (float) double_vals[p][m];
      }
    }
    return float_vals;
  } // double2float

  /**
   * Converts row by row into a new big float array of the same length; null input returns null.
   */
  public static xBigArrFloat2 double2float(xBigArrDouble2 xbad) {
    xBigArrFloat2 xbaf = null;
    if (xbad != null) {
      xbaf = new xBigArrFloat2(xbad.length);
      double[] vals;
      float[] fvals;
      for (long p=0; p<xbad.length; p++) {
        vals   = xbad.get(p);
        fvals = new float[vals.length];
        for (int m=0; m<vals.length; m++) {
          fvals[m] = (float) vals[m];
        }
        xbaf.set(p, fvals);
      }
    }
    return xbaf;
  } // double2float

  /**
   * Converts the points and copies the start means, so neither caller array is modified by the
   * run.
   */
  public static Object[] cluster(xBigArrDouble2 xbad, int nn, float[][] mues,
                                                long randomSeed, int maxiter, int doLog, int anzThr) {

    // double[][] => float[][]:
    xBigArrFloat2 xbaf = new xBigArrFloat2(xbad.length);
    double[] vals;
    float[] fvals;
    for (long p=0; p<xbad.length; p++) {
      vals   = xbad.get(p);
      fvals = new float[vals.length];
      for (int m=0; m<vals.length; m++) {
        fvals[m] = (float) vals[m];
      }
      xbaf.set(p, fvals);
    }

    // initial mues: copy[][] since they get overwritten inside the cluster method
    float [][] float_mues = null;
    if (mues != null) {
      // Every copied row takes the length of row 0.
      float_mues = new float[mues.length][mues[0].length];
      for (int i=0; i<mues.length; i++)
      for (int m=0; m<mues[i].length; m++)
        float_mues[i][m] = mues[i][m];
    }

    xKmeansFB cl = new xKmeansFB();
    cl.vals = xbaf;
    cl.nn = nn;
    cl.mues = float_mues;
    cl.randomSeed = randomSeed;
    cl.maxiter = maxiter;
    cl.doLog = doLog;
    cl.anzThr = anzThr;
    boolean doCalcIndClust_ = xKmeansFB.doCalcIndClust;
    xKmeansFB.doCalcIndClust = false; // save own modus and clustInd calculations...
    cl.cluster();
    xKmeansFB.doCalcIndClust = doCalcIndClust_;
    return new Object[] {cl.clind, cl.mues, new Integer(cl.iter)};
  } // cluster

  /**
   * Threaded variant that uses vals and mues by reference; the caller's mues is overwritten.
   */
  public static  Object[]  cluster(xBigArrFloat2 vals, int nn, float[][] mues,
                                                long randomSeed, int maxiter, int doLog, int anzThr) {
    xKmeansFB cl = new xKmeansFB();
    cl.vals = vals;
    cl.nn = nn;
    cl.mues = mues;
    cl.randomSeed = randomSeed;
    cl.maxiter = maxiter;
    cl.doLog = doLog;
    cl.anzThr = anzThr;
    boolean doCalcIndClust_ = xKmeansFB.doCalcIndClust;
    xKmeansFB.doCalcIndClust = false; // save own modus and clustInd calculations...
    cl.cluster();
    xKmeansFB.doCalcIndClust = doCalcIndClust_;
    return new Object[] {cl.clind, cl.mues, new Integer(cl.iter)};
  } // cluster

  /**
  * calculation of cluster indizes by iterative, repeated allocation of each
  * point to its nearest cluster center,
  * followed by recalculation of new cluster centers by mean value (centroid)
  * of all associated points
  */
  public void cluster() {

    // bestnnn and bestseed remember the attempt that reached the most non-empty clusters, for use
    // when the trial budget runs out.
    anztrial = 0;
    int  bestnnn = 0;
    long bestseed = 0;

    // The loop repeats while mues is null, so an attempt ends it only by leaving mues set. Example
    // with maxtrial 256: trials 1 to 255 each raise the seed, trial 256 restores bestseed, and
    // trial 257 reruns with it and exits because anztrial now exceeds maxtrial.
    do { // (re)peat so long that nn clusters have been calculated:

      anztrial ++;

      // Called on every trial; after a retry mues is null, so later trials always start from
      // random points.
      initialize();
      if (doLog > 0) {
        ps.println("xKmeansFB cluster initialize:");
        printMueVals();
      }

      try {
        run();
      }
      catch (IllegalArgumentException ex) {
        // An IllegalArgumentException from run() ends cluster() with only a message, leaving the
        // fields as that attempt left them.
        ps.println("******** sorry, clustering failed... ******** " + ex);
        return;
      }

      // A retry is only considered while the budget is not yet exceeded; once anztrial passes
      // maxtrial the last result is kept whatever nnn is.
      if ((nnn != nn) && (anztrial <= maxtrial)) {
        if (nnn > bestnnn) {
          bestnnn = nnn;
          bestseed = randomSeed;
        }

        if (anztrial < maxtrial) {
          randomSeed ++;
          if (doLog > 0) ps.println("only " + nnn + " instead of " + nn +
                            " clusters achieved, try at random seed " + randomSeed);
        } // if anztrial
        else { // anztrial == maxtrial
          if (doLog > 0) ps.println("only " + nnn + " instead of " + nn +
                            " clusters achieved, surrender at K=" + bestnnn + "...");
          // The final rerun uses the seed that gave the most non-empty clusters.
          randomSeed = bestseed;
        } // if anztrial

        // Clearing mues both forces the next loop pass and makes initialize() choose fresh random
        // start means.
        mues = null; // clears last attempt (otherwise value is inherited next time)
      }

    } while (mues == null); // try again...


    // print results:

    String line = "";

    // Per-point assignments are printed only for tiny sets, 64 points or fewer.
    if (doLog > 0 && pp <= 64) {
      // stored in clind !!!
      for (long p = 0; p < pp; p++) {
        line = xFormat.sprintf("ID%4d:%4d", new xParam()
                                               .put(p)
                                               .put(clind.get(p))
                  );
        ps.print(line);
      }
    }

    if (doLog > 0) {
      ps.println("run:");
      printMueVals();
      ps.println("iterations: " + iter);
    }

  } // cluster

  /**
   * Reads pp and mm from vals, then fills mues either from the given means or from nn distinct
   * random points. Given means must have mm columns, otherwise an IllegalArgumentException is
   * thrown.
   */
  public void initialize() {

    pp = vals.length;
    mm = vals.get(0L).length;
    // Fewer supplied means than nn reduce nn to their count; more means than nn are kept, and
    // run() later sets nn to mues.length.
    if (mues != null && mues.length < nn) nn = mues.length; // shrink nn if less inputClusterMeans

    // illegal mean values dimensions ($1 instead of $2)
    if (mues != null && mm != mues[0].length)
      throw new IllegalArgumentException("illegal mean value dimensions " +
                                         mues[0].length + " instead of " + mm);

    if (mues != null) { // some initial values available...

      if (doLog > 0) ps.println("initialize k-means by provided mean values");

      // Each supplied mean is replaced by the data point nearest to it by squared Euclidean
      // distance; ties keep the earlier point because the test is strict.
      for (int k = 0; k < nn; k++) {
        // for all clusters:
        //   search point with smallest distance:
        double  dist;
        double  mindist = Double.MAX_VALUE;
        long    minPoint = 0;
        float[] uf;
        for (long p = 0; p < pp; p++) {
          dist = 0;
          uf = vals.get(p);
          for (int u = 0; u < mm; u++) {
            dist += (mues[k][u] - uf[u]) * (mues[k][u] - uf[u]);
          }
          if (dist < mindist) {
            mindist = dist;
            minPoint = p;
          }
        }
        // now set cluster mean to data point:
        for (int u = 0; u < mm; u++) {
          mues[k][u] = vals.get(minPoint, u);
        }
      }
    }
    else { // initialize mues by randomly chosen samples:

      // initial mean values = random samples

      if (doLog > 0) ps.println("initialize k-means by random mean values");

      // Picks nn distinct point indices with the current seed, so the same seed and data give the
      // same start.
      long[] minPoint = uniqueVals(nn, pp, randomSeed);

      mues = new float[nn][mm];
      for (int k = 0; k < nn; k++) {
        mues[k] = vals.get(minPoint[k]);
      }
    }

    // Resetting clind makes the next assignment pass treat every point as newly placed.
    clind = null; // created inside assoc2NearestMean

  } // initialize

  /**
   * Lloyd iteration: assign each point to its nearest mean, then recompute the means. It stops
   * when a pass moves no point or when maxiter iterations are reached.
   */
  public void run() {

    // Reloads the sizes because vals or mues may have been replaced since initialize().
    pp = vals.length; // doch noch mal...
    mm = vals.get(0L).length;
    nn = mues.length;

    iter = 0;
    long shifted = 0;

    long ms = System.currentTimeMillis();

    do {

      // clind <== mues: INSIDE !!!
      if (anzThr == 1)
        shifted = assoc2NearestMean();
      else
        shifted = assoc2NearestMean(anzThr);

      // mues <== clind:
      if (anzThr == 1)
        calcCentroids();
      else
        calcCentroids(anzThr);

      // number of clusters: (clusters without any point not counted)
      nnn = 0;
      // A cluster whose count is 0 after the centroid step is not counted, which is what triggers
      // a retry in cluster().
      for (int k = 0; k < nn; k++) {
        if (anzvals[k] != 0) {
          nnn++;
        }
      }

      // With doLog 10 the line appears at iterations 0, 10, 20 and so on.
      if ((doLog > 0) && (iter % doLog == 0)) {
        String line = xFormat.sprintf("iteration %2d: shifted = %12d",
          new xParam()
                 .put(iter)
                 .put(shifted)
        );
        ps.println(line);
      }

      iter++;

    } while (shifted > 0 && iter < maxiter);

    ps.println("iteration time: " + xTimer.calcDHMS(System.currentTimeMillis() - ms));

    // Builds the per-cluster index lists from the final assignment.
    if (doCalcIndClust) {
      clustInd = clind2clustind(clind); // only if doCalcIndClust is true (clustering is called from other objects)
    }

  } // run

  /**
  * Allocates each multidimensional point to its nearest mean
  * - by calculating all distances between all points and all means...
  * = first part of k-means clustering
  */
  public long assoc2NearestMean() {

    int    oldclind = 0;
    int    minind = -1;
    double mindist = Double.MAX_VALUE;
    double dist;
    long   shifted = 0;
    float[] muek;
    float[] uf;

    // On the first pass clind is new, so every point counts as shifted, even when its nearest mean
    // matches the stored index.
    boolean firstRun = false;

    if (clind == null) {
      firstRun = true;
      clind = new xBigArrInt(pp);
    }

    for (long p = 0; p < pp; p++) {
      oldclind = clind.get(p);
      mindist = Double.MAX_VALUE;
      minind = -1;

      for (int k = 0; k < nn; k++) {
        dist = 0;
        muek = mues[k];
        uf = vals.get(p);
        for (int u = 0; u < mm; u++) {
          dist += (muek[u] - uf[u]) * (muek[u] - uf[u]);
        }
        // The strict comparison gives ties to the lowest cluster index.
        if (dist < mindist) {
          mindist = dist;
          minind = k;
        }
      }

      if (oldclind != minind) {
        clind.set(p, minind);
        shifted++;
      } else {
        if (firstRun) {
          shifted++;
        }
      }
    }

    return shifted;

  } // assoc2NearestMean();

  /**
   * Recomputes every mean from the current clind. Sums are kept in double to limit rounding over
   * many points.
   */
  public void calcCentroids() {

    // sum all position values for each cluster:
    double[][] muesum = new double[nn][mm];
    anzvals = new long[nn];
    float[] vals;
    int clu;
    for (long p = 0; p < pp; p++) {
      vals = this.vals.get(p);
      clu = clind.get(p);
      for (int m = 0; m < mm; m++) {
        muesum[clu][m] += vals[m];
      }
      anzvals[clu] = anzvals[clu] + 1;
    }

    // calculate mean values (= centroids) for each cluster:
    for (int k = 0; k < nn; k++) {
      for (int m = 0; m < mm; m++) {
        // For a cluster with no points this is 0/0, which is NaN in Java; such clusters are
        // excluded from nnn and lead cluster() to retry.
        mues[k][m] = (float) (muesum[k][m] / anzvals[k]);
      }
    }

  } // calcCentroids

  /**
   * Splits the points into anzThr contiguous ranges, runs one thread per range and merges their
   * assignments and shift counts.
   */
  public long assoc2NearestMean(int anzThr) {

    this.anzThr = anzThr;
    if (this.anzThr <= 0) {
      this.anzThr = Runtime.getRuntime().availableProcessors();
    }

    Assoc2NearestMeanThread[] threads = new Assoc2NearestMeanThread[this.anzThr];

    long shifted = 0;
    long[][] startEnd = new long[this.anzThr][];
    for (int t = 0; t < this.anzThr; t++) {
      // Range bounds use integer division; for pp 10 and 3 threads the ranges are [0,3), [3,6) and
      // [6,10), covering every point once.
      startEnd[t] = new long[] {t * pp / this.anzThr, (t+1) * pp / this.anzThr};
      // All threads receive the same clind object but write only inside their own range. When
      // clind is null, each thread creates its own.
      threads[t] = new Assoc2NearestMeanThread(this, vals, mues, clind, startEnd[t]);
      threads[t].start();
    }

    // An interrupt stops the waiting early and the merge below still runs.
    try {
      for (int t = 0; t < this.anzThr; t++) {
        threads[t].join();
      }
    }
    catch (InterruptedException ex) {
    }

    // collect thread results:
    clind = new xBigArrInt(pp);
    for (int t = 0; t < this.anzThr; t++) {
      shifted += threads[t].anzShifted;
      for (long p = startEnd[t][0]; p < startEnd[t][1]; p++) {
        clind.set(p, threads[t].clind.get(p));
      }
    }

    return shifted;

  } // assoc2NearestMean();

  /**
   * Worker for one index range of the assignment step. It copies the sizes from its inputs at
   * construction, so it uses the means current at that moment.
   */
  private static class Assoc2NearestMeanThread
                         extends           Thread {

    public        long         pp;
    public        int          mm;
    public        int          nn;
    public        xBigArrFloat2       vals;
    public        float[][]    mues;
    public        xBigArrInt          clind;
    public        long[]       startEnd;
    public        long         anzShifted;

    private final xKmeansFB owner;

    public Assoc2NearestMeanThread(xKmeansFB owner, xBigArrFloat2 vals, float[][] mues, xBigArrInt clind, long[] startEnd) {
      this.owner    = owner;
      this.pp       = vals.length;
      this.mm       = vals.get(0L).length;
      this.nn       = mues.length;
      this.vals     = vals;
      this.mues     = mues;
      this.clind    = clind;
      this.startEnd = startEnd;
    } // Assoc2NearestMeanThread

    public void run() {
      // Stores the number of points in this range whose cluster changed, or all of them on a first
      // pass.
      anzShifted += assoc2NearestMean();
    } // run

    public long assoc2NearestMean() {

      int    oldclind = 0;
      int    minind = -1;
      double mindist = Double.MAX_VALUE;
      double dist;
      long   shifted = 0;
      float[] muek;
      float[] uf;

      boolean firstRun = false;

      // Each thread that sees a null clind allocates its own full-length array, but fills only its
      // range.
      if (clind == null) {
        firstRun = true;
        clind = new xBigArrInt(pp);
      }

      for (long p = startEnd[0]; p < startEnd[1]; p++) {
        oldclind = clind.get(p);
        mindist = Double.MAX_VALUE;
        minind = -1;

        for (int k = 0; k < nn; k++) {
          dist = 0;
          muek = mues[k];
          uf = vals.get(p);
          for (int u = 0; u < mm; u++) {
            dist += (muek[u] - uf[u]) * (muek[u] - uf[u]);
          }
          if (dist < mindist) {
            mindist = dist;
            minind = k;
          }
        }

        if (oldclind != minind) {
          clind.set(p, minind);
          shifted++;
        } else {
          if (firstRun) {
            shifted++;
          }
        }
      }

      return shifted;

    } // assoc2NearestMean();

  } // class Assoc2NearestMeanThread

  /**
   * Threaded centroid step: each thread sums its range, the partial sums and counts are added per
   * cluster, then divided once. The returned value stays 0.
   */
  public long calcCentroids(int anzThr) {

    this.anzThr = anzThr;
    if (this.anzThr <= 0) {
      this.anzThr = Runtime.getRuntime().availableProcessors();
    }

    CalcCentroidsThread[] threads = new CalcCentroidsThread[this.anzThr];

    long shifted = 0;
    long[][] startEnd = new long[this.anzThr][];
    for (int t = 0; t < this.anzThr; t++) {
      startEnd[t] = new long[] {t * pp / this.anzThr, (t+1) * pp / this.anzThr};
      threads[t] = new CalcCentroidsThread(this, nn, vals, clind, startEnd[t]);
      threads[t].start();
    }

    try {
      for (int t = 0; t < this.anzThr; t++) {
        threads[t].join();
      }
    }
    catch (InterruptedException ex) {
    }

    // collect thread results:
    mues   = new float[nn][mm];
    anzvals = new long[nn];
    for (int k = 0; k < nn; k++) {
      anzvals[k] = 0;
      for (int t = 0; t < this.anzThr; t++) {
        anzvals[k] += threads[t].anzvals[k];
      }
    }
    for (int k = 0; k < nn; k++) {
      for (int m = 0; m < mm; m++) {
        mues[k][m] = 0;
        for (int t = 0; t < this.anzThr; t++) {
          mues[k][m] += threads[t].mues[k][m];
        }
        // Dividing by the merged count turns sums into means; an empty cluster gives NaN, as in
        // the single-threaded step.
        mues[k][m] /= anzvals[k];
      }
    }

    return shifted;

  } // calcCentroids

  /**
   * Worker for one index range of the centroid step, holding double sums and counts for its range
   * only.
   */
  private static class CalcCentroidsThread
                         extends           Thread {

    public        int          mm;
    public        int          nn;
    public        xBigArrFloat2       vals;
    public        xBigArrInt          clind;
    public        long[]       startEnd;
    public        double[][]   mues;
    public        long[]       anzvals;

    private final xKmeansFB owner;

    public CalcCentroidsThread(xKmeansFB owner, int nn, xBigArrFloat2 vals, xBigArrInt clind, long[] startEnd) {
      this.owner    = owner;
      this.nn       = nn;
      this.mm       = vals.get(0L).length;
      this.vals     = vals;
      this.clind    = clind;
      this.startEnd = startEnd;
    } // CalcCentroidsThread

    public void run() {
      calcCentroids();
    } // run

    /**
     * Produces sums, not means; the owner divides after merging all threads.
     */
    public void calcCentroids() {

      // sum all position values for each cluster:
      mues          = new double[nn][mm];
      anzvals       = new long[nn];
      float[] vals;
      int clu;
      for (long p = startEnd[0]; p < startEnd[1]; p++) {
        vals = this.vals.get(p);
        clu  = clind.get(p);
        for (int m = 0; m < mm; m++) {
          mues[clu][m] += vals[m];
        }
        anzvals[clu] ++;
      }

    } // calcCentroids

  } // class CalcCentroidsThread

  /**
   * Counting sort of point indices by cluster. Example: clind {1,0,1} gives k 2, lengths {1,2},
   * clu[0] {1} and clu[1] {0,2}. Point order inside each list follows the point order.
   */
  public static xBigArrLong[] clind2clustind(xBigArrInt clind) {

    // number of clusters = highest cluster index + 1:
    int k = 0;
    int kk;
    for (long p = 0; p < clind.length; p++) {
      if ((kk = clind.get(p)) > k) {
        k = kk;
      }
    }
    // The cluster count is the largest index plus one, so unused indices below it yield empty
    // lists.
    k = k + 1;

    // initialize sorted data points arrays:
    long[] clustlengths = new long[k];
    for (long p = 0; p < clind.length; p++) {
      clustlengths[clind.get(p)]++;
    }
    xBigArrLong[] clu = new xBigArrLong[k];
    for (int i = 0; i < k; i++) {
      clu[i] = new xBigArrLong(clustlengths[i]);
    }
    long[] anz = new long[k];

    // sort data points arrays (without mean values):
    for (long p = 0; p < clind.length; p++) {
      k = clind.get(p);
      clu[k].set(anz[k]++, p);
    }

    return clu;

  } // clind2clustind

  // getting random values without duplicate:

  public final static long[] uniqueVals(int anzResVals, long nnPP, long randomSeed) {
    // Rejection sampling: draws indices in [0, nnPP) and discards repeats. anzResVals must not
    // exceed nnPP, otherwise the loop cannot finish.
    Random rand = new Random(randomSeed);
    long[] resInd = new long[anzResVals];
    boolean ok = true;
    long calc_resInd = 0;
    for (int i = 0; i < anzResVals; ) {

      ok = true;
      // Ranges that fit an int use nextInt; larger ones scale nextDouble by nnPP.
      calc_resInd = (nnPP <= Integer.MAX_VALUE) ?
                     (long) rand.nextInt((int) nnPP) :
                     (long) (nnPP * rand.nextDouble());

      // Clamps a scaled draw that rounds up to nnPP back to the last valid index.
      calc_resInd = (calc_resInd >= nnPP) ? nnPP - 1 : calc_resInd;
      // Linear scan of the indices already accepted; i advances only when the draw is new.
      for (int ii = 0; ii < i && ok;) {
        if (resInd[ii++] == calc_resInd) {
          ok = false;
        }
      }
      if (ok) {
        resInd[i++] = calc_resInd;
      }
    }
    return resInd;
  } // uniqueVals

  /**
   * Builds pp synthetic points from nn Gaussian components with random means, variances and mixing
   * weights, and stores them in vals.
   */
  public void generateRandomPoints(long pp, int mm, int nn,
        float meanScale, float varScale, boolean printGeneratedMues) {
    this.pp = pp;
    this.mm = mm;
    this.nn = nn;

    // generate random mues and vars (= mue, var) and cluster size probs:
    Random rand = new Random();
    float[][] mues = new float[nn][mm];
    for (int k=0; k<nn; k++) {
      for (int m=0; m<mm; m++) {
        mues[k][m] = meanScale * rand.nextFloat();
      }
    }
    float[][] vars = new float[nn][mm];
    for (int k=0; k<nn; k++) {
      for (int m=0; m<mm; m++) {
        vars[k][m] = varScale * rand.nextFloat();
      }
    }
    float[] clprobs = new float[nn];
    for (int k=0; k<nn; k++) {
      clprobs[k] = rand.nextFloat();
    }

    // print generated mues and vars (= mue, var) and cluster size probs:
    if (printGeneratedMues) {
      String line;
      for (int k=0; k<nn; k++) {
        line = xFormat.sprintf("mean %3d:  ", new xParam()
                                                  .put(k)
                          );
        for (int m=0; m<mm; m++) {
          line += xFormat.sprintf("%10f (%10f )  ", new xParam()
                                                          .put(mues[k][m])
                                                          .put(vars[k][m])
                            );
        }
        ps.println(line.trim());
      }
      ps.println();
    }

    // make cluster size probs a normalized distribution:
    double[] clsize = new double[nn];
    double sum = 0;
    for (int k=0; k<nn; k++) {
      sum += clprobs[k];
    }
    for (int k=0; k<nn; k++) {
      clprobs[k] = (float) (clprobs[k] / sum);
    }
    sum = 0;
    for (int k=0; k<nn; k++) {
      sum += clprobs[k];
      clsize[k] = sum;
    }

    // generate pp gaussian distributed entries:
    vals = new xBigArrFloat2(pp, mm);
    double randVal = 0;
    for (long p=0; p<pp; p++) {
      randVal = rand.nextFloat();
      int k;
      // Picks the first component whose cumulative weight reaches randVal; with the table above,
      // 0.6 picks component 2. The k < nn-1 bound keeps the last component if rounding leaves the
      // total just under 1.
      for (k=0; (clsize[k] < randVal) && (k < nn - 1); k++) {}
      for (int m=0; m<mm; m++) {
        // vars holds variances, so the square root gives the standard deviation that scales the
        // Gaussian draw.
        vals.set(p, m, mues[k][m] + ((float) (rand.nextGaussian() * Math.sqrt(vars[k][m]))));
      }
    }

  } // generateRandomPoints

  /**
   * Draws a histogram of dimension 0 with one curve for all points and one per cluster, using min
   * and max of the data as the range.
   */
  public void plotVals1D(int bins) {

    double min = Double.MAX_VALUE;
    double max = - Double.MAX_VALUE;
    for (long p=0; p<pp; p++) {
      min = (vals.get(p,0) < min) ? vals.get(p,0) : min;
      max = (vals.get(p,0) > max) ? vals.get(p,0) : max;
    }

    double[][] xi = new double[bins][nn+1];
    double[][] yi = new double[bins][nn+1];
    for (int p=0; p<bins; p++) for (int k=0; k<nn+1; k++) {
      // Bin p starts at min + (max-min)*p/bins and is used as the x value of every column.
      xi[p][k] = min + ((max-min) * p / bins);
    }

    // histogram counts per bin: column 0 = all points, column k+1 = cluster k
    int clpnt = 0;
    for (long p=0; p<pp; p++) {
      // Maps a value to bins 0 to bins-1; with 128 bins, min goes to bin 0 and max to bin 127. All
      // points being equal makes max-min zero.
      clpnt = (int) Math.round((bins-1) * (vals.get(p,0) - min) / (max-min));
      // Column clind+1 holds cluster counts, column 0 the total.
      yi[clpnt][clind.get(p)+1] += 1;
      yi[clpnt][0] += 1;
    }
    float summe = 0;
    for (int p=0; p<bins; p++) {
      summe = 0;
      for (int k=1; k<=nn; k++) {
        summe += yi[p][k];
      }
      // Column 0 minus all cluster columns must be 0; any other value is printed as a mismatch.
      yi[p][0] = yi[p][0] - summe;
      if (yi[p][0] != 0) ps.println("wrong at " + p + ": " + yi[p][0]);
    }

    xPlot plot = new xPlot("k-means clustering");
    plot.unitX = "x";
    plot.unitY = "y";
    plot.labels = null;
    plot.labPos = -1;
    plot.doGrid = true;
    plot.plotBullets = false;
    plot.frame.setThick(2);
    plot.plotVals(xi, yi);
    plot.frame.setSize(700, 700);
    plot.frame.exitOnClose = true;
    for (int k=0; k<1000; k++) plot.frame.setLocation(20, 20);

  } // plotVals1D

  /**
   * Scatter plot of the first two dimensions, one series per cluster.
   */
  public void plotVals2D() {

    // Each point writes only into column clind+1 of its row, so column 0 and the other columns of
    // that row stay at their initial value.
    xBigArrDouble2 xi = new xBigArrDouble2(pp, nn+1);
    xBigArrDouble2 yi = new xBigArrDouble2(pp, nn+1);
    for (long p=0; p<pp; p++) {
      xi.set(p, clind.get(p)+1, vals.get(p,0));
      yi.set(p, clind.get(p)+1, vals.get(p,1));
    }

    xPlot plot = new xPlot("k-means clustering");
    plot.unitX = "x";
    plot.unitY = "y";
    plot.labels = null;
    plot.labPos = -1;
    plot.doGrid = true;
    plot.plotBullets = true;
    plot.frame.setThick(5);
    for(int k=0; k<xi.arr.length; k++)
      plot.plotVals(xi.arr[k], yi.arr[k]);
    plot.frame.setSize(700, 700);
    plot.frame.exitOnClose = true;
    for (int k=0; k<1000; k++) plot.frame.setLocation(20, 20);

  } // plotVals2D

  /**
   * Prints one line per cluster with its mean vector.
   */
  public void printMueVals() {
    for (int k = 0; k < nn; k++) {
      String line = xFormat.sprintf("cluster %d:   mue = (%s", new xParam()
                                        .put(k)
                                        .put(toString(mues[k])));
      ps.println(line + " )");
    }
  }

  /**
   * Formats the values with six decimals, separated by commas.
   */
  public static String toString(float[] arr) {
    int mm = arr.length;
    String res = "";
    for (int k = 0; k < mm; k++) {
      res += xFormat.sprintf("%9.6f, ", new xParam()
                                               .put(arr[k])
                  );
    }
    // Removes the trailing comma and space left by the last element.
    res = res.substring(0, res.length()-2);
    return res;
  }

  /**
   * One line per row; row width is taken from row 0.
   */
  public static String toString(float[][] vals) {
    int mm = vals[0].length;
    int nn = vals.length;
    String res = "";
    for (int k = 0; k < nn; k++) {
      for (int m = 0; m < mm; m++) {
        res += xFormat.sprintf("%9.6f, ", new xParam()
                                                 .put(vals[k][m])
                    );
      }
      // Each row drops its trailing separator and ends with a newline.
      res = res.substring(0, res.length()-2) + "\n";
    }
    // Removes the newline after the last row.
    res = res.substring(0, res.length()-1);
    return res;
  }

} // class xKmeansFB
