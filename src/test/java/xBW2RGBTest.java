import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import ij.ImagePlus;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class xBW2RGBTest {

	@Test
	void shortNamesAndFilesWithoutExtensionDoNotStopTheBatch(@TempDir Path dir) throws Exception {
		xBW2RGB.main(new String[] {"-i", xBW2BINTest.batch(dir), "-r", "0"});
		// inside the circle the gray value is kept, outside it is black
		ImagePlus out = new ImagePlus(dir.resolve("xa.tif").toString());
		// Grey 100 is 0x64 in each channel, and the mask drops the alpha byte.
		assertEquals(0x646464, out.getProcessor().get(1, 1) & 0xffffff);
		assertEquals(0, out.getProcessor().get(0, 0) & 0xffffff);
	}
}
