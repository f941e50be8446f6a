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
}
