/*
 * Reads either one 2D image file or, when the input path is a directory, an image volume; applies
 * the requested geometric transforms in a fixed order; and writes the result through xImageVolIO.
 * main parses the options through xArgs into local variables. It then passes the pixel array
 * through translate, rotate, scale, matmul, the polar, cylindrical or spherical conversions and
 * resample, each call returning a new array that replaces the previous one. Most transforms map
 * each output position back to a source position and ask an xPolyfit1Df, xPolyfit2Df or
 * xPolyfit3Df object for the interpolated value there. Where a fill is supported, positions
 * outside the source take it; a null fill becomes the mean of the border samples, and an empty
 * array disables the range test. int[] and packed RGB wrappers convert to float, process each
 * channel, then round and clamp, while the Object overloads dispatch on the runtime array type and
 * narrow double[] to float[].
 */
package xjava.polyfit;

import java.io.File;
import java.io.PrintStream;
import java.util.Calendar;

import xjava.display.xDisplay;
import xjava.file.xImageVolIO;
import xjava.matrix.xMatrix;
import xjava.utilities.xArgs;
import xjava.utilities.xTimer;
import java.awt.Color;
import xjava.math.xMath;
import xjava.utilities.xSort;

/**
* Read image file(s) in 2D or 3D and execute some of the following 2D or 
* 3D transforms:<br>
* <ul>
* <li>translation</li>
* <li>rotation</li>
* <li>scaling</li>
* <li>matrix multiplication</li>
* <li>resampling</li>
* <li>polar/cylindrical to and from cartesian coordinates</li>
* <li>spherical to and from cartesian coordinates</li>
* </ul>
* Write the result to tiff.  A stack of images is processed in 3D, a 
* single image in 2D.<br>
*/
public class xTransformFuncF
{
	public static final int DEBUG = 0;
	  
	public static PrintStream ps = System.out;

	/**
	 * Entry point: the locals below hold each option's default and are overwritten from the parsed
	 * arguments. They then drive either the single-image branch or the volume branch; any step
	 * whose parameters keep their defaults is skipped.
	 */
	public static void main(String[] argv)
	{
		// Stores the negated start time so that adding the end time later yields the elapsed
		// milliseconds, e.g. -1000 plus 1500 gives 500.
		long starttime = -System.currentTimeMillis();


		String inputPath = null;
		String outputPath = null;
		String preamble = "x";
		// Translation, rotation and scaling default to identity values; the processing branches
		// compare against exactly these numbers (0 for shifts and angles, 1 for scale factors) to
		// decide whether a step runs.
		double tx = 0;
		double ty = 0;
		double tz = 0;
		double rx = 0;
		double ry = 0;
		double rz = 0;
		double sx = 1;
		double sy = 1;
		double sz = 1;
		String operations = null;
		double[] center = null;
		boolean inverse = false;
		xMatrix matrix = null;
		// Target sizes for resampling; 0 means keep the current size. The polar, cylindrical and
		// spherical steps reuse these as their output size.
		int nmx = 0;
		int nmy = 0;
		int nmz = 0;
		// Passed unchanged, together with constrictKoeff, to the xPolyfit2Df and xPolyfit3Df
		// constructors that build the interpolating functions.
		int anzpnt = 3;
		int anzkoeffT = 3;
		boolean constrictKoeff = false;
		boolean cart2polar = false;
		boolean polar2cart = false;
		boolean cart2spher = false;
		boolean spher2cart = false;
		boolean disp = false;
		boolean verbose = false;


		// With no arguments, the single argument -u is handed to xArgs instead of an empty list;
		// -u is not among the options declared below.
		if(argv.length == 0) argv = new String[]{"-u"};

		// xArgs.getArgs yields one slot per put() call, in declaration order, holding the parsed
		// value or null when the option was absent. The reading code below walks this array with a
		// running index, so the order of the put() calls and the order of the reads must stay
		// identical.
		Object[] Oargs = xArgs.getArgs
		(
			argv, "xjava.polyfit.xTransformFuncF", 
			"Read image file(s) in 2D or 3D and execute some of the"+
			" following 2D or 3D transforms:\n\n"+
			"- translation\n"+
			"- rotation\n"+
			"- scaling\n"+
			"- matrix multiplication\n"+
			"- resampling\n"+
			"- polar / cylindical to and from cartesian coordinates\n"+
			"- spherical to and from cartesian coordinates\n\n"+
			"Write the result to tiff.  A stack of images is"+
			" processed in 3D, a single image in 2D.", 
			new xArgs()

			.put("-i  <inputPath>", 's', "Input path for image(s)."+
				"  (Default: "+inputPath+")")
			.put("-o  <outputPath>", 's', "Output path for image(s)."+
				"  (Default: "+outputPath+")")
			.put("-p  <preamble>", 's', "Preamble for new image(s)."+
				"  (Default: "+preamble+")")

			.put("-t  <tx ty [tz]>", 'd', "Translation."+
				"  (Default: "+tx+", "+ty+", "+tz+")", 0)

			.put("-r  <[rx ry] rz>", 'd', "Rotation (degrees)."+
				"  (Default: "+rx+", "+ry+", "+rz+")", 0)

			.put("-s  <sx sy [sz]>", 'd', "Scaling."+
				"  (Default: "+sx+", "+sy+", "+sz+")", 0)

			.put("-x  <operations...>", 's', "Operations: string containing"+
				" translation ('t'), rotation ('r') and / or scaling"+
				" ('s') operations."+
				"  The center point (for rotations and scaling) might be"+
				" changed at any time by the option 'p'."+
				"  Each operation is followed by its comma separated"+
				" translation, rotation or scaling values.  Thus, an"+
				" operation\n\n"+
				"\"t10,-20r30\"\n\n"+
				"defines a translation by (10, -20) followed by a rotation"+
				" by 30 in degrees in 2D around the original center point."+
				"  Or\n\n"+
				"\"s0.5,0.8,1.5p0,0,0r-10,20,30t11-22,33\"\n\n"+
				"defines a scaling by (0.5, 0.8, 1.5) followed by a"+
				" rotation by (-10, 20, 30) in degrees around (0, 0, 0),"+
				" followd by a translation by (11, -22, 33) in 3D."+
				"  (Default: "+operations+")")

			.put("-z  <p0x p0y [p0z]>", 'd', "Center coordinates."+
				"  If null, the geometric image center is being used."+
				"  (Default: "+center+")", 0)

			.put("-b", 'b', "Inverse?"+
				"  (Default: '"+inverse+"')")

			.put("-m  <m0 m1 m2 m3...>", 'd', "Matrix multiplication."+
				"  (Default: "+matrix+")", 0)

			.put("-n  <nmx nmy [nmz]>", 'i', "Resample image to other"+
				" pixel size."+
				"  (Default: "+nmx+", "+nmy+", "+nmz+")", 0)
			.put("-ss  <anzpnt>", 'i', "Array size for resampling"+
				" polynom fit."+
				"  (Default: "+anzpnt+")")
			.put("-sd  <anzkoeff>", 'i', "Polynom degree for resampling"+
				" polynom fit."+
				"  (Default: "+anzkoeffT+")")
			.put("-sg", 'b', "For resampling polynom fit, constrict"+
				" polynom degree to 'anzkoeffT' switch."+
				"  (Default: "+constrictKoeff+")")

			.put("-ccp", 'b', "Convert from cartesian to polar (2D)"+
				" or cylindrical (3D) coordinates."+
				"  (Default: '"+cart2polar+"')")
			.put("-cpc", 'b', "Convert from polar (2D) or cylindrical"+
				" (3D) to cartesian coordinates."+
				"  (Default: '"+polar2cart+"')")
			.put("-ccs", 'b', "Convert from cartesian to spherical"+
				" (3D) coordinates."+
				"  (Default: '"+cart2spher+"')")
			.put("-csc", 'b', "Convert from spherical to cartesian"+
				" (3D) coordinates."+
				"  (Default: '"+spher2cart+"')")

			.put("-d", 'b', "Display images."+
				"  (Default: '"+disp+"')")
			.put("-v", 'b', "Verbose."+
				"  (Default: '"+verbose+"')")
		);
		// Cursor into Oargs. Each block tests Oargs[oi++] and then reads the same slot as Oargs[oi
		// - 1], so dropping or reordering a block would shift every later option onto the wrong
		// slot.
		int oi = 0;

		// input path
		if(Oargs[oi++] != null)
			inputPath = ((String)Oargs[oi - 1]).replace('\\', '/');
		// Without an input path there is nothing to process, so the program exits with status 0.
		// The backslash-to-slash replacement above lets the later lastIndexOf('/') calls find the
		// file name.
		if(inputPath == null) System.exit(0);

		// output path
		if(Oargs[oi++] != null)
			outputPath = ((String)Oargs[oi - 1]).replace('\\', '/');

		// The preamble is put in front of the input file name when the output path names a
		// directory.
		if(Oargs[oi++] != null) preamble = (String)Oargs[oi - 1];

		// translation
		if(Oargs[oi++] != null)
		{
			// Missing trailing values keep their defaults; for example, -t 5 sets only tx = 5 and
			// leaves ty and tz at 0.
			double[] t = (double[])Oargs[oi - 1];
			if(t.length > 0) tx = t[0];
			if(t.length > 1) ty = t[1];
			if(t.length > 2) tz = t[2];
		}

		// rotation
		if(Oargs[oi++] != null)
		{
			// Angles arrive in degrees and are stored in radians, e.g. 90 becomes PI/2 = 1.5708.
			// The values fill rx, ry, rz in that order, and the 2D branch uses rx as its single
			// angle.
			double[] r = (double[])Oargs[oi - 1];
			if(r.length > 0) rx = r[0] * Math.PI / 180.0;
			if(r.length > 1) ry = r[1] * Math.PI / 180.0;
			if(r.length > 2) rz = r[2] * Math.PI / 180.0;
		}

		// scaling
		if(Oargs[oi++] != null)
		{
			// Same partial filling as for translation, so -s 2 scales x only and leaves sy and sz
			// at 1.
			double[] s = (double[])Oargs[oi - 1];
			if(s.length > 0) sx = s[0];
			if(s.length > 1) sy = s[1];
			if(s.length > 2) sz = s[2];
		}

		// operations
		if(Oargs[oi++] != null)
			operations = ((String)Oargs[oi - 1]).toLowerCase();

		// center
		double x0 = 0.0;
		// x0, y0 and z0 start at 0, but later each component the user did not give is replaced by
		// the geometric image center. center keeps the raw array so those later checks can see how
		// many components were supplied.
		double y0 = 0.0;
		double z0 = 0.0;
		if(Oargs[oi++] != null)
		{
			center = (double[])Oargs[oi - 1];
			if(center.length > 0) x0 = center[0];
			if(center.length > 1) y0 = center[1];
			if(center.length > 2) z0 = center[2];
		}

		// inverse
		if(Oargs[oi++] != null) inverse = !inverse;

		// matrix multiplication
		if(Oargs[oi++] != null)
		{
			// The matrix size follows the number of values: 16 or more give 4x4, 9 to 15 give 3x3,
			// and 4 to 8 give 2x2. Fewer than 4 values leave matrix null, so the matrix step is
			// skipped.
			double[] m = (double[])Oargs[oi - 1];
			if(m.length >= 16)
				matrix = new xMatrix(4, 4, m);
			else if(m.length >= 9)
				matrix = new xMatrix(3, 3, m);
			else if(m.length >= 4)
				matrix = new xMatrix(2, 2, m);
		}

		// resampling
		if(Oargs[oi++] != null)
		{
			// Target sizes for resampling or for the output of a coordinate conversion; a missing
			// value stays 0.
			int[] nm = (int[])Oargs[oi - 1];
			if(nm.length > 0) nmx = nm[0];
			if(nm.length > 1) nmy = nm[1];
			if(nm.length > 2) nmz = nm[2];
		}
		// Integer-valued options arrive boxed as Integer and are unboxed here.
		if(Oargs[oi++] != null) anzpnt = ((Integer)Oargs[oi - 1]).intValue();
		if(Oargs[oi++] != null) anzkoeffT = ((Integer)Oargs[oi - 1]).intValue();
		// A boolean switch carries a non-null value when present and toggles its false default to
		// true.
		if(Oargs[oi++] != null) constrictKoeff = !constrictKoeff;

		// coordinate conversions
		if(Oargs[oi++] != null) cart2polar = !cart2polar;
		if(Oargs[oi++] != null) polar2cart = !polar2cart;
		if(Oargs[oi++] != null) cart2spher = !cart2spher;
		if(Oargs[oi++] != null) spher2cart = !spher2cart;


		// display images?
		if(Oargs[oi++] != null) disp = !disp;

		// verbose?
		if(Oargs[oi++] != null) verbose = !verbose;
		

		// call
		String callstr = "java xjava.polyfit.xTransformFuncF";
		// Rebuilds the command line only for the verbose echo below.
		for(int i = 0; i < argv.length; i++)
			callstr += " " + argv[i];
		if(verbose) System.out.println("Call: " + callstr);
		

		if(verbose) 
			System.out.println("Start at " +
				Calendar.getInstance().getTime());


		// A directory is read as an image volume; any other path is read as one 2D image file.
		if(!(new File(inputPath).isDirectory()))
		{
			// process single 2D image
			if(verbose) System.out.println("Process single 2D image...");

			if(verbose) System.out.println("read image");
			// readImaX returns the pixel array in slot 0, {width, height} in slot 1 and {bitDepth,
			// channels} in slot 2; bitDepth later selects the writer.
			Object[] ret = xImageVolIO.readImaX(inputPath);
			// The pixel array is held in a one-element Object array so that every step can replace
			// ima[0] with its result, whatever its element type.
			Object[] ima = new Object[1];
			ima[0] = ret[0];
			int mx = ((int[])ret[1])[0];
			int my = ((int[])ret[1])[1];
			int bitDepth = ((int[])ret[2])[0];
			int anzChannels = ((int[])ret[2])[1];

			// The center defaults to half the image size for each component not given, e.g. a 512
			// x 300 image gets (256.0, 150.0).
			if(center == null || center.length <= 0) x0 = (double)mx / 2.0;
			if(center == null || center.length <= 1) y0 = (double)my / 2.0;


			if(verbose) 
			{
				// The pixel array may be int[] or float[] depending on the file; the single-band
				// steps accept either through their Object overloads.
				if(ima[0] instanceof int[])
					System.out.println("Single int image "+mx+" x "+my);
				else if(ima[0] instanceof float[])
					System.out.println("Single float image "+mx+" x "+my);
				
			}
      

			// display original image
			if(disp == true)
			{
				// Single-band images go to DispIma; any other channel count is shown as packed
				// RGB.
				if(anzChannels == 1)
					xDisplay.DispIma(mx, my, ima[0], "original image", true, 2);
				else
					xDisplay.DispRgbIma(mx, my, (int[])ima[0], "original image", true);
			}


			// create 2D polyfit object
			xPolyfit2Df xpf2D = new xPolyfit2Df(anzpnt, anzkoeffT, constrictKoeff);


			// The steps run in this fixed order, each taking the previous result: translation,
			// rotation, scaling, operation string, explicit matrix, cartesian to polar, polar to
			// cartesian, resampling. A null fill is passed throughout, so each step derives its
			// own fill from the border of its current input.
			if(anzChannels == 1)
			{
				// single image

				// translation
				if(tx != 0.0 || ty != 0.0)
				{
					if(verbose) System.out.println("translate...");
					ima[0] = xTransformFuncF.translate(mx, my, ima[0], tx, ty, null, xpf2D);
					if(disp == true)
						xDisplay.DispIma(mx, my, ima[0], "translated image", true, 2);
				}

				// rotation
				if(rx != 0.0 || ry != 0.0)
				{
					if(verbose) System.out.println("rotate..." + rx);
					ima[0] = xTransformFuncF.rotate(mx, my, ima[0], rx, x0, y0, null, xpf2D);
					if(disp == true)
						xDisplay.DispIma(mx, my, ima[0], "rotated image", true, 2);
				}

				// scaling
				if(sx != 1.0 || sy != 1.0)
				{
					if(verbose) System.out.println("scale...");
					// Scaling uses the same center (x0, y0) as rotation.
					ima[0] = xTransformFuncF.scale(mx, my, ima[0], sx, sy, x0, y0, null, xpf2D);
					if(disp == true)
						xDisplay.DispIma(mx, my, ima[0], "scaled image", true, 2);
				}

				// transformation string
				if(operations != null)
				{
					// calcMatOp turns the operation string into a matrix around (x0, y0), inverted
					// when -b was given; matmul then applies it around the same center.
					xMatrix mat = xMatrix.calcMatOp(operations, new double[]{x0, y0}, inverse, verbose);

					if(verbose) System.out.println("translation, rotation, scaling operations...");
					ima[0] = xTransformFuncF.matmul(mx, my, ima[0], mat, x0, y0, null, xpf2D);
					if(disp == true)
						xDisplay.DispIma(mx, my, ima[0], "t, r, s opers.", true, 2);
				}

				// matrix multiplication
				if(matrix != null)
				{
					if(verbose) System.out.println("matrix multiplication...");
					ima[0] = xTransformFuncF.matmul(mx, my, ima[0], matrix, x0, y0, null, xpf2D);
					if(disp == true)
						xDisplay.DispIma(mx, my, ima[0], "matrix multipl.", true, 2);
				}

				// resampling from cartesian to polar coordinates
				if(cart2polar == true)
				{
					// The polar output size defaults to the current size and is overridden by -n.
					// nmx and nmy are then cleared so the final resampling step does not run again
					// on the polar image. Example: a 256 x 256 image with -n 360 180 gives a 360 x
					// 180 polar image.
					int mx1 = mx;
					int my1 = my;
					if(nmx > 0) mx1 = nmx;
					if(nmy > 0) my1 = nmy;
					nmx = 0; nmy = 0; // avoid other resampling
					if(verbose) System.out.println("cartesian to polar...");
					ima[0] = xTransformFuncF.cart2pol(mx, my, mx1, my1, x0, y0, ima[0], null, xpf2D);
					// The current size becomes the polar size so that later steps and the writer
					// use the new dimensions.
					mx = mx1;
					my = my1;

					if(disp == true)
						xDisplay.DispIma(mx, my, ima[0], "cartesian to polar", true, 2);
				}

				// resampling from polar to cartesian coordinates
				if(polar2cart == true)
				{
					// mxp and myp keep the polar size for the source, while mx and my become the
					// Cartesian output size. The default center is recomputed from that output
					// size because pol2cart measures positions in the output image.
					int mxp = mx;
					int myp = my;
					if(nmx > 0) mx = nmx;
					if(nmy > 0) my = nmy;
					nmx = 0; nmy = 0; // avoid other resampling
					if(center == null || center.length <= 0) x0 = (double)mx / 2.0;
					if(center == null || center.length <= 1) y0 = (double)my / 2.0;

					if(verbose) System.out.println("polar to cartesian...");
					// pol2cart takes the polar source size first and the Cartesian output size
					// second.
					ima[0] = xTransformFuncF.pol2cart(mxp, myp, mx, my, x0, y0, ima[0], null, xpf2D);

					if(disp == true)
						xDisplay.DispIma(mx, my, ima[0], "polar to cartesian", true, 2);
				}

				// resampling
				if(nmx > 0 || nmy > 0)
				{
					if(verbose) System.out.println("resampling...");
					ima[0] = xTransformFuncF.resample(mx, my, ima[0], nmx, nmy, xpf2D);
					mx = nmx;
					my = nmy;
					if(disp == true)
						xDisplay.DispIma(mx, my, ima[0], "resampled image", true, 2);
				}
			}
			else if(anzChannels == 3)
			{
				// RGB image

				// translation
				if(tx != 0.0 || ty != 0.0)
				{
					if(verbose) System.out.println("translate...");
					ima[0] = xTransformFuncF.translateRGB(mx, my, (int[])ima[0], tx, ty, null, xpf2D);
					if(disp == true)
						xDisplay.DispRgbIma(mx, my, (int[])ima[0], "translated image", true);
				}

				// rotation
				if(rx != 0.0 || ry != 0.0)
				{
					if(verbose) System.out.println("rotate...");
					ima[0] = xTransformFuncF.rotateRGB(mx, my, (int[])ima[0], rx, x0, y0, null, xpf2D);
					if(disp == true)
						xDisplay.DispRgbIma(mx, my, (int[])ima[0], "rotated image", true);
				}

				// scaling
				if(sx != 1.0 || sy != 1.0)
				{
					if(verbose) System.out.println("scale...");
					ima[0] = xTransformFuncF.scaleRGB(mx, my, (int[])ima[0], sx, sy, x0, y0, null, xpf2D);
					if(disp == true)
						xDisplay.DispRgbIma(mx, my, (int[])ima[0], "scaled image", true);
				}

				// transformation string
				if(operations != null)
				{
					xMatrix mat = xMatrix.calcMatOp(operations, new double[]{x0, y0}, inverse, verbose);

					if(verbose) System.out.println("translation, rotation, scaling operations...");
					ima[0] = xTransformFuncF.matmulRGB(mx, my, (int[])ima[0], mat, x0, y0, null, xpf2D);
					if(disp == true)
						xDisplay.DispRgbIma(mx, my, (int[])ima[0], "t, r, s opers.", true);
				}

				// matrix multiplication
				if(matrix != null)
				{
					if(verbose) System.out.println("matrix multiplication...");
					ima[0] = xTransformFuncF.matmulRGB(mx, my, (int[])ima[0], matrix, x0, y0, null, xpf2D);
					if(disp == true)
						xDisplay.DispRgbIma(mx, my, (int[])ima[0], "matrix multiplication", true);
				}

				// resampling from cartesian to polar coordinates
				if(cart2polar == true)
				{
					int mx1 = mx;
					int my1 = my;
					if(nmx > 0) mx1 = nmx;
					if(nmy > 0) my1 = nmy;
					nmx = 0; nmy = 0; // avoid other resampling
					if(verbose) System.out.println("cartesian to polar...");
					ima[0] = xTransformFuncF.cart2polRGB(mx, my, mx1, my1, x0, y0, (int[])ima[0], null, xpf2D);
					mx = mx1;
					my = my1;
					if(disp == true)
						xDisplay.DispRgbIma(mx, my, (int[])ima[0], "cartesian to polar", true);
				}

				// resampling from polar to cartesian coordinates
				if(polar2cart == true)
				{
					int mxp = mx;
					int myp = my;
					if(nmx > 0) mx = nmx;
					if(nmy > 0) my = nmy;
					nmx = 0; nmy = 0; // avoid other resampling
					if(center == null || center.length <= 0) x0 = (double)mx / 2.0;
					if(center == null || center.length <= 1) y0 = (double)my / 2.0;

					if(verbose) System.out.println("polar to cartesian...");
					ima[0] = xTransformFuncF.pol2cartRGB(mxp, myp, mx, my, x0, y0, (int[])ima[0], null, xpf2D);
					if(disp == true)
						xDisplay.DispRgbIma(mx, my, (int[])ima[0], "polar to cartesian", true);
				}

				// resampling
				if(nmx > 0 || nmy > 0)
				{
					if(verbose) System.out.println("resampling...");
					ima[0] = xTransformFuncF.resampleRGB(mx, my, (int[])ima[0], nmx, nmy, xpf2D);
					mx = nmx;
					my = nmy;
					if(disp == true)
						xDisplay.DispRgbIma(mx, my, (int[])ima[0], "resampled image", true);
				}
			}
			else
				throw new IllegalArgumentException("image with "+anzChannels+" bands, must have either "+
					"1 or 3 bands");


			// write image to disk
			if(verbose) System.out.println("write image...");
			// Nothing is written without -o.
			if(outputPath != null)
			{
				// When outputPath is an existing directory, or its last '.' lies before its last
				// '/', the preamble and the input file name are appended directly. Example: output
				// 'out/', input 'in/a.tif' and preamble 'x' give 'out/xa.tif'.
				if
				(
					(new File(outputPath)).isDirectory() ||
					(outputPath.indexOf('.') >= 0 && outputPath.lastIndexOf('/') > outputPath.lastIndexOf('.'))
				)
				{
					outputPath += preamble + inputPath.substring(inputPath.lastIndexOf('/') + 1);
				}


				// The writer follows the bit depth read from the input: 32 writes float data, 16
				// writes int data, and 8 writes gray or packed RGB; other depths write nothing.
				if(bitDepth == 32)
					xImageVolIO.writeIma32(outputPath, (float[])ima[0], mx, my);
				else if(bitDepth == 16)
					xImageVolIO.writeIma16(outputPath, (int[])ima[0], mx, my);
				else if(bitDepth == 8)
				{
					if(anzChannels == 1)
						xImageVolIO.writeIma(outputPath, (int[])ima[0], mx, my);
					else
						xImageVolIO.writeRgbIma(outputPath, (int[])ima[0], mx, my);
				}
			}


		}
		else
		{
			// process 3D image volume
			if(verbose) System.out.println("Process 3D image volume...");

			// readVol with 'f' returns the volume as float[]: slots 0 to 2 hold width, height and
			// depth, and slot 3 holds the voxels.
			Object[] iio_ret = xImageVolIO.readVol(inputPath, 'f', false);
			int mx = ((Integer)iio_ret[0]).intValue();
			int my = ((Integer)iio_ret[1]).intValue();
			int mz = ((Integer)iio_ret[2]).intValue();
			float[] vol = (float[])iio_ret[3];
			// Voxel sizes default to 1 and bit depth to 8 until the longer result layout supplies
			// them.
			double dx = 1;
			double dy = 1;
			double dz = 1;
			int bitDepth = 8;
			int anzChannels = 1;
			// The result layout depends on its length. With more than 9 entries, the voxel sizes
			// sit in slots 4 to 6 and bit depth and channel count in slots 10 and 11; otherwise
			// bit depth and channel count are in slots 7 and 8.
			if(iio_ret.length > 9)
			{
				dx = ((Double)iio_ret[4]).doubleValue();
				dy = ((Double)iio_ret[5]).doubleValue();
				dz = ((Double)iio_ret[6]).doubleValue();
				bitDepth = ((Integer)iio_ret[10]).intValue();
				anzChannels = ((Integer)iio_ret[11]).intValue();
			} else {
				bitDepth = ((Integer)iio_ret[7]).intValue();
				anzChannels = ((Integer)iio_ret[8]).intValue();
			}

			// The default center is the volume midpoint, e.g. 128 x 128 x 64 gives (64, 64, 32).
			if(center == null || center.length <= 0) x0 = (double)mx / 2.0;
			if(center == null || center.length <= 1) y0 = (double)my / 2.0;
			if(center == null || center.length <= 2) z0 = (double)mz / 2.0;


			// display original volume
			if(disp == true)
				xDisplay.DispVol(mx, my, mz, 1024, 1024, 4, vol);


			// process volume
			float[] rvol = vol;


			// create 3D polyfit object
			xPolyfit3Df xpf3D = new xPolyfit3Df(anzpnt, anzkoeffT, constrictKoeff);
			// create 2D polyfit object
			xPolyfit2Df xpf2D = new xPolyfit2Df(anzpnt, anzkoeffT, constrictKoeff);


			// precalculate background value for translation, rotation or scaling for fill-up
			float[] fillUpValue = null;
			// The shared fill value is computed when any listed parameter is positive; with the
			// default scale factors of 1 the condition already holds.
			if(tx > 0.0 || ty > 0.0 || tz > 0.0 || rx > 0.0 || ry > 0.0 || rz > 0.0 || sx > 0.0 || sy > 0.0 || sz > 0.0)
			{
				// Sums every voxel on the six faces of the volume. Edge voxels lie on two faces
				// and corners on three, so they are counted more than once.
				fillUpValue = new float[]{0};
				for(int x = 0; x < mx; x++)
				{
					for(int y = 0; y < my; y++)
						fillUpValue[0] += vol[x + y * mx];
				}
				for(int x = 0; x < mx; x++)
				{
					for(int y = 0; y < my; y++)
						fillUpValue[0] += vol[x + y * mx + (mz - 1) * mx * my];
				}
				for(int x = 0; x < mx; x++)
				{
					for(int z = 0; z < mz; z++)
						fillUpValue[0] += vol[x + z * mx * my];
				}
				for(int x = 0; x < mx; x++)
				{
					for(int z = 0; z < mz; z++)
						fillUpValue[0] += vol[x + (my - 1) * mx + z * mx * my];
				}
				for(int y = 0; y < my; y++)
				{
					for(int z = 0; z < mz; z++)
						fillUpValue[0] += vol[y * mx + z * mx * my];
				}
				for(int y = 0; y < my; y++)
				{
					for(int z = 0; z < mz; z++)
						fillUpValue[0] += vol[mx - 1 + y * mx + z * mx * my];
				}
				// Divides by the number of face samples added, e.g. 10 x 20 x 30 gives 2*200 +
				// 2*300 + 2*600 = 2200.
				fillUpValue[0] /= (float)(2 * mx * my + 2 * mx * mz + 2 * my * mz);
			}

			// translation
			if(tx != 0.0 || ty != 0.0 || tz != 0.0)
			{
				if(verbose) System.out.println("translate...");
				// Translation, rotation and scaling all receive fillUpValue, so they share one
				// border mean taken from the volume as read.
				rvol = xTransformFuncF.translate(mx, my, mz, rvol, tx, ty, tz, fillUpValue, xpf3D);
				if(disp == true)
					xDisplay.DispVol(mx, my, mz, 1024, 1024, 4, rvol, "translated volume", true, 2);
			}

			// rotation
			if(rx != 0.0 || ry != 0.0 || rz != 0.0)
			{
				if(verbose) System.out.println("rotate...");
				// The 3D rotation takes all three angles and turns around (x0, y0, z0).
				rvol = xTransformFuncF.rotate(mx, my, mz, rvol, rx, ry, rz, x0, y0, z0, fillUpValue, xpf3D);
				if(disp == true)
					xDisplay.DispVol(mx, my, mz, 1024, 1024, 4, rvol, "rotated volume", true, 2);
			}

			// scaling
			if(sx != 1.0 || sy != 1.0 || sz != 1.0)
			{
				if(verbose) System.out.println("scale...");
				rvol = xTransformFuncF.scale(mx, my, mz, rvol, sx, sy, sz, x0, y0, z0, fillUpValue, xpf3D);
				if(disp == true)
					xDisplay.DispVol(mx, my, mz, 1024, 1024, 4, rvol, "scaled volume", true, 2);
			}

			// transformation string
			if(operations != null)
			{
				xMatrix mat = xMatrix.calcMatOp(operations, new double[]{x0, y0, z0}, inverse, verbose);

				if(verbose) System.out.println("translation, rotation, scaling operations...");
				// The operation string and the explicit matrix pass a null fill, so matmul derives
				// its fill from the border of its current input.
				rvol = xTransformFuncF.matmul(mx, my, mz, rvol, mat, x0, y0, z0, null, xpf3D);
				if(disp == true)
					xDisplay.DispVol(mx, my, mz, 1024, 1024, 4, rvol, "t, r, s opers.", true, 2);
			}

			// matrix multiplication
			if(matrix != null)
			{
				if(verbose) System.out.println("matrix multiplication...");
				rvol = xTransformFuncF.matmul(mx, my, mz, rvol, matrix, x0, y0, z0, null, xpf3D);
				if(disp == true)
					xDisplay.DispVol(mx, my, mz, 1024, 1024, 4, rvol, "matrix multipl.", true, 2);
			}

			// resampling from cartesian to cylindrical coordinates
			if(cart2polar == true)
			{
				// As in the 2D polar step, the cylindrical output size defaults to the current
				// width and height, is overridden by -n, and clears nmx and nmy. Depth stays
				// unchanged because every slice is converted on its own.
				int mx1 = mx;
				int my1 = my;
				if(nmx > 0) mx1 = nmx;
				if(nmy > 0) my1 = nmy;
				nmx = 0; nmy = 0; // avoid other resampling
				if(verbose) System.out.println("cartesian to cylindrical...");
				// A null fill makes cart2cyl use the mean of the side faces of its input.
				rvol = xTransformFuncF.cart2cyl(mx, my, mz, mx1, my1, x0, y0, rvol, null, xpf2D);
				mx = mx1;
				my = my1;

				if(disp == true)
					xDisplay.DispVol(mx, my, mz, 1024, 1024, 4, rvol, "cartesian to cylindrical", true, 2);
			}

			// resampling from cylindrical to cartesian coordinates
			if(polar2cart == true)
			{
				// mxp and myp keep the cylindrical size as the source size; the default center is
				// recomputed from the new Cartesian size.
				int mxp = mx;
				int myp = my;
				if(nmx > 0) mx = nmx;
				if(nmy > 0) my = nmy;
				nmx = 0; nmy = 0; // avoid other resampling
				if(center == null || center.length <= 0) x0 = (double)mx / 2.0;
				if(center == null || center.length <= 1) y0 = (double)my / 2.0;

				if(verbose) System.out.println("cylindrical to cartesian...");
				rvol = xTransformFuncF.cyl2cart(mxp, myp, mx, my, mz, x0, y0, rvol, null, xpf2D);
				if(disp == true)
					xDisplay.DispVol(mx, my, mz, 1024, 1024, 4, rvol, "cylindrical to cartesian", true, 2);
			}

			// resampling from cartesian to spherical coordinates
			if(cart2spher == true)
			{
				// Spherical conversion can change all three sizes, so nmz takes part here and is
				// cleared together with the others.
				int mx1 = mx;
				int my1 = my;
				int mz1 = mz;
				if(nmx > 0) mx1 = nmx;
				if(nmy > 0) my1 = nmy;
				if(nmz > 0) mz1 = nmz;
				nmx = 0; nmy = 0; nmz = 0; // avoid other resampling
				if(verbose) System.out.println("cartesian to spherical...");
				// With a null fill, cart2spher uses the six-face mean of its input.
				rvol = xTransformFuncF.cart2spher(mx, my, mz, mx1, my1, mz1, x0, y0, z0, rvol, null, xpf3D);
				mx = mx1;
				my = my1;
				mz = mz1;

				if(disp == true)
					xDisplay.DispVol(mx, my, mz, 1024, 1024, 4, rvol, "cartesian to spherical", true, 2);
			}

			// resampling from spherical to cartesian coordinates
			if(spher2cart == true)
			{
				// mx1, my1 and mz1 keep the spherical size as the source; the output size and
				// default center come from -n and the new dimensions.
				int mx1 = mx;
				int my1 = my;
				int mz1 = mz;
				if(nmx > 0) mx = nmx;
				if(nmy > 0) my = nmy;
				if(nmz > 0) mz = nmz;
				nmx = 0; nmy = 0; nmz = 0; // avoid other resampling
				if(center == null || center.length <= 0) x0 = (double)mx / 2.0;
				if(center == null || center.length <= 1) y0 = (double)my / 2.0;
				if(center == null || center.length <= 2) z0 = (double)mz / 2.0;

				if(verbose) System.out.println("spherical to cartesian...");
				rvol = xTransformFuncF.spher2cart(mx1, my1, mz1, mx, my, mz, x0, y0, z0, rvol, null, xpf3D);
				if(disp == true)
					xDisplay.DispVol(mx, my, mz, 1024, 1024, 4, rvol, "spherical to cartesian", true, 2);
			}

			// resampling
			if(nmx > 0 || nmy > 0 || nmz > 0)
			{
				if(verbose) System.out.println("resampling...");
				// A missing -n depth keeps the current depth, so -n 64 64 resamples only within
				// slices.
				if(nmz <= 0) nmz = mz;
				rvol = xTransformFuncF.resample(mx, my, mz, rvol, nmx, nmy, nmz, xpf3D, verbose);
				mx = nmx;
				my = nmy;
				mz = nmz;
				if(disp == true)
					xDisplay.DispVol(mx, my, mz, 1024, 1024, 4, rvol, "resampled volume", true, 2);
			}



			// write processed volume to disk
			if(outputPath != null)
			{
				if(verbose) System.out.println("write image volume...");
				// writeVol receives the preamble, a flag that is true for inputs deeper than 8
				// bits, and the size and voxel spacing read from the input.
				xImageVolIO.writeVol
				(
					outputPath, preamble, false, 
					(bitDepth > 8), rvol, new int[]{mx, my, mz}, 
					new double[]{dx, dy, dz}
				);
			}
		}


		if(verbose) 
			System.out.println("Finished at " + Calendar.getInstance().getTime());

			
		// Adds the end time to the negated start, leaving the elapsed milliseconds.
		starttime += System.currentTimeMillis();
		if(verbose) System.out.println("total processing time: " + xTimer.calcDHMS(starttime));
	}

/** a class implementing transform of a function
  * by shift and rotation.
  * The functions are given by "xPolyfit1Df", "xPolyfit2Df" classes.
  */	
// translation functions
// 2D function translation
public static int[] translate(int NX, int NY, int[] pix, double Xshift, double Yshift, int[] fill, xPolyfit2Df F){
	// Works on a float copy so the float overload can interpolate; the results are rounded back to
	// int.
	float[] pix2D = new float[NX * NY];
	for(int pi = 0; pi < NX * NY; pi++) pix2D[pi] = (float) pix[pi];// convert to call function "transform"
	// determine the fill:
	float[] fill2D = null;	
	// A null fill becomes the mean of the four border rows and columns. Corner pixels lie on two
	// borders and are counted twice, so the divisor is 2*NX + 2*NY, e.g. 14 samples for a 4 x 3
	// image.
	if(fill == null){
		// define average boundary pixel value:			
		fill2D = new float[]{0F};
		for(int xi = 0; xi < NX; xi++) fill2D[0] += pix2D[xi];
		for(int xi = 0; xi < NX; xi++) fill2D[0] += pix2D[xi +(NY - 1) * NX];
		for(int yi = 0; yi < NY; yi++) fill2D[0] += pix2D[yi * NX];
		for(int yi = 0; yi < NY; yi++) fill2D[0] += pix2D[(NX - 1) + yi * NX];
		fill2D[0] /= (float) (2 * NX + 2 * NY);
	}
	else fill2D = new float[]{(float) fill[0]};
	// translate:
	pix2D = translate(NX, NY, pix2D, Xshift, Yshift, fill2D, F);// operation is the same return to integer pixel array
	int[] newPix = new int[NX * NY];
	// Math.round on a float returns an int and rounds halves upward: 2.5 becomes 3 and -2.5
	// becomes -2.
	for(int pi = 0; pi < NX * NY; pi++) newPix[pi] = Math.round(pix2D[pi]);// convert to int array
	return newPix;
}	
/**
 * Translates a packed RGB image: it splits the image into three float planes, translates each with
 * the float overload and repacks. The fill is derived per channel from the border or split from a
 * packed fill colour.
 */
public static int[] translateRGB(int NX, int NY, int[] pix, double Xshift, double Yshift, int[] fill, xPolyfit2Df F){
	// make R, G, B arrays:
	float[][] pix2D = new float[3][NX * NY];
	for(int pi = 0; pi < NX * NY; pi++){
		pix2D[0][pi] = (float) new Color(pix[pi]).getRed();
		pix2D[1][pi] = (float) new Color(pix[pi]).getGreen();
		pix2D[2][pi] = (float) new Color(pix[pi]).getBlue();
	}
	// determine the fill:
	int fillRed = 0, fillGreen = 0, fillBlue = 0;// local fill sets to transform separate r,g,b
	// Each channel's border mean is computed separately and rounded, e.g. a red sum of 2800 over a
	// 4 x 3 image gives 2800 / 14 = 200.
	if(fill == null){
		//  Average red in the boundary area:
		for(int xi = 0; xi < NX; xi++) fillRed += new Color(pix[xi]).getRed() + new Color(pix[xi + (NY - 1) * NX]).getRed();
		for(int yi = 0; yi < NY; yi++) fillRed += new Color(pix[yi * NX]).getRed() + new Color(pix[(NX - 1) + yi * NX]).getRed();
		fillRed = (int) Math.round(fillRed / (2. * (NX + NY)) );
		// Average green in the boundary area:
		for(int xi = 0; xi < NX; xi++) fillGreen += new Color(pix[xi]).getGreen() + new Color(pix[xi + (NY - 1) * NX]).getGreen();
		for(int yi = 0; yi < NY; yi++) fillGreen += new Color(pix[yi * NX]).getGreen() + new Color(pix[(NX - 1) + yi * NX]).getGreen();
		fillGreen = (int) Math.round(fillGreen / (2. * (NX + NY)) );
		// Average blue in the boundary area:
		for(int xi = 0; xi < NX; xi++) fillBlue += new Color(pix[xi]).getBlue() + new Color(pix[xi + (NY - 1) * NX]).getBlue();
		for(int yi = 0; yi < NY; yi++) fillBlue += new Color(pix[yi * NX]).getBlue() + new Color(pix[(NX - 1) + yi * NX]).getBlue();
		fillBlue = (int) Math.round(fillBlue / (2. * (NX + NY)) );
	}
		// translate R,G,B:
	float[] fillRGB = null;
	// Each channel gets its own fill value, while the same xPolyfit2Df object interpolates all
	// three planes.
	for(int ci = 0; ci < 3; ci++){
		if(fill == null){
			if(ci == 0) fillRGB = new float[]{(float) fillRed};
			else if(ci == 1) fillRGB = new float[]{(float) fillGreen};
			else if(ci == 2) fillRGB = new float[]{(float) fillBlue};
			pix2D[ci] = 	translate(NX, NY, pix2D[ci], Xshift, Yshift, fillRGB, F);
		} else{
			// A given fill is read as one packed colour, so fill[0] supplies the red, green and
			// blue fill values.
			if(ci == 0) fillRGB = new float[]{(float) new Color(fill[0]).getRed()};
			else if(ci == 1) fillRGB = new float[]{(float) new Color(fill[0]).getGreen()};
			else if(ci == 2) fillRGB = new float[]{(float) new Color(fill[0]).getBlue()};
			pix2D[ci] = 	translate(NX, NY, pix2D[ci], Xshift, Yshift, fillRGB, F);
		}
	}
	// convert to integer pixels:
	int[] newPix = new int[NX * NY];
	// Interpolated values can overshoot 0..255, so each channel is clamped before repacking; the
	// Color constructor rejects components outside that range.
	for(int pi = 0; pi < NX * NY; pi++){
		int newRed = Math.round(pix2D[0][pi]);
		newRed =  newRed  > 0 ? newRed  : 0; newRed =  newRed  < 255 ? newRed  : 255;
		int newGreen = Math.round(pix2D[1][pi]);
		newGreen =  newGreen  > 0 ? newGreen  : 0; newGreen =  newGreen  < 255 ? newGreen  : 255;
		int newBlue = Math.round(pix2D[2][pi]);
		newBlue =  newBlue  > 0 ? newBlue  : 0; newBlue =  newBlue  < 255 ? newBlue  : 255;
		newPix[pi] = (new Color(newRed, newGreen, newBlue)).getRGB();
	}
	return newPix;
}
// 1D function translation
public static float[] translate(int N, float[] F, double shift, float[] fill, xPolyfit1Df f){
	float[] newF = new float[N];
	if(fill == null || fill.length <= 0){// no fill outside N range
		for(int xi = 0; xi < N; xi++){
			newF[xi] = f.funcVal(F, xi -	shift);
		}
	} else{// crop on the fill
			for(int xi = 0; xi < N; xi++){
			if(0 <= Math.round(xi - shift) && Math.round(xi - shift) < N){// in the computed N range
				newF[xi] = f.funcVal(F, xi -	shift);
			}else newF[xi] = fill[0];// over the range - write fill	value
		}
	}
	return newF;
}
/**
 * Same as the 1D shift, but sampling starts offsetX samples into F. The range test compares xi -
 * shift with NX without the offset, so it judges positions relative to the window rather than to
 * F.
 */
public static float[] translate(int NX, int offsetX, float[] F, double shift, float[] fill, xPolyfit1Df f){
	float[] newF = new float[NX];
	if(fill == null || fill.length <= 0){// no fill outside N range
		for(int xi = 0; xi < NX; xi++){
			newF[xi] = f.funcVal(F, offsetX + xi -	shift);
		}
	} else{// crop on the fill
			for(int xi = 0; xi < NX; xi++){
			if(0 <= Math.round(xi - shift) && Math.round(xi - shift) < NX){// in the computed N range
				newF[xi] = f.funcVal(F, offsetX + xi -	shift);
			}else newF[xi] = fill[0];// over the range - write fill	value
		}
	}
	return newF;
}
/**
 * Variant that writes NX results into Fout starting at offsetXout instead of allocating an array;
 * Fout must hold at least offsetXout + NX elements.
 */
public static void translate(int NX, int offsetXin, float[] Fin, double shift, int offsetXout, float[] Fout, float[] fill, xPolyfit1Df f){
	if(fill == null || fill.length <= 0){// no fill outside N range
		for(int xi = 0; xi < NX; xi++){
			Fout[offsetXout + xi] = f.funcVal(Fin, offsetXin + xi -	shift);
		}
	} else{// crop on the fill
			for(int xi = 0; xi < NX; xi++){
			if(0 <= Math.round(xi - shift) && Math.round(xi - shift) < NX){// in the computed N range
				Fout[offsetXout + xi] = f.funcVal(Fin, offsetXin + xi -	shift);
			}else Fout[offsetXout + xi] = fill[0];// over the range - write fill	value
		}
	}
}
// 2D function translation
public static float[] translate(int NX, int NY, float[] F, double Xshift, double Yshift, float[] fill, xPolyfit2Df f){
	// Core 2D shift: each output pixel reads the fitted value at (xi - Xshift, yi - Yshift). A
	// null fill is replaced by the border mean in a local array, so the caller's argument stays
	// null.
	float[] newF = new float[NX * NY];
	// check fill:
	if(fill == null){
		// define average boundary pixel value:			
		fill = new float[]{0F};
		for(int xi = 0; xi < NX; xi++) fill[0] += F[xi];
		for(int xi = 0; xi < NX; xi++) fill[0] += F[xi +(NY - 1) * NX];
		for(int yi = 0; yi < NY; yi++) fill[0] += F[yi * NX];
		for(int yi = 0; yi < NY; yi++) fill[0] += F[(NX - 1) + yi * NX];
		fill[0] /= (float) (2 * NX + 2 * NY);
	}
	// After the default above, fill is never null, so the else branch runs only for an empty array
	// and evaluates every pixel.
	if((fill != null) && (fill.length > 0)){
		for(int yi = 0; yi < NY; yi++){
			for(int xi = 0; xi < NX; xi++){
				// A pixel is sampled only when both rounded source indices lie inside the image.
				// Example: NX = 100, Xshift = 10.6. xi = 10 gives -0.6, which rounds to -1 and is
				// filled; xi = 11 gives 0.4, which rounds to 0 and is sampled.
				if(0 <= Math.round(xi - Xshift) && Math.round(xi - Xshift) < NX && 0 <= Math.round(yi - Yshift) && Math.round(yi - Yshift) < NY){// in the computed NX, NY range
					newF[xi + yi * NX] = f.funcVal(F, NX, xi - Xshift, yi - Yshift);
				} else newF[xi + yi * NX] = fill[0];// over the range - write the "fill" value
			}
		}
	} else{
		for(int yi = 0; yi < NY; yi++){// compute all values
			for(int xi = 0; xi < NX; xi++){
				newF[xi + yi * NX] = f.funcVal(F, NX, xi - Xshift, yi - Yshift);
			}
		}
	}
	return newF;
}
/**
 * Chooses the overload from the runtime array type. The fill must be null or of the same array
 * type as the image, and double[] data and fill are narrowed to float[]. Any other combination
 * throws IllegalArgumentException.
 */
public static Object translate(int NX, int NY, Object image, double Xshift, double Yshift, Object fill, xPolyfit2Df f){
	if((image instanceof int[]) && ((fill == null) || (fill instanceof int[]))) return translate(NX, NY, (int[]) image, Xshift, Yshift, (int[]) fill, f);
	if((image instanceof float[]) && ((fill == null) || (fill instanceof float[]))) return translate(NX, NY, (float[]) image, Xshift, Yshift, (float[]) fill, f);
	// convert (double[]) to (float[]):
	if((image instanceof double[]) && ((fill == null) || (fill instanceof double[]))){
		float[] fImage = new float[((double[]) image).length];
		for(int pi = 0; pi < ((double[]) image).length; pi++) fImage[pi] = (float) ((double[]) image)[pi];
		float[] ffill = null;
		if(fill != null){
			ffill = new float[((double[]) fill).length];
			for(int pi = 0; pi < ((double[]) fill).length; pi++) ffill[pi] = (float) ((double[]) fill)[pi];
		}
		return translate(NX, NY, fImage, Xshift, Yshift, ffill, f);
	}
	throw new IllegalArgumentException("invalid data type " + image.getClass() + " for \"translate\"");
}
// 3D function translation
public static float[] translate(int NX, int NY, int NZ, float[] F, double Xshift, double Yshift, double Zshift, float[] fill, xPolyfit3Df f){
	// Same shift in 3D, using index x + y*NX + z*NX*NY; the fill default averages the six faces.
	float[] newF = new float[NX * NY * NZ];
	// check fill:
	if(fill == null){
		// define average boundary nodes value:			
		fill = new float[]{0F};
		// The counters named zi and yi run over whatever ranges their bounds give. The first two
		// loops cover the z = 0 and z = NZ-1 planes, the next two the y = 0 and y = NY-1 planes,
		// and the last two the x = 0 and x = NX-1 planes.
		for(int zi = 0; zi < NX; zi 	++) for(int yi = 0; yi < NY; yi	++) fill[0] += F[zi +	yi * NX];
		for(int zi = 0; zi < NX; zi	++) for(int yi = 0; yi < NY; yi	++) fill[0] += F[zi +	yi * NX + (NZ - 1) * NX * NY];
		for(int zi = 0; zi < NX; zi	++) for(int yi = 0; yi < NZ; yi	++) fill[0] += F[zi + 	yi * NX * NY];
		for(int zi = 0; zi < NX; zi	++) for(int yi = 0; yi < NZ; yi	++) fill[0] += F[zi + (NY - 1) * NX + yi * NX * NY];
		for(int zi = 0; zi < NY; zi	++) for(int yi = 0; yi < NZ; yi	++) fill[0] += F[zi * NX + yi * NX * NY];
		for(int zi = 0; zi < NY; zi	++) for(int yi = 0; yi < NZ; yi	++) fill[0] += F[(NX - 1) + zi * NX + yi * NX * NY];
		// The divisor equals the number of face samples added, e.g. 4 x 4 x 4 gives 32 + 32 + 32 =
		// 96.
		fill[0] /= (float) (2 * NX * NY + 2 * NX * NZ + 2 * NY * NZ);
	}
	// The fill is non-null at this point, so the unbounded branch runs only for an empty array.
	if((fill != null) && (fill.length > 0)){
		for(int	zi =	0; zi < NZ;	zi++){
			for(int yi =	0; yi < NY; yi++){
				for(int xi	=	0; xi < NX; xi++){
					// All three rounded source indices must lie in range for interpolation;
					// otherwise the fill value is stored.
					if((0 <= Math.round(xi - Xshift)) && (Math.round(xi - Xshift) < NX) && ((0 <= Math.round(yi - Yshift)) && (Math.round(yi - Yshift) < NY)) && ((0 <= Math.round(zi - Zshift)) && (Math.round(zi - Zshift) < NZ))){// in the computed NX, NY, NZ range
						newF[xi + yi * NX + zi * NX * NY] = f.funcVal(F, NX, NY, xi - Xshift, yi - Yshift, zi - Zshift);
					} else newF[xi + yi * NX + zi * NX * NY] = fill[0];// over the range - write the "fill"	value
				}
			}
		}
	} else{
		for(int zi = 0; zi < NZ; zi++){// compute all values in the used range
			for(int yi = 0; yi < NY; yi++){
				for(int xi = 0; xi < NX; xi++){
					newF[xi + yi * NX + zi * NX * NY] = f.funcVal(F, NX, NY, xi - Xshift, yi - Yshift, zi - Zshift);
				}
			}
		}
	}
	return newF;
}
// rotation funtions 
// 2D function rotation
public static int[] rotate(int NX, int NY, int[] pix, double deg, double Xc, double Yc, int[] fill, xPolyfit2Df F){
	// Int wrapper for rotation, built like the int translation: float copy, border-mean fill when
	// null, float rotation, then rounding.
	float[] pix2D = new float[NX * NY];
	for(int pi = 0; pi < NX * NY; pi++) pix2D[pi] = (float) pix[pi];// convert to call function "transform"
	// determine the fill:
	float[] fill2D = null;	
	if(fill == null){
		// define average boundary pixel value:			
		fill2D = new float[]{0F};
		for(int xi = 0; xi < NX; xi++) fill2D[0] += pix2D[xi];
		for(int xi = 0; xi < NX; xi++) fill2D[0] += pix2D[xi +(NY - 1) * NX];
		for(int yi = 0; yi < NY; yi++) fill2D[0] += pix2D[yi * NX];
		for(int yi = 0; yi < NY; yi++) fill2D[0] += pix2D[(NX - 1) + yi * NX];
		fill2D[0] /= (float) (2 * NX + 2 * NY);
	}
	else fill2D = new float[]{(float) fill[0]};
	// rotate:
	pix2D = rotate(NX, NY, pix2D, deg, Xc, Yc, fill2D, F);// operation is the same return to integer pixel array
	int[] newPix = new int[NX * NY];
	for(int pi = 0; pi < NX * NY; pi++) newPix[pi] = Math.round(pix2D[pi]);// convert to int array
	return newPix;
}
/**
 * RGB rotation: each colour plane is rotated separately with its own fill, and the results are
 * clamped to 0..255 and repacked.
 */
public static int[] rotateRGB(int NX, int NY, int[] pix, double deg, double Xc, double Yc, int[] fill, xPolyfit2Df F){
	// make R, G, B arrays:
	float[][] pix2D = new float[3][NX * NY];
	for(int pi = 0; pi < NX * NY; pi++){
		pix2D[0][pi] = (float) new Color(pix[pi]).getRed();
		pix2D[1][pi] = (float) new Color(pix[pi]).getGreen();
		pix2D[2][pi] = (float) new Color(pix[pi]).getBlue();
	}
	// determine the fill:
	int fillRed = 0, fillGreen = 0, fillBlue = 0;// local fill sets to transform separate r,g,b
	if(fill == null){
		//  Average red in the boundary area:
		for(int xi = 0; xi < NX; xi++) fillRed += new Color(pix[xi]).getRed() + new Color(pix[xi + (NY - 1) * NX]).getRed();
		for(int yi = 0; yi < NY; yi++) fillRed += new Color(pix[yi * NX]).getRed() + new Color(pix[(NX - 1) + yi * NX]).getRed();
		fillRed = (int) Math.round(fillRed / (2. * (NX + NY)) );
		// Average green in the boundary area:
		for(int xi = 0; xi < NX; xi++) fillGreen += new Color(pix[xi]).getGreen() + new Color(pix[xi + (NY - 1) * NX]).getGreen();
		for(int yi = 0; yi < NY; yi++) fillGreen += new Color(pix[yi * NX]).getGreen() + new Color(pix[(NX - 1) + yi * NX]).getGreen();
		fillGreen = (int) Math.round(fillGreen / (2. * (NX + NY)) );
		// Average blue in the boundary area:
		for(int xi = 0; xi < NX; xi++) fillBlue += new Color(pix[xi]).getBlue() + new Color(pix[xi + (NY - 1) * NX]).getBlue();
		for(int yi = 0; yi < NY; yi++) fillBlue += new Color(pix[yi * NX]).getBlue() + new Color(pix[(NX - 1) + yi * NX]).getBlue();
		fillBlue = (int) Math.round(fillBlue / (2. * (NX + NY)) );
	}
		// rotate R,G,B:
	float[] fillRGB = null;
	for(int ci = 0; ci < 3; ci++){
		if(fill == null){
			if(ci == 0) fillRGB = new float[]{(float) fillRed};
			else if(ci == 1) fillRGB = new float[]{(float) fillGreen};
			else if(ci == 2) fillRGB = new float[]{(float) fillBlue};
			pix2D[ci] = 	rotate(NX, NY, pix2D[ci], deg, Xc, Yc, fillRGB, F);
		} else{
			if(ci == 0) fillRGB = new float[]{(float) new Color(fill[0]).getRed()};
			else if(ci == 1) fillRGB = new float[]{(float) new Color(fill[0]).getGreen()};
			else if(ci == 2) fillRGB = new float[]{(float) new Color(fill[0]).getBlue()};
			pix2D[ci] = 	rotate(NX, NY, pix2D[ci], deg, Xc, Yc, fillRGB, F);
		}
	}
	// convert to integer pixels:
	int[] newPix = new int[NX * NY];
	for(int pi = 0; pi < NX * NY; pi++){
		int newRed = Math.round(pix2D[0][pi]);
		newRed =  newRed  > 0 ? newRed  : 0; newRed =  newRed  < 255 ? newRed  : 255;
		int newGreen = Math.round(pix2D[1][pi]);
		newGreen =  newGreen  > 0 ? newGreen  : 0; newGreen =  newGreen  < 255 ? newGreen  : 255;
		int newBlue = Math.round(pix2D[2][pi]);
		newBlue =  newBlue  > 0 ? newBlue  : 0; newBlue =  newBlue  < 255 ? newBlue  : 255;
		newPix[pi] = (new Color(newRed, newGreen, newBlue)).getRGB();
	}
	return newPix;
}
// using formulae[with Xc, Yc] Xold=(Xnew-Xc)*cos(deg) - (Ynew-Yc)*sin(deg) +Xc Yold=(Xnew-Xc)*sin(deg) + (Ynew-Yc)*cos(deg) +Yc
public static float[] rotate(int NX, int NY, float[] F, double deg, double Xc, double Yc, float[] fill, xPolyfit2Df f){// rotated anticlockwise X->Y
	// Inverse mapping around (Xc, Yc): for each output pixel, the offset from the rounded center
	// is rotated by deg radians to find the source position, and the unrounded center is added
	// back. Example with center (0, 0) and deg = PI/2: output (xi, yi) reads source (-yi, xi).
	float[] newF = new float[NX * NY];
	// check fill:
	if(fill == null){
		// define average boundary pixel value:			
		fill = new float[]{0F};
		for(int xi = 0; xi < NX; xi++) fill[0] += F[xi];
		for(int xi = 0; xi < NX; xi++) fill[0] += F[xi +(NY - 1) * NX];
		for(int yi = 0; yi < NY; yi++) fill[0] += F[yi * NX];
		for(int yi = 0; yi < NY; yi++) fill[0] += F[(NX - 1) + yi * NX];
		fill[0] /= (float) (2 * NX + 2 * NY);
	}
	// The fill is non-null here after the default, so the second branch is taken only for an empty
	// array.
	if((fill != null) && (fill.length > 0)){
		for(int yi = 0; yi < NY; yi++){
			for(int xi = 0; xi < NX; xi++){
					// The offset uses the rounded center but the unrounded center is added back.
					// For Xc = 10.5 the offset is taken from 11 and 10.5 is added, so the source
					// position moves by half a pixel.
					int deltaX = xi - (int) Math.round(Xc);
					int deltaY = yi - (int) Math.round(Yc);
					double xNew = deltaX * Math.cos(deg) - deltaY * Math.sin(deg) + Xc;
					double yNew = deltaX * Math.sin(deg) + deltaY * Math.cos(deg) + Yc;
					// Unlike the translation, this range test uses the unrounded source position,
					// so -0.3 already counts as outside.
					if((0 <= xNew) && (xNew < NX) && (0 <= yNew) && (yNew < NY)){// in the computed NX, NY range
						newF[xi + yi * NX] = f.funcVal(F, NX, xNew, yNew);
					} else newF[xi + yi * NX] = fill[0];// over the range - write the "fill" value
			}
		}
	} else{
		for(int yi = 0; yi < NY; yi++){// compute all values
			for(int xi = 0; xi < NX; xi++){
				int deltaX = xi - (int) Math.round(Xc);
				int deltaY = yi - (int) Math.round(Yc);
				double xNew = deltaX * Math.cos(deg) - deltaY * Math.sin(deg) + Xc;
				double yNew = deltaX * Math.sin(deg) + deltaY * Math.cos(deg) + Yc;
				newF[xi + yi * NX] = f.funcVal(F, NX, xNew, yNew);
			}
		}
	}
	return newF;
}
/**
 * Type dispatch identical to the translate dispatcher; other types end in
 * IllegalArgumentException.
 */
public static Object rotate(int NX, int NY, Object image, double deg, double Xc, double Yc, Object fill, xPolyfit2Df f){
	if((image instanceof int[]) && ((fill == null) || (fill instanceof int[]))) return rotate(NX, NY, (int[]) image, deg, Xc, Yc, (int[]) fill, f);
	if((image instanceof float[]) && ((fill == null) || (fill instanceof float[]))) return rotate(NX, NY, (float[]) image, deg, Xc, Yc, (float[]) fill, f);
	// convert (double[]) to (float[]):
	if((image instanceof double[]) && ((fill == null) || (fill instanceof double[]))){
		float[] fImage = new float[((double[]) image).length];
		for(int pi = 0; pi < ((double[]) image).length; pi++) fImage[pi] = (float) ((double[]) image)[pi];
		float[] ffill = null;
		if(fill != null){
			ffill = new float[((double[]) fill).length];
			for(int pi = 0; pi < ((double[]) fill).length; pi++) ffill[pi] = (float) ((double[]) fill)[pi];
		}
		return rotate(NX, NY, fImage, deg, Xc, Yc, ffill, f);
	}
	throw new IllegalArgumentException("invalid data type " + image.getClass() + " for \"rotate\"");
}

/**  class containing implementations of some function transformation
 *   algorithms.
 */
  // ----------------------------------------------------------------------
  // rotate

  /**  rotates a rectangular box of 3D data. The rotation is performed
   *   around the point given by the (rounded) shift values
   *   <code>xshift</code>, <code>yshift</code> and <code>zshift</code>.
   *  The data elements to be rotated are interpolated by the given
   *  interpolation function.
   *  @param xsize      size of the box in x-direction
   *  @param ysize      size of the box in y-direction
   *  @param zsize      size of the box in z-direction
   *  @param data       rectangular box of data elements, where use the
   *                    following indexing to access the data element:
   *                    <code>index = x + y * xsize + z * xsize * ysize</code>
   *  @param alpha      rotation angle around x-axis
   *  @param beta       rotation angle around y-axis
   *  @param gamma      rotation angle around z-axis
   *  @param xshift     x-coordinate of the rotation center
   *  @param yshift     y-coordinate of the rotation center
   *  @param zshift     z-coordinate of the rotation center
   *  @param fillvalue  a fill value for elements out -side the rectangular
   *                    box. The <code>fillvalue</code> may be a null
   *                    pointer, telling the interpolation algorithm to calculate
   *                    a hopefully meaningfull fill value from the data boundary
   *                    itself. An empty array means that no fill value is used.
   *  @param df         interpolation function
   */
  public static float[] rotate (int xsize, int ysize, int zsize, float data[], double alpha, double beta, double gamma, double xshift, double yshift, double zshift, float fillvalue[], xPolyfit3Df df) {

    // try to calculate fill value from data boundary,
    // if no fill value was given:
    if (fillvalue == null) {
      // A null fill becomes the mean of the six faces of the box, with the same face order and
      // divisor as the 3D translation.
      fillvalue = new float[]{0};
      for (int x = 0; x < xsize; x++)
         for (int y = 0; y < ysize; y++)
           fillvalue[0] = fillvalue[0] + data[x + y * xsize];
      for (int x = 0; x < xsize; x++)
         for (int y = 0; y < ysize; y++)
           fillvalue[0] = fillvalue[0] + data[x + y * xsize + (zsize - 1) * xsize * ysize];
      for (int x = 0; x < xsize; x++)
         for (int z = 0; z < zsize; z++)
           fillvalue[0] = fillvalue[0] + data[x + z * xsize * ysize];
      for (int x = 0; x < xsize; x++)
         for (int z = 0; z < zsize; z++)
           fillvalue[0] = fillvalue[0] + data[x + (ysize - 1) * xsize + z * xsize * ysize];
      for (int y = 0; y < ysize; y++)
         for (int z = 0; z < zsize; z++)
           fillvalue[0] = fillvalue[0] + data[y * xsize + z * xsize * ysize];
      for (int y = 0; y < ysize; y++)
         for (int z = 0; z < zsize; z++)
           fillvalue[0] = fillvalue[0] + data[xsize - 1 + y * xsize + z * xsize * ysize];
      fillvalue[0] = fillvalue[0] / (2 * xsize * ysize + 2 * xsize * zsize + 2 * ysize * zsize);
    }

    // rotate data:
    float result[] = new float[xsize * ysize * zsize];
    // Inside the loops, index advances in x-fastest order and so matches x + y*xsize +
    // z*xsize*ysize.
    if (fillvalue != null && fillvalue.length > 0) { // use fill values
      // x_old = x_new * cos gamma * cos beta + y_new * (-sin gamma * cos alpha + cos gamma * sin beta * sin alpha) + z_new * (sin gamma * sin alpha + cos gamma * sin beta cos alpha) + xshift
      // y_old = x_new * sin gamma * cos beta + y_new * (cos gamma * cos alpha + sin gamma * sin beta * sin alpha) + z_new * (-cos gamma * sin alpha + sin gamma * sin beta cos alpha) + yshift
      // z_old = - x_new * sin beta + y_new * cos beta * sin alpha + z_new * cos beta * cos alpha + zshift
      for (int z = 0, index = 0; z < zsize; z++)
         for (int y = 0; y < ysize; y++)
           for (int x = 0; x < xsize; x++, index++) {
             // Offsets from the rounded center are rotated by the combined matrix in the comments
             // above, with angles in radians. Example with alpha = beta = 0 and gamma = PI/2: xold
             // = -ycur + xshift, yold = xcur + yshift, zold = zcur + zshift, a pure rotation about
             // z.
             int xcur = x - (int)Math.round(xshift);
             int ycur = y - (int)Math.round(yshift);
             int zcur = z - (int)Math.round(zshift);
             double xold = xcur * Math.cos(gamma) * Math.cos(beta) +
                       ycur * (-Math.sin(gamma) * Math.cos(alpha) +
                         Math.cos(gamma) * Math.sin(beta) * Math.sin(alpha)) +
                       zcur * (Math.sin(gamma) * Math.sin(alpha) +
                          Math.cos(gamma) * Math.sin(beta) * Math.cos(alpha)) +
                       xshift;
             double yold = xcur * Math.sin(gamma) * Math.cos(beta) +
                       ycur * (Math.cos(gamma) * Math.cos(alpha) +
                         Math.sin(gamma) * Math.sin(beta) * Math.sin(alpha)) +
                       zcur * (-Math.cos(gamma) * Math.sin(alpha) +
                          Math.sin(gamma) * Math.sin(beta) * Math.cos(alpha)) +
                       yshift;
             double zold = - xcur * Math.sin(beta) +
                       ycur * Math.cos(beta) * Math.sin(alpha) +
                       zcur * Math.cos(beta) * Math.cos(alpha) +
                       zshift;
             // Source positions outside the box, tested unrounded, receive the fill value.
             if (0 <= xold && xold < xsize &&
                 0 <= yold && yold < ysize &&
                 0 <= zold && zold < zsize) {
               result[index] = df.funcVal(data, xsize, ysize, xold, yold, zold);
             }
             else {
               result[index] = fillvalue[0];
             }
           }
    }
    else { // don't use fill values
      // x_old = x_new * cos gamma * cos beta + y_new * (-sin gamma * cos alpha + cos gamma * sin beta * sin alpha) + z_new * (sin gamma * sin alpha + cos gamma * sin beta cos alpha) + xshift
      // y_old = x_new * sin gamma * cos beta + y_new * (cos gamma * cos alpha + sin gamma * sin beta * sin alpha) + z_new * (-cos gamma * sin alpha + sin gamma * sin beta cos alpha) + yshift
      // z_old = - x_new * sin beta + y_new * cos beta * sin alpha + z_new * cos beta * cos alpha + zshift
      for (int z = 0, index = 0; z < zsize; z++)
         for (int y = 0; y < ysize; y++)
           for (int x = 0; x < xsize; x++, index++) {
             // With an empty fill array, every voxel is interpolated whatever its source position.
             int xcur = x - (int)Math.round(xshift);
             int ycur = y - (int)Math.round(yshift);
             int zcur = z - (int)Math.round(zshift);
             result[index] = df.funcVal(
                     data, xsize, ysize,
                     xcur * Math.cos(gamma) * Math.cos(beta) +
                       ycur * (-Math.sin(gamma) * Math.cos(alpha) +
                         Math.cos(gamma) * Math.sin(beta) * Math.sin(alpha)) +
                       zcur * (Math.sin(gamma) * Math.sin(alpha) +
                          Math.cos(gamma) * Math.sin(beta) * Math.cos(alpha)) +
                     xshift,
                     xcur * Math.sin(gamma) * Math.cos(beta) +
                       ycur * (Math.cos(gamma) * Math.cos(alpha) +
                         Math.sin(gamma) * Math.sin(beta) * Math.sin(alpha)) +
                       zcur * (-Math.cos(gamma) * Math.sin(alpha) +
                          Math.sin(gamma) * Math.sin(beta) * Math.cos(alpha)) +
                     yshift,
                     - xcur * Math.sin(beta) +
                       ycur * Math.cos(beta) * Math.sin(alpha) +
                       zcur * Math.cos(beta) * Math.cos(alpha) +
                       zshift
               );
           }
    }
    return result;
  }


  // ----------------------------------------------------------------------
  // scale

  /**  scaling 2D <code>int[]</code> image data.
   *   The scaling is performed around the point given by the
   *   (rounded) shift values <code>xshift</code> and <code>yshift</code>.
   *   The data elements to be scaled are interpolated by the given
   *   interpolation function.
   *   @param xsize      size of the data matrix in x-direction 너비
   *   @param ysize      size of the data matrix in y-direction 높이
   *   @param data       the data elements to be scaled. Uses the
   *                     following indexing to access the data elements:
   *                     <code>index = x + y * xsize</code>
   *   @param xscale     scale factor in x-direction (1.0 = unchanged)
   *   @param yscale     scale factor in y-direction (1.0 = unchanged)
   *   @param fillvalue  a fill value for elements outside the data matrix.
   *                     The <code>fillvalue</code> may be a null pointer,
   *                     telling the interpolation algorithm to calculate
   *                     a hopefully meaningful fill value from the
   *                     data matrix itself.
   */
  public static int[] scale (int xsize, int ysize, int data[], double xscale, double yscale, double xshift, double yshift, int fillvalue[], xPolyfit2Df df) {
    // Int scaling: copies to float, derives a border-mean fill when none is given, scales with the
    // float overload and rounds each result.
    float datafloat[] = new float[xsize * ysize];
    for (int i = 0; i < xsize * ysize; i++) datafloat[i] = data[i];
    float result[];
    if (fillvalue == null) {
      float fillvaluefloat[] = new float[]{0};
      for (int x = 0; x < xsize; x++)
        fillvaluefloat[0] = fillvaluefloat[0] + datafloat[x];
      for (int x = 0; x < xsize; x++)
        fillvaluefloat[0] = fillvaluefloat[0] + datafloat[x + (ysize - 1) * xsize];
      for (int y = 0; y < ysize; y++)
        fillvaluefloat[0] = fillvaluefloat[0] + datafloat[y * xsize];
      for (int y = 0; y < ysize; y++)
        fillvaluefloat[0] = fillvaluefloat[0] + datafloat[xsize - 1 + y * xsize];
      // The divisor 2*xsize + 2*ysize matches the number of border samples added, with corners
      // counted twice.
      fillvaluefloat[0] = fillvaluefloat[0] / (2 * xsize + 2 * ysize);
      result = scale(xsize, ysize, datafloat, xscale, yscale, xshift, yshift, fillvaluefloat, df);
    }
    else result = scale(xsize, ysize, datafloat, xscale, yscale, xshift, yshift, new float[]{fillvalue[0]}, df);
    int resultint[] = new int[xsize * ysize];
    for (int i = 0; i < xsize * ysize; i++) resultint[i] = Math.round(result[i]);
    return resultint;
  }
  
  /**  scaling 2D <code>int[]</code> RGB image data, each color channel
   *   separately; the results are clamped to 0..255.
   *   @param xsize      size of the data matrix in x-direction 너비
   *   @param ysize      size of the data matrix in y-direction 높이
   *   @param data       the data elements to be scaled. Uses the
   *                     following indexing to access the data elements:
   *                     <code>index = x + y * xsize</code>
   *   @param xscale     scale factor in x-direction (1.0 = unchanged)
   *   @param yscale     scale factor in y-direction (1.0 = unchanged)
   *   @param fillvalue  a fill value for elements outside the data matrix.
   *                     The <code>fillvalue</code> may be a null pointer,
   *                     telling the interpolation algorithm to calculate
   *                     a hopefully meaningful fill value from the
   *                     data matrix itself.
   */
  public static int[] scaleRGB (int xsize, int ysize, int data[], double xscale, double yscale, double xshift, double yshift, int fillvalue[], xPolyfit2Df df) {
    // Splits each packed pixel into red, green and blue planes so they can be scaled separately.
    float datafloat[][] = new float[3][xsize * ysize];
    for (int i = 0; i < xsize * ysize; i++) {
    	datafloat[0][i] = new Color(data[i]).getRed();
    	datafloat[1][i] = new Color(data[i]).getGreen();
    	datafloat[2][i] = new Color(data[i]).getBlue();
    } 
    // sum_RGB ends up holding the rounded per-channel border means, not sums; it stays zero when a
    // fill is given.
    int sum_RGB[] = new int[3];
    if (fillvalue == null) {
    	int red = 0, green = 0, blue = 0;
        for (int x = 0; x < xsize; x++) {
            red = red + (new Color(data[x]).getRed() + new Color(data[x + (ysize - 1) * xsize]).getRed());
            green = green + (new Color(data[x]).getGreen() + new Color(data[x + (ysize - 1) * xsize]).getGreen());
            blue = blue + (new Color(data[x]).getBlue() + new Color(data[x + (ysize - 1) * xsize]).getBlue());
        }
          for (int y = 0; y < ysize; y++) {
          	red = red + (new Color(data[y * xsize]).getRed() + new Color(data[xsize - 1 + y * xsize]).getRed());
            green = green + (new Color(data[y * xsize]).getGreen() + new Color(data[xsize - 1 + y * xsize]).getGreen());
            blue = blue + (new Color(data[y * xsize]).getBlue() + new Color(data[xsize - 1 + y * xsize]).getBlue());
          }
          // Dividing by 2.0*(xsize + ysize) keeps the division in floating point before rounding,
          // e.g. 2800 / 14.0 = 200.
          red = (int)Math.round(red / (2.0*(xsize+ysize)));
          green = (int)Math.round(green / (2.0*(xsize+ysize)));
          blue = (int)Math.round(blue / (2.0*(xsize+ysize)));
        sum_RGB[0] = red;
        sum_RGB[1] = green;
        sum_RGB[2] = blue;
    }
    // Each channel is scaled with its own fill value: the border mean, or the matching component
    // of the packed fill colour.
    for (int i=0; i<3; i++) {
    	float fillvaluefloat[] = null;
    	if (fillvalue == null) {
    	  if(i==0) fillvaluefloat	= new float[]{sum_RGB[0]};
    	  else if(i==1) fillvaluefloat	= new float[]{sum_RGB[1]};
    	  else if(i==2) fillvaluefloat	= new float[]{sum_RGB[2]};
    	  datafloat[i] = scale(xsize, ysize, datafloat[i], xscale, yscale, xshift, yshift, fillvaluefloat, df);
    	}	
    	else {
    	  if(i==0) fillvaluefloat	= new float[]{new Color(fillvalue[0]).getRed()};
    	  else if(i==1) fillvaluefloat	= new float[]{new Color(fillvalue[0]).getGreen()};
    	  else if(i==2) fillvaluefloat	= new float[]{new Color(fillvalue[0]).getBlue()};
    	  datafloat[i] = scale(xsize, ysize, datafloat[i], xscale, yscale, xshift, yshift, fillvaluefloat, df);
      }	  
    }    
    int resultint[] = new int[xsize * ysize];
    for (int i = 0; i < xsize * ysize; i++){
    	int I0 = Math.round(datafloat[0][i]);
    	int I1 = Math.round(datafloat[1][i]);
		int I2 = Math.round(datafloat[2][i]);
		// Clamps each channel to 0..255 so the Color constructor accepts the values.
		int r = I0 > 0 ? I0 : 0;
		r = r < 255 ? r : 255;
		int g = I1 > 0 ? I1 : 0;
	    g = g < 255 ? g : 255;
	    int b = I2 > 0 ? I2 : 0;
	    b = b < 255 ? b : 255;
    	resultint[i] = new Color(r, g, b).getRGB();
    }    
    return resultint;
  }

  /**  scaling 2D <code>float[]</code> image data.
   *   The scaling is performed around the point given by the
   *   (rounded) shift values <code>xshift</code> and <code>yshift</code>.
   *   The data elements to be scaled are interpolated by the given
   *   interpolation function.
   *
   *   @param xsize      size of the data matrix in x-direction
   *   @param ysize      size of the data matrix in y-direction
   *   @param data       the data elements to be scaled. Uses the
   *                     following indexing to access the data elements:
   *                     <code>index = x + y * xsize</code>
   *   @param xscale     scale factor in x-direction (1.0 = unchanged)
   *   @param yscale     scale factor in y-direction (1.0 = unchanged)
   *   @param fillvalue  a fill value for elements outside the data matrix.
   *                     The <code>fillvalue</code> may be a null pointer,
   *                     telling the interpolation algorithm to calculate
   *                     a hopefully meaningful fill value from the
   *                     data matrix itself.
   */
  public static float[] scale (int xsize, int ysize, float data[], double xscale, double yscale, double xshift, double yshift, float fillvalue[], xPolyfit2Df df) {

    // calculate a fill value, in case none was given:
    if (fillvalue == null) {
      // A null fill becomes the border mean in a new local array; the caller's reference is
      // unchanged.
      fillvalue = new float[]{0};
      for (int x = 0; x < xsize; x++)
        fillvalue[0] = fillvalue[0] + data[x];
      for (int x = 0; x < xsize; x++)
        fillvalue[0] = fillvalue[0] + data[x + (ysize - 1) * xsize];
      for (int y = 0; y < ysize; y++)
        fillvalue[0] = fillvalue[0] + data[y * xsize];
      for (int y = 0; y < ysize; y++)
        fillvalue[0] = fillvalue[0] + data[xsize - 1 + y * xsize];
      fillvalue[0] = fillvalue[0] / (2 * xsize + 2 * ysize);
    }

    // scale data:
    float result[] = new float[xsize * ysize];
    // The fill is non-null after the default, so the unbounded branch serves only an empty fill
    // array.
    if (fillvalue != null && fillvalue.length > 0) {
      for (int y = 0; y < ysize; y++)
        for (int x = 0; x < xsize; x++) {
          // Inverse mapping: the source position is the offset from the rounded center divided by
          // the scale factor, plus the unrounded center. Example with xscale = 2 and xshift = 50:
          // output x = 60 reads source 10 / 2 + 50 = 55, so the image is enlarged about the
          // center.
          int xcur = x - (int)Math.round(xshift);
          int ycur = y - (int)Math.round(yshift);
          double xold = xcur / xscale + xshift;
          double yold = ycur / yscale + yshift;
          // Source positions outside the matrix, tested unrounded, receive the fill value.
          if (0 <= xold && xold < xsize &&
              0 <= yold && yold < ysize)
            result[x + y * xsize] = df.funcVal(data, xsize, xold, yold);
          else
            result[x + y * xsize] = fillvalue[0];
        }
    }
    else {
      // An empty fill array evaluates every output pixel with no range test.
      for (int y = 0; y < ysize; y++)
        for (int x = 0; x < xsize; x++) {
          result[x + y * xsize] =
            df.funcVal(
              data, xsize,
              (x - (int)Math.round(xshift)) / xscale + xshift,
              (y - (int)Math.round(yshift)) / yscale + yshift
            );
        }
    }
    return result;
  }


  /**  scaling any 2D image data. The following data types are allowed:
   *   <ul><li>int[]
   *       <li>float[]
   *       <li>double[]
   *   </ul>
   *   The scaling is performed around the point given by the
   *   (rounded) shift values <code>xshift</code> and <code>yshift</code>.
   *   The data elements to be scaled are interpolated by the given
   *   interpolation function.
   *
   *   @param xsize      size of the data matrix in x-direction
   *   @param ysize      size of the data matrix in y-direction
   *   @param data       the data elements to be scaled. Uses the
   *                     following indexing to access the data elements:
   *                     <code>index = x + y * xsize</code>
   *   @param xscale     scale factor in x-direction (1.0 = unchanged)
   *   @param yscale     scale factor in y-direction (1.0 = unchanged)
   *   @param fillvalue  a fill value for elements outside the data matrix.
   *                     The <code>fillvalue</code> may be a null pointer,
   *                     telling the interpolation algorithm to calculate
   *                     a hopefully meaningful fill value from the
   *                     data matrix itself.
   */
  public static Object scale (int xsize, int ysize, Object data, double xscale, double yscale, double xshift, double yshift, Object fillvalue, xPolyfit2Df df) {
    // Dispatches on the runtime type: the fill must be null or the same array type, and double[]
    // is narrowed to float[].
    if ((data instanceof int[]) &&
        (fillvalue == null || fillvalue instanceof int[])) {
      return scale(
        xsize, ysize, (int[])data, xscale, yscale, xshift, yshift,
        (int[])fillvalue, df
      );
    }
    if ((data instanceof float[]) &&
        (fillvalue == null || fillvalue instanceof float[])) {
      return scale(
        xsize, ysize, (float[])data, xscale, yscale, xshift, yshift,
        (float[])fillvalue, df
      );
    }
    if ((data instanceof double[]) &&
        (fillvalue == null || fillvalue instanceof double[])) {
      float datafloat[] = new float[((double[])data).length];
      for (int i = 0; i < ((double[])data).length; i++)
         datafloat[i] = (float)(((double[])data)[i]);
      float fillvaluefloat[] = null;
      if (fillvalue != null) {
        fillvaluefloat = new float[((double[])fillvalue).length];
        for (int i = 0; i < ((double[])fillvalue).length; i++)
           fillvaluefloat[i] = (float)(((double[])fillvalue)[i]);
      }
      return scale(
        xsize, ysize, datafloat, xscale, yscale, xshift, yshift, fillvaluefloat, df
      );
    }
    throw new IllegalArgumentException(
      "invalid data type " + data.getClass() + " for \"scale\""
    );
  }

  /**  scaling 3D <code>float[]</code> image data.
   *   The scaling is performed around the point given by the
   *   (rounded) shift values <code>xshift</code>, <code>yshift</code>
   *   and <code>zshift</code>.
   *   The data elements to be scaled are interpolated by the given
   *   interpolation function.
   *
   *   @param xsize      size of the data matrix in x-direction
   *   @param ysize      size of the data matrix in y-direction
   *   @param zsize      size of the data matrix in z-direction
   *   @param data       the data elements to be scaled. Uses the
   *                     following indexing to access the data elements:
   *                     <code>index = x + y * xsize + z * xsize * ysize</code>
   *   @param xscale     scale factor in x-direction (1.0 = unchanged)
   *   @param yscale     scale factor in y-direction (1.0 = unchanged)
   *   @param zscale     scale factor in z-direction (1.0 = unchanged)
   *   @param fillvalue  a fill value for elements outside the data matrix.
   *                     The <code>fillvalue</code> may be a null pointer,
   *                     telling the interpolation algorithm to calculate
   *                     a hopefully meaningful fill value from the
   *                     data matrix itself.
   */
  public static float[] scale (int xsize, int ysize, int zsize, float data[], double xscale, double yscale, double zscale, double xshift, double yshift, double zshift, float fillvalue[], xPolyfit3Df df) {

    // try to calculate fill value from data boundary,
    // if no fill value was given:
    if (fillvalue == null) {
      // Six-face mean fill, built as in the 3D rotation.
      fillvalue = new float[]{0};
      for (int x = 0; x < xsize; x++)
         for (int y = 0; y < ysize; y++)
           fillvalue[0] = fillvalue[0] + data[x + y * xsize];
      for (int x = 0; x < xsize; x++)
         for (int y = 0; y < ysize; y++)
           fillvalue[0] = fillvalue[0] + data[x + y * xsize + (zsize - 1) * xsize * ysize];
      for (int x = 0; x < xsize; x++)
         for (int z = 0; z < zsize; z++)
           fillvalue[0] = fillvalue[0] + data[x + z * xsize * ysize];
      for (int x = 0; x < xsize; x++)
         for (int z = 0; z < zsize; z++)
           fillvalue[0] = fillvalue[0] + data[x + (ysize - 1) * xsize + z * xsize * ysize];
      for (int y = 0; y < ysize; y++)
         for (int z = 0; z < zsize; z++)
           fillvalue[0] = fillvalue[0] + data[y * xsize + z * xsize * ysize];
      for (int y = 0; y < ysize; y++)
         for (int z = 0; z < zsize; z++)
           fillvalue[0] = fillvalue[0] + data[xsize - 1 + y * xsize + z * xsize * ysize];
      fillvalue[0] = fillvalue[0] / (2 * xsize * ysize + 2 * xsize * zsize + 2 * ysize * zsize);
    }

    // scale data:
    float result[] = new float[xsize * ysize * zsize];
    // A non-empty fill selects the bounded loop; an empty array selects the unbounded one.
    if (fillvalue != null && fillvalue.length > 0) { // use fill values
      for (int z = 0, index = 0; z < zsize; z++)
         for (int y = 0; y < ysize; y++)
           for (int x = 0; x < xsize; x++, index++) {
             // Same inverse scaling as the 2D version, applied independently on each axis.
             int xcur = x - (int)Math.round(xshift);
             int ycur = y - (int)Math.round(yshift);
             int zcur = z - (int)Math.round(zshift);
             double xold = xcur / xscale + xshift;
             double yold = ycur / yscale + yshift;
             double zold = zcur / zscale + zshift;
             if (0 <= xold && xold < xsize &&
                 0 <= yold && yold < ysize &&
                 0 <= zold && zold < zsize) {
               result[index] = df.funcVal(data, xsize, ysize, xold, yold, zold);
             }
             else {
               result[index] = fillvalue[0];
             }
           }
    }
    else { // don't use fill values
      for (int z = 0, index = 0; z < zsize; z++)
         for (int y = 0; y < ysize; y++)
           for (int x = 0; x < xsize; x++, index++) {
             result[index] =
               df.funcVal(
                 data, xsize, ysize,
                 (x - (int)Math.round(xshift)) / xscale + xshift,
                 (y - (int)Math.round(yshift)) / yscale + yshift,
                 (z - (int)Math.round(zshift)) / zscale + zshift
               );
           }
    }
    return result;
  }
  

  // ----------------------------------------------------------------------
  // matrix multiply

  /**  transforms 2D <code>int[]</code> data with the given matrix
   *   (affine transform).
   *   @param xsize      너비
   *   @param ysize      높이
   *   @param data       the data elements to be transformed. Uses the
   *                     following indexing to access the data elements:
   *                     <code>index = x + y * xsize</code>
   *   @param matrix     transformation matrix
   *   @param fillvalue  a fill value for elements outside the data matrix.
   *                     The <code>fillvalue</code> may be a null pointer,
   *                     telling the interpolation algorithm to calculate
   *                     a hopefully meaningful fill value from the
   *                     data matrix itself.
   */
  public static int[] matmul(int xsize, int ysize, int data[], xMatrix matrix, double xshift, double yshift, int fillvalue[], xPolyfit2Df df) {
	  // Int matrix transform: float copy, border-mean fill when none is given, float matmul, then
	  // rounding.
	  float datafloat[] = new float[xsize * ysize];
	  for (int i = 0; i < xsize * ysize; i++) datafloat[i] = data[i];
	  float result[];
	  
	  if (fillvalue == null) {
	      float fillvaluefloat[] = new float[]{0};
	      for (int x = 0; x < xsize; x++)
	        fillvaluefloat[0] = fillvaluefloat[0] + datafloat[x];
	      for (int x = 0; x < xsize; x++)
	        fillvaluefloat[0] = fillvaluefloat[0] + datafloat[x + (ysize - 1) * xsize];
	      for (int y = 0; y < ysize; y++)
	        fillvaluefloat[0] = fillvaluefloat[0] + datafloat[y * xsize];
	      for (int y = 0; y < ysize; y++)
	        fillvaluefloat[0] = fillvaluefloat[0] + datafloat[xsize - 1 + y * xsize];
	      fillvaluefloat[0] = fillvaluefloat[0] / (2 * xsize + 2 * ysize);
	      result = matmul(xsize, ysize, datafloat, matrix,  xshift,  yshift, fillvaluefloat, df);
	  }
	  else result = matmul(xsize, ysize, datafloat, matrix,  xshift,  yshift, new float[]{fillvalue[0]}, df);
	  
	  int resultint[] = new int[xsize * ysize];
	  for (int i = 0; i < xsize * ysize; i++) resultint[i] = Math.round(result[i]);
	  return resultint;
	  }
  
  /**  transforms 2D <code>int[]</code> RGB data with the given matrix,
   *   each color channel separately; the results are clamped to 0..255.
   *   @param xsize      너비
   *   @param ysize      높이
   *   @param data       the data elements to be transformed. Uses the
   *                     following indexing to access the data elements:
   *                     <code>index = x + y * xsize</code>
   *   @param matrix     transformation matrix
   *   @param fillvalue  a fill value for elements outside the data matrix.
   *                     The <code>fillvalue</code> may be a null pointer,
   *                     telling the interpolation algorithm to calculate
   *                     a hopefully meaningful fill value from the
   *                     data matrix itself.
   */
  public static int[] matmulRGB (int xsize, int ysize, int data[], xMatrix matrix, double xshift, double yshift, int fillvalue[], xPolyfit2Df df) {
	  // RGB matrix transform: one float plane per channel and a per-channel fill; the results are
	  // clamped and repacked.
	  float datafloat[][] = new float[3][xsize * ysize];
	  for (int i = 0; i < xsize * ysize; i++) {
	  	datafloat[0][i] = new Color(data[i]).getRed();
	  	datafloat[1][i] = new Color(data[i]).getGreen();
	  	datafloat[2][i] = new Color(data[i]).getBlue();
	  } 
	  int sum_RGB[] = new int[3];
	  if (fillvalue == null) {
	  	int red = 0, green = 0, blue = 0;
	      for (int x = 0; x < xsize; x++) {
	          red = red + (new Color(data[x]).getRed() + new Color(data[x + (ysize - 1) * xsize]).getRed());
	          green = green + (new Color(data[x]).getGreen() + new Color(data[x + (ysize - 1) * xsize]).getGreen());
	          blue = blue + (new Color(data[x]).getBlue() + new Color(data[x + (ysize - 1) * xsize]).getBlue());
	      }
	        for (int y = 0; y < ysize; y++) {
	        	red = red + (new Color(data[y * xsize]).getRed() + new Color(data[xsize - 1 + y * xsize]).getRed());
	          green = green + (new Color(data[y * xsize]).getGreen() + new Color(data[xsize - 1 + y * xsize]).getGreen());
	          blue = blue + (new Color(data[y * xsize]).getBlue() + new Color(data[xsize - 1 + y * xsize]).getBlue());
	        }
	        red = (int)Math.round(red / (2.0*(xsize+ysize)));
	        green = (int)Math.round(green / (2.0*(xsize+ysize)));
	        blue = (int)Math.round(blue / (2.0*(xsize+ysize)));
	      sum_RGB[0] = red;
	      sum_RGB[1] = green;
	      sum_RGB[2] = blue;
	  }
	  for (int i=0; i<3; i++) {
	  	float fillvaluefloat[] = null;
	  	if (fillvalue == null) {
	  	  if(i==0) fillvaluefloat	= new float[]{sum_RGB[0]};
	  	  else if(i==1) fillvaluefloat	= new float[]{sum_RGB[1]};
	  	  else if(i==2) fillvaluefloat	= new float[]{sum_RGB[2]};
	  	  datafloat[i] = matmul(xsize, ysize, datafloat[i], matrix, xshift, yshift, fillvaluefloat, df);
	  	}	
	  	else {
	  	  if(i==0) fillvaluefloat	= new float[]{new Color(fillvalue[0]).getRed()};
	  	  else if(i==1) fillvaluefloat	= new float[]{new Color(fillvalue[0]).getGreen()};
	  	  else if(i==2) fillvaluefloat	= new float[]{new Color(fillvalue[0]).getBlue()};
	  	  datafloat[i] = matmul(xsize, ysize, datafloat[i], matrix, xshift, yshift, fillvaluefloat, df);
	    }	  
	  }    
	  int resultint[] = new int[xsize * ysize];
	  for (int i = 0; i < xsize * ysize; i++){
	  	int I0 = Math.round(datafloat[0][i]);
	  	int I1 = Math.round(datafloat[1][i]);
			int I2 = Math.round(datafloat[2][i]);
			int r = I0 > 0 ? I0 : 0;
			r = r < 255 ? r : 255;
			int g = I1 > 0 ? I1 : 0;
		    g = g < 255 ? g : 255;
		    int b = I2 > 0 ? I2 : 0;
		    b = b < 255 ? b : 255;
	  	resultint[i] = new Color(r, g, b).getRGB();
	  }    
	  return resultint;
	  }

/**
* public class xTransformFuncF
*
* class to apply some geometric transformation/rearangement to data<br>
* (Image or similar) in 1D, 2D or 3D.<br>
* The transformation functions can use a fill value<br>
* for positions outside of the data.<p>
*
*/
/**
* matmul multiply the image data with the xmatrix<br>
* the matrix fulfills: X' = M * X<br>
* where X and X' are vectors containing the cartesian coordinates<p>
* @param width width of input data
* @param height height of input data
* @param data input array holding the data
* @param matrix transformation matrix (2x2 or 3x3)
* @param fill fill value, if null the mean of the border values is used
* @return array holding the transformed data;
* the output array has the size: width * height
*/


  public static float [] matmul(
    int		width,
    int		height,
    float []	data, 
    xMatrix	matrix, 
    double	dx, 
    double	dy, 
    float []	fill,
    xPolyfit2Df funcx
  ) {

    // default fill value: mean of the border values
    if (fill == null) {
      // A null fill becomes the border mean, with corners counted twice and divisor 2*width +
      // 2*height.
      fill = new float [1];
      fill[0] = 0.0F;
      for(int x=0; x<width; x++) fill[0]  += data[x];
      for(int x=0; x<width; x++) fill[0]  += data[x + (height-1)*width];
      for(int y=0; y<height; y++) fill[0] += data[y*width];
      for(int y=0; y<height; y++) fill[0] += data[width-1 + y*width];
      fill[0] = fill[0] / (2*width + 2*height);
    }
        
    float [] result = new float[width*height];
	  	
    // The fill is non-null after the default, so the else branch is reached only for an empty fill
    // array.
    if (fill != null && fill.length > 0) {
       // The matrix maps output offsets to source positions. A 2x2 matrix is applied as the linear
       // part: xs = xt*get(0,0) + yt*get(1,0) + dx and ys = xt*get(0,1) + yt*get(1,1) + dy.
       // Example with the identity matrix and dx = 10: output x = 5 gives xt = -5 and xs = 5, so
       // the image is unchanged.
       if ((matrix.getnh() == 2) && (matrix.getnv() == 2)) {
         for (int y=0; y<height; y++) {
           for (int x=0; x<width; x++) {
             // dx and dy are rounded for the offset but added back unrounded, as in the rotation.
             int xt = x - (int) Math.round(dx);
             int yt = y - (int) Math.round(dy);
             double xs = (double)xt * matrix.get(0, 0) + 
                         (double)yt * matrix.get(1, 0) + dx;
             double ys = (double)xt * matrix.get(0, 1) + 
                         (double)yt * matrix.get(1, 1) + dy;
             if ((0.0 <= xs) && (xs<(double)width) && 
                 (0.0 <= ys) && (ys<(double)height)) {
               result[x+y*width] = funcx.funcVal(data,width,xs,ys);
             }
             else result[x+y*width] = fill[0];
           }
         }
       } else {
          // Apart from 2x2, only 3x3 is accepted; its entries get(2,0) and get(2,1) add a
          // translation to xs and ys. Any other size throws IllegalArgumentException before any
          // pixel is written.
          if ((matrix.getnh() != 3) || (matrix.getnv() != 3)) {
             throw new IllegalArgumentException(
                          "mul: illegal matrix size " + 
                          matrix.getnh() + ", " +
                          matrix.getnv()
                        );
          } 
          for (int y=0; y<height; y++) {
            for (int x=0; x<width; x++) {
              int xt = x - (int) Math.round(dx);
              int yt = y - (int) Math.round(dy);
              double xs =  (double)xt * matrix.get(0, 0) + 
                           (double)yt * matrix.get(1, 0) + 
                                       matrix.get(2, 0) + dx;
              double ys =  (double)xt * matrix.get(0, 1) + 
                           (double)yt * matrix.get(1, 1) + 
                                       matrix.get(2, 1) + dy;
              if ((0.0 <= xs) && (xs<(double)width) && 
                  (0.0 <= ys) && (ys<(double)height)) {
                result[x+y*width] = funcx.funcVal(data, width, xs, ys);
	      }
	      else result[x+y*width] = fill[0];
	    }
	  }
       }
     }
     else {
     // With an empty fill array, the same mappings are evaluated for every pixel with no range
     // test.
     if ((matrix.getnh() == 2) && (matrix.getnv() == 2)) {
       for (int y=0; y<height; y++) {
         for (int x=0; x<width; x++) {
           int xt = x - (int) Math.round(dx);
           int yt = y - (int) Math.round(dy);
           double xs = (double)xt * matrix.get(0, 0) + 
                       (double)yt * matrix.get(1, 0) + dx;
           double ys = (double)xt * matrix.get(0, 1) + 
                       (double)yt * matrix.get(1, 1) + dy;
           result[x+y*width] = funcx.funcVal(data, width, xs, ys);
         }
       }
     } else {
            if ((matrix.getnh() != 3) || (matrix.getnv() != 3)) {
               throw new IllegalArgumentException(
                  "mul: illegal matrix size " + 
                   matrix.getnh() + ", " +
                   matrix.getnv());
            }
            for (int y=0; y<height; y++) {
              for (int x=0; x<width; x++) {
                int xt = x - (int) Math.round(dx);
                int yt = y - (int) Math.round(dy);
                double xs = (double)xt * matrix.get(0, 0) + 
                            (double)yt * matrix.get(1, 0) +
                            matrix.get(2, 0) + dx;
                double ys = (double)xt * matrix.get(0, 1) + 
                            (double)yt * matrix.get(1, 1) + 
                            matrix.get(2, 1) + dy;
                result[x+y*width] = funcx.funcVal(data, width, xs, ys);
              }
            }
     }

     }

    return(result);
  }


	
  /**
   * Dispatches by runtime type as in the other Object overloads; the parameter muir is the
   * transformation matrix.
   */
  public static Object matmul(
    int width, 
    int height, 
    Object source,
    xMatrix muir, 
    double dx, 
    double dy, 
    Object fill,
    xPolyfit2Df funcx
  ) {

    Object result = null;

    if ((source instanceof int []) && 
        ((fill == null) || (fill instanceof int []))) 
		result = matmul(width, 
                                height, 
                                (int []) source, 
				muir, 
				dx, 
				dy, 
				(int []) fill,
			    	funcx
                             );
    else if ((source instanceof float []) && 
             ((fill == null) || (fill instanceof float []))) 
		result = matmul(width, 
                                height, 
                                (float []) source, 
				muir, 
				dx, 
				dy, 
				(float []) fill,
			    	funcx
                             );
    else if ((source instanceof double []) && 
             ((fill == null) || (fill instanceof double []))) {
		
      float [] sf = new float[((double []) source).length];
      for(int x=0; x<((double []) source).length; x++)
        sf[x] = (float) ((double []) source)[x];	
      float [] seff = null;
      if (fill != null) {
        seff = new float[((double []) fill).length];
        for(int x=0; x<((double []) fill).length; x++)
          seff[x] = (float) ((double []) fill)[x];
      }	

      result = matmul(width, 
                                height, 
                                sf, 
				muir, 
				dx, 
				dy, 
				seff,
			    	funcx
                       	      );
    } else {
        throw new IllegalArgumentException(
                                       "invalid data type " + 
                                        source.getClass() +
                                       " for \"matmul\""
                                      );
    }

    return(result);
  }


  /**
   * 3D matrix transform: a 3x3 matrix is the linear part, a 4x4 matrix adds the entries get(3,0),
   * get(3,1) and get(3,2) as translation, and any other size throws IllegalArgumentException.
   */
  public static float [] matmul(
    int			 width,
    int			 height,
    int			 depth,
    float []		 input, 
    xMatrix		 matrix,
    double		 dx, 
    double		 dy, 
    double		 dz, 
    float []	 	 fill, 
    xPolyfit3Df	 funcx
  ) {
      
    // default fill value: mean of the values on the six faces
      if (fill == null) {
    // A null fill becomes the mean over the six faces of the volume.
    fill = new float [1];
    fill[0] = 0.0F;
    for(int x=0; x<width; x++)
      for(int y=0; y<height; y++)
        fill[0] += input[x+y*width];
    for(int x=0; x<width; x++)
      for(int y=0; y<height; y++)
        fill[0] += input[x+y*width + ((depth-1)*width*height)];
    for(int x=0; x<width; x++)
      for(int z=0; z<depth; z++)
        fill[0] += input[x+z*width*height];
    for(int x=0; x<width; x++)
      for(int z=0; z<depth; z++)
        fill[0] += input[x+(height-1)*width+z*width*height];
    for(int y=0; y<height; y++)
      for(int z=0; z<depth; z++)
        fill[0] += input[y*width+z*width*height];
    for(int y=0; y<height; y++)
      for(int z=0; z<depth; z++)
        fill[0] += input[width-1+y*width+z*width*height];
    fill[0] = fill[0] / (2*width*height + 2*width*depth + 2*height*depth);
    }


    float [] result = new float[width*height*depth];
	// Running output index; the z, y, x loop order makes it equal x + y*width + z*width*height.
	int i = 0;
    if (fill != null && fill.length > 0) {
       // With the identity 3x3 matrix, each output voxel reads the same source voxel whenever dx,
       // dy and dz are whole numbers, since xs = x - round(dx) + dx = x.
       if ( (matrix.getnh() == 3) && (matrix.getnv()) == 3) {
		 for (int z=0; z<depth; z++) {
			for (int y=0; y<height; y++) {
		      for (int x=0; x<width; x++) {
				int xt = x - (int) Math.round(dx);
			    int yt = y - (int) Math.round(dy);
				int zt = z - (int) Math.round(dz);
				double xs = (double)xt * matrix.get(0,0)
						  + (double)yt * matrix.get(1,0)
						  + (double)zt * matrix.get(2,0) + dx;
				double ys = (double)xt * matrix.get(0,1)
						  + (double)yt * matrix.get(1,1)
						  + (double)zt * matrix.get(2,1) + dy;
				double zs = (double)xt * matrix.get(0,2)
						  + (double)yt * matrix.get(1,2)
						  + (double)zt * matrix.get(2,2) + dz;
			      if ((0.0<=xs)&&(xs<(double)width)&&
				      (0.0<=ys)&&(ys<(double)height)&&
				      (0.0<=zs)&&(zs<(double)depth)) {
					result[i] = funcx.funcVal(input,width,height,xs,ys,zs);
	      		  }
	      		  else result[i] = fill[0];
		 		i++;
	    	  }
	  		}
	 	  }
        } else {
            if ((matrix.getnh() != 4) || (matrix.getnv() != 4)) {
        		throw new IllegalArgumentException(
                "mul: illegal matrix size " + matrix.getnh() + ", " +
                matrix.getnv()
                	);
            } 
	     	for (int z=0; z<depth; z++) {
				for (int y=0; y<height; y++) {
		  			for (int x=0; x<width; x++) {
		      			int xt = x - (int) Math.round(dx);
		      			int yt = y - (int) Math.round(dy);
		      			int zt = z - (int) Math.round(dz);
			 			double xs = (double)xt * matrix.get(0,0) 
								  + (double)yt * matrix.get(1,0) 
								  + (double)zt * matrix.get(2,0) + dx
								  + matrix.get(3,0);
			 			double ys = (double)xt * matrix.get(0,1) 
			        			  + (double)yt * matrix.get(1,1)  	    
								  + (double)zt * matrix.get(2,1) + dy
							      + matrix.get(3,1);
						double zs = (double)xt * matrix.get(0,2) 
							      + (double)yt * matrix.get(1,2)
							      + (double)zt * matrix.get(2,2) + dz
							      + matrix.get(3,2);
			      		if ((0.0<=xs) && (xs<(double)width) &&
				  			(0.0<=ys) && (ys<(double)height) &&
				  			(0.0<=zs) && (zs<(double)depth)) {
						  result[i] = funcx.funcVal(input,width,height,xs,ys,zs);
			      		}
			      		else result[i] = fill[0];
			      		i++;
			    	}
		   		}
	         }
        }
    }
    else {
     	 if ((matrix.getnh() == 3) && (matrix.getnv() == 3)) {
			 for (int z=0; z<depth; z++) {
				for (int y=0; y<height; y++) {
		  			for (int x=0; x<width; x++) {
		      			int xt = x - (int) Math.round(dx);
		      			int yt = y - (int) Math.round(dy);
		      			int zt = z - (int) Math.round(dz);
			 			double xs = (double)xt * matrix.get(0,0) 
								  + (double)yt * matrix.get(1,0)
							      + (double)zt * matrix.get(2,0) + dx;           
			 			double ys = (double)xt * matrix.get(0,1) 
								  + (double)yt * matrix.get(1,1)  
							      + (double)zt * matrix.get(2,1) + dy;
						double zs = (double)xt * matrix.get(0,2) 
								  + (double)yt * matrix.get(1,2) 
							      + (double)zt * matrix.get(2,2) + dz;
						result[i] = funcx.funcVal(input,width,height,xs,ys,zs);
	    					i++;
	        		}
				}
			}
		 } else {
            if ((matrix.getnh() != 4) || (matrix.getnv()) != 4) {
			   throw new IllegalArgumentException(
              		  "mul: illegal matrix size " + matrix.getnh() + ", " +
               		  matrix.getnv());
            }
		 	for (int z=0; z<depth; z++) {
			   for (int y=0; y<height; y++) {
		 		 for (int x=0; x<width; x++) {
		       		int xt = x - (int) Math.round(dx);
		       		int yt = y - (int) Math.round(dy);
		       		int zt = z - (int) Math.round(dz);
			   		double xs = (double)xt * matrix.get(0,0) 
							    + (double)yt * matrix.get(1,0) 
								+ (double)zt * matrix.get(2,0) 
								+ dx + matrix.get(3,0);
		       		double ys = (double)xt * matrix.get(0,1) 
								+ (double)yt * matrix.get(1,1) 
								+ (double)zt * matrix.get(2,1) 
							       	+ dy + matrix.get(3,1);
		       		double zs = (double)xt * matrix.get(0,2) 
									+ (double)yt * matrix.get(1,2) 
								    + (double)zt * matrix.get(2,2) 
									+ dz + matrix.get(3,2);
					result[i] = funcx.funcVal(input,width,height,xs,ys,zs);
					i++;
		 		}
			}
		 }
	  }
    }
	  return (result);
   }
   

  /**
   * Int resampling: copies to float, resamples to rw x rh with the float overload and rounds. The
   * input must hold w*h values; the output holds rw*rh.
   */
  public static int[] resample(int w, int h, int []source,
    				      int rw, int rh, xPolyfit2Df  funcx) 
  {	

    float [] result = new float[w*h];

    for(int x=0; x<(w*h); x++)
      result[x]=(float)source[x];

    result = resample(w, h, result, rw, rh, funcx);

    int res[] = new int[rw*rh];

    for(int x=0; x<rw*rh; x++)
      res[x] = Math.round(result[x]);

    return(res);

  }

  /**
   * RGB resampling: each channel is resampled separately, then clamped to 0..255 and repacked.
   */
  public static int[] resampleRGB(int w, int h, int []source,
				 int rw, int rh, xPolyfit2Df  funcx) 
  {			 
	float result[][] = new float[3][w*h];

	for(int x=0; x<w*h; x++) {
      result[0][x]=(float)((new Color(source[x])).getRed());
      result[1][x]=(float)((new Color(source[x])).getGreen());
      result[2][x]=(float)((new Color(source[x])).getBlue());
	}
	
    for(int i=0; i<3; i++)
	{
      result[i] = resample(w, h, result[i], rw, rh, funcx);
	}

    int res[] = new int[rw*rh];

    for(int x=0; x<rw*rh; x++) {
      int r = Math.round(result[0][x]);
      int g = Math.round(result[1][x]);
      int b = Math.round(result[2][x]);
	  if (r <= 0) r = 0; if (r >= 255) r = 255;
	  if (g <= 0) g = 0; if (g >= 255) g = 255;
	  if (b <= 0) b = 0; if (b >= 255) b = 255;
      res[x] = (new Color(r,g,b)).getRGB();
    }
    return(res);
  }

  /**
   * Resamples a 1D sequence to rs samples: output x reads the fitted value at x*ps/rs, e.g.
   * resampling 100 values to 50 samples reads positions 0, 2, 4 and so on. Null or single-element
   * input throws.
   */
  public static float [] resample(
    float[]	     pt, 
    int 	     rs, 
    xPolyfit1Df  funcx
  ) {

    if (pt == null) throw new IllegalArgumentException("data is null");

    if (pt.length < 2) 
      throw new IllegalArgumentException(
	    "input vector dimension must be greater than 1");

    int ps = pt.length;
    float[] rt = new float[rs] ; //1d resampled array

    for(int x=0; x<rs; x++)
      rt[x] = funcx.funcVal(pt,(double)x*ps/(double)(rs)); 
	
    return(rt);

  }


  
  /**
   * Resamples a 2D image to rw x rh by evaluating the fitted surface at (x*w/rw, y*h/rh). There is
   * no fill, since every position lies in [0, w) x [0, h). Example with w = 512 and rw = 256:
   * output x = 3 reads source x = 6.0.
   */
  public static float [] resample(
    int      w,
    int      h,
    float []  pt, 
    int       rw, 
    int       rh, 
    xPolyfit2Df funcx
  ) {

    if (pt == null) throw new IllegalArgumentException("data is null");

    if (pt.length < 2) 
      throw new IllegalArgumentException(
             "input vector dimension must be greater than 1");

    float [] result = new float[rw*rh];

    for(int y=0; y<rh; y++) {
      double ys = (double)y * (double)h / ((double)rh); 

      for(int x=0; x<rw; x++) {
        double xs = (double)x * (double)w / ((double)rw); 
        float z1 = funcx.funcVal(pt, w, xs, ys);
        result[x + y*rw] = z1;
      }
    }

    return(result);

  }
  
  
/**
 * Dispatches on the source type for 2D resampling; double[] is narrowed to float[], and other
 * types throw.
 */
public static Object resample(int w, int h, Object source, int rw, int rh, xPolyfit2Df funcx) 
{
Object result = null;
if (source instanceof int [])
 	{result = resample(w,h,(int []) source,rw,rh,funcx);}
else if (source instanceof float [])
 	{result = resample(w,h,(float []) source,rw,rh,funcx);}
else if (source instanceof double [])
 	{float [] sf = new float[((double []) source).length];
     for(int x=0; x<((double []) source).length; x++)
       sf[x] = (float) ((double []) source)[x];
     result = resample(w,h,sf,rw,rh,funcx);
  }
else
	{throw new IllegalArgumentException(
     	"invalid data type " + source.getClass() + " for \"rotate\"");}

return(result);

}



  /**
   * 3D resampling with the same proportional mapping on all three axes; the output index is x +
   * y*rw + z*rw*rh.
   */
  public static float [] resample(
    int			 pw,
    int			 ph,
    int			 pd,
    float [] 		 pt, 
    int                  rw,
    int                  rh,
    int                  rd, 
    xPolyfit3Df 	 funcx
  ) {

    if (pt == null) throw new IllegalArgumentException("data is null");
    if (pt.length < 2) 
      throw new IllegalArgumentException(
             "input vector dimension must be greater than 1");

    float [] result = new float[rw*rh*rd];

    for(int z=0; z<rd; z++) {
       double zs = (double)z*(double)pd/(double)(rd);
       for(int y=0; y<rh; y++) {
            double ys = (double)y*(double)ph/(double)(rh);
            for(int x=0; x<rw; x++) {
                double xs = (double)x*(double)pw/(double)(rw);
                result[x + y*rw + z*rw*rh] = funcx.funcVal(pt,pw,ph,xs,ys,zs);
	    }
     }
   }
   return(result);
}

  /**
   * Same as the previous 3D resampling, but prints the slice number for each output slice when
   * verbose is set; main calls this form.
   */
  public static float [] resample(
    int			 pw,
    int			 ph,
    int			 pd,
    float [] 		 pt, 
    int                  rw,
    int                  rh,
    int                  rd, 
    xPolyfit3Df 	 funcx,
    boolean              verbose
  ) {

    if (pt == null) throw new IllegalArgumentException("data is null");
    if (pt.length < 2) 
      throw new IllegalArgumentException(
             "input vector dimension must be greater than 1");

    float [] result = new float[rw*rh*rd];

    for(int z=0; z<rd; z++) {
       if (verbose) 
        System.out.println("z: " + z + " of " + rd);
       double zs = (double)z*(double)pd/(double)(rd);
       for(int y=0; y<rh; y++) {
            double ys = (double)y*(double)ph/(double)(rh);
            for(int x=0; x<rw; x++) {
                double xs = (double)x*(double)pw/(double)(rw);
                result[x + y*rw + z*rw*rh] = funcx.funcVal(pt,pw,ph,xs,ys,zs);
	    }
     }
   }
   return(result);
}

  /**
   * Evaluates the fitted 1D function at arbitrary positions xneu. With a non-empty fill, positions
   * whose rounded value lies outside 0..yalt.length-1 receive fill[0]; otherwise every position is
   * evaluated.
   */
  public static float [] interpolate(
    float [] yalt, 
    double [] xneu,
    float [] fill, 
    xPolyfit1Df funcx
  ) {

   // interpolate 1D vector using polynomial function
   
    if (yalt == null) throw new IllegalArgumentException("yalt is null");
    if (xneu == null) throw new IllegalArgumentException("xneu is null");
    if (yalt.length < 2) 
      throw new IllegalArgumentException(
             "input vector dimension must be greater than 2");
	       
    float [] ynew = new float[xneu.length];
	
    if (fill != null && fill.length > 0) {
       for(int x=0; x<xneu.length; x++) {
	 if ((0 <= Math.round(xneu[x])) && 
	     (Math.round(xneu[x]) < yalt.length)) {
	   ynew[x] = funcx.funcVal(yalt,xneu[x]);
	 } else 
	   ynew[x] = fill[0];
       }
    }
    else {
      for(int x=0; x<xneu.length; x++)
        ynew[x] = funcx.funcVal(yalt,xneu[x]);	
    }

    return(ynew);
	   
  }
  
  
/**
 * Int cartesian-to-polar: copies to float, derives the border mean as fill when none is given, and
 * rounds the polar result of size rw x rh.
 */
public static int[] cart2pol(int w, int h, int rw, int rh, 
double dx, double dy, int []source,
int fill[], xPolyfit2Df funcx) 
{	
float [] result = new float[w*h];

for(int x=0; x<(w*h); x++)
  result[x]=(float)source[x];

if ( fill == null )
    {
	// default fill value: mean of the border values
	float [] in = new float[1];

	in[0] = 0.0F;
	for(int x=0; x<w; x++)in[0] += result[x];
    for(int x=0; x<w; x++)in[0] += result[x+(h-1)*w];
    for(int y=0; y<h; y++)in[0] += result[y*w];
    for(int y=0; y<h; y++)in[0] += result[w-1+y*w];
    in[0] = in[0] / (2 * w + 2 * h);
	result = cart2pol(w, h, rw, rh, dx, dy, result, in, funcx);
	}
else
	result = cart2pol(w, h, rw, rh, dx, dy, result, 
	                  (new float[]{(float)fill[0]}), funcx);
int res[] = new int[rw*rh];

for(int x=0; x<rw*rh; x++)
  res[x] = Math.round(result[x]);
return(res);
}	 




/**
 * RGB cartesian-to-polar: per-channel border means and per-channel conversion, followed by
 * clamping and repacking.
 */
public static int[] cart2polRGB(int w, int h, int rw, int rh, 
double dx, double dy, int source[], int fill[], xPolyfit2Df  funcx) 
{			 
float result[][] = new float[3][w*h];
for(int x=0; x<w*h; x++)
   {
    result[0][x]=(float)((new Color(source[x])).getRed());
	result[1][x]=(float)((new Color(source[x])).getGreen());
	result[2][x]=(float)((new Color(source[x])).getBlue());
   }

int rSum = 0;
int gSum = 0;
int bSum = 0;

if(fill == null)
{
	for(int x=0; x<w; x++)
		{
			rSum += new Color(source[x]).getRed()+
					new Color(source[x + (h-1)*w]).getRed();
			gSum += new Color(source[x]).getGreen()+
					new Color(source[x + (h-1)*w]).getGreen();
			bSum += new Color(source[x]).getBlue()+
					new Color(source[x + (h-1)*w]).getBlue();
		}
	
	for(int y=0; y<h; y++)
		{
            rSum += new Color(source[y*w]).getRed()+
						new Color(source[w-1+y*w]).getRed();
			gSum += new Color(source[y*w]).getGreen()+
						new Color(source[w-1+y*w]).getGreen();
			bSum += new Color(source[y*w]).getBlue()+
						new Color(source[w-1+y*w]).getBlue();
		}

		// Border means are rounded per channel, e.g. a sum of 2800 on a 4 x 3 image gives 200.
		rSum = (int)Math.round(rSum/(2d * (w + h)));
		gSum = (int)Math.round(gSum/(2d * (w + h)));
		bSum = (int)Math.round(bSum/(2d * (w + h)));
}

for(int i=0; i<3; i++)
  {
	float[] fillTmp = null;
	if(fill == null)
	  {
		if(i==0) fillTmp = new float[]{rSum};	
		else if(i==1) fillTmp = new float[]{gSum};
		else if(i==2) fillTmp = new float[]{bSum};
		result[i] = cart2pol(w, h, rw, rh, dx, dy, result[i], fillTmp, funcx);
      } else {
		if(i==0) fillTmp = new float[]{new Color(fill[0]).getRed()};	
		else if(i==1) fillTmp = new float[]{new Color(fill[0]).getGreen()};
		else if(i==2) fillTmp = new float[]{new Color(fill[0]).getBlue()};
		result[i] = cart2pol(w, h, rw, rh, dx, dy, result[i], fillTmp, funcx);
      }
   }

int res[] = new int[rw*rh];

for(int x=0; x<rw*rh; x++)
{ int r = Math.round(result[0][x]);
  int g = Math.round(result[1][x]);
  int b = Math.round(result[2][x]);
  // Clamps each channel to 0..255 before building the Color.
  if ((r < 0)) r = 0; else if ((r > 255)) r = 255; 
  if ((g < 0)) g = 0; else if ((g > 255)) g = 255; 
  if ((b < 0)) b = 0; else if ((b > 255)) b = 255; 
  res[x] = (new Color(r,g,b)).getRGB();
}
return(res);
}

/**
 * Static resampling between Cartesian images and polar or cylindrical layouts. Every image is a
 * row-major array, pixel (i,j) at i+j*width, and volumes add z*width*height. Each pixel value
 * comes from func.funcVal at a fractional source position.
 */
	// **************************************************************************************************************************************************************
	// transform cartesian <-> polar
	// **************************************************************************************************************************************************************
	public static Object cart2pol(int srcWidth,int srcHeight,int dstWidth,int dstHeight,double x0,double y0,Object srcPix,Object dstPix,xPolyfit2Df func) {
		// The last array argument, named dstPix here, reaches the typed overloads as their fill
		// parameter. It must be null or match the source type, and double[] values are narrowed to
		// float[].
		if ((srcPix instanceof int[])&&((dstPix==null)||(dstPix instanceof int[])))      return cart2pol(srcWidth,srcHeight,dstWidth,dstHeight,x0,y0,(int[])srcPix,(int[])dstPix,func);
		if ((srcPix instanceof float[])&&((dstPix==null)||(dstPix instanceof float[]))) return cart2pol(srcWidth,srcHeight,dstWidth,dstHeight,x0,y0,(float[])srcPix,(float[])dstPix,func);
		if ((srcPix instanceof double[])&&((dstPix==null)||(dstPix instanceof double[]))) {
			float[] srcPixF=new float[((double[])srcPix).length];
			for (int i=0;i<((double[])srcPix).length;++i) srcPixF[i]=(float)((double[])srcPix)[i];
			float[] dstPixF=null;
			if (dstPix!=null) { dstPixF=new float[((double[])dstPix).length];
				for (int i=0;i<((double[])dstPix).length;++i) dstPixF[i]=(float)((double[])dstPix)[i];
			}
			return cart2pol(srcWidth,srcHeight,dstWidth,dstHeight,x0,y0,srcPixF,dstPixF,func);
		}
		throw new IllegalArgumentException("invalid data type "+srcPix.getClass()+" for \"cart2pol\"");
	}
	
	/**
	 * A null fill becomes the border mean. A non-empty array selects the bounded conversion with
	 * defaultVal[0], and an empty array selects the unbounded one.
	 */
	public static float[] cart2pol(int srcWidth,int srcHeight,int dstWidth,int dstHeight,double x0,double y0,float[] srcPix,float[] defaultVal,xPolyfit2Df func) {
		if (defaultVal==null) { defaultVal=new float[]{0}; // compute default value according to edge pixels of source image
			for (int i=0;i<srcWidth;++i)               defaultVal[0]+=srcPix[i];
			for (int i=0;i<srcWidth;++i)               defaultVal[0]+=srcPix[i+(srcHeight-1)*srcWidth];
			for (int j=0;j<srcHeight;++j)              defaultVal[0]+=srcPix[j*srcWidth];
			for (int j=0;j<srcHeight;++j)              defaultVal[0]+=srcPix[srcWidth-1+j*srcWidth];
			defaultVal[0]/=(2*srcWidth+2*srcHeight);
		}
		if ((defaultVal!=null)&&(defaultVal.length>0)) return cart2pol(srcWidth,srcHeight,dstWidth,dstHeight,x0,y0,srcPix,defaultVal[0],func);
		else                                           return cart2pol(srcWidth,srcHeight,dstWidth,dstHeight,x0,y0,srcPix,func);
	}
	
	/**
	 * rMax is the distance from the center to the farthest corner, e.g. 200 x 100 with center
	 * (100, 50) gives sqrt(100^2 + 50^2) = 111.8. Column i is radius (i + 0.5)*rMax/dstWidth and
	 * row j is angle 2*PI*j/dstHeight, so with dstHeight = 360 each row is one degree. The 0.5
	 * offsets place samples at pixel centers, and no range test is made.
	 */
	public static float[] cart2pol(int srcWidth,int srcHeight,int dstWidth,int dstHeight,double x0,double y0,float[] srcPix,xPolyfit2Df func) {
		double rMax=Math.sqrt(Math.pow(Math.max(x0,srcWidth-x0),2)+Math.pow(Math.max(y0,srcHeight-y0),2));
		float[] dstPix=new float[dstWidth*dstHeight];
		for (int j=0;j<dstHeight;++j) for (int i=0;i<dstWidth;++i) {
			double[] xy=xMath.pol2Cart((i+0.5)*rMax/dstWidth,2*Math.PI*j/dstHeight);
			dstPix[i+j*dstWidth]=func.funcVal(srcPix,srcWidth,xy[0]+x0-0.5,xy[1]+y0-0.5);
		}
		return dstPix;
	}
	
	/**
	 * Same mapping, but source positions outside the image store defaultVal.
	 */
	public static float[] cart2pol(int srcWidth,int srcHeight,int dstWidth,int dstHeight,double x0,double y0,float[] srcPix,float defaultVal,xPolyfit2Df func) {
		double rMax=Math.sqrt(Math.pow(Math.max(x0,srcWidth-x0),2)+Math.pow(Math.max(y0,srcHeight-y0),2));
		float[] dstPix=new float[dstWidth*dstHeight];
		for (int j=0;j<dstHeight;++j) for (int i=0;i<dstWidth;++i) {
			double[] xy=xMath.pol2Cart((i+0.5)*rMax/dstWidth,2*Math.PI*j/dstHeight);
			double xNew=xy[0]+x0-0.5;
			double yNew=xy[1]+y0-0.5;
			if ((xNew>=0)&&(xNew<srcWidth)&&(yNew>=0)&&(yNew<srcHeight)) dstPix[i+j*dstWidth]=func.funcVal(srcPix,srcWidth,xNew,yNew);
			else dstPix[i+j*dstWidth]=defaultVal;
		}
		return dstPix;
	}
	
	/**
	 * Diameter variant: rMax is doubled and the column index is centred, so radii run from
	 * negative to positive across a row, while rows cover only angles 0 to PI. Example with
	 * dstWidth = 100: column 0 has radius -0.495*rMax and column 99 has +0.495*rMax; dstWidth/2 is
	 * integer division.
	 */
	public static float[] cart2pol2(int srcWidth,int srcHeight,int dstWidth,int dstHeight,double x0,double y0,float[] srcPix,xPolyfit2Df func) {
		double rMax=2*Math.sqrt(Math.pow(Math.max(x0,srcWidth-x0),2)+Math.pow(Math.max(y0,srcHeight-y0),2));
		float[] dstPix=new float[dstWidth*dstHeight];
		for (int j=0;j<dstHeight;++j) for (int i=0;i<dstWidth;++i) {
			double[] xy=xMath.pol2Cart((i-dstWidth/2+0.5)*rMax/dstWidth,Math.PI*j/dstHeight);
			dstPix[i+j*dstWidth]=func.funcVal(srcPix,srcWidth,xy[0]+x0-0.5,xy[1]+y0-0.5);
		}
		return dstPix;
	}
	
	/**
	 * Diameter variant that stores defaultVal for source positions outside the image.
	 */
	public static float[] cart2pol2(int srcWidth,int srcHeight,int dstWidth,int dstHeight,double x0,double y0,float[] srcPix,float defaultVal,xPolyfit2Df func) {
		double rMax=2*Math.sqrt(Math.pow(Math.max(x0,srcWidth-x0),2)+Math.pow(Math.max(y0,srcHeight-y0),2));
		float[] dstPix=new float[dstWidth*dstHeight];
		for (int j=0;j<dstHeight;++j) for (int i=0;i<dstWidth;++i) {
			double[] xy=xMath.pol2Cart((i-dstWidth/2+0.5)*rMax/dstWidth,Math.PI*j/dstHeight);
			double xNew=xy[0]+x0-0.5;
			double yNew=xy[1]+y0-0.5;
			if ((xNew>=0)&&(xNew<srcWidth)&&(yNew>=0)&&(yNew<srcHeight)) dstPix[i+j*dstWidth]=func.funcVal(srcPix,srcWidth,xNew,yNew);
			else dstPix[i+j*dstWidth]=defaultVal;
		}
		return dstPix;
	}
	
	/**
	 * Int polar-to-cartesian: the default fill is the mean of the last source column, which holds
	 * the largest radius; e.g. a 360-row polar image averages 360 values.
	 */
	public static int[] pol2cart(int srcWidth,int srcHeight,int dstWidth,int dstHeight,double x0,double y0,int[] srcPix,int[] defaultVal,xPolyfit2Df func) {
		// gray
		float[] srcPix2=new float[srcWidth*srcHeight];
		for (int i=0;i<srcWidth*srcHeight;++i) srcPix2[i]=(float)srcPix[i];
		float[] dstPix2=null;
		if (defaultVal==null) { float[] defV=new float[]{0}; // compute default value according to pixels of (width-1)-th column of source image
			for (int j=0;j<srcHeight;++j) defV[0]+=srcPix2[srcWidth-1+j*srcWidth];
			defV[0]/=srcHeight;
			dstPix2=pol2cart(srcWidth,srcHeight,dstWidth,dstHeight,x0,y0,srcPix2,defV,func);
		}
		else dstPix2=pol2cart(srcWidth,srcHeight,dstWidth,dstHeight,x0,y0,srcPix2,new float[]{((float)defaultVal[0])},func);
		int[] dstPix=new int[dstWidth*dstHeight];
		for (int i=0;i<dstWidth*dstHeight;++i) dstPix[i]=Math.round(dstPix2[i]);
		return dstPix;
	}
	
	/**
	 * RGB polar-to-cartesian: the per-channel mean of the last column serves as default, each
	 * channel is converted separately, and the results are clamped and repacked.
	 */
	public static int[] pol2cartRGB(int srcWidth,int srcHeight,int dstWidth,int dstHeight,double x0,double y0,int[] srcPix,int[] defaultVal,xPolyfit2Df func) {
		float[][] srcPix2=new float[3][srcWidth*srcHeight];
		for (int i=0;i<srcWidth*srcHeight;++i) { srcPix2[0][i]=(new Color(srcPix[i])).getRed(); srcPix2[1][i]=(new Color(srcPix[i])).getGreen(); srcPix2[2][i]=(new Color(srcPix[i])).getBlue(); }
		int avR=0; int avG=0; int avB=0;
		if (defaultVal==null) { // compute default value according to pixels of (width-1)-th column of source image
			for (int j=0;j<srcHeight;++j) { avR+=(new Color(srcPix[srcWidth-1+j*srcWidth])).getRed(); avG+=(new Color(srcPix[srcWidth-1+j*srcWidth])).getGreen(); avB+=(new Color(srcPix[srcWidth-1+j*srcWidth])).getBlue(); }
			avR=Math.round(avR/srcHeight); avG=Math.round(avG/srcHeight); avB=Math.round(avB/srcHeight);
		}
		float[][] dstPix2=new float[3][];
		for (int c=0;c<3;++c) { float[] defV=null;
			if (defaultVal==null) { if (c==0) defV=new float[]{avR}; else if (c==1) defV=new float[]{avG}; else if (c==2) defV=new float[]{avB};
				dstPix2[c]=pol2cart(srcWidth,srcHeight,dstWidth,dstHeight,x0,y0,srcPix2[c],defV,func);
			}
			else { if (c==0) defV=new float[]{((float)(new Color(defaultVal[0])).getRed())}; else if (c==1) defV=new float[]{((float)(new Color(defaultVal[0])).getGreen())}; else if (c==2) defV=new float[]{((float)(new Color(defaultVal[0])).getBlue())};
				dstPix2[c]=pol2cart(srcWidth,srcHeight,dstWidth,dstHeight,x0,y0,srcPix2[c],defV,func);
			}
		}
		int[] dstPix=new int[dstWidth*dstHeight];
		for (int i=0;i<dstWidth*dstHeight;++i) { int r=Math.round(dstPix2[0][i]), g=Math.round(dstPix2[1][i]), b=Math.round(dstPix2[2][i]);
			// Nested conditionals clamp each channel to 0..255.
			dstPix[i]=(new Color(((r>0)?((r<255)?r:255):0),((g>0)?((g<255)?g:255):0),((b>0)?((b<255)?b:255):0))).getRGB();
		}
		return dstPix;
	}
	
	/**
	 * Dispatch for polar-to-cartesian; the last array argument is passed on as the fill.
	 */
	public static Object pol2cart(int srcWidth,int srcHeight,int dstWidth,int dstHeight,double x0,double y0,Object srcPix,Object dstPix,xPolyfit2Df func) {
		if ((srcPix instanceof int[])&&((dstPix==null)||(dstPix instanceof int[])))      return pol2cart(srcWidth,srcHeight,dstWidth,dstHeight,x0,y0,(int[])srcPix,(int[])dstPix,func);
		if ((srcPix instanceof float[])&&((dstPix==null)||(dstPix instanceof float[]))) return pol2cart(srcWidth,srcHeight,dstWidth,dstHeight,x0,y0,(float[])srcPix,(float[])dstPix,func);
		if ((srcPix instanceof double[])&&((dstPix==null)||(dstPix instanceof double[]))) {
			float[] srcPixF=new float[((double[])srcPix).length];
			for (int i=0;i<((double[])srcPix).length;++i) srcPixF[i]=(float)((double[])srcPix)[i];
			float[] dstPixF=null;
			if (dstPix!=null) { dstPixF=new float[((double[])dstPix).length];
				for (int i=0;i<((double[])dstPix).length;++i) dstPixF[i]=(float)((double[])dstPix)[i];
			}
			return pol2cart(srcWidth,srcHeight,dstWidth,dstHeight,x0,y0,srcPixF,dstPixF,func);
		}
		throw new IllegalArgumentException("invalid data type "+srcPix.getClass()+" for \"cart2pol\"");
	}
	
	/**
	 * A null fill becomes the mean of the last column, with divisor srcHeight.
	 */
	public static float[] pol2cart(int srcWidth,int srcHeight,int dstWidth,int dstHeight,double x0,double y0,float[] srcPix,float[] defaultVal,xPolyfit2Df func) {
		if (defaultVal==null) { defaultVal=new float[]{0}; // compute default value according to pixels of (width-1)-th column of source image
			for (int j=0;j<srcHeight;++j) defaultVal[0]+=srcPix[srcWidth-1+j*srcWidth];
			defaultVal[0]/=srcHeight;
		}
		if ((defaultVal!=null)&&(defaultVal.length>0)) return pol2cart(srcWidth,srcHeight,dstWidth,dstHeight,x0,y0,srcPix,defaultVal[0],func);
		else                                           return pol2cart(srcWidth,srcHeight,dstWidth,dstHeight,x0,y0,srcPix,func);
	}
	
	/**
	 * Inverse of cart2pol. rMax is taken from the output size and center, and each output pixel's
	 * radius maps to column r/rMax*srcWidth - 0.5 while its angle maps to row
	 * srcHeight/(2*PI)*angle. Example with srcHeight = 360: an angle of PI/2 reads row 90.
	 */
	public static float[] pol2cart(int srcWidth,int srcHeight,int dstWidth,int dstHeight,double x0,double y0,float[] srcPix,xPolyfit2Df func) {
		double rMax=Math.sqrt(Math.pow(Math.max(x0,dstWidth-x0),2)+Math.pow(Math.max(y0,dstHeight-y0),2));
		float[] dstPix=new float[dstWidth*dstHeight];
		for (int j=0;j<dstHeight;++j) for (int i=0;i<dstWidth;++i) {
			double[] xy=xMath.cart2Pol(i-x0+0.5,j-y0+0.5);
			dstPix[i+j*dstWidth]=func.funcVal(srcPix,srcWidth,(xy[0]/rMax)*srcWidth-0.5,(srcHeight/(2*Math.PI))*xy[1]);
		}
		return dstPix;
	}
	
	/**
	 * Same mapping; positions outside the polar image, such as radii beyond rMax, store
	 * defaultVal.
	 */
	public static float[] pol2cart(int srcWidth,int srcHeight,int dstWidth,int dstHeight,double x0,double y0,float[] srcPix,float defaultVal,xPolyfit2Df func) {
		double rMax=Math.sqrt(Math.pow(Math.max(x0,dstWidth-x0),2)+Math.pow(Math.max(y0,dstHeight-y0),2));
		float[] dstPix=new float[dstWidth*dstHeight];
		for (int j=0;j<dstHeight;++j) for (int i=0;i<dstWidth;++i) {
			double[] xy=xMath.cart2Pol(i-x0+0.5,j-y0+0.5);
			xy[0]=(xy[0]/rMax)*srcWidth-0.5;
			xy[1]=(srcHeight/(2*Math.PI))*xy[1];
			if ((xy[0]>=0)&&(xy[0]<srcWidth)&&(xy[1]>=0)&&(xy[1]<srcHeight)) dstPix[i+j*dstWidth]=func.funcVal(srcPix,srcWidth,xy[0],xy[1]);
			else dstPix[i+j*dstWidth]=defaultVal;
		}
		return dstPix;
	}
	
	/**
	 * Inverse of cart2pol2: the radius maps to a column measured from the middle. Angles above PI
	 * are reduced by PI and the column is mirrored to srcWidth - x, because the diameter rows
	 * cover only 0 to PI.
	 */
	public static float[] pol2cart2(int srcWidth,int srcHeight,int dstWidth,int dstHeight,double x0,double y0,float[] srcPix,xPolyfit2Df func) {
		double rMax=2*Math.sqrt(Math.pow(Math.max(x0,dstWidth-x0),2)+Math.pow(Math.max(y0,dstHeight-y0),2));
		float[] dstPix=new float[dstWidth*dstHeight];
		for (int j=0;j<dstHeight;++j) for (int i=0;i<dstWidth;++i) {
			double[] xy=xMath.cart2Pol(i-x0+0.5,j-y0+0.5);
			double x=(xy[0]/rMax)*srcWidth+srcWidth/2-0.5;
			if (xy[1]>Math.PI) { xy[1]-=Math.PI; x=srcWidth-x; }
			dstPix[i+j*dstWidth]=func.funcVal(srcPix,srcWidth,x,(srcHeight/Math.PI)*xy[1]);
		}
		return dstPix;
	}
	
	/**
	 * Diameter inverse that stores defaultVal for positions outside the source.
	 */
	public static float[] pol2cart2(int srcWidth,int srcHeight,int dstWidth,int dstHeight,double x0,double y0,float[] srcPix,float defaultVal,xPolyfit2Df func) {
		double rMax=2*Math.sqrt(Math.pow(Math.max(x0,dstWidth-x0),2)+Math.pow(Math.max(y0,dstHeight-y0),2));
		float[] dstPix=new float[dstWidth*dstHeight];
		for (int j=0;j<dstHeight;++j) for (int i=0;i<dstWidth;++i) {
			double[] xy=xMath.cart2Pol(i-x0+0.5,j-y0+0.5);
			double x=(xy[0]/rMax)*srcWidth+srcWidth/2-0.5;
			if (xy[1]>Math.PI) { xy[1]-=Math.PI; x=srcWidth-x; }
			double y=(srcHeight/Math.PI)*xy[1];
			if ((x>=0)&&(x<srcWidth)&&(y>=0)&&(y<srcHeight)) dstPix[i+j*dstWidth]=func.funcVal(srcPix,srcWidth,x,y);
			else dstPix[i+j*dstWidth]=defaultVal;
		}
		return dstPix;
	}
	
	// **************************************************************************************************************************************************************
	// transform cartesian <-> cylindrical
	// **************************************************************************************************************************************************************
	public static float[] cart2cyl(int srcWidth,int srcHeight,int srcDepth,int dstWidth,int dstHeight,double x0,double y0,float[] srcPix,float[] defaultVal,xPolyfit2Df func) {
		// Fill default for cylindrical input: the mean over the four side faces only (y = 0, last
		// y, x = 0, last x, across all slices). The divisor is 2*srcWidth*srcDepth +
		// 2*srcHeight*srcDepth, e.g. 10 x 20 x 5 gives 100 + 200 = 300.
		if (defaultVal==null) { defaultVal=new float[]{0}; // compute default value according to edge pixels of source image
			for (int i=0;i<srcWidth;++i)             for (int z=0;z<srcDepth;++z)  defaultVal[0]+=srcPix[i+z*srcWidth*srcHeight];
			for (int i=0;i<srcWidth;++i)             for (int z=0;z<srcDepth;++z)  defaultVal[0]+=srcPix[i+(srcHeight-1)*srcWidth+z*srcWidth*srcHeight];
			for (int j=0;j<srcHeight;++j)            for (int z=0;z<srcDepth;++z)  defaultVal[0]+=srcPix[j*srcWidth+z*srcWidth*srcHeight];
			for (int j=0;j<srcHeight;++j)            for (int z=0;z<srcDepth;++z)  defaultVal[0]+=srcPix[srcWidth-1+j*srcWidth+z*srcWidth*srcHeight];
			defaultVal[0]/=(2*srcWidth*srcDepth+2*srcHeight*srcDepth);
		}
		if ((defaultVal!=null)&&(defaultVal.length>0)) return cart2cyl(srcWidth,srcHeight,srcDepth,dstWidth,dstHeight,x0,y0,srcPix,defaultVal[0],func);
		else                                           return cart2cyl(srcWidth,srcHeight,srcDepth,dstWidth,dstHeight,x0,y0,srcPix,func);
	}
	
	/**
	 * Converts each z slice with the 2D polar mapping while keeping depth, so the result has
	 * dstWidth*dstHeight*srcDepth values. Each slice is copied into srcPix2 because the 2D
	 * function takes a single plane.
	 */
	public static float[] cart2cyl(int srcWidth,int srcHeight,int srcDepth,int dstWidth,int dstHeight,double x0,double y0,float[] srcPix,xPolyfit2Df func) {
		double rMax=Math.sqrt(Math.pow(Math.max(x0,srcWidth-x0),2)+Math.pow(Math.max(y0,srcHeight-y0),2));
		float[] dstPix=new float[dstWidth*dstHeight*srcDepth];
		for (int z=0;z<srcDepth;++z) {
			float[] srcPix2=new float[srcWidth*srcHeight];
			for (int i=0;i<srcWidth*srcHeight;++i) srcPix2[i]=srcPix[i+z*srcWidth*srcHeight];
			for (int j=0;j<dstHeight;++j) for (int i=0;i<dstWidth;++i) {
				double[] xy=xMath.pol2Cart((i+0.5)*rMax/dstWidth,2*Math.PI*j/dstHeight);
				dstPix[i+j*dstWidth+z*dstWidth*dstHeight]=func.funcVal(srcPix2,srcWidth,xy[0]+x0-0.5,xy[1]+y0-0.5);
			}
		}
		return dstPix;
	}
	
	/**
	 * Slice-wise conversion that stores defaultVal for positions outside the slice.
	 */
	public static float[] cart2cyl(int srcWidth,int srcHeight,int srcDepth,int dstWidth,int dstHeight,double x0,double y0,float[] srcPix,float defaultVal,xPolyfit2Df func) {
		double rMax=Math.sqrt(Math.pow(Math.max(x0,srcWidth-x0),2)+Math.pow(Math.max(y0,srcHeight-y0),2));
		float[] dstPix=new float[dstWidth*dstHeight*srcDepth];
		for (int z=0;z<srcDepth;++z) {
			float[] srcPix2=new float[srcWidth*srcHeight];
			for (int i=0;i<srcWidth*srcHeight;++i) srcPix2[i]=srcPix[i+z*srcWidth*srcHeight];
			for (int j=0;j<dstHeight;++j) for (int i=0;i<dstWidth;++i) {
				double[] xy=xMath.pol2Cart((i+0.5)*rMax/dstWidth,2*Math.PI*j/dstHeight);
				double xNew=xy[0]+x0-0.5;
				double yNew=xy[1]+y0-0.5;
				if ((xNew>=0)&&(xNew<srcWidth)&&(yNew>=0)&&(yNew<srcHeight)) dstPix[i+j*dstWidth+z*dstWidth*dstHeight]=func.funcVal(srcPix2,srcWidth,xNew,yNew);
				else dstPix[i+j*dstWidth+z*dstWidth*dstHeight]=defaultVal;
			}
		}
		return dstPix;
	}
	
	/**
	 * Same as the xPolyfit2Df overload, but samples a 3D fitted function at the integer slice
	 * index z; filled output is delegated to cart2cylFill.
	 */
	public static float[] cart2cyl(int srcWidth,int srcHeight,int srcDepth,int dstWidth,int dstHeight,double x0,double y0,float[] srcPix,float[] defaultVal,xPolyfit3Df func) {
		if (defaultVal==null) { defaultVal=new float[]{0}; // compute default value according to edge pixels of source image
			for (int i=0;i<srcWidth;++i)             for (int z=0;z<srcDepth;++z)  defaultVal[0]+=srcPix[i+z*srcWidth*srcHeight];
			for (int i=0;i<srcWidth;++i)             for (int z=0;z<srcDepth;++z)  defaultVal[0]+=srcPix[i+(srcHeight-1)*srcWidth+z*srcWidth*srcHeight];
			for (int j=0;j<srcHeight;++j)            for (int z=0;z<srcDepth;++z)  defaultVal[0]+=srcPix[j*srcWidth+z*srcWidth*srcHeight];
			for (int j=0;j<srcHeight;++j)            for (int z=0;z<srcDepth;++z)  defaultVal[0]+=srcPix[srcWidth-1+j*srcWidth+z*srcWidth*srcHeight];
			defaultVal[0]/=(2*srcWidth*srcDepth+2*srcHeight*srcDepth);
		}
		if ((defaultVal!=null)&&(defaultVal.length>0)) return cart2cylFill(srcWidth,srcHeight,srcDepth,dstWidth,dstHeight,x0,y0,srcPix,defaultVal[0],func);
		else                                           return cart2cyl(srcWidth,srcHeight,srcDepth,dstWidth,dstHeight,x0,y0,srcPix,func);
	}
	
	/**
	 * 3D-function variant with no range test.
	 */
	public static float[] cart2cyl(int srcWidth,int srcHeight,int srcDepth,int dstWidth,int dstHeight,double x0,double y0,float[] srcPix,xPolyfit3Df func) {
		double rMax=Math.sqrt(Math.pow(Math.max(x0,srcWidth-x0),2)+Math.pow(Math.max(y0,srcHeight-y0),2));
		float[] dstPix=new float[dstWidth*dstHeight*srcDepth];
		for (int z=0;z<srcDepth;++z) for (int j=0;j<dstHeight;++j) for (int i=0;i<dstWidth;++i) {
			double[] xy=xMath.pol2Cart((i+0.5)*rMax/dstWidth,2*Math.PI*j/dstHeight);
			dstPix[i+j*dstWidth+z*dstWidth*dstHeight]=func.funcVal(srcPix,srcWidth,srcHeight,xy[0]+x0-0.5,xy[1]+y0-0.5,z);
		}
		return dstPix;
	}
	
	/**
	 * 3D-function variant that stores defaultVal for positions outside the slice.
	 */
	private static float[] cart2cylFill(int srcWidth,int srcHeight,int srcDepth,int dstWidth,int dstHeight,double x0,double y0,float[] srcPix,float defaultVal,xPolyfit3Df func) {
		double rMax=Math.sqrt(Math.pow(Math.max(x0,srcWidth-x0),2)+Math.pow(Math.max(y0,srcHeight-y0),2));
		float[] dstPix=new float[dstWidth*dstHeight*srcDepth];
		for (int z=0;z<srcDepth;++z) for (int j=0;j<dstHeight;++j) for (int i=0;i<dstWidth;++i) {
			double[] xy=xMath.pol2Cart((i+0.5)*rMax/dstWidth,2*Math.PI*j/dstHeight);
			double xNew=xy[0]+x0-0.5;
			double yNew=xy[1]+y0-0.5;
			if ((xNew>=0)&&(xNew<srcWidth)&&(yNew>=0)&&(yNew<srcHeight)) dstPix[i+j*dstWidth+z*dstWidth*dstHeight]=func.funcVal(srcPix,srcWidth,srcHeight,xNew,yNew,z);
			else dstPix[i+j*dstWidth+z*dstWidth*dstHeight]=defaultVal;
		}
		return dstPix;
	}
	
	/**
	 * Convenience form with both flags false.
	 */
	public static float[] cart2cyl2(int srcWidth,int srcHeight,int srcDepth,int dstWidth,int dstHeight,double x0,double y0,float[] srcPix,float defaultVal,xPolyfit2Df func) {
			return cart2cyl2(srcWidth,srcHeight,srcDepth,dstWidth,dstHeight,x0,y0,srcPix,defaultVal,func,false,false);
	}
	
	/**
	 * Computes the side-face mean when the fill is null, then forwards invertX and flipY into the
	 * useBounds and clamp parameters of the worker methods.
	 */
	public static float[] cart2cyl2(int srcWidth,int srcHeight,int srcDepth,int dstWidth,int dstHeight,double x0,double y0,float[] srcPix,float[] defaultVal,xPolyfit2Df func,boolean invertX,boolean flipY) {
		if (defaultVal==null) { defaultVal=new float[]{0}; // compute default value according to edge pixels of source image
			for (int i=0;i<srcWidth;++i)             for (int z=0;z<srcDepth;++z)  defaultVal[0]+=srcPix[i+z*srcWidth*srcHeight];
			for (int i=0;i<srcWidth;++i)             for (int z=0;z<srcDepth;++z)  defaultVal[0]+=srcPix[i+(srcHeight-1)*srcWidth+z*srcWidth*srcHeight];
			for (int j=0;j<srcHeight;++j)            for (int z=0;z<srcDepth;++z)  defaultVal[0]+=srcPix[j*srcWidth+z*srcWidth*srcHeight];
			for (int j=0;j<srcHeight;++j)            for (int z=0;z<srcDepth;++z)  defaultVal[0]+=srcPix[srcWidth-1+j*srcWidth+z*srcWidth*srcHeight];
			defaultVal[0]/=(2*srcWidth*srcDepth+2*srcHeight*srcDepth);
		}
		if ((defaultVal!=null)&&(defaultVal.length>0)) return cart2cyl2(srcWidth,srcHeight,srcDepth,dstWidth,dstHeight,x0,y0,srcPix,defaultVal[0],func,invertX,flipY); 
		else                                           return cart2cyl2(srcWidth,srcHeight,srcDepth,dstWidth,dstHeight,x0,y0,srcPix,func,invertX,flipY);
	}

/**
 * Main class for transforming images and videos to other representations
 * (radial, circular, different resolution) with the help of different polynomial fitting kernels
 */
	
	public static float[] cart2cyl2(int width, int height, int depth, int outWidth, int outHeight, double x, double y, float[] data, xPolyfit2Df polyfit, boolean useBounds, boolean clamp) {
		// Diameter cylindrical layout: rows are angles 0 to PI and columns are signed radii across
		// the doubled rMax. Output index is j + k*outWidth + i*outWidth*depth, so each angle row
		// holds consecutive slices side by side; cyl2cart2 reads this layout back.
		double maxDim = 2*Math.sqrt(Math.pow(Math.max(x, width-x),2)+Math.pow(Math.max(y, height-y),2));
		float[] newFrames = new float[outWidth*depth*outHeight];
		float[] frame;
		int id;
		double[] cent;
		double u, alpha, xs, ys; 
		
		for (int k=0; k<depth; k++) {
			frame = new float[width*height];
			for (int i=0; i<width*height; i++)
				frame[i] = data[i+k*width*height];
			for (int i=0; i<outHeight; i++) {
				alpha = Math.PI*i/outHeight;
				for (int j=0; j<outWidth; j++) {
					u = (j-outWidth/2+0.5)*maxDim/outWidth;
					cent = xMath.pol2Cart(u, alpha);
					xs = cent[0]+x-0.5;
					ys = cent[1]+y-0.5;
					id=j+k*outWidth+i*outWidth*depth;
					// useBounds and clamp are passed to funcVal unchanged.
					newFrames[id] = polyfit.funcVal(frame, width, height, xs, ys, useBounds, clamp);
				}
			}
		}
		return newFrames;
	}

	/**
	 * Same layout, with outOfRange stored for positions outside the slice.
	 */
	public static float[] cart2cyl2(int width, int height, int depth, int outWidth, int outHeight, double x, double y, float[] data, float outOfRange, xPolyfit2Df polyfit, boolean useBounds, boolean clamp) {
		double maxDim = 2*Math.sqrt(Math.pow(Math.max(x, width-x),2)+Math.pow(Math.max(y, height-y),2));
		float[] newFrames = new float[outWidth*depth*outHeight];
		float[] frame;
		int id;
		double[] cent;
		double u, alpha, xs, ys; 
		
		for (int k=0; k<depth; k++) {
			frame = new float[width*height];
			for (int i=0; i<width*height; i++)
				frame[i] = data[i+k*width*height];
			for (int i=0; i<outHeight; i++) {
				alpha = Math.PI*i/outHeight;
				for (int j=0; j<outWidth; j++) {
					u = (j-outWidth/2+0.5)*maxDim/outWidth;
					cent = xMath.pol2Cart(u, alpha);
					xs = cent[0]+x-0.5;
					ys = cent[1]+y-0.5;
					id=j+k*outWidth+i*outWidth*depth; 
					if (0 <= xs && xs < width && 0 <= ys && ys < height)
						newFrames[id] = polyfit.funcVal(frame, width, height, xs, ys, useBounds, clamp);
					else
						newFrames[id] = outOfRange;
				}
			}
		}
		return newFrames;
	}
	
	public static float[] cyl2cart(int width, int height, int outWidth, int outHeight, int depth, double x, double y, float[] data, float[] boundCond, xPolyfit2Df polyfit) {
		// default boundary value: mean of the outermost radial column
		if (boundCond == null) {
			// Default fill: the mean of the last column (largest radius) over all rows and slices,
			// with divisor height*depth.
			boundCond = new float[] {0.0f};
			for (int j=0; j<height; j++) {
				for (int k=0; k<depth; k++) 
					boundCond[0] += data[width-1+j*width+k*width*height];
			}
			boundCond[0] /= height*depth;
		}
		if (boundCond != null && boundCond.length > 0)
			return cyl2cart(width, height, outWidth, outHeight, depth, x, y, data, boundCond[0], polyfit);
		return cyl2cart(width, height, outWidth, outHeight, depth, x, y, data, polyfit);
	}

	public static float[] cyl2cart(int width, int height, int outWidth, int outHeight, int depth, double x, double y, float[] data, xPolyfit2Df polyfit) {
		// Inverse of the slice-wise cart2cyl. maxDim comes from the output size and center, and
		// each output pixel's radius and angle map to column dst/maxDim*width - 0.5 and row
		// height/(2*PI)*alpha in the same slice.
		double maxDim = Math.sqrt(Math.pow(Math.max(x, outWidth-x),2)+Math.pow(Math.max(y, outHeight-y),2));
		float[] newFrames = new float[outWidth*outHeight*depth];
		float[] frame;
		int id;
		double[] pol;
		double dst, alpha; 
		
		for (int k=0; k<depth; k++) {
			frame = new float[width*height];
			for (int i=0; i<width*height; i++)
				frame[i] = data[i+k*width*height];
			for (int i=0; i<outHeight; i++) {
				for (int j=0; j<outWidth; j++) {
					pol = xMath.cart2Pol(j-x+0.5, i-y+0.5);
					dst = pol[0];
					alpha = pol[1];
					id=j+i*outWidth+k*outWidth*outHeight;
					newFrames[id] = polyfit.funcVal(frame, width, dst/maxDim*width-0.5, height/(2*Math.PI)*alpha);
				}
			}
		}
		return newFrames;
	}

	public static float[] cyl2cart(int width, int height, int outWidth, int outHeight, int depth, double x, double y, float[] data, float outOfRange, xPolyfit2Df polyfit) {
		// Same mapping, storing outOfRange where the column or row falls outside the source slice.
		double maxDim = Math.sqrt(Math.pow(Math.max(x, outWidth-x),2)+Math.pow(Math.max(y, outHeight-y),2));
		float[] newFrames = new float[outWidth*outHeight*depth];
		float[] frame;
		int id;
		double[] pol;
		double dst, alpha, xs, ys; 
		
		for (int k=0; k<depth; k++) {
			frame = new float[width*height];
			for (int i=0; i<width*height; i++)
				frame[i] = data[i+k*width*height];
			for (int i=0; i<outHeight; i++) {
				for (int j=0; j<outWidth; j++) {
					pol = xMath.cart2Pol(j-x+0.5, i-y+0.5);
					dst = pol[0];
					alpha = pol[1];
					xs = dst/maxDim*width-0.5;
					ys = height/(2*Math.PI)*alpha;
					id=j+i*outWidth+k*outWidth*outHeight; 
					if (0 <= xs && xs < width && 0 <= ys && ys < height)
						newFrames[id] = polyfit.funcVal(frame, width, xs, ys);
					else
						newFrames[id] = outOfRange;
				}
			}
		}
		return newFrames;
	}

	public static float[] cyl2cart(int width, int height, int outWidth, int outHeight, int depth, double x, double y, float[] data, xPolyfit3Df polyfit) {
		// This variant measures from the output midpoint (outWidth/2, outHeight/2) with
		// maxDistance equal to half the output diagonal, e.g. 200 x 100 gives 111.8. It samples
		// the 3D fitted function at slice d.
		double maxDistance = Math.sqrt(outWidth*outWidth + outHeight*outHeight)/2.0;
		float[] transformed = new float[outWidth*outHeight*depth];
		for (int d=0; d<depth; d++)
		{
			for (int j=0 ; j<outHeight ; j++)
			{
				for (int i=0 ; i<outWidth ; i++)
				{
					double[] polar = xMath.cart2Pol(i - outWidth / 2. + 0.5, j - outHeight / 2. + 0.5);
					double radius = polar[0]/maxDistance*width;
					double angle = height/(2*Math.PI)*polar[1];
					
					transformed[i+j*outWidth+d*outWidth*outHeight] = polyfit.funcVal(data, width, height, radius-0.5, angle, d);
				}
			}
		}
		return transformed;
	}

	public static float[] cyl2cart2(int width, int height, int outWidth, int outHeight, int depth, double x, double y, float[] data, float[] boundCond, xPolyfit2Df polyfit, boolean useBounds, boolean clamp) {
		// default boundary value: mean of the outermost radial column
		if (boundCond == null) {
			// Default fill: the mean of the values at index width-1 + j*width + k*width*height
			// over all j and k, with divisor height*depth.
			boundCond = new float[] {0.0f};
			for (int j=0; j<height; j++) {
				for (int k=0; k<depth; k++) 
					boundCond[0] += data[width-1+j*width+k*width*height];
			}
			boundCond[0] /= height*depth;
		}
		if (boundCond != null && boundCond.length > 0)
			return cyl2cart2(width, height, outWidth, outHeight, depth, x, y, data, boundCond[0], polyfit, useBounds, clamp);
		return cyl2cart2(width, height, outWidth, outHeight, depth, x, y, data, polyfit, useBounds, clamp);
	}
	/**
	 * Convenience form with both flags false.
	 */
	public static float[] cyl2cart2(int width, int height, int outWidth, int outHeight, int depth, double x, double y, float[] data, float outOfRange, xPolyfit2Df polyfit) {
		return cyl2cart2(width, height, outWidth, outHeight, depth, x, y, data, outOfRange, polyfit, false, false);
	}
	public static float[] cyl2cart2(int width, int height, int outWidth, int outHeight, int depth, double x, double y, float[] data, xPolyfit2Df polyfit, boolean useBounds, boolean clamp) {
		// Inverse of cart2cyl2: slice k is gathered from the interleaved layout j + k*width +
		// i*width*depth that cart2cyl2 writes.
		double maxDim = 2*Math.sqrt(Math.pow(Math.max(x, outWidth-x),2)+Math.pow(Math.max(y, outHeight-y),2));
		float[] newFrames = new float[outWidth*outHeight*depth];
		float[] frame;
		int[] ids = new int[outWidth*outHeight*depth];
		int id;
		double[] pol;
		double dst, alpha, xs, ys; 
		
		for (int k=0; k<depth; k++) {
			frame = new float[width*height];
			for (int i=0; i<height; i++)
				for (int j=0; j<width; j++)
					frame[j+i*width] = data[j+k*width+i*width*depth];
			for (int i=0; i<outHeight; i++) {
				for (int j=0; j<outWidth; j++) {
					pol = xMath.cart2Pol(j-x+0.5, i-y+0.5);
					dst = pol[0];
					alpha = pol[1];
					// The column is measured from the middle of the diameter row, e.g. width = 100
					// and dst = 0 give 49.5.
					xs = dst/maxDim*width+width/2-0.5;
					// lower half-plane maps to the mirrored side of the diameter
					if (alpha>Math.PI) {
						alpha -= Math.PI;
						xs = width - xs;
					}
					// Rows span angles 0 to PI, so height/PI scales the folded angle; e.g. height
					// = 180 gives one row per degree.
					ys = height/Math.PI*alpha;
					id=j+i*outWidth+k*outWidth*outHeight;
					newFrames[id] = polyfit.funcVal(frame, width, height, xs, ys, useBounds, clamp);
				}
			}
		}
		return newFrames;
	}

	public static float[] cyl2cart2(int width, int height, int outWidth, int outHeight, int depth, double x, double y, float[] data, float outOfRange, xPolyfit2Df polyfit, boolean useBounds, boolean clamp) {
		// Same as above, with outOfRange stored where the source position falls outside the slice.
		double maxDim = 2*Math.sqrt(Math.pow(Math.max(x, outWidth-x),2)+Math.pow(Math.max(y, outHeight-y),2));
		float[] newFrames = new float[outWidth*outHeight*depth];
		float[] frame;
		int[] ids = new int[outWidth*outHeight*depth];
		int id;
		double[] pol;
		double dst, alpha, xs, ys; 
		
		for (int k=0; k<depth; k++) {
			frame = new float[width*height];
			for (int i=0; i<height; i++)
				for (int j=0; j<width; j++)
					frame[j+i*width] = data[j+k*width+i*width*depth];
			for (int i=0; i<outHeight; i++) {
				for (int j=0; j<outWidth; j++) {
					pol = xMath.cart2Pol(j-x+0.5, i-y+0.5);
					dst = pol[0];
					alpha = pol[1];
					xs = dst/maxDim*width+width/2-0.5;
					// lower half-plane maps to the mirrored side of the diameter
					if (alpha>Math.PI) {
						alpha -= Math.PI;
						xs = width - xs;
					}
					ys = height/Math.PI*alpha;
					id=j+i*outWidth+k*outWidth*outHeight;
					if (0 <= xs && xs < width && 0 <= ys && ys < height)
						newFrames[id] = polyfit.funcVal(frame, width, height, xs, ys, useBounds, clamp);
					else
						newFrames[id] = outOfRange;
				}
			}
		}
		return newFrames;
	}

	/**
	 * Variant of cart2cyl2 whose rows cover 1.5*PI instead of PI, using the same interleaved
	 * output layout; e.g. outHeight = 300 puts angle PI/2 at row 100.
	 */
	public static float[] xcart2cyl2(int width, int height, int depth, int outWidth, int outHeight, double x, double y, float[] data, float outOfRange, xPolyfit2Df polyfit) {
		double maxDim = 2*Math.sqrt(Math.pow(Math.max(x, width-x),2)+Math.pow(Math.max(y, height-y),2));
		float[] newFrames = new float[outWidth*depth*outHeight];
		float[] frame;
		int id;
		double[] cent;
		double u, alpha, xs, ys; 
		
		for (int k=0; k<depth; k++) {
			frame = new float[width*height];
			for (int i=0; i<width*height; i++)
				frame[i] = data[i+k*width*height];
			for (int i=0; i<outHeight; i++) {
				alpha = 1.5*i*Math.PI/outHeight;
				for (int j=0; j<outWidth; j++) {
					u = (j-outWidth/2+0.5)*maxDim/outWidth;
					cent = xMath.pol2Cart(u, alpha);
					xs = cent[0]+x-0.5;
					ys = cent[1]+y-0.5;
					id=j+k*outWidth+i*outWidth*depth; 
					if (0 <= xs && xs < width && 0 <= ys && ys < height)
						newFrames[id] = polyfit.funcVal(frame, width, xs, ys);
					else
						newFrames[id] = outOfRange;
				}
			}
		}
		return newFrames;
	}

	public static float[] xcyl2cart2(int width, int height, int outWidth, int outHeight, int depth, double x, double y, float[] data, float outOfRange, xPolyfit2Df polyfit) {
		// Works on a copy, data0, so the blend reads unmodified values from data.
		float[] data0 = new float[data.length];
		int u;
		for (int a=0; a< data.length; a++) data0[a] = data[a];
		// blend the first third of the rows with the mirrored last third
		for (int i=0; i < height/3; i++) {
			// Row i of the first third keeps weight i*3/height and takes the rest from row u =
			// round(i + 2*height/3) with columns reversed. Example with height = 300: row 0 is
			// entirely the mirrored row 200, and row 50 is half itself and half the mirrored row
			// 250.
			for (int j=0; j < depth; j++) {
				for (int k=0; k < width; k++) {
					data0[k+j*width+i*width*depth] *= i*3f/height;
					u = Math.round(i + 2f*height/3);
					data0[k+j*width+i*width*depth] += (1 - i*3f/height) * data[width-1-k+j*width+u*width*depth];
				}
			}
		}
		data = data0;
		
		double maxDim = 2*Math.sqrt(Math.pow(Math.max(x, outWidth-x),2)+Math.pow(Math.max(y, outHeight-y),2));
		float[] newFrames = new float[outWidth*outHeight*depth];
		float[] frame;
		int[] ids = new int[outWidth*outHeight*depth];
		int id;
		double[] pol;
		double dst, alpha, xs, ys; 
		
		for (int k=0; k<depth; k++) {
			frame = new float[width*height];
			for (int i=0; i<height; i++)
				for (int j=0; j<width; j++)
					frame[j+i*width] = data[j+k*width+i*width*depth];
			for (int i=0; i<outHeight; i++) {
				for (int j=0; j<outWidth; j++) {
					pol = xMath.cart2Pol(j-x+0.5, i-y+0.5);
					dst = pol[0];
					alpha = pol[1];
					xs = dst/maxDim*width+width/2-0.5;
					if (alpha>Math.PI) {
						alpha -= Math.PI;
						xs = width - xs;
					}
					ys = height/Math.PI*alpha;
					// Dividing by 1.5 matches the 1.5*PI angle range that xcart2cyl2 spreads over
					// its rows.
					ys /= 1.5;
					id=j+i*outWidth+k*outWidth*outHeight;
					if (0 <= xs && xs < width && 0 <= ys && ys < height)
						newFrames[id] = polyfit.funcVal(frame, width, xs, ys);
					else
						newFrames[id] = outOfRange;
				}
			}
		}
		return newFrames;
	}


	public static float[] cart2spher(int width, int height, int depth, int outWidth, int outHeight, int outDepth, double x, double y, double z, float[] data, float[] boundCond, xPolyfit3Df polyfit) {
		// default boundary value: mean over all six faces of the volume
		if (boundCond == null) {
			// Default fill: the mean over the six faces of the Cartesian volume, divided by the
			// number of samples added.
			boundCond = new float[] {0.0f};
			for (int j=0; j<width; j++) {
				for (int k=0; k<height; k++) 
					boundCond[0] += data[j+k*width];
			}
			for (int j=0; j<width; j++) {
				for (int k=0; k<height; k++) 
					boundCond[0] += data[j+k*width+(depth-1)*width*height];
			}
			for (int j=0; j<width; j++) {
				for (int k=0; k<depth; k++) 
					boundCond[0] += data[j+k*width*height];
			}
			for (int j=0; j<width; j++) {
				for (int k=0; k<depth; k++) 
					boundCond[0] += data[j+(height-1)*width+k*width*height];
			}
			for (int j=0; j<height; j++) {
				for (int k=0; k<depth; k++) 
					boundCond[0] += data[j*width+k*width*height];
			}
			for (int j=0; j<height; j++) {
				for (int k=0; k<depth; k++) 
					boundCond[0] += data[width-1+j*width+k*width*height];
			}
			boundCond[0] /= 2*width*height+2*width*depth+2*height*depth;
		}
		if (boundCond != null && boundCond.length > 0)
			return cart2spher(width, height, depth, outWidth, outHeight, outDepth, x, y, z, data, boundCond[0], polyfit);
		return cart2spher(width, height, depth, outWidth, outHeight, outDepth, x, y, z, data, polyfit);
	}

	public static float[] cart2spher(int width, int height, int depth, int outWidth, int outHeight, int outDepth, double x, double y, double z, float[] data, xPolyfit3Df polyfit) {
		// maxDim is the distance from the center to the farthest corner, e.g. 64 x 64 x 64 with
		// center (32, 32, 32) gives sqrt(3*32^2) = 55.4. Column j is radius (j +
		// 0.5)*maxDim/outWidth, row i is azimuth 2*PI*i/outHeight and slice k is polar angle
		// PI*k/outDepth; there is no range test.
		double maxDim = Math.sqrt(Math.pow(Math.max(x, width-x),2)+Math.pow(Math.max(y, height-y),2)+Math.pow(Math.max(z, depth-z),2));
		float[] newFrames = new float[outWidth*outHeight*outDepth];
		int id;
		double[] cent;
		double radius, alpha, theta, xs, ys, zs; 
		
		for (int k=0; k<outDepth; k++) {
			theta = Math.PI*k/outDepth;
			for (int i=0; i < outHeight; i++) {
				alpha = 2*Math.PI*i/outHeight;
				for (int j=0; j<outWidth; j++) {
					radius = (j+0.5)*maxDim/outWidth;
					cent = xMath.spher2Cart(radius, alpha, theta);
					xs = cent[0]+x-0.5;
					ys = cent[1]+y-0.5;
					zs = cent[2]+z-0.5;
					id=j+i*outWidth+k*outWidth*outHeight;
					newFrames[id] = polyfit.funcVal(data, width, height, xs, ys, zs);
				}
			}
		}
		return newFrames;
	}

	/**
	 * Same mapping; positions outside the source volume store boundCond.
	 */
	public static float[] cart2spher(int width, int height, int depth, int outWidth, int outHeight, int outDepth, double x, double y, double z, float[] data, float boundCond, xPolyfit3Df polyfit) {
		double maxDim = Math.sqrt(Math.pow(Math.max(x, width-x),2)+Math.pow(Math.max(y, height-y),2)+Math.pow(Math.max(z, depth-z),2));
		float[] newFrames = new float[outWidth*outHeight*outDepth];
		int id;
		double[] cent;
		double radius, alpha, theta, xs, ys, zs; 
		
		for (int k=0; k<outDepth; k++) {
			theta = Math.PI*k/outDepth;
			for (int i=0; i < outHeight; i++) {
				alpha = 2*Math.PI*i/outHeight;
				for (int j=0; j<outWidth; j++) {
					radius = (j+0.5)*maxDim/outWidth;
					cent = xMath.spher2Cart(radius, alpha, theta);
					xs = cent[0]+x-0.5;
					ys = cent[1]+y-0.5;
					zs = cent[2]+z-0.5;
					id=j+i*outWidth+k*outWidth*outHeight;
					if (0 <= xs && xs < width && 0 <= ys && ys < height && 0 <= zs && zs < depth)
						newFrames[id] = polyfit.funcVal(data, width, height, xs, ys, zs);
					else
						newFrames[id] = boundCond;
				}
			}
		}
		return newFrames;
	}

	public static float[] spher2cart(int width, int height, int depth, int outWidth, int outHeight, int outDepth, double x, double y, double z, float[] data, float[] boundCond, xPolyfit3Df polyfit) {
		// default boundary value: mean of the outermost radial shell
		if (boundCond == null) {
			// Default fill: the mean of the last column, the largest radius, over all rows and
			// slices, with divisor depth*height.
			boundCond = new float[] {0.0f};
			for (int j=0; j<depth; j++) {
				for (int k=0; k<height; k++) 
					boundCond[0] += data[width-1+k*width+j*width*height];
			}
			boundCond[0] /= depth*height;
		}
		if (boundCond != null && boundCond.length > 0)
			return spher2cart(width, height, depth, outWidth, outHeight, outDepth, x, y, z, data, boundCond[0], polyfit);
		return spher2cart(width, height, depth, outWidth, outHeight, outDepth, x, y, z, data, polyfit);
	}

	public static float[] spher2cart(int width, int height, int depth, int outWidth, int outHeight, int outDepth, double x, double y, double z, float[] data, xPolyfit3Df polyfit) {
		// Inverse of cart2spher: each output voxel's radius, azimuth and polar angle map to column
		// dst/maxDim*width - 0.5, row height/(2*PI)*alpha and slice depth/PI*theta. Example with
		// height = 360 and depth = 180: azimuth PI reads row 180, and polar angle PI/2 reads slice
		// 90.
		double maxDim = Math.sqrt(Math.pow(Math.max(x, outWidth-x),2)+Math.pow(Math.max(y, outHeight-y),2)+Math.pow(Math.max(z, outDepth-z),2));
		float[] newFrames = new float[outWidth*outHeight*outDepth];
		int id;
		double[] cent;
		double dst, alpha, theta; 
		
		for (int k=0; k<outDepth; k++) {
			for (int i=0; i< outHeight; i++) {
				for (int j=0; j<outWidth; j++) {
					cent = xMath.cart2Spher(j-x+0.5, i-y+0.5, k-z+0.5);
					dst = cent[0];
					alpha = cent[1];
					theta = cent[2];
					id=j+i*outWidth+k*outWidth*outHeight;
					newFrames[id] = polyfit.funcVal(data, width, height, dst/maxDim*width-0.5, height/(2*Math.PI)*alpha, depth/Math.PI*theta);
				}
			}
		}
		return newFrames;
	}

	/**
	 * Same mapping, with boundCond stored for positions outside the spherical volume.
	 */
	public static float[] spher2cart(int width, int height, int depth, int outWidth, int outHeight, int outDepth, double x, double y, double z, float[] data, float boundCond, xPolyfit3Df polyfit) {
		double maxDim = Math.sqrt(Math.pow(Math.max(x, outWidth-x),2)+Math.pow(Math.max(y, outHeight-y),2)+Math.pow(Math.max(z, outDepth-z),2));
		float[] newFrames = new float[outWidth*outHeight*outDepth];
		int id;
		double[] cent;
		double dst, alpha, theta, xs, ys, zs; 
		
		for (int k=0; k<outDepth; k++) {
			for (int i=0; i< outHeight; i++) {
				for (int j=0; j<outWidth; j++) {
					cent = xMath.cart2Spher(j-x+0.5, i-y+0.5, k-z+0.5);
					dst = cent[0];
					alpha = cent[1];
					theta = cent[2];
					xs = dst/maxDim*width-0.5;
					ys = height/(2*Math.PI)*alpha;
					zs = depth/Math.PI*theta;
					id=j+i*outWidth+k*outWidth*outHeight;
					if (0 <= xs && xs < width && 0 <= ys && ys < height && 0 <= zs && zs < depth)
						newFrames[id] = polyfit.funcVal(data, width, height, xs, ys, zs);
					else
						newFrames[id] = boundCond;
				}
			}
		}
		return newFrames;
	}

/**
 * Builds an x*y*z volume by sampling a fitted 2D polynomial surface through poly.funcVal. The
 * value of convert picks the mapping; any value outside 0 to 10 returns an all-zero array of
 * length x*y*z.
 */
////[methods]//////////////////////////////////////////////////////////////////
	public static float[] extend2D3D(int x,int y,int z,double cx,double cy,float[] param,xPolyfit2Df poly,int convert)
	{
		// Each case fills data in z, y, x order, so num equals xloc + yloc*x + zloc*x*y. param is
		// the 2D parameter image of width x, read through poly.funcVal(param, x, X, Y).
		int xloc,yloc,zloc;
		int[] sorted;
		double X,Y,Y2,Z,cz;
		double xscale,yscale,zscale;
		double xdiff,ydiff,zdiff;
		double sqrdiff;
		// Zero-initialised; cases 6 and 10 accumulate into this array directly.
		float[] data = new float[x*y*z];
		double r,angle;
		float X2;


		switch (convert)
		{
			//horizontal mapping
			case 0:
				//determine z center
				cz = (double)(z)/2.0-0.5;
				//find the scale
				zscale = (double)y/z;
				//num in data
				int num=0;
				// Horizontal mapping: the y offset from cy and the z offset from cz (stretched by
				// zscale = y/z) form a radius that becomes the new y coordinate, while x is kept;
				// y wraps by y - 1. Example with y = 100, z = 50, cy = 50, yloc = 50, zloc = 0: cz
				// = 24.5, Z = -49, r = 49, Y = 99, which wraps to 0.
				for(zloc=0;zloc<z;zloc++)
					for(yloc=0;yloc<y;yloc++)
						for(xloc=0;xloc<x;xloc++)
						{
							X = xloc;
							Y = yloc-cy;
							Z = (zloc-cz)*zscale;
							r = Math.sqrt(Y*Y+Z*Z);
							Y = r+cy;
							if(Y<-1)
								Y += (y-1);
							else if (Y>=y-1)
								Y -= (y-1);
							data[num++] = poly.funcVal(param,x,X,Y);
						}
				break;
			//vertical mapping
			case 1:
				//determine z center
				cz = (double)(z)/2.0-0.5;
				//find the scale
				xscale = (double)x/z;
				//num in data
				num=0;
				// Vertical mapping: the same radial sweep in the x-z plane, with z stretched by
				// x/z. The radius becomes the new x coordinate, y is kept, and x wraps by x - 1.
				for(zloc=0;zloc<z;zloc++)
					for(yloc=0;yloc<y;yloc++)
						for(xloc=0;xloc<x;xloc++)
						{
							X = xloc-cx;
							Y = yloc;
							Z = (zloc-cz)*xscale;
							r = Math.sqrt(X*X+Z*Z);
							X = r+cx;
							if(X<-1)
								X += (x-1);
							else if (X>=x-1)
								X -= (x-1);
							data[num++] = poly.funcVal(param,x,X,Y);
						}
				break;
			//diagonal mapping
			case 2:
				//determine z center
				cz = (double)(z)/2.0-0.5;
				//find the scale
				zscale = (double)(x+y)/(2.0*(double)z);
				//num in data
				num=0;
				// Diagonal mapping: a 3D radius from (cx, cy, cz), with z stretched by (x +
				// y)/(2z), is laid out along the in-plane direction given by xMath.atan(X, Y);
				// both coordinates then wrap by their size minus 1.
				for(zloc=0;zloc<z;zloc++)
					for(yloc=0;yloc<y;yloc++)
						for(xloc=0;xloc<x;xloc++)
						{
							X = xloc-cx;
							Y = yloc-cy;
							Z = (zloc-cz)*zscale;
							r = Math.sqrt(X*X+Y*Y+Z*Z);
							angle = xMath.atan(X,Y);
							X = r*Math.cos(angle)+cx;
							Y = r*Math.sin(angle)+cy;
							if (X<-1)
								X += (x-1);
							else if (X>=x-1)
								X -= (x-1);
							if (Y<-1)
								Y += (y-1);
							else if (Y>=y-1)
								Y -= (y-1);
							data[num++] = poly.funcVal(param,x,X,Y);
						}
				break;
			//vertical + horizantal mapping
			case 3:
				//determine z center
				cz = (double)(z)/2.0-0.5;
				yscale = (double)y/z;
				xscale = (double)x/z;
				float avg1,avg2;
				num=0;
				// Averages the horizontal reading of case 0 and the vertical reading of case 1 for
				// each voxel.
				for(zloc=0;zloc<z;zloc++)
					for(yloc=0;yloc<y;yloc++)
						for(xloc=0;xloc<x;xloc++)
						{
							avg2=0;
							//first map
							X = xloc;
							Y = yloc-cy;
							Z = (zloc-cz)*yscale;
							r = Math.sqrt(Y*Y+Z*Z);
							Y = r+cy;
							if(Y<-1)
								Y += (y-1);
							else if (Y>=y-1)
								Y -= (y-1);
							avg1 = poly.funcVal(param,x,X,Y);
							//second map
							X = xloc-cx;
							Y = yloc;
							Z = (zloc-cz)*xscale;
							r = Math.sqrt(X*X+Z*Z);
							X = r+cx;
							if(X<-1)
								X += (x-1);
							else if (X>=x-1)
								X -= (x-1);
							avg2 = poly.funcVal(param,x,X,Y);
							data[num++] = (avg1+avg2)/2;
						}
				break;
			//vertical + horizantal + diagonal
			case 4:
				//determine z center
				cz = (double)(z)/2.0-0.5;
				yscale = (double)y/z;
				xscale = (double)x/z;
				zscale = (double)(x+y)/(2.0*(double)z);
				num=0;
				// Averages the horizontal, vertical and diagonal readings of cases 0, 1 and 2.
				for(zloc=0;zloc<z;zloc++)
					for(yloc=0;yloc<y;yloc++)
						for(xloc=0;xloc<x;xloc++)
						{
							float avg[] = new float[3];
							//first map
							X = xloc;
							Y = yloc-cy;
							Z = (zloc-cz)*yscale;
							r = Math.sqrt(Y*Y+Z*Z);
							Y = r+cy;
							if(Y<-1)
								Y += (y-1);
							else if (Y>=y-1)
								Y -= (y-1);
							avg[0] = poly.funcVal(param,x,X,Y);
							//second map
							X = xloc-cx;
							Y = yloc;
							Z = (zloc-cz)*xscale;
							r = Math.sqrt(X*X+Z*Z);
							X = r+cx;
							if(X<-1)
								X += (x-1);
							else if (X>=x-1)
								X -= (x-1);
							avg[1] = poly.funcVal(param,x,X,Y);
							//third map
							X=xloc-cx;
							Y=yloc-cy;
							Z=(zloc-cz)*zscale;
							r = Math.sqrt(X*X+Y*Y+Z*Z);
							angle = xMath.atan(X,Y);
							X = r*Math.cos(angle)+cx;
							Y = r*Math.sin(angle)+cy;
							if (X<-1)
								X += (x-1);
							else if (X>=x-1)
								X -= (x-1);
							if (Y<-1)
								Y += (y-1);
							else if (Y>=y-1)
								Y -= (y-1);
							avg[2] = poly.funcVal(param,x,X,Y);
							data[num++] = (avg[0]+avg[1]+avg[2])/3;
						}
				break;
			case 5:
				int cnt=0,ncnt=0;
				//samples falling outside the grid are kept apart and only used when none falls inside
				float dataOff=0,dataOn=0;
				//determine z center
				cz = (double)(z)/2.0-0.5;
				yscale = (double)y/z;
				xscale = (double)x/z;
				zscale = (double)(x+y)/(2.0*(double)z);
				num=0;
				// Takes the same three readings as case 4, but a reading whose coordinate needs
				// wrapping goes into dataOff and ncnt, the others into dataOn and cnt. The voxel
				// gets the mean of the in-range readings when any exist. Each map adds to exactly
				// one counter, so when cnt is 0, ncnt is 3.
				for(zloc=0;zloc<z;zloc++)
					for(yloc=0;yloc<y;yloc++)
						for(xloc=0;xloc<x;xloc++)
						{
							dataOn=0;
							dataOff=0;
							cnt=0;
							ncnt=0;
							//first map
							X = xloc;
							Y = yloc-cy;
							Z = (zloc-cz)*yscale;
							r = Math.sqrt(Y*Y+Z*Z);
							Y = r+cy;
							if(Y<-1)
							{
								ncnt++;
								// The wrap offset is applied inside the call, leaving Y itself
								// unchanged.
								dataOff += poly.funcVal(param,x,X,Y+y-1);
							}
							else if (Y>=y-1)
							{
								ncnt++;
								dataOff += poly.funcVal(param,x,X,Y-y+1);
							}
							else
							{
								cnt++;
								dataOn += poly.funcVal(param,x,X,Y);
							}
							//second map
							X = xloc-cx;
							Y = yloc;
							Z = (zloc-cz)*xscale;
							r = Math.sqrt(X*X+Z*Z);
							X = r+cx;
							if(X<-1)
							{
								ncnt++;
								dataOff += poly.funcVal(param,x,X+x-1,Y);
							}
							else if (X>=x-1)
							{
								ncnt++;
								dataOff += poly.funcVal(param,x,X-x+1,Y);
							}
							else
							{
								cnt++;
								dataOn += poly.funcVal(param,x,X,Y);
							}
							//third map
							X=xloc-cx;
							Y=yloc-cy;
							Z=(zloc-cz)*zscale;
							r = Math.sqrt(X*X+Y*Y+Z*Z);
							angle = xMath.atan(X,Y);
							X = r*Math.cos(angle)+cx;
							Y = r*Math.sin(angle)+cy;
							if (X<-1)
							{
								if (Y<-1)
								{
									ncnt++;
									dataOff += poly.funcVal(param,x,X+x-1,Y+y-1);
								}
								else if (Y>=y-1)
								{
									ncnt++;
									dataOff += poly.funcVal(param,x,X+x-1,Y-y+1);
								}
								else
								{
									ncnt++;
									dataOff += poly.funcVal(param,x,X+x-1,Y);
								}
							}
							else if (X>=x-1)
							{
								if (Y<-1)
								{
									ncnt++;
									dataOff += poly.funcVal(param,x,X-x+1,Y+y-1);
								}
								else if (Y>=y-1)
								{
									ncnt++;
									dataOff += poly.funcVal(param,x,X-x+1,Y-y+1);
								}
								else
								{
									ncnt++;
									dataOff += poly.funcVal(param,x,X-x+1,Y);
								}
							}
							else
							{
								if (Y<-1)
								{
									ncnt++;
									dataOff += poly.funcVal(param,x,X,Y+y-1);
								}
								else if (Y>=y-1)
								{
									ncnt++;
									dataOff += poly.funcVal(param,x,X,Y-y+1);
								}
								else
								{
									cnt++;
									dataOn += poly.funcVal(param,x,X,Y);
								}
							}
							if (cnt>0)
								data[num++]=dataOn/cnt;
							else
								data[num++]=dataOff/ncnt;
						}
				break;
			//weighted vertical + horizontal + diagonal
			case 6:
				num=0;
				// Case 6 blends three planar readings with triangular weights 1 - |d - n/2|*2/n,
				// which are 1 at the middle of an axis and 0 at its start; e.g. for z = 10, zloc =
				// 5 weighs 1 and zloc = 0 weighs 0. sum collects the weights per voxel for the
				// final normalisation.
				float[] sum = new float[x*y*z];
				//weight by distance from the z center
				for(zloc=0;zloc<z;zloc++)
					for(yloc=0;yloc<y;yloc++)
						for(xloc=0;xloc<x;xloc++)
						{
							// First reading: the voxel's own (x, y), weighted by its distance from
							// the z center.
							X = xloc;
							Y = yloc;
							Z = 1-Math.abs((double)zloc-(double)z/2.)*2./(double)z;
							sum[num]+=Z;
							data[num] += (float)Z*poly.funcVal(param,x,X,Y);
							num++;
						}
				//weight by distance from the y center
				num = 0;
				for(zloc=0;zloc<z;zloc++)
					for(yloc=0;yloc<y;yloc++)
						for(xloc=0;xloc<x;xloc++)
						{
							// Second reading: x is kept and zloc is rescaled to the y range as
							// (zloc*(y-1))/(z-1), weighted by the y distance; e.g. y = 100, z = 50
							// and zloc = 49 read row 99.
							X = xloc;
							Y = (zloc*(y-1))/(double)(z-1);
							Z = 1-Math.abs((double)yloc-(double)y/2.)*2./(double)y;
							sum[num]+=Z;
							data[num] += (float)Z*poly.funcVal(param,x,X,Y);
							num++;
						}
				//weight by distance from the x center
				num = 0;
				for(zloc=0;zloc<z;zloc++)
					for(yloc=0;yloc<y;yloc++)
						for(xloc=0;xloc<x;xloc++)
						{
							// Third reading: y is kept and zloc is rescaled to the x range,
							// weighted by the x distance.
							Y = yloc;
							X = (zloc*(x-1))/(double)(z-1);
							Z = 1-Math.abs((double)xloc-(double)x/2.)*2./(double)x;
							sum[num]+=Z;
							data[num] += (float)Z*poly.funcVal(param,x,X,Y);
							num++;
						}
				num=0;
				for(int q=0;q<x*y*z;q++)
				{
					// A voxel whose weights sum to 0 keeps its accumulated value, which is then
					// also 0.
					if(sum[num]!=0)
						data[num]/=sum[num];
					num++;
				}
				break;
			//weighted vertical + horizontal + diagonal
			case 7:
				//determine z center
				cz = (double)(z)/2.0-0.5;
				// Case 7 takes three radial readings per voxel, in the x-y, y-z and z-x planes.
				// Each is weighted by the inverse squared distance between the voxel offset and
				// the point that reading lands on, and the weights are normalised to sum to 1.
				zscale = (double)(x+y)/(2.0*(double)z);
				double xdiff2,ydiff2,zdiff2;
				double total;
				float[] answer = new float[3];
				double[] power = new double[3];
				num=0;
				for(zloc=0;zloc<z;zloc++)
					for(yloc=0;yloc<y;yloc++)
						for(xloc=0;xloc<x;xloc++)
						{
							xdiff = xloc-cx;
							ydiff = yloc-cy;
							zdiff = (zloc-cz)*zscale;
							r = Math.sqrt(xdiff*xdiff+ydiff*ydiff+zdiff*zdiff);
							angle = xMath.atan(xdiff,ydiff);
							X = r*Math.cos(angle);
							Y = r*Math.sin(angle);
							xdiff2 = xdiff-X;
							ydiff2 = ydiff-Y;
							zdiff2 = zdiff;
							sqrdiff = xdiff2*xdiff2+ydiff2*ydiff2+zdiff2*zdiff2;
							// power[2] is 1/sqrdiff, so a reading that lands closer to the voxel's
							// own offset weighs more.
							power[2] = Math.pow(sqrdiff,-1);
							X += cx;
							Y += cy;
							if (X<-1)
								X += (x-1);
							else if (X>=x-1)
								X -= (x-1);
							if (Y<-1)
								Y += (y-1);
							else if (Y>=y-1)
								Y -= (y-1);
							answer[2] = poly.funcVal(param,x,X,Y);
							//horizontal +vertical map
							angle = xMath.atan(ydiff,zdiff);
							X = r*Math.cos(angle);
							Y = r*Math.sin(angle);
							xdiff2 = xdiff;
							ydiff2 = ydiff-X;
							zdiff2 = zdiff-Y;
							sqrdiff = xdiff2*xdiff2+ydiff2*ydiff2+zdiff2*zdiff2;
							power[0] = Math.pow(sqrdiff,-1);
							// The y-z reading is shifted back by cy and by cz*zscale, the
							// stretched z center.
							X += cy;
							Y += cz*zscale;
							if (X<-1)
								X += (x-1);
							else if (X>=x-1)
								X -= (x-1);
							if (Y<-1)
								Y += (y-1);
							else if (Y>=y-1)
								Y -= (z-1)*zscale;
							answer[0] = poly.funcVal(param,x,X,Y);
							//horizontal +vertical map
							angle = xMath.atan(zdiff,xdiff);
							X = r*Math.cos(angle);
							Y = r*Math.sin(angle);
							xdiff2 = xdiff-Y;
							ydiff2 = ydiff;
							zdiff2 = zdiff-X;
							sqrdiff = xdiff2*xdiff2+ydiff2*ydiff2+zdiff2*zdiff2;
							power[1] = Math.pow(sqrdiff,-1);
							// The z-x reading adds back cx and the stretched z center cz*zscale.
							X += cx;
							Y += cz*zscale;
							if (X<-1)
								X += (x-1);
							else if (X>=x-1)
								X -= (z-1)*zscale;
							if (Y<-1)
								Y += (y-1);
							else if (Y>=y-1)
								Y -= (x-1);
							answer[1] = poly.funcVal(param,x,X,Y);
							//compute sum
							total = power[0]+power[1]+power[2];
							// Normalising makes the three weights sum to 1, so data holds their
							// weighted average; e.g. weights 1, 1 and 2 become 0.25, 0.25 and 0.5.
							for (int q=0;q<3;q++)
								power[q] /= total;
							data[num]=(float)(answer[0]*power[0]+answer[1]*power[1]+answer[2]*power[2]);
							num++;
						}
				break;
			//sort + weighted vertical + horizontal + diagonal
			case 8:
				//determine z center
				cz = (double)(z)/2.0-0.5;
				// Case 8 computes the same three readings and weights as case 7 but stores only
				// one reading, chosen through the index array that xSort.sort returns for the
				// weights.
				zscale = (double)(x+y)/(2.0*(double)z);
				double[] power3 = new double[3];
				float[] answer3 = new float[3];
				num=0;
				for(zloc=0;zloc<z;zloc++)
					for(yloc=0;yloc<y;yloc++)
						for(xloc=0;xloc<x;xloc++)
						{
							xdiff = xloc-cx;
							ydiff = yloc-cy;
							zdiff = (zloc-cz)*zscale;
							r = Math.sqrt(xdiff*xdiff+ydiff*ydiff+zdiff*zdiff);
							angle = xMath.atan(xdiff,ydiff);
							X = r*Math.cos(angle);
							Y = r*Math.sin(angle);
							xdiff2 = xdiff-X;
							ydiff2 = ydiff-Y;
							zdiff2 = zdiff;
							sqrdiff = xdiff2*xdiff2+ydiff2*ydiff2+zdiff2*zdiff2;
							power3[2] = Math.pow(sqrdiff,-1);
							X += cx;
							Y += cy;
							if (X<-1)
								X += (x-1);
							else if (X>=x-1)
								X -= (x-1);
							if (Y<-1)
								Y += (y-1);
							else if (Y>=y-1)
								Y -= (y-1);
							answer3[2] = poly.funcVal(param,x,X,Y);
							//horizontal +vertical map
							angle = xMath.atan(ydiff,zdiff);
							X = r*Math.cos(angle);
							Y = r*Math.sin(angle);
							xdiff2 = xdiff;
							ydiff2 = ydiff-X;
							zdiff2 = zdiff-Y;
							sqrdiff = xdiff2*xdiff2+ydiff2*ydiff2+zdiff2*zdiff2;
							power3[0] = Math.pow(sqrdiff,-1);
							X += cy;
							Y += cz*zscale;
							if (X<-1)
								X += (x-1);
							else if (X>=x-1)
								X -= (x-1);
							if (Y<-1)
								Y += (y-1);
							else if (Y>=y-1)
								Y -= (z-1)*zscale;
							answer3[0] = poly.funcVal(param,x,X,Y);
							//horizontal +vertical map
							angle = xMath.atan(zdiff,xdiff);
							X = r*Math.cos(angle);
							Y = r*Math.sin(angle);
							xdiff2 = xdiff-Y;
							ydiff2 = ydiff;
							zdiff2 = zdiff-X;
							sqrdiff = xdiff2*xdiff2+ydiff2*ydiff2+zdiff2*zdiff2;
							power3[1] = Math.pow(sqrdiff,-1);
							X += cx;
							Y += cz*zscale;
							if (X<-1)
								X += (x-1);
							else if (X>=x-1)
								X -= (z-1)*zscale;
							if (Y<-1)
								Y += (y-1);
							else if (Y>=y-1)
								Y -= (x-1);
							answer3[1] = poly.funcVal(param,x,X,Y);
							//compute sum
							total = power3[0]+power3[1]+power3[2];
							for (int q=0;q<3;q++)
								power3[q] /= total;
							// The reading stored is answer3[sorted[2]]; dividing by total above
							// does not change the relative order of the weights.
							sorted = xSort.sort(power3);
							data[num++]=answer3[sorted[2]];
						}
				break;
			//average of the three planar projections
			case 9:
				// Case 9 averages three planar readings per voxel: (x, y), (x, Y2) and (Y2, y),
				// where Y2 = (zloc*(y-1))/(z-1); e.g. y = 100, z = 50 and zloc = 49 give Y2 = 99.
				num=0;
				for(zloc=0;zloc<z;zloc++)
					for(yloc=0;yloc<y;yloc++)
						for(xloc=0;xloc<x;xloc++)
						{
							X = xloc;
							Y = yloc;
							Y2 = (zloc*(y-1))/(double)(z-1);
							avg1 = poly.funcVal(param,x,X,Y);
							avg2 = poly.funcVal(param,x,X,Y2);
							X2 = poly.funcVal(param,x,Y2,Y);
							data[num++]=(X2+avg2+avg1)/3;
						}
				break;
//			weighted vertical + horizontal + diagonal
			case 10:
				// Case 10 uses only voxels on the three central planes (xloc == x/2, yloc == y/2
				// or zloc == z/2, with integer halves). Each such plane adds one reading and one
				// count, and all other voxels stay 0; e.g. x = y = z = 9 gives central index 4.
				int num2=0;
				double ztest,xtest,ytest;
				double[] sum2 = new double[x*y*z];
				//only the center planes contribute
				num=0;
				for(zloc=0;zloc<z;zloc++)
					for(yloc=0;yloc<y;yloc++)
						for(xloc=0;xloc<x;xloc++)
						{
							X = xloc;
							Y = yloc;
							Y2 = (zloc*(y-1))/(double)(z-1);
							xtest = xloc==x/2 ? 1:0;
							ytest = yloc==y/2 ? 1:0;
							ztest = zloc==z/2 ? 1:0;
							sum2[num]+=xtest+ytest+ztest;
							data[num] += ztest*poly.funcVal(param,x,X,Y);
							data[num] += ytest*poly.funcVal(param,x,X,Y2);
							data[num] += xtest*poly.funcVal(param,x,Y2,Y);
							num++;
						}
				num2=0;
				// Dividing by the count turns the sums into means, so a voxel on two central
				// planes averages two readings.
				for(int q=0;q<x*y*z;q++)
				{
					if(sum2[num2]!=0)
						data[num2]=(float)(data[num2]/sum2[num2]);
					num2++;
				}
				break;
		}
		return data;
	}
} // end class xTransformFuncF
