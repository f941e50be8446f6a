/*
 * Runs xBall.main to write slices of a ball into a temporary folder, closes the "output" display
 * it opens and checks slice 8 for the ball's position, value and pixel count.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.nio.file.Path;

import ij.ImagePlus;
import ij.process.ImageProcessor;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import xjava.display.xDisplay;

class xBallTest {

	@Test
	void ballIsDrawnAtItsXAndY(@TempDir Path tmp) {
		assumeFalse(GraphicsEnvironment.isHeadless());
		// 24 x 16 slices, one ball of radius 3 at (18, 5, 8)
		try {
			xBall.main(new String[] {"-o", tmp.toString(), "-m", "24", "16", "-r", "3", "-w", "0", "200", "-z", "18", "5", "8"});
		} finally {
			for (Frame f : Frame.getFrames())
				if (f instanceof xDisplay && "output".equals(f.getTitle())) f.dispose();
		}
		ImageProcessor ip = new ImagePlus(tmp.resolve("Ball008.tif").toString()).getProcessor();
		assertEquals(24, ip.getWidth());
		// Slice 8 passes through the centre, so it holds the full disc of radius 3: (21, 5) lies
		// at distance 3 and is inside, while (22, 5) at distance 4 is not.
		assertEquals(200, ip.get(18, 5));
		assertEquals(200, ip.get(21, 5));
		assertEquals(200, ip.get(18, 8));
		assertEquals(0, ip.get(22, 5));
		int n = 0;
		for (int i = 0; i < 24 * 16; i++) if (ip.get(i) == 200) n++;
		assertEquals(29, n);  // the disc of radius 3: 29 pixels
	}
}
