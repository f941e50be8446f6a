/*
 * Round-trips images through GIFencoder and ImageIO. An image with three colours and one with
 * exactly 256 colours must come back unchanged. A gradient with far more colours must come back
 * within one step of the fixed palette.
 */
package xjava.imagegrabber;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Path;
import java.util.Random;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** GIF files as xCanvas3D writes them (buffered stream, not closed), read back with ImageIO. */
class GIFencoderTest {

	static BufferedImage write(BufferedImage img, File f) throws Exception {
		// Write gets a buffered stream that this code leaves open, so ImageIO finds a complete
		// file only if the encoder flushes the stream itself.
		new GIFencoder(img).Write(new BufferedOutputStream(new FileOutputStream(f)));
		return ImageIO.read(f);
	}

	@Test
	void fewColoursReadBackExactly(@TempDir Path dir) throws Exception {
		BufferedImage img = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 30; y++)
			for (int x = 0; x < 40; x++)
				img.setRGB(x, y, x < 10 ? 0x0d0d33 : (y < 15 ? 0xc8c8c8 : 0xff3366));
		BufferedImage back = write(img, dir.resolve("a.gif").toFile());
		assertPixels(img, back, 0);
	}

	@Test
	void noiseOf256ColoursFillsTheCodeTable(@TempDir Path dir) throws Exception {
		BufferedImage img = new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB);
		Random rnd = new Random(7);
		int[] pal = new int[256];
		for (int i = 0; i < 256; i++)
			pal[i] = (i << 16) | ((255 - i) << 8) | (i * 7 & 0xff);
		for (int y = 0; y < 200; y++)
			for (int x = 0; x < 300; x++)
				img.setRGB(x, y, pal[rnd.nextInt(256)]);
		assertPixels(img, write(img, dir.resolve("b.gif").toFile()), 0);
	}

	@Test
	void manyColoursAreReducedToTheFixedPalette(@TempDir Path dir) throws Exception {
		BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 64; y++)
			for (int x = 0; x < 64; x++)
				img.setRGB(x, y, (x * 4 << 16) | (y * 4 << 8) | ((x + y) * 2));
		BufferedImage back = write(img, dir.resolve("c.gif").toFile());
		// steps of 255/7 in red and green, 255/3 in blue
		assertPixels(img, back, 43);
	}

	static void assertPixels(BufferedImage a, BufferedImage b, int tol) {
		assertEquals(a.getWidth(), b.getWidth());
		assertEquals(a.getHeight(), b.getHeight());
		for (int y = 0; y < a.getHeight(); y++)
			for (int x = 0; x < a.getWidth(); x++)
				for (int sh = 0; sh <= 16; sh += 8) {
					int d = Math.abs((a.getRGB(x, y) >> sh & 0xff) - (b.getRGB(x, y) >> sh & 0xff));
					assertTrue(d <= tol, "pixel " + x + "," + y + " differs by " + d);
				}
	}
}
