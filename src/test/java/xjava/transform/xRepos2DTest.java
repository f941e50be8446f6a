package xjava.transform;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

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
		// A shift of 0 0 0, written to a folder that does not exist yet.
		xRepos2D.main(new String[] {"-i", in, "-t", "0", "0", "0", "-o", tmp.resolve("a/b").toString()});
		// The output file takes the input name with an "x" in front.
		assertTrue(Files.exists(tmp.resolve("a/b/xin.dmp")));
	}
}
