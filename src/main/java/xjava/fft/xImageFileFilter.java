package xjava.fft;

import java.io.File;
import java.io.FileFilter;

//
//
// Support class for the image-selecting file dialog.
class xImageFileFilter implements FileFilter {
    public boolean accept(File pathname) {
	// Get the file name.
	String fullname = pathname.getAbsolutePath();
	// Backslashes are turned into '/' so that one lastIndexOf call finds the name on either
	// separator style.
	fullname	= fullname.replace('\\', '/');	// use '/' as the separator
	// With no '/' lastIndexOf returns -1, so the whole string is kept.
	String filename	= fullname.substring(fullname.lastIndexOf('/') + 1);
	
	// TIF, JPG, BMP, GIF, FPX, PNG, PNM, PGM, PNM, PPM
	if (filename.toLowerCase().endsWith(".tif") ||
	    filename.toLowerCase().endsWith(".jpg") ||
	    filename.toLowerCase().endsWith(".bmp") ||
	    filename.toLowerCase().endsWith(".gif") ||
	    filename.toLowerCase().endsWith(".fpx") ||
	    filename.toLowerCase().endsWith(".png") ||
	    filename.toLowerCase().endsWith(".pnm") ||
	    filename.toLowerCase().endsWith(".pgm") ||
	    filename.toLowerCase().endsWith(".pnm") ||
	    filename.toLowerCase().endsWith(".ppm")) return true;
	// The suffix match ignores case, and a name that is only the suffix, such as ".png", passes
	// too.
	return false;
    }
}
