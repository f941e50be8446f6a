package xjava.xDiverse.Gamut;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JTextArea;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class xGamut4Test {

  @Test
  void missingPixelFileIsReported(@TempDir Path dir) throws Exception {
    String src = Files.writeString(dir.resolve("src.txt"), "50 80 -80\n50 -80 -80\n50 -80 80\n50 80 80\n").toString();
    String pix = dir.resolve("missing.txt").toString();
    JTextArea area = new JTextArea();
    // src serves as both source and target gamut; the missing pixel file must be reported in the
    // text area.
    new xGamut4(src, src, pix, dir.resolve("res.txt").toString(), 0.52, 90.46, 25, 80, area).gamutMap();
    assertTrue(area.getText().contains("File " + pix + " not found"));
  }
}
