package xjava.morph;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import xjava.file.xImageVolIO;

/** xMskOr projects the chosen slices of a mask volume onto one image (OR of the set pixels). */
class xMskOrTest {

	@TempDir
	Path tmp;

	@Test
	void orOfTheChosenSlices() {
		String dir = tmp.resolve("m").toString();
		String out = tmp.resolve("or.tif").toString();
		// 3 x 2 pixels, 3 slices; slice 2 lies outside the range -a 0 -e 1
		int[] vol = {255, 0, 0, 0, 0, 0,
		             0, 0, 0, 0, 0, 255,
		             0, 255, 0, 0, 0, 0};
		// A null voxel size is passed.
		xImageVolIO.writeVol(dir, "s", vol, new int[] {3, 2, 3}, null);
		xMskOr.main(new String[] {"-i", dir, "-o", out, "-a", "0", "-e", "1"});
		// Index 0 comes from slice 0 and index 5 from slice 1. Slice 2's pixel 1 stays 0, because
		// the range ends at slice 1.
		assertArrayEquals(new int[] {255, 0, 0, 0, 0, 255}, xImageVolIO.readIma(out)[0]);
	}
}
