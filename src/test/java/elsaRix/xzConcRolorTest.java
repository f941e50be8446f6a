/*
 * Tests the colour evaluation without its window. xConcRolorParamsRW writes and reads a parameter
 * file into a 12-slot array, and those slots feed both the xLchCalc constructor and calcLchEval.
 * calcLchEval's result is read as res[0], the mean and deviation colours, and res[1], the colour
 * differences. Further cases cover a gap between two rectangles, black-only rectangles, hue
 * averaging across 0 degrees with and without the filters, and the parameter file's round trip,
 * defaults and error codes; open windows are disposed after each test.
 */
package elsaRix;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import xjava.colorimetry.xColorimetry;

/**
 * The colour evaluation as xzConcRolor runs it: the parameter file read back in xzConcRolor's
 * slot order, then xLchCalc on the ROI rectangles of an image.
 */
class xzConcRolorTest {

  @AfterEach
  void closeDisplays() {
    for (Window w : Window.getWindows()) w.dispose();
  }

  @Test
  void evaluatesTheColourInsideTheRoiRectangles(@TempDir Path dir) throws Exception {
    // left half one concrete colour, right half a darker one
    BufferedImage img = new BufferedImage(80, 40, BufferedImage.TYPE_INT_RGB);
    // Pixels with x below 40 get the first colour, the rest the second.
    for (int y = 0; y < 40; y++)
      for (int x = 0; x < 80; x++) img.setRGB(x, y, x < 40 ? 0xb4a890 : 0x5a5448);
    File ima = dir.resolve("wall.png").toFile();
    ImageIO.write(img, "png", ima);
    String param = dir.resolve("wall.txt").toString();
    // The rectangle spans x and y 5..30, so it lies inside the left half; both filter values are
    // -1, as in the plain runs below.
    assertEquals(0, xConcRolorParamsRW.writeParams(param, ima.getPath(), null, null, 0.1, 0.1, "sRGB", "D65",
        -1, -1, new int[][] {{5}, {5}, {30}, {30}}, null, null));
    Object[] obj = new Object[12];
    assertEquals(0, xConcRolorParamsRW.readParams(param, obj));

    xLchCalc calc = new xLchCalc((String) obj[0], (String) obj[1], dir.resolve("wallStat.txt").toString(),
        (int[][]) obj[9], (String) obj[5], (String) obj[6], (Double) obj[7], (Double) obj[8], null, null, null);
    Object[] res = calc.calcLchEval((String) obj[0], (String) obj[1], (int[][]) obj[9], (String) obj[5],
        (String) obj[6], (Double) obj[7], (Double) obj[8]);
    xColorimetry[] meanStd = (xColorimetry[]) res[0];
    double[][] dE = (double[][]) res[1];
    // one colour inside the rectangle: no spread, mean L* of that colour
    assertEquals(0.0, meanStd[1].get(0), 1e-9);
    assertEquals(0.0, dE[0][0], 1e-9);
    double l = meanStd[0].get(0);
    assertTrue(l > 60 && l < 75, "L* " + l);

    // a rectangle over both halves takes both colours
    Object[] both = calc.calcLchEval(ima.getPath(), null, new int[][] {{20}, {5}, {60}, {30}}, "sRGB", "D65", -1, -1);
    assertTrue(((xColorimetry[]) both[0])[1].get(0) > 10);
    assertTrue(((double[][]) both[1])[0][0] > 10);
  }

  /** Two rectangles with a gap between them: the pixels of the gap are null colours. */
  @Test
  void evaluatesTwoRoiRectanglesWithAGap(@TempDir Path dir) throws Exception {
    BufferedImage img = new BufferedImage(80, 40, BufferedImage.TYPE_INT_RGB);
    // Three bands: x 0..29, 30..49 and 50..79.
    for (int y = 0; y < 40; y++)
      for (int x = 0; x < 80; x++) img.setRGB(x, y, x < 30 ? 0xc83c28 : x < 50 ? 0x808080 : 0xb49628);
    File ima = dir.resolve("patches.png").toFile();
    ImageIO.write(img, "png", ima);
    xLchCalc calc = new xLchCalc(ima.getPath(), null, dir.resolve("patchesStat.txt").toString(),
        null, "sRGB", "D65", -1, -1, null, null, null);
    // Two rectangles, x 5..25 and 55..75, both at y 5..30; the middle band x 30..49 lies outside
    // both.
    Object[] res = calc.calcLchEval(ima.getPath(), null, new int[][] {{5, 55}, {5, 5}, {25, 75}, {30, 30}},
        "sRGB", "D65", -1, -1);
    xColorimetry mean = ((xColorimetry[]) res[0])[0];
    // L*, C* and h expected from the two outer bands alone, with none of the middle band's colour
    // mixed in.
    assertEquals(54.80, mean.get(0), 0.01);
    assertEquals(63.70, mean.get(1), 0.01);
    assertEquals(64.24, mean.get(2), 0.01);
    assertEquals(30.05, ((double[][]) res[1])[0][0], 0.01);
    // the low filter's background means leave out the gap
    Object[] low = calc.calcLchEval(ima.getPath(), null, new int[][] {{5, 55}, {5, 5}, {25, 75}, {30, 30}},
        "sRGB", "D65", -1, 2);
    assertEquals(54.80, ((xColorimetry[]) low[0])[0].get(0), 0.5);

    // a rectangle over black pixels only: no colour to average
    BufferedImage black = new BufferedImage(20, 20, BufferedImage.TYPE_INT_RGB);
    File dark = dir.resolve("black.png").toFile();
    ImageIO.write(black, "png", dark);
    // An all-black image gives no colour to average, so both the mean and the difference come back
    // as -1.
    Object[] none = calc.calcLchEval(dark.getPath(), null, new int[][] {{2}, {2}, {15}, {15}}, "sRGB", "D65", -1, -1);
    assertEquals(-1.0, ((xColorimetry[]) none[0])[0].get(0));
    assertEquals(-1.0, ((double[][]) none[1])[0][0]);
  }

  /** Red pixels with hues on both sides of 0/360 degrees (355 and 5): their mean hue is near 0. */
  @Test
  void averagesHuesAcrossZeroAsAngles(@TempDir Path dir) throws Exception {
    BufferedImage img = new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB);
    for (int y = 0; y < 20; y++)
      for (int x = 0; x < 40; x++) img.setRGB(x, y, x < 20 ? 0xc82878 : 0xc82864);
    File ima = dir.resolve("red.png").toFile();
    ImageIO.write(img, "png", ima);
    xLchCalc calc = new xLchCalc(ima.getPath(), null, dir.resolve("redStat.txt").toString(),
        null, "sRGB", "D65", -1, -1, null, null, null);
    Object[] res = calc.calcLchEval(ima.getPath(), null, new int[][] {{2}, {2}, {37}, {17}}, "sRGB", "D65", -1, -1);
    xColorimetry[] meanStd = (xColorimetry[]) res[0];
    // IEEEremainder maps the hue into -180..180, so 359.9 and 0.1 both pass as near 0; a plain
    // average of 355 and 5 would be 180.
    assertEquals(0.0, Math.IEEEremainder(meanStd[0].get(2), 360.), 1.);
    // A hue deviation of about 5 degrees, half the 10 degrees between the two hues.
    assertEquals(5.0, meanStd[1].get(2), 0.5);
    assertTrue(((double[][]) res[1])[0][0] < 10);
    // the Gauss filters take the hue as an angle too
    Object[] high = calc.calcLchEval(ima.getPath(), null, new int[][] {{2}, {2}, {37}, {17}}, "sRGB", "D65", 1, -1);
    assertTrue(((xColorimetry[]) high[0])[1].get(2) < 10);
    Object[] low = calc.calcLchEval(ima.getPath(), null, new int[][] {{2}, {2}, {37}, {17}}, "sRGB", "D65", -1, 2);
    assertEquals(0.0, Math.IEEEremainder(((xColorimetry[]) low[0])[0].get(2), 360.), 1.);
  }

  @Test
  void parameterFileRoundTripAndRules(@TempDir Path dir) throws Exception {
    String param = dir.resolve("p.txt").toString();
    // The file already holds an unrelated key, which the write must keep, and a white rectangle
    // key numbered 0003, which it must drop.
    Files.writeString(Path.of(param), "someOtherKey = kept\nconRectsWhite0003 = (1, 1, 9, 9)\n");
    int[][] roi = {{1, 50}, {2, 60}, {30, 5}, {40, 6}};
    int[][] white = {{3}, {4}, {13}, {14}};
    assertEquals(0, xConcRolorParamsRW.writeParams(param, "C:\\img\\roi.tif", "w.tif", null, 0.5, 0.25,
        "AdobeRGB", "D50", 1.5, -1, roi, white, null));
    Object[] obj = new Object[12];
    assertEquals(0, xConcRolorParamsRW.readParams(param, obj));
    // The backslashes of the written path come back as forward slashes.
    assertEquals("C:/img/roi.tif", obj[0]);
    assertEquals("w.tif", obj[1]);
    assertNull(obj[2]);
    assertEquals(0.5, (Double) obj[3]);
    assertEquals(0.25, (Double) obj[4]);
    assertEquals("AdobeRGB", obj[5]);
    assertEquals("D50", obj[6]);
    assertEquals(1.5, (Double) obj[7]);
    assertEquals(-1.0, (Double) obj[8]);
    assertArrayEquals(roi, (int[][]) obj[9]);
    assertArrayEquals(white, (int[][]) obj[10]);
    assertNull(obj[11]);
    String txt = Files.readString(Path.of(param));
    // The written file opens with a header comment line.
    assertTrue(txt.startsWith("#xzConcRolor data"));
    assertTrue(txt.contains("someOtherKey"), txt);
    assertTrue(!txt.contains("conRectsWhite0003"), txt);

    // a file without these keys gives the values xzConcRolor starts with; a short array takes the
    // leading slots only
    Object[] dflt = new Object[9];
    Files.writeString(dir.resolve("empty.txt"), "#nothing\n");
    assertEquals(0, xConcRolorParamsRW.readParams(dir.resolve("empty.txt").toString(), dflt));
    // Defaults: no paths, 1.0 in slots 3 and 4, sRGB, D65, and -1.0 in both filter slots.
    assertArrayEquals(new Object[] {null, null, null, 1.0, 1.0, "sRGB", "D65", -1.0, -1.0}, dflt);

    Files.writeString(dir.resolve("bad.txt"), "conDx = one\n");
    // A number key holding text gives -2; a missing file gives -1, as does writing to an empty
    // path.
    assertEquals(-2, xConcRolorParamsRW.readParams(dir.resolve("bad.txt").toString(), obj));
    assertEquals(-1, xConcRolorParamsRW.readParams(dir.resolve("none.txt").toString(), obj));
    assertEquals(-1, xConcRolorParamsRW.writeParams("", null, null, null, 1, 1, "sRGB", "D65", -1, -1, null, null, null));
  }
}
