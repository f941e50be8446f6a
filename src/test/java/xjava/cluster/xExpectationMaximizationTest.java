package xjava.cluster;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class xExpectationMaximizationTest {

  /** Its multivariate self-test (debug level 3) prints start values with a negative covariance. */
  @Test
  void printsNegativeCovarianceOfTheStartValues() {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    PrintStream old = xExpectationMaximization.ps;
    xExpectationMaximization.ps = new PrintStream(out, true);
    try {
      xExpectationMaximization.main(new String[] {"3"});
    } finally {
      xExpectationMaximization.ps = old;
      xExpectationMaximization.debug = 0;
    }
    String s = out.toString();
    // second k-means cluster (mean 4.375, 7.25): covariance of x and y is -0.75 / 7
    assertTrue(s.contains("-0.10714"), s);
    assertTrue(s.contains("iterations:"), s);
  }
}
