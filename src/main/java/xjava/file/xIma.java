/*
 * Reads images or image volumes through ImageJ into plain Java arrays, then converts, normalizes
 * and thresholds them, shows them in ImageJ windows and writes them back to disk. main parses the
 * command-line options and resolves the input path. It then runs read, an optional display,
 * threshold, a second display and write, in that order. Image data travels as an Object holding
 * either one flat array, with slices laid end to end, or one array per slice, and every routine
 * dispatches on that runtime array class. Display instances register themselves as window and
 * component listeners and keep window and border sizes in fields, so a resize keeps the aspect
 * ratio and closing can end the JVM.
 */
package xjava.file;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.ImageWindow;
import ij.io.FileInfo;

import java.awt.Color;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;

import xjava.utilities.xArgs;
import xjava.utilities.xList;
import xjava.utilities.xMinMax;

// Miscellaneous class for image or image volume reading, writing and miscellaneous tasks.
//
public class xIma implements WindowListener, ComponentListener {

	/**
	 * Base directories for the numbered sample images: entry i is joined with a name from
	 * REP_FILES[i] when main gets a plain number as its input path, so both arrays must keep the
	 * same group order.
	 */
	public static final String [] REP_PATH = {"E:/Data/Alex/Bilder/", "E:/Data/Images/Test/"};
	// Array containing the names of image files, grouped by the entries of REP_PATH
	public static final String [][] REP_FILES = {{"fits/plastic1_0001.fits", "fits/plastic1_0001.float.tif", "fits/xplastic1_0001.float.tif",
												 "TIF/Sika2a_SLS_pro0000.16bit.tif", "TIF/x0022_16bit.tif", "TIF/x0100_32bit.tif", "TIF/SIK2A0300.rec.8bit.tif",
												 "TIF/flowers.tif", "TIF/S4RAS8_CTstk_96_TDFlt_2_128b.tif", "TIF/S4RAS8_CTstk_96_TDFlt_2_128.tif",
												 "PPM/pond.ppm", "PNM/xkodak.pnm", "PNG/AbombOperationSandstoneApril1948.png", "PGM/temple0.pgm",
												 "JPG/Sehtest.jpg", "GIF/xhuhn.gif", "BMP/MVC-006F.bmp", "PDF/Tulpe.pdf", "PS/tigre.ps", "JP2/N2_1024rgb.jp2",
												 "FPX/kodak.fpx"},
											{"slice_132_bin.tif", "s4_small_bin/", "3D/S4_small_3D.tif", "test.tif", "aa_klein0000.tif", "slice_132_8bit.tif",
											 "xeFIBSILCE00002.TIF", "3cropped64^3/", "3D/S4RAS8_6_weeks_CTSliceStack_96_929_TDFilt_2_downSized128.byte.tif",
											 "slice_132.tif", "x0022_16bit.tif", "Fasern7cm-bohrkern_0tif_clip_16i_4/", 
											 "3D/S4RAS8_6_weeks_CTSliceStack_96_929_TDFilt_2_downSized128.tif", "S4_small_0000.tif", "flowers_RGB.tif",
											 "aa_klein_RGB/", "xPhaseImage_color_aa_klein/", "xPhaseImage_32BitPlanes_aa_klein/", "S4_small/", "3D/aa_klein_RGB_3D.tif",
											 "x0100_32bit.tif", "distMap_16/", "distMap_64/", "NeutraPlastic_bid_256_0_crop_32f_4/", "3D/NeutraPlastic_bid_256_0_crop_32f_4_3D.tif"}};
	/**
	 * When true, windowClosed calls System.exit(0), so closing the window of this instance ends
	 * the whole JVM; the static disp overloads set it per new instance.
	 */
	public boolean exitOnClose = false;

	/**
	 * Window of the image most recently shown by this instance; componentResized reads and resizes
	 * it, so it must be set before any resize event arrives.
	 */
	public ImageWindow iwin = null;
	/**
	 * Current outer width and height of the window in pixels, replaced after each
	 * aspect-correcting resize so the next resize is scaled relative to it.
	 */
	public int [] currDims;
	/**
	 * Width and height the window takes beyond the image itself, found as window size minus image
	 * size right after show; subtracting it leaves the image area that gets scaled.
	 */
	public int [] extraSize;

	/**
	 * Command-line entry: a plain number as input path picks a sample file from REP_PATH and
	 * REP_FILES, a missing path stops with a message, and -s stops after the checks and the
	 * verbose report, before any file is read.
	 */
	public static void main(String [] argv) {

		// **** localization of input data: image name
		String inPath = null;

		// **** localization of output data: image name
		String outPath = null;

		// **** output name preamble
		String preamble = "x";

		// **** assume path to be relative to the input path?
		boolean relative = false;

		// **** data type for reading input and for writing output
		String inType = null;
		String outType = null;

		// **** thresholds
		boolean thresholdSet = false;
		// Defaults used only when -t is given without two values; a single -t value replaces the
		// upper bound and resets the lower one to 0.
		int lowThres = 0;
		int highThres = 128;

		// **** output format of image(s)
		String outFormat = "tiff";

		// **** normalize data?
		boolean normalize = false;
		// A factor of 0 means none was given; read then picks one from the target or source data
		// type.
		double normFactor = 0.;

		// **** minimal and maximal values for normalization
		double [] minVals = null;
		// Optional one-element arrays; normalize reads only index 0, where the value overrides the
		// minimum or maximum found in the data.
		double [] maxVals = null;
		
		// **** data format conversion before normalization?
		boolean convertFirst = false;

		// **** expect unsigned input array (only for byte, short, int)?
		boolean unsigned = false;
		
		// **** operate in stack mode?
		boolean stackMode = false;

		// **** simulation flag and display flag
		boolean simulate = false;
		boolean display = false;

		// **** verbose flag
		boolean verbose = false;

		// With no arguments at all, a lone "-u" is handed to the parser instead of an empty array.
		if (argv.length == 0) argv = new String [] {"-u"};

		// **** get program arguments
		Object [] args = xArgs.getArgs(argv, "xjava.file.xIma", "This program is for converting and showing images or image volumes.",
									   new xArgs().put("-i  <inputPath>", 's', "Input image.  (Default: '" + inPath + "')")
									   			  .put("-o  <outPath>", 's', "Path for output image.  (Default: '" + outPath + "')")
									   			  .put("-p  <preamble>", 's', "Preamble for the output image name.  (Default: '" + preamble + "')")
									   			  .put("-r", 'b', "Assume path to be relative to the input path.  (Default: " + relative + ")")
									   			  .put("-e  <inType>", 's', "Data type for reading input: \"1\", \"8\", \"16\", \"24\", \"32\", \"64\" (for the number of bits).  (Default: '" + inType + "')")
									   			  .put("-g  <outType>", 's', "Data type for writing output: \"1\", \"8\", \"16\", \"24\", \"32\" (for the number of bits).  (Default: '" + outType + "')")
									   			  .put("-t  <[lthres] hthres>", 'i', "Apply thresholds: lower and upper threshold.  The lower threshold might be omitted.  (Default: " + thresholdSet + ")", 0)
									   			  .put("-f  <outFormat>", 's', "Format for output image(s): \"tif\", \"tiff\", \"jpg\", \"gif\", \"text\", \"zip\", \"raw\", \"avi\", " +
									   			  							" \"bmp\", \"fits\", \"png\", \"pgm\", \"lut\", \"results\", \"selection\", \"xy\".  (Default: '" + outFormat + "')")
									   			  .put("-n  <[fkt]>", 's', "Normalize data when reading (with or without providing an optional factor).  If normalization factor is provided, the data " + 
									   			  			 			 "is normalized from zero up to this amount.  If no factor is provided, the data is normalized according to the range of the selected " + 
									   			  			 			 "output data (i.e. options -e and -g).  (Default: '" + normalize + "')")
									   			  .put("-a  <[minval]>", 'd', "For normalization (option -n): provide minimal value.  (Default: '" + minVals + "')")
									   			  .put("-b  <[maxval]>", 'd', "For normalization (option -n): provide maximal value.  (Default: '" + maxVals + "')")
									   			  .put("-c", 'b', "For normalization (option -n): convert data format before image normalization (instead of after)?  (Default: '" + convertFirst + "')")
									   			  .put("-w", 'b', "Expect unsigned input array (only for byte, short, int)?  (Default: '" + unsigned + "')")
									   			  .put("-m", 'b', "Operate in stack mode (i.e. the image variable is an array of slice arrays instead of one single array)?  (Default: '" + stackMode + "')")
									   			  .put("-s", 'b', "Simulate only (i.e. do not actually perform the operations)?  (Default: '" + simulate + "')")
									   			  .put("-d", 'b', "Display images?  (Default: '" + display + "')")
									   			  .put("-v", 'b', "Verbose?  (Default: '" + verbose + "')"));

		// Index into the parsed values: each c++ consumes exactly one slot, so the order of the
		// checks below must match the order of the put calls above, or every later option is read
		// from the wrong slot.
		int c = 0;

		// A slot is null when its option was absent. Backslashes become forward slashes so that
		// the later lastIndexOf('/') splits also work on Windows-style paths.
		if (args[c++] != null) inPath = ((String) args[c - 1]).trim();
		if (inPath != null) inPath = inPath.replace('\\', '/');

		if (args[c++] != null) outPath = ((String) args[c - 1]).trim();
		if (outPath != null) outPath = outPath.replace('\\', '/');

		if (args[c++] != null) preamble = (String) args[c - 1];
		// Boolean options flip their default instead of setting true, so the mere presence of -r
		// turns the default false into true.
		if (args[c++] != null) relative = !relative;
		if (args[c++] != null) inType = (String) args[c - 1];
		if (args[c++] != null) outType = (String) args[c - 1];

		// Example: "-t 200" gives lowThres 0 and highThres 200, and "-t 20 200" gives 20 and 200.
		// An empty value array keeps the defaults 0 and 128 but still switches thresholding on.
		if (args[c++] != null) {
			thresholdSet = true;
			int [] thres = (int []) args[c - 1];
			if (thres.length > 1) {
				lowThres = thres[0];
				highThres = thres[1];
			} else if (thres.length > 0) {
				lowThres = 0;
				highThres = thres[0];
			}
		}

		if (args[c++] != null) outFormat = (String) args[c - 1];
		
		// -n may carry a factor; a value that does not parse as a double, including an absent one,
		// leaves normFactor at 0, so read chooses a default factor.
		if (args[c++] != null) {
			normalize = !normalize;
			try {
				normFactor = Double.parseDouble((String) args[c - 1]);
			} catch (Exception e) {
				normFactor = 0;
			}
		}
		// Wrapped into one-element arrays because normalize takes arrays and reads only index 0.
		if (args[c++] != null) minVals = new double [] {(Double) args[c - 1]};
		if (args[c++] != null) maxVals = new double [] {(Double) args[c - 1]};
		if (args[c++] != null) convertFirst = !convertFirst;
		if (args[c++] != null) unsigned = !unsigned;
		if (args[c++] != null) stackMode = !stackMode;
		if (args[c++] != null) simulate = !simulate;
		if (args[c++] != null) display = !display;
		if (args[c++] != null) verbose = !verbose;

		// **** take only number of image as input file path
		int imgnum = -1;
		// A purely numeric input path is taken as a sample index; any other string leaves imgnum
		// at -1 and is used as a file or directory path.
		if (inPath != null) {
			try {
				imgnum = Integer.parseInt(inPath);
			} catch (Exception e) {}
		}
		// Maps a global index onto the groups. The first group has 21 names and the second 25. For
		// imgnum 5 the loop breaks at idx 1 with img 21, steps back to group 0 with img 0, and
		// picks REP_FILES[0][5]. For 25 the loop runs out at idx 2 with img 46, steps back to
		// group 1 with img 21, and picks REP_FILES[1][4]. For 50 the offset 29 is not below 25, so
		// an error is printed.
		if (imgnum >= 0) {
			int img = 0;
			int idx = 0;
			// img adds up the group sizes until it first exceeds imgnum; the loop also ends after
			// the last group.
			for (; idx < REP_PATH.length; idx++) {
				if (img > imgnum) break;
				img += REP_FILES[idx].length;
			}
			// Step back to the group that holds imgnum and make img the global index of that
			// group's first name.
			idx--;
			img -= REP_FILES[idx].length;
			// Catches numbers beyond the last group, whose offset inside that group is then not
			// below its size.
			if (idx >= REP_PATH.length || (imgnum - img) >= REP_FILES[idx].length) {
				System.out.println("******** error: image number \"" + imgnum + "\" is not valid ********");
				return;
			}
			inPath = REP_PATH[idx] + REP_FILES[idx][imgnum - img];
		}

		// **** check the input path and build the output path
		if (inPath == null || !new File(inPath).exists()) {
			System.out.println("******** error: image path \"" + inPath + "\" is not valid ********");
			return;
		} else {
			// With -r and no -o, the output goes into the input's own directory.
			if (outPath == null && relative) outPath = "";
			if (outPath != null) {
				String name = inPath.substring(inPath.lastIndexOf('/') + 1);
				if (relative) {
					// The base is the directory of an input file, "./" for a bare file name, or
					// the input directory itself plus a slash. Example: input "data/img.tif" with
					// -r and -o "out" gives base "data/" and output directory "data/out".
					String base = new File(inPath).isFile() ? ((inPath.indexOf('/') >= 0) ? inPath.substring(0, inPath.lastIndexOf('/') + 1) : "./") : inPath + "/";
					outPath = base + outPath;
				}
				// A trailing slash is dropped so that exactly one slash separates directory and
				// name below.
				if (outPath.endsWith("/")) outPath = outPath.substring(0, outPath.length() - 1);
				// The output file keeps the input name behind the preamble: "data/out" with the
				// default preamble "x" and name "img.tif" becomes "data/out/ximg.tif". Without -o
				// and -r, outPath stays null and nothing is written.
				outPath += "/" + preamble + name;
			}
		}

		// **** check user-defined types and format
		if (inType != null && !(inType.equals("1") || inType.equals("8") || inType.equals("16") || inType.equals("24") || inType.equals("32") || inType.equals("64"))) inType = null;
		// Unknown type strings become null, which means no conversion on reading and a type taken
		// from the array class on writing; "64" is accepted for reading only.
		if (outType != null && !(outType.equals("1") || outType.equals("8") || outType.equals("16") || outType.equals("24") || outType.equals("32"))) outType = null;
		// An unknown format falls back to "tiff", the only format that write keeps as one
		// multi-slice file.
		if (outFormat != null && !(outFormat.equals("tif") || outFormat.equals("tiff") || outFormat.equals("jpg") || outFormat.equals("gif") ||
									outFormat.equals("text") || outFormat.equals("zip") || outFormat.equals("raw") || outFormat.equals("avi") ||
									outFormat.equals("bmp") || outFormat.equals("fits") || outFormat.equals("png") || outFormat.equals("pgm") ||
									outFormat.equals("lut") || outFormat.equals("results") || outFormat.equals("selection") || outFormat.equals("xy")))
			outFormat = "tiff";
		
		// Report of the resolved settings; it runs before the simulation check, so -s -v shows
		// what would be done.
		if (verbose) {
			System.out.println("Input path:              " + inPath);
			System.out.println("Output path:             " + outPath);
			System.out.println("Operate in stack mode?   " + stackMode);
			System.out.println("Data type for input:     " + inType);
			System.out.println("Data type for output:    " + outType);
			System.out.println("Data format for output:  " + outFormat);
			if (normalize) {
				System.out.println("Normalization factor:    " + normFactor);
				if (minVals != null)
					System.out.println("Minimal value:           " + minVals);
				if (maxVals != null)
					System.out.println("Maximal value:           " + maxVals);
			}
		}

		// Simulation ends here, after validation and the report, so no file is read, shown or
		// written.
		if (simulate) return;
		
		// **** read image(s)
		if (verbose) System.out.println("read image(s)...");
		// Reading also applies the type conversion and the normalization; parts holds the data,
		// the FileInfo and the resolved path, in that order.
		Object [] parts = read(inPath, stackMode, inType, normalize, normFactor, minVals, maxVals, unsigned, convertFirst, verbose);
		Object data = parts[0];
		FileInfo info = (FileInfo) parts[1];
		String path = (String) parts[2];
		// Dimensions come from the FileInfo; for a directory, nImages is the number of files read.
		int width = info.width;
		int height = info.height;
		int nImages = info.nImages;
		int imageType = info.fileType;
		
		// Verbose image report; getFileType gives the ImageJ type name or null for an unlisted
		// type.
		if (verbose) {
			System.out.println("Image information:");
			System.out.println("------------------");
			System.out.println("width: " + info.width + ", height: " + info.height + ", nImages: " + info.nImages);
			System.out.println("pixel width: " + info.pixelWidth + ", pixel height: " + info.pixelHeight + ", pixel depth: " + info.pixelDepth);
			System.out.println("type: " + info.fileType + ", intel byte order: " + info.intelByteOrder);
			System.out.println("fileName: " + info.fileName + ", directory: " + info.directory);
			System.out.println("\nfile info:\n----------\n" + info.info);
			String dataType = data.getClass().getName();
			System.out.println("java class type: " + dataType);
			System.out.println("Image type: " + getFileType(info));
		}

		// **** display image(s) from file
		if (verbose) System.out.println("display image(s) from file path");
		// Shows the image straight from disk in a window whose closing exits the JVM; the returned
		// path, rebuilt from the file info, replaces inPath for the title below.
		if (display) inPath = disp(inPath, null, true);
		
		// **** apply thresholds if chosen and store result in image data object
		if (thresholdSet) {
			// threshold returns a boolean array shaped like its input: one array per slice in
			// stack mode, one flat array otherwise.
			if (stackMode)
				data = (boolean [][]) threshold(data, lowThres, highThres);
			else
				data = (boolean []) threshold(data, lowThres, highThres);
		}

		// **** display image(s) from array data
		String name = inPath.replace('\\', '/');
		// The title of the array window is the last path segment with "b " in front of it.
		if (name.indexOf('/') >= 0) name = name.substring(name.lastIndexOf('/') + 1);
		if (verbose) System.out.println("display image(s) from array data");
		// Passing an empty type lets ddisp derive both the ImageJ type and the slice layout from
		// the array class.
		if (display) disp(width, height, nImages, data, "", "b " + name, true);
		
		// **** write the image(s) into file
		if (outPath != null) {
			String newPath = inPath.replace('\\', '/');
			if (newPath.endsWith("/")) newPath = newPath.substring(0, newPath.length());
			newPath = newPath.substring(0, newPath.lastIndexOf('/') + 1) + "x" + newPath.substring(newPath.lastIndexOf('/') + 1);
			if (verbose) {
				System.out.println("new file path: " + outPath);
				System.out.println("write image(s)...");
			}
			// Writes to the path built from -o with a fixed window title; outType null makes write
			// take the type from the array class.
			write(outPath, "Titel", outFormat, outType, width, height, nImages, data);
		}
	}

	/**
	 * Default instance: closing its window does not end the JVM.
	 */
	public xIma() {
	}

	// exit on close if the variable "on" = true
	public xIma(boolean on) {
		exitOnClose = on;
	}

	// Display an image in an ImageWindow.
	public static String disp(String path, String title) { return (new xIma()).ddisp(path, title); }
	/**
	 * Each static call creates a fresh instance, so every shown window gets its own listener, its
	 * own size fields and its own exit setting.
	 */
	public static String disp(String path, String title, boolean exitOnClose) { return (new xIma(exitOnClose)).ddisp(path, title); }
	
	// Display an image in an ImageWindow.
	public static void disp(int width, int height, int nImages, Object data) { (new xIma()).ddisp(width, height, nImages, data, null, ""); }
	public static void disp(int width, int height, int nImages, Object data, String title) { (new xIma()).ddisp(width, height, nImages, data, null, title); }
	/**
	 * type is an ImageJ type string such as "8" or "32"; null or empty makes ddisp derive it from
	 * the array class.
	 */
	public static void disp(int width, int height, int nImages, Object data, String type, String title) {
		(new xIma()).ddisp(width, height, nImages, data, type, title);
	}
	public static void disp(int width, int height, int nImages, Object data, String title, boolean exitOnClose) {
		(new xIma(exitOnClose)).ddisp(width, height, nImages, data, null, title);
	}
	public static void disp(int width, int height, int nImages, Object data, String type, String title, boolean exitOnClose) {
		(new xIma(exitOnClose)).ddisp(width, height, nImages, data, type, title);
	}

	// Display an image file or a directory of image files in an ImageWindow.
	public String ddisp(String path, String title) {

		// Needs an existing file or directory: a missing path is set to null here, and new
		// File(null) on the next line throws NullPointerException.
		if (path != null && !(new File(path)).exists()) path = null;

		// A single file is opened and shown by ImageJ directly; a directory goes through read and
		// the array display.
		if ((new File(path)).isFile()) {
			ImagePlus imp = IJ.openImage(path);
			FileInfo info = imp.getOriginalFileInfo();
			// The original file info can report zero width or height; the file info of the opened
			// image is then used instead.
			if (info.width == 0 || info.height == 0) info = imp.getFileInfo();
			// Rebuilds the path from directory and file name and collapses each doubled slash,
			// e.g. "C:/img//a.tif" becomes "C:/img/a.tif"; this is the path returned to the
			// caller.
			path = new String(info.directory + info.fileName).replace('\\', '/').trim();
			while (path.indexOf("//") >= 0) path = path.substring(0, path.indexOf("//")) + path.substring(path.indexOf("//") + 1);
			// Without a title the window is named after the file, e.g. "data/a.tif" gives "a.tif".
			if (title == null) {
				title = path.replace('\\', '/');
				if (title.indexOf('/') >= 0) title = title.substring(title.lastIndexOf('/') + 1);
			}
			imp.setTitle(title);
			imp.show();
			imp.getWindow().addWindowListener(this);
			imp.getWindow().addComponentListener(this);
			iwin = imp.getWindow();
			// Measured after show, when the window exists; the difference from the image size is
			// the border space that componentResized keeps fixed.
			currDims = new int [] {(int) iwin.getSize().getWidth(), (int) iwin.getSize().getHeight()};
			extraSize = new int [] {currDims[0] - imp.getWidth(), currDims[1] - imp.getHeight()};
			iwin.addWindowListener(this);
			iwin.addComponentListener(this);
			return path;
		} else {
			// The files of the directory are read as one array per slice and shown through the
			// static array overload, which creates another instance with exit on close.
			Object [] parts = read(path, true);
			Object data = parts[0];
			FileInfo info = (FileInfo) parts[1];
			int width = info.width;
			int height = info.height;
			int nImages = info.nImages;
			if (title == null) {
				title = path.replace('\\', '/');
				// A trailing slash is stripped first so that the title is the directory's own
				// name, e.g. "data/stack/" gives "stack".
				if (title.endsWith("/")) title = title.substring(0, title.length() - 1);
				if (title.indexOf('/') >= 0) title = title.substring(title.lastIndexOf('/') + 1);
			}
			disp(width, height, nImages, data, "", title, true);
			return path;
		}
	}

	// Display an image in an ImageWindow.
	//
	// Possible data types: <boolean []>, <byte []>, <short []>, <int []>, <float []>, <double []>, 
	//                      <boolean [][]>, <byte [][]>, <short [][]>, <int [][]>, <float [][]>, <double [][]>
	public void ddisp(int width, int height, int nImages, Object data, String type, String title) {

		// arrayFlag marks one array per slice; it is only set when the type is derived here, so a
		// caller-supplied type makes the data be handled as one flat array.
		boolean arrayFlag = false;
		if (title == null) title = "";

		// **** read the java array type
		if (type == null || type.length() == 0) {
			// Type strings follow ImageJ: boolean data maps to "1", int arrays to 24-bit RGB, and
			// float and double arrays to 32-bit float; a leading minus marks one array per slice
			// and is stripped below.
			if (data instanceof boolean [])			type = "1";
			else if (data instanceof byte [])		type = "8";
			else if (data instanceof short [])		type = "16";
			else if (data instanceof int [])		type = "24";
			else if (data instanceof float [])		type = "32";
			else if (data instanceof double [])		type = "32";
			else if (data instanceof boolean [][])	type = "-1";
			else if (data instanceof byte [][])		type = "-8";
			else if (data instanceof short [][])	type = "-16";
			else if (data instanceof int [][])		type = "-24";
			else if (data instanceof float [][])	type = "-32";
			else if (data instanceof double [][])	type = "-32";
			if (type.startsWith("-")) {
				type = type.substring(1);
				arrayFlag = true;
			}
		}

		// **** generate image object with corresponding type
		ImagePlus imp = IJ.createImage(title, type, width, height, nImages);
		// minmax is computed for every input, but only short, float and double data use it;
		// boolean and byte data get the fixed range 0 to 255, and int RGB data keeps the range
		// ImageJ gave it.
		double [] minmax = xMinMax.minmax(data);
		if (data instanceof boolean [] || data instanceof boolean [][])		imp.setDisplayRange(0, 255);
		else if (data instanceof byte [] || data instanceof byte [][])		imp.setDisplayRange(0, 255);
		else if (data instanceof short [] || data instanceof short [][])	imp.setDisplayRange(minmax[0], minmax[1]);
		else if (data instanceof float [] || data instanceof float [][])	imp.setDisplayRange(minmax[0], minmax[1]);
		else if (data instanceof double [] || data instanceof double [][])	imp.setDisplayRange(minmax[0], minmax[1]);

		// **** add image stack
		ImageStack imageStack = imp.getStack();
		// One pass per stack slice; the caller's nImages sets the stack size, so the data must
		// hold at least nImages slices of width*height values.
		for (int idx = 0; idx < imageStack.getSize(); idx++) {
			Object slice = null;
			if (arrayFlag) {
				// Boolean slices become byte masks: true is stored as -1, which ImageJ reads as
				// 255, and false stays 0.
				if (data instanceof boolean [][]) {
					slice = new byte [width * height];
					for (int i = 0; i < ((byte []) slice).length; i++) if (((boolean [][]) data)[idx][i]) ((byte []) slice)[i] = -1;
				} else if (data instanceof byte [][])		slice = ((byte [][]) data)[idx];
				else if (data instanceof short [][])		slice = ((short [][]) data)[idx];
				else if (data instanceof int [][])			slice = ((int [][]) data)[idx];
				else if (data instanceof float [][])		slice = ((float [][]) data)[idx];
				else if (data instanceof double [][])		slice = ((double [][]) data)[idx];
			} else {
				// A flat array holds the slices end to end, so slice idx starts at
				// idx*width*height, e.g. at 60 for idx 1 of a 10x6 image.
				if (data instanceof boolean []) {
					slice = new byte [width * height];
					for (int i = 0; i < ((byte []) slice).length; i++) if (((boolean []) data)[i + idx * width * height]) ((byte []) slice)[i] = -1;
				} else {
					if (data instanceof byte [])		slice = new byte [width * height];
					else if (data instanceof short [])	slice = new short [width * height];
					else if (data instanceof int [])	slice = new int [width * height];
					else if (data instanceof float [])	slice = new float [width * height];
					else if (data instanceof double [])	slice = new double [width * height];
					// Copies one plane out of the flat array; per-slice arrays above are handed to
					// the stack without copying.
					System.arraycopy(data, idx * width * height, slice, 0, width * height);
				}
			}
			// ImageJ has no double pixel type, so double planes become float arrays first.
			if (slice instanceof double []) slice = convert(slice, "32");
			imageStack.setPixels(slice, idx + 1);
		}
		imp.setStack(imageStack);
		imp.show();

		// Same window bookkeeping as for a file display, so the aspect ratio is kept here too.
		iwin = imp.getWindow();
		currDims = new int [] {(int) iwin.getSize().getWidth(), (int) iwin.getSize().getHeight()};
		extraSize = new int [] {currDims[0] - imp.getWidth(), currDims[1] - imp.getHeight()};
		iwin.addWindowListener(this);
		iwin.addComponentListener(this);
	}

	/**
	 * Closing ends the JVM only for instances created with exitOnClose true.
	 */
	public void windowClosed(WindowEvent e) { if (exitOnClose) System.exit(0); }

	public void windowActivated(WindowEvent e) {}
	public void windowClosing(WindowEvent e) {}
	public void windowDeactivated(WindowEvent e) {}
	public void windowDeiconified(WindowEvent e) {}
	public void windowIconified(WindowEvent e) {}
	public void windowOpened(WindowEvent e) {}

	// Keep the aspect ratio of the image when the window is resized.
	public void componentResized(ComponentEvent e) {

		// Example: with extraSize (16, 60) and currDims (416, 360) the image area is 400x300. A
		// drag to 616x460 gives an image area of 600x400, wFactor 1.5 and hFactor about 1.333.
		int [] newDims = new int [] {(int) iwin.getSize().getWidth(), (int) iwin.getSize().getHeight()};
		// The factors relate the image areas of the new and old window, with the border space left
		// out.
		double wFactor = (double) (newDims[0] - extraSize[0]) / (currDims[0] - extraSize[0]);
		double hFactor = (double) (newDims[1] - extraSize[1]) / (currDims[1] - extraSize[1]);

		// This check also ends the cycle started by setSize below: the next resize event reports
		// exactly the size just set, which equals currDims.
		if (newDims[0] != currDims[0] || newDims[1] != currDims[1]) {
			// The smaller factor wins so that the image fits. In the example hFactor is smaller,
			// so the width becomes 16 + round(1.333 * 400) = 549 and the window 549x460.
			if (wFactor < hFactor) {
				newDims[1] = extraSize[1] + (int) Math.round(wFactor * (currDims[1] - extraSize[1]));
			} else {
				newDims[0] = extraSize[0] + (int) Math.round(hFactor * (currDims[0] - extraSize[0]));
			}

			currDims = newDims;
			iwin.setSize(newDims[0], newDims[1]);
			// fitToWindow rescales the image canvas to the corrected window size.
			iwin.getCanvas().fitToWindow();
		}
	}

	public void componentHidden(ComponentEvent e) {}
	public void componentMoved(ComponentEvent e) {}
	public void componentShown(ComponentEvent e) {}

	// Read an image or image volume into a one- or two-dimensional data structure.
	//
	// The method returns an array with the image data, the image information and the 
	// file path.  If 'stack' is true, the data is stored as one array per slice.
	// The path may be an image file or a directory containing image files.
	public static Object [] read(String readPath, boolean stack) {
		// Plain read: no type conversion, no normalization and no verbose output.
		return read(readPath, stack, null, false, 0, null, null, false, false, false);
	}

	// The data type can be selected with the following association:
	//      - Type 1:		boolean	(logical array)
	//      - Type 8:		byte	(byte array)
	//      - Type 16:		short	(short array)
	//      - Type 24:		int		(int array, RGB)
	//      - Type 32:		float	(float array)
	//      - Type 64:		double	(double array)
	public static Object [] read(String readPath, boolean stack, String dataType, boolean normalize, boolean unsigned) {
		// Normalizes with the default factor of the type, since normFactor 0 is passed, and
		// converts after normalizing.
		return read(readPath, stack, dataType, normalize, 0, null, null, unsigned, false, false);
	}

	// The data type can be selected as for the method above; the data may be
	// normalized before or after the conversion into this data type.
	public static Object [] read(String path, boolean stack, String dataType, boolean normalize, double normFactor,
								 double [] minVals, double [] maxVals, boolean unsigned, boolean convertFirst, boolean verbose) {
		// Same precondition as ddisp: a missing path turns into null, and the replace call below
		// then throws NullPointerException.
		if (path != null && !(new File(path)).exists()) path = null;
		FileInfo info = null;
		Object data = null;
		// realPath keeps the caller's path; for a file it is cut down below to its directory, and
		// it names the place where voxel sizes are looked up.
		String realPath = path.replace('\\', '/');
		
		if ((new File(path)).isFile()) {
			// **** if the path is a file, read it directly into the buffer
			ImagePlus imp = IJ.openImage(path);
			ImageStack imageStack = imp.getStack();
			// Each slice's pixels are copied via crop and getPixelsCopy, so the buffer does not
			// share arrays with the ImagePlus; slices are appended in stack order.
			for (int idx = 0; idx < imageStack.getSize(); idx++)
				data = addImageToBuffer(data, imageStack.getProcessor(idx + 1).crop().getPixelsCopy(), stack);
			info = imp.getOriginalFileInfo();
			// The original file info can report zero width or height; the current file info is
			// then used.
			if (info.width == 0 || info.height == 0) info = imp.getFileInfo();
			path = new String(info.directory + info.fileName).replace('\\', '/').trim();
			while (path.indexOf("//") >= 0) path = path.substring(0, path.indexOf("//")) + path.substring(path.indexOf("//") + 1);
			// For a file, realPath becomes its directory without the trailing slash, or "./" when
			// the path has no slash at all.
			if (realPath.indexOf('/') >= 0)	realPath = realPath.substring(0, realPath.lastIndexOf('/'));
			else							realPath = "./";
		} else {
			// **** if the path is a directory, read all files into the buffer
			String [] inPaths = xList.listFiles(path, new xImageFileFilter());
			// Files come from xList.listFiles with an xImageFileFilter, in the order returned;
			// each is read flat by the short overload and appended.
			for (int i = 0; i < inPaths.length; i++) {
				// **** read the image(s) of this file
				Object [] parts = read(inPaths[i], false);
				// **** add this image or image stack to the buffer
				data = addImageToBuffer(data, parts[0], stack);
				// **** if this is the first file, store the image information
				if (i == 0) {
					// The first file's info describes the whole result: nImages becomes the file
					// count, so each file counts as one slice and later files are expected to
					// match its width and height.
					info = (FileInfo) parts[1];
					info.nImages = inPaths.length;
					path = (String) parts[2];
				}
			}
		}

		// **** if stored, read and correct size information
		double [] size = xImageVolIO.readVoxSiz(realPath);
		// Only sizes other than 1 replace the stored pixel sizes, so a value of 1 keeps what the
		// file reported.
		if (size != null && info != null) {
			if (size[0] != 1.) info.pixelWidth = size[0];
			if (size[1] != 1.) info.pixelHeight = size[1];
			if (size[2] != 1.) info.pixelDepth = size[2];
		}

		// **** if requested, convert data format before normalization
		if (convertFirst) {
			// With convertFirst, conversion happens first and normalization then works on the
			// converted array type.
			if (dataType != null) data = convert(data, dataType);
		}		
		// **** if requested, normalize data
		if (normalize) {
			// A zero factor picks the full range of the target type: 255 for 1, 8 and 24 bit,
			// 65535 for 16 bit and 1 for 32 bit. Without a listed target, null or "64", the
			// array's own type decides. normalize therefore never gets 0 from here.
			if (normFactor == 0) {
				normFactor = 256;
				if (dataType != null && (dataType.equals("1") || dataType.equals("8") || dataType.equals("16") || dataType.equals("24") || dataType.equals("32"))) {
					if (dataType.equals("1"))		normFactor = 255;
					else if (dataType.equals("8"))	normFactor = 255;
					else if (dataType.equals("16"))	normFactor = 65535;
					else if (dataType.equals("24"))	normFactor = 255;
					else if (dataType.equals("32"))	normFactor = 1;
				} else {
					if (data instanceof boolean [] || data instanceof boolean [][])		normFactor = 255;
					else if (data instanceof byte [] || data instanceof byte [][])		normFactor = 255;
					else if (data instanceof short [] || data instanceof short [][])	normFactor = 65535;
					else if (data instanceof int [] || data instanceof int [][])		normFactor = 255;
					else if (data instanceof float [] || data instanceof float [][])	normFactor = 1;
					else if (data instanceof double [] || data instanceof double [][])	normFactor = 1;
				}
			}
			// Works in place: data keeps its identity and only its values change.
			normalize(data, normFactor, minVals, maxVals, unsigned, verbose);
		}
		// **** if requested, convert data format after normalization
		if (!convertFirst) {
			// Default order: normalize in the source type, then convert. Example: 16-bit data with
			// -e 8 and no factor is stretched to 0..255 inside the short array, then cast to
			// bytes, so 200 becomes the byte -56, which reads as 200 unsigned.
			if (dataType != null) data = convert(data, dataType);
		}
		
		// The caller gets data, info and path in this order; main and ddisp both unpack by these
		// indices.
		return new Object [] {data, info, path};
	}

	// Add an added image or image slice to an existing image stack with respect to its data type.
	// 
	// If stack = false, this method may be used to generate one image from an array of slice images.
	private static Object addImageToBuffer(Object buffer, Object addedImage, boolean stack) {

		// In stack mode the buffer is an array of slice arrays; otherwise it is one flat array
		// with slices end to end.
		if (stack) {
			// The first image becomes a one-element outer array of its own type; the image array
			// itself is stored, not copied.
			if (buffer == null) {
				if (addedImage instanceof boolean [])		buffer = new boolean [][] {(boolean []) addedImage};
				else if (addedImage instanceof byte [])		buffer = new byte [][] {(byte []) addedImage};
				else if (addedImage instanceof short [])	buffer = new short [][] {(short []) addedImage};
				else if (addedImage instanceof int [])		buffer = new int [][] {(int []) addedImage};
				else if (addedImage instanceof float [])	buffer = new float [][] {(float []) addedImage};
				else if (addedImage instanceof double [])	buffer = new double [][] {(double []) addedImage};
			} else {
				// Each call allocates an outer array one longer and copies the slice references,
				// e.g. byte[2][] plus a byte[] gives byte[3][] with the new slice at index 2.
				Object newBuffer = null;
				// The buffer must have the element type of the added image, or the cast throws
				// ClassCastException; an added type outside the six listed leaves newBuffer null,
				// which then replaces the buffer.
				if (addedImage instanceof boolean []) {
					int z = ((boolean [][]) buffer).length;
					newBuffer = new boolean [z + 1][];
					System.arraycopy(buffer, 0, newBuffer, 0, z);
					((boolean [][]) newBuffer)[z] = (boolean []) addedImage;
				} else if (addedImage instanceof byte []) {
					int z = ((byte [][]) buffer).length;
					newBuffer = new byte [z + 1][];
					System.arraycopy(buffer, 0, newBuffer, 0, z);
					((byte [][]) newBuffer)[z] = (byte []) addedImage;
				} else if (addedImage instanceof short []) {
					int z = ((short [][]) buffer).length;
					newBuffer = new short [z + 1][];
					System.arraycopy(buffer, 0, newBuffer, 0, z);
					((short [][]) newBuffer)[z] = (short []) addedImage;
				} else if (addedImage instanceof int []) {
					int z = ((int [][]) buffer).length;
					newBuffer = new int [z + 1][];
					System.arraycopy(buffer, 0, newBuffer, 0, z);
					((int [][]) newBuffer)[z] = (int []) addedImage;
				} else if (addedImage instanceof float []) {
					int z = ((float [][]) buffer).length;
					newBuffer = new float [z + 1][];
					System.arraycopy(buffer, 0, newBuffer, 0, z);
					((float [][]) newBuffer)[z] = (float []) addedImage;
				} else if (addedImage instanceof double []) {
					int z = ((double [][]) buffer).length;
					newBuffer = new double [z + 1][];
					System.arraycopy(buffer, 0, newBuffer, 0, z);
					((double [][]) newBuffer)[z] = (double []) addedImage;
				}
				buffer = newBuffer;
			}
		} else {
			// In flat mode the first image is kept as it is and later ones are appended behind it.
			if (buffer == null) {
				buffer = addedImage;
			} else {
				// Concatenation: idx is the old length and c the added length, so a 12-element
				// buffer plus a 12-element image gives 24 elements, with the new image starting at
				// index 12.
				int c, idx;
				Object newBuffer = null;
				if (addedImage instanceof boolean []) {
					idx = 0;
					c = ((boolean []) addedImage).length;
					idx = ((boolean []) buffer).length;
					newBuffer = new boolean [idx + c];
					System.arraycopy(buffer, 0, newBuffer, 0, idx);
					System.arraycopy(addedImage, 0, newBuffer, idx, c);
				} else if (addedImage instanceof byte []) {
					idx = 0;
					c = ((byte []) addedImage).length;
					idx = ((byte []) buffer).length;
					newBuffer = new byte [idx + c];
					System.arraycopy(buffer, 0, newBuffer, 0, idx);
					System.arraycopy(addedImage, 0, newBuffer, idx, c);
				} else if (addedImage instanceof short []) {
					idx = 0;
					c = ((short []) addedImage).length;
					idx = ((short []) buffer).length;
					newBuffer = new short [idx + c];
					System.arraycopy(buffer, 0, newBuffer, 0, idx);
					System.arraycopy(addedImage, 0, newBuffer, idx, c);
				} else if (addedImage instanceof int []) {
					idx = 0;
					c = ((int []) addedImage).length;
					idx = ((int []) buffer).length;
					newBuffer = new int [idx + c];
					System.arraycopy(buffer, 0, newBuffer, 0, idx);
					System.arraycopy(addedImage, 0, newBuffer, idx, c);
				} else if (addedImage instanceof float []) {
					idx = 0;
					c = ((float []) addedImage).length;
					idx = ((float []) buffer).length;
					newBuffer = new float [idx + c];
					System.arraycopy(buffer, 0, newBuffer, 0, idx);
					System.arraycopy(addedImage, 0, newBuffer, idx, c);
				} else if (addedImage instanceof double []) {
					idx = 0;
					c = ((double []) addedImage).length;
					idx = ((double []) buffer).length;
					newBuffer = new double [idx + c];
					System.arraycopy(buffer, 0, newBuffer, 0, idx);
					System.arraycopy(addedImage, 0, newBuffer, idx, c);
				}
				buffer = newBuffer;
			}
		}

		return buffer;
	}
	
	// Normalize a given data buffer in place to the range from zero up to 'normFactor'.
	//
	// The minimal and maximal data values are taken from the data (signed or unsigned)
	// unless 'minVals' or 'maxVals' are given.
	private static void normalize(Object data, double normFactor, double [] minVals, double [] maxVals, boolean unsigned, boolean verbose) {

		// Bounds start at the extremes so that any real value replaces them; int data uses the
		// separate int pair because its values are packed RGB pixels, not magnitudes.
		double dataMin = Double.MAX_VALUE;
		double dataMax = -Double.MAX_VALUE;
		int mininit = Integer.MAX_VALUE;
		int maxinit = Integer.MIN_VALUE;

		// Data bounds are only measured when a factor is set; whether values are read signed or
		// unsigned follows 'unsigned' and is left to xMinMax.
		if (normFactor != 0) {
			if (data instanceof int [] || data instanceof int [][]) {
				if (unsigned) {
					int [] minmax = (int []) xMinMax.minmaxU(data);
					mininit = minmax[0];
					maxinit = minmax[1];
				} else {
					int [] minmax = (int []) xMinMax.minmaxS(data);
					mininit = minmax[0];
					maxinit = minmax[1];
				}
				if (verbose) {
					System.out.println("Minimal data value:      " + mininit);
					System.out.println("Maximal data value:      " + maxinit);
				}
			} else {
				double [] minmax;
				if (unsigned) {
					minmax = (double []) xMinMax.minmaxU(data);
					dataMin = minmax[0];
					dataMax = minmax[1];
				} else {
					minmax = (double []) xMinMax.minmaxS(data);
					dataMin = minmax[0];
					dataMax = minmax[1];
				}
				if (verbose) {
					System.out.println("Minimal data value:      " + dataMin);
					System.out.println("Maximal data value:      " + dataMax);
				}
			}
		}
		// Given bounds override the measured ones; the int pair gets the value rounded to an
		// integer.
		if (minVals != null) {
			dataMin = minVals[0];
			mininit = (int) Math.round(dataMin);
		}
		if (maxVals != null) {
			dataMax = maxVals[0];
			maxinit = (int) Math.round(dataMax);
		}

		// **** normalize the resulting data
		if (data instanceof byte []) {
			// Each value maps to normFactor * (value - min) / (max - min), rounded and cast back
			// to byte.
			byte [] array = (byte []) data;
			if (normFactor != 0) {
				if (unsigned) {
					for (int i = 0; i < array.length; i++) {
						double val = (double) array[i];
						if (val < 0) val += 256;
						// Unsigned example: with min 10, max 200 and factor 255, a stored -56
						// reads as 200 and maps to 255, stored as -1; a value of 105 maps to
						// 127.5, rounds to 128 and is stored as -128.
						array[i] = (byte) Math.round(normFactor * (val - dataMin) / (dataMax - dataMin));
					}
				} else {
					for (int i = 0; i < array.length; i++)
						array[i] = (byte) Math.round(normFactor * (array[i] - dataMin) / (dataMax - dataMin));
				}
			} else {
				if (unsigned) {
					for (int i = 0; i < array.length; i++) {
						int val = (int) array[i];
						if (val < 0) val += 256;
						array[i] = (byte) val;
					}
				} else {
					for (int i = 0; i < array.length; i++) array[i] = array[i];
				}
			}
		} else if (data instanceof byte [][]) {
			// Same scaling as the flat byte case, applied slice by slice with the shared bounds.
			byte [][] array = (byte [][]) data;
			for (int idx = 0; idx < array.length; idx++) {
				if (normFactor != 0) {
					if (unsigned) {
						for (int i = 0; i < array[idx].length; i++) {
							double val = (double) array[idx][i];
							if (val < 0) val += 256;
							array[idx][i] = (byte) Math.round(normFactor * (val - dataMin) / (dataMax - dataMin));
						}
					} else {
						for (int i = 0; i < array[idx].length; i++) {
							double val = (double) array[idx][i];
							array[idx][i] = (byte) Math.round(normFactor * (val - dataMin) / (dataMax - dataMin));
						}
					}
				} else {
					if (unsigned) {
						for (int i = 0; i < array[idx].length; i++) {
							int val = (int) array[idx][i];
							if (val < 0) val += 256;
							array[idx][i] = (byte) val;
						}
					} else {
						for (int i = 0; i < array[idx].length; i++) array[idx][i] = array[idx][i];
					}
				}
			}
		} else if (data instanceof short []) {
			short [] array = (short []) data;
			if (normFactor != 0) {
				if (unsigned) {
					for (int i = 0; i < array.length; i++) {
						double val = (double) array[i];
						// 65536 is added to negative shorts to read them unsigned, e.g. -1 becomes
						// 65535 before scaling.
						if (val < 0) val += 65536;
						array[i] = (short) Math.round(normFactor * (val - dataMin) / (dataMax - dataMin));
					}
				} else {
					for (int i = 0; i < array.length; i++)
						array[i] = (short) Math.round(normFactor * (array[i] - dataMin) / (dataMax - dataMin));
				}
			} else {
				if (unsigned) {
					for (int i = 0; i < array.length; i++) {
						int val = (int) array[i];
						if (val < 0) val += 65536;
						array[i] = (short) val;
					}
				} else {
					for (int i = 0; i < array.length; i++) array[i] = array[i];
				}
			}
		} else if (data instanceof short [][]) {
			short [][] array = (short [][]) data;
			if (normFactor != 0) {
				if (unsigned) {
					for (int idx = 0; idx < array.length; idx++) {
						for (int i = 0; i < array[idx].length; i++) {
							double val = (double) array[idx][i];
							if (val < 0) val += 65536;
							array[idx][i] = (short) Math.round(normFactor * (val - dataMin) / (dataMax - dataMin));
						}
					}
				} else {
					for (int idx = 0; idx < array.length; idx++) {
						for (int i = 0; i < array[idx].length; i++) {
							double val = (double) array[idx][i];
							array[idx][i] = (short) Math.round(normFactor * (val - dataMin) / (dataMax - dataMin));
						}
					}
				}
			} else {
				if (unsigned) {
					for (int idx = 0; idx < array.length; idx++) {
						for (int i = 0; i < array[idx].length; i++) {
							int val = (int) array[idx][i];
							if (val < 0) val += 65536;
							array[idx][i] = (short) val;
						}
					}
				} else {
					for (int idx = 0; idx < array.length; idx++) {
						for (int i = 0; i < array[idx].length; i++) array[idx][i] = array[idx][i];
					}
				}
			}
		} else if (data instanceof int []) {
			int [] array = (int []) data;
			// Channel bounds are the channels of the packed minimum and maximum pixels, not minima
			// and maxima found per channel.
			int rmin = (new Color(mininit)).getRed();
			int rmax = (new Color(maxinit)).getRed();
			int gmin = (new Color(mininit)).getGreen();
			int gmax = (new Color(maxinit)).getGreen();
			int bmin = (new Color(mininit)).getBlue();
			int bmax = (new Color(maxinit)).getBlue();
			if (normFactor != 0) {
				for (int i = 0; i < array.length; i++) {
					int r = (new Color(array[i])).getRed();
					int g = (new Color(array[i])).getGreen();
					int b = (new Color(array[i])).getBlue();
					// Each channel is scaled on its own and clamped to 0..255. Example: red bounds
					// 20 and 220 with factor 255 turn 100 into 102 and 240 into 281, which is
					// clamped to 255.
					r = (int) Math.round(normFactor * (double) (r - rmin) / (rmax - rmin));
					g = (int) Math.round(normFactor * (double) (g - gmin) / (gmax - gmin));
					b = (int) Math.round(normFactor * (double) (b - bmin) / (bmax - bmin));
					r = (r < 0) ? 0 : r;  r = (r > 255) ? 255 : r;
					g = (g < 0) ? 0 : g;  g = (g > 255) ? 255 : g;
					b = (b < 0) ? 0 : b;  b = (b > 255) ? 255 : b;
					// Color(r, g, b) is opaque, so the rebuilt pixel always has alpha 255.
					array[i] = (new Color(r, g, b)).getRGB();
				}
			} else {
				// Without a factor the channels are only clamped; since Color channels already lie
				// in 0..255, this rewrites each pixel as an opaque RGB value.
				for (int i = 0; i < array.length; i++) {
					int r = (new Color(array[i])).getRed();
					int g = (new Color(array[i])).getGreen();
					int b = (new Color(array[i])).getBlue();
					r = (r < 0) ? 0 : r;  r = (r > 255) ? 255 : r;
					g = (g < 0) ? 0 : g;  g = (g > 255) ? 255 : g;
					b = (b < 0) ? 0 : b;  b = (b > 255) ? 255 : b;
					array[i] = (new Color(r, g, b)).getRGB();
				}
			}
		} else if (data instanceof int [][]) {
			int [][] array = (int [][]) data;
			// Stack version of the int case: one set of channel bounds, taken from the packed
			// extremes, serves all slices.
			int rmin = (new Color(mininit)).getRed();
			int rmax = (new Color(maxinit)).getRed();
			int gmin = (new Color(mininit)).getGreen();
			int gmax = (new Color(maxinit)).getGreen();
			int bmin = (new Color(mininit)).getBlue();
			int bmax = (new Color(maxinit)).getBlue();
			if (normFactor != 0) {
				for (int idx = 0; idx < array.length; idx++) {
					for (int i = 0; i < array[idx].length; i++) {
						int r = (new Color(array[idx][i])).getRed();
						int g = (new Color(array[idx][i])).getGreen();
						int b = (new Color(array[idx][i])).getBlue();
						r = (int) Math.round(normFactor * (double) (r - rmin) / (rmax - rmin));
						g = (int) Math.round(normFactor * (double) (g - gmin) / (gmax - gmin));
						b = (int) Math.round(normFactor * (double) (b - bmin) / (bmax - bmin));
						r = (r < 0) ? 0 : r;  r = (r > 255) ? 255 : r;
						g = (g < 0) ? 0 : g;  g = (g > 255) ? 255 : g;
						b = (b < 0) ? 0 : b;  b = (b > 255) ? 255 : b;
						array[idx][i] = (new Color(r, g, b)).getRGB();
					}
				}
			} else {
				for (int idx = 0; idx < array.length; idx++) {
					for (int i = 0; i < array[idx].length; i++) {
						int r = (new Color(array[idx][i])).getRed();
						int g = (new Color(array[idx][i])).getGreen();
						int b = (new Color(array[idx][i])).getBlue();
						r = (r < 0) ? 0 : r;  r = (r > 255) ? 255 : r;
						g = (g < 0) ? 0 : g;  g = (g > 255) ? 255 : g;
						b = (b < 0) ? 0 : b;  b = (b > 255) ? 255 : b;
						array[idx][i] = (new Color(r, g, b)).getRGB();
					}
				}
			}
		} else if (data instanceof float []) {
			// Float and double values are scaled without rounding or clamping, so values beyond
			// the bounds land outside 0..normFactor, e.g. min 0, max 10 and factor 1 turn 12 into
			// 1.2.
			float [] array = (float []) data;
			if (normFactor != 0) {
				for (int i = 0; i < array.length; i++)
					array[i] = (float) (normFactor * (array[i] - dataMin) / (dataMax - dataMin));
			} else {
				for (int i = 0; i < array.length; i++) array[i] = array[i];
			}
		} else if (data instanceof float [][]) {
			float [][] array = (float [][]) data;
			if (normFactor != 0) {
				for (int idx = 0; idx < array.length; idx++) {
					for (int i = 0; i < array[idx].length; i++)
						array[idx][i] = (float) (normFactor * (array[idx][i] - dataMin) / (dataMax - dataMin));
				}
			} else {
				for (int idx = 0; idx < array.length; idx++) {
					for (int i = 0; i < array[idx].length; i++)
						array[idx][i] = array[idx][i];
				}
			}
		} else if (data instanceof double []) {
			double [] array = (double []) data;
			if (normFactor != 0) {
				for (int i = 0; i < array.length; i++)
					array[i] = normFactor * (array[i] - dataMin) / (dataMax - dataMin);
			} else {
				for (int i = 0; i < array.length; i++) array[i] = array[i];
			}
		} else if (data instanceof double [][]) {
			double [][] array = (double [][]) data;
			if (normFactor != 0) {
				for (int idx = 0; idx < array.length; idx++) {
					for (int i = 0; i < array[idx].length; i++)
						array[idx][i] = normFactor * (array[idx][i] - dataMin) / (dataMax - dataMin);
				}
			} else {
				for (int idx = 0; idx < array.length; idx++) {
					for (int i = 0; i < array[idx].length; i++) array[idx][i] = array[idx][i];
				}
			}
		}
	}
	
	// Convert a given data buffer into another format.
	private static Object convert(Object data, String dataType) {

		// **** boolean to ...
		if (data instanceof boolean []) {
			// Each source type is matched on its runtime class. A type string equal to the
			// source's own returns the same array, other known types build a new one, and an
			// unknown type string yields null.
			boolean [] array = (boolean []) data;
			if (dataType.equals("1")) {
				return array;
			} else if (dataType.equals("8")) {
				byte [] newArray = new byte [array.length];
				// True becomes -1, which reads as 255 when the byte is taken unsigned.
				for (int i = 0; i < array.length; i++) newArray[i] = (byte) ((array[i]) ? -1 : 0);
				return newArray;
			} else if (dataType.equals("16")) {
				short [] newArray = new short [array.length];
				for (int i = 0; i < array.length; i++) newArray[i] = (short) ((array[i]) ? -1 : 0);
				return newArray;
			} else if (dataType.equals("24")) {
				int [] newArray = new int [array.length];
				for (int i = 0; i < array.length; i++) {
					// 24-bit output is a gray pixel with all three channels 0 or 255.
					int v = ((array[i]) ? 255 : 0);
					newArray[i] = (new Color(v, v, v)).getRGB();
				}
				return newArray;
			} else if (dataType.equals("32")) {
				float [] newArray = new float [array.length];
				// For float and double targets true becomes -1.0, not 1.0.
				for (int i = 0; i < array.length; i++) newArray[i] = (float) ((array[i]) ? -1 : 0);
				return newArray;
			} else if (dataType.equals("64")) {
				double [] newArray = new double [array.length];
				for (int i = 0; i < array.length; i++) newArray[i] = (double) ((array[i]) ? -1 : 0);
				return newArray;
			} else return null;
		}
		if (data instanceof boolean [][]) {
			boolean [][] array = (boolean [][]) data;
			if (dataType.equals("1")) {
				return array;
			} else if (dataType.equals("8")) {
				byte [][] newArray = new byte [array.length][];
				for (int idx = 0; idx < array.length; idx++) {
					newArray[idx] = new byte [array[idx].length];
					for (int i = 0; i < array[idx].length; i++) newArray[idx][i] = (byte) ((array[idx][i]) ? -1 : 0);
				}
				return newArray;
			} else if (dataType.equals("16")) {
				short [][] newArray = new short [array.length][];
				for (int idx = 0; idx < array.length; idx++) {
					newArray[idx] = new short [array[idx].length];
					for (int i = 0; i < array[idx].length; i++) newArray[idx][i] = (short) ((array[idx][i]) ? -1 : 0);
				}
				return newArray;
			} else if (dataType.equals("24")) {
				int [][] newArray = new int [array.length][];
				for (int idx = 0; idx < array.length; idx++) {
					newArray[idx] = new int [array[idx].length];
					for (int i = 0; i < array[idx].length; i++) {
						int v = ((array[idx][i]) ? 255 : 0);
						newArray[idx][i] = (new Color(v, v, v)).getRGB();
					}
				}
				return newArray;
			} else if (dataType.equals("32")) {
				float [][] newArray = new float [array.length][];
				for (int idx = 0; idx < array.length; idx++) {
					newArray[idx] = new float [array[idx].length];
					for (int i = 0; i < array[idx].length; i++) newArray[idx][i] = (float) ((array[idx][i]) ? -1 : 0);
				}
				return newArray;
			} else if (dataType.equals("64")) {
				double [][] newArray = new double [array.length][];
				for (int idx = 0; idx < array.length; idx++) {
					newArray[idx] = new double [array[idx].length];
					for (int i = 0; i < array[idx].length; i++) newArray[idx][i] = (double) ((array[idx][i]) ? -1 : 0);
				}
				return newArray;
			} else return null;
		}

		// **** byte to ... (signed representation)
		if (data instanceof byte []) {
			byte [] array = (byte []) data;
			if (dataType.equals("1")) {
				boolean [] newArray = new boolean [array.length];
				// Bytes are taken unsigned: true marks values from 128 up, whose signed form is
				// negative.
				for (int i = 0; i < array.length; i++) newArray[i] = (array[i] < 0);
				return newArray;
			} else if (dataType.equals("8")) {
				return array;
			} else if (dataType.equals("16")) {
				short [] newArray = new short [array.length];
				// Widening reads bytes unsigned, e.g. -56 becomes 200.
				for (int i = 0; i < array.length; i++) newArray[i] = (short) ((array[i] >= 0) ? array[i] : 256 + array[i]);
				return newArray;
			} else if (dataType.equals("24")) {
				int [] newArray = new int [array.length];
				for (int i = 0; i < array.length; i++) {
					// The unsigned byte becomes a gray RGB pixel with all three channels equal.
					int v = ((array[i] >= 0) ? array[i] : 256 + array[i]);
					newArray[i] = (new Color(v, v, v)).getRGB();
				}
				return newArray;
			} else if (dataType.equals("32")) {
				float [] newArray = new float [array.length];
				for (int i = 0; i < array.length; i++) newArray[i] = (float) ((array[i] >= 0) ? array[i] : 256 + array[i]);
				return newArray;
			} else if (dataType.equals("64")) {
				double [] newArray = new double [array.length];
				for (int i = 0; i < array.length; i++) newArray[i] = (double) ((array[i] >= 0) ? array[i] : 256 + array[i]);
				return newArray;
			} else return null;
		}
		if (data instanceof byte [][]) {
			byte [][] array = (byte [][]) data;
			if (dataType.equals("1")) {
				boolean [][] newArray = new boolean [array.length][];
				for (int idx = 0; idx < array.length; idx++) {
					newArray[idx] = new boolean [array[idx].length];
					for (int i = 0; i < array[idx].length; i++) newArray[idx][i] = (array[idx][i] < 0);
				}
				return newArray;
			} else if (dataType.equals("8")) {
				return array;
			} else if (dataType.equals("16")) {
				short [][] newArray = new short [array.length][];
				for (int idx = 0; idx < array.length; idx++) {
					newArray[idx] = new short [array[idx].length];
					for (int i = 0; i < array[idx].length; i++) newArray[idx][i] = (short) ((array[idx][i] >= 0) ? array[idx][i] : 256 + array[idx][i]);
				}
				return newArray;
			} else if (dataType.equals("24")) {
				int [][] newArray = new int [array.length][];
				for (int idx = 0; idx < array.length; idx++) {
					newArray[idx] = new int [array[idx].length];
					for (int i = 0; i < array[idx].length; i++) {
						int v = ((array[idx][i] >= 0) ? array[idx][i] : 256 + array[idx][i]);
						newArray[idx][i] = (new Color(v, v, v)).getRGB();
					}
				}
				return newArray;
			} else if (dataType.equals("32")) {
				float [][] newArray = new float [array.length][];
				for (int idx = 0; idx < array.length; idx++) {
					newArray[idx] = new float [array[idx].length];
					for (int i = 0; i < array[idx].length; i++) newArray[idx][i] = (float) ((array[idx][i] >= 0) ? array[idx][i] : 256 + array[idx][i]);
				}
				return newArray;
			} else if (dataType.equals("64")) {
				double [][] newArray = new double [array.length][];
				for (int idx = 0; idx < array.length; idx++) {
					newArray[idx] = new double [array[idx].length];
					for (int i = 0; i < array[idx].length; i++) newArray[idx][i] = (double) ((array[idx][i] >= 0) ? array[idx][i] : 256 + array[idx][i]);
				}
				return newArray;
			} else return null;
		}

		// **** short to ...
		if (data instanceof short []) {
			short [] array = (short []) data;
			if (dataType.equals("1")) {
				boolean [] newArray = new boolean [array.length];
				// True marks negative shorts, i.e. unsigned values from 32768 up.
				for (int i = 0; i < array.length; i++) newArray[i] = (array[i] < 0);
				return newArray;
			} else if (dataType.equals("8")) {
				byte [] newArray = new byte [array.length];
				// The cast keeps the low 8 bits, e.g. 300 becomes 44.
				for (int i = 0; i < array.length; i++) newArray[i] = (byte) array[i];
				return newArray;
			} else if (dataType.equals("16")) {
				return array;
			} else if (dataType.equals("24")) {
				int [] newArray = new int [array.length];
				for (int i = 0; i < array.length; i++) {
					// Shorts are clamped as signed values to 0..255 before forming a gray pixel,
					// so 300 gives 255 and -5 gives 0.
					int v = (int) array[i];
					v = (v < 0) ? 0 : v;  v = (v > 255) ? 255 : v;
					newArray[i] = (new Color(v, v, v)).getRGB();
				}
				return newArray;
			} else if (dataType.equals("32")) {
				float [] newArray = new float [array.length];
				for (int i = 0; i < array.length; i++) newArray[i] = (float) array[i];
				return newArray;
			} else if (dataType.equals("64")) {
				double [] newArray = new double [array.length];
				for (int i = 0; i < array.length; i++) newArray[i] = (double) array[i];
				return newArray;
			} else return null;
		}
		if (data instanceof short [][]) {
			short [][] array = (short [][]) data;
			if (dataType.equals("1")) {
				boolean [][] newArray = new boolean [array.length][];
				for (int idx = 0; idx < array.length; idx++) {
					newArray[idx] = new boolean [array[idx].length];
					for (int i = 0; i < array[idx].length; i++) newArray[idx][i] = (array[idx][i] < 0);
				}
				return newArray;
			} else if (dataType.equals("8")) {
				byte [][] newArray = new byte [array.length][];
				for (int idx = 0; idx < array.length; idx++) {
					newArray[idx] = new byte [array[idx].length];
					for (int i = 0; i < array[idx].length; i++) newArray[idx][i] = (byte) array[idx][i];
				}
				return newArray;
			} else if (dataType.equals("16")) {
				return array;
			} else if (dataType.equals("24")) {
				int [][] newArray = new int [array.length][];
				for (int idx = 0; idx < array.length; idx++) {
					newArray[idx] = new int [array[idx].length];
					for (int i = 0; i < array[idx].length; i++) {
						int v = (int) array[idx][i];
						v = (v < 0) ? 0 : v;  v = (v > 255) ? 255 : v;
						newArray[idx][i] = (new Color(v, v, v)).getRGB();
					}
				}
				return newArray;
			} else if (dataType.equals("32")) {
				float [][] newArray = new float [array.length][];
				for (int idx = 0; idx < array.length; idx++) {
					newArray[idx] = new float [array[idx].length];
					for (int i = 0; i < array[idx].length; i++) newArray[idx][i] = (float) array[idx][i];
				}
				return newArray;
			} else if (dataType.equals("64")) {
				double [][] newArray = new double [array.length][];
				for (int idx = 0; idx < array.length; idx++) {
					newArray[idx] = new double [array[idx].length];
					for (int i = 0; i < array[idx].length; i++) newArray[idx][i] = (double) array[idx][i];
				}
				return newArray;
			} else return null;
		}

		// **** int to ...
		if (data instanceof int []) {
			int [] array = (int []) data;
			if (dataType.equals("1")) {
				boolean [] newArray = new boolean [array.length];
				for (int i = 0; i < array.length; i++) {
					// The channel mean uses integer division before Math.round, so it is
					// truncated: channels 100, 150 and 140 give 130, which counts as true.
					Color c = new Color(array[i]);
					newArray[i] = (Math.round((c.getRed() + c.getGreen() + c.getBlue()) / 3) >= 128);
				}
				return newArray;
			} else if (dataType.equals("8")) {
				byte [] newArray = new byte [array.length];
				for (int i = 0; i < array.length; i++) {
					Color c = new Color(array[i]);
					// The truncated mean is cast to a byte, so a mean of 200 is stored as -56.
					newArray[i] = (byte) Math.round((c.getRed() + c.getGreen() + c.getBlue()) / 3);
				}
				return newArray;
			} else if (dataType.equals("16")) {
				short [] newArray = new short [array.length];
				for (int i = 0; i < array.length; i++) {
					Color c = new Color(array[i]);
					// Short and floating targets get the same truncated channel mean, e.g. 61/3
					// gives 20.
					newArray[i] = (short) ((c.getRed() + c.getGreen() + c.getBlue()) / 3);
				}
				return newArray;
			} else if (dataType.equals("24")) {
				return array;
			} else if (dataType.equals("32")) {
				float [] newArray = new float [array.length];
				for (int i = 0; i < array.length; i++) {
					Color c = new Color(array[i]);
					newArray[i] = (float) ((c.getRed() + c.getGreen() + c.getBlue()) / 3);
				}
				return newArray;
			} else if (dataType.equals("64")) {
				double [] newArray = new double [array.length];
				for (int i = 0; i < array.length; i++) {
					Color c = new Color(array[i]);
					newArray[i] = (double) ((c.getRed() + c.getGreen() + c.getBlue()) / 3);
				}
				return newArray;
			} else return null;
		}
		if (data instanceof int [][]) {
			int [][] array = (int [][]) data;
			if (dataType.equals("1")) {
				boolean [][] newArray = new boolean [array.length][];
				for (int idx = 0; idx < array.length; idx++) {
					newArray[idx] = new boolean [array[idx].length];
					for (int i = 0; i < array[idx].length; i++) {
						Color c = new Color(array[idx][i]);
						int v = Math.round((c.getRed() + c.getGreen() + c.getBlue()) / 3);
						newArray[idx][i] = (v >= 128);
					}
				}
				return newArray;
			} else if (dataType.equals("8")) {
				byte [][] newArray = new byte [array.length][];
				for (int idx = 0; idx < array.length; idx++) {
					newArray[idx] = new byte [array[idx].length];
					for (int i = 0; i < array[idx].length; i++) {
						Color c = new Color(array[idx][i]);
						int v = Math.round((c.getRed() + c.getGreen() + c.getBlue()) / 3);
						newArray[idx][i] = (byte) v;
					}
				}
				return newArray;
			} else if (dataType.equals("16")) {
				short [][] newArray = new short [array.length][];
				for (int idx = 0; idx < array.length; idx++) {
					newArray[idx] = new short [array[idx].length];
					for (int i = 0; i < array[idx].length; i++) {
						Color c = new Color(array[idx][i]);
						newArray[idx][i] = (short) ((c.getRed() + c.getGreen() + c.getBlue()) / 3);
					}
				}
				return newArray;
			} else if (dataType.equals("24")) {
				return array;
			} else if (dataType.equals("32")) {
				float [][] newArray = new float [array.length][];
				for (int idx = 0; idx < array.length; idx++) {
					newArray[idx] = new float [array[idx].length];
					for (int i = 0; i < array[idx].length; i++) {
						Color c = new Color(array[idx][i]);
						newArray[idx][i] = (float) ((c.getRed() + c.getGreen() + c.getBlue()) / 3);
					}
				}
				return newArray;
			} else if (dataType.equals("64")) {
				double [][] newArray = new double [array.length][];
				for (int idx = 0; idx < array.length; idx++) {
					newArray[idx] = new double [array[idx].length];
					for (int i = 0; i < array[idx].length; i++) {
						Color c = new Color(array[idx][i]);
						newArray[idx][i] = (double) ((c.getRed() + c.getGreen() + c.getBlue()) / 3);
					}
				}
				return newArray;
			} else return null;
		}

		// **** float to ...
		if (data instanceof float []) {
			float [] array = (float []) data;
			if (dataType.equals("1")) {
				boolean [] newArray = new boolean [array.length];
				// True marks negative values.
				for (int i = 0; i < array.length; i++) newArray[i] = (array[i] < 0);
				return newArray;
			} else if (dataType.equals("8")) {
				byte [] newArray = new byte [array.length];
				// Values are rounded, then the cast keeps the low 8 bits: 300.4 becomes 300 and
				// then 44, and 127.6 becomes 128 and then -128.
				for (int i = 0; i < array.length; i++) newArray[i] = (byte) Math.round(array[i]);
				return newArray;
			} else if (dataType.equals("16")) {
				short [] newArray = new short [array.length];
				for (int i = 0; i < array.length; i++) newArray[i] = (short) Math.round(array[i]);
				return newArray;
			} else if (dataType.equals("24")) {
				int [] newArray = new int [array.length];
				for (int i = 0; i < array.length; i++) {
					// Rounded and clamped to 0..255 before forming a gray pixel.
					int v = Math.round(array[i]);
					v = (v < 0) ? 0 : v;  v = (v > 255) ? 255 : v;
					newArray[i] = (new Color(v, v, v)).getRGB();
				}
				return newArray;
			} else if (dataType.equals("32")) {
				return array;
			} else if (dataType.equals("64")) {
				double [] newArray = new double [array.length];
				for (int i = 0; i < array.length; i++) newArray[i] = (double) array[i];
				return newArray;
			} else return null;
		}
		if (data instanceof float [][]) {
			float [][] array = (float [][]) data;
			if (dataType.equals("1")) {
				boolean [][] newArray = new boolean [array.length][];
				for (int idx = 0; idx < array.length; idx++) {
					newArray[idx] = new boolean [array[idx].length];
					for (int i = 0; i < array[idx].length; i++) newArray[idx][i] = (array[idx][i] < 0);
				}
				return newArray;
			} else if (dataType.equals("8")) {
				byte [][] newArray = new byte [array.length][];
				for (int idx = 0; idx < array.length; idx++) {
					newArray[idx] = new byte [array[idx].length];
					for (int i = 0; i < array[idx].length; i++) newArray[idx][i] = (byte) Math.round(array[idx][i]);
				}
				return newArray;
			} else if (dataType.equals("16")) {
				short [][] newArray = new short [array.length][];
				for (int idx = 0; idx < array.length; idx++) {
					newArray[idx] = new short [array[idx].length];
					for (int i = 0; i < array[idx].length; i++) newArray[idx][i] = (short) Math.round(array[idx][i]);
				}
				return newArray;
			} else if (dataType.equals("24")) {
				int [][] newArray = new int [array.length][];
				for (int idx = 0; idx < array.length; idx++) {
					newArray[idx] = new int [array[idx].length];
					for (int i = 0; i < array[idx].length; i++) {
						int v = Math.round(array[idx][i]);
						v = (v < 0) ? 0 : v;  v = (v > 255) ? 255 : v;
						newArray[idx][i] = (new Color(v, v, v)).getRGB();
					}
				}
				return newArray;
			} else if (dataType.equals("32")) {
				return array;
			} else if (dataType.equals("64")) {
				double [][] newArray = new double [array.length][];
				for (int idx = 0; idx < array.length; idx++) {
					newArray[idx] = new double [array[idx].length];
					for (int i = 0; i < array[idx].length; i++) newArray[idx][i] = (double) array[idx][i];
				}
				return newArray;
			} else return null;
		}

		// **** double to ...
		if (data instanceof double []) {
			double [] array = (double []) data;
			// Double data follows the same rules as float data, with a plain cast for the float
			// target.
			if (dataType.equals("1")) {
				boolean [] newArray = new boolean [array.length];
				for (int i = 0; i < array.length; i++) newArray[i] = (array[i] < 0);
				return newArray;
			} else if (dataType.equals("8")) {
				byte [] newArray = new byte [array.length];
				for (int i = 0; i < array.length; i++) newArray[i] = (byte) Math.round(array[i]);
				return newArray;
			} else if (dataType.equals("16")) {
				short [] newArray = new short [array.length];
				for (int i = 0; i < array.length; i++) newArray[i] = (short) Math.round(array[i]);
				return newArray;
			} else if (dataType.equals("24")) {
				int [] newArray = new int [array.length];
				for (int i = 0; i < array.length; i++) {
					int v = (int) Math.round(array[i]);
					v = (v < 0) ? 0 : v;  v = (v > 255) ? 255 : v;
					newArray[i] = (new Color(v, v, v)).getRGB();
				}
				return newArray;
			} else if (dataType.equals("32")) {
				float [] newArray = new float [array.length];
				for (int i = 0; i < array.length; i++) newArray[i] = (float) array[i];
				return newArray;
			} else if (dataType.equals("64")) {
				return array;
			} else return null;
		}
		if (data instanceof double [][]) {
			double [][] array = (double [][]) data;
			if (dataType.equals("1")) {
				boolean [][] newArray = new boolean [array.length][];
				for (int idx = 0; idx < array.length; idx++) {
					newArray[idx] = new boolean [array[idx].length];
					for (int i = 0; i < array[idx].length; i++) newArray[idx][i] = (array[idx][i] < 0);
				}
				return newArray;
			} else if (dataType.equals("8")) {
				byte [][] newArray = new byte [array.length][];
				for (int idx = 0; idx < array.length; idx++) {
					newArray[idx] = new byte [array[idx].length];
					for (int i = 0; i < array[idx].length; i++) newArray[idx][i] = (byte) Math.round(array[idx][i]);
				}
				return newArray;
			} else if (dataType.equals("16")) {
				short [][] newArray = new short [array.length][];
				for (int idx = 0; idx < array.length; idx++) {
					newArray[idx] = new short [array[idx].length];
					for (int i = 0; i < array[idx].length; i++) newArray[idx][i] = (short) Math.round(array[idx][i]);
				}
				return newArray;
			} else if (dataType.equals("24")) {
				int [][] newArray = new int [array.length][];
				for (int idx = 0; idx < array.length; idx++) {
					newArray[idx] = new int [array[idx].length];
					for (int i = 0; i < array[idx].length; i++) {
						int v = (int) Math.round(array[idx][i]);
						v = (v < 0) ? 0 : v;  v = (v > 255) ? 255 : v;
						newArray[idx][i] = (new Color(v, v, v)).getRGB();
					}
				}
				return newArray;
			} else if (dataType.equals("32")) {
				float [][] newArray = new float [array.length][];
				for (int idx = 0; idx < array.length; idx++) {
					newArray[idx] = new float [array[idx].length];
					for (int i = 0; i < array[idx].length; i++) newArray[idx][i] = (float) array[idx][i];
				}
				return newArray;
			} else if (dataType.equals("64")) {
				return array;
			} else return null;
		}
		
		// Any other data class yields null.
		return null;
	}

	// Write 3D-data structure into one image file or into several image files for
	// each slice.
	//
	// The image volume will be written into one file, if the chosen format is 'tiff'.
	// Otherwise, this method writes each slice to an own image file using the method
	// write(...).
	public static void write(String outputPath, String title, String outputFormat, String dataType, int width, int height, int nImages, Object data) {

		// Only the exact format "tiff" keeps several slices in one file; any other format, "tif"
		// included, writes one file per slice into a new directory.
		if (nImages > 1 && !outputFormat.equals("tiff")) {
			String dirName = outputPath;
			// The directory is the output path without its extension, e.g. "out/ximg.tif" gives
			// "out/ximg".
			if (dirName.lastIndexOf('.') >= 0) dirName = dirName.substring(0, dirName.lastIndexOf('.'));
			xFile.mkdir(dirName);
			dirName += "/";
			for (int k = 0; k < nImages; k++) {
				String outputName = outputPath.replace('\\', '/');
				if (outputName.indexOf('/') >= 0) outputName = outputName.substring(outputName.lastIndexOf('/') + 1);
				if (outputName.lastIndexOf('.') >= 0) outputName = outputName.substring(0, outputName.lastIndexOf('.'));
				// Slice numbers are zero-padded to ceil(log10(nImages)) digits. Example: 120
				// slices give 3 digits, so slice 7 becomes "0007" cut to its last three
				// characters, "007", and the file "out/ximg/ximg_007.png".
				int digits = (int) Math.ceil(Math.log(nImages) / Math.log(10));
				String ndig = "";
				for (int i = 0; i < digits; i++) ndig += "0";
				ndig += k;
				ndig = ndig.substring(ndig.length() - digits);
				outputName += "_" + ndig + "." + outputFormat.toLowerCase();
				// Each slice file is written by the offset overload with nImages 1 and offset k,
				// so only slice k is taken from the data.
				write(dirName + outputName, title, outputFormat, dataType, width, height, 1, k, data);
			}
		} else
			write(outputPath, title, outputFormat, dataType, width, height, nImages, 0, data);
	}

	// Write 3D-data structure into one image file, starting with slice 'offset' of the data.
	public static void write(String outputPath, String title, String outputFormat, String dataType, int width, int height, int nImages, int offset, Object data) {

		// stacked tells bufferToImage whether data holds one array per slice.
		boolean stacked = false;
		if (title == null) title = "";

		// **** take the data type from the java array type if no valid type is given
		if (dataType == null || dataType.length() == 0 || !(dataType.equals("1") || dataType.equals("8") || dataType.equals("16") || dataType.equals("24") || dataType.equals("32"))) {
			// A missing or invalid type, "64" included, is derived from the array class as in
			// ddisp, with a minus sign marking one array per slice.
			if (data instanceof boolean [])			dataType = "1";
			else if (data instanceof byte [])		dataType = "8";
			else if (data instanceof short [])		dataType = "16";
			else if (data instanceof int [])		dataType = "24";
			else if (data instanceof float [])		dataType = "32";
			else if (data instanceof double [])		dataType = "32";
			else if (data instanceof boolean [][])	dataType = "-1";
			else if (data instanceof byte [][])		dataType = "-8";
			else if (data instanceof short [][])	dataType = "-16";
			else if (data instanceof int [][])		dataType = "-24";
			else if (data instanceof float [][])	dataType = "-32";
			else if (data instanceof double [][])	dataType = "-32";
			if (dataType.startsWith("-")) {
				dataType = dataType.substring(1);
				stacked = true;
			}
		} else {
			// With a valid caller type, the layout still comes from the array class.
			if (data instanceof boolean [][] || data instanceof byte [][] || data instanceof short [][] ||
				data instanceof int [][] || data instanceof float [][] || data instanceof double [][])
				stacked = true;
		}

		// **** generate image object with corresponding type (type "1" is written as "8")
		ImagePlus imp = IJ.createImage(title, (dataType.equals("1") ? "8" : dataType), width, height, nImages);

		// **** add image stack
		ImageStack imageStack = imp.getStack();
		// slice ends up holding the last plane written, and that plane alone sets the display
		// range below.
		Object slice = null;
		for (int idx = 0; idx < imageStack.getSize(); idx++) {
			// bufferToImage turns plane idx+offset into the requested type, so the stack holds
			// nImages planes starting at offset.
			slice = bufferToImage(data, width, height, idx + offset, dataType, stacked);
			imageStack.setPixels(slice, idx + 1);
		}
		imp.setStack(imageStack);
		double min = 0;
		double max = 255;
		// Byte planes get the fixed range 0 to 255.
		if (slice instanceof byte [] || slice instanceof byte [][]) {
			min = 0;
			max = 255;
		} else if (slice instanceof short []) {
			min = -Double.MAX_VALUE;
			max = Double.MAX_VALUE;
			// Shorts are widened unsigned before the extremes are taken, e.g. -1 counts as 65535.
			int [] array = new int [((short []) slice).length];
			for (int i = 0; i < array.length; i++) {
				if (((short []) slice)[i] < 0)	array[i] = 65536 + ((short []) slice)[i];
				else							array[i] = (int) ((short []) slice)[i];
			}
			int [] minmax = xMinMax.minmax(array);
			min = minmax[0];
			max = minmax[1];
		} else if (slice instanceof short [][]) {
			min = -Double.MAX_VALUE;
			max = Double.MAX_VALUE;
			for (int idx = 0; idx < ((short [][]) slice).length; idx++) {
				int [] array = new int [((short [][]) slice)[idx].length];
				for (int i = 0; i < array.length; i++) {
					if (((short []) slice)[idx] < 0)	array[idx] = 65536 + ((short []) slice)[idx];
					else								array[idx] = (int) ((short []) slice)[idx];
				}
				int [] minmax = xMinMax.minmax(array);
				if (minmax[0] < min) min = minmax[0];
				if (minmax[1] > max) max = minmax[1];
			}
		} else if (slice instanceof float [] || slice instanceof float [][]) {
			// Float planes use their own extremes as display range.
			double [] minmax = xMinMax.minmax(slice);
			min = minmax[0];
			max = minmax[1];
		} else if (slice instanceof double [] || slice instanceof double [][]) {
			double [] minmax = xMinMax.minmax(slice);
			min = minmax[0];
			max = minmax[1];
		}
		// Swaps the bounds if they arrive in reverse order, so ImageJ always gets min below max.
		if (min > max) {
			double help = min;
			min = max;
			max = help;
		}
		imp.setDisplayRange(min, max);

		String newPath = outputPath.replace('\\', '/');
		if (outputPath.indexOf('/') >= 0) newPath = outputPath.substring(outputPath.lastIndexOf('/') + 1);
		// Only a file name without a dot gets the format as extension, and ".tiff" is shortened to
		// ".tif", so "out/ximg" becomes "out/ximg.tif".
		if (newPath.indexOf('.') < 0) {
			outputPath += "." + outputFormat;
			if (outputPath.endsWith(".tiff")) outputPath = outputPath.substring(0, outputPath.length() - 1);
		}

		// ImageJ's saveAs chooses the writer from outputFormat.
		IJ.saveAs(imp, outputFormat, outputPath);
	}

	// Extract one slice of the data buffer as an image array of the given data type.
	private static Object bufferToImage(Object data, int width, int height, int slice, String dataType, boolean stacked) {

		int idx;
		Object image = null;
		// plane is the number of values per slice; in flat data slice s occupies indices s*plane
		// up to (s+1)*plane-1.
		int plane = width * height;

		// Stacked data is indexed as data[slice]; where the requested type matches the array type,
		// that slice array is returned itself, while the flat branch copies with arraycopy.
		if (stacked) {
			if (data instanceof boolean [][]) {
				if (dataType.equals("1") || dataType.equals("8")) {
					image = new byte [plane];
					// Type "1" is written as an 8-bit image, so true becomes -1, read as 255, and
					// false stays 0.
					for (int i = 0; i < plane; i++) if (((boolean [][]) data)[slice][i]) ((byte []) image)[i] = -1;
				} else if (dataType.equals("16")) {
					image = new short [plane];
					for (int i = 0; i < plane; i++) if (((boolean [][]) data)[slice][i]) ((short []) image)[i] = -1;
						else ((short []) image)[i] = 0;
				} else if (dataType.equals("24")) {
					image = new int [plane];
					// For 24 bit, true becomes -1, all channels 255, and false becomes -16777216,
					// the value Color(0,0,0).getRGB() returns.
					for (int i = 0; i < plane; i++) if (((boolean [][]) data)[slice][i]) ((int []) image)[i] = -1;
						else ((int []) image)[i] = -16777216;
				} else if (dataType.equals("32")) {
					image = new float [plane];
					for (int i = 0; i < plane; i++) if (((boolean [][]) data)[slice][i]) ((float []) image)[i] = -1f;
						else ((float []) image)[i] = 0f;
				}
			} else if (data instanceof byte [][]) {
				if (dataType.equals("1")) {
					image = new byte [plane];
					// True marks bytes whose signed value is negative, i.e. unsigned 128 and
					// above.
					for (int i = 0; i < plane; i++) if (((byte [][]) data)[slice][i] < 0) ((byte []) image)[i] = -1;
						else ((byte []) image)[i] = 0;
				} else if (dataType.equals("8")) {
					image = ((byte [][]) data)[slice];
				} else if (dataType.equals("16")) {
					image = new short [plane];
					// Bytes are widened unsigned, e.g. -56 becomes 200.
					for (int i = 0; i < plane; i++) if (((byte [][]) data)[slice][i] >= 0) ((short []) image)[i] = (short) ((byte [][]) data)[slice][i];
						else ((short []) image)[i] = (short) (256 + ((byte [][]) data)[slice][i]);
				} else if (dataType.equals("24")) {
					image = new int [plane];
					for (int i = 0; i < plane; i++) if (((byte [][]) data)[slice][i] >= 0) ((int []) image)[i] = (new Color(((byte [][]) data)[slice][i], ((byte [][]) data)[slice][i], ((byte [][]) data)[slice][i])).getRGB();
						else ((int []) image)[i] = (new Color(256 + ((byte [][]) data)[slice][i], 256 + ((byte [][]) data)[slice][i], 256 + ((byte [][]) data)[slice][i])).getRGB();
				} else if (dataType.equals("32")) {
					image = new float [plane];
					for (int i = 0; i < plane; i++) if (((byte [][]) data)[slice][i] >= 0) ((float []) image)[i] = (float) ((byte [][]) data)[slice][i];
						else ((float []) image)[i] = (float) (256 + ((byte [][]) data)[slice][i]);
				}
			} else if (data instanceof short [][]) {
				if (dataType.equals("1")) {
					image = new byte [plane];
					// For short data, true marks values of 0 and above.
					for (int i = 0; i < plane; i++) if (((short [][]) data)[slice][i] >= 0) ((byte []) image)[i] = -1;
						else ((byte []) image)[i] = 0;
				} else if (dataType.equals("8")) {
					image = new byte [plane];
					// The cast keeps the low 8 bits of each short.
					for (int i = 0; i < plane; i++) ((byte []) image)[i] = (byte) ((short [][]) data)[slice][i];
				} else if (dataType.equals("16")) {
					image = ((short [][]) data)[slice];
				} else if (dataType.equals("24")) {
					image = new int [plane];
					for (int i = 0; i < plane; i++) {
						int v = ((short [][]) data)[slice][i];
						// Clamped as a signed value to 0..255 before forming a gray pixel.
						v = (v < 0) ? 0 : v;  v = (v > 255) ? 255 : v;
						((int []) image)[i] = (new Color(v, v, v)).getRGB();
					}
				} else if (dataType.equals("32")) {
					image = new float [plane];
					for (int i = 0; i < plane; i++) ((float []) image)[i] = (float) ((short [][]) data)[slice][i];
				}
			} else if (data instanceof int [][]) {
				if (dataType.equals("1")) {
					image = new byte [plane];
					for (int i = 0; i < plane; i++) {
						Color c = new Color(((int [][]) data)[slice][i]);
						// The channel mean is taken in float here, and a mean of 128 or more
						// counts as true.
						float val = ((float) c.getRed() + (float) c.getGreen() + (float) c.getBlue()) / 3f;
						if (val >= 128) ((byte []) image)[i] = -1;
							else ((byte []) image)[i] = 0;
					}
				} else if (dataType.equals("8")) {
					image = new byte [plane];
					for (int i = 0; i < plane; i++) {
						Color c = new Color(((int [][]) data)[slice][i]);
						((byte []) image)[i] = (byte) ((c.getRed() + c.getGreen() + c.getBlue()) / 3);
					}
				} else if (dataType.equals("16")) {
					image = new short [plane];
					for (int i = 0; i < plane; i++) {
						Color c = new Color(((int [][]) data)[slice][i]);
						((short []) image)[i] = (short) ((c.getRed() + c.getGreen() + c.getBlue()) / 3);
					}
				} else if (dataType.equals("24")) {
					image = ((int [][]) data)[slice];
				} else if (dataType.equals("32")) {
					image = new float [plane];
					for (int i = 0; i < plane; i++) {
						Color c = new Color(((int [][]) data)[slice][i]);
						((float []) image)[i] = (float) ((c.getRed() + c.getGreen() + c.getBlue()) / 3);
					}
				}
			} else if (data instanceof float [][]) {
				if (dataType.equals("1")) {
					image = new byte [plane];
					// For float and double data, true marks values of 0 and above.
					for (int i = 0; i < plane; i++) if (((float [][]) data)[slice][i] >= 0) ((byte []) image)[i] = -1;
						else ((byte []) image)[i] = 0;
				} else if (dataType.equals("8")) {
					image = new byte [plane];
					// The narrowing cast truncates, then keeps the low 8 bits, e.g. 300.7 becomes
					// 300 and then 44.
					for (int i = 0; i < plane; i++) ((byte []) image)[i] = (byte) ((float [][]) data)[slice][i];
				} else if (dataType.equals("16")) {
					image = new short [plane];
					for (int i = 0; i < plane; i++) ((short []) image)[i] = (short) ((float [][]) data)[slice][i];
				} else if (dataType.equals("24")) {
					image = new int [plane];
					for (int i = 0; i < plane; i++) {
						// For 24 bit, values are rounded and clamped to 0..255.
						int v = Math.round(((float [][]) data)[slice][i]);
						v = (v < 0) ? 0 : v;  v = (v > 255) ? 255 : v;
						((int []) image)[i] = (new Color(v, v, v)).getRGB();
					}
				} else if (dataType.equals("32")) {
					image = ((float [][]) data)[slice];
				}
			} else if (data instanceof double [][]) {
				if (dataType.equals("1")) {
					image = new byte [plane];
					for (int i = 0; i < plane; i++) if (((double [][]) data)[slice][i] >= 0) ((byte []) image)[i] = -1;
						else ((byte []) image)[i] = 0;
				} else if (dataType.equals("8")) {
					image = new byte [plane];
					for (int i = 0; i < plane; i++) ((byte []) image)[i] = (byte) ((double [][]) data)[slice][i];
				} else if (dataType.equals("16")) {
					image = new short [plane];
					for (int i = 0; i < plane; i++) ((short []) image)[i] = (short) ((double [][]) data)[slice][i];
				} else if (dataType.equals("24")) {
					image = new int [plane];
					for (int i = 0; i < plane; i++) {
						int v = (int) Math.round(((double [][]) data)[slice][i]);
						v = (v < 0) ? 0 : v;  v = (v > 255) ? 255 : v;
						((int []) image)[i] = (new Color(v, v, v)).getRGB();
					}
				} else if (dataType.equals("32")) {
					image = new float [plane];
					for (int i = 0; i < plane; i++) ((float []) image)[i] = (float) ((double [][]) data)[slice][i];
				}
			}

		} else {
			if (data instanceof boolean []) {
				if (dataType.equals("1") || dataType.equals("8")) {
					image = new byte [plane];
					// Flat data: plane i of slice s is read at index i + s*plane.
					for (int i = 0; i < plane; i++) if (((boolean []) data)[i + slice * plane]) ((byte []) image)[i] = -1;
				} else if (dataType.equals("16")) {
					image = new short [plane];
					for (int i = 0; i < plane; i++) if (((boolean []) data)[i + slice * plane]) ((short []) image)[i] = -1;
				} else if (dataType.equals("24")) {
					image = new int [plane];
					// The same two packed values as in the stacked case: -1 for true, opaque black
					// for false.
					for (int i = 0; i < plane; i++) if (((boolean []) data)[i + slice * plane]) ((int []) image)[i] = -1;
						else ((int []) image)[i] = -16777216;
				} else if (dataType.equals("32")) {
					image = new float [plane];
					for (int i = 0; i < plane; i++) if (((boolean []) data)[i + slice * plane]) ((float []) image)[i] = -1f;
				}
			} else if (data instanceof byte []) {
				if (dataType.equals("1")) {
					image = new byte [plane];
					for (int i = 0; i < plane; i++) if (((byte []) data)[i + slice * plane] < 0) ((byte []) image)[i] = -1;
						else ((byte []) image)[i] = 0;
				} else if (dataType.equals("8")) {
					image = new byte [plane];
					// Matching byte type: the plane is copied, so later changes to the image do
					// not touch data.
					System.arraycopy(data, slice * plane, image, 0, plane);
				} else if (dataType.equals("16")) {
					image = new short [plane];
					for (int i = 0; i < plane; i++) if (((byte []) data)[i + slice * plane] >= 0) ((short []) image)[i] = (short) ((byte []) data)[i + slice * plane];
						else ((short []) image)[i] = (short) (256 + ((byte []) data)[i + slice * plane]);
				} else if (dataType.equals("24")) {
					image = new int [plane];
					for (int i = 0; i < plane; i++) {
						byte v = ((byte []) data)[i + slice * plane];
						if (v >= 0) ((int []) image)[i] = (new Color(v, v, v)).getRGB();
						else ((int []) image)[i] = (new Color(256 + v, 256 + v, 256 + v)).getRGB();
					}
				} else if (dataType.equals("32")) {
					image = new float [plane];
					for (int i = 0; i < plane; i++) if (((byte []) data)[i + slice * plane] >= 0) ((float []) image)[i] = (float) ((byte []) data)[i + slice * plane];
						else ((float []) image)[i] = (float) (256 + ((byte []) data)[i + slice * plane]);
				}
			} else if (data instanceof short []) {
				if (dataType.equals("1")) {
					image = new byte [plane];
					for (int i = 0; i < plane; i++) if (((short []) data)[i + slice * plane] >= 0) ((byte []) image)[i] = -1;
						else ((byte []) image)[i] = 0;
				} else if (dataType.equals("8")) {
					image = new byte [plane];
					// The cast keeps the low 8 bits.
					for (int i = 0; i < plane; i++) ((byte []) image)[i] = (byte) ((short []) data)[i + slice * plane];
				} else if (dataType.equals("16")) {
					image = new short [plane];
					System.arraycopy(data, slice * plane, image, 0, plane);
				} else if (dataType.equals("24")) {
					image = new int [plane];
					for (int i = 0; i < plane; i++) {
						int v = ((short []) data)[i + slice * plane];
						v = (v < 0) ? 0 : v;  v = (v > 255) ? 255 : v;
						((int []) image)[i] = (new Color(v, v, v)).getRGB();
					}
				} else if (dataType.equals("32")) {
					image = new float [plane];
					for (int i = 0; i < plane; i++) ((float []) image)[i] = (float) ((short []) data)[i + slice * plane];
				}
			} else if (data instanceof int []) {
				if (dataType.equals("1")) {
					image = new byte [plane];
					for (int i = 0; i < plane; i++) {
						Color c = new Color(((int []) data)[i + slice * plane]);
						float val = ((float) c.getRed() + (float) c.getGreen() + (float) c.getBlue()) / 3f;
						if (val >= 128) ((byte []) image)[i] = -1;
							else ((byte []) image)[i] = 0;
					}
				} else if (dataType.equals("8")) {
					image = new byte [plane];
					for (int i = 0; i < plane; i++) ((byte []) image)[i] = (byte) ((int []) data)[i + slice * plane];
					// Each byte is the truncated mean of the three channels, e.g. channels 255,
					// 255 and 254 give 254.
					for (int i = 0; i < plane; i++) {
						Color c = new Color(((int []) data)[i + slice * plane]);
						((byte []) image)[i] = (byte) ((c.getRed() + c.getGreen() + c.getBlue()) / 3);
					}
				} else if (dataType.equals("16")) {
					image = new short [plane];
					for (int i = 0; i < plane; i++) {
						Color c = new Color(((int []) data)[i + slice * plane]);
						((short []) image)[i] = (short) ((c.getRed() + c.getGreen() + c.getBlue()) / 3);
					}
				} else if (dataType.equals("24")) {
					image = new int [plane];
					// Matching int type: the packed RGB plane is copied unchanged.
					System.arraycopy(data, slice * plane, image, 0, plane);
				} else if (dataType.equals("32")) {
					image = new float [plane];
					for (int i = 0; i < plane; i++) {
						Color c = new Color(((int []) data)[i + slice * plane]);
						((float []) image)[i] = (float) ((c.getRed() + c.getGreen() + c.getBlue()) / 3);
					}
				}
			} else if (data instanceof float []) {
				if (dataType.equals("1")) {
					image = new byte [plane];
					for (int i = 0; i < plane; i++) if (((float []) data)[i + slice * plane] >= 0) ((byte []) image)[i] = -1;
						else ((byte []) image)[i] = 0;
				} else if (dataType.equals("8")) {
					image = new byte [plane];
					// Truncating narrowing cast, as in the stacked float case.
					for (int i = 0; i < plane; i++) ((byte []) image)[i] = (byte) ((float []) data)[i + slice * plane];
				} else if (dataType.equals("16")) {
					image = new short [plane];
					for (int i = 0; i < plane; i++) ((short []) image)[i] = (short) ((float []) data)[i + slice * plane];
				} else if (dataType.equals("24")) {
					image = new int [plane];
					for (int i = 0; i < plane; i++) {
						int v = Math.round(((float []) data)[i + slice * plane]);
						v = (v < 0) ? 0 : v;  v = (v > 255) ? 255 : v;
						((int []) image)[i] = (new Color(v, v, v)).getRGB();
					}
				} else if (dataType.equals("32")) {
					image = new float [plane];
					System.arraycopy(data, slice * plane, image, 0, plane);
				}
			} else if (data instanceof double []) {
				if (dataType.equals("1")) {
					image = new byte [plane];
					for (int i = 0; i < plane; i++) if (((double []) data)[i + slice * plane] >= 0) ((byte []) image)[i] = -1;
						else ((byte []) image)[i] = 0;
				} else if (dataType.equals("8")) {
					image = new byte [plane];
					for (int i = 0; i < plane; i++) ((byte []) image)[i] = (byte) ((double []) data)[i + slice * plane];
				} else if (dataType.equals("16")) {
					image = new short [plane];
					for (int i = 0; i < plane; i++) ((short []) image)[i] = (short) ((double []) data)[i + slice * plane];
				} else if (dataType.equals("24")) {
					image = new int [plane];
					for (int i = 0; i < plane; i++) {
						int v = (int) Math.round(((double []) data)[i + slice * plane]);
						v = (v < 0) ? 0 : v;  v = (v > 255) ? 255 : v;
						((int []) image)[i] = (new Color(v, v, v)).getRGB();
					}
				} else if (dataType.equals("32")) {
					image = new float [plane];
					for (int i = 0; i < plane; i++) ((float []) image)[i] = (float) ((double []) data)[i + slice * plane];
				}
			}
		}

		// Any combination not listed leaves image null.
		return image;
	}

	// Get the name of the file type of the given image information.
	public static String getFileType(FileInfo info) {

		// Returns null for any fileType that is not listed below.
		String type = null;

		switch (info.fileType) {
			case FileInfo.ARGB:
				type = "ARGB";
				break;
			case FileInfo.BARG:
				type = "BARG";
				break;
			case FileInfo.BGR:
				type = "BGR";
				break;
			case FileInfo.BITMAP:
				type = "BITMAP";
				break;
			case FileInfo.COLOR8:
				type = "COLOR8";
				break;
			case FileInfo.GRAY8:
				type = "GRAY8";
				break;
			case FileInfo.GRAY12_UNSIGNED:
				type = "GRAY12_UNSIGNED";
				break;
			case FileInfo.GRAY16_SIGNED:
				type = "GRAY16_SIGNED";
				break;
			case FileInfo.GRAY16_UNSIGNED:
				type = "GRAY16_UNSIGNED";
				break;
			case FileInfo.GRAY24_UNSIGNED:
				type = "GRAY24_UNSIGNED";
				break;
			case FileInfo.GRAY32_FLOAT:
				type = "GRAY32_FLOAT";
				break;
			case FileInfo.GRAY32_INT:
				type = "GRAY32_INT";
				break;
			case FileInfo.GRAY32_UNSIGNED:
				type = "GRAY32_UNSIGNED";
				break;
			case FileInfo.GRAY64_FLOAT:
				type = "GRAY64_FLOAT";
				break;
			case FileInfo.RGB:
				type = "RGB";
				break;
			case FileInfo.RGB48:
				type = "RGB48";
				break;
			case FileInfo.RGB48_PLANAR:
				type = "RGB48_PLANAR";
				break;
			case FileInfo.RGB_PLANAR:
				type = "RGB_PLANAR";
				break;
			case FileInfo.ABGR:
				type = "ABGR";
				break;
		}

		return type;
	}

	// Thresholds a given data buffer and store the outcome in a logical array.
	private static Object threshold(Object img, double minTh, double maxTh) {
		// Both bounds are inclusive; boolean input is returned as the same object, and any other
		// array class gives null.
		Object thImg = null;
		boolean [] boolArray;
		if (img instanceof boolean []) {
			thImg = img;
		} else if (img instanceof byte []) {
			boolArray = new boolean [((byte []) img).length];
			// Bytes are masked with 0xff so they compare unsigned: -56 counts as 200 and lies
			// outside the default range 0..128.
			for (int i = 0; i < ((byte []) img).length; i++)
				boolArray[i] = minTh <= (((byte []) img)[i] & 0xff) && (((byte []) img)[i] & 0xff) <= maxTh;
			thImg = boolArray;
		} else if (img instanceof short []) {
			boolArray = new boolean [((short []) img).length];
			// Shorts are masked with 0xffff, so -1 compares as 65535.
			for (int i = 0; i < ((short []) img).length; i++)
				boolArray[i] = minTh <= (((short []) img)[i] & 0xffff) && (((short []) img)[i] & 0xffff) <= maxTh;
			thImg = boolArray;
		} else if (img instanceof int []) {
			boolArray = new boolean [((int []) img).length];
			// RGB pixels are compared by the truncated mean of their channels.
			for (int i = 0; i < ((int []) img).length; i++)
				boolArray[i] = minTh <= rgbMean(((int []) img)[i]) && rgbMean(((int []) img)[i]) <= maxTh;
			thImg = boolArray;
		} else if (img instanceof float []) {
			boolArray = new boolean [((float []) img).length];
			for (int i = 0; i < ((float []) img).length; i++)
				boolArray[i] = minTh <= ((float []) img)[i] && ((float []) img)[i] <= maxTh;
			thImg = boolArray;
		} else if (img instanceof double []) {
			boolArray = new boolean [((double []) img).length];
			for (int i = 0; i < ((double []) img).length; i++)
				boolArray[i] = minTh <= ((double []) img)[i] && ((double []) img)[i] <= maxTh;
			thImg = boolArray;
		} else if (img instanceof boolean [][]) {
			thImg = img;
		} else if (img instanceof byte [][]) {
			// Stack version: one boolean array per slice, each as long as its source slice.
			boolean [][] twoDBoolArray = new boolean [((byte [][]) img).length][];
			for (int i = 0; i < ((byte [][]) img).length; i++) {
				twoDBoolArray[i] = new boolean [((byte [][]) img)[i].length];
				for (int j = 0; j < ((byte [][]) img)[i].length; j++)
					twoDBoolArray[i][j] = minTh <= (((byte [][]) img)[i][j] & 0xff) && (((byte [][]) img)[i][j] & 0xff) <= maxTh;
			}
			thImg = twoDBoolArray;
		} else if (img instanceof short [][]) {
			boolean [][] twoDBoolArray = new boolean [((short [][]) img).length][];
			for (int i = 0; i < ((short [][]) img).length; i++) {
				twoDBoolArray[i] = new boolean [((short [][]) img)[i].length];
				for (int j = 0; j < ((short [][]) img)[i].length; j++)
					twoDBoolArray[i][j] = minTh <= (((short [][]) img)[i][j] & 0xffff) && (((short [][]) img)[i][j] & 0xffff) <= maxTh;
			}
			thImg = twoDBoolArray;
		} else if (img instanceof int [][]) {
			boolean [][] twoDBoolArray = new boolean [((int [][]) img).length][];
			for (int i = 0; i < ((int [][]) img).length; i++) {
				twoDBoolArray[i] = new boolean [((int [][]) img)[i].length];
				for (int j = 0; j < ((int [][]) img)[i].length; j++)
					twoDBoolArray[i][j] = minTh <= rgbMean(((int [][]) img)[i][j]) && rgbMean(((int [][]) img)[i][j]) <= maxTh;
			}
			thImg = twoDBoolArray;
		} else if (img instanceof float [][]) {
			boolean [][] twoDBoolArray = new boolean [((float [][]) img).length][];
			for (int i = 0; i < ((float [][]) img).length; i++) {
				twoDBoolArray[i] = new boolean [((float [][]) img)[i].length];
				for (int j = 0; j < ((float [][]) img)[i].length; j++)
					twoDBoolArray[i][j] = minTh <= ((float [][]) img)[i][j] && ((float [][]) img)[i][j] <= maxTh;
			}
			thImg = twoDBoolArray;
		} else if (img instanceof double [][]) {
			boolean [][] twoDBoolArray = new boolean [((double [][]) img).length][];
			for (int i = 0; i < ((double [][]) img).length; i++) {
				twoDBoolArray[i] = new boolean [((double [][]) img)[i].length];
				for (int j = 0; j < ((double [][]) img)[i].length; j++)
					twoDBoolArray[i][j] = minTh <= ((double [][]) img)[i][j] && ((double [][]) img)[i][j] <= maxTh;
			}
			thImg = twoDBoolArray;
		}
		
		return thImg;
	}

	// Mean of the three colour channels of a packed RGB pixel.
	private static int rgbMean(int rgb) {
		// Integer division truncates: channels 255, 255 and 254 give 764 / 3 = 254.
		Color c = new Color(rgb);
		return (c.getRed() + c.getGreen() + c.getBlue()) / 3;
	}
}
