/**
 * A value with its position in the unsorted array, ordered by the value (xHullUtilities sorts the
 * Munsell colours by hue number with it).
 */
class xSortHullUtilities2 implements Comparable {
	double dd;
	int ii;

	public xSortHullUtilities2(double dd, int ii) {
		this.dd = dd;
		this.ii = ii;
	}

	/**
	 * Double.compare puts NaN after every value and -0.0 before 0.0.
	 */
	public int compareTo(Object o) {
		return Double.compare(dd, ((xSortHullUtilities2) o).dd);
	}
}
