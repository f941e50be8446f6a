import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.FileOutputStream;
import java.nio.file.Path;

import ij.ImagePlus;
import ij.process.ImageProcessor;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class xETHBilderTest {

	// the TIFF goes to the working directory, so the program runs in its own process there
	@Test
	void sixteenBitBidKeepsItsValues(@TempDir Path tmp) throws Exception {
		// 8 x 8 pixels of 16 bits, low byte first: 300, 310, ..., 930 (128 bytes, so read as 16 bits)
		byte[] bid = new byte[128];
		for (int k = 0; k < 64; k++) {
			bid[2 * k] = (byte)((300 + 10 * k) & 0xff);
			// This is the high byte; 930 fits in 16 bits, so no further byte is needed.
			bid[2 * k + 1] = (byte)((300 + 10 * k) >> 8);
		}
		try (FileOutputStream out = new FileOutputStream(tmp.resolve("tiny.bid").toFile())) {
			out.write(bid);
		}
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
			"xETHBilder", "tiny.bid").directory(tmp.toFile()).inheritIO().start();
		// inheritIO shows the program's output in the test log; a non-zero exit fails here.
		assertEquals(0, p.waitFor());
		ImagePlus im = new ImagePlus(tmp.resolve("tiny.tif").toString());
		assertEquals(16, im.getBitDepth());
		ImageProcessor ip = im.getProcessor();
		assertEquals(300, ip.get(0, 0));
		// Row 1 starts at k = 8, so the value is 300 + 80 = 380.
		assertEquals(380, ip.get(0, 1));
		// The last pixel is k = 63, so the value is 300 + 630.
		assertEquals(930, ip.get(7, 7));
	}

	@Test
	void eightBitFileWithoutHeaderIsRead(@TempDir Path tmp) throws Exception {
		// 16 x 16 bytes, no 64-byte header: 12 full rows of 16 follow the first 64 bytes
		byte[] bid = new byte[256];
		for (int k = 0; k < 256; k++) bid[k] = (byte) k;
		try (FileOutputStream out = new FileOutputStream(tmp.resolve("sq.bid").toFile())) {
			out.write(bid);
		}
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
			"xETHBilder", "sq.bid").directory(tmp.toFile()).inheritIO().start();
		assertEquals(0, p.waitFor());
		ImageProcessor ip = new ImagePlus(tmp.resolve("sq.tif").toString()).getProcessor();
		// 256 bytes less the first 64 leave 192, which is 12 rows of 16.
		assertEquals(12, ip.getHeight());
		// The first pixel is byte 64; the last pixel of row 11 is byte 255.
		assertEquals(64, ip.get(0, 0));
		assertEquals(255, ip.get(ip.getWidth() - 1, 11));
	}
}
