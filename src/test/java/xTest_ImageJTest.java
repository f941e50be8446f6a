import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.nio.file.Path;

import ij.IJ;
import ij.ImagePlus;
import ij.WindowManager;
import ij.process.ByteProcessor;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The two test plug-ins invert a copy of the current image into a new "Filtered" window. */
class xTest_ImageJTest {

	static ImagePlus ramp(Path dir) {
		ByteProcessor bp = new ByteProcessor(16, 8);
		for (int i = 0; i < 16 * 8; i++) bp.set(i, i % 16 * 10);
		// from a file, as the filter lists each open image's directory
		String path = dir.resolve("ramp.tif").toString();
		IJ.saveAsTiff(new ImagePlus("ramp", bp), path);
		ImagePlus imp = IJ.openImage(path);
		imp.show();
		return imp;
	}

	static void checkInverted(ImagePlus imp) {
		ImagePlus res = WindowManager.getImage("Filtered GRAY8");
		assertNotNull(res);
		try {
			assertEquals(255 - 50, res.getProcessor().get(5, 3));
			assertEquals(255 - 150, res.getProcessor().get(15, 7));
		} finally {
			res.close();
			imp.close();
		}
	}

	@Test
	void pluginInvertsTheCurrentImage(@TempDir Path dir) {
		assumeFalse(GraphicsEnvironment.isHeadless());
		ImagePlus imp = ramp(dir);
		WindowManager.setTempCurrentImage(imp);
		new xTest_ImageJ0().run("");
		checkInverted(imp);
	}

	@Test
	void filterInvertsTheCurrentImage(@TempDir Path dir) throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		ImagePlus imp = ramp(dir);
		MacroRun.filter(new xTest_ImageJ(), "filter_structure=40 suppress=None display", imp);
		for (Frame f : Frame.getFrames()) if ("original byte image".equals(f.getTitle())) f.dispose();
		checkInverted(imp);
	}
}
