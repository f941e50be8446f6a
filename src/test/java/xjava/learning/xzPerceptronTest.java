/*
 * Runs the two perceptron demo programs with their printed output captured, then checks that
 * output. One test swaps the class's own static stream ps and the other swaps System.out. Each
 * puts the old stream back in a finally block, so a failing run does not leave later tests
 * printing into a dropped buffer.
 */
package xjava.learning;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class xzPerceptronTest {

  @Test
  void ownPerceptronSeparatesBothClasses() {
    PrintStream old = xzPerceptron.ps;
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    xzPerceptron.ps = new PrintStream(buf, true, StandardCharsets.UTF_8);
    try {
      xzPerceptron.main(new String[] {"0", "0"});
    } finally {
      xzPerceptron.ps = old;
    }
    String out = buf.toString(StandardCharsets.UTF_8);
    assertTrue(out.contains("successfully tested."), out);
    assertTrue(out.contains("OutputNode: id="), out);
  }

  @Test
  void perceptronDemoClassifiesEveryPoint() {
    // the points are printed through xFormat.printf, i.e. to System.out
    PrintStream old = System.out;
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    System.setOut(new PrintStream(buf, true, StandardCharsets.UTF_8));
    try {
      xPerceptron.main(new String[0]);
    } finally {
      System.setOut(old);
    }
    // Carriage returns are stripped so the endsWith checks below also hold when lines end in \r\n.
    String out = buf.toString(StandardCharsets.UTF_8).replace("\r", "");
    // class aa must come out 0, class bb 1
    int aa = 0, bb = 0;
    for (String line : out.split("\n")) {
      if (line.startsWith("aa")) { aa++; assertTrue(line.endsWith(":  0.0"), line); }
      if (line.startsWith("bb")) { bb++; assertTrue(line.endsWith(":  1.0"), line); }
    }
    // Both counts are checked so that output with no aa or bb lines at all cannot pass the loop
    // above vacuously.
    assertEquals(20, aa);
    assertEquals(20, bb);
  }
}
