package xjava.morph;

import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import xjava.contour.xContour2D;
import xjava.display.xDisplay;
import xjava.file.xImageVolIO;
import xjava.region.xRegGrow3D;
import xjava.utilities.xArgs;
import xjava.utilities.xList;
import xjava.utilities.xRandomRGB;
import xjava.utilities.xTimer;

/**
 * Methods for n-neighbour labeling.
 */
public class xLabeln {
  private final static boolean DEBUG = false;

  public xLabeln() {
  }

  /**
   * Convencience main function
   */
  public static void main(String argv[]) {
    String inputPath    = null;
    String outputPath   = null;
    String preamble      = "x";
    boolean relative     = false;
    boolean volume       = false;
    boolean threshold    = false;
    int lowThres         = 0x00;
    int highThres        = 0x80;
    int neighbours       = 4;
    boolean colorLabels  = false;
    boolean display      = false;
    boolean verbose      = false;

    // With no arguments the program acts as if only -u had been given.
    if (argv.length == 0) argv = new String[] {"-u"};

    Object[] args = xArgs.getArgs(argv, "xjava.morph.xLabeln",
     "This program provides labeling of 2D masks or of a 3D volumetric mask.  "
    +"The input path parameter allows either the path to an image, or the path to a directory which "
    +"is containing .tif or .jpg images.  The masks are defined from gray level or RGB images images "
    +"by means of thresholding.", new xArgs()
    .put("-i  <inputPath>",'s',"Input image."
                                                                  + "  (Default: '"+inputPath+"')")
    .put("-o  <outPath>",  's',"Path for output image."           + "  (Default: '"+outputPath+"')")
    .put("-p  <preamble>",  's',"Preamble for the output image name."  + "  (Default: '"+preamble+"')")
    .put("-r",             'b',"Assume path to be relative to the input path."   + "  (Default: "+relative   +")")
    .put("-z",             'b',"Volumetric 3D labeling?"          + "  (Default: '"+volume +"')")
    .put("-t  <[lthres] hthres>", 'i',"Apply thresholds: lower and upper threshold.  "
             +"The lower threshold might be omitted."
                                                                  + "  (Default: "+threshold   +")", 0)
    .put("-n  <neighbrs>",'i',"Number of neighbour pixels (2D: 4 or 8, 3D: 6, 18 or 26)."
                                                                  + "  (Default: "+neighbours  +")")
    .put("-c",'b',"Make color labels (instead of gray level labels)?"
                                                                  + "  (Default: '"+colorLabels+"')")
    .put("-d", 'b',"Display images?"                              + "  (Default: '"+display+"')")
    .put("-v", 'b',"Verbose?"                                     + "  (Default: '"+verbose+"')")
    );

    // The args entries come in the same order as the put calls above, so every added or reordered
    // option must be matched here.
    int n = 0; // count command line parameters
    if (args[n  ] != null) inputPath   =         (String)  args[n  ];
    if (inputPath != null) inputPath = inputPath.replace('\\','/');
    if (args[++n] != null) outputPath  =         (String)  args[n  ];
    if (outputPath != null) outputPath = outputPath.replace('\\','/');
    if (args[++n] != null) preamble     =        (String)  args[n  ];
    // Boolean switches flip their default when present.
    if (args[++n] != null) relative    = !relative;
    if (args[++n] != null) volume      = !volume;
    // The 3D default of 6 neighbours is set before -n is read, so an explicit -n still overrides
    // it.
    if (volume) neighbours = 6;
    if (args[++n] != null) {
      threshold = true;
      int thres[] = (int[])args[n];
      // Two values give the lower and upper threshold. A single value gives the range 0 to that
      // value.
      if (thres.length > 1) {
        lowThres  = thres[0];
        highThres = thres[1];
      } else if (thres.length > 0) {
        lowThres  = 0;
        highThres = thres[0];
      }
    }
    if (args[++n] != null) neighbours  = (Integer)args[n  ];
    if (args[++n] != null) colorLabels = !colorLabels;
    if (args[++n] != null) display     = !display;
    if (args[++n] != null) verbose     = !verbose;

    String[] files = xList.listFiles(inputPath, new xLabeln_ImageFileFilter(), false);

    long timer = System.currentTimeMillis();
    if (verbose) System.out.println("Start at "+Calendar.getInstance().getTime());
    // apply processing
    if (!volume) for (int f = 0; f < files.length; ++f) {
      files[f] = files[f].replace('\\','/');
      if (verbose) System.out.println("input image: "+files[f]);
      String inDir    = "";
      String file     = files[f];
      if (files[f].indexOf('/') >= 0) {
        inDir   = files[f].substring( 0, files[f].lastIndexOf('/')+1);
        file    = files[f].substring(    files[f].lastIndexOf('/')+1);
      }
      String outFile = null;
      // When the output is relative and no output path is given, the output file is written next
      // to the input with the preamble added to its name.
      if (outputPath == null && relative) outputPath = "";
      if (outputPath != null) {
        if (relative) outFile = inDir+outputPath+"/"+preamble+file;
        else          outFile =                     outputPath+"/"+preamble+file;
        // Doubled slashes are collapsed one at a time until none remain, so "a//b" becomes "a/b".
        while (outFile.indexOf("//") >= 0) outFile
          = outFile.substring(0, outFile.indexOf("//"))
            +outFile.substring(  outFile.indexOf("//")+1);
        if (verbose) System.out.println("output image: "+outFile);
      }
      if (verbose) System.out.println("read image "+files[f]);
      int img_data[][] = xImageVolIO.readIma(files[f]);
      int width = img_data[1][0];
      int height = img_data[1][1];
      if (display) {
        int img_min = img_data[2][0];
        int img_max = img_data[2][1];
        if (img_max == 1) xDisplay.DispIma   (width, height, img_data[0], "original image",
                                                   false, 2);
        else              xDisplay.DispRgbIma(width, height, img_data[0], "original image",
                                                   false);
      }
      if (verbose) System.out.println("prepare 2D mask");
      // Thresholding writes either 0xff or 0 into every pixel. All foreground then has one value,
      // and the labeling gives plain connected components. Without -t, regions are split by gray
      // value instead.
      if (threshold) {
        for (int i = 0; i < img_data[0].length; i++) {
          if (lowThres <= img_data[0][i] && img_data[0][i] <= highThres) img_data[0][i] = 0xff;
          else img_data[0][i] = 0;
        }
      }
      if (verbose) System.out.println("label 2D mask");
      int result[][] = xLabeln.bwLabeln(width, height, img_data[0], neighbours);
      int label[] = result[0];
      int max     = result[1][0];
      if (colorLabels) {
        if (verbose) System.out.println("color labels");
        label = xRandomRGB.colorizeLabels(label,(new Date()).getTime(), true, 0., 0.);
      }
      if (display) {
        if (colorLabels) xDisplay.DispRgbIma(width, height, label, "labeled image",
                                                   false);
        else             xDisplay.DispIma   (width, height, label, "labeled image",
                                                   false, 2);
      }
      if (outFile != null) {
        if (verbose) System.out.println("write image file to "+outFile);
        // Labels are written in 8 bits only while the largest label is below 256. Otherwise 16
        // bits are used.
        if (colorLabels)  xImageVolIO.writeRgbIma            (outFile, label, width, height);
        else if (max<256) xImageVolIO.writeIma               (outFile, label, width, height);
        else              xImageVolIO.writeIma16             (outFile, label, width, height);
      }
    } else {
      // A trailing slash is added so the input is treated as a directory. Doubled slashes are then
      // collapsed.
      String inVolume  = inputPath+"/";
      while (inVolume.indexOf("//") >= 0) inVolume
        = inVolume.substring(0, inVolume.indexOf("//"))
         +inVolume.substring(  inVolume.indexOf("//")+1);
      if (verbose) System.out.println("input path: "+inVolume);
      String outVolume = null;
      if (relative) {
        if (outputPath == null) outVolume = inVolume+"/";
        else                    outVolume = inVolume+"/"+outputPath+"/";
      } else {
        if (outputPath != null) outVolume =              outputPath+"/";
      }
      if (outVolume != null) while (outVolume.indexOf("//") >= 0) outVolume
        = outVolume.substring(0, outVolume.indexOf("//"))
         +outVolume.substring(   outVolume.indexOf("//")+1);
      if (verbose) System.out.println("output path: "+outVolume);
      // read volume
      if (verbose) System.out.println("read volume "+inVolume);
      Object[] featureVol = xImageVolIO.readVol(inVolume, 'i', false);
      int width  = ((Integer)featureVol[0]).intValue();
      int height = ((Integer)featureVol[1]).intValue();
      int depth  = ((Integer)featureVol[2]).intValue();
      int data_fracDig = 8;
      int data_digits  = 1;
      // Two layouts of the returned header are handled. They differ in where the two digit fields
      // are stored.
      if (featureVol.length >= 10) {
        data_fracDig = ((Integer)featureVol[10]).intValue();
        data_digits  = ((Integer)featureVol[11]).intValue();
      } else {
        data_fracDig = ((Integer)featureVol[7]).intValue();
        data_digits  = ((Integer)featureVol[8]).intValue();
      }
      int feature[] = (int[])featureVol[3];
      // Volume display and labeling both expect a flat array of width*height*depth voxels.
      if (display) xDisplay.DispVol(width, height, depth, 1024, 1024, 2, feature,
                                    "original volume", false, 2);
      if (verbose) System.out.println("prepare 3D mask");
      if (threshold) {
        for (int i = 0; i < feature.length; i++) {
          if (lowThres <= feature[i] && feature[i] <= highThres) feature[i] = 0xff;
          else feature[i] = 0;
        }
      }
      if (verbose) System.out.println("label 3D mask");
      // Labeling uses the int overload, so without -t the volume is split by value.
      int results[][] = bwLabeln(width, height, depth, feature, neighbours);
      int label[] = results[0];
      int max     = results[1][0];
      if (colorLabels) {
        if (verbose) System.out.println("color labels");
      label = xRandomRGB.colorizeLabels(label, (new Date()).getTime(), true, 0., 0.);
      }
      if (display) {
        if (colorLabels) xDisplay.DispRgbVol(width, height, depth, 1024, 1024, 2, label,
                                                 "labeled volume",     false );
        else             xDisplay.DispVol   (width, height, depth, 1024, 1024, 2, label,
                                                 "labeled volume",     false,        2);
      }
      if (outVolume != null) {
        if (verbose) System.out.println("write image volume to "+outVolume);
        if (colorLabels  ) xImageVolIO.writeVolRGB(outVolume,preamble,label, new int[] {width, height, depth},
                                                         null);
        else               xImageVolIO.writeVol   (outVolume,preamble,
                                                         false,max>=256,label, new int[] {width, height, depth}, null);
      }
    }
    if (verbose) {
      System.out.println("Finished at "+Calendar.getInstance().getTime());
      System.out.println("total processing time: "+xTimer.calcDHMS(System.currentTimeMillis() - timer));
    }
  }

  /**
   * Do binary labeling of valued 2D input without neighbourhoods.
   *
   * @param width   width  of 2D mask
   * @param height  height of 2D mask
   * @param mask    mask in raster format, foreground pixels are true.
   * @return int[][] with first element being raster array of labels and the second
   *         element being the maximum label index
   */
  public static int[][] bwLabeln(int width, int height, boolean mask[]) {

    // Pixels are not grown one by one here. The mask is traced into contours and each closed
    // outline is filled by scanlines.
    xContour2D contour = new xContour2D(width, height,  mask);
               contour.toContour();

    int conture[][][] = contour.getCont();
    // posneg separates outer outlines (true) from hole outlines (false).
    boolean posneg[]  = xContour2D.posneg(conture);

    int img_len = mask.length;

    int label  [] = new int [img_len];

    int labNum = 0;
    // Each outer contour receives the next label, starting at 1. Label 0 stays background.
    for (int c = 0; c < conture.length; c++) if (posneg[c]) {
      labNum++;
      xContour2D contourObject = new xContour2D(conture[c]);
      contourObject.kont2nxpx("y", height);
      for (int y = 0; y < height; y++)
        for (int i = 0; i < contourObject.nxpnt[y]; i++) {
          // The span ends are clamped to the image, because a contour's span can reach one pixel
          // past the border. Without the clamp the fill would index outside the row.
          if (contourObject.nx[y][i] < 0) contourObject.nx[y][i] = 0;
          if (contourObject.px[y][i]>=width) contourObject.px[y][i] = width-1;
          for (int x = contourObject.nx[y][i]; x <= contourObject.px[y][i]; x++) {
            label[x + y*width] = labNum;
          }
        }
    }
    // Add all negative contur areas as 0 (no label)
    for (int c = 0; c < conture.length; c++) if (!posneg[c]) {
      xContour2D contourObject = new xContour2D(conture[c]);
      contourObject.kont2nxpx("x", height);
      for (int y = 0; y < height; y++)
        for (int i = 0; i < contourObject.nxpnt[y]; i++) {
          // In hole spans px and nx are used the other way round (px is the start, nx the end),
          // and they are clamped in that reversed order.
          if (contourObject.px[y][i] < 0) contourObject.px[y][i] = 0;
          if (contourObject.nx[y][i]>=width) contourObject.nx[y][i] = width-1;
          for (int x = contourObject.px[y][i]; x <= contourObject.nx[y][i]; x++) {
            label[x + y*width] = 0;
          }
        }
    }

    // labNum counts the outer contours, and it is also the largest label written.
    return new int[][] { label, {labNum} };
  }

  /**
   * Do binary labeling of 2D image mask data.
   *
   * @param mask       1D array of 2D mask data
   * @param neighbours number of n-neighbours 4 or 8
   * @return 1st result is the labeled input data and 2nd result is the maximum label value.
   */
  public static int[][] bwLabeln(int width, int height, boolean mask[], int neighbours) {

    int img_len = mask.length;

    int label  [] = new int [img_len];
    int labelNum  = 0;

    // Raster scan: every pixel that is in the mask but has no label yet seeds a new region. Labels
    // come out in order of each region's first pixel, starting at 1.
    for (int i = 0; i < width*height; i++) {

      // The label[i] == 0 test stops a pixel that is already in an earlier region from being grown
      // again. Without it, every pixel of a region would create a new label.
      if (mask[i] && label[i] == 0) {
        labelNum++;
        int region[] = reggro2D(width, height, i, neighbours, mask);
        for (int r = 0; r < region.length; r++) {
          label[region[r]] = labelNum;
        }
      }
    }

    return new int[][] { label, {labelNum} };
  }

  /**
   * Do binary labeling of valued 2D image data.
   *
   * @param data       1D array of 2D image data
   * @param neighbours number of n-neighbours 4 or 8
   * @return 1st result is the labeled input data and 2nd result is the maximum label value.
   */
  public static int[][] bwLabeln(int width, int height, int data[], int neighbours) {

    int img_len = data.length;

    int label  [] = new int [img_len];
    int labelNum  = 0;

    for (int i = 0; i < width*height; i++) {

      // With the seed value used as both thresholds, a region is a connected set of equal values.
      // Two touching non-zero regions with different values therefore get different labels.
      if (data[i] != 0 && label[i] == 0) {
        labelNum++;
        // The grow runs with the seed value as both lower and upper threshold.
        int region[] = reggro2D(width, height, i, neighbours, data[i], data[i], data);
        for (int r = 0; r < region.length; r++) {
          label[region[r]] = labelNum;
        }
      }
    }

    return new int[][] { label, {labelNum} };
  }

  /**
   * Do binary labeling of 3D image mask data.
   *
   * @param mask       1D array of 3D mask data
   * @param neighbours number of n-neighbours 6, 18 or 26
   * @return 1st result is the labeled input data and 2nd result is the maximum label value.
   */
  public static int[][] bwLabeln(int width, int height, int depth, boolean mask[], int neighbours) {

    int img_len = mask.length;

    int label  [] = new int [img_len];
    int labelNum  = 0;

    for (int i = 0; i < width*height*depth; i++) {

      if (mask[i] && label[i] == 0) {
        labelNum++;
        int region[] = reggro3D(width, height, depth, i, neighbours, mask);
        for (int r = 0; r < region.length; r++) {
          label[region[r]] = labelNum;
        }
      }
    }

    return new int[][] { label, {labelNum} };
  }

  /**
   * Do binary labeling of valued 3D image data.
   *
   * @param data       1D array of 3D image data
   * @param neighbours number of n-neighbours 6, 18 or 26
   * @return 1st result is the labeled input data and 2nd result is the maximum label value.
   */
  public static int[][] bwLabeln(int width, int height, int depth, int data[], int neighbours) {

    int img_len = data.length;

    int label  [] = new int [img_len];
    int labelNum  = 0;

    for (int i = 0; i < width*height*depth; i++) {

      // Only zero is treated as background. Every other value is grown with itself as both
      // thresholds.
      if (data[i] != 0 && label[i] == 0) {
        labelNum++;
        int region[] = reggro3D(width, height, depth, i, neighbours, data[i], data[i], data);
        for (int r = 0; r < region.length; r++) {
          label[region[r]] = labelNum;
        }
      }
    }

    return new int[][] { label, {labelNum} };
  }

  /**
   * Do binary labeling of valued 3D image data.
   *
   * @param data       1D array of 3D image data
   * @param neighbours number of n-neighbours 6, 18 or 26
   * @param background background value to be ignored
   * @return 1st result is the labeled input data and 2nd result is the maximum label value.
   */
  public static int[][] bwLabeln(int width, int height, int depth, int data[], int neighbours ,int background) {

    int img_len = data.length;

    int label  [] = new int [img_len];
    int labelNum  = 0;

    for (int i = 0; i < width*height*depth; i++) {

      // Any value other than 'background' seeds a region, so zero can be foreground here.
      if (data[i] != background && label[i] == 0) {
        labelNum++;
        int region[] = reggro3D(width, height, depth, i, neighbours, data[i], data[i], data);
        for (int r = 0; r < region.length; r++) {
          label[region[r]] = labelNum;
        }
      }
    }

    return new int[][] { label, {labelNum} };
  }

  /**
   * Do binary labeling of 3D image mask data and return buffered result only.
   *
   * @param mask       1D array of 3D mask data
   * @param neighbours number of n-neighbours 6, 18 or 26
   * @return list of regions, each as an index array
   */
  public static int[][] bwLabelnBuf(int width, int height, int depth, boolean mask[], int neighbours) {

    int img_len = mask.length;

    // label only tracks which voxels are already taken. Its contents are not returned.
    int label  [] = new int [img_len];
    Vector labels = new Vector();     // list of the different labels
    int labelNum  = 0;

    for (int i = 0; i < width*height*depth; i++) {

      if (mask[i] && label[i] == 0) {
        int region[] = reggro3D(width, height, depth, i, neighbours, mask);
        for (int r = 0; r < region.length; r++) {
          label[region[r]] = labelNum+1;
        }
        // The region appended at list position k carries label k+1, so regions[l] always matches
        // label l+1.
        labels.add(labelNum++, region);
      }
    }

    int regions[][] = new int[labels.size()][];
    for (int l = 0; l < labels.size(); l++)  regions[l] = (int[])labels.get(l);

    return regions;
  }

  /**
   * Do binary labeling of slice-wise 3D image mask data and return buffered result only.
   *
   * @param mask       array of slices of 3D mask data
   * @param neighbours number of n-neighbours 6, 18 or 26
   * @return list of regions, each as an array of {slice index, slice number}
   */
  public static int[][][] bwLabelnBuf(int width, int height, int depth, boolean mask[][], int neighbours) {

    // This assumes every slice has the same length as slice 0.
    int label  [][] = new int [mask.length][mask[0].length];
    Vector labels = new Vector();     // list of the different labels
    int labelNum  = 0;

    for (int d = 0; d < depth; d++)
    for (int i = 0; i < width*height; i++) {

      if (mask[d][i] && label[d][i] == 0) {
        // The seed is passed as {index in slice, slice number}, and each region entry has the same
        // layout.
        int region[][] = reggro3D(width, height, depth, new int[]{i,d}, neighbours, mask);
        for (int r = 0; r < region.length; r++) {
          // An entry is {index, slice}, so it is stored as label[slice][index].
          label[region[r][1]][region[r][0]] = labelNum+1;
        }
        labels.add(labelNum++, region);
      }
    }

    int regions[][][] = new int[labels.size()][][];
    for (int l = 0; l < labels.size(); l++)  regions[l] = (int[][])labels.get(l);

    return regions;
  }

  /**
   * Do binary labeling of valued 3D image data and return buffered result only.
   *
   * @param data       1D array of 3D image data
   * @param neighbours number of n-neighbours 6, 18 or 26
   * @return list of regions, each as an index array
   */
  public static int[][] bwLabelnBuf(int width, int height, int depth, int data[], int neighbours) {

    int img_len = data.length;

    int label  [] = new int [img_len];
    Vector labels = new Vector();     // list of the different labels
    int labelNum  = 0;

    for (int i = 0; i < width*height*depth; i++) {

      if (data[i] != 0 && label[i] == 0) {
        int region[] = reggro3D(width, height, depth, i, neighbours, data[i], data[i], data);
        for (int r = 0; r < region.length; r++) {
          label[region[r]] = labelNum+1;
        }
        labels.add(labelNum++, region);
      }
    }

    int regions[][] = new int[labels.size()][];
    for (int l = 0; l < labels.size(); l++)  regions[l] = (int[])labels.get(l);

    return regions;
  }

  /**
   * Do binary labeling of valued slice-wise 3D image data and return buffered result only.
   *
   * @param image      array of slices of 3D image data
   * @param neighbours number of n-neighbours 6, 18 or 26
   * @return list of regions, each as an array of {slice index, slice number}
   */
  public static int[][][] bwLabelnBuf(int width, int height, int depth, int image[][], int neighbours) {

    int label  [][] = new int [image.length][image[0].length];
    Vector labels = new Vector();     // list of the different labels
    int labelNum  = 0;

    for (int d = 0; d < depth; d++)
    for (int i = 0; i < width*height; i++) {

      // Zero is background. Each other value grows over its equal-valued neighbours.
      if (image[d][i] != 0 && label[d][i] == 0) {
        int region[][] = reggro3D(width, height, depth, new int[]{i,d}, neighbours,
                                                        image[d][i], image[d][i], image);
        for (int r = 0; r < region.length; r++) {
          label[region[r][1]][region[r][0]] = labelNum+1;
        }
        labels.add(labelNum++, region);
      }
    }

    int regions[][][] = new int[labels.size()][][];
    for (int l = 0; l < labels.size(); l++)  regions[l] = (int[][])labels.get(l);

    return regions;
  }

  /**
   * Do binary labeling of valued 3D image data and return buffered result only.
   *
   * @param data       1D array of 3D image data
   * @param neighbours number of n-neighbours 6, 18 or 26
   * @param background background value to be ignored
   * @return list of regions, each as an index array
   */
  public static int[][] bwLabelnBuf(int width, int height, int depth, int data[], int neighbours, int background) {

    int img_len = data.length;

    int label  [] = new int [img_len];
    Vector labels = new Vector();     // list of the different labels
    int labelNum  = 0;

    for (int i = 0; i < width*height*depth; i++) {

      // Only 'background' is skipped, and the value is compared exactly.
      if (data[i] != background && label[i] == 0) {
        int region[] = reggro3D(width, height, depth, i, neighbours, data[i], data[i], data);
        for (int r = 0; r < region.length; r++) {
          label[region[r]] = labelNum+1;
        }
        labels.add(labelNum++, region);
      }
    }

    int regions[][] = new int[labels.size()][];
    for (int l = 0; l < labels.size(); l++)  regions[l] = (int[])labels.get(l);

    return regions;
  }

  /**
   * Do binary labeling of 2D image mask data and return buffered result only.
   *
   * @param mask       1D array of 2D mask data
   * @param neighbours number of n-neighbours, either 4 or 8
   * @return list of regions, each as an index array
   */
  public static int[][] bwLabelnBuf(int width, int height, boolean mask[], int neighbours) {

    int img_len = mask.length;

    int label  [] = new int [img_len];
    Vector labels = new Vector();     // list of the different labels
    int labelNum  = 0;

    for (int i = 0; i < width*height; i++) {

      if (mask[i] && label[i] == 0) {
        int region[] = reggro2D(width, height, i, neighbours, mask);
        for (int r = 0; r < region.length; r++) {
          label[region[r]] = labelNum+1;
        }
        labels.add(labelNum++, region);
      }
    }

    int regions[][] = new int[labels.size()][];
    for (int l = 0; l < labels.size(); l++)  regions[l] = (int[])labels.get(l);

    return regions;
  }

  /**
   * Do binary labeling of valued 2D image data and return buffered result only.
   *
   * @param data       1D array of 2D image data
   * @param neighbours number of n-neighbours, either 4 or 8
   * @return list of regions, each as an index array
   */
  public static int[][] bwLabelnBuf(int width, int height, int data[], int neighbours) {

    int img_len = data.length;

    int label  [] = new int [img_len];
    Vector labels = new Vector();     // list of the different labels
    int labelNum  = 0;

    for (int i = 0; i < width*height; i++) {

      if (data[i] != 0 && label[i] == 0) {
        int region[] = reggro2D(width, height, i, neighbours, data[i], data[i], data);
        for (int r = 0; r < region.length; r++) {
          label[region[r]] = labelNum+1;
        }
        labels.add(labelNum++, region);
      }
    }

    int regions[][] = new int[labels.size()][];
    for (int l = 0; l < labels.size(); l++)  regions[l] = (int[])labels.get(l);

    return regions;
  }

  /**
   * Do binary labeling of valued 2D image data and return buffered result only.
   *
   * @param data       1D array of 2D image data
   * @param neighbours number of n-neighbours, either 4 or 8
   * @param background background value to be ignored
   * @return list of regions, each as an index array
   */
  public static int[][] bwLabelnBuf(int width, int height, int data[], int neighbours, int background) {

    int img_len = data.length;

    int label  [] = new int [img_len];
    Vector labels = new Vector();     // list of the different labels
    int labelNum  = 0;

    for (int i = 0; i < width*height; i++) {

      // Pixels equal to 'background' are skipped. Any other value, including 0, starts a region.
      if (data[i] != background && label[i] == 0) {
        int region[] = reggro2D(width, height, i, neighbours, data[i], data[i], data);
        for (int r = 0; r < region.length; r++) {
          label[region[r]] = labelNum+1;
        }
        labels.add(labelNum++, region);
      }
    }

    int regions[][] = new int[labels.size()][];
    for (int l = 0; l < labels.size(); l++)  regions[l] = (int[])labels.get(l);

    return regions;
  }

  /**
   * Get gravity points of 2D labeled data.
   *
   * @param width        width of 2D label data
   * @param height       height of 2D label data
   * @param scale_width  output width of point
   * @param scale_height output height of point
   * @param label        1D labeledarray
   * @return coordinate points
   */
  public static double[][] gravityPoints(int width, int height, double scale_width, double scale_height,
                                         int label  []) {

    // The number of centres equals the largest positive label, not the count of distinct labels.
    // Zero and negative labels are ignored.
    int labelNum = 0;
    for (int i = 0; i < width*height; i++) {
      if (label[i] > 0) labelNum = Math.max(label[i],labelNum);
    }

    double centre[][] = new double[labelNum][2];
    boolean label_exist[] = new boolean[labelNum];
    int pixel_count  [] = new int    [labelNum];

    int i = 0;
    for (int y = 0; y < height; y++)
    for (int x = 0; x < width;  x++, i++) {
      // l is the zero-based slot for label l+1. Pixels with label 0 map to -1 and are skipped.
      int l = label[i]-1;
      if (l >= 0) {
        centre[l][0] += x;
        centre[l][1] += y;
        label_exist [l] = true;
        pixel_count [l]++;
      }
    }

    for (int l = 0; l < labelNum; l++) {
      // A label below the maximum that never occurs has a pixel count of 0. Its centre becomes
      // 0.0/0, which is NaN in double arithmetic.
      if (!label_exist[l]) System.out.println("Warning gravityPoints: label "+l+" does not exist in integer mask");
      // The centre is the mean coordinate times the scale. For example, pixels at x = 2 and x = 4
      // with scale_width 0.5 give 0.5 * 6 / 2 = 1.5.
      centre[l][0] = scale_width *centre[l][0]/pixel_count[l];
      centre[l][1] = scale_height*centre[l][1]/pixel_count[l];
    }

    return centre;
  }

  /**
   * Get gravity points of 3D labeled data.
   *
   * @param width         width of 3D label data
   * @param height        height of 3D label data
   * @param depth         depth of 3D label data
   * @param scale_width   output width of point
   * @param scale_height  output height of point
   * @param scale_depth   output depth of point
   * @param label         1D labeled array
   * @return coordinate points
   */
  public static double[][] gravityPoints(int width, int height, int depth, double scale_width, double scale_height, double scale_depth,
                                         int label  []) {

    int labelNum = 0;
    for (int i = 0; i < width*height*depth; i++) {
      if (label[i] > 0) labelNum = Math.max(label[i],labelNum);
    }

    double centre[][] = new double[labelNum][3];
    boolean label_exist[] = new boolean[labelNum];
    int pixel_count  [] = new int    [labelNum];

    int i = 0;
    for (int z = 0; z < depth; z++)
    for (int y = 0; y < height; y++)
    for (int x = 0; x < width;  x++, i++) {
      int l = label[i]-1;
      if (l >= 0) {
        centre[l][0] += x;
        centre[l][1] += y;
        centre[l][2] += z;
        pixel_count [l]++;
        label_exist [l] = true;
      }
    }

    for (int l = 0; l < labelNum; l++) {
      if (!label_exist[l]) System.out.println("Warning gravityPoints: label "+l+" does not exist in integer mask");
      centre[l][0] = scale_width *centre[l][0]/pixel_count[l];
      centre[l][1] = scale_height*centre[l][1]/pixel_count[l];
      centre[l][2] = scale_depth *centre[l][2]/pixel_count[l];
    }

    return centre;
  }

  /**
   * Get gravity points of 2D labeled data.
   *
   * @param width        width of 2D label data
   * @param height       height of 2D label data
   * @param scale_width  output width of point
   * @param scale_height output height of point
   * @param label        1D labeledarray
   * @param bounds       output: bounds[0] receives per label the flags of touched image borders
   * @return coordinate points
   */
  public static double[][] gravityPoints(int width, int height, double scale_width, double scale_height,
                                         int label  [], byte bounds[][]) {

    int labelNum = 0;
    for (int i = 0; i < width*height; i++) {
      if (label[i] > 0) labelNum = Math.max(label[i],labelNum);
    }

    // Any previous content of bounds[0] is replaced by a fresh array with one byte per label.
    bounds[0] = new byte[labelNum];

    double centre[][] = new double[labelNum][2];
    boolean label_exist[] = new boolean[labelNum];
    int pixel_count  [] = new int    [labelNum];

    int i = 0;
    for (int y = 0; y < height; y++)
    for (int x = 0; x < width;  x++, i++) {
      int l = label[i]-1;
      if (l >= 0) {
        // Border flags, one per side: 1 for left (x=0), 2 for right, 4 for top (y=0) and 8 for
        // bottom. A label touching the left and bottom edges gets 9.
        if (x == 0)        bounds[0][l] |= 1;
        if (x == width-1)  bounds[0][l] |= 2;
        if (y == 0)        bounds[0][l] |= 4;
        if (y == height-1) bounds[0][l] |= 8;

        centre[l][0] += x;
        centre[l][1] += y;
        label_exist [l] = true;
        pixel_count [l]++;
      }
    }

    for (int l = 0; l < labelNum; l++) {
      if (!label_exist[l]) System.out.println("Warning gravityPoints: label "+l+" does not exist in integer mask");
      centre[l][0] = scale_width *centre[l][0]/pixel_count[l];
      centre[l][1] = scale_height*centre[l][1]/pixel_count[l];
    }

    return centre;
  }

  /**
   * Get gravity points of 3D labeled data.
   *
   * @param width         width of 3D label data
   * @param height        height of 3D label data
   * @param depth         depth of 3D label data
   * @param scale_width   output width of point
   * @param scale_height  output height of point
   * @param scale_depth   output depth of point
   * @param label         1D labeled array
   * @param bounds        output: bounds[0] receives per label the flags of touched volume borders
   * @return coordinate points
   */
  public static double[][] gravityPoints(int width, int height, int depth, double scale_width, double scale_height, double scale_depth,
                                         int label  [], byte bounds[][]) {

    int labelNum = 0;
    for (int i = 0; i < width*height*depth; i++) {
      if (label[i] > 0) labelNum = Math.max(label[i],labelNum);
    }

    bounds[0] = new byte[labelNum];

    double centre[][] = new double[labelNum][3];
    boolean label_exist[] = new boolean[labelNum];
    int pixel_count  [] = new int    [labelNum];

    int i = 0;
    for (int z = 0; z < depth; z++)
    for (int y = 0; y < height; y++)
    for (int x = 0; x < width;  x++, i++) {
      int l = label[i]-1;
      if (l >= 0) {
        // The 3D border flags add 16 for the first slice and 32 for the last slice. A label
        // touching all six faces gets 63.
        if (x == 0)        bounds[0][l] |= 1;
        if (x == width-1)  bounds[0][l] |= 2;
        if (y == 0)        bounds[0][l] |= 4;
        if (y == height-1) bounds[0][l] |= 8;
        if (z == 0)        bounds[0][l] |= 16;
        if (z == depth-1)  bounds[0][l] |= 32;

        centre[l][0] += x;
        centre[l][1] += y;
        centre[l][2] += z;
        label_exist [l] = true;
        pixel_count [l]++;
      }
    }

    for (int l = 0; l < labelNum; l++) {
      if (!label_exist[l]) System.out.println("Warning gravityPoints: label "+l+" does not exist in integer mask");
      centre[l][0] = scale_width *centre[l][0]/pixel_count[l];
      centre[l][1] = scale_height*centre[l][1]/pixel_count[l];
      centre[l][2] = scale_depth *centre[l][2]/pixel_count[l];
    }

    return centre;
  }

  /**
   * Get gravity points of 2D mask data.
   *
   * @param width        width of 2D masko data
   * @param height       height of 2D mask data
   * @param mask         boolean array of mask values
   * @param neighbours   number of neighour pixels in gravity point calculation (4 or 8)
   * @return coordinate points as array[label][:]{x,y}
   */
  public static double[][] gravityPoints(int width, int height, boolean mask[], int neighbours) {

    int label  [] = new int    [mask.length];
    // l_pos is sized for the worst case of one region per pixel, and only the first l_num entries
    // are returned.
    double l_pos[][] = new double [mask.length][2];
    int l_num        = 0;

    for (int i = 0; i < width*height; i++) {

      if (mask[i] && label[i] == 0) {
        l_num++;
        int region[] = xRegGrow3D.reggro2D(width, height, i, neighbours, mask);
        int sum_x =0, sum_y=0;
        for (int r = 0; r < region.length; r++) {
          label[region[r]] = l_num;
          // The in-slice index splits into column (index % width) and row (index / width). For
          // example, with width 5, index 13 gives x = 3 and y = 2.
          sum_x += region[r] % width;
          sum_y += region[r] / width;
        }
        // The centre is the plain average of the region's coordinates. For example, pixels at
        // (0,0), (2,0) and (1,3) give (1.0, 1.0).
        l_pos[l_num-1][0] = ((double)sum_x)/((double)region.length);
        l_pos[l_num-1][1] = ((double)sum_y)/((double)region.length);
      }
    }
    double points[][] = new double[l_num][];
    // Only the rows that belong to found regions are copied. The row arrays are shared with l_pos.
    System.arraycopy(l_pos, 0, points, 0, l_num);

    return points;
  }

  /**
   * Get weighted gravity points of 2D mask data.
   *
   * @param width        width of 2D masko data
   * @param height       height of 2D mask data
   * @param scale_x      input x-pixel size in mm
   * @param scale_y      input y-pixel size in mm
   * @param mask         boolean array of mask values
   * @param neighbours   number of neighour pixels in gravity point calculation (4 or 8)
   * @return coordinate points as array[label][:]{x,y} in mm
   */
  public static double[][] gravityPoints(int width, int height, double scale_x, double scale_y,
                                         boolean mask[],  int neighbours) {

    int label  [] = new int    [mask.length];
    double l_pos[][] = new double [mask.length][2];
    int l_num        = 0;

    for (int i = 0; i < width*height; i++) {

      if (mask[i] && label[i] == 0) {
        l_num++;
        int region[] = xRegGrow3D.reggro2D(width, height, i, neighbours, mask);
        int sum_x =0, sum_y=0;
        for (int r = 0; r < region.length; r++) {
          label[region[r]] = l_num;
          sum_x += region[r] % width;
          sum_y += region[r] / width;
        }
        // The pixel sums are scaled into mm before the division, so the result is in mm.
        l_pos[l_num-1][0] = scale_x * sum_x / region.length;
        l_pos[l_num-1][1] = scale_y * sum_y / region.length;
      }
    }
    double points[][] = new double[l_num][];
    System.arraycopy(l_pos, 0, points, 0, l_num);

    return points;
  }

  /**
   * Get gravity points of 3D mask data.
   *
   * @param width        width of 3D mask data
   * @param height       height of 3D mask data
   * @param depth        depth of 3D mask data
   * @param mask         boolean array of mask values
   * @param neighbours   number of neighours in gravity point calculation (6, 18 or 26)
   * @return coordinate points as array[label][:]{x,y,z}
   */
  public static double[][] gravityPoints(int width, int height, int depth, boolean mask[], int neighbours) {

    int label  [] = new int    [mask.length];
    double l_pos[][] = new double [mask.length][3];
    int l_num        = 0;

    for (int i = 0; i < width*height*depth; i++) {

      if (mask[i] && label[i] == 0) {
        l_num++;
        int region[] = reggro3D(width, height, depth, i, neighbours, mask);
        int sum_x =0, sum_y=0, sum_z=0;
        for (int r = 0; r < region.length; r++) {
          label[region[r]] = l_num;
          sum_x += region[r] % width;
          // The row is taken modulo height, because the index also counts whole slices.
          sum_y += region[r] /width %height;
          sum_z += region[r] / (width*height);
        }
        l_pos[l_num-1][0] = ((double)sum_x)/((double)region.length);
        l_pos[l_num-1][1] = ((double)sum_y)/((double)region.length);
        l_pos[l_num-1][2] = ((double)sum_z)/((double)region.length);
      }
    }
    double points[][] = new double[l_num][];
    System.arraycopy(l_pos, 0, points, 0, l_num);

    return points;
  }

  /**
   * Get weighted gravity points of 3D mask data.
   *
   * @param width        width of 3D mask data
   * @param height       height of 3D mask data
   * @param depth        depth of 3D mask data
   * @param scale_x      input x-pixel size in mm
   * @param scale_y      input y-pixel size in mm
   * @param scale_z      input z-pixel size in mm
   * @param mask         boolean array of mask values
   * @param neighbours   number of neighours in gravity point calculation (6, 18 or 26)
   * @return coordinate points as array[label][:]{x,y,z} in mm
   */
  public static double[][] gravityPoints(int width, int height, int depth,
                                         double scale_x, double scale_y, double scale_z,
                                         boolean mask[], int neighbours) {

    // A boolean mark is enough here, because the label numbers are never returned. The list order
    // alone gives the region order.
    boolean label[]    = new boolean[mask.length];
    Vector  l_pos      = new Vector ();
    int l_num          = 0;

    for (int i = 0; i < width*height*depth; i++) {

      if (mask[i] && !label[i]) {
        l_num++;
        int region[] = reggro3D(width, height, depth, i, neighbours, mask);
        int sum_x =0, sum_y=0, sum_z=0;
        for (int r = 0; r < region.length; r++) {
          label[region[r]] = true;
          sum_x += region[r] % width;
          sum_y += region[r] /width %height;
          sum_z += region[r] / (width*height);
        }
        double x = scale_x  * sum_x / region.length;
        double y = scale_y  * sum_y / region.length;
        double z = scale_z  * sum_z / region.length;
        l_pos.add(new double[] {x,y,z});
      }
    }
    double points[][] = new double[l_pos.size()][];
    for (int l = 0; l < l_pos.size(); l++) points[l] = (double[])l_pos.get(l);

    return points;
  }

  /**
   * Get weighted gravity points of 3D mask data; the mask is cleared while processing.
   *
   * @param width        width of 3D mask data
   * @param height       height of 3D mask data
   * @param depth        depth of 3D mask data
   * @param scale_x      input x-pixel size in mm
   * @param scale_y      input y-pixel size in mm
   * @param scale_z      input z-pixel size in mm
   * @param mask         boolean array of mask values
   * @param neighbours   number of neighours in gravity point calculation (6, 18 or 26)
   * @return coordinate points as array[label][:]{x,y,z} in mm
   */
  public static double[][] gravityPoints2(int width, int height, int depth,
                                          double scale_x, double scale_y, double scale_z,
                                          boolean mask[], int neighbours) {

    // label is the caller's mask array itself, not a copy. Every region is cleared from the mask
    // as it is measured, so the caller's mask is all false on return.
    boolean label[]    = mask;
    Vector  l_pos      = new Vector ();
    int l_num          = 0;

    for (int i = 0; i < width*height*depth; i++) {

      // No separate visited array is needed, because cleared voxels no longer pass this test. Each
      // region is therefore measured once.
      if (mask[i]) {
        l_num++;
        int region[] = reggro3D(width, height, depth, i, neighbours, mask);
        int sum_x =0, sum_y=0, sum_z=0;
        for (int r = 0; r < region.length; r++) {
          // The clearing happens only after reggro3D has returned the whole region. That call
          // still sees the full region in the mask.
          label[region[r]] = false;
          sum_x += region[r] % width;
          sum_y += region[r] /width %height;
          sum_z += region[r] / (width*height);
        }
        double x = scale_x  * sum_x / region.length;
        double y = scale_y  * sum_y / region.length;
        double z = scale_z  * sum_z / region.length;
        l_pos.add(new double[] {x,y,z});
      }
    }
    double points[][] = new double[l_pos.size()][];
    for (int l = 0; l < l_pos.size(); l++) points[l] = (double[])l_pos.get(l);

    return points;
  }

  /**
   * Get region by region growing
   *
   * @param width       width  of 2D input mask
   * @param height      height of 2D input mask
   * @param seed_index  seed pixel index
   * @param neighbours  number of neighbours (4 or 8)
   * @param mask        2D input mask
   * @return            region as index vector
   */
  public static int[] reggro2D(int width, int height, int seed_index, int neighbours, boolean mask[]) {

    // A seed outside the mask yields an empty region, not an error.
    if (!mask[seed_index]) return new int[0];

    Object[] neighbourIndexing
    = createNeighbours(width, height, neighbours);

    int[] offset = (int[])neighbourIndexing[0];
    int[] x      = (int[])neighbourIndexing[1];
    int[] y      = (int[])neighbourIndexing[2];

    // The stack is depth-first: pixels are popped from the top. The order of the region indices
    // therefore follows the traversal, not the raster order.
    int[] stack = new int[width*height];
    stack[0]    = seed_index;
    int stack_i = 1;

    // The region list starts with the seed, so a non-empty result always contains seed_index
    // first.
    int[] object = new int[width*height];
    object [0]   = seed_index;
    int object_l = 1;

    boolean visited []   = new boolean [mask.length];
    visited[seed_index]  = true;

    while (stack_i > 0) {
      int current = stack[stack_i-1];
      stack_i--;

      for (int i = 0; i < offset.length; i++) {
        int  o  = current + offset[i];
        // The coordinates are rebuilt from the current index rather than taken from the offset
        // alone. Without this, a step to the left from column 0 would wrap to the last column of
        // the row above and still pass the array bounds.
        int x_i = current % width  + x[i];
        int y_i = current / width  + y[i];

        if (0            <= x_i && x_i < width &&
            0            <= y_i && y_i < height) {

          // A pixel is pushed only on its first visit and only if it is in the mask. Because of
          // this each pixel enters the stack and the region at most once, and the grow always
          // terminates.
          if ( !(visited[o])  &&  mask[o]) {
            stack[stack_i++] = o;
            // The stack is doubled as soon as it is full, so the next push always has room. Each
            // pixel is pushed at most once, so the stack never holds more than the image has
            // pixels.
            if (stack_i >= stack.length) {
              int big_stack[] = new int[2*stack.length];
              System.arraycopy(stack, 0, big_stack, 0, stack.length);
              stack = big_stack;
              System.gc();
            }
            object[object_l++] = o;
            if (object_l >= object.length) {
              int big_object[] = new int[2*object.length];
              System.arraycopy(object, 0, big_object, 0, object.length);
              object = big_object;
              System.gc();
            }
          }
          // The pixel is marked visited even when it lies outside the mask, so each rejected pixel
          // is tested only once.
          visited[o]=true;
        }
      }
    }

    int[] region = new int[object_l];
    System.arraycopy(object, 0, region, 0 ,object_l);

    return region;
  }

  /**
   * Get region by region growing
   *
   * @param width       width  of 2D input image
   * @param height      height of 2D input image
   * @param seed_index  seed pixel index
   * @param neighbours  number of neighbours (4 or 8)
   * @param lthres      lower threshold of region values
   * @param hthres      upper threshold of region values
   * @param image       2D input image
   * @return            region as index vector
   */
  public static int[] reggro2D(int width, int height, int seed_index, int neighbours, int lthres, int hthres, int image[]) {

    // A seed whose value lies outside [lthres, hthres] yields an empty region. Both bounds are
    // inclusive.
    if (!(lthres <= image[seed_index] && image[seed_index] <= hthres)) return new int[0];

    Object[] neighbourIndexing
    = createNeighbours(width, height, neighbours);

    int[] offset = (int[])neighbourIndexing[0];
    int[] x      = (int[])neighbourIndexing[1];
    int[] y      = (int[])neighbourIndexing[2];

    int[] stack = new int[width*height];
    stack[0]    = seed_index;
    int stack_i = 1;

    int[] object = new int[width*height];
    object [0]   = seed_index;
    int object_l = 1;

    boolean visited []   = new boolean [image.length];
    visited[seed_index]  = true;

    while (stack_i > 0) {
      int current = stack[stack_i-1];
      stack_i--;
      for (int i = 0; i < offset.length; i++) {
        int  o  = current + offset[i];
        int x_i = current % width  + x[i];
        int y_i = current / width  + y[i];

        if (0            <= x_i && x_i < width &&
            0            <= y_i && y_i < height) {

          // Neighbours join the region when their value lies inside the inclusive range [lthres,
          // hthres]. The same visited rule as in the mask version keeps each pixel to a single
          // test.
          if ( !(visited[o])  && lthres <= image[o] && image[o] <= hthres) {
            stack[stack_i++] = o;
            if (stack_i >= stack.length) {
              int big_stack[] = new int[2*stack.length];
              System.arraycopy(stack, 0, big_stack, 0, stack.length);
              stack = big_stack;
              System.gc();
            }
            object[object_l++] = o;
            if (object_l >= object.length) {
              int big_object[] = new int[2*object.length];
              System.arraycopy(object, 0, big_object, 0, object.length);
              object = big_object;
              System.gc();
            }
          }
          visited[o]=true;
        }
      }
    }

    int[] region = new int[object_l];
    System.arraycopy(object, 0, region, 0 ,object_l);

    return region;
  }

  /**
   * Get region by region growing
   *
   * @param width       width  of 3D input mask
   * @param height      height of 3D input mask
   * @param depth       depth  of 3D input mask
   * @param seed_index  seed voxel index
   * @param neighbours  number of neighbours (6, 18 or 26)
   * @param mask        3D input mask
   * @return            region as index vector
   */
  public static int[] reggro3D(int width, int height, int depth, int seed_index, int neighbours, boolean mask[]) {

    if (!mask[seed_index]) return new int[0];

    Object[] neighbourIndexing
    = createNeighbours(width, height, depth, neighbours);

    int[] offset = (int[])neighbourIndexing[0];
    int[] x      = (int[])neighbourIndexing[1];
    int[] y      = (int[])neighbourIndexing[2];
    int[] z      = (int[])neighbourIndexing[3];

    // The buffers start at one slice's size (width*height) even for a volume. Larger regions
    // depend on the doubling below.
    int[] stack = new int[width*height];
    stack[0]    = seed_index;
    int stack_i = 1;

    int[] object = new int[width*height];
    object [0]   = seed_index;
    int object_l = 1;

    boolean visited []   = new boolean [mask.length];
    visited[seed_index]  = true;

    while (stack_i > 0) {
      int current = stack[stack_i-1];
      stack_i--;
      for (int i = 0; i < offset.length; i++) {
        int  o  = current + offset[i];
        int x_i = current % width  + x[i];
        // The row is taken modulo height because the index includes the slice. For example, with
        // width 4 and height 3, index 17 gives x = 1, y = 4 % 3 = 1 and z = 17 / 12 = 1.
        int y_i = current / width %height + y[i];
        int z_i = current / (width*height) + z[i];

        // All three coordinates are checked. This stops a step from wrapping across a row edge or
        // a slice edge.
        if (0            <= x_i && x_i < width  &&
            0            <= y_i && y_i < height &&
            0            <= z_i && z_i < depth) {
          if ( !(visited[o])  && mask[o]) {
            stack[stack_i++] = o;
            if (stack_i >= stack.length) {
              int big_stack[] = new int[2*stack.length];
              System.arraycopy(stack, 0, big_stack, 0, stack.length);
              stack = big_stack;
              System.gc();
            }
            object[object_l++] = o;
            if (object_l >= object.length) {
              int big_object[] = new int[2*object.length];
              System.arraycopy(object, 0, big_object, 0, object.length);
              object = big_object;
              System.gc();
            }
          }
          visited[o]=true;
        }
      }
    }

    int[] region = new int[object_l];
    System.arraycopy(object, 0, region, 0 ,object_l);

    return region;
  }

  /**
   * Get region by region growing
   *
   * @param width       width  of 3D input mask
   * @param height      height of 3D input mask
   * @param depth       depth  of 3D input mask
   * @param seed_index  seed voxel as {slice index, slice number}
   * @param neighbours  number of neighbours (6, 18 or 26)
   * @param mask        3D input mask as array of slices
   * @return            region as list of {slice index, slice number}
   */
  public static int[][] reggro3D(int width, int height, int depth, int seed_index[], int neighbours, boolean mask[][]) {

    // Seeds and results use {index within slice, slice number}, so the data is addressed as
    // mask[slice][index].
    if (!mask[seed_index[1]][seed_index[0]]) return new int[0][];

    Object[] neighbourIndexing
    = createNeighbours(width, height, depth, neighbours);

    int x[]      = (int[])neighbourIndexing[0];
    int y[]      = (int[])neighbourIndexing[1];
    int z[]      = (int[])neighbourIndexing[2];
    int zStack[] = (int[])neighbourIndexing[3];
    int[] offset = new int[x.length];
    for (int i = 0; i < x.length; i++) offset[i] = y[i]+z[i]*width;

    // These two stacks are parallel: entry k of x_stack holds the in-slice index and entry k of
    // z_stack holds the slice of the same pending voxel. Both must always be pushed and grown
    // together.
    int[] x_stack = new int[128];
    int[] z_stack = new int[128];
    x_stack[0]    = seed_index[0];
    z_stack[0]    = seed_index[1];
    int stack_i   = 1;

    int[][] object = new int[128][2];
    object [0][0]   = seed_index[0];
    object [0][1]   = seed_index[1];
    int object_l = 1;

    boolean visited [][] = new boolean [mask.length][mask[0].length];
    visited[seed_index[1]][seed_index[0]]  = true;

    while (stack_i > 0) {

      int current   = x_stack[stack_i-1];
      int current_z = z_stack[stack_i-1];
      stack_i--;

      for (int i = 0; i < offset.length; i++) {

        int  o  = current + offset[i];
        int x_i = current % width  + y[i];
        int y_i = current / width + z[i];
        int z_i = current_z + zStack[i];

        if (0            <= x_i && x_i < width  &&
            0            <= y_i && y_i < height &&
            0            <= z_i && z_i < depth) {

          if ( !(visited[z_i][o])  && mask[z_i][o]) {

            x_stack[stack_i  ] = o;
            z_stack[stack_i++] = z_i;

            object[object_l  ][0] = o;
            object[object_l++][1] = z_i;
          }
          visited[z_i][o]=true;
        }
        // The growth check runs after every neighbour, not only after a push. This keeps stack_i
        // below the capacity before the next write.
        if (stack_i == x_stack.length) {

          // extend x_stack
          int big_x[] = new int[2 * x_stack.length];
          System.arraycopy(x_stack, 0, big_x, 0, stack_i);
          x_stack = big_x;

          // extend z_stack
          int big_z[] = new int[2 * z_stack.length];
          System.arraycopy(z_stack, 0, big_z, 0, stack_i);
          z_stack = big_z;
        }

        // When the region buffer is full it is doubled. Only the used rows are copied, and the new
        // rows start as fresh {0,0} pairs.
        if (object_l == object.length) {

          // extend object
          int big_object[][] = new int[2 * object.length][2];
          System.arraycopy(object, 0, big_object, 0, object_l);
          object = big_object;
        }


      }
    }

    // The result keeps the {index, slice} row arrays of the object buffer itself.
    int[][] region = new int[object_l][];
    System.arraycopy(object, 0, region, 0 ,object_l);

    return region;
  }

  /**
   * Get region by region growing
   *
   * @param width       width  of 3D input volume
   * @param height      height of 3D input volume
   * @param depth       depth  of 3D input volume
   * @param seed_index  seed voxel index
   * @param neighbours  number of neighbours (6, 18 or 26)
   * @param lthres      lower threshold of region values
   * @param hthres      upper threshold of region values
   * @param volume      3D input volume
   * @return            region as index vector
   */
  public static int[] reggro3D(int width, int height, int depth, int seed_index, int neighbours, int lthres, int hthres, int volume[]) {

    // The seed must lie inside [lthres, hthres], otherwise the result is empty. The labeling
    // callers pass the seed's own value as both bounds, so the test always passes for them.
    if (!(lthres <= volume[seed_index] && volume[seed_index] <= hthres)) return new int[0];

    Object[] neighbourIndexing
    = createNeighbours(width, height, depth, neighbours);

    int[] offset = (int[])neighbourIndexing[0];
    int[] x      = (int[])neighbourIndexing[1];
    int[] y      = (int[])neighbourIndexing[2];
    int[] z      = (int[])neighbourIndexing[3];

    int[] stack  = new int[width*height];
    stack[0]     = seed_index;
    int stack_i  = 1;

    int[] object = new int[width*height];
    object [0]   = seed_index;
    int object_l = 1;

    boolean visited []   = new boolean [volume.length];
    visited[seed_index]  = true;

    while (stack_i > 0) {
      int current = stack[stack_i-1];
      stack_i--;
      for (int i = 0; i < offset.length; i++) {
        int  o  = current + offset[i];
        int x_i = current % width  + x[i];
        int y_i = current / width %height + y[i];
        int z_i = current / (width*height) + z[i];

        if (0            <= x_i && x_i < width  &&
            0            <= y_i && y_i < height &&
            0            <= z_i && z_i < depth) {
          if ( !(visited[o])  && lthres <= volume[o] && volume[o] <= hthres) {
            stack[stack_i++] = o;
            if (stack_i >= stack.length) {
              int big_stack[] = new int[2*stack.length];
              System.arraycopy(stack, 0, big_stack, 0, stack.length);
              stack = big_stack;
              System.gc();
            }
            object[object_l++] = o;
            if (object_l >= object.length) {
              int big_object[] = new int[2*object.length];
              System.arraycopy(object, 0, big_object, 0, object.length);
              object = big_object;
              System.gc();
            }
          }
          visited[o]=true;
        }
      }
    }

    int[] region = new int[object_l];
    System.arraycopy(object, 0, region, 0 ,object_l);

    return region;
  }

  /**
   * Get region by region growing
   *
   * @param width       width  of 3D input volume
   * @param height      height of 3D input volume
   * @param depth       depth  of 3D input volume
   * @param seed_index  seed voxel as {slice index, slice number}
   * @param neighbours  number of neighbours (6, 18 or 26)
   * @param lthres      lower threshold of region values
   * @param hthres      upper threshold of region values
   * @param volume      3D input volume as array of slices
   * @return            region as list of {slice index, slice number}
   */
  public static int[][] reggro3D(int width, int height, int depth, int seed_index[], int neighbours, int lthres, int hthres, int volume[][]) {

    // The slice-wise variant rejects a seed outside the value range, just as the flat variant
    // does.
    if (!(lthres <= volume[seed_index[1]][seed_index[0]] &&
          volume[seed_index[1]][seed_index[0]] <= hthres)) return new int[0][];

    Object[] neighbourIndexing
    = createNeighbours(width, height, depth, neighbours);

    int x[]      = (int[])neighbourIndexing[0];
    int y[]      = (int[])neighbourIndexing[1];
    int z[]      = (int[])neighbourIndexing[2];
    int zStack[] = (int[])neighbourIndexing[3];
    int[] offset = new int[x.length];
    for (int i = 0; i < x.length; i++) offset[i] = y[i]+z[i]*width;

    int[] x_stack = new int[128];
    int[] z_stack = new int[128];
    x_stack[0]    = seed_index[0];
    z_stack[0]    = seed_index[1];
    int stack_i   = 1;

    int[][] object = new int[128][2];
    object [0][0]   = seed_index[0];
    object [0][1]   = seed_index[1];
    int object_l = 1;

    boolean visited [][] = new boolean [volume.length][volume[0].length];
    visited[seed_index[1]][seed_index[0]]  = true;

    while (stack_i > 0) {

      int current   = x_stack[stack_i-1];
      int current_z = z_stack[stack_i-1];
      stack_i--;

      for (int i = 0; i < offset.length; i++) {

        int  o  = current + offset[i];
        int x_i = current % width  + y[i];
        int y_i = current / width + z[i];
        int z_i = current_z + zStack[i];

        if (0            <= x_i && x_i < width  &&
            0            <= y_i && y_i < height &&
            0            <= z_i && z_i < depth) {

          // A voxel joins when it has not been visited and its value lies inside [lthres, hthres].
          if ( !(visited[z_i][o])  && lthres <= volume[z_i][o] && volume[z_i][o] <= hthres) {

            x_stack[stack_i  ] = o;
            z_stack[stack_i++] = z_i;

            object[object_l  ][0] = o;
            object[object_l++][1] = z_i;
          }
          visited[z_i][o]=true;
        }
        if (stack_i == x_stack.length) {

          // extend x_stack
          int big_x[] = new int[2 * x_stack.length];
          System.arraycopy(x_stack, 0, big_x, 0, stack_i);
          x_stack = big_x;

          // extend z_stack
          int big_z[] = new int[2 * z_stack.length];
          System.arraycopy(z_stack, 0, big_z, 0, stack_i);
          z_stack = big_z;
        }

        if (object_l == object.length) {

          // extend object
          int big_object[][] = new int[2 * object.length][2];
          System.arraycopy(object, 0, big_object, 0, object_l);
          object = big_object;
        }
      }
    }

    int[][] region = new int[object_l][];
    System.arraycopy(object, 0, region, 0 ,object_l);

    return region;
  }

  /**
   * Make neighbour indexing for region growing
   *
   * @param width       2D image width
   * @param height      2D image height
   * @param neighbours  number of neighbours
   */
  private static Object[] createNeighbours(int width, int height, int neighbours) {

    // Only 4 and 8 are accepted. Any other count throws here, before any stack or region array is
    // allocated.
    if (neighbours !=  4 && neighbours !=  8)
      throw new IllegalArgumentException ("Wrong value for 'neighbours' = "+neighbours);

    // create list of relevant indices of direct neighbours inside the slab
    int x[]           = new int[neighbours];
    int y[]           = new int[neighbours];
    int pixel = 0;

    // The loop walks the 3x3 block around the centre, and the city-block distance picks which
    // cells to keep. Distance 1 gives the 4 edge neighbours and distance 2 adds the 4 diagonals,
    // which makes 8. The centre has distance 0 and is never included, so exactly 'neighbours'
    // slots are filled.
    for (int j= -1; j<= 1; j++)
    for (int i= -1; i<= 1; i++) {
      int distance = Math.abs(i) + Math.abs (j);
      if (distance == 1 || (distance == 2 && neighbours ==  8)) {
        x [pixel  ] = i;
        y [pixel++] = j;
      }
    }

    // Each offset is the step to add to a raster index: x + y*width. For example, with width 10
    // the neighbour (1,-1) has offset -9. The same offset can land at the far end of the previous
    // or next row, so the callers also check the x and y coordinates.
    int[] offset = new int[x.length];
    for (int i = 0; i < offset.length; i++) offset[i] =
    x[i] + y[i]*width;

    return new Object[] {offset, x, y};

  } // private static Object[] createNeighbours(int width, int height, int neighbours)

  /**
   * Make neighbour indexing for region growing
   *
   * @param width       volume width
   * @param height      volume height
   * @param depth       volume depth
   * @param neighbours  number of neighbours
   */
  private static Object[] createNeighbours(int width, int height, int depth, int neighbours) {

    // Only 6, 18 and 26 are accepted. Any other count throws here, before any allocation.
    if (neighbours !=  6 && neighbours != 18 && neighbours != 26)
      throw new IllegalArgumentException ("Wrong value for 'neighbours' = "+neighbours);

    // create list of relevant indices of direct neighbours inside the slab
    int x[]           = new int[neighbours];
    int y[]           = new int[neighbours];
    int z[]           = new int[neighbours];
    int pixel = 0;

    // This walks the 3x3x3 block around the centre. Distance 1 gives the 6 face neighbours,
    // distance 2 adds the 12 edge neighbours for a total of 18, and distance 3 adds the 8 corners
    // for a total of 26. The centre is never included, so the arrays are filled exactly.
    for (int k= -1; k<= 1; k++)
    for (int j= -1; j<= 1; j++)
    for (int i= -1; i<= 1; i++) {
      int distance = Math.abs(i) + Math.abs (j)+Math.abs(k);
      if (distance == 1 || (distance == 2 && neighbours > 6)  || (distance == 3 && neighbours == 26) ) {
        x [pixel  ] = i;
        y [pixel  ] = j;
        z [pixel++] = k;
      }
    }

    // The 3D offset is x + y*width + z*width*height. For example, with width 4 and height 3, the
    // step (0,0,1) is +12 and (1,-1,-1) is -15.
    int[] offset = new int[x.length];
    for (int i = 0; i < offset.length; i++) offset[i] =
    x[i] + y[i]*width + z[i]*width*height;

    return new Object[] {offset, x, y, z};

  } // private static Object[] createNeighbours(int width, int height, int depth, int neighbours)
}
