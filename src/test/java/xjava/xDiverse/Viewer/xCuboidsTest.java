/*
 * Runs xCuboids on a 16-voxel volume, closes its display window, and counts the non-black pixels
 * of each written slice. The first test gives a size for each of two positions. The second gives a
 * size for only the first position, and the other one must not be drawn.
 */
package xjava.xDiverse.Viewer;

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

class xCuboidsTest {

	/** Number of pixels of slice z that are not black. */
	static int coloured(Path dir, int z) {
		// Slice z is read back as Cuboid_ followed by z in four digits.
		ImageProcessor ip = new ImagePlus(dir.resolve(String.format("Cuboid_%04d.tif", z)).toString()).getProcessor();
		int n = 0;
		// Masking with 0xffffff drops the alpha byte, so only the colour decides.
		for (int i = 0; i < ip.getPixelCount(); i++) if ((ip.get(i) & 0xffffff) != 0) n++;
		return n;
	}

	@Test
	void ownCuboidsAreDrawn(@TempDir Path tmp) {
		assumeFalse(GraphicsEnvironment.isHeadless());
		try {
			xCuboids.main(new String[] {"-o", tmp.toString(), "-m", "16", "-p", "4", "4", "4", "12", "12", "12", "-d", "4", "4", "4", "2", "2", "2"});
		} finally {
			// The window is closed in finally, so a failing run does not leave it open.
			for (Frame f : Frame.getFrames())
				if (f instanceof xDisplay && "image volume".equals(f.getTitle())) f.dispose();
		}
		// 4 x 4 x 4 around (4, 4, 4): slices 2..5; 2 x 2 x 2 around (12, 12, 12): slices 11..12
		int[] n = new int[16];
		for (int z = 0; z < 16; z++) n[z] = coloured(tmp, z);
		// The 4 x 4 cross-section covers 16 pixels per slice and the 2 x 2 one covers 4.
		assertEquals(16, n[2]);
		assertEquals(16, n[5]);
		assertEquals(4, n[11]);
		assertEquals(4, n[12]);
		// The slices just outside each cuboid stay black.
		assertEquals(0, n[1] + n[6] + n[10] + n[13]);
	}

	@Test
	void positionsWithoutDimensionsAreLeftOut(@TempDir Path tmp) {
		assumeFalse(GraphicsEnvironment.isHeadless());
		try {
			xCuboids.main(new String[] {"-o", tmp.toString(), "-m", "16", "-p", "4", "4", "4", "12", "12", "12", "-d", "4", "4", "4"});
		} finally {
			for (Frame f : Frame.getFrames())
				if (f instanceof xDisplay && "image volume".equals(f.getTitle())) f.dispose();
		}
		assertEquals(16, coloured(tmp, 2));
		// The second position has no size, so its slice stays black.
		assertEquals(0, coloured(tmp, 12));
	}
}
