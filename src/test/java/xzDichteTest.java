import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class xzDichteTest {

  /** xzDichte run on the folder spec of the working directory dir, its output in log.txt. */
  private static Process run(Path dir) throws Exception {
    // A separate JVM with the same class path, so the working directory can be dir and the
    // relative names Filter.txt, spec and xResult.txt resolve there.
    Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
        System.getProperty("java.class.path"), "xzDichte", "spec").directory(dir.toFile())
        .redirectOutput(new File(dir.toFile(), "log.txt")).redirectErrorStream(true).start();
    // Waits at most 60 seconds for the run.
    p.waitFor(60, TimeUnit.SECONDS);
    return p;
  }

  /** xzDichte on a grey spectrum of the given wavelength rows through a filter of one row per wavelength (400, 420, 440). */
  private static Process grey(Path dir, String rows) throws Exception {
    // Each of C, M, Y and K has weight 0.01 in exactly one row, and Y and K share the third, so
    // each density is -log10(0.01 * 1) = 2.
    Files.writeString(dir.resolve("Filter.txt"), "C\tM\tY\tK\n0.01\t0\t0\t0\n0\t0.01\t0\t0\n0\t0\t0.01\t0.01\n");
    Files.createDirectories(dir.resolve("spec"));
    // Name line, two filler lines, X, Y and Z, four filler lines, then rows of wavelength and
    // value.
    Files.writeString(dir.resolve("spec/grey.txt"), "Name\tGrey\nx\nx\nX\t1\nY\t1\nZ\t1\nx\nx\nx\nx\n" + rows);
    return run(dir);
  }

  /**
   * xzDichte in a working directory with Filter.txt and a folder of one spectrum of a cyan patch:
   * its cyan density is -log10(0.1*0.1 + 0.2*0.2 + 0.3*0.3 + 0.4*0.4) = -log10(0.3) = 0.5229.
   */
  @Test
  void writesTheCyanDensityOfASpectrum(@TempDir Path dir) throws Exception {
    StringBuilder f = new StringBuilder("C\tM\tY\tK\n");
    for (int i = 1; i <= 4; i++) f.append(0.1 * i).append("\t0.05\t0.2\t0.25\n");
    // The zero fifth row keeps the 0.9 at 480 out of every sum.
    f.append("0\t0\t0\t0\n");
    Files.writeString(dir.resolve("Filter.txt"), f);
    Files.createDirectories(dir.resolve("spec"));
    StringBuilder s = new StringBuilder("Name\tCyan patch\nx\nx\nX\t20.5\nY\t25.1\nZ\t60.2\nx\nx\nx\nx\n");
    // Wavelengths 400 .. 480 in steps of 20 with values 0.1, 0.2, 0.3, 0.4 and 0.9.
    for (int i = 1; i <= 5; i++) s.append(380 + 20 * i).append('\t').append(i < 5 ? 0.1 * i : 0.9).append('\n');
    Files.writeString(dir.resolve("spec/cyan.txt"), s);
    run(dir);
    String res = Files.readString(dir.resolve("xResult.txt"));
    // 0.5229 shows to two decimals after "Cyan =  ".
    assertTrue(res.contains("Titel: Cyan patch") && res.contains("Cyan =  0.52"), res);
  }

  /** One filter row per wavelength: every row enters its density, so Y and K give 2 (printed 1.999) like C and M. */
  @Test
  void sumsEveryFilterRow(@TempDir Path dir) throws Exception {
    grey(dir, "400\t1\n420\t1\n440\t1\n");
    String res = Files.readString(dir.resolve("xResult.txt"));
    assertTrue(res.contains("C =  1.999, M =  1.999, Y =  1.999, K =  1.999"), res);
  }

  /** A spectrum with fewer lines than the filter has rows is reported, not read past its end. */
  @Test
  void stopsOnASpectrumShorterThanTheFilter(@TempDir Path dir) throws Exception {
    // Two spectrum rows against three filter rows.
    Process p = grey(dir, "400\t1\n420\t1\n");
    String log = Files.readString(dir.resolve("log.txt"));
    assertTrue(log.contains("filter does not have the same length as the spectrum"), log);
    // Exit value 0: the short spectrum ends the run normally, with only the message in the log.
    assertEquals(0, p.exitValue(), log);
  }
}
