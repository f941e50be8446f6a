package xjava.cluster;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class xClusterDataTest {

  /**
   * xClusterData prints through its static ps field. The finally block restores it, so a failing
   * run does not leave later tests writing into this buffer.
   */
  static String run(String... args) {
    PrintStream old = xClusterData.ps;
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    xClusterData.ps = new PrintStream(buf, true, StandardCharsets.UTF_8);
    try {
      xClusterData.main(args);
    } finally {
      xClusterData.ps = old;
    }
    return buf.toString(StandardCharsets.UTF_8);
  }

  /** Rows of the cluster table: {mean 0, mean 1, size}. */
  static List<double[]> table(String out) {
    // Each row holds an index, two channel means each followed by a bracketed term, then the
    // cluster size. Only tables with exactly two channels match.
    Matcher m = Pattern.compile("(?m)^\\s+\\d+\\s+(-?[0-9.]+) \\([^)]*\\)\\s+(-?[0-9.]+) \\([^)]*\\)\\s+(\\d+)$").matcher(out);
    List<double[]> rows = new ArrayList<double[]>();
    while (m.find()) rows.add(new double[] {Double.parseDouble(m.group(1)), Double.parseDouble(m.group(2)), Double.parseDouble(m.group(3))});
    return rows;
  }

  @Test
  void clustersGeneratedPointsAroundTheCornersByEveryMethod(@TempDir Path dir) {
    // 3 clusters of 20 points around (0,0), (8,0) and (0,8), unit Gaussian noise
    String data = dir.resolve("points.txt").toString();
    run("-k", "20", "-j", "2", "-c", "3", "-d", "8", "-o", data);

    // The -t 7 entry passes its own parameters through -ep with a fixed seed, so its result is
    // repeatable.
    String[][] types = {{"-t", "0"}, {"-t", "1"}, {"-t", "3"}, {"-t", "6"},
        {"-t", "7", "-ep", "-algorithm clustering.kmeans.KMeansLloyd -kmeans.k 3 -kmeans.seed 1"}};
    for (String[] t : types) {
      List<String> args = new ArrayList<String>(List.of("-i", data, "-c", "3"));
      args.addAll(List.of(t));
      String out = run(args.toArray(new String[0]));
      List<double[]> rows = table(out);
      assertEquals(3, rows.size(), String.join(" ", t) + "\n" + out);
      // sorted by the mean of channel 0: the two clusters at x=0 first, then the one at x=8
      int n = 0;
      // The sizes must add up to all 60 generated points, so no point is dropped or counted twice.
      for (double[] r : rows) n += (int) r[2];
      assertEquals(60, n, out);
      assertTrue(Math.abs(rows.get(2)[0] - 8) < 1.5 && Math.abs(rows.get(2)[1]) < 1.5, out);
      // The order of the two clusters at x=0 is not fixed, so take the smaller and larger of their
      // y means.
      double y0 = Math.min(rows.get(0)[1], rows.get(1)[1]), y1 = Math.max(rows.get(0)[1], rows.get(1)[1]);
      assertTrue(Math.abs(y0) < 1.5 && Math.abs(y1 - 8) < 1.5, out);
    }
  }

  @Test
  void predefinedCentersAreMatchedAfterOrderingTheirChannelsLikeTheCaptures(@TempDir Path dir) throws java.io.IOException {
    String data = dir.resolve("points.txt").toString();
    run("-k", "20", "-j", "2", "-c", "3", "-d", "8", "-o", data);
    // centers written with the channels swapped (y before x): P is (x=8, y=0), Q is (8, 8);
    // so the points around (0,0) and (8,0) go to P, those around (0,8) to Q
    String centers = java.nio.file.Files.writeString(dir.resolve("centers.txt"), "# y x\nP 0 8\nQ 8 8\n").toString();
    // Only two centres are given, so the three generated groups must fall into two rows.
    String out = run("-i", data, "-t", "4", "-cf", centers, "-ca", "-cp", "x", "y");
    List<double[]> rows = table(out);
    assertEquals(2, rows.size(), out);
    // sorted by the mean x: Q's points (0,8) first, then P's two groups with mean x near 4
    assertTrue(rows.get(0)[1] > 6 && Math.abs(rows.get(0)[0]) < 1.5, out);
    // P holds 20 points around (0,0) and 20 around (8,0), so its mean x is near 4 and its mean y
    // near 0.
    assertTrue(rows.get(1)[0] > 2 && rows.get(1)[0] < 6 && Math.abs(rows.get(1)[1]) < 1.5, out);
  }

  @Test
  void headerWithALongFirstNameIsPrinted(@TempDir Path dir) throws java.io.IOException {
    String data = java.nio.file.Files.writeString(dir.resolve("named.txt"),
        "# temperature pressure\n1 1\n1.2 1.1\n9 9\n9.1 9.2\n").toString();
    // The long first name in the header must not break the table layout that table() parses.
    String out = run("-i", data, "-c", "2", "-t", "0");
    assertEquals(2, table(out).size(), out);
  }
}
