/*
 * Compares JPEG and JPEG 2000 compression of each image listed in a parameter file by finding, for
 * a set of quality or rate settings in one format, the setting in the other format that gives the
 * same PSNR against the original. runTests reads the parameters, then for each image calls
 * findEqualPSNR once per step. findEqualPSNR bisects the other format's setting through getPSNR,
 * which in turn uses convImag and calcPSNR, and it measures file size ratios through getCompRate.
 * Results collect in one Properties object that is rewritten to disk after each image, so finished
 * images survive a later failure.
 */
import java.awt.Color;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;

import javax.media.jai.JAI;
import javax.media.jai.RenderedOp;

import xjava.imagegrabber.xImageConverter;
import xjava.imagegrabber.xImageGrabber;

public class xImaMultiPSNR {

	private String parafil = "";
	
	/**
	 * The -1 values mean "not yet searched"; once findEqualPSNR fills them for the first image,
	 * every later image reuses the same JPEG 2000 search bounds.
	 */
	private double minJ2KBitRate = -1;
	private double maxJ2KBitRate = -1;
	private double minAllowedJ2KBitRate = 0;

	private boolean viewFullDisp = false;
	private String[] imaFilnam;
	/**
	 * Number of steps per image; runTests fills anzStuf + 1 result rows, with indices 0 and
	 * anzStuf taken from JPEG quality 0.0 and 1.0.
	 */
	private int anzStuf;
	private Properties inparams;
  private String outFilnam = "";
  private String resultDir = "";
  /**
   * Holds the Date key plus one Image_iii key and anzStuf + 1 Test_iii_vvv keys per image, and
   * grows across all images.
   */
  private Properties result = new Properties();

	public static void main(String[] argu) {   
    String parameterStr = "";
    String target = "";
   	// With no arguments or a leading -u the program prints usage and exits; the second argument is
   	// optional and defaults to the working directory.
   	if ((argu.length == 0) || ((argu.length > 0) && argu[0].equals("-u"))) {
   	  System.out.println("parameters:");
   	  System.out.println("1. parameter file");
   	  System.out.println("2. path to result directory");
   	  System.exit(0);
   	}
   	
   	if(argu.length > 1) {
   	  target = argu[1];
   	}
   	
    new xImaMultiPSNR(argu[0], target).runTests();      
	}
  
  public xImaMultiPSNR(String parameterStr, String target){
    this.parafil = parameterStr;
    this.resultDir = target;
  }
  
  public void runTests() {
    System.out.println("starting evaluation at " + new Date(System.currentTimeMillis()).toString());
    double[][] rows;
    double[] rates;
    double minRate;
    double maxRate;
    String str;
    String stru;
    
    // readParameters must run first: it fills imaFilnam and anzStuf, and a ResultDir entry in the
    // file replaces the directory passed on the command line.
    readParameters(parafil);   
    
    // Derives the output name from the parameter file. The substring drops the folder, so
    // "cfg/a.txt" becomes "aPSNR.txt", which is then appended to resultDir.
    outFilnam = parafil.substring(0, parafil.lastIndexOf('.')) + "PSNR.txt";
    if (outFilnam.lastIndexOf('/') >= 0){
      outFilnam = outFilnam.substring(outFilnam.lastIndexOf('/') + 1);
    }
    if (outFilnam.lastIndexOf('\\') >= 0){
      outFilnam = outFilnam.substring(outFilnam.lastIndexOf('\\') + 1);
    }
    if (resultDir.length() > 0 && !resultDir.endsWith("/") && !resultDir.endsWith("\\")){
      resultDir += "/";
    }
    
    result.setProperty("Date", new Date(System.currentTimeMillis()).toString());
    
    for (int ii = 0; ii < imaFilnam.length; ii++){
    	
      str = ii + ": " + imaFilnam[ii] + " started at " + new Date(System.currentTimeMillis()).toString();

      stru = "";
      while(stru.length() < str.length()){
      	stru = stru + "=";
      }
      System.out.println("\r\n" + str + "\r\n" + stru);
      
      rows = new double[anzStuf + 1][];
      
      System.out.println("\r\nlowest\r\n======");
      
      // Row 0 pairs JPEG quality 0.0 with its equal-PSNR JPEG 2000 rate, which becomes the lowest
      // rate of the sweep; row anzStuf does the same for quality 1.0.
      rows[0] = findEqualPSNR(imaFilnam[ii], "jpg", 0.0);
      minRate = rows[0][3];
      
      System.out.println("\r\nhighest\r\n=======");
      
      rows[anzStuf] = findEqualPSNR(imaFilnam[ii], "jpg", 1.0);
      maxRate = rows[anzStuf][3];
      
      System.out.println("minJ2KRate: " + minRate + "maxJ2KRate: " + maxRate);
      rates = initCompressionRates(anzStuf, minRate, maxRate);  
      
      // Only the inner steps search from the JPEG 2000 side, so rates[0] and rates[anzStuf] are
      // computed but not used.
      for(int ll = 1; ll < anzStuf; ll++){
      	
      	str = "Rate[" + ll + "]: " + rates[ll];
        stru = "";
        while(stru.length() < str.length()){
        	stru = stru + "=";
        }
        System.out.println("\r\n" + str + "\r\n" + stru);        
      	
      	rows[ll] = findEqualPSNR(imaFilnam[ii], "jp2",rates[ll]);	
      }
      
      result.setProperty("Image_"+int2str(ii,3),imaFilnam[ii]);
    	for(int vv = 0; vv < anzStuf+1; vv++){
    		// Each row has the same layout whichever format led: JPEG 2000 rate / JPEG quality /
    		// JPEG 2000 compression ratio / JPEG compression ratio, each cut to 20 characters.
    		result.setProperty("Test_"+int2str(ii,3)+"_"+int2str(vv,3), dou2str(rows[vv][3],20) + "/" + dou2str(rows[vv][2],20) + "/" + dou2str(rows[vv][1],20) + "/" + dou2str(rows[vv][0],20));
    	}
    	
      writeParameterFile(result, (resultDir + outFilnam));
    	
      
    }
    System.out.println("ending evaluation at " + new Date(System.currentTimeMillis()).toString());
  }
  
  // rates spaced logarithmically from minRate up to maxRate
  public double[] initCompressionRates(int anzStuf, double minRate, double maxRate){
    double[] rates = new double[anzStuf +1];
    for(int ii=0;ii<anzStuf+1;ii++){
      // Interpolates in log space, so rates form a geometric series; with anzStuf 4, min 0.1 and
      // max 1.6 the ratio is 2 and the rates are 0.1, 0.2, 0.4, 0.8, 1.6.
      rates[ii] = Math.log(maxRate) + ((Math.log(minRate) - Math.log(maxRate)) * (anzStuf - ii) / anzStuf);
      rates[ii] = Math.exp(rates[ii]);
    }
    return rates;
  }
  
  /**
   * Encodes at rate 100 and returns bits per pixel of the result; a 512x512 image giving a
   * 262144-byte file yields 8 * 262144 / 262144 = 8.0. If the image cannot be loaded it returns
   * 0.0.
   */
  public double findHighestJ2K(String orgFNam){
    
    double maxRate = 0.0;
    String fNam;
    File help;
    RenderedOp op;
    
    try {
      op = JAI.create("fileload", orgFNam);
      fNam = convImag(orgFNam, "jp2", 100);
      help = new File(fNam);
      maxRate = 8.0 * help.length() / (op.getWidth() * op.getHeight());
      help.delete();
    }
    catch (IllegalArgumentException ile){}
    
    System.out.println("maxJ2KRate: " + maxRate);
    return maxRate;
    
  }

  /**
   * Bisects the rate in [0, 1] on whether convImag succeeds: a failed conversion raises the lower
   * bound, a success lowers the upper bound and deletes the file. It stops when the interval is
   * within 0.01% of the upper bound and returns the last midpoint tried.
   */
  public double findLowestJ2K(String orgFNam){
    
    double minRate = 1.0;
    double min = 0.0;
    double max = 1.0;
    String fNam;

    while( (max-min)/max > 0.0001){
      minRate = min + (max - min)/2;
      System.out.println(minRate + ", " + min + ", " + max + ", " + (max - min));
      fNam = convImag(orgFNam, "jp2",minRate);
      if(fNam == null){
        min = minRate;
      }
      else{
        max = minRate;
        new File(fNam).delete();
      }
    }
    System.out.println("minJ2KRate: " + minRate);
    return minRate;
  }
  
  /**
   * Returns four values whose order depends on format so that runTests can store them uniformly:
   * for jpg {JPEG ratio, interpolated JPEG 2000 ratio, quality, JPEG 2000 rate}, otherwise
   * {interpolated JPEG ratio, JPEG 2000 ratio, JPEG quality, rate}.
   */
  public double[] findEqualPSNR(String orgFNam, String format, double rate){
    double min;
    double max;
    double equalsRate = -1;
    double equalsPSNR = -1;
    double thisRate;
    double thisPSNR;
    double compRate;
    double equalRate;
    double help;
    
    double[] result = new double[4];
    
    thisRate = getCompRate(orgFNam, format, rate);
    thisPSNR = getPSNR(orgFNam, format, rate);
    
    // JPEG input searches JPEG 2000 rates between the cached bounds; JPEG 2000 input searches JPEG
    // quality in [0, 1].
    if(format == "jpg"){
      if(minJ2KBitRate < 0)
        minJ2KBitRate = findLowestJ2K(orgFNam);
      if(maxJ2KBitRate < 0)
        maxJ2KBitRate = findHighestJ2K(orgFNam);

      min = minJ2KBitRate;
      max = maxJ2KBitRate;
    }
    else{
      min = 0.0;
      max = 1.0;
    }
   
    // bisect the other format's rate until its PSNR matches this one
    while( Math.abs((max-min)/max) > 0.0001){
      equalsRate = min + (max - min)/2;
      System.out.println("----> equalQuali: " + equalsRate + ", mini: " + min + ", maxi: " + max + ", (maxi - mini): " + Math.abs(max-min));
      equalsPSNR = getPSNR(orgFNam, format == "jpg" ? "jp2" : "jpg", equalsRate);
      System.out.println("thisPSNR: " + thisPSNR + "        equalPSNR: " + equalsPSNR);
      // Assumes PSNR rises with the setting: a result above the target lowers max, otherwise min
      // is raised.
      if(equalsPSNR > thisPSNR){
        max = equalsRate;
        help = equalsPSNR;
      }
      else{
        min = equalsRate;
        help = equalsPSNR;
      }

    }
    
    // After the loop min and max bracket the target, and from here on they are reused to hold the
    // PSNR at each bracket end.
    if(format == "jpg"){
      compRate = getCompRate(orgFNam, "jp2", min);
      equalRate = getCompRate(orgFNam, "jp2", max);
      min = getPSNR(orgFNam, "jp2", min);
      max = getPSNR(orgFNam, "jp2", max);
    }
    else{
      compRate = getCompRate(orgFNam, "jpg", min);
      equalRate = getCompRate(orgFNam, "jpg", max);
      min = getPSNR(orgFNam, "jpg", min);
      max = getPSNR(orgFNam, "jpg", max);
    }
    equalsPSNR = thisPSNR;
    
    // Linear interpolation of compression ratio by PSNR; bracket PSNRs 30 and 32 with ratios 20
    // and 16 and target 31 give 20 + 0.5 * (16 - 20) = 18. Near-equal PSNRs would divide by almost
    // zero, so the two ratios are averaged instead.
    if(Math.abs(max-min) < 0.0000001)
      equalRate = (equalRate + compRate)/2;
    else
      equalRate = compRate + ((equalsPSNR - min) / (max - min) * (equalRate - compRate));

    System.out.println("thisRate: " + thisRate + ", equalRate: " + equalRate);
    System.out.println("thisPSNR: " + thisPSNR + ", equalPSNR: " + equalsPSNR);
    if(format == "jpg"){
      result[0] = thisRate;
      result[1] = equalRate;
      result[2] = rate;
      result[3] = equalsRate;
    }
    else{
      result[0] = equalRate;
      result[1] = thisRate;
      result[2] = equalsRate;
      result[3] = rate;
    }
    return result;
  }
  
  /**
   * JPEG 2000 output is decoded to a ppm file before comparison, while JPEG output is compared
   * directly; every intermediate file is deleted afterwards.
   */
  public double getPSNR(String orgFNam, String format, double rate){
    String fNam = convImag(orgFNam, format,rate);
    String ppm;
    if(fNam.endsWith(".jp2"))
      ppm = convImag(fNam,"ppm",0.0);
    else
      ppm = fNam;
    double hullPSNR = calcPSNR(orgFNam,ppm);
    
    new File(ppm).delete();
    if(!ppm.equals(fNam)){
      new File(fNam).delete();
    }
    
    return hullPSNR;
  }
  
  public double getCompRate(String orgFNam, String format, double rate){
    String fNam = convImag(orgFNam, format,rate);
    double compRate = calcCmpRates(orgFNam,fNam);
    new File(fNam).delete();
    return compRate;
  }
  
  /**
   * Ratio of original to compressed file size on disk, so a 786432-byte original and a 39322-byte
   * output give about 20.
   */
  public static double calcCmpRates(String orgfilnam, String jpgfilnam){
    
    return (double) new File(orgfilnam).length()/
      new File(jpgfilnam).length();
  }

  /**
   * Reads pixels of both images as packed RGB and sums squared differences over all three
   * channels, so the second image must have at least as many pixels as the first.
   */
  public static double calcPSNR(String orgfilnam, String jpgfilnam){
    
    int ii;
    
    xImageGrabber inpo, jpg;
    
    inpo = new xImageGrabber(orgfilnam);
    jpg = new xImageGrabber(jpgfilnam);
    
    int[] l = inpo.getInpPixelsCompact();
    int[] r = jpg.getInpPixelsCompact();
    
    double mse = 0.0;

    Color aCol;
    
    double ablue, agreen, ared;
    double bblue, bgreen, bred;
    for (ii = 0; ii < l.length; ii++){
      
      aCol = new Color(l[ii]);
      ablue = aCol.getBlue();
      agreen = aCol.getGreen();
      ared = aCol.getRed();
      
      aCol = new Color(r[ii]);
      bblue = aCol.getBlue();
      bgreen = aCol.getGreen();
      bred = aCol.getRed();
      
      mse = mse + (ablue - bblue) * (ablue - bblue);
      mse = mse + (agreen - bgreen) * (agreen - bgreen);
      mse = mse + (ared - bred) * (ared - bred);
      
    }
    
    // Taking the square root turns the mean into an RMS error, which is why the next line
    // multiplies by 20 rather than 10.
    mse = Math.sqrt(mse/(l.length * 3));
    
    // PSNR in dB for 8-bit channels: an RMS error of 2.55 gives 20 * log10(255 / 2.55) = 40.
    // Identical images give an error of 0 and an infinite result.
    double hullPSNR = 20 * Math.log((Math.pow(2, 8) - 1) / mse)/Math.log(10);
    
    return hullPSNR;
    
  }

  /**
   * Returns the name of the converted file, or null if the converter throws; rate is passed as
   * -quali for jpg, -rate for jp2, and ignored for other targets.
   */
  public String convImag(String fromFile, String toFile, double rate){
    String temp;
    String fileNam1;
    String extension = toFile;
    
    fileNam1 = fromFile;
    // The new extension replaces the old one, so "img/a.bmp" to jp2 becomes "img/a.jp2"; the
    // folder is then stripped, leaving "a.jp2" relative to the working directory.
    toFile = fromFile.substring(0,fromFile.lastIndexOf(".")) + "." + toFile;

    // A JPEG 2000 source is first decoded to a ppm beside it, and that ppm is used as input; it is
    // deleted after the main conversion.
    if(fromFile.endsWith(".jp2") && !extension.toLowerCase().equals("ppm")) {
      temp = fromFile.substring(0, fromFile.lastIndexOf("."))+ ".ppm";
      
      String[] argument = new String[]{"-i", fromFile, "-o", temp};
      
      try{
        new xImageConverter(argument);
      }
      catch(Exception ex){
        System.out.println(ex);
        System.out.println("cant convert " + fromFile + " to " + temp);
        return null;
      }
      fromFile = temp;
    }
    
    toFile = toFile.replace('\\', '/');
    temp = toFile.substring(toFile.lastIndexOf("/") + 1);

    try {
      String[] argument;
      // Only jpg and jp2 need the extra option pair, so other targets get a four-element argument
      // list.
      if(extension.equals("jpg") || extension.equals("jp2"))
        argument = new String[6];
      else
        argument = new String[4];
      argument[0] = "-i";
      argument[1] = fromFile;
      argument[2] = "-o";
      argument[3] = temp;
      if(extension.equals("jpg")){
      	argument[4] = "-quali";
      	argument[5] = "" + rate;
      }
      else if(extension.equals("jp2")){
      	argument[4] = "-rate";
      	argument[5] = "" + rate;
      }
      
      try{
        new xImageConverter(argument);
      }
      catch(Exception ex){
        System.out.println(ex);
        System.out.println("cant convert " + fileNam1 + " to " + temp);
        return null;
      }
      
      if(fileNam1.endsWith(".jp2") && !extension.toLowerCase().equals("ppm")){
        new File(fromFile).delete();
      }
    }
    catch (Exception ex) {
      System.out.println("Image conversion from " +
                         fromFile + " to " + temp + " failed");
    }
    
    return temp;
  }
  
  public void readParameters(String parafil){
    
    int ii, vv, ll;
    
    if (parafil != null) {
      if (parafil.trim().length() > 0) {
        inparams = readParameterFile(parafil);
      }
    }
    
    // First pass finds the highest index among "Image<n>" keys to size the array; a key starting
    // with Image without an integer suffix throws NumberFormatException.
    vv = 0;
    if (inparams != null){
      for (Enumeration enu = inparams.keys(); enu.hasMoreElements(); ) {
        String key = (String) enu.nextElement();
        if (key.startsWith("Image")) {
          ii = Integer.parseInt(key.substring(5));
          vv = vv > ii ? vv : ii;
        }
      }
    }
    // Second pass places files by index and reads the other settings; later keys overwrite earlier
    // ones, since Properties enumerates keys in no fixed order.
    imaFilnam = new String[vv+1];
    if (inparams != null){
      for (Enumeration enu = inparams.keys(); enu.hasMoreElements(); ) {
        String key = (String) enu.nextElement();
        if (key.startsWith("Image")) {
          ii = Integer.parseInt(key.substring(5));
          imaFilnam[ii] = (String) inparams.get(key);
        }
        if (key.startsWith("FullDisp")) {
          if (((String) inparams.get(key)).toLowerCase().equals("true")) {
            viewFullDisp = true;
          }
          else {
            viewFullDisp = false;
          }
        }
        if (key.startsWith("ResultDir")) {
          resultDir = ((String) inparams.get(key));
          if (resultDir.length() > 0)
            if (!resultDir.endsWith("/") && !resultDir.endsWith("\\"))
              resultDir += "/";
        }
        if (key.startsWith("AnzStuf")) {
          String aa = (String) inparams.get("AnzStuf");
          if (aa.length() > 0) {
            anzStuf = Integer.parseInt(aa);
          }
        }
      }
    }
    // Compacts the array so gaps in numbering drop out: Image0 and Image5 become a two-element
    // array. Without a readable parameter file the array ends up empty.
    ll = 0;
    for(ii = 0; ii < imaFilnam.length; ii++) {
      if(imaFilnam[ii] != null)
        ll++;
    }
    String[] hilf = new String[ll];
    vv = 0;
    for(ii = 0; ii < imaFilnam.length; ii++) {
      if(imaFilnam[ii] != null) {
        hilf[vv++] = imaFilnam[ii];
      }
    }
    imaFilnam = hilf;
  }

  /**
   * Returns null when the file is missing, and whatever was loaded before an IOException
   * otherwise.
   */
  private Properties readParameterFile(String filnam) {
    Properties prop = new Properties();
    InputStream ins;
    try {
      FileInputStream fins = new FileInputStream(filnam);
      ins = new BufferedInputStream(fins);
      prop.load(ins);
    }
    catch (FileNotFoundException fex) {
      System.err.println("Could not load the argument file " + filnam);
      return null;
    }
    catch (IOException iex) {
      System.err.println("An error ocurred while reading from " + filnam);
      return prop;
    }
    try {
      ins.close();
    }
    catch (IOException iex2) {
      System.out.println("[WARNING] Could not close the argument file" + filnam +
                         " after reading");
    }

    return prop;
  }
  
  /**
   * Overwrites the whole file each time, so the stored set always reflects every image finished so
   * far.
   */
  private void writeParameterFile(Properties prop, String filnam) {
    OutputStream outs;
    try {
      FileOutputStream fouts = new FileOutputStream(filnam);
      outs = new BufferedOutputStream(fouts);
      prop.store(outs, "xImaMultiPSNR evaluation");
    }
    catch (IOException iex) {
      System.err.println("An error ocurred while writing to " + filnam);
      return;
    }
    try {
      outs.close();
    }
    catch (IOException iex2) {
      System.out.println("[WARNING] Could not close the argument file" + filnam +
                         " after writing");
    }
  }
  
  /**
   * Zero-pads and keeps the last anz characters: (7, 3) gives "007", while (1234, 3) gives "234".
   */
  public static String int2str(int ii, int anz){
    String aa = "";
    while(aa.length() < anz){
      aa = aa + "0";
    }
    aa = aa + ii;
    aa = aa.substring(aa.length()-anz);
    return aa;
  }
  
  /**
   * Expands exponent notation to plain digits, right-pads with zeros and truncates without
   * rounding; 1.5E-5 becomes "0.000015" followed by zeros up to 20 characters.
   */
  public static String dou2str(double ee, int anz){
    String rr = "" + ee;
    if (rr.indexOf('E') >= 0)
      rr = BigDecimal.valueOf(ee).toPlainString();
    while(rr.length() < anz)
      rr = rr + "0";
    rr = rr.substring(0, anz);
    return rr;
  }
  
}
