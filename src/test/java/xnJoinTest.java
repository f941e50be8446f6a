import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.lang.reflect.Method;

import org.junit.jupiter.api.Test;

class xnJoinTest {

  /** 37 cells of the fixed size 1586 x 1018 in a square mosaic make 6 columns and 7 rows, not one row. */
  @Test
  void gridOfManyLargeCells() throws Exception {
    Method calcNums = xnJoin.class.getDeclaredMethod("calcNums", int.class, int.class, int.class, double.class);
    calcNums.setAccessible(true);
    // With aspect 1, 6 columns x 7 rows = 42 places hold the 37 cells.
    assertArrayEquals(new int[] {6, 7}, (int[]) calcNums.invoke(null, 37, 1586, 1018, 1D));
  }
}
