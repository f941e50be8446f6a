package xjava.gauss;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import xjava.file.xImageVolIO;

class xGaussNoiseTest {

	@TempDir
	Path tmp;

	/** A 16-bit image (all 1000) keeps its range under small noise, and an output path naming a new file in a new folder is written as that file. */
	@Test
	void mainWrites16BitNoiseToNamedFile() {
		int[] ima = new int[16];
		Arrays.fill(ima, 1000);
		String in = tmp.resolve("g16.tif").toString();
		xImageVolIO.writeIma16(in, ima, 4, 4);
		String out = tmp.resolve("sub/gn.tif").toString();

		xGaussNoise.main(new String[] {"-i", in, "-o", out, "-s", "1", "-n", "5"});

		int[][] res = xImageVolIO.readIma(out);
		assertArrayEquals(new int[] {4, 4}, res[1]);
		for (int v : res[0]) assertEquals(1000, v, 5);
	}

	/** Two images and an output path that does not exist yet: each result is kept, under the preamble and its own name in that new folder. */
	@Test
	void mainWritesEachOfSeveralImages() {
		int[] ima = new int[16];
		tmp.resolve("in").toFile().mkdir();
		for (String n : new String[] {"a.tif", "b.tif"}) xImageVolIO.writeIma(tmp.resolve("in/" + n).toString(), ima, 4, 4);

		xGaussNoise.main(new String[] {"-i", tmp.resolve("in").toString(), "-o", tmp.resolve("out").toString(), "-n", "5"});

		String[] outs = tmp.resolve("out").toFile().list();
		Arrays.sort(outs);
		assertArrayEquals(new String[] {"xa.tif", "xb.tif"}, outs);
	}

	/** An RGB volume (-z) is shown before and after the noise (-d) and written. */
	@Test
	void mainShowsRgbVolume() {
		int[][] vol = new int[2][16];
		for (int[] sl : vol) Arrays.fill(sl, 0x406080);
		String in = tmp.resolve("rgb").toString(), out = tmp.resolve("out").toString();
		xImageVolIO.writeVolRGB(in, "v_", vol, new int[] {4, 4, 2}, null);

		xGaussNoise.main(new String[] {"-i", in, "-o", out, "-s", "1", "-n", "5", "-z", "-d"});

		assertEquals(2, new java.io.File(out).list((d, n) -> n.endsWith(".tif")).length);
	}
}
