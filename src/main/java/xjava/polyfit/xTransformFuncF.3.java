package xjava.polyfit;

import java.awt.Color;
import xjava.matrix.xMatrix;

/**  class containing implementations of some function transformation
 *   algorithms.
 */
public class xTransformFuncF {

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
      // The mean of all six faces of the box. Each face is summed in full, so edge and corner
      // voxels are counted more than once, and the divisor below is exactly the number of samples
      // added. For example, a 2×2×2 box adds 6 faces × 4 = 24 samples and divides by 24.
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
      // The divisor is 2·xy + 2·xz + 2·yz, the count of face samples summed above. For example,
      // 4×3×2 gives 24 + 16 + 12 = 52.
      fillvalue[0] = fillvalue[0] / (2 * xsize * ysize + 2 * xsize * zsize + 2 * ysize * zsize);
    }

    // rotate data:
    float result[] = new float[xsize * ysize * zsize];
    // This branch is always taken when the caller passed null, because a one-element fill array
    // was just built above; only an empty, non-null array reaches the branch without a fill value.
    if (fillvalue != null && fillvalue.length > 0) { // use fill values
      // x_old = x_new * cos gamma * cos beta + y_new * (-sin gamma * cos alpha + cos gamma * sin beta * sin alpha) + z_new * (sin gamma * sin alpha + cos gamma * sin beta cos alpha) + xshift
      // y_old = x_new * sin gamma * cos beta + y_new * (cos gamma * cos alpha + sin gamma * sin beta * sin alpha) + z_new * (-cos gamma * sin alpha + sin gamma * sin beta cos alpha) + yshift
      // z_old = - x_new * sin beta + y_new * cos beta * sin alpha + z_new * cos beta * cos alpha + zshift
      for (int z = 0, index = 0; z < zsize; z++)
         for (int y = 0; y < ysize; y++)
           for (int x = 0; x < xsize; x++, index++) {
             // This is inverse mapping: for every output voxel the source position is computed and
             // sampled, so each output element is written exactly once and no gaps appear. The
             // centre is rounded to whole voxels for the offset, but the unrounded shift is added
             // back below, so a fractional shift moves the whole image by its fractional part.
             int xcur = x - (int)Math.round(xshift);
             int ycur = y - (int)Math.round(yshift);
             int zcur = z - (int)Math.round(zshift);
             // The coefficients are the rows of Rz(gamma)·Ry(beta)·Rx(alpha) applied to the offset
             // from the centre. All three formulas must keep the same matrix, and the no-fill
             // branch below repeats them, so a change here has to be made there too.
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
             // Only source points inside [0, size) on every axis are interpolated, and everything
             // else gets the fill value. Points just below size still reach df, so df is expected
             // to handle positions between the last sample and the edge.
             if (0 <= xold && xold < xsize &&
                 0 <= yold && yold < ysize &&
                 0 <= zold && zold < zsize) {
               // The data is indexed x + y*xsize + z*xsize*ysize, so df needs only xsize and
               // ysize, not zsize.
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
             int xcur = x - (int)Math.round(xshift);
             int ycur = y - (int)Math.round(yshift);
             int zcur = z - (int)Math.round(zshift);
             // Without a fill value, every output voxel is produced by df, including source points
             // outside the box, so df alone decides what lies beyond the data.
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
    // The int data is widened to float so that the float overload does the work, and the result is
    // rounded back at the end.
    float datafloat[] = new float[xsize * ysize];
    for (int i = 0; i < xsize * ysize; i++) datafloat[i] = data[i];
    float result[];
    // The border mean is computed here in float rather than left to the float overload, which
    // would compute the same value from datafloat.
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
      result = scale(xsize, ysize, datafloat, xscale, yscale, xshift, yshift, fillvaluefloat, df);
    }
    else result = scale(xsize, ysize, datafloat, xscale, yscale, xshift, yshift, new float[]{fillvalue[0]}, df);
    int resultint[] = new int[xsize * ysize];
    // Math.round rounds half up, so 2.5 becomes 3 and −2.5 becomes −2. Values are not clamped to
    // any range.
    for (int i = 0; i < xsize * ysize; i++) resultint[i] = (int)Math.round(result[i]);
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
    // Each pixel is split into 0..255 channels with java.awt.Color. Color(int) ignores the alpha
    // byte, so alpha is dropped, and the result is rebuilt opaque below.
    float datafloat[][] = new float[3][xsize * ysize];
    for (int i = 0; i < xsize * ysize; i++) {
    	datafloat[0][i] = new Color(data[i]).getRed();
    	datafloat[1][i] = new Color(data[i]).getGreen();
    	datafloat[2][i] = new Color(data[i]).getBlue();
    } 
    // Each channel gets its own border mean, rounded to a whole value before being used as that
    // channel's fill.
    int sum_RGB[] = new int[3];
    if (fillvalue == null) {
    	int red = 0, green = 0, blue = 0;
        for (int x = 0; x < xsize; x++) {
            // Each pass adds the top and bottom row pixel at column x, and the next loop adds the
            // left and right column pixels. This totals 2·(xsize + ysize) samples, the divisor
            // used below, with corners counted twice.
            red = red + (new Color(data[x]).getRed() + new Color(data[x + (ysize - 1) * xsize]).getRed());
            green = green + (new Color(data[x]).getGreen() + new Color(data[x + (ysize - 1) * xsize]).getGreen());
            blue = blue + (new Color(data[x]).getBlue() + new Color(data[x + (ysize - 1) * xsize]).getBlue());
        }
          for (int y = 0; y < ysize; y++) {
          	red = red + (new Color(data[y * xsize]).getRed() + new Color(data[xsize - 1 + y * xsize]).getRed());
            green = green + (new Color(data[y * xsize]).getGreen() + new Color(data[xsize - 1 + y * xsize]).getGreen());
            blue = blue + (new Color(data[y * xsize]).getBlue() + new Color(data[xsize - 1 + y * xsize]).getBlue());
          }
          // The divisor 2.0 forces floating-point division before rounding. For example, a total
          // of 1530 over 2·(3 + 3) = 12 samples gives 127.5, which rounds to 128.
          red = (int)Math.round(red / (2.0*(xsize+ysize)));
          green = (int)Math.round(green / (2.0*(xsize+ysize)));
          blue = (int)Math.round(blue / (2.0*(xsize+ysize)));
        sum_RGB[0] = red;
        sum_RGB[1] = green;
        sum_RGB[2] = blue;
    }
    // Each channel is scaled independently with its own fill value, and the scaled channel
    // replaces the input channel in datafloat.
    for (int i=0; i<3; i++) {
    	float fillvaluefloat[] = null;
    	if (fillvalue == null) {
    	  if(i==0) fillvaluefloat	= new float[]{sum_RGB[0]};
    	  else if(i==1) fillvaluefloat	= new float[]{sum_RGB[1]};
    	  else if(i==2) fillvaluefloat	= new float[]{sum_RGB[2]};
    	  datafloat[i] = scale(xsize, ysize, datafloat[i], xscale, yscale, xshift, yshift, fillvaluefloat, df);
    	}	
    	else {
    	  // A given fill colour is split into its channels in the same way as the pixels.
    	  if(i==0) fillvaluefloat	= new float[]{new Color(fillvalue[0]).getRed()};
    	  else if(i==1) fillvaluefloat	= new float[]{new Color(fillvalue[0]).getGreen()};
    	  else if(i==2) fillvaluefloat	= new float[]{new Color(fillvalue[0]).getBlue()};
    	  datafloat[i] = scale(xsize, ysize, datafloat[i], xscale, yscale, xshift, yshift, fillvaluefloat, df);
      }	  
    }    
    int resultint[] = new int[xsize * ysize];
    for (int i = 0; i < xsize * ysize; i++){
    	// Interpolation can overshoot past 0 or 255. Color(r, g, b) throws for components outside
    	// 0..255, so the rounded values are clamped first.
    	int I0 = Math.round(datafloat[0][i]);
    	int I1 = Math.round(datafloat[1][i]);
		int I2 = Math.round(datafloat[2][i]);
		int r = I0 > 0 ? I0 : 0;
		r = r < 255 ? r : 255;
		int g = I1 > 0 ? I1 : 0;
	    g = g < 255 ? g : 255;
	    int b = I2 > 0 ? I2 : 0;
	    b = b < 255 ? b : 255;
    	// getRGB returns the packed colour with an alpha of 255.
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
      // The mean of the four border rows and columns. The four corner samples are each counted
      // twice, and the divisor 2·xsize + 2·ysize matches the number of samples added. For example,
      // 3×2 adds 3 + 3 + 2 + 2 = 10 samples.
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
    // This is always true after the null case above, unless the caller passed an empty array.
    if (fillvalue != null && fillvalue.length > 0) {
      for (int y = 0; y < ysize; y++)
        for (int x = 0; x < xsize; x++) {
          int xcur = x - (int)Math.round(xshift);
          int ycur = y - (int)Math.round(yshift);
          // Dividing by the scale makes factors above 1 enlarge the image. For example, with
          // xscale = 2, xshift = 2.4 and x = 6: xcur = 6 − 2 = 4, and xold = 4/2 + 2.4 = 4.4. With
          // xscale = 1 the same x maps to 4 + 2.4 = 6.4, so a fractional shift still moves the
          // image.
          double xold = xcur / xscale + xshift;
          double yold = ycur / yscale + yshift;
          // Outside [0, size) on either axis the fill value is used instead of calling df.
          if (0 <= xold && xold < xsize &&
              0 <= yold && yold < ysize)
            result[x + y * xsize] = df.funcVal(data, xsize, xold, yold);
          else
            result[x + y * xsize] = fillvalue[0];
        }
    }
    else {
      for (int y = 0; y < ysize; y++)
        for (int x = 0; x < xsize; x++) {
          // Same source position as in the fill branch, but df is always called, even for points
          // outside the matrix.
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
    // A fill array must match the element type of the data, or be null. Otherwise no branch
    // matches and the IllegalArgumentException below is thrown.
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
      // double data is narrowed to float and handled by the float overload, so the result is a
      // float[] rather than a double[].
      float datafloat[] = new float[((double[])data).length];
      for (int i = 0; i < ((double[])data).length; i++)
         datafloat[i] = (float)(((double[])data)[i]);
      float fillvaluefloat[] = null;
      // The whole fill array is converted, not just its first element, so an empty double array
      // stays empty and means that no fill value is used.
      if (fillvalue != null) {
        fillvaluefloat = new float[((double[])fillvalue).length];
        for (int i = 0; i < ((double[])fillvalue).length; i++)
           fillvaluefloat[i] = (float)(((double[])fillvalue)[i]);
      }
      return scale(
        xsize, ysize, datafloat, xscale, yscale, xshift, yshift, fillvaluefloat, df
      );
    }
    // Only int[], float[] and double[] data are accepted.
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
      // This is the same six-face border mean as in rotate, with the divisor equal to the number
      // of face samples added.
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
    if (fillvalue != null && fillvalue.length > 0) { // use fill values
      for (int z = 0, index = 0; z < zsize; z++)
         for (int y = 0; y < ysize; y++)
           for (int x = 0; x < xsize; x++, index++) {
             int xcur = x - (int)Math.round(xshift);
             int ycur = y - (int)Math.round(yshift);
             int zcur = z - (int)Math.round(zshift);
             // The same mapping as in the 2D float scale, applied on three axes, with each axis
             // divided by its own factor.
             double xold = xcur / xscale + xshift;
             double yold = ycur / yscale + yshift;
             double zold = zcur / zscale + zshift;
             // Source points outside [0, size) on any axis take the fill value.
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
      // Without a fill value, df is called for every voxel, including points outside the box.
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
	  // The int data goes through the float matmul overload and is rounded back, as in scale.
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
	      // This is the border mean over 2·xsize + 2·ysize samples, with corners counted twice.
	      fillvaluefloat[0] = fillvaluefloat[0] / (2 * xsize + 2 * ysize);
	      result = matmul(xsize, ysize, datafloat, matrix,  xshift,  yshift, fillvaluefloat, df);
	  }
	  else result = matmul(xsize, ysize, datafloat, matrix,  xshift,  yshift, new float[]{fillvalue[0]}, df);
	  
	  int resultint[] = new int[xsize * ysize];
	  // Results are rounded but not clamped.
	  for (int i = 0; i < xsize * ysize; i++) resultint[i] = (int)Math.round(result[i]);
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
	  // Each pixel is split into channels with Color, which drops alpha, and every channel is
	  // transformed separately.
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
	        // The channel border means are rounded to whole values before being used as fill.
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
	  	  // Each transformed channel replaces its input channel in datafloat.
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
	  	// The channels are clamped to 0..255 before rebuilding, because Color(r, g, b) rejects
	  	// values outside that range. The result is opaque.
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
}
