/*
 * Checks that the unsigned minimum and maximum of flat and nested byte and short arrays read
 * (byte) 200 as 200 and (short) 40000 as 40000, so a leading large value never becomes the
 * minimum.
 */
package xjava.utilities;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class xMinMaxTest {

  @Test
  void unsignedMinimumWhenFirstValueIsAboveSignedRange() {
    assertArrayEquals(new double[] {10, 200}, (double[]) xMinMax.minmaxU(new byte[] {(byte) 200, 10}));
    assertArrayEquals(new double[] {10, 40000}, (double[]) xMinMax.minmaxU(new short[] {(short) 40000, 10}));
    assertArrayEquals(new double[] {10, 200}, (double[]) xMinMax.minmaxU(new byte[][] {{(byte) 200, 10}}));
    assertArrayEquals(new double[] {10, 40000}, (double[]) xMinMax.minmaxU(new short[][] {{(short) 40000}, {10}}));
  }
}
