/*
 * Runs the command-line programs end to end. Inputs are written into a JUnit temp dir with
 * xImageVolIO or as text files, each main is called with flags, and the written results are read
 * back and compared with hand-worked values. Where a program prints, its stream (xDijkstra.ps or
 * System.out) is swapped for a buffer and restored in finally. The text demos also get the HOME
 * property pointed at the temp dir and set back afterwards.
 */
package xjava.morph;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import xjava.file.xImageVolIO;

/** The command-line programs of the package on small images and volumes written to a temp dir. */
class xMorphProgramsTest {

	@TempDir
	Path tmp;

	private String path(String name) {
		// Backslashes become slashes so every path handed to the programs uses one separator, and
		// path("") + "/" forms a directory prefix.
		return tmp.resolve(name).toString().replace('\\', '/');
	}

	@Test
	void distanceMapProgramsTakeTheVoxelSizeOfTheVolume() {
		// 4 x 3 x 2 voxels of 2 x 3 x 5; only (0,0,0) lies outside the threshold range
		int[] vol = new int[24];
		java.util.Arrays.fill(vol, 100);
		vol[0] = 200;
		// The voxel size 2 x 3 x 5 is stored only with the volume, and no size flag is passed, so
		// the expected distances hold only if the programs take it from there.
		xImageVolIO.writeVol(path("v"), "s", vol, new int[] {4, 3, 2}, new double[] {2, 3, 5});
		xCitDistTransDxyzF32.main(new String[] {"-f", path("v"), "-o", path("cit"), "-t", "0", "128", "-p", "2"});
		xEucDistTransDxyzInd.main(new String[] {"-f", path("v"), "-o", path("euc"), "-t", "0", "128", "-p", "2"});
		float[] cit = (float[]) xImageVolIO.readVol(path("cit"), 'f')[3];
		float[] euc = (float[]) xImageVolIO.readVol(path("euc"), 'f')[3];
		// voxel (1,1,0) and the far corner (3,2,1)
		assertEquals(5, cit[5], 1e-6);
		// Far corner (3,2,1): 3*2 + 2*3 + 1*5 = 17; voxel (1,1,0) gives 2 + 3 = 5.
		assertEquals(17, cit[23], 1e-6);
		// (1,1,0) is sqrt(4 + 9); the corner is sqrt(36 + 36 + 25).
		assertEquals(Math.sqrt(13), euc[5], 1e-5);
		assertEquals(Math.sqrt(97), euc[23], 1e-5);
	}

	@Test
	void dijkstraDrawsTheShortestPathRoundTheCorridor() {
		String[] rows = {"#.....#", "#..#..#", "#.....#", "#.....#", "#######"};
		int[] pix = new int[35];
		// '#' becomes 0, which the expected output below treats as pore; '.' becomes 255, the
		// solid.
		for (int i = 0; i < 35; i++) pix[i] = rows[i / 7].charAt(i % 7) == '#' ? 0 : 255;
		xImageVolIO.writeIma(path("u.tif"), pix, 7, 5);
		PrintStream old = xDijkstra.ps;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		xDijkstra.ps = new PrintStream(log, true);
		try {
			xDijkstra.main(new String[] {"-i", path("u.tif"), "-o", path("out.tif"), "-ia", "0", "0", "-ie", "6", "0", "-v"});
		} finally {
			xDijkstra.ps = old;
		}
		// With unit pixels the corridor path has 10 straight steps and 2 diagonal ones: 10 +
		// 2*sqrt(2) = 12.83, against the direct distance of 6.
		assertEquals(true, log.toString().contains("direct 6.00, shortest 12.83"), log.toString());
		// path 255, other pore pixels 127, solid 0
		assertArrayEquals(new int[] {
			255, 0, 0, 0, 0, 0, 255,
			255, 0, 0, 127, 0, 0, 255,
			255, 0, 0, 0, 0, 0, 255,
			255, 0, 0, 0, 0, 0, 255,
			127, 255, 255, 255, 255, 255, 127}, xImageVolIO.readIma(path("out.tif"))[0]);
	}

	@Test
	void eucDistTransDemosMeasureRowsAndPlanesWithoutBackground() throws Exception {
		// 3 x 3 x 3 mask, only the centre voxel is background; printed squared distances
		java.nio.file.Files.createDirectories(tmp.resolve("xjava/morph/Develop"));
		// Three 3-row slices separated by blank lines; HOME is pointed at tmp below, so the demos
		// find this file under it.
		java.nio.file.Files.writeString(tmp.resolve("xjava/morph/Develop/xMsk00.txt"),
			"111\n111\n111\n\n111\n101\n111\n\n111\n111\n111\n");
		String home = System.getProperty("HOME");
		PrintStream out = System.out;
		for (int n = 0; n < 2; n++) {
			ByteArrayOutputStream log = new ByteArrayOutputStream();
			// Set inside the loop and restored in finally on each pass, so the property is changed
			// only while a demo runs.
			System.setProperty("HOME", path("") + "/");
			System.setOut(new PrintStream(log, true));
			try {
				if (n == 0) xEucDistTrans.main(new String[] {"0"}); else xEucDistTransInt.main(new String[] {"0"});
			} finally {
				System.setOut(out);
				if (home == null) System.clearProperty("HOME"); else System.setProperty("HOME", home);
			}
			String s = log.toString().replace("\r", "");
			// Squared distances to the centre are 3 for the corners of an outer slice, 2 for its
			// edges and 1 for faces, giving 323/212/323. In the middle slice the centre itself
			// prints as a blank.
			assertEquals(true, s.contains("0|323|0\n1|212|1\n2|323|2") && s.contains("0|212|0\n1|1 1|1\n2|212|2"), s);
		}
	}

	@Test
	void textVolPastesTwoMasksWithTheBorderBetween() throws Exception {
		// two 4 x 4 x 4 text masks, all set: side by side along x with a border of 2
		String cube = String.join("\n\n", java.util.Collections.nCopies(4, "1111\n1111\n1111\n1111")) + "\n";
		java.nio.file.Files.createDirectories(tmp.resolve("m"));
		java.nio.file.Files.writeString(tmp.resolve("m/a.txt"), cube);
		java.nio.file.Files.writeString(tmp.resolve("m/b.txt"), cube);
		xzTextVol.main(new String[] {"-o", path("m") + "/", "-i", "0,1", "-t", "100", "255", "-f", path("out")});
		Object[] vol = xImageVolIO.readVol(path("out"), 'i');
		// Width 4 + 2 + 4 = 10; the depth stays 4.
		assertEquals(10, vol[0]);
		assertEquals(4, vol[2]);
		int[] v = (int[]) vol[3];
		// Columns 4 and 5 of each 10-voxel row are the border and must be 0; every other voxel
		// comes from a filled cube.
		for (int i = 0; i < v.length; i++) assertEquals(i % 10 < 4 || i % 10 > 5, v[i] != 0, "voxel " + i);
		// without -i the object path is read as one mask file
		xzTextVol.main(new String[] {"-o", path("m/a.txt"), "-t", "100", "255", "-f", path("one")});
		assertEquals(4, xImageVolIO.readVol(path("one"), 'i')[2]);
	}

	@Test
	void dryingPoresKeepsEveryPoreWetWhereNoBallFits() throws Exception {
		// 10 nm voxels, 6 slices: a 9 x 9 and a 3 x 3 channel along z in solid (255)
		int mx = 16, my = 12, mz = 6;
		int[] vol = new int[mx * my * mz];
		for (int i = 0; i < vol.length; i++) {
			int x = i % mx, y = i / mx % my;
			// 81 + 9 = 90 pore voxels per slice, 540 over the 6 slices.
			boolean pore = x >= 1 && x <= 9 && y >= 1 && y <= 9 || x >= 12 && x <= 14 && y >= 1 && y <= 3;
			vol[i] = pore ? 0 : 255;
		}
		xImageVolIO.writeVol(path("v"), "p", vol, new int[] {mx, my, mz}, new double[] {10, 10, 10});
		java.nio.file.Files.createDirectories(tmp.resolve("o"));
		// radius 60 nm: no ball fits, all 540 pore voxels hold water
		xDryingPores.main(new String[] {"-f", path("v"), "-o", path("o"), "-r", "25", "45", "60"});
		// Lines starting with # are headers, which leaves one data row per radius.
		String[] rows = java.nio.file.Files.readAllLines(tmp.resolve("o/xDryingPores.txt")).stream()
			.filter(l -> !l.startsWith("#")).toArray(String[]::new);
		assertEquals(3, rows.length);
		double[] water = {78000, 126000, 540000};
		// Column 4 is the water figure. One voxel is 10^3 = 1000, so 540 wet voxels give 540000,
		// and 78000 and 126000 are 78 and 126 wet voxels at the smaller radii.
		for (int r = 0; r < 3; r++) assertEquals(water[r], Double.parseDouble(rows[r].trim().split("\\s+")[4]), 1e-6, rows[r]);
	}
}
