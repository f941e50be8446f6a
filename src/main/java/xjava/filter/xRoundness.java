/*
 * Assigns one value to every connected foreground region of a binary 2D image or 3D volume: its
 * roundness, its cell count or its estimated diameter. main reads an image file or a volume
 * directory, reduces 3-band int data to gray and thresholds it into a boolean mask. It then
 * optionally removes small objects and fills small holes, passes the mask to roundness and writes
 * or displays the float result. The short roundness overloads forward to two workers, one for a
 * flat array indexed x + y*w + z*w*h and one for an array of w*h slices. Each worker scans for a
 * true seed, grows its region, finds the boundary, centre and largest centre distance, and writes
 * one value into all of the region's cells. It then clears those cells in the input mask, so a
 * region is never seeded twice. Progress text reaches a listener object through reflection on a
 * printStatus(String) method.
 */
package xjava.filter;

import java.awt.Color;
import java.io.File;
import java.util.Calendar;

import xjava.display.xDisplay;
import xjava.file.xFile;
import xjava.file.xImageVolIO;
import xjava.morph.xMorphOps;
import xjava.region.xnRegGrow2D;
import xjava.region.xnn6RegGrow3D;
import xjava.region.xnn7RegGrow3D;
import xjava.utilities.xArgs;
import xjava.utilities.xTimer;

/**
* <p>Calculates roundness images from segmented 2D images or 3D image volumes. The <i>roundness</i> (rnd) within a connected region is the ratio of the
* <i>size</i> (pixel or voxel count) and the power of the largest <i>diameter</i> (dia) of that region. This is in 2D and in 3D<br><br>
* 2D:<br>
* rnd = 4 * size / (PI * dia^2)<br><br>
* 3D:<br>
* rnd = 6 * size / (PI * dia^3)<br><br>
* So the roundness is 1 for 2D circles or for 3D spheres.<br>
* </p>
* <p>To find the largest diameter within a connected region, the algorithm determines the center (center of mass) of the region
* and the distances from the mass center to all boundary points (2D) or to all voxels of the region (3D).
* Twice the maximum distance is taken as the searched diameter.<br>
* </p>
* <p><b>Call</b>:<br>
* <code>java xjava.filter.xRoundness [&lt;OPTIONS&gt;]</code><br>
* </p>
* <p>The following options can be used thereby:<br>
* <table border=1>
* <th colspan=2>Option
* <th>Values
* <th>Description
* <tr><td valign=top>-b, <td valign=top align=right>boolean, <td align=left>Debug mode?
* <tr><td align=right>-w  &lt;volumeNo&gt;, <td align=left>int, <td align=left>Choose volume number in debug mode
* <tr><td valign=top align=right>-i  &lt; file&gt;, <td align=left>string, <td align=left>Image file or image directory for creating a binary mask for roundness calculation. (Default: 'null')
* <tr><td valign=top align=right>-o  &lt; file&gt;, <td align=left>string, <td align=left>Directory for output. (Default: 'null')
* <tr><td valign=top align=right>-p  &lt;preamble&gt;, <td align=left>string, <td align=left>Preamble for new image(s). (Default: x)
* <tr><td align=right>-t  &lt;lthres hthres&gt;, <td align=left>double, <td align=left>Lower and upper threshold for regions. (Default: '128.0, 255.0')
* <tr><td valign=top align=right>-m  &lt;minObj&gt;, <td align=left>int, <td align=left>Remove connected objects that have fewer than 'minObj' pixels. (Default: '0')
* <tr><td valign=top align=right>-h  &lt;minHol&gt;, <td align=left>int, <td align=left>Remove connected holes that have fewer than 'minHol' pixels. (Default: '0')
* <tr><td align=right>-c  &lt;what&gt;, <td align=left>int, <td align=left>Calculate from image regions: 0: roundness, 1: size, 2: diameter. (Default: '0')
* <tr><td valign=top align=right>-d, <td align=left>boolean, <td align=left>Display images? (Default: 'false')
* <tr><td align=right>-v   [&lt;verbose&gt;], <td valign=top align=left>int, <td align=left>Verbose (0: no log, 1: short log, 2: extensive log)?. (Default: '0')
* </table>
* <!-- Options-Table -->
* </p>
*/
@SuppressWarnings("unused")
public class xRoundness {

/**
 * <p>The program's main method.</p>
 * @param cmdArgs String[] The list of command-line arguments.
 */
public static void main(String[] cmdArgs) {

	// Stored negated so that adding the current time at the end yields the elapsed milliseconds,
	// e.g. -1000 + 4500 = 3500.
	long startTime = -System.currentTimeMillis();

	// define the program's command-line arguments

	String
		inputPath = null,
		outputPath = null,
		preamble = "x";

	double
		lowThres = 128.0,
		highThres = 255.0;
	// Feeds only the default shown in the -t help text; parsed values go to lowThres and
	// highThres.
	double[] thresholds = new double[] { lowThres, highThres };

	int
		minObj = 0,
		minHol = 0,
		what = 0;

	boolean
		display = false;

	int verbose = 0;

	// get the program's command-line arguments

	if (cmdArgs.length == 0) cmdArgs = new String[] { "-u" };

	// The returned values follow the order of the put calls below, starting at index 2, and each
	// entry is checked for null before use.
	Object[] args = xArgs.getArgs(cmdArgs,

		"xjava.filter.xRoundness",

		"Calculates roundness images from segmented 2D images or 3D image volumes.  The roundness (rnd) within a connected region is "+
		"the ratio of the size (pixel or voxel count) and the power of the largest diameter (dia) of that region.  This is in 2D and in "+
		"3D\n\n2D: rnd = 4 * size / (PI * dia^2)\n3D: rnd = 6 * size / (PI * dia^3)\n\nThus, "+
		"the roundness is 1 for 2D circles and for 3D spheres.",

		new xArgs()
			.put("-b", 'b', "Debug mode?")
			.put("-w  <volumeNo>", 'i', "Choose volume number in debug mode")
			.put("-i  < file>", 's', "Image file or image directory for creating a binary mask for roundness calculation.  (Default: '"+inputPath+"')")
			.put("-o  < file>", 's', "Directory for output.  (Default: '"+outputPath+"')")
			.put("-p  <preamble>", 's', "Preamble for new image(s).  (Default: "+preamble+")")
			.put("-t  <lthres hthres>", 'd', "Lower and upper threshold for regions.  (Default: '"+thresholds[0]+", "+thresholds[1]+"')",0)
			.put("-m  <minObj>", 'i', "Remove connected objects that have fewer than 'minObj' pixels.  (Default: '"+minObj+"')")
			.put("-h  <minHol>", 'i', "Remove connected holes that have fewer than 'minHol' pixels.  (Default: '"+minHol+"')")
			.put("-c  <what>", 'i', "Calculate from image regions: 0: roundness, 1: size, 2: diameter.  (Default: '"+what+"')")
			.put("-d", 'b', "Display images?  (Default: '"+display+"')")
			.put("-v", 'i', "Verbose (0: no log, 1: short log, 2: extensive log)?.  (Default: '"+verbose+"')",0)
	);

	// the options' values start at index 2
	int i = 1;

	// Backslashes become slashes so that the later lastIndexOf('/') also finds the file name in
	// Windows-style paths.
	i++; if (args[i] != null) inputPath = ((String)args[i]).replace('\\', '/'); // inputPath
	i++; if (args[i] != null) outputPath = ((String)args[i]).replace('\\', '/'); // outputPath
	i++; if (args[i] != null) preamble = (String)args[i]; // preamble
	// One value sets only the upper bound and keeps the lower at 128, e.g. "-t 200" gives [128,
	// 200]; two values set both bounds.
	i++; if (args[i] != null) {
			double[] a = (double[])args[i];
			if (a.length > 1) { lowThres = a[0]; highThres = a[1]; } else highThres = a[0];
		}
	i++; if (args[i] != null) minObj = (Integer)args[i]; // minObj
	i++; if (args[i] != null) minHol = (Integer)args[i]; // minHol
	i++; if (args[i] != null) what = (Integer)args[i]; // what
	// -d is a flag, so any non-null entry turns display on.
	i++; if (args[i] != null) display = !display; // display?
	// "-v" without a number arrives as an empty int[] and gives level 1, while "-v 2" gives 2.
	i++; if (args[i] != null) { // verbose?
		if (((int[])args[i]).length > 0) verbose = ((int[])args[i])[0]; else verbose = 1;
	}

	// display program call

	String cmd = "java xjava.filter.xRoundness";
	for (int a = 0; a < cmdArgs.length; a++) cmd += " "+cmdArgs[a];
	if (verbose > 0) System.out.println("Call: "+cmd);

	if (verbose > 0) System.out.println("Start at "+Calendar.getInstance().getTime());

	// find out if inputPath is an image or a volume

	File f = new File(inputPath);
	// Any path that is not a directory, including one that does not exist, is read as a single 2D
	// image; directories go to the volume branch.
	if (!f.isDirectory()) {

		// 2D

		if (verbose > 0) System.out.println("2D image");

		if (verbose > 0) System.out.println("read image");

		// result[0] holds the pixels, result[1] {w, h} and result[2] {c, n}, where n is checked
		// below as the band count.
		Object[] result = xImageVolIO.readImaX(inputPath);

		int[] image;
		float[] imaFloat;
		// At most one of image and imaFloat is non-null; with any other pixel type both stay null
		// and the threshold step leaves the mask all false.
		if (result[0] instanceof int[]) {
			image = (int[])result[0];
			imaFloat = null;
		} else if (result[0] instanceof float[]) {
			image = null;
			imaFloat = (float[])result[0];
		} else {
			image = null;
			imaFloat = null;
		}
		int w = ((int[])result[1])[0];
		int h = ((int[])result[1])[1];

		int c = ((int[])result[2])[0];
		int n = ((int[])result[2])[1];

		if (verbose > 0) {
			if (result[0] instanceof int[]) {
				System.out.println("Single int image "+w+" x "+h);
			} else if (result[0] instanceof float[]) {
				System.out.println("Single float image "+w+" x "+h);
			}
		}

		if (verbose > 0) System.out.println("convert to gray level if necessary");
		// Color(int) unpacks the red, green and blue bytes of each packed value, which are
		// averaged with integer division, e.g. 0xFF8040 gives (255+128+64)/3 = 149. Three-band
		// float data keeps its values and only triggers the warning.
		if (n == 3) {
			if (image == null) {
				System.out.println("******** warning: image has 3 bands but is not int[] ********");
			} else {
				int[] image2 = new int[image.length];
				for (int a = 0; a < image.length; a++) {
					Color p = new Color(image[a]);
					image2[a] = (p.getRed() + p.getGreen() + p.getBlue()) / 3;
				}
				image = image2;
			}
		}

		// Minimum and maximum are only printed; the scan starts from element 0, so it needs at
		// least one pixel.
		if (image != null) {
			int mini = image[0];
			int maxi = image[0];
			for (int a = 0; a < w*h; a++) {
				if (image[a] < mini) mini = image[a];
				if (image[a] > maxi) maxi = image[a];
			}
			if (verbose > 0) System.out.println("mini: "+mini+", maxi: "+maxi);
		} else if (imaFloat != null) {
			float mini = imaFloat[0];
			float maxi = imaFloat[0];
			for (int a = 0; a < w*h; a++) {
				if (imaFloat[a] < mini) mini = imaFloat[a];
				if (imaFloat[a] > maxi) maxi = imaFloat[a];
			}
			if (verbose > 0) System.out.println("mini: "+mini+", maxi: "+maxi);
		}

		if (verbose > 0) System.out.println("threshold");
		boolean[] binImage = new boolean[w*h];
		if (image != null) {
			// For int data the bounds are rounded to the nearest integer, e.g. 127.6 becomes 128,
			// and both ends are inclusive.
			int lo = (int)Math.round(lowThres);
			int hi = (int)Math.round(highThres);
			for (int a = 0; a < w*h; a++) if (lo <= image[a] && image[a] <= hi) binImage[a] = true;
		} else if (imaFloat != null) {
			// Float data is compared with the double bounds directly, again inclusive at both
			// ends.
			for (int a = 0; a < w*h; a++) if (lowThres <= imaFloat[a] && imaFloat[a] <= highThres) binImage[a] = true;
		}
		if (display) xDisplay.DispIma(w, h, binImage, "thresholded mask", true);

		if (minObj > 0) {
			if (verbose > 0) System.out.println("delete objects");
			binImage = xMorphOps.bwareaopen(w, h, 1, binImage, minObj);
		}
		if (minHol > 0) {
			if (verbose > 0) System.out.println("delete holes");
			// Holes are removed by inverting the mask so that they become foreground, removing
			// those below minHol as the -h option describes, and inverting back; this runs after
			// object removal.
			for (int a = 0; a < binImage.length; a++) binImage[a] = !binImage[a];
			binImage = xMorphOps.bwareaopen(w, h, 1, binImage, minHol);
			for (int a = 0; a < binImage.length; a++) binImage[a] = !binImage[a];
		}

		if (verbose > 0) System.out.println("roundness filtering...");
		// A fresh xRoundness serves as listener, so status text reaches its printStatus and
		// standard output when verbose > 0. This call also clears the region cells of binImage.
		float[] roundness = xRoundness.roundness(w, h, 1, binImage, what, verbose, new xRoundness());
		if (display) xDisplay.DispIma(w, h, roundness, "Roundness image", true, 2);

		if (outputPath != null) {
			if (verbose > 0) System.out.println("write image to "+outputPath);
			String inpFileName = inputPath;
			// Keeps the text after the last slash; if outputPath is a directory, the file is
			// written there with the preamble prefixed, e.g. "out", "x" and "cells.tif" give
			// "out/xcells.tif", otherwise outputPath itself is the file name.
			if (inpFileName.indexOf('/') >= 0) inpFileName = inpFileName.substring(inpFileName.lastIndexOf('/')+1);
			if (new File(outputPath).isDirectory()) outputPath = outputPath+"/"+preamble+inpFileName;
			xImageVolIO.writeIma32(outputPath, roundness, w, h);
		}

	} else {

		// 3D

		if (verbose > 0) System.out.println("3D volume");

		if (verbose > 0) System.out.println("read volume");

		// result[1] holds {w, h, d}, result[2] {c, n}, and result[3] an optional spacing triple
		// that stays at 1 when null.
		Object[] result = xImageVolIO.readVolX(inputPath);

		int[] volume;
		float[] volFloat;
		if (result[0] instanceof int[]) {
			volume = (int[])result[0];
			volFloat = null;
		} else if (result[0] instanceof float[]) {
			volume = null;
			volFloat = (float[])result[0];
		} else {
			volume = null;
			volFloat = null;
		}
		int w = ((int[])result[1])[0];
		int h = ((int[])result[1])[1];
		int d = ((int[])result[1])[2];
		int c = ((int[])result[2])[0];
		int n = ((int[])result[2])[1];

		// The spacing is only logged; roundness receives no spacing, so distances below are in
		// voxel index units.
		double dx = 1, dy = 1, dz = 1;
		if (result[3] != null) {
			dx = ((double[])result[3])[0];
			dy = ((double[])result[3])[1];
			dz = ((double[])result[3])[2];
		}

		if (verbose > 0) {
			if (result[0] instanceof int[]) {
				System.out.println("Image volume int "+w+" x "+h+" x "+d);
			} else if (result[0] instanceof float[]) {
				System.out.println("Image volume float "+w+" x "+h+" x "+d);
			}
			System.out.println("dxyz: ("+dx+", "+dy+", "+dz+")");
		}

		if (verbose > 0) System.out.println("convert to gray level if necessary");
		// Same gray conversion as in 2D, applied to every voxel.
		if (n == 3) {
			if (volume == null) {
				System.out.println("******** warning: volume has 3 bands but is not int[] ********");
			} else {
				int[] volume2 = new int[volume.length];
				for (int a = 0; a < volume.length; a++) {
					Color p = new Color(volume[a]);
					volume2[a] = (p.getRed() + p.getGreen() + p.getBlue()) / 3;
				}
				volume = volume2;
			}
		}

		if (volume != null) {
			int mini = volume[0];
			int maxi = volume[0];
			for (int a = 0; a < w*h*d; a++) {
				if (volume[a] < mini) mini = volume[a];
				if (volume[a] > maxi) maxi = volume[a];
			}
			if (verbose > 0) System.out.println("mini: "+mini+", maxi: "+maxi);
		} else if (volFloat != null) {
			float mini = volFloat[0];
			float maxi = volFloat[0];
			for (int a = 0; a < w*h*d; a++) {
				if (volFloat[a] < mini) mini = volFloat[a];
				if (volFloat[a] > maxi) maxi = volFloat[a];
			}
			if (verbose > 0) System.out.println("mini: "+mini+", maxi: "+maxi);
		}

		if (verbose > 0) System.out.println("threshold");
		boolean[] binVolume = new boolean[w*h*d];
		if (volume != null) {
			int lo = (int)Math.round(lowThres);
			int hi = (int)Math.round(highThres);
			for (int a = 0; a < w*h*d; a++) if (lo <= volume[a] && volume[a] <= hi) binVolume[a] = true;
		} else if (volFloat != null) {
			for (int a = 0; a < w*h*d; a++) if (lowThres <= volFloat[a] && volFloat[a] <= highThres) binVolume[a] = true;
		}
		if (display) xDisplay.DispVol(w, h, d, 1024, 1024, 2, binVolume, "thresholded mask", true);

		if (minObj > 0) {
			if (verbose > 0) System.out.println("delete objects");
			binVolume = xMorphOps.bwareaopen(w, h, d, binVolume, minObj);
		}
		// Same invert, remove, invert sequence as in 2D, which fills holes smaller than minHol
		// voxels.
		if (minHol > 0) {
			if (verbose > 0) System.out.println("delete holes");
			for (int a = 0; a < binVolume.length; a++) binVolume[a] = !binVolume[a];
			binVolume = xMorphOps.bwareaopen(w, h, d, binVolume, minHol);
			for (int a = 0; a < binVolume.length; a++) binVolume[a] = !binVolume[a];
		}

		if (verbose > 0) System.out.println("roundness filtering...");
		// The mask binVolume is consumed here in the same way as binImage in 2D.
		float[] roundness = xRoundness.roundness(w, h, d, binVolume, what, verbose, new xRoundness());
		if (display) xDisplay.DispVol(w, h, d, 1024, 1024, 2, roundness, "Roundness volume", true, 2);

		if (outputPath != null) {
			if (verbose > 0) System.out.println("write volume to "+outputPath);
			// The output path is passed to xFile.mkdir before writing, and writeVol32 receives the
			// preamble together with the dimensions.
			xFile.mkdir(outputPath);
			xImageVolIO.writeVol32(outputPath, preamble, roundness, new int[] { w, h, d }, null);
		}
	}

	if (verbose > 0) System.out.println("Finished at "+Calendar.getInstance().getTime());
	// Adding the current time to the negated start gives the elapsed milliseconds for calcDHMS.
	if (verbose > 0) System.out.println("total processing time: "+xTimer.calcDHMS(startTime+System.currentTimeMillis()));

}

/**
 * Forwards with what 0 (roundness), verbose 0 and no listener, as the other short forms do for the
 * arguments they omit; d = 1 selects the 2D path.
 */
public static float[] roundness(int w, int h, boolean[] binIma) {
	return roundness(w, h, 1, binIma, 0, 0, null);
}

/**
 * Slice form of the 2D call, in which binIma[0] holds the w*h image.
 */
public static float[][] roundness(int w, int h, boolean[][] binIma) {
	return roundness(w, h, 1, binIma, 0, 0, null);
}

public static float[] roundness(int w, int h, int d, boolean[] binVol) {
	return roundness(w, h, d, binVol, 0, 0, null);
}

public static float[][] roundness(int w, int h, int d, boolean[][] binVol) {
	return roundness(w, h, d, binVol, 0, 0, null);
}

public static float[] roundness(int w, int h, int d, boolean[] binVol, int what) {
	return roundness(w, h, d, binVol, what, 0, null);
}

public static float[][] roundness(int w, int h, int d, boolean[][] binVol, int what) {
	return roundness(w, h, d, binVol, what, 0, null);
}

/**
 * The listener forms run with verbose 2, so both progress and per-region messages are sent.
 */
public static float[] roundness(int w, int h, int d, boolean[] binVol, Object listener) {
	return roundness(w, h, d, binVol, 0, 2, listener);
}

public static float[][] roundness(int w, int h, int d, boolean[][] binVol, Object listener) {
	return roundness(w, h, d, binVol, 0, 2, listener);
}

/**
 * binVol must hold at least w*h*d cells indexed x + y*w + z*w*h. The result has the same layout,
 * with 0 on background. what 1 writes the cell count, what 2 the diameter, and any other value the
 * roundness. Cells of each grown region are set to false in binVol, so the caller's mask is
 * changed.
 */
public static float[] roundness(int w, int h, int d, boolean[] binVol, int what, int verbose, Object listener) {
	float[] rnd = new float[w*h*d];
	if (d == 1) {
		// Boundary pixels are tested against the 4 edge neighbours, while region growing below is
		// called with 8.
		Object[] nb = createNeighbours(w, h, 4);
			int[] NBoffs = (int[])nb[0];
			int[] NBdx = (int[])nb[1];
			int[] NBdy = (int[])nb[2];
		int cnt = 0;
		for (int a = 0; a < binVol.length; a++) {
			// Reports roughly every 1% of cells; Math.max(1, ...) keeps the modulus from being
			// zero when there are fewer than 100 cells, e.g. 50 cells report at every cell.
			if (listener != null && verbose > 0) if (a % Math.max(1, binVol.length / 100) == 0) showStatus("" + Math.round((100.0 * a) / binVol.length)+ "% done, "+cnt+" regions found", listener);
			if (binVol[a]) {
				// The returned linear indices form the region of seed a; because earlier regions
				// have been cleared, every seed met here starts a new region.
				int[] region = xnRegGrow2D.reggro2D(w, h, a, 8, binVol);
				cnt++;
				if (listener != null && verbose > 1) showStatus("Perform 2D roundness calculation, region "+cnt, listener);
				int[] boundaryTmp = new int[region.length];
				int cnt2 = 0;
				for (int b = 0; b < region.length; b++) {
					boolean edge = false;
					int pos = region[b];
					// x and y are bounds-checked instead of nb2 because a horizontal step from an
					// edge column wraps into the next row with a valid index, e.g. w = 10, pos =
					// 9, step +1 gives nb2 = 10 but x = 10. Neighbours outside the image do not
					// count as background.
					for (int c = 0; !edge && c < NBoffs.length; c++) {
						int nb2 = pos + NBoffs[c];
						int x = pos%w + NBdx[c], y = pos/w + NBdy[c];
						if (0 <= x && x < w && 0 <= y && y < h && !binVol[nb2]) edge = true;
					}
					if (edge) boundaryTmp[cnt2++] = pos;
				}
				int[] boundary = new int[cnt2];
				System.arraycopy(boundaryTmp, 0, boundary, 0, cnt2);
				if (listener != null && verbose > 1) showStatus("2D roundness calculation, region "+cnt+", boundary len. "+boundary.length, listener);
				// find region's center
				double xm = 0, ym = 0;
				// The centre is the mean of the pixel coordinates, with each pixel at its integer
				// x and y.
				for (int b = 0; b < region.length; b++) {
					xm += (region[b]%w);
					ym += (region[b]/w);
				}
				xm /= region.length; ym /= region.length;
				// find region's diameter
				double dist = 0;
				// Squared distances from the centre to the boundary pixels are compared and the
				// root is taken once. For a lone 3x3 square the centre is (1,1), a corner gives 2,
				// and the diameter becomes 2*sqrt(2) ≈ 2.83.
				for (int b = 0; b < boundary.length; b++) {
					int x = boundary[b]%w, y = boundary[b]/w;
					double dist2 = Math.pow(xm-x,2)+Math.pow(ym-y,2);
					if (dist2 > dist) dist = dist2;
				}
				dist = 2*Math.sqrt(dist);
				// calculate rnd value
				float value = (float)((4*region.length)/(Math.pow(dist,2)*Math.PI));
				// A single pixel, or a region with no boundary pixel, leaves the diameter at 0, so
				// the division yields +Infinity, which is replaced by this fixed value.
				if (value == Float.POSITIVE_INFINITY) value = 2.546479F;
				if (what == 1) value = region.length;
				else if (what == 2) value = (float)dist;
				// Clearing must follow the boundary test, because that test reads binVol and would
				// mark every pixel as edge if the region were already false; clearing also keeps
				// the outer scan from seeding this region again.
				for (int b = 0; b < region.length; b++) {
					binVol[region[b]] = false;
					rnd[region[b]] = value;
				}
			}
		}
	} else {
		// Uses six face neighbours whose linear offsets include dz*w*h. The grower is built once
		// with 26 and reused for every region together with the single scratch mask.
		Object[] nb = createNeighbours(w, h, d, 6);
			int[] NBoffs = (int[])nb[0];
			int[] NBdx = (int[])nb[1];
			int[] NBdy = (int[])nb[2];
			int[] NBdz = (int[])nb[3];
		xnn7RegGrow3D reggro3D = new xnn7RegGrow3D(w, h, d, 26);
		boolean[] mask = new boolean[w*h*d];
		int cnt = 0;
		for (int a = 0; a < binVol.length; a++) {
			if (listener != null && verbose > 0) if (a % Math.max(1, binVol.length / 100) == 0) showStatus("" + Math.round((100.0 * a) / binVol.length)+ "% done, "+cnt+" regions found", listener);
			if (binVol[a]) {
				int[] region = reggro3D.reggro3D(a, binVol, mask);
				cnt++;
				if (listener != null && verbose > 1) showStatus("Perform 3D roundness calculation, region "+cnt, listener);
				int[] boundaryTmp = new int[region.length];
				int cnt2 = 0;
				for (int b = 0; b < region.length; b++) {
					boolean edge = false;
					int pos = region[b];
					for (int c = 0; !edge && c < NBoffs.length; c++) {
						int nb2 = pos + NBoffs[c];
						// Coordinates come from the linear index, e.g. w = 4, h = 3, pos = 17
						// gives x = 1, y = (17/4)%3 = 1, z = 17/12 = 1.
						int x = pos%w + NBdx[c], y = (pos/w)%h + NBdy[c], z = (pos/(w*h)) + NBdz[c];
						if (0 <= x && x < w && 0 <= y && y < h && 0 <= z && z < d && !binVol[nb2]) edge = true;
					}
					if (edge) boundaryTmp[cnt2++] = pos;
				}
				int[] boundary = new int[cnt2];
				System.arraycopy(boundaryTmp, 0, boundary, 0, cnt2);
				if (listener != null && verbose > 1) showStatus("3D roundness calculation, region "+cnt+", surface len. "+boundary.length, listener);
				// find region's center
				double xm = 0, ym = 0, zm = 0;
				for (int b = 0; b < region.length; b++) {
					xm += (region[b]%w);
					ym += (region[b]/w)%h;
					zm += region[b]/(w*h);
				}
				xm /= region.length; ym /= region.length; zm /= region.length;
				// find region's diameter
				double dist = 0;
				// The maximum is taken over all voxels of the region, not the boundary list. For a
				// 2x2x2 cube the centre is (0.5,0.5,0.5), the largest squared distance is 0.75,
				// and the diameter is 2*sqrt(0.75) ≈ 1.73.
				for (int b = 0; b < region.length; b++) {
					int x = region[b]%w, y = (region[b]/w)%h, z = region[b]/(w*h);
					double dist2 = Math.pow(xm-x,2)+Math.pow(ym-y,2)+Math.pow(zm-z,2);
					if (dist2 > dist) dist = dist2;
				}
				dist = 2*Math.sqrt(dist);
				// calculate rnd value
				float value = (float)((6*region.length)/(Math.pow(dist,3)*Math.PI));
				// A one-voxel region has diameter 0 and receives the same fixed value as in 2D.
				if (value == Float.POSITIVE_INFINITY) value = 2.546479F;
				if (what == 1) value = region.length;
				else if (what == 2) value = (float)dist;
				for (int b = 0; b < region.length; b++) {
					binVol[region[b]] = false;
					rnd[region[b]] = value;
				}
			}
		}
	}
	return rnd;
}

/**
 * binVol[z] holds slice z as w*h cells and the result has the same shape. With d == 1 only
 * binVol[0] is used, and region cells in binVol are cleared as in the flat form.
 */
public static float[][] roundness(int w, int h, int d, boolean[][] binVol, int what, int verbose, Object listener) {
	float[][] rnd = new float[d][w*h];
	if (d == 1) {
		Object[] nb = createNeighbours(w, h, 4);
			int[] NBoffs = (int[])nb[0];
			int[] NBdx = (int[])nb[1];
			int[] NBdy = (int[])nb[2];
		int cnt = 0;
		for (int a = 0; a < binVol[0].length; a++) {
			if (listener != null && verbose > 0) if (a % Math.max(1, binVol[0].length / 100) == 0) showStatus("" + Math.round((100.0 * a) / binVol[0].length)+ "% done, "+cnt+" regions found", listener);
			if (binVol[0][a]) {
				int[] region = xnRegGrow2D.reggro2D(w, h, a, 8, binVol[0]);
				cnt++;
				if (listener != null && verbose > 1) showStatus("Perform 2D roundness calculation, region "+cnt, listener);
				int[] boundaryTmp = new int[region.length];
				int cnt2 = 0;
				for (int b = 0; b < region.length; b++) {
					boolean edge = false;
					int pos = region[b];
					for (int c = 0; !edge && c < NBoffs.length; c++) {
						int nb2 = pos + NBoffs[c];
						int x = pos%w + NBdx[c], y = pos/w + NBdy[c];
						if (0 <= x && x < w && 0 <= y && y < h && !binVol[0][nb2]) edge = true;
					}
					if (edge) boundaryTmp[cnt2++] = pos;
				}
				int[] boundary = new int[cnt2];
				System.arraycopy(boundaryTmp, 0, boundary, 0, cnt2);
				if (listener != null && verbose > 1) showStatus("2D roundness calculation, region "+cnt+", boundary len. "+boundary.length, listener);
				// find region's center
				double xm = 0, ym = 0;
				for (int b = 0; b < region.length; b++) {
					xm += (region[b]%w);
					ym += (region[b]/w);
				}
				xm /= region.length; ym /= region.length;
				// find region's diameter
				double dist = 0;
				for (int b = 0; b < boundary.length; b++) {
					int x = boundary[b]%w, y = boundary[b]/w;
					double dist2 = Math.pow(xm-x,2)+Math.pow(ym-y,2);
					if (dist2 > dist) dist = dist2;
				}
				dist = 2*Math.sqrt(dist);
				// calculate rnd value
				float value = (float)((4*region.length)/(Math.pow(dist,2)*Math.PI));
				if (value == Float.POSITIVE_INFINITY) value = 2.546479F;
				if (what == 1) value = region.length;
				else if (what == 2) value = (float)dist;
				for (int b = 0; b < region.length; b++) {
					binVol[0][region[b]] = false;
					rnd[0][region[b]] = value;
				}
			}
		}
	} else {
		// These offsets stay within one slice, while dz selects the slice. The grower returns each
		// voxel as {index within slice, slice number}.
		Object[] nb = createNeighbours2(w, h, d, 6);
			int[] NBoffs = (int[])nb[0];
			int[] NBdx = (int[])nb[1];
			int[] NBdy = (int[])nb[2];
			int[] NBdz = (int[])nb[3];
		xnn6RegGrow3D reggro3D = new xnn6RegGrow3D(w, h, d, 26);
		boolean[][] mask = new boolean[d][w*h];
		int cnt = 0;
		for (int z = 0; z < binVol.length; z++) {
			for (int b = 0; b < binVol[z].length; b++) {
				// Progress is derived from the slice index and is sent for every cell while
				// verbose > 0.
				if (listener != null && verbose > 0) showStatus("" + Math.round((100.0 * z) / binVol.length)+ "% done, "+cnt+" regions found", listener);
				if (binVol[z][b]) {
					int[][] region = reggro3D.reggro3D(new int[]{b,z}, binVol, mask);
					cnt++;
					if (listener != null && verbose > 1) showStatus("Perform 3D roundness calculation, region "+cnt, listener);
					int[][] boundaryTmp = new int[region.length][];
					int cnt2 = 0;
					for (int c = 0; c < region.length; c++) {
						boolean edge = false;
						int[] vox = region[c];
						for (int d2 = 0; !edge && d2 < NBoffs.length; d2++) {
							int nb2 = vox[0] + NBoffs[d2];
							// vox[0] is below w*h, so vox[0]/w is already the row without %h. All
							// coordinate bounds are checked before binVol[z2][nb2] is read.
							int x = vox[0]%w + NBdx[d2], y = vox[0]/w + NBdy[d2], z2 = vox[1] + NBdz[d2];
							if (0 <= x && x < w && 0 <= y && y < h && 0 <= z2 && z2 < d && !binVol[z2][nb2]) edge = true;
						}
						if (edge) boundaryTmp[cnt2++] = vox;
					}
					int[][] boundary = new int[cnt2][];
					// The boundary shares the region's {index, slice} arrays rather than copying
					// them.
					for (int d2 = 0; d2 < cnt2; d2++) boundary[d2] = boundaryTmp[d2];
					if (listener != null && verbose > 1) showStatus("3D roundness calculation, region "+cnt+", surface len. "+boundary.length, listener);
					// find region's center
					double xm = 0, ym = 0, zm = 0;
					for (int c = 0; c < region.length; c++) {
						xm += (region[c][0]%w);
						ym += (region[c][0]/w);
						zm += region[c][1];
					}
					xm /= region.length; ym /= region.length; zm /= region.length;
					// find region's diameter
					double dist = 0;
					for (int c = 0; c < region.length; c++) {
						int x = region[c][0]%w, y = region[c][0]/w, z2 = region[c][1];
						double dist2 = Math.pow(xm-x,2)+Math.pow(ym-y,2)+Math.pow(zm-z2,2);
						if (dist2 > dist) dist = dist2;
					}
					dist = 2*Math.sqrt(dist);
					// calculate rnd value
					float value = (float)((6*region.length)/(Math.pow(dist,3)*Math.PI));
					if (value == Float.POSITIVE_INFINITY) value = 2.546479F;
					if (what == 1) value = region.length;
					else if (what == 2) value = (float)dist;
					// region[c][1] selects the slice and region[c][0] the cell within it.
					for (int c = 0; c < region.length; c++) {
						binVol[region[c][1]][region[c][0]] = false;
						rnd[region[c][1]][region[c][0]] = value;
					}
				}
			}
		}
	}
	return rnd;
}

/**
 * Scans the 3x3 block row by row: L1 distance 1 gives the four edge neighbours, (0,-1), (-1,0),
 * (1,0), (0,1), and 8 adds the diagonals. With w = 10 the four offsets are -10, -1, 1, 10. They
 * are valid only together with a bounds check on x and y. Returns {offsets, dx, dy}; any count
 * other than 4 or 8 throws.
 */
private static Object[] createNeighbours(int w, int h, int neighbours) {
	if (neighbours != 4 && neighbours != 8) throw new IllegalArgumentException("Wrong value for 'neighbours' = "+neighbours);
	int[] dx = new int[neighbours];
	int[] dy = new int[neighbours];
	int counter = 0;
	for (int j = -1; j <= 1; j++) {
		for (int i = -1; i <= 1; i++) {
			int nr = Math.abs(i) + Math.abs(j);
			if (nr == 1 || (nr == 2 && neighbours == 8)) {
				dx[counter] = i;
				dy[counter] = j;
				counter++;
			}
		}
	}
	int[] NBoffs = new int[dx.length];
	for (int a = 0; a < NBoffs.length; a++) NBoffs[a] = dx[a] + dy[a]*w;
	return new Object[] { NBoffs, dx, dy };
}

/**
 * L1 distance 1 gives the 6 face neighbours, 2 adds 12 edge neighbours for 18, and 3 adds 8
 * corners for 26, so counter fills the arrays exactly. The linear offset is dx + dy*w + dz*w*h,
 * e.g. w = h = 10 gives +100 for the next slice.
 */
private static Object[] createNeighbours(int w, int h, int d, int neighbours) {
	if (neighbours != 6 && neighbours != 18 && neighbours != 26) throw new IllegalArgumentException("Wrong value for 'neighbours' = "+neighbours);
	int[] dx = new int[neighbours];
	int[] dy = new int[neighbours];
	int[] dz = new int[neighbours];
	int counter = 0;
	for (int k = -1; k <= 1; k++) {
		for (int j = -1; j <= 1; j++) {
			for (int i = -1; i <= 1; i++) {
				int nr = Math.abs(i) + Math.abs(j) + Math.abs(k);
				if (nr == 1 || (nr == 2 && neighbours > 6) || (nr == 3 && neighbours == 26)) {
					dx[counter] = i;
					dy[counter] = j;
					dz[counter] = k;
					counter++;
				}
			}
		}
	}
	int[] NBoffs = new int[dx.length];
	for (int a = 0; a < NBoffs.length; a++) NBoffs[a] = dx[a] + dy[a]*w + dz[a]*w*h;
	return new Object[] { NBoffs, dx, dy, dz };
}

/**
 * Produces the same neighbour set and order as the 3D createNeighbours, for the slice-array
 * worker, which adds dz to the slice number itself.
 */
private static Object[] createNeighbours2(int w, int h, int d, int neighbours) {
	if (neighbours != 6 && neighbours != 18 && neighbours != 26) throw new IllegalArgumentException("Wrong value for 'neighbours' = "+neighbours);
	int[] dx = new int[neighbours];
	int[] dy = new int[neighbours];
	int[] dz = new int[neighbours];
	int counter = 0;
	for (int k = -1; k <= 1; k++) {
		for (int j = -1; j <= 1; j++) {
			for (int i = -1; i <= 1; i++) {
				int nr = Math.abs(i) + Math.abs(j) + Math.abs(k);
				if (nr == 1 || (nr == 2 && neighbours > 6) || (nr == 3 && neighbours == 26)) {
					dx[counter] = i;
					dy[counter] = j;
					dz[counter] = k;
					counter++;
				}
			}
		}
	}
	// offsets within a slice only; the slice index is handled separately by dz
	int[] NBoffs = new int[dx.length];
	for (int a = 0; a < NBoffs.length; a++) NBoffs[a] = dx[a] + dy[a]*w;
	return new Object[] { NBoffs, dx, dy, dz };
}

/**
 * Looks up a public printStatus(String) on the listener's class, so any object with such a method
 * can receive status text. Any failure, including a missing method, a null appHand or an exception
 * inside printStatus, is printed and not rethrown, so the calculation continues.
 */
public static void showStatus(String text, Object appHand) {
	try {
		java.lang.reflect.Method method = appHand.getClass().getMethod("printStatus", new Class[] { String.class });
		method.invoke(appHand, new Object[] { text });
	} catch (Exception e) {
		System.out.println(e.toString());
	}
}

/**
 * Being an instance method, it lets a plain xRoundness act as the listener in main, echoing status
 * text to standard output.
 */
public void printStatus(String text) {
	System.out.println(text);
}

}
