import xjava.pointxd.xPoint3D;

/**
 * A point with its position in the unsorted array, ordered by x, then y, then z; equal points
 * compare as 0 (xHullUtilities.quantizePoints sorts with it to find duplicate points).
 */
class xSortHullUtilies1 implements Comparable {
	xPoint3D pp;
	/**
	 * ii keeps the unsorted position, so sorted entries map back to it.
	 */
	int ii;

	public xSortHullUtilies1(xPoint3D pp, int ii) {
		this.pp = pp;
		this.ii = ii;
	}

	/**
	 * Double.compare puts -0.0 before 0.0 and NaN after every number, and makes NaN equal to NaN.
	 */
	public int compareTo(Object o) {
		xPoint3D q = ((xSortHullUtilies1) o).pp;
		int c = Double.compare(pp.x, q.x);
		if (c == 0) c = Double.compare(pp.y, q.y);
		if (c == 0) c = Double.compare(pp.z, q.z);
		return c;
	}
}
