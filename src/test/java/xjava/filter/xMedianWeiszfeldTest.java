/*
 * Gives the point (9, 9) weight 10 and three other 2-D points weight 1; since 10 exceeds the other
 * weights together, the weighted geometric median must land on that point within 1e-3.
 */
package xjava.filter;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import org.junit.jupiter.api.Test;

/** Weighted geometric median by Weiszfeld's method. */
class xMedianWeiszfeldTest {

	@Test
	void heavyPointIsTheWeightedMedian() {
		xPoint[] pts = {new xPoint(new double[] {0, 0}), new xPoint(new double[] {10, 0}),
			new xPoint(new double[] {0, 10}), new xPoint(new double[] {9, 9})};
		xMedianWeiszfeld me = new xMedianWeiszfeld(2, pts, new double[] {1, 1, 1, 10}, 1e-5);
		me.process();
		assertArrayEquals(new double[] {9, 9}, me.getMedian().getValues(), 1e-3);
	}
}
