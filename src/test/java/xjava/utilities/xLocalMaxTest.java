package xjava.utilities;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import org.junit.jupiter.api.Test;

class xLocalMaxTest {

  @Test
  void plateauMaximaOfAVolume() {
    // a 3x3x3 volume with a plateau of 5 at voxels 13 and 14 (the centre and its right neighbour)
    int[] vi = new int[27];
    vi[13] = 5;
    vi[14] = 5;
    float[] vf = new float[27];
    double[] vd = new double[27];
    vf[13] = vf[14] = 5;
    vd[13] = vd[14] = 5;
    // Of the plateau only the voxel with the larger index, 14, is reported, for int, float and
    // double alike.
    assertArrayEquals(new int[] {14}, xLocalMax.localMax3Dbuf(3, 3, 3, vi));
    assertArrayEquals(new int[] {14}, xLocalMax.localMax3Dbuf(3, 3, 3, vf));
    assertArrayEquals(new int[] {14}, xLocalMax.localMax3Dbuf(3, 3, 3, vd));
  }
}
