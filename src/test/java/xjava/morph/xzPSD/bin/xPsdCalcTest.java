package xjava.morph.xzPSD.bin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The statistics of the discrete and the continuous PSD as written to the result file. */
class xPsdCalcTest {

	/** mx x my mask with square pores {x, y, side}. */
	static boolean[] pores(int mx, int my, int[]... sq) {
		boolean[] m = new boolean[mx * my];
		// Each square starts at {x, y} with the given side; true marks a pore.
		for (int[] s : sq) for (int y = s[1]; y < s[1] + s[2]; y++) for (int x = s[0]; x < s[0] + s[2]; x++) m[x + y * mx] = true;
		return m;
	}

	/** The value of the header line that starts with "# " + label. */
	static double val(String txt, String label) {
		// The value after the first ':' is read; NaN if no line carries the label.
		for (String l : txt.split("\n")) if (l.startsWith("# " + label)) return Double.parseDouble(l.substring(l.indexOf(':') + 1).trim());
		return Double.NaN;
	}

	static String discrete(Path dir, int mx, int my, boolean[] m, int borderCorr) throws Exception {
		Path f = dir.resolve("d" + borderCorr + ".txt");
		xPsdCalc.calcClassPSD2D("p.png", mx, my, m, 1, 1, 1, borderCorr, f.toString(), null, null);
		return Files.readString(f);
	}

	@Test
	void meanAndStdDevLeaveOutTheBorderPores(@TempDir Path dir) throws Exception {
		// a 3 x 3 pore inside, a 2 x 2 pore in the corner, which borderCorr 1 leaves out
		String txt = discrete(dir, 10, 10, pores(10, 10, new int[] {4, 4, 3}, new int[] {0, 0, 2}), 1);
		// Only the inner pore counts. A circle of area 9 has radius sqrt(9 / pi), and a single
		// pore has deviation 0.
		assertEquals(Math.sqrt(9 / Math.PI), val(txt, "Mean pore radius"), 1e-9, txt);
		assertEquals(0, val(txt, "Std.dev. pore radius"), 1e-9, txt);
	}

	@Test
	void weightedStdDevIsTheAreaWeightedDeviation(@TempDir Path dir) throws Exception {
		// pores of area 9 and 25: classes 1 and 2, weighted mean 59/34
		boolean[] m = pores(14, 8, new int[] {1, 1, 3}, new int[] {7, 1, 5});
		String txt = discrete(dir, 14, 8, m, 0);
		// The weighted mean is (9 * 1 + 25 * 2) / 34 = 59 / 34.
		double mean = 59 / 34., std = Math.sqrt((9 * Math.pow(1 - mean, 2) + 25 * Math.pow(2 - mean, 2)) / 34);
		assertEquals(std, val(txt, "Weighted Std.dev."), 1e-9, txt);
		// the continuous PSD of the same pores: areas 9 and 25 at radii 2 and 3, the same deviation
		Path f = dir.resolve("c.txt");
		xPsdCalc.calcPSD("p.png", 14, 8, m, 1, 1, 1, f.toString(), null, null);
		assertEquals(std, val(Files.readString(f), "Std.dev. pore radius"), 1e-9);
	}
}
