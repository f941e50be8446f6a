package xjava.fft;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import xjava.file.xImageVolIO;

class xFFTTest {

	@TempDir
	Path tmp;

	private static double[][] random(int n, long seed) {
		Random r = new Random(seed);
		double[][] x = new double[2][n];
		for (int i = 0; i < n; i++) {
			x[0][i] = 100 * r.nextDouble() - 50;
			x[1][i] = 100 * r.nextDouble() - 50;
		}
		return x;
	}

	@Test
	void roundTripsReturnTheInput() {
		double[][] x = random(16 * 8, 1);
		// Forward then inverse must return both the real and imaginary parts to within 1e-9.
		double[][] back = xFFT.ifft_2d(xFFT.fft_2d(x, 16, 8), 16, 8);
		assertArrayEquals(x[0], back[0], 1e-9);
		assertArrayEquals(x[1], back[1], 1e-9);

		double[][] v = random(4 * 8 * 2, 2);
		double[][] backv = xFFT.ifft_3d(xFFT.fft_3d(v, 4, 8, 2), 4, 8, 2);
		assertArrayEquals(v[0], backv[0], 1e-9);
		assertArrayEquals(v[1], backv[1], 1e-9);
	}

	/** The transform is unitary: a constant c over N samples gives c*sqrt(N) at frequency 0 and nothing elsewhere. */
	@Test
	void constantGoesToZeroFrequencyWithUnitaryScale() {
		double[][] c = new double[2][8 * 4];
		java.util.Arrays.fill(c[0], 3.);
		double[][] f = xFFT.fft_2d(c, 8, 4);
		// N = 8 * 4 = 32, so the zero-frequency value is 3 * sqrt(32), about 16.97.
		assertEquals(3. * Math.sqrt(32), f[0][0], 1e-9);
		for (int i = 1; i < 32; i++) assertEquals(0., Math.hypot(f[0][i], f[1][i]), 1e-9);
	}

	/** The cyclic cross correlation through the FFT equals the direct sum. */
	@Test
	void correlationMatchesDirectSum() {
		double[] x = random(8 * 4, 3)[0], y = random(8 * 4, 4)[0];
		// simprel_2d is the direct sum that the FFT result is compared against.
		assertArrayEquals(xCorrel.simprel_2d(x, y, 8, 4), xCorrel.correl_2d(x, y, 8, 4), 1e-8);
	}

	/** The program pads an image to powers of two and writes the log spectrum with frequency 0 in the centre. */
	@Test
	void mainWritesCentredSpectrum() {
		int mx = 12, my = 7;
		int[] ima = new int[mx * my];
		for (int i = 0; i < ima.length; i++) ima[i] = 100 + (i * 37) % 50;
		String in = tmp.resolve("in.tif").toString();
		xImageVolIO.writeIma(in, ima, mx, my);

		xFFT.main(new String[] {"-i", in, "-o", tmp.toString(), "-p", "f"});

		Object[] out = xImageVolIO.readImaD(tmp.resolve("fin.tif").toString());
		// 12 x 7 is padded to the powers of two 16 x 8.
		assertArrayEquals(new int[] {16, 8}, (int[])out[1]);
		double[] s = (double[])out[0];
		// The centre index 8 + 4 * 16 = 72 holds frequency 0 at 255; every other pixel must stay
		// strictly below it.
		assertEquals(255., s[8 + 4 * 16], 1.);
		for (int i = 0; i < s.length; i++) if (i != 8 + 4 * 16) assertEquals(true, s[i] < 255., "at " + i);
	}
}
