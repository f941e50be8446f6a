package xjava.transform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import xjava.file.xImageVolIO;

/** The repositioning program on a grey image. */
class xRepos2DTest {

	/** An output folder that does not exist yet is made, with its parent (the .dmp writer makes none), and the image written into it. */
	@Test
	void outputGoesIntoANewFolder(@TempDir Path tmp) {
		// 32 x 32, a 6 x 4 block of 200 at x 10..15, y 12..15
		int[] im = new int[32 * 32];
		for (int y = 12; y < 16; y++)
			for (int x = 10; x < 16; x++) im[x + y * 32] = 200;
		String in = tmp.resolve("in.dmp").toString();
		xImageVolIO.writeIma(in, im, 32, 32);
		xRepos2D.main(new String[] {"-i", in, "-t", "0", "0", "0", "-o", tmp.resolve("a/b").toString()});
		assertTrue(Files.exists(tmp.resolve("a/b/xin.dmp")));
	}

	/** An n x n L: a bar of 200 over a leg of 100. */
	private static int[] lShape(int n) {
		int[] im = new int[n * n];
		for (int y = n / 4; y < 3 * n / 4; y++)
			for (int x = n / 4; x < (y < n / 2 ? 3 * n / 4 : 3 * n / 8); x++) im[x + y * n] = y < n / 2 ? 200 : 100;
		return im;
	}

	/** A turn of 10 degrees is estimated as such: the polar maps are matched on their own grid and the angle shift is taken in radians. */
	@Test
	void turnIsEstimatedInRadians() {
		int[] im = lShape(64);
		int[] turned = xTransform2D.transRot(0, 0, Math.toRadians(10), 64, 64, im, 1, 0, true);
		assertEquals(-10, Math.toDegrees(new xRepos2D(64, 64, im, false, false).matchOnce(64, 64, turned)[0]), 2);
	}

	/** On a 32 x 32 image the sub-pixel fits keep the corrections of a turn above the threshold; the steps still come to an end, and they open no window (which would keep the program from ending). */
	@Test
	void matchingOfSmallImageEnds() {
		int[] im = lShape(32);
		int[] moved = xTransform2D.transRot(1, 1, Math.toRadians(10), 32, 32, im, 1, 0, true);
		int frames = java.awt.Frame.getFrames().length;
		assertTimeoutPreemptively(Duration.ofSeconds(60), () -> new xRepos2D(32, 32, im, false, false).matchMulti(32, 32, moved, false));
		assertEquals(frames, java.awt.Frame.getFrames().length);
	}
}
