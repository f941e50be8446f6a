package xjava.view3d;

import java.awt.GraphicsConfiguration;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import javax.media.j3d.Canvas3D;
import javax.media.j3d.GraphicsContext3D;
import javax.media.j3d.ImageComponent2D;
import javax.media.j3d.Raster;
import javax.media.jai.JAI;
import javax.vecmath.Point3f;

import xjava.imagegrabber.GIFencoder;

/**
 * xCanvas3D is an extended Canvas3D capable to "write" a 
 * gif, tiff, jpeg, png, bmp or pnm image. <br>
 * The choice is determined by the type field (case insensitive):<br>
 * <br>
 * <code>"gif"<br>
 * "tiff"<br>
 * "jpeg"<br>
 * "png"<br>
 * "pnm"<br>
 * "bmp"</code>
 */
public class xCanvas3D extends Canvas3D {
	String imType = "TIFF";
	String filnam = null; // no image by default

	int calls = 0;
	boolean doWriteExit = false;

	/**
	 * xCanvas3D constructor  (just like canvas 3D).
	 * @param gc is a GraphicsConfiguration (Canvas3D parameter)
	 */
	public xCanvas3D(GraphicsConfiguration gc) {
		super(gc);
		makeImageName();
	}

	/**
	 * xCanvas3D constructor  (just like canvas 3D).
	 * Additionally the image type used by writeImage is set.
	 * @param gc is a GraphicsConfiguration (Canvas3D parameter)
	 * @param type is the desired image type.
	 */
	public xCanvas3D(GraphicsConfiguration gc, String type) {
		super(gc);
		imType = type;
		makeImageName();
	}

	/**
	 * xCanvas3D constructor  (just like canvas 3D).
	 * If write is set, an Image of the
	 * given type is written after the second buffer swap
	 * and the program is terminated afterwards.
	 * @param gc is a GraphicsConfiguration (Canvas3D parameter)
	 * @param type is the desired image type.
	 */
	public xCanvas3D(GraphicsConfiguration gc, String type, boolean write) {
		super(gc);
		imType = type;
		doWriteExit = write;
		makeImageName();
	}

	/**
	 * xCanvas3D constructor  (just like canvas 3D).
	 * If write is set, an Image of the
	 * given type is written to the givven filename after the second buffer swap
	 * and the program is terminated afterwards.
	 * @param gc is a GraphicsConfiguration (Canvas3D parameter)
	 * @param filename is the desired filename string.
	 * @param type is the desired image type.
	 */
	public xCanvas3D(GraphicsConfiguration gc, String filename, String type, boolean write) {
		super(gc);
		filnam = filename;
		imType = type;
		doWriteExit = write;
	}

	/**
	 * counts the buffer swaps; if doWriteExit is set, the image is
	 * written on the second swap and the program exits.
	 */
	public void postSwap() {
		// calls counts every swap, so the image is taken only on the second swap, after a full
		// frame has been drawn.
		calls++;
		if (doWriteExit) {
			System.out.println("post swap");
			if (imType != null)
				if (calls == 2) {
					writeImage();
					System.exit(0);
				}
		}
	}

	/**
	 * writes an Image of selected type into a file.
	 * Uses the filnam param as path and name eg: "TestScene.tif".
	 * fileformats: gif (GIFencoder); tiff, jpeg, png, bmp, pnm (JAI)
	 * <br><br>
	 * Issue:  this is no classical snapshot which takes a picture of 
	 * screen or window.
	 * It reads the contents of the 3D canvas.
	 */
	public void writeImage() {
		BufferedImage bimg;
		
		// Without a file name nothing is read or written; the constructors that call makeImageName
		// set one only when imType is not null.
		if (filnam != null) {
			// get the canvas size
			Rectangle r = this.getBounds();

			// get the GraphicsContext3D
			GraphicsContext3D g3d = this.getGraphicsContext3D();

			// create a Buffered Image
			bimg = new BufferedImage(r.width, r.height, BufferedImage.TYPE_INT_RGB);
			// The ImageComponent2D wraps bimg, and readRaster fills it from the canvas contents
			// rather than from a screen grab of the window.
			ImageComponent2D ic = new ImageComponent2D(ImageComponent2D.FORMAT_RGB, bimg);
			Raster ra =
				new Raster(
					new Point3f(-1.0f, -1.0f, -1.0f),
					Raster.RASTER_COLOR, 
					0, 0, // x- y-offset
					r.width, 
					r.height, 
					ic, 
					null);
			g3d.readRaster(ra);

			// write the buffered Image to file
			bimg = ra.getImage().getImage();
			// gif goes through GIFencoder; the other listed types go to JAI's "filestore" with
			// imType as format name, and any other type writes nothing.
			if (imType.equalsIgnoreCase("gif")) {
				try {
					// Write failures are only printed, and the stream opened here is not closed in
					// this method.
					new GIFencoder(bimg).Write(new BufferedOutputStream(new FileOutputStream(filnam)));
				} catch (Exception e) {
					System.out.println("Error in xCanvas3D: " + e);
				}
			} else
				if (imType.equalsIgnoreCase("tiff") || 
					imType.equalsIgnoreCase("jpeg") || 
					imType.equalsIgnoreCase("png") || 
					imType.equalsIgnoreCase("pnm") || 
					imType.equalsIgnoreCase("bmp")) {
					JAI.create("filestore", bimg, filnam, imType);
				}
		}
	}

	/**
	 * Picks the first unused name Capture0000, Capture0001, ... in the working directory, so
	 * existing captures are not overwritten.
	 */
	private void makeImageName(){
		if (imType != null) {
			boolean gon = true;
			int n = 0;
			String tmp = imType.toLowerCase();
			// tiff and jpeg map to the shorter extensions tif and jpg; other types keep the
			// lower-case type as extension.
			if (tmp.equals("tiff")){
				tmp = "tif";
			} else if (tmp.equals("jpeg")){
				tmp = "jpg";
			}
			while (gon) {
				// Pads with zeros and keeps the last four digits, e.g. n=7 gives "0007"; from
				// n=10000 the names wrap and repeat.
				String s = "0000" + (n++);
				s = s.substring(s.length() - 4);
				filnam = "Capture" + s + "." + tmp;
				gon = (new File(filnam)).exists();
			}
		}
	}
}
