/*
 * Keeps a slider and its text field in step: on each slider move it marks the tracer as changed,
 * turns the slider's integer position into the combination's value by dividing by resValue, and
 * writes that value into the text field.
 */
package braraLor;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import xjava.printf.xFormat;
import xjava.printf.xParam;

class XzBubbleTracerClosure27 implements ChangeListener {
  private final xzBubbleTracer.xSliderCombination combination;

  XzBubbleTracerClosure27(final xzBubbleTracer.xSliderCombination combination) {
    super();

    this.combination = combination;
  }

  public void stateChanged(final ChangeEvent e) {
    combination.tracer.changed = true;
    if (combination.isInt) {
      combination.value = Math
          .round(combination.jSliderValue.getValue() / combination.resValue);
    } else {
      combination.value = (double) combination.jSliderValue.getValue() / combination.resValue;
    }
    // The digit count is the base-10 logarithm of resValue, e.g. resValue 100 gives 2, so integers
    // print with "%2d" and decimals with "%5.2f".
    int exponent = (int) (Math.log(combination.resValue) / Math.log(10));
    String formatString;
    if (combination.isInt) {
      formatString = "%" + exponent + "d";
    } else {
      formatString = "%" + (exponent + 3) + "." + exponent + "f";
    }
    String s = xFormat.sprintf(formatString, new xParam().put(combination.value));
    combination.jTextFieldValue.setText(s);
  }
}
