/*
 * The float version of the equal-value sort check: 20000 values, all 7 but one 1, sorted on a
 * thread asking for a 256 KB stack.
 */
package xjava.utilities;

import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

class xSortHugeFTest {

  @Test
  void equalValuesSortWithoutDeepRecursion() throws Exception {
    float[][] a = new float[4][5000];
    for (float[] row : a) java.util.Arrays.fill(row, 7);
    a[2][3] = 1;
    AtomicReference<Throwable> err = new AtomicReference<>();
    // A recursion depth growing with the run of equal values would overflow this stack; the error
    // is stored rather than lost on the thread.
    Thread t = new Thread(null, () -> {
      try { xSortHugeF.sort(a); } catch (Throwable e) { err.set(e); }
    }, "sort", 256 * 1024);
    t.start();
    t.join();
    assertNull(err.get());
    assertEquals(1, a[0][0]);
    for (int i = 1; i < 20000; i++) assertEquals(7, a[i / 5000][i % 5000]);
  }
}
