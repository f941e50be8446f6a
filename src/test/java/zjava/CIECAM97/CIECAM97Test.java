package zjava.CIECAM97;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** XYZtoJCH and JCHtoXYZ as xzCIECAM97 uses them (D65 white, La 318.31, Yb 20). */
class CIECAM97Test {

  private static SCENE d65() {
    SCENE s = new SCENE();
    // The D65 white with Y 100.
    s.w = xyz(95.05, 100, 108.88);
    s.La = 318.31;
    s.Yb = 20;
    return s;
  }

  private static XYZ xyz(double x, double y, double z) {
    XYZ c = new XYZ();
    c.x = x;
    c.y = y;
    c.z = z;
    return c;
  }

  @Test
  void theWhiteHasLightness100() {
    VIEW v = new VIEW();
    v.setView(1);
    // Lightness is relative to the white, so the white itself gives exactly 100.
    assertEquals(100.0, CIECAM97.XYZtoJCH(d65().w, v, d65()).J, 1e-9);
  }

  /**
   * Forward and back under the same view gives the colour again, up to the approximation of the
   * inverse in the blue channel (grey exactly); a purple (blue to red, hue quadrature 300..400)
   * and a red just below the red unique hue are among them. The grey also under illuminant A.
   */
  @Test
  void roundTripGivesTheColourBack() {
    VIEW v = new VIEW();
    v.setView(1);
    // The first colour is the D65 white times 0.2 (95.05 * 0.2 = 19.01), a grey.
    double[][] cols = {{19.01, 20, 21.78}, {57.06, 43.06, 31.96}, {3.53, 6.56, 2.14}, {40, 30, 10}, {15, 10, 40}};
    for (double[] c : cols) {
      JCH j = CIECAM97.XYZtoJCH(xyz(c[0], c[1], c[2]), v, d65());
      XYZ b = CIECAM97.JCHtoXYZ(j, v, d65());
      // The grey must come back within 0.1 %, the others within 3 %.
      double tol = c[0] == 19.01 ? 0.001 : 0.03;
      assertEquals(c[0], b.x, tol * c[0], j.toString());
      assertEquals(c[1], b.y, tol * c[1], j.toString());
      assertEquals(c[2], b.z, tol * c[2], j.toString());
    }
    // under illuminant A the grey comes back as well
    SCENE a = d65();
    // The white of illuminant A with Y 100.
    a.w = xyz(109.85, 100, 35.58);
    XYZ g = CIECAM97.JCHtoXYZ(CIECAM97.XYZtoJCH(xyz(19.01, 20, 21.78), v, a), v, a);
    assertEquals(19.01, g.x, 0.03 * 19.01);
    assertEquals(20, g.y, 0.03 * 20);
    assertEquals(21.78, g.z, 0.03 * 21.78);
    JCH purple = CIECAM97.XYZtoJCH(xyz(15, 10, 40), v, d65());
    // 237.53 is the blue unique hue angle; hue quadrature 300..400 runs from blue to red.
    assertTrue(purple.H > 300 && purple.H < 400 && purple.h > 237.53, purple.toString());
    JCH red = CIECAM97.XYZtoJCH(xyz(57.06, 43.06, 31.96), v, d65());
    // A hue angle below the red unique hue 20.14 falls at the top of the quadrature, just under
    // 400.
    assertTrue(red.h < 20.14 && red.H > 390, red.toString());
  }

  /** In a dim surround the same grey looks lighter (smaller exponent c of the lightness). */
  @Test
  void surroundOfTheViewCounts() {
    VIEW avg = new VIEW(), dim = new VIEW();
    avg.setView(1);
    dim.setView(2);
    XYZ c = xyz(19.01, 20, 21.78);
    // The dim view must give the higher lightness for the same colour and scene.
    assertTrue(CIECAM97.XYZtoJCH(c, dim, d65()).J > CIECAM97.XYZtoJCH(c, avg, d65()).J);
  }
}
