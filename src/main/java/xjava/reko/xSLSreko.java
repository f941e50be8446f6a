package xjava.reko;

import java.awt.Color;
import java.util.Arrays;

import xjava.display.xDisplay;
import xjava.display.xGeomView;
import xjava.file.xFile;
import xjava.file.xImageVolIO;
import xjava.filter.xFilter;
import xjava.matrix.xVector;
import xjava.polyfit.xPolyfit2D;
import xjava.polyfit.xTransformFunc;
import xjava.printf.xFormat;
import xjava.printf.xParam;
import xjava.utilities.xArgs;
import xjava.utilities.xInputArgs;
import xjava.utilities.xList;
import xjava.utilities.xStatistics;
import xjava.utilities.xTimer;

/**
 * Preprocessing and reconstruction of synchrotron projections:
 * dark and flat field correction, centre of gravity translation of the projections,
 * conversion of the projections to sinograms and filtered backprojection of the sinograms.
 * Input may be raw projections ('r'), corrected projections ('p') or sinograms ('s').
 */
@SuppressWarnings("javadoc")
public class xSLSreko
{
  /**
   * Fields are public and keep their defaults until set; main copies every parsed option onto the
   * instance before calling reko(), which reads them directly.
   */
  public xSLSreko(String inPaath, String outPaath, char inType)
  {
    this.inType  = inType;
    this.inPaath = inPaath;
    this.outPaath = outPaath;
  }

  // input
  public char inType     = 'r';  // 'r' raw projections, 'p' corrected projections, 's' sinograms
  public String inPaath  = "./";

  // runtime parameters
  public String outPaath = "./";

  public char filterTyp  = 'l';              // (m) Hamming (h) Hann, (r) Rectangular, (p) Parzen, (l) Shepp&Logan
  public double cutOffFreq = 0.50;           // cut off freqency Convolution Filter

  public int[] ipro = null; // projection image IDs
  public int[] iflt = null; // flat      image IDs
  public int[] idrk = null; // dark      image IDs
  public  double[][] dpro; // projections
  public  double[][] dflt; // flats
  public  double[][] ddrk; // darks

  public String doLog = null;
  public boolean optionZero = true;
  public boolean fitMaxgrad = true;
  public boolean inPlace    = true;
  public boolean doCheck    = false;
  public boolean repeatTwice= false;
  public boolean remStripes = false;
  public boolean last180    = true;
  public String writeWhat = null;
  public String doDisp    = null;
  public int fitAnzpnt    = 3;         // array size for translation fit
  public int fitAnzkoeff  = 1;         // polynom degree for translation fit

  public int    numBestFlats = 2;      // number of best flat images to take average from
  public int    upscale      = 1500;   // offset for writing images
  public int    flatCorrTyp  = 1;      // 1 correction with average of flats of start and end, 0 with global average, 2 take best flat field
  public int    centreOfGravityTransTyp = 2;      // 0 no translation, 1 in x only, 2 in x and z
  public int    noiseFiltering = 0;    // filter size for noise filtering, 0: no noise filtering
  public double  filtThres     = 4500.;   // threshold for noise filtering

  public int cogAx=50, cogEx=100, cogAy=50, cogEy=100;  // ROIs for center of gravity determination
  public int flat1Ax=0, flat1Ex=40, flat2Ax=40, flat2Ex=0, flatAy=10, flatEy=10; // margins for fitting flat images (modify indices)
  public int mm,nn,mz;         // image width, # of projections, # slices
  public String[] filnams;     // names of input images

  public double filterLargeDia=100; // Filter large diameter
  public double filterSmallDia=3;   // Filter small diameter
  public double toleranceDia=3;     // Tolerance for stripes

  // created results
  public double[][] txy=null;  // x-y translations for centres of images
  public double[] mdrk;        // averaged dark current image
  public double[] dbid;
  public int[][] ibest=null;

  /**
   * Parse the command line and run the reconstruction
   * @param argv command line args
   */
  public static void main(String[] argv)
  {
    // ---------------------------------------------------------------------------
    //  running
    // ---------------------------------------------------------------------------
    char inType       = 'r'; // 'r' projection data, 'p': preprocessed projections, 's': preprocessed sinograms
    char   filterTyp=   'l'; // (m) Hamming (h) Hann, (r) Rectangular, (p) Parzen, (l) Shepp&Logan
    String inPath     = "./";
    String outPath    = "./";
    String projIds    = null; // null: all except specified darks and flats
    String flatIds    = null; // flat image IDs
    String darkIds    = null; // dark image IDs
    String doLog      = null; // log options
    String writeWhat  = null; // write options
    String doDisp     = null; // display options
    boolean optionZero = true;  // suppress negative pixel values (default: true)
    boolean fitMaxgrad = true;  // constrict polynom degree of translation fit (default: true)
    boolean inPlace    = true;  // translate projections in place (default: true)
    boolean doCheck    = false; // do plausibility check (default: no)
    boolean repeatTwice= false; // repetitive translations (default: no)
    boolean last180    = true;  // last projection turned by 180 degrees relative to the first one
    // runtime parameters
    int    numBestFlats= 2;     // number of best flats to take average from
    int    upscale = 1500;      // offset for writing
    int    flatCorrTyp = 1;     // 1 correction with average of flats of start and end
    int    centreOfGravityTransTyp = 2;  // 0 none, 1 in x only, 2 in x and z
    int    noiseFiltering = 0;  // filter size, 0: no noise filtering
    double filtThres      = 4500;   // threshold for noise filtering
    double cutOffFreq     = 0.50; // cut off freqency Convolution Filter
    int fitAnzpnt    = 3;         // array size for translation fit
    int fitAnzkoeff  = 1;         // polynom degree for translation fit
    int cogAx=50, cogEx=100, cogAy=50, cogEy=100;  // ROIs for center of gravity determination
    int flat1Ax=0,  flat1Ex=40, flat2Ax=40, flat2Ex=0, flatAy=10, flatEy=10; // margins for fitting flat images (modify indices)

    if(argv.length == 0) argv = new String[] { "-u" };
    Object[] args = xArgs.getArgs(argv, "xjava.reko.xSLSreko",
      "This program provides some preprocessing of synchrotron projections for the reconstruction.  The projections are dark and flat field corrected, and the center of rotation translated to the center of the projections.\nExample call:\n'java -Xmx2g xjava.reko.xSLSreko -i E:/Data/Mara/Bilder/SLS/sik2a/SIK2A/ -o E:/Data/Mara/Bilder/SLS/sik2a/SIK2A/bid0/ -t r -p 10:260 -f 5:9,261:265 -d 0:4 -rc 49 504 49 299 -rf 1 40 74 0 10 9 -c p -j ri - l g'\nruns a flat and dark field and a center of gravity correction of the projection set and reconstructs.  Filtered backprojection with Parzen filter is used for image reconstruction.  The images containing the ROIs as well as some resulting reconstructed images are displayed.   Furthermore, some global log information is provided during calculation.",
      new xArgs()
      .put("-i  <inputPath>", 's', "General input path for the projection / dark /flat field images.  (Default: '"+inPath+"')")
      .put("-o  <outputPath>", 's', "Output path for corrected projections, sinograms, images.  (Default: '"+outPath+"')")
      .put("-t  <inputType>", 's', "Type of input files ('r': raw projections, 'p': corrected projections, 's': sinograms).  (Default: '"+inType+"')")
      .put("-ct  <filterTyp>", 's', "Type of convolution filter for backprojection ('r': Rectangular, 'h': Hann, 'm': Hamming, 'p': Parzen, 'l': Shepp&Logan).  (Default: '"+filterTyp+"')")
      .put("-cf  <cutOffFreq>", 'd', "Cut off frequency for convolution filter.  (Default: "+cutOffFreq+")")
      .put("-p  <vals>", 's', "Projection image IDs (zero based!).  Uses Matlab notation, that is, ':' is allowed, i.e. '0:3' means 0,1,2,3 or '5:3:14,1:2:4,10' means 5,8,11,14,1,3,10 (comma separated numbers are allowed as well).  (Default: '"+projIds+"')")
      .put("-f  <vals>", 's', "Flat field image IDs (zero based!).  Uses the same notation as option -p.  (Default: '"+flatIds+"')")
      .put("-d  <vals>", 's', "Dark field image IDs (zero based!).  Uses the same notation as option -p.  (Default: '"+darkIds+"')")
      .put("-l  <logDef>", 's', "Log information switch (Options 'g': general information, 'n': names of selected images, 't': translation information for projections).  (Default: '"+doLog+"')")
      .put("-w  <writeDef>", 's', "Write to file (Options 'p': projections, 's': sinograms, 'i': reconstructed images).  (Default: '"+writeWhat+"')")
      .put("-j  <dispDef>", 's', "Display images (Options 'r': ROIs for centre of gravity and for optimal flat fields switch, 'i': reconstructed images, 'd': dislocations before and after translations, 's': corrected sinograms, 'p': sinograms before and after stripes removal, 't': projections before and after translations, 'c': flat and dark field corrections, 'o': original projections, flat and dark fields, 'a': average dark field).  (Default: '"+doDisp+"')")
      .put("-oz", 'b', "Zero negative projection values for background image and center of gravity switch.  (Default: "+optionZero+")")
      .put("-oi", 'b', "Translate projections in place (memory saving) switch.  (Default: "+inPlace+")")
      .put("-oc", 'b', "Check center of gravity after translation and determine errors switch.  (Default: "+doCheck+")")
      .put("-or", 'b', "Repeat center of gravity determination after the translation for achieving better regions of interest switch.  (Default: "+repeatTwice+")")
      .put("-of", 'b', "For translation fit, constrict polynom degree to 'fitAnzkoeff' switch.  Default: "+fitMaxgrad+")")
      .put("-op", 'b', "Are last projections turned by 180\u00b0 relative to first projections? (if not, they are turned by 180\u00b0 * (1. - 1. / npro) only) .  (Default: "+last180+")")
      .put("-ip  <fitAnzpnt>", 'i', "Array size for translation fit.  (Default: "+fitAnzpnt+")")
      .put("-ik  <fitAnzkoeff>", 'i', "Polynom degree for translation fit.  (Default: "+fitAnzkoeff+")")
      .put("-if  <numBestFlats>", 'i', "Number of best flat images to take the average from.  (Default: "+numBestFlats+")")
      .put("-iu  <upscale>", 'i', "Upscale offset for image storage.  (Default: "+upscale+")")
      .put("-ic  <flatCorrTyp>", 'i', "Type of flat correction (0: average flat images, 1: average first and last bunch of flat images, 2: look for best flat fields for all projections).  (Default: "+flatCorrTyp+")")
      .put("-ig  <centGravTrnTyp>", 'i', "Type of centre of gravity translation (0: none, 1: in x only, 2: in x and z).  (Default: "+centreOfGravityTransTyp+")")
      .put("-in  <noiseFilt>", 'i', "Filter size for special noise filtering (0: no noise filtering).  (Default: "+noiseFiltering+")")
      .put("-nt  <filtThres>", 'd', "Threshold for special noise filtering.  (Default: "+filtThres+")")
      .put("-rcc  <cogAx cogEx cogAy cogEy>", 'i', "Center of gravity ROI (ax, ex, ay, ey).  (Default: ("+cogAx + " " + cogEx + " " + cogAy + " " + cogEy + "))", 4)
      .put("-rcx  <cogAx cogEx>", 'i', "Center of gravity ROI (start x, end x).  (Default: ("+ cogAx + " " + cogEx + "))", 2)
      .put("-rcy  <cogAy cogEy>", 'i', "Center of gravity ROI (start y, end y).  (Default: ("+cogAy + " " + cogEy + "))", 2)
      .put("-rff  <flat1Ax flat1Ex flat2Ax flat2Ex flatAy flatEy>", 'i', "Region outside of the object for matching the flat images (start x1, end x1, start x2, end x2, start y, end y).  (Default: ("+flat1Ax + " " + flat1Ex + " " + flat2Ax + " " + flat2Ex + " " + flatAy + " " + flatEy + "))", 6)
      .put("-rf1x  <flat1Ax flat1Ex>", 'i', "First region  outside of the object for matching the flat images  (start x, end x).  (Default: ("+flat1Ax + " " + flat1Ex + "))", 2)
      .put("-rf2x  <flat2Ax flat2Ex>", 'i', "Second region  outside of the object for matching the flat images  (start x, end x).  (Default: ("+flat2Ax + " " + flat2Ex + "))", 2)
      .put("-rfy  <flatAy flatEy>", 'i', "Regions  outside of the object for matching the flat images  (start y, end y).  (Default: ("+flatAy + " " + flatEy + "))", 2)
      );


    int j=0;
    if(args[j++] != null) inPath = ((String)args[j-1]).replace('\\','/');
    if(args[j++] != null) outPath = ((String)args[j-1]).replace('\\','/');
    if(args[j++] != null) inType = ((String) args[j-1]).charAt(0);
    if(args[j++] != null) filterTyp = ((String) args[j-1]).charAt(0);
    if(args[j++] != null) cutOffFreq = (Double) args[j-1];
    if(args[j++] != null) projIds=(String)args[j-1];
    if(args[j++] != null) flatIds=(String)args[j-1];
    if(args[j++] != null) darkIds=(String)args[j-1];
    if(args[j++] != null) doLog=(String)args[j-1]; if(doLog == null) doLog="";
   if(args[j++] != null) writeWhat=(String)args[j-1]; if(writeWhat == null) writeWhat="";
   if(args[j++] != null) doDisp=(String)args[j-1]; if(doDisp == null) doDisp="";
    if(args[j++] != null) optionZero = !optionZero;
    if(args[j++] != null) inPlace    = !inPlace;
    if(args[j++] != null) doCheck    = !doCheck;
    if(args[j++] != null) repeatTwice= !repeatTwice;
    if(args[j++] != null) fitMaxgrad = !fitMaxgrad;
    if(args[j++] != null) last180 = !last180;
    if(args[j++] != null) fitAnzpnt=(Integer)args[j-1];
    if(args[j++] != null) fitAnzkoeff=(Integer)args[j-1];
    if(args[j++] != null) numBestFlats=(Integer)args[j-1];
    if(args[j++] != null) upscale=(Integer)args[j-1];
    if(args[j++] != null) flatCorrTyp=(Integer)args[j-1];
    if(args[j++] != null) centreOfGravityTransTyp=(Integer)args[j-1];
    if(args[j++] != null) noiseFiltering=(Integer)args[j-1];
    if(args[j++] != null) filtThres=(Double)args[j-1];


    if(args[j++] != null) {
       int[] values = (int[]) args[j-1];
       if(values != null) {
    	 if(values.length >= 1) cogAx = values[0];
    	 if(values.length >= 2) cogEx = values[1];
    	 if(values.length >= 3) cogAy = values[2];
    	 if(values.length >= 4) cogEy = values[3];
       }
    }
    if(args[j++] != null) {
       int[] values = (int[]) args[j-1];
       if(values != null) {
    	 if(values.length >= 1)    cogAx = values[0];
    	 if(values.length >= 2)    cogEx = values[1];
       }
    }
    if(args[j++] != null) {
       int[] values = (int[]) args[j-1];
       if(values != null) {
    	 if(values.length >= 1)    cogAy = values[0];
    	 if(values.length >= 2)    cogEy = values[1];
       }
    }
    if(args[j++] != null) {
       int[] values = (int[]) args[j-1];
       if(values != null) {
    	 if(values.length >= 1)    flat1Ax = values[0];
    	 if(values.length >= 2)    flat1Ex = values[1];
    	 if(values.length >= 3)    flat2Ax = values[2];
    	 if(values.length >= 4)    flat2Ex = values[3];
    	 if(values.length >= 5)    flatAy = values[4];
    	 if(values.length >= 6)    flatEy = values[5];
       }
    }
    if(args[j++] != null) {
       int[] values = (int[]) args[j-1];
       if(values != null) {
    	 if(values.length >= 1)    flat1Ax = values[0];
    	 if(values.length >= 2)    flat1Ex = values[1];
       }
    }
    if(args[j++] != null) {
       int[] values = (int[]) args[j-1];
       if(values != null) {
    	 if(values.length >= 1)    flat2Ax = values[0];
    	 if(values.length >= 2)    flat2Ex = values[1];
       }
    }
    if(args[j++] != null) {
       int[] values = (int[]) args[j-1];
       if(values != null) {
    	 if(values.length >= 1)    flatAy = values[0];
    	 if(values.length >= 2)    flatEy = values[1];
       }
    }
    // ---------------------------------------------------------------------------
    //  starting
    // ---------------------------------------------------------------------------
    String call = "java xjava.reko.xSLSreko";
    for(int i = 0; i < argv.length; i++) call = call + " " + argv[i];

    if(doLog.indexOf('g') >= 0) {
       System.out.println("------------------------------------------------------------------------------------------------");
       System.out.println("Call: "  + call);
    }
    if(doLog.indexOf('g') >= 0) {
      System.out.println("------------------------------------------------------------------------------------------------");
      System.out.println("Path to input projections:             "+inPath);
     System.out.println("Path to output projections:            "+outPath);
     System.out.println("Input type:                            "+inType);
    switch(filterTyp) {
     case 'r': System.out.println("Convolution filter type:               Rectangular"); break;
    case 'h': System.out.println("Convolution filter type:               Hann"); break;
    case 'm': System.out.println("Convolution filter type:               Hamming"); break;
    case 'p': System.out.println("Convolution filter type:               Parzen"); break;
    default:  System.out.println("Convolution filter type:               Shepp&Logan"); break;
    }
    System.out.println("Cut off frequency convolution filter:  "+cutOffFreq);
      System.out.println("Projection images:                     "+projIds);
      System.out.println("Flat images:                           "+flatIds);
      System.out.println("Dark images:                           "+darkIds);
      System.out.println("Zero negative projection values:       "+optionZero);
      System.out.println("Translate projections in place:        "+inPlace);
      System.out.println("Check cog and determine errors:        "+doCheck);
      System.out.println("Repetitive cog calculations:           "+repeatTwice);
      System.out.println("Log information:                       "+doLog);
      System.out.println("Write to file:                         "+writeWhat);
      System.out.println("Display images code:                   "+doDisp);
      System.out.println(xFormat.sprintf("Constrict polynom degree to %2d:        ",new xParam().put(fitAnzkoeff))+fitMaxgrad);
     System.out.println("Last projection angle 180\u00b0:            "+last180);
      System.out.println("Array size for translation fit:        "+fitAnzpnt);
      System.out.println("Polynom degree for translation fit:    "+fitAnzkoeff);
      System.out.println("Number of best flats for averaging:    "+numBestFlats);     // number of best flat images to take average from
     System.out.println("Upscale offset for image storage:      "+upscale);      // offset for writing
     System.out.println("Type of flat correction:               "+flatCorrTyp);
     System.out.println("Cog translation (1: x only, 2: x, y):  "+centreOfGravityTransTyp);
     System.out.println("Center of gravity ROI:                 ( "+cogAx+", "+cogEx+", "+cogAy+", "+cogEy+" )");  // ROIs for center of gravity determination
    System.out.println("Flat ROI 1:                            ( "+flat1Ax+", "+flat1Ex+", "+flatAy+", "+flatEy+" )"); // margins for fitting flat images (modify indices)
    System.out.println("Flat ROI 2:                            ( "+flat2Ax+", "+flat2Ex+", "+flatAy+", "+flatEy+" )"); // margins for fitting flat images (modify indices)
    if(noiseFiltering > 0) {
      System.out.println("Filter size special noise filtering:   "+noiseFiltering);
      System.out.println("Noise filtering at threshold:          "+filtThres);
    }
      System.out.println("----------------------------------------------------------------");
    System.out.println();
    }

    // -------------------------------------------------------------------------
    //  reco creation
    // -------------------------------------------------------------------------
    xSLSreko sreko = new xSLSreko(inPath, outPath, inType);
    sreko.filterTyp = filterTyp;
    sreko.cutOffFreq = cutOffFreq;

    // images to read;
    if(projIds != null) sreko.ipro=xInputArgs.parseNvariablesInt(projIds);
    if(flatIds != null) sreko.iflt=xInputArgs.parseNvariablesInt(flatIds);
    if(darkIds != null) sreko.idrk=xInputArgs.parseNvariablesInt(darkIds);
    sreko.doLog = doLog;
    sreko.optionZero = optionZero;
    sreko.fitMaxgrad = fitMaxgrad;
    sreko.last180    = last180;
    sreko.inPlace    = inPlace   ;
    sreko.doCheck    = doCheck   ;
    sreko.repeatTwice= repeatTwice;
    sreko.writeWhat  = writeWhat;
    sreko.doDisp     = doDisp;
    sreko.fitAnzpnt  = fitAnzpnt;
    sreko.fitAnzkoeff= fitAnzkoeff;
    sreko.numBestFlats=numBestFlats;
    sreko.upscale    =upscale;
    sreko.flatCorrTyp=flatCorrTyp;
    sreko.centreOfGravityTransTyp = centreOfGravityTransTyp;
    sreko.noiseFiltering = noiseFiltering;
    sreko.cogAx=cogAx;
    sreko.cogEx=cogEx;
    sreko.cogAy=cogAy;
    sreko.cogEy=cogEy;
    sreko.flat1Ax=flat1Ax;
    sreko.flat1Ex=flat1Ex;
    sreko.flat2Ax=flat2Ax;
    sreko.flat2Ex=flat2Ex;
    sreko.flatAy=flatAy;
    sreko.flatEy=flatEy;
    sreko.filtThres=filtThres;
    // ---------------------------------------------------------------------------
    //  run reconstruction
    // ---------------------------------------------------------------------------
    long tim = -System.currentTimeMillis();
    sreko.reko();
    System.out.println("total processing time: "+ xTimer.calcDHMS(tim+System.currentTimeMillis()));
  }

  public void reko()
  {
        // (1) read stack of images
        if(doLog.indexOf('g') >= 0) System.out.println("read stack of images from "+inPaath+", extract projections, flat and dark images");
        // The display flag 'o' only shows the first dark, flat and projection images while
        // reading.
        Object[] proFlatDark = getProFlatDark(inPaath,doLog,(doDisp.indexOf('o') >= 0),ipro,iflt,idrk);
        dpro =  (double[][]) proFlatDark[0];
         dflt =  (double[][]) proFlatDark[1];
         ddrk =  (double[][]) proFlatDark[2];

         // Sinogram input is read as slice-major stacks (width, projections, slices), projection
         // input as (width, height, images), so nn and mz swap positions here.
         if(inType == 's') {         // sinograms
          // For sinograms the stack depth dims[2] is the number of sinogram files, and dims[1] is
          // the height of each file, that is the projection count.
          int[] dims = (int[]) proFlatDark[3]; mm=dims[0]; nn=dims[1]; mz=dims[2];
        } else {                      // projections
          int[] dims = (int[]) proFlatDark[3]; mm=dims[0]; nn=dims[2]; mz=dims[1];
        }

       // (2) get names
        filnams = (String[]) proFlatDark[4];
       // filnams[0] is assumed to contain a '.'; without one lastIndexOf returns -1 and substring
       // throws.
       String name = filnams[0].replace('\\','/');
       name = name.substring(name.lastIndexOf('/')+1);
       // The end index is the position of the dot minus one, so the character just before the
       // extension is dropped too; the next line then strips trailing digits, leaving the common
       // base of numbered file names.
       String fileBase = name.substring(0,name.lastIndexOf('.')-1); // drop the extension and the character before it
        while(fileBase.length()>0 && Character.isDigit(fileBase.charAt(fileBase.length()-1))) fileBase = fileBase.substring(0,fileBase.length()-1);
        if(doLog.indexOf('n') >= 0) printImageNames(filnams,6,ipro,iflt,idrk);

       String preamble = fileBase + "_";
       if(doLog.indexOf('g') >= 0) {
         System.out.print(dpro.length+" projections");
         if(dflt != null) System.out.print(", " + dflt.length + " flats");
         if(ddrk != null) System.out.print(", " + ddrk.length + " darks");
         System.out.println();
         System.out.println("# samples mm: "+mm+",   # projections nn: "+nn+",   # slices mz: "+mz);
         System.out.println("image preamble: "+preamble);
       }

       // (3) correct with dark flat field
       double[][] sino = dpro;
       // Corrected projections and sinograms come from writeProjs or writeSinograms, which stored
       // value*2^14 + upscale as 16 bit integers; this undoes that. Example: a stored 17884 with
       // upscale 1500 gives (17884-1500)/16384 = 1.0.
       if(inType != 'r') {           // reverse upscaling
         if(doLog.indexOf('g') >= 0) System.out.println("corrected projections or sinograms: undo upscaling");
         double factor = Math.pow(2.,14.);
         for(int i = 0; i < dpro.length; i++)
           for(int k = 0; k < dpro[i].length; k++) dpro[i][k] = ((int) (dpro[i][k] - upscale)) / factor;
       }
       // The cases fall through on purpose: raw input runs every step, 'p' starts at sinogram
       // creation, and 's' only reconstructs. Adding a break would stop the pipeline after the
       // first stage.
       switch(inType) {
         case 'r':  // raw images: dark current correction

           // 3.1: test settings
           if(doDisp.indexOf('r') >= 0) {
             dispROI("ROIs in 1st projection",dpro[0],   mm,mz,cogAx,cogEx,cogAy,cogEy,flat1Ax,flat1Ex,flat2Ax,flat2Ex,flatAy,flatEy);
             // dpro[nn-1] relies on nn being the number of projection images read, which
             // getProFlatDark reports as dpro.length.
             dispROI("ROIs in last projection",dpro[nn-1],mm,mz,cogAx,cogEx,cogAy,cogEy,flat1Ax,flat1Ex,flat2Ax,flat2Ex,flatAy,flatEy);
           }

           // 3.2: correct projections
          if(doLog.indexOf('g') >= 0) System.out.println("average dark images");
          // Only raw input reaches this point, and it requires dark and flat IDs; with no -d or -f
          // option ddrk or dflt is null and this throws.
          mdrk = averageImages(mm,mz,0,ddrk.length,ddrk);
          if(doDisp.indexOf('a') >= 0) xDisplay.DispIma(mm,mz,mdrk,"average dark image",false,2);

          if(doLog.indexOf('g') >= 0) System.out.println("flat images: subtract average dark");
          // The flats lose the dark here, but the projections keep theirs; each darkFlatCorrInv
          // variant subtracts the dark from the projections itself, so the flats must be corrected
          // before that call.
          for(int j = 0; j < dflt.length; j++)
            for(int i = 0; i < mm*mz; i++) dflt[j][i] -= mdrk[i];
          ibest=darkFlatCorrInv(mm,mz,dpro,dflt,mdrk,flat1Ax,flat1Ex,flat2Ax,flat2Ex,flatAy,flatEy, flatCorrTyp, numBestFlats,doLog,(doDisp.indexOf('c') >= 0));

           // 3.3: treat stripes of sinograms
           if(remStripes) removeStripes(mm,nn,mz,dpro,filterLargeDia,filterSmallDia,toleranceDia,doLog,(doDisp.indexOf('p') >= 0));

           // 3.4: special noise filtering
           if(noiseFiltering > 0) {
             if(doLog.indexOf('g') >= 0) System.out.println("special noise filtering");
             // The result replaces dpro, so later steps see the filtered projections; with
             // noiseFiltering 0 this block is skipped entirely.
             dpro = specialNoiseFiltering(dpro, filtThres, noiseFiltering);
           }

           // 3.5: correct position <=> compute translates
           if(centreOfGravityTransTyp > 0) {
           double[][][] trxy = corrProjPosCog(mm,nn,mz,dpro,cogAx,cogEx,cogAy,cogEy, fitAnzpnt, fitAnzkoeff, fitMaxgrad, centreOfGravityTransTyp, doLog, doDisp, optionZero, inPlace, doCheck, repeatTwice);
           // trxy[1] is the translated stack. With inPlace it is the same set of arrays already
           // stored back into the old dpro, so both references agree.
           txy = trxy[0];
           dpro = trxy[1];
           }

           if(doDisp.indexOf('s') >= 0) {
           dispSinogram(mm, nn, dpro, 0,     2, "1st sinogram"   );
           // mz/2 picks the middle detector row; every sinogram index must stay below mz.
           dispSinogram(mm, nn, dpro, mz/2,  2, "Center sinogram");
           dispSinogram(mm, nn, dpro, mz-1,  2, "Last sinogram"  );
           }

           // 3.6: write corrected projections
           if(writeWhat.indexOf('p') >= 0) {
             if(doLog.indexOf('g') >= 0) System.out.println("write dark and flat field corrected projections to "+outPaath);
             writeProjs(dpro, mm, nn, mz, preamble, outPaath, upscale);
           }
         case 'p':  // corrected projections: calculate sinogram array

           // 3.7: calculate sinograms for stack of projections
           if(doLog.indexOf('g') >= 0) System.out.println("create sinograms");
           // From here on sino, not dpro, holds the data for reconstruction; for 's' input sino
           // stays the dpro array assigned at the start of step 3.
           sino = projs2sinograms(dpro,mm,nn,mz);

           // 3.8: write sinograms
           if(writeWhat.indexOf('s') >= 0) {
             if(doLog.indexOf('g') >= 0) System.out.println("write sinograms");
             writeSinograms(sino,mm,nn,mz,preamble,outPaath,upscale);
            }
         case 's':  // sinograms: reconstruct sinograms

          // 3.9: reconstruct images
          if(writeWhat.indexOf('i') >= 0 || doDisp.indexOf('i') >= 0) {
            if(doLog.indexOf('g') >= 0) System.out.println("reconstruction of sinograms, write images");
            // A null output path tells rekoSinograms to only reconstruct and display a few slices
            // without writing. The field itself is overwritten, so later use of outPaath on this
            // instance sees null.
            if(writeWhat.indexOf('i') < 0) outPaath= null;
            System.gc();
          // With last180 the final projection repeats the first one turned by 180 degrees, so it
          // is left out: nn-1 projections then span exactly half a turn.
          if(last180) rekoSinograms(sino,mm,nn-1,mz,filterTyp,cutOffFreq,preamble,outPaath,doLog,doDisp);
          else        rekoSinograms(sino,mm,nn,mz,filterTyp,cutOffFreq,preamble,outPaath,doLog,doDisp);
         }
       }
    if(doLog.indexOf('g') >= 0) System.out.println("reko finished");
  }

  /**
   * Translate the projections such that their centres of gravity are located at the image centre in x
   * and at the mean centre of gravity in y
   *
   * @param mm       image width
   * @param nn       # images
   * @param ni       image height
   * @param dpro     projection images
   * @param cogAx    ROI for center of gravity determination (start x)
   * @param cogEx    end x
   * @param cogAy    start y
   * @param cogEy    end y
   * @param fitAnzpnt  array size for translation fit
   * @param fitAnzkoeff  polynom degree for translation fit
   * @param fitMaxgrad constrict polynom degree of translation fit
   * @param centreOfGravityTransTyp 1 translation in x only, 2 in x and y
   * @param doLog global information
   * @param doDisp show image display
   * @param optionZero  set negative values to zero for the centre of gravity
   * @param inPlace     replace the input projections by the translated ones
   * @param doCheck     check centres of gravity after translation
   * @param repeatTwice repeat the centre of gravity determination until the translations converge
   * @return double[][][] {translations per projection, translated projections}
   */
  public static double[][][] corrProjPosCog(int    mm, int    nn, int   ni,    // image width, # projections, image height
        double[][] dpro,   // projections
        int    cogAx,int cogEx    // ROI for center of gravity determination
       ,int    cogAy,int cogEy    // ROI for center of gravity determination
       ,int    fitAnzpnt, int fitAnzkoeff, boolean fitMaxgrad  // computations with polynoms
       ,int       centreOfGravityTransTyp // type of translation for centre of gravity: 1 only x, 2 x,y
       ,String doLog      // global information
       ,String doDisp     // show image displays
       ,boolean optionZero      // set background to zero
       ,boolean inPlace      // translate inPlace
       ,boolean doCheck      //
       ,boolean repeatTwice
  ){
    // display original projections
          if(doDisp.indexOf('t') >= 0) {
            xDisplay.DispIma(mm,ni,dpro[0],"1st projection original",false,2);
            xDisplay.DispIma(mm,ni,dpro[nn-1],"last projection original",false,2);
          }

          if(doLog.indexOf('g') >= 0) System.out.println("centre of gravity translation");

          // The centre of gravity of every projection is measured once inside the fixed ROI; the
          // loop below may replace these values from widened ROIs.
          double[][] cog = new double[nn][];
          for(int i = 0; i < nn; i++)
            cog[i] = centreOfGravityRoi(cogAx,cogEx, cogAy,cogEy, dpro[i],mm,optionZero);

         // first iteration
            double[] diff = {Double.POSITIVE_INFINITY,Double.POSITIVE_INFINITY};
            double[][] tbefore = new double[nn][2];
            double[][] t = new double[nn][];
            double[][] dpro2 = new double[nn][];

            int iteration = 0;
            // The loop stops only when neither the x nor the y translation changes by more than
            // 1e-7 between passes. Convergence is not guaranteed, so with repeatTwice this may run
            // for a long time.
            while(diff[0] > 1.e-7 || diff[1] > 1.e-7) {
          // iteratively seek for the optimal translation
                double dsxy[] = {0,0};
            for(int i = 0; i < nn; i++)
              { dsxy[0] += cog[i][0]; dsxy[1] += cog[i][1]; }
        // mean x-y center of gravities
            double[] mxy = {dsxy[0] / nn, dsxy[1] / nn};

                if(doLog.indexOf('g') >= 0) System.out.println("mean cog: ( "+mxy[0]+", "+mxy[1]+" )");

          if(doLog.indexOf('g') >= 0) minMaxCogDiff(nn,cog,doLog);

              if(doDisp.indexOf('d') >= 0) dispDislocations1(nn,cog);

          if(doLog.indexOf('g') >= 0) System.out.println("translate projections such that mean centre of gravity becomes located to the centre for all projections");
            xPolyfit2D fp2 = new xPolyfit2D(fitAnzpnt, fitAnzkoeff, fitMaxgrad);
            double[][] cogafter = new double[nn][];
            double[][] diff2 = new double[nn][2];
              for(int j = 0; j < nn; j++) {
                    // The x target is the image centre in pixel coordinates. Example: mm = 1024
                    // gives 511.5, midway between pixels 511 and 512. For odd mm the integer
                    // division drops the half pixel, e.g. mm = 5 gives 1.5.
                    double x = (mm / 2 - 0.5) - cog[j][0];
                    // Along y the projections are aligned to the mean centre of gravity, not to
                    // the image centre, so the vertical level stays where the sample was.
                    double y = mxy[1]         - cog[j][1];
                    // Type 1 keeps the vertical position; x is still shifted.
                    if(centreOfGravityTransTyp == 1) y = 0;
                    t[j] = new double[] {x, y};
                if(doLog.indexOf('t') >= 0) System.out.println(xFormat.sprintf("translate projection %4d by (%10.6f, %10.6f)",
                  new xParam().put(j).put(x).put(y)));
                 // Translation always starts from the untouched dpro[j], so repeated passes do not
                 // add up; only the last pass's t is kept.
                 dpro2[j]= xTransformFunc.translate(mm,ni,dpro[j],x,y,null,fp2);
                 if(doCheck || repeatTwice) {
                     // ROI widened by the translation, for the original and for the translated projection
                     int cogAx1=cogAx, cogEx1=cogEx, cogAy1=cogAy, cogEy1=cogEy;
                     // The ROI is widened on the side the content moved away from, so the same
                     // mass lies inside both the source ROI and the shifted ROI. Example: t = +3
                     // in x moves cogAx1 to 47 and cogEx2 to 103 with defaults 50 and 100.
                     if(Math.round(t[j][0]) > 0) cogAx1 -= Math.round(t[j][0]);
                     else                        cogEx1 -= Math.round(t[j][0]);
                     if(Math.round(t[j][1]) > 0) cogAy1 -= Math.round(t[j][1]);
                     else                        cogEy1 -= Math.round(t[j][1]);
                     int cogAx2=cogAx, cogEx2=cogEx, cogAy2=cogAy, cogEy2=cogEy;
                     if(Math.round(t[j][0]) > 0) cogEx2 += Math.round(t[j][0]);
                   else                     cogAx2 += Math.round(t[j][0]);
                     if(Math.round(t[j][1]) > 0) cogEy2 += Math.round(t[j][1]);
                   else                     cogAy2 += Math.round(t[j][1]);
                       // This overwrites cog[j], so the next pass's means use the value from the
                       // widened ROI.
                       cog[j] = centreOfGravityRoi(cogAx1,cogEx1, cogAy1,cogEy1, dpro[j],mm,optionZero);
                       cogafter[j] = centreOfGravityRoi(cogAx2,cogEx2, cogAy2,cogEy2, dpro2[j],mm,optionZero);
                       // Residual error: the measured shift of the centre of gravity minus the
                       // rounded translation applied; zero for an exact integer shift.
                       diff2[j][0] = (cogafter[j][0] - cog[j][0]) - Math.round(t[j][0]);
                       diff2[j][1] = (cogafter[j][1] - cog[j][1]) - Math.round(t[j][1]);
                 }
                 // Called for each projection to keep memory low while many translated full-size
                 // copies exist.
                 System.gc();
          }
          // end of loop over all projections
                if(doCheck || repeatTwice) {
                  double sum2x = 0;
                  double sum2y = 0;
                  double maxx = diff2[0][0];
                  double minx = diff2[0][0];
                  double maxy = diff2[0][1];
                  double miny = diff2[0][1];
                  // The last projection is left out of these statistics and of the divisor nn-1,
                  // which requires nn >= 2.
                  for(int j = 0; j < nn-1; j++) {
                    sum2x += Math.pow(diff2[j][0],2.);
                  sum2y += Math.pow(diff2[j][1],2.);
                    if(diff2[j][0] < minx) minx = diff2[j][0];
                    if(diff2[j][0] > maxx) maxx = diff2[j][0];
                    if(diff2[j][1] < miny) miny = diff2[j][1];
                    if(diff2[j][1] > maxy) maxy = diff2[j][1];
                  }

                  sum2x = Math.sqrt(sum2x /(nn-1));
                  sum2y = Math.sqrt(sum2y /(nn-1));
                  if(doLog.indexOf('g') >= 0) {
                    System.out.println("min/max diff x: "+minx+", "+maxx);
                    System.out.println("min/max diff y: "+miny+", "+maxy);
                    System.out.println("mean^2 diff:    "+sum2x+", "+sum2y);
                    System.out.println();
                  }
                  if(doDisp.indexOf('d') >= 0) dispDislocations2(nn,diff2);
                 }

                 // endif(doCheck)
            if(repeatTwice) {
              // The largest absolute change of the translation against the previous pass, over all
              // projections, is the convergence measure.
              diff = new double[] {0,0};
              double[][] delt = new double[nn][2];
              for(int j= 0; j < nn; j++) {
              delt[j][0]= t[j][0] - tbefore[j][0];
              delt[j][1]= t[j][1] - tbefore[j][1];
              diff[0] = Math.abs(delt[j][0]) > diff[0] ? Math.abs(delt[j][0]) : diff[0];
              diff[1] = Math.abs(delt[j][1]) > diff[1] ? Math.abs(delt[j][1]) : diff[1];
              }
              iteration++;

            if(doLog.indexOf('g') >= 0) System.out.println("iteration "+iteration+", maxdiff (x, y): ("+
                                        diff[0]+", "+diff[1]+")");
            }
            else { diff[0] = diff[1] = 0; }
            // tbefore now refers to the same arrays as t; the next pass builds fresh arrays for
            // t[j], so the saved values stay intact.
            tbefore = t;
            }

          if(doDisp.indexOf('t') >= 0) {
          xDisplay.DispIma(mm,ni,dpro2[0],"1st projection corrected, centered",false,2);
          xDisplay.DispIma(mm,ni,dpro2[nn-1],"last projection corrected, centered",false,2);
          }

        //  replace input projections, if requested
          if(inPlace) {
          // Only the array references are replaced; the caller's dpro array object now holds the
          // translated images and the original pixels are no longer reachable through it.
          for(int j= 0; j < nn; j++) dpro[j] = dpro2[j];
          }
          // Entry 0 is nn pairs {x, y} of translations; entry 1 is the translated stack.
          return new double[][][] {t, dpro2};
  }

    /**
       * print image file names, with ', ' seperator and a newline after every 'head' image names
       *
       * @param filnams  names
       * @param head     number of names per line
       * @param compLst  list of projection image indexes to print
       * @param fltLst   list of flat image indexes to print
       * @param drkLst   list of dark image indexes to print
       */
      public static void printImageNames(String[] filnams, int head, int[] compLst, int[] fltLst, int[] drkLst)
      {
         if(compLst != null) {
        System.out.print("Projection images: ");
              for(int i = 0; i < compLst.length; i++) {
          // A newline precedes the first name too, so the list starts on the line after its
          // heading.
          if(i % head == 0) System.out.println();
        String temp = filnams[compLst[i]].replace('\\','/');
          temp = temp.substring(temp.lastIndexOf('/')+1);
          if(i == compLst.length-1) System.out.print(temp);
        else            System.out.print(temp+", ");
          }
              System.out.println();
          }
        else System.out.println("No projections preselected");

         if(fltLst != null) {
        System.out.print("Flat image: ");
              for(int i = 0; i < fltLst.length; i++) {
          if(i % head == 0) System.out.println();
        String temp = filnams[fltLst[i]].replace('\\','/');
          temp = temp.substring(temp.lastIndexOf('/')+1);
          if(i == fltLst.length-1) System.out.print(temp);
        else          System.out.print(temp+", ");
          }
              System.out.println();
            }
        else System.out.println("No flat images preselected");

         if(drkLst != null) {
        System.out.print("Dark images: ");
            for(int i = 0; i < drkLst.length; i++) {
          if(i % head == 0) System.out.println();
            String temp = filnams[drkLst[i]].replace('\\','/');
            temp = temp.substring(temp.lastIndexOf('/')+1);
          if(i == drkLst.length-1) System.out.print(temp);
        else          System.out.print(temp+", ");
            }
            System.out.println();
          }
      else System.out.println("No dark images preselected");
      }

   /**
   * Display image with ROIs
   *
   * @param title
   * @param img
   * @param mm image width
   * @param ni image height
   * @param cogAx   ROI for center of gravity determination (start x)
   * @param cogEx   end x
   * @param cogAy   start y
   * @param cogEy   end y
   * @param flat1Ax first region for fitting flat images (start x)
   * @param flat1Ex end x
   * @param flat2Ax second region for fitting flat images (distance of start x from right border)
   * @param flat2Ex distance of end x from right border
   * @param flatAy  start y of the flat regions
   * @param flatEy  distance of end y from bottom border
   */
  public static void dispROI(String title,double[] img
      ,int    mm,int    ni    // image width, image height
      ,int    cogAx,int cogEx // ROI for center of gravity determination
      ,int    cogAy,int cogEy
      ,int    flat1Ax,int flat1Ex  // margins for fitting flat images (modify indices)
      ,int    flat2Ax,int flat2Ex    // margins for fitting flat images (modify indices)
      ,int    flatAy,int flatEy
    ){
    int[] iimg = new int[mm*ni];
    double min = img[0];
    double max = img[0];
    for(int i = 0; i < img.length; i++) {
      min = img[i] < min ? img[i] : min;
      max = img[i] > max ? img[i] : max;
    }
    for(int i = 0; i < img.length; i++) {
        int k = (int) Math.round(255 * (img[i] - min) / (max - min));
       iimg[i] =  new Color(k,k,k).getRGB();
    }

    // The COG box uses cogAx..cogEx as inclusive pixel columns, matching centreOfGravityRoi, so
    // cogEx and cogEy must lie inside the image.
    for(int i = cogAx; i < cogEx; i++) {
      iimg[i + cogAy * mm] = new Color(255,0,0).getRGB();
      iimg[i + cogEy * mm] = new Color(255,0,0).getRGB();
    }
    for(int i = cogAy; i < cogEy; i++) {
      iimg[cogAx + i * mm] = new Color(255,0,0).getRGB();
      iimg[cogEx + i * mm] = new Color(255,0,0).getRGB();
    }

    // Flat region 1 is drawn between rows flatAy and ni-flatEy, with flatEy measured from the
    // bottom.
    for(int i = flat1Ax; i < flat1Ex; i++) {
      iimg[i            + flatAy * mm] = new Color( 0,0,255).getRGB();
      iimg[i            + (ni - flatEy) * mm] = new Color( 0,0,255).getRGB();
    }
    for(int i = flatAy; i < ni-flatEy; i++) {
      iimg[flat1Ax      + i * mm] = new Color(0,0,255).getRGB();
      iimg[flat1Ex      + i * mm] = new Color(0,0,255).getRGB();
    }
    // Flat region 2 is measured from the right border: columns mm-flat2Ax up to mm-flat2Ex.
    // Example: mm 1000 with 40 and 0 marks columns 960..1000; a flat2Ex of 0 puts the right edge
    // at column mm, which wraps to the first column of the next row.
    for(int i = mm - flat2Ax; i < mm - flat2Ex; i++) {
      iimg[i            + flatAy * mm] = new Color(0,0,255).getRGB();
      iimg[i            + (ni - flatEy) * mm] = new Color(0,0,255).getRGB();
    }
    for(int i = flatAy; i < ni-flatEy; i++) {
      iimg[mm - flat2Ax + i * mm] = new Color(0,0,255).getRGB();
      iimg[mm - flat2Ex + i * mm] = new Color(0,0,255).getRGB();
    }
    xDisplay.DispRgbIma(mm,ni,iimg, title,false);
  }

  /**
   * write projections to single 16 bit tiff files
   *
   * @param dpro double[][] projections
   * @param mm  image width
   * @param nn  # projections
   * @param ni  image height
   * @param fileBase  image base name
   * @param outpath
   * @param upscale
   */
  public static void writeProjs(double[][] dpro
            ,int    mm,int    nn, int  ni // image width, # projections, image height
            ,String fileBase            // file base name
            ,String outpath             // output path
            ,int    upscale             // upscale offset for writing images
    ){
    // The directory is created before writing; each image is saved as one file numbered by its
    // index.
    xFile.mkdir(outpath);
      double factor = Math.pow(2.,14.);
      for(int i = 0; i < nn; i++) {
      int[] data = new int[mm*ni];
            for(int l = 0; l < mm*ni; l++) {
           // Fixed-point storage: value*2^14 plus the upscale offset, clipped below at 0. Example:
           // 0.5 becomes 8192+1500 = 9692. Values above about (65535-upscale)/16384 exceed the
           // 16-bit range.
           data[l] = ((int) (dpro[i][l]*factor) + upscale);
           if(data[l] < 0) data[l] = 0;
        }
      xImageVolIO.writeIma16(xFormat.sprintf("%s/%scpr%04d.tif",new xParam().put(outpath).put(fileBase).put(i))
        ,data,mm,ni);
      }
  }

  /**
   * calculate sinograms for stack of projections
   *
   * @param proj projections
   * @param mm image width
   * @param nn # projections
   * @param ni image height
   */
  public static double[][] projs2sinograms(double[][] proj
      ,int mm,int nn,int ni //image width, # projections, image height
    ){
      // Sinogram k holds row k of every projection: nn lines of mm samples, with projection l at
      // offset l*mm.
      double[][] sino = new double[ni][mm*nn];
      for(int k = 0; k < ni; k++)
        for(int l = 0; l < nn; l++)
        for(int n = 0; n < mm; n++) sino[k][n+l*mm] = proj[l][n+k*mm];
    return sino;
  }

  /**
   * Same layout as the allocating version, but it fills a caller-supplied array shaped
   * [ni][mm*nn].
   */
  public static void projs2sinograms(double[][] proj, double[][] sino
      ,int mm,int nn,int ni  //image width, # projections, # slices, sinogram array
    ){
      for(int k = 0; k < ni; k++)
        for(int l = 0; l < nn; l++)
        for(int n = 0; n < mm; n++) sino[k][n+l*mm] = proj[l][n+k*mm];
  }

  /**
   * convert sinograms to projection images
   *
   * @param sino sinograms
   * @param mm Image width
   * @param nn number of projections
   * @param ni  image height
   * @return projection images
   */
  public static double[][] sinograms2projs(double[][] sino
      ,int mm,int nn,int ni //image width, # projections, # slices
    ){
      // Exact inverse of projs2sinograms; applying both returns the original pixels.
      double[][] proj = new double[nn][mm*ni];
        for(int k = 0; k < ni; k++)
        for(int l = 0; l < nn; l++)
          for(int n = 0; n < mm; n++) proj[l][n+k*mm] = sino[k][n+l*mm];
      return proj;
  }

  /**
   * In-place variant writing into existing proj arrays of length mm*ni.
   */
  public static void sinograms2projs(double[][] proj,double[][] sino
      ,int mm,int nn,int ni
    ){
          for(int k = 0; k < ni; k++)
            for(int l = 0; l < nn; l++)
            for(int n = 0; n < mm; n++) proj[l][n+k*mm] = sino[k][n+l*mm];
  }

  /**
   * write sinograms to single files
   *
   * @param sino sinograms
   * @param mm image width
   * @param nn # projections
   * @param ni # sinograms
   * @param fileBase image base name
   * @param outpath
   * @param upscale
   */
  public static void writeSinograms(double[][] sino
          ,int    mm,int    nn, int ni //image width, # projections, # sinograms
          ,String fileBase            // file base name
          ,String outpath             // output path
          ,int    upscale             // upscale offset for writing images
    ){
    xFile.mkdir(outpath);
      double factor = Math.pow(2.,14.);
      for(int i = 0; i < ni; i++) {
      int[] data = new int[mm*nn];
        for(int l = 0; l < mm*nn; l++) {
        // Unlike writeProjs, the offset is added before the truncation to int; for negative values
        // this may differ by one count.
        data[l] = ((int) (sino[i][l]*factor + upscale));
        if(data[l] < 0) data[l] = 0;
      }
      xImageVolIO.writeIma16(xFormat.sprintf("%s/%ssin%04d.tif",
        new xParam().put(outpath).put(fileBase).put(i)),data,mm,nn);
    }
  }

  /**
   * Reconstruct images from sinograms; writes all images if outpath is given,
   * otherwise only reconstructs and displays some of them
   *
   * @param sino sinograms
   * @param mm image width
   * @param nn # projections
   * @param ni # sinograms
   * @param filterTyp convolution filter type
   * @param cutOffFreq cut off frequency of the convolution filter
   * @param fileBase image base name
   * @param outpath output path, or null
   * @param doLog
   * @param doDisp
   */
  public static void rekoSinograms(double[][] sino
        ,int mm,int nn,int ni //image width, # projections, # sinograms
        ,char filterTyp
        ,double cutOffFreq
        ,String fileBase, String outpath
        ,String doLog
        ,String doDisp
        ){
          // With an output path every slice is reconstructed and written; otherwise only slices 0,
          // about ni/2-1 and multiples of that step are reconstructed for display.
          if(outpath != null) {
           xFile.mkdir(outpath);
        for(int slice = 0; slice < ni; slice++) {
           if(doLog.indexOf('g') >= 0) System.out.println("reconstruct / write image "+slice+" to "+outpath);

              xReko reko = new xReko(nn,mm,sino[slice], filterTyp, cutOffFreq);
              reko.reko();

              if(doDisp.indexOf('i') >= 0) {
            if(slice ==   0) xReko.disp("1st image",false,reko.bild);
            if(slice == ni/2) xReko.disp("Center image",false,reko.bild);
            if(slice == ni-1) xReko.disp("Last image",false,reko.bild);
         }

          // flip vertically, clip negative values and scale
          double[][] bild = new double[reko.bild.length][reko.bild.length];
          double factor = Math.pow(2.,14.);
            for(int y = 0; y < reko.bild.length; y++) {
           for(int x = 0; x < reko.bild[y].length; x++) {
              // The image is flipped vertically, values at or below zero are set to 0, and the
              // rest are scaled by 2^14 with no offset.
              if(reko.bild[y][x] > 0)
                bild[reko.bild.length-1-y][x] = reko.bild[y][x]*factor;
              else
                bild[reko.bild.length-1-y][x] = 0;
            }
          }
          reko.bild = bild;

              xReko.writeTiff(xFormat.sprintf("%s/%srec%04d.tif",
            new xParam().put(outpath).put(fileBase).put(slice)), reko.bild);
               System.gc();
          }
           } else {
          if(doDisp.indexOf('i') >= 0) {
             // Math.max prevents a zero step, which would loop forever, when ni is 1, 2 or 3.
             for(int slice = 0; slice < ni; slice += Math.max(1, ni/2-1)) {
            if(doLog.indexOf('g') >= 0) System.out.println("reconstruct image "+slice);

                xReko reko = new xReko(nn,mm,sino[slice], filterTyp, cutOffFreq);
                reko.reko();
                xReko.disp("image "+slice,false,reko.bild);
             System.gc();
          }
         }
        }
  }

  /**
   * Calculate min and max difference between the centres of gravity of successive images
   *
   * @param nn number of images
   * @param cogs double[][] calculated centres of gravity
   * @param doLog global information
   */
  public static void minMaxCogDiff(int nn,double[][] cogs, String doLog)
  {
    // Differences are taken between neighbouring projections, starting from the first pair; nn
    // must be at least 2.
    double minx = cogs[1][0] - cogs[0][0];
    double maxx = cogs[1][0] - cogs[0][0];
    double miny = cogs[1][1] - cogs[0][1];
    double maxy = cogs[1][1] - cogs[0][1];
    for(int i = 0; i < nn; i++) {
      if(i < nn-1 && cogs[i+1][0] - cogs[i][0] < minx) minx = cogs[i+1][0] - cogs[i][0];
      if(i < nn-1 && cogs[i+1][0] - cogs[i][0] > maxx) maxx = cogs[i+1][0] - cogs[i][0];
      if(i < nn-1 && cogs[i+1][1] - cogs[i][1] < miny) miny = cogs[i+1][1] - cogs[i][1];
      if(i < nn-1 && cogs[i+1][1] - cogs[i][1] > maxy) maxy = cogs[i+1][1] - cogs[i][1];
    }

    if(doLog.indexOf('g') >= 0) System.out.println("min cog:  ( "+minx+", "+miny+" )");
    if(doLog.indexOf('g') >= 0) System.out.println("max cog:  ( "+maxx+", "+maxy+" )");
  }

  /**
   * display single sinogram taken from the projections
   *
   * @param mm image width
   * @param nn # projections
   * @param proj projections
   * @param k sinogram index
   * @param num number of display rows per projection
   * @param title
   */
  public static void dispSinogram(int mm, int nn, double[][] proj,int k, int num, String title)
  {
      // Each projection line is repeated num times so short sinograms are stretched vertically for
      // display.
      double[][] data = new double[num*nn][mm];
       for(int jj = 0; jj < nn; jj++)
         for(int ii = 0; ii < mm; ii++) {
        for(int i = 0; i < num; i++) data[i+num*jj][ii] = proj[jj][ii+k*mm];
         }
     xReko.disp(title,false,data);
  }

  /**
   * display the path of the centres of gravity
   *
   * @param nn number of images
   * @param diff2 centres of gravity
   */
  public static void dispDislocations1(int nn, double[][] diff2)
  {
      xGeomView cl = new xGeomView("centres of gravity dislocations");
      cl.setColor(Color.orange);
      cl.setThick(2);
    // Draws the path of the centres of gravity, nn-1 segments, using xGeomView.addLine on raw
    // coordinate pairs.
    for(int i = 0; i < nn-1; i++) cl.addLine(diff2[i],diff2[i+1]);
  }

  public static void dispDislocations2(int nn,double[][] diff2)
  {
      xGeomView cl = new xGeomView("centres of gravity errors after translation");
          cl.setColor(Color.orange);
          cl.setThick(2);
      for(int i = 0; i < nn-1; i++) cl.addLine(new xVector[] {new xVector(diff2[i]),new xVector(diff2[i+1])});
  }

  /**
   * read stack of images from disk to memory, split it into projection, flat and dark images
   *
   * @param paath path of stack of images
   * @param doLog global information
   * @param doDisp display the first images
   * @param ipro projection image indexes; null: all images that are neither flat nor dark images
   * @param iflt flat image indexes
   * @param idrk dark image indexes
   * @return Object[] {projections, flats, darks, int[] {width, height, # projections}, file names}
   */
  public static Object[] getProFlatDark(String paath     // name of stack of images
    ,String  doLog,boolean doDisp
    ,int[] ipro
      ,int[] iflt
      ,int[] idrk
    ){

     if(doLog.indexOf('g') >= 0) { System.out.println("read volume"); }

     Object[] oTemp; int mm,nn,mz; int[] data; double[][] dpro=null;
     double[][] ddrk = null; double[][] dflt = null;
         // readVol returns width, height and depth first, then the pixels; the file names are
         // listed from the folder in the same sorted order as the slices.
         oTemp = xImageVolIO.readVol(paath); mm = (Integer) oTemp[0]; nn = (Integer) oTemp[1]; mz = (Integer) oTemp[2];
         data = (int[]) oTemp[3]; 
           String[] filnam;
         filnam = xList.listFiles(paath, new xRekoFileFilter(), false);
       
      // read dark images
       if(idrk != null) {
         if(doLog.indexOf('g') >= 0) System.out.println("get "+idrk.length+" dark images");
      ddrk = new double[idrk.length][mm*nn];
            for(int i = 0; i < idrk.length; i++)
          for(int j = 0; j < mm*nn; j++) ddrk[i][j] += data[j+idrk[i]*mm*nn];
           if(doDisp && ddrk.length > 0) xDisplay.DispIma(mm,nn,ddrk[0],"1st dark image",false,2);
       }

       // read flat images
       if(iflt != null) {
         if(doLog.indexOf('g') >= 0) System.out.println("get "+iflt.length+" flat images");
       dflt =  new double[iflt.length][mm*nn];
               for(int i = 0; i < iflt.length; i++)
           for(int j = 0; j < mm*nn; j++) dflt[i][j] = data[j+iflt[i]*mm*nn];
        if(doDisp && dflt.length > 0) xDisplay.DispIma(mm,nn,dflt[0],"1st flat image",false,2);
       }

     // projection images
    if(ipro == null || ipro.length > 0 && ipro[0] < 0) {
      int ndrk=0; if(idrk != null) ndrk = idrk.length;
      int nflt=0; if(iflt != null) nflt = iflt.length;
      if(ipro == null) ipro=new int[mz-ndrk-nflt];
        else             mz = ipro.length + ndrk + nflt;
        boolean[] exists = new boolean[mz];
        for(int i = 0; i < ndrk; i++) exists[idrk[i]] = true;
        for(int i = 0; i < nflt; i++) exists[iflt[i]] = true;
        int ii = 0;
        // Stack order is kept, so projection numbering follows acquisition order.
        for(int i = 0; i < mz; i++) if(!exists[i])  ipro[ii++] = i;
      }
        if(doLog.indexOf('g') >= 0) System.out.println("get "+ipro.length+" projection images");
       dpro = new double[ipro.length][mm*nn];
       for(int i = 0; i < ipro.length; i++)
          for(int j = 0; j < mm*nn; j++) dpro[i][j] = data[j+ipro[i]*mm*nn];
    if(doDisp) {
         xDisplay.DispIma(mm,nn,dpro[0],"1st projection",false,2);
         xDisplay.DispIma(mm,nn,dpro[dpro.length-1],"last projection",false,2);
    }

    // The third dimension returned is the projection count, not the stack depth; reko() relies on
    // that when it reads nn or mz from it.
    return new Object[] { dpro,dflt,ddrk,(Object) new int[] {mm,nn,dpro.length}, filnam };
  }

  /**
   * fourier filtering of the sinograms to remove stripes
   *
   * @param mm image width
   * @param nn # projections
   * @param ni image height
   * @param proj projections, filtered in place
   * @param lambda1 large diameter
   * @param lambda2 small diameter
   * @param delta tolerance
   * @param doLog global information
   * @param doDisp visualize results
   * @see xFilter#fftFilt
   */
  public static void removeStripes(int mm, int nn, int ni, double[][] proj,double lambda1,double lambda2,double delta, String doLog, boolean doDisp)
  {
    if(doLog.indexOf('g') >= 0) System.out.println("stripes removal");
    if(doDisp) xDisplay.DispIma(mm,ni,proj[0],"1st projection, stripes",false,2);

    if(doLog.indexOf('g') >= 0) System.out.println("convert projections to sinograms");
    double[][] sino = projs2sinograms(proj,mm,nn,ni);
    if(doDisp) xDisplay.DispIma(mm,nn,sino[0],"1st sinogram, stripes",false,2);

    if(doLog.indexOf('g') >= 0) System.out.println("fht stripes filtering");
    for(int k = 0; k < sino.length; k++) {
      if(doLog.indexOf('g') >= 0) System.out.println("z position "+k+"");
     // Each sinogram is filtered separately; sino.length equals ni, one per detector row.
     sino[k] = xFilter.fftFilt(mm, nn, sino[k], lambda1, lambda2, 2, delta);
     if(k == 0 && doDisp) xDisplay.DispIma(mm,nn,sino[0],"1st sinogram, no stripes",false,2);
    }

    if(doLog.indexOf('g') >= 0) System.out.println("convert sinograms to projections");
    // The filtered data goes back into the caller's proj arrays, so the caller sees the
    // stripe-free projections.
    sinograms2projs(proj,sino,mm,nn,ni);
    if(doDisp) xDisplay.DispIma(mm,ni,proj[0],"1st projection, stripes removed",false,2);
  }

  /**
   * inverse dark current and flat field correction:
   * proj' = -ln((proj - dark) / flat), the flat images having the dark already subtracted
   *
   * @param mm image width
   * @param ni image height
   * @param proj
   * @param flat
   * @param dark average dark image
   * @param flat1Ax flat image region indexes outside of object for matching
   * @param flat1Ex
   * @param flat2Ax
   * @param flat2Ex
   * @param flatAy
   * @param flatEy
   * @param flatCorrTyp
   * @param numBestFlats
   * @param doLog
   * @param doDisp
   * @return int[][] indexes of best flat fields (only for flatCorrTyp 2, null otherwise)
   */
  public static int[][] darkFlatCorrInv(int mm, int ni
    ,double[][] proj
    ,double[][] flat  //images
    ,double[]   dark
    ,int    flat1Ax,int flat1Ex  // region outside of object for matching flat images
    ,int    flat2Ax,int flat2Ex
    ,int    flatAy,int flatEy
    ,int flatCorrTyp
    ,int numBestFlats
    ,String doLog
    ,boolean doDisp
  ){

    if(doLog.indexOf('g') >= 0) System.out.println("flat field correction: "+flatCorrTyp);
     int[][] ibest = null;
     // Any type other than 0 or 1 selects best-flat matching; only that path returns flat indices.
     if(flatCorrTyp == 0) {
        if(doLog.indexOf('g') >= 0) System.out.println("average flat images, correct projections with 'npro = -ln((pro - dark) / flat)'");
        darkFlatCorrInv0(mm, ni, proj, flat, dark);
     }
     else if(flatCorrTyp == 1) {
        if(doLog.indexOf('g') >= 0) System.out.println("average first and last bunch of flat images");
        darkFlatCorrInv1(mm, ni, proj, flat, dark);
     }
     else {
    if(doLog.indexOf('g') >= 0) System.out.println("look for best flat fields for all projections");
      ibest = darkFlatCorrInv2(mm, ni, proj, flat, dark
       ,flat1Ax,flat1Ex,flat2Ax,flat2Ex,flatAy,flatEy,numBestFlats);
     }

     if(doDisp) xDisplay.DispIma(mm,ni,proj[0],"1st projection corrected", false,2);
     return ibest;
  }

  /**
   * average all flat images, correct all projections with same average flat field
   *
   * @param mm image width
   * @param ni image height
   * @param proj
   * @param flat
   * @param dark
   * @return double[] flat2 average flats
   */
  public static double[] darkFlatCorrInv0(int mm, int ni
   ,double[][] proj
   ,double[][] flat  //images
   ,double[]   dark
  ){
    // -------------------------------------------------
    // Inverse:  pro = - ln((pro' - dark)/flat)
    // -------------------------------------------------
    // averaged flat fields
      double[] flat2 = averageImages(mm,ni,0,flat.length,flat);

      // correct projections with average flat fields
    for(int j= 0; j < proj.length; j++) {
      // Log attenuation: a beam-only pixel with projection minus dark equal to the flat gives 0.
      // Values at or below the dark give NaN or infinity.
      for(int i = 0; i < mm*ni; i++) proj[j][i] = -Math.log((proj[j][i] - dark[i])/flat2[i]);
    }
    return flat2;
  }

  /**
   * average the first and the second half of the flat images
   *       and correct the projections with a linear interpolation of both averages
   *
   * @param mm image width
   * @param ni image height
   * @param proj
   * @param flat
   * @param dark
   */
  public static void darkFlatCorrInv1(int mm, int ni
    ,double[][] proj
    ,double[][] flat
    ,double[] dark
  ){
    // With an odd number of flats the middle one goes to neither half. The first half averages
    // flats 0..n/2-1, the second n/2..2*(n/2)-1.
    double[] flat2 = averageImages(mm,ni,0,flat.length/2,flat);
    double[] flat3 = averageImages(mm,ni,flat.length/2,flat.length/2,flat);

  int num1 = proj.length;
  for(int j = 0; j < num1; j++) {
    for(int i = 0; i < mm*ni; i++) {
      // Linear weights from the first-half average at j = 0 toward the second; j never reaches
      // num1, so the last projection still has weight 1/num1 on the first half.
      double flat4 = ((num1-j)*flat2[i] + j*flat3[i])/num1;
      proj[j][i] = -Math.log((proj[j][i] - dark[i])/flat4);
    }
  }

  }

  /**
     * select for every single projection the best flat images,
     * calculate average of these best flat fields for correction of the projection image
     * @param mm  image width
     * @param ni  image height
     * @param proj
     * @param flat array
     * @param dark
     * @param flat1Ax                          // regions containing flat fields
     * @param flat1Ex
     * @param flat2Ax
     * @param flat2Ex
     * @param flatAy
     * @param flatEy
     * @param numBestFlats
     * @return int[][]  indexes of best flat field images used for correction of every projection
     */
  public static int[][] darkFlatCorrInv2(int mm,int ni
   ,double[][] proj
   ,double[][] flat  //images
   ,double[]   dark
   ,int    flat1Ax,int flat1Ex  // region outside of object for matching flat images
   ,int    flat2Ax,int flat2Ex
   ,int    flatAy,int flatEy
   ,int numBestFlats
  ){
    int[][] ibest = null;
    // -------------------------------------------------
    // subtract dark current from all projections
    // -------------------------------------------------
    for(int j = 0; j < proj.length; j++) {
      // Dark subtraction modifies proj directly; the log below then uses the corrected values.
      for(int i = 0; i < mm*ni; i++) proj[j][i] = proj[j][i] - dark[i];
    }
    ibest = new int[proj.length][numBestFlats];

    // -------------------------------------------------
    // correct all projections
    // -------------------------------------------------

    for(int j = 0; j < proj.length; j++) { // loop over projections

       // calculate standard deviation in flat boundary regions for all flat field corrections
       double[] avgCalcStore = new double[flat.length];
       for(int k = 0; k < flat.length; k++) { // loop over all flat field images
       // The array is sized from the same bounds as the loops: rows flatAy..ni-2-flatEy, the first
       // region columns flat1Ax..flat1Ex-1 and the second region flat2Ax-flat2Ex columns counted
       // from the right, so flat2Ax must exceed flat2Ex.
       double[] avgCalc = new double[(ni-1-flatEy-flatAy)*(flat1Ex-flat1Ax+flat2Ax-flat2Ex)];
           int iAvg = 0;
       for(int n = flatAy; n < ni-1-flatEy; n++) {
         for(int m = flat1Ax; m < flat1Ex; m++) {
           avgCalc[iAvg]  = -Math.log(proj[j][m + n * mm]/flat[k][m + n * mm]);
               iAvg++;
         }
         // Right-side columns are measured from mm-1, one pixel further left than dispROI draws
         // them.
         for(int m = mm-1-flat2Ax; m < mm-1-flat2Ex; m++) {
           avgCalc[iAvg] = -Math.log(proj[j][m + n * mm]/flat[k][m + n * mm]);
         iAvg++;
         }
           }
           // The flat that leaves the flattest attenuation (smallest standard deviation) in the
           // object-free region fits this projection best.
           avgCalcStore[k]  = xStatistics.meanStdDev(avgCalc) [1];
          }

     // sort flat images by standard deviation, keep the best ones
     xSort[] sort= new xSort[avgCalcStore.length];
     for(int k = 0; k < avgCalcStore.length; k++) sort[k] = new xSort(avgCalcStore[k],k);
     Arrays.sort(sort);
     // numBestFlats must not exceed the number of flats, otherwise this indexes past the sorted
     // array.
     for(int ll = 0; ll < numBestFlats; ll++) ibest[j][ll] = sort[ll].ii;

     // calculate average of best flat fields
     for(int i = 0; i < mm*ni; i++) {
         double avgCalc = 0;
     for(int k = 0; k < numBestFlats; k++) avgCalc += flat[ibest[j][k]][i];
         avgCalc /= numBestFlats;
         // The chosen flats already have the dark removed by reko(), matching the dark-subtracted
         // projection.
         proj[j][i] = -Math.log(proj[j][i]/avgCalc);
     }
    }
    return ibest;
  }

    /**
       * average array of images
       *
     * @param mm int image width
     * @param ni int image height
     * @param st int index of the first image to take
     * @param num int number of images to take average from
     * @param imgs double[][mm*ni] pixel arrays of images
     * @return double[mm*ni] average image
     */
  public static double[] averageImages(int mm, int ni, int st, int num, double[][] imgs)
  {
            double[] tif = new double[mm*ni];
         for(int k= 0; k< num; k++) {
           // The images averaged are st..st+num-1; a num of 0 leaves NaN after the division below.
           for(int i = 0; i < mm*ni; i++) tif[i] += imgs[k+st][i];
         }
         for(int i= 0; i < mm*ni; i++) tif[i] /= num;

         return tif;
  }

  /**
   *  Mean filter across neighbouring projections for values at or below a threshold;
   *  values above the threshold are set to zero
   *
   * @param proj array of projections to be filtered
   * @param threshold threshold
   * @param num filter size
   * @return double[][] filtered projections or sinograms
   */
  public static double[][] specialNoiseFiltering(double[][] proj, double threshold, int num)
  {
    // A non-positive size returns the input array itself, not a copy.
    if(num > 0) {
      double[][] proj2 = new double[proj.length][];
      for(int l = 0; l < proj.length; l++) {
        proj2[l] = new double[proj[l].length];
        for(int k = 0; k < proj[l].length; k++) {
        // Pixels above the threshold are never written and stay 0 in the new arrays.
        if(proj[l][k] <= threshold) {
            double sum = 0;
          // Neighbours are taken across projections, not within an image. The window spans num/2
          // on each side, which is num+1 values for even num. Indices
          // are mirrored at both ends. Example: l = 0, num 3 averages 1, 0, 1.
          for(int j = -num/2; j <= num/2; j++) {
          int ll = l+j;
            if(ll < 0) ll = -ll;
                  if(ll >= proj.length) ll = 2*proj.length-2-ll;
          sum += proj[ll][k];
          }
            sum /= 2*(num/2)+1;
          proj2[l][k] = sum;
          }
        }
      }
          return proj2;
    } else return proj;
  }

    /**
   * calculate center of gravity of an image region
     *
   * @param    ax    start x of the region
   * @param    ex    end x (inclusive)
   * @param    ay    start y
   * @param    ey    end y (inclusive)
   * @param    bild  image
   * @param    mm    image width
   * @param    optionZero ignore non positive values
   * @return    [2]    center of gravity (in x, y)
     */
  public static double[] centreOfGravityRoi(int ax, int ex, int ay, int ey, double[] bild, int mm, boolean optionZero)
  {
    // The bounds are inclusive, so ax = 50 and ex = 100 span 51 columns.
    int nx = ex - ax + 1;
    int ny = ey - ay + 1;
    double[] cog = new double[2];

  // copy the region of interest
    double[] dbild = new double[nx*ny];
          for(int y = 0; y < ny; y++) for(int x = 0; x < nx; x++) {
        double temp = bild[(x + ax) + (y + ay) * mm];
          // With optionZero negative background counts as zero mass, so it cannot pull the centre
          // of gravity.
          if(optionZero) dbild[x +  y * nx] = temp > 0 ? temp : 0;
          else           dbild[x +  y * nx] = temp;
       }
        cog = centreOfGravity(nx,ny,1.,1.,dbild);
      // The result is shifted back from ROI-local to full image coordinates.
      cog[0] += ax;
      cog[1] += ay;
    return cog;
  }

    /**
   * calculate center of gravity of an image
     *
   * @param    ex    image width
   * @param    ey    image height
   * @param    dx    pixel increment in x (not applied)
   * @param    dy    pixel increment in y (not applied)
   * @param    bild  image
   * @return    [2]    center of gravity (in x, y)
     */
  public static double[] centreOfGravity(int ex,int ey, double dx,double dy, double[] bild)
  {
    double sumx = 0;
    double sumy = 0;
    double sum  = 0;
    for(int y = 0; y < ey; y++)
      for(int x = 0; x < ex; x++) {
      sumx += bild[x + y * ex] * x;
      sumy += bild[x + y * ex] * y;
      sum  += bild[x + y * ex];
    }
    // A region whose values sum to zero gives NaN or infinite coordinates.
    return new double[] {sumx/sum, sumy/sum};
  }

  /**
   * Orders flat indices by their score, ascending, so Arrays.sort puts the smallest standard
   * deviation first.
   */
  private static class xSort implements Comparable {
    private double dd; private int ii;
    public xSort(double dd, int ii) { this.dd = dd; this.ii = ii; }
    public String toString() { return ""+dd+",\t"+ii; }
    public int compareTo(Object o) {
      xSort d2 = (xSort) o;
      if(dd > d2.dd) return 1;
      else if(dd < d2.dd) return -1;
      else return 0;
    }
  }
}
