/*
 * Turns a thresholded binary mask of a 2D image or stack into a floating-point distance map as an
 * ImageJ filter plugin, with user-set pixel spacing. setup records the title and stack size and
 * shows the dialog, whose listener copies every control into static settings; when a whole stack
 * is chosen it adds DOES_STACKS, so ImageJ calls run once per slice. Each run call lets imageInput
 * advance stackID, read that slice and mark pixels within the inclusive threshold range in msk. In
 * volumetric mode the masks pile up across calls and the transform runs only on the last slice.
 * imageOutput shows each result or collects the planes into a new stack.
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
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

import java.awt.AWTEvent;
import java.awt.Choice;
import java.awt.image.ColorModel;
import java.awt.image.IndexColorModel;
import java.util.Vector;

import xjava.morph.xnCheDistTransDxyzF32;
import xjava.morph.xnCitDistTransDxyzF32;
import xjava.morph.xnEucDistTransDxyzF32;
import xjava.utilities.xImageJhelp;
import xjava.utilities.xNonBlockingGenericDialog;

public class xDistance_Map implements PlugInFilter, DialogListener {
    /**
     * Position matters: index 0, 1 and 2 select the three cases in run, and the chosen name starts
     * the output window title.
     */
    private static String[] distType = { "Euclidian", "Chessboard", "Citymap" };
    /**
     * The static settings outlive a single plugin run and become the dialog defaults next time.
     */
    private static int distTypeIndex = 0;
    private static double dx = 1.0;
    private static double dy = 1.0;
    private static double dz = 1.0;
    /**
     * Inclusive bounds: a pixel belongs to the mask when lthres <= value <= hthres.
     */
    private static double lthres = 0.;
    private static double hthres = 128.;
    private static boolean processStack = false;
    /**
     * modeIndex 0 computes each slice on its own in 2D; 1 builds one 3D mask from all slices.
     */
    private static String[] mode = { "Slice-wise", "Volumetric" };
    private static int modeIndex = 0;

    private GenericDialog gd;
    /**
     * stackID counts run calls and is raised before each read, so the first slice is 1, matching
     * ImageStack's 1-based numbering.
     */
    private int stackSize = 1, stackID = 0;
    private ImagePlus ima = null;
    private ImageStack stack = null;
    private ImageStack nstack = null ;
    /**
     * Width, height and depth taken from the first slice read; every later slice must match them.
     */
    private int[] mxyz = null;
    /**
     * In 3D, one row of nx*ny flags per slice; in 2D, a single row.
     */
    private boolean[][] msk = null;
    private String imageTitle = null;

    private xImageJhelp hlp;
    private String hlpText = "This program provides the distance map for 2D images or 3D volumes.  \n" +
    "Unlike other implementations, the program allows the specification of the \n" +
    "pixel / voxel size.  Floating point image data is provided for output.  \n\n" +
    "The plugin also allows correct processing for data volumes larger \n" +
    "than 2^31 voxels (i.e. data larger than the array size limit of java).  \n\n" +
    "The following arguments are available:\n" +
    "1 - Xsize: pixel / voxel size in x\n" +
    "2 - Ysize: pixel / voxel size in y\n" +
    "3 - Zsize: pixel / voxel size in z\n" +
    "4 - Lower threshold of the phase where distance map to surrounding \n" +
    "    areas is calculated\n" +
    "5 - Upper threshold of the phase where distance map to surrounding \n" +
    "    areas is calculated\n" +
    "4 - Entire stack processing (only if operation was performed on an image \n" +
    "    stack)?\n" +
    "5 - Distance map mode: either each slice separately in 2D, or entire \n" +
    "    volume in 3D (only if operation was performed on an image stack).\n" +
    "    \n" +
    "    References:\n" +
    "1 - Saito T, Toriwaki J.-I., \"New algorithms for euclidean distance \n" +
    "    transformation of an n-dimensional digitized picture with \n" +
    "    applications\", Pattern Recognition 27(11), pp.1551-1565, 1994.\n" +
    "2 - Meijster A., Roerdink J.B.T.M., Hesselink W.H., \"A General \n" +
    "    Algorithm for Computing Distance Transform in Linear Time\", in \n" +
    "    Proc. Mathematical Morphology and its Applications to Image and \n" +
    "    Signal Processing, Kluwer, pp.331-340, 2000.";

    /**
     * Returns DONE when there is no image or the dialog is cancelled or rejected, so run is never
     * called in those cases.
     */
    public int setup(String arg, ImagePlus imp) {
        if (imp == null) {
            IJ.noImage();
            return DONE;
        }
        imageTitle = imp.getTitle();
        stackSize = imp.getStackSize();
        if (!showDialog())
            return DONE;

        // NO_CHANGES fits because results always open in new windows and the source pixels are
        // left untouched.
        int flags = NO_CHANGES|NO_UNDO|DOES_ALL;
        if (processStack)
            flags += DOES_STACKS;

        return flags;
    }

    public void run(ImageProcessor ip) {
        IJ.showProgress(0, 100);
        IJ.showStatus("distance map, get slice No. "+(modeIndex+1));
        Object[] rimg = imageInput(ip);
        if (rimg == null)
            return;

        boolean msk[][] = (boolean[][])(rimg[0]);
        if (msk == null || msk[0] == null)
            return;

        // rimg[1] holds width, height, depth, total slices, image type and bit depth in that
        // order.
        int nx      = ((int[])rimg[1])[0];
        int ny      = ((int[])rimg[1])[1];
        int nz      = ((int[])rimg[1])[2];
        int slices  = ((int[])rimg[1])[3];
        int type    = ((int[])rimg[1])[4];
        int bdepth  = ((int[])rimg[1])[5];
        float[][] result = null;
        // The transform classes get one thread per available processor.
        int nthreads = Runtime.getRuntime().availableProcessors();

        // Volumetric work needs depth > 1. For a 10-slice stack, calls 1 to 9 only fill msk[0] to
        // msk[8]; call 10 fills msk[9] and then runs the 3D transform on all slices.
        if (modeIndex > 0 && nz > 1) {
            if (stackID == nz) {
                IJ.showProgress(50, 100);
                switch (distTypeIndex) {
                case 0:
                    IJ.showStatus("3D Euclidian distance map, "+nthreads+" threads...");
                    xnEucDistTransDxyzF32 edt_xnxnxn = new xnEucDistTransDxyzF32(nx, ny, nz, dx, dy, dz, msk);
                    edt_xnxnxn.calcDist(nthreads);
                    result = edt_xnxnxn.result;

                    break;
                case 1:
                    IJ.showStatus("3D chessboard distance map, "+nthreads+" threads...");
                    xnCheDistTransDxyzF32 cht_xnxnxn = new xnCheDistTransDxyzF32(nx, ny, nz, dx, dy, dz, msk);
                    cht_xnxnxn.calcDist(nthreads);
                    result = cht_xnxnxn.result;

                    break;
                case 2:
                    IJ.showStatus("3D cityboard distance map, "+nthreads+" threads...");
                    xnCitDistTransDxyzF32 ctt_xnxnxn = new xnCitDistTransDxyzF32(nx, ny, nz, dx, dy, dz, msk);
                    ctt_xnxnxn.calcDist(nthreads);
                    result = ctt_xnxnxn.result;

                    break;
                }

                imageOutput(nx, ny, nz, slices, result);
                IJ.showProgress(100, 100);
            }
        } else {
            switch (distTypeIndex) {
            case 0:
                IJ.showStatus("2D Euclidian distance map, "+nthreads+" threads...");
                // In 2D the transform gets nz = 1 and the single mask row, so dz plays no part in
                // the spacing between planes.
                xnEucDistTransDxyzF32 edt_xnxn = new xnEucDistTransDxyzF32(nx, ny, 1, dx, dy, dz, msk);
                edt_xnxn.calcDist(nthreads);
                result = edt_xnxn.result;

                break;
            case 1:
                IJ.showStatus("2D chessboard distance map, "+nthreads+" threads...");
                xnCheDistTransDxyzF32 cht_xnxn = new xnCheDistTransDxyzF32(nx, ny, 1, dx, dy, dz, msk);
                cht_xnxn.calcDist(nthreads);
                result = cht_xnxn.result;

                break;
            case 2:
                IJ.showStatus("2D cityboard distance map, "+nthreads+" threads...");
                xnCitDistTransDxyzF32 ctt_xnxn = new xnCitDistTransDxyzF32(nx, ny, 1, dx, dy, dz, msk);
                ctt_xnxn.calcDist(nthreads);
                result = ctt_xnxn.result;

                break;
            }

            // With depth 1, imageOutput files the result under plane stackID, so each slice lands
            // in order in the output stack.
            imageOutput(nx, ny, 1, slices, result);
            IJ.showProgress(stackID/nz, 100);
        }
    }

    /**
     * Reads slice stackID from the cached stack, or the current image when the stack is not
     * processed. It returns {mask, parameters}, or null when the slice size differs from the first
     * one.
     */
    public Object[] imageInput(ImageProcessor ip) {
        // The image and stack are fetched once, on the first call, and reused for all later
        // slices.
        if (ima == null) {
            ima = WindowManager.getCurrentImage();
            if (processStack && stack == null)
                stack = ima.getStack();
        }

        stackID++;
        ImageProcessor ipo = null;
        if (processStack)
            ipo = stack.getProcessor(stackID);
        else
            ipo = ima.getProcessor();

        // crop() gives a new processor covering the ROI bounds, or the whole image without a ROI,
        // so nx and ny are the ROI size.
        ipo = ipo.crop();

        int nx = ipo.getWidth();
        int ny = ipo.getHeight();
        int nxy = nx * ny;
        int type = ima.getType();
        int slices = ima.getStackSize();
        int depth = slices;
        if (!processStack)
            depth = 1;
        int nch = ima.getProcessor().getNChannels();

        // The first call fixes the reference size; a zero entry means it is not yet set.
        if (mxyz == null)
            mxyz = new int[3];
        if (mxyz[0] == 0)
            mxyz[0] = nx;
        if (mxyz[1] == 0)
            mxyz[1] = ny;
        if (mxyz[2] == 0)
            mxyz[2] = depth;

        // A mismatch shows an error and returns null, and run then stops for that slice.
        if (mxyz[0] != nx || mxyz[1] != ny || mxyz[2] != depth) {
            IJ.error("Error", "Image size "+nx+" x "+ny+" x "+depth
                    +" does not agree with "+mxyz[0]+" x "+mxyz[1]+" x "+mxyz[2]);
            return null;
        }

        int i = 0;
        // The 3D mask is allocated on slice 1 only, and slice n writes row n-1.
        if (modeIndex > 0 && depth > 1) { // 3D
            if (stackID == 1)
                msk = new boolean[depth][nxy];
            i = stackID - 1;
        } else { // 2D
            // A fresh single row is allocated for each slice, except that an existing mask is kept
            // and overwritten for RGB images.
            if (msk == null || type != ImagePlus.COLOR_RGB)
                msk = new boolean[1][nxy];
            i = 0;
        }

        int jxy = 0;
        int bdepth = 0;
        byte[] pixb;
        short[] pixs;
        float[] pixf;
        int[] pixi;
        switch (type) {
        case ImagePlus.GRAY8:
        case ImagePlus.COLOR_256:
            bdepth = 8;
            pixb = (byte[])(ipo.getPixelsCopy());
            jxy = 0;
            double val;
            while (jxy < nxy) {
                // Java bytes are signed, so adding 256 restores the unsigned value: byte -1
                // becomes 255.
                if (pixb[jxy] >= 0)
                    val = pixb[jxy];
                else
                    val = pixb[jxy]+256;
                msk[i][jxy++] = (val >= lthres && val <= hthres);
            }

            break;
        case ImagePlus.GRAY16:
            bdepth = 16;
            pixs = (short[])(ipo.getPixelsCopy());
            jxy = 0;
            while (jxy < nxy) {
                // The same unsigned correction for 16-bit data: short -1 becomes 65535.
                if (pixs[jxy] >= 0)
                    val = pixs[jxy];
                else
                    val = pixs[jxy]+65536;
                msk[i][jxy++] = (val >= lthres && val <= hthres);
            }

            break;
        case ImagePlus.GRAY32:
            bdepth = 32;
            pixf = (float[])(ipo.getPixelsCopy());
            jxy = 0;
            while (jxy < nxy) {
                val = pixf[jxy];
                msk[i][jxy++] = (val >= lthres && val <= hthres);
            }

            break;
        case ImagePlus.COLOR_RGB:
            bdepth = 8;
            pixi = (int[])(ipo.getPixelsCopy());
            jxy = 0;
            while (jxy < nxy) {
                // The packed RGB int is compared to the thresholds as one number, not channel by
                // channel.
                val = pixi[jxy];
                msk[i][jxy++] = (val >= lthres && val <= hthres);
            }

            break;
        }

        int[] mpara = new int[6];
        mpara[0] = nx;
        mpara[1] = ny;
        mpara[2] = depth;
        mpara[3] = slices;
        mpara[4] = type;
        mpara[5] = bdepth;

        Object[] retpara = { msk, mpara };
        return retpara;
    }

    /**
     * Returns at once when the transform produced no result. Row k of result becomes one
     * FloatProcessor. Planes are numbered 1 to depth in 3D, or by stackID in 2D.
     */
    public void imageOutput(int nx, int ny, int depth, int slices, float[][] result) {
        if (result == null)
            return;

        int k = 0;
        for (int i=1; i<=depth; i++) {
            ImagePlus imp = null;
            int plane = stackID;
            if (depth > 1)
                plane = i;

            // Copies row k into a new array owned by the new processor.
            float[] pixf = new float[nx*ny];
            for (int j=0; j<nx*ny; j++)
                pixf[j] = result[k][j];

            ColorModel cm = makeDefaultColorModel();
            ImageProcessor ip = new FloatProcessor(nx, ny, pixf, cm);

            ip.setPixels(pixf);
            k++;

            // On plane 1 a new stack is started; each plane is added under the source slice label,
            // and the finished stack is shown only when plane equals the total slice count.
            if (processStack) {
                if (plane == 1)
                    nstack = new ImageStack(nx, ny, cm);

                nstack.addSlice(stack.getSliceLabel(plane), ip);

                if (plane == slices) {
                    imp = ima.createImagePlus();
                    imp.setStack(distType[distTypeIndex]+" distance map", nstack);
                    // getDimensions returns width, height, channels, slices and frames; the last
                    // three carry the hyperstack layout over to the result.
                    int[] dims = ima.getDimensions(); // get number of dimensions
                    imp.setDimensions(dims[2], dims[3], dims[4]);
                    if (ima.isHyperStack())
                        imp.setOpenAsHyperStack(true);
                    // Wrapping in CompositeImage keeps the source's composite display mode.
                    if (ima.isComposite())
                        imp = new CompositeImage(imp, ((CompositeImage)ima).getMode());

                    imp.show();
                }
            } else {
                // Without stack processing, each result opens in its own window.
                imp = new ImagePlus(distType[distTypeIndex]+" distance map", ip);
                imp.show();
            }
        }
    }

    /**
     * Linear gray lookup table: entry i maps to red, green and blue all equal to i.
     */
    private static ColorModel makeDefaultColorModel() {
        byte[] rLut = new byte[256];
        byte[] gLut = new byte[256];
        byte[] bLut = new byte[256];
        for (int i=0; i<256; i++) {
            rLut[i] = (byte)i;
            gLut[i] = (byte)i;
            bLut[i] = (byte)i;
        }

        return new IndexColorModel(8, 256, rLut, gLut, bLut);
    }

    private boolean showDialog() { // prepares and shows dialog window
        // A plain GenericDialog is used while recording or running a macro; otherwise the
        // non-blocking variant is used.
        if (Recorder.record || IJ.macroRunning())
            gd = new GenericDialog("Distance map of "+imageTitle);
        else
            gd = new xNonBlockingGenericDialog("Distance map of "+imageTitle);

        gd.addChoice("Type of distance map", distType, distType[distTypeIndex]);
        gd.addNumericField("Xsize: pixel / voxel size in x", dx, 1, 8, "");
        gd.addNumericField("Ysize: pixel / voxel size in y", dy, 1, 8, "");
        gd.addNumericField("Zsize: pixel / voxel size in z", dz, 1, 8, "");
        gd.addNumericField("Low relative threshold", lthres, 1, 8, "");
        gd.addNumericField("High relative threshold", hthres, 1, 8, "");
        // The stack controls are only added for stacks, and dialogItemChanged reads them under the
        // same condition so that its getNext calls stay in step.
        if (stackSize > 1) {
            gd.addCheckbox("Entire stack processing?", processStack);
            gd.addChoice("Distance map mode", mode, mode[modeIndex]);
        }

        hlp = new xImageJhelp(gd, hlpText);
        hlp.createHelpButton();

        gd.addDialogListener(this);
        gd.showDialog();
        if (gd.wasCanceled())
            return false;

        if (gd.invalidNumber()) {
            IJ.error("Error", "Invalid input number");

            return false;
        }

        // Registering the class keeps ImageJ from unloading it, so the static settings persist
        // between runs.
        IJ.register(this.getClass());

        return true;
    }

    /**
     * Reads the controls in the exact order showDialog added them; reordering either method would
     * hand values to the wrong settings. It always returns true, accepting every input.
     */
    public boolean dialogItemChanged(GenericDialog gd, AWTEvent e) {
        distTypeIndex = gd.getNextChoiceIndex();
        dx = gd.getNextNumber();
        dy = gd.getNextNumber();
        dz = gd.getNextNumber();
        lthres = gd.getNextNumber();
        hthres = gd.getNextNumber();
        if (stackSize > 1) {
            processStack = gd.getNextBoolean();
            modeIndex = gd.getNextChoiceIndex();
        }

        // The mode choice is enabled or disabled on a separate thread, using the value just read.
        new EnableDisableThread(stackSize, processStack, this.gd).start();

        return true;
    }

    // enables or disables the distance map mode choice depending on stack processing
    private static class EnableDisableThread extends Thread {
        /**
         * Copies of the dialog state taken when the thread is created.
         */
        private int stackSize = 0;
        private boolean processStack = false;
        private GenericDialog gd = null;

        public EnableDisableThread(int stackSize, boolean processStack, GenericDialog gd) {
            this.stackSize = stackSize;
            this.processStack = processStack;
            this.gd = gd;
        }

        /**
         * Choice index 1 is the mode list, since index 0 is the distance type. When the whole
         * stack is not processed, it is reset to Slice-wise (outside macros) and disabled.
         */
        public void run() {
            Vector choice = gd.getChoices();
            if (stackSize > 1) {
                if (processStack)
                    ((Choice)(choice.elementAt(1))).setEnabled(true);
                else {
                    if (!IJ.macroRunning())
                        ((Choice)(choice.elementAt(1))).select(0);
                    ((Choice)(choice.elementAt(1))).setEnabled(false);
                }
            }
        }
    }
}
