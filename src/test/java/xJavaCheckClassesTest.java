import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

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
    Files.writeString(dir.resolve("xjava/bb/xOne.java"), "package xjava.bb;\nimport xjava.aa.xTwo;\npublic class xOne {\n  xTwo t;\n}\n");
    Files.writeString(dir.resolve("xjava/bb/xThree.java"), "package xjava.bb;\npublic class xThree {\n}\n");
    Files.writeString(dir.resolve("xjava/aa/xTwo.java"), "package xjava.aa;\npublic class xTwo {\n}\n");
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
    assertEquals(home + "xjava/aa/xTwo.java\n" + home + "xjava/bb/xOne.java\n", a.toString());
    assertEquals(home + "xjava/bb/xOne.java\n", b.toString());
  }
}
