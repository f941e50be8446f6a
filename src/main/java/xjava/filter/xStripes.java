/*
 * Removes stripe artefacts from images by evening out the mean of each row or column, in one of
 * three ways. The first divides by, or subtracts, a moving average of the line means; the second
 * uses the FFT filter in xFilter; the third is a stationary wavelet transform, whose chosen detail
 * levels are zeroed, mean-subtracted or high-pass filtered line by line. main reads the options
 * and the image, then takes one of two paths. A single-band image goes straight to the double[]
 * filters; a colour image goes to the int[] wrappers, which split packed pixels with extractBands,
 * filter each band, bound the values with normalConstr and repack them with recombineBands. A
 * direction code of 0 filters horizontally, 1 vertically, and 2 does both, feeding the horizontal
 * result into the vertical pass; optional clipping, contrast stretching, display, energy report
 * and writing follow.
 */
package xjava.filter;

import java.awt.Color;
import java.io.File;

import xjava.array.xArr2D;
import xjava.display.xDisplay;
import xjava.display.xGeomView;
import xjava.fft.xFFT;
import xjava.file.xFile;
import xjava.file.xImageVolIO;
import xjava.polyfit.xPolyfit2D;
import xjava.polyfit.xTransformFunc;
import xjava.utilities.xArgs;
import xjava.utilities.xInputArgs;
import xjava.utilities.xMinMax;
import xjava.wavelets.xWavelets2D;

/**
 * Different types of stripes filtering:
 * <ul>
 *   <li> moving average filter
 *   <li> FFT filter
 *   <li> wavelet filter with
 *     <ul>
 *       <li> vertical decompositions to zero
 *       <li> vertical decompositions minus average
 *       <li> removing the low frequency parts from each column of the vertical
 *         decompositions.</li>
 *   </ul></li>
 * </ul>
 */
public class xStripes {
  /**
   * Debug level shared by main and waveletFilt: above 2, main runs a fixed test instead of parsing
   * options; above 0, waveletFilt builds and shows decomposition images even when plotWav is 0;
   * above 1, those images are shown as Fourier magnitudes.
   */
  public static int DEBUG = 0;

  public static void main (String [] argv) {
    if (DEBUG > 2) {
      String inputPath = "E:/Data/Jonas/Bilder/SLS/sik2a/SIK2A/bid6/sin/SIK2A_sin0000.tif";
      // readImaD returns an Object array holding the double pixels at [0] and {width, height} at
      // [1].
      Object [] oImaDImg = xImageVolIO.readImaD(inputPath);
      int w = ((int [])oImaDImg[1])[0];
      int h = ((int [])oImaDImg[1])[1];
      double [] img = (double [])oImaDImg[0];

      String waveletType = "db15";
      int scale = 5;
      char type = 'f';
      double tolerance = 0.;

      String wavBorder = "sym";
      boolean display = true;
      int plotWav = 3;

      double filterWidth = 3.5;
      int [] decompIds = new int [] {0,1,2,3};

      if (argv.length > 0) scale = Integer.parseInt (argv [0]);
      if (argv.length > 1) tolerance = Double.parseDouble (argv [1]);

      // Passing false as the direction flag filters along columns (vertical stripes); the result
      // only replaces img and is not written anywhere.
      img = xStripes.waveletFilt (w, h, img, waveletType, decompIds, filterWidth, type, wavBorder, false, display, plotWav);
    } else {
      String inputPath = "./";
      String outPath = null;
      String preamble = "x";
      String filterType = "wf";
      boolean moAvSub = false;
      int movAveHalfWidth = 5;
      double offset = 1.;
      double fftFiltLarge = 1.e+08;
      double fftFiltSmall = 1.;
      double fftFiltLev = 1.;
      String waveletType = "db15";
      String decompIds = "0:3";
      int [] decIds = null;
      double filterWidth = 1.5;
      String wavBorder = "sym";
      boolean noNeg = false;
      boolean display = false;
      boolean displayFig = false;
      int plotWav = 0;
      boolean plotEnergy = false;
      int direction = 1;
      boolean contrast = false;
      if (argv.length == 0) argv = new String [] {"-u"};

      // The parsing below reads oPars by position, in the same order as the put() calls here, and
      // treats null as an option not given; adding or reordering an option needs the same change
      // in both places.
      Object [] oPars = xArgs.getArgs (argv,
        "xjava.filter.xStripes", 
        "This program provides different types of stripes filtering on images.  "+
        "Possible image formats for reading / writing are:\n"+
        "tif, jpg, bmp, png, pnm, pgm, pnm, ppm\n"+
        "Image formats for reading only:\n"+
        "gif, fpx\n"+
        "Possible filter types are:\n"+
        "- moving average\n"+ 
        "- FFT filter\n"+ 
        "- Wavelet filter\n"+
        "Example calls:\n"+
        "java xjava.filter.xStripes -i E:/Data/Jonas/Bilder/SLS/sik2a/SIK2A/bid6/sin/SIK2A_sin0000.tif -o . -z\n"+
        "Performs default Wavelet stripes filtering on the input image and writes "+
        "the resulting image to the current directory with a file name beginning "+
        "with the default preamble.\n"+
        "java xjava.filter.xStripes -i E:/Data/Jonas/Bilder/SLS/sik2a/SIK2A/bid6/sin/SIK2A_sin0000.tif -t m -e -d\n"+
        "just displays the results of a stripes filtering by using a moving average "+
        "filter and print out the energy change of the original and the filtered image.  "+
        "Since no output path was defined (option -o), the resulting image is not stored.",

        new xArgs ().
          put("-i  <inputImage>", 's', "Input image.  (Default: '"+inputPath+"')").
          put("-o  <outPath>", 's', "Path for output image.  (Default: '"+outPath+"')").
          put("-p  <preamble>", 's', "Preamble for the output image name.  (Default: '"+preamble+"')").
          put("-t  <filterType>", 's', 
            "Type of stripes filter "+
            "('m': moving average, "+
            "'f': FFT filter, "+
            "'wz': wavelet filter by setting vertical decompositions to zero, "+
            "'wa': wavelet filter by subtracting the average from each vertical line of the vertical decompositions, "+
            "'wf': wavelet filter by removing the low frequency parts from each column of the vertical decompositions).  "+
            "(Default: '"+filterType+"')").
          put("-ms", 'b', "Subtraction of the moving average (instead of normalization by it).  (Default: '"+moAvSub+"')").
          put("-mh  <haltWidth>", 'i', "Half width for moving average filter.  (Default: '"+movAveHalfWidth+"')").
          put("-mo  <offset>", 'd', "Offset for moving average filter.  (Default: '"+offset+"')").
          put("-fl <size>", 'd', "Filter size for large filter for FFT filtering (Default: "+fftFiltLarge+")").
          put("-fs <size>", 'd', "Filter size for small filter for FFT filtering (Default: "+fftFiltSmall+")").
          put("-ft <tolerance>", 'd', "Remove stripes: tolerance in [%] for FFT filtering (Default: "+fftFiltLev+")").
          put("-wt  <waveletType>", 's', 
            "Wavelet type (haar, \n"+
            "db1, db2, db3, ..., db43, \n"+
            "dmey, \n"+
            "sym2, sym3, sym4, ..., sym35, \n"+
            "dsym4, dsym6, dsym8, ..., dsym16, \n"+
            "coif1, coif2, coif3, coif4, coif5, coif6, coif12, coif18, coif24, coif30, \n"+
            "dau4, dau6, dau8, ..., dau18, dau20, dau68, \n"+
            "bior1.1, bior1.3, bior1.5, bior2.2, bior2.4, bior2.6, bior2.8, \n"+
            "bior3.1, bior3.3, bior3.5, bior3.7, bior3.9, \n"+
            "bior4.4, bior5.3, bior5.5, bior6.8, bior7.5, bior9.7, \n"+
            "biohaar2, biohaar4, \n"+
            "ucla1, ucla2, ucla3, ucla4, \n"+
            "lazy, \n"+
            "fbi, \n"+
            "modbicoif).  (Default: '"+waveletType+"')").
          put("-wd  <decomposIDs>", 's', "ID's of the wavelet decompositions which are to be filtered in "+
            "case of filters using Wavelets.  Uses Matlab notation, that is, ':' is allowed, "+
            "i.e. '0:3' means 0,1,2,3 or '5:3:14,1:2:4,10' means 5,8,11,14,1,3,10 (comma "+
            "separated numbers are allowed as well).  (Default: '"+decompIds+"')").
          put("-wf  <filterWidth>", 'd', "Filter width for frequency clipping of vertical "+
            "Wavelet decompositions for the filter type 'wf'.  (Default: '"+filterWidth+"')").
          put("-wb  <wavBord>", 's', "What to do on Wavelet borders? "+
            "('zpd': zero padding or 'sym': symmetrical mirroring).  (Default: '"+wavBorder+"')").
          put("-z", 'b', "Set negative values in the filtered image to zero.  (Default: '"+noNeg+"')").
          put("-d", 'b', "Display images.  (Default: '"+display+"')").
          put("-dm", 'b', "Display figure for moving average filter.  (Default: '"+displayFig+"')").
          put("-dw  <plotWav>", 'i', 
            "Display wavelets as images (0: don't, 1: wavelet, 2: wavelet-FFT, 3: wavelet, "+
            "write image to file, 4: wavelet-FFT, write image).  (Default: '"+plotWav+"')").
          put("-e", 'b', "Log the energy change of the original and the filtered image.  (Default: '"+plotEnergy+"')").
          put("-h", 'i', "Process horizontal (0), vertical (1) or both types (2) "+
            "striping artefacts.  (Default: '"+direction+"')").
          put("-c", 'b', "Perform contrast maximization for output image.  (Default: '"+contrast+"')")
      );
    
      // cnt is post-incremented in each test, so oPars[cnt-1] is the entry just checked;
      // backslashes become '/' so the later lastIndexOf('/') finds the file name on any path
      // style.
      int cnt = 0;
      if (oPars [cnt++] != null) inputPath = ((String)oPars [cnt-1]).replace('\\','/');
      if (oPars [cnt++] != null) outPath = ((String)oPars [cnt-1]).replace('\\','/');
      if (oPars [cnt++] != null) preamble = (String)oPars [cnt-1];
      if (oPars [cnt++] != null) filterType = (String)oPars [cnt-1];
      // Boolean options flip their default when present, so -ms turns moAvSub from false to true.
      if (oPars [cnt++] != null) moAvSub = !moAvSub;
      if (oPars [cnt++] != null) movAveHalfWidth = ((Integer)oPars [cnt-1]).intValue();
      if (oPars [cnt++] != null) offset = ((Double)oPars [cnt-1]).doubleValue();
      if (oPars [cnt++] != null) fftFiltLarge = ((Double)oPars [cnt-1]).doubleValue();
      if (oPars [cnt++] != null) fftFiltSmall = ((Double)oPars [cnt-1]).doubleValue();
      if (oPars [cnt++] != null) fftFiltLev = ((Double)oPars [cnt-1]).doubleValue();
      if (oPars [cnt++] != null) waveletType = (String)oPars [cnt-1];
      if (oPars [cnt++] != null) decompIds = (String)oPars [cnt-1];
      // Runs even without -wd, because the default "0:3" is not null; per the help text this
      // yields {0,1,2,3}.
      if (decompIds != null) decIds = xInputArgs.parseNvariablesInt (decompIds);
      if (oPars [cnt++] != null) filterWidth = ((Double)oPars [cnt-1]).doubleValue();
      if (oPars [cnt++] != null) wavBorder = (String)oPars [cnt-1];
      if (oPars [cnt++] != null) noNeg = !noNeg;
      if (oPars [cnt++] != null) display = !display;
      if (oPars [cnt++] != null) displayFig = !displayFig;
      if (oPars [cnt++] != null) plotWav = ((Integer)oPars [cnt-1]).intValue();
      if (oPars [cnt++] != null) plotEnergy = !plotEnergy;
      if (oPars [cnt++] != null) direction = ((Integer)oPars [cnt-1]).intValue();
      if (oPars [cnt++] != null) contrast = !contrast;

      // A missing input file only prints a message and returns, with no exception.
      if (!(new File (inputPath)).exists()) {
        System.out.println ("Error: file "+inputPath+" not found!");
        return;
      }

      // readIma returns packed pixels at [0], {width, height} at [1] and {bits, bands} at [2]; the
      // band count chooses the grey or colour path below.
      int [][] iAttr = xImageVolIO.readIma (inputPath);
      int w1 = iAttr [1][0];
      int h1 = iAttr [1][1];
      int [] pImaRgb = iAttr [0];
      int rgbBits = iAttr [2][0];
      int bands = iAttr [2][1];

      if (bands == 1) {
        // Single-band images are read again as doubles; [2] supplies the bit depth used for the
        // contrast range and for choosing the output writer.
        Object [] oImaDImg = xImageVolIO.readImaD (inputPath);
        int w = ((int [])oImaDImg [1])[0];
        int h = ((int [])oImaDImg [1])[1];

        double [] dat = (double [])oImaDImg [0];
        int bits = ((int [])oImaDImg [2])[0];
        int bands1 = ((int [])oImaDImg [2])[1];
        double [] fil = new double [dat.length];
        // Works on a copy so dat stays the untouched original for the difference image and the
        // energy report.
        System.arraycopy (dat, 0, fil, 0, w*h);
  
        // "m" must match exactly, while "f..." and "w..." match by prefix.
        if (filterType.equals ("m")) {
          // With direction 2 the horizontal pass runs first and the vertical pass filters its
          // output; true selects horizontal (row) filtering.
          if (direction == 0 || direction == 2) fil = movAveFilt (w, h, fil, moAvSub, movAveHalfWidth, offset, true, false, displayFig);
          if (direction == 1 || direction == 2) fil = movAveFilt (w, h, fil, moAvSub, movAveHalfWidth, offset, false, false, displayFig);
        } else if (filterType.startsWith ("f")) {
          // Passes 1 to xFilter.fftFilt for horizontal stripes and 2 for vertical ones.
          if (direction == 0 || direction == 2) fil = xFilter.fftFilt (w, h, fil, fftFiltLarge, fftFiltSmall, 1, fftFiltLev);
          if (direction == 1 || direction == 2) fil = xFilter.fftFilt (w, h, fil, fftFiltLarge, fftFiltSmall, 2, fftFiltLev);
        } else if (filterType.startsWith ("w")) {
          // The last character selects the coefficient edit, e.g. "wf" gives 'f' and "wz" gives
          // 'z'; a bare "w" gives 'w', which matches no case in the switch, so the image is only
          // decomposed and rebuilt.
          char type = filterType.charAt (filterType.length()-1);
  
          if (direction == 0 || direction == 2) fil = waveletFilt (w, h, fil, waveletType, decIds, filterWidth, type, wavBorder, true, false, plotWav);
          if (direction == 1 || direction == 2) fil = waveletFilt (w, h, fil, waveletType, decIds, filterWidth, type, wavBorder, false, false, plotWav);
        } else {
          System.out.println ("Non-existing stripes filter type "+filterType);
        }
        
        // Clipping happens before the difference image is formed, so the difference also shows
        // what the clipping removed.
        if (noNeg) {
          for (int cf=0; cf<fil.length; cf++)
            if (fil [cf] < 0.) fil [cf] = 0.;
        }
        
        double [] dif = null;
        if (display) {
          // The difference is original minus filtered, taken before the contrast stretch, so it
          // shows the removed stripes rather than the rescaling.
          dif = new double [w*h];
          for (int i=0; i<w*h; i++) dif [i] = (dat [i]-fil [i]);
        }

        // Linear stretch so the minimum maps to 0 and the maximum to 2^bits; e.g. bits 8, min 10,
        // max 110: a value of 60 gives 256*50/100 = 128.
        if (contrast) {
          //maximize contrast: 
          double min = Double.MAX_VALUE;
          // -Double.MAX_VALUE is the most negative double, whereas Double.MIN_VALUE would be the
          // smallest positive one.
          double max = -Double.MAX_VALUE;
          for (int i=0; i<w*h; i++) {
            min = fil [i] < min ? fil [i] : min;
            max = fil [i] > max ? fil [i] : max;
          }
          for (int i=0; i<w*h; i++) {
            fil [i] = Math.pow (2., bits)*(fil [i]-min)/(max-min);
          }
        }

        if (display) {
          xDisplay.DispIma (w, h, dat, "original image", true, 2);
          xDisplay.DispIma (w, h, dif, "difference image", true, 2);
          xDisplay.DispIma (w, h, fil, "filtered image", true, 2);
        }

        if (plotEnergy) plotEnergy (dat, fil, true);

        // Nothing is written unless -o was given.
        if (outPath != null && fil != null) {
          // Creates the output directory when the path does not exist yet.
          if (!(new File (outPath)).exists() && !(new File (outPath)).isDirectory())
            xFile.mkdir (outPath);
          String inFile = inputPath;
          if (inputPath.indexOf ('/') >= 0)
            inFile = inputPath.substring (inputPath.lastIndexOf ('/')+1);
          // E.g. input "a/b/img.tif", preamble "x" and outPath "out" give "out/ximg.tif".
          String oFileName = outPath+"/"+preamble+inFile;
          // An outPath that is not a directory, such as an existing file name, is used as the full
          // output file name instead.
          if (!(new File (outPath)).isDirectory()) oFileName = outPath;
          // The input bit depth picks the writer: above 16 writes 32-bit, 9 to 16 writes 16-bit
          // clipped to [0,65535], and anything else writes 8-bit clipped to [0,255]; ".dmp" inputs
          // skip the clipping.
          if (bits > 16) {
            xImageVolIO.writeIma32 (oFileName, fil, w, h);
          } else if (bits > 8) {
            if (!inputPath.toLowerCase().endsWith (".dmp"))
              for (int i=0; i<fil.length; i++) {
                if (fil [i] < 0.) fil [i] = 0.;
                else if (fil [i] > 65535.) fil [i] = 65535.;
              }
            xImageVolIO.writeIma16 (oFileName, fil, w, h);
          } else {
            if (!inputPath.toLowerCase().endsWith (".dmp"))
              for (int i=0; i<fil.length; i++) {
                if (fil [i] < 0.) fil [i] = 0.;
                else if (fil [i] > 255.) fil [i] = 255.;
              }
            xImageVolIO.writeIma (oFileName, fil, w, h);
          }
        }
      } else {
        // imgRgb stays null for an unknown filter type, and the outPath check further down then
        // skips writing.
        int [] imgRgb = null;
        if (filterType.equals ("m")) {
          // 'c' makes normalConstr clip each band to the bit range; the wavelet call passes '0',
          // which matches neither mode, so its bands are bounded only by recombineBands.
          imgRgb = xStripes.movAveFilt (w1, h1, pImaRgb, rgbBits, bands, moAvSub, movAveHalfWidth, offset, direction, 'c', false, displayFig);
        } else if (filterType.startsWith ("f")) {
          imgRgb = xStripes.fftFilt (w1, h1, pImaRgb, rgbBits, bands, fftFiltLarge, fftFiltSmall, fftFiltLev, direction, 'c');
        } else if (filterType.startsWith ("w")) {
          imgRgb = xStripes.waveletFilt (w1, h1, pImaRgb, rgbBits, bands, waveletType, decIds, filterWidth, filterType.charAt (filterType.length()-1), wavBorder, direction, '0', false, plotWav);
        } else {
          System.out.println ("Non-existing stripes filter type "+filterType);
        }

        // Per channel, original minus filtered, with negative results set to 0.
        int [] dif = null;
        if (display) {
          dif = new int [w1*h1];
          for (int i=0; i<w1*h1; i++) {
            Color oriCol = new Color (pImaRgb [i]);
            int red = oriCol.getRed();
            int green = oriCol.getGreen();
            int blue = oriCol.getBlue();
            Color recCol = new Color (imgRgb [i]);
            red -= recCol.getRed();
            red = red > 0 ? red : 0;
            red = red < 255 ? red : 0;
            green -= recCol.getGreen();
            green = green > 0 ? green : 0;
            green = green < 255 ? green : 0;
            blue -= recCol.getBlue();
            blue = blue > 0 ? blue : 0;
            blue = blue < 255 ? blue : 0;
            dif [i] = new Color (red,green,blue).getRGB();
          }
        }

        // Each channel is stretched to 0..255 on its own min and max; e.g. red spanning 20..220
        // maps a red of 120 to 127.5, truncated to 127.
        if (contrast) {
          //maximize contrast: 
          int minR = 255;
          int maxR = 0;
          int minG = 255;
          int maxG = 0;
          int minB = 255;
          int maxB = 0;
          for (int i=0; i<w1*h1; i++) {
            Color color = new Color (imgRgb [i]);
            minR = color.getRed() < minR ? color.getRed() : minR;
            minG = color.getGreen() < minG ? color.getGreen() : minG;
            minB = color.getBlue() < minB ? color.getBlue() : minB;
            maxR = color.getRed() > maxR ? color.getRed() : maxR;
            maxG = color.getGreen() > maxG ? color.getGreen() : maxG;
            maxB = color.getBlue() > maxB ? color.getBlue() : maxB;
          }
          for (int i=0; i<w1*h1; i++) {
            Color color = new Color (imgRgb [i]);
            double r = color.getRed();
            double g = color.getGreen();
            double b = color.getBlue();
            r = 255.*(r-minR)/(maxR-minR);
            g = 255.*(g-minG)/(maxG-minG);
            b = 255.*(b-minB)/(maxB-minB);
            imgRgb [i] = new Color ((int)r,(int)g,(int)b).getRGB();
          }
        }

        if (display) {
          xDisplay.DispRgbIma (w1, h1, pImaRgb, "original image", true);
          xDisplay.DispRgbIma (w1, h1, dif, "difference image", true);
          xDisplay.DispRgbIma (w1, h1, imgRgb, "filtered image", true);
        }

        // col=true makes plotEnergy split the packed pixels into red, green and blue before
        // summing.
        if (plotEnergy) plotEnergy (pImaRgb, imgRgb, true, true);

        if (outPath != null && imgRgb != null) {
          // The output name is built as in the grey path, but no directory is created here.
          String oFileName = inputPath;
          if (inputPath.indexOf ('/') >= 0)
            oFileName = inputPath.substring (inputPath.lastIndexOf ('/')+1);
          oFileName = outPath+"/"+preamble+oFileName;
          if (!(new File (outPath)).isDirectory()) oFileName = outPath;
          xImageVolIO.writeRgbIma (oFileName, imgRgb, w1, h1);
        }
      }
    }
  }

  /**
   * Filters a specified image in Fourier space to avoid artefacts.
   * The image can contain one or three color bands
   * (rgb, for red, green and blue, e.g.).<br>
   */
  public static int [] fftFilt (int w1, int h1, int [] imageBW, int bits, int bands, double filterH1, double filterH2, double lev2, int h, char displ) {
    // Splits packed pixels into double bands, FFT-filters each band in the direction(s) given by h
    // (0, 1 or 2), bounds them with normalConstr in mode displ, and packs them back into ints.
    double[][] imaBW = xStripes.extractBands (imageBW, bands);
    int i;

    double[][] imgFil = new double [bands][];
    for (i=0; i<bands; i++) {
      imgFil [i] = new double [w1*h1];
      System.arraycopy (imaBW [i], 0, imgFil [i], 0, w1*h1);

      if (h == 0 || h == 2) imgFil [i] = xFilter.fftFilt (w1, h1, imgFil [i], filterH1, filterH2, 1, lev2);
      if (h == 1 || h == 2) imgFil [i] = xFilter.fftFilt (w1, h1, imgFil [i], filterH1, filterH2, 2, lev2);
    }

    // displ 'n' rescales all bands together to [0, 2^bits-1], 'c' clips them to that range, and
    // any other value leaves them unchanged.
    imgFil = xStripes.normalConstr (imgFil, bits, bands, displ);
  
    int [] imaRGB = xStripes.recombineBands (imgFil, bands);
    return imaRGB;
  }

  /**
   * Moving average filtering for artefact removal. 
   * The image can contain one or three color bands
   * (rgb, for red, green and blue, e.g.).<br>
   * Moving average filter:
   * <ul>
   *   <li> Displays both, the unfiltered image and the result of the filtering,
   *     if the disp flag was set.
   * </ul>
   */
  public static int [] movAveFilt (int w1, int h1, int [] imageBW, int bits, int bands, boolean moAvSub, int halfWidth, double off, int h, char displ, boolean disp, boolean dispFig) {
    // Same band split, per-band filtering and repacking as fftFilt, but using the moving-average
    // filter; disp and dispFig are passed to every band's call.
    double[][] imaBW = xStripes.extractBands (imageBW, bands);
    int i;

    double [][] imgFil = new double [bands][];
    for (i=0; i<bands; i++) {
      imgFil [i] = new double [w1*h1];
      System.arraycopy (imaBW [i], 0, imgFil [i], 0, w1*h1);

      if (h == 0 || h == 2) imgFil [i] = movAveFilt (w1, h1, imgFil [i], moAvSub, halfWidth, off, true, disp, dispFig);
      if (h == 1 || h == 2) imgFil [i] = movAveFilt (w1, h1, imgFil [i], moAvSub, halfWidth, off, false, disp, dispFig);
    }

    imgFil = xStripes.normalConstr (imgFil, bits, bands, displ);

    int [] imaRgb = xStripes.recombineBands (imgFil, bands);

    return imaRgb;
  }

  /**
   * Moving average filtering for artefact removal (no displaying). <br>
   */
  public static float [] movAveFilt (int w1, int h1, float [] image, boolean moAvSub, int halfWidth, float off) {
    // Convenience overload: column filtering (vertical stripes) with no display.
    return movAveFilt (w1, h1, image, moAvSub, halfWidth, off, false, false, false);
  }

  /**
   * Moving average filtering for artefact removal (for different filter orientations, no figure). <br>
   */
  public static float [] movAveFilt (int w1, int h1, float [] image, int halfWidth, float off, boolean horizontalFilter, boolean displ) {
    // Convenience overload that always uses ratio mode (moAvSub false).
    return movAveFilt (w1, h1, image, false, halfWidth, off, horizontalFilter, displ, false);
  }

  /**
   * Moving average filtering for artefact removal (for different filter orientations). <br>
   */
  public static float [] movAveFilt (int w1, int h1, float [] image, boolean moAvSub, int halfWidth, float off, boolean horizontalFilter, boolean displ, boolean dispFig) {
    // Builds a mean profile per row (horizontal) or per column, adding off to each pixel; smooths
    // that profile with a window of 2*halfWidth+1; then corrects each line by the ratio or
    // difference between its mean and the smoothed mean. With non-negative pixels and off > 0,
    // every mean is positive, so the ratio never divides by zero.
    xGeomView gvEx = null;
    if (displ) xDisplay.DispIma (w1, h1, image, "original image", false, 2);
    
    float [] fil = null;
    if (horizontalFilter) {
      // av[i] ends up as the mean of row i plus off.
      float [] av = new float [h1];
      for (int i=0; i<h1; i++)
        for (int j=0; j<w1; j++)
          av [i] += image [j+i*w1]+off;
      for (int i=0; i<h1; i++)
        av [i] /= w1;
            
      // Optional plot: the line-mean profile in orange, and further down its deviation from the
      // smoothed mean in red, drawn in the same view.
      if (dispFig) {
        gvEx = new xGeomView ("average", false);
        gvEx.setColor (Color.orange);
        gvEx.setThick (1);
        for (int i=0; i<h1-1; i++)
          gvEx.addLine (new double [] {i,av [i]}, new double [] {i+1,av [i+1]});
      }

      float [] norm = new float [h1];
      float [] diff = new float [h1];
      // E.g. halfWidth 1 and row means 10, 13, 10: for i=1 the smoothed mean is 11, so norm is
      // 13/11 and diff is 2.
      for (int i=0; i<h1; i++) {
        float mean = 0.f;
        for (int j=-halfWidth; j<=halfWidth; j++) {
          int jj = i+j;
          // Indices beyond the ends are clamped, which repeats the edge value; e.g. i=0 with
          // halfWidth 2 sums av[0] three times plus av[1] and av[2].
          if (jj < 0) jj = 0;
          if (jj >= h1) jj = h1-1;
          mean += av [jj];
        }
        // halfWidth 0 gives mean = av, so norm is 1 and diff is 0 and the image comes back
        // unchanged.
        mean /= 2*halfWidth+1;

        norm [i] = av [i]/mean;
        diff [i] = av [i]-mean;
      }
            
      if (dispFig) {
        gvEx.setColor (Color.red);
        for (int i=0; i<h1-1; i++)
          gvEx.addLine (new double [] {i,diff [i]}, new double [] {i+1,diff [i+1]});
      }

      fil = new float [w1*h1];
      // Ratio mode rescales each row so its mean matches the smoothed mean; continuing the
      // example, a pixel of 14 with off 1 becomes 15/(13/11)-1 ≈ 11.69.
      if (!moAvSub) {
        for (int i=0; i<h1; i++)
          for (int j=0; j<w1; j++)
            fil [j+i*w1] = (image [j+i*w1]+off)/norm [i]-off;
      } else {
        // Subtraction mode shifts each row by its deviation from the smoothed mean; the same pixel
        // becomes 14-2 = 12.
        for (int i=0; i<h1; i++)
          for (int j=0; j<w1; j++)
            fil [j+i*w1] = image [j+i*w1]-diff [i];
      }
    } else {
      // Column variant: the same steps with the roles of rows and columns swapped, so whole
      // columns (vertical stripes) are corrected.
      float [] av = new float [w1];
      for (int i=0; i<h1; i++)
        for (int j=0; j<w1; j++)
          av [j] += image [j+i*w1]+off;
      for (int i=0; i<w1; i++)
        av [i] /= h1;

      if (dispFig) {
        gvEx = new xGeomView ("average", false);
        gvEx.setColor (Color.orange);
        gvEx.setThick (1);
        for (int i=0; i<w1-1; i++)
          gvEx.addLine (new double [] {i,av [i]}, new double [] {i+1,av [i+1]});
      }

      float [] norm = new float [w1];
      float [] diff = new float [w1];
      for (int i=0; i<w1; i++) {
        float mean = 0.f;
        for (int j=-halfWidth; j<=halfWidth; j++) {
          int jj = i+j;
          if (jj < 0) jj = 0;
          if (jj >= w1) jj = w1-1;
          mean += av [jj];
        }
        mean /= 2*halfWidth+1;
      
        norm [i] = av [i]/mean;
        diff [i] = av [i]-mean;
      }

      if (dispFig) {
        gvEx.setColor (Color.red);
        for (int i=0; i<w1-1; i++)
          gvEx.addLine (new double [] {i,diff [i]}, new double [] {i+1,diff [i+1]});
      }

      fil = new float [w1*h1];
      if (!moAvSub) {
        for (int i=0; i<h1; i++)
          for (int j=0; j<w1; j++)
            fil [j+i*w1] = (image [j+i*w1]+off)/norm [j]-off;
      } else {
        for (int i=0; i<h1; i++)
          for (int j=0; j<w1; j++)
            fil [j+i*w1] = image [j+i*w1]-diff [j];
      }
    }
    
    // The difference shown is input minus output, without clipping.
    if (displ) {
      double [] dif = new double [w1*h1];
      for (int i=0; i<w1*h1; i++) dif [i] = (image [i]-fil [i]);
      xDisplay.DispIma (w1, h1, dif, "difference image", false, 2);
      xDisplay.DispIma (w1, h1, fil, "filtered image", false, 2);
    }

    return fil;
  }

  /**
   * Moving average filtering for artefact removal (no displaying). <br>
   */
  public static double [] movAveFilt (int w1, int h1, double [] image, boolean moAvSub, int halfWidth, double off) {
    // Double-precision convenience overload: column filtering, no display.
    return movAveFilt (w1, h1, image, moAvSub, halfWidth, off, false, false, false);
  }

  /**
   * Moving average filtering for artefact removal (for different filter orientations, no figure). <br>
   */
  public static double [] movAveFilt (int w1, int h1, double [] image, int halfWidth, double off, boolean horizontalFilter, boolean displ) {
    // Double-precision overload that always uses ratio mode.
    return movAveFilt (w1, h1, image, false, halfWidth, off, horizontalFilter, displ, false);
  }

  /**
   * Moving average filtering for artefact removal (for different filter orientations). <br>
   */
  public static double [] movAveFilt (int w1, int h1, double [] image, boolean moAvSub, int halfWidth, double off, boolean horizontalFilter, boolean displ, boolean dispFig) {
    // Same algorithm as the float version, in double precision; rate plays the role of norm there.
    xGeomView gvEx = null;
    if (displ)
      xDisplay.DispIma (w1, h1, image, "original image", false, 2);

    double [] fil = null;
    if (horizontalFilter) {
      double [] av = new double [h1];
      for (int i=0; i<h1; i++)
        for (int j=0; j<w1; j++)
          av [i] += image [j+i*w1]+off;
      for (int i=0; i<h1; i++)
        av [i] /= w1;
  
      if (dispFig) {
        gvEx = new xGeomView ("average", false);
        gvEx.setColor (Color.orange);
        gvEx.setThick (1);
        for (int i=0; i<h1-1; i++)
          gvEx.addLine (new double [] {i,av [i]}, new double [] {i+1,av [i+1]});
      }
  
      // rate[i] = row mean / smoothed mean; diff[i] = row mean - smoothed mean, with the window
      // clamped at the ends.
      double [] rate = new double [h1];
      double [] diff = new double [h1];
      for (int i=0; i<h1; i++) {
        double mean = 0.;
        for (int j=-halfWidth; j<=halfWidth; j++) {
          int jj = i+j;
          if (jj < 0) jj = 0;
          if (jj >= h1) jj = h1-1;
          mean += av [jj];
        }
        mean /= 2*halfWidth+1;
  
        rate [i] = av [i]/mean;
        diff [i] = av [i]-mean;
      }
  
      if (dispFig) {
        gvEx.setColor (Color.red);
        for (int i=0; i<h1-1; i++)
        gvEx.addLine (new double [] {i,diff [i]}, new double [] {i+1,diff [i+1]});
      }
  
      fil = new double [w1*h1];
      // Ratio mode: (p+off)/rate-off; subtraction mode: p-diff.
      if (!moAvSub) {
        for (int i=0; i<h1; i++)
          for (int j=0; j<w1; j++)
            fil [j+i*w1] = (image [j+i*w1]+off)/rate [i]-off;
      } else {
        for (int i=0; i<h1; i++)
          for (int j=0; j<w1; j++)
            fil [j+i*w1] = image [j+i*w1]-diff [i];
      }
    } else {
      // Column branch: the mean profile is built per column and the correction is indexed by
      // column j.
      double [] av = new double [w1];
      for (int i=0; i<h1; i++)
        for (int j=0; j<w1; j++)
          av [j] += image [j+i*w1]+off;
      for (int i=0; i<w1; i++)
        av [i] /= h1;

      if (dispFig) {
        gvEx = new xGeomView ("average", false);
        gvEx.setColor (Color.orange);
        gvEx.setThick (1);
        for (int i=0; i<w1-1; i++)
          gvEx.addLine (new double [] {i,av [i]}, new double [] {i+1,av [i+1]});
      }

      double [] rate = new double [w1];
      double [] diff = new double [w1];
      for (int i=0; i<w1; i++) {
        double mean = 0.;
        for (int j=-halfWidth; j<=halfWidth; j++) {
          int jj = i+j;
          if (jj < 0) jj = 0;
          if (jj >= w1) jj = w1-1;
          mean += av [jj];
        }
        mean /= 2*halfWidth+1;
      
        rate [i] = av [i]/mean;
        diff [i] = av [i]-mean;
      }

      if (dispFig) {
        gvEx.setColor (Color.red);
        for (int i=0; i<w1-1; i++)
          gvEx.addLine (new double [] {i,diff [i]}, new double [] {i+1,diff [i+1]});
      }

      fil = new double [w1*h1];
      if (!moAvSub) {
        for (int i=0; i<h1; i++)
          for (int j=0; j<w1; j++)
            fil [j+i*w1] = (image [j+i*w1]+off)/rate [j]-off;
      } else {
        for (int i=0; i<h1; i++)
          for (int j=0; j<w1; j++)
            fil [j+i*w1] = image [j+i*w1]-diff [j];
      }
    }
    
    if (displ) {
      double [] dif = new double [w1*h1];
      for (int i=0; i<w1*h1; i++) dif [i] = (image [i]-fil [i]);
      xDisplay.DispIma (w1, h1, dif, "difference image", false, 2);
      xDisplay.DispIma (w1, h1, fil, "filtered image", false, 2);
    }

    return fil;
  }

  /**
   * Removes artefacts by wavelet filtering. 
   * The image can contain one or three color bands
   * (rgb, for red, green and blue, e.g.).<br>
   */
  public static int [] waveletFilt (int w1, int h1, int [] imageBW, int bits, int bands, String waveletType, int [] decIds, double filterHeight, char type, String wavBorder, int h, char displ, boolean disp) {
    // Convenience overload that shows no wavelet plots (plotWav 0).
    return waveletFilt (w1, h1, imageBW, bits, bands, waveletType, decIds, filterHeight, type, wavBorder, h, displ, disp, 0);
  }

  /**
   * Removes artefacts by wavelet filtering. 
   * The image can contain one or three color bands
   * (rgb, for red, green and blue, e.g.).<br>
   */
  public static int [] waveletFilt (int w1, int h1, int [] imageBW, int bits, int bands, String waveletType, int [] decIds, double filterHeight, char type, String wavBorder, int h, char displ, boolean disp, int plotWav) {
    // For each band, copies it, wavelet-filters it once or twice depending on h, bounds all bands
    // with normalConstr and repacks them.
    double[][] imaBW = xStripes.extractBands (imageBW, bands);
    int i;
    
    double [][] imgFil = new double [bands][];
    for (i=0; i<bands; i++) {
      imgFil [i] = new double [w1*h1];
      System.arraycopy (imaBW [i], 0, imgFil [i], 0, w1*h1);

      // With h == 2 the row pass runs first and the column pass works on its output.
      if (h == 0 || h == 2) imgFil [i] = waveletFilt (w1, h1, imgFil [i], waveletType, decIds, filterHeight, type, wavBorder, true, disp, plotWav);
      if (h == 1 || h == 2) imgFil [i] = waveletFilt (w1, h1, imgFil [i], waveletType, decIds, filterHeight, type, wavBorder, false, disp, plotWav);
    }
    
    imgFil = xStripes.normalConstr (imgFil, bits, bands, displ);

    int [] imaRGB = xStripes.recombineBands (imgFil, bands);
    return imaRGB;
  }

  /**
   * Removes artefacts by wavelet filtering of a single band image.<br>
   */
  public static double [] waveletFilt (int w1, int h1, double [] image, String waveletType, int [] decIds, double filterHeight, char type, String wavBorder, boolean h, boolean displ) {
    // Convenience overload without wavelet plots.
    return waveletFilt (w1, h1, image, waveletType, decIds, filterHeight, type, wavBorder, h, displ, 0);
  }

  /**
   * Removes artefacts by wavelet filtering of a single band image.<br>
   */
  public static double [] waveletFilt (int w1, int h1, double [] image, String waveletType, int [] decIds, double filterHeight, char type, String wavBorder, boolean h, boolean displ, int plotWav) {
    // Pads the image to even size, decomposes it with the stationary wavelet transform, edits one
    // detail orientation of the chosen levels according to type, reconstructs, and crops back to
    // w1 x h1; plots are optional.
    double [] fil = null;
    if (displ)
      xDisplay.DispIma (w1, h1, image, "original image", false, 2);
    
    xWavelets2D wavelet = null;
    // pad the image to even width and height:
    int w = w1;
    int h1_ = h1;
    // Odd sizes grow by one, and the extra row or column stays zero; e.g. 101x50 becomes 102x50.
    if (w1%2 > 0) w++;
    if (h1%2 > 0) h1_++;
    double [] img1 = new double [w*h1_];
    for (int i=0; i<h1; i++)
      for (int j=0; j<w1; j++)
        img1 [j+i*w] = image [j+i*w1];

    // decIds must hold at least one entry; e.g. {0,1,2,3} gives scale 3, so sdwt2 is asked for 4
    // levels.
    int scale = decIds [0];
    for (int i=0; i<decIds.length; i++) // for our new Wavelets _routines_, we need:
      scale = decIds [i] > scale ? decIds [i] : scale; // scale = max {decIds}+1

    // own Wavelet routines:
    wavelet = new xWavelets2D (waveletType);
    wavelet.setWavMethod (wavBorder);
    wavelet.setNumDec (0);
    wavelet.sdwt2 (new xArr2D (w,h1_,img1), scale+1);
    // dec is indexed [level][component]; ids in decIds at or beyond dec.length are skipped below.
    xArr2D [][] dec = wavelet.getWavDecoms();

    // Component 1 is edited when h is true (row filtering) and component 2 otherwise.
    int decId = 2;
    if (h) decId = 1;
  
    // decD holds clone() results, so replacing .dat on decD entries for display leaves dec's
    // objects, which feed the coefficient edit, untouched.
    if (plotWav > 0 || DEBUG > 0) {
      xArr2D [][] decF = dec;

      xArr2D [][] decD = new xArr2D [dec.length][];
      for (int i=0; i<dec.length; i++) {
        decD [i] = new xArr2D [dec [i].length];
        for (int k=0; k<dec [i].length; k++)
          if (dec [i][k] != null) decD [i][k] = (xArr2D)dec [i][k].clone();
      }

      // Even plotWav values (including 0 when DEBUG > 0), or DEBUG > 1, show Fourier magnitudes of
      // the selected levels instead of raw coefficients.
      if ((plotWav%2) == 0 || DEBUG > 1) {
        // wavelets in Fourier space (only the help of FFT):
        // (for checking result of wavelet filtering)
        for (int cId=0; cId<decIds.length; cId++) {
          if (decIds [cId] < decD.length) {
            int wid = decD [decIds [cId]][decId].mx;
            int hig = decD [decIds [cId]][decId].my;
            // FFT sizes are the next power of two, at least 2; e.g. 100 becomes 128.
            int fftWid = 2;
            while (fftWid < wid) fftWid *= 2;
            int fftHig = 2;
            while (fftHig < hig) fftHig *= 2;
            xPolyfit2D poly = new xPolyfit2D (5, 5, false);
            double [] minmax = xMinMax.minmax (decD [decIds [cId]][decId].dat);
    
            // Resamples onto the power-of-two grid with a degree-5 polynomial fit, then clips to
            // the original min and max to cap any overshoot.
            img1 = xTransformFunc.resample (wid, hig, decD [decIds [cId]][decId].dat, fftWid, fftHig, poly);
            for (int i=0; i<img1.length; i++) {
              if (img1 [i] < minmax [0]) img1 [i] = minmax [0];
              if (img1 [i] > minmax [1]) img1 [i] = minmax [1];
            }
            // F[0] is the real part, F[1] an all-zero imaginary part.
            double [][] F = {img1,new double [fftWid*fftHig]};
            F = xFFT.fft_2d (F, fftWid, fftHig);
            F = xFFT.fftRearrange (fftWid, fftHig, F);
            F [0] = xTransformFunc.resample (fftWid, fftHig, F [0], wid, hig, poly);
            F [1] = xTransformFunc.resample (fftWid, fftHig, F [1], wid, hig, poly);
     
            double [] dat = new double [wid*hig];
            // Magnitude sqrt(re^2+im^2), after resampling back to the level's own size.
            for (int i=0; i<dat.length; i++)
              dat [i] = Math.sqrt (F [0][i]*F [0][i]+F [1][i]*F [1][i]);
    
            decD [decIds [cId]][decId].dat = dat;
          }
        }
      }
      double [] waveIm = xWavelets2D.waveImage (w1, h1, decD, 65535.);
      
      // plotWav 3 or 4 also writes the image into the working directory; the window is shown
      // whenever this block runs.
      if (plotWav > 2) {
        xImageVolIO.writeIma ("xWaveletsOri.tif", waveIm, w1, h1);
      }
      xDisplay.DispIma (w1, h1, waveIm, "wavelets original", false, 2);
    }

    // modify wavelet coefficients in order to eliminate artefacts: 
    switch (type) {
      // Subtracts each row's mean (h) or each column's mean from the selected levels; e.g. a row
      // 2, 4, 6 with mean 4 becomes -2, 0, 2.
      case 'a':
        for (int i=0; i<decIds.length; i++) {
          if (decIds [i] < dec.length) {
            int ii = decIds [i];
            int wid = dec [ii][decId].mx;
            int hig = dec [ii][decId].my;
            if (h) {
              for (int j=0; j<hig; j++) {
                double av = 0.;
                for (int k=0; k<wid; k++)
                  av += dec [ii][decId].dat [k+j*wid];
                av /= wid;
                for (int k=0; k<wid; k++)
                  dec [ii][decId].dat [k+j*wid] -= av;
              }
            } else {
              for (int j=0; j<wid; j++) {
                double av = 0.;
                for (int k=0; k<hig; k++)
                  av += dec [ii][decId].dat [j+k*wid];
                av /= hig;
                for (int k=0; k<hig; k++)
                  dec [ii][decId].dat [j+k*wid] -= av;
              }
            }
          }
        }
        break;
      // High-pass filters each row (h) or column of the selected levels with a Gaussian weight in
      // the frequency domain.
      case 'f':
        for (int i=0; i<decIds.length; i++) {
          if (decIds [i] < dec.length) {
            int ii = decIds [i];
            int wid = dec [ii][decId].mx;
            int hig = dec [ii][decId].my;
            // apply Fourier transformation on each line (or on each column): 
            if (h) {
              // E.g. wid 5 gives fftWid 8; F holds the row followed by its first three values
              // mirrored (line[4], line[3], line[2]), so the buffer continues the row instead of
              // padding it with zeros.
              int fftWid = 2;
              while (fftWid < wid) fftWid *= 2;
              for (int j=0; j<hig; j++) {
                double [][] F = new double [2][fftWid];
                for (int k=0; k<wid; k++) {
                  F [0][k] = dec [ii][decId].dat [k+j*wid];
                  if (k+wid < fftWid)
                    F [0][k+wid] = dec [ii][decId].dat [wid-1-k+j*wid];
                }
                F = xFFT.fft_1d (F);
                // The DC bin is removed completely, so every row ends with zero mean.
                F [0][0] = 0.; F [1][0] = 0.;
                // Bins k and fftWid-k from 1 to fftWid/2-2 are scaled by
                // 1-exp(-k^2/(2*filterHeight^2)); e.g. filterHeight 1.5 gives 0.20 at k=1 and
                // about 0.86 at k=3, while higher bins stay nearly unchanged.
                for (int k=1; k<fftWid/2-1; k++) {
                  double force = 1.-Math.exp (-k*k/(2.*filterHeight*filterHeight));
                  F [0][+k] *= force;
                  F [1][+k] *= force;
                  F [0][fftWid-k] *= force;
                  F [1][fftWid-k] *= force;
                }
                // Only the real part of the first wid samples is written back; the mirrored tail
                // is dropped.
                F = xFFT.ifft_1d (F);
                for (int k=0; k<wid; k++) 
                  dec [ii][decId].dat [k+j*wid] = F [0][k];
              }
            } else {
              // Column branch: the same mirroring and damping, here for bins 1 to fftHig/2-1.
              int fftHig = 2;
              while (fftHig < hig) fftHig *= 2;
              for (int j=0; j<wid; j++) {
                double [][] F = new double [2][fftHig];
                for (int k=0; k<hig; k++) {
                  F [0][k] = dec [ii][decId].dat [j+k*wid];
                  if (k+hig < fftHig)
                    F [0][k+hig] = dec [ii][decId].dat [j+(hig-1-k)*wid];
                }
                F = xFFT.fft_1d (F);
                F [0][0] = 0.; F [1][0] = 0.;
                for (int k=1; k<fftHig/2; k++) {
                  double force = 1.-Math.exp (-k*k/(2.*filterHeight*filterHeight));
                  F [0][+k] *= force;
                  F [1][+k] *= force;
                  F [0][fftHig-k] *= force;
                  F [1][fftHig-k] *= force;
                }
                F = xFFT.ifft_1d (F);
                for (int k=0; k<hig; k++)
                  dec [ii][decId].dat [j+k*wid] = F [0][k];
              }
            }
          }
        }
        break;
      // Replaces the selected levels with zero arrays of the same length; execution then falls
      // into the empty default, and any other type leaves the coefficients unchanged.
      case 'z':
        for (int i=0; i<decIds.length; i++) {
          if (decIds [i] < dec.length)
            dec [decIds [i]][decId].dat = new double [dec [decIds [i]][decId].dat.length];
        }
      default:
    }
    
    // use possibly modified wavelet coefficients for reconstructing image: 
    if (plotWav > 0 || DEBUG > 0) {
      xArr2D [][] decF = dec;

      xArr2D [][] decD = new xArr2D [dec.length][];
      for (int i=0; i<dec.length; i++) {
        decD [i] = new xArr2D [dec [i].length];
        for (int k=0; k<dec [i].length; k++)
          if (dec [i][k] != null) decD [i][k] = (xArr2D)dec [i][k].clone();
      }

      if ((plotWav%2) == 0 || DEBUG > 1) {
        // wavelets in Fourier space:
        for (int cId=0; cId<decIds.length; cId++) {
          if (decIds [cId] < decD.length) {
            int wid = decD [decIds [cId]][decId].mx;
            int hig = decD [decIds [cId]][decId].my;
            int fftWid = 2;
            while (fftWid < wid) fftWid *= 2;
            int fftHig = 2;
            while (fftHig < hig) fftHig *= 2;
            xPolyfit2D poly = new xPolyfit2D (5, 5, false);
            double [] minmax = xMinMax.minmax (decD [decIds [cId]][decId].dat);

            img1 = xTransformFunc.resample (wid, hig, decD [decIds [cId]][decId].dat, fftWid, fftHig, poly);
            for (int i=0; i<img1.length; i++) {
              if (img1 [i] < minmax [0]) img1 [i] = minmax [0];
              if (img1 [i] > minmax [1]) img1 [i] = minmax [1];
            }
            double [][] F = {img1,new double [fftWid*fftHig]};
            F = xFFT.fft_2d (F, fftWid, fftHig);
            F = xFFT.fftRearrange (fftWid, fftHig, F);
            F [0] = xTransformFunc.resample (fftWid, fftHig, F [0], wid, hig, poly);
            F [1] = xTransformFunc.resample (fftWid, fftHig, F [1], wid, hig, poly);
 
            double [] dat = new double [wid*hig];
            for (int i=0; i<dat.length; i++)
              dat [i] = Math.sqrt (F [0][i]*F [0][i]+F [1][i]*F [1][i]);

            decD [decIds [cId]][decId].dat = dat;
          }
        }
      }
      double [] waveIm = xWavelets2D.waveImage (w1, h1, decD, 65535.);
      
      if (plotWav > 2) {
        xImageVolIO.writeIma ("xWaveletsNew.tif", waveIm, w1, h1);
      }
      xDisplay.DispIma (w1, h1, waveIm, "wavelets damped", false, 2);
    }
    // The reconstruction has the padded size w x h1_, so it is cropped below when padding was
    // added.
    fil = wavelet.sidwt2 ().dat;
  
    if (w1 != w || h1 != h1_) {
      img1 = new double [w1*h1];
      // Copies with the padded stride w into a w1-stride array, dropping the zero row or column.
      for (int i=0; i<h1; i++)
        for (int j=0; j<w1; j++)
          img1 [j+i*w1] = fil [j+i*w];
      fil = img1;
    }
    
    if (displ) {
      if (displ) xDisplay.DispIma (w1, h1, fil, "filtered image", false, 2);
      double [] dif = new double [w1*h1];
      // Only positive differences are kept, i.e. the intensity that was removed.
      for (int i=0; i<w1*h1; i++) {
        dif [i] = (image [i]-fil [i]);
        if (dif [i] < 0.) dif [i] = 0.;
      }
      if (displ) xDisplay.DispIma (w1, h1, dif, "difference image", false, 2);
    }

    return fil;
  }

  /**
   * Energy plot for color images. <br>
   */
  public static double [] plotEnergy (int [] imaOriginal, int [] imaFiltered, boolean display, boolean col) {
    // Unpacks both images into 0..255 channels, computes the three energies per channel, and sums
    // them across channels.
    if (col) {
      int [] red = new int [imaOriginal.length];
      int [] gre = new int [imaOriginal.length];
      int [] blu = new int [imaOriginal.length];
      int [] redRec = new int [imaOriginal.length];
      int [] greRec = new int [imaOriginal.length];
      int [] bluRec = new int [imaOriginal.length];
      for (int i=0; i<imaOriginal.length; i++) {
        Color oriCol = new Color (imaOriginal [i]);
        red [i] = oriCol.getRed();
        gre [i] = oriCol.getGreen();
        blu [i] = oriCol.getBlue();
        Color recCol = new Color (imaFiltered [i]);
        redRec [i] = recCol.getRed();
        greRec [i] = recCol.getGreen();
        bluRec [i] = recCol.getBlue();
      }
      double [] energyR = plotEnergy (red, redRec, false);
      double [] energyG = plotEnergy (gre, greRec, false);
      double [] energyB = plotEnergy (blu, bluRec, false);
      double [] energy = new double [energyR.length];
      for (int i=0; i<energy.length; i++)
        energy [i] = energyR [i]+energyG [i]+energyB [i];
      if (display) {
        System.out.println ("Energy of original image:     "+energy [0]);
        System.out.println ("Energy of filtered image:     "+energy [1]);
        System.out.println ("Energy of differential image: "+energy [2]);
        // The percentage is the difference energy relative to the original energy.
        System.out.println ("Percentual energy change [%]: "+(100.*energy [2]/energy [0]));
      }
      return energy;
    } else {
      // With col false the packed ints are treated directly as grey values.
      return plotEnergy (imaOriginal, imaFiltered, display);
    }
  }

  /**
   * Energy plot for B/W images. <br>
   */
  public static double [] plotEnergy (int [] imaOriginal, int [] imaFiltered, boolean display) {
    // Returns the mean squares of the original, the filtered image and their difference, in that
    // order; e.g. original {3,4} and filtered {3,2} give 12.5, 6.5 and 2, a change of 16%. Empty
    // arrays give NaN from 0/0.
    double [] imaDifferential = new double [imaOriginal.length];
    for (int i=0; i<imaOriginal.length; i++) imaDifferential [i] = (imaOriginal [i]-imaFiltered [i]);

    double energyOriginal = 0., energyDifferential = 0.;
    for (int i=0; i<imaOriginal.length; i++) energyOriginal += Math.pow (imaOriginal [i],2);
    energyOriginal /= imaOriginal.length;
    double energyFiltered = 0.;
    for (int i=0; i<imaOriginal.length; i++) energyFiltered += Math.pow (imaFiltered [i],2);
    energyFiltered /= imaOriginal.length;
    for (int i=0; i<imaOriginal.length; i++) energyDifferential += Math.pow (imaDifferential [i],2);
    energyDifferential /= imaOriginal.length;

    if (display) {
      System.out.println ("Energy of original image:     "+energyOriginal);
      System.out.println ("Energy of filtered image:     "+energyFiltered);
      System.out.println ("Energy of differential image: "+energyDifferential);
      System.out.println ("Percentual energy change [%]: "+(100.*energyDifferential/energyOriginal));
    }
    
    double [] energies = new double [] {energyOriginal, energyFiltered, energyDifferential};

    return energies;
  }

  /**
   * Energy plot for B/W images. <br>
   */
  public static double [] plotEnergy (float [] imaOriginal, float [] imaFiltered, boolean display) {
    double [] imaDifferential = new double [imaOriginal.length];
    // The difference is taken in float and then widened to double.
    for (int i=0; i<imaOriginal.length; i++) imaDifferential [i] = (imaOriginal [i]-imaFiltered [i]);

    double energyOriginal = 0., energyDifferential = 0.;
    for (int i=0; i<imaOriginal.length; i++) energyOriginal += Math.pow (imaOriginal [i],2);
    energyOriginal /= imaOriginal.length;
    double energyFiltered = 0.;
    for (int i=0; i<imaOriginal.length; i++) energyFiltered += Math.pow (imaFiltered [i],2);
    energyFiltered /= imaOriginal.length;
    for (int i=0; i<imaOriginal.length; i++) energyDifferential += Math.pow (imaDifferential [i],2);
    energyDifferential /= imaOriginal.length;

    if (display) {
      System.out.println ("Energy of original image:     "+energyOriginal);
      System.out.println ("Energy of filtered image:     "+energyFiltered);
      System.out.println ("Energy of differential image: "+energyDifferential);
      System.out.println ("Percentual energy change [%]: "+(100.*energyDifferential/energyOriginal));
    }
    
    double [] energies = new double [] {energyOriginal, energyFiltered, energyDifferential};

    return energies;
  }

  /**
   * Energy plot for B/W images. <br>
   */
  public static double [] plotEnergy (double [] imaOriginal, double [] imaFiltered, boolean display) {
    // Double version of the same mean-square energies.
    double [] imaDifferential = new double [imaOriginal.length];
    for (int i=0; i<imaOriginal.length; i++) imaDifferential [i] = (imaOriginal [i]-imaFiltered [i]);

    double energyOriginal = 0., energyDifferential = 0.;
    for (int i=0; i<imaOriginal.length; i++) energyOriginal += Math.pow (imaOriginal [i],2);
    energyOriginal /= imaOriginal.length;
    double energyFiltered = 0.;
    for (int i=0; i<imaOriginal.length; i++) energyFiltered += Math.pow (imaFiltered [i],2);
    energyFiltered /= imaOriginal.length;
    for (int i=0; i<imaOriginal.length; i++) energyDifferential += Math.pow (imaDifferential [i],2);
    energyDifferential /= imaOriginal.length;

    if (display) {
      System.out.println ("Energy of original image:     "+energyOriginal);
      System.out.println ("Energy of filtered image:     "+energyFiltered);
      System.out.println ("Energy of differential image: "+energyDifferential);
      System.out.println ("Percentual energy change [%]: "+(100.*energyDifferential/energyOriginal));
    }
    
    double [] energies = new double [] {energyOriginal, energyFiltered, energyDifferential};

    return energies;
  }

  /**
   * Recombines different color layers of an image.<br>
   */
  public static int [] recombineBands (double [][] imgFil, int bands) {
    // With 3 bands each value is truncated toward zero, clamped to 0..255 and packed by Color as
    // opaque RGB; e.g. 255.9 gives 255 and -0.5 gives 0. Otherwise band 0 is cast to int
    // unclamped. The length comes from band 0.
    int [] imaRGB = new int [imgFil [0].length];
    if (bands == 3) {
      for (int i=0; i<imgFil [0].length; i++) {
        int red = (int)imgFil [0][i];
        int green = (int)imgFil [1][i];
        int blue = (int)imgFil [2][i];
        red = (red >= 0 ? red : 0);
        red = (red <= 255 ? red : 255);
        green = (green >= 0 ? green : 0);
        green = (green <= 255 ? green : 255);
        blue = (blue >= 0 ? blue : 0);
        blue = (blue <= 255 ? blue : 255);
        imaRGB [i] = new Color (red, green, blue).getRGB ();
      }
    } else {
      for (int i=0; i<imgFil [0].length; i++) {
        imaRGB [i] = (int)imgFil [0][i];
      }
    }
    return imaRGB;
  }

  /**
   * Extracts the color bands from a 2D image array.<br>
   */
  public static double [][] extractBands (int [] ima, int bands) {
    // With 3 bands, packed pixels are unpacked through Color, ignoring alpha; any other band count
    // fills only band 0 with the raw ints and leaves the other bands zero.
    double [][] imaBands = new double [bands][ima.length];
    if (bands == 3) {
      for (int i=0; i<ima.length; i++) {
        Color pix = new Color (ima [i]);
        imaBands [0][i] = pix.getRed();
        imaBands [1][i] = pix.getGreen();
        imaBands [2][i] = pix.getBlue();
      }
    } else {
      for (int i=0; i<ima.length; i++) {
        imaBands [0][i] = ima [i];
      }
    }
    return imaBands;
  }

  /**
   * Normal constraint for images. All color layers are either rescaled
   * together to the range given by the bit depth ('n') or clipped to
   * that range ('c').<br>
   */
  public static double[][] normalConstr (double[][] image, int bits, int bands, char displ) {
    // ma is the largest value for the bit depth, e.g. 255 for 8 bits; the arrays are changed in
    // place and returned.
    double ma = Math.pow (2., bits)-1;
    int i,j;

    // One min and max across all bands keeps their relative balance; e.g. min -10 and max 300 map
    // 145 to 255*155/310 = 127.5.
    if (displ == 'n') {
      // normal constraint:
      double max = image [0][0];
      double min = image [0][0];
      for (i=0; i<bands; i++)
        for (j=0; j<image [i].length; j++) {
          min = image [i][j] < min ? image [i][j] : min;
          max = image [i][j] > max ? image [i][j] : max;
        }
      for (i=0; i<bands; i++)
        for (j=0; j<image [i].length; j++)
          image [i][j] = ma*(image [i][j]-min)/(max-min);
    } else if (displ == 'c') {
      // clipping:
      for (i=0; i<bands; i++) {
        for (j=0; j<image [i].length; j++) {
          image [i][j] = image [i][j] > 0. ? image [i][j] : 0.;
          image [i][j] = image [i][j] < ma ? image [i][j] : ma;
        }
      }
    }
    
    return image;
  }
}
