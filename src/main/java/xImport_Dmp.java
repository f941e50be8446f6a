import ij.CompositeImage;
import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.DialogListener;
import ij.gui.GenericDialog;
import ij.io.OpenDialog;
import ij.plugin.PlugIn;
import ij.plugin.frame.Recorder;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;
import ij.util.StringSorter;

import java.awt.AWTEvent;
import java.awt.Checkbox;
import java.awt.Label;
import java.awt.TextField;
import java.awt.image.ColorModel;
import java.awt.image.IndexColorModel;
import java.io.File;
import java.util.Vector;

import xjava.file.xImageVolIO;
import xjava.utilities.xImageJhelp;
import xjava.utilities.xNonBlockingGenericDialog;

/**
 * This plugin imports DMP images or an image sequence of DMP images. Options for importing only a single
 * image or creating a stack from the image sequence are provided.
 */
public class xImport_Dmp implements PlugIn, DialogListener {
	/** true, if only selected image shall be imported, ie. no image stack */
	private static boolean processOne = true;

	/** true, if alphabetical names shall be sorted numerically */
	private static boolean sortFileNames = true;

	/** x size of import image */
	private int mx;
	/** y size of import image */
	private int my;
	/** number of import images */
	private int mz;
	/** number of selected import images */
	private int nn;
	/** starting image number */
	private int start;
	/** image increment */
	private int increment;

	/** list containing file names of import image sequence */
	private String[] list; // the list of files

	/** ImageStack used for import */
	private ImageStack nstack = null;

	/** GenericDialog used for image inport */
	private GenericDialog gd;

	/** xImageJhelp for help */
	private xImageJhelp hlp;

	/** string defining help information */
	private String hlpText = "This program provides loading of .DMP images or image volumes.\n\n" +
		"The following arguments are available:\n" +
		"1 - Number of images: Number of images to be loaded as image stack.\n" +
		"2 - Starting image: Starting image number for image stack.\n" +
		"3 - Increment: Increment for loading images in case of image stack.\n" +
		"4 - Selected image only? Load the selected image only, i.e. no stack.  \n" +
		"    Overrides \"Number of images\" option.\n" +
		"5 - Sort names numerically? If stack, load images in sorted order.\n";

	// cached FolderOpener class
	static Class folderOpenerClass;

	/**
	 * ImageJ's run method, which manages importing a DMP image
	 */
	public void run(String defaultDir) {
		OpenDialog od = new OpenDialog("Open Image Sequence...", defaultDir);
		String directory = od.getDirectory();
		String name = od.getFileName();
		if (name == null) {
			return;
		}
		// File.list() returns null when the directory cannot be read, so the import stops silently
		// instead of failing later.
		list = new File(directory).list();
		if (list == null) {
			return;
		}
		// eliminates all non DMP files
		int count = 0;
		// Compacts DMP names to the front of the same array; count is the number of matches and
		// entries at or above it are stale until trimmed below.
		for (int i = 0; i < list.length; i++) {
			if (list[i].toLowerCase().endsWith(".dmp")) {
				list[count++] = list[i];
			}
		}
		if (count == 0) return;
		mz = count;
		// Trims the array so list.length equals the DMP count, which later code uses as the number
		// of sequence images.
		if (count < list.length) {
			String[] list2 = new String[count];
			System.arraycopy(list, 0, list2, 0, count);
			list = list2;
		}

		// is valid file name ending?
		if (!name.toLowerCase().endsWith(".dmp")) {
			// A non-DMP selection falls back to the first DMP name in directory order, so the
			// reported file depends on File.list() order.
			IJ.showMessage("Warning", "selected image \"" + name + "\" does not have extension \".dmp\", image \"" +
				list[0] + "\" was taken");
			name = list[0];
		}

		Class c = folderOpenerClass;
		if (c == null) {
			c = classForName("ij.plugin.FolderOpener");
			folderOpenerClass = c;
		}
		// registers FolderOpener with ImageJ
		IJ.register(c);

		// Element 0 holds the float pixels and element 1 an int array whose first two entries are
		// width and height.
		Object[] imageMain = xImageVolIO.readImaX(directory + name);

		// separates the data itself and pattern information
		float[] imageOne = (float[]) imageMain[0];
		mx = ((int[]) imageMain[1])[0];
		my = ((int[]) imageMain[1])[1];
		IJ.resetEscape();

		// displays a modified GenericDialog if more than one image
		// waits for user to fill in the needed part, then click OK
		if (list.length > 1) {
			// Always true inside this branch; the dialog is shown whenever more than one DMP file
			// exists.
			if (0 < list.length) {
				IJ.redirectErrorMessages();
				// Cancelling the dialog ends the import without creating any image.
				if (!showDialog(name, list)) return;
			}
			// The "Selected image only" option overrides the count typed in the dialog.
			if (processOne) nn = 1;
		} else {
			nn = 1;
			start = 1;
			increment = 1;
		}

		// Runs the file(s) and displays info on the status line
		IJ.showProgress(0, 100);
		IJ.showStatus("Run .dmp import...");
		float[] image;
		if (processOne) {
			// one image only
			image = imageOne;
		} else {
			if (nn == 1) {
				// a stack of one slice
				image = imageOne;
			} else {
				// Volume size is width times height times slice count, e.g. 512 x 512 x 10 gives
				// 2621440 floats; large values can overflow int.
				image = new float[mx * my * nn];
				int count2 = 0;
				// Reading begins at the starting image (1-based) and steps by increment.
				if (sortFileNames) list = StringSorter.sortNumerically(list);
				for (int i = start - 1; i < list.length; i += increment) {
					// Files beyond the requested count are skipped but the loop still walks to the
					// end of the list.
					if (count2 < nn) {
						Object[] addImageMain = xImageVolIO.readImaX(directory + list[i]);
						float[] addImage = (float[]) addImageMain[0];
						int sx = ((int[]) addImageMain[1])[0];
						int sy = ((int[]) addImageMain[1])[1];
						// Every slice must match the first image's size, otherwise the import
						// aborts with nothing shown.
						if (sx != mx || sy != my) {
							IJ.showMessage("Error", "image \"" + list[i] + "\" has different size than image \"" + name + "\"");
							return;
						}
						// copies image, which has just been read, into image/volume
						System.arraycopy(addImage, 0, image, count2 * mx * my, mx * my);
						count2++;
					}
				}
				nn = count2;
			}
		}
		// The slice count passed here is the number of files actually read when a sequence is
		// loaded.
		imageOutput(mx, my, nn, image);
		IJ.showStatus("");
		IJ.showProgress(100, 100);
	}

	/**
	 * showDialog
	 * 
	 * @param name	of the selected file
	 * @param list	file names of the image sequence
	 * @return		true if by click OK on dialog
	 */
	boolean showDialog(String name, String[] list) {
		// The default image count in the dialog is the number of DMP files found.
		int nSlices = list.length;
		// considers Non-block GenericDialog if macro is not running
		if (Recorder.record || IJ.macroRunning())
			gd = new GenericDialog("DMP sequence options");
		else
			gd = new xNonBlockingGenericDialog("DMP sequence options");
		gd.addNumericField("Number of images:", nSlices, 0);
		gd.addNumericField("Starting image:", 1, 0);
		gd.addNumericField("Increment:", 1, 0);
		gd.addMessage("Selected: " + name);
		if (nSlices > 1) {
			gd.addCheckbox("Selected image only?", processOne);
			gd.addCheckbox("Sort names numerically?", sortFileNames);
		}
		// placeholder text, replaced by the size estimate in dialogItemChanged
		gd.addMessage("10000 x 10000 x 1000 (100.3MB)");
		hlp = new xImageJhelp(gd, hlpText);
		hlp.createHelpButton();
		gd.addDialogListener(this);
		gd.showDialog();
		if (gd.wasCanceled())
			return false;
		// Registering keeps the static option flags alive between plugin runs.
		IJ.register(this.getClass()); // protect static class variables from garbage collection
		return true;
	}

	/**
	 * dialogItemChanged
	 * 
	 * @param dialog	GenericDialog
	 * @param e			events
	 * @return			true
	 *
	 * Thread waiting: it gets all data from dialog, if executed event
	 */
	public boolean dialogItemChanged(GenericDialog dialog, AWTEvent e) {
		// Numeric fields must be read in the order they were added: count, start, increment.
		nn = (int) dialog.getNextNumber();
		// The count is clamped to the number of DMP files and the field is rewritten to show the
		// clamped value.
		if (nn > mz) {
			nn = mz;
			((TextField) gd.getNumericFields().elementAt(0)).setText("" + nn);
		}
		start = (int) dialog.getNextNumber();
		increment = (int) dialog.getNextNumber();
		// An increment below 1 would keep the import loop from advancing, so it is raised to 1.
		if (increment < 1) increment = 1;
		// Checkboxes exist only when more than one file was listed, so they are read only then.
		if (list.length > 1) {
			processOne = dialog.getNextBoolean();
			sortFileNames = dialog.getNextBoolean();
		}
		// calculates memory size
		double size = (double) mx * my * nn * 32. / 1048576.;
		((Label) gd.getMessage()).setText(mx + " x " + my + " x " + nn + " (" + IJ.d2s(size, 1) + "MB)");
		// runs special thread, which enables or disables all inputs for user
		new EnableDisableThread(this, list.length, processOne, gd).start();
		return true;
	}

	/**
	 * imageOutput
	 * Responsible for image creation and presentation on screen
	 * 
	 * @param mx	integer x-size
	 * @param my	integer y-size
	 * @param mz	integer z-size
	 * @param image	float array of volume
	 */
	public void imageOutput(int mx, int my, int mz, float[] image) {
		ImagePlus imp = null;

		int k = 0;
		// executes for each slice of image
		for (int s = 1; s <= mz; s++) {
			int size = mx * my;
			Object val = null;
			float[] pixels = new float[size];
			// Copies one slice out of the volume; k is the running offset, advanced by width times
			// height per slice.
			for (int i = 0; i < size; i++) pixels[i] = image[i + k];
			ColorModel cModel = makeDefaultColorModel();
			ImageProcessor ip = new FloatProcessor(mx, my, pixels, cModel);
			ip.setPixels(pixels);
			k += size;
			imp = new ImagePlus("DMP import", ip);
			// in case of several image, image is appended to stack
			if (!processOne) {
				// The stack is created on the first slice with its color model and filled on later
				// ones.
				if (s == 1) {
					nstack = new ImageStack(mx, my, ip.getColorModel());
				}
				nstack.addSlice("slice " + s, ip);
				// if last image: constructs stack
				if (s == mz) {
					ImagePlus imp2 = imp.createImagePlus();
					imp2.setStack("DMP", nstack);
					// getDimensions returns width, height, channels, slices, frames; indexes 2 to
					// 4 carry over to the stack.
					int[] dim = imp.getDimensions(); // may have unused dimensions
					imp2.setDimensions(dim[2], dim[3], dim[4]);
					if (imp.isHyperStack()) imp2.setOpenAsHyperStack(true);
					if (imp.isComposite())
						imp2 = new CompositeImage(imp2, ((CompositeImage) imp).getMode());
					imp2.show();
				}
			} else {
				// displays new ImagePlus, if processOne is set true
				imp.show();
			}
		}
	}

	/**
	 * makeDefaultColorModel
	 *
	 * 
	 * @return ColorModel
	 */
	private static ColorModel makeDefaultColorModel() {
		// Builds a linear grey ramp where index c maps to red, green and blue c.
		byte[] rr = new byte[256];
		byte[] gg = new byte[256];
		byte[] bb = new byte[256];
		for (int c = 0; c < 256; c++) {
			rr[c] = (byte) c;
			gg[c] = (byte) c;
			bb[c] = (byte) c;
		}
		return new IndexColorModel(8, 256, rr, gg, bb);
	}

	/**
	 * classForName
	 *
	 * @param name	name of class
	 * @return Class
	 */
	static Class classForName(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			// A missing class is rethrown as an Error, so callers need no checked exception.
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	private static class EnableDisableThread extends Thread {
		private int stackSize = 0;
		private boolean processOne = true;
		private GenericDialog gd;

		private final xImport_Dmp dmp;

		/**
		 * Constructor:
		 * 
		 * @param instance	of the plugin owning this thread
		 * @param stackSize	number of files in the image sequence
		 * @param processOne parameter from the dialog
		 * @param gd		of this dialog
		 */
		public EnableDisableThread(xImport_Dmp instance, int stackSize, boolean processOne, GenericDialog gd) {
			dmp = instance;
			this.stackSize = stackSize;
			this.processOne = processOne;
			this.gd = gd;
		}

		/**
		* run
		*
		*/
		public void run() {
			Vector cbs = gd.getCheckboxes();
			Vector numbers = gd.getNumericFields();
			// Checkbox index 1 exists only with more than one file, so enabling is done only in
			// that case.
			if (stackSize > 1) {
				if (processOne) {
					// disables sort Names box and the three numeric options
					((Checkbox) cbs.elementAt(1)).setEnabled(false);
					((TextField) numbers.elementAt(0)).setEnabled(false);
					((TextField) numbers.elementAt(1)).setEnabled(false);
					((TextField) numbers.elementAt(2)).setEnabled(false);
				} else {
					// enables sort Names box and the three numeric options
					((Checkbox) cbs.elementAt(1)).setEnabled(true);
					((TextField) numbers.elementAt(0)).setEnabled(true);
					((TextField) numbers.elementAt(1)).setEnabled(true);
					((TextField) numbers.elementAt(2)).setEnabled(true);
				}
			}
		}

	} // EnableDisableThread
}
