/*
 * Writes a two-line key=value file and checks that xrTxt.read returns the value of the requested
 * key data0 as a one-element double array in the second slot of its result.
 */
package xjava.xDiverse.Hilti;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class xrTxtTest {

  @Test
  void readsDataWithoutContinuationLines(@TempDir Path dir) throws Exception {
    String f = Files.writeString(dir.resolve("m.txt"), "label=run1\ndata0=1.5\n").toString();
    Object[] values = (Object[]) xrTxt.read(f, new String[] {"data0"})[1];
    assertArrayEquals(new double[] {1.5}, (double[]) values[0]);
  }
}
