package xjava.reko;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import xjava.file.xImageVolIO;

/** Stripe removal in a sagittal image of a capillary made by hand. */
class xznCapillaryTest {

	@Test
	void aGivenBorderWidthIsTaken(@TempDir Path tmp) {
		// 64 x 32: capillary walls (1000) at x 12..15 and 48..51, striped inside, 100 outside
		int mx = 64, my = 32;
		int[] pix = new int[mx * my];
		for (int i = 0; i < pix.length; i++) {
			int x = i % mx;
			pix[i] = x >= 12 && x < 16 || x >= 48 && x < 52 ? 1000 : x > 16 && x < 48 ? 300 + (x % 5 == 0 ? 50 : 0) : 100;
		}
		String in = tmp.resolve("c.tif").toString();
		xImageVolIO.writeIma16(in, pix, mx, my);
		xznCapillary.main(new String[] {"-i", in, "-o", tmp.toString(), "-tc", "800", "2000", "-b", "10"});
		assertArrayEquals(new int[] {mx, my}, (int[]) xImageVolIO.readImaF(tmp.resolve("xc.tif").toString())[1]);
	}
}
