/*
 * Converts a stack of tomographic projection images into sinograms, or sinograms back into
 * projections, as an ImageJ filter. The actual conversion, along with dark and flat field
 * correction, Lambert inversion, despeckling and centre matching, is done by xCollectSinogram.
 * setup records the image size and shows the dialog, and dialogItemChanged copies every field into
 * static settings that persist between runs. If an input directory is given, showDialog converts
 * files directly and the filter stops there. Otherwise ImageJ calls run once per slice: imageInput
 * collects each slice into fdata or idata, and after the last slice convert builds nfdata or
 * nidata, which imageOutput displays. RGB stacks are converted one colour channel at a time and
 * then repacked.
 */
import ij.CompositeImage;
import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.WindowManager;
import ij.gui.DialogListener;
import ij.gui.GenericDialog;
import ij.plugin.filter.PlugInFilter;
import ij.plugin.frame.Recorder;
import ij.process.ByteProcessor;
import ij.process.ColorProcessor;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;
import ij.process.ShortProcessor;
import ij.text.TextWindow;

import java.awt.AWTEvent;
import java.awt.Checkbox;
import java.awt.Choice;
import java.awt.Color;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.ColorModel;
import java.awt.image.IndexColorModel;
import java.io.File;
import java.io.FileFilter;
import java.util.Vector;

import xjava.file.xImageVolIO;
import xjava.file.xTextFileReader;
import xjava.file.xVol;
import xjava.reko.xCollectSinogram;
import xjava.reko.xProjSino;
import xjava.utilities.xIJprintln;
import xjava.utilities.xImageJhelp;
import xjava.utilities.xInputArgs;
import xjava.utilities.xList;
import xjava.utilities.xMinMax;
import xjava.utilities.xNonBlockingGenericDialog;

/**
 * Implements PlugInFilter for the per-slice processing, DialogListener to capture dialog values as
 * they change, and ActionListener so the status timer can report progress.
 */
public class xProjections_Sinograms implements PlugInFilter, DialogListener, ActionListener{
    /**
     * Labels for the conversion choice; modeIndex 0 selects projections to sinograms and 1 selects
     * sinograms to projections.
     */
    private static String[] mode = {"projections to sinograms", "sinograms to projections"}; 
    /**
     * Static, like the other option fields below, so the last dialog settings are reused the next
     * time the plugin runs in the same session.
     */
    private static int modeIndex = 0;
    /**
     * Stays null until showDialog fills in a default of all slice indices, for example "0:359" for
     * a 360-slice stack.
     */
    private static String sProID = null;
    private static String sFltID = "";
    private static String sDrkID = "";
    /**
     * Stays null until showDialog fills in a default of all rows of a projection, taken from the
     * image height.
     */
    private static String sztab = null;
    /**
     * Holds either a path to a text file of indices or an index list; parse checks for a file only
     * for this field.
     */
    private static String sprotab = "";
    private static boolean appLogari = true;
    private static boolean appInv = false;
    private static boolean negZero = false;
    /**
     * Offset and factor applied as nval = val * fct + off; the default factor is 2^14 = 16384. In
     * file mode the offset is truncated to an int before it is passed on.
     */
    private static double upsclOff = 1500;
    private static double upsclFkt = Math.pow(2, 14);
    /**
     * Median filter half width passed to the projection-to-sinogram conversion.
     */
    private static int halfwid = 0;
    /**
     * Indices of the two projections to cross-correlate for the centre of rotation; while it is
     * non-empty, the dialog disables the known-shift field.
     */
    private static String sdoCentMatch = "";
    private static double centRotShift = 0;
    private static boolean last180 = false;
    private static boolean sameAsIn = true;
    /**
     * Format labels for the output choice; numbitsOutIndex selects the same position in
     * numbitsOutI (type code used in run) and anzBitsOut (bit depth used in file mode).
     */
    private static String[] numbitsOut = {"byte", "short", "float"};
    private static int[] numbitsOutI = { 0, 1, 2 };
    private static int[] anzBitsOut = {8, 16, 32};
    private static int numbitsOutIndex = 0;
    private static boolean provideInfo = false;
    private static String inputPath = "";
    private static String outputPath = "";
    private static String preamble = "";
    /**
     * Set when setup receives no image, which forces the direct file path in showDialog.
     */
    private boolean fromFiles = false;
    /**
     * Collects min, max and size text for the input and output volumes, shown in a TextWindow when
     * provideInfo is set.
     */
    private String infoStr = "";
    private GenericDialog gd;
    private int stackSize = 1;
    /**
     * Number of slices collected so far; imageInput increments it before reading, so it is the
     * 1-based index of the current slice.
     */
    private int stackID = 0;
    private ImagePlus ima = null;
    private ImageStack stack = null;
    private ImageStack nstack = null;
    /**
     * Width, height and slice count recorded from the first slice; every later slice must match
     * them or imageInput aborts.
     */
    private int[] mxyz = null;
    private int totnSlic;
    private int totnPro;
    /**
     * One row per input slice: fdata holds gray values as floats, idata holds packed RGB ints. The
     * n-prefixed arrays hold the converted output rows.
     */
    private float[][] fdata = null;
    private int[][] idata = null;
    private float[][] nfdata = null;
    private int[][] nidata = null;
    /**
     * Output pixel type code set in run: 'b' byte, 's' short, 'f' float, 'i' packed RGB;
     * imageOutput switches on it.
     */
    private char outTyp = '0';
    
    /**
     * Fires every 2000 ms while convert runs so actionPerformed can copy the progress text from
     * ijps to the status bar.
     */
    private javax.swing.Timer monitor; 
    private String imageTitle = null;
    private xIJprintln ijps = null;
    private xImageJhelp hlp;
    private String hlpText = "This program provides conversion of projections to sinograms and vice \n" +
    		"versa.  It also provides dark and flat field correction, Lambert \n" +
    		"inversion, and determination of the centre of rotation.\n\n" +
    		"The following arguments are available:\n" +
    		" 1 - Conversion mode: projections to sinograms or sinograms to \n" +
    		"     projections\n" + 
    		" 2 - Projection image IDs (0-based, Matlab notation): specify the ID's of \n" +
    		"     those images from the image stack which are supposed to be \n" +
    		"     projection images.  Use Matlab notation , i.e. 0:9,11,15:3:20 and \n" +
    		"     similar constructs.  However, note that the image ID's must be \n" +
    		"     zero based.\n" +
    		" 3 - Flat field image IDs (0-based, Matlab notation): specify the ID's of \n" +
    		"     those images from the image stack which are supposed to be \n" +
    		"     flat field images.  Use zero based Matlab notation as in option \n" +
    		"     No.2.\n" +
    		" 4 - Dark field image IDs (0-based, Matlab notation): specify the ID's of \n" +
    		"     those images from the image stack which are supposed to be \n" +
    		"     dark field images.  Use zero based Matlab notation as in option \n" +
    		"     No.2.\n" +
    		" 5 - Positions for z where the output sinograms should be taken \n" +
    		"     (0-based, Matlab notation): specify z-positions in the projection \n" +
    		"     images pointing to the z-location where the sinograms should be \n" +
    		"     generated.  Use zero based Matlab notation as in option No.2.\n" +
    		" 6 - IDs of projections that should be used from the projections set \n" +
    		"     (0-based, file path or Matlab notation): specify ID's of the \n" +
    		"     projections that should be included into the sinograms in the \n" +
    		"     specified order.  Use either the path to a text file containing \n" +
    		"     the zero based ID values, or a zero based Matlab notation as in \n" +
    		"     option No.2.\n" +
    		" 7 - Apply logarithm for Lambert inversion?  This option lets you \n" +
    		"     specify whether Logarithmic Lambert inversion is applied to the \n" +
    		"     projection data or not.\n" +
    		" 8 - Invert gray values (bw <--> wb)?  Inversion of the image values \n" +
    		"     from black-->white into white-->black.\n" +
    		" 9 - Negative values to zero?  Set negative image values to zero.\n" +
    		"10 - Upscale offset for image storage: specify an offset 'off' for \n" +
    		"     storing the images to file, by applying nval = val * fct + off\n" +
    		"11 - Upscale factor for image storage: specify a factor 'fct' for \n" +
    		"     storing the images to file, by applying nval = val * fct + off\n" + 
    		"12 - Half width (exclusive centre) for despeckling median filter: the \n" +
    		"     specification of a half width > 0 allows despeckling of the \n" +
    		"     projection images by a median filter of the specified half width.  \n" +
    		"     The filter is applied directly after the flat and dark field \n" +
    		"     correction.\n" +
    		"13 - Calculate center of rotation - specify of first and last \n" +
    		"     projections:  Match center of rotation by cross correlating two \n" +
    		"     projections which are turned by approximately 180 degree relative \n" +
    		"     to each other.  Supply indices (index = 0 means: index of the first \n" +
    		"     projection) of the two images.  If only one index is supplied, the \n" +
    		"     first index is supposed to be 0, if no index is supplied, the first \n" +
    		"     and the last projections of the given projection set are being \n" +
    		"     matched.\n" +
            "14 - Known center of rotation shift: if the shift for the centre of \n" +
            "     rotation is already known, it can be specified here.\n" +
            "15 - Last projection is equal to first one rotated by pi?  Is the last \n" +
            "     given projection turned by pi (instead of by pi * (1 - 1/nn)) \n" +
            "     relative to first projections?  If yes, this projection is skipped \n" +
            "     and is used for the determination of the centre of rotation only.\n" +
            "16 - Same output data format as input data format?  If this flag is \n" +
            "     selected, the output volume is generated in the same format as the \n" +
            "     input stack.\n" +
            "17 - Format for reconstructed image: this option lets you explicitly \n" +
            "     select the output data format (only enabled if switch No.15 is \n" +
            "     disabled).\n" +
            "18 - Provide output stack information?  Show text window containing \n" +
            "     some information about the original volume and the new volume, i.e. \n" +
            "     its size in x,y,z and the minimal and maximal image values.  This \n" +
            "     information is useful for eventually re-adjusting the upscale factor \n" +
            "     and offset.\n" +
            "19 - Input path for image stack (direct file access instead of using \n" +
            "     ImageJ data): converting large data sets from projections to \n" +
            "     sinograms or vice versa requires a huge amount of memory, if the \n" +
            "     data is initially loaded into memory.  The data can be converted by \n" +
            "     way more memory efficiently by only reading and writing the just \n" +
            "     required part of the data.  The options 18-20 allow to bypass data \n" +
            "     loading and writing through ImageJ.  Instead, the file paths to the \n" +
            "     input data and to the output filder can be specified.  If the \n" +
            "     entries in options 18 and 19 contain valid paths, the data will \n" +
            "     be read and written directly from and to files.\n" +
            "20 - Output path for image stack (direct file access instead of using \n" +
            "     ImageJ data): see option No.18\n" +
            "21 - Preamble for output images (direct file access instead of using \n" +
            "     ImageJ data): this option specifies a preamble for the output \n" +
            "     images.  See option No.18 and No.19 \n";
    
    /**
     * Reads the title, slice count and height before the dialog is built, because the height and
     * slice count supply the default index ranges. The flags are distinct bits, so adding them
     * equals OR-ing them.
     */
    public int setup(String arg, ImagePlus imp) {
        if(imp != null) {
            imageTitle = imp.getTitle();
            totnSlic = imp.getNSlices();
            totnPro = imp.getHeight();
            stackSize = imp.getStackSize();
        } else 
            fromFiles = true;
        
        // showDialog also returns false after a finished direct file conversion, so DONE keeps
        // ImageJ from calling run.
        if(!showDialog()) return(DONE);
        
        int procFlag = 0;
        procFlag += NO_CHANGES;
        procFlag += NO_UNDO;
        procFlag += DOES_ALL;
        return(DOES_STACKS + procFlag);
    }
    
    /**
     * Called once per slice; conversion happens only after imageInput has collected the final
     * slice.
     */
    public void run(ImageProcessor processor) {
        int[] tmpmxyz = imageInput(processor);
        if(tmpmxyz == null) return;
        // Neither array is allocated when the first slice was of a type imageInput does not
        // allocate for, so there is nothing to convert.
        if(fdata == null && idata == null) return;
        
        final int mx = tmpmxyz[0]; 
        final int my = tmpmxyz[1]; 
        final int mz = tmpmxyz[2]; 
        final int zs = tmpmxyz[3];
        final int im_type = tmpmxyz[4];
        final int anzBits = tmpmxyz[5];
        
        // RGB input always produces RGB output, because convert repacks the three converted
        // channels into ints regardless of the format choice.
        if(sameAsIn || im_type == ImagePlus.COLOR_RGB){
            if(im_type == ImagePlus.GRAY8)       outTyp = 'b';
            else if(im_type == ImagePlus.GRAY16) outTyp = 's';
            else if(im_type == ImagePlus.GRAY32) outTyp = 'f';
            else if(im_type == ImagePlus.COLOR_RGB) outTyp = 'i';
        } else {
            // Maps the format choice index to a type code through numbitsOutI.
            int ali = numbitsOutI[numbitsOutIndex];
            if(ali == 0) outTyp = 'b';
            else         if(ali == 1)       outTyp = 's';
            else         if(ali == 2)       outTyp = 'f';
            else         if(ali == 4)       outTyp = 'i'; 
        }
        
        // For a stack, earlier calls only collect data; when stackID equals mz, the full volume is
        // present and is converted once.
        if(mz > 1) {
            // the whole stack is converted once the last slice has been collected
            if(stackID == mz) {
                
                IJ.showProgress(50, 100);
                IJ.showStatus("Perform 3D conversion of projections to sinograms...");
                int[] msiz = null;
                msiz = convert(mx, my, mz, im_type, anzBits);
                
                // msiz[3] is the number of output images, which is used as the number of
                // output slices.
                imageOutput(msiz[0], msiz[1], msiz[3]);
            }
        }
        else {
            // A single image is converted at once with a slice count of 1.
            IJ.showStatus("Perform 2D conversion of projections to sinograms...");
            int[] msiz = null;
            msiz = convert(mx, my, 1, im_type, anzBits);
            
            imageOutput(msiz[0], msiz[1], msiz[3]);
        }

        // With a single image both mz and stackID are 1, so the info window also appears in that
        // case.
        if(stackID == mz && provideInfo){
            new TextWindow("Projections to sinograms "+this.ima.getTitle(), infoStr, 300, 300);
        }
    }
    
    /**
     * Returns {outX, outY, outZ, outZ}. For sinograms to projections the sizes are mx, the input
     * slice count and my: five 100×180 sinograms become 180 images of 100×5. Relies on mxyz having
     * been filled by imageInput.
     */
    public int[] convert(final int mx, final int my, final int mz, final int im_type, final int anzBits) {
        final int convXY = mx * my;
        // A new timer is started on each call and stopped before returning.
        monitor = new javax.swing.Timer(2000,this);
        monitor.start();
        ijps = new xIJprintln("Proj-Sino: ");
        // Points xCollectSinogram's shared printer at this instance's ijps so its messages reach
        // actionPerformed.
        xCollectSinogram.ps = ijps;
        // Parses all index strings against the recorded sizes; element 5 is the centre-matching
        // pair.
        int[][] algchk0 = getMatlabParameters(mxyz);
        final int[] projectionIDs = algchk0[0];
        final int[] flatFieldIDs = algchk0[1];
        final int[] darkFieldIDs = algchk0[2];
        final int[] sinogramVector = algchk0[3];
        final int[] projectionSequence = algchk0[4];
        final int[] projectionsMatch = algchk0[5];
        
        int outX = 0;
        int outY = 0;
        int outZ = 0;
        final float[][] algchk1 = null;
        if(modeIndex == 0) {
            if(im_type != ImagePlus.COLOR_RGB){
                // Statistics of the input are taken before conversion so both volumes can be
                // reported together.
                float[] tmpStat = xMinMax.minmax(this.fdata);
                infoStr += "original volume:\n" +
                        "mx: " + mx + 
                        ", my: " + my + 
                        ", mz: " + mz +
                        "\nmin: " + tmpStat[0] +
                        ", max: " + tmpStat[1] +
                        "\n\n";
                // data[0] holds the output rows as float arrays and data[1] their sizes {x, y,
                // number of images}.
                Object[] data = xCollectSinogram.proj2sino(projectionIDs, flatFieldIDs, darkFieldIDs, mx, my, this.fdata, sinogramVector, projectionSequence, appLogari, appInv, upsclOff, upsclFkt, halfwid, negZero, projectionsMatch, centRotShift, last180, false, true);
                nfdata = (float[][])data[0];
                int[] nmxyz = (int[])data[1];
                outX = nmxyz[0];
                outY = nmxyz[1];
                outZ = nmxyz[2];
                tmpStat = xMinMax.minmax(this.nfdata);
                infoStr += "new volume:\n" +
                        "nx: " + outX + 
                        ", ny: " + outY + 
                        ", nz: " + outZ +
                        "\nmin: " + tmpStat[0] +
                        ", max: " + tmpStat[1] +
                        "\n";
            } else {
                // RGB data: each colour channel is converted separately and recombined
                float[][] tmpStat = new float[3][];
                float[][] nmStat = new float[3][];
                
                // Extracts the 0–255 red component of every packed pixel as a float volume so it
                // can be converted like a gray stack.
                float[][] rchannel = new float[mz][convXY];
                for(int j = 0; j < mz; j++)
                    for(int i = 0; i < convXY; i++)
                        rchannel[j][i] = new Color(idata[j][i]).getRed();
                tmpStat[0] = xMinMax.minmax(rchannel);
                
                Object[] data = xCollectSinogram.proj2sino(projectionIDs, flatFieldIDs, darkFieldIDs, mx, my, rchannel, sinogramVector, projectionSequence, appLogari, appInv, upsclOff, upsclFkt, halfwid, negZero, projectionsMatch, centRotShift, last180, false, true);
                rchannel = (float[][])data[0];
                nmStat[0] = xMinMax.minmax(rchannel);
                
                int[] nmxyz = (int[])data[1];
                outX = nmxyz[0];
                outY = nmxyz[1];
                outZ = nmxyz[2];
                
                // Every output pixel starts fully opaque (alpha 0xff); the channel loops OR their
                // bytes into it.
                int[][] nnidata = new int[outZ][outX * outY];
                for(int j = 0; j < outZ; j++)
                    for(int i = 0; i < outX * outY; i++)
                        nnidata[j][i] = 0xff000000;
                int intermed;
                for(int j = 0; j < outZ; j++)
                    for(int i = 0; i < outX * outY; i++) {
                        // Rounds and clamps to 0–255 before shifting into bits 16–23; for example
                        // 300.4 becomes 255, giving 0x00ff0000.
                        intermed = Math.round(rchannel[j][i]);
                        if(intermed < 0) intermed = 0;
                        if(intermed > 255) intermed = 255;
                        nnidata[j][i] |= (intermed << 16) & 0x00ff0000;
                    }
                // Dropping each channel's reference before building the next means only one
                // channel volume needs to be referenced at a time.
                rchannel = null;
                
                // Green goes through the same conversion with the same parameters, so its output
                // sizes match those recorded for red.
                float[][] gchannel = new float[mz][convXY];
                for(int j = 0; j < mz; j++)
                    for(int i = 0; i < convXY; i++)
                        gchannel[j][i] = new Color(idata[j][i]).getGreen();
                tmpStat[1] = xMinMax.minmax(gchannel);
                data = xCollectSinogram.proj2sino(projectionIDs, flatFieldIDs, darkFieldIDs, mx, my, gchannel, sinogramVector, projectionSequence, appLogari, appInv, upsclOff, upsclFkt, halfwid, negZero, projectionsMatch, centRotShift, last180, false, true);
                gchannel = (float[][])data[0];
                nmStat[1] = xMinMax.minmax(gchannel);
                
                for(int j = 0; j < outZ; j++)
                    for(int i = 0; i < outX * outY; i++) {
                        intermed = Math.round(gchannel[j][i]);
                        if(intermed < 0) intermed = 0;
                        if(intermed > 255) intermed = 255;
                        nnidata[j][i] |= (intermed << 8) & 0x0000ff00;
                    }
                gchannel = null;
                
                float[][] bchannel = new float[mz][convXY];
                for(int j = 0; j < mz; j++)
                    for(int i = 0; i < convXY; i++)
                        bchannel[j][i] = new Color(idata[j][i]).getBlue();
                tmpStat[2] = xMinMax.minmax(bchannel);
                data = xCollectSinogram.proj2sino(projectionIDs, flatFieldIDs, darkFieldIDs, mx, my, bchannel, sinogramVector, projectionSequence, appLogari, appInv, upsclOff, upsclFkt, halfwid, negZero, projectionsMatch, centRotShift, last180, false, true);
                bchannel = (float[][])data[0];
                nmStat[2] = xMinMax.minmax(bchannel);
                
                for(int j = 0; j < outZ; j++)
                    for(int i = 0; i < outX * outY; i++) {
                        intermed = Math.round(bchannel[j][i]);
                        if(intermed < 0) intermed = 0;
                        if(intermed > 255) intermed = 255;
                        nnidata[j][i] |= intermed & 0x000000ff;
                    }
                bchannel = null;
                nidata = nnidata;
                
                // Reduces the three per-channel min/max pairs to one overall minimum and maximum
                // for the report.
                float[] tmpStats = xMinMax.minmax(tmpStat);
                infoStr += "original volume:\n" +
                        "mx: " + mx + 
                        ", my: " + my + 
                        ", mz: " + mz +
                        "\nmin: " + tmpStats[0] +
                        ", max: " + tmpStats[1] +
                        "\n\n";
                
                tmpStats = xMinMax.minmax(nmStat);
                infoStr += "new volume:\n" +
                        "nx: " + outX + 
                        ", ny: " + outY + 
                        ", nz: " + outZ +
                        "\nmin: " + tmpStats[0] +
                        ", max: " + tmpStats[1] +
                        "\n";
                
            }
        } else if(modeIndex == 1) {
            if(im_type != ImagePlus.COLOR_RGB){
                float[] tmpStat = xMinMax.minmax(this.fdata);
                infoStr += "original volume:\n" +
                        "mx: " + mx + 
                        ", my: " + my + 
                        ", mz: " + mz +
                        "\nmin: " + tmpStat[0] +
                        ", max: " + tmpStat[1] +
                        "\n\n";
                // The inverse conversion takes only the sizes and data; none of the correction
                // options are used in this mode.
                nfdata = xCollectSinogram.sino2proj(mx, my, this.fdata);
                // Output sizes: image width mx, image height equal to the number of input
                // sinograms, and one image per sinogram row.
                Object[] data = {nfdata, new int[]{mx, this.fdata.length, my}};
                int[] nmxyz = (int[])data[1];
                outX = nmxyz[0];
                outY = nmxyz[1];
                outZ = nmxyz[2];
                tmpStat = xMinMax.minmax(this.nfdata);
                infoStr += "new volume:\n" +
                        "nx: " + outX + 
                        ", ny: " + outY + 
                        ", nz: " + outZ +
                        "\nmin: " + tmpStat[0] +
                        ", max: " + tmpStat[1] +
                        "\n";
            } else {
                // RGB data: each colour channel is converted separately and recombined
                float[][] tmpStat = new float[3][];
                float[][] nmStat = new float[3][];
                
                // Same per-channel scheme as above, using sino2proj for each channel.
                float[][] rchannel = new float[mz][convXY];
                for(int j = 0; j < mz; j++)
                    for(int i = 0; i < convXY; i++)
                        rchannel[j][i] = new Color(idata[j][i]).getRed();
                tmpStat[0] = xMinMax.minmax(rchannel);
                
                rchannel = xCollectSinogram.sino2proj(mx, my, rchannel);
                nmStat[0] = xMinMax.minmax(rchannel);
                
                // Sizes are set directly here because sino2proj returns only the pixel rows.
                outX = mx;
                outY = idata.length;
                outZ = my;
                
                int[][] nnidata = new int[outZ][outX * outY];
                for(int j = 0; j < outZ; j++)
                    for(int i = 0; i < outX * outY; i++)
                        nnidata[j][i] = 0xff000000;
                int intermed;
                for(int j = 0; j < outZ; j++)
                    for(int i = 0; i < outX * outY; i++) {
                        // Rounds and clamps the red result to 0–255 and places it in bits 16–23.
                        intermed = Math.round(rchannel[j][i]);
                        if(intermed < 0) intermed = 0;
                        if(intermed > 255) intermed = 255;
                        nnidata[j][i] |= (intermed << 16) & 0x00ff0000;
                    }
                rchannel = null;
                
                float[][] gchannel = new float[mz][convXY];
                for(int j = 0; j < mz; j++)
                    for(int i = 0; i < convXY; i++)
                        gchannel[j][i] = new Color(idata[j][i]).getGreen();
                tmpStat[1] = xMinMax.minmax(gchannel);

                gchannel = xCollectSinogram.sino2proj(mx, my, gchannel);
                nmStat[1] = xMinMax.minmax(gchannel);
                
                for(int j = 0; j < outZ; j++)
                    for(int i = 0; i < outX * outY; i++) {
                        // Rounds and clamps the green result to 0–255 and places it in bits 8–15.
                        intermed = Math.round(gchannel[j][i]);
                        if(intermed < 0) intermed = 0;
                        if(intermed > 255) intermed = 255;
                        nnidata[j][i] |= (intermed << 8) & 0x0000ff00;
                    }
                gchannel = null;
                
                float[][] bchannel = new float[mz][convXY];
                for(int j = 0; j < mz; j++)
                    for(int i = 0; i < convXY; i++)
                        bchannel[j][i] = new Color(idata[j][i]).getBlue();
                tmpStat[2] = xMinMax.minmax(bchannel);
                
                bchannel = xCollectSinogram.sino2proj(mx, my, bchannel);
                nmStat[2] = xMinMax.minmax(bchannel);
                
                for(int j = 0; j < outZ; j++)
                    for(int i = 0; i < outX * outY; i++) {
                        // Rounds and clamps the blue result to 0–255 and places it in the lowest
                        // byte.
                        intermed = Math.round(bchannel[j][i]);
                        if(intermed < 0) intermed = 0;
                        if(intermed > 255) intermed = 255;
                        nnidata[j][i] |= intermed & 0x000000ff;
                    }
                bchannel = null;
                nidata = nnidata;

                Object[] data = new Object[]{nnidata, new int[]{mx, idata.length, my}};
                
                float[] tmpStats = xMinMax.minmax(tmpStat);
                infoStr += "original volume:\n" +
                          "mx: " + mx + 
                          ", my: " + my + 
                          ", mz: " + mz +
                          "\nmin: " + tmpStats[0] +
                          ", max: " + tmpStats[1] +
                          "\n\n";
                
                tmpStats = xMinMax.minmax(nmStat);
                infoStr += "new volume:\n" +
                          "nx: " + outX + 
                          ", ny: " + outY + 
                          ", nz: " + outZ +
                          "\nmin: " + tmpStats[0] +
                          ", max: " + tmpStats[1] +
                          "\n";
            }
        }

        // Stops the status updates once the output arrays are ready.
        monitor.stop();
        // Element 3 is the number of output images, which run uses as the output slice count.
        return(new int[]{outX, outY, outZ, outZ});
    }
    
    /**
     * Each list is clipped to its own range: projection, flat and dark IDs, the projection
     * sequence and the match pair to the slice count, and sinogram positions to the image height.
     * Only the sequence may come from a file.
     */
    public int[][] getMatlabParameters(int[] mxyz) {
        int mz = mxyz[2];
        int my = mxyz[1];
        int[] projectionIDs = parse(this.sProID, mz, false);
        final int[] flatFieldIDs = parse(this.sFltID, mz, false);
        final int[] darkFieldIDs = parse(this.sDrkID, mz, false);
        final int[] sinogramVector = parse(this.sztab, my, false);
        final int[] projectionSequence = parse(this.sprotab, mz, true);
        final int[] projectionsMatch = parse(this.sdoCentMatch, mz, false);
        // If match indices were typed but nothing could be parsed, an empty array is returned
        // instead of null, so the converter receives a non-null value.
        if(this.sdoCentMatch.trim().length() > 0 && projectionsMatch == null) {
            return(new int[][]{ projectionIDs, flatFieldIDs, darkFieldIDs, sinogramVector, projectionSequence, new int[]{} });
        } else {
            return(new int[][]{ projectionIDs, flatFieldIDs, darkFieldIDs, sinogramVector, projectionSequence, projectionsMatch });
        }
    }
    
    /**
     * Returns null for an empty or unparsable string. When allIfEmpty is true and the string names
     * an existing file, the integers are read from that file; otherwise the string is parsed as an
     * index list. Read and parse exceptions are swallowed and leave the result null.
     */
    public static int[] parse(String trans, int max_z, boolean allIfEmpty) {
        int[] algchk = null;
        if(trans.length() > 0) {
            if(allIfEmpty){
                File fil = new File(trans);
                if(fil != null && fil.isFile()) {
                    try {
                        algchk = xTextFileReader.readDataI(trans);
                    } catch(Exception e) {}
                }
            }
            
            if(algchk == null){
                try {
                    // Tried as well when reading the file gave no result.
                    algchk = xInputArgs.parseNvariablesInt(trans);
                } catch(Exception e) {
                }
            }
        }
        if(algchk != null) {
            // keep only indices within [0, max_z)
            int ii = 0;
            // Compacts the array in place, keeping the order and any duplicates but dropping
            // out-of-range values; for example {-1, 3, 7, 2} with max_z 5 becomes {3, 2}.
            for(int i = 0; i < algchk.length; i++){
                if(0 <= algchk[i] && algchk[i] < max_z) algchk[ii++] = algchk[i];
            }
            int[] algchk2 = new int[ii];
            System.arraycopy(algchk, 0, algchk2, 0, ii);
            algchk = algchk2;
            algchk2 = null;
        }
        return(algchk);
    }
     
    /**
     * Reads the slice by its own counter from the stored stack rather than using the processor
     * ImageJ passes in. Returns {mx, my, mz, zs, type, bits}, or null after an error dialog when
     * the sizes differ from the first slice.
     */
    public int[] imageInput(ImageProcessor ip) {
        if(ima == null) {
            // The image and stack are looked up only on the first call and then reused for every
            // later slice.
            ima = WindowManager.getCurrentImage();
            if(stack == null) stack = ima.getStack();
        }
        
        stackID++;
        ImageProcessor inProc = stack.getProcessor(stackID);
        // crop() on an unrestricted processor returns a copy, so the conversion below never
        // touches the open stack.
        ip = inProc.crop();
        
        int mx = ima.getWidth();
        int my = ima.getHeight();
        final int mxZ = mx * my;
        int im_type = ima.getType();
        
        int mz = ima.getStackSize();
        final int zs = mz;
        final int nChannels = ima.getProcessor().getNChannels();
        // Zero entries are filled from the current image, so the first slice sets the reference
        // size for all later checks.
        if(mxyz == null) mxyz = new int[3];
        if(mxyz[0] == 0) mxyz[0] = mx;
        if(mxyz[1] == 0) mxyz[1] = my;
        if(mxyz[2] == 0) mxyz[2] = mz;
        if(mxyz[0] != mx || mxyz[1] != my || mxyz[2] != mz) {
            IJ.error("Error", "Image size "+mx+" x "+my+" x "+mz+" does not agree with "+mxyz[0]+" x "+mxyz[1]+" x "+mxyz[2]);
            return(null);
        }
        // Memory for the whole volume is allocated once, at the first slice; later slices fill row
        // stackID - 1.
        if(stackID == 1){
            if(im_type != ImagePlus.COLOR_RGB)
                fdata = new float[mz][mxZ];
            else
                idata = new int[mz][mxZ];
        }
        int anzBits = 0;
        
        switch (im_type) {
            // Java bytes are signed, so negative values get 256 added: byte -1 becomes 255.
            // 256-colour images are stored as their raw index values.
            case (ImagePlus.GRAY8): case (ImagePlus.COLOR_256): {
                anzBits = 8;
                byte[] pixels = (byte[])ip.getPixelsCopy();
                int val;
                for(int n = 0; n < mxZ; n++){
                    if(pixels[n] >= 0) val = (int)pixels[n];
                    else val = 256 + (int)pixels[n];
                    fdata[stackID - 1][n] = (float)val;
                }
                break;
            }
            case (ImagePlus.GRAY16) : {
                anzBits = 16;
                short[] shortPixels = (short[])ip.getPixelsCopy();
                short val;
                for(int n = 0; n < mxZ; n++){
                    val = shortPixels[n];
                    if(val < Short.MIN_VALUE) val = Short.MIN_VALUE;
                    else if(val > Short.MAX_VALUE) val = Short.MAX_VALUE;
                    // Masking with 0xffff reads the short as unsigned: -1 becomes 65535.
                    fdata[stackID - 1][n] = val & 0xffff;
                }
                break;
            }
            case (ImagePlus.GRAY32) : {
                anzBits = 32;
                float[] floatPixels = (float[])ip.getPixelsCopy();
                for(int n = 0; n < mxZ; n++) fdata[stackID - 1][n] = floatPixels[n];
                break;
            }
            case (ImagePlus.COLOR_RGB) : {
                // RGB stays packed in idata; 8 bits per channel are reported.
                anzBits = 8;
                int[] rgbPixels = (int[])ip.getPixelsCopy();
                for(int n = 0; n < mxZ; n++) idata[stackID - 1][n] = rgbPixels[n];
                break;
            }
        }
        return(new int[]{mx, my, mz, zs, im_type, anzBits});
    }
    
    /**
     * For count > 1 each output row becomes a slice of nstack, and the stack is shown once the
     * last slice is added; for count 1 a single image is shown. Titles depend on the conversion
     * mode.
     */
    public void imageOutput(int mx, int my, int count) {
        String title;
        for(int i = 0; i < count; i++){
            int imageID = stackID;
            if(count > 1) imageID = (i + 1);
            ImagePlus ip;
            int n = mx * my;
            ImageProcessor processor = null;
            if(this.outTyp == 'b'){
                byte[] out = new byte[n];
                float val;
                for(int ii = 0; ii < n; ii++) {
                    val = nfdata[i][ii];
                    // Values of 128 and above are shifted down by 256 so the signed byte cast
                    // stores the intended unsigned value: 200 becomes -56, which reads back as
                    // 200.
                    if(val >= 128) val -= 256;
                    out[ii] = (byte)val;
                }
                ColorModel cm = makeDefaultColorModel();
                processor = new ByteProcessor(mx, my, out, cm);
                processor.setPixels(out);
                out = null;
            } else if(this.outTyp == 's'){
                short[] out = new short[n];
                float val;
                for(int ii = 0; ii < n; ii++) {
                    val = nfdata[i][ii];
                    // The cast drops any fractional part before the value is stored as a short.
                    out[ii] = (short)val;
                }
                ColorModel cm = makeDefaultColorModel();
                processor = new ShortProcessor(mx, my, out, cm);
                processor.setPixels(out);
                out = null;
            } else if(this.outTyp == 'f'){
                ColorModel cm = makeDefaultColorModel();
                processor = new FloatProcessor(mx, my, nfdata[i], cm);
                processor.setPixels(nfdata[i]);
            } else if(this.outTyp == 'i'){
                processor = new ColorProcessor(mx, my, nidata[i]);
                processor.setPixels(nidata[i]);
            }
            if(modeIndex == 0) title = "Sinograms";
            else title = "Projections";
            if(count > 1){
                if(imageID == 1)
                    nstack = new ImageStack(mx, my, processor.getColorModel());
                nstack.addSlice("", processor);
                if(imageID == count){
                    // createImagePlus keeps the input image's calibration. The channel, slice and
                    // frame counts of the input are then copied over.
                    ip = this.ima.createImagePlus();
                    ip.setStack(title, nstack);
                    int[] origDim = this.ima.getDimensions();
                    ip.setDimensions(origDim[2], origDim[3], origDim[4]);
                    if (ima.isHyperStack()) {
                        ip.setOpenAsHyperStack(true);
                    }
                    // A composite input keeps its display mode on the output.
                    if (ima.isComposite()) {
                        ip = new CompositeImage(ip, ((CompositeImage)ima).getMode());                
                    }
                    ip.show();
                }
            } else {
                ip = new ImagePlus(title, processor);
                ip.show();
            }
        }
    }
    
    /**
     * Builds an identity gray lookup table in which index i maps to red = green = blue = i for all
     * 256 entries.
     */
    private static ColorModel makeDefaultColorModel() {
        byte[] rPix = new byte[256];
        byte[] gPix = new byte[256];
        byte[] bPix = new byte[256];
        for(int i = 0; i < 256; i++){
            rPix[i] = (byte)i;
            gPix[i] = (byte)i;
            bPix[i] = (byte)i;
        }
        ColorModel cm0 = new IndexColorModel(8, 256, rPix, gPix, bPix);
        return(cm0);
    }
    
    private boolean showDialog(){
        // The standard blocking dialog is used while recording or running a macro, so the macro
        // recorder can capture the options; otherwise a non-blocking variant is used.
        if (Recorder.record || IJ.macroRunning()){
            gd = new GenericDialog("Conversion of projections to sinograms of " + this.imageTitle);
        } else {
            gd = new xNonBlockingGenericDialog("Conversion of projections to  sinograms of " + this.imageTitle);
        }
        // The order in which fields are added fixes the order dialogItemChanged reads them and the
        // Vector indices EnableDisableThread uses.
        gd.addChoice("Conversion mode", mode, mode[modeIndex]);
        // Defaults are filled only outside macros and only on the first run, because the static
        // field keeps the previous value.
        if(!IJ.macroRunning() && this.sProID == null) 
            this.sProID = "0:" + (this.totnSlic-1);
        gd.addStringField("Projection image IDs (0-based, Matlab notation)", this.sProID, 32);
        gd.addStringField("Flat field image IDs (0-based, Matlab notation)", this.sFltID, 32);
        gd.addStringField("Dark field image IDs (0-based, Matlab notation)", this.sDrkID, 32);
        if(!IJ.macroRunning() && this.sztab == null) 
            this.sztab = "0:" + (this.totnPro-1);
        gd.addStringField("Positions for z where the output sinograms should be taken (0-based, Matlab notation)", this.sztab, 32);
        gd.addStringField("IDs of projections that should be used from the projections set (0-based, file path or Matlab notation)", this.sprotab, 32);
        gd.addCheckbox("Apply logarithm for Lambert inversion?", this.appLogari);
        gd.addCheckbox("Invert gray values (bw <--> wb)?", this.appInv);
        gd.addCheckbox("Negative values to zero?", this.negZero);
        gd.addNumericField("Offset for upscaling on image storage (val * fct + off)", this.upsclOff, 0, 12, "");
        gd.addNumericField("Factor for upscaling on image storage (val * fct + off)", this.upsclFkt, 2, 12, "");
        gd.addNumericField("Half width (exclusive centre) for despeckling median filter", this.halfwid, 0, 12, "");
        gd.addStringField("Calculate center of rotation - specify indices of first and last projections (0-based, Matlab notation)", this.sdoCentMatch, 32);
        gd.addNumericField("Known center of rotation shift", this.centRotShift, 2, 12, "");
        gd.addCheckbox("Last projection is equal to first one rotated by pi?", this.last180);
        gd.addCheckbox("Same output data format as input data format?", this.sameAsIn);
        gd.addChoice("Format for reconstructed image", numbitsOut, numbitsOut[this.numbitsOutIndex]);
        gd.addCheckbox("Provide output stack information?", this.provideInfo);
        gd.addMessage("Memory efficient processing: use direct image access from files instead of from data loaded to ImageJ.  Provide input and output file paths:");
        gd.addStringField("Input directory for image stack", this.inputPath, 32);
        gd.addStringField("Output directory for image stack", this.outputPath, 32);
        gd.addStringField("Preamble for output images", this.preamble, 32);
        this.hlp = new xImageJhelp(gd, this.hlpText);
        this.hlp.createHelpButton();
        gd.addDialogListener(this);
        gd.showDialog();
        if(gd.wasCanceled()) return(false);
        if(gd.invalidNumber()){
            IJ.error("Error", "Invalid input number");
            return(false);
        }
        IJ.register(this.getClass());

        // direct file processing: the conversion is done here and the filter itself is skipped
        if(fromFiles || this.inputPath.length() > 0) {
            File f0 = new File(this.inputPath);
            // An empty output path falls back to the input directory; a non-empty path must be an
            // existing directory.
            if(f0.exists() && (this.outputPath.length() == 0 || (new File(this.outputPath).isDirectory()))){
                if(this.outputPath.length() == 0) this.outputPath = this.inputPath;
                // Only .tif and .jpg files are listed. The first file supplies width and height,
                // and the file count stands in for the slice count when clipping indices.
                String[] files = xList.listFiles(this.inputPath, new xImageFileFilter_Proj_Sino());
                Object[] imad = xImageVolIO.readImaI(files[0]);
                int mx = ((int[])imad[1])[0];
                int my = ((int[])imad[1])[1];
                int[][] tmpParam = getMatlabParameters(new int[]{mx, my, files.length});
                if(this.modeIndex == 0) {
                    ijps = new xIJprintln("Proj-Sino: ");
                    xCollectSinogram.ps = ijps;
                    int[] projectionIDs = tmpParam[0];
                    int[] flatFieldIDs = tmpParam[1];
                    int[] darkFieldIDs = tmpParam[2];
                    int[] sinogramVector = tmpParam[3];
                    int[] projectionSequence = tmpParam[4];
                    int[] projectionsMatch = tmpParam[5];
                    // The output bit depth comes from the format choice through anzBitsOut and is
                    // used even when "same as input" is ticked.
                    xCollectSinogram.proj2sino(projectionIDs, flatFieldIDs, darkFieldIDs, this.inputPath, this.outputPath, this.preamble, sinogramVector, projectionSequence, appLogari, appInv, (int)upsclOff, upsclFkt, 1, halfwid, negZero, this.anzBitsOut[this.numbitsOutIndex], projectionsMatch, centRotShift, last180, false, false, true);
                    IJ.showStatus("Conversion from projections to sinograms done!");
                }
                else 
                if(this.modeIndex == 1) {
                    // The sinograms are read as a float volume, converted into a temporary volume
                    // under a tmp subfolder of the output directory, written as 32-bit projections
                    // with the preamble, and then the temporary volume is deleted.
                    xVol inVol = new xVol(this.inputPath, 'f');
                    xVol tmpVol = null;
                    tmpVol = xProjSino.sinograms2projs(inVol, this.outputPath + "/tmp/");
                    xProjSino.writeProjs(tmpVol, this.preamble, this.outputPath, 32);
                    if(tmpVol != null) tmpVol.delete();
                    tmpVol = null;
                }
            }
            else {
                // Without an image and without a usable path, nothing can be converted, so the
                // user is told to supply one of the two.
                if(fromFiles) IJ.error("Please either open a stack of images, or specify a valid input path where the images for conversion can be found!");
                else {
                    if(this.inputPath.length() > 0) IJ.error("The specified input image path is invalid!");
                }
            }

            return(false);
        }
        return(true);
    }
    
    /**
     * Reads every field on each change, in exactly the order showDialog added them, because each
     * getNext call advances past one field of its kind.
     */
    public boolean dialogItemChanged(GenericDialog dialog, AWTEvent e){
        this.modeIndex = dialog.getNextChoiceIndex();
        this.sProID = dialog.getNextString();
        this.sFltID = dialog.getNextString();
        this.sDrkID = dialog.getNextString();
        this.sztab = dialog.getNextString();
        this.sprotab = dialog.getNextString();
        this.appLogari = dialog.getNextBoolean();
        this.appInv = dialog.getNextBoolean();
        this.negZero = dialog.getNextBoolean();
        this.upsclOff = dialog.getNextNumber();
        this.upsclFkt = dialog.getNextNumber();
        this.halfwid = (int)dialog.getNextNumber();
        this.sdoCentMatch = dialog.getNextString();
        this.centRotShift = dialog.getNextNumber();
        this.last180 = dialog.getNextBoolean();
        this.sameAsIn = dialog.getNextBoolean();
        this.numbitsOutIndex = dialog.getNextChoiceIndex();
        this.provideInfo = dialog.getNextBoolean();
        this.inputPath = dialog.getNextString();
        this.outputPath = dialog.getNextString();
        this.preamble = dialog.getNextString();
        // Enabling and disabling controls is skipped during macros, where no dialog controls are
        // shown.
        if(!IJ.macroRunning())
            new EnableDisableThread(this, this.modeIndex, this.sameAsIn, this.sdoCentMatch, this.gd).start();
        return(true);
    }
    
    // enables or disables dialog fields depending on the current selections
    private static class EnableDisableThread extends Thread {
        /**
         * Snapshots of the settings taken when the change event fired, so run works on stable
         * values.
         */
        private int modeIndex = 0;
        private boolean sameAsIn = false;
        private String sdoCentMatch = "";
        private GenericDialog gd;
        private final xProjections_Sinograms owner;
        
        public EnableDisableThread(xProjections_Sinograms owner, int modeIndex, boolean sameAsIn, String sdoCentMatch, GenericDialog gd){
            this.owner = owner;
            this.modeIndex = modeIndex;
            this.sameAsIn = sameAsIn;
            this.sdoCentMatch = sdoCentMatch;
            this.gd = gd;
        }
        
        /**
         * In mode 1 the four numeric fields, the first six text fields (IDs, positions, sequence,
         * centre match) and the first three checkboxes (logarithm, inversion, negative to zero)
         * are disabled. In mode 0 they are re-enabled, except the known-shift field (numeric index
         * 3) while a match string is present. The format choice is disabled whenever same-as-input
         * is ticked.
         */
        public void run(){
            Vector strfie = this.gd.getStringFields();
            Vector numfie = this.gd.getNumericFields();
            Vector chkbox = this.gd.getCheckboxes();
            if(this.modeIndex > 0) {
                for(int i = 0; i <= 3; i++)
                    ((TextField)numfie.elementAt(i)).setEnabled(false);
                for(int i = 0; i <= 5; i++)
                    ((TextField)strfie.elementAt(i)).setEnabled(false);
                for(int i = 0; i <= 2; i++){
                    ((Checkbox)chkbox.elementAt(i)).setEnabled(false);
                }
            } else {
                for(int i = 0; i <= 3; i++)
                    ((TextField)numfie.elementAt(i)).setEnabled(true);
                for(int i = 0; i <= 5; i++)
                    ((TextField)strfie.elementAt(i)).setEnabled(true);
                for(int i = 0; i <= 2; i++){
                    ((Checkbox)chkbox.elementAt(i)).setEnabled(true);
                }
                if(this.sdoCentMatch.length() > 0)
                    ((TextField)numfie.elementAt(3)).setEnabled(false);
                else ((TextField)numfie.elementAt(3)).setEnabled(true);
            }
            Vector chkitem = this.gd.getChoices();
            if(this.sameAsIn) ((Choice)chkitem.elementAt(1)).setEnabled(false);
            else ((Choice)chkitem.elementAt(1)).setEnabled(true);
        }
    }
    
    /**
     * Only timer events are handled; they copy the current progress message from ijps to the
     * ImageJ status bar.
     */
    public void actionPerformed(ActionEvent e) {
        if(e.getSource() == this.monitor) {
            IJ.showStatus(ijps.getStr());
        }
    }
    
    /**
     * Accepts files whose name ends in .tif or .jpg, case-insensitively; the directory part is cut
     * off after backslashes are turned into slashes.
     */
    private class xImageFileFilter_Proj_Sino implements FileFilter {
        public boolean accept(File file) {
            String fname = file.getAbsolutePath();
            int liDiv = fname.lastIndexOf('/');
            fname = fname.replace('\\', '/');
            fname = fname.substring(liDiv + 1);
            if(fname.toLowerCase().endsWith(".tif") || fname.toLowerCase().endsWith(".jpg")) return(true);
            return(false);
        }
    }
}
