/*
 * Writes three small sinogram files whose pixels encode sinogram z, row p and column x as 100*z +
 * 10*p + x, turns the directory into projections through a temporary directory, writes them as
 * 32-bit images, and checks that every pixel moved from row p of sinogram z to row z of projection
 * p.
 */
package xjava.reko;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import xjava.file.xImageVolIO;
import xjava.file.xVol;

class xProjSinoTest {

	@TempDir
	Path tmp;

	/** Row p of sinogram z becomes row z of projection p, written with the preamble as 32-bit images. */
	@Test
	void sinogramsBecomeProjections() {
		int mx = 5, npro = 4, nsino = 3;
		String sdir = tmp.resolve("sino").toString();
		new java.io.File(sdir).mkdirs();
		for (int z = 0; z < nsino; z++) {
			float[] s = new float[mx * npro];
			for (int p = 0; p < npro; p++)
				for (int x = 0; x < mx; x++) s[x + p * mx] = 100 * z + 10 * p + x;
			xImageVolIO.writeIma32(sdir + "/s" + z + ".tif", s, mx, npro);
		}
		String out = tmp.resolve("out").toString();

		xVol projs = xProjSino.sinograms2projs(new xVol(sdir, 'f'), tmp.resolve("tmp").toString());
		xProjSino.writeProjs(projs, "pr", out, 32);

		for (int p = 0; p < npro; p++) {
			// Projection p is expected under the prefix with a four-digit index, for example
			// pr0003.tif for p = 3.
			Object[] r = xImageVolIO.readImaF(String.format("%s/pr%04d.tif", out, p));
			assertArrayEquals(new int[] {mx, nsino}, (int[])r[1]);
			float[] ima = (float[])r[0];
			for (int z = 0; z < nsino; z++)
				for (int x = 0; x < mx; x++) assertEquals(100 * z + 10 * p + x, ima[x + z * mx], 0f);
		}
	}
}
