package xjava.reconstruct;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import xjava.file.xImageVolIO;

/** Reconstruction of a volume from a hand-made 2D mask. */
class xnReconstruct3DTest {

	@Test
	void withoutADepthTheSmallerSideIsTaken(@TempDir Path tmp) {
		// 32 x 16 chequerboard of 0 and 255
		int[] pix = new int[32 * 16];
		// Cells are 4 x 4 pixels, coloured by the parity of cell column plus cell row.
		for (int i = 0; i < pix.length; i++) pix[i] = (i % 32 / 4 + i / 32 / 4) % 2 == 0 ? 255 : 0;
		new File(tmp.toFile(), "in").mkdir();
		xImageVolIO.writeIma(tmp.resolve("in/m.tif").toString(), pix, 32, 16);
		String out = tmp.resolve("out").toString();
		xnReconstruct3D.main(new String[] {"-i", tmp.resolve("in/m.tif").toString(), "-o", out, "-s", "3"});
		// Without a depth, the 32 x 16 mask gives 16 slices, its smaller side.
		assertEquals(16, new File(out).list((d, n) -> n.endsWith(".tif")).length);
	}

	/** A phase larger than the voxels left free by earlier phases takes what is free (all but the lowest). */
	@Test
	void aPhaseLargerThanTheFreeVoxelsTakesThem() {
		int f = 0xFF000000;
		boolean[] t = xnReconstruct3D.thresholdVol(new boolean[] {true, true, true, false},
			new double[] {1, 2, 3, 4, 5, 6, 7, 8}, new int[] {f, 1, f, 1, f, 1, 1, 1});
		// Of the entries marked f (0, 2 and 4), only 2 and 4 are taken. Index 0, with the lowest
		// value 1, stays false.
		assertEquals("[false, false, true, false, true, false, false, false]", java.util.Arrays.toString(t));
	}
}
