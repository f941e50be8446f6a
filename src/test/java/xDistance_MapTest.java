import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.Menus;
import ij.WindowManager;
import ij.macro.Interpreter;
import ij.process.ByteProcessor;
import ij.process.ColorProcessor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Runs the plug-in as a macro does (IJ.run with options), in batch mode, and reads the map it shows. */
class xDistance_MapTest {

	@BeforeEach
	void register() {
		assumeFalse(GraphicsEnvironment.isHeadless());
		// Leftover images are closed, so getCurrentImage after the run returns the new map.
		IJ.run("Close All");
		// Maps the command name to the class, so that IJ.run finds it.
		Menus.getCommands().put("xDistance Map", "xDistance_Map");
		// In batch mode the map opens without a window but still becomes the current image.
		Interpreter.batchMode = true;
	}

	@AfterEach
	void batchOff() {
		Interpreter.batchMode = false;
	}

	/** 6 x 5 image, all 100 (inside the threshold range 0..128) but pixel (0,0) at 200. */
	static ByteProcessor plane() {
		ByteProcessor bp = new ByteProcessor(6, 5);
		bp.setValue(100);
		bp.fill();
		bp.set(0, 0, 200);
		return bp;
	}

	static float run(ImagePlus imp, String options, int x, int y, int slice) {
		IJ.run(imp, "xDistance Map", options);
		ImagePlus out = WindowManager.getCurrentImage();
		return out.getStack().getProcessor(slice).getf(x, y);
	}

	@Test
	void mapsOfAnImageWithPixelSize2x3() {
		String px = " xsize=2 ysize=3 zsize=1 low=0 high=128";
		// From (0,0) to (5,4) at 2 x 3 per pixel is dx 10 and dy 12: Euclidian gives sqrt(244),
		// Chessboard max(10, 12) = 12, Citymap 10 + 12 = 22.
		assertEquals(Math.sqrt(100 + 144), run(new ImagePlus("img", plane()), "type=Euclidian" + px, 5, 4, 1), 1e-5);
		assertEquals(12, run(new ImagePlus("img", plane()), "type=Chessboard" + px, 5, 4, 1), 1e-6);
		assertEquals(22, run(new ImagePlus("img", plane()), "type=Citymap" + px, 5, 4, 1), 1e-6);
	}

	@Test
	void volumetricMapOfAStack() {
		ImageStack st = new ImageStack(6, 5);
		st.addSlice(plane());
		for (int i = 0; i < 2; i++) {
			ByteProcessor bp = plane();
			// Slices 2 and 3 have no outside pixel, so the nearest one is (0,0) of slice 1.
			bp.set(0, 0, 100);
			st.addSlice(bp);
		}
		// from (0,0,0) to (5,4,2) with voxel 1 x 1 x 4: sqrt(25 + 16 + 64)
		String opt = "type=Euclidian xsize=1 ysize=1 zsize=4 low=0 high=128 entire distance=Volumetric";
		assertEquals(Math.sqrt(105), run(new ImagePlus("stack", st), opt, 5, 4, 3), 1e-5);
	}

	@Test
	void mapsOfASelectionAnRGBImageAndAHyperstack() {
		// in the 3 x 3 selection at (3,2) the corner (3,2) is outside; (5,4) is 2 x 2 from it
		ByteProcessor bp = plane();
		bp.set(3, 2, 200);
		ImagePlus imp = new ImagePlus("img", bp);
		imp.setRoi(3, 2, 3, 3);
		// The map is read at (2,2) because it covers the selection only, with (3,2) as its origin.
		assertEquals(Math.sqrt(8), run(imp, "type=Euclidian xsize=1 ysize=1 zsize=1 low=0 high=128", 2, 2, 1), 1e-5);
		// RGB compares the packed value: black is inside, the white pixel (0,0) outside
		ColorProcessor cp = new ColorProcessor(6, 5);
		cp.set(0, 0, 0xffffff);
		// From (0,0) to (5,4): sqrt(25 + 16).
		assertEquals(Math.sqrt(41), run(new ImagePlus("rgb", cp), "type=Euclidian xsize=1 ysize=1 zsize=1 low=0 high=128", 5, 4, 1), 1e-5);
		// a hyperstack of 2 channels x 2 slices: all its 4 planes are mapped
		ImageStack st = new ImageStack(6, 5);
		for (int i = 0; i < 4; i++) st.addSlice(plane());
		ImagePlus hs = new ImagePlus("hyper", st);
		// This gives 2 channels, 2 slices and 1 frame. Every plane has its own outside pixel at
		// (0,0), so plane 4 still gives sqrt(41).
		hs.setDimensions(2, 2, 1);
		String opt = "type=Euclidian xsize=1 ysize=1 zsize=1 low=0 high=128 entire distance=Volumetric";
		assertEquals(Math.sqrt(41), run(hs, opt, 5, 4, 4), 1e-5);
	}
}
