/*
 * Accepts files and directories whose last path name ends in ".tif" or ".jpg" in any case.
 * xListFiles therefore does not enter subdirectories with other names.
 */
package xjava.utilities;

import java.io.File;
import java.io.FileFilter;

class xListFileFilter implements FileFilter {
  public xListFileFilter() {
  }
  public boolean accept(File file) {
	    String filename = file.getAbsolutePath();
	    filename= filename.replace('\\','/');
	    filename= filename.substring(filename.lastIndexOf('/')+1);
	    if ( (filename.toLowerCase()).endsWith(".tif") || (filename.toLowerCase()).endsWith(".jpg")) {
	      return true;
	    }
	    else return false;
  }
}
