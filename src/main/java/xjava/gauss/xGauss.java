/*
 * Smooths 2D images and 3D volumes with a Gaussian. main turns command-line options into per-axis
 * sigmas and half widths. filterGauss reads a file as an image or a directory as a volume, filters
 * gray data directly or RGB data channel by channel, then optionally shows and writes the result.
 * The filtering is separable: filterGenerateGauss builds a normalised one-sided kernel, and the
 * filterSymmetric overloads apply it along one strided axis of an array, so gauss2D and gauss3D
 * chain x, y and z passes, each reading the previous pass's output. Borders are handled by
 * rescaling the truncated kernel, by wrap-around in the periodic variants, or by leaving out
 * masked or NaN neighbours; nngauss2D applies the same product weights over the full 2D window so
 * NaN gaps are skipped in both directions at once.
 */
package xjava.gauss;

import java.awt.Color;
import java.io.File;
import java.io.PrintStream;
import java.util.Calendar;

import xjava.array.xArr2D;
import xjava.display.xDisplay;
import xjava.file.xImageVolIO;
import xjava.printf.xFormat;
import xjava.printf.xParam;
import xjava.utilities.xArgs;
import xjava.utilities.xList;
import xjava.utilities.xListImageFilter;
import xjava.utilities.xTimer;

/**
 * 2D and 3D gauss filtering is implemented
 */
public class xGauss {

public static final boolean DEBUG = false;
/**
 * Stream that receives every verbose message from main and filterGauss; it is public and not
 * final, so it can be pointed elsewhere before a run.
 */
public static PrintStream ps = System.out;

/**
 * Parses the options, lists the input images and filters them either one by one in 2D or, with -z,
 * as a single volume read from inPath. The start time is taken after the listing, so the reported
 * total covers reading, filtering and writing but not the listing.
 */
public static void main(String[] argv) {
	String inPath = null;
	String outPath = null;
	String preamble = null;
	// Sigmas default to 1 on every axis; len stays null unless -s is given, and filterGauss then
	// derives the sizes from the sigmas.
	double[] sig = {1, 1, 1};
	int[] len = null;
	boolean z3D = false;
	boolean show = false;
	boolean verbose = false;

	if (argv.length == 0) argv = new String[]{"-u"};
	Object[] ao = xArgs.getArgs(argv, "xjava.gauss.xGauss",
		"This program provides Gauss filtering on one or more gray level or RGB images and volumes.",
		new xArgs().

			put("-i  <inputPath>", 's',
			 "Input image path (more than one is possible).  (Default: '" + inPath + "')").

			put("-o  <outPath>", 's',
			"Path for output image (folder, or file name if multiple image mode is selected).  (Default: '" + outPath + "')").

			put("-p  <preamble>", 's',
			"Preamble for the output image name (in case of image volumes).  (Default: '" + preamble + "')").

			put("-g <sigmax sigmay [sigmaz]>", 'd',
			"Sigma for Gauss filtering.  (Default: " + sig[0] + ")", 0).

			put("-s <sizx sizy [sizz]>", 'i',
			"Length for Gauss filtering.  (Default: " + len + ")", 0).

			put("-z", 'b',
			"Gauss filtering in 3D (for volumes only)?  (Default: '" + z3D + "')").

			put("-d", 'b',
			"Display images?  (Default: '" + show + "')").

			put("-v", 'b', "Verbose?  (Default: '" + verbose + "')")
	);
	// ao holds one entry per option, in the order the put calls declare them, and is null where an
	// option was absent; count walks that same order, so adding or reordering options must keep
	// these reads in step.
	int count = 0;

	if (ao[count++] != null) inPath = ((String) ao[count - 1]).replace('\\', '/');
	if (ao[count++] != null) outPath = ((String) ao[count - 1]).replace('\\', '/');
	if (ao[count++] != null) preamble = (String) ao[count - 1];
	// One sigma applies to all axes, a second replaces y and z, and a third replaces only z: "-g 2
	// 3" gives {2, 3, 3}.
	if (ao[count++] != null) {
		double[] tmp = (double[]) ao[count - 1];
		if (tmp.length > 0) sig[0] = sig[1] = sig[2] = tmp[0];
		if (tmp.length > 1) sig[1] = sig[2] = tmp[1];
		if (tmp.length > 2) sig[2] = tmp[2];
	}
	// Same spreading rule as for the sigmas; these values are one-sided half widths, not full
	// kernel lengths.
	if (ao[count++] != null) {
		int[] tmp = (int[]) ao[count - 1];
		len = new int[3];
		if (tmp.length > 0) len[0] = len[1] = len[2] = tmp[0];
		if (tmp.length > 1) len[1] = len[2] = tmp[1];
		if (tmp.length > 2) len[2] = tmp[2];
	}
	// Each flag flips its default, so a flag that is present turns false into true.
	if (ao[count++] != null) z3D = !z3D;
	if (ao[count++] != null) show = !show;
	if (ao[count++] != null) verbose = !verbose;

	// Expands inPath into a list of image files; the list is used only in the 2D branch.
	String[] work = xList.listFiles(inPath, new xListImageFilter(), false);
	long t0 = System.currentTimeMillis();

	if (verbose) ps.println("Start at " + Calendar.getInstance().getTime());
	// In 3D mode inPath itself goes to filterGauss, which reads a directory as one volume.
	if (!z3D) {
		if (verbose) ps.println("Gauss filter each image separately...");
		for (int n = 0; n < work.length; n++)
			filterGauss(work[n], outPath, preamble, sig, len, show, verbose);
	} else {
		if (verbose) ps.println("3D volumes where Gauss filtering is performed...");
		filterGauss(inPath, outPath, preamble, sig, len, show, verbose);
	}
	if (verbose) ps.println("total processing time: " +
		xTimer.calcDHMS(System.currentTimeMillis() - t0));
}

/**
 * Reads one image file or one volume directory, smooths it, and optionally shows and writes it.
 * Gray data are filtered as float. Multi-band data must be packed int RGB; each channel is
 * filtered separately, then rounded and repacked. The 2D path uses only the x and y entries of sig
 * and len.
 */
public static void filterGauss(String inPath, String outFilePre, String preamble,
double[] sig, int[] len, boolean show, boolean verbose) {
	// The default half width is ceil(4*sigma + 1): sigma 1 gives 5, an 11-tap kernel, and sigma 2
	// gives 9.
	if (len == null) {
		len = new int[3];
		len[0] = (int) Math.ceil(4 * sig[0] + 1);
		len[1] = (int) Math.ceil(4 * sig[1] + 1);
		len[2] = (int) Math.ceil(4 * sig[2] + 1);
	}
	// A trailing separator is removed so that the directory test sees the plain path and the name
	// taken after the last '/' below is not empty.
	if (inPath.replace('\\', '/').endsWith("/")) inPath = inPath.substring(0, inPath.length() - 1);
	// A plain file is read as a 2D image; a directory is read as a volume.
	if (!new File(inPath).isDirectory()) {
		Object[] image = xImageVolIO.readImaX(inPath);
		Object value = image[0];
		int mx = ((int[]) image[1])[0];	// image size in x
		int my = ((int[]) image[1])[1];	// ... in y
		// image[2] holds the bit depth and then the band count; the band count alone chooses the
		// gray or the RGB path.
		int nbit = ((int[]) image[2])[0];
		int numBands = ((int[]) image[2])[1];
		if (verbose) {
			ps.println("file: " + inPath);
			ps.println("mx, my: (" + mx + ", " + my +")");
			ps.println("numBits, numBands: (" + nbit + ", " + numBands +")");
		}
		if (numBands == 1) {
			float[] imaGray;
			// Float data are filtered as they are; int gray data are widened sample by sample into
			// a new float array.
			if (value instanceof float[]) {
				imaGray = (float[]) value;
			} else {
				imaGray = new float[mx * my];
				for (int m = 0; m < imaGray.length; m++) {
					imaGray[m] = ((int[]) value)[m];
				}
			}
			if (show) xDisplay.DispIma(mx, my, imaGray, "original image", true, 2);

			float[] rimaGray = gauss2D(imaGray, mx, my, sig[0], sig[1], len[0], len[1]);
			if (show) xDisplay.DispIma(mx, my, rimaGray, "Gauss filtered image", true, 2);

			// Output goes into the folder outFilePre, which is created together with any missing
			// parents; the file keeps the input file name.
			if (outFilePre != null) {
				File file = new File(outFilePre);
				if (!file.exists()) file.mkdirs();
				String str = inPath.replace('\\', '/');
				if (str.indexOf('/') >= 0) str = str.substring(str.lastIndexOf('/') + 1);
				// Without a preamble, the sigma is inserted before the last extension. With %.1f
				// giving "1.5" for sigma 1.5, the suffix is "_Gauss1p5", so "a.png" becomes
				// "a_Gauss1p5.png"; a name without a dot just gets the suffix appended.
				if (preamble == null) {
						String post = xFormat.sprintf("_Gauss%.1f", new xParam().put(sig[0])).replace('.', 'p').replace(' ', '_');
					int m = str.indexOf('.');
					if (m >= 0) str = str.substring(0, str.lastIndexOf('.')) + post +
						str.substring(str.lastIndexOf('.'));
					else str += post;
				}
				xImageVolIO.writeIma32(outFilePre + "/" + str, rimaGray, mx, my);
			}
		} else {
			// Multi-band input must be packed int pixels; any other type stops with an exception.
			if (!(value instanceof int[])) {
				throw new IllegalArgumentException("******** Error RGB image must be of type integer");
			}
			// Each packed pixel is split into red, green and blue planes of 0..255 values, so each
			// channel can go through the gray filter.
			float[][] imaRGB = new float[3][mx * my];
			int[] input = (int[]) value;
			for (int m = 0; m < input.length; m++) {
				Color color = new Color(input[m]);
				imaRGB[0][m] = color.getRed();
				imaRGB[1][m] = color.getGreen();
				imaRGB[2][m] = color.getBlue();
			}

			if (show) xDisplay.DispRgbIma(mx, my, input, "original image", true);

			float[][] rimaRGB = new float[3][];
			for (int m = 0; m < 3; m++)
				rimaRGB[m] = gauss2D(imaRGB[m], mx, my, sig[0], sig[1], len[0], len[1]);
			int[] rimaRGBint = new int[mx * my];
			// Channels are rounded and repacked. new Color accepts only 0..255 for each component,
			// and getRGB sets alpha to 255.
			for (int m = 0; m < rimaRGBint.length; m++) {
				int r = Math.round(rimaRGB[0][m]);
				int g = Math.round(rimaRGB[1][m]);
				int b = Math.round(rimaRGB[2][m]);
				rimaRGBint[m] = new Color(r, g, b).getRGB();
			}
			if (show) xDisplay.DispRgbIma(mx, my, rimaRGBint, "Gauss filtered image", true);

			if (outFilePre != null) {
				File file = new File(outFilePre);
				if (!file.exists()) file.mkdirs();
				String str = inPath.replace('\\', '/');
				if (str.indexOf('/') >= 0) str = str.substring(str.lastIndexOf('/') + 1);
				// Same naming rule as in the gray branch.
				if (preamble == null) {
						String post = xFormat.sprintf("_Gauss%.1f", new xParam().put(sig[0])).replace('.', 'p').replace(' ', '_');
					int n = str.indexOf('.');
					if (n >= 0) str = str.substring(0, str.lastIndexOf('.')) + post +
						str.substring(str.lastIndexOf('.'));
					else str += post;
				}
				xImageVolIO.writeRgbIma(outFilePre + "/" + str, rimaRGBint, mx, my);
			}
		}
	} else {
		// The directory is read as one volume; sizes and bands come in the same layout as for
		// images, with z added.
		Object[] volume = xImageVolIO.readVolX(inPath);
		Object value = volume[0];
		int mx = ((int[]) volume[1])[0];	// image size in x
		int my = ((int[]) volume[1])[1];	// ... in y
		int mz = ((int[]) volume[1])[2];	// ... in z
		int nbit = ((int[]) volume[2])[0];
		int numBands = ((int[]) volume[2])[1];
		if (verbose) {
			ps.println("mx, my, mz: (" + mx + ", " + my + ", " + mz +")");
			ps.println("numBits, numBands: (" + nbit + ", " + numBands +")");
		}
		// Voxel sizes are read from the input only to be passed on unchanged to the volume writer.
		double[] siz = xImageVolIO.readVoxSiz(inPath);
		if (numBands == 1) {
			float[] volGray;
			if (value instanceof float[]) {
				volGray = (float[]) value;
			} else {
				volGray = new float[mx * my * mz];
				for (int m = 0; m < volGray.length; m++) {
					volGray[m] = ((int[]) value)[m];
				}
			}
			if (show) xDisplay.DispVol(mx, my, mz, 1024, 1024, 2, volGray, "original volume", true, 2);

			// All three sigmas and half widths are used here.
			float[] rgray = gauss3D(volGray, mx, my, mz, sig[0], sig[1], sig[2], len[0], len[1], len[2]);
			if (show) xDisplay.DispVol(mx, my, mz, 1024, 1024, 2, rgray, "Gauss filtered volume", true, 2);

			if (outFilePre != null) {
				File file = new File(outFilePre);
				if (!file.exists()) file.mkdirs();
				// The volume is written into outFilePre under the preamble, or, when there is
				// none, under "Gauss" plus the sigma with '.' replaced by 'p'.
				String name = preamble;
				if (preamble == null) name = xFormat.sprintf("Gauss%.1f", new xParam().put(sig[0])).replace('.', 'p').replace(' ', '_');
				xImageVolIO.writeVol32(outFilePre, name, rgray, new int[]{mx, my, mz}, siz);
			}
		} else {
			if (!(value instanceof int[])) {
				throw new IllegalArgumentException("******** Error RGB image must be of type integer");
			}
			// Same channel unpacking as for images, applied to every voxel.
			float[][] volRGB = new float[3][mx * my * mz];
			int[] input = (int[]) value;
			for (int m = 0; m < input.length; m++) {
				Color color = new Color(input[m]);
				volRGB[0][m] = color.getRed();
				volRGB[1][m] = color.getGreen();
				volRGB[2][m] = color.getBlue();
			}
			if (show) xDisplay.DispRgbVol(mx, my, mz, 1024, 1024, 2, input, "original volume", true);

			float[][] rvolRGB = new float[3][];
			for (int m = 0; m < 3; m++) {
				rvolRGB[m] = gauss3D(volRGB[m], mx, my, mz, sig[0], sig[1], sig[2], len[0], len[1], len[2]);
			}
			// Rounded and repacked as in the 2D RGB branch.
			int[] rvolRGBint = new int[mx * my * mz];
			for (int m = 0; m < rvolRGBint.length; m++) {
				int r = Math.round(rvolRGB[0][m]);
				int g = Math.round(rvolRGB[1][m]);
				int b = Math.round(rvolRGB[2][m]);
				rvolRGBint[m] = new Color(r, g, b).getRGB();
			}
			if (show) xDisplay.DispRgbVol(mx, my, mz, 1024, 1024, 2, rvolRGBint, "Gauss filtered volume", true);

			if (outFilePre != null) {
				File file = new File(outFilePre);
				if (!file.exists()) file.mkdirs();
				String name = preamble;
				if (preamble == null) name = xFormat.sprintf("Gauss%.1f", new xParam().put(sig[0])).replace('.', 'p').replace(' ', '_');
				xImageVolIO.writeVolRGB(outFilePre, name, rvolRGBint, new int[]{mx, my, mz}, siz);
			}
		}
	}
}

/**
 * Separable 3D smoothing of a flat volume indexed x + y*mx + z*mx*my. An x pass per slice writes
 * into out1, a y pass per slice writes into out2, and a z pass along each (x, y) column writes
 * back into out1, so each pass reads the previous one's result. A size of 0 or less skips that
 * axis; if all three axes are skipped, the caller's array itself is returned.
 */
public static float[] gauss3D(float[] dat, int mx, int my, int mz, double sigmaX, double sigmaY,
double sigmaZ, int sizeX, int sizeY, int sizeZ) {
	float[] out1 = new float[mx * my * mz];
	float[] out2 = new float[mx * my * mz];
	if (sizeX > 0) {
		float[] kernel = ffilterGenerateGauss(sigmaX, sizeX);
		for (int m = 0; m < mz; m++) {
			out1 = filterSymmetric(dat, out1, m * mx * my, 1, mx, mx, my,
				kernel, sizeX);
		}
	} else {
		// When the x pass is skipped, out1 becomes the caller's array, so a z pass that follows a
		// y pass writes into out1 and overwrites the input in place.
		out1 = dat;
	}
	// Uses the same slice offsets as the x pass, but steps by mx along y and by 1 between columns.
	if (sizeY > 0) {
		float[] kernel = ffilterGenerateGauss(sigmaY, sizeY);
		for (int m = 0; m < mz; m++) {
			out2 = filterSymmetric(out1, out2, m * mx * my, mx, 1, my, mx,
				kernel, sizeY);
		}
	} else {
		// With y skipped, the x result moves into out2, where the z pass reads it, and out1
		// becomes the spare target.
		float[] swap = out2;
		out2 = out1;
		out1 = swap;
	}
	// The z pass runs once per x: offset m picks the column, samples along z are mx*my apart, and
	// the my lines belonging to that x are mx apart.
	if (sizeZ > 0) {
		float[] kernel = ffilterGenerateGauss(sigmaZ, sizeZ);
		for (int m = 0; m < mx; m++) {
			out1 = filterSymmetric(out2, out1, m, mx * my, mx, mz, my,
				kernel, sizeZ);
		}
	} else {
		// With z skipped, out2 holds the last completed pass.
		out1 = out2;
	}
	return out1;
}

/**
 * Same three passes for a volume stored as mz slices of mx*my pixels. The z pass goes through the
 * slice-array overload once per pixel index m, stepping one slice at a time; as in the flat
 * version, skipping all axes returns dat itself.
 */
public static float[][] gauss3D(float[][] dat, int mx, int my, int mz, double sigmaX, double sigmaY,
double sigmaZ, int sizeX, int sizeY, int sizeZ) {
	float[][] out1 = new float[mz][mx * my];
	float[][] out2 = new float[mz][mx * my];
	if (sizeX > 0) {
		float[] kernel = ffilterGenerateGauss(sigmaX, sizeX);
		for (int m = 0; m < mz; m++) {
			out1[m] = filterSymmetric(dat[m], out1[m], 0, 1, mx, mx, my,
				kernel, sizeX);
		}
	} else {
		out1 = dat;
	}
	if (sizeY > 0) {
		float[] kernel = ffilterGenerateGauss(sigmaY, sizeY);
		for (int m = 0; m < mz; m++) {
			out2[m] = filterSymmetric(out1[m], out2[m], 0, mx, 1, my, mx,
				kernel, sizeY);
		}
	} else {
		float[][] swap = out2;
		out2 = out1;
		out1 = swap;
	}
	if (sizeZ > 0) {
		float[] kernel = ffilterGenerateGauss(sigmaZ, sizeZ);
		for (int m = 0; m < mx * my; m++) {
			out1 = filterSymmetric(out2, out1, 0, m, 1, mz,
				kernel, sizeZ);
		}
	} else {
		out1 = out2;
	}
	return out1;
}

/**
 * Double-precision form of the flat float version, with the same hand-off of buffers between
 * passes.
 */
public static double[] gauss3D(double[] dat, int mx, int my, int mz, double sigmaX, double sigmaY,
double sigmaZ, int sizeX, int sizeY, int sizeZ) {
	double[] out1 = new double[mx * my * mz];
	double[] out2 = new double[mx * my * mz];
	if (sizeX > 0) {
		double[] kernel = filterGenerateGauss(sigmaX, sizeX);
		for (int m = 0; m < mz; m++) {
			out1 = filterSymmetric(dat, out1, m * mx * my, 1, mx, mx, my,
				kernel, sizeX);
		}
	} else {
		out1 = dat;
	}
	if (sizeY > 0) {
		double[] kernel = filterGenerateGauss(sigmaY, sizeY);
		for (int m = 0; m < mz; m++) {
			out2 = filterSymmetric(out1, out2, m * mx * my, mx, 1, my, mx,
				kernel, sizeY);
		}
	} else {
		double[] swap = out2;
		out2 = out1;
		out1 = swap;
	}
	if (sizeZ > 0) {
		double[] kernel = filterGenerateGauss(sigmaZ, sizeZ);
		for (int m = 0; m < mx; m++) {
			out1 = filterSymmetric(out2, out1, m, mx * my, mx, mz, my,
				kernel, sizeZ);
		}
	} else {
		out1 = out2;
	}
	return out1;
}

/**
 * Double-precision counterpart of the slice-array version.
 */
public static double[][] gauss3D(double[][] dat, int mx, int my, int mz, double sigmaX, double sigmaY,
double sigmaZ, int sizeX, int sizeY, int sizeZ) {
	double[][] out1 = new double[mz][mx * my];
	double[][] out2 = new double[mz][mx * my];
	if (sizeX > 0) {
		double[] kernel = filterGenerateGauss(sigmaX, sizeX);
		for (int m = 0; m < mz; m++) {
			out1[m] = filterSymmetric(dat[m], out1[m], 0, 1, mx, mx, my,
				kernel, sizeX);
		}
	} else {
		out1 = dat;
	}
	if (sizeY > 0) {
		double[] kernel = filterGenerateGauss(sigmaY, sizeY);
		for (int m = 0; m < mz; m++) {
			out2[m] = filterSymmetric(out1[m], out2[m], 0, mx, 1, my, mx,
				kernel, sizeY);
		}
	} else {
		out2 = out1;
	}
	if (sizeZ > 0) {
		double[] kernel = filterGenerateGauss(sigmaZ, sizeZ);
		for (int m = 0; m < mx * my; m++) {
			out1 = filterSymmetric(out2, out1, 0, m, 1, mz,
				kernel, sizeZ);
		}
	} else {
		out1 = out2;
	}
	return out1;
}

/**
 * Filters arr.dat as an mx by my image and wraps the result in a new xArr2D of the same size.
 */
public static xArr2D gauss2D(xArr2D arr, double sigmaX, double sigmaY, int sizeX, int sizeY) {
	return new xArr2D(arr.mx, arr.my,
		gauss2D(arr.dat, arr.mx, arr.my, sigmaX, sigmaY, sizeX, sizeY));
}

/**
 * Smooths along x and then along y; each pass returns a new array. An axis whose size is 0 or less
 * is skipped, so when both are skipped the input array itself comes back.
 */
public static float[] gauss2D(float[] dat, int mx, int my, double sigmaX, double sigmaY,
int sizeX, int sizeY) {
	float[] out1 = new float[mx * my];
	float[] out2 = new float[mx * my];
	float[] tmp;
	if (sizeX > 0) tmp = filterSymmetric(dat, 1, mx, mx, my, ffilterGenerateGauss(sigmaX, sizeX), sizeX);
	else tmp = dat;
	if (sizeY > 0) tmp = filterSymmetric(tmp, mx, 1, my, mx, ffilterGenerateGauss(sigmaY, sizeY), sizeY);
	return tmp;
}

/**
 * Double-precision counterpart of the float gauss2D.
 */
public static double[] gauss2D(double[] dat, int mx, int my, double sigmaX, double sigmaY,
int sizeX, int sizeY) {
	double[] out1 = new double[mx * my];
	double[] out2 = new double[mx * my];
	double[] tmp;
	if (sizeX > 0) tmp = filterSymmetric(dat, 1, mx, mx, my, filterGenerateGauss(sigmaX, sizeX), sizeX);
	else tmp = dat;
	if (sizeY > 0) tmp = filterSymmetric(tmp, mx, 1, my, mx, filterGenerateGauss(sigmaY, sizeY), sizeY);
	return tmp;
}

/**
 * Smooths one strided line of num samples starting at offset, wrapping around at its ends. The
 * result is a copy in which only that line changes, or the input itself when size is 0 or less.
 */
public static double[] periodicGauss1D(double[] dat, int offset, int step, int num,
double sigma, int size) {
	double[] gauss;
	if (size > 0) gauss = periodicFilterSymmetric1D(dat, offset, step, num,
		filterGenerateGauss(sigma, size), size);
	else gauss = dat;
	return gauss;
}

/**
 * Integer variant; filtered values are truncated toward zero.
 */
public static int[] periodicGauss1D(int[] dat, int offset, int step, int num,
double sigma, int size) {
	int[] gauss;
	if (size > 0) gauss = periodicFilterSymmetric1D(dat, offset, step, num,
		filterGenerateGauss(sigma, size), size);
	else gauss = dat;
	return gauss;
}

/**
 * Same for packed RGB pixels, with each channel filtered on its own.
 */
public static int[] periodicGauss1Drgb(int[] dat, int offset, int step, int num,
double sigma, int size) {
	int[] gauss;
	if (size > 0) gauss = periodicFilterSymmetric1Drgb(dat, offset, step, num,
		filterGenerateGauss(sigma, size), size);
	else gauss = dat;
	return gauss;
}

/**
 * Reads only from dat and writes into a full copy, so entries outside the line keep their values
 * and no result feeds a later one. Adding sym*num keeps the left index non-negative: with num 5,
 * sym 3, m 0 and n 2, (-2 + 15) % 5 = 3, the sample two places to the left after wrapping. Every
 * tap is used, so no rescaling is needed.
 */
public static double[] periodicFilterSymmetric1D(double[] dat, int offset, int skip, int num,
double[] gauss, int sym) {
	double tmp;
	double[] out = new double[dat.length];
	System.arraycopy(dat, 0, out, 0, dat.length);
	for (int m = 0; m < num; m++) {
		tmp = dat[offset + m * skip] * gauss[0];
		for (int n = 1; n <= sym; n++)
			tmp += gauss[n] * (dat[offset + skip * ((m - n + sym * num) % num)] +
				dat[offset + skip * ((m + n) % num)]);
		out[offset + m * skip] = tmp;
	}
	return out;
}

/**
 * Float variant that writes into the caller's out; only the num positions of the line are written.
 * dat and out must be different arrays, or later samples would read neighbours that are already
 * filtered.
 */
public static void periodicFilterSymmetric1D(float[] dat, float[] out, int offset, int skip, int num,
float[] gauss, int sym) {
	float tmp;
	for (int m = 0; m < num; m++) {
		tmp = dat[offset + m * skip] * gauss[0];
		for (int n = 1; n <= sym; n++)
			tmp += gauss[n] * (dat[offset + skip * ((m - n + sym * num) % num)] +
				dat[offset + skip * ((m + n) % num)]);
		out[offset + m * skip] = tmp;
	}
}

/**
 * The cast truncates, so 12.9 becomes 12.
 */
private static int[] periodicFilterSymmetric1D(int[] dat, int offset, int skip, int num,
double[] gauss, int sym) {
	double tmp;
	int[] out = new int[dat.length];
	System.arraycopy(dat, 0, out, 0, dat.length);
	for (int m = 0; m < num; m++) {
		tmp = dat[offset + m * skip] * gauss[0];
		for (int n = 1; n <= sym; n++)
			tmp += gauss[n] * (dat[offset + skip * ((m - n + sym * num) % num)] +
				dat[offset + skip * ((m + n) % num)]);
		out[offset + m * skip] = (int) tmp;
	}
	return out;
}

/**
 * Each neighbour is unpacked with Color and the three sums are formed separately. The casts
 * truncate, new Color requires each component to be in 0..255, and the input alpha is replaced by
 * 255.
 */
private static int[] periodicFilterSymmetric1Drgb(int[] dat, int offset, int skip, int num,
double[] gauss, int sym) {
	double tmpr, tmpg, tmpb;
	int[] out = new int[dat.length];
	System.arraycopy(dat, 0, out, 0, dat.length);
	for (int m = 0; m < num; m++) {
		Color tmp = new Color(dat[offset + m * skip]);
		tmpr = tmp.getRed() * gauss[0];
		tmpg = tmp.getGreen() * gauss[0];
		tmpb = tmp.getBlue() * gauss[0];
		for (int n = 1; n <= sym; n++) {
			Color left = new Color(dat[offset + skip * ((m - n + sym * num) % num)]);
			Color right = new Color(dat[offset + skip * ((m + n) % num)]);
			tmpr += gauss[n] * (left.getRed() + right.getRed());
			tmpg += gauss[n] * (left.getGreen() + right.getGreen());
			tmpb += gauss[n] * (left.getBlue() + right.getBlue());
		}
		out[offset + m * skip] = new Color((int) tmpr, (int) tmpg, (int) tmpb).getRGB();
	}
	return out;
}

/**
 * Near the borders the kernel is cut off and renormalised.
 */
private static float[] filterSymmetric(float[] dat, int skip1, int skip2, int num1, int num2, float[] gauss, int sym) {
	float sumGauss;
	// Allocates a new output laid out like dat: sample m1 of line channel sits at channel*skip2 +
	// m1*skip1. So skip1=1, skip2=mx, num1=mx, num2=my runs along x, and skip1=mx, skip2=1,
	// num1=my, num2=mx runs along y.
	float[] out = new float[num1 * num2];
	// Clamping keeps the border loops inside the line. When 2*sym exceeds num1, the middle loop is
	// empty and the two border loops overlap, computing the same value twice. The kernel must
	// still have at least sym+1 entries.
	if (sym > num1) sym = num1;
	int idx;
	for (int channel = 0; channel < num2; channel++) {
		idx = channel * skip2;
		// Interior samples use the full kernel, whose weights sum to 1, so no division is needed.
		for (int m1 = sym; m1 < num1 - sym; m1++) {
			out[idx + m1 * skip1] = dat[idx + m1 * skip1] * gauss[0];
			for (int m = 1; m <= sym; m++) {
				out[idx + m1 * skip1] += (dat[idx + (m1 - m) * skip1] + dat[idx + (m1 + m) * skip1]) * gauss[m];
			}
		}
		// At the left border, missing taps are dropped and the rest are rescaled. With the kernel
		// 0.4026, 0.2442, 0.0545 at m1 = 0, only the right taps exist, sumGauss is 0.7013, and a
		// constant line stays constant.
		for (int m1 = 0; m1 < sym; m1++) {
			out[idx + m1 * skip1] = dat[idx + m1 * skip1] * gauss[0];
			sumGauss = gauss[0];
			for (int m = 1; m <= sym; m++) {
				if (0 <= m1 - m) {
					out[idx + m1 * skip1] += gauss[m] * dat[idx + (m1 - m) * skip1];
					sumGauss += gauss[m];
				}
				if (m1 + m < num1) {
					out[idx + m1 * skip1] += gauss[m] * dat[idx + (m1 + m) * skip1];
					sumGauss += gauss[m];
				}
			}
			out[idx + m1 * skip1] /= sumGauss;
		}
		// The right border mirrors the left one.
		for (int m1 = num1 - sym; m1 < num1; m1++) {
			out[idx + m1 * skip1] = dat[idx + m1 * skip1] * gauss[0];
			sumGauss = gauss[0];
			for (int m = 1; m <= sym; m++) {
				if (0 <= m1 - m) {
					out[idx + m1 * skip1] += gauss[m] * dat[idx + (m1 - m) * skip1];
					sumGauss += gauss[m];
				}
				if (m1 + m < num1) {
					out[idx + m1 * skip1] += gauss[m] * dat[idx + (m1 + m) * skip1];
					sumGauss += gauss[m];
				}
			}
			out[idx + m1 * skip1] /= sumGauss;
		}
	}
	return out;
}

/**
 * Double-precision copy of the float version above.
 */
private static double[] filterSymmetric(double[] dat, int skip1, int skip2, int num1, int num2, double[] gauss, int sym) {
	double sumGauss;
	double[] out = new double[num1 * num2];
	if (sym > num1) sym = num1;
	int idx;
	for (int channel = 0; channel < num2; channel++) {
		idx = channel * skip2;
		for (int m1 = sym; m1 < num1 - sym; m1++) {
			out[idx + m1 * skip1] = dat[idx + m1 * skip1] * gauss[0];
			for (int m = 1; m <= sym; m++) {
				out[idx + m1 * skip1] += (dat[idx + (m1 - m) * skip1] + dat[idx + (m1 + m) * skip1]) * gauss[m];
			}
		}
		for (int m1 = 0; m1 < sym; m1++) {
			out[idx + m1 * skip1] = dat[idx + m1 * skip1] * gauss[0];
			sumGauss = gauss[0];
			for (int m = 1; m <= sym; m++) {
				if (0 <= m1 - m) {
					out[idx + m1 * skip1] += gauss[m] * dat[idx + (m1 - m) * skip1];
					sumGauss += gauss[m];
				}
				if (m1 + m < num1) {
					out[idx + m1 * skip1] += gauss[m] * dat[idx + (m1 + m) * skip1];
					sumGauss += gauss[m];
				}
			}
			out[idx + m1 * skip1] /= sumGauss;
		}
		for (int m1 = num1 - sym; m1 < num1; m1++) {
			out[idx + m1 * skip1] = dat[idx + m1 * skip1] * gauss[0];
			sumGauss = gauss[0];
			for (int m = 1; m <= sym; m++) {
				if (0 <= m1 - m) {
					out[idx + m1 * skip1] += gauss[m] * dat[idx + (m1 - m) * skip1];
					sumGauss += gauss[m];
				}
				if (m1 + m < num1) {
					out[idx + m1 * skip1] += gauss[m] * dat[idx + (m1 + m) * skip1];
					sumGauss += gauss[m];
				}
			}
			out[idx + m1 * skip1] /= sumGauss;
		}
	}
	return out;
}

/**
 * Works like the allocating version, but writes into the caller's out at offset and returns that
 * same array, which lets gauss3D address one slice or column of a whole volume. Reads come only
 * from dat, so dat and out must be different arrays.
 */
public static float[] filterSymmetric(float[] dat, float[] out, int offset, int skip1, int skip2,
int num1, int num2, float[] gauss, int sym) {
	float sumGauss;
	if (sym > num1) sym = num1;
	int idx;
	for (int channel = 0; channel < num2; channel++) {
		idx = channel * skip2;
		// Borders are computed first and the interior last; the order does not matter because no
		// output value is read back.
		for (int m = 0; m < sym; m++) {
			out[offset + idx + m * skip1] = dat[offset + idx + m * skip1] *	gauss[0];
			sumGauss = gauss[0];
			for (int n = 1; n <= sym; n++) {
				if (0 <= m - n) {
					out[offset + idx + m * skip1] += dat[offset + idx + (m - n) * skip1] * gauss[n];
					sumGauss += gauss[n];
				}
				if (m + n < num1) {
					out[offset + idx + m * skip1] += dat[offset + idx + (m + n) * skip1] * gauss[n];
					sumGauss += gauss[n];
				}
			}
			out[offset + idx + m * skip1] /= sumGauss;
		}
		for (int m = num1 - sym; m < num1; m++) {
			out[offset + idx + m * skip1] = dat[offset + idx + m * skip1] *	gauss[0];
			sumGauss = gauss[0];
			for (int n = 1; n <= sym; n++) {
				if (0 <= m - n) {
					out[offset + idx + m * skip1] += dat[offset + idx + (m - n) * skip1] * gauss[n];
					sumGauss += gauss[n];
				}
				if (m + n < num1) {
					out[offset + idx + m * skip1] += dat[offset + idx + (m + n) * skip1] * gauss[n];
					sumGauss += gauss[n];
				}
			}
			out[offset + idx + m * skip1] /= sumGauss;
		}
		// Interior samples use all taps, whose weights already sum to 1.
		for (int m = sym; m < num1 - sym; m++) {
			out[offset + idx + m * skip1] = dat[offset + idx + m * skip1] *	gauss[0];
			for (int n = 1; n <= sym; n++) {
				out[offset + idx + m * skip1] += (dat[offset + idx + (m - n) * skip1] +
					dat[offset + idx + (m + n) * skip1]) * gauss[n];
			}
		}
	}
	return out;
}

/**
 * Neighbours flagged in the mask are left out of the weighted sum.
 */
public static float[] filterSymmetric(float[] dat, boolean[] isMasked, float[] out, int offset, int skip1, int skip2,
int num1, int num2, float[] gauss, int sym) {
	float sumGauss;
	if (sym > num1) sym = num1;
	int idx;
	for (int channel = 0; channel < num2; channel++) {
		idx = channel * skip2;
		// Every sample, at a border or not, is rescaled by the weights actually used. A flagged
		// neighbour contributes neither value nor weight, but the centre sample is always
		// weighted, even when it is flagged itself.
		for (int m = 0; m < num1; m++) {
			out[offset + idx + m * skip1] = dat[offset + idx + m * skip1] *	gauss[0];
			sumGauss = gauss[0];
			for (int n = 1; n <= sym; n++) {
				// isMasked is indexed like dat, so it must cover every position the line touches.
				if (0 <= m - n && !isMasked[offset + idx + (m - n) * skip1]) {
					out[offset + idx + m * skip1] += dat[offset + idx + (m - n) * skip1] * gauss[n];
					sumGauss += gauss[n];
				}
				if (m + n < num1 && !isMasked[offset + idx + (m + n) * skip1]) {
					out[offset + idx + m * skip1] += dat[offset + idx + (m + n) * skip1] * gauss[n];
					sumGauss += gauss[n];
				}
			}
			out[offset + idx + m * skip1] /= sumGauss;
		}
	}
	return out;
}

/**
 * Wrap-around version: neighbours beyond either end are taken from the other end. (m - n + num1) %
 * num1 stays non-negative because sym is clamped to num1; with every tap present, sumGauss is the
 * kernel sum, about 1.
 */
public static float[] periodicFilterSymmetric(float[] dat, float[] out, int offset, int skip1, int skip2,
int num1, int num2, float[] gauss, int sym) {
	float sumGauss;
	if (sym > num1) sym = num1;
	int idx;
	for (int channel = 0; channel < num2; channel++) {
		idx = channel * skip2;
		for (int m = 0; m < num1; m++) {
			out[offset + idx + m * skip1] = dat[offset + idx + m * skip1] *	gauss[0];
			sumGauss = gauss[0];
			for (int n = 1; n <= sym; n++) {
				out[offset + idx + m * skip1] += dat[offset + idx + ((m - n + num1) % num1) * skip1] * gauss[n];
				sumGauss += gauss[n];
				out[offset + idx + m * skip1] += dat[offset + idx + ((m + n) % num1) * skip1] * gauss[n];
				sumGauss += gauss[n];
			}
			out[offset + idx + m * skip1] /= sumGauss;
		}
	}
	return out;
}
/**
 * Wrap-around version that also drops flagged neighbours and rescales by the weights kept.
 */
public static float[] periodicFilterSymmetric(float[] dat, boolean[] isMasked, float[] out, int offset, int skip1, int skip2,
int num1, int num2, float[] gauss, int sym) {
	float sumGauss;
	if (sym > num1) sym = num1;
	int idx;
	for (int channel = 0; channel < num2; channel++) {
		idx = channel * skip2;
		for (int m = 0; m < num1; m++) {
			out[offset + idx + m * skip1] = dat[offset + idx + m * skip1] *	gauss[0];
			sumGauss = gauss[0];
			for (int n = 1; n <= sym; n++) {
				if (!isMasked[offset + idx + ((m - n + num1) % num1) * skip1]) {
					out[offset + idx + m * skip1] += dat[offset + idx + ((m - n + num1) % num1) * skip1] * gauss[n];
					sumGauss += gauss[n];
				}
				if (!isMasked[offset + idx + ((m + n) % num1) * skip1]) {
					out[offset + idx + m * skip1] += dat[offset + idx + ((m + n) % num1) * skip1] * gauss[n];
					sumGauss += gauss[n];
				}
			}
			out[offset + idx + m * skip1] /= sumGauss;
		}
	}
	return out;
}

/**
 * Filters one line that runs across slices: sample m is out[offset + m*skip][channel], so with
 * offset 0 and skip 1, gauss3D walks pixel channel through all mz slices. Borders are rescaled as
 * in the flat version, and out is returned.
 */
private static float[][] filterSymmetric(float[][] dat, float[][] out, int offset, int channel,
int skip, int num, float[] gauss, int sym) {
	float sumGauss;
	if (sym > num) sym = num;
	for (int m = 0; m < sym; m++) {
		out[offset + m * skip][channel] = dat[offset + m * skip][channel] *	gauss[0];
		sumGauss = gauss[0];
		for (int n = 1; n <= sym; n++) {
			if (0 <= m - n) {
				out[offset + m * skip][channel] += dat[offset + (m - n) * skip][channel] * gauss[n];
				sumGauss += gauss[n];
			}
			if (m + n < num) {
				out[offset + m * skip][channel] += dat[offset + (m + n) * skip][channel] * gauss[n];
				sumGauss += gauss[n];
			}
		}
		out[offset + m * skip][channel] /= sumGauss;
	}
	for (int m = num - sym; m < num; m++) {
		out[offset + m * skip][channel] = dat[offset + m * skip][channel] *	gauss[0];
		sumGauss = gauss[0];
		for (int n = 1; n <= sym; n++) {
			if (0 <= m - n) {
				out[offset + m * skip][channel] += dat[offset + (m - n) * skip][channel] * gauss[n];
				sumGauss += gauss[n];
			}
			if (m + n < num) {
				out[offset + m * skip][channel] += dat[offset + (m + n) * skip][channel] * gauss[n];
				sumGauss += gauss[n];
			}
		}
		out[offset + m * skip][channel] /= sumGauss;
	}
	for (int m = sym; m < num - sym; m++) {
		out[offset + m * skip][channel] = dat[offset + m * skip][channel] *	gauss[0];
		for (int n = 1; n <= sym; n++) {
			out[offset + m * skip][channel] +=
				(dat[offset + (m - n) * skip][channel] + dat[offset + (m + n) * skip][channel]) * gauss[n];
		}
	}
	return out;
}

/**
 * Double counterpart of the offset version, used by the flat double gauss3D.
 */
private static double[] filterSymmetric(double[] dat, double[] out, int offset, int skip1, int skip2,
int num1, int num2, double[] gauss, int sym) {
	double sumGauss;
	if (sym > num1) sym = num1;
	int idx;
	for (int channel = 0; channel < num2; channel++) {
		idx = channel * skip2;
		for (int m = 0; m < sym; m++) {
			out[offset + idx + m * skip1] = dat[offset + idx + m * skip1] *	gauss[0];
			sumGauss = gauss[0];
			for (int n = 1; n <= sym; n++) {
				if (0 <= m - n) {
					out[offset + idx + m * skip1] += dat[offset + idx + (m - n) * skip1] * gauss[n];
					sumGauss += gauss[n];
				}
				if (m + n < num1) {
					out[offset + idx + m * skip1] += dat[offset + idx + (m + n) * skip1] * gauss[n];
					sumGauss += gauss[n];
				}
			}
			out[offset + idx + m * skip1] /= sumGauss;
		}
		for (int m = num1 - sym; m < num1; m++) {
			out[offset + idx + m * skip1] = dat[offset + idx + m * skip1] *	gauss[0];
			sumGauss = gauss[0];
			for (int n = 1; n <= sym; n++) {
				if (0 <= m - n) {
					out[offset + idx + m * skip1] += dat[offset + idx + (m - n) * skip1] * gauss[n];
					sumGauss += gauss[n];
				}
				if (m + n < num1) {
					out[offset + idx + m * skip1] += dat[offset + idx + (m + n) * skip1] * gauss[n];
					sumGauss += gauss[n];
				}
			}
			out[offset + idx + m * skip1] /= sumGauss;
		}
		for (int m = sym; m < num1 - sym; m++) {
			out[offset + idx + m * skip1] = dat[offset + idx + m * skip1] *	gauss[0];
			for (int n = 1; n <= sym; n++) {
				out[offset + idx + m * skip1] += (dat[offset + idx + (m - n) * skip1] +
					dat[offset + idx + (m + n) * skip1]) * gauss[n];
			}
		}
	}
	return out;
}

/**
 * Double counterpart of the slice-array version.
 */
private static double[][] filterSymmetric(double[][] dat, double[][] out, int offset, int channel,
int skip, int num, double[] gauss, int sym) {
	double sumGauss;
	if (sym > num) sym = num;
	for (int m = 0; m < sym; m++) {
		out[offset + m * skip][channel] = dat[offset + m * skip][channel] *	gauss[0];
		sumGauss = gauss[0];
		for (int n = 1; n <= sym; n++) {
			if (0 <= m - n) {
				out[offset + m * skip][channel] += dat[offset + (m - n) * skip][channel] * gauss[n];
				sumGauss += gauss[n];
			}
			if (m + n < num) {
				out[offset + m * skip][channel] += dat[offset + (m + n) * skip][channel] * gauss[n];
				sumGauss += gauss[n];
			}
		}
		out[offset + m * skip][channel] /= sumGauss;
	}
	for (int m = num - sym; m < num; m++) {
		out[offset + m * skip][channel] = dat[offset + m * skip][channel] *	gauss[0];
		sumGauss = gauss[0];
		for (int n = 1; n <= sym; n++) {
			if (0 <= m - n) {
				out[offset + m * skip][channel] += dat[offset + (m - n) * skip][channel] * gauss[n];
				sumGauss += gauss[n];
			}
			if (m + n < num) {
				out[offset + m * skip][channel] += dat[offset + (m + n) * skip][channel] * gauss[n];
				sumGauss += gauss[n];
			}
		}
		out[offset + m * skip][channel] /= sumGauss;
	}
	for (int m = sym; m < num - sym; m++) {
		out[offset + m * skip][channel] = dat[offset + m * skip][channel] *	gauss[0];
		for (int n = 1; n <= sym; n++) {
			out[offset + m * skip][channel] +=
				(dat[offset + (m - n) * skip][channel] + dat[offset + (m + n) * skip][channel]) * gauss[n];
		}
	}
	return out;
}

/**
 * The kernel is 2*size+1
 */
public static float[] ffilterGenerateGauss(double sigma, int size) {
	// Copies the double kernel into float precision.
	double[] gauss = filterGenerateGauss(sigma, size);
	float[] fgauss = new float[gauss.length];
	for (int m = 0; m < fgauss.length; m++) {
		fgauss[m] = (float) gauss[m];
	}
	return fgauss;
}

/**
 * The kernel is 2*size+1
 */
public static double[] filterGenerateGauss(double sigma, int size) {
	// Builds the one-sided kernel gauss[n] = exp(-n*n/(2*sigma*sigma)) for n = 0..size, scaled so
	// that gauss[0] plus twice the others equals 1. Sigma 1 and size 2 give 1, 0.6065, 0.1353 with
	// a sum of 2.4838, normalised to 0.4026, 0.2442, 0.0545. Size 0 gives {1}. Sigma 0 makes f
	// infinite, so every tap beyond the centre is 0 and the data pass through unchanged.
	double f = 1 / (2 * sigma * sigma);
	double sumGauss = 1;
	double[] gauss = new double[size + 1];
	gauss[0] = 1;
	for (int n = 1; n <= size; n++) {
		gauss[n] = Math.exp(-f * n * n);
		sumGauss += 2 * gauss[n];
	}
	sumGauss = 1 / sumGauss;
	for (int n = 0; n <= size; n++) {
		gauss[n] *= sumGauss;
	}
	return gauss;
}

/**
 * NaN-aware separable smoothing: an x pass and then a y pass, with truncated, rescaled borders.
 * Both sizes must be 0 or more, because each kernel is built from them directly.
 */
public static double[] ngauss2D(double[] dat, int mx, int my, double sigmaX, double sigmaY,
int sizeX, int sizeY) {
	double[] tmp1 = new double[mx * my];
	double[] tmp2 = new double[mx * my];
	return nfilterSymmetric(nfilterSymmetric(dat, 1, mx, mx, my,
		filterGenerateGauss(sigmaX, sizeX), sizeX), mx, 1, my, mx,
		filterGenerateGauss(sigmaY, sizeY), sizeY);
}

/**
 * p1 and p2 select periodic borders in x and y.
 */
public static double[] ngauss2D(double[] dat, int mx, int my, double sigmaX, double sigmaY,
int sizeX, int sizeY, boolean p1, boolean p2) {
	// Chooses wrap-around or truncated borders separately for each axis; the y pass reads the x
	// pass's output.
	double[] tmp1 = new double[mx * my];
	double[] tmp2 = new double[mx * my];
	double[] kernel = filterGenerateGauss(sigmaX, sizeX);
	if (p1 == true) tmp1 = nfilterSymmetricPeriodic(dat, 1, mx, mx, my, kernel, sizeX);
	else tmp1 = nfilterSymmetric(dat, 1, mx, mx, my, kernel, sizeX);
	kernel = filterGenerateGauss(sigmaY, sizeY);
	if (p2 == true) tmp2 = nfilterSymmetricPeriodic(tmp1, mx, 1, my, mx, kernel, sizeY);
	else tmp2 = nfilterSymmetric(tmp1, mx, 1, my, mx, kernel, sizeY);
	return tmp2;
}

/**
 * NaN values stay NaN and are left out of their neighbours' sums.
 */
private static double[] nfilterSymmetric(double[] dat, int skip1, int skip2, int num1, int num2,
double[] gauss, int sym) {
	// As an example, with sym 1, a value whose two neighbours are both NaN keeps its own value,
	// since the result is v*w0 / w0.
	double sumGauss;
	double[] out = new double[num1 * num2];
	if (sym > num1) sym = num1;
	int idx;
	for (int channel = 0; channel < num2; channel++) {
		idx = channel * skip2;
		for (int m1 = 0; m1 < num1; m1++) {
			if (Double.isNaN(dat[idx + m1 * skip1])) {
				out[idx + m1 * skip1] = Double.NaN;
				continue;
			}
			out[idx + m1 * skip1] = dat[idx + m1 * skip1] * gauss[0];
			sumGauss = gauss[0];
			for (int m = 1; m <= sym; m++) {
				if (0 <= m1 - m && !Double.isNaN(dat[idx + (m1 - m) * skip1])) {
					out[idx + m1 * skip1] += dat[idx + (m1 - m) * skip1] * gauss[m];
					sumGauss += gauss[m];
				}
				if (m1 + m < num1 && !Double.isNaN(dat[idx + (m1 + m) * skip1])) {
					out[idx + m1 * skip1] += dat[idx + (m1 + m) * skip1] * gauss[m];
					sumGauss += gauss[m];
				}
			}
			out[idx + m1 * skip1] /= sumGauss;
		}
	}
	return out;
}

/**
 * Wrap-around NaN-aware pass: neighbour indices use (m1 - m + num1) % num1 and (m1 + m) % num1,
 * which stay non-negative because sym is clamped to num1. Each sample is divided by the weights of
 * its valid neighbours.
 */
private static double[] nfilterSymmetricPeriodic(double[] dat, int skip1, int skip2, int num1, int num2,
double[] gauss, int sym) {
	double sumGauss;
	double[] out = new double[num1 * num2];

	if (sym > num1) sym = num1;
	int idx;
	for (int channel = 0; channel < num2; channel++) {
		idx = channel * skip2;
		for (int m1 = 0; m1 < num1; m1++) {
			if (Double.isNaN(dat[idx + m1 * skip1])) {
				out[idx + m1 * skip1] = Double.NaN;
				continue;
			}
			out[idx + m1 * skip1] = dat[idx + m1 * skip1] * gauss[0];
			sumGauss = gauss[0];
			for (int m = 1; m <= sym; m++) {
				if (!Double.isNaN(dat[idx + ((m1 - m + num1) % num1) * skip1])) {
					out[idx + m1 * skip1] += dat[idx + ((m1 - m + num1) % num1) * skip1] * gauss[m];
					sumGauss += gauss[m];
				}
				if (!Double.isNaN(dat[idx + ((m1 + m) % num1) * skip1])) {
					out[idx + m1 * skip1] += dat[idx + ((m1 + m) % num1) * skip1] * gauss[m];
					sumGauss += gauss[m];
				}
			}
			out[idx + m1 * skip1] /= sumGauss;
		}
	}
	return out;
}

/**
 * Non-separable 2D filter that skips NaN values.
 */
public static double[] nngauss2D(double[] dat, int mx, int my, double sigmaX, double sigmaY,
int sizeX, int sizeY) {
	// gauss supplies the x weights and gaussY the y weights; a neighbour at offset (dx, dy) gets
	// gauss[|dx|]*gaussY[|dy|]. sizeX must be 0 or more, because the x kernel is built from it
	// directly.
	double[] gauss = filterGenerateGauss(sigmaX, sizeX);
	// The y kernel is built with a non-negative size so gaussY has at least one element; the
	// quadrant loops below read gaussY[m2] only for 0 <= m2 <= sizeY, so with sizeY < 0 they run zero times.
	double[] gaussY = filterGenerateGauss(sigmaY, Math.max(sizeY, 0));
	double sumGauss;
	double[] out = new double[mx * my];
	int idx;
	for (int y = 0; y < my; y++) {
		for (int x = 0; x < mx; x++) {
			idx = x + y * mx;
			if (Double.isNaN(dat[idx])) {
				out[idx] = Double.NaN;
				continue;
			}
			// The centre weight starts the sum, so the output is a weighted mean of the centre and
			// its valid neighbours inside the image.
			sumGauss = gauss[0] * gaussY[0];
			out[idx] = dat[idx] * sumGauss;
			// Every neighbour other than the centre is visited once; a zero offset is taken only
			// on the minus side so row and column pixels are not counted twice, and each of the
			// four quadrant terms uses the same product weight.
			for (int m2 = 0; m2 <= sizeY; m2++) {
				for (int m1 = 0; m1 <= sizeX; m1++) {
					if (m1 == 0 && m2 == 0) continue;
					double factor = gauss[m1] * gaussY[m2];
					if (0 <= x - m1 && 0 <= y - m2 && !Double.isNaN(dat[idx - m1 - m2 * mx])) {
						out[idx] += dat[idx - m1 - m2 * mx] * factor;
						sumGauss += factor;
					}
					if (m1 > 0 && x + m1 < mx && 0 <= y - m2 && !Double.isNaN(dat[idx + m1 - m2 * mx])) {
						out[idx] += dat[idx + m1 - m2 * mx] * factor;
						sumGauss += factor;
					}
					if (m2 > 0 && 0 <= x - m1 && y + m2 < my && !Double.isNaN(dat[idx - m1 + m2 * mx])) {
						out[idx] += dat[idx - m1 + m2 * mx] * factor;
						sumGauss += factor;
					}
					if (m1 > 0 && m2 > 0 && x + m1 < mx && y + m2 < my && !Double.isNaN(dat[idx + m1 + m2 * mx])) {
						out[idx] += dat[idx + m1 + m2 * mx] * factor;
						sumGauss += factor;
					}
				}
			}
			// A valid centre always contributes, so sumGauss is at least gauss[0]*gaussY[0] and
			// the division is defined.
			out[idx] /= sumGauss;
		}
	}
	return out;
}
} // end of class xGauss
