/*
 * Reads image-compression test results stored as Java properties text and prints them in one of
 * three layouts. printResults, reached from main, takes a single file or every .txt file of a
 * directory, builds one instance per file, calls readResults and then setFormat, and prints
 * toString. readResults loads the properties through readParameterFile, sizes its arrays from the
 * largest image and step indices found in the Test_ keys, then fills per-image, per-step JP2/JPG
 * quality and rate tables. toString walks the images through toString(int), whose output depends
 * on printForm, so setFormat must come before printing.
 */
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Properties;

import xjava.printf.xFormat;
import xjava.printf.xParam;
import xjava.utilities.xUtil;

public class xTestResultsC {
	
	/**
	 * Chooses the layout of both toString methods: 0 gives one line per image, 1 gives fixed-width
	 * numbers, 2 gives plain double text, and any other value gives headers only.
	 */
	public int printForm = 0;
	public String firstName;
	public String familyName;
	public String dat;

	/**
	 * Indexed by the number in an Image_<n> or Image<n> key; an image without such a key keeps a
	 * null name.
	 */
	private String[] imaFilnam;

	/**
	 * Set by readResults: anzIma is the number of image rows kept, and anzStuf is the number of
	 * step columns, the last of which holds the _DEF result.
	 */
	private int anzStuf, anzIma;

	private double[] qualiLoJ2K;
	/**
	 * Each [image][step] table holds one of the four slash-separated numbers of a Test_ value, in
	 * the order JP2 quality, JPG quality, JP2 rate, JPG rate.
	 */
	private double[][] qualisJPG;
	private double[][] qualisJP2;
	private double[][] cratesJPG;
	private double[][] cratesJP2;

	public static void main(String[] args) {
		// With no arguments nothing is printed; a second argument, if given, must parse as an
		// integer or parseInt throws.
		if (args.length == 0) return;
		int b = 0;
		if (args.length > 1) b = Integer.parseInt(args[1]);
		printResults(args[0], b);
	}
	
	/**
	 * Reads and prints the file(s) located at the address <code>argument_file_name</code>
	 * @param argument_file_name address of the file (or directory of files) which contains the test results
	 * @param form = 0: one line per image, 1: formatted, 2: unformatted
	 */
	public static void printResults(String argument_file_name, int form) {
		File argfil = new File(argument_file_name);
		if (!argfil.exists()) {
			System.out.println("Error: file " + argument_file_name + " does not exist!");
			return;
		}
		
		if (argfil.isFile()) { 
			// a single results file
			xTestResultsC a = new xTestResultsC();
			// Any exception from parsing a malformed key or value is swallowed, so a bad single
			// file prints nothing at all.
			try {
				a.readResults(argument_file_name);
				a.setFormat(form);
			    xFormat.printf("%s\r\n", new xParam().put(a.toString()));
			}
			catch (Exception e) { }
		    return;
		}
		
		if (argfil.isDirectory()) {
			// a directory with results files
			String[] txtFiles = xUtil.listFiles(argument_file_name, new xTxtFileFilter());
			// A slot stays null when parsing its file threw, which lets the next loop drop it.
			xTestResultsC[] txtCont = new xTestResultsC[txtFiles.length];
			int good = 0;
			for (int i = 0; i < txtFiles.length; i++) {
				try {
					txtCont[i] = new xTestResultsC();
					txtCont[i].readResults(txtFiles[i]);
					txtCont[i].setFormat(form);
					// A file that cannot be opened does not throw: readParameterFile returns null,
					// anzIma stays 0, and the file still counts as good and prints empty.
					good++;
				}
				catch (Exception e) {
					txtCont[i] = null;
				}
			}						
			
			// Compacts the successful results and keeps the listing order, so fil[k] names the
			// file that res[k] came from.
			String[]       fil = new String[      good];
			xTestResultsC[] res = new xTestResultsC[good];
			int k = 0;
			for (int i = 0; i < txtFiles.length; i++) {
				if (txtCont[i] != null) {
					fil[k]      = txtFiles[i];
					res[k++]    = txtCont[i];
				}
			}
			
			xTestResultsC[] res_sort = res;
			
			if (good == 0) return;
			
			// The layout is taken from the first result; every result was given the same form in
			// the loop above.
			if (res_sort[0].printForm == 0) {
				// Results are printed from the last listed file back to the first.
				for (int i = good - 1; i >= 0; i--) {
					xFormat.printf("%s\r\n", new xParam().put(res_sort[i].toString()));
				}
			}
			
			else {
				System.out.println("Total number of test sets: " + good + "\r\n");
				for (int i = good - 1; i >= 0; i--) {
					System.out.println("File " + fil[i] + "\r\n\r\n" 
						+ res_sort[i] + "\r\n-----------------------------------------"
						+ "---------------------------------------------");
					if (res_sort[i].printForm == 1 || res_sort[i].printForm == 2) System.out.println();
				}
			}
			
			return;
		}						
	}

	public xTestResultsC() {
	}
	
	/**
	 * Leaves printForm at 0, so toString prints one line per image until setFormat is called.
	 */
	public xTestResultsC(String fileName) throws IOException, FileNotFoundException {
		readResults(fileName);
	}
	
	/**
	 * @param form = 0: one line per image, 1: formatted, 2: unformatted
	 */
	public void setFormat(int form) {
		printForm = form;
	}

	/**
	 * Reads the test results of a BM test.
	 * The file is assumed to contain results from at least one test. Results are stored under the keys
	 * "Test_&lt;image&gt;_&lt;step&gt;" and "Test_&lt;image&gt;_DEF" as "JP2 quality/JPG quality/JP2 rate/JPG rate".
	 * @param argFileName: name of files which contains the results to be read, if null, no file read and no
	 *  information procured.
	 * @return a properties object which contains the results, null, if the file could not be opened
	 */
	public Properties readResults(String argFileName) {
		Properties property = null;
		
		// The counters are reset so a repeated call sizes the tables from the new file alone.
		anzIma = 0;
		int j = 0; 
		anzStuf = 0;
		if (argFileName != null && argFileName.trim().length() > 0) {

			property = readParameterFile(argFileName);
		}
		
		if (property != null) {
			//
			// Extract the test information from the Properties object
			//
			String key;
			Enumeration enumeration;
			
			// The first pass finds the largest image index over all Test_ keys and the largest
			// step index over keys of the form Test_<image>_<step>; a non-numeric part throws
			// NumberFormatException.
			for (enumeration = property.keys(); enumeration.hasMoreElements();) {
				key = (String)(enumeration.nextElement());
				if (key.startsWith("Test_")) {
					if (key.endsWith("_DEF") || key.endsWith("_TIF")) { // default or tiff image
						String st = key.substring(new String("Test_").length());
						int l = Integer.parseInt(st.substring(0, st.indexOf('_')));
						anzIma = l > anzIma ? l : anzIma;
					}
					else {
						String st = key.substring(new String("Test_").length());
						int l = Integer.parseInt(st.substring(0, st.indexOf('_')));
						int m = Integer.parseInt(st.substring(st.indexOf('_') + 1));
						anzIma = l > anzIma ? l : anzIma;
						anzStuf = m > anzStuf ? m : anzStuf;
					}
				}
			}
			
			int mi = 0;
			// The second pass finds the largest step index of the highest image alone, where a
			// _DEF or _TIF key counts as step 1.
			for (enumeration = property.keys(); enumeration.hasMoreElements();) {
				key = (String)(enumeration.nextElement());
				if (key.startsWith("Test_")) {
					if (key.endsWith("_DEF") || key.endsWith("_TIF")) { // default or tiff image
						String st = key.substring(new String("Test_").length());
						int l = Integer.parseInt(st.substring(0, st.indexOf('_')));
						if (l == anzIma) mi = 1 > mi ? 1 : mi;
					}
					else {
						String st = key.substring(new String("Test_").length());
						int l = Integer.parseInt(st.substring(0, st.indexOf('_')));
						if (l == anzIma) {
							int m = Integer.parseInt(st.substring(st.indexOf('_') + 1));
							mi = m > mi ? m : mi;
						}
					}
				}
			}
			// The highest image is kept only if it reached the overall largest step. For keys
			// Test_0_0, Test_0_1, Test_1_0 and Test_1_1, anzIma is 1 and mi is 1, so anzIma
			// becomes 2; with Test_1_1 missing, mi is 0 and image 1 is dropped.
			if (mi == anzStuf) anzIma++;
			// Step indices run from 0 to the largest one, which needs one more slot, and a further
			// slot holds _DEF; a largest step of 1 gives 3 columns.
			anzStuf++; anzStuf++;
			
			// New tables replace any from an earlier call, so values from a previous file do not
			// carry over.
			imaFilnam				= new String[anzIma];
			qualiLoJ2K				= new double[anzIma];
			qualisJPG				= new double[anzIma][anzStuf];
			qualisJP2				= new double[anzIma][anzStuf];
			cratesJPG				= new double[anzIma][anzStuf];
			cratesJP2				= new double[anzIma][anzStuf];

			for (enumeration = property.keys(); enumeration.hasMoreElements();) {
				key = (String)(enumeration.nextElement());
				if (key.equals("FirstName"))
					firstName = (String)(property.get(key));
				if (key.equals("FamilyName"))
					familyName = (String)(property.get(key));
				if (key.equals("Date"))
					dat = (String)(property.get(key));
				if (key.startsWith("Image")) {
					// The index follows "Image_" or "Image"; indices at or beyond anzIma are
					// ignored.
					if (key.startsWith("Image_"))
						j = Integer.parseInt(key.substring(6));
					else
						j = Integer.parseInt(key.substring(5));
					if (j < anzIma)
						imaFilnam[j] = (String)(property.get(key));
				}
				if (key.startsWith("QualiLoJ2K")) {
					j = Integer.parseInt(key.substring(10));
					if (j < anzIma)
						qualiLoJ2K[j] = Double.parseDouble((String)(property.get(key)));
				}
				if (key.startsWith("Test_")) {
					// A _DEF value always goes into the last column, anzStuf - 1, which is past
					// every numbered step.
					if (key.endsWith("_DEF")) { // default image, stored in the last step
						String st = key.substring(new String("Test_").length());
						int l = Integer.parseInt(st.substring(0, st.indexOf('_')));
						int m = anzStuf - 1;
						if (l < anzIma) {
							String st1 = (String)(property.get(key));
							// Splits on successive slashes; for example, "0.9/0.8/12.5/10" gives
							// JP2 quality 0.9, JPG quality 0.8, JP2 rate 12.5 and JPG rate 10.
							qualisJP2[l][m] = Double.parseDouble(st1.substring(0, st1.indexOf('/')));
							st1 = st1.substring(st1.indexOf('/') + 1);
							qualisJPG[l][m] = Double.parseDouble(st1.substring(0, st1.indexOf('/')));
							st1 = st1.substring(st1.indexOf('/') + 1);
							cratesJP2[l][m] = Double.parseDouble(st1.substring(0, st1.indexOf('/')));
							st1 = st1.substring(st1.indexOf('/') + 1);
							cratesJPG[l][m] = Double.parseDouble(st1);
						}
					}
					else if (key.endsWith("_TIF")) {
						// tiff results are skipped
					}
					else {
						String st = key.substring(new String("Test_").length());
						int l = Integer.parseInt(st.substring(0, st.indexOf('_')));
						// Because of the +2 above, m lies within 0 to anzStuf - 2, so the _DEF
						// column is never overwritten.
						int m = Integer.parseInt(st.substring(st.indexOf('_') + 1));
						if (l < anzIma) {
							String st1 = (String)(property.get(key));
							qualisJP2[l][m] = Double.parseDouble(st1.substring(0, st1.indexOf('/')));
							st1 = st1.substring(st1.indexOf('/') + 1);
							qualisJPG[l][m] = Double.parseDouble(st1.substring(0, st1.indexOf('/')));
							st1 = st1.substring(st1.indexOf('/') + 1);
							cratesJP2[l][m] = Double.parseDouble(st1.substring(0, st1.indexOf('/')));
							st1 = st1.substring(st1.indexOf('/') + 1);
							cratesJPG[l][m] = Double.parseDouble(st1);
						}
					}
				}
			}
		}
		
		return property;
	}



	public String toString() {
		String st = "";
		
		// In form 0, toString(anzIma) is out of range and returns an empty string, so the text
		// ends with the last image's line break.
		if (printForm == 0) {
			for (int i = 0; i < anzIma; i++)
				st = st + toString(i) + "\r\n";
			return st + toString(anzIma);
		}

		// Forms 1 and 2 start with the table sizes and separate the images with blank lines.
		st = "Number of steps: " + anzStuf + ", Number of images: " + anzIma;

		for (int i = 0; i < anzIma; i++)
			st = st + "\r\n\r\n" + toString(i);

		return st;
	}

	public String toString(int i) {
		// An out-of-range image index gives an empty string rather than an exception.
		if (i < 0 || i >= anzIma) return "";
		String st = "";

		if (printForm != 0) 
			st = "Image[" + i + "] name: " + imaFilnam[i] + "\r\n" 
				+ "JP2, JPG quality, JP2, JPG compression rate:";
		
		if (printForm == 2) 
			for (int j = 0; j < anzStuf; j++)
				st = st + "\r\n" + qualisJP2[i][j] + ", " + qualisJPG[i][j] 
				   + ", " + cratesJP2[i][j] + ", " + cratesJPG[i][j];
		else if (printForm == 1) 
			for (int j = 0; j < anzStuf; j++)
				st = st + xFormat.sprintf("\r\n%12.8f, %12.8f, %12.6f, %12.6f", 
						new xParam().put(qualisJP2[i][j]).put(qualisJPG[i][j]).put(cratesJP2[i][j]).put(cratesJPG[i][j]));
		else if (printForm == 0) {
			// Form 0 replaces any header with the image name, followed by every step's four
			// values, each step ending in a semicolon.
			st = imaFilnam[i] + ";";
			for (int j = 0; j < anzStuf; j++)
				st = st + xFormat.sprintf("%12.8f, %12.8f, %12.6f, %12.6f; ", 
						new xParam().put(qualisJP2[i][j]).put(qualisJPG[i][j]).put(cratesJP2[i][j]).put(cratesJPG[i][j]));
		}
		
		return st;
}

	/**
	 * Only i is checked; j must lie within 0 to anzStuf - 1, and an unknown form returns an empty
	 * string.
	 */
	public String toString(int i, int j) {
		if (i < 0 || i >= anzIma) return "";
		String st = "";

		if (printForm == 2) 
			st = "Image[" + i + "] name: " + imaFilnam[i]
				+ ", JP2 quality: " + qualisJP2[i][j] + ", JPG quality: " + qualisJPG[i][j]
				+ ", JP2 rate: " + cratesJP2[i][j] + ", JPG rate: " + cratesJPG[i][j];
		else if (printForm == 1) 
			st = xFormat.sprintf("Image name[%3d]: %s, JP2 quality: %12.8f, JPG quality: %12.8f, JP2 rate: %12.6f, JPG rate: %12.6f", 
					   new xParam().put(i).put(imaFilnam[i]).put(qualisJP2[i][j]).put(qualisJPG[i][j]).put(cratesJP2[i][j]).put(cratesJPG[i][j]));
		else if (printForm == 0)
			st = xFormat.sprintf("%12.8f, %12.8f, %12.6f, %12.6f", 
					new xParam().put(qualisJP2[i][j]).put(qualisJPG[i][j]).put(cratesJP2[i][j]).put(cratesJPG[i][j]));

		return st;
	}

private Properties readParameterFile(String argument_file_name) {
	//
	//	Get the test information from the parameter file which is represented by
	//  Properties object
	//

	Properties property = new Properties();
	FileInputStream fis;

	InputStream fi = null;
	try {
		// Returns null when the file cannot be opened, which readResults treats as no data; after
		// a read error it returns whatever was loaded up to that point.
		fis = new FileInputStream(argument_file_name);	
		BufferedInputStream bis = new BufferedInputStream(fis);
		fi = bis;
		property.load(fi);
	} catch (FileNotFoundException e) {
		System.err.println("Could not load the argument file " + argument_file_name);
		return null;
	} catch (IOException e) {
		System.err.println("An error ocurred while reading from " + argument_file_name);
		return property;
	}
	
	try {
		fi.close();
	} catch (IOException e) {
		System.out.println("[WARNING] Could not close the argument file" + argument_file_name + " after reading");
	}

	return property;
}

// ########################################################################
// #####    FILE FILTER IMPLEMENTATION
// ########################################################################

	/**
	 * Accepts directories and txt files
	 */
	private static class xTxtFileFilter implements FileFilter {
		/**
		 * Keeps the text after the last backslash, or the whole path when there is none, and
		 * accepts directories or names that end in .txt in any case.
		 */
		public boolean accept(File f) {
			String fname = f.getAbsolutePath();
			fname = fname.substring(fname.lastIndexOf("\\") + 1);
			return f.isDirectory() || fname.toLowerCase().endsWith(".txt");
		} 
	}

	/**
	 * Pairs a sort key with an index; instances built from a number or a boolean compare
	 * numerically, and those built from a string compare by text.
	 */
	private static class xSort implements Comparable {
		private String text;
		private double number;
		private int index;

		public xSort(double d, int i) {
			number = d;
			index = i;
		}
		
		public xSort(boolean b, int i) {
			// true is stored as 1 and false as 0, so true sorts after false.
			number = b ? 1 : 0;
			index = i;
		}
		
		public xSort(String t, int i) {
			text = t;
			index = i;
		}
		
		public String toString() {
			if (text == null) {
				return "" + number + ",\t" + index;
			}
			return text + ",\t" + index;
		}
		
		/**
		 * The comparison mode follows this object's text, so both objects must have been built the
		 * same way; a text object compared with a numeric one reads its null text.
		 */
		public int compareTo(Object o) {
			xSort x = (xSort)o;
			if (text == null) {
				if (number > x.number)
					return 1;
				else if (number < x.number)
					return -1;
				return 0;
			}
			return text.compareTo(x.text);
		}
	}

}
