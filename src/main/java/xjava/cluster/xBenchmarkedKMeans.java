package xjava.cluster;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Single-threaded k-means clustering that times its run.
 * <p>
 * The initial centers are k distinct input vectors drawn with the given seed.  Each iteration
 * assigns every vector to its nearest center (squared Euclidean distance) and moves each center
 * to the mean of its members; the run ends when no vector changes its cluster or after
 * maxIterations iterations.  A null row in the coordinates (e.g. a masked pixel) takes part in
 * no cluster.  A cluster that loses all its members keeps its last center, so getClusters always
 * returns k clusters.  Listeners are told the elapsed milliseconds on completion.
 */
public class xBenchmarkedKMeans implements KMeans {

	private double[][] mCoordinates;
	private int mK;
	private int mMaxIterations;
	private long mRandomSeed;
	private Cluster[] mClusters;
	private double[][] mCenters;
	private List<KMeansListener> mListeners = new ArrayList<KMeansListener>();

	public xBenchmarkedKMeans(double[][] coordinates, int k, int maxIterations, long randomSeed) {
		mCoordinates = coordinates;
		mK = k;
		mMaxIterations = maxIterations;
		mRandomSeed = randomSeed;
	}

	public void addKMeansListener(KMeansListener listener) {
		synchronized (mListeners) {
			if (!mListeners.contains(listener)) mListeners.add(listener);
		}
	}

	public void removeKMeansListener(KMeansListener listener) {
		synchronized (mListeners) {
			mListeners.remove(listener);
		}
	}

	public Cluster[] getClusters() {
		return mClusters;
	}

	public void run() {
		long start = System.currentTimeMillis();
		try {
			// Cleared first, so getClusters gives null while a run is under way and after a failed
			// one.
			mClusters = null;
			int[] assign = cluster(mCoordinates, mK, mMaxIterations, mRandomSeed);
			// mCenters is only set inside cluster(), so it must be read after that call.
			double[][] centers = mCenters;
			int[][] members = members(assign, mK);
			Cluster[] clusters = new Cluster[mK];
			for (int c = 0; c < mK; c++) clusters[c] = new Cluster(members[c], centers[c]);
			mClusters = clusters;
			long elapsed = System.currentTimeMillis() - start;
			// Listeners are called on a snapshot, so a listener may add or remove listeners from
			// inside its callback.
			for (KMeansListener l : listeners()) l.kmeansComplete(mClusters, elapsed);
		} catch (Throwable t) {
			// getClusters() stays null, which the callers take as a failed run
			mClusters = null;
			// A Throwable from a kmeansComplete listener also lands here, so kmeansError can
			// follow kmeansComplete within one run.
			for (KMeansListener l : listeners()) l.kmeansError(t);
		}
	}

	private List<KMeansListener> listeners() {
		synchronized (mListeners) {
			return new ArrayList<KMeansListener>(mListeners);
		}
	}

	private void message(String s) {
		for (KMeansListener l : listeners()) l.kmeansMessage(s);
	}

	/**
	 * The k-means iterations; returns the cluster index of each row, -1 for null rows, and leaves
	 * the final centers in mCenters.
	 */
	private int[] cluster(double[][] coords, int k, int maxIterations, long seed) {
		int n = coords.length;
		int dim = dimension(coords);
		// Checked after dimension(), which already throws when every row is null.
		if (k < 1) throw new IllegalArgumentException("number of clusters must be positive: " + k);
		int valid = 0;
		for (int i = 0; i < n; i++) if (coords[i] != null) valid++;
		if (valid < k) throw new IllegalArgumentException("only " + valid + " vectors for " + k + " clusters");

		// initial centers: k distinct rows picked at random
		double[][] centers = new double[k][];
		Random random = new Random(seed);
		boolean[] taken = new boolean[n];
		for (int c = 0; c < k; c++) {
			int i;
			// The loop ends because at least k non-null rows were counted above. Equal rows at
			// different indexes can still give equal centers.
			do i = random.nextInt(n); while (taken[i] || coords[i] == null);
			taken[i] = true;
			// Cloned so that no center is an input row. An empty cluster passes its previous
			// center array on, and that array reaches the returned Cluster.
			centers[c] = coords[i].clone();
		}
		message("initial centers chosen");

		int[] assign = new int[n];
		// Starting at -1 counts every non-null row as a move in the first iteration, so at least
		// one center update always happens.
		java.util.Arrays.fill(assign, -1);
		// maxIterations <= 0 means no iteration limit.
		for (int it = 0; maxIterations <= 0 || it < maxIterations; it++) {
			int moves = 0;
			for (int i = 0; i < n; i++) {
				if (coords[i] == null) continue;
				int best = nearest(coords[i], centers);
				if (best != assign[i]) { assign[i] = best; moves++; }
			}
			message("iteration " + (it + 1) + ": " + moves + " moves");
			// Stopping before the update leaves mCenters equal to the centers the final assignment
			// was made against.
			if (moves == 0) break;
			centers = centers(coords, assign, k, dim, centers);
		}
		mCenters = centers;
		return assign;
	}

	static int dimension(double[][] coords) {
		for (double[] row : coords) if (row != null) return row.length;
		throw new IllegalArgumentException("no coordinates to cluster");
	}

	static int nearest(double[] v, double[][] centers) {
		int best = 0;
		double bestD = Double.MAX_VALUE;
		for (int c = 0; c < centers.length; c++) {
			double d = 0;
			for (int j = 0; j < v.length; j++) {
				double x = v[j] - centers[c][j];
				d += x * x;
			}
			// Strict < keeps the lowest index on ties. A NaN distance never wins, and if all
			// distances are NaN the row goes to center 0.
			if (d < bestD) { bestD = d; best = c; }
		}
		return best;
	}

	/**
	 * Means of the members of each cluster; an empty cluster keeps its previous center.
	 */
	static double[][] centers(double[][] coords, int[] assign, int k, int dim, double[][] previous) {
		double[][] sums = new double[k][dim];
		int[] counts = new int[k];
		for (int i = 0; i < coords.length; i++) {
			if (assign[i] < 0) continue;
			double[] s = sums[assign[i]];
			for (int j = 0; j < dim; j++) s[j] += coords[i][j];
			counts[assign[i]]++;
		}
		for (int c = 0; c < k; c++) {
			if (counts[c] == 0) {
				sums[c] = previous[c];
			} else {
				for (int j = 0; j < dim; j++) sums[c][j] /= counts[c];
			}
		}
		return sums;
	}

	static int[][] members(int[] assign, int k) {
		int[] counts = new int[k];
		for (int a : assign) if (a >= 0) counts[a]++;
		int[][] members = new int[k][];
		for (int c = 0; c < k; c++) members[c] = new int[counts[c]];
		int[] fill = new int[k];
		for (int i = 0; i < assign.length; i++) if (assign[i] >= 0) members[assign[i]][fill[assign[i]]++] = i;
		return members;
	}
}
