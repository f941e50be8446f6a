/*
 * Writes small DMP files into a temporary folder, runs xImport_Dmp on them through MacroRun with
 * macro options, and then finds the result window by its title. writeDmp sets pixel (x, y) to base
 * + 10 * y + x + 0.5, so each expected value follows from the position and the base of its file.
 * The tests need a display and are skipped when headless.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;

import ij.ImagePlus;
import ij.WindowManager;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The DMP import plug-in run with macro options on .dmp files written here. */
class xImport_DmpTest {

	/** .dmp: width and height as little-endian shorts, 2 bytes more, then the floats row by row. */
	static void writeDmp(Path file, int w, int h, float base) throws IOException {
		// The buffer holds 6 header bytes plus 4 bytes per float, and little-endian order stores
		// the shorts and floats low byte first.
		ByteBuffer b = ByteBuffer.allocate(6 + 4 * w * h).order(ByteOrder.LITTLE_ENDIAN);
		b.putShort((short) w).putShort((short) h).putShort((short) 0);
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++) b.putFloat(base + 10 * y + x + 0.5f);
		Files.write(file, b.array());
	}

	static ImagePlus importDmp(String options, String title) throws InterruptedException {
		// WindowManager.getImage gives null when no window has that title, which the assertNotNull
		// checks then catch.
		MacroRun.run(options, null, () -> new xImport_Dmp().run(""));
		return WindowManager.getImage(title);
	}

	@Test
	void importsOneDmpImage(@TempDir Path dir) throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		writeDmp(dir.resolve("one.dmp"), 5, 3, 0);
		ImagePlus imp = importDmp("open=[" + dir.resolve("one.dmp") + "]", "DMP import");
		assertNotNull(imp);
		try {
			assertEquals(5, imp.getWidth());
			assertEquals(3, imp.getHeight());
			// Base 0 at (3, 2) gives 0 + 10 * 2 + 3 + 0.5 = 23.5.
			assertEquals(23.5f, imp.getProcessor().getf(3, 2));
		} finally {
			imp.close();
		}
	}

	@Test
	void sequenceIsSortedNumericallyAndStartsAtTheStartingImage(@TempDir Path dir) throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		// The bases are 100, 200, 1000 and 1100, so the first pixel of a slice, its base plus 0.5,
		// tells which file that slice came from.
		for (int n : new int[] {1, 2, 10, 11}) writeDmp(dir.resolve("s" + n + ".dmp"), 4, 2, 100 * n);
		// With sort the files run s1, s2, s10, s11; starting=2 skips s1 and number=2 takes two.
		ImagePlus imp = importDmp("open=[" + dir.resolve("s1.dmp") + "] number=2 starting=2 increment=1 sort", "DMP");
		assertNotNull(imp);
		try {
			// s1, s2, s10, s11: from the second on, two images
			assertEquals(2, imp.getStackSize());
			// The values 200.5 from s2 and 1000.5 from s10 show the numeric order, because a text
			// sort would put s10 before s2.
			assertEquals(200.5f, imp.getStack().getProcessor(1).getf(0, 0));
			assertEquals(1000.5f, imp.getStack().getProcessor(2).getf(0, 0));
		} finally {
			imp.close();
		}
	}

	@Test
	void sequenceFromALaterImageHoldsOnlyTheImagesRead(@TempDir Path dir) throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		for (int n : new int[] {1, 2, 3}) writeDmp(dir.resolve("s" + n + ".dmp"), 4, 2, 100 * n);
		// the count stays at the number of files (3); from the second on there are two
		ImagePlus imp = importDmp("open=[" + dir.resolve("s1.dmp") + "] starting=2 increment=1 sort", "DMP");
		assertNotNull(imp);
		try {
			assertEquals(2, imp.getStackSize());
			// The second slice is s3, with base 300, so its first pixel is 300.5.
			assertEquals(300.5f, imp.getStack().getProcessor(2).getf(0, 0));
		} finally {
			imp.close();
		}
	}
}
