/*
 * Updates a slider's value and its text field each time the slider moves. It marks the tracer
 * changed and divides the slider position by resValue to get the value.
 */
package braraLor;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import xjava.printf.xFormat;
import xjava.printf.xParam;

class XzBubbleTracerSliderValueChangeListener implements ChangeListener {
  private final xzBubbleTracer.xSliderCombination combination;
  
  XzBubbleTracerSliderValueChangeListener(final xzBubbleTracer.xSliderCombination combination) {
    super();

    this.combination = combination;
  }
  
  public void stateChanged(final ChangeEvent e) {
    combination.tracer.changed=true;
    if(combination.isInt) {
      combination.value=Math.round(combination.jSliderValue.getValue()/combination.resValue);
    }
    else {
      combination.value=(double)combination.jSliderValue.getValue()/combination.resValue;
    }
    // The field width comes from log10 of resValue; e.g. resValue 100 gives "%2d" for integers, or
    // "%5.2f" for decimals.
    int exponent=(int)(Math.log(combination.resValue)/Math.log(10));
    String formatString;
    if(combination.isInt) {
      formatString="%"+exponent+"d";
    }
    else {
      formatString="%"+(exponent+3)+"."+exponent+"f";
    }
    String s=xFormat.sprintf(formatString,new xParam().put(combination.value));
    combination.jTextFieldValue.setText(s);
  }
}
