/*
 * Writes two slices of a 10x10 volume, holding one voxel of 200 at (9, 9) in slice 1, and a mask
 * of a 3x3 block plus that corner. It runs xzEvalIcon2016 on both folders; the test passes if main
 * returns without throwing, as nothing is asserted.
 */
package xjava.xDiverse.Verschiedenes;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import xjava.file.xImageVolIO;

class xzEvalIcon2016Test {

  /** The mask's centre (1.8, 1.8) lies 10.2 away from the mortar voxel (9, 9) of a 10 x 10 image. */
  @Test
  void mortarFarFromAnOffCentreMask(@TempDir Path dir) throws Exception {
    int[][] vol = new int[2][100], mask = new int[2][100];
    for (int z = 0; z < 2; z++) {
      for (int p = 0; p < 100; p++)
        if (p % 10 < 3 && p / 10 < 3) mask[z][p] = 255;
      // The mask's mean x is (9 * 1 + 9) / 10 = 1.8, and the same holds for y.
      mask[z][99] = 255;
    }
    vol[1][99] = 200;
    String v = dir.resolve("v").toString(), m = dir.resolve("m").toString();
    xImageVolIO.writeVol(v, "v", vol, new int[] {10, 10, 2}, null);
    xImageVolIO.writeVol(m, "m", mask, new int[] {10, 10, 2}, null);
    xzEvalIcon2016.main(new String[] {"-i", v, "-m", m, "-v", "1"});
  }
}
