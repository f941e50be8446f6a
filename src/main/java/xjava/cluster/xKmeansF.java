package xjava.cluster;

import java.io.PrintStream;
import java.util.Random;

import xjava.display.xPlot;
import xjava.printf.xFormat;
import xjava.printf.xParam;
import xjava.utilities.xTimer;

/**
 * xKmeansF (k-means clustering)
 */
public class xKmeansF {
 //
 // static variables
 //
  /**
   *  Debug mode:
   *  <dl>
   *   <dt><tt>1</tt><dt><dd>k-means cluster for 1D data</dd>
   *   <dt><tt>2</tt><dt><dd>k-means cluster for 2D data</dd>
   *  </dl>
   *  the debug state can be activated by passing it as the first command line argument, e.g.:
   *  <pre>
   *  java -classpath ..\class xjava.cluster.xKmeansF 1
   *  </pre>
   */
 public static int debug      = 0;       // debug mode
 public static boolean doCalcIndClust = true;
 //
 // variables
 //
 public int anzThr = 1;        // 1=sequential, 0=auto.: anzThr = Runtime.getRuntime().availableProcessors()
 public int pp;                // number of observations
 public int mm;                // dimensionality (m=1=1D, m=2=2D, m>2=xD)
 public int nn;                // number of clusters (=kk)
 public int nnn;               // real number of clusters
 public int maxiter = 1024;    // max. number of iterations (default: 1024)
 public int iter;              // used number of iterations (after clustering)
 public int maxtrial = 256;    // max. number of trials if requested number of clusters not found
 public int anztrial;          // number of trials (after clustering)
 public long randomSeed = 0;   // random seed
 public int doLog = 1;         // print progress log every doLog iterations (0: no progress log)
 public float[][] vals = null; // input: [p][m] = values
 public float[][] mues;        // output: new k Vektoren mue in [cIndex][m] hinterlegt
 public int[] anzvals;         // [c] = number of objects in cluster 'c'
 public int[] clind;           // [p] = cluster index of observation 'p' (using input vals order, not sorted by cluster)
 public int[][] clustInd;      // [c][] = indices of the observations in cluster 'c'

 public static PrintStream ps = System.out;

 /**
  * main
  *
  * @param args  optional: debug mode
  */
 public static void main (String[] args) {
  if (args.length == 1) try {
   debug = Integer.parseInt(args[0]);
  } catch (Exception e) {}
  if (debug == 1) {
   xKmeansF km = new xKmeansF();
   ps.println("debug multivariate k-means, 1D:");
   ps.println("-------------------------------");
   km.pp   = 4096;
   km.mm   = 1;
   int nn  = 4;
   int bn  = 128;
   float hx = 100;
   float bw = 1000;
   long randomSeed = 0;
   int maxiter = 1024;
   km.generateRandomPoints(km.pp, km.mm, nn, hx, bw, 1 > 0);
   String FileName = "E:/Data/User/xjava/cluster/Tables/xPoints2.txt";
   if (km.pp <= 64) for (int i = 0; i < km.vals.length; i++) {
    String dummy = xFormat.sprintf("%8d:  %10f", new xParam().put(i).put(km.vals[i][0]));
    ps.println(dummy);
   }
   km.nn = nn;
   km.cluster();
   km.plotVals1D(bn);
  } else if (debug == 2) {
   xKmeansF km = new xKmeansF();
   ps.println("debug multivariate k-means, 2D:");
   ps.println("-------------------------------");
   km.pp   = 1024;
   km.mm   = 2;
   int nn  = 4;
   float hx = 100;
   float bw = 1000;
   long randomSeed = 0;
   int maxiter = 1024;
   km.generateRandomPoints(km.pp, km.mm, nn, hx, bw, 1 > 0);
   String FileName = "E:/Data/User/xjava/cluster/Tables/xPoints1.txt";
   // pp is taken from the generated array so the printing loop below matches the data.
   if (km.vals != null) km.pp = km.vals.length;
   if (km.pp <= 64) for (int i = 0; i < km.pp; i++) {
    String dummy = xFormat.sprintf("%8d:  ", new xParam().put(i));
    for (int j = 0; j < km.mm; j++) dummy = dummy + xFormat.sprintf("%10f  ", new xParam().put(km.vals[i][j]));
    ps.println(dummy);
   }
   km.nn = nn;
   km.cluster();
   int[] d = km.clind;
   km.plotVals2D();
  }
 }

 /**
  * Constructor.
  */
 public xKmeansF () {}

 /**
  * Constructor.
  *
  * @param vals_       doubly values vals[p][m]  (p=0,..,pp-1;  m=0,..,mm-1)  (will be converted to float values)
  * @param nn_         number of clusters
  */
 public xKmeansF (double[][] vals_, int nn_) {
  vals = double2float(vals_);
  nn   = nn_;
 }

 /**
  * Constructor.
  *
  * @param vals_       float values vals[p][m]  (p=0,..,pp-1;  m=0,..,mm-1)
  * @param nn_         number of clusters
  */
 public xKmeansF (float[][] vals_, int nn_) {
  vals = vals_;
  nn   = nn_;
 }

 /**
  * Constructor.
  *
  * @param vals_       doubly values vals[p][m]  (p=0,..,pp-1;  m=0,..,mm-1)  (will be converted to float values)
  * @param nn_         number of clusters
  * @param anzThr_     threads number for multiple threads
  */
 public xKmeansF (double[][] vals_, int nn_, int anzThr_) {
  vals   = double2float(vals_);
  nn     = nn_;
  anzThr = anzThr_;
 }

 /**
  * Constructor.
  *
  * @param vals_       float values vals[p][m]  (p=0,..,pp-1;  m=0,..,mm-1)
  * @param nn_         number of clusters
  * @param anzThr_     threads number for multiple threads
  */
 public xKmeansF (float[][] vals_, int nn_, int anzThr_) {
  vals   = vals_;
  nn     = nn_;
  anzThr = anzThr_;
 }

 /**
  * Constructor.
  *
  * @param vals_       doubly values vals[p][m]  (p=0,..,pp-1;  m=0,..,mm-1)
  * @param nn_         number of clusters
  * @param mue_        (optional), if not 'null': cluster centers mue[n][m]    (will be converted to float values)
  * @param randomSeed_ random seed (used for random point initialization)
  * @param maxiter_    max. number of iterations
  * @param doLog_      print progress log every doLog iterations (0: no progress log)
  */
 public xKmeansF (double[][] vals_, int nn_, double[][] mue_, long randomSeed_, int maxiter_, int doLog_) {
  float[][] vals = double2float(vals_);
  float[][] mue  = double2float(mue_);
  this.vals       = vals;
  this.nn         = nn_;
  this.mues       = mue;
  this.randomSeed = randomSeed_;
  this.maxiter    = maxiter_;
  this.doLog      = doLog_;
 }

 /**
  * Constructor.
  *
  * @param vals_       float values vals[p][m]  (p=0,..,pp-1;  m=0,..,mm-1)
  * @param nn_         number of clusters
  * @param mue_        (optional), if not 'null': cluster centers mue[n][m]
  * @param randomSeed_ random seed (used for random point initialization)
  * @param maxiter_    max. number of iterations
  * @param doLog_      print progress log every doLog iterations (0: no progress log)
  */
 public xKmeansF (float[][] vals_, int nn_, float[][] mue_, long randomSeed_, int maxiter_, int doLog_) {
  this.vals       = vals_;
  this.nn         = nn_;
  this.mues       = mue_;
  this.randomSeed = randomSeed_;
  this.maxiter    = maxiter_;
  this.doLog      = doLog_;
 }

 /**
  * Constructor.
  *
  * @param vals_       doubly values vals[p][m]  (p=0,..,pp-1;  m=0,..,mm-1)  (will be converted to float values)
  * @param nn_         number of clusters
  * @param mue_        (optional), if not 'null': cluster centers mue[n][m]    (will be converted to float values)
  * @param randomSeed_ random seed (used for random point initialization)
  * @param maxiter_    max. number of iterations
  * @param doLog_      print progress log every doLog iterations (0: no progress log)
  * @param anzThr_     threads number for multiple threads
  */
 public xKmeansF (double[][] vals_, int nn_, double[][] mue_, long randomSeed_, int maxiter_, int doLog_, int anzThr_) {
  float[][] vals = double2float(vals_);
  float[][] mue  = double2float(mue_);
  this.vals       = vals;
  this.nn         = nn_;
  this.mues       = mue;
  this.randomSeed = randomSeed_;
  this.maxiter    = maxiter_;
  this.doLog      = doLog_;
  this.anzThr     = anzThr_;
 }

 /**
  * Constructor.
  *
  * @param vals        float values vals[p][m]  (p=0,..,pp-1;  m=0,..,mm-1)
  * @param nn          number of clusters
  * @param mues        (optional), if not 'null': cluster centers mue[n][m]
  * @param randomSeed  random seed (used for random point initialization)
  * @param maxiter     max. number of iterations
  * @param doLog       print progress log every doLog iterations (0: no progress log)
  * @param anzThr      threads number for multiple threads
  */
 public xKmeansF (float[][] vals, int nn, float[][] mues, long randomSeed, int maxiter, int doLog, int anzThr) {
  this.vals       = vals;
  this.nn         = nn;
  this.mues       = mues;
  this.randomSeed = randomSeed;
  this.maxiter    = maxiter;
  this.doLog      = doLog;
  this.anzThr     = anzThr;
 }

 /**
  * Run.
  */
 public static Object[] cluster (double[][] vals, int nn, double[][] mues, long randomSeed, int maxiter, int doLog) {
  float[][] vals_ = double2float(vals);
  float[][] mues_ = double2float(mues);
  xKmeansF km = new xKmeansF();
  km.vals       = vals_;
  km.nn         = nn;
  km.mues       = mues_;
  km.randomSeed = randomSeed;
  km.maxiter    = maxiter;
  km.doLog      = doLog;
  // This static flag is shared by all instances, so its previous value is restored after the run.
  boolean doCalcIndClust_ = doCalcIndClust;
  doCalcIndClust = false;
  km.cluster();
  doCalcIndClust = doCalcIndClust_;
  return new Object[] {km.clind, km.mues, new Integer(km.iter)};
 }

 /**
  * Run.
  */
 public static Object[] cluster (double[][] vals, int nn, double[][] mues, long randomSeed, int maxiter, int doLog, int anzThr) {
  float[][] vals_ = double2float(vals);
  float[][] mues_ = double2float(mues);
  xKmeansF km = new xKmeansF();
  km.vals       = vals_;
  km.nn         = nn;
  km.mues       = mues_;
  km.randomSeed = randomSeed;
  km.maxiter    = maxiter;
  km.doLog      = doLog;
  km.anzThr     = anzThr;
  boolean doCalcIndClust_ = doCalcIndClust;
  doCalcIndClust = false;
  km.cluster();
  doCalcIndClust = doCalcIndClust_;
  return new Object[] {km.clind, km.mues, new Integer(km.iter)};
 }

 /**
  * Run.
  */
 public static Object[] cluster (float[][] vals, int nn, float[][] mues, long randomSeed, int maxiter, int doLog) {
  xKmeansF km = new xKmeansF();
  km.vals       = vals;
  km.nn         = nn;
  km.mues       = mues;
  km.randomSeed = randomSeed;
  km.maxiter    = maxiter;
  km.doLog      = doLog;
  boolean doCalcIndClust_ = doCalcIndClust;
  doCalcIndClust = false;
  km.cluster();
  doCalcIndClust = doCalcIndClust_;
  return new Object[] {km.clind, km.mues, new Integer(km.iter)};
 }

 /**
  * Converter
  */
 public static float[][] double2float (double[][] vals) {
  float[][] vals_ = null;
  if (vals != null) {
   vals_ = new float[vals.length][];
   for (int p = 0; p < vals.length; p++) {
    // Every row gets the length of row 0, so rows must all be that length. Rows that are longer
    // fail on copy.
    vals_[p] = new float[vals[0].length];
    for (int m = 0; m < vals[p].length; m++) vals_[p][m] = (float) vals[p][m];
   }
  }
  return vals_;
 }

 /**
  * Run.
  */
 public static Object[] cluster (float[][] vals, int nn, float[][] mues, long randomSeed, int maxiter, int doLog, int anzThr) {
  xKmeansF km = new xKmeansF();
  km.vals       = vals;
  km.nn         = nn;
  km.mues       = mues;
  km.randomSeed = randomSeed;
  km.maxiter    = maxiter;
  km.doLog      = doLog;
  km.anzThr     = anzThr;
  boolean doCalcIndClust_ = doCalcIndClust;
  doCalcIndClust = false;
  km.cluster();
  doCalcIndClust = doCalcIndClust_;
  return new Object[] {km.clind, km.mues, new Integer(km.iter)};
 }

 /**
  * Run.
  */
 public void cluster () {
  // Retry loop: each pass sets up centers and runs k-means. When fewer than nn clusters stay
  // non-empty, it clears mues, bumps randomSeed and tries again, up to maxtrial passes. The loop
  // ends only when mues stays non-null after a pass.
  int sumnnn = 0;
  long randomSeed_best = 0;
  anztrial = 0;
  do {
   anztrial++;
   initialize();
   if (doLog > 0) {
    ps.println("initialize:");
    printMueVals();
   }
   try {
    run();
   } catch (IllegalArgumentException ei) {
    ps.println("******** sorry, clustering failed... ******** " + ei);
    return;
   }
   // nnn counts clusters that ended with at least one observation. Clusters that lost every member
   // lower it below nn.
   if (nnn != nn && anztrial <= maxtrial) {
    // Keeps the seed that gave the most non-empty clusters so far. A later pass must do strictly
    // better to replace it.
    if (nnn > sumnnn) { sumnnn = nnn; randomSeed_best = randomSeed; }
    if (anztrial < maxtrial) {
     randomSeed++;
     if (doLog > 0) ps.println("only " + nnn + " instead of " + nn + " clusters achieved, try at random seed " + randomSeed);
    } else {
     if (doLog > 0) ps.println("only " + nnn + " instead of " + nn + " clusters achieved, surrender at K="+sumnnn+"...");
     // On the last allowed trial the best seed is restored. mues is still cleared below, so one
     // more pass runs with that seed. With anztrial now above maxtrial, the outer condition is
     // false, and that pass ends the loop whatever nnn it reaches.
     randomSeed = randomSeed_best;
    }
    // Clearing mues makes initialize() pick new random centers from randomSeed. It also ends the
    // use of any caller-supplied centers after the first trial.
    mues = null;
   }
  } while (mues == null);
  if (doLog > 0 && pp <= 64) for (int p = 0; p < pp; p++) {
   String dummy = xFormat.sprintf("ID%4d:%4d", new xParam().put(p).put(clind[p]));
   ps.print(dummy);
  }
  if (doLog > 0) {
   ps.println("run:");
   printMueVals();
   ps.println("iterations: " + iter);
  }
 }

 /**
  * Initialize.
  */
 public void initialize () {
  pp  = vals.length;
  mm  = vals[0].length;
  // With supplied centers, nn shrinks to the number of rows given. Extra rows beyond nn are kept
  // in mues, and run() later resets nn to mues.length.
  if (mues != null && mues.length < nn) nn = mues.length;
  if (mues != null && mm != mues[0].length) throw new IllegalArgumentException("illegal mean value dimensions " + mues[0].length + " instead of " + mm);
  if (mues != null) {
   // provided mue values: snap each to its nearest observation
   if (doLog > 0) ps.println("initialize k-means by provided mean values");
   // Each supplied center is moved onto its closest observation, overwriting the caller's array in
   // place. Two centers may snap to the same observation, which can leave a cluster empty.
   for (int c = 0; c < nn; c++) {
    int bp = 0;
    double dx = Double.MAX_VALUE;
    for (int p = 0; p < pp; p++) {
     double dy = 0;
     for (int m = 0; m < mm; m++) {
      float dy2 = vals[p][m] - mues[c][m]; dy += dy2*dy2;
     }
     if (dy < dx) { dx = dy; bp = p; }
    }
    for (int m = 0; m < mm; m++) mues[c][m] = vals[bp][m];
   }
  } else {
   // random mue values
   if (doLog > 0) ps.println("initialize k-means by random mean values");
   // Random start picks nn distinct observation indices. This needs nn <= pp, or uniqueVals never
   // ends.
   int[] pind = uniqueVals(nn, pp, randomSeed);
   mues = new float[nn][mm];
   for (int c = 0; c < nn; c++) for (int m = 0; m < mm; m++) mues[c][m] = vals[pind[c]][m];
  }
  // A null clind tells assoc2NearestMean that this is the first pass, so every observation counts
  // as shifted.
  clind = null;
 }

 /**
  * Run.
  */
 public void run () {
  // pp, mm and nn are re-derived from the arrays, so they always match vals and mues even if set
  // by hand.
  pp  = vals.length;
  mm  = vals[0].length;
  nn  = mues.length;
  iter = 0;
  long startMillis = System.currentTimeMillis();
  while (true) {
   int anz;
   // Each iteration assigns observations to the nearest center, then recomputes centers from those
   // assignments. It stops when no assignment changes or when maxiter iterations are reached.
   if (anzThr == 1) anz = assoc2NearestMean();
   else anz = assoc2NearestMean(anzThr);
   if (anzThr == 1) calcCentroids();
   else calcCentroids(anzThr);
   // real number of clusters
   nnn = 0;
   // Counted after calcCentroids, since anzvals is rebuilt there for the current assignment.
   for (int c = 0; c < nn; c++) if (anzvals[c] != 0) nnn++;
   if (doLog > 0 && (iter % doLog) == 0) {
    String dummy = xFormat.sprintf("iteration %2d: shifted = %12d", new xParam().put(iter).put(anz));
    ps.println(dummy);
   }
   iter++;
   if (anz <= 0 || (maxiter > 0 && iter >= maxiter)) break;
  }
  ps.println("iteration time: " + xTimer.calcDHMS(System.currentTimeMillis() - startMillis));
  // clind2clustind sizes its result by the largest cluster index used. Trailing empty clusters
  // therefore get no row.
  if (doCalcIndClust) clustInd = clind2clustind(clind);
 }

 /**
  * assoc2nn.
  */
 public int assoc2NearestMean () {
  boolean fst = false;
  int anz = 0;
  // First pass: clind starts at all zeros, so observations nearest center 0 would look unchanged.
  // fst forces them to be counted, so the first iteration never reports 0 shifts.
  if (clind == null) { clind = new int[pp]; fst = true; }
  for (int p = 0; p < pp; p++) {
   int oi = clind[p];
   double mnd = Double.MAX_VALUE;
   int    snn = -1;
   for (int c = 0; c < nn; c++) {
    float d2 = 0;
    for (int d = 0; d < mm; d++) {
     float dx = mues[c][d] - vals[p][d]; d2 += dx*dx;
    }
    // Strict < keeps the lowest index on ties. A NaN distance never wins, which can leave snn at
    // -1.
    if (d2 < mnd) { mnd = d2; snn = c; }
   }
   if (oi != snn) { clind[p] = snn; anz++; }
   else if (fst)  { anz++; }
  }
  return anz;
 }

 /**
  * calcCentroids.
  */
 public void calcCentroids () {
  double[][] mue0 = new double[nn][mm];
  anzvals = new int[nn];
  for (int p = 0; p < pp; p++) {
   for (int d = 0; d < mm; d++) mue0[clind[p]][d] += vals[p][d];
   anzvals[clind[p]]++;
  }
  for (int c = 0; c < nn; c++){
   // An empty cluster gives 0/0 here, turning its center into NaN. After that it can never win an
   // observation again.
   for (int d = 0; d < mm; d++) mues[c][d] = (float) (mue0[c][d] / anzvals[c]);
  }
 }

 /**
  * assoc2nn.
  */
 public int assoc2NearestMean (int anzThr_) {
  anzThr = anzThr_;
  // anzThr of 0 or less means one thread per available processor. The result is stored back, so
  // later calls use the resolved count.
  if (anzThr <= 0) anzThr = Runtime.getRuntime().availableProcessors();
  Assoc2NearestMeanThread[] assoc2NearestMeans = new Assoc2NearestMeanThread[anzThr];
  int anz = 0;
  int[][] startEnd = new int[anzThr][];
  for (int i = 0; i < anzThr; i++) {
   // Splits [0, pp) into near-equal contiguous ranges, using long to avoid overflow in pp*i.
   // Example: pp=10 with 3 threads gives [0,3), [3,6), [6,10).
   int start = (int) ((long) pp * i / anzThr);
   int end   = (int) ((long) pp * (i+1) / anzThr);
   startEnd[i] = new int[] {start, end};
   // All threads share the same clind array and each writes only inside its own range. A null
   // clind on the first pass instead gives each thread its own array.
   assoc2NearestMeans[i] = new Assoc2NearestMeanThread(this, vals, mues, clind, startEnd[i]);
   assoc2NearestMeans[i].start();
  }
  try {
   for (int i = 0; i < anzThr; i++) assoc2NearestMeans[i].join();
  } catch (InterruptedException ei) {}
  // Rebuilds clind from each thread's array over that thread's range only. This works both when
  // the threads shared one array and when each made its own.
  clind = new int[pp];
  // combine
  for (int i = 0; i < anzThr; i++) {
   anz += assoc2NearestMeans[i].anzShifted;
   for (int p = startEnd[i][0]; p < startEnd[i][1]; p++) clind[p] = assoc2NearestMeans[i].clind[p];
  }
  return anz;
 }
 private static class Assoc2NearestMeanThread extends Thread {
  private final xKmeansF owner;
  public int pp;
  public int mm;
  public int nn;
  public float[][] vals;
  public float[][] mues;
  public int[] clind;
  public int anzShifted;
  public int[] startEnd;
  public Assoc2NearestMeanThread (xKmeansF owner, float[][] vals, float[][] mues, int[] clind, int[] startEnd) {
   this.owner    = owner;
   this.pp       = vals.length;
   this.mm       = vals[0].length;
   this.nn       = mues.length;
   this.vals     = vals;
   this.mues     = mues;
   this.clind    = clind;
   this.startEnd = startEnd;
  }
  public void run () {
   anzShifted += assoc2NearestMean();
  }
  public int assoc2NearestMean () {
   boolean fst = false;
   int anz = 0;
   // Each thread allocates a full-length array but fills only its own range. The caller copies
   // back just that range.
   if (clind == null) { clind = new int[pp]; fst = true; }
   for (int p = startEnd[0]; p < startEnd[1]; p++) {
    int oi = clind[p];
    double mnd = Double.MAX_VALUE;
    int    snn = -1;
    for (int c = 0; c < nn; c++) {
     float d2 = 0;
     for (int d = 0; d < mm; d++) {
      float dx = mues[c][d] - vals[p][d]; d2 += dx*dx;
     }
     if (d2 < mnd) { mnd = d2; snn = c; }
    }
    if (oi != snn) { clind[p] = snn; anz++; }
    else if (fst)  { anz++; }
   }
   return anz;
  }
 }

 /**
  * calcCentroids.
  */
 public int calcCentroids (int anzThr_) {
  anzThr = anzThr_;
  if (anzThr <= 0) anzThr = Runtime.getRuntime().availableProcessors();
  CalcCentroidsThread[] calcCentroids = new CalcCentroidsThread[anzThr];
  int anz = 0;
  int[][] startEnd = new int[anzThr][];
  for (int i = 0; i < anzThr; i++) {
   int start = (int) ((long) pp * i / anzThr);
   int end   = (int) ((long) pp * (i+1) / anzThr);
   startEnd[i] = new int[] {start, end};
   // Each thread sums its range into private accumulators. The caller adds them per cluster, which
   // gives the same sums as the sequential pass without shared writes.
   calcCentroids[i] = new CalcCentroidsThread(this, nn, vals, clind, startEnd[i]);
   calcCentroids[i].start();
  }
  try {
   for (int i = 0; i < anzThr; i++) calcCentroids[i].join();
  } catch (InterruptedException ei) {}
  // combine
  anzvals = new int[nn];
  for (int c = 0; c < nn; c++) {
   anzvals[c] = 0;
   for (int i = 0; i < anzThr; i++) anzvals[c] += calcCentroids[i].anzvals[c];
  }
  double[][] mue0 = new double[nn][mm];
  for (int c = 0; c < nn; c++) for (int d = 0; d < mm; d++) {
   mue0[c][d] = 0;
   for (int i = 0; i < anzThr; i++) mue0[c][d] += calcCentroids[i].mues[c][d];
   // Same empty-cluster rule as the sequential version: zero members makes the center NaN. The
   // returned anz is always 0.
   mues[c][d] = (float) (mue0[c][d] / anzvals[c]);
  }
  return anz;
 }
 private static class CalcCentroidsThread extends Thread {
  private final xKmeansF owner;
  public int mm;
  public int nn;
  public float[][] vals;
  public int[] clind;
  public int[] startEnd;
  public double[][] mues;
  public int[] anzvals;
  public CalcCentroidsThread (xKmeansF owner, int nn, float[][] vals, int[] clind, int[] startEnd) {
   this.owner    = owner;
   this.nn       = nn;
   this.mm       = vals[0].length;
   this.vals     = vals;
   this.clind    = clind;
   this.startEnd = startEnd;
  }
  public void run () {
   calcCentroids();
  }
  public void calcCentroids () {
   mues   = new double[nn][mm];
   anzvals = new int[nn];
   for (int p = startEnd[0]; p < startEnd[1]; p++) {
    for (int d = 0; d < mm; d++) mues[clind[p]][d] += vals[p][d];
    anzvals[clind[p]]++;
   }
  }
 }

 /**
  * convert Index-Vektor clind[pp] with [p] = N- the clusters index (0,..,M-1)
  * to a List of index Vectors clustInd[M][it] with [i] = the Objekt-point indices (0,..,pp-1), but separated to several clusters 0,..,M-1
  */
 public static int[][] clind2clustind (int[] clind) {
  int mmin = 0;
  // The result has max(clind)+1 rows. Indices run 0..max, so a clind holding -1 would fail at the
  // counting step.
  for (int i = 0; i < clind.length; i++) if (clind[i] > mmin) mmin = clind[i];
  mmin++;
  int[] anz = new int[mmin];
  for (int i = 0; i < clind.length; i++) anz[clind[i]]++;
  int[][] clindi = new int[mmin][];
  for (int m = 0; m < mmin; m++) clindi[m] = new int[anz[m]];
  int[] ind = new int[mmin];
  for (int i = 0; i < clind.length; i++) {
   // Observations are listed within each cluster in ascending input order.
   clindi[clind[i]][ind[clind[i]]++] = i;
  }
  return clindi;
 }

 /**
  * Erzeugt einen Index-Vektor vonm unterschiedlichen werten im Bereich 0, ..., amin-1.
  *
  * @param  min        number der werte
  * @param  amin       Anzahl der moeglichen discreten werte (0,..,amin-1)
  * @param  randomSeed random seed
  */
 public static final int[] uniqueVals (final int min, final int amin, final long randomSeed) {
  Random random = new Random(randomSeed);
  int[] ind = new int[min];
  for (int i = 0; i < min; i++) {
   boolean sa;
   do {
    sa = true;
    // Rejection sampling: a value is redrawn until it differs from all earlier picks. This loops
    // forever if min > amin.
    int i0 = random.nextInt(amin);
    int j = 0;
    while (j < i && sa) if (ind[j++] == i0) sa = false;
    // The same seed always yields the same index sequence, which makes random starts reproducible
    // through randomSeed.
    if (sa) ind[i] = i0;
   } while (!sa);
  }
  return ind;
 }

 /**
  * generate random vals composed by gaussian distributions around random mean values.
  *
  * @param pp_         number of observations
  * @param mm_         number of attributes per observation
  * @param nn_         virtual number of cluster centers for creating values (k-means may find different clusno!!)
  * @param hx          range of the random mean values
  * @param bx          range of the random variances
  * @param lmues       print the generated mean values and variances
  */
 public void generateRandomPoints (int pp_, int mm_, int nn_, float hx, float bx, boolean lmues) {
  pp = pp_;
  mm = mm_;
  nn = nn_;
  Random random = new Random();
  // create random mean values
  float[][] mues = new float[nn][mm];
  for (int c = 0; c < nn; c++) for (int m = 0; m < mm; m++) {
   mues[c][m] = hx * random.nextFloat();
  }
  // create random varianzes
  float[][] vars = new float[nn][mm];
  for (int c = 0; c < nn; c++) for (int m = 0; m < mm; m++) {
   vars[c][m] = bx * random.nextFloat();
  }
  // create random weights
  float[] anzs = new float[nn];
  for (int c = 0; c < nn; c++) {
   anzs[c] = random.nextFloat();
  }
  // print mean values and variances
  if (lmues) {
   for (int c = 0; c < nn; c++) {
    String dummy = xFormat.sprintf("mean %3d:  ", new xParam().put(c));
    for (int m = 0; m < mm; m++) dummy += xFormat.sprintf("%10f (%10f )  ", new xParam().put(mues[c][m]).put(vars[c][m]));
    ps.println(dummy.trim());
   }
   ps.println();
  }
  // norm anzs (p[i] <- anzs[i]/SUM anzs[i] mit i=0,...,(N-1))
  double[] p = new double[nn];
  double sum = 0;
  for (int c = 0; c < nn; c++) sum += anzs[c];
  // The weights are turned into probabilities summing to 1. Example: weights 1, 1, 2 become 0.25,
  // 0.25, 0.5, with cumulative values 0.25, 0.5, 1.0.
  for (int c = 0; c < nn; c++) anzs[c] = (float) (anzs[c] / sum);
  // calculate p[i] = SUM(j=0,...,i) {anzs[j]}
  sum = 0;
  for (int c = 0; c < nn; c++) {
   sum += anzs[c];
   p[c] = sum;
  }
  vals = new float[pp][mm];
  for (int p_ = 0; p_ < pp_; p_++) {
   double p0 = random.nextFloat();
   int c = 0;
   // Picks the first cluster whose cumulative probability reaches p0. The c < nn-1 guard sends any
   // float round-off past the last entry to the final cluster.
   for (c = 0; p[c] < p0 && c < nn-1;) c++;
   for (int m = 0; m < mm; m++) {
    double dx = random.nextGaussian();
    // vars holds variances, so the square root gives the Gaussian spread per dimension.
    vals[p_][m] = mues[c][m] + (float) (dx * Math.sqrt(vars[c][m]));
   }
  }
 }

 /**
  * plot xPlot (ready to plotter in 1D)
  */
 public void plotVals1D (int bn) {
  double minx =  Double.MAX_VALUE;
  double maxx = -Double.MAX_VALUE;
  for (int p = 0; p < pp; p++) {
   minx = vals[p][0] < minx ? vals[p][0] : minx;
   maxx = vals[p][0] > maxx ? vals[p][0] : maxx;
  }
  double[][] valx = new double[bn][nn+1];
  double[][] valy = new double[bn][nn+1];
  for (int b = 0; b < bn; b++) for (int c = 0; c < nn+1; c++) {
   valx[b][c] = minx+((maxx - minx)*b)/bn;
  }
  for (int p = 0; p < pp; p++) {
   // Maps x onto bins 0..bn-1 by rounding. If all x values are equal, maxx-minx is zero and the
   // index breaks.
   int b0 = (int) Math.round((bn-1)*(vals[p][0] - minx)/(maxx - minx));
   valy[b0][clind[p]+1] += 1;
   valy[b0][0] += 1;
  }
  for (int b = 0; b < bn; b++) {
   float ani = 0;
   for (int c = 1; c <= nn; c++) ani += valy[b][c];
   // Column 0 held the total count per bin. Subtracting the per-cluster counts should leave 0, and
   // a nonzero value is printed as a consistency check.
   valy[b][0] -= ani;
   if (valy[b][0] != 0) ps.println("wrong at "+b+": " + valy[b][0]);
  }
  xPlot plot = new xPlot("k-means clustering");
  plot.unitX = "x";
  plot.unitY = "y";
  plot.labels = null;
  plot.labPos = -1;
  plot.doGrid = true;
  plot.plotBullets = false;
  plot.frame.setThick(2);
  plot.plotVals(valx, valy);
  plot.frame.setSize(700, 700);
  plot.frame.exitOnClose = true;
  for (int i = 0; i < 1000; i++) plot.frame.setLocation(20, 20);
 }

 /**
  * plot xPlot (ready to plotter in 2D)
  */
 public void plotVals2D () {
  double[][] valx = new double[pp][nn+1];
  double[][] valy = new double[pp][nn+1];
  for (int p = 0; p < pp; p++) {
   // Each observation fills only its own cluster's column, shifted by one. The other columns stay
   // 0 for that row.
   valx[p][clind[p]+1] = vals[p][0];
   valy[p][clind[p]+1] = vals[p][1];
  }
  xPlot plot = new xPlot("k-means clustering");
  plot.unitX = "x";
  plot.unitY = "y";
  plot.labels = null;
  plot.labPos = -1;
  plot.doGrid = true;
  plot.plotBullets = true;
  plot.frame.setThick(5);
  plot.plotVals(valx, valy);
  plot.frame.setSize(700, 700);
  plot.frame.exitOnClose = true;
  for (int i = 0; i < 1000; i++) plot.frame.setLocation(20, 20);
 }

 //=============================================================================
 //= aux functions
 //=============================================================================

 /**
  * aux functions(mues-Werte print)
  */
 public void printMueVals () {
  for (int c = 0; c < nn; c++) {
   String dummy = xFormat.sprintf("cluster %d:   mue = (%s", new xParam().put(c).put(toString(mues[c])));
   ps.println(dummy + " )");
  }
 }
 public static String toString (float[] a) {
  int m = a.length;
  String s = "";
  for (int i = 0; i < m; i++) s += xFormat.sprintf("%9.6f, ", new xParam().put(a[i]));
  // Drops the trailing ", ". An empty array would make this substring call fail.
  s = s.substring(0, s.length() - 2);
  return s;
 }
 public static String toString (float[][] a) {
  int m = a[0].length;
  int n = a.length;
  String s = "";
  for (int i = 0; i < n; i++) {
   for (int j = 0; j < m; j++) s = s + xFormat.sprintf("%9.6f, ", new xParam().put(a[i][j]));
   s = s.substring(0, s.length() - 2) + "\n";
  }
  // Removes the final newline. Each row ends in one before this trim.
  s = s.substring(0, s.length() - 1);
  return s;
 }
}
