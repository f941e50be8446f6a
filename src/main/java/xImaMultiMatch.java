/*
 * Runs an interactive image-quality matching session: for each listed image it writes JPEG 2000
 * and JPEG versions at chosen rates through an external converter, shows two versions side by side
 * in viewers, and lets a user move a slider until they look alike. The current image index, stage
 * index, rate arrays, working file names and a Properties result set live in fields shared by
 * make1Test, adjustCmpRate and nextCompression, and the slider panel reads them back through its
 * match reference to fill its labels. runTests must run first: it reads the parameter file, asks
 * for the user's name or resumes an earlier result file, builds the panel and shows the first
 * stage. Each accepted stage is stored under a "Test_" key and the whole result set is rewritten
 * to a text file, from which readResults can later resume.
 */
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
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

import xjava.display.xViewer;
import xjava.imagegrabber.xImageConverter;
import xjava.printf.xFormat;
import xjava.printf.xParam;

public class xImaMultiMatch extends xViewer  {
   
   /**
    * Screen size, read once; used to place the viewers and the slider panel and to cap the panel
    * width.
    */
   private Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
   
      // JPEG 2000 parameters
   private double maxJ2KBitRate = 12.0;   // maximum bitrate of original image in JPEG 2000 representation (is recaluclated for each picture)
   /**
    * Set to minAllowedJ2KBitRate once the search in make1Test ends, or restored from the stored
    * "LoJ2K" entry by readResults.
    */
   private double minJ2KBitRate = 0.0;    // minimum bit rate of JPEG 2000 image after reduct (is recaluclated for each picture)
   /**
    * Filled by calcCmpRates as original file size divided by converted file size, so a 1 000
    * 000-byte original and a 100 000-byte JPEG give 10.0.
    */
   private double maxJPGCmpTecRate;       // compression rate of JPEG original image in JPEG representation w.r.t. to original image
   /**
    * Same ratio as the JPEG one, but for the JPEG 2000 file written at rate 100.0 in stage 0.
    */
   private double maxJ2KCmpTecRate;       // compression rate of original image in JPEG2000 representation w.r.t. to original image
   /**
    * Comes from the "MinBitRate" parameter; with 0.0 the search in make1Test starts at 0.001 bit
    * per pixel.
    */
   private double minMinAllowedJ2KBitRate = 0.0;// a minimum bit rate for the JPEG2000 representation, used to initialised minAllowedJ2KBitRate
   /**
    * Lowest rate at which the converter produced a JPEG 2000 file for the current image; lower
    * bound of every JPEG 2000 slider mapping.
    */
   private double minAllowedJ2KBitRate = 0.0;  // minimum allowed bit rate for the currently processed JPEG2000 representation (is recalculated)
   /**
    * JPEG 2000 rate the user settles on in stage 1; lower end of the logarithmic rate spread.
    * Reset to 0.0 at each stage 0.
    */
   private double minJ2KBitPercRate;      // compression rate of minimum JPEG2000 image in JPEG representation w.r.t. to original image
   /**
    * JPEG 2000 rate the user settles on in stage 0; upper end of the rate spread. Starts at the
    * found minimum rate.
    */
   private double maxJ2KBitPercRate;
   /**
    * Set from "MixUpImages"; any value but "false" keeps shuffling on.
    */
   private boolean mixImages = true;
   /**
    * Set from "FullDisp"; only the text "true" (any case) turns it on.
    */
   private boolean viewFullDisp = false;

      // general program parameters
   private String parafil = "";           // name of configuration file
   /**
    * After readParameters this holds only non-null entries, in parameter order, then possibly
    * shuffled; the order is saved as "Image###" keys.
    */
   private String[] imaFilnam;            // name of images to be compared  
   /**
    * Name returned by convImag for the JPEG 2000 file; make1Test switches its slashes to
    * backslashes before deriving the ppm name.
    */
   private String filnam1;                // name of current JPEG2000 representation
   /**
    * Bare ppm file name in the working directory, used because the viewer shows the JPEG 2000
    * image through it.
    */
   private String pfilnam1;
   private String filnam2;                // name of current JPEG representation
   /**
    * Stage count from "AnzStuf"; stages 0 to anzStuf run for each image.
    */
   private int anzStuf;                   // number of compression stufen
   /**
    * anzStuf + 1 rates built by initCompressionRates; stages 2 to anzStuf - 1 show
    * crates1[testInd] on the left.
    */
   private double[] crates1;              // compression rates within compression stufen of JPEG2000 pictures (is recalculated for each picture)
   /**
    * JPEG quality passed as "-quality" to the converter, kept within 0.0 to 1.0 by fkt and reset
    * to 0.0 for each new image.
    */
   private double crate2;                 // compression rates within compression stufen of JPEG pictures (is recalculated for each picture)
   private Properties inparams;           // parameters from parameter file
   /**
    * Bare file name; resultDir is put in front of it on every write.
    */
   private String outFilnam = "";         // name of result file (if specified or generated)
   /**
    * Set when the result-directory argument names an existing file; a non-empty value skips the
    * name prompts and resumes that file.
    */
   private String oldOutFilnam = "";      // name of already written results 
   /**
    * Ends with a slash whenever it is non-empty, so names can be appended directly.
    */
   private String resultDir = "";         // specification of result output directory
   /**
    * Every stored key and value; rewritten in full to the result file after each stage.
    */
   private Properties result = new Properties(); // results to explicitly to be written
   /**
    * Stage 0 compares original and JPEG 2000, stage 1 JPEG and minimum JPEG 2000, stage anzStuf
    * original and JPEG, the stages between JPEG 2000 and JPEG.
    */
   private int testInd = 0;               // current test id
   /**
    * Index into imaFilnam; the program exits once it passes the last image.
    */
   private int imaInd = 0;                 // current image id

   /**
    * Created on the first stage 0 and reused for each later image.
    */
   private xViewer oriviewer;             // viewer for the original image       
   /**
    * Right-hand comparison viewer; the frame of this object itself.
    */
   private xViewer viewer = this;         // viewer for the converted images
   /**
    * Holds the slider and buttons; built in runTests after the parameters are read.
    */
   private xSliderButtonPanel reductSlider;         // slider to adjust compression rates
   
   
   
   /**
    * Slider range is 0 to SLIDRES, and its midpoint 500 maps to the current rate in fkt.
    */
   private static final int SLIDRES = 1000;
   /**
    * Clicks seen by xMouseListener within this many milliseconds after lastupdate are ignored.
    */
   private static final int EXTRATIME = 1000; // ms
   /**
    * Time in milliseconds of the last click handled by xMouseListener.
    */
   long lastupdate;
   
   /**
    * Takes an optional parameter file path and an optional result directory or result file path.
    */
   public static void main(String args[]) {
      String pfilnam = ""; // parameter file name
      String rdir = ""; // result directory 
      xImaMultiMatch as;
      
      // "-u" as the first argument prints usage and exits before anything is opened.
      if ((args.length > 0) && args[0].equals("-u")) {
         System.out.println("parameters:");
         System.out.println("1. path to parameter file");
         System.out.println("2. path to result directory");
         System.exit(0);
      }
      if (args.length > 0)
         pfilnam = args[0];
      if (args.length > 1)
         rdir = args[1];

      // A result directory is used only when a parameter file is also given.
      if ((pfilnam.length() > 0) && (rdir.length() > 0))
         as = new xImaMultiMatch(pfilnam, rdir);
      else if (pfilnam.length() > 0)
         as = new xImaMultiMatch(pfilnam);
      else
         as = new xImaMultiMatch();
      // The args array is passed on but runTests reads its settings from the fields set by the
      // constructor.
      as.runTests(args);
   }

   public xImaMultiMatch() {
      this.initialize("", "");
   }

   public xImaMultiMatch(String pfilnam) {
      this.initialize(pfilnam, "");
   }

   public xImaMultiMatch(String pfilnam, String rdir) {
      this.initialize(pfilnam, rdir);
   }
   
   /**
    * Stores the parameter file name and normalises the result path: an existing file means resume
    * it, an existing directory gets a trailing slash, anything else throws
    * IllegalArgumentException.
    */
   public void initialize(String pfilnam, String rdir) {
      // At JVM exit the hook calls finalize, which deletes the working image files named by
      // filnam1, pfilnam1 and filnam2.
      Runtime.getRuntime().addShutdownHook(new Thread(this::finalize));
      File fil;
      if (pfilnam.length() > 0)
         parafil = pfilnam;
      if (rdir.length() > 0) {
         // Backslashes become slashes so the single lastIndexOf('/') below finds the directory
         // part on any system.
         resultDir = rdir.replace('\\', '/');
         fil = new File(resultDir);
         // Example: "C:\res\old.txt" becomes oldOutFilnam "C:/res/old.txt" and resultDir
         // "C:/res/".
         if (fil.isFile() && fil.exists()) {
            oldOutFilnam = resultDir;
            if (resultDir.lastIndexOf('/') >= 0)
               resultDir = resultDir.substring(0, resultDir.lastIndexOf('/') + 1);
         }
         else if (fil.isDirectory() && fil.exists()) {
            if (!resultDir.endsWith("/"))
               resultDir = resultDir + "/";
         }
         else
            throw new IllegalArgumentException("wrong directory name '" + resultDir + "'");
      }
   }
         
   
   // start tests
   public void runTests(String args[]) {
      // Console reader for the name prompts and the resume question.
      BufferedReader ein = new BufferedReader(new InputStreamReader(System.in));
      String fnam = "";
      String anam = "";      
      // Must come first: imaFilnam, anzStuf and flags come from the parameter file, and a
      // "ResultDir" entry there replaces the directory set by the constructor.
      readParameters(parafil);
      // A result file given on the command line skips the prompts and the search below.
      String nam = oldOutFilnam;
      if (nam.length() == 0) {
         // Repeats until at least three characters are entered, because the file name prefix takes
         // the first three; input is lower-cased, then its first letter is capitalised, so "
         // SMITH " becomes "Smith".
         while (fnam.length() < 3) {
            System.out.print("Enter your family name: "); 
            try { 
               fnam = ein.readLine().toLowerCase().trim(); 
               if (fnam.length() >= 3)
                  fnam = fnam.substring(0,1).toUpperCase() + fnam.substring(1);
            } 
            catch (IOException e) { }
            // Stored on every pass, so the last accepted name ends up in the result set.
            result.setProperty("FamilyName", fnam);
         }
         while (anam.length() < 3) {
            System.out.print("Enter your first name:  "); 
            try { 
               anam = ein.readLine().toLowerCase().trim(); 
               if (anam.length() >= 3)
                  anam = anam.substring(0,1).toUpperCase() + anam.substring(1);
            } 
            catch (IOException e) { }
            result.setProperty("FirstName", anam);
         }

         // Prefix of this user's result files, for example "Smi" + "Joh" = "SmiJoh".
         String cmpnam = fnam.substring(0,3) + anam.substring(0,3);
         boolean found = false;
         // Files are named prefix + DDMMYY + "d" + counter + ".txt"; the search key rearranges
         // this to YYMMDD + "d" + first counter digit so plain string order puts the newest last.
         // This starting key is below any real one.
         String latest = "000000d0";
         nam = "";
         File rdirf = new File(resultDir.length() > 0 ? resultDir : ".");
         File[] rdilst = rdirf.listFiles();
         for (int i = 0; i < rdilst.length; ++i) {
            if (rdilst[i].isFile()) {
               String ab = rdilst[i].getAbsolutePath();
               ab = ab.replace('\\', '/'); 
               ab = ab.substring(ab.lastIndexOf("/") + 1);
               // Needs a 'd' at position 12, which matches the layout written by createFilnam.
               if (ab.startsWith(cmpnam) &&
                   ab.substring(12, 13).equals("d") && 
                   ab.endsWith(".txt")) {
                  // Example: "SmiJohDDMMYYd2.txt" gives the key "YYMMDDd2"; a larger key replaces
                  // the current pick.
                  String newest = ab.substring(10, 12) + ab.substring(8, 10) 
                     + ab.substring(6, 8) + ab.substring(12, 14);
                  if (latest.compareTo(newest) < 0) {
                     latest = newest;
                     nam = ab;
                     found = true;
                  }
               }
            }
         }
         if (found) {
            // Only an answer of exactly "y" resumes the file; anything else starts a new one.
            System.out.print("Take " + nam + "?[y/n]  "); 
            String ch12 = "";
            try { 
               ch12 = ein.readLine().toLowerCase().trim(); 
            } 
            catch (IOException e) { }
            if (ch12.equals("y")) {
               nam = resultDir + nam;
               System.out.println("Take " + nam);
            }
            else 
               nam = "";
         }
      }
      // New session: stage 0 of the first image, a fresh result file name, and a shuffled image
      // order when enabled.
      if (nam.length() == 0) {
         testInd = 0;
         Date datum = new Date(System.currentTimeMillis());
         result.setProperty("Date", datum.toString());
         // Name uses today's date and the first free counter in resultDir.
         outFilnam = createFilnam(fnam, anam, datum, resultDir);
         if (mixImages)
            imaFilnam = mixUpImages(imaFilnam);
      }
      else {
         // Restores the image order, indices and rates from the old file and keeps its keys in the
         // result set.
         result = readResults(nam);
         String fn = result.getProperty("FamilyName");
         String vn = result.getProperty("FirstName");
         Date datum = new Date(System.currentTimeMillis());
         result.setProperty("Date", datum.toString());
         // Resumed results go to a new file named from the stored names, so the old file stays as
         // it was.
         outFilnam = createFilnam(fn, vn, datum, resultDir); 
      }

      // Saving the order lets readResults rebuild a shuffled list exactly.
      for (int j = 0; j < imaFilnam.length; ++j)
         result.setProperty("Image" + int2str(j,3), imaFilnam[j]);

      // open window to control the sliders 
      reductSlider = new xSliderButtonPanel(this);
      // Must follow readParameters, since the panel's left label reads minJ2KBitRate when built.
      reductSlider.initComponents();
      
      // Shows the first stage; later stages are reached through nextCompression.
      make1Test();
   } // end runTests
 

  // make one particular test
   public void make1Test() {


      // Each new image starts by showing the original alone in the second viewer at the
      // bottom-left of the screen.
      if (testInd == 0) { // test 0: use given image parameters
                          //         to generate jpeg2000 and jpeg images           
         System.out.println("Image " + imaInd + ": " + imaFilnam[imaInd]);

         if (oriviewer == null)
            oriviewer = new xViewer(false);
         String args[] = new String[1];
         args[0] = imaFilnam[imaInd];
         oriviewer.loadAndDisplay(args);
         oriviewer.setLocation(0, (int) (screenSize.getHeight()-oriviewer.getHeight()));

         // Clearing this lets the stage 1 slider mapping start from zero, so it is clamped up to
         // the allowed minimum.
         minJ2KBitPercRate = 0.0;
      }

      // mark the first and the last test with a red slider
      if ((testInd == 0) || (testInd == anzStuf))
         reductSlider.jReductSlider.setBackground(new Color(1.0f, 0.0f, 0.0f));// Color.RED);
      else
         reductSlider.jReductSlider.setBackground(new Color(1.0f, 1.0f, 1.0f));// Color.WHITE);

      
      // init measure and compression rates
      if (testInd == 0) {
         // Three-digit image index used in result keys, so image 2 gives "002".
         String imaInd_s = xImaMultiMatch.int2str(imaInd, 3);
         // calculate maximum jp2 image compression (based on the original image file length);
         try {
            // Pixel count is taken from the decoded image; bits per pixel = 8 × file bytes /
            // pixels, so a 120 000-byte file for 400 × 300 pixels gives 8.0.
            RenderedOp op = JAI.create("fileload", imaFilnam[imaInd]);
            filnam1 = convImag(imaFilnam[imaInd], "jp2", 100.0);
            // If the image cannot be read, the exception is swallowed and the previous
            // maxJ2KBitRate (12.0 at start) stays in use.
            maxJ2KBitRate = (8.0 * (new File(filnam1).length())) / (op.getWidth()*op.getHeight());
         }
         catch (IllegalArgumentException e) { // this image seems not to be readable
         }
         // JPEG at quality 1.0 is the reference for maxJPGCmpTecRate.
         filnam2 = convImag(imaFilnam[imaInd], "jpg", 1.0);
         // Ratios are original size over each converted size, used for the stage 0 "DEF" record.
         double[] rates = calcCmpRates(imaFilnam[imaInd], filnam1, filnam2);
         maxJ2KCmpTecRate = rates[0];
         maxJPGCmpTecRate = rates[1];

         // find minimum bitrate that the jp2 converter is able to produce
         minAllowedJ2KBitRate = minMinAllowedJ2KBitRate;
         filnam1 = convImag(imaFilnam[imaInd], "jp2", minAllowedJ2KBitRate);
         // convImag returns null when the converter rejects the rate, so the rate is raised by a
         // factor of 1.5 until conversion succeeds. A start of 0.0 (no MinBitRate), which cannot
         // grow by a factor, goes on from 0.001 bit per pixel.
         while (filnam1 == null) {
            minAllowedJ2KBitRate = (minAllowedJ2KBitRate > 0.0) ? 1.5 * minAllowedJ2KBitRate : 0.001;
            filnam1 = convImag(imaFilnam[imaInd], "jp2", minAllowedJ2KBitRate);
            System.out.println(minAllowedJ2KBitRate);
         }
         // The found rate is recorded as "LoJ2K###" and becomes the starting value of the stage 0
         // slider mapping.
         minJ2KBitRate = minAllowedJ2KBitRate;
         result.setProperty("LoJ2K" + imaInd_s, "" + minJ2KBitRate);
         maxJ2KBitPercRate = minJ2KBitRate;
      }
      else { // for each test "n" make a jpeg2000 and a jpeg image with rate crates1[n]
         // Stage 1 starts with the JPEG 2000 image at the lowest rate the converter accepts and
         // the JPEG at crate2, which is 0.0 for a new image.
         if (testInd == 1) {
            filnam1 = convImag(imaFilnam[imaInd], "jp2", minAllowedJ2KBitRate);
            filnam2 = convImag(imaFilnam[imaInd], "jpg",  crate2);
            // With the slider at 500 this is about minJ2KBitPercRate, which is 0.0 here, so fkt
            // clamps it to minAllowedJ2KBitRate; with 0.0, 0.05 and 8.0 the result is 0.05.
            minJ2KBitPercRate = fkt(reductSlider.jReductSlider.getValue(), minJ2KBitPercRate, minAllowedJ2KBitRate, maxJ2KBitRate);
         }
         else {
            // Middle stages take the fixed JPEG 2000 rate from the logarithmic spread; only the
            // JPEG quality is adjusted.
            filnam1 = convImag(imaFilnam[imaInd], "jp2", crates1[testInd]);
            filnam2 = convImag(imaFilnam[imaInd], "jpg",  crate2);
         }   // end else
      }  // end else
      // Labels must be set after the rates above, since they show fkt of the current values.
      reductSlider.setRateLabels();
         
      // convert to ppm format to read it with java functions
      filnam1 = filnam1.replace('/', '\\');
      // Working ppm name is the bare JPEG 2000 file name with ".jp2" replaced, so "cat1.jp2"
      // becomes "cat1.ppm" in the working directory.
      pfilnam1 = filnam1.substring(filnam1.lastIndexOf("\\") + 1);
      pfilnam1 = pfilnam1.substring(0, pfilnam1.indexOf(".jp2")) + ".ppm";
      String[] cargs = new String[4];
      cargs[0] = "-i";
      cargs[1] = filnam1;
      cargs[2] = "-o"; 
      cargs[3] = pfilnam1;
      // A failed ppm conversion ends the program, because every stage needs that file.
      try { new xImageConverter(cargs); }
      catch (Exception e) { System.out.println("cant convert " + filnam1 + " to " + pfilnam1); System.exit(0); }

      // The first entry is shown on the left and the second on the right, matching the panel
      // labels: the right image is the one the slider changes.
      String[] vargs = new String[2];
      if (testInd == 0) {
         vargs[0] = imaFilnam[imaInd];
         vargs[1] = pfilnam1;
      }
      else if (testInd == 1) {
         vargs[0] = filnam2;
         vargs[1] = pfilnam1;
      }
      else if (testInd == anzStuf) {
         vargs[0] = imaFilnam[imaInd];
         vargs[1] = filnam2;
      }
      else {
         vargs[0] = pfilnam1;
         vargs[1] = filnam2;
      }
      
         // option from parameter file
      if (viewFullDisp) {
         // Full display is only ever switched on here, never off.
         viewer.setFullDisp(true);
      }
      viewer.loadAndDisplay(vargs);
      // Viewer is centred at the top of the screen, and the slider panel sits centred right below
      // it.
      viewer.setLocation((int) ((screenSize.getWidth()/2.0) - (viewer.getWidth()/2)),0);
      reductSlider.setLocation((int) ((screenSize.getWidth()/2.0) - (reductSlider.getWidth()/2)), viewer.getHeight());
      // Midpoint means "no change", so each adjustment is relative to the current rate.
      reductSlider.setReductSliderValue(500);
      reductSlider.setVisible(true);
      System.out.println("Test ID " + testInd + ", Proceed...");
      viewer.setTitle("Proceed...");
   }

   /**
    * Maps the slider position to a new rate around the current one with fkt, rewrites the right
    * image and shows the pair again; each stage adjusts a different rate, so the branches mirror
    * those in make1Test.
    */
   public void adjustCmpRate() {
      String[] args = new String[2];
      this.switchCursor(true);
      if (testInd == 0) { // adjustment of original jp2 image
         maxJ2KBitPercRate = fkt(reductSlider.jReductSlider.getValue(), maxJ2KBitPercRate, minAllowedJ2KBitRate, maxJ2KBitRate);
         // The return value is not kept: convImag always derives the same output name from the
         // image name, so filnam1 still names the file just written.
         convImag(imaFilnam[imaInd], "jp2", maxJ2KBitPercRate);
         args[0] = imaFilnam[imaInd];
         args[1] = filnam1;
      }
      else if (testInd == 1) { // adjustment of minimum jp2 image
         minJ2KBitPercRate = fkt(reductSlider.jReductSlider.getValue(), minJ2KBitPercRate, minAllowedJ2KBitRate, maxJ2KBitRate);
         convImag(imaFilnam[imaInd], "jp2", minJ2KBitPercRate);
         args[0] = filnam2;
         args[1] = filnam1;
      } 
      else if (testInd == anzStuf) { // adjustment of original jpg image
         // Example: slider at 750 with crate2 0.2 gives x ≈ 0.5015, x⁴ ≈ 0.063, so crate2 becomes
         // 0.2 + 0.063 × 0.8 ≈ 0.25.
         crate2 = fkt(reductSlider.jReductSlider.getValue(), crate2, 0.0, 1.0);
         filnam2 = convImag(imaFilnam[imaInd], "jpg", crate2);
         args[0] = imaFilnam[imaInd];
         args[1] = filnam2;
      }
      else { // adjustment of jpeg
         crate2 = fkt(reductSlider.jReductSlider.getValue(), crate2, 0.0, 1.0);
         filnam2 = convImag(imaFilnam[imaInd], "jpg", crate2);
         args[0] = pfilnam1;
         args[1] = filnam2;
      }

         // option from parameter file
      if (viewFullDisp) {
         viewer.setFullDisp(true);
      }
      // The same file names are loaded again, so the viewer shows the files just rewritten.
      viewer.loadAndDisplay(args);
      // reset slider
      reductSlider.setReductSliderValue(500);
      this.switchCursor(false);
      viewer.setTitle("Ajust compression factor...");
   }

   
   
  // record image comparison and move to next compression ratio
   public void nextCompression(boolean saveButtonPressed) { // 
      // Leaving stage 1 normally stores the lower JPEG 2000 bound and builds the rate spread from
      // the two rates the user chose.
      if ((testInd == 1) && !saveButtonPressed) {
         result.setProperty("LoJ2K" + int2str(imaInd,3), "" + minJ2KBitRate);
         initCompressionRates(anzStuf, minJ2KBitPercRate, maxJ2KBitPercRate);
      }
      // With the save button, the busy cursor, the next display and the cursor reset are all
      // skipped; only the record and the index advance happen.
      if (!saveButtonPressed)
         this.switchCursor(true);
      double[] rates;
      // Stage 0 writes two records: "DEF" with the reference rates and size ratios, and "TIF" with
      // the chosen JPEG 2000 rate and -1.0 in the JPEG field.
      if (testInd == 0) {
         rates = calcCmpRates(imaFilnam[imaInd], filnam1, imaFilnam[imaInd]);
         System.out.println("J2K, JPG: " + maxJ2KBitRate  + ", " + 1.0);
         System.out.println("          " + maxJ2KCmpTecRate + ", " + maxJPGCmpTecRate);
         // Every record is four 20-character numbers joined by "/": JPEG 2000 rate, JPEG rate,
         // then the two size ratios, which readResults parses by position.
         result.setProperty("Test_" + int2str(imaInd,3) + "_" + "DEF", 
                                                    dou2str(maxJ2KBitRate, 20) + "/" + dou2str(1.0, 20) + "/"
                                                    + dou2str(maxJ2KCmpTecRate, 20) + "/" + dou2str(maxJPGCmpTecRate, 20));
         rates = calcCmpRates(imaFilnam[imaInd], filnam1, imaFilnam[imaInd]);
         System.out.println("J2K, TIF: " + maxJ2KBitPercRate + ", " + -1.0);
         System.out.println("          " + rates[0] + ", " + rates[1]);
         result.setProperty("Test_" + int2str(imaInd,3) + "_" + "TIF",
                            dou2str(maxJ2KBitPercRate, 20) + "/" + dou2str(-1.0, 20) + "/"
                 + dou2str(rates[0], 20) + "/" + dou2str(rates[1], 20));
      }
      else if (testInd == 1) {
            // create new jp2 rates between computed mininum and original image
         initCompressionRates(anzStuf, minJ2KBitPercRate, maxJ2KBitPercRate);
         rates = calcCmpRates(imaFilnam[imaInd], filnam1, filnam2);
         System.out.println("J2K, JPG: " + minJ2KBitPercRate + ", " + 0.0);
         System.out.println("          " + rates[0] + ", " + rates[1]);
         // Stage 1 is stored as stage "000", so keys run one below testInd; readResults adds the
         // one back.
         result.setProperty("Test_" + int2str(imaInd,3) + "_" + "000",
                            dou2str(minJ2KBitPercRate, 20) + "/" + dou2str(0.0, 20) + "/"
                            + dou2str(rates[0], 20) + "/" + dou2str(rates[1], 20));
      }
      else {
         rates = calcCmpRates(imaFilnam[imaInd], filnam1, filnam2);
         System.out.println("J2K, JPG: " + crates1[testInd] + ", " + crate2);
         System.out.println("          " + rates[0] + ", " + rates[1]);
         // Example: stage 4 of image 2 is stored as "Test_002_003".
         result.setProperty("Test_" + int2str(imaInd,3) + "_" + int2str(testInd - 1,3),
                            dou2str(crates1[testInd], 20) + "/" + dou2str(crate2, 20) + "/"
                            + dou2str(rates[0], 20) + "/" + dou2str(rates[1], 20));
      }

      ++testInd;
      // Store rewrites the whole file each time, so it always holds every stage finished so far.
      writeParameters(result, resultDir + outFilnam);
      // After the last stage the run moves on to the next image. Past the last image the program
      // exits.
      if (testInd > anzStuf) {
         // A new image starts again at stage 0 with JPEG quality 0.0.
         testInd = 0;
         crate2 = 0.0;
         ++imaInd;
         if (imaInd >= imaFilnam.length) {
            System.out.println("Test set completed");
            System.exit(0);
         }
      }
      
      // Save and exit records the stage and advances without opening the next one.
      if (saveButtonPressed) { 
         return;
      }
      
      // show next image to compare
      make1Test();
      this.switchCursor(false);
      viewer.setTitle("Ajust compression factor...");
   }
   
   /**
    * Rates are equally spaced on a log scale: rate[i] = exp(ln max + (ln min − ln max)(anzStuf −
    * i)/(anzStuf − 1)), so rate[1] = min and rate[anzStuf] = max. Example: anzStuf 3, min 0.1, max
    * 1.6 gives 0.025, 0.1, 0.4, 1.6. Both rates must be positive.
    */
   public void initCompressionRates(int anzStuf, double minRat, double maxRat) {
    // create logarithmic spread of compression rates
      crates1 = new double[anzStuf + 1];
      for (int i = 0; i < anzStuf + 1; ++i) {
         crates1[i] = Math.log(maxRat) + (Math.log(minRat) - Math.log(maxRat)) * (anzStuf - i) / (anzStuf - 1);
         crates1[i] = Math.exp(crates1[i]);
         System.out.println("Rate[" + i + "]: " + crates1[i]);
      }
   }
   
   /**
    * Busy mode puts a wait cursor on both windows and says so on the console and in the viewer
    * title; the title is not restored here.
    */
   public void switchCursor(boolean busy) { 
      if (busy) {
         viewer.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
         reductSlider.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
         System.out.println("please wait...");            
         viewer.setTitle("please wait...");
      }
      else {
         viewer.setCursor(Cursor.getDefaultCursor());
         reductSlider.setCursor(Cursor.getDefaultCursor());
      }
   }



// helper methods

   public static String int2str(int i, int anzstell) {       
      // Left-pads with zeros and keeps the last anzstell characters: int2str(7, 3) is "007", and
      // int2str(1234, 3) is "234".
      String out = "000000000000000000000000000000000000000000000000000000000000" + i;
      return out.substring(out.length() - anzstell);
   }

   public static String dou2str(double d, int anzstell) {       
      // Formats with 20 decimals, pads with zeros and cuts to anzstell characters, sign and point
      // included: 0.25 with 8 gives "0.250000".
      String out = xFormat.sprintf("%30.20f", new xParam().put(d)).trim();
      out += "000000000000000000000000000000000000000000000000000000000000";
      return out.substring(0,anzstell);
   }

   /**
    * Returns size of fnam1 divided by each other file's size; a missing file has length 0, which
    * gives Infinity or NaN.
    */
   public static double[] calcCmpRates(String fnam1, String fnam2, String fnam3) {
      double[] crates = new double[2];
      double anz = new File(fnam1).length();
      crates[0] = anz / (new File(fnam2).length());
      crates[1] = anz / (new File(fnam3).length());
      return crates;
   }
   
   /**
    * Builds a random order by drawing indices until an unused one turns up, so every entry is
    * placed exactly once; an empty array gives an empty result.
    */
   public String[] mixUpImages(String[] image) {
      boolean[] use = new boolean[image.length];
      String[] mixImage = new String[image.length];     
      long seed = (new Date()).getTime(); // time-based seed
      Random rand = new Random(seed);
      int index = 0;
      boolean found;
      for (int i = 0; i < image.length; ++i) { 
         found = false;
         while (!found) {
            // Rounding a draw in [0, n−1) covers every index 0 to n−1.
            index = (int) Math.round((image.length - 1) * rand.nextDouble());
            if (!use[index]) {
               found = true;
               use[index] = true;
            }
         }
         mixImage[i] = image[index];
      }
      return mixImage;
   }
   
   /**
    * Moves the slider to the click's x pixel position, then advances through nextCompression,
    * ignoring clicks that come too soon after the last one.
    */
   private static class xMouseListener extends MouseAdapter {
      final xImaMultiMatch match;
      
      private xMouseListener(xImaMultiMatch match) {
         this.match = match;
      }
      
      public void mouseClicked(MouseEvent e) {
         // Clicks within EXTRATIME ms of the last handled click are dropped, so one stage is not
         // skipped by a double click.
         if (e.getWhen() <= (match.lastupdate + match.EXTRATIME)) {
            return; // too early
         }
         System.out.println("please wait...");
         match.viewer.setTitle("please wait...");
         Cursor c = Cursor.getDefaultCursor();
         c = new Cursor(Cursor.WAIT_CURSOR);
         match.viewer.setCursor(c);
         match.viewer.repaint();
         match.reductSlider.jReductSlider.setValue(e.getX());
         match.nextCompression(false);
         // Time is taken after nextCompression returns, so the quiet period starts once the next
         // stage is shown.
         match.lastupdate = System.currentTimeMillis();
      }
   }

   /**
    * Maps slider position i to a value around the current value t00, with t11 as lower and t22 as
    * upper limit. The midpoint gives about t00, 0 gives t11, and SLIDRES gives t22 or just above,
    * then clamped. The quartic curve makes small moves near the middle change little.
    */
   public static double fkt(double i, double t00, double t11, double t22) {
      // Already at a limit and moving toward it: the limit is returned directly.
      if ((t00 == t11) && (i < xImaMultiMatch.SLIDRES/2.0))
         return t11;
      if ((t00 == t22) && (i > xImaMultiMatch.SLIDRES/2.0))
         return t22;
      // Scales i into about [−1, 1]: i = 0 gives −1, i = 500 gives 0.001, i = 1000 gives 1.002.
      double x = i/(xImaMultiMatch.SLIDRES - 1.0);
      x = 2*(x - 0.5);
      // Even power loses the sign, so it is put back; for example x = −0.5 gives y = −0.0625.
      double y = ((x>=0) ? 1 : -1) * Math.pow(x, 4);
      if (y > 0)
         y = t00 + y*(t22 - t00);
      else
         y = t00 - y*(t11 - t00);
      // Clamps to [t11, t22]; if t11 exceeds t22, t11 wins.
      double ye = (y < t22 ) ? y : t22;
      if (ye > t11)
         y = ye;
      else
         y = t11;
      return y;
   }
   
   
   /**
    * Writes the image in the given format through the converter and returns the bare output name
    * in the working directory, or null if the converter throws.
    */
   public String convImag(String filnam, String endung, double param) {
      String outnam = "";
      // Output name is the input name without its extension plus "1.jp2" or "2.jpg", so
      // "img/cat.tif" becomes "cat1.jp2", and repeat calls overwrite the same file.
      String nn = filnam.substring(0, filnam.lastIndexOf("."));
      if (endung.equals("jp2"))
         outnam = nn + "1." + endung;
      else if (endung.equals("jpg"))
         outnam = nn + "2." + endung;
      outnam = outnam.replace('\\', '/');
      outnam = outnam.substring(outnam.lastIndexOf("/") + 1);
      try {
         String[] cargs;
         if (endung.equals("jpg") || endung.equals("jp2"))
            cargs = new String[6];
         else
            cargs = new String[4];
         cargs[0] = "-i";
         cargs[1] = filnam;
         cargs[2] = "-o"; 
         cargs[3] = outnam;
         if (endung.equals("jpg")) {
            // For JPEG the value is passed as a quality option, for JPEG 2000 as a rate option,
            // both as decimal text.
            cargs[4] = "-quali";
            cargs[5] = "" + param;
         }
         else if (endung.equals("jp2")) {
            cargs[4] = "-rate";
            cargs[5] = "" + param;
         }

         try { new xImageConverter(cargs); }
         catch (Exception e) { 
            System.out.println(e);
            System.out.println("cant convert " + filnam + " to " + outnam);
            // Null tells make1Test to try a higher JPEG 2000 rate.
            return null;
         }
      }
      catch (Exception e) {
         System.out.println("Image conversion from " + filnam + " to " + outnam + " failed");
      }
      return outnam;
   }
   
   /**
    * Rebuilds the session state from an old result file in two passes. The first pass restores
    * names, the image order and the lower rates, and finds the highest image index. The second
    * pass reads, for that image only, the highest stage reached and its rates. Finally it moves
    * one stage on.
    */
   public Properties readResults(String filnam) {
      String familyName = "";
      String firstName = "";
      String dateString = "";
      Properties properties;
      properties = null;
      
      int maxT = 0;
      int maxI = 0;
      double[] maxJ2Krates;
      // Holds the stored "LoJ2K" rate of each image, by index.
      maxJ2Krates = new double[imaFilnam.length];
      if (filnam != null && filnam.trim().length() > 0)
         properties = readParameterFile(filnam);
      if (properties != null) {
         for (Enumeration keys = properties.keys(); keys.hasMoreElements();) {
            String key = (String)keys.nextElement();
            if (key.equals("FirstName"))
               firstName = (String) properties.get( key );
            else if (key.equals("FamilyName"))
               familyName = (String) properties.get( key );
            else if (key.equals("Date"))
               dateString = (String) properties.get( key );
            else if (key.startsWith("Image")) {
               int ind = Integer.parseInt(key.substring(5));
               // Stored order overwrites the order from the parameter file, so a shuffled list
               // comes back as it was.
               imaFilnam[ind] = (String) properties.get(key);
            }
            else if (key.startsWith("LoJ2K")) {
               int ind = Integer.parseInt(key.substring(5));
               maxJ2Krates[ind] = Double.parseDouble((String) properties.get(key));
            }
            else if (key.startsWith("Test_") && key.endsWith("_DEF")) {
               String bezst = key.substring(new String("Test_").length());
               imaInd = Integer.parseInt(bezst.substring(0, bezst.indexOf('_')));
               maxI = (imaInd > maxI) ? imaInd : maxI;
               // read original image parameters 
               String w = (String) properties.get(key);
               // Fields are "a/b/c/d"; a goes to maxJ2KBitRate, b is skipped by the two cuts, c
               // and d become the size ratios.
               maxJ2KBitRate = Double.parseDouble(w.substring(0, w.indexOf('/')));
               w = w.substring(w.indexOf('/') + 1);
               w = w.substring(w.indexOf('/') + 1);
               maxJ2KCmpTecRate = Double.parseDouble(w.substring(0, w.indexOf('/')));
               maxJPGCmpTecRate = Double.parseDouble(w.substring(w.indexOf('/') + 1));
            }
            else if (key.startsWith("Test_") && key.endsWith("_TIF")) {
               String bezst = key.substring(new String("Test_").length());
               imaInd = Integer.parseInt(bezst.substring(0, bezst.indexOf('_')));
               maxI = (imaInd > maxI) ? imaInd : maxI;
               // read original image parameters 
               String w = (String) properties.get(key);
               maxJ2KBitPercRate = Double.parseDouble(w.substring(0, w.indexOf('/')));
            }
            else if (key.startsWith("Test_")) {
               String bezst = key.substring(new String("Test_").length());
               imaInd = Integer.parseInt(bezst.substring(0, bezst.indexOf('_')));
               // For each record this value is replaced in turn and is set again after both
               // passes, so the value left here has no lasting effect.
               testInd = Integer.parseInt(bezst.substring(bezst.indexOf('_') + 1));
               maxI = (imaInd > maxI) ? imaInd : maxI;
            }
         }
         for (Enumeration keys = properties.keys(); keys.hasMoreElements();) {
            String key = (String) keys.nextElement();
            if (key.startsWith("Test_")) {
               String bezst = key.substring(new String("Test_").length());
               imaInd = Integer.parseInt(bezst.substring(0, bezst.indexOf('_')));
               // Only the last image worked on decides where the session resumes.
               if (imaInd == maxI) {
                  if (key.endsWith("_DEF")) {
                     testInd = 0;
                     // read original image parameters 
                     String w = (String) properties.get(key);
                     maxJ2KBitRate = Double.parseDouble(w.substring(0, w.indexOf('/')));
                  }
                  else if (key.endsWith("_TIF")) {
                     testInd = 0;
                     // read original image parameters 
                     String w = (String) properties.get(key);
                     maxJ2KBitPercRate = Double.parseDouble(w.substring(0, w.indexOf('/')));
                  }
                  else {
                     // Stored index plus one gives testInd back: "Test_002_003" means stage 4.
                     testInd = Integer.parseInt(bezst.substring(bezst.indexOf('_') + 1)) + 1;
                  }
                  // The record of the highest stage supplies crate2 from its second field; the
                  // stage 0 records give 0 and so never win over the start value of 0.
                  if (testInd > maxT) {
                     maxT = testInd;
                     String w = (String) properties.get(key);
                     w = w.substring(w.indexOf('/') + 1);
                     crate2 = Double.parseDouble(w.substring(0, w.indexOf('/')));
                  }
                  // Stage 1 stores the chosen lower JPEG 2000 rate as its first field.
                  if (testInd == 1) {
                     String w = (String) properties.get(key);
                     minJ2KBitPercRate = Double.parseDouble(w.substring(0, w.indexOf('/')));
                  }
               }
            }
            else if (key.startsWith("LoJ2K")) {
               imaInd = Integer.parseInt(key.substring(5));
               if (imaInd == maxI) {
                  // Lower converter limit of that image, used again as the slider limit.
                  minAllowedJ2KBitRate = Double.parseDouble((String) properties.get(key));
               }
            }
         }
      }
      testInd = maxT;
      imaInd = maxI;
      minJ2KBitRate = maxJ2Krates[imaInd];

      // Rates need both chosen limits, which exist only once stage 1 is recorded.
      if (testInd > 0) {
         initCompressionRates(anzStuf, minJ2KBitPercRate, maxJ2KBitPercRate);
      }
      
      // increment test index
      ++testInd;
      if (testInd > anzStuf) {
         testInd = 0;
         crate2 = 0.0;
         ++imaInd;
         if (imaInd >= imaFilnam.length) {
            System.out.println("Test set completed");
            System.exit(0);
         }
      }
      System.out.println("imaInd: " + imaInd + ", testInd: " + testInd);
         
      if (testInd > 1)
         for (int i = 0; i < anzStuf; ++i)
            xFormat.printf("index:%3d,    crates1:%10.6f\n", new xParam().put(i).put(crates1[i]));
      System.out.println();
      return properties;
   }
   
   /**
    * Reads the parameter file in two passes: the first finds the largest "Image" index to size the
    * array, the second fills in images and options. Gaps are then removed, so "Image001" and
    * "Image004" give a list of two.
    */
   public void readParameters(String filnam) {
      if (filnam != null && filnam.trim().length() > 0)
         inparams = readParameterFile(filnam);
         
      // Without a readable parameter file this stays 0, and the image list ends up empty.
      int max = 0;
      String key;
      if (inparams != null) {
         for (Enumeration keys = inparams.keys(); keys.hasMoreElements();) {
            key = (String)keys.nextElement();
            if (key.startsWith("Image")) {
               int ind = Integer.parseInt(key.substring(5));
               max = (ind > max) ? ind : max;
            }
         }
      }
      imaFilnam = new String[max + 1];
      if (inparams != null) {
         for (Enumeration keys = inparams.keys(); keys.hasMoreElements();) {
            key = (String)keys.nextElement();
            if (key.startsWith("MinBitRate")) {
               minMinAllowedJ2KBitRate = Double.parseDouble((String) inparams.get(key));
               // Also resets the working minimum rates to this value.
               minJ2KBitRate = minAllowedJ2KBitRate = minMinAllowedJ2KBitRate;
            }
            if (key.startsWith("Image")) {
               int ind = Integer.parseInt(key.substring(5));
               imaFilnam[ind] = (String) inparams.get(key);
            }
            if (key.startsWith("FullDisp")) {
               if (((String) inparams.get(key)).toLowerCase().equals("true"))
                  viewFullDisp = true;
               else
                  viewFullDisp = false;
            }
            // Overrides any result directory from the command line and adds a slash unless one of
            // either kind is present.
            if (key.startsWith("ResultDir")) {
               resultDir = (String) inparams.get(key);
               if ((resultDir.length() > 0) && !resultDir.endsWith("/") && !resultDir.endsWith("\\"))
                  resultDir = resultDir + "/";
            }
            // Reads the exact "AnzStuf" entry; an empty value leaves anzStuf unchanged.
            if (key.startsWith("AnzStuf")) {
               key = (String) inparams.get("AnzStuf");
               if (key.length() > 0)
                  anzStuf = Integer.parseInt(key);
            }
            if (key.startsWith("MixUpImages")) {
               if (((String) inparams.get(key)).toLowerCase().equals("false"))
                  mixImages = false;
               else 
                  mixImages = true;
            }             
         }
      }
         // erase empty Image parameter fields
      int ii, i0 = 0;
      // Counts the filled entries so the compacted array has no nulls.
      for (int i = 0; i < imaFilnam.length; ++i) {
         if (imaFilnam[i] != null)
            i0++;
      }
      String[] juris = new String[i0];
      ii = 0;
      for (int i = 0; i < imaFilnam.length; ++i) {
         if (imaFilnam[i] != null)
            juris[ii++] = imaFilnam[i];
      }
      imaFilnam = juris;
   }
   
   /**
    * Name is first three letters of each name + the German short date without dots + "d" + the
    * first counter for which rdir has no file, for example "SmiJohDDMMYYd0.txt", or "…d1.txt" if
    * d0 exists. Both names need at least three characters.
    */
   public String createFilnam(String fnam, String anam, Date datum, String rdir) {
      String name = fnam.substring(0, 3) + anam.substring(0, 3) + 
                    DateFormat.getDateInstance(DateFormat.SHORT, Locale.GERMANY).format(datum);
      while (name.indexOf('.') >= 0)
         name = name.substring(0, name.indexOf('.')) + name.substring(name.indexOf('.') + 1);
      name = name + "d";
      boolean gef = true;
      int i = 0;
      String nn;
      while (gef) {
         // Post-increment leaves i one past the free counter, hence the i − 1 below.
         nn = rdir + name + i++ + ".txt";
         if (!new File(nn).exists())
            gef = false;
      }
      name = name + (i - 1) + ".txt";
      // Returned without rdir; callers prepend it when writing.
      return name;      
   }

   /**
    * Returns null when the file is missing, and whatever was loaded if reading fails partway.
    */
   private Properties readParameterFile(String filnam) {
      InputStream input;
      Properties properties = new Properties();
      FileInputStream is;
      try {
         is = new FileInputStream(filnam);
         input = new BufferedInputStream(is);
         properties.load( input );
      }
      catch (FileNotFoundException e) {
         System.err.println("Could not load the argument file " + filnam);
         return null;
      }
      catch (IOException e) {
         System.err.println("An error ocurred while reading from " + filnam);
         return properties;
      }
      try {
         input.close();
      }
      catch (IOException e) {
         System.out.println("[WARNING] Could not close the argument file" + filnam + " after reading");
      }
      return properties;
   }
 
   /**
    * Replaces the whole file with all properties and a header comment; a write failure stops the
    * program with exit status 1.
    */
   private void writeParameters(Properties properties, String filnam) {
      OutputStream output;
      FileOutputStream fos;
      try {
         fos = new FileOutputStream(filnam);
         output = new BufferedOutputStream(fos);
         properties.store(output, "xImaMultiMatch evaluation");
      }
      catch (IOException e) {
         System.err.println("An error ocurred while writing to " + filnam);
         System.exit(1);
         return;
      }
      try {
         output.close();
      }
      catch (IOException e) {
         System.out.println("[WARNING] Could not close the argument file" + filnam + " after writing");
      }
   }
         
   
   /**
    * Deletes the working JPEG 2000, ppm and JPEG files; run by the shutdown hook set up in
    * initialize.
    */
   protected void finalize() {
      if (filnam1.length() > 0)
         (new File(filnam1)).delete();
      if (pfilnam1.length() > 0)
         (new File(pfilnam1)).delete();
      if (filnam2.length() > 0)
         (new File(filnam2)).delete();
   }


   // simple slider window with exit, continue and "cant adjust" buttons
   private static class xSlider extends JFrame {

      private double oldreduct;
      private JSlider jReductSlider;
      private JLabel jReductLabel;
      private JButton jExitButton;
      private JButton jContinueButton;
      private JButton jCantAdjustButton;
      private JPanel jReductPanel;
      private JPanel jButtonPanel;
      private final xImaMultiMatch match;

      /**
       * oldreduct starts at 1.0 here, unlike the panel class.
       */
      private xSlider(xImaMultiMatch match) {
         this.match = match;
         oldreduct = 1.0;
      }

      /**
       * Builds a two-row window with a 0–100 slider; its listeners are given match.reductSlider,
       * the panel of the outer object, not this frame.
       */
      public void initComponents() {
         jReductSlider = new JSlider(JSlider.HORIZONTAL, 0, 100, 50);
         jReductLabel = new JLabel("1.000000");
         jReductPanel = new JPanel(new FlowLayout());
         jExitButton = new JButton("Exit");
         jContinueButton = new JButton("Ok");
         jCantAdjustButton = new JButton("Cant adjust");
         jButtonPanel = new JPanel(new FlowLayout());
         jReductSlider.setSize(new Dimension(350, 30));
         jReductSlider.setMajorTickSpacing(100);
         jReductSlider.setMinorTickSpacing(10);
         jReductSlider.setPaintTicks(true);
         jReductSlider.setVisible(true);
         jReductLabel.setSize(new Dimension(50, 30));
         jReductLabel.setVisible(true);
         jExitButton.setSize(new Dimension(50, 30));
         jExitButton.setVisible(true);
         jContinueButton.setSize(new Dimension(50, 30));
         jContinueButton.setVisible(true);
         jCantAdjustButton.setSize(new Dimension(50, 30));
         jCantAdjustButton.setVisible(true);
         setSize(new Dimension(400, 100));
         getContentPane().setLayout(new GridLayout(2, 1));
         setTitle("compression rate adjustment");
         jReductPanel.add(jReductSlider);
         jReductPanel.add(jReductLabel);
         jButtonPanel.add(jExitButton);
         jButtonPanel.add(jContinueButton);
         jButtonPanel.add(jCantAdjustButton);
         getContentPane().add(jReductPanel);
         getContentPane().add(jButtonPanel);
         addWindowListener(new XImaMultiMatchSliderPanelWindowListener(match.reductSlider));
         jExitButton.addActionListener(new XImaMultiMatchExitButtonListener(match.reductSlider));
         jContinueButton.addActionListener(new XImaMultiMatchSaveExitButtonListener(match.reductSlider));
         jCantAdjustButton.addActionListener(new XImaMultiMatchContinueButtonListener(match.reductSlider));
         jReductSlider.addMouseListener(new XImaMultiMatchSliderMouseListener(match.reductSlider));
         jReductSlider.addChangeListener(new XImaMultiMatchSliderChangeListener(match.reductSlider));
      }

      static JSlider getReductSlider(xSlider slider) {
         return slider.jReductSlider;
      }

      static xImaMultiMatch getMatch(xSlider slider) {
         return slider.match;
      }

      static JLabel getReductLabel(xSlider slider) {
         return slider.jReductLabel;
      }

      static double getOldreduct(xSlider slider) {
         return slider.oldreduct;
      }

      /**
       * Stores the value and returns it, so the call can be used inside an expression.
       */
      static double setOldreduct(xSlider slider, double oldreduct) {
         slider.oldreduct = oldreduct;
         return oldreduct;
      }
   }

   
//---------------------------------------------------------------------------------------------------------------
// Slider panel definition derived from JFrame to enable WindowListener
//
//---------------------------------------------------------------------------------------------------------------
   
   static class xSliderButtonPanel extends JFrame {

      /**
       * Last value given to setReductSliderValue; -1.0 until the first call.
       */
      double oldreduct;

      /**
       * Package access lets the outer class read it, colour it and reset it.
       */
      JSlider jReductSlider; // slide to blend between two elements in-service    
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
      /**
       * Back reference for reading the session state shown in the labels.
       */
      final xImaMultiMatch match;   
         

      private xSliderButtonPanel(xImaMultiMatch match) {
         this.match = match;
      }
   
      /**
       * Builds a five-row window: stage title and instruction, direction hint, slider, rate labels
       * and buttons, and hooks every listener to this panel.
       */
      public void initComponents() {
         oldreduct = -1.0;
         jReductSlider = new JSlider(JSlider.HORIZONTAL, 0, xImaMultiMatch.SLIDRES, (xImaMultiMatch.SLIDRES / 2));
         jRightLabel = new JLabel("JPG 0.000000");
         // Reads match.minJ2KBitRate, so the parameters must already be loaded.
         jLeftLabel = new JLabel("JP2 " + match.minJ2KBitRate);
         jInstructLabel1a = new JLabel();
         jInstructLabel1b = new JLabel();
         jInstructLabel2  = new JLabel();
         jExitButton = new JButton("Exit program");
         jSaveExitButton = new JButton("Save and Exit");
         jContinueButton = new JButton("Ok, continue");
         jReductPanel = new JPanel(new GridLayout(1, 1));
         jLabelPanel = new JPanel(new GridLayout(1, 2));
         FlowLayout fl = new FlowLayout();
         // Wide gap keeps the stage title and the instruction apart in one row.
         fl.setHgap(300);
         jInstructPanel1 = new JPanel(fl);
         jInstructPanel2 = new JPanel(new FlowLayout());
         jButtonPanel = new JPanel(new FlowLayout());
         jReductSlider.setSize(new Dimension(550, 30));
         jReductSlider.setMajorTickSpacing(xImaMultiMatch.SLIDRES / 10);
         jReductSlider.setMinorTickSpacing(xImaMultiMatch.SLIDRES / 100);
         jReductSlider.setPaintTicks(true);
         jReductSlider.setVisible(true);
         jRightLabel.setSize(new Dimension(200, 30));
         jRightLabel.setVisible(true);
         jLeftLabel.setSize(new Dimension(200, 30));
         jLeftLabel.setVisible(true);
         jInstructLabel1a.setSize(new Dimension(200, 30));
         jInstructLabel1a.setText("Image " + match.imaInd + ", Test " + match.testInd);
         jInstructLabel1a.setVisible(true);
         jInstructLabel1b.setSize(new Dimension(200, 30));
         jInstructLabel1b.setVisible(true);
         jInstructLabel2.setSize(new Dimension(200, 30));
         jInstructLabel2.setText("<== decrease                        quality of right image                        enhance ==>");
         jInstructLabel2.setVisible(true);
         jExitButton.setSize(new Dimension(50, 30));
         jExitButton.setVisible(true);
         jSaveExitButton.setSize(new Dimension(50, 30));
         jSaveExitButton.setVisible(true);
         jContinueButton.setSize(new Dimension(50, 30));
         jContinueButton.setVisible(true);
         // Width is 1500 pixels or the screen width, whichever is smaller.
         int width = 1500;
         if (width > (int) match.screenSize.getWidth())
            width = (int) match.screenSize.getWidth();
         this.setSize(new Dimension(width, 250)); 
         getContentPane().setLayout(new GridLayout(5, 1));
         setTitle("compression rate adjustment");
         jReductPanel.add(jReductSlider);
         jLabelPanel.add(jLeftLabel);
         jLabelPanel.add(jRightLabel);
         jInstructPanel1.add(jInstructLabel1a);
         jInstructPanel1.add(jInstructLabel1b);
         jInstructPanel2.add(jInstructLabel2);
         jButtonPanel.add(jExitButton);
         jButtonPanel.add(jSaveExitButton);
         jButtonPanel.add(jContinueButton);
         getContentPane().add(jInstructPanel1);
         getContentPane().add(jInstructPanel2);
         getContentPane().add(jReductPanel);
         getContentPane().add(jLabelPanel);
         getContentPane().add(jButtonPanel);
         addWindowListener(new XImaMultiMatchSliderPanelWindowListener(this));
         jExitButton.addActionListener(new XImaMultiMatchExitButtonListener(this));
         jSaveExitButton.addActionListener(new XImaMultiMatchSaveExitButtonListener(this));
         jContinueButton.addActionListener(new XImaMultiMatchContinueButtonListener(this));
         jReductSlider.addMouseListener(new XImaMultiMatchSliderMouseListener(this));
         jReductSlider.addChangeListener(new XImaMultiMatchSliderChangeListener(this));
      }
      
      /**
       * Keeps oldreduct equal to the value just set on the slider.
       */
      public void setReductSliderValue(final int val) {
         jReductSlider.setValue(val);
         oldreduct = val;
      }
   
      /**
       * Shows the rate the current slider position would produce, using the same fkt arguments as
       * adjustCmpRate, so the labels match what the next adjustment will write.
       */
      public void setRateLabels() {
         String title = "Image " + match.imaInd + ", Test " + match.testInd;
         String out;
         if (match.testInd == 0) {
            jInstructLabel1b.setText("Increase quality of right image ONLY up to the limit you are no more able to distinguish the two images!");
            jLeftLabel.setText("Original Image");
            // At the midpoint this shows about the current rate; at position 0 the lower limit
            // minAllowedJ2KBitRate.
            out = "J2K " + xImaMultiMatch.dou2str(fkt(jReductSlider.getValue(), match.maxJ2KBitPercRate, match.minAllowedJ2KBitRate, match.maxJ2KBitRate), 8);
            jRightLabel.setText(out);
         }
         else if (match.testInd == 1) {
            jInstructLabel1b.setText("Increase quality of right image until both images have more or less the same quality (which is bad here)!");
            out = "J2K " + xImaMultiMatch.dou2str(fkt(jReductSlider.getValue(), match.minJ2KBitPercRate, match.minAllowedJ2KBitRate, match.maxJ2KBitRate), 8);
            jRightLabel.setText(out);
            out = "JPG " + xImaMultiMatch.dou2str(match.crate2, 8);
            jLeftLabel.setText(out);
         }
         else if (match.testInd == match.anzStuf) {
            jInstructLabel1b.setText("Increase quality of right image ONLY up to the limit you are no more able to distinguish the two images!");
            jLeftLabel.setText("Original Image");
            out = "JPG " + xImaMultiMatch.dou2str(fkt(jReductSlider.getValue(), match.crate2, 0.0, 1.0), 8);
            jRightLabel.setText(out);
         }
         else {
            jInstructLabel1b.setText("Increase quality of right image until both images have more or less the same quality!");
            // Middle stages show the fixed JPEG 2000 rate of the stage on the left and the
            // adjustable JPEG quality on the right.
            out = "J2K " + xImaMultiMatch.dou2str(match.crates1[match.testInd], 8);
            jLeftLabel.setText(out);
            out = "JPG " + xImaMultiMatch.dou2str(fkt(jReductSlider.getValue(), match.crate2, 0.0, 1.0), 8);
            jRightLabel.setText(out);
         }
         // Title row is updated last, after every branch has set its labels.
         jInstructLabel1a.setText(title);
      }
   } // end class xSliderButtonPanel
}
