package xjava.transform;

import java.awt.Color;

import xjava.display.xDisplay;
import xjava.gauss.xGauss;
import xjava.imagegrabber.xImageGrabber;
import xjava.math.xMath;
import xjava.utilities.xInputArgs;

/**
 * This class provides several methods for the 2D transformation in the
 * plane (R2).  Some methods are only for 2D real images and the others
 * are for images in 2D RGB format.
*/

public class xTransform2D {

    /** default standard deviation of Gauss for the polar->cartesian
     * conversion (for the smoothing of the source polar image
     * before transform).
     */
    public static final double SIGMA = 0.5;

    /**
     * Instance smoothing width used by pol2cart(nx, ny). A negative value disables smoothing.
     */
    public double sigma = SIGMA; 
    /**
     * Current dimensions of data. The conversion methods replace them together with data, so the
     * three always describe the same grid.
     */
    public int m1, m2;
    public double[] data;


    /**
     * main method to provide several image transformation
     */
    public static void main(String[] args) {

	String inFile = null;
	String outFile = null;
	int tx = 0;
	int ty = 0;
	double phi = 0.0;
	boolean tran = false;
	boolean filling = false;

	if (xInputArgs.getParam(args, "-i") != null)
	    inFile = xInputArgs.getParam(args, "-i");
	if (xInputArgs.getParam(args, "-o") != null)
	    outFile = xInputArgs.getParam(args, "-o");
	if (xInputArgs.getParam(args, "-tx") != null) 
	    tx = Integer.parseInt(xInputArgs.getParam(args, "-tx"));
	if (xInputArgs.getParam(args, "-ty") != null)
	    ty = Integer.parseInt(xInputArgs.getParam(args, "-ty"));
	if (xInputArgs.getParam(args, "-phi") != null) {
	    phi = Double.parseDouble(xInputArgs.getParam(args, "-phi"));
	    // The command line takes degrees; every transform below expects radians.
	    phi = phi * Math.PI / 180.0;
	}
	if (xInputArgs.getParam(args, "-t") != null)
	    tran = tran ? false : true;  // if invoked, translate before rotating
	if (xInputArgs.getParam(args, "-f") != null)
	    filling = filling ? false : true;  // if invoked, fill out the background

	// Without an input file there is nothing to do, and the program exits silently.
	if (inFile == null) return;

	xImageGrabber im = new xImageGrabber(inFile);
	int wx = im.getWidth();
	int wy = im.getHeight();
	// Colour type 5 selects the RGB path. Any other type is treated as a single-channel grey
	// image.
	boolean rgb = (im.getColorType() == 5) ?
	    true : false;
	int[] pixels = null;

	int fill = 0;
	if (rgb) {  // the input image has RGB value
	    pixels = im.getInpPixelsCompact();
	    if (pixels == null) 
		throw new IllegalArgumentException("" + inFile + " not found");

	    xDisplay disp = new xDisplay("Ori");
	    disp.trueColor = true;  // colorful
	    disp.keepRel = true;  // keep relative size
	    disp.xdisp(wx, wy, pixels);
	    disp.setSize(600, 600);

// calculate the average of the pixels to fill out in the case invoked
	    if (filling) {
		int[] avgRGB = new int[3];
		for (int i = 0; i < 3; i++) avgRGB[i] = 0;
		for (int i = 0; i < wx * wy; i++) {
		    // Color(int) reads the low 24 bits as RGB and ignores alpha.
		    Color c = new Color(pixels[i]);
		    avgRGB[0] += c.getRed();
		    avgRGB[1] += c.getGreen();
		    avgRGB[2] += c.getBlue();
		}
		for (int i = 0; i < 3; i++) {
		    // The per-channel mean is rounded to the nearest integer, so it stays in 0..255 as
		    // Color requires.
		    avgRGB[i] = (int) Math.rint((double) avgRGB[i] / (wx * wy));
		}
		fill = new Color(avgRGB[0], avgRGB[1], avgRGB[2]).getRGB();
	    }

	} else {  // the input image is not in RGB

	    pixels = im.getInpPixelsCompact();
	    if (pixels == null) 
		throw new IllegalArgumentException("" + inFile + " not found");

	    xDisplay disp = new xDisplay("Ori");
	    disp.trueColor = false;
	    disp.keepRel = true;
	    disp.xdisp(wx, wy, pixels);
	    disp.setSize(600, 600);

// calculate the average of the pixels to fill out in the case invoked
	    if (filling) {
		// Grey fill is the rounded mean of the raw pixel values.
		for (int i = 0; i < wx * wy; i++) fill += pixels[i];
		fill = (int) Math.rint((double) fill / (wx * wy));
	    }
	}

	int[] newpixels = null;

	// When no translation and no rotation is requested, no transformed image is produced.
	if (tx != 0 || ty != 0 || phi != 0.0) {

	    if (rgb) {
		// Passing fill selects the overload with a background value, so pixels that map outside
		// the source get the average colour (or 0 when -f is absent).
		newpixels = transRotRGB(tx, ty, phi, wx, wy, pixels,
					1, fill, tran);  // 1: bilinear
		xDisplay disp = new xDisplay("Translated / Rotated");
		disp.trueColor = true;  // RGB type
		disp.keepRel = true;
		disp.xdisp(wx, wy, newpixels);
		disp.setSize(600, 600);
	    } else {
		newpixels = transRot(tx, ty, phi, wx, wy, pixels,
					1, fill, tran);  // 1: bilinear
		xDisplay disp = new xDisplay("Translated / Rotated");
		disp.trueColor = false;
		disp.keepRel = true;
		disp.xdisp(wx, wy, newpixels);
		disp.setSize(600, 600);
	    }
	}

	if (outFile != null) {
	    xImageGrabber xg = new xImageGrabber();
	    // The output colour type mirrors the input path: 5 for RGB, 6 otherwise.
	    if (rgb) xg.setColorType(5);
	    else xg.setColorType(6);
	    xg.setSize(wx, wy, rgb ? 3 : 1);
	    xg.setImgType(im.getImgType());
	    if (rgb) xg.setOutPixelsCompact(newpixels);
	    else xg.setOutPixels(newpixels);
	    xg.writeOutImage(outFile);
	}
    }  // end of main()


    /**
     * Constructor to create this object from two dimensions and the data
     * @param m1 the first dimension (direction x for an Image)
     * @param m2 the second dimension (direction y for an Image)
     * @param data the data[] array
     */
    public xTransform2D(int m1, int m2, double[] data) {
	this.m1 = m1;
	this.m2 = m2;
	this.data = data;
    }


    /**
     * getter method to return the first dimension of this object
     * @return the first dimension of this object.
     */
    public int getDim1() {
	return m1;
    }


    /**
     * getter method to return the second dimension of this object
     * @return the second dimension of this object.
     */
    public int getDim2() {
	return m2;
    }


    /**
     * getter method to return the data of this object
     * @return the data of this object.
     */
    public double[] getData() {
	return data;
    }


    /**
     * setter method to set the sigma of Gauss
     * @param sigma the sigma of Gauss for the conversion from the
     * polar image to cartesian image.  This value is used for the smoothing
     * on the input polar image.
     * If sigma < 0.0, then no Gauss smoothing will be applied.
     */
    public void setSigma(double sigma) {
	this.sigma = sigma;
    }


    /**
     * method to transform the cartesian intensity image to polar intensity
     * image.  The current data will be replaced by a new polar spectra.
     * See cart2pol().
     * @param nr the size of new polar image in the direction of radius
     * @param na the size of new polar image in the direction of angle
     */
    public void cart2pol(int nr, int na) {
	// The two-argument call delegates to the centred static version; m1 and m2 are read before
	// they are overwritten.
	double[] polar = cart2pol(m1, m2, nr, na, data);
	// Dimensions are updated only after the conversion, because the static call needs the old
	// sizes.
	m1 = nr;
	m2 = na;
	data = polar;
    }


    /**
     * method to transform the the polar intensity image to cartesian
     * intensity image.  The current data will be replaced by a new cartesian
     * image.  See pol2cart().
     * @param nx the size of new Cartesian image in the direction of x
     * @param ny the size of new Cartesian image in the direction of y
     */
    public void pol2cart(int nx, int ny) {  // inverse of cart2pol
	// This uses the instance sigma rather than SIGMA, so setSigma affects only this path.
	double[] rect = pol2cart(m1, m2, nx, ny, data, sigma);
	m1 = nx;
	m2 = ny;
	data = rect;
    }


    // ### EOR #####
    // the following methods are for translation and rotation
    // ### EOR #####


    /**
     * method to perform 2D translation by (dx, dy) using interpolation.
     * The pixels outside of the data area are interpolated by the boundary
     * values.
     * @param dx the amount of translation in the direction of x
     * @param dy the amount of translation in the direction of y
     * @param xsize the size of the data in the direction of x
     * @param ysize the size of the data in the direction of y
     * @param pixels the input pixels[] array in grayscale
     * @param interpolation the interpolation method, such as BILINEAR, etc.
     * @return the translated pixels[] array.
     */
    public static int[] translate(double dx, double dy, int xsize, int ysize,
				  int[] pixels, int interpolation) {
	int[] newpixels = new int[pixels.length];
	for (int y = 0; y < ysize; y++) {
	    for (int x = 0; x < xsize; x++) {
		// This is backward mapping: each output pixel samples the source at (x + dx, y + dy), so
		// the picture content moves by (-dx, -dy).
		newpixels[x + y * xsize] = interpol2D(interpolation,
						      x + dx, y + dy,
						      xsize, ysize, pixels);
	    }
	}
	return newpixels;
    }


    /**
     * 2D translation by (dx, dy) using interpolation with background
     * interpolation value.  The pixels outside of the data area are
     * interpolated by the background value.
     * @param dx the amount of translation in the direction of x
     * @param dy the amount of translation in the direction of y
     * @param xsize the size of the data in the direction of x
     * @param ysize the size of the data in the direction of y
     * @param pixels the input pixels[] array in grayscale
     * @param interpolation the interpolation method, such as BILINEAR, etc.
     * @param bg the background value for outside pixels.
     * @return the translated pixels[] array.
     */
    public static int[] translate(double dx, double dy, int xsize, int ysize,
				  int[] pixels, int interpolation, int bg) {
	int[] newpixels = new int[pixels.length];
	// Pixels whose source falls outside the image keep bg, because the loop below writes only
	// in-range samples.
	java.util.Arrays.fill(newpixels, bg);

	for (int y = 0; y < ysize; y++) {
	    for (int x = 0; x < xsize; x++) {
		double xx = x + dx;
		double yy = y + dy;
		// The upper bounds are strict, so a source position of exactly xsize or ysize counts as
		// outside and keeps bg.
		if (((0 <= xx) && (xx < xsize))
		    && ((0 <= yy) && (yy < ysize))) {
		    newpixels[x + y * xsize] = interpol2D(interpolation, xx, yy,
							  xsize, ysize, pixels);
		}
	    }
	}
	return newpixels;
    }


    /**
     * method to perform 2D translation by (dx, dy) of RGB value using interpolation.
     * The pixels outside of the data area are interpolated by the boundary
     * values.
     * @param dx the amount of translation in the direction of x
     * @param dy the amount of translation in the direction of y
     * @param xsize the size of the data in the direction of x
     * @param ysize the size of the data in the direction of y
     * @param pixels the input pixels[] array in RGB
     * @param interpolation the interpolation method, such as BILINEAR, etc.
     * @return the translated pixels[] array.
     */
    public static int[] translateRGB(double dx, double dy, int xsize, int ysize,
				     int[] pixels, int interpolation) {
	// Channels are interpolated separately, because blending packed ints would carry bits between
	// channels.
	int[] R = new int[pixels.length];
	int[] G = new int[pixels.length];
	int[] B = new int[pixels.length];

	for (int i = 0; i < pixels.length; i++) {
	    Color c = new Color(pixels[i]);
	    R[i] = c.getRed();
	    G[i] = c.getGreen();
	    B[i] = c.getBlue();
	}

	int[] newpixels = new int[pixels.length];

	for (int y = 0; y < ysize; y++) {
	    for (int x = 0; x < xsize; x++) {
		double xx = x + dx;
		double yy = y + dy;
		int r = interpol2D(interpolation, xx, yy, xsize, ysize, R);
		int g = interpol2D(interpolation, xx, yy, xsize, ysize, G);
		int b = interpol2D(interpolation, xx, yy, xsize, ysize, B);
		// The result is opaque: Color(r, g, b) always sets alpha to 255.
		newpixels[x + y * xsize] = new Color(r, g, b).getRGB();
	    }
	}
	return newpixels;
    }


    /**
     * 2D translation by (dx, dy) of RGB value using interpolation with background
     * interpolation value.  The pixels outside of the data area are
     * interpolated by the background value.
     * @param dx the amount of translation in the direction of x
     * @param dy the amount of translation in the direction of y
     * @param xsize the size of the data in the direction of x
     * @param ysize the size of the data in the direction of y
     * @param pixels the input pixels[] array in RGB
     * @param interpolation the interpolation method, such as BILINEAR, etc.
     * @param bg the background value for outside pixels.
     * @return the translated pixels[] array.
     */
    public static int[] translateRGB(double dx, double dy, int xsize, int ysize,
				  int[] pixels, int interpolation, int bg) {
	int[] R = new int[pixels.length];
	int[] G = new int[pixels.length];
	int[] B = new int[pixels.length];

	for (int i = 0; i < pixels.length; i++) {
	    Color c = new Color(pixels[i]);
	    R[i] = c.getRed();
	    G[i] = c.getGreen();
	    B[i] = c.getBlue();
	}

	int[] newpixels = new int[pixels.length];
	java.util.Arrays.fill(newpixels, bg);

	for (int y = 0; y < ysize; y++) {
	    for (int x = 0; x < xsize; x++) {
		double xx = x + dx;
		double yy = y + dy;
		if (((0 <= xx) && (xx < xsize))
		    && ((0 <= yy) && (yy < ysize))) {
		    int r = interpol2D(interpolation, xx, yy, xsize, ysize, R);
		    int g = interpol2D(interpolation, xx, yy, xsize, ysize, G);
		    int b = interpol2D(interpolation, xx, yy, xsize, ysize, B);
		    newpixels[x + y * xsize] = new Color(r, g, b).getRGB();
		}
	    }
	}
	return newpixels;
    }


    /**
     * 2D translation by (dx, dy) using interpolation for real pixels[] array
     * where the pixel values are real numbers, not int numbers.
     * The pixels outside of the data area are
     * interpolated by the same value on the boundary value.
     * @param dx the amount of translation in the direction of x
     * @param dy the amount of translation in the direction of y
     * @param xsize the size of the data in the direction of x
     * @param ysize the size of the data in the direction of y
     * @param pixels the input pixels[] array, which has real numbers
     * @param interpolation the interpolation method, such as BILINEAR, etc.
     * @return the translated pixels[] array.
     */
    public static double[] translate(double dx, double dy, int xsize, int ysize,
				     double[] pixels, int interpolation) {
	double[] newpixels = new double[pixels.length];
	for (int y = 0; y < ysize; y++) {
	    for (int x = 0; x < xsize; x++) {
		newpixels[x + y * xsize] = interpol2D(interpolation,
						      x + dx, y + dy,
						      xsize, ysize, pixels);
	    }
	}
	return newpixels;
    }


    /**
     * 2D translation by (dx, dy) having a background interpolation value
     * using interpolation for real pixels[] array
     * where the pixel values are real numbers, not int numbers.
     * The pixels outside of the data area are
     * interpolated by a background value.
     * @param dx the amount of translation in the direction of x
     * @param dy the amount of translation in the direction of y
     * @param xsize the size of the data in the direction of x
     * @param ysize the size of the data in the direction of y
     * @param pixels the input pixels[] array, which has real numbers
     * @param interpolation the interpolation method, such as BILINEAR, etc.
     * @param bg the background value for outside pixels.
     * @return the translated pixels[] array.
     */
    public static double[] translate(double dx, double dy, int xsize, int ysize,
				     double[] pixels, int interpolation, double bg) { 
	double[] newpixels = new double[pixels.length];
	java.util.Arrays.fill(newpixels, bg);

	for (int y = 0; y < ysize; y++) {
	    for (int x = 0; x < xsize; x++) {
		double xx = x + dx;
		double yy = y + dy;
		if (((0 <= xx) && (xx < xsize))
		    && ((0 <= yy) && (yy < ysize))) {
		    newpixels[x + y * xsize] = interpol2D(interpolation, xx, yy,
							  xsize, ysize, pixels);
		}
	    }
	}
	return newpixels;
    }


    /**
     * method to perform 2D rotation by angle @phi using interpolation.
     * The pixels outside of the data area are interpolated by the boundary
     * values.
     * @param phi the amount of rotation by an angle in radian
     * @param xsize the size of the data in the direction of x
     * @param ysize the size of the data in the direction of y
     * @param pixels the input pixels[] array in grayscale
     * @param interpolation the interpolation method, such as BILINEAR, etc.
     * @return the rotated pixels[] array.
     */
    public static int[] rotate(double phi, int xsize, int ysize,
			       int[] pixels, int interpolation) {
	int[] newpixels = new int[pixels.length];
	for (int y = 0; y < ysize; y++) {
	    for (int x = 0; x < xsize; x++) {
		// The centre uses integer division, so for odd sizes it is the left-of-centre pixel. For
		// xsize = 5 the centre is 2.
		int xx = x - xsize / 2;
		int yy = y - ysize / 2;
		// Each output pixel samples the source rotated by phi about the centre. Sampling is
		// backward, so the visible rotation runs opposite to the matrix direction.
		newpixels[x + y * xsize] =
		    interpol2D(interpolation,
			       xx * Math.cos(phi) - yy * Math.sin(phi) + xsize / 2,
			       xx * Math.sin(phi) + yy * Math.cos(phi) + ysize / 2,
			       xsize, ysize, pixels);
	    }
	}
	return newpixels;
    }


    /**
     * 2D rotation by angle @phi having a background interpolation value
     * using interpolation.  The pixels outside of the data area are
     * interpolated by a background value.
     * @param phi the amount of rotation by an angle in radian
     * @param xsize the size of the data in the direction of x
     * @param ysize the size of the data in the direction of y
     * @param pixels the input pixels[] array in grayscale
     * @param interpolation the interpolation method, such as BILINEAR, etc.
     * @param bg the background value for outside pixels.
     * @return the rotated pixels[] array.
     */
    public static int[] rotate(double phi, int xsize, int ysize,
			       int[] pixels, int interpolation, int bg) {
	int[] newpixels = new int[pixels.length];
	java.util.Arrays.fill(newpixels, bg);
	for (int y = 0; y < ysize; y++) {
	    for (int x = 0; x < xsize; x++) {
		int xx = x - xsize / 2;
		int yy = y - ysize / 2;
		// The centre is added back after the rotation so the pivot stays fixed.
		double xxx = xx * Math.cos(phi) - yy * Math.sin(phi) + xsize / 2;
		double yyy = xx * Math.sin(phi) + yy * Math.cos(phi) + ysize / 2;
		if (((0 <= xxx) && (xxx < xsize))
		    && ((0 <= yyy) && (yyy < ysize))) {
		    newpixels[x + y * xsize] = interpol2D(interpolation,
							  xxx, yyy,
							  xsize, ysize, pixels);
		}
	    }
	}
	return newpixels;
    }


    /**
     * method to perform 2D rotation by angle @phi of RGB value using interpolation.
     * The pixels outside of the data area are interpolated by the boundary
     * values.
     * @param phi the amount of rotation by an angle in radian
     * @param xsize the size of the data in the direction of x
     * @param ysize the size of the data in the direction of y
     * @param pixels the input pixels[] array in RGB value
     * @param interpolation the interpolation method, such as BILINEAR, etc.
     * @return the rotated pixels[] array.
     */
    public static int[] rotateRGB(double phi, int xsize, int ysize,
			       int[] pixels, int interpolation) {
	int[] R = new int[pixels.length];
	int[] G = new int[pixels.length];
	int[] B = new int[pixels.length];

	for (int i = 0; i < pixels.length; i++) {
	    Color c = new Color(pixels[i]);
	    R[i] = c.getRed();
	    G[i] = c.getGreen();
	    B[i] = c.getBlue();
	}

	int[] newpixels = new int[pixels.length];

	for (int y = 0; y < ysize; y++) {
	    for (int x = 0; x < xsize; x++) {
		int xx = x - xsize / 2;
		int yy = y - ysize / 2;
		double xxx = xx * Math.cos(phi) - yy * Math.sin(phi) + xsize / 2;
		double yyy = xx * Math.sin(phi) + yy * Math.cos(phi) + ysize / 2;
		int redness = interpol2D(interpolation, xxx, yyy, xsize, ysize, R);
		int greenness = interpol2D(interpolation, xxx, yyy, xsize, ysize, G);
		int blueness = interpol2D(interpolation, xxx, yyy, xsize, ysize, B);
 		newpixels[x + y * xsize] = new Color(redness, greenness, blueness).getRGB();
	    }
	}
	return newpixels;


    }


    /**
     * 2D rotation by angle @phi using interpolation having RGB value
     * with background
     * interpolation value.  The pixels outside of the data area are
     * interpolated by the a value of bg.
     * @param phi the amount of rotation by an angle in radian
     * @param xsize the size of the data in the direction of x
     * @param ysize the size of the data in the direction of y
     * @param pixels the input pixels[] array in RGB value
     * @param interpolation the interpolation method, such as BILINEAR, etc.
     * @param bg the background value for outside pixels.
     * @return the rotated pixels[] array.
     */
    public static int[] rotateRGB(double phi, int xsize, int ysize,
			       int[] pixels, int interpolation, int bg) {

	int[] R = new int[pixels.length];
	int[] G = new int[pixels.length];
	int[] B = new int[pixels.length];

	for (int i = 0; i < pixels.length; i++) {
	    Color c = new Color(pixels[i]);
	    R[i] = c.getRed();
	    G[i] = c.getGreen();
	    B[i] = c.getBlue();
	}
	
	int[] newpixels = new int[pixels.length];
	java.util.Arrays.fill(newpixels, bg);
	for (int y = 0; y < ysize; y++) {
	    for (int x = 0; x < xsize; x++) {
		int xx = x - xsize / 2;
		int yy = y - ysize / 2;
		double xxx = xx * Math.cos(phi) - yy * Math.sin(phi) + xsize / 2;
		double yyy = xx * Math.sin(phi) + yy * Math.cos(phi) + ysize / 2;
		if (((0 <= xxx) && (xxx < xsize))
		    && ((0 <= yyy) && (yyy < ysize))) {
		    int r = interpol2D(interpolation, xxx, yyy, xsize, ysize, R);
		    int g = interpol2D(interpolation, xxx, yyy, xsize, ysize, G);
		    int b = interpol2D(interpolation, xxx, yyy, xsize, ysize, B);
		    newpixels[x + y * xsize] = new Color(r, g, b).getRGB();
		}
	    }
	}

	return newpixels;
    }


    /**
     * 2D rotation by angle @phi using interpolation for real pixels[] array
     * where the pixel values are real numbers, not int numbers.
     * The pixels outside of the data area are
     * interpolated by the same value on the boundary value.
     * @param phi the amount of rotation by an angle in radian
     * @param xsize the size of the data in the direction of x
     * @param ysize the size of the data in the direction of y
     * @param pixels the input pixels[] array, which has real numbers
     * @param interpolation the interpolation method, such as BILINEAR, etc.
     * @return the rotated pixels[] array.
     */
    public static double[] rotate(double phi, int xsize, int ysize,
				  double[] pixels, int interpolation) {
	double[] newpixels = new double[pixels.length];
	for (int y = 0; y < ysize; y++) {
	    for (int x = 0; x < xsize; x++) {
		int xx = x - xsize / 2;
		int yy = y - ysize / 2;
		newpixels[x + y * xsize] =
		    interpol2D(interpolation,
			       xx * Math.cos(phi) - yy * Math.sin(phi) + xsize / 2,
			       xx * Math.sin(phi) + yy * Math.cos(phi) + ysize / 2,
			       xsize, ysize, pixels);
	    }
	}
	return newpixels;
    }


    /**
     * 2D rotation by angle @phi having a background interpolation value
     * using interpolation for real pixels[] array
     * where the pixel values are real numbers, not int numbers.
     * The pixels outside of the data area are
     * interpolated by bg.
     * @param phi the amount of rotation by an angle in radian
     * @param xsize the size of the data in the direction of x
     * @param ysize the size of the data in the direction of y
     * @param pixels the input pixels[] array, which has real numbers
     * @param interpolation the interpolation method, such as BILINEAR, etc.
     * @param bg the background value for outside pixels.
     * @return the rotated angle pixels[] array.
     */
    public static double[] rotate(double phi, int xsize, int ysize,
				  double[] pixels, int interpolation, double bg) {
	double[] newpixels = new double[pixels.length];
	java.util.Arrays.fill(newpixels, bg);
	for (int y = 0; y < ysize; y++) {
	    for (int x = 0; x < xsize; x++) {
		int xx = x - xsize / 2;
		int yy = y - ysize / 2;
		double xxx = xx * Math.cos(phi) - yy * Math.sin(phi) + xsize / 2;
		double yyy = xx * Math.sin(phi) + yy * Math.cos(phi) + ysize / 2;
		if (((0 <= xxx) && (xxx < xsize))
		    && ((0 <= yyy) && (yyy < ysize))) {
		    newpixels[x + y * xsize] = interpol2D(interpolation,
							  xxx, yyy,
							  xsize, ysize, pixels);
		}
	    }
	}
	return newpixels;
    }


    /**
     * method to perform 2D translation by (dx, dy) and 2D rotation by angle @phi,
     * using interpolation.  The pixels outside of the data area are interpolated.
     * @param dx the amount of translation in the direction of x
     * @param dy the amount of translation in the direction of y
     * @param phi the amount of rotation by an angle in radian 
     * @param xsize the size of the data in the direction of x
     * @param ysize the size of the data in the direction of y
     * @param pixels the input pixels[] array in grayscale
     * @param interpolation the interpolation method, such as BILINEAR, etc.
     * @param first if first == true, then the translation
     * comes first. If first == false, the rotation part comes first.
     * @return the translated and rotated pixels[] array.
     */
    public static int[] transRot(double dx, double dy, double phi, int xsize, int ysize,
			       int[] pixels, int interpolation, boolean first) {
	int[] newpixels = new int[pixels.length];
	if (first) {  // the translation part first
	    for (int y = 0; y < ysize; y++) {
		for (int x = 0; x < xsize; x++) {
		    // Translation-first: the shift is applied before the rotation, so (dx, dy) is itself
		    // rotated.
		    double xx = x + dx - xsize / 2;
		    double yy = y + dy - ysize / 2;
		    newpixels[x + y * xsize] =
			interpol2D(interpolation,
				   xx * Math.cos(phi) - yy * Math.sin(phi) + xsize / 2,
				   xx * Math.sin(phi) + yy * Math.cos(phi) + ysize / 2,
				   xsize, ysize, pixels);
		}
	    }
	} else {  // the rotation part first
	    for (int y = 0; y < ysize; y++) {
		for (int x = 0; x < xsize; x++) {
		    // Rotation-first: the shift is added after the rotation, in unrotated image axes.
		    double xx = x - xsize / 2;
		    double yy = y - ysize / 2;
		    newpixels[x + y * xsize] =
			interpol2D(interpolation,
				   xx * Math.cos(phi) - yy * Math.sin(phi) + xsize / 2 + dx,
				   xx * Math.sin(phi) + yy * Math.cos(phi) + ysize / 2 + dy,
				   xsize, ysize, pixels);
		}
	    }
	}
	return newpixels;
    }


    /**
     * method to perform 2D translation by (dx, dy) and
     * 2D rotation by angle @phi,
     * using interpolation having a background interpolation value.
     * The pixels outside of the data area are
     * interpolated by bg.
     * @param dx the amount of translation in the direction of x
     * @param dy the amount of translation in the direction of y
     * @param phi the amount of rotation by an angle in radian
     * @param xsize the size of the data in the direction of x
     * @param ysize the size of the data in the direction of y
     * @param pixels the input pixels[] array in grayscale
     * @param interpolation the interpolation method, such as BILINEAR, etc.
     * @param bg the background interpolation value for outside pixels.
     * @param first if first == true, then the translation part should be
     * done first. If first == false, the rotation part should be first.
     * @return the translated and rotated pixels[] array.
     */
    public static int[] transRot(double dx, double dy, double phi, int xsize, int ysize,
			       int[] pixels, int interpolation, int bg, boolean first) {
	int[] newpixels = new int[pixels.length];
	java.util.Arrays.fill(newpixels, bg);
	// Both orderings share the same bg-filled output; only in-range samples overwrite it.
	if (first) {  // do translation part first
	    for (int y = 0; y < ysize; y++) {
		for (int x = 0; x < xsize; x++) {
		    double xx = x + dx - xsize / 2;
		    double yy = y + dy - ysize / 2;
		    double xxx = xx * Math.cos(phi) - yy * Math.sin(phi) + xsize / 2;
		    double yyy = xx * Math.sin(phi) + yy * Math.cos(phi) + ysize / 2;
		    if (((0 <= xxx) && (xxx < xsize))
			&& ((0 <= yyy) && (yyy < ysize))) {
			newpixels[x + y * xsize] = interpol2D(interpolation,
							      xxx, yyy,
							      xsize, ysize, pixels);
		    }
		}
	    }
	} else {  // do rotation part first
	    for (int y = 0; y < ysize; y++) {
		for (int x = 0; x < xsize; x++) {
		    double xx = x - xsize / 2;
		    double yy = y - ysize / 2;
		    double xxx = xx * Math.cos(phi) - yy * Math.sin(phi) + xsize / 2 + dx;
		    double yyy = xx * Math.sin(phi) + yy * Math.cos(phi) + ysize / 2 + dy;
		    if (((0 <= xxx) && (xxx < xsize))
			&& ((0 <= yyy) && (yyy < ysize))) {
			newpixels[x + y * xsize] = interpol2D(interpolation,
							      xxx, yyy,
							      xsize, ysize, pixels);
		    }
		}
	    }
	}
	return newpixels;
    }


    /**
     * method to perform 2D translation by (dx, dy) and
     * 2D rotation by angle @phi of RGB value,
     * using interpolation.  The pixels outside of the data area are interpolated.
     * @param dx the amount of translation in the direction of x
     * @param dy the amount of translation in the direction of y
     * @param phi the amount of rotation by an angle in radian
     * @param xsize the size of the data in the direction of x
     * @param ysize the size of the data in the direction of y
     * @param pixels the input pixels[] array in RGB value
     * @param interpolation the interpolation method, such as BILINEAR, etc.
     * @param first if first == true, then the translation part will be first,
     * otherwise, the rotation part will be first.
     * @return the translated and rotated pixels[] array.
     */
    public static int[] transRotRGB(double dx, double dy, double phi, int xsize, int ysize,
			       int[] pixels, int interpolation, boolean first) {

	int[] R = new int[pixels.length];
	int[] G = new int[pixels.length];
	int[] B = new int[pixels.length];

	for (int i = 0; i < pixels.length; i++) {
	    Color c = new Color(pixels[i]);
	    R[i] = c.getRed();
	    G[i] = c.getGreen();
	    B[i] = c.getBlue();
	}

	int[] newpixels = new int[pixels.length];
	if (first) {  // the translation part first
	    for (int y = 0; y < ysize; y++) {
		for (int x = 0; x < xsize; x++) {
		    double xx = x + dx - xsize / 2;
		    double yy = y + dy - ysize / 2;
		    double xxx = xx * Math.cos(phi) - yy * Math.sin(phi) + xsize / 2;
		    double yyy = xx * Math.sin(phi) + yy * Math.cos(phi) + ysize / 2;
		    int redness = interpol2D(interpolation, xxx, yyy, xsize, ysize, R);
		    int greenness = interpol2D(interpolation, xxx, yyy, xsize, ysize, G);
		    int blueness = interpol2D(interpolation, xxx, yyy, xsize, ysize, B);
		    newpixels[x + y * xsize] = new Color(redness, greenness, blueness).getRGB();
		}
	    }
	} else {  // rotation first
	    for (int y = 0; y < ysize; y++) {
		for (int x = 0; x < xsize; x++) {
		    double xx = x - xsize / 2;
		    double yy = y - ysize / 2;
		    double xxx = xx * Math.cos(phi) - yy * Math.sin(phi) + xsize / 2 + dx;
		    double yyy = xx * Math.sin(phi) + yy * Math.cos(phi) + ysize / 2 + dy;
		    int redness = interpol2D(interpolation, xxx, yyy, xsize, ysize, R);
		    int greenness = interpol2D(interpolation, xxx, yyy, xsize, ysize, G);
		    int blueness = interpol2D(interpolation, xxx, yyy, xsize, ysize, B);
		    newpixels[x + y * xsize] = new Color(redness, greenness, blueness).getRGB();
		}
	    }
	}
	return newpixels;
    }


    /**
     * method to perform 2D translation by (dx, dy) and
     * 2D rotation by angle @phi of RGB value,
     * using interpolation.
     * @param dx the amount of translation in the direction of x
     * @param dy the amount of translation in the direction of y
     * @param phi the amount of rotation by an angle in radian
     * @param xsize the size of the data in the direction of x
     * @param ysize the size of the data in the direction of y
     * @param pixels the input pixels[] array in RGB value
     * @param interpolation the interpolation method, such as BILINEAR, etc.
     * @param first if first == true, then the translation part will be first,
     * otherwise, the rotation part will be first.
     * @param all if all == true, then every point is interpolated, even
     * those outside of the 2D array boundary; otherwise, the points outside
     * of the boundary are left as 0.
     * @return the translated and rotated pixels[] array.
     */
    public static int[] transRotRGB(double dx, double dy, double phi, int xsize, int ysize,
				    int[] pixels, int interpolation, boolean first,
				    boolean all) {

	int[] R = new int[pixels.length];
	int[] G = new int[pixels.length];
	int[] B = new int[pixels.length];

	for (int i = 0; i < pixels.length; i++) {
	    Color c = new Color(pixels[i]);
	    R[i] = c.getRed();
	    G[i] = c.getGreen();
	    B[i] = c.getBlue();
	}

	int[] newpixels = new int[pixels.length];
	if (first) {  // the translation part first
	    for (int y = 0; y < ysize; y++) {
		for (int x = 0; x < xsize; x++) {
		    double xx = x + dx - xsize / 2;
		    double yy = y + dy - ysize / 2;
		    double xxx = xx * Math.cos(phi) - yy * Math.sin(phi) + xsize / 2;
		    double yyy = xx * Math.sin(phi) + yy * Math.cos(phi) + ysize / 2;
		    // With all == true, out-of-range points are still sampled and clamped to the border by
		    // interpol2D. Otherwise they stay 0, which is a fully transparent black pixel.
		    if (all || 
			(((0 <= xxx) && (xxx < xsize)) && ((0 <= yyy) && (yyy < ysize)))) {
			// if all is false, then skip other pixels outside of
			// the 2D matrix
			int redness = interpol2D(interpolation, xxx, yyy, xsize, ysize, R);
			int greenness = interpol2D(interpolation, xxx, yyy, xsize, ysize, G);
			int blueness = interpol2D(interpolation, xxx, yyy, xsize, ysize, B);
			newpixels[x + y * xsize] = new Color(redness, greenness, blueness).getRGB();
		    }
		}
	    }
	} else {  // rotation first
	    for (int y = 0; y < ysize; y++) {
		for (int x = 0; x < xsize; x++) {
		    double xx = x - xsize / 2;
		    double yy = y - ysize / 2;
		    double xxx = xx * Math.cos(phi) - yy * Math.sin(phi) + xsize / 2 + dx;
		    double yyy = xx * Math.sin(phi) + yy * Math.cos(phi) + ysize / 2 + dy;
		    if (all || 
			(((0 <= xxx) && (xxx < xsize)) && ((0 <= yyy) && (yyy < ysize)))) {
		    // if all is false, then skip other pixels outside of
		    // the 2D matrix
			int redness = interpol2D(interpolation, xxx, yyy, xsize, ysize, R);
			int greenness = interpol2D(interpolation, xxx, yyy, xsize, ysize, G);
			int blueness = interpol2D(interpolation, xxx, yyy, xsize, ysize, B);
			newpixels[x + y * xsize] = new Color(redness, greenness, blueness).getRGB();
		    }
		}
	    }
	}
	return newpixels;
    }


    /**
     * method to perform 2D translation by (dx, dy) and
     * 2D rotation by angle @phi of RGB value,
     * using interpolation having a background interpolation value.
     * The pixels outside of the data area are
     * interpolated by bg.
     * @param dx the amount of translation in the direction of x
     * @param dy the amount of translation in the direction of y
     * @param phi the amount of rotation by an angle in radian
     * @param xsize the size of the data in the direction of x
     * @param ysize the size of the data in the direction of y
     * @param pixels the input pixels[] array in RGB value
     * @param interpolation the interpolation method, such as BILINEAR, etc.
     * @param bg the background interpolation value for outside pixels.
     * @param first if first == true, then the translation part
     * comes first. If first == false, the rotation part comes first.
     * @return the translated and rotated pixels[] array.
     */
    public static int[] transRotRGB(double dx, double dy, double phi, int xsize, int ysize,
			       int[] pixels, int interpolation, int bg, boolean first) {

	int[] R = new int[pixels.length];
	int[] G = new int[pixels.length];
	int[] B = new int[pixels.length];

	for (int i = 0; i < pixels.length; i++) {
	    Color c = new Color(pixels[i]);
	    R[i] = c.getRed();
	    G[i] = c.getGreen();
	    B[i] = c.getBlue();
	}

	int[] newpixels = new int[pixels.length];
	java.util.Arrays.fill(newpixels, bg);
	if (first) {  // do translation part first
	    for (int y = 0; y < ysize; y++) {
		for (int x = 0; x < xsize; x++) {
		    double xx = x + dx - xsize / 2;
		    double yy = y + dy - ysize / 2;
		    double xxx = xx * Math.cos(phi) - yy * Math.sin(phi) + xsize / 2;
		    double yyy = xx * Math.sin(phi) + yy * Math.cos(phi) + ysize / 2;
		    if (((0 <= xxx) && (xxx < xsize))
			&& ((0 <= yyy) && (yyy < ysize))) {
			int redness = interpol2D(interpolation, xxx, yyy, xsize, ysize, R);
			int greenness = interpol2D(interpolation, xxx, yyy, xsize, ysize, G);
			int blueness = interpol2D(interpolation, xxx, yyy, xsize, ysize, B);
			newpixels[x + y * xsize] = new Color(redness, greenness, blueness).getRGB();
		    }
		}
	    }
	} else {  // do rotation part first
	    for (int y = 0; y < ysize; y++) {
		for (int x = 0; x < xsize; x++) {
		    double xx = x - xsize / 2;
		    double yy = y - ysize / 2;
		    double xxx = xx * Math.cos(phi) - yy * Math.sin(phi) + xsize / 2 + dx;
		    double yyy = xx * Math.sin(phi) + yy * Math.cos(phi) + ysize / 2 + dy;
		    if (((0 <= xxx) && (xxx < xsize))
			&& ((0 <= yyy) && (yyy < ysize))) {
			int redness = interpol2D(interpolation, xxx, yyy, xsize, ysize, R);
			int greenness = interpol2D(interpolation, xxx, yyy, xsize, ysize, G);
			int blueness = interpol2D(interpolation, xxx, yyy, xsize, ysize, B);
			newpixels[x + y * xsize] = new Color(redness, greenness, blueness).getRGB();
		    }
		}
	    }
	}
	return newpixels;
    }


    /**
     * method to perform 2D translation by (dx, dy) and 2D rotation by angle @phi,
     * using interpolation for real pixels[] array
     * where the pixel values are real numbers, not int numbers.
     * The pixels outside of the data area are interpolated.
     * @param dx the amount of translation in the direction of x
     * @param dy the amount of translation in the direction of y
     * @param phi the amount of rotation by an angle in radian
     * @param xsize the size of the data in the direction of x
     * @param ysize the size of the data in the direction of y
     * @param pixels the input pixels[] array, which has real numbers
     * @param interpolation the interpolation method, such as BILINEAR, etc.
     * @param first if first == true, then the translation part
     * comes first. If first == false, the rotation part comes first.
     * @return the translated and rotated pixels[] array.
     */
    public static double[] transRot(double dx, double dy, double phi, int xsize, int ysize,
			       double[] pixels, int interpolation, boolean first) {
	double[] newpixels = new double[pixels.length];
	if (first) {  // the translation part first
	    for (int y = 0; y < ysize; y++) {
		for (int x = 0; x < xsize; x++) {
		    double xx = x + dx - xsize / 2;
		    double yy = y + dy - ysize / 2;
		    newpixels[x + y * xsize] =
			interpol2D(interpolation,
				   xx * Math.cos(phi) - yy * Math.sin(phi) + xsize / 2,
				   xx * Math.sin(phi) + yy * Math.cos(phi) + ysize / 2,
				   xsize, ysize, pixels);
		}
	    }
	} else {  // first == false: the rotation part first
	    for (int y = 0; y < ysize; y++) {
		for (int x = 0; x < xsize; x++) {
		    double xx = x - xsize / 2;
		    double yy = y - ysize / 2;
		    newpixels[x + y * xsize] =
			interpol2D(interpolation,
				   xx * Math.cos(phi) - yy * Math.sin(phi) + xsize / 2 + dx,
				   xx * Math.sin(phi) + yy * Math.cos(phi) + ysize / 2 + dy,
				   xsize, ysize, pixels);
		}
	    }
	}
	return newpixels;
    }


    /**
     * method to perform 2D translation by (dx, dy) and
     * 2D rotation by angle @phi,
     * using interpolation having a background interpolation value.
     * The pixels outside of the data area are
     * interpolated by bg.
     * @param dx the amount of translation in the direction of x
     * @param dy the amount of translation in the direction of y
     * @param phi the amount of rotation by an angle in radian
     * @param xsize the size of the data in the direction of x
     * @param ysize the size of the data in the direction of y
     * @param pixels the input pixels[] array, which has real numbers
     * @param interpolation the interpolation method, such as BILINEAR, etc.
     * @param bg the background interpolation value for outside pixels.
     * @param first if first == true, then the translation part
     * comes first. If first == false, the rotation part comes first.
     * @return the translated and rotated pixels[] array.
     */
    public static double[] transRot(double dx, double dy, double phi, int xsize, int ysize,
			       double[] pixels, int interpolation, double bg, boolean first) {
	double[] newpixels = new double[pixels.length];
	java.util.Arrays.fill(newpixels, bg);
	if (first) {  // do translation part first
	    for (int y = 0; y < ysize; y++) {
		for (int x = 0; x < xsize; x++) {
		    double xx = x + dx - xsize / 2;
		    double yy = y + dy - ysize / 2;
		    double xxx = xx * Math.cos(phi) - yy * Math.sin(phi) + xsize / 2;
		    double yyy = xx * Math.sin(phi) + yy * Math.cos(phi) + ysize / 2; 
		    if (((0 <= xxx) && (xxx < xsize)) && ((0 <= yyy) && (yyy < ysize))) {
			newpixels[x + y * xsize] = interpol2D(interpolation,
							      xxx, yyy,
							      xsize, ysize, pixels);
		    }
		}
	    }
	} else {  // do rotation part first
	    for (int y = 0; y < ysize; y++) {
		for (int x = 0; x < xsize; x++) {
		    double xx = x - xsize / 2;
		    double yy = y - ysize / 2;
		    double xxx = xx * Math.cos(phi) - yy * Math.sin(phi) + xsize / 2 + dx;
		    double yyy = xx * Math.sin(phi) + yy * Math.cos(phi) + ysize / 2 + dy;
		    if ((0 <= xxx) && (xxx < xsize) && ((0 <= yyy) && (yyy < ysize))) {
			newpixels[x + y * xsize] = interpol2D(interpolation,
							      xxx, yyy,
							      xsize, ysize, pixels);
		    }
		}
	    }
	}
	return newpixels;
    }


    /**
     * method to transform cartesian image with polar spectrum to the
     * new polar spectrum, with polar image centered in the middle of the input
     * 2D cartesian image.  In the case that the center of the cartesian image is
     * given by (xc, yc) not at the middle of the image, one should use the
     * method cart2pol() which is given the cartesian center (xc, yc).
     * In this format, the cartesian image is in 1D format, its axes
     * are identical to the pixel coordinates. The new polar image is
     * a transposed 1D array and its dimensions are also well defined by
     * signal size and length of the angle axis.<br />
     * The r-positions ranges from 0 to r_max (== half the diagonal of the cartesian image).<br />
     * The angle positions ranges from 0 to 360 degrees.<br />
     * @param sx the original size of the spectrum in the x direction
     * @param sy the original size of the spectrum in the y direction
     * @param nr the new size of the polar spectrum in the r direction
     * @param na the new size of the polar spectrum in the angle direction
     * @param cart the value of cartesian image
     * @return the polar spectrum of the input 2D cartesian image.
     */
    public static double[] cart2pol(int sx, int sy, int nr, int na, double[] cart) {
	// The centred version is used with a background of 0.0.
	return cart2pol(sx, sy, nr, na, 0.0, cart);
    }

    /**  
     * method to transform cartesian image with polar spectrum to the
     * new polar spectrum, where polar image is centered in the middle of the input 2D image.
     * The method for the other case where the center of the cartesian shape
     * is not at the center of the image is cart2pol() with center position.
     * @param sx the original size of the spectrum in the x direction
     * @param sy the original size of the spectrum in the y direction
     * @param nr the new size of the polar spectrum in the r direction
     * @param na the new size of the polar spectrum in the angle direction
     * @param bg background value for outside of data range.
     * @param cart the value of cartesian image
     * @return the polar spectrum of the input 2D cartesian image.
     */
    public static double[] cart2pol(int sx, int sy, int nr, int na,
				    double bg, double[] cart) {
	// Half the image diagonal is used as the largest radius, so every corner of the image lies
	// inside the polar grid. For sx = 3 and sy = 4 this gives sqrt(9 + 16) / 2 = 2.5.
	double polaris = Math.sqrt(sx * sx + sy * sy) / 2.0;
	double[] pol = new double[nr * na];
	for (int phi = 0; phi < na; phi++) {
	    for (int r = 0; r < nr; r++) {
		// Radii are sampled at bin centres, (r + 0.5) / nr of the largest radius, so r = 0 never
		// lands exactly on the centre. Angles run from 0 up to, but not including, 2*PI, so the
		// last row does not repeat the first.
		double[] b = xMath.pol2Cart(((r + 0.5) / (double) nr) * polaris,
					    ((double) phi / (double) na) * 2.0 * Math.PI );
		// The extra -0.5 shifts the centre from pixel edges onto pixel centres. For sx = 4 the
		// centre lies at 1.5, halfway between pixels 1 and 2.
		double xpos = b[0] + (double) sx / 2.0 - 0.5;
		double ypos = b[1] + (double) sy / 2.0 - 0.5;
		int x0 = (int) Math.floor(xpos);	
		int x1 = (int) Math.ceil(xpos);	
		int y0 = (int) Math.floor(ypos);	
		int y1 = (int) Math.ceil(ypos);	
		// All four neighbours must lie inside the image. Otherwise the sample takes bg, so samples
		// near the border get bg even when one neighbour is still valid.
		if (((0 <= x0) && (x0 < sx))
		    && ((0 <= x1) && (x1 < sx))
		    && ((0 <= y0) && (y0 < sy))
		    && ((0 <= y1) && (y1 < sy))) {
		    double f = cart[x0 + y0 * sx];
		    double g = cart[x1 + y0 * sx];
		    // When ypos is a whole number, floor and ceil are equal. The weight would then be 0/0,
		    // so the vertical blend is skipped instead.
		    if (y0 != y1) {
			// Because y1 = y0 + 1 here, this weight is just the fractional part of ypos. For ypos
			// = 2.25 the weight is 0.25.
			double u = (ypos - Math.floor(ypos)) / (Math.ceil(ypos) - Math.floor(ypos));
			f += u * (cart[x0 + y1 * sx] - cart[x0 + y0 * sx]);
			g += u * (cart[x1 + y1 * sx] - cart[x1 + y0 * sx]);
		    }
		    double Z = f;
		    // The same whole-number guard as above, applied to x, avoids 0/0 when xpos sits
		    // exactly on a column.
		    if (x0 != x1) {
			double u = (xpos - Math.floor(xpos)) / (Math.ceil(xpos) - Math.floor(xpos));
			Z += u * (g - f);
		    }
		    // The polar result is stored with r varying fastest. Index r + phi * nr means each row
		    // of length nr holds one angle.
		    pol[r + phi * nr] = Z;
		} else {
		    pol[r + phi * nr] = bg;
		}
	    }
	}
	return pol;
    }


    /**
     * method to transform cartesian image to the polar spectrum,
     * with the polar center at (xc, yc) of the input 2D cartesian image.
     * The r-positions ranges from 0 to the distance between the center
     * and the farthest corner of the image.<br />
     * @param sx the original size of the spectrum in the x direction
     * @param sy the original size of the spectrum in the y direction
     * @param nr the new size of the polar spectrum in the r direction
     * @param na the new size of the polar spectrum in the angle direction
     * @param xc the x-position of the polar center in the original 1D array
     * @param yc the y-position of the polar center in the original 1D array
     * @param cart the value of cartesian image
     * @return the polar spectrum of the input 2D cartesian image.
     */
    public static double[] cart2pol(int sx, int sy, int nr, int na, double xc, double yc,
				    double[] cart) {
	// The centred-at-(xc, yc) version is used with a background of 0.0.
	return cart2pol(sx, sy, nr, na, xc, yc, 0.0, cart);
    }


    /**
     * method to transform cartesian image to the polar spectrum,
     * with the polar center at (xc, yc) of the input 2D cartesian image.
     * @param sx the original size of the spectrum in the x direction
     * @param sy the original size of the spectrum in the y direction
     * @param nr the new size of the polar spectrum in the r direction
     * @param na the new size of the polar spectrum in the angle direction
     * @param xc the x-position of the polar center in the original 1D array
     * @param yc the y-position of the polar center in the original 1D array
     * @param bg background value for outside of data range.
     * @param cart the value of cartesian image
     * @return the polar spectrum of the input 2D cartesian image.
     */
    public static double[] cart2pol(int sx, int sy, int nr, int na, double xc, double yc,
				    double bg, double[] cart) {
	// The largest radius is the distance from (xc, yc) to the farthest corner, so the whole image
	// is covered. For xc = 1, yc = 1 in a 4 x 4 image this is sqrt(3*3 + 3*3), about 4.24.
	double polaris = Math.sqrt(Math.pow(Math.max(xc, sx - xc), 2)
				   + Math.pow(Math.max(yc, sy - yc), 2));
	double[] pol = new double[nr * na];
	for (int phi = 0; phi < na; phi++) {
	    for (int r = 0; r < nr; r++) {
		double[] b = xMath.pol2Cart(((r + 0.5) / (double) nr) * polaris,
					    ((double) phi / (double) na) * 2.0 * Math.PI );
		// Unlike the centred variant, the centre here comes straight from the caller, shifted by
		// -0.5 onto pixel centres.
		double xpos = b[0] + xc - 0.5;
		double ypos = b[1] + yc - 0.5;
		int x0 = (int) Math.floor(xpos);	
		int x1 = (int) Math.ceil(xpos);	
		int y0 = (int) Math.floor(ypos);	
		int y1 = (int) Math.ceil(ypos);	
		if (((0 <= x0) && (x0 < sx))
		    && ((0 <= x1) && (x1 < sx))
		    && ((0 <= y0) && (y0 < sy))
		    && ((0 <= y1) && (y1 < sy))) {
		    double f = cart[x0 + y0 * sx];
		    double g = cart[x1 + y0 * sx];
		    if (y0 != y1) {
			double u = (ypos - Math.floor(ypos)) / (Math.ceil(ypos) - Math.floor(ypos));
			f += u * (cart[x0 + y1 * sx] - cart[x0 + y0 * sx]);
			g += u * (cart[x1 + y1 * sx] - cart[x1 + y0 * sx]);
		    }
		    double Z = f;
		    if (x0 != x1) {
			double u = (xpos - Math.floor(xpos)) / (Math.ceil(xpos) - Math.floor(xpos));
			Z += u * (g - f);
		    }
		    pol[r + phi * nr] = Z;
		} else {
		    pol[r + phi * nr] = bg;
		}
	    }
	}
	return pol;
    }


    /**
     * method to transform cartesian image with polar spectrum to the
     * new polar spectrum, with polar image centered in the middle of the input
     * 2D cartesian image.  In the case that the center of the cartesian image is
     * given by (xc, yc) not at the middle of the image, one should use the
     * method cart2pol() which is given the cartesian center (xc, yc).
     * In this format, the cartesian image is in 1D format, its axes
     * are identical to the pixel coordinates. The new polar image is
     * a transposed 1D array and its dimensions are also well defined by
     * signal size and length of the angle array.<br />
     * The r-positions ranges from 0 to r_max (== half the diagonal of the cartesian image).<br />
     * The angle positions ranges from 0 to 360 degrees.<br />
     * @param sx the original size of the spectrum in the x direction
     * @param sy the original size of the spectrum in the y direction
     * @param nr the new size of the polar spectrum in the r direction
     * @param na the new size of the polar spectrum in the angle direction
     * @param cart the value of cartesian image
     * @return the polar spectrum of the input 2D cartesian image.
     */
    public static int[] cart2pol(int sx, int sy, int nr, int na, int[] cart) {
	return cart2pol(sx, sy, nr, na, 0, cart);
    }

    /**  
     * method to transform cartesian image with polar spectrum to the
     * new polar spectrum, where polar image is centered in the middle of the input 2D image.
     * The method for the other case where the center of the cartesian shape
     * is not at the center of the image is cart2pol() with center position.
     * @param sx the original size of the spectrum in the x direction
     * @param sy the original size of the spectrum in the y direction
     * @param nr the new size of the polar spectrum in the r direction
     * @param na the new size of the polar spectrum in the angle direction
     * @param bg background value for outside of data range.
     * @param cart the value of cartesian image
     * @return the polar spectrum of the input 2D cartesian image.
     */
    public static int[] cart2pol(int sx, int sy, int nr, int na,
				    int bg, int[] cart) {
	double polaris = Math.sqrt(sx * sx + sy * sy) / 2.0;
	int[] pol = new int[nr * na];
	for (int phi = 0; phi < na; phi++) {
	    for (int r = 0; r < nr; r++) {
		double[] b = xMath.pol2Cart(((r + 0.5) / (double) nr) * polaris,
					    ((double) phi / (double) na) * 2.0 * Math.PI );
		double xpos = b[0] + (double) sx / 2.0 - 0.5;
		double ypos = b[1] + (double) sy / 2.0 - 0.5;
		int x0 = (int) Math.floor(xpos);	
		int x1 = (int) Math.ceil(xpos);	
		int y0 = (int) Math.floor(ypos);	
		int y1 = (int) Math.ceil(ypos);	
		if (((0 <= x0) && (x0 < sx))
		    && ((0 <= x1) && (x1 < sx))
		    && ((0 <= y0) && (y0 < sy))
		    && ((0 <= y1) && (y1 < sy))) {
		    int f = cart[x0 + y0 * sx];
		    int g = cart[x1 + y0 * sx];
		    if (y0 != y1) {
			double u = (ypos - Math.floor(ypos)) / (Math.ceil(ypos) - Math.floor(ypos));
			// Each partial step is cast to int, which truncates toward zero. The result can
			// therefore differ from a double blend rounded once at the end: blending 10 to 13 at u
			// = 0.5 gives 11, not 12.
			f += (int) (u * (cart[x0 + y1 * sx] - cart[x0 + y0 * sx]));
			g += (int) (u * (cart[x1 + y1 * sx] - cart[x1 + y0 * sx]));
		    }
		    int Z = f;
		    if (x0 != x1) {
			double u = (xpos - Math.floor(xpos)) / (Math.ceil(xpos) - Math.floor(xpos));
			// This is the second truncation, on top of the vertical step above.
			Z += (int) (u * (g - f));
		    }
		    pol[r + phi * nr] = Z;
		} else {
		    pol[r + phi * nr] = bg;
		}
	    }
	}
	return pol;
    }


    /**
     * method to transform cartesian integer image to the polar spectrum,
     * with the polar center at (xc, yc) of the input 2D cartesian image.
     * @param sx the original size of the spectrum in the x direction
     * @param sy the original size of the spectrum in the y direction
     * @param nr the new size of the polar spectrum in the r direction
     * @param na the new size of the polar spectrum in the angle direction
     * @param xc the x-position of the polar center in the original 1D array
     * @param yc the y-position of the polar center in the original 1D array
     * @param cart the integer pixels[] array of cartesian image
     * @return the polar spectrum of the input 2D cartesian image.
     */
    public static int[] cart2pol(int sx, int sy, int nr, int na, double xc, double yc,
				 int[] cart) {
	return cart2pol(sx, sy, nr, na, xc, yc, 0, cart);
    }


    /**
     * method to transform cartesian integer image to the polar spectrum,
     * with the polar center at (xc, yc) of the input 2D cartesian image.
     * @param sx the original size of the spectrum in the x direction
     * @param sy the original size of the spectrum in the y direction
     * @param nr the new size of the polar spectrum in the r direction
     * @param na the new size of the polar spectrum in the angle direction
     * @param xc the x-position of the polar center in the original 1D array
     * @param yc the y-position of the polar center in the original 1D array
     * @param bg background value for outside of data range.
     * @param cart the integer pixels[] array of cartesian image
     * @return the polar spectrum of the input 2D cartesian image.
     */
    public static int[] cart2pol(int sx, int sy, int nr, int na, double xc, double yc,
				 int bg, int[] cart) {
	double polaris = Math.sqrt(Math.pow(Math.max(xc, sx - xc), 2)
				   + Math.pow(Math.max(yc, sy - yc), 2));
	int[] pol = new int[nr * na];
	for (int phi = 0; phi < na; phi++) {
	    for (int r = 0; r < nr; r++) {
		double[] b = xMath.pol2Cart(((r + 0.5) / (double) nr) * polaris,
					    ((double) phi / (double) na) * 2.0 * Math.PI );
		double xpos = b[0] + xc - 0.5;
		double ypos = b[1] + yc - 0.5;
		int x0 = (int) Math.floor(xpos);	
		int x1 = (int) Math.ceil(xpos);	
		int y0 = (int) Math.floor(ypos);	
		int y1 = (int) Math.ceil(ypos);	
		if (((0 <= x0) && (x0 < sx))
		    && ((0 <= x1) && (x1 < sx))
		    && ((0 <= y0) && (y0 < sy))
		    && ((0 <= y1) && (y1 < sy))) {
		    int f = cart[x0 + y0 * sx];
		    int g = cart[x1 + y0 * sx];
		    if (y0 != y1) {
			double u = (ypos - Math.floor(ypos)) / (Math.ceil(ypos) - Math.floor(ypos));
			f += (int) (u * (cart[x0 + y1 * sx] - cart[x0 + y0 * sx]));
			g += (int) (u * (cart[x1 + y1 * sx] - cart[x1 + y0 * sx]));
		    }
		    int Z = f;
		    if (x0 != x1) {
			double u = (xpos - Math.floor(xpos)) / (Math.ceil(xpos) - Math.floor(xpos));
			Z += (int) (u * (g - f));
		    }
		    pol[r + phi * nr] = Z;
		} else {
		    pol[r + phi * nr] = bg;
		}
	    }
	}
	return pol;
    }



    // Specific case for 2D RGB format
    // RGB version

    /**
     * method to transform cartesian image with polar spectrum to the
     * new polar spectrum, with polar image centered in the middle of the input
     * 2D cartesian image.  In the case that the center of the cartesian image is
     * given by (xc, yc) not at the middle of the image, one should use the next
     * method cart2polRGB() which is given the cartesian center (xc, yc).
     * In this format, the cartesian image is in 1D format, its axes
     * are identical to the pixel coordinates. The new polar image is
     * a transposed 1D array and its dimensions are also well defined by
     * signal size and length of the angle array.<br />
     * The r-positions ranges from 0 to r_max (== half the diagonal of the cartesian image).<br />
     * The angle positions ranges from 0 to 360 degrees.<br />
     * @param sx the original size of the spectrum in the x direction
     * @param sy the original size of the spectrum in the y direction
     * @param nr the new size of the polar spectrum in the r direction
     * @param na the new size of the polar spectrum in the angle direction
     * @param cart the RGB value of a cartesian image
     * @return the polar spectrum of the input 2D cartesian image.
     */
    public static int[] cart2polRGB(int sx, int sy, int nr, int na, int[] cart) {
	return cart2polRGB(sx, sy, nr, na, 0, cart);
    }

    /**  
     * method to transform RGB image with polar spectrum to the
     * new polar spectrum, where polar image is centered in the middle of the input 2D image.
     * The method for the other case where the center of the cartesian shape
     * is not at the center of the image is cart2polRGB() with center position.
     * @param sx the original size of the spectrum in the x direction
     * @param sy the original size of the spectrum in the y direction
     * @param nr the new size of the polar spectrum in the r direction
     * @param na the new size of the polar spectrum in the angle direction
     * @param bg background value for outside of data range.
     * @param cart the value of RGB cartesian image
     * @return the polar spectrum of the input 2D cartesian image.
     */
    public static int[] cart2polRGB(int sx, int sy, int nr, int na,
				    int bg, int[] cart) {
	double polaris = Math.sqrt(sx * sx + sy * sy) / 2.0;
	int[] pol = new int[nr * na];
	for (int phi = 0; phi < na; phi++) {
	    for (int r = 0; r < nr; r++) {
		double[] b = xMath.pol2Cart(((r + 0.5) / (double) nr) * polaris,
					    ((double) phi / (double) na) * 2.0 * Math.PI );
		double xpos = b[0] + (double) sx / 2.0 - 0.5;
		double ypos = b[1] + (double) sy / 2.0 - 0.5;
		int x0 = (int) Math.floor(xpos);	
		int x1 = (int) Math.ceil(xpos);	
		int y0 = (int) Math.floor(ypos);	
		int y1 = (int) Math.ceil(ypos);	
		if (((0 <= x0) && (x0 < sx))
		    && ((0 <= x1) && (x1 < sx))
		    && ((0 <= y0) && (y0 < sy))
		    && ((0 <= y1) && (y1 < sy))) {

		    // The four neighbours are split into channels, and each channel is blended on its own.
		    // Blending the packed int directly would mix bits across channels.
		    Color C = new Color(cart[x0 + y0 * sx]);
		    int R = C.getRed();
		    int G = C.getGreen();
		    int B = C.getBlue();
		    C = new Color(cart[x1 + y0 * sx]);
		    int R1 = C.getRed();
		    int G1 = C.getGreen();
		    int B1 = C.getBlue();
		    if (y0 != y1) {
			double u = (ypos - Math.floor(ypos)) / (Math.ceil(ypos) - Math.floor(ypos));
			C = new Color(cart[x0 + y1 * sx]);
			// The compound assignment narrows the double back to int, so every channel is
			// truncated after each step. The result stays within the two endpoint values, so it
			// remains inside 0..255 as Color requires.
			R += u * (C.getRed() - R);
			G += u * (C.getGreen() - G);
			B += u * (C.getBlue() - B);
			C = new Color(cart[x1 + y1 * sx]);
			R1 += u * (C.getRed() - R1);
			G1 += u * (C.getGreen() - G1);
			B1 += u * (C.getBlue() - B1);
		    }
		    int RR = R;
		    int GG = G;
		    int BB = B;
		    if (x0 != x1) {
			double u = (xpos - Math.floor(xpos)) / (Math.ceil(xpos) - Math.floor(xpos));
			RR += u * (R1 - R);
			GG += u * (G1 - G);
			BB += u * (B1 - B);
		    }
		    // Color(r, g, b) is fully opaque, so getRGB carries an alpha of 255 whatever the alpha
		    // of the input pixels was.
		    pol[r + phi * nr] = new Color(RR, GG, BB).getRGB();
		} else {
		    // Points outside the image get bg as a packed RGB value, not a per-channel grey level.
		    pol[r + phi * nr] = bg;
		}
	    }
	}
	return pol;
    }


    /**
     * method to transform cartesian RGB image to the polar spectrum,
     * with the polar center at (xc, yc) of the input 2D cartesian image.
     * In this format, the cartesian image is in 1D format, its axes
     * are identical to the pixel coordinates. The new polar image is
     * a transposed 1D array and its dimensions are also well defined by
     * signal size and length of the angle axis.<br />
     * The r-positions ranges from 0 to the distance between the center
     * and the farthest corner of the image.<br />
     * The angle positions ranges from 0 to 360 degrees.<br />
     * @param sx the original size of the spectrum in the x direction
     * @param sy the original size of the spectrum in the y direction
     * @param nr the new size of the polar spectrum in the r direction
     * @param na the new size of the polar spectrum in the angle direction
     * @param xc the x-position of the polar center in the original 1D array
     * @param yc the y-position of the polar center in the original 1D array
     * @param cart the value of cartesian of RGB image
     * @return the polar spectrum of the input 2D cartesian image.
     */
    public static int[] cart2polRGB(int sx, int sy, int nr, int na, double xc, double yc,
				     int[] cart) {
	return cart2polRGB(sx, sy, nr, na, xc, yc, 0, cart);
    }


    /**
     * method to transform cartesian RGB image to the polar spectrum,
     * with the polar center at (xc, yc) of the input 2D cartesian image.
     * In this format, the cartesian image is in 1D format, its axes
     * are identical to the pixel coordinates. The new polar image is
     * a transposed 1D array and its dimensions are also well defined by
     * signal size and length of the r-axis and the angle axis.<br />
     * The r-positions ranges from 0 to r_max.<br />
     * The angle positions ranges from 0 to 360 degrees.<br />
     * @param sx the original size of the spectrum in the x direction
     * @param sy the original size of the spectrum in the y direction
     * @param nr the new size of the polar spectrum in the r direction
     * @param na the new size of the polar spectrum in the angle direction
     * @param xc the x-position of the polar center in the original 1D array
     * @param yc the y-position of the polar center in the original 1D array
     * @param bg background interpolation value for points outside of the range.
     * @param cart value of the cartesian image
     * @return the polar spectrum of the input 2D cartesian image.
     */
    public static int[] cart2polRGB(int sx, int sy, int nr, int na, double xc, double yc,
				    int bg, int[] cart) {
	double polaris = Math.sqrt(Math.pow(Math.max(xc, sx - xc), 2)
				   + Math.pow(Math.max(yc, sy - yc), 2));
	int[] pol = new int[nr * na];
	for (int phi = 0; phi < na; phi++) {
	    for (int r = 0; r < nr; r++) {
		double[] b = xMath.pol2Cart(((r + 0.5) / (double) nr) * polaris,
					    ((double) phi / (double) na) * 2.0 * Math.PI );
		double xpos = b[0] + xc - 0.5;
		double ypos = b[1] + yc - 0.5;
		int x0 = (int) Math.floor(xpos);	
		int x1 = (int) Math.ceil(xpos);	
		int y0 = (int) Math.floor(ypos);	
		int y1 = (int) Math.ceil(ypos);	
		if (((0 <= x0) && (x0 < sx))
		    && ((0 <= x1) && (x1 < sx))
		    && ((0 <= y0) && (y0 < sy))
		    && ((0 <= y1) && (y1 < sy))) {

		    Color C = new Color(cart[x0 + y0 * sx]);
		    int R = C.getRed();
		    int G = C.getGreen();
		    int B = C.getBlue();
		    C = new Color(cart[x1 + y0 * sx]);
		    int R1 = C.getRed();
		    int G1 = C.getGreen();
		    int B1 = C.getBlue();
		    if (y0 != y1) {
			double u = (ypos - Math.floor(ypos)) / (Math.ceil(ypos) - Math.floor(ypos));
			C = new Color(cart[x0 + y1 * sx]);
			R += u * (C.getRed() - R);
			G += u * (C.getGreen() - G);
			B += u * (C.getBlue() - B);
			C = new Color(cart[x1 + y1 * sx]);
			R1 += u * (C.getRed() - R1);
			G1 += u * (C.getGreen() - G1);
			B1 += u * (C.getBlue() - B1);
		    }
		    int RR = R;
		    int GG = G;
		    int BB = B;
		    if (x0 != x1) {
			double u = (xpos - Math.floor(xpos)) / (Math.ceil(xpos) - Math.floor(xpos));
			RR += u * (R1 - R);
			GG += u * (G1 - G);
			BB += u * (B1 - B);
		    }
		    pol[r + phi * nr] = new Color(RR, GG, BB).getRGB();
		} else {
		    pol[r + phi * nr] = bg;
		}
	    }
	}
	return pol;
    }


    /**  
     * method to transform polar image to cartesian image,
     * where the polar center is in the middle of the output 2D image.
     * The method for the other case where the center
     * is not at the center of the image is pol2cart() with center position.
     * @param nr the size of the polar spectrum in the r direction
     * @param na the size of the polar spectrum in the angle direction
     * @param nx the size of the Cartesian image in the x direction
     * @param ny the size of the Cartesian image in the y direction
     * @param cart the value of polar image
     * @return the value of the Cartesian image.
     */
    public static double[] pol2cart(int nr, int na, int nx, int ny, double[] cart) {
	// The default smoothing width SIGMA is applied, with a background of 0.0.
	return pol2cart(nr, na, nx, ny, 0.0, cart, SIGMA);
    }


    /**  
     * method to transform polar image to cartesian image,
     * where the polar center is in the middle of the output 2D image.
     * The method for the other case where the center
     * is not at the center of the image is pol2cart() with center position.
     * @param nr the size of the polar spectrum in the r direction
     * @param na the size of the polar spectrum in the angle direction
     * @param nx the size of the Cartesian image in the x direction
     * @param ny the size of the Cartesian image in the y direction
     * @param bg outside interpolation value.
     * @param cart the value of polar image
     * @return the value of the Cartesian image.
     */
    public static double[] pol2cart(int nr, int na, int nx, int ny,
				    double bg, double[] cart) {
	return pol2cart(nr, na, nx, ny, bg, cart, SIGMA);
    }


    /**  
     * method to transform polar image to cartesian image,
     * where the polar center is in the middle of the output 2D image.
     * The method for the other case where the center
     * is not at the center of the image is pol2cart() with center position.
     * @param nr the size of the polar spectrum in the r direction
     * @param na the size of the polar spectrum in the angle direction
     * @param nx the size of the Cartesian image in the x direction
     * @param ny the size of the Cartesian image in the y direction
     * @param cart the value of polar image
     * @param sigma the standard deviation of Gauss for the smoothing
     * of the polar image before transform
     * @return the value of the Cartesian image.
     */
    public static double[] pol2cart(int nr, int na, int nx, int ny,
				    double[] cart, double sigma) {
	return pol2cart(nr, na, nx, ny, 0.0, cart, sigma);
    }


    /**  
     * method to transform polar image to cartesian image,
     * where the polar center is in the middle of the output 2D image.
     * The method for the other case where the center
     * is not at the center of the image is pol2cart() with center position.
     * @param nr the size of the polar spectrum in the r direction
     * @param na the size of the polar spectrum in the angle direction
     * @param nx the size of the Cartesian image in the x direction
     * @param ny the size of the Cartesian image in the y direction
     * @param bg outside interpolation value.
     * @param cart the value of polar image
     * @param sigma the standard deviation of Gauss for the smoothing
     * of the polar image before transform (no smoothing if sigma < 0.0)
     * @return the value of the Cartesian image.
     */
    public static double[] pol2cart(int nr, int na, int nx, int ny,
				    double bg, double[] cart, double sigma) {

	// pol starts as the caller's array. The smoothing calls assign their result to it, and the
	// input is never written here.
	double[] pol = cart;
	// Only a negative sigma disables smoothing. A sigma of 0.0 still calls the smoothing routine.
	if (sigma >= 0.0) {  // smoothing: pol is replaced
	    // This instance is created and then dropped; only the static calls below are used.
	    new xGauss();
	    for (int r = 0; r < nr; r++) {
		// Sigma is a length in pixels along the arc. It is turned into angle samples by dividing
		// by the circumference 2*PI*(r + 0.5) and scaling by na, so inner rings are smoothed over
		// more angle samples than outer rings. For sigma = 0.5, na = 360 and r = 0 this is 0.5 *
		// 360 / PI, about 57.3.
		double sigmarad = sigma * na / ((r + 0.5) * 2.0 * Math.PI);
		// Each call smooths one radius row, and the result replaces pol before the next row is
		// processed. The window is capped at na, so it never covers more than one full turn.
		pol = xGauss.periodicGauss1D(pol, r, nr, na, sigmarad,
					     (int) Math.min(sigmarad * na, na));
	    }
	}

	// This must match the largest radius used by the centred cart2pol, otherwise the two mappings
	// are not inverses of each other.
	double polaris = Math.sqrt(nx * nx + ny * ny) / 2.0;
	double[] cartisian = new double[nx * ny];
	for (int y = 0; y < ny; y++) {
	    for (int x = 0; x < nx; x++) {
		// *  Note: we take here the r-max == polaris
		double[] b = xMath.cart2Pol(x * 1.0 - (double) nx / 2.0 + 0.5,
					    y * 1.0 - (double) ny / 2.0 + 0.5);
		// for Cartesian point can have positive or negative angle
		double rpos = (b[0] / polaris) * nr - 0.5;
		// The angle is rescaled from radians to angle-sample units, so 2*PI maps to na.
		b[1] = (b[1] * na) / (2.0 * Math.PI);
		int r0 = Math.max(0, (int) Math.floor(rpos));
		int r1 = (int) Math.ceil(rpos);
		// Only the upper radius bound is tested. Near the centre rpos can be as low as -0.5, so r0
		// is held at 0 there.
		if ((r0 < nr) && (r1 < nr)) {
		    int a0 = (int) Math.floor(b[1]);
		    // The modulo wraps the upper angle neighbour back to 0 across the seam. For b[1] = na
		    // - 0.3, a0 = na - 1 and a1 = 0.
		    int a1 = (int) Math.ceil(b[1]) % na;
		    double u = pol[r0 + a0 * nr];
		    double v = pol[r1 + a0 * nr];
		    // When the angle is a whole number the blend is skipped. After wrapping, a0 != a1 also
		    // holds whenever the two neighbours straddle the seam.
		    if (a0 != a1) {
			// The denominator uses ceil - floor of the unwrapped angle, which is always 1 here, so
			// the weight is the fractional part of the angle.
			double w = (b[1] - Math.floor(b[1])) / (Math.ceil(b[1]) - Math.floor(b[1]));
			u += w * (pol[r0 + a1 * nr] - pol[r0 + a0 * nr]);
			v += w * (pol[r1 + a1 * nr] - pol[r1 + a0 * nr]);
		    }
		    double Z = u;
		    if (r0 != r1) {
			double w = (rpos - Math.floor(rpos)) / (Math.ceil(rpos) - Math.floor(rpos));
			Z += w * (v - u);
		    }
		    cartisian[x + y * nx] = Z;
		} else {
		    cartisian[x + y * nx] = bg;
		}
	    }
	}
	return cartisian;  // value in 1D pixels[] array
    }


    /**
     * method to transform polar image to cartesian image,
     * where the polar center is at (xc, yc) of the output 2D image.
     * @param nr the size of the polar spectrum in the r direction
     * @param na the size of the polar spectrum in the angle direction
     * @param nx the size of the Cartesian image in the x direction
     * @param ny the size of the Cartesian image in the y direction
     * @param xc the x-position of the polar center
     * @param yc the y-position of the polar center
     * @param cart the value of polar image
     * @return the value of the Cartesian image.
     */
    public static double[] pol2cart(int nr, int na, int nx, int ny,
				    double xc, double yc, double[] cart) {
	return pol2cart(nr, na, nx, ny, xc, yc, 0.0, cart, SIGMA);
    }


    /**
     * method to transform polar image to cartesian image,
     * where the polar center is at (xc, yc) of the output 2D image.
     * @param nr the size of the polar spectrum in the r direction
     * @param na the size of the polar spectrum in the angle direction
     * @param nx the size of the Cartesian image in the x direction
     * @param ny the size of the Cartesian image in the y direction
     * @param xc the x-position of the polar center
     * @param yc the y-position of the polar center
     * @param bg outside interpolation value.
     * @param cart the value of polar image
     * @return the value of the Cartesian image.
     */
    public static double[] pol2cart(int nr, int na, int nx, int ny,
				    double xc, double yc, double bg, double[] cart) {
	return pol2cart(nr, na, nx, ny, xc, yc, bg, cart, SIGMA);
    }


    /**
     * method to transform polar image to cartesian image,
     * where the polar center is at (xc, yc) of the output 2D image.
     * @param nr the size of the polar spectrum in the r direction
     * @param na the size of the polar spectrum in the angle direction
     * @param nx the size of the Cartesian image in the x direction
     * @param ny the size of the Cartesian image in the y direction
     * @param xc the x-position of the polar center
     * @param yc the y-position of the polar center
     * @param cart the value of polar image
     * @param sigma the standard deviation of Gauss for the smoothing
     * of the polar image before transform
     * @return the value of the Cartesian image.
     */
    public static double[] pol2cart(int nr, int na, int nx, int ny,
				    double xc, double yc, double[] cart, double sigma) {
	return pol2cart(nr, na, nx, ny, xc, yc, 0.0, cart, sigma);
    }


    /**
     * method to transform polar image to cartesian image,
     * where the polar center is at (xc, yc) of the output 2D image.
     * @param nr the size of the polar spectrum in the r direction
     * @param na the size of the polar spectrum in the angle direction
     * @param nx the size of the Cartesian image in the x direction
     * @param ny the size of the Cartesian image in the y direction
     * @param xc the x-position of the polar center
     * @param yc the y-position of the polar center
     * @param bg outside interpolation value.
     * @param cart the value of polar image
     * @param sigma the standard deviation of Gauss for the smoothing
     * of the polar image before transform (no smoothing if sigma < 0.0)
     * @return the value of the Cartesian image.
     */
    public static double[] pol2cart(int nr, int na, int nx, int ny,
				    double xc, double yc, double bg, double[] cart,
				    double sigma) {

	double[] pol = cart;
	if (sigma >= 0.0) {  // smoothing: pol is replaced
	    new xGauss();
	    for (int r = 0; r < nr; r++) {
		double sigmarad = sigma * na / ((r + 0.5) * 2.0 * Math.PI);
		pol = xGauss.periodicGauss1D(pol, r, nr, na, sigmarad,
					     (int) Math.min(sigmarad * na, na));
	    }
	}

	// The largest radius reaches from (xc, yc) to the farthest output corner. It must match the
	// value cart2pol used with the same centre for a round trip to line up.
	double polaris = Math.sqrt(Math.pow(Math.max(xc, nx - xc), 2)
				   + Math.pow(Math.max(yc, ny - yc), 2));
	double[] cartisian = new double[nx * ny];
	for (int y = 0; y < ny; y++) {
	    for (int x = 0; x < nx; x++) {
		// The +0.5 mirrors the -0.5 in cart2pol, so both mappings measure from pixel centres.
		double[] b = xMath.cart2Pol(x - xc + 0.5, y - yc + 0.5);
		// for Cartesian point can have positive or negative angle
		double rpos = (b[0] / polaris) * nr - 0.5;
		b[1] = (b[1] * na) / (2.0 * Math.PI);
		int r0 = Math.max(0, (int) Math.floor(rpos));
		int r1 = (int) Math.ceil(rpos);
		if ((r0 < nr) && (r1 < nr)) {
		    int a0 = (int) Math.floor(b[1]);
		    int a1 = (int) Math.ceil(b[1]) % na;
		    double u = pol[r0 + a0 * nr];
		    double v = pol[r1 + a0 * nr];
		    if (a0 != a1) {
			double w = (b[1] - Math.floor(b[1])) / (Math.ceil(b[1]) - Math.floor(b[1]));
			u += w * (pol[r0 + a1 * nr] - pol[r0 + a0 * nr]);
			v += w * (pol[r1 + a1 * nr] - pol[r1 + a0 * nr]);
		    }
		    double Z = u;
		    if (r0 != r1) {
			double w = (rpos - Math.floor(rpos)) / (Math.ceil(rpos) - Math.floor(rpos));
			Z += w * (v - u);
		    }
		    cartisian[x + y * nx] = Z;
		} else {
		    cartisian[x + y * nx] = bg;
		}
	    }
	}
	return cartisian;
    }




    // ### EOR #####
    // the following methods are for 2D real integer images,
    // to be convenient for polar and projected conversions
    // ### EOR #####


    /**  
     * method to transform polar integer image to cartesian image,
     * where the polar center is in the middle of the output 2D image.
     * The method for the other case where the center
     * is not at the center of the image is pol2cart() with center position.
     * @param nr the size of the polar spectrum in the r direction
     * @param na the size of the polar spectrum in the angle direction
     * @param nx the size of the Cartesian image in the x direction
     * @param ny the size of the Cartesian image in the y direction
     * @param cart the integer value of polar image
     * @param sigma the standard deviation of Gauss for the smoothing
     * of the polar image before transform
     * @return the integer value of the Cartesian image.
     */
    public static int[] pol2cart(int nr, int na, int nx, int ny, 
				 int[] cart, double sigma) {
	return pol2cart(nr, na, nx, ny, 0, cart, sigma);
    }



    /**  
     * method to transform polar integer image to cartesian image,
     * where the polar center is in the middle of the output 2D image.
     * The method for the other case where the center
     * is not at the center of the image is pol2cart() with center position.
     * @param nr the size of the polar spectrum in the r direction
     * @param na the size of the polar spectrum in the angle direction
     * @param nx the size of the Cartesian image in the x direction
     * @param ny the size of the Cartesian image in the y direction
     * @param bg outside interpolation value.
     * @param cart the integer value of polar image
     * @param sigma the standard deviation (in pixel unit) of Gauss
     * for smoothing of the polar image along the angle direction
     * (no smoothing if sigma < 0.0)
     * @return the integer value of the Cartesian image.
     */
    public static int[] pol2cart(int nr, int na, int nx, int ny,
				 int bg, int[] cart, double sigma) {

	int[] pol = cart;
	if (sigma >= 0.0) {
	    new xGauss();
	    for (int r = 0; r < nr; r++) {
		double sigmarad = sigma * na / ((r + 0.5) * 2.0 * Math.PI);
		// Integer polar data is smoothed with the integer overload, row by row, exactly as in the
		// real-valued variant.
		pol = xGauss.periodicGauss1D(pol, r, nr, na, sigmarad,
					     (int) Math.min(sigmarad * na, na));
	    }
	}

	double polaris = Math.sqrt(nx * nx + ny * ny) / 2.0;
	int[] cartisian = new int[nx * ny];
	for (int y = 0; y < ny; y++) {
	    for (int x = 0; x < nx; x++) {
		// *  Note: we take here the r-max == polaris (not rayon)
		double[] b = xMath.cart2Pol(x * 1.0 - nx / 2.0 + 0.5,
					    y * 1.0 - ny / 2.0 + 0.5);
		// for Cartesian point can have positive or negative angle
		double rpos = (b[0] / polaris) * nr - 0.5;
		b[1] = (b[1] * na) / (2.0 * Math.PI);
		int r0 = Math.max(0, (int) Math.floor(rpos));
		int r1 = (int) Math.ceil(rpos);
		if ((r0 < nr) && (r1 < nr)) {
		    int a0 = (int) Math.floor(b[1]);
		    int a1 = (int) Math.ceil(b[1]) % na;
		    int u = pol[r0 + a0 * nr];
		    int v = pol[r1 + a0 * nr];
		    if (a0 != a1) {
			double w = (b[1] - Math.floor(b[1])) / (Math.ceil(b[1]) - Math.floor(b[1]));
			// Angle and radius steps are each truncated to int, so the value can drift by up to
			// one unit per step from a double blend.
			u += (int) (w * (pol[r0 + a1 * nr] - pol[r0 + a0 * nr]));
			v += (int) (w * (pol[r1 + a1 * nr] - pol[r1 + a0 * nr]));
		    }
		    int Z = u;
		    if (r0 != r1) {
			double w = (rpos - Math.floor(rpos)) / (Math.ceil(rpos) - Math.floor(rpos));
			Z += (int) (w * (v - u));
		    }
		    cartisian[x + y * nx] = Z;
		} else {
		    cartisian[x + y * nx] = bg;
		}
	    }
	}
	return cartisian;
    }


    /**
     * method to transform polar integer image to cartesian image,
     * where the polar center is at (xc, yc) of the output 2D image.
     * @param nr the size of the polar spectrum in the r direction
     * @param na the size of the polar spectrum in the angle direction
     * @param nx the size of the Cartesian image in the x direction
     * @param ny the size of the Cartesian image in the y direction
     * @param xc the x-position of the polar center
     * @param yc the y-position of the polar center
     * @param cart the integer value of polar image
     * @param sigma the standard deviation of Gauss for the smoothing
     * of the polar image before transform
     * @return the integer value of the Cartesian image.
     */
    public static int[] pol2cart(int nr, int na, int nx, int ny,
				 double xc, double yc, int[] cart, double sigma) {
	return pol2cart(nr, na, nx, ny, xc, yc, 0, cart, sigma);
    }


    /**
     * method to transform polar integer image to cartesian image,
     * where the polar center is at (xc, yc) of the output 2D image.
     * @param nr the size of the polar spectrum in the r direction
     * @param na the size of the polar spectrum in the angle direction
     * @param nx the size of the Cartesian image in the x direction
     * @param ny the size of the Cartesian image in the y direction
     * @param xc the x-position of the polar center
     * @param yc the y-position of the polar center
     * @param bg outside interpolation value.
     * @param cart the integer value of polar image
     * @param sigma the standard deviation of Gauss for the smoothing
     * of the polar image before transform (no smoothing if sigma < 0.0)
     * @return the integer value of the Cartesian image.
     */
    public static int[] pol2cart(int nr, int na, int nx, int ny,
				 double xc, double yc, int bg, int[] cart, double sigma) {

	int[] pol = cart;
	if (sigma >= 0.0) {
	    new xGauss();
	    for (int r = 0; r < nr; r++) {
		double sigmarad = sigma * na / ((r + 0.5) * 2.0 * Math.PI);
		pol = xGauss.periodicGauss1D(pol, r, nr, na, sigmarad,
					     (int) Math.min(sigmarad * na, na));
	    }
	}

	double polaris = Math.sqrt(Math.pow(Math.max(xc, nx - xc), 2)
				   + Math.pow(Math.max(yc, ny - yc), 2));
	int[] cartisian = new int[nx * ny];
	for (int y = 0; y < ny; y++) {
	    for (int x = 0; x < nx; x++) {
		double[] b = xMath.cart2Pol(x - xc + 0.5, y - yc + 0.5);
		// for Cartesian point can have positive or negative angle
		double rpos = (b[0] / polaris) * nr - 0.5;
		b[1] = (b[1] * na) / (2.0 * Math.PI);
		int r0 = Math.max(0, (int) Math.floor(rpos));
		int r1 = (int) Math.ceil(rpos);
		if ((r0 < nr) && (r1 < nr)) {
		    int a0 = (int) Math.floor(b[1]);
		    int a1 = (int) Math.ceil(b[1]) % na;
		    int u = pol[r0 + a0 * nr];
		    int v = pol[r1 + a0 * nr];
		    if (a0 != a1) {
			double w = (b[1] - Math.floor(b[1])) / (Math.ceil(b[1]) - Math.floor(b[1]));
			u += (int) (w * (pol[r0 + a1 * nr] - pol[r0 + a0 * nr]));
			v += (int) (w * (pol[r1 + a1 * nr] - pol[r1 + a0 * nr]));
		    }
		    int Z = u;
		    if (r0 != r1) {
			double w = (rpos - Math.floor(rpos)) / (Math.ceil(rpos) - Math.floor(rpos));
			Z += (int) (w * (v - u));
		    }
		    cartisian[x + y * nx] = Z;
		} else {
		    cartisian[x + y * nx] = bg;
		}
	    }
	}
	return cartisian;
    }



    // Specific case for 2D RGB format
    // RGB version

    /**  
     * method to transform polar RGB image to cartesian image,
     * where the polar center is in the middle of the output 2D image.
     * The method for the other case where the center
     * is not at the center of the image is pol2cartRGB() with center position.
     * @param nr the size of the polar spectrum in the r direction
     * @param na the size of the polar spectrum in the angle direction
     * @param nx the size of the Cartesian image in the x direction
     * @param ny the size of the Cartesian image in the y direction
     * @param cart the RGB value of polar image
     * @param sigma the standard deviation of Gauss for the smoothing
     * of the polar image before transform
     * @return the RGB value of the Cartesian image.
     */
    public static int[] pol2cartRGB(int nr, int na, int nx, int ny,
				 int[] cart, double sigma) {
	return pol2cartRGB(nr, na, nx, ny, 0, cart, sigma);
    }


    /**  
     * method to transform polar RGB image to cartesian image,
     * where the polar center is in the middle of the output 2D image.
     * The method for the other case where the center
     * is not at the center of the image is pol2cartRGB() with center position.
     * @param nr the size of the polar spectrum in the r direction
     * @param na the size of the polar spectrum in the angle direction
     * @param nx the size of the Cartesian image in the x direction
     * @param ny the size of the Cartesian image in the y direction
     * @param bg outside interpolation value.
     * @param cart the RGB value of polar image
     * @param sigma the standard deviation of Gauss for the smoothing
     * of the polar image before transform (no smoothing if sigma < 0.0)
     * @return the RGB value of the Cartesian image.
     */
    public static int[] pol2cartRGB(int nr, int na, int nx, int ny,
				    int bg, int[] cart, double sigma) {

	int[] pol = cart;
	if (sigma >= 0.0) {
	    new xGauss();
	    for (int r = 0; r < nr; r++) {
		double sigmarad = sigma * na / ((r + 0.5) * 2.0 * Math.PI);
		// RGB data is smoothed with the RGB routine, not the grey-level one, so the channels are
		// not mixed inside the packed int.
		pol = xGauss.periodicGauss1Drgb(pol, r, nr, na, sigmarad,
					     (int) Math.min(sigmarad * na, na));
	    }
	}

	double polaris = Math.sqrt(nx * nx + ny * ny) / 2.0;
	int[] cartisian = new int[nx * ny];
	for (int y = 0; y < ny; y++) {
	    for (int x = 0; x < nx; x++) {
		// *  Note: we take here the r-max == polaris (not rayon)
		double[] b = xMath.cart2Pol(x * 1.0 - nx / 2.0 + 0.5,
					    y * 1.0 - ny / 2.0 + 0.5);
		// for Cartesian point can have positive or negative angle
		double rpos = (b[0] / polaris) * nr - 0.5;
		b[1] = (b[1] * na) / (2.0 * Math.PI);
		int r0 = Math.max(0, (int) Math.floor(rpos));
		int r1 = (int) Math.ceil(rpos);
		if ((r0 < nr) && (r1 < nr)) {
		    int a0 = (int) Math.floor(b[1]);
		    int a1 = (int) Math.ceil(b[1]) % na;

		    Color C = new Color(pol[r0 + a0 * nr]);
		    int R = C.getRed();
		    int G = C.getGreen();
		    int B = C.getBlue();
		    C = new Color(pol[r1 + a0 * nr]);
		    int R1 = C.getRed();
		    int G1 = C.getGreen();
		    int B1 = C.getBlue();

		    if (a0 != a1) {
			double w = (b[1] - Math.floor(b[1])) / (Math.ceil(b[1]) - Math.floor(b[1]));
			C = new Color(pol[r0 + a1 * nr]);
			// Narrowing by compound assignment truncates each channel. The result stays between
			// the neighbour values, so Color accepts it.
			R += w * (C.getRed() - R);
			G += w * (C.getGreen() - G);
			B += w * (C.getBlue() - B);
			C = new Color(pol[r1 + a1 * nr]);
			R1 += w * (C.getRed() - R1);
			G1 += w * (C.getGreen() - G1);
			B1 += w * (C.getBlue() - B1);
		    }
		    int RR = R;
		    int GG = G;
		    int BB = B;
		    if (r0 != r1) {
			double w = (rpos - Math.floor(rpos)) / (Math.ceil(rpos) - Math.floor(rpos));
			RR += w * (R1 - R);
			GG += w * (G1 - G);
			BB += w * (B1 - B);
		    }
		    cartisian[x + y * nx] = new Color(RR, GG, BB).getRGB();
		} else {
		    cartisian[x + y * nx] = bg;
		}
	    }
	}
	return cartisian;
    }


    /**
     * method to transform polar RGB image to cartesian image,
     * where the polar center is at (xc, yc) of the output 2D image.
     * @param nr the size of the polar spectrum in the r direction
     * @param na the size of the polar spectrum in the angle direction
     * @param nx the size of the Cartesian image in the x direction
     * @param ny the size of the Cartesian image in the y direction
     * @param xc the x-position of the polar center
     * @param yc the y-position of the polar center
     * @param cart the RGB value of polar image
     * @param sigma the standard deviation of Gauss for the smoothing
     * of the polar image before transform
     * @return the RGB value of the Cartesian image.
     */
    public static int[] pol2cartRGB(int nr, int na, int nx, int ny,
				    double xc, double yc, int[] cart, double sigma) {
	return pol2cartRGB(nr, na, nx, ny, xc, yc, 0, cart, sigma);
    }


    /**
     * method to transform polar RGB image to cartesian image,
     * where the polar center is at (xc, yc) of the output 2D image.
     * @param nr the size of the polar spectrum in the r direction
     * @param na the size of the polar spectrum in the angle direction
     * @param nx the size of the Cartesian image in the x direction
     * @param ny the size of the Cartesian image in the y direction
     * @param xc the x-position of the polar center
     * @param yc the y-position of the polar center
     * @param bg outside interpolation value.
     * @param cart the RGB value of polar image
     * @param sigma the standard deviation of Gauss for the smoothing
     * of the polar image before transform (no smoothing if sigma < 0.0)
     * @return the RGB value of the Cartesian image.
     */
    public static int[] pol2cartRGB(int nr, int na, int nx, int ny,
				    double xc, double yc, int bg, int[] cart, double sigma) {

	int[] pol = cart;
	if (sigma >= 0.0) {
	    new xGauss();
	    for (int r = 0; r < nr; r++) {
		double sigmarad = sigma * na / ((r + 0.5) * 2.0 * Math.PI);
		pol = xGauss.periodicGauss1Drgb(pol, r, nr, na, sigmarad,
					     (int) Math.min(sigmarad * na, na));
	    }
	}

	double polaris = Math.sqrt(Math.pow(Math.max(xc, nx - xc), 2)
				   + Math.pow(Math.max(yc, ny - yc), 2));
	int[] cartisian = new int[nx * ny];
	for (int y = 0; y < ny; y++) {
	    for (int x = 0; x < nx; x++) {
		double[] b = xMath.cart2Pol(x - xc + 0.5, y - yc + 0.5);
		// for Cartesian point can have positive or negative angle
		double rpos = (b[0] / polaris) * nr - 0.5;
		b[1] = (b[1] * na) / (2.0 * Math.PI);
		int r0 = Math.max(0, (int) Math.floor(rpos));
		int r1 = (int) Math.ceil(rpos);
		if ((r0 < nr) && (r1 < nr)) {
		    int a0 = (int) Math.floor(b[1]);
		    int a1 = (int) Math.ceil(b[1]) % na;

		    Color C = new Color(pol[r0 + a0 * nr]);
		    int R = C.getRed();
		    int G = C.getGreen();
		    int B = C.getBlue();
		    C = new Color(pol[r1 + a0 * nr]);
		    int R1 = C.getRed();
		    int G1 = C.getGreen();
		    int B1 = C.getBlue();

		    if (a0 != a1) {
			double w = (b[1] - Math.floor(b[1])) / (Math.ceil(b[1]) - Math.floor(b[1]));
			C = new Color(pol[r0 + a1 * nr]);
			R += w * (C.getRed() - R);
			G += w * (C.getGreen() - G);
			B += w * (C.getBlue() - B);
			C = new Color(pol[r1 + a1 * nr]);
			R1 += w * (C.getRed() - R1);
			G1 += w * (C.getGreen() - G1);
			B1 += w * (C.getBlue() - B1);
		    }
		    int RR = R;
		    int GG = G;
		    int BB = B;
		    if (r0 != r1) {
			double w = (rpos - Math.floor(rpos)) / (Math.ceil(rpos) - Math.floor(rpos));
			RR += w * (R1 - R);
			GG += w * (G1 - G);
			BB += w * (B1 - B);
		    }
		    cartisian[x + y * nx] = new Color(RR, GG, BB).getRGB();
		} else {
		    cartisian[x + y * nx] = bg;
		}
	    }
	}
	return cartisian;
    }


    /**
     * method to create a spectrum image in a polar grid
     * from a projection image.
     * @param wx width of the input image
     * @param wy height of the input image
     * @param projection the data[] array representing 2D projection image
     * @return a spectrum image of (wx/2) [r] x (2*wy) [angle].
     */
    public static double[] proj2pol(int wx, int wy, double[] projection) {
	double[] cartesian = new double[wx * wy];
	for (int phi = 0; phi < wy; phi++) {
	    // Each row of length wx is split at wx/2. With an odd wx the middle column is never read.
	    for (int r = 0; r < wx / 2; r++) {
		// the second half of a line of the projection image
		// gives the ray at the angle phi
		cartesian[r + phi * (wx / 2)] = 
		    projection[wx / 2 + r + phi * wx];
		// the first half of the line, mirrored, gives the
		// ray at the opposite angle
		cartesian[r + (phi + wy) * (wx / 2)] = 
		    projection[wx / 2 - 1 - r + phi * wx];
	    }
	}
	return cartesian;
    }


    /**
     * method to create a spectrum integer image in a polar grid
     * from a projection integer image.
     * @param wx the width of the input integer image
     * @param wy the height of the input integer image
     * @param projection the integer pixels[] array representing 2D projection image
     * @return a spectrum integer image of (wx/2) [r] x (2*wy) [angle].
     */
    public static int[] proj2pol(int wx, int wy, int[] projection) {
	int[] cartesian = new int[wx * wy];
	for (int phi = 0; phi < wy; phi++) {
	    for (int r = 0; r < wx / 2; r++) {
		// the second half of a line of the projection image
		// gives the ray at the angle phi
		cartesian[r + phi * (wx / 2)] = 
		    projection[wx / 2 + r + phi * wx];
		// the first half of the line, mirrored, gives the
		// ray at the opposite angle
		cartesian[r + (phi + wy) * (wx / 2)] = 
		    projection[wx / 2 - 1 - r + phi * wx];
	    }
	}
	return cartesian;
    }


    /**
     * method to create a projection image from a spectrum image
     * in a polar grid (inverse of proj2pol()).
     * @param wx width of the input polar image (size in r)
     * @param wy height of the input polar image (size in angle)
     * @param projection the data[] array representing 2D polar image
     * @return a projection image of (2*wx) x (wy/2) in the form of 1D matrix[] array.
     */
    public static double[] pol2proj(int wx, int wy, double[] projection) {
	double[] cartesian = new double[wx * wy];
	// This inverts proj2pol. The first wy/2 angle rows fill the right halves, the last wy/2 rows
	// fill the left halves reversed, and each output row has length 2*wx.
	for (int phi = 0; phi < wy / 2; phi++) {
	    for (int r = 0; r < wx; r++) {
		// the first half of the angles goes to the second half
		// of a line of the projected image
		cartesian[wx + r + phi * (wx * 2)] =
		    projection[r + phi * wx];
		// the second half of the angles goes, mirrored, to the
		// first half of the line
		cartesian[wx - 1 - r + phi * (wx * 2)] =
		    projection[r + (phi + wy / 2) * wx];
	    }
	}
	return cartesian;
    }


    /**
     * method to create a projection integer image from a spectrum integer
     * image in a polar grid (inverse of proj2pol()).
     * @param wx width of the input polar image (size in r)
     * @param wy height of the input polar image (size in angle)
     * @param projection the pixels[] array representing 2D polar image
     * @return a projection integer image of (2*wx) x (wy/2) in the form of 1D matrix[] array.
     */
    public static int[] pol2proj(int wx, int wy, int[] projection) {
	int[] cartesian = new int[wx * wy];
	for (int phi = 0; phi < wy / 2; phi++) {
	    for (int r = 0; r < wx; r++) {
		// the first half of the angles goes to the second half
		// of a line of the projected image
		cartesian[wx + r + phi * (wx * 2)] =
		    projection[r + phi * wx];
		// the second half of the angles goes, mirrored, to the
		// first half of the line
		cartesian[wx - 1 - r + phi * (wx * 2)] =
		    projection[r + (phi + wy / 2) * wx];
	    }
	}
	return cartesian;
    }




    // ### EOR #####
    // the following methods are for interpolation
    // ### EOR #####


    /**
     * 2D interpolation for 1D array
     * @param interpolation the interpolation method (0: nearest point,
     * 1: bilinear)
     * @param xx the accurate position rather than real pixel position on x
     * @param yy the accurate position rather than real pixel position on y
     * @param wx the width of the input image
     * @param wy the height of the input image
     * @param pixels the input pixels[] array
     * @return the interpolated value.
     * Positions outside of the data are given the boundary values.
     */
    public static int interpol2D(int interpolation, double xx, double yy, int wx, int wy, int[] pixels) {
	int position = 0;
	switch (interpolation) {
	case 0:  // nearest point
	    // Math.rint rounds halves to the even neighbour, so 2.5 picks pixel 2 and 3.5 picks pixel
	    // 4.
	    int x = (int) Math.rint(xx);
	    // The position is clamped to the edge, so any position outside the image repeats the
	    // nearest border pixel instead of indexing out of range.
	    if (x < 0) x = 0;
	    if (x > (wx - 1)) x = wx - 1;
	    int y = (int) Math.rint(yy);
	    if (y < 0) y = 0;
	    if (y > (wy - 1)) y = wy - 1;
	    position = pixels[x + y * wx];
	    break;
	case 1:  // bilinear
	    int x0 = (int) Math.floor(xx);
	    int y0 = (int) Math.floor(yy);
	    double Z;
	    // A full four-point blend needs y0 + 1 to exist, so y0 must be at most wy - 2.
	    if ((0 <= y0) && (y0 < (wy - 1))) {  // y0 from 0 to wy-2
		if ((0 <= x0) && (x0 < (wx - 1))) {  // x0 from 0 to wx-2
		    double Z00 = (double) pixels[x0 + y0 * wx];
		    double Z10 = (double) pixels[x0 + 1 + y0 * wx];
		    double Z11 = (double) pixels[x0 + 1 + (y0 + 1) * wx];
		    double Z01 = (double) pixels[x0 + (y0 + 1) * wx];
		    // u and v are fractional parts in [0, 1). For xx = 1.25 between values 10 and 20, u =
		    // 0.25 and the row blends to 12.5.
		    double u = xx - x0;  // always < 1
		    double v = yy - y0;
		    Z = (1 - u) * (1 - v) * Z00
			+ u * (1 - v) * Z10
			+ u * v * Z11
			+ (1 - u) * v * Z01;
		    // Rounding happens once, after the full blend, unlike the truncating steps in the
		    // integer polar mappings.
		    position = (int) Math.rint(Z);				
		} else {  // for the other border lines: x0 < 0 or x0 >= wx-1
		    // On the left or right edge, x is clamped and only the vertical blend remains. Any x0
		    // >= wx - 1 is clamped to the last column.
		    x0 = x0 < 0 ? 0 : wx - 1;
		    double Z00 = (double) pixels[x0 + y0 * wx];
		    double Z01 = (double) pixels[x0 + (y0 + 1) * wx];
		    double v = yy - y0;
		    Z = (1 - v) * Z00 + v * Z01;
		    position = (int) Math.rint(Z);
		}
	    } else {  // y0 goes out of range
		// Above or below the image, y is clamped to the first or last row. Positions just past the
		// last row (y0 = wy - 1) use that row unblended.
		y0 = y0 < 0 ? 0 : wy - 1;
		if ((0 <= x0) && (x0 < (wx - 1))) {
		    double Z00 = (double) pixels[x0 + y0 * wx];
		    double Z10 = (double) pixels[x0 + 1 + y0 * wx];
		    double u = xx - x0;
		    Z = (1 - u) * Z00 + u * Z10;
		    position = (int) Math.rint(Z);
		} else {  // x0 < 0 or x0 >= wx-1
		    x0 = x0 < 0 ? 0 : wx - 1;
		    // Both axes are out of range here, so the nearest corner or edge pixel is returned as
		    // it is.
		    position = pixels[x0 + y0 * wx];
		}
	    }
	    break;
	// Any interpolation code other than 0 or 1 returns 0, the initial value of position.
	default:
	    // other methods are not supported: 0 is returned
	}
	return position;
    }


    /**
     * 2D interpolation for 1D real array
     * @param interpolation the interpolation method (0: nearest point,
     * 1: bilinear)
     * @param xx the accurate position rather than real pixel position on x
     * @param yy the accurate position rather than real pixel position on y
     * @param wx the width of the input image
     * @param wy the height of the input image
     * @param pixels the input pixels[] array, which has real numbers
     * @return the interpolated value.
     */
    public static double interpol2D(int interpolation, double xx, double yy, int wx, int wy, double[] pixels) {
	double position = 0.0;
	switch (interpolation) {
	case 0:  // nearest point
	    int x = (int) Math.rint(xx);
	    if (x < 0) x = 0;
	    if (x > (wx - 1)) x = wx - 1;
	    int y = (int) Math.rint(yy);
	    if (y < 0) y = 0;
	    if (y > (wy - 1)) y = wy - 1;
	    // This is the same clamped nearest-pixel lookup as the int version, with no rounding of
	    // the stored value.
	    position = pixels[x + y * wx];
	    break;
	case 1:  // bilinear
	    int x0 = (int) Math.floor(xx);
	    int y0 = (int) Math.floor(yy);
	    if ((0 <= y0) && (y0 < (wy - 1))) {  // y0 from 0 to wy-2
		if ((0 <= x0) && (x0 < (wx - 1))) {  // x0 from 0 to wx-2
		    double Z00 = pixels[x0 + y0 * wx];
		    double Z10 = pixels[x0 + 1 + y0 * wx];
		    double Z11 = pixels[x0 + 1 + (y0 + 1) * wx];
		    double Z01 = pixels[x0 + (y0 + 1) * wx];
		    // The weights are the fractional offsets, so the result is an exact bilinear blend
		    // with no rounding.
		    double u = xx - x0;  // always < 1
		    double v = yy - y0;
		    position = (1 - u) * (1 - v) * Z00
			+ u * (1 - v) * Z10
			+ u * v * Z11
			+ (1 - u) * v * Z01;
		} else {  // for the other border lines: x0 < 0 or x0 >= wx-1
		    x0 = x0 < 0 ? 0 : wx - 1;
		    double Z00 = pixels[x0 + y0 * wx];
		    double Z01 = pixels[x0 + (y0 + 1) * wx];
		    double v = yy - y0;
		    position = (1 - v) * Z00 + v * Z01;
		}
	    } else {  // y0 goes out of range
		y0 = y0 < 0 ? 0 : wy - 1;
		if ((0 <= x0) && (x0 < (wx - 1))) {
		    double Z00 = pixels[x0 + y0 * wx];
		    double Z10 = pixels[x0 + 1 + y0 * wx];
		    double u = xx - x0;
		    position = (1 - u) * Z00 + u * Z10;
		} else {  // x0 < 0 or x0 >= wx-1
		    x0 = x0 < 0 ? 0 : wx - 1;
		    position = pixels[x0 + y0 * wx];
		}
	    }
	    break;
	default:
	    // other methods are not supported: 0.0 is returned
	}
	return position;
    }


    /**
     * 2D interpolation for 1D array
     * @param interpolation the interpolation method (0: nearest point,
     * 1: bilinear)
     * @param xx the accurate position rather than real pixel position on x
     * @param yy the accurate position rather than real pixel position on y
     * @param wx the width of the input image
     * @param wy the height of the input image
     * @param xAxis the Cartesian position on x-axis
     * @param yAxis the Cartesian position on y-axis
     * @param pixels the input pixels[] array
     * @return the interpolated value.
     * Positions outside of the axes are given the boundary values.
     */
    public static int interpol2D(int interpolation, double xx, double yy, int wx, int wy, double[] xAxis, double[] yAxis, int[] pixels) {
	int position = 0;
	switch (interpolation) {
	case 0:  // nearest point
	    // The scan runs from the top index downward and stops at the last index whose axis value
	    // is <= xx. This assumes the axis is sorted ascending, and leaves x = -1 when xx is below
	    // every entry.
	    int x = wx - 1;
	    while ((x >= 0) && (xAxis[x] > xx)) x--;
	    int y = wy - 1;
	    while ((y >= 0) && (yAxis[y] > yy)) y--;
	    if ((0 <= y) && (y < (wy - 1))) {
		if ((0 <= x) && (x < (wx - 1))) {
		    // It steps to the upper neighbour only when that neighbour is strictly closer, so
		    // exact midpoints keep the lower index.
		    if ((xAxis[x + 1] - xx) < (xx - xAxis[x])) x++;
		    if ((yAxis[y + 1] - yy) < (yy - yAxis[y])) y++;
		} else {
		    // When x is out of range on either side it is clamped to the nearest end column, and
		    // only y is refined.
		    x = x < 0 ? 0 : wx - 1;
		    if ((yAxis[y + 1] - yy) < (yy - yAxis[y])) y++;
		}
	    } else {
		y = y < 0 ? 0 : wy - 1;
		if ((0 <= x) && (x < (wx - 1))) {
		    if ((xAxis[x + 1] - xx) < (xx - xAxis[x])) x++;
		} else {
		    x = x < 0 ? 0 : wx - 1;
		}
	    }
	    position = pixels[x + y * wx];
	    break;
	case 1:  // bilinear
	    int x0 = wx - 1;
	    while ((x0 >= 0) && (xAxis[x0] > xx)) x0--;
	    int y0 = wy - 1;
	    while ((y0 >= 0) && (yAxis[y0] > yy)) y0--;
	    double Z;
	    if ((0 <= y0) && (y0 < (wy - 1))) {  // y0 from 0 to wy-2
		if ((0 <= x0) && (x0 < (wx - 1))) {  // x0 from 0 to wx-2
		    double Z00 = (double) pixels[x0 + y0 * wx];
		    double Z10 = (double) pixels[x0 + 1 + y0 * wx];
		    double Z11 = (double) pixels[x0 + 1 + (y0 + 1) * wx];
		    double Z01 = (double) pixels[x0 + (y0 + 1) * wx];
		    // The weight is the position within the axis interval, so unevenly spaced axes are
		    // handled. Two equal neighbouring axis values would make this 0/0.
		    double u = (xx - xAxis[x0]) / (xAxis[x0 + 1] - xAxis[x0]);
		    // always u, v <= 1
		    double v = (yy - yAxis[y0]) / (yAxis[y0 + 1] - yAxis[y0]);
		    Z = (1 - u) * (1 - v) * Z00
			+ u * (1 - v) * Z10
			+ u * v * Z11
			+ (1 - u) * v * Z01;
		    position = (int) Math.rint(Z);
				
		} else {  // for the other border lines: x0 < 0 or x0 >= wx-1
		    x0 = x0 < 0 ? 0 : wx - 1;
		    double Z00 = (double) pixels[x0 + y0 * wx];
		    double Z01 = (double) pixels[x0 + (y0 + 1) * wx];
		    double v = (yy - yAxis[y0]) / (yAxis[y0 + 1] - yAxis[y0]);
		    Z = (1 - v) * Z00 + v * Z01;
		    position = (int) Math.rint(Z);
		}
	    } else {  // y0 goes out of range
		// Out-of-range y is clamped to the nearest end row and only x is blended.
		y0 = y0 < 0 ? 0 : wy - 1;
		if ((0 <= x0) && (x0 < (wx - 1))) {  // x0 from 0 to wx-2
		    double Z00 = (double) pixels[x0 + y0 * wx];
		    double Z10 = (double) pixels[x0 + 1 + y0 * wx];
		    double u = (xx - xAxis[x0]) / (xAxis[x0 + 1] - xAxis[x0]);
		    Z = (1 - u) * Z00 + u * Z10;
		    position = (int) Math.rint(Z);
		} else {  // x0 < 0 or x0 >= wx-1
		    x0 = x0 < 0 ? 0 : wx - 1;
		    position = pixels[x0 + y0 * wx];
		}
	    }
	    break;
	default:
	    // other methods are not supported: 0 is returned
	}
	return position;
    }


    /**
     * 2D interpolation for 1D real array
     * @param interpolation the interpolation method (0: nearest point,
     * 1: bilinear)
     * @param xx the accurate position rather than real pixel position on x
     * @param yy the accurate position rather than real pixel position on y
     * @param wx the width of the input image
     * @param wy the height of the input image
     * @param xAxis the Cartesian position on x-axis
     * @param yAxis the Cartesian position on y-axis
     * @param pixels the input pixels[] array, which has real numbers
     * @return the interpolated value.
     */
    public static double interpol2D(int interpolation, double xx, double yy, int wx, int wy, double[] xAxis, double[] yAxis, double[] pixels) {

	double position = 0.0;
	switch (interpolation) {
	case 0:  // nearest point
	    // This uses the same downward scan as the int version; both axes must be ascending.
	    int x = wx - 1;
	    while ((x >= 0) && (xAxis[x] > xx)) x--;
	    int y = wy - 1;
	    while ((y >= 0) && (yAxis[y] > yy)) y--;
	    if ((0 <= y) && (y < (wy - 1))) {
		if ((0 <= x) && (x < (wx - 1))) {
		    if ((xAxis[x + 1] - xx) < (xx - xAxis[x])) x++;
		    if ((yAxis[y + 1] - yy) < (yy - yAxis[y])) y++;
		} else {
		    x = x < 0 ? 0 : wx - 1;
		    if ((yAxis[y + 1] - yy) < (yy - yAxis[y])) y++;
		}
	    } else {
		y = y < 0 ? 0 : wy - 1;
		if ((0 <= x) && (x < (wx - 1))) {
		    if ((xAxis[x + 1] - xx) < (xx - xAxis[x])) x++;
		} else {
		    x = x < 0 ? 0 : wx - 1;
		}
	    }
	    position = pixels[x + y * wx];
	    break;
	case 1:  // bilinear
	    int x0 = wx - 1;
	    while ((x0 >= 0) && (xAxis[x0] > xx)) x0--;
	    int y0 = wy - 1;
	    while ((y0 >= 0) && (yAxis[y0] > yy)) y0--;
	    if ((0 <= y0) && (y0 < (wy - 1))) {  // y0 from 0 to wy-2
		if ((0 <= x0) && (x0 < (wx - 1))) {  // x0 from 0 to wx-2
		    double Z00 = pixels[x0 + y0 * wx];
		    double Z10 = pixels[x0 + 1 + y0 * wx];
		    double Z11 = pixels[x0 + 1 + (y0 + 1) * wx];
		    double Z01 = pixels[x0 + (y0 + 1) * wx];
		    // The weight is the fractional position within the axis cell, and the blend is
		    // returned without rounding.
		    double u = (xx - xAxis[x0]) / (xAxis[x0 + 1] - xAxis[x0]);
		    // always u, v <= 1
		    double v = (yy - yAxis[y0]) / (yAxis[y0 + 1] - yAxis[y0]);
		    position = (1 - u) * (1 - v) * Z00
			+ u * (1 - v) * Z10
			+ u * v * Z11
			+ (1 - u) * v * Z01;				
		} else {  // for the other border lines: x0 < 0 or x0 >= wx-1
		    x0 = x0 < 0 ? 0 : wx - 1;
		    double Z00 = pixels[x0 + y0 * wx];
		    double Z01 = pixels[x0 + (y0 + 1) * wx];
		    double v = (yy - yAxis[y0]) / (yAxis[y0 + 1] - yAxis[y0]);
		    position = (1 - v) * Z00 + v * Z01;
		}
	    } else {  // y0 goes out of range
		y0 = y0 < 0 ? 0 : wy - 1;
		if ((0 <= x0) && (x0 < (wx - 1))) {  // x0 from 0 to wx-2
		    double Z00 = pixels[x0 + y0 * wx];
		    double Z10 = pixels[x0 + 1 + y0 * wx];
		    double u = (xx - xAxis[x0]) / (xAxis[x0 + 1] - xAxis[x0]);
		    position = (1 - u) * Z00 + u * Z10;
		} else {  // x0 < 0 or x0 >= wx-1
		    x0 = x0 < 0 ? 0 : wx - 1;
		    position = pixels[x0 + y0 * wx];
		}
	    }
	    break;
	default:
	    // other methods are not supported: 0.0 is returned
	}
	return position;
    }

} // end of "xTransform2D" class
