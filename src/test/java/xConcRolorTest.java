/*
 * Writes a black 200 x 100 PNG, opens it with xzConcRolor and checks that a showing Frame carries
 * the file path as its title. It then builds an xConcRolor on the same file and sends synthetic
 * mouse events to that editor's viewer frame. The events exercise three gestures: a drag adds a
 * rectangle, a short left click outside places a centred copy of the last rectangle, and a right
 * press inside a rectangle deletes it. The public fields anzRec and xxa/yya/xxe/yye are read back
 * after each gesture.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Frame;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** xzConcRolor opens the rectangle editor on a given image; the mouse draws and deletes rectangles. */
class xConcRolorTest {

  @AfterEach
  void close() {
    // Every window is disposed so that a frame left by one test cannot match the title search in
    // the next.
    for (Window w : Window.getWindows()) w.dispose();
  }

  static void mouse(Frame f, int id, int x, int y, int mask) throws Exception {
    // invokeAndWait runs the dispatch on the event thread and returns only after the listeners
    // have run, so the asserts that follow see the result. A BUTTON3 mask selects button 3; any
    // other mask selects button 1.
    SwingUtilities.invokeAndWait(() -> f.dispatchEvent(new MouseEvent(f, id, System.currentTimeMillis(), mask, x, y, 1,
        false, mask == InputEvent.BUTTON3_MASK ? MouseEvent.BUTTON3 : MouseEvent.BUTTON1)));
  }

  @Test
  void drawsAndDeletesRectanglesOnTheImage(@TempDir Path dir) throws Exception {
    File ima = dir.resolve("stern.png").toFile();
    ImageIO.write(new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB), "png", ima);
    new xzConcRolor(ima.getPath());
    Frame view = null;
    for (Window w : Window.getWindows())
      if (w.isShowing() && w instanceof Frame && ima.getPath().equals(((Frame) w).getTitle())) view = (Frame) w;
    assertTrue(view != null, "editor window");

    // the same editor as xzConcRolor builds, to read its rectangles
    xConcRolor editor = new xConcRolor(ima.getPath());
    Frame f = editor.getViewer();
    int[] a = editor.getWindowXY(40, 20), b = editor.getWindowXY(120, 70);
    // The same +4/+30 offsets are passed to getGridXY below, so the expected corners come from
    // exactly the points sent.
    mouse(f, MouseEvent.MOUSE_PRESSED, a[0] + 4, a[1] + 30, InputEvent.BUTTON1_MASK);
    mouse(f, MouseEvent.MOUSE_DRAGGED, b[0] + 4, b[1] + 30, InputEvent.BUTTON1_MASK);
    mouse(f, MouseEvent.MOUSE_RELEASED, b[0] + 4, b[1] + 30, InputEvent.BUTTON1_MASK);
    assertEquals(1, editor.anzRec);
    int[] got = {editor.xxa[0], editor.yya[0], editor.xxe[0], editor.yye[0]};
    int[] want = {editor.getGridXY(a[0] + 4, a[1] + 30)[0], editor.getGridXY(a[0] + 4, a[1] + 30)[1],
        editor.getGridXY(b[0] + 4, b[1] + 30)[0], editor.getGridXY(b[0] + 4, b[1] + 30)[1]};
    assertArrayEquals(want, got);

    // a click (a stroke under 10 image pixels) outside the rectangles places a copy of the last
    // one centred on it; a right click inside a rectangle deletes that one
    int[] c = editor.getWindowXY(150, 80);
    mouse(f, MouseEvent.MOUSE_PRESSED, c[0] + 4, c[1] + 30, InputEvent.BUTTON1_MASK);
    mouse(f, MouseEvent.MOUSE_RELEASED, c[0] + 5, c[1] + 31, InputEvent.BUTTON1_MASK);
    assertEquals(2, editor.anzRec);
    int[] cg = editor.getGridXY(c[0] + 5, c[1] + 31);
    int w = got[2] - got[0], h = got[3] - got[1];
    // The left edge is cg minus w/2 and the right edge adds the full w, so an odd width such as 81
    // keeps 81 rather than losing one pixel to rounding on both sides.
    assertArrayEquals(new int[] {cg[0] - w / 2, cg[1] - h / 2, cg[0] - w / 2 + w, cg[1] - h / 2 + h},
        new int[] {editor.xxa[1], editor.yya[1], editor.xxe[1], editor.yye[1]});
    int[] m = editor.getWindowXY(60, 30);
    // Image point (60,30) lies inside the dragged rectangle (40,20)-(120,70) and outside the copy
    // near (150,80). A press alone is sent.
    mouse(f, MouseEvent.MOUSE_PRESSED, m[0] + 4, m[1] + 30, InputEvent.BUTTON3_MASK);
    assertEquals(1, editor.anzRec);
    // Once slot 0 is deleted, the copy moves down into slot 0.
    assertEquals(cg[0] - w / 2, editor.xxa[0]);
  }
}
