import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class xIsoTC2Test {

  /**
   * xIsoTC2 in a working directory holding its two files: a gamut of a ring of 8 points at L 50
   * round the grey axis plus black and white, and 5 colours; it writes the 2 outside the gamut.
   */
  @Test
  void writesThePointsOutsideTheGamut(@TempDir Path dir) throws Exception {
    // With ", " as separator, each field after the first also starts with a space.
    List<String> out = outsidePoints(dir, ", ", "");
    assertEquals(2, out.size());
    // Colour 2 has chroma 70, beyond the ring's radius of 60. Colour 4 has chroma 50 at L 10, near
    // black, where the gamut narrows.
    assertEquals("  2,\t  50.00,\t  70.00,\t   0.00", out.get(0));
    assertEquals("  4,\t  10.00,\t  50.00,\t   0.00", out.get(1));
  }

  /** The same with numbers separated by commas only and black given twice. */
  @Test
  void readsCommaSeparatedFilesWithTwoBlackPoints(@TempDir Path dir) throws Exception {
    assertEquals(List.of("  2,\t  50.00,\t  70.00,\t   0.00", "  4,\t  10.00,\t  50.00,\t   0.00"),
        outsidePoints(dir, ",", "10,0.0,0.0,0.0\n"));
  }

  /** Runs xIsoTC2 on the gamut and colours written with the separator sep; extra lines follow black and white. */
  static List<String> outsidePoints(Path dir, String sep, String extra) throws Exception {
    // Black (0) and white (1) come first, then any extra lines, then the ring points numbered 2 to
    // 9.
    StringBuilder g = new StringBuilder("0" + sep + "0.0" + sep + "0.0" + sep + "0.0\n1" + sep + "100.0" + sep + "0.0" + sep + "0.0\n" + extra);
    // The ring has radius 60 in a and b, in steps of 45 degrees.
    for (int i = 0; i < 8; i++)
      g.append(i + 2).append(sep + "50.0" + sep).append(60 * Math.cos(i * Math.PI / 4)).append(sep)
          .append(60 * Math.sin(i * Math.PI / 4)).append('\n');
    Files.writeString(dir.resolve("nPolyederMaximalGamutLab1.txt"), g);
    // The "\n" inside some fields ends each colour, so every line reads id, L, a, b.
    Files.writeString(dir.resolve("nKodakI12deal16.txt"),
        String.join(sep, "1", "50", "0", "0\n2", "50", "70", "0\n3", "50", "30", "30\n4", "10", "50", "0\n5", "90", "5", "-5\n"));
    // A separate JVM runs with dir as its working directory, so the bare file names xIsoTC2 uses
    // resolve there.
    Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
        System.getProperty("java.class.path"), "xIsoTC2").directory(dir.toFile())
        .redirectOutput(new File(dir.toFile(), "log.txt")).redirectErrorStream(true).start();
    // Output and errors go to log.txt rather than a pipe, so the child never blocks on an unread
    // pipe.
    p.waitFor(60, TimeUnit.SECONDS);
    // The result file carries the colour file's name with a leading x.
    return Files.readAllLines(dir.resolve("xnKodakI12deal16.txt"));
  }
}
