package xjava.morph.xzPSD.bin;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The xzPSD window's evaluation: threshold mask of an image file, then the continuous and the discrete PSD into a file. */
class xPsdThreadTest {

	/** "#pixel >= radius" column of the result file. */
	static int[] pixelColumn(Path f) throws Exception {
		// Column 1 of every line that is not a comment.
		return Files.readAllLines(f).stream().filter(l -> !l.startsWith("#"))
			.mapToInt(l -> Integer.parseInt(l.trim().split("\\s+")[1])).toArray();
	}

	@Test
	void poreSizeDistributionsOfTwoSquarePores(@TempDir Path dir) throws Exception {
		// JFrame needs a display.
		assumeFalse(GraphicsEnvironment.isHeadless());
		// white image, black pores of 7 x 7 and 3 x 3 pixels
		BufferedImage bi = new BufferedImage(20, 12, BufferedImage.TYPE_BYTE_GRAY);
		int[] white = new int[20 * 12];
		Arrays.fill(white, 255);
		bi.getRaster().setPixels(0, 0, 20, 12, white);
		bi.getRaster().setPixels(2, 2, 7, 7, new int[49]);
		bi.getRaster().setPixels(13, 4, 3, 3, new int[9]);
		File img = dir.resolve("pores.png").toFile();
		ImageIO.write(bi, "png", img);
		// The black pixels fall in the range 0 to 128 and make the mask: 49 + 9 = 58 pore pixels.
		boolean[] msk = xzPSD.calcMsk(img.getPath(), 0, 128);

		JFrame frame = new JFrame();
		JTextArea log = new JTextArea();
		JScrollPane pane = new JScrollPane(log);
		Path cont = dir.resolve("cont.txt"), disc = dir.resolve("disc.txt");
		// run() is called directly, so each file is complete before the assertions.
		new xPsdThread(true, img.getPath(), 20, 12, 1, 1, msk, 1, cont.toString(), 2, frame, log, pane).run();
		new xPsdThread(false, img.getPath(), 20, 12, 1, 1, msk, 1, disc.toString(), 2, frame, log, pane).run();
		frame.dispose();
		// continuous: pixels at least r from the solid, r = 0, 1, ...: all 58, 58, 5x5+1, 3x3, the centre, none
		assertArrayEquals(new int[] {58, 58, 26, 9, 1, 0}, pixelColumn(cont));
		// discrete: radii of the equal-area circles 1.69 and 3.95, pixels of pores of at least class r
		assertArrayEquals(new int[] {58, 58, 49, 49, 0}, pixelColumn(disc));
	}
}
