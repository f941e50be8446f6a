package xjava.contour;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import xjava.file.xImageVolIO;

/** Masks, segment tables, contour files and contour orientation. */
class xContour2DTest {

	@Test
	void wideMaskGivesOneSegmentTableRowPerColumnInYMode() {
		// 4 columns, 2 rows; column 1 is set in both rows, column 3 only in the lower row
		xContour2D c = new xContour2D(new boolean[][] {{false, true, false, false}, {false, true, false, true}});
		c.nxpxmode = "y";
		c.mask2nxpx();
		assertEquals(4, c.nx.length);
		assertArrayEquals(new int[] {0}, c.nx[1]);
		assertArrayEquals(new int[] {1}, c.px[1]);
		assertArrayEquals(new int[] {1}, c.nx[3]);
		assertArrayEquals(new int[0], c.nx[0]);
	}

	@Test
	void contourFileWithHeaderIsReadWithoutHeaderHolder(@TempDir Path tmp) {
		String f = tmp.resolve("c.cont").toString();
		xContour2D s = new xContour2D(new int[][][] {{{1, 2}, {3, 4}, {5, 6}}});
		xContour2D.writeContourSet(f, new byte[] {7, 7, 7}, 8, 9, new xContour2D[] {s});
		xContour2D[] r = xContour2D.readContourSet(f, null);
		assertEquals(1, r.length);
		assertArrayEquals(new int[] {3, 4}, r[0].kontur[0][1]);
	}

	@Test
	void floatImageAsMaskIsDrawn(@TempDir Path tmp) {
		// a grey 6x6 image and a 32-bit mask image with a 2x2 square of ones, given with -n
		int[] ima = new int[36];
		Arrays.fill(ima, 0xff808080);
		float[] m = new float[36];
		m[14] = m[15] = m[20] = m[21] = 1f;
		xImageVolIO.writeRgbIma(tmp.resolve("ima.tif").toString(), ima, 6, 6);
		xImageVolIO.writeIma32(tmp.resolve("msk.tif").toString(), m, 6, 6);
		xContour2D.main(new String[] {"-i", tmp.resolve("ima.tif").toString(), "-m", tmp.resolve("msk.tif").toString(),
			"-n", "-o", tmp.toString(), "-p", "c"});
		int[] out = (int[]) xImageVolIO.readIma(tmp.resolve("cima.tif").toString())[0];
		assertEquals(0xff808080, out[0]);
		assertNotEquals(0xff808080, out[14]);
	}

	@Test
	void orientationOfATwoPointContourReturns() {
		// a one-pixel-wide line traced there and back
		assertTimeoutPreemptively(Duration.ofSeconds(10), () -> xContour2D.posneg(new int[][] {{0, 0}, {1, 0}}));
	}

	@Test
	void segmentTablesAlongYConvertToMask() {
		// one table row per y: rows 0 and 1 hold x 1..2, row 2 is empty
		xContour2D c = new xContour2D("y", 3, new int[] {1, 1, 0}, new int[][] {{1}, {1}, {}}, new int[][] {{2}, {2}, {}});
		boolean[][] m = c.toMask().maske;
		assertEquals(3, m.length);
		assertArrayEquals(new boolean[] {false, true, true}, m[1]);
	}
}
