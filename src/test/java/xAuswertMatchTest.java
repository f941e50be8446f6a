/*
 * Writes a properties file laid out as xImaMatch results, runs xAuswertMatch.main on that file or
 * on a folder while capturing standard output, and checks the printed summary and which files in a
 * folder count as results.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Evaluates result files as xImaMatch writes them. */
class xAuswertMatchTest {

  static void matchResult(Path file) throws Exception {
    Properties p = new Properties();
    p.setProperty("FirstName", "Anna");
    p.setProperty("FamilyName", "Tester");
    p.setProperty("Date", "Sat Dec 12 14:18:27 UTC 2026");
    p.setProperty("Image1", "/data/checker.png");
    p.setProperty("Image2", "/data/checker.png");
    p.setProperty("Type1", "jp2");
    p.setProperty("Type2", "jpg");
    // Test_<test>_<loop> = rate1/rate2/lower/upper/compression1/compression2/choice
    p.setProperty("Test_0_0", "0.004/0.5/0.0/1.0/24.5/0.48/2");
    p.setProperty("Test_1_1", "3.0/0.4/0.2/0.45/0.47/0.45/1");
    p.setProperty("Test_2_2", "12.0/0.6/0.5/0.6/0.46/0.44/2");
    p.setProperty("Test_1_2", "3.0/0.42/0.3/0.42/0.47/0.46/2");
    try (FileOutputStream out = new FileOutputStream(file.toFile())) {
      p.store(out, "xImaMatch evaluation");
    }
  }

  /**
   * Swaps System.out for a buffer while main runs and puts the old stream back in finally, even if
   * main throws.
   */
  static String run(String... args) {
    PrintStream old = System.out;
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    System.setOut(new PrintStream(buf, true));
    try {
      xAuswertMatch.main(args);
    } finally {
      System.setOut(old);
    }
    return buf.toString();
  }

  @Test
  void summarisesTheSubjectsResults(@TempDir Path dir) throws Exception {
    Path res = dir.resolve("TesAnn121226c0.txt");
    matchResult(res);
    String out = run(res.toString());
    assertTrue(out.startsWith("Total number of test sets: 1"), out);
    // the error is the widest lower/upper interval of the last two loops (loop 0 is left out)
    assertTrue(out.contains("# Anna Tester: checker.jp2 - checker.jpg"), out);
    // The intervals of loops 1 and 2 are 0.25, 0.12 and 0.1 wide, so the error is 0.25; the 1.0
    // width of Test_0_0 would win if loop 0 counted.
    assertTrue(out.contains("Loops:  2, Tests:   4, Error:    0.2500000"), out);
  }

  @Test
  void directoryKeepsOnlyMatchResultsOfTheGivenImages(@TempDir Path dir) throws Exception {
    matchResult(dir.resolve("a.txt"));
    // b.txt has another header and c.dat another extension, and neither is counted.
    Files.writeString(dir.resolve("b.txt"), "#xImaMultiMatch evaluation\nImage000=x.png\n");
    Files.writeString(dir.resolve("c.dat"), "#xImaMatch evaluation\n");
    assertTrue(run(dir.toString()).startsWith("Total number of test sets: 1"));
    // A second argument keeps only results whose images have that file name, so checker.png
    // matches /data/checker.png and other.png matches nothing.
    assertTrue(run(dir.toString(), "checker.png").startsWith("Total number of test sets: 1"));
    assertEquals("Total number of test sets: 0", run(dir.toString(), "other.png").trim());
  }
}
