package xjava.qhull;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;

import org.junit.jupiter.api.Test;

import xjava.pointxd.xPoint2D;

class xQuickHull2DTest {

  private static xPoint2D[] pts(double[][] p) {
    xPoint2D[] r = new xPoint2D[p.length];
    for (int i = 0; i < p.length; i++) {
      r[i] = new xPoint2D(p[i][0], p[i][1]);
    }
    return r;
  }

  /** A 2x2 square with its edge midpoints, centre and a doubled corner. */
  private static final double[][] SQUARE = {{0, 0}, {1, 0}, {2, 0}, {2, 1}, {2, 2}, {1, 2}, {0, 2}, {0, 1}, {1, 1}, {2, 2}};

  @Test
  void hullOfASquareCounterClockwiseWithOrWithoutEdgePoints() {
    xQuickHull2D h = new xQuickHull2D(pts(SQUARE));
    h.calculate();
    // Inclusive, the hull runs counter-clockwise from (0, 0) through the edge midpoints. It leaves
    // out the centre 8 and the duplicate 9.
    assertArrayEquals(new int[] {0, 1, 2, 3, 4, 5, 6, 7}, h.getHull());
    assertEquals(4.0, h.getArea(), 1e-12);
    h.setInclusive(false);
    h.calculate();
    // Without edge points, only the four corners remain, and the area is the same.
    assertArrayEquals(new int[] {0, 2, 4, 6}, h.getHull());
    assertEquals(4.0, h.getArea(), 1e-12);
    // the triangles cover the square
    double a = 0;
    for (int[] t : h.getTriangles()) {
      xPoint2D p = h.getPnts()[t[0]], q = h.getPnts()[t[1]], r = h.getPnts()[t[2]];
      // Half the cross product is the signed area, positive for counter-clockwise triangles.
      a += ((q.x - p.x) * (r.y - p.y) - (q.y - p.y) * (r.x - p.x)) / 2;
    }
    assertEquals(4.0, a, 1e-12);
  }

  @Test
  void hullOfPointsOnOneLineRunsAlongIt() {
    xQuickHull2D h = new xQuickHull2D(pts(new double[][] {{2, 2}, {0, 0}, {1, 1}}));
    h.calculate();
    // For collinear points the hull runs from (0, 0) through (1, 1) to (2, 2), with zero area.
    assertArrayEquals(new int[] {1, 2, 0}, h.getHull());
    assertEquals(0.0, h.getArea(), 0.0);
  }

  /** A C of grid points (10 x 10, open to the right between y 3 and 7): digging follows the C. */
  @Test
  void concavitiesDigIntoTheOpeningOfAC() {
    ArrayList<xPoint2D> c = new ArrayList<xPoint2D>();
    for (int x = 0; x <= 10; x++)
      for (int y = 0; y <= 10; y++)
        if (!(x >= 3 && y >= 3 && y <= 7)) c.add(new xPoint2D(x, y));
    xQuickHull2D h = new xQuickHull2D(c.toArray(new xPoint2D[0]));
    h.calculate();
    assertEquals(100.0, h.getArea(), 1e-9);
    h.concavities(7); // no edge that long: stays convex
    assertEquals(100.0, h.getArea(), 1e-9);
    // The limit of 1.5 is above the grid step 1 and the cell diagonal of about 1.41.
    h.concavities(1.5);
    // the opening (8 x 6 between the arms) is cut out, but for half a cell at its corner (2,8)
    assertEquals(100 - 48 + 0.5, h.getArea(), 1e-9);
  }

  @Test
  void fillPolyGivesThePixelsOfATriangle() {
    // Pixels are numbered x + 5y. The triangle holds the 15 pixels with x + y <= 4.
    assertArrayEquals(new int[] {0, 1, 2, 3, 4, 5, 6, 7, 8, 10, 11, 12, 15, 16, 20},
        xQuickHull2D.fillPoly(5, 5, new double[][] {{0, 0}, {4, 0}, {0, 4}}));
    // clipped to the image, a line-thin triangle gives the pixels on its segment
    assertArrayEquals(new int[] {0, 4, 8}, xQuickHull2D.fillPoly(3, 3, new double[][] {{0, 0}, {5, 5}, {2, 2}}));
  }
}
