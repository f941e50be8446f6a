package xjava.tracking;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;

import org.junit.jupiter.api.Test;

class xTrack2DTest {

  private static double area(double[][] p, int[] c) {
    double a = 0;
    for (int i = 0; i < c.length; i++) {
      double[] u = p[c[i]], v = p[c[(i + 1) % c.length]];
      // Shoelace sum: the area comes out positive for a counter-clockwise outline.
      a += u[0] * v[1] - v[0] * u[1];
    }
    return a / 2;
  }

  /** A square of grid points with its centre: the infinite circle gives the hull, edge points too. */
  @Test
  void infiniteRadiusTracesTheConvexHullWithItsEdgePoints() {
    // Points 0 (1,1) and 9 (0.5,0.5) lie inside, so the outline is points 1..8, edge midpoints
    // included.
    double[][] p = {{1, 1}, {0, 0}, {1, 0}, {2, 0}, {2, 1}, {2, 2}, {1, 2}, {0, 2}, {0, 1}, {0.5, 0.5}};
    xTrack2D t = new xTrack2D(p, Double.POSITIVE_INFINITY);
    t.track();
    assertArrayEquals(new int[] {1, 2, 3, 4, 5, 6, 7, 8}, t.getCont());
  }

  /**
   * A C of grid points (spacing 1): a circle of radius 0.8 runs into the opening, one of radius 4
   * spans it (counter-clockwise outlines, positive area).
   */
  @Test
  void smallCircleFollowsTheOpeningOfAC() {
    ArrayList<double[]> c = new ArrayList<double[]>();
    // The opening is x >= 3, y = 3..7, so the C is open to the right.
    for (int x = 0; x <= 10; x++)
      for (int y = 0; y <= 10; y++)
        if (!(x >= 3 && y >= 3 && y <= 7)) c.add(new double[] {x, y});
    double[][] p = c.toArray(new double[0][]);

    xTrack2D t = new xTrack2D(p, 0.8);
    t.track();
    int[] cont = t.getCont();
    // Area check: the square 10 x 10 = 100, less the cut from x 2..10, y 2..8 (8 x 6 = 48), plus
    // two half cells = 53.
    assertEquals(54, cont.length);
    boolean inner = false;
    for (int i : cont) inner |= p[i][0] == 2 && p[i][1] == 5;
    assertTrue(inner, "the bottom of the opening belongs to the outline");
    // the outline encloses the C less the opening (8 x 6), but for half a cell at each of its
    // inner corners (2,2) and (2,8), which the circle cuts across
    assertEquals(100 - 48 + 1, area(p, cont), 1e-9);

    t = new xTrack2D(p, 4);
    t.track();
    // With radius 4 the outline spans the opening and encloses the full 10 x 10 square.
    assertEquals(100, area(p, t.getCont()), 1e-9);
  }
}
