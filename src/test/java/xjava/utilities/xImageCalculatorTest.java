/*
 * Runs the image calculator end to end through files in a JUnit temporary folder. Inputs are
 * written with xImageVolIO, and a calculator is built from input paths, an output path, an
 * expression and flags, then run. The written result is read back and compared.
 */
package xjava.utilities;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import xjava.file.xImageVolIO;

class xImageCalculatorTest {

	@TempDir
	Path tmp;

	@Test
	void meanOfTwoImagesAndSliceWiseVolumeExpression() {
		String a = tmp.resolve("a.tif").toString(), b = tmp.resolve("b.tif").toString();
		xImageVolIO.writeIma(a, new int[] {0, 10, 20, 30, 40, 50}, 3, 2);
		xImageVolIO.writeIma(b, new int[] {100, 90, 80, 71, 60, 50}, 3, 2);
		String out = tmp.resolve("out.tif").toString();
		// Every pair sums to 100 except 30 and 71: (30 + 71) / 2 = 50.5 is expected as 51, so the
		// mean is rounded, not cut off.
		new xImageCalculator(new String[] {a, b}, out, "x", 0, "(i0 + i1) / 2", false, true, false, false, false).run();
		int[][] r = xImageVolIO.readIma(out);
		assertArrayEquals(new int[] {50, 50, 50, 51, 50, 50}, r[0]);
		assertArrayEquals(new int[] {8, 1}, r[2]);

		// a volume folder in, a 16-bit volume out: i0 * 2 + z
		String vol = tmp.resolve("vol").toString(), ovol = tmp.resolve("ovol").toString();
		xImageVolIO.writeVol16(vol, "s", new float[] {1, 2, 3, 4, 5, 6, 7, 8}, new int[] {2, 2, 2}, null);
		// z is the slice index from 0, so slice 0 (1..4) gives 2, 4, 6, 8 and slice 1 (5..8) gives
		// 5 * 2 + 1 = 11 up to 17.
		new xImageCalculator(new String[] {vol}, ovol, "y", 1, "i0 * 2 + z", false, true, false, false, false).run();
		Object[] o = xImageVolIO.readVol(ovol);
		assertArrayEquals(new int[] {2, 4, 6, 8, 11, 13, 15, 17}, (int[])o[3]);
		assertEquals(16, o[10]);
	}

	@Test
	void imageWiseColorResultIsWrittenInTheDefaultByteMode() {
		String a = tmp.resolve("a.tif").toString(), out = tmp.resolve("c.tif").toString();
		xImageVolIO.writeIma(a, new int[] {0, 10, 20, 30, 40, 50}, 3, 2);
		// Here the expression is a statement body that returns {m0, o}, with o filling every pixel
		// with 0xff0000.
		new xImageCalculator(new String[] {a}, out, "x", 0,
			"int[] o = new int[i0.length]; java.util.Arrays.fill(o, 0xff0000); return new Object[] { m0, o };",
			false, true, false, false, false).run();
		// Only the low 24 bits are compared, so whatever the reader puts in the top byte does not
		// change the result.
		assertEquals(0xff0000, xImageVolIO.readIma(out)[0][0] & 0xffffff);
	}
}
