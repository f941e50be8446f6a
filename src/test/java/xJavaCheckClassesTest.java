/*
 * Builds a small tree of xjava sources in a temporary folder, points the HOME property at it, and
 * checks which imported files xJavaCheckClasses and xzJavaCheckClasses print or return for a main
 * file. System.out is swapped for a buffer around each call, and both it and HOME are restored in
 * finally blocks so that a failure does not affect other tests.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import xjava.utilities.xzJavaCheckClasses;

class xJavaCheckClassesTest {

  // HOME is read through xEnv.getEnv, which takes a system property of that name first
  @Test
  void bothListersFollowAWildcardImport(@TempDir Path dir) throws Exception {
    Files.createDirectories(dir.resolve("xjava/aa"));
    Files.createDirectories(dir.resolve("xjava/bb"));
    Files.writeString(dir.resolve("xjava/aa/xMain.java"),
        "package xjava.aa;\nimport xjava.bb.*;\npublic class xMain {\n  xOne o;\n}\n");
    // xOne imports xTwo, so following imports recursively reaches xTwo through xOne, while xThree
    // lies in the wildcard package but is never referenced.
    Files.writeString(dir.resolve("xjava/bb/xOne.java"), "package xjava.bb;\nimport xjava.aa.xTwo;\npublic class xOne {\n  xTwo t;\n}\n");
    Files.writeString(dir.resolve("xjava/bb/xThree.java"), "package xjava.bb;\npublic class xThree {\n}\n");
    Files.writeString(dir.resolve("xjava/aa/xTwo.java"), "package xjava.aa;\npublic class xTwo {\n}\n");
    // The trailing slash lets each expected path be written as home followed by the path below it.
    String main = dir.resolve("xjava/aa/xMain.java").toString(), home = dir + "/";
    PrintStream out = System.out;
    ByteArrayOutputStream a = new ByteArrayOutputStream(), b = new ByteArrayOutputStream();
    System.setProperty("HOME", home);
    try {
      System.setOut(new PrintStream(a, true));
      xJavaCheckClasses.main(new String[] {main});
      System.setOut(new PrintStream(b, true));
      xzJavaCheckClasses.main(new String[] {main});
    } finally {
      System.setOut(out);
      System.clearProperty("HOME");
    }
    // xJavaCheckClasses prints xTwo, reached through xOne, and then xOne, one per line, while
    // xzJavaCheckClasses prints only xOne, the file reached directly.
    assertEquals(home + "xjava/aa/xTwo.java\n" + home + "xjava/bb/xOne.java\n", a.toString());
    assertEquals(home + "xjava/bb/xOne.java\n", b.toString());
  }

  @Test
  void aFileImportedTwiceIsListedOnce(@TempDir Path dir) throws Exception {
    Files.createDirectories(dir.resolve("xjava/aa"));
    // Both imports lead on to xBase, so xBase is reached twice.
    Files.writeString(dir.resolve("xjava/aa/xMain.java"), "import xjava.aa.xOne;\nimport xjava.aa.xTwo;\n");
    Files.writeString(dir.resolve("xjava/aa/xOne.java"), "import xjava.aa.xBase;\n");
    Files.writeString(dir.resolve("xjava/aa/xTwo.java"), "import xjava.aa.xBase;\n");
    Files.writeString(dir.resolve("xjava/aa/xBase.java"), "package xjava.aa;\n");
    String home = dir + "/";
    System.setProperty("HOME", home);
    try {
      // The result is expected to hold xBase only once, with the three paths in this order.
      assertEquals(List.of(home + "xjava/aa/xBase.java", home + "xjava/aa/xOne.java", home + "xjava/aa/xTwo.java"),
          List.of(xJavaCheckClasses.getRecursivexJavaImports(dir.resolve("xjava/aa/xMain.java").toString())));
    } finally {
      System.clearProperty("HOME");
    }
  }
}
