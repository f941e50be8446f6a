/*
 * Runs the xPolyfit1D demo, picks out the xGeomView window it opens and reads that window's
 * private line segments by reflection to check the drawn polyline against fixed points. The test
 * is skipped without a display, and the window is disposed at the end whether or not the checks
 * pass.
 */
package xjava.polyfit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import xjava.display.xGeomView;
import xjava.matrix.xVector;

class xPolyfit1DTest {

	/** The demo fits 3 points with 3 coefficients, which interpolates: the drawn line meets all 7 points. */
	@Test
	void demoLineMeetsAllPoints() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		// Frames that were open before the demo are remembered, so only a window opened by this
		// call is taken as the view.
		List<Frame> before = Arrays.asList(Frame.getFrames());
		xPolyfit1D.main(new String[0]);
		xGeomView view = null;
		for (Frame f : Frame.getFrames())
			if (f instanceof xGeomView && !before.contains(f)) view = (xGeomView)f;
		try {
			Field line = xGeomView.class.getDeclaredField("line");
			line.setAccessible(true);
			// Each segment is a pair of vectors, start and end, with x at index 0 and y at index
			// 1.
			xVector[][] seg = (xVector[][])line.get(view);
			double[] y = {2, 2.5, 2.5, 3.4, 3.8, 6.7, 3.0};
			assertEquals(6, seg.length);
			for (int i = 0; i < 6; i++) {
				// Segment i runs from x = i to x = i + 1, so its end must equal the next segment's
				// start, and the 6 segments cover 7 points.
				assertEquals(i, seg[i][0].get(0), 1e-9);
				assertEquals(y[i], seg[i][0].get(1), 1e-9, "at x " + i);
				assertEquals(y[i + 1], seg[i][1].get(1), 1e-9, "at x " + (i + 1));
			}
		} finally {
			view.dispose();
		}
	}
}
