/*
 * Checks that string arguments holding numbers are formatted as those numbers by sprintf's %f and
 * %d.
 */
package xjava.printf;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class xParamTest {

  @Test
  void aStringWithAFractionIsPrintedAsItsNumber() {
    assertEquals(" 1.5 12", xFormat.sprintf("%.1f %d", new xParam().put("1.5").put("12")));
  }
}
