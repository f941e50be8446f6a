package xjava.utilities;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import org.junit.jupiter.api.Test;

class xSimplifyPathTest {

  /** The run 3..6 is straight and its values grow linearly: with values, as without, point 5 may be skipped. */
  @Test
  void valuesAreTestedOverTheirOwnRun() {
    double[] xs = {0, 1, 2, 2, 2, 2, 2}, ys = {0, 0, 0, 1, 2, 3, 4}, zs = new double[7];
    double[] vs = {0, 1, 2, 10, 20, 30, 40};
    // Points 1, 4 and 5 may be dropped; 0, 2, 3 and 6 are kept, with or without values.
    boolean[] expected = {false, true, false, false, true, true, false};
    assertArrayEquals(expected, xSimplifyPath.geraden(xs, ys, zs, 0.1, null));
    assertArrayEquals(expected, xSimplifyPath.geraden(xs, ys, zs, 0.1, vs, 0.5, null));
  }
}
