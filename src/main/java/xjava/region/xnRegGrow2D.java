/*
 * Finds the pixel indices (x + y * mx) of a region that grows from one or more seeds in a
 * row-major 2D image, and returns them as an int array. Plain growth runs a FIFO queue from the
 * seed. It takes each 1-, 4- or 8-neighbour that passes a per-pixel test: true, non-zero, or
 * inside [lower, upper]. In the switchThres variants a neighbour instead joins when it is not
 * below (or not above) the pixel it was reached from. Constrained growth (conreggro2D) first grows
 * the centres whose whole circular or elliptical mask passes the test, stamps each centre's mask
 * into a boolean image, and then runs plain growth on that image from the seed. Static overloads
 * build a fresh instance per call and merge results over several seeds, while instance methods
 * share the queue and walker fields; main applies this to image files and writes a 0/255 mask or
 * the masked image.
 */
package xjava.region;

import java.io.File;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Vector;

import xjava.display.xDisplay;
import xjava.file.xImageVolIO;
import xjava.utilities.xArgs;
import xjava.utilities.xList;
import xjava.utilities.xTimer;

/**

Region growing in 2D images.

The regions are grown starting from one (or a list of) seed points, and then including neighbouring points with the same
characteristic like the initial seed(s). Supported are: 1) normal region growing with 1, 4 or 8 connected neighbourhoods,
2) region growing with circular or elliptical adherence masks, 3) region growing dependent on the grey level values
relative to the current pixel.

*/
public class xnRegGrow2D {

  private final static int DEBUG = 0;

  /**
   * Image width and height, with index = x + y * mx; the neighbourhood size from the constructor;
   * and the walker state, which holds the current pixel's x, y and index plus wpos, the next
   * offset to try in sx/sy/sxy.
   */
  private int mx, my, neighbours, wx, wy, wxy, wpos;
  /**
   * Neighbour offsets built by createNeighbours: steps in x and y plus the matching index step sx
   * + sy * mx, all three of length n.
   */
  private int [] sx, sy, sxy;
  /**
   * Queue of pixels still to expand; stackPush appends and stackPop takes index 0, so pixels are
   * expanded in the order found (breadth first). Each growth call replaces it.
   */
  private Vector stack;

  /**
   * Adherence-mask offsets in x, y and index form from createCircMask or createEllipMask; with the
   * three-argument constructor they stay unset, so checkCirc and fillCirc need a mask constructor
   * or a mask-builder call first.
   */
  private int [] cnstrx, cnstry, cnstrxy;

  /**
   * Command-line entry: for each input image, grows one region from a fixed start point using the
   * threshold range and circular constraint, then displays and/or writes the result with the same
   * settings for every file.
   */
  public static void main (String [] argv) {
    // argument default values
    String [] inputPaths       = null;
    String outPath             = null;
    String preamble            = "x";
    // Start point as {x, y}; it becomes index x + y * mx per image, so it must lie inside every
    // image.
    int [] startPoint          = new int [] {0, 0};
    // The default .5 gives createCircMask a radius of .25, which holds only offset (0, 0), so the
    // mask test reduces to the threshold test on each pixel alone.
    double diameter            = .5;
    // A pixel counts as object when lowThres <= value <= upThres.
    int lowThres               = 0;
    int upThres                = 127;
    int outValue               = 0;
    // Each flag below is flipped when its option appears, so giving the option turns on its false
    // default.
    boolean eightNeighbours    = false;
    boolean maskedImage        = false;
    boolean invertMask         = false;
    boolean displayImages      = false;
    boolean verbose            = false;
    // Define arg helper
    if (argv.length == 0) {
      // With no arguments the single option -u is passed to xArgs instead.
      argv = new String [] {"-u"};
    }
    // The code below reads one slot per option in the order of the put calls and treats null as
    // 'not given'.
    Object [] values = xArgs.getArgs (argv, "xjava.region.xnRegGrow2D",
      "This program provides region growing 2D in an image.",
      new xArgs ()
        .put ("-i  <inputPath>", 's', "Input image path.  (Default: '"
          + inputPaths + "')", 0)
        .put ("-o  <outPath>", 's', "Path for output image (folder, or file name)."
          + "  (Default: '" + outPath + "')")
        .put ("-p  <preamble>", 's', "Preamble for the output image name."
          + "  (Default: '" + preamble + "')")
        .put ("-s  <px py>", 'i', "Starting point for growing.  (Default: '"
          + startPoint [0] + ", " + startPoint [1] + "')", 2)
        .put ("-r  <diam>", 'd', "Diameter of constraint.  (Default: '"
          + diameter + "')")
        .put ("-t  <[lthres] uthres>", 'i', "Thresholds for masking image."
          + "  (Default: '" + lowThres + ", " + upThres + "')", 2)
        .put ("-k  <ival>", 'i', "Value for outmasked region.  (Default: '"
          + outValue + "')")
        .put ("-n", 'b', "8 instead of 4 neighbours?  (Default: '"
          + eightNeighbours + "')")
        .put ("-m", 'b', "Return masked image with image values instead of "
          + "just image mask?  (Default: '" + maskedImage + "')")
        .put ("-w", 'b', "Invert grown mask?  (Default: '" + invertMask + "')")
        .put ("-d", 'b', "Display images?  (Default: '" + displayImages + "')")
        .put ("-v", 'b', "Verbose?  (Default: '" + verbose + "')")
    );
    // idx is incremented inside each test, so values [idx - 1] is the slot just checked; adding or
    // reordering options above means changing this sequence too.
    int idx = 0;
    // Backslashes become forward slashes so the later lastIndexOf ('/') finds the file name
    // whichever separator was typed.
    if (values [idx++] != null)   // '-i'
      for (int k = 0; k < (inputPaths = (String []) values [idx - 1]).length; k++)
        inputPaths [k] = (inputPaths [k]).replace ('\\', '/');
    if (values [idx++] != null)   // '-o'
      outPath = ((String) values [idx - 1]).replace ('\\', '/');
    if (values [idx++] != null)   // '-p'
      preamble = (String) values [idx - 1];
    if (values [idx++] != null)   // '-s'
      startPoint = (int []) values [idx - 1];
    if (values [idx++] != null)   // '-r'
      diameter = ((Double) values [idx - 1]).doubleValue ();
    // One value sets only the upper threshold, e.g. -t 200 gives [0, 200]; two or more set lower
    // and upper, e.g. -t 50 200, and further values are ignored.
    if (values [idx++] != null) { // '-t'
      int [] thresholds = (int []) values [idx - 1];
      if (thresholds.length == 1)
        upThres = thresholds [0];
      else if (thresholds.length > 1) {
        lowThres = thresholds [0];
        upThres = thresholds [1];
      }
    }
    if (values [idx++] != null)   // '-k'
      outValue = ((Integer) values [idx - 1]).intValue ();
    if (values [idx++] != null)   // '-n'
      eightNeighbours = !eightNeighbours;
    if (values [idx++] != null)   // '-m'
      maskedImage = !maskedImage;
    if (values [idx++] != null)   // '-w'
      invertMask = !invertMask;
    if (values [idx++] != null)   // '-d'
      displayImages = !displayImages;
    if (values [idx++] != null)   // '-v'
      verbose = !verbose;
    // Clustering setup
    if (verbose) {
      System.out.println ("File paths for clustering:");
      System.out.println ("--------------------------");
      for (int k = 0; k < inputPaths.length; k++)
        System.out.println (k + ": " + inputPaths [k]);
      System.out.println ();
    }
    // Start time in milliseconds for the total printed at the end.
    long startTimer = System.currentTimeMillis ();
    if (verbose)
      System.out.println ("Start at "
        + Calendar.getInstance ().getTime ());
    // Main task
    String [] files = xList.listFiles (inputPaths, new xImageFileFilternRegGrow2D (), false);
    int mx, my, numBits, numBands;
    int [] image, region, ima, mask;
    int [][] vol;
    // Each listed file is read, grown and written on its own.
    for (int k = 0; k < files.length; k++) {
      String ifImage = (files [k]).replace ('\\', '/');
      String ofImage;
      if (verbose)
        System.out.println ("slice No. " + k);
      if (verbose)
        System.out.println ("read image " + ifImage);
      // As read here, vol [0] holds the pixels, vol [1] width and height, and vol [2] bit depth
      // and band count.
      vol = xImageVolIO.readIma (ifImage);
      image = vol [0];
      mx = (vol [1]) [0];
      my = (vol [1]) [1];
      numBits = (vol [2]) [0];
      numBands = (vol [2]) [1];
      // The verbose line reads the start pixel, so a start point outside the image throws here
      // before growing.
      if (verbose)
        System.out.println ("mx: " + mx + ", my: " + my + ", numBits: " + numBits
          + ", numBands: " + numBands + ", ima[pxy]: " + image [startPoint [0] + startPoint [1] * mx]);
      if (displayImages)
        xDisplay.DispIma (mx, my, image, "original image", true, 2);
      // Start index is x + y * mx, e.g. (3, 2) in a 10-wide image is 23. The static call uses
      // plain threshold growth when diameter <= 0 and masked growth otherwise.
      region = conreggro2D (mx, my, startPoint [0] + startPoint [1] * mx, eightNeighbours ? 8 : 4, diameter, lowThres, upThres, image);
      if (verbose)
        System.out.println ("buf.length: " + region.length);
      // mask starts all 0; ima is filled below depending on invertMask.
      mask = new int [image.length];
      ima = new int [image.length];
      // Inverted: region pixels become 0 in mask and outValue in ima, while all other pixels get
      // 255 and keep their original value.
      if (invertMask) {
        Arrays.fill (mask, 255);
        System.arraycopy (image, 0, ima, 0, image.length);
        for (int j = 0; j < region.length; j++) {
          mask [region [j]] = 0;
          ima [region [j]] = outValue;
        }
      } else {
        // Normal: region pixels become 255 in mask and keep their image value in ima; all others
        // stay 0 and outValue.
        Arrays.fill (ima, outValue);
        for (int j = 0; j < region.length; j++) {
          mask [region [j]] = 255;
          ima [region [j]] = image [region [j]];
        }
      }
      if (displayImages)
        if (maskedImage)
          xDisplay.DispIma (mx, my, ima, "new image", true, 2);
        else
          xDisplay.DispIma (mx, my, mask, "new image", true, 2);
      // Output is written only when -o was given.
      if (outPath != null) {
        String name = ifImage;
        if (ifImage.indexOf ('/') >= 0)
          name = ifImage.substring (ifImage.lastIndexOf ('/') + 1);
        // For an existing folder the name is folder/preamble + input name, e.g. out/ + x + a.png
        // gives out/xa.png; otherwise outPath itself is taken as the file name.
        ofImage = outPath + "/" + preamble + name;
        if (!(new File (outPath).isDirectory ()))
          ofImage = outPath;
        if (verbose)
          System.out.println ("write new image " + ofImage);
        if (maskedImage) {
          boolean wide = false;
          // Stops at the first value above 255; a 12-bit image or an outValue of 300 switches the
          // masked output to 16-bit writing.
          for (int p = 0; !wide && p < ima.length; )
            if (ima [p++] > 255)
              wide = true;
          if (wide)
            xImageVolIO.writeIma16 (ofImage, ima, mx, my);
          else
            xImageVolIO.writeIma (ofImage, ima, mx, my);
        } else
          xImageVolIO.writeIma (ofImage, mask, mx, my);
      }
    }
    if (verbose)
      System.out.println ("total processing time: "
        + xTimer.calcDHMS (System.currentTimeMillis () - startTimer));
  }

  /**
   * Sets up plain growth for an mx by my image; n must be 1, 4 or 8, or createNeighbours throws
   * IllegalArgumentException.
   */
  public xnRegGrow2D (int x, int y, int n) {
    mx = x;
    my = y;
    neighbours = n;
    createNeighbours (neighbours);
  }

  /**
   * Adds a circular mask of diameter r; mx is set first because the mask's index offsets are dx +
   * dy * mx.
   */
  public xnRegGrow2D (int x, int y, int n, double r) {
    mx = x;
    my = y;
    neighbours = n;
    createCircMask (r);
    createNeighbours (neighbours);
  }

  /**
   * Adds an elliptical mask with diameter rx along x and ry along y, with the same ordering need
   * on mx.
   */
  public xnRegGrow2D (int x, int y, int n, double rx, double ry) {
    mx = x;
    my = y;
    neighbours = n;
    createEllipMask (rx, ry);
    createNeighbours (neighbours);
  }

  /**
   * Multi-seed growth: a seed is grown with a fresh instance only if it passes the test and is not
   * in a region already found, and its pixels are appended. A plain region is a whole connected
   * component, so seeds inside one component add it once, e.g. seeds 5 and 6 in one true area give
   * one region.
   */
  public static int [] reggro2D (final int mx, final int my, final int [] pixelsStart, final int neighbours, final boolean [] pixVol) {
    int [] region = new int [0];
    int size = 0;
    int [] temporary;
    boolean [] visited = new boolean [pixVol.length];
    // visited only marks pixels of returned regions, across all seeds of this call.
    for (int k = 0; k < pixelsStart.length; k++)
      if (!visited [pixelsStart [k]] && pixVol [pixelsStart [k]]) {
        temporary = reggro2D (mx, my, pixelsStart [k], neighbours, pixVol);
        for (int j = 0; j < temporary.length; j++)
          visited [temporary [j]] = true;
        size += temporary.length;
        // The result is reallocated to the new total and both parts are copied in, so pixels come
        // seed by seed, each in growth order.
        int [] swap = new int [size];
        System.arraycopy (region, 0, swap, 0, region.length);
        System.arraycopy (temporary, 0, swap, region.length, temporary.length);
        region = swap;
        System.gc ();
      }
    return region;
  }

  /**
   * Byte version of the merge; any non-zero byte, negative ones included, counts as object.
   */
  public static int [] reggro2D (final int mx, final int my, final int [] pixelsStart, final int neighbours, final byte [] pixVol) {
    int [] region = new int [0];
    int size = 0;
    int [] temporary;
    boolean [] visited = new boolean [pixVol.length];
    for (int k = 0; k < pixelsStart.length; k++)
      if (!visited [pixelsStart [k]] && pixVol [pixelsStart [k]] != 0) {
        temporary = reggro2D (mx, my, pixelsStart [k], neighbours, pixVol);
        for (int j = 0; j < temporary.length; j++)
          visited [temporary [j]] = true;
        size += temporary.length;
        int [] swap = new int [size];
        System.arraycopy (region, 0, swap, 0, region.length);
        System.arraycopy (temporary, 0, swap, region.length, temporary.length);
        region = swap;
        System.gc ();
      }
    return region;
  }

  /**
   * Same merge with the inclusive range lowerThres <= value <= upperThres as the object test,
   * checked on the seed before growing.
   */
  public static int [] reggro2D (final int mx, final int my, final int [] pixelsStart, final int neighbours, final int lowerThres, final int upperThres, final int [] pixVol) {
    int [] region = new int [0];
    int size = 0;
    int [] temporary;
    boolean [] visited = new boolean [pixVol.length];
    for (int k = 0; k < pixelsStart.length; k++)
      if (!visited [pixelsStart [k]] && lowerThres <= pixVol [pixelsStart [k]] && pixVol [pixelsStart [k]] <= upperThres) {
        temporary = reggro2D (mx, my, pixelsStart [k], neighbours, lowerThres, upperThres, pixVol);
        for (int j = 0; j < temporary.length; j++)
          visited [temporary [j]] = true;
        size += temporary.length;
        int [] swap = new int [size];
        System.arraycopy (region, 0, swap, 0, region.length);
        System.arraycopy (temporary, 0, swap, region.length, temporary.length);
        region = swap;
        System.gc ();
      }
    return region;
  }

  /**
   * Float version; a NaN pixel fails both comparisons and so never counts as object.
   */
  public static int [] reggro2D (final int mx, final int my, final int [] pixelsStart, final int neighbours, final float lowerThres, final float upperThres, final float [] pixVol) {
    int [] region = new int [0];
    int size = 0;
    int [] temporary;
    boolean [] visited = new boolean [pixVol.length];
    for (int k = 0; k < pixelsStart.length; k++)
      if (!visited [pixelsStart [k]] && lowerThres <= pixVol [pixelsStart [k]] && pixVol [pixelsStart [k]] <= upperThres) {
        temporary = reggro2D (mx, my, pixelsStart [k], neighbours, lowerThres, upperThres, pixVol);
        for (int j = 0; j < temporary.length; j++)
          visited [temporary [j]] = true;
        size += temporary.length;
        int [] swap = new int [size];
        System.arraycopy (region, 0, swap, 0, region.length);
        System.arraycopy (temporary, 0, swap, region.length, temporary.length);
        region = swap;
        System.gc ();
      }
    return region;
  }

  /**
   * Double version of the same merge.
   */
  public static int [] reggro2D (final int mx, final int my, final int [] pixelsStart, final int neighbours, final double lowerThres, final double upperThres, final double [] pixVol) {
    int [] region = new int [0];
    int size = 0;
    int [] temporary;
    boolean [] visited = new boolean [pixVol.length];
    for (int k = 0; k < pixelsStart.length; k++)
      if (!visited [pixelsStart [k]] && lowerThres <= pixVol [pixelsStart [k]] && pixVol [pixelsStart [k]] <= upperThres) {
        temporary = reggro2D (mx, my, pixelsStart [k], neighbours, lowerThres, upperThres, pixVol);
        for (int j = 0; j < temporary.length; j++)
          visited [temporary [j]] = true;
        size += temporary.length;
        int [] swap = new int [size];
        System.arraycopy (region, 0, swap, 0, region.length);
        System.arraycopy (temporary, 0, swap, region.length, temporary.length);
        region = swap;
        System.gc ();
      }
    return region;
  }

  /**
   * Single-seed wrappers: each builds a new instance for this image size and neighbourhood and
   * delegates, so no queue or walker state carries over between calls.
   */
  public static int [] reggro2D (final int mx, final int my, final int pixelStart, final int neighbours, final boolean [] pixVol) {
    return new xnRegGrow2D (mx, my, neighbours).reggro2D (pixelStart, pixVol);
  }

  public static int [] reggro2D (final int mx, final int my, final int pixelStart, final int neighbours, final byte [] pixVol) {
    return new xnRegGrow2D (mx, my, neighbours).reggro2D (pixelStart, pixVol);
  }

  public static int [] reggro2D (final int mx, final int my, final int pixelStart, final int neighbours, final int lowerThres, final int upperThres, final int [] pixVol) {
    return new xnRegGrow2D (mx, my, neighbours).reggro2D (pixelStart, lowerThres, upperThres, pixVol);
  }

  public static int [] reggro2D (final int mx, final int my, final int pixelStart, final int neighbours, final float lowerThres, final float upperThres, final float [] pixVol) {
    return new xnRegGrow2D (mx, my, neighbours).reggro2D (pixelStart, lowerThres, upperThres, pixVol);
  }

  public static int [] reggro2D (final int mx, final int my, final int pixelStart, final int neighbours, final double lowerThres, final double upperThres, final double [] pixVol) {
    return new xnRegGrow2D (mx, my, neighbours).reggro2D (pixelStart, lowerThres, upperThres, pixVol);
  }

  /**
   * Gradient-following growth with no fixed threshold; the instance method holds the rule.
   */
  public static int [] reggro2D (final int mx, final int my, final int pixelStart, final int neighbours, final boolean switchThres, final int [] pixVol) {
    return new xnRegGrow2D (mx, my, neighbours).reggro2D (pixelStart, switchThres, pixVol);
  }

  public static int [] reggro2D (final int mx, final int my, final int pixelStart, final int neighbours, final boolean switchThres, final float [] pixVol) {
    return new xnRegGrow2D (mx, my, neighbours).reggro2D (pixelStart, switchThres, pixVol);
  }

  public static int [] reggro2D (final int mx, final int my, final int pixelStart, final int neighbours, final boolean switchThres, final double [] pixVol) {
    return new xnRegGrow2D (mx, my, neighbours).reggro2D (pixelStart, switchThres, pixVol);
  }

  /**
   * Multi-seed masked growth: as for reggro2D, seeds already covered or failing the test are
   * skipped and each accepted seed's region is appended.
   */
  public static int [] conreggro2D (final int mx, final int my, final int [] pixelsStart, final int neighbours, final double diameter, final boolean [] pixVol) {
    int [] region = new int [0];
    int size = 0;
    int [] temporary;
    boolean [] visited = new boolean [pixVol.length];
    for (int k = 0; k < pixelsStart.length; k++)
      if (!visited [pixelsStart [k]] && pixVol [pixelsStart [k]]) {
        temporary = conreggro2D (mx, my, pixelsStart [k], neighbours, diameter, pixVol);
        for (int j = 0; j < temporary.length; j++)
          visited [temporary [j]] = true;
        size += temporary.length;
        int [] swap = new int [size];
        System.arraycopy (region, 0, swap, 0, region.length);
        System.arraycopy (temporary, 0, swap, region.length, temporary.length);
        region = swap;
        System.gc ();
      }
    return region;
  }

  /**
   * Byte variant: a seed counts when its byte is non-zero.
   */
  public static int [] conreggro2D (final int mx, final int my, final int [] pixelsStart, final int neighbours, final double diameter, final byte [] pixVol) {
    int [] region = new int [0];
    int size = 0;
    int [] temporary;
    boolean [] visited = new boolean [pixVol.length];
    for (int k = 0; k < pixelsStart.length; k++)
      if (!visited [pixelsStart [k]] && pixVol [pixelsStart [k]] != 0) {
        temporary = conreggro2D (mx, my, pixelsStart [k], neighbours, diameter, pixVol);
        for (int j = 0; j < temporary.length; j++)
          visited [temporary [j]] = true;
        size += temporary.length;
        int [] swap = new int [size];
        System.arraycopy (region, 0, swap, 0, region.length);
        System.arraycopy (temporary, 0, swap, region.length, temporary.length);
        region = swap;
        System.gc ();
      }
    return region;
  }

  /**
   * Int thresholds on an int image, with each seed grown by the int single-seed overload.
   */
  public static int [] conreggro2D (final int mx, final int my, final int [] pixelsStart, final int neighbours, final double diameter, final int lowerThres, final int upperThres, final int [] pixVol) {
    int [] region = new int [0];
    int size = 0;
    int [] temporary;
    boolean [] visited = new boolean [pixVol.length];
    for (int k = 0; k < pixelsStart.length; k++)
      if (!visited [pixelsStart [k]] && lowerThres <= pixVol [pixelsStart [k]] && pixVol [pixelsStart [k]] <= upperThres) {
        temporary = conreggro2D (mx, my, pixelsStart [k], neighbours, diameter, lowerThres, upperThres, pixVol);
        for (int j = 0; j < temporary.length; j++)
          visited [temporary [j]] = true;
        size += temporary.length;
        int [] swap = new int [size];
        System.arraycopy (region, 0, swap, 0, region.length);
        System.arraycopy (temporary, 0, swap, region.length, temporary.length);
        region = swap;
        System.gc ();
      }
    return region;
  }

  /**
   * Each seed goes to the float single-seed overload, with the int thresholds widened to float
   * there and in the seed test.
   */
  public static int [] conreggro2D (final int mx, final int my, final int [] pixelsStart, final int neighbours, final double diameter, final int lowerThres, final int upperThres, final float [] pixVol) {
    int [] region = new int [0];
    int size = 0;
    int [] temporary;
    boolean [] visited = new boolean [pixVol.length];
    for (int k = 0; k < pixelsStart.length; k++)
      if (!visited [pixelsStart [k]] && lowerThres <= pixVol [pixelsStart [k]] && pixVol [pixelsStart [k]] <= upperThres) {
        temporary = conreggro2D (mx, my, pixelsStart [k], neighbours, diameter, lowerThres, upperThres, pixVol);
        for (int j = 0; j < temporary.length; j++)
          visited [temporary [j]] = true;
        size += temporary.length;
        int [] swap = new int [size];
        System.arraycopy (region, 0, swap, 0, region.length);
        System.arraycopy (temporary, 0, swap, region.length, temporary.length);
        region = swap;
        System.gc ();
      }
    return region;
  }

  /**
   * Each seed goes to the double single-seed overload, with the int thresholds widened to double.
   */
  public static int [] conreggro2D (final int mx, final int my, final int [] pixelsStart, final int neighbours, final double diameter, final int lowerThres, final int upperThres, final double [] pixVol) {
    int [] region = new int [0];
    int size = 0;
    int [] temporary;
    boolean [] visited = new boolean [pixVol.length];
    for (int k = 0; k < pixelsStart.length; k++)
      if (!visited [pixelsStart [k]] && lowerThres <= pixVol [pixelsStart [k]] && pixVol [pixelsStart [k]] <= upperThres) {
        temporary = conreggro2D (mx, my, pixelsStart [k], neighbours, diameter, lowerThres, upperThres, pixVol);
        for (int j = 0; j < temporary.length; j++)
          visited [temporary [j]] = true;
        size += temporary.length;
        int [] swap = new int [size];
        System.arraycopy (region, 0, swap, 0, region.length);
        System.arraycopy (temporary, 0, swap, region.length, temporary.length);
        region = swap;
        System.gc ();
      }
    return region;
  }

  /**
   * A diameter of 0 or less skips the mask and runs plain growth; otherwise the mask has this
   * diameter.
   */
  public static int [] conreggro2D (final int mx, final int my, final int pixelStart, final int neighbours, final double diameter, final boolean [] pixVol) {
    if (diameter <= 0)
      return new xnRegGrow2D (mx, my, neighbours).reggro2D (pixelStart, pixVol);
    return new xnRegGrow2D (mx, my, neighbours, diameter).conreggro2D (pixelStart, pixVol);
  }

  public static int [] conreggro2D (final int mx, final int my, final int pixelStart, final int neighbours, final double diameter, final byte [] pixVol) {
    if (diameter <= 0)
      return new xnRegGrow2D (mx, my, neighbours).reggro2D (pixelStart, pixVol);
    return new xnRegGrow2D (mx, my, neighbours, diameter).conreggro2D (pixelStart, pixVol);
  }

  /**
   * Called by main; e.g. diameter 3 gives a mask of 9 offsets, the 3 by 3 square, since each has
   * dx^2 + dy^2 <= 2.25.
   */
  public static int [] conreggro2D (final int mx, final int my, final int pixelStart, final int neighbours, final double diameter, final int lowerThres, final int upperThres, final int [] pixVol) {
    if (diameter <= 0)
      return new xnRegGrow2D (mx, my, neighbours).reggro2D (pixelStart, lowerThres, upperThres, pixVol);
    return new xnRegGrow2D (mx, my, neighbours, diameter).conreggro2D (pixelStart, lowerThres, upperThres, pixVol);
  }

  public static int [] conreggro2D (final int mx, final int my, final int pixelStart, final int neighbours, final double diameter, final float lowerThres, final float upperThres, final float [] pixVol) {
    if (diameter <= 0)
      return new xnRegGrow2D (mx, my, neighbours).reggro2D (pixelStart, lowerThres, upperThres, pixVol);
    return new xnRegGrow2D (mx, my, neighbours, diameter).conreggro2D (pixelStart, lowerThres, upperThres, pixVol);
  }

  public static int [] conreggro2D (final int mx, final int my, final int pixelStart, final int neighbours, final double diameter, final double lowerThres, final double upperThres, final double [] pixVol) {
    if (diameter <= 0)
      return new xnRegGrow2D (mx, my, neighbours).reggro2D (pixelStart, lowerThres, upperThres, pixVol);
    return new xnRegGrow2D (mx, my, neighbours, diameter).conreggro2D (pixelStart, lowerThres, upperThres, pixVol);
  }

  /**
   * Breadth-first flood: the seed is taken only if true. Each dequeued pixel's in-bounds
   * neighbours that are true and not yet seen are marked, queued and recorded. Marking on enqueue
   * keeps every pixel in the result exactly once, and a false seed gives an empty array.
   */
  public int [] reggro2D (final int pixelStart, final boolean [] pixVol) {
    stack = new Vector ();
    boolean [] visited = new boolean [mx * my];
    Vector buffer = new Vector ();
    int length = 0;
    if (pixVol [pixelStart]) {
      length = 1;
      buffer.add (new Integer (pixelStart));
      visited [pixelStart] = true;
      stackPush (pixelStart);
      while (stack.size () > 0) {
        nhSetWalkerLocation (stackPop ());
        int actual;
        while ((actual = nhGetNextInboundsNeighbor ()) != Integer.MIN_VALUE)
          if (!visited [actual] && pixVol [actual]) {
            stackPush (actual);
            length += 1;
            buffer.add (new Integer (actual));
            visited [actual] = true;
          }
      }
    }
    // buffer holds Integers in discovery order, so the result starts with the seed.
    int [] region = new int [length];
    for (int k = 0; k < length; k++)
      region [k] = ((Integer) buffer.get (k)).intValue ();
    return region;
  }

  /**
   * Byte version of the flood; non-zero means object.
   */
  public int [] reggro2D (final int pixelStart, final byte [] pixVol) {
    stack = new Vector ();
    boolean [] visited = new boolean [mx * my];
    Vector buffer = new Vector ();
    int length = 0;
    if (pixVol [pixelStart] != 0) {
      length = 1;
      buffer.add (new Integer (pixelStart));
      visited [pixelStart] = true;
      stackPush (pixelStart);
      while (stack.size () > 0) {
        nhSetWalkerLocation (stackPop ());
        int actual;
        while ((actual = nhGetNextInboundsNeighbor ()) != Integer.MIN_VALUE)
          if (!visited [actual] && pixVol [actual] != 0) {
            stackPush (actual);
            length += 1;
            buffer.add (new Integer (actual));
            visited [actual] = true;
          }
      }
    }
    int [] region = new int [length];
    for (int k = 0; k < length; k++)
      region [k] = ((Integer) buffer.get (k)).intValue ();
    return region;
  }

  /**
   * Threshold version of the flood; e.g. with range [10, 20] a seed value of 25 returns an empty
   * array at once.
   */
  public int [] reggro2D (final int pixelStart, final int lowerThres, final int upperThres, final int [] pixVol) {
    stack = new Vector ();
    boolean [] visited = new boolean [mx * my];
    Vector buffer = new Vector ();
    int length = 0;
    if (lowerThres <= pixVol [pixelStart] && pixVol [pixelStart] <= upperThres) {
      length = 1;
      buffer.add (new Integer (pixelStart));
      visited [pixelStart] = true;
      stackPush (pixelStart);
      while (stack.size () > 0) {
        nhSetWalkerLocation (stackPop ());
        int actual;
        while ((actual = nhGetNextInboundsNeighbor ()) != Integer.MIN_VALUE)
          if (!visited [actual] && lowerThres <= pixVol [actual] && pixVol [actual] <= upperThres) {
            stackPush (actual);
            length += 1;
            buffer.add (new Integer (actual));
            visited [actual] = true;
          }
      }
    }
    int [] region = new int [length];
    for (int k = 0; k < length; k++)
      region [k] = ((Integer) buffer.get (k)).intValue ();
    return region;
  }

  /**
   * Float version; NaN pixels never pass the range test.
   */
  public int [] reggro2D (final int pixelStart, final float lowerThres, final float upperThres, final float [] pixVol) {
    stack = new Vector ();
    boolean [] visited = new boolean [mx * my];
    Vector buffer = new Vector ();
    int length = 0;
    if (lowerThres <= pixVol [pixelStart] && pixVol [pixelStart] <= upperThres) {
      length = 1;
      buffer.add (new Integer (pixelStart));
      visited [pixelStart] = true;
      stackPush (pixelStart);
      while (stack.size () > 0) {
        nhSetWalkerLocation (stackPop ());
        int actual;
        while ((actual = nhGetNextInboundsNeighbor ()) != Integer.MIN_VALUE)
          if (!visited [actual] && lowerThres <= pixVol [actual] && pixVol [actual] <= upperThres) {
            stackPush (actual);
            length += 1;
            buffer.add (new Integer (actual));
            visited [actual] = true;
          }
      }
    }
    int [] region = new int [length];
    for (int k = 0; k < length; k++)
      region [k] = ((Integer) buffer.get (k)).intValue ();
    return region;
  }

  /**
   * Double version of the range flood.
   */
  public int [] reggro2D (final int pixelStart, final double lowerThres, final double upperThres, final double [] pixVol) {
    stack = new Vector ();
    boolean [] visited = new boolean [mx * my];
    Vector buffer = new Vector ();
    int length = 0;
    if (lowerThres <= pixVol [pixelStart] && pixVol [pixelStart] <= upperThres) {
      length = 1;
      buffer.add (new Integer (pixelStart));
      visited [pixelStart] = true;
      stackPush (pixelStart);
      while (stack.size () > 0) {
        nhSetWalkerLocation (stackPop ());
        int actual;
        while ((actual = nhGetNextInboundsNeighbor ()) != Integer.MIN_VALUE)
          if (!visited [actual] && lowerThres <= pixVol [actual] && pixVol [actual] <= upperThres) {
            stackPush (actual);
            length += 1;
            buffer.add (new Integer (actual));
            visited [actual] = true;
          }
      }
    }
    int [] region = new int [length];
    for (int k = 0; k < length; k++)
      region [k] = ((Integer) buffer.get (k)).intValue ();
    return region;
  }

  /**
   * Grows along non-decreasing (switchThres true) or non-increasing (false) values: a neighbour
   * joins when it is >= (or <=) the pixel it was reached from, not the seed. The seed is always
   * included untested. E.g. on the row 3 5 4 from 3 with true, 5 joins, then 4 fails against 5
   * even though 4 >= 3.
   */
  public int [] reggro2D (final int pixelStart, final boolean switchThres, final int [] pixVol) {
    stack = new Vector ();
    boolean [] visited = new boolean [mx * my];
    Vector buffer = new Vector ();
    int offset = 0, length = 1;
    buffer.add (new Integer (pixelStart));
    visited [pixelStart] = true;
    stackPush (pixelStart);
    if (switchThres) {
      while (stack.size () > 0) {
        int seed = stackPop ();
        nhSetWalkerLocation (seed);
        int actual;
        while ((actual = nhGetNextInboundsNeighbor ()) != Integer.MIN_VALUE)
          if (!visited [actual] && pixVol [actual] >= pixVol [seed]) {
            stackPush (actual);
            length += 1;
            buffer.add (new Integer (actual));
            visited [actual] = true;
          }
      }
    } else {
      while (stack.size () > 0) {
        int seed = stackPop ();
        nhSetWalkerLocation (seed);
        int actual;
        while ((actual = nhGetNextInboundsNeighbor ()) != Integer.MIN_VALUE)
          if (!visited [actual] && pixVol [actual] <= pixVol [seed]) {
            stackPush (actual);
            length += 1;
            buffer.add (new Integer (actual));
            visited [actual] = true;
          }
      }
    }
    int [] region = new int [length];
    for (int k = 0; k < length; k++)
      region [k] = ((Integer) buffer.get (k)).intValue ();
    return region;
  }

  /**
   * Float version of the gradient-following growth.
   */
  public int [] reggro2D (final int pixelStart, final boolean switchThres, final float [] pixVol) {
    stack = new Vector ();
    boolean [] visited = new boolean [mx * my];
    Vector buffer = new Vector ();
    int offset = 0, length = 1;
    buffer.add (new Integer (pixelStart));
    visited [pixelStart] = true;
    stackPush (pixelStart);
    if (switchThres) {
      while (stack.size () > 0) {
        int seed = stackPop ();
        nhSetWalkerLocation (seed);
        int actual;
        while ((actual = nhGetNextInboundsNeighbor ()) != Integer.MIN_VALUE)
          if (!visited [actual] && pixVol [actual] >= pixVol [seed]) {
            stackPush (actual);
            length += 1;
            buffer.add (new Integer (actual));
            visited [actual] = true;
          }
      }
    } else {
      while (stack.size () > 0) {
        int seed = stackPop ();
        nhSetWalkerLocation (seed);
        int actual;
        while ((actual = nhGetNextInboundsNeighbor ()) != Integer.MIN_VALUE)
          if (!visited [actual] && pixVol [actual] <= pixVol [seed]) {
            stackPush (actual);
            length += 1;
            buffer.add (new Integer (actual));
            visited [actual] = true;
          }
      }
    }
    int [] region = new int [length];
    for (int k = 0; k < length; k++)
      region [k] = ((Integer) buffer.get (k)).intValue ();
    return region;
  }

  /**
   * Double version of the gradient-following growth.
   */
  public int [] reggro2D (final int pixelStart, final boolean switchThres, final double [] pixVol) {
    stack = new Vector ();
    boolean [] visited = new boolean [mx * my];
    Vector buffer = new Vector ();
    int offset = 0, length = 1;
    buffer.add (new Integer (pixelStart));
    visited [pixelStart] = true;
    stackPush (pixelStart);
    if (switchThres) {
      while (stack.size () > 0) {
        int seed = stackPop ();
        nhSetWalkerLocation (seed);
        int actual;
        while ((actual = nhGetNextInboundsNeighbor ()) != Integer.MIN_VALUE)
          if (!visited [actual] && pixVol [actual] >= pixVol [seed]) {
            stackPush (actual);
            length += 1;
            buffer.add (new Integer (actual));
            visited [actual] = true;
          }
      }
    } else {
      while (stack.size () > 0) {
        int seed = stackPop ();
        nhSetWalkerLocation (seed);
        int actual;
        while ((actual = nhGetNextInboundsNeighbor ()) != Integer.MIN_VALUE)
          if (!visited [actual] && pixVol [actual] <= pixVol [seed]) {
            stackPush (actual);
            length += 1;
            buffer.add (new Integer (actual));
            visited [actual] = true;
          }
      }
    }
    int [] region = new int [length];
    for (int k = 0; k < length; k++)
      region [k] = ((Integer) buffer.get (k)).intValue ();
    return region;
  }

  /**
   * Masked growth in three steps: grow the linked set of centres whose mask passes checkCirc,
   * stamp each centre's mask into visited with fillCirc, then run plain growth on that boolean
   * image from pixelStart. The result is the part of the stamped area connected to the seed, and
   * object pixels covered by no accepted mask are left out. If the seed fails checkCirc nothing is
   * stamped and the result is empty.
   */
  public int [] conreggro2D (final int pixelStart, final boolean [] pixVol) {
    // Centres are carried as {index, x, y} so mask offsets can be bound-checked in x and y; an
    // index check alone would wrap across row ends.
    int x = pixelStart % mx;
    int y = pixelStart / mx;
    stack = new Vector ();
    boolean [] visited = new boolean [mx * my];
    Vector buffer = new Vector ();
    int length = 0;
    int [] actual;
    if (checkCirc (new int [] {pixelStart, x, y}, pixVol)) {
      length = 1;
      buffer.add (new int [] {pixelStart, x, y});
      visited [pixelStart] = true;
      stackPush (pixelStart);
      while (stack.size () > 0) {
        nhSetWalkerLocation (stackPop ());
        while ((actual = nnhGetNextInboundsNeighbor ()) != null)
          if (!visited [actual [0]] && checkCirc (actual, pixVol)) {
            stackPush (actual [0]);
            length += 1;
            buffer.add (actual);
            visited [actual [0]] = true;
          }
      }
    }
    // visited already holds the centres; stamping adds their mask pixels, so this array now
    // describes the grown area rather than just a seen-set.
    for (int k = 0; k < length; k++)
      fillCirc ((int []) buffer.get (k), visited);
    // This call replaces the queue and walker state, which the finished centre loop no longer
    // needs.
    return reggro2D (pixelStart, visited);
  }

  /**
   * Byte version; a centre passes when no in-bounds mask pixel is zero.
   */
  public int [] conreggro2D (final int pixelStart, final byte [] pixVol) {
    int x = pixelStart % mx;
    int y = pixelStart / mx;
    stack = new Vector ();
    boolean [] visited = new boolean [mx * my];
    Vector buffer = new Vector ();
    int length = 0;
    int [] actual;
    if (checkCirc (new int [] {pixelStart, x, y}, pixVol)) {
      length = 1;
      buffer.add (new int [] {pixelStart, x, y});
      visited [pixelStart] = true;
      stackPush (pixelStart);
      while (stack.size () > 0) {
        nhSetWalkerLocation (stackPop ());
        while ((actual = nnhGetNextInboundsNeighbor ()) != null)
          if (!visited [actual [0]] && checkCirc (actual, pixVol)) {
            stackPush (actual [0]);
            length += 1;
            buffer.add (actual);
            visited [actual [0]] = true;
          }
      }
    }
    for (int k = 0; k < length; k++)
      fillCirc ((int []) buffer.get (k), visited);
    return reggro2D (pixelStart, visited);
  }

  /**
   * Int range version; a centre passes when every in-bounds mask pixel is inside [lowerThres,
   * upperThres].
   */
  public int [] conreggro2D (final int pixelStart, final int lowerThres, final int upperThres, final int [] pixVol) {
    int x = pixelStart % mx;
    int y = pixelStart / mx;
    stack = new Vector ();
    boolean [] visited = new boolean [mx * my];
    Vector buffer = new Vector ();
    int length = 0;
    int [] actual;
    if (checkCirc (new int [] {pixelStart, x, y}, lowerThres, upperThres, pixVol)) {
      length = 1;
      buffer.add (new int [] {pixelStart, x, y});
      visited [pixelStart] = true;
      stackPush (pixelStart);
      while (stack.size () > 0) {
        nhSetWalkerLocation (stackPop ());
        while ((actual = nnhGetNextInboundsNeighbor ()) != null)
          if (!visited [actual [0]] && checkCirc (actual, lowerThres, upperThres, pixVol)) {
            stackPush (actual [0]);
            length += 1;
            buffer.add (actual);
            visited [actual [0]] = true;
          }
      }
    }
    for (int k = 0; k < length; k++)
      fillCirc ((int []) buffer.get (k), visited);
    return reggro2D (pixelStart, visited);
  }

  /**
   * Float range version of the three-step masked growth.
   */
  public int [] conreggro2D (final int pixelStart, final float lowerThres, final float upperThres, final float [] pixVol) {
    int x = pixelStart % mx;
    int y = pixelStart / mx;
    stack = new Vector ();
    boolean [] visited = new boolean [mx * my];
    Vector buffer = new Vector ();
    int length = 0;
    int [] actual;
    if (checkCirc (new int [] {pixelStart, x, y}, lowerThres, upperThres, pixVol)) {
      length = 1;
      buffer.add (new int [] {pixelStart, x, y});
      visited [pixelStart] = true;
      stackPush (pixelStart);
      while (stack.size () > 0) {
        nhSetWalkerLocation (stackPop ());
        while ((actual = nnhGetNextInboundsNeighbor ()) != null)
          if (!visited [actual [0]] && checkCirc (actual, lowerThres, upperThres, pixVol)) {
            stackPush (actual [0]);
            length += 1;
            buffer.add (actual);
            visited [actual [0]] = true;
          }
      }
    }
    for (int k = 0; k < length; k++)
      fillCirc ((int []) buffer.get (k), visited);
    return reggro2D (pixelStart, visited);
  }

  /**
   * Double range version of the three-step masked growth.
   */
  public int [] conreggro2D (final int pixelStart, final double lowerThres, final double upperThres, final double [] pixVol) {
    int x = pixelStart % mx;
    int y = pixelStart / mx;
    stack = new Vector ();
    boolean [] visited = new boolean [mx * my];
    Vector buffer = new Vector ();
    int length = 0;
    int [] actual;
    if (checkCirc (new int [] {pixelStart, x, y}, lowerThres, upperThres, pixVol)) {
      length = 1;
      buffer.add (new int [] {pixelStart, x, y});
      visited [pixelStart] = true;
      stackPush (pixelStart);
      while (stack.size () > 0) {
        nhSetWalkerLocation (stackPop ());
        while ((actual = nnhGetNextInboundsNeighbor ()) != null)
          if (!visited [actual [0]] && checkCirc (actual, lowerThres, upperThres, pixVol)) {
            stackPush (actual [0]);
            length += 1;
            buffer.add (actual);
            visited [actual [0]] = true;
          }
      }
    }
    for (int k = 0; k < length; k++)
      fillCirc ((int []) buffer.get (k), visited);
    return reggro2D (pixelStart, visited);
  }

  // true means: every in-bounds pixel of the mask around the point lies within the object
  public boolean checkCirc (final int [] pixelStart, final boolean [] pixVol) {
    // pixelStart is {index, x, y}. Mask offsets outside the image are skipped, so a border centre
    // is judged only on its inside part; e.g. the 3 by 3 mask at (0, 0) checks 4 pixels. The loop
    // stops at the first failing pixel.
    boolean ok = true;
    for (int k = 0; ok && k < cnstrxy.length; k++)
      if (0 <= pixelStart [1] + cnstrx [k] && pixelStart [1] + cnstrx [k] < mx &&
        0 <= pixelStart [2] + cnstry [k] && pixelStart [2] + cnstry [k] < my &&
        !pixVol [pixelStart [0] + cnstrxy [k]])
        ok = false;
    return ok;
  }

  /**
   * Byte version: a zero byte under the mask rejects the centre.
   */
  public boolean checkCirc (final int [] pixelStart, final byte [] pixVol) {
    boolean ok = true;
    for (int k = 0; ok && k < cnstrxy.length; k++)
      if (0 <= pixelStart [1] + cnstrx [k] && pixelStart [1] + cnstrx [k] < mx &&
        0 <= pixelStart [2] + cnstry [k] && pixelStart [2] + cnstry [k] < my &&
        pixVol [pixelStart [0] + cnstrxy [k]] == 0)
        ok = false;
    return ok;
  }

  /**
   * Rejects the centre when any in-bounds mask pixel lies outside [lowerThres, upperThres].
   */
  public boolean checkCirc (final int [] pixelStart, final int lowerThres, final int upperThres, final int [] pixVol) {
    boolean ok = true;
    for (int k = 0; ok && k < cnstrxy.length; k++)
      if (0 <= pixelStart [1] + cnstrx [k] && pixelStart [1] + cnstrx [k] < mx &&
        0 <= pixelStart [2] + cnstry [k] && pixelStart [2] + cnstry [k] < my &&
        (lowerThres > pixVol [pixelStart [0] + cnstrxy [k]] || pixVol [pixelStart [0] + cnstrxy [k]] > upperThres))
        ok = false;
    return ok;
  }

  /**
   * Written as a negated range test, so a NaN under the mask also rejects the centre.
   */
  public boolean checkCirc (final int [] pixelStart, final float lowerThres, final float upperThres, final float [] pixVol) {
    boolean ok = true;
    for (int k = 0; ok && k < cnstrxy.length; k++)
      if (0 <= pixelStart [1] + cnstrx [k] && pixelStart [1] + cnstrx [k] < mx &&
        0 <= pixelStart [2] + cnstry [k] && pixelStart [2] + cnstry [k] < my &&
        !(lowerThres <= pixVol [pixelStart [0] + cnstrxy [k]] && pixVol [pixelStart [0] + cnstrxy [k]] <= upperThres))
        ok = false;
    return ok;
  }

  /**
   * Double version of the negated range test, with the same NaN behaviour.
   */
  public boolean checkCirc (final int [] pixelStart, final double lowerThres, final double upperThres, final double [] pixVol) {
    boolean ok = true;
    for (int k = 0; ok && k < cnstrxy.length; k++)
      if (0 <= pixelStart [1] + cnstrx [k] && pixelStart [1] + cnstrx [k] < mx &&
        0 <= pixelStart [2] + cnstry [k] && pixelStart [2] + cnstry [k] < my &&
        !(lowerThres <= pixVol [pixelStart [0] + cnstrxy [k]] && pixVol [pixelStart [0] + cnstrxy [k]] <= upperThres))
        ok = false;
    return ok;
  }

  /**
   * Sets every in-bounds mask pixel around the {index, x, y} centre to true; it never clears one,
   * so repeated calls build a union.
   */
  public void fillCirc (final int [] pixelStart, final boolean [] pixVol) {
    for (int k = 0; k < cnstrxy.length; k++)
      if (0 <= pixelStart [1] + cnstrx [k] && pixelStart [1] + cnstrx [k] < mx &&
        0 <= pixelStart [2] + cnstry [k] && pixelStart [2] + cnstry [k] < my)
        pixVol [pixelStart [0] + cnstrxy [k]] = true;
  }

  /**
   * Adds the pixel at the queue tail.
   */
  private void stackPush (int pixel) {
    stack.add (new Integer (pixel));
  }

  /**
   * Takes from the head, making the Vector a FIFO; removing index 0 shifts the remaining entries
   * down.
   */
  private int stackPop () {
    int pixel = ((Integer) stack.get (0)).intValue ();
    stack.remove (0);
    return pixel;
  }

  /**
   * Moves the walker to pixel and restarts the scan at offset 0; call it for each dequeued pixel
   * before asking for neighbours.
   */
  private void nhSetWalkerLocation (int pixel) {
    wx = pixel % mx;
    wy = pixel / mx;
    wxy = pixel;
    wpos = 0;
  }

  /**
   * Returns the index of the next offset that stays inside the image, advancing wpos past rejected
   * ones; Integer.MIN_VALUE marks the end since no valid index is negative. E.g. at (0, 0) with 4
   * neighbours, (0, -1) and (-1, 0) are skipped and index 1 comes first.
   */
  private int nhGetNextInboundsNeighbor () {
    int locX, locY, locXY;
    while (wpos < sx.length) {
      locX = wx + sx [wpos];
      locY = wy + sy [wpos];
      locXY = wxy + sxy [wpos++];
      if (0 <= locX && locX < mx && 0 <= locY && locY < my)
        return locXY; // Inbounds neighbor found
    }
    return Integer.MIN_VALUE; // No more neighbors at the inbounds
  }

  /**
   * Same scan, but returns {index, x, y} for the mask checks, or null when no neighbours remain.
   */
  private int [] nnhGetNextInboundsNeighbor () {
    int [] pixel = null;
    int locX, locY, locXY;
    while (wpos < sx.length) {
      locX = wx + sx [wpos];
      locY = wy + sy [wpos];
      locXY = wxy + sxy [wpos++];
      if (0 <= locX && locX < mx && 0 <= locY && locY < my) {
        pixel = new int [] {locXY, locX, locY};
        break; // Inbounds neighbor found
      }
    }
    return pixel; // null if no more neighbors at the inbounds
  }

  /**
   * Offsets are built in row order from dy = -1 to 1: for n = 4 they are (0, -1), (-1, 0), (1, 0),
   * (0, 1), and n = 8 adds the four diagonals with |dx| + |dy| = 2. With n = 1 the arrays keep
   * their single zero offset, so a pixel's only neighbour is itself and growth returns just the
   * seed.
   */
  private void createNeighbours (int n) {
    if (n != 1 && n != 4 && n != 8)
      throw new IllegalArgumentException ("Wrong value for 'neighbours' = " + n);
    int dx, dy, dist, count = 0;
    sx = new int [n];
    sy = new int [n];
    sxy = new int [n];
    if (n == 1)
      return;
    for (dy = -1; dy <= 1; dy++)
      for (dx = -1; dx <= 1; dx++) {
        dist = Math.abs (dx) + Math.abs (dy);
        if (dist == 1 || (dist == 2 && n == 8)) {
          sx [count] = dx;
          sy [count] = dy;
          count++;
        }
      }
    // Index steps depend on mx, e.g. (0, -1) in a 100-wide image is -100.
    for (int k = 0; k < sxy.length; k++)
      sxy [k] = sx [k] + sy [k] * mx;
  }

  /**
   * Keeps offsets with dx^2 + dy^2 <= (d/2)^2. E.g. d = 3 gives size 5, and the 9 offsets of the 3
   * by 3 square fit, since (1, 1) gives 2 <= 2.25 while (2, 0) gives 4.
   */
  public void createCircMask (double d) {
    // collect all offsets lying within the circle of diameter d
    int size = 2 * (int) Math.ceil (d / 2) + 1;
    int dx, dy, count = 0;
    // size * size bounds the count, because each kept offset has |dx| and |dy| at most d/2, within
    // the size by size square.
    int [] cx = new int [size * size];
    int [] cy = new int [size * size];
    int [] cxy = new int [size * size];
    for (dy = -size; dy <= size; dy++)
      for (dx = -size; dx <= size; dx++) {
        if (Math.pow (dx, 2) + Math.pow (dy, 2) <= Math.pow (d / 2, 2)) {
          cx [count] = dx;
          cy [count] = dy;
          cxy [count++] = dx + dy * mx;
        }
      }
    // The buffers are trimmed to the count of offsets found.
    cnstrx = new int [count];
    cnstry = new int [count];
    cnstrxy = new int [count];
    System.arraycopy (cx, 0, cnstrx, 0, count);
    System.arraycopy (cy, 0, cnstry, 0, count);
    System.arraycopy (cxy, 0, cnstrxy, 0, count);
  }

  /**
   * Keeps offsets with (xn/(dx/2))^2 + (yn/(dy/2))^2 <= 1. For example, dx = 4 and dy = 2 give the
   * row -2..2 at yn = 0 plus (0, -1) and (0, 1), which is 7 offsets. A diameter of 0 or less
   * keeps only the offset 0 on that axis.
   */
  public void createEllipMask (double dx, double dy) {
    // collect all offsets lying within the ellipse of diameters dx and dy
    int sizex = 2 * (int) Math.ceil (Math.max (dx, 0) / 2) + 1;
    int sizey = 2 * (int) Math.ceil (Math.max (dy, 0) / 2) + 1;
    int xn, yn, count = 0;
    int [] cx = new int [sizex * sizey];
    int [] cy = new int [sizex * sizey];
    int [] cxy = new int [sizex * sizey];
    for (yn = -sizey; yn <= sizey; yn++)
      for (xn = -sizex; xn <= sizex; xn++) {
        // ellipTerm makes a diameter of 0 or less allow only 0 on that axis, with no division by
        // zero.
        if (ellipTerm (xn, dx) + ellipTerm (yn, dy) <= 1) {
          cx [count] = xn;
          cy [count] = yn;
          cxy [count++] = xn + yn * mx;
        }
      }
    cnstrx = new int [count];
    cnstry = new int [count];
    cnstrxy = new int [count];
    System.arraycopy (cx, 0, cnstrx, 0, count);
    System.arraycopy (cy, 0, cnstry, 0, count);
    System.arraycopy (cxy, 0, cnstrxy, 0, count);
  }

  // one axis term of the ellipse equation; a diameter <= 0 allows only offset 0
  private static double ellipTerm (int c, double d) {
    // Infinity for a non-zero offset pushes the sum above 1, so that offset is dropped.
    if (d <= 0)
      return c == 0 ? 0.0 : Double.POSITIVE_INFINITY;
    // E.g. c = 1 and d = 2 give 1 / 1 = 1, on the boundary and so kept.
    return Math.pow (c, 2) / Math.pow (d / 2, 2);
  }

}
