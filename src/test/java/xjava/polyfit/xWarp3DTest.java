package xjava.polyfit;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import xjava.file.xImageVolIO;

class xWarp3DTest {

	@TempDir
	Path tmp;

	/** With -t 4 0 over 4 slices, slice z is shifted by z - 2 pixels in x; the volume keeps its size (-c 1). */
	@Test
	void mainWarpsSlicesAlongZ() throws Exception {
		int mx = 12, my = 5, mz = 4;
		Path in = Files.createDirectories(tmp.resolve("in"));
		for (int z = 0; z < mz; z++) {
			float[] s = new float[mx * my];
			for (int y = 0; y < my; y++)
				for (int x = 0; x < mx; x++) s[x + y * mx] = 10 * x + y + 100 * z;
			xImageVolIO.writeIma32(in.resolve(String.format("s%02d.tif", z)).toString(), s, mx, my);
		}
		String out = tmp.resolve("out").toString();

		xWarp3D.main(new String[] {"-i", in.toString(), "-o", out, "-t", "4", "0", "-c", "1"});

		Object[] r = xImageVolIO.nreadVolX(out);
		assertArrayEquals(new int[] {mx, my, mz}, (int[])r[1]);
		float[][] v = (float[][])r[0];
		// the fit (3 points, constant) is the mean of a 3 x 3 window, exact for this linear ramp off the edges
		for (int z = 0; z < mz; z++)
			for (int y = 1; y < my - 1; y++)
				for (int x = 3; x < mx - 3; x++)
					assertEquals(10 * (x - (z - 2)) + y + 100 * z, v[z][x + y * mx], 1e-3, "at " + x + "," + y + "," + z);
	}

	/** With -b b the uncovered parts get the mean of the slice borders: a constant volume stays constant. */
	@Test
	void borderMeanFillsTheUncoveredParts() throws Exception {
		int mx = 12, my = 5, mz = 4;
		Path in = Files.createDirectories(tmp.resolve("in"));
		float[] s = new float[mx * my];
		java.util.Arrays.fill(s, 5);
		for (int z = 0; z < mz; z++) xImageVolIO.writeIma32(in.resolve(String.format("s%02d.tif", z)).toString(), s, mx, my);
		String out = tmp.resolve("out").toString();

		xWarp3D.main(new String[] {"-i", in.toString(), "-o", out, "-t", "8", "0", "-c", "1", "-b", "b"});

		float[][] v = (float[][])xImageVolIO.nreadVolX(out)[0];
		for (int z = 0; z < mz; z++)
			for (int c = 0; c < mx * my; c++) assertEquals(5, v[z][c], 1e-3, "at " + c + "," + z);
	}

	/** An RGB stack is warped band-wise and written. */
	@Test
	void mainWarpsRgbSlices() throws Exception {
		int mx = 12, my = 5, mz = 4;
		Path in = Files.createDirectories(tmp.resolve("in"));
		for (int z = 0; z < mz; z++) {
			int[] s = new int[mx * my];
			for (int c = 0; c < mx * my; c++) s[c] = 0xff000000 | (10 * (c % mx)) << 16 | 50 * z;
			xImageVolIO.writeRgbIma(in.resolve(String.format("s%02d.tif", z)).toString(), s, mx, my);
		}
		String out = tmp.resolve("out").toString();

		xWarp3D.main(new String[] {"-i", in.toString(), "-o", out, "-t", "4", "0"});

		int[][] v = (int[][])xImageVolIO.nreadVolX(out)[0];
		for (int z = 0; z < mz; z++)
			for (int x = 3; x < mx - 3; x++) {
				assertEquals(10 * (x - (z - 2)), (v[z][x + 2 * mx] >> 16) & 255, "at " + x + "," + z);
				assertEquals(50 * z, v[z][x + 2 * mx] & 255, "at " + x + "," + z);
			}
	}
}
