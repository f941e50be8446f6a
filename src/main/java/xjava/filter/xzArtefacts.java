package xjava.filter;

import java.awt.Color;
import java.util.Date;
import java.util.Random;

import xjava.display.xDisplay;
import xjava.file.xImageVolIO;
import xjava.utilities.xArgs;
import xjava.utilities.xInputArgs;
import xjava.utilities.xMinMax;

public class xzArtefacts {
public static void main(String args[]) {
	String inputPath = "E:/Data/someuser/Bilder/tif/lenna.tif";
	String outPath = "./";
	int minVal = 127;
	int maxVal = 255;
	int maxWidth = 20;
	int numHori = 20;
	int numVert = 20;
	String colors = "rgb";
	String filterType = "wf";
	int halfWidth = 5;
	double offset = 0.;
	double largeFilterSize = 1.e+8;
	double smallFilterSize = 1.;
	double tolerance = 1.;
	String waveletType = "db15";
	String decompIdsStr = "0:8";
	int[] decompIds = null;
	double filterWidth = 0.2;
	long seed = new Date().getTime();

	boolean constrict = false;
	int normalize = 0;
	
	// With no arguments, run with "-u" so that xArgs handles the call instead of falling through
	// to the defaults.
	if (args.length == 0)
		args = new String[] { "-u" };

	String info = "This program generates striping artefacts and removes them by using the Wavelet-FFT filter from 'xStripes'.";
	Object[] args2 = xArgs.getArgs(args, "xjava.filter.xzArtefacts",
		info, new xArgs()
		.put("-i  <inputImage>", 's', "Input image.  (Default: '"+inputPath+"')")
		.put("-o  <outPath>", 's', "Path for output image.  (Default: '"+outPath+"')")
		.put("-miv  <minval>", 'i', "Minimal value for stripe values.  (Default: '"+minVal+"')")
		.put("-mav  <maxval>", 'i', "Maximal value for stripe values.  (Default: '"+maxVal+"')")
		.put("-maw  <maxval>", 'i', "Maximal width for stripes.  (Default: '"+maxWidth+"')")
		.put("-nh  <anzHori>", 'i', "Number of horizontal stripes.  (Default: '"+numHori+"')")
		.put("-nv  <anzVert>", 'i', "Number of vertical stripes.  (Default: '"+numVert+"')")
		.put("-l  <stripCol>", 's', "Colors that will be processed for stripes generation (e.g \"rgb\" processes all 3 channels).  Only valid for color images.  (Default: '"+colors+"')")
		.put("-t  <filterType>", 's', "Type of stripes filter "
			+"('m': moving average, 'f': FFT filter, 'wz': wavelet filter by setting vertical decompositions to zero,"
			+" 'wa': wavelet filter by subtracting the average from each vertical line of the vertical decompositions,"
			+" 'wf': wavelet filter by removing the low frequency parts from each column of the vertical decompositions).  (Default: '"+filterType+"')")
		.put("-mh  <haltWidth>", 'i', "Half width for moving average filter.  (Default: '"+halfWidth+"')")
		.put("-mo  <offset>", 'd', "Offset for moving average filter.  (Default: '"+offset+"')")
		.put("-fl <size>", 'd', "Filter size for large filter for FFT filtering (Default: "+largeFilterSize+")")
		.put("-fs <size>", 'd', "Filter size for small filter for FFT filtering (Default: "+smallFilterSize+")")
		.put("-ft <tolerance>", 'd', "Remove stripes: tolerance in [%] for FFT filtering (Default: "+tolerance+")")
		.put("-wt  <waveletType>", 's', "Wavelet type "
			+"(haar, \n"
			+"db1, db2, db3, ..., db43, \n"
			+"dmey, \n"
			+"sym2, sym3, sym4, ..., sym35, \n"
			+"dsym4, dsym6, dsym8, ..., dsym16, \n"
			+"coif1, coif2, coif3, coif4, coif5, coif6, coif12, coif18, coif24, coif30, \n"
			+"dau4, dau6, dau8, ..., dau18, dau20, dau68, \n"
			+"bior1.1, bior1.3, bior1.5, bior2.2, bior2.4, bior2.6, bior2.8, \n"
			+"bior3.1, bior3.3, bior3.5, bior3.7, bior3.9, \n"
			+"bior4.4, bior5.3, bior5.5, bior6.8, bior7.5, bior9.7, \n"
			+"biohaar2, biohaar4, \n"
			+"ucla1, ucla2, ucla3, ucla4, \n"
			+"lazy, \n"
			+"fbi, \n"
			+"modbicoif)."
			+"  (Default: '"+waveletType+"')")
		.put("-wd  <decomposIDs>", 's',
			"ID's of the wavelet decompositions which are to be filtered "
			+"in case of filters using Wavelets.  Uses Matlab notation, that is, ':' is allowed, "
			+"i.e. '0:3' means 0,1,2,3 or '5:3:14,1:2:4,10' means 5,8,11,14,1,3,10 "
			+"(comma separated numbers are allowed as well)."
			+"  (Default: '"+decompIdsStr+"')")
		.put("-wf  <filterWidth>", 'd',
			"Filter width for frequency clipping"
			+" of vertical Wavelet decompositions for the filter type 'wf'."
			+"  (Default: '"+filterWidth+"')")
		.put("-s", 'i', "Seed for random generator.  (Default: '"+seed+"')")
		.put("-c", 'b', "When generating stripes, constrict striping values such that"
			+" the resulting image values remain in the allowed range for the resulting tif-files.  (Default: '"+constrict+"')")
		.put("-r", 'i', "No normalization (0), normalize all images such that"
			+" the resulting image values remain in the allowed range for the resulting tif-files (1 and 2)."
			+"  For colour images, they are eighter normalized in the same way for all colours (1),"
			+" or for each colour channel separately (2)."
			+"  (Default: '"+normalize+"')"));
	// args2 holds the options in the same order as the put calls above; every read below must keep
	// that order, and argIdx is advanced even when an option is absent.
	int argIdx = 0;
	if (args2[argIdx++] != null)
		inputPath = ((String) args2[argIdx - 1]).replace('\\', '/');
	if (args2[argIdx++] != null)
		outPath = ((String) args2[argIdx - 1]).replace('\\', '/');
	if (args2[argIdx++] != null)
		minVal = (Integer) args2[argIdx - 1];
	if (args2[argIdx++] != null)
		maxVal = (Integer) args2[argIdx - 1];
	if (args2[argIdx++] != null)
		maxWidth = (Integer) args2[argIdx - 1];
	if (args2[argIdx++] != null)
		numHori = (Integer) args2[argIdx - 1];
	if (args2[argIdx++] != null)
		numVert = (Integer) args2[argIdx - 1];
	if (args2[argIdx++] != null)
		colors = ((String) args2[argIdx - 1]).toLowerCase();
	if (args2[argIdx++] != null)
		filterType = (String) args2[argIdx - 1];
	if (args2[argIdx++] != null)
		halfWidth = (Integer) args2[argIdx - 1];
	if (args2[argIdx++] != null)
		offset = (Double) args2[argIdx - 1];
	if (args2[argIdx++] != null)
		largeFilterSize = (Double) args2[argIdx - 1];
	if (args2[argIdx++] != null)
		smallFilterSize = (Double) args2[argIdx - 1];
	if (args2[argIdx++] != null)
		tolerance = (Double) args2[argIdx - 1];
	if (args2[argIdx++] != null)
		waveletType = (String) args2[argIdx - 1];
	if (args2[argIdx++] != null)
		decompIdsStr = (String) args2[argIdx - 1];
	// decompIdsStr has a default, so decompIds is always parsed, even when -wd is not given.
	if (decompIdsStr != null)
		decompIds = xInputArgs.parseNvariablesInt(decompIdsStr);
	if (args2[argIdx++] != null)
		filterWidth = (Double) args2[argIdx - 1];
	
	// The seed is read as an Integer, so a seed from the command line is limited to the int range,
	// unlike the default time-based long.
	if (args2[argIdx++] != null)
		seed = (Integer) args2[argIdx - 1];
	// -c is a flag: giving it flips the default rather than taking a value.
	if (args2[argIdx++] != null)
		constrict = !constrict;
	if (args2[argIdx++] != null)
		normalize = (Integer) args2[argIdx - 1];

	Random rand = new Random(seed);

	String filename = inputPath.substring(inputPath.lastIndexOf('/')+1);
	
	int[][] images = xImageVolIO.readIma(inputPath);
	int width = images[1][0];
	int height = images[1][1];
	int[] rgbs = images[0];
	// images[2] carries bit depth and band count; only 8-bit images get a 255 ceiling, and every
	// other depth is treated as 16-bit.
	final int numBits = images[2][0];
	final int numBands = images[2][1];
	double maxValue = 65535.;
	if (numBits == 8)
		maxValue = 255.;

	System.out.println("numBits: "+numBits+", numBands: "+numBands);

	// convert image types of R,G and B to double array:
	double[] redBand = null;
	double[] greenBand = null;
	double[] blueBand = null;
	double[] image = null;
	if (numBands == 1) {
		image = new double[rgbs.length];
		for (int k = 0; k < rgbs.length; ++k)
			image[k] = rgbs[k];
	} else {
		// Color images are split into three double bands, each within 0..255, so they can be
		// striped and filtered independently.
		redBand = new double[rgbs.length];
		for (int k = 0; k < rgbs.length; ++k)
			redBand[k] = (new Color(rgbs[k])).getRed();

		greenBand = new double[rgbs.length];
		for (int k = 0; k < rgbs.length; ++k)
			greenBand[k] = (new Color(rgbs[k])).getGreen();

		blueBand = new double[rgbs.length];
		for (int k = 0; k < rgbs.length; ++k)
			blueBand[k] = (new Color(rgbs[k])).getBlue();
	}

	if (numBands == 1) {
		// black and white image:
		System.out.println();
		System.out.println("run wavelet striping filter");
		double[][] stripesCorrection = makeStripes(width, height, image,
			numHori, numVert, maxWidth, minVal, maxVal, constrict, maxValue, rand, true,
			filterType, halfWidth, offset, largeFilterSize, smallFilterSize, tolerance,
			waveletType, decompIds, filterWidth);
		double[] origImage = image;
		double[] stripesImage = stripesCorrection[0];
		double[] deformedImage = stripesCorrection[1];
		double[] correctedImage = stripesCorrection[2];
		double[] differenceImage = stripesCorrection[3];

		// normalize the images if wanted:
		if (normalize > 0) {
			// Each of the four result arrays is stretched to the full range on its own; a constant
			// array gives maxim == minim and divides by zero.
			for (int k = 0; k < stripesCorrection.length; ++k) {
				double minim = stripesCorrection[k][0];
				double maxim = stripesCorrection[k][0];
				for (int i = 0; i < stripesCorrection[k].length; ++i) {
					minim = (stripesCorrection[k][i] < minim)? stripesCorrection[k][i] : minim;
					maxim = (stripesCorrection[k][i] > maxim)? stripesCorrection[k][i] : maxim;
				}
				if (numBits == 8) {
					for (int i = 0; i < stripesCorrection[k].length; ++i) {
						stripesCorrection[k][i] = (255.*(stripesCorrection[k][i] - minim))/(maxim - minim);
					}
				} else {
					for (int i = 0; i < stripesCorrection[k].length; ++i) {
						stripesCorrection[k][i] = (65535.*(stripesCorrection[k][i] - minim))/(maxim - minim);
					}
				}
			}
		}

		// throw away values outside the range:
		if (numBits == 8) {
			for (int k = 0; k < stripesCorrection.length; ++k) {
				for (int i = 0; i < stripesCorrection[k].length; ++i) {
					if (stripesCorrection[k][i] < 0.) stripesCorrection[k][i] = 0.;
					if (stripesCorrection[k][i] > 255.) stripesCorrection[k][i] = 255.;
				}
			}
		} else {
			for (int k = 0; k < stripesCorrection.length; ++k) {
				for (int i = 0; i < stripesCorrection[k].length; ++i) {
					if (stripesCorrection[k][i] < 0.) stripesCorrection[k][i] = 0.;
					if (stripesCorrection[k][i] > 65535.) stripesCorrection[k][i] = 65535.;
				}
			}
		}

		// The arrays are written after clipping because stripesImage and the others are the same
		// arrays as in stripesCorrection.
		xImageVolIO.writeIma32(outPath+"xs"+filename, stripesImage, width, height);
		xImageVolIO.writeIma32(outPath+"xr"+filename, deformedImage, width, height);
		xImageVolIO.writeIma32(outPath+"xc"+filename, correctedImage, width, height);
		xImageVolIO.writeIma32(outPath+"xd"+filename, differenceImage, width, height);

		// display images:
		xDisplay.DispIma(width, height, origImage, "original image", true, 2);
		xDisplay.DispIma(width, height, stripesImage, "stripes image", true, 2);
		xDisplay.DispIma(width, height, deformedImage, "ruined image", true, 2);
		xDisplay.DispIma(width, height, correctedImage, "corrected image", true, 2);
		xDisplay.DispIma(width, height, differenceImage, "difference image", true, 2);
	} else {
		// color image:
		boolean strip2RGB = true;

		System.out.println();
		System.out.println("run wavelet striping filter on red band");
		double[][] stripesCorrection = null;
		
		// A channel not listed in colors gets zero stripes and zero difference, while its deformed
		// and corrected images are the unchanged band.
		if (colors.indexOf("r") >= 0) {
			stripesCorrection = makeStripes(width, height, redBand,
				numHori, numVert, maxWidth, minVal, maxVal, constrict, maxValue, rand, strip2RGB,
				filterType, halfWidth, offset, largeFilterSize, smallFilterSize,tolerance,
				waveletType, decompIds, filterWidth);
		} else {
			stripesCorrection = new double[4][0];
			stripesCorrection[0] = new double[width*height];
			stripesCorrection[1] = redBand;
			stripesCorrection[2] = redBand;
			stripesCorrection[3] = new double[width*height];
		}

		System.out.println();
		System.out.println("run wavelet striping filter on green band");
		double[][] stripesCorrectionGreen = null;
		if (colors.indexOf("g") >= 0) {
			stripesCorrectionGreen = makeStripes(width, height, greenBand,
				numHori, numVert, maxWidth, minVal, maxVal, constrict, maxValue, rand, strip2RGB,
				filterType, halfWidth, offset, largeFilterSize, smallFilterSize, tolerance,
				waveletType, decompIds, filterWidth);
		} else {
			stripesCorrectionGreen = new double[4][0];
			stripesCorrectionGreen[0] = new double[width*height];
			stripesCorrectionGreen[1] = greenBand;
			stripesCorrectionGreen[2] = greenBand;
			stripesCorrectionGreen[3] = new double[width*height];
		}

		System.out.println();
		System.out.println("run wavelet striping filter on blue band");
		double[][] stripesCorrectionBlue = null;
		if (colors.indexOf("b") >= 0) {
			stripesCorrectionBlue = makeStripes(width, height, blueBand,
				numHori, numVert, maxWidth, minVal, maxVal, constrict, maxValue, rand, strip2RGB,
				filterType, halfWidth, offset, largeFilterSize, smallFilterSize, tolerance,
				waveletType, decompIds, filterWidth);
		} else {
			stripesCorrectionBlue = new double[4][0];
			stripesCorrectionBlue[0] = new double[width*height];
			stripesCorrectionBlue[1] = blueBand;
			stripesCorrectionBlue[2] = blueBand;
			stripesCorrectionBlue[3] = new double[width*height];
		}

		// difference between deformed image and stripes image per colour band:
		double[] redOrigCorr = new double[redBand.length];
		double[] greenOrigCorr = new double[redBand.length];
		double[] blueOrigCorr = new double[redBand.length];
		for (int i = 0; i < redOrigCorr.length; ++i) {
			redOrigCorr[i] = stripesCorrection[1][i] - stripesCorrection[0][i];
			greenOrigCorr[i] = stripesCorrectionGreen[1][i] - stripesCorrectionGreen[0][i];
			blueOrigCorr[i] = stripesCorrectionBlue[1][i] - stripesCorrectionBlue[0][i];
		}

		// normalize the images if wanted:
		double minRed0 = 0., maxRed0 = 0.;
		double minGreen0 = 0., maxGreen0 = 0.;
		double minBlue0 = 0., maxBlue0 = 0.;
		if (normalize > 0) {
			for (int k = 0; k < stripesCorrection.length; ++k) {
				double minimRed = stripesCorrection[k][0];
				double maximRed = stripesCorrection[k][0];
				double minimGreen = stripesCorrectionGreen[k][0];
				double maximGreen = stripesCorrectionGreen[k][0];
				double minimBlue = stripesCorrectionBlue[k][0];
				double maximBlue = stripesCorrectionBlue[k][0];

				// With mode 1, the starting values are shared across channels: the smallest first
				// minimum, and the smallest of the first maxima (not the largest). The loop below
				// then widens each channel from these start values.
				if (normalize == 1) {
					// have the same normalization factors for the three color bands:
					double help1 = (minimGreen < minimRed)? minimGreen : minimRed;
					double help2 = (minimBlue < help1)? minimBlue : help1;
					minimRed = help2;
					minimGreen = help2;
					minimBlue = help2;
					double help1a = (maximGreen < maximRed)? maximGreen : maximRed;
					double help2a = (maximBlue < help1a)? maximBlue : help1a;
					maximRed = help2a;
					maximGreen = help2a;
					maximBlue = help2a;
				}
				for (int i = 0; i < stripesCorrection[k].length; ++i) {
					minimRed = (stripesCorrection[k][i] < minimRed)? stripesCorrection[k][i] : minimRed;
					minimGreen = (stripesCorrectionGreen[k][i] < minimGreen)? stripesCorrectionGreen[k][i] : minimGreen;
					minimBlue = (stripesCorrectionBlue[k][i] < minimBlue)? stripesCorrectionBlue[k][i] : minimBlue;
					maximRed = (stripesCorrection[k][i] > maximRed)? stripesCorrection[k][i] : maximRed;
					maximGreen = (stripesCorrectionGreen[k][i] > maximGreen)? stripesCorrectionGreen[k][i] : maximGreen;
					maximBlue = (stripesCorrectionBlue[k][i] > maximBlue)? stripesCorrectionBlue[k][i] : maximBlue;
				}
				if (normalize == 1) {
					minimRed = Math.min(minimRed, Math.min(minimGreen, minimBlue));
					minimGreen = minimRed;
					minimBlue = minimRed;
					maximRed = Math.max(maximRed, Math.max(maximGreen, maximBlue));
					maximGreen = maximRed;
					maximBlue = maximRed;
				}
				// Color output is always scaled to 0..255, whatever the bit depth.
				for (int i = 0; i < stripesCorrection[k].length; ++i) { //! also rescales values between 0. and 255.
					stripesCorrection[k][i] = (255.*(stripesCorrection[k][i] - minimRed))/(maximRed - minimRed);
					stripesCorrectionGreen[k][i] = (255.*(stripesCorrectionGreen[k][i] - minimGreen))/(maximGreen - minimGreen);
					stripesCorrectionBlue[k][i] = (255.*(stripesCorrectionBlue[k][i] - minimBlue))/(maximBlue - minimBlue);
				}
				// The bounds of the stripes image (k == 0) are kept for rescaling the
				// deformed-minus-stripes image; with normalize 0 they stay 0 and the rescaling
				// below is skipped.
				if (k == 0) {
					minRed0 = minimRed;
					maxRed0 = maximRed;
					minGreen0 = minimGreen;
					maxGreen0 = maximGreen;
					minBlue0 = minimBlue;
					maxBlue0 = maximBlue;
				}
			}
		}

		// rescale the difference image between original and corrected image:
		if (normalize > 0)
		for (int i = 0; i < redOrigCorr.length; ++i) {
			redOrigCorr[i] = Math.min(255., Math.max(0., Math.round(255.*(redOrigCorr[i] - minRed0)/(maxRed0 - minRed0))));
			greenOrigCorr[i] = Math.min(255., Math.max(0., Math.round(255.*(greenOrigCorr[i] - minGreen0)/(maxGreen0 - minGreen0))));
			blueOrigCorr[i] = Math.min(255., Math.max(0., Math.round(255.*(blueOrigCorr[i] - minBlue0)/(maxBlue0 - minBlue0))));
		}

		// throw away values outside the range:
		for (int k = 0; k < stripesCorrection.length; ++k) {
			for (int i = 0; i < stripesCorrection[k].length; ++i) { //! throw away
				if (stripesCorrection[k][i] < 0.) stripesCorrection[k][i] = 0.;
				if (stripesCorrection[k][i] > 255.) stripesCorrection[k][i] = 255.;
				if (stripesCorrectionGreen[k][i] < 0.) stripesCorrectionGreen[k][i] = 0.;
				if (stripesCorrectionGreen[k][i] > 255.) stripesCorrectionGreen[k][i] = 255.;
				if (stripesCorrectionBlue[k][i] < 0.) stripesCorrectionBlue[k][i] = 0.;
				if (stripesCorrectionBlue[k][i] > 255.) stripesCorrectionBlue[k][i] = 255.;
			}
		}
		
		int[] stripesImageColor = new int[rgbs.length];
		int[] deformedImageColor = new int[rgbs.length];
		int[] correctedImageColor = new int[rgbs.length];
		int[] differenceImageColor = new int[rgbs.length];
		int[] differenceImageColorOrig = new int[rgbs.length];
		for (int i = 0; i < rgbs.length; ++i) {
			// Casting truncates fractions; Color needs 0..255 per channel, which the clipping
			// above ensures.
			stripesImageColor[i] = (new Color((int) stripesCorrection[0][i],
				(int) stripesCorrectionGreen[0][i],
				(int) stripesCorrectionBlue[0][i])).getRGB();
			deformedImageColor[i] = (new Color((int) stripesCorrection[1][i],
				(int) stripesCorrectionGreen[1][i],
				(int) stripesCorrectionBlue[1][i])).getRGB();
			correctedImageColor[i] = (new Color((int) stripesCorrection[2][i],
				(int) stripesCorrectionGreen[2][i],
				(int) stripesCorrectionBlue[2][i])).getRGB();
			differenceImageColor[i] = (new Color((int) stripesCorrection[3][i],
				(int) stripesCorrectionGreen[3][i],
				(int) stripesCorrectionBlue[3][i])).getRGB();
			differenceImageColorOrig[i] = (new Color((int) redOrigCorr[i],
				(int) greenOrigCorr[i], (int) blueOrigCorr[i])).getRGB();
		}

		xImageVolIO.writeRgbIma(outPath+"xs"+filename, stripesImageColor, width, height);
		xImageVolIO.writeRgbIma(outPath+"xr"+filename, deformedImageColor, width, height);
		xImageVolIO.writeRgbIma(outPath+"xc"+filename, correctedImageColor, width, height);
		xImageVolIO.writeRgbIma(outPath+"xd"+filename, differenceImageColor, width, height);
		xImageVolIO.writeRgbIma(outPath+"xo"+filename, differenceImageColorOrig, width, height);

		// display images:
		xDisplay.DispRgbIma(width, height, rgbs, "original image", true);
		xDisplay.DispRgbIma(width, height, stripesImageColor, "stripes image", true);
		xDisplay.DispRgbIma(width, height, deformedImageColor, "ruined image", true);
		xDisplay.DispRgbIma(width, height, correctedImageColor, "corrected image", true);
		xDisplay.DispRgbIma(width, height, differenceImageColor, "difference image", true);
		xDisplay.DispRgbIma(width, height, differenceImageColorOrig, "difference image original", true);

	}

} // main


/**
 * Creates stripes of varying offset, direction and width and adds them to a given image.
 * @param width image width
 * @param height image height
 * @param image image (will not be changed)
 * @param numHori number of horizontal stripes
 * @param numVert number of vertical stripes
 * @param maxWidth maximal width of stripes
 * @param minVal minimal value for offset
 * @param maxVal maximal value
 * @param constrict when true, keep offsets of stripes in reasonable bounds
 * @param maxValue reduce offset further for bounds of image
 * @param rand random number generator
 * @param addToImage when true, add stripes to input image
 * @param filterType type of filter: 'm': moving average, 'f': FFT filter,
 *    'wz': wavelet filter by setting vertical decompositions to zero,
 *    'wa': wavelet filter by subtracting the average from each vertical line of the vertical decompositions,
 *    'wf': wavelet filter by removing the low frequency parts from each column of the vertical decompositions).
 * @param halfWidth half-width for moving average filter
 * @param offset offset for moving average filter
 * @param largeSize large size for FFT filter
 * @param smallSize small size for FFT filter
 * @param tolerance tolerance for FFT filtering in percent
 * @param waveletType type of wavelet
 * @param decompIds decomposition ids that will be filtered
 * @param filterWidth filter width for frequency clipping of vertical Wavelet decompositions for 'wf'
 * @return images with stripes, deformed image, corrected image, difference of original and corrected image
 */
public static double[][] makeStripes(int width, int height, final double[] image,
	int numHori, int numVert, int maxWidth, int minVal, int maxVal, boolean constrict,
	double maxValue, Random rand, boolean addToImage, String filterType, int halfWidth,
	double offset, double largeSize, double smallSize, double tolerance, String waveletType,
	int[] decompIds, double filterWidth) {
	try {
		// print out minimum and maximum of the original image:
		double[] meanGreyScaleValue = xMinMax.minmax(image);
		System.out.println("minimum: "+meanGreyScaleValue[0]+", maximum: "+meanGreyScaleValue[1]);

		// add stripes to image:
		double[] deformedImage = image.clone();
		double[] stripesImage = addStripes(width, height, deformedImage,
			numHori, numVert, maxWidth, minVal, maxVal, constrict, maxValue, rand, addToImage);

		final int dim_poly = 102;
		boolean doModify = false;
		boolean doHorizontal;

		// remove stripes using filter:
		double[] correctedImage = deformedImage;
		// The horizontal pass runs only when horizontal stripes were generated, and the vertical
		// pass only for vertical ones; with both set, the second pass works on the output of the
		// first.
		if (numHori > 0) {
			doHorizontal = true;
			int numPass = 1;
			if (filterType.equals("m")) {
				correctedImage = xStripes.movAveFilt(width, height, correctedImage,
					halfWidth, offset, doHorizontal, doModify);
			} else if (filterType.startsWith("f")) {
				correctedImage = xFilter.fftFilt(width, height, correctedImage,
					largeSize, smallSize, numPass, tolerance);
			} else if (filterType.startsWith("w")) {
				// The last character of filterType picks the wavelet variant, e.g. 'f' from "wf"
				// or 'z' from "wz".
				correctedImage = xStripes.waveletFilt(width, height, correctedImage,
					waveletType, decompIds, filterWidth, filterType.charAt(filterType.length() - 1),
					"sym", doHorizontal, doModify);
			} else {
				// An unknown type only prints a message and leaves the image uncorrected, so the
				// result still holds four arrays.
				System.out.println("Non-existing stripes filter type "+filterType);
			}
		}
		if (numVert > 0) {
			// second pass in vertical direction:
			doHorizontal = false;
			int numPass = 2;
			if (filterType.equals("m")) {
				correctedImage = xStripes.movAveFilt(width, height, correctedImage,
					halfWidth, offset, doHorizontal, doModify);
			} else if (filterType.startsWith("f")) {
				correctedImage = xFilter.fftFilt(width, height, correctedImage,
					largeSize, smallSize, numPass, tolerance);
			} else if (filterType.startsWith("w")) {
				correctedImage = xStripes.waveletFilt(width, height, correctedImage,
					waveletType, decompIds, filterWidth, filterType.charAt(filterType.length() - 1),
					"sym", doHorizontal, doModify);
			} else {
				System.out.println("Non-existing stripes filter type "+filterType);
			}
		}

		// calculate difference image between original and corrected image:
		double[] differenceImage = new double[image.length];
		for (int i = 0; i < differenceImage.length; ++i) {
			// The difference is measured against the original image, not the deformed one, so it
			// shows what the filter failed to restore.
			differenceImage[i] = image[i] - correctedImage[i];
		}

		// print out energies:
		System.out.println("original - original image:");
		xStripes.plotEnergy(image, image, true);
		System.out.println("original - striping image:");
		xStripes.plotEnergy(image, stripesImage, true);
		System.out.println("original - deformed image:");
		xStripes.plotEnergy(image, deformedImage, true);
		System.out.println("original - corrected image:");
		xStripes.plotEnergy(image, correctedImage, true);
		System.out.println("original - difference image:");
		xStripes.plotEnergy(image, differenceImage, true);

		// The order of the result arrays is fixed: 0 stripes, 1 deformed, 2 corrected, 3
		// difference. main indexes them this way.
		double[][] stripesCorrection = new double[4][0];
		stripesCorrection[0] = stripesImage;
		stripesCorrection[1] = deformedImage;
		stripesCorrection[2] = correctedImage;
		stripesCorrection[3] = differenceImage;

		return stripesCorrection;
	} catch (Throwable t) {
		// Rethrows checked exceptions from the filters unchanged without declaring them on
		// makeStripes.
		throw sneakyThrow(t);
	}

} // makeStripes

/**
 * Add stripes to an image.
 * @param width image width
 * @param height image height
 * @param image image
 * @param numHori number of horizontal stripes
 * @param numVert number of vertical stripes
 * @param maxWidth maximal width of stripes
 * @param minVal minimal value for offset
 * @param maxVal maximal value
 * @param constrict when true, keep offsets of stripes in reasonable bounds
 * @param maxValue reduce offset further for bounds of image
 * @param rand random number generator
 * @param addToImage when true, add stripes to image
 * @return image containing only the stripes
 */
public static double[] addStripes(int width, int height, double[] image,
	int numHori, int numVert, int maxWidth, int minVal, int maxVal,
	boolean constrict, double maxValue, Random rand, boolean addToImage) {
	double[] addedBand = new double[width * height];
	int start, depth, offset;
	for (int i = 0; i < numHori; ++i) {
		// depth lies in [0, maxWidth-1], so a stripe can have zero rows; maxWidth must be positive
		// or nextInt throws.
		depth = rand.nextInt(maxWidth);
		// Keeps start + depth <= height so the stripe fits; height must exceed depth or nextInt
		// throws.
		start = rand.nextInt(height - depth);
		// The magnitude lies in [minVal, maxVal-1]; maxVal must be greater than minVal, otherwise
		// nextInt throws. The sign is then chosen at random.
		offset = rand.nextInt(maxVal - minVal) + minVal;
		if (rand.nextBoolean())
			offset = -offset;
		// Horizontal stripes read the unchanged image for their bounds, because stripes are only
		// added to the image after both loops.
		stripHori(start, start + depth, offset, constrict, maxValue, width, height, image, addedBand);
	}
	for (int i = 0; i < numVert; ++i) {
		depth = rand.nextInt(maxWidth);
		start = rand.nextInt(width - depth);
		offset = rand.nextInt(maxVal - minVal) + minVal;
		if (rand.nextBoolean())
			offset = -offset;
		stripVert(start, start + depth, offset, constrict, maxValue, width, height, image, addedBand);
	}

	// add to image:
	if (addToImage) {
		for (int i = 0; i < width * height; ++i) {
			image[i] += addedBand[i];
		}
	}
	return addedBand;

} // addStripes

/**
 * Adds a horizontal stripe of an offset to an image.
 * @param beginIncl begin index for stripe (>= 0)
 * @param endExcl end index for stripe (<= height)
 * @param offset offset value to be added to image
 * @param constrict when true, keep offsets of stripes in reasonable bounds
 * @param maxValue reduce offset further for bounds of image
 * @param width image width
 * @param height image height
 * @param image image (will not be changed)
 * @param addedBand image with added offset value
 */
public static void stripHori(int beginIncl, int endExcl, double offset,
	boolean constrict, double maxValue, int width, int height,
	final double[] image, double[] addedBand) {
	// The min/max search starts from image[0], not from a pixel inside the stripe, so pixel 0
	// always takes part in the bounds even when it lies outside the stripe rows.
	double minimum = image[0];
	double maximum = image[0];
	if (constrict) {
		for (int i = beginIncl; i < endExcl; ++i) {
			for (int j = 0; j < width; ++j) {
				minimum = (image[j + i * width] < minimum)? image[j + i * width] : minimum;
				maximum = (image[j + i * width] > maximum)? image[j + i * width] : maximum;
			}
		}
		// With constrict on, clamp the offset so the stripe region stays within [0, maxValue]:
		// first raise a negative offset so the region minimum does not drop to or below 0, then
		// lower it so the maximum stays below maxValue. Example: minimum 30, maximum 240, offset
		// -50 gives help1 -20, so the offset becomes -30; then 240 - 30 = 210 < 255 keeps -30.
		double help1 = minimum + offset;
		double help2 = (help1 > 0.)? offset : -minimum;
		help1 = maximum + help2;
		// The upper bound is checked last and wins when both bounds can't hold at once, so a
		// region already spanning 0..maxValue can end up pushed below 0.
		offset = (help1 < maxValue)? help2 : (maxValue - maximum);
	}
	for (int i = beginIncl; i < endExcl; ++i) {
		for (int j = 0; j < width; ++j) {
			// Offsets accumulate with +=, so where stripes overlap (including horizontal with
			// vertical) their values add up.
			addedBand[j + i * width] += offset;
		}
	}

} // stripHori

/**
 * Adds a vertical stripe of an offset to an image.
 * @param beginIncl begin index for stripe (>= 0)
 * @param endExcl end index for stripe (<= width)
 * @param offset offset value to be added to image
 * @param constrict when true, keep offsets of stripes in reasonable bounds
 * @param maxValue reduce offset further for bounds of image
 * @param width image width (of output image)
 * @param height output image height
 * @param image image (will not be changed)
 * @param addedBand image with added offset value
 */
public static void stripVert(int beginIncl, int endExcl, double offset,
	boolean constrict, double maxValue, int width, int height,
	final double[] image, double[] addedBand) {
	// The min/max search starts from image[0], so that pixel always takes part in the bounds even
	// when it lies outside the stripe columns.
	double minimum = image[0];
	double maximum = image[0];
	if (constrict) {
		for (int i = 0; i < height; ++i) {
			for (int j = beginIncl; j < endExcl; ++j) {
				minimum = (image[j + i * width] < minimum)? image[j + i * width] : minimum;
				maximum = (image[j + i * width] > maximum)? image[j + i * width] : maximum;
			}
		}
		// Same clamping as in stripHori: raise a negative offset until the column minimum stays
		// above 0, then cap it so the maximum stays below maxValue.
		double help1 = minimum + offset;
		double help2 = (help1 > 0.)? offset : -minimum;
		help1 = maximum + help2;
		offset = (help1 < maxValue)? help2 : (maxValue - maximum);
	}
	for (int i = 0; i < height; ++i) {
		for (int j = beginIncl; j < endExcl; ++j) {
			addedBand[j + i * width] += offset;
		}
	}

} // stripVert

/**
 * Calculates the mean value of an array.
 * @param values values
 * @return mean of values
 */
public static double mean(double[] values) {
	double sum = 0.;
	for (int i = 0; i < values.length; ++i) {
		sum += values[i];
	}
	return sum/values.length;

} // mean

// rethrows any throwable without declaring it
@SuppressWarnings("unchecked")
private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
	// The unchecked cast is erased at runtime, so the original throwable is thrown as it is; the
	// return type only lets callers write "throw".
	throw (T) thrown;
}

} // class xzArtefacts
