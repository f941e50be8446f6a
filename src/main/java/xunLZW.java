/*
 * Rewrites each file listed under the path given as the first argument as a TIFF beside it, named
 * by its list position, keeping size, band count and sample depth; with no argument it does
 * nothing.
 */
import java.io.FileFilter;

import xjava.imagegrabber.xImageGrabber;
import xjava.printf.xFormat;
import xjava.printf.xParam;
import xjava.utilities.xList;

/** Rewrites every listed image as a numbered TIFF file in the same directory. */
public class xunLZW {
	public static void main( String args[]) {
		if ( args.length < 1) return;

		int i;
		String[] s_fide = xList.listFiles( args[0], (FileFilter)null);
		for ( i=0; i<s_fide.length; i++) {
			String s_file = s_fide[i].replace('\\', '/');
			xImageGrabber img = new xImageGrabber( s_file);
			int mx = img.getWidth();
			int my = img.getHeight();
			int[] InpPixels = img.getRawInpPixels();
			// sprintf pads the index with spaces, which become zeros: index 7 gives /x0007.tif.
			String s_write = xFormat.sprintf("/x%4d.tif", new xParam().put(i)).replace( ' ', '0');
			int io = s_file.lastIndexOf( '/');
			String s_oufi = s_file.substring( 0, io) + s_write;
			System.out.println( s_file+" --> "+s_oufi);
			xImageGrabber ug = new xImageGrabber();
			if ( img.getNumBands() == 1) ug.setColorType( 6);
			else ug.setColorType( 5);
			ug.setSize( mx, my, img.getNumBands());
			ug.setImgType( "tiff");
			// Bytes per sample come from the source bit depth divided by 8.
			ug.setOutPixels( InpPixels, img.getNumBits()/8);
			ug.writeOutImage( s_oufi);
		}
	}
}
