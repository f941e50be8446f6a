package xjava.utilities;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class xStatisticsTest {

  @Test
  void confidenceIntervalUsesStdDevAndStudentQuantile() {
    // mean 3, std-dev sqrt(2.5), 4 degrees of freedom: t(0.975) = 2.7764
    double[] ci = xStatistics.confInter(new double[] {1, 2, 3, 4, 5}, 0.05);
    assertEquals(1.0368, ci[0], 1e-3);
    assertEquals(4.9632, ci[1], 1e-3);
  }

  @Test
  void maxOfAllNegativeValuesIsTheLargestValue() {
    assertEquals(-1, xStatistics.meanStdDev(new double[] {-3, -1, -2})[3]);
    assertEquals(-1, xStatistics.meanStdDev(new double[][] {{-1, 2}, {-3, 4}})[3][0]);
  }

  @Test
  void weightedCorrelationEqualsThatOfRepeatedPoints() {
    // (2,2) three times and (0,2) twice: correlation 2/sqrt(6*10/3) = 1/sqrt(5)
    double[][] w = {{1, 1}, {3, 3}, {2, 2}};
    assertEquals(1/Math.sqrt(5), xStatistics.meanStdDev(new double[][] {{0, 0}, {2, 2}, {0, 2}}, w)[4][0], 1e-9);
    // x weighted 1:1, y weighted 1:3
    double[] mean = xStatistics.meanStdDev(new double[][] {{0, 0}, {2, 2}}, new double[][] {{1, 1}, {1, 3}})[0];
    assertArrayEquals(new double[] {1, 1.5}, mean, 1e-9);
  }

  @Test
  void intWeightsGiveTheSameResultAsDoubleWeights() {
    // weights 1 and 3: mean 7.5, deviation sqrt(37.5)
    assertArrayEquals(new double[] {7.5, Math.sqrt(37.5), 0, 10}, xStatistics.meanStdDev(new int[] {0, 10}, new int[] {1, 3}), 1e-9);
  }

  @Test
  void negativelyCorrelatedPointsGiveANegativeCorrelation() {
    assertEquals(-1, xStatistics.meanStdDev(new double[][] {{0, 2}, {1, 1}, {2, 0}})[4][0], 1e-9);
  }

  @Test
  void ellipseAngleIsThatOfTheMajorAxis() {
    // y spread larger than x spread: the major axis a is vertical
    double[] ell = xStatistics.meanStdDev(new double[][] {{-1, 0}, {1, 0}, {0, -2}, {0, 2}})[5];
    assertEquals(Math.sqrt(8/3D), ell[0], 1e-9);
    assertEquals(1, Math.abs(Math.sin(ell[2])), 1e-9);
  }
}
