/*
 * Splits float data into low and high arrays with the same rules as xDoubleThreshold: values above
 * highT are kept in both, values above only lowT in the low array, and zero elsewhere. Thresholds
 * are absolute in the static overloads, or relative to the data's range via thres() in the
 * constructors given data.
 */
package xjava.canny;

import xjava.array.xArr2Df;



public class xDoubleThresholdF {
  private float[] in;
  private float[] outLow;
  private float[] outHigh;

  private double lowThresRel;
  private double highThresRel;

  public static void main(String[] args) {
  }

  /**
   * in is null at this point, so both outputs stay null.
   */
  public xDoubleThresholdF(double lowRel, double highRel) {
    this.lowThresRel = lowRel;
    this.highThresRel = highRel;
    if (in != null) thres();
  }

  public xDoubleThresholdF(float[] in, double lowRel, double highRel) {
    this.in = in;
    this.lowThresRel = lowRel;
    this.highThresRel = highRel;
    if (this.in != null) thres();
  }

  public xDoubleThresholdF(xArr2Df in, double lowRel, double highRel) {
    this.in = in.dat;
    this.lowThresRel = lowRel;
    this.highThresRel = highRel;
    if (this.in != null) thres();
  }

  public float[] getLow() { return outLow; }

  public float[] getHigh() { return outHigh; }

  public void thres() {
    outLow = new float[in.length];
    outHigh = new float[in.length];

    // min and max are accumulated in double, starting from ±Float.MAX_VALUE; with empty input they
    // stay there, but no output element is written.
    double min = Float.MAX_VALUE, max = -Float.MAX_VALUE;
    for (int i=0;i<in.length;i++) {
      min = in[i] < min ? in[i] : min;
      max = in[i] > max ? in[i] : max;
    }

    double lowT = lowThresRel * (max - min) + min;
    double highT = highThresRel * (max - min) + min;
    doubleThreshold(in,outLow,outHigh,lowT,highT);
  }

  /**
   * outLow and outHigh must hold at least in.length values.
   */
  public static void doubleThreshold(float[] in, float[] outLow, float[] outHigh, double lowT, double highT) {
    for (int i=0;i<in.length;i++) {
      if (in[i] > highT) outLow[i] = outHigh[i] = in[i];
      else if (in[i] > lowT) { outLow[i] = in[i]; outHigh[i] = 0; }
      else { outLow[i] = 0; outHigh[i] = 0; }
    }
  }

  /**
   * Called by xConnectRegion3Df with absolute limits; returns {low, high}, each a new array of
   * in.length values.
   */
  public static float[][] doubleThreshold(float[] in, double lowT, double highT) {
    float[][] thres = new float[2][in.length];
    float[] outLow = thres[0];
    float[] outHigh = thres[1];
    for (int i=0;i<in.length;i++) {
      if (in[i] > highT) outLow[i] = outHigh[i] = in[i];
      else if (in[i] > lowT) { outLow[i] = in[i]; outHigh[i] = 0; }
      else { outLow[i] = 0; outHigh[i] = 0; }
    }
    return thres;
  }

  /**
   * Rows are sized from in[0], so an empty outer array throws, and a row longer than the first
   * overflows its output row.
   */
  public static float[][][] doubleThreshold(float[][] in, double lowT, double highT) {
    float[][][] thres = new float[2][in.length][in[0].length];
    float[][] outLow = thres[0];
    float[][] outHigh = thres[1];
    for (int i=0;i<in.length;i++)
    for (int j=0;j<in[i].length;j++) {
      if (in[i][j] > highT) outLow[i][j] = outHigh[i][j] = in[i][j];
      else if (in[i][j] > lowT) { outLow[i][j] = in[i][j]; outHigh[i][j] = 0; }
      else { outLow[i][j] = outHigh[i][j] = 0; }
    }
    return thres;
  }

}
