/*
 * Allocates an int array of Integer.MAX_VALUE elements to probe JVM memory limits.
 */
package xjava.xTests.Memory;

class xTest {
	public static void main (String[] args) {
		int[] arr= new int[Integer.MAX_VALUE];
	}
}
