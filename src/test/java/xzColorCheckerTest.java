/*
 * Tests the colour checker on synthetic charts. chart draws six patches on dark grey, shifted by
 * an offset. rectFile writes a properties file with a template entry and one test entry: corners,
 * patch rectangles and D50 reference XYZ values. values pulls dE numbers from the result text. The
 * tests run the evaluation, read an entry under a marker with scaling, build a mask and save it,
 * and delete test images through the frame's buttons, whose private fields are read by reflection.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import xjava.colorimetry.xChromRGB;
import xjava.colorimetry.xColorimetry;

/**
 * The colour checker evaluation: the patches marked on a template chart are found on a test photo
 * of the same chart, shifted by the offset of its four corner marks, and compared by dE.
 */
class xzColorCheckerTest {

  /**
   * Patch colours in sRGB for patches 0..5.
   */
  static final int[] COLS = {0x735244, 0xc29682, 0x627a9d, 0x576c43, 0x8580b1, 0x67bdaa};
  /**
   * The template's corner marks; the test entry adds the shift to each of them.
   */
  static final int[][] CORNERS = {{10, 8}, {230, 8}, {230, 112}, {10, 112}};

  /** Six 30 x 30 patches in a row on dark grey, moved by (dx, dy); patch 'odd' gets 'oddCol'. */
  static File chart(Path dir, String name, int dx, int dy, int odd, int oddCol) throws Exception {
    BufferedImage img = new BufferedImage(240, 120, BufferedImage.TYPE_INT_RGB);
    for (int y = 0; y < 120; y++)
      for (int x = 0; x < 240; x++) {
        int c = 0x1e1e1e;
        // Patch k spans x = dx + 15 + 36k and is 30 wide, leaving gaps of 6; e.g. x = 60 with dx =
        // 0 gives k = 1 and (60 - 15) % 36 = 9 < 30, so it lies inside patch 1.
        int k = (x - dx - 15) / 36;
        // Integer division truncates toward zero, so without the check x - dx >= 15, pixels just
        // left of patch 0 would count as k = 0; rows 45..74 hold the patches.
        if (x - dx >= 15 && k < 6 && (x - dx - 15) % 36 < 30 && y - dy >= 45 && y - dy < 75) c = k == odd ? oddCol : COLS[k];
        img.setRGB(x, y, c);
      }
    File f = dir.resolve(name).toFile();
    ImageIO.write(img, "png", f);
    return f;
  }

  static String rectFile(Path dir, File tmpl, File test, int dx, int dy) throws Exception {
    Properties p = new Properties();
    p.setProperty("TemplateImageFileName", tmpl.getPath());
    p.setProperty("TemplateImageRGB", "sRGB IEC61966 2 1");
    p.setProperty("TemplateDimensionX", "240");
    p.setProperty("TemplateDimensionY", "120");
    p.setProperty("TemplateCornerCount", "4");
    p.setProperty("Test0000ImageFileName", test.getPath());
    p.setProperty("Test0000ImageRGB", "sRGB IEC61966 2 1");
    p.setProperty("Test0000DimensionX", "240");
    p.setProperty("Test0000DimensionY", "120");
    p.setProperty("Test0000CornerCount", "4");
    for (int i = 0; i < 4; i++) {
      p.setProperty("TemplateCornerX" + i, "" + CORNERS[i][0]);
      p.setProperty("TemplateCornerY" + i, "" + CORNERS[i][1]);
      p.setProperty("Test0000CornerX" + i, "" + (CORNERS[i][0] + dx));
      p.setProperty("Test0000CornerY" + i, "" + (CORNERS[i][1] + dy));
    }
    p.setProperty("TemplateRectangleCount", "6");
    for (int k = 0; k < 6; k++) {
      String n = String.format("%04d", k);
      // Rectangle k spans 20 + 36k..39 + 36k by 50..69, five pixels inside the patch's 15 +
      // 36k..44 + 36k by 45..74, so it stays inside the patch.
      p.setProperty("TemplateTopLeftX" + n, "" + (20 + 36 * k));
      p.setProperty("TemplateTopLeftY" + n, "50");
      p.setProperty("TemplateBottomRightX" + n, "" + (39 + 36 * k));
      p.setProperty("TemplateBottomRightY" + n, "69");
      // reference values of a chart are given for D50
      xColorimetry xyz = new xColorimetry(new java.awt.Color(COLS[k])).sRGB2XYZ()
          .bradford(xColorimetry.XYZillumCIE("D65"), xColorimetry.XYZillumCIE("D50"));
      p.setProperty("TemplateColorX" + n, "" + xyz.get(0));
      p.setProperty("TemplateColorY" + n, "" + xyz.get(1));
      p.setProperty("TemplateColorZ" + n, "" + xyz.get(2));
    }
    String name = dir.resolve("rects.txt").toString();
    try (FileOutputStream out = new FileOutputStream(name)) {
      p.store(out, "xColorChecker rectangles");
    }
    return name;
  }

  /**
   * Picks the number after dE: from each line that starts with label, spaces and an index, keeping
   * the file's order.
   */
  static List<Double> values(String txt, String label) {
    List<Double> v = new ArrayList<>();
    for (String l : txt.split("\n"))
      if (l.matches(label + " +\\d+ dE: .*")) v.add(Double.parseDouble(l.substring(l.indexOf("dE:") + 3).trim()));
    return v;
  }

  @Test
  void findsThePatchesOfAShiftedTestChart(@TempDir Path dir) throws Exception {
    // odd = -1 matches no patch, so the template shows all six COLS colours.
    File tmpl = chart(dir, "template.png", 0, 0, -1, 0);
    // the test photo is shifted by (7, 4) and its fourth patch is another colour
    File test = chart(dir, "test.png", 7, 4, 3, 0x2050d0);
    // The test corners are moved by the same (7, 4) as the photo, so the corner offset maps each
    // rectangle onto its shifted patch.
    String rects = rectFile(dir, tmpl, test, 7, 4);
    String res = dir.resolve("result.txt").toString();
    xzColorChecker.eva(rects, "D50", new String[] {"sRGB IEC61966 2 1"},
        new xChromRGB[] {xColorimetry.sRGB_IEC61966_2_1}, res, false, null);
    String txt = Files.readString(Path.of(res));
    List<Double> dE = values(txt, "Template rectangle"), dEc = values(txt, "Correct rectangle");
    assertEquals(6, dE.size(), txt);
    for (int k = 0; k < 6; k++) {
      if (k == 3) {
        // Only the recoloured patch 3 is far from its reference; every other patch must match
        // exactly.
        assertTrue(dE.get(k) > 20, txt);
        assertTrue(dEc.get(k) > 20, txt);
      } else {
        assertEquals(0.0, dE.get(k), 1e-6, txt);
        assertEquals(0.0, dEc.get(k), 1e-6, txt);
      }
    }
  }

  @Test
  void rectangleFileIsReadUnderTheMarkerAndScaled(@TempDir Path dir) throws Exception {
    File tmpl = chart(dir, "template.png", 0, 0, -1, 0);
    String rects = rectFile(dir, tmpl, tmpl, 0, 0);
    xColorChecker cc = new xColorChecker();
    cc.setMarker("Template");
    Properties p = cc.readRectangleFile(rects, 0.5);
    assertEquals(tmpl.getPath(), cc.getImageFilnam());
    assertEquals("sRGB IEC61966 2 1", cc.getRGB());
    int[][] r = cc.getRectangles();
    // 0.5 * 39 = 19.5 rounds to the even 20, 0.5 * 69 = 34.5 to 34
    assertArrayEquals(new int[] {10, 25, 20, 34}, new int[] {r[0][0], r[1][0], r[2][0], r[3][0]});
    // Rows of r are coordinates and columns are rectangles; for patch 1, 56 * 0.5 = 28, 50 * 0.5 =
    // 25, and 75 * 0.5 = 37.5 rounds to the even 38.
    assertArrayEquals(new int[] {28, 25, 38, 34}, new int[] {r[0][1], r[1][1], r[2][1], r[3][1]});
    assertEquals("6", p.getProperty("TemplateRectangleCount"));
    cc.dispose();
    // a test entry is read under its own marker
    cc = new xColorChecker();
    cc.setMarker("Test0000");
    cc.readRectangleFile(rects, 1.0);
    assertEquals(tmpl.getPath(), cc.getImageFilnam());
    // The dimensions come from the Test0000 keys, not the template's.
    assertArrayEquals(new int[] {240, 120}, cc.getImageDims());
    cc.dispose();
  }

  @Test
  void maskStaysInTheImageAndASavedFileReadsBack(@TempDir Path dir) throws Exception {
    File img = chart(dir, "template.png", 0, 0, -1, 0);
    Properties p = new Properties();
    p.setProperty("ImageFileName", img.getPath());
    p.setProperty("CornerCount", "0");
    // a rectangle narrower than MINSIZE and one reaching past the bottom right corner
    p.setProperty("RectangleCount", "2");
    // The first rectangle is only 3 pixels wide; the second runs past the 240 x 120 image.
    int[][] r = {{5, 5, 8, 20}, {230, 110, 250, 130}};
    for (int k = 0; k < 2; k++) {
      String n = String.format("%04d", k);
      p.setProperty("TopLeftX" + n, "" + r[k][0]);
      p.setProperty("TopLeftY" + n, "" + r[k][1]);
      p.setProperty("BottomRightX" + n, "" + r[k][2]);
      p.setProperty("BottomRightY" + n, "" + r[k][3]);
      p.setProperty("ColorX" + n, "1.0");
      p.setProperty("ColorY" + n, "2.0");
      p.setProperty("ColorZ" + n, "3.0");
    }
    String rects = dir.resolve("rects.txt").toString();
    xColorChecker.writeParameters(p, rects);
    xColorChecker cc = new xColorChecker();
    try {
      cc.editRectangles(img.getPath(), rects);
      boolean[][] mask = cc.getMask();
      // The mask is indexed [y][x]. The second rectangle is clipped to (239, 119) and starts at
      // row 110, so row 109 stays clear.
      assertTrue(mask[119][239] && mask[110][230] && !mask[109][230]);
      // saving drops the narrow rectangle; the file read again holds the other one
      cc.storeRectangles(cc.rects);
    } finally {
      cc.dispose();
    }
    xColorChecker back = new xColorChecker();
    Properties q = back.readRectangleFile(rects, 1.0);
    assertEquals("1", q.getProperty("RectangleCount"));
    assertEquals(230, back.getRectangles()[0][0]);
    back.dispose();
  }

  /**
   * Reads a private field of the frame by reflection.
   */
  static Object field(xzColorChecker f, String name) throws Exception {
    Field fd = xzColorChecker.class.getDeclaredField(name);
    fd.setAccessible(true);
    return fd.get(f);
  }

  /** Deleting the first of three test images moves the corners of the second and third down by one. */
  @Test
  void deletingATestImageKeepsTheOthersCorners(@TempDir Path dir) throws Exception {
    assumeFalse(GraphicsEnvironment.isHeadless());
    File tmpl = chart(dir, "template.png", 0, 0, -1, 0);
    String rects = rectFile(dir, tmpl, tmpl, 0, 0);
    Properties p = new Properties();
    try (FileInputStream in = new FileInputStream(rects)) {
      p.load(in);
    }
    // Copies the test entry's keys to Test0000..Test0002; CornerX0 is left out here and set below
    // to 10, 20 and 30 so each entry can be told apart.
    for (int t = 0; t < 3; t++)
      for (String k : new String[] {"ImageFileName", "ImageRGB", "DimensionX", "DimensionY", "CornerCount", "CornerX1",
          "CornerX2", "CornerX3", "CornerY0", "CornerY1", "CornerY2", "CornerY3"})
        p.setProperty("Test000" + t + k, p.getProperty("Test0000" + k));
    for (int t = 0; t < 3; t++) {
      p.setProperty("Test000" + t + "RectangleCount", "6");
      p.setProperty("Test000" + t + "CornerX0", "" + (10 * t + 10));
    }
    xColorChecker.writeParameters(p, rects);
    xzColorChecker f = new xzColorChecker();
    try {
      // Hands the rectangle file to the frame's file action, which loads it into the frame.
      f.new xTempfileActio((JLabel) field(f, "jLabel1")).doAction(new File(rects));
      ((JComboBox) field(f, "jCombo0")).setSelectedIndex(0);
      ((JButton) field(f, "jButton5")).doClick();
      Properties q = xColorChecker.readParameterFile(rects);
      // The former entries 1 and 2 are now 0000 and 0001 and keep their corners 20 and 30.
      assertEquals("20", q.getProperty("Test0000CornerX0"));
      assertEquals("30", q.getProperty("Test0001CornerX0"));
      assertNull(q.getProperty("Test0002CornerX0"));
      // with no test image left, Edit Borders has nothing to edit
      ((JButton) field(f, "jButton5")).doClick();
      ((JButton) field(f, "jButton5")).doClick();
      // After three deletions no test image is left.
      assertFalse(((JButton) field(f, "jButton6")).isEnabled());
    } finally {
      f.dispose();
    }
  }
}
