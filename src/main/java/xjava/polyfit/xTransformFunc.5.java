package xjava.polyfit;

import java.awt.Color;
import xjava.math.xMath;

// ------------------------------------------------------------------------
//                          x T r a n s f o r m F u n c
// ------------------------------------------------------------------------

public class xTransformFunc {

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

      return resample(w, h, (double []) vec, wn, hn, itp);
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
          erg[i] = (double) fill[0];
    else
      for (int i = 0; i < xneu.length; i++)
        erg[i] = (double) itp.funcVal(yalt, xneu[i]);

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
    // int data needs an int[] or null fill, and double data needs a double[] or null fill; any
    // other combination throws.
    if (data instanceof int[] && (fill==null || (fill != null && 
                                                 fill instanceof int[])))
      return cart2pol(w, h, wn, hn, cx, cy, (int[]) data, (int[]) fill, it);
    else if (data instanceof double[] && (fill==null || (fill != null  && 
                                                         fill instanceof double[])))
      return cart2pol(w, h, wn, hn, cx, cy, (double[]) data, (double[]) fill,
                      it);
    else if (data instanceof double[] && (fill==null || (fill != null && 
                                                         fill instanceof double[]))) {
      double vec[] = new double[((double[]) data).length];
      for (int i = 0; i < ((double[]) data).length; i++)
        vec[i] = ((double[]) data)[i];

      double vecf[]=null;
      if (fill != null) {
        vecf = new double[((double[])fill).length];
        for (int i = 0; i < ((double[]) fill).length; i++)
          vecf[i] = ((double[]) fill)[i];
      }
      return cart2pol(w, h, wn, hn, cx, cy, (double[]) vec, (double[]) vecf,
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
}
