/*
 * Measures how much colour accuracy an image loses when its colours are moved from one RGB space
 * into another and back to XYZ. main reads the image as XYZ colours in the source space, sends
 * every pixel through the target space (optionally with gamut clipping and integer rounding),
 * converts both versions to L*a*b* and prints mean, standard deviation, minimum and maximum of
 * delta E 1976 and 1994, or of delta H. With -d it also writes false-colour TIFF maps of the
 * per-pixel errors plus an RGB difference image, and with -dd shows them in windows. toColor maps
 * each error value to a gray level or to a black-red-yellow-white ramp scaled between the image
 * minimum and maximum.
 */
import java.awt.Color;

import xjava.colorimetry.xChromRGB;
import xjava.colorimetry.xColorimetry;
import xjava.display.xDisplay;
import xjava.imagegrabber.xImageGrabber;
import xjava.utilities.xUtil;

/**
 * This program calculates the error regarding delta E after conversion of
 * the colors of an image from one RGB color space to another RGB color space
 * and back to XYZ, optionally with boundary loss and with RGB quantization
 * to integer values.
 */

public class xRGBDeltaE {

  /**
   * Options are looked up by name with xUtil.getParam anywhere in args, so their order does not
   * matter; a flag counts as set whenever getParam returns non-null for it.
   */
  public static void main(String[] args) {
    // Calling with no arguments only prints a hint and exits with status 0.
    if (args.length == 0) {
      System.out.println("use argument -u for help");
      System.exit(0);
    }
    // print help, if requested
    if (xUtil.getParam(args, "-u") != null) {
      System.out.println("Usage:");
      System.out.println("          xColorPoints args...");
      System.out.println();
      System.out.println("    -u");
      System.out.println("      Prints usage information. If specified," +
                         "all other arguments");
      System.out.println("      are ignored.");
      System.out.println("    -f <imageFile>");
      System.out.println("      Image file for reading its colors");
      System.out.println("    -ci <colorspace>");
      System.out.println("      Input RGB color space type (e.g." +
                         " 'Adobe1998',");
      System.out.println("      'AdobeMonitor', 'Apple', 'CIE'," +
                         " 'ColorMatch',");
      System.out.println("      'sRGB', 'GenericEBUMonitor'," +
                         " 'GenericMonitor',");
      System.out.println("      'KODAKOpenInterchange'," +
                         " 'NECMultiSyncMonitor',");
      System.out.println("      'NTSC1953', 'PAL', 'ROMM', 'SMPTE',");
      System.out.println("      'WideGamut', 'ECI', 'KodakDC',");
      System.out.println("      Default: sRGB");
      System.out.println("    -co <colorspace>");
      System.out.println("      Output RGB color space type (see option '-si')." +
                         "");
      System.out.println("      Default: Lab");
      System.out.println("    -d <dEfileName>");
      System.out.println("      Write dE images to tiff image");
      System.out.println("    -dd <dEfileName>");
      System.out.println("      Display dE images and write to tiff image");
      System.out.println("    -t <type('b', 'q' or 'a')>");
      System.out.println("      Type of data loss: due to smaller boundary (b)" +
                         ", quantization (q) or both (a)");
      System.out.println("    -sw");
      System.out.println("      Delta E image in black and white");
      System.out.println("    -dh");
      System.out.println("      Delta H instead of delta E");
      System.out.println("    -n");
      System.out.println("      Not the correct RGB interpretation" +
                         " before dE calculation");
      System.out.println("    -id");
      System.out.println("      Directory for output image file");
      System.out.println();
      System.exit(0);
    }
    // start time
    System.out.println("xRGBDeltaE start...");
    // Starts negative so that adding the current time at the end leaves the elapsed milliseconds.
    long tsec = -System.currentTimeMillis();
    // from RGB: color space type (default: 'sRGB')
    String rgbSpaceFrom = "sRGB";
    xChromRGB rgbFrom = xColorimetry.sRGB_IEC61966_2_1;
    String whiteFrom = "D65";
    if (xUtil.getParam(args, "-ci") != null) {
      rgbSpaceFrom = xUtil.getParam(args, "-ci");
      int i;
      // Linear search over the table of space names; the chromaticities and the white point name
      // are taken from the parallel arrays at the same index, and an index equal to the table
      // length means no match.
      for (i = 0; i < xHullUtilities.farbSpecTyp.length; i++)
        if (xHullUtilities.farbSpecTyp[i].equals(rgbSpaceFrom)) break;
      if (i >= xHullUtilities.farbSpecTyp.length)
        throw new IllegalArgumentException("unknown RGB type " +
                                           rgbSpaceFrom);
      rgbFrom = xHullUtilities.farbSpecChrom[i];
      whiteFrom = xHullUtilities.farbSpecLight[i];
    }
    // to RGB: color space type (default: 'sRGB')
    String rgbSpaceTo = "sRGB";
    xChromRGB rgbTo = xColorimetry.sRGB_IEC61966_2_1;
    String whiteTo = "D65";
    if (xUtil.getParam(args, "-co") != null) {
      rgbSpaceTo = xUtil.getParam(args, "-co");
      int i;
      for (i = 0; i < xHullUtilities.farbSpecTyp.length; i++)
        if (xHullUtilities.farbSpecTyp[i].equals(rgbSpaceTo)) break;
      if (i >= xHullUtilities.farbSpecTyp.length)
        throw new IllegalArgumentException("unknown RGB type " +
                                           rgbSpaceTo);
      rgbTo = xHullUtilities.farbSpecChrom[i];
      whiteTo = xHullUtilities.farbSpecLight[i];
    }
    // read image
    String fileName = "E:/Data/Example/Bilder/TIF/N2_512rgb.tif";
    if (xUtil.getParam(args, "-f") != null) {
      fileName = xUtil.getParam(args, "-f");
    }
    // Filled by readImageCol; later code uses size[0] as image width and size[1] as height, with
    // pixel (k, l) at index k + l * size[0].
    int[] size = new int[2];
    xColorimetry cols[] =
        xHullUtilities.readImageCol(fileName, rgbSpaceFrom, size);
    // data loss type
    String xlossTyp = "a";
    if (xUtil.getParam(args, "-t") != null) {
      xlossTyp = xUtil.getParam(args, "-t");
    }
    System.out.println("loss type: " + xlossTyp);
    // Only the first character counts, so "both" acts as "b" and any letter other than q, b or n
    // keeps both losses on; an empty -t value makes substring throw
    // StringIndexOutOfBoundsException.
    String lossTyp = xlossTyp.substring(0, 1);
    boolean boundaryLoss = true;
    boolean quantLoss = true;
    if (lossTyp.equals("q")) boundaryLoss = false;
    if (lossTyp.equals("b")) quantLoss = false;
    if (lossTyp.equals("n")) {
      boundaryLoss = false;
      quantLoss = false;
    }
    // correct interpretation of RGB values
    boolean corrInter = true;
    if (xUtil.getParam(args, "-n") != null) {
      corrInter = false;
    }
    // from XYZ to the target RGB and back to XYZ
    xColorimetry cols1[] = new xColorimetry[cols.length];
    // Correct path: Bradford-adapt each XYZ colour from the source white to the target white,
    // convert into the target RGB with the boundaryLoss flag, round if quantLoss is set, then go
    // back to XYZ under the target space.
    if (corrInter) for (int i = 0; i < cols.length; i++) {
      // Any target name starting with "sRGB" takes the dedicated sRGB methods, so rgbTo is not
      // used on this branch.
      if (rgbSpaceTo.startsWith("sRGB")) {
        // ==============
        // conversion XYZ -> any RGB, XYZ
        cols1[i] = cols[i].bradford(whiteFrom, whiteTo).
            XYZ2sRGB(boundaryLoss);
        // Math.rint rounds half to even, so 2.5 becomes 2 and 3.5 becomes 4; the colour type of
        // the intermediate value is kept so sRGB2XYZ still reads it as RGB.
        if (quantLoss)
          cols1[i] = new xColorimetry(Math.rint(cols1[i].get(0)),
                                      Math.rint(cols1[i].get(1)),
                                      Math.rint(cols1[i].get(2)),
                                      cols1[i].gettyp());
        cols1[i] = cols1[i].sRGB2XYZ();
        // ==============
      }
      else {
        // ==============
        // conversion XYZ -> any RGB, XYZ
        cols1[i] = cols[i].bradford(whiteFrom, whiteTo).
            XYZ2AnyRGB(rgbTo, boundaryLoss);
        if (quantLoss)
          cols1[i] = new xColorimetry(Math.rint(cols1[i].get(0)),
                                      Math.rint(cols1[i].get(1)),
                                      Math.rint(cols1[i].get(2)),
                                      cols1[i].gettyp());
        cols1[i] = cols1[i].AnyRGB2XYZ(rgbTo);
        // ==============
      }
    }
    else for (int i = 0; i < cols.length; i++) {
      // ==============
      // conversion XYZ -> any RGB, XYZ
      if (rgbSpaceFrom.startsWith("sRGB")) {
        cols1[i] = cols[i].XYZ2sRGB(false);
      }
      else {
        cols1[i] = cols[i].XYZ2AnyRGB(rgbFrom, false);
      }
      if (rgbSpaceTo.startsWith("sRGB")) {
        cols1[i] = cols1[i].sRGB2XYZ();
      }
      else {
        cols1[i] = cols1[i].AnyRGB2XYZ(rgbTo);
      }
    }
    // difference image with RGB values times factor
    // (content ~ 0 - 255)
    int[] difRGB = new int[cols.length];
    // Both the original and the round-tripped colour are expressed in the source RGB (the round
    // trip adapted back from the target white) and compared channel by channel; maxCol collects
    // the largest single channel difference over the whole image.
    if (xUtil.getParam(args, "-d") != null) {
      // max. difference
      double maxCol = -1.0E38d;
      double[][] difc = new double[cols.length][3];
      for (int i = 0; i < cols.length; i++) {
        for (int j = 0; j < 3; j++) {
          xColorimetry c1 = cols[i];
          xColorimetry c2 = cols1[i];
          xColorimetry cb1, cb2;
          if (rgbSpaceFrom.startsWith("sRGB")) {
            cb1 = c1.XYZ2sRGB(false);
            cb2 = c2.bradford(whiteTo, whiteFrom).XYZ2sRGB(false);
          }
          else {
            cb1 = c1.XYZ2AnyRGB(rgbFrom, false);
            cb2 = c2.bradford(whiteTo, whiteFrom).XYZ2AnyRGB(rgbFrom, false);
          }
          difc[i][j] = Math.abs(cb1.get(j) - cb2.get(j));
          maxCol = (difc[i][j] > maxCol ? difc[i][j] : maxCol);
        }
      }
      System.out.println("maximal color difference RGB = " + maxCol);
      // rescaled values
      for (int i = 0; i < cols.length; i++) {
        // Scales so the largest difference becomes 255; for example with maxCol 4 a difference of
        // 1 gives 63.75, truncated to 63 by the int cast below.
        for (int j = 0; j < 3; j++) difc[i][j] = difc[i][j] * 255 / maxCol;
      }
      // color difference image
      for (int i = 0; i < cols.length; i++)
        difRGB[i] = new Color((int) difc[i][0], (int) difc[i][1],
                              (int) difc[i][2]).getRGB();
    }
    // calculate delta E
    double[] dE76s = new double[cols.length];
    double[] dE94s = new double[cols.length];
    double mdE76 = 0;
    double mdE94 = 0;
    // Each colour is turned into Lab against its own white point, the original under whiteFrom and
    // the converted one under whiteTo, before the difference is taken.
    if (xUtil.getParam(args, "-dh") == null)
      for (int i = 0; i < cols.length; i++) {
      // change from XYZ to L,a*,b*
      cols[i] = cols[i].XYZ22Lab(whiteFrom);
      cols1[i] = cols1[i].XYZ22Lab(whiteTo);
      // delta E images
      dE76s[i] = cols[i].deltaE1976(cols1[i]);
      dE94s[i] = cols[i].deltaE1994(cols1[i]);
      // avarage of delta E
      mdE76 = mdE76 + dE76s[i];
      mdE94 = mdE94 + dE94s[i];
    }
    else for (int i = 0; i < cols.length; i++) {
      // change from XYZ to L,a*,b*
      cols[i] = cols[i].XYZ22Lab(whiteFrom);
      cols1[i] = cols1[i].XYZ22Lab(whiteTo);
      // delta H images
      dE76s[i] = cols[i].deltaH(cols1[i]);
      dE94s[i] = cols[i].deltaH(cols1[i]);
      // avarage of delta H
      mdE76 = mdE76 + dE76s[i];
      mdE94 = mdE94 + dE94s[i];
    }
    mdE76 = mdE76 / cols.length;
    mdE94 = mdE94 / cols.length;
    // standard diviation of delta E
    double std76 = 0d;
    double std94 = 0d;
    // minimum and maximum
    double minDeltaE76 = 1.0E38d;
    double minDeltaE94 = 1.0E38d;
    double maxDeltaE76 = -1.0E38d;
    double maxDeltaE94 = -1.0E38d;
    for (int i = 0; i < cols.length; i++) {
      std76 = std76 + Math.pow((dE76s[i] - mdE76), 2);
      std94 = std94 + Math.pow((dE94s[i] - mdE94), 2);
      if (dE76s[i] < minDeltaE76) minDeltaE76 = dE76s[i];
      if (dE94s[i] < minDeltaE94) minDeltaE94 = dE94s[i];
      if (dE76s[i] > maxDeltaE76) maxDeltaE76 = dE76s[i];
      if (dE94s[i] > maxDeltaE94) maxDeltaE94 = dE94s[i];
    }
    // Sample standard deviation dividing by n - 1; a one-pixel image gives 0 / 0 and so NaN.
    std76 = Math.sqrt(std76 / (cols.length - 1));
    std94 = Math.sqrt(std94 / (cols.length - 1));
    // write image
    if (xUtil.getParam(args, "-d") != null) {
      // base name of input file (without directory and suffix)
      String baseName = fileName;
      // Keeps only the text after the last '/' and then cuts at the first '.', so "dir/img.v2.tif"
      // gives "img".
      if (baseName.indexOf('/') >= 0)
        baseName = baseName.substring(baseName.lastIndexOf('/') + 1);
      if (baseName.indexOf('.') >= 0)
        baseName = baseName.substring(0, baseName.indexOf('.'));
      // directory for output file
      String d = "";
      if (xUtil.getParam(args, "-id") != null) {
        d = xUtil.getParam(args, "-id");
        if (!d.substring(d.length() - 1).equals("/")) d += "/";
      }
      // base name for output files (with path, without suffix)
      String baseNameOut = d + "xRGBDeltaE_" + baseName;
      if (baseNameOut.indexOf('.') >= 0)
        baseNameOut = baseNameOut.substring(0, baseNameOut.lastIndexOf('.'));
      // black-white (or colored)
      boolean blackWhite = false;
      if (xUtil.getParam(args, "-sw") != null) blackWhite = true;
      // threshold for image content
      double vThr = 0d;
      // color code of deltas
      int colors76[] = new int[dE76s.length];
      int colors94[] = new int[dE94s.length];
      // threshold value given with the option '-dd' or '-d'
      String xdis;
      if (xUtil.getParam(args, "-dd") != null) {
        xdis = xUtil.getParam(args, "-dd");
      }
      else {
        xdis = xUtil.getParam(args, "-d");
      }
      // The option value doubles as a threshold when it is non-empty and has no '-'; for example
      // "-d 2.5" hides errors below 2.5, while a value containing '-' keeps the threshold at 0.
      if ((xdis.length() > 0) && (xdis.indexOf('-') < 0))
        vThr = Double.parseDouble(xdis);
      // Pixels under the threshold keep colour code 0 and their delta is zeroed; the colour scale
      // still uses the minimum and maximum found before thresholding.
      for (int i = 0; i < cols.length; i++) {
        if (dE76s[i] >= vThr) colors76[i] = toColor(dE76s[i], minDeltaE76,
            maxDeltaE76, blackWhite);
        else dE76s[i] = 0d;
        if (dE94s[i] >= vThr) colors94[i] = toColor(dE94s[i], minDeltaE94,
            maxDeltaE94, blackWhite);
        else dE94s[i] = 0d;
      }
      // legend colors
      for (int l = size[1] - 20; l < size[1]; l++) {
        for (int k = 0; k < size[0]; k++) {
          double xi = minDeltaE76 + (maxDeltaE76 -minDeltaE76) *
              k / size[0];
          colors76[k + l * size[0]] = toColor(xi, minDeltaE76, maxDeltaE76,
                                      blackWhite);
          xi = minDeltaE94 + (maxDeltaE94 -minDeltaE94) *
              k / size[0];
          colors94[k + l * size[0]] = toColor(xi, minDeltaE94, maxDeltaE94,
                                      blackWhite);
        }
      }
      // write image
      xImageGrabber outGrab = new xImageGrabber();
      // Gray output uses one channel and raw levels set with setOutPixels, colour output three
      // channels set from packed ARGB ints with setOutPixelsCompact.
      if (blackWhite) {
        outGrab.setColorType(6);
        outGrab.setSize(size[0], size[1], 1);
      }
      else {
        outGrab.setColorType(5);
        outGrab.setSize(size[0], size[1], 3);
      }
      outGrab.setImgType("tiff");
      if (blackWhite) {
        outGrab.setOutPixels(colors76);
      }
      else {
        outGrab.setOutPixelsCompact(colors76);
      }
      // For example base "xRGBDeltaE_img", sRGB to Adobe1998, loss "a" and threshold 2.5 give
      // "xRGBDeltaE_img_sRGB-Adobe1998_a_G2", the threshold truncated to an int; "_76.tif",
      // "_94.tif" and "_err.tif" are then appended.
      String outFile = baseNameOut + "_" + rgbSpaceFrom + "-" + rgbSpaceTo +
          "_" + lossTyp + "_G" + ((int) vThr);
      if (blackWhite) outFile += "_SW";
      outGrab.writeOutImage(outFile + "_76.tif");
      // The same grabber is reused for the 1994 map, so its size and colour type must match the
      // 1976 map set above.
      if (blackWhite) {
        outGrab.setOutPixels(colors94);
      }
      else {
        outGrab.setOutPixelsCompact(colors94);
      }
      outGrab.writeOutImage(outFile + "_94.tif");
      // write image with RGB differences
      xImageGrabber outImage = new xImageGrabber();
      outImage.setColorType(5);
      outImage.setSize(size[0], size[1], 3);
      outImage.setImgType("tiff");
      outImage.setOutPixelsCompact(difRGB);
      outImage.writeOutImage(outFile + "_err.tif");
      // xdisplay
      if (xUtil.getParam(args, "-dd") != null) {
        // Three windows are opened, one per map, each keeping the image aspect with keepRel.
        xDisplay xdisp = new xDisplay("dE 1976");
        if (blackWhite) {
          xdisp.trueColor = false;
        }
        else {
          xdisp.trueColor = true;
        }
        xdisp.keepRel = true;
        xdisp.exitOnWindow = true;
        xdisp.xdisp(size[0], size[1], colors76);
        xdisp = new xDisplay("dE 1994");
        if (blackWhite) {
          xdisp.trueColor = false;
        }
        else {
          xdisp.trueColor = true;
        }
        xdisp.keepRel = true;
        xdisp.exitOnWindow = true;
        xdisp.xdisp(size[0], size[1], colors94);
        xdisp = new xDisplay("color error");
        xdisp.trueColor = true;
        xdisp.keepRel = true;
        xdisp.exitOnWindow = true;
        xdisp.xdisp(size[0], size[1], difRGB);
      }
    }
    // end
    String dirName = fileName;
    // file name without directory
    dirName = dirName.substring(fileName.lastIndexOf('/') + 1);
    System.out.println("Image " + dirName +
                       ",  conversion from " + rgbSpaceFrom +
                       " to " + rgbSpaceTo + ":");
    System.out.println("Mean delta E 76:      " + mdE76);
    System.out.println("Mean delta E 94:      " + mdE94);
    System.out.println("Std. dev. delta E 76: " + std76);
    System.out.println("Std. dev. delta E 94: " + std94);
    System.out.println("Minimum delta E 76:   " + minDeltaE76);
    System.out.println("Minimum delta E 94:   " + minDeltaE94);
    System.out.println("Maximum delta E 76:   " + maxDeltaE76);
    System.out.println("Maximum delta E 94:   " + maxDeltaE94);
    // calculation time in seconds
    tsec = tsec + System.currentTimeMillis();
    System.out.println("...xRGBDeltaE end");
    // Integer division truncates, so 2999 ms is printed as 2 seconds.
    System.out.println("calculation time in seconds: " + (tsec / 1000L));
  }

/**
 * calculate corresponding color (RGB color space) to a value.
 * @param d value
 * @param dMin minimal value
 * @param dMax maximal value
 * @param blackWhite output in gray scales
 * @return corresponding RGB color
 */

  public static int toColor(double d, double dMin, double dMax,
                            boolean blackWhite) {
    // In gray mode the result is the raw level 0 to 255, not a packed RGB value, matching the
    // one-channel output set with setOutPixels in main.
    int rgb = 0;
    if (blackWhite) {
      // d equal to dMin gives 0 and d equal to dMax gives 255; if dMax equals dMin the division
      // yields NaN and the int cast gives 0.
      rgb = (int) Math.floor(255 * (d - dMin) / (dMax - dMin));
    }
    else {
      // The range is spread over 768 steps in three bands of 256: black to red, red to yellow,
      // yellow to white; for example a value halfway gives i = 383, so r = 255, g = 127, b = 0,
      // and d equal to dMax gives i = 767 and pure white.
      int i = (int) Math.floor(767 * (d -dMin) / (dMax - dMin));
      // RGB color components
      int r, g, b;
      if (i < 256) {
        r = i;
        g = 0;
        b = 0;
      }
      else if ((256 <= i) && (i < 512)) {
        r = 255;
        g = i - 256;
        b = 0;
      }
      else {
          r = 255;
          g = 255;
          b = i - 512;
        }
      // A component outside 0 to 255, as from d below dMin or above dMax, makes the Color
      // constructor throw IllegalArgumentException.
      rgb = (new Color(r, g, b)).getRGB();
    }
    return rgb;
  }
}
