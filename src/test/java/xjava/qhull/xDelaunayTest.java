package xjava.qhull;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class xDelaunayTest {

	/**
	 * Lays out XDATA for the qhull runners with links to Debian's qhull programs, in a folder that
	 * lasts as long as the JVM (the runners read XDATA once, when their class loads).
	 */
	static void xdata() throws Exception {
		// assumeTrue skips the test, rather than failing it, when qdelaunay is not there.
		assumeTrue(new File("/usr/bin/qdelaunay").canExecute(), "qhull-bin is not installed");
		// This is a fixed folder, not a @TempDir, because the runners keep the first XDATA for the
		// whole JVM.
		Path x = Path.of(System.getProperty("java.io.tmpdir"), "xjava-test-xdata");
		Path q = Files.createDirectories(x.resolve("qhull/qhull2002.1"));
		for (String p : new String[] {"qconvex", "qdelaunay", "rbox"})
			if (!Files.exists(q.resolve(p), java.nio.file.LinkOption.NOFOLLOW_LINKS))
				Files.createSymbolicLink(q.resolve(p), Path.of("/usr/bin", p));
		// This must be set before any runner class loads.
		System.setProperty("XDATA", x.toString());
	}

	/**
	 * qdelaunay is run as "sh -c '$XDATA/qhull/qhull2002.1/qdelaunay ...'"; XDATA is laid out
	 * with links to Debian's qhull programs. A square with its centre gives four triangles,
	 * each holding the centre.
	 */
	@Test
	void triangulatesSquareWithCentreThroughQhull() throws Exception {
		xdata();

		xDelaunay d = new xDelaunay(new double[][] {{0, 0}, {2, 0}, {2, 2}, {0, 2}, {1, 1}});
		d.calculate();

		int[][] t = d.getTria();
		assertEquals(4, t.length);
		for (int[] tri : t) {
			// column 0 holds the vertex count of the facet
			assertEquals(3, tri[0]);
			// The copy skips the count column and keeps the three vertex indices.
			int[] v = Arrays.copyOfRange(tri, 1, 4);
			Arrays.sort(v);
			// After sorting, the largest index must be 4, the centre.
			assertEquals(4, v[2], Arrays.toString(tri));
		}
	}

	/** Every point of the square with its centre is a triangle corner; the count column is no point. */
	@Test
	void triaPointsAreTheFiveCorners() throws Exception {
		xdata();

		double[][] p = {{0, 0}, {2, 0}, {2, 2}, {0, 2}, {1, 1}};
		xDelaunay d = new xDelaunay(p);
		d.calculate();

		assertEquals(Arrays.deepToString(p), Arrays.deepToString(d.getTriaPnts()));
	}
}
