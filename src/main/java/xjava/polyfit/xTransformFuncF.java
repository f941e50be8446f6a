package xjava.polyfit;

import java.io.File;
import java.io.PrintStream;
import java.util.Calendar;

import xjava.display.xDisplay;
import xjava.file.xImageVolIO;
import xjava.matrix.xMatrix;
import xjava.utilities.xArgs;
import xjava.utilities.xTimer;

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

	public static void main(String[] argv)
	{
		// Start time is stored negated so that adding the end time later yields the elapsed
		// milliseconds without a second variable.
		long starttime = -System.currentTimeMillis();


		String inputPath = null;
		String outputPath = null;
		String preamble = "x";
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
		int nmx = 0;
		int nmy = 0;
		int nmz = 0;
		int anzpnt = 3;
		int anzkoeffT = 3;
		boolean constrictKoeff = false;
		boolean cart2polar = false;
		boolean polar2cart = false;
		boolean cart2spher = false;
		boolean spher2cart = false;
		boolean disp = false;
		boolean verbose = false;


		// With no arguments the usage flag is passed, so the argument parser prints help and no
		// input path is set.
		if(argv.length == 0) argv = new String[]{"-u"};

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
		// The parser returns one slot per option in the order they were declared; oi must advance
		// through them in exactly that order, so adding or reordering an option means changing
		// both lists together.
		int oi = 0;

		// input path
		if(Oargs[oi++] != null)
			inputPath = ((String)Oargs[oi - 1]).replace('\\', '/');
		// Without an input path there is nothing to process, so the program ends quietly; this is
		// also the exit after printing usage.
		if(inputPath == null) System.exit(0);

		// output path
		if(Oargs[oi++] != null)
			outputPath = ((String)Oargs[oi - 1]).replace('\\', '/');

		if(Oargs[oi++] != null) preamble = (String)Oargs[oi - 1];

		// translation
		if(Oargs[oi++] != null)
		{
			double[] t = (double[])Oargs[oi - 1];
			if(t.length > 0) tx = t[0];
			if(t.length > 1) ty = t[1];
			if(t.length > 2) tz = t[2];
		}

		// rotation
		if(Oargs[oi++] != null)
		{
			double[] r = (double[])Oargs[oi - 1];
			// Rotation angles are given in degrees and converted to radians here; 90 becomes about
			// 1.5708.
			if(r.length > 0) rx = r[0] * Math.PI / 180.0;
			if(r.length > 1) ry = r[1] * Math.PI / 180.0;
			if(r.length > 2) rz = r[2] * Math.PI / 180.0;
		}

		// scaling
		if(Oargs[oi++] != null)
		{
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
		double y0 = 0.0;
		double z0 = 0.0;
		// Only the coordinates actually given are kept; missing ones are later replaced by the
		// image or volume center, e.g. 256 for a width of 512.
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
			double[] m = (double[])Oargs[oi - 1];
			// Matrix size follows the number of values: 16 or more gives 4 x 4, 9 to 15 gives 3 x
			// 3, 4 to 8 gives 2 x 2. Fewer than 4 values leave matrix null, so no multiplication
			// happens.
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
			int[] nm = (int[])Oargs[oi - 1];
			if(nm.length > 0) nmx = nm[0];
			if(nm.length > 1) nmy = nm[1];
			if(nm.length > 2) nmz = nm[2];
		}
		if(Oargs[oi++] != null) anzpnt = ((Integer)Oargs[oi - 1]).intValue();
		if(Oargs[oi++] != null) anzkoeffT = ((Integer)Oargs[oi - 1]).intValue();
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
		for(int i = 0; i < argv.length; i++)
			callstr += " " + argv[i];
		if(verbose) System.out.println("Call: " + callstr);
		

		if(verbose) 
			System.out.println("Start at " +
				Calendar.getInstance().getTime());


		// A directory is read as a stack of slices and processed in 3D; anything else is read as a
		// single 2D image.
		if(!(new File(inputPath).isDirectory()))
		{
			// process single 2D image
			if(verbose) System.out.println("Process single 2D image...");

			if(verbose) System.out.println("read image");
			Object[] ret = xImageVolIO.readImaX(inputPath);
			Object[] ima = new Object[1];
			ima[0] = ret[0];
			int mx = ((int[])ret[1])[0];
			int my = ((int[])ret[1])[1];
			int bitDepth = ((int[])ret[2])[0];
			int anzChannels = ((int[])ret[2])[1];

			// Center defaults apply per axis, so "-z 10" sets only x0 = 10 and y0 becomes half the
			// height.
			if(center == null || center.length <= 0) x0 = (double)mx / 2.0;
			if(center == null || center.length <= 1) y0 = (double)my / 2.0;


			if(verbose) 
			{
				if(ima[0] instanceof int[])
					System.out.println("Single int image "+mx+" x "+my);
				else if(ima[0] instanceof float[])
					System.out.println("Single float image "+mx+" x "+my);
				
			}
      

			// display original image
			if(disp == true)
			{
				// Channel count selects gray or RGB display; RGB pixels are packed into an int
				// array.
				if(anzChannels == 1)
					xDisplay.DispIma(mx, my, ima[0], "original image", true, 2);
				else
					xDisplay.DispRgbIma(mx, my, (int[])ima[0], "original image", true);
			}


			// create 2D polyfit object
			xPolyfit2Df xpf2D = new xPolyfit2Df(anzpnt, anzkoeffT, constrictKoeff);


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
					ima[0] = xTransformFuncF.scale(mx, my, ima[0], sx, sy, x0, y0, null, xpf2D);
					if(disp == true)
						xDisplay.DispIma(mx, my, ima[0], "scaled image", true, 2);
				}

				// transformation string
				if(operations != null)
				{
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
					int mx1 = mx;
					int my1 = my;
					if(nmx > 0) mx1 = nmx;
					if(nmy > 0) my1 = nmy;
					// Polar conversion consumes the requested size as its output grid, so nmx and
					// nmy are cleared to keep the final resampling step from running a second
					// time.
					nmx = 0; nmy = 0; // avoid other resampling
					if(verbose) System.out.println("cartesian to polar...");
					ima[0] = xTransformFuncF.cart2pol(mx, my, mx1, my1, x0, y0, ima[0], null, xpf2D);
					// Width and height switch to the polar grid size here, so later steps and the
					// writer use the new dimensions.
					mx = mx1;
					my = my1;

					if(disp == true)
						xDisplay.DispIma(mx, my, ima[0], "cartesian to polar", true, 2);
				}

				// resampling from polar to cartesian coordinates
				if(polar2cart == true)
				{
					// The polar grid size is kept as the source size, while mx and my become the
					// cartesian output size.
					int mxp = mx;
					int myp = my;
					if(nmx > 0) mx = nmx;
					if(nmy > 0) my = nmy;
					nmx = 0; nmy = 0; // avoid other resampling
					// The default center is recomputed from the new cartesian size, because the
					// output image may differ in size from the polar input.
					if(center == null || center.length <= 0) x0 = (double)mx / 2.0;
					if(center == null || center.length <= 1) y0 = (double)my / 2.0;

					if(verbose) System.out.println("polar to cartesian...");
					ima[0] = xTransformFuncF.pol2cart(mxp, myp, mx, my, x0, y0, ima[0], null, xpf2D);

					if(disp == true)
						xDisplay.DispIma(mx, my, ima[0], "polar to cartesian", true, 2);
				}

				// resampling
				if(nmx > 0 || nmy > 0)
				{
					if(verbose) System.out.println("resampling...");
					// mx and my are updated only after the call, since resample needs the old size
					// to read the input.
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
			if(outputPath != null)
			{
				// A directory, or a path whose last dot lies before its last slash, is treated as
				// a folder; the preamble and the input file name are then appended. For "out/" and
				// input "a/b.tif" with preamble "x" this gives "out/xb.tif". When the path is a
				// folder without a trailing slash, no separator is inserted.
				if
				(
					(new File(outputPath)).isDirectory() ||
					(outputPath.indexOf('.') >= 0 && outputPath.lastIndexOf('/') > outputPath.lastIndexOf('.'))
				)
				{
					outputPath += preamble + inputPath.substring(inputPath.lastIndexOf('/') + 1);
				}


				// The writer is chosen by source bit depth: 32-bit expects a float array and 16 or
				// 8 bit an int array, so every step must keep the pixel array type. Other bit
				// depths write nothing.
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

			// The volume is read as floats, so all 3D steps work on a single float array indexed x
			// + y*mx + z*mx*my.
			Object[] iio_ret = xImageVolIO.readVol(inputPath, 'f', false);
			int mx = ((Integer)iio_ret[0]).intValue();
			int my = ((Integer)iio_ret[1]).intValue();
			int mz = ((Integer)iio_ret[2]).intValue();
			float[] vol = (float[])iio_ret[3];
			double dx = 1;
			double dy = 1;
			double dz = 1;
			int bitDepth = 8;
			int anzChannels = 1;
			// The 3D reader returns at least nine entries; only a longer result carries voxel
			// spacing, and without it spacing stays 1 so the written volume keeps unit voxel size.
			if(iio_ret.length > 9)
			{
				dx = ((Double)iio_ret[4]).doubleValue();
				dy = ((Double)iio_ret[5]).doubleValue();
				dz = ((Double)iio_ret[6]).doubleValue();
				bitDepth = ((Integer)iio_ret[10]).intValue();
				anzChannels = ((Integer)iio_ret[11]).intValue();
			}
			// Bit depth and channel count are always taken from entries 7 and 8, after the
			// optional block, so these two values win over entries 10 and 11 whenever both are
			// present.
			bitDepth = ((Integer)iio_ret[7]).intValue();
			anzChannels = ((Integer)iio_ret[8]).intValue();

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
			// The fill-up value is the mean of all six faces of the volume; edge and corner voxels
			// are counted once per face they touch. With default scaling sx = 1 this condition is
			// always true, so the mean is computed on every 3D run.
			if(tx > 0.0 || ty > 0.0 || tz > 0.0 || rx > 0.0 || ry > 0.0 || rz > 0.0 || sx > 0.0 || sy > 0.0 || sz > 0.0)
			{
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
				// The divisor is the total number of face samples. For a 100 x 80 x 10 volume it
				// is 2*8000 + 2*1000 + 2*800 = 19600. Any face dimension of zero makes the divisor
				// zero.
				fillUpValue[0] /= (float)(2 * mx * my + 2 * mx * mz + 2 * my * mz);
			}

			// translation
			if(tx != 0.0 || ty != 0.0 || tz != 0.0)
			{
				if(verbose) System.out.println("translate...");
				rvol = xTransformFuncF.translate(mx, my, mz, rvol, tx, ty, tz, fillUpValue, xpf3D);
				if(disp == true)
					xDisplay.DispVol(mx, my, mz, 1024, 1024, 4, rvol, "translated volume", true, 2);
			}

			// rotation
			if(rx != 0.0 || ry != 0.0 || rz != 0.0)
			{
				if(verbose) System.out.println("rotate...");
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
				int mx1 = mx;
				int my1 = my;
				if(nmx > 0) mx1 = nmx;
				if(nmy > 0) my1 = nmy;
				nmx = 0; nmy = 0; // avoid other resampling
				if(verbose) System.out.println("cartesian to cylindrical...");
				// The cylindrical conversion works slice by slice with the 2D fit object; mz is
				// left unchanged.
				rvol = xTransformFuncF.cart2cyl(mx, my, mz, mx1, my1, x0, y0, rvol, null, xpf2D);
				mx = mx1;
				my = my1;

				if(disp == true)
					xDisplay.DispVol(mx, my, mz, 1024, 1024, 4, rvol, "cartesian to cylindrical", true, 2);
			}

			// resampling from cylindrical to cartesian coordinates
			if(polar2cart == true)
			{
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
				int mx1 = mx;
				int my1 = my;
				int mz1 = mz;
				if(nmx > 0) mx1 = nmx;
				if(nmy > 0) my1 = nmy;
				if(nmz > 0) mz1 = nmz;
				nmx = 0; nmy = 0; nmz = 0; // avoid other resampling
				if(verbose) System.out.println("cartesian to spherical...");
				// Spherical conversion may change all three sizes, so mx, my and mz are replaced
				// by the requested output grid.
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
				int mx1 = mx;
				int my1 = my;
				int mz1 = mz;
				if(nmx > 0) mx = nmx;
				if(nmy > 0) my = nmy;
				if(nmz > 0) mz = nmz;
				nmx = 0; nmy = 0; nmz = 0; // avoid other resampling
				// The center is recomputed from the new cartesian size unless the user fixed that
				// coordinate.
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

			
		// Adds the end time to the negated start time, giving the elapsed milliseconds.
		starttime += System.currentTimeMillis();
		if(verbose) System.out.println("total processing time: " + xTimer.calcDHMS(starttime));
	}


}
