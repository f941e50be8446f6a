package xjava.file;

import ij.ImagePlus;
import ij.io.FileSaver;
import ij.io.Opener;
import ij.process.ByteProcessor;
import ij.process.ColorProcessor;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;
import ij.process.ShortProcessor;

import java.awt.Color;
import java.awt.color.ColorSpace;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

import xjava.utilities.xList;

/**
 * Reads and writes 2D images and 3D image volumes through ImageJ (ij.io.Opener, ij.io.FileSaver).
 * A volume is a folder of slice images (sorted by name) or one multi-page TIFF file; its voxel
 * size is kept in the small text file xVoxSiz.txt in the volume's folder.
 *
 * 2D readers return {pixels, int[]{w,h}, int[]{numBits,numBands}}, where numBits and numBands
 * describe the file: 8,1 (gray), 16,1, 32,1 (float) or 8,3 (colour; palette images count as
 * colour). Int pixels of colour images are packed RGB (0xffrrggbb); the float, double and short
 * readers give the gray mean (r+g+b)/3 of colour pixels.
 *
 * readVol returns {Integer mx, my, mz, data, Double dx, dy, dz, Float min, Float max,
 * Integer colType (ColorSpace.TYPE_GRAY or TYPE_RGB), Integer numBits, Integer numBands};
 * nreadVol the same with one array per slice in [3]. readMskVol returns {Integer mx, my, mz,
 * boolean[] mask, Integer numBits, Integer numBands, Double dx, dy, dz}.
 *
 * Writers choose the format by the file extension (tif, png, jpg, bmp, gif, pgm, fits; TIFF for
 * any other name); .dmp files (xDmpImages) are read and written as float images without
 * clipping. 8- and 16-bit writers round and clip to 0..255 and 0..65535; with scale the value
 * range is stretched to the full range instead. Volume slices are written as
 * dir/preamble0000.tif, dir/preamble0001.tif, ...
 */
public class xImageVolIO {

	/** Name of the voxel size file in a volume folder */
	private static final String VOXSIZ_FILE = "xVoxSiz.txt";

	/*******************************************************************************************/
	/* 2D readers                                                                                */
	/*******************************************************************************************/

	/** Int pixels (colour packed RGB): {int[] pix, {w,h}, {numBits,numBands}}, or null. */
	public static int[][] readIma(String filnam) {
		// A factor of 1 keeps the full size.
		return readIma(filnam, 1);
	}

	/**
	 * Like readIma(String), downsampled by the integer factor downSmp: each output pixel is the
	 * rounded mean of a downSmp x downSmp block (per channel for colour), the size is w/downSmp,
	 * h/downSmp.
	 */
	public static int[][] readIma(String filnam, int downSmp) {
		ImagePlus imp = open(filnam);
		if (imp == null) return null;
		ImageProcessor ip = plane(imp, 1);
		int w = ip.getWidth(), h = ip.getHeight();
		int[] pix = toInt(ip, false);
		if (downSmp > 1) {
			// Integer division drops the rest: width 101 with factor 2 gives 50, and the last
			// column is left out. n is the number of pixels per block.
			int nw = w / downSmp, nh = h / downSmp, n = downSmp * downSmp;
			// Palette images are already RGB here, because plane() converts them.
			boolean rgb = ip instanceof ColorProcessor;
			int[] dpix = new int[nw * nh];
			for (int y = 0; y < nh; y++)
				for (int x = 0; x < nw; x++) {
					// Long sums cannot overflow, whatever the block size.
					long s0 = 0, s1 = 0, s2 = 0;
					for (int j = 0; j < downSmp; j++)
						for (int i = 0; i < downSmp; i++) {
							int p = pix[x * downSmp + i + (y * downSmp + j) * w];
							if (rgb) {
								// The channels are summed apart, so a carry in one cannot spill
								// into the next.
								s0 += (p >> 16) & 0xff; s1 += (p >> 8) & 0xff; s2 += p & 0xff;
							} else s0 += p;
						}
					// (s + n/2) / n rounds halves up: n = 4, s = 10 gives 3 for 2.5. Alpha is set
					// opaque.
					if (rgb) dpix[x + y * nw] = 0xff000000 | (int)((s0 + n / 2) / n) << 16
						| (int)((s1 + n / 2) / n) << 8 | (int)((s2 + n / 2) / n);
					else dpix[x + y * nw] = (int)Math.round((double)s0 / n);
				}
			pix = dpix; w = nw; h = nh;
		}
		// numBits and numBands describe the file, not the downsampled pixels.
		return new int[][] {pix, {w, h}, {bits(imp), bands(imp)}};
	}

	/** Int pixels, colour packed RGB. */
	public static Object[] readImaI(String filnam) {
		return readImaI(filnam, false);
	}

	/** Int pixels; with gray, colour pixels come as the gray mean (r+g+b)/3 instead of packed RGB. */
	public static Object[] readImaI(String filnam, boolean gray) {
		ImagePlus imp = open(filnam);
		if (imp == null) return null;
		// Only the first plane of a multi-page file is read.
		return ima(imp, toInt(plane(imp, 1), gray));
	}

	/** Float pixels (colour as gray mean). */
	public static Object[] readImaF(String filnam) {
		ImagePlus imp = open(filnam);
		if (imp == null) return null;
		return ima(imp, toFloat(toDouble(plane(imp, 1))));
	}

	/** Double pixels (colour as gray mean). */
	public static Object[] readImaD(String filnam) {
		ImagePlus imp = open(filnam);
		if (imp == null) return null;
		return ima(imp, toDouble(plane(imp, 1)));
	}

	/** Short pixels (16-bit values above 32767 wrap to negative shorts; colour as gray mean). */
	public static Object[] readImaS(String filnam) {
		ImagePlus imp = open(filnam);
		if (imp == null) return null;
		return ima(imp, convert(plane(imp, 1), 's'));
	}

	/** Pixels in the file's own kind: float[] for 32-bit images, else int[] (colour packed RGB). */
	public static Object[] readImaX(String filnam) {
		ImagePlus imp = open(filnam);
		if (imp == null) return null;
		// Only 32-bit files give floats; 8- and 16-bit gray and colour give ints.
		return ima(imp, convert(plane(imp, 1), bits(imp) == 32 ? 'f' : 'i'));
	}

	/** Mask of the nonzero (colour: not black) pixels: {boolean[] msk, {w,h}}. */
	public static Object[] readMsk(String filnam) {
		ImagePlus imp = open(filnam);
		if (imp == null) return null;
		ImageProcessor ip = plane(imp, 1);
		int[] pix = toInt(ip, false);
		// toInt sets the alpha byte of colour pixels, so they are masked to RGB and opaque black
		// is false. Gray uses all bits, so negative values count as set.
		int bits = ip instanceof ColorProcessor ? 0xffffff : 0xffffffff;
		boolean[] msk = new boolean[pix.length];
		for (int i = 0; i < pix.length; i++) msk[i] = (pix[i] & bits) != 0;
		return new Object[] {msk, new int[] {ip.getWidth(), ip.getHeight()}};
	}

	/*******************************************************************************************/
	/* 3D readers                                                                                */
	/*******************************************************************************************/

	/** Int volume (colour packed RGB). */
	public static Object[] readVol(String path) {
		return readVol(path, 'i', null, null, null);
	}

	/** Volume of type 'b' (byte), 's' (short), 'i' (int), 'f' (float) or 'd' (double). */
	public static Object[] readVol(String path, char typ) {
		return readVol(path, typ, null, null, null);
	}

	/** As readVol(path, typ); verbose prints each slice read. */
	public static Object[] readVol(String path, char typ, boolean verbose) {
		Vol v = gather(path, typ, null, null, null, verbose);
		return v == null ? null : volLayout(v, flatten(v));
	}

	/** Int subvolume from (x,y,z) to (x,y,z) inclusive with the step in x,y,z (null: all, 1). */
	public static Object[] readVol(String path, int[] from, int[] to, int[] step) {
		return readVol(path, 'i', from, to, step);
	}

	public static Object[] readVol(String path, int[] from, int[] to) {
		return readVol(path, 'i', from, to, null);
	}

	public static Object[] readVol(String path, char typ, int[] from, int[] to, int[] step) {
		Vol v = gather(path, typ, from, to, step, false);
		return v == null ? null : volLayout(v, flatten(v));
	}

	/** As readVol(path, typ, verbose), but [3] holds one array per slice (e.g. int[mz][mx*my]). */
	public static Object[] nreadVol(String path, char typ, boolean verbose) {
		Vol v = gather(path, typ, null, null, null, verbose);
		return v == null ? null : volLayout(v, v.slices);
	}

	/**
	 * Volume in the file's own kind: {data (float[] for 32-bit, else int[]), {mx,my,mz},
	 * {numBits,numBands}, double[] voxel size or null}; data is null if nothing could be read.
	 */
	public static Object[] readVolX(String path) {
		Vol v = gather(path, 'x', null, null, null, false);
		// Unlike readVol, a failed read returns zero sizes and null data instead of null.
		if (v == null) return new Object[] {null, new int[3], new int[2], null};
		return new Object[] {flatten(v), new int[] {v.mx, v.my, v.mz}, new int[] {v.bits, v.bands}, v.voxsiz};
	}

	/** As readVolX, with one array per slice (int[][] or float[][]). */
	public static Object[] nreadVolX(String path) {
		Vol v = gather(path, 'x', null, null, null, false);
		if (v == null) return new Object[] {null, new int[3], new int[2], null};
		return new Object[] {v.slices, new int[] {v.mx, v.my, v.mz}, new int[] {v.bits, v.bands}, v.voxsiz};
	}

	/** Mask of the voxels with lo <= value <= hi (colour: gray mean). */
	public static Object[] readMskVol(String path, int lo, int hi) {
		return readMskVol(path, lo, hi, null, null, null);
	}

	public static Object[] readMskVol(String path, int lo, int hi, int[] from, int[] to, int[] step) {
		// Read as float, so colour voxels use the fractional gray mean. A mean of 1.33 from
		// (1+1+2)/3 fails the range 1..1.
		Vol v = gather(path, 'f', from, to, step, false);
		if (v == null) return null;
		float[] val = (float[])flatten(v);
		boolean[] msk = new boolean[val.length];
		for (int i = 0; i < val.length; i++) msk[i] = lo <= val[i] && val[i] <= hi;
		return mskLayout(v, msk);
	}

	/** As readMskVol, with one boolean[] per slice in [3]. */
	public static Object[] nreadMskVol(String path, int lo, int hi) {
		Vol v = gather(path, 'f', null, null, null, false);
		if (v == null) return null;
		boolean[][] msk = new boolean[v.mz][];
		for (int z = 0; z < v.mz; z++) {
			float[] val = ((float[][])v.slices)[z];
			msk[z] = new boolean[val.length];
			for (int i = 0; i < val.length; i++) msk[z][i] = lo <= val[i] && val[i] <= hi;
		}
		return mskLayout(v, msk);
	}

	/**
	 * Voxel size {dx,dy,dz} stored for the volume folder path (for a file: its folder), or null
	 * if none is stored.
	 */
	public static double[] readVoxSiz(String path) {
		if (path == null) return null;
		File dir = new File(path);
		// A file path (e.g. a multi-page TIFF) takes the voxel size of its folder.
		if (dir.isFile()) dir = dir.getAbsoluteFile().getParentFile();
		File f = new File(dir, VOXSIZ_FILE);
		if (!f.isFile()) return null;
		try (BufferedReader in = new BufferedReader(new FileReader(f))) {
			String line;
			while ((line = in.readLine()) != null) {
				line = line.trim();
				// Blank and # lines are skipped. The first data line is the voxel size, so a value
				// range line after it is never read.
				if (line.length() == 0 || line.startsWith("#")) continue;
				String[] s = line.split("[\\s,;]+");
				// A first data line with fewer than three fields gives null; later lines are not
				// tried.
				if (s.length < 3) return null;
				return new double[] {Double.parseDouble(s[0]), Double.parseDouble(s[1]), Double.parseDouble(s[2])};
			}
		} catch (IOException | NumberFormatException e) {
			System.out.println("xImageVolIO: cannot read voxel size from " + f + ": " + e);
		}
		return null;
	}

	/** Image type of a file name by its extension: "tiff", "jpeg", "png", "bmp", "gif", "pnm", "fits", "dmp", ... */
	public static String getImaType(String filnam) {
		String ext = filnam.substring(filnam.lastIndexOf('.') + 1).toLowerCase();
		if (filnam.lastIndexOf('.') < 0) return "";
		if (ext.equals("tif") || ext.equals("tiff")) return "tiff";
		if (ext.equals("jpg") || ext.equals("jpeg")) return "jpeg";
		if (ext.equals("pnm") || ext.equals("pgm") || ext.equals("ppm") || ext.equals("pbm")) return "pnm";
		if (ext.equals("fits") || ext.equals("fit") || ext.equals("fts")) return "fits";
		// Other extensions come back lower-cased as they are, e.g. "png" or "dmp".
		return ext;
	}

	/** File extension (with dot) for an image type of getImaType, e.g. ".tif" for "tiff". */
	public static String getExtension(String imaType) {
		if (imaType.equals("tiff")) return ".tif";
		if (imaType.equals("jpeg")) return ".jpg";
		return "." + imaType;
	}

	/*******************************************************************************************/
	/* 2D writers                                                                                */
	/*******************************************************************************************/

	/** 8-bit gray image. */
	public static void writeIma(String filnam, int[] pix, int w, int h) {
		writeGray(filnam, pix, w, h, 8, null);
	}

	public static void writeIma(String filnam, float[] pix, int w, int h) {
		writeGray(filnam, pix, w, h, 8, null);
	}

	public static void writeIma(String filnam, double[] pix, int w, int h) {
		writeGray(filnam, pix, w, h, 8, null);
	}

	/** 8-bit gray image; with scale, the value range is stretched to 0..255. */
	public static void writeIma(String filnam, double[] pix, int w, int h, boolean scale) {
		// With scale, constant data maps everything to 0, because grayProc then uses factor 0.
		writeGray(filnam, pix, w, h, 8, scale ? range(new Object[] {pix}) : null);
	}

	public static void writeIma(String filnam, float[] pix, int w, int h, boolean scale) {
		writeGray(filnam, pix, w, h, 8, scale ? range(new Object[] {pix}) : null);
	}

	/** 8-bit mask image: true is 255, false 0. */
	public static void writeIma(String filnam, boolean[] msk, int w, int h, boolean scale) {
		writeGray(filnam, msk, w, h, 8, null);
	}

	/** 16-bit gray image. */
	public static void writeIma16(String filnam, int[] pix, int w, int h) {
		writeGray(filnam, pix, w, h, 16, null);
	}

	public static void writeIma16(String filnam, float[] pix, int w, int h) {
		writeGray(filnam, pix, w, h, 16, null);
	}

	public static void writeIma16(String filnam, double[] pix, int w, int h) {
		writeGray(filnam, pix, w, h, 16, null);
	}

	/** 32-bit float image. */
	public static void writeIma32(String filnam, float[] pix, int w, int h) {
		writeGray(filnam, pix, w, h, 32, null);
	}

	public static void writeIma32(String filnam, double[] pix, int w, int h) {
		writeGray(filnam, pix, w, h, 32, null);
	}

	/** Colour image of packed RGB pixels. */
	public static void writeRgbIma(String filnam, int[] pix, int w, int h) {
		// Cloned so the saved processor does not hold the caller's array.
		save(new ColorProcessor(w, h, pix.clone()), filnam);
	}

	/** Colour image of a label image: label 0 black, every other label its own colour. */
	public static void writeRgbInd(String filnam, int[] ind, int w, int h) {
		save(new ColorProcessor(w, h, ind2rgb(ind, 0, w * h)), filnam);
	}

	/*******************************************************************************************/
	/* 3D writers: slices dir/preamble%04d.tif, voxel size (if not null) in dir/xVoxSiz.txt      */
	/*******************************************************************************************/

	/** 8-bit volume. */
	public static void writeVol(String dir, String pre, int[] vol, int[] mxyz, double[] voxsiz) {
		// One flat array is passed as a single row; grayProc then reads slice z from offset
		// z*mx*my.
		writeGrayVol(dir, pre, false, 8, new Object[] {vol}, mxyz, voxsiz);
	}

	public static void writeVol(String dir, String pre, float[] vol, int[] mxyz, double[] voxsiz) {
		writeGrayVol(dir, pre, false, 8, new Object[] {vol}, mxyz, voxsiz);
	}

	public static void writeVol(String dir, String pre, boolean[] vol, int[] mxyz, double[] voxsiz) {
		writeGrayVol(dir, pre, false, 8, new Object[] {vol}, mxyz, voxsiz);
	}

	public static void writeVol(String dir, String pre, int[][] vol, int[] mxyz, double[] voxsiz) {
		writeGrayVol(dir, pre, false, 8, vol, mxyz, voxsiz);
	}

	public static void writeVol(String dir, String pre, boolean[][] vol, int[] mxyz, double[] voxsiz) {
		writeGrayVol(dir, pre, false, 8, vol, mxyz, voxsiz);
	}

	/** 8-bit volume; with scale, the value range of the volume is stretched to 0..255. */
	public static void writeVol(String dir, String pre, boolean scale, int[] vol, int[] mxyz, double[] voxsiz) {
		writeGrayVol(dir, pre, scale, 8, new Object[] {vol}, mxyz, voxsiz);
	}

	public static void writeVol(String dir, String pre, boolean scale, float[] vol, int[] mxyz, double[] voxsiz) {
		writeGrayVol(dir, pre, scale, 8, new Object[] {vol}, mxyz, voxsiz);
	}

	public static void writeVol(String dir, String pre, boolean scale, double[] vol, int[] mxyz, double[] voxsiz) {
		writeGrayVol(dir, pre, scale, 8, new Object[] {vol}, mxyz, voxsiz);
	}

	public static void writeVol(String dir, String pre, boolean scale, int[][] vol, int[] mxyz, double[] voxsiz) {
		writeGrayVol(dir, pre, scale, 8, vol, mxyz, voxsiz);
	}

	public static void writeVol(String dir, String pre, boolean scale, float[][] vol, int[] mxyz, double[] voxsiz) {
		writeGrayVol(dir, pre, scale, 8, vol, mxyz, voxsiz);
	}

	public static void writeVol(String dir, String pre, boolean scale, boolean[][] vol, int[] mxyz, double[] voxsiz) {
		writeGrayVol(dir, pre, scale, 8, vol, mxyz, voxsiz);
	}

	/** 8-bit volume, or 16-bit with bits16; with scale, stretched to the full range. */
	public static void writeVol(String dir, String pre, boolean scale, boolean bits16, int[] vol, int[] mxyz, double[] voxsiz) {
		writeGrayVol(dir, pre, scale, bits16 ? 16 : 8, new Object[] {vol}, mxyz, voxsiz);
	}

	public static void writeVol(String dir, String pre, boolean scale, boolean bits16, float[] vol, int[] mxyz, double[] voxsiz) {
		writeGrayVol(dir, pre, scale, bits16 ? 16 : 8, new Object[] {vol}, mxyz, voxsiz);
	}

	public static void writeVol(String dir, String pre, boolean scale, boolean bits16, double[] vol, int[] mxyz, double[] voxsiz) {
		writeGrayVol(dir, pre, scale, bits16 ? 16 : 8, new Object[] {vol}, mxyz, voxsiz);
	}

	public static void writeVol(String dir, String pre, boolean scale, boolean bits16, int[][] vol, int[] mxyz, double[] voxsiz) {
		writeGrayVol(dir, pre, scale, bits16 ? 16 : 8, vol, mxyz, voxsiz);
	}

	public static void writeVol(String dir, String pre, boolean scale, boolean bits16, float[][] vol, int[] mxyz, double[] voxsiz) {
		writeGrayVol(dir, pre, scale, bits16 ? 16 : 8, vol, mxyz, voxsiz);
	}

	public static void writeVol(String dir, String pre, boolean scale, boolean bits16, double[][] vol, int[] mxyz, double[] voxsiz) {
		writeGrayVol(dir, pre, scale, bits16 ? 16 : 8, vol, mxyz, voxsiz);
	}

	/** 16-bit volume. */
	public static void writeVol16(String dir, String pre, float[] vol, int[] mxyz, double[] voxsiz) {
		writeGrayVol(dir, pre, false, 16, new Object[] {vol}, mxyz, voxsiz);
	}

	public static void writeVol16(String dir, String pre, float[][] vol, int[] mxyz, double[] voxsiz) {
		writeGrayVol(dir, pre, false, 16, vol, mxyz, voxsiz);
	}

	public static void writeVol16(String dir, String pre, int[][] vol, int[] mxyz, double[] voxsiz) {
		writeGrayVol(dir, pre, false, 16, vol, mxyz, voxsiz);
	}

	/** 32-bit float volume. */
	public static void writeVol32(String dir, String pre, float[] vol, int[] mxyz, double[] voxsiz) {
		writeGrayVol(dir, pre, false, 32, new Object[] {vol}, mxyz, voxsiz);
	}

	public static void writeVol32(String dir, String pre, float[][] vol, int[] mxyz, double[] voxsiz) {
		writeGrayVol(dir, pre, false, 32, vol, mxyz, voxsiz);
	}

	public static void writeVol32(String dir, String pre, double[] vol, int[] mxyz, double[] voxsiz) {
		writeGrayVol(dir, pre, false, 32, new Object[] {vol}, mxyz, voxsiz);
	}

	/** Colour volume of packed RGB voxels. */
	public static void writeVolRGB(String dir, String pre, int[] vol, int[] mxyz, double[] voxsiz) {
		writeRgbVol(dir, pre, false, new int[][] {vol}, mxyz, voxsiz);
	}

	public static void writeVolRGB(String dir, String pre, int[][] vol, int[] mxyz, double[] voxsiz) {
		writeRgbVol(dir, pre, false, vol, mxyz, voxsiz);
	}

	/** Colour volume of a label volume: label 0 black, every other label its own colour. */
	public static void writeIndVolRGB(String dir, String pre, int[] vol, int[] mxyz, double[] voxsiz) {
		writeRgbVol(dir, pre, true, new int[][] {vol}, mxyz, voxsiz);
	}

	/**
	 * Writes the voxel size {dx,dy,dz} and, if not null, the value range (e.g. {min,max} of the
	 * values the volume codes) into dir/xVoxSiz.txt.
	 */
	public static void writeVoxSiz(String dir, double[] voxsiz, double[] range) {
		// The folder is created if needed, so this can run before any slice is written.
		new File(dir).mkdirs();
		try (PrintWriter out = new PrintWriter(new FileWriter(new File(dir, VOXSIZ_FILE)))) {
			out.println("# voxel size dx dy dz");
			// voxsiz needs at least three entries; only the first three are written.
			out.println(voxsiz[0] + " " + voxsiz[1] + " " + voxsiz[2]);
			if (range != null) {
				out.println("# value range");
				StringBuilder s = new StringBuilder();
				for (int i = 0; i < range.length; i++) s.append(i > 0 ? " " : "").append(range[i]);
				out.println(s);
			}
		} catch (IOException e) {
			System.out.println("xImageVolIO: cannot write voxel size to " + dir + ": " + e);
		}
	}

	/*******************************************************************************************/
	/* Auxiliary methods                                                                         */
	/*******************************************************************************************/

	/** A volume as read: one array per slice in slices (e.g. int[][]). */
	private static class Vol {
		/**
		 * bits and bands are those of the first slice read.
		 */
		int mx, my, mz, bits, bands;
		Object slices;
		double[] voxsiz;
	}

	/** Opens an image file with ImageJ; null (with a message) if it cannot be read. */
	private static ImagePlus open(String filnam) {
		// Checked before ImageJ, so folders and missing files give null with a message.
		if (filnam == null || !new File(filnam).isFile()) {
			System.out.println("xImageVolIO: no image file '" + filnam + "'");
			return null;
		}
		ImagePlus imp = null;
		// .dmp files bypass ImageJ and become one float plane.
		if (getImaType(filnam).equals("dmp")) {
			Object[] dmp = xDmpImages.readImaF(filnam);
			if (dmp != null) imp = new ImagePlus(new File(filnam).getName(),
				new FloatProcessor(((int[])dmp[1])[0], ((int[])dmp[1])[1], (float[])dmp[0]));
		} else {
			Opener opener = new Opener();
			opener.setSilentMode(true);
			imp = opener.openImage(filnam);
		}
		if (imp == null) System.out.println("xImageVolIO: cannot read image '" + filnam + "'");
		return imp;
	}

	/**
	 * GRAY8, RGB and palette images all count as 8 bits.
	 */
	private static int bits(ImagePlus imp) {
		if (imp.getType() == ImagePlus.GRAY16) return 16;
		if (imp.getType() == ImagePlus.GRAY32) return 32;
		return 8;
	}

	private static int bands(ImagePlus imp) {
		// Palette images count as 3 bands because plane() turns them into RGB.
		return (imp.getType() == ImagePlus.COLOR_RGB || imp.getType() == ImagePlus.COLOR_256) ? 3 : 1;
	}

	/** Plane n (1-based) of the image; palette images are turned into RGB. */
	private static ImageProcessor plane(ImagePlus imp, int n) {
		// A single image has no stack to index; in a stack n is 1-based.
		ImageProcessor ip = imp.getStackSize() == 1 ? imp.getProcessor() : imp.getStack().getProcessor(n);
		// Converted so every colour plane reaches the readers as int[] packed RGB.
		if (imp.getType() == ImagePlus.COLOR_256) ip = ip.convertToRGB();
		return ip;
	}

	private static Object[] ima(ImagePlus imp, Object pix) {
		return new Object[] {pix, new int[] {imp.getWidth(), imp.getHeight()}, new int[] {bits(imp), bands(imp)}};
	}

	/** Int values: gray as is (32-bit rounded), colour packed RGB or, with gray, (r+g+b)/3. */
	private static int[] toInt(ImageProcessor ip, boolean gray) {
		Object p = ip.getPixels();
		int n = ip.getWidth() * ip.getHeight();
		int[] v = new int[n];
		// Masks make 8- and 16-bit values unsigned, e.g. short -1 becomes 65535.
		if (p instanceof byte[]) for (int i = 0; i < n; i++) v[i] = ((byte[])p)[i] & 0xff;
		else if (p instanceof short[]) for (int i = 0; i < n; i++) v[i] = ((short[])p)[i] & 0xffff;
		else if (p instanceof float[]) for (int i = 0; i < n; i++) v[i] = Math.round(((float[])p)[i]);
		else if (gray) for (int i = 0; i < n; i++) {
			int c = ((int[])p)[i];
			// Integer division truncates: (255+255+254)/3 gives 254.
			v[i] = (((c >> 16) & 0xff) + ((c >> 8) & 0xff) + (c & 0xff)) / 3;
		}
		else for (int i = 0; i < n; i++) v[i] = ((int[])p)[i] | 0xff000000;
		return v;
	}

	/** Double values, colour as gray mean (r+g+b)/3. */
	private static double[] toDouble(ImageProcessor ip) {
		Object p = ip.getPixels();
		int n = ip.getWidth() * ip.getHeight();
		double[] v = new double[n];
		if (p instanceof byte[]) for (int i = 0; i < n; i++) v[i] = ((byte[])p)[i] & 0xff;
		else if (p instanceof short[]) for (int i = 0; i < n; i++) v[i] = ((short[])p)[i] & 0xffff;
		else if (p instanceof float[]) for (int i = 0; i < n; i++) v[i] = ((float[])p)[i];
		else for (int i = 0; i < n; i++) {
			int c = ((int[])p)[i];
			// Division by 3.0 keeps the fraction, e.g. 254.67.
			v[i] = (((c >> 16) & 0xff) + ((c >> 8) & 0xff) + (c & 0xff)) / 3.0;
		}
		return v;
	}

	private static float[] toFloat(double[] d) {
		float[] v = new float[d.length];
		for (int i = 0; i < d.length; i++) v[i] = (float)d[i];
		return v;
	}

	/** Pixels of a plane as type 'b', 's', 'i' (colour packed RGB), 'f' or 'd'. */
	private static Object convert(ImageProcessor ip, char typ) {
		switch (typ) {
			case 'i': return toInt(ip, false);
			case 'f': return toFloat(toDouble(ip));
			case 'd': return toDouble(ip);
			case 's': {
				// 's' and 'b' use the gray mean for colour. The casts wrap: 40000 becomes short
				// -25536, and 300 becomes byte 44.
				int[] iv = toInt(ip, true);
				short[] v = new short[iv.length];
				for (int i = 0; i < iv.length; i++) v[i] = (short)iv[i];
				return v;
			}
			case 'b': {
				int[] iv = toInt(ip, true);
				byte[] v = new byte[iv.length];
				for (int i = 0; i < iv.length; i++) v[i] = (byte)iv[i];
				return v;
			}
		}
		throw new IllegalArgumentException("xImageVolIO: unknown data type '" + typ + "'");
	}

	/**
	 * Reads the planes of a volume: the image files of folder path sorted by name (one plane
	 * each), or all planes of the image file path. from/to (inclusive) and step select a
	 * subvolume; typ 'x' means float for 32-bit files, else int. Null if no plane was found.
	 */
	private static Vol gather(String path, char typ, int[] from, int[] to, int[] step, boolean verbose) {
		if (path == null || !new File(path).exists()) {
			System.out.println("xImageVolIO: no image volume '" + path + "'");
			return null;
		}
		String[] files = null;
		ImagePlus stack = null;
		int nz;
		if (new File(path).isDirectory()) {
			files = xList.listFiles(path, new xImageFileFilter(), false);
			nz = files.length;
		} else {
			stack = open(path);
			if (stack == null) return null;
			nz = stack.getStackSize();
		}
		if (nz == 0) {
			System.out.println("xImageVolIO: no image files in '" + path + "'");
			return null;
		}
		// Defaults: the whole plane (x and y ends are cut to the first slice's size later), all
		// planes, step 1.
		int[] a = {0, 0, 0}, e = {Integer.MAX_VALUE, Integer.MAX_VALUE, nz - 1}, s = {1, 1, 1};
		for (int k = 0; k < 3; k++) {
			// A negative start becomes 0; a step <= 0 is ignored.
			if (from != null && from.length > k) a[k] = Math.max(0, from[k]);
			if (to != null && to.length > k) e[k] = to[k];
			if (step != null && step.length > k && step[k] > 0) s[k] = step[k];
		}
		e[2] = Math.min(e[2], nz - 1);
		Vol v = new Vol();
		// Counts start, start+step, ... up to the end: a = 2, e = 9, s = 3 selects 2, 5 and 8, so
		// mz = 3.
		v.mz = e[2] < a[2] ? 0 : (e[2] - a[2]) / s[2] + 1;
		if (v.mz == 0) {
			System.out.println("xImageVolIO: no slices selected in '" + path + "'");
			return null;
		}
		Object[] sl = null;
		for (int z = 0; z < v.mz; z++) {
			int iz = a[2] + z * s[2];
			ImagePlus imp = stack;
			if (files != null) {
				if (verbose) System.out.println("read slice " + z + ": " + files[iz]);
				imp = open(files[iz]);
				if (imp == null) return null;
			}
			// Each file of a folder holds one plane; a stack plane is 1-based.
			ImageProcessor ip = plane(imp, files != null ? 1 : iz + 1);
			// The first slice fixes bits, bands, the type and mx, my. Later folder slices must
			// reach the same end, but their bit depth is not compared.
			if (z == 0) {
				v.bits = bits(imp);
				v.bands = bands(imp);
				// 'x' is resolved from the first slice and then holds for all slices.
				if (typ == 'x') typ = v.bits == 32 ? 'f' : 'i';
				e[0] = Math.min(e[0], ip.getWidth() - 1);
				e[1] = Math.min(e[1], ip.getHeight() - 1);
				v.mx = e[0] < a[0] ? 0 : (e[0] - a[0]) / s[0] + 1;
				v.my = e[1] < a[1] ? 0 : (e[1] - a[1]) / s[1] + 1;
				switch (typ) {
					case 'b': sl = new byte[v.mz][]; break;
					case 's': sl = new short[v.mz][]; break;
					case 'i': sl = new int[v.mz][]; break;
					case 'f': sl = new float[v.mz][]; break;
					case 'd': sl = new double[v.mz][]; break;
					default: throw new IllegalArgumentException("xImageVolIO: unknown data type '" + typ + "'");
				}
			} else if (files != null && (ip.getWidth() - 1 < e[0] || ip.getHeight() - 1 < e[1]))
				throw new IllegalArgumentException("xImageVolIO: slice " + files[iz] + " is smaller than the first slice");
			// Copies only when the selection differs from the full plane. get/set move raw pixel
			// values between processors of the same kind, so float and colour values pass through
			// unchanged.
			if (a[0] != 0 || a[1] != 0 || s[0] != 1 || s[1] != 1 || v.mx != ip.getWidth() || v.my != ip.getHeight()) {
				ImageProcessor sub = ip.createProcessor(v.mx, v.my);
				for (int y = 0; y < v.my; y++)
					for (int x = 0; x < v.mx; x++) sub.set(x, y, ip.get(a[0] + x * s[0], a[1] + y * s[1]));
				ip = sub;
			}
			sl[z] = convert(ip, typ);
		}
		v.slices = sl;
		// The folder's voxel size grows with the step: dz 0.5 with a z step of 2 gives 1.0.
		v.voxsiz = readVoxSiz(path);
		if (v.voxsiz != null) for (int k = 0; k < 3; k++) v.voxsiz[k] *= s[k];
		return v;
	}

	/** The slices of a volume joined into one array. */
	private static Object flatten(Vol v) {
		// Each slice must hold exactly mx*my values.
		int n = v.mx * v.my;
		Object[] sl = (Object[])v.slices;
		Object d;
		if (sl instanceof byte[][]) d = new byte[n * v.mz];
		else if (sl instanceof short[][]) d = new short[n * v.mz];
		else if (sl instanceof int[][]) d = new int[n * v.mz];
		else if (sl instanceof float[][]) d = new float[n * v.mz];
		else d = new double[n * v.mz];
		// Slice z lands at offset z*mx*my.
		for (int z = 0; z < v.mz; z++) System.arraycopy(sl[z], 0, d, z * n, n);
		return d;
	}

	private static Object[] volLayout(Vol v, Object data) {
		// Without a voxel size file, 1,1,1 is returned.
		double[] vs = v.voxsiz != null ? v.voxsiz : new double[] {1, 1, 1};
		float min = Float.MAX_VALUE, max = -Float.MAX_VALUE;
		Object[] sl = (Object[])v.slices;
		// For packed RGB slices min and max are the packed ints, which are negative because of the
		// opaque alpha byte.
		for (int z = 0; z < sl.length; z++) {
			double[] r = range(new Object[] {sl[z]});
			if (r[0] < min) min = (float)r[0];
			if (r[1] > max) max = (float)r[1];
		}
		return new Object[] {v.mx, v.my, v.mz, data, vs[0], vs[1], vs[2], min, max,
			v.bands == 3 ? ColorSpace.TYPE_RGB : ColorSpace.TYPE_GRAY, v.bits, v.bands};
	}

	private static Object[] mskLayout(Vol v, Object msk) {
		double[] vs = v.voxsiz != null ? v.voxsiz : new double[] {1, 1, 1};
		return new Object[] {v.mx, v.my, v.mz, msk, v.bits, v.bands, vs[0], vs[1], vs[2]};
	}

	/** {min, max} over the arrays of rows (byte, short, int, float, double or boolean). */
	private static double[] range(Object[] rows) {
		// Empty input leaves {Double.MAX_VALUE, -Double.MAX_VALUE}.
		double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
		for (Object r : rows) {
			int n = java.lang.reflect.Array.getLength(r);
			for (int i = 0; i < n; i++) {
				double d = value(r, i);
				if (d < min) min = d;
				if (d > max) max = d;
			}
		}
		return new double[] {min, max};
	}

	private static double value(Object r, int i) {
		if (r instanceof int[]) return ((int[])r)[i];
		if (r instanceof float[]) return ((float[])r)[i];
		if (r instanceof double[]) return ((double[])r)[i];
		if (r instanceof short[]) return ((short[])r)[i];
		if (r instanceof byte[]) return ((byte[])r)[i];
		// Booleans count as 255 and 0.
		return ((boolean[])r)[i] ? 255 : 0;
	}

	/**
	 * Gray image of w*h values of row, starting at off: 8 or 16 bits rounded and clipped (with
	 * range, range[0]..range[1] stretched to the full range), or 32-bit float.
	 */
	private static ImageProcessor grayProc(int w, int h, Object row, int off, int bits, double[] range) {
		int n = w * h;
		double top = bits == 16 ? 65535 : 255;
		double fkt = 1, ofs = 0;
		if (range != null) {
			// Example: range 10..20 at 8 bits gives factor 25.5, so 15 maps to 127.5 and rounds to
			// 128. Equal bounds give factor 0, and every value becomes 0.
			fkt = range[1] > range[0] ? top / (range[1] - range[0]) : 0;
			ofs = range[0];
		}
		// 32-bit images ignore range and keep the values.
		if (bits == 32) {
			float[] f = new float[n];
			for (int i = 0; i < n; i++) f[i] = (float)value(row, off + i);
			return new FloatProcessor(w, h, f);
		}
		short[] s = bits == 16 ? new short[n] : null;
		byte[] b = bits == 16 ? null : new byte[n];
		for (int i = 0; i < n; i++) {
			double d = value(row, off + i);
			// Booleans stay 255/0 even with range set.
			if (row instanceof boolean[]) d = ((boolean[])row)[off + i] ? 255 : 0;
			else if (range != null) d = (d - ofs) * fkt;
			// Rounded, then clipped: -3 becomes 0 and 300 becomes 255 at 8 bits.
			long l = Math.round(d);
			if (l < 0) l = 0;
			if (l > top) l = (long)top;
			// 65535 is stored as short -1; ShortProcessor reads it as unsigned.
			if (s != null) s[i] = (short)l; else b[i] = (byte)l;
		}
		if (s != null) return new ShortProcessor(w, h, s, null);
		return new ByteProcessor(w, h, b, null);
	}

	/** Gray image file; a .dmp file keeps the values as they are (floats). */
	private static void writeGray(String filnam, Object pix, int w, int h, int bits, double[] range) {
		// .dmp keeps floats: bits and range are ignored and nothing is clipped.
		if (getImaType(filnam).equals("dmp")) {
			float[] f = new float[w * h];
			for (int i = 0; i < f.length; i++) f[i] = (float)value(pix, i);
			xDmpImages.writeIma(filnam, f, w, h);
		} else save(grayProc(w, h, pix, 0, bits, range), filnam);
	}

	/** Packed RGB colours of labels: 0 black, others hues spread by the golden ratio. */
	private static int[] ind2rgb(int[] ind, int off, int n) {
		int[] rgb = new int[n];
		for (int i = 0; i < n; i++) {
			int l = ind[off + i];
			// Label 0 is opaque black.
			if (l == 0) rgb[i] = 0xff000000;
			else rgb[i] = Color.HSBtoRGB((float)((l * 0.6180339887498949) % 1.0), 1f, 1f);
		}
		return rgb;
	}

	/**
	 * Writes the gray volume vol (one array of all slices, or one array per slice) as 8, 16 or
	 * 32-bit slices; scale stretches the value range of the whole volume.
	 */
	private static void writeGrayVol(String dir, String pre, boolean scale, int bits, Object[] vol, int[] mxyz, double[] voxsiz) {
		int n = mxyz[0] * mxyz[1];
		// One range for the whole volume, so slices keep their relative brightness.
		double[] range = scale ? range(vol) : null;
		for (int z = 0; z < mxyz[2]; z++) {
			// A single array holds all slices at offset z*n; otherwise each slice has its own
			// array from 0.
			Object row = vol.length == 1 ? vol[0] : vol[z];
			save(grayProc(mxyz[0], mxyz[1], row, vol.length == 1 ? z * n : 0, bits, range), sliceName(dir, pre, z, mxyz[2]));
		}
		// The voxel size file is only written when voxsiz is given, and without a value range.
		if (voxsiz != null) writeVoxSiz(dir, voxsiz, null);
	}

	private static void writeRgbVol(String dir, String pre, boolean labels, int[][] vol, int[] mxyz, double[] voxsiz) {
		int n = mxyz[0] * mxyz[1];
		for (int z = 0; z < mxyz[2]; z++) {
			int[] row = vol.length == 1 ? vol[0] : vol[z];
			int off = vol.length == 1 ? z * n : 0;
			int[] pix = new int[n];
			if (labels) pix = ind2rgb(row, off, n);
			else System.arraycopy(row, off, pix, 0, n);
			save(new ColorProcessor(mxyz[0], mxyz[1], pix), sliceName(dir, pre, z, mxyz[2]));
		}
		if (voxsiz != null) writeVoxSiz(dir, voxsiz, null);
	}

	/** dir/pre%04d.tif, with more digits if mz needs them. */
	private static String sliceName(String dir, String pre, int z, int mz) {
		// Zero padding keeps name order equal to slice order: mz = 12000 gives 5 digits, e.g.
		// 00042.
		int digits = Math.max(4, Integer.toString(mz - 1).length());
		dir = dir.replace('\\', '/');
		if (!dir.endsWith("/")) dir += "/";
		return dir + pre + String.format("%0" + digits + "d", z) + ".tif";
	}

	/** Saves an image in the format of the file extension (TIFF for unknown ones). */
	private static void save(ImageProcessor ip, String filnam) {
		File parent = new File(filnam).getAbsoluteFile().getParentFile();
		// Missing parent folders are created first.
		if (parent != null) parent.mkdirs();
		String typ = getImaType(filnam);
		FileSaver fs = new FileSaver(new ImagePlus(new File(filnam).getName(), ip));
		boolean ok;
		// All pnm names are saved through saveAsPgm. Any other type, including unknown extensions,
		// is written as TIFF under the given name.
		if (typ.equals("png")) ok = fs.saveAsPng(filnam);
		else if (typ.equals("jpeg")) ok = fs.saveAsJpeg(filnam);
		else if (typ.equals("bmp")) ok = fs.saveAsBmp(filnam);
		else if (typ.equals("gif")) ok = fs.saveAsGif(filnam);
		else if (typ.equals("pnm")) ok = fs.saveAsPgm(filnam);
		else if (typ.equals("fits")) ok = fs.saveAsFits(filnam);
		else ok = fs.saveAsTiff(filnam);
		// A failed save is only reported; callers get no error.
		if (!ok) System.out.println("xImageVolIO: cannot write image '" + filnam + "'");
	}
}
