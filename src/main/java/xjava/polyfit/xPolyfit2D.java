package xjava.polyfit;

import java.io.File;
import java.util.Calendar;

import xjava.display.xDisplay;
import xjava.file.xImageVolIO;
import xjava.printf.xFormat;
import xjava.printf.xParam;
import xjava.utilities.xArgs;
import xjava.utilities.xList;
import xjava.utilities.xTimer;

//==============================================================================================
/**
 * This class provides 2D Polynomial Fits to image data.
 **/
public class xPolyfit2D {

  //---------------------------------------------------------------------------------------------
  public static final boolean DEBUG = false;

  //---------------------------------------------------------------------------------------------
  public static final double[][][] CC = xCC.CC;

  //---------------------------------------------------------------------------------------------
  /** vector of coefficients. **/
  public double[] aa = null;
  
  public int anzpnt;
  public int anzkoeff;
  public boolean maxgrad;
  public double[][][][] faltungsmsk = null;
  
  // ---------------------------------------------------------------------------------------------------------------------------
  /** testing. **/
  public static void main(String[] args) {
    String inpath = null;
    String outpath = null;
    String pref = "x";
    double fac = 1.0;
    int polypd = 3;
    int anzpnt = 3;
    boolean maxgrad = false;
    int[] imSize = null;
    boolean printfaltungsmsk = false;
    boolean disp = false;
    boolean verbose = false;
    // Without arguments, "-u" is passed so that xArgs prints the usage text.
    if(args.length == 0) args = new String[]{"-u"};
    Object[] par = xArgs.getArgs(args, "xjava.polyfit.xPolyfit2D",
        "This program provides 2D polynomial fits of .tif or .jpg images.",
        new xArgs().
          put("-i  <inputPath>", 's', "Input image.  (Default: '" + inpath + "')").
          put("-o  <outPath>", 's', "Path for output image.  (Default: '" + outpath + "')").
          put("-p  <preamble>", 's', "Preamble for the output image name.  (Default: '" + pref + "')").
          put("-f  <factor>", 'd', "Multiplication factor for output image.  (Default: '" + fac + "')").
          put("-g  <degree>", 'i', "Polynomial degree (0...31).  (Default: '" + polypd + "')").
          put("-n  <anzpnt>", 'i', "Number of coefficients in x, y.  (Default: '" + anzpnt + "')").
          put("-c", 'b', "Constricted degrees?  (Default: '" + maxgrad + "')").
          put("-m  <mx my>", 'i', "New mx and my.  (Default: '"  + imSize + "')", 2).
          put("-t", 'b', "Print out convolution masks?  (Default: '" + printfaltungsmsk + "')").
          put("-d", 'b', "Display images?  (Default: '" + disp + "')").
          put("-v", 'b', "Verbose?  (Default: '" + verbose + "')")
    );
    // The par entries come back in the order the options were registered, so cnt must advance in
    // the same order.
    int cnt = 0;
    if(par[cnt++] != null) inpath = (String)par[cnt - 1];
    if(par[cnt++] != null) outpath = (String)par[cnt - 1];
    if(par[cnt++] != null) pref = (String)par[cnt - 1];
    if(par[cnt++] != null) fac = (Double)par[cnt - 1];
    if(par[cnt++] != null) polypd = (Integer)par[cnt - 1];
    if(par[cnt++] != null) anzpnt = (Integer)par[cnt - 1];
    // Flags only toggle their default, so a flag given once inverts it.
    if(par[cnt++] != null) maxgrad = !maxgrad;
    if(par[cnt++] != null) imSize = (int[])par[cnt - 1];
    if(par[cnt++] != null) printfaltungsmsk = !printfaltungsmsk;
    if(par[cnt++] != null) disp = !disp;
    if(par[cnt++] != null) verbose = !verbose;
    if(verbose) { 
      String cmd = "java xjava.polyfit.xPolyfit2D"; 
      for(int i = 0; i < args.length; i++) cmd += " " + args[i];
      System.out.println("Call: " + cmd);
    }
    if(verbose) System.out.println("Path to input image:             " + inpath);
    if(verbose) System.out.println("Path for output image:           " + outpath);
    if(verbose) System.out.println("Preamble for output image names: " + pref);
    if(verbose) System.out.println("Polynomial degree:               " + polypd);
    if(verbose) System.out.println("Number of coefficients in x, y:  " + anzpnt);
    if(verbose) System.out.println("Constricted degrees:             " + maxgrad);
    if(verbose && imSize != null) System.out.println("New image size (mx, my):         " + imSize[0] + ", " + imSize[1]);
    if(verbose) System.out.println("Display images:                  " + disp);
    if(verbose) System.out.println("Verbose:                         " + verbose);
    xList.listFiles(inpath, new xImageFileFilter_pd2D(), false);
    long millis0 = System.currentTimeMillis();
    if(verbose) System.out.println("Start at " + Calendar.getInstance().getTime());
    if(verbose) System.out.println("get image...");
    // get image
    Object[] image = xImageVolIO.readImaD(inpath);
    double[] ima = (double[])image[0];
    int mx = ((int[])image[1])[0];
    int my = ((int[])image[1])[1];
    int mx2 = mx;  // new mx
    int my2 = my;  // new my
    if(imSize != null) {
      mx2 = imSize[0];  // new mx
      my2 = imSize[1];  // new my
    }
    int numBits = ((int[])image[2])[0];
    int numBands = ((int[])image[2])[1];
    // convert path to cross system path (xPath unix style):
    if(inpath != null) inpath = inpath.replace('\\', '/');
    if(outpath != null) outpath = outpath.replace('\\', '/');
    if(verbose) System.out.println("Image volume: " + inpath);
    if(verbose) System.out.println("mx, my: (" + mx + ", " + my + ")");
    if(verbose) System.out.println("numBits, numBands: (" + numBits + ", " + numBands + ")");
    System.gc();
    
    String outFileName = null;  // name of the filtered image file to write
    if(outpath != null) {
      // build output file name
      String name0 = inpath;
      if(inpath.indexOf('/') >= 0) name0 = inpath.substring(inpath.lastIndexOf('/') + 1);
      outFileName = outpath + "/" + pref + name0;
      // output path is not a directory, use it as file name:
      if(!(new File(outpath)).isDirectory()) outFileName = outpath;
    }


    // do the filter stuff:
    if(verbose) System.out.println("polynom fits...");
    if(numBands == 1) { // gray level image

      if(disp) xDisplay.DispIma(mx, my, ima, "original image", true, 2);

      //=== make polynom fits:
      xPolyfit2D pf = new xPolyfit2D(anzpnt, polypd, maxgrad);
      if(printfaltungsmsk) {
        System.out.println("convolution masks:");
        System.out.println();
        System.out.println(pf.printFaltMask());
        if(verbose) System.out.println();
      }
      
      double[] img = new double[mx2 * my2];
 
      // makes the fit:
      if(mx2 == mx && my2 == my) {
        int i = 0;
        for(int y = 0; y < my2; y++)
          for(int x = 0; x < mx2; x++) {
            img[i] = fac * pf.funcVal(ima, mx, x, y);
            i++;
          }
      }
      else {  // images have different sizes
        int i = 0;
        for(int y = 0; y < my2; y++) {
          // Resampling maps each output pixel linearly to input coordinates; for my = 100 and my2
          // = 50, y = 10 fits at yy = 20.
          double yy = ((double)y * my) / my2;
          for(int x = 0; x < mx2; x++) {
            double xx = ((double)x * mx) / mx2;
            img[i] = fac * pf.funcVal(ima, mx, xx, yy);
            i++;
          }
        }
      }
 
      // writes the filtered image to a file:
      if(outpath != null) {
        if(numBits <= 8) {
          // Values are clamped to the 8-bit or 16-bit range before writing, except for .dmp input,
          // whose range is kept unclamped.
          if(!inpath.toLowerCase().endsWith(".dmp")) {
            for(int i = 0; i < img.length; i++) 
              img[i] = (img[i] < 0) ? 0 : (img[i] > 255) ? 255 : img[i];
          }
          xImageVolIO.writeIma(outFileName, img, mx2, my2, false);
        }
        else {  
          if(!inpath.toLowerCase().endsWith(".dmp")) {
            for(int i = 0; i < img.length; i++) 
              img[i] = (img[i] < 0) ? 0 : (img[i] > 65535) ? 65535 : img[i];
          }
          xImageVolIO.writeIma16(outFileName, img, mx2, my2);
        }
      }
      if(disp) { 
        xDisplay.DispIma(mx2, my2, img, "fitted image", true, 2);
      }
    } // end if(numBands == 1)
    else {  // color image
      // Colour input is read again as packed int pixels, and the output written is an all-zero
      // image of the new size.
      int[] ima0 = xImageVolIO.readIma(inpath)[0];
      if(disp) xDisplay.DispRgbIma(mx, my, ima0, "original image", true);
      int[] ima1 = new int[mx2 * my2];
      // color images are not fitted, an empty image is written
      if(outpath != null) xImageVolIO.writeRgbIma(outFileName, ima1, mx2, my2);
      if(disp) xDisplay.DispRgbIma(mx2, my2, ima1, "filtered image", true);
    }
    if(verbose) System.out.println("total processing time: " + xTimer.calcDHMS(System.currentTimeMillis() - millis0));
    
  }
  
  // ---------------------------------------------------------------------------------------------------------------------------
  // constructors:

  // ---------------------------------------------------------------------------------------------------------------------------
  /**
   * constructs a new <code>Polyfit</code> object.
	 * The 2D Fit is defined by (x - x0)^k * (y - y0)^l with {k,l], x0, y0 = 0...degree - 1.
   * @param anzpnt is the number of points in the mask, must be odd.
   * @param degree is the maximum polynomial degree of the fit (at most CC.length - 1).
	 * @param maxgrad - if true, the maximum degree is degree - 1
   **/ 
  public xPolyfit2D(int anzpnt, int degree, boolean maxgrad) {
    this.anzpnt = anzpnt;
    this.anzkoeff = degree;
    this.maxgrad = maxgrad;
    // Only negative values are rejected here; anzpnt = 0 is then refused by the odd check, while
    // anzkoeff = 0 passes and yields an empty fit that always evaluates to 0.
    if(this.anzpnt < 0) throw new IllegalArgumentException("number of points (" + this.anzpnt + ") must be larger than zero");
    if(this.anzkoeff < 0) throw new IllegalArgumentException("number of coefficients (" + this.anzkoeff + ") must be larger than zero");
    if(this.anzpnt < this.anzkoeff) throw new IllegalArgumentException("number of points (" + this.anzpnt + ") must be at least as large as the " +
                                                                  	   "polynom degree (" + this.anzkoeff + ")");
    // An odd count is needed so the mask has a centre pixel; positions run symmetrically from
    // -anzpnt / 2 to anzpnt / 2.
    if(this.anzpnt % 2 != 1) throw new IllegalArgumentException("number of points (" + this.anzpnt + ") must be odd");
    if(this.anzkoeff > CC.length - 1) throw new IllegalArgumentException("number of coefficients must not exceed " + (CC.length - 1));
    // The masks depend only on anzpnt, anzkoeff and maxgrad, so they are built once here and
    // reused for every fit.
    this.faltungsmsk = this.faltungsmsk2d(this.anzpnt, this.anzkoeff, this.maxgrad);
  }

  // ---------------------------------------------------------------------------------------------------------------------------
  /**
   * determines the function value at the real position (x, y) in the given data.
   * For reasons of efficiency, it makes a 2D polynomial fit at the given point
   * using a square mask with numPnt * numPnt pixels. Near the borders the mask
   * is shifted so that it stays inside the data.
   * @param ima is the image.
   * @param mx is the image width.
   * @param x is the real x position.
   * @param y is the real y position.
   * @return the function value at the position (x, y). 
   **/ 
  public double funcVal(double[] ima, int mx, double x, double y) {
    // This checks only the total size; a width or height below anzpnt is not caught here.
    if(ima.length < anzpnt * anzpnt) 
      throw new IllegalArgumentException("array size (" + ima.length + ") too small, must be at least as " +
                                         "large as polynom size (" + anzpnt + " * " + anzpnt + ")");
    // x0 is the left column of a window centred on the rounded x; for anzpnt = 5 and x = 7.4 it is
    // 7 - 2 = 5, so columns 5...9 are used.
    int x0 = (int)Math.round(x) - anzpnt / 2;
    if(x0 < 0) x0 = 0;
    // Clamping keeps the window inside the row; this assumes mx >= anzpnt, otherwise x0 turns
    // negative and the reads go out of range.
    if(x0 + anzpnt > mx) x0 = mx - anzpnt;
    int y0 = (int)Math.round(y) - anzpnt / 2;
    if(y0 < 0) y0 = 0;
    // The image height is derived as ima.length / mx, so a trailing partial row is never used.
    if(y0 + anzpnt > ima.length / mx) y0 = ima.length / mx - anzpnt;
    polyfit2d(ima, x0 + y0 * mx, mx);
    // The fit is centred on the window, so the position is passed relative to its centre; near a
    // border this offset reaches up to anzpnt / 2 or beyond, where the polynomial is extrapolated.
    return funcVal(x - x0 - anzpnt / 2, y - y0 - anzpnt / 2);
  }
  
  // ---------------------------------------------------------------------------------------------------------------------------
	/**
	 * fits the function to a 2D image.
	 * @param ima are the real input points (image).
   * @param mx is the image width.
	 * @param my is the image heigth.
	 * @param x is the real x position.
	 * @param y is the real y position.
	 * @param period_x - if true the polynom data are periodic in x direction
	 * @param period_y - if true the polynom data are periodic in y direction
   * @return the function value at the position x (these are the nearest coefficients).
   **/ 
	public double funcVal(double[] ima, int mx, int my, double x, double y, boolean period_x, boolean period_y) {
		if(ima.length < anzpnt * anzpnt) 
			throw new IllegalArgumentException("array size (" + ima.length + ") too small, must be at least as " +
																				 "large as polynom size (" + anzpnt + " * " + anzpnt + ")");
		int x0;
		int y0;
		if(period_x) {
			if(period_y) {  // period_x && period_y
				// Wrapping adds mx only once, so x0 stays non-negative only while round(x) >=
				// anzpnt / 2 - mx; the modulo in polyfit2d wraps the right-hand overflow.
				x0 = (int)Math.round(x) - (anzpnt / 2); if(x0 < 0) x0 += mx;
				y0 = (int)Math.round(y) - (anzpnt / 2); if(y0 < 0) y0 += my;
				polyfit2d(ima, x0, y0, mx, my);
			}
			else {  // period_x
				x0 = (int)Math.round(x) - (anzpnt / 2); if(x0 < 0) x0 += mx;
				// y is not periodic here, so the window is clamped vertically exactly as in the
				// non-periodic case.
				y0 = (int)Math.round(y) - (anzpnt / 2); if(y0 < 0) y0 = 0;
				if(y0 + anzpnt > my) y0 = my - anzpnt;
				polyfit2d(ima, x0, y0, mx, my);
			}
		}
		else {
			if(period_y) {  // period_y
				x0 = (int)Math.round(x) - (anzpnt / 2); if(x0 < 0) x0 = 0;
				if(x0 + anzpnt > mx) x0 = mx - anzpnt;
				y0 = (int)Math.round(y) - (anzpnt / 2); if(y0 < 0) y0 += my;
				polyfit2d(ima, x0, y0, mx, my);
			}
			else {  // nothing periodic
				x0 = (int)Math.round(x) - anzpnt / 2; if(x0 < 0) x0 = 0;
				if(x0 + anzpnt > mx) x0 = mx - anzpnt;
				y0 = (int)Math.round(y) - anzpnt / 2; if(y0 < 0) y0 = 0;
				if(y0 + anzpnt > my) y0 = my - anzpnt;
				// Without periodicity the cheaper offset-based fit is used instead of the modulo
				// version.
				polyfit2d(ima, x0 + y0 * mx, mx);
			}
		}
		// Both branches leave x0 and y0 as the window corner, so the same centre-relative
		// evaluation applies; in the periodic directions a corner wrapped by +mx (or +my) is
		// shifted back for the evaluation.
		double dx = x - x0 - anzpnt / 2; if(period_x && x0 > Math.round(x)) dx += mx;
		double dy = y - y0 - anzpnt / 2; if(period_y && y0 > Math.round(y)) dy += my;
		return funcVal(dx, dy);
	}  // end public double funcVal(...)

  // ---------------------------------------------------------------------------------------------------------------------------
  /**
   * evaluates the polynom with the current coefficients aa at the position (x, y) relative to the mask center.
   * @param x is the x position.
   * @param y is the y position.
   * @return the polynom value.
   **/ 
  public double funcVal(double x, double y) {
    double f = 0;
    double yt = 1;
    for(int l = 0; l < anzkoeff; l++) {
      double xt = 1;
      for(int k = 0; k < anzkoeff; k++) {
        f += aa[k + l * anzkoeff] * xt * yt;
        xt *= x;
      }
      yt *= y;
    }
    return f;
  }

	// ---------------------------------------------------------------------------------------------------------------------------
  /**
   * determines the polynomial coefficients of the mask starting at the given offset in an array of real numbers
	 * (or an image). It calculates the polynomial coefficients at first,
	 * followed by a 2D orthonormalization procedure (orthonat2d).
   * @param ima0[x + y * mx] are the real input pixels.
   * @param offset is the index of the upper left mask position in ima0.
   * @param mx is the width of the image.
   * @return the polynom coefficients aa[k + l * anzkoeff]. 
	 * The polynom is defined as: p(x0, y0) = aa[0] * x^0 * y^0 + aa[1] * x^1 * y^0 + ... + aa[anzkoeff - 1] * x^(anzkoeff - 1) * y(anzkoeff - 1)
   **/ 
  public double[] polyfit2d(double[] ima0, int offset, int mx) {
    this.aa = new double[anzkoeff * anzkoeff];
    for(int l = 0; l < anzkoeff; l++)        // only the 0...anzkoeff-1 lowest coefficients are calculated
      for(int k = 0; k < anzkoeff; k++)
        for(int y = 0; y < anzpnt; y++)
          for(int x = 0; x < anzpnt; x++)
            this.aa[k + l * anzkoeff] += ima0[x + y * mx + offset] * this.faltungsmsk[l][k][y][x];  
    // The raw inner products are still expressed in the basis of fx2d; orthonat2d maps them back
    // to plain powers x^k * y^l so that funcVal(x, y) can evaluate them directly.
    this.aa = orthonat2d(anzpnt, anzkoeff, this.aa);
    return this.aa;
  }

	// ---------------------------------------------------------------------------------------------------------------------------
	/**
	* determines the polynomial coefficients of the mask starting at (x0, y0) in an array of real numbers
	* (or an image), with the positions wrapped around the image borders. It calculates the polynomial
	* coefficients at first, followed by a 2D orthonormalization procedure (orthonat2d).
	* @param ima0[x + y * mx] are the real input pixels.
	* @param x0 is the upper left x position of the mask
	* @param y0 is the upper left y position of the mask
	* @param mx is the width of the image.
	* @param my is the height of the image.
	* @return the polynom coefficients aa[k + l * anzkoeff]. 
	* The polynom is defined as: p(x0, y0) = aa[0] * x^0 * y^0 + aa[1] * x^1 * y^0 + ... + aa[anzkoeff - 1] * x^(anzkoeff - 1) * y(anzkoeff - 1)
	**/ 
	public double[] polyfit2d(double[] ima0, int x0, int y0, int mx, int my) {
		this.aa = new double[anzkoeff * anzkoeff];
		for(int l = 0; l < anzkoeff; l++)        // only the 0...anzkoeff-1 lowest coefficients are calculated
			for(int k = 0; k < anzkoeff; k++)
				for(int y = 0; y < anzpnt; y++)
					for(int x = 0; x < anzpnt; x++)
						this.aa[k + l * anzkoeff] += ima0[(x + x0) % mx + ((y + y0) % my) * mx] * this.faltungsmsk[l][k][y][x];  
		this.aa = orthonat2d(anzpnt, anzkoeff, this.aa);
		return this.aa;
	}
  
  // ---------------------------------------------------------------------------------------------------------------------------
  /**
   * transforms the coefficients in x and y direction with the matrix CC[anzpnt - 1].
   * @param anzpnt is the number of points in the mask.
   * @param anzkoeff is the maximum polynom degree of the fit.
   * @param gg2[l * anzkoeff + k] are the non orthonormalized coefficients.
   * @return aa[l * anzkoeff + k] - orthonormalized coefficients.
   **/ 
  public static double[] orthonat2d(int anzpnt, int anzkoeff, double[] gg2) {
    double[] aa2 = new double[gg2.length];
    for(int l = 0; l < anzkoeff; l++)
      for(int k = 0; k < anzkoeff; k++) {
        aa2[k + l * anzkoeff] = 0;
        for(int ll = 0; ll < anzkoeff; ll++)
          for(int kk = 0; kk < anzkoeff; kk++)
            aa2[k + l * anzkoeff] += gg2[kk + ll * anzkoeff] * CC[anzpnt - 1][kk][k] * CC[anzpnt - 1][ll][l];
      }
    return aa2;
  }

  // ---------------------------------------------------------------------------------------------------------------------------
  /**
   * constructs the convolution matrix. The mask is created by orthonormalization. If trunc is set, the returned mask
	 * contains only terms that are standing at the upper left triangle in a later matrice:
	 * The fixed degree anzkoeff = 4 produces the following matrix structure:
	 * <pre>
	 * k0 k1 k2 k3
	 * k1 k2 k3 be
	 * k2 k3 be be
	 * k3 be be be
	 * </pre>
	 * {k0, k1, k2, k3} is the truncated diagonal.
   * @param anzpnt number of points in a window.
   * @param anzkoeff is the maximum polynom degree of the fit.
   * @param trunc - if true, only faltungsmsk[l][k] with k + l < anzkoeff will be created
   * @return faltungsmsk[l][k][y][x].
   **/
  public static double[][][][] faltungsmsk2d(int anzpnt, int anzkoeff, boolean trunc) {
    double penner = 0;
    double[][][][] faltungsmsk = new double[anzkoeff][anzkoeff][anzpnt][anzpnt];
    for(int l = 0; l < anzkoeff; l++)
      for(int k = 0; k < anzkoeff; k++) {
				// With trunc set, masks with k + l >= anzkoeff stay all zero, so those
				// coefficients are always zero before the back transformation.
				if(!trunc || k + l < anzkoeff) {    // otherwise (l + k >= anzkoeff) faltungsmsk[l][k] = 0 (zeros())
					// creation of faltungsmsk[l][k]
					penner = 0;       // norm
					for(int y = 0; y < anzpnt; y++)
						for(int x = 0; x < anzpnt; x++) {
							faltungsmsk[l][k][y][x] = fx2d(anzpnt, anzkoeff, k, l, x - anzpnt / 2, y - anzpnt / 2);
							// penner is the sum of squares, not its root; dividing by it makes the
							// mask dotted with the basis function itself equal 1.
							penner += Math.pow(faltungsmsk[l][k][y][x], 2);
						}
					for(int y = 0; y < anzpnt; y++)
						for(int x = 0; x < anzpnt; x++)
							faltungsmsk[l][k][y][x] /= penner;
				}  // end if
      }
    return faltungsmsk;
  }

  // ---------------------------------------------------------------------------------------------------------------------------
  /**
   * returns the value of a given convolution mask in dependence on the position.
   * @param anzpnt is the number of points in the mask.
   * @param anzkoeff is the maximum polynom degree of the fit.
   * @param k,l are the indices of the given function. 0 <= k, l < anzkoeff.
   * @param x,y are the position of the given function in the range -anzpnt / 2...anzpnt / 2.
   * @return faltung.
   **/ 
  public static double fx2d(int anzpnt, int anzkoeff, int k, int l, double x, double y) {
    double fx1 = 0;
    double xt = 1;
    for(int kk = 0; kk < anzkoeff; kk++) {
      fx1 += CC[anzpnt - 1][k][kk] * xt;
      xt *= x;
    }
    double fx2 = 0;
    double yt = 1;
    for(int ll = 0; ll < anzkoeff; ll++) {
      fx2 += CC[anzpnt - 1][l][ll] * yt;
      yt *= y;
    }
    return fx1 * fx2;
  }

  // ---------------------------------------------------------------------------------------------------------------------------
  /**
   * clones this object.
   * @return this object as an object.
   **/ 
  public Object clone() {
    xPolyfit2D polyfit = new xPolyfit2D(this.anzpnt, this.anzkoeff, this.maxgrad);
    polyfit.aa = new double[this.aa.length];
    System.arraycopy(this.aa, 0, polyfit.aa, 0, this.aa.length);    
    return polyfit;
  }

  // ---------------------------------------------------------------------------------------------------------------------------
	/**
	 * each polynom coefficient of <code>this</code> polynom will be derived by x. This means that the 0. 
	 * coefficient is dropped and each other coefficient is multiplied by its index.
	 * <code>this</code> polynom will not be changed. The highest x coefficients of the result are zero.
	 * @return the derived polynom as a new <code>Polyfit</code> object.
	 **/ 
	public xPolyfit2D derivX() {
		xPolyfit2D derivX = new xPolyfit2D(this.anzpnt, this.anzkoeff, this.maxgrad);
		derivX.aa = new double[anzkoeff * anzkoeff];
		for(int y = 0; y < anzkoeff; y++)
			for(int x = 1; x < anzkoeff; x++) derivX.aa[x - 1 + y * derivX.anzkoeff] = x * this.aa[x + y * this.anzkoeff];
		return derivX;
	}

	// ---------------------------------------------------------------------------------------------------------------------------
	/**
	 * each polynom coefficient of <code>this</code> polynom will be derived by y. This means that the 0. 
	 * coefficient is dropped and each other coefficient is multiplied by its index. <code>this</code> polynom will
	 * not be changed. The highest y coefficients of the result are zero.
	 * @return the derived polynom as a new <code>Polyfit</code> object.
	 **/ 
	public xPolyfit2D derivY() {
		xPolyfit2D derivY = new xPolyfit2D(this.anzpnt, this.anzkoeff, this.maxgrad);
		derivY.aa = new double[anzkoeff * anzkoeff];
		for(int y = 1; y < anzkoeff; y++)
			for(int x = 0; x < anzkoeff; x++) derivY.aa[x + (y - 1) * derivY.anzkoeff] = y * this.aa[x + y * this.anzkoeff];
		return derivY;
	}

  // ---------------------------------------------------------------------------------------------------------------------------
  /**
   * returns the convolution masks faltungsmsk[l][k] as integer matrices, each with a common divisor.
   * @return the filter mask as a string.
   **/ 
  public String printFaltMask() {
    String sOut = "";
		int digits = 1;
    for(int l = 0; l < anzkoeff; l++)
      for(int k = 0; k < anzkoeff; k++) {
    		// determine necessary digits (without "0.")
    		double delta = Double.MAX_VALUE;
        for(int y = 0; y < anzpnt; y++)
        	for(int x = 0; x < anzpnt; x++) 
         		if(this.faltungsmsk[l][k][x][y] != 0) delta = (Math.abs(this.faltungsmsk[l][k][x][y]) < delta) ? Math.abs(this.faltungsmsk[l][k][x][y]) : delta;
      	int mal = 1; 
      	while(delta != Double.MAX_VALUE && Math.abs(delta * mal - Math.round(delta * mal)) > 1e-9) mal++;
      	digits = 0; 
        for(int y = 0; y < anzpnt; y++)
        	for(int x = 0; x < anzpnt; x++) {
        		int val = (int)Math.round((mal * this.faltungsmsk[l][k][x][y]));
        		if(val > 0) {
        			// digits becomes the widest integer part in decimal digits, with one more for
        			// the sign of negative values; the increment below adds the separating space.
        			digits = (int)(Math.floor(Math.log(val) / Math.log(10))) > digits ? (int)(Math.floor(Math.log(val) / Math.log(10))) : digits;
        		} else if(val < 0) {
        			digits = (int)(Math.floor(Math.log(-val) / Math.log(10))) + 1 > digits ? (int)(Math.floor(Math.log(-val) / Math.log(10))) + 1 : digits;
        		}
        	}
      	digits++;
      	String format = "%" + (digits) + "d ";
      	for(int y = 0; y < anzpnt; y++) {
           // s starts from all the text collected so far, so each row is appended to sOut rather
           // than built separately.
           String s = sOut + "| ";
      		for(int x = 0; x < anzpnt; x++) {
      			int val = (int)Math.round((mal * this.faltungsmsk[l][k][x][y]));
      			s += xFormat.sprintf(format, new xParam() . put(val));
      		}
    			if(y == anzpnt / 2) sOut = s + "| / " + mal;
    			else sOut = s + "|";
          if(l < anzkoeff - 1 || k < anzkoeff - 1 || y < anzpnt - 1) sOut += "\n";
        }
        if(l < anzkoeff - 1 || k < anzkoeff - 1) sOut += "\n";
      }
    return sOut;
  }

}
//==============================================================================================
