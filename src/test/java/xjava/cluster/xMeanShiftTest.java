/*
 * Feeds an RGB stripe image and small grey arrays to the mean-shift classes. Command-line runs of
 * xMeanShift and xMeanShiftFB must give each stripe one label, and their outputs must be
 * identical. meanShiftImage and meanShiftImages of xMeanShift, xMeanShiftFB and xMeanShiftRevF
 * must print each centre beside its own pixel count, read back by a regex. A pixel set to 0 must
 * leave the other labels of xMeanShift, xMeanShiftF and xMeanShiftRevF intact.
 */
package xjava.cluster;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import xjava.file.xImageVolIO;

class xMeanShiftTest {

  // 30x10 image: red, green and blue stripes of 10 columns, with a little noise
  static String stripes(Path dir, int w, int h) {
    int[] pix = new int[w * h];
    // The fixed seed makes the image the same on every call and every run, so the expected stripes
    // never change.
    Random r = new Random(3);
    Color[] base = {new Color(200, 30, 30), new Color(30, 200, 30), new Color(30, 30, 200)};
    for (int i = 0; i < pix.length; i++) {
      // The stripe index comes from the column: columns 0-9, 10-19 and 20-29 give 0, 1 and 2.
      Color c = base[(i % w) / 10];
      pix[i] = new Color(c.getRed() + r.nextInt(20), c.getGreen() + r.nextInt(20), c.getBlue() + r.nextInt(20)).getRGB();
    }
    String in = dir.resolve("stripes.tif").toString();
    xImageVolIO.writeRgbIma(in, pix, w, h);
    return in;
  }

  @Test
  void groupsAnRgbImageIntoItsColourRegions(@TempDir Path dir) {
    int w = 30, h = 10;
    String in = stripes(dir, w, h), out = dir.resolve("clustered.tif").toString();
    xMeanShift.main(new String[] {"-i", in, "-o", out, "-b", "40"});

    int[] res = xImageVolIO.readIma(out)[0];
    // The first pixel of each stripe serves as its reference label, because the label values
    // themselves are not asserted.
    int[] stripe = {res[0], res[10], res[20]};
    for (int i = 0; i < res.length; i++) assertEquals(stripe[(i % w) / 10], res[i], "pixel " + i);
    assertNotEquals(stripe[0], stripe[1]);
    assertNotEquals(stripe[1], stripe[2]);
    assertNotEquals(stripe[0], stripe[2]);
  }

  @Test
  void bigArrayVariantGivesTheSameClusters(@TempDir Path dir) {
    String in = stripes(dir, 30, 10);
    String out = dir.resolve("plain.tif").toString(), outFB = dir.resolve("big.tif").toString();
    xMeanShift.main(new String[] {"-i", in, "-o", out, "-b", "40"});
    xMeanShiftFB.main(new String[] {"-i", in, "-o", outFB, "-b", "40"});
    // The whole pixel arrays are compared, so the two variants must agree on the label values
    // themselves, not only on the grouping.
    assertArrayEquals(xImageVolIO.readIma(out)[0], xImageVolIO.readIma(outFB)[0]);
  }

  /** Verbose output: each centre stands beside the pixel count of its own cluster. */
  @Test
  void verboseCentresMatchTheirClusters() {
    int[] pix = new int[40];
    // Thirty pixels at 200 and ten at 50, so the expected counts are 30 and 10.
    for (int i = 0; i < pix.length; i++) pix[i] = i < 30 ? 200 : 50;
    PrintStream old = System.out;
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    System.setOut(new PrintStream(buf, true));
    try {
      // Six calls, each expected to print two cluster lines while System.out is captured.
      xMeanShift.meanShiftImage(pix, false, 20, -1, 1, true);
      xMeanShift.meanShiftImages(new int[][] {pix}, 20, -1, 1, true);
      xMeanShiftFB.meanShiftImage(pix, false, 20, -1, 1, true);
      xMeanShiftFB.meanShiftImages(new int[][] {pix}, 20, -1, 1, true);
      xMeanShiftRevF.meanShiftImage(pix, false, 20, -1, 1, true);
      xMeanShiftRevF.meanShiftImages(new int[][] {pix}, 20, -1, 1, true);
    } finally {
      System.setOut(old);
    }
    // The groups capture the cluster number, the centre value and the pixel count.
    Matcher m = Pattern.compile("cluster No\\.: (\\d) +center: +([\\d.]+) +# pixels: (\\d+)").matcher(buf.toString());
    int n = 0;
    for (; m.find(); n++) {
      // Even matches, the first line of each call, must show centre 50 with 10 pixels; odd matches
      // must show 200 with 30. So each call lists the 50 cluster first.
      assertEquals(n % 2 == 0 ? 50 : 200, Double.parseDouble(m.group(2)), buf.toString());
      assertEquals(n % 2 == 0 ? "10" : "30", m.group(3), buf.toString());
    }
    // 12 = 6 calls times 2 clusters each.
    assertEquals(12, n, buf.toString());
  }

  /** A masked pixel (value 0) takes no part: the others keep the labels of their own values. */
  @Test
  void maskedPixelLeavesTheLabelsOfTheOthersInPlace() {
    int[] pix = new int[40];
    for (int i = 0; i < pix.length; i++) pix[i] = i < 30 ? 200 : 50;
    pix[0] = 0;
    // Here the fourth argument is 0, where the verbose test above passes -1.
    int[][] res = {xMeanShift.meanShiftImage(pix, false, 20, 0, 1, false),
        xMeanShiftF.meanShiftImage(pix, false, 20, 0, 1, false),
        xMeanShiftRevF.meanShiftImage(pix, false, 20, 0, 1, false)};
    for (int[] r : res) {
      // Pixel 0's own label is not checked. Pixels 1 and 30 act as the references for the 200 and
      // 50 regions.
      for (int i = 1; i < 30; i++) assertEquals(r[1], r[i], "pixel " + i);
      for (int i = 30; i < 40; i++) assertEquals(r[30], r[i], "pixel " + i);
      assertNotEquals(r[1], r[30]);
    }
  }
}
