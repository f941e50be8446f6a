/*
 * Runs the bubble tracer's parts without its window on synthetic images. A parameter file is
 * written and read back into a 21-slot Object array, the Canny and threshold detectors are built
 * from those slots, and xPsdCalc's statistics text is parsed for pixel and pore counts. Further
 * tests pin the parameter file's parsing rules, the area weighting of the radius deviation,
 * background normalisation, cancelling, region growing, border treatment and the self-test mains.
 * Open windows are disposed after each test, and the last test sets HOME and restores it in a
 * finally block.
 */
package braraLor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Frame;
import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;

import ij.ImagePlus;
import ij.io.FileSaver;
import ij.process.ByteProcessor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The bubble tracer's work without its window: the parameters go through xBubbleTracerParamsRW
 * in the slot order xzBubbleTracer reads them, the detectors run on a grey image with dark air
 * voids, and xPsdCalc writes the pore statistics of the mask.
 */
class xzBubbleTracerTest {

  /**
   * VOIDS holds centre x, centre y and radius of each dark disc; the assertions below index the
   * masks by these centres.
   */
  static final int MX = 120, MY = 90;
  static final int[][] VOIDS = {{30, 30, 8}, {80, 25, 6}, {60, 65, 10}};

  /** Light, slightly noisy concrete with three dark round voids. */
  static int[] concrete() {
    // The fixed seed makes the noise, and so the masks and counts, the same on every run.
    java.util.Random rnd = new java.util.Random(3);
    int[] ima = new int[MX * MY];
    for (int y = 0; y < MY; y++)
      for (int x = 0; x < MX; x++) {
        // Background grey lies in 165..175; a pixel inside any void disc is replaced by 37..43.
        int v = 170 + rnd.nextInt(11) - 5;
        for (int[] c : VOIDS)
          if ((x - c[0]) * (x - c[0]) + (y - c[1]) * (y - c[1]) <= c[2] * c[2]) v = 40 + rnd.nextInt(7) - 3;
        ima[x + y * MX] = v;
      }
    return ima;
  }

  @AfterEach
  void closeDisplays() {
    // Disposes every window a test left open, such as the mask displays of the self-test mains.
    for (Window w : Window.getWindows()) w.dispose();
  }

  @Test
  void findsTheVoidsAndWritesTheirStatistics(@TempDir Path dir) throws Exception {
    String param = dir.resolve("p1.txt").toString();
    // One rectangle, stored as four one-element arrays, one per number: 0, 0, MX - 1, MY - 1,
    // covering the whole image.
    int[][] rects = {{0}, {0}, {MX - 1}, {MY - 1}};
    int[][][] contAdd = {{{1, 1}, {5, 1}, {5, 5}}};
    // A return of 0 means the write succeeded; the asserts below show where the arguments land:
    // 0.05 in slot 3, rects in slot 4, contAdd in slot 19 and the last, null argument as slot 20.
    assertEquals(0, xBubbleTracerParamsRW.writeParams(param, dir.resolve("ima.tif").toString(), 0.01, 0.01,
        0.05, rects, 0, 100, 40, 40.0, 0.0, 0.0, 0, 100, 0.05, 0.15, 10.0, 3.0, 5, 1.5, contAdd, null));
    Object[] p = new Object[21];
    assertEquals(0, xBubbleTracerParamsRW.readParams(param, p));
    assertEquals(0.05, (Double) p[3]);
    assertArrayEquals(rects, (int[][]) p[4]);
    assertArrayEquals(contAdd, (int[][][]) p[19]);
    assertNull(p[20]);

    // "Threshold & Edges" as calculateBubbleDetection starts it, with the values read
    int[] ima = concrete();
    // The difference of slots 9 and 10 is passed as its own argument, here |40.0 - 0.0| = 40.0.
    xBubbleDetector canny = new xBubbleDetectorCanny(MX, MY, ima, (Integer) p[7], (Double) p[8], (Double) p[9],
        Math.abs((Double) p[9] - (Double) p[10]), (Integer) p[11], (Integer) p[12], (Double) p[13],
        (Double) p[14], (Double) p[15], (Double) p[16], (Integer) p[17], (Double) p[18], false, false, null, null);
    canny.run();
    boolean[] msk = canny.getMask();
    // The threshold detector gets its two limits from slots 5 and 6.
    xBubbleDetector thres = new xBubbleDetectorThres(MX, MY, ima, (Integer) p[5], (Integer) p[6], false, null, null);
    thres.run();
    int n = 0;
    for (int i = 0; i < msk.length; i++) {
      if (msk[i]) n++;
      // With these parameters the Canny mask must equal the plain threshold mask pixel for pixel.
      assertEquals(thres.getMask()[i], msk[i], "pixel " + i);
    }
    // Each void centre must be in the mask, and the background pixel at x 5, y 80 must not.
    for (int[] c : VOIDS) assertTrue(msk[c[0] + c[1] * MX]);
    assertFalse(msk[5 + 80 * MX]);
    // The disc areas total pi * (64 + 36 + 100), about 628 pixels; the mask count may differ by up
    // to 20.
    assertEquals(Math.PI * (64 + 36 + 100), n, 20);

    // "Old PSD": one class per void, the pixel count of the mask
    String stat = dir.resolve("p1Stat.txt").toString();
    // Two classes; the statistics go to stat and the mask image to p1Msk.tif.
    xPsdCalc.calcClassPSD2D(dir.resolve("imaRoi.tif").toString(), MX, MY, msk, (Double) p[3], (Double) p[1],
        (Double) p[2], 2, stat, dir.resolve("p1Msk.tif").toString());
    String txt = Files.readString(Path.of(stat));
    // The reported pore pixel total must equal the mask count n.
    assertTrue(txt.matches("(?s).*Total # pore pixels \\[#\\]: +" + n + "\n.*"), txt);
    int pores = 0;
    // Lines not starting with # are class rows whose second column is a pore count; over all
    // classes these sum to the three voids.
    for (String l : txt.split("\n"))
      if (!l.startsWith("#")) pores += Integer.parseInt(l.trim().split("\\s+")[1]);
    assertEquals(3, pores, txt);
  }

  @Test
  void bothPoreSizeDistributionsWeightTheDeviationByArea(@TempDir Path dir) throws Exception {
    // a 3 x 3 and a 5 x 5 pore in 20 x 20, radius step 1, dx = dy = 1
    boolean[] msk = new boolean[400];
    // Each triple is x, y and side: a 3 x 3 square at (3, 3) and a 5 x 5 square at (10, 10).
    for (int[] sq : new int[][] {{3, 3, 3}, {10, 10, 5}})
      for (int y = sq[1]; y < sq[1] + sq[2]; y++)
        for (int x = sq[0]; x < sq[0] + sq[2]; x++) msk[x + y * 20] = true;
    String cls = dir.resolve("cls.txt").toString(), psd = dir.resolve("psd.txt").toString();
    // Both routines get the same mask and unit sizes, so both deviation lines must read the same
    // area-weighted 0.441.
    xPsdCalc.calcClassPSD2D("m.tif", 20, 20, msk, 1, 1, 1, 2, cls);
    xPsdCalc.calcPSD("m.tif", 20, 20, msk, 1, 1, 1, psd, null, null);
    // sqrt(sum w (r - mean)^2 / sum w)
    assertTrue(Files.readString(Path.of(cls)).matches("(?s).*Weighted Std.dev. pore radius \\[mm\\]: +0.441.*"));
    assertTrue(Files.readString(Path.of(psd)).matches("(?s).*Std.dev. pore radius \\[mm\\]: +0.441.*"));
  }

  @Test
  void normalisesTheBackgroundWithoutTheStripeFilter() {
    // light falling off to the left: the outer voids leave the thresholds unless normalised
    int[] ima = concrete();
    // Adds the ramp (x - 60) * 7 / 2 in integer steps, from -210 at x 0 to 206 at x 119; at the
    // void centres x 30, 60 and 80 the offsets are -105, 0 and 70.
    for (int i = 0; i < ima.length; i++) ima[i] += (i % MX - 60) * 7 / 2;
    xBubbleDetector d = new xBubbleDetectorCanny(MX, MY, ima, 40, 40, 0, 0, 0, 100, 0.05, 0.15, 10, 3, 5, 1.5,
        false, false, null, null);
    d.run();
    for (int[] c : VOIDS) assertTrue(d.getMask()[c[0] + c[1] * MX], "void at x " + c[0]);
  }

  @Test
  void canceledDetectionGivesNoMask() {
    xBubbleDetector d = new xBubbleDetectorCanny(MX, MY, concrete(), 0, 0, 0, 0, 0, 100, 0.05, 0.15, 10, 3, 5, 1.5,
        false, false, null, null);
    // Cancel is set before run, so the run leaves no mask: getMask gives null, not an empty array.
    d.setCanceled();
    d.run();
    assertNull(d.getMask());
  }

  @Test
  void parameterFileRules(@TempDir Path dir) throws Exception {
    Object[] p = new Object[21];
    // A missing file gives -1.
    assertEquals(-1, xBubbleTracerParamsRW.readParams(dir.resolve("none.txt").toString(), p));
    // rectangles with or without brackets, contours split by their sizes, absent keys 0
    Path f = Files.writeString(dir.resolve("hand.txt"), "bubNumRectsPore = 2\nbubRectsPore0000 = (1, 2, 30, 40)\n"
        + "bubRectsPore0001 = 50,60,5,6\nbubContRemCnt = 2\nbubContRemElcnt = 3;2\nbubContRemX = 1;2;3;4;5\n"
        + "bubContRemY = 6;7;8;9;10\nbubFilnamImaPore = null\n");
    // Brackets and spaces are optional in rectangles; bubContRemElcnt 3;2 splits the five X and Y
    // values into contours of 3 and 2 points; the literal null reads as a null path, and absent
    // keys as 0 or 0.0.
    assertEquals(0, xBubbleTracerParamsRW.readParams(f.toString(), p));
    assertNull(p[0]);
    assertArrayEquals(new int[][] {{1, 50}, {2, 60}, {30, 5}, {40, 6}}, (int[][]) p[4]);
    assertArrayEquals(new int[][][] {{{1, 6}, {2, 7}, {3, 8}}, {{4, 9}, {5, 10}}}, (int[][][]) p[20]);
    assertEquals(0, (Integer) p[5]);
    assertEquals(0.0, (Double) p[1]);
    // saved again after all contours were deleted: they do not come back
    assertEquals(0, xBubbleTracerParamsRW.writeParams(f.toString(), null, 1, 1, 1, null, 0, 100, 0, 0, 0, 0, 0,
        100, 0.05, 0.15, 10, 3, 5, 1.5, null, null));
    assertEquals(0, xBubbleTracerParamsRW.readParams(f.toString(), p));
    assertNull(p[20]);
  }

  @Test
  void nameWithoutDotKeepsTheKeysOfItsTxtFile(@TempDir Path dir) throws Exception {
    Path f = Files.writeString(dir.resolve("params.txt"), "myKey = kept\n");
    // The name has no extension, so the write goes to params.txt and the unrelated key already in
    // it survives.
    assertEquals(0, xBubbleTracerParamsRW.writeParams(dir.resolve("params").toString(), null, 1, 1, 1, null, 0,
        100, 0, 0, 0, 0, 0, 100, 0.05, 0.15, 10, 3, 5, 1.5, null, null));
    assertTrue(Files.readString(f).matches("(?s).*\nmyKey += kept\n.*"), Files.readString(f));
  }

  @Test
  void growsFromEdgePixelsAboveAVoid() {
    // a dark bar one row high; the Canny edge lies in the row above it
    int[] ima = new int[100], canny = new int[100];
    java.util.Arrays.fill(ima, 200);
    // Dark pixels fill row 5, indices 52..57; the Canny edge flags fill row 4, indices 42..47.
    for (int x = 2; x < 8; x++) {
      ima[x + 50] = 10;
      canny[x + 40] = 1;
    }
    boolean[] msk = new xBubbleDetectorCanny(10, 10, ima, 0, 0, 0, 0, 0, 100, 0.05, 0.15, 10, 3, 5, 1.5, false,
        false, null, null).conreggro1uoAll2(10, 10, 8, 0, 100, -1, 0, 100, 1, ima, canny, false, null);
    // Growth starts at the edge pixels, yet the mask holds only the dark row 5, columns 2..7; the
    // edge row itself stays unmarked.
    for (int i = 0; i < 100; i++) assertEquals(i / 10 == 5 && i % 10 >= 2 && i % 10 < 8, msk[i], "pixel " + i);
  }

  @Test
  void poresCutByTheBorderAreLeftOutOfTheMean() {
    // a 3 x 3 pore in the corner and a 5 x 5 pore inside, border treatment 1
    int[] lbl = new int[400];
    for (int y = 0; y < 3; y++) for (int x = 0; x < 3; x++) lbl[x + y * 20] = 1;
    for (int y = 10; y < 15; y++) for (int x = 10; x < 15; x++) lbl[x + y * 20] = 2;
    // Border treatment 1 leaves out the corner pore that touches the image border, so only the 5 x
    // 5 pore of area 25 counts.
    Object[] r = xPsdCalc.calcClassPSD2D(20, 20, lbl, 2, 1, 1, 1, 1);
    // Its equivalent radius sqrt(25 / pi), about 2.821, is the mean; a single pore gives deviation
    // 0 in r[4].
    assertEquals(Math.sqrt(25 / Math.PI), (Double) r[3], 1e-9);
    assertEquals(0.0, (Double) r[4], 1e-9);
  }

  /**
   * True if a showing Frame has exactly this title.
   */
  static boolean showing(String title) {
    for (Window w : Window.getWindows())
      if (w.isShowing() && w instanceof Frame && title.equals(((Frame) w).getTitle())) return true;
    return false;
  }

  @Test
  void selfTestMainsShowTheDetectedMask(@TempDir Path dir) throws Exception {
    // the test image where the mains look for it: HOME/Bilder/...
    Path img = dir.resolve("Bilder/ConcreteColors/05-01-07, SB-2 2d/16SB2.2_34_2d_poreGrayCut2.tif");
    // The mains read their image from this path under HOME, so the synthetic concrete is saved
    // there as an 8-bit TIFF.
    Files.createDirectories(img.getParent());
    int[] ima = concrete();
    ByteProcessor bp = new ByteProcessor(MX, MY);
    for (int i = 0; i < ima.length; i++) bp.set(i, ima[i]);
    assertTrue(new FileSaver(new ImagePlus("concrete", bp)).saveAsTiff(img.toString()));
    String home = System.getProperty("HOME");
    // HOME points at the temp folder with a trailing slash; the finally block restores the old
    // value, or clears it if there was none.
    System.setProperty("HOME", dir + "/");
    try {
      xBubbleDetectorThres.main(new String[0]);
      assertTrue(showing("Bubble mask"));
      // Closes the threshold main's window so the second check can only pass on the Canny main's
      // own window.
      closeDisplays();
      xBubbleDetectorCanny.main(new String[0]);
      assertTrue(showing("Bubble mask"));
    } finally {
      if (home == null) System.clearProperty("HOME");
      else System.setProperty("HOME", home);
    }
  }
}
