package xjava.xDiverse.Brennstoffzelle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Three phases in quarters of a 12^3 volume meet along one upright line. */
class xTriplePhaseTest {

	/**
	 * The gray value of the voxel at x, y, z.
	 */
	interface Phase {
		int at(int x, int y, int z);
	}

	/** The program, with the options more, on a 12^3 volume of the given phases; the text it writes. */
	private static String run(Path dir, Phase phase, String... more) throws Exception {
		Path in = Files.createDirectory(dir.resolve("in")), out = Files.createDirectory(dir.resolve("out"));
		for (int z = 0; z < 12; z++) {
			BufferedImage img = new BufferedImage(12, 12, BufferedImage.TYPE_BYTE_GRAY);
			for (int y = 0; y < 12; y++)
				for (int x = 0; x < 12; x++)
					img.getRaster().setSample(x, y, 0, phase.at(x, y, z));
			// Slices are named t000 to t011 so that they sort in z order.
			ImageIO.write(img, "png", in.resolve(String.format("t%03d.png", z)).toFile());
		}
		// -i and -o come first, with the extra options appended after them.
		String[] args = Arrays.copyOf(new String[] {"-i", in.toString(), "-o", out.toString()}, 4 + more.length);
		System.arraycopy(more, 0, args, 4, more.length);
		xTriplePhase.main(args);
		return new String(Files.readAllBytes(out.resolve("xTriplePhase3D.txt")));
	}

	@Test
	void interfacesAndTriplePhaseLineOfAVolume(@TempDir Path dir) throws Exception {
		// y >= 6 is gray 200, and the lower half splits at x = 6 into 0 and 100, so the three
		// phases meet along x = 6, y = 6.
		String txt = run(dir, (x, y, z) -> y >= 6 ? 200 : (x < 6 ? 0 : 100), "-z");
		// each pair of phases shares a 6 x 12 wall of voxel faces
		for (String p : new String[] {"0 <--> 1", "0 <--> 2", "1 <--> 2"})
			assertTrue(txt.matches("(?s).*interface of phases " + p + ": +#voxels +\\d+, #surfaces +72\\R.*"), txt);
		// 48 = 2 x 2 x 12, the voxels round the meeting line.
		assertTrue(txt.matches("(?s).*No\\. 0: +48 .*"));
		// the 2 x 2 x 12 line thins to a line of 10 to 11 voxel steps, not eaten from its ends
		assertTrue(txt.matches("(?s).*total length of skeletonized TPB's: +1[01]\\.0\\R.*"), txt);
	}

	@Test
	void percolationTableOfFivePhases(@TempDir Path dir) throws Exception {
		// Five gray values, 0, 50, 100, 150 and 200, give phases 1 to 5.
		String txt = run(dir, (x, y, z) -> y < 6 ? (x < 6 ? 0 : 50) : (x < 6 ? 100 : (z < 6 ? 150 : 200)), "-z", "-s", "0:4");
		assertTrue(txt.contains("percolations of phases 1 to 5"), txt);
	}

	@Test
	void neighbourhood26HasNoZeroOffsets() {
		// On a 10^3 volume the 26 offsets must all differ and none may be 0, so no voxel counts
		// itself.
		int[] off = xTriplePhase.createNeighbours(10, 10, 10, 26)[0];
		assertEquals(26, Arrays.stream(off).distinct().count());
		assertTrue(Arrays.stream(off).noneMatch(o -> o == 0));
	}
}
