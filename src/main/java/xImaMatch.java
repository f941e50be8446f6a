/*
 * Runs a repeated paired-comparison test between two compressed images: image 1 is compressed at a
 * fixed rate for each level, image 2 at an adaptively chosen rate, and the viewer shows both side
 * by side in random order. runTests reads the parameter file and either starts a new result file
 * or resumes an earlier one through readResults. It then shows the first pair through make1Test.
 * Each later step comes from a mouse click, which storeStartNew maps to image 1 or 2, feeds into
 * adjustRates to narrow that level's search interval, and records in the result Properties before
 * make1Test shows the next pair. The per-level arrays, sequenz, testInd and loopInd are shared by
 * all these calls, so initCompressionRates must run before readResults or make1Test.
 */
import java.awt.Cursor;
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

import xjava.display.xViewer;
import xjava.imagegrabber.xImageConverter;
import xjava.printf.xFormat;
import xjava.printf.xParam;

//*******************************************************************************
// PURPOSE: run comparison tests between differently compressed images
//   		                                         
//*******************************************************************************
public class xImaMatch extends xViewer
{
	private static final int DEBUG = 0;

    /**
     * True when the converted second image was placed on the left, so storeStartNew must swap the
     * clicked side back to image numbers.
     */
    private boolean vertauscht;
    /**
     * Set from the FullDisp parameter; make1Test then switches the viewer to full display before
     * loading the pair.
     */
    private boolean viewFullDisp     = false;

    /**
     * Parameter file used when no path is given on the command line; resolved against the working
     * directory.
     */
    private String parafil = "xImageParam.txt";
    /**
     * Source images from the Image1 and Image2 parameters or from a resumed result file; a missing
     * Image2 reuses Image1.
     */
    private String imaFilnam1;
    private String imaFilnam2;
    /**
     * Names of the converted files currently shown; finalize deletes them when the program exits.
     */
    private String filnam1;
    private String filnam2;

    /**
     * Compression ratios of the shown pair, each the source size divided by the converted size,
     * stored with every test.
     */
    private double cmpRate1;
    private double cmpRate2;
    /**
     * Relative spread of the Gaussian jitter on the proposed second rate: 0.2 scales the rate by a
     * factor whose standard deviation is 0.2.
     */
    private double toleranz = 0.2;
    /**
     * Number of rate levels; each loop shows every level once.
     */
    private int anzStuf;
    /**
     * Level indices in the order they are shown in the current loop; testInd points into this
     * array.
     */
    private int[] sequenz;
    /**
     * Fixed rate of the first image for each level.
     */
    private double[] crates1;
    /**
     * Rate proposed for the second image in the test now on screen; storeStartNew records it after
     * the click.
     */
    private double crate2;
    /**
     * Per-level flags that gate the cross-level alignment in adjustRates; two levels are aligned
     * only when both of their flags are true.
     */
    private boolean[] lsetrates2;
    private boolean[] hsetrates2;
    /**
     * Per-level interval in which the second rate is searched; make1Test proposes a rate inside it
     * and adjustRates narrows it.
     */
    private double[] lrates2;
    private double[] hrates2;
    /**
     * Per-level counts of how often image 1 or image 2 was chosen; their ratio places the next
     * proposal inside the interval.
     */
    private int[] choostyp1;
    private int[] choostyp2;
	/**
	 * Short type codes jp2, jpg or tif, or empty for an unknown type; used as file extension and
	 * to choose converter options.
	 */
	private String typ1;
	private String typ2;
    private Properties inparams;
    /**
     * Bare name of the result file rewritten after each click; a new name is created even when a
     * run is resumed.
     */
    private String outFilnam   = "";
    /**
     * Earlier result file to resume, set when the second argument names an existing file.
     */
    private String oldOutFilnam = "";
    private String resultDir = "";
    /**
     * Header fields plus every recorded test; written out in full after each click.
     */
    private Properties result  = new Properties();
    /**
     * Position of the current test within sequenz, not the level index itself.
     */
    private int testInd = 0;
    /**
     * Index of the current pass through all levels; part of every Test_ key.
     */
    private int loopInd = 0;
    /**
     * Loop limit from LoopNum; 0 disables the exit check in storeStartNew.
     */
    private int loopNum = 0;
    /**
     * Lowest rate for the non-jpg case: it replaces the zero jp2 level and is the floor of the
     * jittered second rate.
     */
    private static final double MINMINJ2000COMP = 0.004;
    /**
     * The viewer is this object itself; all display calls go through this field.
     */
    private xViewer viewer = this;

	//===============================================================================
	//
	//===============================================================================
	public static void main (String[] par)
	{
        String paraname = "";
        String resultDir = "";
        // A first argument of -u prints usage and exits; otherwise the arguments are positional,
        // parameter file first and result directory or earlier result file second.
        if (par.length > 0 && par[0].equals("-u")) {
           System.out.println("parameters:");
           System.out.println("1. path to parameter file");
           System.out.println("2. path to result directory");
           System.exit(0);
        }
        if( par.length > 0) {
           paraname = par[0];
        }
        if( par.length > 1) {
           resultDir = par[1];
        }
        xImaMatch xm = null;
        if (paraname.length() > 0 && resultDir.length() > 0) {
           // para-file und result-directory vorhanden
           xm = new xImaMatch(paraname, resultDir);
        } else if (paraname.length() > 0) {
           // nur para-file vorhanden
           xm = new xImaMatch(paraname);
        } else {
           // default-verarbeitung
           xm = new xImaMatch();
        }
        // Returns once the first pair is shown; every later test is started by a mouse click
        // through xMouseListener.
        xm.runTests(par);
	}
	
	//===============================================================================
	//
	//===============================================================================
	public xImaMatch ()
	{
        initialize("", "");
	}
	
	//===============================================================================
	//
	//===============================================================================
	public xImaMatch (String fileName)
	{
        initialize(fileName,"");
	}
	
	//===============================================================================
	//
	//===============================================================================
	public xImaMatch (String fileName, String resultDir)
	{
        initialize(fileName,resultDir);
	}
	
    //===============================================================================
    //
	//===============================================================================
    public void initialize(String paraname, String resultDir) 
	{
        // finalize() is run by a shutdown hook, so that it deletes the converted image files
        // when the program ends through System.exit.
        Runtime.getRuntime().addShutdownHook(new Thread(this::finalize));
        // An empty name keeps the default parameter file.
        if (paraname.length() > 0) {
			this.parafil = paraname;
        }
        if (resultDir.length() > 0) {
            // Backslashes become slashes so the directory split below and the later string
            // concatenations use one separator.
            this.resultDir = resultDir.replace('\\', '/');
            File f1 = new File(this.resultDir);
            // An existing file is taken as an earlier result file to resume, and its directory
            // becomes the result directory: out/run.txt gives oldOutFilnam out/run.txt and
            // resultDir out/.
            if (f1.isFile() && f1.exists() ) {
                // sollte irgendeine existierende Datei sein
                oldOutFilnam = this.resultDir;
                if (this.resultDir.lastIndexOf('/') >= 0) {
                   this.resultDir = this.resultDir.substring(0,this.resultDir.lastIndexOf('/') + 1);
                }
            } else if (f1.isDirectory() && f1.exists()) {
                // kann nur ein Verzeichnis sein
                if (!this.resultDir.endsWith("/")) {
                    // File names are later appended directly, so the directory needs a trailing
                    // slash.
                    this.resultDir += "/";
                }
            } else {
                // A path that is neither an existing file nor an existing directory stops
                // construction.
                throw new IllegalArgumentException("wrong directory name '" + this.resultDir + "'");
            }
            
        }
        // The listener turns each accepted click into the next step of the test.
        addMouseListener(new xMouseListener(this));
        
    }
    
    //===============================================================================
    //
    //===============================================================================
    public void runTests(String[] par) 
	{    
        String familyName = "";
        String firstName  = "";
        // Parameters are read first because they may replace resultDir and they set anzStuf and
        // the types used below.
        readParameters(parafil);
        // Local copy, so that a file picked by the search below leaves the field unchanged.
        String oldOutFilnam = this.oldOutFilnam;
        // Wenn kein result-file vorgegeben wurde, wird versucht, eines zu finden.
        // Dazu ist es notwendig familyName und firstName abzufragen.
        if (oldOutFilnam.length() == 0) {
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in ));
            // Repeats until the answer has at least three characters, since file names use the
            // first three; the answer is then capitalized, e.g. " aBCD " becomes Abcd.
            while (familyName.length() < 3) {
                System.out.print("Enter your family name: ");
                try {
                    familyName = in.readLine().toLowerCase().trim();
                    if (familyName.length() >= 3) {
                        familyName = familyName.substring(0, 1).toUpperCase() + familyName.substring(1);
                    }
                } catch (IOException e) {
                }
                result.setProperty("FamilyName", familyName);
            }
            while (firstName.length() < 3) {
                System.out.print("Enter your first name:  ");
                try {
                    firstName = in.readLine().toLowerCase().trim();
                    if (firstName.length() >= 3) {
                        firstName = firstName.substring(0, 1).toUpperCase() + firstName.substring(1);
                    }
                } catch (IOException e) {
                }
                result.setProperty("FirstName", firstName);
            }
            // Result files of one person start with three letters of each name, e.g. Abcd and Defg
            // give AbcDef.
            String wanted = familyName.substring(0,3) + firstName.substring(0,3);
            // Names follow createFilnam: six letters, ddMMyy, c and a counter. The key built below
            // is yyMMdd plus c and the first counter digit, so a string comparison picks the
            // newest date and, on the same day, the higher first digit. No real date sorts below
            // 000000c0.
            String foundStr = "000000c0";
            oldOutFilnam = "";
            File dumdir = new File(resultDir.length() > 0 ? resultDir : ".");
            File[] allfil = dumdir.listFiles();
            for( int i = 0; i < allfil.length; i++) {
                if (allfil[i].isFile()) {
                    String fullName = allfil[i].getAbsolutePath();
                    String name = fullName.substring(fullName.replace('\\', '/').lastIndexOf("/") + 1);
                    // Only .txt files with this prefix and the c marker at position 12 are
                    // candidates.
                    if (name.startsWith(wanted) && name.substring(12,13).equals("c") && name.endsWith(".txt")) {
                        String dateStr = name.substring(10,12) + name.substring(8,10) + name.substring(6,8) + name.substring(12,14);
                        if (foundStr.compareTo(dateStr) < 0) {
                            oldOutFilnam = name;
                            foundStr = dateStr;
                        }
                    }
                }
            }
            if (oldOutFilnam.length() > 0) {
                // Only the answer y resumes; anything else starts a new file.
                System.out.print("Take " + oldOutFilnam + "?[y/n]  ");
                String hstr = "";
                try {
                    hstr = in.readLine().toLowerCase().trim();
                } catch (IOException e) {
                }
                if (hstr.equals("y")) {
                    // The search kept only the bare name, so the directory is prefixed here.
                    oldOutFilnam = resultDir + oldOutFilnam;
                    System.out.println("Take " + oldOutFilnam);
                } else {
                    oldOutFilnam = "";
                }
            }
        }
        // Fresh run: header fields go into result, and a new random level order is drawn.
        if (oldOutFilnam.length() == 0) {
            testInd = 0;
            Date date = new Date(System.currentTimeMillis());
            result.setProperty("Date", date.toString());
            result.setProperty("Image1",  imaFilnam1);
            result.setProperty("Image2",  imaFilnam2);
            result.setProperty("Type1",  typ1);
            result.setProperty("Type2",  typ2);
            outFilnam = createFilnam(familyName, firstName, date, resultDir);
            initCompressionRates(anzStuf, typ1);
            sequenz   = calcRandomSequence(anzStuf);
        } else {
            // Rates must exist before readResults, which matches stored first rates against
            // crates1 and replays adjustRates on the intervals.
            initCompressionRates(anzStuf, typ1);
            // Stored names replace the typed ones. A new output file receives the carried-over
            // entries, and the old file is left as it was.
            result     = readResults(oldOutFilnam);
            familyName = result.getProperty("FamilyName");
            firstName  = result.getProperty("FirstName");
            Date date   = new Date(System.currentTimeMillis());
            result.setProperty("Date", date.toString());
            outFilnam  = createFilnam(familyName, firstName, date, resultDir);
        }
        // For a resumed run, testInd already points past the levels answered in the last loop.
        make1Test(testInd);
    }
        
    //===============================================================================
    //
    //===============================================================================
    public void initCompressionRates(int anzStuf, String typ1) 
	{
        crates1 = new double[anzStuf];
        if (typ1.equals("jp2")) {
            // Quadratische Folge von MINMINJ2000COMP bis 12
            for( int i = 0; i < anzStuf; i++) {
                  // Levels are spread quadratically: with anzStuf 5, i/4 gives 0, 0.25, 0.5, 0.75,
                  // 1, and squaring gives 0, 0.0625, 0.25, 0.5625, 1; for jp2, times 12 that is 0,
                  // 0.75, 3, 6.75, 12.
                  crates1[i] = (double)i/(anzStuf-1);
                  crates1[i] = 12.0 * Math.pow(crates1[i],2);
				  // The zero jp2 level is lifted to the floor 0.004.
				  if (crates1[i] == 0) crates1[i] = MINMINJ2000COMP;
            }
        } else {
            // Other first types use the plain squares, from 0 to 1.
            for( int i = 0; i < anzStuf; i++) {
                  crates1[i] = (double)i/(anzStuf-1);
                  crates1[i] = Math.pow(crates1[i],2);
            }
        }
        for( int i = 0; i < anzStuf; i++) {
           System.out.println("Rate[" + i + "]: " + crates1[i]);
        }
        lsetrates2  = new boolean[anzStuf];
        hsetrates2  = new boolean[anzStuf];
        lrates2  = new double[anzStuf];
        hrates2  = new double[anzStuf];
        choostyp1   = new int[anzStuf];
        choostyp2   = new int[anzStuf];
        for( int i = 0; i < anzStuf; i++) {
           lsetrates2[i] = false;
           hsetrates2[i] = false;
		   // The search interval for the second rate starts as the full range of its type: 0 to 1
		   // for jpg, 0 to 16 otherwise.
		   if (typ2.equals("jpg")) {
                 lrates2[i]  = 0.;
                 hrates2[i]  = 1.;
		   } else {
                 lrates2[i]  = 0.;
                 hrates2[i]  = 16.;
		   }
           // With both counters at zero, make1Test first proposes the middle of the interval.
           choostyp1[i]  = 0;
           choostyp2[i]  = 0;
        }
    }

    //===============================================================================
    //
    //===============================================================================
    public String createFilnam(String sname, String vname, Date date, String path) 
	{
        // Style 3 is DateFormat.SHORT; the German short form is day.month.two-digit year, so after
        // the dots are removed the name reads AbcDef followed by ddMMyy.
        String fil = sname.substring(0,3) + vname.substring(0,3) + DateFormat.getDateInstance(3, Locale.GERMANY).format(date);

        // Punkte entfernen
        while (fil.indexOf('.') >= 0) {
            fil = fil.substring(0, fil.indexOf('.')) + fil.substring(fil.indexOf('.') + 1);
        }
        // The c separates the date from the counter; runTests relies on it sitting at position 12.
        fil += "c";
        
        // ersten freien Zaehler suchen
        int kntfil = 0;
        while (new File(path + fil + kntfil++ + ".txt").exists());
        kntfil--;
        fil += kntfil + ".txt";
        // Returns the name without a directory; writers prefix resultDir.
        return fil;
    }
        
    //===============================================================================
    //
	//===============================================================================
    public int[] calcRandomSequence(int num) 
	{
        // A fresh all-false array means every level is still to be placed; the result also
        // replaces the field.
        sequenz = calcRandomSequence(num, new boolean[num]);
        return sequenz;
    }

    //===============================================================================
    //
	//===============================================================================
    public int[] calcRandomSequence(int num, boolean[] already) 
	{
        // Counts levels already done. The first gelknt positions of the result stay 0 and are
        // skipped, since readResults starts testInd at the number of tests found in the last loop.
        int gelknt = 0;
        if (already != null) {
            // hier sind schon die done-flags gesetzt
            for( int k = 0; k < num; k++) {
                if (already[k]) {
                    gelknt++;
                }
            }
        } else {
            gelknt = 0;
            already = new boolean[num];
        }
        int[] ia = new int[num];
        // Seeded from the current time, so each call gives a different order.
        long verglznt = new Date().getTime();
        Random rand = new Random(verglznt);
        int wert = 0;
        boolean fertis;
        for( int k = gelknt; k < num; k++) {
            fertis = false;
            while (!fertis) {
                // Rounding maps the draw to 0 to num-1, with 0 and num-1 half as likely as the
                // others. Indices already used are redrawn until a free one appears, and that
                // index is marked in the caller's array.
                wert = (int) Math.round((num-1)*rand.nextDouble());
                if (!already[wert]) {
                    fertis     = true;
                    already[wert] = true;
                }
            }
            ia[k] = wert;
        }
        return ia;
    }
    
    //===============================================================================
    //
	//===============================================================================
    public void make1Test(int numToHandle) 
	{
         // Seeded from the clock; drives both the jitter of the second rate and the left/right
         // order.
         long verglznt = (new Date()).getTime();
         Random rand = new Random(verglznt);
         BufferedReader in = new BufferedReader(new InputStreamReader(System.in), 1 );

         // Only a negative index is refused; sequenz gives the level for this position.
         if (numToHandle < 0) throw new IllegalArgumentException("test number " + numToHandle + " is out of range");
         int k = sequenz[numToHandle];
         System.out.println();
         System.out.println("lowhigh0: " + lrates2[k] + ", " + hrates2[k]);
         double verhaeltnis;
         // The proposal is placed by the share of image-1 choices: with bounds 0 and 16, one
         // choice for image 1 and three for image 2, the share is 0.25 and the median rate is 4.
         // With no choices yet it is the interval middle.
         if (choostyp1[k] + choostyp2[k] > 0) {
            verhaeltnis = (double)choostyp1[k]/(double)(choostyp1[k] + choostyp2[k]);
         } else {
            verhaeltnis = 0.5;
         }
         System.out.println("anz1: " + choostyp1[k] + ", anz2: " + choostyp2[k] + ", verhaeltnis: " + verhaeltnis );
         crate2 = lrates2[k] + verhaeltnis * (hrates2[k] -  lrates2[k]);
         System.out.println("median new rate2: " + crate2);
         // Jitter multiplies the rate: with toleranz 0.2 a draw of 1.0 turns 4 into 4.8. The
         // result is then clamped to the type's range, 0 to 1 for jpg and 0.004 to 16 otherwise.
         crate2 *= 1 + toleranz * rand.nextGaussian();
         System.out.println("randomized new rate2: " + crate2);
		 if (typ2.equals("jpg")) {
                crate2 = crate2 <    1. ? crate2 :    1.;
                crate2 = crate2 >    0. ? crate2 :    0.;
		 } else {
                crate2 = crate2 <   16. ? crate2 :   16.;
                crate2 = crate2 > MINMINJ2000COMP ? crate2 : MINMINJ2000COMP;
		 }
         System.out.println("Rates: " + crates1[k] + ", " + crate2);
         // Lists the levels at which image 1, and below image 2, has not yet been chosen.
         int isnullknt = 0;
         for( int i = 0; i < crates1.length; i++) {
                if (choostyp1[i] == 0) isnullknt++;
         }
         if( isnullknt > 0) {
           System.out.println("not enough 1: " + isnullknt);
           for( int i = 0; i < crates1.length; i++) {
              if (choostyp1[i] == 0) {
                 System.out.print("  " + crates1[i]);
              }
           }
           System.out.println();
         }
         isnullknt = 0;
         for( int i = 0; i < crates1.length; i++) {
             if (choostyp2[i] == 0) isnullknt++;
         }
         if( isnullknt > 0) {
              System.out.println("not enough 2: " + isnullknt);
              for( int i = 0; i < crates1.length; i++) {
                 if (choostyp2[i] == 0) {
                    System.out.print("  " + crates1[i]);
                 }
              }
              System.out.println();
         }
         // A level with no choices yields 0/0, which is NaN; NaN fails both comparisons and so
         // leaves min and max as they were.
         double minacht = 1.e+38;
         double maxacht = 0;
         for( int i = 0; i < crates1.length; i++) {
             double achtac = (double) choostyp1[i]/(double)(choostyp1[i] + choostyp2[i]);
             minacht = achtac < minacht ? achtac : minacht;
             maxacht = achtac > maxacht ? achtac : maxacht;
         }
         System.out.println("min Verhaeltnis: " + minacht + ", max Verhaeltnis: " + maxacht);
         // Image 1 always uses the fixed level rate and image 2 the proposed rate; both land in
         // the working directory.
         filnam1 = convImag(imaFilnam1, typ1, typ2, true,  crates1[k]);
         filnam2 = convImag(imaFilnam2, typ1, typ2, false, crate2);
         // Kompressionsraten aus den Dateigroessen bestimmen
         cmpRate1 = new File(imaFilnam1).length();
         File fil = new File(filnam1);
         cmpRate1 = cmpRate1/fil.length();
         cmpRate2 = new File(imaFilnam2).length();
         fil = new File(filnam2);
         cmpRate2 = cmpRate2/fil.length();
         
         String[] hstra = new String[2];
         // A coin flip decides which file goes on the left; vertauscht remembers the choice for
         // storeStartNew.
         if (rand.nextBoolean()) {
               vertauscht = false;
               hstra[0] = filnam1;
               hstra[1] = filnam2;
         } else {
               vertauscht = true;
               hstra[0] = filnam2;
               hstra[1] = filnam1;
         }
         if (viewFullDisp) {
              viewer.setFullDisp(true);
         }
         // After loading, the method returns, and the user's choice arrives later as a mouse
         // click.
         viewer.loadAndDisplay(hstra);
         String hstr = "";
         System.out.println("Select image with the mouse...");
         viewer.setTitle("select image with the mouse...");
    }
	
    //===============================================================================
    //
    //===============================================================================
    private static final int EXTRATIME = 1000;
    /**
     * System time at which the last click was fully handled; clicks up to EXTRATIME milliseconds
     * after it are ignored.
     */
    private long lastupdate;
    /**
     * Horizontal position of the accepted click, read by storeStartNew.
     */
    private int mouseX;
    
    /**
     * Forwards accepted clicks to storeStartNew after switching the viewer to a waiting state.
     */
    private static class xMouseListener extends MouseAdapter
    {
    	private final xImaMatch owner;
    	
    	private xMouseListener(xImaMatch owner)
    	{
    		this.owner = owner;
    	}
    	
    	/**
    	 * The event's own timestamp is compared, so a click made while the next pair was being
    	 * converted lies before lastupdate and is dropped as well.
    	 */
    	public void mouseClicked(MouseEvent e)
    	{
    		// lastupdate GMT
            // Get the system time
            // 1 sec = 1000
            if (e.getWhen() <= owner.lastupdate + EXTRATIME) {
               // ignoriere wenn nicht mehr als EXTRATIME
               return;
            }

           	System.out.println("please wait...");
           	// The waiting title and cursor are set before the slow conversion starts.
           	owner.viewer.setTitle("please wait...");
           	Cursor cursor0 = Cursor.getDefaultCursor();
           	Cursor cursor2 = new Cursor(Cursor.WAIT_CURSOR);
           	owner.viewer.setCursor(cursor2);
           	owner.viewer.repaint();
           	owner.mouseX = e.getX();
           	// Records the answer and shows the next pair within this handler.
           	owner.storeStartNew();
            
            // Set only after storeStartNew returns, so the 1000 ms window counts from when the
            // next pair is shown.
            owner.lastupdate = System.currentTimeMillis();
    	}
    }
    
	//===============================================================================
	// MAIN PART: 
	//===============================================================================
    public void storeStartNew() 
	{
        // Level of the test just shown.
        int k = sequenz[testInd];
        int bestIs = 0;
        // A click in the left half means the first file shown: with width 800, x 300 picks the
        // left one.
        if (mouseX < viewer.getWidth()/2) {
                bestIs = 1;
        } else {
                bestIs = 2;
        }  
        if (vertauscht) {
                // falls die Images vertauscht wurden
                bestIs = bestIs == 1 ? 2 : 1;
        }  
        
        // The interval is narrowed before logging, so the stored bounds already include this
        // answer.
        adjustRates(bestIs, k, crate2);
        System.out.println("lowhigh1: " + lrates2[k] + ", " + hrates2[k]);
        // jetzt abspeichern des schon abgearbeiteten Arrays
        // in Property-Objekt einpacken
        result.setProperty("Test_" + k + "_" + loopInd, crates1[k] + "/" + crate2 + 
				"/" + lrates2[k] + "/" + hrates2[k] + "/" + cmpRate1 + "/" + cmpRate2 + "/" + bestIs);
        // Each Test_<level>_<loop> key holds seven slash-separated fields: first rate, second
        // rate, lower bound, upper bound, both compression ratios and the choice 1 or 2.
        // readResults parses them in this order. The whole file is rewritten after every click.
        writeParameters(result, resultDir + outFilnam);
        testInd++;
        // Once every level has been shown, a new loop starts with a new order.
        if (testInd >= anzStuf) {
          // Ein vollstaendiger Lauf gefunden!
          testInd = 0;
          loopInd++;
          // sequenz fuer neuen Durchlauf fuellen
          sequenz = calcRandomSequence(anzStuf);
          // With LoopNum 2 the program exits when loopInd reaches 3, i.e. after three complete
          // loops; System.exit runs the shutdown hook that deletes the converted files.
          if (loopNum != 0 && loopInd > loopNum) {
              System.exit(0);
          }
        }
        make1Test(testInd);
    }

    //===============================================================================
    //
	//===============================================================================
    public void adjustRates(int bestIs, int k, double crate2) 
	{
        // Choosing image 1 raises the lower bound to the shown rate, so later proposals lie above
        // it; any other value, 0 included, takes the second branch and lowers the upper bound.
        if (bestIs == 1) {
            lrates2[k] = crate2 > lrates2[k] ? crate2 : lrates2[k];
            // Jitter can put crate2 outside the interval, and the bound on that side then widens
            // to it. The clamp below keeps lower not above upper: with bounds 2 and 6, crate2 7
            // and choice 1, both end at 7.
            if (crate2 > hrates2[k]) {
                System.out.println("hoppla, hrates2 wieder erhoehen");
            }
            hrates2[k] = crate2 > hrates2[k] ? crate2 : hrates2[k];
            if (lrates2[k] > hrates2[k]) {
               lrates2[k] = hrates2[k];
            }
            // The counter moves the next proposal toward the upper bound; the counter below moves
            // it toward the lower one.
            choostyp1[k]++;
        } else {
            hrates2[k] = crate2 < hrates2[k] ? crate2 : hrates2[k];
            if (crate2 < lrates2[k]) {
                System.out.println("hoppla, lrates2 wieder erniedrigen");
            }
            lrates2[k] = crate2 < lrates2[k] ? crate2 : lrates2[k];
            if (hrates2[k] < lrates2[k]) {
               hrates2[k] = lrates2[k];
            }
            choostyp2[k]++;
        }
        // jetzt noch die Anpassungen in den anderen Indexen
        // bei lrates2 alle hoeheren Werte bei Bedarf nachziehen
        for( int i = 0; i < anzStuf; i++) {
               // first handle upper
               for( int j = i + 1; j < anzStuf; j++) {
                   // Jetzt alle hoeheren lrates2 bei Bedarf nachziehen
                   if(lsetrates2[j] && lsetrates2[i]) {
                      // For two levels whose lower flags are both set, the higher level's lower
                      // bound is raised to at least the lower level's, so lower bounds do not
                      // decrease with the level.
                      lrates2[j] = lrates2[i] > lrates2[j] ? lrates2[i] : lrates2[j];
                   }
               }
               // then handle lower
               for( int j = 0; j < i; j++) {
                   // Jetzt alle tieferen hrates2 bei Bedarf nachziehen
                   if(hsetrates2[j] && hsetrates2[i]) {
                      // Likewise, a lower level's upper bound is cut to at most the higher
                      // level's.
                      hrates2[j] = hrates2[i] < hrates2[j] ? hrates2[i] : hrates2[j];
                   }
               }
        }
    }

    //===============================================================================
    //
	//===============================================================================
    public String convImag(String imaName, String typ1, String typ2, boolean firstImag, double rate) 
	{
        String outName = "";
        // The source name loses its extension and gains 1 or 2 plus the target extension:
        // img/photo.bmp converted as the second image to jpg gives img/photo2.jpg, which becomes
        // photo2.jpg once the directory is stripped below.
        String subName = imaName.substring(0, imaName.lastIndexOf("."));
        String typ = typ1;
        if (firstImag) {
            outName = subName + "1";
            typ = typ1;
        } else {
            outName = subName + "2";
            typ = typ2;
        }
        if (typ.equals("jpg") || typ.equals("jp2") || typ.equals("tif")) {
            outName += "." + typ;
        } else {
            // An unknown type gives an empty output name, which is still passed on and returned.
            outName = "";
        }
        // die konvertierten Images landen im Verzeichnis, in dem das Programm gestartet wurde
        outName = outName.replace('\\', '/');
        outName = outName.substring(outName.lastIndexOf("/") + 1);
        String[] par;
        try {
               if (typ.equals("jp2") || typ.equals("jpg")) {
                  par = new String[6];
               } else {
                  par = new String[4];
               }
               par[0] = "-i";
               par[1] = imaName;
               par[2] = "-o";
               par[3] = outName;
               // jp2 passes the rate after -rate and jpg after -quali; tif gets only input and
               // output.
               if (typ.equals("jp2")) {
                  par[4] = "-rate";
                  par[5] = "" + rate;
               } else if (typ.equals("jpg")) {
                  par[4] = "-quali";
                  par[5] = "" + rate;
               }
               // Constructing the converter with the argument list is the only call made; an
               // IOException is reported and the name is returned all the same.
               xImageConverter cTif = new xImageConverter(par);
        } catch (IOException e) {
             System.out.println("Image conversion from " + imaName + " to " + outName + " failed");
        }
        return outName;
    }

    //===============================================================================
    //
  	//===============================================================================
    // avoid care about FamilyName and FirstName
    public Properties readResults(String filename) 
  	{
        Properties prop = null;
        String firstName = "";
        String familyName = "";
        String date = "";
        String idstr = "";
        int knt = 0;
        int maxloop = 0;
        // Marks levels answered in the last loop so the new order holds only the rest.
        boolean[] already = new boolean[anzStuf];
        if (filename != null && filename.trim().length() > 0) {
           // With no name or a missing file, prop stays null, the indices end at 0 and null is
           // returned.
           prop = readParameterFile(filename);
        }
        if (prop != null) {
              // Durchsuchen nach dem hoechsten Durchlauf-Index
              for( Enumeration names = prop.keys(); names.hasMoreElements();) {
                 idstr = (String) names.nextElement();
                 if (idstr.equals("FirstName")) {
                    firstName = (String) prop.get(idstr);
                 } 
                 if (idstr.equals("FamilyName")) {
                    familyName = (String) prop.get(idstr);
                 } 
                 if (idstr.equals("Date")) {
                    date = (String) prop.get(idstr);
                 } 
                 if (idstr.equals("Image1")) {
                    // Header fields replace the image names and types read from the parameter
                    // file.
                    imaFilnam1 = (String) prop.get(idstr);
                 }
                 if (idstr.equals("Image2")) {
                    imaFilnam2 = (String) prop.get(idstr);
                 }
                 if (idstr.equals("Type1")) {
                    typ1 = (String) prop.get(idstr);
                 }
                 if (idstr.equals("Type2")) {
                    typ2 = (String) prop.get(idstr);
                 }
                 if (idstr.startsWith("Test_")) {
                    // Daraus den Testindex getten
                    String s = idstr.substring(new String("Test_").length());
                    // Keys look like Test_3_1, level 3 in loop 1; this pass only looks for the
                    // highest loop index.
                    testInd = Integer.parseInt(s.substring(0,s.indexOf('_')));
                    loopInd = Integer.parseInt(s.substring(s.indexOf('_') + 1 ));
                    maxloop = loopInd > maxloop ? loopInd : maxloop;
                 }
              }
              // Jetzt nochmal durchtouren, um die Tests des letzten Durchlaufs
              // zu zaehlen und als erledigt zu markieren
              for( Enumeration names = prop.keys(); names.hasMoreElements();) {
                 idstr = (String) names.nextElement();
                 if (idstr.startsWith("Test_")) {
                    // Daraus den Testindex getten
                    String s = idstr.substring(new String("Test_").length());
                    testInd = Integer.parseInt(s.substring(0,s.indexOf('_')));
                    loopInd = Integer.parseInt(s.substring(s.indexOf('_') + 1 ));
                    // Entries of the highest loop are counted and their levels marked.
                    if (loopInd == maxloop) {
                        knt++;
                        String value = (String) prop.get(idstr);
                        String crate1 = value.substring(0, value.indexOf('/'));
                        int j = 0;
                        // The level is found by exact equality with crates1, which holds only
                        // while AnzStuf and Typ1 match those used when the file was written. The
                        // stored text is Java's string form of the double, which parses back to
                        // the same value.
                        while (j < anzStuf && crates1[j] != Double.parseDouble(crate1)) {
                           j++;
                        }
                        already[j] = true;
                    }
                 }
              }
              // Tables of the parsed fields per loop and level; indloop stays -1 where no entry
              // was read.
              double crates1loop[][] = new double[maxloop + 1][anzStuf];
              double crates2loop[][] = new double[maxloop + 1][anzStuf];
              double lratesloop[][]  = new double[maxloop + 1][anzStuf];
              double hratesloop[][]  = new double[maxloop + 1][anzStuf];
              double cmp1loop[][] = new double[maxloop + 1][anzStuf];
              double cmp2loop[][] = new double[maxloop + 1][anzStuf];
              int        bestloop[][] = new int[maxloop + 1][anzStuf];
              int        indloop[][]  = new int[maxloop + 1][anzStuf];
              for( int i = 0; i <= maxloop; i++) {
                 for( int j = 0; j < anzStuf; j++) {
                     indloop[i][j] = -1;
                 }
              }
              for( Enumeration names = prop.keys(); names.hasMoreElements();) {
                 idstr = (String) names.nextElement();
                 if (idstr.startsWith("Test_")) {
                    // Daraus den Testindex getten
                    String s = idstr.substring(new String("Test_").length());
                    testInd = Integer.parseInt(s.substring(0,s.indexOf('_')));
                    loopInd = Integer.parseInt(s.substring(s.indexOf('_') + 1 ));
                    String value = (String) prop.get(idstr);
                    String crate1 = value.substring(0, value.indexOf('/'));
                    int j = 0;
                    while ( j < anzStuf && crates1[j] != Double.parseDouble(crate1)) {
                       j++;
                    }
                    indloop[loopInd][j] = testInd;
                    crates1loop[loopInd][j] = Double.parseDouble(crate1);
                    // Fields are reached by skipping slashes from the second field on: the bounds
                    // are fields 3 and 4, the ratios 5 and 6, and the choice is everything after
                    // the sixth slash.
                    String hstr = value.substring(value.indexOf('/') + 1);
                    String crate2 = hstr.substring(0, hstr.indexOf('/'));
                    crates2loop[loopInd][j] = Double.parseDouble(crate2);
                    String lrate = hstr.substring(hstr.indexOf('/') + 1);
                    lratesloop[loopInd][j]  = Double.parseDouble(lrate.substring(0, lrate.indexOf('/')));
                    String hrate = hstr.substring(hstr.indexOf('/') + 1 );
                    hrate = hrate.substring(hrate.indexOf('/') + 1 );
                    hratesloop[loopInd][j]  = Double.parseDouble(hrate.substring(0, hrate.indexOf('/')));
                    String cmp1 = hstr.substring(hstr.indexOf('/') + 1);
                    cmp1 = cmp1.substring(cmp1.indexOf('/') + 1);
                    cmp1 = cmp1.substring(cmp1.indexOf('/') + 1);
                    cmp1loop[loopInd][j]  = Double.parseDouble(cmp1.substring(0, cmp1.indexOf('/')));
                    String cmp2 = hstr.substring(hstr.indexOf('/') + 1);
                    cmp2 = cmp2.substring(cmp2.indexOf('/') + 1);
                    cmp2 = cmp2.substring(cmp2.indexOf('/') + 1);
                    cmp2 = cmp2.substring(cmp2.indexOf('/') + 1);
                    cmp2loop[loopInd][j]  = Double.parseDouble(cmp2.substring(0, cmp2.indexOf('/')));
                    String ts = hstr.substring(hstr.indexOf('/') + 1);
                    ts = ts.substring(ts.indexOf('/') + 1);
                    ts = ts.substring(ts.indexOf('/') + 1);
                    ts = ts.substring(ts.indexOf('/') + 1);
                    ts = ts.substring(ts.indexOf('/') + 1);
                    bestloop[loopInd][j]  = Integer.parseInt(ts);
                 }
              }
              int newknt = 0;
              // Replays adjustRates for every level of earlier loops and for the recorded levels
              // of the last loop, loop by loop in level order rather than in the order the clicks
              // were made.
              for( int i = 0; i <= maxloop; i++) {
                 for( int j = 0; j < anzStuf; j++) {
                    if (i == maxloop && indloop[i][j] >= 0) newknt++;
                    if (i != maxloop || indloop[i][j] >= 0) {
                         adjustRates(bestloop[i][j], j, crates2loop[i][j]);
                         // A slot of an earlier loop without an entry keeps choice 0 and stops the
                         // resume.
                         if (bestloop[i][j] == 0) {
                              throw new IllegalArgumentException("corrupt results file");
                         }
                    } 
                 }
              }
              testInd = newknt;
        }
        // Die aktuellen Indexe gefunden
        testInd = knt;
        loopInd = maxloop;
        if (testInd >= anzStuf) {
          // es wurde gerade ein voller Loop gefunden
          testInd = 0;
          loopInd++;
        }

        System.out.println("loopInd: " + loopInd + ", testInd: " + testInd);
        for( int i = 0; i < anzStuf; i++) {
               xFormat.printf("index:%3d,    crates1:%10.6f,    lrates2:%10.6f,    hrates2:%10.6f\n",
                        new xParam().put(i).put(crates1[i]).put(lrates2[i]).put(hrates2[i]));
        }
        System.out.println();
        // In a partly done loop, the marked levels are kept out of the new order, which is filled
        // from position testInd on.
        if (testInd > 0) {
           sequenz = calcRandomSequence(anzStuf, already);
        } else {
           sequenz = calcRandomSequence(anzStuf);
        }
        return prop;
    }

    //===============================================================================
    //
    //===============================================================================
    public void readParameters(String filename)
    {
        if (filename != null && filename.trim().length() > 0) {
            inparams = readParameterFile(filename);
        }
        if (inparams != null) {
	     	// Holen des Namens des ersten Images
              imaFilnam1 = (String) inparams.get("Image1");
              if (inparams.get("Image2") != null) {
              	imaFilnam2 = (String) inparams.get("Image2");
              } else {
              	imaFilnam2 = imaFilnam1;
              }
              // Keys are matched by prefix, not by exact name.
              for( Enumeration names = inparams.keys(); names.hasMoreElements();) {
                  String idstr = (String) names.nextElement();
                  if (idstr.startsWith("FullDisp")) {
                      String dum = (String) inparams.get(idstr);
                      dum = dum.toLowerCase();
                      if (dum.equals("true")) {
                          viewFullDisp = true;
                      } else {
                          viewFullDisp = false;
                      }
                  }
                  if (idstr.startsWith("LoopNum")) {
                      String dum = (String) inparams.get(idstr);
                      loopNum = Integer.parseInt(dum);
                  }
                  if (idstr.startsWith("Tolerance")) {
                      String dum = (String) inparams.get(idstr);
                      toleranz  = Double.parseDouble(dum);
                  }
                  // A ResultDir entry replaces the directory given on the command line, because
                  // runTests calls this after initialize; a missing trailing separator is added.
                  if (idstr.startsWith("ResultDir")) {
                     // Holen des Namens des Result-Directory
         				  resultDir = (String) inparams.get(idstr);
                     if (resultDir.length() > 0 && !resultDir.endsWith("/") && !resultDir.endsWith("\\")) {
                         resultDir += "/";
                     }
                  }
                  if (idstr.startsWith("AnzStuf")) {
         				  idstr = (String) inparams.get("AnzStuf");
                     if (idstr.length() > 0) {
                         anzStuf   = Integer.parseInt(idstr);
                     }
                  }
                  if (idstr.startsWith("Typ1")) {
         				  idstr = (String) inparams.get("Typ1");
                     // Long type names map to the short codes used as extensions and for converter
                     // options; any other value leaves an empty code.
                     if (idstr.equalsIgnoreCase("jpeg2000")) {
                     	typ1 = "jp2";
                     } else if (idstr.equalsIgnoreCase("jpeg")) {
                     	typ1 = "jpg";
                     } else if (idstr.equalsIgnoreCase("tiff")) {
                     	typ1 = "tif";
                     } else {
                     	typ1 = "";
                     }
                  }
                  if (idstr.startsWith("Typ2")) {
         				  idstr = (String) inparams.get("Typ2");
                     if (idstr.equalsIgnoreCase("jpeg2000")) {
                     	typ2 = "jp2";
                     } else if (idstr.equalsIgnoreCase("jpeg")) {
                     	typ2 = "jpg";
                     } else if (idstr.equalsIgnoreCase("tiff")) {
                     	typ2 = "tif";
                     } else {
                     	typ2 = "";
                     }
                  }
              }
        }
    }

    //===============================================================================
    //
    //===============================================================================
    private Properties readParameterFile(String filename) 
    {
        Properties properties = new Properties();
        InputStream stream = null;
        try {
            stream = new BufferedInputStream(new FileInputStream(filename));
            properties.load(stream);
        } catch (FileNotFoundException ex) {
            // A missing file yields null, which callers test for; any other read error returns
            // what was loaded so far.
            System.err.println("Could not load the argument file " + filename);
            return null;
        } catch (IOException ex) {
           System.err.println("An error ocurred while reading from " + filename);
           return properties;
        }
        try {
           if (stream != null) {
              stream.close();
           }
        } catch (IOException ex) {
           System.out.println("[WARNING] Could not close the argument file" + filename + " after reading");
        }
        return properties;
	}
    
    //===============================================================================
    //
    //===============================================================================
    private void writeParameters(Properties properties, String filename) 
    {
        OutputStream stream = null;
        try {
            // Properties.store writes the full set in no fixed order, which is why readResults
            // scans all keys.
            stream = new BufferedOutputStream(new FileOutputStream(filename));
            properties.store(stream, "xImaMatch evaluation");
        } catch (IOException ex) {
           System.err.println("An error ocurred while writing to " + filename);
           // A failed write ends the program with status 1 instead of continuing.
           System.exit(1);
        }
        try {
           if (stream != null) {
              stream.close();
           }
        } catch (IOException ex) {
           System.out.println("[WARNING] Could not close the argument file" + filename + " after writing");
        }
    }
    
    //===============================================================================
    //
    //===============================================================================
    protected void finalize() 
	{
        // Run by the shutdown hook; removes the two converted files last shown.
        if (filnam1.length() > 0) {
           File fil =  new File(filnam1);
           fil.delete();
        }
        if (filnam2.length() > 0) {
           File fil =  new File(filnam2);
           fil.delete();
        }
    }
}
