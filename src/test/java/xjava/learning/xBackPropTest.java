package xjava.learning;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

class xBackPropTest {

  @Test
  @Timeout(60)
  void trainingEndsOnIterationCountWhenPatternsCannotFit() {
    // the same input wanted as 0 and as 1 can never fit both
    xPatternList p = new xPatternList();
    p.add(new double[] {0.5, 0.5}, new double[] {0.0});
    p.add(new double[] {0.5, 0.5}, new double[] {1.0});
    xBackProp b = new xBackProp(2, 2, 1, 0.25, 0.5);
    // No fit is possible, so the run stops at the iteration limit and returns 50.
    assertEquals(50, b.trainNetwork(p, p.size(), 50, 0.05, false));
  }

  @Test
  @Timeout(60)
  void trainingEndsOnceTheRequiredNumberOfPatternsFits() {
    // perceptron (no middle layer, constant third input as bias): one input is wanted three times
    // as 0 and once as 1, so at most five of the six patterns can fit; the run ends on that
    // count without an iteration limit
    xPatternList p = new xPatternList();
    for (int i = 0; i < 3; i++) p.add(new double[] {0.0, 0.1, 1}, new double[] {0.0});
    p.add(new double[] {0.0, 0.1, 1}, new double[] {1.0});
    p.add(new double[] {0.9, 1.0, 1}, new double[] {1.0});
    p.add(new double[] {1.0, 0.9, 1}, new double[] {1.0});
    xBackProp b = new xBackProp(3, 0, 1, 0.25, 0.5);
    // Iteration limit -1 means none; with tolerance 0.35 a target of 1 fits above 0.65 and a
    // target of 0 fits below 0.35.
    b.trainNetwork(p, 5, -1, 0.35, false);
    assertTrue(b.runNetwork(new double[] {0.9, 1.0, 1})[0] > 0.65);
    assertTrue(b.runNetwork(new double[] {0.0, 0.1, 1})[0] < 0.35);
    // Zero middle nodes leave no middle layer at all.
    assertNull(b.getNetwork().getMiddleNodes());
  }
}
