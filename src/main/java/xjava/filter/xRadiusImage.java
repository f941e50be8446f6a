/*
 * Builds a 2D image from a 3D volume by averaging voxel values along signed distances from a
 * straight axis fitted through a mask. The volume and mask are read, and the mask centroid of each
 * slice is computed. Slices with nearly the largest mask area are passed to xRegression3D. Its
 * fitted line gives the axis centre of every slice, and each voxel is added to a column by its
 * radial distance from that centre. Empty columns are filled from the slice diagonal, sums are
 * divided by counts, and the result is written as a dim by dimz 32-bit image.
 */
package xjava.filter;

import java.io.File;
import java.io.PrintStream;
import java.util.Calendar;

import xjava.display.xDisplay;
import xjava.file.xImageVolIO;
import xjava.utilities.xArgs;
import xjava.utilities.xRegression3D;
import xjava.utilities.xTimer;

/**
 * This program Create 2D image from 3D volume by radial averaging from a
 * cylinder defined by a mask.
 */
public class xRadiusImage {

    /** Printstream */
    static public PrintStream ps = System.out;

    /**
     * Main method.
     *
     * @params params Commandline params.
     */
    public static void main(String[] params) {
	String inputPath = null;
	String outputPath = null;
	String preamble = "x";
	String maskPath = null;
	boolean displayImages = false;
	boolean verbose = false;

	// Get options
	if (params.length == 0) {
	    params = new String[1];
	    params[0] = "-u";
	}
	Object[] args = xArgs.getArgs(params, "xjava.filter.xRadiusImage", "This program Create 2D image from 3D volume by radial averaging from a cylinder defined by a mask.", new xArgs()
				      .put("-i  <inputPath>", 's', "Input image.  (Default: '" + inputPath + "')")
				      .put("-o  <outPath>", 's', "Path for output image.  (Default: '" + outputPath + "')")
				      .put("-p  <preamble>", 's', "Preamble for the output image name.  (Default: '" + preamble + "')")
				      .put("-m  <maskPath>", 's', "Path for mask image (folder, or file name if multiple image mode is selected): if a mask image is defined, the thresholding is applied to the masked regions only.  (Default: '" + maskPath + "')")
				      .put("-d", 'b', "Display images?  (Default: '" + displayImages + "')")
				      .put("-v", 'b', "Verbose?  (Default: '" + verbose + "')"));
	// xArgs returns one entry per option in the order they were put, so index walks them in that
	// order. Each boolean option flips its default through XOR, so false becomes true.
	int index = 0;
	if (args[index++] != null)
	    inputPath = (String) args[index - 1];
	if (args[index++] != null)
	    outputPath = (String) args[index - 1];
	if (args[index++] != null)
	    preamble = (String) args[index - 1];
	if (args[index++] != null)
	    maskPath = ((String) args[index - 1]).replace('\\', '/');
	if (args[index++] != null)
	    displayImages = true ^ displayImages;
	if (args[index++] != null)
	    verbose = true ^ verbose;

	// output call
	if (verbose) {
	    String callLine = "java xjava.filter.xRadiusImage";
	    for (int i = 0; i < params.length; i++)
		callLine += " " + params[i];
	    ps.println("Call: "+callLine);
	}

	// output params
	if (verbose) {
	    ps.println("Path to input image:   "+inputPath);
	    ps.println("Path to mask image:    "+maskPath);
	    ps.println("Path for output image: "+outputPath);
	    ps.println("Preamble:              "+preamble);
	    ps.println("Display images:        "+displayImages);
	    ps.println("Verbose:               "+verbose);
	}

	// start time
	long startTime = System.currentTimeMillis();

	// output time
	if (verbose)
	    ps.println("Start at " + Calendar.getInstance().getTime());

	// get image volume
	if (verbose) {
	    ps.println();
	    ps.println("get image volume...");
	}
	// read image file
	if (verbose)
	    ps.println("read image volume");
	// readVolX returns the voxel array (int[] or float[]) at 0, the x/y/z sizes at 1, the bit and
	// band counts at 2, and the voxel spacing or null at 3.
	Object imageVol[] = xImageVolIO.readVolX(inputPath);
	Object maskData = null;
	float data[] = null;
	// Int volumes are copied into a float array, so the averaging below reads a single element
	// type.
	if (imageVol[0] instanceof int[]) {
	    int idata[] = (int[]) imageVol[0];
	    data = new float[idata.length];
	    for (int i = 0; i < idata.length; i++)
		data[i] = idata[i];
	}
	else if (imageVol[0] instanceof float[])
	    data = (float[]) imageVol[0];
	int dimx = ((int[]) imageVol[1])[0];
	int dimy = ((int[]) imageVol[1])[1];
	int dimz = ((int[]) imageVol[1])[2];
	int numBits  = ((int[]) imageVol[2])[0];
	int numBands = ((int[]) imageVol[2])[1];
	// Spacing defaults to 1 when the file stores none; here it is only printed.
	double dx = 1;
	double dy = 1;
	double dz = 1;
	if (imageVol[3] != null) {
	    dx = ((double[]) imageVol[3])[0];
	    dy = ((double[]) imageVol[3])[1];
	    dz = ((double[]) imageVol[3])[2];
	}
	// output info
	if (verbose) {
	    if (imageVol[0] instanceof int[])
		ps.println("Image volume int " + dimx + " x " + dimy + " x " + dimz);
	    else if (imageVol[0] instanceof float[])
		ps.println("Image volume float " + dimx + " x " + dimy + " x " + dimz);
	    ps.println("dxyz: ("+dx+", "+dy+", "+dz+")");
	    ps.println("numBits, numBands: ("+numBits+", "+numBands+")");
	}

	// display image data
	if (displayImages)
	    xDisplay.DispVol(dimx, dimy, 1024, 1024, 2, data, "original volume", false, 2);

	// get mask image
	boolean maskData2[] = null;
	if (maskPath != null) {
	    // read mask
	    if (verbose)
		ps.println("read image mask "+maskPath);
	    // readMskVol returns the sizes as Integer objects at 0 to 2 and the mask as a boolean
	    // array at 3, indexed like the volume as x + y*dimx + z*dimx*dimy.
	    Object maskVol[] = xImageVolIO.readMskVol(maskPath, 128, Integer.MAX_VALUE);
	    int dimxx = ((Integer)maskVol[0]).intValue();
	    int dimyy = ((Integer)maskVol[1]).intValue();
	    int dimzz = ((Integer)maskVol[2]).intValue();
	    maskData2 = (boolean[])maskVol[3];
	    // compare mask and data dimensions
	    if (dimxx != dimx || dimyy != dimy || dimzz != dimz) {
		ps.println("******** mask size (" + dimxx + ", " + dimyy + ", " + dimzz + ") does not match image size (" + dimx + ", " + dimy + ", " + dimz + ") ********");
		// A size mismatch ends the program before any axis or output is computed.
		return;
	    }
	    if (displayImages)
		xDisplay.DispVol(dimx, dimy, 1024, 1024, 2, maskData2, "original mask", false, 2);
	}

	// create cylinder axis
	if (verbose)
	    ps.println("create cylinder axis from image mask volume...");
	// Per-slice centroids are packed at index anz, which advances only for slices that contain
	// mask voxels, and thresz keeps each one's real z. For example, mask voxels at (2,3) and (4,5)
	// in slice 7 give centroid (3,4) with z 7.
	double thresx[] = new double[dimz];
	double thresy[] = new double[dimz];
	double thresz[] = new double[dimz];
	int threnum [] = new int[dimz];
	int maxthrenum = 0;
	int anz = 0;
	for (int z = 0; z < dimz; z++) {
	    thresx[anz] = 0;
	    thresy[anz] = 0;
	    threnum[anz] = 0;
	    for(int y1 = 0; y1 < dimy; y1++) {
		for(int x1 = 0; x1 < dimx; x1++) {
		    if (maskData2[x1+y1*dimx+z*dimx*dimy] ) {
			thresx[anz] += x1;
			thresy[anz] += y1;
			threnum[anz]++;
		    }
		}
	    }
	    if (threnum[anz] > 0) {
		thresx[anz] /= threnum[anz];
		thresy[anz] /= threnum[anz];
		thresz[anz] = z;
		if (threnum[anz] > maxthrenum)
		    maxthrenum = threnum[anz];
		anz++;
	    }
	}
	// Only slices whose mask count reaches 90 percent of the largest are kept, in two passes:
	// count them, then copy them. With a maximum of 1000, a slice with 899 voxels is dropped.
	int goodz = 0;
	for (int i = 0; i < anz; i++) {
	    if ( threnum[i] >= maxthrenum * 0.9)
		goodz++;
	}
	double threchx[] = new double[goodz];
	double threchy[] = new double[goodz];
	double threchz[] = new double[goodz];
	int threchnum [] = new int[goodz];
	int j = 0;
	for (int i = 0; i < anz; i++)
	    if ( threnum[i] >= maxthrenum * 0.9) {
		threchx[j] = thresx[i];
		threchy[j] = thresy[i];
		threchz[j] = thresz[i];
		threchnum[j] = threnum[i];
		j++;
	    }

	// calculate regression line
	double thredatx[] = threchx;
	double thredaty[] = threchy;
	double thredatz[] = threchz;
	int thredatnum [] = threchnum;
	if (verbose)
	    ps.println("calculate regression line...");
	xRegression3D reg3d = new xRegression3D(thredatx, thredaty, thredatz);
	// The endpoints of the fitted line at z = 0 and z = dimz-1 are computed only for the verbose
	// message. Each slice's centre lies at mittelx + regresskoeffxz*(z - mittelz), and likewise
	// for y.
	double vxmin = reg3d.mittelx - reg3d.regresskoeffxz*reg3d.mittelz;
	double vymin = reg3d.mittely - reg3d.regresskoeffyz*reg3d.mittelz;
	double vzmin = 0;
	double vxmax = reg3d.mittelx + reg3d.regresskoeffxz*(dimz - 1 - reg3d.mittelz);
	double vymax = reg3d.mittely + reg3d.regresskoeffyz*(dimz - 1 - reg3d.mittelz);
	double vzmax = dimz-1;
	if (verbose)
	    ps.println("regression line from ("+Math.round(100*vxmin)/100.+", "+Math.round(100*vymin)/100.+", "+Math.round(100*vzmin)/100.+") to ("+Math.round(100*vxmax)/100.+", "+Math.round(100*vymax)/100.+", "+Math.round(100*vzmax)/100.+")");

	// calculate image
	int dim = dimx;
	// The output width is the larger in-plane size, so distances in either direction fit the same
	// column range.
	if (dimx < dimy)
	    dim = dimy;
	double[] image = new double[dim*dimz];
	int[] imagenum  = new int[dim*dimz];
	for (int iz = 0; iz < dimz; iz++) {
	    // find circle center
	    double cx = reg3d.mittelx + reg3d.regresskoeffxz*(iz - reg3d.mittelz);
	    double cy = reg3d.mittely + reg3d.regresskoeffyz*(iz - reg3d.mittelz);
	    // calculate radial average
	    int i = 0;
	    // The counter i follows this x-fastest loop order, so i + iz*dimx*dimy addresses the same
	    // voxel as x + y*dimx in slice iz.
	    for (int y = 0; y < dimy; y++) {
		for (int x = 0; x < dimx; x++) {
		    // find position into result image
		    double radius = Math.sqrt((x-cx)*(x-cx) + (y-cy)*(y-cy));
		    // The column is the mean of cx and cy plus the radius for pixels at or right of the
		    // centre, and minus it for pixels left of it. With cx = cy = 50, pixel (53,54) has
		    // radius 5 and goes to column 55, while (47,46) goes to column 45. Columns outside
		    // 0..dim-1 are skipped.
		    int ix = 0;
		    if (x >= cx)
			ix = (int)Math.round((cx+cy)/2 + radius);
		    else
			ix = (int)Math.round((cx+cy)/2 - radius);
		    // copy into result image
		    if (0 <= ix && ix < dim) {
			// Values are only summed here, and imagenum counts the contributions; the division
			// comes after gap filling.
			image[ix+iz*dim] += data[i+iz*dimx*dimy];
			imagenum[ix+iz*dim]++;
		    }
		    i++;
		}
	    }
	}
	// close gaps
	for (int iz = 0; iz < dimz; iz++) {
	    // find circle center
	    double cx = reg3d.mittelx + reg3d.regresskoeffxz*(iz - reg3d.mittelz);
	    double cy = reg3d.mittely + reg3d.regresskoeffyz*(iz - reg3d.mittelz);
	    // fill empty positions from the diagonal of the slice
	    for (int x = 0; x < dim; x++) {
		if (imagenum[x+iz*dim] == 0) {
		    int ix = 0;
		    if (x >= Math.round((cx+cy)/2))
			ix = (int)Math.round((cx+cy)/2 + Math.sqrt(Math.pow(x-(cx+cy)/2,2)/2));
		    else
			ix = (int)Math.round((cx+cy)/2 - Math.sqrt(Math.pow(x-(cx+cy)/2,2)/2));
		    // The diagonal voxel must lie inside both x and y sizes. Otherwise the column stays at
		    // count 0, and the later division gives NaN, since the arithmetic is floating point.
		    if (0 <= ix && ix < dimx && ix < dimy) {
			image[x+iz*dim] = data[ix+ix*dimx+iz*dimx*dimy];
			imagenum[x+iz*dim] = 1;
		    }
		}
	    }
	}
	// per-pixel average
	for (int i = 0; i < image.length; i++)
	    image[i] /= imagenum[i];

	// write result
	if (outputPath != null && image != null) {
	    // build output path
	    String outPath = outputPath.replace('\\', '/');
	    // When the output path is a directory, the file is named after the last segment of the
	    // input path plus ".tif". For example, input "/data/vol/" and output "/out/" give
	    // "/out//vol.tif", which the loop below collapses to "/out/vol.tif".
	    if (new File(outPath).isDirectory()) {
		// extract output file name
		String fileName = inputPath.replace('\\', '/');
		while (fileName.endsWith("/"))
		    fileName = fileName.substring(0, fileName.length()-1);
		if (fileName.indexOf('/') >= 0)
		    fileName = fileName.substring(fileName.lastIndexOf('/')+1);
		//append image name
		outPath = outPath.replace('\\', '/');
		outPath = outPath+"/"+fileName+".tif";
		// The loop removes one slash from each double slash until none remains.
		while (outPath.indexOf("//") >= 0)
		    outPath = outPath.substring(0, outPath.indexOf("//")) + outPath.substring(outPath.indexOf("//")+1);
	    }
	    if (verbose)
		ps.println("write radially averaged image to "+outPath);
	    // The image is stored row by row, with dim columns for each of the dimz slices.
	    xImageVolIO.writeIma32(outPath, image, dim, dimz);
	}

	// display result
	if (displayImages && image != null)
	    xDisplay.DispIma(dim, dimz, image, "Radially averaged image", true, 2);

	// end time
	if (verbose)
	    ps.println("total processing time: " + xTimer.calcDHMS((System.currentTimeMillis() - startTime)));
    }

}
