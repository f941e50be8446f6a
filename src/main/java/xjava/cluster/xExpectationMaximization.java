/*
 * Fits a mixture of Gaussians to scalar or vector data by expectation maximization and labels each
 * value with its most probable component. cluster calls initialize, which optionally rescales the
 * data to 0..maxNorm and picks start means from k-means groups, from given means snapped to the
 * nearest data point, or from seeded random distinct data points. It then hands the parameters to
 * run, which alternates E-steps and M-steps. Each E-step sums the mixture densities and computes
 * per-point posteriors; each M-step computes posterior-weighted means, covariances and weights.
 * The loop stops when the relative change of that sum falls to diff or when maxRuns passes are
 * reached; run then assigns argmax labels and maps the parameters back to the data scale. Results
 * travel as Object arrays with fixed slots, supported by small dense-matrix helpers, a test-data
 * generator, plot and print routines, and output through the shared static stream ps.
 */
package xjava.cluster;

import java.io.PrintStream;
import java.util.Random;

import xjava.display.xPlot;
import xjava.file.xTextFileReader;
import xjava.printf.xFormat;
import xjava.printf.xParam;

//*******************************************************************
//  xExpectationMaximization
//*******************************************************************

/**
 * This class supports implementation details of the expectation maximization algorithm
 */

//*******************************************************************
//  Class definition
//*******************************************************************

public class xExpectationMaximization
    {
    
    //*******************************************************************
    //  Static tests
    //*******************************************************************
    
    static public int debug = 0;
    
    /**
     * Every printout of the class goes to this stream, including the debug runs, progress lines
     * and failure messages, so assigning another PrintStream redirects all of them together.
     */
    static public PrintStream ps = System.out;
    
    /**
     * Runs one of five self-tests chosen by the first argument. Level 1 checks the determinant,
     * inversion, density and covariance helpers; levels 2 and 3 drive initialize and run directly
     * on fixed 1-D and 2-D points; levels 4 and 5 read a table, cluster it and plot the labels. A
     * missing, extra or non-numeric argument leaves debug at 0, and then nothing runs.
     */
    static public void main(String[] args)
        {
        // set debug level
        if(args.length == 1)
            try { debug = Integer.parseInt(args[0]); } catch(Exception ex) { }
        
        // Level 1 prints each helper's result on fixed inputs, next to closed-form values where
        // they exist, so the numbers can be compared by eye.
        if(debug == 1)
            {
            ps.println("debug determinant:");
            ps.println("------------------");
            
            // Test matrices of sizes 2 to 5 for the recursive determinant. For mat2, the cofactor
            // expansion gives 4*3 - 1*2 = 10, which the explicit formula just below must
            // reproduce.
            double[][] mat2 = { { 4, 2 }, { 1, 3 } };
            double[][] mat3 = { { 9, 6, 5 }, { 4, 8, 3 }, { 2, 1, 7 } };
            double[][] mat4 = { { 16, 12, 11, 10 }, { 9, 15, 8, 7 }, { 6, 5, 14, 4 }, { 3, 2, 1, 13 } };
            double[][] mat5 = { { 25, 20, 19, 18, 17 }, { 16, 24, 15, 14, 13 }, { 12, 11, 23, 10, 9 }, { 8, 7, 6, 22, 5 }, { 4, 3, 2, 1, 21 } };
            
            ps.println("det 2x2: " + determinant(mat2));
            ps.println("det 3x3: " + determinant(mat3));
            ps.println("det 4x4: " + determinant(mat4));
            ps.println("det 5x5: " + determinant(mat5));
            ps.println();
            
            double det2 = mat2[0][0] * mat2[1][1] - mat2[0][1] * mat2[1][0];
            ps.println("det 2x2 ori: " + det2);
            
            // Rule of Sarrus for mat3: the three forward diagonal products minus the three
            // backward ones, written out so that the recursive result has an independent check.
            double det3 = mat3[0][0] * mat3[1][1] * mat3[2][2] +
                         mat3[0][1] * mat3[1][2] * mat3[2][0] +
                         mat3[0][2] * mat3[1][0] * mat3[2][1] -
                         mat3[0][2] * mat3[1][1] * mat3[2][0] -
                         mat3[0][1] * mat3[1][0] * mat3[2][2] -
                         mat3[0][0] * mat3[1][2] * mat3[2][1];
            ps.println("det 3x3 ori: " + det3);
            ps.println();
            
            ps.println("debug invert, multiply:");
            ps.println("-----------------------");
            
            // A well-conditioned 3x3 matrix with a dominant diagonal, so each exchange step in
            // invert finds its pivot on the diagonal.
            double[][] mat = { { 1.0, 0.4, 0.3 }, { 0.2, 2.0, 0.7 }, { 0.8, 0.1, 3.0 } };
            
            ps.println("ori:");
            ps.println(toString(mat));
            ps.println();
            ps.println("inv:");
            ps.println(toString(invert(mat)));
            ps.println();
            ps.println("mul:");
            // If invert is correct, this product is the 3x3 identity up to rounding.
            ps.println(toString(multiply(mat, invert(mat))));
            ps.println();
            
            ps.println("debug density of Gaussian:");
            ps.println("--------------------------");
            
            double[] val = { 2.22 };
            double[] mue = { 3.33 };
            double[][] var = { { 5.55 } };
            
            // Both calls evaluate the same one-dimensional normal density, once through the matrix
            // path with a 1x1 covariance and once through the scalar formula. The two printed
            // numbers should therefore agree.
            double dens = densityOfGaussian(val, mue, var);
            ps.println("univariate   " + dens);
            ps.println("multivariate " + densityOfGaussian(val[0], mue[0], var[0][0]));
            ps.println();
            
            ps.println("debug covariance matrix:");
            ps.println("------------------------");
            
            // Three variables observed five times each, stored one variable per row, which is the
            // layout covar1 expects.
            double[][] vals = { { 2.22, 1.11, 3.33, 4.44, 5.55 }, { 7.77, 9.99, 10.0, 8.88, 11.11 }, { 5.55, 6.66, 7.77, 8.88, 9.99 } };
            double[] newMue = { 3.33, 9.55, 7.77 };
            
            // covar1 returns the three row means and a 3x3 covariance matrix divided by 5 - 1. The
            // density is then evaluated at newMue under the Gaussian with that mean and
            // covariance.
            Object[] covar = covar1(vals);
            double[] newVals = (double[])covar[0];
            double[][] newVar = (double[][])covar[1];
            
            ps.println("mue:");
            ps.println(toString(newVals));
            ps.println("\nvar:");
            ps.println(toString(newVar));
            ps.println("\ndens:");
            ps.println(densityOfGaussian(newMue, newVals, newVar));
            }
        
        else if(debug == 2)
            {
            ps.println("debug univariate EM:");
            ps.println("--------------------");
            
            double[] vals = { 2.22, 1.11, 3.33, 4.44, 5.55, 7.77, 9.99, 10.0, 8.88, 11.11, 5.55, 6.66, 7.77, 8.88, 9.99 };
            
            // options
            double[] mues = null;
            // Three start means fix the cluster count at three. Because maxNorm and kmeans are
            // negative, initialize neither rescales nor runs k-means: it snaps each mean to the
            // nearest listed value, and norm stays null.
            mues = new double[] { 2.22, 9.99, 5.55 };
            int numberCluster = -1;
            if(mues != null) numberCluster = mues.length;
            // A count of 0 or 1, including the -1 left when no means are given, falls back to
            // three clusters.
            if(numberCluster <= 1) numberCluster = 3;
            double maxNorm = -1.0;
            int kmeans = -1;
            int runs = 30;
            long rseed = 0;
            int verbose = 1;
            
            // initialize
            Object[] result =  initialize(vals, numberCluster, maxNorm, mues, kmeans, rseed, (verbose > 0));
            // initialize returns means, variances, weights, norm and the working values in slots 0
            // to 4. The scalar overload gives one variance per cluster rather than a matrix.
            double[] newMues = (double[])result[0];
            double[] var = (double[])result[1];
            double[] weights = (double[])result[2];
            double[] norm = (double[])result[3];
            double[] normedVals = (double[])result[4];
        
            // print initialized values
            ps.println("initialize:");
            for(int i = 0; i < newMues.length; i++)
                {
                String s = xFormat.sprintf("Weight = %9.6f Parameters = (%9.6f, %9.6f)\n", new xParam().put(weights[i]).put(newMues[i]).put(var[i]));
                ps.print(s);
                }
            
            // run the EM algorithm
            Object[] resu = null;
            try
                {
                // Runs at most 30 passes and stops earlier once the relative change of the summed
                // density drops to 1e-9. The parameter arrays passed in are updated in place and
                // returned again in the result.
                resu = run(norm, normedVals, newMues, var, weights, runs, 1e-9, verbose);
                }
            catch(IllegalArgumentException iex)
                {
                ps.println("******** sorry, clustering failed... ********");
                return;
                }
            int[] cluster = (int[])resu[0];
            double[][] phat = (double[][])resu[1];
            newMues = (double[])resu[2];
            var = (double[])resu[3];
            weights = (double[])resu[4];
            // Slot 5 holds the pass count as an Integer; the final E-step, which has no M-step
            // after it, is counted too.
            int runCounter = ((Integer)resu[5]).intValue();
            
            // print results
            ps.println("run:");
            for(int i = 0; i < newMues.length; i++)
                {
                String s = xFormat.sprintf("Weight = %9.6f Parameters = (%9.6f, %9.6f)\n", new xParam().put(weights[i]).put(newMues[i]).put(var[i]));
                ps.print(s);
                }
            ps.println("iterations: " + runCounter);
            }
        
        else if(debug == 3)
            {
            ps.println("debug multivariate EM:");
            ps.println("----------------------");
            
            double[][] vals = {
                              {1.0, 1.0}, {4.0, 1.0}, {2.0, 2.0}, {3.0, 2.0}, {3.0, 1.0}, {3.0, 3.0}, {4.0, 3.0}, {2.0, 4.0},
                              {3.0, 6.0}, {5.0, 6.0}, {4.0, 7.0}, {5.0, 7.0}, {6.0, 7.0}, {3.0, 8.0}, {5.0, 8.0}, {4.0, 9.0},
                              {8.0, 2.0}, {9.0, 2.0}, {7.0, 3.0}, {8.0, 3.0}, {9.0, 3.0}, {8.0, 4.0}, {9.0, 4.0}
                              };
            
            // options
            double[][] mues = {{2.0, 2.0}, {4.0, 7.0}, {8.0, 3.0}};
            // The listed means are discarded. With kmeans at 128, the start means and covariance
            // matrices therefore come from the k-means groups, and numberCluster falls back to
            // three.
            mues = null;
            int numberCluster = -1;
            if(mues != null) numberCluster = mues.length;
            if(numberCluster <= 1) numberCluster = 3;
            double maxNorm = -1.0;
            int kmeans = 128;
            int runs = 30;
            long rseed = 0;
            int verbose = 1;
            
            // initialize
            Object[] result =  initialize(vals, numberCluster, maxNorm, mues, kmeans, rseed, (verbose > 0));
            // newMues is dim-long per cluster and var is a full dim x dim matrix per cluster.
            // normedVals is vals itself here, because no rescaling was requested.
            double[][] newMues = (double[][])result[0];
            double[][][] var = (double[][][])result[1];
            double[] weights = (double[])result[2];
            double[] norm = (double[])result[3];
            double[][] normedVals = (double[][])result[4];
        
            // print initialized values
            ps.println("initialize:");
            // norm is null here, so printVals applies its identity mapping and shows the start
            // values unchanged.
            printVals(newMues, var, weights, norm);
            
            // run the EM algorithm
            Object[] resu = null;
            try
                {
                // A covariance that invert cannot handle surfaces here as
                // IllegalArgumentException, which ends the test with a notice.
                resu = run(norm, normedVals, newMues, var, weights, runs, 1e-9, verbose);
                }
            catch(IllegalArgumentException iex)
                {
                ps.println("******** sorry, clustering failed... ********");
                return;
                }
            int[] cluster = (int[])resu[0];
            double[][] phat = (double[][])resu[1];
            newMues = (double[][])resu[2];
            var = (double[][][])resu[3];
            weights = (double[])resu[4];
            int runCounter = ((Integer)resu[5]).intValue();
            
            // print results
            ps.println("run:");
            // run has already mapped the results back to the data scale, so the print passes null
            // for norm to avoid rescaling a second time.
            printVals(newMues, var, weights, null);
            ps.println("iterations: " + runCounter);
            }
        
        else if(debug == 4)
            {
            ps.println("debug multivariate EM, 1D:");
            ps.println("--------------------------");
            
            // values
            int n = 4096;
            int dim = 1;
            int numberCluster = 4;
            int bins = 128;
            double varc = 100.0;
            double mue = 100.0;
            
            // options
            double maxNorm = 1.0;
            int kmeans = -1;
            long rseed = 0;
            int runs = 1024;
            // With verbose 10, run prints passes 0, 10, 20 and so on, and cluster prints the start
            // and end parameters.
            int verbose = 10;
            
            // read file
            double[][] params = xTextFileReader.readData("E:/Data/Alex/xjava/cluster/Tables/xPoints2.txt");
            // Only the first column of each table row is used, as a one-dimensional sample; n is
            // replaced by the actual row count.
            n = params.length;
            double[] vals = new double[params.length];
            for(int i = 0; i < n; i++)
                {
                vals[i] = params[i][0];
                }
            // Inputs are listed value by value only when there are at most 64 of them.
            if(n <= 64)
                for(int i = 0; i < n; i++)
                    {
                    String s = xFormat.sprintf("%8d:  %10f\n", new xParam().put(i).put(vals[i]));
                    ps.print(s);
                    }
            
            // run EM clustering
            Object[] result = cluster(vals, numberCluster, maxNorm, null, kmeans, rseed, runs, 1e-9, verbose);
            // maxNorm 1.0 fits on data mapped to 0..1, and run maps the means and variances back
            // afterwards. With no means and no k-means, the start means are distinct data points
            // drawn with seed 0. A failed fit returns null, and these casts would then fail.
            int[] clustering = (int[])result[0];
            double[][] posterioiProbs = (double[][])result[1];
            double[] newMues = (double[])result[2];
            double[] var = (double[])result[3];
            double[] weight = (double[])result[4];
            int runCounter = ((Integer)result[5]).intValue();
            
            // plot clustering
            plotVals(vals, clustering, numberCluster, bins);
            }
        
        else if(debug == 5)
            {
            ps.println("debug multivariate EM, 2D:");
            ps.println("--------------------------");
            
            // values
            int n = 1024;
            int dim = 2;
            int numberCluster = 4;
            double varc = 100.0;
            double mue = 1000.0;
            
            // options
            double maxNorm = 1.0;
            int kmeans = -1;
            long rseed = 0;
            int runs = 1024;
            int verbose = 10;
            
            // read file
            double[][] vals = xTextFileReader.readData("E:/Data/Alex/xjava/cluster/Tables/xPoints1.txt");
            n = vals.length;
            if(n <= 64)
                for(int i = 0; i < n; i++)
                    {
                    String s = xFormat.sprintf("%8d:  ", new xParam().put(i));
                    for(int j = 0; j < dim; j++)    
                        s += xFormat.sprintf("%10f  ", new xParam().put(vals[i][j]));
                    ps.println(s);
                    }            
            
            // run EM clustering
            Object[] result = cluster(vals, numberCluster, maxNorm, (double[][])null, kmeans, rseed, runs, 1e-9, verbose);
            // The 2-D result is then scatter-plotted on its first two coordinates, one series per
            // cluster label.
            int[] clustering = (int[])result[0];
            double[][] posterioiProbs = (double[][])result[1];
            double[][] newMues = (double[][])result[2];
            double[][][] var = (double[][][])result[3];
            double[] weight = (double[])result[4];
            int runCounter = ((Integer)result[5]).intValue();
            
            // plot clustering
            plotVals(vals, clustering, numberCluster);
            }
        }
        
    
    //*******************************************************************
    //  Public methods
    //*******************************************************************
    
    static public int[][] clind2clustind(int[] clustering)
        {
        // get number of clusters
        int clusters = 0;
        // Turns a per-element label array into one ascending index list per label. Labels must be
        // non-negative, and the list count is the largest label plus one, so an unused label still
        // gets an empty list. Example: {0, 2, 0, 1} gives counts {2, 1, 1} and lists {{0, 2}, {3},
        // {1}}. An empty input yields a single empty list.
        for(int i = 0; i < clustering.length; i++)
            {
            if(clustering[i] > clusters) clusters = clustering[i];
            }
        // The largest label becomes a count, because labels start at 0.
        clusters++;
        
        // get number of elements in each cluster
        int[] number = new int[clusters];
        // First pass: count the members of each label, so each list can be allocated at its exact
        // size.
        for(int i = 0; i < clustering.length; i++)
            {
            number[clustering[i]]++;
            }
        
        // allocate space
        int[][] result = new int[clusters][];
        for(int j = 0; j < clusters; j++)
            {
            result[j] = new int[number[j]];
            }
        
        // fill all clusters
        int[] counter = new int[clusters];
        // counter[c] is the next free slot in list c. Scanning i upward keeps every list in
        // ascending index order and fills each one exactly.
        for(int i = 0; i < clustering.length; i++)
            {
            result[clustering[i]][counter[clustering[i]]++] = i;
            }
            
        return result;
        }
        
    /**
     * Run the EM clustering algorithm with values and options
     * @param vals two dimensional vector of features
     * @param numberCluster desired number of clusters, replaced by the number of provided mean values
     * @param maxNorm if >0, normalize values to 0..maxNorm
     * @param mues if mean values are provided
     * @param kmeans number of k-means runs, if >0 use k-means to initialize mean values
     * @param rseed random seed
     * @param runs number of clustering runs
     * @param diff stop if relative improvement is smaller than this
     * @param verbose print each n-th iteration
     * @return result values: {clustering[i], posterioiProbs[i][j], newMues[j], var[j][j]. weight[j], runCounter}
     */
    static public Object[] cluster(double[][] vals, int numberCluster, double maxNorm, double[][] mues, int kmeans, long rseed, int runs, double diff, int verbose)
        {
        // univariate
        if(vals[0].length == 1)
            {
            // use all values
            double[] univars = new double[vals.length];
            // One-column input is flattened and handed to the scalar overload. Its scalar means
            // and variances are then wrapped into [j][1] and [j][1][1] arrays, so the caller gets
            // the same shapes as in the multivariate case.
            for(int i = 0; i < vals.length; i++)
                univars[i] = vals[i][0];
            // take multivariate arrays as univariate arrays
            double[] univarProps = null;
            // Only the first coordinate of each provided mean is passed on.
            if(mues != null)
                {
                univarProps = new double[mues.length];
                for(int i = 0; i < mues.length; i++)
                    univarProps[i] = mues[i][0];
                }
            // call univariate clustering
            Object[] result = cluster(univars, numberCluster, maxNorm, univarProps, kmeans, rseed, runs, diff, verbose);
            // univariate arrays become multivariate arrays
            double[] newUnivars = (double[])result[2];
            // variance holds one scalar per cluster; each becomes a 1x1 covariance matrix.
            double[] variance = (double[])result[3];
            double[][] newMuevars = new double[newUnivars.length][1];
            for(int i = 0; i < newMuevars.length; i++)
                newMuevars[i][0] = newUnivars[i];
            double[][][] var = new double[variance.length][1][1];
            for(int i = 0; i < var.length; i++)
                var[i][0][0] = variance[i];
            // copy result array
            result[2] = newMuevars;
            result[3] = var;
            // Slots 0, 1, 4 and 5 (labels, posteriors, weights and pass count) are passed through
            // unchanged from the scalar result.
            return result;
            }
        
        else
            {
            // set number of desired split clusters
            if(mues != null) numberCluster = mues.length;
            
            // initialize algorithm
            Object[] result =  initialize(vals, numberCluster, maxNorm, mues, kmeans, rseed, (verbose > 0));
            // initialize is called outside the try below, so its IllegalArgumentException for a
            // mean dimension that differs from the data reaches this method's caller. normedVals
            // is either vals itself or a rescaled copy, and norm is null when no rescaling took
            // place.
            double[][] newMues = (double[][])result[0];
            double[][][] var = (double[][][])result[1];
            double[] weights = (double[])result[2];
            double[] norm = (double[])result[3];
            double[][] normedVals = (double[][])result[4];
        
            // print initialized values
            if(verbose > 0)
                {
                ps.println("initialize:");
                printVals(newMues, var, weights, norm);
                }
            
            // run the clustering algorithm
            Object[] resu = null;
            try
                {
                // An IllegalArgumentException from the matrix helpers, for example invert finding
                // no usable pivot in a covariance, ends the fit. The method then prints a notice
                // and returns null instead of a result array.
                resu = run(norm, normedVals, newMues, var, weights, runs, diff, verbose);
                }
            catch(IllegalArgumentException iex)
                {
                ps.println("******** sorry, clustering failed... ********");
                return null;
                }
            int[] clustering = (int[])resu[0];
            double[][] posterioiProbs = (double[][])resu[1];
            newMues = (double[][])resu[2];
            var = (double[][][])resu[3];
            double[] weight = (double[])resu[4];
            int runCounter = ((Integer)resu[5]).intValue();

            // print posterior probabilities
            if(verbose > 0 && vals.length <= 64)
                {
                for(int i = 0; i < vals.length; i++)
                    {
                    // For each point this prints its index, its assigned label and the posterior
                    // of every cluster. The last ", " is cut off before printing.
                    String s = xFormat.sprintf("ID%4d:%4d    pp: (", new xParam().put(i).put(clustering[i]));
                    String ss = "";
                    for(int j = 0; j < numberCluster; j++)
                        ss += xFormat.sprintf("%12e, ", new xParam().put(posterioiProbs[i][j]));
                    ps.println(s + ss.substring(0, ss.length() - 2) + " )");
                    }
                }
            
            // print results
            if(verbose > 0)
                {
                // The final parameters are already on the data scale, so no norm is passed.
                ps.println("run:");
                printVals(newMues, var, weight, null);
                ps.println("iterations: " + runCounter);
                }
            
            // return:  result values: {clustering[i], posterioiProbs[i][j], newMues[j], var[j][j]. weight[j], runCounter}
            return new Object[] { clustering, posterioiProbs, newMues, var, weight, new Integer(runCounter) };
            }
        }
        
    /**
     * Run the EM clustering algorithm with values and options
     * @param vals univariate feature vector
     * @param numberCluster desired number of clusters, replaced by the number of provided mean values
     * @param maxNorm if >0, normalize values to 0..maxNorm
     * @param mues if mean values are provided
     * @param kmeans number of k-means runs, if >0 use k-means to initialize mean values
     * @param rseed random seed
     * @param runs number of clustering runs
     * @param diff stop if relative improvement is smaller than this
     * @param verbose print each n-th iteration
     * @return result values: {clustering[i], posterioiProbs[i][j], newMues[j], var[j] weight[j], runCounter}
     */
    static public Object[] cluster(double[] vals, int numberCluster, double maxNorm, double[] mues, int kmeans, long rseed, int runs, double diff, int verbose)
        {
        // set number of desired split clusters
        if(mues != null) numberCluster = mues.length;
        
        // initialize algorithm
        Object[] result =  initialize(vals, numberCluster, maxNorm, mues, kmeans, rseed, (verbose > 0));
        // Same slot layout as the multivariate path, with a scalar mean and variance per cluster.
        double[] newMues = (double[])result[0];
        double[] var = (double[])result[1];
        double[] weights = (double[])result[2];
        double[] norm = (double[])result[3];
        double[] normedVals = (double[])result[4];
        
        // print initialized values
        if(verbose > 0)
            {
            ps.println("initialize:");
            printVals(newMues, var, weights, norm);
            }
        
        // run the clustering algorithm
        Object[] resu = null;
        try
            {
            // Any IllegalArgumentException thrown inside run becomes a printed notice and a null
            // return.
            resu = run(norm, normedVals, newMues, var, weights, runs, diff, verbose);
            }
        catch(IllegalArgumentException iex)
            {
            ps.println("******** sorry, clustering failed... ********");
            return null;
            }
        int[] clustering = (int[])resu[0];
        double[][] posterioiProbs = (double[][])resu[1];
        newMues = (double[])resu[2];
        var = (double[])resu[3];
        double[] weight = (double[])resu[4];
        int runCounter = ((Integer)resu[5]).intValue();
        
        // print data values
        if(verbose > 0 && vals.length <= 64)
            {
            // Unlike the multivariate overload, this prints the input values, not the posteriors,
            // and only when there are at most 64 of them.
            for(int i = 0; i < vals.length; i++)
                {
                String s = xFormat.sprintf("%8d:  %10f\n", new xParam().put(i).put(vals[i]));
                ps.print(s);
                }
            }
        
        // print results
        if(verbose > 0)
            {
            // Prints each cluster's weight, mean and variance, followed by the pass count.
            ps.println("run:");
            printVals(newMues, var, weight, null);
            ps.println("iterations: " + runCounter);
            }
        
        // return:  result values: {clustering[i], posterioiProbs[i][j], newMues[j], var[j], weight[j], runCounter}
        return new Object[] { clustering, posterioiProbs, newMues, var, weight, new Integer(runCounter) };
        }
    
    /**
     * Initialize the EM clustering algorithm
     * @param vals univariate feature vector
     * @param numberCluster desired number of clusters, replaced by the number of provided mean values
     * @param maxNorm if >0, normalize values to 0..maxNorm
     * @param mues if mean values are provided
     * @param kmeans number of k-means runs, if >0 use k-means to initialize mean values
     * @param rseed random seed
     * @param verbose print progress information
     * @return result values: {newMues[j], var[j], weight[j], norm[3], normedVals[i]}
     */
    static public Object[] initialize(double[] vals, int numberCluster, double maxNorm, double[] mues, int kmeans, long rseed, boolean verbose)
        {
        // get array dimensions
        int n = vals.length;
        
        // set number of clusters if mues is provided
        if(mues != null)
            {
            // Provided means override the requested cluster count, so the three arrays below
            // always match mues in length.
            numberCluster = mues.length;
            }
            
        // allocate space
        double[] newMues = new double[numberCluster];
        double[] var = new double[numberCluster];
        double[] weights = new double[numberCluster];

        // normalize data
        double[] norm = null;
        double[] normedVals = vals;
        // With maxNorm positive, the values are mapped to 0..maxNorm, and norm records {min, max,
        // maxVal} so that run can undo the mapping. Otherwise normedVals is vals itself and norm
        // stays null.
        if(maxNorm > 0.0)
            {
            if(verbose) ps.println("normalize data values");
            Object[] result = normalize(vals, maxNorm);
            norm = (double[])result[0];
            normedVals = (double[])result[1];
            }
        
        // k-means requested
        if(kmeans > 0)
            {
            // initialize by k-means algorithm
            if(verbose) ps.println("initialize EM by k-means clustering");
            // k-means receives the raw values as one-coordinate rows, so its grouping does not
            // depend on maxNorm. Only the member indexes are reused below, and they are applied to
            // the normalized values.
            double[][] dat = new double[vals.length][1];
            for(int i = 0; i < vals.length; i++)
                {
                dat[i][0] = vals[i];
                }
            // The clusterer is built from the data, the cluster count, the k-means run count and
            // the seed. It is run once and then read back as arrays of member indexes.
            KMeans kmeansTater = new xBenchmarkedKMeans(dat, numberCluster, kmeans, rseed);
            kmeansTater.run();
            Cluster[] clusters = kmeansTater.getClusters();
            int[][] clust = new int[clusters.length][];
            for(int i = 0; i < clust.length; i++)
                clust[i] = clusters[i].getMemberIndexes();
            
            // calculate mues and variances
            for(int i = 0; i < numberCluster; i++)
                {
                // Each start mean and variance is the sample mean and sample variance (divisor:
                // members minus one) of one group, so every group needs at least two members for a
                // finite variance. The loop reads groups 0 to numberCluster-1, so k-means must
                // return at least that many.
                double[][] data = new double[clust[i].length][1];
                for(int j = 0; j < clust[i].length; j++)
                    {
                    data[j][0] = normedVals[clust[i][j]];
                    }
                Object[] result = covar(data);  // result values: {mue[k], cmat[k][k]}
                // Every initialization path starts with equal mixture weights; the M-step then
                // sets them from posterior sums.
                weights[i] = 1.0 / numberCluster;
                newMues[i] = ((double[])result[0])[0];
                var[i] = ((double[][])result[1])[0][0];
                }
            }
            
        // provided mue's requested
        else if(mues != null)
            {
            // set mues from provided mue values
            if(verbose) ps.println("initialize EM by provided mean values");
            // Each provided mean is replaced by the nearest value in normedVals. When maxNorm is
            // positive, the provided means are therefore compared on the 0..maxNorm scale. The
            // strict comparison keeps the lowest index on ties.
            for(int i = 0; i < numberCluster; i++)
                {
                weights[i] = 1.0 / numberCluster;
                // find nearest datapoint
                double minDist = Double.MAX_VALUE;
                int minU = 0;
                for(int k = 0; k < n; k++)
                    {
                    double dist = Math.abs(normedVals[k] - mues[i]);
                    if(dist < minDist)
                        {
                        minU = k;
                        minDist = dist;
                        }
                    }
                newMues[i] = normedVals[minU];
                // Unit start variance for given and random means. Whether it is wide or narrow
                // depends on the data scale, which maxNorm controls.
                var[i] = 1.0;
                }
            }
            
        // random values requested
        else
            {
            // initialize by random mean values
            if(verbose) ps.println("initialize EM by random mean values");
            // The start means are numberCluster distinct data points chosen by index with the
            // given seed, so the same seed and data give the same start. numberCluster must not
            // exceed the number of values.
            int[] mueInd = uniqueVals(numberCluster, n, rseed);
            for(int i = 0; i < numberCluster; i++)
                {
                weights[i] = 1.0 / numberCluster;
                newMues[i] = normedVals[mueInd[i]];
                var[i] = 1.0;
                }
            }
        
        return new Object[] { newMues, var, weights, norm, normedVals };
        }
        
    
    //*******************************************************************
    //  Private class LogLikelihoodThread
    //*******************************************************************
    
    static private class LogLikelihoodThread extends Thread
        {
        /**
         * All array fields are shared with the caller and with the other threads. Each thread
         * reads vals, mues, vars and weights, and writes only the pp rows inside its own startEnd
         * range, which is half-open as [start, end).
         */
        public double[][] vals;
        public double[][] pp;
        public double[][] mues;
        public double[][][] vars;
        public double[] weights;
        public int[] startEnd;
        /**
         * The sum of mixture densities over the slice, written by run and read by the caller only
         * after join.
         */
        public double value;
        
        /**
         * Stores references only; the arrays are not copied, so the caller must not change them
         * while the thread runs.
         */
        public LogLikelihoodThread(double[][] vals, double[][] pp, double[][] mues, double[][][] vars, double[] weights, int[] startEnd)
            {
            this.vals = vals;
            this.pp = pp;
            this.mues = mues;
            this.vars = vars;
            this.weights = weights;
            this.startEnd = startEnd;
            }
        
        /**
         * Executes once per started thread and adds the slice sum to value, which starts at 0.
         */
        public void run()
            {
            value += logLikelihood(vals, pp, mues, vars, weights, startEnd);
            }
        
        /**
         * Sums the mixture density of rows startEnd[0] up to, but not including, startEnd[1]. When
         * pp is non-null, it also stores each row's posterior vector in pp at the same index.
         */
        static public double logLikelihood(double[][] vals, double[][] pp, double[][] mues, double[][][] var, double[] weights, int[] startEnd)
            {
            double like = 0.0;
            
            // save additionally the posterior probabilities
            if(pp != null)
                {
                // loop over all data values, save p_k(x_i) in pp[i]
                for(int i = startEnd[0]; i < startEnd[1]; i++)
                    {
                    // density of x_n and posterior probabilities
                    Object[] result = xExpectationMaximization.density(vals[i], true, mues, var, weights);
                    // density returns the total in slot 0 and, because true was passed, the
                    // posterior vector in slot 1.
                    like += ((Double)result[0]).doubleValue(); 
                    pp[i] = (double[])result[1];
                    }
                }
            
            // only density
            else
                {
                // loop over all data values
                for(int i = startEnd[0]; i < startEnd[1]; i++)
                    {
                    // density of x_n
                    like += ((Double)xExpectationMaximization.density(vals[i], false, mues, var, weights)[0]).doubleValue(); 
                    }
                }
            
            return like;
            }
        
        }
    
    //*******************************************************************
    //  Static inner methods (univariate, all arrays have the shape [j])
    //*******************************************************************
    
    static public final double MAXERR = 1.e-9;
    /**
     * EM loop for scalar data. Each pass computes the summed mixture density and every value's
     * posteriors (E-step); while the stop test still fails, it re-estimates each cluster's mean,
     * variance and weight from the posterior-weighted values (M-step). The passed arrays
     * themselves are updated, so the caller's mues, var and weights change. It returns {labels,
     * posteriors, means, variances, weights, pass count}.
     */
    static private Object[] run(double[] norm, double[] vals, double[] mues, double[] var, double[] weights, int maxRuns, double diff, int verbose)
        {
        int n = vals.length;
        // number of clusters
        int numberCluster = weights.length;
        
        // arrays
        double[] newMues = mues;
        double[] newVar = var;
        
        // Start sentinel: the first pass compares its density sum against Double.MAX_VALUE, which
        // gives a relative change of about 1. At least one M-step therefore runs whenever diff is
        // below 1 and maxRuns is positive.
        double logLoss = Double.MAX_VALUE;
        double logVal = -logLoss;
        double reldiff = diff;
        int runCounter = 0;
        double[][] pp = new double[n][numberCluster];
        do
            {
            // calculation info
            if(verbose > 0 && runCounter % verbose == 0)
                {
                // Prints passes 0, verbose, 2*verbose and so on. The value shown is the sum from
                // the previous pass, so pass 0 shows the sentinel.
                String s = xFormat.sprintf("Iteration %2d: LL = %12.6f\n", new xParam().put(runCounter).put(logLoss));
                ps.print(s);
                }

            // take new values
            mues = newMues;
            var = newVar;
            
            // remember old logVall likelihood
            logVal = logLoss;
            
            // calculate log likelihood, get posterior probabilities
            Object[] like = logLikelihood(vals, true, mues, var, weights);
            // The new sum is judged by its relative change from the previous one: a previous sum
            // of 200 and a new sum of 201 give reldiff 0.005.
            logLoss = ((Double)like[0]).doubleValue();
            pp = (double[][])like[1];
            
            // calculate relative difference
            reldiff = Math.abs((logLoss - logVal) / logVal);
            
            // M-step
            if(reldiff > diff && runCounter < maxRuns)
                {
                // calculate new mean values
                // new weights
                
                // calculate one covariance matrix for each cluster variable
                double[][] data = new double[vals.length][1];
                // covar expects rows of features, so each value becomes a one-element row. The
                // copy is built once per M-step and shared by all clusters.
                for(int k = 0; k < vals.length; k++)
                    data[k][0] = vals[k];
                // For cluster j, the posteriors pp[k][j] act as weights. The new mean is
                // sum(w*x)/sum(w), the new variance sum(w*(x-mean)^2)/sum(w), and the new weight
                // sum(w)/n. Example: posteriors {1, 1, 0} for values {2, 4, 9} give mean 3,
                // variance 1 and weight 2/3.
                for(int j = 0; j < numberCluster; j++)
                    {
                    // create one posterior column
                    double[] postProb = new double[n];
                    for(int k = 0; k < n; k++)
                        postProb[k] = pp[k][j];
                    // calculate new mues and covariance
                    Object[] result = covar(data, postProb);  // result values: {mue[k], covar[k][k], sumweight)}
                    newMues[j] = ((double[])result[0])[0];
                    newVar[j] = ((double[][])result[1])[0][0];
                    // Slot 2 of the weighted covar is the posterior sum, which divided by n is the
                    // cluster's share of the data.
                    weights[j] = ((Double)result[2]).doubleValue() / n;
                    }
                }
                
            // increment run counter
            runCounter++;
            }
        while(reldiff > diff && runCounter < maxRuns);
            
        // determine new cluster
        int[] cluster = new int[n];
        // Each value gets the index of its largest posterior. NaN entries are skipped, a row of
        // only NaN keeps -1, and on equal maxima the lower index wins; posteriors {0.2, 0.7, 0.1}
        // give label 1. After a converged exit, pp comes from the final parameters. After an exit
        // at maxRuns, the parameters were updated once more after pp was computed.
        for(int i = 0; i < n; i++)
            {
            // find position of maximal posterior probability and mark cluster
            double maxPP = -1.0;
            cluster[i] = -1;
            for(int k = 0; k < numberCluster; k++)
                {
                // skip NaN values
                if(new Double(pp[i][k]).isNaN()) continue;
                // check for maximum
                if(pp[i][k] > maxPP)
                    {
                    maxPP = pp[i][k];
                    cluster[i] = k;
                    }
                }
            }
        
        // rescale all mues, vars
        if(norm != null)
            {
            // Undoes normalize: mean' = mean / maxVal * (max - min) + min and variance' = variance
            // * ((max - min) / maxVal)^2. Example with min 10, max 30 and maxVal 1: mean 0.5
            // becomes 20 and variance 0.01 becomes 4. Labels and posteriors do not depend on scale
            // and stay unchanged.
            for(int j = 0; j < numberCluster; j++)
                {
                newMues[j] = newMues[j] / norm[2] * (norm[1] - norm[0]) + norm[0];
                newVar[j] = newVar[j] * Math.pow((norm[1] - norm[0]) / norm[2], 2.0);
                }
            }

        // return: cluster, posterior probabilities, mue, variances, mixture weights, number of runs
        return new Object[] { cluster, pp, newMues, newVar, weights, new Integer(runCounter) };
        }
    
    /**
     * Maps the values linearly so the smallest becomes 0 and the largest maxVal, and returns {min,
     * max, maxVal} together with the mapped copy; the input is left unchanged. At least two
     * distinct values are needed, since max - min is the divisor.
     */
    static private Object[] normalize(double[] vals, double maxVal)
        {
        // determine minimum and maximum values
        double max = -Double.MAX_VALUE;
        double min = Double.MAX_VALUE;
        for(int k = 0; k < vals.length; k++)
            {
            min = (vals[k] < min) ? vals[k] : min;
            max = (vals[k] > max) ? vals[k] : max;
            }
        
        // normalize
        double[] normedVals = new double[vals.length];
        for(int k = 0; k < vals.length; k++)
            {
            // Example: min 2, max 12 and maxVal 1 send 7 to (7 - 2) * 1 / 10 = 0.5.
            normedVals[k] = (vals[k] - min) * maxVal / (max - min);
            }
        
        return new Object[] { new double[] { min, max, maxVal }, normedVals };
        }
    
    /**
     * Adds up the mixture density at each value, which is slot 0 of density; no logarithm is
     * taken, and run's stop test compares these sums. With pp true, each value's posterior vector
     * becomes one row of the returned matrix; with pp false, the second slot is null.
     */
    static private Object[] logLikelihood(double[] vals, boolean pp, double[] mues, double[] var, double[] weights)
        {
        // log-likelihood of data to fit this model
        double like = 0.0;
        
        // posterior probabilities
        double[][] postProbs = null;
        
        // save additionally the posterior probabilities
        if(pp)
            {
            postProbs = new double[vals.length][];
            // loop over all datapoints, save p_k(x_i) in pp[i]
            for(int i = 0; i < vals.length; i++)
                {
                // density of x_n and posterior probabilities
                Object[] result = density(vals[i], pp, mues, var, weights);
                // Each term is a density, not a probability, so the sum can exceed 1 for narrow
                // components.
                like += ((Double)result[0]).doubleValue(); 
                postProbs[i] = (double[])result[1];
                }
            }
        
        // only density
        else
            {
            // loop over all datapoints
            for(int i = 0; i < vals.length; i++)
                {
                // density of x_n
                like += ((Double)density(vals[i], pp, mues, var, weights)[0]).doubleValue(); 
                }
            }
            
        // return likelihood and probabilities
        return new Object[] { new Double(like), postProbs };
        }
    
    /**
     * Mixture density at one value: the sum over clusters of weight times Gaussian density. With
     * pp true, each term is kept and divided by the total, which gives posteriors summing to 1;
     * terms 0.03 and 0.01 give density 0.04 and posteriors 0.75 and 0.25.
     */
    static public Object[] density(double val, boolean pp, double[] mues, double[] var, double[] weights)
        {
        double density = 0.0;
        double[] postProbs = null;
        
        // complete density including posterior probabilities
        if(pp)
            {
            // calculate posterior probabilities for this data value
            postProbs = new double[mues.length];
            for(int j = 0; j < mues.length; j++)
                {
                double dens = weights[j] * densityOfGaussian(val, mues[j], var[j]);
                postProbs[j] = dens;
                density += dens;
                }
            // normalize posterior probabilities
            for(int j = 0; j < mues.length; j++)
                {
                // If every term underflows to 0, this is 0/0 and the posteriors become NaN, which
                // run skips when choosing labels.
                postProbs[j] /= density;
                }
            }
        
        // only density of value is calculated
        else
            {
            for(int j = 0; j < mues.length; j++)
                {
                density += weights[j] * densityOfGaussian(val, mues[j], var[j]);
                }
            }
            
        // return likelihood and probabilities
        return new Object[] { new Double(density), postProbs };
        }
    
    /**
     * Normal density with mean mue and variance var (not standard deviation): exp(-(val-mue)^2 /
     * (2 var)) / sqrt(2 pi var). At val = mue with var 1 it is about 0.3989. var must be positive.
     */
    static public double densityOfGaussian(double val, double mue, double var)
        {
        return 1.0 / Math.sqrt(2.0 * Math.PI * var) * Math.exp(-Math.pow(val - mue, 2.0) / (2.0 * var));
        }
    
    //*******************************************************************
    //  Static inner methods (multivariate, arrays have the shape [j][dims] and [j][dims][dims])
    //*******************************************************************
    
    /**
     * Initialize the EM clustering algorithm
     * @param vals two dimensional vector of features
     * @param numberCluster desired number of clusters, replaced by the number of provided mean values
     * @param maxNorm if >0, normalize values to 0..maxNorm
     * @param mues if mean values are provided
     * @param kmeans number of k-means runs, if >0 use k-means to initialize mean values
     * @param rseed random seed
     * @param verbose print progress information
     * @return result values: {newMues[j][dims], var[j][dims][dims], weight[j], norm[3], normedVals[i][dim]}
     */
    static public Object[] initialize(double[][] vals, int numberCluster, double maxNorm, double[][] mues, int kmeans, long rseed, boolean verbose)
        {
        // get array dimensions
        int n = vals.length;
        // The dimension is taken from the first row, and every row is expected to have that
        // length.
        int dim = vals[0].length;
        
        // set number of clusters if mues is provided
        if(mues != null)
            {
            numberCluster = mues.length;
            // The provided means must have the data's dimension. This check throws before any
            // allocation, and cluster calls initialize outside its catch.
            if(dim != mues[0].length)
                throw new IllegalArgumentException("illegal mean value dimensions " + mues[0].length + " instead of " + dim);
            }
            
        // allocate space
        double[][] newMues = new double[numberCluster][dim];
        double[][][] var = new double[numberCluster][dim][dim];
        double[] weights = new double[numberCluster];

        // normalize data
        double[] norm = null;
        double[][] normedVals = vals;
        // normalize uses one min and max over all coordinates, so every axis is scaled by the same
        // factor and the shape of each covariance is preserved.
        if(maxNorm > 0.0)
            {
            if(verbose) ps.println("normalize data values");
            Object[] result = normalize(vals, maxNorm);
            norm = (double[])result[0];
            normedVals = (double[][])result[1];
            }
        
        // k-means requested
        if(kmeans > 0)
            {
            // initialize by k-means algorithm
            if(verbose) ps.println("initialize EM by k-means clustering");
            // As in the scalar overload, k-means gets vals as they are. Its member indexes then
            // pick rows of normedVals for the covariance estimate.
            KMeans kmeansTater = new xBenchmarkedKMeans(vals, numberCluster, kmeans, rseed);
            kmeansTater.run();
            Cluster[] clusters = kmeansTater.getClusters();
            int[][] clust = new int[clusters.length][];
            for(int i = 0; i < clust.length; i++)
                clust[i] = clusters[i].getMemberIndexes();
            
            // calculate mues and variances
            for(int i = 0; i < numberCluster; i++)
                {
                // allocate space for cluster data points
                double[][] data = new double[clust[i].length][dim];
                for(int j = 0; j < clust[i].length; j++)
                    {
                    for(int d = 0; d < dim; d++)
                        data[j][d] = normedVals[clust[i][j]][d];
                    }
                // The start covariance is the full sample covariance of the members (divisor:
                // members minus one). It must later be invertible with a positive determinant for
                // densityOfGaussian.
                Object[] result = covar(data);  // result values: {mue[k], cmat[k][k]}
                weights[i] = 1.0 / numberCluster;
                newMues[i] = (double[])result[0];
                var[i] = (double[][])result[1];
                }
            }
            
        // provided mue's requested
        else if(mues != null)
            {
            // set mues from provided mue values
            if(verbose) ps.println("initialize EM by provided mean values");
            // Each provided mean moves to the data row with the smallest squared Euclidean
            // distance in normalized coordinates; the first such row wins ties.
            for(int i = 0; i < numberCluster; i++)
                {
                weights[i] = 1.0 / numberCluster;
                // find nearest datapoint
                double minDist = Double.MAX_VALUE;
                int minU = 0;
                for(int k = 0; k < n; k++)
                    {
                    double dist = 0.0;
                    for(int l = 0; l < dim; l++)
                        dist += Math.pow(normedVals[k][l] - mues[i][l], 2.0);
                    if(dist < minDist)
                        {
                        minU = k;
                        minDist = dist;
                        }
                    }
                for(int l = 0; l < dim; l++)
                    {
                    newMues[i][l] = normedVals[minU][l];
                    }
                // A fresh identity matrix per cluster, so later in-place changes to one cluster's
                // matrix never affect another's.
                var[i] = unity(dim);
                }
            }
            
        // random values requested
        else
            {
            // initialize by random mean values
            if(verbose) ps.println("initialize EM by random mean values");
            // Same seeded choice of distinct row indexes as the scalar overload. Each chosen row
            // is copied coordinate by coordinate, so the data rows are not shared with the means.
            int[] mueInd = uniqueVals(numberCluster, n, rseed);
            for(int i = 0; i < numberCluster; i++)
                {
                weights[i] = 1.0 / numberCluster;
                for(int j = 0; j < dim; j++)
                    {
                    newMues[i][j] = normedVals[mueInd[i]][j];
                    }
                var[i] = unity(dim);
                }
            }
        
        return new Object[] { newMues, var, weights, norm, normedVals };
        }
    
    /**
     * The same EM loop as the scalar run, with mean vectors and full covariance matrices. Every
     * E-step evaluates dim-dimensional densities, which invert each covariance and take its
     * determinant once per point. The M-step puts fresh arrays from covar into the shared outer
     * arrays; weights is overwritten in place.
     */
    static private Object[] run(double[] norm, double[][] vals, double[][] mues, double[][][] var, double[] weights, int maxRuns, double diff, int verbose)
        {
        int n = vals.length;
        // dimension of the data points
        int dim = vals[0].length;
        // number of clusters
        int numberCluster = weights.length;
        
        // arrays
        double[][] newMues = mues;
        double[][][] newVar = var;
        
        double logLoss = Double.MAX_VALUE;
        double logVal = -logLoss;
        double reldiff = diff;
        int runCounter = 0;
        // Replaced by the matrix from the first E-step. Rows are the data points and columns the
        // clusters.
        double[][] pp = new double[n][numberCluster];
        do
            {
            // calculation info
            if(verbose > 0 && runCounter % verbose == 0)
                {
                String s = xFormat.sprintf("Iteration %2d: LL = %12.6f\n", new xParam().put(runCounter).put(logLoss));
                ps.print(s);
                }

            // take new values
            mues = newMues;
            var = newVar;
            
            // remember old logVall likelihood
            logVal = logLoss;
            
            // calculate log likelihood, get posterior probabilities
            Object[] like = logLikelihood(vals, true, mues, var, weights);
            // The single-threaded summation is used here.
            logLoss = ((Double)like[0]).doubleValue();
            pp = (double[][])like[1];
            
            // calculate relative difference
            reldiff = Math.abs((logLoss - logVal) / logVal);
            
            // M-step
            if(reldiff > diff && runCounter < maxRuns)
                {
                // calculate new mean values
                // new weights
                
                // calculate one covariance matrix for each cluster variable
                for(int j = 0; j < numberCluster; j++)
                    {
                    // create one posterior column
                    double[] postProb = new double[n];
                    for(int k = 0; k < n; k++)
                        postProb[k] = pp[k][j];
                    // calculate new mues and covariance
                    Object[] result = covar(vals, postProb);  // result values: {mue[k][dims], covar[k][dims, dims], sumweight)}
                    // covar returns the posterior-weighted mean vector, the weighted covariance
                    // divided by the posterior sum, and that sum, which divided by n gives the new
                    // weight.
                    newMues[j] = (double[])result[0];
                    newVar[j] = (double[][])result[1];
                    weights[j] = ((Double)result[2]).doubleValue() / n;
                    }
                }
                
            // increment run counter
            runCounter++;
            }
        while(reldiff > diff && runCounter < maxRuns);
            
        // determine new cluster
        int[] cluster = new int[n];
        for(int i = 0; i < n; i++)
            {
            // find position of maximal posterior probability and mark cluster
            double maxPP = -1.0;
            cluster[i] = -1;
            for(int k = 0; k < numberCluster; k++)
                {
                // skip NaN values
                if(new Double(pp[i][k]).isNaN()) continue;
                // check for maximum
                if(pp[i][k] > maxPP)
                    {
                    maxPP = pp[i][k];
                    cluster[i] = k;
                    }
                }
            }
        
        // rescale all mues, vars
        if(norm != null)
            {
            for(int j = 0; j < numberCluster; j++)
                for(int l = 0; l < dim; l++)
                    {
                    // Because one global min and max were used, every mean coordinate gets the
                    // same affine map and every covariance entry, off-diagonal ones included, the
                    // same squared factor.
                    newMues[j][l] = newMues[j][l] / norm[2] * (norm[1] - norm[0]) + norm[0];
                    for(int m = 0; m < dim; m++)
                        newVar[j][l][m] = newVar[j][l][m] * Math.pow((norm[1] - norm[0]) / norm[2], 2.0);
                    }
            }

        // return: cluster, posterior probabilities, mue, covariance matrix, mixture weights, number of runs
        return new Object[] { cluster, pp, newMues, newVar, weights, new Integer(runCounter) };
        }
    
    /**
     * Works like the scalar version but with a single min and max over all coordinates of all
     * rows; each copied row takes its own length.
     */
    static private Object[] normalize(double[][] vals, double maxVal)
        {
        // determine minimum and maximum values
        double max = -Double.MAX_VALUE;
        double min = Double.MAX_VALUE;
        for(int k = 0; k < vals.length; k++)
            for(int l = 0; l < vals[k].length; l++)
                {
                min = (vals[k][l] < min) ? vals[k][l] : min;
                max = (vals[k][l] > max) ? vals[k][l] : max;
                }
        
        // normalize
        double[][] normedVals = new double[vals.length][];
        for(int k = 0; k < vals.length; k++)
            {
            normedVals[k] = new double[vals[k].length];
            for(int l = 0; l < vals[k].length; l++)
                {
                // Example: with global min 0 and max 8 and maxVal 1, a point (2, 6) becomes (0.25,
                // 0.75) on both axes at the same scale.
                normedVals[k][l] = (vals[k][l] - min) * maxVal / (max - min);
                }
            }
        
        return new Object[] { new double[] { min, max, maxVal }, normedVals };
        }
    
    /**
     * Draws n distinct integers in [0, max) by rejection: a draw equal to any earlier entry is
     * discarded and redrawn. The seeded Random makes the sequence repeatable for a given seed. n
     * must not exceed max, or the last slot can never be filled and the loop does not end.
     */
    static public final int[] uniqueVals(int n, int max, long rseed)
        {
        Random rgen = new Random(rseed);
        int[] vals = new int[n];
        for(int i = 0; i < n; i++)
            {
            boolean noudub;
            do
                {
                noudub = true;
                int proby = rgen.nextInt(max);
                int j = 0;
                // The scan stops at the first match; vals[i] is written only when no earlier entry
                // equals the draw.
                while(j < i && noudub)
                    {
                    if(vals[j++] == proby) noudub = false;
                    }
                if(noudub) vals[i] = proby;
                }
            while(!noudub);
            }
        return vals;
        }
    
    /**
     * Multivariate counterpart of the scalar summation, with the same meaning of pp and the same
     * null second slot when pp is false.
     */
    static private Object[] logLikelihood(double[][] vals, boolean pp, double[][] mues, double[][][] var, double[] weights)
        {
        // log-likelihood of data to fit this model
        double like = 0.0;
        
        // posterior probabilities
        double[][] postProbs = null;
        
        // save additionally the posterior probabilities
        if(pp)
            {
            postProbs = new double[vals.length][];
            // loop over all datapoints, save p_k(x_i) in pp[i]
            for(int i = 0; i < vals.length; i++)
                {
                // density of x_n and posterior probabilities
                Object[] result = density(vals[i], pp, mues, var, weights);
                like += ((Double)result[0]).doubleValue(); 
                postProbs[i] = (double[])result[1];
                }
            }
        
        // only density
        else
            {
            // loop over all datapoints
            for(int i = 0; i < vals.length; i++)
                {
                // density of x_n
                like += ((Double)density(vals[i], pp, mues, var, weights)[0]).doubleValue(); 
                }
            }
            
        // return likelihood and probabilities
        return new Object[] { new Double(like), postProbs };
        }
    
    /**
     * Parallel variant: splits the rows into numberThreads contiguous slices, each summed by its
     * own LogLikelihoodThread, and adds the slice sums after all threads have joined. A
     * non-positive numberThreads means one thread per available processor.
     */
    static private Object[] logLikelihood(double[][] vals, boolean pp, double[][] mues, double[][][] var, double[] weights, int numberThreads)
        {
        // if no. of threads not prescribed, use all available
        if(numberThreads <= 0) numberThreads = Runtime.getRuntime().availableProcessors();
        
        // log-likelihood of data to fit this model
        double like = 0.0;
            
        // allocate threads
        LogLikelihoodThread[] threads = new LogLikelihoodThread[numberThreads];
        
        // posterior probabilities
        double[][] postProbs = null;
            
        if(pp)
            {
            // One shared matrix for all threads, each writing only the rows of its own slice. When
            // pp is false it stays null, and the threads compute densities only.
            postProbs = new double[vals.length][];
            }
        
        // generate slices and threads
        for(int i = 0; i < numberThreads; i++)
            {
            // smallslice to calculate in this run
            int[] startEnd = new int[] { (int)(1L * vals.length * i / numberThreads), (int)(1L * vals.length * (i+1) / numberThreads) };
            // create and start thread
            threads[i] = new LogLikelihoodThread(vals, postProbs, mues, var, weights, startEnd);
            // Slice i spans rows n*i/T up to n*(i+1)/T, computed in long so that n*i cannot
            // overflow an int. For 10 rows and 3 threads, the slices are [0,3), [3,6) and [6,10),
            // which covers every row exactly once.
            threads[i].start();
            }
        
        // wait until all threads finished
        try
            {
            // join makes each thread's value and pp rows visible to this thread, so the sums below
            // are read only after every join has returned.
            for(int i = 0; i < numberThreads; i++)
                threads[i].join();
            }
        catch(InterruptedException iex) { }
            
        // sum up values
        for(int i = 0; i < numberThreads; i++)
            {
            // The total is the same as the single-threaded sum, apart from a possibly different
            // rounding order.
            like += threads[i].value;
            }

        // return likelihood and probabilities
        return new Object[] { new Double(like), postProbs };
        }
    
    /**
     * The same mixture sum and posterior normalization as the scalar density, with vals a single
     * point of dim coordinates.
     */
    static public Object[] density(double[] vals, boolean pp, double[][] mues, double[][][] var, double[] weights)
        {
        double density = 0.0;
        double[] postProbs = null;
        
        // complete density including posterior probabilities
        if(pp)
            {
            // calculate posterior probabilities for this data value
            postProbs = new double[mues.length];
            for(int j = 0; j < mues.length; j++)
                {
                double dens = weights[j] * densityOfGaussian(vals, mues[j], var[j]);
                postProbs[j] = dens;
                density += dens;
                }
            // normalize posterior probabilities
            for(int j = 0; j < mues.length; j++)
                {
                // A total of 0 makes every posterior NaN, which is the case run's label loop
                // skips.
                postProbs[j] /= density;
                }
            }
        
        // only density of value is calculated
        else
            {
            for(int j = 0; j < mues.length; j++)
                {
                density += weights[j] * densityOfGaussian(vals, mues[j], var[j]);
                }
            }
            
        // return likelihood and probabilities
        return new Object[] { new Double(density), postProbs };
        }
    
    /**
     * Multivariate normal density: exp(-0.5 * d^T inv(var) d) / ((2 pi)^(dim/2) * sqrt(det(var)))
     * with d = val - mue. var must be dim x dim with a positive determinant.
     */
    static public double densityOfGaussian(double[] val, double[] mue, double[][] var)
        {
        // term 1
        double det = determinant(var);
        det = Math.pow(2.0 * Math.PI, val.length / 2.0) * Math.sqrt(det);
        double term1 = 1.0 / det;
        // term 2
        double[][] difference = subtract(new double[][] { val }, new double[][] { mue });
        double[][] transDiff = transpose(difference);
        double[][] inverse = invert(var);
        double[][] prod2 = multiply(inverse, transDiff);
        double[][] prod1 = multiply(difference, prod2);
        double term2 = Math.exp(- prod1[0][0] / 2.0);
        // return result
        return term1 * term2;
        }
    
    /**
     * Sample mean and covariance with rows as observations and columns as variables, dividing by
     * rows minus one, so at least two rows are needed. Every row must have the first row's length,
     * or it throws. Example: rows {1} and {3} give mean 2 and variance ((1-2)^2 + (3-2)^2) / 1 =
     * 2.
     */
    static public Object[] covar(double[][] m)
        {
        int rows = m.length;
        int cols = m[0].length;
        
        // compare horizontal vectors
        for(int i = 0; i < rows; i++)
            {
            if(cols != m[i].length)
                throw new IllegalArgumentException("illegal matrix dimensions " + m[i].length + " instead of " + cols);
            }
        
        // calculate means
        double[] mean = new double[cols];
        for(int i = 0; i < cols; i++)
            {
            double sum = 0.0;
            for(int j = 0; j < rows; j++)
                sum += m[j][i];
            mean[i] = sum / rows;
            }
        
        // calculate covariance matrix
        double[][] covar = new double[cols][cols];
        for(int k = 0; k < cols; k++)
            for(int l = 0; l < cols; l++)
                {
                double sum = 0.0;
                for(int i = 0; i < rows; i++)
                    {
                    sum += (m[i][l] - mean[l]) * (m[i][k] - mean[k]);
                    }
                // The sum is symmetric in k and l, so covar[k][l] equals covar[l][k].
                covar[k][l] = 1.0 * sum / (rows - 1);
                }
        
        return new Object[] { mean, covar };
        }
    
    /**
     * Weighted mean and covariance with weights[i] for row i. It divides by the weight sum, not by
     * a count minus one, and returns that sum in slot 2. In the EM loop the weights are one
     * cluster's posteriors.
     */
    static public Object[] covar(double[][] m, double[] weights)
        {
        int rows = m.length;
        int cols = m[0].length;
        
        // compare horizontal vectors
        for(int i = 0; i < rows; i++)
            {
            if(cols != m[i].length)
                throw new IllegalArgumentException("illegal matrix dimensions " + m[i].length + " instead of " + cols);
            }
        
        // sum over all weights
        double sum = 0.0;
        for(int i = 0; i < rows; i++)
            sum += weights[i];
        
        // calculate means
        double[] mean = new double[cols];
        for(int i = 0; i < cols; i++)
            {
            double sumMues = 0.0;
            for(int j = 0; j < rows; j++)
                sumMues += weights[j] * m[j][i];
            // All-zero weights make the divisor 0 and give NaN means and covariances.
            mean[i] = sumMues / sum;
            }
        
        // calculate covariance matrix
        double[][] covar = new double[cols][cols];
        for(int k = 0; k < cols; k++)
            for(int l = 0; l < cols; l++)
                {
                double sumCovar = 0.0;
                for(int i = 0; i < rows; i++)
                    {
                    sumCovar += weights[i] * (m[i][l] - mean[l]) * (m[i][k] - mean[k]);
                    }
                // Example: weights {1, 1, 0} on one-column rows {2}, {4}, {9} give sum 2, mean 3
                // and variance (1 + 1) / 2 = 1.
                covar[k][l] = 1.0 * sumCovar / sum;
                }
        
        return new Object[] { mean, covar, new Double(sum) };
        }
    
    /**
     * Transposed convention of covar: each row is a variable and each column an observation, so
     * the result is a rows x rows matrix divided by columns minus one. A 3 x 5 input gives 3 row
     * means and a 3 x 3 matrix.
     */
    static public Object[] covar1(double[][] m)
        {
        int rows = m.length;
        int cols = m[0].length;
        
        // compare horizontal vectors
        for(int i = 0; i < rows; i++)
            {
            if(cols != m[i].length)
                throw new IllegalArgumentException("illegal matrix dimensions " + m[i].length + " instead of " + cols);
            }
        
        // calculate means
        double[] mean = new double[rows];
        for(int i = 0; i < rows; i++)
            {
            double sum = 0.0;
            for(int j = 0; j < cols; j++)
                sum += m[i][j];
            mean[i] = sum / cols;
            }
        
        // calculate covariance matrix
        double[][] covar = new double[rows][rows];
        for(int k = 0; k < rows; k++)
            for(int l = 0; l < rows; l++)
                {
                double sum = 0.0;
                for(int j = 0; j < cols; j++)
                    {
                    sum += (m[l][j] - mean[l]) * (m[k][j] - mean[k]);
                    }
                // The divisor is the number of observations minus one, so at least two columns are
                // needed.
                covar[k][l] = 1.0 * sum / (cols - 1);
                }
        
        return new Object[] { mean, covar };
        }
    
    /**
     * n x n identity, used as the start covariance when the means are provided or random.
     */
    static public double[][] unity(int n)
        {
        double[][] m0 = new double[n][n];
        for(int i = 0; i < n; i++)
            m0[i][i] = 1.0;
        return m0;
        }
    
    /**
     * Element-wise m1 - m2 into a new matrix. Both operands must have the same row count and the
     * same first-row length, or it throws.
     */
    static public double[][] subtract(double[][] m1, double[][] m2)
        {
        int cols1 = m1[0].length;
        int rows1 = m1.length;
        int cols2 = m2[0].length;
        int rows2 = m2.length;
        
        // compare horizontal vectors
        if(cols1 != cols2)
            throw new IllegalArgumentException("illegal horizontal matrix dimensions " + cols1 + " != " + cols2);
        // compare vertical vectors
        if(rows1 != rows2)
            throw new IllegalArgumentException("illegal vertical matrix dimensions " + rows1 + " != " + rows2);
        
        double[][] m0 = new double[rows1][cols1];
        for(int i = 0; i < rows1; i++)
            for(int k = 0; k < cols2; k++)
                m0[i][k] = m1[i][k] - m2[i][k];
        
        return m0;
        }
    
    /**
     * Product of an r x c and a c x p matrix into a new r x p matrix; it throws when the inner
     * sizes differ. Row lengths are read from each operand's first row.
     */
    static public double[][] multiply(double[][] m1, double[][] m2)
        {
        int cols1 = m1[0].length;
        int rows1 = m1.length;
        int cols2 = m2[0].length;
        int rows2 = m2.length;
        int cols0 = cols2;
        int rows0 = rows1;
        
        // compare horizontal vector with vertical vector length
        if(cols1 != rows2)
            throw new IllegalArgumentException("illegal matrix dimensions");
        
        double[][] m0 = new double[rows0][cols0];
        for(int i = 0; i < rows1; i++)
            for(int k = 0; k < cols2; k++)
                {
                double sum = 0.0;
                for(int j = 0; j < cols1; j++)
                    sum += m1[i][j] * m2[j][k];
                m0[i][k] = sum;
                }
        return m0;
        }
    
    /**
     * Returns a new c x r matrix with element (i, k) moved to (k, i); the input stays unchanged.
     */
    static public double[][] transpose(double[][] m1)
        {
        int cols1 = m1[0].length;
        int rows1 = m1.length;
        int cols0 = rows1;
        int rows0 = cols1;
        
        double[][] m0= new double[rows0][cols0];
        for(int i = 0; i < rows1; i++)
            for(int k = 0; k < cols1; k++)
                m0[k][i] = m1[i][k];
                
        return m0;
        }
    
    /**
     * Cofactor expansion down the first column, recursing on minors until they are 1 x 1, and
     * expects a square matrix. For {{4, 2}, {1, 3}}: 4 * det{{3}} - 1 * det{{2}} = 10. The work
     * grows factorially with the size.
     */
    static public double determinant(double[][] m)
        {
        int i, sig;
        double sum = 0.0;
        int columns = m[0].length;
        int rows = m.length;
        
        if(columns == 1 && rows == 1)
            return(m[0][0]);
        else
            for(sig = 1, i = 0; i < rows; i++)
                {
                // The sign alternates with the row index. Each term is entry (i, 0) times the
                // determinant of the minor without row i and column 0.
                double[][] help = getSubmatrix(m, i);
                sum += sig * m[i][0] * determinant(help);
                sig *= -1;
                }
        return(sum);
        }
        
    /**
     * Minor for the expansion: drops the given row and column 0. Rows before it are copied as they
     * are, and later rows move up by one.
     */
    static private double[][] getSubmatrix(double[][] original, int row)
        {
        int columns = original[0].length;
        int rows = original.length;
        double[][] submatrix = new double[rows-1][columns-1];
        
        for(int i = 0; i < row; i++)
            for(int k = 0; k < columns-1; k++)
                submatrix[i][k] = original[i][k+1];
                
        // Example: for a 3 x 3 matrix and row 1, the result holds rows 0 and 2 of columns 1 and 2.
        for(int i = row; i < rows-1; i++)
            for(int k = 0; k < columns-1; k++)
                submatrix[i][k] = original[i+1][k+1];
                
        return(submatrix);
        }
        
    /**
     * A general matrix inversion method by exchange steps with indices from 0 to dim-1.
     * @param m1 a square rank-2 array of double values
     * @return the inverted matrix
     */
    static public double[][] invert(double[][] m1)
        {
        int m = m1[0].length;
        int n = m1.length;
        
        // Only square matrices are accepted, so size equals both m and n below.
        if(m != n)
            throw new IllegalArgumentException("illegal matrix dimensions (" + m + ", " + n + ")");
        
        // work on copy values
        double[][] c = new double[n][m];
        // The inversion runs on a copy, so m1 stays intact and can be printed in the exception
        // message.
        int size = (m < n) ? m : n;
        for(int i = 0; i < n; i++)
            for(int k = 0; k < m; k++)
                c[i][k] = m1[i][k];
        
        // initialize arrays: z holds the pivot row (+1) of each column, s the pivot column of each row
        int[] z = new int[size];
        int[] s = new int[size];
        for(int i = 0; i < size; i++) { z[i] = 0; s[i] = 0; }
        
        // one exchange step per row
        for(int j = 0; j < size; j++)
            {
            int i = j;
            
            // find first unused column with a non-vanishing element in this row
            int k;
            // Pivot search for step j: the first column not yet used whose entry has magnitude at
            // least MAXERR (1e-9). If none is found, k runs past the last column and the matrix is
            // reported as not invertible.
            for(k = 0; k < m && (z[k] != 0 || Math.abs(c[i][k]) < MAXERR); k++) { }
            if(k == size)
                throw new IllegalArgumentException("matrix is not invertable\n" + toString(m1));
            
            z[k] = j + 1;
            s[j] = k;
            // Exchange step on pivot p: the pivot becomes 1/p, the rest of row i becomes -a/p,
            // each other entry adds its scaled row-i entry times its column-k entry, and the rest
            // of column k is multiplied by 1/p. Example: {{2}} becomes {{0.5}} after one step.
            c[i][k] = 1 / c[i][k];
            
            for(int h = 0; h < m; h++)
                if(h != k) c[i][h] = - c[i][h] * c[i][k];
            
            // This update reads the row-i entries already scaled and the old column-k entries, so
            // column k may change only afterwards, in the next loop.
            for(int r = 0; r < n; r++)
                for(int h = 0; h < m; h++)
                    if(h != k && r != i) c[r][h] = c[r][h] + c[i][h] * c[r][k];
            
            // Last part of the step: the column entries are divided by the pivot, using the
            // inverse already stored at c[i][k].
            for(int r = 0; r < n; r++)
                if(r != i) c[r][k] = c[r][k] * c[i][k];
            }
        
        // reorder rows
        for(int i = 0; i < m; i++) z[i] = z[i] - 1;
        // Pivots were taken in whatever column each row allowed, so the result is permuted. z,
        // shifted down to plain row numbers, drives row swaps here, and s then drives column
        // swaps. If every pivot sat on the diagonal, then z[i] equals i and s[j] equals j, and
        // nothing moves.
        for(int i = 0; i < n; i++)
            {
            if(z[i] != i)
                {
                int j = i + 1;
                
                while(z[j] != i) j += 1;
                
                for(int k = 0; k < m; k++)
                    {
                    double cmax = c[i][k];
                    c[i][k] = c[z[i]][k];
                    c[z[i]][k] = cmax;
                    }
                
                int zmax = z[i];
                z[i] = z[j];
                z[j] = zmax;
                }
            }
        
        // reorder columns 
        for(int j = 0; j < m; j++)
            {
            // The column pass is the counterpart for s: while s[j] differs from j, columns j and
            // s[j] are swapped and the matching s entries exchanged.
            if(s[j] != j)
                {
                int i = j + 1;
                while(s[i] != j) i += 1;
                
                for(int k = 0; k < n; k++)
                    {
                    double cmax = c[k][j];
                    c[k][j] = c[k][s[j]];
                    c[k][s[j]] = cmax;
                    }
                
                int smax = s[j];
                s[j] = s[i];
                s[i] = smax;
                }
            }
            
        return c;
        }
        
    /**
     * Builds n test points from number axis-aligned Gaussians. Each component gets random means in
     * [0, meanRange), a random variance per axis in [0, varianceRange) and a random weight; each
     * point picks a component by weight and draws each coordinate independently. The generator is
     * unseeded, so each call gives different data.
     */
    static public double[][] generateRandomPoints(int n, int dim, int number, double meanRange, double varianceRange, boolean print)
        {
        // random generator
        Random rgen = new Random();
        
        // mean positions
        double[][] mues = new double[number][dim];
        for(int i = 0; i < number; i++)
            for(int j = 0; j < dim; j++)
                {
                mues[i][j] = meanRange * rgen.nextFloat();
                }
            
        // variances for each dimension
        double[][] var = new double[number][dim];
        for(int i = 0; i < number; i++)
            for(int j = 0; j < dim; j++)
                {
                var[i][j] = varianceRange * rgen.nextFloat();
                }
            
        // weights for each mue
        double[] weights = new double[number];
        // Raw weights in [0, 1); only their ratios matter after the normalization below.
        for(int j = 0; j < number; j++)
            weights[j] = rgen.nextFloat();

        // print means and variances
        if(print)
            {
            for(int i = 0; i < number; i++)
                {
                String s = xFormat.sprintf("mean %3d:  ", new xParam().put(i));
                for(int j = 0; j < dim; j++)
                    s += xFormat.sprintf("%10f (%10f )  ", new xParam().put(mues[i][j]).put(var[i][j]));
                ps.println(s.trim());
                }
            ps.println();
            }

        // normalize weights
        // sum over all weights
        double[] ngauss = new double[number];
        // The weights are scaled to sum 1 and turned into running totals, so weights {0.2, 0.5,
        // 0.3} give ngauss {0.2, 0.7, 1.0}.
        double sum = 0.0;
        for(int i = 0; i < number; i++) sum += weights[i];
        // normalize weights
        for(int i = 0; i < number; i++)
            weights[i] /= sum;
        // sum weights up
        sum = 0.0;
        for(int i = 0; i < number; i++)
            {
            sum += weights[i];
            ngauss[i] = sum;
            }

        // generate n data values
        double[][] vals = new double[n][dim];
        // loop over all generation values
        for(int i = 0; i < n; i++)
            {
            // random value to determine mue number
            double rval = rgen.nextFloat();
            // find mue such that (ngauss[mue-1] < rval <= ngauss[mue])
            int whichgauss = 0;
            while(ngauss[whichgauss] < rval && whichgauss < number - 1) whichgauss++;
            // generate all gaussian variates
            for(int j = 0; j < dim; j++)
                {
                // A draw of 0.65 against {0.2, 0.7, 1.0} stops at component 1. The bound number -
                // 1 keeps the index in range even if rounding leaves the last total just below the
                // draw. Each coordinate is the mean plus a standard normal value times the square
                // root of that axis's variance.
                vals[i][j] = mues[whichgauss][j] + rgen.nextGaussian() * Math.sqrt(var[whichgauss][j]);
                }
            }
        
        return vals;
        }
    
    /**
     * Histogram with one series per label: column 0 counts all values in a bin, and column j + 1
     * those labelled j. A value v goes to bin round((bins - 1) * (v - min) / (max - min)), so min
     * lands in bin 0 and max in bin bins - 1. At least two distinct values are needed.
     */
    static private void plotVals(double[] vals, int[] clust, int numberCluster, int bins)
        {
        // determine minimum and maximum
        double minData = Double.MAX_VALUE;
        double maxData = -Double.MAX_VALUE;
        for(int i = 0; i < vals.length; i++)
            {
            minData = (vals[i] < minData) ? vals[i] : minData;
            maxData = (vals[i] > maxData) ? vals[i] : maxData;
            }
        
        // arrays
        double[][] dx = new double[bins][numberCluster + 1];
        double[][] dy = new double[bins][numberCluster + 1];
        
        // bin border positions
        for(int i = 0; i < bins; i++)
            for(int j = 0; j < numberCluster + 1; j++)
                {
                // Lower border of bin i, the same in every column; with min 0, max 10 and 128
                // bins, bin 64 starts at 5.
                dx[i][j] = minData + (maxData - minData) * i / bins;
                }
        
        // loop over all values
        for(int i = 0; i < vals.length; i++)
            {
            // determine slot position
            int ndim = (int)Math.round((bins - 1) * (vals[i] - minData) / (maxData - minData));
            // increase proper cluster bin counter
            dy[ndim][clust[i]+1] += 1.0;
            // increase sum counter
            dy[ndim][0] += 1.0;
            }
        
        // check sums
        for(int i = 0; i < bins; i++)
            {
            // sum over all values
            float sum = 0;
            // After the per-cluster counts are subtracted, column 0 holds each bin's residual,
            // which is zero when every label lies in 0..numberCluster-1. A non-zero residual is
            // printed.
            for(int j = 1; j <= numberCluster; j++)
                sum += dy[i][j];
            // difference to sum value
            dy[i][0] -= sum;
            // should be zero
            if(dy[i][0] != 0)
                {
                ps.println("wrong at " + i + ": " + dy[i][0]);
                }
            }
            
        // invoke plot
        xPlot plot = new xPlot("EM clustering");
        plot.unitX = "x";
        plot.unitY = "y";
        plot.labels = null;
        plot.labPos = -1;
        plot.doGrid = true;
        plot.plotBullets = false;
        plot.frame.setThick(2);
        plot.plotVals(dx, dy);
        plot.frame.setSize(700, 700);
        plot.frame.exitOnClose = true;
        for(int i = 0; i < 1000; i++)
            plot.frame.setLocation(20, 20);
        }
    
    /**
     * Scatter plot of the first two coordinates with one column per label: row i has its x and y
     * only in column label + 1, and zeros elsewhere in dx and dy. A label of -1 falls into column
     * 0.
     */
    static private void plotVals(double[][] vals, int[] clust, int numberCluster)
        {
        // arrays
        double[][] dx = new double[vals.length][numberCluster + 1];
        double[][] dy = new double[vals.length][numberCluster + 1];
        
        // loop over all values
        for(int i = 0; i < vals.length; i++)
            {
            // determine cluster column
            int ndim = clust[i] + 1;
            // set value in proper cluster column
            dx[i][ndim] = vals[i][0];
            dy[i][ndim] = vals[i][1];
            }
        
        // check sums
        for(int i = 0; i < vals.length; i++)
            {
            // sum over all values
            float sum = 0;
            for(int j = 0; j < vals[i].length; j++)
                sum += vals[i][j];
            // difference to sum value
            vals[i][0] -= sum;
            }
            
        // invoke plot
        xPlot plot = new xPlot("EM clustering");
        plot.unitX = "x";
        plot.unitY = "y";
        plot.labels = null;
        plot.labPos = -1;
        plot.doGrid = true;
        plot.plotBullets = true;
        plot.frame.setThick(5);
        plot.plotVals(dx, dy);
        plot.frame.setSize(700, 700);
        plot.frame.exitOnClose = true;
        for(int i = 0; i < 1000; i++)
            plot.frame.setLocation(20, 20);
        }
    
    /**
     * Prints the matrix row by row, with values separated by two spaces in Java's default double
     * formatting.
     */
    static private void printOriVals(double[][] vals)
        {
        for(int i = 0; i < vals.length; i++)
            {
            for(int j = 0; j < vals[i].length; j++)
                {
                ps.print(vals[i][j] + "  ");
                }
            ps.println();
            }
        }
    
    /**
     * One line per row: each coordinate in %12.8f, then the row's cluster label after a colon.
     */
    static private void printVals(double[][] vals, int[] clust)
        {
        for(int i = 0; i < vals.length; i++)
            {
            String s = "";
            for(int j = 0; j < vals[i].length; j++)
                {
                s += xFormat.sprintf("%12.8f  ", new xParam().put(vals[i][j]));
                }
            ps.println(s.substring(0, s.length() - 2) + ": " + clust[i]);
            }
        }
    
    /**
     * Shows each cluster's weight, mean and variance, converted back from the normalized scale
     * when norm = {min, max, maxVal} is given.
     */
    static private void printVals(double[] mues, double[] var, double[] weights, double[] norm)
        {
        // With no norm given, {0, 1, 1} makes the rescale an identity for the mean. The variance
        // is mapped as v*((max-min)/maxVal)^2, the same as in run.
        if(norm == null) { norm = new double[] { 0.0, 1.0, 1.0 }; }
        for(int i = 0; i < mues.length; i++)
            {
            String s = xFormat.sprintf("Weight = %9.6f mue = %9.6f var = %9.6f\n", new xParam().put(weights[i]).put(mues[i] / norm[2] * (norm[1] - norm[0]) + norm[0]).put(var[i] * Math.pow((norm[1] - norm[0]) / norm[2], 2.0)));
            ps.print(s);
            }
        }
    
    /**
     * Prints each cluster's weight, rescaled mean vector and covariance matrix. The first matrix
     * row follows the header, and later rows are indented by the header's length so that the rows
     * line up.
     */
    static private void printVals(double[][] mues, double[][][] var, double[] weights, double[] norm)
        {
        if(norm == null) { norm = new double[] { 0.0, 1.0, 1.0 }; }
        for(int i = 0; i < mues.length; i++)
            {
            // rescale mues
            double[] mue = new double[mues[i].length];
            for(int j = 0; j < mues[i].length; j++)
                mue[j] = mues[i][j] / norm[2] * (norm[1] - norm[0]) + norm[0];
            
            String s = xFormat.sprintf("Weight = %9.6f mue = %s var = ", new xParam().put(weights[i]).put(toString(mue)));
            ps.print(s);
            
            // offset string with exactly length of this upper part
            String ss = "";
            // The pad is exactly as long as the header just printed, so the matrix columns align
            // under its first row.
            int m = s.length();
            for(int k = 0; k < m; k++)
                ss += " ";
            
            // var is two dimensional for multivariate case
            for(int j = 0; j < var[i].length; j++)
                {
                // The mue buffer is reused for one scaled covariance row. This works because a row
                // of a dim x dim matrix has the same length as the mean vector.
                for(int k = 0; k < var[i][j].length; k++)
                    mue[k] = var[i][j][k] * Math.pow((norm[1] - norm[0]) / norm[2], 2.0);
                // first line or subsequent?
                if(j == 0)
                    s = xFormat.sprintf("%s\n", new xParam().put(toString(mue)));
                else
                    s = xFormat.sprintf("%s%s\n", new xParam().put(ss).put(toString(mue)));
                ps.print(s);
                }
            }
        }
        
    //*******************************************************************
    //  xExpectationMaximization - support methods
    //*******************************************************************
    public static String toString(double[] d)
        {
        // Formats the values as comma-separated %9.6f fields and cuts off the final ", ". An empty
        // array gives substring a negative end, so it throws.
        int n = d.length;
        String s = "";
        for(int i = 0; i < n; i++)
            {
            s += xFormat.sprintf("%9.6f, ", new xParam().put(d[i]));
            }
        s = s.substring(0, s.length() - 2);
        return s;
        }
    
    public static String toString(double[][] d)
        {
        // One line per row in the same style, with the trailing newline removed at the end. The
        // column count comes from row 0, so an empty matrix throws on that access.
        int n = d[0].length;
        int m = d.length;
        String s = "";
        for(int i = 0; i < m; i++)
            {
            for(int j = 0; j < n; j++)
                {
                s += xFormat.sprintf("%9.6f, ", new xParam().put(d[i][j]));
                }
            s = s.substring(0, s.length() - 2) + "\n";
            }
        s = s.substring(0, s.length() - 1);
        return s;
        }
    
    }
