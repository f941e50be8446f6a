/*
 * Writes an L-shaped track of 100 points in G7T text form and runs the track reducer's main on it.
 * It counts the track point lines written, once with the default maximum and once with a maximum
 * of 3. It also checks that combining a second track ending near the first gives six points.
 */
package xjava.utilities;

import static org.junit.jupiter.api.Assertions.*;

import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Locale;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class xG7T3DTest {

  /** An L of 100 points, 50 north then 50 east. */
  private static Path writeL(Path dir) throws Exception {
    Path in = dir.resolve("L.g7t");
    try (PrintWriter w = new PrintWriter(in.toFile())) {
      w.println("Version 2:G7T\n#\n#\nD WGS-84\nM DMM\nZ 0.000000\nA Meters");
      w.println("N  New Track Log Start - L,Default Color,1");
      // Points 0..49 step north and points 49..99 step east, each by 0.01 minutes of arc, one
      // second apart, so point 49 is the corner.
      for (int i = 0; i < 100; i++)
        w.printf(Locale.ROOT, "T  N46 %.4f E007 %.4f Mon Jul 05 10:%02d:%02d 2004;1500;%n",
            2.0 + 0.01 * Math.min(i, 49), 30.0 + 0.01 * Math.max(0, i - 49), i / 60, i % 60);
    }
    return in;
  }

  @Test
  void bisectionEndsBelowTheMaximum(@TempDir Path dir) throws Exception {
    // no tolerance reaches the default maximum of 500
    Path in = writeL(dir);
    Path out = dir.resolve("R.g7t");
    assertTimeoutPreemptively(Duration.ofSeconds(20),
        () -> xG7T3D.main(new String[] {"-i", in.toString(), "-o", out.toString(), "-m", "0"}));
    // the smallest tolerance keeps every point but the one identifyTracks drops
    assertEquals(99, Files.readAllLines(out).stream().filter(l -> l.startsWith("T ")).count());
  }

  @Test
  void bisectionKeepsTheToleranceThatHitsTheMaximum(@TempDir Path dir) throws Exception {
    // the first trial (2.5 m) leaves the L's start, corner and end: exactly the maximum of 3
    Path out = dir.resolve("R.g7t");
    xG7T3D.main(new String[] {"-i", writeL(dir).toString(), "-o", out.toString(), "-m", "0", "-x", "3"});
    assertEquals(3, Files.readAllLines(out).stream().filter(l -> l.startsWith("T ")).count());
  }

  @Test
  void combiningASecondTrackThatEndsNearTheFirstTracksEnd() {
    xGPS[] t0 = new xGPS[5], t1 = new xGPS[2];
    for (int i = 0; i < 5; i++) t0[i] = new xGPS(46.000 + 0.001 * i, 7.5, 1500, null, 0);
    t1[0] = new xGPS(46.010, 7.5, 1500, null, 0);
    t1[1] = new xGPS(46.005, 7.5, 1500, null, 0);
    // Five points on a north line plus two more come out as six, one fewer than given.
    assertEquals(6, xG7T3D.combineTrackLogs(t0, t1).length);
  }
}
