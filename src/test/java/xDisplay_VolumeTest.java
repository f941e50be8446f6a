/*
 * Runs the xDisplay Volume plug-in on a 4 x 4 x 2 16-bit stack that is shown as the temporary
 * current image. One test checks the unsigned voxel readout, the other checks that a FileInfo with
 * a null directory still opens the main frame. Each test then disposes the frame, unregisters the
 * plug-in as an image listener and closes the image.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;

import ij.ImagePlus;
import ij.ImageStack;
import ij.Menus;
import ij.WindowManager;
import ij.io.FileInfo;
import ij.process.ShortProcessor;
import org.junit.jupiter.api.Test;

/** The "xDisplay Volume" command run on a small 16-bit stack. */
class xDisplay_VolumeTest {

	@Test
	void voxelValueOf16BitStackIsUnsigned() {
		// The stack is shown and the command opens a frame, so the test is skipped without a
		// display.
		assumeFalse(GraphicsEnvironment.isHeadless());
		Menus.getCommands(); // sets up ImageJ's menus, whose shortcuts the command reads
		ImageStack st = new ImageStack(4, 4);
		for (int z = 0; z < 2; z++) st.addSlice(new ShortProcessor(4, 4));
		// 40000 is above the signed 16-bit maximum of 32767, so a signed read would print a
		// negative value.
		st.getProcessor(1).set(1, 1, 40000);
		ImagePlus imp = new ImagePlus("vol16", st);
		imp.show();
		xDisplay_Volume p = new xDisplay_Volume();
		try {
			WindowManager.setTempCurrentImage(imp);
			p.run("");
			p.dsp.printVoxDat(1, 1, 0);
			assertEquals("x=1, y=1, z=0, val=40000.0", p.dsp.strPos);
		} finally {
			// dsp is still null if run failed before creating it.
			if (p.dsp != null) p.dsp.mainFrame.dispose();
			ImagePlus.removeImageListener(p);
			imp.close();
		}
	}

	@Test
	void opensAStackWhoseFileInfoHasNoDirectory() {
		assumeFalse(GraphicsEnvironment.isHeadless());
		Menus.getCommands();
		ImageStack st = new ImageStack(4, 4);
		for (int z = 0; z < 2; z++) st.addSlice(new ShortProcessor(4, 4));
		ImagePlus imp = new ImagePlus("vol16", st);
		FileInfo fi = new FileInfo();
		fi.directory = null; // a file info without a directory
		imp.setFileInfo(fi);
		imp.show();
		xDisplay_Volume p = new xDisplay_Volume();
		try {
			WindowManager.setTempCurrentImage(imp);
			p.run("");
			assertTrue(p.dsp.mainFrame.isVisible());
		} finally {
			if (p.dsp != null) p.dsp.mainFrame.dispose();
			ImagePlus.removeImageListener(p);
			imp.close();
		}
	}
}
