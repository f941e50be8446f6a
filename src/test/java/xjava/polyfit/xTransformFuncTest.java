package xjava.polyfit;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import xjava.file.xImageVolIO;

class xTransformFuncTest {

	@TempDir
	Path tmp;

	private static final int MX = 24, MY = 20;

	/** a smooth blob, 8 bit */
	private static int blob(double x, double y) {
		return (int)Math.round(20 + 200 * Math.exp(-((x - 9) * (x - 9) + (y - 8) * (y - 8)) / 18.));
	}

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
		assertArrayEquals(new int[] {MX, MY}, r[1]);
		return r[0];
	}

	/** Translation by (5, 3): pixel (x, y) gets the value from (x-5, y-3); uncovered pixels get the border mean. */
	@Test
	void translatesImageByTheAmountAsked() {
		int[] out = run("-t", "5", "3");
		for (int y = 3; y < MY; y++)
			for (int x = 5; x < MX; x++) assertEquals(blob(x - 5, y - 3), out[x + y * MX], 1, "at " + x + "," + y);
		assertEquals(out[0], out[MX - 1 + 2 * MX]);
	}

	/** Rotation by 90 degrees about (12, 10): pixel (x, y) takes the value from (12 - (y - 10), 10 + (x - 12)). */
	@Test
	void rotatesImageByTheAngleAsked() {
		int[] out = run("-r", "90", "-z", "12", "10");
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
		for (int y = 0; y < 5; y++)
			for (int x = 1; x < 10; x++)
				assertEquals(0.5 * (x - 0.25) * (x - 0.25) + 2 * (y + 0.5), t[x + y * 10], 1e-9);
	}
}
