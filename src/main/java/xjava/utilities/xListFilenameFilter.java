/*
 * A FilenameFilter that accepts names ending in ".tif" or ".jpg" in any case, without looking at
 * the directory argument.
 */
package xjava.utilities;

import java.io.File;
import java.io.FilenameFilter;

class xListFilenameFilter implements FilenameFilter {
  public xListFilenameFilter() {
  }
  public boolean accept(File file, String filename) {
    if ( (filename.toLowerCase()).endsWith(".tif") || (filename.toLowerCase()).endsWith(".jpg")) {
      return true;
    }
    else return false;
  }
}
