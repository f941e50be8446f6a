package xjava.display;

import java.awt.Color;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.MemoryImageSource;
import java.awt.image.WritableRaster;

import xjava.volimag.xVolImag;

/**
 * Frame that shows an image stretched over its client area, with static helpers that show image
 * and volume arrays (volumes are laid out slice by slice with xVolImag.make2Dfrom3Dbord).
 * <br>
 * Fields to set before xdisp: exitOnWindow (closing the window ends the program), keepRel (the
 * window keeps the aspect ratio of the image when resized), trueColor (int pixels are packed RGB,
 * otherwise grey values 0..255).
 * <br>
 * The mode of DispIma, DispImaU and DispVol scales the grey values: 0 shows them as they are
 * (clipped to 0..255), 1 scales them by the maximum (255*v/max), 2 stretches min..max to 0..255.
 */
public class xDisplay extends Frame {

	/**
	 * This is read at each close, so it may be changed while the window is open.
	 */
	public boolean exitOnWindow = false;
	public boolean keepRel = false;
	public boolean trueColor = false;

	/**
	 * This is null until the first xdisp; the aspect fit and painting are skipped while it is
	 * null.
	 */
	private Image image = null;
	private int imgWid, imgHei;
	/**
	 * Last frame position, kept by the move listener and used to place the window for the first
	 * image.
	 */
	private int posX = 10, posY = 10;

	public xDisplay() {
		this("");
	}

	public xDisplay(String title) {
		super(title);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				if (exitOnWindow) System.exit(0);
				else dispose();
			}
		});
		addComponentListener(new ComponentAdapter() {
			public void componentMoved(ComponentEvent e) {
				posX = getX();
				posY = getY();
			}
			public void componentResized(ComponentEvent e) {
				if (keepRel && image != null) {
					// Fit to the smaller ratio, so the client area takes the image's aspect ratio.
					Insets in = getInsets();
					int wid = getWidth()-in.left-in.right;
					int hei = getHeight()-in.top-in.bottom;
					if (wid > 0 && hei > 0) {
						double ratW = (double)wid/imgWid;
						double ratH = (double)hei/imgHei;
						// E.g. a 200x100 image in a 300x300 client area gives ratios 1.5 and 3, so
						// the height becomes round(1.5*100)=150.
						if (ratW < ratH) hei = (int)Math.round(ratW*imgHei);
						else wid = (int)Math.round(ratH*imgWid);
						// Only a real change calls setSize, since each call fires another resize event.
						if (wid+in.left+in.right != getWidth() || hei+in.top+in.bottom != getHeight())
							setSize(wid+in.left+in.right, hei+in.top+in.bottom);
					}
				}
				// Every resize repaints, with or without keepRel, because the image is stretched
				// to the new size.
				repaint();
			}
		});
	}

	/** Shows grey values 0..255, or packed RGB values if trueColor is set. */
	public void xdisp(int w, int h, int[] pix) {
		int[] rgb = new int[w*h];
		for (int i = 0; i < rgb.length; i++) {
			// Packed pixels are taken as they are; the TYPE_INT_RGB image ignores their top byte.
			if (trueColor) rgb[i] = pix[i];
			else {
				int g = clip(pix[i]);
				// The same grey goes into red, green and blue, e.g. 128 gives 0x808080.
				rgb[i] = (g<<16)|(g<<8)|g;
			}
		}
		showImage(w, h, rgb);
	}

	/** Shows grey values 0..255 (rounded and clipped). */
	public void xdisp(int w, int h, double[] pix) {
		int[] rgb = new int[w*h];
		for (int i = 0; i < rgb.length; i++) {
			// Values are rounded before clipping, e.g. 254.6 gives 255 and -3.2 gives 0.
			int g = clip((int)Math.round(pix[i]));
			rgb[i] = (g<<16)|(g<<8)|g;
		}
		showImage(w, h, rgb);
	}

	/** Shows the red, green and blue channels (each 0..255). */
	public void xdisp(int w, int h, int[] r, int[] g, int[] b) {
		int[] rgb = new int[w*h];
		for (int i = 0; i < rgb.length; i++)
			rgb[i] = (clip(r[i])<<16)|(clip(g[i])<<8)|clip(b[i]);
		showImage(w, h, rgb);
	}

	/**
	 * Shows the pixels as the given colour model reads them; a model with several components per
	 * pixel (ComponentColorModel) reads each packed pixel's components (r, g, b, then alpha).
	 */
	public void xdisp(int w, int h, int[] pix, ColorModel cm) {
		// A single-component model goes through MemoryImageSource with the pixels unchanged.
		if (cm instanceof ComponentColorModel && cm.getNumComponents() > 1) {
			WritableRaster r = cm.createCompatibleWritableRaster(w, h);
			int[] c = new int[cm.getNumComponents()];
			for (int i = 0; i < w*h; i++) {
				for (int k = 0; k < c.length; k++)
					c[k] = (pix[i]>>(k < 3 ? 16-8*k : 24))&0xff;
				// Pixels are row-major: pixel i lies at column i%w, row i/w.
				r.setPixel(i%w, i/w, c);
			}
			showImage(w, h, new BufferedImage(cm, r, false, null));
		}
		else showImage(w, h, Toolkit.getDefaultToolkit().createImage(
			new MemoryImageSource(w, h, cm, pix, 0, w)));
	}

	/** Sets the window size; with keepRel the window then shrinks to the image's aspect ratio. */
	public void setDim(int w, int h) {
		// Once an image is shown and keepRel is set, the resize listener then fits this size.
		setSize(w, h);
	}

	/**
	 * This is the outer frame size including insets, not the client area.
	 */
	public int getDisplayWidth() {
		return getWidth();
	}

	public int getDisplayHeight() {
		return getHeight();
	}

	public int getImageWidth() {
		return imgWid;
	}

	public int getImageHeight() {
		return imgHei;
	}

	/** Draws the image stretched over the client area. */
	public void paintMethod(Graphics g) {
		if (image == null) return;
		Insets in = getInsets();
		// The image is scaled to the current client area, so with keepRel off it may be distorted.
		g.drawImage(image, in.left, in.top,
			getWidth()-in.left-in.right, getHeight()-in.top-in.bottom, this);
	}

	public void paint(Graphics g) {
		paintMethod(g);
	}

	public void update(Graphics g) {
		// The image covers the whole client area, so the background is not cleared first.
		paint(g);
	}

	private void showImage(int w, int h, int[] rgb) {
		BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		bi.setRGB(0, 0, w, h, rgb, 0, w);
		showImage(w, h, bi);
	}

	private void showImage(int w, int h, Image ima) {
		// Only the first image sizes and places the window; later images keep the user's window
		// size.
		boolean first = (image == null);
		image = ima;
		imgWid = w;
		imgHei = h;
		if (first) {
			// The insets are known once the peer exists; the first image is shown at 1:1.
			addNotify();
			Insets in = getInsets();
			setBounds(posX, posY, w+in.left+in.right, h+in.top+in.bottom);
		}
		setVisible(true);
		repaint();
	}

	private static int clip(int v) {
		return v < 0 ? 0 : (v > 255 ? 255 : v);
	}

	// ------------------------------------------------------------------ images

	public static xDisplay DispIma(int w, int h, Object data) {
		// The default mode 2 stretches min..max over the full grey range.
		return DispIma(w, h, data, "", false, 2);
	}

	public static xDisplay DispIma(int w, int h, Object data, String title) {
		return DispIma(w, h, data, title, false, 2);
	}

	public static xDisplay DispIma(int w, int h, Object data, String title, boolean exitOnClose) {
		return DispIma(w, h, data, title, exitOnClose, 2);
	}

	/**
	 * Shows a grey image of any primitive array type.
	 * @param mode 0 = values as they are, 1 = scaled by the maximum, 2 = min..max stretched
	 * @return the window
	 */
	public static xDisplay DispIma(int w, int h, Object data, String title, boolean exitOnClose, int mode) {
		// Byte and short values are read as signed here, so a byte 0xFF shows as -1.
		return dispGrey(w, h, toGrey(data, mode, false), title, exitOnClose);
	}

	/** As DispIma, but byte and short values are read as unsigned. */
	public static xDisplay DispImaU(int w, int h, Object data, String title, boolean exitOnClose, int mode) {
		return dispGrey(w, h, toGrey(data, mode, true), title, exitOnClose);
	}

	public static xDisplay DispRgbIma(int w, int h, int[] argb, String title, boolean exitOnClose) {
		xDisplay d = new xDisplay(title);
		// The pixels are packed RGB, not grey values.
		d.trueColor = true;
		d.keepRel = true;
		d.exitOnWindow = exitOnClose;
		d.xdisp(w, h, argb);
		return d;
	}

	public static xDisplay DispRgbIma(int w, int h, int[] r, int[] g, int[] b, String title, boolean exitOnClose) {
		xDisplay d = new xDisplay(title);
		d.trueColor = true;
		d.keepRel = true;
		d.exitOnWindow = exitOnClose;
		d.xdisp(w, h, r, g, b);
		return d;
	}

	/** Shows a label image: 0 (and below) black, each label in a colour of makeScrambledColorLut. */
	public static void dispLabelImage(int w, int h, int[] labels, String title, boolean exitOnClose) {
		DispRgbIma(w, h, labelColors(labels), title, exitOnClose);
	}

	/**
	 * Shows grey values in the colours of makeColorLut, scaled by the maximum; values of 0 and
	 * below are black.
	 * @return the packed RGB image
	 */
	public static int[] dispGrayRGB(int w, int h, double[] data, String title, boolean exitOnClose) {
		// Values of 0 and below are black here, since zeroBlack is true.
		int[] rgb = grayColors(data, true);
		DispRgbIma(w, h, rgb, title, exitOnClose);
		return rgb;
	}

	private static xDisplay dispGrey(int w, int h, int[] grey, String title, boolean exitOnClose) {
		xDisplay d = new xDisplay(title);
		d.keepRel = true;
		d.exitOnWindow = exitOnClose;
		d.xdisp(w, h, grey);
		return d;
	}

	// ------------------------------------------------------------------ volumes

	public static void DispVol(int mx, int my, int mz, int maxW, int maxH, int border, Object data) {
		DispVol(mx, my, mz, maxW, maxH, border, data, "", false, 2);
	}

	public static void DispVol(int mx, int my, int mz, int maxW, int maxH, int border, Object data,
			String title, boolean exitOnClose) {
		DispVol(mx, my, mz, maxW, maxH, border, data, title, exitOnClose, 2);
	}

	public static void DispVol(int mx, int my, int mz, int maxW, int maxH, int border,
			String title, boolean exitOnClose, boolean[] data) {
		DispVol(mx, my, mz, maxW, maxH, border, data, title, exitOnClose, 2);
	}

	/**
	 * Shows the slices of an mx*my*mz volume side by side in a maxW*maxH image, each framed by
	 * border empty pixels. data is a 1D array (index x+y*mx+z*mx*my) or an array of slices.
	 */
	public static void DispVol(int mx, int my, int mz, int maxW, int maxH, int border, Object data,
			String title, boolean exitOnClose, int mode) {
		DispIma(maxW, maxH, tile(data, border, mx, my, mz, maxW, maxH), title, exitOnClose, mode);
	}

	public static void DispVol(int mx, int my, int maxW, int maxH, int border, Object data) {
		DispVol(mx, my, maxW, maxH, border, data, "", false, 2);
	}

	public static void DispVol(int mx, int my, int maxW, int maxH, int border, Object data,
			String title, boolean exitOnClose) {
		DispVol(mx, my, maxW, maxH, border, data, title, exitOnClose, 2);
	}

	/** Volume given as an array of slices, or as a 1D array holding length/(mx*my) slices. */
	public static void DispVol(int mx, int my, int maxW, int maxH, int border, Object data,
			String title, boolean exitOnClose, int mode) {
		DispVol(mx, my, numSlices(data, mx, my), maxW, maxH, border, data, title, exitOnClose, mode);
	}

	public static void DispRgbVol(int mx, int my, int mz, int maxW, int maxH, int border, int[] argb,
			String title, boolean exitOnClose) {
		DispRgbIma(maxW, maxH, (int[])tile(argb, border, mx, my, mz, maxW, maxH), title, exitOnClose);
	}

	public static void DispRgbVol(int mx, int my, int maxW, int maxH, int border, int[][] argb,
			String title, boolean exitOnClose) {
		DispRgbIma(maxW, maxH, (int[])tile(argb, border, mx, my, argb.length, maxW, maxH), title, exitOnClose);
	}

	public static void dispLabelVol(int mx, int my, int mz, int[] labels, int maxW, int maxH, int border,
			String title, boolean exitOnClose) {
		dispLabelImage(maxW, maxH, (int[])tile(labels, border, mx, my, mz, maxW, maxH), title, exitOnClose);
	}

	public static void dispLabelVol(int mx, int my, int[][] labels, int maxW, int maxH, int border,
			String title, boolean exitOnClose) {
		dispLabelImage(maxW, maxH, (int[])tile(labels, border, mx, my, labels.length, maxW, maxH), title, exitOnClose);
	}

	/**
	 * Volume version of dispGrayRGB.
	 * @param zeroBlack values of 0 and below are black, else they get the first colour
	 */
	public static void dispGrayRGBvol(int mx, int my, int mz, Object data, int maxW, int maxH, int border,
			String title, boolean exitOnClose, boolean zeroBlack) {
		// The tiled result is converted to doubles so that any array type can be coloured.
		double[] t = toDouble(tile(data, border, mx, my, mz, maxW, maxH), false);
		DispRgbIma(maxW, maxH, grayColors(t, zeroBlack), title, exitOnClose);
	}

	// ------------------------------------------------------------------ colour tables

	/** Colour ramp of 1024 rows {r, g, b}: blue, cyan, green, yellow, red. */
	public static int[][] makeColorLut() {
		int[][] lut = new int[1024][3];
		// There are four 256-row segments, each moving one channel. The exponent 0.7 makes the
		// change steepest at the start of a segment.
		for (int i = 0; i < 256; i++) {
			lut[i][0] = 0;
			lut[i][1] = (int)(255.0*Math.pow(i/256.0, 0.7));
			lut[i][2] = 255;
			lut[256+i][0] = 0;
			lut[256+i][1] = 255;
			lut[256+i][2] = (int)(255.0*Math.pow(1.0-i/256.0, 0.7));
			lut[512+i][0] = (int)(255.0*Math.pow(i/256.0, 0.7));
			lut[512+i][1] = 255;
			lut[512+i][2] = 0;
			lut[768+i][0] = 255;
			lut[768+i][1] = (int)(255.0*Math.pow(1.0-i/256.0, 0.7));
			lut[768+i][2] = 0;
		}
		return lut;
	}

	/** The ramp of makeColorLut with n entries. */
	public static Color[] makeColorLutCC(int n) {
		int[][] lut = makeColorLut();
		Color[] cols = new Color[n];
		for (int i = 0; i < n; i++) {
			// n entries are spread evenly over rows 0..1023, e.g. n=5 picks 0, 256, 512, 767 and
			// 1023; n=1 gives the first colour.
			int k = n > 1 ? (int)Math.round((lut.length-1)*(double)i/(n-1)) : 0;
			cols[i] = new Color(lut[k][0], lut[k][1], lut[k][2]);
		}
		return cols;
	}

	/**
	 * The ramp with n entries where entry i has the colour of the linear ramp at (i/(n-1))^powr,
	 * i.e. the scale for values v drawn with the colour at ((v-min)/(max-min))^powr.
	 */
	public static Color[] makeColorLutCC(int n, double powr) {
		Color[] lin = makeColorLutCC(n);
		Color[] cols = new Color[n];
		for (int i = 0; i < n; i++)
			cols[i] = n > 1 ? lin[(int)Math.round((n-1)*Math.pow((double)i/(n-1), powr))] : lin[0];
		return cols;
	}

	/** 256 opaque packed RGB colours of the ramp, reordered so that neighbouring entries differ. */
	public static int[] makeScrambledColorLut() {
		int[][] lut = makeColorLut();
		int[] cols = new int[256];
		for (int i = 0; i < cols.length; i++) {
			// Since 97 is odd, i*97 mod 256 hits every value 0..255 exactly once, and neighbouring
			// labels land 388 rows apart.
			int k = 4*((i*97) % 256);
			cols[i] = new Color(lut[k][0], lut[k][1], lut[k][2]).getRGB();
		}
		return cols;
	}

	// ------------------------------------------------------------------ conversions

	/** Grey values 0..255 of a primitive array after the scaling mode (see class comment). */
	static int[] toGrey(Object data, int mode, boolean unsigned) {
		// Booleans always show as 0 or 255, whatever the mode.
		if (data instanceof boolean[]) {
			boolean[] b = (boolean[])data;
			int[] g = new int[b.length];
			for (int i = 0; i < b.length; i++) g[i] = b[i] ? 255 : 0;
			return g;
		}
		double[] v = toDouble(data, unsigned);
		// For empty data the start values stay and the result is an empty image.
		double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
		for (int i = 0; i < v.length; i++) {
			if (v[i] < min) min = v[i];
			if (v[i] > max) max = v[i];
		}
		int[] g = new int[v.length];
		for (int i = 0; i < v.length; i++) {
			double w = v[i];
			// Mode 1 gives 0 everywhere when max<=0, and mode 2 gives 0 for a constant image. Any
			// other mode acts like 0. E.g. in mode 2 with values 10..60, the value 35 gives 127.5,
			// rounded to 128.
			if (mode == 1) w = max > 0 ? 255.0*v[i]/max : 0;
			else if (mode == 2) w = max > min ? 255.0*(v[i]-min)/(max-min) : 0;
			g[i] = clip((int)Math.round(w));
		}
		return g;
	}

	private static double[] toDouble(Object data, boolean unsigned) {
		double[] v;
		if (data instanceof byte[]) {
			byte[] a = (byte[])data;
			v = new double[a.length];
			// Unsigned reading turns byte -1 into 255; the short branch gives 65535 for it.
			for (int i = 0; i < a.length; i++) v[i] = unsigned ? a[i]&0xff : a[i];
		} else if (data instanceof short[]) {
			short[] a = (short[])data;
			v = new double[a.length];
			for (int i = 0; i < a.length; i++) v[i] = unsigned ? a[i]&0xffff : a[i];
		} else if (data instanceof int[]) {
			int[] a = (int[])data;
			v = new double[a.length];
			for (int i = 0; i < a.length; i++) v[i] = a[i];
		} else if (data instanceof long[]) {
			long[] a = (long[])data;
			v = new double[a.length];
			for (int i = 0; i < a.length; i++) v[i] = a[i];
		} else if (data instanceof float[]) {
			float[] a = (float[])data;
			v = new double[a.length];
			for (int i = 0; i < a.length; i++) v[i] = a[i];
		} else if (data instanceof double[]) {
			// No copy is made; the callers in this class only read the array.
			v = (double[])data;
		} else if (data instanceof boolean[]) {
			boolean[] a = (boolean[])data;
			v = new double[a.length];
			for (int i = 0; i < a.length; i++) v[i] = a[i] ? 1 : 0;
		} else
			throw new IllegalArgumentException("xDisplay: no image array: "+data);
		return v;
	}

	private static int[] labelColors(int[] labels) {
		int[] lut = makeScrambledColorLut();
		int black = Color.black.getRGB();
		int[] rgb = new int[labels.length];
		for (int i = 0; i < labels.length; i++)
			rgb[i] = labels[i] > 0 ? lut[labels[i] % lut.length] : black;
		return rgb;
	}

	private static int[] grayColors(double[] data, boolean zeroBlack) {
		int[][] lut = makeColorLut();
		// Since max starts at 0, data with no positive value gives every non-black pixel the first
		// colour.
		double max = 0;
		for (int i = 0; i < data.length; i++)
			if (data[i] > max) max = data[i];
		int black = Color.black.getRGB();
		int[] rgb = new int[data.length];
		for (int i = 0; i < data.length; i++) {
			if (zeroBlack && !(data[i] > 0)) rgb[i] = black;
			else {
				// The row is proportional to v/max, e.g. v=max/2 gives round(511.5)=512; values at
				// or below 0 take row 0.
				int k = max > 0 && data[i] > 0 ? (int)Math.round((lut.length-1)*data[i]/max) : 0;
				rgb[i] = new Color(lut[k][0], lut[k][1], lut[k][2]).getRGB();
			}
		}
		return rgb;
	}

	private static int numSlices(Object data, int mx, int my) {
		if (data instanceof Object[]) return ((Object[])data).length;
		// Integer division drops an incomplete last slice, e.g. 1050 values of 10x10 give 10
		// slices.
		return java.lang.reflect.Array.getLength(data)/(mx*my);
	}

	/** Lays the slices out in one nmx*nmy image; data is a 1D volume or an array of slices. */
	private static Object tile(Object data, int border, int mx, int my, int mz, int nmx, int nmy) {
		// The array type picks the make2Dfrom3Dbord overload. For arrays of slices mz is not
		// passed, and the slice count comes from the array.
		if (data instanceof boolean[]) return xVolImag.make2Dfrom3Dbord((boolean[])data, border, mx, my, mz, nmx, nmy);
		if (data instanceof byte[]) return xVolImag.make2Dfrom3Dbord((byte[])data, border, mx, my, mz, nmx, nmy);
		if (data instanceof short[]) return xVolImag.make2Dfrom3Dbord((short[])data, border, mx, my, mz, nmx, nmy);
		if (data instanceof int[]) return xVolImag.make2Dfrom3Dbord((int[])data, border, mx, my, mz, nmx, nmy);
		if (data instanceof long[]) return xVolImag.make2Dfrom3Dbord((long[])data, border, mx, my, mz, nmx, nmy);
		if (data instanceof float[]) return xVolImag.make2Dfrom3Dbord((float[])data, border, mx, my, mz, nmx, nmy);
		if (data instanceof double[]) return xVolImag.make2Dfrom3Dbord((double[])data, border, mx, my, mz, nmx, nmy);
		if (data instanceof boolean[][]) return xVolImag.make2Dfrom3Dbord((boolean[][])data, border, mx, my, nmx, nmy);
		if (data instanceof byte[][]) return xVolImag.make2Dfrom3Dbord((byte[][])data, border, mx, my, nmx, nmy);
		if (data instanceof short[][]) return xVolImag.make2Dfrom3Dbord((short[][])data, border, mx, my, nmx, nmy);
		if (data instanceof int[][]) return xVolImag.make2Dfrom3Dbord((int[][])data, border, mx, my, nmx, nmy);
		if (data instanceof long[][]) return xVolImag.make2Dfrom3Dbord((long[][])data, border, mx, my, nmx, nmy);
		if (data instanceof float[][]) return xVolImag.make2Dfrom3Dbord((float[][])data, border, mx, my, nmx, nmy);
		if (data instanceof double[][]) return xVolImag.make2Dfrom3Dbord((double[][])data, border, mx, my, nmx, nmy);
		throw new IllegalArgumentException("xDisplay: no volume array: "+data);
	}
}
