/*
 * Computes pore size distributions from a 2D boolean pore mask in two ways and writes each as a
 * text table. The discrete path labels pore regions with xLabeln.bwLabeln and gives each region
 * the radius of a circle of equal area. It bins these radii into classes of width radint and sums
 * counts and areas from the largest class down. The continuous path works from xEucDistTransDxyz
 * distance maps: for each radius step it keeps the pixels whose distance is at least that radius,
 * widens them by the radius with a second distance map, and turns the shrinking covered area into
 * a histogram. Both compute methods pack their results into an Object array in a fixed slot order,
 * which the wrappers unpack before calling write2Textfile; main runs the discrete path on one
 * image.
 */
package braraLor;

import java.awt.Point;
import java.util.Calendar;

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

    // -------------------------------------------------------------------

    /**
     * Test calcClassPSD2D
     *
     * @param args command line arguments
     */
    public static void main (String[] args) {
        // The image path is built by plain concatenation, so HOME must end with a path separator
        // for the file to be found.
        String szImageRoot = xEnv.getEnv("HOME");
        String filnam0;
        int        mx, my;
        int        ii, lthres, hthres;
        double        dx, dy, radint;

        filnam0 = szImageRoot + "Bilder/ConcreteColors/05-01-07, SB-2 2d/16SB2.2_34_2d_poreGrayRoi.tif";
        // Gray values from 0 to 128, both ends inclusive, count as pore pixels.
        lthres = 0; hthres = 128;
        dx = 1; dy = 1;
        radint = 1.0;
        int iborderCorr = 2;   // 0-no correction, 1-discard, 2-correct size

        xImageGrabber imgr  = new xImageGrabber(filnam0);
        mx = imgr.getWidth();
        my = imgr.getHeight();
        int[] ima = imgr.getInpPixelsCompact();
        xDisplay.DispIma(mx, my, ima, "Original image", true, 1);

        boolean bmsk[] = new boolean[ima.length];
        for (ii=0; ii<ima.length; ii++) {
            if (lthres <= ima[ii] && ima[ii] <= hthres) bmsk[ii] = true;
        }
        xDisplay.DispIma(mx, my, bmsk, "Original mask", true);

        String imafilnam = filnam0;
        // The result file goes into the image's directory; the path must contain a '/', or
        // lastIndexOf returns -1 and substring throws.
        String ofilnam = imafilnam.substring(0, imafilnam.lastIndexOf('/')) 
                + "/xPoreSizeDistributionClassical2D.txt";
        xPsdCalc.calcClassPSD2D(imafilnam, mx, my, bmsk, radint, dx, dy, iborderCorr, ofilnam);

    }
    
    // --------------------------------------------------------------------------

    public static void calcClassPSD2D(String imafilnam, int mx, int my, boolean[] bmsk, 
            double radint, double dx, double dy, int borderCorr, String ofilnam) {
        // The compute method treats label 0 as background and labels 1..lblnum as regions, so
        // lblInfo[1][0] must hold the region count.
        int[][] lblInfo = xLabeln.bwLabeln(mx, my, bmsk, 4);
        int[] lbl = lblInfo[0];
        int lblnum = lblInfo[1][0];
        xDisplay.dispLabelImage(mx, my, lbl, "Label image",false);
        // Slots 10 and 11 (per-region pixel counts and pixel index lists) are not needed for the
        // file and are ignored here.
        Object[] obj = calcClassPSD2D(mx, my, lbl, lblnum, radint, dx, dy, borderCorr);
        int[] anzpores = (int[])obj[0];
        int[] anzpix = (int[])obj[1];
        double[] rads = (double[])obj[2];
        double meanRad = (Double)obj[3];
        double stdRad = (Double)obj[4];
        double meanRad2 = (Double)obj[5];
        double stdRad2 = (Double)obj[6];
        double[] psd = (double[])obj[7];
        double[] psdsum = (double[])obj[8];
        double totarea = (Double)obj[9];

        // Passing a non-null anzpores selects the table with a #pores column, and false selects
        // the discrete header.
        write2Textfile(ofilnam, imafilnam, mx, my, dx, dy, totarea, rads, meanRad, stdRad, 
                meanRad2, stdRad2, anzpores, anzpix, psd, psdsum, false);
    } // calcClassPSD2D
    
    // --------------------------------------------------------------------------

    public static Object[] calcClassPSD2D(int mx, int my, int lbl[], int lblnum,
            double radint, double dx, double dy, int borderCorr) {
        int     ii, jj, hh, ende;
        double    meanRad, stdRad, meanRad2, stdRad2, rad, buflen, totarea;

        // The area is in units of dx*dy; the file header labels it mm^2, so dx and dy are expected
        // in mm.
        totarea = (double)(mx*my) * dx * dy;

        // Create pore pixel array for each pore region
        final int MAXPIX = 128;
        int porePix[][] = new int[lblnum][MAXPIX];
        int porePixNum[] = new int[lblnum];
        for (jj=0; jj<mx*my; jj++) {
            ii = lbl[jj] - 1;
            if (ii >= 0) {
                // Each list grows by doubling once its count reaches length-1, e.g. from 128 to
                // 256 slots at 127 stored pixels.
                if (porePixNum[ii] >= porePix[ii].length-1) {
                    // Enlarge array
                    int nporePix[] = new int[2*porePix[ii].length];
                    System.arraycopy(porePix[ii], 0, nporePix, 0, porePix[ii].length);
                    porePix[ii] = nporePix;
                }
                porePix[ii][porePixNum[ii]++] = jj;
            }
        } // for jj
        // Compact each porePix array
        for (jj=0; jj<lblnum; jj++) {int[] nporePix = new int[porePixNum[jj]];
            System.arraycopy(porePix[jj], 0, nporePix, 0, porePixNum[jj]);
            porePix[jj] = nporePix;
        }

        // Calculate pore radius for each pore region
        double[] porePixRad = new double[lblnum];
        for (jj=0; jj<lblnum; jj++) {
            int[] buf = porePix[jj];            
            boolean bBorder = false;
            int borderMulX  = 1;
            int borderMulY  = 1;
            if (borderCorr > 0) {
                for (hh=0; hh<buf.length; hh++) {
                    // Pixel indices are row-major (index = iy*mx + ix), so the modulo and division
                    // recover column and row; the %my leaves valid indices unchanged.
                    int ix = buf[hh]%mx, iy = (buf[hh]/mx)%my;
                    if (ix == 0 || ix == (mx-1)) {borderMulX = 2; bBorder = true;}
                    if (iy == 0 || iy == (my-1)) {borderMulY = 2; bBorder = true;}
                } // for hh
            }
            buflen = (double)buf.length;
            // Each image axis a region touches doubles its area, or quadruples it in a corner,
            // e.g. 157 pixels on the top edge count as 314, giving r = sqrt(314/pi) ≈ 10 for dx =
            // dy = 1.
            if (borderCorr == 2) buflen *= (double)(borderMulX*borderMulY);
            // This is the equivalent circle radius r = sqrt(area/pi); 314 pixels of unit size give
            // r ≈ 10.0.
            rad = Math.sqrt(buflen * dx*dy/Math.PI);
            // With borderCorr 1, border pores get -1 so the PSD loop and the meanRad and stdRad
            // statistics below skip them.
            if (bBorder && borderCorr == 1) porePixRad[jj] = -1.0;
            else porePixRad[jj] = rad;
        }  // for jj

        // Statistics of poreRadius over all pores
        meanRad = 0.0;
        // keptnum counts pores that were not discarded, so the statistics use only those.
        int keptnum = 0;
        for (jj=0; jj<lblnum; jj++) if (porePixRad[jj] >= 0.0) {meanRad += porePixRad[jj]; keptnum++;}
        // keptnum of zero gives NaN here.
        meanRad /= (double)keptnum;
        stdRad = 0.0;
        for (jj=0; jj<lblnum; jj++) if (porePixRad[jj] >= 0.0) stdRad += Math.pow(porePixRad[jj]-meanRad,2.0);
        // With exactly one kept pore the sum of squares is 0, so stdRad stays 0 rather than being
        // divided by zero.
        if (keptnum > 1) stdRad = Math.sqrt(stdRad / (double)(keptnum-1));

        // Get maximum poreRadius
        double maxPoreRad = 0.0;
        for (jj=0; jj<lblnum; jj++) {
            // The maximum starts at 0, so discarded pores with radius -1 never raise it.
            maxPoreRad = (porePixRad[jj] > maxPoreRad)? porePixRad[jj] : maxPoreRad;
        }

        // Calculate rads
        int radanz = (int)Math.floor((maxPoreRad + radint) / radint) + 1;  // defined radii
        double rads[] = new double[radanz];
        for (ii=0; ii<radanz; ii++) rads[ii] = radint * (double)ii;
        int anzpores[] = new int[rads.length];

        // Calculate PSD
        int anzpix[] = new int[rads.length];
        double psd[] = new double[rads.length];
        for (jj=0; jj<lblnum; jj++) {
            int[] buf = porePix[jj];
            if (porePixRad[jj] < 0.0) {
                /*
                 * Discarded border pore: skip
                 */
            } else {
                // The scan stops at the first class radius not below the pore radius, and the
                // decrement then picks the class below, so a pore with rads[k] < r <= rads[k+1]
                // lands in class k: r = 3.5 stops at 4 and goes into class 3, and r = 3.0 stops at
                // 3 and goes into class 2.
                for (ii=0; ii<rads.length && rads[ii] < porePixRad[jj]; ii++);
                if (ii == rads.length) System.out.println("error: not enough radii for r = " + porePixRad[jj]);
                // Only a radius of exactly 0, which only an empty label gives, would leave ii at
                // -1 here.
                ii--;
                anzpores[ii]++;
                anzpix[ii] += buf.length;
                psd[ii] += (double)buf.length * dx*dy;
            }
        }
        System.gc();
        double psdsum[] = new double[rads.length];
        // ende is the last class holding any pixels; classes above it keep 0 in anzpix and psdsum.
        for (ende=anzpix.length-1; ende >= 0 && anzpix[ende]==0; ende--);
        int sumpix = 0;
        double sumPsd = 0.0;
        // Summing from the top turns anzpix and psdsum into counts and areas of all classes at or
        // above each index, e.g. per-class pixels [0,5,3] become [8,8,3], while psd keeps the
        // per-class areas.
        for (jj=ende; jj>=0; jj--) {
            sumpix += anzpix[jj]; sumPsd += psd[jj];
            anzpix[jj] = sumpix; psdsum[jj] = sumPsd;
        }

        // Calculate weighted mean radius and std.dev.
        meanRad2 = 0.0;
        for (jj=0; jj<psd.length; jj++) meanRad2 += psd[jj] * rads[jj];
        // sumPsd ends as the total area of kept pores, so the mean is area-weighted over class
        // radii; with no kept pores it is 0 and the result is NaN.
        meanRad2 /= sumPsd;
        stdRad2 = 0.0;
        for (jj=0; jj<psd.length; jj++) stdRad2 += psd[jj]*Math.pow(rads[jj]-meanRad2,2.0);
        stdRad2 = Math.sqrt(stdRad2 / sumPsd);


        // Slot order must match the casts in the wrapper: counts, cumulative pixels, radii, four
        // statistics, per-class and cumulative areas, total area, then per-region pixel counts and
        // lists.
        Object[] obj = new Object[12];
        obj[0] = anzpores;  obj[1] = anzpix;        obj[2] = rads;
        obj[3] = (new Double(meanRad));    obj[4] = (new Double(stdRad));
        obj[5] = (new Double(meanRad2));obj[6] = (new Double(stdRad2));
        obj[7] = psd;          obj[8] = psdsum;             obj[9] = (new Double(totarea));
        obj[10] = porePixNum;  obj[11] = porePix;
        return obj;
    } // calcClassPSD2D
    
    // --------------------------------------------------------------------------

    public static void calcPSD(String imafilnam, int mx, int my, boolean[] bmsk, 
            double radint, double dx, double dy, String ofilnam, JTextArea jTextAreaLogInfo, JScrollPane jScrollPaneLogInfo) {
        double   meanRad, stdRad, totarea;
        // Slot order from calcPSD: cumulative pixels, radii, mean, std, per-class area, cumulative
        // area, total area.
        Object[] obj = calcPSD(mx, my, bmsk, radint, dx, dy, jTextAreaLogInfo, jScrollPaneLogInfo);
        int[] anzpix = (int[])obj[0];
        double[] rads = (double[])obj[1];
        meanRad = (Double)obj[2];
        stdRad = (Double)obj[3];
        double psd[] = (double[])obj[4];
        double psdsum[] = (double[])obj[5];
        totarea = (Double)obj[6];

        // The -1 values suppress the weighted-radius lines in the writer, null anzpores selects
        // the four-column table, and true selects the continuous header.
        write2Textfile(ofilnam, imafilnam, mx, my, dx, dy, totarea, rads, meanRad, stdRad, 
                -1.0, -1.0, null, anzpix, psd, psdsum, true);
    } // calcPSD

    // --------------------------------------------------------------------------

    public static Object[] calcPSD(int mx, int my, boolean[] bmsk, double radint, 
            double dx, double dy, JTextArea jTextAreaLogInfo, JScrollPane jScrollPaneLogInfo) {
        // msk is the inverse of bmsk, and msk0 below inverts it again, so msk0 matches bmsk pixel
        // by pixel.
        int mxy = mx * my;
        boolean msk[] = new boolean[mxy];
        for (int ii=0; ii<mxy; ii++) {
            if (!bmsk[ii]) msk[ii] = true;
        }
        double     dxy, rad, meanRad, stdRad, totarea;
        int        ii, jj, hh, radanz, anzgr;
        long    ctime;

        totarea = (double)(mx*my) * dx * dy;
        final boolean IMDILMORPH = false;

        if (jTextAreaLogInfo != null) { 
            addPrintLog("Calculate euclidian distance map", jTextAreaLogInfo, jScrollPaneLogInfo);
        } 
        dxy = dx * dy;
        boolean[] msk0 = new boolean[mxy];
        for (ii=0; ii<mxy; ii++) if (!msk[ii]) msk0[ii] = true;
        // The call treats the image as a single z layer with a z spacing of 1.0.
        double[] deuc = xEucDistTransDxyz.calcDist(mx, my, 1, dx, dy, 1.0, msk0);
        float euc[] = new float[deuc.length];
        // maxDist plays the role that maxPoreRad plays in the discrete path, fixing how many
        // radius classes exist.
        double maxDist = 0.0;
        for (hh=0; hh<deuc.length; hh++) {
            euc[hh] = (float)deuc[hh];
            if (deuc[hh] > maxDist) maxDist = deuc[hh];
        }
        deuc = null;
        msk0 = null;
        xDisplay.DispIma(mx, my, euc, "Euclidian distance map", false, 1);

        // Calculate rads
        radanz = (int)Math.floor((maxDist + radint) / radint) + 1;  // defined radii
        double rads[] = new double[radanz];
        for (ii=0; ii<radanz; ii++) rads[ii] = radint * (double)ii;

        int imsk[]   = new int[mxy];           // work mask for actual pore PSD
        int anzpix[] = new int[rads.length];  // number of pore-pix >= rads
        double psd[] = new double[rads.length];
        // Non-pore pixels are marked -1 in imsk; class 0 counts every pore pixel, so psd[0] starts
        // as the total pore area.
        for (ii=0; ii<mxy; ii++) {
            if (msk[ii]) imsk[ii] = -1;
            else anzpix[0]++;
        }
        psd[0] = (double)anzpix[0] * dxy;
        anzgr = 1;
        // The loop ends after the first radius at which no pixel reaches that distance; all later
        // classes stay 0.
        for (ii=1; ii<rads.length && anzgr > 0; ii++) {
            ctime = System.currentTimeMillis();
            rad   = rads[ii];  // actual radius
            if (jTextAreaLogInfo != null) {
                String str = "Process PSD radius " + rad;
                str += " at " + Calendar.getInstance().getTime();
                addPrintLog(str, jTextAreaLogInfo, jScrollPaneLogInfo);
            }

            // *** Get area for actual radius
            anzgr = 0;
            boolean[] msk1 = new boolean[mxy];
            // The seed set holds pixels whose first-map distance is at least the current radius;
            // its size becomes the pixel count for this class.
            for (hh=0; hh<mxy; hh++) if (euc[hh] >= rad) {msk1[hh] = true; anzgr++;}
            anzpix[ii] = anzgr;
            if (anzgr > 0) {
                msk0 = new boolean[mxy];
                for (hh=0; hh<mxy; hh++) if (!msk1[hh]) msk0[hh] = true;
                deuc = xEucDistTransDxyz.calcDist(mx, my, 1, dx, dy, 1.0, msk0);
                msk0 = null;
                // Pore pixels whose second-map distance is within the radius join msk1, so the
                // seeds are widened by rad but only inside the pore mask.
                for (hh=0; hh<mxy; hh++) if (deuc[hh] <= rad && !msk[hh]) msk1[hh] = true;
                deuc = null;
                System.gc();

                // *** Add to eucDistImage for each radius
                for (hh=0; hh<mxy; hh++) if (msk1[hh]) {
                    psd[ii]++;
                    // imsk keeps, per pixel, the largest radius class whose widened set has
                    // covered it so far.
                    if (imsk[hh] == 0 || rads[imsk[hh]] < rad) imsk[hh] = ii;
                }
                // psd[ii] now holds the whole area covered at this radius, a cumulative value that
                // is differenced below.
                psd[ii] *= dxy;

                if (jTextAreaLogInfo != null) {
                    String str = "    #pix >= radius: " + anzgr;
                    str += ", processing time: " + xTimer.calcDHMS(System.currentTimeMillis() - ctime);
                    addPrintLog(str, jTextAreaLogInfo, jScrollPaneLogInfo);
                }
                System.gc();
            } // if Radius
        } // for ii
        System.gc();
        // The cumulative areas are kept as psdsum, and psd is rebuilt as per-class differences.
        double psdsum[] = psd;
        psd = new double[rads.length];
        for (jj=0; jj<rads.length-1; jj++) {
            // Clamping keeps psdsum non-increasing so no difference is negative, e.g.
            // [100,60,70,20] becomes [100,60,60,20] and gives psd [40,0,40]; the last psd entry
            // stays 0.
            if (psdsum[jj+1] > psdsum[jj]) psdsum[jj+1] = psdsum[jj];
            psd[jj] = psdsum[jj] - psdsum[jj+1];
        }

        // Calculate weighted mean radius and std.dev.
        double sumPsd = 0.0;
        meanRad = 0.0;
        for (jj=0; jj<psd.length; jj++) {
            sumPsd += psd[jj];
            meanRad += psd[jj] * rads[jj];
        }
        // After clamping the differences telescope, so sumPsd equals psdsum[0] minus the last
        // psdsum entry.
        meanRad /= sumPsd;
        stdRad = 0.0;
        for (jj=0; jj<psd.length; jj++) stdRad += psd[jj]*Math.pow(rads[jj]-meanRad,2.0);
        stdRad = Math.sqrt(stdRad / sumPsd);
        
        Object[] obj = new Object[7];
        obj[0] = anzpix;  obj[1] = rads;      obj[2] = (new Double(meanRad));
        obj[3] = (new Double(stdRad));  obj[4] = psd;    obj[5] = psdsum;
        obj[6] = (new Double(totarea));
        return obj;
    } // calcPSD
    
    // --------------------------------------------------------------------------

    public static void write2Textfile(String ofilnam, String imafilnam, int mx, int my, 
        double dx, double dy, double totarea, double[] rads, double meanRad, double stdRad, 
        double meanRad2, double stdRad2, 
        int[] anzpores, int[] anzpix, double[] psd, double[] psdsum, boolean bNewPsd) {
        xFile neufi = new xFile();

        // The file is opened in write mode, and close at the end must follow all writes.
        neufi.open("W", ofilnam);
        if (bNewPsd) neufi.write("# Continuous PSD evaluation");
        else         neufi.write("# Discrete PSD evaluation");
        neufi.write(xFormat.sprintf("# Image file: %s", (new xParam()).put(imafilnam)));
        neufi.write(xFormat.sprintf("# mx, my: (%d, %d)", (new xParam()).put(mx).put(my) ));
        neufi.write(xFormat.sprintf("# dx, dy: (%f, %f)", (new xParam()).put(dx).put(dy) ));
        neufi.write(xFormat.sprintf("# Total area [mm^2]:                       %16f", (new xParam()).put(totarea) ));
        // In both paths anzpix[0] equals the total number of pore pixels that were counted, and
        // psdsum[0] their area.
        neufi.write(xFormat.sprintf("# Total # pore pixels [#]:                 %16d", (new xParam()).put(anzpix[0]) ));
        neufi.write(xFormat.sprintf("# Total pore area [mm^2]:                  %16f", (new xParam()).put(psdsum[0]) ));
        // %% prints a literal percent sign; the fraction is the pore area over the whole image
        // area.
        neufi.write(xFormat.sprintf("# Total pore fraction [%%]:                 %16f", (new xParam()).put(100.0*psdsum[0]/totarea) ));
        neufi.write(xFormat.sprintf("# Mean pore radius [mm]:                   %16f", (new xParam()).put(meanRad) ));
        neufi.write(xFormat.sprintf("# Std.dev. pore radius [mm]:               %16f", (new xParam()).put(stdRad) ));
        // Negative values mean "not computed" and drop these lines, as the continuous path passes
        // -1.
        if (meanRad2 >= 0) neufi.write(xFormat.sprintf("# Weighted mean pore radius [mm]:          %16f", (new xParam()).put(meanRad2) ));
        if (stdRad2 >= 0) neufi.write(xFormat.sprintf("# Weighted Std.dev. pore radius [mm]:      %16f", (new xParam()).put(stdRad2) ));
        neufi.write(xFormat.sprintf("#"));
        String str;
        if (anzpores == null) {
            neufi.write(xFormat.sprintf("# Pore radius       #pixel >= radius    Pore histogram       Pore area"));
            neufi.write(xFormat.sprintf("#     [mm]              []               [mm^2]               [mm^2]"));
            neufi.write(xFormat.sprintf("# ------------------------------------------------------------------------"));
            int ii;
            // Rows are written while the pixel count is positive; the counts never increase with
            // radius, so this covers the filled classes.
            for (ii=0; ii<rads.length && anzpix[ii] > 0; ii++) {
                str = xFormat.sprintf(" %12.6f       %12d     %16f     %16f", (new xParam()).put(rads[ii]).put(anzpix[ii]).put(psd[ii]).put(psdsum[ii]) );
                neufi.write(str);
            }
            // One more row is written for the first class with zero pixels, so the table ends at
            // zero, e.g. counts [8,8,3,0,0] give rows 0 to 3.
            if (ii < rads.length) {
                str = xFormat.sprintf(" %12.6f       %12d     %16f     %16f", (new xParam()).put(rads[ii]).put(anzpix[ii]).put(psd[ii]).put(psdsum[ii]) );
                neufi.write(str);
            } // if
        } else {
            neufi.write(xFormat.sprintf("# Pore radius       #pores      #pixel >= radius    Pore histogram       Pore area"));
            neufi.write(xFormat.sprintf("#     [mm]            []            []               [mm^2]               [mm^2]"));
            neufi.write(xFormat.sprintf("# ------------------------------------------------------------------------------------"));
            int ii;
            for (ii=0; ii<rads.length && anzpix[ii] > 0; ii++) {
                str = xFormat.sprintf(" %12.6f   %12d    %12d     %16f     %16f", 
                        (new xParam()).put(rads[ii]).put(anzpores[ii]).put(anzpix[ii]).put(psd[ii]).put(psdsum[ii]) );
                neufi.write(str);
            }
            if (ii < rads.length) {
                str = xFormat.sprintf(" %12.6f   %12d    %12d     %16f     %16f", 
                        (new xParam()).put(rads[ii]).put(anzpores[ii]).put(anzpix[ii]).put(psd[ii]).put(psdsum[ii]) );
                neufi.write(str);
            } // if
        } // if
        neufi.close();
    } // write2Textfile
    
    // --------------------------------------------------------------------------
    
    public static void addPrintLog(String text, JTextArea jTextAreaLogInfo, JScrollPane jScrollPaneLogInfo) {
        if (jTextAreaLogInfo != null) {
            String str = jTextAreaLogInfo.getText();
            // The whole text is rebuilt on each call, and every entry, the first included, is
            // preceded by CRLF.
            str += "\r\n" + text;
            jTextAreaLogInfo.setText(str);
            // Setting the view to y = Integer.MAX_VALUE scrolls to the bottom; the scroll pane
            // must be non-null whenever a text area is given.
            jScrollPaneLogInfo.getViewport().setViewPosition(new Point(0,Integer.MAX_VALUE));
        } else {
            // Without a text area, messages go to standard output instead.
            System.out.println(text);
        }
    } // addPrintLog
    
} // xPsdCalc
