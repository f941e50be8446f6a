/*
 * Generates synthetic horizontal and vertical stripe artefacts on an image, removes them again
 * with the wavelet-FFT filter in xStripes, and writes or shows the results. main parses the
 * options, loads the image, dims colour pixels to 90 percent and hands everything to runStripes.
 * runStripes copies the input, lets addStrips put stripes into that copy while building a separate
 * image of stripe magnitudes, filters the striped copy and measures the remaining difference to
 * the input. addStrips picks each stripe's position and signed offset, either from a shared Random
 * or from fixed triples, clamps it using minmax, and addStrip applies it.
 */
package xjava.filter;

import java.awt.Color;
import java.util.Date;
import java.util.Random;

import xjava.display.xDisplay;
import xjava.file.xImageVolIO;
import xjava.utilities.xArgs;
import xjava.utilities.xInputArgs;

public class xzMakeStripArtefacts{

	/**
	 * Entry point; with no arguments it substitutes a single "-u" flag before parsing, and every
	 * later step reads the options parsed here.
	 */
	public static void main(String[] args){
		String inputImg     = "E:/Data/user/Bilder/tif/lenna.tif";
		String outPlace     = null;

		// Stripe value bounds are arrays so colour images can get per-channel ranges; runStripes
		// widens or trims them to the channel count.
		int[] miV = {127};
		int[] maV = {255};

		int[][] pars2 = null;			// array of stripe parameters (each line is width, start, channel)
		int miW            = 0;			// minimal width of stripes
		int maW            = 20;		// maximal width of stripes
		int nHori          = 20;		// number of horizontal stripes
		int nVert          = 20;		// number of vertical stripes
		String waveletType = "db15";
		String decomposIDs = "0:8";    
		double filterWidth = 0.2;

		// The default seed is the current time in milliseconds, so runs differ unless -s is given.
		long seed         = new Date().getTime();
		boolean constrict = false;
		boolean normalize = true;
		String bands      = "rgb";
		boolean maxContr  = false;
		boolean singleBand= true;
		boolean display   = false;


		int[] IDs = null;


		if (args.length == 0){
			args = new String[1];
			args[0] = "-u";
		}

		// getArgs returns one slot per put call, in declaration order, holding null where an
		// option was not given; the reads below depend on that exact order.
		Object[] arguments = xArgs.getArgs(args,
			"xjava.filter.xzMakeStripArtefacts",
			"This program generates striping artefacts and removes them " +
			"by using the Wavelet-FFT filter from 'xStripes'.",
			new xArgs()
			.put("-i  <inputImage>",  's', "Input image.  (Default: '" + inputImg + "')")
			.put("-o  <outPath>",     's', "Path for output image.  (Default: '" + outPlace + "')")
			.put("-miv  <minval>",    'i', "Minimal value for stripe values.  (Default: '" + miV + "')", 0)
			.put("-mav  <maxval>",    'i', "Maximal value for stripe values.  (Default: '" + maV + "')", 0)
			.put("-miw  <minWid>",    'i', "Minimal width for stripes.  (Default: '" + miW + "')")
			.put("-maw  <maxWid>",    'i', "Maximal width for stripes.  (Default: '" + maW + "')")
			.put("-nh  <anzHori>",    'i', "Number of horizontal stripes.  (Default: '" + nHori + "')")
			.put("-nv  <anzVert>",    'i', "Number of vertical stripes.  (Default: '" + nVert + "')")
			.put("-wt  <waveletType>",'s', "Wavelet type (haar, \n" +
			  "db1, db2, db3, ..., db43, \n" +
			  "dmey, \n" +
			  "sym2, sym3, sym4, ..., sym35, \n" +
			  "dsym4, dsym6, dsym8, ..., dsym16, \n" +
			  "coif1, coif2, coif3, coif4, coif5, coif6, coif12, coif18, coif24, coif30, \n" +
			  "dau4, dau6, dau8, ..., dau18, dau20, dau68, \n" +
			  "bior1.1, bior1.3, bior1.5, bior2.2, bior2.4, bior2.6, bior2.8, \n" +
			  "bior3.1, bior3.3, bior3.5, bior3.7, bior3.9, \n" +
			  "bior4.4, bior5.3, bior5.5, bior6.8, bior7.5, bior9.7, \n" +
			  "biohaar2, biohaar4, \n" +
			  "ucla1, ucla2, ucla3, ucla4, \n" +
			  "lazy, \n" +
			  "fbi, \n" +
			  "modbicoif).  (Default: '" + waveletType + "')")
			.put("-wd  <decomposIDs>",'s', "ID's of the wavelet decompositions which are to be filtered " +
				"in case of filters using Wavelets.  Uses Matlab notation, that is, ':' is allowed, " +
				"i.e. '0:3' means 0,1,2,3 or '5:3:14,1:2:4,10' means 5,8,11,14,1,3,10 (comma separated " +
				"numbers are allowed as well).  (Default: '" + decomposIDs + "')")
			.put("-wf  <filterWidth>",'d', "Filter width for frequency clipping of vertical Wavelet " +
				"decompositions for the filter type 'wf'.  (Default: '" + filterWidth + "')")
			.put("-s",                'i', "Seed for random generator.  (Default: '" + seed + "')")
			.put("-c",                'b', "When generating stripes, constrict striping values such " +
				"that the resulting image values remain in the allowed range for the resulting tif-files.  (Default: '" + constrict + "')")
			.put("-r",                'b', "Normalize all images such that the resulting image values " +
				"remain in the allowed range for the resulting tif-files.  (Default: '" + normalize + "')")
			.put("-b  <bands>",       's', "Image bands where stripes are generated (\"rgb\" or any subset of it)." +
				"  (Default: '" + bands + "')")
			.put("-x",                'b', "Apply stripes with maximal possible contrast.  (Default: '" + maxContr + "')")
			.put("-a",                'b', "In case of RGB images, affect only one band for each stripe.  (Default: '" + singleBand + "')")
			.put("-p  <wid0 start0 rgb0 wid1 start1 rgb1...>",  
										'i', "Define any number of determined stripes with distinct width, " +
                "starting index and color.  (Default: '" + pars2 + "')", 0)
			.put("-d",                'b', "Display images.  (Default: '" + display + "')"));

		// coun walks the parsed slots in the same order as the put calls above, so adding or
		// reordering an option means changing both places.
		int coun = 0;
		if (arguments[coun++] != null) inputImg          = ((String)arguments[coun - 1]).replace('\\', '/');
		if (arguments[coun++] != null) outPlace          = ((String)arguments[coun - 1]).replace('\\', '/');
		// Output names are built by plain concatenation, so a trailing slash is ensured here.
		if (outPlace != null && !outPlace.endsWith("/")) outPlace += "/";
		if (arguments[coun++] != null) miV               = (int[])arguments[coun - 1];
		if (arguments[coun++] != null) maV               = (int[])arguments[coun - 1];
		if (arguments[coun++] != null) miW               = (Integer)arguments[coun - 1];
		if (arguments[coun++] != null) maW               = (Integer)arguments[coun - 1];
		if (arguments[coun++] != null) nHori             = (Integer)arguments[coun - 1];
		if (arguments[coun++] != null) nVert             = (Integer)arguments[coun - 1];
		if (arguments[coun++] != null) waveletType       = (String)arguments[coun - 1];
		if (arguments[coun++] != null) decomposIDs       = (String)arguments[coun - 1];
		// The decomposition string is turned into the ID array once here; it is not null at this
		// point because a given option only replaces the default with another string.
		if (decomposIDs != null)       IDs               = xInputArgs.parseNvariablesInt(decomposIDs);
		if (arguments[coun++] != null) filterWidth       = (double)((Double)arguments[coun - 1]);
		// The seed option is read as an Integer, so seeds given on the command line are limited to
		// the int range, unlike the millisecond default.
		if (arguments[coun++] != null) seed              = ((Integer)arguments[coun - 1]).intValue();
		// Boolean options carry no value: their presence flips the default, so -r turns
		// normalization off and -a turns single-band stripes off.
		if (arguments[coun++] != null) constrict         = !constrict;
		if (arguments[coun++] != null) normalize         = !normalize;
		if (arguments[coun++] != null) bands             = ((String)arguments[coun - 1]).toLowerCase();
		if (arguments[coun++] != null) maxContr          = !maxContr;
		if (arguments[coun++] != null) singleBand        = !singleBand;
		if (arguments[coun++] != null) {
			int[] pars = (int[])arguments[coun - 1];
	        
			// Flattened triples become rows of width, start and channel mask; integer division
			// drops a trailing incomplete group, e.g. seven values give two rows.
			pars2 = new int[pars.length/3][3];
	        
			for (int i=0; i<pars.length/3; i++){
			 pars2[i][0] = pars[3*i+0];
			 pars2[i][1] = pars[3*i+1];
			 pars2[i][2] = pars[3*i+2];}}
		if (arguments[coun++] != null) display           = !display;

		Random rand = new Random(seed);
      
		// Only the file name is kept, e.g. a path ending in 'lenna.tif' gives 'lenna.tif', and
		// each output prepends a two-letter tag to it.
		String inputImage  = inputImg.substring(inputImg.lastIndexOf('/') + 1);
		// readIma's result is unpacked as pixels in row 0, width and height in row 1, and bit
		// depth and channel count in row 2.
		int[][] inImMat = xImageVolIO.readIma(inputImg);
		int wid   = inImMat[1][0];
		int hei   = inImMat[1][1];
		int[] inIm = inImMat[0];
		int nB     = inImMat[2][0];
		int nCha   = inImMat[2][1];

		System.out.println("nBits: " + nB + ", nBands: " + nCha);

		// For colour images each channel is scaled to 90 percent and rounded, e.g. 255 becomes
		// 230; this dimmed array is the reference the later difference is taken against.
		for (int i=0; nCha >= 3 && i<wid*hei; i++){
			int ro = (new Color(inIm[i])).getRed();
			int gr = (new Color(inIm[i])).getGreen();
			int bl = (new Color(inIm[i])).getBlue();

			ro = (int)Math.round(0.9*ro);
			gr = (int)Math.round(0.9*gr);
			bl = (int)Math.round(0.9*bl);

			inIm[i] = (new Color(ro, gr, bl)).getRGB();
		}
		// The dimmed input is saved with prefix 'xo' before any stripes are added.
		if (outPlace != null) xImageVolIO.writeRgbIma(outPlace + "xo" + inputImage, inIm, wid, hei);
		System.out.println();
		System.out.println("run wavelet striping filter");
		// The filter's output mode is 'n' when normalizing and 'c' otherwise; the char is passed
		// through runStripes to xStripes.waveletFilt.
		int niceWri = 'c';
		if (normalize) niceWri = 'n';
		int[][] retrn = runStripes(wid, hei, inIm, bands, singleBand, nHori, nVert, miW, maW, pars2,
			miV, maV, (char)niceWri, nB, nCha, rand, maxContr, waveletType, IDs, filterWidth);
		// The four results are the stripe-magnitude image, the striped input, the filtered image
		// and the absolute difference between the reference and the filtered image.
		int[] striped       = retrn[0];// use for visualization
		int[] striped_unfil = retrn[1];// use for visualization
		int[] striped_fil   = retrn[2];// use for visualization
		int[] difference    = retrn[3];// use for visualization

		// Grey images are written with the writer matching their bit depth, 8-bit or otherwise
		// 16-bit; colour images go through the RGB writer.
		if (nCha < 3){
			if (outPlace != null){
			 if (nB == 8){
			 xImageVolIO.writeIma(outPlace + "xs" + inputImage, striped, wid, hei);
			 xImageVolIO.writeIma(outPlace + "xr" + inputImage, striped_unfil, wid, hei);
			 xImageVolIO.writeIma(outPlace + "xc" + inputImage, striped_fil, wid, hei);
			 xImageVolIO.writeIma(outPlace + "xd" + inputImage, difference, wid, hei);}
			 else{
			 xImageVolIO.writeIma16(outPlace + "xs" + inputImage, striped, wid, hei);
			 xImageVolIO.writeIma16(outPlace + "xr" + inputImage, striped_unfil, wid, hei);
			 xImageVolIO.writeIma16(outPlace + "xc" + inputImage, striped_fil, wid, hei);
			 xImageVolIO.writeIma16(outPlace + "xd" + inputImage, difference, wid, hei);}

			}

            if (display){

			xDisplay.DispIma(wid, hei, inIm, "original image", true, 2);
			xDisplay.DispIma(wid, hei, striped, "striping image", true, 2);
			xDisplay.DispIma(wid, hei, striped_unfil, "ruined image", true, 2);
			xDisplay.DispIma(wid, hei, difference, "difference image", true, 2);
			xDisplay.DispIma(wid, hei, striped_fil, "corrected image", true, 2);}}

		else{

			if (outPlace != null){
			xImageVolIO.writeRgbIma(outPlace + "xs" + inputImage, striped, wid, hei);
			xImageVolIO.writeRgbIma(outPlace + "xr" + inputImage, striped_unfil, wid, hei);
			xImageVolIO.writeRgbIma(outPlace + "xc" + inputImage, striped_fil, wid, hei);
			xImageVolIO.writeRgbIma(outPlace + "xd" + inputImage, difference, wid, hei);}

			if (display){

			xDisplay.DispRgbIma(wid, hei, inIm, "original image", true);
			xDisplay.DispRgbIma(wid, hei, striped, "striping image", true);
			xDisplay.DispRgbIma(wid, hei, striped_unfil, "ruined image", true);
			xDisplay.DispRgbIma(wid, hei, difference, "difference image", true);
			xDisplay.DispRgbIma(wid, hei, striped_fil, "corrected image", true);}}}


	/**
	 * Copies raw, adds stripes to the copy, filters it and compares the result to raw, returning
	 * {stripe image, striped copy, filtered copy, difference}. This method does not write to raw,
	 * so it serves as the reference; rand advances with every stripe drawn.
	 */
	public static int[][] runStripes(int wid, int hei, int[] raw,
			String channels, boolean one1, int nHoriStripes, int nVertStripes, int minSWid, int maxSWid,
			int[][] pars2, int[] miV, int[] maV, char normQARua, int nB, int nCha, Random rand, 
			boolean maxContr, String WT, int[] IDs, double filterWidth){

		int[] striped_unfil = raw.clone();

		// Bounds are fitted to the channel count: grey keeps only the first value; colour repeats
		// the first value when fewer than three are given, so {100, 150} becomes {100, 100, 100},
		// and keeps the first three when more are given.
		if (nCha < 3){
		 if (miV.length > 1) miV = new int[]{miV[0]};
		 if (maV.length > 1) maV = new int[]{maV[0]};}
		else{
		 if (miV.length < 3) miV = new int[]{miV[0], miV[0], miV[0]};
		 if (miV.length > 3) miV = new int[]{miV[0], miV[1], miV[2]};
		 if (maV.length < 3) maV = new int[]{maV[0], maV[0], maV[0]};
		 if (maV.length > 3) maV = new int[]{maV[0], maV[1], maV[2]};}

		// addStrips writes the stripes into striped_unfil in place and returns the separate
		// magnitude image.
		int[] striped = addStrips(wid, hei, striped_unfil, channels, one1, nHoriStripes, nVertStripes, minSWid,
			maxSWid, pars2, miV, maV, nB, rand, maxContr);

		int Wavetyp = 'f';										// use FFT filter
		int redMode = 1;                                        // reduction mode, depends on the stripe directions
		boolean reverse = false;
		// redMode is 1 when only vertical stripes or none are requested, 0 for only horizontal, 2
		// for both; e.g. 20 horizontal and 20 vertical stripes give 2.
		if (nHoriStripes > 0){
		 redMode = 0;
		 if (nVertStripes > 0)
		 redMode = 2;}

		int[] striped_fil = xStripes.waveletFilt(wid, hei, striped_unfil, nB, nCha, WT,
				IDs, filterWidth, (char)Wavetyp, "sym", redMode, normQARua, reverse);

		int[] ori = raw;

		// The difference is a plain absolute difference for grey pixels and a per-channel one for
		// colour pixels, showing where the filtered image departs from the reference.
		int[] noise = new int[ori.length];
		if (nCha < 3){
			for (int i=0; i<ori.length; i++) noise[i] = Math.abs(ori[i] - striped_fil[i]);}
		else{
			for (int i=0; i<ori.length; i++){
				int ro = (new Color(ori[i])).getRed();
				int gr = (new Color(ori[i])).getGreen();
				int bl = (new Color(ori[i])).getBlue();
				int rof = (new Color(striped_fil[i])).getRed();
				int grf = (new Color(striped_fil[i])).getGreen();
				int blf = (new Color(striped_fil[i])).getBlue();

				int rod = Math.abs(ro - rof);
				if (rod > 255) rod = 255;
				int grd = Math.abs(gr - grf);
				if (grd > 255) grd = 255;
				int bld = Math.abs(bl - blf);
				if (bld > 255) bld = 255;

				// Each channel difference lies in 0..255 because both inputs come from 8-bit Color
				// channels, and the rebuilt pixel is opaque.
				noise[i] = new Color(rod, grd, bld).getRGB();}}

		// Energy comparisons are printed only for grey images; the first pair compares the
		// reference with itself.
		if (nCha < 3){
       
			System.out.println("original - original image:");
			xStripes.plotEnergy(ori, ori, true);
			System.out.println("original - striping image:");
			xStripes.plotEnergy(ori, striped, true);
			System.out.println("original - deformed image:");
			xStripes.plotEnergy(ori, striped_unfil, true);
			System.out.println("original - corrected image:");
			xStripes.plotEnergy(ori, striped_fil, true);
			System.out.println("original - difference image:");
			xStripes.plotEnergy(ori, noise, true);}

		return new int[][]{striped, striped_unfil, striped_fil, noise};}

	/**
	 * Adds stripes to raw in place and returns a new image holding the absolute offsets applied at
	 * each pixel. With pars2 null, widths, positions and offsets are drawn from rand; otherwise
	 * they come from the rows of pars2 with maximal-contrast offsets. raw changes after each
	 * stripe, so later stripes are clamped against values already shifted by earlier overlapping
	 * ones.
	 */
	public static int[] addStrips(int wid, int hei, int[] raw,
			String channels, boolean one1, int nHoriStripes, int nVertStripes, int minSWid, int maxSWid,
			int[][] pars2, int[] miV, int[] maV, int nB, Random rand, boolean maxContr){

		int[] striped = new int [wid*hei];
		// Starts from zero, or opaque black for colour images, so addStrip can sum offsets into
		// it.
		for (int i=0; i<striped.length; i++) striped[i] = miV.length < 3 ? 0 : (new Color(0, 0, 0)).getRGB();
      
		int maxVal;
		if (pars2 == null){
			// Largest value for the bit depth, e.g. 255 for nB = 8.
			maxVal = (int) Math.pow(2., (double) nB) - 1;

			for (int i=0; i<nHoriStripes; i++){
				int sWid = minSWid;
				// Width lies in minSWid..maxSWid-1 because nextInt excludes its bound, e.g. 0 and
				// 20 give 0 to 19; equal or reversed bounds give exactly minSWid.
				if (maxSWid > minSWid) sWid = sWid + rand.nextInt(maxSWid - minSWid);
				// start lies in 0..hei-sWid-1, so the stripe ends inside the image; nextInt throws
				// if sWid is not smaller than hei.
				int start = rand.nextInt(hei - sWid);
				int[] stval = new int[miV.length];
				// Grey images, or colour when one1 is off, draw a value for every channel from
				// miV..maV-1 with a random sign; bands outside 'channels' are zeroed in the
				// clamping step below.
				if (!one1 || stval.length < 3){
				 for (int c=0; c<stval.length; c++){
					stval[c] = miV[c];
					if (maV[c] > miV[c]) stval[c] = stval[c] + rand.nextInt(maV[c] - miV[c]);
					if (rand.nextBoolean()) stval[c] = -stval[c];}}

				else{
				 int col = 0, nocol = 1;
				 // Picks a random channel until one named in 'channels' is found; the loop only
				 // ends if channels contains r, g or b.
				 while (nocol != 0){
					col = rand.nextInt(3);
					if (col == 0 && channels.indexOf('r') >= 0) nocol = 0;
					if (col == 1 && channels.indexOf('g') >= 0) nocol = 0;
					if (col == 2 && channels.indexOf('b') >= 0) nocol = 0;}
				 // Only the chosen channel gets an offset; the other two stay 0.
				 stval[col] = miV[col];
				 if (maV[col] > miV[col]) stval[col] = stval[col] + rand.nextInt(maV[col] - miV[col]);
				 if (rand.nextBoolean()) stval[col] = -stval[col];}

				// Clamping keeps every stripe pixel within 0..maxVal: an offset pushing the stripe
				// minimum below 0 becomes -min, one pushing the maximum above maxVal becomes
				// maxVal - max. E.g. min 30, max 240: offset -50 gives -30, offset 40 gives 15.
				if (nB > 0){
				 if (stval.length < 3){
				 int[] minmax = minmax(true, start, start + sWid, wid, hei, raw, 'k');
				 if (minmax[0] + stval[0] < 0) stval[0] = -minmax[0];
				 if (minmax[1] + stval[0] > maxVal) stval[0] = maxVal - minmax[1];}
				 else{
				 int[] minmax = minmax(true, start, start + sWid, wid, hei, raw, 'r');
				 if (minmax[0] + stval[0] < 0) stval[0] = -minmax[0];
				 if (minmax[1] + stval[0] > maxVal) stval[0] = maxVal - minmax[1];
				 minmax = minmax(true, start, start + sWid, wid, hei, raw, 'g');
				 if (minmax[0] + stval[1] < 0) stval[1] = -minmax[0];
				 if (minmax[1] + stval[1] > maxVal) stval[1] = maxVal - minmax[1];
				 minmax = minmax(true, start, start + sWid, wid, hei, raw, 'b');
				 if (minmax[0] + stval[2] < 0) stval[2] = -minmax[0];
				 if (minmax[1] + stval[2] > maxVal) stval[2] = maxVal - minmax[1];
				 // Bands not listed in 'channels' get no offset even if one was drawn.
				 if (channels.indexOf('r') < 0) stval[0] = 0;
				 if (channels.indexOf('g') < 0) stval[1] = 0;
				 if (channels.indexOf('b') < 0) stval[2] = 0;}}

				System.out.println("horizon. stripe at " + start + " - " + (start + sWid) + ": " + stval[0] + (stval.length < 3 ? "" : ", " + stval[1] + ", " + stval[2]));

				// The end position is exclusive, so the stripe covers rows start..start+sWid-1.
				addStrip(true, start, start + sWid, stval, wid, hei, raw, striped);}
         
			// Vertical stripes follow the same steps along the width, and unlike horizontal ones
			// also honour maxContr.
			for (int i=0; i<nVertStripes; i++){
				int sWid = minSWid;
				if (maxSWid > minSWid) sWid = sWid + rand.nextInt(maxSWid - minSWid);
				int start = rand.nextInt(wid - sWid);
				int[] stval = new int[miV.length];
				if (!one1 || stval.length < 3){
				 for (int c=0; c<stval.length; c++){
					stval[c] = miV[c];
					if (maV[c] > miV[c]) stval[c] = stval[c] + rand.nextInt(maV[c] - miV[c]);
					if (rand.nextBoolean()) stval[c] = -stval[c];}}

				else{
				 int col = 0, nocol = 1;
				 while (nocol != 0){
					col = rand.nextInt(3);
					if (col == 0 && channels.indexOf('r') >= 0) nocol = 0;
					if (col == 1 && channels.indexOf('g') >= 0) nocol = 0;
					if (col == 2 && channels.indexOf('b') >= 0) nocol = 0;}
				 stval[col] = miV[col];
				 if (maV[col] > miV[col]) stval[col] = stval[col] + rand.nextInt(maV[col] - miV[col]);
				 if (rand.nextBoolean()) stval[col] = -stval[col];}

				if (nB > 0){
				 if (stval.length < 3){int[] minmax = minmax(false, start, start + sWid, wid, hei, raw, 'k');
				 // Maximal contrast ignores the drawn value and moves the stripe toward the side
				 // with more room: if min exceeds maxVal - max it subtracts min, else it adds
				 // maxVal - max. E.g. min 100, max 200, maxVal 255: 100 > 55, so the offset is
				 // -100.
				 if (maxContr){
					if (minmax[0] > maxVal - minmax[1]) stval[0] = -minmax[0];
					else stval[0] = maxVal - minmax[1];}
				 else{
					if (minmax[0] + stval[0] < 0) stval[0] = -minmax[0];
					if (minmax[1] + stval[0] > maxVal) stval[0] = maxVal - minmax[1];}}
				 else{
				 int[] minmaxr = minmax(false, start, start + sWid, wid, hei, raw, 'r');
				 int[] minmaxg = minmax(false, start, start + sWid, wid, hei, raw, 'g');
				 int[] minmaxb = minmax(false, start, start + sWid, wid, hei, raw, 'b');
				 if (maxContr){
					if (minmaxr[0] > maxVal - minmaxr[1]) stval[0] = -minmaxr[0];
					else stval[0] = maxVal - minmaxr[1];
					if (minmaxg[0] > maxVal - minmaxg[1]) stval[1] = -minmaxg[0];
					else stval[1] = maxVal - minmaxg[1];
					if (minmaxb[0] > maxVal - minmaxb[1]) stval[2] = -minmaxb[0];
					else stval[2] = maxVal - minmaxb[1];}
				 else{
					if (minmaxr[0] + stval[0] < 0) stval[0] = -minmaxr[0];
					if (minmaxr[1] + stval[0] > maxVal) stval[0] = maxVal - minmaxr[1];
					if (minmaxg[0] + stval[1] < 0) stval[1] = -minmaxg[0];
					if (minmaxg[1] + stval[1] > maxVal) stval[1] = maxVal - minmaxg[1];
					if (minmaxb[0] + stval[2] < 0) stval[2] = -minmaxb[0];
					if (minmaxb[1] + stval[2] > maxVal) stval[2] = maxVal - minmaxb[1];}
				 if (channels.indexOf('r') < 0) stval[0] = 0;
				 if (channels.indexOf('g') < 0) stval[1] = 0;
				 if (channels.indexOf('b') < 0) stval[2] = 0;}}

				System.out.println("vertical stripe at " + start + " - " + (start + sWid) + ": " + stval[0] + (stval.length < 3 ? "" : ", " + stval[1] + ", " + stval[2]));
				addStrip(false, start, start + sWid, stval, wid, hei, raw, striped);}}

		
		else{
			maxVal = (int) Math.pow(2., (double) nB) - 1;

			int[] minmax;
			// Fixed stripes use the first rows of pars2, at most nHoriStripes of them; the
			// vertical loop below reuses the same rows from index 0, so one row can define both a
			// horizontal and a vertical stripe.
			int nHori = pars2.length < nHoriStripes ? pars2.length : nHoriStripes;
			for (int i=0; i<nHori; i++){
				int sWid = pars2[i][0];
				int start = pars2[i][1];
				int[] stval = new int[miV.length];

				if (stval.length >= 3){
				 int[] minmaxr = minmax(true, start, start + sWid, wid, hei, raw, 'r');
				 int[] minmaxg = minmax(true, start, start + sWid, wid, hei, raw, 'g');
				 int[] minmaxb = minmax(true, start, start + sWid, wid, hei, raw, 'b');
				 // The third value is a bit mask, bit 0 red, bit 1 green, bit 2 blue; e.g. 5
				 // selects red and blue. Each selected band gets the maximal-contrast offset,
				 // unselected ones stay 0.
				 if (pars2[i][2] / 1 % 2 > 0){
					if (minmaxr[0] > maxVal - minmaxr[1]) stval[0] = -minmaxr[0];
					else stval[0] = maxVal - minmaxr[1];}
				 if (pars2[i][2] / 2 % 2 > 0){
					if (minmaxg[0] > maxVal - minmaxg[1]) stval[1] = -minmaxg[0];
					else stval[1] = maxVal - minmaxg[1];}
				 if (pars2[i][2] / 4 % 2 > 0){
					if (minmaxb[0] > maxVal - minmaxb[1]) stval[2] = -minmaxb[0];
					else stval[2] = maxVal - minmaxb[1];}}
				else{
				 // Grey images take a single value from the raw integer range.
				 minmax = minmax(true, start, start + sWid, wid, hei, raw, 'k');
				 // Same maximal-contrast rule as for colour bands, applied to the grey value; the
				 // mask is not consulted.
				 if (minmax[0] > maxVal - minmax[1]) stval[0] = -minmax[0];
				 else stval[0] = maxVal - minmax[1];}

				System.out.println("horizon. stripe at " + start + " - " + (start + sWid) + ": " + stval[0] + (stval.length < 3 ? "" : ", " + stval[1] + ", " + stval[2]));
				addStrip(true, start, start + sWid, stval, wid, hei, raw, striped);}

			int nVert = pars2.length < nVertStripes ? pars2.length : nVertStripes;
			for (int i=0; i<nVert; i++){
				int sWid = pars2[i][0];
				int start = pars2[i][1];
				int[] stval = new int[miV.length];
           
				if (stval.length >= 3){
				 int[] minmaxr = minmax(false, start, start + sWid, wid, hei, raw, 'r');
				 int[] minmaxg = minmax(false, start, start + sWid, wid, hei, raw, 'g');
				 int[] minmaxb = minmax(false, start, start + sWid, wid, hei, raw, 'b');
				 if (pars2[i][2] / 1 % 2 > 0){
					if (minmaxr[0] > maxVal - minmaxr[1]) stval[0] = -minmaxr[0];
					else stval[0] = maxVal - minmaxr[1];}
				 if (pars2[i][2] / 2 % 2 > 0){
					if (minmaxg[0] > maxVal - minmaxg[1]) stval[1] = -minmaxg[0];
					else stval[1] = maxVal - minmaxg[1];}
				 if (pars2[i][2] / 4 % 2 > 0){
					if (minmaxb[0] > maxVal - minmaxb[1]) stval[2] = -minmaxb[0];
					else stval[2] = maxVal - minmaxb[1];}}
				else{
				 minmax = minmax(false, start, start + sWid, wid, hei, raw, 'k');
				 if (minmax[0] > maxVal - minmax[1]) stval[0] = -minmax[0];
				 else stval[0] = maxVal - minmax[1];}

				System.out.println("vertical stripe at " + start + " - " + (start + sWid) + ": " + stval[0] + (stval.length < 3 ? "" : ", " + stval[1] + ", " + stval[2]));
				addStrip(false, start, start + sWid, stval, wid, hei, raw, striped);}}

		return striped;}

	/**
	 * Shifts raw by the signed offsets and striped by their absolute values over rows
	 * startPos..endPos-1 when owh is true, or over those columns when false. Nothing happens when
	 * endPos exceeds the height or width. For colour pixels the Color constructor throws when any
	 * sum leaves 0..255, so offsets must be clamped and overlapping magnitudes kept within range.
	 */
	public static void addStrip(boolean owh, int startPos, int endPos, int[] stval,
			int wid, int hei, int[] raw, int[] striped){

		if (stval.length < 3){
			if (owh){
			 if (endPos <= hei){
				for (int j=startPos; j<endPos; j++){
				 for (int i=0; i<wid; i++){
					// Pixels are stored row-major at index i + j * wid; grey values are added
					// without a range check.
					raw[i + j * wid] = raw[i + j * wid] + stval[0];
					striped[i + j * wid] = striped[i + j * wid] + Math.abs(stval[0]);}}}}

			else{
			 if (endPos <= wid){
				for (int j=0; j<hei; j++){
				 for (int i=startPos; i<endPos; i++){
					raw[i + j * wid] = raw[i + j * wid] + stval[0];
					striped[i + j * wid] = striped[i + j * wid] + Math.abs(stval[0]);}}}}}

		else{
			if (owh){
			 if (endPos <= hei){
				for (int j=startPos; j<endPos; j++){
				 for (int i=0; i<wid; i++){
					int ro = (new Color(raw[i + j * wid])).getRed() + stval[0];
					int gr = (new Color(raw[i + j * wid])).getGreen() + stval[1];
					int bl = (new Color(raw[i + j * wid])).getBlue() + stval[2];
					// Rebuilding from three components makes the pixel opaque regardless of its
					// former alpha.
					raw[i + j * wid] = (new Color(ro, gr, bl)).getRGB();
					ro = (new Color(striped[i + j * wid])).getRed() + Math.abs(stval[0]);
					gr = (new Color(striped[i + j * wid])).getGreen() + Math.abs(stval[1]);
					bl = (new Color(striped[i + j * wid])).getBlue() + Math.abs(stval[2]);
					striped[i + j * wid] = (new Color(ro, gr, bl)).getRGB();}}}}

			else{
			 if (endPos <= wid){
				for (int j=0; j<hei; j++){
				 for (int i=startPos; i<endPos; i++){
					int ro = (new Color(raw[i + j * wid])).getRed() + stval[0];
					int gr = (new Color(raw[i + j * wid])).getGreen() + stval[1];
					int bl = (new Color(raw[i + j * wid])).getBlue() + stval[2];
					raw[i + j * wid] = (new Color(ro, gr, bl)).getRGB();
					ro = (new Color(striped[i + j * wid])).getRed() + Math.abs(stval[0]);
					gr = (new Color(striped[i + j * wid])).getGreen() + Math.abs(stval[1]);
					bl = (new Color(striped[i + j * wid])).getBlue() + Math.abs(stval[2]);
					striped[i + j * wid] = (new Color(ro, gr, bl)).getRGB();}}}}}}

	/**
	 * Returns {min, max} of one band over a stripe: 'r', 'g' or 'b' read that colour channel, any
	 * other char compares the packed ints directly, as used for grey images. owh and the bounds
	 * select rows or columns as in addStrip. min and max start from pixel 0, so that pixel always
	 * counts, and if endPos exceeds the limit both are pixel 0's value.
	 */
	public static int[] minmax(boolean owh, int startPos, int endPos,
			int wid, int hei, int[] raw, char RGBoresidual){
      
		int min, max;
      
		if (RGBoresidual == 'r'){
			min = (new Color(raw[0])).getRed();
			max = (new Color(raw[0])).getRed();
			if (owh){
			 if (endPos <= hei){
				for (int j=startPos; j<endPos; j++){
				 for (int i=0; i<wid; i++){
					int redness = (new Color(raw[i + j * wid])).getRed();
					min = redness < min ? redness : min;
					max = redness > max ? redness : max;}}}}

			else{
			 if (endPos <= wid){
				for (int j=0; j<hei; j++){
				 for (int i=startPos; i<endPos; i++){
					int redness = (new Color(raw[i + j * wid])).getRed();
					min = redness < min ? redness : min;
					max = redness > max ? redness : max;}}}}}

		else if (RGBoresidual == 'g'){
			min = (new Color(raw[0])).getGreen();
			max = (new Color(raw[0])).getGreen();
			if (owh){
			 if (endPos <= hei){
				for (int j=startPos; j<endPos; j++){
				 for (int i=0; i<wid; i++){
					int greenness = (new Color(raw[i + j * wid])).getGreen();
					min = greenness < min ? greenness : min;
					max = greenness > max ? greenness : max;}}}}

			else{
			 if (endPos <= wid){
				for (int j=0; j<hei; j++){
				 for (int i=startPos; i<endPos; i++){
					int greenness = (new Color(raw[i + j * wid])).getGreen();
					min = greenness < min ? greenness : min;
					max = greenness > max ? greenness : max;}}}}}

		else if (RGBoresidual == 'b'){
			min = (new Color(raw[0])).getBlue();
			max = (new Color(raw[0])).getBlue();
			if (owh){
			 if (endPos <= hei){
				for (int j=startPos; j<endPos; j++){
				 for (int i=0; i<wid; i++){
					int blueness = (new Color(raw[i + j * wid])).getBlue();
					min = blueness < min ? blueness : min;
					max = blueness > max ? blueness : max;}}}}

			else{
			 if (endPos <= wid){
				for (int j=0; j<hei; j++){
				 for (int i=startPos; i<endPos; i++){
					int blueness = (new Color(raw[i + j * wid])).getBlue();
					min = blueness < min ? blueness : min;
					max = blueness > max ? blueness : max;}}}}}

		else{
			// The fallback compares whole int values, which for grey images are the intensities
			// themselves.
			min = raw[0];
			max = raw[0];
			if (owh){
			 if (endPos <= hei){
				for (int j=startPos; j<endPos; j++){
				 for (int i=0; i<wid; i++){
					min = raw[i + j * wid] < min ? raw[i + j * wid] : min;
					max = raw[i + j * wid] > max ? raw[i + j * wid] : max;}}}}

			else{
			 if (endPos <= wid){
				for (int j=0; j<hei; j++){
				 for (int i=startPos; i<endPos; i++){
					min = raw[i + j * wid] < min ? raw[i + j * wid] : min;
					max = raw[i + j * wid] > max ? raw[i + j * wid] : max;}}}}}

		int[] retu = new int[2];
		retu[0] = min;
		retu[1] = max;
		return retu;}}
