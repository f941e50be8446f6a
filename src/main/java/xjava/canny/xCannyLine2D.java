/*
 * Finds line-like structure in a 2D float image from discrete second differences along four
 * directions: x, y and the two diagonals. For each pixel it keeps the extreme response and the
 * angle of its direction. main reads an image and its options, calls diff2nd2D, can replace kept
 * pixels by the original intensities, then writes and displays the result. diff2nd2D can
 * Gauss-smooth the image, then passes it to one of the diff2DLine* routines, which build four
 * second-difference maps through the four-array diff2nd2D overload and pick a direction with
 * maxValue or minValue. Afterwards it thins the result with the 3x3 nms and can connect regions by
 * double thresholding. Images are flat arrays indexed x + mx*y, and the only shared state is the
 * static print stream ps.
 */
package xjava.canny;

import java.io.PrintStream;
import java.util.Arrays;

import xjava.display.xDisplay;
import xjava.file.xImageVolIO;
import xjava.gauss.xGauss;
import xjava.region.xnRegGrow2D;
import xjava.utilities.xArgs;

/**
  This program provides a 2D Canny calculation of the second derivatives on a 2D image
  based on a Canny algorithm.

  This program provides second derivatives in x-, y-, x/y- and y/x-direction of the 2D
  image using standard difference calculation. Furthermore, non-maxima suppression (nms)
  in the four line directions is directly integrated.
 */

public class xCannyLine2D
{
    static final boolean DEBUG = false;
    /**
     * Direction codes: they index the angles tables and are what maxValue and minValue write into
     * index[0]. X, Y and XY also pick the 1/dx², 1/dy² and 1/(dx²+dy²) factors in the
     * second-difference routine.
     */
    private static final int X = 0, Y = 1, XY = 2, YX = 3;
    /**
     * Angles in radians, stored in direction arrays as the direction code. The NMS routines
     * compare against them with a 1e-7 tolerance, and the fill value -1 matches none of them.
     */
    private static final float Angle_X=0.0f, Angle_Y=(float)(Math.PI/2), Angle_XY=(float)(Math.PI/4), Angle_YX=(float)(3*Math.PI/4);

    //=================================================================================

    public static PrintStream ps = System.out;

    //=================================================================================

    public static
    void main (String argv[])
    {
        // Defaults. Pixel sizes, sigmas and thresholds can be overridden by the options below, and
        // each boolean flag flips its default when given.
        String inPath = null;
        String outPath = null;
        float[] pixelSize = {1, 1};
        double[] sigma = {1.0d, 1.0d};
        double[] threshold = {0.01d, 0.1d};
        int minSize = 16;
        boolean doAttach = true;
        boolean doNeg = true;
        boolean doNms = true;
        boolean doDisp = false;
        boolean doLog = false;

        if (argv.length == 0) {
            argv = new String []{"-u"};
        }

        // The reads below take the returned entries in the same order as the put calls, with null
        // meaning the option was absent.
        Object[] args = xArgs.getArgs (
            argv, xCannyLine2D.class.getName (),
            "This program provides 2D Canny calculation of the second derivatives on a 2D image.",
            new xArgs ()

            .put ("-i  <inputPath>", 's',
                "Input image.  (Default: '" + inPath + "')")

            .put ("-o  <outPath>", 's',
                "Path for output image.  (Default: '" + outPath + "')")

            .put ("-h  <dx [dy]>", 'd',
                "Specify pixel size in x, y.  (Default: '" +
                pixelSize[0] + ", "+ pixelSize[1] + "')", 0)

            .put ("-g  <sigmax [sigmay]>", 'd',
                "Perform Gauss filtering of initial image, specification of sigma in x, y.  (Default: '" +
                sigma[0] + ", " + sigma[1] + "')", 0)

            .put ("-l  <lowThres highThres>", 'd',
                "Perform double thresholding, specification if lower and higher relative threshold for connecting regions.  (Default: '" +
                threshold[0] + ", "+ threshold[1] + "')", 2)

            .put ("-m  <minsiz>", 'i',
                "Minimal size of returned regions (smaller regions are deleted).  (Default: '" +
                minSize + "')")

            .put ("-a", 'b',
                "Attach original image values to output image (instead of values from derivatives)?  (Default: '" +
                doAttach + "')")

            .put ("-n", 'b',
                "Keep maximal direction if it is negative (instead of positive)?  (Default: '" +
                doNeg + "')")

            .put ("-s", 'b',
                "Perform non-maxima suppression?  (Default: '" +
                doNms + "')")

            .put ("-d", 'b',
                "Display images?  (Default: '" +
                doDisp + "')")

            .put ("-v", 'b',
                "Verbose?  (Default: '" +
                doLog + "')")
            );

        int argIndex = 0;
        if (args[argIndex++] != null) {
            inPath = (String)args[argIndex-1];
        }
        if (inPath != null) {
            // Backslashes become slashes so that the later lastIndexOf('/') and '//' collapsing
            // only see one separator kind.
            inPath = inPath.replace ('\\', '/');
        }

        if (args[argIndex++] != null) {
            outPath = (String)args[argIndex-1];
        }
        if (outPath != null) {
            outPath = outPath.replace ('\\', '/');
        }

        // One value sets both pixel sizes and a second one overrides y. Sizes below 1 are raised
        // to 1, e.g. -h 0.5 2 gives {1, 2}.
        if (args[argIndex++] != null) {
            double[] values = (double[])args[argIndex-1];
            if (values.length > 0)
                pixelSize[0] = pixelSize[1] = (float)values[0];
            if (values.length > 1)
                pixelSize[1] = (float)values[1];
            if (pixelSize[0] < 1) pixelSize[0] = 1;
            if (pixelSize[1] < 1) pixelSize[1] = 1;
        }

        // Same one-or-two value rule as for pixel size. If either sigma ends up below 1, sigma
        // becomes null and diff2nd2D skips Gauss filtering, e.g. -g 2 0.5 turns filtering off.
        if (args[argIndex++] != null) {
            double[] values = (double[])args[argIndex-1];
            if (values.length > 0)
                sigma[0] = sigma[1] = (float)values[0];
            if (values.length > 1)
                sigma[1] = (float)values[1];
            if (sigma[0] < 1 || sigma[1] < 1)
                sigma = null;
        }

        // A threshold above 1 in either place sets threshold to null, which makes diff2nd2D skip
        // region connection.
        if (args[argIndex++] != null) {
            double[] values = (double[])args[argIndex-1];
            if (threshold.length > 0)
                threshold[0] = (float)values[0];
            if (threshold.length > 1)
                threshold[1] = (float)values[1];
            if (threshold[0] > 1 || threshold[1] > 1)
                threshold = null;
        }

        // minSize only matters when region connection runs.
        if (args[argIndex++] != null) {
            minSize = ((Integer)args[argIndex-1]).intValue();
        }

        // Boolean options carry no value, so their presence flips the default: -a turns doAttach
        // off, -n makes doNeg false so positive maxima are kept, and -s turns NMS off.
        if (args[argIndex++] != null) {
            doAttach = !doAttach;
        }

        if (args[argIndex++] != null) {
            doNeg = !doNeg;
        }

        if (args[argIndex++] != null) {
            doNms = !doNms;
        }

        if (args[argIndex++] != null) {
            doDisp = !doDisp;
        }

        if (args[argIndex++] != null) {
            doLog = !doLog;
        }

        // Echo the effective settings after all overrides; null means that step is skipped.
        if (doLog) {
            ps.println ("inImage: " + inPath);
            ps.println ("outPath: " + outPath);
            ps.println ("dxy: " + pixelSize[0] + ", " + pixelSize[1]);
            ps.println ("sigmaxy: " + (sigma == null ? "null" : sigma[0] + ", " + sigma[1]));
            ps.println ("low, high Thres: " + (threshold == null ? "null" : threshold[0] + ", " + threshold[1]));
            ps.println ("minsiz: " + minSize);
            ps.println ("doAttach: " + doAttach);
            ps.println ("doNeg: " + doNeg);
            ps.println ("doNms: " + doNms);
            ps.println ("doDisp: " + doDisp);
            ps.println ("doLog: " + doLog);
        }

        if (doLog) {
            ps.println ("read original image " + inPath);
        }
        // readImaF gives the pixels as one float array, then int arrays {mx, my} and {numBits,
        // numBands}. numBits and numBands are only logged.
        Object[] images = xImageVolIO.readImaF (inPath);
        float[] image = (float[])images[0];
        int mx = ((int[])images[1])[0];
        int my = ((int[])images[1])[1];
        int numBits = ((int[])images[2])[0];
        int numBands = ((int[])images[2])[1];
        if (doLog) {
            ps.println ("mx, my: (" + mx + ", " + my + ")");
        }
        if (doLog) {
            ps.println ("numBits, numBands: (" + numBits + ", " + numBands + ")");
        }
        if (doDisp) {
            xDisplay.DispIma (mx, my, image, "original image", true, 2);
        }

        if (doLog) {
            ps.println ("calculate second derivatives on a 2D image");
        }
        // diff holds the per-pixel magnitude after the chosen NMS and connection steps and has
        // image.length entries.
        final float[] diff = diff2nd2D (image,
            new int[] {mx, my},
            pixelSize,
            sigma,
            threshold,
            minSize,
            doNeg,
            doNms,
            doLog);

        // Pixels whose magnitude exceeds 1e-7 take the original intensity, so the input shows
        // through only along detected lines. All other pixels keep their magnitude, which is zero
        // or at most 1e-7.
        if (doAttach) {
            for (int i = 0; i < diff.length; i++) {
                if (diff[i] > 1e-7)
                    diff[i] = image[i];
            }
        }

        if (outPath != null) {
            // The output name is the input file name with _diff2nd2D before the extension. For
            // example, inPath data/img.tif with outPath out/ gives out//img_diff2nd2D.tif, which
            // is collapsed to out/img_diff2nd2D.tif. inPath needs a '.' for these substring calls.
            String outFile = inPath.substring(0, inPath.lastIndexOf ('.'));
            outFile += "_diff2nd2D" + inPath.substring (inPath.lastIndexOf ('.'));
            // Drop the input directory so that only the file name is placed under outPath.
            if (outFile.indexOf ('/') >= 0)
                outFile = outFile.substring (outFile.lastIndexOf ('/') + 1);
            // An empty outPath leaves the bare file name, relative to the working directory.
            if (outPath.length() > 0)
                outFile = outPath + "/" + outFile;
            // Each pass removes one slash of the first '//', repeating until none remain.
            while (outFile.indexOf ("//") >= 0)
                outFile = outFile.substring (0, outFile.indexOf ("//")) + outFile.substring (outFile.indexOf ("//") + 1);

            if (doLog) {
                ps.println ("write image to " + outFile);
            }
            xImageVolIO.writeIma32 (outFile, diff, mx, my);
        }
        if (doDisp) {
            xDisplay.DispIma (mx, my, diff, "diff2nd2D image", true, 2);
        }
    }


    /**
     * Second differences in x, y, x-y, y-x direction of a 2D image,
     * optionally after Gauss filtering, followed by optional non-maxima
     * suppression and region connection.
     *
     * @param image input image to calculate difference from
     * @param size [mx, my] the size of the input image
     * @param pixelSize the size of pixels in x, y
     * @param sigma the sigma for Gauss filtering (if sigma != null, use sigma[0], sigma[1] as sigma.
     *   If sigma == null do no Gauss filtering
     * @param threshold the pair lower threshold, higher threshold for connecting regions.
     *   If threshold == null do not connect regions.
     * @param minSize minimal size of returned regions (smaller regions are deleted).
     *     (used only for (threshold != null)).
     * @param doNeg keep maximal direction if it is negative (instead of positive)?
     * @param doNms non-maxima suppression
     * @param doLog print out status messages?
     * @return the resulting magnitude image
     */
    public static
    float[] diff2nd2D (
        final float[] image,
        final int[] size,
        final float[] pixelSize,
        final double[] sigma,
        final double[] threshold,
        final int minSize,
        final boolean doNeg,
        final boolean doNms,
        final boolean doLog
    )
    {
        // filter image using gauss filtering
        float[] filteredImage = image;
        // Filtering runs only for a non-null sigma with a positive component, and main already
        // passes null for any sigma below 1.
        if (sigma != null && (sigma[0] > 0 || sigma[1] > 0)) {
            if (doLog) {
                ps.println ("Gauss filtering");
            }
            // The kernel extent is 8*sigma+1 truncated to int, e.g. sigma 1 gives 9 and sigma 1.5
            // gives 13.
            final int sx=(int)(8*sigma[0]+1.0);
            final int sy=(int)(8*sigma[1]+1.0);
            if (sigma[0] > 0 || sigma[1] > 0) {
                filteredImage = xGauss.gauss2D (image, size[0], size[1], sigma[0], sigma[1], sx, sy);
            }
        }

        if (doLog) {
            ps.println ("calculate second derivatives");
        }
        // Fresh output arrays of image size; the chosen diff2DLine* routine refills them anyway,
        // magnitude with 0 and direction with -1.
        final float[] magnitude = new float[image.length];
        final float[] direction = new float[image.length];
        // calculate 2nd derivatives and keep the extreme direction
        if (!doNeg) { // keep maximal values only if they are positive
            // With doNms, a first thinning already happens here: each pixel's extreme is compared
            // with its two neighbours along that direction in the same second-difference map.
            if (doNms)
                diff2DLinePosNMS (filteredImage, magnitude, direction, size, pixelSize);
            else
                diff2DLinePos (filteredImage, magnitude, direction, size, pixelSize);
        } else {    // keep minimal values only if they are negative
            if (doNms)
                diff2DLineNegNMS (filteredImage, magnitude, direction, size, pixelSize);
            else
                diff2DLineNeg (filteredImage, magnitude, direction, size, pixelSize);
        }

        // direction is not used past this point; only magnitude goes on to thinning and
        // connection.
        float[] result = magnitude;

        // non-maxima suppression
        if (doNms) {
            if (doLog) {
                ps.println ("non-maxima suppression");
            }
            // The 3x3 thinning changes result, which is magnitude itself, in place and repeats its
            // passes until one deletes nothing.
            nms (result, size, doLog);
        }

        // region connection
        if (threshold != null) {
            if (doLog) {
                ps.println ("connect regions");
            }
            // result is replaced by getConn() of an xConnectRegion2Df built from it with the image
            // size, the low and high thresholds and minSize.
            result = new xConnectRegion2Df (result,
                size[0], size[1], threshold[0], threshold[1], minSize).getConn();
        }
        return result;
    }

    /**
      second derivative in x, y, x-y, y-x direction of 2D image
    **/
    public static
    void diff2nd2D (
        final float[] image,
        final float[] d2x, final float[] d2y,
        final float[] d2xy, final float[] d2yx,
        final int[] size,
        final float[] pixelSize
    )
    {
        // Squared step lengths. dd[2] is the squared diagonal step dx²+dy², so the diagonal
        // differences are scaled by the squared distance between diagonal neighbours.
        final float[] dd = new float[3];
        dd[0] = pixelSize[0]*pixelSize[0];
        dd[1] = pixelSize[1]*pixelSize[1];
        dd[2] = dd[0]+dd[1];
        final float[] invdd = new float[3];
        invdd[0] = 1.0f/dd[0];
        invdd[1] = 1.0f/dd[1];
        invdd[2] = 1.0f/dd[2];
        // Central second difference f(p-h)+f(p+h)-2f(p) divided by h². For example, values 1, 3, 1
        // along x with dx 1 give 1+1-6 = -4, a ridge, while 3, 1, 3 give +4, a valley.
        for (int x = 0; x < size[0]; ++x) {
            for (int y = 0; y < size[1]; ++y) {
                int index = x + size[0]*y;

                // a is twice the centre value and is shared by all four directions.
                float a = 2.0f*image[index];
                // direction x
                if (x > 0 && x < size[0]-1) {
                    d2x[index] = invdd[X]*(image[index-1]+image[index+1]-a);
                }
                // direction y
                if (y > 0 && y < size[1]-1) {
                    d2y[index] = invdd[Y]*(image[index-size[0]]+image[index+size[0]]-a);
                }
                // diagonal directions
                if (x > 0 && x < size[0]-1 && y > 0 && y < size[1]-1) {
                    // d2xy
                    d2xy[index]=invdd[XY]*(image[index+1+size[0]]+image[index-1-size[0]]-a);
                    // d2yx
                    d2yx[index]=invdd[XY]*(image[index-1+size[0]]+image[index+1-size[0]]-a);
                }
            }
        }
    }

    /**
      maximum of four values
    **/
    public static
    float maxValue (
        float a, float b, float c, float d, int[] index
    )
    {
        float max;
        // Ties go to the later operand at the a/b step (a == b picks Y) but to the earlier one
        // afterwards, since c and d must be strictly greater. For example, (2, 2, 2, 1) returns 2
        // with index Y.
        if (a > b) { max = a; index[0] = X; }
        else { max = b; index[0] = Y; }
        if (c > max) { max = c; index[0] = XY; }
        if (d > max) { max = d; index[0] = YX; }
        return max;
    }

    /**
      minimum of four values
    **/
    public static
    float minValue (
        float a, float b, float c, float d, int[] index
    )
    {
        float min;
        // Mirror of maxValue: a == b picks Y, and c or d only win when strictly smaller. For
        // example, (-1, -3, -3, 0) returns -3 with index Y.
        if (a < b) { min = a; index[0] = X; }
        else { min = b; index[0] = Y; }
        if (c < min) { min = c; index[0] = XY; }
        if (d < min) { min = d; index[0] = YX; }
        return min;
    }

    /**
      second derivative in x, y, x-y, y-x direction of 2D image.

      Keep the minimal difference in x, y, x-y, or y-x direction where
      this minimum is negative; its negated value is stored as magnitude.
    **/
    public static
    void diff2DLineNeg (
        final float[] image,
        final float[] magnitude,
        final float[] direction,
        final int[] size,
        final float[] pixelSize
    )
    {
        // Temporary zero-initialised maps, so border pixels that diff2nd2D skips count as 0.
        final float[] d2x = new float[size[0]*size[1]];
        final float[] d2y = new float[size[0]*size[1]];
        final float[] d2xy = new float[size[0]*size[1]];
        final float[] d2yx = new float[size[0]*size[1]];
        // Reset the outputs: pixels without a negative minimum keep magnitude 0 and direction -1.
        Arrays.fill (magnitude, 0.0f);
        Arrays.fill (direction, -1.0f);
        // angles is indexed by the code that minValue writes to index[0].
        final float[] angles = {Angle_X, Angle_Y, Angle_XY, Angle_YX};

        diff2nd2D (image, d2x, d2y, d2xy, d2yx, size, pixelSize);

        int[] index = new int[1];
        for (int x = 0; x < size[0]; ++x) {
            for (int y = 0; y < size[1]; ++y) {
                final int i = x+size[0]*y;
                // For example, d2x -4, d2y 1, d2xy -1 and d2yx 0 give min -4, stored as magnitude
                // 4 with direction Angle_X.
                float min = minValue (d2x[i], d2y[i], d2xy[i], d2yx[i], index);
                if (min < 0) {
                    magnitude[i] = -min;
                    direction[i] = angles[index[0]];
                }
            }
        }

    }


    /**
      Non-maxima suppression in minimal direction in the four direction
      X, Y, XY, YX
    **/
    public static
    void diff2DLineNegNMS (
        final float[] image,
        final float[] magnitude,
        final float[] direction,
        final int[] size,
        final float[] pixelSize
    )
    {
        // Zero-initialised maps, so skipped border entries count as 0 in the neighbour tests
        // below.
        final float[] d2x = new float[size[0]*size[1]];
        final float[] d2y = new float[size[0]*size[1]];
        final float[] d2xy = new float[size[0]*size[1]];
        final float[] d2yx = new float[size[0]*size[1]];
        Arrays.fill (magnitude, 0.0f);
        Arrays.fill (direction, -1.0f);

        diff2nd2D (image, d2x, d2y, d2xy, d2yx, size, pixelSize);

        int[] index = new int[1];
        for (int x = 0; x < size[0]; ++x) {
            for (int y = 0; y < size[1]; ++y) {
                final int i = x+size[0]*y;
                float min = minValue (d2x[i], d2y[i], d2xy[i], d2yx[i], index);
                // The minimum survives only if it is no larger than both neighbours along its own
                // direction in the same map. For example, d2x values -2, -4, -3 along x keep the
                // -4 centre. A pixel on the image edge along that direction is dropped.
                if (min < 0) {
                    switch (index[0]) {
                    // d2x[i]
                    case X:
                        if (x > 0 && x < size[0]-1 &&
                            min <= d2x[x+1+y*size[0]] && min <= d2x[x-1+y*size[0]]) {
                            magnitude[i] = -min;
                            direction[i] = Angle_X;
                        }
                        break;

                    // d2y[i]
                    case Y:
                        if (y > 0 && y < size[1]-1 &&
                            min <= d2y[x+(y+1)*size[0]] && min <= d2y[x+(y-1)*size[0]]) {
                            magnitude[i] = -min;
                            direction[i] = Angle_Y;
                        }
                        break;

                    // d2xy[i]
                    case XY:
                        // Diagonal neighbours (x+1, y+1) and (x-1, y-1), the same pair that built
                        // d2xy.
                        if (x > 0 && x < size[0]-1 && y > 0 && y < size[1]-1 &&
                            min <= d2xy[x+1+(y+1)*size[0]] && min <= d2xy[x-1+(y-1)*size[0]]) {
                            magnitude[i] = -min;
                            direction[i] = Angle_XY;
                        }
                        break;

                    // d2yx[i]
                    case YX:
                        // Anti-diagonal neighbours (x+1, y-1) and (x-1, y+1), the same pair that
                        // built d2yx.
                        if (x > 0 && x < size[0]-1 && y > 0 && y < size[1]-1 &&
                            min <= d2yx[x+1+(y-1)*size[0]] && min <= d2yx[x-1+(y+1)*size[0]]) {
                            magnitude[i] = -min;
                            direction[i] = Angle_YX;
                        }
                        break;
                    }
                }
            }
        }

    }



    /**
      Non-maxima suppression in 3x3 surroundings.
      A value is deleted if it is not the maximum of its surrounding, its
      remaining neighbours stay connected by region grow and they span the
      surrounding in x or y. Runs are repeated until nothing is deleted.
    **/
    public static
    void nms (
        final float[] image,
        final int[] size
    )
    {
        // Delegates with logging off.
        nms (image, size, false);
    }

    /**
     * Same 3x3 thinning, with the per-pass deletion counts and the final non-zero count printed to
     * ps when doLog is set.
     */
    public static
    void nms (
        final float[] image,
        final int[] size,
        final boolean doLog
    )
    {
        // delete values <= 1e-5
        for (int i = 0; i < image.length; i++) {
            // Values at or below 1e-5, negatives included, are cleared so that they count as
            // background in every later test.
            if (image[i] <= 1e-5f)
                image[i] = 0;
        }

        // running counts passes for logging; tot counts deletions in the current pass.
        int running = 0;
        int tot;
        do {
            tot = 0;
            // Deletions take effect at once, so later pixels in the same pass already see the
            // earlier zeros. The outcome therefore depends on this raster order, y outer and x
            // inner.
            for (int y = 0; y < size[1]; y++) {
                for (int x = 0; x < size[0]; x++) {
                    int index = x+y*size[0];
                    if (image[index] > 1e-5f) {
                        boolean doDelete = true;

                        // 3x3 array
                        final float[] array = new float[9];
                        // Row-major 3x3 window with the centre at index 4. Positions outside the
                        // image stay 0 and so count as background.
                        final int factor = 3;
                        for (int jj = -1; jj <= 1; jj++) {
                            for (int ii = -1; ii <= 1; ii++) {
                                if (0 <= x+ii && x+ii < size[0] &&
                                    0 <= y+jj && y+jj < size[1]) {
                                    array[ii+1+(jj+1)*factor] = image[index+ii+jj*size[0]];
                                }
                            }
                        }

                        // get maximal value
                        // get minimal value
                        // and count of non-zeros
                        int count = 0;
                        // count includes the centre, and min and max run over all non-zero cells,
                        // centre included. A centre that is the window maximum, or a window with
                        // fewer than 3 or more than 6 non-zeros, is never deleted.
                        float minValue = Float.MAX_VALUE;
                        float maxValue = -Float.MAX_VALUE;
                        for (int i = 0; i < array.length; i++) {
                            if (array[i] > 1e-5f) {
                                count++;
                                minValue = (array[i] < minValue) ? array[i] : minValue;
                                maxValue = (array[i] > maxValue) ? array[i] : maxValue;
                            }
                        }
                        // if current value is maxValue then inhibit deleting
                        if (image[index] >= maxValue)
                            doDelete = false;

                        // keep if there are too few or too many non-zeros
                        if (count < 3 || count > 6)
                            doDelete = false;

                        // test for neighborhood
                        if (doDelete) {
                            // Clear the centre and seed a region grow at the first remaining
                            // non-zero cell.
                            array[4] = 0; // delete center
                            int i = 0;
                            for (; i < array.length; i++) {
                                if (array[i] > 1e-5f)
                                    break;
                            }
                            if (i == array.length)
                                doDelete = false;
                            else {
                                // reggro2D runs over the 3x3 window with connectivity 8 and values
                                // from minValue up. If its result is shorter than the count-1
                                // remaining neighbours, they do not all join up without the
                                // centre, so the pixel is kept.
                                int count2 = xnRegGrow2D.reggro2D (3, 3, i, 8, minValue, Float.MAX_VALUE, array).length;
                                if (count2 < count-1)
                                    doDelete = false;
                            }
                        }

                        // test for structure
                        if (doDelete) {
                            // Bounding box of the remaining neighbours in window coordinates 0..2.
                            // Deletion needs them to reach both sides in x or both sides in y. For
                            // example, neighbours at (0,1) and (2,1) span x, while neighbours only
                            // at (0,0) and (1,0) span neither, so the pixel stays.
                            int minX = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE;
                            int minY = Integer.MAX_VALUE, maxY = Integer.MIN_VALUE;
                            for (int y_ = 0; y_ < 3; y_++) {
                                for (int x_ = 0; x_ < 3; x_++) {
                                    if (array[x_+y_*3] > 1e-5f) {
                                        minX = (x_ < minX) ? x_ : minX;
                                        maxX = (x_ > maxX) ? x_ : maxX;
                                        minY = (y_ < minY) ? y_ : minY;
                                        maxY = (y_ > maxY) ? y_ : maxY;
                                    }
                                }
                            }
                            if (minX != 0 || maxX != 2) {
                                if (minY != 0 || maxY != 2) {
                                    doDelete = false;
                                }
                            }
                        }

                        // do delete current value
                        if (doDelete) {
                            // Deleted in place, and tot > 0 forces another pass.
                            image[index] = 0;
                            tot++;
                        }
                    }
                }
            }
            if (doLog) {
                ps.println ("deleted at run " + running + ": " + tot);
            }
            running++;
        } while (tot > 0);

        // The final non-zero count is only logged.
        int count = 0;
        for (int i = 0; i < image.length; i++) {
            if (image[i] > 1e-5f)
                count++;
        }
        if (doLog) {
            ps.println ("Count: " + count);
        }
    }

    //=================================================================================
    // nms of magnitude along direction
    public static
    void nms (
        final float[] magnitude,
        final float[] direction,
        final int[] size
    )
    {
        // Passes repeat until one deletes nothing, and each pass prints its deletion count to ps
        // with no log flag involved.
        int tot;
        do {
            tot = 0;
            for (int x = 0; x < size[0]; ++x) {
                for (int y = 0; y < size[1]; ++y) {
                    int i = x+size[0]*y;
                    float value = magnitude[i];
                    // Only positive pixels are examined. The direction is matched to one of the
                    // four angles within 1e-7, so a direction of -1 leaves the pixel untouched.
                    if (value > 0) {
                        if (Math.abs (direction[i]-Angle_X) < 1e-7) {
                            if (x > 0 && x < size[0]-1 &&
                                value < magnitude[x+1+y*size[0]] ||
                                value < magnitude[x-1+y*size[0]]) {
                                // Suppression zeroes the pixel in place, so neighbours visited
                                // later in the same pass compare against the new zero.
                                magnitude[i] = 0;
                                tot ++;
                            }
                        } else if (Math.abs (direction[i]-Angle_Y) < 1e-7) {
                            if (y > 0 && y < size[1]-1 &&
                                value < magnitude[x+(y+1)*size[0]] ||
                                value < magnitude[x+(y-1)*size[0]]) {
                                magnitude[i] = 0;
                                tot ++;
                            }
                        } else if (Math.abs (direction[i]-Angle_XY) < 1e-7) {
                            if (x > 0 && x < size[0]-1 && y > 0 && y < size[1]-1 &&
                                value < magnitude[x+1+(y+1)*size[0]] ||
                                value < magnitude[x-1+(y-1)*size[0]]) {
                                magnitude[i] = 0;
                                tot ++;
                            }
                        } else if (Math.abs (direction[i]-Angle_YX) < 1e-7) {
                            if (x > 0 && x < size[0]-1 && y > 0 && y < size[1]-1 &&
                                value < magnitude[x+1+(y-1)*size[0]] ||
                                value < magnitude[x-1+(y+1)*size[0]]) {
                                magnitude[i] = 0;
                                tot ++;
                            }
                        }
                    }
                }
            }
            ps.println (tot);
        } while (tot > 0);
    }

    /**
      Non-maxima suppression along direction in 3x3 line surroundings:
      a value is deleted if one neighbour in its direction is zero and the
      other one is larger.
    **/
    public static
    void nms1 (
        final float[] magnitude,
        final float[] direction,
        final int[] size
    )
    {
        // Values below 1e-7, negatives included, are set to 0 first so that the '== 0' neighbour
        // tests below treat them as background.
        for (int x = 0; x < size[0]; ++x) {
            for (int y = 0; y < size[1]; ++y) {
                int i = x+size[0]*y;
                if (magnitude[i] < 1e-7)
                    magnitude[i] = 0;
            }
        }

        // Repeated until a pass deletes nothing; the per-pass count is always printed to ps.
        int tot;
        do {
            tot = 0;
            for (int x = 0; x < size[0]; ++x) {
                for (int y = 0; y < size[1]; ++y) {
                    int i = x+size[0]*y;
                    float value = magnitude[i];
                    if (value > 0) {
                        // Directions are matched within 1e-7, and a pixel with direction -1 is
                        // never examined further.
                        if (Math.abs (direction[i]-Angle_X) < 1e-7) {
                            if (x > 0 && x < size[0]-1 &&
                                magnitude[x-1+y*size[0]] == 0 &&
                                value < magnitude[x+1+y*size[0]] ||
                                magnitude[x+1+y*size[0]] == 0 &&
                                value < magnitude[x-1+y*size[0]]) {
                                magnitude[i] = 0;
                                tot ++;
                            }
                        } else if (Math.abs (direction[i]-Angle_Y) < 1e-7) {
                            if (y > 0 && y < size[1]-1 &&
                                magnitude[x+(y-1)*size[0]] == 0 &&
                                value < magnitude[x+(y+1)*size[0]] ||
                                magnitude[x+(y+1)*size[0]] == 0 &&
                                value < magnitude[x+(y-1)*size[0]]) {
                                magnitude[i] = 0;
                                tot ++;
                            }
                        } else if (Math.abs (direction[i]-Angle_XY) < 1e-7) {
                            if (x > 0 && x < size[0]-1 && y > 0 && y < size[1]-1 &&
                                magnitude[x-1+(y-1)*size[0]] == 0 &&
                                value < magnitude[x+1+(y+1)*size[0]] ||
                                magnitude[x+1+(y+1)*size[0]] == 0 &&
                                value < magnitude[x-1+(y-1)*size[0]]) {
                                magnitude[i] = 0;
                                tot ++;
                            }
                        } else if (Math.abs (direction[i]-Angle_YX) < 1e-7) {
                            if (x > 0 && x < size[0]-1 && y > 0 && y < size[1]-1 &&
                                magnitude[x-1+(y+1)*size[0]] == 0 &&
                                value < magnitude[x+1+(y-1)*size[0]] ||
                                magnitude[x+1+(y-1)*size[0]] == 0 &&
                                value < magnitude[x-1+(y+1)*size[0]]) {
                                magnitude[i] = 0;
                                tot ++;
                            }
                        }
                    }
                }
            }
            ps.println (tot);
        } while (tot > 0);
    }

    //=================================================================================
    // absolute value of d2x, d2xy, etc.

    /**
      second derivative in x, y, x-y, y-x direction of 2D image.

      Keep the maximal absolute difference in x, y, x-y, or y-x direction.
    **/
    public static
    void diff2DLineAbs (
        final float[] image,
        final float[] magnitude,
        final float[] direction,
        final int[] size,
        final float[] pixelSize
    )
    {
        // Zero-initialised maps give 0 at the border entries that diff2nd2D skips.
        final float[] d2x = new float[size[0]*size[1]];
        final float[] d2y = new float[size[0]*size[1]];
        final float[] d2xy = new float[size[0]*size[1]];
        final float[] d2yx = new float[size[0]*size[1]];
        Arrays.fill (magnitude, 0.0f);
        Arrays.fill (direction, -1.0f);
        final float[] angles = {Angle_X, Angle_Y, Angle_XY, Angle_YX};

        diff2nd2D (image, d2x, d2y, d2xy, d2yx, size, pixelSize);

        int[] index = new int[1];
        for (int x = 0; x < size[0]; ++x) {
            for (int y = 0; y < size[1]; ++y) {
                final int i = x+size[0]*y;
                // Absolute values let ridges and valleys compete equally. For example, d2x -4 and
                // d2y 3 keep 4 with Angle_X, and a tie such as |d2x| = |d2y| picks Y through
                // maxValue.
                float max = maxValue (Math.abs (d2x[i]), Math.abs (d2y[i]), Math.abs (d2xy[i]), Math.abs (d2yx[i]), index);
                // Pixels where all four differences are zero keep magnitude 0 and direction -1.
                if (max > 0) {
                    magnitude[i] = max;
                    direction[i] = angles[index[0]];
                }
            }
        }
    }

    /**
      Non-maxima suppression in maximal absolute direction in the four direction
      X, Y, XY, YX
    **/
    public static
    void diff2DLineAbsNMS (
        final float[] image,
        final float[] magnitude,
        final float[] direction,
        final int[] size,
        final float[] pixelSize
    )
    {
        final float[] d2x = new float[size[0]*size[1]];
        final float[] d2y = new float[size[0]*size[1]];
        final float[] d2xy = new float[size[0]*size[1]];
        final float[] d2yx = new float[size[0]*size[1]];
        Arrays.fill (magnitude, 0.0f);
        Arrays.fill (direction, -1.0f);

        diff2nd2D (image, d2x, d2y, d2xy, d2yx, size, pixelSize);

        // get the absolute values of d2x, d2xy, d2yx, d2y
        for (int i = 0; i < size[0]*size[1]; i++) {
            // The maps themselves take absolute values so that the neighbour comparison below uses
            // the same quantities as the selection.
            d2x[i] = Math.abs(d2x[i]);
            d2xy[i] = Math.abs(d2xy[i]);
            d2yx[i] = Math.abs(d2yx[i]);
            d2y[i] = Math.abs(d2y[i]);
        }

        int[] index = new int[1];
        for (int x = 0; x < size[0]; ++x) {
            for (int y = 0; y < size[1]; ++y) {
                final int i = x+size[0]*y;
                float max = maxValue (d2x[i], d2y[i], d2xy[i], d2yx[i], index);
                // The centre is kept only if its absolute response is at least that of both
                // neighbours along the chosen direction in the same map. For example, |d2y| 1, 5,
                // 5 along y still keeps the centre, since ties pass.
                if (max > 0) {
                    switch (index[0]) {
                    // d2x[i]
                    case X:
                        // Pixels on the image edge along the chosen direction are left at 0.
                        if (x > 0 && x < size[0]-1 &&
                            max >= d2x[x+1+y*size[0]] && max >= d2x[x-1+y*size[0]]) {
                            magnitude[i] = max;
                            direction[i] = Angle_X;
                        }
                        break;

                    // d2y[i]
                    case Y:
                        if (y > 0 && y < size[1]-1 &&
                            max >= d2y[x+(y+1)*size[0]] && max >= d2y[x+(y-1)*size[0]]) {
                            magnitude[i] = max;
                            direction[i] = Angle_Y;
                        }
                        break;

                    // d2xy[i]
                    case XY:
                        if (x > 0 && x < size[0]-1 && y > 0 && y < size[1]-1 &&
                            max >= d2xy[x+1+(y+1)*size[0]] && max >= d2xy[x-1+(y-1)*size[0]]) {
                            magnitude[i] = max;
                            direction[i] = Angle_XY;
                        }
                        break;

                    // d2yx[i]
                    case YX:
                        if (x > 0 && x < size[0]-1 && y > 0 && y < size[1]-1 &&
                            max >= d2yx[x+1+(y-1)*size[0]] && max >= d2yx[x-1+(y+1)*size[0]]) {
                            magnitude[i] = max;
                            direction[i] = Angle_YX;
                        }
                        break;
                    }
                }
            }
        }
    }

    //=================================================================================
    // positive second derivative approach

    /**
      second derivative in x, y, x-y, y-x direction of 2D image.

      Keep maximal difference in x, y, x-y, or y-x direction where it is positive
    **/
    public static
    void diff2DLinePos (
        final float[] image,
        final float[] magnitude,
        final float[] direction,
        final int[] size,
        final float[] pixelSize
    )
    {
        // Full-size zero maps. Border entries that diff2nd2D skips stay 0, so there they can never
        // give a positive maximum.
        final float[] d2x = new float[size[0]*size[1]];
        final float[] d2y = new float[size[0]*size[1]];
        final float[] d2xy = new float[size[0]*size[1]];
        final float[] d2yx = new float[size[0]*size[1]];
        Arrays.fill (magnitude, 0.0f);
        Arrays.fill (direction, -1.0f);
        final float[] angles = {Angle_X, Angle_Y, Angle_XY, Angle_YX};

        diff2nd2D (image, d2x, d2y, d2xy, d2yx, size, pixelSize);

        int[] index = new int[1];
        for (int x = 0; x < size[0]; ++x) {
            for (int y = 0; y < size[1]; ++y) {
                final int i = x+size[0]*y;
                // Keeps the largest signed difference if it is positive, a valley-like profile.
                // For example, values 3, 1, 3 along x give d2x +4 with Angle_X. Pixels whose four
                // differences are all 0 or below keep 0 and -1.
                float max = maxValue (d2x[i], d2y[i], d2xy[i], d2yx[i], index);
                if (max > 0) {
                    magnitude[i] = max;
                    direction[i] = angles[index[0]];
                }
            }
        }

    }


    /**
      Non-maxima suppression in maximal direction in the four direction
      X, Y, XY, YX
    **/
    public static
    void diff2DLinePosNMS (
        final float[] image,
        final float[] magnitude,
        final float[] direction,
        final int[] size,
        final float[] pixelSize
    )
    {
        final float[] d2x = new float[size[0]*size[1]];
        final float[] d2y = new float[size[0]*size[1]];
        final float[] d2xy = new float[size[0]*size[1]];
        final float[] d2yx = new float[size[0]*size[1]];
        Arrays.fill (magnitude, 0.0f);
        Arrays.fill (direction, -1.0f);

        diff2nd2D (image, d2x, d2y, d2xy, d2yx, size, pixelSize);

        int[] index = new int[1];
        for (int x = 0; x < size[0]; ++x) {
            for (int y = 0; y < size[1]; ++y) {
                final int i = x+size[0]*y;
                // The positive maximum survives only if no neighbour along its direction in the
                // same map exceeds it. For example, d2y 2, 4, 4 keeps the centre because ties
                // pass, while 2, 4, 5 drops it.
                float max = maxValue (d2x[i], d2y[i], d2xy[i], d2yx[i], index);
                if (max > 0) {
                    switch (index[0]) {
                    // d2x[i]
                    case X:
                        // Pixels on the image edge along the chosen direction are dropped.
                        if (x > 0 && x < size[0]-1 &&
                            max >= d2x[x+1+y*size[0]] && max >= d2x[x-1+y*size[0]]) {
                            magnitude[i] = max;
                            direction[i] = Angle_X;
                        }
                        break;

                    // d2y[i]
                    case Y:
                        if (y > 0 && y < size[1]-1 &&
                            max >= d2y[x+(y+1)*size[0]] && max >= d2y[x+(y-1)*size[0]]) {
                            magnitude[i] = max;
                            direction[i] = Angle_Y;
                        }
                        break;

                    // d2xy[i]
                    case XY:
                        // The diagonal check uses (x+1, y+1) and (x-1, y-1), the pair that built
                        // d2xy.
                        if (x > 0 && x < size[0]-1 && y > 0 && y < size[1]-1 &&
                            max >= d2xy[x+1+(y+1)*size[0]] && max >= d2xy[x-1+(y-1)*size[0]]) {
                            magnitude[i] = max;
                            direction[i] = Angle_XY;
                        }
                        break;

                    // d2yx[i]
                    case YX:
                        // The anti-diagonal check uses (x+1, y-1) and (x-1, y+1), the pair that
                        // built d2yx.
                        if (x > 0 && x < size[0]-1 && y > 0 && y < size[1]-1 &&
                            max >= d2yx[x+1+(y-1)*size[0]] && max >= d2yx[x-1+(y+1)*size[0]]) {
                            magnitude[i] = max;
                            direction[i] = Angle_YX;
                        }
                        break;
                    }
                }
            }
        }

    }

}
