package xjava.fft.mixedradix;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import xjava.file.xImageVolIO;

class FFTTest {

	@TempDir
	Path tmp;

	/** The program pads an image to 1024 x 1024 and writes its log spectrum, scaled to 255 at frequency 0. */
	@Test
	void mainWritesSpectrum() {
		int[] ima = new int[10 * 6];
		for (int i = 0; i < ima.length; i++) ima[i] = 50 + (i * 13) % 40;
		String in = tmp.resolve("in.tif").toString();
		xImageVolIO.writeIma(in, ima, 10, 6);

		FFT.main(new String[] {"-i", in, "-o", tmp.toString(), "-p", "f"});

		Object[] out = xImageVolIO.readImaD(tmp.resolve("fin.tif").toString());
		// A 10 x 6 input is padded to 1024 x 1024.
		assertArrayEquals(new int[] {1024, 1024}, (int[])out[1]);
		double[] s = (double[])out[0];
		// log(|F| + 1) scaled so that |F(0, 0)|, the pixel sum, gives 255
		double sum = 0;
		for (int v : ima) sum += v;
		for (int[] uv : new int[][] {{0, 0}, {3, 0}, {0, 5}, {100, 200}, {512, 512}}) {
			double re = 0, im = 0;
			for (int y = 0; y < 6; y++)
				for (int x = 0; x < 10; x++) {
					// Zero padding adds nothing to the sum, so only the 10 x 6 input is summed,
					// but the frequency step is that of the 1024-point grid.
					double a = -2 * Math.PI * (uv[0] * x + uv[1] * y) / 1024.;
					re += ima[x + y * 10] * Math.cos(a);
					im += ima[x + y * 10] * Math.sin(a);
				}
			// One grey level of tolerance; at (0, 0) the value is exactly 255 because |F| equals
			// the pixel sum.
			assertEquals(255 * Math.log(Math.hypot(re, im) + 1) / Math.log(sum + 1), s[uv[0] + uv[1] * 1024], 1., "at " + uv[0] + "," + uv[1]);
		}
	}

	/** An image wider than 1024 is padded to the next power of two in that direction. */
	@Test
	void mainPadsAWideImageFurther() {
		int[] ima = new int[1030 * 2];
		java.util.Arrays.fill(ima, 100);
		String in = tmp.resolve("wide.tif").toString();
		xImageVolIO.writeIma(in, ima, 1030, 2);

		FFT.main(new String[] {"-i", in, "-o", tmp.toString(), "-p", "f"});

		// A width of 1030 goes to the next power of two, 2048, while the height stays at the 1024
		// minimum.
		assertArrayEquals(new int[] {2048, 1024}, (int[])xImageVolIO.readImaD(tmp.resolve("fwide.tif").toString())[1]);
	}

	/** The 2D transform of rows and columns equals the (unnormalised) 2D DFT, and the inverse returns the input. */
	@Test
	void fft2dMatchesDftAndInverts() {
		int mx = 8, my = 4;
		Random r = new Random(5);
		float[] re = new float[mx * my];
		Complex[] c = new Complex[mx * my];
		// re keeps the input because fft2d overwrites c in place.
		for (int i = 0; i < re.length; i++) c[i] = new Complex(re[i] = r.nextInt(20));
		FFT.fft2d(c, mx, my);
		for (int v = 0; v < my; v++)
			for (int u = 0; u < mx; u++) {
				double sr = 0, si = 0;
				for (int y = 0; y < my; y++)
					for (int x = 0; x < mx; x++) {
						double a = -2 * Math.PI * ((double)u * x / mx + (double)v * y / my);
						sr += re[x + y * mx] * Math.cos(a);
						si += re[x + y * mx] * Math.sin(a);
					}
				assertEquals(sr, c[u + v * mx].getReal(), 1e-3, "re " + u + "," + v);
				assertEquals(si, c[u + v * mx].getImag(), 1e-3, "im " + u + "," + v);
			}
		FFT.ifft2d(c, mx, my);
		// The inverse carries the 1/(mx*my) scaling, because the round trip returns the input
		// unscaled.
		for (int i = 0; i < re.length; i++) assertEquals(re[i], c[i].getReal(), 1e-4);
	}

	/** Linear convolution and correlation through the radix-4 (16) and mixed radix (8, 32) transforms equal the direct sums. */
	@Test
	void convolutionAndCorrelationMatchDirectSums() {
		// Padded lengths 2n are 8, 16 and 32, which covers the radix-4 and mixed radix paths.
		for (int n : new int[] {4, 8, 16}) {
			Random r = new Random(n);
			float[] x = new float[n], y = new float[n];
			for (int i = 0; i < n; i++) {
				x[i] = r.nextInt(10);
				y[i] = r.nextInt(10);
			}
			// Linear results of two length-n inputs need 2n - 1 slots; 2n are checked, and the
			// last convolution slot must be zero.
			Complex[] conv = new Complex[2 * n], corr = new Complex[2 * n];
			Convolution.convolve(x, y, conv, n);
			Correlation.correlate(x, y, corr, n);
			for (int k = 0; k < 2 * n; k++) {
				double sc = 0, sr = 0;
				for (int i = 0; i < n; i++) {
					if (k - i >= 0 && k - i < n) sc += x[i] * y[k - i];
					// x lies in the upper half of the padded input, so lag zero is at index n
					int j = (n + i + k) % (2 * n);
					// Only lags that fall on the data half of the padded y add to the sum.
					if (j < n) sr += x[i] * y[j];
				}
				assertEquals(sc, conv[k].getReal(), 1e-3, "conv n=" + n + " k=" + k);
				assertEquals(0., conv[k].getImag(), 1e-3);
				assertEquals(sr, corr[k].getReal(), 1e-3, "corr n=" + n + " k=" + k);
			}
		}
	}
}
