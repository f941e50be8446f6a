/*
 * Checks that the expression evaluator uses every term of a sum left to right, also after a
 * parenthesised term, and ignores spaces around a product.
 */
package xjava.utilities;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class xEvaluateTest {

  @Test
  void everyTermOfALevelIsUsedFromLeftToRight() {
    assertEquals(6, xEvaluate.evaluateExpression("1+2+3"), 1e-12);
    // Left to right, (1 - 2) + 3 = 2.
    assertEquals(2, xEvaluate.evaluateExpression("1-2+3"), 1e-12);
    assertEquals(8, xEvaluate.evaluateExpression("(5)+3"), 1e-12);
  }

  @Test
  void spacesAroundAProductAreIgnored() {
    assertEquals(12, xEvaluate.evaluateExpression("3 * 4"), 1e-12);
  }
}
