/*
 * Checks the unique-value helpers: empty inputs and empty rows give empty results. The class
 * values of getUnique0 and getUniqueAnz0 do not wrap in byte, short or long, and integers beyond
 * float precision or int range stay distinct.
 */
package xjava.utilities;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class xUniqueTest {

  @Test
  void emptyInputsGiveEmptyResults() {
    Object[] r = xUnique.getUniqueInd(new int[0]);
    assertEquals(0, ((int[]) r[0]).length);
    assertEquals(0, ((int[]) r[1]).length);
    // The empty row adds nothing, and the first row maps to indices 1, 0, 1 into the sorted
    // uniques 1, 2.
    r = xUnique.getUniqueInd(new double[][] {{2, 1, 2}, {}});
    assertArrayEquals(new double[] {1, 2}, (double[]) r[0]);
    assertArrayEquals(new int[] {1, 0, 1}, ((int[][]) r[1])[0]);
    r = xUnique.getUniqueAnz(new float[][] {{}, {}});
    assertEquals(0, ((float[]) r[0]).length);
    assertEquals(0, ((int[]) r[1]).length);
  }

  @Test
  void classMeansDoNotWrap() {
    // 100 and 101 fall in one class; their byte sum 201 is above 127, yet the result is 100.
    assertArrayEquals(new byte[] {100}, xUnique.getUnique0(new byte[] {100, 101}, (byte) 1));
    assertArrayEquals(new byte[] {100}, (byte[]) xUnique.getUniqueAnz0(new byte[] {100, 101}, (byte) 1)[0]);
    assertArrayEquals(new short[] {30000}, xUnique.getUnique0(new short[] {30000, 30001}, (short) 1));
    assertArrayEquals(new long[] {5000000000L}, xUnique.getUnique0(new long[] {5000000000L, 5000000001L}, 1L));
    assertArrayEquals(new long[] {5000000000L}, (long[]) xUnique.getUniqueAnz0(new long[] {5000000000L, 5000000001L}, 1L)[0]);
    // 16777217 is 2^24 + 1, which a float would round to 16777216, so it must come back unchanged.
    assertArrayEquals(new int[] {16777217}, xUnique.getUnique0(new int[] {16777217, 16777217}, 0));
  }

  @Test
  void largeIntegersStayDistinct() {
    // Both values come back sorted and apart, though a float holds both as 16777216.
    assertArrayEquals(new int[] {16777216, 16777217}, xUnique.getUnique(new int[] {16777217, 16777216}, 0));
    assertArrayEquals(new long[] {3000000000L, 3000000001L}, xUnique.getUnique(new long[] {3000000001L, 3000000000L}, 0L));
    // 3000000000 occurs once and 3000000001 twice.
    Object[] r = xUnique.getUniqueAnz(new long[] {3000000000L, 3000000001L, 3000000001L});
    assertArrayEquals(new long[] {3000000000L, 3000000001L}, (long[]) r[0]);
    assertArrayEquals(new int[] {1, 2}, (int[]) r[1]);
    assertArrayEquals(new int[] {1, 1}, (int[]) xUnique.getUniqueAnz(new int[] {16777216, 16777217})[1]);
    assertArrayEquals(new int[] {1, 1}, (int[]) xUnique.getUniqueAnz(new long[][] {{3000000000L}, {3000000001L}})[1]);
  }
}
