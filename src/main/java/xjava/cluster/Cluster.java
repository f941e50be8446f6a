package xjava.cluster;

/**
 * One cluster of a k-means run: the indexes of its members in the input coordinates and its
 * center.
 */
public class Cluster {
	/**
	 * Stores references as given; neither constructor nor getters copy.
	 */
	private int[] mMemberIndexes;
	private double[] mCenter;

	public Cluster(int[] memberIndexes, double[] center) {
		mMemberIndexes = memberIndexes;
		mCenter = center;
	}

	public int[] getMemberIndexes() {
		// Writing to the returned array changes this cluster and every other holder of it.
		return mMemberIndexes;
	}

	public double[] getCenter() {
		return mCenter;
	}
}
