package xjava.matrix;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class xMatrixTest {

  /** What xMatrix's main prints for these arguments. */
  static String run(String... args) {
    PrintStream out = System.out;
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    // Autoflush, so all output is in the buffer before it is read.
    System.setOut(new PrintStream(buf, true));
    try {
      xMatrix.main(args);
    } finally {
      System.setOut(out);
    }
    // trim drops the trailing blank and line end of the last row.
    return buf.toString().trim();
  }

  @Test
  // The matrix is printed with "%f "; each row loses only its last blank.
  void translationMatrixPrintsWholeValues() {
    // The translation of 10.5 in x and -20.25 in y lands in the last column.
    assertEquals("1.0 0.0 10.5\n0.0 1.0 -20.25\n0.0 0.0 1.0", run("-x", "t10.5,-20.25"));
  }

  @Test
  // A given centre does not enter a pure translation: the matrix is the same as without -z.
  void translationDoesNotDependOnCentre() {
    assertEquals("1.0 0.0 3.0\n0.0 1.0 2.0\n0.0 0.0 1.0", run("-x", "t3,2", "-z", "10", "10"));
  }
}
