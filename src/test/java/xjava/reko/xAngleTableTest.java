package xjava.reko;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class xAngleTableTest {

	/** 1000 projections in packages of 16: every step k*180/1000 occurs once, also in the last, partial package. */
	@Test
	void binaryTableFillsPartialLastPackage() {
		double[] phi = xAngleTable.createAngleTable('b', 1000, 16);
		assertEquals(1000, phi.length);
		Arrays.sort(phi);
		// 180 / 1000 = 0.18 degrees. 1000 = 62 * 16 + 8, so the last package holds 8.
		for (int k = 0; k < 1000; k++) assertEquals(k * 0.18, phi[k], 1e-9, "step " + k);
	}
}
