/*
 * Runs the double k-means on one-dimensional rows in which null rows are masked out. It also runs
 * the float variant on too few vectors with a listener attached. The first test checks membership
 * and centre means; the second checks that the error reaches kmeansError while getClusters stays
 * null.
 */
package xjava.cluster;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class xBenchmarkedKMeansTest {

  @Test
  void maskedRowsJoinNoClusterAndCentersAreMemberMeans() {
    // The null rows at indexes 1 and 4 must join no cluster. The rest should split into indexes 0,
    // 2, 6 (values 0, 1, 2, mean 1) and 3, 5 (values 10, 11, mean 10.5).
    double[][] c = {{0}, null, {1}, {10}, null, {11}, {2}};
    KMeans km = new xBenchmarkedKMeans(c, 2, 100, 0);
    km.run();
    Cluster[] cl = km.getClusters();
    assertEquals(2, cl.length);
    // Cluster order is not asserted, so the clusters are sorted by centre before comparing.
    Arrays.sort(cl, (a, b) -> Double.compare(a.getCenter()[0], b.getCenter()[0]));
    assertArrayEquals(new int[] {0, 2, 6}, cl[0].getMemberIndexes());
    assertArrayEquals(new int[] {3, 5}, cl[1].getMemberIndexes());
    assertEquals(1.0, cl[0].getCenter()[0], 1e-12);
    assertEquals(10.5, cl[1].getCenter()[0], 1e-12);
  }

  @Test
  void tooFewVectorsLeaveNoClustersAndReachTheListenerAsError() {
    // A one-element array lets the anonymous listener hand the error back to the test.
    final Throwable[] seen = new Throwable[1];
    // One vector for two clusters: run is expected to report the problem through the listener
    // rather than throw.
    KMeansF km = new xBenchmarkedKMeansF(new float[][] {{1, 2}}, 2, 10, 0);
    km.addKMeansListener(new KMeansListenerF() {
      public void kmeansMessage(String message) {}
      public void kmeansComplete(ClusterF[] clusters, long count) {}
      public void kmeansError(Throwable t) { seen[0] = t; }
    });
    km.run();
    assertNull(km.getClusters());
    assertEquals(IllegalArgumentException.class, seen[0].getClass());
  }
}
