/*
 * Accepts files whose name ends in .tif or .jpg, ignoring case.
 */
package xjava.morph;

import java.io.File;
import java.io.FileFilter;

class xnnMorphOps_ImageFileFilter implements FileFilter{
  public boolean accept(File f){
    String fnam = f.getAbsolutePath();
    fnam = fnam.replace('\\', '/');
    // Only the part after the last separator is tested, with backslashes already turned into
    // slashes.
    fnam = fnam.substring(fnam.lastIndexOf('/')+1);
    if(fnam.toLowerCase().endsWith(".tif") || fnam.toLowerCase().endsWith(".jpg"))
      return true;
    else return false;
  }
  
}
