package xjava.reko;

import java.io.File;
import java.io.FileFilter;

/*
* Accepts the sinogram files xReko reads: projection files (.pro) and TIFF, JPEG and FITS
* images, by their file name extension.
*/

class xRekoFileFilter implements FileFilter{

  public boolean accept(File pathname){
    // The name is lowercased first, so ".TIF" matches too; ".jpeg" and ".fit" names are not
    // accepted.
    String filename = pathname.getName().toLowerCase();
    return (
      filename.endsWith(".pro")
      || filename.endsWith(".tif")
      || filename.endsWith(".tiff")
      || filename.endsWith(".jpg")
      || filename.endsWith(".fits")
    );
  }

}
