package xjava.matrix;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class xMatrixTest {

  @Test
  // The matrix is printed with "%f "; each row loses only its last blank.
  void translationMatrixPrintsWholeValues() {
    PrintStream out = System.out;
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    System.setOut(new PrintStream(buf, true));
    try {
      xMatrix.main(new String[] {"-x", "t10.5,-20.25"});
    } finally {
      System.setOut(out);
    }
    assertEquals("1.0 0.0 10.5\n0.0 1.0 -20.25\n0.0 0.0 1.0", buf.toString().trim());
  }

  @Test
  // A given centre does not enter a pure translation: the matrix is the same as without -z.
  void translationDoesNotDependOnCentre() {
    PrintStream out = System.out;
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    System.setOut(new PrintStream(buf, true));
    try {
      xMatrix.main(new String[] {"-x", "t3,2", "-z", "10", "10"});
    } finally {
      System.setOut(out);
    }
    assertEquals("1.0 0.0 3.0\n0.0 1.0 2.0\n0.0 0.0 1.0", buf.toString().trim());
  }
}
