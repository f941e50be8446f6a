/*
 * Runs the chunk walks of the big-array helpers on small arrays: splitting a length into chunks,
 * copying across chunk boundaries, and rechunking to grow or shrink. It also covers the growable
 * long list, the two-dimensional row variants and in-place increments.
 */
package xjava.utilities;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class xBigArrsTest {

  // The typed classes split at CHUNK (536870911) elements; the same chunk walks are run here
  // with a chunk of 4 so that the boundaries lie inside a small array.

  @Test
  void indicesSplitIntoFullChunksAndOnePartialLastChunk() {
    // 9 elements split as 4 + 4 + 1.
    long[][] a = (long[][]) xBigArrs.chunks(long.class, 9, 4);
    assertEquals(3, a.length);
    assertEquals(4, a[1].length);
    assertEquals(1, a[2].length);
    assertEquals(2, ((long[][]) xBigArrs.chunks(long.class, 8, 4)).length); // no empty last chunk
    // A length of zero gives no chunks at all.
    assertEquals(0, ((long[][]) xBigArrs.chunks(long.class, 0, 4)).length);
  }

  @Test
  void copyRunsAcrossChunkBoundariesOfSourceAndTarget() {
    long[][] src = (long[][]) xBigArrs.chunks(long.class, 7, 4);
    // Index i lies in chunk i / 4 at slot i % 4, so values 1..7 fill chunk 0 and three slots of
    // chunk 1.
    for (int i = 0; i < 7; i++) src[i / 4][i % 4] = i + 1;
    long[][] dst = (long[][]) xBigArrs.chunks(long.class, 12, 4);

    xBigArrs.copy(src, 0, dst, 3, 7, 4); // target indices 3..9 span three chunks

    // Target index 3 is the last slot of chunk 0, so 1 lands there, 2..5 fill chunk 1, 6 and 7
    // take the first two slots of chunk 2, and untouched slots stay zero.
    assertArrayEquals(new long[] {0, 0, 0, 1}, dst[0]);
    assertArrayEquals(new long[] {2, 3, 4, 5}, dst[1]);
    assertArrayEquals(new long[] {6, 7, 0, 0}, dst[2]);
  }

  @Test
  void rechunkKeepsLeadingContentSharesFullChunksAndZeroesNewElements() {
    long[][] a = (long[][]) xBigArrs.chunks(long.class, 6, 4);
    for (int i = 0; i < 6; i++) a[i / 4][i % 4] = i + 1;

    // Growing 6 to 11 (4 + 4 + 3) keeps the full first chunk as the same array, pads the partial
    // chunk holding 5 and 6 to a full one, and adds a zeroed 3-element chunk.
    long[][] grown = (long[][]) xBigArrs.rechunk(a, long.class, 11, 4);
    assertSame(a[0], grown[0]);
    assertArrayEquals(new long[] {5, 6, 0, 0}, grown[1]);
    assertArrayEquals(new long[] {0, 0, 0}, grown[2]);

    // Shrinking to 5 gives 4 + 1, so the last chunk keeps only the value 5.
    long[][] shrunk = (long[][]) xBigArrs.rechunk(grown, long.class, 5, 4);
    assertEquals(2, shrunk.length);
    assertArrayEquals(new long[] {5}, shrunk[1]);
  }

  @Test
  void longListGrowsByRedimAndAppendLikeTheMeanShiftNeighbourList() {
    xBigArrLong all = new xBigArrLong(0);
    // Each round gathers the i below 10 with i % 3 equal to round into a list of 10, trims it to
    // the count found, grows all by that count and copies it onto the new tail.
    for (int round = 0; round < 3; round++) {
      xBigArrLong found = new xBigArrLong(10);
      long n = 0;
      for (long i = 0; i < 10; i++) if (i % 3 == round) found.set(n++, i);
      found.redim(n);
      all.redim(all.length + found.length);
      all.set(all.length - found.length, found, found.length);
    }
    // Round 0 adds 0, 3, 6, 9, round 1 adds 1, 4, 7 and round 2 adds 2, 5, 8.
    long[] expect = {0, 3, 6, 9, 1, 4, 7, 2, 5, 8};
    assertEquals(expect.length, all.length);
    for (int i = 0; i < expect.length; i++) assertEquals(expect[i], all.get(i));
  }

  @Test
  void twoDimensionalVariantsHoldRowsOfTheGivenSize() {
    xBigArrDouble2 d = new xBigArrDouble2(3, 2);
    d.set(2, 1, 4.5);
    assertEquals(4.5, d.get(2)[1]);
    // Each row is its own array.
    assertNotSame(d.get(0), d.get(1));
    double[] row = {1, 2};
    d.set(0, row);
    d.redim(5);
    assertSame(row, d.get(0));        // rows are kept by reference
    // Rows added by growing are null.
    assertNull(d.get(4));
    assertEquals(4.5, d.get(2, 1));
    // Shrinking to one row keeps the row that was set, of length 2.
    d.redim(1);
    assertEquals(1, d.get()[0].length);

    xBigArrFloat2 f = new xBigArrFloat2(4, 3);
    f.set(3, 2, 7f);
    assertEquals(7f, f.get(3, 2));
    assertEquals(3, f.get(0).length);
    // Cells never set read zero.
    assertEquals(0f, f.get(2, 2));
  }

  @Test
  void incrementsAddInPlace() {
    xBigArrInt votes = new xBigArrInt(5);
    // One from plusplus plus 3 from plusgleich makes 4.
    votes.plusplus(4);
    votes.plusgleich(4, 3);
    assertEquals(4, votes.get(4));
    xBigArrDouble dist = new xBigArrDouble(2);
    dist.plusgleich(1, 0.25);
    dist.plusgleich(1, 0.5);
    assertEquals(0.75, dist.get(1));
  }
}
