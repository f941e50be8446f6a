/*
 * Runs xJavaParser.main with a source folder and an output folder, then checks which files it
 * writes under the output and what they contain.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class xJavaParserTest {

  @Test
  void copiesTheXFilesUnderNewNames(@TempDir Path dir) throws Exception {
    Path src = Files.createDirectories(dir.resolve("src/xjava/file"));
    Files.writeString(src.resolve("xFoo.java"), "package xjava.file;\npublic class xFoo {\n}\n");
    // This file does not match x*.java, so it is expected not to be copied.
    Files.writeString(src.resolve("Other.java"), "class Other {}\n");
    Path dst = dir.resolve("dst");
    xJavaParser.main(new String[] {dir.resolve("src").toString(), dst.toString()});
    // only the x*.java file is taken, its leading x made X and its package xava
    try (var files = Files.walk(dst)) {
      // Exactly one regular file under dst means Other.java was left out.
      assertEquals(1, files.filter(Files::isRegularFile).count());
    }
    // Line endings are normalised so that the comparison also holds where CRLF is written.
    assertEquals("package xava.file;\npublic class Xfoo {\n}\n",
        Files.readString(dst.resolve("xjava/file/Xfoo.java")).replace("\r\n", "\n"));
  }
}
