/*
 * Checks xKmeansF in two ways. Its demo, run with argument "2" and its print stream redirected to
 * a buffer, must print four cluster lines numbered 0 to 3 in order, plus an iteration count. Its
 * static cluster method must put two well-separated point groups into different clusters.
 */
package xjava.cluster;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

class xKmeansFTest {

  @Test
  void twoDimensionalDemoPrintsFourClusterMeans() {
    PrintStream old = xKmeansF.ps;
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    xKmeansF.ps = new PrintStream(buf, true, StandardCharsets.UTF_8);
    try {
      xKmeansF.main(new String[] {"2"});
    } finally {
      xKmeansF.ps = old;
    }
    String out = buf.toString(StandardCharsets.UTF_8);
    // Only the text after the last "run:" is checked, so output from earlier runs is ignored.
    String run = out.substring(out.lastIndexOf("run:"));
    Matcher m = Pattern.compile("cluster (\\d): +mue = \\(").matcher(run);
    int n = 0;
    while (m.find()) assertEquals(n++, Integer.parseInt(m.group(1)), run);
    assertEquals(4, n, run);
    assertTrue(run.matches("(?s).*iterations: \\d+.*"), run);
  }

  @Test
  void staticClusterSplitsTwoGroups() {
    float[][] v = {{0, 0}, {0, 1}, {10, 10}, {10, 11}, {1, 0}};
    Object[] r = xKmeansF.cluster(v, 2, null, 0, 100, 0);
    // The first result entry holds one label per row. Labels are compared only with each other,
    // because which group gets which number is not fixed.
    int[] cl = (int[]) r[0];
    assertEquals(cl[0], cl[1]);
    assertEquals(cl[0], cl[4]);
    assertEquals(cl[2], cl[3]);
    assertTrue(cl[0] != cl[2]);
  }
}
