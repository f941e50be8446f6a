package xjava.utilities;

import java.awt.Color;
import java.io.File;
import java.util.Date;
import java.util.Random;
import java.util.Vector;

import xjava.colorimetry.xColorimetry;
import xjava.display.xDisplay;
import xjava.file.xImageVolIO;
import xjava.imagegrabber.xImageGrabber;

/**
 * Reads image data, either from a single file or volumetric image data from a
 * directory. The image data is supposed to contain labeled regions. The program
 * allocates a colour to each region and returns the such colored image or image
 * volume where each region will get a different colour. The images are written
 * to the same directory as the input image by starting the image name with a
 * prefix and appending consecutive numbers.
 */
public class xRandomRGB {
	public final static boolean DEBUG = false;
	public static void main(String[] argv) {

		// get arguments
		// -----------------------------------
		// set variables
		String imgDir = "E:/Data/Images/Cryo/a1_21100401_FIB-nt_Ref750_35kx/5mask6/";
		String picDirNew = null;
		String prefix = "x";
		long rand = (new Date()).getTime();
		double fctLmin = 0.0d;
		double fctLmax = 0.0d;
		String baseName = "";
		boolean dispIma = false;

		// incomplete arguments
		if (argv.length == 0) {
			String[] newArgv = { "-u" };
			argv = newArgv;
		}

		// set description and default variable values
		Object[] propsIn = xArgs
				.getArgs(
						argv,
						"xjava.utilities.xRandomRGB",
						"Reads image data, either from a single file or volumetric image data from a directory.  "
								+ "The image data is supposed to contain labeled regions.  The program allocates a colour "
								+ "to each region and returns the such colored image or image volume where each region "
								+ "will get a different colour.  The images are written to the same directory as the input "
								+ "image by starting the image name with a prefix and appending consecutive numbers.",
						new xArgs()
								.put("-i  <filename>",
										's',
										"Input image file or directory.  (Default: '"
												+ imgDir + "')")
								.put("-o  <filename>",
										's',
										"Output directory.  (Default: '"
												+ picDirNew + "')")
								.put("-p  <prefix>",
										's',
										"Prefix for output images(Default: '"
												+ prefix + "')")
								.put("-r  <seed>", 'i',
										"Seed for random number(Default: '"
												+ rand + "')")
								.put("-ll  <offsetLow>",
										'd',
										"Lift lowermost lightness by this offset (Lab)(Default: '"
												+ fctLmin + "')")
								.put("-lu  <offsetUp>",
										'd',
										"Lift uppermost lightness by this offset (Lab)(Default: '"
												+ fctLmax + "')")
								.put("-d",
										'b',
										"Display?  (Default: '"
												+ dispIma + "')"));
		// get arguments
		int claLoc = 0;
		// propsIn entries follow the order of the put calls: -i, -o, -p, -r, -ll, -lu, -d. claLoc
		// must be advanced once per option, in that order.
		if (propsIn[claLoc++] != null)
			imgDir = (String) propsIn[claLoc - 1];
		if (propsIn[claLoc++] != null)
			picDirNew = ((String) propsIn[claLoc - 1]).replace('\\', '/');
		// A value for -o that is not an existing directory is treated as a file name. Its name
		// without extension becomes baseName, and its parent becomes the output directory. For
		// example, "out/seg.tif" gives directory "out" and base "seg"; a bare "seg.tif" gives ".".
		if (picDirNew != null && !(new File(picDirNew)).isDirectory()) {
			baseName = picDirNew.substring(picDirNew.lastIndexOf('/') + 1);
			if (baseName.indexOf('.') >= 0)
				baseName = baseName.substring(0, baseName.lastIndexOf('.'));
			if (picDirNew.indexOf('/') >= 0)
				picDirNew = picDirNew.substring(0, picDirNew.lastIndexOf('/'));
			else
				picDirNew = ".";
		}
		if (propsIn[claLoc++] != null)
			prefix = (String) propsIn[claLoc - 1];
		// The seed option is read as an Integer. The default is the current time in milliseconds
		// as a long.
		if (propsIn[claLoc++] != null)
			rand = ((Integer) propsIn[claLoc - 1]).intValue();
		if (propsIn[claLoc++] != null)
			fctLmin = ((Double) propsIn[claLoc - 1]).doubleValue();
		if (propsIn[claLoc++] != null)
			fctLmax = ((Double) propsIn[claLoc - 1]).doubleValue();
		// -d is a flag, so its presence flips the default false to true.
		if (propsIn[claLoc++] != null)
			dispIma = !dispIma;

		// read image data
		// -----------------------------------------
		System.out.println("read image volume");
		// Slices are assumed stored z-major in one array: element (x, y, z) sits at index x + y*nx
		// + z*nx*ny for row-major slices.
		Object[] useIma = xImageVolIO.readVol(imgDir, 'i', false);
		int nx = ((Integer) useIma[0]).intValue();
		int ny = ((Integer) useIma[1]).intValue();
		int nz = ((Integer) useIma[2]).intValue();
		int[] imacol = (int[]) useIma[3];
		// image resolution
		double dx = 1;
		double dy = 1;
		double dz = 1;

		// colourize labels and write new picture
		// ------------------------------------------------
		int[] imaOut = colorizeLabels(imacol, rand, true, fctLmin, fctLmax);
		if (picDirNew != null) {
			System.out.println("write new images");
			for (int i = 0; i < nz; i++) {
				// The slice number is zero-padded to ceil(log10(nz)) digits. For example, nz = 120
				// gives "007". With nz = 1 the width is 0 and no number is appended.
				String z_str = "000000" + i;
				String picFile = picDirNew
						+ "/"
						+ prefix
						+ baseName
						+ z_str
								.substring(
										z_str.length()
												- (int) Math.ceil(Math.log(nz)
														/ Math.log(10)),
										z_str.length()) + ".tif";
				int j = 0;
				// An existing file is never overwritten. "_0", "_1" and so on are appended until
				// the name is free.
				while ((new File(picFile)).exists()) {
					z_str = "000000" + i;
					picFile = picDirNew
							+ "/"
							+ prefix
							+ baseName
							+ z_str.substring(
									z_str.length()
											- (int) Math.ceil(Math.log(nz)
													/ Math.log(10)),
									z_str.length()) + "_" + (j++) + ".tif";
				}
				int[] thisSlice = new int[nx * ny];
				// Copies slice i out of the z-major output volume.
				for (int k = 0; k < thisSlice.length; k++)
					thisSlice[k] = imaOut[k + i * nx * ny];
				xImageGrabber grab = new xImageGrabber();
				// Each slice is written as a 3-channel, 8-bit TIFF from packed RGB ints.
				grab.setSize(nx, ny, 3, 8);
				grab.setColorType(5);
				grab.setImgType("tiff");
				grab.setOutPixelsCompact(thisSlice);
				grab.writeOutImage(picFile);
			}
		}

		// display results
		// ---------------------
		if (dispIma) {
			// A single slice is shown as a 2-D image; anything more is shown as a volume.
			if (nz == 1) {
				xDisplay.DispIma(nx, ny, imacol, "original image", true, 2);
				xDisplay.DispRgbIma(nx, ny, imaOut, "label image", true);
			} else {
				xDisplay.DispVol(nx, ny, nz, 1024, 1024, 0, imacol,
						"original volume", true, 2);
				xDisplay.DispRgbVol(nx, ny, nz, 1024, 1024, 0, imaOut,
						"label volume", true);
			}
		}
	}

	/**
	 * Allocates a colour to each label of a one dimensional image array.
	 * Background will be assigned to black.
	 * 
	 * @param image
	 *            one dimensional image array composed of 'int' type
	 * @param mindist
	 *            minimum distance of colours in RGB-space (a good value would be
	 *            0.3).
	 * @return one dimensional array of same length as input array
	 */
	public static int[] colorizeLabels(int[] image, double mindist) {
		// get maximum label
		int maxLabel = 0;
		for (int i = 0; i < image.length; i++)
			if (image[i] > maxLabel)
				maxLabel = image[i];
		// colorize
		int[] colors = colorTable(maxLabel, mindist);
		// colour image (background stays zero)
		int[] out = new int[image.length];
		// Label k takes colors[k-1]. Zero and negative values stay 0, which is black with zero
		// alpha. The largest label bounds the table size.
		for (int i = 0; i < image.length; i++)
			if (image[i] > 0)
				out[i] = colors[image[i] - 1];
		return out;
	}

	/**
	 * Allocates a colour to each label of a two dimensional image array.
	 * Background will be assigned to black.
	 * 
	 * @param image
	 *            two dimensional image array composed of 'int' type
	 * @param mindist
	 *            minimum distance of colours in RGB-space (a good value would be
	 *            0.3).
	 * @return two dimensional array of same lethgth as input array
	 */
	public static int[][] colorizeLabels(int[][] image, double mindist) {
		// get maximum label
		int maxLabel = 0;
		for (int i = 0; i < image.length; i++)
			for (int j = 0; j < image[i].length; j++)
				if (image[i][j] > maxLabel)
					maxLabel = image[i][j];
		// colorize
		int[] colors = colorTable(maxLabel, mindist);
		// colour image (background stays zero)
		int[][] out = new int[image.length][];
		for (int i = 0; i < image.length; i++) {
			out[i] = new int[image[i].length];
			// Rows may differ in length; each output row copies its input row's length.
			for (int j = 0; j < image[i].length; j++)
				if (image[i][j] > 0)
					out[i][j] = colors[image[i][j] - 1];
		}
		return out;
	}

	/**
	 * Allocates a colour from a colour table to each label of a one dimensional
	 * image array. Background will be assigned to black.
	 * 
	 * @param image
	 *            one dimensional image array composed of 'int' type
	 * @param colors
	 *            colors from which to select: length of array must be as long
	 *            as maximum label in 'image'.
	 */
	public static int[] colorizeLabels(int[] image, int[] colors) {
		// colour image (background stays zero)
		int[] out = new int[image.length];
		// Labels greater than colors.length throw an ArrayIndexOutOfBoundsException.
		for (int i = 0; i < image.length; i++)
			if (image[i] > 0)
				out[i] = colors[image[i] - 1];
		return out;
	}

	/**
	 * Allocates a colour from a colour table to each label of a two dimensional
	 * image array. Background will be assigned to black.
	 * 
	 * @param image
	 *            two dimensional image array composed of 'int' type
	 * @param colors
	 *            colors from which to select: length of array must be as long
	 *            as maximum label in 'image'.
	 */
	public static int[][] colorizeLabels(int[][] image, int[] colors) {
		// colour image (background stays zero)
		int[][] out = new int[image.length][];
		for (int i = 0; i < image.length; i++) {
			out[i] = new int[image[i].length];
			for (int j = 0; j < image[i].length; j++)
				if (image[i][j] > 0)
					out[i][j] = colors[image[i][j] - 1];
		}
		return out;
	}

	/**
	 * Sets new colours for each unique value of the image (besides background)
	 * from a colour table.
	 * 
	 * @param image
	 *            one dimensional image array composed of 'int' type
	 * @param uniqueInt
	 *            unique greylevel values in image.
	 * @param newColor
	 *            corresponding new colours. The length of uniqueInt and
	 *            newColors must correspond.
	 */
	public static int[] colorizeLabels(int[] image, int[] uniqueInt,
			int[] newColor) {
		// colored image (background stays zero)
		int[] imaNew = new int[image.length];
		for (int i = 0; i < image.length; i++)
			if (image[i] > 0) {
				// Linear search for the label among uniqueInt. Labels not found are reported and
				// left at 0.
				int j = 0;
				while (j < uniqueInt.length && image[i] != uniqueInt[j])
					j++;
				if (j < uniqueInt.length)
					imaNew[i] = newColor[j];
				else
					System.out
							.println("error xRandomRGB.colorizeLabels: wrong unique values");
			}
		return imaNew;
	}

	/**
	 * This method creates a color table with at least the given number of
	 * colours. The colours are taken from successively finer grids in RGB-color
	 * space; colours too close to black (controlled by mindist) and white are
	 * left out, and the colours of each grid step are shuffled.
	 * 
	 * @param nLabel
	 *            number of labels
	 * @param mindist
	 *            minimum distance of colours in RGB-space (a good value would be
	 *            0.3).
	 */
	public static int[] colorTable(int nLabel, double mindist) {
		// set variables
		int[] colors = new int[nLabel];
		int startInd = 0;
		int endInd = 0;
		double mindist2 = mindist * mindist * 3.0d;
		double rgbStep = 1.0d;
		// fill in colours
		while (endInd < nLabel) {
			for (double i = 0.0d; i <= 1.0d; i += rgbStep)
				for (double j = 0.0d; j <= 1.0d; j += rgbStep)
					for (double k = 0.0d; k <= 1.0d; k += rgbStep) {
						double dist = i * i + j * j + k * k;
						// The first pass, with step 1, takes the cube corners. Each finer pass
						// keeps only points with at least one coordinate an odd multiple of the
						// step, that is, points that are new on this grid. Earlier colours are
						// never repeated.
						if ((rgbStep == 1.0d
								|| i / (2 * rgbStep) - (int) (i / (2 * rgbStep)) > 0
								|| j / (2 * rgbStep) - (int) (j / (2 * rgbStep)) > 0
								|| k / (2 * rgbStep) - (int) (k / (2 * rgbStep)) > 0)
								&& dist > mindist2 && dist < 3.0d) {
							colors[endInd++] = (new Color((float) i,
									(float) j, (float) k)).getRGB();
							// When the array fills, its size is doubled, so a pass can overshoot
							// nLabel. The table returned may be longer than nLabel.
							if (endInd >= colors.length) {
								int[] colorsNew = new int[2 * colors.length];
								System.arraycopy(colors, 0, colorsNew, 0,
										colors.length);
								colors = colorsNew;
							}
						}
					}
			// randomize colour sequence of last set
			int[] randInd = new int[endInd - startInd];
			Vector noGot = new Vector();
			for (int i = 0; i < endInd - startInd; i++)
				noGot.add(new Integer(i));
			// Seed 0 is fixed, so the shuffle within each pass, and therefore the whole table, is
			// identical on every call.
			Random rand = new Random(0);
			for (int i = 0; i < endInd - startInd; i++)
				randInd[i] = ((Integer) noGot.remove((int) Math.round(rand
						.nextDouble() * (noGot.size() - 1)))).intValue();
			int[] colorsTemp = new int[endInd - startInd];
			System.arraycopy(colors, startInd, colorsTemp, 0,
					colorsTemp.length);
			for (int i = 0; i < colorsTemp.length; i++)
				colors[startInd + i] = colorsTemp[randInd[i]];
			// set up for next step
			rgbStep /= 2.0d;
			startInd = endInd;
		}
		// rescale colorTable
		if (endInd != colors.length) {
			int[] colorsNew = new int[endInd];
			System.arraycopy(colors, 0, colorsNew, 0, endInd);
			colors = colorsNew;
		}
		return colors;
	}

	/**
	 * This method creates a color table with a given number of colours whose
	 * lightness lies between lMin and lMax. It starts with six colours of
	 * lightness lMin and lMax and then repeatedly adds the candidate colour
	 * with the largest CIE 1976 colour difference to the colours already
	 * selected.
	 * 
	 * @param nLabel
	 *            number of labels
	 * @param lMin
	 *            lowest lightness
	 * @param lMax
	 *            highest lightness
	 */
	public static int[] colorTable(int nLabel, double lMin, double lMax) {
		// set variables
		int[] colors = new int[nLabel];
		int ind = 0;
		// fill in colours
		xColorimetry area = (new xColorimetry(255.0d, 255.0d, 255.0d, "sRGB"))
				.sRGB2XYZ();
		// Integer step per channel over 0..255. For example, nLabel = 4 gives a step of 64, so the
		// values are 0, 64, 128 and 192 (256 is excluded). That is 4^3 = 64 candidates before the
		// lightness filter.
		int incr = Math.max(1, (256) / nLabel);
		for (int i = 0; i <= 255; i += incr)
			for (int j = 0; j <= 255; j += incr)
				for (int k = 0; k <= 255; k += incr) {
					xColorimetry sRGB = new xColorimetry(i, j, k, "sRGB");
					xColorimetry Lab = sRGB.sRGB2XYZ().XYZ2Lab(area);
					xColorimetry Lch = Lab.Lab2Lch();
					// Get1 of the Lch colour is its lightness. Only candidates within [lMin, lMax]
					// are kept.
					if (lMin <= Lch.get1() && Lch.get1() <= lMax) {
						if (ind >= colors.length) {
							int[] colorsNew = new int[2 * colors.length];
							System.arraycopy(colors, 0, colorsNew, 0,
									colors.length);
							colors = colorsNew;
						}
						colors[ind++] = (new Color(i, j, k)).getRGB();
					}
				}
		// rescale colours
		int[] colorsTemp = new int[ind];
		System.arraycopy(colors, 0, colorsTemp, 0, colorsTemp.length);
		colors = colorsTemp;
		// start colours at lowest and highest lightness
		xColorimetry[] Lch1 = { new xColorimetry(lMin, 100.0d, 0.0d, "Lch"),
				new xColorimetry(lMin, 100.0d, 136.0d, "Lch"),
				new xColorimetry(lMin, 100.0d, 240.0d, "Lch"),
				new xColorimetry(lMax, 100.0d, 0.0d, "Lch"),
				new xColorimetry(lMax, 100.0d, 102.0d, "Lch"),
				new xColorimetry(lMax, 100.0d, 240.0d, "Lch") };
		xColorimetry[] sRGB1 = new xColorimetry[Lch1.length];
		for (int i = 0; i < sRGB1.length; i++)
			sRGB1[i] = Lch1[i].Lch2Lab().Lab2XYZ(area).XYZ2sRGB();
		int[] mindistCol = new int[nLabel];
		int mindistLab = nLabel;
		// At most six start colours are used, and fewer when nLabel is smaller.
		if (nLabel < sRGB1.length)
			mindistLab = nLabel;
		else
			mindistLab = sRGB1.length;
		for (int i = 0; i < mindistLab; i++) {
			float r = (float) sRGB1[i].get1(), g = (float) sRGB1[i].get2(), b = (float) sRGB1[i]
					.get3();
			// The Lch start points may fall outside the sRGB gamut, so each channel is clamped to
			// 0..255 before building a Color.
			if (r < 0)
				r = 0;
			if (r > 255)
				r = 255;
			if (g < 0)
				g = 0;
			if (g > 255)
				g = 255;
			if (b < 0)
				b = 0;
			if (b > 255)
				b = 255;
			mindistCol[i] = (new Color(Math.round(r), Math.round(g),
					Math.round(b))).getRGB();
		}
		// select maximum distance colour
		while (mindistLab < nLabel) {
			double[] deltaE = new double[colors.length];
			double delta;
			for (int i = 0; i < colors.length; i++) {
				xColorimetry Lab1 = (new xColorimetry(
						(new Color(colors[i])).getRed(),
						(new Color(colors[i])).getGreen(),
						(new Color(colors[i])).getBlue(), "sRGB"))
						.sRGB2XYZ().XYZ2Lab(area);
				// For each candidate, deltaE becomes its smallest CIE 1976 difference to the
				// colours chosen so far, capped at 100.
				deltaE[i] = 100d;
				for (int j = 0; j < mindistLab; j++) {
					xColorimetry Lab2 = (new xColorimetry(
							(new Color(mindistCol[j])).getRed(),
							(new Color(mindistCol[j])).getGreen(),
							(new Color(mindistCol[j])).getBlue(), "sRGB"))
							.sRGB2XYZ().XYZ2Lab(area);
					delta = Lab1.deltaE1976(Lab2);
					if (delta < deltaE[i])
						deltaE[i] = delta;
				}
			}
			// The candidate with the largest nearest-chosen distance is appended. The sort is
			// assumed ascending, so the last index is the maximum.
			int[] deltaSort = xSort.sort(deltaE);
			mindistCol[mindistLab++] = colors[deltaSort[deltaSort.length - 1]];
		}
		return mindistCol;
	}

	/**
	 * This method creates a color table with a given number of colours. The
	 * colours are evenly distributed in HSB-color space.
	 * 
	 * @param nLabel
	 *            number of labels
	 */
	public static int[] ncolorTable(int nLabel) {
		int[] colors = new int[nLabel];
		for (int i = 0; i < nLabel; i++) {
			Random rand = new Random();
			// Hues are evenly spaced at i/nLabel; for example, nLabel = 4 gives 0, 0.25, 0.5 and
			// 0.75. Saturation is 0.9 and brightness 1.
			colors[i] = Color.getHSBColor((float) i / nLabel,
					0.9f, 1.0f).getRGB();
		}
		return colors;
	}

	/**
	 * This method creates a color table with a given number of colours. First,
	 * the colours are distributed about equially in RGB-color space and
	 * randomized. A good mindist value would be 0.3. Then the colours with the
	 * largest CIE 1976 colour difference to their nearest neighbour are
	 * selected.
	 * 
	 * @param nLabel
	 *            number of labels
	 * @param mindist
	 *            minimum distance of colours in RGB-space (a good value would be
	 *            0.3).
	 */
	public static int[] ncolorTable(int nLabel, double mindist) {
		// set variables
		int[] colors = new int[nLabel];
		int startInd = 0;
		int endInd = 0;
		double mindist2 = mindist * mindist * 3.0d;
		double rgbStep = 1.0d;
		// fill in colours
		while (endInd < nLabel) {
			for (double i = 0.0d; i <= 1.0d; i += rgbStep)
				for (double j = 0.0d; j <= 1.0d; j += rgbStep)
					for (double k = 0.0d; k <= 1.0d; k += rgbStep) {
						double dist = i * i + j * j + k * k;
						if ((rgbStep == 1.0d
								|| i / (2 * rgbStep) - (int) (i / (2 * rgbStep)) > 0
								|| j / (2 * rgbStep) - (int) (j / (2 * rgbStep)) > 0
								|| k / (2 * rgbStep) - (int) (k / (2 * rgbStep)) > 0)
								&& dist > mindist2 && dist < 3.0d) {
							colors[endInd++] = (new Color((float) i,
									(float) j, (float) k)).getRGB();
							if (endInd >= colors.length) {
								int[] colorsNew = new int[2 * colors.length];
								System.arraycopy(colors, 0, colorsNew, 0,
										colors.length);
								colors = colorsNew;
							}
						}
					}
			// randomize colour sequence of last set
			int[] randInd = new int[endInd - startInd];
			Vector noGot = new Vector();
			for (int i = 0; i < endInd - startInd; i++)
				noGot.add(new Integer(i));
			Random rand = new Random(0);
			for (int i = 0; i < endInd - startInd; i++)
				randInd[i] = ((Integer) noGot.remove((int) Math.round(rand
						.nextDouble() * (noGot.size() - 1)))).intValue();
			int[] colorsTemp = new int[endInd - startInd];
			System.arraycopy(colors, startInd, colorsTemp, 0,
					colorsTemp.length);
			for (int i = 0; i < colorsTemp.length; i++)
				colors[startInd + i] = colorsTemp[randInd[i]];
			// set up for next step
			rgbStep /= 2.0d;
			startInd = endInd;
		}
		// rescale colorTable
		if (endInd != colors.length) {
			int[] colorsNew = new int[endInd];
			System.arraycopy(colors, 0, colorsNew, 0, endInd);
			colors = colorsNew;
		}

		xColorimetry area = (new xColorimetry(255.0d, 255.0d, 255.0d, "sRGB"))
				.sRGB2XYZ();
		// calculate Euclidian distances
		double[] distance = new double[colors.length];
		// Each candidate's distance starts large, so the first real ΔE replaces it.
		for (int i = 0; i < distance.length; i++)
			distance[i] = Integer.MAX_VALUE;
		// This is an O(n^2) all-pairs ΔE computation, where n is the generated table size.
		for (int i = 0; i < colors.length; i++)
			for (int j = 0; j < colors.length; j++)
				if (j != i) {
					// sRGB->Lab
					xColorimetry Lab1 = (new xColorimetry(
							(new Color(colors[i])).getRed(),
							(new Color(colors[i])).getGreen(),
							(new Color(colors[i])).getBlue(), "sRGB"))
							.sRGB2XYZ().XYZ2Lab(area);
					xColorimetry Lab2 = (new xColorimetry(
							(new Color(colors[j])).getRed(),
							(new Color(colors[j])).getGreen(),
							(new Color(colors[j])).getBlue(), "sRGB"))
							.sRGB2XYZ().XYZ2Lab(area);
					double dist = Lab1.deltaE1976(Lab2);
					if (dist < distance[i])
						distance[i] = dist;
				}
		int[] sort = xSort.sort(distance);
		int[] out = new int[nLabel];
		// The nLabel colours with the largest distance to their nearest neighbour are returned,
		// most isolated first. The generated table always has at least nLabel entries.
		for (int i = 0; i < nLabel; i++)
			out[i] = colors[sort[sort.length - 1 - i]];
		return out;
	}

	/**
	 * This method allocates colours of Lab-space to variable input labels. The
	 * colours will be balanced at a measure of equal distances in Lab-space.
	 * The random factor is modified by a seed that will be furmulated at the
	 * input of this methode.
	 * 
	 * @param L
	 *            one-dimensional image with Label greyscale values: colours will
	 *            be added
	 * @param seed
	 *            long number to randomize colour selection (especially for
	 *            elements having the same colour distribution)
	 * @param dispInfo
	 *            provides information about the process: true for positive
	 * @param fctLmin
	 *            offset for lowest lightness value
	 * @param fctLmax
	 *            offset for highest lightness value
	 */
	public static int[] colorizeLabels(int[] L, long seed, boolean dispInfo,
			double fctLmin, double fctLmax) {
		if (dispInfo)
			System.out.println(new java.util.Date(System.currentTimeMillis()));
		// get unique values
		if (dispInfo)
			System.out.println("set unique indices");
		Object[] outUnique = xUnique.getUniqueInd(L);
		int[] uniquevals = (int[]) outUnique[0];
		int[] ind = (int[]) outUnique[1];
		if (dispInfo)
			System.out.println(new java.util.Date(System.currentTimeMillis()));
		// get variables for even colour distribution
		if (dispInfo)
			System.out.println("set border colors");
		// get borders
		xColorimetry[] Lstar = { new xColorimetry(0.0d, 0.0d, 0.0d, "sRGB"),
				new xColorimetry(0.0d, 0.0d, 255.0d, "sRGB"),
				new xColorimetry(0.0d, 255.0d, 0.0d, "sRGB"),
				new xColorimetry(0.0d, 255.0d, 255.0d, "sRGB"),
				new xColorimetry(255.0d, 0.0d, 0.0d, "sRGB"),
				new xColorimetry(255.0d, 0.0d, 255.0d, "sRGB"),
				new xColorimetry(255.0d, 255.0d, 0.0d, "sRGB"),
				new xColorimetry(255.0d, 255.0d, 255.0d, "sRGB") };
		xColorimetry area = (Lstar[Lstar.length - 1]).sRGB2XYZ();
		for (int i = 0; i < Lstar.length; i++)
			Lstar[i] = (Lstar[i].sRGB2XYZ()).XYZ2Lab(area);
		double Lmin = Lstar[0].get(0);
		for (int i = 0; i < Lstar.length; i++)
			Lmin = Lstar[i].get(0) < Lmin ? Lstar[i].get(0) : Lmin;
		double Lmax = Lstar[0].get(0);
		for (int i = 0; i < Lstar.length; i++)
			Lmax = Lstar[i].get(0) > Lmax ? Lstar[i].get(0) : Lmax;
		double amin = Lstar[0].get(1);
		for (int i = 0; i < Lstar.length; i++)
			amin = Lstar[i].get(1) < amin ? Lstar[i].get(1) : amin;
		double amax = Lstar[0].get(1);
		for (int i = 0; i < Lstar.length; i++)
			amax = Lstar[i].get(1) > amax ? Lstar[i].get(1) : amax;
		double bmin = Lstar[0].get(2);
		for (int i = 0; i < Lstar.length; i++)
			bmin = Lstar[i].get(2) < bmin ? Lstar[i].get(2) : bmin;
		double bmax = Lstar[0].get(2);
		for (int i = 0; i < Lstar.length; i++)
			bmax = Lstar[i].get(2) > bmax ? Lstar[i].get(2) : bmax;
		if (dispInfo)
			System.out.println("L: " + Lmin + "/" + Lmax + ", a: " + amin + "/"
					+ amax + ", b: " + bmin + "/" + bmax);
		// vary lightness
		Lmin += fctLmin;
		Lmax += fctLmax;
		// get colour lookup table
		if (dispInfo)
			System.out.println("set new lookup table");
		int anzlbl = uniquevals.length;
		double fct = 1.0d;
		int mLab = 1;
		int ind1 = 0;
		int min0 = -1;
		int[] lut = null;
		// The lookup table is a regular mLab x mLab x mLab grid over the Lab bounding box. Grid
		// points outside the sRGB gamut make the float Color constructor throw and are skipped, so
		// fewer than mLab^3 entries may be usable. If fewer than anzlbl survive, fct grows and the
		// grid is rebuilt finer. For example, anzlbl = 10 and fct = 1 give mLab = ceil(10^(1/3)) =
		// 3, which is 27 grid points.
		while (ind1 < anzlbl) {
			mLab = (int) Math.ceil(Math.pow(((double) anzlbl) * fct, 1.0d / 3));
			lut = new int[mLab * mLab * mLab];
			ind1 = 0;
			double min = 100;
			for (int i1 = 0; i1 < mLab; i1++)
				for (int i2 = 0; i2 < mLab; i2++)
					for (int i3 = 0; i3 < mLab; i3++) {
						// Lightness, a and b each run from their min to their max inclusive; i1 =
						// mLab-1 lands exactly on Lmax.
						double L1 = Lmin + i1 * (Lmax - Lmin)
								/ (mLab - 1);
						double a = amin + i2 * (amax - amin) / (mLab - 1);
						double b = bmin + i3 * (bmax - bmin) / (mLab - 1);
						xColorimetry Lab1 = ((new xColorimetry(L1, a, b, "Lab"))
								.Lab2XYZ(area)).XYZ2sRGB(false);
						float Lx = (float) Lab1.get(0) / 255;
						float ax = (float) Lab1.get(1) / 255;
						float bx = (float) Lab1.get(2) / 255;
						// Only entries whose Color construction succeeds advance ind1, so
						// lut[0..ind1-1] holds valid colours packed without gaps.
						try {
							lut[ind1] = (new Color(Lx, ax, bx)).getRGB();
							// Tracks the in-gamut entry nearest the Lab origin, which is the
							// darkest one. It is later removed so no label gets a colour close to
							// the black background.
							if (Math.sqrt(L1 * L1 + a * a
									+ b * b) < min) {
								min = Math.sqrt(L1 * L1 + a * a
										+ b * b);
								min0 = ind1;
							}
							ind1++;
						} catch (Exception e) {
						}
					}
			if (dispInfo)
				System.out.println("fkt = " + fct + ", mLab = " + mLab
						+ ", anzlbl = " + anzlbl + ", ind = " + ind1);
			fct++;
		}
		int[] lut1 = new int[ind1];
		System.arraycopy(lut, 0, lut1, 0, ind1);
		lut = lut1;
		// replace colour closest to the Lab origin by the first colour
		if (min0 >= 0)
			lut[min0] = lut[0];
		// allocate background to black
		lut[0] = (new Color(0.0f, 0.0f, 0.0f)).getRGB();
		if (dispInfo)
			System.out.println("random colors");
		// random colour selction and colorize
		Random rand = new Random(seed);
		// indSel[0] stays 0, so label index 0 always maps to lut[0], which is black. Indices 1..
		// each draw a distinct lut position without replacement. This is possible because the
		// table loop guarantees ind1 >= anzlbl.
		int[] indSel = new int[uniquevals.length];
		Vector noGot = new Vector();
		for (int i = 1; i < lut.length; i++)
			noGot.add(new Integer(i));
		for (int i = 1; i < uniquevals.length; i++)
			indSel[i] = ((Integer) noGot.remove((int) Math.round(rand
					.nextDouble() * (noGot.size() - 1)))).intValue();
		// allocate selected indices to Lab frame
		if (dispInfo)
			System.out.println("set image values");
		// The index array from getUniqueInd is overwritten in place with RGB values and returned.
		// Each element is a position in uniquevals, not the original label.
		for (int i = 0; i < ind.length; i++)
			ind[i] = lut[indSel[ind[i]]];
		return ind;
	}

	/**
	 * This method allocates colours of Lab-space to variable input labels. The
	 * colours will be balanced at a measure of equal distances in Lab-space.
	 * The random factor is modified by a seed that will be furmulated at the
	 * input of this methode.
	 * 
	 * @param L
	 *            two-dimensional image with Label greyscale values: colours
	 *            will be added
	 * @param seed
	 *            long number to randomize colour selection (especially for
	 *            elements having the same colour distribution)
	 * @param dispInfo
	 *            provides information about the process: true for positive
	 * @param fctLmin
	 *            offset for lowest lightness value
	 * @param fctLmax
	 *            offset for highest lightness value
	 */
	public static int[][] colorizeLabels(int[][] L, long seed,
			boolean dispInfo, double fctLmin, double fctLmax) {
		if (dispInfo)
			System.out.println(new java.util.Date(System.currentTimeMillis()));
		// get unique values
		if (dispInfo)
			System.out.println("set unique indices");
		Object[] outUnique = xUnique.getUniqueInd(L);
		int[] uniquevals = (int[]) outUnique[0];
		int[][] ind = (int[][]) outUnique[1];
		if (dispInfo)
			System.out.println(new java.util.Date(System.currentTimeMillis()));
		// get variables for even colour distribution
		if (dispInfo)
			System.out.println("set border colors");
		// get borders
		xColorimetry[] Lstar = { new xColorimetry(0.0d, 0.0d, 0.0d, "sRGB"),
				new xColorimetry(0.0d, 0.0d, 255.0d, "sRGB"),
				new xColorimetry(0.0d, 255.0d, 0.0d, "sRGB"),
				new xColorimetry(0.0d, 255.0d, 255.0d, "sRGB"),
				new xColorimetry(255.0d, 0.0d, 0.0d, "sRGB"),
				new xColorimetry(255.0d, 0.0d, 255.0d, "sRGB"),
				new xColorimetry(255.0d, 255.0d, 0.0d, "sRGB"),
				new xColorimetry(255.0d, 255.0d, 255.0d, "sRGB") };
		xColorimetry area = (Lstar[Lstar.length - 1]).sRGB2XYZ();
		for (int i = 0; i < Lstar.length; i++)
			Lstar[i] = (Lstar[i].sRGB2XYZ()).XYZ2Lab(area);
		double Lmin = Lstar[0].get(0);
		for (int i = 0; i < Lstar.length; i++)
			Lmin = Lstar[i].get(0) < Lmin ? Lstar[i].get(0) : Lmin;
		double Lmax = Lstar[0].get(0);
		for (int i = 0; i < Lstar.length; i++)
			Lmax = Lstar[i].get(0) > Lmax ? Lstar[i].get(0) : Lmax;
		double amin = Lstar[0].get(1);
		for (int i = 0; i < Lstar.length; i++)
			amin = Lstar[i].get(1) < amin ? Lstar[i].get(1) : amin;
		double amax = Lstar[0].get(1);
		for (int i = 0; i < Lstar.length; i++)
			amax = Lstar[i].get(1) > amax ? Lstar[i].get(1) : amax;
		double bmin = Lstar[0].get(2);
		for (int i = 0; i < Lstar.length; i++)
			bmin = Lstar[i].get(2) < bmin ? Lstar[i].get(2) : bmin;
		double bmax = Lstar[0].get(2);
		for (int i = 0; i < Lstar.length; i++)
			bmax = Lstar[i].get(2) > bmax ? Lstar[i].get(2) : bmax;
		if (dispInfo)
			System.out.println("L: " + Lmin + "/" + Lmax + ", a: " + amin + "/"
					+ amax + ", b: " + bmin + "/" + bmax);
		// vary lightness
		Lmin += fctLmin;
		Lmax += fctLmax;
		// get colour lookup table
		if (dispInfo)
			System.out.println("set new lookup table");
		int anzlbl = uniquevals.length;
		double fct = 1.0d;
		int mLab = 1;
		int ind1 = 0;
		int min0 = -1;
		int[] lut = null;
		while (ind1 < anzlbl) {
			// Same grid construction as the one-dimensional variant: the grid is enlarged until at
			// least anzlbl in-gamut colours exist.
			mLab = (int) Math.ceil(Math.pow(((double) anzlbl) * fct, 1.0d / 3));
			lut = new int[mLab * mLab * mLab];
			ind1 = 0;
			double min = 100;
			for (int i1 = 0; i1 < mLab; i1++)
				for (int i2 = 0; i2 < mLab; i2++)
					for (int i3 = 0; i3 < mLab; i3++) {
						double L1 = Lmin + i1 * (Lmax - Lmin)
								/ (mLab - 1);
						double a = amin + i2 * (amax - amin) / (mLab - 1);
						double b = bmin + i3 * (bmax - bmin) / (mLab - 1);
						xColorimetry Lab1 = ((new xColorimetry(L1, a, b, "Lab"))
								.Lab2XYZ(area)).XYZ2sRGB(false);
						float Lx = (float) Lab1.get(0) / 255;
						float ax = (float) Lab1.get(1) / 255;
						float bx = (float) Lab1.get(2) / 255;
						try {
							lut[ind1] = (new Color(Lx, ax, bx)).getRGB();
							if (Math.sqrt(L1 * L1 + a * a
									+ b * b) < min) {
								min = Math.sqrt(L1 * L1 + a * a
										+ b * b);
								min0 = ind1;
							}
							ind1++;
						} catch (Exception e) {
						}
					}
			if (dispInfo)
				System.out.println("fkt = " + fct + ", mLab = " + mLab
						+ ", anzlbl = " + anzlbl + ", ind = " + ind1);
			fct++;
		}
		int[] lut1 = new int[ind1];
		System.arraycopy(lut, 0, lut1, 0, ind1);
		lut = lut1;
		// replace colour closest to the Lab origin by the first colour
		if (min0 >= 0)
			lut[min0] = lut[0];
		// allocate background to black
		lut[0] = (new Color(0.0f, 0.0f, 0.0f)).getRGB();
		if (dispInfo)
			System.out.println("random colors");
		// random colour selction and colorize
		Random rand = new Random(seed);
		int[] indSel = new int[uniquevals.length];
		Vector noGot = new Vector();
		for (int i = 1; i < lut.length; i++)
			noGot.add(new Integer(i));
		for (int i = 1; i < uniquevals.length; i++)
			indSel[i] = ((Integer) noGot.remove((int) Math.round(rand
					.nextDouble() * (noGot.size() - 1)))).intValue();
		// allocate selected indices to Lab frame
		if (dispInfo)
			System.out.println("set image values");
		// The index array from getUniqueInd is overwritten in place with RGB values and returned.
		for (int i = 0; i < ind.length; i++)
			for (int j = 0; j < ind[i].length; j++)
				ind[i][j] = lut[indSel[ind[i][j]]];
		return ind;
	}

	/**
	 * This method allocates colours of Lab-space to variable input labels. The
	 * colours will be balanced at a measure of equal distances in Lab-space.
	 * The random factor is modified by a seed that will be furmulated at the
	 * input of this methode.
	 * 
	 * @param L
	 *            one-dimensional image with Label greyscale values: colours will
	 *            be added
	 * @param nLabels
	 *            number of labels
	 * @param seed
	 *            long number to randomize colour selection (especially for
	 *            elements having the same colour distribution)
	 * @param dispInfo
	 *            provides information about the process: true for positive
	 * @param fctLmin
	 *            offset for lowest lightness value
	 * @param fctLmax
	 *            offset for highest lightness value
	 */
	public static int[] colorizeLabels(int[] L, int nLabels, long seed,
			boolean dispInfo, double fctLmin, double fctLmax) {
		if (dispInfo)
			System.out.println(new java.util.Date(System.currentTimeMillis()));
		// get variables for even colour distribution
		if (dispInfo)
			System.out.println("set border colors");
		// get borders
		xColorimetry[] Lstar = { new xColorimetry(0.0d, 0.0d, 0.0d, "sRGB"),
				new xColorimetry(0.0d, 0.0d, 255.0d, "sRGB"),
				new xColorimetry(0.0d, 255.0d, 0.0d, "sRGB"),
				new xColorimetry(0.0d, 255.0d, 255.0d, "sRGB"),
				new xColorimetry(255.0d, 0.0d, 0.0d, "sRGB"),
				new xColorimetry(255.0d, 0.0d, 255.0d, "sRGB"),
				new xColorimetry(255.0d, 255.0d, 0.0d, "sRGB"),
				new xColorimetry(255.0d, 255.0d, 255.0d, "sRGB") };
		xColorimetry area = (Lstar[Lstar.length - 1]).sRGB2XYZ();
		for (int i = 0; i < Lstar.length; i++)
			Lstar[i] = (Lstar[i].sRGB2XYZ()).XYZ2Lab(area);
		double Lmin = Lstar[0].get(0);
		for (int i = 0; i < Lstar.length; i++)
			Lmin = Lstar[i].get(0) < Lmin ? Lstar[i].get(0) : Lmin;
		double Lmax = Lstar[0].get(0);
		for (int i = 0; i < Lstar.length; i++)
			Lmax = Lstar[i].get(0) > Lmax ? Lstar[i].get(0) : Lmax;
		double amin = Lstar[0].get(1);
		for (int i = 0; i < Lstar.length; i++)
			amin = Lstar[i].get(1) < amin ? Lstar[i].get(1) : amin;
		double amax = Lstar[0].get(1);
		for (int i = 0; i < Lstar.length; i++)
			amax = Lstar[i].get(1) > amax ? Lstar[i].get(1) : amax;
		double bmin = Lstar[0].get(2);
		for (int i = 0; i < Lstar.length; i++)
			bmin = Lstar[i].get(2) < bmin ? Lstar[i].get(2) : bmin;
		double bmax = Lstar[0].get(2);
		for (int i = 0; i < Lstar.length; i++)
			bmax = Lstar[i].get(2) > bmax ? Lstar[i].get(2) : bmax;
		if (dispInfo)
			System.out.println("L: " + Lmin + "/" + Lmax + ", a: " + amin + "/"
					+ amax + ", b: " + bmin + "/" + bmax);
		// vary lightness
		Lmin += fctLmin;
		Lmax += fctLmax;
		// get colour lookup table
		if (dispInfo)
			System.out.println("set new lookup table");
		int anzlbl = nLabels;
		double fct = 1.0d;
		int mLab = 1;
		int ind1 = 0;
		int min0 = -1;
		int[] lut = null;
		while (ind1 < anzlbl) {
			// Same grid construction as the other variants. Here the target count is the nLabels
			// argument, not a count of unique values.
			mLab = (int) Math.ceil(Math.pow(((double) anzlbl) * fct, 1.0d / 3));
			lut = new int[mLab * mLab * mLab];
			ind1 = 0;
			double min = 100;
			for (int i1 = 0; i1 < mLab; i1++)
				for (int i2 = 0; i2 < mLab; i2++)
					for (int i3 = 0; i3 < mLab; i3++) {
						double L1 = Lmin + i1 * (Lmax - Lmin)
								/ (mLab - 1);
						double a = amin + i2 * (amax - amin) / (mLab - 1);
						double b = bmin + i3 * (bmax - bmin) / (mLab - 1);
						xColorimetry Lab1 = ((new xColorimetry(L1, a, b, "Lab"))
								.Lab2XYZ(area)).XYZ2sRGB(false);
						float Lx = (float) Lab1.get(0) / 255;
						float ax = (float) Lab1.get(1) / 255;
						float bx = (float) Lab1.get(2) / 255;
						try {
							lut[ind1] = (new Color(Lx, ax, bx)).getRGB();
							if (Math.sqrt(L1 * L1 + a * a
									+ b * b) < min) {
								min = Math.sqrt(L1 * L1 + a * a
										+ b * b);
								min0 = ind1;
							}
							ind1++;
						} catch (Exception e) {
						}
					}
			if (dispInfo)
				System.out.println("fkt = " + fct + ", mLab = " + mLab
						+ ", anzlbl = " + anzlbl + ", ind = " + ind1);
			fct++;
		}
		int[] lut1 = new int[ind1];
		System.arraycopy(lut, 0, lut1, 0, ind1);
		lut = lut1;
		// replace colour closest to the Lab origin by the first colour
		if (min0 >= 0)
			lut[min0] = lut[0];
		// allocate background to black
		lut[0] = (new Color(0.0f, 0.0f, 0.0f)).getRGB();
		if (dispInfo)
			System.out.println("random colors");
		// random colour selction and colorize
		Random rand = new Random(seed);
		int[] indSel = new int[nLabels];
		Vector noGot = new Vector();
		for (int i = 1; i < lut.length; i++)
			noGot.add(new Integer(i));
		for (int i = 1; i < nLabels; i++)
			indSel[i] = ((Integer) noGot.remove((int) Math.round(rand
					.nextDouble() * (noGot.size() - 1)))).intValue();
		// allocate selected indices to Lab frame
		if (dispInfo)
			System.out.println("set image values");
		int[] ind = new int[L.length];
		// Raw label values are used directly as indices into indSel, so every value in L must lie
		// in 0..nLabels-1. Zero maps to black.
		for (int i = 0; i < ind.length; i++)
			ind[i] = lut[indSel[L[i]]];
		return ind;
	}
	
	/**
	 * This method allocates colours of Lab-space to variable input labels. The
	 * colours will be balanced at a measure of equal distances in Lab-space.
	 * The random factor is modified by a seed that will be furmulated at the
	 * input of this methode.
	 * 
	 * @param L
	 *            two-dimensional image with Label greyscale values: colours
	 *            will be added
	 * @param nLabels
	 *            number of labels
	 * @param seed
	 *            long number to randomize colour selection (especially for
	 *            elements having the same colour distribution)
	 * @param dispInfo
	 *            provides information about the process: true for positive
	 * @param fctLmin
	 *            offset for lowest lightness value
	 * @param fctLmax
	 *            offset for highest lightness value
	 */
	public static int[][] colorizeLabels(int[][] L, int nLabels, long seed,
			boolean dispInfo, double fctLmin, double fctLmax) {
		if (dispInfo)
			System.out.println(new java.util.Date(System.currentTimeMillis()));
		// get variables for even colour distribution
		if (dispInfo)
			System.out.println("set border colors");
		// get borders
		xColorimetry[] Lstar = { new xColorimetry(0.0d, 0.0d, 0.0d, "sRGB"),
				new xColorimetry(0.0d, 0.0d, 255.0d, "sRGB"),
				new xColorimetry(0.0d, 255.0d, 0.0d, "sRGB"),
				new xColorimetry(0.0d, 255.0d, 255.0d, "sRGB"),
				new xColorimetry(255.0d, 0.0d, 0.0d, "sRGB"),
				new xColorimetry(255.0d, 0.0d, 255.0d, "sRGB"),
				new xColorimetry(255.0d, 255.0d, 0.0d, "sRGB"),
				new xColorimetry(255.0d, 255.0d, 255.0d, "sRGB") };
		xColorimetry area = (Lstar[Lstar.length - 1]).sRGB2XYZ();
		for (int i = 0; i < Lstar.length; i++)
			Lstar[i] = (Lstar[i].sRGB2XYZ()).XYZ2Lab(area);
		double Lmin = Lstar[0].get(0);
		for (int i = 0; i < Lstar.length; i++)
			Lmin = Lstar[i].get(0) < Lmin ? Lstar[i].get(0) : Lmin;
		double Lmax = Lstar[0].get(0);
		for (int i = 0; i < Lstar.length; i++)
			Lmax = Lstar[i].get(0) > Lmax ? Lstar[i].get(0) : Lmax;
		double amin = Lstar[0].get(1);
		for (int i = 0; i < Lstar.length; i++)
			amin = Lstar[i].get(1) < amin ? Lstar[i].get(1) : amin;
		double amax = Lstar[0].get(1);
		for (int i = 0; i < Lstar.length; i++)
			amax = Lstar[i].get(1) > amax ? Lstar[i].get(1) : amax;
		double bmin = Lstar[0].get(2);
		for (int i = 0; i < Lstar.length; i++)
			bmin = Lstar[i].get(2) < bmin ? Lstar[i].get(2) : bmin;
		double bmax = Lstar[0].get(2);
		for (int i = 0; i < Lstar.length; i++)
			bmax = Lstar[i].get(2) > bmax ? Lstar[i].get(2) : bmax;
		if (dispInfo)
			System.out.println("L: " + Lmin + "/" + Lmax + ", a: " + amin + "/"
					+ amax + ", b: " + bmin + "/" + bmax);
		// vary lightness
		Lmin += fctLmin;
		Lmax += fctLmax;
		// get colour lookup table
		if (dispInfo)
			System.out.println("set new lookup table");
		int anzlbl = nLabels;
		double fct = 1.0d;
		int mLab = 1;
		int ind1 = 0;
		int min0 = -1;
		int[] lut = null;
		while (ind1 < anzlbl) {
			mLab = (int) Math.ceil(Math.pow(((double) anzlbl) * fct, 1.0d / 3));
			lut = new int[mLab * mLab * mLab];
			ind1 = 0;
			double min = 100;
			for (int i1 = 0; i1 < mLab; i1++)
				for (int i2 = 0; i2 < mLab; i2++)
					for (int i3 = 0; i3 < mLab; i3++) {
						double L1 = Lmin + i1 * (Lmax - Lmin)
								/ (mLab - 1);
						double a = amin + i2 * (amax - amin) / (mLab - 1);
						double b = bmin + i3 * (bmax - bmin) / (mLab - 1);
						xColorimetry Lab1 = ((new xColorimetry(L1, a, b, "Lab"))
								.Lab2XYZ(area)).XYZ2sRGB(false);
						float Lx = (float) Lab1.get(0) / 255;
						float ax = (float) Lab1.get(1) / 255;
						float bx = (float) Lab1.get(2) / 255;
						try {
							lut[ind1] = (new Color(Lx, ax, bx)).getRGB();
							if (Math.sqrt(L1 * L1 + a * a
									+ b * b) < min) {
								min = Math.sqrt(L1 * L1 + a * a
										+ b * b);
								min0 = ind1;
							}
							ind1++;
						} catch (Exception e) {
						}
					}
			if (dispInfo)
				System.out.println("fkt = " + fct + ", mLab = " + mLab
						+ ", anzlbl = " + anzlbl + ", ind = " + ind1);
			fct++;
		}
		int[] lut1 = new int[ind1];
		System.arraycopy(lut, 0, lut1, 0, ind1);
		lut = lut1;
		// replace colour closest to the Lab origin by the first colour
		if (min0 >= 0)
			lut[min0] = lut[0];
		// allocate background to black
		lut[0] = (new Color(0.0f, 0.0f, 0.0f)).getRGB();
		if (dispInfo)
			System.out.println("random colors");
		// random colour selction and colorize
		Random rand = new Random(seed);
		// indSel has nLabels slots. Slot 0 stays 0, so label 0 is black.
		int[] indSel = new int[nLabels];
		Vector noGot = new Vector();
		for (int i = 1; i < lut.length; i++)
			noGot.add(new Integer(i));
		for (int i = 1; i < nLabels; i++)
			indSel[i] = ((Integer) noGot.remove((int) Math.round(rand
					.nextDouble() * (noGot.size() - 1)))).intValue();
		// allocate selected indices to Lab frame
		if (dispInfo)
			System.out.println("set image values");
		// The output is rectangular, with every row as long as L[0].
		int[][] ind = new int[L.length][L[0].length];
		for (int i = 0; i < ind.length; i++)
			for (int j = 0; j < ind[i].length; j++)
				ind[i][j] = lut[indSel[L[i][j]]];
		return ind;
	}
}
