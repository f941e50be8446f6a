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
import java.io.FileFilter;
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
import javax.swing.SwingConstants;

import xjava.display.x2Viewer;
import xjava.environment.xEnv;
import xjava.file.xProps;
import xjava.imagegrabber.xImageConverter;
import xjava.printf.xFormat;
import xjava.printf.xParam;
import xjava.utilities.xUtil;

public class xImaMultiMatchJ2Klist extends x2Viewer {
  private static final String alfFil = "";
  private static final int EXTRATIME = 1000;
  private static final int SLIDRES = 10000;
  private double alfVal = 0.6;
  private int anzImag = 100;
  private Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
  private double maxJ2KBitRate = 12.0;
  private double minJ2KBitRate = 0.0;
  private double maxK3KCmpTecRate;
  private double maxJ2KCmpTecRate;
  private double minMinAllowedJ2KBitRate = 0.0;
  private double minAllowedJ2KBitRate = 0.0;
  private double minJ2KBitPercRate;
  private double maxJ2KBitPercRate;
  private boolean mixImages = true;
  private boolean viewFullDisp = false;
  private String parafil = "";
  private String[] imaFilnam;
  private String filnam1, filnam2;
  private int anzStuf;
  private double[] crates1;
  private double crate2;
  private Properties inparams;
  private String outFilnam = "";
  private String oldOutFilnam = "";
  private String resultDir = "";
  private String tempDir = "none";
  private Properties result = new Properties();
  private int testInd = 0, imaInd = 0;
  private x2Viewer viewer = this, oriviewer;
  long lastupdate;

  //GUI elements
  private xSliderButtonPanel reductSlider;

  //Behaviour
  private boolean j2kAtLeft = true;
  private boolean genTemp = false;

  /**
   * Creates a Java J2K image converter with all default parameters
   */
  public xImaMultiMatchJ2Klist() {
    initialize("","");
  }

  /**
   * Creates a Java J2K image converter with specific parameters supplied by the file 'filnam'.
   * @param filnam - a xProps compatible parameter file
   */
  public xImaMultiMatchJ2Klist(String filnam) {
    initialize(filnam,"");
  }

  /**
   * Creates a Java J2K image converter with specific parameters supplied by the file 'filnam'.
   * @param filnam - a xProps compatible parameter file
   * @param fillist - the result directory or an earlier result file
   */
  public xImaMultiMatchJ2Klist(String filnam, String fillist) {
    initialize(filnam,fillist);
  }

  /**
   * Creates a Java J2K image converter with specific parameters supplied by the file 'filnam'.
   * @param filnam - a xProps compatible parameter file
   * @param fillist - the result directory or an earlier result file
   * @param alfVal - the alpha parameter
   */
  public xImaMultiMatchJ2Klist(String filnam, String fillist, double alfVal) {
    initialize(filnam,fillist);
    if (alfVal > 0.) this.alfVal = alfVal;
  }

  /**
   * Creates a Java J2K image converter with specific parameters supplied by the file 'filnam'.
   * @param filnam - a xProps compatible parameter file
   * @param fillist - the result directory or an earlier result file
   * @param alfVal - the alpha parameter
   * @param genTemp - only generate the temporary image files
   */
  public xImaMultiMatchJ2Klist(String filnam, String fillist,
                               double alfVal, boolean genTemp) {
    initialize(filnam,fillist);
    if (alfVal > 0.) this.alfVal = alfVal;
    this.genTemp = genTemp;
  }

  /**
   * Sets the parameter file and the result directory or the earlier result file.
   * @param fillist the result directory or an earlier result file
   */
  public void initialize(String s, String fillist) {
    Runtime.getRuntime().addShutdownHook(new Thread(this::finalize));

    if (s != null && s.length() > 0) this.parafil = s;

    if (fillist != null && fillist.length() > 0) {
      resultDir = fillist.replace('\\', '/');
      File f = new File(resultDir);
      if (f.isFile() && f.exists()) { //earlier result file given
        oldOutFilnam = resultDir;
        if (resultDir.lastIndexOf('/') >= 0) {
          resultDir = resultDir.substring(0,resultDir.lastIndexOf('/')+1);
        }
      } else if (f.isDirectory() && f.exists()) {
        if (!resultDir.endsWith("/")) {
          resultDir = resultDir + "/";
        }
      } else {
        throw new IllegalArgumentException("wrong directory name '"+resultDir+"'");
      }
    }
    return;
  }

  /**
   * Runs the image compression test.
   * Asks for the name of the test person and offers to continue the latest earlier result file.
   * The test result is saved in a xProps compatible parameter file in the form
   * <familyName[0..2]><givenName[0..2]><date without dots>d<counter>.txt
   */
  public void runTests(String[] args) {
    String familyName = "";
    String givenName = "";
    Date now;
    BufferedReader in;

    readParameters(parafil);

    if (genTemp) {
      generateAllTemps();
      System.exit(0);
    }

    String s = oldOutFilnam;
    if (s.length() == 0) {
      // ask for name
      in = new BufferedReader(new InputStreamReader(System.in));
      while (familyName.length() < 3) {
        System.out.print ("Enter your family name: ");
        try {familyName = in.readLine().toLowerCase().trim();
             if (familyName.length() >= 3)
               familyName = familyName.substring(0,1).toUpperCase()+
                            familyName.substring(1);
        } catch (IOException ex) {}
        result.setProperty ("FamilyName", familyName);
      }

      while (givenName.length() < 3) {
        // Each name must reach three characters, because the result file name takes the first
        // three letters of each; shorter input is asked for again.
        System.out.print ("Enter your first name:  ");
        try {givenName = in.readLine().toLowerCase().trim();
             if (givenName.length() >= 3)
               givenName = givenName.substring(0,1).toUpperCase()+
                           givenName.substring(1);
        } catch (IOException ex) {}
        result.setProperty ("FirstName", givenName);
      }

      // This six-character prefix is what later lookups match against, so changing its length
      // breaks the search for earlier files below.
      String filVorlauf = familyName.substring(0,3)+givenName.substring(0,3);

      // find old test results in the directory
      String found = "";
      // The file name carries the short German date as ddMMyy with the dots removed, then "d" and
      // a counter. Characters 6..13 are reordered into yyMMdd plus "d" plus the counter's first
      // digit, so a plain string comparison finds the youngest file. "000000d0" sorts below every
      // real key.
      String foundTim = "000000d0";
      File x = new File(resultDir.length() > 0 ? resultDir : ".");
      s = "";
      String t = "";
      File[] paths = x.listFiles();
      for (int i = 0; i < paths.length; i++) { //find youngest file of that person
        if (paths[i].isFile()) {
          s = paths[i].getAbsolutePath();
          t = s.substring(s.replace('\\', '/').lastIndexOf("/")+1);
          // The position check assumes six name letters followed by six date digits. A counter of
          // ten or more makes substring(12,14) take two digits, and the order then compares them
          // as text.
          if (t.startsWith(filVorlauf) && t.substring(12,13).equals("d") &&  t.endsWith(".txt")) {
            s = t.substring(10,12)+t.substring(8,10)+t.substring(6,8)+t.substring(12,14);
            if (foundTim.compareTo(s) < 0) {
              foundTim = s;
              found = t;
            }
          }
        }
      }
      s = "";
      if (found.length() > 0) {
        System.out.print("Take "+found+"?[y/n]  ");
        s = "";
        try {s = in.readLine().toLowerCase().trim();
        } catch (IOException ex) {}
        if (s.equals("y")) {
          s = resultDir+found;
          System.out.println("Take "+s);
        } else {
          s = "";
        }
      }
    }
    if (s.length() == 0) {
      testInd = 0;
      now = new Date(System.currentTimeMillis());
      result.setProperty("Date",now.toString());
      outFilnam = createFilnam (familyName, givenName, now, resultDir);
      // Shuffling is done only for a new run. A continued run takes the order from the "ImageNNN"
      // entries of the earlier file.
      if (mixImages) imaFilnam = mixUpImages (imaFilnam);
    } else {
      result = readResults(s);
      familyName = result.getProperty("FamilyName");
      givenName = result.getProperty("FirstName");

      now = new Date(System.currentTimeMillis());
      result.setProperty("Date",now.toString());
      outFilnam = createFilnam (familyName, givenName, now, resultDir);
    }
    result.setProperty("Alpha", alfVal+"");
    viewer.setAlpha(alfVal);

    for (int i = 0; i < imaFilnam.length; i++) {
      result.setProperty("Image"+int2str(i,3), imaFilnam[i]);
    }

    reductSlider = new xSliderButtonPanel(this);
    reductSlider.initComponents();
    make1Test();
  } //runTests

  /**
   * Generates the parameters for the next test.
   * First the compressed images were created
   * Then it shows the images and the image place panel.
   */
  public void make1Test() {
    // The seed is the wall clock in milliseconds, so the left/right placement is not reproducible
    // between runs.
    long seed = (new java.util.Date()).getTime();
    Random rand = new Random (seed);

    if (testInd == 0) {
      System.out.println ("Image "+imaInd+": "+imaFilnam[imaInd]);
      if (oriviewer == null)
        oriviewer = new x2Viewer(false);
      String[] fnams = new String[1];
      fnams[0] = imaFilnam[imaInd];
      oriviewer.loadAndDisplay(fnams);
      oriviewer.setLocation(0, (int)(screenSize.getHeight()-oriviewer.getHeight()));
      minJ2KBitPercRate = 0.0;
    }

    // A red slider marks the two tests against the original image (first and last of each image).
    // All J2K-versus-J3K tests show a white slider.
    if (testInd == 0 || testInd == anzStuf+1) reductSlider.jReductSlider.setBackground(new Color(1.f,0.f,0.f));
    else reductSlider.jReductSlider.setBackground(new Color(1.f,1.f,1.f));

    if (testInd == 0) { //compare the original image with J2K images
      String fnr = int2str(imaInd,3);
      try {
        RenderedOp im = JAI.create ("fileload", imaFilnam[imaInd]);
        filnam1 = convImag (imaFilnam[imaInd],"jp2", 100.);
        // The bit rate is in bits per pixel, taken from the size of the rate-100 JP2 file. For
        // example, 300000 bytes for a 1000x800 image gives 8*300000/800000 = 3.0. If JAI cannot
        // load the file, the previous maxJ2KBitRate stays.
        maxJ2KBitRate = 8.0*(new File(filnam1)).length()/(im.getWidth()*im.getHeight());
      } catch (IllegalArgumentException ex) {}
      filnam2 = convImag (imaFilnam[imaInd],"jp3", 100.);
      double[] tmp = calcCmpRates (imaFilnam[imaInd],filnam1,filnam2);
      maxJ2KCmpTecRate = tmp[0];
      maxK3KCmpTecRate = tmp[1];

      // This searches for the smallest rate the converter accepts, growing it by a factor of 1.5
      // each time. Starting from 0.0 (no MinBitRate) the product would stay 0.0, so it goes on
      // from 0.001.
      minAllowedJ2KBitRate = minMinAllowedJ2KBitRate;
      filnam1 = convImag (imaFilnam[imaInd],"jp2", minAllowedJ2KBitRate);
      while (filnam1 == null) { //the conversion failed, the minimum bit rate is too small
        minAllowedJ2KBitRate = (minAllowedJ2KBitRate > 0.) ? 1.5 * minAllowedJ2KBitRate : 0.001;
        filnam1 = convImag (imaFilnam[imaInd],"jp2", minAllowedJ2KBitRate);
        System.out.println (minAllowedJ2KBitRate);
      }
      minJ2KBitRate = minAllowedJ2KBitRate;
      result.setProperty("LoJ2K" + fnr, minJ2KBitRate+"");
      // maxJ2KBitPercRate starts at the lowest rate. The slider in test 0 then raises it toward
      // the point where the J2K image can no longer be told from the original.
      maxJ2KBitPercRate = minJ2KBitRate;
    } else if (testInd == 1) { //compare a JPEG image with J2K images
      filnam1 = convImag (imaFilnam[imaInd],"jp2", minAllowedJ2KBitRate);
      filnam2 = convImag (imaFilnam[imaInd],"jpg", crate2);
      minJ2KBitPercRate = fkt (reductSlider.jReductSlider.getValue(),
                               minJ2KBitPercRate,
                               minAllowedJ2KBitRate,
                               maxJ2KBitRate, anzImag);
    } else if (testInd == anzStuf+1) { //compare the original image with J3K images
      // The last test of an image starts J3K at the lowest allowed rate, so the viewer raises it
      // from there against the original.
      crate2 = minAllowedJ2KBitRate;
      filnam1 = convImag (imaFilnam[imaInd],"jp2", crates1[testInd]);
      filnam2 = convImag (imaFilnam[imaInd],"jp3", crate2);
    } else { //compare J2K with J3K images
      crate2 = crates1[testInd];
      filnam1 = convImag (imaFilnam[imaInd],"jp2", crates1[testInd]);
      filnam2 = convImag (imaFilnam[imaInd],"jp3", crates1[testInd]);
    }
    reductSlider.setRateLabels();

    String[] fil = new String[2];
    if (testInd == 0) {
      fil[0] = imaFilnam[imaInd];
      fil[1] = filnam1;
    } else if (testInd == 1) { //jp2
      fil[0] = filnam2;
      fil[1] = filnam1;
    } else if (testInd == anzStuf+1) {
      fil[0] = imaFilnam[imaInd];
      fil[1] = filnam2;
    } else {
      // In the middle tests, J2K is placed left or right at random. adjustCmpRate reads j2kAtLeft
      // to decide which image the slider recompresses, so it must not change between make1Test and
      // the next nextCompression.
      j2kAtLeft = rand.nextBoolean();
      System.out.println("j2kAtLeft -> "+j2kAtLeft);
      if (j2kAtLeft) {
        fil[0] = filnam1;//jp2
        fil[1] = filnam2;
      } else {
        fil[0] = filnam2;
        fil[1] = filnam1;//jp2
      }
    }
    if (viewFullDisp) {
      viewer.setFullDisp(true);
    }
    viewer.loadAndDisplay(fil);

    //put scale and label in between images
    viewer.setLocation((int)(screenSize.getWidth() / 2 - viewer.getWidth() / 2), 0);
    reductSlider.setLocation((int)(screenSize.getWidth() / 2 - reductSlider.getWidth() / 2),
                              viewer.getHeight());

    //fenster sichtbar machen und slider auf mitte setzen
    reductSlider.setReductSliderValue(SLIDRES/2); //50%
    reductSlider.setVisible(true);
    System.out.println("Test ID "+testInd+", Proceed...");
    viewer.setTitle("Proceed...");
  } //make1Test

  /**
   * Recompresses the adjustable image with the rate chosen by the slider
   * and shows it again.
   */
  public void adjustCmpRate() {
    String[] fil = new String[2];

    // fkt takes the old rate, so each slider release moves the stored rate relative to where it
    // was. Repeated drags accumulate, and the result is always clamped to [minAllowedJ2KBitRate;
    // maxJ2KBitRate].
    switchCursor(true);
    if (testInd == 0) { //adjust J2K against the original
      maxJ2KBitPercRate = fkt (reductSlider.jReductSlider.getValue(),
                               maxJ2KBitPercRate,
                               minAllowedJ2KBitRate, maxJ2KBitRate, anzImag);
      filnam1 = convImag (imaFilnam[imaInd],"jp2", maxJ2KBitPercRate);
      fil[0] = imaFilnam[imaInd];
      fil[1] = filnam1;
    } else if (testInd == 1) { //adjust J2K
      minJ2KBitPercRate = fkt (reductSlider.jReductSlider.getValue(),
                               minJ2KBitPercRate,
                               minAllowedJ2KBitRate, maxJ2KBitRate, anzImag);
      filnam1 = convImag (imaFilnam[imaInd],"jp2", minJ2KBitPercRate);
      fil[0] = filnam2;
      fil[1] = filnam1;
    } else if (testInd == anzStuf+1) { //adjust K3K
      crate2 = fkt (reductSlider.jReductSlider.getValue(),
                    crate2,
                    minAllowedJ2KBitRate, maxJ2KBitRate, anzImag);
      filnam2 = convImag (imaFilnam[imaInd],"jp3", crate2);
      fil[0] = imaFilnam[imaInd];
      fil[1] = filnam2;
    } else {
      if (j2kAtLeft) { //adjust K3K
        crate2 = fkt (reductSlider.jReductSlider.getValue(),
                      crate2,
                      minAllowedJ2KBitRate, maxJ2KBitRate, anzImag);
        filnam2 = convImag (imaFilnam[imaInd],"jp3", crate2);
        fil[0] = filnam1;//jp2
        fil[1] = filnam2;
      } else { //adjust J2K
        // Adjusting J2K writes straight into crates1, so the stored test rate is the viewer's
        // final choice, not the value first computed by initCompressionRates.
        crates1[testInd] = fkt (reductSlider.jReductSlider.getValue(),
                                crates1[testInd],
                                minAllowedJ2KBitRate, maxJ2KBitRate, anzImag);
        filnam1 = convImag (imaFilnam[imaInd],"jp2", crates1[testInd]);
        fil[0] = filnam2;
        fil[1] = filnam1;//jp2
      }
    }
    if (viewFullDisp) {
      viewer.setFullDisp(true);
    }
    viewer.loadAndDisplay(fil);
    reductSlider.setReductSliderValue(SLIDRES/2);
    switchCursor(false);
    viewer.setTitle("Ajust compression factor...");
  } //adjustCmpRate();

  /**
   * Saves the result of the current test and goes to the next image test.
   * @param nosave - if true, the result is only saved and no next test is started
   */
  public void nextCompression(boolean nosave) {
    // The rate grid for the middle tests is built from the two limits the viewer found in tests 0
    // and 1.
    if (testInd == 1 && !nosave) {
      result.setProperty("LoJ2K" + int2str(imaInd,3), minJ2KBitRate+"");
      initCompressionRates (anzStuf, minJ2KBitPercRate, maxJ2KBitPercRate);
    }

    if (!nosave) switchCursor(true);
    if (testInd == 0) { // the original JP2 bitrate is saved
      System.out.println("J2K, K3K: "+maxJ2KBitRate);
      System.out.println("           "+maxJ2KCmpTecRate+", "+maxK3KCmpTecRate);
      // The DEF entry is "bitrate/bitrate/J2K ratio/K3K ratio". readResults reads fields 1, 3 and
      // 4, so the field order must stay as it is.
      result.setProperty("Test_" + int2str(imaInd,3) + "_" + "DEF",
                         dou2str(maxJ2KBitRate, 20)+"/"+
                         dou2str(maxJ2KBitRate, 20)+"/"+
                         dou2str(maxJ2KCmpTecRate, 20)+"/"+
                         dou2str(maxK3KCmpTecRate, 20));

      // J2K image compared with the original
      double[] v = calcCmpRates (imaFilnam[imaInd],filnam1,imaFilnam[imaInd]);
      System.out.println("J2K, TIF: "+maxJ2KBitPercRate+", "+(-1.));
      System.out.println("          "+v[0]+", "+v[1]);
      String part1, part2;
      // Parts 1 and 2 take the rate encoded in a temp-file name when one was used (v[2], v[3] >
      // 0). Otherwise they take the requested rate. -1 marks the original image, which has no
      // rate.
      if (v[2] > 0.) part1 = v[2]+"";
      else part1 = dou2str(maxJ2KBitPercRate, 20);
      if (v[3] > 0.) part2 = v[3]+"";
      else part2 = dou2str(-1., 20);
      result.setProperty("Test_" + int2str(imaInd,3) + "_" + "TIF",
                         part1+"/"+part2+"/"+dou2str(v[0], 20)+"/"+dou2str(v[1], 20));
    } else if (testInd == 1) {
      initCompressionRates (anzStuf, minJ2KBitPercRate, maxJ2KBitPercRate); // Initialize the other compression rates
      result.setProperty("LoPercJ2K" + int2str(imaInd,3), minJ2KBitPercRate+"");
      result.setProperty("HiPercJ2K" + int2str(imaInd,3), maxJ2KBitPercRate+"");
      double[] v = calcCmpRates (imaFilnam[imaInd],filnam1,filnam2);
      System.out.println("J2K, JPG: "+minJ2KBitPercRate+", "+(0.));
      System.out.println("          "+v[0]+", "+v[1]);
    } else {
      double[] v = calcCmpRates (imaFilnam[imaInd],filnam1,filnam2);
      System.out.println("J2K, K3K: "+crates1[testInd]+", "+crate2);
      System.out.println("           "+v[0]+", "+v[1]);
      String part1, part2;
      if (v[2] > 0.) part1 = v[2]+"";
      else part1 = dou2str(crates1[testInd], 20);
      if (v[3] > 0.) part2 = v[3]+"";
      else part2 = dou2str(crate2, 20);
      // Middle tests are stored as Test_<image>_<testInd-2>, so key 000 belongs to testInd 2.
      // Tests 0 and 1 are stored under DEF and TIF instead.
      result.setProperty("Test_" + int2str(imaInd,3) + "_" + int2str(testInd-2,3),
                         part1+"/"+part2+"/"+dou2str(v[0], 20)+"/"+dou2str(v[1], 20));
    } //saving test results into xProps

    // advance to the next test
    testInd++;
    // Each image runs tests 0 .. anzStuf+1, which is anzStuf+2 tests. The run exits after the
    // result file for the last image has been written.
    if (testInd > anzStuf+1) {
      testInd = 0;
      crate2 = minAllowedJ2KBitRate;
      imaInd++;
      if (imaInd >= imaFilnam.length) {
        writeParameters(result, resultDir+outFilnam);
        System.out.println("Test set completed");
        System.exit(0);
      }
    }
    // The result is written after every step, so an interrupted session can be continued from the
    // file.
    writeParameters(result, resultDir+outFilnam);
    if (nosave) return;

    make1Test();
    switchCursor(false);
    viewer.setTitle("Ajust compression factor...");
  } //nextCompression

  /**
   * Computes the individual compression rates for the J2K image.
   */
  public void initCompressionRates(int dim, double min, double max) {
    // The rates are evenly spaced in cube root and then cubed back. The formula reaches min at i=2
    // and max at i=dim+1, and extrapolates for i=0 and i=1, which are never used as middle tests.
    // For dim=3, min=1, max=8 the values are 0.125, 0.296, 1, 2.37, 4.63, 8. dim=1 divides by
    // zero.
    crates1 = new double[dim+2];
    for (int i = 0; i < dim+2; i++) {
      crates1[i] = Math.pow(max,1./3.)+
                   (Math.pow(min,1./3.)-Math.pow(max,1./3.))*
                   (dim-i+1)/(dim-1);
      crates1[i] = Math.pow(crates1[i],3.);
      System.out.println ("Rate["+i+"]: "+crates1[i]);
    }
  }

  /**
   * Switches between the waiting cursor and the default cursor.
   * @param yes - set the cursor to wait
   */
  public void switchCursor(boolean yes) {
    if (yes) {
      viewer.setCursor (Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
      reductSlider.setCursor (Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
      System.out.println("please wait...");
      viewer.setTitle("please wait...");
    } else {
      viewer.setCursor (Cursor.getDefaultCursor());
      reductSlider.setCursor (Cursor.getDefaultCursor());
    }
  }

  /**
   * Converts an integer of desired length into an string.
   * @param aval - the integer
   * @param alen - the number of digits
   */
  public static String int2str(int aval, int alen) {
    // The value is left-padded with zeros and the last alen characters are kept. For example,
    // int2str(7,3) gives "007". Values with more than alen digits are cut from the left, so
    // int2str(1234,3) gives "234". A negative value keeps its sign inside the padding.
    String s = "000000000000000000000000000000000000000000000000000000000000"+aval;
    return s.substring(s.length()-alen);
  } //int2str

  /**
   * Converts an double of desired length into an string.
   * @param aval - the double
   * @param alen - the number of digits
   */
  public static String dou2str (double aval, int alen) {
    // The value is formatted with 20 decimals and then truncated, not rounded, to alen characters
    // in total, including the sign and the point.
    String s = xFormat.sprintf("%30.20f", new xParam().put(aval)).trim();
    String s1 = s + "000000000000000000000000000000000000000000000000000000000000";
    return s1.substring (0, alen);
  }

  /**
   * Determines the compression rate.
   * @param fil - the name of the original image file
   * @param fil1 - the name of the first compressed image file
   * @param fil2 - the name of the second compressed image file
   * @return computed compression rates
   */
  public static double[] calcCmpRates (String fil, String fil1, String fil2) {
    // v[0] and v[1] are compression ratios (original bytes divided by compressed bytes). v[2] and
    // v[3] are the rates read from temp-file names, or -1 when a name does not match. A missing
    // file has length 0, which makes the ratio Infinity.
    double[] v = new double[4];
    double x = (new File(fil)).length();
    int i;
    for (i = 0; i < v.length; i++) v[i] = -1.;
    double vaf1[] = getImageSize (fil1);
    double vaf2[] = getImageSize (fil2);
    if (vaf1 != null) {
      v[0] = vaf1[1];
      v[2] = vaf1[0];
    } else {
      v[0] = x/(new File(fil1)).length();
    }
    if (vaf2 != null) {
      v[1] = vaf2[1];
      v[3] = vaf2[0];
    } else {
      v[1] = x/(new File(fil2)).length();
    }
    return v;
  } //calcCmpRates

  /**
   * Get the normalized image size 'vaf[0]' and
   * the old image size compared to the original image 'vaf[1]'.
   * If the name is not in the format of the temporary files, then return null;
   */
  public static double[] getImageSize (String fil) {
    double v[] = null;
    // The suffix has the form of the sample "_0-0235525_jp2_313-78894.ppm": "_" + rate + "_jp?_"
    // + ratio + ".ppm", with numbers of any length. In these names "-" stands for the decimal
    // point. Names outside the pattern give null.
    int k = Math.max(fil.lastIndexOf("_jp2_"), fil.lastIndexOf("_jp3_"));
    int l = k > 0 ? fil.lastIndexOf('_', k-1) : -1;
    if (l >= 0) {
      String vor = fil.substring(l); // Vorlauf size of the format normalized file names after JAI conversion
      if (vor.startsWith("_") &&
          (vor.substring(k-l).startsWith("_jp2_") || vor.substring(k-l).startsWith("_jp3_")) &&
          vor.endsWith(".ppm")) {
        v = new double[2];
        v[0] = Double.parseDouble(vor.substring(1,vor.indexOf("_jp")).replace('-','.'));
        vor = vor.substring(vor.indexOf("_jp")+5);
        v[1] = Double.parseDouble(vor.substring(0,vor.length()-4).replace('-','.'));
      }
    } // end of determining the size of the previously compressed images
    return v;
  }

  /**
   * Randomly changes the order of the images.
   * @param fil - a list of image names
   */
  public String[] mixUpImages(String[] fil) {
    boolean[] flg;
    String[] res;
    int i, ii;
    long seed;
    boolean f;
    Random rand;
    double r;

    flg = new boolean[fil.length];
    res = new String[fil.length];
    seed = (new java.util.Date()).getTime();
    rand = new Random (seed);
    ii = 0;

    for (i = 0; i < fil.length; i++) {
      f = false;
      while (f == false) {
        r = rand.nextDouble();
        // Rounding makes the two end indices half as likely per draw as the inner ones. The loop
        // retries until it finds a free slot, so the result is still a permutation. An empty array
        // returns empty.
        ii = (int)Math.round((fil.length-1)*r);
        if (flg[ii] == false) {
          f = true;
          flg[ii] = true;
        }
      }
      res[i] = fil[ii];
    }
    return res;
  } //mixUpImages

  /**
   * Creates a new result file name.
   * The name is build by the family name and the givem name plus the date plus 'd' plus a counter.
   */
  public String createFilnam (String nam, String vor, Date dum, String dir) {
    String s = nam.substring(0,3)+vor.substring(0,3)+
               DateFormat.getDateInstance(DateFormat.SHORT, Locale.GERMANY).format(dum);
    int i;
    while ((i = s.indexOf('.')) >= 0) {
      s = s.substring(0,i)+s.substring(i+1);
    }
    s = s + "d";
    i = 0;
    while ((new File(dir+s+i+++".txt")).exists()) {};
    i--;
    return s+i+".txt";
  } //createFilnam

  /**
   * Nonlinear evaluation of a slide bar drag in the image size ratio application.
   * The slider position is mapped to [-1;1] and raised to the fourth power keeping its sign.
   * This fraction says how far (of the distance oldVal to max or min, respectively)
   * the new compression rate is located.
   * The result is limited to [min;max] and snapped to anzImag logarithmic steps.
   * @param sliderPos - the current position of the slider
   * @param oldVal - the current compression rate
   * @param min - the minimum compression rate
   * @param max - maximum compression rate
   * @param anzImag - number of steps
   */
  public static double fkt (double sliderPos, double oldVal, double min, double max,
                            int anzImag) {
    double sliderPos0;
    double f;
    double y;
    // At a bound, a drag further outward returns the bound unchanged instead of going through the
    // snapping below.
    if (oldVal == min && sliderPos < SLIDRES/2) return min;
    if (oldVal == max && sliderPos > SLIDRES/2) return max;
    // The slider range 0..SLIDRES maps to about [-1;1]. The fourth power keeps small drags fine.
    // For example, position 7500 gives y of about 0.5 and f = 0.0625, so the rate moves 6.25% of
    // the way toward max.
    y = 2.*(sliderPos/(double)(SLIDRES-1)-0.5);
    f = (y >= 0. ? 1. : -1.)*Math.pow (y, 4.);
    if (f > 0) { //0->max
      sliderPos0 = oldVal + f*(max-oldVal);
    } else { // 0->min
      sliderPos0 = oldVal - f*(min-oldVal);
    }
    if (sliderPos0 < max) y = sliderPos0;
    else y = max;
    if (y <= min) y = min;
    // snap to steps
    min = Math.log(min);
    max = Math.log(max);
    y = Math.log(y);
    y = ((y-min)/(max-min)); //0 .. 1
    y = Math.rint(y*anzImag)/anzImag;
    return Math.exp(min+y*(max-min)); // snapped to steps
  } //fkt

  /**
   * Creates and saves the different compression rates
   * @param s - the image name
   * @param dir - the directory of the temporary files
   * @param fmt - the target image type
   * @param min - the minimum compression rate
   * @param max - the maximum compression rate
   */
  public void generateTemp (String s, String dir, String fmt, double min, double max) {
    double y;
    int i, j;
    String appen, tmpl, last;
    String[] templs = xUtil.listFiles(dir, new xImageFilter());
    boolean found;

    System.out.println("generate "+anzImag+" images");
    last = "";
    // Stepping at twice the grid density means every one of the anzImag+1 snapped rates is
    // reached, except the top one (i stops below 2*anzImag). The "last" check skips samples that
    // snap to the same rate.
    for (i = 0; i < 2*anzImag; i++) {
      y = (double)i/(double)(2*anzImag);
      y = Math.exp(Math.log(min)+y*(Math.log(max)-Math.log(min)));

      if (min <= y && y <= max) {
        y = Math.log(y);
        y = ((y-Math.log(min))/(Math.log(max)-Math.log(min))); //0 .. 1
        y = Math.rint(y*anzImag)/anzImag;
        y = Math.exp(Math.log(min)+y*(Math.log(max)-Math.log(min))); // snapped to steps
        tmpl = s.substring(0,s.lastIndexOf('.'));
        tmpl = tmpl.substring(tmpl.lastIndexOf('\\')+1);
        appen = xFormat.sprintf("%10.10f", new xParam().put(y)).trim().replace('.','-');
        dir = dir.replace('\\','/');
        // Comparisons against the listed temp files need the directory in '/' form with a trailing
        // slash.
        if (!dir.substring(dir.length()-1).equals("/")) dir = dir+"/";
        tmpl = tmpl + "_" + appen + "_" + fmt + "_";
        if (!tmpl.equals(last)) {
          last = tmpl;
          found = false;
          j = 0;
          while (!found && j < templs.length) {
            if (templs[j].replace('\\','/').startsWith(dir+tmpl)) found = true;
            else j++;
          }
          if (found) {
            System.out.println (templs[j]+" already existing");
          } else {
            // The rate is rounded to ten decimals, the same text used in the file name, so the
            // converter is given the value that is recorded.
            y = Double.parseDouble(xFormat.sprintf("%10.10f", new xParam().put(y)));

            // make the conditioned image
            String conv = convImag (s, fmt, y); //requested xxx.jp2 or xxx.jp3
            String ppm = convImag (conv, "ppm", -1.);

            // rename image as requested
            double x1 = (double)(new File(s)).length()/(double)(new File(conv)).length();
            appen = xFormat.sprintf("%10.10f", new xParam().put(x1)).trim().replace('.','-');

            String target = tmpl+appen+".ppm";
            // delete the compressed image
            (new File(conv)).delete();
            (new File(ppm)).renameTo(new File(dir+target));
            System.out.println (dir+target+", "+y);
          }
        }
      } //end if
    } //end pictures
  } //generateTemp

  /**
   * Creates and saves the different compression rates for all given images.
   * First the minimum and maximum compression rates are settings.
   * Then the desired compression rate files are generated.
   */
  public void generateAllTemps() {
    double x,y;
    int i;

    for (i = 0; i < imaFilnam.length; i++) {
      System.out.println (imaFilnam[i]);
      String fnr = int2str(i,3);
      // get compression rates for the maximum quality image, aka original
      x = 0.;
      try {
        RenderedOp im = JAI.create ("fileload", imaFilnam[i]);
        filnam1 = convImag (imaFilnam[i],"jp2", 100.);
        x = 8.0*(new File(filnam1)).length()/(im.getWidth()*im.getHeight());
      } catch (IllegalArgumentException ex) {}

      // find out the minimum allowed compression rate
      y = minMinAllowedJ2KBitRate;
      filnam1 = convImag (imaFilnam[i],"jp2", y);
      while (filnam1 == null) {
        y = (y > 0.) ? 1.5 * y : 0.001; // 0. (no MinBitRate) goes on from 0.001
        filnam1 = convImag (imaFilnam[i],"jp2", y);
        System.out.println (y);
      }

      generateTemp(imaFilnam[i],tempDir,"jp2", y, x);
      generateTemp(imaFilnam[i],tempDir,"jp3", y, x);
    }
  } //generateAll

  /**
   * Converts an image into the given format with the given rate.
   * For J2K and J3K, a matching file in the temporary directory is used if there is one.
   * @param fil - the name of the image file
   * @param fmt - the target image type
   * @param rate - the compression rate or quality
   * @return the name of the converted image, or null if the conversion failed
   */
  public String convImag (String fil, String fmt, double rate) {
    String fil1;
    double x;
    int i;

    if (!tempDir.equals("none")) {
      if (fmt.equals("jp2") || fmt.equals("jp3")) {
        // search a correspondent image
        x = Math.log(minAllowedJ2KBitRate) +
            Math.rint((Math.log(rate)-Math.log(minAllowedJ2KBitRate))/
            (Math.log(maxJ2KBitRate)-Math.log(minAllowedJ2KBitRate))* // [0;1]
            anzImag)/anzImag*
            (Math.log(maxJ2KBitRate)-Math.log(minAllowedJ2KBitRate));
        x = Math.exp(x);

        String tmpl;
        tmpl = fil.substring(0,fil.lastIndexOf('.'));
        tmpl = tmpl.substring(tmpl.lastIndexOf('\\')+1);

        String appen;
        appen = xFormat.sprintf("%10.10f", new xParam().put(x)).trim().replace('.','-');
        tmpl = tmpl + "_" + appen + "_" + fmt + "_";

        File[] pats = new File(tempDir).listFiles(new xImageFilter(tmpl));
        if (pats.length > 0) { // true, use the existing file
          return pats[0].getPath().replace('\\','/');
        }
      }
    }

    if (fmt.equals("jp2") && fil.endsWith("jp3") ||
        fmt.equals("jp3") && fil.endsWith("jp2"))
      System.out.println ("Image conversion from "+fil+" to '"+fmt+"' type is not implemented");
    String f0 = fil;
    // jp3 files are handed to the converter under a .jp2 name and renamed back afterwards. The
    // alpha value written below selects the variant.
    if (fil.endsWith(".jp3")) {
      f0 = fil.substring (0, fil.lastIndexOf('.'))+".jp2";
      (new File (fil)).renameTo(new File(f0));
    }
    fil1 = f0.substring (0, f0.lastIndexOf("."));
    if (fmt.equals("jpg"))
      fil1 = fil1+"1.jpg";
    else if (fmt.equals("jp2"))
      fil1 = fil1+"2.jp2";
    else if (fmt.equals("jp3"))
      fil1 = fil1+"3.jp3";
    else
      fil1 = fil1+"4."+fmt;
    fil1 = fil1.replace('\\', '/');
    String fil2 = fil1.substring(fil1.lastIndexOf("/")+1);
    String fil3 = fil2;
    if (fmt.equals("jp3")) { // save directly as jp2
      i = fil2.lastIndexOf('.');
      fil3 = fil2.substring(0,i+1)+"jp2";
    }
    // The output is relative to the working directory, so converted files end up there, not beside
    // the source.
    File f = new File(fil2);
    if (f.exists()) f.delete();

    try {
      String[] args = new String[fmt.equals("jpg") || fmt.equals("jp2") || fmt.equals("jp3") ? 6 : 4];
      args[0] = "-i";
      args[1] = f0;
      args[2] = "-o";
      args[3] = fil3;
      if (fmt.equals("jpg")) {
        args[4] = "-quali";
        args[5] = rate+"";
      } else if (fmt.equals("jp2")) {
        // The converter takes alpha from the ALFA setting, not from the arguments. -1 is written
        // for plain JP2 and alfVal for J3K, so this must happen before every conversion.
        if (alfFil.length() > 0) new xProps(alfFil).setDouProp("alfa",-1.);
        else xEnv.setRegistry ("", "HKEY_CURRENT_USER\\Environment",
                               "ALFA", "-1.");
        args[4] = "-rate";
        args[5] = rate+"";
      } else if (fmt.equals("jp3")) {
        if (alfFil.length() > 0) new xProps(alfFil).setDouProp("alfa",alfVal);
        else xEnv.setRegistry ("", "HKEY_CURRENT_USER\\Environment",
                               "ALFA", new Double(alfVal).toString());
        args[4] = "-rate";
        args[5] = rate+"";
      } else if (fil.endsWith("jp2")) {
        if (alfFil.length() > 0) new xProps(alfFil).setDouProp("alfa",-1.);
        else xEnv.setRegistry ("", "HKEY_CURRENT_USER\\Environment",
                               "ALFA", "-1.");
      } else if (fil.endsWith("jp3")) {
        if (alfFil.length() > 0) new xProps(alfFil).setDouProp("alfa",alfVal);
        else xEnv.setRegistry ("", "HKEY_CURRENT_USER\\Environment",
                               "ALFA", new Double(alfVal).toString());
      }
      try {
        new xImageConverter(args);
      } catch (Exception ex) {
        System.out.println(ex);
        System.out.println("cant convert "+fil+" to "+fil2);
        // null is the only failure signal used by the minimum-rate search. A failure in the outer
        // block still returns the file name.
        return null;
      }
      if (fmt.equals("jp3")) {
        (new File(fil3)).renameTo(new File(fil2));
      }
    } catch (Exception ex) {
      System.out.println ("Image conversion from "+fil+" to "+fil2+" failed");
    }
    if (fil.endsWith(".jp3")) {
      (new File (f0)).renameTo(new File(fil)); // renaming to original name jp3
    }
    return fil2;
  } //convImag

  /**
   * Reads an existing test result.
   * @param resFil - the earlier result file
   */
  public Properties readResults(String resFil) {
    Properties props = null;
    String s = "";
    int i, imaInd1, testInd1;
    double[] loJ2K;

    // read the last result file
    imaInd1 = 0;
    testInd1 = 0;
    // The array is sized from the current image list, so the parameter file must be read first. An
    // ImageNNN index beyond the list throws.
    loJ2K = new double[imaFilnam.length];

    // evaluate the file
    if (resFil != null && resFil.trim().length() > 0) {
      props = readParameterFile(resFil);
    }
    if (props != null) {
      for (Enumeration e = props.keys(); e.hasMoreElements();) {
        s = (String)e.nextElement();
        if (s.equals ("FirstName")) s = (String)props.get(s);
        else if (s.equals ("FamilyName")) s = (String)props.get(s);
        else if (s.equals ("Date")) s = (String)props.get(s);
        else if (s.startsWith ("Alpha")) alfVal = Double.parseDouble((String)props.get(s));
        else if (s.startsWith ("Image")) {
          i = Integer.parseInt(s.substring("Image".length()));
          imaFilnam[i] = (String)props.get(s);
        }
        else if (s.startsWith ("LoJ2K")) {
          i = Integer.parseInt(s.substring("LoJ2K".length()));
          loJ2K[i] = Double.parseDouble((String)props.get(s));
        }
        else if (s.startsWith ("LoPercJ2K")) {
          i = Integer.parseInt(s.substring("LoPercJ2K".length()));
          minJ2KBitPercRate = Double.parseDouble((String)props.get(s));
        }
        else if (s.startsWith ("HiPercJ2K")) {
          i = Integer.parseInt(s.substring("HiPercJ2K".length()));
          maxJ2KBitPercRate = Double.parseDouble((String)props.get(s));
        }
        else if (s.startsWith ("Test_") && s.endsWith ("_DEF")) {
          String vor = s.substring(new String("Test_").length());
          imaInd = Integer.parseInt(vor.substring(0,vor.indexOf('_')));
          imaInd1 = imaInd>imaInd1 ? imaInd : imaInd1;

          vor = (String)props.get(s);
          maxJ2KBitRate = Double.parseDouble(vor.substring(0,vor.indexOf('/')));
          vor = vor.substring(vor.indexOf('/')+1);
          vor = vor.substring(vor.indexOf('/')+1);
          maxJ2KCmpTecRate = Double.parseDouble(vor.substring(0,vor.indexOf('/')));
          maxK3KCmpTecRate = Double.parseDouble(vor.substring(vor.indexOf('/')+1));
        }
        else if (s.startsWith ("Test_") && s.endsWith ("_TIF")) {
          String vor = s.substring(new String("Test_").length());
          imaInd = Integer.parseInt(vor.substring(0,vor.indexOf('_')));
          imaInd1 = imaInd>imaInd1 ? imaInd : imaInd1;
        }
        else if (s.startsWith ("Test_")) {
          String vor = s.substring(new String("Test_").length());
          imaInd = Integer.parseInt(vor.substring(0,vor.indexOf('_')));
          testInd = Integer.parseInt(vor.substring(vor.indexOf('_')+1));

          imaInd1 = imaInd>imaInd1 ? imaInd : imaInd1;
        }
      }
      // The second pass takes the highest test index reached for the last image and restores
      // crate2 from field 2 of that entry.
      for (Enumeration e = props.keys(); e.hasMoreElements();) {
        s = (String)e.nextElement();
        if (s.startsWith ("Test_")) {
          String vor = s.substring(new String("Test_").length());
          imaInd = Integer.parseInt(vor.substring(0,vor.indexOf('_')));

          if (imaInd == imaInd1) {
            if (s.endsWith ("_DEF")) {
              testInd = 0;
              vor = (String)props.get(s);
              maxJ2KBitRate = Double.parseDouble(vor.substring(0,vor.indexOf('/')));
            } else if (s.endsWith ("_TIF")) {
              testInd = 0;
              vor = (String)props.get(s);
            } else {
              testInd = Integer.parseInt(vor.substring(vor.indexOf('_')+1))+2;
            }
            if (testInd > testInd1) {
              testInd1 = testInd;
              vor = (String)props.get(s);
              vor = vor.substring(vor.indexOf('/')+1);
              crate2 = Double.parseDouble(vor.substring(0,vor.indexOf('/')));
            }
          }
        }
      }
      for (Enumeration e = props.keys(); e.hasMoreElements();) {
        s = (String)e.nextElement();
        if (s.startsWith ("LoJ2K")) {
          imaInd = Integer.parseInt(s.substring("LoJ2K".length()));
          if (imaInd == imaInd1) minAllowedJ2KBitRate = Double.parseDouble((String)props.get(s));
        }
        else if (s.startsWith ("LoPercJ2K")) {
          imaInd = Integer.parseInt(s.substring("LoPercJ2K".length()));
          if (imaInd == imaInd1) minJ2KBitPercRate = Double.parseDouble((String)props.get(s));
        }
        else if (s.startsWith ("HiPercJ2K")) {
          imaInd = Integer.parseInt(s.substring("HiPercJ2K".length()));
          if (imaInd == imaInd1) maxJ2KBitPercRate = Double.parseDouble((String)props.get(s));
        }
      }
    }
    testInd = testInd1;
    imaInd = imaInd1;
    minJ2KBitRate = loJ2K[imaInd];

    //ini crates1
    if (testInd > 0)
      initCompressionRates(anzStuf, minJ2KBitPercRate, maxJ2KBitPercRate);

    // advance to the next test
    testInd++;
    if (testInd > anzStuf+1) {
      testInd = 0;
      crate2 = minAllowedJ2KBitRate;
      imaInd++;
      if (imaInd >= imaFilnam.length) { //image list complete
        System.out.println("Test set completed");
        System.exit(0);
      }
    }
    System.out.println("imaInd: "+imaInd+", testInd: "+testInd);
    if (testInd > 1) {
      for (i = 0; i < anzStuf; i++) {
        xFormat.printf("index:%3d,    crates1:%10.6f\n",
                       new xParam().put(i).put(crates1[i]));
      }
    }
    System.out.println();
    return props;
  }

  /**
   * Reads the parameter file.
   * @param parafil - the name of the xProps compablile parameter file
   */
  public void readParameters(String parafil) {
    Enumeration e;
    int ind, ind1;
    String s;

    if (parafil != null && parafil.trim().length() > 0) {
      inparams = readParameterFile(parafil);
    }
    ind1 = 0;
    if (inparams != null) {
      for (e = inparams.keys(); e.hasMoreElements();) {
        s = (String)e.nextElement();
        if (s.startsWith ("Image")) {
          ind = Integer.parseInt(s.substring("Image".length()));
          ind1 = ind>ind1 ? ind : ind1;
        }
      }
    }
    // The list is sized to the highest ImageNNN index. Gaps are compacted away below, so stored
    // indices may change.
    imaFilnam = new String[ind1+1];

    if (inparams != null) {
      for (e = inparams.keys(); e.hasMoreElements();) {
        s = (String)e.nextElement();
        if (s.startsWith ("MinBitRate")) {
          minMinAllowedJ2KBitRate = Double.parseDouble((String)inparams.get(s));
          // Setting the allowed minimum too keeps the slider labels and the first search
          // consistent before any test has run.
          minJ2KBitRate = minAllowedJ2KBitRate = minMinAllowedJ2KBitRate;
        }
        if (s.startsWith ("Image")) {
          ind = Integer.parseInt(s.substring("Image".length()));
          imaFilnam[ind] = (String)inparams.get(s);
        }
        if (s.startsWith ("FullDisp")) {
          if (((String)inparams.get(s)).toLowerCase().equals("true")) viewFullDisp = true;
          else viewFullDisp = false;
        }
        if (s.startsWith ("ResultDir")) {
          resultDir = (String)inparams.get(s);
          if (resultDir.length() > 0 &&
              !resultDir.endsWith("/") && !resultDir.endsWith("\\")) {
            resultDir = resultDir+"/";
          }
        }
        if (s.startsWith ("TempDir")) {
          tempDir = (String)inparams.get(s);
          if (resultDir.length() > 0 &&
              !resultDir.endsWith("/") && !resultDir.endsWith("\\")) {
            tempDir = tempDir+"/";
          }
        }
        if (s.startsWith ("AnzStuf")) {
          // s is overwritten by the value, so the later startsWith checks in this pass test the
          // value, not the key.
          s = (String)inparams.get("AnzStuf");
          if (s.length() > 0) anzStuf = Integer.parseInt(s);
        }
        if (s.startsWith ("AnzImag")) {
          s = (String)inparams.get("AnzImag");
          if (s.length() > 0) anzImag = Integer.parseInt(s);
        }
        if (s.startsWith ("MixUpImages")) {
          if (((String)inparams.get(s)).toLowerCase().equals("false")) mixImages = false;
          else mixImages = true;
        }
        if (s.startsWith ("Alpha")) {
          s = (String)inparams.get("Alpha");
          if (s.length() > 0) alfVal = Double.parseDouble(s);
        }
      }
    }

    ind = 0;
    for (ind1 = 0; ind1 < imaFilnam.length; ind1++) {
      if (imaFilnam[ind1] != null) ind++;
    }
    String[] s1 = new String[ind];
    ind = 0;
    for (ind1 = 0; ind1 < imaFilnam.length; ind1++) {
      if (imaFilnam[ind1] != null) s1[ind++] = imaFilnam[ind1];
    }
    imaFilnam = s1;
  } //readParameters

  /**
   * Read the parameters from an ASCII file.
   * @param loadfrom - the filename to ready the parameters from
   * @return a Properties containing the parameters, or <tt>null</tt> if the file couldn't be
   * found. If a read error occurs, it is logged and the parameters read so far are returned.
   */
  private Properties readParameterFile(String loadfrom) {
    Properties properties = new Properties();
    InputStream in;

    try {
      FileInputStream fin = new FileInputStream(loadfrom);
      in = new BufferedInputStream(fin);
      properties.load(in);
    } catch (FileNotFoundException e) {
      System.err.println("Could not load the argument file "+loadfrom);
      return null;
    } catch (IOException e) {
      System.err.println("An error ocurred while reading from "+loadfrom);
      return properties;
    }
    try{
      in.close();
    } catch (IOException e){
      System.out.println("[WARNING] Could not close the argument file"+loadfrom+" after reading");
    }
    return properties;
  } //readParameterFile

  /**
   * Write the parameters to an ASCII file.
   * @param properties - the values to write
   * @param writeto - the filename to write to
   */
  private void writeParameters(Properties properties, String writeto) {
    OutputStream out;
    FileOutputStream fout;
    try {
      fout = new FileOutputStream(writeto);
      out = new BufferedOutputStream(fout);
      properties.store(out, "xImaMultiMatchJ2Klist evaluation");
    } catch (IOException e) {
      System.err.println("An error ocurred while writing to "+writeto);
      System.exit(1);
      return;
    }
    try{
      out.close();
    } catch (IOException e) {
      System.out.println("[WARNING] Could not close the argument file"+writeto+" after writing");
    }
  } //writeParameterFile


  /////////////////////////////////////////////////////////////
  // finale
  /////////////////////////////////////////////////////////////
  /**
   * Deletes the momentary image files
   */
  protected void finalize() {
    //reset the alpha setting
    if (alfFil.length() > 0) new xProps(alfFil).setDouProp("alfa",-1.);
    else xEnv.setRegistry ("", "HKEY_CURRENT_USER\\Environment",
                           "ALFA", "-1.");
    if (filnam1.length() > 0 && filnam1.indexOf(tempDir.replace('\\','/')) < 0)
      (new File(filnam1)).delete();
    if (filnam2.length() > 0 && filnam2.indexOf(tempDir.replace('\\','/')) < 0)
      (new File(filnam2)).delete();
  }


  /////////////////////////////////////////////////////////////
  // innere class
  /////////////////////////////////////////////////////////////
  private class xImageFilter implements FileFilter {
    private String filVorlauf;

    public xImageFilter() {
      filVorlauf = "";
    }

    public xImageFilter(String filVorlauf) {
      this.filVorlauf = filVorlauf;
    }

    /** @return true if files ending on .ppm (starting
        with \b xImageFilter.filVorlauf ) */
    public boolean accept(File f) {
      String s = f.getAbsolutePath();
      // The name is cut only at backslashes, so with '/' separators the prefix test compares
      // against the full path.
      s = s.substring(s.lastIndexOf("\\")+1);

      if (filVorlauf.length() > 0) {
        return s.startsWith(filVorlauf) && s.endsWith(".ppm") ? true : false;
      } else {
        return s.endsWith(".ppm") ? true : false;
      }
    } //end accept

  } //end xImageFilter

  /////////////////////////////////////////////////////////////////////////////
  // inner class
  /////////////////////////////////////////////////////////////////////////////
  static class xSliderButtonPanel extends JFrame{
    final xImaMultiMatchJ2Klist outer;
    JSlider jReductSlider;
    private JLabel jLeftLabel, jRightLabel, jInstructLabel1a, jInstructLabel1b;
    private JLabel jInstructLabel2;
    private JButton jSaveExitButton, jExitButton, jContinueButton;
    private JPanel jReductPanel, jLabelPanel, jInstructPanel1;
    private JPanel jInstructPanel2, jButtonPanel;
    double oldreduct;

    private xSliderButtonPanel(xImaMultiMatchJ2Klist outer) {
      this.outer = outer;
    }

    public void initComponents() {
      oldreduct = -1.;

      // The value range 0..SLIDRES matches the scaling in fkt, and it starts at the midpoint,
      // meaning no change.
      jReductSlider = new JSlider (SwingConstants.HORIZONTAL, 0, SLIDRES, SLIDRES/2);
      jRightLabel = new JLabel ("K3K "+outer.minJ2KBitRate);
      jLeftLabel = new JLabel ("JP2 "+outer.minJ2KBitRate);
      jInstructLabel1a = new JLabel();
      jInstructLabel1b = new JLabel();
      jInstructLabel2 = new JLabel();
      jExitButton = new JButton ("Exit");
      jSaveExitButton = new JButton ("Save and Exit");
      jContinueButton = new JButton ("Ok, continue");
      jReductPanel = new JPanel (new GridLayout(1,1));
      jLabelPanel = new JPanel (new GridLayout(1,2));
      FlowLayout fl = new FlowLayout();
      fl.setHgap(300);
      jInstructPanel1 = new JPanel (fl);
      jInstructPanel2 = new JPanel (new FlowLayout());
      jButtonPanel = new JPanel (new FlowLayout());

      jReductSlider.setSize (new Dimension(550,30));
      jReductSlider.setMajorTickSpacing(SLIDRES/10);
      jReductSlider.setMinorTickSpacing(SLIDRES/100);
      jReductSlider.setPaintTicks(true);
      jReductSlider.setVisible(true);

      jRightLabel.setSize (new Dimension(200, 30));
      jRightLabel.setVisible(true);
      jLeftLabel.setSize (new Dimension(200, 30));
      jLeftLabel.setVisible(true);
      jInstructLabel1a.setSize (new Dimension(200,30));
      jInstructLabel1a.setText ("Image "+outer.imaInd+", Test "+outer.testInd);
      jInstructLabel1a.setVisible(true);
      jInstructLabel1b.setSize (new Dimension(200,30));
      jInstructLabel1b.setVisible(true);
      jInstructLabel2.setSize (new Dimension(200,30));
      jInstructLabel2.setText ("<== decrease"+
                               "                        quality of right image"+
                               "                        enhance ==>");
      jInstructLabel2.setVisible(true);
      jExitButton.setSize (new Dimension(50,30));
      jExitButton.setVisible(true);
      jSaveExitButton.setSize (new Dimension(50,30));
      jSaveExitButton.setVisible(true);
      jContinueButton.setSize (new Dimension(50,30));
      jContinueButton.setVisible(true);
      int w = 1500;
      if (w > (int)outer.screenSize.getWidth()) w = (int)outer.screenSize.getWidth();
      setSize (new Dimension(w, 250));
      getContentPane().setLayout (new GridLayout (5,1));
      setTitle("compression rate adjustment");

      jReductPanel.add(jReductSlider);
      jLabelPanel.add(jLeftLabel);
      jLabelPanel.add(jRightLabel);
      jInstructPanel1.add (jInstructLabel1a);
      jInstructPanel1.add (jInstructLabel1b);
      jInstructPanel2.add (jInstructLabel2);
      jButtonPanel.add (jExitButton);
      jButtonPanel.add (jSaveExitButton);
      jButtonPanel.add (jContinueButton);

      getContentPane().add (jInstructPanel1);
      getContentPane().add (jInstructPanel2);
      getContentPane().add (jReductPanel);
      getContentPane().add (jLabelPanel);
      getContentPane().add (jButtonPanel);

      addWindowListener (new XImaMultiMatchJ2KlistSliderPanelWindowListener(this));
      jExitButton.addActionListener (new XImaMultiMatchJ2KlistExitButtonListener(this));
      jSaveExitButton.addActionListener (new XImaMultiMatchJ2KlistSaveExitButtonListener(this));
      jContinueButton.addActionListener (new XImaMultiMatchJ2KlistContinueButtonListener(this));
      jReductSlider.addMouseListener (new XImaMultiMatchJ2KlistSliderMouseListener(this));
      jReductSlider.addChangeListener (new XImaMultiMatchJ2KlistSliderChangeListener(this));
    } //initComponents

    public void setReductSliderValue (int val) {
      jReductSlider.setValue(val);
      oldreduct = (double)val;
    }

    public void setRateLabels() {
      String vor = "Image "+outer.imaInd+", Test "+outer.testInd;
      if (outer.testInd == 0) {
        jInstructLabel1b.setText ("Increase quality of right image ONLY up to the limit you are no more able"+
                                  " to distinguish the two images!");
        jLeftLabel.setText ("Original Image");
        String s = "J2K "+dou2str (fkt (jReductSlider.getValue(),
                                        outer.maxJ2KBitPercRate,
                                        outer.minAllowedJ2KBitRate,
                                        outer.maxJ2KBitRate,
                                        outer.anzImag),8);
        jRightLabel.setText(s);
      } else if (outer.testInd == 1) {
        jInstructLabel1b.setText ("Increase quality of right image until both images have more or less the same"+
                                  " quality (which is bad here)!");
        String s = "J2K "+dou2str(
                     fkt(jReductSlider.getValue(),
                         outer.minJ2KBitPercRate,
                         outer.minAllowedJ2KBitRate,
                         outer.maxJ2KBitRate,
                         outer.anzImag),8);
        jRightLabel.setText (s);
        s = "JPG "+dou2str(outer.crate2,8);
        jLeftLabel.setText (s);
      } else if (outer.testInd == outer.anzStuf+1) {
        jInstructLabel1b.setText ("Increase quality of right image ONLY up to the limit you are no more able"+
                                  " to distinguish the two images!");
        jLeftLabel.setText ("Original Image");
        String s = "J3K "+dou2str (fkt (jReductSlider.getValue(),
                                        outer.crate2,
                                        outer.minAllowedJ2KBitRate,
                                        outer.maxJ2KBitRate,
                                        outer.anzImag),8);
        jRightLabel.setText(s);
      } else {
        jInstructLabel1b.setText ("Increase quality of right image until both images have more or less the same"+
                                  " quality!");
        if (outer.j2kAtLeft) {
          String s = "J?K "+dou2str(outer.crates1[outer.testInd],8);
          jLeftLabel.setText (s); //JP2 image -> labels
          s = "J?K "+dou2str(fkt (jReductSlider.getValue(),
                                    outer.crate2,
                                    outer.minAllowedJ2KBitRate,
                                    outer.maxJ2KBitRate,
                                    outer.anzImag),8);
          jRightLabel.setText(s);
        } else {
          String s = "J?K "+dou2str(outer.crate2,8);
          jLeftLabel.setText (s);
          s = "J?K "+dou2str(
                     fkt(jReductSlider.getValue(),
                         outer.crates1[outer.testInd],
                         outer.minAllowedJ2KBitRate,
                         outer.maxJ2KBitRate,
                         outer.anzImag),8);
          jRightLabel.setText (s);
        }
      } // right test
      jInstructLabel1a.setText (vor);
    }

  } //end xSliderButtonPanel

  public static void main(String args[]) {
    boolean b = false;
    int anz = 0;
    double alfa = -1.;
    String pfileMain = "", resultDirMain = "";
    // Running with no arguments or with -u prints the usage text and exits.
    if (args.length == 0 || args.length > 0 && args[0].equals("-u")) {
      System.out.println("parameters:");
      System.out.println("-p  <path to parameter file>");
      System.out.println("-r  <path to result directory>");
      System.out.println("-a  <alfa value>");
      System.out.println("-t  make temporary files");
      System.exit(0);
    }
    pfileMain = xUtil.getParam(args,"-p");
    resultDirMain = xUtil.getParam(args,"-r");
    if (xUtil.getParam(args,"-a") != null)
      alfa = Double.parseDouble(xUtil.getParam(args,"-a"));
    if (xUtil.getParam(args,"-t") != null) {
      b = true;
      if (xUtil.getParam(args,"-t").length() > 0)
        anz = Integer.parseInt(xUtil.getParam(args,"-t"));
    }

    new xImaMultiMatchJ2Klist(pfileMain,resultDirMain,alfa, b).runTests(args);
  }

}
