package xjava.utilities;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class xListTest {

  @Test
  void wildcardPatterns(@TempDir Path dir) throws Exception {
    Files.createDirectory(dir.resolve("sub"));
    Files.writeString(dir.resolve("sub/q1.txt"), "");
    // q12.txt shows that '?' matches exactly one character; the second check needs pom.xml in the
    // working directory.
    Files.writeString(dir.resolve("sub/q12.txt"), "");
    // a '*' in the directory and a '?' in the name
    assertArrayEquals(new String[] {dir.resolve("sub/q1.txt").toString()},
        xList.listWildFiles(dir + "/s*/q?.txt"));
    // no slash: a name in the working directory
    assertArrayEquals(new String[] {new File("pom.xml").getAbsolutePath()}, xList.listWildFiles("pom.x?l"));
  }
}
