package xjava.reko;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import xjava.file.xImageVolIO;

/** Stripe removal in a sagittal image of a capillary made by hand. */
class xznCapillaryTest {

	/** The program, with a border width of 10 and the options more, on 64 x 32: capillary walls (1000) at x 12..15 and 48..51, striped inside, 100 outside. */
	private static void stripes(Path tmp, String... more) {
		int mx = 64, my = 32;
		int[] pix = new int[mx * my];
		for (int i = 0; i < pix.length; i++) {
			int x = i % mx;
			// Walls are at x 12..15 and 48..51, the inside is 17..47 with +50 on every fifth
			// column, and all else, column 16 too, is 100.
			pix[i] = x >= 12 && x < 16 || x >= 48 && x < 52 ? 1000 : x > 16 && x < 48 ? 300 + (x % 5 == 0 ? 50 : 0) : 100;
		}
		String in = tmp.resolve("c.tif").toString();
		xImageVolIO.writeIma16(in, pix, mx, my);
		String[] args = {"-i", in, "-o", tmp.toString(), "-tc", "800", "2000", "-b", "10"};
		// The extra options are appended after the fixed ones.
		String[] all = Arrays.copyOf(args, args.length + more.length);
		System.arraycopy(more, 0, all, args.length, more.length);
		xznCapillary.main(all);
		// The output keeps the size 64 x 32.
		assertArrayEquals(new int[] {mx, my}, (int[]) xImageVolIO.readImaF(tmp.resolve("xc.tif").toString())[1]);
	}

	@Test
	void aGivenBorderWidthIsTaken(@TempDir Path tmp) {
		stripes(tmp);
	}

	/** A wavelet type without a number, as the usage lists haar, filters the image. */
	@Test
	void waveletTypeWithoutNumberIsTaken(@TempDir Path tmp) {
		stripes(tmp, "-wt", "haar");
	}

	/** The top/bottom mode writes the volume inside the capillary: the inside keeps its values, the rest gets the minimum. */
	@Test
	void topBottomModeWritesInsideVolume(@TempDir Path tmp) {
		int m = 32;
		int[] pix = new int[m * m];
		for (int i = 0; i < pix.length; i++) {
			double r = Math.hypot(i % m - m / 2, i / m - m / 2);
			// Inside r < 10 holds 300, the wall 10..13 holds 1000, and 100 lies outside.
			pix[i] = r < 10 ? 300 : r < 13 ? 1000 : 100;
		}
		String in = tmp.resolve("v.tif").toString();
		xImageVolIO.writeIma16(in, pix, m, m);
		Path out = tmp.resolve("out");
		xznCapillary.xnCapillary1(new String[] {"-i", in, "-o", out.toString(), "-tc", "800", "2000"});
		int[] res = xImageVolIO.readIma(out.toFile().listFiles()[0].getPath())[0];
		// The inside keeps 300. Wall and outside get 100, the lowest value in the image.
		for (int i = 0; i < pix.length; i++) assertEquals(pix[i] == 300 ? 300 : 100, res[i], "pixel " + i);
	}
}
