/*
 * Stand-in for SPMF's ca.pfv.spmf.patterns.cluster.DoubleArray (SPMF is not served by Maven
 * Central): a vector of doubles wrapped as a pattern; the project only builds one from an array.
 */
package ca.pfv.spmf.patterns.cluster;

public class DoubleArray {
	/** the wrapped values, stored as given */
	public double[] data;

	public DoubleArray(double[] data) {
		this.data = data;
	}
}
