package xjava.polyfit;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class xPolyfit3DfTest {

  /** f = 5 + 2x + 3y + 4z + 1.5xy on a 3x3x3 cube: each derivative keeps the terms without the other powers. */
  @Test
  void derivativesOfAFittedPolynomial() {
    // x runs fastest, then y, then z, so (-1,-1,-1) is index 0 and (1,1,1) is index 26.
    float[] f = new float[27];
    for (int z = -1; z <= 1; z++)
      for (int y = -1; y <= 1; y++)
        for (int x = -1; x <= 1; x++) f[x + 1 + 3 * (y + 1) + 9 * (z + 1)] = 5 + 2 * x + 3 * y + 4 * z + 1.5f * x * y;
    xPolyfit3Df p = new xPolyfit3Df(3, 2, false);
    p.polyfit3d(f, 0, 3, 3);
    // At (1, 1, 1) the value is 5 + 2 + 3 + 4 + 1.5 = 15.5.
    assertEquals(15.5, p.funcVal(1, 1, 1), 1e-4);
    assertEquals(2, p.derivX().funcVal(0, 0, 0), 1e-4);
    assertEquals(3, p.derivY().funcVal(0, 0, 0), 1e-4);
    assertEquals(4, p.derivZ().funcVal(0, 0, 0), 1e-4);
    // d/dx = 2 + 1.5y, which gives 3.5 at y = 1.
    assertEquals(3.5, p.derivX().funcVal(0, 1, 0), 1e-4);
  }
}
