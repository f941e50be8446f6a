package xjava.polyfit;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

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
		for (double y = 0; y < my - 1; y += 0.7)
			for (double x = 0; x < mx - 1; x += 0.6)
				assertEquals(q(x, y), pf.funcVal(ima, mx, x, y), 1e-8);
		xPolyfit2Df pff = new xPolyfit2Df(5, 3, false);
		float[] imaf = new float[ima.length];
		for (int i = 0; i < ima.length; i++) imaf[i] = (float)ima[i];
		assertEquals(q(3.3, 4.6), pff.funcVal(imaf, mx, 3.3, 4.6), 1e-3);
	}

	private static double q(double x, double y) {
		return 2 + 0.5 * x - 0.25 * y + 0.125 * x * x + 0.0625 * x * y - 0.03 * y * y;
	}
}
