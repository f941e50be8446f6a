/*
 * Estimates the rotation and translation that bring a second image into line with a reference
 * image, and can then resample the second image with those values. init splits the reference into
 * one grey band or three RGB bands and pads each band to power-of-two size. It keeps a polar map
 * of the result of xCorrel.correl_2d for each band. matchOnce builds the same maps for the image
 * to match, cross-matches them to get an angle, rotates the image back and cross-matches the
 * padded images for the shift. matchMulti repeats matchOnce and accumulates the corrections into
 * repAngle, repTx and repTy, which getReposImageInt and getReposImageDouble use, so init must run
 * before matching and matching before resampling. main reads the images, can simulate the second
 * image from the first by a known transform, runs the match and writes the result.
 */
package xjava.transform;

import java.awt.Color;
import java.io.File;
import java.util.Arrays;

import xjava.display.xDisplay;
import xjava.fft.xCorrel;
import xjava.fft.xMatch2D;
import xjava.file.xImageVolIO;
import xjava.polyfit.xPolyfit2D;
import xjava.utilities.xArgs;
import xjava.utilities.xTimer;

public class xRepos2D {

  /**
   * Compile-time switch; when true, matchMulti displays the corrected image after every step.
   */
  private final static boolean DEBUG = false;

  /**
   * Passed as the type argument to every xTransform2D call and to generateAutoPolar; polar maps
   * built in init keep the value that was current when init ran.
   */
  private int     typ = 1;
  /**
   * When true, band means are computed and used as fill for padded and uncovered pixels; when
   * false every such fill is 0.
   */
  private boolean fillVoid = false;
  /**
   * When true, each matchMulti step rebuilds the reference so that areas falling outside the
   * corrected frame carry the band mean in both images.
   */
  private boolean maskRef = true;
  /**
   * Selects packed-RGB resampling in getReposImageInt and the channel-magnitude conversion in
   * getReposImageDouble.
   */
  private boolean isRGB;

  private int   oriMx, oriMy;
  /**
   * iImaNew and dImaNew hold the image last given to matchMulti; the getReposImage methods check
   * iImaNew first.
   */
  private int[] iImaOri,         iImaNew;
  private double[] dImaOri, dImaNew;

  /**
   * refImaOri keeps the unpadded reference bands so init can be rerun with a mask; refIma and
   * matIma are padded to refMx x refMy, and matIma is overwritten by every matchOnce.
   */
  private double[][] refImaOri, refIma,  matIma;
  /**
   * Per-band means; they stay 0 unless fillVoid is set.
   */
  private double[]   meanRef,   meanMat;
  /**
   * One polar map per band, refMr radii by refMphi angles.
   */
  private double[][] refAutoPol;
  private int        refMx, refMy, refMr, refMphi;
  /**
   * Accumulated result of the last matchMulti, angle in radians, shifts in pixels; all 0 before
   * any match.
   */
  private double     repAngle, repTx, repTy;
  /**
   * Band count, 1 or 3 through the shown init paths; every per-band loop runs to this count.
   */
  private int        anzComp;

  public static void main(String[] cmdArgs) {
    // Kommandozeilenparameter aufnehmen
    String inPath  = null, inPath2 = null, outPath = null, preamble = "x";
    double[] transParams = null;
    boolean fillOpt = false, verbose = false, showImages = false;
    
    if (cmdArgs.length == 0) {
      cmdArgs = new String[] {"-u"};
    }
    
    Object[] args = xArgs.getArgs(cmdArgs, "xjava.transform.xRepos2D", 
      "This is a program performs a match of an image relative " + 
      "to a tag image and calculates the repositioning parameters (rotation phi " +
      "and translations tx, ty).",
      new xArgs().put("-i  <inFilnam1>", 's', "Input path for image 1. "+
                                 " (Default: "+ inPath  +")").
                   put("-j  <inFilnam2>", 's', "Input path for image 2. "+
                                " (Default: "+ inPath2 +")").
                   put("-o  <outPath>",   's', "Output path. "+
                                " (Default: "+ outPath +")").
                   put("-p  <preamble>",  's', "Preamble for new image. "+
                                " (Default: "+ preamble +")").
                   put("-t  <tx ty rot>", 'd', "Translation and rotation [deg] "+
                                "of the initial image in order to simulate the second image. "+
                                " (Default: "+ transParams +")", 3).
                   put("-f",              'b', "Fill void areas after rotations / translations "+
                                "with mean value? "+
                                " (Default: "+ fillOpt +")").
                   put("-v",              'b', "Verbose? "+
                                " (Default: "+ verbose +")").
                   put("-d",              'b', "Display images? "+
                                " (Default: "+ showImages +")")
                  );
    // The slots of args come in the order the options were put: -i, -j, -o, -p, -t, -f, -v, -d;
    // para++ moves to the next slot and para-1 reads the slot just tested.
    int para = 0;
    
    if (args[para++] != null) {
      inPath   = ((String)   args[para  -1]).replace('\\','/');
    }
    // Without -i the program ends with status 0 and does nothing else.
    if (inPath == null) {
      System.exit(0);
    }
    if (!(new File(inPath)).exists()) {
      throw new IllegalArgumentException(inPath+ " not found");
    }

    if (args[para++] != null) {
      inPath2   = ((String)   args[para  -1]).replace('\\','/');
    }
    if (inPath2 != null && !(new File(inPath2)).exists()) {
      throw new IllegalArgumentException(inPath2+ " not found");
    }
    
    if (args[para++] != null) {
      outPath   = ((String)   args[para  -1]).replace('\\','/');
    }    

    if (args[para++] != null) {
      preamble   =  (String)   args[para   -1];
      // A preamble beginning with '-' becomes the empty string, so the output file keeps the
      // input's base name.
      if (preamble.startsWith("-"))
        preamble = "";
    }

    if (args[para++] != null) {
      transParams   = (double[])  args[para   -1];
    }

    if (args[para++] != null) {
      // Each flag flips its default from false to true.
      fillOpt       = !fillOpt;
    }

    if (args[para++] != null) {
      verbose       = !verbose;
    }
    
    if (args[para++] != null) {
      showImages       = !showImages;
    }

    String cmdLine = "java xjava.transform.xRepos2D";
    for (int a=0; a<cmdArgs.length; a++) {
      cmdLine += " "+ cmdArgs[a];
    }
    // Holds the negated start time so that time2 + startNeg yields the elapsed milliseconds.
    long startNeg = -System.currentTimeMillis();
    if (verbose) {
      System.out.println("Call: "+ cmdLine);
      System.out.println("Started at "+ java.util.Calendar.getInstance().getTime());
    }  

    // Bild 1 aus File aufnehmen
    int[][] data1 = xImageVolIO.readIma(inPath);
    // readIma returns pixels in data[0], width and height in data[1], bit depth and band count in
    // data[2].
    int[]   img1   = data1[0];
    int mx1 = data1[1][0], my1 = data1[1][1];
    int bits1 = data1[2][0], bands1 = data1[2][1];
    boolean isRgb = false;
    if (bands1 == 3)
      isRgb = true;

    if (verbose) {
      System.out.println("File 1: "+ inPath);
      System.out.println("mx: "+ mx1 +", my: "+ my1 +", numBits: "
        + bits1 +", numBands: "+ bands1);
    }

    if (showImages)
      if (bands1 == 3) 
        xDisplay.DispRgbIma(mx1, my1, img1, "original image 1 " + inPath, false);
      else
        xDisplay.DispIma(mx1, my1, img1, "original image 1 " + inPath, false, 2);

    // unterschiedliche Bilder 2 aus File aufnehmen
    int[] img2 = null;
    if (inPath2 != null) {
      int[][] data2 = xImageVolIO.readIma(inPath2);
      img2 = data2[0];
      int mx2 = data2[1][0], my2 = data2[1][1];
      int bits2 = data2[2][0], bands2 = data2[2][1];

      if (verbose) {
        System.out.println("File 2: "+ inPath2);
        System.out.println("mx: "+ mx1 +", my: "+ my1 +", numBits: "
          + bits1 +", numBands: "+ bands1);
      }
      // Both images share mx1, my1 and the bit and band counts of image 1 from here on, so any
      // mismatch is rejected.
      if (mx2 != mx1 || my2 != my1 || bits2 != bits1 || bands2 != bands1) 
          throw new IllegalArgumentException(inPath2 +" does not have "+
            "the same size or number of "+ "bits or bands than "+ inPath);

      if (showImages)
        if (bands1 == 3) 
          xDisplay.DispRgbIma(mx1, my1, img2, "original image 2 " + inPath2, false);
        else
          xDisplay.DispIma(mx1, my1, img2, "original image 2 " + inPath2, false, 2);
    }

    // Hintergund-Farbe berechnen
    int bgValue = 0;
    // The fill value is 0 unless -f is given; with -f it is the mean, per channel for RGB, packed
    // by Color.getRGB with full alpha, e.g. grey values 10, 20, 30 and 41 give 101/4 = 25.25,
    // rounded to 25.
    if (isRgb) {
      if (fillOpt) {
        long[] sums = new long[3];
        for (int k=0; k<3; k++)
          sums[k] = 0;
        // Sums are longs so many bright pixels cannot overflow the accumulator.
        for (int p=0; p < mx1*my1; p++) {
            Color pixel = new Color(img1[p]);
            sums[0] += pixel.getRed();
            sums[1] += pixel.getGreen();
            sums[2] += pixel.getBlue();
        }
        for (int k=0; k<3; k++) 
          sums[k] = (int)Math.rint((double)sums[k]/(mx1*my1));
        bgValue = new Color((int)sums[0], (int)sums[1], (int)sums[2]).getRGB();
      }
    } else {
      if (fillOpt) {  
        long greySum = 0;
        for (int p=0; p < mx1*my1; p++)
          greySum += img1[p];
        bgValue = (int)Math.rint((double)greySum/(mx1*my1));
      }
    }

    // Transformation Bild 2
    if (transParams != null) {
      // With -t the second image, or image 1 when no -j is given, is moved by tx and ty and turned
      // by the angle given in degrees, e.g. 90 becomes PI/2; the match then runs against this
      // simulated image.
      double tx = transParams[0];
      double ty = transParams[1];
      double angle = transParams[2] * Math.PI/180.;
      int[] srcImg;

      if (inPath2 == null)
        srcImg = img1;
      else
        srcImg = img2;

      if (isRgb) {
        img2 = xTransform2D.transRotRGB(tx, ty, angle, mx1, my1, srcImg, 1, bgValue, true);
        
        if (showImages)
          dispFunctionRGB("Translated / Rotated", mx1, my1, img2);
                  
      } else {
        img2 = xTransform2D.transRot(tx, ty, angle, mx1, my1, srcImg, 1, bgValue, true);
        
        if (showImages)
          dispFunction("Translated / Rotated", mx1, my1, img2);
      }
    }  

    // Initialisierung Reposition
    long matchStart = System.currentTimeMillis(); 
    // Image 1 is the reference; fillOpt becomes the instance's fillVoid before init runs in the
    // constructor.
    xRepos2D repos = new xRepos2D(mx1, my1, img1, isRgb, fillOpt);
    
    // Matching Bild 1 und Bild 2
    if (img2 == null)
      throw new IllegalArgumentException("No second image: give -j or -t.");
    // The returned array holds phi in radians, then tx and ty in pixels.
    double[] params = repos.matchMulti(mx1, my1, img2, verbose);
    if (verbose) {
      System.out.println("phi: "+ (params[0]*180./Math.PI) +", tx: "
                          + params[1] +", ty: "+ params[2]);
      System.out.println("time in milliseconds: " 
                                         + (System.currentTimeMillis() - matchStart));

    }
    // Uncovered pixels of the repositioned image get 0, not the fill computed above.
    int[] reposImage = repos.getReposImageInt(0);
    
    if (showImages) {
      if (isRgb)
        dispFunctionRGB("Repos", mx1, my1, reposImage);
      else
        dispFunction("Repos", mx1, my1, reposImage);
    }

    // Geänderte Date wegschreiben
    if (outPath != null) {
    
      if (verbose)
        System.out.println("write translated image...");

      // Filename für Bildausgabe rekonstruieren
      String filePath;

      // outPath counts as a file when it has a '.' after its last '/', or a '.' past index 0 and
      // no '/'; otherwise it is a directory, e.g. "out/res.png" is used as is, while "./out"
      // becomes "./out/" + preamble + base name of the input.
      if ((outPath.indexOf('/') >= 0 && outPath.indexOf('.') > 0 &&
           outPath.lastIndexOf('/') < outPath.lastIndexOf('.')) ||
           (outPath.indexOf('/') < 0 && outPath.indexOf('.') > 0)) {
        filePath = outPath;
      } else {
        String baseName = inPath;
      
        if (baseName.indexOf('/') >= 0)
          baseName = baseName.substring(baseName.lastIndexOf('/')+1);
      
        filePath = outPath + '/' + preamble + baseName;
      }
      
      // Filename splitten und ggf. Verzeichnis erzeugen
      String dirPath = ".";
      
      // The directory is taken from the part of filePath before the last '/'. mkdirs creates
      // every missing level.
      if (filePath.indexOf('/') >= 0)
        dirPath = filePath.substring(0, filePath.lastIndexOf('/'));
      
      // Missing directory levels are created before writing; the return of mkdirs is not checked.
      if (!(new File(dirPath)).isDirectory())
        (new File(dirPath)).mkdirs();

      if (verbose)
        System.out.println("write image to "+ filePath);

      // The writer follows the input: packed RGB, 8-bit grey, or else 16-bit grey.
      if (isRgb)
        xImageVolIO.writeRgbIma(filePath,    reposImage, mx1, my1);
      else 
      if (bits1 == 8)
        xImageVolIO.writeIma(filePath,    reposImage, mx1, my1);
      else
        xImageVolIO.writeIma16(filePath,  reposImage, mx1, my1);
    }    
    long time2 = System.currentTimeMillis();

    if (verbose) {
      System.out.println("Finished at "+ java.util.Calendar.getInstance().getTime());
      System.out.println("total processing time: "+ xTimer.calcDHMS(
                                                    (time2 +startNeg)));
    }     
  }

  /**
   * Leaves the instance empty; an init call is needed before any match.
   */
  public xRepos2D() {
  }

  public xRepos2D(int mx, int my, int[] img) {
    init(mx, my, img);
  }

  public xRepos2D(int mx, int my, double[] img) {
    init(mx, my, img);
  }

  /**
   * fillVoid is set before init because init reads it to compute the means and polar maps.
   */
  public xRepos2D(int mx, int my, double[] img, boolean fillVoid) {
    this.fillVoid = fillVoid;
    init(mx, my, img);
  }

  public xRepos2D(int mx, int my, int[] img, boolean isRGB) {
    init(mx, my, img, isRGB);
  }

  /**
   * fillVoid is assigned first for the same reason as in the double constructor: init already uses
   * it.
   */
  public xRepos2D(int mx, int my, int[] img, boolean isRGB, boolean fillVoid) {
    this.fillVoid = fillVoid;
    init(mx, my, img, isRGB);
  }

  /**
   * Resamples the last image given to matchMulti with the accumulated angle and shifts, filling
   * uncovered pixels with bg; double input is cast to int, and null is returned when matchMulti
   * has not run.
   */
  public int[] getReposImageInt(int bg) {
    int[] result = null;
    
    if (iImaNew != null) {
      if (isRGB)
        result = xTransform2D.transRotRGB(repTx, repTy, repAngle, 
                                 oriMx, oriMy, iImaNew , typ, bg, false);
      else
        result = xTransform2D.transRot(repTx, repTy, repAngle, 
                                 oriMx, oriMy, iImaNew, typ, bg, false);
    } else if (dImaNew != null) {
      double[] tmp = xTransform2D.transRot(repTx, repTy, repAngle, 
                               oriMx, oriMy, dImaNew, typ, bg, false);
      result = new int[tmp.length];
      // The cast truncates toward zero, e.g. 12.9 gives 12 and -0.7 gives 0.
      for (int k=0; k<tmp.length; k++)
        result[k] = (int)tmp[k];
    }

    return result;
  }


  /**
   * Like getReposImageInt but returns doubles; RGB pixels are first reduced to the length of their
   * channel vector, e.g. (3, 4, 0) gives 5, so the result has one band.
   */
  public double[] getReposImageDouble(double bg) {
    double[] result = null;
      
    if (iImaNew != null) {
      double[] values = new double[iImaNew.length];
      
      if (isRGB) {
        for (int i=0; i<iImaNew.length; i++) {
          Color color = new Color(iImaNew[i]);
          values[i] = Math.sqrt(Math.pow(color.getRed(),2.)+
                                Math.pow(color.getGreen(),2.)+
                                Math.pow(color.getBlue(),2.));
        }
      } else {
        for (int i=0; i<iImaNew.length; i++)
          values[i] = (double)iImaNew[i];
      }
      
      result = xTransform2D.transRot(repTx, repTy, repAngle, 
                               oriMx, oriMy, values , typ, bg, false);
    } else if (dImaNew != null)
      result = xTransform2D.transRot(repTx, repTy, repAngle, 
                               oriMx, oriMy, dImaNew, typ, bg, false);

     return result;
  }

  /**
   * Affects transforms run afterwards; existing reference polar maps are not rebuilt.
   */
  public void setType(int typ) {
    this.typ = typ;
  }
  
  /**
   * Takes effect in matchOnce at once, but for the reference only on the next init.
   */
  public void setFillVoid(boolean fillVoid) {
    this.fillVoid = fillVoid;
  }

  public void setMaskRef(boolean maskRef) {
    this.maskRef = maskRef;
  }

  /**
   * Grey path for int images: copies the pixels into a single double band, which also becomes
   * refImaOri.
   */
  public void init(int oriMx, int oriMy, int[] iImaOri) {  
    this.isRGB = false;
    this.oriMx = oriMx;
    this.oriMy = oriMy;
    this.iImaOri = iImaOri;
    double[][] bands = new double[1][iImaOri.length];

    for (int i=0; i<iImaOri.length; i++)
      bands[0][i] = (double) iImaOri[i];

    this.refImaOri = bands;
    init(oriMx, oriMy, bands, null);
  }   

  /**
   * The band wraps the caller's array itself, so later changes to that array reach refImaOri and
   * any masked re-init.
   */
  public void init(int oriMx, int oriMy, double[] dImaOri) {  
    this.isRGB = false;
    this.oriMx = oriMx;
    this.oriMy = oriMy;
    this.dImaOri = dImaOri;
    double[][] bands = new double[1][dImaOri.length];
    bands[0] = dImaOri;

    this.refImaOri = bands;
    init(oriMx, oriMy, bands, null);
  } 

  /**
   * Splits packed pixels into red, green and blue bands through Color, which ignores the alpha
   * byte; with isRGB false it matches the grey path.
   */
  public void init(int oriMx, int oriMy, int[] iImaOri, boolean isRGB) {  
    this.isRGB = isRGB;
    this.oriMx = oriMx;
    this.oriMy = oriMy;
    this.iImaOri = iImaOri;
    double[][] bands = this.refImaOri;
      
    if (isRGB) {
      bands = new double[3][iImaOri.length];
      
      for (int i=0; i<iImaOri.length; i++) {
        Color color = new Color(iImaOri[i]);
        bands[0][i] = (double) color.getRed();
        bands[1][i] = (double) color.getGreen();
        bands[2][i] = (double) color.getBlue();
      }
    } else {
      bands = new double[1][iImaOri.length];

      for (int i=0; i<iImaOri.length; i++)
        bands[0][i] = (double) iImaOri[i];
    }
    
    this.refImaOri = bands;
    init(oriMx, oriMy, bands, null);
  }   
  
  /**
   * Builds the padded reference and its polar map per band; with a mask, pixels whose mask entry
   * is not 1 get the band mean, and a mask without any 1 gives a mean of 0/0, i.e. NaN, when
   * fillVoid is set.
   */
  public void init(int w, int h, double[][] bands, int[] mask) {
    anzComp      = bands.length;
    refIma      = new double[anzComp][];
    matIma      = new double[anzComp][];
    meanRef     = new double[anzComp];
    meanMat     = new double[anzComp];
    refAutoPol  = new double[anzComp][];

    for (int c=0; c<anzComp; c++) {
      refIma[c]   = new double[w*h];

      if (mask != null) {
        meanRef[c] = 0.;
        
        if (fillVoid) {
          int count = 0;
          
          for (int p=0; p < w*h; p++)
            if (mask[p] == 1) {
              meanRef[c] += bands[c][p];
              count++;
            }
            
          meanRef[c] = meanRef[c]/count;
        }
        
        // The mask loop runs over mask.length, so the mask needs w*h entries.
        for (int p=0; p<mask.length; p++)
          if (mask[p] == 1)
            refIma[c][p] = bands[c][p];
          else
            refIma[c][p] = meanRef[c];
      } else {
        meanRef[c] = 0.;
        
        if (fillVoid) {
          for (int p=0; p < w*h; p++)
            meanRef[c] += bands[c][p];
          
          meanRef[c] = meanRef[c]/(w*h);
        }
        
        System.arraycopy(bands[c], 0, refIma[c], 0, w*h);
      }
        
      // All bands have the same w and h, so refMx and refMy get the same values on each pass.
      int[] pow2Size = new int[2];
      refIma[c] = copy2power2(w, h, refIma[c], meanRef[c], pow2Size);
      refMx = pow2Size[0];
      refMy = pow2Size[1];
      
      int[] polarSize  = new int[2];
      // polarSize receives the radius and angle count, which become refMr and refMphi.
      refAutoPol[c]   = generateAutoPolar(refMx, refMy, refIma[c], typ, polarSize, fillVoid);
      refMr  = polarSize[0];
      refMphi = polarSize[1];
    }
  }    

  /**
   * Splits by the reference's band count, not by isRGB, so a three-band reference makes the new
   * image be read as packed RGB.
   */
  public double[] matchMulti(int w, int h, int[] newImg, boolean verbose) {
    this.iImaNew = newImg;
    double[][] bands;

    if (anzComp == 3) {
      bands = new double[3][newImg.length];
      
      for (int p=0; p<newImg.length; p++) {
        Color color = new Color(newImg[p]);
        bands[0][p] = color.getRed();
        bands[1][p] = color.getGreen();
        bands[2][p] = color.getBlue();
      }
    } else {
      bands = new double[1][newImg.length];
      
      for (int p=0; p<newImg.length; p++)
        bands[0][p] = (double) newImg[p];
    }

    return matchMulti(w, h, bands, verbose);
  }

  /**
   * Supplies one band, so it needs a one-band reference: matchMulti reads anzComp bands.
   */
  public double[] matchMulti(int w, int h, double[] newImg, boolean verbose) {
    this.dImaNew = newImg;
    double[][] bands = new double[1][newImg.length];
    bands[0] = newImg;

    return matchMulti(w, h, bands, verbose);
  }

  /**
   * Each step measures the residual with matchOnce and, if any component exceeds 0.001, adds it to
   * the totals and transforms the untouched input bands by the new totals, so resampling errors do
   * not pile up across steps; e.g. a step yielding (0.05, 2.0, -1.0) followed by one yielding
   * (0.0004, 0.0002, 0) ends with those first values after step 1.
   */
  public double[] matchMulti(int w, int h, double[][] bands, boolean verbose) {
    double[] params = new double[3];
    boolean go = true;
    int step = 0;
    // curImage starts by referring to the caller's band arrays; later steps replace the entries
    // with transformed images.
    double[][] curImage = new double[anzComp][];
    
    for (int c=0; c<anzComp; c++)
      curImage[c] = bands[c];

    // Iterate until the correction of a step drops below the threshold, for at most 100 steps
    while (go && step < 100) {
      double[] newParams = matchOnce(w, h, curImage);
      
      if (Math.abs(newParams[0]) > 0.001 || Math.abs(newParams[1]) > .001 
        || Math.abs(newParams[2]) > 0.001) {
          step++;
          params[0] += newParams[0];
          params[1] += newParams[1];
          params[2] += newParams[2];
          
          for (int c=0; c<anzComp; c++) {
            // The fill is the band mean of the last matchOnce, cast to int, or 0 without fillVoid.
            curImage[c] = xTransform2D.transRot(params[1], params[2], params[0],
                w, h, bands[c], typ, (int)meanMat[c], false);
          }
            
          if (maskRef) {
            int[] mask = new int[w*h];
           
            for (int p=0; p<mask.length; p++)
              mask[p] = 1;
              
            // A mask of ones goes through the same transform with fill 0, so pixels that no source
            // pixel reaches fall outside the mask.
            int[] maskT = xTransform2D.transRot(params[1], params[2], params[0],
                                                w, h, mask, typ, 0, false);
                
            // Rebuilding from refImaOri recomputes refIma and refAutoPol on every step, with
            // uncovered areas set to the mean as in curImage.
            init(w, h, refImaOri, maskT);
          }
            
          if (verbose) {
            System.out.println("---> Repositioning step "+ step 
                                  +", phi: "+ (params[0]*180./Math.PI) 
                                  +", tx: "+ params[1] +", ty: "+ params[2]);
          }
          
          if (DEBUG) dispFunction("", w, h, curImage);      
        } else
          go = false;
    } 

    // Stored so the getReposImage methods can resample with the final totals.
    repAngle = params[0];       
    repTx    = params[1];
    repTy    = params[2];

    return params;
  }


  /**
   * Treats the int pixels as one grey band, whatever the reference's band count.
   */
  public double[] matchOnce(int w, int h, int[] img) {
    double[][] bands = new double[1][img.length];

    for (int p=0; p<img.length; p++)
      bands[0][p] = (double) img[p];

    return matchOnce(w, h, bands);
  }  

  public double[] matchOnce(int w, int h, double[] img) {
    double[][] bands = new double[1][img.length];
    
    bands[0] = img;
    
    return matchOnce(w, h, bands);
  }  
  
  /**
   * Finds one correction: pads each band to the reference size, compares polar maps for the angle,
   * rotates back, then cross-matches the padded images for the shift; all three values are negated
   * so they give the correction to apply to the image.
   */
  public double[] matchOnce(int w, int h, double[][] bands) {
    double[][] autoPolMat = new double[anzComp][];
    
    for (int c=0; c<anzComp; c++) {
      meanMat[c] = 0.;
      
      if (fillVoid) {
        for (int p=0; p < w*h; p++)
          meanMat[c] += bands[c][p];
          
        meanMat[c] = meanMat[c]/(w*h);
      }
      
      // The image is centred in a refMx x refMy canvas filled with its mean, or 0.
      matIma[c] = resize(w, h, refMx, refMy, bands[c], meanMat[c]);
      
      autoPolMat[c] = generateAutoPolar(refMx, refMy, matIma[c], typ, null, fillVoid);
    }

    // A new xPolyfit2D is made for each pass of cross-matches.
    xPolyfit2D polyfit = new xPolyfit2D(29, 19, false);
    double crossSum = 0.;

    for (int c=0; c<anzComp; c++)
      crossSum += xMatch2D.crossMatch(refAutoPol[c], autoPolMat[c], refMr, refMphi, polyfit)[1];

    // The rotation is the mean of the per-band shifts along the angle axis, in radians.
    double rotAngle = crossSum/anzComp * 2.*Math.PI/refMphi;  

    for (int c=0; c<anzComp; c++) {
      // Undoing the rotation first lets the second cross-match measure only the shift.
      matIma[c] = xTransform2D.rotate(-rotAngle, refMx, refMy, matIma[c], typ, (int)meanMat[c]);
    }

    xPolyfit2D polyfit2 = new xPolyfit2D(29, 19, false);
          
    double txSum = 0., tySum = 0.;
    
    for (int c=0; c<anzComp; c++) {
      double[] shift = xMatch2D.crossMatch(refIma[c], matIma[c], refMx, refMy, polyfit2);
      txSum += shift[0];
      tySum += shift[1];
    }
    
    double tx = txSum/anzComp;
    double ty = tySum/anzComp;    
    
    double[] result = new double[3];
    result[0] = -rotAngle;
    result[1] = -tx;
    result[2] = -ty;

    return result;
  }
    
  /**
   * Runs xCorrel.correl_2d on the image alone, moves the result so index 0 lands at the centre,
   * and samples it over radius min(w,h)/2 and 4*radius angles; the fill is its mean with fillVoid,
   * else 0, and size, if not null, receives radius and angle count.
   */
  public static double[] generateAutoPolar(int w, int h, double[] img, int type, int[] size,
                                           boolean fillVoid) {
    double[] autoCorImg = 
      centerImage(w, h, xCorrel.correl_2d(img, null, w, h));
    
    double mean = 0.;
    
    if (fillVoid) {
      for (int k=0; k<w*h; k++)
        mean += autoCorImg[k];
      
      mean /= w*h;
    }
    
    int radius = Math.min(w, h)/2;
    int angles = 4 * radius;
      
    double[] outMat = 
            xTransform2D.cart2pol(w, h, radius, angles, mean, autoCorImg);

    if (size != null) {
      size[0] = radius;
      size[1] = angles;
    }

    return outMat;
  }  

  /**
   * Rounds each dimension up to a power of two and centres the image in that canvas, e.g. 300 x
   * 100 goes to 512 x 128.
   */
  public static double[] copy2power2(int w, int h, double[] img, double fill,
                                     int[] size) {
    int pow2W = (int)Math.rint(Math.pow(2., Math.ceil(Math.log(w)/Math.log(2.))));
    int pow2H = (int)Math.rint(Math.pow(2., Math.ceil(Math.log(h)/Math.log(2.))));
    
    if (size != null) {
      size[0] = pow2W;
      size[1] = pow2H;
    }
      
    return resize(w, h, pow2W, pow2H, img, fill);
  }
  
  /**
   * Copies the image into a newW x newH canvas preset to fill, offset by half the size difference,
   * e.g. 300 into 512 gives offX = 106, so columns 0..299 land on 106..405.
   */
  public static double[] resize(int w, int h, int newW, int newH, double[] img, double fill) {
    double[] out = new double[newW * newH];
    Arrays.fill(out, fill);
    
    int offX = (newW - w)/2;
    int offY = (newH - h)/2;
    
    if (offY >= 0) {
      if (offX >= 0) {
        for (int r=0; r<h; r++) 
          for (int c=0; c<w; c++) 
            out[(c+offX) + (r+offY)*newW] = img[c + r*w];
      } else {
        for (int r=0; r<h; r++) 
          for (int c=0; c<w; c++) 
            out[c + (r+offY)*newW] = img[(c-offX) + r*w];
      }  
    } else {
      if (offX >= 0) {
        for (int r=0; r<h; r++) 
          for (int c=0; c<w; c++) 
            out[(c+offX) + (r)*newW] = img[c + (r-offY)*w];
      } else {
        for (int r=0; r<h; r++) 
          for (int c=0; c<w; c++) 
            out[c + (r)*newW] = img[(c-offX) + (r-offY)*w];      
      }
    }
    
    return out;
  }

  /**
   * Circularly shifts by half the size in each direction, e.g. with w = 8 output column 0 takes
   * input column 4 and column 4 takes column 0.
   */
  public static double[] centerImage(int w, int h, double[] img) {
    double[] out = new double[w*h];
    
    for (int y=0; y<h; y++) {
      for (int x=0; x<w; x++) {
        out[ x    + (  y)*w] = 
                 img[(x+w/2)%w + ((y+h/2)%h*w)];
      }
    }
      
    return out;
  }
  
  /**
   * Scales linearly to 0..1; a constant array gives NaN everywhere, and an empty one an empty
   * result.
   */
  public static double[] normarr(double[] ds) {
    double min = 1.e38, max = -1.e38;
    
    for (int i=0; i<ds.length; i++) {
      min = Math.min(min, ds[i]);
      max = Math.max(max, ds[i]);
    }
      
    double[] result = new double[ds.length];
    
    for (int i=0; i<ds.length; i++)
      result[i] = (ds[i]-min)/(max-min);
      
    return result;
  }

  /**
   * Returns the boxed maximum and its index; the strict comparison keeps the first index on ties,
   * and an empty array fails at ds[0].
   */
  public static Object[] maxIndex(double[] ds) {
    int maxIndex = 0;
    double max = ds[0];
      
    for (int k=0; k<ds.length; k++)
      if (ds[k] > max) {
        maxIndex = k;
        max = ds[k];
      }

    return new Object[] {new Double(max), new Integer(maxIndex)};
  }
  
  /**
   * Stretches values linearly so the minimum shows as 0 and the maximum as 255; a constant image
   * yields NaN, which Math.rint and the int cast turn into 0.
   */
  public static void dispFunction(String title, int w, int h, double[] img) {
    xDisplay display = new xDisplay(title);
    display.trueColor = false;
    display.exitOnWindow = true;
    display.keepRel      = true;
    
    double hi = img[0];
    double lo = img[0];
    
    for (int k=0; k<img.length; k++) {
      hi = Math.max( img[k], hi);
      lo = Math.min( img[k], lo);
    }
    
    int[] scaled = new int[img.length];

    for (int k=0; k<img.length; k++) 
      scaled[k] = (int)Math.rint(255.*(img[k]-lo)/(hi-lo));
    
    display.xdisp(w, h, scaled);
    display.setDim(512, 512);
  }

  /**
   * One range is taken over all bands, so relative levels between bands are kept; true colour is
   * used only for three bands.
   */
  public static void dispFunction(String title, int w, int h, double[][] bands) {
    xDisplay display = new xDisplay(title);
    
    if (bands.length == 3)
      display.trueColor = true;
    else
      display.trueColor = false;
    
    display.exitOnWindow = true;
    display.keepRel      = true;
    
    double hi = bands[0][0];
    double lo = bands[0][0];
    
    for (int c=0; c<bands.length; c++) 
      for (int p=0; p<bands[c].length; p++) {
        hi = Math.max( bands[c][p], hi);
        lo = Math.min( bands[c][p], lo);
      }
    
    int[] scaled = new int[bands[0].length];

    if (bands.length == 3) {
      for (int p=0; p<bands[0].length; p++) {
        int r = (int)Math.rint(255.*(bands[0][p]-lo)/(hi-lo));
        int g = (int)Math.rint(255.*(bands[1][p]-lo)/(hi-lo));
        int b = (int)Math.rint(255.*(bands[2][p]-lo)/(hi-lo));
        scaled[p] = (new Color(r, g, b)).getRGB();
      }
    } else 
      for (int p=0; p<bands[0].length; p++) 
        scaled[p] = (int)Math.rint(255.*(bands[0][p]-lo)/(hi-lo));
    
    display.xdisp(w, h, scaled);
    display.setDim(512, 512);
  }

  public static void dispFunction(String title, int w, int h, int[] img) {
    xDisplay display = new xDisplay(title);
    display.trueColor = false;
    display.exitOnWindow = true;
    display.keepRel      = true;
    
    double hi = img[0];
    double lo = img[0];
    
    for (int k=0; k<img.length; k++) {
      hi = Math.max( img[k], hi);
      lo = Math.min( img[k], lo);
    }
    
    int[] scaled = new int[img.length];

    for (int k=0; k<img.length; k++) 
      scaled[k] = (int)Math.rint(255.*(img[k]-lo)/(hi-lo));
    
    display.xdisp(w, h, scaled);
    display.setDim(512, 512);
  }

  /**
   * Stretches each channel on its own range, unlike the band display, so colour balance is not
   * kept.
   */
  public static void dispFunctionRGB(String title, int w, int h, int[] img) {
    xDisplay display = new xDisplay(title);
    display.trueColor = true;
    display.exitOnWindow = true;
    display.keepRel      = true;
    
    double[] maxRgb = new double[3];
    double[] minRgb = new double[3];
    
    Color pixel = new Color(img[0]);
    maxRgb[0] = minRgb[0] = pixel.getRed();
    maxRgb[1] = minRgb[1] = pixel.getGreen();
    maxRgb[2] = minRgb[2] = pixel.getBlue();
    
    for (int k=0; k<img.length; k++) {
      pixel = new Color(img[k]);
      maxRgb[0] = Math.max( pixel.getRed(), maxRgb[0]);
      minRgb[0] = Math.min( pixel.getRed(), minRgb[0]);
      maxRgb[1] = Math.max( pixel.getGreen(), maxRgb[1]);
      minRgb[1] = Math.min( pixel.getGreen(), minRgb[1]);
      maxRgb[2] = Math.max( pixel.getBlue(), maxRgb[2]);
      minRgb[2] = Math.min( pixel.getBlue(), minRgb[2]);
    }
    
    int[] scaled = new int[img.length];

    for (int k=0; k<img.length; k++) {
      pixel = new Color(img[k]);
      int r = (int)Math.rint(255.*(pixel.getRed()-minRgb[0])/(maxRgb[0]-minRgb[0]));
      int g = (int)Math.rint(255.*(pixel.getGreen()-minRgb[1])/(maxRgb[1]-minRgb[1]));
      int b = (int)Math.rint(255.*(pixel.getBlue()-minRgb[2])/(maxRgb[2]-minRgb[2]));
      scaled[k] = (new Color(r, g, b)).getRGB();
    }
    
    display.xdisp(w, h, scaled);
    display.setDim(512, 512);
  }

  /**
   * Same scaling as the double-band version, but true colour is set whatever the band count.
   */
  public static void dispFunction(String title, int w, int h, int[][] bands) {
    xDisplay display = new xDisplay(title);
    display.trueColor = true;
    display.exitOnWindow = true;
    display.keepRel      = true;
    
    double hi = bands[0][0];
    double lo = bands[0][0];
    
    for (int c=0; c<bands.length; c++) 
      for (int p=0; p<bands[c].length; p++) {
        hi = Math.max( bands[c][p], hi);
        lo = Math.min( bands[c][p], lo);
      }
    
    int[] scaled = new int[bands[0].length];

    if (bands.length == 3) {
      for (int p=0; p<bands[0].length; p++) {
        int r = (int)Math.rint(255.*(bands[0][p]-lo)/(hi-lo));
        int g = (int)Math.rint(255.*(bands[1][p]-lo)/(hi-lo));
        int b = (int)Math.rint(255.*(bands[2][p]-lo)/(hi-lo));
        scaled[p] = (new Color(r, g, b)).getRGB();
      }
    } else 
      for (int p=0; p<bands[0].length; p++) 
        scaled[p] = (int)Math.rint(255.*(bands[0][p]-lo)/(hi-lo));
    
    display.xdisp(w, h, scaled);
    display.setDim(512, 512);
  }
}
