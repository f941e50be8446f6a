/*
 * Estimates the two-point correlation of a 2D image's positive pixels as a function of pixel
 * distance in two ways, then plots both curves. The FFT route autocorrelates a binary mask,
 * centres zero lag, resamples it on a polar grid and sums one axis. The direct route counts every
 * pixel pair by rounded distance, treating the image as periodic. main runs both on the same
 * image, times each, and overlays the results.
 */
package xjava.reconstruct;

import java.util.Calendar;

import xjava.display.xDisplay;
import xjava.display.xGeomView;
import xjava.display.xPlot;
import xjava.fft.xCorrel;
import xjava.file.xImageVolIO;
import xjava.polyfit.xPolyfit2D;
import xjava.polyfit.xTransformFunc;
import xjava.utilities.xMinMax;
import xjava.utilities.xTimer;

/*
 * <p>Title: x2PntsCorrelation</p>
 * <p>Description: compute 2-points correlation function via fft </p>
 */
public class x2PntsCorrelation{
  public static void main(String[] args){
    //default test mask
    String maskFile = "E:/Data/Beat/xjava/reconstruct/xMskSolt.tif";
    if (args.length >0){
        maskFile = args[0];
    }
    //read test mask
    System.out.println("read data " + maskFile);
    // Element 0 holds the pixel values row by row, element 1 the dimensions, and element 2 the bit
    // depth and band count.
    Object[] object = xImageVolIO.readImaI(maskFile);
    int[] organization = (int[]) object[0];
    int[] dims = (int[]) object[1];
    int mx = dims[0];
    int my = dims[1];
    int[] binfo = (int[]) object[2];
    System.out.println("image: mx = " + mx + ", my = " + my +
                       ", numbits = " + binfo[0] + ", numbands = " + binfo[1]);
    double[] doubleMask;
    xDisplay.DispIma(mx,my,organization,"Original 2D mask");
    doubleMask=new double[mx*my];
    // Any positive label becomes 1.0 and every other pixel keeps the default 0.0, so the FFT
    // correlation counts overlapping foreground pixels.
    for (int i=0;i<mx*my;i++){
        if (organization[i]>0) doubleMask[i]=1.0;}

    //calculate 2-point correlation function
    long time = -System.currentTimeMillis();
    System.out.println("start at " + Calendar.getInstance().getTime());
    System.out.println("calculate 2-point correlation function via FFT");
    double[][] result = pnts2AutoCorrFFT(mx, my, doubleMask, 2, true);
    double[] rDistFFT = result[0];
    double[] corrFFT = result[1];
    System.out.println("finished at " + Calendar.getInstance().getTime());
    System.out.println("total processing time: "+xTimer.calcDHMS((time + System.currentTimeMillis())));

    //plot 2-point correlation function
    System.out.println("plot 2-point correlation function via FFT");
    double[] extrema = xMinMax.minmax(corrFFT);
    String xAxisLabel = "Pixels", yAxisLabel = "#";
    String[] legend = {"2-point correlation function via FFT"};
    int linePlots=1;
    double[] linesDash = null;

    // The y range runs from 0 to the FFT curve's maximum and is reused for the combined plot.
    double[] yRange={0.0,extrema[1]};
    boolean lines=false;
    boolean log=false;
    xGeomView plotter = new xGeomView("2-point correlation via FFT");
    plotter.setSize(700, 700);
    plotter.exitOnClose = true;
    xPlot.plotVals(rDistFFT, corrFFT, xAxisLabel, yAxisLabel, legend,linePlots, linesDash, yRange, lines, log, plotter);

    time = -System.currentTimeMillis();
    System.out.println("start at " + Calendar.getInstance().getTime());
    System.out.println("calculate 2-point correlation function directly");
    // The direct count uses the raw labels and factor 1, so its bins are whole pixels; it
    // evaluates about 4·mx²·my² distances.
    result = pnts2AutoCorr(mx, my, organization, 1);
    double[] rDist = result[0];
    double[] corr = result[1];
    System.out.println("finished at " + Calendar.getInstance().getTime());
    System.out.println("total processing time: "+xTimer.calcDHMS((time + System.currentTimeMillis())));

    //plot 2-point correlation function
    System.out.println("plot 2-point correlation functions");
    String[] legend2 = {"2-point correlation function via FFT","2-point correlation function directly"};
    xGeomView plotter2 = new xGeomView("2-point correlation function");
    plotter2.setSize(700, 700);
    plotter2.exitOnClose = true;

    // Column 0 holds the FFT series and column 1 the direct one. Rows past a series' end are NaN
    // so both fit one rectangular array.
    double[][] pixels = new double[(corr.length>corrFFT.length)?corr.length:corrFFT.length][2];
    double[][] corrs  = new double[(corr.length>corrFFT.length)?corr.length:corrFFT.length][2];
    for (int i = 0; i < ((corr.length>corrFFT.length)?corr.length:corrFFT.length); i++){
      if (i< corrFFT.length){
        pixels[i][0] = rDistFFT[i];
        corrs[i][0] = corrFFT[i];
      }else{
        pixels[i][0] = Double.NaN;
        corrs[i][0] = Double.NaN;
      }
      if (i< corr.length){
        pixels[i][1] = rDist[i];
        corrs[i][1] = corr[i];
      }else{
        pixels[i][1] = Double.NaN;
        corrs[i][1] = Double.NaN;
      }
    }
    xPlot.plotVals(pixels, corrs, xAxisLabel, yAxisLabel, legend2,linePlots, linesDash, yRange, lines, log, plotter2);
  }

  /*
   * distances are measured in pixles
   * output [0]corresponding distances; [1]correlation function
   */
  public static double[][] pnts2AutoCorrFFT(int mx, int my, double[] mask, double aFactor, boolean show){
    //this is corr(mask, mask).
    double[] corr = xnReconstruct3D.shiftToCentre2D(mx, my, xCorrel.correl_2d(mask, mask, mx, my));
    if (show) xDisplay.DispIma(mx, my, corr, "Autocorrelation function", true, 2);
    //calculate polar coordinate image
    xPolyfit2D poly = new xPolyfit2D(3,3,false);
    // The mean correlation and the image centre (mx/2, my/2) are handed to cart2pol2 for the polar
    // resampling.
    double meanCorr = 0;
    for (int i = 0; i < corr.length; i++) meanCorr += corr[i];
    meanCorr = meanCorr / corr.length;
    // Grid width scales with the image diagonal: for mx = my = 100 and aFactor 2, round(2·141.42)
    // gives 283 columns, with mx rows.
    int thetaSamples = (int) Math.round(aFactor * Math.sqrt(Math.pow(mx, 2) + Math.pow(my, 2)));
    int rSamples = mx;
    double[] corrPolar = xTransformFunc.cart2pol2(mx, my, thetaSamples, rSamples, mx / 2.0, my/ 2.0, corr, meanCorr, poly);
    if (show) xDisplay.DispIma(thetaSamples, rSamples, corrPolar, "Autocorrelation function polar coordinates", true, 2);
    //extract 2-points correlation function
    double[] correlationFunction = new double[thetaSamples / 2];
    for (int i = 0; i < thetaSamples / 2; i++){
      double sumC = 0;
      for (int j = 0; j < rSamples; j++){
        sumC += corrPolar[i + thetaSamples / 2 + j * thetaSamples];
      }
      correlationFunction[i] = aFactor * Math.sqrt(2) * sumC / (mx * my * thetaSamples);
    }
    double[] rDist = new double[correlationFunction.length];
    // Bin i stands for distance i/aFactor pixels, for example 0, 0.5, 1 and so on for aFactor 2.
    for (int i = 0; i < rDist.length; i++) rDist[i] = i / aFactor;
    return new double[][]{rDist, correlationFunction};
  }

  /*
   * use convoluton directly.
   * distances are measured in pixles
   * output [0]corresponding distances; [1]correlation function
   */
  public static double[][] pnts2AutoCorr(int mx, int my, int[] mask, double aFactor){
    // Bins span aFactor times the rounded-up diagonal; a 2×2 image with aFactor 1 gets ceil(2.83)
    // = 3 bins.
    int maxL = (int) Math.ceil(Math.sqrt(mx * mx + my * my));
    double[] twoPntsCorr = new double[(int) Math.ceil(aFactor *maxL)];
    double[] pixels = new double[(int) Math.ceil(aFactor *maxL)];
    for (int i = 0; i < my; i++){
      for (int j = 0; j < mx; j++){
        // The partner pixel ranges over a 2mx × 2my grid. Distance uses the unwrapped position
        // while the mask is read modulo the size, so the image behaves as periodic.
        for (int k = 0; k < 2*my; k++){
          for (int l = 0; l < 2*mx; l++){
            int px = (int)Math.round(aFactor * Math.sqrt(Math.pow(j - l, 2) + Math.pow(i - k, 2)));
            // Pairs whose rounded distance falls past the last bin are ignored; in the 2×2 case,
            // offset (3,3) rounds to 4 and is skipped.
            if (px < twoPntsCorr.length) {
              // pixels counts every pair per bin, while twoPntsCorr counts only pairs where both
              // pixels are positive.
              pixels[px] += 1;
              if ((mask[j + i * mx] > 0) && (mask[(l % mx) + (k % my) * mx] > 0))
              twoPntsCorr[px] += 1;
            }
          }
        }
      }
    }
    // Dividing gives the fraction of pairs at that distance that are both positive; bins with no
    // pairs stay 0.
    for (int i =0; i < twoPntsCorr.length; i++){
      if (pixels[i]>0) twoPntsCorr[i] = twoPntsCorr[i] / pixels[i];
    }
    double[] rDist = new double[twoPntsCorr.length];
    for (int i = 0; i < rDist.length; i++) rDist[i] = i / aFactor;
    return new double[][]{rDist, twoPntsCorr};
  }
}
