package xjava.morph;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Path;
import java.util.Arrays;

import ij.IJ;
import ij.ImagePlus;
import ij.process.ByteProcessor;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The labelling program on a volume written slice by slice to a temp dir. */
class xLabelnTest {

	@Test
	void twoHundredFiftySixLabelsOfAVolumeAreWrittenIn16Bits(@TempDir Path tmp) {
		// 32 x 16 x 3: 128 isolated pixels in slices 0 and 2, slice 1 empty
		File in = tmp.resolve("in").toFile(), out = tmp.resolve("out").toFile();
		in.mkdir();
		for (int z = 0; z < 3; z++) {
			ByteProcessor bp = new ByteProcessor(32, 16);
			// Only even x and y are set, so each filled slice has 16 x 8 = 128 pixels and none of
			// them touch, not even at a corner.
			for (int y = 0; y < 16; y += 2) for (int x = 0; x < 32; x += 2) if (z != 1) bp.set(x, y, 255);
			IJ.saveAsTiff(new ImagePlus("s", bp), new File(in, "s" + z + ".tif").getPath());
		}
		// The empty slice 1 keeps slices 0 and 2 apart, so every set pixel is a label of its own:
		// 256 labels in all, one more than 8 bits can hold.
		xLabeln.main(new String[] {"-i", in.getPath(), "-o", out.getPath(), "-z", "-t", "1", "255"});
		String[] f = out.list();
		Arrays.sort(f);
		assertEquals(3, f.length, Arrays.toString(f));
		// The labels run through the volume: 1 to 128 in slice 0 and 129 to 256 in slice 2.
		ImagePlus last = IJ.openImage(new File(out, f[2]).getPath());
		// the last two labels of slice 2
		assertArrayEquals(new int[] {255, 256}, new int[] {last.getProcessor().get(28, 14), last.getProcessor().get(30, 14)});
	}
}
