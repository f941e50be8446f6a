/*
 * Writes one result file in Properties form into a temporary folder, runs xAuswertPerm.main on
 * that folder with an output format flag, and checks lines of the captured standard output. Each
 * Test_ key holds the eight slash-separated fields named below; the four tests use two types and
 * two rates. One test also calls countMatch on an instance and reads its text.
 */
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Evaluates result files as xImaPerm writes them. */
class xAuswertPermTest {

  static String run(Path dir, String format) throws Exception {
    Properties p = new Properties();
    p.setProperty("FirstName", "Anna");
    p.setProperty("FamilyName", "Tester");
    p.setProperty("Date", "Sat Dec 12 14:18:27 UTC 2026");
    p.setProperty("Image1", "/data/checker.png");
    p.setProperty("Image2", "/data/checker.png");
    // Test_<test>_<loop>_<total> = type1/type2/quali1/quali2/rate1/rate2/altered/tip
    p.setProperty("Test_2_0_2", "jpg/jpg/0.5/0.5/2.0/2.0/1/1");
    p.setProperty("Test_1_0_1", "jp2/jp2/0.5/0.5/2.0/2.0/1/2");
    p.setProperty("Test_0_0_0", "jpg/jpg/0.5/0.5/2.0/2.0/2/2");
    p.setProperty("Test_3_0_3", "jpg/jpg/0.5/0.5/4.0/4.0/1/2");
    try (FileOutputStream out = new FileOutputStream(dir.resolve("TesAnn121226a0.txt").toFile())) {
      p.store(out, "xImaPerm evaluation");
    }
    // System.out is swapped for a buffer and put back in finally even if main throws; carriage
    // returns are then removed so the line checks match on any platform.
    PrintStream old = System.out;
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    System.setOut(new PrintStream(buf, true));
    try {
      xAuswertPerm.main(new String[] {dir.toString(), "-f", format});
    } finally {
      System.setOut(old);
    }
    return buf.toString().replace("\r", "");
  }

  @Test
  void countsEachRateOncePerType(@TempDir Path dir) throws Exception {
    String out = run(dir, "3");
    // rate, type (1 jpg, 2 jp2), recognized, tests
    assertTrue(out.contains("2.00000000000000000,    1,    2,    2\n"), out);
    assertTrue(out.contains("4.00000000000000000,    1,    0,    1\n"), out);
    assertTrue(out.contains("2.00000000000000000,    2,    0,    1\n"), out);
  }

  @Test
  void combinesFewTrialsAfterThePresetNames(@TempDir Path dir) throws Exception {
    // image after the 5 preset images, subject after the 50 preset subjects
    String out = run(dir, "66");
    // Image index 5 and subject index 50 come after the preset names; jpg at rate 2.0 is
    // recognized in 2 of 2 tests, jp2 in 0 of 1.
    assertTrue(out.contains("5, 50, 1, 2.0, 2, 2\n"), out);
    assertTrue(out.contains("5, 50, 2, 2.0, 0, 1\n"), out);
  }

  @Test
  void listsMatchesWhenSomePairingNeverOccurs(@TempDir Path dir) throws Exception {
    run(dir, "3"); // jpg/jpg and jp2/jp2 occur, jpg/jp2 and jp2/jpg never
    xAuswertPerm au = new xAuswertPerm(dir.toString());
    au.countMatch();
    assertTrue(au.toString().contains("Format1/2: jp2, jp2"));
  }
}
