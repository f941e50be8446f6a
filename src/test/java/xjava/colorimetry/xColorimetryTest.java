/*
 * Checks xColorimetry against reference colorimetric values, round trips through each pair of
 * inverse conversions, colour difference formulas, the optimal colour generator, batch conversion
 * with any2any, and the Munsell renotation readers. Every colour is compared channel by channel
 * through assertCol, with a tolerance sized to the rounding of the published figures. The Munsell
 * test writes a small data file under a temporary directory and points the XDATA system property
 * there. It restores the property in a finally block so later tests see the value they started
 * with.
 */
package xjava.colorimetry;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class xColorimetryTest {

	/**
	 * Compares the three channels read through get(0..2) with the expected triple, and passes
	 * c.toString() as the message so a failure shows the whole colour.
	 */
	private static void assertCol(double[] exp, xColorimetry c, double tol) {
		assertArrayEquals(exp, new double[] { c.get(0), c.get(1), c.get(2) }, tol, c.toString());
	}

	/**
	 * Builds a colour tagged "Lab" so the difference tests can write pairs as plain L*, a*, b*
	 * numbers.
	 */
	private static xColorimetry lab(double l, double a, double b) {
		return new xColorimetry(l, a, b, "Lab");
	}

	@Test
	void knownColoursGivePublishedValues() {
		// CIE white points (2 degree observer, Y = 100)
		assertCol(new double[] { 95.047, 100., 108.883 }, xColorimetry.XYZillumCIE("D65"), 0.02);
		assertCol(new double[] { 96.422, 100., 82.521 }, xColorimetry.XYZillumCIE("D50"), 0.02);
		assertCol(new double[] { 98.074, 100., 118.232 }, xColorimetry.XYZillumCIE("C"), 0.02);
		assertCol(new double[] { 109.850, 100., 35.585 }, xColorimetry.XYZillumCIE("A"), 0.02);
		// sRGB white and primaries, XYZ and Lab under D65
		xColorimetry w = new xColorimetry(255, 255, 255, "sRGB").sRGB2XYZ();
		// The sRGB white 255, 255, 255 must land on the D65 white. Y = 100 shows that XYZ is on a
		// 0..100 scale.
		assertCol(new double[] { 95.05, 100., 108.90 }, w, 0.01);
		// A colour equal to the reference white gives L* = 100 and a* = b* = 0.
		assertCol(new double[] { 100., 0., 0. }, w.XYZ22Lab("D65"), 0.02);
		xColorimetry r = new xColorimetry(255, 0, 0, "sRGB").sRGB2XYZ();
		assertCol(new double[] { 41.24, 21.26, 1.93 }, r, 0.01);
		assertCol(new double[] { 53.24, 80.09, 67.20 }, r.XYZ22Lab("D65"), 0.02);
		assertCol(new double[] { 87.73, -86.18, 83.18 }, new xColorimetry(0, 255, 0, "sRGB").sRGB2XYZ().XYZ22Lab("D65"), 0.02);
		assertCol(new double[] { 32.30, 79.19, -107.86 }, new xColorimetry(0, 0, 255, "sRGB").sRGB2XYZ().XYZ22Lab("D65"), 0.02);
		// red adapted to D50 (Bradford)
		assertCol(new double[] { 54.29, 80.80, 69.89 }, r.bradford("D65", "D50").XYZ22Lab("D50"), 0.03);
		// a D50 working space maps its white onto D50, xyY of the sRGB white is D65
		assertCol(new double[] { 0.3457, 0.3585, 100. },
			new xColorimetry(255, 255, 255, "RGB").AnyRGB2XYZ(xColorimetry.RGB_ColorMatch).XYZ2xyY(), 1e-4);
		// The chromaticity of the sRGB white is the D65 point x = 0.3127, y = 0.3290, and Y stays
		// at 100.
		assertCol(new double[] { 0.3127, 0.3290, 100. }, w.XYZ2xyY(), 1e-4);
	}

	@Test
	void colourDifferencesMatchPublishedPairs() {
		// CIEDE2000 test data (Sharma, Wu, Dalal 2005), including the hue wrap-around pairs
		assertEquals(2.0425, xColorimetry.deltaE2000(lab(50, 2.6772, -79.7751), lab(50, 0, -82.7485)), 1e-4);
		assertEquals(2.3669, xColorimetry.deltaE2000(lab(50, 0, 0), lab(50, -1, 2)), 1e-4);
		// With a* of opposite signs and b* near zero the two hues are almost 180 degrees apart.
		// Moving b* from 0.0009 to 0.0011 therefore changes the side on which the mean hue falls,
		// and the result moves from 7.1792 to 7.2195.
		assertEquals(7.1792, xColorimetry.deltaE2000(lab(50, 2.49, -0.001), lab(50, -2.49, 0.0009)), 1e-4);
		assertEquals(7.2195, xColorimetry.deltaE2000(lab(50, 2.49, -0.001), lab(50, -2.49, 0.0011)), 1e-4);
		assertEquals(4.3065, xColorimetry.deltaE2000(lab(50, 2.5, 0), lab(50, 0, -2.5)), 1e-4);
		assertEquals(27.1492, xColorimetry.deltaE2000(lab(50, 2.5, 0), lab(73, 25, -18)), 1e-4);
		// Both colours are near black, which exercises the formula at very small L* and chroma.
		assertEquals(0.9082, xColorimetry.deltaE2000(lab(2.0776, 0.0795, -1.135), lab(0.9033, -0.0636, -0.5514)), 1e-4);
		// pure hue change: dE76 = dH, dE94 divides it by 1 + 0.015 C
		xColorimetry a = lab(50, 40, 0), b = lab(50, 0, 40);
		// For a = (50, 40, 0) and b = (50, 0, 40), the differences are da = -40 and db = 40. That
		// gives sqrt(1600 + 1600) = sqrt(3200), about 56.57, all of it hue, because L* and chroma
		// are equal.
		assertEquals(Math.sqrt(3200), a.deltaE1976(b), 1e-9);
		assertEquals(Math.sqrt(3200), a.deltaH(b), 1e-9);
		// Both chromas are 40, so the divisor is 1 + 0.015 * 40 = 1.6.
		assertEquals(Math.sqrt(3200) / 1.6, a.deltaE1994(b), 1e-9);
		// pure lightness change: CMC 2:1 halves dL / SL
		assertEquals(10. / (2 * 0.040975 * 50 / (1 + 0.01765 * 50)), lab(50, 0, 0).deltaECMC(lab(40, 0, 0), 2, 1), 1e-9);
	}

	@Test
	void roundTripsThroughEveryBranch() {
		// The D50 white serves as reference for the Lab and Luv round trips in the loop.
		xColorimetry white = xColorimetry.XYZillumCIE("D50");
		// Lab and Luv, dark (linear) and light (cube root) branches
		for (xColorimetry x : new xColorimetry[] { new xColorimetry(0.3, 0.2, 0.5, "XYZ"), new xColorimetry(30, 40, 20, "XYZ") }) {
			// For (0.3, 0.2, 0.5), Y/Yn = 0.2/100 = 0.002, below the CIE threshold of about
			// 0.008856, so the linear branch is used. For (30, 40, 20) the ratios are well above
			// it, so the cube root branch is used.
			assertCol(new double[] { x.get(0), x.get(1), x.get(2) }, x.XYZ2Lab(white).Lab2XYZ(white), 1e-9);
			assertCol(new double[] { x.get(0), x.get(1), x.get(2) }, x.XYZ2Luv(white).Luv2XYZ(white), 1e-9);
			assertCol(new double[] { x.get(0), x.get(1), x.get(2) }, x.XYZ2xyY().xyY2XYZ(), 1e-9);
			assertCol(new double[] { x.get(0), x.get(1), x.get(2) }, x.XYZ2uvY().uvY2XYZ(), 1e-9);
		}
		assertCol(new double[] { 50, -20, -30 }, lab(50, -20, -30).Lab2Lch().Lch2Lab(), 1e-9);
		// The hue is atan2(-30, -20) in degrees. atan(30/20) = 56.31, and the third quadrant adds
		// 180, giving 236.31.
		assertEquals(236.31, lab(50, -20, -30).Lab2Lch().get(2), 0.01);
		// sRGB, linear toe and gamma part; clipping only when asked for
		assertCol(new double[] { 5, 128, 250 }, new xColorimetry(5, 128, 250, "sRGB").sRGB2XYZ().XYZ2sRGB(), 1e-9);
		// Pure Adobe 1998 green lies outside the sRGB gamut, so it exercises both clipping and the
		// extended range.
		xColorimetry green = new xColorimetry(0, 255, 0, "RGB").AnyRGB2XYZ(xColorimetry.RGB_Adobe1998);
		// With false, out-of-range values are kept, and red and blue come out negative.
		xColorimetry s = green.XYZ2sRGB(false);
		assertTrue(s.get(0) < 0 && s.get(2) < 0, s.toString());
		// The default call clips: negatives go to 0, and green is capped at 255.
		assertCol(new double[] { 0, Math.min(255, s.get(1)), 0 }, green.XYZ2sRGB(), 1e-9);
		// e-sRGB keeps that out-of-gamut colour inside its code range and back
		xColorimetry e = green.XYZ2esRGB(12);
		// At 12 bits the out-of-gamut red stays above code 0 and green stays below 4095 = 2^12 -
		// 1.
		assertTrue(e.get(0) > 0 && e.get(1) < 4095, e.toString());
		assertCol(new double[] { green.get(0), green.get(1), green.get(2) }, e.esRGB2XYZ(12), 1e-9);
		// Black maps to code 384 in every channel at 10 bits, which leaves the codes below it for
		// negative values.
		assertCol(new double[] { 384, 384, 384 }, new xColorimetry(0, 0, 0, "XYZ").XYZ2esRGB(10), 1e-9);
		// any RGB space with its own gamma
		xColorimetry rgb = new xColorimetry(30, 200, 90, "RGB");
		// Apple RGB uses its own primaries and gamma, and the round trip must return the input
		// codes exactly.
		assertCol(new double[] { 30, 200, 90 }, rgb.AnyRGB2XYZ(xColorimetry.RGB_Apple).XYZ2AnyRGB(xColorimetry.RGB_Apple, true), 1e-9);
		// HSV in all six hue sectors, YCbCr, YIQ, YUV
		for (double[] c : new double[][] { { 200, 50, 10 }, { 150, 200, 10 }, { 10, 200, 50 }, { 10, 150, 200 }, { 50, 10, 200 }, { 200, 10, 150 } }) {
			// Each sample has a different order of largest and smallest channel, so each of the
			// six hue sectors is hit once.
			xColorimetry x = new xColorimetry(c[0], c[1], c[2], "RGB");
			assertCol(c, x.RGB2HSV().HSV2RGB(), 1e-9);
			assertCol(c, x.RGB2YCbCr().YCbCr2RGB(), 1e-9);
			assertCol(c, x.RGB2YIQ().YIQ2RGB(), 1e-9);
			assertCol(c, x.RGB2YUV().YUV2RGB(), 1e-9);
		}
		// For (200, 105, 10): max = 200 and min = 10. Then V = 200 and S = 190/200 = 0.95. Red is
		// the maximum, so H = 60 * (105 - 10) / 190 = 30.
		assertCol(new double[] { 30, 0.95, 200 }, new xColorimetry(200, 105, 10, "RGB").RGB2HSV(), 1e-9);
		// White gives Y = 255, and the chroma channels sit at their zero offset of 128.
		assertCol(new double[] { 255, 128, 128 }, new xColorimetry(255, 255, 255, "RGB").RGB2YCbCr(), 1e-9);
	}

	@Test
	void optimalColoursSpanTheObjectColourSolid() {
		xSpectrum w = xColorimetry.lightIllumWeightsXYZ(380, 780, 10, "D65");
		int n = w.getlen();
		xColorimetry white = xColorimetry.XYZillumCIE(w);
		// A threshold of 0 keeps every optimal colour.
		xColorimetry[] all = xColorimetry.makeOptCols(w, 0.);
		// One black, one white, and for each of n start wavelengths each block length 1..n-1,
		// which gives n(n-1) + 2 colours.
		assertEquals(n * (n - 1) + 2, all.length);
		assertCol(new double[] { 0, 0, 0 }, all[0], 0);
		assertCol(new double[] { white.get(0), white.get(1), white.get(2) }, all[all.length - 1], 1e-9);
		for (xColorimetry c : all)
			for (int j = 0; j < 3; j++)
				assertTrue(c.get(j) >= -1e-9 && c.get(j) <= white.get(j) + 1e-9, c.toString());
		// a block and the block of the remaining wavelengths add up to white
		assertCol(new double[] { white.get(0), white.get(1), white.get(2) }, all[1].add(all[1 + (n - 2) * n + 1]), 1e-9);
		// A threshold of 0.05 thins the list. The loop then requires consecutive kept colours,
		// from index 2 to the one before last, to differ by at least 5 in deltaE1976.
		xColorimetry[] few = xColorimetry.makeOptCols(w, 0.05);
		assertTrue(few.length < all.length - 300, "" + few.length);
		for (int i = 2; i < few.length - 1; i++)
			assertTrue(few[i].deltaE1976(few[i - 1]) >= 5 - 1e-9);
	}

	@Test
	void any2anyConvertsInPlaceOrRefuses() {
		xColorimetry[] c = { new xColorimetry(255, 0, 0, "sRGB"), new xColorimetry(10, 200, 30, "sRGB") };
		xColorimetry[] lab = xColorimetry.any2any(c, "D65", "sRGB", "Lab", 0, 0);
		// any2any converts the given array in place and returns that same array object.
		assertTrue(lab == c);
		assertCol(new double[] { 53.24, 80.09, 67.20 }, lab[0], 0.03);
		xColorimetry[] back = xColorimetry.any2any(lab, "D65", "Lab", "sRGB", 0, 0);
		assertCol(new double[] { 10, 200, 30 }, back[1], 0.05);
		// Pure red in HSV has hue 0, saturation 1 and value 255.
		assertCol(new double[] { 0, 1, 255 }, xColorimetry.any2any(
			new xColorimetry[] { new xColorimetry(255, 0, 0, "sRGB") }, "D65", "sRGB", "HSV", 0, 0)[0], 1e-9);
		// Lch both ways under the given illuminant
		xColorimetry[] lch = xColorimetry.any2any(new xColorimetry[] { new xColorimetry(10, 200, 30, "sRGB") }, "D50", "sRGB", "Lch", 0, 0);
		// The expected Lch is built with a D50 white computed from 1 nm weights over 340..830. A
		// tolerance of 1e-9 therefore requires any2any to use that same white.
		xColorimetry d50 = xColorimetry.XYZillumCIE(xColorimetry.lightIllumWeightsXYZ(340, 830, 1, "D50"));
		xColorimetry exp = new xColorimetry(10, 200, 30, "sRGB").sRGB2XYZ().XYZ2Lab(d50).Lab2Lch();
		assertCol(new double[] { exp.get(0), exp.get(1), exp.get(2) }, lch[0], 1e-9);
		assertCol(new double[] { 10, 200, 30 }, xColorimetry.any2any(lch, "D50", "Lch", "sRGB", 0, 0)[0], 1e-9);
		// A target type that any2any does not handle raises IllegalArgumentException instead of
		// returning a result.
		assertThrows(IllegalArgumentException.class,
			() -> xColorimetry.any2any(new xColorimetry[] { new xColorimetry(1, 1, 1, "XYZ") }, "D65", "XYZ", "CMYK", 0, 0));
	}

	@Test
	void munsellRenotationFileGivesMunsellLabAndLab(@TempDir Path tmp) throws Exception {
		// The readers find the file named "real" as XDATA/Colorimetry/real.dat.
		Files.createDirectories(tmp.resolve("Colorimetry"));
		// A header line is followed by one row per sample: hue, value, chroma, then x, y, Y.
		Files.write(tmp.resolve("Colorimetry/real.dat"), ("h V C x y Y\n"
			+ "5R 4 14 0.5500 0.3133 12.00\n"
			+ "10RP 6 2 0.3318 0.3093 30.05\n"
			+ "2.5YR 8 4 0.3596 0.3446 59.10\n").getBytes());
		String old = System.getProperty("XDATA");
		System.setProperty("XDATA", tmp.toString());
		try {
			// hvc[0] holds one H, V, C triple per file row, in file order, with the hue letters
			// turned into a number.
			xColorimetry[][] hvc = xColorimetry.readMunsellHVCxyYCols("real");
			assertEquals(3, hvc[0].length);
			assertCol(new double[] { 18, 4, 14 }, hvc[0][0], 1e-9);
			assertCol(new double[] { 0, 6, 2 }, hvc[0][1], 1e-9);
			assertCol(new double[] { 45, 8, 4 }, hvc[0][2], 1e-9);
			xColorimetry[][] ll = xColorimetry.readMunsellLabLabCols("real");
			// V = 4 gives a Munsell lightness of 10 * 4 = 40, and C = 14 gives a chroma radius of
			// 5 * 14 = 70.
			assertEquals(40, ll[0][0].get(0), 1e-9);
			assertEquals(70, Math.hypot(ll[0][0].get(1), ll[0][0].get(2)), 1e-9);
			assertCol(new double[] { 18, 4, 14 }, ll[0][0].MunsellLab2MunsellHVC(), 1e-9);
			// ll[1] holds CIE L* from Y: Y = 12 gives 116 * cbrt(0.12) - 16, about 41.2.
			assertEquals(116 * Math.cbrt(0.12) - 16, ll[1][0].get(0), 1e-9);
		} finally {
			// Clears XDATA if it was unset before, and otherwise puts back its old value.
			if (old == null) System.clearProperty("XDATA"); else System.setProperty("XDATA", old);
		}
	}
}
