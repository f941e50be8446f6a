/*
 * A DoubleArray pattern plus a package-visible visited flag that starts false.
 */
package xjava.cluster;

import ca.pfv.spmf.patterns.cluster.DoubleArray;

public class DoubleArrayDBS extends DoubleArray {
	boolean visited = false;

	public DoubleArrayDBS(double[] patternArray) {
		super(patternArray);
	}
}
