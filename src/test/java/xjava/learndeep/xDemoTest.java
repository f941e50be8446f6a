/*
 * Generates small synthetic character data sets in the M-NIST file layout and runs the learndeep
 * code on them. The code runs three ways: xDemo's main with a deep belief net, xBinaryMnistDBN set
 * up directly, and xBinaryMnistRBM updated step by step. Results are judged from the text they
 * print. Each test captures that text by swapping System.out for a UTF-8 buffer and restoring it
 * in a finally block.
 */
package xjava.learndeep;

import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class xDemoTest {

  /**
   * Writes an M-NIST format pair of 10x10 characters: label l is a bar on row l (plus one on
   * column l for even labels), with 3% of the pixels flipped.
   */
  static void writeIdx(File labels, File images, int n, boolean gzip) throws IOException {
    // A fixed seed makes the flipped pixels, and so the learning results, the same in every run.
    Random r = new Random(1);
    try (DataOutputStream li = new DataOutputStream(stream(labels, gzip));
         DataOutputStream im = new DataOutputStream(stream(images, gzip))) {
      // Label header is a type number and the item count; the image header adds rows and columns,
      // 10 and 10. DataOutputStream writes the ints big-endian.
      li.writeInt(2049);
      li.writeInt(n);
      im.writeInt(2051);
      im.writeInt(n);
      im.writeInt(10);
      im.writeInt(10);
      for (int i = 0; i < n; i++) {
        int l = i % 10;
        li.writeByte(l);
        for (int y = 0; y < 10; y++) for (int x = 0; x < 10; x++) {
          // Label 2 lights row 2 and column 2, label 3 lights only row 3; labels repeat 0 to 9
          // over the items.
          boolean on = (y == l) || (x == l && l % 2 == 0);
          if (r.nextDouble() < 0.03) on = !on;
          im.writeByte(on ? 255 : 0);
        }
      }
    }
  }

  static OutputStream stream(File f, boolean gzip) throws IOException {
    OutputStream out = new FileOutputStream(f);
    // Closing the DataOutputStream closes the GZIPOutputStream too, which writes the gzip trailer.
    return gzip ? new GZIPOutputStream(out) : out;
  }

  static String runMain(String... args) {
    PrintStream old = System.out;
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    System.setOut(new PrintStream(buf, true, StandardCharsets.UTF_8));
    try {
      // Whatever main prints while System.out is swapped lands in buf.
      xDemo.main(args);
    } finally {
      System.setOut(old);
    }
    return buf.toString(StandardCharsets.UTF_8);
  }

  static double percentCorrect(String out) {
    // Takes the first number after "% correct: " and fails with the whole output if there is none.
    Matcher m = Pattern.compile("% correct: ([0-9.]+)").matcher(out);
    assertTrue(m.find(), out);
    return Double.parseDouble(m.group(1));
  }

  @Test
  void deepBeliefNetLearnsTheCharactersAndReloadsFromFile(@TempDir Path dir) throws IOException {
    File labels = dir.resolve("labels.gz").toFile(), images = dir.resolve("images.gz").toFile();
    writeIdx(labels, images, 300, true);
    // The same arguments serve both runs: the first trains and saves the net to dbn.bin, the
    // second finds that file and reads the trained net instead of training.
    String[] args = {"-i", images.getPath(), "-l", labels.getPath(), "-b", dir.resolve("dbn.bin").toString(),
        "-t", "100", "-r", "300", "-s", "90", "-n", "40", "40", "60", "-dbn", "-v", "1"};
    String trained = runMain(args);
    assertTrue(trained.contains("start training"), trained);
    assertTrue(percentCorrect(trained) > 80, trained);
    String loaded = runMain(args);
    assertTrue(loaded.contains("read trained network"), loaded);
    assertTrue(percentCorrect(loaded) > 80, loaded);
  }

  @Test
  void negativeTestCountRunsEveryTestItemOnce(@TempDir Path dir) throws IOException {
    File labels = dir.resolve("labels").toFile(), images = dir.resolve("images").toFile();
    writeIdx(labels, images, 100, false);
    xBinaryMnistDBN dbn = new xBinaryMnistDBN(labels, images);
    dbn.setVerbose(1);
    dbn.setAnzTrain(0);
    dbn.setAnzIters(2);
    dbn.setLayers(new int[] {10, 10, 10});
    // The test expects a test count of -1 to run each test item once; the timeout stops a run that
    // never ends.
    dbn.setAnzTests(-1);
    String out = assertTimeoutPreemptively(Duration.ofSeconds(30), () -> {
      PrintStream old = System.out;
      ByteArrayOutputStream buf = new ByteArrayOutputStream();
      System.setOut(new PrintStream(buf, true, StandardCharsets.UTF_8));
      try {
        dbn.initialize();
        dbn.start();
      } finally {
        System.setOut(old);
      }
      return buf.toString(StandardCharsets.UTF_8);
    });
    // the reader reports the size of its test set, and exactly that many are tested
    Matcher m = Pattern.compile(" (\\d+) test items").matcher(out);
    assertTrue(m.find(), out);
    assertTrue(out.contains("# tests: " + m.group(1) + "\n"), out);
  }

  @Test
  void rbmReconstructionErrorFallsOnPlainIdxFiles(@TempDir Path dir) throws IOException {
    File labels = dir.resolve("labels").toFile(), images = dir.resolve("images").toFile();
    writeIdx(labels, images, 200, false);
    xBinaryMnistRBM rbm = new xBinaryMnistRBM(labels, images);
    // No display; logging is on so updates print their reconstruction error.
    rbm.doDisp = false;
    rbm.doLog = true;
    rbm.hidNum = 30;
    PrintStream old = System.out;
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    System.setOut(new PrintStream(buf, true, StandardCharsets.UTF_8));
    try {
      rbm.initialize();
      // After 200 updates the last printed error must be below a third of the first.
      for (int i = 0; i < 200; i++) rbm.update();
    } finally {
      System.setOut(old);
    }
    Matcher m = Pattern.compile("error = ([0-9.Ee-]+)").matcher(buf.toString(StandardCharsets.UTF_8));
    assertTrue(m.find());
    double first = Double.parseDouble(m.group(1)), last = first;
    while (m.find()) last = Double.parseDouble(m.group(1));
    assertTrue(last < first / 3, first + " -> " + last);
  }
}
