/*
 * Tests run the test plug-ins xTest_ImageJ0 and xTest_ImageJ on a 16 x 8 ramp whose pixel value is
 * 10 times its column. They expect the inverted copy in the window "Filtered GRAY8". ramp saves
 * and reopens the image as a TIFF; selectedRamp keeps it in memory with an 8 x 4 selection. The
 * two check helpers close both the result and the input. Every test is skipped when headless,
 * since the images are shown.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.nio.file.Path;

import ij.IJ;
import ij.ImagePlus;
import ij.WindowManager;
import ij.gui.Roi;
import ij.process.ByteProcessor;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The two test plug-ins invert a copy of the current image into a new "Filtered" window. */
class xTest_ImageJTest {

	static ImagePlus ramp(Path dir) {
		ByteProcessor bp = new ByteProcessor(16, 8);
		// set(i, v) writes by flat index, so pixel (x, y) gets 10 * x; for example (5,3) holds 50
		// and (15,7) holds 150.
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
			// Column 5 holds 50, inverted to 205; column 15 holds 150, inverted to 105.
			assertEquals(255 - 50, res.getProcessor().get(5, 3));
			assertEquals(255 - 150, res.getProcessor().get(15, 7));
		} finally {
			res.close();
			imp.close();
		}
	}

	/** A ramp made in memory, with an 8 x 4 selection from (4,2); the result is the inverted selection. */
	static ImagePlus selectedRamp() {
		ByteProcessor bp = new ByteProcessor(16, 8);
		for (int i = 0; i < 16 * 8; i++) bp.set(i, i % 16 * 10);
		ImagePlus imp = new ImagePlus("ramp", bp);
		imp.setRoi(new Roi(4, 2, 8, 4));
		imp.show();
		return imp;
	}

	static void checkSelectionInverted(ImagePlus imp) {
		ImagePlus res = WindowManager.getImage("Filtered GRAY8");
		try {
			assertNotNull(res);
			assertEquals(8, res.getWidth());
			assertEquals(4, res.getHeight());
			// The result starts at the selection origin (4,2), so its (0,0) is column 4 (value 40)
			// and its (7,3) is column 11 (value 110).
			assertEquals(255 - 40, res.getProcessor().get(0, 0));
			assertEquals(255 - 110, res.getProcessor().get(7, 3));
		} finally {
			if (res != null) res.close();
			imp.close();
		}
	}

	@Test
	void pluginInvertsTheCurrentImage(@TempDir Path dir) {
		assumeFalse(GraphicsEnvironment.isHeadless());
		ImagePlus imp = ramp(dir);
		// setTempCurrentImage makes the ramp the current image for this thread, so the plug-in
		// finds it without window focus.
		WindowManager.setTempCurrentImage(imp);
		new xTest_ImageJ0().run("");
		checkInverted(imp);
	}

	@Test
	void filterInvertsTheCurrentImage(@TempDir Path dir) throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		ImagePlus imp = ramp(dir);
		MacroRun.filter(new xTest_ImageJ(), "filter_structure=40 suppress=None display", imp);
		// Any frame titled "original byte image" is disposed before the check, so it does not stay
		// open after the test.
		for (Frame f : Frame.getFrames()) if ("original byte image".equals(f.getTitle())) f.dispose();
		checkInverted(imp);
	}

	@Test
	void filterInvertsTheSelectionOfAnImageMadeInMemory() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		ImagePlus imp = selectedRamp();
		MacroRun.filter(new xTest_ImageJ(), "filter_structure=40 suppress=None display", imp);
		for (Frame f : Frame.getFrames()) if ("original byte image".equals(f.getTitle())) f.dispose();
		checkSelectionInverted(imp);
	}

	@Test
	void pluginInvertsTheSelection() {
		assumeFalse(GraphicsEnvironment.isHeadless());
		ImagePlus imp = selectedRamp();
		WindowManager.setTempCurrentImage(imp);
		new xTest_ImageJ0().run("");
		checkSelectionInverted(imp);
	}
}
