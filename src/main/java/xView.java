import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.WritableRaster;
import java.io.IOException;
import java.util.Hashtable;

import javax.media.jai.JAI;
import javax.media.jai.RenderedOp;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Standalone viewer that opens one image in its own window. The window is sized to the image
 * unless one of the height flags is set.
 */
public class xView extends JPanel {
	private static boolean SCROLLBARS = true;
	private static boolean LANGDUENN = false;
	private static boolean KURZDICK = false;
	
	private ImagePanel viewer;
	
	/**  Create ImageLoader Object, load and display an image
	 * @throws IOException 
	 */
	
	public static void main(String[] args) throws IOException {
			// Without a file name there is nothing to load, so the program ends here with exit
			// status 0.
			if (args.length < 1){
				System.out.println("Enter a valid image file name");
				System.exit(0);
			}

		xView instance = new xView();
		instance.loadAndDisplay(args[0]);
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
		// Every property the loader reports is copied, so the BufferedImage carries the same named
		// properties as the source image.
		Hashtable imageAttributes = new Hashtable();
		for (int i = 0; i < propertyNames.length; i++){
			imageAttributes.put(propertyNames[i], rop.getProperty(propertyNames[i]));
		}
		// Get the attributes which can be accessed directly.
		ColorModel colorModel = rop.getColorModel();
		// The copied raster is paired with the loader's own color model. Both come from the same
		// source, so they match.
		WritableRaster raster = rop.copyData();
		// Make the attributes available in a BufferdImageObject
		BufferedImage bufferedImage = new BufferedImage(colorModel, raster, false, imageAttributes);
		return bufferedImage;
	}

	
	
	/** display image with the dims of the image, add scrollbars if necessary */
	public void displayImage(BufferedImage image) {
		int width = image.getWidth();
		int height = image.getHeight();
		// LANGDUENN takes precedence over KURZDICK. A 400x300 image is shown as 400x1200, or with
		// KURZDICK as 400x75; the division truncates.
		if (LANGDUENN) {
			height *= 4;
		} else if (KURZDICK) {
			height /= 4;
		}
		displayImage(image, width, height);
	}
	
	public void displayImage(BufferedImage image, int width, int height) {
		// create for displaying Window

		JFrame frame = new JFrame();
		// Closing this window ends the whole JVM, not just the frame.
		frame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent evt) {
				System.exit(0);
			}
		});
		
		frame.setTitle("Image Viewer");

		viewer = new ImagePanel(this, image);
		viewer.setPreferredSize(new Dimension(width, height));
		
		Container container = frame.getContentPane();
		// show together ...
		frame.getContentPane().setLayout(new GridLayout(1, 1));
		if (SCROLLBARS) {
			container.add(new JScrollPane(viewer));
		} else {
			container.add(viewer);
		}
		

		frame.pack();
		// Calling setSize after pack replaces the packed size. The frame's outer size, including
		// its borders, becomes the requested dimensions.
		frame.setSize(new Dimension(width, height));
		frame.show();
		viewer.repaint();
	}

	/** Innere Klasse ImagePanel */

	static class ImagePanel extends JComponent {
		BufferedImage image;
		private final xView owner;

		public ImagePanel(xView owner, BufferedImage image) {
			this.owner = owner;
			this.image = image;
		} // Konstruktor

		/**
		 * The image is stretched to the component's full bounds, so a size with a different aspect
		 * ratio distorts it.
		 */
		public void paintComponent(Graphics g) {
			Rectangle extentRect = this.getBounds();
			if (image != null) {
				g.drawImage(image, 0, 0, extentRect.width, extentRect.height, this);
			}
		}
	}
}
