package xjava.cluster;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import xjava.file.xImageVolIO;

class xEdxFromTxtTest {

  @Test
  // 1024 columns in blocks of six (the last of four), 6 rows; value = 100*row + column, both 1-based.
  void textMapIsTurnedIntoAnImageSixWideAnd1024High(@TempDir Path dir) throws IOException {
    int rows = 6;
    StringBuilder txt = new StringBuilder();
    // a runs 1, 7, ..., 1021. That gives 170 blocks of six columns and a last block of four
    // (1021..1024).
    for (int a = 1; a <= 1024; a += 6) {
      int b = Math.min(a + 5, 1024);
      // Each block starts with an indented line of column numbers, followed by one line per row:
      // the row number, then its values.
      txt.append("       ");
      for (int c = a; c <= b; c++) txt.append(' ').append(c);
      txt.append('\n');
      for (int r = 1; r <= rows; r++) {
        txt.append(r);
        for (int c = a; c <= b; c++) txt.append(' ').append(100 * r + c).append(".0");
        txt.append('\n');
      }
    }
    Files.createDirectories(dir.resolve("in"));
    Files.writeString(dir.resolve("in/map.txt"), txt);
    xEdxFromTxt.main(new String[] {"-i", dir.resolve("in").toString(), "-o", dir.resolve("out").toString()});

    Object[] ima = xImageVolIO.readImaX(dir.resolve("out/map.tif").toString());
    assertArrayEquals(new int[] {rows, 1024}, (int[]) ima[1]);
    float[] pix = (float[]) ima[0];
    // image column x holds text row rows-x, image row y holds text column y+1
    assertEquals(601, pix[0]);
    assertEquals(101, pix[5]);
    assertEquals(100 * 6 + 1024, pix[1023 * rows]);
  }
}
