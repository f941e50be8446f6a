package xjava.xDiverse.Gamut;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import Gamut4.xActio;

class xGamut4Frame1Test {

  /**
   * The window maps a pixel file: source gamut a square of half side 80 round the grey axis, target
   * one of 40 (corners in falling hue order); the pixel L 50, u 40, v 0 keeps its hue, its chroma
   * 40 goes to 0.5*40*(2 - 0.5 - 0.5*40/80) = 25 and L is mapped linearly from 0.52..90.46 to
   * 25..80.
   */
  @Test
  void mapsThePixelsOfATextFile(@TempDir Path dir) throws Exception {
    assumeFalse(GraphicsEnvironment.isHeadless());
    File src = Files.writeString(dir.resolve("src.txt"), "50 80 -80\n50 -80 -80\n50 -80 80\n50 80 80\n").toFile();
    File des = Files.writeString(dir.resolve("des.txt"), "50 40 -40\n50 -40 -40\n50 -40 40\n50 40 40\n").toFile();
    File pix = Files.writeString(dir.resolve("pix.txt"), "p1 50 40 0\n").toFile();
    File res = dir.resolve("res.txt").toFile();

    xGamut4Frame1 f = new xGamut4Frame1();
    try {
      // Sets the pixel file as if it had been picked for text field 3.
      xActio chosen = new xActio(f);
      chosen.setTextField(3);
      chosen.doAction(pix);
      assertEquals(pix.getAbsolutePath(), f.jTextField3.getText());
      f.jTextField1.setText(src.getPath());
      f.jTextField2.setText(des.getPath());
      f.jTextField4.setText(res.getPath());
      f.start();
      String line = Files.readAllLines(res.toPath()).get(0);
      // L: 25 + (50 - 0.52) * 55 / 89.94 = 55.2579...
      assertTrue(line.contains("New: L= 55.25794974, a= 25.0000000, b=  0.00000000"), line);
      assertTrue(f.jTextArea1.getText().contains("Ori: L= 50.00, a= 40.00"));
    } finally {
      // Disposed in finally, so a failing assertion leaves no window open.
      f.dispose();
    }
  }
}
