/*
 * Runs xGamut4.gamutMap with one input file missing and checks how the failure shows. A missing
 * pixel file gives a message in the text area, and a missing gamut file gives no result file.
 */
package xjava.xDiverse.Gamut;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;

import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;
import javax.swing.JTextArea;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class xGamut4Test {

  @Test
  void missingPixelFileIsReported(@TempDir Path dir) throws Exception {
    // The same four-line file serves as both gamut files, so only the pixel file is absent.
    String src = Files.writeString(dir.resolve("src.txt"), "50 80 -80\n50 -80 -80\n50 -80 80\n50 80 80\n").toString();
    String pix = dir.resolve("missing.txt").toString();
    JTextArea area = new JTextArea();
    // The message is expected in the JTextArea passed to the constructor, naming the full path of
    // the missing file.
    new xGamut4(src, src, pix, dir.resolve("res.txt").toString(), 0.52, 90.46, 25, 80, area).gamutMap();
    assertTrue(area.getText().contains("File " + pix + " not found"));
  }

  @Test
  void missingGamutFileWritesNoResult(@TempDir Path dir) throws Exception {
    String des = Files.writeString(dir.resolve("des.txt"), "50 80 -80\n50 -80 -80\n50 -80 80\n50 80 80\n").toString();
    Path img = dir.resolve("in.png"), res = dir.resolve("out.png");
    ImageIO.write(new BufferedImage(2, 1, BufferedImage.TYPE_INT_RGB), "png", img.toFile());
    // The image and the second file exist, so the missing output can only come from the absent
    // first file.
    new xGamut4(dir + "/none.txt", des, img.toString(), res.toString(), 0.52, 90.46, 25, 80, new JTextArea()).gamutMap();
    assertFalse(Files.exists(res));
  }
}
