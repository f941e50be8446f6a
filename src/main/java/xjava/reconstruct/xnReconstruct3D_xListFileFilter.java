/*
 * Accepts files whose names end in .tif or .jpg, ignoring letter case, for use as a
 * java.io.FileFilter.
 */
package xjava.reconstruct;

import java.io.File;
import java.io.FileFilter;

/**
 * File filter accepting .tif and .jpg files.
 */
class xnReconstruct3D_xListFileFilter implements FileFilter {
  public xnReconstruct3D_xListFileFilter() {}

  public boolean accept(File f) {
    String fp = f.getAbsolutePath();
    String fn = fp.replace('\\','/').substring(fp.lastIndexOf('/')+1);
    // Lowercasing first means a name such as "IMG.TIF" also passes.
    return fn.toLowerCase( ).endsWith(".tif") ||
      fn.toLowerCase( ).endsWith(".jpg");
  }
}
