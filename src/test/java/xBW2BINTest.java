import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import ij.ImagePlus;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class xBW2BINTest {

	@Test
	void shortNamesAndFilesWithoutExtensionDoNotStopTheBatch(@TempDir Path dir) throws Exception {
		// -t 50 is the threshold. Results are written next to the inputs with an x prefix.
		xBW2BIN.main(new String[] {"-i", batch(dir), "-t", "50"});
		// below the threshold becomes 255, the rest 0
		ImagePlus out = new ImagePlus(dir.resolve("xa.tif").toString());
		// (0, 0) is 0, below 50, so it becomes 255; (1, 1) is 100 and becomes 0.
		assertEquals(255, out.getProcessor().get(0, 0));
		assertEquals(0, out.getProcessor().get(1, 1));
	}

	/** A folder of a short-named 4 x 3 grey image with 100 at (1, 1) and a file without extension. */
	static String batch(Path dir) throws Exception {
		BufferedImage img = new BufferedImage(4, 3, BufferedImage.TYPE_BYTE_GRAY);
		img.getRaster().setSample(1, 1, 0, 100);
		ImageIO.write(img, "tiff", dir.resolve("a.tif").toFile());
		// A file without extension sits in the batch and must be passed over.
		Files.writeString(dir.resolve("readme-first"), "x");
		return dir.toString().replace('\\', '/') + "/";
	}
}
