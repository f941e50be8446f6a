import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import xjava.pointxd.xPoint3D;
import xjava.qhull.xQuickHull;

class xHullUtilitiesTest {

	/** An octahedron from z 0 to 10 cut in 4 slices along z: the slices sit at 1.25, 3.75, 6.25, 8.75. */
	private static double[] slices(xPoint3D... p) {
		double[] pos = new double[4];
		xQuickHull h = new xQuickHull(p);
		h.calcHull(); // the hull alone: quickHullThatShit3D's triangulation and volume take 8 s more
		xHullUtilities.slice2D(h, true, new xPoint3D(0, 0, 1), 4, pos);
		return pos;
	}

	/** The hull runs $XDATA/qhull/qhull2002.1/qconvex: laid out as xjava.qhull.xDelaunayTest does. */
	@Test
	void slice2DSpansTheHullWhateverThePointOrder() throws Exception {
		// The test is skipped where the qconvex binary is missing.
		assumeTrue(new File("/usr/bin/qconvex").canExecute(), "qhull-bin is not installed");
		Path x = Path.of(System.getProperty("java.io.tmpdir"), "xjava-test-xdata");
		Path q = Files.createDirectories(x.resolve("qhull/qhull2002.1"));
		// NOFOLLOW_LINKS counts a dangling link from an earlier run as present, so
		// createSymbolicLink does not fail on it.
		if (!Files.exists(q.resolve("qconvex"), java.nio.file.LinkOption.NOFOLLOW_LINKS))
			Files.createSymbolicLink(q.resolve("qconvex"), Path.of("/usr/bin/qconvex"));
		// Points XDATA at the layout built above, before any hull runs.
		System.setProperty("XDATA", x.toString());
		// 10 split in 4 is 2.5 per slice, with centres at 1.25 + 2.5 k.
		double[] exp = { 1.25, 3.75, 6.25, 8.75 };
		xPoint3D[] rim = { new xPoint3D(0, 5, 5), new xPoint3D(10, 5, 5), new xPoint3D(5, 0, 5), new xPoint3D(5, 10, 5) };
		// apex first
		assertArrayEquals(exp, slices(new xPoint3D(5, 5, 10), rim[0], rim[1], rim[2], rim[3], new xPoint3D(5, 5, 0)), 1e-9);
		// apex last
		assertArrayEquals(exp, slices(new xPoint3D(5, 5, 0), rim[0], rim[1], rim[2], rim[3], new xPoint3D(5, 5, 10)), 1e-9);
	}
}
