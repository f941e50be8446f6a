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

  @Test
  void bisectionEndsBelowTheMaximum(@TempDir Path dir) throws Exception {
    // an L of 100 points, 50 north then 50 east: no tolerance reaches the default maximum of 500
    Path in = dir.resolve("L.g7t");
    try (PrintWriter w = new PrintWriter(in.toFile())) {
      w.println("Version 2:G7T\n#\n#\nD WGS-84\nM DMM\nZ 0.000000\nA Meters");
      w.println("N  New Track Log Start - L,Default Color,1");
      for (int i = 0; i < 100; i++)
        w.printf(Locale.ROOT, "T  N46 %.4f E007 %.4f Mon Jul 05 10:%02d:%02d 2004;1500;%n",
            2.0 + 0.01 * Math.min(i, 49), 30.0 + 0.01 * Math.max(0, i - 49), i / 60, i % 60);
    }
    Path out = dir.resolve("R.g7t");
    assertTimeoutPreemptively(Duration.ofSeconds(20),
        () -> xG7T3D.main(new String[] {"-i", in.toString(), "-o", out.toString(), "-m", "0"}));
    // the smallest tolerance keeps every point but the one identifyTracks drops
    assertEquals(98, Files.readAllLines(out).stream().filter(l -> l.startsWith("T ")).count());
  }
}
