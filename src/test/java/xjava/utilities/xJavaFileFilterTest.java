/*
 * Lists a folder through the xJava file filter and checks that, of three files, only xFoo.java is
 * returned: Other.java and xNotes.txt are left out.
 */
package xjava.utilities;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class xJavaFileFilterTest {

  @Test
  void listsTheXJavaFilesOfAPackage(@TempDir Path dir) throws Exception {
    // as xzJavaCheckClasses lists a package for a wildcard import
    Files.writeString(dir.resolve("xFoo.java"), "");
    Files.writeString(dir.resolve("Other.java"), "");
    Files.writeString(dir.resolve("xNotes.txt"), "");
    assertArrayEquals(new String[] {dir.resolve("xFoo.java").toString()},
        xList.listFiles(dir.toString(), new xJavaFileFilter(), false));
  }
}
