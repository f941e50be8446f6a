/*
 * Tests three xUtil helpers: listing a folder that does not exist, reading a given stream, and
 * filling parameter slots from an argument list.
 */
package xjava.utilities;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.junit.jupiter.api.Test;

class xUtilTest {

  @Test
  void listingAMissingDirectoryGivesNoFiles() {
    assertEquals(0, xUtil.listFiles("no/such/dir/here", null, true).length);
  }

  @Test
  void readInputReadsTheGivenStream() {
    InputStream stdin = System.in;
    // Standard input becomes an empty stream, so a read of System.in instead of the given stream
    // would return no text; finally restores it.
    System.setIn(new ByteArrayInputStream(new byte[0]));
    try {
      assertEquals("ab\n", xUtil.readInput(new ByteArrayInputStream("ab\n".getBytes())));
      assertEquals("ab\n", xRedirectStd.readInput(new ByteArrayInputStream("ab\n".getBytes())));
    } finally {
      System.setIn(stdin);
    }
  }

  @Test
  void fewerNumbersThanSlotsFillOnlyTheSlotsGiven() {
    int[] j = {7, 7, 7};
    // The -d numbers stop at the next option -x, so only two slots change and the third keeps its
    // 7.
    xUtil.getNIntParams(new String[] {"-d", "1", "2", "-x", "5"}, "-d", j);
    assertArrayEquals(new int[] {1, 2, 7}, j);
    double[] d = {7, 7, 7};
    xUtil.getNDoubleParams(new String[] {"-d", "1", "2"}, "-d", d);
    assertArrayEquals(new double[] {1, 2, 7}, d);
  }
}
