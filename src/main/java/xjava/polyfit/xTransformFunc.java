package xjava.polyfit;
import java.io.File;
import java.util.Calendar;

import xjava.display.xDisplay;
import xjava.file.xImageVolIO;
import xjava.matrix.xMatrix;
import xjava.utilities.xArgs;
import xjava.utilities.xTimer;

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
					image = (int[]) translateRGB (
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
					image = (int[]) rotateRGB (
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
					image = (int[]) scaleRGB (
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
					image = (int[]) matmulRGB (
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
					image = (int[]) matmulRGB (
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
					image = (int[]) cart2polRGB (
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
					image = (int[]) pol2cartRGB (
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
					image = (int[]) resampleRGB (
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
			int channelsN = ((Integer)headers[7]).intValue();
			int encoding = ((Integer)headers[8]).intValue();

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
}
