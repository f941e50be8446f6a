import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class xzTestbilderTest {

  // "W:/Testbilder" is a relative folder on Linux, so it is made in the working folder of the run
  @Test
  void buildsAnImageLineForEachTestImage(@TempDir Path dir) throws Exception {
    Files.writeString(Files.createDirectories(dir.resolve("W:/Testbilder")).resolve("a.tif"), "");
    // A separate JVM, so the working folder of the run is dir.
    Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
        System.getProperty("java.class.path"), "xzTestbilder").directory(dir.toFile())
        .redirectOutput(dir.resolve("log.txt").toFile()).redirectErrorStream(true).start();
    p.waitFor();
    // The found a.tif is put under C:\Data\Testbilder. Each four-backslash run in the literal is
    // two printed backslashes.
    assertEquals("Image0 = C:\\\\Data\\\\Testbilder\\\\a.tif\n", Files.readString(dir.resolve("log.txt")));
  }
}
