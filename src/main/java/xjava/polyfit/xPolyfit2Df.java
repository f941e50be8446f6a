package xjava.polyfit;

import java.util.Date;
import java.util.Random;

/** calculates the parameters of a polynomial function of two variables
 * which fits the input image pixel data.
 * Returns the polynom coefficients for the transformation
 * of Legendre - to the normal monomials.<br>
 * <b>ONLY</b> odd-sized input images are accepted.<br>
 * The orthogonal-normed (an orthogonalnormierter) Legendre-polynom is defined
 * by the symmetric points:
 * <pre>
 * for linear points leads to:
 *  P0 = 0.7071068 (Legendre - polynom 0 degree)
 *  P1 = sqrt(3/2) * x (Legendre - polynom 1 degree)
 * for linear and cubic points leads to
 *  P0 = 0.7071068 (Legendre - polynom 0 degree)
 *  P1 = sqrt(3/2) * x (Legendre - polynom 1 degree)
 *  P2 = sqrt(5/8)(3x^2 - 3/4) (Legendre - polynom 2 degree
 * for 5. moments
 *  P3 = sqrt(7/8)(5x^3 - 3x) (Legendre - polynom 3 degree)
 * for 7. moments
 *  P4 = 3/8(35x^4 -30x^2 + 3) (Legendre - polynom 4 degree)
 * for 9. moments
 *  P5 = 0.28661306(63x^5 -70x^3+15x)
 *   (Legendre - polynom 5 degree)
 * </pre>
 * @see xCC#CC
 * @see java.lang.Math
 * @see xPolyfit2D
 */

public class xPolyfit2Df {

  /** [anzpnt - 1] [x ^ deg] [deg] , important: only odd anzpnt ! */
  public static final double CC [][][] = xCC.CC;

  /** number of different input pixels in one dimension  */
  public int anzpnt;

  /** number of coefficient (polyom degree + 1) of the function  */
  public int anzkoeff;

  /** if true, only use segments of the polynom of df < anzkoeff */
  public boolean maxgrad;

  /**
   * Monomial coefficients of the last fit, indexed x power + y power * anzkoeff; null until
   * polyfit2d has run, which funcVal(double, double) requires.
   */
  public float[] aa = null;

  /**
   * Masks indexed [y degree][x degree][row][column], built once in the constructor and reused by
   * every fit.
   */
  public float[][][][] faltungsmsk = null;

  // Methods
  // =======

  /** the main() method is used for verifying the correctness
   * of this xPolyfit2Df class.
   * parameters: number of pixels, number of coefficients,
   * maxgrad, maxvalue, random seed.
   */
  public static void main (String args[]) {
    int anzpnt = 3;
    int anzkoeff = 3;
    boolean maxgrad = false;
    int maxvalue = 10;
    long seed = (new java.util.Date ()).getTime ();
    if (args.length > 0) anzpnt = Integer.parseInt (args[0]);
    if (args.length > 1) anzkoeff = Integer.parseInt (args[1]);
    if (args.length > 2) maxgrad = (new Boolean (args[2])).booleanValue ();
    if (args.length > 3) maxvalue = Integer.parseInt (args[3]);
    if (args.length > 4) seed = Integer.parseInt (args[4]);
    Random r = new Random (seed);

    // create random pixel data field
    float[] data = new float [anzpnt * anzpnt];
    for (int i = 0; i < anzpnt * anzpnt; i++)
      data [i] = (float) r.nextInt (maxvalue);

    xPolyfit2Df polyfit;

    // test array - offset method
    {
      polyfit = new xPolyfit2Df (anzpnt, anzkoeff, maxgrad);
      // Fits the whole image once from offset 0, so the points below are given relative to the
      // image center.
      polyfit.polyfit2d (data, 0, anzpnt);
      double varsum = 0.;
      for (int y = -anzpnt/2; y <= anzpnt/2; y++) {
        for (int x = -anzpnt/2; x <= anzpnt/2; x++) {
          float varfx = polyfit.funcVal (x, y);
          float var0 = data [(y + anzpnt/2) * anzpnt + (x + anzpnt/2)];
          System.out.println ("Point (" + x + ", " + y + ") original, fit: " + var0 + ", " + varfx);
          varsum += Math.pow (var0 - varfx, 2.);
        }
      }
      double var = Math.pow (varsum / anzpnt, 2.);
      System.out.println ("square mean error: " + var + "");
    }

    System.out.println ();

    // test array - inline method
    {
      polyfit = new xPolyfit2Df (anzpnt, anzkoeff, maxgrad);
      double varsum = 0.;
      for (int y = 0; y < anzpnt; y++) {
        for (int x = 0; x < anzpnt; x++) {
          // Refits a window around each pixel; near the borders the window is clamped, so edge
          // pixels are fitted off center.
          float varfx = polyfit.funcVal (data, anzpnt, x, y);
          float var0 = data [y * anzpnt + x];
          System.out.println ("Point (" + x + ", " + y + ") original, fit: " + var0 + ", " + varfx);
          varsum += Math.pow (var0 - varfx, 2.);
        }
      }
      double var = Math.pow (varsum / anzpnt, 2.);
      System.out.println ("square mean error: " + var + "");
    }


  } // main


  /** constructor. Requirements: input image odd-sized,
   * anzkoeff >= 0, maxgrad.
   * @param anzpnt number of different input pixels in one dimension
   * @param anzkoeff number of coefficient (polyom degree + 1) of the function
   * @param maxgrad if true, only use segments of the polynom of df < anzkoeff
   */
  public xPolyfit2Df (final int anzpnt, final int anzkoeff, final boolean maxgrad) {
    this.anzpnt = anzpnt;
    this.anzkoeff = anzkoeff;
    this.maxgrad = maxgrad;

    // check parameters
    if (this.anzpnt < 0)
      throw new IllegalArgumentException ("number of points (" + this.anzpnt
        + ") must be larger than zero");
    if (this.anzkoeff < 0)
      throw new IllegalArgumentException ("number of coefficients (" + this.anzkoeff
        + ") must be larger than zero");
    if (this.anzpnt < this.anzkoeff)
      throw new IllegalArgumentException ("number of points (" + this.anzpnt
        + ") must be at least as large as the " +
        "polynom degree (" + this.anzkoeff + ")");
    // With the check above, only positive odd point counts pass, since zero fails here; an odd
    // count gives a center pixel, so offsets run from -anzpnt/2 to anzpnt/2.
    if (this.anzpnt % 2 != 1)
      throw new IllegalArgumentException ("number of points (" + this.anzpnt
        + ") must be odd");
    if (this.anzkoeff > CC.length - 1)
      throw new IllegalArgumentException ("number of coefficients must not exceed "
        + (CC.length - 1));

    faltungsmsk = faltungsmsk2d (anzpnt, anzkoeff, maxgrad);
  } // constructor


  /** calculates the function value for the specified
   * x and y points, using the functions parameter.<br>
   * <b>important:</b> The array is assumed to be correct, integer-size.
   * @param data the pixel data array
   * @param xres x resolution of the data array (row width)
   * @param x the x pixelnumber
   * @param y the y pixelnumber
   */
  public float funcVal (final float[] data, final int xres, final double x, final double y) {
    if (data.length < anzpnt * anzpnt)
      throw new IllegalArgumentException ("array size (" + data.length
        + ") too small, must be at least as "
        + "large as polynom size (" + anzpnt + " * " + anzpnt + ")");

    // real offset and paste point in the data image
    int xpar = (int) Math.round (x) - anzpnt/2;
    if (xpar < 0) xpar = 0;
    if (xpar + anzpnt > xres) xpar = xres - anzpnt;
    int ypar = (int) Math.round (y) - anzpnt/2;
    if (ypar < 0) ypar = 0;
    // data.length / xres is the number of rows.
    if (ypar + anzpnt > data.length / xres) ypar = data.length / xres - anzpnt;
    final int pos = ypar * xres + xpar;

    // polyfit actual pixel position
    polyfit2d (data, pos, xres);
    // Near a border the window is clamped, so the point is evaluated off center. Example: anzpnt =
    // 5, x = 1 gives xpar = -1, clamped to 0, and the relative x becomes 1 - 0 - 2 = -1.
    return funcVal (x - xpar - anzpnt/2, y - ypar - anzpnt/2);
  } // funcVal


  /** calculates the function value for the specified
   * x and y points, using the functions parameter.<br>
   * <b>important:</b> The array is assumed to be correct, integer-size.
   * @param data the pixel data array
   * @param xres x resolution of the data array (xres x yres == array size)
   * @param yres y resolution of the data array (xres x yres == array size)
   * @param x the x pixelnumber
   * @param y the y pixelnumber
   * @param surroundx if true, the image wraps around in x direction
   * @param surroundy if true, the image wraps around in y direction
   */
  public float funcVal (final float[] data, final int xres, final int yres,
                        final double x, final double y, final boolean surroundx, final boolean surroundy) {
    if (data.length < anzpnt * anzpnt)
      throw new IllegalArgumentException ("array size (" + data.length
        + ") too small, must be at least as "
        + "large as polynom size (" + anzpnt + " * " + anzpnt + ")");

    // real offset and paste point in the data image
    int xpar, ypar;
    if (surroundx) {
      if (surroundy) {
        xpar = (int) Math.round (x) - anzpnt/2;
        ypar = (int) Math.round (y) - anzpnt/2;
        // Only a negative start is wrapped here, by adding the resolution once; overruns past the
        // right and bottom edges are wrapped by the modulo in polyfit2d.
        polyfit2d (data, xpar < 0 ? xpar + xres : xpar,
                   ypar < 0 ? ypar + yres : ypar, xres, yres);
      }
      else {
        xpar = (int) Math.round (x) - anzpnt/2;
        ypar = (int) Math.round (y) - anzpnt/2;
        if (ypar < 0) ypar = 0;
        if (ypar + anzpnt > yres) ypar = yres - anzpnt;
        polyfit2d (data, xpar < 0 ? xpar + xres : xpar, ypar, xres, yres);
      }
    }
    else {
      if (surroundy) {
        xpar = (int) Math.round (x) - anzpnt/2;
        if (xpar < 0) xpar = 0;
        if (xpar + anzpnt > xres) xpar = xres - anzpnt;
        ypar = (int) Math.round (y) - anzpnt/2;
        polyfit2d (data, xpar, ypar < 0 ? ypar + yres : ypar, xres, yres);
      }
      else {
        xpar = (int) Math.round (x) - anzpnt/2;
        if (xpar < 0) xpar = 0;
        if (xpar + anzpnt > xres) xpar = xres - anzpnt;
        ypar = (int) Math.round (y) - anzpnt/2;
        if (ypar < 0) ypar = 0;
        if (ypar + anzpnt > yres) ypar = yres - anzpnt;
        final int pos = ypar * xres + xpar;

        // polyfit actual pixel position
        polyfit2d (data, pos, xres);
      }
    }
    // The unwrapped xpar and ypar are used, so the point is taken relative to the window center
    // whether or not the window wrapped.
    return funcVal (x - xpar - anzpnt/2, y - ypar - anzpnt/2);
  } // funcVal


  /** calculates the function value for the specified
   * x and y points, using the functions parameter.<br>
   * @param x the point in the X axis, relative to the center of the pixel field
   * @param y the point in the Y axis, relative to the center of the pixel field
   */
  public float funcVal (final double x, final double y) {
    // calculate point
    float funcv = 0f;
    float xx = 1f;
    float yy = 1f;
    for (int iy = 0; iy < anzkoeff; iy++) {
      xx = 1f;
      for (int ix = 0; ix < anzkoeff; ix++) {
        // xx restarts at 1 for each y power while yy carries y^iy, so each term is a coefficient
        // times x^ix * y^iy.
        funcv += aa [ix + (iy * anzkoeff)] * xx * yy;
        xx *= x;
      }
      yy *= y;
    }
    return funcv;
  } // funcVal


  /** calculates the parameter of the polynom to the
   * values in the specified data field.
   * @param data float array of pixel data (fits one line)
   * @param off start offset in the data array
   * @param xres x resolution of the whole data array (row width)
   */
  public float[] polyfit2d (final float[] data, final int off, final int xres) {
    int ix, jx, px, py;
    // A fresh array per call, so the sums start from zero and an array returned by an earlier fit
    // is not overwritten.
    aa = new float[anzkoeff * anzkoeff];
    for (ix = 0; ix < anzkoeff; ix++) {
      for (jx = 0; jx < anzkoeff; jx++) {
        for (py = 0; py < anzpnt; py++) {
          for (px = 0; px < anzpnt; px++) {
            // faltungsmsk's first index is the y degree and its second the x degree, so this fills
            // the layout funcVal reads: x power + y power * anzkoeff.
            aa [jx + ix * anzkoeff]
              += data [off + px + py * xres] * faltungsmsk [ix][jx][py][px];
          }
        }
      }
    }
    // Before this line aa holds basis weights; after it, monomial coefficients relative to the
    // window's center pixel.
    aa = orthonat2d (anzpnt, anzkoeff, aa);

    return aa;
  } // polyfit2d


  /** calculates the parameter of the polynom to the
   * values in the specified surround image data field.
   * @param data float array of pixel data (fits one line)
   * @param xstart absolute x start pixelnumber in the data array
   * @param ystart absolute y start pixelnumber in the data array
   * @param xres x resolution of the whole data array (row width)
   * @param yres y resolution of the whole data array (number of rows)
   * @see #polyfit2d(float[], int, int)
   */
  public float[] polyfit2d (final float[] data, final int xstart, final int ystart,
    final int xres, final int yres) {
    int ix, jx, px, py;
    aa = new float [anzkoeff * anzkoeff];
    for (ix = 0; ix < anzkoeff; ix++) {
      for (jx = 0; jx < anzkoeff; jx++) {
        for (py = 0; py < anzpnt; py++) {
          for (px = 0; px < anzpnt; px++) {
            aa [jx + ix * anzkoeff]
              += data [(xstart + px) % xres
                      + ((ystart + py) % yres) * xres]
              * faltungsmsk [ix][jx][py][px];
          }
        }
      }
    }
    aa = orthonat2d (anzpnt, anzkoeff, aa);

    return aa;
  } // polyfit2d


  /** transform Legendre polynom function-field to the normal
   * polynom representation.<br>
   * @param anzpnt number of data points
   * @param anzkoeff number of coefficients of the function
   * @param aa the array of the coefficients to transform
   * @return the array with the transformed values
   */
  public static float[] orthonat2d (final int anzpnt, final int anzkoeff, final float[] aa) {
    float[] aalgendre = new float[aa.length];
    int ixm, iym, ix, iy;

    for (ixm = 0; ixm < anzkoeff; ixm++) {
      for (iym = 0; iym < anzkoeff; iym++) {
        for (ix = 0; ix < anzkoeff; ix++) {
          for (iy = 0; iy < anzkoeff; iy++) {
            aalgendre [iym + ixm * anzkoeff]
              += aa [iy + ix * anzkoeff] * CC [anzpnt-1][iy][iym] * CC [anzpnt-1][ix][ixm];
          }
        } // ix
      } // iym
    } // ixm

    return aalgendre;
  } // orthonat2d


  /** create the faltungsmask to the specified point number and degree.<br>
   * @see #polyfit2d(float[], int, int)
   */
  public static float[][][][] faltungsmsk2d (final int anzpnt, final int anzkoeff,
    final boolean maxgrad) {

    float[][][][] f = new float[anzkoeff][anzkoeff][anzpnt][anzpnt];
    int ix, iy, kx, ky;
    float faltungsfaktor;

    for (iy = 0; iy < anzkoeff; iy++) {
      for (ix = 0; ix < anzkoeff; ix++) {
        // with maxgrad, calculate only the terms with ix + iy < anzkoeff
        if ((!maxgrad) || (ix + iy < anzkoeff)) {
          faltungsfaktor = 0f;
          for (ky = 0; ky < anzpnt; ky++) {
            for (kx = 0; kx < anzpnt; kx++) {
              // The basis is sampled at integer offsets from the center, -anzpnt/2 to anzpnt/2 in
              // each direction.
              f[iy][ix][ky][kx] = fx2d (anzpnt, anzkoeff, ix, iy, kx - anzpnt/2, ky - anzpnt/2);
              faltungsfaktor += Math.pow (f[iy][ix][ky][kx], 2);
            }
          }
          for (ky = 0; ky < anzpnt; ky++) {
            for (kx = 0; kx < anzpnt; kx++) {
              // Dividing by the sum of squares rather than its square root makes the dot product
              // of data and mask the least-squares weight of the unscaled basis fx2d, which is the
              // form orthonat2d expects when it expands the basis into monomials.
              f[iy][ix][ky][kx] /= faltungsfaktor;
            }
          }
        }
      } // ix
    } // iy

    return f;
  } // faltungsmsk2d


  /** the faltungsmask function of the form y = x ^ degree.<br>
   * Specially for the faltungsmask calculation.<br>
   * @param anzpnt # of function points
   * @param anzkoeff # of degrees of the function
   * @param degx the degree of the x term
   * @param degy the degree of the y term
   * @param x the x value
   * @param y the y value
   */
  public static float fx2d (final int anzpnt, final int anzkoeff,
    final int degx, final int degy, final float x, final float y) {
    float varx = 0f;
    float varxx = 1f;
    for (int i = 0; i < anzkoeff; i++) {
      varx += CC [anzpnt-1][degx][i] * varxx;
      varxx *= x;
    }
    float vary = 0f;
    float varyy = 1f;
    for (int i = 0; i < anzkoeff; i++) {
      vary += CC [anzpnt-1][degy][i] * varyy;
      varyy *= y;
    }
    // The 2D basis is separable: the degree-degx polynomial in x times the degree-degy polynomial
    // in y.
    return varx * vary;
  } // fx2d


  /**
  * @return a deep copy of this object as xPolyfit2D.
  */
  public Object clone () {
    xPolyfit2D away = new xPolyfit2D (anzpnt, anzkoeff, maxgrad);
    // Copies the float coefficients into the double array of xPolyfit2D; aa must already be set by
    // a fit.
    away.aa = new double [aa.length];
    for (int i = 0; i < aa.length; i++)
      away.aa [i] = aa [i];
    return away;
  } // clone


  /**
  * @return the x first derivative polynom of this function,
  * which fits the data on the same point fields.
  */
  public xPolyfit2D derivX () {
    xPolyfit2D away = new xPolyfit2D (anzpnt, anzkoeff, maxgrad);
    away.aa = new double [anzkoeff * anzkoeff];
    for (int y = 0; y < anzkoeff; y++) {
      for (int x = 1; x < anzkoeff; x++) { // parameter for x no. 0 vanish
          // The derivative of x^k y^j is k x^(k-1) y^j, moving each coefficient one x slot down;
          // e.g. 3 at x^2 becomes 6 at x^1. The highest x slot stays zero.
          away.aa [x-1 + y * away.anzkoeff] = x * aa [x + y * anzkoeff];
      } // x
    } // y

    return away;
  } // derivX


  /**
  * @return the y first derivative polynom of this function,
  * which fits the data on the same point fields.
  */
  public xPolyfit2D derivY () {
    xPolyfit2D away = new xPolyfit2D (anzpnt, anzkoeff, maxgrad);
    away.aa = new double [anzkoeff * anzkoeff];
    for (int y = 1; y < anzkoeff; y++) { // parameter for y no. 0 vanish
      for (int x = 0; x < anzkoeff; x++) {
          // Same shift along y; the highest y slot stays zero.
          away.aa [x + (y-1) * away.anzkoeff] = y * aa [x + y * anzkoeff];
      } // x
    } // y

    return away;
  } // derivY


} // class xPolyfit2Df
