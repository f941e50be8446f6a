/*
 * Builds convex hulls with CHull3D and checks how InPoly classifies a query point: 'i' inside, 'o'
 * outside, 'V' on a corner, 'E' on an edge and 'F' on a face, for a cube and for a flat set of
 * points.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class CHull3DTest {

  /** A cube of side 10 with points inside and on its faces (which are no corners). */
  @Test
  void classifiesPointsAgainstACube() {
    CHull3D ch = new CHull3D();
    ch.AddVertex(5, 5, 5);
    ch.AddVertex(5, 5, 10);
    for (int x = 0; x <= 10; x += 10)
      for (int y = 0; y <= 10; y += 10)
        for (int z = 0; z <= 10; z += 10) ch.AddVertex(x, y, z);
    ch.ConstructHull();
    assertEquals('i', ch.InPoly(5, 5, 5));
    assertEquals('i', ch.InPoly(1, 9, 2));
    assertEquals('o', ch.InPoly(11, 5, 5));
    assertEquals('o', ch.InPoly(-1, -1, -1));
    assertEquals('V', ch.InPoly(10, 0, 10));
    assertEquals('E', ch.InPoly(10, 5, 0));
    assertEquals('F', ch.InPoly(3, 4, 10));
  }

  @Test
  void pointsOnOnePlaneGiveNoHull() {
    CHull3D ch = new CHull3D();
    ch.AddVertex(0, 0, 0);
    ch.AddVertex(1, 0, 0);
    ch.AddVertex(0, 1, 0);
    ch.AddVertex(1, 1, 0);
    ch.ConstructHull();
    // All four vertices lie in the plane z = 0, so no hull forms and even one of the added points
    // reads as outside.
    assertEquals('o', ch.InPoly(0, 0, 0));
  }
}
