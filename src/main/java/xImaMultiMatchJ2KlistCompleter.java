/*
 * Recomputes compression ratios for a list of images and prints a completed result list in the
 * same "key=value" layout that it reads. main parses the command line, and run then calls
 * readParameters and readResults in that order. readResults sizes and fills the per-image,
 * per-step arrays from the "Test_" and "Image" entries of the results file and replaces the image
 * list that readParameters built. For each image and step, run calls convImag to encode the image
 * as jp2 and as jp3 at the stored values through xImageConverter. calcCmpRates then divides the
 * original file size by the converted file size, and one "Test_" line is printed per step plus one
 * TIF line per image.
 */
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Properties;

import xjava.environment.xEnv;
import xjava.file.xProps;
import xjava.imagegrabber.xImageConverter;
import xjava.printf.xFormat;
import xjava.printf.xParam;
import xjava.utilities.xUtil;

/**
 * streamlined print of parameters of result file
 */
public class xImaMultiMatchJ2KlistCompleter
{
  private static final String alfFil = "";
  /**
   * ALFA value used for jp3 conversions; stays 0.6 unless main receives a positive -a value.
   */
  private double alfVal = 0.6;
  private double maxJ2KBitRate = 12;
  /**
   * Per image, taken from the third slash-separated field of its "_TIF" result entry.
   */
  private double[] maxJ2KBitRates;
  private double minJ2KBitRate = 0;
  private double maxK3KCmpTecRate;
  private double maxJ2KCmpTecRate;
  private double minMinAllowedJ2KBitRate = 0;
  private double minAllowedJ2KBitRate = 0;
  private double maxJ2KBitPercRate;
  /**
   * Per image, taken from the first field of its "_TIF" entry and used as the rate for the TIF
   * conversion in run.
   */
  private double[] maxJ2KBitPercRates;
  private boolean mixImages = true;
  private boolean viewFullDisp = false;
  private String parafil = "";
  private String[] imaFilnam;
  /**
   * After readResults this is the number of step columns per image: the highest step index plus
   * two, with the last column holding the DEF values.
   */
  private int anzStuf;
  /**
   * Number of images kept by readResults; an incomplete last image is not counted.
   */
  private int anzIma;
  private Properties inparams;
  private String outFilnam = "";
  private String resultDir = "";
  private String tempDir = "none";
  private Properties result = new Properties();
  private int testInd = 0;
  private int imaInd = 0;
  private double[] qualiLoJ2K;
  /**
   * Indexed [image][step] and filled from the four slash-separated fields of each "Test_" entry.
   */
  private double[][] qualisJ3K;
  private double[][] qualisJ2K;
  private double[][] cratesJ3K;
  private double[][] cratesJ2K;
  public String firstName;
  public String familyName;
  public String dat;

  public static void main(String[] args)
  {
     double bitRate = -1.;
     String paramPath = "";
     String resultPath = "";

     // A first argument of "-u", or no arguments at all, prints the usage and exits before any
     // file is read.
     if (args.length == 0
           || (args.length > 0 && args[0].equals("-u")))
     {
        System.out.println("parameters:");
        System.out.println("-p  <path to parameter file>");
        System.out.println("-r  <results file>");
        System.out.println("-a  <alfa value>");
        System.exit(0);
     }
     paramPath = xUtil.getParam(args, "-p");
     resultPath = xUtil.getParam(args, "-r");
     // The -a value is parsed only when given, and a missing value or one of zero or less keeps the
     // default alfa of 0.6.
     String alfStr = xUtil.getParam(args, "-a");
     double alfValue = alfStr != null && alfStr.length() > 0 ? Double.parseDouble(alfStr) : -1.;

     new xImaMultiMatchJ2KlistCompleter(paramPath, resultPath, alfValue).run();
  }

  /**
   * Empty path strings leave parafil and outFilnam empty, and both readers treat an empty name as
   * "no file".
   */
  public xImaMultiMatchJ2KlistCompleter(String paramPath, String resultPath, double alfValue)
  {
     if (paramPath.length() > 0)
        parafil = paramPath;
     if (resultPath.length() > 0)
        outFilnam = resultPath;
     if (alfValue > 0)
        alfVal = alfValue;
  }

  public void run()
  {
     // readResults runs second because it resets anzStuf and reallocates imaFilnam, so the images
     // come from the results file's Image keys rather than from the parameter file.
     readParameters(parafil);
     result = readResults(outFilnam);
     // Each image yields anzStuf step lines plus one TIF line; for example, 3 images with anzStuf
     // 6 give 3 * 7 = 21 entries, filled in order through listind.
     String[] linl = new String[anzIma * (anzStuf + 1)];
     int listind = 0;
     for (int i = 0; i < anzIma; i++)
     {
        for (int j = 0; j < anzStuf; j++)
        {
           double jra2krate = cratesJ2K[i][j];
           double jrj3krate = cratesJ3K[i][j];
           // The stored J2K and J3K quality values are handed to the converter as "-rate" values,
           // and each ratio is the original file size divided by the size of the new file.
           String outfilnam2 = convImag(imaFilnam[i], "jp2", qualisJ2K[i][j]);
           double ja2rate = calcCmpRates(imaFilnam[i], outfilnam2);
           String outfilnam3 = convImag(imaFilnam[i], "jp3", qualisJ3K[i][j]);
           double rjrate = calcCmpRates(imaFilnam[i], outfilnam3);
           // Column anzStuf - 1 is the slot readResults fills from the "_DEF" entry, so it is
           // written back under the DEF key instead of a step number.
           if (j != anzStuf - 1)
              linl[listind++] = "Test_" + int2str(i, 3) + "_" + int2str(j, 3)
                    + "=" + dou2str(qualisJ2K[i][j], 20)
                    + "/" + dou2str(qualisJ3K[i][j], 20)
                    + "/" + dou2str(ja2rate, 20)
                    + "/" + dou2str(rjrate, 20);
           else
              linl[listind++] = "Test_" + int2str(i, 3) + "_" + "DEF" + "="
                    + dou2str(qualisJ2K[i][j], 20)
                    + "/" + dou2str(qualisJ3K[i][j], 20)
                    + "/" + dou2str(ja2rate, 20)
                    + "/" + dou2str(rjrate, 20);
        }
        double jmbit = maxJ2KBitRates[i];
        // The TIF line is produced by a jp2 conversion at the per-image maxJ2KBitPercRates value,
        // with fixed values -1 and 1 in its second and fourth fields.
        String tiffn = convImag(imaFilnam[i], "jp2", maxJ2KBitPercRates[i]);

        // compression rate of the converted jp2 image
        double tiffrate = calcCmpRates(imaFilnam[i], tiffn);
        // write result to list
        linl[listind++] = "Test_" + int2str(i, 3) + "_" + "TIF" + "="
              + dou2str(maxJ2KBitPercRates[i], 20)
              + "/" + dou2str(-1, 20)
              + "/" + dou2str(tiffrate, 20)
              + "/" + dou2str(1., 20);
     }
     // Lines are printed in image order, steps first and then TIF, in the "key=value" form that
     // readResults parses.
     for (int i = 0; i < linl.length; i++)
        System.out.println(linl[i]);
  }

  /**
   * Zero-pads d to exactly l characters by prefixing 60 zeros and keeping the last l characters,
   * so int2str(7, 3) gives "007" and int2str(1234, 3) gives "234".
   */
  public static String int2str(int d, int l)
  {
     String z = "000000000000000000000000000000000000000000000000000000000000";
     String s = z + d;
     return s.substring(s.length() - l);
  }

  /**
   * Formats d with the printf-style pattern %30.20f, trims it, pads it on the right with zeros and
   * cuts it to the first l characters, giving every field a fixed width of l; a 22-character
   * formatted value is cut to its first 20.
   */
  public static String dou2str(double d, int l)
  {
     String z = "000000000000000000000000000000000000000000000000000000000000";
     String s = xFormat.sprintf("%30.20f", new xParam().put(d)).trim() + z;
     return s.substring(0, l);
  }

  /**
   * Divides the original size by the converted size; File.length returns 0 for a missing file, so
   * a missing output gives Infinity, or NaN when both are missing, and no exception is thrown.
   */
  public static double calcCmpRates(String oelt, String orjf)
  {
     return (double) new File(oelt).length()
           / (double) new File(orjf).length();
  }

  /**
   * Builds an output name, sets ALFA, runs xImageConverter and returns the output name without any
   * directory part, so the file is resolved against the working directory.
   */
  public String convImag(String foriginal, String fcomptyp, double qualifactor)
  {
     String fstring;
     // A jp2/jp3 mismatch is only reported, and the conversion still goes ahead.
     if ((fcomptyp.equals("jp2") && foriginal.endsWith("jp3")) ||
           (fcomptyp.equals("jp3") && foriginal.endsWith("jp2")))
     {
        System.out.println("Image conversion from " + foriginal + " to '"
              + fcomptyp + "' type is not implemented");
     }
     // A .jp3 source is temporarily renamed to .jp2 for the converter and renamed back near the
     // end of the method.
     if (foriginal.endsWith(".jp3"))
     {
        fstring = foriginal.substring(0, foriginal.lastIndexOf('.')) + ".jp2";
        new File(foriginal).renameTo(new File(fstring));
     }
     else
        fstring = foriginal;
     // The source name must contain a dot; otherwise lastIndexOf returns -1 and substring throws
     // StringIndexOutOfBoundsException.
     String fnamet = fstring.substring(0, fstring.lastIndexOf("."));
     String fname;
     // The digit suffix keeps the outputs of one source apart: "pic.tif" gives "pic1.jpg",
     // "pic2.jp2" and "pic3.jp3".
     if (fcomptyp.equals("jpg"))
        fname = fnamet + "1.jpg";
     else if (fcomptyp.equals("jp2"))
        fname = fnamet + "2.jp2";
     else if (fcomptyp.equals("jp3"))
        fname = fnamet + "3.jp3";
     else
        fname = fnamet + "4." + fcomptyp;

     // Backslashes are normalized first so the directory is stripped for both separator styles:
     // "dir\pic2.jp2" becomes "pic2.jp2".
     fname = fname.replace('\\', '/');
     fname = fname.substring(fname.lastIndexOf("/") + 1);
     // check if jp3, rate based comp
     String fnamet2 = fname;
     // For jp3 the converter writes to a .jp2 name, such as "pic3.jp2" for "pic3.jp3", and the
     // file is renamed to the jp3 name after conversion.
     if (fcomptyp.equals("jp3"))
        // for rate based compressing, delete old extension
        // then change to .jp2 as we do the jp3 encoding
        fnamet2 = fname.substring(0, fname.lastIndexOf('.') + 1) + "jp2";
     // An earlier output is deleted so that calcCmpRates cannot measure a stale file left by a
     // previous run.
     File fext = new File(fname);
     if (fext.exists())
        fext.delete();
     try
     {
        // Four arguments (input and output) are used for other types, and six for jpg, jp2 and
        // jp3, which add a quality or rate option and its value.
        String[] xarg = new String[4];
        if (fcomptyp.equals("jpg") || fcomptyp.equals("jp2")
              || fcomptyp.equals("jp3"))
           xarg = new String[6];
        xarg[0] = "-i";
        xarg[1] = fstring;
        xarg[2] = "-o";
        xarg[3] = fnamet2;
        if (fcomptyp.equals("jpg"))
        {
           xarg[4] = "-quali";
           xarg[5] = "" + qualifactor;
        }
        else if (fcomptyp.equals("jp2"))
        {
           // jp2 output runs with ALFA set to -1.
           if (alfFil.length() > 0)
              (new xProps(alfFil)).setDouProp("alfa", -1.);
           else
              xEnv.setRegistry("", "HKEY_CURRENT_USER\\Environment",
                    "ALFA", "-1.");
           xarg[4] = "-rate";
           xarg[5] = "" + qualifactor;
        }
        else if (fcomptyp.equals("jp3"))
        {
           // jp3 output runs with ALFA set to alfVal, which is 0.6 unless overridden by -a.
           if (alfFil.length() > 0)
              (new xProps(alfFil)).setDouProp("alfa", alfVal);
           else
              xEnv.setRegistry("", "HKEY_CURRENT_USER\\Environment",
                    "ALFA", (new Double(alfVal)).toString());

           xarg[4] = "-rate";
           xarg[5] = "" + qualifactor;
        }
        else if (foriginal.endsWith("jp2"))
        {
           if (alfFil.length() > 0)
              (new xProps(alfFil)).setDouProp("alfa", -1.);
           else
              xEnv.setRegistry("", "HKEY_CURRENT_USER\\Environment",
                    "ALFA", "-1.");
        }
        else if (foriginal.endsWith("jp3"))
        {
           if (alfFil.length() > 0)
              (new xProps(alfFil)).setDouProp("alfa", alfVal);
           else
              xEnv.setRegistry("", "HKEY_CURRENT_USER\\Environment",
                    "ALFA", (new Double(alfVal)).toString());
        }
        try
        {
           // Constructing xImageConverter with the argument array is the only call made to perform
           // the conversion.
           xImageConverter jpgcomp = new xImageConverter(xarg);
        }
        catch (Exception e)
        {
           System.out.println(e);
           System.out.println("cant convert " + foriginal + " to " + fname);
           // A converter exception is passed on to the outer catch, so the name is still
           // returned, and calcCmpRates then measures whatever file exists.
           throw e;
        }
        if (fcomptyp.equals("jp3"))
           // for rate based compression rename the output file to .jp3
           new File(fnamet2).renameTo(new File(fname));
     }
     catch (Exception caexc)
     {
        System.out.println("Image conversion from " + foriginal + " to "
              + fname + " failed");
     }
     // Restores the source name whatever the outcome.
     if (foriginal.endsWith(".jp3"))
        new File(fstring).renameTo(new File(foriginal));
     // The name is returned even when conversion failed, so the caller measures whatever file
     // exists under it.
     return (fname);
  }

  /**
   * Makes three passes over the result keys: the first two work out anzIma and anzStuf, and the
   * third parses each entry into the arrays. It returns null when no file name is given or the
   * file is missing, and in that case anzIma and anzStuf stay 0.
   */
  public Properties readResults(String fnam)
  {
     Properties prop = null;
     // Both counts are reset here, so the values set by readParameters do not carry over.
     anzIma = 0;
     int anztest = 0;
     anzStuf = 0;
     // read results from result file
     if (fnam != null && fnam.trim().length() > 0)
        prop = readParameterFile(fnam);
     if (prop != null)
     {
        // First pass: records the highest image index from every "Test_" key and the highest step
        // index from the normal step keys only.
        Enumeration keys = prop.keys();
        while (keys.hasMoreElements())
        {
           String key = (String) keys.nextElement();
           if (key.startsWith("Test_"))
           {
              if (!key.endsWith("_DEF") && !key.endsWith("_TIF")) // normal test
              // result
              {
                 String numstr = key.substring((new String("Test_")).length());
                 int indim = Integer.parseInt(numstr.substring(0, numstr
                       .indexOf('_')));
                 int inds = Integer
                       .parseInt(numstr.substring(numstr.indexOf('_') + 1));
                 anzIma = indim > anzIma ? indim : anzIma;
                 anzStuf = inds > anzStuf ? inds : anzStuf;
              }
              else // default or tif settings
              {
                 String numstr = key.substring((new String("Test_")).length());
                 int indim = Integer.parseInt(numstr.substring(0, numstr
                       .indexOf('_')));
                 anzIma = indim > anzIma ? indim : anzIma;
              }
           }
        }
        // Second pass: finds the highest step present for the highest image index, so an image
        // that is still incomplete can be recognized.
        Enumeration keys1 = prop.keys();
        int maxanzstu = 0;
        while (keys1.hasMoreElements())
        {
           String key = (String) keys1.nextElement();
           if (key.startsWith("Test_"))
           {
              if (!key.endsWith("_DEF") && !key.endsWith("_TIF")) // normal test
              // result
              {
                 String numstr = key.substring((new String("Test_")).length());
                 int indim = Integer.parseInt(numstr.substring(0, numstr
                       .indexOf('_')));
                 if (indim == anzIma)
                 {
                    int inds = Integer
                          .parseInt(numstr.substring(numstr.indexOf('_') + 1));
                    maxanzstu = inds > maxanzstu ? inds : maxanzstu;
                 }
              }
              else // default or tif settings
              {
                 String numstr = key.substring((new String("Test_")).length());
                 int indim = Integer.parseInt(numstr.substring(0, numstr
                       .indexOf('_')));
                 if (indim == anzIma)
                 {
                    // A DEF or TIF entry counts as step 1 for this check.
                    int inds = 1;
                    maxanzstu = inds > maxanzstu ? inds : maxanzstu;
                 }
              }
           }
        }
        // count the last image only if all of its steps are present
        if (maxanzstu == anzStuf)
           anzIma++;
        maxanzstu++;
        // Adds one to turn the highest step index into a count and one for the DEF column: a
        // highest step of 004 gives 6, with DEF stored at index 5.
        anzStuf = anzStuf + 2;

        // read input parameters from results
        imaFilnam = new String[anzIma];
        qualiLoJ2K = new double[anzIma];
        maxJ2KBitRates = new double[anzIma];
        maxJ2KBitPercRates = new double[anzIma];
        qualisJ3K = new double[anzIma][anzStuf];
        qualisJ2K = new double[anzIma][anzStuf];
        cratesJ3K = new double[anzIma][anzStuf];
        cratesJ2K = new double[anzIma][anzStuf];
        keys = prop.keys();
        while (keys.hasMoreElements())
        {
           String key = (String) keys.nextElement();
           if (key.equals("FirstName"))
              firstName = (String) prop.get(key);
           if (key.equals("FamilyName"))
              familyName = (String) prop.get(key);
           if (key.equals("Date"))
              dat = (String) prop.get(key);
           if (key.startsWith("Image"))
           {
              int index;
              // "Image_3" and "Image3" both resolve to index 3, and indices at or beyond anzIma
              // are ignored.
              if (key.startsWith("Image_")) // new format
                 index = Integer.parseInt(key.substring(6));
              else
                 // old format
                 index = Integer.parseInt(key.substring(5));
              if (index < anzIma)
                 imaFilnam[index] = (String) prop.get(key);
           }
           if (key.startsWith("QualiLoJ2K"))
           {
              int indim = Integer.parseInt(key.substring((new String("QualiLoJ2K")).length()));
              if (indim < anzIma)
                 qualiLoJ2K[indim] = Double.parseDouble((String) prop.get(key));
           }
           if (!key.startsWith("Test_"))
              continue;
           // The DEF fields go into the last column, anzStuf - 1, in the same four-field order as
           // a step entry.
           if (key.endsWith("_DEF"))
           {
              String numstr = key.substring((new String("Test_")).length());
              int indim = Integer.parseInt(numstr.substring(0, numstr
                    .indexOf('_')));
              int inds = anzStuf - 1; // standard setting
              if (indim < anzIma)
              {
                 String values = (String) prop.get(key);
                 qualisJ2K[indim][inds] = Double.parseDouble(values.substring(
                       0, values.indexOf('/')));
                 values = values.substring(values.indexOf('/') + 1);
                 qualisJ3K[indim][inds] = Double.parseDouble(values.substring(
                       0, values.indexOf('/')));
                 values = values.substring(values.indexOf('/') + 1);
                 cratesJ2K[indim][inds] = Double.parseDouble(values.substring(
                       0, values.indexOf('/')));
                 values = values.substring(values.indexOf('/') + 1);
                 cratesJ3K[indim][inds] = Double.parseDouble(values);
              }
           }
           else if (key.endsWith("_DEF"))
           {
              String values = (String) prop.get(key);
              maxJ2KBitRate = Double.parseDouble(values.substring(0, values
                    .indexOf('/')));
              values = values.substring(values.indexOf('/') + 1);
              values = values.substring(values.indexOf('/') + 1);
              maxJ2KCmpTecRate = Double.parseDouble(values.substring(0, values
                    .indexOf('/')));
              maxK3KCmpTecRate = Double
                    .parseDouble(values.substring(values.indexOf('/') + 1));
           }
           else if (key.endsWith("_TIF"))
           {
              // Of the TIF fields, only the first and third are used; the second is skipped and
              // the fourth is never read.
              String numstr = key.substring((new String("Test_")).length());
              int indim = Integer.parseInt(numstr.substring(0, numstr
                    .indexOf('_')));
              String values = (String) prop.get(key);
              // A TIF entry for a dropped last image is ignored.
              if (indim < anzIma)
              {
              maxJ2KBitPercRates[indim] = Double.parseDouble(values.substring(
                    0, values.indexOf('/')));
              values = values.substring(values.indexOf('/') + 1);
              values = values.substring(values.indexOf('/') + 1);
              maxJ2KBitRates[indim] = Double.parseDouble(values.substring(0,
                    values.indexOf('/')));
              }
           }
           else
           {
              // A normal step entry holds J2K quality, J3K quality, J2K ratio and J3K ratio,
              // separated by slashes, and its step number is the column index.
              String numstr = key.substring((new String("Test_")).length());
              int indim = Integer.parseInt(numstr.substring(0, numstr
                    .indexOf('_')));
              int inds = Integer
                    .parseInt(numstr.substring(numstr.indexOf('_') + 1));
              if (indim < anzIma)
              {
                 String values = (String) prop.get(key);
                 qualisJ2K[indim][inds] = Double.parseDouble(values.substring(
                       0, values.indexOf('/')));
                 values = values.substring(values.indexOf('/') + 1);
                 qualisJ3K[indim][inds] = Double.parseDouble(values.substring(
                       0, values.indexOf('/')));
                 values = values.substring(values.indexOf('/') + 1);
                 cratesJ2K[indim][inds] = Double.parseDouble(values.substring(
                       0, values.indexOf('/')));
                 values = values.substring(values.indexOf('/') + 1);
                 cratesJ3K[indim][inds] = Double.parseDouble(values);
              }
           }
        }
     }
     return (prop);
  }

  /**
   * Loads the parameter file into inparams and reads its settings. It also builds imaFilnam from
   * the numbered Image keys, which readResults later replaces.
   */
  public void readParameters(String fnam)
  {
     // read parameters from parameter file
     if (fnam != null && fnam.trim().length() > 0)
        inparams = readParameterFile(fnam);
     int limax = 0;
     if (inparams != null)
     {
        Enumeration keys = inparams.keys();
        while (keys.hasMoreElements())
        {
           String key = (String) keys.nextElement();
           if (key.startsWith("Image"))
           {
              // The index is parsed after the first five characters, so only keys of the form
              // Image<n> are valid here; "Image_3" makes parseInt throw NumberFormatException.
              int indim = Integer.parseInt(key.substring(5));
              limax = indim > limax ? indim : limax;
           }
        }
     }
     // With no parameter file, limax stays 0, and the single null slot is removed by the
     // compaction below, leaving an empty array.
     imaFilnam = new String[limax + 1];
     if (inparams != null)
     {
        Enumeration keys = inparams.keys();
        while (keys.hasMoreElements())
        {
           String key = (String) keys.nextElement();
           if (key.startsWith("MinBitRate"))
           {
              // MinBitRate sets the minimum, the allowed minimum and the lower limit all to the
              // same value.
              minMinAllowedJ2KBitRate =
                    Double.parseDouble((String) inparams.get(key));
              minJ2KBitRate = minAllowedJ2KBitRate = minMinAllowedJ2KBitRate;
           }
           if (key.startsWith("Image"))
              imaFilnam[Integer.parseInt(key.substring(5))] = (String) inparams
                    .get(key);
           if (key.startsWith("FullDisp"))
           {
              if (((String) inparams.get(key)).toLowerCase().equals("true"))
                 viewFullDisp = true;
              else
                 viewFullDisp = false;
           }
           if (key.startsWith("ResultDir"))
           {
              resultDir = (String) inparams.get(key);
              // A trailing slash is appended only to a non-empty directory that lacks one, so
              // "out" becomes "out/" and "" stays "".
              if (resultDir.length() > 0 && !(resultDir.endsWith("/"))
                    && !(resultDir.endsWith("\\")))
                 resultDir = resultDir + "/";
           }
           if (key.startsWith("TempDir"))
           {
              tempDir = (String) inparams.get(key);
              if (tempDir.length() > 0 && !(tempDir.endsWith("/"))
                    && !(tempDir.endsWith("\\")))
                 tempDir = tempDir + "/";
           }
           if (key.startsWith("AnzStuf"))
           {
              key = (String) inparams.get("AnzStuf");
              if (key.length() > 0)
                 anzStuf = Integer.parseInt(key);
           }
           if (key.startsWith("MixUpImages"))
           {
              if (((String) inparams.get(key)).toLowerCase().equals("false"))
                 mixImages = false;
              else
                 mixImages = true;
           }
        }
     }
     // Compacts the array: gaps in the numbering close up while order is kept, so Image0 and
     // Image2 give two entries.
     int defcount = 0;
     for (int i = 0; i < imaFilnam.length; i++)
        if (imaFilnam[i] != null)
           // ignore null values in the array
           defcount++;
     String[] dummy = new String[defcount];
     defcount = 0;
     for (int i = 0; i < imaFilnam.length; i++)
        if (imaFilnam[i] != null)
           // ignore null values in the array
           dummy[defcount++] = imaFilnam[i];
     imaFilnam = dummy;
  } // readParameters

  /**
   * Read a Properties file specified by the argument
   *
   * @param filename The name of the file containing the arguments properties
   * @return The parameters data
   */
  private Properties readParameterFile(String filename)
  {
     // Returns null when the file does not exist, and returns the properties loaded so far when
     // reading fails partway.
     Properties argProp = new Properties();

     InputStream is = null;

     try
     {
        is = new BufferedInputStream(new FileInputStream(filename));

        argProp.load(is);
     }
     catch (FileNotFoundException ex)
     {
        System.err.println("Could not load the argument file " + filename);

        return null;
     }
     catch (IOException ex)
     {
        System.err.println("An error ocurred while reading from " + filename);

        return argProp;
     }

     try
     {
        is.close();
     }
     catch (IOException ex)
     {
        System.out.println("[WARNING] Could not close the argument file"
              + filename + " after reading");
     }

     return argProp;
  } // readParameterFile

  /**
   * Write the argument values to the argument Properties file
   *
   * @param argProp The properties to store
   * @param filename The name of file where to store the properties
   */
  private void writeParameters(Properties argProp, String filename)
  {
     // Stores the properties under a fixed header comment; if opening or writing fails, a message
     // is printed and the method returns.
     OutputStream os = null;

     try
     {
        os = new BufferedOutputStream(new FileOutputStream(filename));

        argProp.store(os, "xImaMultiMatchJ2KlistCompleter evaluation");
     }
     catch (IOException ex)
     {
        System.err.println("An error ocurred while writing to " + filename);

        return;
     }

     try
     {
        os.close();
     }
     catch (IOException ex)
     {
        System.out.println("[WARNING] Could not close the argument file"
              + filename + " after writing");
     }
  } // writeParameters

} // class xImaMultiMatchJ2KlistCompleter
