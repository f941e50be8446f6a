import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import ij.ImagePlus;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class xBW2RGBTest {

	@Test
	void shortNamesAndFilesWithoutExtensionDoNotStopTheBatch(@TempDir Path dir) throws Exception {
		BufferedImage img = new BufferedImage(4, 3, BufferedImage.TYPE_BYTE_GRAY);
		img.getRaster().setSample(1, 1, 0, 100);
		ImageIO.write(img, "tiff", dir.resolve("a.tif").toFile());
		Files.writeString(dir.resolve("readme-first"), "x");
		xBW2RGB.main(new String[] {"-i", dir.toString().replace('\\', '/') + "/", "-r", "0"});
		// inside the circle the gray value is kept, outside it is black
		ImagePlus out = new ImagePlus(dir.resolve("xa.tif").toString());
		assertEquals(0x646464, out.getProcessor().get(1, 1) & 0xffffff);
		assertEquals(0, out.getProcessor().get(0, 0) & 0xffffff);
	}
}
