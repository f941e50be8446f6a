/*
 * Runs xQuads on a 4 x 4 x 6 volume under a 20-second preemptive timeout, so a search that never
 * ends fails instead of hanging. It then counts the slices whose first pixel is 255.
 */
package xjava.xDiverse.Viewer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.nio.file.Path;
import java.time.Duration;

import ij.ImagePlus;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import xjava.display.xDisplay;

class xQuadsTest {

	/** The z search meets a fraction of exactly 0.5 (every other slice set) and ends there. */
	@Test
	void searchEndsAtAnExactHalf(@TempDir Path tmp) {
		assumeFalse(GraphicsEnvironment.isHeadless());
		try {
			assertTimeoutPreemptively(Duration.ofSeconds(20), () ->
				xQuads.main(new String[] {tmp + "/", "4", "4", "6", "1", "1", "-1", "1", "1", "-1"}));
		} finally {
			// The display window is closed even when main fails or times out.
			for (Frame f : Frame.getFrames())
				if (f instanceof xDisplay && "original volume".equals(f.getTitle())) f.dispose();
		}
		int set = 0;
		for (int z = 0; z < 6; z++)
			if (new ImagePlus(tmp.resolve(String.format("x%04d.tif", z)).toString()).getProcessor().get(0) == 255) set++;
		// Every other slice of six set gives 3 slices, the exact fraction 0.5.
		assertEquals(3, set);
	}
}
