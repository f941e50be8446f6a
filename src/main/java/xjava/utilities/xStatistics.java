package xjava.utilities;

import java.awt.Color;
import java.awt.Font;

import de.lmu.ifi.dbs.elki.math.statistics.distribution.StudentsTDistribution;

import xjava.display.xGeomView;
import xjava.display.xPlot;
import xjava.geometry.xShape;
import xjava.matrix.xVector;
import xjava.printf.xFormat;
import xjava.printf.xParam;

/**
 * Statistical helpers of the xjava library: mean and standard deviation of data sets,
 * confidence intervals, some distribution functions, plots of 2D points and table printing.
 */

public class xStatistics {
  // ************************************************************
  // PLOTS
  // ************************************************************

  /** Plots a two dimensional dataset with no weights.
   * @param vals x_i
   * @return statistics as returned by meanStdDev(double[][], double[][]) */
  public static double[][] plotPoints2D(double[][] vals) {
    return plotPoints2D(vals, (double[][])null);
  }
  /** Plots a two dimensional dataset.
   * @param vals x_i
   * @param vect axes ranges {{minX,maxX},{minY,maxY}}, or null for the data range
   * @return statistics as returned by meanStdDev(double[][], double[][]) */
  public static double[][] plotPoints2D(double[][] vals, double[][] vect) {
    return plotPoints2D(vals, vect, "Test", true);
  }
  
  /** Plots a two dimensional dataset.
   * @param vals x_i
   * @param vect axes ranges {{minX,maxX},{minY,maxY}}, or null for the data range
   * @param title GeomView title
   * @param show unused
   * @return statistics as returned by meanStdDev(double[][], double[][]) */
  public static double[][] plotPoints2D(double[][] vals, double[][] vect, String title, boolean show) {
    return plotPoints2D(vals, (double[][])null, vect, title, show);
  }
  
  /** Plots a two dimensional dataset with weights.
   * @param vals x_i
   * @param weights w_i
   * @param vect axes ranges {{minX,maxX},{minY,maxY}}, or null for the data range
   * @param title GeomView title
   * @param show unused
   * @return statistics as returned by meanStdDev(double[][], double[][]) */
  public static double[][] plotPoints2D(double[][] vals, double[][] weights, double[][] vect, String title, boolean show) {
    return plotPoints2D(vals, weights, vect, title, 5);
  }
  
  /** Plots a two dimensional dataset with weights.
   * @param vals x_i
   * @param weights w_i
   * @param thick Thickness of the points
   * @return statistics as returned by meanStdDev(double[][], double[][]) */
  public static double[][] plotPoints2D(double[][] vals, double[][] weights, double[][] vect, String title, int thick) {
    return plotPoints2D(vals, weights, vect, title, null, 0, 0, thick);
  }
  
  /** Plots a two dimensional dataset with weights, in a matrix of pictures.
   * @param vals x_i
   * @param weights w_i
   * @param thick Thickness of the points; nothing is plotted if not positive
   * @return statistics as returned by meanStdDev(double[][], double[][]) */
  public static double[][] plotPoints2D(double[][] vals, double[][] weights, double[][] vect, String title, String glvFile, int m, int n, int thick) {
    // Compute most stats
    double[][] stat = meanStdDev(vals, weights);

    // A thick of 0 or less skips every drawing step and only returns the statistics.
    if (thick > 0) {
      // Values extracted from stat for plotting
      double meanX = stat[0][0];
      double meanY = stat[0][1];
      double  minX = stat[2][0];
      double  minY = stat[2][1];
      double  maxX = stat[3][0];
      double  maxY = stat[3][1];
      double  aSem = stat[5][0];
      double  bSem = stat[5][1];
      double   ang = stat[5][2];

      // Create GeomView: from a GLV file, as a matrix of pictures, or a single picture
      xGeomView gv;
      // A blank GLV file name falls through to the matrix or single picture choice.
      if (glvFile != null && glvFile.trim().length() != 0)
        gv = new xGeomView(m, n, glvFile);
      else if (m > 0 && n > 0)
        gv = new xGeomView(title, m, n);
      else
        gv = new xGeomView(title);
      gv.setLocation(800,200);
      gv.setSize(1000,1000);
      gv.setBorder(.01,.01);
      gv.setPaintOrder("pgl");
      gv.setRel(true);
      gv.setNumXY(1,1);
      gv.setPosXY(0,0);
      gv.setMouseAct(true, true);

      xVector[] v = new xVector[vals.length];
      for (int i=0; i<vals.length; i++)
        v[i] = new xVector(vals[i]);
      gv.setThick(thick);
      gv.setColor(Color.red);
      gv.addPoints(v);

      // Axes span the data range unless given explicitly
      gv.setThick(1);
      gv.setColor(Color.black);
      // Explicit ranges only move the axes, ticks and arrowheads; the points and ellipse keep
      // their data coordinates.
      if (vect != null) {
        minX = vect[0][0];
        maxX = vect[0][1];
        minY = vect[1][0];
        maxY = vect[1][1];
      }
      // Both axes are drawn through the origin, not through the data minimum, so data far from 0
      // may leave the axes off screen.
      gv.addLine(new xVector[] { new xVector(new double[] { minX, 0D }), new xVector(new double[] { maxX, 0D }) });
      gv.addLine(new xVector[] { new xVector(new double[] { 0D, minY }), new xVector(new double[] { 0D, maxY }) });

      // Arrow heads at the end of the axes
      gv.setThick(2);
      int[] ind = { 0,1,2 };
      Color[] col = { Color.black, Color.black, Color.black };
      // The arrowhead sizes are absolute offsets in data units, so they look right only when the
      // data spans roughly a unit range.
      double[][] ver = new double[][] { {maxX,-.007D},{maxX,.003D},{maxX+.03D,0D} };
      gv.addShape(new xShape(ver, ind, col));
      ver = new double[][] { {-.003D,maxY},{.007D,maxY},{0D,maxY+.03D} };
      gv.addShape(new xShape(ver, ind, col));

      // #Ticks and Axes labels
      int xTicks = 5;
      int yTicks = 5;
      Object[] tx = xPlot.calcTicks(xTicks, minX, maxX);
      double  dTxX   = ((Double)tx[0]).doubleValue();
      double maxTxX  = ((Double)tx[1]).doubleValue();
      double ratioTxX= ((Double)tx[2]).doubleValue();
      int exTxX      = ((Integer)tx[3]).intValue();
      int expTxX     = ((Integer)tx[4]).intValue();
      int ntxX       = ((Integer)tx[5]).intValue();
      String fmtTxX  = (String)tx[6];
      Object[] ty = xPlot.calcTicks(yTicks, minY, maxY);
      double  dTxY   = ((Double)ty[0]).doubleValue();
      double maxTxY  = ((Double)ty[1]).doubleValue();
      double ratioTxY= ((Double)ty[2]).doubleValue();
      int exTxY      = ((Integer)ty[3]).intValue();
      int expTxY     = ((Integer)ty[4]).intValue();
      int ntxY       = ((Integer)ty[5]).intValue();
      String fmtTxY  = (String)ty[6];
      String xLabel  = "phi";
      String yLabel  = "theta";

      // Write axes and scale ticks
      Font fontN = new Font("Times New Roman", Font.PLAIN, 20);
      double xSclWidth = (maxX-minX);
      double ySclWidth = (maxY-minY);
      gv.setFont(fontN);
      for (double i=dTxX; i<=maxTxX; i+=ratioTxX)
        if (Math.abs(i)<2) {
          gv.addLine(new double[] { i, -.01D }, new double[] { i, .01D });
          gv.addText(xFormat.sprintf(fmtTxX, (new xParam()).put(i)), new double[] { i-.015D,0 }, new double[][] { {5,-.5 }, {25,0 } });
        }
      if (xLabel != null && xLabel.length()>0)
        gv.addText(xLabel, new double[] { 1.6,0 }, new double[][] { {0,-1 }, {-10,0 } });

      // Write y labels
      for (double i=dTxY; i<=maxTxY; i+=ratioTxY)
        if (Math.abs(i)<2) {
          gv.addLine(new double[] { -.01D, i }, new double[] { .01D, i });
          gv.addText(xFormat.sprintf(fmtTxY, (new xParam()).put(i)), new double[] { 0,i }, new double[][] { {20,-1 }, {0,-.4 } });
        }
      if (yLabel != null && yLabel.length()>0)
        gv.addText(yLabel, new double[] { .015D, 1.57D }, new double[][] { {15,-1 }, {0,0 } });

      // Show ellipse
      gv.setThick(1);
      gv.setColor(Color.blue);
      // The ellipse uses a and b from meanStdDev, which are the square roots of the covariance
      // eigenvalues, so it is a one-sigma ellipse rotated by ang.
      gv.addEllipse(meanX,  meanY, aSem, bSem, ang);
      xVector s1a = new xVector(new double[] { meanX-aSem*Math.cos(ang), meanY-aSem*Math.sin(ang) });
      xVector s1b = new xVector(new double[] { meanX+aSem*Math.cos(ang), meanY+aSem*Math.sin(ang) });
      gv.addLine(new xVector[] { s1a, s1b });
      // The second line is the minor axis, turned pi/2 from the first.
      xVector s2a = new xVector(new double[] { meanX-bSem*Math.cos(ang+Math.PI/2D), meanY-bSem*Math.sin(ang+Math.PI/2D) });
      xVector s2b = new xVector(new double[] { meanX+bSem*Math.cos(ang+Math.PI/2D), meanY+bSem*Math.sin(ang+Math.PI/2D) });
      gv.addLine(new xVector[] { s2a, s2b });

      gv.plotNow();
    }
    return stat;
  }


  // ************************************************************
  // BASIC STATISTICS
  // ************************************************************

  /** Calculates the mean,the standar deviation, and min and max.
   * @param vals x_i
   * @return {mean, std-dev, min, max} */
  public static double[] meanStdDev(double[] vals) {
    return meanStdDev(vals, null);
  }
  /** Calculates the mean,the standar deviation, and min and max.
   * @param vals x_i
   * @param weights w_i
   * @return {mean, std-dev, min, max} */
  public static double[] meanStdDev(double[] vals, double[] weights) {
    if (weights != null) {
      if (vals.length!= weights.length)
        throw new IllegalArgumentException("xStatistics.meanStdDev: the 'weights' array needs to have the same number of elements than the 'vals' array");
      double sumw=0D;
      for (int i=0; i<weights.length; i++)
        sumw += weights[i];
      // Rescales the weights in place so they add up to the element count, making tot/n below a
      // weighted mean. Example: weights {1,3} become {0.5,1.5}. The caller's array is modified,
      // and a zero sum makes every weight infinite or NaN.
      for (int i=0; i<weights.length; i++)
        weights[i] *= (weights.length/sumw);
      double tot=0D;
      double min=Double.MAX_VALUE;
      // min starts at Double.MAX_VALUE and max at -Double.MAX_VALUE, so an empty array returns
      // them unchanged.
      double max=-Double.MAX_VALUE;
      for (int y=0; y<vals.length; y++) {
        tot += weights[y]*vals[y];
        min = (vals[y]<min)? vals[y]: min;
        max = (vals[y]>max)? vals[y]: max;
      }
      // Dividing by the element count is a weighted mean only because the weights above now add up
      // to that count.
      double mean = tot/(double)vals.length;
      double std1= 0D;
      for (int x=0; x<vals.length; x++)
        std1 += weights[x]*Math.pow((vals[x]-mean),2D);
      // Divides by n-1, giving the sample deviation. For one value this is 0/0 and gives NaN; for
      // an empty array n-1 is -1.
      double std = Math.sqrt(std1/(vals.length-1D));
      return new double[] {mean, std, min, max};
    } else {
      double tot=0D;
      double min=Double.MAX_VALUE;
      double max=-Double.MAX_VALUE;
      for (int y=0; y<vals.length; y++) {
        tot += vals[y];
        min = (vals[y]<min)? vals[y]: min;
        max = (vals[y]>max)? vals[y]: max;
      }
      double mean = tot/(double)vals.length;
      double std1= 0D;
      for (int x=0; x<vals.length; x++)
        std1 += Math.pow((vals[x]-mean),2D);
      double std = Math.sqrt(std1/(vals.length-1D));
      return new double[] {mean, std, min, max};
    }
  }
  /** Calculates the mean,the standar deviation, and min and max.
   * @param vals x_i
   * @return {mean, std-dev, min, max} */
  public static double[] meanStdDev(float[] vals) {
    return meanStdDev(vals, null);
  }
  /** Calculates the mean,the standar deviation, and min and max.
   * @param vals x_i
   * @param weights w_i
   * @return {mean, std-dev, min, max} */
  public static double[] meanStdDev(float[] vals, float[] weights) {
    if (weights != null) {
      if (vals.length!= weights.length)
        throw new IllegalArgumentException("xStatistics.meanStdDev: the 'weights' array needs to have the same number of elements than the 'vals' array");
      double sumw=0D;
      for (int i=0; i<weights.length; i++)
        sumw += weights[i];
      // Same in-place rescaling as the double version, so the caller's float weights are changed.
      for (int i=0; i<weights.length; i++)
        weights[i] *= (weights.length/sumw);
      double tot=0D;
      double min=Double.MAX_VALUE;
      double max=-Double.MAX_VALUE;
      for (int y=0; y<vals.length; y++) {
        tot += weights[y]*vals[y];
        min = (vals[y]<min)? vals[y]: min;
        max = (vals[y]>max)? vals[y]: max;
      }
      double mean = tot/(double)vals.length;
      double std1= 0D;
      for (int x=0; x<vals.length; x++)
        std1 += weights[x]*Math.pow((vals[x]-mean),2D);
      double std = Math.sqrt(std1/(vals.length-1D));
      return new double[] {mean, std, min, max};
    } else {
      double tot=0D;
      double min=Double.MAX_VALUE;
      double max=-Double.MAX_VALUE;
      for (int y=0; y<vals.length; y++) {
        tot += vals[y];
        min = (vals[y]<min)? vals[y]: min;
        max = (vals[y]>max)? vals[y]: max;
      }
      double mean = tot/(double)vals.length;
      double std1= 0D;
      for (int x=0; x<vals.length; x++)
        std1 += Math.pow((vals[x]-mean),2D);
      double std = Math.sqrt(std1/(vals.length-1D));
      return new double[] {mean, std, min, max};
    }
  }
  /** Calculates the mean,the standar deviation, and min and max.
   * @param vals x_i
   * @return {mean, std-dev, min, max} */
  public static double[] meanStdDev(int[] vals) {
    return meanStdDev(vals, null);
  }
  /** Calculates the mean,the standar deviation, and min and max.
   * @param vals x_i
   * @param weights w_i
   * @return {mean, std-dev, min, max} */
  public static double[] meanStdDev(int[] vals, int[] weights) {
    if (weights != null) {
      if (vals.length!= weights.length)
        throw new IllegalArgumentException("xStatistics.meanStdDev: the 'weights' array needs to have the same number of elements than the 'vals' array");
      double sumw=0D;
      for (int i=0; i<weights.length; i++)
        sumw += weights[i];
      // The weights are int, so they are not rescaled in place; each is multiplied by n/sumw when
      // used, so they add up to the element count as in the double version.
      double scale=weights.length/sumw;
      double tot=0D;
      double min=Double.MAX_VALUE;
      double max=-Double.MAX_VALUE;
      for (int y=0; y<vals.length; y++) {
        tot += scale*weights[y]*vals[y];
        min = (vals[y]<min)? vals[y]: min;
        max = (vals[y]>max)? vals[y]: max;
      }
      double mean = tot/(double)vals.length;
      double std1= 0D;
      for (int x=0; x<vals.length; x++)
        std1 += scale*weights[x]*Math.pow((vals[x]-mean),2D);
      double std = Math.sqrt(std1/(vals.length-1D));
      return new double[] {mean, std, min, max};
    } else {
      double tot=0D;
      double min=Double.MAX_VALUE;
      double max=-Double.MAX_VALUE;
      for (int y=0; y<vals.length; y++) {
        tot += vals[y];
        min = (vals[y]<min)? vals[y]: min;
        max = (vals[y]>max)? vals[y]: max;
      }
      double mean = tot/(double)vals.length;
      double std1= 0D;
      for (int x=0; x<vals.length; x++)
        std1 += Math.pow((vals[x]-mean),2D);
      double std = Math.sqrt(std1/(vals.length-1D));
      return new double[] {mean, std, min, max};
    }
  }
  /** Calculates the mean, the standard deviation, min and max for a 2D matrix.
   * @param vals x_i
   * @return {{meanX,meanY},{std-devX,std-devY,sqrt(covariance)},{minX,minY},{maxX,maxY},{correlation},{semi-axis a,semi-axis b,angle}} */
  public static double[][] meanStdDev(double[][] vals) {
    return meanStdDev(vals, (double[][])null);
  }
  /** Calculates the mean, the standard deviation, min and max for a 2D matrix.
   * @param vals x_i
   * @param weights w_i
   * @return {{meanX,meanY},{std-devX,std-devY,sqrt(covariance)},{minX,minY},{maxX,maxY},{correlation},{semi-axis a,semi-axis b,angle}} */
  public static double[][] meanStdDev(double[][] vals, double[][] weights) {
    if (weights != null) {
      if (vals.length!= weights.length)
        throw new IllegalArgumentException("xStatistics.meanStdDev: the 'weights' array needs to have the same number of elements than the 'vals' array");
      double[] sumw={0D,0D};
      for (int i=0; i<weights.length; i++) for (int j=0; j<weights[i].length; j++) sumw[j] += weights[i][j];
      // Rescales the weights of each axis by n/sumw so they add up to the number of points; the
      // caller's array is changed in place. Example: weights {{1,3},{2,2}} give sums 3 and 5, so
      // the x weights are multiplied by 2/3 and the y weights by 0.4. A zero total gives infinite
      // or NaN weights.
      for (int i=0; i<weights.length; i++) for (int j=0; j<weights[i].length; j++) weights[i][j] *= (vals.length/sumw[j]);

      double[] tot={0D,0D};
      double[] min={Double.MAX_VALUE,Double.MAX_VALUE};
      // max starts at -Double.MAX_VALUE for both axes, so it is the largest value on each axis.
      double[] max={-Double.MAX_VALUE,-Double.MAX_VALUE};
      for (int y=0; y<vals.length; y++) {
        // Only columns 0 and 1 exist in tot, min and max, so every row must have exactly two
        // values. A longer row throws ArrayIndexOutOfBoundsException; a shorter one fails at the
        // covariance step.
        for (int x=0; x<vals[y].length; x++) {
          tot[x] += weights[y][x]*vals[y][x];
          min[x] = (vals[y][x]<min[x])? vals[y][x]: min[x];
          max[x] = (vals[y][x]>max[x])? vals[y][x]: max[x];
        }
      }
      double[] mean = { tot[0]/vals.length, tot[1]/vals.length };
      double[] std1 = {0D,0D,0D};
      for (int y=0; y<vals.length; y++) {
        for (int x=0; x<vals[y].length; x++)
          std1[x] += weights[y][x]*Math.pow((vals[y][x]-mean[x]),2D);
        // The cross term is weighted by the geometric mean of the point's two weights.
        std1[2] += Math.sqrt(weights[y][0]*weights[y][1])*(vals[y][0]-mean[0])*(vals[y][1]-mean[1]);
      }
      // All three sums, covariance included, are divided by n-1. After the square root below, the
      // third entry of std1 holds sqrt(covariance), which is NaN when the covariance is negative.
      for (int y=0; y<std1.length; y++) std1[y]/=(vals.length-1D);
      double sigma=std1[0];
      double sigma_=std1[1];
      double covs =std1[2];
      for (int y=0; y<std1.length; y++) std1[y] = Math.sqrt(std1[y]);

      // Correlation
      double r = covs/Math.sqrt(sigma*sigma_);

      // Eigenvectors and values
      double D=  Math.sqrt(Math.pow(sigma_-sigma,2D)+4D*covs*covs);
      double sig1=(sigma+sigma_+D)/2D;
      double sig2=(sigma+sigma_-D)/2D;
      double a   =Math.sqrt(sig1);
      double b   =Math.sqrt(sig2);
      // Half of atan2(2cov, sx²-sy²), the angle of the major axis, the one that goes with a.
      double ang =Math.atan2(2D*covs, sigma-sigma_)/2D;

      return new double[][] { mean, std1, min, max, { r }, {a,b,ang} };
    } else { 
      double[] tot={0D,0D};
      double[] min={Double.MAX_VALUE,Double.MAX_VALUE};
      double[] max={-Double.MAX_VALUE,-Double.MAX_VALUE};
      for (int y=0; y<vals.length; y++) {
        for (int x=0; x<vals[y].length; x++) {
          tot[x] += vals[y][x];
          min[x] = (vals[y][x]<min[x])? vals[y][x]: min[x];
          max[x] = (vals[y][x]>max[x])? vals[y][x]: max[x];
        }
      }
      double[] mean = { tot[0]/vals.length, tot[1]/vals.length };
      double[] std1 = {0D,0D,0D};
      for (int y=0; y<vals.length; y++) {
        for (int x=0; x<vals[y].length; x++)
          std1[x] += Math.pow((vals[y][x]-mean[x]),2D);
        std1[2] += (vals[y][0]-mean[0])*(vals[y][1]-mean[1]);
      }
      for (int y=0; y<std1.length; y++) std1[y]/=(vals.length-1D);
      double sigma=std1[0];
      double sigma_=std1[1];
      double covs =std1[2];
      for (int y=0; y<std1.length; y++) std1[y] = Math.sqrt(std1[y]);

      // Correlation
      double r = covs/Math.sqrt(sigma*sigma_);

      // Eigenvectors and values
      double D=  Math.sqrt(Math.pow(sigma_-sigma,2D)+4D*covs*covs);
      double sig1=(sigma+sigma_+D)/2D;
      double sig2=(sigma+sigma_-D)/2D;
      double a   =Math.sqrt(sig1);
      double b   =Math.sqrt(sig2);
      double ang =Math.atan2(2D*covs, sigma-sigma_)/2D;

      return new double[][] { mean, std1, min, max, { r }, {a,b,ang} };
    }
  }
  /** Calculates the mean, the standard deviation, min and max for a 2D matrix.
   * @param vals x_i
   * @return {{meanX,meanY},{std-devX,std-devY,sqrt(covariance)},{minX,minY},{maxX,maxY},{correlation},{semi-axis a,semi-axis b,angle}} */
  public static float[][] meanStdDev(float[][] vals) {
    return meanStdDev(vals, (float[][])null);
  }
  /** Calculates the mean, the standard deviation, min and max for a 2D matrix.
   * @param vals x_i
   * @param weights w_i
   * @return {{meanX,meanY},{std-devX,std-devY,sqrt(covariance)},{minX,minY},{maxX,maxY},{correlation},{semi-axis a,semi-axis b,angle}} */
  public static float[][] meanStdDev(float[][] vals, float[][] weights) {
    if (weights != null) {
      if (vals.length!= weights.length)
        throw new IllegalArgumentException("xStatistics.meanStdDev: the 'weights' array needs to have the same number of elements than the 'vals' array");
      float[] sumw={0F,0F};
      for (int i=0; i<weights.length; i++) for (int j=0; j<weights[i].length; j++) sumw[j] += weights[i][j];
      // In float, n/sumw is evaluated in float, so large data sets lose precision in the
      // weight sum.
      for (int i=0; i<weights.length; i++) for (int j=0; j<weights[i].length; j++) weights[i][j] *= (vals.length/sumw[j]);

      float[] tot={0F,0F};
      float[] min={Float.MAX_VALUE,Float.MAX_VALUE};
      float[] max={-Float.MAX_VALUE,-Float.MAX_VALUE};
      for (int y=0; y<vals.length; y++) {
        for (int x=0; x<vals[y].length; x++) {
          tot[x] += weights[y][x]*vals[y][x];
          min[x] = (vals[y][x]<min[x])? vals[y][x]: min[x];
          max[x] = (vals[y][x]>max[x])? vals[y][x]: max[x];
        }
      }
      float[] mean = { tot[0]/vals.length, tot[1]/vals.length };
      float[] std1 = {0F,0F,0F};
      for (int y=0; y<vals.length; y++) {
        for (int x=0; x<vals[y].length; x++)
          std1[x] += weights[y][x]*(float)Math.pow((vals[y][x]-mean[x]),2D);
        std1[2] += (float)Math.sqrt(weights[y][0]*weights[y][1])*(vals[y][0]-mean[0])*(vals[y][1]-mean[1]);
      }
      // The int n-1 is cast to float before dividing; for one row it is 0 and every entry becomes
      // infinite or NaN.
      for (int y=0; y<std1.length; y++) std1[y]/=(float)(vals.length-1);
      float  sigma=std1[0];
      float  sigma_=std1[1];
      float  covs =std1[2];
      for (int y=0; y<std1.length; y++) std1[y] = (float)Math.sqrt(std1[y]);

      // Correlation
      float r = covs/(float)Math.sqrt(sigma*sigma_);

      // Eigenvectors and values
      float D=  (float)Math.sqrt(Math.pow(sigma_-sigma,2D)+4F*covs*covs);
      float sig1=(sigma+sigma_+D)/2F;
      float sig2=(sigma+sigma_-D)/2F;
      float a   =(float)Math.sqrt(sig1);
      float b   =(float)Math.sqrt(sig2);
      float ang =(float)Math.atan2(2F*covs, sigma-sigma_)/2F;

      return new float[][] { mean, std1, min, max, { r }, {a,b,ang} };
    } else { 
      float[] tot={0F,0F};
      float[] min={Float.MAX_VALUE,Float.MAX_VALUE};
      float[] max={-Float.MAX_VALUE,-Float.MAX_VALUE};
      for (int y=0; y<vals.length; y++) {
        for (int x=0; x<vals[y].length; x++) {
          tot[x] += vals[y][x];
          min[x] = (vals[y][x]<min[x])? vals[y][x]: min[x];
          max[x] = (vals[y][x]>max[x])? vals[y][x]: max[x];
        }
      }
      float[] mean = { tot[0]/vals.length, tot[1]/vals.length };
      float[] std1 = {0F,0F,0F};
      for (int y=0; y<vals.length; y++) {
        for (int x=0; x<vals[y].length; x++)
          std1[x] += (float)Math.pow((vals[y][x]-mean[x]),2D);
        std1[2] += (vals[y][0]-mean[0])*(vals[y][1]-mean[1]);
      }
      for (int y=0; y<std1.length; y++) std1[y]/=(float)(vals.length-1);
      float  sigma=std1[0];
      float  sigma_=std1[1];
      float  covs =std1[2];
      for (int y=0; y<std1.length; y++) std1[y] = (float)Math.sqrt(std1[y]);

      // Correlation
      float r = covs/(float)Math.sqrt(sigma*sigma_);

      // Eigenvectors and values
      float D=  (float)Math.sqrt(Math.pow(sigma_-sigma,2D)+4F*covs*covs);
      float sig1=(sigma+sigma_+D)/2F;
      float sig2=(sigma+sigma_-D)/2F;
      float a   =(float)Math.sqrt(sig1);
      float b   =(float)Math.sqrt(sig2);
      float ang =(float)Math.atan2(2F*covs, sigma-sigma_)/2F;

      return new float[][] { mean, std1, min, max, { r }, {a,b,ang} };
    }
  }
  
  /** Confidence interval for a given alfa.
   * @param vals x_i
   * @param alfa
   * @return {ci1, ci2} */
  public static double[] confInter(double[] vals, double alfa) {
    double n = vals.length;
    double[] stat = meanStdDev(vals);
    // A variance, the squared deviation, is passed; the overload below takes its square root.
    return confInter(stat[0], stat[1]*stat[1], n, alfa);
  }

  /** Confidence interval for a given alfa.
   * @param mean
   * @param var
   * @param n
   * @param alfa
   * @return {ci1, ci2} */
  public static double[] confInter(double mean, double var, double n, double alfa) {
    // t is the Student quantile at 1-alfa/2 with n-1 degrees of freedom, found by halving steps
    // on the distribution function.
    double t = 0D;
    for (double step = 1024D; step > 1e-12D; step /= 2D)
      if (StudentsTDistribution.cdf(t+step, (int)n-1) < 1D-alfa/2) t += step;
    return new double[] { mean-t*Math.sqrt(var)/Math.sqrt(n), mean+t*Math.sqrt(var)/Math.sqrt(n) };
  }



  // ************************************************************
  // DISTRIBUTION FUNCTIONS
  // ************************************************************

  /** Calculates the value for a normal function.
   * @param x
   * @param var
   * @return normal(x,var) */
  public static double normal(double x, double var) {
    return 1D/Math.sqrt(2D*Math.PI*var)*Math.exp(-x*x/(2D*var));
  }
  /** Calculates the value for a Student function.
   * @param t
   * @param n
   * @return studentt(t,n) */
  public static double student(double t, double n) {
    // The Student t density with n degrees of freedom. gamma only accepts integer or half-integer
    // arguments, so n must be an integer; other values return NaN.
    return Math.pow(1D+t*t/n, -(n+1D)/2D)*gamma((n+1D)/2D)/(Math.sqrt(n*Math.PI)*gamma(n/2D));
  }
  /** Calculates the value of the gamma function.
   * @param x
   * @return gamma(x) */
  public static double gamma(double x) {
    // A value within 1e-7 of an integer k returns (k-1)!; 0 or a negative integer calls factorial
    // with a negative number.
    if (Math.abs(x-Math.round(x))<1e-7D)
      return factorial((int)Math.round(x)-1);
    else if (Math.abs(Math.abs(x-Math.round(x))-.5D)<1e-7D)
      return ( Math.sqrt(Math.PI)*factorial((2*(int)Math.abs(x))) ) / ( Math.pow( 4D, (int)Math.abs(x) )*factorial((int)Math.abs(x)) );
    else
      // Only integer and half-integer arguments are supported
      return Double.NaN;
  }
  /** Calculates the value of the factorial function.
   * @param n
   * @return n! */
  public static double factorial(int n) {
    // Negative n skips the loop and returns n itself. The result is a double, so n above 170 gives
    // Infinity.
    if (n==0) return 1D;

    double r=n;
    // The pre-decrement multiplies n-1 down to 2. Example: 5 gives 5*4*3*2 = 120; 1 returns 1.
    while (--n>1)
      r*=n;
    return r;
  }


  // ************************************************************
  // PRINTING METHODS
  // ************************************************************

  /** Prints out given array in table format. */
  public static void printStat(String[] rowLab, String[] colLab, double[] stat) {
    printStat(rowLab, colLab, stat, 0);
  }

  /** Prints out given array in table format. */
  public static void printStat(String[] rowLab, String[] colLab, double[] stat, int offset) {
    // The row-major layout needs rowLab.length*colLab.length values after offset.
    if (stat.length-offset < rowLab.length*colLab.length) {
      System.out.println("******** Error in printStat: array 'stat' has not enough elements ********");
      return;
    }
    int[] sz = new int[colLab.length];
    for (int i=0; i<colLab.length; i++)
      sz[i] = colLab[i].trim().length();
    int cnt = offset;
    for (int i=0; i<rowLab.length; i++)
      for (int j=0; j<colLab.length; j++)
        sz[j] = (new Double(stat[cnt++]).toString().trim().length()>sz[j])? new Double(stat[cnt-1]).toString().trim().length(): sz[j];
    for (int i=0; i<colLab.length; i++)
      sz[i] += 4;

    int sRL=0;
    for (int i=0; i<rowLab.length; i++)
      sRL = (rowLab[i].length()>sRL)? rowLab[i].length(): sRL;

    // 32 blanks limit the padding; any label or value longer than 32 characters makes substring
    // throw.
    String blanks = "                                ";
    String top = blanks.substring(blanks.length()-sRL);
    for (int i=0; i<colLab.length; i++) {
      String temp = blanks + colLab[i];
      top += temp.substring(temp.length()-sz[i]);
    }
    System.out.println(top);
    int sTop = top.length();
    String sep = "";
    for (int i=0; i<sTop; i++)
      sep += "-";
    System.out.println(sep);
    cnt = offset;
    for (int i=0; i<rowLab.length; i++) {
      String s = (rowLab[i]+blanks).substring(0,sRL);
      String[] dat = new String[colLab.length];
      for (int j=0; j<colLab.length; j++)
        dat[j] = (blanks + new Double(stat[cnt++]).toString());
      for (int j=0; j<colLab.length; j++)
        dat[j] = dat[j].substring(dat[j].length()-sz[j]);
      System.out.print(s);
      for (int j=0; j<colLab.length; j++)
        System.out.print(dat[j]);
      System.out.println();
    }
    System.out.println(sep);
  }

  /** Prints out given array in table format. */
  public static void printStat(String[] rowLab, String[] colLab, double[][] stat) {
    if (stat.length < rowLab.length) {
      System.out.println("******** Error in printStat: array 'stat' has not enough elements ********");
      return;
    }
    int[] sz = new int[colLab.length];
    for (int i=0; i<colLab.length; i++)
      sz[i] = colLab[i].trim().length();
    // Column widths come from every row of stat, while each row must have at least as many entries
    // as colLab. A row longer than colLab throws when its width is stored.
    for (int i=0; i<stat.length; i++) {
      for (int j=0; j<stat[i].length; j++)
        sz[j] = (new Double(stat[i][j]).toString().trim().length()>sz[j])? new Double(stat[i][j]).toString().trim().length(): sz[j];
    }
    for (int i=0; i<colLab.length; i++)
      sz[i] += 4;

    int sRL=0;
    for (int i=0; i<rowLab.length; i++)
      sRL = (rowLab[i].length()>sRL)? rowLab[i].length(): sRL;

    String blanks = "                                ";
    String top = blanks.substring(blanks.length()-sRL);
    for (int i=0; i<colLab.length; i++) {
      String temp = blanks + colLab[i];
      top += temp.substring(temp.length()-sz[i]);
    }
    System.out.println(top);
    int sTop = top.length();
    String sep = "";
    for (int i=0; i<sTop; i++)
      sep += "-";
    System.out.println(sep);
    for (int i=0; i<rowLab.length; i++) {
      // The width pass above has already read every row, so a short row can stop the table after
      // the header.
      if (stat[i].length < colLab.length) {
        System.out.println("******** Error in printStat: array 'stat["+i+"]' has not enough elements ********");
        return;
      }
    
      String s = (rowLab[i]+blanks).substring(0,sRL);
      String[] dat = new String[colLab.length];
      for (int j=0; j<colLab.length; j++)
        dat[j] = (blanks + new Double(stat[i][j]).toString());
      for (int j=0; j<colLab.length; j++)
        dat[j] = dat[j].substring(dat[j].length()-sz[j]);
      System.out.print(s);
      for (int j=0; j<colLab.length; j++)
        System.out.print(dat[j]);
      System.out.println();
    }
    System.out.println(sep);
  }
  
  /** Prints out given array in table format, one column per row of 'stat'. */
  public static void printStat2(String[] rowLab, String[] colLab, double[][] stat) {
    if (stat.length < colLab.length) {
      System.out.println("******** Error in printStat2: array 'stat' has not enough elements ********");
      return;
    }
    int[] sz = new int[colLab.length];
    for (int i=0; i<colLab.length; i++)
      sz[i] = colLab[i].trim().length();
    // In this transposed table, stat[i] is column i, so sz[i] takes the width of its whole row.
    // stat longer than colLab throws.
    for (int i=0; i<stat.length; i++) {
      for (int j=0; j<stat[i].length; j++)
        sz[i] = (new Double(stat[i][j]).toString().trim().length()>sz[i])? new Double(stat[i][j]).toString().trim().length(): sz[i];
    }
    for (int i=0; i<colLab.length; i++)
      sz[i] += 4;

    int sRL=0;
    for (int i=0; i<rowLab.length; i++)
      sRL = (rowLab[i].length()>sRL)? rowLab[i].length(): sRL;

    String blanks = "                                ";
    String top = blanks.substring(blanks.length()-sRL);
    for (int i=0; i<colLab.length; i++) {
      String temp = blanks + colLab[i];
      top += temp.substring(temp.length()-sz[i]);
    }
    System.out.println(top);
    int sTop = top.length();
    String sep = "";
    for (int i=0; i<sTop; i++)
      sep += "-";
    System.out.println(sep);
    for (int i=0; i<rowLab.length; i++) {
      String s = (rowLab[i]+blanks).substring(0,sRL);
      String[] dat = new String[colLab.length];
      for (int j=0; j<colLab.length; j++) {
        // Checks the column length, but the message prints the row index i.
        if (stat[j].length < rowLab.length) {
          System.out.println("******** Error in printStat2: array 'stat["+i+"]' has not enough elements ********");
          return;
        }
        dat[j] = (blanks + new Double(stat[j][i]).toString());
      }
      for (int j=0; j<colLab.length; j++)
        dat[j] = dat[j].substring(dat[j].length()-sz[j]);
      System.out.print(s);
      for (int j=0; j<colLab.length; j++)
        System.out.print(dat[j]);
      System.out.println();
    }
    System.out.println(sep);
  }

  public static void main(String[] args) {
    for (int i=1; i<24; i++)
      System.out.println(i+": "+(long)xStatistics.factorial(i));
    for (double d=1; d<24; d+=.5)
      System.out.println(d+": "+xStatistics.gamma(d));
  
    for (int i=1; i<24; i++) {
      System.out.print(i+": ");
      for (int j=0; j<10; j++)
        xFormat.printf("  %6e (%6e)", (new xParam()).put(xStatistics.student(j, i)).put(xStatistics.normal(j, 1d)));
     System.out.println();
    }
  
    double[] vals = { 65, 61, 81, 88, 69, 89, 55, 84, 86, 84, 71, 81, 84, 81, 78, 67, 96, 66, 73, 75, 59, 71, 69, 63,
         79, 76, 63, 85, 87, 88, 80, 71, 65, 84, 71, 75, 81, 79, 64, 65, 84, 77, 70, 75, 84, 75, 73, 92, 90, 79, 80, 71,
         73, 71, 58, 79, 73, 64, 77, 82, 81, 59, 54, 82, 57, 79, 79, 73, 74, 82, 63, 64, 73, 69, 87, 68, 81, 73, 83, 73,
         80, 73, 73, 71, 66, 78, 64, 74, 68, 67, 75, 75, 80, 85, 74, 76, 80, 77, 93, 70, 86, 80, 81, 83, 68, 60, 85, 64,
         74, 82, 81, 77, 66, 85, 75, 81, 69, 60, 83, 72 };
    double confidence = 0.05;
    double[] ci = xStatistics.confInter(vals, confidence);
    System.out.println(confidence+" confidence interval: ("+ci[0]+", "+ci[1]+")");
  
    xGeomView gv = new xGeomView("");
    gv.setLocation(800,200);
    gv.setSize(1000,1000);
    gv.setBorder(.01,.01);
    gv.setPaintOrder("pgl");
    gv.setRel(false);
    gv.setNumXY(1,1);
    gv.setPosXY(0,0);
    gv.setMouseAct(true, true);
  
    // Points are centred on 0 and scaled to a tenth of their number
    xVector[] v = new xVector[1000];
    for (int i=0; i<v.length; i++)
      v[i] = new xVector(new double[] { (i-v.length/2)/(v.length/10D), xStatistics.normal((i-v.length/2)/(v.length/10D), 1d) });
    gv.setThick(2);
    gv.setColor(Color.blue);
    gv.addPoints(v);
  
    // Each pass overlays the Student density with i degrees of freedom, from 1 to 10, on the same
    // x grid.
    for (int i=1; i<=10; i++) {
      for (int j=0; j<v.length; j++)
        v[j] = new xVector(new double[] { (j-v.length/2)/(v.length/10D), xStatistics.student((j-v.length/2)/(v.length/10D), i) });
      gv.setThick(2);
      gv.setColor(Color.red);
      gv.addPoints(v);
    }
  }
}
