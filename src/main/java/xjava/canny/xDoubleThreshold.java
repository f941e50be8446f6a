/*
 * Splits an array of values into two arrays using two thresholds. A value above the high threshold
 * is kept in both, a value above only the low one is kept in the low array, and every other
 * position becomes zero in both. Constructors that receive data derive the thresholds from its
 * range through thres() and keep the results for getLow and getHigh. The static doubleThreshold
 * overloads take absolute thresholds and work on double or float data in one or two dimensions.
 */
package xjava.canny;

import xjava.array.xArr2D;



public class xDoubleThreshold {
  private double[] in;
  private double[] outLow;
  private double[] outHigh;

  private double lowThresRel;
  private double highThresRel;

  public static void main(String[] args) {
  }

  /**
   * in is still null here, so thres() does not run and getLow and getHigh return null.
   */
  public xDoubleThreshold(double lowRel, double highRel) {
    this.lowThresRel = lowRel;
    this.highThresRel = highRel;
    if (in != null) thres();
  }

  public xDoubleThreshold(double[] in, double lowRel, double highRel) {
    this.in = in;
    this.lowThresRel = lowRel;
    this.highThresRel = highRel;
    if (this.in != null) thres();
  }

  public xDoubleThreshold(xArr2D in, double lowRel, double highRel) {
    this.in = in.dat;
    this.lowThresRel = lowRel;
    this.highThresRel = highRel;
    if (this.in != null) thres();
  }

  public double[] getLow() { return outLow; }

  public double[] getHigh() { return outHigh; }

  /**
   * Maps the relative fractions onto [min, max] of the input. Example: min 10, max 110, lowRel
   * 0.2, highRel 0.5 give lowT 30 and highT 60, so 45 and 60 go to the low array only and 75 goes
   * to both.
   */
  public void thres() {
    outLow = new double[in.length];
    outHigh = new double[in.length];

    double min = 1e+38, max = -1e+38;
    for (int i=0;i<in.length;i++) {
      min = in[i] < min ? in[i] : min;
      max = in[i] > max ? in[i] : max;
    }

    // If all values are equal, max - min is 0, both thresholds equal that value, and the strict >
    // tests zero every output.
    double lowT = lowThresRel * (max - min) + min;
    double highT = highThresRel * (max - min) + min;
    doubleThreshold(in,outLow,outHigh,lowT,highT);
  }

  /**
   * outLow and outHigh must hold at least in.length values; each of their first in.length
   * positions is overwritten.
   */
  public static void doubleThreshold(double[] in, double[] outLow, double[] outHigh, double lowT, double highT) {
    for (int i=0;i<in.length;i++) {
      if (in[i] > highT) outLow[i] = outHigh[i] = in[i];
      else if (in[i] > lowT) { outLow[i] = in[i]; outHigh[i] = 0; }
      else { outLow[i] = 0; outHigh[i] = 0; }
    }
  }

  public static double[][] doubleThreshold(double[] in, double lowT, double highT) {
    double[][] thres = new double[2][in.length];
    double[] outLow = thres[0];
    double[] outHigh = thres[1];
    for (int i=0;i<in.length;i++) {
      if (in[i] > highT) outLow[i] = outHigh[i] = in[i];
      else if (in[i] > lowT) { outLow[i] = in[i]; outHigh[i] = 0; }
      else { outLow[i] = 0; outHigh[i] = 0; }
    }
    return thres;
  }

  public static double[][][] doubleThreshold(double[][] in, double lowT, double highT) {
    // Rows are sized from in[0], so an empty outer array throws, and a row longer than the first
    // overflows its output row.
    double[][][] thres = new double[2][in.length][in[0].length];
    double[][] outLow = thres[0];
    double[][] outHigh = thres[1];
    for (int i=0;i<in.length;i++)
    for (int j=0;j<in[i].length;j++) {
      if (in[i][j] > highT) outLow[i][j] = outHigh[i][j] = in[i][j];
      else if (in[i][j] > lowT) { outLow[i][j] = in[i][j]; outHigh[i][j] = 0; }
      else { outLow[i][j] = outHigh[i][j] = 0; }
    }
    return thres;
  }

  public static void doubleThreshold(float[] in, float[] outLow, float[] outHigh, double lowT, double highT) {
    for (int i=0;i<in.length;i++) {
      if (in[i] > highT) outLow[i] = outHigh[i] = in[i];
      else if (in[i] > lowT) { outLow[i] = in[i]; outHigh[i] = 0; }
      else { outLow[i] = 0; outHigh[i] = 0; }
    }
  }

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
