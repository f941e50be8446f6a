/*
 * Runs an interactive image-matching session in which each listed image is converted by an
 * external converter at chosen rates into jp2 and jp3 files, shown as a left/right pair, and the
 * user moves a slider to change the rate of the right image until the pair looks alike. main
 * builds the instance and calls runTests, which reads the parameter file, asks for the user's
 * name, optionally resumes from an earlier result file through readResults, builds the slider
 * frame and calls make1Test. Per image, the steps testInd 0 to anzStuf share the fields imaInd,
 * testInd, crate2, crates1 and the file names. make1Test prepares a step, adjustCmpRate re-encodes
 * after a slider move, and nextCompression records the step, saves the result file and starts the
 * next step. A shutdown hook runs finalize, which records the step still shown and deletes the
 * working files.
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
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigDecimal;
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

public class xImaMultiMatchJ2K1 extends x2Viewer {

	/**
	 * Path of a properties file that receives the "alfa" value; when it has no characters, the
	 * value is set as ALFA under the user environment key of the registry instead.
	 */
	private static final String alfFil = "";

	/**
	 * Alfa value set before every jp3 conversion; jp2 conversions and decoding set -1 instead.
	 */
	private static final double alfVal = 0.6;

	private static final int EXTRATIME = 1000;

	/**
	 * Slider range 0..SLIDRES. The middle, SLIDRES/2, is where the slider is reset after each
	 * step, and fkt maps that position to the current rate unchanged.
	 */
	private static final int SLIDRES = 1000;

	/**
	 * Used to place windows: the compare viewer is centred at the top, the slider frame below it,
	 * and the original at the bottom left.
	 */
	private Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();

	/**
	 * Upper rate bound for fkt. At step 0 it becomes the bits per pixel of the jp2 written at rate
	 * 100, e.g. 750000 bytes for 1000x500 pixels gives 8*750000/500000 = 12.
	 */
	private double maxJ2KBitRate = 12.0;

	private double minJ2KBitRate = 0.0;

	/**
	 * Original file size divided by jp3 size at rate 100, from step 0.
	 */
	private double maxK3KCmpTecRate;

	/**
	 * Original file size divided by jp2 size at rate 100, from step 0.
	 */
	private double maxJ2KCmpTecRate;

	/**
	 * MinBitRate from the parameter file, where the search for the lowest convertible jp2 rate
	 * starts.
	 */
	private double minMinAllowedJ2KBitRate = 0.0;

	/**
	 * Lowest rate at which jp2 conversion of the current image succeeded; every fkt call uses it
	 * as the lower clamp.
	 */
	private double minAllowedJ2KBitRate = 0.0;

	/**
	 * jp2 rate the user settles on in step 1; lower end of crates1.
	 */
	private double minJ2KBitPercRate;

	/**
	 * jp2 rate the user settles on in step 0; it starts at minJ2KBitRate and is the upper end of
	 * crates1.
	 */
	private double maxJ2KBitPercRate;

	/**
	 * Shuffle the image order for a fresh session; set false by MixUpImages=false.
	 */
	private boolean mixImages = true;

	private boolean viewFullDisp = false;

	private String parafil = "";

	/**
	 * Image paths in test order, compacted from the Image<n> keys.
	 */
	private String[] imaFilnam;

	private String filnam1; //j2k

	private String pfilnam1; //ppm

	private String filnam2; //k3k

	/**
	 * Index of the last step per image; steps run 0..anzStuf and come from the AnzStuf key.
	 */
	private int anzStuf;

	/**
	 * jp2 rate for each step index, anzStuf+1 entries built by initCompressionRates.
	 */
	private double[] crates1;

	/**
	 * Current jp3 rate. The slider changes it step after step; it is reset to minAllowedJ2KBitRate
	 * when a new image begins.
	 */
	private double crate2;

	private Properties inparams;

	/**
	 * Result file name relative to resultDir, new for each session.
	 */
	private String outFilnam = "";

	/**
	 * Earlier result file to resume, set when the second argument names an existing file.
	 */
	private String oldOutFilnam = "";

	/**
	 * Directory for result files; when not empty it ends with a separator.
	 */
	private String resultDir = "";

	/**
	 * All recorded values: FamilyName, FirstName, Date, Image###, LoJ2K### and Test_###_DEF, _TIF
	 * or _###. The whole set is written out after every step.
	 */
	private Properties result = new Properties();

	private int testInd = 0;

	private int imaInd = 0;

	/**
	 * "-u" prints usage and exits. The first argument is the parameter file and the second a
	 * result directory or earlier result file; the second is only taken when the first is also
	 * given.
	 */
	public static void main(String[] args) {
		xImaMultiMatchJ2K1 startApp;
		String args0 = "";
		String args1 = ""; //result dir
		if (args.length > 0 && args[0].equals("-u")) {
			System.out.println("parameters:");
			System.out.println("1. path to parameter file");
			System.out.println("2. path to result directory");
			System.exit(0);
		}
		if (args.length > 0)
			args0 = args[0];
		if (args.length > 1)
			args1 = args[1];
		if (args0.length() > 0 && args1.length() > 0)
			startApp = new xImaMultiMatchJ2K1(args0, args1);
		else if (args0.length() > 0)
			startApp = new xImaMultiMatchJ2K1(args0);
		else
			startApp = new xImaMultiMatchJ2K1();
		startApp.runTests(args);
	}

	public xImaMultiMatchJ2K1() {
		super();
		initialize("", "");
	}

	public xImaMultiMatchJ2K1(String args0) {
		super();
		initialize(args0, "");
	}

	public xImaMultiMatchJ2K1(String args0, String args1) {
		super();
		initialize(args0, args1);
	}

	public void initialize(String args0, String args1) {
		// The hook makes finalize run on any JVM exit, including the System.exit calls here, so
		// the shown step is recorded and temp files are removed.
		Runtime.getRuntime().addShutdownHook(new Thread(this::finalize));
		if (args0.length() > 0)
			parafil = args0;
		// An existing file is an earlier result file to resume, and its folder becomes resultDir.
		// For example "out\x.txt" gives oldOutFilnam "out/x.txt" and resultDir "out/".
		if (args1.length() > 0) {
			resultDir = args1.replace('\\', '/');
			File direct = new File(resultDir);
			if (direct.isFile() && direct.exists()) {
				oldOutFilnam = resultDir;
				if (resultDir.lastIndexOf('/') >= 0)
					resultDir = resultDir.substring(0, resultDir.lastIndexOf('/') + 1);
			} else if (direct.isDirectory() && direct.exists()) {
				if (!resultDir.endsWith("/"))
					resultDir = resultDir + "/";
			} else
				throw new IllegalArgumentException("wrong directory name '" + resultDir + "'");
		}
	}

	/**
	 * Decides between a fresh and a resumed session, fixes the output file name, records the image
	 * order and opens the first step.
	 */
	public void runTests(String args[]) {

		String familyName = "";
		String firstName = "";

		// readParameters may replace the resultDir set by initialize with the ResultDir key.
		readParameters(parafil);
		// This local copy shadows the field, so choices made below stay local.
		String oldOutFilnam = this.oldOutFilnam;
		if (oldOutFilnam.length() == 0) {
			// ask for the user's name and offer the newest earlier result file of this user
			BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
			// Names are asked again until they have at least three characters, since file names
			// take the first three of each. An IOException leaves the name unchanged and asks
			// again.
			while (familyName.length() < 3) {
				System.out.print("Enter your family name: ");
				try {
					familyName = input.readLine().toLowerCase().trim();
					if (familyName.length() >= 3) {
						// Capitalizes the first letter, e.g. "abcde" becomes "Abcde".
						familyName = familyName.substring(0, 1).toUpperCase() + familyName.substring(1);
					}
				} catch (IOException e1) {
				}
				result.setProperty("FamilyName", familyName);
			}

			while (firstName.length() < 3) {
				System.out.print("Enter your first name:  ");
				try {
					firstName = input.readLine().toLowerCase().trim();
					if (firstName.length() >= 3) {
						firstName = firstName.substring(0, 1).toUpperCase() + firstName.substring(1);
					}
				} catch (IOException e) {
				}
				result.setProperty("FirstName", firstName);
			}
			// E.g. "Abcde" and "Fghij" give "AbcFgh", the prefix createFilnam uses.
			String infix = familyName.substring(0, 3) + firstName.substring(0, 3);
			// scan the directory and show the found infixes
			oldOutFilnam = "";
			// Sort key of the best file so far. It starts at the lowest key, so any matching file
			// replaces it.
			String timeStamp = "000000d0";
			File dir = new File(resultDir.length() > 0 ? resultDir : ".");
			File[] files = dir.listFiles();
			for (int i = 0; i < files.length; i++) {
				if (files[i].isFile()) {
					String fn = files[i].getAbsolutePath();
					String outname = fn.substring(fn.replace('\\', '/').lastIndexOf("/") + 1);
					// Matching names have the form prefix(6) + day(2) + month(2) + year(2) + "d" +
					// counter + ".txt". The key reorders this to year, month, day, "d" and the
					// first counter digit, so a string comparison picks the newest file.
					if (outname.startsWith(infix) && outname.substring(12, 13).equals("d") && outname.endsWith(".txt")) {
						String infixTime = outname.substring(10, 12) + outname.substring(8, 10) + outname.substring(6, 8) +
								outname.substring(12, 14);
						if (timeStamp.compareTo(infixTime) < 0) {
							timeStamp = infixTime;
							oldOutFilnam = outname;
						}
					}
				}
			}
			// Only the answer "y" takes the found file; it is then prefixed with resultDir.
			if (oldOutFilnam.length() > 0) {
				System.out.print("Take " + oldOutFilnam + "?[y/n]  ");
				String answer = "";
				try {
					answer = input.readLine().toLowerCase().trim();
				} catch (IOException e) {
				}
				if (answer.equals("y")) {
					oldOutFilnam = resultDir + oldOutFilnam;
					System.out.println("Take " + oldOutFilnam);
				} else
					oldOutFilnam = "";
			}
		}
		// A fresh session starts at step 0 of the first image, with imaInd still 0.
		if (oldOutFilnam.length() == 0) {
			testInd = 0;
			Date now = new Date(System.currentTimeMillis());
			result.setProperty("Date", now.toString());
			outFilnam = createFilnam(familyName, firstName, now, resultDir);
			if (mixImages)
				imaFilnam = mixUpImages(imaFilnam);
		} else {
			// readResults also restores the image order, imaInd, testInd and the rates. Its
			// returned properties become result, so the new file written under a new name keeps
			// all earlier values.
			result = readResults(oldOutFilnam);
			String oldFamilyName = result.getProperty("FamilyName");
			String oldFirstName = result.getProperty("FirstName");
			Date now = new Date(System.currentTimeMillis());
			result.setProperty("Date", now.toString());
			outFilnam = createFilnam(oldFamilyName, oldFirstName, now, resultDir);
		}
		// The loop variable shadows the field imaInd. The stored order lets a resumed session show
		// the images in the same sequence.
		for (int imaInd = 0; imaInd < imaFilnam.length; imaInd++) {
			result.setProperty("Image" + int2str(imaInd, 3), imaFilnam[imaInd]);
		}
		// The frame must exist before make1Test, which colours the slider and sets its labels.
		reductSlider = new xSliderButtonPanel();
		reductSlider.initComponents();
		make1Test();
	}

	/**
	 * Prepares the files and the left/right pair for step testInd of image imaInd, then resets the
	 * slider and shows it.
	 */
	public void make1Test() {
		if (testInd == 0) {
			// The original is shown in its own viewer for the whole image.
			System.out.println("Image " + imaInd + ": " + imaFilnam[imaInd]);
			if (oriviewer == null)
				oriviewer = new x2Viewer(false);
			String[] views = new String[1];
			views[0] = imaFilnam[imaInd];
			oriviewer.loadAndDisplay(views);
			oriviewer.setLocation(0, (int) (screenSize.getHeight() - oriviewer.getHeight()));
			minJ2KBitPercRate = 0;
		}

		// A red slider marks the steps whose left image is the original (0 and anzStuf).
		if (testInd == 0 || testInd == anzStuf)
			reductSlider.jReductSlider.setBackground(new Color(1.0f, 0.0f, 0.0f));
		else
			reductSlider.jReductSlider.setBackground(new Color(1.0f, 1.0f, 1.0f));
		if (testInd == 0) {
			String testId = int2str(imaInd, 3);
			double[] cmpRates;
			try {
				// Step 0 encodes at rate 100 to get the upper bound. If JAI throws
				// IllegalArgumentException, maxJ2KBitRate keeps its earlier value.
				RenderedOp src1 = JAI.create("fileload", imaFilnam[imaInd]);
				filnam1 = convImag(imaFilnam[imaInd], "jp2", 100);
				maxJ2KBitRate = 8.0 * (new File(filnam1)).length() / (src1.getWidth() * src1.getHeight());
			} catch (IllegalArgumentException e) {
			}
			filnam2 = convImag(imaFilnam[imaInd], "jp3", 100.0);
			cmpRates = calcCmpRates(imaFilnam[imaInd], filnam1, filnam2);
			maxJ2KCmpTecRate = cmpRates[0];
			maxK3KCmpTecRate = cmpRates[1];
			minAllowedJ2KBitRate = minMinAllowedJ2KBitRate;
			filnam1 = convImag(imaFilnam[imaInd], "jp2", minAllowedJ2KBitRate);
			// Starting from the configured minimum, the rate is raised by a factor of 1.5 until
			// the converter succeeds. A minimum of 0 (no MinBitRate), which cannot grow by a
			// factor, goes on from 0.001.
			while (filnam1 == null) {
				minAllowedJ2KBitRate = (minAllowedJ2KBitRate > 0.0) ? 1.5 * minAllowedJ2KBitRate : 0.001;
				filnam1 = convImag(imaFilnam[imaInd], "jp2", minAllowedJ2KBitRate);
				System.out.println(minAllowedJ2KBitRate);
			}
			minJ2KBitRate = minAllowedJ2KBitRate;
			// Stores the lowest working rate per image, e.g. key LoJ2K004 for image 4.
			result.setProperty("LoJ2K" + testId, minJ2KBitRate + "");
			// Step 0's slider starts from the lowest rate.
			maxJ2KBitPercRate = minJ2KBitRate; //setup
		} else if (testInd == 1) {
			// Keeps the jp3 rate at or above the lowest working jp2 rate.
			crate2 = minAllowedJ2KBitRate > crate2 ? minAllowedJ2KBitRate : crate2;
			filnam1 = convImag(imaFilnam[imaInd], "jp2", minAllowedJ2KBitRate);
			filnam2 = convImag(imaFilnam[imaInd], "jp3", crate2);
			// minJ2KBitPercRate was reset to 0 at step 0. With the slider at its middle, fkt gives
			// a = -max and jcrate = -max/4 + 2max/8 = 0, clamped up to minAllowedJ2KBitRate.
			minJ2KBitPercRate = fkt(reductSlider.jReductSlider.getValue(), minJ2KBitPercRate, minAllowedJ2KBitRate, maxJ2KBitRate);
		} else {
			// From step 2 on, the left jp2 uses the fixed rate crates1[testInd] and the right jp3
			// the running crate2.
			filnam1 = convImag(imaFilnam[imaInd], "jp2", crates1[testInd]);
			filnam2 = convImag(imaFilnam[imaInd], "jp3", crate2);
		}
		reductSlider.setRateLabels();
		// Derives the decoded file name in the working directory, e.g. "dir/a1.jp2" gives
		// "a1.ppm".
		filnam1 = filnam1.replace('/', '\\');
		pfilnam1 = filnam1.substring(filnam1.lastIndexOf("\\") + 1);
		pfilnam1 = pfilnam1.substring(0, pfilnam1.indexOf(".jp2")) + ".ppm";
		String[] args = new String[4];
		args[0] = "-i";
		args[1] = filnam1;
		args[2] = "-o";
		args[3] = pfilnam1;
		File pfile1 = new File(pfilnam1);
		if (pfile1.exists()) {
			pfile1.delete();
		}
		// Alfa is set to -1 before decoding the jp2, as convImag does for jp2 encoding.
		if (alfFil.length() > 0)
			new xProps(alfFil).setDouProp("alfa", -1.0);
		else
			xEnv.setRegistry("", "HKEY_CURRENT_USER\\Environment", "ALFA", "-1.");
		// A failed decode ends the program; the shutdown hook then still runs.
		try {
			new xImageConverter(args);
		} catch (Exception e) {
			System.out.println("cant convert " + filnam1 + " to " + pfilnam1);
			System.exit(0);
		}
		// Pairs per step (left, right): 0 original vs decoded jp2; 1 jp3 vs decoded jp2; anzStuf
		// original vs jp3; others decoded jp2 vs jp3. In each case the slider changes the right
		// image.
		String[] views = new String[2];
		if (testInd == 0) {
			views[0] = imaFilnam[imaInd];
			views[1] = pfilnam1;
		} else if (testInd == 1) {
			views[0] = filnam2;
			views[1] = pfilnam1;
		} else if (testInd == anzStuf) {
			views[0] = imaFilnam[imaInd];
			views[1] = filnam2;
		} else {
			views[0] = pfilnam1;
			views[1] = filnam2;
		}
		if (viewFullDisp)
			viewer.setFullDisp(true);
		viewer.loadAndDisplay(views);
		viewer.setLocation((int) (screenSize.getWidth() / 2 - viewer.getWidth() / 2), 0);
		reductSlider.setLocation((int) (screenSize.getWidth() / 2 - reductSlider.getWidth() / 2), viewer.getHeight());
		// Back to the middle, so the next slider move is relative to the rate now shown.
		reductSlider.jReductSlider.setValue(SLIDRES/2);
		reductSlider.setVisible(true);
		System.out.println("Test ID " + testInd + ", " + "Proceed...");
		
		viewer.setTitle("Proceed...");
	}

	/**
	 * Maps the slider position through fkt to a new rate for the right image of the current step,
	 * re-encodes it under the same file name and redisplays the pair. Each move starts from the
	 * middle, so repeated moves compound: rate 2 with max 12 and slider 750 gives 5.625.
	 */
	public void adjustCmpRate() {
		String[] views = new String[2];
		switchCursor(true);
		if (testInd == 0) {
			maxJ2KBitPercRate = fkt(reductSlider.jReductSlider.getValue(), maxJ2KBitPercRate, minAllowedJ2KBitRate, maxJ2KBitRate);
			// The output name depends only on the source, so filnam1 now holds the new encoding
			// and is shown directly instead of the ppm.
			convImag(imaFilnam[imaInd], "jp2", maxJ2KBitPercRate);
			views[0] = imaFilnam[imaInd];
			views[1] = filnam1;

		} else {
			if (testInd == 1) {
				minJ2KBitPercRate = fkt(reductSlider.jReductSlider.getValue(), minJ2KBitPercRate, minAllowedJ2KBitRate, maxJ2KBitRate);
				convImag(imaFilnam[imaInd], "jp2", minJ2KBitPercRate);
				views[0] = filnam2;
				views[1] = filnam1;

			} else {
				if (testInd == anzStuf) {
					// Steps 2..anzStuf change the jp3 rate; only the left image differs between
					// the last step and the others.
					crate2 = fkt(reductSlider.jReductSlider.getValue(), crate2, minAllowedJ2KBitRate, maxJ2KBitRate);
					filnam2 = convImag(imaFilnam[imaInd], "jp3", crate2);
					views[0] = imaFilnam[imaInd];
					views[1] = filnam2;
				} else {
					crate2 = fkt(reductSlider.jReductSlider.getValue(), crate2, minAllowedJ2KBitRate, maxJ2KBitRate);
					filnam2 = convImag(imaFilnam[imaInd], "jp3", crate2);
					views[0] = pfilnam1;
					views[1] = filnam2;
				}
			}
		}
		if (viewFullDisp)
			viewer.setFullDisp(true);
		viewer.loadAndDisplay(views);
		reductSlider.jReductSlider.setValue(SLIDRES/2);
		switchCursor(false);
		viewer.setTitle("Ajust compression factor...");
	}

	/**
	 * Records the values of the current step, advances testInd, saves the result file, and moves
	 * to the next image after step anzStuf. Unless skipTest is set, it then opens the next step.
	 */
	public void nextCompression(boolean skipTest) { //after an input to the slider
		if (testInd == 1)
			result.setProperty("LoJ2K" + int2str(imaInd, 3), minJ2KBitRate + "");
		// crates1 spans from the rate chosen in step 1 to the rate chosen in step 0.
		if (testInd == 1)
			initCompressionRates(anzStuf, minJ2KBitPercRate, maxJ2KBitPercRate);
		switchCursor(true);
		if (testInd == 0) {
			calcCmpRates(imaFilnam[imaInd], filnam1, imaFilnam[imaInd]);
			System.out.println("J2K, K3K: " + maxJ2KBitRate);
			System.out.println("           " + maxJ2KCmpTecRate + ", " + maxK3KCmpTecRate);
			// Each record is "rate1/rate2/ratio1/ratio2", each field cut or padded to 20
			// characters. For DEF, the first two fields both hold maxJ2KBitRate.
			result.setProperty(
				"Test_" + int2str(imaInd, 3) + "_" + "DEF",
				dou2str(maxJ2KBitRate, 20)
					+ "/"
					+ dou2str(maxJ2KBitRate, 20)
					+ "/"
					+ dou2str(maxJ2KCmpTecRate, 20)
					+ "/"
					+ dou2str(maxK3KCmpTecRate, 20));
			// The third file is the original here, so cmpRates2[1] is the original size divided by
			// itself.
			double[] cmpRates2 = calcCmpRates(imaFilnam[imaInd], filnam1, imaFilnam[imaInd]);
			System.out.println("J2K, TIF: " + maxJ2KBitPercRate + ", " + -1.0);
			System.out.println("          " + cmpRates2[0] + ", " + cmpRates2[1]);
			// TIF record: the jp2 rate the user chose at step 0, -1 in the second field, then the
			// ratios.
			result.setProperty(
				"Test_" + int2str(imaInd, 3) + "_" + "TIF",
				dou2str(maxJ2KBitPercRate, 20) + "/" + dou2str(-1.0, 20) + "/" + dou2str(cmpRates2[0], 20) + "/" + dou2str(cmpRates2[1], 20));
		} else if (testInd == 1) {
			initCompressionRates(anzStuf, minJ2KBitPercRate, maxJ2KBitPercRate);
			double[] cmpRates = calcCmpRates(imaFilnam[imaInd], filnam1, filnam2);
			System.out.println("J2K, K3K: " + minJ2KBitPercRate);
			System.out.println("           " + cmpRates[0] + ", " + cmpRates[1]);
			// Step 1 is stored under the suffix "000".
			result.setProperty(
				"Test_" + int2str(imaInd, 3) + "_" + "000",
				dou2str(minJ2KBitPercRate, 20)
					+ "/"
					+ dou2str(minJ2KBitPercRate, 20)
					+ "/"
					+ dou2str(cmpRates[0], 20)
					+ "/"
					+ dou2str(cmpRates[1], 20));
		} else {
			double[] cmpRates = calcCmpRates(imaFilnam[imaInd], filnam1, filnam2);
			System.out.println("J2K, K3K: " + crates1[testInd] + ", " + crate2);
			System.out.println("           " + cmpRates[0] + ", " + cmpRates[1]);
			// Steps 2 and up are stored as testInd-1, e.g. step 2 as "001"; readResults adds the 1
			// back.
			result.setProperty(
				"Test_" + int2str(imaInd, 3) + "_" + int2str(testInd - 1, 3),
				dou2str(crates1[testInd], 20)
					+ "/"
					+ dou2str(crate2, 20)
					+ "/"
					+ dou2str(cmpRates[0], 20)
					+ "/"
					+ dou2str(cmpRates[1], 20));
		}
		testInd++;
		writeParameters(result, resultDir + outFilnam);
		// After step anzStuf comes image imaInd+1. Past the last image the program exits, which
		// runs finalize.
		if (testInd > anzStuf) {
			//Test completed
			testInd = 0;
			crate2 = minAllowedJ2KBitRate;
			imaInd++;
			if (imaInd >= imaFilnam.length) {
				System.out.println("Test set completed");
				System.exit(0);
			}
		}
		// finalize passes true, to record without opening another step.
		if (skipTest)
			return;
		make1Test();
		switchCursor(false);
		viewer.setTitle("Ajust compression factor...");
	}

	/**
	 * Spaces the rates geometrically: crates1[k] = max*(min/max)^((n-k)/(n-1)), so k=1 gives min
	 * and k=n gives max. With n=3, min 0.5 and max 2, the values are 0.5, 1 and 2 for k=1..3, and
	 * k=0 falls below min.
	 */
	public void initCompressionRates(int anzStufen, double minrate, double maxrate) {
		int stufind;
		crates1 = new double[anzStufen + 1];
		for (stufind = 0; stufind < anzStufen + 1; stufind++) {
			crates1[stufind] = Math.log(maxrate) + (Math.log(minrate) - Math.log(maxrate)) * (anzStufen - stufind) / (anzStufen - 1);
			crates1[stufind] = Math.exp(crates1[stufind]);
			System.out.println("Rate[" + stufind + "]: " + crates1[stufind]);
		}
	}

	/**
	 * true shows a wait cursor and title on both windows; false restores the default cursor.
	 */
	public void switchCursor(boolean mode) {
		if (mode == true) {
			viewer.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			reductSlider.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			System.out.println("please wait...");
			viewer.setTitle("please wait...");
		} else {
			viewer.setCursor(Cursor.getDefaultCursor());
			reductSlider.setCursor(Cursor.getDefaultCursor());
		}
	}

	/**
	 * Left-pads with zeros and keeps the last stellen digits: int2str(7,3) is "007",
	 * int2str(1234,3) is "234".
	 */
	public static String int2str(int z, int stellen) {
		String int2str = "000000000000000000000000000000000000000000000000000000000000" + z;
		return int2str.substring(int2str.length() - stellen);
	}

	public static String dou2str(double d, int stellen) {
		// Pads with zeros on the right and cuts to a fixed width. Example: dou2str(2.5,8) gives
		// "2.500000". Longer values are truncated; exponent forms such as "1.0E-5" are written
		// out plainly first.
		String s = "" + d;
		if (s.indexOf('E') >= 0)
			s = BigDecimal.valueOf(d).toPlainString();
		return (s + "000000000000000000000000000000000000000000000000000000000000").substring(0, stellen);
	}

	/**
	 * Returns size(fn1)/size(fn2) and size(fn1)/size(fn3). A missing file has length 0, and double
	 * division then yields Infinity.
	 */
	public static double[] calcCmpRates(String fn1, String fn2, String fn3) {
		double[] cmpRates = new double[2];
		double size1 = (new File(fn1)).length();
		cmpRates[0] = size1 / (new File(fn2)).length();
		cmpRates[1] = size1 / (new File(fn3)).length();
		return cmpRates;
	}

	/**
	 * Builds a permutation by drawing indices until an unused one comes up; the seed is the
	 * current time. Math.round makes the two end indices half as likely per draw, but each index
	 * is still taken exactly once. An empty array gives an empty result.
	 */
	public String[] mixUpImages(String[] images) {
		boolean[] idone = new boolean[images.length];
		String[] mixedup = new String[images.length];
		long l = (new Date()).getTime();
		Random randomGen = new Random(l);
		for (int i = 0, n = 0; i < images.length; i++) {
			for (int found = 0; found == 0;) {
				n = (int) Math.round((images.length - 1) * randomGen.nextDouble());
				if (!idone[n]) {
					found = 1;
					idone[n] = true;
				}
			}
			mixedup[i] = images[n];
		}
		return mixedup;
	}

	/**
	 * Builds prefix + German short date without dots + "d" + the first counter not yet used in
	 * resultDir. E.g. "AbcFgh" + six date digits + "d0.txt"; if that exists, "d1.txt", and so on.
	 */
	public String createFilnam(String familyName, String firstName, Date now, String resultDir) {
		String infix = familyName.substring(0, 3) + firstName.substring(0, 3);
		infix += DateFormat.getDateInstance(DateFormat.SHORT, Locale.GERMANY).format(now);
		while (infix.indexOf('.') >= 0) { //infix without '.'
			infix = infix.substring(0, infix.indexOf('.')) + infix.substring(infix.indexOf('.') + 1);
		}
		infix = infix + "d";
		int n;
		// n++ runs after each existence check, so n-1 is the counter whose file was found absent.
		for (n = 0; (new File(resultDir + infix + (n++) + ".txt")).exists(););
		return infix + (n - 1) + ".txt";
	}

	/**
	 * Maps a slider value to a rate; the middle keeps rate, SLIDRES gives maxRate, and 0 gives 0
	 * clamped to minRate. When rate already sits at a bound, pushing further out returns that
	 * bound. Example: rate 2, max 12, slider 750 gives a = 4 and 4*0.5625 + 8*0.421875 = 5.625.
	 */
	public static double fkt(double reduct, double rate, double minRate, double maxRate) {
		if (rate == minRate && reduct < SLIDRES / 2)
			return minRate;
		if (rate == maxRate && reduct > SLIDRES / 2)
			return maxRate;
		reduct /= (double) SLIDRES;
		// cubic mapping of the slider position; the middle position keeps the current rate
		double a = 8 * rate - maxRate;
		double jcrate = a * reduct * reduct + (maxRate - a) * reduct * reduct * reduct;
		jcrate = jcrate < maxRate ? jcrate : maxRate;
		return jcrate > minRate ? jcrate : minRate;
	}

	/**
	 * Writes the output to the working directory as the source base name + "1.jp2" or "2.jp3". The
	 * converter is always given a .jp2 name, and a jp3 result is renamed afterwards: "img/a.ppm"
	 * as jp3 goes to "a2.jp2" and then "a2.jp3". Returns null when the converter throws, otherwise
	 * the output name.
	 */
	public String convImag(String ffw, String imaTyp, double cmprate) {
		String ffo = ffw.substring(0, ffw.lastIndexOf("."));
		if (imaTyp.equals("jp2"))
			ffo += "1.jp2";
		else if (imaTyp.equals("jp3"))
			ffo += "2.jp3";
		else
			ffo = "";
		ffo = ffo.replace('\\', '/');
		ffo = ffo.substring(ffo.lastIndexOf("/") + 1);
		String jp2ffo = ffo.substring(0, ffo.lastIndexOf('.') + 1) + "jp2";
		File ffoFile = new File(ffo);
		if (ffoFile.exists())
			ffoFile.delete();
		try {
			String[] args;
			if (imaTyp.equals("jp3") || imaTyp.equals("jp2"))
				args = new String[6];
			else
				args = new String[4];
			args[0] = "-i";
			args[1] = ffw;
			args[2] = "-o";
			args[3] = jp2ffo;
			// The two types differ only in the alfa value set first; both pass the rate as "-rate
			// <cmprate>".
			if (imaTyp.equals("jp3")) {
				if (alfFil.length() > 0)
					new xProps(alfFil).setDouProp("alfa", alfVal);
				else
					xEnv.setRegistry("", "HKEY_CURRENT_USER\\Environment", "ALFA", new Double(alfVal).toString());
				args[4] = "-rate";
				args[5] = cmprate + "";
			} else if (imaTyp.equals("jp2")) {
				if (alfFil.length() > 0)
					new xProps(alfFil).setDouProp("alfa", -1.0);
				else
					xEnv.setRegistry("", "HKEY_CURRENT_USER\\Environment", "ALFA", "-1.");
				args[4] = "-rate";
				args[5] = cmprate + "";
			}
			try {
				new xImageConverter(args);
			} catch (Exception e) {
				System.out.println(e);
				System.out.println("cant convert " + ffw + " to " + ffo);
				return null;
			}
			if (imaTyp.equals("jp3"))
				(new File(jp2ffo)).renameTo((new File(ffo)));
		} catch (Exception e) {
			System.out.println("Image conversion from " + ffw + " to " + ffo + " failed");
		}
		return ffo;
	}

	/**
	 * The argument is the path of a result file. The first pass restores names, image order and
	 * lowest rates, and finds the highest image index with Test_ records. The second pass takes,
	 * for that image only, the furthest step, its jp3 rate and the step 0 and step 1 choices. Then
	 * it advances one step as nextCompression does.
	 */
	public Properties readResults(String resultDir) {
		String familyName = "";
		String firstName = "";
		String dateStr = "";
		Properties results = null;
		int maxTestInd = 0;
		int maxImaInd = 0;
		// Lowest working rate per image, from the LoJ2K### keys.
		double[] cRate = new double[imaFilnam.length];

		if ((resultDir != null) && (resultDir.trim().length() > 0)) {
			results = readParameterFile(resultDir);
		}

		if (results != null) {
			for (Enumeration names = results.keys(); names.hasMoreElements();) {
				String name = (String) names.nextElement();
				if (name.equals("FirstName")) {
					firstName = (String) results.get(name);
				} else if (name.equals("FamilyName")) {
					familyName = (String) results.get(name);
				} else if (name.equals("Date")) {
					dateStr = (String) results.get(name);
				} else if (name.startsWith("Image")) {
					// E.g. "Image007" puts its path at index 7.
					int imaInd1 = Integer.parseInt(name.substring(5));
					imaFilnam[imaInd1] = (String) results.get(name);
				} else if (name.startsWith("LoJ2K")) {
					int imaInd1 = Integer.parseInt(name.substring(5));
					cRate[imaInd1] = Double.parseDouble((String) results.get(name));
				} else if (name.startsWith("Test_") && name.endsWith("_DEF")) {
					name = name.substring(new String("Test_").length());
					imaInd = Integer.parseInt(name.substring(0, name.indexOf('_')));
					maxImaInd = imaInd > maxImaInd ? imaInd : maxImaInd;
					String crates = (String) results.get("Test_" + name);
					maxJ2KBitRate = Double.parseDouble(crates.substring(0, crates.indexOf('/')));
					crates = crates.substring(crates.indexOf('/') + 1);
					crates = crates.substring(crates.indexOf('/') + 1);
					maxJ2KCmpTecRate = Double.parseDouble(crates.substring(0, crates.indexOf('/')));
					maxK3KCmpTecRate = Double.parseDouble(crates.substring(crates.indexOf('/') + 1));
				} else if (name.startsWith("Test_") && name.endsWith("_TIF")) {
					name = name.substring(new String("Test_").length());
					imaInd = Integer.parseInt(name.substring(0, name.indexOf('_')));
					maxImaInd = imaInd > maxImaInd ? imaInd : maxImaInd;
					String crates = (String) results.get("Test_" + name);
					maxJ2KBitPercRate = Double.parseDouble(crates.substring(0, crates.indexOf('/')));
				} else if (name.startsWith("Test_")) {
					name = name.substring(new String("Test_").length());
					imaInd = Integer.parseInt(name.substring(0, name.indexOf('_')));
					testInd = Integer.parseInt(name.substring(name.indexOf('_') + 1));
					maxImaInd = imaInd > maxImaInd ? imaInd : maxImaInd;
				}
			}
			for (Enumeration names = results.keys(); names.hasMoreElements();) {
				String name = (String) names.nextElement();
				if (name.startsWith("Test_")) {
					name = name.substring(new String("Test_").length());
					imaInd = Integer.parseInt(name.substring(0, name.indexOf('_')));
					if (imaInd == maxImaInd) {
						if (name.endsWith("_DEF")) {
							testInd = 0;
							String crates = (String) results.get("Test_" + name);
							maxJ2KBitRate = Double.parseDouble(crates.substring(0, crates.indexOf('/')));
						} else if (name.endsWith("_TIF")) {
							testInd = 0;
							String crates = (String) results.get("Test_" + name);
							maxJ2KBitPercRate = Double.parseDouble(crates.substring(0, crates.indexOf('/')));
						} else {
							// A stored suffix "001" means step 2 was done.
							testInd = Integer.parseInt(name.substring(name.indexOf('_') + 1)) + 1;
						}
						// The second field of the furthest step's record becomes crate2.
						if (testInd > maxTestInd) {
							maxTestInd = testInd;
							String crates = (String) results.get("Test_" + name);
							crates = crates.substring(crates.indexOf('/') + 1);
							crate2 = Double.parseDouble(crates.substring(0, crates.indexOf('/')));
						}
						// The step 1 record holds the jp2 rate chosen there, the lower end of
						// crates1.
						if (testInd == 1) {
							String crates = (String) results.get("Test_" + name);
							minJ2KBitPercRate = Double.parseDouble(crates.substring(0, crates.indexOf('/')));
						}
					}
				} else if (name.startsWith("LoJ2K")) {
					imaInd = Integer.parseInt(name.substring(5));
					if (imaInd == maxImaInd)
						minAllowedJ2KBitRate = Double.parseDouble((String) results.get(name));
				}
			}
		}
		// testInd++ below makes the session resume at the step after the last recorded one.
		testInd = maxTestInd;
		imaInd = maxImaInd;
		minJ2KBitRate = cRate[imaInd];
		// crates1 is rebuilt only when step 0 of this image is done.
		if (testInd > 0)
			initCompressionRates(anzStuf, minJ2KBitPercRate, maxJ2KBitPercRate);
		testInd++;
		if (testInd > anzStuf) {
			//Test completed
			testInd = 0;
			crate2 = minAllowedJ2KBitRate;
			imaInd++;
			if (imaInd >= imaFilnam.length) {
				System.out.println("Test set completed");
				System.exit(0);
			}
		}
		System.out.println("imaInd: " + imaInd + ", testInd: " + testInd);
		if (testInd > 1)
			for (int i = 0; i < anzStuf; i++)
				xFormat.printf("index:%3d,    crates1:%10.6f\n", new xParam().put(i).put(crates1[i]));
		System.out.println();
		return results;
	}

	/**
	 * Reads keys by prefix: Image<n>, MinBitRate, FullDisp, ResultDir, AnzStuf and MixUpImages.
	 * The first pass sizes the array from the highest n; gaps are removed at the end while numeric
	 * order is kept, e.g. Image1 and Image3 give two entries.
	 */
	public void readParameters(String filename) {
		if ((filename != null) && (filename.trim().length() > 0)) {
			inparams = readParameterFile(filename);
		}
		int anz = 0;
		if (inparams != null) {
			for (Enumeration names = inparams.keys(); names.hasMoreElements();) {
				filename = (String) names.nextElement();
				if (filename.startsWith("Image")) {
					int num = Integer.parseInt(filename.substring(5));
					anz = num > anz ? num : anz;
				}
			}
		}
		// Without a parameter file the array has one null slot, which the compaction below
		// removes.
		imaFilnam = new String[anz + 1];
		if (inparams != null) {
			for (Enumeration names = inparams.keys(); names.hasMoreElements();) {
				String name = (String) names.nextElement();
				if (name.startsWith("MinBitRate")) {
					minMinAllowedJ2KBitRate = Double.parseDouble((String) inparams.get(name));
					minJ2KBitRate = minAllowedJ2KBitRate = minMinAllowedJ2KBitRate;
				}
				if (name.startsWith("Image")) {
					int num = Integer.parseInt(name.substring(5));
					imaFilnam[num] = (String) inparams.get(name);
				}
				if (name.startsWith("FullDisp")) {
					if (((String) inparams.get(name)).toLowerCase().equals("true")) {
						viewFullDisp = true;
					} else
						viewFullDisp = false;
				}
				if (name.startsWith("ResultDir")) {
					resultDir = (String) inparams.get(name);
					if (resultDir.length() > 0 && !resultDir.endsWith("/") && !resultDir.endsWith("\\"))
						resultDir += "/";
				}
				if (name.startsWith("AnzStuf")) {
					// The value comes from the exact key AnzStuf; an empty value leaves anzStuf
					// unchanged.
					name = (String) inparams.get("AnzStuf");
					if (name.length() > 0)
						anzStuf = Integer.parseInt(name);
				}
				if (name.startsWith("MixUpImages")) {
					if (((String) inparams.get(name)).toLowerCase().equals("false")) {
						mixImages = false;
					} else
						mixImages = true;
				}
			}
		}
		int anz1 = 0;
		for (int i=0; i < imaFilnam.length; i++) // delete not allocated names
			if (imaFilnam[i]!=null)anz1++;
		String[] imaFilnam1= new String[anz1];
		anz1=0;
		for (int i=0; i < imaFilnam.length; i++) // delete not allocated names
			if (imaFilnam[i]!=null)imaFilnam1[anz1++]=imaFilnam[i];
		imaFilnam=imaFilnam1;
	}

	/**
	 * Returns null if the file is missing; on a read error it returns whatever was loaded.
	 */
	private Properties readParameterFile(String filename) {
		Properties properties = new Properties();
		InputStream inStream = null;
		try {
			inStream = new BufferedInputStream(new FileInputStream(filename));
			properties.load(inStream);
		} catch (FileNotFoundException e) {
			System.err.println("Could not load the argument file " + filename);
			return null;
		} catch (IOException e1) {
			System.err.println("An error ocurred while reading from " + filename);
			return properties;
		}
		try {
			inStream.close();
		} catch (IOException e) {
			System.out.println("[WARNING] Could not close the argument file" + filename + " after reading");
		}
		return properties;
	}

	/**
	 * Rewrites the whole file, so each step's save holds every value recorded so far.
	 */
	private void writeParameters(Properties properties, String filename) {
		OutputStream outStream = null;
		try {
			outStream = new BufferedOutputStream(new FileOutputStream(filename));
			properties.store(outStream, "xImaMultiMatchJ2K1 evaluation");
		} catch (IOException e) {
			System.err.println("An error ocurred while writing to " + filename);
			return;
		}
		try {
			outStream.close();
		} catch (IOException e1) {
			System.out.println("[WARNING] Could not close the argument file" + filename + " after writing");
		}
	}

	/**
	 * Run by the shutdown hook: records the step still shown without opening another, sets alfa
	 * back to -1, and deletes the working-directory files of the last conversion.
	 */
	protected void finalize() {
		nextCompression(true);
		if (alfFil.length() > 0)
			new xProps(alfFil).setDouProp("alfa", -1.0);
		else
			xEnv.setRegistry("", "HKEY_CURRENT_USER\\Environment", "ALFA", "-1.");
		if (filnam1.length() > 0)
			(new File(filnam1)).delete();
		if (pfilnam1.length() > 0)
			(new File(pfilnam1)).delete();
		if (filnam2.length() > 0)
			(new File(filnam2)).delete();
	}

	/**
	 * Control frame with five rows: step title and instruction, direction hint, slider, left/right
	 * rate labels, and the Exit and Continue buttons.
	 */
	class xSliderButtonPanel extends JFrame {

		JSlider jReductSlider;

		private JLabel jRightLabel;
		private JLabel jLeftLabel;
		private JLabel jInstructLabel1a;
		private JLabel jInstructLabel1b;
		private JLabel jInstructLabel2;
		private JButton jExitButton;
		private JButton jContinueButton;

		private JPanel jReductPanel;
		private JPanel jLabelPanel;
		private JPanel jInstructPanel1;
		private JPanel jInstructPanel2;
		private JPanel jButtonPanel;

		double oldreduct;
		/**
		 * Enclosing instance, reachable from code that holds the panel.
		 */
		final xImaMultiMatchJ2K1 matcher = xImaMultiMatchJ2K1.this;

		private xSliderButtonPanel() {
		}

		public void initComponents() {
			oldreduct = -1;
			// Starts at the middle, where fkt keeps the current rate.
			jReductSlider = new JSlider(JSlider.HORIZONTAL, 0, SLIDRES, SLIDRES/2);

			jRightLabel = new JLabel("K3K " + minJ2KBitRate);
			jLeftLabel = new JLabel("JP2 " + minJ2KBitRate);
			jInstructLabel1a = new JLabel();
			jInstructLabel1b = new JLabel();
			jInstructLabel2 = new JLabel();
			jExitButton = new JButton("Exit program");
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
			jInstructLabel1a.setText("Image " + imaInd + ", Test " + testInd);
			jInstructLabel1a.setVisible(true);
			jInstructLabel1b.setSize(new Dimension(200, 30));
			jInstructLabel1b.setVisible(true);
			jInstructLabel2.setSize(new Dimension(200, 30));
			jInstructLabel2.setText("<== decrease" + "                        quality of right image" + "                        enhance ==>");
			jInstructLabel2.setVisible(true);
			jExitButton.setSize(new Dimension(50, 30));
			jExitButton.setVisible(true);
			jContinueButton.setSize(new Dimension(50, 30));
			jContinueButton.setVisible(true);
			// Width is 1500 or the screen width, whichever is smaller.
			int sizeX = 1500;
			if (sizeX > (int) screenSize.getWidth())
				sizeX = (int) screenSize.getWidth();
			this.setSize(new Dimension(sizeX, 250));
			this.getContentPane().setLayout(new GridLayout(5, 1));
			this.setTitle("compression rate adjustment");
			jReductPanel.add(jReductSlider);
			jLabelPanel.add(jLeftLabel);
			jLabelPanel.add(jRightLabel);
			jInstructPanel1.add(jInstructLabel1a);
			jInstructPanel1.add(jInstructLabel1b);
			jInstructPanel2.add(jInstructLabel2);
			jButtonPanel.add(jExitButton);
			jButtonPanel.add(jContinueButton);
			this.getContentPane().add(jInstructPanel1);
			this.getContentPane().add(jInstructPanel2);
			this.getContentPane().add(jReductPanel);
			this.getContentPane().add(jLabelPanel);
			this.getContentPane().add(jButtonPanel);
			// The listeners get this panel, through which they reach the slider and the enclosing
			// instance.
			this.addWindowListener(new XImaMultiMatchJ2K1SliderPanelWindowListener(this));
			jExitButton.addActionListener(new XImaMultiMatchJ2K1ExitButtonListener(this));
			jContinueButton.addActionListener(new XImaMultiMatchJ2K1ContinueButtonListener(this));
			jReductSlider.addMouseListener(new XImaMultiMatchJ2K1SliderMouseListener(this));
			jReductSlider.addChangeListener(new XImaMultiMatchJ2K1SliderChangeListener(this));

		}
		/**
		 * The right label shows the rate fkt gives at the current slider position; the left shows
		 * the fixed rate or "Original Image".
		 */
		public void setRateLabels() {
			String titleStr = "Image " + imaInd + ", Test " + testInd;
			if (testInd == 0) {
				jInstructLabel1b.setText("Increase quality of right image ONLY up to the limit you are no more able to distinguish the two images!");
				jLeftLabel.setText("Original Image");
				jRightLabel.setText("J2K "+ dou2str(fkt(jReductSlider.getValue(), maxJ2KBitPercRate, minAllowedJ2KBitRate, maxJ2KBitRate), 8));
			} else if (testInd == 1) {
				jInstructLabel1b.setText("Increase quality of right image until both images have more or less the same quality (which is bad here)!");
				jRightLabel.setText("J2K " + dou2str(fkt(jReductSlider.getValue(), minJ2KBitPercRate, minAllowedJ2KBitRate, maxJ2KBitRate),8));
				jLeftLabel.setText("K3K "+ dou2str(crate2, 8));
			} else if (testInd == anzStuf) {
				jInstructLabel1b.setText("Increase quality of right image ONLY up to the limit you are no more able to distinguish the two images!");
				jLeftLabel.setText("Original Image");
				jRightLabel.setText("K3K "+ dou2str(fkt(jReductSlider.getValue(), crate2, minAllowedJ2KBitRate, maxJ2KBitRate), 8));
			} else {
				jInstructLabel1b.setText("Increase quality of right image until both images have more or less the same quality!");
				jLeftLabel.setText("J2K " + dou2str(crates1[testInd], 8));
				jRightLabel.setText("K3K " + dou2str(fkt(jReductSlider.getValue(), crate2, minAllowedJ2KBitRate, maxJ2KBitRate), 8));
			}
			jInstructLabel1a.setText(titleStr);
		}
	}

	/**
	 * Created in runTests before the first step.
	 */
	private xSliderButtonPanel reductSlider;

	/**
	 * Shows the compared pair; oriviewer shows the original.
	 */
	private x2Viewer viewer = this;

	private x2Viewer oriviewer;

	long lastupdate; 

}
