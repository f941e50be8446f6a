/*
 * Tests run the roundness plug-in on 8-bit masks with the threshold options lower=128 upper=255,
 * then read the float image titled "Roundness". In that image, pixels of a region carry that
 * region's value and background pixels are 0. The first test calls setup and run itself on its own
 * thread with Recorder.record switched on, then restores the flag. The second test goes through
 * MacroRun.filter with a selection set on the image. Both are skipped when headless.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;

import ij.ImagePlus;
import ij.Macro;
import ij.WindowManager;
import ij.gui.Roi;
import ij.plugin.frame.Recorder;
import ij.process.ByteProcessor;
import org.junit.jupiter.api.Test;

/** The roundness plug-in run with macro options on an 8-bit mask. */
class xRoundness_2D_3DTest {

	@Test
	void pluginShowsTheRoundnessOfEachRegion() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		// a disc of radius 8 around (12,12) and a 10 x 10 square from (26,26), both 255
		int w = 40, h = 40;
		byte[] pix = new byte[w * h];
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				if (Math.hypot(x - 12, y - 12) <= 8 || (x >= 26 && x < 36 && y >= 26 && y < 36)) pix[x + y * w] = (byte) 255;
		ImagePlus imp = new ImagePlus("mask", new ByteProcessor(w, h, pix));
		// The recorder flag is saved here and restored in finally, so turning it on does not carry
		// over into other tests.
		boolean record = Recorder.record;
		Recorder.record = true;
		// The thread's name starts with "Run$_", which ImageJ requires before it hands the options
		// set by Macro.setOptions to a dialog on that thread.
		Thread run = new Thread(() -> {
			// Options are bound to the current thread, so this call has to happen inside the
			// thread that runs the plug-in.
			Macro.setOptions(Thread.currentThread(), "lower=128 upper=255");
			WindowManager.setTempCurrentImage(imp);
			xRoundness_2D_3D plugin = new xRoundness_2D_3D();
			plugin.setup("", imp);
			plugin.run(imp.getProcessor());
		}, "Run$_xRoundness_2D_3D");
		try {
			run.start();
			// join waits at most 30 seconds; a longer run leaves no "Roundness" window yet and
			// fails at assertNotNull.
			run.join(30000);
		} finally {
			Recorder.record = record;
		}
		ImagePlus res = WindowManager.getImage("Roundness");
		assertNotNull(res);
		try {
			float[] rnd = (float[]) res.getProcessor().getPixels();
			// The disc centre (12,12) must read close to 1, within 0.15.
			assertEquals(1.0, rnd[12 + 12 * w], 0.15);
			// square: corner pixels 4.5 * sqrt 2 from the centre, 4 * 100 / (PI * 162)
			assertEquals(4 * 100 / (Math.PI * 162), rnd[30 + 30 * w], 1e-5);
			// Pixel (1,38) lies outside both shapes and must read exactly 0.
			assertEquals(0, rnd[1 + 38 * w]);
		} finally {
			res.changes = false;
			res.close();
		}
	}

	@Test
	void pluginShowsTheWholeImageWhenASelectionIsActive() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		// a disc of radius 8 around (12,12), selected by a smaller rectangle
		int w = 40, h = 40;
		byte[] pix = new byte[w * h];
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				if (Math.hypot(x - 12, y - 12) <= 8) pix[x + y * w] = (byte) 255;
		ImagePlus imp = new ImagePlus("mask", new ByteProcessor(w, h, pix));
		// The 20 x 20 selection covers the whole disc, yet the result must keep the full 40-pixel
		// image width.
		imp.setRoi(new Roi(0, 0, 20, 20));
		MacroRun.filter(new xRoundness_2D_3D(), "lower=128 upper=255", imp);
		ImagePlus res = WindowManager.getImage("Roundness");
		assertNotNull(res);
		try {
			assertEquals(w, res.getWidth());
			assertEquals(1.0, ((float[]) res.getProcessor().getPixels())[12 + 12 * w], 0.15);
		} finally {
			res.changes = false;
			res.close();
		}
	}
}
