/*
 * Runs an ImageJ filter plugin that first asks for options, then lists every open image and shows
 * an inverted copy of the current image. ImageJ calls setup first, which opens the dialog and
 * returns DONE on cancel, or flags that also request every stack slice when the user chose that.
 * Each run call prints details of all open windows, printing per-slice pixel counts only on its
 * first call. It then inverts a pixel copy of the region in a way that depends on the pixel type,
 * and opens the result in a new window. The dialog values sit in static fields, so they are the
 * defaults for the next dialog.
 */
import ij.IJ;
import ij.ImagePlus;
import ij.WindowManager;
import ij.gui.GenericDialog;
import ij.plugin.filter.PlugInFilter;
import ij.process.ImageProcessor;

import xjava.display.xDisplay;

public class xTest_ImageJ implements PlugInFilter {
	private static double filterDia = 40;
	private static int choiceIndex = 0;
    private static String[] choices = {"None", "Horizontal", "Vertical"};
    private static String choiceDia = choices[choiceIndex];
    private static boolean displayFilter = true;
    private static boolean processStack = false;
    /**
     * Read in setup and used to decide whether the stack checkbox is shown and read back.
     */
    private int stackSize = 1;
    /**
     * Counts run calls on this instance; with DOES_STACKS ImageJ calls run once per slice, so the
     * slice listing below appears once.
     */
    private int stackID = 0;
    
    public int setup(String arg, ImagePlus imp) {
        stackSize = imp.getStackSize();
        if (!showDialog_xTestImageJ(imp)) return DONE;
        // DOES_ALL accepts every pixel type; adding DOES_STACKS makes ImageJ call run for each
        // slice.
        int flags = processStack?DOES_ALL+DOES_STACKS:DOES_ALL;
        return flags;
    }
      
    public void run(ImageProcessor dummy) {
    	stackID++;
        ImagePlus imp = WindowManager.getCurrentImage();
    	System.out.println("run, Title: " + imp.getTitle() + ", ID: " + imp.getID() + ", Frame: " + imp.getFrame());
        System.out.println();
        // The crop covers the selection, or the whole image when there is none, so width and
        // height describe the processed region.
        ImageProcessor ip = dummy.crop();
        int width = ip.getWidth(), height = ip.getHeight();
        int[] idlist = WindowManager.getIDList();
        for (int i = 0; i < idlist.length; i++){
            ImagePlus imp_working = WindowManager.getImage(idlist[i]);
            System.out.println("ID:         " + i);
            System.out.println("Directory:  " + (imp_working.getOriginalFileInfo() == null ? "" : imp_working.getOriginalFileInfo().directory));
            System.out.println("Title:      " + imp_working.getTitle());
            System.out.println("Size x, y:  " + imp_working.getWidth() + ", " + imp_working.getHeight());
            System.out.println("Channels:   " + imp_working.getProcessor().getNChannels());
            System.out.println("Stack size: " + imp_working.getNSlices());
            System.out.println("List:       " + idlist[i]);
            // Slice labels are 1-based in ImageJ stacks, while the image array used below is
            // 0-based.
            if (imp_working.getStackSize() > 1) for (int ii = 1; ii <= imp_working.getStackSize(); ii++)
                System.out.println("Slice " + ii + ":    " + imp_working.getStack().getSliceLabel(ii));
            int ns = imp_working.getNSlices();
            // Only on the first call; the slice array length is read without assuming a pixel type,
            // so every stack type is listed.
            if (stackID == 1 && imp_working.getNSlices() > 1) {
            	Object[] images = imp_working.getStack().getImageArray();
            	System.out.println("Entire stack in one single variable:");
            	for (int ii = 0; ii < ns; ii++)
            		System.out.println("Image " + ii + ": " + java.lang.reflect.Array.getLength(images[ii]) + " pixels");
            }
            System.out.println();
        }

        Object idt = null;
        String typ = "";

        switch (imp.getType()) {
        case ImagePlus.GRAY8:
        case ImagePlus.COLOR_256:
        	typ = "GRAY8";
            // getPixelsCopy leaves the shown image unchanged; flipping all bits gives 255 minus
            // the unsigned value, so 10 becomes 245. For COLOR_256 the palette indices are
            // flipped, not the colours.
            byte[] bb = (byte[])ip.getPixelsCopy();
            xDisplay.DispIma(width, height, bb, "original byte image", true, 2);
            for (int i = 0; i < width*height; i++)
                bb[i] = (byte)(bb[i] ^ -1); 
            idt = bb;
            break;
            
        case ImagePlus.COLOR_RGB:
        	typ = "RGB";
            int[] ii = (int[])ip.getPixelsCopy();
            xDisplay.DispRgbIma(width, height, ii, "original color image", true);
            // Each 8-bit colour channel becomes 255 minus its value; the top byte is flipped as
            // well.
            for (int i = 0; i < width*height; i++)
                ii[i] = ii[i] ^ -1; 
            idt = ii;
            break;
            
        case ImagePlus.GRAY16:
        	typ = "GRAY16";
            short[] ss = (short[])ip.getPixelsCopy();
            xDisplay.DispIma(width, height, ss, "original short image", true, 2);
            for (int i = 0; i < width*height; i++)
                ss[i] = (short)(ss[i] ^ -1); 
            idt = ss;
            break;
            
        case ImagePlus.GRAY32:
        	typ = "GRAY32";
            float[] ff = (float[])ip.getPixelsCopy();
            xDisplay.DispIma(width, height, ff, "original float image", true, 2);
            // Floats have no fixed top value, so the maximum is found first and each value is
            // mirrored against it; values 2 and 5 become 3 and 0.
            float ma = -Float.MAX_VALUE;
            for (int i = 0; i < width*height; i++)
            	ma = ff[i] > ma ? ff[i] : ma;
            for (int i = 0; i < width*height; i++)
                ff[i] = ma - ff[i]; 
            idt = ff;
            break;
            
        default: break;
        }
            
        // The duplicate keeps the type and size of the cropped region, so the inverted array fits
        // it.
        ImageProcessor ipf = ip.duplicate();
        ipf.setPixels(idt);
        ImagePlus imp_2 = new ImagePlus("Filtered " + typ, ipf);
        imp_2.show();
    }
    
	private boolean showDialog_xTestImageJ(ImagePlus imp) {
        GenericDialog gd = new GenericDialog("Example Dialog");
        gd.addNumericField("Filter_Structure to", filterDia, 0, 4, "pixels");
        gd.addChoice("Suppress Stripes:", choices, choiceDia);
        gd.addCheckbox("Display Filter", displayFilter);
        if (stackSize>1)
            gd.addCheckbox("Process Entire Stack", processStack);
        gd.showDialog();
        if (gd.wasCanceled()) return false;
        // A field that does not parse as a number makes the dialog count as failed, and the filter
        // stops.
        if (gd.invalidNumber()) {
            IJ.error("Error", "Invalid input number");
            return false;
        }

        // The getNext calls must follow the order of the add calls above, with the same stackSize
        // test, or values land in the wrong fields.
        filterDia = gd.getNextNumber();
        choiceIndex = gd.getNextChoiceIndex();
		choiceDia = choices[choiceIndex];
		displayFilter = gd.getNextBoolean();
        if (stackSize>1)
            processStack = gd.getNextBoolean();
        return true;
	}


}
