import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.DateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;
import java.util.Random;

import javax.media.jai.JAI;
import javax.media.jai.RenderedOp;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;

import xjava.display.x2Viewer;
import xjava.environment.xEnv;
import xjava.file.xProps;
import xjava.imagegrabber.xImageConverter;
import xjava.printf.xFormat;
import xjava.printf.xParam;

/**
 * Test which lets a user match the quality of J2K, jp3 and JPG compressed
 * images against each other and against the original image.
 * The results are written to a properties file in the result directory.
 */
public class xImaMultiMatchJ2K extends x2Viewer {

  private static final String alfFil = "";
  private static final int EXTRATIME = 1000; //1 sec extra at beginning
  private static final int SLIDRES = 10000;  // slider resolution is 100*100;

  private double alfVal = 0.6; // alfa value used for jp3 conversion
  private Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();

  // compression rates, calculated directly from  j2k code
  private double maxJ2KBitRate = 12.; //(bit/pixel)
  private double minJ2KBitRate = 0.; //(bit/pixel)
  private double maxK3KCmpTecRate; //'K3K'
  private double maxJ2KCmpTecRate; //  'J2K'

  // minimum bit rate, read from the parameter file
  private double minMinAllowedJ2KBitRate = 0.;
  private double minAllowedJ2KBitRate = 0.;
  // compression rates, which are found to be usable by the tests
  private double minJ2KBitPercRate;
  private double maxJ2KBitPercRate;
  private boolean mixImages = true;

  // view options
  private boolean viewFullDisp = false;
  private String parafil = ""; //fileName
  private String[] imaFilnam; //list of images to test
  private String filnam1;
  private String pfilnam1;
  private String pfilnam2;
  private String filnam2;

  private int anzStuf;
  private double[] crates1; //defined in initCompressionRates
  private double crate2;

  private Properties inparams;

  private String outFilnam = "";
  private String oldOutFilnam = "";
  private String resultDir = "";
  private Properties result = new Properties();

  private int testInd = 0; //compression index needed for nextCompression()
  private int imaInd = 0; //image index needed for nextCompression()

  private x2Viewer viewer = this; // alias used for switchCursor()
  // used by make1Test() and switchCursor()

  private x2Viewer oriviewer; // used by make1Test()

  long lastupdate;

  // used by make1Test() and it's companion methods 
  private xSliderButtonPanel reductSlider;

  private boolean j2kAtLeft = true; //used by make1Test() and adjustCmpRate()       
  
  public static void main(String[] args) {
    double alfa = -1.;
    String paraPath = "";
    String resultPath = "";
    xImaMultiMatchJ2K imaMatch;
    if (args.length > 0 && args[0].equals("-u")) {
      System.out.println("parameters:");
      System.out.println("1. path to parameter file");
      System.out.println("2. path to result directory");
      System.out.println("3. alfa value");
      System.exit(0);
    }
    if (args.length > 0) {
      paraPath = args[0];
    }
    if (args.length > 1) {
      resultPath = args[1];
    }
    if (args.length > 2) {
      alfa = Double.parseDouble(args[2]);
    }
    if (paraPath.length() > 0 && resultPath.length() > 0 && alfa > 0) {
      imaMatch = new xImaMultiMatchJ2K(paraPath, resultPath, alfa);
    } else if (paraPath.length() > 0 && resultPath.length() > 0) {
      imaMatch = new xImaMultiMatchJ2K(paraPath, resultPath);
    } else if (paraPath.length() > 0) {
      imaMatch = new xImaMultiMatchJ2K(paraPath);
    } else {
      imaMatch = new xImaMultiMatchJ2K();
    }
    imaMatch.runTests(args);
  }
    
  public xImaMultiMatchJ2K() {
    super();
    initialize("", "");
  }

  public xImaMultiMatchJ2K(String paraPath) {
    super();
    initialize(paraPath, "");
  }

  public xImaMultiMatchJ2K(String paraPath, String resultPath) {
    super();
    initialize(paraPath, resultPath);
  }

  public xImaMultiMatchJ2K(String paraPath, String resultPath, double alfVal) {
    super();
    initialize(paraPath, resultPath);
    this.alfVal = alfVal;
  }

  public void initialize(String parafil, String resultPath) {

    // finalize() resets alfa and deletes the temporary files on exit
    Runtime.getRuntime().addShutdownHook(new Thread(this::finalize));

    if (parafil.length() > 0) {
      this.parafil = parafil;
    }
    if (resultPath.length() > 0) {
      resultDir = resultPath.replace('\\', '/');
      File dirFile = new File(resultDir);
      if (dirFile.isFile() && dirFile.exists()) {
        oldOutFilnam = resultDir;
        if (resultDir.lastIndexOf('/') >= 0) {
          resultDir = resultDir.substring(0, resultDir.lastIndexOf('/') + 1);
        }
      } else {
        if (dirFile.isDirectory() && dirFile.exists()) {
          if (!resultDir.endsWith("/")) {
            resultDir = resultDir + "/";
          }
        } else {
          throw new IllegalArgumentException("wrong directory name '" + resultDir + "'");
        }
      }
    }
  }

  /**
   * Reads the parameters, asks for the user's name, offers to continue the
   * newest result file of that user and starts the first test.
   *
   * @param args command line arguments
   */
  public void runTests(String[] args) {

    String temp;
    String family = "";
    String first = "";
    readParameters(parafil); // sets imaFilnam
    // A local copy. The interactive branch below replaces it without touching the field.
    String oldOutFilnam = this.oldOutFilnam;
    if ( oldOutFilnam.length() == 0 ) {
      BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
      // read user-name
      while (family.length() < 3) {
        System.out.print("Enter your family name: ");
        try {
          family = br.readLine().toLowerCase().trim();
          if (family.length() >= 3) {
            family = family.substring(0, 1).toUpperCase() + family.substring(1);
          }
         } catch (IOException ioe) {
        }
        result.setProperty("FamilyName", family);
      }
      while (first.length() < 3) {
        System.out.print("Enter your first name:  ");
        try {
          first = br.readLine().toLowerCase().trim();
          if (first.length() >= 3) {
            first = first.substring(0, 1).toUpperCase() + first.substring(1);
          }
        } catch (IOException ioe) {
        }
        result.setProperty("FirstName", first);
      }  // <-- finished User-Properties
      // Both loops above guarantee at least 3 characters. A null from readLine at end of input
      // throws before this line.
      String userName = family.substring(0, 3) + first.substring(0, 3);
      // find the newest result file of this user
      oldOutFilnam = "";
      // Lower than any real key, so the first matching file always wins.
      String sDate = "000000d0";
      File f = new File(resultDir.length() > 0 ? resultDir : ".");
      // listFiles returns null if resultDir is not a readable directory, and the loop then throws.
      File fil[] = f.listFiles();
      for (int i = 0; i < fil.length; ++i) {
        if (fil[i].isFile()) {
          temp = fil[i].getAbsolutePath();
          temp = temp.substring(temp.replace('\\', '/').lastIndexOf("/") + 1);
          // Expects names built by createFilnam: 6 letters of user name, date digits at 6..11,
          // then "d" at 12. A shorter name that starts with userName throws here.
          if (temp.startsWith(userName) && temp.substring(12, 13).equals("d") && temp.endsWith(".txt")) {
            // Reorders the ddMMyy digits into yyMMdd and appends the counter digit, so a string
            // compare finds the newest file. Only the first counter digit is used.
            String newDate = temp.substring(10, 12) + temp.substring(8, 10) + temp.substring(6, 8) + temp.substring(12, 14);
            if (sDate.compareTo(newDate) < 0) {
              sDate = newDate;
              oldOutFilnam = temp;
            }
          }
        }
      }
      if (oldOutFilnam.length() > 0) {
        System.out.print("Take " + oldOutFilnam + "?[y/n]  ");
        temp = "";
        try {
          temp = br.readLine().toLowerCase().trim();
        } catch (IOException ioe) {}
        if (temp.equals("y")) {
          oldOutFilnam = resultDir + oldOutFilnam;
          System.out.println("Take " + oldOutFilnam);
        } else {
          oldOutFilnam = "";
        }  
      } 
    }
    // Empty means start a new run. Otherwise the chosen file is resumed and its indices are
    // restored by readResults.
    if (oldOutFilnam.length() == 0) { //initialization of test file
      testInd = 0; //testInd used for make1Test() and nextCompression()
      Date dat = new Date(System.currentTimeMillis());
      result.setProperty("Date", dat.toString());
      outFilnam = createFilnam(family, first, dat, resultDir);
      if (this.mixImages) {
        // Mixing is only done for new runs. A resumed run takes the image order stored in the old
        // file.
        imaFilnam = mixUpImages(imaFilnam);
      }
   } else { //use old outfile
      // readResults overwrites imaFilnam entries from the "Image" keys and sets imaInd and testInd
      // to the next test to run.
      result = readResults(oldOutFilnam);
      family = result.getProperty("FamilyName");
      first = result.getProperty("FirstName");
      Date dat = new Date(System.currentTimeMillis());
      result.setProperty("Date", dat.toString());  // override old date
      outFilnam = createFilnam(family, first, dat, resultDir);
    }
    // images will be stored in result
    for (int i = 0; i < imaFilnam.length; ++i) {
      // Writes the image order, possibly mixed, so a resumed run shows the images in the same
      // order.
      result.setProperty("Image" + int2str(i, 3), imaFilnam[i]);
    }
    reductSlider = new xSliderButtonPanel(this);
    reductSlider.initComponents();
    make1Test();
  }


  /**
   * Prepares and displays the images of the current test
   * (image imaFilnam[imaInd], test testInd) together with the slider frame.
   */
  public void make1Test() {
    long seed = new Date().getTime();
    Random frand = new Random(seed);

    if (testInd == 0) {
      System.out.println("Image " + imaInd + ": " + imaFilnam[imaInd]);
      if (oriviewer == null) {
        oriviewer = new x2Viewer(false);
      }
      String[] imageNames = {imaFilnam[imaInd]};
      oriviewer.loadAndDisplay(imageNames); //image path is needed
      oriviewer.setLocation(0, (int) (screenSize.getHeight() - oriviewer.getHeight()));
      minJ2KBitPercRate = 0.;
    }
    // Red background marks the two reference tests against the original image.
    if (testInd == 0 || testInd == anzStuf + 1) {
      reductSlider.jReductSlider.setBackground(new Color(1.f, 0.f, 0.f)); // Rot
    } else {
      reductSlider.jReductSlider.setBackground(new Color(1.f, 1.f, 1.f)); // weiss
    }
    if (testInd == 0) {
      String imadesc = int2str(imaInd, 3);
      try {
        RenderedOp ro = JAI.create("fileload", imaFilnam[imaInd]);
        filnam1 = convImag(imaFilnam[imaInd], "jp2", 100.0); //j2k converted real imafileName
        // Bits per pixel of the high-rate J2K file: 8 * bytes / pixels. Example: 300000 bytes on
        // 1000x600 gives 4.0.
        maxJ2KBitRate = 8.0 * new File(filnam1).length() / (ro.getWidth() * ro.getHeight());
      } catch (IllegalArgumentException ex) {}
      filnam2 = convImag(imaFilnam[imaInd], "jp3", 100.0);
      double[] cmppar = calcCmpRates(imaFilnam[imaInd], filnam1, filnam2);
      maxJ2KCmpTecRate = cmppar[0];
      maxK3KCmpTecRate = cmppar[1];
      // find minAllowedJ2KBitRate, but not smaller than minMinAllowedJ2KBitRate
      minAllowedJ2KBitRate = minMinAllowedJ2KBitRate;
      filnam1 = convImag(imaFilnam[imaInd], "jp2", minAllowedJ2KBitRate); // j2k converted real img, but minimal bit rate
      while (filnam1 == null) { // conversion failed, rate is too low
        minAllowedJ2KBitRate = (minAllowedJ2KBitRate > 0.) ? 1.5 * minAllowedJ2KBitRate : 0.001; // 0. (no MinBitRate) goes on from 0.001
        filnam1 = convImag(imaFilnam[imaInd], "jp2", minAllowedJ2KBitRate);
        System.out.println(minAllowedJ2KBitRate);
      }
      minJ2KBitRate = minAllowedJ2KBitRate;
      result.setProperty("LoJ2K" + imadesc, "" + minJ2KBitRate);
      // The rate for test 0 starts at the lowest working rate and is raised with the slider.
      maxJ2KBitPercRate = minJ2KBitRate;
    } else if (testInd == 1) {
      filnam1 = convImag(imaFilnam[imaInd], "jp2", minAllowedJ2KBitRate); // j2k with minimal bit rate
      filnam2 = convImag(imaFilnam[imaInd], "jpg", crate2); //compressed img with 'crate2'
      minJ2KBitPercRate = fkt(reductSlider.jReductSlider.getValue(), minJ2KBitPercRate,
            minAllowedJ2KBitRate, maxJ2KBitRate); //find new compression rate
    } else if (testInd == anzStuf + 1) { // is last
      // The last test starts jp3 at the lowest rate against the original.
      crate2 = minAllowedJ2KBitRate;
      filnam2 = convImag(imaFilnam[imaInd], "jp3", crate2);
    } else {
      crate2 = crates1[testInd];
      filnam1 = convImag(imaFilnam[imaInd], "jp2", crates1[testInd]);
      filnam2 = convImag(imaFilnam[imaInd], "jp3", crates1[testInd]);
    }
    reductSlider.setRateLabels();
    // convert in order to be visible by imageJPanel
    pfilnam1 = convImag(filnam1, "ppm", 0.);
    pfilnam2 = convImag(filnam2, "ppm", 0.);
    String imageNames[] = new String[2]; // names of images to compare
    if (testInd == 0) {
      imageNames[0] = imaFilnam[imaInd]; //orginalpath
      imageNames[1] = pfilnam1; //converted j2k file
    } else if (testInd == 1) {
      imageNames[0] = pfilnam2; //==jpg compressed file
      imageNames[1] = pfilnam1; // more or less the same quality hopefully
    } else if (testInd == anzStuf + 1) {
      imageNames[0] = imaFilnam[imaInd]; //original image
      imageNames[1] = pfilnam2; //3K converted file
    } else {
      // Random side for each compared step, so the user cannot tell which codec is shown.
      j2kAtLeft = frand.nextBoolean();
      System.out.println("j2kAtLeft -> " + j2kAtLeft);
      if (j2kAtLeft) {
        imageNames[0] = pfilnam1; //==converted j2k file
        imageNames[1] = pfilnam2; //3K converted file
      } else {
        imageNames[0] = pfilnam2; //==3K converted file
        imageNames[1] = pfilnam1; //converted j2k file
      }  
    }

    if (viewFullDisp) {
      viewer.setFullDisp(true);
    }
    viewer.loadAndDisplay(imageNames); //image has already defined dimensions
    viewer.setLocation((int) (screenSize.getWidth() / 2. - viewer.getWidth() / 2), 0);
    reductSlider.setLocation((int) (screenSize.getWidth() / 2. - reductSlider.getWidth() / 2), viewer.getHeight());
    // 5000 is the slider middle, where fkt leaves the rate unchanged.
    reductSlider.setReductSliderValue(5000);
    reductSlider.setVisible(true);
    System.out.println("Test ID " + testInd + ", Proceed...");
    viewer.setTitle("Proceed...");
  }

  /**
   * Converts the image with the compression rate chosen on the slider
   * and displays the images again.
   */
  public void adjustCmpRate() {
    String[] imageNames = new String[2];
    switchCursor(true);

    if (testInd == 0) {
      // Each slider release changes the rate relative to the last one, so repeated moves refine it
      // step by step.
      maxJ2KBitPercRate = fkt(reductSlider.jReductSlider.getValue(), maxJ2KBitPercRate, minAllowedJ2KBitRate, maxJ2KBitRate);
      // The output name is not assigned because it depends only on the input name, so filnam1
      // already points to it.
      convImag(imaFilnam[imaInd], "jp2", maxJ2KBitPercRate);
      imageNames[0] = imaFilnam[imaInd]; // original img
      imageNames[1] = filnam1;  // compressed img
    } else if (testInd == 1) {
      minJ2KBitPercRate = fkt(reductSlider.jReductSlider.getValue(), minJ2KBitPercRate, minAllowedJ2KBitRate, maxJ2KBitRate); // find new compression rate
      convImag(imaFilnam[imaInd], "jp2", minJ2KBitPercRate);
      imageNames[0] = filnam2; // jpg compressed img
      imageNames[1] = filnam1;  // j2k compressed img
    } else if (testInd == anzStuf + 1) {
      crate2 = fkt(reductSlider.jReductSlider.getValue(), crate2, minAllowedJ2KBitRate, maxJ2KBitRate);
      filnam2 = convImag(imaFilnam[imaInd], "jp3", crate2);
      imageNames[0] = imaFilnam[imaInd]; // original img
      imageNames[1] = filnam2;  // 3K compressed img
    } else {
      // Only the right image is adjusted. Which codec that is depends on the side drawn in
      // make1Test.
      if (j2kAtLeft) {
        crate2 = fkt(reductSlider.jReductSlider.getValue(), crate2, minAllowedJ2KBitRate, maxJ2KBitRate);
        filnam2 = convImag(imaFilnam[imaInd], "jp3", crate2);
        imageNames[0] = pfilnam1; // j2k original img
        imageNames[1] = filnam2;  // 3K compressed img
      } else {
        crates1[testInd] = fkt(reductSlider.jReductSlider.getValue(), crates1[testInd], minAllowedJ2KBitRate, maxJ2KBitRate);
        filnam1 = convImag(imaFilnam[imaInd], "jp2", crates1[testInd]);
        imageNames[0] = pfilnam2; // 3K original img
        imageNames[1] = filnam1;  // j2k compressed img
      }  
    }

    if (viewFullDisp) {
        viewer.setFullDisp(true);
    }
    viewer.loadAndDisplay(imageNames); //image has already defined dimensions
    reductSlider.setReductSliderValue(5000);
    switchCursor(false);
    viewer.setTitle("Ajust compression factor...");
  }

  /**
   * Stores the result of the current test, writes the result file
   * and moves to the next test. Exits when all images are done.
   *
   * @param keepDisplayOpen if true, the next test is not displayed
   */
  public void nextCompression(boolean keepDisplayOpen) {
     // Test 1 ending fixes the min rate, so the rates for the compared steps are built here.
     // keepDisplayOpen skips this step, and the branch below rebuilds them anyway.
     if (testInd == 1 && !keepDisplayOpen) {
       result.setProperty("LoJ2K" + int2str(imaInd, 3), "" + minJ2KBitRate);
       initCompressionRates(anzStuf, minJ2KBitPercRate, maxJ2KBitPercRate);
     }
     if (!keepDisplayOpen) {
       switchCursor(true);
     }
    if (testInd == 0) {
      // j2k converted original/compressed img
      double[] cmp = calcCmpRates(imaFilnam[imaInd], filnam1, imaFilnam[imaInd]);
      System.out.println("J2K, K3K: " + maxJ2KBitRate);
      System.out.println("           " + maxJ2KCmpTecRate + ", " + maxK3KCmpTecRate);
      result.setProperty("Test_" + int2str(imaInd, 3) + "_" + "DEF",
                     xImaMultiMatchJ2K.dou2str(maxJ2KBitRate, 20) + "/" +
                     xImaMultiMatchJ2K.dou2str(maxJ2KBitRate, 20) + "/" +
                     xImaMultiMatchJ2K.dou2str(maxJ2KCmpTecRate, 20) + "/" + xImaMultiMatchJ2K.dou2str(maxK3KCmpTecRate, 20));

      cmp = calcCmpRates(imaFilnam[imaInd], filnam1, imaFilnam[imaInd]);
      System.out.println("J2K, TIF: " + maxJ2KBitPercRate + ", " + -1.0);
      System.out.println("          " + cmp[0] + ", " + cmp[1]);
      result.setProperty("Test_" + int2str(imaInd, 3) + "_"+ "TIF",
                     xImaMultiMatchJ2K.dou2str(maxJ2KBitPercRate, 20) + "/" +
                     xImaMultiMatchJ2K.dou2str(-1.0, 20) + "/" +
                     xImaMultiMatchJ2K.dou2str(cmp[0], 20) + "/" + xImaMultiMatchJ2K.dou2str(cmp[1], 20));
    } else if (testInd == 1) {
      initCompressionRates(anzStuf, minJ2KBitPercRate, maxJ2KBitPercRate);
      double[] cmp = calcCmpRates(imaFilnam[imaInd], filnam1, filnam2);
      System.out.println("J2K, JPG: " + minJ2KBitPercRate + ", " + 0.);
      System.out.println("          " + cmp[0] + ", " + cmp[1]);
    } else {
      double[] cmp = calcCmpRates(imaFilnam[imaInd], filnam1, filnam2);
      System.out.println("J2K, K3K: " + crates1[testInd] + ", " + crate2);
      System.out.println("           " + cmp[0] + ", " + cmp[1]);
      result.setProperty("Test_" + int2str(imaInd, 3) + "_" + int2str(testInd - 2, 3),
                     xImaMultiMatchJ2K.dou2str(crates1[testInd], 20) + "/" +
                     xImaMultiMatchJ2K.dou2str(crate2, 20) + "/" +
                     xImaMultiMatchJ2K.dou2str(cmp[0], 20) + "/" + xImaMultiMatchJ2K.dou2str(cmp[1], 20));
    }
    testInd++; // next test
    // After the last test (anzStuf+1), move to the next image. jp3 starts again at the lowest
    // rate.
    if ( testInd > anzStuf + 1 ) {
      testInd = 0;
      crate2 = minAllowedJ2KBitRate;
      imaInd++; // next image
      if ( imaInd >= imaFilnam.length ) {
        // Results are written before exit so the final test is not lost.
        writeParameters(result, resultDir + outFilnam);
        System.out.println("Test set completed");
        System.exit(0);
      }
    }  
    // Written after every test, so an interrupted run can be resumed from this file.
    writeParameters(result, resultDir + outFilnam);
    if ( keepDisplayOpen ) {
      return;
    }
    make1Test();
    switchCursor(false);
    viewer.setTitle("Ajust compression factor...");
  }

  /**
   * Calculates the array crates1 of compression rates between
   * minJ2KBitPercRate and maxJ2KBitPercRate, equally spaced
   * in the cube root of the rate.
   * 
   * @param anzStuf the number of compression steps
   * @param minJ2KBitPercRate lower rate
   * @param maxJ2KBitPercRate upper rate
   */
  public void initCompressionRates(int anzStuf, double minJ2KBitPercRate, double maxJ2KBitPercRate) {
   // Index 0 and anzStuf+1 belong to the reference tests. The compared steps use indices
   // 2..anzStuf.
   crates1 = new double[anzStuf + 2];
   for (int i = 0; i < anzStuf + 2; ++i) {
    // Points are equally spaced in the cube root between max (i = anzStuf+1) and min (i = 0), but
    // the divisor is anzStuf-1, not anzStuf+1. So the ends overshoot the range. Example: anzStuf
    // 3, min 1, max 8 gives cube roots 2 + (1-2)*(4-i)/2. i=0 gives 0 (rate 0), i=2 gives 1 (rate
    // 1), i=4 gives 2 (rate 8).
    crates1[i] =
    Math.pow( Math.pow(maxJ2KBitPercRate, 1. / 3) + (Math.pow(minJ2KBitPercRate, 1. / 3) - Math.pow(maxJ2KBitPercRate, 1. / 3)) * (anzStuf - i + 1) / (anzStuf - 1), 3);
    System.out.println("Rate[" + i + "]: " + crates1[i]);
   }
  }

  /* Shows the busy cursor or the default cursor.
   * @param busy true for the busy cursor
   */
  public void switchCursor(boolean busy) {
    if (busy) {
      // Put up busy cursor
      viewer.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR)); //busy icon
      reductSlider.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
      System.out.println("please wait...");
      viewer.setTitle("please wait...");
    } else {
      viewer.setCursor(Cursor.getDefaultCursor());
      reductSlider.setCursor(Cursor.getDefaultCursor());
    }    
  }

  /* Pads an integer with leading zeros to the given length.
   * example: 23 with length 3: 023
   *
   * @param n
   *          integer value to be padded
   *
   */
  public static String int2str(int n, int length) {
    // 60 zeros. n with more digits than length is cut from the left, and a negative n keeps its
    // sign inside the padding.
    String pad = "000000000000000000000000000000000000000000000000000000000000";
    pad = pad + n;
    return pad.substring(pad.length() - length);
  }

  /**
   * Formats a double with 20 decimals, pads it with zeros
   * and cuts it to the required length.
   */
  public static String dou2str(double dou, int length) {
    return (xFormat.sprintf("%30.20f", new xParam().put(dou)).trim()
        + "000000000000000000000000000000000000000000000000000000000000").substring(0, length);
  }

  /**
   * Calculates the compression rates of two files relative to the original image
   *
   * @param imaori the original image file name with path
   *
   * @param filnam1 first compressed file
   *
   * @param filnam2 second compressed file
   *
   * @return pair = (compressionRate1,compressionRate2)
   */
  public static double[] calcCmpRates(String imaori, String filnam1, String filnam2) {
    double pair[] = new double[2];

    double fillen = new File(imaori).length();
    // Ratio of original size to compressed size. A missing file has length 0, which gives
    // Infinity.
    pair[0] = fillen / new File(filnam1).length();
    pair[1] = fillen / new File(filnam2).length();
    return pair;
  }

  /**
   * Mix up images randomly.
   * Creates new String array with the same content of different positions.
   *
   * @param imageList list with original positions
   *
   * @return mixed image list
   */
  public String[] mixUpImages(String imageList[]) {
    boolean useimage[] = new boolean[imageList.length];
    String mixList[] = new String[imageList.length];
    int i, k = 0;
    long seed = new Date().getTime();
    Random frand = new Random(seed);

    for (i = 0; i < imageList.length; i++) {
      boolean ok = false;
      while (!ok) {
        // Rejection sampling picks a random unused index. Rounding gives the end indices half the
        // weight, so they are drawn less often, but every index is still filled. An empty list
        // returns an empty array.
        k = (int) Math.round((imageList.length - 1) * frand.nextDouble());
        if (!useimage[k]) {
          ok = true;
          useimage[k] = true;
        }
      }
      mixList[i] = imageList[k];
    }
    return mixList;
  }

  /**
   * Creates the name of a new result file from the user name and the date,
   * which does not yet exist in the result directory.
   *
   * @param user  family name of the user
   *        first  first name of the user
   *        date  Current Date
   *        resultDir  Directory-Name for File
   * @return File-Name
   */
  public String createFilnam(String user, String first, Date date, String resultDir) {
    String userName =
    user.substring(0, 3) + first.substring(0, 3) +
    DateFormat.getDateInstance(DateFormat.SHORT, Locale.GERMANY).format(date);
    while (userName.indexOf('.') >= 0) {
      userName = userName.substring(0, userName.indexOf('.')) + userName.substring(userName.indexOf('.') + 1);
    }
    userName = userName + "d";
    int fil = 0;
    // The counter is incremented after each test, so fil-1 is the first free number. Example: only
    // ...d0.txt exists, so the loop stops at fil 2 and returns d1.
    while ( new File(resultDir + userName + fil++ + ".txt").exists() ) {
    }    
    return userName + (fil - 1) + ".txt";
  }

  /**
   * Maps the slider position to a new rate. Positions above the middle
   * move the old rate towards S2, positions below towards S1, with the
   * fourth power of the distance from the middle.
   *
   * @param slidval the current slider position
   *
   * @param oldval old comp-rate
   *
   * @param S1 lower limit of the rate
   *
   * @param S2 upper limit of the rate
   *
   * @return new rate which corresponds to slidval
   */
  public static double fkt(double slidval, double oldval, double S1, double S2) {
    double Sf = 0;
    // Already at a limit and pushed further past it: the limit is returned unchanged, with no
    // arithmetic.
    if (oldval == S1 && slidval < SLIDRES / 2) {
      return S1;
    }  
    if (oldval == S2 && slidval > SLIDRES / 2) {
      return S2;
    }  
    // Maps the slider range 0..SLIDRES-1 onto -1..1, with the middle at 0. Example: 7499.25 gives
    // 2*(0.75-0.5) = 0.5.
    slidval = 2 * (slidval / (SLIDRES - 1) - 0.5); // reduct to [-1.,1.]
    // The fourth power keeps the sign and damps small moves near the middle. Example: 0.5 becomes
    // 0.0625, so the rate moves only 6.25% of the way towards the limit.
    slidval = (slidval >= 0 ? 1 : -1) * Math.pow(slidval, 4);
    if ( slidval > 0 ) {
      // Moves the rate a fraction of the distance to S2. Example: oldval 1, S2 5, slidval 0.0625
      // gives 1 + 0.0625*4 = 1.25.
      Sf = oldval + slidval * (S2 - oldval); // increase the value towards S2
    } else {
      // slidval is negative here, so this moves oldval down towards S1 by |slidval| of the
      // distance.
      Sf = oldval - slidval * (S1 - oldval); // decrease the value towards S1
    }
    // Clamps the result to [S1, S2]. An oldval outside that range is pulled back to the nearer
    // limit.
    Sf = Sf < S2 ? Sf : S2;
    Sf = Sf > S1 ? Sf : S1;
    return Sf;
  }

  /**
   * Converts an image file into the demanded type.
   *
   * @param imaori source image file
   *
   * @param demand destination type: jpg, jp2, jp3 or any other extension
   *
   * @param rate quality for jpg, bit rate for jp2/jp3
   *
   * @return name of written image file, null if the converter failed
   */
  public String convImag(String imaori, String demand, double rate) {
    String Filnam = imaori;
    if ( (demand.equals("jp2") && Filnam.endsWith("jp3")) ||
         (demand.equals("jp3") && Filnam.endsWith("jp2")) ) {
      System.out.println("Image conversion from " + Filnam + " to '" + demand +
               "' type is not implemented");
    }
    // The converter only reads jp2, so a jp3 source is renamed for the call and renamed back at
    // the end.
    if ( Filnam.endsWith(".jp3") ) {
      // jp3 files are converted under the jp2 extension
      String imafile1 = Filnam.substring(0, Filnam.lastIndexOf('.')) + ".jp2";
      new File(Filnam).renameTo(new File(imafile1));
      Filnam = imafile1;
    }
    String destinationFilnam =
          Filnam.substring(0, Filnam.lastIndexOf(".")); //temp-file
    if ( demand.equals("jpg") ) {
      // The digit suffix keeps the outputs of different types from overwriting each other or the
      // source.
      destinationFilnam = destinationFilnam + "1.jpg";
    } else if ( demand.equals("jp2") ) {
      destinationFilnam = destinationFilnam + "2.jp2";
    } else if ( demand.equals("jp3") ) {
      destinationFilnam = destinationFilnam + "3.jp3";
    } else {
      destinationFilnam = destinationFilnam + "4." + demand;
    }
    destinationFilnam = destinationFilnam.replace('\\', '/');
    // Only the bare name is kept, so outputs go to the working directory, not next to the source.
    String jplnam =
            destinationFilnam.substring(destinationFilnam.lastIndexOf("/") + 1); //for separator problems
    String jplnam2 = jplnam;
    if ( demand.equals("jp3") ) {
      // jp3 output is written under a .jp2 name and renamed after conversion.
      jplnam2 = jplnam.substring(0, jplnam.lastIndexOf('.') + 1) + "jp2";
    }  
    File jplfil = new File(jplnam);
    if ( jplfil.exists() ) {
      jplfil.delete();
    }  
    try {
      String arg[];
      if ( demand.equals("jpg") || demand.equals("jp2") || demand.equals("jp3") ) {
        arg = new String[6];
      } else {
        arg = new String[4];
      }
      arg[0] = "-i";
      arg[1] = Filnam;
      arg[2] = "-o";
      arg[3] = jplnam2;
      if ( demand.equals("jpg") ) {
        arg[4] = "-quali";
        arg[5] = "" + rate;
      } else if ( demand.equals("jp2") ) {
        if ( alfFil.length() > 0 ) {
          xProps props = new xProps(alfFil);
          props.setDouProp("alfa", -1.);
        } else {
          // The converter takes the alfa value from this environment entry or the props file. -1
          // is used for plain jp2, alfVal for jp3.
          xEnv.setRegistry("", "HKEY_CURRENT_USER\\Environment", "ALFA", "-1.");
        }
        arg[4] = "-rate";
        arg[5] = "" + rate;
      }  else if ( demand.equals("jp3") ) {
        if ( alfFil.length() > 0 ) {
          xProps props = new xProps(alfFil);
          props.setDouProp("alfa", alfVal);
        } else {
          xEnv.setRegistry("", "HKEY_CURRENT_USER\\Environment", "ALFA", new Double(alfVal).toString());
        }
        arg[4] = "-rate";
        arg[5] = "" + rate;
      } else if ( imaori.endsWith("jp2") ) {
        if ( alfFil.length() > 0 ) {
          xProps props = new xProps(alfFil);
          props.setDouProp("alfa", -1.);
        } else {
          xEnv.setRegistry("", "HKEY_CURRENT_USER\\Environment", "ALFA", "-1.");
        }
      } else if ( imaori.endsWith("jp3") ) {
        if ( alfFil.length() > 0 ) {
          xProps props = new xProps(alfFil);
          props.setDouProp("alfa", alfVal);
        } else {
          xEnv.setRegistry("", "HKEY_CURRENT_USER\\Environment", "ALFA", new Double(alfVal).toString());
        }
      }
      try {
        new xImageConverter(arg);
      } catch (Exception ex) {
        System.out.println(ex);
        System.out.println("cant convert " + imaori + " to " + jplnam);
        // null tells make1Test's rate search that the rate was too low.
        return null;
      }
      if ( demand.equals("jp3") ) {
        new File(jplnam2).renameTo(new File(jplnam));
      }
    } catch (Exception e) {
      System.out.println("Image conversion from " + imaori + " to " + jplnam + " failed");
    }

    if ( imaori.endsWith(".jp3") ) {
      new File(Filnam).renameTo(new File(imaori));
    }
    // An exception outside the converter call still returns the name, even if no file was written.
    return jplnam;
  }

  /** reads a former result file and restores the image and test indices
   * and the rates in order to continue the tests
   *
   * @param file the fileName of the file to read from
   * @return a Properties object if the file could be read, null otherwise
   */
  public Properties readResults (String file) {
    Properties inparams = null;
    String firstName = "";
    String familyName = "";
    String date = "";
    int maxind = 0;
    int maxind2 = 0;
    // imaFilnam must already be set by readParameters. An index in the file beyond its length
    // throws.
    double[] loJ2kRates = new double[imaFilnam.length];
    if (file != null && file.trim().length()>0) {
      inparams = readParameterFile(file);
    }
    if (inparams != null) {
      for (Enumeration e = inparams.keys(); e.hasMoreElements();) {
        String key = (String)(e.nextElement());
        if (key.equals("FirstName"))
          firstName = (String)inparams.get(key);
        else if (key.equals("FamilyName"))
          familyName = (String)inparams.get(key);
        else if (key.equals("Date"))
          date = (String)inparams.get(key);
        else if (key.startsWith("Image")) {
          int imgIndex = Integer.parseInt(key.substring(5));
          imaFilnam[imgIndex] = (String)inparams.get(key);
        } else if (key.startsWith("LoJ2K")) {
          loJ2kRates[Integer.parseInt(key.substring(5))] = Double.parseDouble((String)inparams.get(key));
        } else if (key.startsWith("Test_") && key.endsWith("_DEF")) {
          String tmkey = key.substring((new String("Test_")).length());
          imaInd = Integer.parseInt(tmkey.substring(0,tmkey.indexOf('_')));
          maxind2 =(imaInd>maxind2)?imaInd:maxind2;
          String str = (String)inparams.get(key);
          maxJ2KBitRate = Double.parseDouble(str.substring(0, str.indexOf('/')));
          str = str.substring(str.indexOf('/') + 1);
          str = str.substring(str.indexOf('/') + 1);
          maxJ2KCmpTecRate = Double.parseDouble(str.substring(0, str.indexOf('/')));
          maxK3KCmpTecRate = Double.parseDouble(str.substring(str.indexOf('/') + 1));
        } else if (key.startsWith("Test_") && key.endsWith("_TIF")) {
          String tmkey = key.substring((new String("Test_")).length());
          imaInd = Integer.parseInt(tmkey.substring(0,tmkey.indexOf('_')));
          maxind2 =(imaInd>maxind2)?imaInd:maxind2;
          String str = (String)inparams.get(key);
          maxJ2KBitPercRate = Double.parseDouble(str.substring(0, str.indexOf('/')));
        }
        else if (key.startsWith("Test_")) {
          String tmkey = key.substring((new String("Test_")).length());
          imaInd = Integer.parseInt(tmkey.substring(0,tmkey.indexOf('_')));
          testInd = Integer.parseInt(tmkey.substring(tmkey.indexOf('_')+1));
          maxind2 =(imaInd>maxind2)?imaInd:maxind2;
        }
      }
      // Second pass: only the newest image (maxind2) is examined. maxind ends as the highest test
      // done, shifted by two because test keys are written as testInd-2.
      for (Enumeration e = inparams.keys(); e.hasMoreElements();) {
        String key = (String)(e.nextElement());
        if (key.startsWith("Test_")) {
          String tmkey = key.substring((new String("Test_")).length());
          imaInd = Integer.parseInt(tmkey.substring(0,tmkey.indexOf('_')));
          if (imaInd == maxind2) {
            if (key.endsWith("_DEF")) {
              String str;
              testInd = 0;
              str = (String)inparams.get(key);
              maxJ2KBitRate = Double.parseDouble(str.substring(0, str.indexOf('/')));
            } else if (key.endsWith("_TIF")) {

              String str;
              testInd = 0;
              str = (String)inparams.get(key);
              maxJ2KBitPercRate = Double.parseDouble(str.substring(0, str.indexOf('/')));
            }
            else
              testInd = 2 + Integer.parseInt(tmkey.substring(tmkey.indexOf('_')+1));
            if (testInd > maxind) {
              maxind = testInd;
              String str = (String)inparams.get(key);
              str = str.substring(str.indexOf('/') + 1);
              // crate2 is the second field of the highest test's value.
              crate2 = Double.parseDouble(str.substring(0, str.indexOf('/')));
            }
            if (testInd == 2) {
              String str = (String)inparams.get(key);
              minJ2KBitPercRate = Double.parseDouble(str.substring(0, str.indexOf('/')));
            }
          }
        } else if (key.startsWith("LoJ2K")) {
          imaInd = Integer.parseInt(key.substring(5));
          if (imaInd == maxind2) {
            minAllowedJ2KBitRate = Double.parseDouble((String)inparams.get(key));
          }
        }
      }
    }
    // continue with the newest image and test found
    testInd = maxind;
    imaInd = maxind2;
    // loJ2kRates holds 0 for images without a LoJ2K entry.
    minJ2KBitRate = loJ2kRates[imaInd];
    if (testInd > 0) {
      initCompressionRates(anzStuf, minJ2KBitPercRate, maxJ2KBitPercRate);
    }
    ++testInd; // next test
    if (testInd > anzStuf + 1) {
      testInd = 0;
      crate2 = minAllowedJ2KBitRate;
      imaInd++; // next image
      if (imaInd >= imaFilnam.length) {
        System.out.println("Test set completed");
        System.exit(0);
      }
    }
    System.out.println("imaInd: " + imaInd + ", testInd: " + testInd);
    if (testInd > 1) {
      // Prints indices 0..anzStuf-1 of crates1, which has anzStuf+2 entries.
      for (int i = 0; i < anzStuf; ++i) {
        xFormat.printf("index:%3d,    crates1:%10.6f\n", new xParam().put(i).put(crates1[i]));
      }
    }
    System.out.println();
    return inparams;
  }


  public void readParameters(String paraFile) {
    if (paraFile != null && paraFile.trim().length()>0)
      inparams = readParameterFile(paraFile);
    String[] imaList;
    int maxInd = 0;
    if (inparams != null) {
      for (Enumeration e = inparams.keys(); e.hasMoreElements();) {
        String key = (String)(e.nextElement());
        if (key.startsWith("Image")) {
          int imgIndex = Integer.parseInt(key.substring(5));
          maxInd =(imgIndex>maxInd)?imgIndex:maxInd;
        }
      }
    }
    // Sized by the highest Image index. Gaps are compacted below, so the order is kept while the
    // numbers are lost.
    imaList = new String[maxInd+1];
    if (inparams != null) {
      for (Enumeration e = inparams.keys(); e.hasMoreElements();) {
        String key = (String)(e.nextElement());
        if (key.startsWith("MinBitRate")) {
          minMinAllowedJ2KBitRate = Double.parseDouble((String)inparams.get(key));
          // Also resets the working minimum so the first test starts from the configured value.
          minJ2KBitRate = minAllowedJ2KBitRate = minMinAllowedJ2KBitRate;
        }
        if (key.startsWith("Image")) {
          int imgIndex = Integer.parseInt(key.substring(5));
          imaList[imgIndex] = (String)inparams.get(key);
        }
        if (key.startsWith("FullDisp")) {
          if (((String)inparams.get(key)).toLowerCase().equals("true")) {
            viewFullDisp = true;
          }  
          else {
            viewFullDisp = false;
          }    
        }
        if (key.startsWith("ResultDir")) {
          resultDir = (String)inparams.get(key);
          if (resultDir.length() > 0 && !resultDir.endsWith("/") && !resultDir.endsWith("\\")) {
            resultDir = resultDir + "/";
          }
        }
        if (key.startsWith("AnzStuf")) {
          // key now holds the value, so the MixUpImages check below tests that value, not the key.
          key = (String)inparams.get("AnzStuf");
          if (key.length() > 0)  {
            anzStuf = Integer.parseInt(key);
          }
        }
        if (key.startsWith("MixUpImages")) {
          if (((String)inparams.get(key)).toLowerCase().equals("false")) {
            mixImages = false;
          }  
          else {
            mixImages = true;
          }  
        }
      }
    }
    int i1 = 0;
    for (int i = 0; i < imaList.length; ++i) {
      if (imaList[i] != null) {
        ++i1;
      }
    }
    imaFilnam = new String[i1];
    i1 = 0;
    for (int i = 0; i < imaList.length; ++i) {
      if (imaList[i] != null) {
        imaFilnam[i1++] = imaList[i];
      }
    }
  }

  /** reads the parameters provided in properties-format
   * from disk into a Properties object
   *
   * @param file the fileName of the file to read from
   * @return a Properties object if the file could be read, null otherwise
   */
  private Properties readParameterFile (String file) {
    InputStream in;
    Properties inparams = new Properties();
    try { in = new BufferedInputStream(new FileInputStream(file)); }
    catch (FileNotFoundException ex) {
      System.err.println("Could not load the argument file "+file);
      return null;
    }
    try { inparams.load(in);  }
    catch (IOException ex) {
      System.err.println("An error ocurred while reading from "+file);
      return inparams;
    }
    try {  in.close(); }
    catch (IOException ex) {
      System.out.println("[WARNING] Could not close the argument file"+file+" after reading");
    }
    return inparams;
  }

  private void writeParameters(Properties inparams, String file) {
    OutputStream out;
    try {out = new BufferedOutputStream(new FileOutputStream(file)); }
    catch (IOException ex) {
      System.err.println("An error ocurred while writing to "+file);
      System.exit(1);
      return;
    }
    try { inparams.store(out,"xImaMultiMatchJ2K evaluation"); }
    catch (IOException ex) {
      System.err.println("An error ocurred while writing to "+file);
      System.exit(1);
      return;
    }
    try {  out.close(); }
    catch (IOException ex) {
      System.out.println("[WARNING] Could not close the argument file"+file+" after writing");
    }
  }
  
  /**
   * Restores the alfa setting and removes the temp images. A field still null here throws.
   */
  protected void finalize() {
    if ( alfFil.length() > 0 ) {
      xProps props = new xProps(alfFil);
      props.setDouProp("alfa", -1.);
    } else {
        xEnv.setRegistry("", "HKEY_CURRENT_USER\\Environment", "ALFA", "-1.");
    }

    if ( filnam1.length() > 0 ) {
      new File(filnam1).delete();
    }
    if ( filnam2.length() > 0 ) {
      new File(filnam2).delete();
    }
    if ( pfilnam1.length() > 0 ) {
      new File(pfilnam1).delete();
    }
    if ( pfilnam2.length() > 0 ) {
      new File(pfilnam2).delete();
    }
  }

  /**
   * Frame with the slider and the buttons used to adjust the
   * compression rate of the right image.
   */
 static class xSliderButtonPanel extends JFrame {

  double oldreduct; // last value set on the reduct slider

  JSlider jReductSlider;
  private JLabel jRightLabel;
  private JLabel jLeftLabel;
  private JLabel jInstructLabel1a;
  private JLabel jInstructLabel1b;
  private JLabel jInstructLabel2;
  private JButton jExitButton;
  private JButton jSaveExitButton;
  private JButton jContinueButton;
  private JPanel jReductPanel;
  private JPanel jLabelPanel;
  private JPanel jInstructPanel1;
  private JPanel jInstructPanel2;
  private JPanel jButtonPanel;
  final xImaMultiMatchJ2K owner;

 /** creates the slider frame for the given test
   */
 private xSliderButtonPanel (xImaMultiMatchJ2K owner) {
    this.owner = owner;
  }
  /**
  * Initialize all components
  */
  public void initComponents() {
    oldreduct = -1;
    // 0..10000 with the middle at 5000 matches SLIDRES in fkt.
    jReductSlider = new JSlider(JSlider.HORIZONTAL, 0, SLIDRES, 5000); 
    jRightLabel = new JLabel("K3K " + owner.minJ2KBitRate);
    jLeftLabel = new JLabel("JP2 " + owner.minJ2KBitRate);
    jInstructLabel1a = new JLabel();
    jInstructLabel1b = new JLabel();
    jInstructLabel2 = new JLabel();
    jExitButton = new JButton("Exit");
    jSaveExitButton = new JButton("Save and Exit");
    jContinueButton = new JButton("Ok, continue");
    jReductPanel = new JPanel( new GridLayout(1,1) );
    jLabelPanel = new JPanel( new GridLayout(1,2) );
    FlowLayout jLayout = new FlowLayout();
    jLayout.setHgap(300);
    jInstructPanel1 = new JPanel( jLayout );
    jInstructPanel2 = new JPanel( new FlowLayout() );
    jButtonPanel = new JPanel( new FlowLayout() );
    jReductSlider.setSize( new Dimension(550,30));
    jReductSlider.setMajorTickSpacing(1000);
    jReductSlider.setMinorTickSpacing(100);
    jReductSlider.setPaintTicks(true);
    jReductSlider.setVisible(true);
    jRightLabel.setSize(new Dimension(200,30));
    jRightLabel.setVisible(true);
    jLeftLabel.setSize(new Dimension(200,30));
    jLeftLabel.setVisible(true);
    jInstructLabel1a.setSize(new Dimension(200,30));
    jInstructLabel1a.setText("Image " + owner.imaInd + ", Test " + owner.testInd);
    jInstructLabel1a.setVisible(true);
    jInstructLabel1b.setSize(new Dimension(200,30));
    // text is set by setRateLabels(), which is called from make1Test()
    jInstructLabel1b.setVisible(true);
    jInstructLabel2.setSize(new Dimension(200,30));
    jInstructLabel2.setText("<== decrease                        quality of right image                        enhance ==>");
    jInstructLabel2.setVisible(true);
    jExitButton.setSize(new Dimension(50,30));
    jExitButton.setVisible(true);
    jSaveExitButton.setSize(new Dimension(50,30));
    jSaveExitButton.setVisible(true);
    jContinueButton.setSize(new Dimension(50,30));
    jContinueButton.setVisible(true);
    int jScreenwidth = 1500;
    if ( jScreenwidth > (int) owner.screenSize.getWidth() ) {
                jScreenwidth = (int) owner.screenSize.getWidth();
    }
    this.setSize(new Dimension(jScreenwidth, 250));
    this.getContentPane().setLayout(new GridLayout(5, 1));
    this.setTitle("compression rate adjustment");
    jReductPanel.add(jReductSlider);
    jLabelPanel.add(jLeftLabel);
    jLabelPanel.add(jRightLabel);
    jInstructPanel1.add(jInstructLabel1a);
    jInstructPanel1.add(jInstructLabel1b);
    jInstructPanel2.add(jInstructLabel2);
    jButtonPanel.add(jExitButton);
    jButtonPanel.add(jSaveExitButton);
    jButtonPanel.add(jContinueButton);
    this.getContentPane().add(jInstructPanel1);
    this.getContentPane().add(jInstructPanel2);
    this.getContentPane().add(jReductPanel);
    this.getContentPane().add(jLabelPanel);
    this.getContentPane().add(jButtonPanel);
    addWindowListener(new XImaMultiMatchJ2KSliderPanelWindowListener(this));
    jExitButton.addActionListener(new XImaMultiMatchJ2KExitButtonListener(this));
    jSaveExitButton.addActionListener(new XImaMultiMatchJ2KSaveExitButtonListener(this));
    jContinueButton.addActionListener(new XImaMultiMatchJ2KContinueButtonListener(this));
    jReductSlider.addMouseListener(new XImaMultiMatchJ2KSliderMouseListener(this));
    jReductSlider.addChangeListener(new XImaMultiMatchJ2KSliderChangeListener(this));
  }

  /**
   * Sets the position of the reduct slider
   *
   * @param reductpos new slider position
   */
  public void setReductSliderValue ( int reductpos) {
    jReductSlider.setValue(reductpos);
    // Remembers the position the rate was computed from.
    oldreduct = reductpos;
  }

  /**
   * Sets the labels corresponding to the current state of imaInd and testInd.
   */
  public void setRateLabels() {
    String instruct2 = "Image " + owner.imaInd + ", Test " + owner.testInd;
    if ( owner.testInd == 0 ) {
       jInstructLabel1b.setText("Increase quality of right image ONLY up to the limit you are no more able to distinguish the two images!");
       jLeftLabel.setText("Original Image");
       // Previews the rate fkt would give for the current slider position, without applying it.
       String str = "J2K " + dou2str(fkt(jReductSlider.getValue(), owner.maxJ2KBitPercRate, owner.minAllowedJ2KBitRate, owner.maxJ2KBitRate), 8);
       jRightLabel.setText(str);
    } else if ( owner.testInd == 1 ) {
       jInstructLabel1b.setText("Increase quality of right image until both images have more or less the same quality (which is bad here)!");
       String str = "J2K " + dou2str(fkt(jReductSlider.getValue(), owner.minJ2KBitPercRate, owner.minAllowedJ2KBitRate, owner.maxJ2KBitRate), 8);
       jRightLabel.setText(str);
       str = "JPG " + dou2str(owner.crate2, 8);
       jLeftLabel.setText(str);
    } else if ( owner.testInd == owner.anzStuf + 1 ) {
       jInstructLabel1b.setText("Increase quality of right image ONLY up to the limit you are no more able to distinguish the two images!");
       jLeftLabel.setText("Original Image");
       String str = "J3K " + dou2str(fkt(jReductSlider.getValue(), owner.crate2, owner.minAllowedJ2KBitRate, owner.maxJ2KBitRate), 8);
       jRightLabel.setText(str);
    } else {
       jInstructLabel1b.setText("Increase quality of right image until both images have more or less the same quality!");
       String str;
       if ( owner.j2kAtLeft ) {
          // The labels hide the codec name ("J?K") so the user's choice stays blind.
          str = "J?K " + dou2str(owner.crates1[owner.testInd], 8);
          jLeftLabel.setText(str);
          str = "J?K " + dou2str(
                   fkt(jReductSlider.getValue(), owner.crate2, owner.minAllowedJ2KBitRate, owner.maxJ2KBitRate), 8);
          jRightLabel.setText(str);
       } else {
          str = "J?K " + dou2str(owner.crate2, 8);
          jLeftLabel.setText(str);
          str = "J?K " + dou2str(
                   fkt(jReductSlider.getValue(), owner.crates1[owner.testInd], owner.minAllowedJ2KBitRate, owner.maxJ2KBitRate), 8);
          jRightLabel.setText(str);
       }
    }
    jInstructLabel1a.setText(instruct2);
  }

 } // xSliderButtonPanel
} // xImaMultiMatchJ2K
