/*
 * Reconstructs a 3D volume from one or more same-sized 2D images through an ImageJ plugin filter.
 * setup lists the open images, and showDialog collects the settings, which dialogItemChanged
 * stores in static fields. run then calls imageInput, which turns each chosen image into an int
 * array and fixes the x/y size. Next, reconstruct2Dto3D reorders those arrays and hands them to
 * xnReconstruct3D.reko3Dfrom2D, and imageOutput shows the returned int volume as RGB slices. While
 * the reconstruction blocks the calling thread, a Swing Timer makes actionPerformed copy the
 * library's progress text to the status bar.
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
import ij.process.ColorProcessor;
import ij.process.ImageProcessor;

import java.awt.AWTEvent;
import java.awt.Checkbox;
import java.awt.Choice;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.util.Vector;

import javax.swing.Timer;

import xjava.reconstruct.xnReconstruct3D;
import xjava.utilities.xIJprintln;
import xjava.utilities.xImageJhelp;
import xjava.utilities.xInputArgs;
import xjava.utilities.xNonBlockingGenericDialog;

/** 
 * xReconstruct_3D_from_2D: reconstructs a 3D phase volume from 2D 
 * phase images.
 */
public class xReconstruct_3D_from_2D implements PlugInFilter, DialogListener, ActionListener {
    // Global variables -----------------------------------------------------

    // Input/Output parameters
    private static int numSlic = 1;
    /** Arguments for the expansion mode. */
    private static String[] expansMode = {
        "0: rotation around x-axis",
        "1: rotation around y-axis",
        "2: rotation around centre",
        "3: mean of 0 - 1",
        "4: mean of 0 - 2",
        "5: mean of 0 - 2, prefer values inside range",
        "6: weighted mean of xy, xz, yz-planes depending on distance from plane",
        "7: set xy, xz, yz-planes, rotate voxel from centre to all planes, calculate mean weighted by distance",
        "8: set xy, xz, yz-planes, rotate voxel from centre to all planes, calculate mean weighted by distance",
        "9: set xy, xz, yz-planes, add"
    };
    /** Selected expansion mode. */
    private static int expansModeIndex = 5;
    /** Arguments for the order of image indices. */
    private static String imaIndexOrder;
    /** Parsed order of image indices. */
    private static int[] imaIndexOrderId;
    /** Arguments for the random generator. */
    private static long randomSeed = 0;
    /** Invert the sequence of phases to be processed. */
    private static boolean invertSequence = false;
    /** List of available sources for the reconstruction process. */
    private static String[] sourcesList = {""};
    /** Index of the selected additional source. */
    private static int sourcesListIndex = 0;
    /** Source image for the 2D to 3D reconstruction process. */
    private static String sourceMain;
    /** Added sources for the reconstruction process. */
    private static String sourcesAdd = "";

    // Working variables
    /** GUI dialog variables. */
    private GenericDialog gd;
    /** Size in x, y and z. */
    private int[] mxyz = null;
    /** Number of bands of each input image. */
    private int[] numBands;
    /** Type of each input image. */
    private int[] typs;
    /** Pixels of each input image. */
    private int[][] iimas;
    /** Reconstructed volume. */
    private int[] nvol;
    /** Currently selected image. */
    private ImagePlus ima0 = null;
    /** Title. */
    private String title = "";
    /** Main working object: Timer. */
    private Timer monitor;

    /** Output variables. */
    private String imageTitle = null;
    /** PrintStream for the status output. */
    private xIJprintln ijps = null;
    /** Help Text. */
    private xImageJhelp hlp;

    // Text output
    private String hlpText = ""
    + "This program provides reconstruction of a 3D phase volume from 2D \n"
    + "phase images.  Given one or more images of the same size containing \n"
    + "2D structure of one or more phases, an image volume containing a \n"
    + "similar structure in 3D is reconstructed.\n"
    + "\n"
    + "The program assumes that 2-point autocorrelation functions of similar \n"
    + "structures must be preserved.  The essential idea is to solve the problem \n"
    + "time efficiently in the Fourier space by applying the Wiener Khinchin \n"
    + "theorem.  Basically, the autocorrelation function of the 2D image is \n"
    + "extended to 3D and Fourier transformed.  In Fourier space, the \n"
    + "arguments of the complex values are randomly chosen while keeping the \n"
    + "magnitudes.  Inverse Fourier transform yields the newly estimated 3D \n"
    + "volumes.\n"
    + "\n"
    + "The reconstructed 3D volume basically has the same size in z as the x- \n"
    + "and y-dimensions, which are preferably equivalent as well.  However if \n"
    + "required and because of processing time reasons, the number of slices \n"
    + "of the output volume can be set to a lower number.  In that case, a \n"
    + "subset of the 3D volume will be returned only.\n"
    + "\n"
    + "The critical step of the 2D to 3D reconstruction is the extension of the \n"
    + "2D autocorrelation function to 3D.  Depending on the thereby applied \n"
    + "technique, different results will be obtained with different quality \n"
    + "(option \"Expansion mode\").\n"
    + "\n"
    + "The following arguments are available:\n"
    + "1 - Number of slices in output volume: number of slices for the \n"
    + "    reconstructed 3D volume\n"
    + "2 - Expansion mode: technique used for expanding the 2D \n"
    + "    autocorrelation function to 3D\n"
    + "3 - Order of image indices: if the image(s) contain more than two \n"
    + "    phases, the sequence can be defined here.  Without any definition, \n"
    + "    the sequence will be defined according to the order of the involved \n"
    + "    images.  For instance if there are three images containing phases, \n"
    + "    the default order of the images will be \"0,1,2\", but it is \n"
    + "    possible to define an order of e.g. \"2,0,1\".\n"
    + "4 - Random seed: seed for the random generator\n"
    + "5 - Invert sequence of phases to be processed? This flag just inverts \n"
    + "    the phase order in each image.  If a 2D image contains more than 2 \n"
    + "    phases, the default phase order is selected according to the phase \n"
    + "    values.  This order can be inverted here.\n"
    + "6 - Source for 2D-3D reconstruction: the currently selected image\n"
    + "7 - Additional sources: a list of all images that are currently opened \n"
    + "    with ImageJ, except the image that is the current source for \n"
    + "    2D to 3D reconstruction.  Each one of the thereof selected images \n"
    + "    are added to the text area below.  If an image is selected for the \n"
    + "    second time, it is being removed from the list.  All selected images \n"
    + "    must have the same size in x, y.  It is also required that the \n"
    + "    selected images or image stacks are spatially registered, however, \n"
    + "    it is of course not possible to check that by the program.  Like \n"
    + "    this, all registered images are included into the 2D to 3D \n"
    + "    reconstruction process.\n"
    + "    \n"
    + "    References:\n"
    + "1 - Quiblier J.A., \"A New Three-Dimensional Modeling Technique for \n"
    + "    Studying Porous Media\", Journal of Colloid and Interface Science \n"
    + "    98(1), pp.84-102, 1984\n"
    + "2 - Bentz D.P., Martys N.S., \"Hydraulic Radius and Transport in \n"
    + "    Reconstructed Model Three-Dimensional Porous Media\", \n"
    + "    Transport in Porous Media 17, pp.221-238, 1994\n"
    + "3 - Yeong C.L.Y., Torquato S., \"Reconstructing random media\", \n"
    + "    Physical review E 57(1), pp.495-506, 1998\n"
    + "";

    public xReconstruct_3D_from_2D() {
    }

    /**
     * Rejects a missing image, records the current image as sourceMain and every other open window
     * as a candidate additional source, then runs the dialog. The flags accept 8-bit, 16-bit,
     * 32-bit and RGB input, and NO_CHANGES and NO_UNDO tell ImageJ the input is not modified.
     */
    public int setup(String arg, ImagePlus imp) {
        // Require an open image
        if (imp==null) {
            IJ.noImage();
            return DONE;
        }

        // Determine the currently opened images
        int[] wList = WindowManager.getIDList();
        // One entry fewer than open windows, because the current image becomes sourceMain instead
        // of a list entry.
        sourcesList = new String[wList.length - 1];
        // i walks every window and ii only the non-current ones. Each entry is "position label",
        // where position is the index in the ID list that imageInput parses back, for example "1
        // /data/b.tif".
        for (int i = 0, ii = 0; i < wList.length; i++) {
            ImagePlus imp2 = WindowManager.getImage(wList[i]);
            if (imp2 == null)
                continue;
            if (imp2 == imp)
                sourceMain = "" + i + " " + getLabel(imp2);
            else
                sourcesList[ii++] = "" + i + " " + getLabel(imp2);
        }
        // With a single open image the list is empty, so one blank entry keeps the choice control
        // filled.
        if (sourcesList.length == 0)
            sourcesList = new String[] {""};

        // Cancelling, or entering an invalid number, ends the filter before run is called.
        if (!showDialog(imp))
            return DONE;

        return (
            DOES_8G
            | DOES_8C
            | DOES_16
            | DOES_32
            | DOES_RGB
            | NO_CHANGES
            | NO_UNDO
        );
    } // public int setup(String arg, ImagePlus imp)

    /** Retrieve the label from ImagePlus */
    private static String getLabel(ImagePlus ip) {
        // Builds the label that identifies an image in the source strings, and imageInput rebuilds
        // it to check that a listed window still holds the same image.
        if (ip == null)
            return null;
        String label = "";
        // For an image with original file info, the label is its directory with forward slashes,
        // followed by the title for a single-slice image or when no directory was found.
        if (ip.getOriginalFileInfo() != null) {
            if (ip.getOriginalFileInfo() != null && ip.getOriginalFileInfo().directory != null)
                label += ip.getOriginalFileInfo().directory.replace('\\', '/');
            if (ip.getNSlices() == 1 || label.trim().length() == 0)
                label += ip.getTitle();
        } else
        if (ip.getImage() != null && ip.getFileInfo() != null) {
            if (ip.getOriginalFileInfo() != null && ip.getOriginalFileInfo().directory != null)
                label += ip.getFileInfo().directory.replace('\\', '/');
            if (ip.getNSlices() == 1 || label.trim().length() == 0)
                label += ip.getTitle();
        } else {
            // Without any file info, the label describes the image, for example title "blobs", 256
            // x 254 x 1, type code, channels and frames.
            label += ip.getTitle() + " "
            + ip.getWidth() + " x " + ip.getHeight() + " x " + ip.getNSlices() + ", "
            + ip.getType() + ", "
            + ip.getNChannels() + ", " + ip.getNFrames();
        }
        return label;
    } // private static String getLabel(ImagePlus ip)

    /** Calculate terms. */
    public void run(ImageProcessor ip) {
        IJ.showStatus("2D to 3D reconstruction...");
        IJ.showProgress(0,100);

        // Import images
        imageInput(ip);
         // An empty source list or a size mismatch, which sets mxyz to null, stops here with no
         // output and no timer started.
         if (mxyz == null || iimas.length == 0) return;

        // Start the monitor
        monitor = new Timer(2000, this);
        // Every 2000 ms the timer calls actionPerformed on the event thread, so status updates
        // continue while reconstruct2Dto3D runs on this thread.
        monitor.start();

        // Do the 2D to 3D reconstruction
        reconstruct2Dto3D();

        // Output image
        imageOutput();
        IJ.showStatus("");
        IJ.showProgress(100,100);

        // Stop the monitor
        monitor.stop();
    } // public void run(ImageProcessor ip)

    /** Image input. */
    public void imageInput(
        ImageProcessor ip
    ) {
        // Associate actual selection
        if (ima0 == null)
            ima0 = WindowManager.getCurrentImage();

        // Load the input images
        String[] ss = (sourceMain+"\n"+sourcesAdd).split("\n");
        // A single blank entry means no sources, giving zero-length arrays that make run return. A
        // trailing newline in sourcesAdd adds no entry, because split drops trailing empty
        // strings.
        if (ss.length == 1 && ss[0].trim().length()==0)
            ss = new String[0];
        typs = new int[ss.length];
        numBands = new int[ss.length];
        iimas = new int[ss.length][];
        // mxyz survives on this instance. On the first call x and y start at zero and are filled
        // from the first accepted image, and z comes from the dialog's slice count.
        if (mxyz == null) {
            mxyz = new int[3];
            mxyz[2] = numSlic; // Z-size from dialog interface
        }
        int[] wList = WindowManager.getIDList();
        for (int i = 0; i < ss.length; i++) {
            // The number before the first space is the window position stored by setup. If windows
            // changed since, the label test below skips the entry, leaving its iimas element null.
            int wIndex = Integer.parseInt(ss[i].substring(0, ss[i].indexOf(' ')));
            ImagePlus imp = wIndex < wList.length ? WindowManager.getImage(wList[wIndex]) : null;
            String label = wIndex + " " + getLabel(imp);
            if (imp == null || sourceMain.indexOf(label) < 0 && sourcesAdd.indexOf(label) < 0)
                continue;
            // crop() returns the pixels inside the current ROI, or the whole image when there is
            // none, and the loops below read its width times height values.
            ImageProcessor ip2 = imp.getProcessor().crop();
            int typ2 = imp.getType();
            int mx2 = ip2.getWidth();
            int my2 = ip2.getHeight();
            int nx2 = mx2 * my2;
            iimas[i] = new int[nx2];
            typs[i] = typ2;
            // Three for RGB processors and one for the grey types. The library uses it to read
            // each pixel as bands or as a single value.
            numBands[i] = imp.getProcessor().getNChannels();
            // The first accepted image fixes x and y, and every later image must match them.
            if (mxyz[0] == 0)
                mxyz[0] = mx2;
            if (mxyz[1] == 0)
                mxyz[1] = my2;
            // On a mismatch, mxyz becomes null so that run stops after this return.
            if (mxyz[0] != mx2 || mxyz[1] != my2) {
                IJ.error("Error", "Image size "+mx2+" x "+my2+" does not agree with "+mxyz[0]+" x "+mxyz[1]);
                mxyz = null;
                return;
            }
            int n;
            switch (typ2) {
            case ImagePlus.GRAY8:
            case ImagePlus.COLOR_256:
                byte[] bytes = (byte[]) ip2.getPixelsCopy();
                for (n = 0; n < nx2; n++)
                    iimas[i][n] = (bytes[n] >= 0 ? bytes[n] : 256 + bytes[n]);
                break;
            case ImagePlus.GRAY16:
                short[] shorts = (short[]) ip2.getPixelsCopy();
                for (n = 0; n < nx2; n++)
                    iimas[i][n] = (shorts[n] >= 0 ? shorts[n] : 65536 + shorts[n]);
                break;
            case ImagePlus.GRAY32:
                float[] floats = (float[]) ip2.getPixelsCopy();
                for (n = 0; n < nx2; n++)
                    iimas[i][n] = Math.round(floats[n]);
                break;
            case ImagePlus.COLOR_RGB:
                int[] ints = (int[]) ip2.getPixelsCopy();
                // RGB pixels keep their packed int value, with the red, green and blue bytes
                // together.
                for (n = 0; n < nx2; n++)
                    iimas[i][n] = ints[n];
                break;
            // Any other type leaves this image's array all zeros.
            default:
                break;
            } // switch (typ2)
        } // for (int i = 0; i < ss.length; i++)
    } // public void imageInput(ImageProcessor ip)

    /** Image output. */
    public void imageOutput(
    ) {
        // A positive slice count gives a stack. Slice n copies mx*my ints from nvol starting at
        // n*mx*my, so for 100 x 80 slices, slice 2 starts at 16000. A count of zero or less shows
        // one image built directly on nvol.
        if (mxyz[2] > 0) { // 3D Z-stack
            ImageStack stack = new ImageStack(mxyz[0], mxyz[1]);
            // The current image serves as the template for the new ImagePlus and as the slice
            // label.
            ImagePlus imp0 = WindowManager.getCurrentImage();
            String label = getLabel(imp0);

            int nx2 = mxyz[0] * mxyz[1];
            for (int n = 0; n < mxyz[2]; n++) {
                int[] ints2 = new int[nx2];
                System.arraycopy(nvol, n * nx2, ints2, 0, ints2.length);
                ColorProcessor cp = new ColorProcessor(mxyz[0], mxyz[1], ints2);
                stack.addSlice(label, cp);
            }
            ImagePlus imp = imp0.createImagePlus();
            imp.setStack("Reconstructed 3D volume", stack);
            int[] dims = imp0.getDimensions(); // dims: width, height, channels, slices, frames
            // The channel, slice and frame counts are taken from the template image.
            imp.setDimensions(dims[2], dims[3], dims[4]);
            if (imp0.isHyperStack())
                imp.setOpenAsHyperStack(true);
            // A composite input makes a single-slice result composite in the same display mode.
            if (imp0.isComposite() && imp.getStackSize() == 1)
                imp = new CompositeImage(imp, ((CompositeImage)imp0).getMode());
            imp.show();
        } else {
            // nvol becomes the pixel array itself and must hold at least mx*my values.
            ColorProcessor cp = new ColorProcessor(mxyz[0], mxyz[1], nvol);
            ImagePlus imp = new ImagePlus("Reconstructed 3D image", cp);
            imp.show();
        }
    } // public void imageOutput()

    /**
     * Conduct 2D to 3D autocorrelation function reconstruction,
     * as described in e.g. ref. 1) to 3).
     */
    private void reconstruct2Dto3D(
    ) {
        // Initialize the progress bar
        ijps = new xIJprintln("2D to 3D: ");
        // The library writes progress into this shared printer, and actionPerformed reads it back
        // through getStr.
        xnReconstruct3D.ps = ijps;
        // Additional working variables
        boolean caseImages = true;
        boolean caseMatlab = false;
        // Reorder the input images
        if (imaIndexOrderId != null) {
            int[][] iimas2 = new int[iimas.length][];
            int[] numBands2 = new int  [numBands.length];
            System.arraycopy(iimas, 0, iimas2, 0, iimas.length);
            System.arraycopy(numBands, 0, numBands2, 0, numBands.length);
            for (int n = 0; n < imaIndexOrderId.length; n++) {
                if (n >= iimas.length || imaIndexOrderId[n] >= iimas.length)
                    continue;
                iimas2[n] = iimas[imaIndexOrderId[n]];
                numBands2[n] = numBands[imaIndexOrderId[n]];
            }
            // The sizes of iimas and numBands stay the same, so they still match the source count.
            iimas = iimas2; // later refer to the new sequence
            numBands = numBands2; // later refer to the new sequence
        }
        // Do the 2D to 3D reconstruction
        nvol = xnReconstruct3D.reko3Dfrom2D(
          mxyz[0], mxyz[1], mxyz[2],        // size x, y and z
          iimas, numBands,                  // image(s)
          expansModeIndex, randomSeed, invertSequence, // autocorrelation function to 3D expansion and reconstruction
          caseImages, caseMatlab            // flags
        );
    } // private void reconstruct2Dto3D(

    // Actual interface ========================================================

    /** Interface for the plugin arguments. */
    private boolean showDialog(ImagePlus imp) {

        // While recording or running a macro, a plain GenericDialog is used so that its values
        // pass through macro options. Otherwise the non-blocking variant is shown.
        if (Recorder.record || IJ.macroRunning())
            gd = new GenericDialog("Reconstruction 2D to 3D");
        else
            gd = new xNonBlockingGenericDialog("Reconstruction 2D to 3D");
        gd.addNumericField("Number of slices in output volume", numSlic, 0, 16, "");
        gd.addChoice("Expansion mode", expansMode,
            expansMode[expansModeIndex]);
        gd.addStringField("Order of image indices", imaIndexOrder, 16);
        gd.addNumericField("Random seed", randomSeed, 0, 16, "");
        gd.addCheckbox("Invert sequence of phases to be processed?", invertSequence);
        gd.addMessage("Source for 2D-3D reconstruction: "+sourceMain);
        // The stored index can exceed a shorter list from this run, so the first entry is
        // preselected in that case.
        if (sourcesList.length > sourcesListIndex)
            gd.addChoice("Additional sources:", sourcesList,
                sourcesList[sourcesListIndex]);
        else
            gd.addChoice("Additional sources:", sourcesList,
                sourcesList[0]);
        // Removes the main source from the added list together with the one character after it,
        // which is its newline, so it is not loaded twice.
        if (sourcesAdd.indexOf(sourceMain) >= 0)
            sourcesAdd = sourcesAdd.substring(0, sourcesAdd.indexOf(sourceMain)) + sourcesAdd.substring(sourcesAdd.indexOf(sourceMain) + sourceMain.length() + 1);
        // The text area holds the added sources, one "position label" per line, and can also be
        // edited by hand.
        gd.addTextAreas(sourcesAdd, null, 3, 100);
        gd.getCheckboxes();
        gd.getNumericFields();

        hlp = new xImageJhelp(gd, hlpText);
        hlp.createHelpButton();

        // The listener copies every control into the static fields. ImageJ also calls it with a
        // null event when the dialog is confirmed, so the fields hold the final values before run.
        gd.addDialogListener(this);
        gd.showDialog();
        if (gd.wasCanceled())
            return false;
        if (gd.invalidNumber()) {
            IJ.error("Error", "Invalid input number");
            return false;
        }
        // Keeps the class loaded, so the static settings are preselected on the next call.
        IJ.register(getClass());

        return true;
    } // private boolean showDialog(ImagePlus imp)

    /** Action event upon modification of dialog interface. */
    public boolean dialogItemChanged(GenericDialog gd, AWTEvent e) {
        // Values must be read in the order the fields were added: slice count, mode, index order,
        // seed, checkbox, source choice, text area.
        numSlic = (int)gd.getNextNumber();
        expansModeIndex = gd.getNextChoiceIndex();
        imaIndexOrder = gd.getNextString();
        // A blank order field leaves imaIndexOrderId as parsed before, so an order given earlier
        // still applies.
        if (imaIndexOrder != null && imaIndexOrder.trim().length() > 0)
            imaIndexOrderId = xInputArgs.parseNvariablesInt(imaIndexOrder);
        // The seed passes through an int cast, so fractions are truncated.
        randomSeed = (int)gd.getNextNumber();
        invertSequence = gd.getNextBoolean();
        sourcesListIndex = gd.getNextChoiceIndex();
        sourcesAdd = gd.getNextText();
        if (e != null) {
            Vector choices = gd.getChoices();
            // Only a change of the second choice, the additional sources, toggles an entry. For
            // example, picking "2 a" turns "" into "2 a\n", and picking it again removes it
            // together with its newline.
            if (e.getID() == ItemEvent.ITEM_STATE_CHANGED && (Choice) choices.elementAt(1) == e.getSource()) {
                if (sourcesAdd.indexOf(sourcesList[sourcesListIndex]+"\n") < 0)
                    sourcesAdd += sourcesList[sourcesListIndex]+"\n";
                else {
                    String source = sourcesList[sourcesListIndex];
                    sourcesAdd = sourcesAdd.substring(0, sourcesAdd.indexOf(source)) + sourcesAdd.substring(sourcesAdd.indexOf(source) + source.length() + 1);
                }
                // The text area is rewritten so that the toggled list shows at once and is read
                // back on the next event.
                TextArea ta = gd.getTextArea1();
                ta.setText(sourcesAdd);
            }
        }
        return true;
    } // public boolean dialogItemChanged(GenericDialog gd, AWTEvent e)

    /** Enable/disable the dialog elements based on the selected parameter option. */
    private static class EnableDisableThread extends Thread {
        /** Pointer to the owner object. */
        private final xReconstruct_3D_from_2D owner;
        /** Currently selected expansion mode. */
        private int expansModeIndex;
        /** The dialog interface. */
        private GenericDialog gd;
        /** Enable/disable the dialog elements based on the selected parameter option. */
        public EnableDisableThread(xReconstruct_3D_from_2D owner, int expansModeIndex,
            GenericDialog gd
        ) {
            // Keeps the dialog and mode that run uses to enable or disable controls.
            this.owner = owner;
            this.expansModeIndex = expansModeIndex;
            this.gd = gd;
        } // public EnableDisableThread(xReconstruct_3D_from_2D owner..)
        /** Enable/disable the dialog elements based on the selected parameter option. */
        public void run() {
            Vector boxes = gd.getCheckboxes();
            Vector nums = gd.getNumericFields();
            // Modes 0, 1 and 2 each set their own enabled controls. Any other mode leaves every
            // control unchanged.
            if (expansModeIndex == 0) {
                ((Checkbox) boxes.elementAt(0)).setEnabled(false);
                // Outside a macro, mode 0 also clears the first checkbox, while macro-supplied
                // values stay untouched.
                if (!IJ.macroRunning())
                    ((Checkbox) boxes.elementAt(0)).setState(false);
                ((TextField) nums.elementAt(0)).setEnabled(true);
                ((TextField) nums.elementAt(2)).setEnabled(true);
                ((TextField) nums.elementAt(3)).setEnabled(false);
                ((TextField) nums.elementAt(4)).setEnabled(false);
            } else
            if (expansModeIndex == 1) {
                ((Checkbox) boxes.elementAt(0)).setEnabled(true);
                ((TextField) nums.elementAt(0)).setEnabled(true);
                ((TextField) nums.elementAt(2)).setEnabled(true);
                ((TextField) nums.elementAt(3)).setEnabled(true);
                ((TextField) nums.elementAt(4)).setEnabled(false);
            } else
            if (expansModeIndex == 2) {
                ((Checkbox) boxes.elementAt(0)).setEnabled(false);
                ((TextField) nums.elementAt(0)).setEnabled(false);
                ((TextField) nums.elementAt(2)).setEnabled(false);
                ((TextField) nums.elementAt(3)).setEnabled(false);
                ((TextField) nums.elementAt(4)).setEnabled(true);
            }
        } // public void run()
    } // private static class EnableDisableThread extends Thread

    /** ActionListener interface. */
    public void actionPerformed(ActionEvent e) {

        // Only the monitor timer calls this method, and each tick shows the latest progress text
        // from the reconstruction.
        if (e.getSource() == monitor)
            IJ.showStatus(ijps.getStr());

    } // public void actionPerformed(ActionEvent e)
} // public class xReconstruct_3D_from_2D implements PlugInFilter
