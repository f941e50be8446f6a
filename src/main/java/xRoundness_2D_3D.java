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
import java.awt.Color;
import java.awt.image.ColorModel;
import java.awt.image.IndexColorModel;
import java.util.Vector;

import xjava.filter.xRoundness;
import xjava.utilities.xImageJhelp;
import xjava.utilities.xNonBlockingGenericDialog;

/**
* This plugin calculates the roundness of 2D image masks or 3D volumetric masks.
*
* The roundness (rnd) within a connected region is the ratio of 
* the size (ie, pixel or voxel count) and the power of the largest 
* diameter (dia) of that region.  This is in 2D and in 3D
*/
public class xRoundness_2D_3D implements PlugInFilter, DialogListener {

/**
 * Index 0 runs each slice as a separate 2D mask; index 1 treats the whole stack as one 3D volume.
 */
private static String[] mode = {"Slice-wise", "Volumetric"};

/**
 * Static, so thresholds, mode and stack choice carry over to the next run of the plugin in the
 * same session.
 */
private static int modeIndex = 0, lthres = 128, hthres = 255;
private static boolean processStack = false;
private GenericDialog gd;
private int stackSize = 1, stackID = 0;
private ImagePlus ima = null;
private ImageStack stack = null, nstack = null;
private int[] mxyz = null;
/**
 * Mask as [slice][x + y*sx]; in 3D mode one row per slice, filled one call at a time.
 */
private boolean[][] msk = null;
private String imageTitle = null;
private xImageJhelp hlp; private String hlpText =
"This program provides roundness calculation of 2D image masks or of a \n" +
"3D volumetric mask.  The image masks must be prepared beforehand \n" +
"such that a simple thresholding procedure is capable to separate the \n" +
"locations of material and voids.  The roundness calculation will be \n" +
"running on the material phase.\n\n" +
"The roundness (rnd) within a connected region is the ratio of \n" +
"the size (pixel or voxel count) and the power of the largest \n" +
"diameter (dia) of that region.  This is in 2D and in 3D\n\n" +
"2D: rnd = 4 * size / (PI * dia^2)\n" +
"3D: rnd = 6 * size / (PI * dia^3)\n\n" +
"Thus, the roundness is 1 for 2D circles and for 3D spheres.  \n\n" +
"The plugin also allows correct processing for data volumes larger \n"+
"than 2^31 voxels (i.e. data larger than the array size limit of java).  \n\n" +
"The following arguments are available:\n" +
"1 - Lower threshold of the phase to be processed\n" +
"2 - Upper threshold of the phase to be processed\n" +
"3 - Entire stack processing (only if operation was performed on an image \n" +
"    stack)?\n" +
"4 - Calculation mode: either each slice separately in 2D, or entire \n" +
"    volume in 3D (only if operation was performed on an image stack).\n"; 

/**
* This method is called by ImageJ for initialisation.  It provides
* basic information to ImageJ about the capabilities of the plugin.
*
* @param arg	Foreseen to transmit information between different runs of
*		the plugin.
* @param imp 	ImagePlus object on which the plugin will work on.
*
* @return	Return a code to ImageJ to specify what the plugin is able
* 		to do.
*/
public int setup(String arg, ImagePlus imp) {
  if (imp == null) {
    IJ.noImage();
    return DONE;
  }
  imageTitle = imp.getTitle();  
  stackSize  = imp.getStackSize();
  // The dialog sets processStack, which decides below whether ImageJ calls run once or once per
  // slice.
  if (showDialog() == false) // returns the additional user-wishes
    return DONE;

  // NO_CHANGES because the result goes to a new window and the source image is never written.
  int flgs = NO_UNDO|NO_CHANGES|DOES_ALL;
  return processStack ? flgs|DOES_STACKS : flgs;
}

/**
* This method is called by ImageJ to do the work on one slice.
*
* @param ip 	ImageProcessor which the Plugin should work on.
*/
public void run(ImageProcessor ip) {
  IJ.showProgress(0, 100);

  // reading the image
  Object[] r = imageInput(ip);
  if (r == null)
    return;
  // This local shadows the field msk; both refer to the same array returned by imageInput.
  boolean[][] msk = (boolean[][])r[0];
  if (msk == null)
    return;
  int sx  = ((int[])r[1])[0];
  int sy  = ((int[])r[1])[1];
  int sz  = ((int[])r[1])[2];
  int nsl = ((int[])r[1])[3];
  Object rnd = null;

  // 3D calculation
  if ((modeIndex > 0) && (sz > 1)) {
    // In 3D mode earlier calls only fill their slice of the mask; the calculation runs once, when
    // the last slice (stackID == sz) has been read.
    if (stackID == sz) {
      IJ.showProgress(50, 100);
      IJ.showStatus("Perform 3D roundness calculation...");
      rnd = xRoundness.roundness(sx, sy, sz, msk, this);
      imageOutput(sx, sy, sz, nsl, rnd);
    }  
  } // 2D calculation
  else {
    IJ.showStatus("Perform 2D roundness calculation...");
    rnd = xRoundness.roundness(sx, sy, 1, msk, this);
    imageOutput(sx, sy, 1, nsl, rnd);
  }
  IJ.showStatus("");
  IJ.showProgress(100, 100);
}

/**
* Reading an image.
* 
* @param ip An ImageProcessor to be worked on.
*
*@return Returns {boolean[][] msk, int[] {sx, sy, sz, nsl, type, bitDepth}.
*/
public Object[] imageInput(ImageProcessor ip) {
  // Image and stack are fetched on the first call only, so every later slice comes from the same
  // image even if another window becomes current.
  if (ima == null) {
    ima = WindowManager.getCurrentImage();
    if (processStack && (stack == null)) {
      stack  = ima.getStack();
    }
  }
  // stackID counts calls and is 1-based, matching ImageStack.getProcessor; the ip passed in by
  // ImageJ is replaced.
  stackID++;
  if (processStack) {
    ip = stack.getProcessor(stackID);
  } else {
    ip = ima.getProcessor();
  }
  ip   = ip.duplicate(); // exact copy of the image.

  int sx      = ima.getWidth();
  int sy      = ima.getHeight();
  int s2      = sx *sy;
  int type    = ima.getType();
  // nsl keeps the true slice count for output even when sz is forced to 1 for single-image
  // processing.
  int sz      = ima.getStackSize(), nsl = sz;
  if (!processStack) 
    sz = 1;
  ima.getProcessor().getNChannels();

  // The first call records the size; every later call must match it, so a change of image between
  // slices stops with an error.
  if (mxyz == null)   
    mxyz = new int[3];
  if (mxyz[0] == 0)
    mxyz[0] = sx;
  if (mxyz[1] == 0)
    mxyz[1] = sy;
  if (mxyz[2] == 0)
    mxyz[2] = sz;
  if ((mxyz[0] != sx)||(mxyz[1] != sy)||(mxyz[2] != sz)) {
    IJ.error("Error", "Image size "+sx+" x "+sy+" x "+sz+
             " does not agree with "+
             mxyz[0]+" x "+mxyz[1]+" x "+mxyz[2]);
    return null;
  }
  int sl   = 0;
  if ((modeIndex > 0) && (sz > 1)) { // 3D calculation       
    // The 3D mask is allocated only on slice 1; later slices write into it at row stackID-1.
    if (stackID == 1)
       msk    = new boolean[sz][s2];
    sl = stackID -1; // slice within z-stack
  } else { // 2D calculation
    // In 2D mode a fresh one-row mask is built on every call, so no slice sees data from another.
    msk    = new boolean[1][s2];
    sl = 0; // first slice
  }
    
  int bitdepth = 0;
  switch (type) {
    case (ImagePlus.GRAY8):
    case (ImagePlus.COLOR_256):
      bitdepth = 8;
      byte[] bPix = (byte[]) ip.getPixelsCopy();
      for (int i = 0; i < s2; i++) { // check as function of bit depth
        int p;
        // Java bytes are signed; adding 256 maps e.g. -1 to 255 so thresholds work on 0..255.
        if (bPix[i] >= 0)
          p =    bPix[i];
        else
          p =  256+bPix[i];
        msk[sl][i] = (lthres <= p) && 
                     (p <= hthres);
      }      
      break; 
    case (ImagePlus.GRAY16):
      bitdepth = 16;
      short[] sPix = (short[]) ip.getPixelsCopy();      
      for (int i = 0; i < s2; i++) { // check as function of bit depth
        int p = sPix[i];
        // Same for 16-bit: e.g. -1 becomes 65535.
        if (sPix[i] < 0)
          p =   65536 + sPix[i];
        msk[sl][i] = (lthres <= p) &&
                     (p <= hthres);
      }
      break; 
    case (ImagePlus.GRAY32):
      bitdepth = 32;
      float[] fPix = (float[]) ip.getPixelsCopy();
      for (int i = 0; i < s2; i++) { // check as function of bit depth
        // Float pixels are compared directly against the integer thresholds without rescaling.
        msk[sl][i] = (lthres <= fPix[i]) &&
                     (fPix[i] <= hthres);
      }
      break;
    case (ImagePlus.COLOR_RGB):
      bitdepth = 8;
      int[] iPix = (int[]) ip.getPixelsCopy();
      for (int i = 0; i < s2; i++) { // check as function of bit depth
        Color c = new Color(iPix[i]);
        // RGB is reduced to the plain mean of the three channels, e.g. (255,0,0) gives 85.
        int p = (c.getRed() + c.getGreen() + c.getBlue()) / 3;
        msk[sl][i] = (lthres <= p) &&
                     (p <= hthres);
      }
      break;
  }
  int[] par = new int[] {sx, sy, sz, nsl, type, bitdepth};
  return new Object[] {msk, par};
}

/**
* Writing an image.
* 
* @param sx     Image size in x dimension
* @param sy     Image size in y dimension
* @param sz     Image size in z dimension
* @param nsl    Number of slices in the stack
* @param rnd    Roundness image information
*/
public void imageOutput(int sx, int sy, int sz, int nsl, Object rnd) {
  int sl = 0;
  for (int i = 1; i <= sz; i++) {
    // In 2D each call outputs one slice, labelled with the current stackID; in 3D all sz slices
    // are written in one call and numbered 1..sz.
    int stackID1 = stackID;
    if (sz > 1)
      stackID1   = i;
    int  s2  = sx * sy;
    Object pix = null;
    float[] fPix = new float[s2]; 
    for (int j = 0; j < s2; j++)
      fPix[j] = ((float[][])rnd)[sl][j];
    ColorModel cm = makeDefaultColorModel();
    ImageProcessor ip = new FloatProcessor(sx, sy, fPix, cm);
    ip.setPixels(fPix);
    sl++;
    if (processStack) {
      // A new output stack starts at slice 1; it is shown only after slice nsl is added.
      if (stackID1 == 1)
        nstack  = new ImageStack(sx, sy, ip.getColorModel());
      nstack.addSlice(stack.getSliceLabel(stackID1), ip);
      if (stackID1 == nsl) {
        ImagePlus imp = ima.createImagePlus();
        imp.setStack("Roundness", nstack);
        int[] dim = ima.getDimensions();
        // Channel, slice and frame counts are copied so a hyperstack keeps its layout.
        imp.setDimensions(dim[2], dim[3], dim[4]);
        if (ima.isHyperStack())
          imp.setOpenAsHyperStack(true);
        if (ima.isComposite())
          imp = new CompositeImage(imp, ((CompositeImage)ima).getMode());
        imp.show();
      }
    } else {
      new ImagePlus("Roundness", ip).show();
    }
  }
}

/**
* Called by image exchange functions to generate a color model for a float image.
*/
private static ColorModel makeDefaultColorModel () {
  byte[] rw = new byte[256];
  byte[] gw = new byte[256];
  byte[] bw = new byte[256];
  for (int i = 0; i < 256; i++) {
    rw[i] = (byte)i;
    gw[i] = (byte)i;
    bw[i] = (byte)i;
  }
  // Plain grey ramp: index i maps to grey level i.
  return new IndexColorModel(8, 256, rw, gw, bw);
}

/**
* This method opens the GUI.
*/
private boolean showDialog() {
  // A blocking dialog is used while recording or in macros so parameters are read before the run
  // continues.
  if (Recorder.record || IJ.macroRunning())// record and macros
    gd = new GenericDialog("Roundness calculation of "+imageTitle);
  else
    gd = new xNonBlockingGenericDialog("Roundness calculation  of "
                                                +imageTitle);  
  gd.addNumericField("Lower threshold", lthres, 0, 8, "");
  gd.addNumericField("Upper threshold", hthres, 0, 8, "");
  if (stackSize > 1) {
    gd.addCheckbox("Entire stack processing?", processStack);
    gd.addChoice("Calculation mode", mode, mode[modeIndex]);
  }  
  // Open the help
  hlp = new xImageJhelp(gd, hlpText);
  hlp.createHelpButton();
  // Install the listener
  gd.addDialogListener(this);
  // Show the dialog and store the parameters
  gd.showDialog();
  // Values are read in dialogItemChanged, not here; this only checks cancel and parse errors.
  if (gd.wasCanceled())
    return false;
  if (gd.invalidNumber()) {
    IJ.error("Error", "Invalid input number");
    return false;
  }

  // Registering the class keeps ImageJ from reloading it, so the static settings persist.
  IJ.register(this.getClass());
  return true;
}  

/**
 * Fields must be read in the order they were added: two numbers, then checkbox and choice only for
 * stacks.
 */
public boolean dialogItemChanged(GenericDialog gd, AWTEvent e) {
// get the entered values
  lthres = (int) gd.getNextNumber();
  hthres = (int) gd.getNextNumber();

  if (stackSize > 1) {
    processStack   = gd.getNextBoolean();
    modeIndex = gd.getNextChoiceIndex();
  }  
// set the states of the fields and of the menus
  new EnableDisableThread(stackSize, processStack, this.gd).start();

  return true;
} 

public void printStatus(String txt) { IJ.showStatus(txt); }

private static class EnableDisableThread extends Thread {
  private int  stackSize   = 0;
  private boolean processStack = false;
  private GenericDialog gd = null;

  public EnableDisableThread(int s, boolean p, GenericDialog g) {
    stackSize   = s;
    processStack = p;
    gd      = g;
  }   
  public void run() {
    Vector choices = gd.getChoices();
    if (stackSize > 1) {
      // The mode choice only applies to whole-stack processing; otherwise it is reset to
      // Slice-wise and disabled.
      if (processStack) 
        ((Choice)choices.elementAt(0)).setEnabled(true);
      else {
// in case of non-blocking getNextChoice() doesn't recognize the change
        if (!IJ.macroRunning()) 
          ((Choice)choices.elementAt(0)).select(0);
        ((Choice)choices.elementAt(0)).setEnabled(false);
      }
    }
  }  
}

}
