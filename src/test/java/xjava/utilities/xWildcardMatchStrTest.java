/*
 * Tests xWildcardMatchStr on patterns with several stars, for plain strings and for paths.
 */
package xjava.utilities;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class xWildcardMatchStrTest {

  @Test
  void piecesAfterAStarredLiteralDoNotReuseItsTail() {
    // In xabcd the cd overlaps the tail of abc, so no match is expected; xabccd has a separate cd.
    assertFalse(xWildcardMatchStr.matchStr("*abc*cd", "xabcd"));
    assertTrue(xWildcardMatchStr.matchStr("*abc*cd", "xabccd"));
    assertFalse(xWildcardMatchStr.matchPath("*abc*cd", "xabcd"));
    assertTrue(xWildcardMatchStr.matchPath("a/**/b.java", "a/b.java"));
  }

  @Test
  void lastSingleStarStaysInItsDirectory() {
    // The last star must not cross a slash: a/b.java lies one folder too deep.
    assertFalse(xWildcardMatchStr.matchPath("/g/*/s/*.java", "/g/U/s/a/b.java"));
    assertTrue(xWildcardMatchStr.matchPath("/g/*/s/*.java", "/g/U/s/b.java"));
  }
}
