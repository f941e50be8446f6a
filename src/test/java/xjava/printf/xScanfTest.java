package xjava.printf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class xScanfTest {

  @Test
  // scanfs gives null for "%s" on empty text; the self-test's case 5 prints nothing for it.
  void selfTestCase5SkipsTheNullOfAnEmptyText() {
    PrintStream out = System.out;
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    // Output is captured to a buffer and restored in the finally, even if main throws.
    System.setOut(new PrintStream(buf, true));
    try {
      xScanf.main(new String[] {"5"});
    } finally {
      System.setOut(out);
    }
    assertTrue(buf.toString().startsWith("Debug 5"), buf.toString());
  }

  @Test
  // A NaN right after a literal or at the start of the text is read like one after a blank.
  void nanWithoutABlankBeforeIsRead() {
    // scanf gives the %f value as a double ("2.0"), while scanfs keeps %d as an integer ("2").
    assertEquals("[NaN, 2.0]", java.util.Arrays.toString(xScanf.scanf("x=%f %f", "x=NaN 2")));
    assertEquals("[NaN, 2]", java.util.Arrays.toString(xScanf.scanfs("%f %d", "NaN 2")));
  }
}
