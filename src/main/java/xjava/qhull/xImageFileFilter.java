/*
 * Accepts files whose name, taken after the last slash with backslashes normalised, ends in .tif
 * or .jpg in any letter case.
 */
package xjava.qhull;

import java.io.File;
import java.io.FileFilter;

class xImageFileFilter implements FileFilter {
  public boolean accept(File f) {
    String ftxt = f.getAbsolutePath();

    String finfo = ftxt.replace('\\', '/');
    finfo = finfo.substring(finfo.lastIndexOf('/') + 1);

    if (finfo.toLowerCase().endsWith(".tif") ||
        finfo.toLowerCase().endsWith(".jpg")) {
      return true;
    }
    else
      return false;
  }
}
