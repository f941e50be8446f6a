package xjava.reko;

import java.io.File;
import java.io.FileFilter;

/*
* Accepts TIFF, JPEG and FITS image files by their file name extension.
*/

class xImageFileFilter_xCollSinogram implements FileFilter{

  public boolean accept(File pathname){
    // The file name is cut at the last '/' of the raw path while the replace only affects the
    // copy; on paths with backslashes the index still points into the original string.
    String filename = pathname.getAbsolutePath().replace('\\','/').substring(pathname.getAbsolutePath().lastIndexOf('/')+1);
    // Matching is case-insensitive, so ".TIF" and ".Fits" are also accepted.
    return (
      filename.toLowerCase().endsWith(".tif")
      || filename.toLowerCase().endsWith(".tiff")
      || filename.toLowerCase().endsWith(".jpg")
      || filename.toLowerCase().endsWith(".fits")
    );
  }

}
