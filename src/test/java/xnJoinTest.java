import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class xnJoinTest {

  /** 37 cells of the fixed size 1586 x 1018 in a square mosaic make 6 columns and 7 rows, not one row. */
  @Test
  void gridOfManyLargeCells() throws Exception {
    Method calcNums = xnJoin.class.getDeclaredMethod("calcNums", int.class, int.class, int.class, double.class);
    calcNums.setAccessible(true);
    assertArrayEquals(new int[] {6, 7}, (int[]) calcNums.invoke(null, 37, 1586, 1018, 1D));
  }

  /** A filled image of the given type and colour written as PNG into dir. */
  static String png(Path dir, String name, int type, Color c) throws Exception {
    BufferedImage b = new BufferedImage(20, 20, type);
    java.awt.Graphics2D g = b.createGraphics();
    g.setColor(c);
    g.fillRect(0, 0, 20, 20);
    File f = dir.resolve(name).toFile();
    ImageIO.write(b, "png", f);
    return f.getPath();
  }

  /** Two square images with a cutsize of 16 lie side by side in cells of 16 x 16. */
  @Test
  void cutsizeSetsTheCell(@TempDir Path dir) throws Exception {
    String[] files = {png(dir, "a.png", BufferedImage.TYPE_INT_RGB, Color.RED), png(dir, "b.png", BufferedImage.TYPE_INT_RGB, Color.BLUE)};
    int[][] out = xnJoin.imagePlane(files, 16, 1D, "");
    assertArrayEquals(new int[] {32, 16}, out[0]);
  }

  /** A gray image is shown gray, not read as three bands per pixel past its end. */
  @Test
  void grayImageJoins(@TempDir Path dir) throws Exception {
    String[] files = {png(dir, "g.png", BufferedImage.TYPE_BYTE_GRAY, new Color(100, 100, 100))};
    int[][] out = xnJoin.imagePlane(files, 16, 1D, "");
    assertEquals(new Color(100, 100, 100).getRGB(), out[1][0]);
  }
}
