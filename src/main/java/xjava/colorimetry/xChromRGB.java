package xjava.colorimetry;

/**
 * A class for storing chromaticities of RGB component stimuli and
 * white point of phosphors in the x,y coordinates of the 1931 CIE
 * chromaticity system, with matrix that converts between RGB and
 * XYZ spaces.
 */

public class xChromRGB{
  public double xW, yW, xR, yR, xG, yG, xB, yB;
  public double gamma;

  /**
   * A constructor for the desired chromaticities of RGB components and white point, 
   * and the desired gamma value of the monitor.
   */
 
  public xChromRGB(double xW, double yW, double xR, double yR, double xG, double yG, double xB, double yB, double gamma){
    this.xW = xW; this.yW = yW;
    this.xR = xR; this.yR = yR;
    this.xG = xG; this.yG = yG;
    this.xB = xB; this.yB = yB;
    this.gamma = gamma;
  }

  /**
   * A method for retreiving the gamma value of the monitor.
   */

  public double getGamma() {
    return gamma;
  }
  
  /**
   * A method for retreiving the chromaticities of the white point.
   */

  public double[] getWhitexy() {
    return new double[] { xW, yW };
  }

  /**
   * A method for retreiving the chromaticities of the red stimulus.
   */

  public double[] getRedxy() {
    return new double[] { xR, yR };
  }

  /**
   * A method for retreiving the chromaticities of the green stimulus.
   */

  public double[] getGreenxy() {
    return new double[] { xG, yG };
  }

  /**
   * A method for retreiving the chromaticities of the blue stimulus.
   */

  public double[] getBluexy() {
    return new double[] { xB, yB };
  }

  /**
   * A method for setting the gamma value for the monitor.
   */

  public void setGamma(double g) {
    gamma = g;
  }

  /**
   * A method for setting the chromaticities of the white point.
   */

  public void setWhitexy(double x, double y) {
    xW = x;
    yW = y;
  }

  /**
   * A method for setting the chromaticities of the red stimulus.
   */

  public void setRedxy(double x, double y) {
    xR = x;
    yR = y;
  }

  /**
   * A method for setting the chromaticities of the green stimulus.
   */

  public void setGreenxy(double x, double y) {
    xG = x;
    yG = y;
  }

  /**
   * A method for setting the chromaticities of the blue stimulus.
   */

  public void setBluexy(double x, double y) {
    xB = x;
    yB = y;
  }

  /**
   * These nine matrix coefficient methods calculate the non-inverted matrix for converting from an RGB device colorspace to its corresponding XYZ colorspace.
   */
  
  public double a11() {
    return xR * (xW * (-yB + yG) + xG * (yB - yW) + xB * (-yG + yW)) / 
		((xG * yB - xR * yB - xB * yG + xR * yG + xB * yR - xG * yR) * yW);
  }

  public double a12() {
    return xG * (xW * (yB -yR) + xB * (yR - yW) + xR * (-yB + yW)) / 
		((xG * yB - xR * yB - xB * yG + xR * yG + xB * yR - xG * yR) * yW);
  }

  public double a13() {
    return xB * (xW * (-yG + yR) + xR * (yG - yW) + xG * (-yR + yW)) / 
		((xG * yB - xR * yB - xB * yG + xR * yG + xB * yR - xG * yR) * yW);
  }

  public double a21() {
    return yR * (xW * (-yB + yG) + xG * (yB - yW) + xB * (-yG + yW)) / 
		((xG * yB - xR * yB - xB * yG + xR * yG + xB * yR - xG * yR) * yW);
  }

  public double a22() {
    return yG * (xW * (yB -yR) + xB * (yR - yW) + xR * (-yB + yW)) / 
		((xG * yB - xR * yB - xB * yG + xR * yG + xB * yR - xG * yR) * yW);
  }

  public double a23() {
    return yB * (xW * (-yG + yR) + xR * (yG - yW) + xG * (-yR + yW)) / 
		((xG * yB - xR * yB - xB * yG + xR * yG + xB * yR - xG * yR) * yW);
  }

  /**
   * (-1 + xR) + yR equals -(1 - xR - yR), the negated z of red, so the denominator here is negated
   * as well to keep the coefficient's sign.
   */
  public double a31() {
    return ((-1 + xR) + yR) * (xW * (-yB + yG) + xG * (yB - yW) + xB * (-yG + yW)) /
    	((-(xG * yB) + xR * yB + xB * yG- xR * yG - xB * yR + xG * yR) * yW);
  }

  /**
   * The leading factor is the negated z of green; its sign is offset by the numerator terms being
   * negated instead of the denominator.
   */
  public double a32() {
    return ((-1 + xG) + yG) * (xW * (-yB + yR) + xR * (yB - yW) + xB * (-yR + yW)) / 
    	((xG  * yB - xR * yB - xB * yG + xR * yG + xB * yR - xG * yR) * yW);
  }

  /**
   * As in a31, the negated z of blue is paired with a negated denominator.
   */
  public double a33() {
    return ((-1 + xB) + yB) * (xW * (-yG + yR) + xR * (yG - yW) + xG * (-yR + yW)) / 
    	((-(xG * yB) + xR * yB + xB * yG - xR * yG - xB * yR + xG * yR) * yW);
  }

  /**
   * These nine inverse matrix coefficient methods calculate the inverted matrix for converting from XYZ colorspace to RGB device colorspace,
   * given the specific chromaticities of the components of the specific RGB colorspace.
   */

  public double ia11() {
    return ((-1 + xG) * yB + yG - xB * yG) * yW 
		/ (xG * yB - xW * yB - xB * yG + xW * yG + xB * yW - xG * yW);
  }

  public double ia12() {
    return (xG - xG * yB + xB * (-1 +yG)) * yW 
	/ (-(xG * yB) + xW * yB + xB * yG - xW * yG - xB * yW + xG * yW);
  }

  public double ia13() {
    return (xG * yB - xB * yG) * yW 
		/ (xG * yB - xW * yB - xB * yG + xW * yG + xB * yW - xG * yW);
  }

  public double ia21() {
    return ((-1 + xR) * yB + yR - xB * yR) * yW 
		/ (xR * yB - xW * yB - xB * yR + xW * yR + xB * yW - xR * yW);
  }

  public double ia22() {
    return (xR - xR * yB + xB * (-1 +yR)) * yW 
	/ (-(xR * yB) + xW * yB + xB * yR - xW * yR - xB * yW + xR * yW);
  }

  public double ia23() {
    return (xR * yB - xB * yR) * yW 
		/ (xR * yB - xW * yB - xB * yR + xW * yR + xB * yW - xR * yW);
  }

  public double ia31() {
    return ((-1 + xR) * yG + yR - xG * yR) * yW
		/ (xR * yG - xW * yG - xG * yR + xW * yR + xG * yW - xR * yW);
  }

  public double ia32() {
    return (xR - xR * yG + xG * (-1 +yR)) * yW 
	/ (-(xR * yG) + xW * yG + xG * yR - xW * yR - xG * yW + xR * yW);
  }

  public double ia33() {
    return (xR * yG - xG * yR) * yW 
		/ (xR * yG - xW * yG - xG * yR + xW * yR + xG * yW - xR * yW);
  }
  
  /**
   * Returns the values for an entire RGB colorspace.
   */

  public String toString() {
  	return "xy of W: " + xW + ", " + yW
  		+", R: " + xR + ", " + yR
  		+", G: " + xG + ", " + yG
  		+", B: " + xB + ", " + yB
  		+", gamma: " + gamma;
  }
}
