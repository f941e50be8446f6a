/*
 * Reads result files written as Java properties whose first 21 bytes must be "#xImaMatch
 * evaluation", keeps each test as one row spread over parallel arrays, reorders those rows and
 * renders them as text. printResults drives the flow: for a directory it loads every accepted
 * file, drops those that fail, and prints the sets in descending order of their first image name;
 * for a single file it prints just that set. readResults must run before sortAfter,
 * calculateKnockOver or toString, because they index the arrays it allocates and sizes by
 * anztests. Formats 3 and 33 make toString call calculateKnockOver, which groups rows by rate1 and
 * derives a lower, upper and median second rate per group.
 */
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import xjava.printf.xFormat;
import xjava.printf.xParam;
import xjava.utilities.xUtil;

public class xTestResultsB {

/**
 * This is a class for storing and printing test results
 * from xImaMatch evaluations. The
 * file type can be identified by the first line, that is, "#xImaMatch evaluation".
 */

/**
 * Options for printing, default is 0 for a short output.
 * Set it with setFormat() ( <code>Quality1 Quality2 Rate1 Rate2 Decision</code>)
 */
   public int printForm = 0;
/**
 * Anzahl Kompressionen und Schleifen
 */
   public int anztests,anzloops,anzcompr;
/**
 * Name der Bilder
 */
   public String imafile1,imafile2;
   private String typ1,typ2;
/**
 * Name des Testers
 */
   public String firstName,familyName,dat;

   /**
    * Row arrays from here to rate2 are parallel: index i in each belongs to the same test row, so
    * any reordering must move all of them together, as sortAfter does.
    */
   public int[] testNum,loopNum;
   public double[] lrates2,hrates2; //lower and upper compression rates
   /**
    * Decision per row, parsed from the last field of the value; calculateKnockOver treats 1 and 2
    * as the two possible choices.
    */
   public int[] tip;
   public int totLoopAnz;
   /**
    * Largest hrates2 minus lrates2 over rows in the last two loops; stays -1 when no row
    * qualifies.
    */
   public double maxdiff;
   public double[] quali1, quali2;
   public double[] rate1, rate2;
   /**
    * Filled by calculateKnockOver with one distinct rate1 value per group, ordered by that group's
    * stored quality.
    */
   public double[] comprates; //compression rates(from test-image 1)
/**
 * Determined qualities on LL
 */
   public double[] lquali;
/**
 * Determined qualities on UL
 */
   public double[] hquali;
/**
 * Quality values for objective quality measure
 */
   public double[] mquali;
/**
 * Determined compression rates on LL
 */
   public double[] lcompr;
/**
 * Determined compression rates on UL
 */
   public double[] hcompr;
/**
 * Compression rates for objective quality measure
 */
   public double[] mcompr;
   private int[] choostyp1,choostyp2;

/**
 * Shows the results in a file or in a directory. Set print form in second parameter: -1 short form(default), -2 long form, -3 objective quality measure.
 * <code>java xTestResultsB directory...</code>
 */
   public static void main(String[] fnam) {
      // Defaults to the short form; a non-numeric second argument makes Integer.parseInt throw
      // NumberFormatException.
      int form = 1;
      if (fnam.length == 0) {
         System.out.println("Give the results directory as a parameter");
      }
      else {
         if (fnam.length>1) {
            form = Integer.parseInt(fnam[1]);
         }
         printResults(fnam[0],form);
      }
   }

/**
 * Shows the results in a file (<code>fnam</code> name of a file) or in a directory (<code>fnam</code> name of a directory and the <code>.txt</code> files contained in it). The format of print-out is determined via <code>printForm</code>:
 * <p>-2 long form
 * <p>-1 short form(default)
 * <p>-3/-33 objective quality measure
 */
   public static void printResults(String fnam,int printForm) {
      File fil = new File(fnam);

      if (!fil.exists()) {
         System.out.println("Error: file "+fnam+" does not exist!");
      }
      else {
      	// Anything that exists but is not a plain file is treated as a directory of result files.
      	if (!fil.isFile()) {
      		String[] dirs = xUtil.listFiles(fnam,new xTxtFileFilter());
      		xTestResultsB[] tr = new xTestResultsB[dirs.length];
      		int anz = 0;
      		for (int i=0;i<dirs.length;i++) {
      			// A file that fails the header check or parsing is left null here and skipped
      			// below, so one bad file does not stop the listing.
      			try {
      				tr[i] = new xTestResultsB();
      				tr[i].readResults(dirs[i]);
      				tr[i].setFormat(printForm);
      				tr[i].sortAfter("rate1");
      				anz++;
      			}
      			catch (Exception e) {
      				tr[i] = null;
					}
			   }

      		// Compacts the successfully loaded sets into an array with no null gaps.
      		xTestResultsB[] res = new xTestResultsB[anz];
      		int k=0;
      		for (int i=0;i<dirs.length;i++) {
      			if (tr[i]!=null) {
      				res[k++] = tr[i];
      			}
      		}

				// Sorts the sets by their first image path as text; the loop below walks
				// backwards, so they print in descending order.
				xSort[] obs = new xSort[res.length];
      		for (int i=0;i<obs.length;i++) {
      			obs[i] = new xSort(res[i].imafile1,i);
				}

				Arrays.sort(obs);
				System.out.println("Total number of test sets: "+res.length+"\n");

				for (int i=obs.length-1;i>=0;i--) {
		   		System.out.println(res[obs[i].index]);
		   		// Forms 0 and below print no trailing blank line after each set.
		   		if (res[obs[i].index].printForm > 0) {
		      		System.out.println();
		      	}
		   	}
      	}
      	else {
      		xTestResultsB tr = new xTestResultsB();
	      	// Any failure on a single file is swallowed, so nothing is printed for it.
	      	try {
					tr.readResults(fnam);
					tr.setFormat(printForm);
					tr.sortAfter("rate1");
					System.out.println(tr);
				}
				catch (Exception e) {
				}
      	}
		}
   }

   public xTestResultsB() {
   }


/**
 * Initialization with filename, which contains xImaMatch results
 */
   public xTestResultsB(String filename) throws IOException,FileNotFoundException {
   	readResults(filename);
   }

/**
 * Set format of output. Options are:
 * <p>0 summary line only
 * <p>1 short form
 * <p>2 long form
 * <p>3 objective quality measure with header
 * <p>11 short form without summary line
 * <p>33 objective quality measure without header
 *
 */
	public void setFormat(int form) {
		printForm = form;
	}

/**
 * Sorts the results after quality or compression rate after test 1.
 * @params rate "rate1","rate2","quali1","quali2"
 */
	public void sortAfter(String rate) {
		// Pairs each row's chosen key with its old index; Arrays.sort on objects is stable, so
		// rows with equal keys keep their prior order.
		xSort[] sort = new xSort[anztests];

		if (rate.equals("rate1")) {
			for (int i=0;i<anztests;i++) {
				sort[i] = new xSort(rate1[i],i);
			}
		}
		else if (rate.equals("rate2")) {
			for (int i=0;i<anztests;i++) {
				sort[i] = new xSort(rate2[i],i);
			}
		}
		else if (rate.equals("quali1")) {
			for (int i=0;i<anztests;i++) {
				sort[i] = new xSort(quali1[i],i);
			}
		}
		else if (rate.equals("quali2")) {
			for (int i=0;i<anztests;i++) {
				sort[i] = new xSort(quali2[i],i);
			}
		}

		Arrays.sort(sort);

		int[] test = new int[anztests];
		int[] loop = new int[anztests];
		int[] tipp = new int[anztests];
		double[] lrat = new double[anztests];
		double[] hrat = new double[anztests];
		double[] qual1 = new double[anztests];
		double[] qual2 = new double[anztests];
		double[] rat1 = new double[anztests];
		double[] rat2 = new double[anztests];

		// Rebuilds all nine row arrays from the sorted indices. Example: if rate1 is {30, 10, 20},
		// the sorted indices are 1, 2, 0 and every array is reordered that way.
		for (int i=0;i<anztests;i++) {
			test[i] = testNum[sort[i].index];
			loop[i] = loopNum[sort[i].index];
			tipp[i] = tip[sort[i].index];
			lrat[i] = lrates2[sort[i].index];
			hrat[i] = hrates2[sort[i].index];
			qual1[i] = quali1[sort[i].index];
			qual2[i] = quali2[sort[i].index];
			rat1[i] = rate1[sort[i].index];
			rat2[i] = rate2[sort[i].index];
		}

		testNum = test;
		loopNum = loop;
		tip = tipp;
		lrates2 = lrat;
		hrates2 = hrat;
		quali1 = qual1;
		quali2 = qual2;
		rate1 = rat1;
		rate2 = rat2;
	}

/**
 * Reads the xImaMatch results
 */
   public void readResults(String filename) throws IOException,FileNotFoundException {
   	// The header "#xImaMatch evaluation" is exactly 21 bytes, so only that prefix is compared.
   	byte[] b = new byte[21];
   	InputStream is = new FileInputStream(new File(filename));
   	is.read(b);

   	String head = "";
   	try {
   		head = new String(b,"US-ASCII");
   	}
   	catch (UnsupportedEncodingException ue) {
   	}
   	if (!head.startsWith("#xImaMatch evaluation")) {
	   	throw new IllegalArgumentException(filename + " is not a xImaMatch evaluation text file");
	   }

	   // The file is read a second time as properties; the header line starts with '#', which
	   // Properties treats as a comment.
	   Hashtable parameters = readParameterFile(filename);
      String key = "";
      if (parameters == null) {
         throw new IllegalArgumentException("file "+filename+" not found");
      }

		// Hashtable key order is unspecified, so rows start in arbitrary order until sortAfter
		// runs.
		Enumeration enumer = parameters.keys();
		anztests = 0;
		while (enumer.hasMoreElements()) {
			key = (String)enumer.nextElement();
			if (key.equals("FirstName")) {
				firstName = (String)parameters.get(key);
			}
			else if (key.equals("FamilyName")) {
				familyName = (String)parameters.get(key);
			}
			else if (key.equals("Date")) {
				dat = (String)parameters.get(key);
			}
			else if (key.equals("Image1")) {
				imafile1 = (String)parameters.get(key);
			}
			else if (key.equals("Image2")) {
				imafile2 = (String)parameters.get(key);
			}
			else if (key.equals("Type1")) {
				typ1 = (String)parameters.get(key);
			}
			else if (key.equals("Type2")) {
				typ2 = (String)parameters.get(key);
			}
			else {
				// Every key other than the seven named ones counts toward anztests, but only keys
				// starting with "Test_" fill a row below.
				anztests += 1;
			}
		}
		testNum = new int[anztests];
		loopNum = new int[anztests];
		tip = new int[anztests];
		lrates2 = new double[anztests];
		hrates2 = new double[anztests];
		quali1 = new double[anztests];
		quali2 = new double[anztests];
		rate1 = new double[anztests];
		rate2 = new double[anztests];
		enumer = parameters.keys();

		int k = 0;
		while (enumer.hasMoreElements()) {
			key = (String)enumer.nextElement();
			// Parses a key "Test_<test>_<loop>" and a value "q1/q2/lrate/hrate/r1/r2/tip".
			// Example: "Test_3_1=0.8/0.7/10/20/15/18/1" gives testNum 3, loopNum 1, quali1 0.8,
			// quali2 0.7, lrates2 10, hrates2 20, rate1 15, rate2 18, tip 1.
			if (key.startsWith("Test_")) {
				String test = key.substring(key.indexOf('_')+1);
				String num = test.substring(0,test.indexOf('_'));
				testNum[k] = Integer.parseInt(num);
				num = test.substring(test.indexOf('_')+1);
				loopNum[k] = Integer.parseInt(num);

				String value = (String)parameters.get(key);

				num = value.substring(0,value.indexOf("/"));
				value = value.substring(value.indexOf("/")+1);
				quali1[k] = Double.parseDouble(num);
				num = value.substring(0,value.indexOf("/"));
				value = value.substring(value.indexOf("/")+1);
				quali2[k] = Double.parseDouble(num);
				num = value.substring(0,value.indexOf("/"));
				value = value.substring(value.indexOf("/")+1);

				lrates2[k] = Double.parseDouble(num);
				num = value.substring(0,value.indexOf("/"));
				value = value.substring(value.indexOf("/")+1);
				hrates2[k] = Double.parseDouble(num);

				num = value.substring(0,value.indexOf("/"));
				value = value.substring(value.indexOf("/")+1);
				rate1[k] = Double.parseDouble(num);
				num = value.substring(0,value.indexOf("/"));
				value = value.substring(value.indexOf("/")+1);
				rate2[k] = Double.parseDouble(num);
				tip[k] = Integer.parseInt(value);
				k++;
			}
		}

      // totLoopAnz becomes the highest loop index. Example: loops {0, 1, 2} give 2, so rows in
      // loops 1 and 2 feed maxdiff.
      totLoopAnz = 0;
      for (int i=0;i<anztests;i++) {
         totLoopAnz = loopNum[i]>totLoopAnz?loopNum[i]:totLoopAnz;
      }

      maxdiff = -1.;

      for (int i=0;i<anztests;i++) {
         if (loopNum[i]>= (totLoopAnz-1)) {
            double diff = hrates2[i] - lrates2[i];
            maxdiff = diff>maxdiff?diff:maxdiff;
         }
      }

   }

   public void calculateKnockOver() {
      double[] compr;
      double[] qual;
      // The maxima plus one only size the scratch arrays; anzcompr is then reset and reused as the
      // count of distinct rate1 values.
      anzloops = 0;
      anzcompr = 0;

      for (int i=0;i<anztests;i++) {
         anzloops = loopNum[i]>anzloops?loopNum[i]:anzloops;
         anzcompr = testNum[i]>anzcompr?testNum[i]:anzcompr;
      }

      anzloops += 1;
      anzcompr += 1;

      comprates = new double[anzcompr];
      double[] minquali = new double[anzcompr];

      for (int i=0;i<anzcompr;i++) {
         minquali[i] = 100.;
      }
      //get compression rates
      anzcompr = 0;
      // For each rate1 value not seen yet, stores it in the next slot with that row's quali1 as
      // its quality. The slot count advances only when quali1 is below the initial 100, so
      // otherwise the next new rate overwrites the slot.
      for (int i=0;i<anztests;i++) {
         boolean found = false;
         for (int j=0;(!found && j<anzcompr);j++) {
            found = rate1[i] == comprates[j]?true:false;
         }
         if (!found) {
            comprates[anzcompr] = rate1[i];
            if (quali1[i]<minquali[anzcompr]) {
               minquali[anzcompr] = quali1[i];
               anzcompr += 1;
            }
         }
      }

      compr = new double[anzcompr];
      qual = new double[anzcompr];
      System.arraycopy(comprates,0,compr,0,anzcompr);
      System.arraycopy(minquali,0,qual,0,anzcompr);

      //sort after quality
      xSort[] sort = new xSort[qual.length];
      for (int i=0;i<sort.length;i++) {
         sort[i] = new xSort(qual[i],i);
      }
      Arrays.sort(sort);

      comprates = new double[anzcompr];

      qual = new double[qual.length];

      for (int i=0;i<qual.length;i++) {
         qual[i] = minquali[sort[i].index];
         comprates[i] = compr[sort[i].index];
      }

      lquali = new double[anzcompr];
      hquali = new double[anzcompr];

      lcompr = new double[anzcompr];
      hcompr = new double[anzcompr];

      choostyp1 = new int[anzcompr];
      choostyp2 = new int[anzcompr];

      // Within each group, rows with tip 1 yield the smallest rate2 (hcompr with its quality), and
      // rows with tip 2 yield the largest rate2 (lcompr with its quality).
      for (int k=0;k<anzcompr;k++) {

         lcompr[k] = 0;
         hcompr[k] = 1.e38;

         choostyp1[k]=0;
         choostyp2[k]=0;

         for (int i=0;i<anztests;i++) {
            if (rate1[i] == comprates[k]) {
               if (tip[i]==1) {
                  if (rate2[i] < hcompr[k]) {
                     hcompr[k] = rate2[i];
                     hquali[k] = quali2[i];
                  }
                  choostyp1[k] = choostyp1[k] + 1;
               }
               if (tip[i]==2) {
                  if (rate2[i] > lcompr[k]) {
                     lcompr[k] = rate2[i];
                     lquali[k] = quali2[i];
                  }
                  choostyp2[k] = choostyp2[k] + 1;
               }
            }
         }

         // A group lacking either decision type prints a message and ends the whole JVM through
         // System.exit.
         if (choostyp1[k]==0 || choostyp2[k]==0) {
            System.out.println("not enough points!");
            System.exit(0);
         }
      }

      mquali = new double[anzcompr];
      mcompr = new double[anzcompr];

      for (int k=0;k<anzcompr;k++) {
         int anz1,anz2;
         anz1 = anz2 = 0;
         double sq1,sq2;
         sq1 = sq2 = 0.0;
         double sr1,sr2;
         sr1 = sr2 = 0.0;

         // When the tip-2 maximum exceeds the tip-1 minimum, the two ranges overlap; rows of this
         // group inside that overlap are summed separately for tip 1 and for every other tip.
         if (lcompr[k] > hcompr[k]) {
            for (int i=0;i<anztests;i++) {
               if (rate1[i] == comprates[k] && (hcompr[k] <= rate2[i] && rate2[i] <= lcompr[k])) {
                  if (tip[i]==1) {
                     anz1++;
                     sq1 += quali2[i];
                     sr1 += rate2[i];
                  }
                  else {
                     anz2++;
                     sq2 += quali2[i];
                     sr2 += rate2[i];
                  }
               }
            }
            mquali[k] = 1.;
            double dx = (anz2*hquali[k]-sq2);
            mcompr[k] = hquali[k]+(lquali[k]-hquali[k])*(-dx)/(-dx+(anz1*lquali[k]-sq1));
            // Interpolates between hcompr and lcompr by the summed distances of each side's rows.
            // Example: h=10, l=20, tip-1 rates {10, 14}, other rates {16, 20}: dx = 2*10-36 = -16,
            // the other term = 2*20-24 = 16, so mcompr = 10 + 10*16/32 = 15.
            dx = (anz2*hcompr[k]-sr2);
            mcompr[k] = hcompr[k]+(lcompr[k]-hcompr[k])*(-dx)/(-dx+(anz1*lcompr[k]-sr1));
         }
         else {
            // Without overlap, the quality is the plain mean and the rate is the geometric mean.
            // Example: lcompr 8 and hcompr 18 give exp((ln 8 + ln 18)/2) = 12.
            mquali[k] = (lquali[k]+hquali[k])/2.;
            mcompr[k] = Math.exp((Math.log(lcompr[k])+Math.log(hcompr[k]))/2.);
         }
      }
   }

/**
 * Convert to String
 */
   public String toString() {
   	String text = "";

   	// Keeps only the base name without its directory or extension, after turning backslashes into
   	// slashes. Example: "C:\img\lena.bmp" becomes "lena".
   	String img1 = imafile1.substring(imafile1.replace('\\','/').lastIndexOf("/")+1);
   	img1 = img1.substring(0,img1.indexOf('.'));
   	String img2 = imafile2.substring(imafile2.replace('\\','/').lastIndexOf("/")+1);
   	img2 = img2.substring(0,img2.indexOf('.'));

		// Forms 0 to 9 get the summary line; 11 and 33 skip it because integer division gives 1
		// and 3.
		if (printForm/10 == 0) {
	      String header = xFormat.sprintf("# %s %s"+": "+"%s.%3s - %s.%3s                        ",new xParam().put(firstName).put(familyName).put(img1).put(typ1).put(img2).put(typ2));
	   	text = xFormat.sprintf("%56s Loops: %2d, Tests: %3d, Error: %12.7f",new xParam().put(header).put(totLoopAnz).put(anztests).put(maxdiff));
	   }

      if (printForm==2) {
         for (int i=0;i<anztests;i++) {
            text += "\n\n"+toString(i);
         }
      }
      else if (printForm%10==1) {
         if (text.length()>0) {
            text += "\n";
         }
      	for (int i=0;i<anztests;i++) {
            text += toString(i)+"\n";
         }
      }
      else if (printForm%10==3) {
         // Rows printed for 3 and 33 are knock-over groups indexed up to anzcompr, not test rows.
         calculateKnockOver();
         if (printForm==3) {
            text += xFormat.sprintf("# Loops: %d, Tests per Loop: %d, Date: %s",new xParam().put(anzloops).put(anzcompr).put(dat));
            text += xFormat.sprintf("\n#        rate 1st type,    lower rate 2nd type,    upper rate 2nd type,   median rate 2nd type");
            text += xFormat.sprintf("\n#        --------------    --------------------    --------------------   --------------------");
         }

      	if (text.length()>0) {
            text += "\n";
         }
      	for (int i=0;i<anzcompr;i++) {
            text += toString(i)+"\n";
         }
      }

      return text;
   }

/**
 * Einzelne Messwerte ausdrucken unter Beachtung der gewünschten Form
 */
   public String toString(int ind) {
      String text = "";

      switch (printForm) {
         case 1:
            text = xFormat.sprintf("Compression rates: %8.2f, %8.2f,    Decision: %d",new xParam().put(rate1[ind]).put(rate2[ind]).put(tip[ind]));
         break;

         case 2:
            text = "Test index: "+testNum[ind]+", Loop index: "+loopNum[ind]+", Quality factors: "+quali1[ind]+", "+quali2[ind]+", \nLower/Higher Level: "+lrates2[ind]+", "+hrates2[ind]+", "+"\nCompression rates: "+rate1[ind]+", "+rate2[ind]+", Choice: "+tip[ind];
            break;

         case 3:
            text = xFormat.sprintf("%22.12f, %22.12f, %22.12f, %22.12f",new xParam().put(comprates[ind]).put(lcompr[ind]).put(hcompr[ind]).put(mcompr[ind]));
         break;

          case 11:
            text = xFormat.sprintf("%8.2f, %8.2f, %d",new xParam().put(rate1[ind]).put(rate2[ind]).put(tip[ind]));
         break;

          case 33:
            text = xFormat.sprintf("%22.12f, %22.12f, %22.12f, %22.12f",new xParam().put(comprates[ind]).put(lcompr[ind]).put(hcompr[ind]).put(mcompr[ind]));
         break;
      }

      return text;
   }

   /**
    * Returns null only when the file cannot be opened, which readResults turns into an
    * IllegalArgumentException. A read error instead returns whatever was loaded so far.
    */
   private Properties readParameterFile(String filename) {
      FileInputStream parris;
      InputStream bins;
      Properties ingr = new Properties();

      try {
         parris = new FileInputStream(filename);
         bins = new BufferedInputStream(parris);
         ingr.load(bins);
      }
      catch (FileNotFoundException e) {
         System.err.println("Could not load the argument file "+filename);
         return null;
      }
      catch (IOException e) {
         System.err.println("An error ocurred while reading from "+filename);
         return ingr;
      }
      try {
         bins.close();
      }
      catch (IOException e) {
         System.out.println("[WARNING] Could not close the argument file"+filename+" after reading");
      }
      return ingr;
   }

	/**
	 * Sort key carrying a row's original index: either a number, with booleans mapped to 1 or 0,
	 * or a text.
	 */
	private static class xSort implements Comparable {
		private double value;
		private String text;
		private int index;

		public xSort(double value,int index) {
			this.value = value;
			this.index = index;
		}

		public xSort(boolean value,int index) {
			this.value = value?1.:0.;
			this.index = index;
		}

		public xSort(String text,int index) {
			this.text = text;
			this.index = index;
		}

		public String toString() {
			if (text == null) {
				return ""+value+",\t"+index;
			}
			else {
				return text+",\t"+index;
			}
		}

		/**
		  * Compares itself to another object.
		  */
		public int compareTo(Object obj) {
			// Compares numerically when this key has no text and by String order otherwise, giving
			// ascending order in Arrays.sort.
			xSort o2 = (xSort) obj;
			if (text == null) {
				if (value > o2.value) {
					return 1;
				}
				else if (value < o2.value) {
					return -1;
				}
				else {
					return 0;
				}
			}
			else {
				return text.compareTo(o2.text);
			}
		}
	}

	/**
	 * Accepts directories and any path ending in ".txt" in any letter case; only the ending
	 * decides, so trimming at the last backslash does not change the result.
	 */
	private static class xTxtFileFilter implements FileFilter {
		public boolean accept(File file) {
			String name = file.getAbsolutePath();
			name = name.substring(name.lastIndexOf("\\")+1);
			return (file.isDirectory() || name.toLowerCase().endsWith(".txt"));
		}
	}

}
