package xjava.polyfit;
import java.io.File;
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

* Class for image transforms including translation, rotation, scaling, arbitrary matrix transforms

*/

public class xTransformFunc {
	public static final int DEBUG = 0;

	public static void main ( String[] args ) {

		// Start time is stored negated so that adding the current time at the end gives the
		// elapsed milliseconds directly.
		long procTimeMillisec = -System.currentTimeMillis();

		String imagePath = null;
		String outputPath = null;
		String preamble = "x";
		String command;
		double tx = 0., ty = 0., tz = 0.;
		double rx = 0., ry = 0., rz = 0.;
		double sx = 1., sy = 1., sz = 1.;
		String operations = null;
		double centerX = 0., centerY = 0., centerZ = 0.;
		double[] center = null;
		boolean inverse = false;
		xMatrix mat = null;
		int nmx = 0, nmy = 0, nmz = 0;
		int psplineSampleStep = 3;
		int psplineDegree = 3;
		boolean psplineDegreeHard = false;
		boolean doPol = false;
		boolean doCart = false;
		boolean doSpher = false;
		boolean doSphertoCart = false;
		boolean doDisp = false;
		boolean doVerb = false;

		// With no arguments a lone "-u" is passed on; it sets no input path, so the run ends at
		// the input-path check below.
		if ( args.length == 0 ) args = new String[]{"-u"};

		// The returned array has one slot per option, in exactly the order of the put calls below;
		// a null slot means the option was not given.
		Object[] modalArgs = xArgs.getArgs (
			args,
			"xjava.polyfit.xTransformFunc",
			"Read image file(s) in 2D or 3D and execute some of the following 2D or 3D transforms:\n"
			+ "\n"
			+ "- translation\n"
			+ "- rotation\n"
			+ "- scaling\n"
			+ "- matrix multiplication\n"
			+ "- resampling\n"
			+ "- polar / cylindical to and from cartesian coordinates\n"
			+ "- spherical to and from cartesian coordinates\n"
			+ "\n"
			+ "Write the result to tiff.  A stack of images is processed in 3D, "
			+ "a single image in 2D.",
			new xArgs ()
			.put (
				"-i  <inputPath>", 's',
				"Input path for image(s).  (Default: " + imagePath + ")"
			)
			.put (
				"-o  <outputPath>", 's',
				"Output path for image(s).  (Default: " + outputPath + ")"
			)
			.put (
				"-p  <preamble>", 's',
				"Preamble for new image(s).  (Default: " + preamble + ")"
			)
			.put (
				"-t  <tx ty [tz]>", 'd',
				"Translation.  (Default: " + tx + ", " + ty + ", " + tz + ")",
				0
			)
			.put (
				"-r  <[rx ry] rz>", 'd',
				"Rotation (degrees).  (Default: " + rx + ", " + ry + ", "+ rz + ")",
				0
			)
			.put (
				"-s  <sx sy [sz]>", 'd',
				"Scaling.  (Default: " + sx + ", " + sy + ", "+ sz + ")",
				0
			)
			.put (
				"-x  <operations...>", 's',
				"Operations: string containing translation ('t'), rotation "
				+ "('r') and / or scaling ('s') operations.  The center point "
				+ "(for rotations and scaling) might be changed at any time "
				+ "by the option 'p'.  Each operation is followed by its "
				+ "comma separated translation, rotation or scaling values.  "
				+ "Thus, an operation\n"
				+ "\n"
				+ "\"t10,-20r30\"\n"
				+ "\n"
				+ "defines a translation by (10, -20) followed by a rotation "
				+ "by 30 in degrees in 2D around the original center point.  "
				+ "Or\n"
				+ "\n"
				+ "\"s0.5,0.8,1.5p0,0,0r-10,20,30t11-22,33\"\n"
				+ "\n"
				+ "defines a scaling by (0.5, 0.8, 1.5) followed by a "
				+ "rotation by (-10, 20, 30) in degrees around (0, 0, 0), "
				+ "followd by a translation by (11, -22, 33) in 3D.  "
				+ "(Default: " + operations + ")"
			)
			.put (
				"-z  <p0x p0y [p0z]>", 'd',
				"Center coordinates.  If null, the geometric image center is being used.  "
				+ "(Default: " + center + ")",
				0
			)
			.put (
				"-b", 'b',
				"Inverse?  (Default: '" + inverse + "')"
			)
			.put (
				"-m  <m0 m1 m2 m3...>", 'd',
				"Matrix multiplication.  (Default: " + mat + ")",
				0
			)
			.put (
				"-n  <nmx nmy [nmz]>", 'i',
				"Resample image to other pixel size.  (Default: " 
				+ nmx + ", " + nmy + ", " + nmz + ")",
				0
			)
			.put (
				"-ss  <anzpnt>", 'i',
				"Array size for resampling polynom fit.  "
				+ "(Default: " + psplineSampleStep + ")"
			)
			.put (
				"-sd  <anzkoeff>", 'i',
				"Polynom degree for resampling polynom fit.  "
				+ "(Default: " + psplineDegree + ")"
			)
			.put (
				"-sg", 'b',
				"For resampling polynom fit, constrict polynom degree to "
				+ "'anzkoeffT' switch.  "
				+ "(Default: " + psplineDegreeHard + ")"
			)
			.put (
				"-ccp", 'b',
				"Convert from cartesian to polar (2D) or cylindrical (3D) coordinates.  "
				+ "(Default: '" + doPol + "')"
			)
			.put (
				"-cpc", 'b',
				"Convert from polar (2D) or cylindrical (3D) to cartesian coordinates.  "
				+ "(Default: '" + doCart + "')"
			)
			.put (
				"-ccs", 'b',
				"Convert from cartesian to spherical (3D) coordinates.  "
				+ "(Default: '" + doSpher + "')"
			)
			.put (
				"-csc", 'b',
				"Convert from spherical to cartesian (3D) coordinates.  "
				+ "(Default: '" + doSphertoCart + "')"
			)
			.put (
				"-d", 'b',
				"Display images.  (Default: '" + doDisp + "')"
			)
			.put (
				"-v", 'b',
				"Verbose.  (Default: '" + doVerb + "')"
			)
		);
		// Every read below advances this index once, in put order; adding, removing or reordering
		// an option needs the same change here or all later options shift.
		int modalArgIndex = 0;

		if ( modalArgs[modalArgIndex++] != null )
			imagePath = ((String) modalArgs[modalArgIndex - 1]).replace ( '\\', '/' );

		// Nothing can be done without an input path, so the program ends quietly with status 0.
		if ( imagePath == null ) System.exit ( 0 );

		if ( modalArgs[modalArgIndex++] != null )
			outputPath = ((String) modalArgs[modalArgIndex - 1]).replace ( '\\', '/' );

		if ( modalArgs[modalArgIndex++] != null )
			preamble = (String) modalArgs[modalArgIndex - 1];

		if ( modalArgs[modalArgIndex++] != null ) {
			double[] pos = (double[]) modalArgs[modalArgIndex - 1];
			if ( pos.length > 0 ) tx = pos[0];
			if ( pos.length > 1 ) ty = pos[1];
			if ( pos.length > 2 ) tz = pos[2];
		}

		if ( modalArgs[modalArgIndex++] != null ) {
			double[] pos = (double[]) modalArgs[modalArgIndex - 1];
			// Rotation angles are converted from degrees to radians here, e.g. 30 becomes about
			// 0.5236; all later rotation code gets radians.
			if ( pos.length > 0 ) rx = pos[0] * Math.PI / 180.;
			if ( pos.length > 1 ) ry = pos[1] * Math.PI / 180.;
			if ( pos.length > 2 ) rz = pos[2] * Math.PI / 180.;
		}

		if ( modalArgs[modalArgIndex++] != null ) {
			double[] pos = (double[]) modalArgs[modalArgIndex - 1];
			if ( pos.length > 0 ) sx = pos[0];
			if ( pos.length > 1 ) sy = pos[1];
			if ( pos.length > 2 ) sz = pos[2];
		}

		if ( modalArgs[modalArgIndex++] != null )
			operations = ((String) modalArgs[modalArgIndex - 1]).toLowerCase();

		if ( modalArgs[modalArgIndex++] != null ) {
			// The raw array is kept so later steps can tell, per axis, whether a center was given
			// or should come from the image size.
			center = (double[]) modalArgs[modalArgIndex - 1];
			if ( center.length > 0 ) centerX = center[0];
			if ( center.length > 1 ) centerY = center[1];
			if ( center.length > 2 ) centerZ = center[2];
		}

		// Boolean options carry no value; a non-null slot only means the switch was present, so
		// the default is flipped.
		if ( modalArgs[modalArgIndex++] != null ) inverse = !inverse;

		if ( modalArgs[modalArgIndex++] != null ) {
			double[] mval = (double[]) modalArgs[modalArgIndex - 1];
			// Matrix size follows the value count: 16 or more gives 4x4, 9 to 15 gives 3x3, 4 to 8
			// gives 2x2, fewer than 4 leaves no matrix.
			if ( mval.length >= 16 ) {
				mat = new xMatrix ( 4, 4, mval );
			}
			else if ( mval.length >= 9 ) {
				mat = new xMatrix ( 3, 3, mval );
			}
			else if ( mval.length >= 4 ) {
				mat = new xMatrix ( 2, 2, mval );
			}
		}

		if ( modalArgs[modalArgIndex++] != null ) {
			int[] apix = (int[]) modalArgs[modalArgIndex - 1];
			if ( apix.length > 0 ) nmx = apix[0];
			if ( apix.length > 1 ) nmy = apix[1];
			if ( apix.length > 2 ) nmz = apix[2];
		}

		if ( modalArgs[modalArgIndex++] != null ) psplineSampleStep = (Integer) modalArgs[modalArgIndex - 1];

		if ( modalArgs[modalArgIndex++] != null ) psplineDegree = (Integer) modalArgs[modalArgIndex - 1];

		if ( modalArgs[modalArgIndex++] != null ) psplineDegreeHard = !psplineDegreeHard;

		if ( modalArgs[modalArgIndex++] != null ) doPol = !doPol;

		if ( modalArgs[modalArgIndex++] != null ) doCart = !doCart;

		if ( modalArgs[modalArgIndex++] != null ) doSpher = !doSpher;

		if ( modalArgs[modalArgIndex++] != null )
			doSphertoCart = !doSphertoCart;

		if ( modalArgs[modalArgIndex++] != null ) doDisp = !doDisp;

		if ( modalArgs[modalArgIndex++] != null ) doVerb = !doVerb;

		// Rebuilds the call line only for the verbose echo.
		command = "java xjava.polyfit.xTransformFunc";
		for ( int i = 0; i < args.length; i++ )
			command = command + " " + args[i];

		if ( doVerb ) System.out.println ( "Call: " + command );

		if ( doVerb ) System.out.println (
			"Start at " + Calendar.getInstance().getTime()
		);

		///////////////////////////////////////////////////////////////////////
		//			2D
		///////////////////////////////////////////////////////////////////////
		if ( !(new File(imagePath)).isDirectory() ) {
			if ( doVerb ) System.out.println ( "Process single 2D image..." );

			// Read the images
			if ( doVerb ) System.out.println ( "read image" );
			Object[] rImages = xImageVolIO.readImaX ( imagePath );
			Object image = rImages[0];
			int nx = ((int[])rImages[1])[0];
			int ny = ((int[])rImages[1])[1];
			int bits = ((int[])rImages[2])[0];
			int bands = ((int[])rImages[2])[1];

			// If center point wasn't read from the command line, use the image
			// center
			if ( center == null || center.length <= 0 ) centerX = nx / 2.;
			if ( center == null || center.length <= 1 ) centerY = ny / 2.;

			// Display the original image
			if ( doVerb ) {
				if ( image instanceof int[] )
					System.out.println ( "Single int image " + nx + " x " + ny );
				else if ( image instanceof float[] )
					System.out.println ( "Single float image " + nx + " x " + ny );
			}
			if ( doDisp ) {
				// Single-band images go to the grayscale display; anything else is treated as
				// packed RGB ints.
				if ( bands == 1 )
					xDisplay.DispIma ( nx, ny, image, "original image", true, 2 );
				else
					xDisplay.DispRgbIma ( nx, ny, (int[]) image, "original image", true );
			}

			// Create object that may be used for several transforms
			xPolyfit2D d2 = new xPolyfit2D (
				psplineSampleStep, psplineDegree, psplineDegreeHard
			);

			// Translation
			if ( bands == 1 ) {
				// A step runs only when it changes something; zero translation, zero angle or unit
				// scaling leaves the image untouched.
				if ( tx != 0. || ty != 0. ) {
					if ( doVerb ) System.out.println ( "translate..." );
					image = translate (
						nx, ny, image, tx, ty, null, d2
					);
					if ( doDisp ) xDisplay.DispIma (
						nx, ny, image, "translated image", true, 2
					);
				}
			}
			else if ( bands == 3 ) {
				if ( tx != 0. || ty != 0. ) {
					if ( doVerb ) System.out.println ( "translate..." );
					image = translateRGB (
						nx, ny, ((int[])image), tx, ty, null, d2
					);
					if ( doDisp ) xDisplay.DispRgbIma (
						nx, ny, ((int[])image), "translated image", true
					);
				}
			}
			else {
				throw new IllegalArgumentException (
					"image with " + bands + " bands, must have either " +
					"1 or 3 bands"
				);
			}

			// Rotation
			if ( bands == 1 ) {
				if ( rx != 0. || ry != 0. ) {
					if ( doVerb ) System.out.println ( "rotate..." + rx );
					image = rotate (
						nx, ny, image, rx, centerX, centerY, null, d2
					);
					if ( doDisp ) xDisplay.DispIma (
						nx, ny, image, "rotated image", true, 2
					);
				}
			}
			else if ( bands == 3 ) {
				if ( rx != 0. || ry != 0. ) {
					if ( doVerb ) System.out.println ( "rotate..." );
					image = rotateRGB (
						nx, ny, ((int[])image), rx, centerX, centerY, null, d2
					);
					if ( doDisp ) xDisplay.DispRgbIma (
						nx, ny, ((int[])image), "rotated image", true
					);
				}
			}
			else {
				throw new IllegalArgumentException (
					"image with " + bands + " bands, must have either " +
					"1 or 3 bands"
				);
			}

			// Scaling
			if ( bands == 1 ) {
				if ( sx != 1. || sy != 1. ) {
					if ( doVerb ) System.out.println ( "scale..." );
					image = scale (
						nx, ny, image, sx, sy, centerX, centerY, null, d2
					);
					if ( doDisp ) xDisplay.DispIma (
						nx, ny, image, "scaled image", true, 2
					);
				}
			}
			else if ( bands == 3 ) {
				if ( sx != 1. || sy != 1. ) {
					if ( doVerb ) System.out.println ( "scale..." );
					image = scaleRGB (
						nx, ny, ((int[])image), sx, sy, centerX, centerY, null, d2
					);
					if ( doDisp ) xDisplay.DispRgbIma (
						nx, ny, ((int[])image), "scaled image", true
					);
				}
			}
			else {
				throw new IllegalArgumentException (
					"image with " + bands + " bands, must have either " +
					"1 or 3 bands"
				);
			}

			// Linear combination of translation, rotation and / or scaling
			if ( operations != null ) {
				xMatrix matop = xMatrix.calcMatOp (
					operations,
					new double[]{centerX, centerY},
					inverse,
					doVerb
				);
				if ( bands == 1 ) {
					if ( doVerb ) System.out.println (
						"translation, rotation, scaling operations..."
					);
					image = matmul (
						nx, ny, image, matop, centerX, centerY, null, d2
					);
					if ( doDisp ) xDisplay.DispIma (
						nx, ny, image, "t, r, s opers.", true, 2
					);
				}
				else if ( bands == 3 ) {
					if ( doVerb ) System.out.println (
						"translation, rotation, scaling operations..."
					);
					image = matmulRGB (
						nx, ny, ((int[])image), matop, centerX, centerY, null, d2
					);
					if ( doDisp ) xDisplay.DispRgbIma (
						nx, ny, ((int[])image), "t, r, s opers.", true
					);
				}
			}

			// Other matrix transform
			if ( mat != null ) {
				if ( bands == 1 ) {
					if ( doVerb ) System.out.println ( "matrix multiplication..." );
					image = matmul (
						nx, ny, image, mat, centerX, centerY, null, d2
					);
					if ( doDisp ) xDisplay.DispIma (
						nx, ny, image, "matrix multipl.", true, 2
					);
				}
				else if ( bands == 3 ) {
					if ( doVerb ) System.out.println ( "matrix multiplication..." );
					image = matmulRGB (
						nx, ny, ((int[])image), mat, centerX, centerY, null, d2
					);
					if ( doDisp ) xDisplay.DispRgbIma (
						nx, ny, ((int[])image), "matrix multipl.", true
					);
				}
			}

			// The polar grid size is the resampling size when given, else the current size; nmx
			// and nmy are then cleared so the final resampling step does not run again.
			if ( doPol ) {

				// Polar grid size: resampling size if given, else original size
				int wp = nx;
				int hp = ny;
				if ( nmx > 0 ) wp = nmx;
				if ( nmy > 0 ) hp = nmy;
				nmx = 0;
				nmy = 0;

				// Transform from cartesian to polar coordinates
				if ( bands == 1 ) {
					if ( doVerb ) System.out.println ( "cartesian to polar..." );
					image = cart2pol (
						nx, ny, wp, hp, centerX, centerY, image, null, d2
					);
					// From here on nx and ny describe the polar grid, not the cartesian input.
					nx = wp;
					ny = hp;
					if ( doDisp ) xDisplay.DispIma (
						nx, ny, image, "cartesian to polar", true, 2
					);
				}
				else if ( bands == 3 ) {
					if ( doVerb ) System.out.println ( "cartesian to polar..." );
					image = cart2polRGB (
						nx, ny, wp, hp, centerX, centerY, ((int[])image), null, d2
					);
					nx = wp;
					ny = hp;
					if ( doDisp ) xDisplay.DispRgbIma (
						nx, ny, ((int[])image), "cartesian to polar", true
					);
				}
				else {
					throw new IllegalArgumentException (
						"image with " + bands + " bands, must have either " +
						"1 or 3 bands"
					);
				}
			}
			// Here the current grid (wp, hp) is the polar input, and the resampling size, if
			// given, becomes the cartesian output size; nmx and nmy are cleared for the same
			// reason as above.
			if ( doCart ) {

				// Use resampling grid
				int wp = nx;
				int hp = ny;
				if ( nmx > 0 ) nx = nmx;
				if ( nmy > 0 ) ny = nmy;
				nmx = 0;
				nmy = 0;

				// Transform from polar to cartesian coordinates
				if ( center == null || center.length <= 0 ) centerX = nx / 2.;
				if ( center == null || center.length <= 1 ) centerY = ny / 2.;
				if ( bands == 1 ) {
					if ( doVerb ) System.out.println ( "polar to cartesian..." );
					image = pol2cart (
						wp, hp, nx, ny, centerX, centerY, image, null, d2
					);
					if ( doDisp ) xDisplay.DispIma (
						nx, ny, image, "polar to cartesian", true, 2
					);
				}
				else if ( bands == 3 ) {
					if ( doVerb ) System.out.println ( "polar to cartesian..." );
					image = pol2cartRGB (
						wp, hp, nx, ny, centerX, centerY, ((int[])image), null, d2
					);
					if ( doDisp ) xDisplay.DispRgbIma (
						nx, ny, ((int[])image), "polar to cartesian", true
					);
				}
				else {
					throw new IllegalArgumentException (
						"image with " + bands + " bands, must have either " +
						"1 or 3 bands"
					);
				}
			}

			// Resampling
			if ( nmx > 0 || nmy > 0 ) {
				if ( doVerb ) System.out.println ( "resampling..." );
				if ( bands == 1 ) {
					image = resample (
						nx, ny, image, nmx, nmy, d2
					);
					// The image now has the resampled size, so nx and ny must follow before
					// display and writing.
					nx = nmx;
					ny = nmy;
					if ( doDisp ) xDisplay.DispIma (
						nx, ny, image, "resampled image", true, 2
					);
				}
				else if ( bands == 3 ) {
					image = resampleRGB (
						nx, ny, ((int[])image), nmx, nmy, d2
					);
					nx = nmx;
					ny = nmy;
					if ( doDisp ) xDisplay.DispRgbIma (
						nx, ny, ((int[])image), "resampled image", true
					);
				}
			}

			// Write the images
			if ( doVerb ) System.out.println ( "write image..." );
			if ( outputPath != null ) {
				// If the output path is a directory, or its last dot lies before its last slash so
				// there is no file extension, preamble and input file name are appended: "out/"
				// with preamble "x" and input "a/img.tif" gives "out/ximg.tif".
				if ( (new File(outputPath)).isDirectory() ||
					outputPath.indexOf('.') >= 0 &&
					outputPath.lastIndexOf('/') > outputPath.lastIndexOf('.') ) {

					outputPath = outputPath +
					preamble +
					imagePath.substring ( imagePath.lastIndexOf('/') + 1 );
				}
				// The writer is chosen by the input bit depth; a depth other than 32, 16 or 8
				// writes nothing.
				if ( bits == 32 )
					xImageVolIO.writeIma32 ( outputPath, (double[])image, nx, ny );
				else if ( bits == 16 )
					xImageVolIO.writeIma16 ( outputPath, (int[])image, nx, ny );
				else if ( bits == 8 ) {
					if ( bands == 1 )
						xImageVolIO.writeIma ( outputPath, (int[])image, nx, ny );
					else
						xImageVolIO.writeRgbIma ( outputPath, (int[])image, nx, ny );
				}
			}
		}

		///////////////////////////////////////////////////////////////////////
		//			3D
		///////////////////////////////////////////////////////////////////////
		else {
			if ( doVerb ) System.out.println ( "Process 3D image volume..." );

			// Read the images
			Object[] headers = xImageVolIO.readVol ( imagePath, 'd', false );
			// The volume is read as doubles in x-fastest order, index ix + iy*nx + iz*nx*ny.
			int nx = (Integer) headers[0];
			int ny = (Integer) headers[1];
			int nz = (Integer) headers[2];
			double[] image = (double[]) headers[3];
			double dx = 1., dy = 1., dz = 1.;
			int channelsNewN = 8;
			int encodingNew = 1;
			// Voxel sizes and new channel or encoding values are used only when the header has
			// more than 9 entries; otherwise voxel size stays 1 in every axis.
			if ( headers.length > 9 ) {
				dx = ((Double)headers[4]).doubleValue();
				dy = ((Double)headers[5]).doubleValue();
				dz = ((Double)headers[6]).doubleValue();
				channelsNewN = ((Integer)headers[10]).intValue();
				encodingNew = ((Integer)headers[11]).intValue();
			}
			int channelsN = headers.length > 9 ? channelsNewN : ((Integer)headers[7]).intValue();
			int encoding = headers.length > 9 ? encodingNew : ((Integer)headers[8]).intValue();

			// If center point wasn't read from the command line, use the image
			// center
			if ( center == null || center.length <= 0 ) centerX = nx / 2.;
			if ( center == null || center.length <= 1 ) centerY = ny / 2.;
			if ( center == null || center.length <= 2 ) centerZ = nz / 2.;

			// Display the original image
			if ( doDisp ) xDisplay.DispVol (
				nx, ny, nz, 1024, 1024, 4, image
			);

			// All 3D steps chain through res, so each transform works on the previous result.
			double[] res = image;

			// Create object that may be used for several transforms
			xPolyfit3D d3 = new xPolyfit3D (
				psplineSampleStep, psplineDegree, psplineDegreeHard
			);
			// The cylindrical conversions take the 2D fit object, the other 3D steps the 3D one.
			xPolyfit2D d2 = new xPolyfit2D (
				psplineSampleStep, psplineDegree, psplineDegreeHard
			);

			// Mean of the surface voxel values
			double[] f0 = null;
			// With the default scaling of 1 this condition always holds, so the face mean is
			// normally computed.
			if (
				tx > 0 || ty > 0 || tz > 0 ||
				rx > 0 || ry > 0 || rz > 0 ||
				sx > 0 || sy > 0 || sz > 0
			) {
				// f0 is the mean over all six faces of the volume: z = 0, z = nz-1, y = 0, y =
				// ny-1, x = 0 and x = nx-1. It is passed to translation, rotation and scaling;
				// matrix steps get null instead.
				f0 = new double[]{0.};
				for ( int ix = 0; ix < nx; ix++ )
					for ( int iy = 0; iy < ny; iy++ )
						f0[0] += image[ix + iy * nx];
				for ( int ix = 0; ix < nx; ix++ )
					for ( int iy = 0; iy < ny; iy++ )
						f0[0] += image[ix + iy * nx + (nz - 1) * nx * ny];
				for ( int iy = 0; iy < nx; iy++ )
					for ( int iz = 0; iz < nz; iz++ )
						f0[0] += image[iy + iz * nx * ny];
				for ( int iy = 0; iy < nx; iy++ )
					for ( int iz = 0; iz < nz; iz++ )
						f0[0] += image[iy + (ny - 1) * nx + iz * nx * ny];
				for ( int ix = 0; ix < ny; ix++ )
					for ( int iz = 0; iz < nz; iz++ )
						f0[0] += image[ix * nx + iz * nx * ny];
				for ( int ix = 0; ix < ny; ix++ )
					for ( int iz = 0; iz < nz; iz++ )
						f0[0] += image[nx - 1 + ix * nx + iz * nx * ny];
				// The divisor is the total face voxel count, edges counted on each face they
				// belong to, e.g. 10x10x10 gives 600.
				f0[0] /= (2 * nx * ny + 2 * nx * nz + 2 * ny * nz);
			}

			// 3D transforms
			// Translation
			if ( tx != 0 || ty != 0 || tz != 0 ) {
				if ( doVerb ) System.out.println ( "translate..." );
				res = translate (
					nx, ny, nz, res, tx, ty, tz, f0, d3
				);
				if ( doDisp ) xDisplay.DispVol (
					nx, ny, nz, 1024, 1024, 4, res,
					"translated volume", true, 2
				);
			}
			// Rotation
			if ( rx != 0 || ry != 0 || rz != 0 ) {
				if ( doVerb ) System.out.println ( "rotate..." );
				res = rotate (
					nx, ny, nz, res, rx, ry, rz, centerX, centerY, centerZ, f0, d3
				);
				if ( doDisp ) xDisplay.DispVol (
					nx, ny, nz, 1024, 1024, 4, res,
					"rotated volume", true, 2
				);
			}
			// Scaling
			if ( sx != 1 || sy != 1  || sz != 1 ) {
				if ( doVerb ) System.out.println ( "scale..." );
				res = scale (
					nx, ny, nz, res, sx, sy, sz, centerX, centerY, centerZ, f0, d3
				);
				if ( doDisp ) xDisplay.DispVol (
					nx, ny, nz, 1024, 1024, 4, res,
					"scaled volume", true, 2
				);
			}
			// Linear combination of translation, rotation and / or scaling
			if ( operations != null ) {
				xMatrix matop = xMatrix.calcMatOp (
					operations,
					new double[]{centerX, centerY, centerZ},
					inverse,
					doVerb
				);
				if ( doVerb ) System.out.println (
					"translation, rotation, scaling operations..."
				);
				res = matmul (
					nx, ny, nz, res, matop, centerX, centerY, centerZ, null, d3
				);
				if ( doDisp ) xDisplay.DispVol (
					nx, ny, nz, 1024, 1024, 4, res,
					"t, r, s opers.", true, 2
				);
			}
			// Other matrix transform
			if ( mat != null ) {
				if ( doVerb ) System.out.println ( "matrix multiplication..." );
				res = matmul (
					nx, ny, nz, res, mat, centerX, centerY, centerZ, null, d3
				);
				if ( doDisp ) xDisplay.DispVol (
					nx, ny, nz, 1024, 1024, 4, res,
					"matrix multipl.", true, 2
				);
			}

			// The cylindrical grid changes only x and y; nz is kept, and nmx and nmy are cleared
			// so resampling does not repeat.
			if ( doPol ) {

				// Cylindrical grid size: resampling size if given, else original size
				int wp = nx;
				int hp = ny;
				if ( nmx > 0 ) wp = nmx;
				if ( nmy > 0 ) hp = nmy;
				nmx = 0;
				nmy = 0;

				// Transform from cartesian to cylindrical coordinates
				if ( doVerb ) System.out.println ( "cartesian to cylindrical..." );
				res = cart2cyl (
					nx, ny, nz, wp, hp, centerX, centerY, res, null, d2
				);
				nx = wp;
				ny = hp;
				if ( doDisp ) xDisplay.DispVol (
					nx, ny, nz, 1024, 1024, 4, res,
					"cartesian to cylindrical", true, 2
				);
			}
			// The current grid is the cylindrical input, and the output x and y take the
			// resampling size when given; the z size is unchanged.
			if ( doCart ) {

				// Use resampling grid
				int wp = nx;
				int hp = ny;
				if ( nmx > 0 ) nx = nmx;
				if ( nmy > 0 ) ny = nmy;
				nmx = 0;
				nmy = 0;

				// Transform from cylindrical to cartesian coordinates
				if ( center == null || center.length <= 0 ) centerX = nx / 2.;
				if ( center == null || center.length <= 1 ) centerY = ny / 2.;
				if ( doVerb ) System.out.println ( "cylindrical to cartesian..." );
				res = cyl2cart (
					wp, hp, nx, ny, nz, centerX, centerY, res, null, d2
				);
				if ( doDisp ) xDisplay.DispVol (
					nx, ny, nz, 1024, 1024, 4, res,
					"cylindrical to cartesian", true, 2
				);
			}
			// Spherical conversion may change all three sizes; nmx, nmy and nmz are then cleared.
			if ( doSpher ) {

				// Spherical grid size: resampling size if given, else original size
				int wp = nx;
				int hp = ny;
				int zp = nz;
				if ( nmx > 0 ) wp = nmx;
				if ( nmy > 0 ) hp = nmy;
				if ( nmz > 0 ) zp = nmz;
				nmx = 0;
				nmy = 0;
				nmz = 0;

				// Transform from cartesian to spherical coordinates
				if ( doVerb ) System.out.println ( "cartesian to spherical..." );
				res = cart2spher (
					nx, ny, nz, wp, hp, zp,
					centerX, centerY, centerZ,
					res, null, d3
				);
				nx = wp;
				ny = hp;
				nz = zp;
				if ( doDisp ) xDisplay.DispVol (
					nx, ny, nz, 1024, 1024, 4, res,
					"cartesian to spherical", true, 2
				);
			}
			// The output grid takes the resampling size per axis when given; the centers are then
			// reset from it unless given explicitly.
			if ( doSphertoCart ) {

				// Use resampling grid
				int wp = nx;
				int hp = ny;
				int zp = nz;
				if ( nmx > 0 ) nx = nmx;
				if ( nmy > 0 ) ny = nmy;
				if ( nmz > 0 ) nz = nmz;
				nmx = 0;
				nmy = 0;
				nmz = 0;

				// Transform from spherical to cartesian coordinates
				if ( center == null || center.length <= 0 ) centerX = nx / 2.;
				if ( center == null || center.length <= 1 ) centerY = ny / 2.;
				if ( center == null || center.length <= 2 ) centerZ = nz / 2.;
				if ( doVerb ) System.out.println ( "spherical to cartesian..." );
				res = spher2cart (
					wp, hp, zp, nx, ny, nz,
					centerX, centerY, centerZ,
					res, null, d3
				);
				if ( doDisp ) xDisplay.DispVol (
					nx, ny, nz, 1024, 1024, 4, res,
					"spherical to cartesian", true, 2
				);
			}

			// Resampling
			if ( nmx > 0 || nmy > 0 || nmz > 0 ) {
				if ( doVerb ) System.out.println ( "resampling..." );
				if ( nmz <= 0 ) nmz = nz;
				res = resample (
					nx, ny, nz, res, nmx, nmy, nmz, d3, doVerb
				);
				nx = nmx;
				ny = nmy;
				nz = nmz;
				if ( doDisp ) xDisplay.DispVol (
					nx, ny, nz, 1024, 1024, 4, res,
					"resampled volume", true, 2
				);
			}

			// Write the images
			if ( outputPath != null ) {
				if ( doVerb ) System.out.println ( "write image volume..." );
				// The flag passed here is true only when the input had more than 8 channels; voxel
				// sizes from the header are written back unchanged.
				xImageVolIO.writeVol (
					outputPath,
					preamble,
					false,
					channelsN > 8,
					res,
					new int[]{nx, ny, nz},
					new double[]{dx, dy, dz}
				);
			}
		}

		if ( doVerb ) {
			System.out.println ( "Finished at "+
				Calendar.getInstance().getTime() );
			System.out.println ( "total processing time: " +
				xTimer.calcDHMS(procTimeMillisec + System.currentTimeMillis()) );
		}
	}

/**
 * Collection contains some methods for function analysis using Polyfit
 * interpolations functions
 */
	
	// translate of two-dimensional integer data "data_in" of size "width x height"
	// with offset "( xVector_out, yVector_out )" and polyfitting func "func".
	//
	// if vector_out out of range, result is filled with "border_value"
	// whenever border_value==null, data_in border averages is used
	//
	// REMARK: "xVector_out" and "yVector_out" can be any real number
	public static int[] translate( int width,int height, int[] data_in,
	                               double xVector_out,double yVector_out,
								   int[] border_value, xPolyfit2D func ) {
		double[] data_double = new double[width*height];
		for( int k=0; k<width*height; k++ )
			data_double[k] = (double)data_in[k];
		double[] transformedDouble;
		// setup border_value
		if( border_value==null ) {
			// The border mean sums the first and last rows and the first and last columns, so each
			// of the four corner pixels is counted twice; the divisor 2*width+2*height matches
			// that count. For a 3x2 image, 3+3+2+2=10 samples are averaged.
			double[] border_double = new double[]{ 0. };
			// get border averages
			for( int k=0; k<width; k++ )
				border_double[0] += data_double[k];
			for( int k=0; k<width; k++ )
				border_double[0] += data_double[k+(height-1)*width];
			for( int k=0; k<height; k++ )
				border_double[0] += data_double[0+k*width];
			for( int k=0; k<height; k++ )
				border_double[0] += data_double[(width-1)+k*width];
			// An empty image (width or height 0) would make this divide by zero, and the index
			// loops above assume at least one row and column.
			border_double[0] /= (double)(2*width+2*height);
			// This calls the double[] 2D translate, which fills every out-of-range pixel with
			// border_double[0] because the array is never empty.
			transformedDouble = translate( width,height, data_double, xVector_out,
										   yVector_out, border_double, func );
		}
		// use border_value as double[]
		else transformedDouble = translate( width,height, data_double, xVector_out,
										    yVector_out, new double[]{(double)border_value[0]}, func );
		// convert double result to int
		int[] transformedInt = new int[width*height];
		for( int k=0; k<width*height; k++ )
			transformedInt[k] = (int)Math.round( transformedDouble[k] );
		return transformedInt;
	}



	public static int[] translateRGB( int width, int height, int[] data_in,
			double xVector_out, double yVector_out, int[] border_value, xPolyfit2D myFunc ){

		double[][] data_double = new double[3][width*height];

		for( int i = 0; i < width * height; i++ ){
			// get RBG
			data_double[0][i] = (new Color( data_in[i] ) ).getRed();
			data_double[1][i] = (new Color( data_in[i] ) ).getGreen();
			data_double[2][i] = (new Color( data_in[i] ) ).getBlue();
		}

		// set up border value
		int red_border = 0;
		int green_border = 0;
		int blue_border = 0;

		if( border_value == null ){
			// get border averages for red, green, blue
			for( int k2 = 0; k2 < width; k2++ ){
				// The same border pixels as in translate, corners counted twice, summed per
				// channel in int; each channel is at most 255 per sample, so the sums only
				// overflow for very large images.
				red_border += (new Color( data_in[k2] ) ).getRed()
				+ (new Color( data_in[k2 + (height-1)*width] ) ).getRed();
				green_border += (new Color( data_in[k2] ) ).getGreen()
				+ (new Color( data_in[k2 + (height-1)*width] ) ).getGreen();
				blue_border += (new Color( data_in[k2] ) ).getBlue()
				+ (new Color( data_in[k2 + (height-1)*width] ) ).getBlue();
			}
			for( int k2 = 0; k2 < height; k2++ ){
				red_border += (new Color( data_in[k2*width] ) ).getRed()
				+ (new Color( data_in[(width-1)+k2*width] ) ).getRed();
				green_border += (new Color( data_in[k2*width] ) ).getGreen()
				+ (new Color( data_in[(width-1)+k2*width] ) ).getGreen();
				blue_border += (new Color( data_in[k2*width] ) ).getBlue()
				+ (new Color( data_in[(width-1)+k2*width] ) ).getBlue();
			}

			// The channel mean is rounded before use, so the border of each channel is a whole
			// number from 0 to 255.
			red_border = (int)Math.round( (double)red_border / (2.*(width+height)) );
			green_border = (int)Math.round( (double)green_border / (2.*(width+height)) );
			blue_border = (int)Math.round( (double)blue_border / (2.*(width+height)) );
		}

		// set red, green, blue transformation to each corresponding channel
		for( int k3 = 0; k3 < 3; k3++){
			double[] myBorder = null;
			if( border_value == null ){
				if( k3 == 0 ) myBorder = new double[]{ red_border };
				else if( k3 == 1 ) myBorder = new double[]{ green_border };
				else if( k3 == 2 ) myBorder = new double[]{ blue_border };
				data_double[k3] = translate( width, height, data_double[k3],
						xVector_out, yVector_out, myBorder, myFunc );
			}
			else{
				// A supplied border_value[0] is treated as a packed RGB int and split into
				// channels; its alpha is ignored.
				if( k3 == 0 ) myBorder = new double[]{ (new Color( border_value[0] ) ).getRed() };
				else if( k3 == 1 ) myBorder = new double[]{ (new Color( border_value[0] ) ).getGreen() };
				else if( k3 == 2 ) myBorder = new double[]{ (new Color( border_value[0] ) ).getBlue() };
				data_double[k3] = translate( width, height, data_double[k3],
						xVector_out, yVector_out, myBorder, myFunc );
			}
		}
		// convert back to RBG
		int[] data_out = new int[width*height];
		for( int k4 = 0; k4 < width * height; k4++ ){
			int red = (int)Math.round( data_double[0][k4] );
			int green = (int)Math.round( data_double[1][k4] );
			int blue = (int)Math.round( data_double[2][k4] );
			// Interpolation can overshoot past 0 or 255; clamping keeps Color from throwing on
			// out-of-range components. The output is always opaque, since the input alpha is
			// dropped.
			red = (red > 0) ? red : 0;
			red = (red < 255) ? red : 255;
			green = (green > 0) ? green : 0;
			green = (green < 255) ? green : 255;
			blue = (blue > 0) ? blue : 0;
			blue = (blue < 255) ? blue : 255;
			data_out[k4] = (new Color( red, green, blue ) ).getRGB();
		}
		return data_out;

	}

	// 1D //
	//
	// translate of one-dimensional data "data_in" of length "n" on
	// "data_out" with offset "vector_out" and polyfitting func "func".
	//
	// if vector_out out of range, result is filled with "border_value"
	// whenever border_value is null or empty, func is evaluated everywhere
	//
	// REMARK: "vector_out" can be any real number
	public static double[] translate( int n,double[] data_in,
	                                  double vector_out,double[] border_value, xPolyfit1D func ) {
		double[] data_out = new double[n];
		if( border_value!=null && border_value.length>0 ) {
			for( int k=0; k<n; k++ ) {
				// The source position is k-vector_out, so a positive vector_out shifts content
				// toward higher indices; the range test rounds that position, so e.g.
				// vector_out=0.4 keeps k=0 inside (round(-0.4)=0) and funcVal is then asked for
				// position -0.4.
				if( 0<=Math.round(k-vector_out) && Math.round(k-vector_out)<n )
					data_out[k] = func.funcVal( data_in, k-vector_out );
				else data_out[k] = border_value[0];
			}
		}
		else {
			for( int k=0; k<n; k++ )
				data_out[k] = func.funcVal( data_in, k-vector_out );
		}
		return data_out;
	}
	
	// 1D //
	//
	// translate of one-dimensional data "data_in" of length "n" starting at
	// "first_index" on "data_out" with offset "vector_out" and polyfitting func "func".
	//
	// if vector_out out of range, result is filled with "border_value"
	// whenever border_value is null or empty, func is evaluated everywhere
	//
	// REMARK: "vector_out" can be any real number
	public static double[] translate( int n,int first_index,double[] data_in,
	                                  double vector_out,double[] border_value, xPolyfit1D func ) {
		double[] data_out = new double[n];
		if( border_value!=null && border_value.length>0 ) {
			for( int k=0; k<n; k++ ) {
				// The range test checks k-vector_out against 0..n-1 without first_index, while
				// funcVal is evaluated at first_index+k-vector_out, so the window is judged
				// relative to its own start.
				if( 0<=Math.round(k-vector_out) && Math.round(k-vector_out)<n )
					data_out[k] = func.funcVal( data_in,first_index+k-vector_out );
				else data_out[k] = border_value[0];
			}
		}
		else {
			for( int k=0; k<n; k++ )
				data_out[k] = func.funcVal( data_in,first_index+k-vector_out );
		}
		return data_out;
	}
	
	// 1D //
	//
	// translate of one-dimensional data "data_in" of length "n" on
	// "data_out" with offset "vector_out" and polyfitting func "func"
	// starting at "first_index_out" of "data_out".
	//
	// if vector_out out of range, result is filled with "border_value"
	// whenever border_value is null or empty, func is evaluated everywhere
	//
	// REMARK: "vector_out" can be any real number
	public static void translate( int n, int first_index_in,double[] data_in,double vector_out,
								  int first_index_out,double[] data_out,
								  double[] border_value, xPolyfit1D func ) {
		if( border_value!=null && border_value.length>0 ) {
			for( int k=0; k<n; k++ ) {
				// Inside or outside is decided on k-vector_out alone; first_index_in and
				// first_index_out only offset the read and write positions, and data_out must hold
				// first_index_out+n entries.
				if( 0<=Math.round(k-vector_out) && Math.round(k-vector_out)<n )
					data_out[first_index_out+k] = func.funcVal( data_in,first_index_in+k-vector_out );
				else data_out[first_index_out+k] = border_value[0];
			}
		}
		else {
			for( int k=0; k<n; k++ )
				data_out[first_index_out+k] = func.funcVal( data_in,first_index_in+k-vector_out );
		}
	}
	
	
	
	// 2D //
	//
	// translate of two-dimensional data "data_in" of size "n1 x n2" on
	// "data_out" with offset "( vector_out_0, vector_out_1 )" and
	// polyfitting func "func".
	//
	// if vector_out out of range, result is filled with "border_value"
	// whenever border_value is null or empty, func is evaluated everywhere
	//
	// REMARK: "vector_out_0" and "vector_out_1" can be any real number
	public static double[] translate( int n1,int n2,double[] data_in,
	                                  double vector_out_0,double vector_out_1,double[] border_value, xPolyfit2D func ) {
		double[] data_out = new double[n1*n2];
		if( border_value!=null && border_value.length>0 ) {
			for( int k2=0; k2<n2; k2++ ) {
				for( int k1=0; k1<n1; k1++ ) {
					// Both axes must round into range; if either falls outside, the whole sample
					// takes border_value[0]. Data is stored row-major, index k1+k2*n1, with k1 the
					// fast axis of length n1.
					if( 0<=Math.round(k1-vector_out_0) && Math.round(k1-vector_out_0)<n1 &&
					        0<=Math.round(k2-vector_out_1) && Math.round(k2-vector_out_1)<n2 )
						data_out[k1+k2*n1] = func.funcVal( data_in,n1,k1-vector_out_0,k2-vector_out_1 );
					else data_out[k1+k2*n1] = border_value[0];
				}
			}
		}
		else {
			for( int k2=0; k2<n2; k2++ ) {
				for( int k1=0; k1<n1; k1++ ) {
					data_out[k1+k2*n1] = func.funcVal( data_in,n1,k1-vector_out_0,k2-vector_out_1 );
				}
			}
		}
		return data_out;
	}
	
	// 2D //
	//
	// translate of two-dimensional data "data_in" (int[], double[] or float[])
	// of size "n1 x n2" on "data_out" with offset "( vector_out_0, vector_out_1 )"
	// and polyfitting func "func".
	//
	// if vector_out out of range, result is filled with "border_value"
	//
	// REMARK: "vector_out_0" and "vector_out_1" can be any real number
	public static Object translate( int n1,int n2,Object data_in,
	                                double vector_out_0,double vector_out_1,
	                                Object border_value,xPolyfit2D func ) throws IllegalArgumentException {
	                                	// integer //
		if( data_in instanceof int[] && (border_value==null||border_value instanceof int[]) ) {
			// A null border_value passes both the int[] and double[] tests, so a null border with
			// int[] data takes the border-average path here, while for double[] or float[] data it
			// evaluates func everywhere instead.
			return translate( n1,n2,(int[])data_in,vector_out_0,vector_out_1,(int[])border_value,func );
		}
		// double //
		else if( data_in instanceof double[] && (border_value==null||border_value instanceof double[]) ) {
			return translate( n1,n2,(double[])data_in,vector_out_0,vector_out_1,(double[])border_value,func );
		}
		// float //
		else if( data_in instanceof float[] && (border_value==null||border_value instanceof float[]) ) {
			// float data is widened to double and the result stays double[]; it is not converted
			// back to float.
			double[] data_in_double = new double[((float[])data_in).length];
			for( int c=0; c<((float[])data_in).length; c++ ) data_in_double[c] = (double)((float[])data_in)[c];
			double[] border_value_double = null;
			if( border_value!=null ) {
				border_value_double = new double[((float[])border_value).length];
				for( int c=0; c<((float[])border_value).length; c++ ) {
					border_value_double[c] = (double)((float[])border_value)[c];
				}
			}
			return translate(n1,n2,data_in_double,vector_out_0,vector_out_1,border_value_double,func);
		}
		// error //
		throw new IllegalArgumentException( "invalid data type "+data_in.getClass()+" for \"translate\"" );
	}
	
	// 3D //
	//
	// translate of three-dimensional data "data_in" of size "n1 x n2 x n3" on
	// "data_out" with offset "( vector_out_0, vector_out_1, vector_out_2 )"
	// using polyfitting func "func".
	//
	// if vector_out out of range, result is filled with "border_value"
	// whenever border_value==null, data_in border averages is used
	//
	// REMARK: "vector_out_0", "vector_out_1" and "vector_out_2" can be any real number
	public static double[] translate( int n1,int n2,int n3,double[] data_in,
	                                  double vector_out_0,double vector_out_1,double vector_out_2,
	                                  double[] border_value,xPolyfit3D func ) {
		// setup border_value if not specified
		if( border_value==null ) {
			// init border value
			border_value = new double[]{ 0 };
			// top
			for( int k2=0; k2<n1; k2++ )
				for( int k3=0; k3<n2; k3++ )
					border_value[0] += data_in[k2+k3*n1];
			// bottom
			for( int k2=0; k2<n1; k2++ )
				for( int k3=0; k3<n2; k3++ )
					border_value[0] += data_in[k2+k3*n1+(n3-1)*n1*n2];
			// left
			for( int k1=0; k1<n1; k1++ )
				for( int k3=0; k3<n3; k3++ )
					border_value[0] += data_in[k1+k3*n1*n2];
			// right
			for( int k1=0; k1<n1; k1++ )
				for( int k3=0; k3<n3; k3++ )
					border_value[0] += data_in[k1+(n2-1)*n1+k3*n1*n2];
			// front
			for( int k2=0; k2<n2; k2++ )
				for( int k3=0; k3<n3; k3++ )
					border_value[0] += data_in[k2*n1+k3*n1*n2];
			// back
			for( int k2=0; k2<n2; k2++ )
				for( int k3=0; k3<n3; k3++ )
					border_value[0] += data_in[(n1-1)+k2*n1+k3*n1*n2];
			// equalize
			border_value[0] /= (double)(2*n1*n2+2*n1*n3+2*n2*n3);
		}
		// translate data_in one by one to data_out
		double[] data_out = new double[n1*n2*n3];
		// border where border_value
		if( border_value!=null && border_value.length>0 ) {
			// Data is laid out with k1 fastest, then k2, then k3: index k1+k2*n1+k3*n1*n2.
			for( int k3=0; k3<n3; k3++ ) {
				for( int k2=0; k2<n2; k2++ ) {
					for( int k1=0; k1<n1; k1++ ) {
						if( 0<=Math.round(k1-vector_out_0) && Math.round(k1-vector_out_0)<n1 &&
						        0<=Math.round(k2-vector_out_1) && Math.round(k2-vector_out_1)<n2 &&
						        0<=Math.round(k3-vector_out_2) && Math.round(k3-vector_out_2)<n3 )
							data_out[k1+k2*n1+k3*n1*n2] = func.funcVal( data_in,n1,n2,k1-vector_out_0,k2-vector_out_1,k3-vector_out_2 );
						else data_out[k1+k2*n1+k3*n1*n2] = border_value[0];
					}
				}
			}
		}
		else {
			for( int k3=0; k3<n3; k3++ ) {
				for( int k2=0; k2<n2; k2++ ) {
					for( int k1=0; k1<n1; k1++ ) {
						data_out[k1+k2*n1+k3*n1*n2] = func.funcVal( data_in,n1,n2,k1-vector_out_0,k2-vector_out_1,k3-vector_out_2 );
					}
				}
			}
		}
		return data_out;
	}
	
	// 2D //
	//
	// rotate with specified angle "phi" of two-dimensional data "data_in"
	// of size "n1 x n2" around point "( center_0, center_1 )"
	// and polyfitting function "func".
	//
	// if data point rotate out of range, result is filled with "border_value"
	// whenever border_value==null, data_in border averages is used
	//
	public static int[] rotate( int n1,int n2,int[] data_in,double phi,double center_0,double center_1,
							    int[] border_value,xPolyfit2D func ) {
		// convert data_in to double data_in_double
		double[] data_in_double = new double[n1*n2];
		for( int k=0; k<n1*n2; k++ )
			data_in_double[k] = (double)data_in[k];
		double[] data_out_double;
		// setup border_value
		if( border_value==null ) {
			double[] border_value_double = new double[]{ 0. };
			// get border_value_double by border averages of data_in_double
			for( int k=0; k<n1; k++ )
				border_value_double[0] += data_in_double[k];
			for( int k=0; k<n1; k++ )
				border_value_double[0] += data_in_double[k+(n2-1)*n1];
			for( int k=0; k<n2; k++ )
				border_value_double[0] += data_in_double[0+k*n1];
			for( int k=0; k<n2; k++ )
				border_value_double[0] += data_in_double[(n1-1)+k*n1];
			// The same edge mean as in translate: corners are counted twice and the divisor
			// 2*n1+2*n2 matches that count.
			border_value_double[0] /= (double)(2*n1+2*n2);
			// get data_out_double by rotation of data_in_double
			data_out_double = rotate( n1,n2,data_in_double,phi,center_0,center_1,border_value_double,func );
		}
		else {
			// use border_value as double[]
			data_out_double = rotate( n1,n2,data_in_double,phi,center_0,center_1,new double[]{(double)border_value[0]},func );
		}
		// convert double to int result
		int[] data_out = new int[n1*n2];
		for( int k=0; k<n1*n2; k++ )
			data_out[k] = (int)Math.round( data_out_double[k] );
		return data_out;
	}



	public static int[] rotateRGB( int width, int height, int[] data_in,
			double phi, double angleRot_0, double angleRot_1, int[] border_value, xPolyfit2D myFunc ){

		double[][] data_double = new double[3][width*height];

		for( int i = 0; i < width * height; i++ ){
			// get RBG
			data_double[0][i] = (new Color( data_in[i] ) ).getRed();
			data_double[1][i] = (new Color( data_in[i] ) ).getGreen();
			data_double[2][i] = (new Color( data_in[i] ) ).getBlue();
		}

		// set up border value
		int red_border = 0;
		int green_border = 0;
		int blue_border = 0;

		if( border_value == null ){
			// get border averages for red, green, blue
			for( int k2 = 0; k2 < width; k2++ ){
				red_border += (new Color( data_in[k2] ) ).getRed()
				+ (new Color( data_in[k2 + (height-1)*width] ) ).getRed();
				green_border += (new Color( data_in[k2] ) ).getGreen()
				+ (new Color( data_in[k2 + (height-1)*width] ) ).getGreen();
				blue_border += (new Color( data_in[k2] ) ).getBlue()
				+ (new Color( data_in[k2 + (height-1)*width] ) ).getBlue();
			}
			for( int k2 = 0; k2 < height; k2++ ){
				red_border += (new Color( data_in[k2*width] ) ).getRed()
				+ (new Color( data_in[(width-1)+k2*width] ) ).getRed();
				green_border += (new Color( data_in[k2*width] ) ).getGreen()
				+ (new Color( data_in[(width-1)+k2*width] ) ).getGreen();
				blue_border += (new Color( data_in[k2*width] ) ).getBlue()
				+ (new Color( data_in[(width-1)+k2*width] ) ).getBlue();
			}

			red_border = (int)Math.round( (double)red_border / (2.*(width+height)) );
			green_border = (int)Math.round( (double)green_border / (2.*(width+height)) );
			blue_border = (int)Math.round( (double)blue_border / (2.*(width+height)) );
		}

		// set red, green, blue transformation to each corresponding channel
		for( int k3 = 0; k3 < 3; k3++){
			double[] myBorder = null;
			if( border_value == null ){
				if( k3 == 0 ) myBorder = new double[]{ red_border };
				else if( k3 == 1 ) myBorder = new double[]{ green_border };
				else if( k3 == 2 ) myBorder = new double[]{ blue_border };
				// Each channel is rotated on its own with the same angle and center, so the
				// channels stay aligned.
				data_double[k3] = rotate( width, height, data_double[k3],
						phi, angleRot_0, angleRot_1, myBorder, myFunc );
			}
			else{
				// The supplied border_value[0] is read as a packed RGB int, as in translateRGB.
				if( k3 == 0 ) myBorder = new double[]{ (new Color( border_value[0] ) ).getRed() };
				else if( k3 == 1 ) myBorder = new double[]{ (new Color( border_value[0] ) ).getGreen() };
				else if( k3 == 2 ) myBorder = new double[]{ (new Color( border_value[0] ) ).getBlue() };
				data_double[k3] = rotate( width, height, data_double[k3],
						phi, angleRot_0, angleRot_1, myBorder, myFunc );
			}
		}
		// convert back to RBG
		int[] data_out = new int[width*height];
		// Like translateRGB, the channels are clamped to 0..255 and repacked as opaque.
		for( int k4 = 0; k4 < width * height; k4++ ){
			int red = (int)Math.round( data_double[0][k4] );
			int green = (int)Math.round( data_double[1][k4] );
			int blue = (int)Math.round( data_double[2][k4] );
			red = (red > 0) ? red : 0;
			red = (red < 255) ? red : 255;
			green = (green > 0) ? green : 0;
			green = (green < 255) ? green : 255;
			blue = (blue > 0) ? blue : 0;
			blue = (blue < 255) ? blue : 255;
			data_out[k4] = (new Color( red, green, blue ) ).getRGB();
		}
		return data_out;

	}



	// 2D //
	//
	// rotate with specified angle "phi" of two-dimensional data "data_in"
	// of size "n1 x n2" around point "( center_0, center_1 )"
	// and polyfitting function "func".
	//
	// if data point rotate out of range, result is filled with "border_value"
	// whenever border_value==null, data_in border averages is used
	//
	public static double[] rotate( int n1,int n2,double[] data_in,
	                               double phi,double center_0,double center_1,
								   double[] border_value, xPolyfit2D func ) {
		// setup border_value if not specified
		if( border_value==null ) {
			// init border value
			border_value = new double[]{ 0 };
			// top
			for( int k2=0; k2<n1; k2++ )
				border_value[0] += data_in[k2];
			// bottom
			for( int k2=0; k2<n1; k2++ )
				border_value[0] += data_in[k2+(n2-1)*n1];
			// left
			for( int k1=0; k1<n2; k1++ )
				border_value[0] += data_in[k1*n1];
			// right
			for( int k1=0; k1<n2; k1++ )
				border_value[0] += data_in[(n1-1)+k1*n1];
			// equalize
			border_value[0] /= (double)(2*n1+2*n2);
		}
		// rotate data_in one by one to data_out
		double[] data_out = new double[n1*n2];
		// border where border_value
		if( border_value!=null && border_value.length>0 ) {
			for( int k2=0, k1; k2<n2; k2++ ) {
				for( k1=0; k1<n1; k1++ ) {
					// The center is rounded for the offset from the pixel but added back
					// unrounded, so a fractional center shifts the result by its fractional part;
					// e.g. center_0=2.5 gives data_in_0=k1-3 (Math.round rounds half up) plus 2.5.
					int data_in_0 = k1-(int)Math.round(center_0);
					int data_in_1 = k2-(int)Math.round(center_1);
					// This is the inverse mapping: for each output pixel it finds the source
					// position by rotating its offset by phi about the center, so every output
					// pixel gets exactly one value and no holes appear.
					double data_out_0 = data_in_0*Math.cos(phi)-data_in_1*Math.sin(phi)+center_0;
					double data_out_1 = data_in_0*Math.sin(phi)+data_in_1*Math.cos(phi)+center_1;
					// Unlike translate, this test uses the unrounded source position, so a point
					// at -0.2 goes to the border while translate would keep it.
					if( 0<=data_out_0 && data_out_0<n1 && 0<=data_out_1 && data_out_1<n2 )
						data_out[k1+k2*n1] = func.funcVal( data_in,n1,data_out_0,data_out_1 );
					else data_out[k1+k2*n1] = border_value[0];
				}
			}
		}
		else {
			// With no border value, funcVal is also called for source positions outside the grid,
			// so its behaviour there decides the result.
			for( int k2=0, k1; k2<n2; k2++ ) {
				for( k1=0; k1<n1; k1++ ) {
					int data_in_0 = k1-(int)Math.round(center_0);
					int data_in_1 = k2-(int)Math.round(center_1);
					double data_out_0 = data_in_0*Math.cos(phi)-data_in_1*Math.sin(phi)+center_0;
					double data_out_1 = data_in_0*Math.sin(phi)+data_in_1*Math.cos(phi)+center_1;
					data_out[k1+k2*n1] = func.funcVal( data_in,n1,data_out_0,data_out_1 );
				}
			}
		}
		return data_out;
	}
	
	

/**
 * Provides scale and rotation transform of images - 2D and 3D arrays
 */
    //--------------------------------------------------------------------
    /**
     * Rotation of array representing image; general case.
     * <p>
     * xPolyfit2D is used for interpolation
     */
    public static Object rotate(int w, int h,
				Object data,
				double alpha, double beta, double gamma,
				Object bkg,
				xPolyfit2D ipf
				)
    {
	// A null bkg matches every branch, so the data type alone picks the overload. A bkg of a
	// different array type falls through to the exception.
	if ( (data instanceof int[])
	     && ( (bkg==null) || (bkg instanceof int[]) ) ) {
	    return
		rotate(w,h,
		       (int[])data,
		       alpha, beta, gamma,
		       (int[])bkg,
		       ipf
		       );
	} else if ( (data instanceof double[])
		    && ( (bkg==null) || (bkg instanceof double[]) ) ) {
	    return
		rotate(w,h,
		       (double[])data,
		       alpha, beta, gamma,
		       (double[])bkg,
		       ipf
		       );
	} else if ( (data instanceof float[])
		    && ( (bkg==null) || (bkg instanceof float[]) ) ) {
	    // float input is widened to double, so the result comes back as double[], not float[].
	    double[] dob = new double[((float[])data).length];
	    for (int i = 0;i<((float[])data).length;i++)
		dob[i] = ((float[])data)[i];
	    double[] dbb = null;
	    if (bkg != null) {
		dbb = new double[((float[])bkg).length];
		for (int i = 0;i<((float[])bkg).length;i++)
		    dbb[i] = ((float[])bkg)[i];
	    }

	    return
		rotate(w,h,
		       dob,
		       alpha, beta, gamma,
		       dbb,
		       ipf
		       );
	} else {
	    // A null data reaches this branch and data.getClass() throws NullPointerException instead.
	    throw new IllegalArgumentException("invalid data type "
					       + data.getClass()
					       + " for \"rotate\""
					       );
	}	
    }
    //--------------------------------------------------------------------
    /**
     * Rotation of array representing image; general case.
     * <p>
     * Rotation angles are given in radians.
     * If bkg==null, background value is estimated as average over first
     * and last slices and frame of initial image.
     * Points mapped outside the initial image get the background value.
     * <p>
     * xPolyfit3D is used for interpolation
     */
    public static double[] rotate(int w, int h, int d,
				  double[] data,
				  double alpha, double beta, double gamma,
                                  double shiftX, double shiftY, double shiftZ,
				  double[] bkg,
				  xPolyfit3D ipf
				  )
    {
	// Background is the plain mean of the six outer faces of the volume: the first and last z
	// slices, the first and last y rows, and the first and last x columns.
	if (bkg == null) {
	    bkg = new double[1];
	    bkg[0] = 0.0d;
	    for (int x = 0; x < w; x++) {
		for (int y = 0; y < h; y++) {
		    bkg[0] += data[x + y*w];
		}
	    }
	    for (int x = 0; x < w; x++) {
		for (int y = 0; y < h; y++) {
		    bkg[0] += data[x + y*w + (d-1) * w*h];
		}
	    }
	    for (int x = 0; x < w; x++) {
		for (int z = 0; z < d; z++) {
		    bkg[0] += data[x + z*w*h];
		}
	    }
	    for (int x = 0; x < w; x++) {
		for (int z = 0; z < d; z++) {
		    bkg[0] += data[x + (h-1)*w+z*w*h];
		}
	    }
            for (int y = 0; y < h; y++) {
		for (int z = 0; z < d; z++) {
		    bkg[0] += data[y*w + z*w*h];
		}
	    }
            for (int y = 0; y < h; y++) {
		for (int z = 0; z < d; z++) {
		    bkg[0] += data[w-1 + y*w + z*w*h];
		}
	    }
	    // Divisor counts each face cell once, but edge cells are summed twice and corner cells
	    // three times. Example: w=h=d=2 sums 24 values and divides by 24, weighting all 8 corners
	    // equally.
	    bkg[0] /= (double)(2*w*h+2*w*d+2*h*d);
	}

	double[] data_rt = new double[w*h*d];

	// After the null branch above, bkg is never null here. Only an empty bkg array reaches the
	// else branch, which skips the bounds test and passes every mapped point to the interpolator.
	if ( (bkg != null) && (bkg.length > 0) ) { // -- checking "location"

	    int xyz = 0;
	    for (int z = 0; z < d; z++) {
		for (int y = 0; y < h; y++) {
		    for (int x = 0; x < w; x++) {
			// Shifts are rounded to whole pixels for the centre offset, but the unrounded shift is
			// added back after rotation. A fractional shift therefore moves the whole result by
			// the fractional part.
			int xt = x - (int)Math.round(shiftX);
			int yt = y - (int)Math.round(shiftY);
			int zt = z - (int)Math.round(shiftZ);
			// Inverse mapping: each output voxel looks up its source position in the input.
			// Example: with alpha=beta=0 and gamma=pi/2, a point one step along +x relative to the
			// centre reads from one step along +y.
			double xx = xt*Math.cos(gamma)*Math.cos(beta)
			    +yt*(-Math.sin(gamma)*Math.cos(alpha)
				 +Math.cos(gamma)*Math.sin(beta)*Math.sin(alpha))
			    +zt*(Math.sin(gamma)*Math.sin(alpha)
				 +Math.cos(gamma)*Math.sin(beta)*Math.cos(alpha))
                            + shiftX;
			double yy = xt*Math.sin(gamma)*Math.cos(beta)
			    +yt*(Math.cos(gamma)*Math.cos(alpha)
				 +Math.sin(gamma)*Math.sin(beta)*Math.sin(alpha))
			    +zt*(-Math.cos(gamma)*Math.sin(alpha)
				 +Math.sin(gamma)*Math.sin(beta)*Math.cos(alpha))
                            + shiftY;
			double zz = -xt*Math.sin(beta)
			    +yt*Math.cos(beta)*Math.sin(alpha)
			    +zt*Math.cos(beta)*Math.cos(alpha)
                            + shiftZ;
			// The upper bound is strict, so a point exactly on the last index w, h or d counts as
			// outside and gets the background.
			if ( (0 <= xx) && (xx < w) 
			     && (0 <= yy) && (yy < h)
			     && (0 <= zz) && (zz < d) ) {
			    // Output index xyz runs x fastest, then y, then z, matching the x + y*w + z*w*h
			    // layout of the input.
			    data_rt[xyz] = ipf.funcVal(data,w,h, xx,yy,zz);
			} else {
			    data_rt[xyz] = bkg[0];
			}
			xyz++;
		    }
		}
	    }

	} else { // -- not checking "location"
	    int xyz = 0;
	    for (int z = 0; z < d; z++) {
		for (int y = 0; y < h; y++) {
		    for (int x = 0; x < w; x++) {
			int xt = x - (int)Math.round(shiftX);
			int yt = y - (int)Math.round(shiftY);
			int zt = z - (int)Math.round(shiftZ);
			// Same coordinates as the checked branch, passed straight to the interpolator with no
			// bounds test.
			data_rt[xyz] = ipf.funcVal(data,w,h,
						   xt*Math.cos(gamma)*Math.cos(beta)
						   +yt
						   *(-Math.sin(gamma)*Math.cos(alpha)
                                                     +Math.cos(gamma)*Math.sin(beta)*Math.sin(alpha))
						   +zt
						   *(Math.sin(gamma)*Math.sin(alpha)
                                                     +Math.cos(gamma)*Math.sin(beta)*Math.cos(alpha))
                                                   + shiftX,
						   xt*Math.sin(gamma)*Math.cos(beta)
						   +yt
						   *(Math.cos(gamma)*Math.cos(alpha)
                                                     +Math.sin(gamma)*Math.sin(beta)*Math.sin(alpha))
						   +zt
						   *(-Math.cos(gamma)*Math.sin(alpha)
                                                     +Math.sin(gamma)*Math.sin(beta)*Math.cos(alpha))
                                                   + shiftY,
						   -xt*Math.sin(beta)
						   +yt*Math.cos(beta)*Math.sin(alpha)
						   +zt*Math.cos(beta)*Math.cos(alpha)
                                                   + shiftZ);
			xyz++;
		    }
		}
	    }
	}

	return data_rt;
    }
    //--------------------------------------------------------------------
    /**
     * Scale of array representing image; general case for int.
     * <p>
     * xPolyfit2D is used for interpolation
     */
    public static int[] scale(int w, int h,
			      int[] data,
			      double sx, double sy,
                              double shiftX, double shiftY, 
			      int[] bkg,
			      xPolyfit2D ipf)
    {
	// Works on a double copy so the double overload can interpolate. The result is rounded back to
	// int, with halves rounding up.
	double[] data1 = new double[w*h];
	for (int i = 0;i<w*h;i++) data1[i] = (double)data[i];
	double[] data_s;
	// Background is the mean of the four border lines. Corner pixels are counted twice. Example:
	// w=h=2 sums 8 values and divides by 8.
	if (bkg==null) {
	    double[] bkg1 = new double[1];
	    bkg1[0] = 0.0d;
	    for (int x = 0; x < w; x++) bkg1[0] += data1[x];
	    for (int x = 0; x < w; x++) bkg1[0] += data1[x + (h-1)*w];
	    for (int y = 0; y < h; y++) bkg1[0] += data1[y*w];
	    for (int y = 0; y < h; y++) bkg1[0] += data1[w-1 + y*w];
	    bkg1[0] /= (2*w+2*h);
	    data_s = scale(w,h,data1,sx,sy,shiftX, shiftY, 
                           bkg1,ipf);
	} else data_s = 
		   scale(w,h,data1,sx,sy,shiftX, shiftY, 
                         new double[]{(double)bkg[0]},ipf);

	int[] data_st = new int[w*h];
	// No clamping is applied, so interpolation overshoot can give values outside the input range.
	for (int i = 0;i<w*h;i++) data_st[i] = (int)Math.round(data_s[i]);

	return data_st;
    }
    //--------------------------------------------------------------------
    /**
     * Scale of array representing RGB image; general case for int.
     * <p>
     * xPolyfit2D is used for interpolation
     */
    public static int[] scaleRGB(int w,int h,
                                 int[] data,
				 double sx, double sy,
                                 double shiftX, double shiftY,int[] boundaryColor,
				 xPolyfit2D ipf)
    {

	// Alpha is dropped. Each channel is scaled on its own, and the rebuilt pixels are opaque.
	double[][] data3d = new double[3][w*h];
	for (int i = 0;i<w*h;i++) {
	    data3d[0][i] = (double)(new Color(data[i])).getRed();
	    data3d[1][i] = (double)(new Color(data[i])).getGreen();
	    data3d[2][i] = (double)(new Color(data[i])).getBlue();
	}

	int br = 0;
	int bg = 0;
	int bb = 0;


	// Channel sums stay in int. Each pixel adds at most 255, so overflow needs a border of
	// millions of pixels.
	if (boundaryColor == null) {
	    for (int y=0; y<h; y++) {
		br += (new Color(data[y*w])).getRed();
		br += (new Color(data[w-1 + y*w])).getRed();
		
		bg += (new Color(data[y*w])).getGreen();
		bg += (new Color(data[w-1 + y*w])).getGreen();
		
		bb += (new Color(data[y*w])).getBlue();
		bb += (new Color(data[w-1 + y*w])).getBlue();
	    }
	    for (int x=0; x<w; x++) {
		br += (new Color(data[x])).getRed()
		    + (new Color(data[x + (h-1)*w])).getRed();
		
		bg += (new Color(data[x])).getGreen()
		    + (new Color(data[x + (h-1)*w])).getGreen();
		
		bb += (new Color(data[x])).getBlue()
		    + (new Color(data[x + (h-1)*w])).getBlue();
	    }
	    
	    // Divisor 2*(w+h) equals the number of border reads, with corners counted twice.
	    br = (int)Math.round(br/(2.0d*(w+h)));
	    bg = (int)Math.round(bg/(2.0d*(w+h)));
	    bb = (int)Math.round(bb/(2.0d*(w+h)));
	}
	for (int i = 0;i<3;i++) {
	    double[] bkg3 = null;

	    if (boundaryColor == null) {
		if (i == 0) bkg3 = new double[]{br};
		else if (i == 1) bkg3 = new double[]{bg};
		else if (i == 2) bkg3 = new double[]{bb};
		data3d[i] = scale(w,h,
                                  data3d[i],sx,sy,shiftX, shiftY,
                                  bkg3,ipf);
	    } else {
		// Only boundaryColor[0] is read. Its alpha is ignored.
		if (i == 0) bkg3 = 
				new double[]{(new Color(boundaryColor[0])).getRed()};
		else if (i == 1) bkg3 = 
				     new double[]{(new Color(boundaryColor[0])).getGreen()};
		else if (i == 2) bkg3 = 
				     new double[]{(new Color(boundaryColor[0])).getBlue()};
		data3d[i] = scale(w,h,data3d[i],sx,sy,shiftX, shiftY,bkg3,ipf);
	    }
	}

	int[] data2d = new int[w*h];
	for (int i = 0; i < w*h; i++) {
	    int r = (int)Math.round(data3d[0][i]);
	    int g = (int)Math.round(data3d[1][i]);
	    int b = (int)Math.round(data3d[2][i]);
	    // Clamping to 0..255 is required because the Color constructor throws for out-of-range
	    // components, which interpolation overshoot can produce.
	    r = (r>0) ? r : 0;
	    r = (r<255) ? r : 255;
	    g = (g>0) ? g : 0;
	    g = (g<255) ? g : 255;
	    b = (b>0) ? b : 0;
	    b = (b<255) ? b : 255;
	    Color cPix = new Color(r,g,b);
	    data2d[i] = cPix.getRGB();
	}
	return data2d;
    }
    //--------------------------------------------------------------------
    /**
     * Scale of array representing image; general case for double.
     * <p>
     * xPolyfit2D is used for interpolation
     */
    public static double[] scale(int w, int h,
				 double[] data,
				 double sx, double sy, 
                                 double shiftX, double shiftY, 
				 double[] bkg,
				 xPolyfit2D ipf)
    {

	// Same border-mean background as the int overload. It runs only when the caller passes null.
	if (bkg == null) {
	    bkg = new double[1];
	    bkg[0] = 0.0d;
	    for (int x = 0; x < w; x++) bkg[0] += data[x];
	    for (int x = 0; x < w; x++) bkg[0] += data[x + (h-1)*w];
	    for (int y = 0; y < h; y++) bkg[0] += data[y*w];
	    for (int y = 0; y < h; y++) bkg[0] += data[w-1 + y*w];
	    bkg[0] /= (2*w+2*h);
	}

	double[] data_s = new double[w*h];

	// bkg is non-null here, so the unchecked branch runs only for an empty array.
	if ( (bkg != null) && (bkg.length > 0) ) { // -- checking "location"

	    for (int y = 0; y < h; y++) {
		for (int x = 0; x < w; x++) {
		    int xt = x - (int)Math.round(shiftX);
		    int yt = y - (int)Math.round(shiftY);
		    // Inverse scale about the rounded shift. Example: sx=2 and shiftX=0 make output x=10
		    // read source x=5, which magnifies the image.
		    double xx = xt/sx + shiftX;
		    double yy = yt/sy + shiftY;
		    // A source position outside [0,w) or [0,h) takes the background. The upper bound is
		    // strict.
		    if ( (0 <= xx) && (xx < w) 
			 && (0 <= yy) && (yy < h) ) {
			data_s[x+y*w] = ipf.funcVal(data,w,xx,yy);
		    } else {
			data_s[x+y*w] = bkg[0];
		    }
		}
	    }
	} else { // -- not checking "location"
	    for (int y = 0; y < h; y++) {
		for (int x = 0; x < w; x++) {
		    int xt = x - (int)Math.round(shiftX);
		    int yt = y - (int)Math.round(shiftY);
		    // sx or sy equal to 0 makes the coordinates infinite or NaN, and they are passed to
		    // the interpolator unchecked.
		    data_s[x+y*w] = ipf.funcVal(data,w,xt/sx + shiftX,yt/sy + shiftY);
		}
	    }	    
	}
	return data_s;
    }

    //--------------------------------------------------------------------
    /**
     * Scale of array representing image; general case.
     * <p>
     * xPolyfit2D is used for interpolation
     */
    public static Object scale(int w, int h, Object data,
			       double sx, double sy, 
                               double shiftX, double shiftY, Object bkg, xPolyfit2D ipf)
     {
	 // Dispatch mirrors rotate: int[] keeps int output, and float[] is widened to double[].
	 if ( (data instanceof int[])
	      && ( (bkg==null) || (bkg instanceof int[]) ) ) {
	     return
		 scale(w,h,
		       (int[])data,
		       sx, sy, 
                       shiftX, shiftY, (int[])bkg,ipf);
	 } else if ( (data instanceof double[])
		     && ( (bkg==null) || (bkg instanceof double[]) ) ) {
	     return
		 scale(w,h,
		       (double[])data,
		       sx,sy, 
                       shiftX, shiftY, (double[])bkg,ipf);
	 } else if ( (data instanceof float[])
		     && ( (bkg==null) || (bkg instanceof float[]) ) ) {
	     double[] dob = new double[((float[])data).length];
	     for (int i = 0;i<((float[])data).length;i++)
		 dob[i] = ((float[])data)[i];
	     double[] dbb = null;
	     if (bkg != null) {
		 dbb = new double[((float[])bkg).length];
		 for (int i = 0;i<((float[])bkg).length;i++)
		     dbb[i] = ((float[])bkg)[i];
	     }
	     
	     return
		 scale(w,h,
		       dob,
		       sx,sy, 
                       shiftX, shiftY, dbb,ipf);
	 } else {
	     throw new IllegalArgumentException("invalid data type "
						+ data.getClass()
						+ " for \"scale\""
						);
	 }
     }

    //--------------------------------------------------------------------
    /**
     * Scaling of array representing image; general case.
     * <p>
     * If bkg==null, background value is estimated as average over first
     * and last slices and frame of initial image.
     * Points mapped outside the initial image get the background value.
     * <p>
     * xPolyfit3D is used for interpolation
     */
    public static double[] scale(int w, int h, int d,
				 double[] data,
				 double sx, double sy, double sz,
                                 double shiftX, double shiftY, double shiftZ,
				 double[] bkg,
				 xPolyfit3D ipf
				 )
    {
	// Same six-face mean background as the 3D rotate. Edge and corner voxels count more than once.
	if (bkg == null) {
	    bkg = new double[1];
	    bkg[0] = 0.0d;
	    for (int x = 0; x < w; x++) {
		for (int y = 0; y < h; y++) {
		    bkg[0] += data[x + y*w];
		}
	    }
	    for (int x = 0; x < w; x++) {
		for (int y = 0; y < h; y++) {
		    bkg[0] += data[x + y*w + (d-1) * w*h];
		}
	    }
	    for (int x = 0; x < w; x++) {
		for (int z = 0; z < d; z++) {
		    bkg[0] += data[x + z*w*h];
		}
	    }
	    for (int x = 0; x < w; x++) {
		for (int z = 0; z < d; z++) {
		    bkg[0] += data[x + (h-1)*w+z*w*h];
		}
	    }
            for (int y = 0; y < h; y++) {
		for (int z = 0; z < d; z++) {
		    bkg[0] += data[y*w + z*w*h];
		}
	    }
            for (int y = 0; y < h; y++) {
		for (int z = 0; z < d; z++) {
		    bkg[0] += data[w-1 + y*w + z*w*h];
		}
	    }
	    bkg[0] /= (double)(2*w*h+2*w*d+2*h*d);
	}

	double[] data_s = new double[w*h*d];

	if ( (bkg != null) && (bkg.length > 0) ) { // -- checking "location"

	    int xyz = 0;
	    for (int z = 0; z < d; z++) {
		for (int y = 0; y < h; y++) {
		    for (int x = 0; x < w; x++) {
			int xt = x - (int)Math.round(shiftX);
			int yt = y - (int)Math.round(shiftY);
			int zt = z - (int)Math.round(shiftZ);
			// Per-axis inverse scale. Example: sz=0.5 makes output slice z read source slice 2*z
			// about the centre, which shrinks the volume along z.
			double xx = xt/sx + shiftX;
			double yy = yt/sy + shiftY;
			double zz = zt/sz + shiftZ;
			if ( (0 <= xx) && (xx < w) 
			     && (0 <= yy) && (yy < h)
			     && (0 <= zz) && (zz < d) ) {
			    data_s[xyz] = ipf.funcVal(data,w,h, xx,yy,zz);
			} else {
			    data_s[xyz] = bkg[0];
			}
			xyz++;
		    }
		}
	    }

	} else { // -- not checking "location"
	    int xyz = 0;
	    for (int z = 0; z < d; z++) {
		for (int y = 0; y < h; y++) {
		    for (int x = 0; x < w; x++) {
			int xt = x - (int)Math.round(shiftX);
			int yt = y - (int)Math.round(shiftY);
			int zt = z - (int)Math.round(shiftZ);
			data_s[xyz] = ipf.funcVal(data,w,h,
						  xt/sx + shiftX,
                                                  yt/sy + shiftY,
						  zt/sz + shiftZ);
			xyz++;
		    }
		}
	    }
	}

	return data_s;
    }
    //--------------------------------------------------------------------

    /**
     * Matrix transform of array representing image.
     * <p>
     * xPolyfit2D is used for interpolation
     */
    public static int[] matmul(int w, int h,
			       int[] data,
			       xMatrix mat_transform,
			       double sx,double sy,
			       int[] bkg,
			       xPolyfit2D ipf)
    {
	double[] data1 = new double[w*h];
	for (int i = 0;i<w*h;i++) data1[i] = (double)data[i];
	double[] data_s;
	// Same border-mean background and int rounding as the int scale. Only bkg[0] is used.
	if (bkg==null) {
	    double[] bkg1 = new double[1];
	    bkg1[0] = 0.0d;
	    for (int x = 0; x < w; x++) bkg1[0] += data1[x];
	    for (int x = 0; x < w; x++) bkg1[0] += data1[x + (h-1)*w];
	    for (int y = 0; y < h; y++) bkg1[0] += data1[y*w];
	    for (int y = 0; y < h; y++) bkg1[0] += data1[w-1 + y*w];
	    bkg1[0] /= (2*w+2*h);
	    data_s = matmul(w,h,data1,
			    mat_transform,
			    sx,sy,
			    bkg1,ipf);
	} else data_s = 
		   matmul(w,h,data1,
			  mat_transform,
			  sx,sy,
			  new double[]{(double)bkg[0]},ipf);

	int[] data_st = new int[w*h];
	for (int i = 0;i<w*h;i++) data_st[i] = (int)Math.round(data_s[i]);

	return data_st;
    }
    //--------------------------------------------------------------------

/**
<p> Some associate functions used for vector or image transformations, such as matrix transformations, resampling etc.
*/
/**
<p> Transformation of an 2D RGB color image defined by a {@link xMatrix}.
* @param w the image width (number of horizontal pixels)
* @param h the image height (number of vertical pixels)
* @param data RGB color image to be transformed
* @param matrix the {@link xMatrix} of the transformation (must be 2D or 3D matrix)
* @param px x center of the transformation <x,y>
* @param py y center of the transformation <x,y>
* @param zc color for pixels in the area around the image : if zc is not <code>null</code>, then all out-of-range pixels are set to zc
* @param polyfit the interpolation function used by the transformation (linear, cubic, etc.)
 */

  static public int[] matmulRGB(int w, int h, int[] data, xMatrix matrix, double px, double py, int[] zc, xPolyfit2D polyfit) {
    // Each channel is split into its own double plane so the scalar matmul can interpolate red,
    // green and blue separately. java.awt.Color(int) ignores the alpha bits, so alpha is not
    // carried through.
    double[][] res = new double[3][w*h];
    for (int i=0; i<w*h; i++) {
      res[0][i] = (new java.awt.Color(data[i])).getRed();
      res[1][i] = (new java.awt.Color(data[i])).getGreen();
      res[2][i] = (new java.awt.Color(data[i])).getBlue();
    }
    // When zc is null, the fill colour for each channel is the mean of the image border. Corner
    // pixels are counted twice, which is why the divisor is 2*(w+h) and not the perimeter pixel
    // count.
    int rc = 0, gc = 0, bc = 0;
    if (zc == null) {
      for (int i=0; i<w; i++) {
        // Adds the top row (index i) and the bottom row (index i+(h-1)*w) in one pass.
        rc += (new java.awt.Color(data[i])).getRed() + (new java.awt.Color(data[i+(h-1)*w])).getRed();
        gc += (new java.awt.Color(data[i])).getGreen() + (new java.awt.Color(data[i+(h-1)*w])).getGreen();
        bc += (new java.awt.Color(data[i])).getBlue() + (new java.awt.Color(data[i+(h-1)*w])).getBlue();
      }
      for (int i=0; i<h; i++) {
        // Adds the left column (i*w) and the right column (w-1+i*w). For example, with w=4 and h=3
        // the totals hold 2*(4+3)=14 samples.
        rc += (new java.awt.Color(data[i*w])).getRed() + (new java.awt.Color(data[w-1+i*w])).getRed();
        gc += (new java.awt.Color(data[i*w])).getGreen() + (new java.awt.Color(data[w-1+i*w])).getGreen();
        bc += (new java.awt.Color(data[i*w])).getBlue() + (new java.awt.Color(data[w-1+i*w])).getBlue();
      }
      // The means are rounded to whole channel values before being passed on as one-element fill
      // arrays.
      rc = (int)Math.round(rc/(2.0*(w+h)));
      gc = (int)Math.round(gc/(2.0*(w+h)));
      bc = (int)Math.round(bc/(2.0*(w+h)));
    }
    // A non-null zc array is always passed to matmul, so its own border averaging never runs for
    // RGB input. Only zc[0] of the caller's array is used.
    for (int i=0; i<3; i++) {
      double[] zcd = null;
      if (zc == null) {
        if (i == 0) zcd = new double[]{(double)rc};
        else if (i == 1) zcd = new double[]{(double)gc};
        else if (i == 2) zcd = new double[]{(double)bc};
        res[i] = matmul(w, h, res[i], matrix, px, py, zcd, polyfit);
      } else {
        if (i == 0) zcd = new double[]{new java.awt.Color(zc[0]).getRed()};
        else if (i == 1) zcd = new double[]{new java.awt.Color(zc[0]).getGreen()};
        else if (i == 2) zcd = new double[]{new java.awt.Color(zc[0]).getBlue()};
        res[i] = matmul(w, h, res[i], matrix, px, py, zcd, polyfit);
      }
    }
    // Interpolation such as cubic can overshoot, so each channel is rounded and clamped to 0..255
    // before repacking. Color(r,g,b) would reject values outside that range, and the result is
    // fully opaque.
    int[] rgb = new int[w*h];
    for (int i=0; i<w*h; i++) {
      int r = (int)Math.round(res[0][i]);
      int g = (int)Math.round(res[1][i]);
      int b = (int)Math.round(res[2][i]);
      r = (r > 0) ? r : 0;
      r = (r < 255) ? r : 255;
      g = (g > 0) ? g : 0;
      g = (g < 255) ? g : 255;
      b = (b > 0) ? b : 0;
      b = (b < 255) ? b : 255;
      rgb[i] = (new java.awt.Color(r, g, b)).getRGB();
    }
    return rgb;
  }

/**
<p> Transformation of an 2D image (elevation map, grey image etc.) defined by a {@link xMatrix}.
* @param w the image width (number of horizontal pixels)
* @param h the image height (number of vertical pixels)
* @param data image to be transformed
* @param matrix the {@link xMatrix} of the transformation (must be 2D or 3D matrix)
* @param px x center of the transformation <x,y>
* @param py y center of the transformation <x,y>
* @param zc color for pixels in the area around the image : if zc is not <code>null</code>, then all out-of-range pixels are set to zc
* @param polyfit the interpolation function used by the transformation (linear, cubic, etc.)
 */

  static public double[] matmul(int w, int h, double[] data, xMatrix matrix, double px, double py, double[] zc, xPolyfit2D polyfit) {
    // With no fill value given, the fill is the border mean over 2w+2h samples, with the corners
    // counted twice. After this step zc is never null.
    if (zc == null) {
      zc = new double[]{0.};
      for (int i=0; i<w; i++) zc[0] += data[i];
      for (int i=0; i<w; i++) zc[0] += data[i+(h-1)*w];
      for (int i=0; i<h; i++) zc[0] += data[i*w];
      for (int i=0; i<h; i++) zc[0] += data[w-1+i*w];
      zc[0] /= (double)(2*w + 2*h);
    }
    // ind walks the output in row-major order (x fastest), matching data[x+y*w].
    int ind = 0;
    double[] res = new double[w*h];
    // Since zc is non-null here, the branch without a fill value runs only when the caller passes
    // an empty zc array. That branch hands every coordinate to polyfit, including points outside
    // the image.
    if (zc != null && zc.length > 0) {
      // A 2x2 matrix is a pure linear map about the centre (px,py). A 3x3 matrix adds the shift
      // taken from entries (2,0) and (2,1).
      if (matrix.getnh() == 2 && matrix.getnv() == 2) {
        for (int y=0; y<h; y++) {
          for (int x=0; x<w; x++) {
            // The centre is rounded for the integer offset but added back unrounded. So with
            // px=10.4, pixel x=10 maps to 0*m+10.4, not 10.
            int xc = (int)Math.round(px);
            int yc = (int)Math.round(py);
            // This is an inverse mapping: each output pixel pulls its value from source position
            // (x1,y1), so the output has no holes.
            double x1 = matrix.get(0, 0)*(x-xc) + matrix.get(1, 0)*(y-yc) + px;
            double y1 = matrix.get(0, 1)*(x-xc) + matrix.get(1, 1)*(y-yc) + py;
                          // The upper bounds are exclusive. A source point at exactly x1==w takes
                          // the fill value instead of being interpolated.
                          if (0. <= x1 && x1 < (double)w && 0. <= y1 && y1 < (double)h)
              res[ind] = polyfit.funcVal(data, w, x1, y1);
            else
              res[ind] = zc[0];
            ind++;
          }
        }
      } else if (matrix.getnh() == 3 && matrix.getnv() == 3) {
        for (int y=0; y<h; y++) {
          for (int x=0; x<w; x++) {
            int xc = (int)Math.round(px);
            int yc = (int)Math.round(py);
            double x1 = matrix.get(0, 0)*(x-xc) + matrix.get(1, 0)*(y-yc) + matrix.get(2, 0) + px;
            double y1 = matrix.get(0, 1)*(x-xc) + matrix.get(1, 1)*(y-yc) + matrix.get(2, 1) + py;
            if (0. <= x1 && x1 < (double)w && 0. <= y1 && y1 < (double)h)
              res[ind] = polyfit.funcVal(data, w, x1, y1);
            else
              res[ind] = zc[0];
            ind++;
          }
        }
      } else throw new IllegalArgumentException("mul: illegal matrix size "+matrix.getnh()+", "+matrix.getnv());
    } else {
      // Reached only with an empty zc. Here polyfit.funcVal must itself handle coordinates outside
      // 0..w and 0..h.
      if (matrix.getnh() == 2 && matrix.getnv() == 2) {
        for (int y=0; y<h; y++) {
          for (int x=0; x<w; x++) {
            int xc = (int)Math.round(px);
            int yc = (int)Math.round(py);
            double x1 = matrix.get(0, 0)*(x-xc) + matrix.get(1, 0)*(y-yc) + px;
            double y1 = matrix.get(0, 1)*(x-xc) + matrix.get(1, 1)*(y-yc) + py;
            res[ind] = polyfit.funcVal(data, w, x1, y1);
            ind++;
          }
        }
      } else if (matrix.getnh() == 3 && matrix.getnv() == 3) {
        for (int y=0; y<h; y++) {
          for (int x=0; x<w; x++) {
            int xc = (int)Math.round(px);
            int yc = (int)Math.round(py);
            double x1 = matrix.get(0, 0)*(x-xc) + matrix.get(1, 0)*(y-yc) + matrix.get(2, 0) + px;
            double y1 = matrix.get(0, 1)*(x-xc) + matrix.get(1, 1)*(y-yc) + matrix.get(2, 1) + py;
            res[ind] = polyfit.funcVal(data, w, x1, y1);
            ind++;
          }
        }
      } else throw new IllegalArgumentException("mul: illegal matrix size "+matrix.getnh()+", "+matrix.getnv());
    }
    return res;
  }

/**
<p> Transformation of an 2D image (elevation map, grey image etc.) defined by a {@link xMatrix}.
* @param w the image width (number of horizontal pixels)
* @param h the image height (number of vertical pixels)
* @param data image to be transformed
* @param matrix the {@link xMatrix} of the transformation (must be 2D or 3D matrix)
* @param px x center of the transformation <x,y>
* @param py y center of the transformation <x,y>
* @param zc color for pixels in the area around the image : if zc is not <code>null</code>, then all out-of-range pixels are set to zc
* @param polyfit the interpolation function used by the transformation (linear, cubic, etc.)
 */

  static public Object matmul(int w, int h, Object data, xMatrix matrix, double px, double py, Object zc, xPolyfit2D polyfit) {
    // Dispatches on the runtime array type. zc must be null or the same array type as data,
    // otherwise the call falls through to the exception.
    if (data instanceof int[] && (zc == null || zc instanceof int[]))
      return matmul(w, h, (int[])data, matrix, px, py, (int[])zc, polyfit);
    else if (data instanceof double[] && (zc == null || zc instanceof double[]))
      return matmul(w, h, (double[])data, matrix, px, py, (double[])zc, polyfit);
    else if (data instanceof float[] && (zc == null || zc instanceof float[])) {
      // float input is widened to double and handled by the double overload. The result is
      // therefore double[], not float[].
      double dzc[] = null;
      double ddata[] = new double[((float[])data).length];
      for (int i=0; i<((float[])data).length; i++) ddata[i] = (double)((float[])data)[i];
      if (zc != null) {
        dzc = new double[((float[])zc).length];
        for (int i=0; i<((float[])zc).length; i++) dzc[i] = (double)((float[])zc)[i];
      }
      return matmul(w, h, ddata, matrix, px, py, dzc, polyfit);
    }
    // A null data array reaches this line and fails on data.getClass() with a
    // NullPointerException.
    throw new IllegalArgumentException("invalid data type "+data.getClass()+" for \"matmul\"");
  }

/**
<p> Transformation of an 3D image defined by a {@link xMatrix}.
* @param w the image width (number of horizontal pixels)
* @param h the image height (number of vertical pixels)
* @param z the image depth
* @param data image to be transformed
* @param matrix the {@link xMatrix} of the transformation (must be 3D or 4D matrix)
* @param px x center of the transformation <x,y,z>
* @param py y center of the transformation <x,y,z>
* @param pz z center of the transformation <x,y,z>
* @param zc color for pixels in the area around the image : if zc is not <code>null</code>, then all out-of-range pixels are set to zc
* @param polyfit the interpolation function used by the transformation (linear, cubic, etc.)
 */

  static public double[] matmul(int w, int h, int z, double[] data, xMatrix matrix, double px, double py, double pz,
                                double[] zc, xPolyfit3D polyfit) {
    // The 3D fill value is the mean over all six faces of the volume, front/back, top/bottom and
    // left/right. Edges and corners are counted more than once, so the divisor is 2wh+2wz+2hz.
    if (zc == null) {
      zc = new double[]{0.};
      for (int x=0; x<w; x++)
        for (int y=0; y<h; y++)
          zc[0] += data[x+y*w];
      for (int x=0; x<w; x++)
        for (int y=0; y<h; y++)
          zc[0] += data[x+y*w+(z-1)*w*h];
      for (int x=0; x<w; x++)
        for (int k=0; k<z; k++)
          zc[0] += data[x+k*w*h];
      for (int x=0; x<w; x++)
        for (int k=0; k<z; k++)
          zc[0] += data[x+(h-1)*w+k*w*h];
      for (int y=0; y<h; y++)
        for (int k=0; k<z; k++)
          zc[0] += data[y*w+k*w*h];
      for (int y=0; y<h; y++)
        for (int k=0; k<z; k++)
          zc[0] += data[w-1+y*w+k*w*h];
      zc[0] /= (double)(2*w*h + 2*w*z + 2*h*z);
    }
    // The output is ordered slice by slice, then row, then column, so the index is x+y*w+k*w*h.
    int ind = 0;
    double[] res = new double[w*h*z];
    if (zc != null && zc.length > 0) {
      // A 3x3 matrix is linear about (px,py,pz). A 4x4 matrix adds the shift from entries (3,0),
      // (3,1) and (3,2).
      if (matrix.getnh() == 3 && matrix.getnv() == 3) {
        for (int k=0; k<z; k++) {
          for (int y=0; y<h; y++) {
            for (int x=0; x<w; x++) {
              int xc = (int)Math.round(px);
              int yc = (int)Math.round(py);
              int zci = (int)Math.round(pz);
              double x1 = matrix.get(0, 0)*(x-xc) + matrix.get(1, 0)*(y-yc) + matrix.get(2, 0)*(k-zci)+ px;
              double y1 = matrix.get(0, 1)*(x-xc) + matrix.get(1, 1)*(y-yc) + matrix.get(2, 1)*(k-zci) + py;
              double z1 = matrix.get(0, 2)*(x-xc) + matrix.get(1, 2)*(y-yc) + matrix.get(2, 2)*(k-zci) + pz;
              // x1, y1 and z1 are all range-tested here.
              if (0. <= x1 && x1 < (double)w && 0. <= y1 && y1 < (double)h && 0. <= z1 && z1 < (double)z)
                res[ind] = polyfit.funcVal(data, w, h, x1, y1, z1);
              else
                res[ind] = zc[0];
              ind++;
            }
          }
        }
      } else if (matrix.getnh() == 4 && matrix.getnv() == 4) {
        for (int k=0; k<z; k++) {
          for (int y=0; y<h; y++) {
            for (int x=0; x<w; x++) {
              int xc = (int)Math.round(px);
              int yc = (int)Math.round(py);
              int zci = (int)Math.round(pz);
              double x1 = matrix.get(0, 0)*(x-xc) + matrix.get(1, 0)*(y-yc) + matrix.get(2, 0)*(k-zci) + px + matrix.get(3, 0);
              double y1 = matrix.get(0, 1)*(x-xc) + matrix.get(1, 1)*(y-yc) + matrix.get(2, 1)*(k-zci) + py + matrix.get(3, 1);
              double z1 = matrix.get(0, 2)*(x-xc) + matrix.get(1, 2)*(y-yc) + matrix.get(2, 2)*(k-zci) + pz + matrix.get(3, 2);
              if (0. <= x1 && x1 < (double)w && 0. <= y1 && y1 < (double)h && 0. <= z1 && z1 < (double)z)
                res[ind] = polyfit.funcVal(data, w, h, x1, y1, z1);
              else
                res[ind] = zc[0];
              ind++;
            }
          }
        }
      } else throw new IllegalArgumentException("mul: illegal matrix size "+matrix.getnh()+", "+matrix.getnv());
    } else {
      // Reached only when zc is an empty array. Every point is interpolated with no fill value.
      if (matrix.getnh() == 3 && matrix.getnv() == 3) {
        for (int k=0; k<z; k++) {
          for (int y=0; y<h; y++) {
            for (int x=0; x<w; x++) {
              int xc = (int)Math.round(px);
              int yc = (int)Math.round(py);
              int zci = (int)Math.round(pz);
              double x1 = matrix.get(0, 0)*(x-xc) + matrix.get(1, 0)*(y-yc) + matrix.get(2, 0)*(k-zci) + px;
              double y1 = matrix.get(0, 1)*(x-xc) + matrix.get(1, 1)*(y-yc) +  matrix.get(2, 1)*(k-zci) + py;
              double z1 = matrix.get(0, 2)*(x-xc) + matrix.get(1, 2)*(y-yc) +  matrix.get(2, 2)*(k-zci) + pz;
              res[ind] = polyfit.funcVal(data, w, h, x1, y1, z1);
              ind++;
            }
          }
        }
      } else if (matrix.getnh() == 4 && matrix.getnv() == 4) {
        for (int k=0; k<z; k++) {
          for (int y=0; y<h; y++) {
            for (int x=0; x<w; x++) {
              int xc = (int)Math.round(px);
              int yc = (int)Math.round(py);
              int zci = (int)Math.round(pz);
              double x1 = matrix.get(0, 0)*(x-xc) + matrix.get(1, 0)*(y-yc) + matrix.get(2, 0)*(k-zci) + px + matrix.get(3, 0);
              double y1 = matrix.get(0, 1)*(x-xc) + matrix.get(1, 1)*(y-yc) + matrix.get(2, 1)*(k-zci) + py + matrix.get(3, 1);
              double z1 = matrix.get(0, 2)*(x-xc) + matrix.get(1, 2)*(y-yc) + matrix.get(2, 2)*(k-zci) + pz + matrix.get(3, 2);
              res[ind] = polyfit.funcVal(data, w, h, x1, y1, z1);
              ind++;
            }
          }
        }
      } else throw new IllegalArgumentException("mul: illegal matrix size "+matrix.getnh()+", "+matrix.getnv());
    }
    return res;
  }

/**
<p> Resampling of a vector defined by integer values only.
* @param w the vector width
* @param h the vector height
* @param data input vector
* @param w2 the vector resampled width
* @param h2 the vector resampled height
* @param polyfit the interpolation function used for the resampling (linear, cubic, etc.)
 */

  public static int[] resample(int w, int h, int[] data, int w2, int h2, xPolyfit2D polyfit) {
    // The int values are widened to double, resampled, and rounded back. They are not clamped, so
    // cubic overshoot can give values outside the input range.
    double[] res = new double[w*h];
    for (int i=0; i<w*h; i++) res[i] = (double)data[i];
    res = resample(w, h, res, w2, h2, polyfit);
    int[] dst = new int[w2*h2];
    for (int i=0; i<w2*h2; i++) dst[i] = (int)Math.round(res[i]);
    return dst;
  }

/**
<p> Resampling of a color RGB vector.
* @param w the vector width
* @param h the vector height
* @param data input vector
* @param w2 the vector resampled width
* @param h2 the vector resampled height
* @param polyfit the interpolation function used for the resampling (linear, cubic, etc.)
 */

  public static int[] resampleRGB(int w, int h, int[] data, int w2, int h2, xPolyfit2D polyfit) {
    // Same per-channel scheme as matmulRGB. The alpha of the input is not kept.
    double[][] res = new double[3][w*h];
    for (int i=0; i<w*h; i++) {
      res[0][i] = (new java.awt.Color(data[i])).getRed();
      res[1][i] = (new java.awt.Color(data[i])).getGreen();
      res[2][i] = (new java.awt.Color(data[i])).getBlue();
    }
    for (int i=0; i<3; i++) {
      res[i] = resample(w, h, res[i], w2, h2, polyfit);
    }
    int[] rgb = new int[w2*h2];
    // The rounded channels are clamped to 0..255 so that Color(r,g,b) accepts them.
    for (int i=0; i<w2*h2; i++) {
      int r = (int)Math.round(res[0][i]);
      int g = (int)Math.round(res[1][i]);
      int b = (int)Math.round(res[2][i]);
      r = (r > 0) ? r : 0;
      r = (r < 255) ? r : 255;
      g = (g > 0) ? g : 0;
      g = (g < 255) ? g : 255;
      b = (b > 0) ? b : 0;
      b = (b < 255) ? b : 255;
      rgb[i] = (new java.awt.Color(r, g, b)).getRGB();
    }
    return rgb;
  }

/**
<p> Resampling of a vector defined by real values only.
* @param data input vector
* @param h the vector resampled size
* @param polyfit the interpolation function used for the resampling (linear, cubic, etc.)
 */

  public static double[] resample(double[] data, int h, xPolyfit1D polyfit) {
    // A vector needs at least two samples to interpolate, so shorter input is rejected.
    if (data == null)
      throw new IllegalArgumentException("data is null");
    else if (data.length < 2)
      throw new IllegalArgumentException("input vector dimension must be greater than 1");
    double[] res = new double[h];
    int size = data.length;
    // Output sample j is read at source position j*size/h. For example, with size=4 and h=8, j=1
    // reads at 0.5 and the last sample reads at 3.5, never at 4.0. h=0 gives an empty result.
    for (int j=0; j<h; j++)
      res[j] = polyfit.funcVal(data, (double)j*(double)size/(double)h);
    return res;
  }

/**
<p> Resampling of a vector defined by real values only.
* @param w the vector width
* @param h the vector height
* @param data input vector
* @param w2 the vector resampled width
* @param h2 the vector resampled height
* @param polyfit the interpolation function used for the resampling (linear, cubic, etc.)
 */

  public static double[] resample(int w, int h, double[] data, int w2, int h2, xPolyfit2D polyfit) {
    // Only the total length is checked. w*h is assumed to match data.length.
    if (data == null)
      throw new IllegalArgumentException("data is null");
    else if (data.length < 2)
      throw new IllegalArgumentException("input vector dimension must be greater than 1");
    double[] res = new double[w2*h2];
    for (int j=0; j<h2; j++) {
      for (int i=0; i<w2; i++) {
        // Each target pixel maps to source position (i*w/w2, j*h/h2). For example, going from w=4
        // to w2=8, i=3 reads at x=1.5. The scale keeps the top-left corner fixed, so the far edge
        // is never sampled at exactly w.
        res[i+j*w2] = polyfit.funcVal(data, w, (double)i*(double)w/(double)w2, (double)j*(double)h/(double)h2);
      }
    }
    return res;
  }

// ------------------------------------------------------------------------
//                          x T r a n s f o r m F u n c
// ------------------------------------------------------------------------
  /**
   * Resize or rotate an image; has to be int[], double[] or float[]
   */
  public static Object resample(int w, int h, Object data, int wn, 
                                int hn, xPolyfit2D itp) {
    // int[] and double[] go to their own overloads; float[] is widened to double[], so a float
    // input yields a double[] result, not a float[].
    if (data instanceof int[])
      return resample(w, h, (int[]) data, wn, hn, itp); 
    else if (data instanceof double[])
      return resample(w, h, (double[]) data, wn, hn, itp);
    else if (data instanceof float[]) {
      // The copy is needed because a float[] cannot be cast to double[].
      double vec[] = new double[((float[]) data).length];

      for (int i = 0; i < ((float []) data).length; i++)
        vec[i] = ((float  []) data)[i];

      return resample(w, h, vec, wn, hn, itp);
    }
    else
      throw new IllegalArgumentException("invalid data type "
                                         + data.getClass()
                                         + " for \"rotate\"");
  }

  /**
   * Resample a 3D volume
   */
  public static double[] resample(int w, int h, int d, double[] data, 
                                  int wn, int hn, int dn,  xPolyfit3D itp) {
    if (data==null) 
      throw new IllegalArgumentException("data is null");
    if (data.length < 2) 
      throw new IllegalArgumentException("input vector dimension must be " +
                                         "greater than 1");
    // Output is x-fastest, then y, then z: index = x + y*wn + z*wn*hn, the same layout used when
    // writing each voxel.
    double erg[] = new double[wn * hn * dn];
    for (int z = 0; z < dn; z = z + 1) {
      // Maps the output slice back to input depth by the ratio d/dn, so z=0 always samples input
      // depth 0 and the last slice stays below d.
      double zn = (double) z * d / dn;

      for (int y = 0; y < hn; y = y + 1) {
        // Same ratio mapping for rows; for example h=100, hn=50 gives yn = 2*y.
        double yn = (double) y * h / hn; 

        for (int x = 0; x < wn; x = x + 1) 
          erg[x + y * wn + z * wn * hn] =
            itp.funcVal(data, w, h, (double) x * w / wn, yn, zn);
      }
    }
    return erg;
  }

  /**
   * Resample a 3D volume, with progress indicator
   */
  public static double[] resample(int w, int h, int d, double[] data, 
                                  int wn, int hn, int dn,  xPolyfit3D itp,
                                  boolean progind) {
    if (data==null) 
      throw new IllegalArgumentException("data is null");
    if (data.length < 2) 
      throw new IllegalArgumentException("input vector dimension must be "
                                         + "greater than 1");
    double erg[] = new double[wn * hn * dn];

    for (int z = 0; z < dn; z = z + 1) {
      // Prints one line per output slice, before that slice is computed.
      if (progind)
        System.out.println("z: " + z + " of " + dn);

      // Same ratio mapping as the version without a progress indicator, so both give identical
      // results.
      double zn = (double) z * d / dn;

      for (int y = 0; y < hn; y = y + 1) {
        double yn = (double) y * h / hn; 

        for (int x = 0; x < wn; x = x + 1) 
          erg[x + y * wn + z * wn * hn] =
            itp.funcVal(data, w, h, (double) x * w / wn, yn, zn);
      }
    }
    return erg;
  }

  /**
   * Interpolation and resampling of a vector  using the interpolation
   * object itp
   * @param yalt  input vector, times correspond to indexes
   * @param xneu  times where output values are needed
   * @param fill  fill value for outside region; if null use interpolation
   * @param itp   interpolation object
   * @return      resampled vector at times specified in xneu
   */
  public static double[] interpolate(double[] yalt, double[] xneu,
                                     double fill[], xPolyfit1D itp) {
    if (yalt==null)
      throw new IllegalArgumentException("yalt is null");
    if (xneu==null)
      throw new IllegalArgumentException("xneu is null");
    // The check needs at least two input samples, although the message says "greater than 2".
    if (yalt.length < 2) 
      throw new IllegalArgumentException("input vector dimension must be "
                                         + "greater than 2");
    double[] erg=new double[xneu.length];

    // Only fill[0] is used; an empty fill array behaves like null and every position is
    // interpolated.
    if (fill != null && fill.length > 0)
      for (int i = 0; i < xneu.length; i++)
        if (0L <= Math.round(xneu[i]) && Math.round(xneu[i]) < yalt.length)
          erg[i]=itp.funcVal(yalt, xneu[i]);
        else
          erg[i] = fill[0];
    else
      for (int i = 0; i < xneu.length; i++)
        erg[i] = itp.funcVal(yalt, xneu[i]);

    return erg;
  }

  /**
   * plane to polar coordinate transform
   * @param w    input data width
   * @param h    input data height
   * @param wn   output data width 
   * @param hn   output data height
   * @param cx   midpoint; has to be > 0 && < w
   * @param cy   midpoint; has to be > 0 && < h
   * @param data input data (h x w)
   * @param fill fill data (used for locations where data is unavailabel)
   * @param itp  interpolation object
   * @return     coord-transformed and resampled data (hn x wn)
   */
  public static int[] cart2pol(int w, int h, int wn, int hn, double cx,
                               double cy, int[] data, int fill[],
                               xPolyfit2D itp) {
    // convert to double
    double[] xNorm=new double[w * h];

    // Working in double lets the double overload do the interpolation; results are rounded back to
    // int at the end.
    for (int i = 0; i < w * h; i++)
      xNorm[i] = (double) data[i];

    double[] Feld=null;
    // With no fill given, the fill is the mean of the four image borders.
    if (fill == null) {
      // outer periphery  mean gray value to fill out of field of view regions
      double fill2[] = new double[] {0.0};

      // The four loops add 2*w + 2*h samples, counting each corner twice, which matches the
      // divisor below. For w=4, h=3 that is 14 samples.
      for (int x = 0; x < w; x++)
        fill2[0] += xNorm[x];

      for (int x = 0; x < w; x++)
        fill2[0] += xNorm[x + (h - 1) * w];

      for (int x = 0; x < h; x++)
        fill2[0] += xNorm[x * w];

      for (int x = 0; x < h; x++)
        fill2[0] += xNorm[w - 1 + x * w];

      // mean value outer periphery
      fill2[0] = fill2[0] / (double) (2 * w + 2 * h);

      Feld = cart2pol(w, h, wn, hn, cx, cy, xNorm, fill2, itp);
    }
    else
      Feld = cart2pol(w, h, wn, hn, cx, cy, xNorm, new double[] {fill[0]},
                      itp);

    // Rounds to the nearest int; values are not clamped, so the range of the output follows the
    // interpolation.
    int[] erg=new int[wn * hn];

    for (int i = 0; i < wn * hn; i++)
      erg[i] = (int) Math.round(Feld[i]);

    return erg;
  }

  /**
   * plane to polar coordinate transform
   * @param w    input data width
   * @param h    input data height
   * @param wn   output data width 
   * @param hn   output data height
   * @param cx   midpoint; has to be > 0 && < w
   * @param cy   midpoint; has to be > 0 && < h
   * @param data input data (h x w)
   * @param fill fill data (used for locations where data is unavailabel) 
   * @param itp  interpolation object
   * @return     coord-transformed and resampled data (hn x wn)
   */
  public static int[] cart2polRGB(int w, int h, int wn, int hn, double cx,
                                  double cy, int[] data, int fill[],
                                  xPolyfit2D itp) {
    // getting RGB values
    double[][] xNorm=new double[3][w * h];
 
    for (int i = 0; i < w * h; i++) {
      // Splits each packed RGB int into three channels that are transformed separately.
      xNorm[0][i] = (double) new Color(data[i]).getRed();
      xNorm[1][i] = (double) new Color(data[i]).getGreen();
      xNorm[2][i] = (double) new Color(data[i]).getBlue();
    }
    // outer periphery  mean gray value to fill out of field of view regions
    int Rgrey=0;
    int Ggrey=0;
    int Bgrey=0;
    // Border mean per channel, with the same 2*(w+h) sample count and corner double-counting as
    // the single-channel version.
    if (fill == null) {
      for (int x = 0; x < w; x++) {
        Rgrey += (new Color(data[x]).getRed() +
                  new Color(data[x + (h - 1) * w]).getRed());
        Ggrey += (new Color(data[x]).getGreen() +
                  new Color(data[x + (h - 1) * w]).getGreen());
        Bgrey += (new Color(data[x]).getBlue() +
                  new Color(data[x + (h - 1) * w]).getBlue());
      }


      for (int x = 0; x < h; x++) {
        Rgrey += (new Color(data[x * w]).getRed() + 
                  new Color(data[w - 1 + x * w]).getRed());
        Ggrey += (new Color(data[x * w]).getGreen() +
                    new Color(data[w - 1 + x * w]).getGreen());
        Bgrey += (new Color(data[x * w]).getBlue() +
                  new Color(data[w - 1 + x * w]).getBlue());
      }

      // mean value outer periphery
      Rgrey=(int) Math.round(Rgrey / (double) (2 * (w + h)));
      // Each channel mean is rounded to an int before it is used as a fill.
      Ggrey=(int) Math.round(Ggrey / (double) (2 * (w + h)));
      Bgrey=(int) Math.round(Bgrey / (double) (2 * (w + h)));
    }

    for (int i = 0; i < 3; i++) {
      double fill2[] = null;
      // A null fill uses the per-channel border mean; otherwise fill[0] is split into its red,
      // green and blue parts.
      if (fill == null) {
        if (i == 0)
          fill2 = new double[] {Rgrey};
        else if (i == 1)
          fill2 = new double[] {Ggrey};
        else if (i == 2)
          fill2 = new double[] {Bgrey};

        // Replaces the input channel with its polar result, so after this loop xNorm holds wn*hn
        // values per channel rather than w*h.
        xNorm[i] = cart2pol(w, h, wn, hn, cx, cy, xNorm[i], fill2, itp);
      }
      else {
        if (i == 0)
          fill2 = new double[] {new Color(fill[0]).getRed()};
        else if (i == 1)
          fill2 = new double[] {new Color(fill[0]).getGreen()};
        else if (i == 2)
          fill2 = new double[] {new Color(fill[0]).getBlue()};

        xNorm[i] = cart2pol(w, h, wn, hn, cx, cy, xNorm[i],  fill2, itp);
      }
    }

    int[] erg=new int[wn * hn];
    Color col;
    for (int i=0; i < wn * hn; i++) {
      int r=(int) Math.round(xNorm[0][i]);
      int g=(int) Math.round(xNorm[1][i]);
      int b=(int) Math.round(xNorm[2][i]);

      // Clamps each rounded channel to 0..255, since Color throws for components outside that
      // range; for example -3 becomes 0 and 260 becomes 255.
      col=new Color((r > 0 ? r : 0) < 255 ? (r > 0 ? r : 0) : 255,
                    (g > 0 ? g : 0) < 255 ? (g > 0 ? g : 0) : 255,
                    (b > 0 ? b : 0) < 255 ? (b > 0 ? b : 0) : 255);
      erg[i] = col.getRGB();
    }

    return erg;
  }

  /**
   * plane to polar coordinate transform
   * @param w    input data width
   * @param h    input data height
   * @param wn   output data width 
   * @param hn   output data height
   * @param cx   midpoint; has to be > 0 && < w
   * @param cy   midpoint; has to be > 0 && < h
   * @param data input data (h x w)
   * @param fill data (fill in data if data not available)
   * @param it  interpolation object
   * @return     coord-transformed and resampled data (hn x wn)
   */
  public static Object cart2pol(int w, int h, int wn, int hn, double cx,
                                double cy, Object data, Object fill,
                                xPolyfit2D it) {
    // int, double and float data need a fill of the same type or null; any other combination
    // throws.
    if (data instanceof int[] && (fill==null || (fill != null && 
                                                 fill instanceof int[])))
      return cart2pol(w, h, wn, hn, cx, cy, (int[]) data, (int[]) fill, it);
    else if (data instanceof double[] && (fill==null || (fill != null  && 
                                                         fill instanceof double[])))
      return cart2pol(w, h, wn, hn, cx, cy, (double[]) data, (double[]) fill,
                      it);
    else if (data instanceof float[] && (fill==null || (fill != null && 
                                                         fill instanceof float[]))) {
      double vec[] = new double[((float[]) data).length];
      for (int i = 0; i < ((float[]) data).length; i++)
        vec[i] = ((float[]) data)[i];

      double vecf[]=null;
      if (fill != null) {
        vecf = new double[((float[])fill).length];
        for (int i = 0; i < ((float[]) fill).length; i++)
          vecf[i] = ((float[]) fill)[i];
      }
      return cart2pol(w, h, wn, hn, cx, cy, vec, vecf,
                      it);
    }
    else
      throw new IllegalArgumentException("invalid data type "
                                         + data.getClass()
                                         + " for \"cart2pol\"");
  }

  /**
   * plane to polar coordinate transform
   * @param w    input data width
   * @param h    input data height
   * @param wn   output data width 
   * @param hn   output data height
   * @param cx   midpoint; has to be > 0 && < w
   * @param cy   midpoint; has to be > 0 && < h
   * @param data input data (h x w)
   * @param fill data (fill in data if data not available)
   * @param itp  interpolation object
   * @return     coord-transformed and resampled data (hn x wn)
   */
  public static double[] cart2pol(int w, int h, int wn, int hn, double cx,
                                  double cy, double[] data, double[] fill,
                                  xPolyfit2D itp) {
    // A null fill is replaced by the border mean of 2*w + 2*h samples, so the fill-aware overload
    // is always used when fill is null.
    if (fill == null) {
      // mean gray value around border to fill out of out of field of view
      fill = new double[1];

      for (int x = 0; x < w; x++)
        fill[0] += data[x];

      for (int x = 0; x < w; x++)
        fill[0] += data[x + (h - 1) * w];

      for (int x = 0; x < h; x++)
        fill[0] += data[x * w];

      for (int x = 0; x < h; x++)
        fill[0] += data[w - 1 + x * w];

      // mean value outer boundary
      fill[0] = fill[0] / (double) (2 * w + 2 * h);
    }
    // An empty fill array selects the overload without a fill, which interpolates at every
    // position, including outside the image.
    if (fill != null && fill.length > 0)
      return cart2pol(w, h, wn, hn, cx, cy, data, fill[0], itp);
    else
      return cart2pol(w, h, wn, hn, cx, cy, data, itp);
  }

  /**
   * plane to polar coordinate transform
   * @param w    input data width
   * @param h    input data height
   * @param wn   output data width 
   * @param hn   output data height
   * @param cx   midpoint; has to be > 0 && < w
   * @param cy   midpoint; has to be > 0 && < h
   * @param data input data (h x w)
   * @param itp  interpolation object
   * @return     coord-transformed and resampled data (hn x wn)
   */
  public static double[] cart2pol(int w, int h, int wn, int hn, double cx,
                                  double cy, double[] data, xPolyfit2D itp) {
    // maximum possible distance 
    double rho = Math.sqrt(Math.pow(Math.max(cx, w - cx), 2) +
                           Math.pow(Math.max(cy, h - cy), 2));

    // Rows are angles and columns are radii: entry r + v*wn holds radius index r at angle index v.
    double[] erg=new double[wn * hn];

    // rho is the distance from the midpoint to the farthest corner, so the outermost radius
    // reaches every pixel. For w=100, h=80, cx=30, cy=20: sqrt(70^2 + 60^2) = 92.2.
    for (int v = 0; v < hn; v++)
      for (int r = 0; r < wn; r++) {
        // theta between 0 and 2PI
        double[] koord = xMath.pol2Cart((r + .5) * rho / (double) wn,
                                        v * 2 * Math.PI / (double) hn);
        // Radius (r + 0.5)*rho/wn samples the centre of each radial bin (wn=100, rho=92.2 gives
        // 0.46 for r=0). The angle v*2PI/hn stops one step short of 2PI, so no angle is sampled
        // twice. The -0.5 shift turns pixel-centre coordinates into sample positions.
        erg[r + v * wn] = itp.funcVal(data, w,
                                               koord[0] + cx - 0.5,
                                               koord[1] + cy - 0.5);
      }
    return erg;
  }

  /**
   * plane to polar coordinate transform
   * @param w    input data width
   * @param h    input data height
   * @param wn   output data width 
   * @param hn   output data height
   * @param cx   midpoint; has to be > 0 && < w
   * @param cy   midpoint; has to be > 0 && < h
   * @param data input data (h x w)
   * @param fill value used where the position lies outside the input data
   * @param it   interpolation object
   * @return     coord-transformed and resampled data (hn x wn)
   */
  public static double[] cart2pol(int w, int h, int wn, int hn, double cx,
                                  double cy, double[] data, double fill,
                                  xPolyfit2D it) {
    // maximum possible distance 
    double rho = Math.sqrt(Math.pow(Math.max(cx, w - cx), 2) +
                           Math.pow(Math.max(cy, h - cy), 2));

    double erg[] = new double[wn * hn];

    for (int v = 0; v < hn; v++) 
      for (int r = 0; r < wn; r++) {
        // theta between 0 and 2PI
        double[] koord = xMath.pol2Cart((r + .5) * rho / (double) wn,
                                        v * 2 * Math.PI / (double) hn);
        // Same radius, angle and half-pixel shift as the overload without a fill.
        double n1 = koord[0] + cx - 0.5;
        double n2 = koord[1] + cy - 0.5;
   
        // Positions outside [0,w) x [0,h) get the fill value, so the interpolation only sees
        // points inside the image.
        if (0 <= n1 && n1 < w && 0 <= n2 && n2 < h)
          erg[r + v * wn] = it.funcVal(data, w, n1, n2);
        else
          erg[r + v * wn] = fill;
      }
    return erg;
  }


  /**
   * double[] cart2pol2(int w, int h, int wn, int hn, double cx,
   *                    double cy, double[] data, xPolyfit2D  itp)
   * coordinate transform plane to circular coordinates: upper
   * half-circle from 0 to PI only
   *
   * @param w    input data width
   * @param h    input data height
   * @param wn   output data width 
   * @param hn   output data height
   * @param cx   midpoint; has to be > 0 && < w
   * @param cy   midpoint; has to be > 0 && < h 
   * @param data input data (h x w)
   * @param itp  interpolation object
   * @return     coord-transformed and resampled data (hn x wn)
   */
  public static double[] cart2pol2(int w, int h, int wn, int hn, double cx,
                                   double cy, double[] data, xPolyfit2D itp) {
    // maximum possible diameter
    double rho=2 * Math.sqrt(Math.pow(Math.max(cx, w - cx), 2) +
                             Math.pow(Math.max(cy, h - cy), 2));
    // rho is twice the farthest-corner distance, because the radius here runs from -rho/2 to
    // +rho/2 across the output width.
    double erg[] = new double[wn * hn];

    for (int v = 0; v < hn; v++)
      for (int r = 0; r < wn; r++) {
        // theta between 0 and PI
        double[] koord = xMath.pol2Cart((r - wn / 2 + .5) * rho / (double) wn, 
                                        v * Math.PI / (double) hn);

        // r - wn/2 uses integer division, so the radius is negative on the left half. For wn=10,
        // r=0 gives -4.5*rho/10. A negative radius covers the opposite direction, so angles 0..PI
        // are enough to cover the full plane.
        erg[r + v * wn] = itp.funcVal(data, w,
                                               koord[0] + cx - 0.5,
                                               koord[1] + cy - 0.5);
      }
    return erg;
  }

  /**
   * double[] cart2pol2(int w, int h, int wn, int hn, double cx,
   *                    double cy, double[] data, double fill, 
   *                    xPolyfit2D  itp)
   * transform plane to circular coordinates upper half circle,
   * so theta goes from 0 -> PI only
   * @param w    input data width
   * @param h    input data height
   * @param wn   output data width 
   * @param hn   output data height
   * @param cx   midpoint; has to be > 0 && < w
   * @param cy   midpoint; has to be > 0 && < h (coordinate origin)
   * @param data input data (h x w)
   * @param fill fill value in case data does not exists
   * @param it   interpolation object
   * @return     coord-transformed and resampled data (hn x wn)
   */
  public static double[] cart2pol2(int w, int h, int wn, int hn, double cx,
                                   double cy, double[] data, double fill,
                                   xPolyfit2D it) {
    // maximum possible diameter of pol coordinate image 
    double rho = 2 * Math.sqrt(Math.pow(Math.max(cx, w - cx), 2) +
                               Math.pow(Math.max(cy, h - cy), 2));
    double erg[] = new double[wn * hn];

    for (int v = 0; v < hn; v++) 
      for (int r = 0; r < wn; r++) {
        // theta between 0 and PI
        double[] koord = xMath.pol2Cart((r - wn / 2 + .5) * rho / (double) wn,
                                        v * Math.PI / (double) hn);
        // Same signed radius and half-pixel shift as the overload above.
        double n1 = koord[0] + cx - 0.5;
        double n2 = koord[1] + cy - 0.5;

        // Out-of-image positions take the fill value, as in cart2pol.
        if (0 <= n1 && n1 < w && 0 <= n2 && n2 < h)
          erg[r + v * wn] = it.funcVal(data, w, n1, n2);
        else
          erg[r + v * wn] = fill;
      }
    return erg;
  }

  /**
   * reverse of cart2pol (polar to cartesian)
   * @param w    input data width
   * @param h    input data height
   * @param wn   output data width 
   * @param hn   output data height
   * @param cx   midpoint; has to be > 0 && < w
   * @param cy   midpoint; has to be > 0 && < h
   * @param data input data (h x w)
   * @param fill fill value in case data does not exists
   * @param it   interpolation object
   * @return     coord-transformed and resampled data (hn x wn)
   */
  public static int[] pol2cart(int w, int h, int wn, int hn, double cx,
                               double cy, int[] data, int fill[],
                               xPolyfit2D it) {
    // convert to double
    double[] xNorm = new double[w * h];

    for (int i = 0; i < w * h; i++)
      xNorm[i] = (double) data[i];

    double[] Feld=null;
    // In polar input the last column is the largest radius, so its mean over all h angle rows
    // becomes the fill.
    if (fill == null) {
      // mean of the last column (outermost radius) to fill out of field
      // of view regions
      double fill2[] = new double[] {0.0};

      for (int x = 0; x < h; x++)
        fill2[0] += xNorm[w - 1 + x * w];
      // Divides by h because exactly one sample is taken per row.
      fill2[0] = fill2[0] / (double) h;

      Feld = pol2cart(w, h, wn, hn, cx, cy, xNorm, fill2, it);
    }
    else
      Feld = pol2cart(w, h, wn, hn, cx, cy, xNorm, new double[] {fill[0]}, it);

    // Rounds to the nearest int without clamping, as in cart2pol.
    int[] erg=new int[wn * hn];
    for (int i = 0; i < wn * hn; i++)
      erg[i] = (int) Math.round(Feld[i]);

    return erg;
  }

  /**
   * reverse of cart2pol (polar to cartesian) with RGB interpolation
   * @param w    input data width
   * @param h    input data height
   * @param wn   output data width 
   * @param hn   output data height
   * @param cx   midpoint; has to be > 0 && < w
   * @param cy   midpoint; has to be > 0 && < h
   * @param data input data (h x w)
   * @param fill data (fill data where data is unavailable)
   * @param it  interpolation object
   * @return     coord-transformed and resampled data (hn x wn)
   */
  public static int[] pol2cartRGB(int w, int h, int wn, int hn, double cx,
                                  double cy, int[] data, int fill[],
                                  xPolyfit2D it) {
    // getting RGB values
    double[][] xNorm = new double[3][w * h];
 
    for (int i = 0; i < w * h; i++) {
      // Splits each packed RGB int into three channels, each transformed separately.
      xNorm[0][i] = (double) new Color(data[i]).getRed();
      xNorm[1][i] = (double) new Color(data[i]).getGreen();
      xNorm[2][i] = (double) new Color(data[i]).getBlue();
    }

    // mean of the last column (outermost radius) to fill out of field
    // of view regions
    int Rgrey=0;
    int Ggrey=0;
    int Bgrey=0;
    // A per-channel mean of the outermost radius column is used when no fill is given.
    if (fill == null) {
      for (int x = 0; x < h; x++) {
        Rgrey += new Color(data[w - 1 + x * w]).getRed();
        Ggrey += new Color(data[w - 1 + x * w]).getGreen();
        Bgrey += new Color(data[w - 1 + x * w]).getBlue();
      }

      // mean value outer periphery
      Rgrey=(int) Math.round((double) Rgrey / (double) h);
      Ggrey=(int) Math.round((double) Ggrey / (double) h);
      Bgrey=(int) Math.round((double) Bgrey / (double) h);
    }

    for (int i = 0; i < 3; i++) {
      double fill2[] = null;

      // Each channel's fill is either its own column mean or the matching component of fill[0].
      if (fill == null) {
        if (i == 0)
          fill2 = new double[] {Rgrey};
        else if (i == 1)
          fill2 = new double[] {Ggrey};
        else if (i == 2)
          fill2 = new double[] {Bgrey};

        // Replaces the input channel with its Cartesian result, so xNorm then holds wn*hn values
        // per channel.
        xNorm[i] = pol2cart(w, h, wn, hn, cx, cy, xNorm[i], fill2, it);
      }
      else {
        if (i == 0)
          fill2 = new double[] {new Color(fill[0]).getRed()};
        else if (i == 1)
          fill2 = new double[] {new Color(fill[0]).getGreen()};
        else if (i == 2)
          fill2 = new double[] {new Color(fill[0]).getBlue()};

        xNorm[i] = pol2cart(w, h, wn, hn, cx, cy, xNorm[i], fill2, it);
      }
    }

    int[] erg=new int[wn * hn];
    Color col;
    for (int i=0; i < wn * hn; i++) {
      int r=(int) Math.round(xNorm[0][i]);
      int g=(int) Math.round(xNorm[1][i]);
      int b=(int) Math.round(xNorm[2][i]);

      // Clamps each channel to 0..255 before building the Color, which would throw otherwise.
      col=new Color((r > 0 ? r : 0) < 255 ? (r > 0 ? r : 0) : 255,
                    (g > 0 ? g : 0) < 255 ? (g > 0 ? g : 0) : 255,
                    (b > 0 ? b : 0) < 255 ? (b > 0 ? b : 0) : 255);
      erg[i] = col.getRGB();
    }
    return erg;
  }

/**
 * Coordination transform func interface:
 * 1. pol2cart/pol2cart2: cylindrical symmetric transform
 * 2. cart2cyl/cart2cyl2/cyl2cart: 3D cartesian coordination to 2/3D cylindrical coodination and back
 */
	
	/**
	 * 按输入数据类型分派<br><br>
	 *
	 * @param nx     input data X-size
	 * @param ny     input data Y-size
	 * @param outW   output data X-size
	 * @param outH   output data Y-size
	 * @param cx     output cylindrical center X position
	 * @param cy     output cylindrical center Y position
	 * @param data   input data array
	 * @param fill   fill value array, or null
	 * @param poly   polynomial fit object
	 *
	 * @see #pol2cart(int,int,int,int,double,double,int[],int[],xPolyfit2D)
	 * @see #pol2cart(int,int,int,int,double,double,double[],double[],xPolyfit2D)
	 * @see #pol2cart(int,int,int,int,double,double,double[],xPolyfit2D)
	 */
	public static Object pol2cart(int nx, int ny, int outW, int outH, double cx, double cy, Object data, Object fill, xPolyfit2D poly){
		// Dispatch is by runtime array type. A null fill is allowed with either element type, but
		// mixing an int[] data with a double[] fill falls through to the exception.
		if ((data instanceof int[]) && ((fill == null) || (fill instanceof int[]))){
			return pol2cart(nx, ny, outW, outH, cx, cy, (int[])data, (int[])fill, poly);
		} else if ((data instanceof double[]) && ((fill == null) || (fill instanceof double[]))){
			return pol2cart(nx, ny, outW, outH, cx, cy, (double[])data, (double[])fill, poly);
		} else if ((data instanceof float[]) && ((fill == null) || (fill instanceof float[]))){
			double[] dd = new double[((float[])data).length];
			for (int i = 0; i < ((float[])data).length; i++){
				dd[i] = ((float[])data)[i];
			}
			double[] fd = null;
			if (fill != null){
				fd = new double[((float[])fill).length];
				for (int i = 0; i < ((float[])fill).length; i++){
					fd[i] = ((float[])fill)[i];
				}
			}
			
			return pol2cart(nx, ny, outW, outH, cx, cy, dd, fd, poly);
		} else {
			// A null data reaches this branch and fails on getClass() with a NullPointerException
			// rather than this message.
			throw new IllegalArgumentException("invalid data type "+data.getClass()+" for \"cart2pol\"");
		}
	}
	
	/**
	 * fill为null时取输入数据最后一列的均值作为填充值<br><br>
	 *
	 * @param nx     input data X-size
	 * @param ny     input data Y-size
	 * @param outW   output data X-size
	 * @param outH   output data Y-size
	 * @param cx     output cylindrical center X position
	 * @param cy     output cylindrical center Y position
	 * @param data   input data array
	 * @param fill   fill value array, or null
	 * @param poly   polynomial fit object
	 *
	 * @see #pol2cart(int,int,int,int,double,double,double[],double,xPolyfit2D)
	 */
	public static double[] pol2cart(int nx, int ny, int outW, int outH, double cx, double cy, double[] data, double[] fill, xPolyfit2D poly){
		// With no fill given, the mean of the last column (x = nx-1) over all ny rows is used,
		// which is the outermost radius in this layout. This assumes ny > 0; ny = 0 divides by
		// zero and gives NaN.
		if (fill == null){
			fill = new double[]{ 0 };
			for (int j = 0; j < ny; j++){
				fill[0] += data[nx-1+j*nx];
			}
			fill[0] /= ny;
		}
		// A non-null fill always has at least one element after the step above unless an empty
		// array was passed, in which case the overload without fill is used and nothing is
		// clipped.
		if ((fill != null) && (fill.length > 0)){ return pol2cart(nx, ny, outW, outH, cx, cy, data, fill[0], poly); }
		else { return pol2cart(nx, ny, outW, outH, cx, cy, data, poly); }
	}
	
	/**
	 * 将极坐标数据映射到直角坐标系<br>
	 * 映射后图像为点坐标图，非格子图，但这样可能更适合查看<br><br>
	 *
	 * @param nx     input data X-size
	 * @param ny     input data Y-size
	 * @param outW   output data X-size
	 * @param outH   output data Y-size
	 * @param cx     output cylindrical center X position
	 * @param cy     output cylindrical center Y position
	 * @param data   input data array
	 * @param poly   polynomial fit object
	 *
	 * @see #pol2cart(int,int,int,int,double,double,double[],double,xPolyfit2D)
	 */
	public static double[] pol2cart(int nx, int ny, int outW, int outH, double cx, double cy, double[] data, xPolyfit2D poly){
		// The radius scale is the distance from the center to the farthest output corner, so the
		// whole output rectangle maps into the input radius range. For example, cx=3, cy=4 and
		// outW=outH=10 give fr = sqrt(7²+6²) ≈ 9.22.
		double fr = Math.sqrt(Math.pow(Math.max(cx,outW-cx),2)+Math.pow(Math.max(cy,outH-cy),2));
		
		double[] out = new double[outW*outH];
		for (int iy = 0; iy < outH; iy++){
			for (int ix = 0; ix < outW; ix++){
				// Pixel centers are taken relative to the output image middle (outW/2, outH/2),
				// not to cx/cy. Here cx/cy only enter through fr.
				double[] pol = xMath.cart2Pol(ix-outW/2.0+0.5,iy-outH/2.0+0.5);
				// The radius is scaled to [0, nx) with a half-pixel shift back to sample centers.
				// The angle is scaled so a full turn of 2π spans ny rows, and pol[1] is used as
				// returned by xMath.cart2Pol.
				double xx = pol[0]/fr*nx-0.5, yy = ny/(2*Math.PI)*pol[1];
				out[ix+iy*outW] = poly.funcVal(data, nx, xx, yy);
			}
		}
		
		return out;
	}

	/**
	 * 将极坐标数据映射到直角坐标系<br>
	 * 映射后图像为格子图，非点坐标图<br><br>
	 *
	 * @param nx     input data X-size
	 * @param ny     input data Y-size
	 * @param outW   output data X-size
	 * @param outH   output data Y-size
	 * @param cx     output cylindrical center X position
	 * @param cy     output cylindrical center Y position
	 * @param data   input data array
	 * @param fill   fill value
	 * @param poly   polynomial fit object
	 *
	 * @see #pol2cart(int,int,int,int,double,double,double[],double[],xPolyfit2D)
	 */
	public static double[] pol2cart(int nx, int ny, int outW, int outH, double cx, double cy, double[] data, double fill, xPolyfit2D poly){
		double fr = Math.sqrt(Math.pow(Math.max(cx,outW-cx),2)+Math.pow(Math.max(cy,outH-cy),2));
		
		double[] out = new double[outW*outH];
		for (int iy = 0; iy < outH; iy++){
			for (int ix = 0; ix < outW; ix++){
				// The +0.5 places each output sample at its pixel center, measured from (cx, cy).
				double xd = ix-cx+0.5, yd = iy-cy+0.5;
				
				// (R, θ) coordination
				double[] rt = xMath.cart2Pol(xd,yd); // 极径在转化团值原点的直角坐标图内才有数据值
				// This uses the same radius and angle scaling as the point version: radius over fr
				// maps to X, and the angle over 2π maps to ny rows.
				double xx = rt[0]/fr*nx-0.5, yy = ny/(2*Math.PI)*rt[1];
				// Samples whose fractional index falls outside the input grid get the fill value
				// instead of being evaluated by poly.
				if ((0 <= xx) && (xx < nx) && (0 <= yy) && (yy < ny)){
					out[ix+iy*outW] = poly.funcVal(data, nx, xx, yy);
				} else { out[ix+iy*outW] = fill; }
			}
		}
		
		return out;
	}

	/**
	 * 将极坐标数据映射到直角坐标系<br>
	 * 二次对称映射<br><br>
	 *
	 * @param nx     input data X-size
	 * @param ny     input data Y-size
	 * @param outW   output data X-size
	 * @param outH   output data Y-size
	 * @param cx     output cylindrical center X position
	 * @param cy     output cylindrical center Y position
	 * @param data   input data array
	 * @param poly   polynomial fit object
	 *
	 * @see #pol2cart2(int,int,int,int,double,double,double[],double,xPolyfit2D)
	 */
	public static double[] pol2cart2(int nx, int ny, int outW, int outH, double cx, double cy, double[] data, xPolyfit2D poly){
		// The doubled radius scale lets one input row span a full diameter. Radius 0 lands at
		// column nx/2, and the two halves of a diameter occupy the two sides of X.
		double fr = 2*Math.sqrt(Math.pow(Math.max(cx,outW-cx),2)+Math.pow(Math.max(cy,outH-cy),2));
		
		double[] out = new double[outW*outH];
		for (int iy = 0; iy < outH; iy++){
			for (int ix = 0; ix < outW; ix++){
				double[] pol = xMath.cart2Pol(ix-cx+0.5,iy-cy+0.5);
				// Integer nx/2 truncates, so for odd nx the center sits half a column left. For
				// example, nx=5 gives center column 2, minus 0.5 for the sample shift, so 1.5.
				double xx = pol[0]/fr*nx+nx/2-0.5;
				// Angles past π are folded onto [0, π] with X mirrored, so opposite directions
				// share a row and read from the opposite half of it. The mirror is nx-xx, not
				// nx-1-xx.
				if (pol[1] > Math.PI){
					pol[1] -= Math.PI;
					xx = nx-xx;
				}
				// The angle spans only π here, so ny rows cover half a turn.
				out[ix+iy*outW] = poly.funcVal(data, nx, xx, ny/Math.PI*pol[1]);
			}
		}
		
		return out;
	}	
	
	/**
	 * 将极坐标数据映射到直角坐标系<br>
	 * 二次对称，并填充空余<br><br>
	 *
	 * @param nx     input data X-size
	 * @param ny     input data Y-size
	 * @param outW   output data X-size
	 * @param outH   output data Y-size
	 * @param cx     output cylindrical center X position
	 * @param cy     output cylindrical center Y position
	 * @param data   input data array
	 * @param fill   fill value
	 * @param poly   polynomial fit object
	 *
	 * @see #pol2cart2(int,int,int,int,double,double,double[],xPolyfit2D)
	 */
	public static double[] pol2cart2(int nx, int ny, int outW, int outH, double cx, double cy, double[] data, double fill, xPolyfit2D poly){
		double fr = 2*Math.sqrt(Math.pow(Math.max(cx,outW-cx),2)+Math.pow(Math.max(cy,outH-cy),2));
		
		double[] out = new double[outW*outH];
		for (int iy = 0; iy < outH; iy++){
			for (int ix = 0; ix < outW; ix++){
				double xd = ix-cx+0.5, yd = iy-cy+0.5;
				
				// (R, θ) coordination
				double[] rt = xMath.cart2Pol(xd,yd); // 极径在转化团值原点的直角坐标图内才有数据值
				double xx = rt[0]/fr*nx+nx/2-0.5;
				// The same half-turn folding as pol2cart2 applies: the angle is reduced by π and
				// the radius index is mirrored across the row.
				if (rt[1] > Math.PI){
					rt[1] -= Math.PI;
					xx = nx-xx;
				}
				// Row index for the folded angle, with π spread over ny rows.
				double yy = ny/Math.PI*rt[1];
				// Anything outside the grid after folding takes the fill value.
				if ((0 <= xx) && (xx < nx) && (0 <= yy) && (yy < ny)){
					out[ix+iy*outW] = poly.funcVal(data, nx, xx, yy);
				} else { out[ix+iy*outW] = fill; }
			}
		}
		
		return out;
	}

	/**
	 * fill为null时取输入数据四周边界的均值作为填充值<br><br>
	 *
	 * @param nx      input data X-size
	 * @param ny      input data Y-size
	 * @param nz      input data Z-size
	 * @param outR    output axis Radius-size
	 * @param outT    output asis Theta-size
	 * @param cx      radius center X position
	 * @param cy      radius center Y position
	 * @param data    input data array
	 * @param fill    fill value array, or null
	 * @param poly    polynomial function object
	 *
	 * @see #cart2cyl(int,int,int,int,int,double,double,double[],double[],xPolyfit3D)
	 * @see #cart2cyl(int,int,int,int,int,double,double,double[],xPolyfit3D)
	 */
	public static double[] cart2cyl(int nx, int ny, int nz, int outR, int outT, double cx, double cy, double[] data, double[] fill, xPolyfit2D poly){
		// With no fill given, the mean over the four side faces of the volume (y=0, y=ny-1, x=0,
		// x=nx-1, across all z) is used. Corner columns are counted twice, matching the divisor
		// 2*nx*nz+2*ny*nz.
		if (fill == null){
			fill = new double[]{ 0 };
			for (int ix = 0; ix < nx; ix++){
				for (int iz = 0; iz < nz; iz++){
					fill[0] += data[ix+iz*nx*ny];
				}
			}
			for (int ix = 0; ix < nx; ix++){
				for (int iz = 0; iz < nz; iz++){
					fill[0] += data[ix+(ny-1)*nx+iz*nx*ny];
				}
			}
			for (int iy = 0; iy < ny; iy++){
				for (int iz = 0; iz < nz; iz++){
					fill[0] += data[iy*nx+iz*nx*ny];
				}
			}
			for (int iy = 0; iy < ny; iy++){
				for (int iz = 0; iz < nz; iz++){
					fill[0] += data[nx-1+iy*nx+iz*nx*ny];
				}
			}
			// The divisor equals the number of terms added above. For example, nx=4, ny=3, nz=2
			// gives 16+12 = 28 samples.
			fill[0] /= (2*nx*nz+2*ny*nz);
		}
		if ((fill != null) && (fill.length > 0)){ return cart2cyl(nx, ny, nz, outR, outT, cx, cy, data, fill[0], poly); }
		else { return cart2cyl(nx, ny, nz, outR, outT, cx, cy, data, poly); }
	}
	
	/**
	 * 直角坐标映射到柱坐标数据<br><br>
	 *
	 * @param nx      input data X-size
	 * @param ny      input data Y-size
	 * @param nz      input data Z-size
	 * @param outR    output axis Radius-size
	 * @param outT    output asis Theta-size
	 * @param cx      radius center X position
	 * @param cy      radius center Y position
	 * @param data    input data array
	 * @param poly    polynomial function object
	 *
	 * @see #cart2cyl(int,int,int,int,int,double,double,double[],double[],xPolyfit2D)
	 */
	public static double[] cart2cyl(int nx, int ny, int nz, int outR, int outT, double cx, double cy, double[] data, xPolyfit2D poly){
		// Here the radius scale is measured in the input grid, as the distance from (cx, cy) to
		// the farthest input corner, so outR radii cover the whole input slice.
		double fr = Math.sqrt(Math.pow(Math.max(cx,nx-cx),2)+Math.pow(Math.max(cy,ny-cy),2));
		
		double[] out = new double[outR*outT*nz];
		for (int iz = 0; iz < nz; iz++){
			// Each z-slice is copied out so poly.funcVal sees a single nx*ny plane.
			double[] d = new double[nx*ny];
			for (int i = 0; i < nx*ny; i++){ d[i] = data[i+iz*nx*ny]; }
			
			for (int it = 0; it < outT; it++){
				for (int ir = 0; ir < outR; ir++){
					// Radii are sampled at bin centers (ir+0.5). Angles start at 0 and step
					// 2π/outT without reaching 2π, so there is no duplicated seam row.
					double[] rt = xMath.pol2Cart((ir+0.5)*fr/outR, it*2*Math.PI/outT);
					
					// The -0.5 turns a continuous position back into a sample index with centers
					// at integers.
					double xx = rt[0]+cx-0.5, yy = rt[1]+cy-0.5;
					// The output layout is radius fastest, then theta, then z.
					out[ir+it*outR+iz*outR*outT] = poly.funcVal(d, nx, xx, yy);
				}
			}
		}
		
		return out;
	}
	
	/**
	 * 直角坐标映射到柱坐标数据<br><br>
	 *
	 * @param nx      input data X-size
	 * @param ny      input data Y-size
	 * @param nz      input data Z-size
	 * @param outR    output axis Radius-size
	 * @param outT    output asis Theta-size
	 * @param cx      radius center X position
	 * @param cy      radius center Y position
	 * @param data    input data array
	 * @param fill    fill value
	 * @param poly    polynomial function object
	 *
	 * @see #cart2cyl(int,int,int,int,int,double,double,double[],double[],xPolyfit2D)
	 */
	public static double[] cart2cyl(int nx, int ny, int nz, int outR, int outT, double cx, double cy, double[] data, double fill, xPolyfit2D poly){
		double fr = Math.sqrt(Math.pow(Math.max(cx,nx-cx),2)+Math.pow(Math.max(cy,ny-cy),2));
		
		double[] out = new double[outR*outT*nz];
		for (int iz = 0; iz < nz; iz++){
			double[] d = new double[nx*ny];
			for (int i = 0; i < nx*ny; i++){ d[i] = data[i+iz*nx*ny]; }

			for (int it = 0; it < outT; it++){
				for (int ir = 0; ir < outR; ir++){
					double[] rt = xMath.pol2Cart((ir+0.5)*fr/outR, it*2*Math.PI/outT);
					
					double xx = rt[0]+cx-0.5, yy = rt[1]+cy-0.5;
					// Positions outside the input slice get the fill value rather than an
					// extrapolated fit.
					if ((0 <= xx) && (xx < nx) && (0 <= yy) && (yy < ny)){
						out[ir+it*outR+iz*outR*outT] = poly.funcVal(d, nx, xx, yy);
					} else { out[ir+it*outR+iz*outR*outT] = fill; }
				}
			}
		}
		
		return out;
	}

	/**
	 * fill为null时取输入数据四周边界的均值作为填充值（三维插值）<br><br>
	 *
	 * @param nx      input data X-size
	 * @param ny      input data Y-size
	 * @param nz      input data Z-size
	 * @param outR    output axis Radius-size
	 * @param outT    output asis Theta-size
	 * @param cx      radius center X position
	 * @param cy      radius center Y position
	 * @param data    input data array
	 * @param fill    fill value array, or null
	 * @param poly    polynomial function object
	 *
	 * @see #cart2cyl(int,int,int,int,int,double,double,double[],xPolyfit3D)
	 */
	public static double[] cart2cyl(int nx, int ny, int nz, int outR, int outT, double cx, double cy, double[] data, double[] fill, xPolyfit3D poly){
		// This uses the same side-face mean as the 2D-fit overload, over y=0, y=ny-1, x=0 and
		// x=nx-1 across all z.
		if (fill == null){
			fill = new double[]{ 0 };
			for (int ix = 0; ix < nx; ix++){
				for (int iz = 0; iz < nz; iz++){
					fill[0] += data[ix+iz*nx*ny];
				}
			}
			for (int ix = 0; ix < nx; ix++){
				for (int iz = 0; iz < nz; iz++){
					fill[0] += data[ix+(ny-1)*nx+iz*nx*ny];
				}
			}
			for (int iy = 0; iy < ny; iy++){
				for (int iz = 0; iz < nz; iz++){
					fill[0] += data[iy*nx+iz*nx*ny];
				}
			}
			for (int iy = 0; iy < ny; iy++){
				for (int iz = 0; iz < nz; iz++){
					fill[0] += data[nx-1+iy*nx+iz*nx*ny];
				}
			}
			fill[0] /= (2*nx*nz+2*ny*nz);
		}
		if ((fill != null) && (fill.length > 0)){ return cart2cylFill(nx, ny, nz, outR, outT, cx, cy, data, fill[0], poly); }
		else { return cart2cyl(nx, ny, nz, outR, outT, cx, cy, data, poly); }
	}

	private static double[] cart2cylFill(int nx, int ny, int nz, int outR, int outT, double cx, double cy, double[] data, double fill, xPolyfit3D poly){
		double fr = Math.sqrt(Math.pow(Math.max(cx,nx-cx),2)+Math.pow(Math.max(cy,ny-cy),2));
		double[] out = new double[outR*outT*nz];
		for (int iz = 0; iz < nz; iz++){
			for (int it = 0; it < outT; it++){
				for (int ir = 0; ir < outR; ir++){
					double[] rt = xMath.pol2Cart((ir+0.5)*fr/outR, it*2*Math.PI/outT);
					double xx = rt[0]+cx-0.5, yy = rt[1]+cy-0.5;
					if ((0 <= xx) && (xx < nx) && (0 <= yy) && (yy < ny)){
						out[ir+it*outR+iz*outR*outT] = poly.funcVal(data, nx, ny, xx, yy, iz);
					} else { out[ir+it*outR+iz*outR*outT] = fill; }
				}
			}
		}
		return out;
	}
	
	/**
	 * 直角坐标映射到柱坐标数据（三维插值）<br><br>
	 *
	 * @param nx      input data X-size
	 * @param ny      input data Y-size
	 * @param nz      input data Z-size
	 * @param outR    output axis Radius-size
	 * @param outT    output asis Theta-size
	 * @param cx      radius center X position
	 * @param cy      radius center Y position
	 * @param data    input data array
	 * @param poly    polynomial function object
	 *
	 * @see #cart2cyl(int,int,int,int,int,double,double,double[],double[],xPolyfit3D)
	 */
	public static double[] cart2cyl(int nx, int ny, int nz, int outR, int outT, double cx, double cy, double[] data, xPolyfit3D poly){
		double fr = Math.sqrt(Math.pow(Math.max(cx,nx-cx),2)+Math.pow(Math.max(cy,ny-cy),2));
		
		double[] out = new double[outR*outT*nz];
		for (int iz = 0; iz < nz; iz++){
			for (int it = 0; it < outT; it++){
				for (int ir = 0; ir < outR; ir++){
					double[] rt = xMath.pol2Cart((ir+0.5)*fr/outR, it*2*Math.PI/outT);
					
					double xx = rt[0]+cx-0.5, yy = rt[1]+cy-0.5;
					// The full volume and the slice index iz go to the 3D fit, so no per-slice
					// copy is made.
					out[ir+it*outR+iz*outR*outT] = poly.funcVal(data, nx, ny, xx, yy, iz);
				}
			}
		}
		
		return out;
	}

	/**
	 * 不做边界翻转的cart2cyl2<br><br>
	 *
	 * @param nx      input data X-size
	 * @param ny      input data Y-size
	 * @param nz      input data Z-size
	 * @param outR    output axis Radius-size
	 * @param outT    output asis Theta-size
	 * @param cx      radius center X position
	 * @param cy      radius center Y position
	 * @param data    input data array
	 * @param fill    fill value
	 * @param poly    polynomial function object
	 *
	 * @see #cart2cyl2(int,int,int,int,int,double,double,double[],double,xPolyfit2D,boolean,boolean)
	 */
	public static double[] cart2cyl2(int nx, int ny, int nz, int outR, int outT, double cx, double cy, double[] data, double fill, xPolyfit2D poly){
		// Both flags are false here, so this calls the full version without edge flipping.
		return cart2cyl2(nx, ny, nz, outR, outT, cx, cy, data, fill, poly, false, false);
	}

	/**
	 * fill为null时取输入数据四周边界的均值作为填充值<br><br>
	 *
	 * @param nx      input data X-size
	 * @param ny      input data Y-size
	 * @param nz      input data Z-size
	 * @param outR    output axis Radius-size
	 * @param outT    output asis Theta-size
	 * @param cx      radius center X position
	 * @param cy      radius center Y position
	 * @param data    input data array
	 * @param fill    fill value array, or null
	 * @param poly    polynomial function object
	 *
	 * @see #cart2cyl2(int,int,int,int,int,double,double,double[],double,xPolyfit2D,boolean,boolean)
	 */
	public static double[] cart2cyl2(int nx, int ny, int nz, int outR, int outT, double cx, double cy, double[] data, double[] fill, xPolyfit2D poly, boolean flagX, boolean flagY){			
		// This is the same side-face mean as in cart2cyl, with corners counted twice.
		if (fill == null){
			fill = new double[]{ 0 };
			for (int ix = 0; ix < nx; ix++){
				for (int iz = 0; iz < nz; iz++){
					fill[0] += data[ix+iz*nx*ny];
				}
			}
			for (int ix = 0; ix < nx; ix++){
				for (int iz = 0; iz < nz; iz++){
					fill[0] += data[ix+(ny-1)*nx+iz*nx*ny];
				}
			}
			for (int iy = 0; iy < ny; iy++){
				for (int iz = 0; iz < nz; iz++){
					fill[0] += data[iy*nx+iz*nx*ny];
				}
			}
			for (int iy = 0; iy < ny; iy++){
				for (int iz = 0; iz < nz; iz++){
					fill[0] += data[nx-1+iy*nx+iz*nx*ny];
				}
			}
			fill[0] /= (2*nx*nz+2*ny*nz);
		}
		if ((fill != null) && (fill.length > 0)){ return cart2cyl2(nx, ny, nz, outR, outT, cx, cy, data, fill[0], poly, flagX, flagY); }
		else { return cart2cyl2(nx, ny, nz, outR, outT, cx, cy, data, poly, flagX, flagY); }
	}
	
	/**
	 * 直角坐标映射到柱坐标<br>
	 * 关于半径对称映射<br><br>
	 *
	 * @param nx      input data X-size
	 * @param ny      input data Y-size
	 * @param nz      input data Z-size
	 * @param outR    output axis Radius-size
	 * @param outT    output asis Theta-size
	 * @param cx      radius center X position
	 * @param cy      radius center Y position
	 * @param data    input data array
	 * @param poly    polynomial function object
	 *
	 * @see #cart2cyl2(int,int,int,int,int,double,double,double[],double[],xPolyfit2D,boolean,boolean)
	 */
	public static double[] cart2cyl2(int nx, int ny, int nz, int outR, int outT, double cx, double cy, double[] data, xPolyfit2D poly, boolean flagX, boolean flagY){
		// The doubled radius scale gives a full diameter along each output row. ir runs from about
		// -outR/2 to +outR/2, so negative radii cover the opposite side.
		double fr = 2*Math.sqrt(Math.pow(Math.max(cx,nx-cx),2)+Math.pow(Math.max(cy,ny-cy),2));
		
		double[] out = new double[outR*nz*outT];
		for (int iz = 0; iz < nz; iz++){
			double[] d = new double[nx*ny];
			for (int i = 0; i < nx*ny; i++){ d[i] = data[i+iz*nx*ny]; }
			
			for (int it = 0; it < outT; it++){
				for (int ir = 0; ir < outR; ir++){
					// outR/2 is integer division. The angle covers only [0, π), because negative
					// radii already reach the other half-plane.
					double[] rt = xMath.pol2Cart((ir-outR/2+0.5)*fr/outR,it*Math.PI/outT);
					
					double xx = rt[0]+cx-0.5, yy = rt[1]+cy-0.5;
					// The layout differs from cart2cyl: radius fastest, then z, then theta.
					// flagX/flagY are passed to poly.funcVal unchanged.
					out[ir+iz*outR+it*outR*nz] = poly.funcVal(d, nx, ny, xx, yy, flagX, flagY);
				}
			}
		}
		
		return out;
	}
	
	/**
	 * 图像指定矩形区域转化到2维极坐标系，并获得矩形区域内极坐标的数据<br>
	 * 根据2维极坐标系数据得到整幅图像在极坐标上的分布，根据polyfit切片的fit系数插值<br><br>
	 *
	 * @param nx        input data X-size
	 * @param ny        input data Y-size
	 * @param nz        input data Z-size
	 * @param outR      output axis Radius-size
	 * @param outT      output asis Theta-size
	 * @param cx        radius center X position
	 * @param cy        radius center Y position
	 * @param data      input data array
	 * @param fillValue fill value
	 * @param poly      polynomial function object
	 *
	 * @see #cart2cyl2(int,int,int,int,int,double,double,double[],xPolyfit2D,boolean,boolean)
	 */
	public static double[] cart2cyl2(int nx, int ny, int nz, int outR, int outT, double cx, double cy, double[] data, double fillValue, xPolyfit2D poly, boolean flagX, boolean flagY){
		double fr = 2*Math.sqrt(Math.pow(Math.max(cx,nx-cx),2)+Math.pow(Math.max(cy,ny-cy),2));
		
		double[] out = new double[outR*nz*outT];
		for (int iz = 0; iz < nz; iz++){
			double[] d = new double[nx*ny];
			for (int i = 0; i < nx*ny; i++){ d[i] = data[i+iz*nx*ny]; }
			
			for (int it = 0; it < outT; it++){
				for (int ir = 0; ir < outR; ir++){
					// This uses the same signed-radius half-turn sampling as the unbounded
					// version.
					double[] rt = xMath.pol2Cart((ir-outR/2+0.5)*fr/outR,it*Math.PI/outT);
					
					double xx = rt[0]+cx-0.5, yy = rt[1]+cy-0.5;
					// Out-of-slice positions take fillValue, and poly is not called for them.
					if ((0 <= xx) && (xx < nx) && (0 <= yy) && (yy < ny)){
						// The index order is radius, z, theta, as in the version without fill.
						out[ir+iz*outR+it*outR*nz] = poly.funcVal(d, nx, ny, xx, yy, flagX, flagY);
					} else { out[ir+iz*outR+it*outR*nz] = fillValue; }
				}
			}
		}
		
		return out;
	}

	/**
	 * fill为null时取输入数据最后一列的均值作为填充值<br><br>
	 *
	 * @param nx     input data X-size
	 * @param ny     input data Y-size
	 * @param outW   output data X-size
	 * @param outH   output data Y-size
	 * @param nz     input data Z-size
	 * @param cx     output cylindrical center X position
	 * @param cy     output cylindrical center Y position
	 * @param data   input data array
	 * @param fill   fill value array, or null
	 * @param poly   polynomial fit object
	 *
	 * @see #cyl2cart(int,int,int,int,int,double,double,double[],xPolyfit2D)
	 */
	public static double[] cyl2cart(int nx, int ny, int outW, int outH, int nz, double cx, double cy, double[] data, double[] fill, xPolyfit2D poly){
		// With no fill given, the mean of the last column over every y and z slice is used. ny*nz
		// must be non-zero.
		if (fill == null){
			fill = new double[]{ 0 };
			for (int iy = 0; iy < ny; iy++){
				for (int iz = 0; iz < nz; iz++){
					fill[0] += data[nx-1+iy*nx+iz*nx*ny];
				}
			}
			fill[0] /= (ny*nz);
		}
		if ((fill != null) && (fill.length > 0)){ return cyl2cart(nx, ny, outW, outH, nz, cx, cy, data, fill[0], poly); }
		else { return cyl2cart(nx, ny, outW, outH, nz, cx, cy, data, poly); }
	}
	
	/**
	 * 将柱坐标映射到直角坐标<br><br>
	 *
	 * @param nx     input data X-size
	 * @param ny     input data Y-size
	 * @param outW   output data X-size
	 * @param outH   output data Y-size
	 * @param nz     input data Z-size
	 * @param cx     output cylindrical center X position
	 * @param cy     output cylindrical center Y position
	 * @param data   input data array
	 * @param poly   polynomial fit object
	 *
	 * @see #cyl2cart(int,int,int,int,int,double,double,double[],double,xPolyfit2D)
	 */
	public static double[] cyl2cart(int nx, int ny, int outW, int outH, int nz, double cx, double cy, double[] data, xPolyfit2D poly){
		// The radius scale uses the output rectangle and the center (cx, cy), while the pixel
		// offsets below use the output middle.
		double fr = Math.sqrt(Math.pow(Math.max(cx,outW-cx),2)+Math.pow(Math.max(cy,outH-cy),2));
		
		double[] out = new double[outW*outH*nz];
		for (int iz = 0; iz < nz; iz++){
			double[] d = new double[nx*ny];
			for (int i = 0; i < nx*ny; i++){ d[i] = data[i+iz*nx*ny]; }
			
			for (int iy = 0; iy < outH; iy++){
				for (int ix = 0; ix < outW; ix++){
					double[] pol = xMath.cart2Pol(ix-outW/2.0+0.5,iy-outH/2.0+0.5);
					
					// Radius maps to X and the full turn maps to ny rows, as in the 2D pol2cart.
					double xx = pol[0]/fr*nx-0.5, yy = ny/(2*Math.PI)*pol[1];
					// The output is stored slice by slice, with z slowest.
					out[ix+iy*outW+iz*outW*outH] = poly.funcVal(d, nx, xx, yy);
				}
			}
		}
		
		return out;
	}
	

	public static double[] cyl2cart(int sw, int sh, int outw, int outh, int frames, double centxx, double centxy, double fX[], double fY, xPolyfit2D func2)
	{
		double corner;
		double in[];
		// The radius that reaches the farthest output corner from the centre. Normalising by it
		// maps that corner to the last source column.
		corner = Math.sqrt(Math.pow(Math.max(centxx, (double)outw - centxx), 2D) + Math.pow(Math.max(centxy, (double)outh - centxy), 2D));
		double out[] = new double[outw * outh * frames];
		for(int f = 0; f < frames; f++)
		{
			double tmp[] = new double[sw * sh];
			for(int l = 0; l < sw * sh; l++)
				tmp[l] = fX[l + f * sw * sh];

			for(int j = 0; j < outh; j++)
			{
				for(int i = 0; i < outw; i++)
				{
					in = xMath.cart2Pol((double)i - centxx + 0.5D, (double)j - centxy + 0.5D);
					// A radius of 0 gives s = -0.5. That is below 0, so the pixel nearest the
					// centre can fall back to the fill value.
					double s = in[0] / corner * (double)sw - 0.5D;
					// The angle in radians is scaled so one full turn covers the sh rows.
					double t = (double)sh / 6.2831853071795862D * in[1];
					if(0.0D <= s && s < (double)sw && 0.0D <= t && t < (double)sh)
						out[i + j * outw + f * outw * outh] = func2.funcVal(tmp, sw, s, t);
					else
						out[i + j * outw + f * outw * outh] = fY;
				}

			}

		}

		return out;
	}

	public static double[] cyl2cart(int sw, int sh, int outw, int outh, int sz, double centx, double centy, double in[], xPolyfit3D func3)
	{
		// Half the output diagonal. The centre is fixed at the middle of the output here, and
		// centx and centy are not read.
		double corner = Math.sqrt((double)(outw * outw + outh * outh)) / 2D;
		double out[] = new double[outw * outh * sz];
		for(int k = 0; k < sz; k++)
		{
			for(int j = 0; j < outh; j++)
			{
				for(int i = 0; i < outw; i++)
				{
					double polar[] = xMath.cart2Pol((double)i - (double)outw / 2D + 0.5D, (double)j - (double)outh / 2D + 0.5D);
					// No bounds test is made here, so coordinates outside the source grid are
					// passed on to func3 unchanged.
					out[i + j * outw + k * outw * outh] = func3.funcVal(in, sw, sh, polar[0] / corner * (double)sw - 0.5D, (double)sh / 6.2831853071795862D * polar[1], k);
				}

			}

		}

		return out;
	}

	public static double[] cyl2cart2(int sw, int sh, int outw, int outh, int frames, double centxx, double centxy, double fX[], double fXY[], xPolyfit2D func2, boolean lf, boolean lf2)
	{
		// A null fXY asks for a computed fill value. An empty array falls through to the overload
		// that applies no fill at all.
		if(fXY == null)
		{
			// default fill value: mean of the last column over all rows and frames
			double temp[] = new double[1];
			temp[0] = 0.0D;
			for(int i = 0; i < sh; i++)
			{
				for(int j = 0; j < frames; j++)
					temp[0] += fX[(sw - 1) + i * sw + j * sw * sh];

			}

			// The divisor is the number of samples summed, one per row per frame. sh * frames of 0
			// gives NaN or infinity.
			temp[0] /= sh * frames;
			fXY = temp;
		}
		// After the null branch, fXY can still be empty but not null. An empty array selects the
		// no-fill overload.
		if(fXY != null && fXY.length > 0)
			return cyl2cart2(sw, sh, outw, outh, frames, centxx, centxy, fX, fXY[0], func2, lf, lf2);
		else
			return cyl2cart2(sw, sh, outw, outh, frames, centxx, centxy, fX, func2, lf, lf2);
	}

	public static double[] cyl2cart2(int sw, int sh, int outw, int outh, int frames, double centxx, double centxy, double fX[], double fXY, xPolyfit2D func2)
	{
		return cyl2cart2(sw, sh, outw, outh, frames, centxx, centxy, fX, fXY, func2, false, false);
	}

	public static double[] cyl2cart2(int sw, int sh, int outw, int outh, int frames, double centxx, double centxy, double fX[], xPolyfit2D func2, boolean lf, boolean lf2)
	{
		double in[];
		double out2[] = new double[outw * outh * frames];
		int bor[] = new int[outw * outh * frames];
		// Twice the farthest-corner distance, so a full diameter spans the sw columns and the
		// centre lands on column sw / 2.
		double c = 2D * Math.sqrt(Math.pow(Math.max(centxx, (double)outw - centxx), 2D) + Math.pow(Math.max(centxy, (double)outh - centxy), 2D));
		for(int f = 0; f < frames; f++)
		{
			double tmp[] = new double[sw * sh];
			for(int j = 0; j < sh; j++)
			{
				for(int i = 0; i < sw; i++)
				{
					// The source is read interleaved, with frames inside each row (column + frame
					// * sw + row * sw * frames). The non-fill overloads of cyl2cart instead take
					// each frame as a contiguous block.
					tmp[i + j * sw] = fX[i + f * sw + j * sw * frames];
				}

			}

			for(int j = 0; j < outh; j++)
			{
				for(int i = 0; i < outw; i++)
				{
					in = xMath.cart2Pol((double)i - centxx + 0.5D, (double)j - centxy + 0.5D);
					double s = in[0] / c * (double)sw + (double)(sw / 2) - 0.5D;
					// Angles past pi are folded back into the upper half-plane and the radius is
					// mirrored about the row centre, so a full diameter maps onto one source row:
					// sw = 8 puts the centre at s = 3.5, and s = 5 becomes 3.
					if(in[1] > Math.PI)
					{
						in[1] -= Math.PI;
						s = (double)sw - s;
					}
					double t = (double)sh / Math.PI * in[1];
					// Every pixel is sampled, even outside the source grid. Range handling is left
					// to func2 and the lf and lf2 flags.
					out2[i + j * outw + f * outw * outh] = func2.funcVal(tmp, sw, sh, s, t, lf, lf2);
				}

			}

		}

		return out2;
	}

	public static double[] cyl2cart2(int sw, int sh, int outw, int outh, int frames, double xc, double yc, double fX[], double fX2, xPolyfit2D func2, boolean lf, boolean lf2)
	{
		double in[];
		double fY[] = new double[outw * outh * frames];
		int bor[] = new int[outw * outh * frames];
		double c = 2D * Math.sqrt(Math.pow(Math.max(xc, (double)outw - xc), 2D) + Math.pow(Math.max(yc, (double)outh - yc), 2D));
		for(int f = 0; f < frames; f++)
		{
			double tmp[] = new double[sw * sh];
			for(int j = 0; j < sh; j++)
			{
				for(int i = 0; i < sw; i++)
					tmp[i + j * sw] = fX[i + f * sw + j * sw * frames];

			}

			for(int j = 0; j < outh; j++)
			{
				for(int i = 0; i < outw; i++)
				{
					in = xMath.cart2Pol((double)i - xc + 0.5D, (double)j - yc + 0.5D);
					double s = in[0] / c * (double)sw + (double)(sw / 2) - 0.5D;
					if(in[1] > Math.PI)
					{
						in[1] -= Math.PI;
						s = (double)sw - s;
					}
					double t = (double)sh / Math.PI * in[1];
					// Pixels whose source position lies outside the grid, including the negative
					// radius near the centre, take the constant fX2.
					if(0.0D <= s && s < (double)sw && 0.0D <= t && t < (double)sh)
						fY[i + j * outw + f * outw * outh] = func2.funcVal(tmp, sw, sh, s, t, lf, lf2);
					else
						fY[i + j * outw + f * outw * outh] = fX2;
				}

			}

		}

		return fY;
	}

	public static double[] xcart2cyl2(int ysize, int xsize, int frames, int outx, int outy, double xc, double yc, double fX[], double fX2, xPolyfit2D func2)
	{
		double in[];
		double out2[] = new double[outx * frames * outy];
		// ysize is paired with xc and xsize with yc, so the first dimension is treated as x.
		double c = 2D * Math.sqrt(Math.pow(Math.max(xc, (double)ysize - xc), 2D) + Math.pow(Math.max(yc, (double)xsize - yc), 2D));
		for(int f = 0; f < frames; f++)
		{
			double tmp[] = new double[ysize * xsize];
			for(int l = 0; l < ysize * xsize; l++)
				tmp[l] = fX[l + f * ysize * xsize];

			for(int i = 0; i < outy; i++)
			{
				for(int j = 0; j < outx; j++)
				{
					in = xMath.pol2Cart(((double)(j - outx / 2) + 0.5D) * c / (double)outx, 1.5D * (double)i * Math.PI / (double)outy);
					double s = in[0] + xc - 0.5D;
					double t = in[1] + yc - 0.5D;
					// s is checked against ysize and t against xsize, matching the order of tmp.
					if(0.0D <= s && s < (double)ysize && 0.0D <= t && t < (double)xsize)
						out2[j + f * outx + i * outx * frames] = func2.funcVal(tmp, ysize, s, t);
					else
						out2[j + f * outx + i * outx * frames] = fX2;
				}

			}

		}

		return out2;
	}

	public static double[] xcyl2cart2(int sw, int sh, int outw, int outh, int frames, double centxx, double centxy, double fX[], double fX2, xPolyfit2D func2)
	{
		double in[];
		double tempFX[] = new double[fX.length];
		for(int i = 0; i < fX.length; i++)
			tempFX[i] = fX[i];

		// blend the first third of the rows with the mirrored rows from the last third
		for(int j = 0; j < sh / 3; j++)
		{
			for(int k = 0; k < frames; k++)
			{
				for(int l = 0; l < sw; l++)
				{
					tempFX[l + k * sw + j * sw * frames] *= (double)(3F * (float)j / (float)sh);
					// The weight of the mirrored copy falls linearly from 1 at row 0 to about 0 at
					// row sh / 3. With sh = 9, row 1 takes 2/3 of source row round(6 + 1) = 7,
					// with its columns reversed.
					tempFX[l + k * sw + j * sw * frames] += (double)(1.0F - 3F * (float)j / (float)sh) * fX[(sw - 1 - l) + k * sw + Math.round((2.0F * (float)sh) / 3F + (float)j) * sw * frames];
				}

			}

		}

		fX = tempFX;
		double out2[] = new double[outw * outh * frames];
		int bor[] = new int[outw * outh * frames];
		double c = 2D * Math.sqrt(Math.pow(Math.max(centxx, (double)outw - centxx), 2D) + Math.pow(Math.max(centxy, (double)outh - centxy), 2D));
		for(int f = 0; f < frames; f++)
		{
			double tmp[] = new double[sw * sh];
			for(int j = 0; j < sh; j++)
			{
				for(int i = 0; i < sw; i++)
					tmp[i + j * sw] = fX[i + f * sw + j * sw * frames];

			}

			for(int j = 0; j < outh; j++)
			{
				for(int i = 0; i < outw; i++)
				{
					in = xMath.cart2Pol((double)i - centxx + 0.5D, (double)j - centxy + 0.5D);
					double s = in[0] / c * (double)sw + (double)(sw / 2) - 0.5D;
					if(in[1] > Math.PI)
					{
						in[1] -= Math.PI;
						s = (double)sw - s;
					}
					// Dividing by 1.5 means only two thirds of the source rows are reached; these
					// pair with the 1.5 * pi angular span used by xcart2cyl2.
					double t = (double)sh / Math.PI * in[1] / 1.5D;
					if(0.0D <= s && s < (double)sw && 0.0D <= t && t < (double)sh)
						out2[i + j * outw + f * outw * outh] = func2.funcVal(tmp, sw, s, t);
					else
						out2[i + j * outw + f * outw * outh] = fX2;
				}

			}

		}

		return out2;
	}

	public static double[] cart2spher(int sx, int sy, int sz, int outx, int outy, int outz, double centx, double centy, double centz, double fX[], double fX2[], xPolyfit3D func3)
	{
		if(fX2 == null)
		{
			// default fill value: mean over the six faces of the volume
			double temp[] = new double[1];
			temp[0] = 0.0D;
			for(int i = 0; i < sx; i++)
			{
				for(int j = 0; j < sy; j++)
					temp[0] += fX[i + j * sx];

			}

			for(int i = 0; i < sx; i++)
			{
				for(int j = 0; j < sy; j++)
					temp[0] += fX[i + j * sx + (sz - 1) * sx * sy];

			}

			for(int i = 0; i < sx; i++)
			{
				for(int j = 0; j < sz; j++)
					temp[0] += fX[i + j * sx * sy];

			}

			for(int i = 0; i < sx; i++)
			{
				for(int j = 0; j < sz; j++)
					temp[0] += fX[i + (sy - 1) * sx + j * sx * sy];

			}

			for(int i = 0; i < sy; i++)
			{
				for(int j = 0; j < sz; j++)
					temp[0] += fX[i * sx + j * sx * sy];

			}

			for(int i = 0; i < sy; i++)
			{
				for(int j = 0; j < sz; j++)
					temp[0] += fX[(sx - 1) + i * sx + j * sx * sy];

			}

			// Edges and corners are counted on more than one face. The divisor counts every face
			// sample once, so those samples carry extra weight.
			temp[0] /= 2 * sx * sy + 2 * sx * sz + 2 * sy * sz;
			fX2 = temp;
		}
		if(fX2 != null && fX2.length > 0)
			return cart2spher(sx, sy, sz, outx, outy, outz, centx, centy, centz, fX, fX2[0], func3);
		else
			return cart2spher(sx, sy, sz, outx, outy, outz, centx, centy, centz, fX, func3);
	}

	public static double[] cart2spher(int sx, int sy, int sz, int outx, int outy, int outz, double centx, double centy, double centz, double fX[], xPolyfit3D func3)
	{
		// Distance from the centre to the farthest corner of the source volume. It is mapped to
		// the last radial sample.
		double c = Math.sqrt(Math.pow(Math.max(centx, (double)sx - centx), 2D) + Math.pow(Math.max(centy, (double)sy - centy), 2D) + Math.pow(Math.max(centz, (double)sz - centz), 2D));
		double fY[] = new double[outx * outy * outz];
		for(int k = 0; k < outz; k++)
		{
			for(int j = 0; j < outy; j++)
			{
				for(int i = 0; i < outx; i++)
				{
					// Azimuth runs over 2 * pi across outy and the polar angle over pi across
					// outz. The radius is taken at bin centres, (i + 0.5) * c / outx.
					double cart[] = xMath.spher2Cart(((double)i + 0.5D) * c / (double)outx, ((double)j * 6.2831853071795862D) / (double)outy, ((double)k * Math.PI) / (double)outz);
					// The 0.5 shift turns the geometric position into a sample index, since pixel
					// centres sit at index + 0.5.
					fY[i + j * outx + k * outx * outy] = func3.funcVal(fX, sx, sy, cart[0] + centx - 0.5D, cart[1] + centy - 0.5D, cart[2] + centz - 0.5D);
				}

			}

		}

		return fY;
	}

	public static double[] cart2spher(int sx, int sy, int sz, int outx, int outy, int outz, double centx, double centy, double centz, double in[], double fX, xPolyfit3D func3)
	{
		double c = Math.sqrt(Math.pow(Math.max(centx, (double)sx - centx), 2D) + Math.pow(Math.max(centy, (double)sy - centy), 2D) + Math.pow(Math.max(centz, (double)sz - centz), 2D));
		double fY[] = new double[outx * outy * outz];
		for(int k = 0; k < outz; k++)
		{
			for(int j = 0; j < outy; j++)
			{
				for(int i = 0; i < outx; i++)
				{
					double cart[] = xMath.spher2Cart(((double)i + 0.5D) * c / (double)outx, ((double)j * 6.2831853071795862D) / (double)outy, ((double)k * Math.PI) / (double)outz);
					double s = cart[0] + centx - 0.5D;
					double t = cart[1] + centy - 0.5D;
					double u = cart[2] + centz - 0.5D;
					if(0.0D <= s && s < (double)sx && 0.0D <= t && t < (double)sy && 0.0D <= u && u < (double)sz)
						fY[i + j * outx + k * outx * outy] = func3.funcVal(in, sx, sy, s, t, u);
					else
						fY[i + j * outx + k * outx * outy] = fX;
				}

			}

		}

		return fY;
	}

	public static double[] spher2cart(int sx, int sy, int sz, int outx, int outy, int outz, double centx, double centy, double centz, double fX[], double fX2[], xPolyfit3D func3)
	{
		if(fX2 == null)
		{
			// default fill value: mean of the outermost radial samples
			double temp[] = new double[1];
			temp[0] = 0.0D;
			// x is the radial axis in the spherical input, so the last x slice holds the outermost
			// shell, summed over sy * sz samples.
			for(int i = 0; i < sz; i++)
			{
				for(int j = 0; j < sy; j++)
					temp[0] += fX[(sx - 1) + j * sx + i * sx * sy];

			}

			temp[0] /= sy * sz;
			fX2 = temp;
		}
		if(fX2 != null && fX2.length > 0)
			return spher2cart(sx, sy, sz, outx, outy, outz, centx, centy, centz, fX, fX2[0], func3);
		else
			return spher2cart(sx, sy, sz, outx, outy, outz, centx, centy, centz, fX, func3);
	}

	public static double[] spher2cart(int sx, int sy, int sz, int outx, int outy, int outz, double centx, double centy, double centz, double fX[], xPolyfit3D func3)
	{
		// Here c is the farthest corner of the output volume, because the output is Cartesian and
		// the input is spherical.
		double c = Math.sqrt(Math.pow(Math.max(centx, (double)outx - centx), 2D) + Math.pow(Math.max(centy, (double)outy - centy), 2D) + Math.pow(Math.max(centz, (double)outz - centz), 2D));
		double fY[] = new double[outx * outy * outz];
		for(int k = 0; k < outz; k++)
		{
			for(int j = 0; j < outy; j++)
			{
				for(int i = 0; i < outx; i++)
				{
					double cart[] = xMath.cart2Spher((double)i - centx + 0.5D, (double)j - centy + 0.5D, (double)k - centz + 0.5D);
					fY[i + j * outx + k * outx * outy] = func3.funcVal(fX, sx, sy, (cart[0] / c) * (double)sx - 0.5D, ((double)sy / 6.2831853071795862D) * cart[1], ((double)sz / Math.PI) * cart[2]);
				}

			}

		}

		return fY;
	}

	public static double[] spher2cart(int sx, int sy, int sz, int outx, int outy, int outz, double centx, double centy, double centz, double fX[], double fX2, xPolyfit3D func3)
	{
		double c = Math.sqrt(Math.pow(Math.max(centx, (double)outx - centx), 2D) + Math.pow(Math.max(centy, (double)outy - centy), 2D) + Math.pow(Math.max(centz, (double)outz - centz), 2D));
		double fY[] = new double[outx * outy * outz];
		for(int k = 0; k < outz; k++)
		{
			for(int j = 0; j < outy; j++)
			{
				for(int i = 0; i < outx; i++)
				{
					double cart[] = xMath.cart2Spher((double)i - centx + 0.5D, (double)j - centy + 0.5D, (double)k - centz + 0.5D);
					double s = (cart[0] / c) * (double)sx - 0.5D;
					double t = ((double)sy / 6.2831853071795862D) * cart[1];
					double u = ((double)sz / Math.PI) * cart[2];
					// All three spherical coordinates must fall inside the source; otherwise the
					// constant fX2 is written.
					if(0.0D <= s && s < (double)sx && 0.0D <= t && t < (double)sy && 0.0D <= u && u < (double)sz)
						fY[i + j * outx + k * outx * outy] = func3.funcVal(fX, sx, sy, s, t, u);
					else
						fY[i + j * outx + k * outx * outy] = fX2;
				}

			}

		}

		return fY;
	}

	
	/**
	 * Extends a two-dimensional matrix into a three-dimensional matrix
	 * @param outX   length of the X-axis for the new matrix
	 * @param outY   length of the Y-axis for the new matrix
	 * @param outZ   length of the Z-axis for the new matrix
	 * @param centerX   center of the X-axis
	 * @param centerY   center of the Y-axis
	 * @param coords   the values of the two-dimensional basic matrix
	 * @param polyfit   the function used to sample the two-dimensional matrix
	 * @param mode   extension mode, from 0 to 10; any other value returns a matrix of zeros
	 * @return the values of the three-dimensional extended matrix
	 */
	public static double[] extend2D3D(int outX, int outY, int outZ, double centerX, double centerY, double[] coords, xPolyfit2D polyfit, int mode) {
		
		// The result is laid out with x fastest, then y, then z, so index = x + outX*(y + outY*z).
		// Every case writes in that order. An unknown mode leaves the array at zero.
		double[] res = new double[outX*outY*outZ];
		int count = 0;
		
		switch (mode){
		
		case 0: { // full 3D - radial
			// The middle of the z range in index units. For outZ = 4 this is 1.5, so the slices z
			// = 1 and z = 2 sit symmetrically about it.
			double zcenter = (double)outZ/2-0.5;
			// This factor scales the z offset into y units so the depth spans the same range as
			// the y axis. For outY = 100 and outZ = 50, one z step counts as 2 y steps.
			double k1_RADIAL = (double)outY/(double)outZ;
			for(int z=0; z<outZ; z++){
				for(int y=0; y<outY; y++){
					for(int x=0; x<outX; x++){
						double xx = (double)x;
						double yy = (double)y-centerY;
						double zz = ((double)z-zcenter)*k1_RADIAL;
						// The distance from the axis through centerY in the (y, z) plane becomes
						// the new y. This rotates the 2D profile around the x axis.
						double radial_sqrt = Math.sqrt(yy*yy + zz*zz);
						yy = radial_sqrt+centerY;
						
						// wrap around the edges, with the lower edge at -1
						if (yy < -1)
							yy += outY-1;
						else if (yy >= outY-1)
							yy -= outY-1;			
						
						// outX is passed as the row length of coords, which funcVal uses to sample
						// at the fractional (xx, yy).
						res[count] = polyfit.funcVal(coords, outX, xx, yy); count++;
					}
				}
			}
			break;
		}
		case 1: { // full 3D - co-axial
			double zcenter = (double)outZ/2-0.5;
			// This factor scales the z offset into x units, because this mode rotates around the y
			// axis.
			double k2_COAXIAL = (double)outX/(double)outZ;
			for(int z=0; z<outZ; z++){
				for(int y=0; y<outY; y++){
					for(int x=0; x<outX; x++){
						double xx = (double)x-centerX;
						double yy = (double)y;
						double zz = ((double)z-zcenter)*k2_COAXIAL;
						double radial_sqrt = Math.sqrt(xx*xx + zz*zz);
						xx = radial_sqrt+centerX;
						
						// wrap around the edges, with the lower edge at -1
						if (xx < -1)
							xx += outX-1;
						else if (xx >= outX-1)
							xx -= outX-1;
												
						res[count] = polyfit.funcVal(coords, outX, xx, yy); count++;
					}
				}
			}
			break;
		}
		case 2: { // full 3D - spherical
			double zcenter = (double)outZ/2-0.5;
			// The spherical scale is the mean of outX and outY divided by outZ, so z matches the
			// average in-plane extent.
			double k3_SPHERICAL = ((double)outX+(double)outY)/(2.0*(double)outZ);
			for(int z=0; z<outZ; z++){
				for(int y=0; y<outY; y++){
					for(int x=0; x<outX; x++){
						double xx = (double)x-centerX;
						double yy = (double)y-centerY;
						double zz = ((double)z-zcenter)*k3_SPHERICAL;
						double radial_sqrt = Math.sqrt(xx*xx+yy*yy+zz*zz);
						// The angle is taken from the in-plane offset. Rebuilding the point from
						// radial_sqrt at that angle keeps its direction in x-y and stretches it to
						// the full 3D distance.
						double teta = xMath.atan(xx,yy);
						xx = radial_sqrt*Math.cos(teta)+centerX;
						yy = radial_sqrt*Math.sin(teta)+centerY;
						
						// wrap around the edges, with the lower edge at -1
						if (xx < -1)
							xx += outX-1;
						else if (xx >= outX-1)
							xx -= outX-1;
								
						if (yy < -1)
							yy += outY-1;
						else if (yy >= outY-1)
							yy -= outY-1;		
						
						res[count] = polyfit.funcVal(coords, outX, xx, yy); count++;
					}
				}
			}
			break;
		}
		case 3: { // mean of radial and co-axial

			double vtemp;
			double zcenter = (double)outZ/2-0.5;
			double k1_RADIAL = (double)outY/(double)outZ;
			double k2_COAXIAL = (double)outX/(double)outZ;
			for(int z=0; z<outZ; z++){
				for(int y=0; y<outY; y++){
					for(int x=0; x<outX; x++){
						vtemp = 0;
						double xx = (double)x;
						double yy = (double)y-centerY;
						double zz = ((double)z-zcenter)*k1_RADIAL;
						double radial_sqrt = Math.sqrt(yy*yy + zz*zz);
						yy = radial_sqrt+centerY;

						// wrap around the edges, with the lower edge at -1
						if (yy < -1)
							yy += outY-1;
						else if (yy >= outY-1)
							yy -= outY-1;	
								
						vtemp += polyfit.funcVal(coords, outX, xx, yy);
						
						
						xx = (double)x-centerX;
						yy = (double)y;
						zz = ((double)z-zcenter)*k2_COAXIAL;
						radial_sqrt = Math.sqrt(xx*xx + zz*zz);
						xx = radial_sqrt+centerX;
						
						// wrap around the edges, with the lower edge at -1
						if (xx < -1)
							xx += outX-1;
						else if (xx >= outX-1)
							xx -= outX-1;
							
						vtemp += polyfit.funcVal(coords, outX, xx, yy);
						

						// The two samples count equally in this mean.
						res[count] = vtemp/2; count++;
					}
				}
			}
			break;
		}
		case 4: { // mean of radial, co-axial and spherical
			
			double zcenter = (double)outZ/2-0.5;
			double k1_RADIAL = (double)outY/(double)outZ;
			double k2_COAXIAL = (double)outX/(double)outZ;
			double k3_SPHERICAL = ((double)outX+(double)outY)/(2.0*(double)outZ);
			double zz, radial_sqrt, teta;
			for(int z=0; z<outZ; z++){
				for(int y=0; y<outY; y++){
					for(int x=0; x<outX; x++){
						
						// This array is allocated anew for every voxel, which costs memory churn
						// on large volumes.
						double[] vtemp = new double[3];
						double xx = (double)x;
						double yy = (double)y-centerY;
						zz = ((double)z-zcenter)*k1_RADIAL;
						radial_sqrt = Math.sqrt(yy*yy + zz*zz);
						yy = radial_sqrt+centerY;
						
						// wrap around the edges, with the lower edge at -1
						if (yy < -1)
							yy += outY-1;
						else if (yy >= outY-1)
							yy -= outY-1;	
												
						vtemp[0] = polyfit.funcVal(coords, outX, xx, yy);
						
						
						xx = (double)x-centerX;
						yy = (double)y;
						zz = ((double)z-zcenter)*k2_COAXIAL;
						radial_sqrt = Math.sqrt(xx*xx + zz*zz);
						xx = radial_sqrt+centerX;
						
						// wrap around the edges, with the lower edge at -1
						if (xx < -1)
							xx += outX-1;
						else if (xx >= outX-1)
							xx -= outX-1;
							
						vtemp[1] = polyfit.funcVal(coords, outX, xx, yy);
						
						
						xx = (double)x-centerX;
						yy = (double)y-centerY;
						zz = ((double)z-zcenter)*k3_SPHERICAL;
						radial_sqrt = Math.sqrt(xx*xx+yy*yy+zz*zz);
						teta = xMath.atan(xx,yy);
						xx = radial_sqrt*Math.cos(teta)+centerX;
						yy = radial_sqrt*Math.sin(teta)+centerY;
						
						// wrap around the edges, with the lower edge at -1
						if (xx < -1)
							xx += outX-1;
						else if (xx >= outX-1)
							xx -= outX-1;
														
						if (yy < -1)
							yy += outY-1;
						else if (yy >= outY-1)
							yy -= outY-1;	
							
						vtemp[2] = polyfit.funcVal(coords, outX, xx, yy);
						

						res[count] = (vtemp[0] + vtemp[1] + vtemp[2])/3; count++;
					}
				}
			}
			break;
		}
		case 5: { // mean of radial, co-axial and spherical; wrapped samples are used only when no sample lies inside
			
			double zcenter = (double)outZ/2-0.5;
			double k1_RADIAL = (double)outY/(double)outZ;
			double k2_COAXIAL = (double)outX/(double)outZ;
			double k3_SPHERICAL = ((double)outX+(double)outY)/(2.0*(double)outZ);
			double zz, radial_sqrt, teta;

			for(int z=0; z<outZ; z++){
				for(int y=0; y<outY; y++){
					for(int x=0; x<outX; x++){
						
						double vtotal = 0, vtemp = 0;
						int total = 0, cont = 0;
						double xx = (double)x;
						double yy = (double)y-centerY;
						zz = ((double)z-zcenter)*k1_RADIAL;
						radial_sqrt = Math.sqrt(yy*yy + zz*zz);
						yy = radial_sqrt+centerY;
						
						// wrap around the edges, with the lower edge at -1
						if (yy < -1){
							yy += outY-1;
							cont++;
							vtotal += polyfit.funcVal(coords, outX, xx, yy);
						}
						else if (yy >= outY-1){
							yy -= outY-1;
							cont++;
							vtotal += polyfit.funcVal(coords, outX, xx, yy);
						}
						else{
							total++;
							vtemp = polyfit.funcVal(coords, outX, xx, yy);
						}
						
						
						xx = (double)x-centerX;
						yy = (double)y;
						zz = ((double)z-zcenter)*k2_COAXIAL;
						radial_sqrt = Math.sqrt(xx*xx + zz*zz);
						xx = radial_sqrt+centerX;
						
						// wrap around the edges, with the lower edge at -1
						if (xx < -1){
							cont++;
							xx += outX-1;
							vtotal += polyfit.funcVal(coords, outX, xx, yy);
						}
						else if (xx >= outX-1){
							cont++;
							xx -= outX-1;
							vtotal += polyfit.funcVal(coords, outX, xx, yy);
						}
						else{
							total++;
							vtemp += polyfit.funcVal(coords, outX, xx, yy);
						}
							
						xx = (double)x-centerX;
						yy = (double)y-centerY;
						zz = ((double)z-zcenter)*k3_SPHERICAL;
						radial_sqrt = Math.sqrt(xx*xx+yy*yy+zz*zz);
						teta = xMath.atan(xx,yy);
						xx = radial_sqrt*Math.cos(teta)+centerX;
						yy = radial_sqrt*Math.sin(teta)+centerY;
						
						// wrap around the edges, with the lower edge at -1; one sample either way
						boolean wrapped = false;
						if (xx < -1){
							xx += outX-1;
							wrapped = true;
						}
						else if (xx >= outX-1){
							xx -= outX-1;
							wrapped = true;
						}
								
						if (yy < -1){
							yy += outY-1;
							wrapped = true;
						}
						else if (yy >= outY-1){
							yy -= outY-1;
							wrapped = true;
						}
						
						// One spherical sample counts once, even if both of its coordinates
						// wrapped, so cont and total together always reach 3.
						if (wrapped){
							cont++;
							vtotal += polyfit.funcVal(coords, outX, xx, yy);
						}
						else{
							total++;
							vtemp += polyfit.funcVal(coords, outX, xx, yy);
						}
						
						// Samples that landed inside the range take priority. The wrapped ones are
						// averaged only when all three fell outside, so cont is 3 there and never
						// 0.
						if (total > 0)
							res[count] = vtemp/total;
						else
							res[count] = vtotal/cont;
						count++;
					}
				}
			}

			break;
		}
		case 6: { // weighted mean of the XY, XZ and YZ planes
			
			// Each voxel collects the total weight of the three planes, so the sum can be divided
			// back into a weighted mean.
			double[] weights = new double[outX*outY*outZ];
			
			count = 0;
			for(int z=0; z<outZ; z++){ 
				for(int y=0; y<outY; y++){
					for(int x=0; x<outX; x++){
						// The weight falls off linearly from 1 at the middle slice to 0 at z = 0.
						// For outZ = 10 and z = 0 it is 1 - 5*2/10 = 0.
						double w = 1-Math.abs(z-(double)outZ/2)*2/outZ;
						weights[count] += w;
						res[count] += w*polyfit.funcVal(coords, outX, x, y); 
						count++;
					}
				}
			}
			
			count = 0;
			for(int z=0; z<outZ; z++){ 
				for(int y=0; y<outY; y++){
					for(int x=0; x<outX; x++){
						double w = 1-Math.abs(y-(double)outY/2)*2/outY;
						weights[count] += w;
						// The z index is stretched onto the y range of the 2D matrix. This divides
						// by outZ - 1, so when outZ is 1 the result is NaN or infinite.
						res[count] += w*polyfit.funcVal(coords, outX, x, (double)z*((double)outY-1)/((double)outZ-1)); 
						count++;
					}
				}
			}
			
			count = 0;
			for(int z=0; z<outZ; z++){ 
				for(int y=0; y<outY; y++){
					for(int x=0; x<outX; x++){
						double w = 1-Math.abs(x-(double)outX/2)*2/outX;
						weights[count] += w;
						res[count] += w*polyfit.funcVal(coords, outX, (double)z*((double)outX-1)/((double)outZ-1), y); 
						count++;
					}
				}
			}

			
			count = 0;
			for(int x=0; x<outX*outY*outZ; x++){
				// A zero total weight leaves the sum as it is rather than dividing by zero.
				if(weights[count] != 0)
					res[count] = res[count]/weights[count];
				count++;
			}
			
			break;
		}
		case 7: { // spherical in the three planes, weighted by inverse squared distance
			double zcenter = (double)outZ/2-0.5;
			double k3_SPHERICAL = ((double)outX+(double)outY)/(2.0*(double)outZ);
			double zz, radial_sqrt, teta;
			// count2 runs alongside count, which is never incremented in this case.
			int count2 = 0;
			for(int z=0; z<outZ; z++){
				for(int y=0; y<outY; y++){
					for(int x=0; x<outX; x++){
						
						double[] vtemp = new double[3];
						double[] p = new double[3];
						
						double xx = (double)x-centerX;
						double yy = (double)y-centerY;
						zz = ((double)z-zcenter)*k3_SPHERICAL;
						radial_sqrt = Math.sqrt(xx*xx+yy*yy+zz*zz);
						teta = xMath.atan(xx,yy);
						xx = radial_sqrt*Math.cos(teta);
						yy = radial_sqrt*Math.sin(teta);
						// Inverse squared distance between the rotated point and the voxel's own
						// position. When the voxel lies on the rotation centre the distance is
						// zero and the weight is infinite, which makes the later normalisation
						// produce NaN.
						p[2] = Math.pow(Math.pow(xx-(double)x+centerX,2)+Math.pow(yy-(double)y+centerY,2)+Math.pow(zz,2),-1);
						xx += centerX;
						yy += centerY;
						
						// wrap around the edges, with the lower edge at -1
						if (xx < -1)
							xx += outX-1;
						else if (xx >= outX-1)
							xx -= outX-1;
													
						if (yy < -1)
							yy += outY-1;
						else if (yy >= outY-1)
							yy -= outY-1;	
						
						vtemp[2] = polyfit.funcVal(coords, outX, xx, yy);
						
						xx = (double)y-centerY;
						yy = ((double)z-zcenter)*k3_SPHERICAL;
						teta = xMath.atan(xx,yy);
						xx = radial_sqrt*Math.cos(teta);
						yy = radial_sqrt*Math.sin(teta);
						// Same inverse squared distance, but the rotation here is in the YZ plane,
						// so x keeps its offset and y and z are compared with the rotated pair.
						p[0] = Math.pow(Math.pow((double)x-centerX,2)+Math.pow(xx-(double)y+centerY,2)+Math.pow(yy-((double)z-zcenter)*k3_SPHERICAL,2),-1);
						xx += centerY;
						// The rotated z offset is shifted back into the z index range by adding
						// zcenter scaled by k3_SPHERICAL. It is then passed to funcVal as its y
						// coordinate.
						yy += zcenter*k3_SPHERICAL;

						// wrap around the edges, with the lower edge at -1
						if (xx < -1)
							xx += outX-1;
						else if (xx >= outX-1)
							xx -= outX-1;
								
						if (yy < -1)
							yy += outY-1;
						else if (yy >= outY-1)
							yy -= (outZ-1)*k3_SPHERICAL;	
							
						vtemp[0] = polyfit.funcVal(coords, outX, xx, yy);
					
						
						xx = ((double)z-zcenter)*k3_SPHERICAL;
						yy = (double)x-centerX;
						teta = xMath.atan(xx,yy);
						xx = radial_sqrt*Math.cos(teta);
						yy = radial_sqrt*Math.sin(teta);
						// Same inverse squared distance for the rotation in the XZ plane, with y
						// kept as it is.
						p[1] = Math.pow(Math.pow(yy-(double)x+centerX,2)+Math.pow((double)y-centerY,2)+Math.pow(xx-((double)z-zcenter)*k3_SPHERICAL,2),-1);
						xx += centerX;
						yy += zcenter*k3_SPHERICAL;

						// wrap around the edges, with the lower edge at -1
						if (xx < -1)
							xx += outX-1;
						else if (xx >= outX-1)
							xx -= (outZ-1)*k3_SPHERICAL;
												
						if (yy < -1)
							yy += outY-1;
						else if (yy >= outY-1)
							yy -= outX-1;	
							
						vtemp[1] = polyfit.funcVal(coords, outX, xx, yy);
						 
						
						// Normalising the three weights so they sum to 1 turns the result into a
						// weighted mean. An infinite weight from a zero distance makes this sum
						// infinite and every p[f] NaN.
						double sum = p[0] + p[1] + p[2];
						
						for(int f=0; f<3; f++){
							p[f] = p[f]/sum;
						}
						
						res[count2] = vtemp[0]*p[0] + vtemp[1]*p[1] + vtemp[2]*p[2]; count2++;
					}
				}
			}			

			break;
		}
		case 8: { // spherical in the three planes, taking the sample with the largest weight
			double zcenter = (double)outZ/2-0.5;
			double k3_SPHERICAL = ((double)outX+(double)outY)/(2.0*(double)outZ);
			double zz, radial_sqrt, teta;
			int count2 = 0;
			for(int z=0; z<outZ; z++){
				for(int y=0; y<outY; y++){
					for(int x=0; x<outX; x++){
						
						double[] vtemp = new double[3];
						double[] p = new double[3];
						
						double xx = (double)x-centerX;
						double yy = (double)y-centerY;
						zz = ((double)z-zcenter)*k3_SPHERICAL;
						radial_sqrt = Math.sqrt(xx*xx+yy*yy+zz*zz);
						teta = xMath.atan(xx,yy);
						xx = radial_sqrt*Math.cos(teta);
						yy = radial_sqrt*Math.sin(teta);
						p[2] = Math.pow(Math.pow(xx-(double)x+centerX,2)+Math.pow(yy-(double)y+centerY,2)+Math.pow(zz,2),-1);
						xx += centerX;
						yy += centerY;
						
						// wrap around the edges, with the lower edge at -1
						if (xx < -1)
							xx += outX-1;
						else if (xx >= outX-1)
							xx -= outX-1;
													
						if (yy < -1)
							yy += outY-1;
						else if (yy >= outY-1)
							yy -= outY-1;	
						
						vtemp[2] = polyfit.funcVal(coords, outX, xx, yy);
						
						xx = (double)y-centerY;
						yy = ((double)z-zcenter)*k3_SPHERICAL;
						teta = xMath.atan(xx,yy);
						xx = radial_sqrt*Math.cos(teta);
						yy = radial_sqrt*Math.sin(teta);
						p[0] = Math.pow(Math.pow((double)x-centerX,2)+Math.pow(xx-(double)y+centerY,2)+Math.pow(yy-((double)z-zcenter)*k3_SPHERICAL,2),-1);
						xx += centerY;
						yy += zcenter*k3_SPHERICAL;

						// wrap around the edges, with the lower edge at -1
						if (xx < -1)
							xx += outX-1;
						else if (xx >= outX-1)
							xx -= outX-1;
								
						if (yy < -1)
							yy += outY-1;
						else if (yy >= outY-1)
							yy -= (outZ-1)*k3_SPHERICAL;	
							
						vtemp[0] = polyfit.funcVal(coords, outX, xx, yy);
					
						
						xx = ((double)z-zcenter)*k3_SPHERICAL;
						yy = (double)x-centerX;
						teta = xMath.atan(xx,yy);
						xx = radial_sqrt*Math.cos(teta);
						yy = radial_sqrt*Math.sin(teta);
						p[1] = Math.pow(Math.pow(yy-(double)x+centerX,2)+Math.pow((double)y-centerY,2)+Math.pow(xx-((double)z-zcenter)*k3_SPHERICAL,2),-1);
						xx += centerX;
						yy += zcenter*k3_SPHERICAL;

						// wrap around the edges, with the lower edge at -1
						if (xx < -1)
							xx += outX-1;
						else if (xx >= outX-1)
							xx -= (outZ-1)*k3_SPHERICAL;
												
						if (yy < -1)
							yy += outY-1;
						else if (yy >= outY-1)
							yy -= outX-1;	
							
						vtemp[1] = polyfit.funcVal(coords, outX, xx, yy);
						 
						
						double sum = p[0] + p[1] + p[2];
						
						for(int f=0; f<3; f++){
							p[f] = p[f]/sum;
						}
						
						// the last index of the sorted order is the largest weight
						int[] order = xSort.sort(p);
						// p was normalised by the same positive sum, so the order of the
						// normalised weights matches the order of the raw inverse squared
						// distances; when two weights tie, which sample wins depends on how
						// xSort.sort orders equal values.
						res[count2] = vtemp[order[2]]; count2++;
					}
				}
			}			
			
			break;
		}
		case 9: { // mean of the XY, XZ and YZ planes
			for(int z=0; z<outZ; z++){
				for(int y=0; y<outY; y++){
					for(int x=0; x<outX; x++){
						// This maps z = 0..outZ-1 onto 0..outY-1. The same scaled value is also
						// used as an x coordinate, which assumes the x and y extents match. When
						// outZ is 1 the division by zero gives NaN.
						double zScaled = (double)z*((double)outY-1)/((double)outZ-1);
						res[count] = (polyfit.funcVal(coords, outX, x, y) + polyfit.funcVal(coords, outX, x, zScaled) + polyfit.funcVal(coords, outX, zScaled, y))/3;
						count++;
					}
				}
			}
			break;
		}
		case 10: { // each plane only on its own central slice
			
			double[] weights = new double[outX*outY*outZ];
			
			for(int z=0; z<outZ; z++){
				for(int y=0; y<outY; y++){
					for(int x=0; x<outX; x++){
						
						double zScaled = (double)z*((double)outY-1)/((double)outZ-1);
						double wx = (1-Math.abs(x-(double)outX/2)*2/outX);
						double wy = (1-Math.abs(y-(double)outY/2)*2/outY);
						double wz = (1-Math.abs(z-(double)outZ/2)*2/outZ);
						// These 0-or-1 weights replace the linear weights computed just above.
						// Only the central slices outX/2, outY/2 and outZ/2, using integer
						// division, contribute.
						if(x==outX/2)
							wx = 1;
						else
							wx = 0;
						if(y==outY/2)
							wy = 1;
						else
							wy = 0;
						if(z==outZ/2)
							wz = 1;
						else
							wz = 0;
						
						// Voxels that lie on none of the three central slices get a weight of 0
						// and keep the value 0.
						weights[count] += wx + wy + wz;
						res[count] += wz*polyfit.funcVal(coords, outX, x, y); 
						res[count] += wy*polyfit.funcVal(coords, outX, x, zScaled); 
						res[count] += wx*polyfit.funcVal(coords, outX, zScaled, y); 
						count++;
					}
				}
			}

			count = 0;
			for(int x=0; x<outX*outY*outZ; x++){
				if(weights[count] != 0)
					res[count] = res[count]/weights[count];
				count++;
			}
			
			break;
		}
		default:
			break;
		}
		
		return res;
		
	}
}
