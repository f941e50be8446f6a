/*
 * Holds one cluster result: member indexes in an xBigArrLong and a float center vector, both
 * returned as stored.
 */
package xjava.cluster;

import xjava.utilities.xBigArrLong;

public class ClusterFB {
	private xBigArrLong mMemberIndexes;
	private float[] mCenter;
	
	public ClusterFB(xBigArrLong memberIndexes, float[] center) {
		mMemberIndexes = memberIndexes;
		mCenter = center;
	}
	
	public xBigArrLong getMemberIndexes() {
		return mMemberIndexes;
	}
	
	public float[] getCenter() {
		return mCenter;
	}
}
