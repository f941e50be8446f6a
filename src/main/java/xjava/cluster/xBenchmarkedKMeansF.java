/*
 * Runs k-means on float coordinates by copying them into double arrays and delegating to
 * xBenchmarkedKMeans. An inner listener converts the finished clusters to ClusterF with float
 * centers, stores them, and forwards every message, completion and error to the registered float
 * listeners.
 */
package xjava.cluster;

import java.util.ArrayList;
import java.util.List;

/**
 * k-means clustering of float coordinates, with the same rules as xBenchmarkedKMeans (which does
 * the clustering on a double copy of the coordinates); the centers come back as floats.
 */
public class xBenchmarkedKMeansF implements KMeansF {

	private xBenchmarkedKMeans mKMeans;
	private ClusterF[] mClusters;
	private List<KMeansListenerF> mListeners = new ArrayList<KMeansListenerF>();

	/**
	 * A null row is skipped and stays null in the double copy.
	 */
	public xBenchmarkedKMeansF(float[][] coordinates, int k, int maxIterations, long randomSeed) {
		double[][] coords = new double[coordinates.length][];
		for (int i = 0; i < coords.length; i++) {
			if (coordinates[i] == null) continue;
			coords[i] = new double[coordinates[i].length];
			for (int j = 0; j < coords[i].length; j++) coords[i][j] = coordinates[i][j];
		}
		mKMeans = new xBenchmarkedKMeans(coords, k, maxIterations, randomSeed);
		mKMeans.addKMeansListener(new KMeansListener() {
			public void kmeansMessage(String message) {
				for (KMeansListenerF l : listeners()) l.kmeansMessage(message);
			}
			public void kmeansComplete(Cluster[] clusters, long count) {
				mClusters = toClusterF(clusters);
				for (KMeansListenerF l : listeners()) l.kmeansComplete(mClusters, count);
			}
			public void kmeansError(Throwable throwable) {
				for (KMeansListenerF l : listeners()) l.kmeansError(throwable);
			}
		});
	}

	/**
	 * The same listener is added only once.
	 */
	public void addKMeansListener(KMeansListenerF listener) {
		synchronized (mListeners) {
			if (!mListeners.contains(listener)) mListeners.add(listener);
		}
	}

	public void removeKMeansListener(KMeansListenerF listener) {
		synchronized (mListeners) {
			mListeners.remove(listener);
		}
	}

	public ClusterF[] getClusters() {
		return mClusters;
	}

	/**
	 * The clusters are cleared first, so getClusters returns null until the completion callback of
	 * this run stores new ones.
	 */
	public void run() {
		mClusters = null;
		mKMeans.run();
	}

	/**
	 * Callbacks loop over this copy, so a listener may add or remove listeners during a callback
	 * without breaking the loop.
	 */
	private List<KMeansListenerF> listeners() {
		synchronized (mListeners) {
			return new ArrayList<KMeansListenerF>(mListeners);
		}
	}

	/**
	 * Member indexes pass through unchanged, and each center value is cast from double to float.
	 */
	private static ClusterF[] toClusterF(Cluster[] clusters) {
		ClusterF[] result = new ClusterF[clusters.length];
		for (int c = 0; c < clusters.length; c++) {
			double[] center = clusters[c].getCenter();
			float[] fcenter = new float[center.length];
			for (int j = 0; j < center.length; j++) fcenter[j] = (float) center[j];
			result[c] = new ClusterF(clusters[c].getMemberIndexes(), fcenter);
		}
		return result;
	}
}
