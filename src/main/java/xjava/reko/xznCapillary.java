/*
 * Removes stripe artefacts from a tube-shaped object in a single 2D image or in a whole 3D volume.
 * It thresholds and crops the data into a mask of the tube wall. It finds the interior by region
 * growing from the centroid of the unmasked pixels, takes two boundary points in the first row and
 * two in the last row, and warps each row so both boundaries become vertical. A wavelet stripe
 * filter then runs on the warped image, which is warped back afterwards. For volumes, xnCapillary2
 * first resamples the data into cylinder coordinates and sends every resulting plane through
 * xCapillary22, which in turn calls straigthenLines and straigthen; gravityPoint serves both entry
 * points. xnCapillary1 is a separate entry point that replaces everything outside the tube
 * interior with the volume minimum.
 */
package xjava.reko;

import java.io.File;
import java.util.Calendar;

import lombok.SneakyThrows;
import xjava.display.xDisplay;
import xjava.file.xImageVolIO;
import xjava.filter.xStripes;
import xjava.morph.xMorphOps;
import xjava.polyfit.xPolyfit2Df;
import xjava.polyfit.xTransformFuncF;
import xjava.region.xRegGrow2D;
import xjava.region.xnRegGrow2D;
import xjava.utilities.xArgs;
import xjava.utilities.xInputArgs;
import xjava.utilities.xMinMax;

/**
 * Holds only static methods and no fields, so no state is shared between calls; every intermediate
 * array lives inside the running method.
 */
public class xznCapillary {

	
	/**
	 * Only xnCapillary2 is started from here; xnCapillary1 must be called directly.
	 */
	public static void main(String[] args) {
		
		xnCapillary2(args);
	}
	
	
	// THIS PROGRAM IS FOR REMOVING STRIPED RING ARTEFACTS WHICH ARE OBSERVED 
	// FROM A SAGITAL ANGLE OF GLASS CAPILLARIES CONTAINING SAMPLE MATERIAL
	// TO BE INVESTIGATED.
	// ===================================================================
	@SneakyThrows
	public static void xnCapillary2(String[] args)
	{											  
		// default arguments
		String inPath = null;
		String outPath = null;
		String preamble = "x";
		// With these defaults every pixel from 0 upward passes the threshold test, while negative
		// values and NaN never enter the mask.
		double thresLow = 0.0, thresHigh = Double.MAX_VALUE;
		double cropInRad = 0.0, cropOutRad = 0.0;
		int ssx = 0, ssy = 0;
		double constraintDiam = 0.0;
		int deleteIslands = 0;
		// Each straightened image gets bx extra columns on both sides, so with the default 100 a
		// width of 512 becomes 712 during filtering.
		int bx = 100;
		String waveletType = "db15";
		String decomposSstring = "0:9";
		int[] decomposS = null;
		double filterWidth = 2;
		// A value of -1, or any value of 0 or below, never stops early; a positive value n returns
		// right after the step check numbered n.
		int leaveStep = -1;
		boolean linearInterpol = false;
		boolean verbose = false;
		String display = null;
		Object[] displayInts = null; 
		
		// An empty call is turned into the single argument -u for xArgs.getArgs; the later inPath
		// check then ends the run with exit status 0.
		if (args.length == 0) {
			args = new String[] { "-u" };
		}
		
		// The returned array holds one slot per put call, in the same order, and a slot is null
		// when its option was not given. The reads below advance longi once per slot, so they must
		// keep exactly this order; a new option needs a new read at the matching position.
		Object[] argl = xArgs.getArgs(args, "xjava.file.xznCapillary", 
				"This program is for the correction of ring artifacts evoked by a glass capillary containing the material that is being investigated.  "+
				"In a sagital view both, glass capillary as well as evoked ring artefacts are transformed to vertical stripes.  "+
				"However, since the glass capillary is not necessarily perfectly vertical, and since its diameter tapers off from down to top, "+
				"those stripes are neither vertical nor dont show uniform directions in the same slice.  Stripes removal in the sagital view "+
				"thus requires previous transformation to achieve uniformly vertical stripes.  The program handles either single sagital images, "+
				"or complete 3D volumes.  The top and bottom capillary location is detected and the transformation interpolated between top and bottom side "+
				"of the capillary.\n"+
				"\n"+
				"The process performs after the following scheme:\n"+
				"\n"+
				"2D:\n"+
				"1. read image (sagital slice of capillary)\n"+
				"2. crop from inside and outside if required\n"+
				"3. threshold capillary\n"+
				"4. remove islands in capillary mask if required\n"+
				"5. create mask inside capillary\n"+
				"6. mark inner boundaries of capillary\n"+
				"7. transform to straight capillaries\n"+
				"8. remove stripes\n"+
				"9. backtransform\n"+
				"A. write new image to file\n"+
				"\n"+
				"3D:\n"+
				"1. 3D read image volume (glass capillary with a substance inside)\n"+
				"2. circular crop from inside and from outside to constrict the capillary region\n"+
				"3. threshold capillary\n"+
				"4. remove islands in capillary mask if required\n"+
				"5. create mask inside capillary\n"+
				"6. convert volume from cartesian to cylinder coordinates\n"+
				"7. convert capillary mask from cartesian to cylinder coordinates\n"+
				"8. detect capillary boundaries in the top and bottom images\n"+
				"9. transform to straight capillaries\n"+
				"A. filter for stripe removal\n"+
				"B. backtransform\n"+
				"C. write new volume to file\n",
				new xArgs()
		.put("-i  <inPath>", 's', "Input path for volume.  (Default: "+inPath+")")	
		.put("-o  <outputPath>", 's', "Output path for image(s).  (Default: "+outPath+")")
		.put("-p  <preamble>", 's', "Preamble for new image(s).  (Default: "+preamble+")")
		.put("-tc  <thresLow [thresHigh]>", 'd', "Lower and higher threshold for creating a mask of the capillary.  (Default: "+thresLow+", "+thresHigh+")", 0)
		.put("-cc  <[inRad] outRad>", 'd', "Crop capillary mask from inside and / or outside by a circular mask of a certain radius.  Any radius <= 0 is not being considered.  (Default: "+cropInRad+", "+cropOutRad+")", 0)
		.put("-sc  <ssx ssy>", 'i', "Displacement from the image centre in (x, y) of circular capillary mask defined by the option -cc.  (Default: "+ssx+", "+ssy+")", 0)
		.put("-r  <diam>", 'd', "Diameter of constraint.  (Default: '"+constraintDiam+"')")
		.put("-mc  <minVox>", 'i', "Remove masked islands smaller than a specific size from the capillary mask in each single slice.  (Default: "+deleteIslands+")")
		.put("-b  <bx>", 'i', "Additional border for the output image to the left and to the right.  (Default: "+bx+")")
		.put("-wt  <waveletType>", 's', "Wavelet type (haar, \n"+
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
					"modbicoif).  (Default: '"+waveletType+"')")
		.put("-wd  <decomposIDs>", 's', "ID's of the wavelet decompositions which are to be filtered "+
				"in case of filters using Wavelets.  Uses Matlab notation, that is, ':' is allowed, i.e. '0:3' means 0,1,2,3 or '5:3:14,1:2:4,10' means 5,8,11,14,1,3,10 (comma separated numbers are allowed as well).  (Default: '"+decomposSstring+"')")
		.put("-wf  <filterWidth>", 'd', "Filter width for frequency clipping of vertical Wavelet decompositions for the filter type 'wf'.  (Default: '"+filterWidth+"')")
		.put("-z  <step>", 'i', "Number of process steps to go.  (Default: "+leaveStep+")")		
		.put("-n", 'b', "Interpolation instead of nearest neighbour?  (Default: "+linearInterpol+")")
		.put("-v", 'b', "Verbose?  (Default: "+verbose+")")
		.put("-d", 's', "Display images?  (Default: "+display+")"));
								
		int longi = 0;
		
		// longi++ moves to the next slot and longi-1 reads the slot just passed, so every block
		// consumes one slot whether or not it is null.
		if (argl[longi++] != null) {
			inPath = ((String) argl[longi-1]).replace('\\', '/');
		}
		// Without an input path nothing can run, so the JVM exits with status 0.
		if (inPath == null) {System.exit(0);}
		if (argl[longi++] != null) {
			outPath = ((String) argl[longi-1]).replace('\\', '/');
		}
		if (argl[longi++] != null) {
			preamble = (String) argl[longi-1];
			// A preamble that starts with "-" is taken to be another option swallowed as a value,
			// and it becomes the empty string instead.
			if (preamble.startsWith("-")) {
				preamble = "";
			}
		}
		if (argl[longi++] != null) {
			double[] thres = (double[]) argl[longi-1];
			// One value sets only the lower bound: "-tc 1000" keeps thresHigh at Double.MAX_VALUE,
			// while "-tc 1000 5000" sets both bounds.
			if (thres.length > 1) {
				thresLow = thres[0];
				thresHigh = thres[1];				
			} else {
				thresLow = thres[0];				
			}
		}
		if (argl[longi++] != null) {
			double[] crop = (double[]) argl[longi-1];
			// With two values the first is the inner radius and the second the outer one; with a
			// single value only the outer radius is set, for example "-cc 200".
			if (crop.length > 1) {
				cropInRad = crop[0];
				cropOutRad = crop[1];
			} else {
				cropOutRad = crop[0];				
			}
		}
		if (argl[longi++] != null) {
			// Both shift values are read, so this option needs two integers; a single value throws
			// ArrayIndexOutOfBoundsException.
			int[] sshift = (int[]) argl[longi-1];
			ssx = sshift[0];
			ssy = sshift[1];
		}
		if (argl[longi++] != null) {
			constraintDiam = (Double) argl[longi-1];
		}
		if (argl[longi++] != null) {
			deleteIslands = (Integer) argl[longi-1];
		}
		if (argl[longi++] != null) {
			bx = (Integer) argl[longi-1];
		}
		if (argl[longi++] != null) {
			waveletType = (String) argl[longi-1];
		}
		if (argl[longi++] != null) {
			decomposSstring = (String) argl[longi-1];
		}
		if (decomposSstring != null) {
			// The decomposition ids are parsed once here, so the 2D path and every plane of the 3D
			// path share the same int array.
			decomposS = xInputArgs.parseNvariablesInt(decomposSstring);
		}
		if (argl[longi++] != null) {
			filterWidth = (Double) argl[longi-1];
		}
		if (argl[longi++] != null) {
			leaveStep = (Integer) argl[longi-1];
		}
		if (argl[longi++] != null) {
			// Flags start as false, so giving the flag switches it on; giving it never switches it
			// back.
			linearInterpol = !linearInterpol;
		}
		if (argl[longi++] != null) {
			verbose = !verbose;
		}
		if (argl[longi++] != null) {
			display = (String) argl[longi-1];
		}
		// The id list is rebuilt with slashes on both ends, so "3,5" becomes "/3/5/". The checks
		// that follow search for "/n/", which means "/1/" never matches 10 or 11. If parsing
		// fails, ids 0 to 127 are all turned on.
		if (display != null) {
			int[] displayIntsa = null; 
			try {
				displayIntsa = xInputArgs.parseNvariablesInt(display);
				display = "/";
				for (int di = 0; di < displayIntsa.length; di++) {
					display += displayIntsa[di]+"/";
				}
			}
			catch (Exception ex) {
				displayIntsa = new int[128];
				display = "/";
				for (int di = 0; di < displayIntsa.length; di++) {
					displayIntsa[di] = di;
					display += displayIntsa[di]+"/";
				}
			}
		}

		
		// Rebuilds the command line from the arguments as received, after any replacement of an
		// empty call.
		String what = "java xjava.reko.xznCapillary";
		for (int u = 0; u < args.length; u++) {
			what += " "+args[u];
		}
		if (verbose) {System.out.println("Call: "+what);}	

		if (verbose) {System.out.println("started at "+Calendar.getInstance().getTime());}
		

		// A regular file is processed as one 2D image. Any other existing path, such as a
		// directory, is read as a 3D volume. A path that does not exist reaches neither branch, so
		// only the verbose timing lines are printed.
		if (new File(inPath).exists() && new File(inPath).isFile()) {
			
			// readImaF returns the pixels, then {mx, my}, then {bits, bands}; a pixel at (x, y)
			// sits at index x + y*mx.
			Object[] images = xImageVolIO.readImaF(inPath);
			float[] image = (float[]) images[0];
			// staircaseImage is the working copy that the crops overwrite and that the mask is
			// built from; image itself stays unmodified, and a fresh clone of it is what gets
			// filtered.
			float[] staircaseImage = image.clone();
			int mx = ((int[]) images[1])[0]; int my = ((int[]) images[1])[1];
			int numbits = ((int[]) images[2])[0], numbands = ((int[]) images[2])[1];
			if (verbose) {System.out.println("image: mx = "+mx+", my = "+my+", numbits = "+numbits+", numbands = "+numbands);}
			
			if (display != null && display.indexOf("/1/") >= 0) {
				xDisplay.DispIma(mx, my, staircaseImage, "original capillary", true, 2);				
			}
			// Each check has the form leaveStep <= n, so "-z 3" passes the checks for steps 1 and
			// 2 and returns at the check for step 3.
			if (leaveStep > 0 && leaveStep <= 1) {return;}
						
			
/////////////////////////////////
// cutting out various areas
/////////////////////////////////				

			// ** cut from inside with given radius
			if (cropInRad > 0) {

				if (verbose) {System.out.println("crop from inside with "+cropInRad);}
				
				// Zeroes a vertical band of columns rather than a disc. With mx = 100 and
				// cropInRad = 10, columns 11 to 88 are cleared, shifted right by ssx, and writes
				// that would fall outside the row are skipped; ssy plays no part in 2D.
				for (int y=0; y<my; y++) {
					for (int x=0; x<mx; x++) {
						if (cropInRad < x && x < mx-1-cropInRad) {							
							if (0 <= x+ssx && x+ssx < mx) {
								staircaseImage[(x+ssx)+y*mx] = 0;
							}
						}
					}
				}
			}
				
			// ** cut from outside with given radius
			if (cropOutRad > 0) {

				if (verbose) {System.out.println("crop from outside with "+cropOutRad);}
				
				for (int y=0; y<my; y++) {
					for (int x=0; x<mx; x++) {
						// The empty branch belongs to the negated test, so a pixel is cleared only
						// in the else case. With mx = 100, cropOutRad = 20 and ssx = 0, columns
						// 0–19 and 80–99 are zeroed; with ssx = 5 the cleared columns become 0–24
						// and 85–99.
						if (! (cropOutRad > x - ssx || x - ssx > mx-1-cropOutRad)) {
						} else {
							staircaseImage[x+y*mx] = 0;
						}
					}
				}
			}
			
			// ** check minimal image value
			float minValue = staircaseImage[0];
			float maxValue = staircaseImage[0];
			for (int i=0; i<staircaseImage.length; i++) {
				if (staircaseImage[i] < minValue) {
					minValue = staircaseImage[i];
				}
				if (staircaseImage[i] > maxValue) {
					maxValue = staircaseImage[i];
				}
			}
			// In 2D the extremes are only reported and feed no later step.
			if (verbose) {System.out.println("minimal / maximal image values: "+minValue+", "+maxValue);}

			if (display != null && display.indexOf("/2/") >= 0) {
				xDisplay.DispIma(mx, my, staircaseImage, "cropped capillary", true, 2);				
			}
			if (leaveStep > 0 && leaveStep <= 2) {return;}

/////////////////////////////////
// creating a mask of the capillary
/////////////////////////////////				

			// ** thresholding the image for a mask of the capillary
			if (verbose) {System.out.println("threshold capillary with "+thresLow+", "+thresHigh);}
			boolean[] staircaseMask = new boolean[mx*my];
			for (int i=0; i<staircaseMask.length; i++) {
				// Both bounds are inclusive, so a pixel exactly equal to thresLow or thresHigh
				// enters the mask.
				if (thresLow <= staircaseImage[i] && staircaseImage[i] <= thresHigh) {
					staircaseMask[i] = true;
				}
			}
			
			if (display != null && display.indexOf("/3/") >= 0) {
				xDisplay.DispIma(mx, my, staircaseMask, "thresholded capillary", true);				
			}
			if (leaveStep > 0 && leaveStep <= 3) {return;}
			
			
			// ** reduce noise within the mask
			if (deleteIslands > 0) {
				if (verbose) {System.out.println("remove islands < "+deleteIslands+" in capillary mask");}
				// bwareaopen with connectivity 8 returns a new mask, which replaces the old one.
				staircaseMask = new xMorphOps(mx, my, staircaseMask).bwareaopen(deleteIslands, 8);
				
				if (display != null && display.indexOf("/4/") >= 0) {
					xDisplay.DispIma(mx, my, staircaseMask, "capillary mask, islands removed", true);
				}
			}
			if (leaveStep > 0 && leaveStep <= 4) {return;}
			
			
			// ** create mask inside the capillary
			if (verbose) {System.out.println("create mask inside capillary");}
				
			// staircaseInsideMask is the same array as staircaseMask, so the arraycopy further
			// down overwrites the wall mask with the interior. The outside array is filled before
			// that copy, so it still holds the inverted wall mask.
			boolean[] staircaseInsideMask = staircaseMask;			
			boolean[] outside = new boolean[mx*my];
			for (int i=0; i<outside.length; i++) {
				outside[i] = ! staircaseMask[i];
			}
			
			double[] midinside = new double[0];
			// The centroid of all pixels outside the wall mask becomes the seed. After rounding, a
			// centroid of (250.6, 99.4) gives the index 251 + 99*mx.
			midinside = gravityPoint(mx, my, outside);
						
			int midi = (int) Math.round(midinside[0]) + ((int) Math.round(midinside[1]))*mx;
			int[] inside = new int[0];
			// A diameter of 0 selects the plain region growth; any other value selects the
			// constrained variant with that diameter. Both grow over the outside pixels with
			// connectivity 8 and return a list of pixel indices.
			if (constraintDiam == 0) {
				inside = xRegGrow2D.reggro2D(mx, my, midi, 8, outside);
			} else {
				inside = xnRegGrow2D.conreggro2D(mx, my, midi, 8, constraintDiam, outside);
			}
			boolean[] imaInside = new boolean[mx*my];
			for (int i=0; i<inside.length; i++) {
				imaInside[inside[i]] = true;
			}
			System.arraycopy(imaInside, 0, staircaseInsideMask, 0, mx*my);
			
			if (display != null && display.indexOf("/5/") >= 0) {
				xDisplay.DispIma(mx, my, staircaseInsideMask, "inside capillary mask", true);
			}	
			if (leaveStep > 0 && leaveStep <= 5) {return;}

			
/////////////////////////////////
// control points inside the capillary	
/////////////////////////////////				

			float[] imaDispStaircase = image.clone();
			
			// search point p_11 in first row inside capillary
			int p11 = 0;
			// Because of the post-increment the scan stops one index past the first interior
			// pixel, so an interior pixel first met at column 40 gives p11 = 41. The loop has no
			// bound of its own, so the first row is expected to contain interior pixels.
			while (! staircaseInsideMask[p11++]) {}
			if (verbose) {System.out.println("p11=("+p11+",0)");}
			double[] top11 = new double[] {p11, 0};
			
			
			// search point p_12 in first row inside capillary
			int p12 = mx-1;
			// The scan runs leftward from the end of the first row, and the post-decrement leaves
			// p12 one column left of the last interior pixel.
			while (! staircaseInsideMask[p12--]) {}
			if (verbose) {System.out.println("p12=("+p12+",0)");}
			double[] top12 = new double[] {p12, 0};

			
			// search point p_21 in last row inside capillary
			int p21 = (my-1)*mx;
			// The scan starts at the first index of the last row. With mx = 200 and my = 50 it
			// starts at 9800; a first interior pixel at 9840 leaves p21 = 9841, which is column 41
			// after the modulo.
			while (! staircaseInsideMask[p21++]) {}
			if (verbose) {System.out.println("p21=("+(p21%mx)+","+(my-1)+")");}
			double[] bottom21 = new double[] {p21%mx, my-1};
			
			
			// search point p_22 in last row inside capillary
			int p22 = mx*my-1;
			// The scan runs backward from the last pixel of the image, and p22 ends one index
			// before the last interior pixel of the bottom row.
			while (! staircaseInsideMask[p22--]) {}
			if (verbose) {System.out.println("p22=("+(p22%mx)+","+(my-1)+")");}			
			double[] bottom22 = new double[] {p22%mx, my-1};

			
			// mark control points for display
			int rad = -1;
			for (int y = -rad; y <= rad; y++) {
				for (int x = -rad; x <= rad; x++) {
					if (0 <= (int) top11[0]+x && (int) top11[0]+x < mx && 0 <= (int) top11[1]+y && (int) top11[1]+y < my) {
						imaDispStaircase[((int) top11[0]+x)+((int) top11[1]+y)*mx] = 32767;
					}
					if (0 <= (int) top12[0]+x && (int) top12[0]+x < mx && 0 <= (int) top12[1]+y && (int) top12[1]+y < my) {
						imaDispStaircase[((int) top12[0]+x)+((int) top12[1]+y)*mx] = 32767;
					}
					if (0 <= (int) bottom21[0]+x && (int) bottom21[0]+x < mx && 0 <= (int) bottom21[1]+y && (int) bottom21[1]+y < my) {
						imaDispStaircase[((int) bottom21[0]+x)+((int) bottom21[1]+y)*mx] = 32767;
					}
					if (0 <= (int) bottom22[0]+x && (int) bottom22[0]+x < mx && 0 <= (int) bottom22[1]+y && (int) bottom22[1]+y < my) {
						imaDispStaircase[((int) bottom22[0]+x)+((int) bottom22[1]+y)*mx] = 32767;
					}
				}
			}
			
			if (display != null && display.indexOf("/6/") >= 0) {
				xDisplay.DispIma(mx, my, imaDispStaircase, "original image", true, 2);
			}
			// After step 6 the 2D path makes no further leaveStep checks. Stripe removal then
			// works on a fresh clone of the untouched image and uses the control points taken from
			// the interior mask.
			if (leaveStep > 0 && leaveStep <= 6) {return;}
								
			
/////////////////////////////////
// remove stripes 	
/////////////////////////////////				
			
			float[] remedied = xCapillary22(mx, my, image.clone(), bx, top11, top12, bottom21, bottom22, waveletType, decomposS, filterWidth, linearInterpol, 
					display, verbose);


/////////////////////////////////
// write results
/////////////////////////////////				
			
			if (outPath != null) {
				// The output name is "x" plus the input file name, written into outPath; for
				// example inPath "a/b/slice.tif" and outPath "out" give "out/xslice.tif".
				String shortname = inPath; if (shortname.indexOf('/') >= 0) {shortname = shortname.substring(shortname.lastIndexOf('/')+1);}
				xImageVolIO.writeIma(outPath+"/x"+shortname, remedied, mx, my);
			}

		}	


		else if (new File(inPath).exists()) {
		
			
	/////////////////////////////////
	// reading image volume
	/////////////////////////////////				

			if (verbose) {System.out.println("read image volume "+inPath);}
			// readVol returns mx, my, mz and the float data at positions 0 to 3. Bit depth and
			// band count are read from positions 10 and 11 for long results, and from positions 7
			// and 8 otherwise.
			Object[] loaded = xImageVolIO.readVol(inPath, 'f', false);
			
			int mx = (Integer) loaded[0];
			int my = (Integer) loaded[1];
			int mz = (Integer) loaded[2];
			float[] image = (float[]) loaded[3];
			int numbits = 8;
			int numbands = 1;
			if (loaded.length >= 10) {
				numbits = (Integer) loaded[10];
				numbands = (Integer) loaded[11];
			} else {
				numbits = (Integer) loaded[7];
				numbands = (Integer) loaded[8];
			}
			if (verbose) {System.out.println("image: mx = "+mx+", my = "+my+", mz = "+mz+", numBits = "+numbits+", numBands = "+numbands);}
			
			// imageCapillary keeps the uncropped data that is later transformed and filtered;
			// image is cropped in place and only serves to build the masks.
			float[] imageCapillary = image.clone();
	
					
			// check minimal image value
			float[] originalMinMax = xMinMax.minmax(image);
			if (verbose) {System.out.println("minimal / maximal image values: "+originalMinMax[0]+", "+originalMinMax[1]);}

			
			if (display != null && display.indexOf("/1/") >= 0) {
				xDisplay.DispVol(mx, my, mz, 1024, 1024, 2, image, "original volume", true, 2);				
			}
			if (leaveStep > 0 && leaveStep <= 1) {return;}

	
	/////////////////////////////////
	// cutting out various areas
	/////////////////////////////////				

			// cut from inside with given radius
			if (cropInRad > 0) {
				if (verbose) {System.out.println("crop from inside");}
				for (int z=0; z<mz; z++) {
					for (int y=0; y<my; y++) {
						for (int x=0; x<mx; x++) {
							// The circle centre is (mx/2 + ssx, my/2 + ssy) with integer division,
							// so mx = 511 puts the centre at column 255 + ssx. Every slice is
							// cropped with the same circle.
							double radius = Math.sqrt(Math.pow(x-mx/2-ssx, 2) + Math.pow(y-my/2-ssy, 2));
							if (radius < cropInRad) {
								image[x+y*mx+z*mx*my] = 0;
							}
						}
					}
				}
			}
									
			// cut from outside with given radius
			if (cropOutRad > 0) {

				if (verbose) {System.out.println("crop from outside");}
				
				for (int z=0; z<mz; z++) {
					for (int y=0; y<my; y++) {
						for (int x=0; x<mx; x++) {
							double radius = Math.sqrt(Math.pow(x-mx/2-ssx, 2) + Math.pow(y-my/2-ssy, 2));							
							// Voxels whose distance from the shifted centre exceeds cropOutRad are
							// cleared; voxels exactly at that radius stay.
							if (radius > cropOutRad) {
								image[x+y*mx+z*mx*my] = 0;
							}
						}
					}
				}
			}
			if (display != null && display.indexOf("/2/") >= 0) {
				xDisplay.DispVol(mx, my, mz, 1024, 1024, 2, image, "cropped volume", false, 2);				
			}
			if (leaveStep > 0 && leaveStep <= 2) {return;}

				
	/////////////////////////////////
	// creating a mask of the capillary
	/////////////////////////////////				

			// thresholding the image for a mask of the capillary
			if (verbose) {System.out.println("threshold capillary");}
			boolean[] mask = new boolean[mx*my*mz];
			for (int i=0; i<mask.length; i++) {
				// Builds one wall mask for the whole volume with the same inclusive bounds as in
				// the 2D path.
				if (thresLow <= image[i] && image[i] <= thresHigh) {
					mask[i] = true;
				}
			}
			if (display != null && display.indexOf("/3/") >= 0) {
				xDisplay.DispVol(mx, my, mz, 1024, 1024, 2, "thresholded capillary", false, mask);				
			}
			if (leaveStep > 0 && leaveStep <= 3) {return;}
			
			
			// reduce noise within the mask
			if (deleteIslands > 0) {
				if (verbose) {System.out.println("remove islands in capillary mask");}
				// Islands are removed slice by slice with connectivity 8: each slice is copied
				// out, filtered and copied back to its offset z*mx*my.
				for (int z=0; z<mz; z++) {
					
					boolean[] ima = new boolean[mx*my];
					System.arraycopy(mask, z*mx*my, ima, 0, mx*my);
					ima = new xMorphOps(mx, my, ima).bwareaopen(deleteIslands, 8);
					System.arraycopy(ima, 0, mask, z*mx*my, mx*my);
				}				
				if (display != null && display.indexOf("/4/") >= 0) {
					xDisplay.DispVol(mx, my, mz, 1024, 1024, 2, "capillary mask, islands removed", false, mask);
				}
			}
			if (leaveStep > 0 && leaveStep <= 4) {return;}
				
			
			// create mask inside the capillary
			if (verbose) {System.out.println("create mask inside capillary");}
				
	
			// mids keeps one centroid per slice; these centroids later decide the axis of the
			// cylinder transform.
			double[][] mids = new double[mz][0];
			boolean[] insideMask = new boolean[mask.length];
			for (int z=0; z<mz; z++) {
			
				boolean[] outside = new boolean[mx*my];
				for (int i=0; i<outside.length; i++) {
					outside[i] = ! mask[i+z*mx*my];
				}
				
				mids[z] = gravityPoint(mx, my, outside);
							
				int midi = (int) Math.round(mids[z][0]) + ((int) Math.round(mids[z][1]))*mx;
				int[] inside = new int[0];
				if (constraintDiam == 0) {
					// The 3D path grows the interior with connectivity 4, whereas the 2D path uses
					// connectivity 8.
					inside = xRegGrow2D.reggro2D(mx, my, midi, 4, outside);
				} else {
					inside = xnRegGrow2D.conreggro2D(mx, my, midi, 4, constraintDiam, outside);
				}
				boolean[] imaInside = new boolean[mx*my];
				for (int i=0; i<inside.length; i++) {
					imaInside[inside[i]] = true;
				}
				System.arraycopy(imaInside, 0, insideMask, z*mx*my, mx*my);
			}
			if (display != null && display.indexOf("/5/") >= 0) {
				xDisplay.DispVol(mx, my, mz, 1024, 1024, 2, "inside capillary mask", false, insideMask);
			}	

			// Joining the interior to the wall mask gives filled cross-sections, so the boundary
			// scans below find the outer edge of the wall rather than its inner edge.
			for (int i = 0; i < mask.length; i++) {
				if (insideMask[i]) {
					mask[i] = true;
				}
			}
			if (display != null && display.indexOf("/5/") >= 0) {
				xDisplay.DispVol(mx, my, mz, 1024, 1024, 2, "capillary mask plus inside", false, mask);
			}	
			if (leaveStep > 0 && leaveStep <= 5) {return;}

			
	/////////////////////////////////
	// convert capillary volume into cylinder coordinates 
	/////////////////////////////////				

			if (verbose) {System.out.println("convert volume from cartesian to cylinder coordinates");}			

			// cylindric volume dimensions
			int mxc = (mx > my ? mx : my)*2; int myc = mx > my ? mx : my;
			
			
			// average centre point over all slices
			double[] centre = new double[2];
			// All slices share one axis, placed at the mean of the per-slice centroids.
			for (int i = 0; i < mz; i++) {
				centre[0] += mids[i][0];					
				centre[1] += mids[i][1];					
			}
			centre[0] /= mz;
			centre[1] /= mz;
			
			// interpolation used for the coordinate transformations
			xPolyfit2Df xfpc = new xPolyfit2Df(5, 5, false);

			// In the result, a voxel sits at x + z*mxc + y*mxc*mz, so each of the myc planes is an
			// mxc × mz image whose rows are the slices; the displays and the filter loop below use
			// this layout.
			float[] cylinder = xTransformFuncF.xcart2cyl2(mx, my, mz, mxc, myc, centre[0], centre[1], imageCapillary, originalMinMax[0], xfpc);
					
			xMinMax.ciminmax(originalMinMax, cylinder);
			
			if (display != null && display.indexOf("/6/") >= 0) {
				xDisplay.DispVol(mxc, mz, myc, 1024, 1024, 2, cylinder, "volume in cylinder coordinates", false, 2);
			}
			if (leaveStep > 0 && leaveStep <= 6) {return;}
	
			
	/////////////////////////////////
	// convert mask into cylinder coordinates and get boundary points
	/////////////////////////////////				

			if (verbose) {System.out.println("convert capillary mask from cartesian to cylinder coordinates");}			
			
			// The mask is turned into floats of 0 and 1 so that it can pass through the same
			// interpolating transform as the data, using 0 in place of the data minimum.
			float[] imageMask = new float[mask.length];
			for (int i=0; i<imageMask.length; i++) {
				if (mask[i]) {
					imageMask[i] = 1;
				}
			}
			float[] maskC = xTransformFuncF.xcart2cyl2(mx, my, mz, mxc, myc, centre[0], centre[1], imageMask, 0, xfpc);
			
			
			boolean[] maskCylinder = new boolean[maskC.length];
			for (int y = 0; y < myc; y++) {
				for (int z = 0; z < mz; z++) {
					for (int x = 0; x < mxc; x++) {
						
						// Interpolation blurs the mask, so 0.5 is used to binarise it again; for
						// example 0.62 becomes true and 0.31 becomes false. maskC is set to 0 or 1
						// to match.
						if (maskC[x+z*mxc+y*mxc*mz] >= 0.5) {
							maskCylinder[x+z*mxc+y*mxc*mz] = true;
							maskC[x+z*mxc+y*mxc*mz] = 1;
						} else {
							maskC[x+z*mxc+y*mxc*mz] = 0;
						}
					}
				}				
			}
			
			if (display != null && display.indexOf("/7/") >= 0) {
				xDisplay.DispVol(mxc, mz, myc, 1024, 1024, 2, "capillary mask in cylinder coordinates", false, maskCylinder);
			}
			if (leaveStep > 0 && leaveStep <= 7) {return;}
		
			
	/////////////////////////////////
	// get boundary points in all images in all four cylindric directions
	/////////////////////////////////			
					
			if (verbose) {System.out.println("detect capillary points");}

			
			double[][] p11 = new double[myc][0];
			double[][] p12 = new double[myc][0];
			double[][] p21 = new double[myc][0];
			double[][] p22 = new double[myc][0];
			for (int y = 0; y < myc; y++) {

				// from top, left border
				int x = 0;
				// Scans the top row (z = 0) of plane y. Unlike the 2D scans, these loops are
				// bounded: a row with no mask pixel leaves x at mxc for the left scan and at -1
				// for the right scan.
				while (x < mxc && ! maskCylinder[x+y*mxc*mz]) {
					x++;
				}				
				p11[y] = new double[] {x, 0};

				// from top, right border
				x = mxc-1;
				while (x >= 0 && ! maskCylinder[x+y*mxc*mz]) {
					x--;
				}				
				p12[y] = new double[] {x, 0};

				// from bottom, left border
				x = 0;
				// The bottom row of plane y starts at offset (mz-1)*mxc inside that plane.
				while (x < mxc && ! maskCylinder[x+(mz-1)*mxc+y*mxc*mz]) {
					x++;
				}				
				// The top points use row 0 and the bottom points use row mz-1, which meets the
				// same-row check in straigthen.
				p21[y] = new double[] {x, mz-1};

				// from bottom, right border
				x = mxc-1;
				while (x >= 0 && ! maskCylinder[x+(mz-1)*mxc+y*mxc*mz]) {
					x--;
				}				
				p22[y] = new double[] {x, mz-1};
			}
			
			
			// check control points
			int rad = -3;
			for (int y = 0; y < myc; y++) {
				
				for (int sy = -rad; sy <= rad; sy++) {
					for (int sx = -rad; sx <= rad; sx++) {
						if (0 <= (int) p11[y][0]+sx && (int) p11[y][0]+sx < mxc && 0 <= (int) p11[y][1]+sy && (int) p11[y][1]+sy < mz) {
							cylinder[(int) p11[y][0]+sx+((int) p11[y][1]+sy)*mxc+y*mxc*mz] = 32767;
						}
						if (0 <= (int) p12[y][0]+sx && (int) p12[y][0]+sx < mxc && 0 <= (int) p12[y][1]+sy && (int) p12[y][1]+sy < mz) {
							cylinder[(int) p12[y][0]+sx+((int) p12[y][1]+sy)*mxc+y*mxc*mz] = 32767;
						}
						if (0 <= (int) p21[y][0]+sx && (int) p21[y][0]+sx < mxc && 0 <= (int) p21[y][1]+sy && (int) p21[y][1]+sy < mz) {
							cylinder[(int) p21[y][0]+sx+((int) p21[y][1]+sy)*mxc+y*mxc*mz] = 32767;
						}
						if (0 <= (int) p22[y][0]+sx && (int) p22[y][0]+sx < mxc && 0 <= (int) p22[y][1]+sy && (int) p22[y][1]+sy < mz) {
							cylinder[(int) p22[y][0]+sx+((int) p22[y][1]+sy)*mxc+y*mxc*mz] = 32767;
						}
					}
				}				
			}
			if (display != null && display.indexOf("/8/") >= 0) {
				xDisplay.DispVol(mxc, mz, myc, 1024, 1024, 2, cylinder, "capillary boundaries in cylinder coordinates", false, 2);
			}	
			if (leaveStep > 0 && leaveStep <= 8) {return;}
			
						
	/////////////////////////////////
	// and remove stripes 	
	/////////////////////////////////				
						
			if (verbose) {System.out.println("remove stripes");}

			// Each plane is copied out, straightened, filtered and back-transformed with its own
			// four points, and no windows are shown. The result has mxc*mz values again, since the
			// wide mxc+2*bx image is cut back to mxc columns, so it fits the slot it came from.
			for (int y = 0; y < myc; y++) {
		
				if (verbose) {System.out.println("image No."+y);}
				float[] ima = new float[mxc*mz];
				System.arraycopy(cylinder, y*mxc*mz, ima, 0, mxc*mz);
				float[] rima = xCapillary22(mxc, mz, ima, bx, p11[y], p12[y], p21[y], p22[y], waveletType, decomposS, filterWidth, linearInterpol, 
						null, false);
				System.arraycopy(rima, 0, cylinder, y*mxc*mz, mxc*mz);
			}
			if (display != null && display.indexOf("/9/") >= 0) {
				xDisplay.DispVol(mxc, mz, myc, 1024, 1024, 2, cylinder, "volume without stripes in cylinder coordinates", false, 2);
			}	

			if (leaveStep > 0 && leaveStep <= 9) {return;}

			
	/////////////////////////////////
	// backtransform cylinder volume into cartesian coordinates
	/////////////////////////////////				
						
			if (verbose) {System.out.println("backtransformation to cartesian coordinates");}
			
			// Maps the filtered cylinder volume back to mx × my × mz around the same centre and
			// with the same interpolator.
			float[] remedied = xTransformFuncF.xcyl2cart2(mxc, myc, mx, my, mz, centre[0], centre[1], cylinder, originalMinMax[0], xfpc);
			

			if (verbose) {System.out.println("ciminmax");}
			xMinMax.ciminmax(originalMinMax, remedied);
			
			if (display != null && display.indexOf("/10/") >= 0) {
				xDisplay.DispVol(mx, my, mz, 1024, 1024, 2, remedied, "volume without stripes", true, 2);
			}	
			if (leaveStep > 0 && leaveStep <= 10) {return;}
			
	/////////////////////////////////
	// write results 	
	/////////////////////////////////				
						

			if (outPath != null) {

				if (verbose) {System.out.println("write results to file "+outPath);}	
				// The volume is written with outPath and the preamble; the flag numbits > 8 is
				// passed in the fourth argument position.
				xImageVolIO.writeVol(outPath, preamble, false, numbits > 8, remedied, new int[] {mx, my, mz}, null);
			
			}

				
		}
				
		
		// The finish time is printed after either branch, and also when the path did not exist.
		if (verbose) {System.out.println("finished at "+Calendar.getInstance().getTime());}
		
		
	}
	
	
	/**
	 * Straightens the capillary in a sagital image, removes the vertical stripes by wavelet filtering 
	 * and transforms the result back into the original geometry.
	 */
	public static float[] xCapillary22(int mx, int my, float[] imageWithC, int bx, double[] top11, double[] top12, double[] bottom21, double[] bottom22, 
			String waveletType, int[] decomposS, double filterWidth, boolean linearInterpol, 
			String display, boolean verbose) {
		  
/////////////////////////////////
// correct the stripes
/////////////////////////////////				
				
		// transform stripes to vertical stripes
		if (verbose) {System.out.println("transform to straight capillaries");}
		
		// xfp is created only for the interpolating path and reused for the backtransform; the
		// nearest-neighbour path calls the overloads that take no interpolator, so a null xfp is
		// never used.
		float[] imaCapillary;
		xPolyfit2Df xfp = null;
		if (linearInterpol) {
			xfp = new xPolyfit2Df(5, 5, false);
			imaCapillary = straigthenLines(top11, top12, bottom21, bottom22, mx, my, imageWithC, bx, false, xfp);			
		} else {
			imaCapillary = straigthenLines(top11, top12, bottom21, bottom22, mx, my, imageWithC, bx, false);
		}
		
		
		// The straightened image is mx + 2*bx wide. In 2D its ids 7 to 9 follow the caller's ids 1
		// to 6; the 3D caller passes null, so these windows stay closed there.
		if (display != null && display.indexOf("/7/") >= 0) {
			xDisplay.DispIma(mx+2*bx, my, imaCapillary, "transformed image", true, 2);				
		}
		
		// remove stripes
		if (verbose) {System.out.println("filter for stripe removal");}					
				
		// waveletFilt works on doubles, so the floats are widened one by one.
		double[] imaDoub = new double[imaCapillary.length];
		for (int i=0; i<imaCapillary.length; i++) {
			imaDoub[i] = imaCapillary[i];
		}
		
		// limit the number in the wavelet type to the image height minus 4
		String temp = waveletType;
		int switchHere = 0;
		// switchHere ends at the first digit of the wavelet name, or at its length if the name has
		// no digit.
		while (switchHere < temp.length() && ! Character.isDigit(temp.charAt(switchHere))) {switchHere++;} 
		if (switchHere < temp.length()) {
			temp = waveletType.substring(switchHere);
		}
		// The number in the name is capped at my - 4: "db15" with my = 12 becomes "db8". Names
		// without digits, such as "haar", and names whose suffix is not all digits, such as
		// "bior1.3", stay unchanged.
		if (temp.matches("\\d+") && new Integer(temp).intValue() > my-4) {
			int decomposDepth = my-4;
			String waveletStr = waveletType.substring(0, switchHere);
			waveletType = waveletStr+""+decomposDepth;
		}
		
		// Filters the whole widened image, borders included, and returns a new array.
		imaDoub = xStripes.waveletFilt(mx+2*bx, my, imaDoub, waveletType, decomposS, filterWidth, 'f', "sym", false, false, 0); 
		
		if (display != null && display.indexOf("/8/") >= 0) {
			xDisplay.DispIma(mx+2*bx, my, imaDoub, "stripe filtered image", true, 2);				
		}
		
		// backtransform
		if (verbose) {System.out.println("backtransform");}

		// The filtered values are narrowed back into imaCapillary, which becomes the input of the
		// backtransform.
		for (int i=0; i<imaCapillary.length; i++) {
			imaCapillary[i] = (float) imaDoub[i];
		}		
				
		// In the wide image every original column sits bx columns further right, so the control
		// points shift by bx; a top point at column 40 with bx = 100 moves to 140.
		double[] p12 = new double[] {top11[0]+bx, top11[1]};
		double[] p13 = new double[] {top12[0]+bx, top12[1]};
		double[] p21 = new double[] {bottom21[0]+bx, bottom21[1]};
		double[] p22 = new double[] {bottom22[0]+bx, bottom22[1]};
		
		float[] remedied;

		if (linearInterpol) {
			// Passing width mx + 2*bx together with border -bx gives an output width of (mx +
			// 2*bx) - 2*bx = mx. Only the wide columns bx to mx+bx-1 are visited, so the result is
			// again mx*my.
			remedied = straigthenLines(p12, p13, p21, p22, mx+2*bx, my, imaCapillary, -bx, true, xfp);
			
		} else {
			remedied = straigthenLines(p12, p13, p21, p22, mx+2*bx, my, imaCapillary, -bx, true);				
		}
		
		if (display != null && display.indexOf("/9/") >= 0) {
			xDisplay.DispIma(mx, my, remedied, "remedied image", true, 2);				
		}
		
/////////////////////////////////
// end
/////////////////////////////////
		return remedied;
		
	}

	
/////////////////////////
// THIS PROGRAM PERFORMS AN INTERPOLATION BETWEEN TOP AND BOTTOM IMAGES
/////////////////////////		
	@SneakyThrows
	public static void xnCapillary1(String[] args)
	{						
		  
		// default arguments
		String inPath = null;
		String outPath = null;
		String preamble = "x";
		double thresLow = 0.0, thresHigh = Double.MAX_VALUE;
		double cropInRad = 0.0, cropOutRad = 0.0;
		int ssx = 0, ssy = 0;
		double constraintDiam = 0.0;
		int deleteIslands = 0;
		// A radius of 0 or below leaves the interior mask without erosion.
		double erodeCapillary = 0.0;
		boolean verbose = false;
		// Here -d is a plain flag that turns all windows on, unlike the id list of xnCapillary2.
		boolean display = false;

		
		if (args.length == 0) {
			args = new String[] { "-u" };
		}
		
		// Uses the same slot-per-option pattern as xnCapillary2, so the reads below must keep the
		// order of the put calls.
		Object[] argl = xArgs.getArgs(args, "xjava.file.xznCapillary", 
				"This program performs an interpolation between top and bottom images of a 3D image volume of a capillary.", 
				new xArgs()
		.put("-i  <inPath>", 's', "Input path for volume.  (Default: "+inPath+")")	
		.put("-o  <outputPath>", 's', "Output path for image(s).  (Default: "+outPath+")")
		.put("-p  <preamble>", 's', "Preamble for new image(s).  (Default: "+preamble+")")
		.put("-tc  <thresLow [thresHigh]>", 'd', "Lower and higher threshold for creating a mask of the capillary.  (Default: "+thresLow+", "+thresHigh+")", 0)
		.put("-cc  <[inRad] outRad>", 'd', "Crop capillary mask from inside and / or outside by a circular mask of a certain radius.  Any radius <= 0 is not being considered.  (Default: "+cropInRad+", "+cropOutRad+")", 0)
		.put("-sc  <ssx ssy>", 'i', "Displacement from the image centre in (x, y) of circular capillary mask defined by the option -cc.  (Default: "+ssx+", "+ssy+")", 0)
		.put("-r  <diam>", 'd', "Diameter of constraint.  (Default: '"+constraintDiam+"')")
		.put("-mc  <minVox>", 'i', "Remove masked islands smaller than a specific size from the capillary mask in each single slice.  (Default: "+deleteIslands+")")
		.put("-ec  <erodeC>", 'd', "Erode capillary mask.  (Default: "+erodeCapillary+")")
		.put("-v", 'b', "Verbose?  (Default: "+verbose+")")
		.put("-d", 'b', "Display images?  (Default: "+display+")"));
								
		int longi = 0;
		
		if (argl[longi++] != null) {
			inPath = ((String) argl[longi-1]).replace('\\', '/');
		}
		// Without an input path the JVM exits with status 0.
		if (inPath == null) {System.exit(0);}
		if (argl[longi++] != null) {
			outPath = ((String) argl[longi-1]).replace('\\', '/');
		}
		if (argl[longi++] != null) {
			preamble = (String) argl[longi-1];
			if (preamble.startsWith("-")) {
				preamble = "";
			}
		}
		if (argl[longi++] != null) {
			double[] thres = (double[]) argl[longi-1];
			if (thres.length > 1) {
				thresLow = thres[0];
				thresHigh = thres[1];				
			} else {
				thresLow = thres[0];				
			}
		}
		if (argl[longi++] != null) {
			double[] crop = (double[]) argl[longi-1];
			if (crop.length > 1) {
				cropInRad = crop[0];
				cropOutRad = crop[1];
			} else {
				cropOutRad = crop[0];				
			}
		}
		if (argl[longi++] != null) {
			int[] sshift = (int[]) argl[longi-1];
			ssx = sshift[0];
			ssy = sshift[1];
		}
		if (argl[longi++] != null) {
			constraintDiam = (Double) argl[longi-1];
		}
		if (argl[longi++] != null) {
			deleteIslands = (Integer) argl[longi-1];
		}
		if (argl[longi++] != null) {
			erodeCapillary = (Double) argl[longi-1];
		}
		if (argl[longi++] != null) {
			verbose = !verbose;
		}
		if (argl[longi++] != null) {
			display = !display;
		}

		
		String what = "java xjava.reko.xznCapillary";
		for (int u = 0; u < args.length; u++) {
			what += " "+args[u];
		}
		if (verbose) {System.out.println("Call: "+what);}	


/////////////////////////////////
// reading
/////////////////////////////////				
		
		if (verbose) {System.out.println("read image volume "+inPath);}
		// This path reads a volume without the file-or-directory test used by xnCapillary2.
		Object[] loaded = xImageVolIO.readVol(inPath, 'f', false);
		
		int mx = (Integer) loaded[0];
		int my = (Integer) loaded[1];
		int mz = (Integer) loaded[2];
		float[] image = (float[]) loaded[3];
		int numbits = 8;
		int numbands = 1;
		if (loaded.length >= 10) {
			numbits = (Integer) loaded[10];
			numbands = (Integer) loaded[11];
		} else {
			numbits = (Integer) loaded[7];
			numbands = (Integer) loaded[8];
		}
		if (verbose) {System.out.println("image: mx = "+mx+", my = "+my+", mz = "+mz+", numBits = "+numbits+", numBands = "+numbands);}
		
		float[] imageCapillary = image.clone();


/////////////////////////////////
// cutting out various areas
/////////////////////////////////				

		
		if (display) {
			xDisplay.DispVol(mx, my, mz, 1024, 1024, 2, image, "original volume", false, 2);				
		}
					
		// cut from inside with given radius
		if (cropInRad > 0) {
			if (verbose) {System.out.println("crop from inside");}
			for (int z=0; z<mz; z++) {
				for (int y=0; y<my; y++) {
					for (int x=0; x<mx; x++) {
						// The crops use the same circle around (mx/2 + ssx, my/2 + ssy) as the 3D
						// path of xnCapillary2.
						double radius = Math.sqrt(Math.pow(x-mx/2-ssx, 2) + Math.pow(y-my/2-ssy, 2));
						if (radius < cropInRad) {
							image[x+y*mx+z*mx*my] = 0;
						}
					}
				}
			}
		}
								
		// cut from outside with given radius
		if (cropOutRad > 0) {

			if (verbose) {System.out.println("crop from outside");}
			
			for (int z=0; z<mz; z++) {
				for (int y=0; y<my; y++) {
					for (int x=0; x<mx; x++) {
						double radius = Math.sqrt(Math.pow(x-mx/2-ssx, 2) + Math.pow(y-my/2-ssy, 2));							
						if (radius > cropOutRad) {
							image[x+y*mx+z*mx*my] = 0;
						}
					}
				}
			}
		}
		
		// check minimal image value
		float minValue = image[0];
		// The extremes are measured after cropping; minValue later fills every voxel outside the
		// interior.
		float maxValue = image[0];
		for (int i=0; i<image.length; i++) {
			if (image[i] < minValue) {
				minValue = image[i];
			}
			if (image[i] > maxValue) {
				maxValue = image[i];
			}
		}
		if (verbose) {System.out.println("minimal / maximal image values: "+minValue+", "+maxValue);}

	
/////////////////////////////////
// creating a mask of the capillary
/////////////////////////////////				

		// thresholding the image for a mask of the capillary
		if (verbose) {System.out.println("threshold capillary");}
		boolean[] mask = new boolean[mx*my*mz];
		for (int i=0; i<mask.length; i++) {
			// Builds the wall mask with inclusive bounds over the whole volume.
			if (thresLow <= image[i] && image[i] <= thresHigh) {
				mask[i] = true;
			}
		}
		if (display) {
			xDisplay.DispVol(mx, my, mz, 1024, 1024, 2, "thresholded capillary", false, mask);				
		}				
		
		// reduce noise within the mask
		if (deleteIslands > 0) {
			if (verbose) {System.out.println("remove islands in capillary mask");}
			for (int z=0; z<mz; z++) {
				
				boolean[] ima = new boolean[mx*my];
				System.arraycopy(mask, z*mx*my, ima, 0, mx*my);
				ima = new xMorphOps(mx, my, ima).bwareaopen(deleteIslands, 8);
				System.arraycopy(ima, 0, mask, z*mx*my, mx*my);
			}				
			if (display) {
				xDisplay.DispVol(mx, my, mz, 1024, 1024, 2, "capillary mask, islands removed", false, mask);
			}
		}
			
		
		// create mask inside the capillary
		if (verbose) {System.out.println("create mask inside capillary");}
			

		double[][] mids = new double[mz][0];
		// insideMask is the same array as mask. Each slice's outside array is read before that
		// slice is overwritten with its interior, so handling the slices one at a time in order
		// keeps every slice's input intact. After the loop the array holds only the interiors.
		boolean[] insideMask = mask;
		for (int z=0; z<mz; z++) {
		
			boolean[] outside = new boolean[mx*my];
			for (int i=0; i<outside.length; i++) {
				outside[i] = ! mask[i+z*mx*my];
			}
			
			mids[z] = gravityPoint(mx, my, outside);
						
			int midi = (int) Math.round(mids[z][0]) + ((int) Math.round(mids[z][1]))*mx;
			int[] inside = new int[0];
			if (constraintDiam == 0) {
				// Interior growth here uses connectivity 8, whereas the 3D path of xnCapillary2
				// uses connectivity 4.
				inside = xRegGrow2D.reggro2D(mx, my, midi, 8, outside);
			} else {
				inside = xnRegGrow2D.conreggro2D(mx, my, midi, 8, constraintDiam, outside);
			}
			boolean[] imaInside = new boolean[mx*my];
			for (int i=0; i<inside.length; i++) {
				imaInside[inside[i]] = true;
			}
			System.arraycopy(imaInside, 0, insideMask, z*mx*my, mx*my);
		}
		if (display) {
			xDisplay.DispVol(mx, my, mz, 1024, 1024, 2, "inside capillary mask", false, insideMask);
		}	

		// erode mask inside capillary
		if (erodeCapillary > 0) {
			
			if (verbose) {System.out.println("erode mask inside capillary");}
			for (int zi=0; zi<mz; zi++) {
				boolean[] ima = new boolean[mx*my];
				System.arraycopy(insideMask, zi*mx*my, ima, 0, mx*my);
				xMorphOps imaMorph = new xMorphOps(mx, my, ima);
				// The structuring element is built from erodeCapillary, and every index returned
				// by erode() is cleared in the slice copy before it goes back into the volume.
				imaMorph.strelBa(erodeCapillary);
				int[] imaErode = imaMorph.erode();
				for (int i=0; i<imaErode.length; i++) {
					ima[imaErode[i]] = false;
				}
				System.arraycopy(ima, 0, insideMask, zi*mx*my, mx*my);
			}
			if (display) {
				xDisplay.DispVol(mx, my, mz, 1024, 1024, 2, "inside capillary volume eroded", false, insideMask);
			}	
		}
		
		// create inside capillary volume
		if (verbose) {System.out.println("create volume inside capillary");}		
		// insideVolume is the same array as image, so the loop overwrites the cropped image in
		// place: interior voxels keep their value and all others become minValue.
		float[] insideVolume = image;
		for (int i=0; i<image.length; i++) {
			if (insideMask[i]) {
				insideVolume[i] = image[i];
			} else {
				insideVolume[i] = minValue;
			}
		}
		if (display) {
			xDisplay.DispVol(mx, my, mz, 1024, 1024, 2, insideVolume, "inside capillary volume", false, 2);				
		}
		
		// check minimal image value
		float minValueinside = insideVolume[0];
		float maxValueinside = insideVolume[0];
		// These extremes are only reported.
		for (int i=0; i<insideVolume.length; i++) {
			if (insideVolume[i] < minValueinside) {
				minValueinside = insideVolume[i];
			}
			if (insideVolume[i] > maxValueinside) {
				maxValueinside = insideVolume[i];
			}
		}
		if (verbose) {System.out.println("minimal / maximal image values inside capillary: "+minValueinside+", "+maxValueinside);}

		
/////////////////////////////////
// write results 	
/////////////////////////////////				
					

		float[] tif = insideVolume;

		if (outPath != null) {

			if (verbose) {System.out.println("write volume to "+outPath);}	
			// This writer call passes numbits == 16 in the fourth argument position, whereas
			// xnCapillary2 passes numbits > 8.
			xImageVolIO.writeVol(outPath, preamble, false, numbits == 16, tif, new int[] {mx, my, mz}, null);				
			
		}
		
	}
	
	
	/**
	 * Resamples the image line by line along the transformation given by the control points, 
	 * using the given interpolation.
	 */
	public static float[] straigthenLines(double[] p11, double[] p12, double[] p21, double[] p22,
			int mx, int my, float[] image, int bx, boolean reverse, xPolyfit2Df xfp) {
	
		// Output column x runs from -bx to mx+bx-1 and is stored at x + bx, so mx = 200 with bx =
		// 100 gives 400 columns. straigthen maps each output column to a source column in the same
		// row. Pixels whose source column lies outside [0, mx) stay 0.
		float[] res = new float[(mx+2*bx)*my];
		double sx = 0;
		for (int y = 0; y < my; y++ ) {
			for (int x = -bx; x < mx+bx; x++) {
				double[] px = straigthen(p11, p12, p21, p22, new double[] {x, y}, reverse);				
				if (0 <= px[0] && px[0] < mx) {
					// The interpolator is evaluated at the fractional source column in row y, so
					// only horizontal positions are resampled.
					sx = xfp.funcVal(image, mx, px[0], y);					
					res[x+bx+y*(mx+2*bx)] = (float) sx;
				}
			}
		}
		return res;
	}
	
	
	/**
	 * Resamples the image line by line along the transformation given by the control points, 
	 * using the nearest neighbour.
	 */
	public static float[] straigthenLines(double[] p11, double[] p12, double[] p21, double[] p22,
			int mx, int my, float[] image, int bx, boolean reverse) {
	
		// Same layout as the interpolating overload, but the source column is rounded to the
		// nearest pixel.
		float[] res = new float[(mx+2*bx)*my];
		for (int y = 0; y < my; y++ ) {
			for (int x = -bx; x < mx+bx; x++) {
				double[] px = straigthen(p11, p12, p21, p22, new double[] {x, y}, reverse);
				// Math.round rounds halves upward, so 12.5 takes column 13 and -0.5 takes column
				// 0.
				int sx = (int) Math.round(px[0]);				
				if (0 <= sx && sx < mx) {
					res[x+bx+y*(mx+2*bx)] = image[sx+y*mx];
				}
			}
		}
		return res;
	}
	
	
	/**
	 * Maps a point between the original and the straightened geometry, which is defined by 
	 * two points in the top row (p11, p12) and two points in the bottom row (p21, p22).
	 *    @param px point x
	 *    @param reverse if true, the straightened geometry is projected back onto the original one
	 *    @return mapped point
	 */
	public static double[] straigthen(double[] p11, double[] p12, double[] p21, double[] p22, double[] px, boolean reverse) {		
		
		// Both top points must share one row and both bottom points must share another; otherwise
		// an IllegalArgumentException is thrown before any arithmetic.
		if (p11[1] != p12[1] || p21[1] != p22[1]) {
			throw new IllegalArgumentException("p11 and p12 as well as p21 and p22 must have the same y coordinate");
		}
		
		// x coordinate of original pixel
		double sx = 0;
		// The reverse direction inverts the forward one. Take top points 10 and 20 in row 0 and
		// bottom points 10 and 30 in row h. In row 0 this branch gives 1.5*px - 5, which undoes
		// the forward 2/3*px + 10/3, so the original column 20 maps to the straightened column 25.
		if (reverse) {
			sx = (px[0] * 
					(p11[0]-p12[0]+p21[0]-p22[0]) *
					(p11[0]*p11[1]-p12[0]*p11[1]-p21[0]*p21[1]+p22[0]*p21[1]+(-p11[0]+p12[0]+p21[0]-p22[0])*px[1])) /			
		          	(2*(p11[0]-p12[0])*(p21[0]-p22[0])*(p11[1]-p21[1]))+
		          	(p12[0]*p21[0]-p11[0]*p22[0]) *           	
		          	(
		          		(-p11[1]+px[1])/((2*p21[0]-2*p22[0])*(-p11[1]+p21[1]))+
		          		(-p21[1]+px[1])/((-2*p11[0]+2*p12[0])*(p11[1]-p21[1])));
	
		} else {
			// For the same points, row 0 gives sx = 2/3*px + 10/3 and row h gives sx = 4/3*px -
			// 10/3. Straightened columns 10 and 25 therefore land on the boundaries in both rows,
			// so the object gets the mean width of 15. Between these rows the factor of px is a
			// constant divided by a term linear in y. Equal top and bottom rows, or a pair with
			// equal columns, make the denominators zero.
			sx = (2*px[0]*(p11[0]-p12[0])*(p21[0]-p22[0])*(p11[1]-p21[1]) + (p12[0]*p21[0]-p11[0]*p22[0])*(-(p11[0]*p11[1])+p12[0]*p11[1]-p21[0]*p21[1]+p22[0]*p21[1]+(p11[0]-p12[0]+p21[0]-p22[0])*px[1]))/
		 	((p11[0]-p12[0]+p21[0]-p22[0])*(p11[0]*p11[1]-p12[0]*p11[1]-p21[0]*p21[1]+p22[0]*p21[1]+(-p11[0]+p12[0]+p21[0]-p22[0])*px[1]));
		}
		
		// Only the column changes; the row is returned as given.
		double[] Px = new double[] {sx, px[1]};
		
		return Px;
	}

			
	/**
	 * Averages the coordinates of all set pixels. With mx = 4 and set pixels (1,0), (2,0) and
	 * (2,1), xs = 5, ys = 1 and cou = 3, which gives {1.0, 0.0}.
	 */
	public static double[] gravityPoint(int mx, int my, boolean[] outside) {
		// calculating gravity point
		int xs = 0;
		int ys = 0;
		int cou = 0;
		for (int i=0; i<mx*my; i++) {					
			if (outside[i]) {
				xs += i % mx;
				ys += i / mx;
				cou++;
			}
		}
		// The division is done on ints, so the centroid is truncated before it becomes a double;
		// with no set pixel, cou is 0 and an ArithmeticException is thrown.
		return new double[] {xs / cou, ys / cou};
	}
	
	
	
		
}
