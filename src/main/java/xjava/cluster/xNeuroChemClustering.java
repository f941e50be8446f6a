/*
 * Classifies every pixel or voxel of a stack of same-sized element images into one of the phases
 * listed in a composition table. main reads the options, then calls getElementData to match the
 * table rows to the input images, and imageVals2Coords to turn those images into one feature
 * vector per pixel (or per masked pixel). clusterByNeuronalNetwork trains a classifier on the
 * table compositions and labels each vector. main then merges labels that share a name, colours
 * them, spreads the colours back over the full image grid, and displays or writes the result. The
 * order matters: the file list returned by getElementData replaces the input list, so the image
 * channels read later line up with the rows of the composition matrix.
 */
package xjava.cluster;

import java.awt.Color;
import java.io.File;
import java.io.PrintStream;
import java.util.Calendar;

import org.encog.Encog;
import org.encog.engine.network.activation.ActivationSigmoid;
import org.encog.ml.data.basic.BasicMLData;
import org.encog.ml.data.basic.BasicMLDataSet;
import org.encog.ml.svm.SVM;
import org.encog.ml.svm.training.SVMSearchTrain;
import org.encog.neural.networks.BasicNetwork;
import org.encog.neural.networks.layers.BasicLayer;
import org.encog.neural.networks.training.Train;
import org.encog.neural.networks.training.propagation.resilient.ResilientPropagation;
import org.encog.plugin.system.SystemLoggingPlugin;

import xjava.display.xDisplay;
import xjava.file.xImageVolIO;
import xjava.learning.xBackProp;
import xjava.learning.xPatternList;
import xjava.printf.xFormat;
import xjava.printf.xParam;
import xjava.utilities.xArgs;
import xjava.utilities.xList;
import xjava.utilities.xListImageFilter;
import xjava.utilities.xRandomRGB;
import xjava.utilities.xTimer;
import xjava.utilities.xUnique;

/** <code>xNeuroChemClustering</code> provides clustering of two  
  * dimensional images or volumes with the help of neuronal networks  
  * or support vector machines based on several images of the same size 
  * representing different chemical phases. 
  */
public class xNeuroChemClustering {

    /** elements symbols */
    public static final String ELEMENTS = "H He Li Be B C N O F Ne Na Mg Al Si P S Cl Ar K Ca Sc Ti V Cr Mn Fe Co Ni Cu Zn Ga Ge As Se Br Kr Rb Sr Y Zr Nb Mo Tc Ru Rh Pd Ag Cd In Sn Sb Te I Xe Cs Ba La Ce Pr Nd Pm Sm Eu Gd Tb Dy Ho Er Tm Yb Lu Hf Ta W Re Os Ir Pt Au Hg Tl Pb Bi Po At Rn Fr Ra Ac Th Pa U Np Pu Am Cm Bk Cf Es Fm Md No Lr Rf Db Sg Bh Hs Mt Ds Rg Cn Uut Fl Uup Lv Uus Uuo";
    
    /** systemOut */
    public static PrintStream ps = System.out;

    
    /** main-method
      * @param arg an array of string arguments: (for help just run without argument)
      <pre>
      * -i  <inputPath> Input image path (more than one is possible).  (Default: 'null')
      * -o  <outPath> Path for output image (folder, or file name if multiple image mode is selected).  (Default: 'null')
      * -p  <preamble> Preamble for the output image name (in case of image volumes).  (Default: 'x')
      * -n  <maskPath> Path for mask image (folder, or file name if multiple image mode is selected): if a mask image is defined, the clustering is determined at the masked regions only.  (Default: 'null')
      * -j  <patFile> Input path for list of chemical pattern phases.  (Default: null)
      * -w  <molwFile> Input path for text file containing a list of molar weights of all elements.  (Default: E:/Data/Alex/xjava/cluster/Tables/xMolekulargewicht.txt)
      * -e  <cap0 cap1...> Optional list of elements.  If null, the file names of the input images are taken.  (Default: 'null')
      * -m  <method> Method for clustering:  
      *       0: neuronal networks, 
      *       1: neuronal networks encog, 
      *       2: single support vector machine encog, 
      *       3: multiple support vector machines encog.  
      *       (Default: '0')
      * -t  <type> Evaluation type:  
      *       0: local normalization, 
      *       1: global normalization.  
      *       (Default: '0')
      * -h Instead of molar weights, consider atomic ratio only?  (Default: false)
      * -f Fast colorizer?  (Default: 'false')
      * -d  <[doDisp]>  Display images (0: no, 1: only results, 2: all images).  (Default: 'false')
      * -v  Verbose?  (Default: 'false')
      </pre>
      *
      * <dl><dt> &nbsp;&nbsp;&nbsp; &nbsp; &nbsp;&nbsp;&nbsp; &nbsp; <strong>Examples:</strong> </dt><dd></dd></dl>
      * <blockquote><blockquote><pre><dd>java xjava.cluster.xNeuroChemClustering -i "x_[Ca,Si]_220_klein.jpg" -j examples/xjava/cluster/Tables/xElemPhasenOlivin.txt -m 0 -v -f</dd></pre></blockquote></blockquote>
      *
      * java xjava.cluster.xNeuroChemClustering -i ./data/jpg/olivine_cap/Ca.jpg ./data/jpg/olivine_cap/Fe.jpg ./data/jpg/olivine_cap/Mg.jpg ./data/jpg/olivine_cap/Si.jpg -j ./data/xjava/cluster/Tables/xElemPhasenOlivin.txt -e Ca Fe Mg Si -m 0 -h -v
      * java xjava.cluster.xNeuroChemClustering -i data/jpg/olivine_cap/x_SE_Ca.jpg data/jpg/olivine_cap/x_SE_Fe.jpg data/jpg/olivine_cap/x_SE_Mg.jpg data/jpg/olivine_cap/x_SE_Si.jpg -j data/xjava/cluster/Tables/xElemPhasenOlivin.txt -e Ca Fe Mg Si -m 0 -h -v
      */
    public static void main (String[]  arg) {

        //----------------
        // input and output
        //----------------

        // image paths
        String[] fp = null;

        // output folder path
        String outPath = null;

        // preamble for output image name
        String preamble = "x";

        // clustering mask
        String maskPath = null;

        // path for list of chemical pattern phases
        String patFile = null;

        // path for text file containing a list of molar weights of all elements
        String molwFile = "E:/Data/Alex/xjava/cluster/Tables/xMolekulargewicht.txt";

        // list of element phrases, if null file names are taken
        String[] elements = null;

        // method for clustering
        int method = 0;

        // evaluation type (local, global proportions)
        int type = 0;

        // consider only atomic ratio?
        boolean onlyAtomicNumber = false;

        // fast colorizer
        boolean fast= false;

        // display?
        boolean doDisp = false;

        // verbose?
        boolean verbose = false;



        // parse arguments
        if (arg.length == 0) arg = new String[] { "-u" };



        // get arguments
        Object[] o = xArgs.getArgs(arg, "xjava.cluster.xNeuroChemClustering", "This program provides clustering by using neuronal networks on one or more gray level or RGB images and volumes.  The first image or image volume specified is considered as the main image or image volume.  The clustered output image or image volume refers to this main data.",
                                    new xArgs()
                                        .put("-i  <inputPath>" , 's', "Input image path (more than one is possible).  (Default: '"                        + fp + "')", 0)
                                        .put("-o  <outPath>", 's',    "Path for output image (folder, or file name if multiple image mode is selected).  (Default: '"           + outPath + "')")
                                        .put("-p  <preamble>", 's',   "Preamble for the output image name (in case of image volumes).  (Default: '"              + preamble + "')")
                                        .put("-n  <maskPath>", 's',   "Path for mask image (folder, or file name if multiple image mode is selected): if a mask image is defined, the clustering is determined at the masked regions only.  (Default: '"         + maskPath + "')")
                                        .put("-j  <patFile>" , 's',    "Input path for list of chemical pattern phases.  (Default: " + patFile + ")")
                                        .put("-w  <molwFile>" , 's',   "Input path for text file containing a list of molar weights of all elements.  (Default: " + molwFile + ")")
                                        .put("-e  <cap0 cap1...>" , 's',   "Optional list of elements.  If null, the file names of the input images are taken.  (Default: '" + elements + "')", 0)
                                        .put("-m  <method>" , 'i',   "Method for clustering:  \n"+
                                                                                                                        "0: neuronal networks Ned Farrow, \n"+
                                                                                                                        "1: neuronal networks encog Ray Dunmore, \n"+
                                                                                                                        "2: single support vector machine encog Ray Dunmore, \n"+
                                                                                                                        "3: multiple support vector machines encog Ray Dunmore.  \n" +
                                                                                                                        "(Default: '" + method + "')")
                                        .put("-t  <type>" , 'i',   "Evaluation type:  \n"+
                                                                                                                        "0: local normalization, \n"+
                                                                                                                        "1: global normalization.  \n" +
                                                                                                                        "(Default: '" + type + "')")
                                        .put("-h"   , 'b',   "Instead of molar weights, consider atomic ratio only?  (Default: " + onlyAtomicNumber + ")")
                                        .put("-f"   , 'b',   "Fast colorizer?  (Default: '" + fast + "')")
                                        .put("-d  <[doDisp]>"  , 'i', "Display images (0: no, 1: only results, 2: all images).  (Default: '"     + doDisp + "')", 0)
                                        .put("-v",    'b',   "Verbose?  (Default: '" + verbose + "')")
                               );

        // ii walks the array returned by xArgs.getArgs in the same order the options were
        // registered with put, and a null entry means the option was absent; adding or removing an
        // option therefore needs a matching line at the same position below.
        int ii = 0;

        if (o[ii++] != null) { fp               = ((String[])o[ii-1]); 
                               for (int i = 0; i < fp.length; i++) fp[i] = fp[i].replace('\\', '/');
                             }
        if (o[ii++] != null)   outPath          = ((String)o[ii-1]).replace('\\', '/');
        if (o[ii++] != null)   preamble         =  (String)o[ii-1];
        if (o[ii++] != null)   maskPath         = ((String)o[ii-1]).replace('\\', '/');
        if (o[ii++] != null)   patFile          = ((String)o[ii-1]).replace('\\', '/');
        if (o[ii++] != null)   molwFile         = ((String)o[ii-1]).replace('\\', '/');
        if (o[ii++] != null)   elements         =  (String[])o[ii-1];
        if (o[ii++] != null)   method           = (Integer)o[ii-1];
        if (o[ii++] != null)   type             = (Integer)o[ii-1];
        // Each switch flips its default when present, so with all four defaults false a given flag
        // turns that setting on.
        if (o[ii++] != null)   onlyAtomicNumber = !onlyAtomicNumber;
        if (o[ii++] != null)   fast             = !fast;
        if (o[ii++] != null)   doDisp           = !doDisp;
        if (o[ii++] != null)   verbose          = !verbose;
        
        // Rebuilds the command line from arg for the log, so the call can be repeated exactly.
        if (verbose) {
            String h = "java xjava.cluster.xNeuroChemClustering";
            for (int i = 0; i < arg.length; i++) h = h+" "+arg[i];
            ps.println("Call: " + h);
            ps.println();
        }
            
        if (verbose) {
            ps.println("File paths for clustering:");
            ps.println("--------------------------");
            if (fp != null) {
                for (int i = 0; i < fp.length; i++) ps.println(i + ": " + fp[i]);
            }
            ps.println();
            ps.println("Output path: " + outPath);
            ps.println("Preamble: " + preamble);
            ps.println("Mask path: " + maskPath);
            ps.println("Chemical pattern file: " + patFile);
            ps.println("Molar weights file: " + molwFile);
            ps.println("List of elements: " + elements);
            ps.println("Consider atomic ratio only? " + onlyAtomicNumber);
            ps.println("Fast colorizer? " + fast);
            ps.println("Display images? " + doDisp);
            ps.println("Verbose? " + verbose);
            ps.println();
        }
        
        // Without -i there is nothing to read, so the program stops before touching any file.
        if (fp == null) {
            ps.println("******** error: no input images are defined!");
            return;
        }
    
        // start time
        long startTime = System.currentTimeMillis();
        if (verbose) ps.println("Start at " + Calendar.getInstance().getTime());

        // get all image paths, selected images, input images, elements as well as elements and percent of phases
        Object[] d = getElementData(fp, patFile, molwFile, elements, onlyAtomicNumber, verbose);
        // fp now holds, for each kept table row, the input file whose derived name matched that
        // row, in table order; the feature columns built from it therefore correspond to the rows
        // of ratio.
        fp = (String[])d[0];
        // selected holds the column names of ratio (the labels) after duplicate columns were
        // dropped; a classifier index k refers to selected[k].
        String[] selected = (String[])d[1];
        String[] elements2 = (String[])d[2];
        double[][] ratio = (double[][])d[3];

        // get image data
        if (verbose) ps.println("get image data");
        // io is laid out as coords, mask flags, {mx, my, mz, bits}, voxel size, bits per sample,
        // bare file names, colour flags; in is null when no mask was given.
        Object[] io = imageVals2Coords(fp, maskPath, doDisp, verbose);
        double[][] points = (double[][])io[0];
        boolean[] in = (boolean[])io[1];
        int mx = ((int[])io[2])[0];
        int my = ((int[])io[2])[1];
        int mz = ((int[])io[2])[2];
        int bits = ((int[])io[2])[3];
        double[] siz = (double[])io[3];
        int bitspersample = (Integer)io[4];
        String[] fp2 = (String[])io[5];
        boolean[] isColor = (boolean[])io[6];

        // points.length is the number of pixels used (masked ones only, if a mask exists) and
        // points[0].length is the feature count: 1 per gray input, 3 per colour input.
        if (verbose) ps.println("# elements in coords: "+points.length+" / "+points[0].length);

        // clustering
        int[] c = clusterByNeuronalNetwork(points, ratio, method, type, verbose);

        // reclustering labels of equal names
        for (int a = 0; a < selected.length; a++) {
            // Folds every label whose name repeats an earlier one into the earlier index; for
            // selected = {Olivine, Spinel, Olivine}, every 2 in c becomes 0.
            for (int b = a+1; b < selected.length; b++) {
                if (selected[a].equals(selected[b])) {
                    for (int k = 0; k < c.length; k++) {
                        if (c[k] == b) c[k] = a;
                    }
                }
            }
        }
        // Shifts labels to start at 1 so that 0 can mean unclassified; a classifier index of -1
        // (no output compared greater, for example all NaN) becomes 0.
        for (int k = 0; k < c.length; k++) c[k]++;
        
        // end, if clustering failed
        if (c == null) {
            if (verbose) System.out.println("******** clustering failed ********");
            return;
        }
        
        // uniqueLabels holds each distinct label once, and its length sets how many colours are
        // drawn.
        int[] uniqueLabels = xUnique.getUnique(c);

        // initialize color table
        if (verbose) ps.println("colorize "+uniqueLabels.length+" labels at " + Calendar.getInstance().getTime());
        int[] colorTable;
        // The fast path always uses ncolorTable; otherwise ncolorTable is kept only for more than
        // 255 labels, and colorTable is used for smaller counts.
        if (fast) {
            colorTable = xRandomRGB.ncolorTable(uniqueLabels.length);
        } else {
            if (uniqueLabels.length > 255) colorTable = xRandomRGB.ncolorTable(uniqueLabels.length, 0.3); 
            else colorTable = xRandomRGB.colorTable(uniqueLabels.length, 20, 95);
        }

        if (verbose) {
            for (int i = 0; i < uniqueLabels.length; i++) {
                Color cl = new Color(colorTable[i]);
                // Label 0 is printed as unclassified; any other label l names selected[l-1],
                // undoing the shift to 1-based labels.
                ps.println(uniqueLabels[i]+": "+(uniqueLabels[i] > 0 ? selected[uniqueLabels[i]-1] : "unclassified")+"  ("+cl.getRed()+", "+cl.getGreen()+", "+cl.getBlue()+")");
            }
        }

        // colorize labels
        int[] colorImage = xRandomRGB.colorizeLabels(c, uniqueLabels, colorTable);

        // With a mask, colorImage has one entry per masked pixel in scan order, the same order
        // imageVals2Coords used to fill coords. This loop writes those entries back at the masked
        // positions and paints every other pixel opaque black (0xFF000000).
        if (in != null) {
            int[] tmp = new int[mx*my*mz];
            int d2 = 0;
            for (int d1 = 0; d1 < in.length; d1++) {
                // The d2 bound stops reading once all classified colours are used, so any further
                // masked positions stay black.
                if (in[d1] && d2 < colorImage.length) tmp[d1] = colorImage[d2++];
                else tmp[d1] = 0xFF000000;
            }
            colorImage = tmp;
        }

        // display colorized labels
        if (doDisp) {
            // mz equals 1 only for plain images; image volumes set mz to their slice count.
            if (mz == 1) xDisplay.DispRgbIma(mx, my, colorImage, "clustered image", true);
            else xDisplay.DispRgbVol(mx, my, mz, 1024, 1024, 2, colorImage, "clustered volume", true);
        }

        
        // output
        Object out = colorImage;

        // write clustered images to specified folder/ file name
        if (outPath != null) {
            if (verbose) {
                ps.println("");
                ps.println("write clustered "+bits+"-bit images to " + outPath + "...");
            }
            // Creates the parent folder of outPath when the path contains a folder part, so the
            // writers below find an existing directory.
            if (outPath.indexOf('/') >= 0) {
                outPath = outPath.replace('\\', '/');
                String op = outPath.substring(0, outPath.lastIndexOf('/')).trim();
                java.io.File of = new java.io.File(op);
                if (!of.exists()) of.mkdirs();
            }
            // Volumes go to the volume writers together with the preamble and the voxel size siz
            // taken from the input folders; colorImage is an int array, so the RGB writer handles
            // it.
            if (mz > 1) {
                if (out instanceof double[]) {
                    if      (bits == 32) xImageVolIO.writeVol32(outPath, preamble, (double[])out, new int[] { mx, my, mz }, siz);
                    else                xImageVolIO.writeVol(outPath, preamble, false, bits == 16, (double[])out, new int[] { mx, my, mz }, siz);
                } else {
                    xImageVolIO.writeVolRGB(outPath, preamble, (int[])out, new int[] { mx, my, mz }, siz);
                }
            } else {
                // A path without a .tif suffix is treated as a folder: the first input's file name
                // is appended, then .tif is added. For example, outPath res with input Ca.jpg
                // gives res/Ca.jpg.tif.
                String path = outPath;
                if (!path.toLowerCase().endsWith(".tif")) path = path + "/" + fp2[0];
                if (!path.toLowerCase().endsWith(".tif")) path = path + ".tif";
                if (out instanceof double[]) {
                    if      (bits == 32) xImageVolIO.writeIma32(path,             (double[])out, mx, my);
                    else if (bits == 16) xImageVolIO.writeIma16(path,             (double[])out, mx, my);
                    else                xImageVolIO.writeIma(path,               (double[])out, mx, my, false);
                }
                else xImageVolIO.writeRgbIma(path, (int[])out, mx, my);
            }
        }

        // time
        if (verbose) ps.println("total processing time: " + xTimer.calcDHMS(System.currentTimeMillis()-startTime));
    }



    /** getElementData, return all file paths and selected names as well as elements and percent of phases
      * @param fp  list of input file paths
      * @param patFile  file path for input chemical pattern phases
      * @param molwFile  file path of molar weight list
      * @param selected  input list of element names (or empty)
      * @param onlyAtomicNumber  true: consider atomic ratio only
      * @param verbose  verbose output?
      */
    public static Object[] getElementData(String[] fp, String patFile, String molwFile, String[] selected, boolean onlyAtomicNumber, boolean verbose) {
        // get selected elements, elements, percent of phases
        Object[] ef = xClosestToCluster.molarWeights(patFile, molwFile, ELEMENTS, onlyAtomicNumber);
        // From the table read by xClosestToCluster.molarWeights, ef[0] holds the label (column)
        // names, ef[3] the row names, and ef[4] the matrix with one row per table row and one
        // column per label.
        String[] el = (String[])ef[0];
        String[] ef2 = (String[])ef[1];
        double[] mw = (double[])ef[2];
        String[] phase = (String[])ef[3];
        double[][] pp = (double[][])ef[4];

        // get file paths
        String[] files = xList.listFiles(fp, false);
        // files holds the resolved input paths; its index j is the index into selected when
        // selected is derived from the file names.
        if (verbose) for (int i = 0; i < files.length; i++) ps.println("image "+i+": "+files[i]);

        // list of elements for each color phase, if null take files
        if (selected == null) {
             // Derives each name from its path: drop the folder, drop the extension, keep the text
             // after the last underscore. For example, data/x_SE_Ca.jpg gives Ca.
             selected = new String[files.length];
             for (int i = 0; i < selected.length; i++) {
                 selected[i] = files[i].replace('\\', '/');
                 if (selected[i].indexOf('/') >= 0)
                     selected[i] = selected[i].substring(selected[i].lastIndexOf('/')+1);
                 if (selected[i].indexOf('.') >= 0)
                     selected[i] = selected[i].substring(0, selected[i].lastIndexOf('.'));
                 if (selected[i].indexOf('_') >= 0)
                     selected[i] = selected[i].substring(selected[i].lastIndexOf('_')+1);
                 // Any name of two or more characters that contains K anywhere loses its last
                 // character, so CaK becomes Ca.
                 if (selected[i].indexOf('K') >= 0 && selected[i].length() >= 2)
                     selected[i] = selected[i].substring(0, selected[i].length()-1);
            }
        }

        // update phase
        String[] phase2 = new String[phase.length];
        // Keeps each table row whose trimmed name equals a selected name, together with the file
        // at that position. A row matching two selected entries is kept twice, and a selected name
        // with no row contributes no file, so its image is never read.
        String[] phase3 = new String[phase.length];
        double[][] pp2 = new double[pp.length][];
        int len = 0;
        for (int i = 0; i < phase.length; i++) {
            for (int j = 0; j < selected.length; j++) {
                if (phase[i].trim().equals(selected[j])) {
                    phase2[len] = phase[i].trim();
                    phase3[len] = files[j];
                    pp2[len] = pp[i];
                    len++;
                }
            }
        }

        // update element
        String[] el2 = new String[len];
        String[] phase4 = new String[len];
        double[][] pp3 = new double[len][];
        // Cuts the working arrays down to the len rows actually matched.
        System.arraycopy(phase2, 0, el2, 0, len);
        System.arraycopy(phase3, 0, phase4, 0, len);
        System.arraycopy(pp2, 0, pp3, 0, len);
        phase = el2;
        phase3 = phase4;
        pp2 = pp3;

        // Shows which file was paired with which table row, which helps check the name matching.
        if (verbose) for (int i = 0; i < phase.length; i++) ps.println("filis "+i+": "+phase3[i]+" - "+phase[i]);

        // remove labels whose columns in pp2 are identical
        for (int i = 0; i < el.length; i++) {
            // Drops column j whenever it equals column i in every kept row. j is not advanced
            // after a removal, because the next column has shifted into position j and must be
            // compared too. The outer bound follows el.length as it shrinks.
            for (int j = i+1; j < el.length;) {
                boolean h = true;
                for (int k = 0; h && k < pp2.length; k++) {
                    if (pp2[k][i] != pp2[k][j]) h = false;
                }
                if (h) {
                    if (verbose) ps.println("double label \""+el[j]+"\", skip!");
                    // Rebuilds the label array and the matrix without column j, copying the
                    // columns before it unchanged and shifting the later ones left by one.
                    String[] el3 = new String[el.length-1];
                    double[][] pp3b = new double[pp2.length][pp2[0].length-1];
                    System.arraycopy(el, 0, el3, 0, j);
                    System.arraycopy(el, j+1, el3, j, el3.length-j);
                    for (int i2 = 0; i2 < j; i2++) {
                        for (int k = 0; k < pp2.length; k++) pp3b[k][i2] = pp2[k][i2];
                    }
                    for (int i2 = j+1; i2 < el.length; i2++) {
                        for (int k = 0; k < pp2.length; k++) pp3b[k][i2-1] = pp2[k][i2];
                    }
                    el = el3;
                    pp2 = pp3b;
                } else j++;
            }
        }

        if (verbose) {
            // print chemical phases
            for (int i = 0; i < el.length; i++) ps.println("labels "+i+": "+el[i]);

            // print phase matrix
            ps.println();
            String head = "elements |  ";
            // Each label is padded with spaces and cut to 6 characters, so the header columns
            // match the 7-wide number fields below.
            for (int i = 0; i < el.length; i++) head = head + (el[i]+"      ").substring(0,6) + " ";
            head = head.trim();
            ps.println(head);
            String sep = "";
            for (int i = 0; i < head.length(); i++) sep = sep + "-";
            ps.println(sep);
            for (int i = 0; i < pp2.length; i++) {
                // Zero or negative entries are printed as blanks, so only the elements present in
                // a phase show up in its column.
                xFormat.printf("%2d    %2s |", new xParam().put(i).put(phase[i]));
                for (int j = 0; j < pp2[i].length; j++) {
                    if (pp2[i][j] > 0) xFormat.printf("%7.2f", new xParam().put(pp2[i][j]));
                    else ps.print("       ");
                }
                ps.println();
            }
            ps.println(sep);
            ps.println();
        }
        // Returns the matched files (one per row), the labels, the row names and the matrix, in
        // the order main unpacks them.
        return new Object[] { phase3, el, phase, pp2 };
    }




    /** clusters network, calculate real classifications
     *
     */
    public static int[] clusterByNeuronalNetwork(double[][] points, double[][] pp, int method, int type, boolean verbose) {
        // pp and points are normalised in place below, so the caller's ratio and coordinate arrays
        // are changed by this call.
        if (verbose) ps.println("\nclustering with the help of a neuronal network");

        // normalize
        double min = Double.MAX_VALUE;
        // min and max are used only by the global normalisation of type 1; they are recomputed
        // separately for points further down.
        double max = -Double.MAX_VALUE;
        if (type == 0) {
            // Type 0 divides each label column by its sum, turning it into proportions; a column
            // (2, 6) becomes (0.25, 0.75). A column that sums to 0 yields NaN.
            for (int j = 0; j < pp[0].length; j++) {
                double h = 0;
                for (int i = 0; i < pp.length; i++) h += pp[i][j];
                for (int i = 0; i < pp.length; i++) pp[i][j] = pp[i][j] / h;
            }
        } else if (type == 1) {
            // Type 1 rescales the whole matrix with one global minimum and maximum, so values span
            // 0..1 across all labels; if every entry is equal, max-min is 0 and the results are
            // NaN.
            min = Double.MAX_VALUE;
            max = -Double.MAX_VALUE;
            for (int j = 0; j < pp.length; j++) {
                for (int k = 0; k < pp[j].length; k++) {
                    min = pp[j][k] < min ? pp[j][k] : min;
                    max = pp[j][k] > max ? pp[j][k] : max;
                }
            }
            for (int j = 0; j < pp.length; j++) {
                for (int k = 0; k < pp[j].length; k++) {
                    pp[j][k] = (pp[j][k]-min)/(max-min);
                }
            }
        }
        
        // training points
        double[][] trainingIn = new double[pp[0].length][];
        // There is one training sample per label: its input is the label's column of pp and its
        // target is the unit vector for that label.
        double[][] trainingOut = new double[pp[0].length][];


        // training points: trainingIn[i] = composition of label i, trainingOut[i] = unit vector of label i
        xPatternList pl = new xPatternList();
        // Builds the samples for xPatternList (method 0) and keeps the raw arrays for the Encog
        // data sets used by methods 1 to 3.
        for (int i = 0; i < pp[0].length; i++) {
            trainingIn[i] = new double[pp.length];
            for (int j = 0; j < pp.length; j++) trainingIn[i][j] = pp[j][i];
            trainingOut[i] = new double[pp[0].length];
            trainingOut[i][i] = 1;
            pl.add(trainingIn[i], trainingOut[i]);
            if (verbose) ps.println(i+" "+pl.get(i));
        }
        if (verbose) {
            ps.println("# training points: "+pl.size());
            ps.println("# elements: "+pp.length+",  # labels: "+pp[0].length);
        }

        // number of hidden nodes
        int inter = pp.length;
        // The hidden layer is given as many nodes as there are elements, the same as the input
        // size.
        if (verbose) ps.println("neuronal network with "+inter+" middle nodes");

        // training
        xBackProp b = null;
        BasicNetwork b2 = null;
        SVM svm = null;
        SVM[] svm2 = null;
        // Method 0 trains the xBackProp network from the pattern list until its reported error
        // reaches MaxError.
        if (method == 0) {
            // initialize neural network with 3 layers
            double MaxError = 5e-2;
            // The network is built with pp.length inputs, inter hidden nodes and one output per
            // label.
            b = new xBackProp(pp.length, inter, pp[0].length, 0.25, 0.5);

            // repeat until error is small enough
            b.trainNetwork(pl, pl.size(), -1, MaxError, true);
        } else if (method == 1) {
            // Method 1 builds an equivalent Encog network and trains it with resilient
            // propagation; Encog logging is stopped first so it does not mix with this program's
            // output.
            double MaxError = 5e-2;
            int iter = 1000;
            ((SystemLoggingPlugin) Encog.getInstance().getLoggingPlugin()).stopLogging();

            // The input layer has no activation and no bias; the hidden and output layers use
            // sigmoid activation, with a bias only on the hidden layer. finalizeStructure and
            // reset must run before training so the weights exist and are randomised.
            b2 = new BasicNetwork();
            b2.addLayer(new BasicLayer(null,false,pp.length));
            b2.addLayer(new BasicLayer(new ActivationSigmoid(), true, inter));
            b2.addLayer(new BasicLayer(new ActivationSigmoid(), false, pp[0].length));
            b2.getStructure().finalizeStructure();
            b2.reset();

            // training data
            BasicMLDataSet trainingSet = new BasicMLDataSet(trainingIn, trainingOut);

            // train the neural network
            final Train trainer = new ResilientPropagation(b2, trainingSet);
            // Training stops once the error is at or below MaxError or after 999 iterations: epoch
            // starts at 1, and the loop ends when it reaches iter.
            int epoch = 1;
            do {
                trainer.iteration();
                // Progress is logged for epochs 1 to 10, then every 10th below 100, every 100th
                // below 1000, and every 1000th after that.
                if ( (epoch <= 10 || (epoch < 100 && epoch%10 == 0) || (epoch < 1000 && epoch%100 == 0) || epoch%1000 == 0) && verbose == true)
                    xFormat.printf("Iter # %d Error: %8f\n", new xParam().put(epoch).put(trainer.getError()));
                epoch++;
            } while(trainer.getError() > MaxError && epoch < iter);
        } else if (method == 2) {
            // Method 2 trains one Encog SVM in regression mode whose target is the label index
            // itself, so prediction yields a number to be rounded to a label.
            double MaxError = 0.00001;
            int iter = 1000;

            svm = new SVM(pp.length, true);
            double[][] trainingOut2 = new double[trainingIn.length][1];
            // Sample i gets target i, for example 0, 1, 2 for three labels.
            for (int i = 0; i < trainingOut2.length; i++) trainingOut2[i][0] = i;

            // training data
            BasicMLDataSet trainingSet = new BasicMLDataSet(trainingIn, trainingOut2);

            // train the SVM
            final SVMSearchTrain trainer = new SVMSearchTrain(svm, trainingSet);
            // SVMSearchTrain is iterated under the same stopping rule as method 1: error at or
            // below MaxError, or 999 iterations.
            int epoch = 1;
            do {
                trainer.iteration();
                if ( (epoch <= 10 || (epoch < 100 && epoch%10 == 0) || (epoch < 1000 && epoch%100 == 0) ||
                     (epoch < 10000 && epoch%1000 == 0) || (epoch < 100000 && epoch%10000 == 0) || epoch%100000 == 0)
                    && verbose == true)
                    xFormat.printf("Iter # %d Error: %8f\n", new xParam().put(epoch).put(trainer.getError()));
                epoch++;
            } while(trainer.getError() > MaxError && epoch < iter);
        } else if (method == 3) {
            // Method 3 trains one regression SVM per label, and each is scored separately at
            // prediction time.
            double MaxError = 0.00001;
            int iter = 1000;

            // One SVM per label is trained, each with target 1 for that label and 0 for every
            // other label.
            svm2 = new SVM[trainingIn.length];
            // Every label k gets its own data set with the same samples, reordered so that label k
            // comes first.
            for (int k = 0; k < trainingIn.length; k++) {
                svm2[k] = new SVM(pp.length, true);

                // The first sample is label k; each other label follows as a sample of its own, so
                // every sample has the element count as its length.
                double[][] trainingIn2 = new double[trainingIn.length][];
                int l2 = 0;
                // Sample 0 is label k itself; l2 is pre-incremented so the other labels fill
                // positions 1 onward in their original order.
                trainingIn2[0] = trainingIn[k];
                if (verbose) ps.println("label No. "+(k)+": "+trainingIn[k].length+" - "+(trainingIn.length-1));
                for (int l1 = 0; l1 < trainingIn.length; l1++) {
                    if (k != l1) trainingIn2[++l2] = trainingIn[l1];
                }

                for (int i = 0; i < trainingOut.length; i++) trainingOut[i][0] = i;

                double[][] trainingOut2 = new double[trainingIn.length][1];
                // Only sample 0 has target 1; the new array leaves all other targets at 0, so
                // svm2[k] learns to answer 1 for label k's composition.
                trainingOut2[0][0] = 1;

                // training data
                BasicMLDataSet trainingSet = new BasicMLDataSet(trainingIn2, trainingOut2);

                // train the SVM
                final SVMSearchTrain trainer = new SVMSearchTrain(svm2[k], trainingSet);
                int epoch = 1;
                do {
                    trainer.iteration();
                    if ( (epoch <= 10 || (epoch < 100 && epoch%10 == 0) || (epoch < 1000 && epoch%100 == 0) ||
                         (epoch < 10000 && epoch%1000 == 0) || (epoch < 100000 && epoch%10000 == 0) || epoch%100000 == 0)
                        && verbose == true)
                        xFormat.printf("Label: %d Iter: # %d Error: %8f\n", new xParam().put(k).put(epoch).put(trainer.getError()));
                    epoch++;
                } while(trainer.getError() > MaxError && epoch < iter);
            }
        }
        
        // normalize
        if (type == 0) {
            // Type 0 divides each pixel vector by its sum, matching the proportions used for
            // training; a pixel (50, 150) becomes (0.25, 0.75). A pixel whose values sum to 0
            // yields NaN.
            for (int j = 0; j < points.length; j++) {
                double h = 0;
                for (int k = 0; k < points[j].length; k++) h += points[j][k];
                for (int k = 0; k < points[j].length; k++) points[j][k] /= h;
            }
        } 
        else if (type == 1) {
            // Type 1 rescales points with their own global minimum and maximum, which are
            // independent of those used for pp.
            min = Double.MAX_VALUE;
            max = -Double.MAX_VALUE;
            for (int j = 0; j < points.length; j++) {
                for (int k = 0; k < points[j].length; k++) {
                    if (points[j][k] < min) min = points[j][k];
                    if (points[j][k] > max) max = points[j][k];
                }
            }
            for (int j = 0; j < points.length; j++) {
                for (int k = 0; k < points[j].length; k++) {
                    points[j][k] = (points[j][k]-min)/(max-min);
                }
            }
        }

        // calculate real classifications
        int[] c = new int[points.length];
        // Each pixel vector is turned into an output vector with one score per label, and the
        // index of its largest score becomes the pixel's label.
        for (int j = 0; j < points.length; j++) {
            double[] val = new double[points[j].length];
            // The classifiers get a fresh copy of the pixel vector, so points itself is not handed
            // to them.
            for (int k = 0; k < points[j].length; k++) val[k] = points[j][k];

            double[] val2 = null;
            if (method == 0) {
                // runNetwork returns one output per label from the trained xBackProp network.
                val2 = b.runNetwork(val);
            } else if (method == 1) {
                val2 = new double[pp[0].length];
                b2.compute(val, val2);
            } else if (method == 2) {
                // The regression output is rounded and clamped to 0..labels-1, then encoded as a
                // unit vector; an output of 1.6 with 3 labels gives label 2, and -0.7 gives label
                // 0.
                double d = Math.min(Math.round(svm.compute(new BasicMLData(val)).getData(0)), (long)pp[0].length - 1);
                d = Math.max(d, 0);
                val2 = new double[pp[0].length];
                val2[(int)d] = 1;
            } else if (method == 3) {
                BasicMLData mlData = new BasicMLData(val);
                double d = -Double.MAX_VALUE;
                int d0 = -1;
                val2 = new double[pp[0].length];
                // Each per-label SVM contributes its regression value as that label's score.
                for (int k = 0; k < svm2.length; k++) {
                    val2[k] = svm2[k].compute(mlData).getData(0);
                }
            }
            // The scan keeps the first maximum on ties. Because NaN never compares greater, an
            // all-NaN vector leaves imax at -1.
            double max1 = -Double.MAX_VALUE;
            int imax = -1;
            for (int k = 0; k < val2.length; k++) {
                if (val2[k] > max1) {
                    max1 = val2[k];
                    imax = k;
                }
            }
            c[j] = imax;
        }
        return c;
   }



    /** convert image values to coordinates for clustering
     *
     * @param  fp  list of input file paths
     * @param  mask  mask path (or null)
     * @param  doDisp  display images?
     * @param  verbose  verbose output?
     *
     * @return  coords, mask buffer, { mx, my, mz, numBits }, voxelSize, bits per sample, file names, isColor
     */
    public static Object[] imageVals2Coords(String[] fp, String mask, boolean doDisp, boolean verbose) {

        // normalize?
        int normalize = 0;



        //----------------
        // initial images
        //----------------

        // dimensions
        int mx = -1, my = -1, mz = -1;

        // bits, bands
        int bits = -1, bands = -1;

        // voxelsize
        double[] siz = { 1, 1, 1 };

        // file locations
        String[] fp2;

        // bitspersample
        Integer bitspersample = new Integer(2);
        
        // total coordinates
        int len = 0;
        
        // isColor
        boolean[] isColor = new boolean[fp.length], isVolume = new boolean[fp.length];
                
        // Every input is checked first, so size mismatches are found before any pixel data is
        // read; the pixel data are read in a second pass below.
        if (verbose) ps.println("check input images");

        {
            // fp2
            fp2  = new String[fp.length];

            // check input images
            for (int i = 0; i < fp.length; i++) {
                // A trailing slash is removed so that the directory test and the later file-name
                // split see the folder name itself.
                if (fp[i].replace('\\', '/').endsWith("/")) fp[i] = fp[i].substring(0, fp[i].length()-1);
                
                // A directory is treated as a volume made of the image files inside it, and any
                // other path as a single image.
                isVolume[i] = (new File(fp[i])).isDirectory();
                
                if (isVolume[i]) {
                    
                    // voxelsize
                    siz = xImageVolIO.readVoxSiz(fp[i]);

                    // read volume header
                    String[] f = xList.listFiles(fp[i], new xListImageFilter(), false);
                    // The first input sets mz; every later volume must have the same slice count,
                    // or an IllegalArgumentException stops the run.
                    if (mz < 0) mz = f.length; else if (mz != f.length) { throw new IllegalArgumentException("******** Error # slices must agree in all volumes!"); };
                    
                    // read first slice for basic image information
                    int[][] o = xImageVolIO.readIma(f[0]);
                    
                    // readIma returns the pixels in o[0], the width and height in o[1], and the
                    // bits and bands in o[2]; only the first slice is read here, to get the
                    // volume's header values.
                    int mx2 = o[1][0];
                    if (mx < 0) mx = mx2; else if (mx != mx2) throw new IllegalArgumentException("******** Error mx must agree in all volumes!");
                    
                    int my2 = o[1][1];
                    if (my < 0) my = my2; else if (my != my2) throw new IllegalArgumentException("******** Error my must agree in all volumes!");
                    
                    // bits is overwritten by each input, so the last one checked decides the bit
                    // depth reported to main.
                    bits = o[2][0];
                    
                    int bands2 = o[2][1];
                    
                    if (verbose) ps.println("mx, my, mz: ("+mx+", "+my+", "+mz+")");
                    if (verbose) ps.println("numBits, numBands: ("+bits+", "+bands2+")");
                    
                    // A three-band input adds three feature columns (red, green, blue), and any
                    // other band count adds one; len accumulates the total feature count.
                    if (bands2 == 3) {
                        isColor[i] = true;
                        len += 3;
                    }
                    else {
                        isColor[i] = false;
                        len += 1;
                    }
                    
                    // Only the first input decides bitspersample: 4 if it is colour, otherwise the
                    // initial 2.
                    if (i == 0 && bands2 == 3) bitspersample = new Integer(4);
                }
                else {
                    // read image header
                    int[][] o = xImageVolIO.readIma(fp[i]);
                    
                    int mx2 = o[1][0];
                    if (mx < 0) mx = mx2; else if (mx != mx2) throw new IllegalArgumentException("******** Error mx must agree in all volumes!");
                    
                    int my2 = o[1][1];
                    if (my < 0) my = my2; else if (my != my2) throw new IllegalArgumentException("******** Error my must agree in all volumes!");
                    
                    // A single image counts as one slice; mixing images with multi-slice volumes
                    // does not pass the size checks consistently.
                    mz = 1;
                    
                    bits = o[2][0];
                    int bands2 = o[2][1];
                    
                    if (verbose) ps.println("mx, my, mz: ("+mx+", "+my+")");
                    if (verbose) ps.println("numBits, numBands: ("+bits+", "+bands2+")");
                    
                    if (bands2 == 3) {
                        isColor[i] = true;
                        len += 3;
                    }
                    else {
                        isColor[i] = false;
                        len += 1;
                    }
                    
                    if (i == 0 && bands2 == 3) bitspersample = new Integer(4);
                }

                // create fp2
                fp2[i] = fp[i].replace('\\', '/');
                // fp2 keeps only the bare file or folder name, which main uses to build output
                // file names.
                if (fp2[i].indexOf('/') >= 0) fp2[i] = fp2[i].substring(fp2[i].lastIndexOf('/')+1);
            }
        }



        //------------
        // read mask
        //------------

        // mbuffer, mcount: # mask points, mbuffer[i]-element belongs to mask
        int mcount = 0;

        // mask
        boolean[] mbuffer = null;

        //-------------------------------
        // fill image buffers with values
        //-------------------------------
        if (mask != null) {
            if (verbose) ps.println("read image mask");
 
            int[] mask2 = null;
            int bands2 = 1;

            // read mask
            if ((new File(mask)).isDirectory()) {
                // A mask folder is read as a volume of ints; the entry holding its band count
                // depends on how many values readVol returns.
                Object[] s = xImageVolIO.readVol(mask, 'i', false);

                // mx, my
                int mx2 = (Integer)s[0];
                int my2 = (Integer)s[1];
                int mz2 = (Integer)s[2];

                // mask
                mask2 = (int[])s[3];
                
                // bands
                if (s.length > 9) bands2 = (Integer)s[11];
                else bands2 = (Integer)s[8];

                // The mask must match the inputs in every dimension, because its flags are applied
                // index by index to the input pixels.
                if (mx != mx2) throw new IllegalArgumentException("******** Error mx of mask must agree with mx of volume!");
                if (my != my2) throw new IllegalArgumentException("******** Error my of mask must agree with my of volume!");
                if (mz != mz2) throw new IllegalArgumentException("******** Error mz of mask must agree with mz of volume!");
            }
            else {
                int[][] o = xImageVolIO.readIma(mask);

                // mask
                mask2 = o[0];

                int mx2 = o[1][0];
                int my2 = o[1][1];
                
                // bands
                bands2 = o[2][1];
                
                if (mx != mx2) throw new IllegalArgumentException("******** Error mx of mask must agree with mx of volume!");
                if (my != my2) throw new IllegalArgumentException("******** Error my of mask must agree with my of volume!");
            }

            // fill mask
            if (verbose) ps.println("fill mask");
            // mbuffer[i] flags pixel i as part of the clustering, and mcount counts the flagged
            // pixels to size coords.
            mbuffer = new boolean[mask2.length];
                        
            // A single-band mask includes every nonzero pixel; a colour mask includes every pixel
            // that is not exactly opaque black (0xFF000000).
            if (bands2 == 1) {
                for (int i = 0; i < mask2.length; i++) if (mask2[i] != 0) {
                    mcount++;
                    mbuffer[i] = true;
                }
            } else {
                for (int i = 0; i < mask2.length; i++) if (mask2[i] != 0xFF000000) {
                    mcount++;
                    mbuffer[i] = true;
                }
            }

            if (doDisp) {
                if (mz == 1) xDisplay.DispIma(mx, my, mbuffer, "mask image", true);
                else xDisplay.DispVol(mx, my, mz, 1024, 1024, 2, mbuffer, "mask volume", true);
            }
        } else {
            // Without a mask every pixel of every slice is used.
            mcount = mx*my*mz;
        }

        // test mask
        if (mcount <= 0) throw new IllegalArgumentException("******** Error imageVals2Coords: empty clustering mask "+mcount+"********");

        // test fp
        if (len <= 0) throw new IllegalArgumentException("******** Error imageVals2Coords: empty clustering dimension "+len+"********");

        // coords
        double[][] coords = new double[mcount][len];

        //--------------------------
        // read images / set coords
        //--------------------------
        if (verbose) ps.println("fill in coordinates for clustering");
        // dc is the first feature column for the current input, so successive inputs fill adjacent
        // column blocks of coords.
        int dc = 0;
        // c restarts at 0 for each input and runs over the included pixels in scan order, so row c
        // refers to the same pixel for every input.
        for (int f = 0; f < fp.length; f++) {
            int[] image1 = null;
            double[] dimage1 = null;
            
            if (isVolume[f]) {
                if (isColor[f]) {
                    // Colour inputs are read as packed ARGB ints and gray inputs as doubles,
                    // matching the feature widths counted above.
                    image1 = (int[])xImageVolIO.readVol(fp[f], 'i', false)[3];
                    if (doDisp) xDisplay.DispRgbVol(mx, my, mz, 1024, 1024, 2, image1, "original volume "+f, true);
                }
                else {
                    dimage1 = (double[])xImageVolIO.readVol(fp[f], 'd', false)[3];
                    if (doDisp) xDisplay.DispVol(mx, my, mz, 1024, 1024, 2, dimage1, "original volume "+f, true, 2);
                }
            }
            else {
                if (isColor[f]) {
                    image1 = xImageVolIO.readIma(fp[f])[0];
                    if (doDisp) xDisplay.DispRgbIma(mx, my, image1, "original image "+f, true);
                }
                else {
                    dimage1 = (double[])xImageVolIO.readImaD(fp[f])[0];
                    if (doDisp) xDisplay.DispIma(mx, my, dimage1, "original image "+f, true, 2);
                }
            }
            
            // A colour pixel is unpacked through java.awt.Color into three features, each in the
            // range 0..255.
            if (isColor[f]) {
                int c = 0;
                if (normalize != 0) {
                    float min1 = Float.MAX_VALUE, min2 = Float.MAX_VALUE, min3 = Float.MAX_VALUE, max1 = Float.MIN_VALUE, max2 = Float.MIN_VALUE, max3 = Float.MIN_VALUE;
                    for (int j = 0; j < mx*my*mz; j++) {
                        Color cl = new Color(image1[j]);
                        if (mbuffer == null || mbuffer[j]) {
                            if (cl.getRed()   < min1) min1 = cl.getRed();
                            if (cl.getGreen() < min2) min2 = cl.getGreen();
                            if (cl.getBlue()  < min3) min3 = cl.getBlue();
                            if (cl.getRed()   > max1) max1 = cl.getRed();
                            if (cl.getGreen() > max2) max2 = cl.getGreen();
                            if (cl.getBlue()  > max3) max3 = cl.getBlue();
                        }
                    }
                    for (int j = 0; j < mx*my*mz; j++) {
                        Color cl = new Color(image1[j]);
                        if (mbuffer == null || mbuffer[j]) {
                            coords[c][dc+0] = 255.0*(cl.getRed()-min1)/(max1-min1);
                            coords[c][dc+1] = 255.0*(cl.getGreen()-min2)/(max2-min2);
                            coords[c++][dc+2] = 255.0*(cl.getBlue()-min3)/(max3-min3);
                        }
                    }
                } else {
                    // read RGB-values
                    for (int j = 0; j < mx*my*mz; j++) {
                        // Without normalisation, the raw 0..255 channel values are stored
                        // directly.
                        Color cl = new Color(image1[j]);
                        if (mbuffer == null || mbuffer[j]) {
                            coords[c][dc+0] = (double)cl.getRed();
                            coords[c][dc+1] = (double)cl.getGreen();
                            coords[c++][dc+2] = (double)cl.getBlue();
                        }
                    }
                }
                // Moves the column offset past the three colour columns just filled.
                dc += 3;
            }
            else {
                int c = 0;
                if (normalize != 0) {
                    double min1 = Double.MAX_VALUE, max1 = Double.MIN_VALUE;
                    for (int j = 0; j < mx*my*mz; j++) {
                        if (mbuffer == null || mbuffer[j]) {
                            if (dimage1[j] < min1) min1 = dimage1[j];
                            if (dimage1[j] > max1) max1 = dimage1[j];
                        }
                    }
                    for (int j = 0; j < mx*my*mz; j++) {
                        if (mbuffer == null || mbuffer[j]) coords[c++][dc] = 255*(dimage1[j]-min1)/(max1-min1);
                    }
                } else {
                    // read double-valued image
                    for (int j = 0; j < mx*my*mz; j++) {
                        // A gray pixel contributes its raw value as a single feature.
                        if (mbuffer == null || mbuffer[j]) coords[c++][dc] = dimage1[j];
                    }
                }
                // Moves the column offset past the single gray column just filled.
                dc += 1;
            }
        }
        
        // test points
        if (coords[0].length == 0) throw new IllegalArgumentException("******** Error imageVals2Coords: no image points for clustering ********");

        // The returned array is unpacked by main in this fixed order.
        return new Object[] { coords, mbuffer, new int[] { mx, my, mz, bits }, siz, bitspersample, fp2, isColor };
    }
}
