package xjava.qhull;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class xDelaunayTest {

	@TempDir
	Path tmp;

	/**
	 * qdelaunay is run as "sh -c '$XDATA/qhull/qhull2002.1/qdelaunay ...'"; XDATA is laid out
	 * with links to Debian's qhull programs. A square with its centre gives four triangles,
	 * each holding the centre.
	 */
	@Test
	void triangulatesSquareWithCentreThroughQhull() throws Exception {
		assumeTrue(new File("/usr/bin/qdelaunay").canExecute(), "qhull-bin is not installed");
		Path q = Files.createDirectories(tmp.resolve("qhull/qhull2002.1"));
		for (String p : new String[] {"qconvex", "qdelaunay", "rbox"})
			Files.createSymbolicLink(q.resolve(p), Path.of("/usr/bin", p));
		System.setProperty("XDATA", tmp.toString());

		xDelaunay d = new xDelaunay(new double[][] {{0, 0}, {2, 0}, {2, 2}, {0, 2}, {1, 1}});
		d.calculate();

		int[][] t = d.getTria();
		assertEquals(4, t.length);
		for (int[] tri : t) {
			// column 0 holds the vertex count of the facet
			assertEquals(3, tri[0]);
			int[] v = Arrays.copyOfRange(tri, 1, 4);
			Arrays.sort(v);
			assertEquals(4, v[2], Arrays.toString(tri));
		}
	}
}
