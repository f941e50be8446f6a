/*
 * Command-line driver that runs Canny-style edge detection on one 2D image. main reads flags
 * through xInputArgs and loads the image with xImageGrabber. It packs the pixels as either one
 * grey array or three RGB channel arrays and hands them to xRunCanny2D. It then shows the original
 * and the result with xDisplay and can write the result as a TIFF. For each channel, xRunCanny2D
 * optionally applies Gaussian smoothing, then unless -g is set it computes gradient magnitude and
 * angle, thresholds or connects the magnitude, and scales the result to 0..255. It returns as many
 * arrays as it received, and main relies on that count.
 */
package xjava.canny;

import java.awt.Color;
import java.awt.Frame;

import xjava.array.xArr2D;
import xjava.display.xDisplay;
import xjava.environment.xEnv;
import xjava.gauss.xGauss;
import xjava.imagegrabber.xImageGrabber;
import xjava.utilities.xInputArgs;

/**
*
* <p>Testprogramm xCanny 2D</p>
* <p>implementiert den Canny-Kantendetektor für 2D-Bilder
*/

public class xzCanny2D extends Frame {

  /**
   * When a flag is absent these defaults apply: 4x4 Gauss kernel, sigma 1 in both axes, scale 20,
   * relative thresholds 0.2 and 0.6. Each pair flag such as -szs is read before its single-axis
   * flags, so -szx or -szy overrides that axis of the pair.
   */
  public static void main(String[] args) {
    boolean convertGrey = false;
    boolean onlyGauss = false;
    boolean connect = false;
    boolean showThresh = false;
    boolean angle = false;
    boolean nonMax = false;
    int gaussX = 4, gaussY = 4;
    double sigmaX = 1., sigmaY = 1.;
    double scale = 20.;
    double lowThres = 0.2, highThres = 0.6;
    String home = xEnv.getEnv("HOME");
    String imagePath = home + "Bilder/tif/lenna.tif";
    int[] pixels = null, outPixels = null, red = null, green = null, blue = null,
        outRed = null, outGreen = null, outBlue = null;
    String outputImage = null;

    // -u prints help and exits before any other flag is read, so it ignores all other arguments.
    if (xInputArgs.getParam(args, "-u") != null) {
      System.out.println("Usage:");
      System.out.println("          xjava.canny.xzCanny2D args...");
      System.out.println("Canny edge detection on 2D images");
      System.out.println();
      System.out.println("    -u");
      System.out.println("      Prints usage information. If specified, all other arguments ");
      System.out.println("      are ignored.");
      System.out.println("    -i <filename>");
      System.out.println("      Define the input image for canny filtering");
      System.out.println("    -o <filename>");
      System.out.println("      Define the output image for canny filtering");
      System.out.println("    -tg");
      System.out.println("      Converts the input image to a grey level image");
      System.out.println("    -g");
      System.out.println("      Only perform a gauss filtering");
      System.out.println("    -c");
      System.out.println("      Connect 2D regions");
      System.out.println("    -d");
      System.out.println("      Display high and low thresholded images");
      System.out.println("    -a");
      System.out.println("      Calculate angle image");
      System.out.println("    -n");
      System.out.println("      Perform non maxima suppression");
      System.out.println("    -szs <sizex sizey>");
      System.out.println("      Gauss filter sizes in x and y");
      System.out.println("    -szx <sizex>");
      System.out.println("      Gauss filter size in x");
      System.out.println("    -szy <sizey>");
      System.out.println("      Gauss filter size in y");
      System.out.println("    -sms <sigmamaxx sigmamaxy>");
      System.out.println("      Gauss filter maximum sigma in x and y");
      System.out.println("    -smx <sigmamaxx>");
      System.out.println("      Gauss filter maximum sigma in x");
      System.out.println("    -smy <sigmamaxy>");
      System.out.println("      Gauss filter maximum sigma in y");
      System.out.println("    -scl <scalfkt>");
      System.out.println("      Scaling factor for image values");
      System.out.println("    -tt <lowThres highThres>");
      System.out.println("      Lower and higher relative threshold value");
      System.out.println("    -tl <lowThres>");
      System.out.println("      Lower relative threshold value");
      System.out.println("    -th <highThres>");
      System.out.println("      Higher relative threshold value");
      System.out.println();
      System.exit(0);
    }
    if (xInputArgs.getParam(args, "-i") != null) imagePath = xInputArgs.getParam(args, "-i");
    if (xInputArgs.getParam(args, "-o") != null) outputImage = xInputArgs.getParam(args, "-o");
    if (xInputArgs.getParam(args, "-tg") != null) convertGrey = true;
    if (xInputArgs.getParam(args, "-g") != null) onlyGauss = true;
    if (xInputArgs.getParam(args, "-c") != null) connect = true;
    if (xInputArgs.getParam(args, "-d") != null) showThresh = true;
    if (xInputArgs.getParam(args, "-a") != null) angle = true;
    if (xInputArgs.getParam(args, "-n") != null) nonMax = true;
    String info;
    // A two-value flag comes back as one string split at its first space, so "5 3" gives gaussX 5
    // and gaussY 3; Integer.parseInt rejects surrounding blanks, which is why both parts are
    // trimmed.
    if (xInputArgs.getParam(args, "-szs", 2) != null) {
      info = xInputArgs.getParam(args, "-szs", 2);
      if (info.indexOf(' ') == 0) System.out.println("wrong -szs format "+info);
      gaussX = Integer.parseInt(info.substring(0, info.indexOf(' ')).trim());
      gaussY = Integer.parseInt(info.substring(info.indexOf(' ')).trim());
    }
    // These are read after -szs, so "-szs 5 3 -szy 7" ends with gaussX 5 and gaussY 7.
    if (xInputArgs.getParam(args, "-szx") != null) gaussX = Integer.parseInt(xInputArgs.getParam(args, "-szx"));
    if (xInputArgs.getParam(args, "-szy") != null) gaussY = Integer.parseInt(xInputArgs.getParam(args, "-szy"));
    if (xInputArgs.getParam(args, "-sms", 2) != null) {
      info = xInputArgs.getParam(args, "-sms", 2);
      if (info.indexOf(' ') == 0) System.out.println("wrong -sms format "+info);
      // Double.parseDouble ignores leading and trailing whitespace itself, so the second part,
      // which starts with the space, needs no trim here or under -tt.
      sigmaX = Double.parseDouble(info.substring(0, info.indexOf(' ')));
      sigmaY = Double.parseDouble(info.substring(info.indexOf(' ')));
    }
    if (xInputArgs.getParam(args, "-smx") != null) sigmaX = Double.parseDouble(xInputArgs.getParam(args, "-smx"));
    if (xInputArgs.getParam(args, "-smy") != null) sigmaY = Double.parseDouble(xInputArgs.getParam(args, "-smy"));
    if (xInputArgs.getParam(args, "-scl") != null) scale = Double.parseDouble(xInputArgs.getParam(args, "-scl"));
    // The thresholds are relative values and are passed unchanged to xDoubleThreshold and
    // xConnectRegion2D.
    if (xInputArgs.getParam(args, "-tt", 2) != null) {
      info = xInputArgs.getParam(args, "-tt", 2);
      if (info.indexOf(' ') == 0) System.out.println("wrong -tt format "+info);
      lowThres = Double.parseDouble(info.substring(0, info.indexOf(' ')));
      highThres = Double.parseDouble(info.substring(info.indexOf(' ')));
    }
    if (xInputArgs.getParam(args, "-tl") != null) lowThres = Double.parseDouble(xInputArgs.getParam(args, "-tl"));
    if (xInputArgs.getParam(args, "-th") != null) highThres = Double.parseDouble(xInputArgs.getParam(args, "-th"));
    System.out.println("Convert to grey level:    "+convertGrey);
    System.out.println("Only Gauss filtering:     "+onlyGauss);
    System.out.println("Connect regions:          "+connect);
    System.out.println("Display threshold images: "+showThresh);
    System.out.println("Calculate angle image:    "+angle);
    System.out.println("Non maxima suppression:   "+nonMax);
    System.out.println("Gauss size (x, y):        "+gaussX+", "+gaussY);
    System.out.println("Sigma of Gauss filter:    "+sigmaX+", "+sigmaY);
    System.out.println("Image scaling factor:     "+scale);
    System.out.println("Low and High thresholds:  "+lowThres+", "+highThres);
    System.out.println("Image file:               "+imagePath);
    if (outputImage != null)
      System.out.println("Output file:              "+outputImage);

    /*
    #+++++++++++++++++++++++++++++++++++#
    #          read input image         #
    #+++++++++++++++++++++++++++++++++++#
    */

    xImageGrabber readImage = new xImageGrabber(imagePath);
    // Every later loop assumes each channel array holds exactly xdim*ydim values in row order.
    int xdim = readImage.getWidth();
    int ydim = readImage.getHeight();
    System.out.println("xdim = "+xdim+", ydim = "+ydim);
    int[][] pix = null;
    //..RGB-Bild
    if (readImage.getColorType() == 5) {
      System.out.println("RGB image");
      red = readImage.getInpPixelsRed();
      green = readImage.getInpPixelsGreen();
      blue = readImage.getInpPixelsBlue();
      if (convertGrey) {
      //convert RGB -> GREY
        pixels = new int[red.length];
        // Grey conversion keeps the smallest of the three channel values rather than an average,
        // so (200, 120, 90) becomes 90; rounding an int-valued double gives back the same integer.
        for (int i = 0; i < xdim*ydim; i++) {
          double redd = red[i], greend = green[i], blued = blue[i];
          double min = redd < greend ? redd : greend;
          min = blued < min ? blued : min;
          pixels[i] = (int) Math.round(min);
        }
      }

      // The colour path filters the three separate channels unless convertGrey is set.
      // In that case the grey array is filtered instead.
      pix = convertGrey ? new int[][] {pixels} : new int[][] {red, green, blue};
    }
    //..greylevel-Bild
    else {
      System.out.println("gray level image");
      // The compact array holds one value per pixel, ready to wrap as a single channel.
      pixels = readImage.getInpPixelsCompact();

      pix = new int[][] {pixels};
    }
    // Each write-out branch resets these to -512 and 512 before clamping, so these starting values
    // never take part in a clamp.
    int minGrey = 0;
    int maxGrey = 255;

    /*
    #+++++++++++++++++++++++++++++++++++#
    #        calculation part           #
    #+++++++++++++++++++++++++++++++++++#
    */

    int[][] canny = xRunCanny2D(xdim, ydim, pix, onlyGauss, connect,
        showThresh, angle, nonMax, gaussX, gaussY, sigmaX, sigmaY,
        scale, lowThres, highThres);

    // The branch on colour type and grey conversion must match the one used when building pix.
    // Otherwise canny would have a different number of arrays than is read here.
    if (readImage.getColorType() == 5 && !convertGrey) {
      // Edge and angle results arrive already restricted to 0..255; with -g the smoothed values
      // come back unrestricted, so the write-out clamp below is their only bound.
      outRed = canny[0];
      outGreen = canny[1];
      outBlue = canny[2];
    } else
      outPixels = canny[0];

    /*
    #+++++++++++++++++++++++++++++++++++#
    #         display part              #
    #+++++++++++++++++++++++++++++++++++#
    */

    //..display
    if (readImage.getColorType() == 5 && !convertGrey) {
      xDisplay.DispRgbIma(xdim, ydim, red, green, blue, "original", true);
      if (outRed != null) {
        xDisplay.DispRgbIma(xdim, ydim, outRed, outGreen, outBlue, "canny", true);
        //..write image
        if (outputImage != null) {
          minGrey = -512;
          maxGrey = 512;
          xImageGrabber out = new xImageGrabber();
          // Channels are interleaved per pixel, so pixel i occupies positions 3i, 3i+1 and 3i+2 as
          // red, green, blue.
          int[] outPix = new int[3* xdim * ydim];
          for (int i = 0; i < outPix.length/3; i++) {
            outPix[3*i+0] = Math.max(Math.min(outRed[i], maxGrey), minGrey);
            outPix[3*i+1] = Math.max(Math.min(outGreen[i], maxGrey), minGrey);
            outPix[3*i+2] = Math.max(Math.min(outBlue[i], maxGrey), minGrey);
          }
          out.setSize(xdim, ydim, 3, 8);
          out.setOutPixels(outPix);
          out.setImgType("tiff");
          out.writeOutImage(outputImage);
        }
      }
    } else {
      //..for angle display
      if (angle) {
        // In angle mode outPixels holds angles already mapped to 0..255. The top 20 rows are
        // overwritten with a left-to-right ramp that serves as a colour key; with xdim 512, column
        // 256 gets 256*255/512 = 127.
        for (int i = 0; i < xdim*ydim; i++) {
          int g = outPixels[i];
          //..to display the angle each tip differently
          if (i/xdim < 20) g = (i%xdim)*255/xdim;
          int ir = 0;
          int ig = 0;
          int ib = 0;
          // The range is cut into six hue sectors of width 42.5 (255/6), and in each sector one
          // channel ramps through g%42.5. For g = 100, 85 <= 100 < 127.5 selects the third branch
          // with ib = rint(255*15/42.5) = 90, giving (0, 255, 90).
          if (g < 255./6.) { ir = 255; ig = (int) Math.rint(255.*(g%42.5)/42.5); }
          else if (g < 255./3.) { ir = (int) Math.rint(255. - 255.*(g%42.5)/42.5); ig = 255; }
          else if (g < 255./2.) { ig = 255; ib = (int) Math.rint(255.*(g%42.5)/42.5); }
          else if (g < 255./3.*2) { ig = (int) Math.rint(255. - 255.*(g%42.5)/42.5); ib = 255; }
          else if (g < 255./6.*5) { ig = 0; ib = 255; ir = (int) Math.rint(255.*(g%42.5)/42.5); }
          else { ig = 0; ib = (int) Math.rint(255. - 255.*(g%42.5)/42.5); ir = 255; }
          // Each value is replaced by the packed RGB int from Color.getRGB, so after this loop
          // outPixels no longer holds angles; display and write-out both take the packed form.
          outPixels[(i)] = new Color(ir, ig, ib).getRGB();
        }
        xDisplay.DispRgbIma(xdim, ydim, outPixels, "angle", true);
        //..write image
        if (outputImage != null) {
          minGrey = -512;
          maxGrey = 512;
          xImageGrabber out = new xImageGrabber();
          // The packed pixels go through the compact setter as three 8-bit channels, so no
          // per-channel clamping loop is needed here.
          out.setSize(xdim, ydim, 3, 8);
          out.setOutPixelsCompact(outPixels);
          out.setImgType("tiff");
          out.writeOutImage(outputImage);
        }
      } else {
        // When an RGB input was converted to grey, pixels holds the minimum-channel image, so that
        // is what appears as the original.
        xDisplay.DispIma(xdim, ydim, pixels, "original", true, 2);
        if (outPixels != null) {
          xDisplay.DispIma(xdim, ydim, outPixels, "canny", true, 2);
        }
        //..write out image
        if (outputImage != null) {
          minGrey = -512;
          maxGrey = 512;
          xImageGrabber out = new xImageGrabber();
          // For edge output already restricted to 0..255 this clamp changes nothing; it only
          // bounds Gauss-only results.
          int[] outPix = new int[xdim * ydim];
          for (int i = 0; i < outPix.length; i++) {
            outPix[i] = Math.max(Math.min(outPixels[i], maxGrey), minGrey);
          }
          // The result is written as a single-channel TIFF, unlike the three-channel branches
          // above.
          out.setColorType(6);
          out.setSize(xdim, ydim, 1);
          out.setImgType("tiff");
          out.setOutPixels(outPix);
          out.writeOutImage(outputImage);
        }
      }
    }

    System.out.println("fertig.");
  }

  /*************************************************************************\
  *        ruft Canny-Kantendetektor für verschiedene Bildtypen auf         *
  \*************************************************************************/

  static public int[][] xRunCanny2D(int xdim, int ydim, int[][] inPixels,
      boolean onlyGauss, boolean connect, boolean showThresh, boolean angle,
      boolean nonMax, int gaussX, int gaussY, double sigmaX, double sigmaY,
      double scale, double lowThres, double highThres) {

    // Returns null for a null input or for any count other than 1 (grey) or 3 (red, green, blue);
    // the count decides which branch below runs.
    if (inPixels == null || !(inPixels.length == 1 || inPixels.length == 3))
      return null;
    int[] outPixels = null, outRed = null, outGreen = null, outBlue = null,
        red = null, green = null, blue = null, pixels = null;
    /*
    #+++++++++++++++++++++++++++++++++++#
    #********* calculation part *********#
    #+++++++++++++++++++++++++++++++++++#
    */
    xArr2D arr = null, arrRed = null, arrGreen = null, arrBlue = null;

    if (inPixels.length == 3) {
      red = inPixels[0]; green = inPixels[1]; blue = inPixels[2];
      // Each channel is wrapped as an xArr2D of xdim by ydim around its int array.
      arrRed = new xArr2D(xdim, ydim, red);
      arrGreen = new xArr2D(xdim, ydim, green);
      arrBlue = new xArr2D(xdim, ydim, blue);
    }
    else {
      pixels = inPixels[0];
      arr = new xArr2D(xdim, ydim, pixels);
    }

    xGauss Gauss = new xGauss();
    if (inPixels.length == 3) {
      xArr2D redArr = null, greenArr = null, blueArr = null;

      // Smoothing runs only when both kernel sizes are positive; a zero or negative size in either
      // axis, such as -szx 0, sends the raw channel to the edge step.
      if (gaussX > 0 && gaussY > 0) redArr = xGauss.gauss2D(arrRed, sigmaX, sigmaY, gaussX, gaussY);
      else redArr = arrRed;
      if (!onlyGauss) {
        // The edge call returns magnitude at index 0 and angle at index 1; nonMax is passed
        // through, so suppression happens inside that call.
        xArr2D[] redEdges = xCanny2D.canny2DEdge(redArr, angle, nonMax);
        xArr2D gradRed = redEdges[0];
        // The angle, in radians, is scaled by 255/(2π), so a full turn spans 0..255 and π maps to
        // 127.5 before restriction; the magnitude result is then dropped.
        if (angle) redArr = redEdges[1].scale(255./(2*Math.PI)).restrict(0, 255);
        else {
          if (connect) {
            if (showThresh) {
              // With -d the double threshold is computed here so that the low and high masks can
              // be shown in their own windows before they are connected; without -d,
              // xConnectRegion2D is given the gradient and thresholds directly.
              xDoubleThreshold dtr = new xDoubleThreshold(gradRed, lowThres, highThres);
              double[] redLow = dtr.getLow();
              double[] redHigh = dtr.getHigh();
              // The magnitude data is replaced in place by the connected result, so the scaling
              // below acts on that result instead of on the raw gradient.
              gradRed.dat = new xConnectRegion2D(redHigh, redLow, gradRed.mx, gradRed.my).getConn();
              new xDisp("Low", redLow, gradRed.mx, gradRed.my);
              new xDisp("High", redHigh, gradRed.mx, gradRed.my);
            } else
              gradRed.dat = new xConnectRegion2D(gradRed, lowThres, highThres).getConn();
          }
          // The value is multiplied by scale, then restricted to 0..255. With scale 20, a
          // magnitude of 3.2 becomes 64 and a magnitude of 15 becomes 300, which is cut to 255.
          redArr = gradRed.scale(scale).restrict(0, 255);
        }
      }
      // With -g the result is the smoothed channel and is not restricted to 0..255.
      outRed = redArr.getInts();

      // Green and blue repeat the red steps exactly, so any change to one channel's pipeline has
      // to be copied to the other two.
      if (gaussX > 0 && gaussY > 0) greenArr = xGauss.gauss2D(arrGreen, sigmaX, sigmaY, gaussX, gaussY);
      else greenArr = arrGreen;
      if (!onlyGauss) {
        //canny2DEdge returns new xArr2D[] {mag, ang};
        xArr2D[] greenEdges = xCanny2D.canny2DEdge(greenArr, angle, nonMax);
        xArr2D gradGreen = greenEdges[0];
        if (angle) greenArr = greenEdges[1].scale(255./(2*Math.PI)).restrict(0, 255);
        else {
          if (connect) {
            if (showThresh) {
              xDoubleThreshold dtr = new xDoubleThreshold(gradGreen, lowThres, highThres);
              double[] greenLow = dtr.getLow();
              double[] greenHigh = dtr.getHigh();
              gradGreen.dat = new xConnectRegion2D(greenHigh, greenLow, gradGreen.mx, gradGreen.my).getConn();
              new xDisp("Low", greenLow, gradGreen.mx, gradGreen.my);
              new xDisp("High", greenHigh, gradGreen.mx, gradGreen.my);
            } else
              gradGreen.dat = new xConnectRegion2D(gradGreen, lowThres, highThres).getConn();
          }
          greenArr = gradGreen.scale(scale).restrict(0, 255);
        }
      }
      outGreen = greenArr.getInts();

      if (gaussX > 0 && gaussY > 0) blueArr = xGauss.gauss2D(arrBlue, sigmaX, sigmaY, gaussX, gaussY);
      else blueArr = arrBlue;
      if (!onlyGauss) {
        xArr2D[] blueEdges = xCanny2D.canny2DEdge(blueArr, angle, nonMax);
        xArr2D gradBlue = blueEdges[0];
        if (angle) blueArr = blueEdges[1].scale(255./(2*Math.PI)).restrict(0, 255);
        else {
          if (connect) {
            if (showThresh) {
              xDoubleThreshold dtr = new xDoubleThreshold(gradBlue, lowThres, highThres);
              double[] blueLow = dtr.getLow();
              double[] blueHigh = dtr.getHigh();
              gradBlue.dat = new xConnectRegion2D(blueHigh, blueLow, gradBlue.mx, gradBlue.my).getConn();
              new xDisp("Low", blueLow, gradBlue.mx, gradBlue.my);
              new xDisp("High", blueHigh, gradBlue.mx, gradBlue.my);
            } else
              gradBlue.dat = new xConnectRegion2D(gradBlue, lowThres, highThres).getConn();
          }
          blueArr = gradBlue.scale(scale).restrict(0, 255);
        }
      }
      outBlue = blueArr.getInts();
      // The result order red, green, blue matches the order in which main unpacks canny[0..2].
      inPixels = new int[][]{outRed, outGreen, outBlue};
      return inPixels;
    } else {
      xArr2D arrPixels = null;
      // The grey path runs the same steps as a single colour channel.
      if (gaussX > 0 && gaussY > 0) arrPixels = xGauss.gauss2D(arr, sigmaX, sigmaY, gaussX, gaussY);
      else arrPixels = arr;
      if (!onlyGauss) {
        xArr2D[] pixelEdges = xCanny2D.canny2DEdge(arrPixels, angle, nonMax);
        xArr2D gradPixels = pixelEdges[0];
        if (angle) arrPixels = pixelEdges[1].scale(255./(2*Math.PI)).restrict(0, 255);
        else {
          if (connect) {
            if (showThresh) {
              xDoubleThreshold dtr = new xDoubleThreshold(gradPixels, lowThres, highThres);
              double[] pixelsLow = dtr.getLow();
              double[] pixelsHigh = dtr.getHigh();
              gradPixels.dat = new xConnectRegion2D(pixelsHigh, pixelsLow, gradPixels.mx, gradPixels.my).getConn();
              new xDisp("Low", pixelsLow, gradPixels.mx, gradPixels.my);
              new xDisp("High", pixelsHigh, gradPixels.mx, gradPixels.my);
            } else
              gradPixels.dat = new xConnectRegion2D(gradPixels, lowThres, highThres).getConn();
          }
          arrPixels = gradPixels.scale(scale).restrict(0, 255);
        }
      }
      outPixels = arrPixels.getInts();
      // Returns a single-element array, which main reads as canny[0].
      inPixels = new int[][]{outPixels};
      return inPixels;
    }
  }
}
