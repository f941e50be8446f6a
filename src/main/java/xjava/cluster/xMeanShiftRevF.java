/*
 * Runs mean-shift clustering on pixel or voxel values, either from the command line or as a
 * library. main parses the options and passes the files to one of three drivers: per image,
 * stacked same-size images, or stacked volumes. Each driver turns non-masked pixels into feature
 * points, calls the static meanShiftCluster, orders the clusters by mean value and writes a colour
 * label image. An instance instead holds coordinates, a radius and an iteration limit set by a
 * constructor. Its run() shifts every point on its own, either directly or through a grid cache of
 * shift vectors, and the getters read the results afterwards.
 */
package xjava.cluster;

import java.awt.Color;
import java.io.File;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Random;

import xjava.display.xDisplay;
import xjava.display.xGeomView;
import xjava.file.xImageVolIO;
import xjava.printf.xFormat;
import xjava.printf.xParam;
import xjava.utilities.xArgs;
import xjava.utilities.xList;
import xjava.utilities.xRandomRGB;
import xjava.utilities.xSort;
import xjava.utilities.xTimer;

public class xMeanShiftRevF implements Runnable {

	public static final int DEBUG = 0;
	public static final boolean DEBUG_PROC = false;

	/**
	 * When true, cluster and clusterBuffer print start time, progress and total time to ps.
	 */
	public boolean doLog = false;

	/**
	 * Chooses the algorithm used by run(): 'd' calls cluster, 'i' calls clusterBuffer; the
	 * float[][] constructor sets 'd' and the Object constructor sets 'i'.
	 */
	public char clMode = 'd';
	
	/**
	 * Number of feature dimensions, equal to coordinates.length once a constructor has accepted
	 * non-empty input.
	 */
	public int ndim;
	/**
	 * Laid out as [dimension][point], so coordinates[0].length is the number of points.
	 */
	public float coordinates[][];
	/**
	 * Window radius of the instance methods: a point is a neighbour when its squared distance is
	 * strictly below radius squared, and a shifted point joins an existing center within radius /
	 * 2.
	 */
	public double radius;
	/**
	 * Upper bound on shift steps per point in meanShift and meanShiftBuffer.
	 */
	public int maxIterations;
	/**
	 * totiter sums the steps over all points of one run; maxiter keeps the largest step count of
	 * any single point.
	 */
	public int totiter, maxiter;
	/**
	 * Counts full neighbour scans; in meanShiftBuffer a cache hit does not add to it, so it shows
	 * how well the grid cache works.
	 */
	public int nmeanCalc;
	/**
	 * Progress value written by meanShiftClusterPercent at the start of each outer pass.
	 */
	public double percent;
	
	/**
	 * Per point, the index of its cluster in clusterAnz and in the columns of clusterPnts.
	 */
	public int clusterID[];
	public int numClust;
	/**
	 * Number of points per cluster; its length is the number of clusters found by the instance
	 * methods.
	 */
	public int clusterAnz[];
	/**
	 * Cluster centers as [dimension][cluster]; each center is the shifted position of the last
	 * point assigned to it.
	 */
	public double clusterPnts[][];

	/**
	 * Cache of shift vectors indexed by flattened grid cell; a null entry means that cell's shift
	 * has not been computed yet.
	 */
	public float meaSh[][];
	/**
	 * Grid cells per coordinate unit; with the default 1 each cell spans one unit in every
	 * dimension.
	 */
	public double meaBufFkt = 1.;
	/**
	 * When positive, clusterBuffer replaces meaBufFkt so that the average data extent spans about
	 * this many cells.
	 */
	public int meaBufSiz = 0;
	/**
	 * Cell count per dimension; the product of all entries is the length of meaSh.
	 */
	public int gridDim[];
	public int gridMin[];
	/**
	 * Per dimension, index 0 holds the minimum coordinate and index 1 the maximum.
	 */
	public double gridMinMax[][];

	public xGeomView frame;

	/**
	 * Shared log target of all instances; reassigning it redirects the output of doLog.
	 */
	public static PrintStream ps = System.out;

	public static void main(String argv[]) {

		// Defaults below apply when an option is absent; maskValue Integer.MIN_VALUE serves as the
		// mask value unless -k is given.
		String[] inputPaths = null;
		String outPath = null;
		String preamble = "x";
		double bandWidth = 2;
		long seed = 0;
		int mode = 0;
		int maskValue = Integer.MIN_VALUE;
		boolean displayImages = false;
		boolean verbose = false;

		// Without arguments the parser is given the single option -u instead.
		if (argv.length == 0)
    		argv = new String[] {"-u"};

    	Object[] params = xArgs.getArgs(
    			argv,
    			"xjava.cluster.xMeanShiftRevF",
    			"This program provides mean shift clustering on one or more gray level or RGB images and volumes.",
    			new xArgs()
    			.put("-i  <inputPath>", 's', "Input image path (more than one is possible).  (Default: '"+inputPaths+"')", 0)
    			.put("-o  <outPath>", 's', "Path for output image (folder, or file name if multiple image mode is selected).  (Default: '"+outPath+"')")
    			.put("-p  <preamble>", 's', "Preamble for the output image name.  (Default: '"+preamble+"')")
    			.put("-b  <bandWidth>", 'd', "Bandwidth parameter.  (Default: '"+bandWidth+"')")
    			.put("-s  <seed>", 'i', "Seed for random number.  (Default: '"+seed+"')")
    			.put("-a  <mode>", 'i', "Clustering mode: \n0: cluster each image separately\n 1: all images of the set are supposed to be images of the same location, so they hold information for one single clustering process\n 2: 3D volumes where clustering is performed\n  (Default: '"+mode+"')")
    			.put("-k  <value>", 'i', "Image value for masking out \nall regions that should not be considered.  (Default: '"+maskValue+"')")
    			.put("-d", 'b', "Display images?  (Default: '"+displayImages+"')")
    			.put("-v", 'b', "Verbose?  (Default: '"+verbose+"')")
    		);
    	
    	// params holds one entry per option in the order of the put calls above, null when the
    	// option was absent; addParams walks that order, so a new option must be read at its
    	// matching position.
    	int addParams = 0;
    	if (params[addParams++] != null) {
    		inputPaths = (String[]) params[addParams - 1];
    		for (int i=0; i<inputPaths.length; i++)inputPaths[i] = inputPaths[i].replace('\\', '/');
    	}
    	if (params[addParams++] != null) outPath = ((String) params[addParams - 1]).replace('\\', '/');
    	if (params[addParams++] != null) preamble = (String) params[addParams - 1];
    	if (params[addParams++] != null) bandWidth = ((Double) params[addParams - 1]).doubleValue();
    	if (params[addParams++] != null) seed = ((Integer) params[addParams - 1]).intValue();
    	if (params[addParams++] != null) mode = ((Integer) params[addParams - 1]).intValue();
    	if (params[addParams++] != null) maskValue = ((Integer) params[addParams - 1]).intValue();
    	// The -d and -v flags toggle their false defaults, so giving either once turns it on.
    	if (params[addParams++] != null) displayImages = ! displayImages;
    	if (params[addParams++] != null) verbose = ! verbose;

    	if (verbose) {
    		System.out.println("File paths for clustering:");
    		System.out.println("--------------------------");
    		for (int i=0; i<inputPaths.length; i++) {
    			System.out.println(i+": "+inputPaths[i]);
    		}
    		System.out.println();
    	}
		
		// Expands the input paths to a file list through the given filter; mode 2 below uses
		// inputPaths directly instead.
		String[] fileList = xList.listFiles(inputPaths, new xImFileFiltMeanShift(), false);
		long trz = System.currentTimeMillis();
		if (verbose) System.out.println("Start at " + Calendar.getInstance().getTime());

		// Modes 0 and 1 read 2D images from fileList, mode 2 reads volumes; any other value only
		// prints an error.
		if (mode == 0) {
			if (verbose) System.out.println("cluster each image separately...");
			meanShiftRGBfiles(fileList, outPath, preamble, bandWidth, maskValue, seed, verbose, displayImages);
		}
		else if (mode == 1) {
			if (verbose) {
				System.out.println("all images of the set are supposed to be images of the same location, ");
				System.out.println("so they hold information for one single clustering process...");
			}
			meanShiftMultiFiles(fileList, outPath, preamble, bandWidth, maskValue, seed, verbose, displayImages);
		}
		else if (mode == 2) {
			if (verbose) System.out.println("3D volumes where clustering is performed...");
			meanShift3Dvols(inputPaths, outPath, preamble, bandWidth, maskValue, seed, verbose, displayImages);
		}
		else {
			System.out.println("******** error xMeanShiftRevF: wrong clustering mode "+mode+" ********");
		}
		
		if (verbose) System.out.println("total processing time: "+xTimer.calcDHMS(System.currentTimeMillis()-trz));

	}

	/**
	 * Clusters each file on its own: reads it, treats it as colour when it has three bands,
	 * clusters it with meanShiftImage and writes the colour label image.
	 */
	public static void meanShiftRGBfiles(String[] fileList, String outPath, String preamble, double bandWidth, int maskValue, long seed, boolean verbose, boolean displayImages) {

		for (int ifile=0; ifile<fileList.length; ifile++) {
			// Backslashes are normalised so that the basename search on '/' below also works for
			// Windows paths.
			fileList[ifile] = fileList[ifile].replace('\\', '/');
			int data[];
			int mx, my;
			int b0[];
			int numBits, numBands;

			if (verbose) System.out.println("read image "+fileList[ifile]);
			// readIma returns pixel data in result[0], {width, height} in result[1] and {bits,
			// bands} in result[2].
			int[][] result = xImageVolIO.readIma(fileList[ifile]);
			data = result[0];
			mx = result[1][0];
			my = result[1][1];
			numBits = result[2][0];
			numBands = result[2][1];
			if (verbose) {
				System.out.println("mx, my: ("+mx+", "+my+")");
				System.out.println("numBits, numBands: ("+numBits+", "+numBands+")");
			}
			b0 = data;

			System.gc();
			
			if (displayImages) {
				if (numBands == 3) xDisplay.DispRgbIma(mx, my, b0, "original image", true);
				else xDisplay.DispIma(mx, my, b0, "original image", true, 2);
			}
			System.out.println("mean shift clustering start...");
			int[] bout = xMeanShiftRevF.meanShiftImage(b0, (numBands == 3), bandWidth, maskValue, seed, verbose);
			System.out.println("...mean shift clustering end");
			
			if (bout == null) {
				System.out.println("******** Error xMeanShiftRevF: clustering failed!!!  Try to increase memory. ********");
			}
			else {
				if (displayImages) xDisplay.DispRgbIma(mx, my, bout, "clustered image", true);
				
				// save segmented image
				String outFile = null;
				// For outPath "/out", preamble "x" and file "/in/a.png" the target is
				// "/out/xa.png"; when outPath is not an existing directory it is used as the file
				// name itself, so every input file writes to the same path.
				if (outPath != null) {
					String fileName = fileList[ifile];
					if (fileList[ifile].indexOf('/') >= 0) fileName = fileList[ifile].substring(fileList[ifile].lastIndexOf('/')+1);
					outFile = outPath + "/" + preamble + fileName;
					if (! (new File(outPath)).isDirectory()) {
						outFile = outPath;
					}
					if (verbose) System.out.println("write image to "+outFile);
					xImageVolIO.writeRgbIma(outFile, bout, mx, my);
				}
			}
		}
	}

	/**
	 * Treats all files as bands of one scene: every pixel position becomes one point whose
	 * coordinates are the values of all bands, so all images must have the same width and height.
	 */
	public static void meanShiftMultiFiles(String[] fileList, String outPath, String preamble, double bandWidth, int maskValue, long seed, boolean verbose, boolean displayImages) {

		int[] data;
		int mx = 0, my = 0;
		int numBits, numBands;

		// Each file adds at most three bands, so 3 * files slots always suffice; the array is
		// trimmed to the used count after the loop.
		int[][] data2 = new int[3 * fileList.length][];
		int numBands1 = 0;
		for (int ifile=0; ifile<fileList.length; ifile++) {
			fileList[ifile] = fileList[ifile].replace('\\', '/');
			if (verbose) System.out.println("read image "+fileList[ifile]);
			int[][] result = xImageVolIO.readIma(fileList[ifile]);
			data = result[0];
			data2[numBands1] = data;
			int mxOld = mx;
			int myOld = my;
			mx = result[1][0];
			my = result[1][1];
			// The first file sets the size (mx and my start at 0); any later file of a different
			// size stops the method without clustering.
			if ((mxOld > 0 && mx != mxOld) || (myOld > 0 && my != myOld)) {
				System.out.println("Error xMeanShiftRevF: images don't have equivalent dimensions!!!");
				return;
			}
			numBits = result[2][0];
			numBands = result[2][1];
			if (verbose) {
				System.out.println("mx, my: ("+mx+", "+my+")");
				System.out.println("numBits, numBands: ("+numBits+", "+numBands+")");
			}
			// A gray file takes one slot and an RGB file three; a file with any other band count
			// leaves its data in the next free slot, where the next file overwrites it, and adds
			// no band.
			if (numBands == 1) {
				numBands1++;
			}
			else if (numBands == 3) {
				// split RGB into three bands
				data2[numBands1 + 1] = new int[data2[numBands1].length];
				// The packed RGB array read from the file stays in slot numBands1 and is
				// overwritten in place by the red values; this works because each pixel's Color is
				// built before that pixel is written.
				data2[numBands1 + 2] = new int[data2[numBands1].length];
				for (int i=0; i<data2[numBands1].length; i++) {
					Color color = new Color(data2[numBands1][i]);
					data2[numBands1 + 2][i] = color.getBlue();
					data2[numBands1 + 1][i] = color.getGreen();
					data2[numBands1 + 0][i] = color.getRed();
				}
				numBands1 = numBands1 + 3;
			}
		}
		int data3[][] = new int[numBands1][];
		System.arraycopy(data2, 0, data3, 0, numBands1);
		data2 = data3;

		System.gc();
		
		// Fixed view parameters passed to xDisplay.DispVol.
		int nx = 1024;
		int ny = 1024;
		int nz = 2;

		if (displayImages) xDisplay.DispVol(mx, my, nx, ny, nz, data2, "original volume", true, 2);
		
		System.out.println("mean shift clustering start...");
		int[] bout = xMeanShiftRevF.meanShiftImages(data2, bandWidth, maskValue, seed, verbose);
		System.out.println("...mean shift clustering end");
		
		if (bout == null) {
			System.out.println("******** Error xMeanShiftRevF: clustering failed!!!  Try to increase memory. ********");
		}
		// The clustered image is displayed and written even if bout is null.
		if (displayImages) xDisplay.DispRgbIma(mx, my, bout, "clustered image", true);
		
		// save segmented image
		String outFile = null;
		if (outPath != null) {
			// With a directory as outPath the name becomes outPath/preamble plus the basename of
			// the first input file; otherwise outPath itself is the file name.
			outFile = outPath.replace('\\', '/');
			if ((new File(outFile)).isDirectory()) {
				String fileName = fileList[0].replace('\\', '/');
				if (fileName.indexOf('/') >= 0) fileName = fileName.substring(fileName.lastIndexOf('/')+1);
				outFile = outFile + "/" + preamble + fileName;
			}
			// Collapses each double slash into one, e.g. "out//xa.png" becomes "out/xa.png", since
			// a directory given with a trailing slash would produce one.
			while (outFile.indexOf("//") >=0) {
				outFile = outFile.substring(0, outFile.indexOf("//")) + outFile.substring(outFile.indexOf("//")+1);
			}
			if (verbose) System.out.println("write image to "+outFile);
			xImageVolIO.writeRgbIma(outFile, bout, mx, my);
		}
	}

	/**
	 * Same band stacking as meanShiftMultiFiles, but for image volumes, so each voxel becomes one
	 * point with the values of all bands as coordinates.
	 */
	public static void meanShift3Dvols(String[] inputPaths, String outPath, String preamble, double bandWidth, int maskValue, long seed, boolean verbose, boolean displayImages) {

		int[][] data2 = new int[3 * inputPaths.length][];
		int numBands1 = 0;
		int mx = 0, my = 0, mz = 0;
		for (int ifile=0; ifile<inputPaths.length; ifile++) {
			int x1, y1, z1, numBits, numBands;
			// readVol gives the three sizes in result[0..2] and the voxel data in result[3].
			Object[] result = xImageVolIO.readVol(inputPaths[ifile], 'i', false);
			x1 = (Integer) result[0];
			y1 = (Integer) result[1];
			z1 = (Integer) result[2];
			// mx, my and mz are 0 before the first volume, so only later volumes are checked
			// against the first.
			if ((mx > 0 && x1 != mx) || (my > 0 && y1 != my) || mz > 0 && z1 != mz) {
				System.out.println("Error xMeanShiftRevF: volumes don't have equivalent dimensions!!!");
				return;
			}
			mx = x1;
			my = y1;
			mz = z1;
			// Volumes are stored at the next free band slot numBands1, where the band splitting
			// below works from.
			data2[numBands1] = (int[]) result[3];

			// Longer result arrays hold the bit depth and band count at indices 10 and 11; shorter
			// ones hold them at 7 and 8.
			if (result.length >= 10) {
				numBits = (Integer) result[10];
				numBands = (Integer) result[11];
			}
			else {
				numBits = (Integer) result[7];
				numBands = (Integer) result[8];
			}
			if (verbose) {
				System.out.println("Image volume: "+inputPaths[ifile]);
				System.out.println("mx, my, mz: ("+mx+", "+my+", "+mz+")");
				System.out.println("numBits, numBands: ("+numBits+", "+numBands+")");
			}
			if (numBands == 1) {
				numBands1++;
			}
			else if (numBands == 3) {
				// As in meanShiftMultiFiles, the packed voxel array itself becomes the red band.
				data2[numBands1 + 1] = new int[data2[numBands1].length];
				data2[numBands1 + 2] = new int[data2[numBands1].length];
				for (int i=0; i<data2[numBands1].length; i++) {
					Color color = new Color(data2[numBands1][i]);
					data2[numBands1 + 2][i] = color.getBlue();
					data2[numBands1 + 1][i] = color.getGreen();
					data2[numBands1 + 0][i] = color.getRed();
				}
				numBands1 = numBands1 + 3;
			}
		}
		int data3[][] = new int[numBands1][];
		System.arraycopy(data2, 0, data3, 0, numBands1);
		data2 = data3;

		System.gc();
		
		int nx = 1024;
		int ny = 1024;
		int nz = 2;

		if (displayImages) {
			for (int ivol=0; ivol<data2.length; ivol++) xDisplay.DispVol(mx, my, mz, nx, ny, nz, data2[ivol], "original volume "+ivol, true, 2);
		}
		
		System.out.println("mean shift clustering start...");
		int[] bout = xMeanShiftRevF.meanShiftImages(data2, bandWidth, maskValue, seed, verbose);
		System.out.println("...mean shift clustering end");
		
		if (bout == null) {
			System.out.println("******** Error xMeanShiftRevF: clustering failed!!!  Try to increase memory. ********");
		}
		if (displayImages) xDisplay.DispRgbVol(mx, my, mz, nx, ny, nz, bout, "original volume", true);
		
		// save segmented image volume
		if (outPath != null) {
			if (verbose) System.out.println("write image to "+outPath);
			// Output volume naming is left to writeVolRGB, which receives outPath, preamble and
			// the volume size.
			xImageVolIO.writeVolRGB(outPath, preamble, bout, new int[] {mx, my, mz}, null);
		}
	}

	/**
	 * Clusters one image, gray or packed RGB, and returns a packed colour label image of the same
	 * length: collects the non-masked pixels as points, runs meanShiftCluster, then orders the
	 * clusters by mean pixel value before labelling.
	 */
	public static int[] meanShiftImage(int data[], boolean isColour, double bandWidth, int maskValue, long seed, boolean verbose) {

		float[][] points;
		// pixIdx[k] holds the image index of the k-th kept point, so cluster point indices can be
		// mapped back to pixels.
		int[] pixIdx = new int[data.length];
		if (! isColour) {
			// Filled into full-size arrays first, because the number of masked pixels is known
			// only after the scan; the used prefix of np entries is then copied out.
			float[][] tpoints = new float[1][data.length];
			int np = 0;
			for (int i=0; i<data.length; i++) {
				if (data[i] != maskValue) {
					tpoints[0][np] = data[i];
					pixIdx[np] = i;
					np++;
				}
			}
			points = new float[1][np];
			System.arraycopy(tpoints[0], 0, points[0], 0, np);
		}
		else {
			float[][] points3 = new float[3][data.length]; 
			int np = 0;
			for (int i=0; i<data.length; i++) {
				// The packed int is split into its red, green and blue bytes; the mask test
				// compares the packed value, not a single channel.
				Color color = new Color(data[i]);
				if (data[i] != maskValue) {
					points3[0][np] = color.getRed();
					points3[1][np] = color.getGreen();
					points3[2][np] = color.getBlue();
					pixIdx[np] = i;
					np++;
				}
			}
			float[][] points7 = new float[3][np]; 
			for (int i=0; i<points3.length; i++) {
				System.arraycopy(points3[i], 0, points7[i], 0, np);
			}
			points = points7; 
		}
		System.gc();

		Object[] result = xMeanShiftRevF.meanShiftCluster(points, bandWidth, seed);
		double[][] clusterPnts = (double[][]) result[0];
		int[][] indList = (int[][]) result[2];
		
		// sort clusters by their mean data value
		double[] cLumi = new double[indList.length];
		for (int icl=0; icl<indList.length; icl++) {
			double sum = 0.;
			for (int i=0; i<indList[icl].length; i++) sum = sum + data[pixIdx[indList[icl][i]]];
			cLumi[icl] = sum / indList[icl].length;
		}
		// indSort is used as a permutation: position icl of the new order takes the old cluster
		// indSort[icl], and centers are looked up with the same index.
		int[] indSort = xSort.sort(cLumi);
		int[][] indList2 = new int[indList.length][];
		for (int icl=0; icl<indList.length; icl++) {
			indList2[icl] = indList[indSort[icl]];
		}
		indList = indList2;
		
		// Masked pixels are never written below and keep label 0, the same label as the first
		// sorted cluster.
		int[] clusterID = new int[data.length];
		for (int icl=0; icl<indList.length; icl++) {
			double[] clPt = new double[clusterPnts.length];
			for (int ipd=0; ipd<clusterPnts.length; ipd++) clPt[ipd] = clusterPnts[ipd][indSort[icl]];
			if (verbose) {
				System.out.print("cluster No.: "+icl+"    center: ");
				String line = "";
				for (int ipd=0; ipd<clPt.length; ipd++) {
					line = line + xFormat.sprintf("%8.4f  ", new xParam().put(clPt[ipd])); 
				}
				System.out.println(line+"    # pixels: "+indList[icl].length);
			}
			for (int i=0; i<indList[icl].length; i++) {
				clusterID[pixIdx[indList[icl][i]]] = icl;
			}
		}
		
		// The label count and seed decide the colour of each label, so the same seed gives the
		// same colours between runs.
		return (xRandomRGB.colorizeLabels(clusterID, indList.length, seed, false, 0., 0.));
	}
	
	/**
	 * Multi-band version of meanShiftImage: data is [band][pixel], every band must be as long as
	 * band 0, and each kept pixel becomes a point with one coordinate per band.
	 */
	public static int[] meanShiftImages(int data[][], double bandWidth, int maskValue, long seed, boolean verbose) {
		float[][] points = new float[data.length][data[0].length];
		int[] pixIdx = new int[data[0].length];
		int np = 0;

		for (int i=0; i<data[0].length; i++) {
			// Only band 0 is tested against maskValue; a masked pixel is left out, as in
			// meanShiftImage.
			if (data[0][i] != maskValue) {
				for (int ib=0; ib<data.length; ib++) {
					points[ib][np] = (float) data[ib][i];
				}
				pixIdx[np] = i;
				np++;
			}
		}
		// Cuts every band to the np kept points; for example 100 pixels with 20 masked give rows
		// of length 80.
		for (int ib=0; ib<data.length; ib++) points[ib] = Arrays.copyOf(points[ib], np);

		System.gc();

		Object[] result = xMeanShiftRevF.meanShiftCluster(points, bandWidth, seed);
		double[][] clusterPnts = (double[][]) result[0];
		int[][] indList = (int[][]) result[2];
		
		// sort clusters by their mean value in the first band
		double[] cLumi = new double[indList.length];
		for (int icl=0; icl<indList.length; icl++) {
			double sum = 0.;
			for (int i=0; i<indList[icl].length; i++) sum = sum + data[0][pixIdx[indList[icl][i]]];
			cLumi[icl] = sum / indList[icl].length;
		}
		int[] indSort = xSort.sort(cLumi);
		int[][] indList2 = new int[indList.length][];
		for (int icl=0; icl<indList.length; icl++) {
			indList2[icl] = indList[indSort[icl]];
		}
		indList = indList2;
		
		// As in meanShiftImage, pixels masked in band 0 keep label 0.
		int[] clusterID = new int[data[0].length];
		for (int icl=0; icl<indList.length; icl++) {
			double[] clPt = new double[clusterPnts.length];
			for (int ipd=0; ipd<clusterPnts.length; ipd++) clPt[ipd] = clusterPnts[ipd][indSort[icl]];
			if (verbose) {
				System.out.print("cluster No.: "+icl+"    center: ");
				String line = "";
				for (int ipd=0; ipd<clPt.length; ipd++) {
					line = line + xFormat.sprintf("%8.4f  ", new xParam().put(clPt[ipd])); 
				}
				System.out.println(line+"    # pixels: "+indList[icl].length);
			}
			for (int i=0; i<indList[icl].length; i++) {
				clusterID[pixIdx[indList[icl][i]]] = icl;
			}
		}
		
		return (xRandomRGB.colorizeLabels(clusterID, indList.length, seed, false, 0., 0.));
	}
	
	public xMeanShiftRevF() {
	}

	/**
	 * Keeps the given array itself, not a copy, and selects direct mode 'd'; null input, no
	 * dimensions or no points leave the object unconfigured with ndim 0.
	 */
	public xMeanShiftRevF(float[][] coordinates, double radius, int maxIterations) {

		// The length check on coordinates[0] only works because the null and empty checks before
		// it short-circuit.
		if (coordinates == null || coordinates.length == 0 || coordinates[0].length == 0) {
			return;
		}
		this.clMode = 'd';
		this.coordinates = coordinates;
		this.radius = radius;
		this.maxIterations = maxIterations;
		this.ndim = this.coordinates.length;
		// Allocated here, so the size of clusterID fixes the number of points for later runs.
		this.clusterID = new int[coordinates[0].length];
		meaSh = null;
		gridDim = null;
		gridMin = null;
		return;
	}

	/**
	 * Converts any primitive 2D array from byte to double into a new float[dimension][point] array
	 * and selects buffered mode 'i'; long and double values may lose precision in the float
	 * conversion.
	 */
	public xMeanShiftRevF(Object coordinates, double radius, int maxIterations) {

		if (coordinates == null) {
			return;
		}
		else if (coordinates instanceof byte[][]) {
			byte[][] data = (byte[][]) coordinates;
			if (data.length == 0) return;
			// Every row is sized by data[0], so all rows are expected to have the same length.
			this.coordinates = new float[data.length][data[0].length]; 
			for (int i=0; i<data.length; i++) {
				for (int i2=0; i2<data[i].length; i2++) {
					this.coordinates[i][i2] = (float) data[i][i2];
				}
			}
		}
		else if (coordinates instanceof short[][]) {
			short[][] data = (short[][]) coordinates;
			if (data.length == 0) return;
			this.coordinates = new float[data.length][data[0].length]; 
			for (int i=0; i<data.length; i++) {
				for (int i2=0; i2<data[i].length; i2++) {
					this.coordinates[i][i2] = (float) data[i][i2];
				}
			}
		}
		else if (coordinates instanceof int[][]) {
			int[][] data = (int[][]) coordinates;
			if (data.length == 0) return;
			this.coordinates = new float[data.length][data[0].length]; 
			for (int i=0; i<data.length; i++) {
				for (int i2=0; i2<data[i].length; i2++) {
					this.coordinates[i][i2] = (float) data[i][i2];
				}
			}
		}
		else if (coordinates instanceof long[][]) {
			long[][] data = (long[][]) coordinates;
			if (data.length == 0) return;
			this.coordinates = new float[data.length][data[0].length]; 
			for (int i=0; i<data.length; i++) {
				for (int i2=0; i2<data[i].length; i2++) {
					this.coordinates[i][i2] = (float) data[i][i2];
				}
			}
		}
		else if (coordinates instanceof float[][]) {
			float[][] data = (float[][]) coordinates;
			if (data.length == 0) return;
			this.coordinates = new float[data.length][data[0].length]; 
			for (int i=0; i<data.length; i++) {
				for (int i2=0; i2<data[i].length; i2++) {
					this.coordinates[i][i2] = data[i][i2];
				}
			}
		}
		else if (coordinates instanceof double[][]) {
			double[][] data = (double[][]) coordinates;
			if (data.length == 0) return;
			this.coordinates = new float[data.length][data[0].length]; 
			for (int i=0; i<data.length; i++) {
				for (int i2=0; i2<data[i].length; i2++) {
					this.coordinates[i][i2] = (float) data[i][i2];
				}
			}
		}

		this.clMode = 'i';
		this.radius = radius;
		this.maxIterations = maxIterations;
		this.ndim = this.coordinates.length;
		this.clusterID = new int[this.coordinates[0].length];
		meaSh = null;
		gridDim = null;
		gridMin = null;
		return;
	}

	public int getIterationNum() {

		return totiter;
	}

	public int getMeanShiftCalcNum() {

		return nmeanCalc;
	}

	/**
	 * Turns clusterID into one index list per cluster; valid only after cluster or clusterBuffer
	 * has filled clusterID and clusterAnz.
	 */
	public int[][] getClusterIndices() {

		int[][] indClu = new int[clusterAnz.length][];
		for (int ic=0; ic<clusterAnz.length; ic++) {
			indClu[ic] = new int[clusterAnz[ic]];
		}
		// iPoi[c] is the next free slot of cluster c; because clusterAnz[c] counts exactly the
		// points labelled c, each list fills to its exact length.
		int[] iPoi = new int[clusterAnz.length];
		for (int i=0; i<clusterID.length; i++) {
			indClu[clusterID[i]][iPoi[clusterID[i]]++] = i;
		}
		return indClu;
	}
	
	public int[] getClusterIDs() {

		return clusterID;
	}
	
	public int[] getClusterAnzs() {

		return clusterAnz;
	}

	public double[][] getClusterCenters() {

		return clusterPnts;
	}
	
	/**
	 * Runs the algorithm chosen by the constructor, so the clustering can run on its own thread; a
	 * default-constructed object has clMode 'd' and no coordinates.
	 */
	public void run() {

		if (clMode == 'd') cluster();
		else if (clMode == 'i') clusterBuffer();
	}
	
	/**
	 * Shifts every point to its mode with meanShift, then assigns it to the first existing center
	 * within radius / 2 or opens a new cluster; the result depends on point order.
	 */
	public void cluster() {

		long trz = System.currentTimeMillis();
		if (doLog) ps.println("Start at " + Calendar.getInstance().getTime());
		// Results are reset on each call, so a repeated run starts with no clusters.
		clusterAnz = new int[0];
		clusterPnts = new double[ndim][0];
		
		totiter = 0;
		maxiter = 0;
		nmeanCalc = 0; 
		for (int ic=0; ic<coordinates[0].length; ic++) {
			// Maps the fraction done f onto 100 * (2^(32f) - 1) / (2^32 - 1), which grows slowly
			// at first: f = 0.5 gives about 0.0015 and f = 0.9 about 10.9.
			double pct = 100. * (Math.pow(2., 32. * (100. * ic / coordinates[0].length) / 100.) - 1.) / (Math.pow(2., 32.) - 1.);
			if (doLog && pct - percent > 0.001) {
				String msg = xFormat.sprintf("cluster: %5.1f%% done, %d clusters", new xParam().put(percent).put(clusterAnz.length)); 
				ps.println(msg);
			}
			
			double[] point = new double[coordinates.length];
			for (int icc=0; icc<coordinates.length; icc++) {
				point[icc] = coordinates[icc][ic];
			}
			point = meanShift(point);

			// check, if point is in window of an existing cluster center
			int npts = 0;
			// The distance test compares squared lengths against (radius / 2)^2 so that no square
			// root is needed.
			double ra2 = radius / 2.;
			int numPts = clusterPnts[0].length;
			double[] pt = new double[ndim];
			// pt is loaded with center npts before each test, so the while condition always
			// compares against the current candidate.
			if (npts < numPts) {
				for (int j=0; j<ndim; j++) pt[j] = clusterPnts[j][npts];
			}
			while (npts < numPts && calcLen2(calcDiff(pt, point)) > ra2 * ra2) {
				npts++;
				if (npts < numPts) {
					for (int j=0; j<ndim; j++) pt[j] = clusterPnts[j][npts];
				}
			}
			// npts == numPts means no center was close enough; both arrays grow by one column,
			// copying the old entries into place.
			if (npts == numPts) {
				// add new cluster, if no other center is close enough
				double[][] cPoin = new double[ndim][npts+1];
				for (int i=0; i<ndim; i++) {
					for (int ii=0; ii<npts; ii++) {
						cPoin[i][ii] = clusterPnts[i][ii];
					}
				}
				clusterPnts = cPoin;
				int[] cANz = new int[npts+1];
				System.arraycopy(clusterAnz, 0, cANz, 0, npts);
				clusterAnz = cANz;
			}
			
			// set cluster center
			for (int i=0; i<ndim; i++) {
				// The center is overwritten by this point's shifted position, not averaged, so a
				// center follows the last point assigned to it.
				clusterPnts[i][npts] = point[i];
			}
			clusterAnz[npts]++;
			clusterID[ic] = npts;
		}
		if (doLog) ps.println("total processing time: "+xTimer.calcDHMS(System.currentTimeMillis()-trz));
		return;
	}

	/**
	 * Flat-kernel mean shift on a copy of point: each step moves pa to the mean of all points
	 * strictly within radius.
	 */
	public double[] meanShift(double[] point) {

		double[] pa = point.clone();
		int iter = 0;
		double[] shift = new double[ndim];
		// shift starts at 1 in every dimension and np at 2 so that the loop condition lets the
		// first step run.
		Arrays.fill(shift,  1.);

		int np = 2;
		// Stops when at most one neighbour was found, after maxIterations steps, or when the
		// squared step length falls to 1e-7 or below.
		while (np > 1 && iter < maxIterations && calcLen2(shift) > 0.0000001) {
			iter++;
			np = 0;
			nmeanCalc++;
			Arrays.fill(shift, 0.);
			for (int ic=0; ic<coordinates[0].length; ic++) {
				float[] coords = new float[coordinates.length];
				for (int ii=0; ii<coordinates.length; ii++) coords[ii] = coordinates[ii][ic];  
				if (calcDist2(pa, coords) < radius * radius) {
					// shift accumulates pa - x over the neighbours; dividing by np and subtracting
					// moves pa onto their mean, e.g. pa = 0 with neighbours 0 and 2 gives shift -1
					// and new pa 1.
					for (int j=0; j<ndim; j++) shift[j] = shift[j] + (pa[j] - coordinates[j][ic]);
					np++;
				}
			}
			for (int j=0; j<ndim; j++) {
				shift[j] = shift[j] / np;
				pa[j] = pa[j] - shift[j];
			}
		}
		totiter = totiter + iter;
		maxiter = iter > maxiter ? iter : maxiter;
		return pa;
	}

	/**
	 * Same assignment logic as cluster, but every shift step is looked up in, or stored into, a
	 * grid cache of shift vectors so that points passing through the same cell reuse one neighbour
	 * scan.
	 */
	public void clusterBuffer() {

		long trz = System.currentTimeMillis();
		if (doLog) ps.println("Start at " + Calendar.getInstance().getTime());
		clusterAnz = new int[0];
		clusterPnts = new double[ndim][0];
		
		totiter = 0;
		maxiter = 0;
		nmeanCalc = 0; 

		gridMinMax = new double[ndim][2];
		for (int i=0; i<ndim; i++) {
			// Integer extremes, widened to double, serve as starting values for the running
			// minimum and maximum of each dimension.
			gridMinMax[i][0] = Integer.MAX_VALUE;
			gridMinMax[i][1] = Integer.MIN_VALUE;
			for (int ic=0; ic<coordinates[i].length; ic++) {
				if (coordinates[i][ic] < gridMinMax[i][0]) gridMinMax[i][0] = coordinates[i][ic];
				if (coordinates[i][ic] > gridMinMax[i][1]) gridMinMax[i][1] = coordinates[i][ic];
			}
		}
		if (meaBufSiz > 0) {
			double sumDim = 0.;
			// Example: extents 100 and 200 in two dimensions with meaBufSiz 50 give an average
			// extent of 150 and meaBufFkt 50 / 150 ≈ 0.333 cells per unit.
			for (int i=0; i<ndim; i++) sumDim = sumDim + gridMinMax[i][1] - gridMinMax[i][0];
			sumDim = sumDim / ndim;
			meaBufFkt = meaBufSiz / sumDim;
		}
		gridDim = new int[ndim];
		gridMin = new int[ndim];
		for (int i=0; i<ndim; i++) {
			// One unit of margin on each side keeps rounded cell indices at the data edges inside
			// the grid: min 0.5 and max 10.2 with factor 1 give gridMin -1 and ceil(13.2) = 14
			// cells.
			gridMin[i] = (int) Math.floor(gridMinMax[i][0]) - 1;
			gridDim[i] = (int) Math.ceil(meaBufFkt * (gridMinMax[i][1] - gridMin[i] + 2));
		}
		int sizMSB = 1;
		for (int i=0; i<ndim; i++) {
			sizMSB = sizMSB  * gridDim[i];
		}
		// One slot per cell; slots stay null until meanShiftBuffer stores a computed shift.
		meaSh = new float[sizMSB][];
		if (doLog) for (int i=0; i<ndim; i++) ps.println("gridMinMax["+i+"]: "+gridMinMax[i][0]+", "+gridMinMax[i][1]);
		for (int ic=0; ic<coordinates[0].length; ic++) {
			double pct = 100. * (Math.pow(2., 32. * (100. * ic / coordinates[0].length) / 100.) - 1.) / (Math.pow(2., 32.) - 1.);
			if (doLog && pct - percent > 0.001) {
				String msg = xFormat.sprintf("clusterBuffer: %5.1f%% done, %d clusters", new xParam().put(percent).put(clusterAnz.length)); 
				ps.println(msg);
			}
			
			double[] point = new double[coordinates.length];
			for (int icc=0; icc<coordinates.length; icc++) {
				point[icc] = coordinates[icc][ic];
			}
			point = meanShiftBuffer(point);
			
			// check, if point is in window of an existing cluster center
			int npts = 0;
			double ra2 = radius / 2.;
			int numPts = clusterPnts[0].length;
			double[] pt = new double[ndim];
			if (npts < numPts) {
				for (int j=0; j<ndim; j++) pt[j] = clusterPnts[j][npts];
			}
			while (npts < numPts && calcLen2(calcDiff(pt, point)) > ra2 * ra2) {
				npts++;
				if (npts < numPts) {
					for (int j=0; j<ndim; j++) pt[j] = clusterPnts[j][npts];
				}
			}
			if (npts == numPts) {
				// add new cluster, if no other center is close enough
				double[][] cPoin = new double[ndim][npts+1];
				for (int i=0; i<ndim; i++) {
					for (int ii=0; ii<npts; ii++) {
						cPoin[i][ii] = clusterPnts[i][ii];
					}
				}
				clusterPnts = cPoin;
				int[] cANz = new int[npts+1];
				System.arraycopy(clusterAnz, 0, cANz, 0, npts);
				clusterAnz = cANz;
			}
			
			// set cluster center
			for (int i=0; i<ndim; i++) {
				clusterPnts[i][npts] = point[i];
			}
			clusterAnz[npts]++;
			clusterID[ic] = npts;
		}
		if (doLog) ps.println("total processing time: "+xTimer.calcDHMS(System.currentTimeMillis()-trz));
		return;
	}
	
	/**
	 * Like meanShift, except that the shift for the cell containing pa is reused from meaSh when
	 * present; all positions in one cell share the same step, so cell size limits accuracy.
	 */
	public double[] meanShiftBuffer(double[] point) {

		double[] pa = point.clone();
		int iter = 0;
		float[] shift = new float[ndim];
		Arrays.fill(shift,  1.f);

		int np = 2;
		while (np > 1 && iter < maxIterations && calcLen2(shift) > 0.0000001) {
			iter++;

			// search for buffered shift vector
			int ib = 0; 
			int imul = 1;
			for (int i=0; i<gridDim.length; i++) {
				// Row-major cell index with dimension 0 varying fastest: gridMin (-1, -1), gridDim
				// (14, 20), factor 1 and pa (3.4, 5.6) give 4 + 7 * 14 = 102.
				ib = ib + (int) Math.round(meaBufFkt * (pa[i] - gridMin[i])) * imul;
				imul = imul * gridDim[i];
			}   
			// On a cache hit np keeps its value from the last computed step (2 at the start), so
			// the np > 1 stop test uses that earlier count.
			if (ib >= 0 && ib < meaSh.length && meaSh[ib] != null) {
				shift = meaSh[ib];
			}
			else {
				nmeanCalc++;
				// A new array is created for each computed shift, since the one stored in meaSh
				// must not be changed by later steps.
				shift = new float[ndim];
				np = 0;
				for (int ic=0; ic<coordinates[0].length; ic++) {
					float[] coords = new float[coordinates.length];
					for (int ii=0; ii<coordinates.length; ii++) coords[ii] = coordinates[ii][ic];  
					if (calcDist2(pa, coords) < radius * radius) {
						for (int j=0; j<ndim; j++) shift[j] = (float) (shift[j] + (pa[j] - coordinates[j][ic]));
						np++;
					}
				}
				for (int j=0; j<ndim; j++) {
					shift[j] = shift[j] / np;
				}
				// A position whose index falls outside the grid still gets its shift computed, but
				// the shift is not cached.
				if (ib >= 0 && ib < meaSh.length) {
					meaSh[ib] = shift;
				}
			}
			for (int j=0; j<ndim; j++) {
				pa[j] = pa[j] - shift[j];
			}
		}
		totiter = totiter + iter;
		maxiter = iter > maxiter ? iter : maxiter;
		return pa;
	}

	/**
	 * Returns the component-wise difference point1 - point2; point2 must be at least as long as
	 * point1.
	 */
	public static double[] calcDiff(double point1[], double point2[]) {

		double[] len = new double[point1.length];
		
		for (int i=0; i<point1.length; i++) {
			len[i] = point1[i] - point2[i]; 
		}
		return len;
	}

	/**
	 * Squared Euclidean distance; only the first point1.length components of point2 are used.
	 */
	public static double calcDist2(double point1[], float point2[]) {

		double dist2 = 0.;
		
		for (int i=0; i<point1.length; i++) {
			dist2 = dist2 + Math.pow((point1[i] - point2[i]),2); 
		}
		return dist2;
	}

	public static double calcDist2(double[] point1, double[] point2) {

		double dist2 = 0.;
		
		for (int i=0; i<point1.length; i++) {
			dist2 = dist2 + Math.pow((point1[i] - point2[i]),2); 
		}
		return dist2;
	}

	/**
	 * Squared vector length, so callers compare against squared limits.
	 */
	public static double calcLen2(float point[]) {

		double len2 = 0.;
		
		for (int i=0; i<point.length; i++) {
			len2 = len2 + Math.pow(point[i],2); 
		}
		return len2;
	}

	public static double calcLen2(double[] point) {

		double len2 = 0.;
		
		for (int i=0; i<point.length; i++) {
			len2 = len2 + Math.pow(point[i],2); 
		}
		return len2;
	}

	/**
	 * Builds test data as [dim][len]: nclu centers drawn uniformly in [0, 255) per dimension, then
	 * each point is a randomly chosen center plus Gaussian noise of standard deviation 64 per
	 * dimension; the same seed always gives the same data.
	 */
	public static float[][] generateCoords(int len, int dim, int nclu, long seed) throws InsufficientMemoryException {

		System.gc();
		float[][] points = new float[dim][len];
		float[][] clusters = new float[dim][nclu];
		Random rnd = new Random(seed);
		for (int ic=0; ic<nclu; ic++) {
			for (int id=0; id<dim; id++) {
				clusters[id][ic] = 255.f * rnd.nextFloat();
			}
		}
		for (int ip=0; ip<len; ip++) {
			int icl = rnd.nextInt(nclu);
			float[] pt = new float[dim]; 
			for (int i=0; i<pt.length; i++) {
				pt[i] = clusters[i][icl];
			}
			for (int i=0; i<dim; i++) {
				points[i][ip] = pt[i] + 64.f * (float) rnd.nextGaussian();
			}
		}
		return points;
	}

	/** 
	 * <p>meanShiftCluster, mean shift for clustering</p>
	 * @param coordinates feature vector
	 * @param bandwidth as used in mean shift
	 * @param seed seed for random number generator
	 * @return Object [] result = {clusterPnts, cluster index of each point, indList} with the point indices of each cluster in indList
	 */

	public static Object[] meanShiftCluster(float[][] coordinates, double bandwidth, long seed) {

		// Each outer pass starts at a random unclustered point, shifts a window to its mean until
		// it settles, marks every point seen in that window as clustered and merges the end
		// position into a nearby center; points are finally given to the cluster whose windows
		// held them most often.
		int d = coordinates.length;
		int n = coordinates[0].length;
		int numClust = 0;
		double bandwidth2 = bandwidth * bandwidth;
		int[] toCl = new int[n];
		for (int i=0; i<toCl.length; i++) {
			toCl[i] = i;
		}
		double diameter = 0;	// diameter of cloud
		for (int i=0; i<d; i++) {
			double min = Double.MAX_VALUE;
			double max = - Double.MAX_VALUE;
			for (int ii=0; ii<n; ii++) {
				min = coordinates[i][ii] < min ? coordinates[i][ii] : min;
				max = coordinates[i][ii] > max ? coordinates[i][ii] : max;
			}
			diameter = diameter + Math.pow(max - min, 2);
		}
		diameter = Math.sqrt(diameter);
		// Convergence threshold on the step length, e.g. bandwidth 2 gives 0.002.
		double epsilon = 0.001 * bandwidth;

		// Sized for n centers, since every pass marks at least its start point, which lies in its
		// own first window when bandwidth is positive.
		double[][] cCluPnt = new double[d][n];
		boolean[] clustIs = new boolean[n];
		int numUnc = n;
		// The single zero row is a placeholder; the first new cluster copies 0 old rows and so
		// replaces it.
		int[][] numClus = new int[1][n];
		Random rng = new Random(seed);
		while (numUnc > 0) {
			// Picks a random entry of toCl: numUnc 5 with a draw of 0.5 gives ceil(2.4999995) - 1
			// = 2.
			int iR = toCl[(int) Math.ceil((numUnc - 1e-06) * rng.nextDouble()) - 1];
			double[] mean = new double[d];
			for (int j=0; j<d; j++) mean[j] = coordinates[j][iR];
			double meanShift = 0.;
			int[] pClus = new int[0];
			// Counts how often each point lies in this pass's windows; these counts later vote for
			// the cluster the point joins.
			int[] numPp = new int[n];
			while (true) {
				double[] radius = new double[n];
				for (int ip=0; ip<n; ip++) {
					for (int j=0; j<d; j++) {
						radius[ip] = radius[ip] + Math.pow(mean[j] - coordinates[j][ip], 2);
					}
				}
				int[] iP = new int[n];
				int numP = 0;
				// find points within window
				for (int ip=0; ip<n; ip++) {
					// Strict comparison on squared distances, so a point exactly at distance
					// bandwidth is outside the window.
					if (radius[ip] < bandwidth2) {
						iP[numP++] = ip;
					}
				}
				int[] inWin = new int[numP];
				System.arraycopy(iP, 0, inWin, 0, numP);
				// increment visit count of points in window
				for (int i=0; i<inWin.length; i++) numPp[inWin[i]]++;
				// update new mean
				double[] oldMean = mean;
				mean = new double[d];
				for (int i=0; i<inWin.length; i++) {
					for (int j=0; j<d; j++) {
						mean[j] = mean[j] + coordinates[j][inWin[i]];
					}
				}
				for (int j=0; j<d; j++) mean[j] = mean[j] / inWin.length;
				meanShift = 0.;
				for (int j=0; j<d; j++) meanShift = meanShift + Math.pow(mean[j] - oldMean[j], 2);
				meanShift = Math.sqrt(meanShift);
				// set points in window to clustered
				int[] pClus2 = new int[pClus.length + inWin.length];
				System.arraycopy(pClus, 0, pClus2, 0, pClus.length);
				System.arraycopy(inWin, 0, pClus2, pClus.length, inWin.length);
				pClus = pClus2;
				// All points seen in this pass leave the pool of start points, even if they lie in
				// a different cluster in the end.
				for (int i=0; i<pClus.length; i++) clustIs[pClus[i]] = true;
				if (meanShift < epsilon) {
					// merge with a close cluster or add a new one
					boolean isInClust = false;
					for (int ic=0; ic<numClust; ic++) {
						double dist = 0.;
						for (int j=0; j<d; j++) {
							dist = dist + Math.pow(mean[j] - cCluPnt[j][ic], 2);
						}
						dist = Math.sqrt(dist);
						// Merges when the new mode is within half a bandwidth of an existing
						// center; the center moves to the midpoint of the two and the pass's visit
						// counts are added to that cluster's.
						if (dist < bandwidth / 2.) {
							isInClust = true;
							iR = ic;
							for (int j=0; j<d; j++) cCluPnt[j][iR] = 0.5 * (mean[j] + cCluPnt[j][iR]);
							for (int i=0; i<clustIs.length; i++) numClus[iR][i] = numClus[iR][i] + numPp[i];
							break;
						}
					}
					if (! isInClust) {
						// A new cluster keeps this pass's numPp array as its visit-count row.
						for (int j=0; j<d; j++) cCluPnt[j][numClust] = mean[j];
						numClust = numClust + 1;
						int[][] oldPClust = new int[numClust][];
						System.arraycopy(numClus, 0, oldPClust, 0, numClust-1);
						oldPClust[numClust-1] = numPp;
						numClus = oldPClust;
					}
					break;
				}
			}
			// set unclustered list
			numUnc = 0;
			for (int i=0; i<n; i++) {
				if (! clustIs[i]) {
					toCl[numUnc++] = i;
				}
			}
			int[] toCl2 = new int[numUnc];
			System.arraycopy(toCl, 0, toCl2, 0, numUnc);
			toCl = toCl2;
		}
		
		// assign each point to the cluster whose windows contained it most often
		int[] maxNum = new int[n];
		int[] ccIndex = new int[n];
		// Ties keep the lower cluster index, since only a strictly larger count replaces the
		// choice; a point with no count anywhere stays at cluster 0.
		for (int i=0; i<n; i++) {
			for (int ic=0; ic<numClust; ic++) {
				if (numClus[ic][i] > maxNum[i]) {
					maxNum[i] = numClus[ic][i];
					ccIndex[i] = ic;
				}
			}
		}

		int[][] indList = new int[numClust][];
		for (int ic=0; ic<numClust; ic++) {
			int[] ind = new int[n];
			int ict = 0;
			for (int ip=0; ip<n; ip++) {
				if (ccIndex[ip] == ic) {
					ind[ict++] = ip;
				}
			}
			indList[ic] = new int[ict];
			System.arraycopy(ind, 0, indList[ic], 0, ict);
		}

		// Cuts the centers down to the numClust used columns.
		double[][] cCluPnt2 = new double[d][numClust];
		for (int j=0; j<d; j++) {
			for (int ic=0; ic<numClust; ic++) {
				cCluPnt2[j][ic] = cCluPnt[j][ic];
			}
		}

		// result[1] has one cluster index per point and result[2] one index list per cluster, in
		// cluster order.
		Object[] result = {cCluPnt2, ccIndex, indList};
		return result;
	}
	
	/** 
	 * <p>meanShiftCluster, mean shift for clustering</p>
	 * @param coordinates feature vector
	 * @param bandwidth as used in mean shift
	 * @param seed seed for random number generator
	 * @return Object [] result = {clusterPnts, cluster index of each point, indList} with the point indices of each cluster in indList
	 */

	public static Object[] meanShiftCluster(double[][] coordinates, double bandwidth, long seed) {

		// Same algorithm as the float[][] version, with the input read as double.
		int d = coordinates.length;
		int n = coordinates[0].length;
		int numClust = 0;
		double bandwidth2 = bandwidth * bandwidth;
		int[] toCl = new int[n];
		for (int i=0; i<toCl.length; i++) {
			toCl[i] = i;
		}
		double diameter = 0;	// diameter of cloud
		for (int i=0; i<d; i++) {
			double min = Double.MAX_VALUE;
			double max = - Double.MAX_VALUE;
			for (int ii=0; ii<n; ii++) {
				min = coordinates[i][ii] < min ? coordinates[i][ii] : min;
				max = coordinates[i][ii] > max ? coordinates[i][ii] : max;
			}
			diameter = diameter + Math.pow(max - min, 2);
		}
		diameter = Math.sqrt(diameter);
		double epsilon = 0.001 * bandwidth;

		double[][] cCluPnt = new double[d][n];
		boolean[] clustIs = new boolean[n];
		int numUnc = n;
		int[][] numClus = new int[1][n];
		Random rng = new Random(seed);
		while (numUnc > 0) {
			int iR = toCl[(int) Math.ceil((numUnc - 1e-06) * rng.nextDouble()) - 1];
			double[] mean = new double[d];
			for (int j=0; j<d; j++) mean[j] = coordinates[j][iR];
			double meanShift = 0.;
			int[] pClus = new int[0];
			int[] numPp = new int[n];
			while (true) {
				double[] radius = new double[n];
				for (int ip=0; ip<n; ip++) {
					for (int j=0; j<d; j++) {
						radius[ip] = radius[ip] + Math.pow(mean[j] - coordinates[j][ip], 2);
					}
				}
				int[] iP = new int[n];
				int numP = 0;
				// find points within window
				for (int ip=0; ip<n; ip++) {
					if (radius[ip] < bandwidth2) {
						iP[numP++] = ip;
					}
				}
				int[] inWin = new int[numP];
				System.arraycopy(iP, 0, inWin, 0, numP);
				// increment visit count of points in window
				for (int i=0; i<inWin.length; i++) numPp[inWin[i]]++;
				// update new mean
				double[] oldMean = mean;
				mean = new double[d];
				for (int i=0; i<inWin.length; i++) {
					for (int j=0; j<d; j++) {
						mean[j] = mean[j] + coordinates[j][inWin[i]];
					}
				}
				for (int j=0; j<d; j++) mean[j] = mean[j] / inWin.length;
				meanShift = 0.;
				for (int j=0; j<d; j++) meanShift = meanShift + Math.pow(mean[j] - oldMean[j], 2);
				meanShift = Math.sqrt(meanShift);
				// set points in window to clustered
				int[] pClus2 = new int[pClus.length + inWin.length];
				System.arraycopy(pClus, 0, pClus2, 0, pClus.length);
				System.arraycopy(inWin, 0, pClus2, pClus.length, inWin.length);
				pClus = pClus2;
				for (int i=0; i<pClus.length; i++) clustIs[pClus[i]] = true;
				if (meanShift < epsilon) {
					// merge with a close cluster or add a new one
					boolean isInClust = false;
					for (int ic=0; ic<numClust; ic++) {
						double dist = 0.;
						for (int j=0; j<d; j++) {
							dist = dist + Math.pow(mean[j] - cCluPnt[j][ic], 2);
						}
						dist = Math.sqrt(dist);
						if (dist < bandwidth / 2.) {
							isInClust = true;
							iR = ic;
							for (int j=0; j<d; j++) cCluPnt[j][iR] = 0.5 * (mean[j] + cCluPnt[j][iR]);
							for (int i=0; i<clustIs.length; i++) numClus[iR][i] = numClus[iR][i] + numPp[i];
							break;
						}
					}
					if (! isInClust) {
						for (int j=0; j<d; j++) cCluPnt[j][numClust] = mean[j];
						numClust = numClust + 1;
						int[][] oldPClust = new int[numClust][];
						System.arraycopy(numClus, 0, oldPClust, 0, numClust-1);
						oldPClust[numClust-1] = numPp;
						numClus = oldPClust;
					}
					break;
				}
			}
			// set unclustered list
			numUnc = 0;
			for (int i=0; i<n; i++) {
				if (! clustIs[i]) {
					toCl[numUnc++] = i;
				}
			}
			int[] toCl2 = new int[numUnc];
			System.arraycopy(toCl, 0, toCl2, 0, numUnc);
			toCl = toCl2;
		}
		
		// assign each point to the cluster whose windows contained it most often
		int[] maxNum = new int[n];
		int[] ccIndex = new int[n];
		for (int i=0; i<n; i++) {
			for (int ic=0; ic<numClust; ic++) {
				if (numClus[ic][i] > maxNum[i]) {
					maxNum[i] = numClus[ic][i];
					ccIndex[i] = ic;
				}
			}
		}

		int[][] indList = new int[numClust][];
		for (int ic=0; ic<numClust; ic++) {
			int[] ind = new int[n];
			int ict = 0;
			for (int ip=0; ip<n; ip++) {
				if (ccIndex[ip] == ic) {
					ind[ict++] = ip;
				}
			}
			indList[ic] = new int[ict];
			System.arraycopy(ind, 0, indList[ic], 0, ict);
		}

		double[][] cCluPnt2 = new double[d][numClust];
		for (int j=0; j<d; j++) {
			for (int ic=0; ic<numClust; ic++) {
				cCluPnt2[j][ic] = cCluPnt[j][ic];
			}
		}

		Object[] result = {cCluPnt2, ccIndex, indList};
		return result;
	}
	
	/** 
	 * <p>meanShiftCluster, mean shift for clustering, progress is kept in percent</p>
	 * @param coordinates feature vector
	 * @param bandwidth as used in mean shift
	 * @param seed seed for random number generator
	 * @return Object [] result = {clusterPnts, cluster index of each point, indList} with the point indices of each cluster in indList
	 */

	public Object[] meanShiftClusterPercent(double[][] coordinates, double bandwidth, long seed) {

		// Same algorithm as the static double[][] version; it also keeps progress in the percent
		// field and the cluster count in numClust, so another thread can read them while it runs.
		percent = 0.;
		int d = coordinates.length;
		int n = coordinates[0].length;
		numClust = 0;
		double bandwidth2 = bandwidth * bandwidth;
		int[] toCl = new int[n];
		for (int i=0; i<toCl.length; i++) {
			toCl[i] = i;
		}
		double diameter = 0;	// diameter of cloud
		for (int i=0; i<d; i++) {
			double min = Double.MAX_VALUE;
			double max = - Double.MAX_VALUE;
			for (int ii=0; ii<n; ii++) {
				min = coordinates[i][ii] < min ? coordinates[i][ii] : min;
				max = coordinates[i][ii] > max ? coordinates[i][ii] : max;
			}
			diameter = diameter + Math.pow(max - min, 2);
		}
		diameter = Math.sqrt(diameter);
		double epsilon = 0.001 * bandwidth;

		double[][] cCluPnt = new double[d][n];
		boolean[] clustIs = new boolean[n];
		int numUnc = n;
		int[][] numClus = new int[1][n];
		Random rng = new Random(seed);
		while (numUnc > 0) {
			// Uses the same curve as cluster(), applied to the fraction of points already
			// clustered, e.g. half clustered gives about 0.0015.
			percent = 100. * (Math.pow(2., 32. * (100. * (coordinates[0].length - numUnc) / coordinates[0].length) / 100.) - 1.) / (Math.pow(2., 32.) - 1.);
			int iR = toCl[(int) Math.ceil((numUnc - 1e-06) * rng.nextDouble()) - 1];
			double[] mean = new double[d];
			for (int j=0; j<d; j++) mean[j] = coordinates[j][iR];
			double meanShift = 0.;
			int[] pClus = new int[0];
			int[] numPp = new int[n];
			while (true) {
				double[] radius = new double[n];
				for (int ip=0; ip<n; ip++) {
					for (int j=0; j<d; j++) {
						radius[ip] = radius[ip] + Math.pow(mean[j] - coordinates[j][ip], 2);
					}
				}
				int[] iP = new int[n];
				int numP = 0;
				// find points within window
				for (int ip=0; ip<n; ip++) {
					if (radius[ip] < bandwidth2) {
						iP[numP++] = ip;
					}
				}
				int[] inWin = new int[numP];
				System.arraycopy(iP, 0, inWin, 0, numP);
				// increment visit count of points in window
				for (int i=0; i<inWin.length; i++) numPp[inWin[i]]++;
				// update new mean
				double[] oldMean = mean;
				mean = new double[d];
				for (int i=0; i<inWin.length; i++) {
					for (int j=0; j<d; j++) {
						mean[j] = mean[j] + coordinates[j][inWin[i]];
					}
				}
				for (int j=0; j<d; j++) mean[j] = mean[j] / inWin.length;
				meanShift = 0.;
				for (int j=0; j<d; j++) meanShift = meanShift + Math.pow(mean[j] - oldMean[j], 2);
				meanShift = Math.sqrt(meanShift);
				// set points in window to clustered
				int[] pClus2 = new int[pClus.length + inWin.length];
				System.arraycopy(pClus, 0, pClus2, 0, pClus.length);
				System.arraycopy(inWin, 0, pClus2, pClus.length, inWin.length);
				pClus = pClus2;
				for (int i=0; i<pClus.length; i++) clustIs[pClus[i]] = true;
				if (meanShift < epsilon) {
					// merge with a close cluster or add a new one
					boolean isInClust = false;
					for (int ic=0; ic<numClust; ic++) {
						double dist = 0.;
						for (int j=0; j<d; j++) {
							dist = dist + Math.pow(mean[j] - cCluPnt[j][ic], 2);
						}
						dist = Math.sqrt(dist);
						if (dist < bandwidth / 2.) {
							isInClust = true;
							iR = ic;
							for (int j=0; j<d; j++) cCluPnt[j][iR] = 0.5 * (mean[j] + cCluPnt[j][iR]);
							for (int i=0; i<clustIs.length; i++) numClus[iR][i] = numClus[iR][i] + numPp[i];
							break;
						}
					}
					if (! isInClust) {
						for (int j=0; j<d; j++) cCluPnt[j][numClust] = mean[j];
						numClust = numClust + 1;
						int[][] oldPClust = new int[numClust][];
						System.arraycopy(numClus, 0, oldPClust, 0, numClust-1);
						oldPClust[numClust-1] = numPp;
						numClus = oldPClust;
					}
					break;
				}
			}
			// set unclustered list
			numUnc = 0;
			for (int i=0; i<n; i++) {
				if (! clustIs[i]) {
					toCl[numUnc++] = i;
				}
			}
			int[] toCl2 = new int[numUnc];
			System.arraycopy(toCl, 0, toCl2, 0, numUnc);
			toCl = toCl2;
		}
		
		// assign each point to the cluster whose windows contained it most often
		int[] maxNum = new int[n];
		int[] ccIndex = new int[n];
		for (int i=0; i<n; i++) {
			for (int ic=0; ic<numClust; ic++) {
				if (numClus[ic][i] > maxNum[i]) {
					maxNum[i] = numClus[ic][i];
					ccIndex[i] = ic;
				}
			}
		}

		int[][] indList = new int[numClust][];
		for (int ic=0; ic<numClust; ic++) {
			int[] ind = new int[n];
			int ict = 0;
			for (int ip=0; ip<n; ip++) {
				if (ccIndex[ip] == ic) {
					ind[ict++] = ip;
				}
			}
			indList[ic] = new int[ict];
			System.arraycopy(ind, 0, indList[ic], 0, ict);
		}

		double[][] cCluPnt2 = new double[d][numClust];
		for (int j=0; j<d; j++) {
			for (int ic=0; ic<numClust; ic++) {
				cCluPnt2[j][ic] = cCluPnt[j][ic];
			}
		}

		Object[] result = {cCluPnt2, ccIndex, indList};
		return result;
	}
	
	/** 
	 * <p>meanShiftCluster, mean shift for clustering, progress is kept in percent</p>
	 * @param coordinates feature vector
	 * @param bandwidth as used in mean shift
	 * @param seed seed for random number generator
	 * @return Object [] result = {clusterPnts, cluster index of each point, indList} with the point indices of each cluster in indList
	 */

	public Object[] meanShiftClusterPercent(float[][] coordinates, double bandwidth, long seed) {

		// Float variant of meanShiftClusterPercent: means, distances and centers are kept in
		// float, and result[0] is a float[][], not a double[][].
		percent = 0.;
		int d = coordinates.length;
		int n = coordinates[0].length;
		numClust = 0;
		double bandwidth2 = bandwidth * bandwidth;
		int[] toCl = new int[n];
		for (int i=0; i<toCl.length; i++) {
			toCl[i] = i;
		}
		double diameter = 0;	// diameter of cloud
		for (int i=0; i<d; i++) {
			double min = Double.MAX_VALUE;
			double max = - Double.MAX_VALUE;
			for (int ii=0; ii<n; ii++) {
				min = coordinates[i][ii] < min ? coordinates[i][ii] : min;
				max = coordinates[i][ii] > max ? coordinates[i][ii] : max;
			}
			diameter = diameter + Math.pow(max - min, 2);
		}
		diameter = Math.sqrt(diameter);
		double epsilon = 0.001 * bandwidth;

		float[][] cCluPnt = new float[d][n];
		boolean[] clustIs = new boolean[n];
		int numUnc = n;
		int[][] numClus = new int[1][n];
		Random rng = new Random(seed);
		while (numUnc > 0) {
			percent = 100. * (Math.pow(2., 32. * (100. * (coordinates[0].length - numUnc) / coordinates[0].length) / 100.) - 1.) / (Math.pow(2., 32.) - 1.);
			int iR = toCl[(int) Math.ceil((numUnc - 1e-06) * rng.nextDouble()) - 1];
			float[] mean = new float[d];
			for (int j=0; j<d; j++) mean[j] = coordinates[j][iR];
			double meanShift = 0.;
			int[] pClus = new int[0];
			int[] numPp = new int[n];
			while (true) {
				float[] radius = new float[n];
				for (int ip=0; ip<n; ip++) {
					for (int j=0; j<d; j++) {
						// The squared distance is added in double and rounded to float after each
						// dimension.
						radius[ip] = (float) (radius[ip] + Math.pow(mean[j] - coordinates[j][ip], 2));
					}
				}
				int[] iP = new int[n];
				int numP = 0;
				// find points within window
				for (int ip=0; ip<n; ip++) {
					if (radius[ip] < bandwidth2) {
						iP[numP++] = ip;
					}
				}
				int[] inWin = new int[numP];
				System.arraycopy(iP, 0, inWin, 0, numP);
				// increment visit count of points in window
				for (int i=0; i<inWin.length; i++) numPp[inWin[i]]++;
				// update new mean
				float[] oldMean = mean;
				mean = new float[d];
				for (int i=0; i<inWin.length; i++) {
					for (int j=0; j<d; j++) {
						mean[j] = mean[j] + coordinates[j][inWin[i]];
					}
				}
				for (int j=0; j<d; j++) mean[j] = mean[j] / inWin.length;
				meanShift = 0.;
				for (int j=0; j<d; j++) meanShift = meanShift + Math.pow(mean[j] - oldMean[j], 2);
				meanShift = Math.sqrt(meanShift);
				// set points in window to clustered
				int[] pClus2 = new int[pClus.length + inWin.length];
				System.arraycopy(pClus, 0, pClus2, 0, pClus.length);
				System.arraycopy(inWin, 0, pClus2, pClus.length, inWin.length);
				pClus = pClus2;
				for (int i=0; i<pClus.length; i++) clustIs[pClus[i]] = true;
				if (meanShift < epsilon) {
					// merge with a close cluster or add a new one
					boolean isInClust = false;
					for (int ic=0; ic<numClust; ic++) {
						double dist = 0.;
						for (int j=0; j<d; j++) {
							dist = dist + Math.pow(mean[j] - cCluPnt[j][ic], 2);
						}
						dist = Math.sqrt(dist);
						if (dist < bandwidth / 2.) {
							isInClust = true;
							iR = ic;
							// The merged center is the float-rounded midpoint of the old center
							// and the new mode.
							for (int j=0; j<d; j++) cCluPnt[j][iR] = (float) (0.5 * (mean[j] + cCluPnt[j][iR]));
							for (int i=0; i<clustIs.length; i++) numClus[iR][i] = numClus[iR][i] + numPp[i];
							break;
						}
					}
					if (! isInClust) {
						for (int j=0; j<d; j++) cCluPnt[j][numClust] = mean[j];
						numClust = numClust + 1;
						int[][] oldPClust = new int[numClust][];
						System.arraycopy(numClus, 0, oldPClust, 0, numClust-1);
						oldPClust[numClust-1] = numPp;
						numClus = oldPClust;
					}
					break;
				}
			}
			// set unclustered list
			numUnc = 0;
			for (int i=0; i<n; i++) {
				if (! clustIs[i]) {
					toCl[numUnc++] = i;
				}
			}
			int[] toCl2 = new int[numUnc];
			System.arraycopy(toCl, 0, toCl2, 0, numUnc);
			toCl = toCl2;
		}
		
		// assign each point to the cluster whose windows contained it most often
		int[] maxNum = new int[n];
		int[] ccIndex = new int[n];
		for (int i=0; i<n; i++) {
			for (int ic=0; ic<numClust; ic++) {
				if (numClus[ic][i] > maxNum[i]) {
					maxNum[i] = numClus[ic][i];
					ccIndex[i] = ic;
				}
			}
		}

		int[][] indList = new int[numClust][];
		for (int ic=0; ic<numClust; ic++) {
			int[] ind = new int[n];
			int ict = 0;
			for (int ip=0; ip<n; ip++) {
				if (ccIndex[ip] == ic) {
					ind[ict++] = ip;
				}
			}
			indList[ic] = new int[ict];
			System.arraycopy(ind, 0, indList[ic], 0, ict);
		}

		// Unlike the other three variants, the returned centers are float[][], so a caller must
		// cast result[0] accordingly.
		float[][] cCluPnt2 = new float[d][numClust];
		for (int j=0; j<d; j++) {
			for (int ic=0; ic<numClust; ic++) {
				cCluPnt2[j][ic] = cCluPnt[j][ic];
			}
		}

		Object[] result = {cCluPnt2, ccIndex, indList};
		return result;
	}

}
