package xjava.morph;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Shortest paths through a pixel mask (xDijkstra on zjava.Dijkstra). */
class xDijkstraTest {

	@Test
	void shortestPathRunsRoundTheCorridor() {
		String[] rows = {
			"#.....#",
			"#..#..#",
			"#.....#",
			"#.....#",
			"#######"};
		int nx = 7, ny = 5;
		boolean[][] mask = new boolean[1][nx * ny];
		// '#' pixels form the mask, so paths run along the # border.
		for (int i = 0; i < nx * ny; i++) mask[0][i] = rows[i / nx].charAt(i % nx) == '#';
		// pixel 1 x 2: steps of 1 along x, 2 along y, sqrt(5) diagonal
		Object[] res = xDijkstra.shortestPath(nx, ny, 1, mask, 1.0, 2.0, 1.0,
			new int[] {0}, new int[] {6, 3 + nx}, false, true, true, false);
		double[][] direct = (double[][]) res[0];
		double[][] shortest = (double[][]) res[1];
		int[][][] paths = (int[][][]) res[2];
		// Straight from 0 to 6: six x steps of 1.
		assertEquals(6.0, direct[0][0], 1e-12);
		// 3 y steps down (6), a diagonal (sqrt 5), 4 x steps (4), a diagonal (sqrt 5), 3 y steps
		// up (6): 16 + 2 sqrt 5.
		assertEquals(16 + 2 * Math.sqrt(5), shortest[0][0], 1e-9);
		assertArrayEquals(new int[] {0, 7, 14, 21, 29, 30, 31, 32, 33, 27, 20, 13, 6}, paths[0][0]);
		// the lone pixel in the middle cannot be reached
		assertTrue(Double.isNaN(shortest[0][1]));
		assertNull(paths[0][1]);
		double[][] tortuosity = (double[][]) res[5];
		// Tortuosity is the shortest length over the direct length.
		assertEquals((16 + 2 * Math.sqrt(5)) / 6.0, tortuosity[0][0], 1e-9);
	}
}
