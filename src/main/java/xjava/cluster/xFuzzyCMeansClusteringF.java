package xjava.cluster;

import java.util.Random;

/**
 * Fuzzy c-means clustering of float vectors.
 * <p>
 * The memberships start at random (rows summing to 1, drawn with the random seed).  Each
 * iteration computes the centers as the membership^fuzziness weighted means and the memberships
 * u[i][c] = 1 / sum_k (d[i][c] / d[i][k])^(2/(fuzziness-1)); it ends after maxIterations
 * iterations or when no membership changes by more than epsilon.
 */
public class xFuzzyCMeansClusteringF implements Runnable {

	private final float[][] data;
	private final int nClusters;
	private final int maxIterations;
	private final float fuzziness;
	private final double epsilon;
	private long randomSeed = 0;
	private float[][] membership;   // [item][cluster]
	private float[][] centers;      // [cluster][dimension]

	public xFuzzyCMeansClusteringF(float[][] data, int nClusters, int maxIterations, float fuzziness, double epsilon) {
		this.data = data;
		this.nClusters = nClusters;
		this.maxIterations = maxIterations;
		this.fuzziness = fuzziness;
		this.epsilon = epsilon;
	}

	public void setRandomSeed(long seed) {
		randomSeed = seed;
	}

	public void run() {
		// Needs at least one item (data[0]) and rows of equal length.
		int n = data.length, dim = data[0].length;
		Random random = new Random(randomSeed);
		membership = new float[n][nClusters];
		for (int i = 0; i < n; i++) {
			double sum = 0;
			// The added 1e-6 keeps every start membership above 0, so no row sum is 0.
			for (int c = 0; c < nClusters; c++) sum += membership[i][c] = random.nextFloat() + 1e-6f;
			for (int c = 0; c < nClusters; c++) membership[i][c] /= sum;
		}
		centers = new float[nClusters][dim];
		// fuzziness must exceed 1; fuzziness 2 gives exp = 2.
		double exp = 2.0 / (fuzziness - 1);
		for (int it = 0; it < maxIterations; it++) {
			// centers
			for (int c = 0; c < nClusters; c++) {
				double[] s = new double[dim];
				double w = 0;
				for (int i = 0; i < n; i++) {
					double u = Math.pow(membership[i][c], fuzziness);
					for (int j = 0; j < dim; j++) s[j] += u * data[i][j];
					w += u;
				}
				// A cluster whose memberships are all 0 has w = 0 and gets NaN coordinates.
				for (int j = 0; j < dim; j++) centers[c][j] = (float) (s[j] / w);
			}
			// memberships
			double change = 0;
			double[] dist = new double[nClusters];
			for (int i = 0; i < n; i++) {
				// zero marks a center the item lies on, where the ratio below would divide by 0.
				// With several such centers the last one gets membership 1.
				int zero = -1;
				for (int c = 0; c < nClusters; c++) {
					double d = 0;
					for (int j = 0; j < dim; j++) d += (data[i][j] - centers[c][j]) * (data[i][j] - centers[c][j]);
					dist[c] = Math.sqrt(d);
					if (dist[c] == 0) zero = c;
				}
				for (int c = 0; c < nClusters; c++) {
					double u;
					if (zero >= 0) u = (c == zero) ? 1 : 0;   // item sits on a center
					else {
						double s = 0;
						// The term for k = c is 1, so u <= 1. Example with exp 2 and dist {1, 2}:
						// u = 1/(1 + 0.25) = 0.8 and 1/(4 + 1) = 0.2.
						for (int k = 0; k < nClusters; k++) s += Math.pow(dist[c] / dist[k], exp);
						u = 1 / s;
					}
					// change is the largest absolute membership change over all items and clusters
					// of this iteration.
					change = Math.max(change, Math.abs(u - membership[i][c]));
					membership[i][c] = (float) u;
				}
			}
			if (change <= epsilon) break;
		}
	}

	/**
	 * Cluster number of the rank-th highest membership of an item (rank 0 = best cluster).
	 */
	private int rankedCluster(int i, int rank) {
		// Partial selection sort: only positions 0..rank are settled, and rank must be below
		// nClusters. Ties keep the lower cluster number, since only a strictly higher membership
		// swaps.
		int[] order = new int[nClusters];
		for (int c = 0; c < nClusters; c++) order[c] = c;
		for (int a = 0; a <= rank; a++)
			for (int b = a + 1; b < nClusters; b++)
				if (membership[i][order[b]] > membership[i][order[a]]) { int t = order[a]; order[a] = order[b]; order[b] = t; }
		return order[rank];
	}

	/**
	 * The items of each cluster, each item in the cluster of its rank-th highest membership.
	 */
	public int[][] getAllMemberIndices(int rank) {
		int[] cl = new int[data.length];
		for (int i = 0; i < cl.length; i++) cl[i] = rankedCluster(i, rank);
		// membership is filled by run(), which must be called first.
		return xBenchmarkedKMeans.members(cl, nClusters);
	}

	/**
	 * The rank-th highest membership value of each item.
	 */
	public float[] getRankedMFData(int rank) {
		float[] mf = new float[data.length];
		for (int i = 0; i < mf.length; i++) mf[i] = membership[i][rankedCluster(i, rank)];
		return mf;
	}
}
