package xjava.reko;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import xjava.file.xImageVolIO;

class xzCapillaryTest {

	/** A particle filling the centre of a uniform capillary leaves distance rings below distUp without background; the slice stays as it was. */
	@Test
	void particleFillingTheCentreKeepsSlice(@TempDir Path tmp) {
		// 48 x 48: wall (1000) at radius 18..22, background 300 inside, particle 600 within radius 6, 100 outside
		int m = 48;
		int[] pix = new int[m * m];
		for (int i = 0; i < pix.length; i++) {
			// The centre is m/2 = 24 in integer division.
			double r = Math.hypot(i % m - m / 2, i / m - m / 2);
			pix[i] = r < 6 ? 600 : r < 18 ? 300 : r < 22 ? 1000 : 100;
		}
		String in = tmp.resolve("c.tif").toString();
		xImageVolIO.writeIma16(in, pix, m, m);
		File out = tmp.resolve("out").toFile();
		xzCapillary.main(new String[] {"-i", in, "-o", out.toString(), "-tc", "800", "2000", "-tp", "500", "2000", "-dc", "2", "20"});
		File[] files = out.listFiles();
		// The whole slice, background included, must come back unchanged.
		assertArrayEquals(pix, xImageVolIO.readIma(files[0].getPath())[0]);
	}
}
