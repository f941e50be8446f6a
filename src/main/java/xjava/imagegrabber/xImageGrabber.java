/*
 * Loads an image file through JAI, caches its geometry, color model and sample model in fields,
 * and returns its pixels as interleaved ints, packed ARGB ints, single channels, three planes or
 * xColorimetry values. Edited pixels go back through the setOutPixels overloads, which fill a
 * WritableRaster and wrap it with the stored sample and color models in a TiledImage;
 * writeOutImage then stores that image with the JAI "filestore" operation in the format held by
 * imageType. dispInpOut records whether input pixels were read or output pixels set last, and
 * display shows the matching image in a scrolling Swing frame. On an instance built without a
 * file, setSize, setColorType and setImgType must come before setOutPixels, because the first
 * setOutPixels call builds the raster and both models from them. main runs this round trip for a
 * series of sample files.
 */
package xjava.imagegrabber;

import com.sun.media.jai.codec.FileSeekableStream;
import com.sun.media.jai.codec.ImageCodec;

import java.awt.Color;
import java.awt.Point;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.IndexColorModel;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.io.IOException;

import javax.media.jai.JAI;
import javax.media.jai.ParameterBlockJAI;
import javax.media.jai.RasterFactory;
import javax.media.jai.RenderedOp;
import javax.media.jai.TiledImage;
import javax.media.jai.widget.ScrollingImagePanel;
import javax.swing.JFrame;

import xjava.colorimetry.xColorimetry;
import xjava.display.xDisplay;
import xjava.environment.xEnv;
import xjava.printf.xFormat;
import xjava.printf.xParam;

/**
 *	<B>xImageGrabber</B> ist eine Java-Klasse, mit der man Bilddaten (Pixel)
 *	in vielen gaengigen Formaten (gif, jpeg, png, ...) laden, ihre Pixelzusammensetzung
 *	in einem Array sehen, neue Pixelverteilungen auch in mehrere Formate schreiben und
 *	verschiedene Methoden zum Anzeigen benutzen kann.
 */

public class xImageGrabber {
	/**
	 * 1 after input pixels were read, 2 after output pixels were set; display uses it to choose
	 * between inpImage and outImage.
	 */
	private int dispInpOut = 1;
	private int minX = 0;
	private int minY = 0;
	private int width = 0;
	private int height = 0;
	/**
	 * A ColorSpace type constant; TYPE_GRAY against any other value decides how single-band pixels
	 * are expanded or packed throughout.
	 */
	private int colType = 0;
	private int dataType = 0;
	private int numBands = 1;
	/**
	 * After loading, this is the integer average of the sample sizes of all bands, not their sum.
	 */
	private int numBits = 8;
	private String imageType = ""; // tiff, jpeg, ...
	private String inpFilnam = "";
	private ColorModel colMod = null;
	private SampleModel sampMod = null;
	private RenderedOp inpImage = null;
	private TiledImage outImage = null;
	/**
	 * Shared by reading and writing: getRawInpPixels replaces it with a copy of the input data,
	 * and setOutPixels writes into it, creating a new byte raster only when it is still null.
	 */
	private WritableRaster retrast = null;
	/**
	 * Created once and reused, so each write overwrites the filename, format and source of the
	 * same parameter block.
	 */
	private ParameterBlockJAI newPB = null;

	/**
	 *	Beispiel.
	 */
	public static void main (String args[]) {
		// Divisor for the size of the central region that gets mirrored; 1 covers nearly the whole
		// image.
		int checkSize = 1;
		// Each character selects one sample file; without an argument only key '0' runs.
		String keys = "0";

		// If XDATA is set, files are looked up in the "Bilder" directory beside it; otherwise the
		// names are taken relative to the working directory.
		String datPath = xEnv.getEnv("XDATA");
		if ((datPath != null) && (datPath.length() != 0))
		     datPath += "/../Bilder/";
		else datPath = "";

		if (args.length > 0) {
			keys = args[0];
		}

		// Consumes one key per pass until the string is empty.
		while (keys.length() > 0) {
			char argKey = keys.charAt(0);
			keys = keys.substring(1);
			String inpFilnam = "";
			String dirnam = null;
			// A key not listed leaves the file name empty, so the constructor receives only the
			// data path.
			switch (argKey) {
				case '0':	inpFilnam = "TIF/flowers.tif"; break;
				case '1':	inpFilnam = "JPG/hibiscus.jpg"; break;
				case '2':	inpFilnam = "BMP/MVC-006F.bmp"; break;
				case '3':	inpFilnam = "GIF/BrickWall.gif"; break;
				case '4':	inpFilnam = "FPX/kodak.fpx"; break;
				case '5':	inpFilnam = "PNM/xkodak.pnm"; break;
				case '6':	inpFilnam = "PGM/lenna.pgm"; break;
				case '7':	inpFilnam = "PNG/lenna.png"; break;
				case '8':	inpFilnam = "PNM/lenna.pnm"; break;
				case '9':	inpFilnam = "PPM/lenna.ppm"; break;
				case 'A':	inpFilnam = "TIF/swflowers.tif"; break;
				case 'B':	inpFilnam = "TIF/flowersLAB.tif"; break;
				case 'C':	inpFilnam = "TIF/flowersCMYK.tif"; break;
				case 'D':	inpFilnam = "TIF/Testkeil4probe.tif"; break;
				case 'E':	inpFilnam = "TIF/F-SplashApco.tif"; break;
				case 'F':	inpFilnam = "TIF/N1.tif"; break;
				case 'G':	inpFilnam = "TIF/N2.tif"; break;
				case 'H':	inpFilnam = "TIF/N3.tif"; break;
				case 'I':	inpFilnam = "TIF/N4.tif"; break;
				case 'J':	inpFilnam = "TIF/N5.tif"; break;
				case 'K':	inpFilnam = "TIF/N6.tif"; break;
			}

			System.out.println();
			xImageGrabber img = new xImageGrabber (datPath + inpFilnam);
			if (img == null) System.exit(0);
			xFormat.printf("input: %s\n", new xParam().put
			     (img.inpFilnam));
			// Builds a dash underline exactly as long as the file name.
			StringBuffer str = new StringBuffer ("");
			for (int i=0; i<img.inpFilnam.length(); i++)
			    str.append("-");
			xFormat.printf("-------%s\n", new xParam().put
			     (str.toString()));
			System.out.println("image width:  " + img.getWidth());
			System.out.println("image height: " + img.getHeight());
			System.out.println("image bands:  " + img.getNumBands());
			System.out.println("image type:   " + img.getImgType());
			img.display();

			// Packed ARGB ints feed xDisplay; true color is switched on for every color type
			// except gray.
			int inp[] = img.getInpPixelsCompact();
			xDisplay imgDisp = new xDisplay ("pixeldisplay");
			if (!(img.colType == ColorSpace.TYPE_GRAY))
				imgDisp.trueColor = true;
			else imgDisp.trueColor = false;
			imgDisp.xdisp (img.getWidth(), img.getHeight(), inp);
			// Re-reads the same pixels as separate components for the edits below.
			inp = img.getInpPixels();

			if (inp != null) {
				// Several bands: the components of each triple are rotated so red takes green,
				// green takes blue and blue takes the old red.
				if (img.numBands > 1) {
					// rotiere die Farbkomponenten jedes Pixels
					for (int i=0; i<inp.length/3; i++) {
						int r = inp[3*i+0];
						inp[3*i+0] = inp[3*i+1];
						inp[3*i+1] = inp[3*i+2];
						inp[3*i+2] = r;
					}
				}
				else
				if ((img.colType != ColorSpace.TYPE_GRAY)
				&& (img.numBits > 1)) {
					// ersetze jede Zeile durch die an der Mitte
					// gespiegelte Zeile
					int y0 = (img.getHeight()-img.getHeight() / checkSize-1)/2;
					// With height 100 and checkSize 1, y0 = 0 and y1 = 99. Row 0 gets row 99, row
					// 49 gets row 50. Rows 50 to 98 then copy rows 49 to 1, which already hold the
					// original lower rows. So the lower half keeps its content and the image
					// becomes symmetric about the middle; row 99 is never written.
					int y1 = (img.getHeight()+img.getHeight() / checkSize-1)/2;
					for (int y=y0; y<y1; y++)
					for (int x=((img.getWidth()-img.getWidth() / checkSize-1)/2); x<((img.getWidth()+img.getWidth() / checkSize-1)/2); x++) {
						int z0 = x + y * img.getWidth();
						int z1 = x + (y0 + y1 - y) * img.getWidth();
						inp[3*z0+0] = inp[3*z1+0];
						inp[3*z0+1] = inp[3*z1+1];
						inp[3*z0+2] = inp[3*z1+2];
					}
				}
				else {
					// ersetze jede Zeile durch die an der Mitte
					// gespiegelte Zeile
					int y0 = (img.getHeight()-img.getHeight() / checkSize-1)/2;
					int y1 = (img.getHeight()+img.getHeight() / checkSize-1)/2;
					for (int y=y0; y<y1; y++)
					for (int x=((img.getWidth()-img.getWidth() / checkSize-1)/2); x<((img.getWidth()+img.getWidth() / checkSize-1)/2); x++) {
						int z0 = x + y * img.getWidth();
						int z1 = x + (y0 + y1 - y) * img.getWidth();
						// Gray or bilevel: one value per pixel, so indices are used directly.
						inp[z0] = inp[z1];
					}
				}
			}
			// Writes into the raster copied by getInpPixels, using the loaded image's own color
			// and sample models.
			img.setOutPixels (inp);
			img.display();

			String outFilnam = img.inpFilnam;
			int slash = 0;
			// Each separator found drops the leading path part and adds another "neu" prefix,
			// e.g. "TIF/flowers.tif" becomes "neuflowers.tif".
			while (((slash = outFilnam.indexOf('/')) >= 0)
			|| ((slash = outFilnam.indexOf('\\')) >= 0)) {
				String pref = outFilnam.substring(slash+1);
				outFilnam = "neu" + pref;
			}
			// The suffix is taken after the first dot, so "neuflowers.tif" yields name
			// "neuflowers" and suffix "tif".
			String filsuf = outFilnam.substring(outFilnam.indexOf('.')+1);
			outFilnam = outFilnam.substring(0,outFilnam.indexOf('.'));
			System.out.println ("output: " + outFilnam + "." + filsuf);
			System.out.println ("width = " + img.getWidth()
			+ ", " + "height = " + img.getHeight()
			+ ", " + "numBands = " + img.getNumBands()
			+ ", " + "numBits = " + img.getNumBits()
			);
			// Written in the format the decoder reported for the input file.
			img.writeOutImage (outFilnam + "0." + filsuf);

			// A fresh instance has no color or sample model, so setOutPixels builds component
			// models from the size, band count and color type set here.
			xImageGrabber outimg = new xImageGrabber();
			if (img.colType == ColorSpace.TYPE_GRAY) {
				outimg.setSize  (img.getWidth(), img.getHeight(), 1, 8); // numBands = 1
				outimg.setColorType (ColorSpace.TYPE_GRAY);
			}
			else
				outimg.setSize  (img.getWidth(), img.getHeight(), 3, 8); // numBands = 3
			if (!outimg.setOutPixels (inp))
				System.out.println ("******** setOutPixels failed ********");

			// The same output instance is stored in five formats; only imageType changes between
			// the writes, while the raster and models built by the first setOutPixels stay in
			// place.
			outimg.setImgType ("tiff");
			if (!outimg.writeOutImage (outFilnam + "1.tif"))
				System.out.println ("******** writeOutImage failed ********");
			System.out.println ("tiff");
			
			outimg.setImgType ("jpeg");
			if (!outimg.writeOutImage (outFilnam + "2.jpg"))
				System.out.println ("******** writeOutImage failed ********");
			System.out.println ("jpeg");

			outimg.setImgType ("png");
			if (!outimg.writeOutImage (outFilnam + "3.png"))
				System.out.println ("******** writeOutImage failed ********");
			System.out.println ("png");

			outimg.setImgType ("pnm");
			if (!outimg.writeOutImage (outFilnam + "4.pnm"))
				System.out.println ("******** writeOutImage failed ********");
			System.out.println ("pnm");

			outimg.setImgType ("bmp");
			if (!outimg.writeOutImage (outFilnam + "5.bmp"))
				System.out.println ("******* writeOutImage failed ********");
			System.out.println ("bmp");
		}
		System.out.println ("end");
	}

	public xImageGrabber() {
	}

	public xImageGrabber(String filnam) {
		loadInpImage (filnam);
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	/**
	 * Refreshes colType from the color model; if there is no color model or its space cannot be
	 * read, the exception is caught and -1 is returned.
	 */
	public int getColorType() {
		try {
			colType = colMod.getColorSpace().getType();
		}
		catch (Exception e) {
			System.out.println ("xImageGrabber: unknown color space for image " + inpFilnam);
			return -1;
		}

		return colType;
	}

	public int getDataType() {
		return dataType;
    }

	public int getNumBands() {
		return numBands;
	}

	public RenderedOp getInpImage() {
		return inpImage;
	}

	public ColorModel getColMod() {
		return colMod;
	}

	public SampleModel getSampMod() {
		return sampMod;
	}

	public int getNumBits() {
		return numBits;
	}

	public String getImgType() {
		return imageType;
	}

	/**
	 * Returns all samples interleaved by pixel, so RGB gives three ints per pixel. It also
	 * replaces retrast with this copy, so a later setOutPixels writes into a raster of the input's
	 * data type.
	 */
	public int[] getRawInpPixels() {
	   if (inpImage == null) return null;
		retrast = inpImage.copyData();
		int pix[] = retrast.getPixels (0, 0, width, height, (int[])null);
		dispInpOut = 1;
		return pix;
	}

	/**
	 * With several bands, the first three samples of each triple are packed into one opaque ARGB
	 * int through Color; a single band is returned unchanged.
	 */
	public int[] getRawInpPixelsCompact() {
	   if (inpImage == null) return null;
		retrast = inpImage.copyData();
		int pix[] = retrast.getPixels (0, 0, width, height, (int[])null);
		dispInpOut = 1;
		int pin[] = null;
		if (pix != null) {
			// packe lineare Pixelkomponenten z.B. rgb in packed int's
			if (numBands > 1) {
				pin = new int[pix.length/3];
				for (int i=0; i<pin.length; i++) pin[i]
				= new Color (pix[3*i+0], pix[3*i+1], pix[3*i+2]).getRGB();
			}
			else pin = pix;
		}

		return pin;
	}

	public int[] getInpPixels() {
		int pix[] = getRawInpPixels();
		// A single band with more than one bit and a non-gray color space is treated as palette
		// indices. Each index is expanded through the color model to red, green and blue, which
		// triples the length; gray and bilevel data keep one value per pixel.
		if ((pix != null) && (numBands == 1) && (numBits > 1) && (colType != ColorSpace.TYPE_GRAY)) {
			int pin[] = new int [3 * pix.length];
			for (int i=0; i<pix.length; i++) {
				pin[3*i+0] = colMod.getRed(pix[i]);
				pin[3*i+1] = colMod.getGreen(pix[i]);
				pin[3*i+2] = colMod.getBlue(pix[i]);
			}
			pix = pin;
		}

		return pix;
	}

	public int[][] getInpPixels3() {
		int pix[] = getRawInpPixels();
		if ((pix != null) && (numBands == 1) && (numBits > 1) && (colType != ColorSpace.TYPE_GRAY)) {
			int pin[] = new int [3 * pix.length];
			for (int i=0; i<pix.length; i++) {
				pin[3*i+0] = colMod.getRed(pix[i]);
				pin[3*i+1] = colMod.getGreen(pix[i]);
				pin[3*i+2] = colMod.getBlue(pix[i]);
			}
			pix = pin;
		}

		// Splits the interleaved triples into three planes, one for each component.
		int pi3[][] = new int[3][pix.length/3];
		for (int i=0; i<pi3[0].length; i++) {
			pi3[0][i] = pix[3*i+0];
			pi3[1][i] = pix[3*i+1];
			pi3[2][i] = pix[3*i+2];
		}
		return pi3;
	}

	public int[] getInpPixelsRed() {
		int pix[] = getRawInpPixels();
		// Only an RGB color type is split; for any other type the raw samples are returned as they
		// are.
		if ((pix != null) && (colType == ColorSpace.TYPE_RGB)) {
			int pin[] = new int [pix.length/3];
			for (int i=0; i<pin.length; i++) {
				pin[i] = pix[3*i+0];
			}
			pix = pin;
		}

		return pix;
	}

	public int[] getInpPixelsGreen() {
		int pix[] = getRawInpPixels();
		if ((pix != null) && (colType == ColorSpace.TYPE_RGB)) {
			int pin[] = new int [pix.length/3];
			for (int i=0; i<pin.length; i++) {
				pin[i] = pix[3*i+1];
			}
			pix = pin;
		}

		return pix;
	}

	public int[] getInpPixelsBlue() {
		int pix[] = getRawInpPixels();
		if ((pix != null) && (colType == ColorSpace.TYPE_RGB)) {
			int pin[] = new int [pix.length/3];
			for (int i=0; i<pin.length; i++) {
				pin[i] = pix[3*i+2];
			}
			pix = pin;
		}

		return pix;
	}

	/**
	 *	Pixel als xColorimetry-Werte, Komponenten von 0..255 auf 0..100 skaliert
	 */
	public xColorimetry[] getInpPixelsxColorimetry() {
		xColorimetry pin[] = null;
		int pix[] = getRawInpPixels();

		if (pix != null) {
			// Gray or bilevel single band: the one value is copied to all three components. With
			// the scale 100/255, a value of 255 becomes 100 and 128 becomes about 50.2.
			if ((numBands == 1) && ((colType == ColorSpace.TYPE_GRAY) || (numBits == 1))) {
				pin = new xColorimetry[pix.length];
				for (int i=0; i<pix.length; i++) {
					pin[i] = new xColorimetry (pix[i] * (100. / 255),
					pix[i] * (100. / 255), pix[i] * (100. / 255), "RGB");
				}
			}
			else
			if (numBands == 1) {
				pin = new xColorimetry[pix.length];
				for (int i=0; i<pix.length; i++) {
					pin[i] = new xColorimetry (colMod.getRed(pix[i]) * (100. / 255),
					colMod.getGreen(pix[i]) * (100. / 255), colMod.getBlue(pix[i]) * (100. / 255),
					"RGB");
				}
			}
			else {
				pin = new xColorimetry[pix.length/3];
				for (int i=0; i<pix.length/3; i++) {
					pin[i] = new xColorimetry (pix[3*i+0] * (100. / 255),
					pix[3*i+1] * (100. / 255), pix[3*i+2] * (100. / 255),
					"RGB");
				}
			}
		}

		return pin;
	}

	/**
	 * Unlike getInpPixels, this does not check the bit depth, so bilevel non-gray images are also
	 * mapped through the color model to ARGB.
	 */
	public int[] getInpPixelsCompact() {
		int pix[] = getRawInpPixelsCompact();
		if ((pix != null) && (numBands == 1) && (colType != ColorSpace.TYPE_GRAY)) {
			// packe Pixel mit nur einer Komponente in vorzeichenbehaftete Ganzzahl
			for (int i=0; i<pix.length; i++) {
				pix[i] = new Color (colMod.getRed(pix[i]), colMod.getGreen(pix[i]), colMod.getBlue(pix[i])).getRGB();
			}
		}

		return pix;
	}

	/**
	 * Keeps the current bit depth.
	 */
	public void setSize(int wid, int hei, int bnd) {
		this.setSize (wid, hei, bnd, numBits);
	}

	public void setSize(int wid, int hei) {
		this.setSize (wid, hei, numBands, numBits);
	}

	public void setSize(int wid, int hei, int bnd, int nbi) {
		width = wid;
		height = hei;
		numBands = bnd;
		numBits = nbi;
	}

	public void setColorType(int type) {
		colType = type;
	}

    public void setImgType(String type) {
		imageType = type;
	}

	/**
	 *	outImage fuellen mit einem double[] Pixelarray
	 */
	public boolean setOutPixels (double pix[]) {
		// Values are truncated toward zero, so 12.9 becomes 12.
		int pic[] = new int[pix.length];
		for (int i=0; i<pix.length; i++)
			pic[i] = (int)pix[i];
		return setOutPixels (pic);
	}

	/**
	 *	outImage fuellen mit einem int[] Pixelarray
	 *	{rrr,ggg,bbb,...} mit rrr,ggg,bbb in 8bit integer gleichmaessig verteilt
	 *	(0, ..., 255) codiert
	 */
	public boolean setOutPixels (int pix[]) {
		if (pix == null) return false;

		// A "bmp" target with a palette or a gray color type forces a single band before any
		// conversion, so setImgType and setColorType must be called before setOutPixels to take
		// effect; an RGB bitmap keeps its three bands.
		if ((imageType.equalsIgnoreCase ("bmp") && (colMod instanceof IndexColorModel)) || (colType == ColorSpace.TYPE_GRAY)) {
			numBands = 1;
		}

		if ((numBands == 1) && (colType != ColorSpace.TYPE_GRAY)) {
			// entpacke Pixel mit nur einer Komponente aus vorzeichenbehafteter Ganzzahl
			int pin[] = new int [pix.length/3];
			for (int i=0; i<pin.length; i++) pin[i] = colMod.getDataElement(pix,3*i);
			pix = pin;
		}

		// An existing raster is kept, so its size and data type come from whichever call created
		// it.
		if (retrast == null)
     		retrast = WritableRaster.createInterleavedRaster (DataBuffer.TYPE_BYTE, width, height, numBands, new Point(0,0));
		// Models are built only when absent, so pixels set into a loaded image keep that image's
		// color model.
		if (colMod == null) {
			if (colType == ColorSpace.TYPE_GRAY) {
				int[] colhil = { numBits };
				colMod = new ComponentColorModel (
					ColorSpace.getInstance (ColorSpace.CS_GRAY), colhil,
					false, false, Transparency.OPAQUE, DataBuffer.TYPE_BYTE);
			}
			else {
				int[] colhil = { numBits, numBits, numBits };
				colMod = new ComponentColorModel (
					ColorSpace.getInstance (ColorSpace.CS_sRGB), colhil,
					false, false, Transparency.OPAQUE, DataBuffer.TYPE_BYTE);
			}
		}
		if (sampMod == null) {
			sampMod = RasterFactory.createPixelInterleavedSampleModel (DataBuffer.TYPE_BYTE, width, height, numBands);
		}

		// The array must hold at least width*height*numBands values, or the raster throws.
		retrast.setPixels (minX, minY, width, height, pix);
		// A single tile covers the whole image.
		outImage = new TiledImage (minX, minY, width, height,
			minX, minY, sampMod, colMod);
		outImage.setData (retrast);
		// The next display call shows the output image.
		dispInpOut = 2;
		return true;
	}

	/**
	 *	outImage fuellen mit einem int[] Pixelarray
	 */
	public boolean setOutPixels (int pix[], int dataType) {
		if (pix == null) return false;

		if ((imageType.equalsIgnoreCase ("bmp") && (colMod instanceof IndexColorModel)) || (colType == ColorSpace.TYPE_GRAY)) {
			numBands = 1;
		}

		if ((numBands == 1) && (colType != ColorSpace.TYPE_GRAY)) {
			// entpacke Pixel mit nur einer Komponente aus vorzeichenbehafteter Ganzzahl
			int pin[] = new int [pix.length/3];
			for (int i=0; i<pin.length; i++) pin[i] = colMod.getDataElement(pix,3*i);
			pix = pin;
		}

		if (retrast == null) {
			if (dataType == 2)
     			retrast = WritableRaster.createInterleavedRaster (DataBuffer.TYPE_USHORT, width, height, numBands, new Point(0,0));
			else
     			retrast = WritableRaster.createInterleavedRaster (DataBuffer.TYPE_BYTE, width, height, numBands, new Point(0,0));
		}
		if (colMod == null) {
			if (dataType == 2) {
				if (colType == ColorSpace.TYPE_GRAY) {
					// Gray unsigned-short storage gets twice the bit depth, for example 16 bits
					// when numBits is 8.
					int[] colhil = { 2*numBits };
					colMod = new ComponentColorModel (
						ColorSpace.getInstance (ColorSpace.CS_GRAY), colhil,
						false, false, Transparency.OPAQUE, DataBuffer.TYPE_USHORT);
				}
				else {
					int[] colhil = { numBits, numBits, numBits };
					colMod = new ComponentColorModel (
						ColorSpace.getInstance (ColorSpace.CS_sRGB), colhil,
						false, false, Transparency.OPAQUE, DataBuffer.TYPE_USHORT);
				}
			}
			else {
				if (colType == ColorSpace.TYPE_GRAY) {
					int[] colhil = { numBits };
					colMod = new ComponentColorModel (
						ColorSpace.getInstance (ColorSpace.CS_GRAY), colhil,
						false, false, Transparency.OPAQUE, DataBuffer.TYPE_BYTE);
				}
				else {
					int[] colhil = { numBits, numBits, numBits };
					colMod = new ComponentColorModel (
						ColorSpace.getInstance (ColorSpace.CS_sRGB), colhil,
						false, false, Transparency.OPAQUE, DataBuffer.TYPE_BYTE);
				}
			}
		}
		if (sampMod == null) {
			if (dataType == 2) {
				sampMod = RasterFactory.createPixelInterleavedSampleModel (DataBuffer.TYPE_USHORT, width, height, numBands);
			}
			else {
				sampMod = RasterFactory.createPixelInterleavedSampleModel (DataBuffer.TYPE_BYTE, width, height, numBands);
			}
		}

		retrast.setPixels (minX, minY, width, height, pix);
		outImage = new TiledImage (minX, minY, width, height,
			minX, minY, sampMod, colMod);
		outImage.setData (retrast);
		dispInpOut = 2;
		return true;
	}

	/**
	 *	outImage fuellen mit getrennten Arrays fuer Rot, Gruen und Blau
	 */
	public boolean setOutPixels (int red[], int grn[], int blu[]) {
		if ((red == null) && (grn == null) && (blu == null)) return false;

		int pix[] = null;
		// The output length follows the longest non-null array; a missing channel stays 0, and so
		// does the tail of a shorter one. For example, red with length 4 and blue null gives 12
		// values with every blue entry 0.
		int onx = 0;
		if ((red != null) && (red.length > onx)) onx = red.length;
		if ((grn != null) && (grn.length > onx)) onx = grn.length;
		if ((blu != null) && (blu.length > onx)) onx = blu.length;
		pix = new int [3 * onx];

		if (red != null)
			for (int i=0; i<red.length; i++)
				pix[3*i+0] = red[i];
		if (grn != null)
			for (int i=0; i<grn.length; i++)
				pix[3*i+1] = grn[i];
		if (blu != null)
			for (int i=0; i<blu.length; i++)
				pix[3*i+2] = blu[i];

		return this.setOutPixels (pix);
	}

	/**
	 *	outImage fuellen mit einem xColorimetry[] Pixelarray
	 */
	public boolean setOutPixels (xColorimetry cal[]) {
		if (cal == null) return false;

		int pix[] = new int [3 * cal.length];
		for (int i=0; i<cal.length; i++) {
			// Reverses the 100/255 scaling with truncation: 100 becomes 255 and 50 becomes 127.
			pix[3*i+0] = (int)(cal[i].get1() / (100. / 255));
			pix[3*i+1] = (int)(cal[i].get2() / (100. / 255));
			pix[3*i+2] = (int)(cal[i].get3() / (100. / 255));
		}
		return setOutPixels (pix);
	}

	/**
	 *	outImage fuellen mit einem int[] Pixelarray
	 */
	public boolean setOutPixelsCompact (int pin[]) {
		if (pin == null) return false;

		// entpacke Pixel mit nur einer Komponente aus vorzeichenbehafteter Ganzzahl
		int pix[] = new int [3 * pin.length];
		for (int i=0; i<pin.length; i++) {
			pix[3*i+0] = (new Color (pin[i])).getRed();
			pix[3*i+1] = (new Color (pin[i])).getGreen();
			pix[3*i+2] = (new Color (pin[i])).getBlue();
		}
		return setOutPixels (pix);
	}

	/**
	 *	Anzeige in 1 Fenster (Frame) mit ScrollingImagePanel
	 */
	public JFrame display() {
		return this.display (true);
	}

	/**
	 *	Anzeige in 1 Fenster (Frame) mit ScrollingImagePanel
	 */
	public JFrame display (boolean doClose) {
		JFrame frame = null;
		ScrollingImagePanel imagePanel = null;

		// Nothing is shown until a file has been loaded or output pixels have been set.
		if ((inpImage == null) && (outImage == null)) return null;

		frame = new JFrame ("");
		// With doClose, closing the frame ends the whole JVM.
		if (doClose)
			frame.setDefaultCloseOperation (JFrame.EXIT_ON_CLOSE);
		// The input image is shown when it was read last or when no output exists; otherwise the
		// output is shown. The panel is four pixels larger than the image in each direction.
		if ((inpImage != null) && ((dispInpOut == 1)
		|| (outImage == null)) )
			imagePanel = new ScrollingImagePanel (inpImage, width+4, height+4);
		else {
			imagePanel = new ScrollingImagePanel (outImage, width+4, height+4);
		}
		frame.getContentPane().add (imagePanel);
		frame.pack();
		frame.show();
		return frame;
	}

	/**
	 *	Schreibe die ausgehenden Pixel in eine Bilddatei.
	 */
	public boolean writeOutImage (String outFilnam) {
		if (outImage == null) return false;
		// Only these five format names are accepted; any other imageType, including an empty one,
		// returns false without writing.
		if (!imageType.equalsIgnoreCase ("tiff") &&
			!imageType.equalsIgnoreCase ("jpeg") &&
			!imageType.equalsIgnoreCase ("png")  &&
			!imageType.equalsIgnoreCase ("pnm")  &&
			!imageType.equalsIgnoreCase ("bmp")) {
			System.out.println ("******** sorry, can't create images of type '" + imageType + "' ********");
			return false;
		}

		if (newPB == null) newPB = new ParameterBlockJAI ("filestore");

		newPB.setParameter ("filename", outFilnam);
		if (imageType.length() > 0)
			newPB.setParameter ("format", imageType);
		newPB.setSource (outImage, 0);
		// The filestore operation writes the file, and dispose releases the operation node.
		JAI.create ("filestore", newPB).dispose();

		return true;
	}

    /*
     *	Lese eine Bilddatei.
     */
	public boolean loadInpImage (String inpFilnam) {
		// The name is stored even when opening fails; in that case every other field keeps its
		// previous value and the constructor's caller sees zero size.
		this.inpFilnam = inpFilnam;
		RenderedOp image0 = null;
		FileSeekableStream stream = null;

		try {
			 stream = new FileSeekableStream (inpFilnam);
		}
		catch (IOException e) {
			return false;
		}

		inpImage = JAI.create ("stream", stream);

		// Bildformat aus den passenden Decodern bestimmen
		String[] names = ImageCodec.getDecoderNames (stream);
		for (int i = 0; i < names.length; i++)
			imageType = ImageCodec.getCodec (names[i]).getFormatName();

		minX     = inpImage.getMinX();
		minY     = inpImage.getMinY();
		width    = inpImage.getWidth();
		height   = inpImage.getHeight();
		dataType = inpImage.getSampleModel().getDataType();
		numBands = inpImage.getSampleModel().getNumBands();
		int bnd[] = inpImage.getSampleModel().getSampleSize();
		// Averages the sample sizes, so {8,8,8} gives 8 and {5,6,5} gives 16/3 = 5.
		numBits  = 0;
		for (int i=0; i<bnd.length; i++)
			numBits += bnd[i];
		numBits /= bnd.length;
		colMod   = inpImage.getColorModel();
		// Gray is used when the image has no readable color space.
		colType  = ColorSpace.TYPE_GRAY;
		try {
			colType = colMod.getColorSpace().getType();
		}
		catch (Exception eee) {
			colType  = ColorSpace.TYPE_GRAY;
		}
		sampMod  = inpImage.getSampleModel();
		return true;
	}
}
