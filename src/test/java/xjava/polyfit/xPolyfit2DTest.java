package xjava.polyfit;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.time.Duration;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import xjava.file.xImageVolIO;

class xPolyfit2DTest {

	@TempDir
	Path tmp;

	/** The program fits a plane through a 16-bit gradient image and writes it resampled to twice the size. */
	@Test
	void mainFitsPlaneToGradientImage() {
		int mx = 21, my = 15;
		int[] grad = new int[mx * my];
		for (int y = 0; y < my; y++)
			for (int x = 0; x < mx; x++) grad[x + y * mx] = 1000 + 30 * x + 20 * y;
		String in = tmp.resolve("grad.tif").toString(), out = tmp.resolve("fit.tif").toString();
		xImageVolIO.writeIma16(in, grad, mx, my);

		xPolyfit2D.main(new String[] {"-i", in, "-o", out, "-g", "3", "-n", "5", "-m", "42", "30"});

		Object[] fit = xImageVolIO.readImaD(out);
		// 42 x 30 is twice 21 x 15.
		assertArrayEquals(new int[] {42, 30}, (int[])fit[1]);
		double[] v = (double[])fit[0];
		for (int y = 0; y < 30; y++)
			for (int x = 0; x < 42; x++)
				assertEquals(1000 + 30 * x / 2. + 20 * y / 2., v[x + y * 42], 1., "at " + x + "," + y);
	}

	/** A quadratic surface lies in the span of a degree-2 fit, so it comes back exactly, also near the borders. */
	@Test
	void quadraticSurfaceIsReproducedEverywhere() {
		int mx = 9, my = 8;
		double[] ima = new double[mx * my];
		for (int y = 0; y < my; y++)
			for (int x = 0; x < mx; x++) ima[x + y * mx] = q(x, y);
		xPolyfit2D pf = new xPolyfit2D(5, 3, false);
		// The steps 0.7 and 0.6 land between pixels, and the loops stop below mx - 1 and my - 1.
		for (double y = 0; y < my - 1; y += 0.7)
			for (double x = 0; x < mx - 1; x += 0.6)
				assertEquals(q(x, y), pf.funcVal(ima, mx, x, y), 1e-8);
		xPolyfit2Df pff = new xPolyfit2Df(5, 3, false);
		float[] imaf = new float[ima.length];
		for (int i = 0; i < ima.length; i++) imaf[i] = (float)ima[i];
		// The float version gets the looser tolerance 1e-3.
		assertEquals(q(3.3, 4.6), pff.funcVal(imaf, mx, 3.3, 4.6), 1e-3);
	}

	/** Near the left and top border a periodic fit takes its window from the other side, and still gives the value at (x, y). */
	@Test
	void periodicFitNearTheBorderGivesTheLocalValue() {
		int mx = 32, my = 24;
		double[] ima = new double[mx * my];
		for (int y = 0; y < my; y++)
			for (int x = 0; x < mx; x++) ima[x + y * mx] = 10 * Math.cos(2 * Math.PI * x / mx) + 5 * Math.sin(2 * Math.PI * y / my);
		xPolyfit2D pf = new xPolyfit2D(5, 4, false);
		double x = 0.3, y = 0.4, v = 10 * Math.cos(2 * Math.PI * x / mx) + 5 * Math.sin(2 * Math.PI * y / my);
		assertEquals(v, pf.funcVal(ima, mx, my, x, y, true, true), 0.05);
		// y = 6 is far from the top border, so only x wraps.
		assertEquals(10 * Math.cos(2 * Math.PI * x / mx) + 5 * Math.sin(2 * Math.PI * 6 / my), pf.funcVal(ima, mx, my, x, 6, true, false), 0.05);
		// x = 9 is far from the left border, so only y wraps.
		assertEquals(10 * Math.cos(2 * Math.PI * 9 / mx) + 5 * Math.sin(2 * Math.PI * y / my), pf.funcVal(ima, mx, my, 9, y, false, true), 0.05);
	}

	/** The same for the float fit with the image wrapped around. */
	@Test
	void surroundFitNearTheBorderGivesTheLocalValue() {
		int mx = 32, my = 24;
		float[] ima = new float[mx * my];
		for (int y = 0; y < my; y++)
			for (int x = 0; x < mx; x++) ima[x + y * mx] = (float)(10 * Math.cos(2 * Math.PI * x / mx) + 5 * Math.sin(2 * Math.PI * y / my));
		xPolyfit2Df pf = new xPolyfit2Df(5, 4, false);
		double x = 0.3, y = 0.4;
		assertEquals(10 * Math.cos(2 * Math.PI * x / mx) + 5 * Math.sin(2 * Math.PI * y / my), pf.funcVal(ima, mx, my, x, y, true, true), 0.05);
		assertEquals(10 * Math.cos(2 * Math.PI * x / mx) + 5 * Math.sin(2 * Math.PI * 6 / my), pf.funcVal(ima, mx, my, x, 6, true, false), 0.05);
		assertEquals(10 * Math.cos(2 * Math.PI * 9 / mx) + 5 * Math.sin(2 * Math.PI * y / my), pf.funcVal(ima, mx, my, 9, y, false, true), 0.05);
	}

	/** With the truncated degree some masks are all zero; printing them ends. */
	@Test
	void masksOfTheTruncatedDegreePrint() {
		// The preemptive timeout ends the test if printing never returns.
		String s = assertTimeoutPreemptively(Duration.ofSeconds(10), () -> new xPolyfit2D(3, 2, true).printFaltMask());
		assertTrue(s.contains("| 0 0 0 | / 1"), s);
	}

	private static double q(double x, double y) {
		return 2 + 0.5 * x - 0.25 * y + 0.125 * x * x + 0.0625 * x * y - 0.03 * y * y;
	}
}
