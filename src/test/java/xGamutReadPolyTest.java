import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import xjava.xDiverse.Gamut.xGamut4;

class xGamutReadPolyTest {

  /** The gamut readers of xGamut2, xGamut3 and xGamut4 read a file ending in a blank line as a ring of its 3 points. */
  @Test
  void readsAGamutFileEndingInABlankLine(@TempDir Path dir) throws Exception {
    // Space and tab both separate values, and the trailing blank line must add no fourth point.
    String f = Files.writeString(dir.resolve("gamut.txt"), "50 10 0\n50\t0 10\n50 -10 0\n\n").toString();
    for (xPoly p : new xPoly[] {new xGamut2().readPoly(f), new xGamut3().readPoly(f)}) {
      // The file's third column lands in bb and its second in aa.
      assertEquals(10.0, p.next.bb);
      assertEquals(-10.0, p.next.next.aa);
      assertEquals(p, p.next.next.next);
    }
    // xGamut4 returns the xPoly of its own package.
    xjava.xDiverse.Gamut.xPoly q = new xGamut4(null, null, null, null, 0, 100, 0, 100, new javax.swing.JTextArea()).readPoly(f);
    assertEquals(-10.0, q.next.next.aa);
    assertEquals(q, q.next.next.next);
  }
}
