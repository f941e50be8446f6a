/*
 * Checks that xImaPermApp, started through xViewerAppTest.clickPermApp from a parameter file,
 * writes exactly one result file whose name starts with the two given names, as they are. The
 * parameter file names the same 64 x 64 TIFF as both images, with two jpeg compressions for the
 * first and one tiff compression for the second.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** xImaPermApp in xAppletFrame, started from its parameter file. */
class xImaPermAppTest {

	@Test
	void startsWithCompressionsNumberedFromOneAndShortNames(@TempDir Path dir) throws Exception {
		BufferedImage bi = new BufferedImage(64, 64, BufferedImage.TYPE_3BYTE_BGR);
		File ima = dir.resolve("permC.tif").toFile();
		ImageIO.write(bi, "tiff", ima);
		// Each line is key=value, and the Cmp keys are numbered from 1 for each image.
		Files.write(dir.resolve("p.par"), ("Image1=" + ima + "\nImage2=" + ima + "\nThreeDisp=false\nLoopNum=1\n"
			+ "Cmp1_1=jpeg, 0.5\nCmp1_2=jpeg, 0.8\nCmp2_1=tiff, 1.0\n").getBytes());
		try {
			xViewerAppTest.clickPermApp(dir, "Al", "Li").dispose();
			// the result file starts with the names as they are
			assertEquals(1, dir.toFile().list((d, n) -> n.startsWith("LiAl")).length);
		} finally {
			// Files starting with ViewerpermC are removed from the working folder, not the
			// temporary one, even when the assertion fails.
			for (File f : new File(".").listFiles((d, n) -> n.startsWith("ViewerpermC")))
				f.delete();
		}
	}
}
