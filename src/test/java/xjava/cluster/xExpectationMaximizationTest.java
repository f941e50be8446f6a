package xjava.cluster;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import xjava.display.xGeomView;

class xExpectationMaximizationTest {

  /** Its multivariate self-test (debug level 3) prints start values with a negative covariance. */
  @Test
  void printsNegativeCovarianceOfTheStartValues() {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // debug is static. It is set back to 0 in finally so the level used here does not carry over
    // into other tests.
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

  /**
   * Debug levels 4 and 5 read their tables from E:/Data/Alex/xjava/cluster/Tables (relative to the
   * working folder here): four 1-D groups with sd 4 and four 2-D groups with sd 3 and correlations
   * 0.8, -0.8, 0, -0.5. The variances are printed on the data scale, negative covariances too.
   */
  @Test
  void levelsFourAndFivePrintVariancesOnTheDataScale(@TempDir Path dir) throws Exception {
    Path tables = Files.createDirectories(dir.resolve("E:/Data/Alex/xjava/cluster/Tables"));
    Random r = new Random(1);
    double[] rho = {0.8, -0.8, 0, -0.5};
    StringBuilder p1 = new StringBuilder(), p2 = new StringBuilder();
    for (int k = 0; k < 4; k++) {
      // Group k has 100+50k values (100, 150, 200, 250) around 40k with sd 4, so each variance is
      // 16. Locale.ROOT keeps '.' as the decimal mark whatever the default locale.
      for (int i = 0; i < 100 + 50 * k; i++) p2.append(String.format(Locale.ROOT, "%f%n", 40 * k + 4 * r.nextGaussian()));
      for (int i = 0; i < 200; i++) {
        double a = r.nextGaussian(), b = r.nextGaussian();
        // rho*a + sqrt(1-rho^2)*b has unit variance and correlation rho with a. Scaled by 3, the
        // covariance is 9*rho: 7.2, -7.2, 0, -4.5.
        p1.append(String.format(Locale.ROOT, "%f %f%n", 40 * k + 3 * a, 40 * k + 3 * (rho[k] * a + Math.sqrt(1 - rho[k] * rho[k]) * b)));
      }
    }
    Files.writeString(tables.resolve("xPoints1.txt"), p1);
    Files.writeString(tables.resolve("xPoints2.txt"), p2);
    String[] run = new String[2];
    for (int level = 4; level <= 5; level++) {
      // headless: the results are printed before the plot window would open
      File log = new File(dir.toFile(), "log" + level + ".txt");
      // A child JVM whose working folder is dir, so the relative table path resolves under the
      // temporary folder and a plot window cannot outlive the test.
      Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true", "-cp",
          System.getProperty("java.class.path"), xExpectationMaximization.class.getName(), "" + level).directory(dir.toFile())
          .redirectOutput(log).redirectErrorStream(true).start();
      // After 60 s the test goes on with whatever the log holds. The assertion below fails if no
      // run finished.
      p.waitFor(60, TimeUnit.SECONDS);
      String s = Files.readString(log.toPath());
      assertTrue(s.matches("(?s).*run:.*iterations: \\d+.*"), s);
      // The text between the last "run:" and the last "iterations:" holds the final run's results.
      run[level - 4] = s.substring(s.lastIndexOf("run:"), s.lastIndexOf("iterations:"));
    }
    // 1-D: four variances near 16
    Matcher m = Pattern.compile("var = +(\\S+)").matcher(run[0]);
    int n = 0;
    for (; m.find(); n++) assertEquals(16, Double.parseDouble(m.group(1)), 5, run[0]);
    assertEquals(4, n, run[0]);
    // 2-D: each cluster prints "var = sxx, sxy" and below it "syx, syy"
    String[] l = run[1].split("\n");
    List<Double> cov = new ArrayList<>();
    for (int i = 0; i < l.length; i++) {
      if (!l[i].startsWith("Weight")) continue;
      String[] a = l[i].substring(l[i].indexOf("var =") + 5).split(","), b = l[i + 1].split(",");
      assertEquals(9, Double.parseDouble(a[0]), 2.5, run[1]);
      assertEquals(9, Double.parseDouble(b[1]), 2.5, run[1]);
      cov.add(Double.parseDouble(a[1]));
    }
    Collections.sort(cov);
    // The sorted 9*rho values.
    double[] expected = {-7.2, -4.5, 0, 7.2};
    assertEquals(4, cov.size(), run[1]);
    for (int i = 0; i < 4; i++) assertEquals(expected[i], cov.get(i), 2, run[1]);
  }

  /**
   * Level 4 on 200 values around 120 and 200 around 180: the histogram's x axis spans the data, so
   * its largest tick stands below 200 (it ran to ~296).
   */
  @Test
  void levelFourPlotsTheHistogramOverTheData(@TempDir Path dir) throws Exception {
    // Level 4 opens a plot window, so this needs a display.
    assumeFalse(GraphicsEnvironment.isHeadless());
    Path tables = Files.createDirectories(dir.resolve("E:/Data/Alex/xjava/cluster/Tables"));
    Random r = new Random(2);
    StringBuilder p2 = new StringBuilder();
    for (int i = 0; i < 400; i++) p2.append(String.format(Locale.ROOT, "%f%n", (i < 200 ? 120 : 180) + 4 * r.nextGaussian()));
    Files.writeString(tables.resolve("xPoints2.txt"), p2);
    File log = new File(dir.toFile(), "log.txt");
    // Runs this class's own main in a child JVM. Its System.exit and its windows then leave the
    // test JVM alone.
    Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
        xExpectationMaximizationTest.class.getName()).directory(dir.toFile()).redirectOutput(log).redirectErrorStream(true).start();
    p.waitFor(60, TimeUnit.SECONDS);
    String s = Files.readString(log.toPath());
    assertTrue(s.contains("texts: "), s);
    String texts = s.substring(s.indexOf("texts: ") + 7).trim();
    double max = 0;
    // the x ticks, then the counts, then the units
    for (String t : texts.split("\\|"))
      if (!t.trim().matches("[xy]")) max = Math.max(max, Double.parseDouble(t.trim()));
    // The data reach a little above 180, so the largest tick lies between 180 and 200.
    assertTrue(max >= 180 && max < 200, texts);
  }

  /** Run by the test above in its folder: level 4, then prints the plot's texts. */
  public static void main(String[] args) throws Exception {
    xExpectationMaximization.main(new String[] {"4"});
    // text is a private field of xGeomView and is read by reflection.
    Field text = xGeomView.class.getDeclaredField("text");
    text.setAccessible(true);
    for (Frame f : Frame.getFrames())
      if (f instanceof xGeomView && "EM clustering".equals(f.getTitle()))
        System.out.println("texts: " + String.join("|", (String[]) text.get(f)));
    // The open window's AWT threads would otherwise keep the JVM alive.
    System.exit(0);
  }
}
