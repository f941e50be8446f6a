/*
 * Builds a 3D multi-phase volume from one or more 2D phase images, one phase at a time. For each
 * phase, the single-phase reko3Dfrom2D turns the 2D mask into its autocorrelation via FFT and
 * extends it to 3D with extend2Dto3D. It then gives the 3D spectrum random phases and
 * inverse-transforms it into a correlated random field. thresholdVol cuts that field so the phase
 * keeps its 2D area fraction, writing only into voxels still holding 0xFF000000 in the shared
 * output volume. main parses options, reads and orders the images, calls the multi-image
 * reko3Dfrom2D and writes or shows the RGB volume.
 */
package xjava.reconstruct;

import java.awt.Color;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Random;
import java.util.Vector;

import xjava.display.xDisplay;
import xjava.fft.xCorrel;
import xjava.fft.xFFT;
import xjava.file.xFile;
import xjava.file.xImageVolIO;
import xjava.polyfit.xPolyfit2D;
import xjava.polyfit.xTransformFunc;
import xjava.utilities.xArgs;
import xjava.utilities.xList;
import xjava.utilities.xListImageFilter;
import xjava.utilities.xNormArray;
import xjava.utilities.xUnique;

/**
* class for 3D reconstruction.
* <br><br>
*
* The procedure includes simulation of Gaussian random field with
* the same power spectrum and the same local probability function as the
* original microstructure.
* <br><br>
*
*
* @htmltag class
*/
//============================================================
public class xnReconstruct3D
{
	public static final int DEBUG = 0;
	/**
	 * Palette of ARGB values handed out to phases; a phase whose own pixel value matches an entry
	 * gets that entry, and each entry is taken out of a per-call copy once used.
	 */
	public static final int[] COLORS = new int[]
	{
		Color.RED.getRGB(), Color.GREEN.getRGB(), Color.BLUE.getRGB(),
		Color.CYAN.getRGB(), Color.MAGENTA.getRGB(), Color.YELLOW.getRGB(), Color.ORANGE.getRGB(), Color.PINK.getRGB(),
		new Color(  0, 255, 144).getRGB(), new Color(192,   0, 255).getRGB(), new Color(255,   0, 192).getRGB(),
		new Color(192, 255,   0).getRGB(), new Color(  0, 192, 255).getRGB(), new Color(192, 255, 192).getRGB(),
		new Color(192, 192, 255).getRGB(), new Color(144,   0,   0).getRGB(), new Color(  0, 144,   0).getRGB(),
		new Color( 64,  64, 128).getRGB(), new Color(128, 128,   0).getRGB(), new Color(  0, 112, 112).getRGB(),
		new Color(128,   0, 128).getRGB(), new Color(128,  64,  64).getRGB(), new Color(192, 128,   0).getRGB(),
		new Color(  0, 192, 128).getRGB(), new Color(128,   0, 192).getRGB(), new Color(192,   0, 128).getRGB(),
		new Color(128, 192,   0).getRGB(), new Color(  0, 128, 192).getRGB(), new Color(128, 192, 128).getRGB(),
		new Color(128, 128, 192).getRGB(), new Color(128,  64, 255).getRGB(), new Color(255, 128,  64).getRGB(),
		new Color(128, 255, 128).getRGB()
	};

	/**
	 * All progress and verbose output goes through this stream, so reassigning it redirects the
	 * whole class's printing.
	 */
	public static PrintStream ps = System.out;

//************************************************************************
	/**
	* main method
	*/
	//------------------------------------------------------------------------
	public static void main(String[] cmdArgs)
	//------------------------------------------------------------------------
	{
		String[]     inputPaths = null;
		String       outPath = null;
		String       preamble = "x";
		boolean      relativePath = false;
		int          mz = -1;
		int          mode = 8;
		int[]        order = null;
		long         seed = 0;
		boolean      invertPhases = false;
		boolean      listOnly = false;
		boolean      display = false;
		boolean      verbose = false;

		// With no arguments the single option "-u" is passed to xArgs.getArgs instead.
		if (cmdArgs.length == 0) cmdArgs = new String[]{"-u"};
		// The returned array has one entry per put call, in the same order, and an entry is null
		// when that option was not given; the index-based reads below depend on this order.
		Object[] args =
		xArgs.getArgs
		(
			cmdArgs,
			"xjava.reconstruct.xnReconstruct3D",
			"Given an image containing 2D structure of one or more phases, "+
			"an image volume containing a similar structure in 3D is reconstructed.",
			new xArgs()
			.put("-i  <inputPath>", 's', "Input images (more than. "+
				" one is possible).  (Default: '"+inputPaths+"')", 0)
			.put("-o  <outPath>", 's', "Path for output image.  (Default: '"+
				outPath+"')")
			.put("-p  <preamble>", 's', "Preamble for the output image name.  "+
				"(Default: '"+preamble+"')")
			.put("-r", 'b', "Assume path to be relative to the input path.  "+
				"(Default: "+relativePath+")")
			.put("-z  <mz>", 'i', "Number of slices in output volume.  "+
				"If negative, the number is selected according to my of the input image.  "+
				"(Default: "+mz+")")
			.put("-m  <mode>", 'i', "Mode (0 - 9) for extrapolating the autocorrelation "+
				"function from 2D to 3D.  (Default: "+mode+")")
			.put("-n  <index1 index2 index3...>", 'i',
				"Optionally, the order of indices to the images "+
				"(zero based) can be defined here.  (Default: "+order+")", 0)
			.put("-s", 'i', "Seed for random generator  (Default: '"+seed+"')")
			.put("-t", 'b', "Invert sequence of phases to be processed?  (Default: '"+invertPhases+"')")
			.put("-l", 'b', "Just list image sequence and don't do anything else "+
				"(this is helpful for defining the image order using option '-n')?  (Default: '"+listOnly+"')")
			.put("-d", 'b', "Display images?  (Default: '"+display+"')")
			.put("-v", 'b', "Verbose?  (Default: '"+verbose+"')")
		);

		// Each read moves argIndex first and then takes element argIndex-1, so the reads must stay
		// in the same order as the put calls above.
		int argIndex = 0;
		if (args[argIndex++] != null)
		{
			inputPaths = (String[]) args[argIndex-1];
			for (int j=0; j<inputPaths.length; j++)
				inputPaths[j] = inputPaths[j].replace('\\', '/');
		}

		String inputDir = "";
		// inputDir keeps everything up to and including the last '/' of the first input path, e.g.
		// "data/img/a.png" gives "data/img/"; with no '/' it stays empty.
		if (inputPaths != null && inputPaths[0].indexOf('/')>=0)
			inputDir = inputPaths[0].substring(0, inputPaths[0].lastIndexOf('/')+1);
		if (args[argIndex++] != null) outPath = (String) args[argIndex-1];
		if (outPath != null) outPath = outPath.replace('\\', '/');
		if (args[argIndex++] != null) preamble = (String) args[argIndex-1];
		// Boolean options toggle their default rather than being set to true, so changing a
		// default to true would make the flag switch it off.
		if (args[argIndex++] != null) relativePath = !relativePath;
		// With -r and no -o the output goes into the input directory; otherwise -o is taken as a
		// subdirectory of it, always ending in '/'.
		if (relativePath)
		{
			if (outPath == null) outPath = inputDir;
			else {if (inputDir.length() > 0) outPath = inputDir+"/"+outPath+"/";
				else outPath = outPath+"/";}
		}
		// Repeatedly drops one slash from the last "//" until none is left, e.g. "data//out/"
		// becomes "data/out/".
		for (;outPath != null && outPath.indexOf("//")>=0;)
			outPath = outPath.substring(0, outPath.lastIndexOf("//"))+
					outPath.substring(outPath.lastIndexOf("//")+1);
		if (args[argIndex++] != null) mz = (Integer) args[argIndex-1];
		if (args[argIndex++] != null) mode = (Integer) args[argIndex-1];
		if (args[argIndex++] != null) order = (int[]) args[argIndex-1];
		// The seed arrives as an Integer, so only int-range seeds can be given on the command line
		// even though seed is a long.
		if (args[argIndex++] != null) seed = ((Integer) args[argIndex-1]).intValue();
		if (args[argIndex++] != null) invertPhases = !invertPhases;
		if (args[argIndex++] != null) listOnly = !listOnly;
		if (args[argIndex++] != null) display = !display;
		if (args[argIndex++] != null) verbose = !verbose;

		if (verbose) ps.println("list all 2D image names and create indices");
		String[] files =
		xList.listFiles(inputPaths, new xListImageFilter(), false);

		// order maps processing position to file index, so images are read and shown as
		// files[order[j]].
		if (order == null) // no order defined?
		{
			order = new int[files.length];
			for (int j=0; j<files.length; j++) order[j] = j;
		}
		else // limit order to allowed index range
		{
			// Out-of-range indices are clamped rather than rejected: with 3 files, -n 5 -1 becomes
			// {2, 0}; duplicates are kept, so one file may be processed twice.
			for (int j=0; j<order.length; j++)
			{
				if (order[j] < 0) order[j] = 0;
				if (order[j] >= files.length) order[j] = files.length - 1;
			}
		}
		// enlarge order so that it fits the number of files
		if (order.length < files.length)
		{
			// Missing positions are filled with their own index: {2, 0} for 3 files becomes {2, 0,
			// 2}.
			int[] newOrder = new int[files.length];
			System.arraycopy(order, 0, newOrder, 0, order.length);
			for (int k=order.length; k<files.length; k++)
				newOrder[k] = k;
			order = newOrder;
		}
		
		if (listOnly)
		{
			for (int j=0; j<files.length; j++)
			{
				String fileName = files[order[j]].replace('\\', '/');
				ps.println("2D image No."+j+": "+fileName);
			}
			return;
		}


		// width and height end up as the size of the last image read, so every image must share
		// that size for the pixel loops of reko3Dfrom2D to stay in range.
		int[][] images = new int[files.length][];
		int[] numBands = new int[files.length];
		int width = 0, height = 0;
		for (int idx=0; idx<files.length; idx++)
		{
			String fileName = files[order[idx]].replace('\\', '/');
			if (verbose) ps.println("original image...");
			Object[] imaData = xImageVolIO.readImaI(fileName);
			images[idx] = (int[]) imaData[0];
			width = ((int[]) imaData[1])[0];
			height = ((int[]) imaData[1])[1];
			numBands[idx] = ((int[]) imaData[2])[1];

		}

		// A negative slice count picks the smaller image side, e.g. 300 x 200 gives mz = 200.
		if (mz < 0) mz = width<height ? width : height;
		int[] volume =
		reko3Dfrom2D(width, height, mz, images, numBands, mode, seed, invertPhases, verbose, display);

		// Writing is skipped when no output path was given or any dimension is zero.
		if (outPath != null && width > 0 && height > 0 && mz > 0)
		{
			if (verbose) ps.println("write volume to "+outPath);
			xFile.mkdir(outPath);
			xImageVolIO.writeVolRGB(outPath, preamble, volume, new int[]{width, height, mz}, null);
		}
		// Shows the same volume that was written, using the same width, height and mz.
		if (display) xDisplay.DispRgbVol(width, height, mz, 1024, 1024, 4, volume, "New 3D mask", true);
	}
//************************************************************************
	/**
	* @param   width    input width
	* @param   height   input height
	* @param   mz    output thickness and depth
	* @param   images   input images
	* @return           output volume in 3D
	*/
	//------------------------------------------------------------------------
	public static int[] reko3Dfrom2D
	(int width, int height, int mz, int[][] images, int[] numBands,
		int mode, long seed,
		boolean invert, boolean verbose, boolean display)
	//------------------------------------------------------------------------
	{
		if (verbose) ps.println("for all 2D images...");
		// The volume is created lazily by the first phase and then shared by all images, so later
		// images only fill voxels that earlier phases left unassigned.
		int[] volume = null;

		if (verbose) ps.println("get number of phases...");
		// phaseCount is only counted; phasesUsed also offsets the seed of each phase.
		int phaseCount = 0;
		for (int c=0; c<images.length; c++)
		{
			int[] unique = xUnique.getUnique(images[c]);
			phaseCount += unique.length-1;
		}
		if (verbose) ps.println(phaseCount+" phases detected");
		// Per-call copy of the palette; entries are removed as phases take them, so no two phases
		// get the same colour.
		Vector colors = new Vector();
		for (int c=0; c<COLORS.length; c++)
			colors.add(new Integer(COLORS[c]));
		int phasesUsed = 0;
		
		// for all 2D images...
		for (int n=0; n<images.length; n++)
		{
			if (verbose) ps.println("original image: mx = "+width+", my = "+height+", numbands = "+numBands[n]);
			if (display)
			{
				if (numBands[n]==1)
					xDisplay.DispIma(width, height, images[n], "Original 2D image", true, 2);
				else
					xDisplay.DispRgbIma(width, height, images[n], "Original 2D image", true);
			}
			int[] unique = xUnique.getUnique(images[n]);
			// Both orderings visit unique indices 1 to unique.length-1, ascending with invert and
			// descending without it; the value at index 0 is never masked and stays background.
			// E.g. 4 values give indices 1,2,3 or 3,2,1.
			int[] order = new int[unique.length];
			if (invert)
				for (int p=0; p<unique.length; p++)
					order[p] = p;
			else
				for (int p=0; p<unique.length; p++)
					order[p] = unique.length-p;
			// for all phases except for the first one...
			for (int p=1; p<unique.length; p++)
			{
				// initialize mask
				boolean[] mask = new boolean[width*height];
				// The mask marks the pixels holding this phase's value.
				for (int q=0; q<width*height; q++)
					if (images[n][q]==unique[order[p]]) mask[q] = true;

				if (mz < 0) mz = width<height ? width : height;
				if (verbose) ps.println("create 3D volume with mz = "+mz+"...");
				double[] corr =
				reko3Dfrom2D(width, height, mz, mask, mode, seed+phasesUsed, verbose, display);

				// 0xFF000000 marks a voxel as unassigned; thresholdVol only considers voxels with
				// exactly this value, so the fill must happen before thresholding.
				if (volume == null)
				{
					volume = new int[width*height*mz];
					Arrays.fill(volume, 0xFF000000);
				}
				// Passing the shared volume as framework keeps voxels claimed by earlier phases
				// untouched, so the phase visited first gets the whole volume to choose from.
				boolean[] thresholded = thresholdVol(mask, corr, volume);

				// display
				if (display)
				{
					double[] maskD = new double[width*height*mz];
					for (int q=0; q<width*height*mz; q++)
					if (thresholded[q]) maskD[q] = 255;
					xDisplay.DispVol(width, height, mz, 1024, 1024, 4,
						maskD, "New 3D mask", true, 2);
				}

				// insert into volume
				if (verbose) ps.println("insert phase into output volume...");
				// Looks for a palette entry equal to the phase's pixel value so RGB input keeps
				// its colours; if none matches, the first remaining entry is used.
				int idx = 0;
				while (idx<colors.size() && ((Integer) colors.get(idx)).intValue() != unique[order[p]]) idx++;
				if (idx==colors.size()) idx = 0;
				int colorValue = ((Integer) colors.get(idx)).intValue();
				// Removing the entry keeps it from going to a later phase even if that phase's
				// value matches it.
				colors.remove(idx);
				// Only voxels chosen by thresholdVol are written, and all of them were still
				// 0xFF000000, so phases never overlap.
				for (int pv=0; pv<width*height*mz; pv++) if (thresholded[pv]) volume[pv] = colorValue;
				phasesUsed++;
			}

			if (verbose)
			{
				// Compares the area fraction of each pixel value in 2D with the volume fraction of
				// each colour in 3D; the lists are in unique order and may differ in length.
				double[] parts2D = phaseParts(images[n]);
				double[] parts3D = phaseParts(volume);
				ps.println();
				ps.println("achieved phase partitions from 2D to 3D:");
				for (int p=0; p<parts2D.length; p++)
					ps.println("2D: "+parts2D[p]);
				for (int p=0; p<parts3D.length; p++)
					ps.println("3D: "+parts3D[p]);
				ps.println();
			}
		}

		return volume;
	}
//************************************************************************
	/**
	* This method is called by
	* reko3Dfrom2D(int, int, int, int[][], int[], int, long, boolean, boolean, boolean)
	* and reconstructs a single phase from a 2D image.
	* @param   width    texture width
	* @param   height   texture height
	* @param   mz    texture depth
	* @return           3D matrix of phase densities
	*/
	//------------------------------------------------------------------------
	public static double[] reko3Dfrom2D
	(int width, int height, int mz, boolean[] mask, int mode, long seed, boolean verbose, boolean display)
	//------------------------------------------------------------------------
	{
		if (verbose) ps.println("initialize");
		// The mask becomes a 0/1 real image so its FFT spectrum reflects the phase's spatial
		// arrangement.
		double[] maskD = new double[width*height];
		for (int k=0; k<width*height; k++)
			if (mask[k]) maskD[k] = 1;

		if (display) xDisplay.DispIma(width, height, xNormArray.norm(maskD, 0, 255), "Original 2D mask");

		if (verbose) ps.println("FFT 2D");
		// The imaginary input is all zeros because the mask is real.
		double[][] fft2 = xFFT.fft_2d(new double[][]{maskD, new double[width*height]}, width, height);
		// display
		if (display) xDisplay.DispIma(width, height, xNormArray.norm(fft2[0], 0, 2048),
				"FFT 2D");

		if (verbose) ps.println("FFT * conj(FFT)");
		// power[0] holds |F|^2 per frequency and power[1] stays zero, so the inverse transform
		// below gives the unnormalised autocorrelation of the mask.
		double[][] power = new double[2][width*height];
		for (int k=0; k<width*height; k++)
		{
			power[0][k] = (fft2[0][k]*fft2[0][k]+fft2[1][k]*fft2[1][k]);
		}

		// display
		if (display)
		{
			// Normalising to at least 1 before the log keeps every log value non-negative and
			// finite.
			double[] logPow = xNormArray.norm(power[0], 1, 544288);
			for (int k=0; k<logPow.length; k++)
			{
				logPow[k] = Math.log(logPow[k]);
				if (logPow[k] > 255) logPow[k] = 255;
			}
			xDisplay.DispIma(width, height, logPow, "FFT * conj(FFT)", true, 1);
			for (int k=0; k<logPow.length; k++) if (logPow[k] > 255) logPow[k] = 255;
		}

		if (verbose) ps.println("iFFT 2D");
		// By the Wiener-Khinchin relation the inverse FFT of the power spectrum is the circular
		// autocorrelation, with zero lag at index 0.
		double[][] ifft2 = xFFT.ifft_2d(power, width, height); // == autocorrelation
		// display
		if (display)
		{
			double[] ifftNorm = xNormArray.norm(ifft2[0], 0, 2048);
			xDisplay.DispIma(width, height, ifftNorm, "iFFT 2D == autocorrelation");
			for (int k=0; k<ifftNorm.length; k++) if (ifftNorm[k] > 255) ifftNorm[k] = 255;
		}

		if (verbose) ps.println("autocorrelation function");
		double[] acf = xCorrel.normAutoCorr_2d(maskD, width, height);
		// display
		if (display) xDisplay.DispIma(width, height, xNormArray.norm(acf, 0, 2048),
				"autocorrelation, too");

		if (verbose) ps.println("extend from 2D to 3D");
		// ifft2's two arrays are replaced by centred copies inside extend2Dto3D; the returned 3D
		// autocorrelation again has zero lag at index 0, as fft_3d expects.
		double[][] ext3 = extend2Dto3D(width, height, mz, ifft2, mode);
		if (display) xDisplay.DispVol(width, height, mz, 1024, 1024, 4,
				xNormArray.norm(ext3[0], 0, 2048), "autocorrelation 3D", true, 1);

		if (verbose) ps.println("FFT 3D");
		// Transforming the 3D autocorrelation yields the 3D spectrum whose real part is used as
		// the magnitude below.
		double[][] fft3 = xFFT.fft_3d(ext3, width, height, mz);
		// display
		if (display)
		{
			double[] fft3Norm = xNormArray.norm(fft3[0], 0, 2048);
			for (int k=0; k<fft3Norm.length; k++)
				if (fft3Norm[k] > 25) fft3Norm[k] = 25;
			xDisplay.DispVol(width, height, mz, 1024, 1024, 0, fft3Norm,
				"FFT of autocorrelation 3D", true, 2);
		}

		if (verbose) ps.println("mix power spectrum and angle from Gaussian field");
		// Seeding makes each phase reproducible; the caller adds the phase count to the seed so
		// phases get different fields.
		Random rnd = new Random(seed);
		double[][] gauss = new double[2][width*height*mz];
		for (int k=0; k<width*height*mz; k++)
		{
			double v = fft3[0][k];
			// Each frequency gets an independent phase angle uniform in [-pi, pi), keeping the
			// magnitude v, so the correlation structure is kept while the pattern is random.
			double ph = 2*Math.PI*rnd.nextDouble() - Math.PI;
			double re = v*Math.cos(ph);
			double im = v*Math.sin(ph);
			gauss[0][k] = re;
			gauss[1][k] = im;
		}
		// display
		if (display)
		{
			double[] gaussNorm = xNormArray.norm(gauss[0], 0, 2048);
			for (int k=0; k<gaussNorm.length; k++)
				if (gaussNorm[k] > 25) gaussNorm[k] = 25;
			xDisplay.DispVol(width, height, mz, 1024, 1024, 0, gaussNorm,
				"mix of power spectrum and Gaussian field", true, 2);
		}

		if (verbose) ps.println("iFFT 3D");
		double[][] ifft3 = xFFT.ifft_3d(gauss, width, height, mz);

		// display
		if (display)
		{
			double[] ifft3Norm = xNormArray.norm(ifft3[0], 0, 255);
			for (int k=0; k<ifft3Norm.length; k++) ifft3Norm[k] = Math.log(ifft3Norm[k]);
			xDisplay.DispVol(width, height, mz, 1024, 1024, 4, ifft3Norm, "ifft3D",
				true, 1);
		}

		// Only the real part is returned; thresholdVol ranks these values to decide which voxels
		// join the phase.
		return ifft3[0];
	}
//************************************************************************
	/**
	* Thresholds the filtered volume so that the fraction of set voxels
	* equals the fraction of set pixels in the 2D mask.
	* @param mask       original mask from 2D image
	* @param filtered   corresponding filtered volume
	* @return           thresholded volume
	*/
	//------------------------------------------------------------------------
	public static boolean[] thresholdVol
	(boolean[] mask, double[] filtered)
	//------------------------------------------------------------------------
	{
		// Without a framework every voxel of filtered is a candidate.
		return thresholdVol(mask, filtered, null);
	}
//************************************************************************
	/**
	* Thresholds the filtered volume so that the fraction of set voxels
	* equals the fraction of set pixels in the 2D mask.
	* If a framework is given, only voxels still holding 0xFF000000 there
	* are taken into account.
	* @param mask       original mask from 2D image
	* @param filtered   corresponding filtered volume
	* @param framework  volume of already assigned phases, or null
	* @return           thresholded volume
	*/
	//------------------------------------------------------------------------
	public static boolean[] thresholdVol
	(boolean[] mask, double[] filtered, int[] framework)
	//------------------------------------------------------------------------
	{
		double[] filt;

		// cnt3up counts the set pixels of the 2D mask and fixes the target fraction.
		int cnt3up = 0;
		for (int k=0; k<mask.length; k++) if (mask[k]) cnt3up++;

		if (framework==null)
		{
			// The clone is sorted, leaving filtered in voxel order for the comparison below.
			filt = filtered.clone();
		}
		else // some of the filtered values were already used
		{
			// Only voxels still marked 0xFF000000 are gathered, so the threshold is ranked among
			// free voxels only.
			int filtCount=0;
			for (int k=0; k<filtered.length; k++)
				if (framework[k]==0xFF000000) filtCount++;
			filt = new double[filtCount];
			for (int k=0, j=0; k<filtered.length; k++)
				if (framework[k]==0xFF000000) filt[j++] = filtered[k];
		}

		// Ascending sort so the threshold can be read off by counting from the end.
		java.util.Arrays.sort(filt);

		// The target voxel count scales the 2D fraction to the whole volume: 30 of 100 pixels and
		// 1000 voxels give 300. The product is computed in double, so large volumes do not
		// overflow int.
		int threshInd = (int) Math.round((double) filtered.length*cnt3up/mask.length);
		if (threshInd > filt.length) threshInd = filt.length;
	
		// filt is sorted ascending, so index filt.length-threshInd selects the threshInd-th
		// largest value; since the test below is strict (>), ties at the threshold are left unset.
		// If threshInd is 0 this indexes one past the end; it is capped at filt.length, which a
		// framework may have reduced by removing voxels.
		double thresh = filt[filt.length-threshInd];

		boolean[] thresholded = null;
		thresholded = new boolean[filtered.length];
		// threshholding
		if (framework==null)
		{
			// Voxels strictly above the threshold are set; with distinct values this gives
			// threshInd-1 voxels, e.g. 299 for a target of 300.
			for (int k=0; k<filtered.length; k++) if (filtered[k] > thresh) thresholded[k] = true;
		}
		else
		{
			// Assigned voxels are skipped here too, matching the candidates used to pick the
			// threshold.
			for (int k=0; k<filtered.length; k++) if (
				framework[k]==0xFF000000 && filtered[k] > thresh) thresholded[k] = true;
		}

		return thresholded;
	}
//************************************************************************
	/**
	* This method is called by
	* reko3Dfrom2D(int, int, int, boolean[], int, long, boolean, boolean)
	* in order to extend from 2D to 3D
	*/
	//------------------------------------------------------------------------
	public static double[][] extend2Dto3D
	(int width, int height, int mz, double[][] parts, int mode)
	//------------------------------------------------------------------------
	{
		// The autocorrelation is moved so zero lag sits near the image centre, which the extension
		// around (cx, cy) relies on.
		parts[0] = shiftToCentre2D(width, height, parts[0]);
		if (parts[1] != null) parts[1] = shiftToCentre2D(width, height, parts[1]);

		// One fit object is shared by the extensions of both parts.
		xPolyfit2D fit = new xPolyfit2D(3, 3, false);

		// Centre of the shifted grid in pixel coordinates, e.g. width 256 gives cx = 127.5.
		double cx = (double) width/2-0.5;
		double cy = (double) height/2-0.5;
		double[][] result = new double[2][];
		// mode picks how xTransformFunc.extend2D3D carries the centred 2D function into mz slices.
		result[0] =
		xTransformFunc.extend2D3D(width, height, mz, cx, cy, parts[0], fit, mode);
		if (parts[1] != null)
			result[1] =
			xTransformFunc.extend2D3D(width, height, mz, cx, cy, parts[1], fit, mode);
		else
			result[1] = new double[result[0].length];
		// Shifting back puts zero lag at index 0 again so the result can go straight into fft_3d.
		result[0] = shiftFromCentre3D(width, height, mz, result[0]);
		if (result[1] != null) result[1] = shiftFromCentre3D(width, height, mz, result[1]);
		return result;
	}
//************************************************************************
	/**
	* shift zero frequency to centre
	*/
	//------------------------------------------------------------------------
	public static double[] shiftToCentre2D
	(int mx, int my, double[] parts)
	//------------------------------------------------------------------------
	{
		double[] shifted = new double[parts.length];
		int k=0;
		for (int y=0; y<my; y++)
			for (int x=0; x<mx; x++)
			{
				// Output (x, y) reads input ((x+mx/2)%mx, (y+my/2)%my); for mx = 4 the origin
				// element lands at x = 2.
				int shiftedX = (x + mx/2) % mx;
				int shiftedY = (y + my/2) % my;
				shifted[k++] = parts[shiftedX+shiftedY*mx];
			}
		return shifted;
	}
//************************************************************************
	/**
	* shift zero frequency from centre
	*/
	//------------------------------------------------------------------------
	public static double[] shiftFromCentre3D
	(int mx, int my, int mz, double[] parts)
	//------------------------------------------------------------------------
	{
		double[] shifted = new double[parts.length];
		int k=0;
		for (int z=0; z<mz; z++)
			for (int y=0; y<my; y++)
				for (int x=0; x<mx; x++)
				{
					int shiftedX = (x + mx/2) % mx;
					int shiftedY = (y + my/2) % my;
					int shiftedZ = (z + mz/2) % mz;
					// Scatters input (x, y, z) to ((x+mx/2)%mx, ...), undoing shiftToCentre2D for
					// even sizes: with mx = 4, x = 2 goes back to 0.
					shifted[shiftedX+shiftedY*mx+shiftedZ*mx*my] = parts[k++];
				}
		return shifted;
	}
//************************************************************************
	/**
	* Create 2D test image with given number of filled circles
	* with random radii between min. and max. radius and random centres.
	* @param mx        width
	* @param my        height
	* @param minRad    minimum radius
	* @param maxRad    maximum radius
	* @param numCircles   number of circles
	* @param aspectRatio  aspect ratio of the circles
	*/
	//------------------------------------------------------------------------
	public static double[] create2Dcircles
	(int mx, int my, int minRad, int maxRad,
		int numCircles, double aspectRatio)
	//------------------------------------------------------------------------
	{
		double[] img = new double[mx*my];
		for (int p=0; p<img.length; p++) img[p] = 0;
		// Unseeded generator, so each call yields a different image.
		Random rnd = new Random();

		for (int c=0; c<numCircles; c++)
		{
			// Radius is uniform in [minRad, maxRad); aspectRatio stretches x and shrinks y by the
			// same factor.
			double r = minRad + (maxRad-minRad)*rnd.nextDouble();
			double rx = r * aspectRatio;
			double ry = r / aspectRatio;
			// Centres are uniform over the whole image, so circles near the edge are cut off.
			int cx = (int) Math.round((mx-1) * rnd.nextDouble());
			int cy = (int) Math.round((my-1) * rnd.nextDouble());
				for (int dy=-(int)Math.ceil(ry); dy<=(int)Math.ceil(ry); dy++)
					for (int dx=-(int)Math.ceil(rx); dx<=(int)Math.ceil(rx); dx++)
					{
						// With aspectRatio 1, rx = ry = r and the test reduces to dx*dx + dy*dy <
						// r*r, an open disc of radius r.
						if
						(
							Math.pow(dx+(rx-ry)/2, 2) + dy*dy +
							Math.pow(dx-(rx-ry)/2, 2) + dy*dy <
							rx*rx + ry*ry
						) {
							// Points outside the image are dropped rather than wrapped.
							if (0<=cx+dx && cx+dx<mx && 0<=cy+dy && cy+dy<my)
							img[(cx+dx)+(cy+dy)*mx] = 1;
						}
					}
		}
		return img;
	}
//************************************************************************
	/**
	* Reconstructions in 3D from 2D image.
	* @param mx        texture width
	* @param my        texture height
	* @param mask      original masks from 2D image
	* @param nx        reconstructed width
	* @param ny        height
	* @param nz        number of slices
	* @param option    "1" stops after padding to powers of two, "2" after mirroring,
	*                  "5" after creating the Gaussian volume
	* @param mirror    mirror image
	* @param steps     unused
	* @param percent   unused
	* @return
	*  dimensions followed by the resulting image or volume.
	*/
	// _____________________________________________________________________
	public static Object[] recon3Dfrom2D
	(
		int mx,
		int my,
		double[] mask,
		int nx,
		int ny,
		int nz,
		String option,
		boolean mirror,
		int steps,
		double percent
	)
	// _____________________________________________________________________
	{
		//_______________________________________________________________
		// output dimensions must be powers of two
		if ( Math.abs(Math.log(nx)/Math.log(2) - Math.round(Math.log(nx)/Math.log(2))) > 0.0000001)
			throw new IllegalArgumentException("nx = "+nx+" must be power of two");
		if ( Math.abs(Math.log(ny)/Math.log(2) - Math.round(Math.log(ny)/Math.log(2))) > 0.0000001)
			throw new IllegalArgumentException("ny = "+ny+" must be power of two");
		if ( Math.abs(Math.log(nz)/Math.log(2) - Math.round(Math.log(nz)/Math.log(2))) > 0.0000001)
			throw new IllegalArgumentException("nz = "+nz+" must be power of two");

		//_______________________________________________________________
		// getting source image dimensions
		int smx = mx; if ( Math.abs(Math.log(mx)/Math.log(2) - Math.round(Math.log(mx)/Math.log(2))) > 0.0000001)
		{
			// Sizes that are not powers of two round up to the next one, e.g. mx = 100 gives smx =
			// 128.
			smx = (int) Math.pow(2, Math.ceil(Math.log(mx)/Math.log(2)));
		}

		int smy = my; if ( Math.abs(Math.log(my)/Math.log(2) - Math.round(Math.log(my)/Math.log(2))) > 0.0000001)
		{
			smy = (int) Math.pow(2, Math.ceil(Math.log(my)/Math.log(2)));
		}

			// Padding copies the image reversed into the gap: with mx = 100 and smx = 128, column
			// 100 gets column 99, column 101 gets 98, and so on; regions beyond these copies stay
			// zero.
			if (smx!=mx || smy!=my)
			{
				double[] newMask = new double[smx*smy];
				// pad to powers of two by mirroring
				for (int y=0; y<my; y++)
					for (int x=0; x<mx; x++)
					{int mirrorX=x, mirrorY=y;
						newMask[x + y*smx] = mask[mirrorX + mirrorY*mx];
						if (x+mx    < smx) newMask[(mirrorX+mx    ) + mirrorY*smx] = mask[(mx-1-mirrorX) + mirrorY*mx];
						if (y+my < smy) newMask[mirrorX + (mirrorY+my) *smx] = mask[mirrorX + (my-1-mirrorY)*mx];
						if (x+mx < smx && y+my < smy)
							newMask[(mirrorX+mx) + (mirrorY+my) *smx] = mask[(mx-1-mirrorX) + (my-1-mirrorY)*mx];
					}
				mask = newMask;
				mx = smx;
				my = smy;
			}

		// stop here to reduce image size
		if (option != null && option.equals("1")) return new Object[]{new int[]{mx, my}, mask};

		//_______________________________________________________________
		// mirror image
		if (mirror)
		{
			// Tiles the image with its x, y and xy mirror images into a 2mx by 2my image, so
			// opposite edges match when treated as periodic.
			int smx2 = mx*2;
			int smy2 = my*2;
			double[] newMask = new double[smx2*smy2];
			for (int y=0; y<my; y++)
				for (int x=0; x<mx; x++)
				{
					newMask[x       + y       *smx2] = mask[x + y*mx];
					newMask[x+mx    + y       *smx2] = mask[(mx-1-x) + y*mx];
					newMask[x       + (y+my) *smx2] = mask[x + (my-1-y)*mx];
					newMask[x+mx    + (y+my) *smx2] = mask[(mx-1-x) + (my-1-y)*mx];
				}
			mask = newMask;

			mx = smx2;
			my = smy2;
		}

		// stop here to reduce image size
		if (option != null && option.equals("2")) return new Object[]{new int[]{mx, my}, mask};
		// Beyond option "2" the method always prints and opens display windows.
		ps.println("mx: "+mx+"    my: "+my);
		xDisplay.DispIma(mx, my, xNormArray.norm(mask,0,255), "Mirrored 2D mask");
		double[][] fftImg = xFFT.fft_2d(new double[][]{mask, new double[mx*my]}, mx, my);
		xDisplay.DispIma(mx, my, xNormArray.norm(fftImg[1],0,255), "FFT 2D");

		//_______________________________________________________________
		// initialize 3D Gaussian volume
		double[] gvol = initialGaussVol(nx, ny, nz);
		// Option "5" returns the nx*ny*nz random volume before any filtering.
		if (option != null && option.equals("5"))
			return new Object[]{new int[]{nx, ny, nz}, gvol};
		xDisplay.DispIma(mx, my, xNormArray.norm(gvol, 0,255), "initial 3D Gauss volume");


		double[] filtered = null;
		// binary mask
		boolean[] maskBin = new boolean[mask.length];
		// The possibly padded and mirrored mask is binarised at 0.5 to give the target fraction
		// for thresholding.
		for (int k=0; k<mask.length; k++)
			if (mask[k] > 0.5) maskBin[k] = true;
		boolean[] thresholded = thresholdVol(maskBin, filtered);

		return new Object[]{new int[]{nx, ny, nz}, thresholded};
	}
//************************************************************************
	/**
	* local 2D linear interpolation
	*/
	// _____________________________________________________________________
	public static double linear2D
	(
		double[] ax1,
		double[] ax2,
		double[] spacing,
		double y,
		double x
	)
	// _____________________________________________________________________
	{
		// ax1y and ax2y interpolate entries 0 and 2 of ax1 and ax2 in x between spacing[0] and
		// spacing[2]; imx and myy do the same for entries 1 and 3 between spacing[1] and
		// spacing[3]. Each pair of spacing values must differ.
		double ax1y = ax1[0] + (ax1[2] - ax1[0])*(x - spacing[0]) / (spacing[2] - spacing[0]);
		double ax2y = ax2[0] + (ax2[2] - ax2[0])*(x - spacing[0]) / (spacing[2] - spacing[0]);
		double imx = ax2[1] + (ax2[3] - ax2[1])*(x - spacing[1]) / (spacing[3] - spacing[1]);
		double myy = ax1[1] + (ax1[3] - ax1[1])*(x - spacing[1]) / (spacing[3] - spacing[1]);

		// The final blend runs from ax1y to myy as y goes from ax2y to imx, so imx must differ
		// from ax2y.
		return ax1y + (myy - ax1y) * (y - ax2y) / (imx - ax2y);
	}
//************************************************************************
	/**
	* create initial 3D Gauss volume
	*/
	// _____________________________________________________________________
	public static double[] initialGaussVol
	(
		int mx,
		int my,
		int nz
	)
	// _____________________________________________________________________
	{
		// Each voxel is an independent draw from getRandom of a generator built with arguments 0.0
		// and 1.0.
		xBoxMuller gauss = new xBoxMuller(0.0, 1.0);

		double[] vol = new double[mx*my*nz];
		for (int k=0; k<vol.length; k++)
			vol[k] = gauss.getRandom();
		return vol;
	}
//************************************************************************
	/**
	* filter volume
	*/
	// _____________________________________________________________________
	public static double[] filterVol
	(
		int mx,
		int my,
		int nz,
		double[] ref,
		int sx,
		int sy,
		int sz,
		double[] sub
	)
	// _____________________________________________________________________
	{
		// ploc is a zero-filled volume of ref's size that receives sub in its low corner.
		double[] ploc = new double[mx*my*nz];

		// Copies only the overlap of the two sizes, so a larger sub is cropped and a smaller one
		// is zero-padded, e.g. sub 8x8x8 into a 64x64x64 volume.
		for (int z=0; z<Math.min(nz, sz); z++)
			for (int y=0; y<Math.min(my, sy); y++)
				for (int x=0; x<Math.min(mx, sx); x++)
					ploc[x + y*mx + z*mx*my] = sub[x + y*sx + z*sx*sy];

		// The correlation is computed on volumes of the same mx*my*nz size.
		return xCorrel.correl_3d(ref, ploc, mx, my, nz);
	}

//************************************************************************
	/**
	* histogram method
	*/
	//------------------------------------------------------------------------
	public static double[] phaseParts(int[] image)
	//------------------------------------------------------------------------
	{
		// One fraction per distinct value, in the order xUnique.getUnique returns them.
		int[] unique = xUnique.getUnique(image);
		double[] result = new double[unique.length];
		for (int p=0; p<unique.length; p++)
		{
			int n = 0;
			for (int q=0; q<image.length; q++)
				if (image[q]==unique[p]) n++;
			// Fraction of pixels holding this value, e.g. 25 of 100 pixels gives 0.25; the
			// fractions add up to 1.
			result[p] = (double) n / image.length;
		}
		return result;
	}



}
