/*
 * The test runs xSpringer.main for a 5 x 5 board and captures what it prints. It checks that the
 * output is a knight's tour: 5 rows, each of 1..25 exactly once, 1 at the top-left corner, and
 * each next number a knight move away. The static n is reset to 8 in finally.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class xSpringerTest {

   /** ./run.sh xSpringer 5 prints a knight's tour numbered 1..25 from the corner, each step a knight move. */
   @Test
   void printsTourOfFiveByFiveBoard() {
      PrintStream old = System.out;
      ByteArrayOutputStream buf = new ByteArrayOutputStream();
      System.setOut(new PrintStream(buf, true, StandardCharsets.UTF_8));
      try {
         xSpringer.main(new String[] {"5"});
      } finally {
         System.setOut(old);
         xSpringer.n = 8;
      }
      // Rows are split on "\r\n", so the printed lines must end in CRLF.
      String[] rows = buf.toString(StandardCharsets.UTF_8).trim().split("\r\n");
      assertEquals(5, rows.length);
      // x and y are indexed by move number 1..25; slot 0 stays unused.
      int[] x = new int[26], y = new int[26];
      int[] seen = new int[25];
      for (int r = 0; r < 5; r++) {
         String[] c = rows[r].trim().split(" +");
         for (int k = 0; k < 5; k++) {
            int v = Integer.parseInt(c[k]);
            seen[r * 5 + k] = v;
            x[v] = k;
            y[v] = r;
         }
      }
      Arrays.sort(seen);
      for (int i = 0; i < 25; i++) assertEquals(i + 1, seen[i]);
      assertArrayEquals(new int[] {0, 0}, new int[] {x[1], y[1]});
      // A knight move has squared length 1 + 4 = 5, and only steps of (±1,±2) or (±2,±1) give 5.
      for (int i = 1; i < 25; i++) assertEquals(5, (x[i + 1] - x[i]) * (x[i + 1] - x[i]) + (y[i + 1] - y[i]) * (y[i + 1] - y[i]), "step " + i);
   }
}
