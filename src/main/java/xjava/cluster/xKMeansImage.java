/*
 * Clusters the pixels of gray level or RGB images, or the voxels of volumes, with K-means and
 * writes the cluster labels as a colour image or volume. main parses the options and calls one of
 * three drivers by mode: kmeanRGBfiles handles each file on its own through kmeanImage, while
 * kmeanMultiFiles and kmean3Dvols split every input into scalar channels and cluster all channels
 * together through kmeanImages. Both clustering methods build one coordinate row per pixel, run
 * xBenchmarkedKMeans, order the clusters by a mean over the first channel and colourize the
 * resulting label map. The methods share no state; each call reads, clusters and writes on its
 * own.
 */
package xjava.cluster;

import java.awt.Color;
import java.io.File;
import java.util.Calendar;
import java.util.Random;

import xjava.display.xDisplay;
import xjava.file.xImageVolIO;
import xjava.printf.xFormat;
import xjava.printf.xParam;
import xjava.utilities.xArgs;
import xjava.utilities.xList;
import xjava.utilities.xRandomRGB;
import xjava.utilities.xSort;
import xjava.utilities.xTimer;

/**
 * This program provides K-means clustering on gray level or RGB images.<br>
 * This function calls the <b>xjava.cluster</b> package.<br>
 * If you apply K-means on a large image you must be aware that there must be enough memory available
 * (see memory consumption in <b>xjava.cluster</b> package).
 */

public class xKMeansImage {

	private static final boolean DEBUG = false;

	/**
	 * Reads the options into local settings and runs the clustering mode chosen by -a; 0 clusters
	 * each image alone, 1 clusters a stack of aligned images, 2 clusters volumes, and any other
	 * value only prints an error.
	 */
	public static void main(String[] args) {
		String[] fileNames    = null;
		String outImageName   = null;
		String preamble       = "x"; // used for output file naming
		int clusters          = 2;
		long seed             = 0;
		int maxIter           = 500;
		int mode              = 0;
		int maskVal           = Integer.MIN_VALUE;
		boolean displayImages = false;
		boolean verbose       = false;

		// parse input arguments
		if (args.length==0) {
			// An empty command line is replaced by the single argument -u, so xArgs handles it the
			// same way as that option.
			args = new String[1];
			args[0] = "-u";
		}
		Object[] params = xArgs.getArgs (args, "xjava.cluster.xKMeansImage",
				"This program provides K-means clustering on one or more gray level or RGB images and volumes.",
				new xArgs()
				.put ("-i  <inputPath>",  's', "Input image path (more than one is possible).  (Default: '" + fileNames + "')", 0 )
				.put ("-o  <outPath>",    's', "Path for output image (folder, or file name if multiple image mode is selected).  (Default: '" + outImageName + "')" )
				.put ("-p  <preamble>",   's', "Preamble for the output image name.  (Default: '" + preamble + "')" )
				.put ("-c  <cluster>",    'i', "Number of clusters required.  (Default: '" + clusters + "')" )
				.put ("-s  <seed>",       'i', "Seed for random number.  (Default: '" + seed + "')" )
				.put ("-m  <maxiter>",    'i', "Maximal number of iterations.  (Default: '" + maxIter + "')" )
				.put ("-a  <mode>",       'i', "Clustering mode: \n"
					                        +"0: cluster each image separately\n"
					                        +" 1: all images of the set are supposed to be images of the same location, "
					                        +    "so they hold information for one single clustering process\n"
					                        +" 2: 3D volumes where clustering is performed\n"
					                        +"  (Default: '" + mode + "')" )
				.put ("-k  <value>",      'i', "Image value for masking out \nall regions that should not be considered.  (Default: '" + maskVal + "')" )
				.put ("-d",               'b', "Display images?  (Default: '" + displayImages + "')" )
				.put ("-v",               'b', "Verbose?  (Default: '" + verbose + "')" )
		);
		// params holds one slot per option in the order the options were put, and a null slot
		// means the option was absent; each t++ steps to the next slot and t-1 reads the slot just
		// tested.
		int t=0;
		if (params[t++] != null) {
			fileNames = (String[])params[t-1];
			for (int i=0; i<fileNames.length; ++i) {
				fileNames[i] = fileNames[i].replace('\\','/');
			}
		}
		if (params[t++] != null) outImageName  = ((String)params[t-1]).replace('\\','/');
		if (params[t++] != null) preamble      = (String)params[t-1];
		if (params[t++] != null) clusters      = (Integer)params[t-1];
		if (params[t++] != null) seed          = (Integer)params[t-1];
		if (params[t++] != null) maxIter       = (Integer)params[t-1];
		if (params[t++] != null) mode          = (Integer)params[t-1];
		if (params[t++] != null) maskVal       = (Integer)params[t-1];
		// The flags only flip their default, so with both defaults false, passing -d or -v turns
		// display or verbose output on.
		if (params[t++] != null) displayImages = !displayImages;
		if (params[t++] != null) verbose       = !verbose;

		if (verbose) {
			System.out.println("File paths for clustering:");
			System.out.println("--------------------------");
			for (int i=0; i<fileNames.length; ++i) System.out.println(i + ": " + fileNames[i]);
			System.out.println();
		}

		// input images can be gray level or RGB images
		String[] imageFiles = xList.listFiles(fileNames, new xImageFileFilterKMeansImage(), false);

		// Start time for the total processing time printed at the end of main.
		long usedTime = System.currentTimeMillis();
		if (verbose) System.out.println("Start at " + Calendar.getInstance().getTime());

		if (mode==0) {
			// single K-means clustering on each image of the list
			if (verbose) System.out.println("cluster each image separately...");
			kmeanRGBfiles (imageFiles, outImageName,
				preamble,
				clusters, maxIter, maskVal, seed,
				verbose, displayImages);
		} else if (mode==1) {
			// single K-means clustering of a set of different kind of images, using all images as information for the clustering
			if (verbose) {
				System.out.println("all images of the set are supposed to be images of the same location, ");
				System.out.println("so they hold information for one single clustering process...");
			}
			kmeanMultiFiles (imageFiles, outImageName,
				preamble,
				clusters, maxIter, maskVal, seed,
				verbose, displayImages);
		} else if (mode==2) {
			// 3D volume clustering on the given input paths
			if (verbose) {
				System.out.println("3D volumes where clustering is performed...");
			}
			// Volumes are read straight from the given paths, without the image file filter
			// applied to the other modes.
			kmean3Dvols (fileNames, outImageName,
				preamble,
				clusters, maxIter, maskVal, seed,
				verbose, displayImages);
		} else {
			System.out.println("******** error xKMeansImage: wrong clustering mode " + mode + " ********");
		}
		if (verbose) System.out.println("total processing time: " + xTimer.calcDHMS(System.currentTimeMillis()-usedTime));
	}

	/**
	 * Clusters each file by itself: reads it, runs kmeanImage with RGB handling when it has 3
	 * bands, and writes the colour label image; a file whose clustering returns null is reported
	 * and skipped while the loop goes on.
	 */
	public static void kmeanRGBfiles (
		String[] fileNames, String outImageName,
		String preamble,
		int clusters, int maxIter, int maskVal, long seed,
		boolean verbose,
		boolean displayImages) {

		for (int fileIdx=0; fileIdx<fileNames.length; ++fileIdx) {

			fileNames[fileIdx] = fileNames[fileIdx].replace('\\','/');

			if (verbose) System.out.println("read image " + fileNames[fileIdx]);
			// head[0] holds the pixel ints, head[1] the width and height, head[2] the bit depth
			// and band count.
			int[][] head = xImageVolIO.readIma(fileNames[fileIdx]);
			int[] pixels = head[0];
			int mx = head[1][0], my = head[1][1];
			int numBits = head[2][0], numBands = head[2][1];
			if (verbose) {
				System.out.println("mx, my: " + "(" + mx + ", " + my + ")");
				System.out.println("numBits, numBands: " + "(" + numBits + ", " + numBands + ")");
			}
			// Asks for a collection before clustering, because kmeanImage allocates one coordinate
			// row per pixel.
			System.gc();

			if (displayImages) {
				if (numBands==3) {
					xDisplay.DispRgbIma (mx, my, pixels, "original image", true);
				} else {
					xDisplay.DispIma (mx, my, pixels, "original image", true, 2);
				}
			}

			// cluster
			System.out.println("K-means clustering start...");
			int[] clustered = kmeanImage (pixels, numBands==3, clusters, maxIter, maskVal, seed, verbose);
			System.out.println("...K-means clustering end");
			if (clustered==null) {
				System.out.println("******** Error xKMeansImage: clustering failed!!!  Try to increase memory. ********");
				continue;
			}
			if (displayImages) xDisplay.DispRgbIma (mx, my, clustered, "clustered image", true);

			if (outImageName != null) {
				String oImageName;
				String fName = fileNames[fileIdx];
				// Keeps only the part after the last '/', so "data/img/a.png" becomes "a.png".
				if (fileNames[fileIdx].indexOf('/') >= 0) fName = fileNames[fileIdx].substring(fileNames[fileIdx].lastIndexOf('/')+1);
				oImageName = outImageName + "/" + preamble + fName;
				// With outImageName "out" as a folder and preamble "x" the result is "out/xa.png";
				// if "out" is not a folder it is used as the file name itself, so every input file
				// writes to that same path.
				if (!new File(outImageName).isDirectory()) oImageName = outImageName;
				if (verbose) System.out.println("write image to " + oImageName);
				xImageVolIO.writeRgbIma (oImageName, clustered, mx, my);
			}
		}
	}

	/**
	 * Treats all files as aligned views of one scene: each becomes one or three scalar channels,
	 * every pixel becomes a vector over all channels, and a single clustering yields one label
	 * image named after the first input file.
	 */
	public static void kmeanMultiFiles (
		String[] fileNames, String outImageName,
		String preamble,
		int clusters, int maxIter, int maskVal, long seed,
		boolean verbose,
		boolean displayImages) {

		// read original images
		int[][] imageScalars = new int[3*fileNames.length][];
		int nImages = 0;
		int mx = 0, my = 0;
		for (int fileIdx=0; fileIdx<fileNames.length; ++fileIdx) {
			fileNames[fileIdx] = fileNames[fileIdx].replace('\\','/');

			if (verbose) System.out.println("read image " + fileNames[fileIdx]);
			int[][] head = xImageVolIO.readIma(fileNames[fileIdx]);
			imageScalars[nImages] = head[0];
			int currentMx = head[1][0], currentMy = head[1][1];
			// mx and my start at 0, so the first image sets the size and every later image must
			// match it; on a mismatch the method returns before any clustering.
			if (!(((mx<=0) || (currentMx==mx)) && ((my<=0) || (currentMy==my)))) {
				System.out.println("Error xKMeansImage: images don't have equivalent dimensions!!!");
				return;
			} else {
				mx = currentMx;
				my = currentMy;
			}
			int numBits = head[2][0], numBands = head[2][1];
			if (verbose) {
				System.out.println("mx, my: " + "(" + mx + ", " + my + ")");
				System.out.println("numBits, numBands: " + "(" + numBits + ", " + numBands + ")");
			}
			// images with several bands (RGB), are not processed yet! therefore they are split into red, green and blue channel
			if (numBands==1) {
				++nImages;
			} else if (numBands==3) {
				// The packed RGB array stays in slot nImages until the loop has read it, which is
				// why red is written there last; for 0x00FF8000 Color yields red 255, green 128
				// and blue 0.
				imageScalars[nImages+1] = new int[imageScalars[nImages].length];
				imageScalars[nImages+2] = new int[imageScalars[nImages].length];
				for (int i=0; i<imageScalars[nImages].length; ++i) {
					Color color = new Color(imageScalars[nImages][i]);
					imageScalars[nImages+2][i] = color.getBlue();
					imageScalars[nImages+1][i] = color.getGreen();
					imageScalars[nImages+0][i] = color.getRed();
				}
				nImages += 3;
			}
		}
		// remove the space that is not needed
		int[][] images = new int[nImages][];
		// Trims the slot array to the nImages channels actually filled.
		System.arraycopy(imageScalars, 0, images, 0, nImages);
		imageScalars = images;
		System.gc();

		if (displayImages) {
			xDisplay.DispVol (mx, my, 1024, 1024, 2, imageScalars, "original volume", true, 2);
		}

		// cluster
		System.out.println("K-means clustering start...");
		int[] clustered = kmeanImages (imageScalars, clusters, maxIter, maskVal, seed, verbose);
		System.out.println("...K-means clustering end");
		if (clustered==null) {
			System.out.println("******** Error xKMeansImage: clustering failed!!!  Try to increase memory. ********");
		}
		if (displayImages) xDisplay.DispRgbIma (mx, my, clustered, "clustered image", true);

		if (outImageName != null) {
			String oImageName = outImageName.replace('\\','/');
			if (new File(oImageName).isDirectory()) {
				String fName = fileNames[0].replace('\\','/');
				if (fName.indexOf('/') >= 0) fName = fName.substring(fName.lastIndexOf('/')+1);
				oImageName = oImageName + "/" + preamble + fName;
			}
			while (oImageName.indexOf("//") >= 0) oImageName = oImageName.substring(0,oImageName.indexOf("//")) + oImageName.substring(oImageName.indexOf("//")+1);
			if (verbose) System.out.println("write image to " + oImageName);
			xImageVolIO.writeRgbIma (oImageName, clustered, mx, my);
		}
	}

	/**
	 * Same flow as kmeanMultiFiles for volumes: every volume must have the same width, height and
	 * depth, RGB volumes are split into three channels, and all voxels are clustered together and
	 * written as one RGB volume.
	 */
	public static void kmean3Dvols (
		String[] fileNames, String outImageName,
		String preamble,
		int clusters, int maxIter, int maskVal, long seed,
		boolean verbose,
		boolean displayImages) {

		// read original images
		int[][] imageScalars = new int[3*fileNames.length][];
		int nImages = 0;
		int mx = 0, my = 0, mz = 0;
		for (int fileIdx=0; fileIdx<fileNames.length; ++fileIdx) {
			// read images
			Object[] csiVol         = xImageVolIO.readVol(fileNames[fileIdx], 'i', false);
			int currentMx           = (Integer)csiVol[0];
			int currentMy           = (Integer)csiVol[1];
			int currentMz           = (Integer)csiVol[2];
			if (!(((mx<=0) || (currentMx==mx)) && ((my<=0) || (currentMy==my)) && ((mz<=0) || (currentMz==mz)))) {
				System.out.println("Error xKMeansImage: volumes don't have equivalent dimensions!!!");
				return;
			} else {
				mx = currentMx;
				my = currentMy;
				mz = currentMz;
			}
			imageScalars[nImages] = (int[])csiVol[3];
			// 8 bits and 1 band are only initial values, since both branches below replace them
			// from the descriptor.
			int numBits        = 8;
			int numBands       = 1;
			// A descriptor of 12 or more entries keeps bits and bands at indexes 10 and 11, a
			// shorter one at 7 and 8.
			if (csiVol.length>=12) {
				numBits        = (Integer)csiVol[10];
				numBands       = (Integer)csiVol[11];
			} else {
				numBits        = (Integer)csiVol[7];
				numBands       = (Integer)csiVol[8];
			}
			if (verbose) {
				System.out.println("Image volume: " + fileNames[fileIdx]);
				System.out.println("mx, my, mz: " + "(" + mx + ", " + my + ", " + mz + ")");
				System.out.println("numBits, numBands: " + "(" + numBits + ", " + numBands + ")");
			}
			// images with several bands (RGB), are not processed yet! therefore they are split into red, green and blue channel
			if (numBands==1) {
				++nImages;
			} else if (numBands==3) {
				imageScalars[nImages+1] = new int[imageScalars[nImages].length];
				imageScalars[nImages+2] = new int[imageScalars[nImages].length];
				for (int i=0; i<imageScalars[nImages].length; ++i) {
					Color color = new Color(imageScalars[nImages][i]);
					imageScalars[nImages+2][i] = color.getBlue();
					imageScalars[nImages+1][i] = color.getGreen();
					imageScalars[nImages+0][i] = color.getRed();
				}
				nImages += 3;
			}
		}
		// remove the space that is not needed
		int[][] images = new int[nImages][];
		System.arraycopy(imageScalars, 0, images, 0, nImages);
		imageScalars = images;
		System.gc();

		if (displayImages) {
			for (int i=0; i<imageScalars.length; ++i) {
				xDisplay.DispVol (mx, my, mz, 1024, 1024, 2, imageScalars[i], "original volume " + i, true, 2);
			}
		}

		// cluster
		System.out.println("K-means clustering start...");
		int[] clustered = kmeanImages (imageScalars, clusters, maxIter, maskVal, seed, verbose);
		System.out.println("...K-means clustering end");
		if (clustered==null) {
			System.out.println("******** Error xKMeansImage: clustering failed!!!  Try to increase memory. ********");
		}
		if (displayImages) xDisplay.DispRgbVol (mx, my, mz, 1024, 1024, 2, clustered, "original volume", true);

		if (outImageName != null) {
			if (verbose) System.out.println("write image to " + outImageName);
			// The folder or name handling is left to writeVolRGB, which gets the preamble and the
			// three dimensions.
			xImageVolIO.writeVolRGB (outImageName, preamble, clustered, new int[]{mx, my, mz}, null);
		}
	}

	/**
	 * Clusters the pixels of one image, using the intensity as a one-dimensional point or red,
	 * green and blue as a three-dimensional point; returns colour pixels with one colour per
	 * cluster, or null when no clusters come back.
	 */
	public static int[] kmeanImage (int[] pixels, boolean isRgbIma, int clusters, int maxIter, int maskVal, long seed, boolean verbose) {
		double[][] coordinates = new double[pixels.length][];
		if (!isRgbIma) {
			for (int i=0; i<pixels.length; ++i) {
				// A pixel equal to maskVal keeps a null coordinate row, leaving it out of the
				// clustering; with the default Integer.MIN_VALUE in practice nothing is masked.
				if (pixels[i]==maskVal) {
					// don't consider this pixel intensity
				} else {
					coordinates[i] = new double[]{pixels[i]};
				}
			}
		} else {
			for (int i=0; i<pixels.length; ++i) {
				Color color = new Color(pixels[i]);
				if (pixels[i]==maskVal) {
					// don't consider this pixel intensity
				} else {
					coordinates[i] = new double[]{color.getRed(), color.getGreen(), color.getBlue()};
				}
			}
		}
		// The clusterer takes the coordinate rows, the number of clusters, the iteration limit and
		// the seed; run must come before getClusters, whose null result is passed back to the
		// caller as a failure.
		KMeans kmeans = new xBenchmarkedKMeans(coordinates, clusters, maxIter, seed);
		if (kmeans != null) {
			System.gc();
			kmeans.run();
		}
		Cluster[] cluster = kmeans.getClusters();
		if (cluster==null) return null;

		// the former clusters are sorted and replaced according to the mean values of the intensity
		double[] intensityMeans = new double[cluster.length];
		for (int i=0; i<intensityMeans.length; ++i) {
			int[] members        = cluster[i].getMemberIndexes();
			double intensitySum  = 0;
			for (int m=0; m<members.length; ++m) {
				// Sums the raw pixel ints, so for colour images the packed RGB values are
				// averaged; members with values 10, 20 and 30 give a mean of 20.
				intensitySum += pixels[members[m]];
			}
			intensityMeans[i] = intensitySum / members.length;
		}
		// cluster2 takes the clusters in the order of the index array xSort.sort gives for the
		// means, so label c names the c-th cluster of that order and the labelling does not depend
		// on the order the clusterer returned.
		int[] sortIdx        = xSort.sort(intensityMeans);
		Cluster[] cluster2   = new Cluster[cluster.length];
		for (int i=0; i<cluster.length; ++i) {
			cluster2[i] = cluster[sortIdx[i]];
		}
		cluster = cluster2;

		// the indexes of the cluster members are stored, in order to have access to them later
		int[] result = new int[pixels.length];
		for (int c=0; c<cluster.length; ++c) {
			int[] memberIndexes = cluster[c].getMemberIndexes();
			double[] center = cluster[c].getCenter();
			if (verbose) {
				System.out.print("cluster No.: " + c + "    center: ");
				String output = "";
				for (int p=0; p<center.length; ++p) output = output + xFormat.sprintf("%8.4f  ", new xParam().put(center[p]));
				System.out.println(output + "    # pixels: " + memberIndexes.length);
			}
			for (int p=0; p<memberIndexes.length; ++p) {
				result[memberIndexes[p]] = c;
			}
		}
		// Turns the label map into colour pixels through xRandomRGB, passing the cluster count and
		// the same seed.
		int[] colorizedLabels = xRandomRGB.colorizeLabels (result, cluster.length, seed, false, 0, 0);
		return colorizedLabels;
	}

	/**
	 * Clusters pixel vectors built from several aligned channels of equal length, one dimension
	 * per channel, and returns colour labels as kmeanImage does; all arrays in images must be as
	 * long as images[0].
	 */
	public static int[] kmeanImages (int[][] images, int clusters, int maxIter, int maskVal, long seed, boolean verbose) {
		// One row per pixel with one dimension per band; masked pixels leave a null row, as in
		// kmeanImage, so they do not take part in clustering.
		double[][] coordinates = new double[images[0].length][];
		for (int i=0; i<images[0].length; ++i) {
			// Masking looks only at the first channel; a masked value there drops the whole pixel
			// vector, whatever the other channels hold.
			if (images[0][i]==maskVal) {
				// don't consider this pixel intensity
			} else {
				// With a red, green and blue split followed by one gray image, each row has four
				// entries, such as {255, 128, 0, 40}.
				coordinates[i] = new double[images.length];
				for (int p=0; p<images.length; ++p) {
					coordinates[i][p] = images[p][i];
				}
			}
		}
		KMeans kmeans = new xBenchmarkedKMeans(coordinates, clusters, maxIter, seed);
		if (kmeans != null) {
			System.gc();
			kmeans.run();
		}
		Cluster[] cluster = kmeans.getClusters();
		if (cluster==null) return null;

		// the former clusters are sorted and replaced according to the mean values of the intensity
		double[] intensityMeans = new double[cluster.length];
		for (int i=0; i<intensityMeans.length; ++i) {
			int[] members       = cluster[i].getMemberIndexes();
			double intensitySum = 0;
			for (int m=0; m<members.length; ++m) {
				// The means that decide the cluster order come from the first channel alone, so
				// with an RGB input first the clusters are ordered by red.
				intensitySum += images[0][members[m]]; // use only the first image for sorting!!!
			}
			intensityMeans[i] = intensitySum / members.length;
		}
		int[] sortIdx        = xSort.sort(intensityMeans);
		Cluster[] cluster2   = new Cluster[cluster.length];
		for (int i=0; i<cluster.length; ++i) {
			cluster2[i] = cluster[sortIdx[i]];
		}
		cluster = cluster2;

		// the indexes of the cluster members are stored, in order to have access to them later
		int[] result = new int[images[0].length];
		for (int c=0; c<cluster.length; ++c) {
			int[] memberIndexes = cluster[c].getMemberIndexes();
			double[] center = cluster[c].getCenter();
			if (verbose) {
				System.out.print("cluster No.: " + c + "    center: ");
				String output = "";
				for (int p=0; p<center.length; ++p) output = output + xFormat.sprintf("%8.4f  ", new xParam().put(center[p]));
				System.out.println(output + "    # pixels: " + memberIndexes.length);
			}
			for (int p=0; p<memberIndexes.length; ++p) {
				result[memberIndexes[p]] = c;
			}
		}
		int[] colorizedLabels = xRandomRGB.colorizeLabels (result, cluster.length, seed, false, 0, 0);
		return colorizedLabels;
	}

	/**
	 * Builds nVectors test vectors of dimension vDim around nGen random centres, each centre
	 * coordinate drawn uniformly from 0 up to 100.
	 */
	private static double[][] generateCoordinates(int nVectors, int vDim, int nGen, long seed) throws InsufficientMemoryException {
		System.gc();
		double[][] coordinates = new double[nVectors][vDim];
		double[][] genCenter   = new double[nGen   ][vDim];
		Random random = new Random(seed);
		for (int g=0; g<nGen; ++g) {
			for (int d=0; d<vDim; ++d) {
				genCenter[g][d] = 100 * random.nextDouble();
			}
		}
		for (int v=0; v<nVectors; ++v) {
			// Each vector picks one centre at random and adds Gaussian noise with standard
			// deviation 50 to every coordinate, so a centre coordinate of 40 and a draw of 0.5
			// give 65.
			double[] genPoint = genCenter[random.nextInt(nGen)];
			double[] vector = coordinates[v];
			for (int d=0; d<vDim; ++d) {
				vector[d] = genPoint[d] + (50 * random.nextGaussian());
			}
		}
		return coordinates;
	}

}
