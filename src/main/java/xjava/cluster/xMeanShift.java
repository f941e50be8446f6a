/*
 * Clusters gray or RGB pixel and voxel values by mean shift, and also clusters arbitrary point
 * sets. main parses options and, by mode, calls meanShiftRGBfiles (each image alone),
 * meanShiftMultiFiles (several images stacked into one feature vector per pixel) or
 * meanShift3Dvols (volumes stacked the same way). Each of these builds one feature row per
 * unmasked pixel, runs the static meanShiftCluster, orders the clusters by mean value and colours
 * the labels for display or writing. Separately, an instance built on a point set runs cluster or
 * clusterBuffer through run(): each point is moved to its mode with meanShift or meanShiftBuffer,
 * modes closer than half the radius are grouped, and results are read through the accessors
 * afterward. meanShiftClusterPercent repeats the static algorithm but keeps its progress and
 * cluster count in instance fields.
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

/**
 * The static methods form the image pipeline; the instance fields hold state for run(), with input
 * in coordinates, results in clusterID, clusterAnz and clusterPnts, and for clusterBuffer a
 * per-grid-cell cache of shift vectors in meaSh.
 */
public class xMeanShift implements Runnable {

	/**
	 * xMeanShift
	 * ==========
	 * 
	 * Mean shift clustering.
	 */

	public static void main(String args[]) {

		// PARAMETER DEFINITION
		// --------------------

		// input variables
		String[] inPaths = null;
		// Stays null unless -o is given, and then no output file is written by any mode.
		String outPath = null;
                // Prefix put before the input file name when the output path is a folder.
                String prea = "x";
		// Neighbourhood radius passed to meanShiftCluster: a point is a neighbour of the seed when
		// its squared distance is below bandw*bandw.
		double bandw = 2;
		long seed = 0;
		int clMode = 0;
		// Pixels whose value equals pixval are left out of clustering; the default
		// Integer.MIN_VALUE masks only pixels with exactly that value.
		int pixval = Integer.MIN_VALUE;
		boolean disp = false;
		boolean verb = false;

		// With no arguments a single "-u" is passed to xArgs instead.
		if (args.length == 0) args = new String[] {"-u"};

		// command line parsing
		Object[] vals = xArgs.getArgs(args, xMeanShift.class.getName(), 
			"This program provides mean shift clustering on one or more gray level or RGB images and volumes.",
                        new xArgs()
				.put("-i  <inputPath>", 's', "Input image path (more than one is possible).  (Default: '"+inPaths+"')", 0)
				.put("-o  <outPath>", 's', "Path for output image (folder, or file name if multiple image mode is selected).  (Default: '"+outPath+"')")
                                .put("-p  <preamble>", 's', "Preamble for the output image name.  (Default: '"+prea+"')")
				.put("-b  <bandWidth>", 'd', "Bandwidth parameter.  (Default: '"+bandw+"')")
				.put("-s  <seed>", 'i', "Seed for random number.  (Default: '"+seed+"')")
				.put("-a  <mode>", 'i', "Clustering mode: \n0: cluster each image separately\n 1: "+
					"all images of the set are supposed to be images of the same location, so they hold information for one single clustering process\n 2: 3D volumes"+
					" where clustering is performed\n  (Default: '"+clMode+"')")
				.put("-k  <value>", 'i', "Image value for masking out \nall regions that should not be considered.  (Default: '"+pixval+"')")
				.put("-d", 'b', "Display images?  (Default: '"+disp+"')")
				.put("-v", 'b', "Verbose?  (Default: '"+verb+"')")
			);
			// vals holds one entry per option in the order of the put calls above, so argc must
			// advance once per option even when the entry is null; a non-null entry overrides the
			// default.
			int argc = 0;
			if (vals[argc++] != null) {
				inPaths = (String[]) vals[argc-1];
				// Backslashes become forward slashes so the later lastIndexOf('/') name extraction
				// also works for Windows-style paths.
				for (int i = 0; i < inPaths.length; i++) inPaths[i] = inPaths[i].replace('\\', '/');
			}
			if (vals[argc++] != null) outPath = ((String) vals[argc-1]).replace('\\', '/');
                        if (vals[argc++] != null) prea = (String) vals[argc-1];
			if (vals[argc++] != null) bandw = ((Double) vals[argc-1]).doubleValue();
			// The seed option is parsed as an Integer and widened to long.
			if (vals[argc++] != null) seed = ((Integer) vals[argc-1]).intValue();
			if (vals[argc++] != null) clMode = ((Integer) vals[argc-1]).intValue();
			if (vals[argc++] != null) pixval = ((Integer) vals[argc-1]).intValue();
			// The boolean flags toggle their defaults, so giving -d or -v turns the feature on.
			if (vals[argc++] != null) disp = !disp;
			if (vals[argc++] != null) verb = !verb;

		if (verb) {
			System.out.println("File paths for clustering:");
			System.out.println("--------------------------");
			// Reads inPaths, which is only set when -i was given.
			for (int i = 0; i < inPaths.length; i++) System.out.println(i+": "+inPaths[i]);
			System.out.println();
		}
		
		// Expands the input paths into the file list with the xImFileFiltMeanShift filter; mode 2
		// does not use this list.
		String[] fileList = xList.listFiles(inPaths, new xImFileFiltMeanShift(), false);
		
		// start timer
		long tCam = System.currentTimeMillis();
		if (verb) System.out.println("Start at "+Calendar.getInstance().getTime());
                
                // Values other than 0, 1 and 2 only print an error, so nothing is clustered.
                if (clMode == 0) {

                        if (verb) System.out.println("cluster each image separately...");

                        meanShiftRGBfiles(fileList, outPath, prea, bandw, pixval, seed, verb, disp);

                }
                else if (clMode == 1) {

                        if (verb) {
                                System.out.println("all images of the set are supposed to be images of the same location, ");
                                System.out.println("so they hold information for one single clustering process...");
                        }

                        meanShiftMultiFiles(fileList, outPath, prea, bandw, pixval, seed, verb, disp);

                }
                else if (clMode == 2) {

                        if (verb) System.out.println("3D volumes where clustering is performed...");

                        // Passes the input paths as given rather than fileList, because each one
                        // is read as a whole volume by readVol.
                        meanShift3Dvols(inPaths, outPath, prea, bandw, pixval, seed, verb, disp);

                }
                else {

                        System.out.println("******** error xMeanShift: wrong clustering mode "+clMode+" ********");

                }

                // Elapsed time since tCam, formatted by xTimer.calcDHMS.
                if (verb) System.out.println("total processing time: "+xTimer.calcDHMS(System.currentTimeMillis()-tCam));

	}
        
        /**
         * Clusters each file on its own: reads it, clusters its pixels with meanShiftImage (three
         * colour features for 3-band images, the raw value otherwise), optionally shows both
         * images and writes the coloured label image when outPath is set. Backslashes in fileList
         * entries are replaced in place, so the caller's array is changed.
         */
        public static void meanShiftRGBfiles(String[] fileList, String outPath, String prea, double bandw, int pixval, long seed, boolean verb, boolean disp) {

                for (int fi = 0; fi < fileList.length; fi++) {

                        fileList[fi] = fileList[fi].replace('\\', '/');
                        if (verb) System.out.println("read image "+fileList[fi]);

                        // read image
                        int[][] imga = xImageVolIO.readIma(fileList[fi]);
                        // readIma packs its result as imga[0] = pixels, imga[1] = {width, height}
                        // and imga[2] = {bits, bands}.
                        int[] pixs = imga[0];
                        int mx = imga[1][0];
                        int my = imga[1][1];
                        int nbits = imga[2][0];
                        int ncomp = imga[2][1];
                        if (verb) System.out.println("mx, my: ("+mx+", "+my+")");
                        if (verb) System.out.println("numBits, numBands: ("+nbits+", "+ncomp+")");

                        // Requests garbage collection before the memory-heavy clustering step.
                        System.gc();
                        if (disp) {
                                if (ncomp == 3) xDisplay.DispRgbIma(mx, my, pixs, "original image", true);
                                else xDisplay.DispIma(mx, my, pixs, "original image", true, 2);
                        }

                        // mean shift clustering
                        System.out.println("mean shift clustering start...");
                        // Only a band count of exactly 3 selects RGB features; any other count
                        // clusters the raw int values.
                        int[] mshi = meanShiftImage(pixs, (ncomp == 3), bandw, pixval, seed, verb);
                        System.out.println("...mean shift clustering end");
                        // A null result skips only this file, and the loop goes on with the next
                        // one.
                        if (mshi == null) {
                                System.out.println("******** Error xMeanShift: clustering failed!!!  Try to increase memory. ********");
                                continue;
                        }

                        if (disp) xDisplay.DispRgbIma(mx, my, mshi, "clustered image", true);

                        String outPatMS = null;

                        if (outPath != null) {

                                String name = fileList[fi];
                                if (fileList[fi].indexOf('/') >= 0) name = fileList[fi].substring(fileList[fi].lastIndexOf('/')+1);
                                // Example: outPath "out", prea "x" and file "a/b.png" give
                                // "out/xb.png".
                                outPatMS = outPath+"/"+prea+name;

                                // When outPath is not an existing directory it is used as the file
                                // name itself, so with several inputs each result is written to
                                // that same path.
                                if (!(new File(outPath)).isDirectory()) outPatMS = outPath;
                                if (verb) System.out.println("write image to "+outPatMS);
                                xImageVolIO.writeRgbIma(outPatMS, mshi, mx, my);

                        }

                }

        }
        
        /**
         * Clusters all files jointly: each pixel position becomes one feature vector holding one
         * value per gray image and three (red, green, blue) per RGB image, and one label image of
         * the common size is produced. Returns early, writing nothing, when any image size differs
         * from the first one.
         */
        public static void meanShiftMultiFiles(String[] fileList, String outPath, String prea, double bandw, int pixval, long seed, boolean verb, boolean disp) {

                // Three rows per file is the most any file can add; the array is trimmed to the
                // rows actually filled after the loop.
                int[][] pixs = new int[fileList.length*3][];
                int pc = 0;
                int mx = 0;
                int my = 0;
                for (int fi = 0; fi < fileList.length; fi++) {

                        fileList[fi] = fileList[fi].replace('\\', '/');
                        if (verb) System.out.println("read image "+fileList[fi]);

                        // read image
                        int[][] imga = xImageVolIO.readIma(fileList[fi]);
                        pixs[pc] = imga[0];
                        int mxt = imga[1][0];
                        int myt = imga[1][1];
                        // && binds tighter than ||, so each dimension is compared separately; mx
                        // and my start at 0, which skips the check for the first image and lets it
                        // set the reference size.
                        if ((mx > 0) && (mxt != mx) || (my > 0) && (myt != my)) {
                                System.out.println("Error xMeanShift: images don't have equivalent dimensions!!!");
                                return;
                        }
                        mx = mxt;
                        my = myt;
                        int nbits = imga[2][0];
                        int ncomp = imga[2][1];
                        if (verb) System.out.println("mx, my: ("+mx+", "+my+")");
                        if (verb) System.out.println("numBits, numBands: ("+nbits+", "+ncomp+")");
                        // A gray image adds its row as is; an RGB image is split into three rows;
                        // any other band count leaves pc unchanged, so the next file overwrites
                        // that slot.
                        if (ncomp == 1) pc++;
                        else if (ncomp == 3) {
                                pixs[pc+1] = new int[pixs[pc].length];
                                pixs[pc+2] = new int[pixs[pc].length];
                                // The Color is built from the packed value before pixs[pc][i] is
                                // overwritten with the red channel, so the split can reuse the
                                // packed row in place.
                                for (int i = 0; i < pixs[pc].length; i++) {
                                        Color mc = new Color(pixs[pc][i]);
                                        pixs[pc+0][i] = mc.getRed();
                                        pixs[pc+1][i] = mc.getGreen();
                                        pixs[pc+2][i] = mc.getBlue();
                                }
                                pc += 3;
                        }

                }

                // Example: one RGB and one gray file give pc = 4, so pixs is cut from 6 rows to 4
                // feature channels.
                int[][] pixsr = new int[pc][];
                System.arraycopy(pixs, 0, pixsr, 0, pc);
                pixs = pixsr;

                System.gc();
                // Shows the stacked channels as a volume with one slice per channel.
                if (disp) xDisplay.DispVol(mx, my, 1024, 1024, 2, pixs, "original volume", true, 2);

                // mean shift clustering
                System.out.println("mean shift clustering start...");
                int[] mshi = meanShiftImages(pixs, bandw, pixval, seed, verb);
                System.out.println("...mean shift clustering end");
                if (mshi == null) System.out.println("******** Error xMeanShift: clustering failed!!!  Try to increase memory. ********");

                if (disp) xDisplay.DispRgbIma(mx, my, mshi, "clustered image", true);

                String outPatMS = null;

                if (outPath != null) {

                        // A directory output gets the prefixed name of the first input file;
                        // otherwise the path is taken as the file name.
                        outPatMS = outPath.replace('\\', '/');
                        if ((new File(outPatMS)).isDirectory()) {
                                String name = fileList[0].replace('\\', '/');
                                if (name.indexOf('/') >= 0) name = name.substring(name.lastIndexOf('/')+1);
                                outPatMS = outPatMS+"/"+prea+name;
                        }
                        while (outPatMS.indexOf("//") >= 0) outPatMS = outPatMS.substring(0, outPatMS.indexOf("//"))+outPatMS.substring(outPatMS.indexOf("//")+1);
                        if (verb) System.out.println("write image to "+outPatMS);
                        xImageVolIO.writeRgbIma(outPatMS, mshi, mx, my);

                }

        }

        /**
         * Same joint clustering as meanShiftMultiFiles but for volumes: every voxel position
         * becomes one feature vector across all volumes, and the labels are written as an RGB
         * volume with the prefix prea. Volumes of differing size stop the method before
         * clustering.
         */
        public static void meanShift3Dvols(String[] volPaths, String outPath, String prea, double bandw, int pixval, long seed, boolean verb, boolean disp) {

                int[][] pixs = new int[volPaths.length*3][];
                int pc = 0;
                int mx = 0;
                int my = 0;
                int mz = 0;
                for (int vi = 0; vi < volPaths.length; vi++) {

                        // read image volume
                        Object[] vol = xImageVolIO.readVol(volPaths[vi], 'i', false);
                        // readVol returns the three sizes as Integer objects in vol[0..2] and,
                        // with type 'i', the voxel values as an int[] in vol[3].
                        int mxt = (Integer) vol[0];
                        int myt = (Integer) vol[1];
                        int mzt = (Integer) vol[2];
                        if ((mx > 0) && (mxt != mx) || (my > 0) && (myt != my) || (mz > 0) && (mzt != mz)) {
                                System.out.println("Error xMeanShift: volumes don't have equivalent dimensions!!!");
                                return;
                        }
                        mx = mxt;
                        my = myt;
                        mz = mzt;
                        pixs[pc] = (int[]) vol[3];
                        int nbits = 8;
                        int ncomp = 1;
                        // Where the bit depth and band count sit in vol depends on the array
                        // length; 8 bits and 1 band are the defaults before either branch sets
                        // them.
                        if (vol.length >= 10) {
                                nbits = (Integer) vol[10];
                                ncomp = (Integer) vol[11];
                        }
                        else {
                                nbits = (Integer) vol[7];
                                ncomp = (Integer) vol[8];
                        }
                        if (verb) {
                                System.out.println("Image volume: "+volPaths[vi]);
                                System.out.println("mx, my, mz: ("+mx+", "+my+", "+mz+")");
                                System.out.println("numBits, numBands: ("+nbits+", "+ncomp+")");
                        }
                        // As for images: gray volumes add one channel, RGB volumes three, other
                        // band counts none.
                        if (ncomp == 1) pc++;
                        else if (ncomp == 3) {
                                pixs[pc+1] = new int[pixs[pc].length];
                                pixs[pc+2] = new int[pixs[pc].length];
                                for (int i = 0; i < pixs[pc].length; i++) {
                                        Color mc = new Color(pixs[pc][i]);
                                        pixs[pc+0][i] = mc.getRed();
                                        pixs[pc+1][i] = mc.getGreen();
                                        pixs[pc+2][i] = mc.getBlue();
                                }
                                pc += 3;
                        }
                        
                }

                // Trims pixs to the pc channels actually filled.
                int[][] pixsr = new int[pc][];
                System.arraycopy(pixs, 0, pixsr, 0, pc);
                pixs = pixsr;

                System.gc();
                if (disp) {
                        for (int p = 0; p < pixs.length; p++) xDisplay.DispVol(mx, my, mz, 1024, 1024, 2, pixs[p], "original volume "+p, true, 2);
                }

                // mean shift clustering
                System.out.println("mean shift clustering start...");
                int[] mshi = meanShiftImages(pixs, bandw, pixval, seed, verb);
                System.out.println("...mean shift clustering end");
                if (mshi == null) System.out.println("******** Error xMeanShift: clustering failed!!!  Try to increase memory. ********");

                // Displays the label colours as a volume of size mx × my × mz.
                if (disp) xDisplay.DispRgbVol(mx, my, mz, 1024, 1024, 2, mshi, "original volume", true);

                if (outPath != null) {

                        if (verb) System.out.println("write image to "+outPath);
                        // The size array tells writeVolRGB how to lay out the flat label colours.
                        xImageVolIO.writeVolRGB(outPath, prea, mshi, new int[] {mx, my, mz}, null);

                }

        }
        
        /**
         * Turns one image into features (the gray value, or red, green and blue for RGB), clusters
         * them with meanShiftCluster, renumbers the clusters in order of their members' mean pixel
         * value and returns a colour per pixel from xRandomRGB.colorizeLabels. The mask test
         * compares the packed pixel value against pixval, even for RGB input.
         */
        public static int[] meanShiftImage(int[] pixs, boolean rgb, double bandw, int pixval, long seed, boolean verb) {

                double[][] coor = new double[pixs.length][];
                int[] idx = new int[pixs.length];
                int nc = 0;

                if (!rgb) {
                        // Masked pixels are left out of coor, and idx maps each row back to its pixel.
                        for (int i = 0; i < pixs.length; i++) if (pixs[i] != pixval) { idx[nc] = i; coor[nc++] = new double[] {pixs[i]}; }
                }
                else {
                        for (int i = 0; i < pixs.length; i++) {
                                Color mc = new Color(pixs[i]);
                                if (pixs[i] != pixval) { idx[nc] = i; coor[nc++] = new double[] {mc.getRed(), mc.getGreen(), mc.getBlue()}; }
                        }
                }
                // Keeps only the nc rows filled with unmasked pixels.
                coor = Arrays.copyOf(coor, nc);

                System.gc();

                // meanShiftCluster reads the feature count from row 0, so at least one unmasked
                // pixel is required; its result is {centers, per-row cluster, per-cluster row
                // indices}.
                Object[] msres = meanShiftCluster(coor, bandw, seed);
                double[][] centers = (double[][]) msres[0];
                int[] clustering = (int[]) msres[1];
                int[][] indsm = (int[][]) msres[2];
                // Rewrites each cluster's row indices into pixel indices via idx; example: if
                // pixels 0 and 1 are masked, row 0 maps back to pixel 2.
                for (int i = 0; i < indsm.length; i++) for (int j = 0; j < indsm[i].length; j++) indsm[i][j] = idx[indsm[i][j]];

                // sort the clusters according to the mean pixel value 
                // of their members
                double[] cva = new double[indsm.length];
                // Sort key per cluster is the mean of its members' original pixs values; for RGB
                // input that is the mean of the packed int values, not of one channel.
                for (int i = 0; i < indsm.length; i++) {
                        int[] cli = indsm[i];
                        double cv = 0;
                        for (int j = 0; j < cli.length; j++) cv += pixs[cli[j]];
                        cva[i] = cv/cli.length;
                }
                // sortind is the cluster order returned by xSort.sort for those means; position i
                // of the new order holds old cluster sortind[i].
                int[] sortind = xSort.sort(cva);

                int[][] indsm2 = new int[indsm.length][];
                // Reorders the member lists so that label i below refers to the i-th cluster in
                // sorted order.
                for (int i = 0; i < indsm.length; i++) indsm2[i] = indsm[sortind[i]];

                indsm = indsm2;

                // Masked pixels are never written and keep label 0, the same label as the first
                // sorted cluster.
                int[] msim = new int[pixs.length];

                for (int i = 0; i < indsm.length; i++) {

                        // for this cluster, find all indices
                        int[] cli = indsm[i];
                        // Centers are still in the unsorted order, so they are looked up through
                        // sortind to match cli.
                        double[] cent = centers[sortind[i]];

                        if (verb) {
                                System.out.print("cluster No.: "+i+"    center: ");
                                String cs = "";
                                for (int j = 0; j < cent.length; j++) cs += xFormat.sprintf("%8.4f  ", new xParam().put(cent[j]));
                                System.out.println(cs+"    # pixels: "+cli.length);
                        }

                        // Writes the sorted label i for every member pixel of this cluster.
                        for (int j = 0; j < cli.length; j++) msim[cli[j]] = i;

                }

                // build color image
                int[] imcl = xRandomRGB.colorizeLabels(msim, indsm.length, seed, false, 0, 0);

                // The result has one colour per pixel from colorizeLabels, driven by the same
                // seed.
                return imcl;

        }
        
        /**
         * Multi-channel version of meanShiftImage: pixs holds one row per channel, all of equal
         * length, and each pixel position becomes one feature vector of pixs.length values.
         * Masking, index mapping, sorting and colouring follow meanShiftImage.
         */
        public static int[] meanShiftImages(int[][] pixs, double bandw, int pixval, long seed, boolean verb) {

                // Masked pixels are left out of coor, as in meanShiftImage, and idx maps each row
                // back to its pixel.
                double[][] coor = new double[pixs[0].length][pixs.length];
                // idx[r] is the pixel position stored in feature row r.
                int[] idx = new int[pixs[0].length];
                int nc = 0;

                for (int i = 0; i < pixs[0].length; i++) {
                        // Only channel 0 is compared against pixval; a position is masked when its
                        // first channel equals pixval, whatever the others hold.
                        if (pixs[0][i] != pixval) {
                                idx[nc] = i;
                                for (int j = 0; j < pixs.length; j++) coor[nc][j] = pixs[j][i];
                                nc++;
                        }
                }
                coor = Arrays.copyOf(coor, nc);

                System.gc();

                Object[] msres = meanShiftCluster(coor, bandw, seed);
                double[][] centers = (double[][]) msres[0];
                int[] clustering = (int[]) msres[1];
                int[][] indsm = (int[][]) msres[2];
                // Maps cluster members from feature rows back to pixel positions.
                for (int i = 0; i < indsm.length; i++) for (int j = 0; j < indsm[i].length; j++) indsm[i][j] = idx[indsm[i][j]];

                // sort the clusters according to the mean pixel value 
                // of their members
                double[] cva = new double[indsm.length];

                for (int i = 0; i < indsm.length; i++) {
                        int[] cli = indsm[i];
                        double cv = 0;
                        // Clusters are ordered by the mean of channel 0 over their members.
                        for (int j = 0; j < cli.length; j++) cv += pixs[0][cli[j]];
                        cva[i] = cv/cli.length;
                }

                int[] sortind = xSort.sort(cva);

                int[][] indsm2 = new int[indsm.length][];
                for (int i = 0; i < indsm.length; i++) indsm2[i] = indsm[sortind[i]];

                indsm = indsm2;

                // Unmasked positions get their sorted cluster label; masked positions stay 0.
                int[] msim = new int[pixs[0].length];

                for (int i = 0; i < indsm.length; i++) {

                        // for this cluster, find all indices
                        int[] cli = indsm[i];
                        // Reads the center in the unsorted order that matches the sorted member
                        // list.
                        double[] cent = centers[sortind[i]];

                        if (verb) {
                                System.out.print("cluster No.: "+i+"    center: ");
                                String cs = "";
                                for (int j = 0; j < cent.length; j++) cs += xFormat.sprintf("%8.4f  ", new xParam().put(cent[j]));
                                System.out.println(cs+"    # pixels: "+cli.length);
                        }

                        for (int j = 0; j < cli.length; j++) msim[cli[j]] = i;

                }

                // build color image
                int[] imcl = xRandomRGB.colorizeLabels(msim, indsm.length, seed, false, 0, 0);

                // One colour per pixel position, or per voxel for volume input.
                return imcl;

        }

	public final static int DEBUG = 0;
	public final static boolean DEBUG_PROC = false;
	/**
	 * When true, cluster and clusterBuffer print timing and progress to ps.
	 */
	public boolean doLog = false;

	/**
	 * Selects the routine run() uses: 'd' runs cluster and 'i' runs clusterBuffer; each
	 * constructor sets it.
	 */
	public char clMode = 'd';
	public int ndim;
	/**
	 * Points to cluster, one row of ndim values per point.
	 */
	public double[][] coordinates;
	/**
	 * Neighbourhood radius for meanShift and meanShiftBuffer; modes within radius/2 of a cluster
	 * center join that cluster.
	 */
	public double radius;
	/**
	 * Upper bound on shift steps per point in meanShift and meanShiftBuffer.
	 */
	public int maxIterations;
	/**
	 * totiter sums shift steps over all points, maxiter is the largest step count for a single
	 * point, and nmeanCalc counts the neighbourhood averages actually computed (cache hits are not
	 * counted).
	 */
	public int totiter, maxiter, nmeanCalc;
	/**
	 * Progress value in percent, updated only by meanShiftClusterPercent; the logging in cluster
	 * and clusterBuffer compares against it and prints it.
	 */
	public double percent;
	/**
	 * Cluster number per point, filled by cluster or clusterBuffer.
	 */
	public int[] clusterID;
	/**
	 * Number of clusters found so far by meanShiftClusterPercent.
	 */
	public int numClust;
	/**
	 * Member count per cluster, indexed like clusterPnts.
	 */
	public int[] clusterAnz;
	/**
	 * Center per cluster, set to the most recent mode that joined it.
	 */
	public double[][] clusterPnts;
	/**
	 * Cache of shift vectors, one slot per grid cell, filled lazily by meanShiftBuffer.
	 */
	public double[][] meaSh;
	/**
	 * Scale from coordinate units to grid cells; 1 means one cell per unit unless meaBufSiz resets
	 * it.
	 */
	public double meaBufFkt = 1;
	/**
	 * When positive, clusterBuffer sets meaBufFkt so that the average coordinate range spans about
	 * this many cells.
	 */
	public int meaBufSiz = 0;
	/**
	 * Number of grid cells per dimension.
	 */
	public int[] gridDim;
	/**
	 * Grid origin per dimension, one below the floor of the minimum coordinate.
	 */
	public int[] gridMin;
	/**
	 * Minimum and maximum coordinate per dimension, as {min, max}.
	 */
	public double[][] gridMinMax;

	public xGeomView frame;

	/**
	 * Destination of log output.
	 */
	public static PrintStream ps = System.out;

	//----------------------------------------------------------------------------------------------------------------------------
	// Public Methods
	//----------------------------------------------------------------------------------------------------------------------------

	// public constructors
	// ===================

	public xMeanShift() { }
	 
	/**
	 * Uses the given array directly without copying; rows are points and columns are dimensions. A
	 * null or empty array returns before any field is set.
	 */
	public xMeanShift(double[][] coordinates, double radius, int maxIterations) {

		if (coordinates == null || coordinates.length == 0) return;

		this.clMode = 'd';
		this.coordinates = coordinates;
		this.radius = radius;
		this.maxIterations = maxIterations;
		
		// ndim comes from the first point, so all points are expected to have that length.
		this.ndim = this.coordinates[0].length;
		clusterID = new int[coordinates.length];

		meaSh = null;
		gridDim = null;
		gridMin = null;

	}

	/**
	 * Accepts a primitive 2-D array laid out as [dimension][point] and transposes it into a new
	 * double[point][dimension] array; example: an int[3][1000] input becomes 1000 points of 3
	 * values. Sets mode 'i', so run() uses the buffered clusterBuffer.
	 */
	public xMeanShift(Object coorObj, double radius, int maxIterations) {

		if (coorObj == null) return;
		if (coorObj instanceof byte[][]) {
			byte[][] coor = (byte[][]) coorObj;
			if (coor.length == 0) return;
			// Rows are dimensions and columns are points, so coor[0].length is the point count and
			// coor.length becomes ndim.
			coordinates = new double[coor[0].length][coor.length];
			for (int i = 0; i < coor.length; i++) for (int j = 0; j < coor[i].length; j++) coordinates[j][i] = coor[i][j];
		}
		else if (coorObj instanceof short[][]) {
			short[][] coor = (short[][]) coorObj;
			if (coor.length == 0) return;
			coordinates = new double[coor[0].length][coor.length];
			for (int i = 0; i < coor.length; i++) for (int j = 0; j < coor[i].length; j++) coordinates[j][i] = coor[i][j];
		}
		else if (coorObj instanceof int[][]) {
			int[][] coor = (int[][]) coorObj;
			if (coor.length == 0) return;
			coordinates = new double[coor[0].length][coor.length];
			for (int i = 0; i < coor.length; i++) for (int j = 0; j < coor[i].length; j++) coordinates[j][i] = coor[i][j];
		}
		else if (coorObj instanceof long[][]) {
			long[][] coor = (long[][]) coorObj;
			if (coor.length == 0) return;
			coordinates = new double[coor[0].length][coor.length];
			for (int i = 0; i < coor.length; i++) for (int j = 0; j < coor[i].length; j++) coordinates[j][i] = coor[i][j];
		}
		else if (coorObj instanceof float[][]) {
			float[][] coor = (float[][]) coorObj;
			if (coor.length == 0) return;
			coordinates = new double[coor[0].length][coor.length];
			for (int i = 0; i < coor.length; i++) for (int j = 0; j < coor[i].length; j++) coordinates[j][i] = coor[i][j];
		}
		else if (coorObj instanceof double[][]) {
			double[][] coor = (double[][]) coorObj;
			if (coor.length == 0) return;
			coordinates = new double[coor[0].length][coor.length];
			for (int i = 0; i < coor.length; i++) for (int j = 0; j < coor[i].length; j++) coordinates[j][i] = coor[i][j];
		}

		// Reached for every non-empty array type, so run() will use clusterBuffer.
		this.clMode = 'i';
		this.radius = radius;
		this.maxIterations = maxIterations;
		
		// Reads coordinates, which is only set when coorObj matched one of the array types above.
		this.ndim = coordinates[0].length;
		clusterID = new int[coordinates.length];

		meaSh = null;
		gridDim = null;
		gridMin = null;

	}

	// public accessor methods
	// =======================

	public int getIterationNum() { return totiter; }
	public int getMeanShiftCalcNum() { return nmeanCalc; }
	/**
	 * Groups point indices by cluster after cluster or clusterBuffer; example: clusterID {1,0,1}
	 * with clusterAnz {1,2} gives {{1},{0,2}}.
	 */
	public int[][] getClusterIndices() {
		int[][] cluss = new int[clusterAnz.length][];
		for (int i = 0; i < clusterAnz.length; i++) cluss[i] = new int[clusterAnz[i]];
		int[] indcnt = new int[clusterAnz.length];
		// Each point is appended at its cluster's running count, so the indices in every group are
		// ascending.
		for (int i = 0; i < clusterID.length; i++) cluss[clusterID[i]][indcnt[clusterID[i]]++] = i;
		return cluss;
	}
	public int[] getClusterIDs() { return clusterID; }
	public int[] getClusterAnzs() { return clusterAnz; }
	public double[][] getClusterCenters() { return clusterPnts; }

	/**
	 * Starts the routine chosen by clMode; a constructor must have run so that coordinates and
	 * clusterID exist.
	 */
	public void run() {

		if (clMode == 'd') cluster();
		else if (clMode == 'i') clusterBuffer();

	}

	// public processing methods
	// =========================

	public void cluster() {

		// start timer
		long tCam = System.currentTimeMillis();
		if (doLog) ps.println("Start at "+Calendar.getInstance().getTime());

		// Results and counters are reset, so calling again recomputes everything from the current
		// coordinates.
		clusterAnz = new int[0];
		clusterPnts = new double[0][];
		totiter = 0; maxiter = 0; nmeanCalc = 0;

		for (int i = 0; i < coordinates.length; i++) {

			// Exponential progress curve: with f = i/n, curPer = (2^(32f)−1)·100/(2^32−1); at f =
			// 0.5 this gives about 0.0015 and at f = 0.75 about 0.39, reaching 100 only at the
			// end.
			double curPer = (Math.pow(2, 32*(100.*i/coordinates.length)/100.)-1)*100/(Math.pow(2, 32)-1);
			if (doLog && curPer-percent > 0.001) {
				// print percentage of processing
				String curPerStr = 
					xFormat.sprintf(
						"cluster: %5.1f%% done, %d clusters", 
						new xParam().put(percent).put(clusterAnz.length)
				);
				ps.println(curPerStr);
			}

			// Moves point i to its mode by repeated neighbourhood averaging.
			double[] mnp = meanShift(coordinates[i]);

			// find corresponding cluster
			int ind = 0;
			// Squared distances are compared against maxTol², so with radius 2 a mode joins the
			// first center within distance 1.
			double maxTol = radius/2;
			while (ind < clusterPnts.length && calcLen2(calcDiff(clusterPnts[ind], mnp)) > maxTol*maxTol) ind++;
			// No center was close enough, so both arrays grow by one and the new cluster takes
			// index ind.
			if (ind == clusterPnts.length) {
				double[][] nCluPnt = new double[ind+1][];
				System.arraycopy(clusterPnts, 0, nCluPnt, 0, ind);
				clusterPnts = nCluPnt;
				int[] ncluAnz = new int[ind+1];
				System.arraycopy(clusterAnz, 0, ncluAnz, 0, ind);
				clusterAnz = ncluAnz;
			}
			// The center is replaced with this mode rather than averaged, so the next match is
			// tested against the latest member's mode.
			clusterPnts[ind] = mnp;
			clusterAnz[ind]++;
			clusterID[i] = ind;

		}

		if (doLog) ps.println("total processing time: "+xTimer.calcDHMS(System.currentTimeMillis()-tCam));

	}

	/**
	 * Returns the mode reached from currentPoint: each step moves the point to the mean of all
	 * coordinates strictly within radius. The loop stops when at most one neighbour is found,
	 * after maxIterations steps, or when the squared step length drops to 1e-7 or below; the input
	 * array is not changed.
	 */
	public double[] meanShift(double[] currentPoint) {

		double[] meanPoint = currentPoint.clone();

		int iterations = 0;
		// neighbours = 2 and a shift of all ones only serve to enter the loop for the first step.
		int neighbours = 2;
		double[] meanShift = new double[ndim]; Arrays.fill(meanShift, 1.);
		while (neighbours > 1 && iterations < maxIterations && calcLen2(meanShift) > 0.0000001) {

        		iterations++;

        		nmeanCalc++;

			// calculates the mean shift vector for the next point
        		meanShift = new double[ndim];
			// Counts coordinates inside the radius; a data point counts itself when radius > 0.
			neighbours = 0;
        		for (int j = 0; j < coordinates.length; j++) {
        			if (calcDist2(meanPoint, coordinates[j]) < radius*radius) {
        				// Sums meanPoint − x over the neighbours, so after division the
        				// subtraction below moves meanPoint exactly onto the neighbours' mean.
        				for (int k = 0; k < ndim; k++) meanShift[k] += meanPoint[k]-coordinates[j][k];
        				neighbours++;
        			}
        		}
        		for (int k = 0; k < ndim; k++) {
        			// Example in 1-D with coordinates {0, 1, 5}, start 0 and radius 2: neighbours
        			// 0 and 1 give a shift of −0.5 and meanPoint 0.5; the next step finds the same
        			// neighbours, the shift is 0 and the loop ends. With no neighbour the division
        			// is 0/0 and the point becomes NaN.
        			meanShift[k] /= neighbours;
                		meanPoint[k] -= meanShift[k];
               		}

		}

		// Adds this point's step count to the run totals.
		totiter += iterations;
		maxiter = iterations > maxiter ? iterations : maxiter;

		return meanPoint;	

	}

	/**
	 * Same as cluster but with meanShiftBuffer, which caches one shift vector per grid cell of the
	 * coordinate range; grid bounds, size and cache are rebuilt on every call.
	 */
	public void clusterBuffer() {

		// start timer
		long tCam = System.currentTimeMillis();
		if (doLog) ps.println("Start at "+Calendar.getInstance().getTime());

		clusterAnz = new int[0];
		clusterPnts = new double[0][];
		totiter = 0; maxiter = 0; nmeanCalc = 0;

		// calculate min and max values for every dimension
		gridMinMax = new double[ndim][2];
		for (int i = 0; i < ndim; i++) {
			// Starting from the int extremes, the first coordinate of each dimension replaces both
			// bounds.
			gridMinMax[i][0] = Integer.MAX_VALUE;
			gridMinMax[i][1] = Integer.MIN_VALUE;
			for (int j = 0; j < coordinates.length; j++) {
				if (coordinates[j][i] < gridMinMax[i][0]) {
					gridMinMax[i][0] = coordinates[j][i];
				}
				if (coordinates[j][i] > gridMinMax[i][1]) {
					gridMinMax[i][1] = coordinates[j][i];
				}
			}
		}

		// find out grid scaling factor
		if (meaBufSiz > 0) {
			// Scaling is applied only when meaBufSiz > 0; otherwise meaBufFkt keeps its current
			// value.
			double sizSum = 0;
			for (int i = 0; i < ndim; i++) sizSum += gridMinMax[i][1]-gridMinMax[i][0];
			double sizAve = sizSum/ndim;
			// Example: three dimensions each spanning 0..255 with meaBufSiz 64 give sizAve 255 and
			// meaBufFkt ≈ 0.251, about 64 cells per dimension.
			meaBufFkt = meaBufSiz / sizAve;
		}

		// initialize mean shift array
		gridDim = new int[ndim];
		gridMin = new int[ndim];
		for (int i = 0; i < ndim; i++) {
			// One unit of margin below the minimum keeps rounded indices at or above 0 for points
			// at the low edge.
			gridMin[i] = (int) Math.floor(gridMinMax[i][0])-1;
			// Example with meaBufFkt 1, min 0 and max 255: gridMin −1 and gridDim ceil(255 + 1 +
			// 2) = 258.
			gridDim[i] = (int) Math.ceil(meaBufFkt*(gridMinMax[i][1]-gridMin[i]+2));
		}
		// The cache holds one slot per cell of the full grid, the product of all gridDim entries.
		int totSiz = 1;
		for (int i = 0; i < ndim; i++) totSiz *= gridDim[i];
		// All slots start as null, meaning no shift is stored yet.
		meaSh = new double[totSiz][];

		if (doLog) for (int i = 0; i < ndim; i++) ps.println("gridMinMax["+i+"]: "+gridMinMax[i][0]+", "+gridMinMax[i][1]);

		for (int i = 0; i < coordinates.length; i++) {

			double curPer = (Math.pow(2, 32*(100.*i/coordinates.length)/100.)-1)*100/(Math.pow(2, 32)-1);
			if (doLog && curPer-percent > 0.001) {
				// print percentage of processing
				String curPerStr = 
					xFormat.sprintf(
						"clusterBuffer: %5.1f%% done, %d clusters", 
						new xParam().put(percent).put(clusterAnz.length)
				);
				ps.println(curPerStr);
			}

			// Moves point i to its mode, reusing cached shifts where possible.
			double[] mnp = meanShiftBuffer(coordinates[i]);

			// find corresponding cluster
			int ind = 0;
			double maxTol = radius/2;
			while (ind < clusterPnts.length && calcLen2(calcDiff(clusterPnts[ind], mnp)) > maxTol*maxTol) ind++;
			if (ind == clusterPnts.length) {
				double[][] nCluPnt = new double[ind+1][];
				System.arraycopy(clusterPnts, 0, nCluPnt, 0, ind);
				clusterPnts = nCluPnt;
				int[] ncluAnz = new int[ind+1];
				System.arraycopy(clusterAnz, 0, ncluAnz, 0, ind);
				clusterAnz = ncluAnz;
			}
			clusterPnts[ind] = mnp;
			clusterAnz[ind]++;
			clusterID[i] = ind;

		}

		if (doLog) ps.println("total processing time: "+xTimer.calcDHMS(System.currentTimeMillis()-tCam));

	}

	/**
	 * Like meanShift, but before averaging it looks up the grid cell of the current position and
	 * reuses a shift already stored there. Every position that rounds to the same cell therefore
	 * gets the shift first computed in that cell, so the grid resolution set by meaBufFkt limits
	 * accuracy.
	 */
	public double[] meanShiftBuffer(double[] currentPoint) {

		double[] meanPoint = currentPoint.clone();

		int iterations = 0;
		int neighbours = 2;
		double[] meanShift = new double[ndim]; Arrays.fill(meanShift, 1.);
		while (neighbours > 1 && iterations < maxIterations && calcLen2(meanShift) > 0.0000001) {

			int bufInd = 0, bufFac = 1;
			for (int i = 0; i < gridDim.length; i++) {
				// Row-major cell index with dimension 0 varying fastest; example with gridDim
				// {258, 258}, gridMin {−1, −1} and meaBufFkt 1: point (10.4, 3.6) gives
				// round(11.4) + round(4.6)·258 = 11 + 1290 = 1301.
				bufInd += (int) Math.round(meaBufFkt*(meanPoint[i]-gridMin[i]))*bufFac;
				bufFac *= gridDim[i];
			}

			// check, if a mean shift has already been calculated for this
			// point; if yes, take it; if no, calculate it and store it
			if (bufInd >= 0 && bufInd < meaSh.length && meaSh[bufInd] != null) {
				// On a cache hit neighbours keeps its last computed value, so the loop's neighbour
				// test uses the count from an earlier step.
				meanShift = meaSh[bufInd];
			}
			else {

        			nmeanCalc++;

				// calculates the mean shift vector for the next point
        			meanShift = new double[ndim];
				neighbours = 0;
        			for (int j = 0; j < coordinates.length; j++) {
        				if (calcDist2(meanPoint, coordinates[j]) < radius*radius) {
        					for (int k = 0; k < ndim; k++) meanShift[k] += meanPoint[k]-coordinates[j][k];
						neighbours++;
        				}
        			}
        			// The shift is an average of meanPoint − x over the neighbours, as in
        			// meanShift.
        			for (int k = 0; k < ndim; k++) meanShift[k] /= neighbours;

				// store mean shift value in mean shift buffer
				if (bufInd >= 0 && bufInd < meaSh.length) meaSh[bufInd] = meanShift;

			}

        		// Subtracting the shift moves the point to the neighbourhood mean for a freshly
        		// computed shift, or by the cached shift on a hit.
        		for (int k = 0; k < ndim; k++) meanPoint[k] -= meanShift[k];

			iterations++;

		}

		totiter += iterations;
		maxiter = iterations > maxiter ? iterations : maxiter;

		return meanPoint;	

	}

	//----------------------------------------------------------------------------------------------------------------------------
	// Helper Methods
	//----------------------------------------------------------------------------------------------------------------------------

	public static double[] calcDiff(double[] a, double[] b) {
		// The result has the length of a, and b must be at least that long.
		double[] c = new double[a.length]; 
		for (int i = 0; i < a.length; i++) c[i] = a[i]-b[i];
		return c;
	}

	public static double calcDist2(double[] a, double[] b) {
		double d2 = 0;
		// Squared Euclidean distance; callers compare it against squared radii, so no square root
		// is taken.
		for (int i = 0; i < a.length; i++) d2 += Math.pow(a[i]-b[i], 2);
		return d2;
	}

	public static double calcLen2(double[] a) {
		double l2 = 0;
		// Squared vector length, used for convergence tests and for matching modes to centers.
		for (int i = 0; i < a.length; i++) l2 += Math.pow(a[i], 2);
		return l2;
	}

	/**
	 * Makes ncoord random test points in ndim dimensions, drawn around nob random centers; the
	 * same seed always gives the same points.
	 */
	public static double[][] generateCoords(int ncoord, int ndim, int nob, long seed) throws InsufficientMemoryException {

		System.gc();
		double[][] coor = new double[ncoord][ndim];

		double[][] sx = new double[nob][ndim];
		Random rand = new Random(seed);

		// Centers are uniform in [0, 255) in every dimension.
		for (int o = 0; o < nob; o++) for (int i = 0; i < ndim; i++) sx[o][i] = 255*rand.nextDouble();

		for (int i = 0; i < ncoord; i++) {

			// select Gaussian distribution for the following pixel
			double[] objCent = sx[rand.nextInt(nob)];
			// Each coordinate is the chosen center plus Gaussian noise with standard deviation 64.
			double[] cx = coor[i];
			for (int j = 0; j < ndim; j++) cx[j] = objCent[j] + 
				64*rand.nextGaussian();

		}

		return coor;

	}

	/**
	 * Clusters rows of ncoordm by seeded mean shift. A random unvisited row starts a seed that is
	 * moved to the mean of all rows within radT until it moves less than radT·0.001; every row
	 * inside any neighbourhood on the way gets one vote and is marked visited. The final seed
	 * merges with the first center closer than radT/2 or starts a new cluster, and once every row
	 * is visited each row goes to the cluster with the most votes. Returns {centers, cluster per
	 * row, ascending row indices per cluster}; ncoordm needs at least one row.
	 */
	public static Object[] meanShiftCluster(double[][] ncoordm, double radT, long seed) {
                
                // number of samples:
                int dim = (ncoordm[0]).length;
                int ncoord = ncoordm.length;

                // number of clusters found so far
                int nclust = 0;
                // squared bandwidth (neighbourhood radius)
                double minh = radT*radT;
                // Example: radT 2 gives a convergence threshold tmin of 0.002.
                double eps = 0.001;

                // the remaining points
                int[] remind = new int[ncoord];
                // remind lists the rows not yet visited, which are the candidates for the next
                // seed.
                for (int i = 0; i < remind.length; i++) remind[i] = i;

                // determine top Frobenius norm (sup{|r_i-r_j|}, or the diameter
		// of the samples...)
                double frob = 0;
                for (int i = 0; i < dim; i++) {
                        double mn = Double.MAX_VALUE, mx = -Double.MAX_VALUE;
                        for (int j = 0; j < ncoord; j++) {
                                mn = ncoordm[j][i]<mn?ncoordm[j][i]:mn;
                                mx = ncoordm[j][i]>mx?ncoordm[j][i]:mx;
                        }
                        frob += Math.pow(mx-mn,2);
                }
                frob = Math.sqrt(frob);

                // convergence threshold for the movement of the seed
                double tmin = radT*eps;

                // number of initial seeds
                int nseedc = ncoord;

                // declare result matrices
                double[][] meanc = new double[nseedc][];
                // remUnit[i] becomes true once row i has fallen inside any seed's neighbourhood.
                boolean[] remUnit = new boolean[nseedc];
                // Number of unvisited rows; the outer loop runs until it reaches 0.
                int clusterit = nseedc;

                // init output matrices
                int[][] meansc = new int[1][nseedc];

                // A fixed seed makes the choice of starting rows, and therefore the clustering,
                // repeatable.
                Random rand = new Random(seed);
                while (clusterit > 0) {

                        // choose seed randomly
                        int s0 = remind[(int) Math.ceil((clusterit-0.000001)*rand.nextDouble())-1];
                        // s0 was picked as remind[ceil((clusterit − 1e-6)·u) − 1] for a uniform u
                        // in [0,1); example: clusterit 5 and u 0.5 give ceil(2.4999995) − 1 = 2.
                        double[] s = new double[dim];
                        for (int i = 0; i < dim; i++) s[i] = ncoordm[s0][i];

                        // init return vectors
                        int[] indexm = new int[0];
                        // Votes collected by this seed's path, one entry per row.
                        int[] meansa = new int[ncoord];

                        // do the meanshift routine
                        int meani = 0;
                        // Repeats until the seed's step is shorter than tmin.
                        while (meani == 0) {

                                // calculate all distances to current "seed":
                                double[] distj = new double[ncoord];
                                for (int i = 0; i < ncoord; i++) {
                                        for (int j = 0; j < dim; j++) 
                                                distj[i] += Math.pow(s[j]-ncoordm[i][j],2);
                                }

                                // find indices of all points with distance < radT
                                int[] ind0 = new int[ncoord];
                                int k = 0;
                                // Strict comparison against the squared bandwidth: with radT 2 a
                                // row at squared distance 3.9 is inside and one at 4 is not.
                                for (int i = 0; i < ncoord; i++) if (distj[i] < minh) ind0[k++] = i;
                                int[] ind = new int[k];
                                System.arraycopy(ind0, 0, ind, 0, k);

                                // increase weight for found points:
                                for (int i = 0; i < ind.length; i++) meansa[ind[i]] += 1;

                                // calculate new seed as mean of the found points:
                                double[] snew0 = s;
                                // The new seed is the plain mean of the rows found, with equal
                                // weight for each.
                                s = new double[dim];
                                for (int i = 0; i < ind.length; i++) 
                                        for (int j = 0; j < dim; j++) s[j] += ncoordm[ind[i]][j];
                                for (int i = 0; i < dim; i++) 
                                        s[i] /= ind.length;

                                // mark all visited points as processed:
                                for (int i = 0; i < ind.length; i++) {
                                        // Rows passed on the way are marked visited too, so they
                                        // will not start a seed of their own.
                                        remUnit[ind[i]] = true;
                                }

                                // calculate the Frobenius distance between old and
                                // new seed position:
                                double frobn = 0;
                                for (int i = 0; i < dim; i++) {
                                        frobn += Math.pow(s[i]-snew0[i],2);
                                }
                                // Euclidean length of the seed's step, compared with tmin below.
                                frobn = Math.sqrt(frobn);

                                // if Frobenius distance is small enough, finish:
                                if (frobn < tmin) {

                                        // Takes the first existing center within radT/2, not
                                        // necessarily the nearest one.
                                        int thatcc = -1;
                                        for (int i = 0; i < nclust; i++) {
                                                double dist = 0;
                                                for (int j = 0; j < dim; j++) dist += Math.pow(s[j]-meanc[i][j], 2);
                                                dist = Math.sqrt(dist);
                                                if (dist < radT/2) {
                                                        thatcc = i;
                                                        break;
                                                }
                                        }

                                        // check for merging feasibility
                                        if (thatcc >= 0) {

                                                // merge
                                                for (int i = 0; i < dim; i++) meanc[thatcc][i] = 0.5*(s[i]+meanc[thatcc][i]);
                                                // On a merge the center becomes the midpoint of old
                                                // and new and this path's votes are added to that
                                                // cluster's vote row.
                                                for (int i = 0; i < ncoord; i++) meansc[thatcc][i] += meansa[i];

                                        }

                                        else {

                                                // create new cluster
                                                meanc[nclust++] = s;

                                                // A new cluster gets this path's vote array as its
                                                // row; the placeholder row from the initial meansc
                                                // is dropped the first time.
                                                int[][] mealt = new int[nclust][];
                                                System.arraycopy(meansc, 0, mealt, 0, nclust-1);
                                                mealt[nclust-1] = meansa;
                                                meansc = mealt;

                                        }

                                        // Ends the inner loop after the seed has been stored or
                                        // merged.
                                        meani = 1;

                                }

                        }

                        // update number of seed candidates:
                        clusterit = 0;
                        // Rebuilds the unvisited list, so later seeds start only from rows no
                        // neighbourhood has covered yet.
                        for (int i = 0; i < remUnit.length; i++) if (!remUnit[i]) remind[clusterit++] = i;
                        int[] remindcopy = new int[clusterit];
                        System.arraycopy(remind, 0, remindcopy, 0, clusterit);
                        remind = remindcopy;

                }

                // Each visited row has at least one vote stored in some cluster row, so maxv rises
                // above 0 for it and assig gets a valid cluster.
                int maxv[] = new int [ncoord];
                int[] assig = new int [ncoord];
                for (int i = 0; i < ncoord; i++) {
                        for (int j = 0; j < nclust; j++) {
                                // Strictly greater keeps the earlier cluster on a tie; example: 2
                                // votes in cluster 0 and 2 in cluster 3 give cluster 0.
                                if (meansc[j][i] > maxv[i]) {
                                        maxv[i] = meansc[j][i];
                                        assig[i] = j;
                                }
                        }
                }

                int[][] indsm = new int[nclust][];

                for (int i = 0; i < nclust; i++) {
                        int[] indarr = new int[ncoord];
                        int k = 0;
                        // Scanning rows in order keeps each cluster's index list ascending.
                        for (int j = 0; j < ncoord; j++) if (assig[j] == i) indarr[k++] = j;
                        indsm[i] = new int[k];
                        System.arraycopy(indarr, 0, indsm[i], 0, k);
                }

                double[][] meanc2 = new double[nclust][];
                System.arraycopy(meanc, 0, meanc2, 0, nclust);

                // Callers cast the entries back to double[][], int[] and int[][] in this order.
                Object[] retObjs = new Object[3];

                retObjs[0] = meanc2;
                retObjs[1] = assig;
                retObjs[2] = indsm;

                return retObjs;

        }

	/**
	 * Same algorithm and result layout as meanShiftCluster, but the cluster count is kept in
	 * numClust and progress in percent, both public instance fields updated while it runs.
	 */
	public Object[] meanShiftClusterPercent(double[][] ncoordm, double radT, long seed) {

                // Reset here, so percent reflects only the current call.
                percent = 0;

                // number of samples:
                int dim = (ncoordm[0]).length;
                int ncoord = ncoordm.length;
                // Counts clusters for this call and serves as the next free slot in meanc.
                numClust = 0;

                // squared bandwidth (neighbourhood radius)
                double minh = radT*radT;
                double eps = 0.001;

                // the remaining points
                int[] remind = new int[ncoord];
                for (int i = 0; i < remind.length; i++) remind[i] = i;

                // determine top Frobenius norm (sup{|r_i-r_j|}, or the diameter
		// of the samples...)
                double frob = 0;
                for (int i = 0; i < dim; i++) {
                        double mn = Double.MAX_VALUE, mx = -Double.MAX_VALUE;
                        for (int j = 0; j < ncoord; j++) {
                                mn = ncoordm[j][i]<mn?ncoordm[j][i]:mn;
                                mx = ncoordm[j][i]>mx?ncoordm[j][i]:mx;
                        }
                        frob += Math.pow(mx-mn,2);
                }
                frob = Math.sqrt(frob);

                // convergence threshold for the movement of the seed
                double tmin = radT*eps;

                // number of initial seeds
                int nseedc = ncoord;

                // declare result matrices
                double[][] meanc = new double[nseedc][];
                boolean[] remUnit = new boolean[nseedc];
                int clusterit = nseedc;

                // init output matrices
                int[][] meansc = new int[1][nseedc];

                Random rand = new Random(seed);
                while (clusterit > 0) {

                        // Same exponential curve as in cluster, applied to the share of rows
                        // visited; example: half the rows visited gives about 0.0015.
                        percent = (Math.pow(2, 32*(100.*(ncoordm.length-clusterit)/ncoordm.length)/100.)-1)*100/(Math.pow(2, 32)-1);

                        // choose seed randomly
                        int s0 = remind[(int) Math.ceil((clusterit-0.000001)*rand.nextDouble())-1];
                        double[] s = new double[dim];
                        for (int i = 0; i < dim; i++) s[i] = ncoordm[s0][i];

                        // init return vectors
                        int[] indexm = new int[0];
                        int[] meansa = new int[ncoord];

                        // do the meanshift routine
                        int meani = 0;
                        while (meani == 0) {

                                // calculate all distances to current "seed":
                                double[] distj = new double[ncoord];
                                for (int i = 0; i < ncoord; i++) {
                                        for (int j = 0; j < dim; j++) 
                                                distj[i] += Math.pow(s[j]-ncoordm[i][j],2);
                                }

                                // find indices of all points with distance < radT
                                int[] ind0 = new int[ncoord];
                                int k = 0;
                                for (int i = 0; i < ncoord; i++) if (distj[i] < minh) ind0[k++] = i;
                                int[] ind = new int[k];
                                System.arraycopy(ind0, 0, ind, 0, k);

                                // increase weight for found points:
                                for (int i = 0; i < ind.length; i++) meansa[ind[i]] += 1;

                                // calculate new seed as mean of the found points:
                                double[] snew0 = s;
                                s = new double[dim];
                                for (int i = 0; i < ind.length; i++) 
                                        for (int j = 0; j < dim; j++) s[j] += ncoordm[ind[i]][j];
                                for (int i = 0; i < dim; i++) 
                                        s[i] /= ind.length;

                                // mark all visited points as processed:
                                for (int i = 0; i < ind.length; i++) {
                                        remUnit[ind[i]] = true;
                                }

                                // calculate the Frobenius distance between old and
                                // new seed position:
                                double frobn = 0;
                                for (int i = 0; i < dim; i++) {
                                        frobn += Math.pow(s[i]-snew0[i],2);
                                }
                                frobn = Math.sqrt(frobn);

                                // if Frobenius distance is small enough, finish:
                                if (frobn < tmin) {

                                        int thatcc = -1;
                                        // Takes the first center within radT/2, as in
                                        // meanShiftCluster.
                                        for (int i = 0; i < numClust; i++) {
                                                double dist = 0;
                                                for (int j = 0; j < dim; j++) dist += Math.pow(s[j]-meanc[i][j], 2);
                                                dist = Math.sqrt(dist);
                                                if (dist < radT/2) {
                                                        thatcc = i;
                                                        break;
                                                }
                                        }

                                        // check for merging feasibility
                                        if (thatcc >= 0) {

                                                // merge
                                                for (int i = 0; i < dim; i++) meanc[thatcc][i] = 0.5*(s[i]+meanc[thatcc][i]);
                                                for (int i = 0; i < ncoord; i++) meansc[thatcc][i] += meansa[i];

                                        }

                                        else {

                                                // create new cluster
                                                meanc[numClust++] = s;

                                                int[][] mealt = new int[numClust][];
                                                System.arraycopy(meansc, 0, mealt, 0, numClust-1);
                                                mealt[numClust-1] = meansa;
                                                meansc = mealt;

                                        }

                                        meani = 1;

                                }

                        }

                        // update number of seed candidates:
                        clusterit = 0;
                        for (int i = 0; i < remUnit.length; i++) if (!remUnit[i]) remind[clusterit++] = i;
                        int[] remindcopy = new int[clusterit];
                        System.arraycopy(remind, 0, remindcopy, 0, clusterit);
                        remind = remindcopy;

                }

                // Votes decide the final cluster of every row, with ties going to the lower
                // cluster index.
                int maxv[] = new int [ncoord];
                int[] assig = new int [ncoord];
                for (int i = 0; i < ncoord; i++) {
                        for (int j = 0; j < numClust; j++) {
                                if (meansc[j][i] > maxv[i]) {
                                        maxv[i] = meansc[j][i];
                                        assig[i] = j;
                                }
                        }
                }

                int[][] indsm = new int[numClust][];

                for (int i = 0; i < numClust; i++) {
                        int[] indarr = new int[ncoord];
                        int k = 0;
                        for (int j = 0; j < ncoord; j++) if (assig[j] == i) indarr[k++] = j;
                        indsm[i] = new int[k];
                        System.arraycopy(indarr, 0, indsm[i], 0, k);
                }

                double[][] meanc2 = new double[numClust][];
                System.arraycopy(meanc, 0, meanc2, 0, numClust);

                Object retObjs[] = new Object[3];

                retObjs[0] = meanc2;
                retObjs[1] = assig;
                retObjs[2] = indsm;

                // Returns {centers, cluster per row, row indices per cluster}, as meanShiftCluster
                // does.
                return retObjs;

	}

}
