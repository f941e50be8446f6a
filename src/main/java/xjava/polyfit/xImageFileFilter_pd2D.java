/*
 * Accepts a file exactly when the final part of its path, lower-cased, ends in .tif or .jpg, so
 * .JPG also passes.
 */
package xjava.polyfit;

import java.io.File;
import java.io.FileFilter;

class xImageFileFilter_pd2D implements FileFilter {
  public boolean accept(File file){
    String sTmp = file.getAbsolutePath();
    String sFile = sTmp.replace('\\','/');
    int last = sTmp.lastIndexOf('/');
    sTmp = sFile.substring(last + 1).toLowerCase();
    boolean bTif = sTmp.endsWith(".tif");
    boolean bJpg = sTmp.endsWith(".jpg");
    return (bTif||bJpg);
  }
}
