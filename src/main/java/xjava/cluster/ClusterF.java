package xjava.cluster;

/**
 * One cluster of a k-means run on float coordinates: member indexes and float center.
 */
public class ClusterF {
	/**
	 * Stores references as given; neither constructor nor getters copy.
	 */
	private int[] mMemberIndexes;
	private float[] mCenter;

	public ClusterF(int[] memberIndexes, float[] center) {
		mMemberIndexes = memberIndexes;
		mCenter = center;
	}

	public int[] getMemberIndexes() {
		// Writing to the returned array changes this cluster and every other holder of it.
		return mMemberIndexes;
	}

	public float[] getCenter() {
		return mCenter;
	}
}
