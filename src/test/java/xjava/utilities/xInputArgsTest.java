/*
 * Checks that xInputArgs keeps long comma lists whole and gives an empty list for an option that
 * is not given.
 */
package xjava.utilities;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class xInputArgsTest {

  @Test
  void listsOfMoreThan128SingleValues() {
    // 0,1,...,199 makes 200 values, so index 199 holds 199 only if nothing past 128 is dropped.
    StringBuilder s = new StringBuilder("0");
    for (int i = 1; i < 200; i++) s.append(',').append(i);
    assertEquals(199, xInputArgs.parseNvariablesInt(s.toString())[199]);
    assertEquals(199, xInputArgs.parseNvariables(s.toString())[199]);
  }

  @Test
  void absentOptionGivesAnEmptyList() {
    double[][] a = new double[1][];
    xInputArgs.parseNDoubleParamsUdef(new String[] {"-x", "1"}, "-c", a);
    assertEquals(0, a[0].length);
  }
}
