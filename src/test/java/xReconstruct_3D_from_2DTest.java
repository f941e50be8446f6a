/*
 * Tests run the 2D-to-3D reconstruction plug-in through MacroRun.filter on small 8-bit images and
 * look up the result in the window titled "Reconstructed 3D volume". Each test builds its input in
 * memory and passes it to reconstruct with a slice count. It then checks the result's size, slice
 * count or phase content. Inputs and results are closed with changes cleared, so closing them does
 * not ask to save. Every test is skipped when headless, because reconstruct shows the input image.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.util.TreeMap;

import ij.CompositeImage;
import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.WindowManager;
import ij.gui.Roi;
import ij.process.ByteProcessor;
import org.junit.jupiter.api.Test;

/** The 2D-to-3D reconstruction plug-in run with macro options on a two-phase image of discs. */
class xReconstruct_3D_from_2DTest {

	@Test
	void pluginBuildsATwoPhaseVolumeWithTheImagesPhaseFraction() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		// disc counts the pixels set to 255; the bp.get(x, y) == 0 test keeps a pixel that lies in
		// two discs from being set and counted twice.
		int w = 32, h = 32, disc = 0;
		int[][] c = {{6, 6, 4}, {23, 9, 5}, {10, 22, 4}, {24, 24, 3}};
		ByteProcessor bp = new ByteProcessor(w, h);
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				for (int[] d : c)
					if (Math.hypot(x - d[0], y - d[1]) <= d[2] && bp.get(x, y) == 0) {
						bp.set(x, y, 255);
						disc++;
					}
		ImagePlus res = reconstruct(new ImagePlus("phases", bp), 16);
		try {
			ImageStack st = res.getStack();
			assertEquals(16, st.getSize());
			assertEquals(w, st.getWidth());
			assertEquals(h, st.getHeight());
			// count maps each pixel value over all 16 slices to its number of voxels; the cast to
			// int[] expects RGB slices, and v & 0xffffff drops the top byte so equal colours share
			// one key.
			TreeMap<Integer, Integer> count = new TreeMap<>();
			for (int z = 1; z <= 16; z++)
				for (int v : (int[]) st.getProcessor(z).getPixels()) count.merge(v & 0xffffff, 1, Integer::sum);
			// two phases again, the discs' phase taking about the same share of the volume
			assertEquals(2, count.size(), count.toString());
			// The test takes the largest pixel value (lastEntry) as the discs' phase; its share of
			// the 16 x 32 x 32 volume must be within 0.03 of the discs' share of the 32 x 32
			// image.
			double frac = (double) disc / (w * h), frac3 = (double) count.lastEntry().getValue() / (16 * w * h);
			assertEquals(frac, frac3, 0.03, count.toString());
		} finally {
			// Clearing changes before close keeps ImageJ from asking whether to save the volume.
			res.changes = false;
			res.close();
		}
	}

	@Test
	void pluginReconstructsTheSelection() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		ByteProcessor bp = new ByteProcessor(32, 32);
		for (int y = 0; y < 32; y++)
			for (int x = 0; x < 32; x++)
				if (Math.hypot(x - 12, y - 12) <= 5) bp.set(x, y, 255);
		ImagePlus imp = new ImagePlus("selected phases", bp);
		// The 16 x 16 selection from (4,4) encloses the disc, and the result must have the
		// selection's size rather than the image's 32 x 32.
		imp.setRoi(new Roi(4, 4, 16, 16));
		ImagePlus res = reconstruct(imp, 4);
		assertEquals(16, res.getWidth());
		assertEquals(16, res.getHeight());
		res.changes = false;
		res.close();
	}

	@Test
	void pluginReconstructsAStackFromACompositeImage() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		ImageStack st = new ImageStack(32, 32);
		for (int c = 0; c < 2; c++) {
			ByteProcessor bp = new ByteProcessor(32, 32);
			for (int y = 0; y < 32; y++)
				for (int x = 0; x < 32; x++)
					if (Math.hypot(x - 12, y - 12) <= 6 + c) bp.set(x, y, 255);
			st.addSlice("c" + c, bp);
		}
		ImagePlus imp = new ImagePlus("channels", st);
		// setDimensions(2, 1, 1) turns the two slices into two channels of one slice and one
		// frame, so the CompositeImage shows them as channels; asking for 4 slices must still give
		// 4.
		imp.setDimensions(2, 1, 1);
		imp = new CompositeImage(imp, IJ.COMPOSITE);
		ImagePlus res = reconstruct(imp, 4);
		assertEquals(4, res.getStackSize());
		res.changes = false;
		res.close();
	}

	/** Shows the image, runs the plug-in for n slices on it, closes it and gives the reconstructed volume. */
	static ImagePlus reconstruct(ImagePlus imp, int n) throws Exception {
		imp.show();
		ImagePlus res;
		try {
			MacroRun.filter(new xReconstruct_3D_from_2D(), "number=" + n + " expansion=[5: mean of 0 - 2, prefer values inside range] "
				+ "order=[] random=7", imp);
		} finally {
			// The input is closed in finally even if the filter throws; the result is found by its
			// window title, and a missing window fails at assertNotNull.
			res = WindowManager.getImage("Reconstructed 3D volume");
			imp.changes = false;
			imp.close();
		}
		assertNotNull(res);
		return res;
	}
}
