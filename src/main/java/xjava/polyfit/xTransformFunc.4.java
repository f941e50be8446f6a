package xjava.polyfit;

import xjava.matrix.xMatrix;

/**
<p> Some associate functions used for vector or image transformations, such as matrix transformations, resampling etc.
*/

public class xTransformFunc {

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
        res[i] = (double[])matmul(w, h, res[i], matrix, px, py, zcd, polyfit);
      } else {
        if (i == 0) zcd = new double[]{new java.awt.Color(zc[0]).getRed()};
        else if (i == 1) zcd = new double[]{new java.awt.Color(zc[0]).getGreen()};
        else if (i == 2) zcd = new double[]{new java.awt.Color(zc[0]).getBlue()};
        res[i] = (double[])matmul(w, h, res[i], matrix, px, py, zcd, polyfit);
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
              res[ind] = (double)polyfit.funcVal(data, w, x1, y1);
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
              res[ind] = (double)polyfit.funcVal(data, w, x1, y1);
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
            res[ind] = (double)polyfit.funcVal(data, w, x1, y1);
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
            res[ind] = (double)polyfit.funcVal(data, w, x1, y1);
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
      return matmul(w, h, (double[])ddata, matrix, px, py, (double[])dzc, polyfit);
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
              // Only x1 and y1 are range-tested here. z1 is passed to polyfit whatever its value.
              if (0. <= x1 && x1 < (double)w && 0. <= y1 && y1 < (double)h)
                res[ind] = (double)polyfit.funcVal(data, w, h, x1, y1, z1);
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
              if (0. <= x1 && x1 < (double)w && 0. <= y1 && y1 < (double)h)
                res[ind] = (double)polyfit.funcVal(data, w, h, x1, y1, z1);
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
              res[ind] = (double)polyfit.funcVal(data, w, h, x1, y1, z1);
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
              res[ind] = (double)polyfit.funcVal(data, w, h, x1, y1, z1);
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
      res[j] = (double)polyfit.funcVal(data, (double)j*(double)size/(double)h);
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
        res[i+j*w2] = (double)polyfit.funcVal(data, w, (double)i*(double)w/(double)w2, (double)j*(double)h/(double)h2);
      }
    }
    return res;
  }

}
