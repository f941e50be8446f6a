package xjava.region;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import xjava.display.xViewer;
import xjava.file.xImageVolIO;

/** Region growing in flat and slice volumes, shrinking with and without splits. */
class xRegionGrowTest {

	// two 5x5x5 cubes joined by a single voxel at (6,3,3) in a 13x7x7 volume
	static boolean[] dumbbell() {
		boolean[] m = new boolean[13 * 7 * 7];
		for (int z = 0; z < 7; z++)
			for (int y = 0; y < 7; y++)
				for (int x = 0; x < 13; x++)
					m[x + y * 13 + z * 91] = (1 <= y && y <= 5 && 1 <= z && z <= 5 && (1 <= x && x <= 5 || 7 <= x && x <= 11))
						|| (x == 6 && y == 3 && z == 3);
		return m;
	}

	static int components(int mx, int my, int mz, boolean[] m) {
		boolean[] left = m.clone();
		int n = 0;
		for (int i = 0; i < left.length; i++)
			if (left[i]) {
				for (int p : xnn7RegGrow3D.reggro3D(mx, my, mz, i, 26, left)) left[p] = false;
				n++;
			}
		return n;
	}

	@Test
	void splitShrinkProgramCutsTheDumbbellAtItsNeck(@TempDir Path tmp) throws Exception {
		boolean[] m = dumbbell();
		StringBuilder sb = new StringBuilder();
		for (int z = 0; z < 7; z++) {
			for (int y = 0; y < 7; y++) {
				for (int x = 0; x < 13; x++) sb.append(m[x + y * 13 + z * 91] ? '1' : '0');
				sb.append('\n');
			}
			sb.append('\n');
		}
		Path dev = Files.createDirectories(tmp.resolve("xjava/morph/Develop"));
		Files.writeString(dev.resolve("xMsk00.txt"), sb.toString());
		String home = System.getProperty("HOME");
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		try {
			System.setProperty("HOME", tmp.toString() + "/");
			System.setOut(new PrintStream(buf, true));
			xSplitShrink3D.main(new String[] {"0"});
		} finally {
			System.setOut(out);
			if (home == null) System.clearProperty("HOME"); else System.setProperty("HOME", home);
		}
		assertTrue(buf.toString().contains("Number of splits: 1"), buf.toString());
		// the mask itself, through the same call: the neck goes, both cubes stay
		int[] sp = new int[1];
		boolean[] ret = xSplitShrink3D.splitShrink3D(13, 7, 7, 1, 1, 1, m, 1, 1, sp);
		assertFalse(ret[6 + 3 * 13 + 3 * 91]);
		assertEquals(2, components(13, 7, 7, ret));
	}

	@Test
	void unsplitShrinkThinsWithoutCuttingOrShortening() {
		// the dumbbell stays one piece
		boolean[] m = dumbbell();
		int[] order = new int[m.length];
		for (int i = 0; i < order.length; i++) order[i] = i;
		boolean[] s = xUnsplitShrink3D.unsplitShrink3D(13, 7, 7, m, order);
		int n = 0, k = 0;
		for (int i = 0; i < s.length; i++) if (s[i]) { n++; assertTrue(m[i]); }
		for (boolean b : m) if (b) k++;
		assertTrue(n > 0 && n < k);
		assertEquals(1, components(13, 7, 7, s));
		// a line along x keeps every voxel, its ends included
		boolean[] line = new boolean[9 * 3 * 3];
		for (int x = 1; x < 8; x++) line[x + 36] = true;
		assertArrayEquals(line, xUnsplitShrink3D.unsplitShrink3D(9, 3, 3, line, new int[] {1 + 36, 7 + 36, 4 + 36, 2 + 36}));
	}

	@Test
	void flatGrowWithStackBufferClearsItsMarks() {
		// values 0..3 in a 6x4x3 volume; the voxels with 1 <= v <= 2 form two pieces split by x == 3
		int mx = 6, my = 4, mz = 3;
		double[] v = new double[mx * my * mz];
		for (int i = 0; i < v.length; i++) v[i] = (i % mx == 3) ? 0 : 1 + (i / mx) % 2;
		xnn7RegGrow3D rg = new xnn7RegGrow3D(mx, my, mz, 6);
		boolean[] visited = new boolean[v.length];
		int[][] stack = new int[1][1];
		int[] reg = rg.reggro3D(0, 1, 2, v, visited, stack);
		assertEquals(3 * my * mz, reg.length);
		assertEquals(0, reg[0]);
		for (int p : reg) assertTrue(p % mx < 3);
		for (boolean b : visited) assertFalse(b);
		assertTrue(stack[0].length > 1);
		float[] f = new float[v.length];
		for (int i = 0; i < f.length; i++) f[i] = (float) v[i];
		// v == 2 from (4,1,0): x = 4, 5 of row 1 through all slices
		assertEquals(2 * mz, rg.reggro3D(mx + 4, 2, 2, f, null, stack).length);
		assertEquals(0, rg.reggro3D(3, 1, 2, f, visited, stack).length);
	}

	@Test
	void sliceGrowsGivePairsAndKeepTheirMarks() {
		int mx = 5, my = 5, mz = 4;
		float[][] v = new float[mz][mx * my];
		// a bright column through all slices at (1,1), a bright point at (3,3) in slice 2
		for (int z = 0; z < mz; z++) v[z][1 + 5] = 10;
		v[2][3 + 15] = 10;
		xnn6RegGrow3D rg = new xnn6RegGrow3D(mx, my, mz, 26);
		boolean[][] done = new boolean[mz][mx * my];
		int[][] reg = rg.reggro3D(new int[] {6, 0}, 5, Double.MAX_VALUE, v, done);
		assertEquals(mz, reg.length);
		for (int[] p : reg) { assertEquals(6, p[0]); assertTrue(done[p[1]][p[0]]); }
		assertEquals(0, rg.reggro3D(new int[] {6, 3}, 5, Double.MAX_VALUE, v, done).length);
		double[][] d = new double[mz][mx * my];
		d[2][18] = 10;
		assertArrayEquals(new int[][] {{18, 2}}, rg.reggro3D(new int[] {18, 2}, 5, 20, d, null));
		// the mask grow with the seed list reduces the mask to what the seeds reach
		boolean[][] msk = new boolean[mz][mx * my];
		for (int z = 0; z < mz; z++) for (int i = 0; i < mx * my; i++) msk[z][i] = v[z][i] > 0;
		int[][] got = xnnRegGrow3D.reggro3D(mx, my, mz, new int[][] {{6, 1}}, 6, msk);
		assertEquals(mz, got.length);
		assertFalse(msk[2][18]);
		for (int z = 0; z < mz; z++) assertTrue(msk[z][6]);
		assertEquals(1, xnnRegGrow3D.reggro3D(mx, my, mz, new int[][] {{18, 2}}, 6, 5, 20, v).length);
	}

	@Test
	void seedEditorClickOnTheDrawnCubeGrowsTheCube(@TempDir Path tmp) throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		// a 3x3x3 cube at x, y, z = 1..3 in a 7x7x5 volume
		int[] v = new int[7 * 7 * 5];
		for (int z = 1; z <= 3; z++)
			for (int y = 1; y <= 3; y++)
				for (int x = 1; x <= 3; x++) v[x + y * 7 + z * 49] = 200;
		String vol = tmp.resolve("vol").toString(), out = tmp.resolve("out").toString();
		xImageVolIO.writeVol(vol, "s", false, false, v, new int[] {7, 7, 5}, null);
		PrintStream sysout = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		Thread run = new Thread(() -> xRegGrow3D.main(new String[] {"-i", vol, "-o", out, "-v"}));
		try {
			System.setOut(new PrintStream(buf, true));
			run.start();
			// the seed editor: the window that ends editing when closed
			xViewer ed = null;
			for (int t = 0; ed == null && t < 200; t++) {
				Thread.sleep(100);
				for (Window w : Window.getWindows())
					for (WindowListener l : w.getWindowListeners())
						if (l instanceof XRegGrow3DEditorWindowListener && w.isShowing()) ed = (xViewer) w;
			}
			xViewer e = ed;
			// click the centre of the drawn cube of slice 2 (the leftmost one: slices go two a row)
			Point p = new Point();
			SwingUtilities.invokeAndWait(() -> {
				BufferedImage bi = new BufferedImage(e.getWidth(), e.getHeight(), BufferedImage.TYPE_INT_RGB);
				e.paint(bi.getGraphics());
				int x0 = -1, y0 = 0;
				for (int x = 0; x0 < 0 && x < bi.getWidth(); x++)
					for (int y = 0; x0 < 0 && y < bi.getHeight(); y++)
						if (bi.getRGB(x, y) == 0xff0000c8) { x0 = x; y0 = y; }
				int x1 = x0, y1 = y0;
				while (bi.getRGB(x1 + 1, y0) == 0xff0000c8) x1++;
				while (bi.getRGB(x0, y1 + 1) == 0xff0000c8) y1++;
				p.setLocation(SwingUtilities.convertPoint(e, (x0 + x1) / 2, (y0 + y1) / 2, e.cpnt));
			});
			SwingUtilities.invokeAndWait(() -> {
				e.cpnt.dispatchEvent(new MouseEvent(e.cpnt, MouseEvent.MOUSE_PRESSED, 0, 0, p.x, p.y, 1, false, MouseEvent.BUTTON1));
				e.cpnt.dispatchEvent(new MouseEvent(e.cpnt, MouseEvent.MOUSE_RELEASED, 0, 0, p.x, p.y, 1, false, MouseEvent.BUTTON1));
				e.dispatchEvent(new WindowEvent(e, WindowEvent.WINDOW_CLOSING));
			});
			run.join(20000);
		} finally {
			System.setOut(sysout);
		}
		assertTrue(buf.toString().contains("new starting point(s): -s 2 2 2"), buf.toString());
		assertTrue(buf.toString().contains("27 von 27 Einern"), buf.toString());
	}

	@Test
	void bitMaskGrowEndsWithTheSerialGrowsCount() {
		// 8x8x20: from (0,0,15) the slices 10..19 without the column (7,7) are reached; the block
		// x < 4 in slices 0..8 is not
		int mx = 8, my = 8, mz = 20;
		boolean[][] msk = new boolean[mz][mx * my];
		for (int z = 0; z < mz; z++)
			for (int i = 0; i < mx * my; i++)
				msk[z][i] = z >= 10 && i != 63 || z <= 8 && i % mx < 4;
		int[] start = {0, 15};
		int[][] inds1 = new xnn2RegGrow3D(mx, my, mz, 26).reggro3D(start, msk, new boolean[mz][mx * my]);
		assertEquals(630, inds1.length);
		// as its main runs it after the serial grow
		int[][] bwbuf = new int[mz][mx * my];
		xnn2RegGrow3Dtest2.regenerateBwBuf(bwbuf, inds1);
		PrintStream out = System.out;
		try {
			System.setOut(new PrintStream(OutputStream.nullOutputStream()));
			int[][] inds2 = assertTimeoutPreemptively(Duration.ofSeconds(20),
				() -> new xnn2RegGrow3Dtest2(mx, my, mz, 26).reggro3D(start, msk, bwbuf));
			assertEquals(630, inds2.length);
		} finally {
			System.setOut(out);
		}
	}

	@Test
	void disconnectReturnsTheVoxelsClearedByEveryPass() {
		// centre (2,2,2) of a 5x5x5 volume with a face (3,2,2), an edge (3,3,2) and a corner (3,3,3) neighbour
		int n = 5, nn = 25;
		boolean[] img = new boolean[n * nn];
		img[2 + 2 * n + 2 * nn] = img[3 + 2 * n + 2 * nn] = img[3 + 3 * n + 2 * nn] = img[3 + 3 * n + 3 * nn] = true;
		// the face pass clears (3,2,2), the edge pass (3,3,2)
		assertArrayEquals(new int[] {3 + 2 * n + 2 * nn, 3 + 3 * n + 2 * nn}, xRegGrow3D.disconnect(n, n, n, 2, 2, 2, img));
	}

	@Test
	void shrinkCheckSeesNeighbourCells7And12Joined() {
		// cells 7 (0,+1,-1) and 12 (-1,0,0) of the centre's block touch at a corner, so the centre may go
		boolean[] e = new boolean[27];
		e[13] = e[7] = e[12] = true;
		Object[] nb = xSplitShrink3D.createNeighbours(3, 3, 3);
		assertTrue(xSplitShrink3D.checkAllowedA(e, 13, (int[]) nb[0]));
		// the same on the border: the centre lies in the top slice of a 3x3x2 volume
		nb = xSplitShrink3D.createNeighbours(3, 3, 2);
		assertTrue(xSplitShrink3D.checkAllowedB(3, 3, 2, e, 13, (int[]) nb[0], (int[]) nb[1], (int[]) nb[2], (int[]) nb[3]));
	}

	@Test
	void ellipseWithAZeroRadiusStaysInTheMask() {
		// a 3x3 block in a 5x5 single slice; a zero radius on z (3D) or y (2D) flattens the ellipse
		boolean[] m = new boolean[25];
		for (int y = 1; y <= 3; y++) for (int x = 1; x <= 3; x++) m[x + 5 * y] = true;
		// the plus of radius 1 fits only at the centre: its 5 pixels
		assertEquals(5, xnRegGrow3D.conreggro3D(5, 5, 1, 12, 6, 2, 2, 0, m).length);
		// the row of three fits at (2,1), (2,2), (2,3): the whole block
		assertEquals(9, new xnRegGrow2D(5, 5, 4, 2, 0).conreggro2D(12, m).length);
	}

	@Test
	void bordered2DGrowsMapTheSeedIntoTheBorder() {
		// one set pixel at (3,0) of a 4x4 image, grown with the one pixel border
		boolean[] ima = new boolean[16];
		ima[3] = true;
		PrintStream out = System.out;
		try {
			System.setOut(new PrintStream(OutputStream.nullOutputStream()));
			assertArrayEquals(new int[] {3}, new xnn2RegGrow2Dtest2(4, 4, 4, true).reggro2Da(3, ima, null));
			assertArrayEquals(new int[] {3}, new xnn2RegGrow2Dtest2(4, 4, 4, true).reggro2Dc(3, ima, null));
		} finally {
			System.setOut(out);
		}
	}

	@Test
	void eightNeighbourBoxGrowsFollowDiagonals() {
		// 5x5: the diagonal (1,1)..(3,3); a 3x3 block at (0..2,0..2) with (3,3) touching its corner
		boolean[] d = new boolean[25], b = new boolean[25];
		for (int i = 1; i <= 3; i++) d[i * 6] = true;
		for (int y = 0; y < 3; y++) for (int x = 0; x < 3; x++) b[x + 5 * y] = true;
		b[18] = true;
		PrintStream out = System.out;
		try {
			System.setOut(new PrintStream(OutputStream.nullOutputStream()));
			assertArrayEquals(new int[] {6, 12, 18}, new xnn2RegGrow2Dtest2(5, 5, 8, false).reggro2Db(6, d, null));
			assertArrayEquals(new int[] {6, 12, 18}, new xnn2RegGrow2Dtest2(5, 5, 8, true).reggro2Dc(6, d, null));
			// the diagonal from the top row down to the bottom one
			for (int i = 0; i < 5; i += 4) d[i * 6] = true;
			assertArrayEquals(new int[] {0, 6, 12, 18, 24}, new xnn2RegGrow2Dtest2(5, 5, 8, false).reggro2Db(12, d, null));
			assertArrayEquals(new int[] {0, 1, 2, 5, 6, 7, 10, 11, 12, 18}, new xnn2RegGrow2Dtest2(5, 5, 8, true).reggro2Dc(6, b, null));
		} finally {
			System.setOut(out);
		}
	}

	@Test
	void pyramidGrowReadsTheFullResolutionImage() {
		assumeFalse(GraphicsEnvironment.isHeadless());
		// a set 4x4 image: every pyramid level is set at (0,0)
		boolean[] ima = new boolean[16];
		Arrays.fill(ima, true);
		Set<Window> before = new HashSet<>(Arrays.asList(Window.getWindows()));
		PrintStream out = System.out;
		try {
			System.setOut(new PrintStream(OutputStream.nullOutputStream()));
			assertEquals(16, new xnn2RegGrow2Dtest2(4, 4, 4, false).reggro2De(0, ima, null).length);
		} finally {
			System.setOut(out);
			for (Window w : Window.getWindows()) if (!before.contains(w)) w.dispose();
		}
	}

	@Test
	void oneNeighbourGrowsStopAtTheSeed() {
		boolean[][] m = new boolean[3][9];
		for (boolean[] s : m) Arrays.fill(s, true);
		int[] sd = {4, 1};
		PrintStream out = System.out;
		try {
			System.setOut(new PrintStream(OutputStream.nullOutputStream()));
			assertArrayEquals(new int[][] {sd}, new xnn2RegGrow3Dtest(3, 3, 3, 1).reggro3D(sd, m, null));
			assertArrayEquals(new int[][] {sd}, new xnn2RegGrow3Dtest2(3, 3, 3, 1).reggro3D(sd, m, (int[][]) null));
			assertArrayEquals(new int[][] {sd}, new xnn2RegGrow3Dtest3(3, 3, 3, 1).reggro3D(sd, m, null));
			assertArrayEquals(new int[][] {sd}, new xnn2RegGrow3Dtest4(3, 3, 3, 1).reggro3D(sd, m, null));
			assertArrayEquals(new int[][] {sd}, new xnn2RegGrow3Dtest5(3, 3, 3, 1).reggro3D(sd, m, null));
			assertArrayEquals(new int[][] {sd}, new xnn2RegGrow3Dtest6(3, 3, 3, 1).reggro3D(sd, m, null));
			assertArrayEquals(new int[][] {sd}, new xnn2RegGrow3Dtest7(3, 3, 3, 1).reggro3D(sd, m, null));
			assertArrayEquals(new int[][] {sd}, new xnn2RegGrow3Dtest8(3, 3, 3, 1).reggro3D(sd, m, null));
		} finally {
			System.setOut(out);
		}
	}

	@Test
	void threadedGrowsLeaveVoxelsNotJoinedToTheSeed() {
		// 3x3x3: the seed (2,2,2) with (2,2,1) below it, and (0,1,0) apart
		boolean[][] m = new boolean[3][9];
		m[2][8] = m[1][8] = m[0][3] = true;
		assertEquals(2, new xnn2RegGrow3Dtest3(3, 3, 3, 26).reggro3D(new int[] {8, 2}, m, null, 2).length);
		assertEquals(2, new xnn2RegGrow3Dtest6(3, 3, 3, 26).reggro3D(new int[] {8, 2}, m, null, 2).length);
	}

	@Test
	void threadedAndStackGrowsKeepAnIsolatedSeed() {
		// a lone set pixel 8 in a 3x3 image, and a lone seed (2,2,2) in a 3x3x3 volume
		boolean[] ima = new boolean[9];
		ima[8] = true;
		assertArrayEquals(new int[] {8}, new xnn2RegGrow2Dtest(3, 3, 4).reggro2D(8, ima, null, 2));
		assertArrayEquals(new int[] {8}, new xnn2RegGrow2Dtest2(3, 3, 4, false).reggro2D(8, ima, null, 2));
		int[] sd = {8, 2};
		boolean[][] m = new boolean[3][9];
		m[2][8] = true;
		assertArrayEquals(new int[][] {sd}, new xnn2RegGrow3Dtest3(3, 3, 3, 6).reggro3D(sd, m, null));
		assertArrayEquals(new int[][] {sd}, new xnn2RegGrow3Dtest3(3, 3, 3, 6).reggro3D(sd, m, null, 2));
		assertArrayEquals(new int[][] {sd}, new xnn2RegGrow3Dtest4(3, 3, 3, 6).reggro3D(sd, m, null));
		assertArrayEquals(new int[][] {sd}, new xnn2RegGrow3Dtest4(3, 3, 3, 6).reggro3D(sd, m, null, 2));
		assertArrayEquals(new int[][] {sd}, new xnn2RegGrow3Dtest5(3, 3, 3, 6).reggro3D(sd, m, null, 1));
		assertArrayEquals(new int[][] {sd}, new xnn2RegGrow3Dtest6(3, 3, 3, 6).reggro3D(sd, m, null));
		assertArrayEquals(new int[][] {sd}, new xnn2RegGrow3Dtest6(3, 3, 3, 6).reggro3D(sd, m, null, 2));
	}

	@Test
	void ringBufferGrowsEnlargeEachStackOnItsOwn() {
		// a set 2x300 slice: the stacks start with room for 2 pixels and must grow
		boolean[][] m = new boolean[1][600];
		Arrays.fill(m[0], true);
		PrintStream out = System.out;
		try {
			System.setOut(new PrintStream(OutputStream.nullOutputStream()));
			assertEquals(600, assertTimeoutPreemptively(Duration.ofSeconds(20),
				() -> new xnn2RegGrow3Dtest8(2, 300, 1, 6).reggro3D(new int[] {0, 0}, m, null, 2)).length);
			assertEquals(600, assertTimeoutPreemptively(Duration.ofSeconds(20),
				() -> new xnn2RegGrow3Dtest8(2, 300, 1, 6).reggro3Dx(new int[] {0, 0}, m, null, 2)).length);
		} finally {
			System.setOut(out);
		}
	}
}
