/*
 * Runs xMaartje in a separate headless JVM on the test's class path, passing the absolute path of
 * a TIFF while the working folder is a different one. It then checks that the process exits with 0
 * and that the result appears beside the input.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class xMaartjeTest {

  // an absolute input path: the result goes beside it as x<name>, whatever the working folder
  @Test
  void writesTheResultBesideAnAbsoluteInput(@TempDir Path dir) throws Exception {
    Path img = Files.createDirectories(dir.resolve("data/img"));
    BufferedImage bi = new BufferedImage(6, 4, BufferedImage.TYPE_INT_RGB);
    bi.setRGB(1, 1, 0x823C96);
    ImageIO.write(bi, "tiff", img.resolve("c.tif").toFile());
    Files.createDirectories(dir.resolve("run"));
    // The working folder run is separate from data/img, so a result written relative to it would
    // not satisfy the check below.
    Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true", "-cp",
        System.getProperty("java.class.path"), "xMaartje", img.resolve("c.tif").toString())
        .directory(dir.resolve("run").toFile()).inheritIO().start();
    // waitFor without a timeout blocks until the child exits, and a nonzero exit code fails the
    // test.
    assertEquals(0, p.waitFor());
    assertTrue(Files.exists(img.resolve("xc.tif")));
  }
}
