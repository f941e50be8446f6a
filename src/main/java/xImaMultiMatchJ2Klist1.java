/*
 * Runs an interactive image quality comparison: for each image named in a parameter file it
 * encodes versions as "jp2", "jp3" and "jpg" through xImageConverter, shows two of them side by
 * side, and lets the user move a slider until the qualities match. main parses the options, and
 * runTests reads the parameters, asks for a name or resumes an older result file, then make1Test
 * sets up one test step. adjustCmpRate re-encodes the image for a new slider position, and
 * nextCompression records the step in a Properties object, writes it to the result file and moves
 * on. testInd runs from 0 (original against jp2) and 1 (jpg against jp2) through the middle steps
 * 2 to anzStuf (jp2 against jp3), ending at anzStuf+1 (original against jp3); after that, imaInd
 * moves to the next image. convImag can reuse decoded .ppm images cached in tempDir, which
 * generateAllTemps fills when the -t option is given.
 */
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

import xjava.display.x2Viewer;
import xjava.environment.xEnv;
import xjava.file.xProps;
import xjava.imagegrabber.xImageConverter;
import xjava.printf.xFormat;
import xjava.printf.xParam;
import xjava.utilities.xUtil;

/**
 * The instance is itself the two-image viewer (viewer = this), and oriviewer shows the original.
 * The fields below carry the state of the current image and step between make1Test, adjustCmpRate,
 * nextCompression and readResults.
 */
public class xImaMultiMatchJ2Klist1 extends x2Viewer
{
    private static final int ANZIMAG = 100;
    private static final String alfFil = "";
    private static final int EXTRATIME = 1000; // 1000 millisec
    /**
     * Slider range; the slider starts and is reset to 5000, the point at which fkt leaves the
     * current rate unchanged.
     */
    private static final int SLIDRES = 10000;
    /**
     * Alfa value stored before each jp3 encoding; the constructors replace it only with a positive
     * value.
     */
    private double alfVal = 0.6;;
    private Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
    /**
     * Upper end of the bit-rate range used by fkt and by the cache grid in convImag; make1Test
     * sets it per image from a jp2 encoding at rate 100.
     */
    private double maxJ2KBitRate           = 12.;
    private double minJ2KBitRate           = 0.0;
    /**
     * Both ratios are taken from calcCmpRates for the rate-100 jp2 and jp3 encodings of the
     * current image and recorded in the DEF entry.
     */
    private double maxK3KCmpTecRate        = 0.0; // = ImageSize(orig_pnm_File)/ImageSize(compressed_Image)
    private double maxJ2KCmpTecRate        = 0.0; // = ImageSize(orig_pnm_File)/ImageSize(compressed_Image)
    /**
     * Set from the MinBitRate parameter; minAllowedJ2KBitRate starts there for each image and is
     * raised until an encoding succeeds.
     */
    private double minMinAllowedJ2KBitRate = 0.0;
    private double minAllowedJ2KBitRate    = minMinAllowedJ2KBitRate;
    /**
     * The jp2 rates chosen by the user in test 1 (low end) and test 0 (high end);
     * initCompressionRates spreads crates1 between them.
     */
    private double minJ2KBitPercRate;
    private double maxJ2KBitPercRate;
    private boolean mixImages = true;
    private boolean viewFullDisp = false;
    private String parafil = "";
    private String imaFilnam[], filnam1, filnam2;
    /**
     * Number of middle steps, read from AnzStuf; the last step of an image has index anzStuf+1.
     */
    private int anzStuf; // Anzahl der Stufen
    /**
     * jp2 rate for each testInd, holding anzStuf+2 entries, built by initCompressionRates.
     */
    private double[] crates1;
    /**
     * Rate of the image being compared with the jp2 image: the jpg quality in test 1, or the jp3
     * rate in the later steps.
     */
    private double crate2;
    private Properties inparams;
    private String outFilnam = "";
    private String oldOutFilnam = "";
    private String resultDir = "";
    private String tempDir = "none";
    private Properties result = new Properties();
    /**
     * Current step and current image index; both are restored by readResults when a result file is
     * resumed.
     */
    private int testInd = 0;
    private int imaInd = 0;
    private x2Viewer viewer = this;
    private x2Viewer oriviewer;
    long lastupdate;
    private xImaMultiMatchJ2Klist1.xSliderButtonPanel reductSlider;
    /**
     * Chosen at random for each middle step; it tells adjustCmpRate and setRateLabels which side
     * holds the jp2 image.
     */
    private boolean j2kAtLeft = true;
    private boolean genTemp = false;

    /**
     * With no arguments, or with -u first, only the usage is printed. A missing -a leaves aVal at
     * -1, and the constructor then keeps the default alfVal.
     */
    public static void main(String[] args)
    {
      String parafile  = "";
      String resultdir = "";
      double aVal      = -1;
      boolean genTemp  = false;
      if((args.length==0)||(args.length>0&&args[0].equals("-u")))
      {
        System.out.println("parameters:");
        System.out.println("-p  <path to parameter file>");
        System.out.println("-r  <path to result directory>");
        System.out.println("-a  <alfa value>");
        System.out.println("-t  make temporary files");
        System.exit(0);
      }
      parafile  = xUtil.getParam(args, "-p");
      resultdir = xUtil.getParam(args, "-r");
      // A non-numeric -a value makes Double.parseDouble throw a NumberFormatException.
      aVal      = (xUtil.getParam(args, "-a")!=null)?Double.parseDouble(xUtil.getParam(args, "-a")):-1;
      genTemp   = (xUtil.getParam(args, "-t")!=null);
      new xImaMultiMatchJ2Klist1(parafile, resultdir, aVal, genTemp).runTests(args);
    }

    public xImaMultiMatchJ2Klist1()
    {
      initialize("", "");
    }

    public xImaMultiMatchJ2Klist1(String parafil)
    {
      initialize(parafil, "");
    }

    public xImaMultiMatchJ2Klist1(String parafil, String resultdir)
    {
      initialize(parafil, resultdir);
    }

    public xImaMultiMatchJ2Klist1(String parafil, String resultdir, double alfVal)
    {
      initialize(parafil, resultdir);
      if(alfVal > 0.)
        this.alfVal = alfVal;
    }

    public xImaMultiMatchJ2Klist1(String parafil, String resultdir, double alfVal, boolean genTemp)
    {
      initialize(parafil, resultdir);
      if(alfVal > 0.)
        this.alfVal = alfVal;
      this.genTemp = genTemp;
    }

    /**
     * The shutdown hook makes finalize run at every normal exit, including the System.exit calls
     * in this class. A resultdir naming an existing file is taken as the result file to resume,
     * and its directory becomes resultDir; for example, "out/run.txt" gives resultDir "out/". A
     * path that is neither an existing file nor an existing directory throws an
     * IllegalArgumentException.
     */
    public void initialize(String parafil, String resultdir)
    {
      Runtime.getRuntime().addShutdownHook(new Thread(this::finalize));
      if(parafil.length() > 0)
        this.parafil = parafil;
      if(resultdir != null && resultdir.length() > 0)
      {
        resultDir = resultdir.replace('\\','/');
        File fil = new File(resultDir);
        if(fil.isFile() && fil.exists())
        {
          oldOutFilnam = resultDir;
          if(resultDir.lastIndexOf('/')>=0)
            resultDir = resultDir.substring(0, resultDir.lastIndexOf('/')+1);
        }
        else if(fil.isDirectory() && fil.exists())
        {
          if(!resultDir.endsWith("/"))
            resultDir += "/";
        }
        else
        {
          throw new IllegalArgumentException("wrong directory name '"+resultDir+"'");
        }
      }
    }

    /**
     * readParameters must run first, because it sets imaFilnam, anzStuf and tempDir, which
     * everything below uses. With -t, only the cache is filled and the program exits.
     */
    public void runTests(String[] args)
    {
      String familyName = "";
      String firstName = "";
      int ind=0;

      readParameters(parafil);
      if(genTemp)
      {
        generateAllTemps();
        System.exit(0);
      }

      // This local copy hides the field; from here on, only the local value decides between a new
      // result file and a resumed one.
      String oldOutFilnam = this.oldOutFilnam;

      if(oldOutFilnam.length()==0)
      {
        // Create a buffered reader that gets its input from the console (keyboard).
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        do      // Ask as long as the input is less than 3 characters long.
        {
          System.out.print("Enter your family name: ");      // Prompt user.
          try { familyName = in.readLine().toLowerCase().trim(); }
          catch(IOException ioe) {}      // Will not occur with keyboard.

          // Capitalizes the name; the loop repeats until at least 3 characters are entered,
          // because the file name prefix takes the first 3.
          if(familyName.length()>=3)
            familyName =  familyName.substring(0, 1).toUpperCase() +  familyName.substring(1);

          result.setProperty("FamilyName", familyName);
        }
        while (familyName.length() < 3);

        do      // Ask as long as the input is less than 3 characters long.
        {
          System.out.print("Enter your first name:  ");      // Prompt user.
          try { firstName = in.readLine().toLowerCase().trim(); }
          catch(IOException ioe) {}      // Will not occur with keyboard.

          if(firstName.length()>=3)
            firstName =  firstName.substring(0, 1).toUpperCase() +  firstName.substring(1);

          result.setProperty("FirstName", firstName);
        }
        while (firstName.length() < 3);

        // Same 3+3 letter prefix that createFilnam puts at the start of result file names.
        String name = familyName.substring(0,3)+firstName.substring(0,3);

        // re-use last result filename of this person, if any
        oldOutFilnam = "";
        // A result file name is the 6-letter prefix, then 6 date digits, then "d", a counter and
        // ".txt", so character 12 of the bare name must be "d".
        File[] filesto = new File(resultDir.length() > 0 ? resultDir : ".").listFiles();
        String newest = "000000d0";
        for(ind = 0; ind < filesto.length; ind++)
        {
          String nam;
          if(filesto[ind].isFile()&&
             (nam = filesto[ind].getAbsolutePath())!=null&&
              nam.substring(nam.replace('\\','/').lastIndexOf("/")+1).startsWith(name)&&
              nam.substring(nam.replace('\\','/').lastIndexOf("/")+13,
                            nam.replace('\\','/').lastIndexOf("/")+14).equals("d")&&
              (nam = nam.substring(nam.replace('\\','/').lastIndexOf("/")+1)).endsWith(".txt"))
          {
            // Reorders the day, month and year digits into year, month, day, followed by "d" and
            // the counter's first digit, so plain string comparison finds the newest file; the
            // start value "000000d0" is lower than any real name.
            String date = nam.substring(10,12)+nam.substring(8,10)+nam.substring(6,8)+nam.substring(12,14);
            if(newest.compareTo(date)<0)
            {
              newest = date;
              oldOutFilnam = nam;
            }
          }
        }
        if(oldOutFilnam.length()>0)
        {
          System.out.print("Take "+oldOutFilnam+"?[y/n]  ");
          String answer = "";
          try
          {
            answer = in.readLine().toLowerCase().trim();
          }
          catch(IOException ioe) {}      // Will not occur with keyboard.
          if(answer.equals("y"))
          {
            // The scan kept only the bare name, so the directory is put back in front.
            oldOutFilnam = resultDir + oldOutFilnam;
            System.out.println("Take "+oldOutFilnam);
          }
          else
            oldOutFilnam = "";
        }
      }
      // In a new series, the image order is shuffled once; it is then stored in the Image keys, so
      // a resumed run gets the same order back.
      if(oldOutFilnam.length()==0) // new result file
      {
        Date timeStamp;
        testInd = 0;
        timeStamp = new Date(System.currentTimeMillis());
        result.setProperty("Date", timeStamp.toString());
        outFilnam = createFilnam(familyName, firstName, timeStamp, resultDir);
        if(mixImages)
          imaFilnam = mixUpImages(imaFilnam);
      }
      else // take last result file
      {
        // readResults restores the image order, imaInd, testInd and the rates from the file, so no
        // shuffle happens here.
        result = readResults(oldOutFilnam);
        familyName = result.getProperty("FamilyName");
        firstName = result.getProperty("FirstName");
        Date timeStamp = new Date(System.currentTimeMillis());
        result.setProperty("Date", timeStamp.toString());
        outFilnam = createFilnam(familyName, firstName, timeStamp, resultDir);
      }
      for (ind = 0; ind < imaFilnam.length; ind++)
      {
        result.setProperty("Image"+int2str(ind, 3), imaFilnam[ind]);
      }
      // The frame is built only after the state above is set, because initComponents reads
      // owner.minJ2KBitRate, imaInd and testInd.
      reductSlider = new xImaMultiMatchJ2Klist1.xSliderButtonPanel(this);
      reductSlider.initComponents();
      make1Test();
    }

    /**
     * Sets up the step given by testInd for image imaInd. It encodes the needed images, picks the
     * left and right files, updates the labels, and shows the viewer with the slider frame below
     * it.
     */
    public void make1Test()
    {
      Date timeStamp = new Date();
      long handle = timeStamp.getTime();
      // Seeded from the clock; it is used only to choose the side of the jp2 image in the middle
      // steps.
      Random lotto = new Random(handle);

      // The original is shown in a separate viewer at the bottom-left of the screen, once per
      // image.
      if(testInd==0) // show the original image of a new test series
      {
        System.out.println("Image "+imaInd+": "+imaFilnam[imaInd]);
        if(oriviewer == null)
          oriviewer = new x2Viewer(false);
        String oriArray[] = new String[1];
        oriArray[0] = imaFilnam[imaInd];
        oriviewer.loadAndDisplay(oriArray);
        oriviewer.setLocation(0, (int)(screenSize.getHeight() - oriviewer.getHeight()));
        minJ2KBitPercRate = 0.;
      }
      // The slider background is red in the two steps that compare with the original (0 and
      // anzStuf+1) and white otherwise.
      if(testInd!=0&&testInd!=anzStuf+1)
        reductSlider.jReductSlider.setBackground(new Color(1.f, 1.f, 1.f));
      else
        reductSlider.jReductSlider.setBackground(new Color(1.f, 0.f, 0.f));
      if(testInd==0)
      {
        String ind4file = int2str(imaInd, 3);
        try
        {
          // maxJ2KBitRate is bits per pixel of the rate-100 encoding: for example, a 512x512 image
          // whose jp2 file has 262144 bytes gives 8*262144/262144 = 8. If an
          // IllegalArgumentException is thrown, the previous value stays.
          RenderedOp PNM_s = JAI.create("fileload", imaFilnam[imaInd]);
          filnam1 = convImag(imaFilnam[imaInd], "jp2", 100.);

          maxJ2KBitRate = 8.*(new File(filnam1)).length()/(PNM_s.getWidth()*PNM_s.getHeight());
        }
        catch (IllegalArgumentException e)
        {
        }
        filnam2 = convImag(imaFilnam[imaInd], "jp3", 100.);
        double[] rates2 = calcCmpRates(imaFilnam[imaInd], filnam1, filnam2);
        maxJ2KCmpTecRate = rates2[0];
        maxK3KCmpTecRate = rates2[1];
        minAllowedJ2KBitRate = minMinAllowedJ2KBitRate;
        // convImag returns null when the converter fails, so the rate is raised from 0 to 0.001,
        // then 0.0015, 0.00225 and so on; the loop ends only once a conversion succeeds.
        filnam1 = convImag(imaFilnam[imaInd], "jp2", minAllowedJ2KBitRate);
        if (filnam1 == null)
        {
          do
          {
            minAllowedJ2KBitRate = (minAllowedJ2KBitRate > 0.) ? minAllowedJ2KBitRate * 1.5 : 0.001; // 0. (no MinBitRate) goes on from 0.001
            filnam1 = convImag(imaFilnam[imaInd], "jp2", minAllowedJ2KBitRate);
            System.out.println(minAllowedJ2KBitRate);
          }    // retry with a higher rate
          while (filnam1 == null);
        }
        minJ2KBitRate = minAllowedJ2KBitRate;
        result.setProperty("LoJ2K"+ind4file, ""+minJ2KBitRate);
        // Test 0 starts adjusting from the lowest working rate.
        maxJ2KBitPercRate = minJ2KBitRate;
      }
      else if(testInd==1)
      {
        filnam1 = convImag(imaFilnam[imaInd], "jp2", minAllowedJ2KBitRate);
        filnam2 = convImag(imaFilnam[imaInd], "jpg", crate2);
        // The slider value at this moment is mapped around the stored low rate, so
        // minJ2KBitPercRate starts from the current slider position.
        minJ2KBitPercRate =
            fkt(reductSlider.jReductSlider.getValue(), minJ2KBitPercRate, minAllowedJ2KBitRate, maxJ2KBitRate);
      }
      else if(testInd==anzStuf+1)
      {
         // The jp2 image at crates1[anzStuf+1], the top of the scale, is kept in filnam1 only for
         // the rate calculation in nextCompression; the display shows the original against jp3.
         crate2 = minAllowedJ2KBitRate;
         filnam1 = convImag(imaFilnam[imaInd], "jp2", crates1[testInd]);
         filnam2 = convImag(imaFilnam[imaInd], "jp3", crate2);
      }
      else
      {
        // Both images start at the same rate; the user then adjusts the one on the right.
        crate2 = crates1[testInd];
        filnam1 = convImag(imaFilnam[imaInd], "jp2", crates1[testInd]);
        filnam2 = convImag(imaFilnam[imaInd], "jp3", crates1[testInd]);
      }
      // Called after the rates above are set, because the labels show them.
      reductSlider.setRateLabels();
      String filArray[] = new String[2];
      if(testInd==0)
      {
        filArray[0] = imaFilnam[imaInd];
        filArray[1] = filnam1;
      }
      else if(testInd==1)
      {
        filArray[0] = filnam2;
        filArray[1] = filnam1;
      }
      else if(testInd==anzStuf+1)
      {
        filArray[0] = imaFilnam[imaInd];
        filArray[1] = filnam2;
      }
      else
      {
        j2kAtLeft = lotto.nextBoolean();
        System.out.println("j2kAtLeft -> "+j2kAtLeft);
        if(j2kAtLeft)
        {
          filArray[0] = filnam1;
          filArray[1] = filnam2;
        }
        else
        {
          filArray[0] = filnam2;
          filArray[1] = filnam1;
        }
      }
      if(viewFullDisp)
        viewer.setFullDisp(true);
      viewer.loadAndDisplay(filArray);
      viewer.setLocation((int)(screenSize.getWidth()/2.-viewer.getWidth()/2), 0);
      reductSlider.setLocation((int)(screenSize.getWidth()/2.-reductSlider.getWidth()/2), viewer.getHeight());
      // At 5000, fkt returns the current rate, so every new step starts from the rate just
      // encoded.
      reductSlider.setReductSliderValue(5000);
      reductSlider.setVisible(true);
      System.out.println("Test ID "+testInd+", Proceed...");
      viewer.setTitle("Proceed...");
    }

    /**
     * Turns the slider position into a new rate relative to the stored rate for this step, using
     * fkt, and re-encodes only the image on the right. The slider is then reset to 5000, so each
     * drag is a change from the new rate and not from the first one.
     */
    public void adjustCmpRate()
    {
      String filArray[] = new String[2];
      switchCursor(true);
      if(testInd==0) // manual adjustment of j2k-compRate
      {
        maxJ2KBitPercRate =
          fkt(reductSlider.jReductSlider.getValue(), maxJ2KBitPercRate, minAllowedJ2KBitRate, maxJ2KBitRate);
        filnam1 = convImag(imaFilnam[imaInd], "jp2", maxJ2KBitPercRate);
        filArray[0] =  imaFilnam[imaInd];
        filArray[1] =  filnam1;
      }
      else if(testInd==1) // manual adjustment of j2k-compRate against jpg
      {
        minJ2KBitPercRate =
            fkt(reductSlider.jReductSlider.getValue(), minJ2KBitPercRate, minAllowedJ2KBitRate, maxJ2KBitRate);
        filnam1 = convImag(imaFilnam[imaInd], "jp2", minJ2KBitPercRate);
        filArray[0] = filnam2;
        filArray[1] = filnam1;
      }
      else if(testInd==anzStuf+1) // manual adjustment of k3k-compRate
      {
        crate2 =
            fkt(reductSlider.jReductSlider.getValue(), crate2, minAllowedJ2KBitRate, maxJ2KBitRate);
        filnam2 = convImag(imaFilnam[imaInd], "jp3", crate2);
        filArray[0] =  imaFilnam[imaInd];
        filArray[1] =  filnam2;
      }
      else // manual adjustment of the compRate of the right image
      {
        // The image on the right is the one adjusted: jp3 (crate2) when jp2 is on the left,
        // otherwise jp2 (crates1[testInd]).
        if(j2kAtLeft)
        {
          crate2 =
            fkt(reductSlider.jReductSlider.getValue(), crate2, minAllowedJ2KBitRate, maxJ2KBitRate);
          filnam2 = convImag(imaFilnam[imaInd], "jp3", crate2);
          filArray[0] = filnam1;
          filArray[1] = filnam2;
        }
        else
        {
          crates1[testInd] =
            fkt(reductSlider.jReductSlider.getValue(), crates1[testInd], minAllowedJ2KBitRate, maxJ2KBitRate);
          filnam1 = convImag(imaFilnam[imaInd], "jp2", crates1[testInd]);
          filArray[0] =  filnam2;
          filArray[1] =  filnam1;
        }
      }
      if(viewFullDisp)
        viewer.setFullDisp(true);
      viewer.loadAndDisplay(filArray);
      reductSlider.setReductSliderValue(5000);
      switchCursor(false);
      viewer.setTitle("Ajust compression factor...");
    }

    /**
     * Records the current step under result, writes the result file, and advances testInd and, at
     * the end of a series, imaInd. With stayHere, it saves and advances but does not display the
     * next step.
     */
    public void nextCompression(boolean stayHere)
    {
      // Leaving test 1 means both end rates are known, so crates1 is built for the middle steps.
      if(testInd==1&&!stayHere)
      {
        result.setProperty(
            "LoJ2K"+int2str(imaInd, 3), ""+minJ2KBitRate);
        initCompressionRates(anzStuf, minJ2KBitPercRate, maxJ2KBitPercRate);
      }
      // The busy cursor is set only when the next step will be displayed; it is reset after
      // make1Test.
      if(!stayHere)
      switchCursor(true);
      if(testInd==0)
      {
        System.out.println("J2K, K3K: "+maxJ2KBitRate);
        System.out.println("           "+maxJ2KCmpTecRate+", "+maxK3KCmpTecRate);
        // The DEF entry has four "/"-separated fields, each cut to 20 characters: maxJ2KBitRate
        // twice, then the rate-100 jp2 and jp3 ratios.
        result.setProperty(
            "Test_"+int2str(imaInd,3)+"_"+"DEF",
            dou2str( maxJ2KBitRate, 20) + "/" +
            dou2str( maxJ2KBitRate, 20) + "/" +
            dou2str( maxJ2KCmpTecRate, 20) + "/" +
            dou2str( maxK3KCmpTecRate, 20));
        // The original is passed as the third file, so rates[1] is its length divided by itself,
        // 1.0, and rates[3] stays -1; the TIF entry therefore records -1 for k3k.
        double[] rates = calcCmpRates(imaFilnam[imaInd], filnam1, imaFilnam[imaInd]);
        System.out.println("J2K, TIF: "+maxJ2KBitPercRate+", "+(-1.));
        System.out.println("          "+rates[0]+", "+rates[1]);
        // A positive rates[2] means the bit rate was read from a cached file name; otherwise the
        // requested rate is recorded.
        String j2k_cmp = (rates[2]>0.?""+rates[2]  :dou2str(maxJ2KBitPercRate,20));
        String k3k_cmp = (rates[3]>0.?""+rates[3]  :dou2str(-1., 20));
        result.setProperty(
            "Test_"+int2str(imaInd,3)+"_"+"TIF",
            j2k_cmp + "/" +
            k3k_cmp + "/" +
            dou2str( rates[0], 20) + "/" +
            dou2str( rates[1], 20));
      }
      else if(testInd==1)
      {
        initCompressionRates(anzStuf, minJ2KBitPercRate,maxJ2KBitPercRate);
        result.setProperty(
            "LoJ2Kperc"+int2str(imaInd, 3), ""+minJ2KBitPercRate);
        result.setProperty(
            "HiJ2Kperc"+int2str(imaInd, 3), ""+maxJ2KBitPercRate);
        double[] rates = calcCmpRates(imaFilnam[imaInd], filnam1, filnam2);
        System.out.println("J2K, JPG: "+minJ2KBitPercRate+", "+(0.));
        System.out.println("          "+rates[0]+", "+rates[1]);
      }
      else
      {
        double[] rates = calcCmpRates(imaFilnam[imaInd], filnam1, filnam2);
        System.out.println("J2K, K3K: "+crates1[testInd]+", "+crate2);
        System.out.println("           "+rates[0]+", "+rates[1]);
        String j2k_cmp = (rates[2]>0.?""+rates[2]:dou2str(crates1[testInd],20));
        String k3k_cmp = (rates[3]>0.?""+rates[3]:dou2str(crate2, 20));
        // Middle steps are stored as testInd-2, so steps 2 to anzStuf+1 become keys 000 to
        // anzStuf-1; test 1 writes no Test_ key, only LoJ2Kperc and HiJ2Kperc.
        result.setProperty(
            "Test_"+int2str(imaInd,3)+"_"+int2str(testInd-2,3),
            j2k_cmp+"/"+k3k_cmp+"/"+dou2str(rates[0],20)+"/"+dou2str(rates[1],20));
      }
      testInd++;
      // After step anzStuf+1 the next image starts at step 0; after the last image the file is
      // written one last time and the program exits.
      if(testInd>anzStuf+1)
      {
        testInd = 0;
        crate2 = minAllowedJ2KBitRate;
        imaInd ++;
        if(imaInd >= imaFilnam.length)
        {
          writeParameters(result, resultDir+outFilnam);
          System.out.println("Test set completed");
          System.exit(0);
        }
      }
      // Writing after each step lets an interrupted run be resumed through readResults.
      writeParameters(result, resultDir+outFilnam);
      if(stayHere)
      {
        // With stayHere the cursor is not reset and the next step is not shown.
        return;
      }
      else make1Test();
      switchCursor(false);
      viewer.setTitle("Ajust compression factor...");
    } // nextCompression
    
    // getCompressionRates
    public void initCompressionRates(int anzSte, double minx, double maxx)
    {
      int ind;
      crates1 = new double[anzSte+2];
      for(ind = 0; ind < anzSte+2; ind++)
      {
        crates1[ind] = Math.pow(maxx, (1./3.)) +
        (Math.pow(minx, (1./3.)) - Math.pow(maxx, (1./3.)))*(anzSte-ind+1)/(anzSte-1.);
        crates1[ind] = Math.pow(crates1[ind], 3.);
        System.out.println("Rate["+ind+"]: "+crates1[ind]);
      }
    }
    
    /**
     * Shows the wait cursor on both frames while images are being encoded.
     */
    public void switchCursor(boolean busy)
    {
      if(busy)
      {
        viewer.setCursor(Cursor.getPredefinedCursor(java.awt.Cursor.WAIT_CURSOR));
        reductSlider.setCursor(Cursor.getPredefinedCursor(java.awt.Cursor.WAIT_CURSOR));
        System.out.println("please wait...");
        viewer.setTitle("please wait...");
      }
      else
      {
        viewer.setCursor(Cursor.getDefaultCursor());
        reductSlider.setCursor(Cursor.getDefaultCursor());
      }
    }

    // int2str
    public static String int2str(int I, int anzDat)
    {
      String backstr = "000000000000000000000000000000000000000000000000000000000000";
      backstr = backstr + I;
      return backstr.substring(backstr.length()-anzDat);
    }

    /**
     * Formats with 20 decimals through xFormat, then cuts the trimmed text to its first anzDat
     * characters, padding with zeros when it is shorter; extra digits are cut off, not rounded.
     */
    public static String dou2str(double D, int anzDat)
    {
      String strI;
      xParam fpara;
      String backstr = "000000000000000000000000000000000000000000000000000000000000";
      String frmStr = "%30.20f";
      fpara         = new xParam();
      fpara = fpara.put(D);
      strI = xFormat.sprintf(frmStr, fpara);
      strI = strI.trim();
      strI = strI + backstr;
      return(strI.substring(0,anzDat));
    }

    /**
     * Returns {jp2 ratio, k3k ratio, jp2 bit rate, k3k bit rate}. For a cached .ppm, getImageSize
     * reads them from the name; otherwise, the ratio is original bytes over file bytes (786432
     * over 49152 gives 16) and the bit rate stays -1.
     */
    public static double[] calcCmpRates(String filnamO, String filnamJ2K, String filnamK3K)
    {
      double[] rates;
      double[] dum_I;
      double orlen;
      int ind;

      rates = new double[4];
      orlen = (double)(new File(filnamO)).length();

      for(ind=0; ind < rates.length; ind++)
      {
        rates[ind] = -1.;
      }

      if((dum_I = getImageSize(filnamJ2K)) != null)
      {
        rates[0] = dum_I[1];
        rates[2] = dum_I[0];
      }
      else
        rates[0]=orlen/(double)(new File(filnamJ2K)).length();
      if((dum_I = getImageSize(filnamK3K)) != null)
      {
        rates[1] = dum_I[1];
        rates[3] = dum_I[0];
      }
      else
        rates[1]=orlen/(double)(new File(filnamK3K).length());
      return(rates);
    } // calcCmpRates

    // reads bit rate and compression rate from the name of a cached image
    public static double[] getImageSize(String filname)
    {
      double[] rates = null;
      int ind;
      int anfang = 0;

      // The suffix checked starts at the underscore before the bit rate field, so the fields
      // may have any length, as in "_0-0235525_jp2_313-78894.ppm".
      if((ind=(
          filname.lastIndexOf('_', filname.lastIndexOf("_jp")-1)))
          >anfang)
      {
        String endstr = filname.substring(ind);
        if(endstr.startsWith("_")&&
           (endstr.substring(endstr.indexOf("_jp")).startsWith("_jp2_")||endstr.substring(endstr.indexOf("_jp")).startsWith("_jp3_"))&&
           endstr.endsWith(".ppm"))
        {
          rates = new double[2];
          String numstr = endstr.substring(1, endstr.indexOf("_jp"));
          rates[0] = Double.parseDouble(numstr.replace('-','.'));
          // Skipping 5 characters passes over "_jp2_" or "_jp3_"; the last 4 characters, ".ppm",
          // are then dropped.
          numstr = endstr.substring(endstr.indexOf("_jp")+5);
          rates[1] = Double.parseDouble(
              numstr.substring(0,numstr.length()-4).
              replace('-','.'));
        }
      }
      return(rates);
    } // getImageSize

    /**
     * Builds a random permutation: for each slot it draws indices until it finds one not used yet.
     * An empty array gives an empty result.
     */
    public String[] mixUpImages(String[] filarr)
    {
      int ind, ima = 0;
      boolean read;
      boolean[] used = new boolean[filarr.length];
      String[] mixarr = new String[filarr.length];
      Date timeStamp = new Date();
      long handle = timeStamp.getTime();
      Random lotto = new Random(handle);

      for(ind=0; ind < filarr.length; ind++)
      {
        read = false;
        while(!read)
        {
          ima = (int)Math.round((filarr.length-1)*lotto.nextDouble());
          if(!used[ima])
          {
            read = true;
            used[ima] = true;
          }
        }
        mixarr[ind] = filarr[ima];
      }
      return(mixarr);
    } // mixUpImages

    /**
     * Builds prefix + short German date with the dots removed + "d" + counter + ".txt", raising
     * the counter from 0 until no file of that name exists in dir. It returns the name without
     * dir, and the callers put resultDir in front. Both names need at least 3 characters.
     */
    public String createFilnam(String familyName, String firstName, Date timeStamp, String dir)
    {
      int ind;
      String filnam;
      String bstr =
          familyName.substring(0,3)+firstName.substring(0,3)+
          DateFormat.getDateInstance(DateFormat.SHORT, Locale.GERMANY).format(timeStamp);
      while(bstr.indexOf('.')>=0)
        bstr = bstr.substring(0, bstr.indexOf('.')) + bstr.substring(bstr.indexOf('.')+1);
      bstr += "d";
      filnam = dir+bstr + (ind = 0) + ".txt";
      while((new File(filnam)).exists())
      {
        // Increments ind once and uses the new value.
        filnam = dir+bstr + (ind = ++ind) + ".txt";
      }
      filnam = bstr + ind + ".txt";
      return(filnam);
    } // createFilnam

    /**
     * Maps slider position x around the current rate min: the right half moves toward maxx and the
     * left half toward minx, by the fraction y^4, so the middle moves slowly. The result is
     * snapped to one of 101 points spaced evenly in log between minx and maxx. Example: minx=0.01,
     * maxx=1, min=0.1 and x=7500 give a=0.0625 and b=0.15625; z rounds to 0.60, so 0.01*100^0.6 =
     * 0.1585 is returned.
     */
    public static double fkt(double x, double min, double minx, double maxx)
    {
      // Already at an end of the range and pushed further out, the end is returned without
      // snapping.
      if(min==minx&&x<5000) return minx;
      if(min==maxx&&x>5000) return maxx;
      double y =  2*(x/9999.-0.5);
      double a = ((y>=0)?+1:-1) * Math.pow(y, 4.);
      double b = min + ((a>0)?(a*(maxx-min)):-a*(minx-min));
      b = (b<maxx)?b:maxx;
      b = (b>minx)?b:minx;
      // find nearest progressive step on a logarithmic scale
      double z, step; // pace and state
      step = 100.;
      z = Math.rint((Math.log(b)-Math.log(minx))/
        (Math.log(maxx)-Math.log(minx))*step)/step;
      return(Math.exp(Math.log(minx)+z*(Math.log(maxx)-Math.log(minx))));
    }

    /**
     * Takes 200 rates spaced in log from minx to maxx and snaps each to the same 100-step grid as
     * fkt, skipping repeats. For each grid rate not yet cached, it encodes the image and decodes
     * the result to a ppm named prefix_<rate>_<type>_<ratio>.ppm in dir, the form read by
     * getImageSize and xImageFilter. convImag finds these files only when its own grid bounds
     * equal minx and maxx.
     */
    public void generateTemp(String filnamO, String dir, String type, double minx, double maxx)
    {
      String filnameO, filName, oldFilName, filNamej2k, filnamej2k;
      int ind;
      String tempFil = "";
      oldFilName = "";

      int steps = 200;
      double x;
      double c, z, step = 100.; // pace and state

      for(ind = 0; ind < steps; ind++)
      {
        x = Math.exp(Math.log (minx) + ((double)ind/steps) * (Math.log (maxx)-Math.log (minx)));
        if(x>=minx&&x<=maxx)
        {
          // find progressive step nearest to x
          z = Math.rint((Math.log(x)-Math.log(minx))/
            (Math.log(maxx)-Math.log(minx))*step)/step;
          c = Math.exp(Math.log(minx)+z*(Math.log(maxx)-Math.log(minx)));

          filnameO = filnamO.substring(0, filnamO.lastIndexOf('.'));
          filnameO = filnameO.substring(filnameO.lastIndexOf('\\')+1);
          // Rate text with 10 decimals and '.' replaced by '-', as convImag builds it for lookups.
          tempFil = xFormat.sprintf("%10.10f", new xParam().put(c)).trim().replace('.','-');
          dir = dir.replace('\\','/');
          if(!dir.substring(dir.length()-1).equals("/"))
            dir += "/";
          filName = filnameO+"_"+tempFil+"_"+type+"_";
          if(!filName.equals(oldFilName))
          {
            oldFilName = filName;
            File[] tmpfiles;
            tmpfiles = new File(dir).listFiles(new xImaMultiMatchJ2Klist1.xImageFilter(filName));
            if(tmpfiles.length > 0)
            {
              tempFil = tmpfiles[0].getPath();
              System.out.println(tempFil+" already existing");
            }
            else
            {
              // The encoder gets the rate rounded to the same 10 decimals that appear in the name.
              x = Double.parseDouble(xFormat.sprintf("%10.10f", new xParam().put(c)));
              filnamej2k = convImag(filnamO, type, x);
              // A type other than jpg, jp2 or jp3 makes convImag decode to that format, here ppm.
              tempFil = convImag(filnamej2k, "ppm", -1.);
              double rate = (double)(new File(filnamO).length())/(new File(filnamej2k).length());
              String tempFil0 = xFormat.sprintf("%10.10f", new xParam().put(rate)).trim().replace('.','-');
              filNamej2k = filName+tempFil0+".ppm";
              (new File(filnamej2k)).delete();
              (new File(tempFil)).renameTo(new File(dir+filNamej2k));
              System.out.println(dir+filNamej2k+", "+x);
            }
          }
        }
      }
    } // generateTemp

    /**
     * For each image, it finds the rate-100 bit rate and the lowest rate that encodes, as
     * make1Test does, and caches jp2 and jp3 images over that range. If an
     * IllegalArgumentException is thrown, maxOrigJ2KBitRate stays 0.
     */
    public void generateAllTemps()
    {
      for(int ind = 0; ind < imaFilnam.length; ind++)
      {
        System.out.println(imaFilnam[ind]);
        String ind4file = int2str(ind, 3);
        double maxOrigJ2KBitRate = 0.;
        try
        {
          RenderedOp PNM_s = JAI.create("fileload", imaFilnam[ind]);
          filnam1 = convImag(imaFilnam[ind], "jp2", 100.);

          maxOrigJ2KBitRate = 8.*(new File(filnam1)).length()/(PNM_s.getWidth()*PNM_s.getHeight());
        }
        catch (IllegalArgumentException e)
        {
        }
        double minAllowedJ2KBitRate = minMinAllowedJ2KBitRate;
        filnam1 = convImag(imaFilnam[ind], "jp2", minAllowedJ2KBitRate);
        if (filnam1 == null)
        {
          do
          {
            minAllowedJ2KBitRate = (minAllowedJ2KBitRate > 0.) ? minAllowedJ2KBitRate * 1.5 : 0.001; // 0. (no MinBitRate) goes on from 0.001
            filnam1 = convImag(imaFilnam[ind], "jp2", minAllowedJ2KBitRate);
            System.out.println(minAllowedJ2KBitRate);
          }    // retry with a higher rate
          while (filnam1 == null);
        }
        generateTemp(imaFilnam[ind], tempDir, "jp2", minAllowedJ2KBitRate, maxOrigJ2KBitRate);
        generateTemp(imaFilnam[ind], tempDir, "jp3", minAllowedJ2KBitRate, maxOrigJ2KBitRate);
      }
    }

    // convert images
    public String convImag(String filNam, String type, double rate)
    {
      String outFilnam;
      String filnamOutTmp;
      File outFile;

      if(!tempDir.equals("none") && (type.equals("jp2")||type.equals("jp3")))
      {
        double c, z;
        double step = 100.; // pace and state
        // look for a cached image at the progressive step nearest to rate
        z = Math.rint((Math.log(rate)-Math.log(minAllowedJ2KBitRate))/
            (Math.log(maxJ2KBitRate)-Math.log(minAllowedJ2KBitRate))*step)/step;
        c = Math.exp(Math.log(minAllowedJ2KBitRate) +
          z*(Math.log(maxJ2KBitRate)-Math.log(minAllowedJ2KBitRate)));
        filnamOutTmp = filNam.substring(0, filNam.lastIndexOf('.'));
        filnamOutTmp = filnamOutTmp.substring(filnamOutTmp.lastIndexOf('\\')+1);
        String tempFil = xFormat.sprintf("%10.10f", new xParam().put(c)).trim().replace('.','-');
        String fileName = filnamOutTmp+"_"+tempFil+"_"+type+"_";
        File[] tmpfiles;
        tmpfiles = new File(tempDir).listFiles(new xImaMultiMatchJ2Klist1.xImageFilter(fileName));

        if(tmpfiles.length > 0)
        {
          return tmpfiles[0].getPath().replace('\\', '/');
        }
      }
      // Only a message is printed; the conversion is still attempted.
      if(type.equals("jp2")&&filNam.endsWith("jp3")||
         type.equals("jp3")&&filNam.endsWith("jp2"))
      {
        System.out.println("Image conversion from "+filNam+" to '"+type+"' type is not implemented");
      }

      filnamOutTmp = filNam;
      String filnamO = filNam;

      // A .jp3 input is renamed to .jp2 for the converter, and the last block renames it back.
      if(filNam.endsWith(".jp3"))
      {
        filnamOutTmp = filNam.substring(0, filNam.lastIndexOf("."))+".jp2";
        outFile = new File(filNam);
        outFile.renameTo(new File(filnamOutTmp));
      }
      String filnamIn = filnamOutTmp;
      // The output takes the input base name plus a digit for the type, for example "img.ppm" to
      // jp2 gives "img2.jp2". The directory is then stripped, so the file is written in the
      // working directory.
      outFilnam = filnamOutTmp.substring(0, filnamOutTmp.lastIndexOf("."));
      if(type.equals("jpg"))
        outFilnam += "1.jpg";
      else if(type.equals("jp2"))
        outFilnam += "2.jp2";
      else if(type.equals("jp3"))
        outFilnam += "3.jp3";
      else
        outFilnam += "4."+type;
      filnamOutTmp = outFilnam;
      filnamOutTmp = filnamOutTmp.replace('\\', '/');
      filnamOutTmp = filnamOutTmp.substring(filnamOutTmp.lastIndexOf("/")+1);
      // jp3 output is written under a .jp2 name ("img3.jp2") and renamed to "img3.jp3" after the
      // conversion.
      if (type.equals("jp3") == true)
          filNam = filnamOutTmp.substring(0, filnamOutTmp.lastIndexOf('.')+1) + "jp2";
      else
          filNam = filnamOutTmp;
      outFile = new File(filnamOutTmp);
      if (outFile.exists() == true) outFile.delete();
      try
      {
        String[] args = null;
        if(type.equals("jpg"))
        {
          args = new String[6];
          args[0] = "-i";
          args[1] = filnamIn;
          args[2] = "-o";
          args[3] = filNam;
          args[4] = "-quali";
          args[5] = ""+rate;
        }
        else if (type.equals("jp2"))
        {
          args = new String[6];
          args[0] = "-i";
          args[1] = filnamIn;
          args[2] = "-o";
          args[3] = filNam;
          // The alfa value, -1 for jp2 and alfVal for jp3, is stored through xProps or
          // xEnv.setRegistry before the converter is created.
          if(alfFil.length() > 0)
            (new xProps(alfFil)).setDouProp("alfa", -1.);
          else
            xEnv.setRegistry("", "HKEY_CURRENT_USER\\Environment", "ALFA", "-1.");
          args[4] = "-rate";
          args[5] = ""+rate;
        }
        else if (type.equals("jp3"))
        {
          args = new String[6];
          args[0] = "-i";
          args[1] = filnamIn;
          args[2] = "-o";
          args[3] = filNam;
          if(alfFil.length() > 0)
            (new xProps(alfFil)).setDouProp("alfa", alfVal);
          else
            xEnv.setRegistry("", "HKEY_CURRENT_USER\\Environment", "ALFA", ""+alfVal);
          args[4] = "-rate";
          args[5] = ""+rate;
        }
        else
        {
          args = new String[4];
          args[0] = "-i";
          args[1] = filnamIn;
          args[2] = "-o";
          args[3] = filNam;
          // When decoding, the alfa value follows the extension of the input file.
          if(filnamO.endsWith("jp2"))
            if(alfFil.length() > 0)
              (new xProps(alfFil)).setDouProp("alfa", -1.);
            else
              xEnv.setRegistry("", "HKEY_CURRENT_USER\\Environment", "ALFA", "-1.");
          else if(filnamO.endsWith("jp3"))
            if(alfFil.length() > 0)
              (new xProps(alfFil)).setDouProp("alfa", alfVal);
            else
              xEnv.setRegistry("", "HKEY_CURRENT_USER\\Environment", "ALFA", ""+alfVal);
        }
        // compress
        xImageConverter conv1;
        try
        {
          // A failure here returns null, which the rate search in make1Test and generateAllTemps
          // uses to detect a rate that is too low.
          conv1 = new xImageConverter(args);
        }
        catch(Exception e)
        {
          System.out.println(e);
          System.out.println("cant convert "+filnamO+" to "+filnamOutTmp);
          conv1 = null;
          return null;
        }
        if(type.equals("jp3"))
        {
          outFile = new File(filNam);
          outFile.renameTo(new File(filnamOutTmp));
        }
      }
      catch(Exception e)
      {
        // Any other failure only prints a message, and the output path is still returned.
        System.out.println("Image conversion from "+filnamO+" to "+filnamOutTmp+" failed");
      }
      if(filnamO.endsWith(".jp3"))
      {
        outFile = new File(filnamIn);
        outFile.renameTo(new File(filnamO));
      }
      return(filnamOutTmp);
    } // convImag

    /**
     * Reloads a saved result file and sets the state to the step after the last one recorded. It
     * runs after readParameters, which sizes imaFilnam. Properties keys come in no fixed order, so
     * the first pass finds the highest image index with a Test_ key, and the second pass reads the
     * state of that image only.
     */
    public Properties readResults(String oldOutFilnam)
    {
      Properties properties = null;
      String key, val, numString;
      int ind, maximaInd = 0, maxtestInd = 0;
      Enumeration keys;
      double[] minMinBitRateI;

      minMinBitRateI = new double[imaFilnam.length];
      if(oldOutFilnam != null&&oldOutFilnam.trim().length() > 0)
        properties = readParameterFile(oldOutFilnam);

      if(properties != null)
      {
        keys = properties.keys();
        while(keys.hasMoreElements())
        {
          key = (String)keys.nextElement();
          if(key.equals("FirstName"))
            val = (String)properties.get(key);
          else if(key.equals("FamilyName"))
            val = (String)properties.get(key);
          else if(key.equals("Date"))
            val = (String)properties.get(key);
          else if(key.startsWith("Image"))
          {
            // Image keys carry a 3-digit index and overwrite imaFilnam at that index, restoring
            // the saved order.
            ind = Integer.parseInt(key.substring(5));
            imaFilnam[ind] = (String)properties.get(key);
          }
          else if(key.startsWith("LoJ2K")&&!key.startsWith("LoJ2Kperc"))
          {
            ind = Integer.parseInt(key.substring(5));
            minMinBitRateI[ind] = Double.parseDouble((String)properties.get(key));
          }
          else if(key.startsWith("LoJ2Kperc"))
          {
            ind = Integer.parseInt(key.substring(9));
            minJ2KBitPercRate = Double.parseDouble((String)properties.get(key));
          }
          else if(key.startsWith("HiJ2Kperc"))
          {
            ind = Integer.parseInt(key.substring(9));
            maxJ2KBitPercRate = Double.parseDouble((String)properties.get(key));
          }
          else if(key.startsWith("Test_")&&key.endsWith("_DEF"))
          {
            numString = key.substring(new String("Test_").length());
            imaInd = Integer.parseInt(numString.substring(0, numString.indexOf('_')));
            maximaInd = (maximaInd<imaInd)?imaInd:maximaInd;
            numString = (String)properties.get(key);
            maxJ2KBitRate =
              Double.parseDouble(numString.substring(0, numString.indexOf('/')));
            numString = numString.substring(numString.indexOf('/')+1);
            numString = numString.substring(numString.indexOf('/')+1);
            maxJ2KCmpTecRate =
                Double.parseDouble(numString.substring(0, numString.indexOf('/')));
            maxK3KCmpTecRate =
                Double.parseDouble(numString.substring(numString.indexOf('/')+1));
          }
          else if(key.startsWith("Test_")&&key.endsWith("_TIF"))
          {
            numString = key.substring(new String("Test_").length());
            imaInd = Integer.parseInt(numString.substring(0, numString.indexOf('_')));
            maximaInd = (maximaInd<imaInd)?imaInd:maximaInd;
          }
          else if(key.startsWith("Test_"))
          {
            numString = key.substring(new String("Test_").length());
            imaInd = Integer.parseInt(numString.substring(0, numString.indexOf('_')));
            numString = numString.substring(numString.indexOf('_')+1);
            testInd = Integer.parseInt(numString);
            maximaInd = (maximaInd<imaInd)?imaInd:maximaInd;
          }
        }
        keys = properties.keys();
        while(keys.hasMoreElements())
        {
          key = (String)keys.nextElement();
          if(key.startsWith("Test_"))
          {
            numString = key.substring(new String("Test_").length());
            imaInd = Integer.parseInt(numString.substring(0, numString.indexOf('_')));
            if(imaInd==maximaInd)
            {
              if(key.endsWith("_DEF"))
              {
                // The DEF and TIF entries belong to step 0.
                testInd = 0;
                numString = (String)properties.get(key);
                maxJ2KBitRate =
                    Double.parseDouble(numString.substring(0, numString.indexOf('/')));
              }
              else if(key.endsWith("_TIF"))
              {
                testInd = 0;
                numString = (String)properties.get(key);
              }
              else
              {
                // Middle tests are stored as testInd-2, so adding two here restores the test index,
                // which is above the DEF/TIF case for any numbered test.
                numString = numString.substring(numString.indexOf('_')+1);
                testInd = Integer.parseInt(numString);
                testInd += 2;
              }
              // The highest step wins, and crate2 is taken from its second field, the rate of the
              // non-jp2 image.
              if(maxtestInd<testInd)
              {
                maxtestInd = testInd;
                numString = (String)properties.get(key);
                numString = numString.substring(numString.indexOf('/')+1);
                crate2 = Double.parseDouble(numString.substring(0, numString.indexOf('/')));
              }
            }
          }
          else if(key.startsWith("LoJ2K")&&!key.startsWith("LoJ2Kperc"))
          {
            imaInd = Integer.parseInt(key.substring(5));
            if(imaInd==maximaInd)
              minAllowedJ2KBitRate = Double.parseDouble((String)properties.get(key));
          }
          else if(key.startsWith("LoJ2Kperc")&&Integer.parseInt(key.substring(9))==maximaInd)
            minJ2KBitPercRate = Double.parseDouble((String)properties.get(key));
          else if(key.startsWith("HiJ2Kperc")&&Integer.parseInt(key.substring(9))==maximaInd)
            maxJ2KBitPercRate = Double.parseDouble((String)properties.get(key));
        }
      }
      // For example, if the last key of image 2 is Test_002_001, testInd becomes 3 and the run
      // resumes at step 4 of image 2.
      testInd = maxtestInd;
      imaInd = maximaInd;
      minJ2KBitRate = minMinBitRateI[imaInd];
      // The middle steps need crates1, which is rebuilt from the stored end rates.
      if(testInd > 0)
      {
        initCompressionRates(anzStuf, minJ2KBitPercRate, maxJ2KBitPercRate);
      }
      testInd++;
      if(testInd>anzStuf+1)
      {
        testInd = 0;
        crate2 = minAllowedJ2KBitRate;
        imaInd ++;
        if(imaInd >= imaFilnam.length)
        {
          System.out.println("Test set completed");
          System.exit(0);
        }
      }
      System.out.println("imaInd: "+imaInd + ", testInd: "+testInd);
      if(testInd > 1)
        for(int ind3 = 0; ind3 < anzStuf; ind3++)
          xFormat.printf(
            "index:%3d,    crates1:%10.6f\n",
            new xParam().put(ind3).put(crates1[ind3]));
      System.out.println();
      return(properties);
    } // readResults

    /**
     * Two passes over the keys: the first finds the highest Image index to size imaFilnam, and the
     * second fills it and reads the other settings. Gaps are then removed, so Image000 and
     * Image002 give 2 images; without a parameter file, the list is empty. Keys are matched by
     * prefix.
     */
    public void readParameters(String parafil)
    {
      int ind;
      String nam;
      Enumeration keys;

      if(parafil != null&&parafil.trim().length() > 0)
        inparams = readParameterFile(parafil);

      ind = 0;
      if(inparams != null)
      {
        keys = inparams.keys();
        while(keys.hasMoreElements())
        {
          nam = (String)keys.nextElement();
          if(nam.startsWith("Image"))
          {
            int num = Integer.parseInt(nam.substring(5));
            ind = (num > ind)?num:ind;
          }
        }
      }
      imaFilnam = new String[ind+1];
      if(inparams != null)
      {
        keys = inparams.keys();
        while(keys.hasMoreElements())
        {
          nam = (String)keys.nextElement();
          if(nam.startsWith("MinBitRate"))
          {
            minMinAllowedJ2KBitRate = Double.parseDouble((String)inparams.get(nam));
            // Resets all three minimum rates together, so each image's search for a working rate
            // starts here.
            minJ2KBitRate = minAllowedJ2KBitRate = minMinAllowedJ2KBitRate;
          }
          if(nam.startsWith("Image"))
          {
            ind = Integer.parseInt(nam.substring(5));
            imaFilnam[ind] = (String)inparams.get(nam);
          }
          if(nam.startsWith("FullDisp"))
          {
            if(((String)inparams.get(nam)).toLowerCase().equals("true"))
              viewFullDisp = true;
            else
              viewFullDisp = false;
          }
          if(nam.startsWith("ResultDir"))
          {
            resultDir = (String)inparams.get(nam);
            // A slash is added so that file names can be appended directly.
            if(resultDir.length()>0&&!resultDir.endsWith("/")&&!resultDir.endsWith("\\"))
              resultDir += "/";
          }
          if(nam.startsWith("TempDir"))
          {
            tempDir = (String)inparams.get(nam);
            if(resultDir.length()>0&&!resultDir.endsWith("/")&&!resultDir.endsWith("\\"))
              tempDir += "/";
          }
          if(nam.startsWith("AnzStuf"))
          {
            nam = (String)inparams.get("AnzStuf");
            if(nam.length() > 0)
            {
              anzStuf = Integer.parseInt(nam);
            }
          }
          if(nam.startsWith("MixUpImages"))
          {
            if(((String)inparams.get(nam)).toLowerCase().equals("false"))
              mixImages = false;
            else
              mixImages = true;
          }
        }
      }
      int count = 0;
      for(ind = 0; ind < imaFilnam.length; ind++)
      {
        if(imaFilnam[ind] != null)
            count++;
      }
      String filname[] = new String[count];
      ind = 0;
      for(int ind2 = 0; ind2 < imaFilnam.length; ind2++)
      {
        if(imaFilnam[ind2] != null)
        {
          filname[ind++] = imaFilnam[ind2];
        }
      }
      imaFilnam = filname;
    } // readParameters

    /*
     * this method reads a parameter file. The parameters file should
     * be a valid <tt>Properties</tt> file.
     *
     * returns null if the file could not be found and the values read so far
     * if there were errors reading the file
     *
     * param inFilNam the parameter file
     * returns a <tt>Properties</tt> object with the values in the read file
     */
    private Properties readParameterFile(String inFilNam)
    {
        Properties inParams = new Properties();
        BufferedInputStream buffer;
        InputStream inFile;
        try
        {
            inFile = new FileInputStream(inFilNam);
            buffer = new BufferedInputStream(inFile);

            inParams.load(buffer);
        }
        catch(FileNotFoundException fnf)
        {	    
            System.err.println("Could not load the argument file " + inFilNam);
            return(null);
        }
        catch(IOException ioe)
        {
            System.err.println("An error ocurred while reading from " + inFilNam);
            return(inParams);
        }

        // Closing the buffered stream also closes the FileInputStream under it.
        try
        {
           buffer.close();
        }
        catch(IOException ioe)
        {
        System.out.println("[WARNING] Could not close the argument file" + inFilNam 
                + " after reading");
        }
        return(inParams);
    }

    /**
     * Rewrites the whole file with all properties each time; a write failure ends the program with
     * status 1.
     */
    private void writeParameters(Properties props, String outFil)
    {
        BufferedOutputStream buffer;
        OutputStream outFile;
        try
        {
            outFile = new FileOutputStream(outFil);
            buffer = new BufferedOutputStream(outFile);

            props.store(buffer, "xImaMultiMatchJ2Klist1 evaluation");
        }
        catch(IOException ioe)
        {
                System.err.println("An error ocurred while writing to " + outFil); 
                System.exit(1);
                return;
        }
        try
        {
            buffer.close();
        }
        catch(IOException ioe)
        {
                System.out.println("[WARNING] Could not close the argument file" + outFil + " after writing");	    
        }
    } // writeParameters

    // resets the alfa value and removes the converted images outside the temp directory
    protected void finalize()
    {
      if(alfFil.length() > 0)
        (new xProps(alfFil)).setDouProp("alfa", -1.);
      else
        xEnv.setRegistry("", "HKEY_CURRENT_USER\\Environment", "ALFA", "-1.");
      if(filnam1.length() > 0 && filnam1.indexOf(tempDir.replace('\\','/')) < 0)
        (new File(filnam1)).delete();
      if(filnam2.length() > 0 && filnam2.indexOf(tempDir.replace('\\','/')) < 0)
        (new File(filnam2)).delete();
    }

    /**
     * Frame with five rows: step caption, direction hint, slider, rate labels and buttons. It
     * reads and drives its owner's state.
     */
    static class xSliderButtonPanel extends JFrame
    {
      double oldreduct;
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
      private JPanel jLabelPanel ;
      private JPanel jInstructPanel1;
      private JPanel jInstructPanel2;
      private JPanel jButtonPanel;
      final xImaMultiMatchJ2Klist1 owner;

      /**
       * Creates new form xSliderButtonPanel
       */
      private xSliderButtonPanel(xImaMultiMatchJ2Klist1 owner)
      {
        this.owner = owner;
      }

      /**
       * Builds the slider, labels and buttons of the adjustment frame.
       */
      public void initComponents()
      {
        // -1 until setReductSliderValue stores the first position.
        oldreduct = -1.;

        // Range 0 to SLIDRES, starting at the neutral 5000, with major ticks every 1000 and minor
        // ticks every 100.
        jReductSlider = new JSlider(JSlider.HORIZONTAL, 0, SLIDRES, 5000);
        jRightLabel = new JLabel("K3K "+owner.minJ2KBitRate);
        jLeftLabel = new JLabel("JP2 "+owner.minJ2KBitRate);

        jInstructLabel1a = new JLabel();
        jInstructLabel1b = new JLabel();
        jInstructLabel2 = new JLabel();

        jExitButton = new JButton("Exit");
        jSaveExitButton = new JButton("Save and Exit");
        jContinueButton = new JButton("Ok, continue");

        jReductPanel = new JPanel(new GridLayout(1, 1));
        jLabelPanel = new JPanel(new GridLayout(1, 2));
        FlowLayout flowLayout = new FlowLayout();
        flowLayout.setHgap(300);
        jInstructPanel1 = new JPanel(flowLayout);
        jInstructPanel2 = new JPanel(new FlowLayout());
        jButtonPanel = new JPanel(new FlowLayout());

        jReductSlider.setSize(new Dimension(550, 30));
        jReductSlider.setMajorTickSpacing(SLIDRES/10);
        jReductSlider.setMinorTickSpacing(SLIDRES/100);
        jReductSlider.setPaintTicks(true);
        jReductSlider.setVisible(true);

        jRightLabel.setSize(new Dimension(200, 30));
        jRightLabel.setVisible(true);
        jLeftLabel.setSize(new Dimension(200, 30));
        jLeftLabel.setVisible(true);

        jInstructLabel1a.setSize(new Dimension(200, 30));
        jInstructLabel1a.setText("Image "+owner.imaInd+", Test "+owner.testInd);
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

        // The width is capped at the screen width; the height stays 250.
        int width = 1500;
        if (width > (int) owner.screenSize.getWidth())
            width = (int) owner.screenSize.getWidth();
        setSize(new Dimension(width, 250));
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

        addWindowListener(new XImaMultiMatchJ2Klist1SliderPanelWindowListener(this));
        jExitButton.addActionListener(new XImaMultiMatchJ2Klist1ExitButtonListener(this));
        jSaveExitButton.addActionListener(new XImaMultiMatchJ2Klist1SaveExitButtonListener(this));
        jContinueButton.addActionListener(new XImaMultiMatchJ2Klist1ContinueButtonListener(this));
        jReductSlider.addMouseListener(new XImaMultiMatchJ2Klist1SliderMouseListener(this));
        jReductSlider.addChangeListener(new XImaMultiMatchJ2Klist1SliderChangeListener(this));
      }

      /**
       * Stores the value in oldreduct as well, so the new position becomes the reference.
       */
      public void setReductSliderValue(int val)
      {
        jReductSlider.setValue(val);
        oldreduct = val;
      }

      /**
       * Each rate label shows what fkt gives for the current slider value, with the same arguments
       * adjustCmpRate uses for this step, so the label matches the rate that will be encoded.
       */
      public void setRateLabels()
      {
        String cinstruction = "Image "+owner.imaInd+", Test "+owner.testInd;
        if(owner.testInd==0)
        {
          jInstructLabel1b.setText("Increase quality of right image ONLY up to the limit you are no more able to distinguish the two images!");
          jLeftLabel.setText("Original Image");
          jRightLabel.setText("J2K "+dou2str(fkt(jReductSlider.getValue(), owner.maxJ2KBitPercRate, owner.minAllowedJ2KBitRate, owner.maxJ2KBitRate),8));
        }
        else if(owner.testInd==1)
        {
          jInstructLabel1b.setText("Increase quality of right image until both images have more or less the same quality (which is bad here)!");
          jRightLabel.setText("J2K "+dou2str(fkt(jReductSlider.getValue(), owner.minJ2KBitPercRate, owner.minAllowedJ2KBitRate, owner.maxJ2KBitRate),8));
          jLeftLabel.setText("JPG "+dou2str(owner.crate2,8));
        }
        else if(owner.testInd==owner.anzStuf+1)
        {
          jInstructLabel1b.setText("Increase quality of right image ONLY up to the limit you are no more able to distinguish the two images!");
          jLeftLabel.setText("Original Image");
          jRightLabel.setText("J3K "+ dou2str(fkt(jReductSlider.getValue(), owner.crate2, owner.minAllowedJ2KBitRate, owner.maxJ2KBitRate),8));
        }
        else
        {
          jInstructLabel1b.setText("Increase quality of right image until both images have more or less the same quality!");
          if(owner.j2kAtLeft)
          {
            jLeftLabel.setText("J?K "+dou2str(owner.crates1[owner.testInd],8));
            jRightLabel.setText("J?K "+dou2str(fkt(jReductSlider.getValue(), owner.crate2, owner.minAllowedJ2KBitRate, owner.maxJ2KBitRate),8));
          }
          else
          {
            jLeftLabel.setText("J?K "+dou2str(owner.crate2,8));
            jRightLabel.setText("J?K "+dou2str(fkt(jReductSlider.getValue(), owner.crates1[owner.testInd], owner.minAllowedJ2KBitRate, owner.maxJ2KBitRate),8));
          }
        }
        jInstructLabel1a.setText(cinstruction);
      } // setRateLabels
    } // static class xSliderButtonPanel
    /**
     * Finds cached images for convImag and generateTemp: names that start with the given prefix
     * and end in ".ppm".
     */
    private class xImageFilter implements FileFilter
    {
      private String fileNamBeg;

      public xImageFilter(String fileNamBeg)
      {
        this.fileNamBeg = fileNamBeg;
      }
      public boolean accept(File fil)
      {
        // accepts cached .ppm images whose name starts with the given prefix
        String resulNam = fil.getAbsolutePath();
        // The directory is stripped at the last backslash of the absolute path.
        resulNam = resulNam.substring(resulNam.lastIndexOf("\\")+1);
        return(resulNam.startsWith(fileNamBeg)&&(resulNam.endsWith(".ppm")));
      }
    } // xImagefilter
} // class xImaMultiMatchJ2Klist1
