/*
 * Runs a forced-choice image comparison: a properties file names one or two source images and two
 * lists of compression settings, and every pairing of a list-1 setting with a list-2 setting
 * becomes a test. The tests are shown in random order and repeated LoopNum times. For each test
 * both images are converted to files, placed on two or three screen areas in a random arrangement,
 * and the program waits for a click. The mouse listener passes each click to storeStartNew, which
 * records the answer, rewrites the result file and either prepares the next test or ends the
 * program. runTests must be called once after construction, because it reads the parameters, asks
 * for the subject's name and shows the first test. testInd, loopInd and toTestInd carry the
 * progress from one click to the next.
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
import java.util.Vector;

import xjava.display.xViewer;
import xjava.imagegrabber.xImageConverter;

/**
 * Vergleichstest zweier unterschiedlich komprimierter Bilder: die Bilder werden nebeneinander
 * angezeigt, die Auswahl per Mausklick wird in einer Ergebnisdatei gespeichert.
 */
public class xImaPerm extends xViewer
{      private static final int DEBUG = 0;  // Anzeige von debug Nachrichten
	/**
	 * Checked by the listener; when false every click is dropped and no answer is recorded.
	 */
	private static final boolean USEMOUSE =  true; // Auswahl des Bildes per Mausklick
	private static final int EXTRATIME = 1000; // [ms] Time for ignoring the old double mouse clicks

	/**
	 * True when image 2 is on the left in two-display mode; storeStartNew uses it to map the
	 * clicked side back to an image number.
	 */
	private boolean vertauscht;
	private boolean threeDisplays  = true;
	private boolean viewFullDisp   = false;
	private String parafil         = "xImageParam.txt";
	private String imaFilnam1;
	private String imaFilnam2;
	private String filnam1;
	private String filnam2;
	private double cmpRate1;
	private double cmpRate2;
	/**
	 * Parallel to cval1: the compression type of each list-1 setting, normalised to jpg, jp2 or
	 * tif.
	 */
	private Vector ctyp1;
	private Vector ctyp2;
	private Vector cval1;
	private Vector cval2;
	/**
	 * Each test condition as int[]{position in ctyp1/cval1, position in ctyp2/cval2}, ordered by
	 * the numeric Cmp suffixes; ranindi holds the shuffled order that is actually run.
	 */
	private Vector indi;
	private Vector ranindi;
	private Properties inparams;
	private String outFilnam;
	private String resultDir       = "";
	private Properties result      = new Properties(); // ergebnis properties; enthaelt Auswertungsergebnisse + ggf. Messwerte
	private int toTestInd          = 0; // Indikator fuer naechsten Test (Anzahl)
	private int testInd            = 0; // Indikator fuer naechsten Test (Index im Vector ranindi)
	private int loopInd            = 0; // Indikator fuer die Wiederholung der Tests (Anzahl)
	private int loopNum            = 1; // Anzahl der Wiederholungen pro Kombination in indi
	private xViewer viewer         = this;
	private int exclus             = 0; // Number of the display (0,1 or 2) showing the other image, if 3 displays are presented

	/**
	 * Wall-clock time in ms at which the last answer finished processing; it starts at 0, so the
	 * first click is always accepted.
	 */
	private long lastupdate;
	/**
	 * X coordinate of the last accepted click, set by the listener just before storeStartNew reads
	 * it.
	 */
	private int mouseX;
	
	public static void main(String[] args)
	{
		String inparfilnam    = "";
		String outparfilnam   = "";
		xImaPerm xImaPermLoop = null;
		
		// -u only prints the parameter list; execution continues and args[0] is still taken as the
		// parameter file path below.
		if (args.length > 0 && args[0].equals("-u"))
		{
			System.out.println("parameters:");
			System.out.println("1. path to parameter file");
			System.out.println("2. path to result directory");
		}
		
		if (args.length > 0) inparfilnam  = args[0];
		if (args.length > 1) outparfilnam = args[1];
		
		// A result directory is only passed when a parameter file is also given; with no arguments
		// the default xImageParam.txt in the working directory is used.
		if (inparfilnam.length() > 0 && outparfilnam.length() > 0) xImaPermLoop = new xImaPerm(inparfilnam,outparfilnam);
		else if (inparfilnam.length() > 0)	xImaPermLoop = new xImaPerm(inparfilnam);
		else xImaPermLoop = new xImaPerm();
		xImaPermLoop.runTests(args);
	}

	public xImaPerm()
	{
		initialize("","");
	}

	public xImaPerm(String parfil)
	{
		initialize(parfil,"");
	}

	public xImaPerm(String parfil, String rdir)
	{
		initialize(parfil,rdir);
	}
	
	public void initialize(String parfil, String rdir)
	{
		// run this object's finalize() method when the Java interpreter exits
		Runtime.getRuntime().addShutdownHook(new Thread(this::finalize));
		
		if (parfil.length() > 0) parafil = parfil;
		// A trailing separator is added so that resultDir + outFilnam forms a path; a ResultDir
		// entry in the parameter file, read later in runTests, replaces this value.
		if (rdir.length() > 0 && !rdir.endsWith("/") && !rdir.endsWith("\\"))
			resultDir = rdir + "/";
		else if (rdir.length() > 0) resultDir = rdir;

		// zum Register Listener wird folgendes hinzugefuegt:
		xMouseListener mouseListener = new xMouseListener(this);
		// Registering the listener on this viewer lets clicks on the displayed images drive the
		// test sequence.
		this.addMouseListener(mouseListener);
	}

	public void runTests(String[] args)
	{
		String nachname = "";
		String vorname  = "";
		
		readParameters(parafil); // Liest die Parameter-Datei aus

		// Vp debriefing:
		BufferedReader input = new BufferedReader (new InputStreamReader(System.in));
		// Repeats until at least three characters remain after trimming, since the first three
		// letters go into the file name; the stored name keeps only its first letter upper-case,
		// e.g. mUELLER becomes Mueller.
		while (nachname.length() < 3) // i.e. not 3 correct letters
		{
			System.out.print("Enter your family name: ");
			try {nachname = input.readLine().toLowerCase().trim(); if (nachname.length() >= 3) nachname = nachname.substring(0,1).toUpperCase() + nachname.substring(1);} catch(IOException e) {}
			result.setProperty("FamilyName",nachname);
		}

		while (vorname.length() < 3)
		{
			System.out.print("Enter your first name:  ");
			try {vorname = input.readLine().toLowerCase().trim(); if (vorname.length() >= 3) vorname = vorname.substring(0,1).toUpperCase() + vorname.substring(1);} catch(IOException e) {}
			result.setProperty("FirstName",vorname);
		}
		
		Date aktuell = new Date(System.currentTimeMillis());
		result.setProperty("Date",aktuell.toString());
		result.setProperty("Image1",imaFilnam1);
		result.setProperty("Image2",imaFilnam2);
		
		// The name is three letters of each name plus the German short date with its dots removed,
		// e.g. Mueller, Anna on 05.03.24 gives MueAnn050324.
		outFilnam = nachname.substring(0,3) + vorname.substring(0,3) + DateFormat.getDateInstance(DateFormat.SHORT,Locale.GERMANY).format(aktuell);
		while (outFilnam.indexOf('.') >= 0) outFilnam = outFilnam.substring(0,outFilnam.indexOf('.')) + outFilnam.substring(outFilnam.indexOf('.')+1);
		
		if (threeDisplays) outFilnam  += "a";
		else outFilnam  += "b";
		// Finds the first unused version number: the post-increment leaves versnr one past the
		// tested number, e.g. if ...a0.txt exists and ...a1.txt does not, the loop stops with
		// versnr 2 and the decrement gives 1.
		int versnr = 0;
		while (new File(resultDir  + outFilnam + versnr++ + ".txt").exists());
		versnr--;
		outFilnam  += versnr + ".txt";
		
		// Only the first test is started here; every later one is started by storeStartNew after a
		// click.
		calcPermutations();
		make1Test(0);
	}

	public void makeTests() // Methode ohne Reaktion auf MouseClicks
	{
		// Variant without the mouse: each repetition reshuffles the order and saves the results
		// after every test, moving on without waiting for a click.
		for (int k=0; k < loopNum; k++)
		{
			calcPermutations();
			for (testInd = 0; testInd < ranindi.size(); testInd++)
			{
				make1Test(testInd);
				writeParameters(result,resultDir + outFilnam);
			}
			loopInd++;
		}
	}

	public void make1Test(int i) // Vorbereitungen fuer den naechsten Test
	{
		long date = (new Date()).getTime();
		Random rand = new Random(date);
		BufferedReader input = new BufferedReader (new InputStreamReader(System.in),1);
		// i is a position in ranindi, not a condition number, so ranindi must already be filled.
		if ( i < 0 || i >= ranindi.size()) throw new IllegalArgumentException("test number " + i + " is out of range");
		
		filnam1 = convImag(imaFilnam1,i,true);
		filnam2 = convImag(imaFilnam2,i,false);
		
		// Images get compressed, so the compression rates will be true and not target value:
		cmpRate1 = (double) new File(imaFilnam1).length();
		// The rate is original size over converted size, e.g. 900000 bytes / 60000 bytes gives
		// 15.0; a missing converted file has length 0, which gives Infinity.
		File help = new File(filnam1);
		cmpRate1 /= (double) help.length();
		cmpRate2 = (double) new File(imaFilnam2).length();
		help = new File(filnam2);
		cmpRate2 /= (double) help.length();
		
		String[] afilnams;
		if (threeDisplays)
		{
			afilnams = new String[3];
			exclus = rand.nextInt(3); // if 0,1 or 2: Display on which not the same compressed image will be shown
			// A coin flip decides which image is the odd one out; the other image fills the
			// remaining two areas.
			if (rand.nextBoolean())
			{
				afilnams[exclus] = filnam1;
				for (int j=0; j < 3; j++) if (j != exclus) afilnams[j] = filnam2;
			}
			else
			{
				afilnams[exclus] = filnam2;
				for (int j=0; j < 3; j++) if (j != exclus) afilnams[j] = filnam1;
			}
		// The column count is set only in the three-display branch.
		viewer.setNumX(3);
		}
		else
		{
			afilnams = new String[2];
			// vertauscht records whether image 2 is placed on the left, for use in storeStartNew.
			if (rand.nextBoolean())
			{
				vertauscht = false;
				afilnams[0] = filnam1;
				afilnams[1] = filnam2;
			}
			else
			{
				vertauscht = true;
				afilnams[0] = filnam2;
				afilnams[1] = filnam1;
			}
		}
			
		if (viewFullDisp) viewer.setFullDisp(true);
		viewer.loadAndDisplay(afilnams);
		
		String outstr = "";
		// Display in console and in window:
		System.out.println((char) 7 + "Select image with the mouse...");
		viewer.setTitle("select image with the mouse...");
	}

	public void storeStartNew() // naechsten Test starten
	{
		int antw = 0;

		if (threeDisplays)
		{
			// The answer is the 1-based area that was clicked, e.g. width 1200 and x 500: 500 is
			// not below 400 but is below 800, giving 2. It is stored next to exclus+1, so equal
			// values mean the odd image was picked.
			if      (mouseX < viewer.getWidth()/3) antw = 1;
			else if (mouseX < viewer.getWidth()*2/3) antw = 2;
			else antw = 3;
			
			// The value is type1/type2/value1/value2/rate1/rate2/odd area/answer; the key uses
			// testInd before it is advanced, so it names the test that was shown.
			result.setProperty("Test_" + testInd + "_" + loopInd + "_" + toTestInd, ctyp1.get(((int[]) ranindi.get(testInd))[0]) + "/" + ctyp2.get(((int[]) ranindi.get(testInd))[1]) + "/" + cval1.get(((int[]) ranindi.get(testInd))[0]) + "/" + cval2.get(((int[]) ranindi.get(testInd))[1]) + "/" + cmpRate1 + "/" + cmpRate2 + "/" + (this.exclus+1) + "/" + antw);
		}
		else
		{
			if (mouseX < viewer.getWidth()/2) antw = 1;
			else antw = 2;
			
			// Undoes the random side swap so the stored answer is the image number (1 for image
			// 1's conversion, 2 for image 2's) rather than the screen side.
			if (vertauscht)
			{
				if (antw == 1) antw = 2;
				else antw = 1;
			}
			
			result.setProperty("Test_" + testInd + "_" + loopInd + "_" + toTestInd, ctyp1.get(((int[]) ranindi.get(testInd))[0]) + "/" + ctyp2.get(((int[]) ranindi.get(testInd))[1]) + "/" + cval1.get(((int[]) ranindi.get(testInd))[0]) + "/" + cval2.get(((int[]) ranindi.get(testInd))[1]) + "/" + cmpRate1 + "/" + cmpRate2  + "/" + antw);
		}

		// Moves to the next test; after the last position of ranindi the next round starts again
		// at 0.
		testInd++;
		if (testInd >= ranindi.size()) { testInd=0; loopInd++; }
			
		toTestInd++;

		// The whole result set is rewritten after each answer, so an interrupted session keeps
		// every answer given so far.
		writeParameters(result,resultDir + outFilnam);
		
		// The total count is LoopNum times the number of conditions, and each new round gets a
		// fresh random order; at the end the process exits, which runs the shutdown hook.
		if (toTestInd < loopNum*ranindi.size())
		{
			if (toTestInd % ranindi.size() == 0) calcPermutations(); // Testpermutationen fuer eine neue Schleife
			make1Test(testInd);
		}
		else
		{
			System.exit(0);
		}
	}

	public String convImag(String filnam, int i, boolean first) // Aufruf des Xconverter; Parameter: Image, Nummer im permVec, Ausgangs- oder Zielbild
	{
		String retfilnam = "", ret2filnam = "", ctyp = "";
		double cfac = 0;
		
		// The source name must contain a dot; its extension is replaced by 1 or 2 plus the target
		// type, e.g. img/bild.png as first image with type jpg gives img/bild1.jpg and then
		// bild1.jpg.
		retfilnam = filnam.substring(0,filnam.lastIndexOf("."));

		if (first)
		{
			retfilnam += "1";
			ctyp = ctyp1.get(((int[]) ranindi.get(i))[0]).toString();
		}
		else
		{
			retfilnam += "2";
			ctyp = ctyp2.get(((int[]) ranindi.get(i))[1]).toString();
		}
		
		// Types other than jpg, jp2 and tif give an empty name, which finalize later skips.
		if (ctyp.equals("jpg") || ctyp.equals("jp2") || ctyp.equals("tif")) retfilnam += "." + ctyp;
		else retfilnam = "";

		retfilnam = retfilnam.replace('\\','/');
		// Only the bare name is kept, so the name handed to the converter and later to the viewer
		// is relative to the working directory.
		ret2filnam = retfilnam.substring(retfilnam.lastIndexOf("/") + 1);
		
		// The setting's value string is parsed as a double, e.g. "0.5" becomes 0.5, and passed as
		// -rate for jp2 or -quali for jpg; tif gets no value.
		if (first) cfac = Double.parseDouble(cval1.get(((int[]) ranindi.get(i))[0]).toString());
		else cfac = Double.parseDouble(cval2.get(((int[]) ranindi.get(i))[1]).toString());
		
		try
		{
			String[] largs;
			if (ctyp.equals("jp2") || ctyp.equals("jpg"))
			{
				largs = new String[6];
				largs[0] = "-i";
				largs[1] = filnam;
				largs[2] = "-o";
				largs[3] = ret2filnam;
				if (ctyp.equals("jp2")){ largs[4] = "-rate"; largs[5] = "" + cfac; }
				else if (ctyp.equals("jpg")){ largs[4] = "-quali"; largs[5] = "" + cfac; }
			}
			else
			{
				largs = new String[4];
				largs[0] = "-i";
				largs[1] = filnam;
				largs[2] = "-o";
				largs[3] = ret2filnam;
			}
			// An IOException here is only reported, and the name is still returned.
			xImageConverter xCon = new xImageConverter(largs);
		}
		catch (IOException e) { System.out.println("Image conversion from " + filnam + " to " + ret2filnam + " failed");  }

		return ret2filnam;
	}
	
	public void calcPermutations() // berechnet ranindi (zufaellig vertauscht) i.e. Testreihenfolge
	{
		// Rejection sampling: a position is drawn and redrawn while it is taken, so each condition
		// appears exactly once, in random order.
		boolean[] vergeben = new boolean[indi.size()];
		int aindi = 0;
		boolean suche = true;
		long date = (new Date()).getTime();
		Random rand = new Random(date);
		
		ranindi = new Vector(indi.size());
		
		for (int i=0; i < indi.size(); i++)
		{
			suche = true;
			while (suche)
			{
				// Rounding (n-1) times a value in [0,1) covers 0..n-1, with the two end positions
				// drawn half as often; with one condition the result is always 0.
				aindi =  (int) Math.round(((indi.size()-1) * rand.nextDouble()));
				if (!vergeben[aindi])
				{
					suche = false;
					vergeben[aindi] = true;
				}
			} 
			// The int[] entries are shared with indi; only their order differs.
			ranindi.add(indi.get(aindi));
		}
	}

	public void readParameters(String parfil) // Parameter-Datei auslesen: Bilder, Anzeigeoptionen, Kompressionsarten und -werte
	{
		String str = "";
		String mit1 = "";
		String mit2 = "";

		cval1 = new Vector();
		ctyp1 = new Vector();
		Vector ind1  = new Vector();

		cval2 = new Vector();
		ctyp2 = new Vector();
		Vector ind2  = new Vector();
		
		// inparams stays null if no path is given or the file is missing; then all lists stay
		// empty and no test exists.
		if (parfil != null && parfil.trim().length() > 0) inparams = readParameterFile(parfil);
		if (inparams != null)
		{
			imaFilnam1 = (String) inparams.get("Image1");
			// Without Image2, both sides compare compressions of the same source image.
			if (inparams.get("Image2") != null) imaFilnam2 = (String) inparams.get("Image2");
			else imaFilnam2 = imaFilnam1;

			// Properties keys come in no set order, so list entries are stored in arbitrary order,
			// and ind1/ind2 keep each entry's numeric suffix at the same position.
			Enumeration enu = inparams.keys();
			while (enu.hasMoreElements())
			{
				str = (String) enu.nextElement();
				if (str.startsWith("ThreeDisp"))
				{
					if (((String) inparams.get(str)).toLowerCase().equals("true")) threeDisplays = true;
					else threeDisplays = false;
				}
				if (str.startsWith("FullDisp"))
				{
					if (((String) inparams.get(str)).toLowerCase().equals("true")) viewFullDisp = true;
					else viewFullDisp = false;
				}
				if (str.startsWith("LoopNum"))
				{
					loopNum = Integer.parseInt((String) inparams.get(str));
				}
				// A ResultDir entry overrides the directory from the command line, since this runs
				// after initialize.
				if (str.startsWith("ResultDir"))
				{
					 resultDir = (String) inparams.get(str);
					 if (resultDir.length() > 0 && !resultDir.endsWith("/") && !resultDir.endsWith("\\")) resultDir += "/";
				}
				// Format Cmp1_<n>=type, value, e.g. Cmp1_0 = JPEG2000, 0.5 gives type jp2 and
				// value 0.5; without a comma, tif with 1.0 is used.
				if (str.startsWith("Cmp1_"))
				{
					ind1.add(Integer.valueOf(str.substring(new String("Cmp1_").length())) );

					str = inparams.get(str).toString();
					if (str.indexOf(',') > 0)
					{
						mit1 = str.substring(0,str.indexOf(',')).trim().toLowerCase();
						mit2 = str.substring(str.indexOf(',')+1).trim().toLowerCase();
					}
					else
					{
						mit1 = "tif";
						mit2 = "1.0";
					}

					if (mit1.equalsIgnoreCase("jpeg2000")) mit1 = "jp2";
					else if (mit1.equalsIgnoreCase("jpeg")) mit1 = "jpg";
					else if (mit1.equalsIgnoreCase("tiff")) mit1 = "tif";

					cval1.add(mit2);
					ctyp1.add(mit1);
				}
				if (str.startsWith("Cmp2_"))
				{
					ind2.add(Integer.valueOf(str.substring(new String("Cmp2_").length())) );
					
					str = inparams.get(str).toString();
					if (str.indexOf(',') > 0)
					{
						mit1 = str.substring(0,str.indexOf(',')).trim().toLowerCase();
						mit2 = str.substring(str.indexOf(',')+1).trim().toLowerCase();
					}
					else
					{
						mit1 = "tif";
						mit2 = "1.0";
					}

					if (mit1.equalsIgnoreCase("jpeg2000")) mit1 = "jp2";
					else if (mit1.equalsIgnoreCase("jpeg")) mit1 = "jpg";
					else if (mit1.equalsIgnoreCase("tiff")) mit1 = "tif";
					
					cval2.add(mit2);
					ctyp2.add(mit1);
				}
			}
		}
		
		initPermutations(ind1,ind2);
	}
	
	private void initPermutations(Vector ind1, Vector ind2) // Versuchsbedingungen in Vectoren speichern
	{
		indi = new Vector(ind1.size()*ind2.size());

		// mit null fuellen, damit set() jeden Index erreicht; gesamtreihenfolge wird aus den 2 teilreihenfolgen erstellt
		for (int i=0; i < ind1.size()*ind2.size(); i++) indi.add(null);
		
		// The condition for suffixes a (list 1) and b (list 2) goes to slot a + b * n1; suffixes
		// must run 0..n1-1 and 0..n2-1 to fill every slot, e.g. with two Cmp1 and three Cmp2
		// entries, suffixes 1 and 2 land in slot 5 of 6.
		int k=0;
		for (int j=0; j < ind2.size(); j++)
		{
			for (int i=0; i < ind1.size(); i++)
			{
				k=((Integer) ind1.get(i)).intValue();
				indi.set(k+((Integer) ind2.get(j)).intValue() * ind1.size(),new int[]{i,j});
			}
		}
		// Until calcPermutations runs, the test order is this unshuffled vector itself.
		ranindi = indi;
	}

	/**
	 * Returns null if the file cannot be opened, but returns the partly loaded properties on a
	 * read error.
	 */
	private Properties readParameterFile(String filnam) // Parameter Lesen
	{
		InputStream PropInpStr = null;
		Properties InhaltProp  = new Properties();
		
		try
		{
			PropInpStr = (InputStream) new BufferedInputStream(new FileInputStream(filnam));
			InhaltProp.load(PropInpStr);
		}
		catch(FileNotFoundException e)
		{
			System.err.println("Could not load the argument file " + filnam);
			return null;
		}
		catch(IOException e)
		{
			System.err.println("An error ocurred while reading from " + filnam);
			return InhaltProp;
		}
		
		try
		{
			PropInpStr.close();
		}
		catch(IOException e)
		{
			System.out.println("[WARNING] Could not close the argument file" + filnam + " after reading");
		}
		
		return InhaltProp;
	}

	private void writeParameters(Properties Inhalt, String filnam) // Parameter schreiben
	{
	    OutputStream propOutStr = null;
      Properties InhaltProp = Inhalt;
      
      try
      {
      	// Properties.store writes every entry below a comment header and timestamp, replacing the
      	// file; a write failure ends the program with status 1.
      	propOutStr = new BufferedOutputStream(new FileOutputStream(filnam));
      	InhaltProp.store(propOutStr,"xImaPerm evaluation");
      }
      catch(IOException e)
      {
      	System.err.println("An error ocurred while writing to " + filnam);
      	System.exit(1);
      }
      
      try
      {
      	propOutStr.close();
      }
      catch(IOException e)
      {
      	System.out.println("[WARNING] Could not close the argument file" + filnam + " after writing");
      }
	}

	/**
	 * Called from the shutdown hook to delete the two converted images of the last test shown.
	 */
	protected void finalize()
	{
		if (filnam1.length() > 0) new File(filnam1).delete();
		if (filnam2.length() > 0) new File(filnam2).delete();
	}
	
	private static class xMouseListener extends MouseAdapter
	{
		private final xImaPerm perm;
		
		private xMouseListener(xImaPerm perm)
		{
			this.perm = perm;
		}
		
		public void mouseClicked(MouseEvent e)	// wird ausgefuehrt wenn der Listener bemerkt, dass der Mausknopf gedrueckt wurde
		{
			if (perm.USEMOUSE)
			{
				// Clicks whose event time falls within EXTRATIME of the end of the previous answer
				// are dropped; since lastupdate is set only after conversion and display finish,
				// clicks made while the next pair was loading are ignored.
				if (e.getWhen() > perm.lastupdate + perm.EXTRATIME)
				{
					// Display in console and in window:
					String outstr = "please wait...";
					System.out.println(outstr);
					perm.viewer.setTitle(outstr);
					Cursor tmpcursor = Cursor.getDefaultCursor();
					Cursor herglosschcursor = new Cursor(Cursor.WAIT_CURSOR);
					// The wait cursor and title show that the click was taken while the next
					// images are converted.
					perm.viewer.setCursor(herglosschcursor);
					perm.viewer.repaint();
					// mouseX must be set before storeStartNew, which reads it to pick the answer.
					perm.mouseX = e.getX();

					perm.storeStartNew();
					
					perm.lastupdate=System.currentTimeMillis();
				}
				return;
			}
			else return;
		}	// end of "public void mouseClicked(MouseEvent e)"
	} // end of class mouselistener			
}
