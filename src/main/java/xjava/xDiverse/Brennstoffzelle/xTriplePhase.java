/*
 * Measures triple phase boundaries (TPBs) in labelled gray-level images: pixels or voxels whose
 * neighbourhood holds at least three distinct selected phase values. main parses the options and
 * builds the paths. It then calls trip2D once per listed image, or trip3D once for the whole
 * directory volume. Each core routine returns a positional Object[] that outTrip2D or outTrip3D
 * turns into a text report. Both routines run the same steps: mark interface and TPB pixels,
 * measure distances to the nearest TPB, and label connected TPB components. They then test each
 * phase's connectivity from every border and count interface sizes; trip3D also estimates TPB
 * lengths from skeletons.
 */
package xjava.xDiverse.Brennstoffzelle;

import java.awt.Color;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Vector;

import xjava.artzy.xArtzy2D;
import xjava.artzy.xArtzy3D;
import xjava.display.xDisplay;
import xjava.file.xFile;
import xjava.file.xImageVolIO;
import xjava.morph.xEucDistTransDxyzInd;
import xjava.printf.xFormat;
import xjava.printf.xParam;
import xjava.region.xnRegGrow2D;
import xjava.region.xnn7RegGrow3D;
import xjava.topology.xBranch;
import xjava.topology.xNodeBranch;
import xjava.topology.xzNetwork;
import xjava.utilities.xArgs;
import xjava.utilities.xInputArgs;
import xjava.utilities.xList;
import xjava.utilities.xStatistics;
import xjava.utilities.xTimer;
import xjava.utilities.xUnique;

/**
 * All members are static and share no fields, so each image or volume is processed independently
 * of the others.
 */
public class xTriplePhase {
    /**
     * Drives the whole run: reads the options into locals, then either loops over single images
     * (trip2D plus outTrip2D per file) or processes one volume (trip3D plus outTrip3D). A null
     * result from a core routine, which happens when no TPB is found, suppresses the text report.
     */
    public static void main(String[] argv) {
        String inPath = null;
        String outPath = null;
        String preamble = "x";
        boolean xpResults = false;

        String outType = null;      // default: don't write images
        double[] voxelSize = null;
        String sel = "0:2";         // default: three phases 0, 1, 2
        int[] ind = { 0, 1, 2 };
        boolean is3D = false;
        boolean disp = false;
        int v = 0;

        // ========================== no arguments ==> help =====================
        if (argv.length == 0) { argv = new String[] { "-u" }; }

        // ============= get arguments from command line ========================
        Object[] args = xArgs.getArgs(argv,
            "xjava.xDiverse.Brennstoffzelle.xTriplePhase",
            "This program calculates the triple phase boundaries of either " +
            "2D images or 3D image volumes.",
            new xArgs()
            .put("-i  <inputPath>", 's', "Input path (single image or " +
                "directory).  (Default: '" + inPath + "')")
            .put("-o  <outPath>",    's', "Path for output text and images.  " +
                "(Default: '" + outPath + "')")
            .put("-p  <preamble>",   's', "Preamble for the output image " +
                "name.  (Default: '" + preamble + "')")
            .put("-r",               'b', "Assume output path to be relative " +
                "to the input path.  (Default: " + xpResults + ")")
            .put("-t  <outputTyp>",  's', "Type of output images ('o' or " +
                "'O': for the original borders, 't' or 'T': for TPB images, " +
                "i.e. original phase images with overlayed red TPB's, 'c' or " +
                "'C': connectivity images, i.e. original phase images where " +
                "inaccessible regions are printed in blue for each boundary " +
                "plane separatedly; lowercase for gray level, uppercase for " +
                "color images).  (Default: '" + outType + "')")
            .put("-y  <dx dy [dz]>", 'd', "Pixel width in x, y, z.   " +
                "(Default: '" + voxelSize + "')", 0)
            .put("-s",               's', "Indices of those phases that are " +
                "considered to be evaluated (zero based).  " +
                "Example: if the images are containing the images values " +
                "(0, 100, 200, 255) and if -s 0:2 is selected, then the " +
                    "phases 0, 100, 200 are being evaluated." +
                "(Default: '" + sel + "')")
            .put("-z",               'b', "Triple phase boundaries in 3D " +
                "volume (instead of evaluating all 2D images separately)?  " +
                "(Default: '" + is3D + "')")
            .put("-d",               'b', "Display images?  " +
                "(Default: '" + disp + "')")
            .put("-v",               'b', "Verbose?  " +
                "(Default: '" + (v >= 1) + "')")
            .put("-vv",              'b', "Very verbose?  " +
                "(Default: '" + (v >= 2) + "')") );
        // args holds one slot per put(...) above, in the same order, with null for each option not
        // given on the command line. ip walks the slots in that order, so adding or reordering an
        // option means changing both lists together.
        int ip = 0;
        if (args[ip++] != null) { inPath = ((String) args[ip-1]).
            replace('\\', '/'); }
        if (args[ip++] != null) { outPath = ((String) args[ip-1]).
            replace('\\', '/'); }
        if (args[ip++] != null) { preamble = (String) args[ip-1]; }
        // Boolean flags flip their default, so the mere presence of -r turns xpResults on; -z and
        // -d work the same way.
        if (args[ip++] != null) { xpResults = ! xpResults; }
        if (args[ip++] != null) { outType = (String) args[ip-1]; }
        if (args[ip++] != null) { voxelSize = (double[]) args[ip-1]; }
        if (args[ip++] != null) { sel = (String) args[ip-1]; }
        // sel defaults to "0:2", so this parse always runs and replaces the literal ind. The
        // parsed numbers are zero-based positions in the list of distinct image values (uniq in
        // the core routines), not gray values themselves.
        if (sel != null)        { ind = xInputArgs.parseNvariablesInt(sel); }
        if (args[ip++] != null) { is3D = ! is3D; }
        if (args[ip++] != null) { disp = ! disp; }
        // -v is read before -vv, so when both are given the verbosity ends at 2.
        if (args[ip++] != null) { v = 1; }
        if (args[ip++] != null) { v = 2; }

        // ========================== begin =====================================
        long t0 = System.currentTimeMillis();
        // The rebuilt command line is printed in verbose mode and written as the first line of
        // every text report.
        String call = "java xjava.xDiverse.Brennstoffzelle.xTriplePhase";
        for (int a=0; a<argv.length; a++) { call += " " + argv[a]; }
        if (v>=1) { System.out.println("Call: " + call);
                    System.out.println("Start at " +
                        Calendar.getInstance().getTime()); }

        // ========================== initialize ================================
        String[] files = xList.listFiles(inPath, new xTriple_ImageFileFilter(),
            false);
        Object[] results;

        // ========================== calculate for 2D images ===================
        if (! is3D) {
            for (int f=0; f<files.length; f++) {
                // Backslashes are turned into slashes so that the lastIndexOf('/') splits below
                // also work for Windows-style paths.
                files[f] = files[f].replace('\\', '/');
                if (v>=1) { System.out.println("input image: " + files[f]); }

                // output file
                String similarInPath = "";
                String similarFilename = files[f];
                // Splits the input into its directory (keeping the trailing slash) and bare file
                // name; a name without a slash keeps an empty directory part.
                if (files[f].indexOf('/') >= 0) {
                    similarInPath = files[f].substring(0,
                        files[f].lastIndexOf('/')+1);
                    similarFilename = files[f].substring(files[f].
                        lastIndexOf('/')+1);
                }
                // With -r but no -o, results go beside each input file. For "data/img.tif" and
                // preamble "x" the next branch builds "data/" + "" + "/" + "x" + "img.tif" =
                // "data//ximg.tif", and the slash collapse below yields "data/ximg.tif". The
                // assignment persists for later files, where it would be set the same way again.
                if (outPath == null && xpResults) { outPath = ""; }
                String outPathFull = null;
                if (outPath != null) {
                    // -r makes outPath a subdirectory of the input file's directory; without -r it
                    // is used as given.
                    if (xpResults) {
                        outPathFull = similarInPath + outPath + "/" +
                        preamble + similarFilename;
                    } else {
                        outPathFull = outPath + "/" + preamble +
                        similarFilename;
                    }
                    // Repeatedly removes one slash of the first "//" until none is left, e.g.
                    // "a///b" becomes "a//b" and then "a/b".
                    while (outPathFull.indexOf("//") >= 0) {
                        outPathFull = outPathFull.substring(0, outPathFull.
                        indexOf("//")) + outPathFull.substring(outPathFull.
                        indexOf("//")+1); }
                    if (v>=1) { System.out.println("output image: " +
                                outPathFull); }
                }

                // core routine
                results = trip2D(files[f], voxelSize, ind, disp, v, outType,
                                 outPathFull, preamble);

                // output to text file
                if (results != null && outPathFull != null) {
                    // Cuts from the last ".tif" onward, so "out/ximg.tif" gives the report name
                    // "out/ximg.txt". The test is > 0, so a path that starts with ".tif" is left
                    // whole.
                    if (outPathFull.indexOf(".tif") > 0) {
                        outPathFull = outPathFull.substring(0, outPathFull.
                            lastIndexOf(".tif"));
                    }
                    String outPathTxt = outPathFull + ".txt";
                    if (v>=1) { System.out.println("write output to text file \""
                        + outPathTxt + "\""); }
                    // The report is written only when trip2D found at least one TPB and an output
                    // path exists.
                    outTrip2D(outPathTxt, call, results);
                }
            }
        } else {
            // ========================== calculate for 3D volumes ==============

            // input and output paths
            String inPathFinal = inPath + "/";
            // inPath gets a trailing slash and doubled slashes are collapsed, so "vol" and "vol/"
            // both become "vol/".
            while (inPathFinal.indexOf("//") >= 0) {
                inPathFinal = inPathFinal.substring(0, inPathFinal.
                indexOf("//")) + inPathFinal.substring(inPathFinal.indexOf("//")+1);
            }
            if (v>=1) { System.out.println("input path: " + inPathFinal); }

            String outPathFinal = null;
            // With -r the output directory is the input directory, or the -o subdirectory inside
            // it; without -r it is -o alone, and with neither no files are written.
            if (xpResults) {
                if (outPath == null) {
                    outPathFinal = inPathFinal + "/";
                } else {
                    outPathFinal = inPathFinal + "/" + outPath + "/";
                }
            } else if (outPath != null) {
                outPathFinal = outPath + "/";
            }

            // Each branch above ends with "/", so doubled slashes from joining, e.g. "vol//res/",
            // collapse to "vol/res/".
            if (outPathFinal != null) {
                while (outPathFinal.indexOf("//") >= 0) {
                    outPathFinal = outPathFinal.substring(0, outPathFinal.
                    indexOf("//")) + outPathFinal.substring(outPathFinal.indexOf("//")+1);
                }
                if (v>=1) { System.out.println("output path: " + outPathFinal); }
            }

            // core routine
            results = trip3D(inPathFinal, voxelSize, ind, disp, v, outType, outPathFinal,
                             preamble);

            // output to text file
            if (results != null && outPathFinal != null) {
                // Any ".tif" in the directory path is cut from its last occurrence before the
                // fixed report name is appended.
                if (outPathFinal.indexOf(".tif") > 0) {
                    outPathFinal = outPathFinal.substring(0, outPathFinal.
                        lastIndexOf(".tif"));
                }
                // The report for a volume always carries the fixed name xTriplePhase3D.txt,
                // appended to the output directory.
                String outPathTxt = outPathFinal + "xTriplePhase3D.txt";
                if (v>=1) { System.out.println("write output to text file \"" +
                    outPathTxt + "\""); }
                outTrip3D(outPathTxt, call, results);
            }
        }

        // ========================== end =======================================
        if (v>=1) { System.out.println("Finished at " +
                        Calendar.getInstance().getTime());
                    // Elapsed time is measured from t0, taken just after option parsing, and
                    // formatted as days, hours, minutes and seconds.
                    System.out.println("total processing time: " +
                        xTimer.calcDHMS(System.currentTimeMillis() - t0)); }
    }

    // =========================== 2D routine ===================================

    private static Object[] trip2D(String inPathFull, double[] voxelSize,
                                   int[] indices, boolean disp, int v,
                                   String outType, String outPathFull,
                                   String preamble) {
        // trip2D analyses one image. In order, it reads pixels and pixel size, lists the distinct
        // values, and labels each selected pixel as interface or TPB in phaseImageTpbMap. Then it
        // builds a distance map to TPBs, labels 8-connected TPB components, runs border
        // connectivity per phase, and counts interface edges. Image outputs are written along the
        // way according to outType. It returns null when no TPB pixel exists, otherwise a 16-slot
        // result array.
        String L = System.getProperty("line.separator");

        // ========================== read phase image ==========================
        if (v>=1) { System.out.println(L + "read image..."); }
        // readIma returns rows of ints: row 0 the pixel values in row-major order (index = x +
        // y*mx), row 1 the width and height, row 2 bits per pixel and band count.
        int[][] ima = xImageVolIO.readIma(inPathFull);
        int[]   phase = ima[0];
        int     mx = ima[1][0];
        int     my = ima[1][1];
        int     bitsPerPixel = ima[2][0];
        int     bandNo = ima[2][1];
        double  dx = 1;
        double  dy = 1;
        // Without -y the pixel size is read from the image's directory, "." for a bare file name;
        // if that also yields null, both sizes stay 1.
        if (voxelSize == null) {
            String inPath = ".";
            if (inPathFull.indexOf('/') >= 0) {
                inPath = inPathFull.substring(0, inPathFull.lastIndexOf('/'));
            }
            voxelSize = xImageVolIO.readVoxSiz(inPath);
        }
        if (voxelSize != null) {
            // A single size value applies to both axes; a second value overrides dy only.
            if (voxelSize.length > 0) { dx = voxelSize[0]; dy = voxelSize[0]; }
            if (voxelSize.length > 1) { dy = voxelSize[1]; }
        }
        if (v>=1) { System.out.println(mx + " x " + my + " image, " +
                bitsPerPixel + " bits, " + bandNo + " bands, " +
                "pixel size = (" + dx + ", " + dy + ")"); }

        // ========================== get unique values in phase image ==========
        if (v>=1) { System.out.println(L + "get unique array elements " +
            "for determination of the phases..."); }
        // uniq is the list of distinct pixel values that -s indexes into. Only the count is
        // checked, so an index that is too large still passes here and fails later on array
        // access.
        int[] uniq = xUnique.getUnique(phase);
        if (uniq.length < indices.length)
            throw new IllegalArgumentException("******** error xTriplePhase: " +
            "image contains only " + uniq.length + " rather than " +
            indices.length + " phases as you have specified!");

        // Counts the pixels of each distinct value with one full pass per value; the counts go to
        // result slot 4 in uniq order.
        int[] pixCnt = new int[uniq.length];
        for (int i=0; i<uniq.length; i++) {
            int cnt = 0;
            for (int j=0; j<phase.length; j++) {
                if (phase[j] == uniq[i]) { cnt ++; }
            }
            if (v>=1) { xFormat.printf("Value No.%2d = %3d, # = %5d" + L,
                new xParam().put(i).put(uniq[i]).put(cnt)); }
            pixCnt[i] = cnt;
        }

        int[] recode = new int[256];        // optional: inverse index map: uniq --> index
        for (int i=0; i<uniq.length; i++)  { recode[uniq[i]] = i; }
        // unique index for each pair of phase values
        int[][] pairIndex = new int[256][256];
        int counter = 0;
        // Numbers each unordered pair of distinct values once and stores the number symmetrically.
        // For uniq {0, 100, 200}, pair (0,100) gets 0, (0,200) gets 1 and (100,200) gets 2. The
        // 256-wide tables require values in 0..255; larger values throw on indexing. Diagonal
        // entries stay 0 but are never looked up, because callers always pass two different
        // values.
        for (int i=0; i<uniq.length; i++) {
            for (int j=i+1; j<uniq.length; j++) {
                pairIndex[uniq[i]][uniq[j]] = counter;
                pairIndex[uniq[j]][uniq[i]] = counter++;
            }
        }

        // ========================== calculate triple phase boundaries =========
        int[] tpbColor = xDisplay.makeScrambledColorLut();
        // Entry 0 of the scrambled colour table marks TPB pixels. Interface pixels of pair p use
        // entry p+1, so pair 0 never reuses the TPB marker slot.
        int auxiliaryColor = tpbColor[0];
if (v>=1) { System.out.println(L + "get triple phase boundaries..."); }
        // Eight-neighbourhood offsets in three parallel arrays: linear index offset, x offset and
        // y offset.
        int[][] neigh = createNeighbours(mx, my, 8);
        int[] off = neigh[0];
        int[] offx = neigh[1];
        int[] offy = neigh[2];
        int isInSelection;      int neighPhases; 
        // Room for the pixel's own value plus one entry per neighbour, since each neighbour can
        // add at most one value.
        int[] colors = new int[off.length+1];
        // Per-pixel label: 0 for no interface, auxiliaryColor for TPB, and tpbColor[pair+1] for a
        // two-phase interface. Later steps test for 0 and auxiliaryColor, so a change to these
        // codes affects all of them.
        int[] phaseImageTpbMap = new int[phase.length];        
        for (int j=0, i; j<my; j++) {
            for (int k=0; k<mx; k++) {
                i = k + j*mx;
                isInSelection = 0;
                // Only pixels whose value belongs to a selected phase are classified; all others
                // stay 0.
                for (int a=0; a<indices.length && isInSelection == 0; a++) {
                    if (phase[i] == uniq[indices[a]]) { isInSelection = 1; }
                }
                if (isInSelection != 0) {
                    neighPhases = 0;
                    colors[neighPhases ++] = phase[i];
                    for (int m=0; m<off.length; m++) {
                        // The x and y bounds are checked separately because the linear offset
                        // alone wraps at row ends. For example, at x = mx-1 the offset +1 would
                        // land on the first pixel of the next row.
                        if      (0 <= k+offx[m] && k+offx[m] < mx &&
                                 0 <= j+offy[m] && j+offy[m] < my &&
                                 phase[i+off[m]] != phase[i]) {
                            // isInSelection is reused for the neighbour's selection test; the
                            // outer branch has already been entered, so overwriting it here does
                            // not affect that branch.
                            isInSelection = 0;
                            for (int a=0; a<indices.length && isInSelection == 0; a++) {
                                if (phase[i+off[m]] == uniq[indices[a]]) { isInSelection = 1; }
                            }
                            if (isInSelection != 0) {
                                colors[neighPhases ++] = phase[i + off[m]];
                            }
                        }
                    }

                    // distinct phases around this pixel: more than two make a
                    // triple phase boundary, two a phase interface
                    if (neighPhases > 1) {
                        // Sorts the collected values and compacts the distinct ones to the front,
                        // leaving their count in a. A pixel of 100 with differing neighbours 0, 0,
                        // 200 gives [0,0,100,200], compacted to [0,100,200] with a = 3, so it is a
                        // TPB. With neighbours 0 only, a = 2 and the pixel gets
                        // tpbColor[pairIndex[0][100]+1].
                        Arrays.sort(colors, 0, neighPhases);
                        int a = 1;
                        int mark = colors[0];
                        for (int b=0; b<neighPhases; b++) {
                            if (colors[b] != mark) { mark = colors[b]; colors[a++] = mark; }
                        }
                        if (a > 2) { phaseImageTpbMap[i] = auxiliaryColor; }
                        else  { phaseImageTpbMap[i] = tpbColor[pairIndex[colors[0]][colors[1]] + 1]; }
                    }
                }
            }
        }
        // Original-border output: lowercase o writes a gray image, uppercase O writes the colour
        // map. The outer test lowercases outType so that either letter, or display mode, enters.
        if (disp || (outType != null && outPathFull != null &&
            outType.toLowerCase().indexOf("o") >= 0) ) {
            if (outType != null && outType.indexOf("o") >= 0 &&
                outPathFull != null) {
                // The gray version averages the red, green and blue channels of each label colour,
                // so unlabelled pixels stay 0.
                int[] ori = new int[mx*my];
                for (int a=0; a<phaseImageTpbMap.length; a++) {
                    ori[a] = (new Color(phaseImageTpbMap[a]).getRed() +
                             new Color(phaseImageTpbMap[a]).getGreen() +
                             new Color(phaseImageTpbMap[a]).getBlue()) / 3;
                }
                if (v>=1) { System.out.println(
                    "write output original image to " + outPathFull); }
                String outPathM;
                // The suffix is inserted before the first '.' anywhere in the path, so
                // "out/ximg.tif" becomes "out/ximg_ORI.tif". Without a dot, the last character is
                // replaced by the suffix.
                if (outPathFull.indexOf('.') >= 0) {
                    outPathM = outPathFull.substring(0, outPathFull.indexOf('.'))+
                    "_ORI"+outPathFull.substring(outPathFull.indexOf('.'));
                } else {
                    outPathM = outPathFull.substring(0, outPathFull.length()-1) +
                    "_ORI";
                }
                xImageVolIO.writeIma(outPathM, ori, mx, my);
            }
            // Reached when display is on or O is requested; the colour map is shown and/or written
            // unchanged.
            if (disp || outType.indexOf("O") >= 0) {
                if (disp) { xDisplay.DispRgbIma(mx, my, phaseImageTpbMap,
                    "Original image", true); }
                if (outType != null && outType.indexOf("O") >= 0 &&
                    outPathFull != null) {
                    if (v>=1) { System.out.println(
                        "write output original image to " + outPathFull); }
                    String outPathM;
                    if (outPathFull.indexOf('.') >= 0) {
                        outPathM = outPathFull.substring(0, outPathFull.indexOf('.'))+
                        "_ORI"+outPathFull.substring(outPathFull.indexOf('.'));
                    } else {
                        outPathM = outPathFull.substring(0, outPathFull.length()-1) +
                        "_ORI";
                    }
                    xImageVolIO.writeRgbIma(outPathM, phaseImageTpbMap, mx, my);
                }
            }
        }

        // ========================== euclidean distance map to TPB's ===========
if (v>=1) {
    System.out.println("calculate euclidian distance map..."); }
        // The mask marks every pixel except TPB pixels. While building it, the loop also notes
        // whether any TPB exists.
        boolean[] maskToTpb = new boolean[phaseImageTpbMap.length];
        boolean anyTpbPresent = false;
        for (int a=0; a<phaseImageTpbMap.length; a++) {
            if (phaseImageTpbMap[a] != auxiliaryColor) { maskToTpb[a] = true; }
            else { anyTpbPresent = true; }
        }
        // Returning null here makes main skip the report, and all later steps can rely on at least
        // one TPB pixel and therefore at least one TPB component.
        if (! anyTpbPresent) {
            if (v>=1) { System.out.println("xTriplePhase: no triple phases " +
                "found in image " + inPathFull); }
            return null;
        }
        // The distance transform gets the pixel sizes and a depth of 1. Its first result is used
        // as a per-pixel distance to the nearest TPB in physical units.
        Object[] dists = xEucDistTransDxyzInd.calcDist(mx, my, 1, dx, dy, 1,
            maskToTpb);
        double[] dmap = (double[]) dists[0];
        if (disp) {
            xDisplay.dispGrayRGB(mx, my, dmap, "Distance map", true);
            // The colour scale is normalised by the largest distance found on labelled pixels, so
            // the farthest interface pixel gets the last table entry.
            double maxDist = 0;
            for (int a=0; a<phaseImageTpbMap.length; a++) {
                if      (phaseImageTpbMap[a] != 0 && dmap[a] > maxDist) {
                            maxDist = dmap[a]; }
            }
            int[][] lut = xDisplay.makeColorLut();
            int dispBlack = new Color(0, 0, 0).getRGB();
            int dispWhite = new Color(255, 255, 255).getRGB();
            int[] map = new int[phaseImageTpbMap.length];
            for (int a=0; a<phaseImageTpbMap.length; a++) {
                map[a] = dispBlack;
                if      (phaseImageTpbMap[a] == auxiliaryColor) {
                         map[a] = auxiliaryColor; }
                else if (phaseImageTpbMap[a] != 0) {
                    // With a 256-entry table, a pixel at half of maxDist maps to round(255 * 0.5)
                    // = 128.
                    int ind = (int) Math.round(
                              (lut.length - 1) * dmap[a] / maxDist);
                    map[a] = new Color(lut[ind][0], lut[ind][1],
                             lut[ind][2]).getRGB(); }
            }
            xDisplay.DispRgbIma(mx, my, map, "Distance map on interfaces", true);
        }

        // ========================== calc dists to triple phase boundaries =====
        if (v>=1) { System.out.println("get closest distances from " +
            "all interfaces to triple phase boundaries..."); }
        // For each ordered pair of selected phases (i, j), this averages the distance to the
        // nearest TPB over phase-i pixels labelled as the i/j interface. It also counts those
        // pixels, so [i][j] and [j][i] measure opposite sides of the interface.
        double[][] distTpbThis2surf = new double[indices.length][indices.length];
        int[][] distTpbCounter = new int[indices.length][indices.length];
        for (int i=0; i<indices.length; i++) {
            for (int j=0; j<indices.length; j++) {
                if (i != j) {
                    counter = 0;
                    // The pair colour is looked up from the pixel's own value and phase j's value;
                    // i != j guarantees two different values, so the diagonal of pairIndex is
                    // never used.
                    for (int k=0; k<phaseImageTpbMap.length; k++) {
                        if (phase[k] == uniq[indices[i]] &&
                            phaseImageTpbMap[k] == tpbColor[pairIndex[
                            phase[k]][uniq[indices[j]]] + 1]) {
                            distTpbThis2surf[i][j] += dmap[k];
                            counter ++;
                        }
                    }
                    // When no pixel matches, this is 0/0 in double arithmetic and the mean becomes
                    // NaN, which is reported as is.
                    distTpbThis2surf[i][j] /= (double) counter;
                    distTpbCounter[i][j] = counter;
                    if (v>=1) { xFormat.printf(
                        "Surface %3d <--> %3d: # border length: %6d, " +
                        "mean dist. to nearest 3-phase boundary: %10.4f" +
                        L, new xParam().put(uniq[indices[i]]).put(
                        uniq[indices[j]]).put(distTpbCounter[i][j]).
                        put(distTpbThis2surf[i][j])); }
                }
            }
        }

        // ========================== count # tpb's =============================
        if (v>=1) { System.out.println(L + "count total number of "
                                          + "triple phase boundaries..."); }
        // Counts TPB pixels, not components; this total is result slot 5[1] and also bounds the
        // number of components.
        int totalTpbCounter = 0;
        for (int k=0; k<phaseImageTpbMap.length; k++) {
            if (phaseImageTpbMap[k] == auxiliaryColor) {
                totalTpbCounter ++; }
        }
        if (v>=1) { System.out.println("total # triple phase " +
            "boundaries (TPB's): " + totalTpbCounter); }

        // ========================== discrete count # tpb's ====================
        if (v>=1) { System.out.println(L + "count discrete number of "
                                          + "triple phase boundaries..."); }
        boolean[] visited = new boolean[phaseImageTpbMap.length];
        // Each component has at least one pixel, so totalTpbCounter rows are enough for
        // per-component coordinate sums and sizes.
        int[][] aux1 = new int[totalTpbCounter][2];
        int[] aux2 = new int[totalTpbCounter];
        int tpbCounter = 0;
        Vector structs = new Vector();
        int[] str;
        for (int k=0; k<phaseImageTpbMap.length; k++) {
            if (phaseImageTpbMap[k] == auxiliaryColor && ! visited[k]) {
                // Grows the 8-connected set of pixels that carry the TPB label, starting at k.
                // Marking those pixels visited makes each component start only from its lowest
                // index, so components are numbered in scan order.
                str = xnRegGrow2D.reggro2D(mx, my, k, 8, auxiliaryColor,
                                           auxiliaryColor, phaseImageTpbMap);
                structs.add(str);
                for (int a=0, x, y; a<str.length; a++) {
                    visited[str[a]] = true;
                    x = str[a] % mx;
                    y = str[a] / mx;
                    aux1[tpbCounter][0] += x;
                    aux1[tpbCounter][1] += y;
                    aux2[tpbCounter]++;
                }
                // Centre of gravity as rounded mean pixel coordinates. Pixels (2,3), (3,3) and
                // (3,4) sum to (8,10) over 3 pixels, giving (3,3).
                aux1[tpbCounter][0] = (int) Math.round((double)aux1[tpbCounter][0]/
                                      aux2[tpbCounter]);
                aux1[tpbCounter][1] = (int) Math.round((double)aux1[tpbCounter][1]/
                                      aux2[tpbCounter]);
                tpbCounter++;
            }
        }
        // Copies only the filled rows and sizes. The row arrays are shared with aux1, not
        // duplicated.
        int[][] discrTpbCentreOfGravities = new int[tpbCounter][];
        int[] discrTpbListPixelCount = new int[tpbCounter];
        System.arraycopy(aux1, 0, discrTpbCentreOfGravities, 0, tpbCounter);
        System.arraycopy(aux2, 0, discrTpbListPixelCount, 0, tpbCounter);
        // The "2" names refer to the same arrays and are what go into the result.
        int[][] discrTpbCentreOfGravities2 = discrTpbCentreOfGravities;
        int[] discrTpbListPixelCount2 = discrTpbListPixelCount;
if (v>=1) { System.out.println("discrete # triple phase " +
            "boundaries (TPB's): " + tpbCounter); }

        // TPB output: lowercase t writes a binary image with 255 at TPB pixels, uppercase T writes
        // the phase image with TPBs tinted red.
        if (disp || (outType != null && outPathFull != null &&
            outType.toLowerCase().indexOf("t") >= 0) ) {
            if (outType != null && outType.indexOf("t") >= 0 &&
                outPathFull != null) {
                int[] tpb = new int[mx*my];
                for (int a=0; a<phaseImageTpbMap.length; a++) {
                    if (phaseImageTpbMap[a] == auxiliaryColor) { tpb[a] = 255; }
                }
                if (v>=1) { System.out.println("write output TPB image to "
                    + outPathFull); }
                String outPathM;
                if (outPathFull.indexOf('.') >= 0) {
                    outPathM = outPathFull.substring(0, outPathFull.indexOf('.'))+
                    "_TPB"+outPathFull.substring(outPathFull.indexOf('.'));
                } else {
                    outPathM = outPathFull.substring(0, outPathFull.length()-1) +
                    "_TPB";
                }
                xImageVolIO.writeIma(outPathM, tpb, mx, my);
            }
            if (disp || outType.indexOf("T") >= 0) {
                int[] tpbRgb = new int[mx*my];
                for (int a=0; a<phaseImageTpbMap.length; a++) {
                    // The tint keeps red in range: phase 255 gives p = 170 and colour
                    // (255,170,170), phase 0 gives (85,0,0). Other pixels show their phase value
                    // as gray, which needs values of at most 255.
                    int p = 2 * phase[a] / 3;
                    if      (phaseImageTpbMap[a] == auxiliaryColor) {
                        tpbRgb[a] = new Color(p + 85, p, p).getRGB(); }
                    else    { tpbRgb[a] = new Color(phase[a], phase[a],
                              phase[a]).getRGB(); }
                }
                if (disp) { xDisplay.DispRgbIma(mx, my, tpbRgb,
                    "Phases with TPB's", true); }
                if (outType != null && outType.indexOf("T") >= 0 &&
                    outPathFull != null) {
                    if (v>=1) { System.out.println("write output TPB image to "
                        + outPathFull); }
                    String outPathM;
                    if (outPathFull.indexOf('.') >= 0) {
                        outPathM = outPathFull.substring(0, outPathFull.indexOf('.'))+
                        "_TPB"+outPathFull.substring(outPathFull.indexOf('.'));
                    } else {
                        outPathM = outPathFull.substring(0, outPathFull.length()-1)+
                        "_TPB";
                    }
                    xImageVolIO.writeRgbIma(outPathM, tpbRgb, mx, my);
                }
            }
        }

        // ========================== calc connectivity to TPB's ================
        if (v>=1) { System.out.println("check percolation of all phases " +
            "at each triple phase boundary..."); }

        // edge connectivity flags per edge and phase, and per TPB and phase
        int[][] p1c = new int[4][indices.length];
        // Connectivity bits per edge and phase (p1c) and per TPB component and phase (p1t): 1
        // left, 2 top, 8 right, 16 bottom. Bit 4 is left free, so the layout matches the 3D codes,
        // where 4 is the front face.
        int[][] p1t = new int[tpbCounter][indices.length];

        // init phase connectivity image(s)
        int[][] conImg = null;
        // One colour image per edge, starting as a bluish version of the phase image. Phase 200
        // gives p = 50 and colour (114,114,241); pixels reached from that edge are later repainted
        // gray.
        if (disp || (outType != null && outType.indexOf("C") >= 0 &&
            outPathFull != null)) {
            conImg = new int[4][mx*my];
            for (int a=0, p; a<conImg.length; a++) {
                for (int k=0; k<phase.length; k++) {
                    p = phase[k] / 4;
                    conImg[a][k] = new Color(p + 64, p + 64, p + 191).getRGB();
                }
            }
        }
        int[][] conImgWrite = null;
        // Gray counterpart for lowercase c: every pixel starts at 255, and reached pixels get
        // their phase value.
        if (outType != null && outType.indexOf("c") >= 0 &&
            outPathFull != null) {
            conImgWrite = new int[4][mx*my];
            for (int a=0; a<conImgWrite.length; a++) {
                for (int k=0; k<phase.length; k++) {
                    conImgWrite[a][k] = 255;
                }
            }
        }

        // loop over phases
        int[] border1;
        // All selected phases write into the same four per-edge images. A TPB pixel reachable in
        // several phases ends up with the last phase's value.
        for (int i=0; i<indices.length; i++) {
            if (v>=2) { System.out.println("work on phase " + i + " at " +
                        Calendar.getInstance().getTime() + "..."); }
            // make mask from this phase and all tpb's
            boolean[] mask = new boolean[phase.length];
            // TPB pixels are added to the phase mask so that growth can pass through them, joining
            // regions of this phase that touch only across a TPB.
            for (int a=0; a<phase.length; a++) {
                if (phase[a] == uniq[indices[i]] ||
                    phaseImageTpbMap[a] == auxiliaryColor) {
                    mask[a] = true;
                }
            }

            // loop over the 4 edges of the image
            for (int b=0; b<4; b++) {
                if (v>=2) { System.out.println("..." + "border  " + b + " at " +
                            Calendar.getInstance().getTime() + "..."); }

                // set the pixels at this edge to start growing from
                counter = 0;
                // Seed indices for the current edge: column x = 0, row y = 0, column x = mx-1 or
                // row y = my-1.
                switch (b) {
                    case 0:     // left
                        border1 = new int[my];
                        for (int a = 0; a < my; a++) { border1[counter++] = a*mx + 0; }
                        break;
                    case 1:     // top
                        border1 = new int[mx];
                        for (int a = 0; a < mx; a++) { border1[counter++] = a; }
                        break;
                    case 2:     // right
                        border1 = new int[my];
                        for (int a = 0; a < my; a++) { border1[counter++] = a*mx + mx-1; }
                        break;
                    case 3:     // bottom
                        border1 = new int[mx];
                        for (int a = 0; a < mx; a++) { border1[counter++] = a + (my-1)*mx; }
                        break;
                    default:    border1 = null;
                        break;
                }

                if (v>=2) { System.out.println("    " + "reggro2D"); }
                // Gets, with 8-connectivity, the indices of mask pixels reachable from the edge
                // seeds; mask2 turns that list into a per-pixel lookup.
                int[] border = xnRegGrow2D.reggro2D(mx, my, border1, 8, mask);
                boolean[] mask2 = new boolean[phase.length];
                for (int a=0; a<border.length; a++) { mask2[border[a]] = true; }

                // put the connected phases in mask in a color image
                // (i.e. original phase image with overlayed connected phases in color)
                if (border.length > 0 && disp || (outType != null &&
                    outPathFull != null && outType.toLowerCase().
                    indexOf("c") >= 0) ) {
                    // Entered when display is on and something was reached, or when any
                    // connectivity output is requested. Because && binds before ||, the
                    // reached-pixel test applies only to the display part.
                    if (outType != null && outType.indexOf("c") >= 0 &&
                        outPathFull != null) {
                        for (int a=0; a<border.length; a++) {
                            conImgWrite[b][border[a]] = uniq[indices[i]];
                        }
                        // The images are written only after the last edge of the last phase, when
                        // every phase has painted into them; the file suffix is "_con" plus the
                        // edge number.
                        if (b == conImgWrite.length-1 && i == indices.length-1) {
                            if (v>=1) { System.out.println(
                                "write output connectivity image to " + outPathFull); }
                            for (int a=0; a<conImgWrite.length; a++) {
                                String outPathM;
                                if (outPathFull.indexOf('.') >= 0) {
                                    outPathM = outPathFull.substring(0, outPathFull.indexOf('.'))+
                                    "_con"+a+outPathFull.substring(outPathFull.indexOf('.'));
                                } else {
                                    outPathM = outPathFull.substring(0, outPathFull.length()-1)+
                                    "_con"+a;
                                }
                                xImageVolIO.writeIma(outPathM, conImgWrite[a], mx, my);
                            }
                        }
                    }
                    // The colour images are only allocated when display is on or C is requested,
                    // the same cases that lead here.
                    if (disp || outType.indexOf("C") >= 0) {
                        for (int a=0; a<border.length; a++) {
                            conImg[b][border[a]] = new Color(uniq[indices[i]], uniq[indices[i]], uniq[indices[i]]).getRGB();
                        }
                        if (b == conImg.length-1 && i == indices.length-1) {
                            if (disp) {
                                for (int a=0; a<conImg.length; a++) {
                                    xDisplay.DispRgbIma(mx, my, conImg[a],
                                    "Connectivities from border No. " + a, true);
                                }
                            }
                            if (outType != null && outType.indexOf("C") >= 0 && outPathFull != null) {
                                if (v>=1) { System.out.println(
                                    "write output connectivity image to " + outPathFull); }
                                for (int a=0; a<conImg.length; a++) {
                                    String outPathM;
                                    if (outPathFull.indexOf('.') >= 0) {
                                        outPathM = outPathFull.substring(0, outPathFull.indexOf('.'))+
                                        "_con"+a+outPathFull.substring(outPathFull.indexOf('.'));
                                    } else {
                                        outPathM = outPathFull.substring(0, outPathFull.length()-1)+
                                        "_con"+a;
                                    }
                                    xImageVolIO.writeRgbIma(outPathM, conImg[a], mx, my);
                                }
                            }
                        }
                    }
                }
                // is this phase connected to the edge?
                boolean isConnectedToEdge = false;
                // The phase counts as connected to this edge when any edge seed was reached, which
                // needs a seed pixel of this phase or a TPB pixel on the edge.
                for (int a=0; a<border1.length && ! isConnectedToEdge; a++) {
                    if (mask2[border1[a]]) {
                        isConnectedToEdge = true;
                        switch (b) {
                            case 0:     // left
                                p1c[b][i] |= 1;
                                break;
                            case 1:     // top
                                p1c[b][i] |= 2;
                                break;
                            case 2:     // right
                                p1c[b][i] |= 8;
                                break;
                            case 3:     // bottom
                                p1c[b][i] |= 16;
                                break;
                        }
                    }
                }

                // which TPB's are connected to this edge?
                if (v>=2) { System.out.println("    " + "determine connections"); }
                // A TPB component counts as reachable from this edge in this phase when any of its
                // pixels was reached; each edge sets only its own bit.
                for (int j=0; j<tpbCounter; j++) {
                    isInSelection = 0;
                    str = (int[]) structs.get(j);
                    for (int k=0; k<str.length && isInSelection == 0; k++) {
                        int p = str[k];
                        if (mask2[p]) { isInSelection = 1; }
                    }
                    if (isInSelection==1) {
                        switch (b) {
                            case 0:     // left
                                p1t[j][i] |= 1;
                                break;
                            case 1:     // top
                                p1t[j][i] |= 2;
                                break;
                            case 2:     // right
                                p1t[j][i] |= 8;
                                break;
                            case 3:     // bottom
                                p1t[j][i] |= 16;
                                break;
                        }
                    }
                }
            }
        }
if (v>=1) { System.out.println("count percolating TPB's"); }
        int[] acrTPB0s = new int[indices.length];
        int[] acrTPB1s = new int[indices.length];
        int[] acrTPB2s = new int[indices.length];
        int[] acrTPB3s = new int[indices.length];
        int[] sumPixel0s = new int[indices.length];
        int[] sumPixel1s = new int[indices.length];
        int[] sumPixel2s = new int[indices.length];
        int[] sumPixel3s = new int[indices.length];
        // Discrete counts add one per reachable component, and weighted counts add its pixel
        // count. A 5-pixel component reachable from the left for phase 0 adds 1 to acrTPB0s[0] and
        // 5 to sumPixel0s[0].
        for (int j=0; j<tpbCounter; j++) {
            for (int i=0; i<indices.length; i++) {
                if ((p1t[j][i] & 1) > 0) {
                    acrTPB0s[i]++; sumPixel0s[i] += discrTpbListPixelCount2[j]; }
                if ((p1t[j][i] & 2) > 0) {
                    acrTPB1s[i]++; sumPixel1s[i] += discrTpbListPixelCount2[j];
                }
                if ((p1t[j][i] & 8) > 0) {
                    acrTPB2s[i]++; sumPixel2s[i] += discrTpbListPixelCount2[j];
                }
                if ((p1t[j][i] & 16) > 0) {
                    acrTPB3s[i]++; sumPixel3s[i] += discrTpbListPixelCount2[j];
                }
            }
        }
        // Printed only in verbose mode: the discrete counts first, then the pixel-weighted counts,
        // one block per selected phase.
        if (v>=1) { xFormat.printf(L);
                    for (int i=0; i<indices.length; i++) {
                    xFormat.printf("Discrete count (of total %d) of percolating "+
                        "TPB's for phase %3d:"+L+"                %6d at x == "+
                        "0     %6d at y == 0 "+L+"                %6d at x == mx    %6d at y == "+
                        "my"+L, new xParam().put(tpbCounter).put(uniq[indices[i]]).
                        put(acrTPB0s[i]).put(acrTPB1s[i]).put(acrTPB2s[i]).
                        put(acrTPB3s[i]) ); }
                    xFormat.printf(L);
                    for (int i=0; i<indices.length; i++) {
                    xFormat.printf("Weighted count (of total %d) of percolating "+
                        "TPB's for phase %3d:"+L+"                %6d at x == "+
                        "0     %6d at y == 0 "+L+"                %6d at x == mx    %6d at y == "+
                        "my"+L, new xParam().put(totalTpbCounter).put(
                        uniq[indices[i]]).put(sumPixel0s[i]).put(sumPixel1s[i]).
                        put(sumPixel2s[i]).put(sumPixel3s[i]) );
                };          xFormat.printf(L); }

if (v>=1) { System.out.println("size of interfaces between " +
            "different phases..."); }
        int neighborPhaseCounter = 0;
        int[][] sizesIF = new int[indices.length][indices.length];
        // sizesIF[m][n] counts boundary elements of phase m that face a pixel of phase n, an
        // edge-based interface length that complements the pixel counts in distTpbCounter.
        for (int m=0; m<indices.length; m++) {
            // artzy of this phase
            boolean[] mask = new boolean[phase.length];
            for (int a=0; a<phase.length; a++) {
                if (phase[a] == uniq[indices[m]]) { mask[a] = true; }
            }
            // Each entry of nbs carries x, y and an index into xArtzy2D.neighPixel; adding that
            // offset gives the pixel across the boundary element.
            int[][][] nbs = xArtzy2D.artzy2D(mx, my, mask);

            for (int n=0; n<indices.length; n++) {
                if (m != n) {
                    neighborPhaseCounter = 0;
                    for (int o=0; o<nbs.length; o++) {
                        for (int a=0, i, j, k; a<nbs[o].length; a++) {
                            // Neighbours outside the image are not counted, so boundary elements
                            // on the image border add nothing.
                            i = nbs[o][a][0] + xArtzy2D.neighPixel[nbs[o][a][2]][0];
                            j = nbs[o][a][1] + xArtzy2D.neighPixel[nbs[o][a][2]][1];
                            k = i + j * mx;
                            if (0 <= i && i < mx && 0 <= j && j < my && phase[k] ==
                                uniq[indices[n]]) { neighborPhaseCounter ++; }
                        }
                    }
                    sizesIF[m][n] = neighborPhaseCounter;
                }
            }
        }

        // Slot 15 holds a weight of 1 per TPB component, in the place where the 3D result holds
        // TPB lengths.
        double[] weights = new double[tpbCounter];
        Arrays.fill(weights, 1);
        // Result layout: 0 path, 1 size, 2 pixel size, 3 distinct values, 4 pixel counts per
        // value, 5 {components, TPB pixels}, 6 interface pixel counts, 7 mean TPB distances, 8
        // centres, 9 component sizes, 10 p1c, 11 p1t, 12 discrete and 13 weighted percolation
        // counts per edge, 14 interface edges. outTrip2D reads slots by these numbers.
        return new Object[] { inPathFull, new int[] { mx, my },
            new double[] { dx, dy }, uniq,
            pixCnt, new int[] { tpbCounter, totalTpbCounter },
            distTpbCounter, distTpbThis2surf, discrTpbCentreOfGravities2,
            discrTpbListPixelCount2, p1c, p1t, new int[][] { acrTPB0s,
            acrTPB1s, acrTPB2s, acrTPB3s }, new int[][] { sumPixel0s,
            sumPixel1s, sumPixel2s, sumPixel3s },
            sizesIF, weights };
    }

    // =========================== 3D routine ===================================

    private static Object[] trip3D(String inPathFull, double[] voxelSize,
                                   int[] indices, boolean disp, int v,
                                   String outType, String outPathFull,
                                   String preamble) {
        // trip3D mirrors trip2D for a volume: 26-neighbourhood classification, 26-connected
        // components, and six faces instead of four edges. It adds a skeleton-based length for
        // each TPB component and returns the same slot layout with lengths in slot 15. Images are
        // written as volumes into the output directory under name prefixes built from preamble.
        String L = System.getProperty("line.separator");

        // ========================== read phase image ==========================
        if (v>=1) { System.out.println(L + "read image volume..."); }
        // readVol returns width, height and depth as Integers in slots 0 to 2 and the voxel values
        // in slot 3, indexed as x + y*mx + z*mx*my.
        Object[] phase      = xImageVolIO.readVol(inPathFull, 'i', false);
        int     mx          = ((Integer) phase[0]).intValue();
        int     my          = ((Integer) phase[1]).intValue();
        int     mz          = ((Integer) phase[2]).intValue();
        int[]   voxel       = (int[]) phase[3];
        double  dx          = 1;
        double  dy          = 1;
        double  dz          = 1;
        int     bitsPerVoxel;
        int     bandNo;
        // With more than nine slots the volume carries voxel sizes in slots 4 to 6, and bits and
        // bands move to 10 and 11; otherwise they sit in 7 and 8 and the sizes stay 1.
        if (phase.length > 9) {
                dx          = ((Double) phase[4]).doubleValue();
                dy          = ((Double) phase[5]).doubleValue();
                dz          = ((Double) phase[6]).doubleValue();
                bitsPerVoxel= ((Integer) phase[10]).intValue();
                bandNo      = ((Integer) phase[11]).intValue();
        } else {
                bitsPerVoxel= ((Integer) phase[7]).intValue();
                bandNo      = ((Integer) phase[8]).intValue();
        }
        // Command-line sizes override those from the volume. One value sets all three axes; a
        // second sets dy and dz; a third sets dz alone. For example, {0.5, 0.8} gives (0.5, 0.8,
        // 0.8).
        if (voxelSize != null) {
            if (voxelSize.length > 0) { dx = voxelSize[0]; dy = voxelSize[0]; dz = voxelSize[0]; }
            if (voxelSize.length > 1) { dy = voxelSize[1]; dz = voxelSize[1]; }
            if (voxelSize.length > 2) { dz = voxelSize[2]; }
        }
        if (v>=1) { System.out.println(mx + " x " + my + " x " + mz +
                " image, " + bitsPerVoxel + " bits, " + bandNo + " bands, " +
                "voxel size = (" + dx + ", " + dy + ", " + dz + ")"); }

        // ========================== get unique values in phase image ==========
        if (v>=1) { System.out.println(L + "get unique array elements " +
            "for determination of the phases..."); }
        // Same checks as in 2D: only the number of distinct values is compared with the number of
        // selected phases.
        int[] uniq = xUnique.getUnique(voxel);
        if (uniq.length < indices.length)
            throw new IllegalArgumentException("******** error xTriplePhase: " +
            "volume contains only " + uniq.length + " rather than " +
            indices.length + " phases as you have specified!");

        int[] voxCnt = new int[uniq.length];
        for (int i=0; i<uniq.length; i++) {
            int cnt = 0;
            for (int j=0; j<voxel.length; j++) {
                if (voxel[j] == uniq[i]) { cnt ++; }
            }
            if (v>=1) { xFormat.printf("Value No.%2d = %3d, # = %5d" + L,
                new xParam().put(i).put(uniq[i]).put(cnt)); }
            voxCnt[i] = cnt;
        }

        int[] recode = new int[256];        // optional: inverse index map: uniq --> index
        for (int i=0; i<uniq.length; i++)  { recode[uniq[i]] = i; }
        // unique index for each pair of phase values
        int[][] pairIndex = new int[256][256];
        int counter = 0;
        // Same symmetric pair numbering as in 2D, again requiring values in 0..255.
        for (int i=0; i<uniq.length; i++) {
            for (int j=i+1; j<uniq.length; j++) {
                pairIndex[uniq[i]][uniq[j]] = counter;
                pairIndex[uniq[j]][uniq[i]] = counter++;
            }
        }

        // ========================== calculate triple phase boundaries =========
        int[] tpbColor = xDisplay.makeScrambledColorLut();
        int auxiliaryColor = tpbColor[0];
if (v>=1) { System.out.println(L + "get triple phase boundaries..."); }
        // Face, edge and corner neighbours together, with separate x, y and z offsets for bounds
        // checks.
        int[][] neigh = createNeighbours(mx, my, mz, 26);
        int[] off = neigh[0];
        int[] offx = neigh[1];
        int[] offy = neigh[2];
        int[] offz = neigh[3];
        int isInSelection;      int neighPhases;
        int[] colors = new int[off.length+1];
        int[] phaseImageTpbMap = new int[voxel.length];
        for (int g=0, i; g<mz; g++) {
            for (int j=0; j<my; j++) {
                for (int k=0; k<mx; k++) {
                    // Linear voxel index; the per-axis checks below stop offsets from wrapping
                    // across rows or slices.
                    i = k + j*mx + g*mx*my;
                    isInSelection = 0;
                    for (int a=0; a<indices.length && isInSelection == 0; a++) {
                        if (voxel[i] == uniq[indices[a]]) { isInSelection = 1; }
                    }
                    if (isInSelection != 0) {
                        neighPhases = 0;
                        colors[neighPhases ++] = voxel[i];
                        for (int m=0; m<off.length; m++) {
                            // All three coordinates are checked because a linear offset of, for
                            // example, -mx*my-1 at x = 0 would otherwise land in the previous
                            // slice.
                            if      (0 <= k+offx[m] && k+offx[m] < mx &&
                                     0 <= j+offy[m] && j+offy[m] < my &&
                                     0 <= g+offz[m] && g+offz[m] < mz &&
                                     voxel[i+off[m]] != voxel[i]) {
                                isInSelection = 0;
                                for (int a=0; a<indices.length && isInSelection == 0; a++) {
                                    if (voxel[i+off[m]] == uniq[indices[a]]) { isInSelection = 1; }
                                }
                                if (isInSelection != 0) {
                                    colors[neighPhases ++] = voxel[i + off[m]];
                                }
                            }
                        }

                        // distinct phases around this voxel: more than two make a
                        // triple phase boundary, two a phase interface
                        if (neighPhases > 1) {
                            // Same distinct-value compaction as in 2D: three or more distinct
                            // values mark a TPB voxel, two mark an interface voxel with its pair
                            // colour.
                            Arrays.sort(colors, 0, neighPhases);
                            int a = 1;
                            int mark = colors[0];
                            for (int b=0; b<neighPhases; b++) {
                                if (colors[b] != mark) { mark = colors[b]; colors[a++] = mark; }
                            }
                            if (a > 2) { phaseImageTpbMap[i] = auxiliaryColor; }
                            else  { phaseImageTpbMap[i] = tpbColor[pairIndex[colors[0]][colors[1]] + 1]; }
                        }
                    }
                }
            }
        }
        // Volume outputs are written into the output directory with the name prefix preamble +
        // "_ORI_"; the 1024, 1024, 2 arguments are passed through to the volume display.
        if (disp || (outType != null && outPathFull != null &&
            outType.toLowerCase().indexOf("o") >= 0) ) {
            if (outType != null && outType.indexOf("o") >= 0 &&
                outPathFull != null) {
                int[] ori = new int[mx*my*mz];
                for (int a=0; a<phaseImageTpbMap.length; a++) {
                    ori[a] = (new Color(phaseImageTpbMap[a]).getRed() +
                             new Color(phaseImageTpbMap[a]).getGreen() +
                             new Color(phaseImageTpbMap[a]).getBlue()) / 3;
                }
                if (v>=1) { System.out.println(
                    "write output original volume to " + outPathFull); }
                xImageVolIO.writeVolRGB(outPathFull, preamble + "_ORI_",
                    ori, new int[] { mx, my, mz }, new double[] { dx, dy, dz });
            }
            if (disp || outType.indexOf("O") >= 0) {
                if (disp) { xDisplay.DispRgbVol(mx, my, mz, 1024, 1024, 2,
                    phaseImageTpbMap, "Original volume", true); }
                if (outType != null && outType.indexOf("O") >= 0 &&
                    outPathFull != null) {
                    if (v>=1) { System.out.println("write output original " +
                        "volume to " + outPathFull); }
                    xImageVolIO.writeVolRGB(outPathFull, preamble + "_ORI_",
                        phaseImageTpbMap, new int[] { mx, my, mz }, new double[] {
                        dx, dy, dz });
                }
            }
        }

        // ========================== euclidean distance map to TPB's ===========
if (v>=1) {
    System.out.println("calculate euclidian distance map..."); }
        // Every non-TPB voxel is marked for the distance transform; a volume without TPB voxels
        // returns null and gets no report.
        boolean[] maskToTpb = new boolean[phaseImageTpbMap.length];
        boolean anyTpbPresent = false;
        for (int a=0; a<phaseImageTpbMap.length; a++) {
            if (phaseImageTpbMap[a] != auxiliaryColor) { maskToTpb[a] = true; }
            else { anyTpbPresent = true; }
        }
        if (! anyTpbPresent) {
            if (v>=1) { System.out.println("xTriplePhase: no triple phases " +
                "found in volume " + inPathFull); }
            return null;
        }
        // Anisotropic voxel sizes go into the transform, so distances are in physical units along
        // all three axes.
        Object[] dists = xEucDistTransDxyzInd.calcDist(mx, my, mz, dx, dy, dz,
            maskToTpb);
        double[] dmap = (double[]) dists[0];
        if (disp) {
            xDisplay.dispGrayRGBvol(mx, my, mz, dmap, 1024, 1024, 2,
                "Distance map", true, false);
            double maxDist = 0;
            for (int a=0; a<phaseImageTpbMap.length; a++) {
                if      (phaseImageTpbMap[a] != 0 && dmap[a] > maxDist) {
                            maxDist = dmap[a]; }
            }
            int[][] lut = xDisplay.makeColorLut();
            int dispBlack = new Color(0, 0, 0).getRGB();
            int dispWhite = new Color(255, 255, 255).getRGB();
            int[] map = new int[phaseImageTpbMap.length];
            for (int a=0; a<phaseImageTpbMap.length; a++) {
                map[a] = dispBlack;
                if      (phaseImageTpbMap[a] == auxiliaryColor) {
                         map[a] = auxiliaryColor; }
                else if (phaseImageTpbMap[a] != 0) {
                    int ind = (int) Math.round(
                              (lut.length - 1) * dmap[a] / maxDist);
                    map[a] = new Color(lut[ind][0], lut[ind][1],
                             lut[ind][2]).getRGB(); }
            }
            xDisplay.DispRgbVol(mx, my, mz, 1024, 1024, 2, map,
                "Distance map on interfaces", true);
        }

        // ========================== calc dists to triple phase boundaries =====
        if (v>=1) { System.out.println("get closest distances from " +
            "all interfaces to triple phase boundaries..."); }
        // Same ordered-pair statistics as in 2D, per voxel; a pair without matching voxels gives
        // NaN.
        double[][] distTpbThis2surf = new double[indices.length][indices.length];
        int[][] distTpbCounter = new int[indices.length][indices.length];
        for (int i=0; i<indices.length; i++) {
            for (int j=0; j<indices.length; j++) {
                if (i != j) {
                    counter = 0;
                    for (int k=0; k<phaseImageTpbMap.length; k++) {
                        if (voxel[k] == uniq[indices[i]] &&
                            phaseImageTpbMap[k] == tpbColor[pairIndex[
                            voxel[k]][uniq[indices[j]]] + 1]) {
                            distTpbThis2surf[i][j] += dmap[k];
                            counter ++;
                        }
                    }
                    distTpbThis2surf[i][j] /= (double) counter;
                    distTpbCounter[i][j] = counter;
                    if (v>=1) { xFormat.printf(
                        "Surface %3d <--> %3d: # border length: %6d, " +
                        "mean dist. to nearest 3-phase boundary: %10.4f" +
                        L, new xParam().put(uniq[indices[i]]).put(
                        uniq[indices[j]]).put(distTpbCounter[i][j]).
                        put(distTpbThis2surf[i][j])); }
                }
            }
        }

        // ========================== count # tpb's =============================
        if (v>=1) { System.out.println(L + "count total number of "
                                          + "triple phase boundaries..."); }
        int totalTpbCounter = 0;
        for (int k=0; k<phaseImageTpbMap.length; k++) {
            if (phaseImageTpbMap[k] == auxiliaryColor) {
                totalTpbCounter ++; }
        }
        if (v>=1) { System.out.println("total # triple phase " +
            "boundaries (TPB's): " + totalTpbCounter); }

        // ========================== discrete count # tpb's ====================
        if (v>=1) { System.out.println(L + "count discrete number of "
                                          + "triple phase boundaries..."); }
        boolean[] visited = new boolean[phaseImageTpbMap.length];
        // Three coordinate sums per component, again bounded by the number of TPB voxels.
        int[][] aux1 = new int[totalTpbCounter][3];
        int[] aux2 = new int[totalTpbCounter];
        int tpbCounter = 0;
        Vector structs = new Vector();
        int[] str;
        for (int k=0; k<phaseImageTpbMap.length; k++) {
            if (phaseImageTpbMap[k] == auxiliaryColor && ! visited[k]) {
                // 26-connected growth over TPB-labelled voxels; components are numbered in
                // ascending order of their lowest voxel index.
                str = xnn7RegGrow3D.reggro3D(mx, my, mz, k, 26,
                            auxiliaryColor, auxiliaryColor, phaseImageTpbMap);
                structs.add(str);
                for (int a=0, x, y, z; a<str.length; a++) {
                    visited[str[a]] = true;
                    // Decodes the linear index: with mx = 10 and my = 20, index 1234 gives x = 4,
                    // y = 123 % 20 = 3 and z = 1234 / 200 = 6.
                    x = str[a] % mx;
                    y = str[a] / mx % my;
                    z = str[a] / (mx * my);
                    aux1[tpbCounter][0] += x;
                    aux1[tpbCounter][1] += y;
                    aux1[tpbCounter][2] += z;
                    aux2[tpbCounter]++;
                }
                aux1[tpbCounter][0] = (int) Math.round(
                    (double) aux1[tpbCounter][0] / aux2[tpbCounter]);
                aux1[tpbCounter][1] = (int) Math.round(
                    (double) aux1[tpbCounter][1] / aux2[tpbCounter]);
                aux1[tpbCounter][2] = (int) Math.round(
                    (double) aux1[tpbCounter][2] / aux2[tpbCounter]);
                tpbCounter++;
            }
        }
        // Trims to the found components; the rows stay shared with aux1.
        int[][] discrTpbCentreOfGravities = new int[tpbCounter][];
        int[] discrTpbListVoxelCount = new int[tpbCounter];
        System.arraycopy(aux1, 0, discrTpbCentreOfGravities, 0, tpbCounter);
        System.arraycopy(aux2, 0, discrTpbListVoxelCount, 0, tpbCounter);
        int[][] discrTpbCentreOfGravities2 = discrTpbCentreOfGravities;
        int[] discrTpbListVoxelCount2 = discrTpbListVoxelCount;
if (v>=1) { System.out.println("discrete # triple phase " +
            "boundaries (TPB's): " + tpbCounter); }

        if (disp || (outType != null && outPathFull != null &&
            outType.toLowerCase().indexOf("t") >= 0) ) {
            if (outType != null && outType.indexOf("t") >= 0 &&
                outPathFull != null) {
                int[] tpb = new int[mx*my*mz];
                for (int a=0; a<phaseImageTpbMap.length; a++) {
                    if (phaseImageTpbMap[a] == auxiliaryColor) { tpb[a] = 255; }
                }
                if (v>=1) { System.out.println("write output TPB image to "
                    + outPathFull); }
                // The binary TPB volume, 255 at TPB voxels, is written under the prefix preamble +
                // "_TPB_".
                xImageVolIO.writeVol(outPathFull, preamble + "_TPB_", false,
                    tpb, new int[] { mx, my, mz }, new double[] { dx, dy, dz });
            }
            if (disp || outType.indexOf("T") >= 0) {
                int[] tpbRgb = new int[mx*my*mz];
                for (int a=0; a<phaseImageTpbMap.length; a++) {
                    // Same red tint as in 2D, which needs voxel values of at most 255.
                    int p = 2 * voxel[a] / 3;
                    if      (phaseImageTpbMap[a] == auxiliaryColor) {
                        tpbRgb[a] = new Color(p + 85, p, p).getRGB(); }
                    else    { tpbRgb[a] = new Color(voxel[a], voxel[a],
                              voxel[a]).getRGB(); }
                }
                if (disp) { xDisplay.DispRgbVol(mx, my, mz, 1024, 1024, 2, tpbRgb,
                    "Phases with TPB's", true); }
                if (outType != null && outType.indexOf("T") >= 0 &&
                    outPathFull != null) {
                    if (v>=1) { System.out.println("write output TPB image " +
                        "volume to " + outPathFull); }
                    xImageVolIO.writeVolRGB(outPathFull, preamble + "_TPB_",
                        tpbRgb, new int[] { mx, my, mz }, new double[] { dx, dy, dz });
                }
            }
        }

        // ========================== calc connectivity to TPB's ================
        if (v>=1) { System.out.println("check percolation of all phases " +
            "at each triple phase boundary..."); }

        // surface connectivity flags per surface and phase, and per TPB and phase
        int[][] p1c = new int[6][indices.length];
        // Six bits per face: 1 x = 0, 2 y = 0, 4 z = 0, 8 x = mx-1, 16 y = my-1, 32 z = mz-1.
        int[][] p1t = new int[tpbCounter][indices.length];

        // init phase connectivity image(s)
        int[][] conImg = null;
        if (disp || (outType != null && outType.indexOf("C") >= 0 &&
            outPathFull != null)) {
            // Six colour volumes, one per face, starting from the bluish phase rendering.
            conImg = new int[6][mx*my*mz];
            for (int a=0, p; a<conImg.length; a++) {
                for (int k=0; k<voxel.length; k++) {
                    p = voxel[k] / 4;
                    conImg[a][k] = new Color(p + 64, p + 64, p + 191).getRGB();
                }
            }
        }
        int[][] conImgWrite = null;
        if (outType != null && outType.indexOf("c") >= 0 &&
            outPathFull != null) {
            conImgWrite = new int[6][mx*my*mz];
            for (int a=0; a<conImgWrite.length; a++) {
                for (int k=0; k<voxel.length; k++) {
                    conImgWrite[a][k] = 255;
                }
            }
        }

        // loop over phases
        int[] face1;
        // Each phase mask includes all TPB voxels, so growth from a face can cross TPBs, as in 2D.
        for (int i=0; i<indices.length; i++) {
            if (v>=2) { System.out.println("work on phase " + i + " at " +
                        Calendar.getInstance().getTime() + "..."); }
            // make mask from this phase and all tpb's
            boolean[] mask = new boolean[voxel.length];
            for (int a=0; a<voxel.length; a++) {
                if (voxel[a] == uniq[indices[i]] ||
                    phaseImageTpbMap[a] == auxiliaryColor) {
                    mask[a] = true;
                }
            }

            // loop over the 6 surfaces of the volume
            for (int b=0; b<6; b++) {
                if (v>=2) { System.out.println("...surface  " + b + " at " +
                            Calendar.getInstance().getTime() + "..."); }

                // set the voxels at this surface to start growing from
                counter = 0;
                // Seeds cover a whole face: x = 0, y = 0, z = 0, x = mx-1, y = my-1 or z = mz-1.
                // In the z faces the outer loop variable runs over y.
                switch (b) {
                    case 0:     // left
                        face1 = new int[my*mz];
                        for (int g = 0; g < mz; g++) {
                            for (int a = 0; a < my; a++) { face1[counter++] = a*mx + 0 + g*mx*my; }
                        }
                        break;
                    case 1:     // top
                        face1 = new int[mx*mz];
                        for (int g = 0; g < mz; g++) {
                            for (int a = 0; a < mx; a++) { face1[counter++] = a + g*mx*my; }
                        }
                        break;
                    case 2:     // front
                        face1 = new int[mx*my];
                        for (int g = 0; g < my; g++) {
                            for (int a = 0; a < mx; a++) { face1[counter++] = a + g*mx; }
                        }
                        break;
                    case 3:     // right
                        face1 = new int[my*mz];
                        for (int g = 0; g < mz; g++) {
                            for (int a = 0; a < my; a++) { face1[counter++] = a*mx + mx-1 + g*mx*my; }
                        }
                        break;
                    case 4:     // bottom
                        face1 = new int[mx*mz];
                        for (int g = 0; g < mz; g++) {
                            for (int a = 0; a < mx; a++) { face1[counter++] = a + (my-1)*mx + g*mx*my; }
                        }
                        break;
                    case 5:     // rear
                        face1 = new int[mx*my];
                        for (int g = 0; g < my; g++) {
                            for (int a = 0; a < mx; a++) { face1[counter++] = a + g*mx + (mz-1)*mx*my; }
                        }
                        break;
                    default:    face1 = null;
                        break;
                }

                if (v>=2) { System.out.println("    reggro3D at " +
                    Calendar.getInstance().getTime() + "..."); }
                // Gets, with 26-connectivity, the indices of mask voxels reachable from the face
                // seeds.
                int[] face = xnn7RegGrow3D.reggro3D(mx, my, mz, face1, 26, mask);
                boolean[] mask2 = new boolean[voxel.length];
                for (int a=0; a<face.length; a++) { mask2[face[a]] = true; }

                // put the connected phases in mask in a color image
                // (i.e. original volume with overlayed connected phases in color)
                if (face.length > 0 && disp || (outType != null &&
                    outPathFull != null && outType.toLowerCase().
                    indexOf("c") >= 0) ) {
                    // Same precedence as in 2D: the reached-voxel test guards only the display
                    // part.
                    if (outType != null && outType.indexOf("c") >= 0 &&
                        outPathFull != null) {
                        for (int a=0; a<face.length; a++) {
                            conImgWrite[b][face[a]] = uniq[indices[i]];
                        }
                        if (b == conImgWrite.length-1 && i == indices.length-1) {
                            if (v>=1) { System.out.println("write output " +
                                "connectivity image volume to " + outPathFull); }
                            for (int a=0; a<conImgWrite.length; a++) {
                                String outPathM;
                                if (outPathFull.indexOf('.') >= 0) {
                                    outPathM = outPathFull.substring(0, outPathFull.indexOf('.'))+
                                    "_con"+a+outPathFull.substring(outPathFull.indexOf('.'));
                                } else {
                                    outPathM = outPathFull.substring(0, outPathFull.length()-1)+
                                    "_con"+a;
                                }
                                // Each face volume goes into the output directory under the prefix
                                // preamble + "_con" + face number + "_".
                                xImageVolIO.writeVol(outPathFull, preamble + "_con" +
                                    a + "_", false, conImgWrite[a], new int[] { mx,
                                    my, mz }, new double[] { dx, dy, dz });
                            }
                        }
                    }
                    if (disp || outType.indexOf("C") >= 0) {
                        for (int a=0; a<face.length; a++) {
                            conImg[b][face[a]] = new Color(uniq[indices[i]],
                                uniq[indices[i]], uniq[indices[i]]).getRGB();
                        }
                        // Written or shown only after the last face of the last phase, when all
                        // phases have painted into the six volumes.
                        if (b == conImg.length-1 && i == indices.length-1) {
                            if (disp) {
                                for (int a=0; a<conImg.length; a++) {
                                    xDisplay.DispRgbVol(mx, my, mz, 1024, 1024, 2, conImg[a],
                                    "Connectivities from border surface No. " + a, true);
                                }
                            }
                            if (outType != null && outType.indexOf("C") >= 0 && outPathFull != null) {
                                if (v>=1) { System.out.println("write " +
                                    "output connectivity image volume to " + outPathFull); }
                                for (int a=0; a<conImg.length; a++) {
                                    xImageVolIO.writeVolRGB(outPathFull, preamble + "_con" +
                                        a + "_", conImg[a], new int[] { mx, my, mz },
                                        new double[] { dx, dy, dz });
                                }
                            }
                        }
                    }
                }
                // is this phase connected to the surface?
                boolean isConnectedToEdge = false;
                // Sets only the current face's bit, so p1c[b] can hold at most that one bit per
                // phase.
                for (int a=0; a<face1.length && ! isConnectedToEdge; a++) {
                    if (mask2[face1[a]]) {
                        isConnectedToEdge = true;
                        switch (b) {
                            case 0:     // left
                                p1c[b][i] |= 1;
                                break;
                            case 1:     // top
                                p1c[b][i] |= 2;
                                break;
                            case 2:     // front
                                p1c[b][i] |= 4;
                                break;
                            case 3:     // right
                                p1c[b][i] |= 8;
                                break;
                            case 4:     // bottom
                                p1c[b][i] |= 16;
                                break;
                            case 5:     // rear
                                p1c[b][i] |= 32;
                                break;
                        }
                    }
                }

                // which TPB's are connected to this surface?
                if (v>=2) { System.out.println("    determine connections " +
                    "at " + Calendar.getInstance().getTime() + "..."); }
                // A component is reachable from a face when any of its voxels is in mask2.
                for (int j=0; j<tpbCounter; j++) {
                    isInSelection = 0;
                    str = (int[]) structs.get(j);
                    for (int k=0; k<str.length && isInSelection == 0; k++) {
                        int p = str[k];
                        if (mask2[p]) { isInSelection = 1; }
                    }
                    if (isInSelection==1) {
                        switch (b) {
                            case 0:     // left
                                p1t[j][i] |= 1;
                                break;
                            case 1:     // top
                                p1t[j][i] |= 2;
                                break;
                            case 2:     // front
                                p1t[j][i] |= 4;
                                break;
                            case 3:     // right
                                p1t[j][i] |= 8;
                                break;
                            case 4:     // bottom
                                p1t[j][i] |= 16;
                                break;
                            case 5:     // rear
                                p1t[j][i] |= 32;
                                break;
                        }
                    }
                }
            }
        }
if (v>=1) { System.out.println("count percolating TPB's"); }
        int[] acrTPB0s = new int[indices.length];
        int[] acrTPB1s = new int[indices.length];
        int[] acrTPB2s = new int[indices.length];
        int[] acrTPB3s = new int[indices.length];
        int[] acrTPB4s = new int[indices.length];
        int[] acrTPB5s = new int[indices.length];
        int[] sumVoxel0s = new int[indices.length];
        int[] sumVoxel1s = new int[indices.length];
        int[] sumVoxel2s = new int[indices.length];
        int[] sumVoxel3s = new int[indices.length];
        int[] sumVoxel4s = new int[indices.length];
        int[] sumVoxel5s = new int[indices.length];
        // Per face and phase, counts reachable components and sums their voxel counts, exactly as
        // in 2D.
        for (int j=0; j<tpbCounter; j++) {
            for (int i=0; i<indices.length; i++) {
                if ((p1t[j][i] & 1) > 0) {
                    acrTPB0s[i]++; sumVoxel0s[i] += discrTpbListVoxelCount2[j]; }
                if ((p1t[j][i] & 2) > 0) {
                    acrTPB1s[i]++; sumVoxel1s[i] += discrTpbListVoxelCount2[j]; }
                if ((p1t[j][i] & 4) > 0) {
                    acrTPB2s[i]++; sumVoxel2s[i] += discrTpbListVoxelCount2[j];
                }
                if ((p1t[j][i] & 8) > 0) {
                    acrTPB3s[i]++; sumVoxel3s[i] += discrTpbListVoxelCount2[j];
                }
                if ((p1t[j][i] & 16) > 0) {
                    acrTPB4s[i]++; sumVoxel4s[i] += discrTpbListVoxelCount2[j];
                }
                if ((p1t[j][i] & 32) > 0) {
                    acrTPB5s[i]++; sumVoxel5s[i] += discrTpbListVoxelCount2[j];
                }
            }
        }
        if (v>=1) { xFormat.printf(L);
                    for (int i=0; i<indices.length; i++) {
                    xFormat.printf("Discrete count (of total %d) of percolating "+
                        "TPB's for phase %3d:"+L+"                %6d at x == "+
                        "0     %6d at y == 0     %6d at z == 0 "+L+
                        "                %6d at x == mx    %6d at y == "+
                        "my    %6d at z == mz"+L, new xParam().put(tpbCounter).
                        put(uniq[indices[i]]).put(acrTPB0s[i]).put(acrTPB1s[i]).
                        put(acrTPB2s[i]).put(acrTPB3s[i]).put(acrTPB4s[i]).
                        put(acrTPB5s[i]) ); }
                    xFormat.printf(L);
                    for (int i=0; i<indices.length; i++) {
                    xFormat.printf("Weighted count (of total %d) of percolating "+
                        "TPB's for phase %3d:"+L+"                %6d at x == "+
                        "0     %6d at y == 0     %6d at z == 0 "+L+
                        "                %6d at x == mx    %6d at y == "+
                        "my    %6d at z == mz"+L, new xParam().put(totalTpbCounter).
                        put(uniq[indices[i]]).put(sumVoxel0s[i]).put(sumVoxel1s[i]).
                        put(sumVoxel2s[i]).put(sumVoxel3s[i]).put(sumVoxel4s[i]).
                        put(sumVoxel5s[i]) );
                };          xFormat.printf(L); }

if (v>=1) { System.out.println("size of interfaces between " +
            "different phases..."); }
        // Face-based interface area: boundary faces of phase m whose neighbouring voxel belongs to
        // phase n.
        int neighborPhaseCounter = 0;
        int[][] sizesIF = new int[indices.length][indices.length];
        for (int m=0; m<indices.length; m++) {
            // artzy of this phase
            boolean[] mask = new boolean[voxel.length];
            for (int a=0; a<voxel.length; a++) {
                if (voxel[a] == uniq[indices[m]]) { mask[a] = true; }
            }
            // Each entry holds x, y, z and an index into xArtzy3D.neighVoxel that points across
            // the boundary face.
            int[][][] nbs = xArtzy3D.artzy3D(mx, my, mz, mask);

            for (int n=0; n<indices.length; n++) {
                if (m != n) {
                    neighborPhaseCounter = 0;
                    for (int o=0; o<nbs.length; o++) {
                        for (int a=0, i, j, k, l; a<nbs[o].length; a++) {
                            i = nbs[o][a][0] + xArtzy3D.neighVoxel[nbs[o][a][3]][0];
                            j = nbs[o][a][1] + xArtzy3D.neighVoxel[nbs[o][a][3]][1];
                            k = nbs[o][a][2] + xArtzy3D.neighVoxel[nbs[o][a][3]][2];
                            l = i + j * mx + k * mx * my;
                            if (0 <= i && i < mx && 0 <= j && j < my &&
                                0 <= k && k < mz && voxel[l] == uniq[indices[n]]) {
                                neighborPhaseCounter ++; }
                        }
                    }
                    sizesIF[m][n] = neighborPhaseCounter;
                }
            }
        }

        // skeletonize TPB's, find remaining discrete TPB's and their length...
        if (v>=1) { System.out.println("TPB lengths: " + "skeletonizing TPB's..."); }
        // Starts from the full TPB mask; the thinned copy from xzNetwork.thinning keeps only
        // skeleton voxels and is read per component below.
        boolean[] visitedDiscrToTpb = new boolean[phaseImageTpbMap.length];
        for (int i=0; i<phaseImageTpbMap.length; i++) {
            if (phaseImageTpbMap[i] == auxiliaryColor) { visitedDiscrToTpb[i] = true; }
        }
        boolean[] stillToTpb = xzNetwork.thinning(7, mx, my, mz, visitedDiscrToTpb, v>=1);
        int connectivity = 26;
        Vector aux3 = new Vector();
        // Each unprocessed TPB voxel starts one component. The component comes from 26-connected
        // growth over the unthinned TPB mask, and its skeleton voxels are copied into a float
        // mask.
        for (int i=0; i<stillToTpb.length; i++) {
            if (visitedDiscrToTpb[i]) {
                str = xnn7RegGrow3D.reggro3D(mx, my, mz, i, connectivity, visitedDiscrToTpb);
                float[] maskForSkeletonization = new float[voxel.length];
                for (int j=0; j<str.length; j++) {
                    if (stillToTpb[str[j]]) {
                        maskForSkeletonization[str[j]] = 1;
                    }
                }
                // The skeleton is turned into a node-branch graph using the voxel sizes, and the
                // component's length is the sum of its branch lengths ll.
                xNodeBranch graph = new xNodeBranch();
                graph.getFromSkeletonMask(mx, my, mz, dx, dy, dz,
                    maskForSkeletonization, false);
                xBranch[] brn = graph.getBranches();
                double lengthOfTPB = 0;
                for (int j=0; j<brn.length; j++) {
                    lengthOfTPB += brn[j].ll;
                }
                aux3.add(new Double(lengthOfTPB));

                // Clearing the component in both masks ensures each component is measured once.
                // Components are scanned in the same index order as the discrete labelling, and
                // outTrip3D pairs length c with component c.
                for (int j=0; j<str.length; j++) {
                    visitedDiscrToTpb[str[j]] = false;
                    stillToTpb[str[j]] = false;
                }
            }
        }
        // Unboxes the lengths into slot 15 of the result, one entry per processed component.
        double[] discrTpbsLengths = new double[aux3.size()];
        for (int i=0; i<aux3.size(); i++) {
            discrTpbsLengths[i] = ((Double) aux3.get(i)).doubleValue();
        }

        // Same slot layout as trip2D, with a third size entry and six-face arrays in slots 10 to
        // 13, and TPB lengths in slot 15.
        return new Object[] { inPathFull, new int[] { mx, my, mz },
            new double[] { dx, dy, dz }, uniq, voxCnt,
            new int[] { tpbCounter, totalTpbCounter },
            distTpbCounter, distTpbThis2surf, discrTpbCentreOfGravities2,
            discrTpbListVoxelCount2, p1c, p1t, new int[][] { acrTPB0s,
            acrTPB1s, acrTPB2s, acrTPB3s, acrTPB4s, acrTPB5s },
            new int[][] { sumVoxel0s, sumVoxel1s, sumVoxel2s, sumVoxel3s,
            sumVoxel4s, sumVoxel5s }, sizesIF,
            discrTpbsLengths };
    }

    // =========================== subroutines: output ==========================

    private static void outTrip2D(String outPathTxt, String call, Object[] res) {
        // outTrip2D writes the trip2D result slots as labelled lines: the header values, interface
        // statistics, per-edge percolation counts, a per-edge and per-phase flag matrix, and one
        // table row per TPB component. The file is opened with "W" and closed at the end.
        xFile out = new xFile("W", outPathTxt);
        out.write("Call: " + call);
        out.write(xFormat.sprintf("2D image:                                       %s",
            new xParam().put((String) res[0])));
        out.write(xFormat.sprintf("image size in x, y:                             %d, %d",
            new xParam().put(((int[]) res[1])[0]).put(((int[]) res[1])[1])));
        out.write(xFormat.sprintf("pixel size in x, y:                             %f, %f",
            new xParam().put(((double[]) res[2])[0]).
            put(((double[]) res[2])[1])));
        // Values are joined with ", " and the last two characters are cut, so {0, 100, 200} prints
        // as "0, 100, 200".
        String line = xFormat.sprintf("values for all phases in the image:             ");
        for (int i=0; i<((int[]) res[3]).length; i++) {
            line += ((int[]) res[3])[i] + ", "; }
        out.write(line.substring(0, line.length()-2));
        line = xFormat.sprintf("number of pixels per phase:                     ");
        for (int i=0; i<((int[]) res[4]).length; i++) {
            line += ((int[]) res[4])[i] + ", "; }
        out.write(line.substring(0, line.length()-2));
        out.write(xFormat.sprintf("total number of triple phase boundaries:        %d",
            new xParam().put(((int[]) res[5])[0])));
        out.write(xFormat.sprintf("total number of triple phase boundary pixels:   %d",
            new xParam().put(((int[]) res[5])[1])));
        // Phases are numbered here by their position in the selection, not by gray value. The
        // #pixels column comes from slot 6 and the #edges column from slot 14.
        out.write(xFormat.sprintf("border lengths for each phase interface:"));
        for (int i=0; i<((int[][]) res[6]).length; i++) {
            for (int j=0; j<((int[][]) res[6])[i].length; j++) {
                if (j != i) { out.write(xFormat.sprintf("                "+
                    "interface of phases %d <--> %d:   #pixels %8d, #edges "+
                    "%8d", new xParam().put(i).put(j).put(((int[][]) res[6])[i][j]).
                    put(((int[][]) res[14])[i][j]) )); }
            }
        }
        out.write(xFormat.sprintf("mean distance to closest TPB for each phase " +
            "interface:"));
        for (int i=0; i<((double[][]) res[7]).length; i++) {
            for (int j=0; j<((double[][]) res[7])[i].length; j++) {
                if (j != i) { out.write("                interface of phases " +
                    i + " <--> " + j + ":   " + ((double[][]) res[7])[i][j]); }
            }
        }

        // border connectivities as numbers
        line =
        xFormat.sprintf("number of percolating TPB's per boundary, for all "
        + ((int[][]) res[12])[0].length + " phases:");
        // One line per edge, listing the discrete count of each phase in selection order.
        out.write(line);
        for (int i=0; i<((int[][]) res[12]).length; i++) {
            switch (i) {
                case 0:     line=
                "                         boundary at x == 0:    ";
                            break;
                case 1:     line=
                "                         boundary at y == 0:    ";
                            break;
                case 2:     line=
                "                         boundary at x == mx:   ";
                            break;
                case 3:     line=
                "                         boundary at y == my:   ";  break;
            }
            for (int j=0; j<((int[][]) res[12])[i].length; j++) {
                line += xFormat.sprintf("%d, ", new xParam().put(((int[][]) res[12])[i][j]));
            }
            line = line.substring(0, line.length()-2);
            out.write(line);
        }
        // Same layout for the pixel-weighted sums from slot 13.
        String line2 =
        xFormat.sprintf("length of percolating TPB's per boundary, for all "
        + ((int[][]) res[13])[0].length + " phases:");
        out.write(line2);
        for (int i=0; i<((int[][]) res[13]).length; i++) {
            switch (i) {
                case 0:     line2=
                "                         boundary at x == 0:    ";
                            break;
                case 1:     line2=
                "                         boundary at y == 0:    ";
                            break;
                case 2:     line2=
                "                         boundary at x == mx:   ";
                            break;
                case 3:     line2=
                "                         boundary at y == my:   ";  break;
            }
            for (int j=0; j<((int[][]) res[13])[i].length; j++) {
                line2 += xFormat.sprintf("%d, ", new xParam().put(((int[][]) res[13])[i][j]));
            }
            line2 = line2.substring(0, line2.length()-2);
            out.write(line2);
        }

        // border connectivities as matrix of all phases as logicals...
        String[] matrix = new String[((int[][]) res[10]).length];
        // Each edge row shows every phase as a 4-flag tuple in the order x = 0, y = 0, x = mx, y =
        // my. Since p1c[b] only ever holds edge b's own bit, at most one flag per tuple is set.
        for (int i=0; i<((int[][]) res[10]).length; i++) {
            matrix[i] = "                         ";
            for (int j=0; j<((int[][]) res[10])[i].length; j++) {
                matrix[i] += xFormat.sprintf("(%d %d %d %d)  ",
                    new xParam().put((((int[][]) res[10])[i][j] & 1)  > 0).
                                 put((((int[][]) res[10])[i][j] & 2)  > 0).
                                 put((((int[][]) res[10])[i][j] & 8)  > 0).
                                 put((((int[][]) res[10])[i][j] & 16) > 0)
                           );
            }
            matrix[i] = matrix[i].substring(0, matrix[i].length()-2);
        }
        out.write(xFormat.sprintf("percolation between the 4 boundaries (x=0, y=0, x=mx, y=my) of " + ((int[][]) res[12])[0].length + " phases:"));
        // The rule keeps the matrix indent, then fills with dashes and is cut or padded to the
        // exact width of the first matrix row.
        line = matrix[0].substring(0, matrix[0].indexOf("("))+
               "----------------------------------------------------------------";
        while (line.length() < matrix[0].length()) { line += "-"; }
        line = line.substring(0, matrix[0].length());
        out.write(line);
        out.write(matrix[0].substring(0, matrix[0].indexOf("(")) + "percolations of phases 1 to " + ((int[][]) res[12])[0].length);
        out.write(line);
        for (int i=0; i<((int[][]) res[10]).length; i++) {
            out.write(matrix[i]); }

        // tpbs connectivities as matrix...
        int[] sizes = (int[]) res[9];
        // One row per TPB component: index, pixel count, scaled centre and per-phase flag tuples.
        String[] tpbsString = new String[sizes.length];
        // Column width for the index. The tiny addend makes a count of 1 give width 1 rather than
        // 0; a count of 10 gives ceil(1.0000000043) = 2.
        int digits =
            (int) Math.ceil(Math.log((double)sizes.length + 0.0000001) / Math.log(10));
        int maxSize = sizes[0];
        for (int i=0; i<sizes.length; i++) if (sizes[i] > maxSize) { maxSize = sizes[i]; }
        int digits2 =
            (int) Math.ceil(Math.log((double)maxSize + 0.0000001) / Math.log(10));
        // Dropping digits characters from the 15-space pad keeps "No." plus the number at a
        // constant total width, which holds for up to 15 digits.
        String string = "               ";
        for  (int i=0; i<sizes.length; i++) {
            tpbsString[i] =
            xFormat.sprintf(string.substring(digits) + "                         No. %" + digits + "d:   %" + digits2 + "d",
                new xParam().put(i).put(sizes[i]));
        }
        int[][] coords = (int[][]) res[8];
        // Finds the largest scaled coordinate to size the centre columns; results only reach here
        // with at least one component, so row 0 exists.
        int maxCoord = coords[0][0];
        for (int j=0; j<sizes.length; j++) {
            int val1 = (int) Math.ceil(coords[j][0] * ((double[]) res[2])[0]);
            int val2 = (int) Math.ceil(coords[j][1] * ((double[]) res[2])[1]);
            if (val1 > maxCoord) { maxCoord = val1; }
            if (val2 > maxCoord) { maxCoord = val2; }
        }
        // Integer digits plus 10 characters for the point and eight decimals. A largest coordinate
        // of 512 gives width 13, enough for "512.00000000".
        int digits3 = (int) Math.ceil(Math.log((double)maxCoord + 0.0000001) / Math.log(10)) + 10;
        for (int j=0; j<coords.length; j++) {
            tpbsString[j] += xFormat.sprintf("            %" + digits3 + ".8f %" +
                digits3 + ".8f", new xParam().put(coords[j][0] * ((double[]) res[2])[0]).
                                              put(coords[j][1] * ((double[]) res[2])[1]));
        }
        // Per-component flag tuples from p1t, in the same bit order as the edge matrix.
        int[][] matrix2 = (int[][]) res[11];
        for (int j=0; j<sizes.length; j++) {
            tpbsString[j] += "          ";
            for (int i=0; i<matrix2[j].length; i++) {
                tpbsString[j] += xFormat.sprintf("(%d %d %d %d)  ",
                    new xParam().put((matrix2[j][i] & 1)  > 0).
                                 put((matrix2[j][i] & 2)  > 0).
                                 put((matrix2[j][i] & 8)  > 0).
                                 put((matrix2[j][i] & 16) > 0)
                           );
            }
            tpbsString[j] = tpbsString[j].substring(0, tpbsString[j].length()-2);
        }
        out.write(xFormat.sprintf("number of pixels, centre of gravity points in x, y, and percolation to the 4 boundaries (x=0, y=0, x=mx, y=my) of " + ((int[][]) res[12])[0].length + " phases for all TPBs:"));
        // The rule spans a table row: indent up to "No." plus 192 dashes, cut to the length of the
        // first row.
        line = tpbsString[0].substring(0, tpbsString[0].indexOf("No."))+
               "----------------------------------------------------------------"+
               "----------------------------------------------------------------"+
               "----------------------------------------------------------------";
        line = line.substring(0, tpbsString[0].length());
        out.write(line);
        String blanks = "                                                            ";
        // "No." sits at 40 - digits in each row, so the gap after "TPB No.  " is digits - 1
        // blanks; for digits = 2 that is one blank.
        out.write(tpbsString[0].substring(0, tpbsString[0].indexOf("No."))+
        "TPB No.  " + blanks.substring(0, 39-tpbsString[0].indexOf("No.")) +
        "# pixels" + blanks.substring(0, digits2) +
        "     " + "COG x, y  " + blanks.substring(0, 2*digits3) +
        "percolations of phases 1 to " + ((int[][]) res[12])[0].length);
        out.write(line);
        for (int j=0; j<sizes.length; j++) {
            out.write(tpbsString[j]); }
        out.write(line);

        out.close();
    }

    private static void outTrip3D(String outPathTxt, String call, Object[] res) {
        // outTrip3D writes the trip3D result in the same order as outTrip2D. It adds the total,
        // mean and standard deviation of the TPB lengths and a length column in the component
        // table, and uses six-flag tuples for the faces.
        xFile out = new xFile("W", outPathTxt);
        out.write("Call: " + call);
        out.write(xFormat.sprintf("3D image volume:                                %s",
            new xParam().put((String) res[0])));
        out.write(xFormat.sprintf("volume size in x, y, z:                         %d, %d, %d",
            new xParam().put(((int[]) res[1])[0]).
            put(((int[]) res[1])[1]).put(((int[]) res[1])[2])));
        out.write(xFormat.sprintf("voxel size in x, y, z:                          %f, %f, %f",
            new xParam().put(((double[]) res[2])[0]).
            put(((double[]) res[2])[1]).put(((double[]) res[2])[2])));
        String line = xFormat.sprintf("values for all phases in the image:             ");
        for (int i=0; i<((int[]) res[3]).length; i++) {
            line += ((int[]) res[3])[i] + ", "; }
        out.write(line.substring(0, line.length()-2));
        line = xFormat.sprintf("number of voxels per phase:                     ");
        for (int i=0; i<((int[]) res[4]).length; i++) {
            line += ((int[]) res[4])[i] + ", "; }
        out.write(line.substring(0, line.length()-2));
        out.write(xFormat.sprintf("total number of triple phase boundaries:        %d",
            new xParam().put(((int[]) res[5])[0])));
        out.write(xFormat.sprintf("total number of triple phase boundary voxels:   %d",
            new xParam().put(((int[]) res[5])[1])));

        // Lengths come from slot 15. meanStdDev returns the mean first and the standard deviation
        // second.
        double sumLength = 0;
        for (int i=0; i<((double[]) res[15]).length; i++) {
            sumLength += ((double[]) res[15])[i]; }
        double[] meanStD = xStatistics.meanStdDev((double[]) res[15]);
        out.write(xFormat.sprintf("total length of skeletonized TPB's:             %f",
            new xParam().put(sumLength)));
        out.write(xFormat.sprintf("mean / std.dev. length of skeletonized TPB's:   %f (+/- %f)",
            new xParam().put(meanStD[0]).put(meanStD[1])));

        // The #voxels column is slot 6 and the #surfaces column is slot 14, both indexed by
        // position in the selection.
        out.write(xFormat.sprintf("border areas for each phase interface:"));
        for (int i=0; i<((int[][]) res[6]).length; i++) {
            for (int j=0; j<((int[][]) res[6])[i].length; j++) {
                if (j != i) { out.write(xFormat.sprintf("                "+
                    "interface of phases %d <--> %d:   #voxels %8d, #surfaces "+
                    "%8d", new xParam().put(i).put(j).put(((int[][]) res[6])[i][j]).
                    put(((int[][]) res[14])[i][j]) )); }
            }
        }
        out.write(xFormat.sprintf("mean distance to closest TPB for each phase " +
            "interface:"));
        for (int i=0; i<((double[][]) res[7]).length; i++) {
            for (int j=0; j<((double[][]) res[7])[i].length; j++) {
                if (j != i) { out.write("                interface of phases " +
                    i + " <--> " + j + ":   " + ((double[][]) res[7])[i][j]); }
            }
        }

        // border connectivities
        line =
        xFormat.sprintf("number of percolating TPB's per boundary, for all "
        + ((int[][]) res[12])[0].length + " phases:");
        out.write(line);
        // Six rows in face order x = 0, y = 0, z = 0, x = mx, y = my, z = mz, matching the bit
        // order 1 to 32.
        for (int i=0; i<((int[][]) res[12]).length; i++) {
            switch (i) {
                case 0:     line=
                "                         boundary at x == 0:    ";
                            break;
                case 1:     line=
                "                         boundary at y == 0:    ";
                            break;
                case 2:     line=
                "                         boundary at z == 0:    ";
                            break;
                case 3:     line=
                "                         boundary at x == mx:   ";
                            break;
                case 4:     line=
                "                         boundary at y == my:   ";
                            break;
                case 5:     line=
                "                         boundary at z == mz:   ";
                            break;
            }
            for (int j=0; j<((int[][]) res[12])[i].length; j++) {
                line += xFormat.sprintf("%d, ", new xParam().put(((int[][]) res[12])[i][j]));
            }
            line = line.substring(0, line.length()-2);
            out.write(line);
        }
        String line2 =
        xFormat.sprintf("length of percolating TPB's per boundary, for all "
        + ((int[][]) res[13])[0].length + " phases:");
        out.write(line2);
        for (int i=0; i<((int[][]) res[13]).length; i++) {
            switch (i) {
                case 0:     line2=
                "                         boundary at x == 0:    ";
                            break;
                case 1:     line2=
                "                         boundary at y == 0:    ";
                            break;
                case 2:     line2=
                "                         boundary at z == 0:    ";
                            break;
                case 3:     line2=
                "                         boundary at x == mx:   ";
                            break;
                case 4:     line2=
                "                         boundary at y == my:   ";
                            break;
                case 5:     line2=
                "                         boundary at z == mz:   ";
                            break;
            }
            for (int j=0; j<((int[][]) res[13])[i].length; j++) {
                line2 += xFormat.sprintf("%d, ", new xParam().put(((int[][]) res[13])[i][j]));
            }
            line2 = line2.substring(0, line2.length()-2);
            out.write(line2);
        }

        // border connectivities as matrix of all phases as logicals...
        String[] matrix = new String[((int[][]) res[10]).length];
        // Six flags per phase and face; as in 2D, each row can show only its own face's flag.
        for (int i=0; i<((int[][]) res[10]).length; i++) {
            matrix[i] = "                         ";
            for (int j=0; j<((int[][]) res[10])[i].length; j++) {
                matrix[i] += xFormat.sprintf("(%d %d %d %d %d %d)  ",
                    new xParam().put((((int[][]) res[10])[i][j] & 1)  > 0).
                                 put((((int[][]) res[10])[i][j] & 2)  > 0).
                                 put((((int[][]) res[10])[i][j] & 4)  > 0).
                                 put((((int[][]) res[10])[i][j] & 8)  > 0).
                                 put((((int[][]) res[10])[i][j] & 16) > 0).
                                 put((((int[][]) res[10])[i][j] & 32) > 0)
                           );
            }
            matrix[i] = matrix[i].substring(0, matrix[i].length()-2);
        }
        out.write(xFormat.sprintf("percolation between the 6 boundaries (x=0, y=0, z=0, x=mx, y=my, z=mz) of " + ((int[][]) res[12])[0].length + " phases:"));
        line = matrix[0].substring(0, matrix[0].indexOf("("))+
               "----------------------------------------------------------------";
        while (line.length() < matrix[0].length()) { line += "-"; }
        line = line.substring(0, matrix[0].length());
        out.write(line);
        out.write(matrix[0].substring(0, matrix[0].indexOf("(")) + "percolations of phases 1 to " + ((int[][]) res[12])[0].length);
        out.write(line);
        for (int i=0; i<((int[][]) res[10]).length; i++) {
            out.write(matrix[i]); }

        // write sizes, lengths, coordinates and connectivities for all tpbs
        int[] sizes = (int[]) res[9];
        String[] tpbsString = new String[sizes.length];
        // Same index and size width rules as in outTrip2D, with the same small addend.
        int digits = (int) Math.ceil(Math.log((double)sizes.length + 0.0000001) / Math.log(10));
        int maxSize = sizes[0];
        for (int i=0; i<sizes.length; i++) if (sizes[i] > maxSize) { maxSize = sizes[i]; }
        int digits2 =
            (int) Math.ceil(Math.log((double)maxSize + 0.0000001) / Math.log(10));
        String string = "               ";
        for  (int i=0; i<sizes.length; i++) {
            tpbsString[i] =
            xFormat.sprintf(string.substring(digits) + "                         No. %" + digits + "d:   %" + digits2 + "d",
                new xParam().put(i).put(sizes[i]));
        }

        // Appends length c to row c, relying on trip3D having produced the lengths in component
        // order.
        for  (int i=0; i<((double[]) res[15]).length; i++) {
            tpbsString[i] +=            xFormat.sprintf("         %12f",
                new xParam().put(((double[]) res[15])[i])); }

        // The coordinate width is sized from the scaled x and y centres.
        int[][] coords = (int[][]) res[8];
        int maxCoord = coords[0][0];
        for (int j=0; j<sizes.length; j++) {
            int val1 = (int) Math.ceil(coords[j][0] * ((double[]) res[2])[0]);
            int val2 = (int) Math.ceil(coords[j][1] * ((double[]) res[2])[1]);
            if (val1 > maxCoord) { maxCoord = val1; }
            if (val2 > maxCoord) { maxCoord = val2; }
        }
        int digits3 = (int) Math.ceil(Math.log((double)maxCoord + 0.0000001) / Math.log(10)) + 10;
        for (int j=0; j<coords.length; j++) {
            tpbsString[j] += xFormat.sprintf("         %" + digits3 + ".8f %" +
                digits3 + ".8f %" + digits3 + ".8f",
                new xParam().put(coords[j][0] * ((double[]) res[2])[0]).
                             put(coords[j][1] * ((double[]) res[2])[1]).
                             put(coords[j][2] * ((double[]) res[2])[2]));
        }
        int[][] matrix2 = (int[][]) res[11];
        for (int j=0; j<sizes.length; j++) {
            tpbsString[j] += "          ";
            for (int i=0; i<matrix2[j].length; i++) {
                tpbsString[j] += xFormat.sprintf("(%d %d %d %d %d %d)  ",
                    new xParam().put((matrix2[j][i] & 1)  > 0).
                                 put((matrix2[j][i] & 2)  > 0).
                                 put((matrix2[j][i] & 4)  > 0).
                                 put((matrix2[j][i] & 8)  > 0).
                                 put((matrix2[j][i] & 16) > 0).
                                 put((matrix2[j][i] & 32) > 0)
                           );
            }
            tpbsString[j] = tpbsString[j].substring(0, tpbsString[j].length()-2);
        }
        out.write(xFormat.sprintf("number of voxels, centre of gravity points in x, y, z, and percolation to the 6 boundaries (x=0, y=0, z=0, x=mx, y=my, z=mz) of " +
                                   ((int[][]) res[12])[0].length + " phases for all TPBs:"));
        line = tpbsString[0].substring(0, tpbsString[0].indexOf("No."))+
               "----------------------------------------------------------------"+
               "----------------------------------------------------------------"+
               "----------------------------------------------------------------";
        line = line.substring(0, tpbsString[0].length());
        out.write(line);
        String blanks = "                                                            ";
        // The header gap before "COG x, y, z" grows with three coordinate columns of width
        // digits3.
        out.write(tpbsString[0].substring(0, tpbsString[0].indexOf("No."))+
        "TPB No.  " + blanks.substring(0, 39-tpbsString[0].indexOf("No.")) +
        "# voxels" + blanks.substring(0, digits2) +
        "  length         " + "       " +
        "COG x, y, z" + blanks.substring(0, 3*digits3-1) +
        "percolations of phases 1 to " + ((int[][]) res[12])[0].length);
        out.write(line);
        for (int j=0; j<sizes.length; j++) {
            out.write(tpbsString[j]); }
        out.write(line);

        // Closing the file ends the report for the volume.
        out.close();
    }

    // =========================== subroutines ==================================

    private static int[][] createNeighbours(int mx, int my, int neighbours) {
        // Builds 4- or 8-neighbour offsets for an image of width mx; any other count throws.
        // Offsets come out in raster order without the centre. For 8 that is (-1,-1), (0,-1),
        // (1,-1), (-1,0), (1,0), (-1,1), (0,1), (1,1); for 4 it is (0,-1), (-1,0), (1,0), (0,1).
        if (neighbours != 4 && neighbours != 8) {
            throw new IllegalArgumentException("Wrong value for 'neighbours' = " +
                                               neighbours);
        }
        // --- create image neighbourhood-offsets
        int[] offx = new int[neighbours];
        int[] offy = new int[neighbours];
        // |dx|+|dy| is 1 for edge neighbours and 2 for diagonal ones; diagonals are kept only for
        // 8.
        for (int j=-1, i=0; j<=1; j++) {
        for (int h=-1; h<=1; h++) {
            int neigh = Math.abs(h) + Math.abs(j);
            if (neigh == 1 || (neigh == 2 && neighbours == 8)) {
                offx[i]= h;     // --- get offset x
                offy[i]= j;     // --- get offset y
                i++;
            }
        } }
        // Linear offsets wrap across rows, which is why callers check offx and offy. With mx =
        // 100, (1,-1) becomes -99, so pixel 150 at (50,1) reaches 51 at (51,0).
        int[] offset = new int[offx.length];
        for (int i=0; i<offset.length; i++) {
            offset[i] = offx[i] + offy[i] * mx;
        }
        return new int[][] { offset, offx, offy };
    }

    /**
     * 3D counterpart for 6, 18 or 26 neighbours, returning linear, x, y and z offsets in z-major
     * raster order.
     */
    public static int[][] createNeighbours(int mx, int my, int mz, int neighbours) {
        if (neighbours != 6 && neighbours != 18 && neighbours != 26) {
            throw new IllegalArgumentException("Wrong value for 'neighbours' = " +
                                               neighbours);
        }
        int[] xx = new int[neighbours];
        int[] yy = new int[neighbours];
        int[] zz = new int[neighbours];
        int count = 0;
        // --- create volume neighbourhood-offsets
        for (int h=-1; h<=1; h++) {
            for (int j=-1; j<=1; j++) {
                for (int i=-1; i<=1; i++) {
                    // The sum of absolute offsets is 1 for the 6 face neighbours, 2 for the 12
                    // edge neighbours and 3 for the 8 corners, so 6, 18 and 26 fill the arrays
                    // exactly.
                    int neigh = Math.abs(i) + Math.abs(j) + Math.abs(h);
                    if (neigh == 1 || (neigh == 2 && neighbours >= 18) ||
                                      (neigh == 3 && neighbours == 26)) {
                        xx[count] = i;  // --- get offset x
                        yy[count] = j;  // --- get offset y
                        zz[count] = h;  // --- get offset z
                        count++;        // --- # neighbours
                    }
                }
            }
        }
        int[] offset = new int[neighbours];
        for (int i=0; i<offset.length; i++) {
            // With mx = 10 and my = 20, the offset (1,0,-1) becomes 1 - 200 = -199.
            offset[i] = xx[i] + yy[i] * mx + zz[i] * mx * my;
        }
        return new int[][] { offset, xx, yy, zz };
    }
}
