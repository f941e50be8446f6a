/*
 * Reads 2D images, smooths them with either a Tschumperle-Deriche tensor diffusion or a
 * Perona-Malik diffusion, and writes or displays the result. main parses the options, lists the
 * input files and calls anisoDiffTd2D or anisoDiffPm2D once per file. Those methods read the image
 * with xImageVolIO, convert the pixels to float, run a filter engine and clamp the result to the
 * bit depth before writing. Each Tschumperle-Deriche engine repeats four steps: gradient,
 * structure tensor, diffusion tensor, then nsmooth explicit updates whose step is scaled from
 * image statistics. Its parameters live in instance fields that must be set before an engine runs;
 * the Perona-Malik methods are static and take everything as arguments.
 */
package xjava.filter;

import java.awt.Color;
import java.io.File;
import java.io.PrintStream;
import java.util.Calendar;
import java.util.Date;

import xjava.array.xArr2D;
import xjava.canny.xCanny2D;
import xjava.display.xDisplay;
import xjava.file.xImageVolIO;
import xjava.gauss.xGauss;
import xjava.utilities.xArgs;
import xjava.utilities.xList;
import xjava.utilities.xTimer;

/**
 * This program provides 2D anisotropic diffusion, Tschumperle-Deriche or Perona-Malik, filtering.  The input path parameter allows
 * either the path to an image, or the path to a directory which is containing .tif or .jpg images.
 */
public class xAnisoDiff2D {
  final static boolean   debug     = false;
  /**
   * When set and doCanny is off, the one-band engines zero each gradient that is not a local
   * maximum of squared magnitude within its direction sector; with doCanny it is passed on to
   * xCanny2D.canny2DEdge instead.
   */
  public boolean         nonmaxsup = false;
  /**
   * Makes the one-band engines take the gradient from a Gaussian-smoothed Canny magnitude and
   * orientation instead of the 3x3 corner stencil.
   */
  public boolean         doCanny   = false;
  /**
   * Shows ten times the gradient magnitude in a window on every iteration; the multi-channel
   * volume engine shows channel 0 only.
   */
  public boolean         doDispGrad   = false;

  /**
   * Outer iterations; each one recomputes the gradient and the diffusion tensor from the current
   * image.
   */
  public int             niter     = 20;
  /**
   * Explicit update passes per outer iteration; all passes of one iteration reuse the same
   * gradient-derived tensor while the image keeps changing.
   */
  public int             nsmooth   = 1;
  /**
   * A positive value scales an adaptive step so that the largest per-sample change in a pass
   * equals dt*expectedDelta. A zero or negative value makes -dt the fixed step, so 0 leaves the
   * image unchanged.
   */
  public double             dt        = 20d;
  /**
   * Exponent of the coefficient (1+w1+w2)^-a1 applied along the eigenvector of the smaller
   * eigenvalue, that is along edges. The value 0.5 takes a 1/sqrt shortcut.
   */
  public float           a1        = 0.5f;
  /**
   * Exponent of the coefficient applied across edges. With a2 larger than a1, the across-edge
   * coefficient falls faster as the gradient grows, so edges keep more of their contrast.
   */
  public float           a2        = 0.9f;
  /**
   * Prints the step xdt of the last pass after each outer iteration; nanisoDiffTD prints only the
   * iteration number.
   */
  public boolean         sstats    = false;
  /**
   * Collects per-phase millisecond timings in teval and prints them when an engine call ends.
   */
  public boolean         tstats    = false;
  /**
   * Multiplies the intensity standard deviation to give the edge scale fghost. Squared gradients
   * are divided by fghost^2, so larger values treat only stronger gradients as edges.
   */
  public float           edgeheight = 5f;
  /**
   * Used memory at the start of a run; memory reports subtract it from the current and peak
   * figures.
   */
  public long            zeroMem;
  /**
   * Largest used-memory sample seen by the one-band engines, refreshed at several points in each
   * iteration.
   */
  public long            maxMem;

  /**
   * Shared stream for progress and statistics from every instance; replacing it redirects the
   * output of all engines.
   */
  public static PrintStream ps        = System.out;

  /**
   * This is the main program.
   */
  public static void main(String[] argv)
  {
    // Local defaults mirror the field defaults and are concatenated into the help strings below,
    // so the help text shows them before any option changes them.
    String inputPath = null;
    String outPath = null;
    String preamble = "x";
    
    int niter = 20;
    int nsmooth = 1;
    double dt = 20d;
    double a1 = 0.5;
    double a2 = 0.9f;
    double edgeheight = 5d;
    boolean nonmaxsup = false;
    boolean doCanny = false;
    boolean doDispGrad = false;
    boolean doMali = false;
    double dx = 1d;
    double dy = 1d;
    float pdt = 1f/12f;
    float kapa = 10f;
    float nord = 1f;
    int neigh = 8;
    boolean normalize = false;
    boolean sstats = false;
    boolean tstats = false;
    boolean dispOrig = false;
    boolean doVerbose = false;

    if (argv.length == 0) argv = new String[]{"-u"};
    Object[] objs = xArgs.getArgs(argv, "xjava.filter.xAnisoDiff2D",
        "This program provides 2D anisotropic diffusion Tschumperle-Deriche or Perona-Malik filtering.  The input path parameter allows either the path to an image, or " +
        "the path to a directory which is containing .tif or .jpg images.",
        new xArgs()
          .put("-i  <inputPath>", 's', "Input image.  (Default: '" + inputPath + "')")
          .put("-o  <outPath>", 's', "Path for output image.  (Default: '" + outPath + "')")
          .put("-p  <preamble>", 's', "Preamble for the output image name.  (Default: '" + preamble + "')")
          
          .put("-n  <iter>", 'i', "Maximum number of complete iterations.  (Default: '" + niter + "')")
          .put("-tm <smoothings>", 'i', "Tschumperle, smoothings per iteration: number of smoothings by anisotropic Gaussian with 3x3 mask per iterations, default value is 1. Size of the smoothing per one complete iteration is proportional to " +
                                         "the square root of this number.  (Default: '" + nsmooth + "')")
          .put("-tt <dt>", 'd', "Tschumperle, time step: the result of the filter is proportional to the step, but too long time step yields numerical instability of the procedure.  " +
                                "(Default: '" + dt + "')")
          .put("-ta <dmin>", 'd', "Tschumperle, diffusion limiter along minimal variations: influences the shape of the smoothing mask.  f1(l1,l2) = (1.0+l1+l2)^-a1.  The smoothing in each "+
                                  "iteration is defined by a tensor (2x2 matrix), that is linear combination of tensors corresponding to minimal and maximal eigenvalue of structure tensor.  " +
                                  "f1 and f2 are weights of the tensors (see Tschumperle and Deriche, 2005).  (Default: '" + a1 + "')")
          .put("-tb <dmax>", 'd', "Tschumperle, diffusion limiter along maximal variations: influences the shape of the smoothing mask.  f2(l1,l2) = (1.0+l1+l2)^-a2.  " +
                                  "(Default: '" + a2 + "')")
          .put("-te  <edgeheight>", 'd', "Tschumperle, edge threshold: defines minimum 'strength' of edges that will be preserved by the filter.  (Default: '" + 
                                         edgeheight + "')")
          .put("-tn", 'b', "Non-maxima suppression?  (Default: '" + nonmaxsup + "')")
          .put("-ty", 'b', "Calculate gradients by using Canny filter?  (Default: '" + doCanny + "')")
          .put("-td", 'b', "Display gradient images?  (Default: '" + doDispGrad + "')")
          .put("-mp", 'b', "Use method of Malik and Perona (instead of Tschumperle - Deriche)?  (Default: '" + doMali + "')")
          .put("-my <dx dy>", 'd', "Perona, pixel width in x and y.  (Default: '" + dx + ", " + dy + "')", 0)
          .put("-mt <pdt>", 'd', "Perona, time step.  (Default: '" + pdt + "')")
          .put("-mk <kapa>", 'd', "Perona, scaling factor (1., [0.,..., 1.].  (Default: '" + kapa + "')")
          .put("-mc <nord>", 'd', "Perona, Nordstrom convergation-constant.  (Default: '" + nord + "')")
          .put("-mx <neigh>", 'd', "Perona, pixel neighborhood (4, 6, 8, 26).  (Default: '" + neigh + "')")
          .put("-mq", 'b', "Perona, normalize?  (Default: '" + normalize + "')")
          .put("-s  <sstats>", 'b', "Display xdt value in each iteration?  (Default: '" + sstats + "')")
          .put("-r  <tstats>", 'b', "Measure needed runtime?  (Default: '" + tstats + "')")
          .put("-d", 'b', "Display images?  (Default: '" + dispOrig + "')")
          .put("-v", 'b', "Verbose?  (Default: '" + doVerbose + "')")
          );
    // objs holds one entry per put call above, in the same order, and an entry is null when that
    // option was not given. The reads below must stay in step with the put order.
    int oi = 0;
    if (objs[oi++] != null) inputPath = (String)objs[oi-1];
    if (objs[oi++] != null) outPath = (String)objs[oi-1];
    if (objs[oi++] != null) preamble = (String)objs[oi-1];
    
    if (objs[oi++] != null) niter = (Integer)objs[oi-1];
    if (objs[oi++] != null) nsmooth = (Integer)objs[oi-1];
    if (objs[oi++] != null) dt = (Double)objs[oi-1];
    if (objs[oi++] != null) a1 = (Double)objs[oi-1];
    if (objs[oi++] != null) a2 = (Double)objs[oi-1];
    if (objs[oi++] != null) edgeheight = (Double)objs[oi-1];
    // Flag options toggle their default rather than set it: giving -tn once turns the default
    // false into true.
    if (objs[oi++] != null) nonmaxsup = !nonmaxsup;
    if (objs[oi++] != null) doCanny = !doCanny;
    if (objs[oi++] != null) doDispGrad = !doDispGrad;
    if (objs[oi++] != null) doMali = !doMali;
    // The -my values are read as a double[], so fractional widths reach dx and dy.
    if (objs[oi++] != null) { final double[] ii = ((double[])objs[oi-1]); if (ii.length > 0) dx = ii[0]; if (ii.length > 1) dy = ii[1]; }
    // Perona-Malik numbers are parsed as Double and narrowed to float here.
    if (objs[oi++] != null) pdt = (float)(double)(Double)objs[oi-1];
    if (objs[oi++] != null) kapa = (float)(double)(Double)objs[oi-1];
    if (objs[oi++] != null) nord = (float)(double)(Double)objs[oi-1];
    // neigh arrives as a double and is truncated toward zero, so 8.7 gives 8. Values other than 4,
    // 6, 8 or 26 make anisoDiffPm return null.
    if (objs[oi++] != null) neigh = (int)(double)(Double)objs[oi-1];
    if (objs[oi++] != null) normalize = !normalize;
    if (objs[oi++] != null) sstats = !sstats;
    if (objs[oi++] != null) tstats = !tstats;
    if (objs[oi++] != null) dispOrig = !dispOrig;
    if (objs[oi++] != null) doVerbose = !doVerbose;

    if (doVerbose) {
      String call = "java xjava.morph.xAnisoDiff2D";
      for (int i = 0; i < argv.length; i++) call = call + " " + argv[i];
      System.out.println("Call: " + call);
    }

    if (doVerbose) {
      System.out.println("Path to input image: " + inputPath);
      System.out.println("Path for output image: " + outPath);
      System.out.println("Preamble for output image names: " + preamble);
      
      System.out.println("Number of iterations: " + niter);
      if (!doMali) {
        System.out.println("Tschumperle-Deriche filtering");
        System.out.println("No. smoothings per iteration: " + nsmooth);
        System.out.println("Time step: " + dt);
        System.out.println("Diffusion limiter minimal, ta: " + a1);
        System.out.println("Diffusion limiter maximal,  tb: " + a2);
        System.out.println("Edge threshold: " + edgeheight);
        System.out.println("Non-maxima suppression: " + nonmaxsup);
        System.out.println("Calculate gradients with Canny: " + doCanny);
        System.out.println("Display gradient images: " + doDispGrad);
      } else {
        System.out.println("Perona-Malik filtering");
        System.out.println("Pixel width in x, y: " + dx + ", " + dy);
        System.out.println("Time step: " + pdt);
        System.out.println("Scaling factor: " + kapa);
        System.out.println("Nordstrom convergation-constant: " + nord);
        System.out.println("Pixel neighborhood: " + neigh);
        System.out.println("normalize: " + normalize);
      }
      System.out.println("Display xdt value: " + sstats);
      System.out.println("Measure needed runtime: " + tstats);
      System.out.println("Display images: " + dispOrig);
      System.out.println("Verbose: " + doVerbose);
    }
    
    // Expands the input path into the list of image paths. Each element is then filtered
    // independently with the same parameters.
    String[] list = xList.listFiles(inputPath,new xImageFileFilter(),false);
    
    long tAfterLoad;
    // Start time for the total processing time reported at the end.
    tAfterLoad = System.currentTimeMillis();
    
    if (doVerbose) System.out.println("Start at " + Calendar.getInstance().getTime());
        
    /*////////////////////
     * Run the Filter, T-D
     */////////////////////
    if (!doMali) {    // Run the filter -- Tschumperle-Deriche
      if (doVerbose) System.out.println("Calculate anisotropic diffusion filter, Tschumperle-Deriche...");
      
      // Each file is read, filtered and written by its own call; no filter state carries over
      // between files, because every call builds a new instance.
      for (int i=0; i < list.length; i++) {
        if (doVerbose) System.out.println("slice No. " + i);
        
        anisoDiffTd2D(list[i],outPath,preamble,niter,nsmooth,dt,a1,a2,sstats,tstats,edgeheight,nonmaxsup,doCanny,dispOrig,doDispGrad,doVerbose);
      }
      
    } else {      // Run the filter -- Perona-Malik
      if (doVerbose) System.out.println("Calculate anisotropic diffusion filter, Perona-Malik...");
      
      for (int i=0; i < list.length; i++) {
        if (doVerbose) System.out.println("slice No. " + i);
        
        // Perona-Malik run per file; neigh, dx and dy are only checked inside anisoDiffPm.
        anisoDiffPm2D(list[i],outPath,preamble,dx,dy,pdt,niter,kapa,nord,neigh,normalize,dispOrig,doVerbose);
      }
    }
    
    if (doVerbose) System.out.println("total processing time: " + xTimer.calcDHMS(System.currentTimeMillis()-tAfterLoad));
  }
  
  /*
   * Functions
   */
  
  /**
   * anisoDiffTd2D -- Load the image and apply the Tschumperle-Deriche anisotropic diffusion filter.  Save if outputPath is not null.
   * If outputPath is a directory, the filename will be of the form outputPath/preamble+inputName, otherwise outputPath is used as the filename.
   */
  public static void anisoDiffTd2D(String inputPath, String outputPath, String preamble, int niter, int nsmooth, double dt,
                                    double a1, double a2, boolean sstats, boolean tstats, double edgeheight,
                                    boolean nonmaxsup, boolean doCanny, boolean dispOriginal,
                                    boolean doDispGrad, boolean doVerbose) {
    
    /*
     * Get the input image
     */
    long mem1 = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
    
    // mem1 is taken before the image is read. It becomes both zeroMem and the initial maxMem of
    // the engine instance, so the engine's memory figures include the loaded image.
    if (doVerbose) {
      ps.println(); ps.println("get image...");
    }
    
    // A null path returns before anything is read, written or displayed.
    if (inputPath == null) return;
    
    // The result is laid out as {pixels, {width, height}, {bits, bands}}. Pixels are indexed x +
    // y*mx, and RGB images pack each pixel into one int, as the Color unpacking later relies on.
    int[][] imageVol = xImageVolIO.readIma(inputPath);
    
    // mx and my are width and height; numBits selects the output clamp range and numBands picks
    // the one-band or RGB path.
    int[] pixels = imageVol[0];
    int mx = imageVol[1][0];
    int my = imageVol[1][1];
    int numBits = imageVol[2][0];
    int numBands = imageVol[2][1];
    
    // Make sure the file paths are properly formed
    if (inputPath != null) inputPath = inputPath.replace('\\','/');
    // Backslashes become slashes, so the file-name split below works for either separator style.
    if (outputPath != null) outputPath = outputPath.replace('\\','/');
    
    if (doVerbose) {
      ps.println("Image volume: " + inputPath);
      ps.println("mx, my: (" + mx + ", " + my + ")");
      ps.println("numBits, numBands: (" + numBits + ", " + numBands + ")");
    }
    
    // Garbage collection before sampling brings mem2 closer to the live data.
    System.gc();
    long mem2 = Runtime.getRuntime().totalMemory()-Runtime.getRuntime().freeMemory();
    
    // Change in used memory across the read and gc, in GiB (2^30 bytes).
    if (doVerbose) ps.println("current amount of memory used: " + ((mem2-mem1)/Math.pow(2,30)) + " GBytes");
    
    // Create a path name for the output image
    String outFile = null;
    if (outputPath != null) {
      String pathSharedName = inputPath;
      // Keeps only the part after the last slash as the bare file name.
      if (inputPath.indexOf('/') >= 0) pathSharedName = inputPath.substring(inputPath.lastIndexOf('/')+1);
      // Example: input 'in/a.tif', outputPath 'out' and preamble 'x' give 'out/xa.tif' when 'out'
      // is a directory; otherwise outputPath itself is used as the file name.
      outFile = outputPath + "/" + preamble + pathSharedName;
      File f = new File(outputPath);
      if (!f.isDirectory()) outFile = outputPath;
    }
    
    /*
     * For One or Three Band image
     */
    if (doVerbose) ps.println("anisotropic diffusion filter...");
    
    float[] filtIma;
    
    // If this is the monochrome or one-band image
    if (numBands == 1) {
      
      // Display Original -- before
      if (dispOriginal) {
        xDisplay.DispIma(mx,my,pixels,"original image",true,2);
      }
      
      // Convert image to floating point for anisotropic filter
      float[] fpixels = new float[mx*my];
      // Counts down from mx*my-1 to 0, widening each int sample to float.
      for (int i = mx*my; i-- > 0; ) {
        fpixels[i] = pixels[i];
      }
 
      // Filter the image
      xAnisoDiff2D anisoDiff = new xAnisoDiff2D();
      // A fresh instance carries the parameters; a1, a2 and edgeheight are narrowed to float here.
      anisoDiff.niter = niter;
      anisoDiff.nsmooth = nsmooth;
      anisoDiff.dt = dt;
      anisoDiff.a1 = (float)a1;
      anisoDiff.a2 = (float)a2;
      anisoDiff.sstats = sstats;
      anisoDiff.tstats = tstats;
      anisoDiff.edgeheight = (float)edgeheight;
      anisoDiff.nonmaxsup = nonmaxsup;
      anisoDiff.doCanny = doCanny;
      anisoDiff.maxMem = mem1;
      // maxMem and zeroMem both start at mem1, so the printed peak is measured from before the
      // image was read.
      anisoDiff.zeroMem = mem1;
      anisoDiff.doDispGrad = doDispGrad;
      
      System.gc();
      // nanisoDiffTD computes each diffusion tensor on the fly and updates fpixels in place; the
      // returned array is fpixels itself.
      filtIma = anisoDiff.nanisoDiffTD(mx,my,fpixels,doVerbose);

      // Peak in-engine memory relative to the pre-read baseline, in GiB.
      if (doVerbose) ps.println("calculations done, maximal amount of memory used: " + ((anisoDiff.maxMem-anisoDiff.zeroMem)/Math.pow(2,30)) + " GBytes");
      
      // Write the filtered image to a file
      if (outputPath != null) {
        if (numBits <= 8) {
          // .dmp inputs skip the clamp and are written with their raw float range.
          if (!inputPath.toLowerCase().endsWith(".dmp")) {
            for (int i=0; i < filtIma.length; i++) {
              // Depths of 8 bits or fewer are clamped to 0..255; deeper images go to writeIma16
              // after a 0..65535 clamp.
              if (filtIma[i] < 0) filtIma[i] = 0;
              else if (filtIma[i] > 255) filtIma[i] = 255;
            }
          }
          xImageVolIO.writeIma(outFile,filtIma,mx,my,false);
        } else {
          if (!inputPath.toLowerCase().endsWith(".dmp")) {
            for (int i=0; i < filtIma.length; i++) {
              if (filtIma[i] < 0) filtIma[i] = 0;
              else if (filtIma[i] > 65535) filtIma[i] = 65535;
            }
          }
          xImageVolIO.writeIma16(outFile,filtIma,mx,my);
        }        
      }
      
      // The displayed filtered image is the clamped array when an output was written, and the raw
      // result otherwise.
      if (dispOriginal) xDisplay.DispIma(mx,my,filtIma,"filtered image",true,2);
      
    /*
     * Otherwise, filter the image as an RGB image
     */
    } else {
      
      // Display Original -- before
      if (dispOriginal) {
        xDisplay.DispRgbIma(mx,my,pixels,"original image",true);
      }
      
      // Filter the image
      xAnisoDiff2D anisoDiff = new xAnisoDiff2D();
      anisoDiff.niter = niter;
      anisoDiff.nsmooth = nsmooth;
      anisoDiff.dt = dt;
      anisoDiff.a1 = (float)a1;
      anisoDiff.a2 = (float)a2;
      anisoDiff.sstats = sstats;
      anisoDiff.tstats = tstats;
      anisoDiff.edgeheight = (float)edgeheight;
      anisoDiff.nonmaxsup = nonmaxsup;
      anisoDiff.doCanny = doCanny;
      anisoDiff.maxMem = mem1;
      anisoDiff.zeroMem = mem1;
      anisoDiff.doDispGrad = doDispGrad;
      
      System.gc();
      // The RGB path filters the three colour bands together with one shared tensor per pixel and
      // returns packed RGB ints that are rounded and clamped.
      pixels = anisoDiff.anisoDiffTdRGB(mx,my,pixels,doVerbose);

      // Write the filtered image to a file
      if (outputPath != null) xImageVolIO.writeRgbIma(outFile,pixels,mx,my);
      
      // Display filtered image
      if (dispOriginal) {
        // Shows the packed result after it has been written.
        xDisplay.DispRgbIma(mx,my,pixels,"filtered image",true);
      }
    }
  }
  
  
  /**
   * anisoDiffTd2D -- Apply the Tschumperle-Deriche anisotropic diffusion filter to the given pixels and return the result
   * (float[] for one band, int[] RGB pixels otherwise).
   */
  public static Object anisoDiffTd2D(int mx, int my, int[] pixels, int numBits, int numBands, int niter, int nsmooth, double dt,
                                    double a1, double a2, boolean sstats, boolean tstats, double edgeheight,
                                    boolean nonmaxsup, boolean doCanny, boolean dispOriginal,
                                    boolean doDispGrad, boolean doVerbose) {
    
    // Same flow as the file version but without reading or writing. The one-band branch calls
    // anisoDiffTD, which stores the full tensor field, rather than nanisoDiffTD.
    long mem1 = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
    
    if (doVerbose) ps.println("anisotropic diffusion filter...");
    
    /*
     * For One or Three Band image
     */
    Object filtIma = null;
    
    // If this is the monochrome or one-band image
    if (numBands == 1) {
      
      // Display Original -- before
      if (dispOriginal) {
        xDisplay.DispIma(mx,my,pixels,"original image",true,2);
      }
      
      // Convert image to floating point for anisotropic filter
      float[] fpixels = new float[mx*my];
      for (int i = mx*my; i-- > 0; ) {
        fpixels[i] = pixels[i];
      }
 
      // Filter the image
      xAnisoDiff2D anisoDiff = new xAnisoDiff2D();
      anisoDiff.niter = niter;
      anisoDiff.nsmooth = nsmooth;
      anisoDiff.dt = dt;
      anisoDiff.a1 = (float)a1;
      anisoDiff.a2 = (float)a2;
      anisoDiff.sstats = sstats;
      anisoDiff.tstats = tstats;
      anisoDiff.edgeheight = (float)edgeheight;
      anisoDiff.nonmaxsup = nonmaxsup;
      anisoDiff.doCanny = doCanny;
      anisoDiff.maxMem = mem1;
      anisoDiff.zeroMem = mem1;
      anisoDiff.doDispGrad = doDispGrad;
      
      System.gc();
      // filtIma is fpixels updated in place. Callers must cast the Object result according to
      // numBands.
      filtIma = anisoDiff.anisoDiffTD(mx,my,fpixels,doVerbose);

      // Peak memory here is relative to mem1, taken at entry, since no image is read in this
      // method.
      if (doVerbose) ps.println("calculations done, maximal amount of memory used: " + ((anisoDiff.maxMem-anisoDiff.zeroMem)/Math.pow(2,30)) + " GBytes");
      
    /*
     * Otherwise, filter the image as an RGB image
     */
    } else {
      
      // Display Original -- before
      if (dispOriginal) {
        xDisplay.DispRgbIma(mx,my,pixels,"original image",true);
      }
      
      // Filter the image
      xAnisoDiff2D anisoDiff = new xAnisoDiff2D();
      anisoDiff.niter = niter;
      anisoDiff.nsmooth = nsmooth;
      anisoDiff.dt = dt;
      anisoDiff.a1 = (float)a1;
      anisoDiff.a2 = (float)a2;
      anisoDiff.sstats = sstats;
      anisoDiff.tstats = tstats;
      anisoDiff.edgeheight = (float)edgeheight;
      anisoDiff.nonmaxsup = nonmaxsup;
      anisoDiff.doCanny = doCanny;
      anisoDiff.maxMem = mem1;
      anisoDiff.zeroMem = mem1;
      anisoDiff.doDispGrad = doDispGrad;
      
      System.gc();
      // With more than one band the result is an int[] of packed RGB.
      filtIma = anisoDiff.anisoDiffTdRGB(mx,my,pixels,doVerbose);
    }
    
    return filtIma;
  }
  
  
  
  /**
   * anisoDiffPm2D -- Load the image and apply the Perona-Malik anisotropic diffusion filter.  Save if outputPath is not null.
   */
  public static void anisoDiffPm2D(String inputPath, String outputPath, String preamble, double dx, double dy, float pdt,
                                    int niter, float kapa, float nord, int neigh, boolean normalize,
                                    boolean dispOriginal, boolean doVerbose) {

    // A null path returns at once; unlike the Tschumperle-Deriche loader, no memory is sampled
    // here.
    if (inputPath == null) return;
    
    /*
     * Get the image array
     */
    int[][] imageVol = xImageVolIO.readIma(inputPath);
    
    int[] pixels = imageVol[0];
    int mx = imageVol[1][0];
    int my = imageVol[1][1];
    int numBits = imageVol[2][0];
    int numBands = imageVol[2][1];
    
    // Make sure the file paths are properly formed
    if (inputPath != null) inputPath = inputPath.replace('\\','/');
    if (outputPath != null) outputPath = outputPath.replace('\\','/');
    
    // Create a path name for the output image
    String outFile = null;
    // Same output naming as the Tschumperle-Deriche loader: outputPath/preamble+name for a
    // directory, otherwise outputPath itself.
    if (outputPath != null) {
      String pathSharedName = inputPath;
      if (inputPath.indexOf('/') >= 0) pathSharedName = inputPath.substring(inputPath.lastIndexOf('/')+1);
      outFile = outputPath + "/" + preamble + pathSharedName;
      File f = new File(outputPath);
      if (!f.isDirectory()) outFile = outputPath;
    }
    
    /*
     * For One or Three Band image
     */
    float[] filtIma;
    
    // If this is the monochrome or one-band image
    if (numBands == 1) {
      
      // Display Original -- before
      if (dispOriginal) {
        xDisplay.DispIma(mx,my,pixels,"original image",true,2);
      }
      
      // Convert image to floating point for anisotropic filter
      float[] fpixels = new float[pixels.length];
      // Widens every sample to float; anisoDiffPm returns a new array and leaves fpixels
      // unchanged.
      for (int i = 0; i < pixels.length; i++) {
        fpixels[i] = pixels[i];
      }
 
      // Filter the image
      filtIma = anisoDiffPm(mx,my,fpixels,dx,dy,pdt,niter,kapa,nord,neigh,normalize,doVerbose);

      // Write the filtered image to a file
      if (outputPath != null) {
        if (numBits <= 8) {
          if (!inputPath.toLowerCase().endsWith(".dmp")) {
            for (int i=0; i < filtIma.length; i++) {
              if (filtIma[i] < 0) filtIma[i] = 0;
              else if (filtIma[i] > 255) filtIma[i] = 255;
            }
          }
          // Samples are clamped to 0..255 first unless the input is .dmp.
          xImageVolIO.writeIma(outFile,filtIma,mx,my,false);
        } else {
          if (!inputPath.toLowerCase().endsWith(".dmp")) {
            for (int i=0; i < filtIma.length; i++) {
              if (filtIma[i] < 0) filtIma[i] = 0;
              else if (filtIma[i] > 65535) filtIma[i] = 65535;
            }
          }
          // Deeper images are clamped to 0..65535 first, again except for .dmp inputs.
          xImageVolIO.writeIma16(outFile,filtIma,mx,my);
        }
      }
      
      // Displays the possibly clamped float result.
      if (dispOriginal) xDisplay.DispIma(mx,my,filtIma,"filtered image",true,2);
      
    /*
     * If the image has three bands -- as filter operates on one band at a time
     */
    } else {
      
      // Display Original -- before
      if (dispOriginal) {
        // The RGB path splits the bands and diffuses each one separately inside anisoDiffPmRGB.
        xDisplay.DispRgbIma(mx,my,pixels,"original image",true);
      }
      
      // Filter the image
      pixels = anisoDiffPmRGB(mx,my,pixels,dx,dy,pdt,niter,kapa,nord,neigh,normalize,doVerbose);

      // Write the filtered image to a file
      if (outputPath != null) xImageVolIO.writeRgbIma(outFile,pixels,mx,my);
      
      // Display filtered image
      if (dispOriginal) {
        xDisplay.DispRgbIma(mx,my,pixels,"filtered image",true);
      }
    }
  }
  
  /*
   * Image-specific methods
   */
  
  /**
   * anisoDiffTd -- Apply the Anisotropic Tschumperle-Deriche filter.
   */
  public float[] anisoDiffTd(int mx, int my, int[] pixels, boolean verbose) {
    
    // Wraps the pixels as a one-channel volume and runs the multi-channel engine; f3d21d then
    // flattens channel 0 back to x + y*mx order.
    float[][][] volume = anisoDiffTD(mx,my,new int[][]{pixels},verbose);
    
    return f3d21d(volume);
  }
  
  /**
   * anisoDiffTdRGB -- Apply the Anisotropic Tschumperle-Deriche filter to an RGB image, using the three bands as channels.
   */
  public int[] anisoDiffTdRGB(int mx, int my, int[] pixels, boolean verbose) {
    
    // Split the bands
    float[][][] volume = new float[mx][my][3];
    
    // Unpacks each packed int into red, green and blue channels of a [x][y][channel] volume;
    // java.awt.Color ignores the alpha byte here.
    for (int i = mx; i-->0; ) {
      for (int j = my; j-->0; ) {
        Color theValue = new Color(pixels[i + j*mx]);
        volume[i][j][0] = theValue.getRed();
        volume[i][j][1] = theValue.getGreen();
        volume[i][j][2] = theValue.getBlue();
      }
    }
    
    // Filter it
    volume = anisoDiffTD(volume,verbose);
    
    // Reassemble the three image bands
    int[] aout = new int[pixels.length];
    
    for (int i = mx; i-->0; ) {
      for (int j = my; j-->0; ) {
        // Rounds each channel to the nearest integer and clamps it to 0..255, since the Color
        // constructor rejects values outside that range.
        int red = Math.round(volume[i][j][0]);
        int green = Math.round(volume[i][j][1]);
        int blue = Math.round(volume[i][j][2]);
        
        if (red < 0) red = 0;
        if (green < 0) green = 0;
        if (blue < 0) blue = 0;
        
        if (red > 255) red = 255;
        if (green > 255) green = 255;
        if (blue > 255) blue = 255;
        
        // getRGB repacks the channels with alpha 255.
        aout[i + j*mx] = (new Color(red,green,blue)).getRGB();
      }
    }
    
    return aout;
  }
  
  /**
   * anisoDiffTD -- Create the float volume from the input pixels int[][] volume, and call the method to run the filter on a float volume.
   */
  public float[][][] anisoDiffTD(int mx, int my, int[][] pixels, boolean verbose) {
    // pixels holds one flat x + y*mx array per channel; they are copied into [x][y][channel]
    // order.
    float[][][] volume = new float[mx][my][pixels.length];
    
    for (int c = pixels.length; c-->0; ) {
      for (int i = mx; i-->0; ) {
        for (int j = my; j-->0; ) {
          volume[i][j][c] = pixels[c][i + j*mx];
        }
      }
    }
    
    return anisoDiffTD(volume,verbose);
  }
  
  /**
   * anisoDiffTD -- Calculate Tschumperle-Deriche anisotropic diffusion on a multi-channel float image, indexed [x][y][channel].
   */
  public float[][][] anisoDiffTD(float[][][] volume, boolean verbose) {
    // Updates volume in place and returns it. Each outer iteration computes gradients per channel
    // and sums their structure tensors into one tensor per pixel. It then turns that tensor into a
    // diffusion tensor and applies nsmooth explicit steps.
    Date t1 = new Date();
    
    if (verbose) ps.println("Initializing...");
    
    final int mx = volume.length;
    final int my = volume[0].length;
    // The volume must be rectangular with mx, my and nc at least 1, since the dimensions and the
    // initial extremes are read through volume[0][0].
    final int nc = volume[0][0].length;
    
    long[] teval = new long[6];

    // Precalculate useful constants
    final float csqrt2 = (float)((Math.sqrt(2) - 1)/2);
    // Gradient stencil weights: csqrt2 = (sqrt2-1)/2 ≈ 0.2071 for direct neighbours and csqrt2s =
    // (2-sqrt2)/4 ≈ 0.1464 for diagonals. Since 2*0.2071 + 4*0.1464 = 1, a ramp rising by 1 per
    // pixel along x gives g[0] = 1 and g[1] = 0.
    final float csqrt2s = (float)((2 - Math.sqrt(2))/4);
    
    if (tstats) teval[0] = (new Date()).getTime()-t1.getTime();
    
    /*----------------------------------------
    % Evaluate image intensity statistics
    -----------------------------------------*/
    if (tstats) t1 = new Date();
    
    double mean = 0, mean2 = 0;
    // The initial minimum and maximum over all channels become hard bounds: every update is
    // clamped back into this range, so diffusion never creates new extremes.
    float maxImageIntensity = volume[0][0][0], minImageIntensity = volume[0][0][0];
    
    for (int i = mx; i-->0; ) {
      for (int j = my; j-->0; ) {
        for (int c = nc; c-->0; ) {
          if (volume[i][j][c] > maxImageIntensity) maxImageIntensity = volume[i][j][c];
          if (volume[i][j][c] < minImageIntensity) minImageIntensity = volume[i][j][c];
          mean += volume[i][j][c];
        }
      }
    }
    
    // mean is the average over all mx*my*nc samples; mean2 then becomes their population standard
    // deviation.
    mean /= mx*my*nc;
    
    for (int i = mx; i-->0; ) {
      for (int j = my; j-->0; ) {
        for (int c = nc; c-->0; ) {
          mean2 += (volume[i][j][c] - mean)*(volume[i][j][c] - mean);
        }
      }
    }
    
    mean2 = Math.sqrt(mean2/(mx*my*nc));
        
    // Edge scale from contrast: standard deviation 51.2 and edgeheight 5 give fghost = 5*51.2/256
    // = 1.0, so fghost2 = 1.0. The same example gives expectedDelta = 6*51.2/256 = 1.2. A constant
    // image makes all three 0.
    final double fghost = edgeheight*mean2/256.0;

    // Set the expected delta for the image
    final double expectedDelta = 6*mean2/256.0;
    
    // Calculate the values used in thresholding the image
    final double fghost2 = fghost*fghost;
    
    if (tstats) {
      Date t2 = new Date();
      teval[0] += (t2.getTime()-t1.getTime());
    }
    
    // Every iteration reads the current volume, so gradients and tensors follow the image as it
    // smooths.
    for (int it = 0; it < niter; it++) {
      if (verbose) ps.println("Iteration " + (it+1) + "/" + niter + "...");
      
      /*---------------------------------------
      % Calculate the image corner gradient
      -----------------------------------------*/
      if (tstats) t1 = new Date();
      
      // g[0] is the derivative along the first index (x) and g[1] along the second (y), per
      // channel; the array is allocated anew each iteration.
      float[][][][] g = new float[2][mx][my][nc];
      
      for (int i = mx; i-->0; ) {
        // Neighbour indices are clamped at the borders, which replicates edge pixels: at i = 0, e
        // is 0 as well.
        final int e = i-1 < 0 ? 0 : i-1; final int fi = i+1 == mx ? mx-1 : i+1;
        
        for (int j = my; j-->0; ) {
          final int n = j-1 < 0 ? 0 : j-1; final int s = j+1 == my ? my-1 : j+1;
          
          for (int c = nc; c-->0; ) {
            final float w1w = volume[e][n][c];
            final float w = volume[e][j][c];
            final float w1e = volume[e][s][c];
            final float w4 = volume[i][n][c];
            final float w3 = volume[i][s][c];
            final float w1n = volume[fi][n][c];
            final float w2 = volume[fi][j][c];
            final float w1s = volume[fi][s][c];
            
            // cgadd and cgsub are the two diagonal differences. Subtracting or adding them gives
            // their share of the x and y derivatives, to which the direct neighbours add csqrt2
            // times their difference.
            float cgadd = csqrt2s*(w1s - w1w);
            float cgsub = csqrt2s*(w1e - w1n);
            
            // Calculate the two interesting gradients
            g[0][i][j][c] = cgadd - cgsub - csqrt2*w + csqrt2*w2;
            g[1][i][j][c] = cgadd + cgsub - csqrt2*w4 + csqrt2*w3;
          }
        }
      }
      
      // Display the gradient magnitude
      if (doDispGrad) {
        // Only channel 0 is shown, magnified ten times.
        double[] magIma = new double[mx*my];
        for (int i=mx; i-->0; ) {
          for (int j=my; j-->0; ) {
            magIma[i+j*mx] = 10*Math.sqrt(g[0][i][j][0]*g[0][i][j][0] + g[1][i][j][0]*g[1][i][j][0]);
          }
        }
        xDisplay.DispIma(mx,my,magIma,"gradient",true,0);
      }
      
      // t1 restarts after each timed phase, so each teval slot covers its own phase.
      if (tstats) {
        Date t2 = new Date();
        teval[1] += (t2.getTime()-t1.getTime());
        t1 = new Date();
      }
      
      /*--------------------------------------------
      % Calculate the structure tensor, and diagonalize
      ---------------------------------------------*/
      // Construct the tensor field (3 tensor coefficients per point (i,j))
      float[][][] t = new float[mx][my][3];
      
      // The structure tensor (Ix^2, IxIy, Iy^2) is summed over channels, so for RGB an edge in any
      // band steers the diffusion of all bands.
      for (int i = mx; i-->0; ) {
        for (int j = my; j-->0; ) {
          
          t[i][j][0] = 0;
          t[i][j][1] = 0;
          t[i][j][2] = 0;
          
          for (int c = nc; c-->0; ) {
            float ix = g[0][i][j][c];
            float iy = g[1][i][j][c];
            t[i][j][0] += ix*ix;
            t[i][j][1] += ix*iy;
            t[i][j][2] += iy*iy;
          }
        }
      }
      
      if (tstats) {
        Date t2 = new Date();
        teval[2] += (t2.getTime()-t1.getTime());
        t1 = new Date();
      }
      
      // The gradients are not needed once the tensor is built; dropping them before the eigen loop
      // lowers peak memory.
      g = null;
      
      System.gc();
      
      // The diagonalization begins
      float[][][] tt = new float[mx][my][3];
      
      // For each pixel, finds the eigenvalues l1 <= l2 of the symmetric tensor [a b; b d] and a
      // unit eigenvector u of l1. It then builds ma1*u*u^T + ma2*v*v^T, with v perpendicular to u.
      for (int i = mx; i-->0; ) {
        for (int j = my; j-->0; ) {
          double a,b,c,d,del,l1,l2,ux,uy;
          a = t[i][j][0];
          b = t[i][j][1];
          c = t[i][j][1];
          d = t[i][j][2];
          // del is sqrt(trace^2 - 4*det). For a single-channel tensor det is 0 in exact
          // arithmetic, which gives l1 = 0 and l2 = Ix^2 + Iy^2.
          del = Math.sqrt((a+d)*(a+d)-4*(a*d-b*c));
          l1 = (a+d-del)/2;
          l2 = (a+d+del)/2;
          
          // Eigenvalue degenerations
          if (a+d > 0) {
            // Uses l1*l2 = det to recompute l2 from a nonzero l1. The trace is a sum of squares,
            // so the else branch runs only for a zero trace, where l2 is 0 and nothing changes.
            if (l1 != 0) l2 = (a*d-b*c)/l1;
          } else {
            if (l2 != 0) l1 = (a*d-b*c)/l2;
          }
          
          // Get an eigenvector
          if (Math.abs(b) > Math.abs(a-l1)) {
            // Solves one row of (T - l1*I)u = 0: with ux = 1 when |b| dominates, otherwise with uy
            // = 1. A flat pixel (a = b = d = 0) falls through to u = (1, 0).
            ux = 1;
            uy = (l1 - a)/b;
          } else if (a-l1 != 0) {
            ux = -b/(a-l1);
            uy = 1;
          } else {
            ux = 1;
            uy = 0;
          }
          
          // Normalize it
          del = Math.sqrt(ux*ux+uy*uy);
          // Example: gradient (1, 0) gives a = 1, b = d = 0, l1 = 0, l2 = 1 and u = (0, 1), the
          // direction along the edge.
          ux /= del;
          uy /= del;
          
          float uux = (float)ux,
          uuy = (float)uy;
          // Both eigenvalues are measured in units of fghost^2, and their sum 1 + w1 + w2 drives
          // both coefficients.
          float w1 = (float)(l2 / fghost2);
          float w2 = (float)(l1 / fghost2);
          
          // Calculate the diffusion coefficients
          if (a1 == 0.5) {
            // Equal to (1+w1+w2)^-0.5 computed with sqrt. With fghost2 = 1 and the unit x gradient
            // above, 1+w1+w2 = 2, so ma1 = 2^-0.5 ≈ 0.707 and, with the default a2, ma2 = 2^-0.9 ≈
            // 0.536.
            l1 = 1/Math.sqrt(1+w1+w2);
          } else {
            l1 = Math.pow((1 + w1 + w2),-a1);
          }
          float ma1 = (float)l1;
          l2 = Math.pow((1 + w1 + w2),-a2);
          float ma2 = (float)l2;
          
          // Calculate the final tensor coefficients
          tt[i][j][0] = ma1*(uux*uux) + ma2*(uuy*uuy);
          // For that example tt = (ma2, 0, ma1): the x coefficient, across the edge, is the
          // smaller one. A flat pixel gives ma1 = ma2 = 1, which is the plain Laplacian.
          tt[i][j][1] = (ma1 - ma2) * (uux*uuy);
          tt[i][j][2] = ma1*(uuy*uuy) + ma2*(uux*uux);
        }
      }
      
      
      if (tstats) {
        Date t2 = new Date();
        teval[3] += t2.getTime() - t1.getTime();
        t1 = new Date();
      }
      
      // t now refers to the diffusion tensor, and the structure tensor array can be collected.
      t = tt;
      tt = null;
      
      System.gc();
      
      /*---------------------------------------------------
       % Evaluate the diffusion equation
       ---------------------------------------------------*/
      double xdt = 0;
      // f holds the velocity trace(T*Hessian) per sample; each smoothing pass fully overwrites it.
      float[][][] f = new float[mx][my][nc];
      for (int ns = 0; ns < nsmooth; ns++) {
        // sublt, the fraction of all passes already done, is only printed.
        final float sublt = (it+(float)ns/nsmooth)/niter;
        if (verbose) ps.println("Process " + sublt);
        
        // Loop through the pixels to process the diffusion
        for (int i = mx; i-->0; ) {
          // In this loop s = j-1 and n = j+1, the opposite of the gradient loop's naming; both
          // clamp at the borders.
          final int e = i-1 < 0 ? 0 : i-1; final int wi = i+1 == mx ? mx-1 : i+1;
          
          for (int j = my; j-->0; ) {
            final int s = j-1 < 0 ? 0 : j-1; final int n = j+1 == my ? my-1 : j+1;
            
            for (int c = nc; c-->0; ) {
              final float w1w = volume[e][s][c];
              final float w4 = volume[e][j][c];
              final float w1e = volume[e][n][c];
              final float w = volume[i][s][c];
              final float w0 = volume[i][j][c];
              final float w2 = volume[i][n][c];
              final float w1n = volume[wi][s][c];
              final float w3 = volume[wi][j][c];
              final float w1s = volume[wi][n][c];
              
              // in and is are second differences along x and y. ix = 0.5*(diagonal sum) equals
              // twice the central mixed derivative, which supplies the factor 2 of the
              // off-diagonal term; for v = i*j around the centre, ix = 2.
              float in = w3 + w4 - 2*w0;
              float is = w2 + w - 2*w0;
              float ix = 0.5f*(w1w + w1s - w1e - w1n);
              
              float tx = t[i][j][0];
              float ty = t[i][j][2];
              float txy = t[i][j][1];
              
              f[i][j][c] = tx*in + txy*ix + ty*is;
            }
          }
        }
        
        // Compute the time step from the largest velocity
        if (dt > 0) {
          // Adaptive step xdt = dt*expectedDelta/max|f|, so the fastest-moving sample changes by
          // exactly dt*expectedDelta. Example: dt 20, expectedDelta 1.2 and max|f| 40 give xdt 0.6
          // and a largest change of 24.
          float maxVelocity = f[0][0][0], minVelocity = f[0][0][0];
          
          for (int i = mx; i-->0; ) {
            for (int j = my; j-->0; ) {
              for (int c = nc; c-->0; ) {
                if (f[i][j][c] > maxVelocity) maxVelocity = f[i][j][c];
                if (f[i][j][c] < minVelocity) minVelocity = f[i][j][c];
              }
            }
          }
          
          xdt = dt/Math.max(Math.abs(maxVelocity),Math.abs(minVelocity))*expectedDelta;
        } else {
          // A non-positive dt means a fixed step of -dt: -0.25 steps by 0.25, and 0 freezes the
          // image.
          xdt = -dt;
        }
        
        // Accumulate velocity timing
        if (tstats) {
          Date t2 = new Date();
          teval[4] += t2.getTime()-t1.getTime();
          t1 = new Date();
        }
        
        // Now, update the image by the computed delta, applied by the weight (xdt)
        for (int i = mx; i-->0; ) {
          for (int j = my; j-->0; ) {
            for (int c = nc; c-->0; ) {
              // Explicit Euler update, then clamping into the starting intensity range.
              volume[i][j][c] += f[i][j][c]*xdt;
              if (volume[i][j][c] < minImageIntensity) volume[i][j][c] = minImageIntensity;
              if (volume[i][j][c] > maxImageIntensity) volume[i][j][c] = maxImageIntensity;
            }
          }
        }
      }
      
      /*------------------------------------
      % Show stats for the current iteration
      -------------------------------------*/
      f = null;
      // Dropping the per-iteration arrays before gc keeps only one iteration's buffers alive.
      t = null;
      
      System.gc();
      
      // The reported xdt comes from the last smoothing pass of this iteration; it stays 0 when
      // nsmooth is 0.
      if (sstats) ps.println("\riter " + (it+1) + ", xdt = " + xdt);
      
      // Accumulate the image update timing
      if (tstats) {
        Date t2 = new Date();
        teval[5] += t2.getTime()-t1.getTime();
      }
    }
    
    // teval slots: 0 statistics, 1 gradients, 2 structure tensor, 3 diffusion tensor, 4 velocity
    // and step, 5 image update.
    if (tstats) {
      ps.println("\r--- time statistics ---");
      ps.println("\rinitialization = " + teval[0] + " ms");
      ps.println("\rgradients = " + teval[1] + " ms");
      ps.println("\rG tensor field = " + teval[2] + " ms");
      ps.println("\rT tensor field = " + teval[3] + " ms");
      ps.println("\rvelocity = " + teval[4] + " ms");
      ps.println("\rupdate image = " + teval[5] + " ms");
    }
    
    return volume;
  }
  
  /**
   * anisoDiffTD -- Calculate Tschumperle-Deriche anisotropic diffusion on a multi-channel double image, indexed [x][y][channel].
   */
  public double[][][] anisoDiffTD(double[][][] volume, boolean verbose) {
    // Double-precision twin of the float volume engine with the same steps and formulas. g, t, tt
    // and f are allocated once before the loop and reused. There is no gradient display, and the
    // diffusion reads tt directly.
    Date t1 = new Date();
    
    if (verbose) ps.println("Initializing...");
    
    final int mx = volume.length;
    final int my = volume[0].length;
    final int nc = volume[0][0].length;
    
    // Each iteration fully overwrites these buffers, so no values from the previous iteration leak
    // into the next.
    double[][][][] g = new double[2][mx][my][nc];
    double[][][] t = new double[mx][my][3];
    double[][][] tt = new double[mx][my][3];
    double[][][] f = new double[mx][my][nc];
    
    long[] teval = new long[6];
    
    final double csqrt2 = (Math.sqrt(2) - 1)/2;
    final double csqrt2s = (2 - Math.sqrt(2))/4;
    
    if (tstats) teval[0] = (new Date()).getTime()-t1.getTime();
    
    /*----------------------------------------
    % Evaluate image intensity statistics
    -----------------------------------------*/
    if (tstats) t1 = new Date();
    
    double mean = 0, mean2 = 0;
    double maxImageIntensity = volume[0][0][0];
    double minImageIntensity = volume[0][0][0];
    
    for (int i = mx; i-->0; ) {
      for (int j = my; j-->0; ) {
        for (int c = nc; c-->0; ) {
          if (volume[i][j][c] > maxImageIntensity) maxImageIntensity = volume[i][j][c];
          if (volume[i][j][c] < minImageIntensity) minImageIntensity = volume[i][j][c];
          mean += volume[i][j][c];
        }
      }
    }
    
    mean /= mx*my*nc;
    
    for (int i = mx; i-->0; ) {
      for (int j = my; j-->0; ) {
        for (int c = nc; c-->0; ) {
          mean2 += (volume[i][j][c] - mean)*(volume[i][j][c] - mean);
        }
      }
    }
    
    mean2 = Math.sqrt(mean2/(mx*my*nc));
    
    // Same scales as the float engine: fghost = edgeheight*std/256 and expectedDelta = 6*std/256.
    final double fghost = edgeheight*mean2/256.0;
    
    // Set the expected delta for the image
    final double expectedDelta = 6*mean2/256.0;
    
    // Calculate the values used in thresholding the image
    final double fghost2 = fghost*fghost;
    
    if (tstats) {
      Date t2 = new Date();
      teval[0] += (t2.getTime()-t1.getTime());
    }
    
    for (int it = 0; it < niter; it++) {
      if (verbose) ps.println("Iteration " + (it+1) + "/" + niter + "...");
      
      /*---------------------------------------
      % Calculate the image corner gradient
      -----------------------------------------*/
      if (tstats) t1 = new Date();
      
      // Border clamping and stencil weights match the float engine; the (fi, s) diagonal is read
      // inline.
      for (int i = mx; i-->0; ) {
        final int e = i-1 < 0 ? 0 : i-1; final int fi = i+1 == mx ? mx-1 : i+1;
        
        for (int j = my; j-->0; ) {
          final int n = j-1 < 0 ? 0 : j-1; final int s = j+1 == my ? my-1 : j+1;
          
          for (int c = nc; c-->0; ) {
            final double w1w = volume[e][n][c];
            final double w = volume[e][j][c];
            final double w1e = volume[e][s][c];
            final double w4 = volume[i][n][c];
            final double w3 = volume[i][s][c];
            final double w1n = volume[fi][n][c];
            final double w2 = volume[fi][j][c];
            
            double cgadd = csqrt2s*(volume[fi][s][c] - w1w);
            double cgsub = csqrt2s*(w1e - w1n);
            
            // Calculate the two interesting gradients
            g[0][i][j][c] = cgadd - cgsub - csqrt2*w + csqrt2*w2;
            g[1][i][j][c] = cgadd + cgsub - csqrt2*w4 + csqrt2*w3;
          }
        }
      }
      
      if (tstats) {
        Date t2 = new Date();
        teval[1] += (t2.getTime()-t1.getTime());
        t1 = new Date();
      }
      
      /*--------------------------------------------
      % Calculate the structure tensor, and diagonalize
      ---------------------------------------------*/
      
      // Construct the tensor field (3 tensor coefficients per point (i,j))
      for (int i = mx; i-->0; ) {
        for (int j = my; j-->0; ) {
          
          t[i][j][0] = 0;
          t[i][j][1] = 0;
          t[i][j][2] = 0;
          
          for (int c = nc; c-->0; ) {
            double ix = g[0][i][j][c];
            double iy = g[1][i][j][c];
            t[i][j][0] += ix*ix;
            t[i][j][1] += ix*iy;
            t[i][j][2] += iy*iy;
          }
        }
      }
      
      if (tstats) {
        Date t2 = new Date();
        teval[2] += (t2.getTime()-t1.getTime());
        t1 = new Date();
      }
      
      // The diagonalization begins
      for (int i = mx; i-->0; ) {
        // Diagonalisation identical to the float engine. w0z0 and w0z1 are the scaled eigenvalues,
        // and w1z0 and w1z1 are the along-edge and across-edge coefficients.
        for (int j = my; j-->0; ) {
          double a,b,c,d,del,l1,l2,ux,uy;
          a = t[i][j][0];
          b = t[i][j][1];
          c = t[i][j][1];
          d = t[i][j][2];
          del = Math.sqrt((a+d)*(a+d)-4*(a*d-b*c));
          l1 = (a+d-del)/2;
          l2 = (a+d+del)/2;
          
          // Eigenvalue degenerations
          if (a+d > 0) {
            if (l1 != 0) l2 = (a*d-b*c)/l1;
          } else {
            if (l2 != 0) l1 = (a*d-b*c)/l2;
          }
          
          // Get an eigenvector
          if (Math.abs(b) > Math.abs(a-l1)) {
            ux = 1;
            uy = (l1 - a)/b;
          } else if (a-l1 != 0) {
            ux = -b/(a-l1);
            uy = 1;
          } else {
            ux = 1;
            uy = 0;
          }
          
          // Normalize it
          del = Math.sqrt(ux*ux+uy*uy);
          ux /= del;
          uy /= del;
          
          double w0z0, w0z1, w1z0, w1z1;
          w0z0 = l2 / fghost2;
          w0z1 = l1 / fghost2;
          
          // Calculate the diffusion coefficients
          if (a1 == 0.5) {
            del = 1/Math.sqrt(1+w0z0+w0z1);
          } else {
            del = Math.pow((1 + w0z0 + w0z1),-a1);
          }
          w1z0 = del;
          w1z1 = Math.pow((1 + w0z0 + w0z1),-a2);
          
          // Calculate the final tensor coefficients
          tt[i][j][0] = w1z0*(ux*ux) + w1z1*(uy*uy);
          tt[i][j][1] = (w1z0 - w1z1) * (ux*uy);
          tt[i][j][2] = w1z0*(uy*uy) + w1z1*(ux*ux);
        }
      }
      
      if (tstats) {
        Date t2 = new Date();
        teval[3] += t2.getTime() - t1.getTime();
        t1 = new Date();
      }
      
      /*---------------------------------------------------
       % Evaluate the diffusion equation
       ---------------------------------------------------*/
      double xdt = 0;
      for (int ns = 0; ns < nsmooth; ns++) {
        final double sublt = (it+(double)ns/nsmooth)/niter;
        if (verbose) ps.println("Process " + sublt);
        
        // Loop through the pixels to process the diffusion
        for (int i = mx; i-->0; ) {
          // Second differences and the doubled mixed derivative are computed as in the float
          // engine, with s = j-1 and n = j+1.
          final int e = i-1 < 0 ? 0 : i-1; final int wi = i+1 == mx ? mx-1 : i+1;
          for (int j = my; j-->0; ) {
            final int s = j-1 < 0 ? 0 : j-1; final int n = j+1 == my ? my-1 : j+1;
            for (int c = nc; c-->0; ) {
              
              // Set the individual points in the neighborhood
              final double w1w = volume[e][s][c];
              final double w4 = volume[e][j][c];
              final double w1e = volume[e][n][c];
              final double w = volume[i][s][c];
              final double w0 = volume[i][j][c];
              final double w2 = volume[i][n][c];
              final double w1n = volume[wi][s][c];
              final double w3 = volume[wi][j][c];
              final double w1s = volume[wi][n][c];
              
              double ix;
              double in,is;
              
              in = w3 + w4 - 2*w0;
              is = w2 + w - 2*w0;
              ix = 0.5*(w1w + w1s - w1e - w1n);
            
              double tx = tt[i][j][0];
              double ty = tt[i][j][2];
              double txy = tt[i][j][1];
              
              f[i][j][c] = tx*in + txy*ix + ty*is;
            }
          }
        }
        
        // Compute the time step from the largest velocity
        if (dt > 0) {
          double maxVelocity = f[0][0][0], minVelocity = f[0][0][0];
          
          for (int i = mx; i-->0; ) {
            for (int j = my; j-->0; ) {
              for (int c = nc; c-->0; ) {
                if (f[i][j][c] > maxVelocity) maxVelocity = f[i][j][c];
                if (f[i][j][c] < minVelocity) minVelocity = f[i][j][c];
              }
            }
          }
          
          // Same adaptive step rule; with dt <= 0 the step is the fixed value -dt.
          xdt = dt/Math.max(Math.abs(maxVelocity),Math.abs(minVelocity))*expectedDelta;
        } else {
          xdt = -dt;
        }
        
        // Accumulate velocity timing
        if (tstats) {
          Date t2 = new Date();
          teval[4] += t2.getTime()-t1.getTime();
          t1 = new Date();
        }
        
        // Now, update the image by the computed delta, applied by the weight (xdt)
        for (int i = mx; i-->0; ) {
          for (int j = my; j-->0; ) {
            for (int c = nc; c-->0; ) {
              volume[i][j][c] = volume[i][j][c] + f[i][j][c]*xdt;
              if (volume[i][j][c] < minImageIntensity) volume[i][j][c] = minImageIntensity;
              if (volume[i][j][c] > maxImageIntensity) volume[i][j][c] = maxImageIntensity;
            }
          }
        }
      }
      
      /*------------------------------------
      % Show stats for the current iteration
      -------------------------------------*/
      if (sstats) ps.println("\riter " + (it+1) + ", xdt = " + xdt);
      
      // Accumulate the image update timing
      if (tstats) {
        Date t2 = new Date();
        teval[5] += t2.getTime()-t1.getTime();
      }
    }
    
    if (tstats) {
      ps.println("\r--- time statistics ---");
      ps.println("\rinitialization = " + teval[0] + " ms");
      ps.println("\rgradients = " + teval[1] + " ms");
      ps.println("\rG tensor field = " + teval[2] + " ms");
      ps.println("\rT tensor field = " + teval[3] + " ms");
      ps.println("\rvelocity = " + teval[4] + " ms");
      ps.println("\rupdate image = " + teval[5] + " ms");
    }
    
    return volume;
  }

  /**
   * anisoDiffTD -- Calculate Tschumperle-Deriche anisotropic diffusion on a one-band float image; the pixels are updated in place.
   */
  public float[] anisoDiffTD(final int mx, final int my, final float[] pixels, boolean verbose) {
    // One-band engine on a flat x + y*mx array, updated in place and returned. Each iteration
    // builds a gradient, either by corner differences with optional non-maximum suppression or by
    // Canny. It then stores a full tensor field and runs nsmooth explicit passes, tracking used
    // memory in maxMem.
    Date t1 = new Date();
    
    if (verbose) ps.println("Initializing...");
    
    long[] teval = new long[6];
    
    if (tstats) teval[0] = (new Date()).getTime()-t1.getTime();
    
    /*----------------------------------------
    % Evaluate image intensity statistics
    -----------------------------------------*/
    if (tstats) t1 = new Date();
    
    double mean = 0, mean2 = 0;
    // The starting range clamps every later update, as in the volume engines.
    float maxImageIntensity = pixels[0];
    float minImageIntensity = pixels[0];
    
    for (int i = mx; i-->0; ) {
      for (int j = my; j-->0; ) {
        float v = pixels[i + j*mx];
        if (v > maxImageIntensity) maxImageIntensity = v;
        if (v < minImageIntensity) minImageIntensity = v;
        mean += v;
      }
    }
    
    mean /= mx*my;
    
    for (int i = mx; i-->0; ) {
      for (int j = my; j-->0; ) {
        float v = pixels[i + j*mx];
        mean2 += (v-mean)*(v-mean);
      }
    }
    
    // Population standard deviation; a constant image gives 0, and then fghost2 is 0 as well.
    mean2 = Math.sqrt(mean2/(mx*my));
    
    if (tstats) {
      Date t2 = new Date();
      teval[0] += (t2.getTime()-t1.getTime());
    }
    
    final double fghost = edgeheight*mean2/256.0;
    
    // Set the expected delta for the image
    final double expectedDelta = 6*mean2/256.0;
    
    // Calculate the values used in thresholding the image
    final double fghost2 = fghost*fghost;
    
    // Precalculate useful constants for calculation of gradients
    final float csqrt2 = (float)((Math.sqrt(2) - 1)/2);
    final float csqrt2s = (float)((2 - Math.sqrt(2))/4);
    
    long mem = Runtime.getRuntime().totalMemory()-Runtime.getRuntime().freeMemory();
    // maxMem keeps the largest sample; the printed figure is relative to zeroMem, which the caller
    // sets.
    maxMem = mem > maxMem ? mem : maxMem;
    if (verbose) ps.println("current amount of memory used: " + ((mem-zeroMem)/Math.pow(2,30)) + " GBytes");
    
    for (int it = 0; it < niter; it++) {
      if (verbose) ps.println("Iteration " + (it+1) + "/" + niter + "...");
      
      /*---------------------------------------
      % Calculate the image corner gradient
      -----------------------------------------*/
      if (tstats) t1 = new Date();
      
      // A fresh gradient buffer each iteration; both paths fill all mx*my entries before use.
      float[][] g = new float[2][mx*my];
      
      // Calculate the gradient by the Canny method, or by the corner differences
      if (doCanny) {
        // Canny path: Gaussian smoothing with sigma 1 and kernel parameter 4 on both axes, then
        // edge magnitude and orientation from xCanny2D, with nonmaxsup passed on as its last
        // argument.
        int k1 = 4, k2 = 4;
        double sigma_1 = 1, sigma_2 = 1;
        boolean do_nonmx = true;
        
        new xGauss();
        xArr2D ia = new xArr2D(mx,my,pixels);
        
        ia = xGauss.gauss2D(ia,sigma_1,sigma_2,k1,k2);
        
        xArr2D[] edgeIma = xCanny2D.canny2DEdge(ia,do_nonmx,nonmaxsup);
        float[] mag = edgeIma[0].getFloats();
        float[] orient = edgeIma[1].getFloats();
        
        // Turns magnitude and orientation, taken as radians by Math.cos and Math.sin, back into x
        // and y components.
        for (int p = mx*my; p-->0; ) {
          g[0][p] = mag[p] * (float)Math.cos(orient[p]);
          g[1][p] = mag[p] * (float)Math.sin(orient[p]);
        }
        
      } else {
        // Same corner-difference stencil as the volume engine, on the flat layout where (i, j)
        // sits at i + j*mx.
        for (int i = mx; i-->0; ) {
          final int e = i-1 < 0 ? 0 : i-1; final int fi = i+1 == mx ? mx-1 : i+1;
          
          for (int j = my; j-->0; ) {
            final int n = j-1 < 0 ? 0 : j-1; final int s = j+1 == my ? my-1 : j+1;
            
            // Current image corner values
            float w1w = pixels[e + n*mx];
            float w = pixels[e + j*mx];
            float w1e = pixels[e + s*mx];
            float w4 = pixels[i + n*mx];
            float w3 = pixels[i + s*mx];
            float w1n = pixels[fi + n*mx];
            float w2 = pixels[fi + j*mx];
            float w1s = pixels[fi + s*mx];
            
            float cgadd = csqrt2s*(w1s - w1w);
            float cgsub = csqrt2s*(w1e - w1n);
            
            // Calculate the two interesting gradients
            g[0][i + j*mx] = cgadd - cgsub - csqrt2*w + csqrt2*w2;
            g[1][i + j*mx] = cgadd + cgsub - csqrt2*w4 + csqrt2*w3;
          }
        }
        
        // Calculate the gradient in a nonmaximum suppressed method
        if (nonmaxsup) {
          
          // Calculate my own magnitude
          float[] mag = new float[mx*my];
          
          // Squared magnitude is enough because it is only compared. All of mag is filled before
          // any gradient is zeroed, so suppressing one pixel does not change its neighbours'
          // tests.
          for (int p = 0; p < mx*my; p++) {
            mag[p] = g[0][p]*g[0][p] + g[1][p]*g[1][p];
          }
          
          // Loop through all pixels
          for (int i = mx; i-->0; ) {
            final int e = i-1 < 0 ? 0 : i-1; final int fi = i+1 == mx ? mx-1 : i+1;
            
            for (int j = my; j-->0; ) {
              final int n = j-1 < 0 ? 0 : j-1; final int s = j+1 == my ? my-1 : j+1;
              
              int px = i + j*mx;
              
              // Current image corner values
              float v00 = mag[e + n*mx];
              float v01 = mag[e + j*mx];
              float v02 = mag[e + s*mx];
              float v10 = mag[i + n*mx];
              float v11 = mag[px];
              float v12 = mag[i + s*mx];
              float v20 = mag[fi + n*mx];
              float v21 = mag[fi + j*mx];
              float v22 = mag[fi + s*mx];
              
              // Find surrounding directional gradient information
              int c = channel(g[0][px],g[1][px]);
              
              // Sector 0 compares with the neighbours along i, sector 1 with those along j, sector
              // 2 with (i-1, j-1) and (i+1, j+1), and sector 3 with the other diagonal. A pixel
              // smaller than either neighbour gets a zero gradient, and ties keep it.
              if (c == 0) {
                if (v11 < v01 || v11 < v21) {
                  g[0][px] = 0;
                  g[1][px] = 0;
                }
              } else if (c == 1) {
                if (v11 < v10 || v11 < v12) {
                  g[0][px] = 0;
                  g[1][px] = 0;
                }
              } else if (c == 2) {
                if (v11 < v00 || v11 < v22) {
                  g[0][px] = 0;
                  g[1][px] = 0;
                }
              } else {
                if (v11 < v02 || v11 < v20) {
                  g[0][px] = 0;
                  g[1][px] = 0;
                }
              }
            }
          }
        }
      }
      
      // Display the gradient magnitude
      if (doDispGrad) {
        double[] magIma = new double[mx*my];
        for (int i = mx*my; i-->0; ) {
          magIma[i] = 10*Math.sqrt(g[0][i]*g[0][i] + g[1][i]*g[1][i]);
        }
        xDisplay.DispIma(mx,my,magIma,"gradient",true,0);
      }
      
      if (tstats) {
        Date t2 = new Date();
        teval[1] += (t2.getTime()-t1.getTime());
        t1 = new Date();
      }
      
      /*--------------------------------------------
      % Calculate the structure tensor, and diagonalize
      ---------------------------------------------*/
      
      // Construct the tensor field (3 tensor coefficients per point (i,j))
      float[][] t = new float[3][mx*my];
      
      // One channel only, so the structure tensor is the plain outer product of the gradient with
      // no smoothing.
      for (int i = mx; i-->0; ) {
        for (int j = my; j-->0; ) {
          float ix = g[0][i + j*mx];
          float iy = g[1][i + j*mx];
          t[0][i + j*mx] = ix*ix;
          t[1][i + j*mx] = ix*iy;
          t[2][i + j*mx] = iy*iy;
        }
      }
      
      if (tstats) {
        Date t2 = new Date();
        teval[2] += t2.getTime() - t1.getTime();
        t1 = new Date();
      }
      
      // Evaluate memory usage
      mem = Runtime.getRuntime().totalMemory()-Runtime.getRuntime().freeMemory();
      maxMem = mem > maxMem ? mem : maxMem;
      if (verbose) ps.println("current amount of memory used: " + ((mem-zeroMem)/Math.pow(2,30)) + " GBytes");
      
      System.gc();
      
      // Do the tensor diagonalization
      float[][] tt = new float[3][mx*my];
      
      // Same diagonalisation and coefficient rules as the volume engine, on flat arrays.
      for (int i = mx; i-->0; ) {
        for (int j = my; j-->0; ) {
          
          double a,b,c,d,del,l1,l2,ux,uy;
          a = t[0][i + j*mx];
          b = t[1][i + j*mx];
          c = t[1][i + j*mx];
          d = t[2][i + j*mx];
          del = Math.sqrt((a+d)*(a+d)-4*(a*d-b*c));
          l1 = (a+d-del)/2;
          l2 = (a+d+del)/2;
          
          // Eigenvalue degenerations
          if (a+d > 0) {
            if (l1 != 0) l2 = (a*d-b*c)/l1;
          } else {
            if (l2 != 0) l1 = (a*d-b*c)/l2;
          }
          
          // Get an eigenvector
          if (Math.abs(b) > Math.abs(a-l1)) {
            ux = 1;
            uy = (l1 - a)/b;
          } else if (a-l1 != 0) {
            ux = -b/(a-l1);
            uy = 1;
          } else {
            ux = 1;
            uy = 0;
          }
          
          // Normalize it
          del = Math.sqrt(ux*ux+uy*uy);
          ux /= del;
          uy /= del;
          
          float uux = (float)ux,
                uuy = (float)uy;
          float w1 = (float)(l2 / fghost2);
          float w2 = (float)(l1 / fghost2);
          
          // Calculate the diffusion coefficients
          if (a1 == 0.5) {
            l1 = 1/Math.sqrt(1+w1+w2);
          } else {
            l1 = Math.pow((1 + w1 + w2),-a1);
          }
          float ma1 = (float)l1;
          l2 = Math.pow((1 + w1 + w2),-a2);
          float ma2 = (float)l2;
          
          // Calculate the final tensor coefficients
          tt[0][i + j*mx] = ma1*(uux*uux) + ma2*(uuy*uuy);
          tt[1][i + j*mx] = (ma1 - ma2) * (uux*uuy);
          tt[2][i + j*mx] = ma1*(uuy*uuy) + ma2*(uux*uux);
        }
      }
      
      if (tstats) {
        Date t2 = new Date();
        teval[3] += t2.getTime() - t1.getTime();
        t1 = new Date();
      }
      
      mem = Runtime.getRuntime().totalMemory()-Runtime.getRuntime().freeMemory();
      maxMem = mem > maxMem ? mem : maxMem;
      if (verbose) ps.println("current amount of memory used: " + ((mem-zeroMem)/Math.pow(2,30)) + " GBytes");
      
      // t now refers to the diffusion tensor, and the structure tensor can be collected.
      t = tt;
      tt = null;
      
      System.gc();
      
      /*---------------------------------------------------
       % Evaluate the diffusion equation
       ---------------------------------------------------*/
      double xdt = 0;
      // f is reused across passes; each pass fully overwrites it before the step is chosen.
      float[] f = new float[mx*my];
      for (int ns = 0; ns < nsmooth; ns++) {
        final float sublt = (it+(float)ns/nsmooth)/niter;
        if (verbose) ps.println("Process " + sublt);
        
        // Loop through the pixels to process the diffusion
        for (int i = mx; i-->0; ) {
          // As in the volume engine, s = j-1 and n = j+1 here, opposite to the gradient loop.
          final int e = i-1 < 0 ? 0 : i-1; final int wi = i+1 == mx ? mx-1 : i+1;
          
          for (int j = my; j-->0; ) {
            final int s = j-1 < 0 ? 0 : j-1; final int n = j+1 == my ? my-1 : j+1;
            
            // Set the individual points in the neighborhood
            final float w1w = pixels[e + s*mx];
            final float w4 = pixels[e + j*mx];
            final float w1e = pixels[e + n*mx];
            final float w = pixels[i + s*mx];
            final float w0 = pixels[i + j*mx];
            final float w2 = pixels[i + n*mx];
            final float w1n = pixels[wi + s*mx];
            final float w3 = pixels[wi + j*mx];
            final float w1s = pixels[wi + n*mx];
            
            float in,is,ix;
            
            in = w3 + w4 - 2*w0;
            is = w2 + w - 2*w0;
            ix = 0.5f*(w1w + w1s - w1e - w1n);
            
            float tx = t[0][i + j*mx];
            float ty = t[2][i + j*mx];
            float txy = t[1][i + j*mx];
            
            f[i + j*mx] = tx*in + txy*ix + ty*is;
          }
        }
        
        // Compute the time step from the largest velocity
        if (dt > 0) {
          float maxVelocity = f[0], minVelocity = f[0];
          
          for (int i = mx; i-->0; ) {
            for (int j = my; j-->0; ) {
              if (f[i + j*mx] > maxVelocity) maxVelocity = f[i + j*mx];
              if (f[i + j*mx] < minVelocity) minVelocity = f[i + j*mx];
            }
          }
          
          // Adaptive step: the largest |f| times xdt equals dt*expectedDelta.
          xdt = dt/Math.max(Math.abs(maxVelocity),Math.abs(minVelocity))*expectedDelta;
        } else {
          xdt = -dt;
        }
        
        // Accumulate velocity timing
        if (tstats) {
          Date t2 = new Date();
          teval[4] += t2.getTime()-t1.getTime();
          t1 = new Date();
        }
        
        // Now, update the image by the computed delta, applied by the weight (xdt)
        for (int i = mx; i-->0; ) {
          for (int j = my; j-->0; ) {
            // The update is computed in double and narrowed back to float before clamping.
            pixels[i + j*mx] = (float)(pixels[i + j*mx] + f[i + j*mx]*xdt);
            if (pixels[i + j*mx] < minImageIntensity) pixels[i + j*mx] = minImageIntensity;
            if (pixels[i + j*mx] > maxImageIntensity) pixels[i + j*mx] = maxImageIntensity;
          }
        }
      }
      
      // Evaluate memory usage
      mem = Runtime.getRuntime().totalMemory()-Runtime.getRuntime().freeMemory();
      maxMem = mem > maxMem ? mem : maxMem;
      if (verbose) ps.println("current amount of memory used: " + ((mem-zeroMem)/Math.pow(2,30)) + " GBytes");
      
      /*------------------------------------
      % Show stats for the current iteration
      -------------------------------------*/
      f = null;
      t = null;
      
      System.gc();
      
      if (sstats) ps.println("\riter " + (it+1) + ", xdt = " + xdt);
      
      // Accumulate the image update timing
      if (tstats) {
        Date t2 = new Date();
        teval[5] += t2.getTime()-t1.getTime();
      }
    }
    
    if (tstats) {
      ps.println("\r--- time statistics ---");
      ps.println("\rinitialization = " + teval[0] + " ms");
      ps.println("\rgradients = " + teval[1] + " ms");
      ps.println("\rG tensor field = " + teval[2] + " ms");
      ps.println("\rT tensor field = " + teval[3] + " ms");
      ps.println("\rvelocity = " + teval[4] + " ms");
      ps.println("\rupdate image = " + teval[5] + " ms");
      ps.println("\rmaximal memory used = " + ((maxMem-zeroMem)/Math.pow(2,30)) + " GBytes");
    }
    
    return pixels;
  }

  /**
   * nanisoDiffTD -- Tschumperle-Deriche anisotropic diffusion on a one-band float image, computing the diffusion tensor per pixel
   * instead of storing the tensor field; the pixels are updated in place.
   */
  public float[] nanisoDiffTD(final int mx, final int my, final float[] pixels, boolean verbose) {
    // Same as the flat one-band engine except that the diffusion tensor is not stored.
    // computeTensor rebuilds it from g for each pixel on every smoothing pass, costing nsmooth
    // tensor evaluations per pixel per iteration instead of three mx*my arrays. Timing slots 2 and
    // 3 stay 0.
    Date t1 = new Date();
    
    if (verbose) ps.println("Initializing...");
    
    long[] teval = new long[6];
    
    if (tstats) teval[0] = (new Date()).getTime()-t1.getTime();
    
    /*----------------------------------------
    % Evaluate image intensity statistics
    -----------------------------------------*/
    if (tstats) t1 = new Date();
    
    double mean = 0, mean2 = 0;
    float maxImageIntensity = pixels[0];
    float minImageIntensity = pixels[0];
    
    for (int i = mx; i-->0; ) {
      for (int j = my; j-->0; ) {
        float v = pixels[i + j*mx];
        if (v > maxImageIntensity) maxImageIntensity = v;
        if (v < minImageIntensity) minImageIntensity = v;
        mean += v;
      }
    }
    
    mean /= mx*my;
    
    for (int i = mx; i-->0; ) {
      for (int j = my; j-->0; ) {
        float v = pixels[i + j*mx];
        mean2 += (v-mean)*(v-mean);
      }
    }
    
    mean2 = Math.sqrt(mean2/(mx*my));
    
    if (tstats) {
      Date t2 = new Date();
      teval[0] += (t2.getTime()-t1.getTime());
    }
    
    final double fghost = edgeheight*mean2/256.0;
    
    // Set the expected delta for the image
    final double expectedDelta = 6*mean2/256.0;
    
    // Calculate the values used in thresholding the image
    final double fghost2 = fghost*fghost;
    
    // Precalculate useful constants for calculation of gradients
    final float csqrt2 = (float)((Math.sqrt(2) - 1)/2);
    final float csqrt2s = (float)((2 - Math.sqrt(2))/4);
    
    long mem = Runtime.getRuntime().totalMemory()-Runtime.getRuntime().freeMemory();
    maxMem = mem > maxMem ? mem : maxMem;
    if (verbose) ps.println("current amount of memory used: " + ((mem-zeroMem)/Math.pow(2,30)) + " GBytes");
    
    for (int it = 0; it < niter; it++) {
      if (verbose) ps.println("Iteration " + (it+1) + "/" + niter + "...");
      
      /*---------------------------------------
      % Calculate the image corner gradient
      -----------------------------------------*/
      if (tstats) t1 = new Date();
      
      // The gradient is computed once per iteration from the image as it stands, then held fixed
      // across that iteration's passes.
      float[][] g = new float[2][mx*my];
      
      // Calculate the gradient by the Canny method, or by the corner differences
      if (doCanny) {
        int k1 = 4, k2 = 4;
        double sigma_1 = 1, sigma_2 = 1;
        boolean do_nonmx = true;
        
        new xGauss();
        xArr2D ia = new xArr2D(mx,my,pixels);
        
        ia = xGauss.gauss2D(ia,sigma_1,sigma_2,k1,k2);
        
        xArr2D[] edgeIma = xCanny2D.canny2DEdge(ia,do_nonmx,nonmaxsup);
        float[] mag = edgeIma[0].getFloats();
        float[] orient = edgeIma[1].getFloats();
        
        for (int p = mx*my; p-->0; ) {
          g[0][p] = mag[p] * (float)Math.cos(orient[p]);
          g[1][p] = mag[p] * (float)Math.sin(orient[p]);
        }
        
      } else {
        for (int i = mx; i-->0; ) {
          final int e = i-1 < 0 ? 0 : i-1; final int fi = i+1 == mx ? mx-1 : i+1;
          
          for (int j = my; j-->0; ) {
            final int n = j-1 < 0 ? 0 : j-1; final int s = j+1 == my ? my-1 : j+1;
            
            // Current image corner values
            float w1w = pixels[e + n*mx];
            float w = pixels[e + j*mx];
            float w1e = pixels[e + s*mx];
            float w4 = pixels[i + n*mx];
            float w3 = pixels[i + s*mx];
            float w1n = pixels[fi + n*mx];
            float w2 = pixels[fi + j*mx];
            float w1s = pixels[fi + s*mx];
            
            float cgadd = csqrt2s*(w1s - w1w);
            float cgsub = csqrt2s*(w1e - w1n);
            
            // Calculate the two interesting gradients
            g[0][i + j*mx] = cgadd - cgsub - csqrt2*w + csqrt2*w2;
            g[1][i + j*mx] = cgadd + cgsub - csqrt2*w4 + csqrt2*w3;
          }
        }
        
        // Calculate the gradient in a nonmaximum suppressed method
        if (nonmaxsup) {
          
          // Calculate my own magnitude
          float[] mag = new float[mx*my];
          
          for (int p = 0; p < mx*my; p++) {
            mag[p] = g[0][p]*g[0][p] + g[1][p]*g[1][p];
          }
          
          // Loop through all pixels
          for (int i = mx; i-->0; ) {
            final int e = i-1 < 0 ? 0 : i-1; final int fi = i+1 == mx ? mx-1 : i+1;
            
            for (int j = my; j-->0; ) {
              final int n = j-1 < 0 ? 0 : j-1; final int s = j+1 == my ? my-1 : j+1;
              
              int px = i + j*mx;
              
              // Current image corner values
              float v00 = mag[e + n*mx];
              float v01 = mag[e + j*mx];
              float v02 = mag[e + s*mx];
              float v10 = mag[i + n*mx];
              float v11 = mag[px];
              float v12 = mag[i + s*mx];
              float v20 = mag[fi + n*mx];
              float v21 = mag[fi + j*mx];
              float v22 = mag[fi + s*mx];
              
              // Find surrounding directional gradient information
              int c = channel(g[0][px],g[1][px]);
              
              if (c == 0) {
                if (v11 < v01 || v11 < v21) {
                  g[0][px] = 0;
                  g[1][px] = 0;
                }
              } else if (c == 1) {
                if (v11 < v10 || v11 < v12) {
                  g[0][px] = 0;
                  g[1][px] = 0;
                }
              } else if (c == 2) {
                if (v11 < v00 || v11 < v22) {
                  g[0][px] = 0;
                  g[1][px] = 0;
                }
              } else {
                if (v11 < v02 || v11 < v20) {
                  g[0][px] = 0;
                  g[1][px] = 0;
                }
              }
            }
          }
        }
      }
      
      // Display the gradient magnitude
      if (doDispGrad) {
        double[] magIma = new double[mx*my];
        for (int i = mx*my; i-->0; ) {
          magIma[i] = 10*Math.sqrt(g[0][i]*g[0][i] + g[1][i]*g[1][i]);
        }
        xDisplay.DispIma(mx,my,magIma,"gradient",true,0);
      }
      
      if (tstats) {
        Date t2 = new Date();
        teval[1] += (t2.getTime()-t1.getTime());
        t1 = new Date();
      }
      
      /*---------------------------------------------------
       % Evaluate the diffusion equation
       ---------------------------------------------------*/
      float[] f = new float[mx*my];
      for (int ns = 0; ns < nsmooth; ns++) {
        final float sublt = (it+(float)ns/nsmooth)/niter;
        // xdt lives only inside each pass, so the iteration report prints just the iteration
        // number.
        double xdt;
        if (verbose) ps.println("Process " + sublt);
        
        // Loop through the pixels to process the diffusion
        for (int i = mx; i-->0; ) {
          final int e = i-1 < 0 ? 0 : i-1; final int wi = i+1 == mx ? mx-1 : i+1;
          
          for (int j = my; j-->0; ) {
            final int s = j-1 < 0 ? 0 : j-1; final int n = j+1 == my ? my-1 : j+1;
            
            // Set the individual points in the neighborhood
            final float w1w = pixels[e + s*mx];
            final float w4 = pixels[e + j*mx];
            final float w1e = pixels[e + n*mx];
            final float w = pixels[i + s*mx];
            final float w0 = pixels[i + j*mx];
            final float w2 = pixels[i + n*mx];
            final float w1n = pixels[wi + s*mx];
            final float w3 = pixels[wi + j*mx];
            final float w1s = pixels[wi + n*mx];
            
            float d1a,d2a,d3a;
            
            d1a = w3 + w4 - 2*w0;
            d2a = w2 + w - 2*w0;
            d3a = 0.5f*(w1w + w1s - w1e - w1n);
            
            // Compute the tensor based on gradient information
            final float[] tt = computeTensor(g[0][i + j*mx],g[1][i + j*mx],fghost2,a1,a2);
            
            // The tensor comes from the stored gradient with the same fghost2, a1 and a2 rules as
            // the stored-tensor engines. Its coefficients multiply the x second difference, the
            // doubled mixed derivative and the y second difference.
            f[i + j*mx] = tt[0]*d1a + tt[1]*d3a + tt[2]*d2a;
          }
        }
        
        // Compute the time step from the largest velocity
        if (dt > 0) {
          float maxVelocity = f[0], minVelocity = f[0];
          
          for (int i = mx; i-->0; ) {
            for (int j = my; j-->0; ) {
              if (f[i + j*mx] > maxVelocity) maxVelocity = f[i + j*mx];
              if (f[i + j*mx] < minVelocity) minVelocity = f[i + j*mx];
            }
          }
          
          // Same adaptive rule: the fastest sample moves by dt*expectedDelta.
          xdt = dt/Math.max(Math.abs(maxVelocity),Math.abs(minVelocity))*expectedDelta;
        } else {
          xdt = -dt;
        }
        
        // Accumulate velocity timing
        if (tstats) {
          Date t2 = new Date();
          teval[4] += t2.getTime()-t1.getTime();
          t1 = new Date();
        }
        
        // Now, update the image by the computed delta, applied by the weight (xdt)
        for (int i = mx; i-->0; ) {
          for (int j = my; j-->0; ) {
            pixels[i + j*mx] = (float)(pixels[i + j*mx] + f[i + j*mx]*xdt);
            if (pixels[i + j*mx] < minImageIntensity) pixels[i + j*mx] = minImageIntensity;
            if (pixels[i + j*mx] > maxImageIntensity) pixels[i + j*mx] = maxImageIntensity;
          }
        }
      }
      
      // Evaluate memory usage
      mem = Runtime.getRuntime().totalMemory()-Runtime.getRuntime().freeMemory();
      maxMem = mem > maxMem ? mem : maxMem;
      if (verbose) ps.println("current amount of memory used: " + ((mem-zeroMem)/Math.pow(2,30)) + " GBytes");
      
      /*------------------------------------
      % Show stats for the current iteration
      -------------------------------------*/
      g = null;
      
      // g is released before gc so that only one gradient buffer is held across iterations.
      System.gc();
      
      if (sstats) ps.println("\riter " + (it+1));
      
      // Accumulate the image update timing
      if (tstats) {
        Date t2 = new Date();
        teval[5] += t2.getTime()-t1.getTime();
      }
    }
    
    if (tstats) {
      ps.println("\r--- time statistics ---");
      ps.println("\rinitialization = " + teval[0] + " ms");
      ps.println("\rgradients = " + teval[1] + " ms");
      ps.println("\rG tensor field = " + teval[2] + " ms");
      ps.println("\rT tensor field = " + teval[3] + " ms");
      ps.println("\rvelocity = " + teval[4] + " ms");
      ps.println("\rupdate image = " + teval[5] + " ms");
      ps.println("\rmaximal memory used = " + ((maxMem-zeroMem)/Math.pow(2,30)) + " GBytes");
    }

    return pixels;
  }
  
  /**
   * Compute the Tschumperle-Deriche diffusion tensor at a pixel from its gradient.
   */
  private static float[] computeTensor(float dx, float dy, double fghost2, float a1, float a2) {
    // Single-gradient diagonalisation: builds the rank-one tensor (dx^2, dx*dy, dy^2), finds its
    // eigenvalues and the unit eigenvector of the smaller one, and returns {Txx, Txy, Tyy}. The
    // three-slot array holds the input tensor first and the result afterwards.
    double del,l1,l2,ux,uy;
    final float[] t = new float[3];

    // Construct the structure tensor (3 tensor coefficients)
    double ix = (double)dx;
    double iy = (double)dy;
    
    // Products are rounded to float before the eigen step, matching what the stored-tensor engines
    // read back from their float arrays.
    t[0] = (float)(ix*ix);
    t[1] = (float)(ix*iy);
    t[2] = (float)(iy*iy);
    
    // Do the tensor diagonalization
    double a = (double)t[0];
    double b = (double)t[1];
    double c = b;
    double d = (double)t[2];
    
    // Do the eigenvalue calculation
    del = Math.sqrt((a+d)*(a+d)-4*(a*d-b*c));
    // For this rank-one tensor, exact arithmetic gives l1 = 0 and l2 = dx^2 + dy^2.
    l1 = (a+d-del)/2;
    l2 = (a+d+del)/2;
    
    // Eigenvalue degenerations
    if (a+d > 0) {
      if (l1 != 0) l2 = (a*d-b*c)/l1;
    } else {
      if (l2 != 0) l1 = (a*d-b*c)/l2;
    }
    
    // Get an eigenvector
    if (Math.abs(b) > Math.abs(a-l1)) {
      ux = 1;
      uy = (l1 - a)/b;
    } else if (a-l1 != 0) {
      ux = -b/(a-l1);
      uy = 1;
    } else {
      ux = 1;
      uy = 0;
    }
    
    // Normalize it
    del = Math.sqrt(ux*ux+uy*uy);
    // Example: gradient (3, 4) gives a = 9, b = 12, d = 16 and l1 = 0. Since |b| > |a|, u = (1,
    // -0.75), which normalises to (0.8, -0.6), perpendicular to the gradient.
    ux /= del;
    uy /= del;
    
    // Calculate tensor weights
    float w1 = (float)(l2 / fghost2);
    // Continuing with fghost2 = 25: l2 = 25 gives w1 = 1 and w2 = 0, so the strength 1 + w1 + w2
    // is 2.
    float w2 = (float)(l1 / fghost2);
    
    // Calculate the diffusion coefficients
    final float ma1, ma2;
    float al;
    // The comparison with 0.5f is exact for the default a1 of 0.5f.
    if (a1 == 0.5f) {
      al = (float)(1d/Math.sqrt(1+w1+w2));
    } else {
      al = (float)Math.pow((1 + w1 + w2),-a1);
    }
    ma1 = al;
    al = (float)Math.pow((1 + w1 + w2),-a2);
    ma2 = al;
    
    // Calculate the final tensor coefficients
    float uux = (float)ux,
          uuy = (float)uy;
    // For the (3, 4) example, t[1] = (ma1 - ma2)*(0.8*-0.6) = -0.48*(ma1 - ma2).
    t[0] = ma1*(uux*uux) + ma2*(uuy*uuy);
    t[1] = (ma1 - ma2) * (uux*uuy);
    t[2] = ma1*(uuy*uuy) + ma2*(uux*uux);
    
    return t;
  }
  
  /**
   * anisoDiffPmRGB -- Apply the Anisotropic Perona-Malik Filter to each band of the 3-band image.
   */
  public static int[] anisoDiffPmRGB(int mx, int jy, int[] pixels, double dx, double dy, float pdt,
                                    int niter, float kapa, float nord, int neigh, boolean normalize,
                                    boolean verbose) {
    // Split the bands
    float[][] red_green_blue = new float[3][mx*jy];
    
    // Splits packed RGB ints into three float bands. Each band is then diffused independently with
    // the same parameters, unlike the Tschumperle-Deriche RGB path, which couples the bands.
    for (int i = mx*jy; i-->0; ) {
      Color theValue = new Color(pixels[i]);
      red_green_blue[0][i] = theValue.getRed();
      red_green_blue[1][i] = theValue.getGreen();
      red_green_blue[2][i] = theValue.getBlue();
    }
    
    // Filter each band
    for (int i = 0; i < 3; i++) {
      // anisoDiffPm returns a new array, or null for an unsupported neigh or a non-positive dx or
      // dy.
      red_green_blue[i] = anisoDiffPm(mx,jy,red_green_blue[i],dx,dy,pdt,niter,kapa,nord,neigh,normalize,verbose);
    }

    // Reassemble the three image bands
    int[] aout = new int[pixels.length];

    int r,g,b;
    for (int i=mx*jy; i-->0; ) {
      // Rounds and clamps each band to 0..255 before repacking with alpha 255.
      r = Math.round(red_green_blue[0][i]);
      g = Math.round(red_green_blue[1][i]);
      b = Math.round(red_green_blue[2][i]);
      
      if (r < 0) r = 0;
      if (g < 0) g = 0;
      if (b < 0) b = 0;
      
      if (r > 255) r = 255;
      if (g > 255) g = 255;
      if (b > 255) b = 255;
      
      aout[i] = (new Color(r,g,b)).getRGB();
    }
    
    return aout;
  }
  
  /**
   * anisoDiffPm -- Apply the Anisotropic Perona-Malik Filter.  Returns null if the neighborhood is not 4, 6, 8 or 26, or if dx or dy is not positive.
   */
  public static float[] anisoDiffPm(int mx, int jy, float[] pixels, double dx, double dy, float pdt,
                                    int niter, float kapa, float nord, int neigh, boolean normalize,
                                    boolean verbose) {
    
    // The flux lookup tables cover integer differences -1000..1000, stored at index k + 1000.
    final int len = 1000*2 + 1;
    final double[] lut = new double[len], west = new double[len], south = new double[len], sw = new double[len];
    
    // The neighbourhoods listed in the help text are handled: 6 (faces) acts as 4 and 26 (all) as
    // 8 in 2D; any other value returns null before any work is done.
    if ((neigh != 4) && (neigh != 6) && (neigh != 8) && (neigh != 26)) {
      return null;
    }
    
    // Checked before any scaling or allocation of the image buffers.
    if ((dx <= 0.0) || (dy <= 0.0)) {
      return null;
    }
    
    // Index offsets of the diagonal neighbours
    final int up = +1 + mx;
    // With the x + y*mx layout, up is (x+1, y+1), right is (x+1, y-1), down is (x-1, y+1) and left
    // is (x-1, y-1).
    final int right = +1 - mx;
    final int down = -1 + mx;
    final int left = -1 - mx;
    
    final float timeStep = pdt;
    double scale, diag;
    // Spacings are normalised to dx = 1 and squared, so only the ratio dy/dx matters. dx = 1 and
    // dy = 2 give weights 1 and 4 with diagonal 5, so flux along y is divided by 4 and along
    // diagonals by 5.
    scale = dx;
    dx /= scale;
    dy /= scale;
    dx *= dx;
    dy *= dy;
    diag =  dx + dy;
    
    double kap = kapa;
    
    // With normalize, kapa becomes a percentage of the intensity range: range 255 and kapa 10 give
    // kap = 25.5.
    if (normalize) {
      float maxPicVal = pixels[0], minPicVal = pixels[0];
      for (int i = 0; i < mx; i++) {
        for (int j = 0; j < jy; j++) {
          if (pixels[i + j*mx] > maxPicVal) maxPicVal = pixels[i + j*mx];
          if (pixels[i + j*mx] < minPicVal) minPicVal = pixels[i + j*mx];
        }
      }
      
      kap = (maxPicVal - minPicVal)*kapa/100.0;
    }
    
    // Lookup table of the flux for each scaled difference in [-1000, 1000]
    double dummy = 1000.0 / (4.0 * kap);
    // dummy = 1000/(4*kap) scales pixels so that a difference of kap maps to 250 table units.
    // kap*dummy is therefore always 250 and the table is k*exp(-(k/250)^2)*timeStep, peaking near
    // k = 177; with kap 10, dummy is 25.
    lut[1000] = 0.0;
    for (int k = 1; k < 1000; k++) {
      lut[k + 1000] = k * Math.exp(-((k/(kap * dummy)) * (k/(kap * dummy)))) * timeStep;
      // The table is odd, so equal differences to a brighter and a darker neighbour cancel.
      lut[-k + 1000] = -lut[k + 1000];
    }
    // The ends stay 0, so differences saturated at +/-1000 by cut contribute no flux.
    lut[2000] = 0.0;
    lut[0] = 0.0;
    // Per-direction copies are divided by the squared spacings normalised above.
    for (int k = 0; k <= 2000; k++) {
      west[k] = lut[k] / dx;
      south[k] = lut[k] / dy;
      sw[k] = lut[k] / diag;
    }
    
    double[] newdata = new double[mx*jy], olddata = new double[mx*jy], show_data = new double[mx*jy];
    
    // Setup Iteration
    for (int y = 0; y < jy; y++) {
      final int idx = mx*y;
      for (int x = 0; x < mx; x++) {
        // All three buffers start as the scaled image. olddata keeps it for the fidelity term, and
        // border pixels, never written in the loop, keep it in every buffer.
        newdata[idx + x] = olddata[idx + x] = show_data[idx + x] = dummy*pixels[idx + x];
      }
    }
    
    // Only x in 1..mx-2 and y in 1..jy-2 are updated, so every neighbour offset stays inside the
    // array; an image less than 3 pixels wide or high is returned unchanged.
    final int x_sz = mx - 1;
    final int y_sz = jy - 1;
    
    // freq_mod = nord*timeStep weights the pull back toward the original image; the defaults give
    // 1 * 1/12.
    final float freq_mod = nord * timeStep;
    final double max = 1000.0, min = -1000.0;
    
    // Filter iterations
    for (int cit = 1; cit <= niter; cit++) {
      
      for (int y = 1; y < y_sz; y++) {
        // p starts at (1, y) and advances with x.
        int p = y*mx + 0 + 1;
        
        for (int x = 1; x < x_sz; x++) {
          double c = show_data[p];
          // Sums the centre value and one table flux per neighbour difference. cut clamps each
          // scaled difference to +/-1000 and truncates it toward zero before the table lookup.
          double sum = c +
            west[cut((show_data[p + 1] - c),max,min) + 1000] +
            west[cut((show_data[p - 1] - c),max,min) + 1000] +
            south[cut((show_data[p + mx] - c),max,min) + 1000] +
            south[cut((show_data[p - mx] - c),max,min) + 1000];
          // neigh 8 or 26 adds the four diagonal fluxes; 4 and 6 use the direct neighbours only.
          if (neigh > 6) {
            sum = sum +
              sw[cut((show_data[p + up] - c),max,min) + 1000] +
              sw[cut((show_data[p + right] - c),max,min) + 1000] +
              sw[cut((show_data[p + down] - c),max,min) + 1000] +
              sw[cut((show_data[p + left] - c),max,min) + 1000];
          }
          // Adds freq_mod times (original - current): with freq_mod 1/12, a pixel 120 scaled units
          // below its start gains 10.
          newdata[p] = sum + freq_mod * (olddata[p] - show_data[p]);
          p++;
        }
        
      }
      
      // Swap the current and the new data
      double[] shift_dataref = show_data;
      // Swaps the buffers so the next iteration reads this one's output; after the loop show_data
      // holds the latest result.
      show_data = newdata;
      newdata = shift_dataref;
    }
    
    // Undo the scaling and convert to float
    float[] result = new float[mx*jy];
    
    for (int x = 0; x < mx; x++) {
      for (int y = 0; y < jy; y++) {
        int idx = x + y*mx;
        // Divides out dummy to return to grey levels.
        result[idx] = (float)(show_data[idx]/dummy);
      }
    }
    
    return result;
  }
  
  /**
   * f3d21d -- Turn float volume into 2D float image.
   */
  static public float[] f3d21d(float[][][] volume) {
    // Flattens a [x][y][channel] volume to x + y*mx. Channels are written from last to first at
    // the same index, so the result holds channel 0 only.
    float[] pixels = new float[volume.length*volume[0].length];
    for (int i = volume.length; i-->0; ) {
      for (int j = volume[0].length; j-->0; ) {
        for (int c = volume[0][0].length; c-->0; ) {
          pixels[i + j*volume.length] = volume[i][j][c];
        }
      }
    }
    return pixels;
  }
  
  static public double[] f3d21d(double[][][] volume) {
    // Double version with the same channel-0 result.
    double[] pixels = new double[volume.length*volume[0].length];
    for (int i = volume.length; i-->0; ) {
      for (int j = volume[0].length; j-->0; ) {
        for (int c = volume[0][0].length; c-->0; ) {
          pixels[i + j*volume.length] = volume[i][j][c];
        }
      }
    }
    return pixels;
  }
  
  /**
   * cut -- Cut the pixel value.
   */
  static public int cut(double pixel,double max,double min) {
    // Clamps to [min, max], after which the int cast truncates toward zero: 3.7 gives 3, -3.7
    // gives -3, and 1500 with max 1000 gives 1000.
    return (int)(((pixel > max)?max:((pixel < min)?min:pixel)));
  }
  
  /*
   * Private methods for Deriche
   */
  
  // Classify the gradient direction into one of four sectors (boundaries at 22.5 degrees)
  private static int channel(double _nx, double _ny) {
    // Normalises the gradient, then sorts it by angle using sin(pi/8), 22.5 degrees, as the
    // threshold. A zero gradient gives NaN components: every comparison fails and both int casts
    // give 0, so it returns 2.
    final double normi = Math.sqrt(_nx*_nx + _ny*_ny);
    final double nx = _nx/normi;
    final double ny = _ny/normi;
    
    // Within 22.5 degrees of the x axis.
    if (Math.abs(ny) < Math.sin(Math.PI/8)) {
      return 0;     // W-E
    }
    // Within 22.5 degrees of the y axis.
    if (Math.abs(nx) < Math.sin(Math.PI/8)) {
      return 1;     // N-S
    }
    // Matching signs of nx and ny select the (+,+)/(-,-) diagonal, whose neighbours are (i-1, j-1)
    // and (i+1, j+1); opposite signs give 3.
    if ((int)(nx/Math.abs(nx)) == (int)(ny/Math.abs(ny))) {
      return 2;     // NE-SW
    }
    return 3;
  }

 }
