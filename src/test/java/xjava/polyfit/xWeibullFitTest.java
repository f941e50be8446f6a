/*
 * Writes x and Weibull values to a temp file, runs xWeibullFit's command-line main on it and reads
 * the fitted parameters from the captured standard output. Each result is found as the number
 * after the first line that starts with its label, such as "alfa:".
 */
package xjava.polyfit;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class xWeibullFitTest {

	@TempDir
	Path tmp;

	/**
	 * When no line starts with the key, the test fails with the whole output in the message.
	 */
	private static double value(String out, String key) {
		for (String l : out.split("\\R")) if (l.startsWith(key)) return Double.parseDouble(l.substring(key.length()).trim());
		throw new AssertionError(key + " not in " + out);
	}

	private static String run(String... args) {
		PrintStream old = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// Standard output goes into the buffer only while main runs; the finally block restores it
		// even if main throws.
		System.setOut(new PrintStream(buf, true));
		try {
			xWeibullFit.main(args);
		} finally {
			System.setOut(old);
		}
		return buf.toString();
	}

	/** Data made from cc=80, alfa=1.7, beta=3 give these parameters back with a square error near 0. */
	@Test
	void mainFitsWeibullData() throws Exception {
		StringBuilder sb = new StringBuilder();
		for (int i = 1; i <= 20; i++) {
			double x = 0.5 * i;
			// Locale.ROOT writes the numbers with a dot whatever the default locale is; the 20
			// rows run from x = 0.5 to 10 in steps of 0.5.
			sb.append(String.format(Locale.ROOT, "%e\t%e%n", x, xWeibullFit.weibull(80, 1.7, 3, x)));
		}
		Path data = tmp.resolve("w.txt");
		Files.writeString(data, sb.toString());
		String out = run("-i", data.toString(), "-v", "1");
		assertEquals(80, value(out, "cc:"), 0.01, out);
		assertEquals(1.7, value(out, "alfa:"), 0.001, out);
		assertEquals(3, value(out, "beta:"), 0.001, out);
		assertEquals(0, value(out, "Minimum square error:"), 1e-6, out);
	}

	/** With -c the bins of a Weibull histogram (alfa=2, beta=3) add up to the survival curve and fit back. */
	@Test
	void mainCumulatesAHistogram() throws Exception {
		StringBuilder sb = new StringBuilder();
		for (int i = 1; i <= 20; i++) {
			double x = 0.5 * i;
			// Each row holds the drop of the curve over one step, for example the value at x = 0.5
			// minus the value at x = 1.0.
			sb.append(String.format(Locale.ROOT, "%e\t%e%n", x, xWeibullFit.weibull(100, 2, 3, x) - xWeibullFit.weibull(100, 2, 3, x + 0.5)));
		}
		Path data = tmp.resolve("h.txt");
		Files.writeString(data, sb.toString());
		String out = run("-i", data.toString(), "-c", "-v", "1");
		// The tolerance is looser here than in the fit of the plain curve.
		assertEquals(2, value(out, "alfa:"), 0.01, out);
		assertEquals(3, value(out, "beta:"), 0.01, out);
	}
}
