package xjava.matrix;

import java.awt.Color;

/**
 * Removes a smooth background from images or volumes by a least squares polynomial fit
 * (xPolyFitF) over all pixels or over the pixels of a mask. Each method returns
 * {corrected image, fitted background}; the corrected image keeps the mean level of the
 * fitted pixels.
 */
public class xRemoveBackground {

  /**
   * Remove the background by a polynomial fit over the whole image.
   * 
   * @param width The width of the source image.
   * @param height The height of the source image.
   * @param image the source image
   * @param degree polynomial degree
   *
   * @return the background corrected image and the polynomial fit image
   */
  public static float[][] background(int width,
                                     int height,
                                     float[] image,
                                     int degree) {

    int sx = width;
    int sy = height;

    // The fit uses pixel indices 0..width-1 and 0..height-1 as coordinates.
    float[] x = new float[sx];
    float[] y = new float[sy];
    for (int i = 0; i < sx; i++) {
      x[i] = i;
    }
    for (int i = 0; i < sy; i++) {
      y[i] = i;
    }
    // pimage is indexed like image, one fitted value per pixel.
    float[] pimage = xPolyFitF.poly(x, y, degree, xPolyFitF.polyfit(x, y, image, degree));
    float mean = 0;
    float[] fima = new float[image.length];
    for (int i = 0; i < image.length; i++) {
      mean += image[i];
    }
    // The mean over the whole image is added back, so the corrected image keeps the original
    // average level.
    mean /= image.length;
    for (int i = 0; i < image.length; i++) {
      // Example: pixel 10, mean 8, fit 7 gives 11.
      fima[i] = image[i] + mean - pimage[i];
    }

    /***********************************************************************/
    /*          exit method */
    /***********************************************************************/

    return new float[][] {fima, pimage};
  } 
    
  /**
   * 
   * @param width
   * @param height
   * @param image
   * @param mask
   * @param degree
   * @return
   */
 public static float[][] background(int width,
                                      int height,
                                      float[] image,
                                      boolean[] mask,
                                      int degree) {
    
    if (mask == null) {
      
      // A null mask fits over every pixel.
      return background(width,
                        height,
                        image,
                        degree);
      
    } else {

      int sx = width;
      int sy = height;
      
      float[] x = new float[sx];
      float[] y = new float[sy];
      for (int i = 0; i < sx; i++) {
        x[i] = i;
      }
      for (int i = 0; i < sy; i++) {
        y[i] = i;
      }

      // Only masked pixels enter the fit, but the background is evaluated and subtracted at every
      // pixel.
      float[] pimage = xPolyFitF.poly(x, y, degree, xPolyFitF.polyfit(x, y, image, mask, degree));
      float[] fima = new float[image.length];
      int n = 0;
      float mean = 0;
      // The mean is taken over the masked pixels only, so the corrected image keeps their level.
      for (int i = 0; i < image.length; i++) {
        if (mask[i]) {
          mean += image[i];
          n++;
        }
      }
      // An empty mask gives n = 0 and a NaN mean.
      mean /= n;
      for (int i = 0; i < image.length; i++) {
        fima[i] = image[i] + mean - pimage[i];
      }

      return new float[][] {fima, pimage};
    
    }

  }
 
  /**
   * 
   * @param width
   * @param height
   * @param depth
   * @param image
   * @param degree
   * @return
   */
  public static float[][] background(int width,
                                      int height,
                                      int depth,
                                      float[] image,
                                      int degree) {
    
    int sx = width;
    int sy = height;
    int sz = depth;

    float[] x = new float[sx];
    float[] y = new float[sy];
    float[] z = new float[sz];
    for (int i = 0; i < sx; i++) {
      x[i] = i;
    }
    for (int j = 0; j < sy; j++) {
      y[j] = j;
    }
    for (int k = 0; k < sz; k++) {
      z[k] = k;
    }
    
    // The 3D fit uses x, y and z indices as coordinates.
    float[] pimage = xPolyFitF.poly(x, y, z, degree, xPolyFitF.polyfit(x, y, z, image, degree));
    float mean = 0;
    float[] fima = new float[image.length];
    for (int i = 0; i < image.length; i++) {
      mean += image[i];
    }
    mean /= image.length;
    for (int i = 0; i < image.length; i++) {
      fima[i] = image[i] + mean - pimage[i];
    }
    
    return new float[][] {fima, pimage};

  }
  
  /**
   * 
   * @param width
   * @param height
   * @param depth
   * @param image
   * @param mask
   * @param degree
   * @return
   */
  public static float[][] background(int width,
                                     int height,
                                     int depth,
                                     float[] image,
                                     boolean[] mask,
                                     int degree) {
    
    if (mask == null) {
      
      // A null mask fits over every voxel.
      return background(width,
                        height,
                        depth,
                        image,
                        degree);
      
    } else {
      
      int sx = width;
      int sy = height;
      int sz = depth;

      float[] x = new float[sx];
      float[] y = new float[sy];
      float[] z = new float[sz];
      for (int i = 0; i < sx; i++) {
        x[i] = i;
      }
      for (int j = 0; j < sy; j++) {
        y[j] = j;
      }
      for (int k = 0; k < sz; k++) {
        z[k] = k;
      }
      
      // Only masked voxels enter the fit; the background is removed from all voxels.
      float[] pimage = xPolyFitF.poly(x, y, z, degree, xPolyFitF.polyfit(x, y, z, image, mask, degree));
      float[] fima = new float[image.length];
      int n = 0;
      float mean = 0;
      for (int i = 0; i < image.length; i++) {
        if (mask[i]) {
          mean += image[i];
          n++;
        }
      }
      // An empty mask gives n = 0 and a NaN mean.
      mean /= n;
      for (int i = 0; i < image.length; i++) {
        fima[i] = image[i] + mean - pimage[i];
      }

      return new float[][] {fima, pimage};
      
    }
    
  }

  /**
   * Integer image version of {@link #background(int, int, float[], int)}; both results are
   * rounded to int.
   */
  public static int[][] background(int width, int height, int[] image, int degree) {
    float[] fimage = new float[image.length];
    // The pixels are fitted as floats and rounded back afterwards.
    for (int i = 0; i < image.length; i++) fimage[i] = image[i];
    float[][] f = background(width, height, fimage, degree);
    int[][] res = new int[2][image.length];
    for (int i = 0; i < image.length; i++) {
      // Math.round rounds halves up: 3.5 gives 4 and -2.5 gives -2. The background row is rounded
      // too.
      res[0][i] = Math.round(f[0][i]);
      res[1][i] = Math.round(f[1][i]);
    }
    return res;
  }

  /**
   * Packed RGB version of {@link #background(int, int, float[], boolean[], int)}: red, green and
   * blue are fitted separately; the results are clamped to 0...255 and packed again.
   */
  public static int[][] backgroundRGB(int width, int height, int[] image, boolean[] mask, int degree) {
    // Depth 1 with the 2D fit; in this case depth is not used.
    return backgroundRGB(width, height, 1, image, mask, degree, false);
  }

  /**
   * Packed RGB version of {@link #background(int, int, int, float[], boolean[], int)} (3D fit).
   */
  public static int[][] backgroundRGB(int width, int height, int depth, int[] image, boolean[] mask, int degree) {
    return backgroundRGB(width, height, depth, image, mask, degree, true);
  }

  private static int[][] backgroundRGB(int width, int height, int depth, int[] image, boolean[] mask, int degree, boolean fit3D) {
    float[][] chan = new float[3][image.length];
    for (int i = 0; i < image.length; i++) {
      // new Color(int) reads only the low 24 bits, so any alpha in the input is dropped.
      Color c = new Color(image[i]);
      chan[0][i] = c.getRed();
      chan[1][i] = c.getGreen();
      chan[2][i] = c.getBlue();
    }
    float[][][] f = new float[3][][];
    // All three channels share the mask, but each gets its own fit and its own mean.
    for (int c = 0; c < 3; c++)
      f[c] = fit3D ? background(width, height, depth, chan[c], mask, degree)
                   : background(width, height, chan[c], mask, degree);
    int[][] res = new int[2][image.length];
    // Row 0 holds the corrected image and row 1 the background, both packed as RGB.
    for (int k = 0; k < 2; k++)
      for (int i = 0; i < image.length; i++)
        res[k][i] = new Color(clamp(f[0][k][i]), clamp(f[1][k][i]), clamp(f[2][k][i])).getRGB();
    return res;
  }

  private static int clamp(float v) {
    // Example: 255.6 rounds to 256 and becomes 255; -0.4 becomes 0.
    return Math.min(255, Math.max(0, Math.round(v)));
  }
}
