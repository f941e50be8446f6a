import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;

import ij.ImagePlus;
import ij.ImageStack;
import ij.Macro;
import ij.WindowManager;
import ij.plugin.frame.Recorder;
import ij.process.FloatProcessor;
import ij.process.ShortProcessor;
import org.junit.jupiter.api.Test;

/** The projections-to-sinograms plug-in run with macro options on a float stack of projections. */
class xProjections_SinogramsTest {

	@Test
	void pluginTurnsProjectionsIntoSinograms() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		// 3 projections of 8 x 4: value 100 * p + 10 * y + x
		int mx = 8, my = 4, np = 3;
		ImageStack st = new ImageStack(mx, my);
		for (int p = 0; p < np; p++) {
			float[] f = new float[mx * my];
			for (int y = 0; y < my; y++)
				for (int x = 0; x < mx; x++) f[x + y * mx] = 100 * p + 10 * y + x;
			st.addSlice("p" + p, new FloatProcessor(mx, my, f));
		}
		ImagePlus imp = new ImagePlus("projections", st);
		// while recording, the plug-in takes the blocking dialog, which reads the macro options
		boolean record = Recorder.record;
		// The previous state is restored in the finally block.
		Recorder.record = true;
		// ImageJ hands macro options only to threads whose name starts with "Run$_", hence this
		// thread and its name.
		Thread run = new Thread(() -> {
			Macro.setOptions(Thread.currentThread(), "conversion=[projections to sinograms] projection=0:2 flat=[] dark=[] "
				+ "positions=0:3 ids=[] offset=0 factor=1 half=0 calculate=[] known=0 same input=[] output=[] preamble=[]");
			// Makes imp the current image for this thread, as the plug-in expects.
			WindowManager.setTempCurrentImage(imp);
			xProjections_Sinograms plugin = new xProjections_Sinograms();
			plugin.setup("", imp);
			// One run per slice, with stack indices starting at 1.
			for (int i = 1; i <= np; i++) plugin.run(st.getProcessor(i));
		}, "Run$_xProjections_Sinograms");
		try {
			run.start();
			// Waits up to 30 s before looking for the result.
			run.join(30000);
		} finally {
			Recorder.record = record;
		}
		ImagePlus res = WindowManager.getImage("Sinograms");
		assertNotNull(res);
		try {
			// sinogram y holds row y of every projection, one projection per row
			assertEquals(my, res.getStackSize());
			assertEquals(mx, res.getWidth());
			assertEquals(np, res.getHeight());
			for (int y = 0; y < my; y++) {
				float[] s = (float[])res.getStack().getProcessor(y + 1).getPixels();
				// Row p of sinogram y is row y of projection p.
				for (int p = 0; p < np; p++)
					for (int x = 0; x < mx; x++) assertEquals(100 * p + 10 * y + x, s[x + p * mx], 1e-3, "sinogram " + y + " at " + x + "," + p);
			}
		} finally {
			res.changes = false;
			res.close();
		}
	}

	@Test
	void pluginTurnsSinogramsIntoProjectionsOfEachAngle() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		// 3 sinograms of 8 x 4 (4 angles): value 100 * angle + 10 * sinogram + x
		ImageStack sinos = new ImageStack(8, 4);
		for (int z = 0; z < 3; z++) {
			FloatProcessor fp = new FloatProcessor(8, 4);
			// Row i / 8 is the angle and i % 8 the column x.
			for (int i = 0; i < 32; i++) fp.setf(i, 100 * (i / 8) + 10 * z + i % 8);
			sinos.addSlice("s" + z, fp);
		}
		ImagePlus imp = new ImagePlus("sinograms", sinos);
		xProjections_Sinograms plugin = new xProjections_Sinograms();
		// the z positions, disabled in this mode, still hold an old value of two positions
		MacroRun.run("conversion=[sinograms to projections] projection=0:2 flat=[] dark=[] positions=0:1 ids=[] offset=0 "
			+ "factor=1 half=0 calculate=[] known=0 same input=[] output=[] preamble=[]", imp, () -> {
				plugin.setup("", imp);
				for (int z = 1; z <= 3; z++) plugin.run(sinos.getProcessor(z));
			});
		ImagePlus res = WindowManager.getImage("Projections");
		assertNotNull(res);
		// one projection of 8 x 3 per angle; its row z is row "angle" of sinogram z
		float[] at52 = new float[res.getStackSize()];
		for (int a = 0; a < at52.length; a++) at52[a] = res.getStack().getProcessor(a + 1).getf(5, 2);
		res.changes = false;
		res.close();
		// At (5, 2), row 2 comes from sinogram z = 2: 100 * angle + 20 + 5 for four angles.
		assertArrayEquals(new float[] {25, 125, 225, 325}, at52);
	}

	@Test
	void sixteenBitValuesAboveHalfRangeStayPositive() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		// 3 unsigned 16-bit sinograms of 8 x 4 at 40000 + 10 * sinogram + x, turned into float projections
		ImageStack sinos = new ImageStack(8, 4);
		for (int z = 0; z < 3; z++) {
			ShortProcessor sp = new ShortProcessor(8, 4);
			// 40000 is above 32767, so a value read as a signed short would be negative.
			for (int i = 0; i < 32; i++) sp.set(i, 40000 + 10 * z + i % 8);
			sinos.addSlice("s" + z, sp);
		}
		ImagePlus imp = new ImagePlus("sinograms", sinos);
		xProjections_Sinograms plugin = new xProjections_Sinograms();
		MacroRun.run("conversion=[sinograms to projections] projection=0:2 flat=[] dark=[] positions=0:1 ids=[] offset=0 "
			+ "factor=1 half=0 calculate=[] known=0 format=float input=[] output=[] preamble=[]", imp, () -> {
				plugin.setup("", imp);
				for (int z = 1; z <= 3; z++) plugin.run(sinos.getProcessor(z));
			});
		ImagePlus res = WindowManager.getImage("Projections");
		assertNotNull(res);
		float v = res.getStack().getProcessor(1).getf(5, 2);
		res.changes = false;
		res.close();
		// 40000 + 10 * 2 + 5 = 40025, read from row 2 at x = 5.
		assertEquals(40025, v);
	}
}
