import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The matching test from its parameter file: the subject's name comes from the console, the pair
 * original / JPEG 2000 is shown, and "Save and Exit" (nextCompression(true)) writes the result
 * file of the first test.
 */
class xImaMultiMatchTest {

  // convImag writes the converted images to the working directory under the image's name (the
  // completer too)
  static final String[] CONVERTED = {"mmTestChart1.jp2", "mmTestChart2.jpg", "mmTestChart1.ppm", "mmTestChart2.jp2",
      "mmTestChart3.jp3"};

  @AfterEach
  void cleanUp() {
    for (Window w : Window.getWindows()) w.dispose();
    for (String f : CONVERTED) new File(f).delete();
  }

  /** A 96x64 colour chart and the parameter file that names it. */
  static Path paramFile(Path dir, int anzStuf) throws Exception {
    BufferedImage img = new BufferedImage(96, 64, BufferedImage.TYPE_INT_RGB);
    for (int y = 0; y < 64; y++)
      for (int x = 0; x < 96; x++) img.setRGB(x, y, ((x * 8) << 16) | ((y * 4) << 8) | ((x + y) & 0xff));
    File ima = dir.resolve("mmTestChart.png").toFile();
    ImageIO.write(img, "png", ima);
    return Files.writeString(dir.resolve("param.txt"),
        "Image000=" + ima.getPath() + "\nAnzStuf=" + anzStuf + "\nMinBitRate=2.0\nMixUpImages=false\n");
  }

  @Test
  void showsTheFirstPairAndWritesTheResultFile(@TempDir Path dir) throws Exception {
    Path param = paramFile(dir, 3);
    File ima = dir.resolve("mmTestChart.png").toFile();
    InputStream in = System.in;
    System.setIn(new ByteArrayInputStream("tester\nanna\n".getBytes()));
    xImaMultiMatch match;
    try {
      match = new xImaMultiMatch(param.toString(), dir.toString());
      match.runTests(new String[0]);
    } finally {
      System.setIn(in);
    }
    // the original and its JPEG 2000 version side by side, the slider panel below
    assertTrue(match.isShowing());
    boolean slider = false;
    for (Window w : Window.getWindows())
      slider |= w.isShowing() && w.getClass().getName().equals("xImaMultiMatch$xSliderButtonPanel");
    assertTrue(slider);

    match.nextCompression(true);
    File[] res = dir.toFile().listFiles((d, n) -> n.startsWith("TesAnn") && n.endsWith("d0.txt"));
    assertEquals(1, res.length);
    assertTrue(Files.readString(res[0].toPath()).startsWith("#xImaMultiMatch evaluation"));
    Properties p = new Properties();
    try (InputStream r = new FileInputStream(res[0])) {
      p.load(r);
    }
    assertEquals("Tester", p.getProperty("FamilyName"));
    assertEquals("Anna", p.getProperty("FirstName"));
    assertEquals(ima.getPath(), p.getProperty("Image000"));
    assertEquals("2.0", p.getProperty("LoJ2K000"));
    // DEF: bit rate of the best jp2 / 1.0 / compression rates; TIF: the adjusted rate first
    String[] def = p.getProperty("Test_000_DEF").split("/");
    assertEquals(4, def.length);
    assertEquals(1.0, Double.parseDouble(def[1]));
    assertNotNull(p.getProperty("Test_000_TIF"));
    assertEquals(2.0, Double.parseDouble(p.getProperty("Test_000_TIF").split("/")[0]), 1e-12);
  }

  @Test
  void sliderMapsAroundTheCurrentRateWithinItsBounds() {
    // the centre keeps the rate, the ends reach the bounds, in between the fourth power
    assertEquals(0.5, xImaMultiMatch.fkt(499.5, 0.5, 0.1, 0.9), 1e-12);
    assertEquals(0.1, xImaMultiMatch.fkt(0, 0.5, 0.1, 0.9), 1e-12);
    assertEquals(0.9, xImaMultiMatch.fkt(999, 0.5, 0.1, 0.9), 1e-12);
    assertEquals(0.5 + Math.pow(0.5, 4) * 0.4, xImaMultiMatch.fkt(749.25, 0.5, 0.1, 0.9), 1e-12);
    // at a bound, moving further that way stays there
    assertEquals(0.1, xImaMultiMatch.fkt(200, 0.1, 0.1, 0.9), 1e-12);
  }

  @Test
  void theLastAnswerIsWrittenBeforeTheProgramEnds(@TempDir Path dir) throws Exception {
    Properties r = answerAll(dir, "xImaMultiMatch", paramFile(dir, 2).toString(), dir.toString());
    // tests 0, 1 and 2 of the only image: DEF and TIF, then 000 and the last one, 001
    assertNotNull(r.getProperty("Test_000_000"));
    assertNotNull(r.getProperty("Test_000_001"));
  }

  /**
   * Run in its own JVM (the program exits): the program's class name, then its own arguments;
   * names in, then "Ok, continue" until the set ends.
   */
  static class Answers {
    public static void main(String[] args) throws Exception {
      System.setIn(new ByteArrayInputStream("tester\nanna\n".getBytes()));
      Class.forName(args[0]).getMethod("main", String[].class).invoke(null, (Object) Arrays.copyOfRange(args, 1, args.length));
      for (Window w : Window.getWindows())
        if (w.getClass().getName().equals(args[0]))
          for (int i = 0; i < 10; i++) w.getClass().getMethod("nextCompression", boolean.class).invoke(w, false);
      System.exit(3);
    }
  }

  /** Runs a variant through Answers in dir until its test set completes; returns its result file. */
  static Properties answerAll(Path dir, String... args) throws Exception {
    List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
        "-cp", System.getProperty("java.class.path"), "xImaMultiMatchTest$Answers"));
    cmd.addAll(Arrays.asList(args));
    Process p = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true)
        .redirectOutput(dir.resolve("log").toFile()).start();
    assertTrue(p.waitFor(60, TimeUnit.SECONDS));
    assertEquals(0, p.exitValue(), Files.readString(dir.resolve("log")));
    File[] res = dir.toFile().listFiles((d, n) -> n.startsWith("TesAnn") && n.endsWith("d0.txt"));
    assertEquals(1, res.length);
    Properties r = new Properties();
    try (InputStream in = new FileInputStream(res[0])) {
      r.load(in);
    }
    return r;
  }

  @Test
  void j2k1WritesTheLastAnswerBeforeItEnds(@TempDir Path dir) throws Exception {
    Properties r = answerAll(dir, "xImaMultiMatchJ2K1", paramFile(dir, 2).toString(), dir.toString());
    // DEF and TIF, 000 from test 1, and the last one, 001 from test 2
    assertNotNull(r.getProperty("Test_000_000"));
    assertNotNull(r.getProperty("Test_000_001"));
  }

  @Test
  void findsTheLowestRateWithoutMinBitRate(@TempDir Path dir) throws Exception {
    Path param = paramFile(dir, 2);
    Files.writeString(param, Files.readString(param).replace("MinBitRate=2.0\n", ""));
    // the encoder refuses rate 0, so the search goes on from 0.001 up to a rate it takes
    double lo = Double.parseDouble(answerAll(dir, "xImaMultiMatch", param.toString(), dir.toString()).getProperty("LoJ2K000"));
    assertTrue(lo > 0.001 && lo < 2.0, "" + lo);
  }

  @Test
  void runsWithoutAResultDirectory(@TempDir Path dir) throws Exception {
    // the result file goes to the working directory
    assertNotNull(answerAll(dir, "xImaMultiMatch", paramFile(dir, 2).toString()).getProperty("Test_000_000"));
  }

  @Test
  void j2klist1RunsWithoutResultDirectoryAndAlfa(@TempDir Path dir) throws Exception {
    assertNotNull(answerAll(dir, "xImaMultiMatchJ2Klist1", "-p", paramFile(dir, 2).toString()).getProperty("Test_000_000"));
  }

  @Test
  void tempFileNamesGiveTheirRateAndRatio() {
    // generateTemp writes the rate and the ratio with ten decimals, '-' for the point
    String name = "tmp/mm_Chart_0-0235525000_jp2_313-7889400000.ppm";
    assertEquals(List.of(0.0235525, 313.78894), Arrays.stream(xImaMultiMatchJ2Klist.getImageSize(name)).boxed().toList());
    assertEquals(List.of(0.0235525, 313.78894), Arrays.stream(xImaMultiMatchJ2Klist1.getImageSize(name)).boxed().toList());
  }

  @Test
  void smallRatesAreWrittenWithoutExponent() {
    // 4.0E-4 is written out, not padded after its exponent
    assertEquals("0.000400000000000000", xImaMultiPSNR.dou2str(0.0004, 20));
    assertEquals("0.000400000000000000", xImaMultiMatchJ2K1.dou2str(0.0004, 20));
  }

  @Test
  void completerRecomputesAResultFileWithoutAlfa(@TempDir Path dir) throws Exception {
    Path ima = paramFile(dir, 3).resolveSibling("mmTestChart.png");
    Path res = Files.writeString(dir.resolve("res.txt"), "Image000=" + ima + "\nQualiLoJ2K000=0.5\n"
        + "Test_000_DEF=8.0/8.0/3.0/3.0\nTest_000_TIF=4.0/-1.0/3.0/1.0\n"
        + "Test_000_000=2.0/2.0/6.0/6.0\nTest_000_001=1.0/1.0/9.0/9.0\nTest_000_002=0.5/0.5/12.0/12.0\n");
    PrintStream out = System.out;
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    System.setOut(new PrintStream(buf, true));
    try {
      xImaMultiMatchJ2KlistCompleter.main(new String[] {"-p", dir.resolve("param.txt").toString(), "-r", res.toString()});
    } finally {
      System.setOut(out);
    }
    assertTrue(buf.toString().contains("Test_000_TIF=4.000000000000000000/-1.00000000000000000/"), buf.toString());
  }

  @Test
  void j2klist1WritesTheRatesAndRatios(@TempDir Path dir) throws Exception {
    Properties r = answerAll(dir, "xImaMultiMatchJ2Klist1", "-p", paramFile(dir, 2).toString(), "-r", dir.toString(),
        "-a", "0.6");
    // DEF, TIF, 000 and 001: rates and compression ratios, none of them 0
    int n = 0;
    for (String k : r.stringPropertyNames())
      if (k.startsWith("Test_"))
        for (String v : r.getProperty(k).split("/")) {
          assertTrue(Double.parseDouble(v) != 0, k + "=" + r.getProperty(k));
          n++;
        }
    assertEquals(16, n);
  }
}
