/*
 * Runs the xEnv main in a child JVM with HOME and XDG_HOME_DIR both set, and checks that the line
 * printed for HOME carries only "/right". A variable whose name merely contains HOME must not be
 * picked.
 */
package xjava.environment;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class xEnvTest {

  // the demo main prints |HOME|-->|value|, taken from the environment listing of a child JVM
  @Test
  void getEnvTakesTheVariableOfThatNameOnly(@TempDir Path dir) throws Exception {
    // The child uses the same Java installation and class path as the test.
    ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
        System.getProperty("java.class.path"), xEnv.class.getName());
    pb.environment().put("HOME", "/right");
    pb.environment().put("XDG_HOME_DIR", "/wrong");
    // Standard output and errors both go to the log, and the test waits for the process before
    // reading the log.
    Process p = pb.redirectOutput(dir.resolve("log.txt").toFile()).redirectErrorStream(true).start();
    p.waitFor();
    String log = Files.readString(dir.resolve("log.txt"));
    assertTrue(log.contains("|HOME|-->|/right|"), log);
  }
}
