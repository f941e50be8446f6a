/*
 * Sorts 100000 ints that hold a single 1 among zeros and checks that 0 comes first and 1 last.
 */
package xjava.utilities;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class xIntArrTest {

  @Test
  void sortsAZeroFilledArray() {
    xIntArr a = new xIntArr(100000);
    a.set(0, 1);
    a.sort();
    assertEquals(0, a.get(0));
    assertEquals(1, a.get(99999));
  }
}
