/*
 * Measures pore size distributions of a 2D binary image in two ways and reports them as a table.
 * The discrete path labels 4-connected objects, gives each object an equivalent circle radius, and
 * bins object counts, pixel counts and areas by radius. The continuous path takes the pore phase,
 * shrinks it by a growing radius using one distance map, grows it back using a second map, and
 * records the area kept at each radius. Each path has a wrapper that unpacks the positional
 * Object[] result and hands it to write2Textfile, which writes to a file or else to a Swing log.
 * main thresholds one image and runs the discrete path.
 */
package xjava.morph.xzPSD.bin;

import java.util.Calendar;

import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import xjava.display.xDisplay;
import xjava.environment.xEnv;
import xjava.file.xFile;
import xjava.imagegrabber.xImageGrabber;
import xjava.morph.xEucDistTransDxyz;
import xjava.morph.xLabeln;
import xjava.printf.xFormat;
import xjava.printf.xParam;
import xjava.utilities.xTimer;

public class xPsdCalc {
    public static void main(String[] args) {
        String homepath = xEnv.getEnv("HOME");
        String imafilnam = homepath + "Bilder/ConcreteColors/"
                           + "05-01-07, SB-2 2d/16SB2.2_34_2d_poreGrayRoi.tif";
        int lowerThreshold = 0;
        int upperThreshold = 128;
        double radint = 1.0;
        double dx = 1.0;
        double dy = 1.0;
        int borderCorr = 2;

        xImageGrabber m
        = new xImageGrabber(imafilnam);
        int mx = m.getWidth();
        int my = m.getHeight();
        int[] orgpix = m.getInpPixelsCompact();
        xDisplay.DispIma(mx, my, orgpix, "Original image", true, 1);


        // Pore mask: a pixel is true when its value lies in the inclusive range
        // lowerThreshold..upperThreshold, here 0 to 128.
        boolean[] msk = new boolean[orgpix.length];
        for (int i=0; i < orgpix.length; i++) {
            if ((lowerThreshold <= orgpix[i]) && (orgpix[i] <= upperThreshold)) {
                msk[i] = true;
            }
        }
        xDisplay.DispIma(mx, my, msk, "Original mask", true);

        calcClassPSD2D(imafilnam, mx, my, msk, dy, radint, dx, borderCorr
                       , imafilnam . substring (0, imafilnam.lastIndexOf('/')) + "/xPoreSizeDistributionClassical2D.txt"
                       , null, null
                      );
    }

    /**
     * Discrete wrapper. It reads row 0 of the bwLabeln result as the label image and bwArea[1][0]
     * as the object count. The object histogram goes into the writer's objcount slot and the
     * cumulative pixel counts into its pixcount slot.
     */
    public static void calcClassPSD2D(
        String imafilnam, int mx, int my, boolean[] bw,
        double pixradint, double dx, double dy, int borderCorr, String ofilnam,
        JTextArea logtextArea, JScrollPane jScrollPanePrint) {

        int[][] bwArea
        = xLabeln.bwLabeln(mx, my, bw, 4);

        Object[] calc = calcClassPSD2D(
            mx, my, bwArea[0], bwArea[1][0]
            , pixradint, dx, dy, borderCorr
        );
        int[] pixelvertHistRadint = (int[])calc[0];
        int[] pixelvertIntpRadint = (int[])calc[1];
        double[]
        radint = (double[])calc[2];
        double meanradius = ((Double)calc[3]);
        double stddev = ((Double)calc[4]);
        double wmeanradius = ((Double)calc[5]);
        double wstddev = ((Double)calc[6]);
        double[]
        pixelvert = (double[])calc[7];
        double[] pixintp = (double[])calc[8];
        // Index 9 holds the full image area, which the writer uses as the denominator of the pore
        // fraction.
        double pixvert = ((Double)calc[9]).doubleValue();

        write2Textfile(
            ofilnam, imafilnam, mx, my, dx, dy, pixvert, radint
            , meanradius, stddev, wmeanradius, wstddev
            , pixelvertHistRadint, pixelvertIntpRadint, pixelvert, pixintp
            , false, logtextArea, jScrollPanePrint
        );
    }
    /**
     * Core of the discrete evaluation. Labels run from 1 to objcnt, with 0 as background. The
     * result holds, by index: 0 objects per radius bin, 1 pixels in objects at or above each bin,
     * 2 bin radii, 3/4 mean and sample deviation of object radii, 5/6 area-weighted mean and
     * deviation, 7 area per bin, 8 cumulative area, 9 image area, 10 pixel count per object, 11
     * pixel indices per object.
     */
    public static Object[] calcClassPSD2D(
        int width, int height, int[] bwArea, int objcnt
        , double pixradint, double dx, double dy, int borderCorr
    ) {
        double fullarea = width * height * dx * dy;

        // pixel index lists of all labelled objects
        int[][] objList = new int[objcnt][128];
        int[] pcenter = new int[objcnt];
        for (
            int p, z = 0; z < width * height; z++
        ) {
            p = bwArea[z] - 1;
            if (p >= 0) {

                // Grows a list by doubling just before it fills; checking length - 1 keeps one
                // spare slot. Example: a 128-slot array becomes 256 slots once 127 indices are
                // stored.
                if (pcenter[p] >= objList[p].length - 1) {
                    int[]
                    istemp = new int[2 * objList[p].length];
                    System.arraycopy(objList[p], 0, istemp, 0, objList[p].length);
                    objList[p] = istemp;
                }

                objList[p][pcenter[p]++] = z;
            }
        }

        // Trims each list to its exact count, so xylist.length below is the object's pixel count;
        // pcenter keeps those counts and is returned at index 10.
        for (int p = 0; p < objcnt; p++) {
            int[] itemp = new int[pcenter[p]];
            System.arraycopy(objList[p], 0, itemp, 0, pcenter[p]);
            objList[p] = itemp;
        }

        // equivalent circle radius per object; -1 marks excluded border objects
        double[]
        objs = new double[objcnt];
        for (int p = 0; p < objcnt; p++) {
            int[] xylist = objList[p];
            boolean atBorder = false;
            int bx = 1;
            int by = 1;

            // Any pixel in the first or last column sets bx to 2, and any pixel in the first or
            // last row sets by to 2.
            if (borderCorr > 0) {
                for (
                    int y, x, z = 0; z < xylist.length; z++
                ) {
                    x = xylist[z] % width;
                    // Indices are row-major, so the row is index / width; the % height leaves
                    // in-range indices unchanged.
                    y = xylist[z] / width % height;
                    if ((x == 0) || (x == width - 1)) {
                        bx = 2;
                        atBorder = true;
                    }
                    if ((y == 0) || (y == height - 1)) {
                        by = 2;
                        atBorder = true;
                    }
                }
            }
            double area = xylist.length;
            // With borderCorr 2 a cut object's area is scaled up: doubled when it touches a column
            // edge or a row edge, quadrupled when it touches both. Example: 50 pixels on the left
            // edge with dx = dy = 1 give area 100 and radius sqrt(100 / pi) ≈ 5.64.
            if (borderCorr == 2) {
                area *= bx * by;
            }
            double radius = Math.sqrt((area * dx * dy) / Math.PI);
            // borderCorr 1 drops border objects from every statistic through the -1 marker.
            // borderCorr 0 or less skips the border scan and uses raw areas.
            if (atBorder && borderCorr == 1) {
                objs[p] = -1.0;
            } else {
                objs[p] = radius;
            }
        }

        double omeanradius = 0.0;
        int ocnt = 0;
        for (int p = 0; p < objcnt; p++) {
            if (objs[p] >= 0.0) {
                omeanradius += objs[p];
                ocnt++;
            }
        }
        // With no counted object this divides 0 by 0 and the mean is NaN.
        omeanradius /= ocnt;
        double ostddev = 0.0;
        for (int p = 0; p < objcnt; p++) {
            if (objs[p] >= 0.0) {
                ostddev += Math.pow(objs[p] - omeanradius, 2.0);
            }
        }
        // Sample deviation divided by n - 1; with a single object the sum of squares is 0 and
        // stays as the deviation.
        if (ocnt > 1) {
            ostddev = Math.sqrt(ostddev / (ocnt - 1));
        }
        // Starting at 0 keeps the -1 markers out of the maximum.
        double omaxobj = 0.0;
        for (int p = 0; p < objcnt; p++) {
            omaxobj = objs[p] > omaxobj ? objs[p] : omaxobj;
        }

        // Bins are multiples of pixradint reaching at least one step past the largest radius.
        // Example: a maximum of 5.64 with step 1 gives floor(6.64) + 1 = 7 bins, radii 0 to 6.
        int csums = (int)Math.floor((omaxobj+pixradint)/pixradint) + 1;
        double[] pradint = new double[csums];
        for (int s = 0; s < csums; s++) {
            pradint[s] = pixradint * s;
        }

        int[]
        pixelvertHistRadint = new int[pradint.length];
        int[] pixelvertIntpRadint = new int[pradint.length];
        double[] pixelvert = new double[pradint.length];
        for (
            int s = 0; s < objcnt; s++
        ) {
            int[] pindex = objList[s];
            if (objs[s] >= 0.0) {
                int z;
                // Stops at the first bin radius not below the object radius; the decrement below
                // then picks the largest bin radius strictly under it. Example: r = 5.64 stops at
                // 6 and lands in bin 5.
                for (
                    z = 0; (z < pradint.length) && (pradint[z] < objs[s]); z++
                );

                // The bin sizing above makes the last bin radius exceed the largest object radius,
                // so the search always stops inside the array.
                if (z == pradint.length) {
                    System.out.println("error: not enough radii for r = "+objs[s]);
                }
                z--;
                // Three parallel tallies per bin: object count, pixel count and physical area.
                pixelvertHistRadint[z]++;
                pixelvertIntpRadint[z] += pindex.length;
                pixelvert[z] += pindex.length * dx * dy;
            }
        }
        System.gc();

        // cumulative sums from the largest occupied radius downwards
        double[] pixintp = new double[pradint.length];
        // Finds the highest bin with pixels so the accumulation starts there; with no counted
        // object, last ends at -1 and the loop below does nothing.
        int last;
        for (last = pixelvertIntpRadint.length - 1; (last >= 0) && (pixelvertIntpRadint[last] == 0);
                last--);

        int csum = 0;
        double
        acsum = 0.0;
        // Turns per-bin pixel counts, in place, into counts of pixels in objects of that bin or
        // larger, and fills pixintp the same way with area. acsum ends as the total counted area,
        // while pixelvert keeps its per-bin values.
        for (int s = last; s >= 0; s--) {
            csum += pixelvertIntpRadint[s];
            acsum += pixelvert[s];
            pixelvertIntpRadint[s] = csum;
            pixintp[s] = acsum;
        }
        // Area-weighted mean of bin radii, where each object counts at its lower bin radius. With
        // no counted object acsum is 0, so the mean and deviation become NaN.
        double mean = 0.0;
        for (int p = 0; p < pixelvert.length; p++) {
            mean += pixelvert[p] * pradint[p];
        }
        mean /= acsum;
        // Weighted population variance, divided by total area rather than by a count.
        double stddev = 0.0;
        for (int p = 0; p < pixelvert.length; p++) {
            stddev += pixelvert[p] * Math.pow(pradint[p] - mean, 2.0);
        }
        stddev = Math.sqrt(stddev / acsum);
        Object[] output = new Object[] {
            pixelvertHistRadint, pixelvertIntpRadint, pradint, new Double(omeanradius), new Double(ostddev),
            new Double(mean), new Double(stddev), pixelvert, pixintp, new Double(fullarea),
            pcenter, objList
        };
        return output;
    }
    /**
     * Continuous wrapper. Weighted mean and deviation are set to -1 so the writer omits those
     * lines, and no object histogram is passed. The pixcount column receives the per-radius pixel
     * counts.
     */
    public static void calcPSD(
        String imafilnam, int mx, int my, boolean[] bw,
        double pixradint, double dx, double dy, String ofilnam,
        JTextArea logtextArea, JScrollPane jScrollPanePrint) {
        double meanradius, stddev, wmeanradius, wstddev, fullporearea;
        Object[] calc = calcPSD(mx, my, bw, pixradint, dx, dy, logtextArea, jScrollPanePrint);
        int[] pixelvertHistRadint = (int[])calc[0];
        double[] radint = (double[])calc[1];
        meanradius    = ((Double)calc[2]);
        stddev        = ((Double)calc[3]);
        double[] pixelvert = (double[])calc[4];
        double[] pixintp = (double[])calc[5];
        fullporearea  = ((Double)calc[6]).doubleValue();
        wmeanradius = -1.0;
        wstddev     = -1.0;

        write2Textfile(
            ofilnam, imafilnam, mx, my, dx, dy, fullporearea, radint
            , meanradius, stddev, wmeanradius, wstddev
            , null, pixelvertHistRadint, pixelvert, pixintp
            , true, logtextArea, jScrollPanePrint
        );
    }
    /**
     * Core of the continuous evaluation. The result holds, by index: 0 pixel counts per radius
     * (all pore pixels at index 0), 1 radii, 2/3 mean and deviation of radius weighted by area per
     * bin, 4 area per bin, 5 cumulative area kept at each radius, 6 full image area.
     */
    public static Object[] calcPSD(
        int width, int height, boolean[] bw, double pixradint, double dx, double dy,
        JTextArea logtextArea, JScrollPane jScrollPanePrint) {
        String data;

        int xyarea = width*height;
        boolean[]
        bwlow = new boolean[xyarea];
        // bwlow is the complement of the mask and bwhigh is its complement again, so bwhigh equals
        // bw but as a separate array.
        for (
            int x = 0; x < xyarea; x++
        ) {
            if (!bw[x]) {
                bwlow[x] = true;
            }
        }

        double
        fullporearea = width * height * dx * dy;
        if (logtextArea != null) {
            addPrintLog(
                "Calculate euclidian distance map", logtextArea
                , jScrollPanePrint
            );
        }

        double pixelarea = dx * dy;

        boolean[] bwhigh = new boolean[xyarea];
        for (int x = 0; x < xyarea; x++) {
            if (!bwlow[x]) {
                bwhigh[x] = true;
            }
        }

        // Distance map over the pore mask. The float copy is what each radius is compared against,
        // and its maximum bounds the radii tried.
        double[] edm = xEucDistTransDxyz.calcDist(
            width, height, 1, dx, dy, 1.0, bwhigh
        );
        float[]
        edm_float = new float[edm.length];
        double maxradius = 0.0;
        for (int p = 0; p < edm.length; p++) {
            edm_float[p] = (float)edm[p];

            if (edm[p] > maxradius) {
                maxradius = edm[p];
            }
        }

        boolean[] omskcompss = null;
        boolean[] omskcompfs = null;

        // The 1e-7 added before flooring lifts a quotient that falls a hair under a whole number
        // onto it. Example: a maximum of 3.0 with step 1 gives 5 bins, radii 0 to 4.
        int csums = (int)Math.floor((maxradius + pixradint + 1.0e-07) / pixradint) + 1;
        double[] pradint = new double[csums];
        for (int s = 0; s < csums; s++) {
            pradint[s] = pixradint * s;
        }

        int[] allradius = new int[xyarea];
        int[] pixelvertHistRadint = new int[pradint.length];
        double[] pixelvert = new double[pradint.length];

        // Bin 0 counts every pore pixel, and its area is set just below; non-pore pixels are
        // marked -1 in allradius.
        for (int p = 0; p < xyarea; p++) {
            if (bwlow[p]) {
                allradius[p] = -1;
            } else {
                pixelvertHistRadint[0]++;
            }
        }
        pixelvert[0] = pixelvertHistRadint[0] * pixelarea;

        int q = 1;
        int z = 1;
        // Unlike the other log calls this one is unguarded; with no text area it goes to standard
        // output.
        addPrintLog(
            "Process all PSD radii at "
            + Calendar.getInstance()
            . getTime () , logtextArea, jScrollPanePrint
        );
        // Snapshot of the log before the radius loop. setPrintLog rebuilds the area from it each
        // time, so each radius's progress line replaces the previous one instead of piling up.
        data = (logtextArea != null) ? logtextArea.getText() : "";

        // morphological opening with growing radius until no pixel remains
        for (; (z < pradint.length) && (q > 0); z++) {
            String idata = "";
            long calctime = System.currentTimeMillis();

            double s = pradint[z];
            if (logtextArea != null) {
                idata += "Process PSD radius " + s + " at " + Calendar.getInstance().getTime();
            }
            // The loop starts at bin 1 because bin 0 is filled above. It ends after the first
            // radius that keeps no pixel, leaving later bins at 0.
            q = 0;
            boolean[] bwopen = new boolean[xyarea];
            // Pixels whose distance value reaches s form the shrunk set, and q counts them.
            for (int p = 0; p < xyarea; p++) {
                if (edm_float[p] >= s) {
                    bwopen[p] = true;
                    q++;
                }
            }
            pixelvertHistRadint[z] = q;
            if (q > 0) {
                boolean[] bwopeninv = new boolean[xyarea];
                for (int p = 0; p < xyarea; p++) {
                    if (!bwopen[p]) {
                        bwopeninv[p] = true;
                    }
                }
                // Second distance map, over everything outside the shrunk set. Below, pore pixels
                // whose value there is at most s are added to the set, and non-pore pixels never
                // are.
                double[]
                edmopen = xEucDistTransDxyz.calcDist(
                    width, height, 1, dx, dy, 1.0, bwopeninv
                );
                for (int p = 0; p < xyarea; p++) {
                    if ((edmopen[p] <= s) && !bwlow[p]) {
                        bwopen[p] = true;
                    }
                }
                edmopen = null;
                System.gc();

                // pixelvert[z] becomes the pore area kept at radius s. Because s only grows,
                // allradius ends with the index of the last radius whose set holds each pixel.
                for (int p = 0; p < xyarea; p++) {
                    if (bwopen[p]) {
                        pixelvert[z] += 1.0;

                        if ((allradius[p] == 0) || (pradint[allradius[p]] < s)) {
                            allradius[p] = z;
                        }
                    }
                }
                pixelvert[z] *= pixelarea;
                if (logtextArea != null) {
                    setPrintLog(idata + "\r\n    #pix >= radius: " + q +
                                ", processing time: "
                                + xTimer.calcDHMS(System.currentTimeMillis() - calctime)
                                , data
                                , logtextArea, jScrollPanePrint);
                }
                System.gc();
            }
        }
        System.gc();

        // make the cumulative area monotone and derive the per-radius area
        double[] pixintp = pixelvert;
        double[] pixelvertdiff = new double[pradint.length];
        // pixintp is the same array as pixelvert, so clamping also changes the area returned at
        // index 5. Each value is cut to its predecessor, and the drop gives the area lost at the
        // next radius. Example: [100, 60, 70, 0] becomes [100, 60, 60, 0] with differences [40, 0,
        // 60, 0]; the last difference always stays 0.
        for (int p=0; p<pradint.length-1; p++) {
          if (pixintp[p+1] > pixintp[p]) {
            pixintp[p+1] = pixintp[p];
          }
          pixelvertdiff[p] = pixintp[p] - pixintp[p+1];
        }
        // area telescopes to pixintp[0] minus the last cumulative value, and the mean weights each
        // radius by the area lost there. With no pore pixels, area is 0 and the mean and deviation
        // become NaN.
        double area = 0.0;
        double mean = 0.0;
        for (int p = 0; p < pixelvertdiff.length; p++) {
            area += pixelvertdiff[p];
            mean += pixelvertdiff[p] * pradint[p];
        }
        mean /= area;
        double stddev = 0.0;
        for (int p = 0; p < pixelvertdiff.length; p++) {
            stddev += pixelvertdiff[p] * Math.pow(pradint[p] - mean, 2.0);
        }
        stddev = Math.sqrt(stddev / area);
        Object[] output
         = new Object[] {
          pixelvertHistRadint, pradint
         , new Double(mean), new Double(stddev)
         , pixelvertdiff, pixintp, new Double(fullporearea)
        };
        return output;
    }

    /**
     * Writes header, summary and table to ofilnam when it is given. Otherwise it sends the same
     * lines to the log when both Swing parts are given, and otherwise does nothing. Totals come
     * from index 0 of pixcount and porearea, so both arrays must be non-empty. Mean and deviation
     * lines are skipped when not finite, and weighted lines when negative.
     */
    public static void write2Textfile(
        String ofilnam, String imafilnam, int mx, int my, double dx, double dy, double fullarea, double[] radint,
        double meanradius, double stddev, double wmeanradius, double wstddev,
        int[] objcount, int[] pixcount, double[] porehist, double[] porearea, boolean continuous,
        JTextArea logtextArea, JScrollPane jScrollPanePrint) {
        if (ofilnam != null) {
            xFile file = new xFile();
            file.open("W", ofilnam);
            if (continuous) {
                file.write("# Continuous PSD evaluation");
            } else {
                file.write("# Discrete PSD evaluation");
            }
            file.write(xFormat.sprintf("# Image file: %s", new xParam().put(imafilnam)));
            file.write(xFormat.sprintf("# mx, my: (%d, %d)", new xParam().put(mx).put(my)));
            file.write(xFormat.sprintf("# dx, dy: (%f, %f)", new xParam().put(dx).put(dy)));
            file.write(xFormat.sprintf("# Total area [dxy^2]:                      %16f", new xParam().put(fullarea)));
            file.write(xFormat.sprintf("# Total # pore pixels [#]:                 %16d", new xParam().put(pixcount[0])));
            file.write(xFormat.sprintf("# Total pore area [dxy^2]:                 %16f", new xParam().put(porearea[0])));
            file.write(xFormat.sprintf("# Total pore fraction [%%]:                 %16f",
                    new xParam().put(100.0 * porearea[0] / fullarea)));
            if (!new Double(meanradius).isInfinite() && !new Double(meanradius).isNaN()) {
                file.write(xFormat.sprintf("# Mean pore radius [dxy]:                  %16f", new xParam().put(meanradius)));
            }
            if (!new Double(stddev).isInfinite() && !new Double(stddev).isNaN()) {
                file.write(xFormat.sprintf("# Std.dev. pore radius [dxy]:              %16f", new xParam().put(stddev)));
            }
            if (wmeanradius >= 0.0) {
                file.write(xFormat.sprintf("# Weighted mean pore radius [dxy]:         %16f", new xParam().put(wmeanradius)));
            }
            if (wstddev >= 0.0) {
                file.write(xFormat.sprintf("# Weighted Std.dev. pore radius [dxy]:     %16f", new xParam().put(wstddev)));
            }
            file.write(xFormat.sprintf("#"));
            file.write(xFormat.sprintf("# Pore radius       #pixel >= radius    Pore histogram       Pore area"));
            file.write(xFormat.sprintf("#     [dxy]             []               [dxy^2]              [dxy^2]"));
            file.write(xFormat.sprintf("# ------------------------------------------------------------------------"));
            int z;
            // Rows run until the first radius whose pixel count is 0.
            for (z = 0; z < radint.length && pixcount[z] > 0; z++) {
                file.write(xFormat.sprintf(" %12.6f       %12d     %16f     %16f",
                        new xParam().put(radint[z]).put(pixcount[z]).put(porehist[z]).put(porearea[z])));
            }
            // one trailing row with the first empty radius
            if (z < radint.length) {
                file.write(xFormat.sprintf(" %12.6f       %12d     %16f     %16f",
                        new xParam().put(radint[z]).put(pixcount[z]).put(porehist[z]).put(porearea[z])));
            }
            file.close();
        } else if (logtextArea != null && jScrollPanePrint != null) {
            if (continuous) {
                addPrintLog("# Continuous PSD evaluation", logtextArea, jScrollPanePrint);
            } else {
                addPrintLog("# Discrete PSD evaluation", logtextArea, jScrollPanePrint);
            }
            addPrintLog(xFormat.sprintf("# Image file: %s", new xParam().put(imafilnam)), logtextArea, jScrollPanePrint);
            addPrintLog(xFormat.sprintf("# mx, my: (%d, %d)", new xParam().put(mx).put(my)), logtextArea, jScrollPanePrint);
            addPrintLog(xFormat.sprintf("# dx, dy: (%f, %f)", new xParam().put(dx).put(dy)), logtextArea, jScrollPanePrint);
            addPrintLog(xFormat.sprintf("# Total area [dxy^2]:                      %16f", new xParam().put(fullarea)),
                    logtextArea, jScrollPanePrint);
            addPrintLog(xFormat.sprintf("# Total # pore pixels [#]:                 %16d", new xParam().put(pixcount[0])),
                    logtextArea, jScrollPanePrint);
            addPrintLog(xFormat.sprintf("# Total pore area [dxy^2]:                 %16f", new xParam().put(porearea[0])),
                    logtextArea, jScrollPanePrint);
            addPrintLog(xFormat.sprintf("# Total pore fraction [%%]:                 %16f",
                    new xParam().put(100.0 * porearea[0] / fullarea)), logtextArea, jScrollPanePrint);
            if (!new Double(meanradius).isInfinite() && !new Double(meanradius).isNaN()) {
                addPrintLog(xFormat.sprintf("# Mean pore radius [dxy]:                  %16f", new xParam().put(meanradius)),
                        logtextArea, jScrollPanePrint);
            }
            if (!new Double(stddev).isInfinite() && !new Double(stddev).isNaN()) {
                addPrintLog(xFormat.sprintf("# Std.dev. pore radius [dxy]:              %16f", new xParam().put(stddev)),
                        logtextArea, jScrollPanePrint);
            }
            if (wmeanradius >= 0.0) {
                addPrintLog(xFormat.sprintf("# Weighted mean pore radius [dxy]:         %16f", new xParam().put(wmeanradius)),
                        logtextArea, jScrollPanePrint);
            }
            if (wstddev >= 0.0) {
                addPrintLog(xFormat.sprintf("# Weighted Std.dev. pore radius [dxy]:     %16f", new xParam().put(wstddev)),
                        logtextArea, jScrollPanePrint);
            }
            addPrintLog(xFormat.sprintf("#"), logtextArea, jScrollPanePrint);
            addPrintLog(xFormat.sprintf("# Pore radius       #pixel >= radius    Pore histogram       Pore area"),
                    logtextArea, jScrollPanePrint);
            addPrintLog(xFormat.sprintf("#     [dxy]             []               [dxy^2]              [dxy^2]"),
                    logtextArea, jScrollPanePrint);
            addPrintLog(xFormat.sprintf("# ------------------------------------------------------------------------"),
                    logtextArea, jScrollPanePrint);
            int z;
            for (z = 0; z < radint.length && pixcount[z] > 0; z++) {
                addPrintLog(xFormat.sprintf(" %12.6f       %12d     %16f     %16f",
                        new xParam().put(radint[z]).put(pixcount[z]).put(porehist[z]).put(porearea[z])),
                        logtextArea, jScrollPanePrint);
            }
            if (z < radint.length) {
                addPrintLog(xFormat.sprintf(" %12.6f       %12d     %16f     %16f",
                        new xParam().put(radint[z]).put(pixcount[z]).put(porehist[z]).put(porearea[z])),
                        logtextArea, jScrollPanePrint);
            }
        }
    }

    /**
     * Appends a line and scrolls to the end. jScrollPanePrint is dereferenced whenever a text area
     * is given, so the two must be passed together; without a text area the text goes to standard
     * output.
     */
    public static void addPrintLog(String text, JTextArea logtextArea, JScrollPane jScrollPanePrint) {
        if (logtextArea != null) {
            logtextArea.append("\r\n" + text);
            JScrollBar vScrollB = jScrollPanePrint.getVerticalScrollBar();
            vScrollB.setValue(vScrollB.getMaximum());
            vScrollB.updateUI();
            logtextArea.repaint();
        } else {
            System.out.println(text);
        }
    }

    /**
     * Replaces the whole log with the prefix plus one line, so repeated calls overwrite a progress
     * line. It has the same scrolling and null rules as addPrintLog, minus the updateUI call.
     */
    public static void setPrintLog(String text, String prefix, JTextArea logtextArea, JScrollPane jScrollPanePrint) {
        if (logtextArea != null) {
            logtextArea.setText(prefix + "\r\n" + text);
            JScrollBar vScrollB = jScrollPanePrint.getVerticalScrollBar();
            vScrollB.setValue(vScrollB.getMaximum());
            logtextArea.repaint();
        } else {
            System.out.println(text);
        }
    }
}
