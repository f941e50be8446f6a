/*
 * Reads grey-value images from a folder and computes one global threshold for each image, or one
 * for a whole volume, using either Otsu's between-class variance or Ridler's iterative mean split.
 * It then writes or displays the binary result. main parses the options through xArgs, lists the
 * input files and the optional mask files, and takes one of two paths: a volume path that reads
 * every slice as one 3D array and thresholds it once, or a loop that thresholds each file as a 2D
 * image. Both paths pass the pixel array and an optional boolean mask of the same length to
 * calcThresOtsu or calcThresRidler. Each masked pixel at or above the returned value is then set
 * to 0xff, and every other pixel is left at 0.
 */
package xjava.filter;

import java.io.File;
import java.io.PrintStream;
import java.util.Calendar;

import xjava.display.xDisplay;
import xjava.file.xFile;
import xjava.file.xImageVolIO;
import xjava.utilities.xArgs;
import xjava.utilities.xList;
import xjava.utilities.xTimer;

/**
 * This program can access a folder of 2D images and provide thresholding
 * by using the method of Otsu or by Ridler.
 * A folder of mask images can be declared to restrict the thresholding
 * calculation to the masked areas only.
 * The thresholded images are written if an output folder is declared.
 */
public class xOtsu {
    // default system print stream
    public static PrintStream ps = System.out;

    public static void main( String argv[] ) {
	// file names, paths
	String inputPath = null;
	String outputPath = null;
	String preamble = "x";
	String maskPath = null;
      	// Option parameters AND THEIR INITIALIZATION
      	String thresholdType = "o";
	boolean is3D = false;
	boolean display = false;
      	boolean verbose = false;
	// default call, if there are no arguments
      	if (argv.length == 0) {
	    argv = new String[] { "-u" };
      	}
        // get arguments
      	Object result[] = xArgs.getArgs(argv, "xjava.filter.xOtsu",
      		"This program provides thresholding of 2D images by using the method of Otsu or by Ridler.",
      		new xArgs()
      		.put("-i  <inputPath>", 's', "Input image.  (Default: '" + inputPath + "')")
      		.put("-o  <outPath>", 's', "Path for output image.  (Default: '" + outputPath + "')")
      		.put("-p  <preamble>", 's', "Preamble for the output image name.  (Default: '" + preamble + "')")
      		.put("-m  <maskPath>", 's', "Path for mask image " +
      			"(folder, or file name if multiple image mode is selected): " +
      			"if a mask image is defined, the " +
      			"thresholding is applied to the masked regions only." +
      			"  (Default: '" + maskPath + "')"
      		)
      		.put("-t  <thresholdType>", 's', "Thresholding type ('o' for Otsu, 'r' for Ridler)." +
      			"  (Default: '" + thresholdType + "')")
      		.put("-s", 'b', "Evaluation of 3D volume (instead of slice-wise)?  (Default: '" + is3D + "')")
      		.put("-d", 'b', "Display images?  (Default: '" + display + "')")
      		.put("-v", 'b', "Verbose?  (Default: '" + verbose + "')")
      		);
      	// define the index for the sequence of arguments
      	int iArg = 0;
      	// Each result slot follows the order of the put calls above, and iArg++ advances before
      	// the read, so result[iArg-1] is the slot just tested. A boolean flag's slot is non-null
      	// only when the flag is given, which flips its false default to true.
      	if (result[iArg++] != null) inputPath = (String)result[iArg-1];
      	if (result[iArg++] != null) outputPath = (String)result[iArg-1];
      	if (result[iArg++] != null) preamble = (String)result[iArg-1];
      	if (result[iArg++] != null) maskPath = ((String)result[iArg-1]).replace('\\', '/');
      	if (result[iArg++] != null) thresholdType = (String)result[iArg-1];
      	if (result[iArg++] != null) is3D = !is3D;
      	if (result[iArg++] != null) display = !display;
      	if (result[iArg++] != null) verbose = !verbose;

	String call = "java xjava.filter.xOtsu";
	if (verbose) {
	    for (int i=0; i<argv.length; i++) {
		call += " " + argv[i];
	    }
	    ps.println("Call: " + call);
	}
	if (verbose) {
	    ps.println("Path to input image:   " + inputPath);
	    ps.println("Path to mask image:    " + maskPath);
	    ps.println("Path for output image: " + outputPath);
	    ps.println("Preamble:              " + preamble);
	    ps.println("Thresholding type:     " + thresholdType);
	    ps.println("3D processing:         " + is3D);
	    ps.println("Display images:        " + display);
	    ps.println("Verbose:               " + verbose);
	}

	boolean recursive = false;
	// Input and mask folders are listed non-recursively with the same file filter, and masks are
	// later paired with images by their position in these lists.
	String[] imageFiles = xList.listFiles(inputPath, new xImageFileFilter_Otsu(), recursive);
	String[] maskFiles = null;
	if (maskPath != null) {
	    maskFiles = xList.listFiles(maskPath, new xImageFileFilter_Otsu(), recursive);
	}
	long t0 = System.currentTimeMillis();
	if (verbose) ps.println("Start at " + Calendar.getInstance().getTime());
	//------------------------------------------------------------------------------------------
	if (imageFiles.length > 1  &&  is3D) {
	    if (verbose) {
		ps.println();
		ps.println("get image volume...");
	    }
	    if (inputPath == null) return;  // by error
	    String imagePath = inputPath.replace('\\', '/');
	    //read volume
	    Object[] volObj = xImageVolIO.readVol(imagePath, 'i', false);
	    // readVol returns the three sizes in slots 0 to 2 and the pixels in slot 3. A result of
	    // ten or more slots also carries voxel spacing in slots 4 to 6 and bit depth and band
	    // count in slots 10 and 11, while a shorter result has these two in slots 7 and 8.
	    int mx = ((Integer)volObj[0]).intValue();
	    int my = ((Integer)volObj[1]).intValue();
	    int mz = ((Integer)volObj[2]).intValue();
	    int[] pixels = (int[])volObj[3];
	    double dx = 1.0;
	    double dy = 1.0;
	    double dz = 1.0;
	    int numBits = 8;
	    int numBands = 1;
	    if (volObj.length >= 10) {
		dx = ((Double)volObj[4]).doubleValue();
		dy = ((Double)volObj[5]).doubleValue();
		dz = ((Double)volObj[6]).doubleValue();
		numBits = ((Integer)volObj[10]).intValue();
		numBands = ((Integer)volObj[11]).intValue();
	    } else {
		numBits = ((Integer)volObj[7]).intValue();
		numBands = ((Integer)volObj[8]).intValue();
	    }
	    if (verbose) {
		ps.println("Image volume: " + imagePath);
		ps.println("mx, my, mz: (" + mx + ", " + my + ", " + mz + ")");
		ps.println("numBits, numBands: (" + numBits + ", " + numBands + ")");
	    }
	    if (display) {
		xDisplay.DispVol(mx, my, 1024, 1024,
			2, pixels, "original volume", true, 2);
	    }

	    boolean[] mask = null;
	    if (maskPath != null) {
		if (verbose) ps.println("get mask...");
		Object[] maskVolObj = xImageVolIO.readMskVol(maskPath,
			128, Integer.MAX_VALUE);
		int mmx = ((Integer)maskVolObj[0]).intValue();
		int mmy = ((Integer)maskVolObj[1]).intValue();
		int mmz = ((Integer)maskVolObj[2]).intValue();
		mask = (boolean[])maskVolObj[3];
		// The mask volume must match the image in all three sizes; otherwise main returns before
		// anything is thresholded or written.
		if (mmx != mx  ||  mmy != my  ||  mmz != mz) {
		    ps.println("******** mask size (" + mmx + ", " + mmy + ", " + mmz + ")"
			+ " does not match image size (" + mx + ", " + my + ", " + mz + ")" + " ********");
		    return;
		}
	    }

	    //get threshold
	    int threshold = 0;
	    // Any type other than o or r (case-insensitive) leaves the threshold at 0, so every masked
	    // pixel with a non-negative value becomes 0xff.
	    if (thresholdType.toLowerCase().equals("o")) {
		if (verbose) ps.println("Otsu threshold determination...");
		threshold = calcThresOtsu(pixels, mask);
	    } else if (thresholdType.toLowerCase().equals("r")) {
		if (verbose) ps.println("Ridler threshold determination...");
		threshold = calcThresRidler(pixels, mask);
	    }
	    //thresholding
	    if (verbose) ps.println("thresholding...");
	    // binary starts as all zeros, so pixels outside the mask stay background whatever their
	    // value.
	    int[] binary = new int[pixels.length];
	    for (int i=0; i<pixels.length; i++) {
		if (mask == null || mask[i]) {
		    if (pixels[i] >= threshold) binary[i] = 0xff;   // object grey value
		}
	    }
	    //eventually show result
	    if (verbose) {
		if (thresholdType.toLowerCase().equals("o")) {
		    ps.println("Otsu threshold: " + threshold);
		} else if (thresholdType.toLowerCase().equals("r")) {
		    ps.println("Ridler threshold: " + threshold);
		}
	    }
	    //write image, if outputPath != null
	    if (outputPath != null) {
		String path = outputPath.replace('\\', '/');
		if (verbose) ps.println("write image volume to " + path);
		xFile.mkdir(path);
		xImageVolIO.writeVol(path, preamble, false,
			binary, new int[]{mx, my, mz}, new double[]{dx, dy, dz});
	    }
	    //display image
	    if (display) {
		xDisplay.DispVol(mx, my, 1024, 1024,
		    2, binary, "thresholded volume", true, 2);
	    }

	} else {
	    //------------------------------------------------------------------------------------------
	    for (int ii=0; ii < imageFiles.length; ii++) {
		String imagePath = imageFiles[ii];
		if (verbose) {
		    ps.println();
		    ps.println("get image...");
		}
		// Returning here ends main, so files after a null entry are not processed.
		if (imagePath == null) return;  // by error
		imagePath = imagePath.replace('\\', '/');
		//read image
		int[][] imageResult = xImageVolIO.readIma(imagePath);
		int[] pixels = imageResult[0];
		int mx = imageResult[1][0];
		int my = imageResult[1][1];
		int numBits = imageResult[2][0];
		int numBands = imageResult[2][1];
	  	if (imagePath != null) imagePath = imagePath.replace('\\', '/');
	  	if (outputPath != null) outputPath = outputPath.replace('\\', '/');
	  	if (verbose) {
	  	    ps.println("Image: " + imagePath);
	  	    ps.println("mx, my: (" + mx + ", " + my + ")");
	  	    ps.println("numBits, numBands: (" + numBits + ", " + numBands + ")");
	  	}
	  	if (display) {
	  	    xDisplay.DispIma(mx, my, pixels, "original image", true, 2);
	  	}

		boolean[] mask = null;
		if (maskFiles != null) {
		    if (verbose) ps.println("get mask...");
		    // When there are fewer masks than images, the last mask is reused for all remaining
		    // images; with 2 masks and 5 images, for example, images 1 to 4 (zero-based) all use
		    // mask 1.
		    Object[] maskImageObj = xImageVolIO.readMsk(maskFiles[ii<maskFiles.length ? ii : maskFiles.length-1]);
		    mask = (boolean[])maskImageObj[0];
		    int[] size = (int[])maskImageObj[1];
		    int mmx = size[0];
		    int mmy = size[1];
		    // A size mismatch ends the whole run, so images not yet processed are skipped as well.
		    if (mmx != mx  ||  mmy != my) {
			ps.println("******** mask size (" + mmx + ", " + mmy + ")"
			    + " does not match image size (" + mx + ", " + my + ")" + " ********");
			return;
		    }
		}
		//get threshold
		int threshold = 0;
		if (thresholdType.toLowerCase().equals("o")) {
		    if (verbose) ps.println("Otsu threshold determination...");
		    threshold = calcThresOtsu(pixels, mask);
		} else if (thresholdType.toLowerCase().equals("r")) {
		    if (verbose) ps.println("Ridler threshold determination...");
		    threshold = calcThresRidler(pixels, mask);
		}
		//thresholding
		if (verbose) ps.println("thresholding...");
		int[] binary = new int[pixels.length];
		for (int i=0; i<pixels.length; i++) {
		    if (mask == null || mask[i]) {
			if (pixels[i] >= threshold) binary[i] = 0xff;   // object grey value
		    }
		}
		//eventually show result
		if (verbose) {
		    if (thresholdType.toLowerCase().equals("o")) {
			ps.println("Otsu threshold: " + threshold);
		    } else if (thresholdType.toLowerCase().equals("r")) {
			ps.println("Ridler threshold: " + threshold);
		    }
		}
		//write image, if outputPath != null
		if (outputPath != null) {
		    // The output name is the preamble followed by the input file name, so preamble x and
		    // input a/b/img give outputPath/ximg. If outputPath is not an existing directory when
		    // this is checked, it is used as the full file path instead.
		    String fileStr = imagePath;
		    if (imagePath.indexOf('/') >= 0) {
			fileStr = imagePath.substring(imagePath.lastIndexOf('/') + 1);
		    }
		    String pathStr = outputPath + "/" + preamble + fileStr;
		    if (!(new File(outputPath)).isDirectory()) pathStr = outputPath;
		    outputPath = outputPath.replace('\\', '/');
		    if (verbose) ps.println("write image to " + outputPath);
		    xFile.mkdir(outputPath);
		    xImageVolIO.writeIma(pathStr, binary, mx, my);
		}
		//display image
		if (display) {
		    xDisplay.DispIma(mx, my, binary, "thresholded image", true, 2);
		}
	    }
	}

	if (verbose) ps.println("total processing time: " + xTimer.calcDHMS(System.currentTimeMillis()-t0));
    }

    /**
     * Finds the minimum, maximum and mean of the masked pixels (all pixels when mask is null) and
     * sorts the values into at most sqrt(pixels.length) bins. It then moves a split bin upward
     * from the first occupied inner bin until the split passes the midpoint of the mean bins on
     * either side, and maps that midpoint back to a grey value.
     */
    public static int calcThresRidler(int[] pixels, boolean[] mask) {
	int minim = Integer.MAX_VALUE;
	int maxim = Integer.MIN_VALUE;
	double mean = 0.0;
	int pts = 0;
	if (mask == null) {
	    for (int i=0; i<pixels.length; i++) {
		minim = (pixels[i] < minim) ? pixels[i] : minim;
		maxim = (pixels[i] > maxim) ? pixels[i] : maxim;
		mean += (double) pixels[i];
		pts++;
	    }
	    mean /= (double) pts;
	} else {
	    for (int i=0; i<pixels.length; i++) {
		if (mask[i]) {
		    minim = (pixels[i] < minim) ? pixels[i] : minim;
		    maxim = (pixels[i] > maxim) ? pixels[i] : maxim;
		    mean += (double) pixels[i];
		    pts++;
		}
	    }
	    mean /= (double) pts;
	}

	int ptsTot = pixels.length;
	int Nbin = maxim - minim + 1;
	// The bin count is capped at the square root of the full array length, whether or not a mask
	// is used; 10000 pixels spanning 10..250, for example, give 100 bins instead of 241.
	if (Math.sqrt(pixels.length) < Nbin) Nbin = (int)Math.sqrt(pixels.length);
	int histAmp[] = new int[Nbin];
	if (mask == null) {
	    for (int i=0; i<pixels.length; i++) {
		int ampl = pixels[i];
		// Values are spread linearly over the bins: with 100 bins and range 10..250, value 130
		// goes to round(99*120/240) = round(49.5) = bin 50. minim always lands in bin 0 and maxim
		// in the last bin.
		int bin_index = (int) Math.round((double)(histAmp.length - 1) * (double)(ampl - minim) / (double)(maxim - minim));
		histAmp[bin_index]++;
	    }
	} else {
	    int pts1 = 0;
	    for (int i=0; i<pixels.length; i++) {
		if (mask[i]) {
		    int ampl = pixels[i];
		    int bin_index = (int) Math.round((double)(histAmp.length - 1) * (double)(ampl - minim) / (double)(maxim - minim));
		    histAmp[bin_index]++;
		    pts1++;
		}
	    }
	}
	//remove zeros at the outer extent of the histogram
	int length = histAmp.length-1;
	// The end bins hold minim and maxim. Their counts are saved and zeroed so that the search for
	// ind1 and ind2 and the means below ignore them, and they are restored before either return.
	int start = histAmp[0];
	histAmp[0] = 0;
	int end = histAmp[length];
	histAmp[length] = 0;
	int ind1 = 0;
	while (histAmp[ind1] == 0 && ind1 < length) ind1++;
	int ind2 = length;
	while (histAmp[ind2] == 0 && ind2 > 0) ind2--;
	// When at most one inner bin is occupied, half the bin count is returned as it is, without the
	// grey-value mapping applied at the end.
	if (ind1 >= ind2) {   // the whole interval was zeros !!
	    histAmp[0] = start;
	    histAmp[length] = end;
	    return (histAmp.length/2);
	}
	//initial guess: first non-empty bin
	double t = (double) ind1;
	double ts;
	// Each pass splits the occupied bins into ind1..t and t+1..ind2, sets ts to the midpoint of
	// their count-weighted mean bins, and moves t up by one. The loop stops once t+1 exceeds ts or
	// t reaches ind2-1, so ts holds the last midpoint computed.
	do {
	    double mo = 0.0;
	    double mu = 0.0;
	    double tm = 0.0;
	    double tn = 0.0;
	    for (int i=ind1; i<=(int)t; i++) {
		mo += (double) i * (double) histAmp[i];
		mu += (double) histAmp[i];
	    }

	    for (int i=(int)t+1; i<=ind2; i++) {
		tm += (double) i * (double) histAmp[i];
		tn += (double) histAmp[i];
	    }

	    ts = (mo / mu + tm / tn)/2.0;
	    t++;
	} while (t+1 <= ts  &&  t < (double)(ind2-1));
	// Converts the bin position back to a grey value by inverting the binning above: bin 50 of 100
	// over 10..250 gives round(50*240/99 + 10) = round(131.2) = 131.
	ts = (double)(Math.round(ts * ((double)(maxim-minim)) / (double)(histAmp.length - 1) + (double) minim));
	histAmp[0] = start;
	histAmp[length] = end;
	return (int)ts;
    }

    /**
     * Builds a histogram with one bin per grey value over the masked pixels (all pixels when mask
     * is null). It then tries every split from minim to maxim-1 and keeps the one with the largest
     * between-class variance wB*wF*(mB-mF)^2.
     */
    public static int calcThresOtsu(int[] pixels, boolean[] mask) {
	int maxim = Integer.MIN_VALUE;
	int minim = Integer.MAX_VALUE;
	if (mask == null) {
	    for (int i=0; i<pixels.length; i++) {
		minim = pixels[i] < minim ? pixels[i] : minim;
		maxim = pixels[i] > maxim ? pixels[i] : maxim;
	    }
	} else {
	    for (int i=0; i<pixels.length; i++) {
		if (mask[i]) {
		    minim = pixels[i] < minim ? pixels[i] : minim;
		    maxim = pixels[i] > maxim ? pixels[i] : maxim;
		}
	    }
	}

	// pixelNumber must equal the number of pixels counted into the histogram, so it is recounted
	// below when a mask is used.
	int pixelNumber = pixels.length;
	int histSize = maxim - minim + 1;
	int histogram[] = new int[histSize];
	if (mask == null) {
	    for (int i=0; i<pixels.length; i++) {
		histogram[pixels[i] - minim]++;
	    }
	} else {
	    pixelNumber = 0;
	    for (int i=0; i<pixels.length; i++) {
		if (mask[i]) {
		    histogram[pixels[i] - minim]++;
		    pixelNumber++;
		}
	    }
	}

	float sum = 0.0f;
	// sum is the total grey value of all counted pixels, and the foreground mean is derived from
	// it by subtracting the running background total.
	for (int index = minim; index <= maxim; index++) sum += (float) (index * histogram[index - minim]);
	float sumBack = 0.0f;
	int weightBack = 0, weightForeground = 0;
	float meanBackground = 0.0f, meanForeground = 0.0f;
	float varianceMax = 0.0f;
	int threshold = 0;
	// The background is every value up to index, and maxim is excluded so the foreground range is
	// never empty. If all counted pixels share one value, the loop does not run and 0 is returned.
	for (int index = minim; index < maxim; index++) {
	    weightBack += histogram[index - minim];
	    if (weightBack == 0) continue;
	    weightForeground = pixelNumber - weightBack;
	    if (weightForeground == 0) break;
	    sumBack += (float) (index * histogram[index - minim]);

	    meanBackground = sumBack / weightBack;
	    meanForeground = (sum - sumBack) / weightForeground;

	    //Calculate Between Class Variance
	    float varianceBetween = (float) weightBack * (float) weightForeground * (meanBackground - meanForeground) * (meanBackground - meanForeground);

	    //Check if new maximum has been found
	    if (varianceBetween > varianceMax) {
		// Using strictly greater keeps the lowest split among equal maxima. For values
		// {0,0,10,10}, index 0 gives 2*2*(0-10)^2 = 400 and indices 1 to 9 repeat 400, so the
		// threshold stays at 1.
		varianceMax = varianceBetween;
		// The returned value is the first object grey value; the caller marks pixels >= threshold.
		threshold = index + 1;
	    }
	}
	return (threshold);
    }
}
