package xjava.reko;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import org.junit.jupiter.api.Test;

class xCollectSinogramTest {

	/** In projections-only mode the 4x3 projections keep their height 3, whatever the row table holds. */
	@Test
	void projectionsOnlyKeepImageHeight() {
		int mx = 4, my = 3;
		float[][] imas = new float[2][mx * my];
		// Projection 0 stays zero. Only projection 1 carries values 0..11, which must come back
		// unchanged.
		for (int i = 0; i < mx * my; i++) imas[1][i] = i;

		Object[] r = xCollectSinogram.proj2sino(new int[] {0, 1}, null, null, mx, my, imas, new int[] {1}, null,
			false, false, 0, 1., 0, false, null, 0., false, true, false);

		// Size mx by my by 2 projections: the height stays 3.
		assertArrayEquals(new int[] {mx, my, 2}, (int[])r[1]);
		assertArrayEquals(imas[1], ((float[][])r[0])[1]);
	}
}
