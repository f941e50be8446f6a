package xjava.polyfit;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import xjava.file.xImageVolIO;
import xjava.matrix.xMatrix;

class xTransformFuncTest {

	@TempDir
	Path tmp;

	/**
	 * Width and height differ, so a swap of the two sizes fails the size check in run.
	 */
	private static final int MX = 24, MY = 20;

	/** a smooth blob, 8 bit */
	private static int blob(double x, double y) {
		// The peak of 220 sits at (9, 8) and the values fall toward 20, so every value fits in 8
		// bits.
		return (int)Math.round(20 + 200 * Math.exp(-((x - 9) * (x - 9) + (y - 8) * (y - 8)) / 18.));
	}

	/**
	 * The blob is written to in.tif, then main gets "-i in -o out" followed by the options. The
	 * result must keep the input size.
	 */
	private int[] run(String... opts) {
		String in = tmp.resolve("in.tif").toString(), out = tmp.resolve("out.tif").toString();
		int[] ima = new int[MX * MY];
		for (int y = 0; y < MY; y++)
			for (int x = 0; x < MX; x++) ima[x + y * MX] = blob(x, y);
		xImageVolIO.writeIma(in, ima, MX, MY);
		String[] args = new String[opts.length + 4];
		System.arraycopy(new String[] {"-i", in, "-o", out}, 0, args, 0, 4);
		System.arraycopy(opts, 0, args, 4, opts.length);
		xTransformFunc.main(args);
		int[][] r = xImageVolIO.readIma(out);
		// readIma gives the pixels at [0] and the sizes at [1].
		assertArrayEquals(new int[] {MX, MY}, r[1]);
		return r[0];
	}

	/** Translation by (5, 3): pixel (x, y) gets the value from (x-5, y-3); uncovered pixels get the border mean. */
	@Test
	void translatesImageByTheAmountAsked() {
		int[] out = run("-t", "5", "3");
		// The loops start at 5 and 3 because smaller x or y would read from outside the image. The
		// tolerance of 1 allows for rounding to integers.
		for (int y = 3; y < MY; y++)
			for (int x = 5; x < MX; x++) assertEquals(blob(x - 5, y - 3), out[x + y * MX], 1, "at " + x + "," + y);
		// Pixel (MX-1, 2) has y < 3, so it is uncovered like pixel 0 and must get the same border
		// mean.
		assertEquals(out[0], out[MX - 1 + 2 * MX]);
	}

	/** Rotation by 90 degrees about (12, 10): pixel (x, y) takes the value from (12 - (y - 10), 10 + (x - 12)). */
	@Test
	void rotatesImageByTheAngleAsked() {
		int[] out = run("-r", "90", "-z", "12", "10");
		// For y in 4..15 the source x is 22 - y, in 7..18. For x in 4..19 the source y is x - 2,
		// in 2..17. Both stay inside the 24 x 20 image.
		for (int y = 4; y < 16; y++)
			for (int x = 4; x < 20; x++)
				assertEquals(blob(12 - (y - 10), 10 + (x - 12)), out[x + y * MX], 1, "at " + x + "," + y);
	}

	/** The float program xTransformFuncF translates a 32-bit image the same way. */
	@Test
	void floatProgramTranslatesFloatImage() {
		String in = tmp.resolve("inf.tif").toString(), out = tmp.resolve("outf.tif").toString();
		float[] ima = new float[MX * MY];
		for (int y = 0; y < MY; y++)
			for (int x = 0; x < MX; x++) ima[x + y * MX] = blob(x, y) / 8f;
		xImageVolIO.writeIma32(in, ima, MX, MY);
		// "-4 2" takes pixel (x, y) from (x + 4, y - 2), so the check stops at MX - 4 and starts
		// at y = 2.
		xTransformFuncF.main(new String[] {"-i", in, "-o", out, "-t", "-4", "2"});
		float[] r = (float[])xImageVolIO.readImaF(out)[0];
		for (int y = 2; y < MY; y++)
			for (int x = 0; x < MX - 4; x++) assertEquals(blob(x + 4, y - 2) / 8f, r[x + y * MX], 1e-3, "at " + x + "," + y);
	}

	/** Sub-pixel shifts of a quadratic ramp are exact with a 3-point, 3-coefficient fit. */
	@Test
	void fractionalTranslationInterpolates() {
		double[] ramp = new double[10 * 6];
		for (int y = 0; y < 6; y++)
			for (int x = 0; x < 10; x++) ramp[x + y * 10] = 0.5 * x * x + 2 * y;
		double[] t = xTransformFunc.translate(10, 6, ramp, 0.25, -0.5, null, new xPolyfit2D(3, 3, false));
		// With x >= 1 and y < 5, the source point (x - 0.25, y + 0.5) stays in the 10 x 6 grid. At
		// (1, 0) the expected value is 0.5 * 0.5625 + 1 = 1.28125.
		for (int y = 0; y < 5; y++)
			for (int x = 1; x < 10; x++)
				assertEquals(0.5 * (x - 0.25) * (x - 0.25) + 2 * (y + 0.5), t[x + y * 10], 1e-9);
	}

	/** A volume resampled with only x and y sizes keeps its depth. */
	@Test
	void resamplingAVolumeInXAndYKeepsItsDepth() {
		File dir = tmp.resolve("vol").toFile(), out = tmp.resolve("res").toFile();
		dir.mkdir();
		out.mkdir();
		int[] ima = new int[MX * MY];
		for (int y = 0; y < MY; y++)
			for (int x = 0; x < MX; x++) ima[x + y * MX] = blob(x, y);
		for (int z = 0; z < 4; z++) xImageVolIO.writeIma(new File(dir, "s000" + z + ".tif").getPath(), ima, MX, MY);
		// "-n 12 10" gives only x and y sizes. The 4 slices must come through unchanged in number.
		xTransformFunc.main(new String[] {"-i", dir.getPath(), "-o", out.getPath(), "-n", "12", "10"});
		Object[] vol = xImageVolIO.readVol(out.getPath(), 'd', false);
		// readVol holds the x, y and z sizes in its first three entries.
		assertEquals(12, (int)(Integer)vol[0]);
		assertEquals(10, (int)(Integer)vol[1]);
		assertEquals(4, (int)(Integer)vol[2]);
	}

	/** A 3D shift along z gives the fill value where it points beyond the volume. */
	@Test
	void matrixShiftOutOfTheVolumeInZGivesTheFill() {
		int n = 6;
		double[] vol = new double[n * n * n];
		for (int k = 0; k < n; k++)
			for (int y = 0; y < n; y++)
				for (int x = 0; x < n; x++) vol[x + y * n + k * n * n] = x + y + k;
		double[] m = new double[16];
		m[0] = m[5] = m[10] = m[15] = 1;
		// With the matrix row-major, m[11] is the z entry of the translation column. Output z = 1
		// reads input z = 4, and z = 4 reads z = 7, beyond the 6 slices.
		m[11] = 3;
		double[] r = xTransformFunc.matmul(n, n, n, vol, new xMatrix(4, 4, m), 3, 3, 3, new double[] {-1}, new xPolyfit3D(3, 2, false));
		assertEquals(2 + 3 + 1 + 3, r[2 + 3 * n + 1 * n * n], 1e-9);
		// A source outside the volume gives the single fill value -1.
		assertEquals(-1, r[2 + 3 * n + 4 * n * n], 1e-9);
		// stretched by 2 in z about z = 3
		r = xTransformFunc.matmul(n, n, n, vol, new xMatrix(3, 3, new double[] {1, 0, 0, 0, 1, 0, 0, 0, 2}), 3, 3, 3, new double[] {-1}, new xPolyfit3D(3, 2, false));
		// A z scale of 2 about z = 3 makes output z = 2 read z = 1, and z = 5 read z = 7, which is
		// outside.
		assertEquals(2 + 3 + 1, r[2 + 3 * n + 2 * n * n], 1e-9);
		assertEquals(-1, r[2 + 3 * n + 5 * n * n], 1e-9);
		// the same in the float version
		float[] fv = new float[vol.length];
		for (int i = 0; i < vol.length; i++) fv[i] = (float)vol[i];
		float[] rf = xTransformFuncF.matmul(n, n, n, fv, new xMatrix(4, 4, m), 3, 3, 3, new float[] {-1}, new xPolyfit3Df(3, 2, false));
		assertEquals(2 + 3 + 1 + 3, rf[2 + 3 * n + 1 * n * n], 1e-4);
		assertEquals(-1, rf[2 + 3 * n + 4 * n * n], 1e-4);
		rf = xTransformFuncF.matmul(n, n, n, fv, new xMatrix(3, 3, new double[] {1, 0, 0, 0, 1, 0, 0, 0, 2}), 3, 3, 3, new float[] {-1}, new xPolyfit3Df(3, 2, false));
		assertEquals(-1, rf[2 + 3 * n + 5 * n * n], 1e-4);
	}

	/** Float data go through the polar transforms as double data do. */
	@Test
	void polarTransformsTakeFloatData() {
		double[] d = new double[MX * MY];
		float[] f = new float[MX * MY];
		// Both arrays hold the same integer values, which convert to float exactly.
		for (int i = 0; i < d.length; i++) f[i] = (float)(d[i] = blob(i % MX, i / MX));
		xPolyfit2D p = new xPolyfit2D(3, 3, false);
		// Given float data, cart2pol returns a double[] as an Object, and it must match the double
		// input to 1e-9.
		assertArrayEquals(xTransformFunc.cart2pol(MX, MY, 16, 12, 9, 8, d, null, p),
				(double[])xTransformFunc.cart2pol(MX, MY, 16, 12, 9, 8, f, null, p), 1e-9);
		assertArrayEquals(xTransformFunc.pol2cart(MX, MY, 16, 12, 9, 8, d, null, p),
				(double[])xTransformFunc.pol2cart(MX, MY, 16, 12, 9, 8, f, null, p), 1e-9);
	}

	/** Cylindrical transforms of a volume: with a fill for the 3D fit, and back to a larger size. */
	@Test
	void cylindricalTransformsOfAVolume() {
		int nx = 8, ny = 8, nz = 5;
		double[] vol = new double[nx * ny * nz];
		// With a constant 7, every sample inside is 7 and every sample outside is the fill -1.
		for (int i = 0; i < vol.length; i++) vol[i] = 7;
		double[] cyl = xTransformFunc.cart2cyl(nx, ny, nz, 6, 10, 4, 4, vol, new double[] {-1}, new xPolyfit3D(3, 2, false));
		// The output has 6 x 10 samples per slice, over all nz slices.
		assertEquals(6 * 10 * nz, cyl.length);
		for (double v : cyl) assertTrue(v == -1 || Math.abs(v - 7) < 1e-9, "" + v);
		// The first sample has to be a real value, not the fill.
		assertEquals(7, cyl[0], 1e-9);
		// This maps back to 12 x 12, larger than the 8 x 8 it came from.
		double[] cart = xTransformFunc.cyl2cart(6, 10, 12, 12, nz, 6, 6, cyl, new xPolyfit2D(3, 2, false));
		assertEquals(12 * 12 * nz, cart.length);
	}

	/** The float program resamples a volume in x and y only and keeps its depth. */
	@Test
	void floatProgramResamplingAVolumeInXAndYKeepsItsDepth() {
		File dir = tmp.resolve("volf").toFile(), out = tmp.resolve("resf").toFile();
		dir.mkdir();
		out.mkdir();
		float[] ima = new float[MX * MY];
		for (int y = 0; y < MY; y++)
			for (int x = 0; x < MX; x++) ima[x + y * MX] = blob(x, y) / 8f;
		for (int z = 0; z < 4; z++) xImageVolIO.writeIma32(new File(dir, "s000" + z + ".tif").getPath(), ima, MX, MY);
		xTransformFuncF.main(new String[] {"-i", dir.getPath(), "-o", out.getPath(), "-n", "12", "10"});
		Object[] vol = xImageVolIO.readVol(out.getPath(), 'd', false);
		assertEquals(12, (int)(Integer)vol[0]);
		assertEquals(10, (int)(Integer)vol[1]);
		assertEquals(4, (int)(Integer)vol[2]);
	}

	/** Fewer positions than data values: each position inside the data is interpolated. */
	@Test
	void floatInterpolationWithAFillCoversTheWholeData() {
		float[] line = new float[10];
		for (int i = 0; i < 10; i++) line[i] = 3 * i;
		// The data are 3i: 1.5 gives 4.5 and 7.25 gives 21.75. Position 12 lies beyond the 10
		// values, so it gets the fill -1.
		float[] r = xTransformFuncF.interpolate(line, new double[] {1.5, 7.25, 12}, new float[] {-1}, new xPolyfit1Df(3, 2));
		assertArrayEquals(new float[] {4.5f, 21.75f, -1}, r, 1e-4f);
	}

	/** The 3D fit with a fill in the float cylindrical transform. */
	@Test
	void floatCylindricalTransformWithAFillFor3DFit() {
		int nx = 8, ny = 8, nz = 5;
		float[] vol = new float[nx * ny * nz];
		java.util.Arrays.fill(vol, 7);
		float[] cyl = xTransformFuncF.cart2cyl(nx, ny, nz, 6, 10, 4, 4, vol, new float[] {-1}, new xPolyfit3Df(3, 2, false));
		assertEquals(6 * 10 * nz, cyl.length);
		for (float v : cyl) assertTrue(v == -1 || Math.abs(v - 7) < 1e-4, "" + v);
		assertEquals(7, cyl[0], 1e-4);
	}

	/** Extending a surface to a volume whose depth does not divide its edges maps as the double version does. */
	@Test
	void floatExtensionTo3DScalesDepthLikeTheDoubleOne() {
		int x = 7, y = 5, z = 2;
		double[] d = new double[x * y];
		float[] f = new float[x * y];
		// The values are x² + 2y, which a 3-point, 3-coefficient fit holds exactly. Float rounding
		// needs the 1e-3 tolerance.
		for (int i = 0; i < d.length; i++) f[i] = (float)(d[i] = (i % x) * (i % x) + 2 * (i / x));
		for (int mode : new int[] {0, 1, 3}) {
			double[] rd = xTransformFunc.extend2D3D(x, y, z, 3, 2, d, new xPolyfit2D(3, 3, false), mode);
			float[] rf = xTransformFuncF.extend2D3D(x, y, z, 3, 2, f, new xPolyfit2Df(3, 3, false), mode);
			for (int i = 0; i < rd.length; i++) assertEquals(rd[i], rf[i], 1e-3, "mode " + mode + " at " + i);
		}
	}
}
