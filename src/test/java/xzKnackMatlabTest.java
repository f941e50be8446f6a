/*
 * Runs xzKnackMatlab on a temporary folder and checks that a.m and b.m become W_a.m and W_b.m,
 * with each function name and call, even one spaced before its bracket, given the W_ prefix.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class xzKnackMatlabTest {

  @Test
  void prefixesTheFunctionsOfAFolderAndTheirCalls(@TempDir Path dir) throws Exception {
    Files.writeString(dir.resolve("a.m"), "x = b(3);\n");
    Files.writeString(dir.resolve("b.m"), "function r = b(x)\nr = a (x)*2;\n");
    Files.writeString(dir.resolve("w_c.m"), "function r = w_c(x)\n");
    xzKnackMatlab.main(new String[] {dir.toString()});
    assertEquals("x = W_b(3);\n", Files.readString(dir.resolve("W_a.m")));
    assertEquals("function r = W_b(x)\nr = W_a (x)*2;\n", Files.readString(dir.resolve("W_b.m")));
    // A name already starting with w_ gets no second prefix.
    assertFalse(Files.exists(dir.resolve("W_w_c.m")));
  }
}
