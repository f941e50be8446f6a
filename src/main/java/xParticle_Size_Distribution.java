import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.WindowManager;
import ij.gui.DialogListener;
import ij.gui.GenericDialog;
import ij.io.FileInfo;
import ij.plugin.filter.PlugInFilter;
import ij.plugin.frame.Recorder;
import ij.process.ImageProcessor;
import ij.text.TextWindow;

import java.awt.AWTEvent;
import java.awt.Choice;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Vector;

import javax.swing.Timer;

import xjava.file.xFile;
import xjava.file.xProps;
import xjava.particle.xParticleSizeDistribution;
import xjava.printf.xFormat;
import xjava.printf.xParam;
import xjava.utilities.xIJprintln;
import xjava.utilities.xImageJhelp;
import xjava.utilities.xInputArgs;
import xjava.utilities.xNonBlockingGenericDialog;

/**
 * This class provides the main plugin function for the 
 * <b>xParticle Size Distribution</b> plugin.  It holds the following 
 * functions:
 * <ul>
 * <li> setup(String arg, ImagePlus imp): ImageJ plugin setup </li>
 * <li> run(ImageProcessor ip): ImageJ plugin run </li>
 * <li> imageInput(ImageProcessor  ip): read in the processor buffer and 
 * fill it into idata </li>
 * <li> calculatePSD(int colType): calculate, display and write the 
 * particle size distribution </li>
 * </ul> 
 */
/**
 * The resulting parameters are printed to a list, one columns for each 
 * parameter.  The desired output parameters are specified with the 
 * option 'Features for printing'.  Borderhandling of the clipped 
 * particles is possible.  
 * 
 * The program plots out the resulting parameter fields.  Supplementary 
 * information (macro command, volume and voxel size, # particles...) is 
 * also provided.  For default, the function plots a 
 * separate parameter set for each particle.
 * 
 * In addition, the program allows several types of clustering of the 
 * parameter sets.  As soon as the option 'Cluster types for summing up 
 * clusters' is selected, clustering is active.  Clustering means summing 
 * up or averaging the parameters within intervals.  Clustering intervals 
 * are defined with the option 'Intervals for clustering' which allows 
 * Matlab syntax (e.g. 1:100, etc.).  The option 'Cluster types for 
 * summing...' defines the cluster parameter type.
 * 
 * The following arguments are available:
 * <ol>
 * <li> Xsize: pixel / voxel size in x </li> 
 * <li> Ysize: pixel / voxel size in y </li> 
 * <li> Zsize: pixel / voxel size in z </li>
 * 
 * <li> Features for printing: specify the features that should be printed 
 *   in the output list.  Each feature is specified in the features list 
 *   by a character.  The features are printed in the same order as the 
 *   characters are given.  For instance, 'irvw' will print out the 
 *   particle ID, radius, volume and count.
 *   The list of possible paramters is as follows:
 *     <ul>
 *     <li> particle ID: i </li>
 *     <li> particle volume: v </li>
 *     <li> cumulative particle volume: V </li>
 *     <li> particle surface areas: a </li>
 *     <li> cumulative particle surface area: A </li>
 *     <li> mean particle radius: r </li>
 *     <li> number of particle borders: b </li>
 *     <li> particle count: c </li>
 *     <li> cumulative particle count: C </li>
 *     <li> particle count weighted according to the number 
 *        of bounderies: w </li>
 *     <li> cumulative particle count weighted according to the number 
 *        of bounderies: W </li>
 *     <li> boundary value in case of clustering: z </li>
 *     <li> cluster mean value in case of clustering: m </li>
 *     </ul> </li>
 * <li> Border correction: the way how border particles are counted.  
 *    Border particles might just been counted normally, completely 
 *    omitted, or counted halfway through (see reference [1]). </li>
 * <li> Cumulation mode: cumulative features ('V', 'A', 'C', 'W', see 
 *    option 4) can be cumulated starting from either small or from 
 *    large particles. </li>
 * <li> Cluster types for summing up clusters: the particle parameters 
 *    might be clustered by particle radii, volumes, surfaces areas or 
 *    particle borders.  If no cluster type is specified, a list of the 
 *    parameters specified by option 4 is given for each single particle.  
 *    If any type of clustering is specified, the clustering intervals 
 *    must be specified by option 8. </li>
 * <li> Intervals for clustering: if clustering is specified by option 7, 
 *    the bins for the clustering histogram must be specified with this 
 *    option.  Use Matlab notation (e.g. "5:3:14,1:2:4,9 means 
 *    5,8,11,14,1,3,9", or "0.5:0.1:0.7" means 0.5,0.6,0.7) </li>
 * <li> Sigma in x, [y, z] of Gauss filter for surface calculation (for 
 *    surface calculation only):  if surface calculation is required 
 *    (options 'a' or 'A'), a Gauss filter can be specified for 
 *    smoothening the surfaces </li>
 * <li> Subtract void border around the volume?  some programs (i.e. 
 *    some Matlab utilities) produce a void hull around the images.  Such 
 *    hulls can be removed by this option such that the border particles 
 *    are correctly managed. </li>
 * <li> Read or write particle histogram from / to file: particle 
 *    characteristics can be written to a .dat file.  Likewise instead 
 *    of getting the particle characteristics from images or image 
 *    volumes, they can be read from a .dat file.  This is beneficial 
 *    whenever different clustering histograms might be calculated from 
 *    the same data.  The calculation of the characteristic parameters 
 *    might take much calculation time, whereas the clustering and 
 *    histogram calculation is usually much faster. </li> 
 * <li> File for input /output particle histogram: the .dat file for the 
 *    characteristics to be read from or written to file must be specified 
 *    here, unless "none" is specified for option 11. </li> 
 * <li> Write particle histogram to output files?  the results might be 
 *    written to a .txt file specified in option 14 if this check-box is 
 *    being selected.  For default, the results are only written to a text 
 *    window. </li>
 * <li> Directory for output results: path to the .txt file for writing the 
 *    results </li>
 * <li> Process entire stack (only if operation was performed on an image 
 *    stack)? </li>
 * <li> Evaluation types: either process each slice separately in 2D, or 
 *    calculate the total of the 2D evaluations of all slices, or 
 *    calculate the 3D PSD of the entire volume. </li>
 * </ol>
 * 
 * References:<br/>
 * 1 - "FIB Nanotomography of 
 *   Particulate Systems - Part II: Particle Recognition and Effect of 
 *   Boundary Truncation.", Journal American Ceramics Society 89(8), 
 *   pp.2586-2595, 2006
 */
public class xParticle_Size_Distribution implements PlugInFilter, DialogListener, ActionListener {
  /// /// Class variable definitions /// //////////////////////////////////////////////////
  // For x, y, z sizes
  private static double[] dxyz = {1, 1, 1};
  private static String units = "nm";
  private static String sprintWhat = "irvV";
  private static String[] borderCorr = {"none", "omit border particles", "halfe border particles"};
  private static int borderCorrIndex = 0;
  private static String[] cumul = {"starting from small particles", "starting from large particles"};
  private static int cumulIndex = 0;
  private static String[] clusterTyp = {"none", "particle radii", "particle volumes", 
                                        "particle surface areas", "particle borders"};
  private static char[] cclusterTyp = {'n', 'r', 'v', 'a', 'b'};
  private static int clusterTypIndex = 0;
  private static String binsStr = null;
  private static boolean plotInOne = false;
  private static String sigma = "";
  private static double[] dsigma = null;
  private static boolean adjBorder = false;
  private static String[] histFilnam = {"none", "read particle histogram from input file", 
                                        "write particle histogram to output file"};
  private static int histFilnamIndex = 0;
  private static String iofilnamDat = "";
  private static boolean write2File = false;
  private static String ofilnamTxt = "";
  private static boolean processStack = false;
  private static String[] evalType = {"2D PSD, each slice separately", "2D PSD, all slices", 
                                      "3D PSD"};
  private static int evalTypeIndex = 0;
  
  // Input mode and results
  private boolean fromFiles = false;
  private String infoStr = "";
  public int totvol;
  public int parvol;
  public int background;
  
  /// /// Instance variable definitions /// ////////////////////////////////////////////////
  private GenericDialog gd;
  private int stackSize = 1;  // size of the entire stack in order to trigger the dialog
  private int stackID = 0;  // serial number of the current image
  private ImagePlus ima = null;
  private ImageStack stack = null;
  private int[] mxyz = null;
  private int[] idata = null;
  private String macroStr = null;
  private Timer monitor;
  
  private String imageTitle = null;
  private xIJprintln ijps = null;  // PSD monitoring utility
  
  // Help methods
  private xImageJhelp hlp;
  
  /*
   * Help text.
   */
  private String hlpText = "This program calculates the particle size distribution (PSD) from a \n"+
    "stack of images containing segmented and labeled particles.  Either \n"+
    "a single image representing a 2D area, or a stack of images representing \n"+
    "a 3D volume can be defined as input.\n"+
    "The resulting parameters are printed to a list, one columns for each \n"+
    "parameter.  The desired output parameters are specified with the \n"+
    "option 'Features for printing'.  The columns appear in the order of the \n"+
    "entries as they are defined in this option.\n\n"+
    "The following parameters can be specified for output:\n"+
    "- particle ID ('i')\n"+
    "- particle volume ('v')\n"+
    "- cumulative particle volume ('V')\n"+
    "- particle surface area ('a')\n"+
    "- cumulative particle surface area ('A')\n"+
    "- mean particle radius ('r')\n"+
    "- number of particle borders ('b')\n"+
    "- particle count ('c')\n"+
    "- cumulative particle count ('C')\n"+
    "- particle count weighted according to the number of bounderies ('w')\n"+
    "- cumulative particle count weighted according to the number \n"+
    "  of bounderies ('W')\n"+
    "- boundary value in case of clustering ('z')\n"+
    "- cluster mean value in case of clustering ('m')\n\n"+
    "Border correction of the clipped particles is possible.  The correction \n"+
    "is applied to the resulting pore radii only (i.e. not for the pore \n"+
    "volume).  The particle volumes and surfaces can be cumulated starting \n"+
    "from either small or large particles ('Cumulation mode').  In practise, \n"+
    "particle volumes might occur where there is a void border around the \n"+
    "volume with a width of one pixel.  Such borders can be removed using \n"+
    "('Subtract void border').  The program plots out the resulting parameter \n"+
    "fields.  Supplementary information (macro command, volume and voxel \n"+
    "size, # particles...) is also provided.  For default, the function plots \n"+
    "a separate parameter set for each particle.\n\n"+
    "In addition, the program allows several types of clustering of the \n"+
    "parameter sets.  As soon as the option 'Cluster types for summing up \n"+
    "clusters' is selected, clustering is active.  Clustering means summing \n"+
    "up or averaging the parameters within intervals.  Clustering intervals \n"+
    "are defined with the option 'Intervals for clustering' which allows \n"+
    "Matlab syntax (e.g. 1:100, etc.).  The option 'Cluster types for \n"+
    "summing...' defines the clustering parameter.\n\n"+
    "The following arguments are available:\n"+
    " 1 - Xsize: pixel / voxel size in x\n"+
    " 2 - Ysize: pixel / voxel size in y\n"+
    " 3 - Zsize: pixel / voxel size in z\n"+
    " 4 - Features for printing: specify the features that should be printed \n"+
    "     in the output list.  Each feature is specified in the features list \n"+
    "     by a character.  The features are printed in the same order as the \n"+
    "     characters are given.  For instance, 'irvw' will print out the \n"+
    "     particle ID, radius, volume and count.\n"+
    "     The list of possible paramters is as follows:\n"+
    "     - particle ID: i\n"+
    "     - particle volume: v\n"+
    "     - cumulative particle volume: V\n"+
    "     - particle surface areas: a\n"+
    "     - cumulative particle surface area: A\n"+
    "     - mean particle radius: r\n"+
    "     - number of particle borders: b\n"+
    "     - particle count: c\n"+
    "     - cumulative particle count: C\n"+
    "     - particle count weighted according to the number of bounderies: w\n"+
    "     - cumulative particle count weighted according to the number of \n"+
    "       bounderies: W\n"+
    "     - boundary value in case of clustering: z\n"+
    "     - cluster mean value in case of clustering: m\n"+
    " 5 - Border correction: the way how border particles are counted.  \n"+
    "     Border particles might just been counted normally, completely \n"+
    "     omitted, or counted halfway through (see reference [1]).\n"+
    " 6 - Cumulation mode: cumulative features ('V', 'A', 'C', 'W', see \n"+
    "     option 4) can be cumulated starting from either small or from \n"+
    "     large particles.\n"+
    " 7 - Cluster types for summing up clusters: the particle parameters \n"+
    "     might be clustered by particle radii, volumes, surfaces areas or \n"+
    "     particle borders.  If no cluster type is specified, a list of the \n"+
    "     parameters specified by option 4 is given for each single particle.  \n"+
    "     If any type of clustering is specified, the clustering intervals \n"+
    "     must be specified by option 8.\n"+
    " 8 - Intervals for clustering: if clustering is specified by option 7, \n"+
    "     the bins for the clustering histogram must be specified with this \n"+
    "     option.  Use Matlab notation (e.g. \"5:3:14,1:2:4,9 means \n"+
    "     5,8,11,14,1,3,9\", or \"0.5:0.1:0.7\" means 0.5,0.6,0.7)\n"+
    " 9 - Sigma in x, [y, z] of Gauss filter for surface calculation (for \n"+
    "     surface calculation only):  if surface calculation is required \n"+
    "     (options 'a' or 'A'), a Gauss filter can be specified for \n"+
    "     smoothening the surfaces\n"+
    "10 - Subtract void border around the volume?  some programs (i.e. \n"+
    "     some Matlab utilities) produce a void hull around the images.  Such \n"+
    "     hulls can be removed by this option such that the border particles \n"+
    "     are correctly managed.\n"+
    "11 - Read or write particle histogram from / to file: particle \n"+
    "     characteristics can be written to a .dat file.  Likewise instead \n"+
    "     of getting the particle characteristics from images or image \n"+
    "     volumes, they can be read from a .dat file.  This is beneficial \n"+
    "     whenever different clustering histograms might be calculated from \n"+
    "     the same data.  The calculation of the characteristic parameters \n"+
    "     might take much calculation time, whereas the clustering and \n"+
    "     histogram calculation is usually much faster.\n"+
    "12 - File for input /output particle histogram: the .dat file for the \n"+
    "     characteristics to be read from or written to file must be specified \n"+
    "     here, unless \"none\" is specified for option 11.\n"+
    "13 - Write particle histogram to output files?  the results might be \n"+
    "     written to a .txt file specified in option 14 if this check-box is \n"+
    "     being selected.  For default, the results are only written to a text \n"+
    "     window.\n"+
    "14 - Directory for output results: path to the .txt file for writing the \n"+
    "     results\n"+
    "15 - Process entire stack (only if operation was performed on an image \n"+
    "     stack)?\n"+
    "16 - Evaluation types: either process each slice separately in 2D, or \n"+
    "     calculate the total of the 2D evaluations of all slices, or \n"+
    "     calculate the 3D PSD of the entire volume.\n"+
    "     \n"+
    "     References:\n"+
    " 1 - Doe J., Roe R., Poe P., Moe M., \"FIB Nanotomography of \n"+
    "     Particulate Systems - Part II: Particle Recognition and Effect of \n"+
    "     Boundary Truncation.\", Journal American Ceramics Society 89(8), \n"+
    "     pp.2586-2595, 2006\n";
  
  /**
   * ImageJ plugin setup function for the <b>xParticle Size Distribution</b> plugin.
   * @param arg   String:  argument of the setup function
   * @param imp  ImagePlus:  ImagePlus handler for the current image
   * @return   int:  flags for triggering the image handling
   */
  public int setup(String arg, ImagePlus imp) {
    // Image information
    if (imp != null) {
      imageTitle = imp.getTitle();
      ima = imp;
      // The output path defaults to the image directory only when it is null; the static field
      // starts as "", so this takes effect only after it was set to null elsewhere.
      if (ofilnamTxt == null) {
        FileInfo fi = imp.getOriginalFileInfo();
        if (fi != null && fi.directory != null) {
          ofilnamTxt = imp.getOriginalFileInfo().directory.replace('\\', '/');
        } else {
          ofilnamTxt = "";
        }
      }
      stackSize = imp.getStackSize();
    } else {
      if (! IJ.macroRunning()) {
        histFilnamIndex = 1;  // read in from file
        fromFiles = true;
      } // end if !IJ ...
    } // end else ...
    
    // Dialog etc ...
    if (! showDialog()) {
      return DONE;
    } else {
      // NO_CHANGES and NO_UNDO because the image is only read; DOES_STACKS makes ImageJ call run
      // once per slice, which imageInput relies on through stackID.
      int returnValue = NO_CHANGES+NO_UNDO+DOES_8G+DOES_16+DOES_32+DOES_RGB;
      if (processStack) {
        returnValue += (DOES_8C+DOES_STACKS);
      } else {
        returnValue += DOES_8C;
      }
      return returnValue;
    } // end else ...
  } // end setup

  
  /**
   * ImageJ plugin run for the <b>xParticle Size Distribution</b> plugin.
   * @param ip  ImageProcessor:  ImageProcessor of the image
   */
  public void run(ImageProcessor ip) {
    // Data input
    Object[] buf = imageInput(ip);
    // A null result means a size mismatch between slices; the error has already been shown.
    if (buf == null) return;
    if (buf[0] == null) return;
    // Image info: mx,my,mz, stackSize, type, bitDepth
    int mx = ((int[]) buf[1])[0];
    int my = ((int[]) buf[1])[1];
    int mz1 = ((int[]) buf[1])[2];
    int stackSiz1 = ((int[]) buf[1])[3];
    int type = ((int[]) buf[1])[4];
    int bitDepth = ((int[]) buf[1])[5];
    
    // Start monitoring
    monitor = new Timer(2000, this);
    monitor.start();
    
    // Calculate the PSD (after the last slice if all slices are evaluated together)
    if (evalTypeIndex > 0 && mz1 > 1) {
      if (stackID == mz1) {
        IJ.showProgress(50, 100);
        IJ.showStatus("Calculate particle size distribution...");
        calculatePSD(type);
      }
    } else {
      IJ.showStatus("Calculate particle size distribution...");
      calculatePSD(type);
    }
    
    // Stop monitoring
    monitor.stop();
  } // end run
  

  /**
   * Replaces each tab by padding up to the next multiple of 8 columns, counted from the last
   * newline; e.g. "ab\tc" gives "ab" plus 6 spaces plus "c".
   */
  public static String tabs2spaces(String s) {
    int tabInc = 8;
    String str;
    String spaces = "";
    for (int i = 0; i < tabInc; i++) {
      spaces += " ";
    }
    // The loop ends because every pass removes one tab from s.
    while (s.indexOf('\t') >= 0) {
      str = s.substring(0, s.indexOf('\t')) + spaces;
      String head = "";
      if (str.indexOf(10) >= 0) {
        head = str.substring(0, str.lastIndexOf(10)+1);
        str = str.substring(str.lastIndexOf(10)+1);
      }
      String tail = s.substring(s.indexOf('\t')+1);
      // nSpaces rounds the padded head down to a tab stop; a head of 3 chars plus 8 spaces (11) is
      // cut to 8, then 8 spaces more are appended after it.
      int nSpaces = tabInc*(str.length()/tabInc);
      s = head+str.substring(0,nSpaces)+"        "+tail;
    }
    return s;
  } // end of tabs2spaces
  
  public Object[] imageInput(ImageProcessor ip) {
    // Image data and their dimensions
    if (stack == null) {
      // The image given to setup, else the first call's current image, and, when the whole stack
      // is processed, its stack are kept; later calls reuse both, so each call reads slice
      // stackID of the same image.
      if (ima == null) ima = WindowManager.getCurrentImage();
      if (processStack && stack == null) {
        stack = ima.getStack();
      }
    }
    ImageProcessor ipi;
    // stackID is 1-based and advances on every call, so it counts how many slices have been read;
    // run and calculatePSD compare it with mz to detect the last slice.
    stackID++;
        
    if (processStack) {
      ipi = stack.getProcessor(stackID);
    } else {
      ipi = ima.getProcessor();
    }
    
    // An exact copy of the whole image, whatever the ROI, since mx and my below are the full image
    // size.
    ipi = ipi.duplicate();
    int mx = ima.getWidth();
    int my = ima.getHeight();
    int nxy = mx*my;
    int type = ima.getType();
    int stackSize = ima.getStackSize();
    int mz = ima.getStackSize();
    if (!processStack) mz = 1;
    int ncolChan = ima.getProcessor().getNChannels();
    
    int bitDepth = 0;
    if (mxyz == null) {
      mxyz = new int[3];
    }
    // The first slice fixes the reference size; each later slice must match it in x, y and z, or
    // null is returned and run stops without computing anything.
    if (mxyz[0] == 0) mxyz[0] = mx;
    if (mxyz[1] == 0) mxyz[1] = my;
    if (mxyz[2] == 0) mxyz[2] = mz;
    if (mxyz[0] != mx || mxyz[1] != my || mxyz[2] != mz) {
      IJ.error("Error", "Image size "+mx+" x "+my+" x "+mz+
               " does not agree with "+mxyz[0]+" x "+mxyz[1]+
               " x "+mxyz[2]);
         return null;
    } // end if ! ...
    
    // With joint evaluation of a stack (evalTypeIndex > 0, mz > 1), idata is allocated once at
    // slice 1 for the whole volume, and each slice is written at offset (stackID-1)*nxy; e.g.
    // 100x50 pixels, slice 3 starts at 10000.
    int zStart = 0;
    if (evalTypeIndex > 0 && mz > 1) {
      if (stackID == 1) {
        idata = new int[nxy*mz];
      }
      zStart = (stackID-1)*nxy;
    } else {
      // In per-slice or single-image mode the buffer holds one slice only and is replaced on each
      // call.
      idata = new int[nxy];
    }
    switch (type) {
      
      case ImagePlus.GRAY8:
      case ImagePlus.COLOR_256:
      // 8-bit unsigned integer [0, 255]
        bitDepth = 8;
        byte[] bdata = (byte[]) ipi.getPixelsCopy();
        for (int i = 0; i < nxy; i++) {
          // Java bytes are signed, so values above 127 arrive negative; adding 256 maps them back,
          // e.g. -1 becomes 255.
          if (bdata[i] >= 0) {
            idata[i+zStart] = (int) bdata[i];
          } else {
            idata[i+zStart] = 256+(int) bdata[i];
          }
        } // end for i
        break;
      
      case ImagePlus.GRAY16:
      // 16-bit unsigned integer [0, 65535]
        bitDepth = 16;
        short[] sdata = (short[]) ipi.getPixelsCopy();
        for (int i = 0; i < nxy; i++) {
          // Same for 16-bit: shorts above 32767 arrive negative, and adding 65536 restores them,
          // e.g. -2 becomes 65534.
          if (sdata[i] >= 0) {
            idata[i+zStart] = (int) sdata[i];
          } else {
            idata[i+zStart] = 65536+(int) sdata[i];
          }
        } // end for i
        break;
      
      case ImagePlus.GRAY32:
      // 32-bit floating point
        bitDepth = 32;
        float[] fdata = (float[]) ipi.getPixelsCopy();
        for (int i = 0; i < nxy; i++) {
          // Float labels are truncated toward zero, so 3.9 and 3.1 both become label 3 and -0.5
          // becomes 0.
          idata[i+zStart] = (int) fdata[i];
        } // end for i
        break;
        
      case ImagePlus.COLOR_RGB:
      // RGB color, packed into int
        bitDepth = 8;
        int[] cdata = (int[]) ipi.getPixelsCopy();
        for (int i = 0; i < nxy; i++) {
          // RGB pixels are copied as packed ints, so each distinct colour counts as its own label.
          idata[i+zStart] = cdata[i];
        } // end for i
        break;
        
      default:
        break;
    } // end switch type
    
    // Result layout read by run: width, height, slices used, slices in image, ImagePlus type, bit
    // depth (0 for types the switch does not handle).
    int[] siz = new int[6];
    siz[0] = mx;
    siz[1] = my;
    siz[2] = mz;
    siz[3] = stackSize;
    siz[4] = type;
    siz[5] = bitDepth;
    return new Object[]{idata, siz};
  } // end imagaInput 
  
  
  /** 
   * calculatePSD: calculate the particle size distribution (PSD), 
   * display it, and write it to file
   */
  public void calculatePSD(int colType) {
    // The monitor reads ijps, so it is set here before any long computation and shared with the
    // static hook of xParticleSizeDistribution.
    ijps = new xIJprintln("PSD: ");
    xParticleSizeDistribution.ps = ijps;
    int doLog1 = 2;
    boolean do2D = true;
    if (evalTypeIndex >= 2) {
      do2D = false;
    }
    xParticleSizeDistribution ppsd;
    // Reading a stored histogram requires a non-empty file name; otherwise all geometry is set
    // from the dialog and particles are taken from idata below.
    if (histFilnamIndex == 1 && 
        (iofilnamDat.length() > 0)) {
      xProps.err = ijps;
      ppsd = new xParticleSizeDistribution(doLog1, iofilnamDat);
    } else {
      ppsd = new xParticleSizeDistribution();
      ppsd.rootDir = iofilnamDat;
      ppsd.doLog = doLog1;
      ppsd.dx = dxyz[0];
      ppsd.dy = dxyz[1];
      ppsd.dz = dxyz[2];
      ppsd.adjBorder = 0;
      if (adjBorder) ppsd.adjBorder = 1;
      ppsd.do2D = do2D;
      // In 2D evaluation each slice is flat, so the z voxel size is forced to 1 for the
      // computation.
      if (do2D) {
        ppsd.dz = 1.0;
      } // end if ...
    } // end else ...
    ppsd.borderCorr = borderCorrIndex;
    ppsd.cumul = cumulIndex;
    ppsd.sigma = dsigma;
    if (ppsd.sigma != null) {
      // Kernel half-size per axis is ceil(2*sigma+1); e.g. sigma 1.5 gives 4. dsigma always has 3
      // entries when set, since dialogItemChanged expands 1 or 2 values.
      int ix = (int) Math.ceil(2*dsigma[0]+1);
      int iy = (int) Math.ceil(2*dsigma[1]+1);
      int iz = (int) Math.ceil(2*dsigma[2]+1);
      ppsd.halfsiz = new int[] {ix, iy, iz};
    } // end if ...
    if (histFilnamIndex == 2) {
      ppsd.filnamPSD = iofilnamDat.trim();
    }
    ppsd.titlePSD = macroStr;
    if (histFilnamIndex != 1 || iofilnamDat.length() == 0) {
      ppsd.colType = colType;
    
      // Read bitmap grain volumes
      if (evalTypeIndex == 0) {
        // Per-slice evaluation passes a depth of 1 so only the current slice is analysed.
        int[] mxyz1 = new int[] {mxyz[0], mxyz[1], 1};
        ppsd.grabParticlesFromBuffer(mxyz1, idata);
      } else {
        ppsd.grabParticlesFromBuffer(mxyz, idata);
      }
    }
    totvol = ppsd.totvol;
    parvol = ppsd.parvol;
    background = ppsd.background;
    
    // Write data to the output buffer
    String textOut = writeToText(ppsd);
    // infoStr accumulates the text of every slice and is shown and written only once, after the
    // last slice.
    infoStr += tabs2spaces(textOut);
    
    // Output the macro to a window and write result in a txt file
    //   if only a single image was defined, or after the last slice
    if (mxyz == null || stackID == mxyz[2]) {
      if (write2File && (ofilnamTxt != null) && (ofilnamTxt.length() > 0)) {
        write2Textfile(infoStr, ofilnamTxt);
      }
      String title;
      if (ima != null) {
        title = ima.getTitle();
      } else {
        title = ppsd.rootDir;
      }
      TextWindow imageTextWindow 
        = new TextWindow("Particle size distribution of "+title, 
                         infoStr, 800, 800);
      if (mxyz == null || evalTypeIndex == 0 || 
          (evalTypeIndex > 0 && mxyz[2] > 1)) {
        IJ.showProgress(100, 100);
      }
    } // end if stackID == mxyz[2]
    
  } // end of calculatePSD
  
  public static void write2Textfile(String textOut, String ofilnamTxt) {
    String txt;
    xFile txtfil = new xFile();
    txtfil.open("W", ofilnamTxt);
    // Only text ending in a newline is written; a trailing piece without '\n' is dropped.
    while (textOut.indexOf('\n') >= 0) {
      txt = textOut.substring(0, textOut.indexOf('\n'));
      textOut = textOut.substring(textOut.indexOf('\n')+1);
      txtfil.write(txt);
    } // end while textOut.indexOf('\n') >= 0
    txtfil.close();
  } // end of write2Textfile
  
  public String writeToText(xParticleSizeDistribution ppsd) {
    // Voxel volume converts voxel counts to physical volumes below; with dx=dy=dz=2 each voxel is
    // 8.
    double V = dxyz[0]*dxyz[1]*dxyz[2];
      // voxel volume
    String str = "";
    String titleImage = "";
    String titleSlice = "";
    String pathName = "";
    String titlePSD = "Particle size distribution";
    // Output image or macro name
    if (ima != null) {
      int nSlices = ima.getNSlices();
      // A stack analysed one slice at a time is labelled by the current slice label rather than
      // the window title.
      if (nSlices > 1 && mxyz[2] == 1) {
        ImageStack li2 = ima.getStack();
        titleImage = li2.getSliceLabel(ima.getCurrentSlice());
      } else {
        titleImage = ima.getTitle();
        titleImage = titleImage.replace('\\','/');
        // A title containing a path is replaced by "*", since pathName is prepended to it.
        if (titleImage.indexOf('/') >= 0) {
          titleImage = "*";
        } // end if titleImage.indexOf('/') >= 0
        if (ppsd.mz == 1 && ima.getStack() != null) {
          titleSlice = ima.getStack().getSliceLabel(stackID);
        }
      } // end else ... nSlices ...
      // Output path name
      if (ima.getOriginalFileInfo() != null && 
          ima.getOriginalFileInfo().directory != null) {
        pathName = ima.getOriginalFileInfo().directory;
        pathName = pathName.replace('\\','/');
      } // end if ima.getOriginalFileInfo() != null && ...
    } else {
      pathName = ppsd.rootDir;
    } // end else ... ima == null ...
    if (stack == null) {
      str += xFormat.sprintf("# Macro: %s\n", new xParam().put(macroStr));
      str += xFormat.sprintf("# Single image: %s\n", 
                      new xParam().put(pathName+titleImage));
    } else if (evalTypeIndex > 0) {
      str += xFormat.sprintf("# Macro: %s\n", new xParam().put(macroStr));
      str += xFormat.sprintf("# Image volume: %s\n", 
                      new xParam().put(pathName+titleImage));
    } else {
      // In per-slice stack mode the macro and stack header appear once, before the first slice;
      // each slice then gets its own heading.
      if (stackID == 1) {
        str += xFormat.sprintf("# Macro: %s\n", new xParam().put(macroStr));
        str += xFormat.sprintf("# Image stack: %s\n", 
                        new xParam().put(pathName+titleImage));
      }
      str += xFormat.sprintf("\n# Image: %s\n", 
                      new xParam().put(titleSlice));
    } // end else ... stack == null
    str += xFormat.sprintf("# Number of voxels mx, my, mz: (%d, %d, %d)\n", 
                    new xParam().put(ppsd.mx).put(ppsd.my).put(ppsd.mz));
    str += xFormat.sprintf("# Voxel size dx, dy, dz: (%f, %f, %f)\n", 
                    new xParam().put(dxyz[0]).put(dxyz[1]).put(dxyz[2]));
    str += xFormat.sprintf("# Background value: %d\n", 
                    new xParam().put(background));
    str += xFormat.sprintf("# Minimal and maximal values: %d, %d\n", 
                    new xParam().put(ppsd.mini).put(ppsd.maxi));
    str += xFormat.sprintf("# Total volume [nm^3]: %16f\n", 
                   new xParam().put((double) totvol*V));
    str += xFormat.sprintf("# Total particle volume [nm^3]: %16f\n", 
                   new xParam().put((double) parvol*V));
    str += xFormat.sprintf("# Total # voxels []: %12d\n", 
                   new xParam().put(totvol));
    str += xFormat.sprintf("# Total # particle voxels []: %12d\n", 
                   new xParam().put(parvol));
    // Fraction in percent; totvol of 0 gives NaN or infinity rather than an exception, as this is
    // double division.
    str += xFormat.sprintf("# Total particle fraction [%%]: %16f\n", 
                   new xParam().put(100.*parvol/totvol));
    if (ppsd.partCounts != null) {
      str += xFormat.sprintf("# particles = %d\n", 
                     new xParam().put(ppsd.partCounts.length));
    } // end if ppsd.partCounts != null
    String[] info = ppsd.sprintBorderParticleNum();
    if (info != null) {
      for (int i = 0; i < info.length; i++) {
        str += xFormat.sprintf("# %s\n", new xParam().put(info[i]));
      } // end for i
    } // end if info != null
    String[] saux = null;
    Object[] res = ppsd.sprintPlotParticlePara(sprintWhat, cclusterTyp[clusterTypIndex], 
                                    binsStr, (plotInOne)?1:2, null, null);
    if (res != null) saux = (String[]) res[0];
    if (saux != null) {
      for (int j = 0; j < saux.length; j++) {
        str += xFormat.sprintf("%s\n", new xParam().put(saux[j]));
      } // end for j
    } // end if saux != null
    return str;
  } // end of writeToText
  
  /**
   * Dialog
   */
  private boolean showDialog() {
    // Macros and recording need the blocking GenericDialog so values are read in order;
    // interactive use gets the non-blocking variant.
    if (Recorder.record || IJ.macroRunning()) {
      gd = new GenericDialog("Particle size distribution of "+imageTitle);
    } else {
      gd = new xNonBlockingGenericDialog("Particle size distribution of "+imageTitle);
    } // end else ...
    // Call to the corresponding GUI
    gd.addStringField("Xsize: pixel / voxel size in x", 
                      dxyz[0]+"", 16);
    gd.addStringField("Ysize: pixel / voxel size in y", 
                      dxyz[1]+"", 16);
    gd.addStringField("Zsize: pixel / voxel size in z", 
                      dxyz[2]+"", 16);
    gd.addMessage("Features for printing:\n"+
                  "particle ID ('i'), particle volume ('v'), cumulative particle volume ('V'), "+
                  "particle surface areas ('a'), \n"+
                  "cumulative particle surface area ('A'), mean particle radius ('r'), "+
                  "number of particle borders ('b'), \n"+
                  "particle count ('c'), cumulative particle count ('C'), "+
                  "particle count weighted according to the number \n"+
                  "of bounderies ('w'), cumulative particle count weighted according to the number "+
                  "of bounderies \n"+
                  "('W'), boundary value in case of clustering ('z'), cluster mean value in case "+
                  "of clustering ('m')");
    gd.addStringField("Features for printing", sprintWhat, 24);
    gd.addChoice("Border correction", borderCorr, 
                 borderCorr[borderCorrIndex]);
    gd.addChoice("Cumulation mode", cumul, 
                 cumul[cumulIndex]);
    gd.addChoice("Cluster types for summing up clusters", clusterTyp, 
                 clusterTyp[clusterTypIndex]);
    gd.addStringField("Intervals for clustering (Matlab notation)", binsStr, 24);
    gd.addCheckbox("Plot one single graph (instead of multiple plots)?", 
                   plotInOne);
    gd.addStringField("Sigma in x, [y, z] of Gauss filter for surface calculation", 
                      sigma, 24);
    gd.addCheckbox("Subtract void border around the volume?", 
                   adjBorder);
    gd.addChoice("Read or write particle histogram from / to file", 
                 histFilnam, histFilnam[histFilnamIndex]);
    gd.addStringField("File for input / output particle histogram", 
                      iofilnamDat, 24);
    gd.addCheckbox("Write particle histogram to output files?", 
                   write2File);
    gd.addStringField("Output directory for results", ofilnamTxt, 24);
    // Stack fields exist only for stacks; dialogItemChanged and EnableDisableThread read them
    // under the same condition so field order stays aligned.
    if (stackSize > 1) {
      gd.addCheckbox("Entire stack processing?", 
                     processStack);
      gd.addChoice("Evaluation types", evalType, 
                   evalType[evalTypeIndex]);
    }
    
    // Sets the initial enabled state of dependent fields from the current settings.
    new EnableDisableThread(xParticle_Size_Distribution.this, stackSize, processStack, 
        evalTypeIndex, clusterTypIndex, histFilnamIndex, write2File, gd).start();
    
    hlp = new xImageJhelp(gd, hlpText);
    // Help button
    hlp.createHelpButton();
    gd.addDialogListener(this);
    gd.showDialog();
    if (gd.wasCanceled()) return false;
    if (gd.invalidNumber()) {
      IJ.error("Error", "Invalid input number");
      return false;
    }
    IJ.register(this.getClass());
    // Histogram-from-file without an image is computed here, and false is returned so ImageJ does
    // not call run.
    if (fromFiles && histFilnamIndex == 1 && (iofilnamDat.length() > 0)) {
      if (new File(iofilnamDat).exists()) {
        IJ.showProgress(20, 100);
        calculatePSD(-1);
        IJ.showProgress(100, 100);
      } else {
        if (histFilnamIndex == 1) {
          IJ.error("Please either open one or more images, "+
                   "or specify a valid path "+
                   "to an input text file "+
                   "containing the already calculated particle histogram!");
        } else if (iofilnamDat.length() > 0) {
          IJ.error("The specified input image path is invalid!");
        }
      } // end else ...
      return false;
    } // end if fromFiles ...
    return true;
  } // end showDialog
  
  // Reads the dialog values and updates the macro string
  public boolean dialogItemChanged(GenericDialog gd, AWTEvent e) {
    int i;
    String str;
    double[] dauxx;
    // Each size field may carry a unit suffix, e.g. "2.5nm" gives 2.5 and units "nm"; the last
    // suffix found wins. An exponent is part of the number, e.g. "1e-3mm" gives 0.001 and "mm".
    // A non-numeric value throws.
    for (i = 0; i < 3; i++) {
      str = gd.getNextString().trim();
      int index = 0;
      while (index < str.length() && 
             (!Character.isLetter(str.charAt(index)) || 
              (index > 0 && "eE".indexOf(str.charAt(index)) >= 0 && 
               index+1 < str.length() && !Character.isLetter(str.charAt(index+1))))) {
        index++;
      }
      if (index < str.length()) {
        units = str.substring(index);
        str = str.substring(0, index).trim();
      }
      dxyz[i] = new Double(str).doubleValue();
    }
    
    // The getNext calls must follow the order in which fields were added in showDialog.
    sprintWhat = gd.getNextString();
    borderCorrIndex = gd.getNextChoiceIndex();
    cumulIndex = gd.getNextChoiceIndex();
    clusterTypIndex = gd.getNextChoiceIndex();
    binsStr = gd.getNextString();
    plotInOne = gd.getNextBoolean();
    sigma = gd.getNextString();
    // One sigma value is used for all three axes, two values reuse y for z, and an unparsable
    // string leaves the previous dsigma.
    if (sigma.length() > 0) {
      dauxx = xInputArgs.parseNvariables(sigma);
      if (dauxx != null) {
        if (dauxx.length >= 3) {
          dsigma = dauxx;
        } else if (dauxx.length >= 2) {
          dsigma = new double[] 
            {dauxx[0], dauxx[1], dauxx[1]};
        } else if (dauxx.length >= 1) {
          dsigma = new double[] 
            {dauxx[0], dauxx[0], dauxx[0]};
        } // end if dauxx.length
      } // end if dauxx != null
    } else {
      dsigma = null;
    } // end else sigma.length() > 0
    adjBorder = gd.getNextBoolean();
    histFilnamIndex = gd.getNextChoiceIndex();
    iofilnamDat = gd.getNextString();
    write2File = gd.getNextBoolean();
    ofilnamTxt = gd.getNextString();
    if (stackSize > 1) {
      processStack = gd.getNextBoolean();
      evalTypeIndex = gd.getNextChoiceIndex();
    }
    // The dependent fields are re-enabled after every change using the values just read.
    new EnableDisableThread(xParticle_Size_Distribution.this, stackSize, processStack, 
        evalTypeIndex, clusterTypIndex, histFilnamIndex, write2File, this.gd).start();
    
    // The macro string mirrors the current dialog values and is used as the output title and in
    // the text header.
    macroStr = "run(\"xParticle Size Distribution\", \" "+
               "xsize="+dxyz[0]+" ysize="+dxyz[1]+" zsize="+dxyz[2]+" "+
               "print="+sprintWhat+" "+
               "border=["+borderCorr[borderCorrIndex]+"] "+
               "cumulation=["+cumul[cumulIndex]+"] "+
               "binsStr="+binsStr+
               ((plotInOne)?" plot":"")+" "+
               "cluster=["+clusterTyp[clusterTypIndex]+"] "+
               "sigma=["+sigma+"] "+
               ((adjBorder)?" subtract":"")+" "+
               "read="+histFilnamIndex+" "+
               "input="+iofilnamDat+
               ((write2File)?" write":"")+" "+
               "output="+ofilnamTxt+
               ((processStack)?" entire":"")+" "+
               "evaluation=["+evalType[evalTypeIndex]+"]\");";
    return true;
  } // end dialogItemChanged
  
  
  // /////////////////////// Specific internal classes ///////////////////////
  private static class EnableDisableThread extends Thread {

    private int stackSize = 0;
    private boolean processStack = false;
    private int evalTypeIndex = 0;
    private int clusterTypIndex = 0;
    private int histFilnamIndex = 0;
    private boolean write2File = false;
    private GenericDialog gd;
    private final xParticle_Size_Distribution owner;
    
    public EnableDisableThread(xParticle_Size_Distribution owner, int stackSize, boolean processStack, 
        int evalTypeIndex, int clusterTypIndex, int histFilnamIndex, boolean write2File, GenericDialog  gd) {
      this.owner = owner;
      this.stackSize = stackSize;
      this.processStack = processStack;
      this.evalTypeIndex = evalTypeIndex;
      this.clusterTypIndex = clusterTypIndex;
      this.histFilnamIndex = histFilnamIndex;
      this.write2File = write2File;
      this.gd = gd;
    }

    public void run() {
      // processStack .true. - evalType (2D(1)/3D(2))
      if (stackSize > 1) {
        // Choice 4 is the evaluation type, present only for stacks; without whole-stack processing
        // it is reset to the first entry and disabled.
        Vector choices = gd.getChoices();
        if (processStack) {
          ((Choice) choices.elementAt(4)).setEnabled(true);
        } else {
          evalTypeIndex = 0;
          if (!IJ.macroRunning()) {
            ((Choice) choices.elementAt(4)).select(0);
          } // end if !IJ.macroRunning()
          ((Choice) choices.elementAt(4)).setEnabled(false);
        } // end if processStack
      } // end if stackSize > 1
      
      // String field 4 is the clustering intervals, 6 the histogram file and 7 the output
      // directory.
      Vector fields = gd.getStringFields();
      // Intervals must be enabled if clusterTypIndex > 0
      if (clusterTypIndex > 0) {
        ((TextField) fields.elementAt(4)).setEnabled(true);
      } else {
        ((TextField) fields.elementAt(4)).setEnabled(false);
      } // end if clusterTypIndex > 0
      
      if (histFilnamIndex >= 1) {
        ((TextField) fields.elementAt(6)).setEnabled(true);
      } else {
        ((TextField) fields.elementAt(6)).setEnabled(false);
      } // end if histFilnamIndex >= 1
      
      if (write2File) {
        ((TextField) fields.elementAt(7)).setEnabled(true);
      } else {
        ((TextField) fields.elementAt(7)).setEnabled(false);
      } // end if write2File
    } // end run
    
  } // end EnableDisableThread
  // /////////////////////// end Specific internal classes ///////////////////
  
  public void actionPerformed(ActionEvent e) {
    // Only the PSD timer is handled; ijps is set before the timer starts in run.
    if (e.getSource() == monitor) {
      IJ.showStatus(ijps.getStr());
    } // end if e.getSource() == monitor
  } // end actionPerformed
  
} // end xParticle_Size_Distribution
