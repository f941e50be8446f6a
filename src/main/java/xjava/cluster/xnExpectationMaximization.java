package xjava.cluster;

/**
 * Expectation-maximization clustering of float vectors, run by xExpectationMaximization on a
 * double copy, with the results laid out for the image clustering: besides the covariances the
 * standard deviation of every coordinate of every cluster.
 */
public class xnExpectationMaximization extends xExpectationMaximization
{
    /**
     * @param vals vectors [item][coordinate]
     * @param numberCluster desired number of clusters, replaced by the number of provided mean values
     * @param maxNorm if &gt;0, normalize values to 0..maxNorm
     * @param mues provided mean values, or null
     * @param kmeans if &gt;0, initialize the mean values by k-means with this many iterations
     * @param rseed random seed
     * @param runs maximal number of EM iterations
     * @param diff stop if the relative improvement is smaller than this
     * @param verbose print each n-th iteration (&lt;=0: quiet)
     * @param numberThreads processors offered; the clustering runs in the calling thread
     * @return {int[] cluster of each item, double[][] means, double[][] standard deviations,
     *         double[][][] covariances, double[] weights, Integer iterations}, or null if the
     *         clustering failed
     */
    static public Object[] cluster(float[][] vals, int numberCluster, float maxNorm, float[][] mues, int kmeans,
                                   long rseed, int runs, float diff, int verbose, int numberThreads)
        {
        // Takes r[0] and r[2] to r[5] of the double version's result; the means are at index 2 and
        // the covariances at index 3.
        Object[] r = cluster(toDouble(vals), numberCluster, maxNorm, toDouble(mues), kmeans, rseed, runs, diff, verbose);
        if(r == null) return null;
        double[][] means = (double[][])r[2];
        double[][][] var = (double[][][])r[3];
        double[][] stdDev = new double[var.length][];
        // One row per cluster: the square root of each diagonal variance, e.g. a variance of 4
        // gives 2.
        for(int j = 0; j < var.length; j++)
            {
            stdDev[j] = new double[var[j].length];
            for(int d = 0; d < var[j].length; d++)
                stdDev[j][d] = Math.sqrt(var[j][d][d]);
            }
        return new Object[] { r[0], means, stdDev, var, r[4], r[5] };
        }

    static private double[][] toDouble(float[][] f)
        {
        // null passes through, so mues may be null.
        if(f == null) return null;
        double[][] d = new double[f.length][];
        for(int i = 0; i < f.length; i++)
            {
            d[i] = new double[f[i].length];
            for(int j = 0; j < f[i].length; j++)
                d[i][j] = f[i][j];
            }
        return d;
        }
}
