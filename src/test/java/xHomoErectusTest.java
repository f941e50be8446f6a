import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import org.junit.jupiter.api.Test;

class xHomoErectusTest {

	@Test
	void zeroForceLeavesTheImageAsItIs() {
		// the force slider starts at 0: a click then moves no pixel
		int[] img = new int[8 * 6];
		// Red, green and blue are equal, with a different grey per pixel (up to 235), so any moved
		// pixel shows in the array.
		for (int i = 0; i < img.length; i++) img[i] = 0x010101 * (5 * i);
		assertArrayEquals(img, xHomoErectus.zerrBild(8, 6, 4, 3, 0.0, 2, img));
	}
}
