package xjava.cluster;

import java.awt.Color;
import java.io.File;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Calendar;

import xjava.display.xDisplay;
import xjava.file.xFile;
import xjava.file.xImageVolIO;
import xjava.utilities.xArgs;
import xjava.utilities.xTimer;

/**
 * Calculates concentration images from BSE images if the
 * segmentation into known chemical substances as well as the substance
 * chemistry is provided.
 * <P>
 * <DL>
 * <DT>Usage:
 * <DD><CODE>java xjava.cluster.xBSEtoConc [options]</CODE>
 * <DT>Options:
 * <DD><CODE>[-i input_file] [-m input_file] [-f input_file] [-j input_file] [-o output_file] [-p preamble] [-c chemical_formula] [-l chemical_labels] [-w values_for_each_label] [-h] [-d] [-v]</CODE>
 * <DD>Specify the image files on the command line.
 * <DT>Example:
 * <DD><CODE>java xjava.cluster.xBSEtoConc -i "../Data/sandstone/bse017-reg.tif" -m "../Data/sandstone/bse017-reg-seg-2.tif" -f xjava/cluster/Tables/xMolekulargewicht.asc -o "../Data/sandstone/" -p woTex_ -j "../Data/wollastonite/Tables/xPDF_00-000.pat" -c "NaAlSi3O8 SiO2" -l "Plagioclase Quartz Cement" -w "0 128 0 0 255 0 128 0 0"</CODE>
 * <DT>Depends:
 * <DD>xjava.cluster.xClosestToCluster
 * <DD>xjava.file.xFile
 * <DD>xjava.file.xImageVolIO
 * <DD>xjava.utilities.xArgs
 * <DD>xjava.display.xDisplay
 * <DD>xjava.utilities.xTimer
 * </DL>
 *
 */
public class xBSEtoConc {
  /**
   * If true, additional information is printed.
   */
  private final static boolean DEBUG = false;

  /**
   * Stream to write to the terminal.
   */
  public static PrintStream ps = System.out;
  /**
   * Calculates concentration images from BSE images, writes them into output file(s).
   * <P>
   * <DL>
   * <DT>Options:
   * <DD><CODE>[-i input_file] [-m input_file] [-f input_file] [-j input_file] [-o output_file] [-p preamble] [-c chemical_formula] [-l chemical_labels] [-w values_for_each_label] [-h] [-d] [-v]</CODE>
   * <DD>Specify the image files on the command line.
   * <DT>Example:
   * <DD><CODE>java xjava.cluster.xBSEtoConc -i "../Data/sandstone/bse017-reg.tif" -m "../Data/sandstone/bse017-reg-seg-2.tif" -f xjava/cluster/Tables/xMolekulargewicht.asc -o "../Data/sandstone/" -p woTex_ -j "../Data/wollastonite/Tables/xPDF_00-000.pat" -c "NaAlSi3O8 SiO2" -l "Plagioclase Quartz Cement" -w "0 128 0 0 255 0 128 0 0"</CODE>
   * </DL>
   * <P>
   * @param argv Command line arguments.
   */
  public static void main(String argv[]) {
    //
    long startTime = -System.currentTimeMillis();
    //
    String inputPath = null;
    String maskPath = null;
    String molwPath = "E:/Data/jdoe/xjava/cluster/Tables/xMolekulargewicht.txt";
    String patPath = null;
    String outputPath = null;
    String preamble = "x";
    String chemForm = "";
    String chemLabel = "";
    double values[] = null;
    boolean atomicOnly = false;
    boolean display = false;
    boolean verbose = false;
    //
    if(argv.length == 0) { // No arguments given
      // Without arguments, -u is passed so that xArgs prints the usage.
      argv = new String[1];
      argv[0] = "-u";
    }
    // The returned array follows the order of the put calls below, which the reading of arg[i++]
    // depends on.
    Object [] arg = xArgs.getArgs(
      argv,
      "xjava.cluster.xBSEtoConc",
      "Calculates concentration images from BSE images if the "+
      "segmentation into known chemical substances as well as "+
      "the substance chemistry is provided.",
      new xArgs()
      .put("-i  < file>", 's',
        "File name or image directory of the BSE image(s).  (Default: '"+
        inputPath+"')")
      .put("-m  < file>", 's',
        "File name or image directory of the segmented regions.  (Default: '"+
        maskPath+"')")
      .put("-f  <molwFile>", 's',
        "Input path for text file containing a list of molar weights of "+
        "all elements.  (Default: "+molwPath+")")
      .put("-j  <patFile>", 's',
        "Input path for list of chemical pattern phases.  (Default: "+patPath+")")
      .put("-o  < file>", 's',
        "Directory for output.  (Default: '"+outputPath+"')")
      .put("-p  <preamble>", 's',
        "Preamble for new image(s).  (Default: "+preamble+")")
      .put("-c  <chemForm>", 's',
        "Chemical formula.  (Default: "+chemForm+")")
      .put("-l  <chemLabel>", 's',
        "Chemical labels, space separated (e.g. \"Albite Quartz\").  (Default: "+chemLabel+")")
      .put("-w  <valR1 valG1 valB1 valR2 valG2 valB2 ...>", 'd',
	"Values within the image mask for each label.  If the segmented "+
        "image (option -m) is an RGB image, R,G,B values must be provided "+
        "for each label, if it is a gray level image, gray values must "+
        "be provided.  (Default: "+values+")", 0)
      .put("-h", 'b',
        "Instead of weight percent, calculate atomic percent only?  (Default: '"+
        atomicOnly+"')")
      .put("-d", 'b',
        "Display images?  (Default: '"+display+"')")
      .put("-v", 'b',
        "Verbose?.  (Default: '"+verbose+"')", 0)
       );
    // Each entry is null when its option was not given. Boolean options toggle their default when
    // present.
    int i=0;
    // File names or directories:
    if(arg[i++] != null) inputPath = ((String) arg[i-1]).replace('\\', '/');
    if(arg[i++] != null) maskPath = ((String) arg[i-1]).replace('\\', '/');
    if(arg[i++] != null) molwPath = ((String) arg[i-1]).replace('\\', '/');
    if(arg[i++] != null) patPath = ((String) arg[i-1]).replace('\\', '/');
    if(arg[i++] != null) outputPath = ((String) arg[i-1]).replace('\\', '/');
    // Other parameters:
    if(arg[i++] != null) preamble = (String) arg[i-1];
    if(arg[i++] != null) chemForm = (String) arg[i-1];
    if(arg[i++] != null) chemLabel = (String) arg[i-1];
    if(arg[i++] != null) values = (double []) arg[i-1];
    // Options:
    if(arg[i++] != null) atomicOnly = !atomicOnly; // [atomicOnly]
    if(arg[i++] != null) display = !display; // [display]
    if(arg[i++] != null) verbose = !verbose; // [verbose]
    // Call:
    String call = "java xjava.filter.xBSEtoConc";
    for(int j=0; j<argv.length; j++) {
      call = call+" "+argv[j];
    }
    if(verbose) { // Information about call
      System.out.println("Call: "+call);
    }
    if(verbose) System.out.println("Start at "+Calendar.getInstance().getTime());
    //
    if(! new File(inputPath).isDirectory()) { // [single image file]
      // --------------------------------------
      //
      if(verbose) System.out.println("2D image");
      Object [] imaFil = calcConcImaFil(inputPath, maskPath, chemLabel, values, molwPath, patPath, display, verbose, atomicOnly);
      // [2] error message or [null]
      // [1] concentration pixel values
      // [0] [width, height]
      Object pixels = null;
      // On an error the message is printed and nothing is written.
      if(imaFil[2] != null) {
        System.out.println((String)imaFil[2]);
        return;
      }
      float concIma[] = (float []) imaFil[1];
      int auxI[] = (int []) imaFil[0];
      //
      if(outputPath != null) { // Write modified image to file
        if(verbose) System.out.println("write image to "+outputPath);
        // Only the file name part is kept, to build the output name in the output directory.
        String imaName = inputPath;
        if(imaName.indexOf('/') >= 0) imaName = imaName.substring(imaName.lastIndexOf('/')+1);
        //
        if((new File(outputPath)).isDirectory()) { // Construct new file name
          outputPath = outputPath+"/"+preamble+imaName;
        }
        xImageVolIO.writeIma32(outputPath, concIma, auxI[0], auxI[1]);
      }
    } else { // [input is a directory]
      // --------------------------------------
      //
      if(verbose) System.out.println("3D volume");
      Object [] imaFil = calcConcVolFil(inputPath, maskPath, chemLabel, values, molwPath, patPath, display, verbose, atomicOnly);
      // [2] error message or [null]
      // [1] concentration volume data
      // [0] [width, height, depth]
      Object pixels = null;
      if(imaFil[2] != null) {
        System.out.println((String)imaFil[2]);
        return;
      }
      float concVol[] = (float []) imaFil[1];
      int auxI[] = (int []) imaFil[0];
      //
      if(outputPath != null) { // Write modified image volume to files
        if(verbose) System.out.println("write volume to "+outputPath);
        // The output directory is created before the volume slices are written into it.
        xFile.mkdir(outputPath);
        xImageVolIO.writeVol32(outputPath, preamble, concVol, auxI, null);
      }
    }
    if(verbose) System.out.println("Finished at "+Calendar.getInstance().getTime()); // [Finished at]
    // startTime was stored negated, so adding the current time gives the elapsed milliseconds.
    if(verbose) System.out.println("total processing time: "+xTimer.calcDHMS(startTime+System.currentTimeMillis()));
  }
  /**
   * Calculates concentration image from BSE image if the
   * segmentation into known chemical substances as well as the substance
   * chemistry is provided.
   * <P>
   * @return [0] [width, height], [1] concentration pixels, [2] error message or null
   */
  public static Object [] calcConcImaFil(String inputPath, String maskPath, String chemLabel, double [] values, String molwPath, String patPath, boolean display, boolean verbose, boolean atomicOnly) {
    // Read input files --------------------------------------------------------
    //
    if(verbose) System.out.println("read BSE image");
    Object bseImaFil[] = xImageVolIO.readImaX(inputPath);
    // [2] image type information
    // [1] [width, height]
    // [0] int or float data
    float bseIma[] = null;
    // BSE int data is copied to float value by value. Int data from an RGB file would keep its
    // packed color value as the intensity.
    if(bseImaFil[0] instanceof int[]) {
      int [] rgbIma = (int []) bseImaFil[0];
      bseIma = new float[rgbIma.length];
      for(int i=0; i<rgbIma.length; i++) {
        bseIma[i] = rgbIma[i];
      }
    } else if(bseImaFil[0] instanceof float[]) {
      bseIma = (float []) bseImaFil[0];
    }
    int auxX = ((int []) bseImaFil[1])[0];
    int auxY = ((int []) bseImaFil[1])[1];
    int bseIW = ((int []) bseImaFil[2])[0];
    int bseIH = ((int []) bseImaFil[2])[1];
    //
    if(verbose) {
      if(bseImaFil[0] instanceof int[]) {
        System.out.println("Single int image "+auxX+" x "+auxY);
      } else if(bseImaFil[0] instanceof float[]) {
        System.out.println("Single float image "+auxX+" x "+auxY);
      }
    }
    if(display) xDisplay.DispIma(auxX, auxY, bseIma, "BSE image", true, 2);
    //
    if(verbose) System.out.println("read mask image");
    Object maskImaFil[] = xImageVolIO.readImaX(maskPath);
    // [2] image type information
    // [1] [width, height]
    // [0] int or float data
    int rgbIma[] = null;
    float intIma[] = null;
    if(maskImaFil[0] instanceof int[]) {
      rgbIma = (int []) maskImaFil[0];
    } else if(maskImaFil[0] instanceof float[]) {
      intIma = (float []) maskImaFil[0];
    }
    int auxW = ((int []) maskImaFil[1])[0];
    int auxH = ((int []) maskImaFil[1])[1];
    int maskType = ((int []) maskImaFil[2])[0];
    int imaBitDepth = ((int []) maskImaFil[2])[1];
    // A one-channel mask read as int is converted to float, so calcConcIma compares it against
    // gray label values rather than RGB colors.
    if((maskImaFil[0] instanceof int[]) && imaBitDepth == 1) { // Convert to gray level
      intIma = new float[rgbIma.length];
      for(int i=0; i<rgbIma.length; i++) {
        intIma[i] = (float) rgbIma[i];
      }
      rgbIma = null;
    }
    //
    if((auxX != auxW) || (auxY != auxH)) {
      System.out.println("Image size of mask ("+auxW+" x "+auxH+") does not match image size of BSE image ("+auxX+" x "+auxY+")");
    }
    //
    if(display) { // Display mask image.
      if(imaBitDepth == 1) {
        xDisplay.DispIma(auxX, auxY, intIma, "mask image", true, 2);
      } else {
        xDisplay.DispRgbIma(auxX, auxY, rgbIma, "mask image", true);
      }
    }
    //
    Object maskIma = null;
    // The gray array takes precedence because it is assigned last.
    if(rgbIma != null) maskIma = (Object) rgbIma;
    if(intIma != null) maskIma = (Object) intIma;
    Object concIma = calcConcIma(bseIma, maskIma, chemLabel, values, molwPath, patPath, atomicOnly);
    String errorMessage = null;
    float[] concIma_out = null;
    if(concIma instanceof String) {
      errorMessage = (String) concIma;
    } else {
      concIma_out = (float[]) concIma;
    }
    //
    if(display) { // Display concentration image
      if(concIma_out != null) {
        xDisplay.DispIma(auxX, auxY, concIma_out, "concentration image", true, 2);
      }
    }
    return new Object[] {
      // [0] [width, height]
      (Object) (new int[] {auxX, auxY}),
      // [1] concentration pixel values
      (Object) (concIma_out),
      // [2] error message or [null]
      (Object) errorMessage
    };
  }
  /**
   * Calculates concentration image volume from BSE image volume if the
   * segmentation into known chemical substances as well as the substance
   * chemistry is provided.
   * <P>
   * @return [0] [width, height, depth], [1] concentration voxels, [2] error message or null
   */
  public static Object [] calcConcVolFil(String inputPath, String maskPath, String chemLabel, double [] values, String molwPath, String patPath, boolean display, boolean verbose, boolean atomicOnly) {
    // Read input files --------------------------------------------------------
    //
    if(verbose) System.out.println("read BSE image volume");
    Object bseVolFil[] = xImageVolIO.readVolX(inputPath);
    // [2] image type information
    // [1] [width, height, depth]
    // [0] int or float data
    float bseVol[] = null;
    if(bseVolFil[0] instanceof int[]) {
      int [] rgbVol = (int []) bseVolFil[0];
      bseVol = new float[rgbVol.length];
      for(int i=0; i<rgbVol.length; i++) {
        bseVol[i] = rgbVol[i];
      }
    } else if(bseVolFil[0] instanceof float[]) {
      bseVol = (float []) bseVolFil[0];
    }
    //
    int auxX = ((int []) bseVolFil[1])[0];
    int auxY = ((int []) bseVolFil[1])[1];
    int auxZ = ((int []) bseVolFil[1])[2];
    int bseIW = ((int []) bseVolFil[2])[0];
    int bseIH = ((int []) bseVolFil[2])[1];
    //
    if(verbose) {
      if(bseVolFil[0] instanceof int[]) {
        System.out.println("Image volume int "+auxX+" x "+auxY+" x "+auxZ);
      } else if(bseVolFil[0] instanceof float[]) {
        System.out.println("Image volume float "+auxX+" x "+auxY+" x "+auxZ);
      }
    }
    if(display) xDisplay.DispVol(auxX, auxY, auxZ, 1024, 1024, 2, bseVol, "BSE image volume", true, 2);
    //
    if(verbose) System.out.println("read mask image volume");
    Object maskVolFil[] = xImageVolIO.readVolX(maskPath);
    // [2] image type information
    // [1] [width, height, depth]
    // [0] int or float data
    int rgbVol[] = null;
    float grayVol[] = null;
    if(maskVolFil[0] instanceof int[]) {
      rgbVol = (int []) maskVolFil[0];
    } else if(maskVolFil[0] instanceof float[]) {
      grayVol = (float []) maskVolFil[0];
    }
    int auxW = ((int []) maskVolFil[1])[0];
    int auxH = ((int []) maskVolFil[1])[1];
    int auxD = ((int []) maskVolFil[1])[2];
    int maskType = ((int []) maskVolFil[2])[0];
    int imaBitDepth = ((int []) maskVolFil[2])[1];
    // Same gray conversion as for single images, applied to the whole volume.
    if((maskVolFil[0] instanceof int[]) && imaBitDepth == 1) { // Convert to gray level
      grayVol = new float[rgbVol.length];
      for(int i=0; i<rgbVol.length; i++) {
        grayVol[i] = (float) rgbVol[i];
      }
      rgbVol = null;
    }
    //
    if((auxX != auxW) || (auxY != auxH) || (auxZ != auxD)) {
      System.out.println("Volume size of mask ("+auxW+" x "+auxH+" x "+auxD+") does not match size of BSE image volume ("+auxX+" x "+auxY+" x "+auxZ+")");
    }
    //
    if(display) { // Display mask image volume.
      if(imaBitDepth == 1) {
        xDisplay.DispVol(auxX, auxY, auxZ, 1024, 1024, 2, grayVol, "mask image volume", true, 2);
      } else {
        xDisplay.DispRgbVol(auxX, auxY, auxZ, 1024, 1024, 2, rgbVol, "mask image volume", true);
      }
    }
    //
    Object maskVol = null;
    if(rgbVol != null) maskVol = (Object) rgbVol;
    if(grayVol != null) maskVol = (Object) grayVol;
    Object concVol = calcConcIma(bseVol, maskVol, chemLabel, values, molwPath, patPath, atomicOnly);
    String errorMessage = null;
    float[] concVol_out = null;
    if(concVol instanceof String) {
      errorMessage = (String) concVol;
    } else {
      concVol_out = (float[]) concVol;
    }
    //
    if(display) { // Display concentration image volume
      if(concVol_out != null) xDisplay.DispVol(auxX, auxY, auxZ, 1024, 1024, 2, concVol_out, "concentration image volume", true, 2);
    }
    return new Object[] {
      // [0] [width, height, depth]
      (Object) (new int[] {auxX, auxY, auxZ}),
      // [1] concentration voxel values
      (Object) (concVol_out),
      // [2] error message or [null]
      (Object) errorMessage
    };
  }
  /**
   * Calculates concentration from BSE image if the
   * segmentation into known chemical substances as well as the substance
   * chemistry is provided.
   *
   * @param           pixels           float array with image intensities
   * @param           maskPixels       int or float array with mask values
   * @param           labels           label list, e.g. "Albite Quartz"
   * @param           values           for each label, gray values or RGB values
   * @param           molwPath         molecular weight file
   * @param           patPath         pattern file
   * @param           atomicOnly       atomic percent for true (weight percent for false)
   * @return  float array with chemical concentration, or an error message
   */
  public static Object calcConcIma(float [] pixels, Object maskPixels, String labels, double [] values, String molwPath, String patPath, boolean atomicOnly) {
    // Values:
    int bitDepth = 1; // gray level: 1
                      // color:      3
    int intPix[] = null;
    float intPix1[] = null;
    // int mask data is treated as RGB and float data as gray. Callers convert int masks with bit
    // depth 1 to float first, so that gray int masks reach the gray branch.
    if(maskPixels instanceof int[]) {
      intPix = (int []) maskPixels;
      bitDepth = 3;
    } else if(maskPixels instanceof float[]) {
      intPix1 = (float []) maskPixels;
      bitDepth = 1;
    }
    // Labels:
    String labelName[] = null;
    int nLabels = 0;
    if(labels != null) {
      // The array size of labels.length() is an upper bound on the number of tokens. Consecutive
      // spaces produce empty labels, which still count toward nLabels and toward the values
      // required.
      String [] tmp=new String[labels.length()];
      // The trailing space makes the loop below also extract the last token.
      labels = labels.trim() + " ";
      while(labels.indexOf(" ")>=0) {
        tmp[nLabels++] = labels.substring(0,labels.indexOf(" "));
        labels = labels.substring(labels.indexOf(" ")+1);
      }
      String [] lab=new String[nLabels];
      System.arraycopy(tmp, 0, lab, 0, nLabels);
      labelName = lab;
    }
    // Values:
    int labelRGB[] = null;
    float labelInt[] = null;
    //
    if(values == null) {
      return("Error xBSEtoConc: "+nLabels+" label values should be defined, but no values are defined!");
    }
    if(bitDepth == 1) {
      labelInt = new float[nLabels];
      if(values.length < nLabels) {
        return("Error xBSEtoConc: all "+nLabels+" image gray values for the labels should be "+
          "defined, but only "+values.length+" gray values found!");
      }
      for(int j=0; j<nLabels; j++) {
        labelInt[j] = (float) values[j];
      }
    } else { // color
      labelRGB = new int[nLabels];
      // In color mode three values per label are needed. Integer division discards a leftover
      // incomplete triple, so 7 values count as 2 labels.
      if(values.length/3 < nLabels) {
        return("Error xBSEtoConc: all "+nLabels+" image color values for the labels should be "+
          "defined, but only "+(values.length/3)+" RGB values found!");
      }
      for(int j=0; j<nLabels; j++) {
        // Color rejects components outside 0 to 255 with an IllegalArgumentException.
        labelRGB[j] = new Color((int) values[3*j + 0],
                                (int) values[3*j + 1],
                                (int) values[3*j + 2]
                             ).getRGB();
      }
    }
    // Pixels and mask are indexed together, so the mask must have at least pixels.length entries.
    // A size mismatch is only reported by the callers, not rejected.
    int labelIndex[] = new int[pixels.length]; // Label number for each pixel
    boolean labelUsed[] = new boolean[nLabels]; // True if label has been used, e.g. the value was identified
    int differentRGB[] = new int[pixels.length]; // Different mask pixels
    float differentInt[] = new float[pixels.length]; // Different mask pixels
    int nDif = 0;
    for(int i=0; i<labelIndex.length; i++) {
      if(bitDepth == 1) { // mask image is gray level
        boolean found, foundDif;
        found = false;
	int j=0;
	while(! found && j<nLabels) {
	  // The first label whose value equals the mask value wins, so duplicate label values send
	  // every matching pixel to the earlier label. Gray values are compared as exact float
	  // equality.
	  if(intPix1[i] == labelInt[j++]) {
	    found = true;
	    labelUsed[j-1] = true;
	  }
	}
	// j was already incremented past the match by the post-increment, hence j-1.
	if(found) { // mask pixel belongs to new label
	  labelIndex[i] = j-1;
	} else { // calculate different pixel values
	  foundDif = false;
	  int k=0;
	  while(! foundDif && k<nDif) {
	    if(intPix1[i] == differentInt[k++]) foundDif = true;
	  }
	  if(! foundDif) { // store different mask pixel
	    differentInt[nDif++] = intPix1[i];
	  }
	}
      } else { // mask image is color
        boolean found, foundDif;
        found = false;
	int j=0;
	while(! found && j<nLabels) {
	  // Colors are compared as packed ARGB ints. The label colors come from Color.getRGB with
	  // alpha 255, so a mask pixel must carry the same alpha to match.
	  if(intPix[i] == labelRGB[j++]) {
	    found = true;
	    labelUsed[j-1] = true;
	  }
	}
	if(found) { // mask pixel belongs to new label
	  labelIndex[i] = j-1;
	} else { // calculate different pixel values
	  foundDif = false;
	  int k=0;
	  while(! foundDif && k<nDif) {
	    if(intPix[i] == differentRGB[k++]) foundDif = true;
	  }
	  if(! foundDif) { // store different mask pixel
	    differentRGB[nDif++] = intPix[i];
	  }
	}
      }
    }
    // Find not used labels (the values are not found):
    int nNotFound = 0;
    int tInt[] = new int[nLabels];
    for(int j=0; j<nLabels; j++) {
      if(! labelUsed[j]) tInt[nNotFound++] = j;
    }
    int notFound[] = new int[nNotFound];
    System.arraycopy(tInt, 0, notFound, 0, nNotFound);
    if(nNotFound > 0) {
      System.out.println("not found labels:");
      for(int j=0; j<nNotFound; j++) {
        System.out.print(labelName[notFound[j]]+" ");
      }
      System.out.println();
    }
    // Report different mask pixel:
    if(nDif > 0) {
      System.out.println("not identified image values:");
      for(int j=0; j<nDif; j++) {
        if(bitDepth == 1) { // gray level
          System.out.print(differentInt[j]+" ");
        } else { // color
          System.out.print(differentRGB[j]+
            " ("+(new Color(differentRGB[j])).getRed()+
            ", "+(new Color(differentRGB[j])).getGreen()+
            ", "+(new Color(differentRGB[j])).getBlue()+
            ") ");
        }
      }
      System.out.println();
    }
    // Read chemical pattern table-----------------------------------------------
    String compoundName[] = null;
    String compoundFormula[] = null;
    if(patPath != null) {
      // e.g. "../Data/wollastonite/Tables/WollastonitFeP.pat"
      //      "../Data/wollastonite/Tables/WollastonitSiMn.pat"
      //      "../Data/wollastonite/Tables/xPDF_00-000.pat"
      Object patObj[] = xClosestToCluster.readPatFile(patPath);
      compoundName = (String[]) patObj[0];
      compoundFormula = (String[]) patObj[1];
      //
      // Find formula of label:
      String formula[] = new String[labelName.length];
      for(int j=0; j<labelName.length; j++) {
        formula[j] = "";
        for(int i=0; i<compoundName.length; i++) {
          // Label and compound names are compared without regard to case.
          if(labelName[j].toLowerCase().equals(compoundName[i].toLowerCase()))
          formula[j] = formula[j]+compoundFormula[i]+" / ";
        }
        // A label with no match keeps an empty formula, and processing continues after the
        // message.
        if(formula[j].length() == 0) {
          System.out.println("Error: chemical formula of label "+
          labelName[j]+" not found in "+patPath+"!");
        } else {
          // Removes the trailing " / " (three characters) added after the last matching compound.
          // A label matching several pattern entries keeps all of them, and calcConc then uses the
          // last one.
          formula[j] = formula[j].substring(0,formula[j].length()-3);
        }
      }
      compoundFormula = formula;
    }
    // Read molecular weights --------------------------------------------------------------
    // e.g. "../Data/wollastonite/Tables/xMolekulargewicht.txt");
    Object molObj[] = xClosestToCluster.readMolWeiFile(molwPath);
    //
    String element[] = (String []) molObj[0];
    double molarWei[] = (double []) molObj[2];
    double value[] = null;
    // For atomic percent every element weight is set to 1, so molarWei returns an atom count
    // instead of a mass.
    if(atomicOnly) { // Set all atomic weights to unity
      value = new double[molarWei.length];
      Arrays.fill(value, 1.);
    } else { // Weight percent
      value = molarWei;
    }
    // Calculating Concentration  ---------------------------------------------------------
    if(compoundFormula == null) {
      return("Error xBSEtoConc: no chemical pattern file (option -j) is defined!");
    }
    float concVol[] = new float[pixels.length];
    for(int i=0; i<pixels.length; i++) {
      // labelIndex stays 0 for pixels whose mask value matched no label, so those pixels are
      // computed with the formula of the first label. compoundFormula is indexed by label only
      // after the pattern table was read; without -j an error is returned before this loop.
      concVol[i] = (float) calcConc((double) pixels[i], compoundFormula[labelIndex[i]],
                               element, value);
    }
    return concVol;
  }
  /**
   * Calculates concentration from BSE intensity for a chemical formula.
   * Alternative formulas are separated by '/'; the result of the last one is returned.
   *
   * @param		percent		BSE intensity that shall be converted to concentration
   * @param		chemFormula	chemical formula (e.g. SiO2 / AF75.KL75 / TiO2 / ORTHOKL75)
   * @param		element		elements
   * @param		molarWei	for all above elements (as atom factors or weight factors)
   * @return concentration
   */
  public static double calcConc(double percent, String chemFormula, String element[], double molarWei[]) {
    String rest = chemFormula;
    double conc;
    // Formulas separated by '/' are evaluated one after another and each result overwrites conc,
    // so only the last alternative decides the returned value. "SiO2 / TiO2" yields the TiO2
    // result.
    do {
      String formula = rest;
      // A '/' at position 0 is not treated as a separator, so a formula starting with '/' is
      // passed whole to molarWei and the loop ends after one pass.
      if(rest.indexOf('/') > 0) {
        formula = formula.substring(0, formula.indexOf('/')).trim();
        rest = rest.substring(rest.indexOf('/')+1).trim();
      } else {
        rest = "";
      }
      Object molObj[] = xClosestToCluster.molarWei(formula, element, molarWei, null);
      double molWeight = ((Double) molObj[0]).doubleValue();
      String formElement[] = (String []) molObj[1];
      double formAmount[] = (double []) molObj[2];
      // Atomic number of each element of the formula (position in element list + 1)
      int atomicNumber[] = new int[formElement.length];
      for(int i=0; i<formElement.length; i++) {
        boolean found = false;
        int j=0;
        while(! found && j<element.length) {
          if(formElement[i].equals(element[j])) {
            found = true;
          } else {
            j++;
          }
        }
        if(j >= element.length) {
          System.out.println("Weired element name "+formElement[i]+"!");
        }
        // The atomic number is taken as the position in the molar weight table plus one, so the
        // table must list elements in order of atomic number starting at hydrogen. An unknown
        // element gets element.length+1 after the warning and is still used.
        atomicNumber[i] = j+1;
      }
      conc = calcConc(percent, molWeight, atomicNumber, formAmount);
    } while(rest.length() > 0);
    return conc;
  }
  /**
   * Calculates concentration from BSE intensity, molecular weight and
   * the composition of a compound.
   *
   * @param		percent		BSE intensity
   * @param		molWeight	molecular weight of the compound
   * @param		atomicNumber	atomic numbers of the elements
   * @param		amount		amount of each element
   * @return concentration, or NaN if the backscattering sum is not positive
   */
  public static double calcConc(double percent, double molWeight, int atomicNumber[], double amount[]) {
    double sum = 0.;
    for(int i=0; i<atomicNumber.length; i++) {
      sum += amount[i] * backscatteringCoefficient(atomicNumber[i]);
    }
    // Result is intensity times molecular weight divided by the amount-weighted backscattering
    // sum. Example: percent 100, molWeight 60, sum 2 gives 3000. A sum of zero or less gives NaN
    // instead of a division by zero.
    return sum > 0. ? percent * molWeight / sum : Double.NaN;
  }

	/**
	 * Computes the backscattering profile.
	 *
	 * @param  i  atomic number
	 * @return    backscattering coefficient, not below zero
	 */
	public static double backscatteringCoefficient(int i) {
		// Cubic polynomial in the atomic number. For i = 14: -0.0254 + 0.224 - 0.036456 +
		// 0.00227752 ≈ 0.1644.
		double f = -2.54e-2 + 1.6e-2 * i - 1.86e-4 * i * i + 8.3e-7 * i * i * i;

		// Clamped to zero because the polynomial is negative for very small i (i = 1 gives about
		// -0.0096), and a negative coefficient would reduce the sum in calcConc.
		if (f > 0.) {
			return f;
		} else {
			return 0.;
		}
	}
}
