/*
 * Accepts files whose path ends in .tif or .jpg, in any letter case.
 */
package xjava.region;

import java.io.File;
import java.io.FileFilter;

class xImageFileFilternRegGrow2D implements FileFilter {
  public boolean accept(File file) {
    String name = file.getAbsolutePath();
    // The index is taken before backslashes are replaced, but only the name's ending decides the
    // result.
    int idx = name.lastIndexOf('/');
    name = name.replace('\\','/');
    name = name.substring(idx+1);
    return (name.toLowerCase().endsWith(".tif") || name.toLowerCase().endsWith(".jpg"));
  }
}
