import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.media.jai.JAI;
import javax.media.jai.RenderedOp;
import javax.swing.JApplet;
import javax.swing.JComponent;
import javax.swing.JScrollPane;

import xjava.imagegrabber.xImageConverter;
import xjava.jcomponents.xAct;
import xjava.jcomponents.xyJFileChooser;

/**
 * Applet that shows several images in a grid. It can scale the grid to the display area or place
 * it in scroll panes.
 */
public class xViewerApp extends JApplet {
	/* offset bei der Fenstergroesse fuer Scrollbar */
	private static final int DISPFKT = 1;
	private static int OFFX = 8;
	private static int OFFY = 27;
	private boolean useScrollBars = true;
	/** fullDisplay bestimmt, ob der noetige Freiraum auf der
	 * Gesamtan-Oberflaeche auch genutzt werden soll.
	 */
	private boolean fullDisplay = false;
	private ImagePanel viewer;
	private int fixnumX = 0;
	private int fixnumY = 0;

	/**
	 * The content pane is fetched while the instance fields are initialised, so every later layout
	 * change uses this one container.
	 */
	private Container cp = getContentPane();

	/**  Create ImageLoader Object, load and display an image
	 */

	public void init() {
		boolean fulldisp, noscrollbar;
		int xcount, ycount;
		int index;
	    String imafil;
		
		/* Auswertung der Parameter */
		
		fulldisp = (getParameter("fulldisp") != null) && (getParameter("fulldisp").equals("true"));
		noscrollbar = (getParameter("noscrollbar") != null) && (getParameter("noscrollbar").equals("true"));
		if (getParameter("xcount") != null)
			xcount = Integer.parseInt(getParameter("xcount")); else xcount = 0;
		if (getParameter("ycount") != null)
			ycount = Integer.parseInt(getParameter("ycount")); else ycount = 0;
		
		System.out.println("fulldisp:    " + fulldisp);
		System.out.println("noscrollbar: " + noscrollbar);
		System.out.println("xcount:      " + xcount);
		System.out.println("ycount:      " + ycount);
				
		Vector param = new Vector();
		// Names are collected as imafil0, imafil1, and so on, up to the first missing index. A gap
		// ends the list, so later numbers are ignored.
		for (index = 0;; index++) {
			imafil = getParameter("imafil" + index);
			if (imafil != null)
				param.add(imafil);
			if (imafil == null)
				break;
		}
		String imagenames[] = new String[param.size()];
		for (index = 0; index < imagenames.length; index++) {
			imagenames[index] = param.get(index).toString();
			System.out.println("imafil"+index+":     "+imagenames[index]);
		}
		/* Parameter in objektspezifische Werte zurueckuebersetzen ... */
		if (fulldisp)
			setFullDisp(true);
		if (noscrollbar)
			setScrollBar(false);
		// A count of zero or less leaves that grid dimension to be computed from the number of
		// images.
		if (xcount > 0)
			setNumX(xcount);
		if (ycount > 0)
			setNumY(ycount);
		
		BufferedImage bufferedImages[] =
			new BufferedImage[imagenames.length];
		loadAndDisplay(imagenames);
	}

	/**
	 * File-chooser action that opens the chosen file in a new viewer instance, then shows the
	 * chooser again.
	 */
	private static class xActio extends xAct {
		public void doAction(Object temp) {
			String imafils[] = new String[1];
			imafils[0] = ((File)temp).getAbsolutePath();
			xViewerApp illu = new xViewerApp(false);
			illu.loadAndDisplay(imafils);
			frame1.setVisible(true);
		}
	}
	
 	private static xyJFileChooser frame1;
 	
 	public xViewerApp() {
 	}
 	public xViewerApp(boolean standAlone) {
 	}
 		
	/** Legt die X Anzahl der Bildmatrix fest */
	public void setNumX(int numX) {
		this.fixnumX = numX;  
	}
	/** Legt die Y Anzahl der Bildmatrix fest*/
	public void setNumY(int numY) {
		this.fixnumY = numY;  
	}
	
	/** Legt fest, ob die gesamte Anzeigeflaeche genutzt werden soll */
	public void setFullDisp(boolean fullDisp) {
		this.fullDisplay = fullDisp; 
	}

	/** Legt fest, ob ScrollBars verwendet werden sollen */
	public void setScrollBar(boolean scrollBar) {
		useScrollBars = scrollBar;
	}
	
	public void loadAndDisplay(String[] names) {
		Cursor normal = Cursor.getDefaultCursor();
		Cursor working = new Cursor(Cursor.WAIT_CURSOR);
		cp.setCursor(working);

		BufferedImage bufferedImages[] = new BufferedImage[names.length];
		for (int index = 0; index < bufferedImages.length; index++) {
			// A name beginning with "-" is not loaded, and its slot stays null.
			if (!names[index].trim().startsWith("-"))
				bufferedImages[index] = loadImage(names[index]);
		}
		displayImages(bufferedImages);
		cp.setCursor(normal);
	}

	/** load an image from file and return it; .jp2 files are first
	 * converted to a .ppm file in the working directory */
	public static BufferedImage loadImage(String imagename) {
		String imagenameJPEG = imagename;
		String basenamePPM = null;
		if (imagename.endsWith(".jp2")) {
			// For .jp2 input, the base name without its directory is used for a .ppm file in the
			// working directory. For example, a/b/pic.jp2 becomes pic.ppm. The converter writes
			// that file, and it is then loaded instead of the .jp2. Separators are made forward
			// slashes, which every system reads.
			imagename = imagename.replace('\\', '/');
			basenamePPM =
				imagename.substring(imagename.lastIndexOf("/") + 1);
			basenamePPM =
				basenamePPM.substring(0, basenamePPM.indexOf(".jp2"));
			imagenameJPEG = basenamePPM + ".ppm";
			String[] args = new String[4];
			args[0] = "-i";
			args[1] = imagename;
			args[2] = "-o";
			args[3] = imagenameJPEG;
			try {
				new xImageConverter(args);
			} catch (IOException e) {
				System.out.println("cant convert "+imagename+" to "+imagenameJPEG);
				return null;
			}
		}

		RenderedOp rop;
		try {
			// Construct the file name attribute
			rop = JAI.create("fileload", imagenameJPEG);
		} catch (IllegalArgumentException e) {
			// Sometimes the files are not readable
			return null;
		}

		// Get all the attributes of the image.
		String propertyNames[] = rop.getPropertyNames();
		Hashtable imageAttributes = new Hashtable();
		for (int i = 0; i < propertyNames.length; i++) {
			imageAttributes.put(
				propertyNames[i],
				rop.getProperty(propertyNames[i]));
		}
		// Get the attributes which can be accessed directly.
		ColorModel colorModel = rop.getColorModel();
		WritableRaster raster = rop.copyData();
		// Make the attributes available in a BufferdImageObject
		BufferedImage bufferedImage =
			new BufferedImage(colorModel, raster, false, imageAttributes);
		return bufferedImage;
	}

	/** Entfernt nicht geladene Bilder und zeigt die restlichen an */
	public void displayImages(BufferedImage[] images) {
		// Loaded images are moved to the front, keeping their order. Null slots are gathered at
		// the end of the array.
		int widths[] = new int[images.length];
		int heights[] = new int[images.length];
		int index = 0;
		BufferedImage tempi[] = new BufferedImage[images.length];
		for (int loup = 0; loup < images.length; loup++) {
			if (images[loup] != null) {
				tempi[index] = images[loup];
				widths[index] = images[loup].getWidth();
				heights[index++] = images[loup].getHeight();
			}
		}
		displayImage(tempi, widths, heights);
	}

	public void displayImage(BufferedImage[] images, int widths[], int heights[]) {

		int numImages = images.length;
		// Gibt es nachfolgende NULL "fill-up" Positionen?
		while (numImages > 0 && images[numImages-1] == null) numImages--;
		if (numImages == 0)
			return;
		// Grid size rules. If both counts are fixed, they are used as given. If one is fixed, the
		// other grows until numX*numY holds all images. Otherwise numY is round(sqrt(n)) and numX
		// grows to fit. For 5 images: numY=2, numX=3.
		int numX = 0, numY = 0;
		if (this.fixnumX > 0 && fixnumY > 0) {
			numX = fixnumX;
			numY = fixnumY;
		}
		else if (this.fixnumX > 0) {
			numX = fixnumX;
			while (numX * numY < numImages)
				numY++;
		} else if (fixnumY > 0) {
			numY = fixnumY;
			while (numX * numY < numImages)
				numX++;
		} else { 
			numY = (int) Math.round(Math.sqrt(numImages));
			while (numX * numY < numImages)
				numX++;
		}
		int maxwidth = 0;
		int maxheight = 0;
		for (int index = 0; index < numImages; index++) {
			maxwidth = (widths[index] > maxwidth) ? widths[index] : maxwidth;
			maxheight = (heights[index] > maxheight) ? heights[index] : maxheight;
		}
		// Every cell gets the size of the largest image, so the grid needs maxwidth*numX by
		// maxheight*numY pixels.
		int dimw = maxwidth * numX;
		int dimh = maxheight * numY;	
		// The applet width and height parameters must be present and numeric, or parseInt throws.
		double dispw = Integer.parseInt(getParameter("width"));
		double disph = Integer.parseInt(getParameter("height"));
		
		
		/* In diesem Viewer wird definitiv kein ScrollBar verwendet,
		 * wenn das Objekt voll im Sichtfeld ist ...
		 */
		if (1.0 * dimw <= dispw && dimh <= disph) {
			useScrollBars = false;
		}

		boolean fit = false;
		/**
		 * Skalierungsparameter auf 1.0 festlegen
		 */
		double dx = 1.0;
		double dy = 1.0;

		if (fullDisplay) {
			fit = true;
		} else if (!useScrollBars && (1.0 * dispw < dimw || disph < dimh)) {
			// without scrollbars, fit only if the object exceeds the display
			fit = true;
		}
		// Scaling is applied width first, then height. For example, an 800x600 grid on a 400x400
		// display gives dx=0.5 and 400x300, which fits, so dy stays 1.0.
		if (fit) {
			if (dimw > 1.0 * dispw
				|| (fullDisplay && (1.0 * dispw / dimw < disph / dimh))) {
				dx = 1.0 * dispw / dimw;
				dimh = (int) (dimh * dx);
				dimw = (int) (1.0 * dispw);
			}
			if (dimh > disph
				|| (fullDisplay && (1.0 * dispw / dimw > disph / dimh))) {
				dy = disph / dimh;
				dimw = (int) (dimw * dy);
				dimh = (int) (disph);
			}
		}

		cp.setLayout(new GridLayout(numY,numX));
		cp.removeAll();
		for (int index = 0; index < numImages; index++) {
			int restx =  0, resty =  0;
			if (!useScrollBars) {
				// The compound assignment casts the scaled value back to int, truncating it.
				widths[index] *= dx * dy; // nur wegen Abstand
				heights[index] *= dx * dy;
				// Integer arithmetic is used throughout. restx or resty is the margin left in a cell
				// when the image keeps its aspect ratio and fills the cell's other dimension.
				if (widths[index] * (dimh / numY) >= (dimw / numX) * heights[index])
					resty = (dimh / numY) - (((dimw / numX) * heights[index]) / widths[index]);
				else
					restx = (dimw / numX) - (((dimh / numY) * widths[index]) / heights[index]);
			}	
			viewer = new ImagePanel(this, images[index], restx, resty);
			viewer.setPreferredSize(new Dimension(widths[index], heights[index]));
			if (!useScrollBars) {
				cp.add(viewer);
			} else {
				JScrollPane jsp = new JScrollPane(viewer);
				cp.add(jsp);
			} // else if (useScrollBars)
		}
		// The applet is set to the width and height parameters, not to the computed grid size.
		setSize(new Dimension((int) dispw, (int) disph));
		// The new panels are laid out and drawn now, also when they replace shown ones.
		cp.validate();
		cp.repaint();
	}

	/** Innere Klasse ImagePanel */
	static class ImagePanel extends JComponent {
		 /**
		  * restx and resty are subtracted from the drawn size and leave an unpainted strip at the
		  * right or bottom edge.
		  */
		 int restx,resty;
		BufferedImage image;
		private final xViewerApp owner;

		public ImagePanel(xViewerApp owner, BufferedImage image) {
			this.owner = owner;
			restx=0; resty=0;
			this.image = image;
		} // Konstruktor

		public ImagePanel(xViewerApp owner, BufferedImage image, int restx, int resty) {
			this.owner = owner;
			this.restx=0; this.resty=0;
			this.restx=restx; this.resty=resty;
			this.image = image;
		} // Konstruktor

		public void paintComponent(Graphics g) {
			Rectangle extentRect = this.getBounds();
			if (image != null) {
				g.drawImage(
					image,
					0,
					0,
					extentRect.width-restx,
					extentRect.height-resty,
					this);
			}
		}
	}
}
