/*
 * Runs a command-line pipeline that reads one image, or every image listed from an input path, and
 * writes a processed copy of each. main parses the switches into local settings. It can let the
 * user draw the crop rectangle once, on one image, through editROI. Then for each file it applies,
 * in fixed order, value replacement, median or Gauss filtering, cropping, resampling,
 * thresholding, small object and hole removal, erosion and dilation, gray/RGB conversion,
 * normalization, labeling and inversion, before writing and displaying the result. The variable
 * result carries the pixels between steps, as int[] below 32 bits and float[] at 32 bits, and nmx,
 * nmy hold its size from cropping on.
 */
package xjava.file;

import java.awt.Color;
import java.io.File;

import xjava.display.xDisplay;
import xjava.display.xImaEditor;
import xjava.filter.xFilter;
import xjava.gauss.xGauss;
import xjava.morph.xLabeln;
import xjava.morph.xMorphOps;
import xjava.polyfit.xPolyfit2Df;
import xjava.polyfit.xTransformFuncF;
import xjava.printf.xFormat;
import xjava.printf.xParam;
import xjava.utilities.xArgs;
import xjava.utilities.xList;

/** This class includes a main(..) method for performing cropping, thresholding, <br> BW <--> RGB conversion, 8 <--> 16 bit conversion, <br> removal of small objects or holes, etc.
 */

public class xzCropImg
{
	/**
	 * Wait flag for editROI: the method keeps polling while it is true, and sets it back to true
	 * before returning so the same instance can wait again.
	 */
	public boolean editRects = true;
	/**
	 * Crop rectangle as {ax, ay, ex, ey} with inclusive corners; editROI stores the caller's array
	 * here and returns whatever this field holds once the wait ends.
	 */
	public int[] rect = null;
	/**
	 * Editor window created anew on each editROI call.
	 */
	public xImaEditor editor = null;


	public xzCropImg()
	{
	}


	/**
	 * Each file is processed on its own, with settings taken only from argv. Two values are shared
	 * across files. cropRectArg is the rectangle fixed before the loop. resizeParams is rewritten
	 * from a single sample factor into a pixel size the first time it is used.
	 */
	public static void main(String [] argv)
	{

// image access
		String inputPath = null;
		String outputPath = null;
		// Prefixed to each output file name when the output is written into a directory.
		String preamble = "x";
		int[] changeValues = null;

// filter
		int filterMode = 45;	// no filter, but used to know if either m or g switch is given
		// Full filter widths per axis; the filters use half of each as a radius. filterSigma is
		// set only by -hg.
		int[] filterSize = null;
		double[] filterSigma = null;

// morphological operations (dilation, erosion, etc)
		double erodeRadius = 0;
		double dilateRadius = 0;
		boolean erodeFirst = true;
		boolean makeUpMask = false;	// remove mask pixels that are not part of the original mask
		int labelNeighbours = 0;	// label regions: 0: no; 4 or 8: yes

// resample
		double[] resizeParams = null;
		// Values above 0 select resampling through a polynomial fit with xPolyfit2Df; 0 or less
		// selects nearest-pixel sampling.
		int polyPoints = 5;
		int polyDegree = 5;
		boolean polyConstrain = false;

// cropping / rectangle
		int roiImageNo = Integer.MIN_VALUE;
		// MAX_VALUE in the bottom-right x marks an unset corner, replaced per image by the last
		// pixel in the cropping step.
		int[] cropRect = {0, 0, Integer.MAX_VALUE, Integer.MAX_VALUE};

// thresholding / binary morphological operations
		int[] threshold = null;
		// Inclusive bounds of the kept value range, used only when threshold is set.
		int thresLow = 0;
		int thresHigh = 127;
		int minObjSize = 0;
		int minHoleSize = 0;
		int neighbours = 8;	// morphological operations: for connectivity: 4 or 8

// normalization
		String imageType = null;
		int normMode = 0;

// others
		boolean invert = false;
		boolean verbose = false;
		boolean showImages = false;

// when no input arguments are given show usage
		if (argv.length == 0) argv = new String[] {"-u"};


// read input arguments and put them into "args"
		Object[] args = xArgs.getArgs(argv, "xjava.file.xzCropImg",
"This is a program for performing operations on images." +
"\nPossible operations: cropping, thresholding, BW <--> RGB conversion, 8 <--> 16 bit conversion, normalization, remove small objects or holes in binary masks." +
"\nIt can work either on a single image file or on a directory containing multiple images.\n",
								new xArgs()
//	put(.. switch-name..,	switch type ('b'=flag, 'i'=int, 'd'=double, 's'=string), .. description .., (optional array length);)
		.put("-i  <inputPath>", 's', "Input path for image(s).  (Default: "+inputPath+")")
		.put("-o  <outputPath>", 's', "Output path for image(s).  (Default: "+outputPath+")")
		.put("-p  <preamble>", 's', "Preamble for new image(s).  (Default: "+preamble+")")
		.put("-c  <orival1 newval1 [orival2 newval2...]>", 'i', "Change all image values 'orival1' to 'newval1', etc." +
													"(Default: "+changeValues+")", 0)
		.put("-hm <widx widy>", 'i', "Apply median filter before thresholding. Specify width of median filter in each dimension.  (Default: "+(char)filterMode+")", 2)
		.put("-hg <widx widy sigx sigy>", 'd', "Apply Gauss filter before thresholding.  Specify width and sigma of Gauss filter in each dimension.  (Default: "+filterSize+")", 4)
		.put("-s  <smp [nmx nmy]>", 'd', "Resample image to other pixel size (either new nmx, nmy, or downsampling factor.  (Default: "+resizeParams+")", 0)
		.put("-ss  <anzpnt>", 'i', "Array size for resampling polynom fit.  (Default: "+polyPoints+")")
		.put("-sd  <anzkoeff>", 'i', "Polynom degree for resampling polynom fit.  (Default: "+polyDegree+")")
		.put("-sg", 'b', "For resampling polynom fit, constrict polynom degree to 'anzkoeff' switch.  (Default: "+polyConstrain+")")
		.put("-re  <imageNo>", 's', "Edit rectangle for cropping ROI determination: specify image number.  (Default: "+roiImageNo+")")
		.put("-rr  <ax ay ex ey>", 'i', "Rectangle for cropping: top left and bottom right points.", 4)
		.put("-rt  <ax ay>", 'i', "Top left point for rectangle for cropping", 2)
		.put("-rb  <ex ey>", 'i', "Bottom right point for rectangle for cropping", 2)
		.put("-rx  <ax ex>", 'i', "X coordinates for rectangle points for cropping", 2)
		.put("-ry  <ay ey>", 'i', "Y coordinates for rectangle points for cropping", 2)
		.put("-rtx  <ax>", 'i', "X coordinate of top left point for rectangle for cropping.  (Default: "+cropRect[0]+")")
		.put("-rty  <ay>", 'i', "Y coordinate of top left point for rectangle for cropping.  (Default: "+cropRect[1]+")")
		.put("-rbx  <ex", 'i', "X coordinate of bottom right point for rectangle for cropping.  (Default: "+cropRect[2]+")")
		.put("-rby  <ey>", 'i', "Y coordinate of bottom right point for rectangle for cropping.  (Default: "+cropRect[3]+")")
		.put("-t  <[thresLow] thresHigh>", 'i', "Lower and higher threshold for creating a mask from an image.  (Default: "+thresLow+", "+thresHigh+")", 0)
		.put("-q  <imageType>", 's', "Type of output image"+
				" ('b' or 'b8': black&white 8 bit, 'b16': black&white 16 bit, 'r': rgb, '8': 8 bits, '16': 16 bits, '32': 32 bits)." +
				"  (Default: "+imageType+")")
		.put("-n  <norm>", 'i', "Normalize image to 255 or 65535, respectively, 0: dont, 1: value / max, 2: (value - min) / (max - min)." +
									"  (Default: "+normMode+")")
		.put("-ao  <minObj>", 'i', "Remove connected objects that have fewer than 'minObj' pixels.  (Default: "+minObjSize+")")
		.put("-ah  <minHol>", 'i', "Remove connected holes that have fewer than 'minObj' pixels.  (Default: "+minHoleSize+")")
		.put("-an  <neighbrs>", 'i', "Connectivity (4 or 8).  (Default: "+neighbours+")")
		.put("-me  <radius>", 'd', "Morphological operation is erosion, specify erosion radius.  Default: "+erodeRadius+")")
		.put("-md  <radius>", 'd', "Morphological operation is dilation, specify dilation radius.  Default: "+dilateRadius+")")
		.put("-mf", 'b', "First erosion and then dilation?  (Default: "+erodeFirst+")")
		.put("-ma", 'b', "Make up mask (i.e. remove mask pixels that are not part of the original mask) after erosion / dilation?  (Default: "+makeUpMask+")")
		.put("-b  <[neighbours]>", 'i', "Label all regions (2D) of the image (possible values: 0, 4 or 8).  (Default: "+labelNeighbours+")", 0)
		.put("-j", 'b', "Invert image values?  (Default: "+invert+")")
		.put("-v", 'b', "Verbose?  (Default: "+verbose+")")
		.put("-d", 'b', "Display images?  (Default: "+showImages+")")
		);

// get the input arguments and store them into the declared variables
		int xarg = 0;

		// Values in args follow the order of the put(..) calls, with null for an absent switch,
		// and xarg walks them in that same order. A new switch therefore needs its read inserted
		// at the matching place. Backslashes become slashes so later path splitting only has to
		// look for '/'.
		if (args[xarg++] != null) inputPath = ((String)(args[xarg-1])).replace('\\', '/');
		// Without an input path nothing is processed and the program stops after parsing.
		if (inputPath == null) System.exit(0);
		if (args[xarg++] != null) outputPath = ((String)(args[xarg-1])).replace('\\', '/');
		// A preamble beginning with '-' is replaced by the empty string, so output names then
		// equal the input names.
		if (args[xarg++] != null) { preamble = (String)args[xarg-1]; if (preamble.startsWith("-")) preamble = ""; }
		if (args[xarg++] != null) changeValues = (int[])(args[xarg-1]);
		// 'm' marks median filtering; any filterMode other than 45 ('-') enables the filter step
		// later.
		if (args[xarg++] != null) { filterSize = (int[])args[xarg-1]; filterMode = (int)'m'; }
		// The four values are split into two integer widths and two sigmas, e.g. "7 7 1.5 1.5"
		// gives filterSize {7, 7} and filterSigma {1.5, 1.5}. This read comes after -hm and
		// overwrites filterSize and the mode, so when both switches are given the Gauss filter
		// wins.
		if (args[xarg++] != null) { double[] arg = (double[])(args[xarg-1]); filterSize = new int[2]; filterSigma = new double[2];
									for (int i = 0; i < 2; ++i) filterSize[i] = (int)arg[i];
									for (int i = 0; i < 2; ++i) filterSigma[i] = arg[i + 2];
									filterMode = (int)'g'; }
		if (args[xarg++] != null) resizeParams = (double[])(args[xarg-1]);
		if (args[xarg++] != null) polyPoints = (Integer)(args[xarg-1]);
		if (args[xarg++] != null) polyDegree = (Integer)(args[xarg-1]);
		// Flag switches toggle their default rather than setting true; here false becomes true.
		if (args[xarg++] != null) polyConstrain = !polyConstrain;
		// If the value can't be taken as an Integer, -1 is used, which later selects the middle
		// file.
		if (args[xarg++] != null) try { roiImageNo = (Integer)(args[xarg-1]); } catch (Exception e) { roiImageNo = -1; }
		// -rr assigns the array itself, and the following switches edit entries in place in this
		// order, so a later single coordinate refines an earlier rectangle. For example, "-rr 0 0
		// 99 99 -rbx 49" gives {0, 0, 49, 99}.
		if (args[xarg++] != null) cropRect = (int[])(args[xarg-1]);
		if (args[xarg++] != null) { int[] arg = (int[])(args[xarg-1]); cropRect[0] = arg[0]; cropRect[1] = arg[1]; }
		if (args[xarg++] != null) { int[] arg = (int[])(args[xarg-1]); cropRect[2] = arg[0]; cropRect[3] = arg[1]; }
		if (args[xarg++] != null) { int[] arg = (int[])(args[xarg-1]); cropRect[0] = arg[0]; cropRect[2] = arg[1]; }
		if (args[xarg++] != null) { int[] arg = (int[])(args[xarg-1]); cropRect[1] = arg[0]; cropRect[3] = arg[1]; }
		if (args[xarg++] != null) cropRect[0] = (Integer)(args[xarg-1]);
		if (args[xarg++] != null) cropRect[1] = (Integer)(args[xarg-1]);
		if (args[xarg++] != null) cropRect[2] = (Integer)(args[xarg-1]);
		if (args[xarg++] != null) cropRect[3] = (Integer)(args[xarg-1]);
		// With two values these are low and high. With one, only the upper bound changes and the
		// lower stays 0, so "-t 100" keeps pixels from 0 to 100.
		if (args[xarg++] != null)
		{	threshold = (int[])(args[xarg-1]);
			if (threshold.length > 1) { thresLow = threshold[0]; thresHigh = threshold[1]; }
			else thresHigh = threshold[0];
		}
		if (args[xarg++] != null) imageType = (String)(args[xarg-1]);
		if (args[xarg++] != null) normMode = (Integer)(args[xarg-1]);
		if (args[xarg++] != null) minObjSize = (Integer)(args[xarg-1]);
		if (args[xarg++] != null) minHoleSize = (Integer)(args[xarg-1]);
		if (args[xarg++] != null) neighbours = (Integer)(args[xarg-1]);
		if (args[xarg++] != null) erodeRadius = (Double)(args[xarg-1]);
		if (args[xarg++] != null) dilateRadius = (Double)(args[xarg-1]);
		// The default is true, so giving -mf makes dilation run before erosion.
		if (args[xarg++] != null) erodeFirst = !erodeFirst;
		if (args[xarg++] != null) makeUpMask = !makeUpMask;
		// A given but unreadable value leaves 4. A readable value is rounded down to a multiple of
		// 4 and taken modulo 9, so 4 and 5 give 4, 8 gives 8, and 0 to 3 give 0, which keeps
		// labeling off.
		if (args[xarg++] != null)
		{	labelNeighbours = 4; try { labelNeighbours = ((int[])(args[xarg-1]))[0]; labelNeighbours = 4*(labelNeighbours/4) % 9; } catch (Exception e) {}	}
		if (args[xarg++] != null) invert = !invert;
		if (args[xarg++] != null) verbose = !verbose;
		if (args[xarg++] != null) showImages = !showImages;


// get the desired image file(s)
		if (verbose) System.out.println("list image files "+inputPath);
		// The list is built once and feeds both the ROI editing and the main loop.
		String[] files = xList.listFiles(inputPath, new xCropImageFileFilter());


// edit rectangle for cropping?
		if (roiImageNo >= -1)
		{	if (verbose) System.out.println("edit ROIs for cropping");

			// -1 chooses the middle entry, e.g. index 3 of 7 files.
			if (roiImageNo == -1) roiImageNo = files.length / 2;
			// Editing happens once, before the loop, and the returned rectangle is used for every
			// file.
			cropRect = new xzCropImg().editROI(files[roiImageNo], cropRect);
		}


// go through the files and convert, crop, threshold, etc.
		int[] cropRectArg = cropRect;
		// cropRect is rebuilt from cropRectArg for each image, so per-image changes to the default
		// corner don't carry over to the next file.
		for (int ii = 0; ii < files.length; ++ii)
		{	String path = files[ii].replace('\\', '/');
			if (verbose) System.out.println("read image "+path);

		// read image
			Object[] imagearr = xImageVolIO.readImaX(path);
			// readImaX returns {pixels, {width, height}, {bits, bands}}. The pixel array is int[]
			// below 32 bits, with RGB packed one int per pixel, and float[] at 32 bits.
			Object pixels = imagearr[0];
			int[] size = (int[])imagearr[1];
			int mx = size[0], my = size[1];
			int numbits = ((int[])(imagearr[2]))[0];
			int numbands = ((int[])(imagearr[2]))[1];

			if (verbose) System.out.println("mx: "+mx+", my: "+my+", numbits: "+numbits+", numbands: "+numbands);

			if (showImages)
				if (numbands == 1)
					if (numbits < 32)
						xDisplay.DispIma(mx, my, (int[])pixels, "original image "+ii, true, 2);
					else
						xDisplay.DispIma(mx, my, (float[])pixels, "original image "+ii, true, 2);
				else
					xDisplay.DispRgbIma(mx, my, (int[])pixels, "original image "+ii, true);

		// image type
			Object result = pixels;
			// The output type is 'b' (gray) or 'r' (RGB) plus a bit depth. Without -q, 8-bit or
			// thresholded input yields b8, or r8 for unthresholded multiband input. Other input
			// keeps its depth, so 16-bit gray gives b16 and 16-bit RGB gives r16. A -q value
			// without "16" takes the first branch and yields b8, or r8 if it contains 'r'; one
			// with "16" keeps the input depth. Later steps test outtype for '8', "16", 'b' and
			// 'r'.
			String outtype;

			if (	(imageType != null && imageType.indexOf("16") < 0)
					||
					(imageType == null &&
					 (numbits == 8 || threshold != null)
					)
				)
			{	if (	(imageType != null && imageType.indexOf("r") < 0)
						||
						(imageType == null &&
						 (numbands == 1 || threshold != null)
						)
					)
						outtype = "b8";
				else
					outtype = "r8";
			}
			else
			{	switch (numbits)
				{	case 8: outtype = "b8"; break;
					case 16: outtype = "b16"; break;
					case 32: outtype = "b32"; break;
					default: outtype = "b16";
				}

				// Turns e.g. b16 into r16 for three-band input.
				if (numbands == 3) outtype = "r"+outtype.substring(1);						// RGB
			}

			if (verbose) System.out.println("output image type: "+outtype);


		// change image values?
			if (changeValues != null)
			{	if (verbose) System.out.println("change image values");

				// Pixel data are int[] below 32 bits and float[] at 32 bits; every branch below
				// depends on this split. Values not found in the change list are copied unchanged
				// into the new array. Only the first matching pair counts, so duplicate original
				// values use the earliest new value.
				if (numbits < 32)
				{	result = ((int[])pixels).clone();

					// Values are looked up in the unmodified pixels, so "-c 0 255 255 0" swaps: a
					// 0 becomes 255 through the first pair and a 255 becomes 0 through the second,
					// and no value is changed twice.
					for (int i = 0; i < ((int[])pixels).length; ++i)
					{	boolean done = false;

						for (int j = 0; !done && j < changeValues.length; j += 2)
							if (((int[])pixels)[i] == changeValues[j])
							{	done = true;
								((int[])result)[i] = changeValues[j+1];
							}
					}
				}
				else
				{	result = ((float[])pixels).clone();

					// The integer pairs are compared with and written into float pixels, so only
					// whole-number floats can match.
					for (int i = 0; i < ((float[])pixels).length; ++i)
					{	boolean done = false;

						for (int j = 0; !done && j < changeValues.length; j += 2)
							if (((float[])pixels)[i] == changeValues[j])
							{	done = true;
								((float[])result)[i] = changeValues[j+1];
							}
					}
				}

				// Later steps read pixels, so the changed values must become their input.
				pixels = result;
			}


		// filter image?
			if (filterMode != 45 && filterSize != null)	// filterMode != (int)'-'
			{	if (verbose) System.out.println("filter image");

				// Widths are halved into radii, e.g. width 5 gives radius 2 on each side.
				if (filterMode == (int)'m')
				{	if (numbits < 32)
						result = xFilter.median(mx, my, (int[])pixels, filterSize[0] / 2, filterSize[1] / 2);
					else
						result = xFilter.median(mx, my, (float[])pixels, filterSize[0] / 2, filterSize[1] / 2);
				}


				int npoints = mx * my;

				// The Gauss filter works on floats, so integer pixels are converted, filtered and
				// rounded back into result.
				if (!(filterSigma == null) && filterMode == (int)'g')
				{	float[] pixels_new = new float[npoints];

					if (numbits < 32)
						for (int i = 0; i < npoints; ++i) pixels_new[i] = ((int[])pixels)[i];
					else
						for (int i = 0; i < npoints; ++i) pixels_new[i] = ((float[])pixels)[i];

					float[] pixels_filt;

					pixels_filt = xGauss.gauss2D(pixels_new, mx, my,
												filterSigma[0], filterSigma[1],
												filterSize[0] / 2, filterSize[1]/ 2);

					if (numbits < 32)
						for (int i = 0; i < npoints; ++i) ((int[])result)[i] = Math.round(pixels_filt[i]);
					else
						for (int i = 0; i < npoints; ++i) ((float[])result)[i] = pixels_filt[i];
				}


				// Cropping reads pixels, so the filtered array must replace it.
				pixels = result;
			}


		// cropping
			cropRect = (cropRectArg == null) ? new int [] {0, 0, mx-1, my-1} : cropRectArg.clone();
			// Only cropRect[2] is tested; when it still holds the default, both bottom-right
			// coordinates become the last pixel. For example, {0, 0, MAX, MAX} on 640 x 480
			// becomes {0, 0, 639, 479}.
			if (cropRect[2] == Integer.MAX_VALUE) { cropRect[2] = mx-1; cropRect[3] = my-1; }

			// Corners are inclusive: {10, 20, 109, 69} gives 100 x 50.
			int nmx = cropRect[2] - cropRect[0] + 1, nmy = cropRect[3] - cropRect[1] + 1;

			// A rectangle covering the whole image skips copying, leaving nmx, nmy equal to mx,
			// my.
			if (!(cropRect[0] == 0 && cropRect[1] == 0 && cropRect[2] == mx-1 && cropRect[3] == my-1))
			{	if (verbose) System.out.println("crop image");

				if (verbose) System.out.println("crop");

				if (numbits < 32)
				{	result = new int[nmx*nmy];

					for (int y = 0; y < nmy; ++y)
						for (int x = 0; x < nmx; ++x)
						{	int xx = x+cropRect[0];
							int yy = y+cropRect[1];
							// Target pixels whose source lies outside the image stay 0, so a
							// rectangle reaching past the border pads with zeros.
							if ( 0<=xx && xx<mx && 0<=yy && yy<my ) ((int[])result)[x+y*nmx] = ((int[])pixels)[xx+yy*mx];
						}
				}
				else
				{	result = new float[nmx*nmy];

					for (int y = 0; y < nmy; ++y)
						for (int x = 0; x < nmx; ++x)
						{	int xx = x+cropRect[0];
							int yy = y+cropRect[1];
							if ( 0<=xx && xx<mx && 0<=yy && yy<my ) ((float[])result)[x+y*nmx] = ((float[])pixels)[xx+yy*mx];
						}
				}


				pixels = result;

				// From here mx, my describe the cropped image, which is the input to resampling.
				mx = nmx; my = nmy;
			}


		// resampling
			if (resizeParams != null && resizeParams[0] > 0)
			{	if (resizeParams.length < 2)
				{	double sampleFactor = resizeParams[0];
					// A single value is a downsampling factor turned into a destination size, e.g.
					// factor 2 on 640 x 480 gives 320 x 240. The array is replaced, so later files
					// reuse this size.
					resizeParams = new double [] {	Math.round((double)mx/sampleFactor),							// width of destination
													Math.round((double)my/sampleFactor) };							// height of destination
				}

				// From here nmx, nmy are the output size used by all later steps, while mx, my
				// keep the input size.
				nmx = (int)resizeParams[0]; nmy = (int)resizeParams[1];

				if (verbose) System.out.println("resample image");

				int npoints = mx * my;

				if (polyPoints > 0)									// polyPoints > 0		->	polynomial fitting
				{	if (outtype.indexOf((int)'b') >= 0)
					{	float[] pixels_new = new float[npoints];
						// Gray data of either array type is fitted as floats.
						for (int i = 0; i < npoints; ++i)
							pixels_new[i] = numbits < 32 ? ((int[])pixels)[i] : ((float[])pixels)[i];

						pixels_new = xTransformFuncF.resample(	mx, my,
																pixels_new,
																nmx, nmy,										// destination size
																new xPolyfit2Df(polyPoints, polyDegree, polyConstrain)
															 );

						// Results are stored back in the input's array type, so later steps keep
						// the int/float split.
						if (numbits < 32)
						{	result = (int[])(result = new int [pixels_new.length]);

							for (int i = 0; i < pixels_new.length; ++i)
								((int[])result)[i] = Math.round(pixels_new[i]);
						}
						else
						{	result = (float[])(result = new float [pixels_new.length]);

							for (int i = 0; i < pixels_new.length; ++i)
								((float[])result)[i] = pixels_new[i];
						}

						// Values from the fit are clamped to 0..255 for 8-bit output.
						if (numbits < 32 && outtype.indexOf((int)'8') >= 0)
							for (int i = 0; i < nmx*nmy; ++i)
							{	if (((int[])result)[i] < 0) ((int[])result)[i] = 0;
								if (((int[])result)[i] > 255) ((int[])result)[i] = 255;
							}
					}
					else											// (outtype.indexOf((int)'r') >= 0)
					{	float[] redvalues = new float[npoints];
						float[] greenvalues = new float[npoints];
						float[] bluevalues = new float[npoints];

						// Each packed int is split into red, green and blue, which are resampled
						// separately.
						for (int i = 0; i < npoints; ++i)
						{	redvalues[i] = (float)(new Color(((int[])pixels)[i])).getRed();
							greenvalues[i] = (float)(new Color(((int[])pixels)[i])).getGreen();
							bluevalues[i] = (float)(new Color(((int[])pixels)[i])).getBlue();
						}

						// One fit object serves all three channels.
						xPolyfit2Df polyobj = new xPolyfit2Df(polyPoints, polyDegree, polyConstrain);

						redvalues = xTransformFuncF.resample(	mx, my,
																redvalues,
																nmx, nmy,								// destination size
																polyobj
															 );
						greenvalues = xTransformFuncF.resample(	mx, my,
																greenvalues,
																nmx, nmy,								// destination size
																polyobj
																);
						bluevalues = xTransformFuncF.resample(	mx, my,
																bluevalues,
																nmx, nmy,								// destination size
																polyobj
																);

						// Clamping is needed before rebuilding colours, because Color rejects
						// components outside 0..255.
						for (int i = 0; i < nmx*nmy; ++i)
						{	if (redvalues[i] < 0) redvalues[i] = 0;
							if (redvalues[i] > 255) redvalues[i] = 255;
							if (greenvalues[i] < 0) greenvalues[i] = 0;
							if (greenvalues[i] > 255) greenvalues[i] = 255;
							if (bluevalues[i] < 0) bluevalues[i] = 0;
							if (bluevalues[i] > 255) bluevalues[i] = 255;
						}

						result = new int[nmx*nmy];
						for (int i = 0; i < nmx*nmy; ++i)
							((int[])result)[i] = (new Color(Math.round(redvalues[i]), Math.round(greenvalues[i]), Math.round(bluevalues[i]))).getRGB();
					}
				}
				else												// polyPoints <= 0		->	no polynomial fitting
				{	if (outtype.indexOf((int)'b') >= 0)
					{	if (numbits < 32)
						{	result = new int[nmx*nmy];

							// Nearest-pixel sampling maps each target x to round(x * mx / nmx),
							// e.g. x 5 with mx 640 and nmx 320 picks 10.
							int posxnew, posynew;
							for (int y = 0; y < nmy; ++y)		// new positions
								for (int x = 0; x < nmx; ++x)
								{	posxnew = (int)Math.round((double)(x) * mx/nmx);
									posynew = (int)Math.round((double)(y) * my/nmy);

									// Needed when enlarging: mx 2, nmx 4, x 3 gives round(1.5) =
									// 2, past the last index 1, so it is clamped to 1.
									if (posxnew >= mx) posxnew = mx-1;
									if (posynew >= my) posynew = my-1;

									((int[])result)[x+y*nmx] = ((int[])pixels)[posxnew+posynew*mx];
								}
						}
						else
						{	result = new float[nmx*nmy];

							int posxnew, posynew;
							for (int y = 0; y < nmy; ++y)		// new positions
								for (int x = 0; x < nmx; ++x)
								{	posxnew = (int)Math.round((double)(x) * mx/nmx);
									posynew = (int)Math.round((double)(y) * my/nmy);

									if (posxnew >= mx) posxnew = mx-1;
									if (posynew >= my) posynew = my-1;

									((float[])result)[x+y*nmx] = ((float[])pixels)[posxnew+posynew*mx];
								}
						}
					}
					else										// (outtype.indexOf((int)'r') >= 0)
					{	int[] redvalues = new int[npoints];		// rgb
						int[] greenvalues = new int[npoints];
						int[] bluevalues = new int[npoints];

						// RGB pixels are split into channels, each channel is sampled at the same
						// source index n, and the channels are then packed back.
						for (int i = 0; i < npoints; ++i)
						{	redvalues[i] = (new Color(((int[])pixels)[i])).getRed();
							greenvalues[i] = (new Color(((int[])pixels)[i])).getGreen();
							bluevalues[i] = (new Color(((int[])pixels)[i])).getBlue();
						}


						int[] redvalnew = new int[nmx*nmy];
						int[] greenvalnew = new int[nmx*nmy];
						int[] bluevalnew = new int[nmx*nmy];

						int posxnew, posynew, n;
						for (int y = 0; y < nmy; ++y)		// new positions
							for (int x = 0; x < nmx; ++x)
							{	posxnew = (int)Math.round((double)(x) * mx/nmx);
								posynew = (int)Math.round((double)(y) * my/nmy);

								if (posxnew >= mx) posxnew = mx-1;
								if (posynew >= my) posynew = my-1;

								n = posxnew + posynew * mx;

								redvalnew[x+y*nmx] = redvalues[n];
								greenvalnew[x+y*nmx] = greenvalues[n];
								bluevalnew[x+y*nmx] = bluevalues[n];
							}

						redvalues = redvalnew;
						greenvalues = greenvalnew;
						bluevalues = bluevalnew;


						result = new int[nmx*nmy];
						for (int i = 0; i < nmx*nmy; ++i)
							((int[])result)[i] = (new Color(redvalues[i], greenvalues[i], bluevalues[i])).getRGB();
					}
				}
			}


		// thresholding
			if (threshold != null)
			{	if (verbose) System.out.println("threshold ("+thresLow+", "+thresHigh+")");

				// Pixels inside the inclusive range [thresLow, thresHigh] become 255 and all
				// others 0; with "-t 50 200" a 50 becomes 255 and a 201 becomes 0. The later mask
				// steps depend on this 0/255 output.
				if (numbits < 32)
				{	for (int i = 0; i < nmx*nmy; ++i)
					{	if (	thresLow <= ((int[])result)[i]
								&&
								((int[])result)[i] <= thresHigh		)
								((int[])result)[i] = 255;
						else
								((int[])result)[i] = 0;
					}
				}
				else
				{	for (int i = 0; i < nmx*nmy; ++i)
					{	if (	thresLow <= ((float[])result)[i]
								&&
								((float[])result)[i] <= thresHigh		)
								((float[])result)[i] = 255;
						else
								((float[])result)[i] = 0;
					}
				}
			}


		// remove small objects / holes?
			if (threshold != null && (minObjSize > 0 || minHoleSize > 0))
			{	if (verbose) System.out.println("remove small objects / holes");

				// Masks are built from values above 127, so they rely on the 0/255 threshold
				// output. The hole pass works on the mask left by the object pass when that pass
				// ran.
				boolean[] mask = new boolean[nmx*nmy];

				// The mask goes to bwareaopen with the connectivity from -an, and the returned
				// mask replaces it.
				if (minObjSize > 0)
				{	for (int i = 0; i < nmx*nmy; ++i)
						if (((int[])result)[i] > 0x7F) mask[i] = true;

					xMorphOps morphOps = new xMorphOps(nmx, nmy, mask);
					mask = morphOps.bwareaopen(minObjSize, neighbours);
				}

				// If the object pass did not run, the mask is still empty and must be built here
				// first.
				if (minHoleSize > 0)
				{	if (minObjSize <= 0)
						for (int i = 0; i < nmx*nmy; ++i)
							if (((int[])result)[i] > 0x7F) mask[i] = true;

					xMorphOps morphOps = new xMorphOps(nmx, nmy, mask);
					mask = morphOps.bwinvareaopen(minHoleSize, neighbours);
				}

				// The mask is written back as a fresh 0/255 int array.
				result = new int[nmx*nmy];

				for (int i = 0; i < nmx*nmy; ++i)
					if (mask[i]) ((int[])result)[i] = 255;
			}


		// remove small holes?
			if (threshold != null && minHoleSize > 0)
			{	if (verbose) System.out.println("remove small holes");

				// This pass runs bwinvareaopen again on the 0/255 result left by the block above
				// whenever -ah is given with -t.
				boolean[] mask = new boolean[nmx*nmy];
				for (int i = 0; i < nmx*nmy; ++i)
					if (((int[])result)[i] > 0x7F) mask[i] = true;

				xMorphOps morphOps = new xMorphOps(nmx, nmy, mask);
				mask = morphOps.bwinvareaopen(minHoleSize, neighbours);

				result = new int[nmx*nmy];

				for (int i = 0; i < nmx*nmy; ++i)
					if (mask[i]) ((int[])result)[i] = 255;
			}


		// perform erosion / dilation / both?
			if (erodeRadius > 0 || dilateRadius > 0)
			{	if (verbose) System.out.println("morphological operations");

				// mask keeps the pixels set before both operations. With -ma every pixel outside
				// it is cleared at the end, so dilation adds nothing beyond the original mask.
				xMorphOps morphOps = null;
				boolean[] mask = null;


				// The order matters: erosion followed by dilation differs from the reverse. The
				// second operation works on a mask rebuilt from the first one's output; the mask
				// taken before either ran is kept for making up the mask.
				if (erodeFirst)
				{	morphOps = null; mask = new boolean[nmx*nmy];

					// Pixels above 127 count as set, matching the 0/255 masks written by earlier
					// steps.
					for (int i = 0; i < nmx*nmy; ++i)
						if (((int[])result)[i] > 0x7F) mask[i] = true;

					morphOps = new xMorphOps(nmx, nmy, mask);

					if (erodeRadius > 0)
					{	if (verbose) System.out.println("Morphological operation: erosion");

						morphOps.strelBa(erodeRadius);			// structuring element

						// erode() returns indices of pixels to clear, which are set to 0 directly
						// in result.
						int[] erodeind = morphOps.erode();		// erosion
						for (int i = 0; i < erodeind.length; ++i)
							((int[])result)[erodeind[i]] = 0;
					}
					if (dilateRadius > 0)
					{	if (verbose) System.out.println("Morphological operation: dilation");

						// Dilation must see the eroded pixels, so its mask is rebuilt from result
						// instead of reusing mask.
						boolean[] curmask = new boolean[nmx*nmy];
						for (int i = 0; i < nmx*nmy; ++i)
							if (((int[])result)[i] > 0x7F) curmask[i] = true;
						morphOps = new xMorphOps(nmx, nmy, curmask);

						morphOps.strelBa(dilateRadius);			// structuring element

						// dilate() returns indices of pixels to set, which become 255.
						int[] dilateind = morphOps.dilate();	// dilation
						for (int i = 0; i < dilateind.length; ++i)
							((int[])result)[dilateind[i]] = 255;
					}
				}
				else
				{	morphOps = null; mask = new boolean[nmx*nmy];

					for (int i = 0; i < nmx*nmy; ++i)
						if (((int[])result)[i] > 0x7F) mask[i] = true;

					morphOps = new xMorphOps(nmx, nmy, mask);

					if (dilateRadius > 0)
					{	if (verbose) System.out.println("Morphological operation: dilation");

						morphOps.strelBa(dilateRadius);			// structuring element

						int[] dilateind = morphOps.dilate();	// dilation
						for (int i = 0; i < dilateind.length; ++i)
							((int[])result)[dilateind[i]] = 255;
					}
					if (erodeRadius > 0)
					{	if (verbose) System.out.println("Morphological operation: erosion");

						boolean[] curmask = new boolean[nmx*nmy];
						for (int i = 0; i < nmx*nmy; ++i)
							if (((int[])result)[i] > 0x7F) curmask[i] = true;
						// Erosion after dilation likewise works on a mask rebuilt from the dilated
						// result.
						morphOps = new xMorphOps(nmx, nmy, curmask);

						morphOps.strelBa(erodeRadius);			// structuring element

						int[] erodeind = morphOps.erode();		// erosion
						for (int i = 0; i < erodeind.length; ++i)
							((int[])result)[erodeind[i]] = 0;
					}
				}


		// if old mask is wanted, remove all not original mask pixels
				if (makeUpMask)
				{	for (int i = 0; i < nmx*nmy; ++i)
						if (!mask[i]) ((int[])result)[i] = 0;
				}
			}


		// BW to RGB?
			if (numbands == 1 && imageType != null && imageType.indexOf("r") >= 0)
			{	if (verbose) System.out.println("BW to RGB");

				// Gray becomes RGB by copying each value into all three channels with alpha 0.
				// Values must lie within 0..255 here, because Color rejects others.
				for (int i = 0; i < nmx*nmy; ++i)
					((int[])result)[i] = (new Color(((int[])result)[i], ((int[])result)[i], ((int[])result)[i], 0)).getRGB();
			}
			if (numbands == 3 && imageType != null && imageType.indexOf("b") >= 0)
			{	if (verbose) System.out.println("RGB to BW");

				// The channels are averaged, e.g. (30, 60, 90) gives 60.
				for (int i = 0; i < nmx*nmy; ++i)
					((int[])result)[i] = (int)Math.round(	(	(new Color(((int[])result)[i])).getRed()
																+
																(new Color(((int[])result)[i])).getGreen()
																+
																(new Color(((int[])result)[i])).getBlue()
															) / 3.0);
			}


		// normalize image?
			if (normMode > 0)
			{	if (verbose) System.out.println("normalize");

				// The target maximum is 255, or 65535 when outtype contains "16".
				double newmax = 255;
				if (outtype.indexOf("16") >= 0) newmax = 65535;

				// Mode 1 scales by the maximum; mode 2 stretches min..max. For values 10..60, mode
				// 2 maps 35 to round(255 * 25 / 50) = 128, and mode 1 maps 30 to round(255 * 30 /
				// 60) = 128.
				if (result instanceof float[])
				{	float minval = ((float[])result)[0];
					float maxval = ((float[])result)[0];
					for (int i = 0; i < nmx*nmy; ++i)
					{	if (((float[])result)[i] < minval) minval = ((float[])result)[i];
						if (((float[])result)[i] > maxval) maxval = ((float[])result)[i];
					}

					for (int i = 0; i < nmx*nmy; ++i)
						if (normMode > 1) ((float[])result)[i] = (float)(newmax * (((float[])result)[i] - minval) / (maxval - minval));
						else ((float[])result)[i] = (float)(newmax * ((float[])result)[i] / maxval);
				}
				else
				{
			// get min and max values
					int minval = ((int[])result)[0];
					int maxval = ((int[])result)[0];
					// If every value is equal, mode 2 divides 0 by 0 in double arithmetic, and
					// Math.round turns the NaN into 0.
					for (int i = 0; i < nmx*nmy; ++i)
					{	if (((int[])result)[i] < minval) minval = ((int[])result)[i];
						if (((int[])result)[i] > maxval) maxval = ((int[])result)[i];
					}

			// normalize values
					if (normMode > 1)
						for (int i = 0; i < nmx*nmy; ++i)
							((int[])result)[i] = (int) Math.round(newmax * (((int[])result)[i] - minval) / (maxval - minval));
					else
						for (int i = 0; i < nmx*nmy; ++i)
							((int[])result)[i] = (int) Math.round(newmax * (((int[])result)[i]) / maxval);
				}
			}


		// label regions?
			if (labelNeighbours > 0)
			{	if (verbose) System.out.println("label regions");

				// labelNeighbours only switches labeling on; the connectivity passed comes from
				// neighbours (-an). Index [0] holds the labeled pixels and [1][0] the region
				// count.
				int[][] lbret = xLabeln.bwLabeln(nmx, nmy, (int[])result, neighbours);
				result = lbret[0];
				int nregion = lbret[1][0];
			}


		// invert?
			if (invert)
			{	if (outtype.indexOf("8") >= 0)
					for (int i = 0; i < nmx*nmy; ++i)
						((int[])result)[i] = 0xFF - ((int[])result)[i];
				else
				if (outtype.indexOf("16") >= 0)
					for (int i = 0; i < nmx*nmy; ++i)
						((int[])result)[i] = 0xFFFF - ((int[])result)[i];
				else
					for (int i = 0; i < nmx*nmy; ++i)
						((float[])result)[i] = -((float[])result)[i];
			}


		// write image
			if (outputPath != null)
			{	if (verbose) System.out.println("write image");

				String furtherPath = "";

				String outfile;

				// If outputPath is not an existing directory and ends with the input's extension,
				// it is used as the output file itself. Otherwise it is treated as a directory,
				// created if needed, and the name becomes outputPath/preamble+filename, e.g. input
				// a/img.tif with -o out gives out/ximg.tif.
				if (	(!(new File(outputPath)).isDirectory())			// path is not a directory
						&&
						path.indexOf('.') >= 0							// path looks like a file name
						&&
						(outputPath.endsWith(path.substring(path.lastIndexOf('.'))))
																		// outputPath has the same extension than path

					)
				{	outfile = outputPath;
				}
				else
				{	String filename = path;

				// extract file part out of filename (i.e. remove path)
					if (path.replace('\\', '/').indexOf('/') >= 0) filename = filename.substring(path.replace('\\', '/').lastIndexOf('/') + 1);

					xFile.mkdir(outputPath);
					outfile = xFormat.sprintf("%s/%s%s", (new xParam()).put(outputPath).put(preamble).put(filename));
				}

				if (verbose) System.out.println(path+" --> "+outfile+", type: "+outtype);

				// Label images go through writeRgbInd whatever the output type.
				if (labelNeighbours > 0)
				{	xImageVolIO.writeRgbInd(outfile, (int[])result, nmx, nmy);
				}
				else
				{	if (outtype.indexOf("8") >= 0)
						if (outtype.indexOf("b") >= 0)
						{	if (numbits < 32)
							{	for (int i = 0; i < nmx*nmy; ++i)
									if (((int[])result)[i] > 255) ((int[])result)[i] = 255;
								// Values above 255 are cut to 255 before an 8-bit write; negative
								// values are left as they are.
								xImageVolIO.writeIma(outfile, (int[])result, nmx, nmy);
							}
							else
							{	float[] res = null;
								// A separate float copy is clamped, so result itself keeps values
								// above 255 for the display step.
								res = new float[nmx*nmy];
								for (int i = 0; i < nmx*nmy; ++i)
									if (((float[])result)[i] > 255) res[i] = 255;
									else res[i] = ((float[])result)[i];
								xImageVolIO.writeIma(outfile, res, nmx, nmy);
							}
						}
						else
							xImageVolIO.writeRgbIma(outfile, (int[])result, nmx, nmy);
					else
					if (outtype.indexOf("16") >= 0)
					{	if (numbits < 32)
							xImageVolIO.writeIma16(outfile, (int[])result, nmx, nmy);
						else
						{	float[] res = null;
							// Float data written as 16 bit is rounded to whole numbers first.
							res = new float[nmx*nmy];
							for (int i = 0; i < nmx*nmy; ++i)
								res[i] = Math.round(((float[])result)[i]);
							xImageVolIO.writeIma16(outfile, res, nmx, nmy);
						}
					}
					else
					{	if (numbits < 32)
						{	float[] res = null;
							res = new float[nmx*nmy];
							for (int i = 0; i < nmx*nmy; ++i) res[i] = ((int[])result)[i];
							xImageVolIO.writeIma32(outfile, res, nmx, nmy);
						}
						else
							xImageVolIO.writeIma32(outfile, (float[])result, nmx, nmy);
					}
				}
			}


		// display?
			if (showImages)
			{	if (outtype.indexOf("r") < 0)					// b..
				{	if (outtype.indexOf("32") < 0)				// b8, b16
						xDisplay.DispIma(nmx, nmy, (int[])result, "new image "+ii, true, 2);
					else										// b32
						xDisplay.DispIma(nmx, nmy, (float[])result, "new image "+ii, true, 2);
				}
				else											// r8, r16, (r32)
					xDisplay.DispRgbIma(nmx, nmy, (int[])result, "new image "+ii, true);
			}

		} // for (ii..)

	} // main(..)


	/**
	 * Opens an editor window on the image at path, preloads rect as a rectangle when given, and
	 * blocks the calling thread, checking editRects once a second, until it becomes false. Nothing
	 * in this method clears it, so ending the wait depends on the window listener built with this
	 * instance. Returns this.rect as it stands then. An interrupt during the wait ends in an
	 * AssertionError.
	 */
	public int[] editROI(String path, int[] rect)
	{
		this.rect = rect;

		System.out.println("------------------------------------------------------------------------------------------------");
		// The old rectangle is printed in -rr form so it can be given again as a switch.
		if (this.rect != null)
		{	System.out.println("old ROI: -rr "+this.rect[0]+"  "+this.rect[1]+"  "+this.rect[2]+"  "+this.rect[3]);
		}
		System.out.println();
		System.out.println("Edit ROIs:");
		System.out.println("==========");
		System.out.println(
"Draw rectangle by clicking left mouse button.  The red rectangle (this one appears first) is the ROI for the cropping.  "+
"\nAll further rectangles are plotted in black and they have no meaning.  The rectangles can be moved or resized by using the left mouse button, or they can be deleted with the right mouse button.  After the rectangles are in the right size and position, please close the editing window by clicking the cross on the top right.");
		System.out.println();

		editor = new xImaEditor(path);
		editor.setPaintMode(1);
		editor.getViewer().setTitle("ROI for cropping");

		Color[] colors = {Color.RED, Color.GREEN};					// colors for rectangles
		editor.setRectCols(colors);

		// The rectangle is passed as four one-element arrays holding ax, ay, ex and ey.
		if (this.rect != null)
			editor.setRec(new int[][] { {this.rect[0]}, {this.rect[1]}, {this.rect[2]}, {this.rect[3]} });

		editor.getViewer().addWindowListener(new XzCropImgEditorWindowListener(this));

		// wait until the editing window has been closed
		while (editRects)
			try { Thread.sleep(1000); } catch (InterruptedException e) { throw new AssertionError(e); }

		System.out.println("Edit ROIs done.");
		System.out.println("------------------------------------------------------------------------------------------------");
		System.out.println();


		// Resetting the flag lets a later call on this instance wait again.
		editRects = true;

		return this.rect;
	}

}
