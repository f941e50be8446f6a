/*
 * Writes small PNG slice stacks of pore shapes into a temporary directory, runs xzNetwork.main on
 * them with standard output captured, and checks the printed report by substrings or regular
 * expressions. Each test builds its input first. Only the refusal test chains runs: a network file
 * written with -f becomes the next input.
 */
package xjava.topology;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** xzNetwork on a 20^3 stack holding an H of pores: two upright tubes joined by a crossbar. */
class xzNetworkTest {

	static String stack(Path dir) throws Exception {
		int n = 20;
		for (int z = 0; z < n; z++) {
			BufferedImage img = new BufferedImage(n, n, BufferedImage.TYPE_BYTE_GRAY);
			for (int y = 0; y < n; y++)
				for (int x = 0; x < n; x++) {
					// Each tube disc keeps the offsets whose squares sum to at most 4, which is 13
					// pixels: the centre, 4 at distance 1, 4 diagonals and 4 at distance 2. The x
					// = 14 tube starts at z = 4, so it is shorter than the x = 6 tube, which spans
					// all 20 slices.
					boolean pore = (x - 6) * (x - 6) + (y - 10) * (y - 10) <= 4.5
							|| (x - 14) * (x - 14) + (y - 10) * (y - 10) <= 4.5 && z >= 4
							|| 6 <= x && x <= 14 && (y - 10) * (y - 10) + (z - 10) * (z - 10) <= 4.5;
					img.getRaster().setSample(x, y, 0, pore ? 255 : 0);
				}
			// Zero-padded names keep the slice files in z order when they are sorted by name.
			ImageIO.write(img, "png", dir.resolve(String.format("s%03d.png", z)).toFile());
		}
		return dir.toString();
	}

	/**
	 * System.out is restored in finally, so a throwing main does not leave later output going into
	 * this buffer.
	 */
	static String run(String... args) {
		PrintStream old = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf));
		try {
			xzNetwork.main(args);
		} finally {
			System.setOut(old);
		}
		return buf.toString();
	}

	@Test
	void networkOfTheHAndItsSpiceNetlist(@TempDir Path dir) throws Exception {
		String vol = stack(dir);
		String out = run("-o", vol, "-m", "0", "-t", "0", "-n");
		assertTrue(out.contains("Number of nodes: 6.0"), out);
		assertTrue(out.contains("Number of branches: 5.0"));
		// four branches run upright, the crossbar along x
		assertTrue(out.contains("# branches in xyz-direction:                (1.0, 0.0, 4.0)"));

		out = run("-o", vol, "-m", "4", "-t", "0", "-n");
		// the foot of the long tube is grounded, both tube tops are fed by V1
		assertTrue(out.contains("# bottom nodes: 1, # top nodes: 2"));
		// Counts lines that begin with R, one digit and a space, so only the names R0 to R9 can
		// match.
		Matcher m = Pattern.compile("\\nR\\d ").matcher(out);
		int anz = 0;
		while (m.find())
			anz++;
		assertEquals(5, anz);
		assertTrue(out.contains("\n.save I(V1)"));
	}

	@Test
	void poresSplitIntoTheBranchesKeepTheirVolume(@TempDir Path dir) throws Exception {
		String out = run("-o", stack(dir), "-m", "3", "-t", "0", "-n");
		double sum = 0;
		int rows = 0;
		Matcher m = Pattern.compile("\\n\\s*\\d+\\s+([0-9.]+)\\s+([0-9.]+)").matcher(out);
		while (m.find()) {
			sum += Double.parseDouble(m.group(1));
			rows++;
		}
		assertEquals(5, rows);
		// 527 is the H's pore voxel count: 260 for the long tube, 208 for the short one and 117
		// for the crossbar, less the 58 it shares with the tubes (13 + 11 + 5 at each end).
		assertEquals(527, sum, 1e-9);
	}

	@Test
	void aSingleBranchIsPrintedWithItsIndex(@TempDir Path dir) throws Exception {
		// -sl 100 leaves the crossbar of the H alone
		String out = run("-o", stack(dir), "-m", "1", "-t", "0", "-n", "-sl", "100");
		assertTrue(Pattern.compile("\\n0 +5\\.0 ").matcher(out).find(), out);
	}

	@Test
	void splittingPoresOfANetworkFileIsRefused(@TempDir Path dir) throws Exception {
		String net = dir.resolve("net.txt").toString();
		run("-o", stack(dir), "-m", "0", "-t", "0", "-n", "-f", net);
		// Mode 2 on the file written just above must print the refusal.
		String out = run("-o", net, "-m", "2");
		assertTrue(out.contains("error xzNetwork: modes 2 and 3"), out);
	}

	@Test
	void statisticsOfAPlusPrintWholeValues(@TempDir Path dir) throws Exception {
		// a plus of two 3x3 tubes crossing in the middle of a 21^3 stack: four equal branches
		int n = 21;
		for (int z = 0; z < n; z++) {
			BufferedImage img = new BufferedImage(n, n, BufferedImage.TYPE_BYTE_GRAY);
			for (int y = 0; y < n; y++)
				for (int x = 0; x < n; x++)
					if (Math.abs(z - 10) <= 1 && (Math.abs(y - 10) <= 1 || Math.abs(x - 10) <= 1))
						img.getRaster().setSample(x, y, 0, 255);
			ImageIO.write(img, "png", dir.resolve(String.format("s%03d.png", z)).toFile());
		}
		String out = run("-o", dir.toString(), "-m", "0", "-t", "0", "-n");
		// equal branches: the mean is printed as whole as the minimum beside it
		Matcher m = Pattern.compile("(Branch cross sectional area|Volume cylinder):\\s+(\\S+)\\s+0\\.0\\s+(\\S+)").matcher(out);
		for (int i = 0; i < 2; i++) {
			assertTrue(m.find(), out);
			// The values are compared as strings, so the mean must also be printed in the same
			// format as the minimum.
			assertEquals(m.group(3), m.group(2), out);
		}
	}
}
