import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.WritableRaster;
import java.util.Hashtable;

import javax.media.jai.JAI;
import javax.media.jai.RenderedOp;
import javax.swing.JApplet;
import javax.swing.JComponent;
import javax.swing.JScrollPane;

/**
 * Applet form of the single-image viewer. The file name comes from the imafil0 parameter.
 */
public class xViewApp extends JApplet {
	private static boolean SCROLLBARS = true;
	private static boolean LANGDUENN = false;
	private static boolean KURZDICK = false;

	private ImagePanel viewer;

	/**  Create ImageLoader Object, load and display an image*/

	public void init() {
		// getParameter returns null when imafil0 is absent, and that value is passed straight to
		// the loader.
		loadAndDisplay(getParameter("imafil0"));
	}

	public void loadAndDisplay(String imagename) {
		// load the image and display it
		BufferedImage image = loadImage(imagename);
		displayImage(image);
	}

	
	/** load an image from file and return it*/
	public static BufferedImage loadImage(String imagename) {
		
		// Construct the file name attribute
		RenderedOp rop = JAI.create("fileload", imagename);
		
		// Get all the attributes of the image.
		String propertyNames[] = rop.getPropertyNames();
		// Every loader property is copied into the resulting BufferedImage.
		Hashtable imageAttributes = new Hashtable();
		for (int i = 0; i < propertyNames.length; i++){
			imageAttributes.put(propertyNames[i], rop.getProperty(propertyNames[i]));
		}
		// Get the attributes which can be accessed directly.
		ColorModel colorModel = rop.getColorModel();
		WritableRaster raster = rop.copyData();
		// Make the attributes available in a BufferdImageObject
		BufferedImage bufferedImage = new BufferedImage(colorModel, raster, false, imageAttributes);
		return bufferedImage;
	}

	
	
	/** display image with the dims of the image */
	public void displayImage(BufferedImage image) {
		int width = image.getWidth();
		int height = image.getHeight();
		// Same height flags as the standalone viewer: LANGDUENN multiplies by 4, otherwise
		// KURZDICK divides by 4 with truncation.
		if (LANGDUENN) {
			height *= 4;
		} else if (KURZDICK) {
			height /= 4;
		}
		displayImage(image, width, height);
	}
	
	public void displayImage(BufferedImage image, int width, int height) {
		// create for displaying Window

		Container container = getContentPane();
		
		// show together ...
		container.setLayout(new GridLayout(1, 1));
		viewer = new ImagePanel(this, image);
		viewer.setPreferredSize(new Dimension(width, height));
		if (SCROLLBARS) {
			container.add(new JScrollPane(viewer));
		} else {
			container.add(viewer);
		}
		// This sizes the content pane, not the applet itself.
		container.setSize(new Dimension(width, height));
	}

	/** Innere Klasse ImagePanel */

	static class ImagePanel extends JComponent {
		BufferedImage image;
		private final xViewApp owner;

		public ImagePanel(xViewApp owner, BufferedImage image) {
			this.owner = owner;
			this.image = image;
		} // Konstruktor

		/**
		 * The image is stretched to the full bounds of the panel.
		 */
		public void paintComponent(Graphics g) {
			Rectangle extentRect = this.getBounds();
			if (image != null) {
				g.drawImage(image, 0, 0, extentRect.width, extentRect.height, this);
			}
		}
	}
}
