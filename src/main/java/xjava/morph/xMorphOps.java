package xjava.morph;

import java.awt.Color;
import java.io.File;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Vector;

import xjava.display.xDisplay;
import xjava.environment.xEnv;
import xjava.file.xFile;
import xjava.file.xImageVolIO;
import xjava.file.xTextFileReader;
import xjava.utilities.xArgs;
import xjava.utilities.xInputArgs;
import xjava.utilities.xList;
import xjava.utilities.xListImageFilter;
import xjava.utilities.xPrintMask;
import xjava.utilities.xTimer;

/**
 * xjava: morphological operations.<p>
 * 
 * This class provides methods for morphological operations.
 * There is one parameter you might want to change:
 * <ul>
 *   <li>  <code>doLog</code> to switch on or off some progress output.
 * </ul>
 */
public class xMorphOps {
  /**
   * The mask to be processed.
   */
  public boolean [] msk;
  /**
   * Debug flag.
   */
  public boolean doLog  = false;
  /**
   * With this flag you can switch between
   * the old labeling algorithm (xLabeln)
   * and the new one (xnLabeln).
   */
  public boolean doOldAlg = false;
  /**
   * Structuring element.
   */
  public int [][] strel;
  /**
   * Size of the mask in x-direction.
   */
  public int mx;
  /**
   * Size of the mask in y-direction.
   */
  public int my;
  /**
   * Size of the mask in z-direction.
   */
  public int mz;
  /**
   * Voxel size in x-direction.
   */
  public double dx;
  /**
   * Voxel size in y-direction.
   */
  public double dy;
  /**
   * Voxel size in z-direction.
   */
  public double dz;

  /**
   * Flag for 2D mode.
   */
  public boolean is2D   = false;

  /**
   * Fibre filters collected by the filter construction threads.
   */
  private Vector gvfilts;
  
  public static void main(String argv[]) {
   try {
    String [] DEFARGS = {"-u"};
    int debug = 0;
    if (xInputArgs.getParam(argv,"-b")!=null) {   
      debug = Integer.parseInt(xInputArgs.getParam(argv,"-b"));
    }
    
    if (argv.length==0) {
      argv = DEFARGS;
    }
    
    // test code
    if (debug == 2) {
      String commonIn = "/data/user01/100330-Nanoscope/PS200nmC/tif/rek9/bidreversed500/destriped2Labels6294-extended/";
      String commonOut = commonIn+"closed4/";
      String inAll  = commonIn; 
      double w = 15.0;
      int minPor = 100000;
      String path = inAll;
        String outPath   = commonOut;
        double AMirror = w;
        int minObjSize        = minPor;
        
        double DX = 1;
        double DY = 1;
        double DZ = 1;
        // read in the images and voxel sizes of the images
        System.out.println("readVol...");
        Object [] imageStuff  = xImageVolIO.readVol(path,'i',false);
        int MX  = ((Integer) imageStuff[0]).intValue();
        int MY = ((Integer) imageStuff[1]).intValue();
        int MZ = ((Integer) imageStuff[2]).intValue();
        int [] image  = (int []) imageStuff[3];
        if (imageStuff.length > 9) {
          DX = ((Double)imageStuff[4]).doubleValue();
          DY = ((Double)imageStuff[5]).doubleValue();
          DZ = ((Double)imageStuff[6]).doubleValue();
        }
        System.out.println("mxyz: ("+MX+", "+MY+", "+MZ+")");
        System.out.println("dxyz: ("+DX+", "+DY+", "+DZ+")");
  
        int mini = image[0];
        int maxi =  image[0];
        for (int p=0;p<MX*MY*MZ;p++) {
          if (image[p]<mini) mini = image[p];
          if (image[p]>maxi) maxi = image[p];
        }
        System.out.println("mini: "+mini+", maxi: "+maxi);
        // bandwidth reduction by thresholding
        boolean [] gthres  = new boolean[MX*MY*MZ];
        for (int p=0;p<MX*MY*MZ;p++) {
          // maxi <= v <= maxi selects only voxels equal to the maximum gray value.
          if (maxi<=image[p] && image[p]<=maxi) {gthres[p] = true;} 
        }
        // get rid of unnecessary data structures
        image  = null;
        // Releases the int image before the morphology allocates its own arrays.
        System.gc(); // garbage collector for free()
  
        xMorphOps mo = new xMorphOps(MX,MY,MZ,DX,DY,DZ,gthres);
         System.out.println("strelBa...");
         mo.strelBa(AMirror);
         System.out.println("dilate...");
         mo.dilate();
         System.out.println("bwinvareaopen...");
         mo.bwinvareaopen(minObjSize,6);
         System.out.println("erode...");
         mo.erode();
        
         System.out.println("writeVol...");
         xFile.mkdir(outPath);
         boolean [] closedMask = mo.msk;
         int [] closed = new int[MX*MY*MZ];
         for (int p=0;p<MX*MY*MZ;p++) {
           if (closedMask[p]) {
             closed[p] = 255;
           }
         }
         
         xImageVolIO.writeVol(outPath,"x",closed,new int[]{MX,MY,MZ},null);
        
        System.out.println("finished.");
        return;
    }
    
    // debug routine
    if (debug == 1) {
      String testPath = xEnv.getEnv("HOME")+"xjava/morph/Develop/";
      String [] testFiles = new String[]{
          "xMsk00.txt",
          "xMsk01.txt",
          "xMsk02.txt",
          "xMsk03.txt",
          "xMsk04.txt",
          "xMsk05.txt",
          "xMsk06.txt",
          "xMsk07.txt",
          "xMsk08.txt",
          "xMskAA.txt",
          "xMskCa.txt",
          "xMskCb.txt",
          "xMskWa.txt",
          "xMskWb.txt",
          "xMskSa.txt",
          "xMskSb.txt",
          "xMskLa.txt",
          "xMskLb.txt",
          "xMskKa.txt",
          "xMskFa.txt",
          "xMskRa.txt",
          "xMskVa.txt",
          "xMskVb.txt",
          "xMskS1.txt",
          "xMskS2.txt",
          "xMskS3.txt",
      };
      int num = 0;
      String testFile = testPath+testFiles[num];
      
      if (xInputArgs.getParam(argv,"-w")!=null) {
        num = Integer.parseInt(xInputArgs.getParam(argv,"-w"));
        if (num<testFiles.length) {
          testFile = testPath+testFiles[num];
        }
        else {
          System.exit(0);
        }
      }

      Object [] mask = xTextFileReader.readMask(testFile);
      int MX  = ((Integer) mask[0]).intValue();
      int MY  = ((Integer) mask[1]).intValue();
      int MZ  = ((Integer) mask[2]).intValue();

      double DX = 1.0;
      double DY = 1.0;
      double DZ = 1.0;
      boolean [] msk = (boolean []) mask[3];
      boolean [] msk1 = msk.clone();
      xMorphOps mk = new xMorphOps(MX,MY,MZ,DX,DY,DZ,msk);

      double w  = 1.5;
      mk.strelBa(w);
      int [] lin = mk.dilate();
      // Rebuilds a mask holding only the pixels added by dilate; it is not printed, since printMsk
      // gets the original and mk.msk.
      msk = new boolean[msk.length]; for (int p=0;p<lin.length;p++) {msk[lin[p]] = true;}
      xPrintMask.printMsk(MX,MY,MZ,msk1,mk.msk);
      return;
    }
    
    long starttime = -System.currentTimeMillis();
    String inFile = null;  
    String outFile = null;
    String outPreamble = "x";
    int [] bounds = new int[] {0,127};
    int lower = 0;
    int upper = 127;
    String morphOps = "";
    int [] minObj = new int[] {100};
    int [] minHol = new int[] {100};
    double [] dilRad = new double[] {1.0};
    double [] eroRad = new double[] {1.0};
    int [] neighbr = new int []  {6};
    double [] fibPars = new double []  {8.0,1.0};
    int nt = Runtime.getRuntime().availableProcessors();
    boolean oldAlg = false;
    boolean useDistanceMap1 = false;
    boolean volLabel = false;
    boolean display = false;
    boolean verbose = false;
    if (argv.length==0) {
      argv = DEFARGS;
    }
    Object [] args =xArgs.getArgs( argv,
         "xjava.morph.xMorphOps",
         "Calculates morphological operations.",
         new xArgs()
            .put("-b",'b',"Debug mode?")
            .put("-w  <volumeNo>",'i',
                "Choose volume number in debug mode")
            .put("-f  < file>",'s',
                "Image file or image directory containing pore images for 3D evaluation.  (Default: '"+inFile+"')")
            .put("-o  < file>",'s',
                "Directory for output.  (Default: '"+outFile+"')")
            .put("-p  <preamble>",'s',
                "Preamble for new image(s).  (Default: "+outPreamble+")")
            .put("-t  <lthres hthres>",'i',
                "Lower and upper threshold for pores.  (Default: '"+bounds[0]+", "+bounds[1]+"')",0)
            .put("-s  <operations>",'s',
                "Morphological operations ('o': remove small connected objects, "+
                "'h': remove small connected holes," +
                " 'd': dilation," +
                " 'e': erosion).  "+
                " 'f': fibre filter)."+
                "  (Default: '"+morphOps+"')")
            .put("-ao  <minObj...>",'i',
                "Remove connected objects that have fewer than certain " +
                "numbers of pixels pixels.  (Default: '"+minObj[0]+"')",0)
            .put("-ah  <minHol...>",'i',
                "Remove connected holes that have fewer than 'minObj' pixels.  (Default: '"+minHol[0]+"')",0)
            .put("-ad  <dilRad...>",'d',
                "Dilation radius.  (Default: '"+dilRad[0]+"')",0)
            .put("-ae  <eroRad...>",'d',
                "Erosion radius.  (Default: '"+eroRad[0]+"')",0)
            .put("-an  <neighbrs>",'i',
                "Connectivity (6, 18, 26).  (Default: '"+neighbr[0]+"')",0)
            .put("-af  <len wid>",'d',
                "Length and width of fibre filter.  (Default: '"+fibPars[0]+", "+fibPars[1]+"')",2)
            .put("-z   <num>",'i',
                "Number of parallel processes used.  (Default: '"+nt+"')")
            .put("-q",'b',
                "Run old algorithm for labeling "+
                "(does not allow to determine the neighbourhood level)?  (Default: '"+oldAlg+"')")
            .put("-m",'b',
                "Perform the erosion and dilation operations by using the distance map function?  (Default: '"+useDistanceMap1+"')")
            .put("-y",'b',
                "Volumetric 3D labeling (for multiple images only)?  (Default: '"+volLabel+"')")
            .put("-d",'b',
                "Display images?  (Default: '"+display+"')")
            .put("-v",'b',
                "Verbose?.  (Default: '"+verbose+"')")
    );
    // The first two entries of args are skipped; options follow in the order they were declared in
    // put().
    int argc = 2;
    if (args[argc++]!=null) inFile = ((String)args[argc-1]).replace('\\','/');
    if (args[argc++]!=null) outFile = ((String)args[argc-1]).replace('\\','/');
    if (args[argc++]!=null) outPreamble = (String) args[argc-1];
    if (args[argc++]!=null) {
      int[] b = (int []) args[argc-1];
      // A single threshold value sets only the upper bound; the lower bound stays 0.
      if (b.length > 1) { lower = b[0]; upper = b[1]; }
      else              { upper = b[0]; }
    }
    if (args[argc++]!=null) morphOps = (String)args[argc-1];
    if (args[argc++]!=null) minObj = (int [])args[argc-1];
    if (args[argc++]!=null) minHol = (int [])args[argc-1];
    if (args[argc++]!=null) dilRad = (double []) args[argc-1];
    if (args[argc++]!=null) eroRad = (double []) args[argc-1];
    if (args[argc++]!=null) neighbr = (int []) args[argc-1];
    if (args[argc++]!=null) fibPars = (double []) args[argc-1];
    if (args[argc++]!=null) nt = ((Integer)args[argc-1]).intValue();
    if (nt < 1) nt = 1;
    // Each flag toggles the default instead of setting it to true.
    if (args[argc++]!=null) oldAlg = !oldAlg;
    if (args[argc++]!=null) useDistanceMap1 = !useDistanceMap1;
    if (args[argc++]!=null) volLabel = !volLabel;
    if (args[argc++]!=null) display = !display;
    if (args[argc++]!=null) verbose = !verbose;
    
    String cmd = "java xjava.morph.xMorphOps";
    for (int p=0;p<argv.length;p++) { cmd += " "+argv[p]; }
    if (verbose) System.out.println("Call: "+cmd);
    if (verbose) System.out.println("Start at "+Calendar.getInstance().getTime());
    
    if (volLabel && new File(inFile).isDirectory()) {
      // switch between 6/18/26-neighbourhood.
      if (verbose) System.out.println("3D volume "+inFile);
      // In 3D, values below 6 become 6 and values 6..17 become 18; values 18 and above are left as
      // given.
      for (int p=0;p<neighbr.length;p++) {
        if      (neighbr[p]<6)  { neighbr[p] = 6;  }
        else if (neighbr[p]<18) { neighbr[p] = 18; }
      }
      int MX, MY, MZ;      // matrix sizes in x,y,z
      double DX, DY, DZ;   // size of the pixels/voxels in x,y,z
      int [] image;           // image data
      int numBits, nBands; // number of bits, number of bands of the image data
      DX = DY = DZ = 1.0;
      if (verbose) System.out.println("read volume");
      Object [] imageStuff  = xImageVolIO.readVol(inFile,'i',false);
      MX  = ((Integer) imageStuff[0]).intValue();
      MY = ((Integer) imageStuff[1]).intValue();
      MZ = ((Integer) imageStuff[2]).intValue();
      image = (int []) imageStuff[3];
      if (imageStuff.length > 9) { // new image volume structure
        DX = ((Double)imageStuff[4]).doubleValue(); 
        DY = ((Double)imageStuff[5]).doubleValue();
        DZ = ((Double)imageStuff[6]).doubleValue();
        numBits = ((Integer) imageStuff[10]).intValue();
        nBands = ((Integer) imageStuff[11]).intValue();
      }
      else {                       // old image volume structure
        numBits = ((Integer) imageStuff[7]).intValue();
        nBands = ((Integer) imageStuff[8]).intValue();
      }
      if (verbose) System.out.println("mxyz: ("+MX+", "+MY+", "+MZ+")");
      if (verbose) System.out.println("dxyz: ("+DX+", "+DY+", "+DZ+")");
      
      
      if (verbose) System.out.println("convert to gray level if necessary");
      // convert to gray values (for colour images)
      if (nBands == 3) {
        int [] gray = new int[image.length];
        for (int p=0;p<image.length;p++) {
          // Color(int) takes the low 24 bits as RGB; gray is the truncated mean, e.g. (255,0,0)
          // gives 85.
          Color c = new Color(image[p]);
          gray[p] = (c.getRed()+c.getGreen()+c.getBlue())/3; // average
        }
        image = gray;
      }

      int mini = image[0];
      int maxi =  image[0];
      for (int p=0;p<MX*MY*MZ;p++) {
        if (image[p]<mini) mini = image[p];
        if (image[p]>maxi) maxi = image[p];
      }
      if (verbose) System.out.println("mini: "+mini+", maxi: "+maxi);
      
      if (verbose) System.out.println("threshold");
      // bandwidth reduction by thresholding
      boolean [] mask  = new boolean[MX*MY*MZ];
      for (int p=0;p<MX*MY*MZ;p++) {
        // Inclusive threshold range; the default bounds are 0..127.
        if (lower<=image[p] && image[p]<=upper) {mask[p] = true;} 
      }
      // get rid of unnecessary data structures
      image  = null;
      if (display) {
        xDisplay.DispVol(MX,MY,MZ,1024,1024,2,mask,"original mask",false);
      }
      // call to the routines using the matrix object
      if (verbose) System.out.println("apply morphological operations");
      int wo = 0;
      int wh = 0;
      int wd = 0;
      int we = 0;
      int wn = 0;
      xMorphOps mo = new xMorphOps(MX,MY,MZ,mask);
      mo.doLog = verbose;
      String thOps = morphOps;
      int sc = 0;
      // Each operation letter is applied in order; unknown letters do nothing. Each parameter
      // array advances by one per use, and the last value repeats once the array is exhausted,
      // e.g. "-s ddd -ad 1 2" dilates by 1, 2, 2.
      while (thOps.length()>0) {
        String op = "";
        // transform and construct mask with current settings
        switch (thOps.charAt(0)) {
        case 'o': // remove objects smaller than
          if (minObj[wo] >0) {
            op = "remove objects smaller than "+minObj[wo];
            if (verbose) System.out.println(op+"...");
            mo.bwareaopen(minObj[wo],neighbr[wn]);
          }
          if (wo<minObj.length-1) wo++;
          // The connectivity index advances only on 'o' and 'h', the operations that label.
          if (wn<neighbr.length-1) wn++;
          break;
        case 'h': // remove holes smaller than
          if (minHol[wh] >0) {
            op = "remove holes smaller than "+minHol[wh];
            if (verbose) System.out.println(op+"...");
            mo.bwinvareaopen(minHol[wh],neighbr[wn]);
          }
          if (wh<minHol.length-1) wh++;
          if (wn<neighbr.length-1) wn++;
          break;
        case 'd': // dilate
          if (dilRad[wd] >0) {
            op = "dilate by "+dilRad[wd];
            if (verbose) System.out.println(op+"...");
            if (useDistanceMap1) {
              mo.dilateDM(dilRad[wd]);
            }
            else {
              // Without -m, a ball element is built on each step, because strel is overwritten
              // every time; in 3D voxel sizes are 1 here.
              mo.strelBa(dilRad[wd]);
              mo.dilate();
            }
          }
          if (wd<dilRad.length-1) wd++;
          break;
        case 'e': // erode
          if (eroRad[we] >0) {
            op = "erode by "+eroRad[we];
            if (verbose) System.out.println(op+"...");
            if (useDistanceMap1) {
              mo.erodeDM(eroRad[we]);
            }
            else {
              mo.strelBa(eroRad[we]);
              mo.erode();
            }            
          }
          if (we<eroRad.length-1) we++;
          break;
        case 'f':
          if (fibPars[0] > 0 && fibPars[1] >0) {
            op = "label fibres with "+fibPars[0]+", "+fibPars[1]+", No. threads = "+nt;
            if (verbose) System.out.println(op+"...");
            if (nt == 1) {
              mo.lblFibres3d(fibPars[0],fibPars[1]);
            }
            else {
              mo.lblFibres3d(fibPars[0],fibPars[1],nt);
            }
          }
          break;
        }
        // copy mask from morph object to local mask and remove first character from the morphological operations
        mask = mo.msk;
        thOps = thOps.substring(1);
        // display
        if (display) {
          if (thOps.length() >0) {
            xDisplay.DispVol(MX,MY,MZ,1024,1024,2,mask,"step "+sc+": "+op,false);
          }
          else {
            xDisplay.DispVol(MX,MY,MZ,1024,1024,2,mask,"final step "+sc+": "+op,false);            
          }
        }
        sc++;
      }
      if (verbose) System.out.println("morphological operations done, convert mask to int");
      int [] outImage = new int[MX*MY*MZ];
      for (int p=0;p<MX*MY*MZ;p++) {
        if (mask[p]) {
          outImage[p] = 255;
        }
      }
      if (outFile !=null) {
        if (verbose) System.out.println("write volume");
        xFile.mkdir(outFile);
        xImageVolIO.writeVol(outFile,outPreamble,outImage,new int[]{MX,MY,MZ},null);
      }
    }
    else { // single and batch image processing
      String [] imageNames = xList.listFiles(inFile,new xListImageFilter());
      for (int s=0;s<imageNames.length;s++) {
        if (verbose) System.out.println("2D image "+imageNames[s]);
        for (int p=0;p<neighbr.length;p++) {
          // In 2D the connectivity becomes 4 for values up to 6 and 8 otherwise. Because neighbr
          // is rewritten in place on every pass, the first image already gives 4 or 8, and later
          // images keep it.
          if (neighbr[p] <=6) { neighbr[p] = 4; }
          else                { neighbr[p] = 8; } 
        }
        int MX, MY;          // matrix sizes in x,y
        int [] image;        // image data
        int numBits, nBands; // number of bits, number of bands of the image data
        if (verbose) System.out.println("read image");
        int [][] imageStuff  = xImageVolIO.readIma(imageNames[s]);
        image = imageStuff[0];
        MX = imageStuff[1][0];
        MY = imageStuff[1][1];
        numBits = imageStuff[2][0];
        nBands = imageStuff[2][1];
        if (verbose) System.out.println("mxyz: ("+MX+", "+MY+")");
        if (verbose) System.out.println("numbits: "+numBits+", numBands: "+nBands);
        
        if (verbose) System.out.println("convert to gray level if necessary");
        // convert to gray values (for colour images)
        if (nBands == 3) {
          int [] gray = new int[image.length];
          for (int p=0;p<image.length;p++) {
            Color c = new Color(image[p]);
            gray[p] = (c.getRed()+c.getGreen()+c.getBlue())/3; // average
          }
          image = gray;
        }
  
        int mini = image[0];
        int maxi =  image[0];
        for (int p=0;p<MX*MY;p++) {
          if (image[p]<mini) mini = image[p];
          if (image[p]>maxi) maxi = image[p];
        }
        if (verbose) System.out.println("mini: "+mini+", maxi: "+maxi);
        
        if (verbose) System.out.println("threshold");
        // bandwidth reduction by thresholding
        boolean [] mask  = new boolean[MX*MY];
        for (int p=0;p<MX*MY;p++) {
          if (lower<=image[p] && image[p]<=upper) {mask[p] = true;} 
        }
        // get rid of unnecessary data structures
        image  = null;
        if (display) {
          xDisplay.DispIma(MX,MY,mask,"original mask",false);
        }
        // call to the routines using the matrix object
        if (verbose) System.out.println("apply morphological operations");
        int wo = 0;
        int wh = 0;
        int wd = 0;
        int we = 0;
        int wn = 0; 
        xMorphOps mo = new xMorphOps(MX,MY,mask);
        mo.doOldAlg = oldAlg;
        mo.doLog = verbose;
        String thOps = morphOps;
        int sc = 0;
        while (thOps.length()>0) {
          String op = "";
          // transform and construct mask with current settings
          switch (thOps.charAt(0)) {
          case 'o': // remove objects smaller than
            if (minObj[wo] >0) {
              op = "remove objects smaller than "+minObj[wo];
              if (verbose) System.out.println(op+"...");
              mo.bwareaopen(minObj[wo],neighbr[wn]);
            }
            if (wo<minObj.length-1) wo++;
            if (wn<neighbr.length-1) wn++;
            break;
          case 'h': // remove holes smaller than
            if (minHol[wh] >0) {
              op = "remove holes smaller than "+minHol[wh];
              if (verbose) System.out.println(op+"...");
              mo.bwinvareaopen(minHol[wh],neighbr[wn]);
            }
            if (wh<minHol.length-1) wh++;
            if (wn<neighbr.length-1) wn++;
            break;
          case 'd': // dilate
            if (dilRad[wd] >0) {
              op = "dilate by "+dilRad[wd];
              if (verbose) System.out.println(op+"...");
              if (useDistanceMap1) {
                mo.dilateDM(dilRad[wd]);
              }
              else {
                mo.strelCi(dilRad[wd]);
                mo.dilate();
              }
            }
            if (wd<dilRad.length-1) wd++;
            break;
          case 'e': // erode
            if (eroRad[we] >0) {
              op = "erode by "+eroRad[we];
              if (verbose) System.out.println(op+"...");
              if (useDistanceMap1) {
                mo.erodeDM(eroRad[we]);
              }
              else {
                mo.strelCi(eroRad[we]);
                mo.erode();
              }                  
            }
            if (we<eroRad.length-1) we++;
            break;
          case 'f':
            if (fibPars[0] >0 && fibPars[1] > 0) {
              op = "label fibres with "+fibPars[0]+", "+fibPars[1];
              if (verbose) System.out.println(op+"...");
              mo.lblFibres2d(fibPars[0],fibPars[1]);
              
            }
            break;
          }
          // copy mask from morph object to local mask and remove first character from the morphological operations
          mask = mo.msk;
          thOps = thOps.substring(1);
          // display
          if (display) {
            if (thOps.length() >0) {
              xDisplay.DispIma(MX,MY,mask,"step "+sc+": "+op,false);
            }
            else {
              xDisplay.DispIma(MX,MY,mask,"final step "+sc+": "+op,false);            
            }
          }
          sc++;
        }
        if (verbose) System.out.println("morphological operations done, convert mask to int");
        int [] outImage = new int[MX*MY];
        for (int p=0;p<MX*MY;p++) {
          if (mask[p]) {
            outImage[p] = 255;
          }
        }
        if (outFile !=null) {
          String curOutFile = imageNames[s];
          // Keeps only the file name after the last slash; backslashes were converted to slashes
          // on input.
          if (curOutFile.indexOf('/')>=0) curOutFile = curOutFile.substring(curOutFile.lastIndexOf('/')+1);
          if (outFile.endsWith("/")) xFile.mkdir(outFile); 
          // A directory target gets the preamble plus the input file name; otherwise outFile
          // itself is used, so several inputs write the same file.
          if (new File(outFile).isDirectory()) curOutFile = outFile+"/"+outPreamble+curOutFile;
          else                                 curOutFile = outFile;
          if (verbose) System.out.println("write image "+curOutFile);
          xImageVolIO.writeIma(curOutFile,outImage,MX,MY);
        }
      } // of for imageNames.length
    }
    
    if (verbose) System.out.println("Finished at "+Calendar.getInstance().getTime());
    if (verbose) System.out.println("total processing time: "+xTimer.calcDHMS(starttime+System.currentTimeMillis()));
   }
   catch (Throwable e) {
     throw rethrow(e);
   }
  }
  
  /*
   * Constructor method for a 2D object.
   */
  public xMorphOps(int mx,int my,boolean [] msk) {
    this.is2D = true;
    this.mx = mx;
    this.my = my;
    this.mz = 1;
    this.dx = 1.0;
    this.dy = 1.0;
    this.dz = 1.0;
    this.msk = msk;
  }
  
  /*
   * Constructor method for a 2D object with user defined voxel size in x,y.
   */
  public xMorphOps(int mx,int my,double dx,double dy,boolean [] msk) {
    this.is2D = true;
    this.mx = mx;
    this.my = my;
    this.mz = 1;
    this.dx = dx;
    this.dy = dy;
    this.dz = 1.0;
    this.msk = msk;
  }
  /*
   * Constructor method for a 3D object.
   */
  public xMorphOps(int mx,int my,int mz,boolean [] msk) {
    this.is2D = false;
    this.mx = mx;
    this.my = my;
    this.mz = mz;
    this.dx = 1.0;
    this.dy = 1.0;
    this.dz = 1.0;
    this.msk = msk;
  }
  /*
   * Constructor method for a 3D object with user defined voxel size in x,y,z.
   */
  public xMorphOps(int mx,int my,int mz,double dx, double dy, double dz,boolean [] msk) {
    this.is2D = false;
    this.mx = mx;
    this.my = my;
    this.mz = mz;
    this.dx = dx;
    this.dy = dy;
    this.dz = dz;
    this.msk = msk;
  }
 
  /*
   * Label fibres:
   *   For each filter orientation and position, find out whether all 
   *   pixels of the template that lie inside the image are in the set.
   *   If so, set these pixels in the output mask.
   * Return a mask with the fibre portions; the internal mask is overwritten.
   */
  public boolean [] lblFibres2d(double fibLen, double fibWidth) {
    // create filters
    Vector filtersV = new Vector();
    // ceil(PI*fibLen) directions over half a turn, so the tip of a segment of length fibLen moves
    // about one pixel per step; e.g. fibLen 8 gives 26 directions. Half a turn is enough because
    // each template is symmetric in u.
    int iDirAnz = (int)Math.ceil(Math.PI*fibLen);
    int iMax = (int)Math.ceil(fibLen);
    for (int iDir=0;iDir<iDirAnz;iDir++) {
      Vector iFilt = new Vector();
      double dTheta = iDir*Math.PI/iDirAnz;
      for (int y=-2*iMax;y<=2*iMax;y++) {
        for (int x=-2*iMax;x<=2*iMax;x++) {
          // construct filter
          // transform into cartesian coordinates
          // by rotating dTheta anticlockwise           
          double u = x*Math.cos(dTheta)-y*Math.sin(dTheta);
          double v = x*Math.sin(dTheta)+y*Math.cos(dTheta);
          // Rectangle of half-length fibLen and half-width fibWidth in the rotated frame, so each
          // template has 2*fibLen by 2*fibWidth extent around the origin.
          if (-fibLen <= u && u <= fibLen && -fibWidth <= v && v <= fibWidth ) {
            int [] ixy = new int[] {x,y};
            iFilt.add(ixy);
          }
        }
      }
      filtersV.add(iFilt);
    }
    // convert vector into array
    int [][][] filts = new int[filtersV.size()][][];
    for (int p=0;p<filtersV.size();p++) {
      Vector iFilt = (Vector) (filtersV.get(p));
      filts[p] = new int[iFilt.size()][2];
      for (int q=0;q<filts[p].length;q++) filts[p][q] = (int []) (iFilt.get(q));
    }
    // we do not need the vector any longer
    filtersV = null;
    System.gc();
    if (doLog) System.out.println("number of filters: "+filts.length);
    if (doLog) System.out.println("at "+Calendar.getInstance().getTime());
    if (doLog) System.out.println("find all points matching at least one of the filters");
    
    boolean fitsHere;
    // coordinates for filter
    int px, py;  
    // output mask
    boolean [] nmsk = new boolean[msk.length];    
    // run through all filter positions
    for (int f=0;f<filts.length;f++) {
      for (int y=0;y<my;y++) {
        for (int x=0;x<mx;x++) {
          fitsHere = true; 
          // try filter at this position
          // try points, begin with center
          for (int pt=0;fitsHere&&pt<filts[f].length;pt++) {
            px = x+filts[f][pt][0];
            py = y+filts[f][pt][1];
            // points outside the image do not count
            if ( (0 <= px && px < mx) && (0 <= py && py < my) &&
                 (        !msk[px+py*mx]) ) {
              fitsHere = false;
            }
          }
          // The output is the union of all fitting template placements, an opening-like filter
          // with line-shaped elements; pixels covered by no fitting template are dropped.
          if (fitsHere) {
            // set the pixels
            for (int pt=0;pt<filts[f].length;pt++) {
              px = x+filts[f][pt][0];
              py = y+filts[f][pt][1];              
              if ( (0 <= px && px < mx) 
                  && (0 <= py && py < my)) {
                
                nmsk[px+py*mx] = true;
              }
            }
          }
        }
      }
    }

    // copy the new array bit by bit to the old one
    for (int p=0;p<msk.length;p++) {
      msk[p] = nmsk[p];
    }
    return nmsk;
  }

  // Variant of lblFibres2d that also records the angles of the matching filters per point.
  public boolean [] lblFibres2dNEW(double fibLen, double fibWidth) {
    // create filters
    Vector filtersV = new Vector();
    Vector anglesV = new Vector();
    int iDirAnz = (int)Math.ceil(Math.PI*fibLen);
    int iMax = (int)Math.ceil(fibLen);
    for (int iDir=0;iDir<iDirAnz;iDir++) {
      Vector iFilt = new Vector();
      double dTheta = iDir*Math.PI/iDirAnz;
      anglesV.add(new double[] {dTheta});
      for (int y=-2*iMax;y<=2*iMax;y++) {
        for (int x=-2*iMax;x<=2*iMax;x++) {
          // construct filter
          // transform into cartesian coordinates
          // by rotating dTheta anticlockwise           
          double u = x*Math.cos(dTheta)-y*Math.sin(dTheta);
          double v = x*Math.sin(dTheta)+y*Math.cos(dTheta);
          if (-fibLen <= u && u <= fibLen && -fibWidth <= v && v <= fibWidth ) {
            int [] ixy = new int[] {x,y};
            iFilt.add(ixy);
          }
        }
      }
      filtersV.add(iFilt);
    }
    // convert vector into array
    int [][][] filts = new int[filtersV.size()][][];
    double [] angles = new double[anglesV.size()];
    for (int p=0;p<filtersV.size();p++) {
      Vector iFilt = (Vector) (filtersV.get(p));
      filts[p] = new int[iFilt.size()][2];
      angles[p] = ((double [])(anglesV.get(p)))[0];
      for (int q=0;q<filts[p].length;q++) filts[p][q] = (int []) (iFilt.get(q));
    }
    // we do not need the vector any longer
    filtersV = null;
    anglesV = null;
    System.gc();
    if (doLog) System.out.println("number of filters: "+filts.length);
    if (doLog) System.out.println("at "+Calendar.getInstance().getTime());
    if (doLog) System.out.println("find all points matching at least one of the filters");
    
    boolean fitsHere;
    // coordinates for filter
    int px, py;  
    // output mask
    boolean [] nmsk = new boolean[msk.length];
    // final relation between points and filter angles
    double [][] pixAng = new double[msk.length][];
    int maxanz;
    maxanz = 0; // how many different angles for one point?
    // run through all filter positions
    for (int f=0;f<filts.length;f++) {
      for (int y=0;y<my;y++) {
        for (int x=0;x<mx;x++) {
          fitsHere = true; 
          // try filter at this position
          // try points, begin with center
          for (int pt=0;fitsHere&&pt<filts[f].length;pt++) {
            px = x+filts[f][pt][0];
            py = y+filts[f][pt][1];
            // points outside the image do not count
            if ( (0 <= px && px < mx) && (0 <= py && py < my) &&
                 (        !msk[px+py*mx]) ) {
              fitsHere = false;
            }
          }
          if (fitsHere) {
            // add current angle to the pixAng array
            if (pixAng[x+y*mx] == null) {
              pixAng[x+y*mx] = new double[] {angles[f]};
              maxanz = 1>maxanz?1:maxanz;
            }
            else {
              // test if there is or there is not current angle
              double [] curangs =pixAng[x+y*mx]; 
              boolean thereis = false;
              int angp = 0;
              while (!thereis && angp<curangs.length) {
                if (curangs[angp++] == angles[f]) thereis = true;
              }
              if (!thereis) {
                double [] curnews = new double[curangs.length+1];
                System.arraycopy(curangs,0,curnews,0,curangs.length);
                curnews[curangs.length] = angles[f];
                pixAng[x+y*mx] = curnews;
                maxanz = curnews.length>maxanz?curnews.length:maxanz;
              }
            }
            
            // set the pixels
            for (int pt=0;pt<filts[f].length;pt++) {
              px = x+filts[f][pt][0];
              py = y+filts[f][pt][1];              
              if ( (0 <= px && px < mx) 
                  && (0 <= py && py < my)) {
                
                nmsk[px+py*mx] = true;
              }
            }
          }
        }
      }
    }
    // maximum number of angles for one point
    System.out.println("maxanz: "+maxanz);
    
    // further analysis, label
    int [] nmskLbl = new int[msk.length];
    int ff = 1;
    for (int y=0;y<my;y++) {
      for (int x=0;x<mx;x++) {
        // This labelling pass reads pixAng but does not yet change nmskLbl or the result.
        if (nmsk[x+y*mx]&&nmskLbl[x+y*mx] == 0) {
          double [] curang = pixAng[x+y*mx];
        }
      }
    }

    // copy the new array bit by bit to the old one
    for (int p=0;p<msk.length;p++) {
      msk[p] = nmsk[p];
    }
    return nmsk;
  }
  
  /*
   * Label fibres in 3D:
   *   For each filter orientation and position, find out whether all 
   *   voxels of the template that lie inside the volume are in the set.
   *   If so, set these voxels in the output mask.
   * Return a mask with the fibre portions; the internal mask is overwritten.
   */
  public boolean [] lblFibres3d(double fibLen, double fibWidth) {
    if (doLog) System.out.println("construct filter table");
    // create filters
    Vector filtersV = new Vector();
    // start angle theta with -PI/2 (z direction) and stop before PI/2.
    int iTheAnz = (int)Math.ceil(fibLen*Math.PI);
    int iMax = (int)Math.ceil(fibLen);
    if (doLog) System.out.println("anzthe: "+iTheAnz);
    for (int ic=0;ic<iTheAnz;ic++) {
      // Theta runs from -PI/2 upward in iTheAnz steps and stops before +PI/2. The number of phi
      // steps scales with cos(theta), so fewer directions are sampled near the poles, where
      // directions lie closer together; e.g. fibLen 8 gives 26 theta steps and at theta = 0 gives
      // 26 phi steps.
      double dTheta = ic*Math.PI/iTheAnz-Math.PI/2;
      int iAmPhi = (int)Math.ceil(Math.PI*fibLen*Math.cos(dTheta));
      if (doLog) System.out.println("anzphi: "+iAmPhi+" at theta = "+dTheta);
      for (int iph=0;iph<iAmPhi;iph++) {
        Vector iFilt = new Vector();
        double dPhi = Math.PI*iph/iAmPhi;
        for (int z=-2*iMax;z<=2*iMax;z++) {
          for (int y=-2*iMax;y<=2*iMax;y++) {
            for (int x=-2*iMax;x<=2*iMax;x++) {
              // construct filter
              // transform into cartesian coordinates
              // by rotating dTheta anticlockwise and then rotating
              // dPhi anticlockwise also
              double u = x*Math.cos(dPhi)*Math.cos(dTheta)-y*Math.sin(dPhi)-z*Math.cos(dPhi)*Math.sin(dTheta);
              double v = x*Math.sin(dPhi)*Math.cos(dTheta)+y*Math.cos(dPhi)-z*Math.sin(dPhi)*Math.sin(dTheta);
              double w = x*Math.sin(dTheta)+z*Math.cos(dTheta); 
              // A template voxel lies inside a cylinder of half-length fibLen along the rotated u
              // axis and radius fibWidth around it; the 4*iMax+1 cube spans each candidate.
              if (u >= -fibLen && u <= fibLen && v*v + w*w <= fibWidth*fibWidth) {
                int [] ixyz = new int[] {x,y,z};
                iFilt.add(ixyz);
              }
            }
          }
        }
        filtersV.add(iFilt);
      }
    }
    // convert vector into array
    if (doLog) System.out.println("convert vector to array");
    int [][][] filts = new int[filtersV.size()][][];
    for (int p=0;p<filtersV.size();p++) {
      Vector iFilt = (Vector) (filtersV.get(p));
      filts[p] = new int[iFilt.size()][];
      for (int q=0;q<filts[p].length;q++) filts[p][q] = (int []) (iFilt.get(q));
    }
    // we do not need the vector any longer
    filtersV = null;
    System.gc();
    if (doLog) System.out.println("number of filters: "+filts.length);
    if (doLog) System.out.println("at "+Calendar.getInstance().getTime());
    if (doLog) System.out.println("find all points matching at least one of the filters");
    
    boolean fitsHere;
    // coordinates for filter
    int px, py, pz;  
    // output mask
    boolean [] nmsk = new boolean[msk.length];
    long starttime = -System.currentTimeMillis();
    String curfil;
    // Digit count used to right-align the progress index: 100 filters gives ceil(log10 100) = 2.
    // With a single filter it is 0 and the index is cut to an empty string.
    int anzoff = (int) Math.ceil(Math.log(filts.length)/Math.log(10.0));
    // run through all filter positions
    for (int f=0;f<filts.length;f++) {
      
      // display filter progress
      curfil = "        "+f;
      curfil = curfil.substring(curfil.length()-anzoff,curfil.length());
      if (doLog) System.out.print("filtpos = "+curfil+" of "+filts.length);
      for (int z=0;z<mz;z++) {
        for (int y=0;y<my;y++) {
          for (int x=0;x<mx;x++) {
            fitsHere = true; 
              // try filter at this position
              // try points, begin with center
              for (int pt=0;fitsHere&&pt<filts[f].length;pt++) {
                px = x+filts[f][pt][0];
                py = y+filts[f][pt][1];
                pz = z+filts[f][pt][2];
                // points outside the volume do not count
                if ( (0 <= px && px < mx) && (0 <= py && py < my) &&
                     (0 <= pz && pz < mz) && 
                     (        !msk[px+py*mx+pz*mx*my]) ) {
                  fitsHere = false;
                }
              }
              if (fitsHere) {
                // set the pixels
                for (int pt=0;pt<filts[f].length;pt++) {
                  px = x+filts[f][pt][0];
                  py = y+filts[f][pt][1];
                  pz = z+filts[f][pt][2];                
                  if ( (0 <= px && px < mx) 
                      && (0 <= py && py < my) 
                      && (0 <= pz && pz < mz)) {
                    
                    nmsk[px+py*mx+pz*mx*my] = true;
                  }
                }
              }
          }
        }
      }
      // display the expected time left
      if (doLog) System.out.println(", expected time left: "+xTimer.calcDHMS((long)((double)(filts.length-f-1)*(starttime+System.currentTimeMillis()))/(f+1)));
    }
    // copy the new array bit by bit to the old one
    for (int p=0;p<msk.length;p++) {
      msk[p] = nmsk[p];
    }
    return nmsk;
  }
  
  /*
   * Label fibres in 3D with multiple threads:
   *   For each filter orientation and position, find out whether all 
   *   voxels of the template that lie inside the volume are in the set.
   *   If so, set these voxels in the output mask.
   * Return a mask with the fibre portions; the internal mask is overwritten.
   */
  public boolean[] lblFibres3d(double fibLen, double fibWidth, int threadNum) {
    if (doLog) System.out.println("construct filter table");
    // create the filters in parallel.
    // flags for the theta values already taken by a thread
    boolean [] nfits = new boolean[(int)Math.ceil(fibLen*Math.PI)+1];
    gvfilts = new Vector();
    // Stage one builds the filters in parallel; all threads must be joined before gvfilts is read,
    // which the join loop below ensures unless it is interrupted.
    LblFibres3dThread1 [] threads = new LblFibres3dThread1[threadNum];
    for (int t=0;t<threadNum;t++) {
      threads[t] = new LblFibres3dThread1(this,fibLen,fibWidth,nfits,doLog);
      threads[t].start();
    }
    try {
      for (int t=0;t<threadNum;t++) {
        threads[t].join();
      }
    } catch (InterruptedException e) {}
    // convert vector into array
    if (doLog) System.out.println("convert vector to array");
    int [][][] filts = new int[gvfilts.size()][][];
    for (int p=0;p<gvfilts.size();p++) {
      Vector iFilt = (Vector) (gvfilts.get(p));
      filts[p] = new int[iFilt.size()][];
      for (int q=0;q<filts[p].length;q++) filts[p][q] = (int []) (iFilt.get(q));
    }
    // we do not need the vector any longer and free up some memory
    gvfilts = null;
    System.gc();

    if (doLog) System.out.println("number of filters: "+filts.length);
    if (doLog) System.out.println("at "+Calendar.getInstance().getTime());
    if (doLog) System.out.println("find all points matching at least one of the filters");
    
    // filter that has not been calculated. True: filter calculated
    boolean [] filtAct = new boolean[filts.length];
    
    
    // the output mask
    boolean [] nmsk  = new boolean[msk.length];
    long starttime = -System.currentTimeMillis();
    LblFibres3dThread2 [] threads2 = new LblFibres3dThread2[threadNum];
    for (int t=0;t<threadNum;t++) {
      threads2[t] = new LblFibres3dThread2(this,mx,my,mz,msk,nmsk,filts,filtAct,starttime,doLog);
      threads2[t].start();
    }
    try {
      for (int t=0;t<threadNum;t++) {
        threads2[t].join();
      }
    } catch (InterruptedException e) {}
    // copy the new array bit by bit to the old one
    for (int p=0;p<msk.length;p++) {
      // The threads were given msk itself, so copying only after all joins keeps msk unchanged
      // while it is read.
      msk[p] = nmsk[p];
    }
    return nmsk;
  }
  /**
   * Synchronized because every LblFibres3dThread1 appends to the shared gvfilts; the order of
   * filters in the vector depends on thread timing, and the matching step does not depend on that
   * order.
   */
  public synchronized void addFilts(Vector filt) {
    gvfilts.add(filt);
  }
  
  /*
   * Thread/class to calculate the fibre filters.
   */
  private static class LblFibres3dThread1 extends Thread {
    // places for storage
    private xMorphOps parent;
    private double fibLen, fibWidth;
    private boolean [] na; 
    private boolean doLog;
    public LblFibres3dThread1(xMorphOps parent, double fibLen, double fibWidth, boolean [] na, boolean doLog) {
      this.parent = parent;
      this.fibLen = fibLen;
      this.fibWidth = fibWidth;
      this.na = na;
      this.doLog = doLog;
    }
    public void run() {
      // determine which theta to take
      int crtheta, iTheAnz, iMax;
      boolean finish = false;
      while (!finish) {
        // Claims the first theta index no thread has taken yet. The read and the write of na are
        // not synchronized, so two threads can pick the same index and add its filters twice;
        // duplicate filters only repeat work, because setting nmsk is idempotent.
        for (crtheta=0;crtheta<na.length&&na[crtheta];crtheta++);
        if (crtheta>=na.length) {
          finish = true;
        }
        else {
          na[crtheta] = true;
        }
        int lcnt = 0;
        // Counts the flags that are set; "&&false" always makes the first branch false, so this is
        // simply the number of true entries. lcnt is not used later in this loop.
        for (int p=0;p<na.length;lcnt+=na[p]&&false?0:na[p]?1:0,p++);
        if (!finish) {
          iTheAnz = (int)Math.ceil(fibLen*Math.PI);
          iMax = (int)Math.ceil(fibLen);
          double dTheta = crtheta*Math.PI/iTheAnz-Math.PI/2;
          int iAmPhi = (int)Math.ceil(Math.PI*fibLen*Math.cos(dTheta));
          if (doLog) System.out.println("anzphi: "+iAmPhi+" at theta = "+dTheta+" of "+iTheAnz);
          for (int iph=0;iph<iAmPhi;iph++) {
            Vector iFilt = new Vector();
            double dPhi = Math.PI*iph/iAmPhi;
            for (int z=-2*iMax;z<=2*iMax;z++) {
              for (int y=-2*iMax;y<=2*iMax;y++) {
                for (int x=-2*iMax;x<=2*iMax;x++) {
                  // construct filter
                  // transform into cartesian coordinates
                  // by rotating dTheta anticlockwise and then rotating
                  // dPhi anticlockwise also
                  double u = x*Math.cos(dPhi)*Math.cos(dTheta)-y*Math.sin(dPhi)-z*Math.cos(dPhi)*Math.sin(dTheta);
                  double v = x*Math.sin(dPhi)*Math.cos(dTheta)+y*Math.cos(dPhi)-z*Math.sin(dPhi)*Math.sin(dTheta);
                  double w = x*Math.sin(dTheta)+z*Math.cos(dTheta); 
                  if (-fibLen <= u && u <= fibLen && v*v + w*w <= fibWidth*fibWidth) {
                    int [] ixyz = new int[] {x,y,z};
                    iFilt.add(ixyz);
                  }
                }
              }
            }
            this.parent.addFilts(iFilt);
          }
        }
      } // of not finish                
    } // of run
  }
  
  /*
   * Thread/class to apply the fibre filters to the mask.
   */
  private static class LblFibres3dThread2 extends Thread {
    // places for storage
    private xMorphOps parent;
    private int mx,my,mz;   
    private boolean [] msk;
    private boolean [] nmsk;
    private int [][][] filts;
    private long starttime;
    private boolean doLog;
    private boolean [] filtAct;
    public LblFibres3dThread2(xMorphOps parent, int mx, int my, int mz, boolean [] msk, boolean [] nmsk, int [][][] filts, boolean [] filtAct, long starttime, boolean doLog) {
      this.parent = parent;
      this.mx = mx;
      this.my = my;
      this.mz = mz;
      this.msk = msk;
      this.nmsk = nmsk;
      this.filts = filts;
      this.filtAct = filtAct;
      this.starttime = starttime;
      this.doLog = doLog;
    }
    public void run() {
      // points  for inequality
      int px, py, pz;  
      // flag for a matching filter
      boolean fitsHere;
      // filter to take
      int crfilt;
      boolean finish = false;
      while (!finish) {
        // Claims the first filter not yet taken. As with the theta flags, the unsynchronized
        // check-and-set can let two threads process one filter; the result is unchanged because
        // both only set true entries in the shared nmsk.
        for (crfilt=0;crfilt<filtAct.length&&filtAct[crfilt];crfilt++);
        if (crfilt>=filtAct.length) {
          finish = true;
        }
        else {
          filtAct[crfilt] = true;
        }
        int lcnt = 0;
        // lcnt is the number of filters claimed so far, counting this one, so it is at least 1
        // here and the division in the time estimate is never by zero.
        for (int p=0;p<filtAct.length;lcnt+=filtAct[p]&&false?0:filtAct[p]?1:0,p++);
        if (!finish) {
        // display filter progress
        String curfil = "        "+crfilt;
        int anzoff = (int) Math.ceil(Math.log(filts.length)/Math.log(10.0));
        curfil = curfil.substring(curfil.length()-anzoff,curfil.length());
        if (doLog) System.out.println("filtpos = "+curfil+" of "+filts.length
            +", expected time left: "+xTimer.calcDHMS(
                (long)((double)(filts.length-lcnt)*(starttime+System.currentTimeMillis()))/lcnt));
          for (int z=0;z<mz;z++) {
            for (int y=0;y<my;y++) {
              for (int x=0;x<mx;x++) {
                fitsHere = true; 
                  // try filter at this position
                  // try points, begin with center
                  for (int pt=0;fitsHere&&pt<filts[crfilt].length;pt++) {
                    px = x+filts[crfilt][pt][0];
                    py = y+filts[crfilt][pt][1];
                    pz = z+filts[crfilt][pt][2];
                    // points outside the volume do not count
                    if ( (0 <= px && px < mx) && (0 <= py && py < my) &&
                         (0 <= pz && pz < mz) && 
                         (        !msk[px+py*mx+pz*mx*my]) ) {
                      fitsHere = false;
                    }
                  }
                  if (fitsHere) {
                    // set the pixels
                    for (int pt=0;pt<filts[crfilt].length;pt++) {
                      px = x+filts[crfilt][pt][0];
                      py = y+filts[crfilt][pt][1];
                      pz = z+filts[crfilt][pt][2];                
                      if ( (0 <= px && px < mx) 
                          && (0 <= py && py < my) 
                          && (0 <= pz && pz < mz)) {
                        
                        // Several threads write true into the shared nmsk without locking. They
                        // never write false, so the order of concurrent writes does not change the
                        // final mask.
                        nmsk[px+py*mx+pz*mx*my] = true;
                      }
                    }
                  }
              }
            }
          }
        } // of not finish
      } // of while not finish
    } // of run   
  }

  /*
   * Remove connected objects with fewer than 'minObjSize' elements from the given mask.
   */
  public static boolean [] bwareaopen(int mx,int my,int mz,boolean [] msk,int minObjSize) {
    xMorphOps mo = new xMorphOps(mx,my,mz,msk);
    mo.doOldAlg = false;
    // conn 0 is passed, and doOldAlg is false, so the new labeller is used and conn is never read.
    return mo.bwareaopen(minObjSize,0);
  }

  /*
   * Fill holes with fewer than 'minObjSize' elements in the given mask.
   */
  public static boolean [] bwinvareaopen(int mx,int my,int mz,boolean [] msk,int minObjSize) {
    xMorphOps mo = new xMorphOps(mx,my,mz,msk);
    mo.doOldAlg = false;
    return mo.bwinvareaopen(minObjSize,0);
  }
  
  /*
   * Method for erosion of the internal mask.
   */
  public int [] erode() {    
    // Requires strel to have been built for the same dimensionality: strelCi gives {x,y} pairs for
    // this branch, strelBa gives {x,y,z} for the 3D branch. The returned indices are the pixels
    // that changed.
    if (is2D) {
      boolean [] eroded = msk.clone();
      int [] lin = new int[mx*my];
      int anzl = 0;
      int c = 0;
      for (int y=0;y<my;y++) {
        for (int x=0;x<mx;x++) {
          // Only background pixels with a set 4-neighbour (6 in 3D) are border pixels. Stamping
          // the element there and clearing the set pixels it covers removes every set pixel within
          // the element of the background, which is the erosion for a symmetric element.
          if (!msk[c] && ((x>0&&msk[c-1])||(x<mx-1&&msk[c+1])
              ||(y>0&&msk[c-mx])||(y<my-1&&msk[c+mx]))) {
            for (int p=0;p<strel.length;p++) {
              int cx = x+strel[p][0];
              int cy = y+strel[p][1];
              int cc = cx+cy*mx;
              if ( (0 <= cx && cx < mx) && 
                   (0 <= cy && cy < my) && 
                   (eroded[cc]) ) {
                lin[anzl++] = cc;
                eroded[cc] = false;
              }
              // Grows lin by doubling before the next write; the starting size mx*my can be
              // exceeded because one border pixel can clear many pixels.
              if (anzl >=lin.length) {
                int [] newlin = new int[2*lin.length];
                System.arraycopy(lin,0,newlin,0,anzl);
                lin = newlin;
              }
            }
          }
          // c is the linear index x+y*mx, kept in step with the loops so neighbour offsets are
          // plain plus/minus 1 and mx.
          c ++;
        }
      }
      msk = eroded;
      int [] lsend = new int[anzl];
      System.arraycopy(lin,0,lsend,0,anzl);
      return lsend;
    }
    else {
      boolean [] eroded = msk.clone();
      // In 3D the starting capacity is one slice, mx*my; the doubling below grows it as needed.
      int [] lin = new int[mx*my];
      int anzl = 0;
      int c = 0;
      for (int z=0;z<mz;z++) {
        for (int y=0;y<my;y++) {
          for (int x=0;x<mx;x++) {
            if (!msk[c] && ((x>0&&msk[c-1])||(x<mx-1&&msk[c+1])
                ||(y>0&&msk[c-mx])||(y<my-1&&msk[c+mx])
                ||(z>0&&msk[c-mx*my])||(z<mz-1&&msk[c+mx*my]))) {
              for (int p=0;p<strel.length;p++) {
                int cx = x+strel[p][0];
                int cy = y+strel[p][1];
                int cz = z+strel[p][2];
                int cc = cx+cy*mx+cz*mx*my;
                if ( (0 <= cx && cx < mx) && 
                     (0 <= cy && cy < my) && 
                     (0 <= cz && cz < mz) && 
                     (eroded[cc]) ) {
                  lin[anzl++] = cc;
                  eroded[cc] = false;
                }
                if (anzl >=lin.length) {
                  int [] newlin = new int[2*lin.length];
                  System.arraycopy(lin,0,newlin,0,anzl);
                  lin = newlin;
                }
              }
            }
            c ++;
          }
        }
      }
      msk = eroded;
      int [] lsend = new int[anzl];
      System.arraycopy(lin,0,lsend,0,anzl);
      return lsend;
    }
  }
  
  /*
   * Method for dilation of the internal mask.
   */
  public int [] dilate() {    
    if (is2D) {
      boolean [] dilated = msk.clone();
      int [] lin = new int[mx*my];
      int anzl = 0;
      int c = 0;
      for (int y=0;y<my;y++) {
        for (int x=0;x<mx;x++) {
          // Only set pixels with a background neighbour can add new pixels, so interior pixels are
          // skipped; dilated is a clone, so pixels added in this pass do not start further stamps.
          if (msk[c] && ((x>0&&!msk[c-1])||(x<mx-1&&!msk[c+1])
              ||(y>0&&!msk[c-mx])||(y<my-1&&!msk[c+mx]))) {
            for (int p=0;p<strel.length;p++) {
              int cx = x+strel[p][0];
              int cy = y+strel[p][1];
              int cc = cx+cy*mx;
              if ( (0 <= cx && cx < mx) && 
                   (0 <= cy && cy < my) && 
                   (!dilated[cc]) ) {
                lin[anzl++] = cc;
                dilated[cc] = true;
              }
              if (anzl >=lin.length) {
                int [] newlin = new int[2*lin.length];
                System.arraycopy(lin,0,newlin,0,anzl);
                lin = newlin;
              }
            }
          }
          c ++;
        }
      }
      msk = dilated;
      int [] lsend = new int[anzl];
      System.arraycopy(lin,0,lsend,0,anzl);
      return lsend;
    }
    else {
      boolean [] dilated = msk.clone();
      int [] lin = new int[mx*my];
      int anzl = 0;
      int c = 0;
      for (int z=0;z<mz;z++) {
        for (int y=0;y<my;y++) {
          for (int x=0;x<mx;x++) {
            if (msk[c] && ((x>0&&!msk[c-1])||(x<mx-1&&!msk[c+1])
                ||(y>0&&!msk[c-mx])||(y<my-1&&!msk[c+mx])
                ||(z>0&&!msk[c-mx*my])||(z<mz-1&&!msk[c+mx*my]))) {
              for (int p=0;p<strel.length;p++) {
                int cx = x+strel[p][0];
                int cy = y+strel[p][1];
                int cz = z+strel[p][2];
                int cc = cx+cy*mx+cz*mx*my;
                if ( (0 <= cx && cx < mx) && 
                     (0 <= cy && cy < my) && 
                     (0 <= cz && cz < mz) && 
                     (!dilated[cc]) ) {
                  lin[anzl++] = cc;
                  dilated[cc] = true;
                }
                if (anzl >=lin.length) {
                  int [] newlin = new int[2*lin.length];
                  System.arraycopy(lin,0,newlin,0,anzl);
                  lin = newlin;
                }
              }
            }
            c ++;
          }
        }
      }
      msk = dilated;
      int [] lsend = new int[anzl];
      System.arraycopy(lin,0,lsend,0,anzl);
      return lsend;
    }
  }
  
  /*
   * Erosion using distance map to avoid having to calculate the structuring element.
   */
  public int [] erodeDM(double w) {
   try {
    int nt = Runtime.getRuntime().availableProcessors();
    // Forces mz to 1 for 2D objects so mx*my*mz covers the whole mask.
    if (is2D) { mz = 1; }
    // inside is filled but not used here; the transform runs on msk itself.
    boolean [] inside  = new boolean[mx*my*mz];
    for (int p=0;p<mx*my*mz;p++) {
      if (!msk[p]) {
        inside[p] = true;
      }
    }
    // The distance transform is taken on msk, so result appears to measure, per voxel, the
    // distance to the set, in units of dx, dy and dz; which voxels count as distance 0 depends on
    // xEucDistTransDxyzF32.
    xEucDistTransDxyzF32 trans = new xEucDistTransDxyzF32(mx,my,mz,dx,dy,dz,msk);
    trans.calcDist(nt);
    float [] result = trans.result;
    
    // remove all points within distance w
    boolean [] eroded = msk.clone();
    int [] lin = new int[mx*my*mz];
    int anzl = 0;
    int c = 0;
    for (int z=0;z<mz;z++) {
      for (int y=0;y<my;y++) {
        for (int x=0;x<mx;x++) {
          // Each voxel whose distance value is at most w is cleared, and its index is recorded
          // even if it was already unset.
          if (result[c] <= w) {
            lin[anzl++] = c;
            eroded[c] = false;
          }
          c ++;
        }
      }
    }
    msk = eroded;
    int [] lsend = new int[anzl];
    System.arraycopy(lin,0,lsend,0,anzl);
    return lsend;
   }
   catch (Throwable e) {
     throw rethrow(e);
   }
  }

  /*
   * Dilation using distance map to avoid having to calculate the structuring element.
   */
  public int [] dilateDM(double w) {
   try {
    int nt = Runtime.getRuntime().availableProcessors();
    if (is2D) { mz = 1; }
    boolean [] inside  = new boolean[mx*my*mz];
    for (int p=0;p<mx*my*mz;p++) {
      if (!msk[p]) {
        inside[p] = true;
      }
    }
    // Runs on the complement, so every voxel within distance w of a set voxel, in physical units,
    // is added; e.g. w = 1.5 with unit voxels adds face and edge neighbours but not corner
    // neighbours at sqrt(3).
    xEucDistTransDxyzF32 trans = new xEucDistTransDxyzF32(mx,my,mz,dx,dy,dz,inside);
    trans.calcDist(nt);
    float [] result = trans.result;
    
    // add all points within distance w
    boolean [] dilated = msk.clone();
    int [] lin = new int[mx*my*mz];
    int anzl = 0;
    int c = 0;
    for (int z=0;z<mz;z++) {
      for (int y=0;y<my;y++) {
        for (int x=0;x<mx;x++) {
          if (result[c] <= w) {
            lin[anzl++] = c;
            dilated[c] = true;
          }
          c ++;
        }
      }
    }
    msk = dilated;
    int [] lsend = new int[anzl];
    System.arraycopy(lin,0,lsend,0,anzl);
    return lsend;
   }
   catch (Throwable e) {
     throw rethrow(e);
   }
  }

  /*
   * Calculate circular structuring element with radius w,
   * and pixel size as defined in dx,dy.
   */
  public void strelCi(double w) {
    // Half-extents in pixels, rounded up so the physical radius w is fully covered; e.g. w = 1.5,
    // dx = 1 gives wx = 2 and a 5-wide search box.
    int wx = (int) Math.ceil(w/dx);
    int wy = (int) Math.ceil(w/dy);
    int anz = 0;
    int [][] mstrel = new int [(2*wx+1)*(2*wy+1)][];
    for (int y=-wy;y<=wy;y++) {
      for (int x=-wx;x<=wx;x++) {
        // Keeps offsets within physical distance w, so anisotropic pixel sizes give an ellipse in
        // index space; the origin is always included, and w < 0 gives an empty element.
        if (   dx*dx*x*x
             + dy*dy*y*y <= w*w) {
          mstrel[anz++] = new int[]{x,y};
        }
      }
    }
    strel = new int[anz][];
    System.arraycopy(mstrel,0,strel,0,anz);
  }
  /*
   * Calculate ball structuring element with radius w,
   * and voxel size as defined in dx,dy,dz.
   * The result is stored in the internal array 'strel'.
   */
  public void strelBa(double w) {
    int wx = (int) Math.ceil(w/dx);
    int wy = (int) Math.ceil(w/dy);
    int wz = (int) Math.ceil(w/dz);
    int anz = 0;
    // Upper bound on element size is the full bounding box; the array is trimmed to anz after
    // filtering.
    int [][] mstrel = new int [(2*wx+1)*(2*wy+1)*(2*wz+1)][];
    for (int z=-wz;z<=wz;z++) {
      for (int y=-wy;y<=wy;y++) {
        for (int x=-wx;x<=wx;x++) {
          // Physical-distance test; e.g. w = 1.5 with unit voxels keeps 19 offsets: the centre, 6
          // faces and 12 edges.
          if (   dx*dx*x*x
                + dy*dy*y*y
                + dz*dz*z*z <= w*w) {
            mstrel[anz++] = new int[]{x,y,z};
          }
        }
      }
    }
    strel = new int[anz][];
    System.arraycopy(mstrel,0,strel,0,anz);
  }
  
  /*
   * Remove connected objects that have fewer than 'minObjSize' elements.
   * The neighbourhood 'conn' is used by the old algorithm only.
   */
  public boolean [] bwareaopen(int minObjSize, int conn) {
    int [][] comp = null;
    if (doOldAlg) {
      if (is2D) {
        comp = xLabeln.bwLabelnBuf(mx,my,msk,conn);
      }
      else {
        comp = xLabeln.bwLabelnBuf(mx,my,mz,msk,conn);
      }
    }
    else {
      if (is2D) {
        // The new labeller gets no connectivity argument, so conn is ignored on this path.
        comp = xnLabeln.labelnBuf (mx,my,1,msk,false);
      }
      else {
        comp = xnLabeln.labelnBuf (mx,my,mz,msk,false);
      }      
    }
    boolean [] newMsk = new boolean[msk.length];
    // Each comp row holds the linear indices of one connected component; components with at least
    // minObjSize elements are kept, so minObjSize <= 1 keeps every component.
    for (int p=0;p<comp.length;p++) {
      if (comp[p].length>=minObjSize) {
        for (int q=0;q<comp[p].length;q++) {
          newMsk[comp[p][q]] = true;
        }
      }
    }
    msk = newMsk;
    return newMsk;
  }
  
  /*
   * Fill holes (connected components of the complement) that have
   * fewer than 'minObjSize' elements.
   * The neighbourhood 'conn' (6/18/26 in 3D, 4/8 in 2D) is used by the old algorithm only.
   */
  public boolean [] bwinvareaopen(int minObjSize,int conn) {
    boolean [] minv = new boolean[msk.length];
    for (int p=0;p<minv.length;p++) {
      minv[p] = !msk[p];
    }
    int [][] comp = null;
    if (doOldAlg) {
      if (is2D) {
        comp = xLabeln.bwLabelnBuf(mx,my,minv,conn);
      }
      else {
        comp = xLabeln.bwLabelnBuf(mx,my,mz,minv,conn);
      }
    }
    else {
      if (is2D) {
        comp = xnLabeln.labelnBuf (mx,my,1,minv,false);
      }
      else {
        comp = xnLabeln.labelnBuf (mx,my,mz,minv,false);
      }      
    }
    boolean [] newMsk = new boolean[msk.length];
    // Starts all true so that only large background components are cleared; small background
    // components, including ones touching the border, become set.
    Arrays.fill(newMsk,true);
    for (int p=0;p<comp.length;p++) {
      if (comp[p].length>=minObjSize) {
        for (int q=0;q<comp[p].length;q++) {
          newMsk[comp[p][q]] = false;
        }
      }
    }
    msk = newMsk;
    return newMsk;
  }

  // rethrows any throwable without wrapping it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    // Casting to the type parameter T is unchecked and erased at runtime, so the original
    // Throwable propagates unchanged; the declared RuntimeException return lets callers write
    // "throw rethrow(e)" so the compiler sees the path end.
    throw (T) thrown;
  }
  
}
