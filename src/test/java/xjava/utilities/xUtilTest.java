package xjava.utilities;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.junit.jupiter.api.Test;

class xUtilTest {

  @Test
  void listingAMissingDirectoryGivesNoFiles() {
    // A missing directory gives an empty array, not null and not an exception.
    assertEquals(0, xUtil.listFiles("no/such/dir/here", null, true).length);
  }

  @Test
  void readInputReadsTheGivenStream() {
    InputStream stdin = System.in;
    // System.in is emptied, so reading it instead of the given stream would yield no "ab\n".
    System.setIn(new ByteArrayInputStream(new byte[0]));
    try {
      assertEquals("ab\n", xUtil.readInput(new ByteArrayInputStream("ab\n".getBytes())));
      assertEquals("ab\n", xRedirectStd.readInput(new ByteArrayInputStream("ab\n".getBytes())));
    } finally {
      System.setIn(stdin);
    }
  }
}
