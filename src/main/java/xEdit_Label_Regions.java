/*
 * Provides an ImageJ window for editing label images by hand: deleting, joining and removing small
 * regions, and eroding, dilating, opening or closing them, with repeatable undo. A button press
 * reaches actioner. When the image, its slice or the Volume setting has changed, actioner reloads
 * the pixels into one flat buffer (fdata for gray types, idata for RGB, index x + y*mx + z*mx*my).
 * It then takes the point selection and starts a Runner thread. Runner.runCommand edits that
 * buffer in place and pushes each overwritten index set with its old value onto three parallel
 * undo vectors. It then calls imageOutput to copy the buffer back into the image. The static
 * erode, dilate, open and close helpers accept either buffer type and report the indices they
 * changed.
 */
import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.WindowManager;
import ij.gui.GUI;
import ij.gui.ImageWindow;
import ij.gui.PolygonRoi;
import ij.gui.Roi;
import ij.plugin.frame.PlugInFrame;
import ij.process.ImageProcessor;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.io.CharArrayWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import xjava.morph.xnLabeln;
import xjava.region.xnRegGrow3D;
import xjava.utilities.xImageJhelp;
import xjava.utilities.xUnique;

public class xEdit_Label_Regions extends PlugInFrame implements ActionListener {

	/**
	 * Index of the only check box; when it is ticked, imageInput buffers every slice as one volume
	 * instead of the current slice.
	 */
	private final static int CHEVOL = 0;
        /**
         * Index of the only text field, whose number is the size used by Cruft and by the four
         * morphology buttons.
         */
        private final static int TEXSIZ = 0;

	/**
	 * Positions in jButton; BUTUND is used after creation to enable and disable Undo as the
	 * history fills and empties.
	 */
	private final static int BUTDEL = 0;
	private final static int BUTJOI = 1;
	private final static int BUTCRU = 2;
	private final static int BUTUND = 3;
	private final static int BUTERO = 4;
	private final static int BUTDIL = 5;
	private final static int BUTOPE = 6;
	private final static int BUTCLO = 7;
	private final static int BUTOOK = 8;
        
	/**
	 * Built lazily by initJPanel; the add helpers put components straight into it, so it must
	 * exist before they are called.
	 */
	private JPanel jPanel = null;

	private JCheckBox[] checkbox = new JCheckBox[1];
	private JTextField[] jTextField = new JTextField[1];
	private JButton[] jButton = new JButton[9];
	
	/**
	 * Holds the open editor so that a second construction only brings it to the front; it is
	 * cleared by closing the window or by OK.
	 */
	public static Frame instance;
	
	/**
	 * Width, height and depth of the working buffer; mz is forced to 1 unless Volume was ticked at
	 * the last load.
	 */
	private int	mx,my,mz;
	/**
	 * ImagePlus type constant of impSel; it selects the conversion branch in imageInput and
	 * imageOutput and the RGB background value.
	 */
	private int	typ;
	private int	nSlic, numBands;
	/**
	 * Zero-based slice that was shown at load time; in 2D mode it is the only slice read and
	 * written back.
	 */
	private int	currSlic;
	/**
	 * Volume box state at the previous command; if it differs now, actioner reloads the buffer.
	 */
	private boolean	selected3D;
	/**
	 * Working copies of the labels: after imageInput exactly one is allocated, fdata for every
	 * type except COLOR_RGB, idata for COLOR_RGB.
	 */
	private float[] fdata = null;
	private int[] idata = null;
	/**
	 * Undo history: backupAnz holds one count per undoable step, while backupInds and backupFvals
	 * hold, in step order, pairs of an index array and the value those indices had before the
	 * step.
	 */
	private Vector backupAnz;
	private Vector backupInds;
	private Vector backupFvals;

	/**
	 * Processor of impSel; in 2D mode imageOutput gives it the new pixel array.
	 */
	private ImageProcessor ip = null;
	private ImagePlus impSel;
	private int stackSize = 1;
	private ImageStack stackSel = null;

	// stream for diagnostic output
	public static PrintStream ps = System.out;

	/**
	 * The window itself, reached from Runner as outer.xedit when OK closes the editor.
	 */
	private xEdit_Label_Regions xedit = this;

	// thread executing the most recent command
	private Thread runner = null;
	
	/**
	 * Help button helper, created by addHelpButton with hlpText.
	 */
	private xImageJhelp hlp;
	private String hlpText = 
		"This program provides an engine for interactive editing of label images \n"+
		"or label volumes (i.e. stacks of images).  Label images are images \n"+
		"holding a set of regions at one specific gray level or color per region.  \n"+
		"For stacks of images, the operations can be performed 2D slice-wise or \n"+
		"3D volumetric.\n"+
		"\n"+
		"The following options are available:\n"+
		" 1 - Delete button: delete one or more label regions.  Select at least \n"+
		"     one or more points in different by using the \"*Point* or \n"+
		"     multi-point selections\" button and press \"Join\".  Then, the \n"+
		"     regions grown from the starting points will be set to the \n"+
		"     background color, which is 0 for gray level images or (0, 0, 0) \n"+
		"     for color images\n"+
		" 2 - Join button: join two or more label regions.  Select at least two or \n"+
		"     more points in different by using the \"*Point* or multi-point \n"+
		"     selections\" button (set to multi-point selections mode) and press \n"+
		"     \"Join\".  Then, the color or gray level of the first point serves \n"+
		"     as a template color.  All regions grown from the second and all \n"+
		"     following points are then set to this color or gray level.\n"+
		" 3 - Cruft button: delete objects smaller than the number of pixels / \n"+
		"     voxels given by \"Size\".\n"+
		" 4 - Undo button: undoes the last operation.  Can be applied repeatedly.\n"+
		" 5 - Erode button: morphological erosion of either all those label \n"+
		"     regions that are marked by using the \"*Point* or multi-point \n"+
		"     selections\", or of all regions, if no points are defined.  The \n"+
		"     erosion depth is defined by the \"Size\" text box.\n"+
		" 6 - Dilate button: morphological dilation operation.  See \"Erode\" \n"+
		"     operation.\n"+
		" 7 - Open button: morphological opening operation.  See \"Erode\" \n"+
		"     operation.\n"+
		" 8 - Close button: morphological closing operation.  See \"Erode\" \n"+
		"     operation.\n"+
		" 9 - Size text box: for selecting the pixel or voxel size for the \n"+
		"     \"Cruft\" operation, and of the erosion / dilation size when using \n"+
		"     \"Erode\", \"Dilate\", \"Open\" or \"Close\" operations.\n"+
		"10 - Volume check box (valid for image stacks): performs 3D instead \n"+
		"     of 2D operations.\n"+
		"11 - \"???\" button: creates a text field containing this help \n"+
		"     information.\n"+
		"12 - \"OK\" button: leaves the label editor and closes the segmentation \n"+
		"     tool.\n";

	//==================================================================================================

	// constructor
	public xEdit_Label_Regions () {
		super("Edit labels");
		// Only one editor is kept: a second construction returns here after raising the first,
		// leaving this frame without contents and unshown.
		if (instance!=null) {
			instance.toFront();
			return;
		}
		instance = this;
		jPanel = initJPanel();
		add(jPanel);
		pack();
		GUI.center(this);
		setVisible(true);
		show();

		// setting location, width and height of dialog frame
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		double wScreen = screenSize.getWidth();
		double hScreen = screenSize.getHeight();
		Point loc = getLocationOnScreen();
		// Moves the centred frame 500 pixels right and 8 down, then pulls it back so its right and
		// bottom edges stay on screen; e.g. on a 1280-wide screen a 300-wide frame centred at
		// x=490 goes to 990, then back to 980.
		int x = (int)loc.getX() + 500;
		int y = (int)loc.getY() + 8;
		if (x + instance.getWidth() > wScreen) x = (int)wScreen - instance.getWidth();
		if (y + instance.getHeight() > hScreen) y = (int)hScreen - instance.getHeight();
		setLocation(new Point(x, y));
		setResizable(false);
    }
  
	//==================================================================================================

	private JPanel initJPanel() {
		// Builds the panel once; grid positions are {column,row}: Delete, Join, Cruft and Undo in
		// row 0, the morphology buttons in row 1, Size and Volume in row 2, help and OK in row 3.
		if (jPanel == null) {

			jPanel = new JPanel();
			jPanel.setLayout(new GridBagLayout());
			
			int[] labelAnchor = new int[]{GridBagConstraints.EAST};
			int[] checkAnchor = new int[]{GridBagConstraints.WEST};
			int[] fieldFill = new int[]{GridBagConstraints.VERTICAL};

			addJLabel("Size", new int[]{0,2}, labelAnchor);
			addJLabel("Volume", new int[]{2,2}, labelAnchor);
			addJCheckbox(CHEVOL, new int[]{3,2}, checkAnchor);
			addJTextField(TEXSIZ, "1", new int[]{1,2}, null, new int[]{40}, fieldFill, false);

			addJButton(BUTDEL, "Delete", new int[]{0,0}, null);
			addJButton(BUTJOI, "Join",   new int[]{1,0}, null);
			addJButton(BUTCRU, "Cruft",  new int[]{2,0}, null);
			addJButton(BUTUND, "Undo",   new int[]{3,0}, null);

			addJButton(BUTERO, "Erode",  new int[]{0,1}, null);
			addJButton(BUTDIL, "Dilate", new int[]{1,1}, null);
			addJButton(BUTOPE, "Open",   new int[]{2,1}, null);
			addJButton(BUTCLO, "Close",  new int[]{3,1}, null);

			addJButton(BUTOOK, "OK",     new int[]{2,3}, null);
			addHelpButton(hlpText, new int[]{1,3}, null);
			
			// Undo starts disabled because the history is empty; runCommand enables it after each
			// edit.
			jButton[BUTUND].setEnabled(false);
			
		}
		return jPanel;
	}

	// ---------------------------------------------------------------------------

	private void addJLabel (String text, int[] xy, int[] anchor) {
		JLabel jLabel = new JLabel();
		jLabel.setText(text);
		jLabel.setFont(new Font(null,Font.PLAIN,12));
		GridBagConstraints c = new GridBagConstraints();
		if (xy != null) { c.gridx = xy[0]; c.gridy = xy[1]; }
		if (anchor != null) { c.anchor = anchor[0]; }
		jPanel.add(jLabel, c);
	}

	// ---------------------------------------------------------------------------
	
	private void addJTextField (int index, String text, int[] xy, int[] anchor, int[] ipadx, int[] fill, boolean prefSize) {
		jTextField[index] = new JTextField();
		GridBagConstraints c = new GridBagConstraints();
		if (xy != null) { c.gridx = xy[0]; c.gridy = xy[1]; }
		if (anchor != null) { c.anchor = anchor[0]; }
		if (ipadx != null) { c.ipadx = ipadx[0]; }
		if (fill != null) { c.fill = fill[0]; }
		// The preferred size is read before the text is set and then put back, so the field keeps
		// its empty size, widened only by ipadx, instead of growing with the text.
		if (text != null) {
			Dimension dim = jTextField[index].getPreferredSize();
			jTextField[index].setText(text);
			jTextField[index].setPreferredSize(dim);
		}
		// With prefSize the field sits in a null-layout panel with fixed bounds of ipadx[0] by 20,
		// so ipadx must not be null in that case.
		if (prefSize) {
			JPanel n = new JPanel();
			n.setLayout(null);
			n.add(jTextField[index], null);
			jTextField[index].setBounds(new Rectangle(0, 0, ipadx[0], 20));
			jPanel.add(n, c);
		} else {
			jPanel.add(jTextField[index], c);
		}
	}

	// ---------------------------------------------------------------------------

	private void addJCheckbox (int index, int[] xy, int[] anchor) {
		checkbox[index] = new JCheckBox();
		GridBagConstraints c = new GridBagConstraints();
		if (xy != null) { c.gridx = xy[0]; c.gridy = xy[1]; }
		if (anchor != null) { c.anchor = anchor[0]; }
		jPanel.add(checkbox[index], c);
	}

	// ---------------------------------------------------------------------------

	private void addJButton (int index, String text, int[] xy, int[] anchor) {
		jButton[index] = new JButton();
		jButton[index].setText(text);
		jButton[index].setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));
		jButton[index].setFont(new Font(null,Font.PLAIN,12));
		GridBagConstraints c = new GridBagConstraints();
		if (xy != null) { c.gridx = xy[0]; c.gridy = xy[1]; }
		if (anchor != null) { c.anchor = anchor[0]; }
		// Each button reports to actionPerformed, which passes on the button text as the command,
		// so these texts must match the strings tested in runCommand.
		jButton[index].addActionListener(this);	
		jPanel.add(jButton[index], c);
	}

	// ---------------------------------------------------------------------------

	private void addHelpButton (String text, int[] xy, int[] anchor) {
		GridBagConstraints c = new GridBagConstraints();
		if (xy != null) { c.gridx = xy[0]; c.gridy = xy[1]; }
		if (anchor != null) { c.anchor = anchor[0]; }
		// xImageJhelp places its own button in the panel at the given constraints and shows the
		// text given here.
		hlp = new xImageJhelp(jPanel, c , text);
		hlp.createHelpButton ();
        }
	
	//==================================================================================================

	public void actioner(String command, Object event) {
		// A new command waits until the previous one has finished with the shared buffers.
		if (runner != null && runner.isAlive()) {
			IJ.beep();
			return;
		}
		// When called with an ActionEvent, the command argument is replaced by the event's action
		// command, which is the button text.
		if (event instanceof ActionEvent)
			command = ((ActionEvent)event).getActionCommand();

		// Null when no image window is active; then the comparison below decides whether a reload
		// happens.
		ImageWindow currentWindow = WindowManager.getCurrentWindow();
		ImagePlus currentImage = null;
		if (currentWindow != null)
			currentImage = currentWindow.getImagePlus();
		
		// The buffer is reloaded, and the undo history discarded, when the active image, its shown
		// slice or the Volume box differs from the last command; otherwise edits continue on the
		// buffer in memory, so the history still matches it.
		if (impSel != currentImage || (impSel != null && currSlic+1 != impSel.getSlice()) || checkbox[CHEVOL].isSelected() != selected3D) {
			backupAnz = new Vector();
			backupInds = new Vector();
			backupFvals = new Vector();
			imageInput();
		}
		selected3D = checkbox[CHEVOL].isSelected();
		
		// The selection is taken and removed from the image before the thread starts, so the point
		// markers do not remain after the edit.
		Roi roi = grabROI();
		// preparing new thread for command execution
		runner = new Runner(this, command, roi);
	}

	public void actionPerformed(ActionEvent e) {
            actioner(null, e);
	}

	/**
	 * Clearing instance lets the constructor build a new editor after this one is closed.
	 */
	public void windowClosing(WindowEvent e) {
		instance = null;
		close();
	}

	//==================================================================================================

	public void imageInput() {
		// input image
		impSel = WindowManager.getCurrentImage();
		// ImageJ slice numbers start at 1; currSlic is kept zero-based and converted back on every
		// stack access.
		currSlic = impSel.getSlice()-1;

		ip = impSel.getProcessor();
		mx = impSel.getWidth();
		my = impSel.getHeight();
		mz = impSel.getNSlices();
		
		// In 2D mode only one slice is buffered, even for stacks.
		if (!checkbox[CHEVOL].isSelected()) mz = 1;
		
		typ = impSel.getType();
		numBands = impSel.getProcessor().getNChannels();

		stackSize = impSel.getStackSize();
		stackSel = impSel.getStack();
		// Clearing both buffers makes the per-slice imageInput allocate new ones of the current
		// size.
		fdata = null;
		idata = null;
		
		// For volumes, buffer plane imz is stack slice imz+1; otherwise the shown slice goes into
		// plane 0.
		if (mz > 1)
			for (int imz=0; imz<mz; imz++)
				imageInput(imz, imz);
		else
			imageInput(0, currSlic);
	}
	
	public void imageInput(int imz, int reqdSlic) {
		
		// Allocation happens only on the first plane of a load, with mx*my*mz entries.
		if (fdata == null && idata == null) {
			int allSize = mx*my*mz;
			if(typ != ImagePlus.COLOR_RGB)
				fdata = new float[allSize];
			else
				idata = new int[allSize];
		}
		
		int pixPat;
		int l;
		pixPat = 0;

		switch(typ) {
			// 8-bit gray image
			case ImagePlus.GRAY8:
			case ImagePlus.COLOR_256:
				int bits8 = 8;
				pixPat = (int) Math.pow(2.0, (double) bits8);
				byte[] pixels8 = (byte[]) stackSel.getPixels(reqdSlic+1);
				// Java bytes are signed, so negative values get 256 added to give the unsigned
				// gray level; e.g. byte -1 becomes 255.
				for(l = 0; l < mx*my; l++) {
					if (pixels8[l] >= 0)
						fdata[l+imz*mx*my] = pixels8[l];
					else
						fdata[l+imz*mx*my] = pixPat + pixels8[l];
				}
				break;

			// 16-bit gray image
			case ImagePlus.GRAY16:
				int bits16 = 16;
				pixPat = (int) Math.pow(2.0, (double) bits16);
				short[] pixels16 = (short[]) stackSel.getPixels(reqdSlic+1);
				// Same correction for signed shorts: -1 becomes 65535.
				for(l = 0; l < mx*my; l++) {
					if (pixels16[l] >= 0)
						fdata[l+imz*mx*my] = pixels16[l];
					else
						fdata[l+imz*mx*my] = pixPat + pixels16[l];
				}
				break;

			// 32-bit float gray image
			case ImagePlus.GRAY32:
				int bits32  = 32;
				float[] pixels32 = (float[]) stackSel.getPixels(reqdSlic+1);
				for(l = 0; l < mx*my; l++)
					fdata[l+imz*mx*my] = pixels32[l];
				break;
			// RGB pixels are copied as packed ints, so a label is a whole colour, not a single
			// channel.
			case ImagePlus.COLOR_RGB:
				int bitsRGB  = 8;
				int[] pixelsRGB = (int[]) stackSel.getPixels(reqdSlic+1);
				for(l = 0; l < mx*my; l++)
					idata[l+imz*mx*my] = pixelsRGB[l];
				break;
			// none of the above
			default:
				break;
		}
	} 

	//==================================================================================================

	public void imageOutput() {
		stackSize = impSel.getStackSize();
		stackSel = impSel.getStack();

		// Mirrors imageInput: every plane goes back for volumes, and plane 0 goes to the shown
		// slice otherwise.
		if (mz > 1)
			for (int imz=0; imz<mz; imz++)
				imageOutput(imz, imz);
		else {
			imageOutput(0, currSlic);
			// the stack holds the slice's pixel array itself: hand it the new one, or the
			// setSlice below brings back the old pixels
			stackSel.setPixels(ip.getPixels(), currSlic+1);
		}
			
		// reset stack to the current slice
		impSel.setSlice(currSlic+1);
		
	}

	public void imageOutput(int imz, int reqdSlic) {

		// For volumes the image is stepped to the slice after reqdSlic, wrapping to 1 after the
		// last; e.g. with 5 slices, reqdSlic 4 shows slice 1.
		if (mz > 1)
			impSel.setSlice((reqdSlic + 1) % stackSize + 1);

		switch(typ) {
			// 8-bit gray image
			case ImagePlus.GRAY8:
			case ImagePlus.COLOR_256:
				byte bpixels8[] = new byte[mx*my];
				double g8;
				for(int l = 0; l < mx*my; l++) {
					// Values are rounded, clamped to 0..255 and mapped to signed bytes; e.g. 200.4
					// rounds to 200 and is stored as -56, which imageInput reads back as 200.
					g8 = Math.round(fdata[l+imz*mx*my]);
					if (g8 < 0) g8 = 0;
					if (g8 > 255) g8 = 255;
					if (g8 >= 128) g8 = g8 - 256;
					bpixels8[l]=(byte) g8;
				}
				// Volumes are written straight into the stack slice; in 2D the processor receives
				// the array, and imageOutput then passes it to the stack.
				if (mz > 1)
					stackSel.setPixels(bpixels8, reqdSlic+1);
				else
					ip.setPixels(bpixels8);
				break;

			// 16-bit gray image
			case ImagePlus.GRAY16:
				short bpixels16[] = new short[mx*my];
				double g16;
				for(int l = 0; l < mx*my; l++) {
					// Rounded and clamped to 0..65535, then shifted into the signed short range;
					// e.g. 40000 is stored as -25536.
					g16 = Math.round(fdata[l+imz*mx*my]);

					if(g16 < 0)
						g16 = 0;
					else if(g16 > 65535)
						g16 = 65535;

					if (g16 >= 32768)
						g16 = g16 - 65536;

					bpixels16[l]=(short) g16;
				}
				if (mz > 1)
					stackSel.setPixels(bpixels16, reqdSlic+1);
				else
					ip.setPixels(bpixels16);
				break;

			// 32-bit float gray image
			case ImagePlus.GRAY32:
				float bpixels32[] = new float[mx*my];
				for(int l = 0; l < mx*my; l++)
					bpixels32[l]=fdata[l+imz*mx*my];
				if (mz > 1)
					stackSel.setPixels(bpixels32, reqdSlic+1);
				else
					ip.setPixels(bpixels32);
				break;
			case ImagePlus.COLOR_RGB:
				int ipixelsRGB[] = new int[mx*my];
				for(int l = 0; l < mx*my; l++)
					ipixelsRGB[l]=idata[l+imz*mx*my];
				if (mz > 1)
					stackSel.setPixels(ipixelsRGB, reqdSlic+1);
				else
					ip.setPixels(ipixelsRGB);
				break;
			// none of the above
			default:
			break;
		}
	}

	//==================================================================================================

	public Roi grabROI () {
		// Returns the selection of the loaded image and removes it from the image; the result is
		// null when nothing has been loaded or nothing is selected.
		Roi roi = null;
		if (impSel != null) {
			roi = impSel.getRoi();
			impSel.setRoi((Roi)null); 
		}
		return roi;
	}
	
	//==================================================================================================

	/* 
	===================================================================================================
       run() method executing a user commands in a separate thread
	--------------------------------------------------------------------------------------------------- */  
	static class Runner extends Thread {
		private String command;
		private Roi roi;
		private final xEdit_Label_Regions outer;

		/**
		 * The constructor starts the thread itself, so creating a Runner runs the command; the
		 * thread is named after the command.
		 */
		Runner(xEdit_Label_Regions outer, String command, Roi roi) {
			super(command);
			this.outer = outer;
			this.command = command;
			this.roi = roi;
			start();
		}

		/**
		 * Out-of-memory errors go to ImageJ's handler and other exceptions to the log with their
		 * stack trace; the status bar then shows the elapsed milliseconds.
		 */
		public void run() {
			long start = System.currentTimeMillis();
			IJ.showStatus(command+"...");
			try {
				runCommand(command, roi);
			} catch(OutOfMemoryError e) {
				IJ.outOfMemory(command);
			} catch(Exception e) {
				CharArrayWriter caw = new CharArrayWriter();
				PrintWriter pw = new PrintWriter(caw);
				e.printStackTrace(pw);
				IJ.log(caw.toString());
			}
			IJ.showStatus((System.currentTimeMillis()-start)+" milliseconds");
		}

		//------------------------------------------------------------------------------------------

		/* 
		-----------------------------------------------------------------------------------------------
		runCommand() method parsing the desired user operation 
		----------------------------------------------------------------------------------------------- */   
		public void runCommand(String command, Roi roi) {
			
			// Background is 0 for gray buffers; for RGB it is opaque black as a packed int, which
			// includes the alpha byte, giving -16777216.
			int		bg = 0;
			
			if (outer.typ==ImagePlus.COLOR_RGB)
				bg = new Color(0, 0, 0).getRGB(); // black
			
			// Connectivity value passed to xnRegGrow3D.reggro3D for every region grown below.
			int[] conn = {26};
			// Set only by branches that changed the buffer; only then is the buffer written back
			// to the image.
			boolean okay = false;

			// Pressing the Delete button
			if (command.equals("Delete")) {
				
				// Each selected point becomes a buffer index with the value found there; pp is
				// null unless the selection is a point selection.
				Object[] ppp = roi2Points(roi);
				int[] pp = (int[]) ppp[0];
				float[] pval = (float[]) ppp[1];
				
				if (pp == null) {
					IJ.error("Error", "Please select at least one point\nby using the \"*Point* or multi-point selections\" button!");
					return;
				}
				
				// History length before this step, so the count pushed at the end is what the
				// loops add.
				int nBackup = outer.backupInds.size();
				if (outer.fdata != null) {
					for (int iii = 0; iii < pp.length; iii++) {
						
						IJ.showStatus("pp["+(pp[iii]%outer.mx)+", "+
										((pp[iii]/outer.mx)%outer.my)+", "+
										(pp[iii]/(outer.mx*outer.my))+"] = "+pval[iii]);
						
						
						// Points whose value truncates to the background are skipped; for others,
						// the area grown from the point with its value as both bounds is saved
						// with that value for undo and set to background.
						if ((int) pval[iii] != bg) {
							
							int[] ind = xnRegGrow3D.reggro3D(outer.mx, outer.my, outer.mz, pp[iii], conn[0], pval[iii], pval[iii], outer.fdata);
							
							outer.backupInds.add(ind);
							outer.backupFvals.add(new Float(pval[iii]));
							
							for (int j = 0; j < ind.length; j++)
								outer.fdata[ind[j]] = bg;
						}
					}
				} else if (outer.idata != null) {
					for (int iii = 0; iii < pp.length; iii++) {

						// The packed colour is split into channels only for the status message.
						Color clr = new Color((int) pval[iii]);
						IJ.showStatus("pp["+(pp[iii]%outer.mx)+", "+
										((pp[iii]/outer.mx)%outer.my)+", "+
										(pp[iii]/(outer.mx*outer.my))+"] = "+
										"("+clr.getRed()+", "+clr.getGreen()+", "+clr.getBlue());

						if ((int) pval[iii] != bg) {

							int[] ind = xnRegGrow3D.reggro3D(outer.mx, outer.my, outer.mz, pp[iii], conn[0], (int) pval[iii], (int) pval[iii], outer.idata);
							
							outer.backupInds.add(ind);
							outer.backupFvals.add(new Float(pval[iii]));
							
							for (int j = 0; j < ind.length; j++)
								outer.idata[ind[j]] = bg;
						}
					}
				}
				// one undo step covers all regions stored above
				outer.backupAnz.add(new Integer(outer.backupInds.size() - nBackup));
				
				outer.jButton[BUTUND].setEnabled(true);
				
				okay = true;
				
			// Pressing the Join button
			} else if (command.equals("Join")) {
				
				Object[] ppp = roi2Points(roi);
				int[] pp = (int[]) ppp[0];
				float[] pval = (float[]) ppp[1];
				
				// Join needs at least two points: the first point's value becomes the label of the
				// regions grown from the others.
				if (pp == null || pp.length < 2) {
					IJ.error("Error", "Please select at least two points\nby using the \"*Point* or multi-point selections\" button!!");
					return;
				}

				if ((int) pval[0] == bg) {
					IJ.error("Error", "First point is located in background, \nmust be located on a nonzero ROI!");
					return;
				}
				int nBackup = outer.backupInds.size();

				// Entry iii-1 holds the region of point iii; it stays null when that point lies on
				// background, and null entries are skipped when painting.
				int[][] ind = new int[pp.length-1][];
				
				if (outer.fdata != null) {
					for (int iii = 1; iii < pp.length; iii++) {
						if (pval[iii] != bg) {
							ind[iii-1] = xnRegGrow3D.reggro3D(outer.mx, outer.my, outer.mz, pp[iii], conn[0], pval[iii], pval[iii], outer.fdata);
		
							outer.backupInds.add(ind[iii-1]);
							outer.backupFvals.add(new Float(pval[iii]));
						}
					}
					
					// All regions are grown before any is recoloured, so growing from a later
					// point still sees the original values.
					for (int iii = 0; iii < ind.length; iii++)
						if (ind[iii] != null)
							for (int j = 0; j < ind[iii].length; j++)
								outer.fdata[ind[iii][j]] = pval[0];
						
				} else if (outer.idata != null) {
					for (int iii = 1; iii < pp.length; iii++) {

						Color clr = new Color((int) pval[iii]);
						if (pval[iii] != bg) {
							ind[iii-1] = xnRegGrow3D.reggro3D(outer.mx, outer.my, outer.mz, pp[iii], conn[0], (int) pval[iii], (int) pval[iii], outer.idata);
		
							outer.backupInds.add(ind[iii-1]);
							outer.backupFvals.add(new Float(pval[iii]));
						}
					}
					
					for (int iii = 0; iii < ind.length; iii++)
						if (ind[iii] != null)
							for (int j = 0; j < ind[iii].length; j++)
								outer.idata[ind[iii][j]] = (int) pval[0];
				}
				// one undo step covers all regions stored above
				outer.backupAnz.add(new Integer(outer.backupInds.size() - nBackup));
								
				outer.jButton[BUTUND].setEnabled(true);
				
				okay = true;
				
			// Pressing the Cruft button
			} else if (command.equals("Cruft")) {
				
				// An unparsable size resets the field to 0, and since size then stays 0 the
				// command ends without change.
				int size = 0;
				try {
					size = new Integer(outer.jTextField[TEXSIZ].getText()).intValue();
				} catch(Exception ex) {
					outer.jTextField[TEXSIZ].setText("0");
				}
				
				if (size == 0) return;
				
				if (outer.fdata != null) {
					// labelnBuf gives one index array per connected region. Every region is pushed
					// to the history with the value at its first index, but only regions of at
					// most size pixels are cleared. E.g. with size 5, a 5-pixel region is removed
					// and a 6-pixel one stays, while undo writes back the unchanged value of the
					// kept one.
					int[][] lbls = xnLabeln.labelnBuf(outer.mx, outer.my, outer.mz, outer.fdata, bg, false);
					
					outer.backupAnz.add(new Integer(lbls.length));
					
					for (int iii = 0; iii < lbls.length; iii++) {
						
						outer.backupInds.add(lbls[iii]);
						outer.backupFvals.add(new Float(outer.fdata[lbls[iii][0]]));
						
						if (lbls[iii].length <= size)
							for (int j = 0; j < lbls[iii].length; j++)
								outer.fdata[lbls[iii][j]] = bg;
					}
				} else if (outer.idata != null) {
					int[][] lbls = xnLabeln.labelnBuf(outer.mx, outer.my, outer.mz, outer.idata, bg, false);
					
					outer.backupAnz.add(new Integer(lbls.length));
					
					for (int iii = 0; iii < lbls.length; iii++) {
						
						outer.backupInds.add(lbls[iii]);
						outer.backupFvals.add(new Float(outer.idata[lbls[iii][0]]));
						
						if (lbls[iii].length <= size)
							for (int j = 0; j < lbls[iii].length; j++)
								outer.idata[lbls[iii][j]] = bg;
					}
				}
				
				outer.jButton[BUTUND].setEnabled(true);
				
				okay = true;
				
			// Pressing the Undo button
			} else if (command.equals("Undo")) {
				
				int size = outer.backupAnz.size();
				if (size == 0) return;
				
				// Pops the step's count and then that many index/value pairs from the end, newest
				// first, so where saved sets overlap the oldest value is written last.
				int num = ((Integer) outer.backupAnz.lastElement()).intValue();
				outer.backupAnz.remove(size-1);

				for (int iii = 0; iii < num; iii++) {
					
					int nInds = outer.backupInds.size();
					int[] inds = (int[]) outer.backupInds.lastElement();
					float fval = ((Float) outer.backupFvals.lastElement()).floatValue();
					outer.backupInds.remove(nInds-1);
					outer.backupFvals.remove(nInds-1);

					if (outer.fdata != null)
						for (int j = 0; j < inds.length; j++)
							outer.fdata[inds[j]] = fval;
					else if (outer.idata != null)
						for (int j = 0; j < inds.length; j++)
							outer.idata[inds[j]] = (int) fval;
				}
				
				// size was counted before the pop, so 1 means the history is now empty and Undo is
				// disabled.
				if (size == 1)
					outer.jButton[BUTUND].setEnabled(false);
				
				okay = true;

			// Pressing the Erode or Dilate or Open or Close button
			} else if (command.equals("Erode") || command.equals("Dilate") ||
					 command.equals("Open") || command.equals("Close")) {
				
				// Parsed as a double here, unlike Cruft; 0 or an unparsable value ends the command
				// without change.
				double size = 0.0;
				try {
					size = new Double(outer.jTextField[TEXSIZ].getText()).doubleValue();
				} catch(Exception ex) {
					outer.jTextField[TEXSIZ].setText("0");
				}
				
				if (size == 0) return;

				Object[] ppp = roi2Points(roi);
				int[] pp = (int[]) ppp[0];
				float[] pval = (float[]) ppp[1];
				
				// Size s gives strelBa a radius of s+1 with unit spacing; e.g. size 1 gives radius
				// 2, keeping the centre and its 6 face neighbours, and in 2D the 2 out-of-plane
				// offsets are always out of bounds.
				int[][][] strel = strelBa(size+1.0, new double[]{1, 1, 1});

				// Without points, fdata2 and idata2 alias the full buffer, so every region is
				// processed; with points, a background-filled copy receives only the regions grown
				// from the selected points.
				float[] fdata2 = outer.fdata;
				int[] idata2 = outer.idata;
				
				if (pp != null) {
					int[] ind = null;

					if (outer.fdata != null) {
						fdata2 = new float[outer.mx*outer.my*outer.mz];
						Arrays.fill(fdata2, bg);
						
						for (int iii = 0; iii < pp.length; iii++) {
							
							if ((int) pval[iii] != bg) 
								ind = xnRegGrow3D.reggro3D(outer.mx, outer.my, outer.mz, pp[iii], conn[0], pval[iii], pval[iii], outer.fdata);

							if (ind != null)
								for (int j = 0; j < ind.length; j++)
									fdata2[ind[j]] = outer.fdata[ind[j]];
						}
					} else if (outer.idata != null) {
						idata2 = new int[outer.mx*outer.my*outer.mz];
						Arrays.fill(idata2, bg);
						
						for (int iii = 0; iii < pp.length; iii++) {
							
							if ((int) pval[iii] != bg) 
								ind = xnRegGrow3D.reggro3D(outer.mx, outer.my, outer.mz, pp[iii], conn[0], (int) pval[iii], (int) pval[iii], outer.idata);

							if (ind != null)
								for (int j = 0; j < ind.length; j++)
									idata2[ind[j]] = outer.idata[ind[j]];
						}
					}
				}

				int[] indRem = null;
				int[] indAdd = null;
				Object valAdd = null;
				Object valRem = null;
				// erode and dilate change their first argument in place and consult the full
				// buffer as their second, so neighbouring regions absent from the copy still
				// count.
				if (outer.fdata != null) {
					if (command.equals("Erode")) {
						Object[] rems = erode(outer.mx, outer.my, outer.mz, fdata2, outer.fdata, bg, strel);
						indRem = (int[]) rems[0];
						valRem = rems[1];
					} else if (command.equals("Dilate")) {
						Object[] adds = dilate(outer.mx, outer.my, outer.mz, fdata2, outer.fdata, bg, strel);
						indAdd = (int[]) adds[0];
						valAdd = adds[1];
					} else if (command.equals("Open")) {
						Object[] rems = open(outer.mx, outer.my, outer.mz, fdata2, outer.fdata, bg, strel);
						indRem = (int[]) rems[0];
						indAdd = (int[]) rems[1];
						valRem = rems[2];
						valAdd = rems[3];
					} else if (command.equals("Close")) {
						Object[] rems = close(outer.mx, outer.my, outer.mz, fdata2, outer.fdata, bg, strel);
						indRem = (int[]) rems[0];
						indAdd = (int[]) rems[1];
						valRem = rems[2];
						valAdd = rems[3];
					}
				} else if (outer.idata != null) {
					if (command.equals("Erode")) {
						Object[] rems = erode(outer.mx, outer.my, outer.mz, idata2, outer.idata, bg, strel);
						indRem = (int[]) rems[0];
						valRem = rems[1];
					} else if (command.equals("Dilate")) {
						Object[] adds = dilate(outer.mx, outer.my, outer.mz, idata2, outer.idata, bg, strel);
						indAdd = (int[]) adds[0];
						valAdd = adds[1];
					} else if (command.equals("Open")) {
						Object[] rems = open(outer.mx, outer.my, outer.mz, idata2, outer.idata, bg, strel);
						indRem = (int[]) rems[0];
						indAdd = (int[]) rems[1];
						valRem = rems[2];
						valAdd = rems[3];
					} else if (command.equals("Close")) {
						Object[] rems = close(outer.mx, outer.my, outer.mz, idata2, outer.idata, bg, strel);
						indRem = (int[]) rems[0];
						indAdd = (int[]) rems[1];
						valRem = rems[2];
						valAdd = rems[3];
					}
				}
				
				// Dilation's added pixels form one step recorded with the value bg, so undo sets
				// every added index to background.
				if (indAdd != null) {

					outer.backupAnz.add(new Integer(1));
					
					outer.backupInds.add(indAdd);
					outer.backupFvals.add(new Float(bg));
				}
				
				// Removed pixels are grouped by their former value, with one history pair per
				// distinct value all counted as one step; e.g. removed values {5,5,7} give two
				// pairs. Open and Close thus push two steps, and undo takes back the removal
				// first.
				if (indRem != null) {
					
					if (valRem instanceof int[]) {
						
						int[] vR = (int[]) valRem;
						int[] vValR = xUnique.getUnique(vR);
						
						outer.backupAnz.add(new Integer(vValR.length));
						
						for (int iii = 0; iii < vValR.length; iii++) {
							
							// Collects the removed indices whose old value equals the current
							// distinct value, then trims the array to their count.
							int[] vIndR = new int[indRem.length];
							int nel = 0;
							for (int i = 0; i < vR.length; i++)
								if (vR[i] == vValR[iii])
									vIndR[nel++] = indRem[i];
							int[] sIndR = new int[nel];
							System.arraycopy(vIndR, 0, sIndR, 0, nel);
							
							outer.backupInds.add(sIndR);
							outer.backupFvals.add(new Float(vValR[iii]));
						}
						
					} else if (valRem instanceof float[]) {
						
						float[] vR = (float[]) valRem;
						float[] vValR = xUnique.getUnique(vR);
						
						outer.backupAnz.add(new Integer(vValR.length));
						
						for (int iii = 0; iii < vValR.length; iii++) {
							
							int[] vIndR = new int[indRem.length];
							int nel = 0;
							for (int i = 0; i < vR.length; i++)
								if (vR[i] == vValR[iii])
									vIndR[nel++] = indRem[i];
							int[] sIndR = new int[nel];
							System.arraycopy(vIndR, 0, sIndR, 0, nel);
							
							outer.backupInds.add(sIndR);
							outer.backupFvals.add(new Float(vValR[iii]));
						}
					}
				}
				
				// Removals and additions are applied to the full buffer; added pixels take the
				// value that dilate wrote into the working array.
				if (outer.fdata != null) {
					
					if (indRem != null)
						for (int j = 0; j < indRem.length; j++)
							outer.fdata[indRem[j]] = bg;

					if (indAdd != null)
						for (int j = 0; j < indAdd.length; j++)
							outer.fdata[indAdd[j]] = fdata2[indAdd[j]];

				} else if (outer.idata != null) {
					
					if (indRem != null)
						for (int j = 0; j < indRem.length; j++)
							outer.idata[indRem[j]] = bg;

					if (indAdd != null)
						for (int j = 0; j < indAdd.length; j++)
							outer.idata[indAdd[j]] = idata2[indAdd[j]];
				}
				
				outer.jButton[BUTUND].setEnabled(true);
					
				okay = true;

			// Pressing the OK button
			} else if (command.equals("OK")) {
				
				// OK closes the editor without writing back, since okay stays false.
				instance = null;
				outer.xedit.close();
			}
			
			// done changing stuff if okay = true
			if (okay) outer.imageOutput();
		}

		//------------------------------------------------------------------------------------------

		public Object[] roi2Points(Roi roi) {

			int[] indices = null;
			float[] values = null;
			
			// Only point selections produce output; for other selections, or none, both returned
			// arrays stay null.
			if (roi != null) {
				Rectangle roiBounds = roi.getBounds();

				// works only for multi-point selections
				if (roi.getType() == Roi.POINT && roiBounds != null) {
					
					// get boundaries of the selection
					int x = (int)Math.round(roiBounds.getX());
					int y = (int)Math.round(roiBounds.getY());
					int xi = (int)Math.round(roiBounds.getWidth());
					int yi = (int)Math.round(roiBounds.getHeight());

					// get coordinates of 2D points
					int[] xp = ((PolygonRoi) roi).getXCoordinates();
					int[] yp = ((PolygonRoi) roi).getYCoordinates();

					int[] zp = new int[xp.length];
					if (outer.mz > 1)
						Arrays.fill(zp, outer.impSel.getSlice()-1);

					indices = new int[xp.length];
					values = new float[xp.length];

					// retrieve indices of center points the user has selected
					if (outer.fdata != null)
						for (int iii = 0; iii < xp.length; iii++) {
							// E.g. with mx=100 and my=80, point (10,20) on shown slice 3 gives 10
							// + 20*100 + 2*8000 = 18010.
							indices[iii] = xp[iii]+x + (yp[iii]+y)*outer.mx + zp[iii]*outer.mx*outer.my;
							values[iii] = outer.fdata[indices[iii]];
						}
					else if (outer.idata != null)
						for (int iii = 0; iii < xp.length; iii++) {
							indices[iii] = xp[iii]+x + (yp[iii]+y)*outer.mx + zp[iii]*outer.mx*outer.my;
							values[iii] = outer.idata[indices[iii]];
						}
				}
			}
			
			return new Object[]{indices, values};
		}

	} //===============================================================================================

	//==================================================================================================

	public static Object[] erode(int mx, int my, int mz, Object baseA, Object baseB, int bg, int[][][] strel) {
		
		// Marks each non-background pixel of value A when some in-bounds strel offset reaches a
		// pixel of another value in baseA that is background in baseB, or any other value when
		// baseB has another type. Offsets past the image edge never cause removal. E.g. with the
		// 7-offset element, a 3x3 square of label 4 on background loses its 8 border pixels and
		// keeps its centre.
		int[] remInd = new int[mx*my*mz];
		int numRem = 0;
		Object remVal = null;
						
		if (baseA instanceof int[]) {
			int[] baA = (int[]) baseA;
			int[] baB = null;
			if (baseB instanceof int[])
				baB = (int[]) baseB;
			
			int[] vv = new int[mx*my*mz];
			
			for (int iz = 0; iz < mz; iz++)
				for (int iy = 0; iy < my; iy++)
					for (int ix = 0; ix < mx; ix++) {
						int A = baA[ix+iy*mx+iz*mx*my];
						if (A != bg) {
							boolean empt = false;
							// The offset scan stops at the first neighbour that justifies removal.
							for (int k = 0; !empt && k < strel[0].length; k++) {
								int ix2 = ix + strel[0][k][0];
								int iy2 = iy + strel[0][k][1];
								int iz2 = iz + strel[0][k][2];
								if (0 <= ix2 && ix2 < mx && 0 <= iy2 && iy2 < my && 0 <= iz2 && iz2 < mz)
									if (baA[ix2+iy2*mx+iz2*mx*my] != A)
										if (baB == null || baB[ix2+iy2*mx+iz2*mx*my] == bg)
											empt = true;
							}
							if (empt) {
								remInd[numRem] = ix+iy*mx+iz*mx*my;
								vv[numRem++] = A;
							}
						}
					}
			
			// Removal is applied only after the full scan, so a pixel cleared early does not
			// spread the erosion within the same pass; the returned values are the labels the
			// pixels had before.
			for (int iii = 0; iii < numRem; iii++)
				baA[remInd[iii]] = bg;
			
			int[] vv2 = new int[numRem];
			System.arraycopy(vv, 0, vv2, 0, numRem);
			remVal = vv2;
			
		} else if (baseA instanceof float[]) {
			float[] baA = (float[]) baseA;
			float[] baB = null;
			if (baseB instanceof float[])
				baB = (float[]) baseB;
			
			float[] vv = new float[mx*my*mz];
			
			for (int iz = 0; iz < mz; iz++)
				for (int iy = 0; iy < my; iy++)
					for (int ix = 0; ix < mx; ix++) {
						float A = baA[ix+iy*mx+iz*mx*my];
						if (A != bg) {
							boolean empt = false;
							for (int k = 0; !empt && k < strel[0].length; k++) {
								int ix2 = ix + strel[0][k][0];
								int iy2 = iy + strel[0][k][1];
								int iz2 = iz + strel[0][k][2];
								if (0 <= ix2 && ix2 < mx && 0 <= iy2 && iy2 < my && 0 <= iz2 && iz2 < mz)
									if (baA[ix2+iy2*mx+iz2*mx*my] != A)
										if (baB == null || baB[ix2+iy2*mx+iz2*mx*my] == bg)
											empt = true;
							}
							if (empt) {
								remInd[numRem] = ix+iy*mx+iz*mx*my;
								vv[numRem++] = A;
							}
						}
					}
			
			for (int iii = 0; iii < numRem; iii++)
				baA[remInd[iii]] = bg;
			
			float[] vv2 = new float[numRem];
			System.arraycopy(vv, 0, vv2, 0, numRem);
			remVal = vv2;
			
		}
					
		int[] remInd2 = new int[numRem];
		System.arraycopy(remInd, 0, remInd2, 0, numRem);

		return new Object[]{remInd2, remVal};
	}
					
	//--------------------------------------------------------------------------------------------------

	public static Object[] dilate(int mx, int my, int mz, Object baseA, Object baseB, int bg, int[][][] strel) {
		
		// Each non-background pixel A writes A to every in-bounds strel neighbour that is
		// background in baseB, or that differs from A in baseA while baseB holds A. E.g. a single
		// pixel of label 3 with the 7-offset element in 2D gains 4 neighbours, forming a cross.
		int[] addInd = new int[mx*my*mz];
		// position+1 in addInd of a pixel already listed, 0 if not listed yet
		int[] added = new int[mx*my*mz];
		int numAdd = 0;
		Object addVal = null;
		
		if (baseA instanceof int[]) {
			int[] baA = (int[]) baseA;
			// With no matching baseB, baseB is baseA itself, so the second condition can never
			// hold and only background neighbours grow.
			int[] baB = baA;
			if (baseB instanceof int[])
				baB = (int[]) baseB;
			
			int[] vv = new int[mx*my*mz];

			for (int iz = 0; iz < mz; iz++)
				for (int iy = 0; iy < my; iy++)
					for (int ix = 0; ix < mx; ix++) {
						int A = baA[ix+iy*mx+iz*mx*my];
						if (A != bg) {
							for (int k = 0; k < strel[0].length; k++) {
								int ix2 = ix + strel[0][k][0];
								int iy2 = iy + strel[0][k][1];
								int iz2 = iz + strel[0][k][2];
								if (0 <= ix2 && ix2 < mx && 0 <= iy2 && iy2 < my && 0 <= iz2 && iz2 < mz)
									if (baA[ix2+iy2*mx+iz2*mx*my] != A && baB[ix2+iy2*mx+iz2*mx*my] == A ||
										baB[ix2+iy2*mx+iz2*mx*my] == bg) {
										// a pixel reached from several regions is listed once and
										// takes the value of the last one
										if (added[ix2+iy2*mx+iz2*mx*my] == 0) {
											addInd[numAdd] = ix2+iy2*mx+iz2*mx*my;
											added[ix2+iy2*mx+iz2*mx*my] = ++numAdd;
										}
										vv[added[ix2+iy2*mx+iz2*mx*my]-1] = A;
									}
							}
						}
					}

			// Growth is applied after the scan, so newly added pixels do not grow further in the
			// same pass; indices are listed in the order they were first reached.
			for (int iii = 0; iii < numAdd; iii++)
				baA[addInd[iii]] = vv[iii];
			
			int[] vv2 = new int[numAdd];
			System.arraycopy(vv, 0, vv2, 0, numAdd);
			addVal = vv2;
			
		} else if (baseA instanceof float[]) {
			float[] baA = (float[]) baseA;
			float[] baB = baA;
			if (baseB instanceof float[])
				baB = (float[]) baseB;
			
			float[] vv = new float[mx*my*mz];

			for (int iz = 0; iz < mz; iz++)
				for (int iy = 0; iy < my; iy++)
					for (int ix = 0; ix < mx; ix++) {
						float A = baA[ix+iy*mx+iz*mx*my];
						if (A != bg) {
							for (int k = 0; k < strel[0].length; k++) {
								int ix2 = ix + strel[0][k][0];
								int iy2 = iy + strel[0][k][1];
								int iz2 = iz + strel[0][k][2];
								if (0 <= ix2 && ix2 < mx && 0 <= iy2 && iy2 < my && 0 <= iz2 && iz2 < mz)
									if (baA[ix2+iy2*mx+iz2*mx*my] != A && baB[ix2+iy2*mx+iz2*mx*my] == A ||
										baB[ix2+iy2*mx+iz2*mx*my] == bg) {
										// a pixel reached from several regions is listed once and
										// takes the value of the last one
										if (added[ix2+iy2*mx+iz2*mx*my] == 0) {
											addInd[numAdd] = ix2+iy2*mx+iz2*mx*my;
											added[ix2+iy2*mx+iz2*mx*my] = ++numAdd;
										}
										vv[added[ix2+iy2*mx+iz2*mx*my]-1] = A;
									}
							}
						}
					}

			for (int iii = 0; iii < numAdd; iii++)
				baA[addInd[iii]] = vv[iii];
			
			float[] vv2 = new float[numAdd];
			System.arraycopy(vv, 0, vv2, 0, numAdd);
			addVal = vv2;
		}
		
		int[] addInd2 = new int[numAdd];
		System.arraycopy(addInd, 0, addInd2, 0, numAdd);

		return new Object[]{addInd2, addVal};
	}
					
	//--------------------------------------------------------------------------------------------------

	public static Object[] open(int mx, int my, int mz, Object baseA, Object baseB, int bg, int[][][] strel) {
		
		// Erodes and then dilates the same baseA in place. Indices found in both lists cancel, and
		// only those unique to one list are kept, with values chosen by the positions getUniqueInd
		// returns. The result is {removed, added, removed values, added values}.
		Object[] rem = erode(mx, my, mz, baseA, baseB, bg, strel);
		int[] indR = (int[]) rem[0];
		Object valR = rem[1];
		Object[] add = dilate(mx, my, mz, baseA, baseB, bg, strel);
		int[] indA = (int[]) add[0];
		Object valA = add[1];
		
		int[][] indUn = getUniqueInd(indR, indA);
		
		int[] indR2 = new int[indUn[0].length];
		for (int i = 0; i < indUn[0].length; i++)
			indR2[i] = indR[indUn[0][i]];
		indR = indR2;
		
		// The removed values are filtered with the same positions as the removed indices, in
		// whichever element type erode produced.
		if (valR instanceof int[]) {
			int[] valR2 = new int[indUn[0].length];
			for (int i = 0; i < indUn[0].length; i++)
				valR2[i] = ((int[]) valR)[indUn[0][i]];
			valR = valR2;
		} else if (baseA instanceof float[]) {
			float[] valR2 = new float[indUn[0].length];
			for (int i = 0; i < indUn[0].length; i++)
				valR2[i] = ((float[]) valR)[indUn[0][i]];
			valR = valR2;
		}
		
		int[] indA2 = new int[indUn[1].length];
		for (int i = 0; i < indUn[1].length; i++)
			indA2[i] = indA[indUn[1][i]];
		indA = indA2;

		if (valA instanceof int[]) {
			int[] valA2 = new int[indUn[1].length];
			for (int i = 0; i < indUn[1].length; i++)
				valA2[i] = ((int[]) valA)[indUn[1][i]];
			valA = valA2;
		} else if (baseA instanceof float[]) {
			float[] valA2 = new float[indUn[1].length];
			for (int i = 0; i < indUn[1].length; i++)
				valA2[i] = ((float[]) valA)[indUn[1][i]];
			valA = valA2;
		}
		
		return new Object[]{indR, indA, valR, valA};
	}
					
	//--------------------------------------------------------------------------------------------------

	public static Object[] close(int mx, int my, int mz, Object baseA, Object baseB, int bg, int[][][] strel) {
		
		// Like open, but dilates first and erodes afterwards; it returns the same four-part layout
		// and applies the same cancelling of shared indices.
		Object[] add = dilate(mx, my, mz, baseA, baseB, bg, strel);
		int[] indA = (int[]) add[0];
		Object valA = add[1];
		Object[] rem = erode(mx, my, mz, baseA, baseB, bg, strel);
		int[] indR = (int[]) rem[0];
		Object valR = rem[1];
		
		int[][] indUn = getUniqueInd(indR, indA);
		
		int[] indR2 = new int[indUn[0].length];
		for (int i = 0; i < indUn[0].length; i++)
			indR2[i] = indR[indUn[0][i]];
		indR = indR2;
		
		if (valR instanceof int[]) {
			int[] valR2 = new int[indUn[0].length];
			for (int i = 0; i < indUn[0].length; i++)
				valR2[i] = ((int[]) valR)[indUn[0][i]];
			valR = valR2;
		} else if (baseA instanceof float[]) {
			float[] valR2 = new float[indUn[0].length];
			for (int i = 0; i < indUn[0].length; i++)
				valR2[i] = ((float[]) valR)[indUn[0][i]];
			valR = valR2;
		}
		
		int[] indA2 = new int[indUn[1].length];
		for (int i = 0; i < indUn[1].length; i++)
			indA2[i] = indA[indUn[1][i]];
		indA = indA2;

		if (valA instanceof int[]) {
			int[] valA2 = new int[indUn[1].length];
			for (int i = 0; i < indUn[1].length; i++)
				valA2[i] = ((int[]) valA)[indUn[1][i]];
			valA = valA2;
		} else if (baseA instanceof float[]) {
			float[] valA2 = new float[indUn[1].length];
			for (int i = 0; i < indUn[1].length; i++)
				valA2[i] = ((float[]) valA)[indUn[1][i]];
			valA = valA2;
		}
		
		return new Object[]{indR, indA, valR, valA};
	}
					
	//--------------------------------------------------------------------------------------------------

	public static int[][][] strelBa(double rad, double[] vs) {
	    
	    // Structuring element B is vectorized yielding a list of coordinates
	    // relative to the start of B.
	    
	    int rx = (int) Math.ceil(rad/(2.0*vs[0]));
	    // Half-widths are ceil(rad/(2*vs)), and an offset is kept when its spacing-scaled squared
	    // distance is at most (rad/2)^2; e.g. rad 3 with unit spacing gives half-width 2 and keeps
	    // the 19 offsets whose squared distance is at most 2.25.
	    int ry = (int) Math.ceil(rad/(2.0*vs[1]));
	    int rz = (int) Math.ceil(rad/(2.0*vs[2]));
	    
	    int[][] num = new int[(1+2*rx)*(1+2*ry)*(1+2*rz)][];
	    int nel = 0;
	    for(int iz = -rz; iz <= rz; iz++)
	      for(int iy = -ry; iy <= ry; iy++)
		for(int ix = -rx; ix <= rx; ix++) {
		    if (Math.pow(vs[0]*ix,2.0) + 
			Math.pow(vs[1]*iy,2.0) + 
			Math.pow(vs[2]*iz,2.0) <= 
			Math.pow(rad/2.0,2.0)) {
			
			num[nel++] = new int[]{ix, iy, iz};
		    }
		}
	    
	    int[][] num2 = new int[nel][];
	    System.arraycopy(num, 0, num2, 0, nel);
	    
	    // Returns {offsets, {{box sizes}}}; the callers in this class use only strel[0].
	    return new int[][][]{num2, {{1+2*rx, 1+2*ry, 1+2*rz}}};
	}

	//--------------------------------------------------------------------------------------------------
	
	public static int[][] getUniqueInd(int[] ainds, int[] binds) {
	
		// Sorts both arrays in place, then walks each against the other with a forward pointer to
		// find entries with no equal in the other. It returns their positions in the sorted
		// arrays; e.g. a={4,1,7} and b={7,2} sort to {1,4,7} and {2,7}, giving {{0,1},{0}}.
		Arrays.sort(ainds);
		Arrays.sort(binds);

		int[] indA = new int[ainds.length];
		int[] indB = new int[binds.length];
		
		int p = 0, q = 0;
		for (int i = 0; i < ainds.length; i++) {
			while (p < binds.length && binds[p] < ainds[i]) p++;
			if (p == binds.length || binds[p] != ainds[i]) {
				indA[q++] = i;
			}
		}
		int qa = q;

		p = 0; q = 0;
		for (int i = 0; i < binds.length; i++) {
			while (p < ainds.length && ainds[p] < binds[i]) p++;
			if (p == ainds.length || ainds[p] != binds[i]) {
				indB[q++] = i;
			}
		}

		int[] indA2 = new int[qa];
		int[] indB2 = new int[q];
		System.arraycopy(indA, 0, indA2, 0, qa);
		System.arraycopy(indB, 0, indB2, 0, q);
		
		return new int[][]{indA2, indB2};
	}

	//--------------------------------------------------------------------------------------------------
	
	public static int[][] deleteCommon(int[] ainds, int[] binds) {
	
		// Same matching as getUniqueInd, but returns the unmatched values instead of their
		// positions; the example there gives {{1,4},{2}}. Both inputs are left sorted.
		Arrays.sort(ainds);
		Arrays.sort(binds);

		int[] indA = new int[ainds.length];
		int[] indB = new int[binds.length];
		
		int p = 0, q = 0;
		for (int i = 0; i < ainds.length; i++) {
			while (p < binds.length && binds[p] < ainds[i]) p++;
			if (p == binds.length || binds[p] != ainds[i]) {
				indA[q++] = ainds[i];
			}
		}
		int qa = q;

		p = 0; q = 0;
		for (int i = 0; i < binds.length; i++) {
			while (p < ainds.length && ainds[p] < binds[i]) p++;
			if (p == ainds.length || ainds[p] != binds[i]) {
				indB[q++] = binds[i];
			}
		}

		int[] indA2 = new int[qa];
		int[] indB2 = new int[q];
		System.arraycopy(indA, 0, indA2, 0, qa);
		System.arraycopy(indB, 0, indB2, 0, q);
		
		return new int[][]{indA2, indB2};
	}

	//--------------------------------------------------------------------------------------------------

}
