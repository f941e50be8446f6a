/*
 * Reads a gray-level volume and an optional same-sized mask, thresholds the voxels inside the mask
 * into a binary mortar volume, and reports its statistics. Every per-slice array is indexed [z][x
 * + y * sizeX]. All steps run in order inside main: the per-slice mask centroid is needed before
 * radii can be taken, and the mortar volume is needed before the mortar count, the mean gray
 * values by rounded radius and the slice count can be found. The surface search, which gives each
 * column's first entry slice with its min, max and mean overall and per radius, needs both the
 * mortar volume and the end-slice counts. The mortar volume can then be written out.
 */
package xjava.xDiverse.Verschiedenes;

import xjava.display.xDisplay;
import xjava.file.xFile;
import xjava.file.xImageVolIO;
import xjava.printf.xFormat;
import xjava.printf.xParam;
import xjava.utilities.xArgs;

public class xzEvalIcon2016 {

    // ********************************************************************

    public static void main(final String[] args0)  {

        // ================================================================
        // ================================================================
        String inputPath = null, maskPath = null, outputPath = null, preamble = "x";
        int verbose = 0;
        // Both thresholds are inclusive; with the upper one at Double.MAX_VALUE only the lower
        // bound 0.002 restricts by default.
        double[] thres = {0.002, Double.MAX_VALUE};
        boolean display = false;

        // With no arguments the single option "-u" is passed so that xArgs prints the usage text.
        String[] args1 = args0;
        // ================================================================
        // ================================================================
        // ---- check input arguments
        if (args1.length == 0) // stand alone
            args1 = new String[] {"-u"}; // print usage
        // ---- parse arguments, print usage if requested
        Object[] os = xArgs.getArgs(args1, "xjava.xDiverse.Verschiedenes.xzEvalIcon2016", "This is a program for the evaluation of the mortar volume sets in E:/Data/Images/PSI/ICON2016/:\n- read gray level sequence, \n- apply mask describing the inside of the vessel to it, \n- calculate center points of mask volume, \n- threshold the mortar.  Then, \n- calculate parameters from mortar mask, i.e. \n    - volume, mean value, mean values at all radii, \n    - location of top surface, \n    - its minimum and maximum depth, \n    - its location, (top or bottom of image stack), \n    - its mean depth, its mean depth at all radii.\n", new xArgs()
            .put("-i  <inputPath>", 's', "Input path for image(s).  (Default: " + inputPath + ")")
            .put("-m  <inputPath>", 's', "Path for mask image(s).  (Default: " + maskPath + ")")
            .put("-o  <outputPath>", 's', "Output path for image(s).  (Default: " + outputPath + ")")
            .put("-p  <preamble>", 's', "Preamble for new image(s).  (Default: " + preamble + ")")
            .put("-t  <lowThres highThres>", 'd', "Thresholds for the specification of the mortar in the images.  (Default: " + thres[0] + ", " + thres[1] + ")", 0)
            .put("-v", 'i', "Verbose?  (Default: " + verbose + ")", 0)
            .put("-d", 'b', "Display images.  (Default: '" + display + "')")
            );
        // ---- get input arguments
        int i = 0;
        // The entries of os follow the order of the put calls; i is post-incremented, so os[i-1]
        // is the entry just tested, and backslashes are turned into forward slashes.
        if (os[i++] != null)	inputPath       = ((String) os[i-1]).replace('\\', '/');
        if (os[i++] != null)	maskPath        = ((String) os[i-1]).replace('\\', '/');
        // Without an input path there is nothing to evaluate, so the program ends here, after
        // usage has been printed.
        if (inputPath == null) System.exit(0);
        if (os[i++] != null)	outputPath      = ((String) os[i-1]).replace('\\', '/');
        if (os[i++] != null) {
            preamble      = (String) os[i-1];
            // A preamble value that begins with "-" is replaced by the empty string.
            if (preamble.startsWith("-")) preamble = "";
        }
        if (os[i++] != null) { // thresholds
            double[] t = (double[]) os[i-1];
            // One value sets only the lower bound, e.g. "-t 0.01" gives {0.01, Double.MAX_VALUE};
            // with no values the defaults stay.
            if (t.length > 1)   thres = new double[] {t[0], t[1]};
            else if (t.length > 0) thres = new double[] {t[0], Double.MAX_VALUE};
        }
        if (os[i++] != null) {
            int[] ii = (int[]) os[i-1];
            // "-v" with no number gives level 2, which also turns on the per-slice center point
            // output guarded by verbose > 1.
            if (ii.length > 0) verbose = ii[0];
            else verbose = 2;
        }
        // Negating the default false means "-d" switches display on.
        if (os[i++] != null)  display        = !display;
        if (inputPath == null) return;

        // ---- print call
        if (verbose > 0) {
            String k = "java xjava.xDiverse.Verschiedenes.xzEvalIcon2016";
            // i is reused here only to echo the full command line.
            for (i = 0; i < args1.length; i++) {
                k += (" " + args1[i]);
            }
            System.out.println("Call: " + k);
            System.out.println();
        }

        // ================================================================
        // data
        // ================================================================

        // ---- read volume(s)
        if (verbose > 0)
            System.out.println("read volume " + inputPath + " ...");
        // With type 'd' the reader returns the sizes in entries 0 to 2 and one double array per
        // slice in entry 3.
        os = xImageVolIO.nreadVol(inputPath, 'd', false);
        int sizeX = (Integer) os[0]; int sizeY = (Integer) os[1]; int sizeZ = (Integer) os[2];
        double[][] volume = (double[][]) os[3];
        double voxelsizeX = 1d, voxelsizeY = 1d, voxelsizeZ = 1d,
            originX, originY;
        // The position of the metadata depends on the array length: longer arrays carry voxel
        // sizes in 4 to 6 and origin in 10 and 11, shorter ones only the origin in 7 and 8, and
        // voxel sizes then stay 1.
        if (os.length > 9) {
            voxelsizeX  = (Double) os[4];
            voxelsizeY  = (Double) os[5];
            voxelsizeZ  = (Double) os[6];
            originX     = (Integer) os[10];
            originY     = (Integer) os[11];
        } else {
            originX     = (Integer) os[7];
            originY     = (Integer) os[8];
        }
        if (display) xDisplay.DispVol(sizeX, sizeY, 1024, 1024, 2,
                volume, "volume", true, 2);


        boolean[][] maskVol = null;
        if (maskPath != null) {
            if (verbose > 0)
                System.out.println("read mask volume " + maskPath + " ...");
            // The mask is read as integers; any nonzero voxel counts as inside the vessel.
            os = xImageVolIO.nreadVol(maskPath, 'i', false);
            int mSizeX = (Integer) os[0];  int mSizeY = (Integer) os[1]; int mSizeZ = (Integer) os[2];
            int[][] mask = (int[][]) os[3];
            // Mask and volume are indexed with the same flat positions, so any size mismatch stops
            // the program.
            if ((sizeX != mSizeX) || (sizeY != mSizeY) || (sizeZ != mSizeZ)) {
                System.out.println("******** error: volume size (" + sizeX + ", " + sizeY + ", " + sizeZ
                    + ") does not match mask size (" + mSizeX + ", " + mSizeY + ", " + mSizeZ + ")");
                return;
            }
            maskVol = new boolean[mask.length][mask[0].length];
            for (int z = 0; z < sizeZ; z++) {
                for (int p = 0; p < sizeX * sizeY; p++) {
                    if (mask[z][p] != 0)
                        maskVol[z][p] = true;
                }
            }
            if (display) xDisplay.DispVol(sizeX, sizeY, 1024, 1024, 2, maskVol, "mask volume", true);
        }


        // ---- center point of the mask in each slice (image center without mask)
        if (verbose > 0) System.out.println("calculate center points of mask volume...");
        double[] mcPointX = new double[sizeZ];
        double[] mcPointY = new double[sizeZ];
        if (maskVol != null) {
            for (int z = 0; z < sizeZ; z++) {
                int c = 0; mcPointY[z] = mcPointX[z] = 0d;
                for (int y = 0; y < sizeY; y++) {
                    for (int x = 0; x < sizeX; x++) {
                        if (maskVol[z][x + y * sizeX]) {
                            c++; mcPointX[z] += x; mcPointY[z] += y;
                        }
                    }
                }
                // A slice with no mask voxels divides 0 by 0 and leaves NaN; no mortar voxel uses
                // that center, because thresholding also requires the mask.
                mcPointX[z] /= (double) c; mcPointY[z] /= (double) c;
                if (verbose > 1)
                    if (!Double.isNaN(mcPointX[z]) && !Double.isNaN(mcPointY[z]))
                        xFormat.printf("center point at%4d: (%18f,%18f )\n", new xParam().put(z).put(mcPointX[z]).put(mcPointY[z]));
            }
        } else {
            for (int z = 0; z < sizeZ; z++) {
                // Without a mask every slice uses the geometric image center, e.g. 256.0 for a
                // width of 512.
                mcPointX[z] = sizeX / 2d; mcPointY[z] = sizeY / 2d;
            }
        }

        // ---- threshold image volume
        if (verbose > 0) System.out.println("threshold volume by " + thres[0] + ", " + thres[1] + " ...");
        boolean[][] mmVol = new boolean[sizeZ][sizeX * sizeY];
        for (int z = 0; z < sizeZ; z++) {
            for (int p = 0; p < sizeX * sizeY; p++) {
                // A voxel is mortar when it lies inside the mask (or there is no mask) and its
                // value is within the closed threshold range.
                if (((maskVol == null) || (maskVol[z][p])) && (thres[0] <= volume[z][p]) && (volume[z][p] <= thres[1]))
                    mmVol[z][p] = true;
            }
        }
        if (display) xDisplay.DispVol(sizeX, sizeY, 1024, 1024, 2, mmVol, "mortar mask volume", true);

        // ---- evaluation
        // ---- volume of mortar
        if (verbose > 0) System.out.println("calculate parameters from mortar mask...");
        if (verbose > 0) System.out.println("calculate volume, mean value, mean values at all radii...");
        long mortarVoxels = 0L;
        double sum = 0d;
        // The image diagonal bounds the radius index: a center inside the image gives at most
        // round(sqrt(sizeX^2 + sizeY^2)), which stays below this length.
        int maxRadius = (int) Math.round(Math.sqrt((double) sizeX * sizeX + (double) sizeY * sizeY)) + 1;
        // volRad counts mortar voxels per rounded radius; meanVolRad first sums their gray values
        // and is divided by the count below.
        int[] volRad = new int[maxRadius];
        double[] meanVolRad = new double[maxRadius];
        for (int z = 0; z < sizeZ; z++) {
            for (int y = 0; y < sizeY; y++) {
                for (int x = 0; x < sizeX; x++) {
                    if (mmVol[z][x + y * sizeX]) {
                        mortarVoxels++;
                        sum += volume[z][x + y * sizeX];
                        // The distance to the slice's center is rounded to the nearest integer,
                        // e.g. an offset of (3, 4) lands in bin 5.
                        int rr = (int) Math.round(Math.sqrt(Math.pow(x - mcPointX[z], 2d) + Math.pow(y - mcPointY[z], 2d)));
                        volRad[rr] += 1; meanVolRad[rr] += volume[z][x + y * sizeX];
                    }
                }
            }
        }
        // With no mortar voxels this is 0 divided by 0 and yields NaN.
        double meanValue = sum / mortarVoxels;
        for (int r = 0; r < maxRadius; r++) {
            if (volRad[r] > 0) {
                meanVolRad[r] /= (double) volRad[r];
            }
        }
        if (verbose > 0) {
            // The voxel count is scaled by the product of the voxel sizes, e.g. 1000 voxels of
            // size 0.5 in each direction give 125.
            System.out.println("mortar mask volume: " + (mortarVoxels * voxelsizeX * voxelsizeY * voxelsizeZ) + ", mean value: " + meanValue);
            for (int r = 0; r < maxRadius; r++) {
                if (volRad[r] > 0)
                    xFormat.printf("mean value at radius%4d (#%6d):%18f\n", new xParam().put(r).put(volRad[r]).put(meanVolRad[r]));
            }
        }

        if (verbose > 0) System.out.println("calculate location of top surface...");
        // ---- number of mortar voxels in the first and last non-empty slice
        int topVol = 0;
        // The loop stops at the first slice with any mortar, so topVol holds that slice's count,
        // or 0 when the whole volume is empty.
        for (int z = 0; (topVol == 0) && (z < sizeZ); z++) {
            topVol = 0;
            for (int p = 0; p < sizeX * sizeY; p++)
                if (mmVol[z][p])
                    topVol++;
        }
        int botVol = 0;
        // Same search from the last slice downward, giving the count of the last non-empty slice.
        for (int z = sizeZ-1; (botVol == 0) && (z >= 0); z--) {
            botVol = 0;
            for (int p = 0; p < sizeX * sizeY; p++)
                if (mmVol[z][p])
                    botVol++;
        }
        if (verbose > 0) System.out.println("#top: " + topVol + ", #bottom: " + botVol);
        if (verbose > 0) System.out.println("calculate min, max, mean depth of surface, mean depths at all radii...");
        i = 0;
        double mean = 0d, min = Integer.MAX_VALUE, max = Integer.MIN_VALUE;
        boolean[] visited = new boolean[sizeX * sizeY];
        int[] rad = new int[maxRadius];
        double[] meanRad = new double[maxRadius];
        // The end with fewer mortar voxels in its outermost filled slice is taken as the free
        // surface; ties scan from the bottom end.
        if (topVol < botVol) {
            boolean done = false;
            // A surface voxel is the first mortar voxel of a column that follows a non-mortar
            // voxel inside the mask one slice closer to the image start.
            for (int z = 1; (!done) && (z < sizeZ); z++) {
                // Once more surface voxels than topVol have been found, the scan ends after the
                // first slice that adds no new one, since any hit below resets done.
                if (i > topVol) done = true;
                for (int y = 0; y < sizeY; y++) {
                    for (int x = 0; x < sizeX; x++) {
                        if (((maskVol == null) || (maskVol[z-1][x + y * sizeX]))
                            && (!visited[x + y * sizeX])
                            && (!mmVol[z-1][x + y * sizeX])
                            && (mmVol[z][x + y * sizeX])) {
                            // Marking the column keeps only its first transition, so each x, y
                            // position adds at most one depth.
                            visited[x + y * sizeX] = true;
                            // Depth is the slice index z; min and max start at the integer limits
                            // so the first hit replaces both.
                            i++; mean += z; min = (z < min ? z : min); max = (z > max ? z : max);
                            done = false;
                            // The radius uses the center point of the slice where the surface was
                            // found.
                            int rr = (int) Math.round(Math.sqrt(Math.pow(x - mcPointX[z], 2d) + Math.pow(y - mcPointY[z], 2d)));
                            rad[rr] += 1; meanRad[rr] += z;
                        }
                    }
                }
            }
        } else { // top surface of bottom
            boolean done = false;
            // Mirror of the scan above, walking from the second-to-last slice toward the start and
            // comparing each voxel with the slice after it.
            for (int z = sizeZ-2; (!done) && (z >= 0); z--) {
                // Same stopping rule, bounded by the count of the last non-empty slice.
                if (i > botVol) done = true;
                for (int y = 0; y < sizeY; y++) {
                    for (int x = 0; x < sizeX; x++) {
                        if (((maskVol == null) || (maskVol[z+1][x + y * sizeX]))
                            && (!visited[x + y * sizeX])
                            && (!mmVol[z+1][x + y * sizeX])
                            && (mmVol[z][x + y * sizeX])) {
                            visited[x + y * sizeX] = true;
                            i++; mean += z; min = (z < min ? z : min); max = (z > max ? z : max);
                            done = false;
                            int rr = (int) Math.round(Math.sqrt(Math.pow(x - mcPointX[z], 2d) + Math.pow(y - mcPointY[z], 2d)));
                            rad[rr] += 1; meanRad[rr] += z;
                        }
                    }
                }
            }
        }
        // i is the number of surface voxels found; if it is zero the mean is NaN and min and max
        // keep their start values.
        mean /= (i);
        // z is a radius index here; empty radius bins stay zero and are not printed.
        for (int z = 0; z < rad.length; z++) {
            if (rad[z] > 0) {
                meanRad[z] /= (double) rad[z];
            }
        }
        if (verbose > 0) System.out.println("min depth: " + min + ", max depth: " + max);
        if (verbose > 0) {
            if (topVol < botVol) {
                System.out.println("mean depth top for " + i + " surfaces: " + mean);
                for (int z = 0; z < rad.length; z++) {
                    if (rad[z] > 0)
                        xFormat.printf("mean depth at radius%4d (#%4d):%18f\n", new xParam().put(z).put(rad[z]).put(meanRad[z]));
                }
            } else {
                System.out.println("mean depth bottom for " + i + " surfaces: " + mean);
                for (int z = 0; z < rad.length; z++) {
                    if (rad[z] > 0)
                        xFormat.printf("mean depth at radius%4d (#%4d):%18f\n", new xParam().put(z).put(rad[z]).put(meanRad[z]));
                }
            }
        }

        // ================================================================
        // ================================================================
        // ---- write volume(s)
        if (outputPath != null) {
            if (verbose > 0) System.out.println("write volumes to " + outputPath);
            if (verbose > 0) System.out.println("write " + outputPath);
            // The output directory is created first, then the binary mortar volume is written with
            // the preamble, sizes and voxel sizes.
            xFile.mkdir(outputPath);
            xImageVolIO.writeVol(outputPath, preamble, false, mmVol, new int[] {sizeX, sizeY, sizeZ}, new double[] {voxelsizeX, voxelsizeY, voxelsizeZ});
        }
    }

}
