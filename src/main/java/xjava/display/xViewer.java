/*
 * Loads image files through JAI and shows them tiled in one Swing frame, each in its own painting
 * panel, either inside scroll panes or scaled and letterboxed to fit the screen. main reads
 * options and file names, or opens a file chooser whose callback opens a viewer for each chosen
 * file. loadAndDisplay calls loadImage for each file name and passes the results to displayImages,
 * which drops failed loads and calls displayImage to build the grid and size the frame. loadImage
 * converts .jp2 input to a PPM file first and turns TIFF L*a*b* pixels into sRGB. Options must be
 * set before loadAndDisplay, and the overlay setters used only after it, since they write into the
 * panel it created last.
 */
package xjava.display;

import com.sun.media.jai.codec.FileSeekableStream;
import com.sun.media.jai.codec.ImageCodec;
import com.sun.media.jai.codec.TIFFDirectory;
import com.sun.media.jai.codec.TIFFField;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.IOException;
import java.util.Hashtable;

import javax.media.jai.JAI;
import javax.media.jai.RenderedOp;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import xjava.colorimetry.xColorimetry;
import xjava.imagegrabber.xImageConverter;
import xjava.jcomponents.xAct;
import xjava.jcomponents.xyJFileChooser;

public class xViewer extends JFrame {

	/**
	 * Public strokes that callers can pass to setPolys and setRects. DASHEDSTROKE draws 1-pixel
	 * lines with equal 10-unit dashes and gaps, since a one-entry dash array serves for both.
	 */
	public final static BasicStroke BASICSTROKE = new BasicStroke(2, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
	public final static BasicStroke WIDESTROKE  = new BasicStroke(8, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
	public final static float DASH[]            = {10};
	public final static BasicStroke DASHEDSTROKE  = new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10, DASH, 0);

	/**
	 * Holds the panel that displayImage created last. The overlay setters write into it, so they
	 * reach only the last image, and they fail while viewer is still null.
	 */
	public xImagePanel viewer;
	public Container cp;
	private final static boolean PRINTINFO = false;
	private final static int DISPFKT = 1;
	private static int OFFX = 8;
	private static int OFFY = 27;
	/**
	 * addScrollBars decides whether each panel is wrapped in a scroll pane. useScrollBars decides
	 * whether images keep their size or are scaled and letterboxed, and displayImage clears it
	 * when the whole grid fits the screen.
	 */
	private boolean addScrollBars = true;
	private boolean useScrollBars = true;
	private boolean fullDisplay = false;
	private static xyJFileChooser frame1;
	/**
	 * Fixed column count (fixnumX) and row count (fixnumY) for the grid. Zero lets displayImage
	 * derive the count.
	 */
	private int fixnumX = 0;
	private int fixnumY = 0;
	public Component cpnt;

	private final MouseAdapter handOn = new MouseAdapter() {
		public void mouseClicked(MouseEvent e) { handOn(e); }
		public void mousePressed(MouseEvent e) { handOn(e); }
		public void mouseReleased(MouseEvent e) { handOn(e); }
		public void mouseDragged(MouseEvent e) { handOn(e); }
	};

	/**
	 * Only clicks, presses, releases and drags reach here, because the adapter overrides just
	 * those four. Drags go through motion processing and the rest through plain mouse processing.
	 */
	private void handOn(MouseEvent e) {
		MouseEvent f = SwingUtilities.convertMouseEvent((Component) e.getSource(), e, this);
		if (e.getID() == MouseEvent.MOUSE_DRAGGED) processMouseMotionEvent(f);
		else processMouseEvent(f);
	}

	/**
	 * Options and file names share args. Flags set the viewer, and loadAndDisplay later skips
	 * every argument that starts with a dash. A lone -u prints usage and exits, and no arguments
	 * opens a file chooser instead.
	 */
	public static void main(String[] args) {

		BufferedImage[] bufImgs = new BufferedImage[args.length];
		if ((args.length == 1) && args[0].equals("-u")) {
			System.out.println("Usage: java xViewer [-options] image [image...]");
			System.out.println();
			System.out.println("where options include:");
			System.out.println("    -f            scale images to full display");
			System.out.println("    -n            dont use scrollbars");
			System.out.println("    -x<count>     use 'count' images in x");
			System.out.println("    -y<count>     use 'count' images in y");
			System.exit(0);
		}
		if (args.length < 1) {
			try {
				xActio actio = new xActio();
				frame1 = new xyJFileChooser(actio);
				frame1.initComponents();
				frame1.setLocation(0, 0);
				frame1.setSize(600, 600);
				frame1.setTitle("Image File Chooser");
				frame1.addFileFilterExtension(null, null);
				frame1.setVisible(true);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return;
		} else {
			xViewer xviewer = new xViewer();
			for (int i = 0; i < args.length; i++) {
				if (args[i].equals("-f")) xviewer.setFullDisp(true);
				if (args[i].equals("-n")) xviewer.setAddScrollBar(false);
				// The count follows the letter with no space, e.g. -x3 gives 3 columns. A
				// non-number throws NumberFormatException out of main.
				if (args[i].startsWith("-x")) xviewer.setNumX(Integer.parseInt(args[i].substring(2)));
				if (args[i].startsWith("-y")) xviewer.setNumY(Integer.parseInt(args[i].substring(2)));
			}
			xviewer.loadAndDisplay(args);
		}
	}

	static class xActio extends xAct {
		private xActio() {
		}

		/**
		 * Called with the chosen File. It opens a separate viewer titled with the absolute path,
		 * and closing that viewer ends the whole program.
		 */
		public void doAction(Object fileName) {
			String[] arg1 = new String[1];
			arg1[0] = ((File) fileName).getAbsolutePath();
			xViewer xviewer = new xViewer (false);
			xviewer.loadAndDisplay(arg1);
			xviewer.setTitle(arg1[0]);
			xviewer.addWindowListener( new WindowAdapter() {
				public void windowClosing (WindowEvent e) {
					System.exit(0);
				}   
			});
		}
	}

	public xViewer() {
		setTitle("Image Viewer");
		cp = getContentPane();
	} 

	/**
	 * The flag is not used, so this builds the same frame as the no-argument constructor.
	 */
	public xViewer(boolean b) {
		setTitle("Image Viewer");
		cp = getContentPane();
	} 

	public Container getContainer() {
		return this.cp;
	} 

	public boolean getAddScrollBar() {
		return this.addScrollBars;
	}
	public boolean getScrollBar() {
		return this.useScrollBars;
	}

	public void setNumX(int x) {
		this.fixnumX = x;
	}
	public void setNumY(int y) {
		this.fixnumY = y;
	}

	public void setFullDisp(boolean b) {
		this.fullDisplay = b;
	}
	/**
	 * Turning scroll panes off also turns off useScrollBars, so images are scaled to fit. Turning
	 * them back on leaves useScrollBars as it was.
	 */
	public void setAddScrollBar(boolean b) {
		this.addScrollBars = b;
		if (b == false) this.useScrollBars = false;
	}
	public void setScrollBar(boolean b) {
		this.useScrollBars = b;
	}

	/**
	 * Each argument not starting with a dash is loaded. Options and failed loads leave null slots,
	 * which displayImages drops. The wait cursor stays set through loading and layout.
	 */
	public void loadAndDisplay(String[] argu) {
		Cursor curCurs = this.cp.getCursor();
		Cursor waitCursor = new Cursor(Cursor.WAIT_CURSOR);
		this.cp.setCursor(waitCursor);
		BufferedImage[] bufImgs = new BufferedImage[argu.length];
		for (int i=0; i<bufImgs.length; i++) {
			if (!argu[i].trim().startsWith("-")) bufImgs[i] = loadImage (argu[i]);
		}
		displayImages(bufImgs);
		this.cp.setCursor(curCurs);
	}

	/**
	 * Returns null when conversion, loading or opening the file fails. JAI decodes the file, and
	 * the copied raster is recoloured in place for TIFF L*a*b* data before being wrapped with
	 * JAI's colour model and properties.
	 */
	public static BufferedImage loadImage(String fileName) {
		String outFileName = fileName;
		// Separators are made forward slashes, which every system reads, before the base name is
		// taken. The PPM file is written to the working directory under the base name, and JAI
		// then reads it from there.
		if (fileName.endsWith(".jp2")) { // convert JPEG 2000 input to a PPM file in the working directory
			String inFileName = fileName.replace('\\','/');
			String baseName = inFileName.substring(inFileName.lastIndexOf("/")+1);
			// E.g. "/data/scan.jp2" gives "scan.ppm". The cut is made at the first ".jp2" in the
			// base name.
			outFileName = baseName.substring(0,baseName.indexOf(".jp2"))+".ppm";
			String[] argus = new String[4];
			argus[0] = "-i";
			argus[1] = inFileName;
			argus[2] = "-o";
			argus[3] = outFileName;
			try {
				new xImageConverter(argus);
			} catch (IOException e) {
				System.out.println("cant convert "+inFileName+" to "+outFileName);
				return null;
			}
		}
		RenderedOp rOp = null;
		try {
			rOp = JAI.create("fileload", outFileName);
		} catch (IllegalArgumentException e) {
			return null;
		}
		String[] propertyNames = rOp.getPropertyNames();
		Hashtable properties = new Hashtable();
		for (int i = 0; i < propertyNames.length; i++)
			properties.put(propertyNames[i], rOp.getProperty(propertyNames[i]));
		ColorModel colorModel = rOp.getColorModel();
		WritableRaster raster = rOp.copyData();
		BufferedImage bufimg = null;

		FileSeekableStream s = null;
		try {
			s = new FileSeekableStream (outFileName);
		} catch (IOException e) {
			return null;
		}
		// Only the first decoder name JAI reports is checked. For TIFF, the directory is read
		// through the tiff_directory property, and tag 262 is PhotometricInterpretation.
		String names[] = ImageCodec.getDecoderNames(s);
		if (names[0].equals("tiff")) {
			TIFFDirectory dir = (TIFFDirectory) rOp.getProperty("tiff_directory");
			TIFFField photofield = dir.getField(262);
			int photometric = photofield.getAsInt(0);   // 8 and 9 are L*a*b* encodings

			// transform L*a*b* pixels to sRGB:
			// L*       [0, 100]
			// a*      [-128, 127]
			// b*      [-128, 127]
			if (photometric == 8 || photometric == 9) {
				int dataType = rOp.getSampleModel().getDataType();
				int numBands = rOp.getSampleModel().getNumBands();
				int bitDepth = 0;
				int colorSpace = rOp.getColorModel().getColorSpace ().getType();
				int[] sampsize = rOp.getSampleModel().getSampleSize();
				// bitDepth is the mean number of bits per sample, e.g. three 16-bit bands give 16.
				// It picks the 16-bit or the 8-bit scaling below.
				for (int s1=0;s1<sampsize.length;s1++) bitDepth += sampsize[s1];
				bitDepth = bitDepth/sampsize.length;

				// Samples are interleaved, so the bands of pixel p start at numBands*p. Bands 0 to
				// 2 are taken as L*, a* and b*.
				int[] pixels = raster.getPixels(0,0,rOp.getWidth(),rOp.getHeight(),(int[])null);
				xColorimetry cie = xColorimetry.XYZillumCIE("D50");
				for (int p=0; p<rOp.getWidth()*rOp.getHeight(); p++) {
					if (bitDepth > 8) {
						if (photometric == 9) {
							// Photometric 9 stores a* and b* with an offset, e.g. 16-bit 40000
							// gives (40000-32768)/256 = 28. L* maps to 0..99 by integer division,
							// e.g. 65535 gives 99.
							pixels[numBands*p+0] = 100*pixels[numBands*p+0]/65536;
							pixels[numBands*p+1] = (pixels[numBands*p+1]-32768)/256;
							pixels[numBands*p+2] = (pixels[numBands*p+2]-32768)/256;
						} else {
							pixels[numBands*p+0] = 100*pixels[numBands*p+0]/65536;
							// Photometric 8 stores a* and b* as two's complement, so values from
							// half range up become negative, e.g. 16-bit 40000 gives
							// (40000-65536)/256 = -99.
							if (pixels[numBands*p+1] >= 32768) pixels[numBands*p+1] = pixels[numBands*p+1]-65536;
							pixels[numBands*p+1] = pixels[numBands*p+1]/256;
							if (pixels[numBands*p+2] >= 32768) pixels[numBands*p+2] = pixels[numBands*p+2]-65536;
							pixels[numBands*p+2] = pixels[numBands*p+2]/256;
						}
					} else {
						if (photometric == 9) {
							pixels[numBands*p+0] = 100*pixels[numBands*p+0]/256;
							// With 8 bits, e.g. 200 gives 72 here, while the photometric 8 branch
							// turns 200 into -56.
							pixels[numBands*p+1] = pixels[numBands*p+1] - 128;
							pixels[numBands*p+2] = pixels[numBands*p+2] - 128;
						} else {
							pixels[numBands*p+0] = 100*pixels[numBands*p+0]/256;
							if (pixels[numBands*p+1] >= 128) pixels[numBands*p+1] = pixels[numBands*p+1]-256;
							if (pixels[numBands*p+2] >= 128) pixels[numBands*p+2] = pixels[numBands*p+2]-256;
						}
					}

					// Each pixel goes from Lab to XYZ under the D50 white, then from XYZ to sRGB,
					// through xColorimetry.
					xColorimetry sRGB = new xColorimetry(pixels[numBands*p+0],pixels[numBands*p+1],pixels[numBands*p+2],"Lab");
					sRGB = sRGB.Lab2XYZ(cie);
					sRGB = sRGB.XYZ2sRGB();
					if (bitDepth > 8) {
						// The sRGB component is truncated to int before the multiply by 256, so
						// 16-bit samples only take multiples of 256.
						pixels[numBands*p+0] = 256*(int) sRGB.get(0);
						pixels[numBands*p+1] = 256*(int) sRGB.get(1);
						pixels[numBands*p+2] = 256*(int) sRGB.get(2);
					} else {
						pixels[numBands*p+0] = (int) sRGB.get(0);
						pixels[numBands*p+1] = (int) sRGB.get(1);
						pixels[numBands*p+2] = (int) sRGB.get(2);
					}
				}
				// Writes back only into the copied raster; rOp keeps its own data.
				raster.setPixels(0,0,rOp.getWidth(),rOp.getHeight(),pixels);
			}
		}

		bufimg = new BufferedImage(colorModel, raster, false, properties);

		// The stream was opened only to ask for decoder names. It and the JAI op are released
		// before the image is returned.
		try { s.close(); } catch (Exception ex) {}
		rOp.dispose();
		rOp = null;
		System.gc();

		return bufimg;
	}

	/**
	 * Moves loaded images to the front in their order and records their sizes, e.g. [A, null, B]
	 * becomes [A, B, null]. displayImage trims the trailing nulls.
	 */
	public void displayImages(BufferedImage[] bufImgs) {
		// Skip files which could not be loaded
		int[] xdim2 = new int[bufImgs.length];
		int[] ydim2 = new int[bufImgs.length];
		BufferedImage[] bufImgs2 = new BufferedImage[bufImgs.length];
		int i2 = 0;
		for (int i = 0; i < bufImgs.length; i++) {
			if (bufImgs[i] != null) {
				bufImgs2[i2] = bufImgs[i];
				xdim2[i2] = bufImgs[i].getWidth();
				ydim2[i2] = bufImgs[i].getHeight();            
				i2++;
			}
		}

		displayImage(bufImgs2, xdim2, ydim2);
	}

	/**
	 * Lays the images out row by row in a GridLayout of N1 rows and N2 columns, sizes every cell
	 * to the largest image, and fits the frame to the grid or the screen. Returns with no change
	 * when no image is present.
	 */
	public void displayImage(final BufferedImage[] bufImgs, int[] xdim, int[] ydim) {
		int numImages = bufImgs.length;
		while (numImages > 0 && bufImgs[numImages-1]==null) numImages--;
		if (numImages == 0) return;
		int N1;
		int N2;
		if (this.fixnumX > 0 && this.fixnumY > 0) {
			N2 = this.fixnumX;
			N1 = this.fixnumY;
		} else if (this.fixnumX > 0) {
			N2 = this.fixnumX;
			N1= 0;
			while ((N1*N2)<numImages) N1++;
		} else if (this.fixnumY > 0) {
			N1 = this.fixnumY;
			N2= 0;
			while ((N1*N2)<numImages) N2++;
		} else {
			// With no fixed counts the grid is near square: 5 images give N1 = round(sqrt 5) = 2
			// rows and N2 = 3 columns. With one count fixed, the other grows until the grid holds
			// every image, e.g. -x2 with 5 images gives 3 rows. When both are fixed they are used
			// as given.
			N1 = (int) Math.round(Math.sqrt(numImages));
			N2 = 0;
			while ((N1*N2)<numImages) N2++;
		}

		getContentPane().setLayout(new GridLayout(N1, N2));
		int maxx = 0;
		int maxy = 0;

		for (int b=0;b<numImages;b++) {
			maxx=(xdim[b]>maxx)?xdim[b]:maxx;
			maxy=(ydim[b]>maxy)?ydim[b]:maxy;
		}
		// Every cell is as large as the largest image, e.g. 2 by 2 cells of 800x600 give a
		// 1600x1200 grid.
		int panelwidth = maxx*N2;
		int panelheight = maxy*N1;
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		// When the whole grid already fits on the screen, scrollbars are turned off. That turns on
		// the letterbox arithmetic below.
		if (panelwidth <= 1.0*screenSize.getWidth() &&
				panelheight <= screenSize.getHeight()) this.useScrollBars = false;

		// Scaling happens for full display, or when scrollbars were turned off by -n or
		// setScrollBar and the grid is larger than the screen.
		boolean rescale = this.fullDisplay ||
		(!this.useScrollBars &&
				((1.0 * screenSize.getWidth() < panelwidth) ||
						(screenSize.getHeight() < panelheight)));
		double sfx = 1.0;
		double sfy = 1.0;
		int newpanelwidth = panelwidth;
		int newpanelheight = panelheight;
		// The first block fits the width and the second fits the height. In full display, the
		// ratio tests pick the tighter side. E.g. a 1600x1200 grid on a 1920x1080 screen without
		// scrollbars gets sfy = 0.9 and a 1440x1080 panel.
		if (rescale) {
			if (panelwidth > 1.0*screenSize.getWidth() ||
					(this.fullDisplay &&
							(1.0*screenSize.getWidth()/panelwidth)<(screenSize.getHeight()/panelheight))) {
				sfx = 1.0*screenSize.getWidth()/panelwidth;
				newpanelheight = (int) (panelheight*sfx);
				newpanelwidth = (int) (1.0*screenSize.getWidth());
			}
			if (panelheight > screenSize.getHeight() ||
					(this.fullDisplay &&
							(1.0*screenSize.getWidth()/panelwidth)>(screenSize.getHeight()/panelheight))) {
				sfy = screenSize.getHeight()/panelheight;
				newpanelwidth = (int) (panelwidth*sfy);
				newpanelheight = (int) (screenSize.getHeight());
			}
		}
		this.cp.removeAll();
		for (int a=0; a<numImages; a++) {
			int xsh = 0;
			int ysh = 0;
			if (!this.useScrollBars) {
				// Image sizes and letterbox remainders are only worked out without scrollbars.
				// With scrollbars, each panel keeps the image's own size.
				xdim[a] = (int) (xdim[a]*(sfx*sfy));
				ydim[a] = (int) (ydim[a]*(sfx*sfy));
				// Both sides of this test are compared as fractional ratios. Both dimensions must
				// be at least one pixel or the arithmetic below divides by zero.
				if (((double) xdim[a]/ydim[a]) >= ((double) (newpanelwidth/N2)/(newpanelheight/N1))) {
					// The image is relatively wider than the cell, so the unused height is kept,
					// e.g. a 720x540 cell and a 720x400 image give ysh = 540 - 400*720/720 = 140.
					// The else branch keeps unused width the same way.
					ysh = (newpanelheight/N1)-(ydim[a]*(newpanelwidth/N2)/xdim[a]);
				} else {
					xsh = (newpanelwidth/N2)-(xdim[a]*(newpanelheight/N1)/ydim[a]);
				}
			}
			// viewer is reassigned for each image and ends as the last panel.
			this.viewer = new xImagePanel(this, bufImgs[a],xsh,ysh);
			this.viewer.setPreferredSize(new Dimension(xdim[a],ydim[a]));
			if (!this.addScrollBars) {
				this.cp.add(this.viewer);
				this.cpnt = this;
			}	else {
				this.cpnt = new JScrollPane(this.viewer);
				// A scroll pane takes the mouse events over its area (it listens for the wheel), so
				// they are handed on to the listeners of this frame, in frame coordinates.
				this.cpnt.addMouseListener(this.handOn);
				this.cpnt.addMouseMotionListener(this.handOn);
				this.cp.add(this.cpnt);
			}
		}
		// The cast holds because, with addScrollBars on, the loop set cpnt to a scroll pane and
		// numImages is at least one. When the grid fits the screen, the scrollbars of that last
		// scroll pane are hidden.
		if (this.addScrollBars) {
			if (panelwidth <= 1.0*screenSize.getWidth() &&
					panelheight <= screenSize.getHeight()) {
				JScrollPane jsp = (JScrollPane) this.cpnt;
				jsp.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
				jsp.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);
			}
		}
		pack();

		// The frame takes the panel size widened by OFFX and OFFY when that fits the screen.
		// Otherwise it takes the largest size within the screen that keeps the grid's aspect, e.g.
		// a 1600x1200 grid on a 1920x1080 screen gives 1440x1080.
		if (((newpanelwidth+OFFX) < screenSize.getWidth()) && ((newpanelheight+OFFY) < screenSize.getHeight())) {
			setSize(new Dimension(newpanelwidth+OFFX, newpanelheight+OFFY));
		} else {
			double scx = screenSize.getWidth();
			double scy = screenSize.getHeight();
			double ratio1 = scx/scy;
			double ratio2 = (double) panelwidth/panelheight;
			if (ratio1 > ratio2) {
				scx = scy*ratio2;
			} else if (ratio1 < ratio2) {
				scy = scx/ratio2;
			}
			setSize(new Dimension((int) scx, (int) scy));

		}
		show();
		this.viewer.repaint();
	}

	/**
	 * polys[a][0] holds the x coordinates and polys[a][1] the y coordinates of polygon a. None of
	 * the overlay setters repaint, so the shapes appear on the next paint.
	 */
	public void setPolys(int[][][] x, Color[] y) {
		this.viewer.polys = x;
		this.viewer.polycols = y;
	}

	public void setPolys(int[][][] x, Color[] y, BasicStroke[] z) {
		this.viewer.polys = x;
		this.viewer.polycols = y;
		this.viewer.polystrokes = z;
	}

	public void setPolys(int[][][] x, Color[] y, BasicStroke[] z, Color[] yy) {
		this.viewer.polys = x;
		this.viewer.polycols = y;
		this.viewer.polystrokes = z;
		this.viewer.polybackcols = yy;
	}

	/**
	 * Each rectangle is {x1, y1, x2, y2}, drawn with width x2-x1 and height y2-y1.
	 */
	public void setRects(int[][] x, Color[] y) {
		this.viewer.rects = x;
		this.viewer.rectcols = y;
	}

	public void setRects(int[][] x, Color[] y, BasicStroke[] z) {
		this.viewer.rects = x;
		this.viewer.rectcols = y;
		this.viewer.rectstrokes = z;
	}

	/**
	 * Each point is {x, y}, drawn as a cross reaching z[c] pixels each way. When z is given, it
	 * needs an entry for every point.
	 */
	public void setPoints(int[][] x, Color[] y, int[] z) {
		this.viewer.pnts = x;
		this.viewer.pntcols = y;
		this.viewer.pntsizs = z;
	}

	/**
	 * Draws its image scaled to the component less the letterbox remainder, then draws polygons,
	 * rectangles and crosses on top in component pixels. The overlays are not scaled with the
	 * image.
	 */
	static class xImagePanel extends JComponent {  
		/**
		 * restx and resty are the unused width and height passed in by displayImage, and they are
		 * subtracted when the image is drawn.
		 */
		int restx, resty;
		BufferedImage image;
		int[][][] polys;
		Color[] polycols;
		BasicStroke[] polystrokes;
		Color[] polybackcols;
		int[][] rects;
		Color[] rectcols;
		BasicStroke[] rectstrokes;
		int[][] pnts;
		Color[] pntcols;
		int[] pntsizs;
		private final xViewer owner;

		public xImagePanel(xViewer xviewer, BufferedImage image) {
			this.owner = xviewer;
			this.restx = 0;
			this.resty = 0;
			this.polys = null;
			this.polycols = null;
			this.polystrokes = null;
			this.polybackcols = null;
			this.rects = null;
			this.rectcols = null;
			this.rectstrokes = null;
			this.pnts = null;
			this.pntcols = null;
			this.pntsizs = null;
			this.image = image;
		}      

		public xImagePanel(xViewer xviewer, BufferedImage image, int x, int y) {
			this.owner = xviewer;
			this.restx = 0;
			this.resty = 0;
			this.polys = null;
			this.polycols = null;
			this.polystrokes = null;
			this.polybackcols = null;
			this.rects = null;
			this.rectcols = null;
			this.rectstrokes = null;
			this.pnts = null;
			this.pntcols = null;
			this.pntsizs = null;
			this.restx = x;
			this.resty = y;
			this.image = image;
		}

		public void paintComponent(Graphics g) {
			Graphics2D g2 = (Graphics2D) g;
			Rectangle r = this.getBounds();
			int width;
			int height;
			// The image fills this component's own bounds, less the letterbox remainder.
			width = r.width-this.restx;
			height = r.height-this.resty;
			if (image!=null) g2.drawImage(image, 0,0, width, height, this);
			// Stroke and colour carry over from one shape to the next, so a shape without its own
			// entry uses whatever was set last. A polygon without its own colour falls back to
			// polycols[0] when that is set.
			if (this.polys != null) {
				for (int a=0; a<polys.length; a++) {
					if (this.polystrokes!=null && this.polystrokes.length>a && this.polystrokes[a]!=null)
						g2.setStroke(this.polystrokes[a]);
					if (this.polycols!=null) {
						if (this.polycols.length>a && this.polycols[a]!=null) g2.setColor(this.polycols[a]);
						else if (this.polycols.length>0 && this.polycols[0]!=null) g2.setColor(this.polycols[0]);
					}
					g2.drawPolygon(this.polys[a][0], this.polys[a][1], this.polys[a][0].length);
					// When fill colours are set, each polygon is filled after its outline is
					// drawn.
					if (this.polybackcols!=null) {
						int xl = this.polybackcols.length;
						if (xl>a && this.polybackcols[a]!=null) g2.setColor(this.polybackcols[a]);
						else if (xl>0 && this.polybackcols[xl-1]!=null) g2.setColor(this.polybackcols[0]);
						g2.fillPolygon(this.polys[a][0], this.polys[a][1], this.polys[a][0].length);
					}
				}
			}
			if (this.rects != null) {
				for (int b=0; b<rects.length; b++) {
					if (this.rectstrokes!=null && this.rectstrokes.length>b && this.rectstrokes[b]!=null)
						g2.setStroke(this.rectstrokes[b]);
					if (this.rectcols!=null) {
						if (this.rectcols.length>b && this.rectcols[b]!=null) g2.setColor(this.rectcols[b]);
					}
					g2.drawRect(this.rects[b][0], this.rects[b][1], this.rects[b][2]-this.rects[b][0], this.rects[b][3]-this.rects[b][1]);
				}
			}
			if (this.pnts != null) {
				for (int c=0; c<pnts.length; c++) {
					if (this.pntcols!=null) {
						if (this.pntcols.length>c && this.pntcols[c]!=null) g2.setColor(this.pntcols[c]);
					}
					// A cross reaches 10 pixels each way unless pntsizs is set.
					int siz = 10;
					if (this.pntsizs!=null) siz = this.pntsizs[c];
					g2.drawLine(this.pnts[c][0]-siz, this.pnts[c][1], this.pnts[c][0]+siz, this.pnts[c][1]);
					g2.drawLine(this.pnts[c][0], this.pnts[c][1]-siz, this.pnts[c][0], this.pnts[c][1]+siz);
				}
			}
		}
	}
}
