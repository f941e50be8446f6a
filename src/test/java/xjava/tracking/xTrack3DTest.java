package xjava.tracking;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Random;

import org.junit.jupiter.api.Test;

import xjava.geometry.xShape;
import xjava.matrix.xVector;

class xTrack3DTest {

  private static double[][] sphere(int n, double r, long seed) {
    // A fixed seed makes the point set, and so the triangle count, reproducible.
    Random rnd = new Random(seed);
    double[][] p = new double[n][];
    for (int i = 0; i < n; i++) {
      double u = rnd.nextGaussian(), v = rnd.nextGaussian(), w = rnd.nextGaussian();
      // Normalised Gaussian vectors are spread uniformly over the sphere of radius r.
      double l = Math.sqrt(u * u + v * v + w * w);
      p[i] = new double[] {r * u / l, r * v / l, r * w / l};
    }
    return p;
  }

  /**
   * The way xMaxChroma2 slices its colour solid: the tracked surface of points on a sphere, cut by
   * the plane x = 0, gives a circle-like outline; every edge is met by two triangles.
   */
  @Test
  void hullOfASphereIsClosedAndItsCutIsTheGreatCircle() {
    xTrack3D t = new xTrack3D();
    t.setMinDist(0.02);
    t.setMaxErr(1e-7);
    t.setPnts(sphere(800, 10, 1));
    t.track();
    assertTrue(t.isClosed());
    assertEquals(0, t.getDoubleEdgeNum());
    // With V - E + F = 2 and 3F = 2E, a closed triangulation has F = 2V - 4, so 800 points give
    // 1596 triangles.
    assertEquals(2 * 800 - 4, t.getTri().length); // Euler: all points on the hull
    xShape cut = new xShape(t.getPnts(), t.getTri()).schnitt(new xVector(new double[] {0, 0, 0}),
        new xVector(new double[] {0, 1, 0}), new xVector(new double[] {0, 0, 1}));
    assertNotNull(cut);
    double area = cut.getVolArea();
    // The cut through the centre is a great circle of area pi*10^2. The inscribed polygon must lie
    // below that and within 5% of it.
    assertTrue(area < Math.PI * 100 && area > 0.95 * Math.PI * 100, "area " + area);
  }

  /** A rolling ball smaller than the sphere rolls over its whole surface just as well. */
  @Test
  void finiteBallTracesTheWholeSphere() {
    xTrack3D t = new xTrack3D(sphere(500, 10, 2));
    t.setRad(4);
    t.track();
    assertTrue(t.isClosed());
    assertEquals(2 * 500 - 4, t.getTri().length);
  }

  /** setMinDist drops a point lying closer than the distance to one kept before it. */
  @Test
  void closePointsAreThrownAway() {
    xTrack3D t = new xTrack3D();
    t.setMinDist(0.1);
    t.setPnts(new double[][] {{0, 0, 0}, {0.05, 0, 0}, {1, 0, 0}, {1, 0.2, 0}, {0, 0, 0.09}});
    assertEquals(5, t.getAnzInitPnt());
    // (0.05,0,0) and (0,0,0.09) lie within 0.1 of the origin and are dropped. (1,0.2,0) is 0.2
    // from (1,0,0) and is kept.
    assertEquals(3, t.getAnzPnt());
    assertEquals(1.0, t.getMaxX(), 0.0);
    assertEquals(0.2, t.getMaxY(), 0.0);
  }
}
