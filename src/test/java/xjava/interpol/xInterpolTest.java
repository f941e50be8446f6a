package xjava.interpol;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import org.junit.jupiter.api.Test;

class xInterpolTest {

	/** Rows without any data are all given the fill value. */
	@Test
	void fillsEveryRowWithoutData() {
		// Six points on a 3 x 2 grid with z = x + 10 y, e.g. (2,1) gives 12.
		double[] x = {0, 1, 2, 0, 1, 2}, y = {0, 0, 0, 1, 1, 1}, z = {0, 1, 2, 10, 11, 12};
		double[][] zn = xInterpol.linear2D(z, x, y, new double[] {0.5, 1.5}, new double[] {100, 200}, 1, 1, 1, -1);
		assertArrayEquals(new double[] {-1, -1}, zn[0]);
		assertArrayEquals(new double[] {-1, -1}, zn[1]);
	}
}
