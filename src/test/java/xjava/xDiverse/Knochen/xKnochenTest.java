/*
 * Tests xKnochen on logs of TIME lines, each followed by one reading. The first test goes through
 * main with a refresh interval. The second parses a growing log directly through parseNow.
 */
package xjava.xDiverse.Knochen;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class xKnochenTest {

  @Test
  void printWithTimeIntervalPrintsTheLog(@TempDir Path dir) throws Exception {
    Path log = Files.writeString(dir.resolve("log.txt"),
        "TIME: 10.00.00\r\n00 0.50000 mV/V\r\nTIME: 10.00.01\r\n00 0.60000 mV/V\r\nTIME: 10.00.02\r\n00 0.70000 mV/V\r\n");
    Path props = Files.writeString(dir.resolve("props.txt"), "");
    Path out = dir.resolve("out.txt");
    // with -r the program keeps refreshing its plot, so it runs in a daemon thread
    Thread t = new Thread(() -> xKnochen.main(new String[] {"-i", log.toString(), "-f", props.toString(),
        "-s", "2020.1.5", "-p", "1", "-r", "600", "-o", out.toString(), "-q", dir.resolve("plot.png").toString()}));
    // As a daemon, the thread still refreshing cannot keep the JVM alive after the test.
    t.setDaemon(true);
    t.start();
    // Polls in 50 ms steps, for up to 30 s, until the thread ends or sleeps in TIMED_WAITING,
    // which the test takes as the output having been written.
    for (int i = 0; i < 600 && t.isAlive() && t.getState() != Thread.State.TIMED_WAITING; i++) Thread.sleep(50);
    assertTrue(Files.exists(out));
    // One output line is expected for each of the three log entries.
    assertEquals(3, Files.readAllLines(out).size());
  }

  @Test
  void sampleCountStaysWhileTheLogGrows(@TempDir Path dir) throws Exception {
    Path log = dir.resolve("log.txt");
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < 12; i++) sb.append("TIME: 10.00.").append(10 + i).append("\r\n00 0.5 mV/V\r\n");
    xKnochen k = new xKnochen(log.toString(), "", xKnochen.convStartDate("2020.1.5"));
    k.sampNum = 6;
    // All entries have the same length, so sb.length() / 6 * 5 cuts after exactly 10 whole
    // entries.
    Files.writeString(log, sb.substring(0, sb.length() / 6 * 5)); // 10 entries: every 2nd -> 5
    k.parseNow();
    Files.writeString(log, sb); // 12 entries: every 2nd -> 6
    k.parseNow();
    // Once the log is long enough, dates must reach sampNum, 6, not keep the 5 from the shorter
    // log.
    assertEquals(6, k.dates.length);
  }
}
