/*
 * Captures what xDbScan.main and xDbScanF.main print for an empty argument array and keeps the
 * text from the "Cluster 0:" heading on. It compares that text with one fixed string, so both
 * versions must print the same clusters in the same order. A third test sets the distance and
 * point-count fields directly and calls doDbScan on three points on a line.
 */
package xjava.cluster;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

class xDbScanTest {

  /**
   * System.out is swapped for a buffer and restored in finally, so later tests print normally even
   * if main throws.
   */
  static String run(Consumer<String[]> main) {
    PrintStream old = System.out;
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    System.setOut(new PrintStream(buf, true, StandardCharsets.UTF_8));
    try {
      main.accept(new String[0]);
    } finally {
      System.setOut(old);
    }
    // Carriage returns are removed so the comparison also holds with Windows line ends.
    return buf.toString(StandardCharsets.UTF_8).replace("\r", "");
  }

  /** The cluster blocks of the printout: everything from the first "Cluster" heading on. */
  static String clusters(String out) {
    // If no heading is printed, indexOf gives -1 and substring throws, failing the test.
    return out.substring(out.indexOf("Cluster 0:")).trim();
  }

  /**
   * Blocks are separated by a blank line, with one point per line written as "x, y".
   */
  static final String EXPECTED = "Cluster 0:\n0.0, 1.0\n1.0, 1.0\n1.0, 0.0\n\n"
      + "Cluster 1:\n6.0, 6.0\n6.0, 5.0\n5.0, 6.0\n5.0, 5.0\n9.0, 9.0\n11.0, 11.0\n\n"
      + "Cluster 2:\n0.0, 4.0\n1.0, 5.0\n0.0, 6.0\n1.0, 5.0\n0.0, 6.0";

  @Test
  void dbScanPrintsThreeClustersWithNoiseJoinedToTheNearest() {
    assertEquals(EXPECTED, clusters(run(xDbScan::main)));
  }

  @Test
  void dbScanFloatVersionPrintsTheSameClusters() {
    assertEquals(EXPECTED, clusters(run(xDbScanF::main)));
  }

  @Test
  void noisePointReachedByACoreJoinsItsClusterOnce() {
    // (0,0) has too few neighbours and is noise at first, then a border point of (1,0)'s cluster
    xDbScan db = new xDbScan();
    db.mindst = 1;
    db.minpnt = 3;
    int[][] clusters = db.doDbScan(new double[][] {{0, 0}, {1, 0}, {2, 0}}, true);
    // One cluster listing index 0 exactly once, in ascending order with the two others.
    assertEquals(1, clusters.length);
    assertEquals("[0, 1, 2]", java.util.Arrays.toString(clusters[0]));
  }
}
