/*
 * Checks xWavelets2D in three ways: a forward transform followed by the inverse gives the image
 * back for several filters and border modes, Daubechies filters are orthonormal, and one Haar
 * level of horizontal stripes leaves energy in only one detail band. Unknown filter or border
 * names must throw IllegalArgumentException.
 */
package xjava.wavelets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Random;

import org.junit.jupiter.api.Test;

import xjava.array.xArr2D;

/** Decomposition and reconstruction of images with Haar and Daubechies wavelets. */
class xWavelets2DTest {

	static double[] random(int n) {
		// A fixed seed gives every run the same image.
		Random r = new Random(3);
		double[] d = new double[n];
		for (int i = 0; i < n; i++) d[i] = 100 * r.nextDouble();
		return d;
	}

	@Test
	void reconstructionGivesTheImageBack() {
		// The width 37 is odd, so the levels cannot halve it evenly.
		int w = 37, h = 50;
		double[] d = random(w * h);
		for (String type : new String[] {"haar", "db2", "db15"})
			for (String border : new String[] {"sym", "zpd"}) {
				xWavelets2D wv = new xWavelets2D(type);
				wv.setWavMethod(border);
				wv.setNumDec(0);
				wv.sdwt2(new xArr2D(w, h, d), 4);
				// One entry per requested level.
				assertEquals(4, wv.getWavDecoms().length);
				xArr2D rec = wv.sidwt2();
				assertEquals(w, rec.mx);
				assertEquals(h, rec.my);
				for (int i = 0; i < d.length; i++) assertEquals(d[i], rec.dat[i], 1e-9, type + " " + border);
			}
		// reconstruction through fewer levels still gives the image
		xWavelets2D wv = new xWavelets2D("db3");
		wv.sdwt2(new xArr2D(w, h, d), 3);
		wv.setNumDec(1);
		assertEquals(d[100], wv.sidwt2().dat[100], 1e-9);
	}

	@Test
	void daubechiesFiltersAreOrthonormal() {
		double[] w2 = xWavelets2D.daubechies(2);
		double s3 = Math.sqrt(3);
		// These coefficients sum to 1 rather than to the square root of 2, so orthonormality shows
		// as 2 * sum of squares = 2 * 32 / 64 = 1.
		double[] known = {(1 + s3) / 8, (3 + s3) / 8, (3 - s3) / 8, (1 - s3) / 8};
		for (int i = 0; i < 4; i++) assertEquals(known[i], w2[i], 1e-12);
		double[] w = xWavelets2D.daubechies(15);
		// A db15 filter has 2 * 15 = 30 taps.
		assertEquals(30, w.length);
		for (int k = 0; k < 15; k++) {
			double s = 0;
			// Doubled products of the filter with itself shifted by 2k must give 1 for k = 0 and 0
			// for every other shift.
			for (int i = 0; i + 2 * k < w.length; i++) s += 2 * w[i] * w[i + 2 * k];
			assertEquals(k == 0 ? 1 : 0, s, 1e-10);
		}
	}

	@Test
	void stripesGoToTheirDetailBand() {
		// horizontal stripes: rows alternate, columns are constant along x
		int w = 32, h = 32;
		double[] d = new double[w * h];
		// Row index i / w is even for value 10 and odd for 0.
		for (int i = 0; i < d.length; i++) d[i] = (i / w) % 2 == 0 ? 10 : 0;
		xWavelets2D wv = new xWavelets2D("haar");
		wv.sdwt2(new xArr2D(w, h, d), 1);
		xArr2D[] lev = wv.getWavDecoms()[0];
		// Only band 1 picks up the row-to-row alternation; bands 2 and 3 stay empty.
		assertTrue(energy(lev[1]) > 1000);
		assertEquals(0, energy(lev[2]), 1e-9);
		assertEquals(0, energy(lev[3]), 1e-9);
		// waveImage places every band of the decomposition into one w * h image.
		double[] img = xWavelets2D.waveImage(w, h, wv.getWavDecoms(), 255);
		assertEquals(w * h, img.length);
		assertThrows(IllegalArgumentException.class, () -> new xWavelets2D("sym4"));
		assertThrows(IllegalArgumentException.class, () -> wv.setWavMethod("per"));
	}

	static double energy(xArr2D a) {
		double e = 0;
		// the border columns and rows carry the mirrored extension, the inner ones the stripes
		for (int j = 1; j < a.my - 1; j++)
			for (int i = 1; i < a.mx - 1; i++) e += a.dat[i + j * a.mx] * a.dat[i + j * a.mx];
		return e;
	}
}
