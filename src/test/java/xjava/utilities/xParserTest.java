/*
 * Checks that word matching with an empty delimiter finds void, rejects int, and returns within
 * five seconds.
 */
package xjava.utilities;

import static org.junit.jupiter.api.Assertions.*;

import java.time.Duration;

import org.junit.jupiter.api.Test;

class xParserTest {

  @Test
  void parseWordsWithEmptyDelimiterReturns() {
    assertTimeoutPreemptively(Duration.ofSeconds(5), () -> {
      assertTrue(xParser.parseWords("static void main", "void", ""));
      assertFalse(xParser.parseWords("static void main", "int", ""));
    });
  }
}
