/*
 * Writes a small class whose main method has its opening brace on the next line. It checks that a
 * class used only inside main is not found, while a field type outside main is.
 */
package xjava.utilities;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class xzJavaCheckClassesTest {

  @Test
  void mainBodyIsSkippedWhenItsBraceIsOnTheNextLine(@TempDir Path dir) throws Exception {
    Path f = dir.resolve("A.java");
    Files.writeString(f, "/** A */\nclass A {\n  public static void main(String[] args)\n  {\n    new Foo();\n  }\n  Bar b;\n}\n");
    assertFalse(xzJavaCheckClasses.isInJavaFile(f.toString(), "Foo", "other"));
    assertTrue(xzJavaCheckClasses.isInJavaFile(f.toString(), "Bar", "other"));
  }
}
