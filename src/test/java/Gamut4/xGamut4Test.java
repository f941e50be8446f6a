/*
 * Checks xGamut4 on small files in a temporary folder: readPoly turns a gamut text file into a
 * ring of linked xPoly points, and gamutMap writes no result image when one of its gamut files is
 * missing.
 */
package Gamut4;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import xjava.xDiverse.Gamut.xPoly;

class xGamut4Test {

  @Test
  void readsAGamutFileEndingInABlankLine(@TempDir Path dir) throws Exception {
    // Three points, one with a tab between its values, then a trailing blank line; the blank line
    // must not become a fourth point, which the ring check at the end would catch.
    Path f = Files.writeString(dir.resolve("gamut.txt"), "50 10 0\n50\t0 10\n50 -10 0\n\n");
    xGamut4 g = new xGamut4(null, null, null, null, 0, 100, 0, 100, new javax.swing.JTextArea());
    xPoly p = g.readPoly(f.toString());
    assertEquals(10.0, p.aa);
    assertEquals(10.0, p.next.bb);
    assertEquals(-10.0, p.next.next.aa);
    // The third point's next is the first point again, so the list is closed into a ring of three.
    assertEquals(p, p.next.next.next);
  }

  @Test
  void writesNoResultWhenAGamutFileIsMissing(@TempDir Path dir) throws Exception {
    Path img = dir.resolve("in.png"), res = dir.resolve("out.png");
    ImageIO.write(new BufferedImage(2, 1, BufferedImage.TYPE_INT_RGB), "png", img.toFile());
    Path gam = Files.writeString(dir.resolve("gamut.txt"), "50 0 -60\n50 -60 0\n50 0 60\n50 60 0\n");
    // The first gamut path names a file that does not exist; the second gamut file and the input
    // image are real.
    new xGamut4(dir + "/none.txt", gam.toString(), img.toString(), res.toString(), 0, 100, 0, 100,
        new javax.swing.JTextArea()).gamutMap();
    assertFalse(Files.exists(res));
  }
}
