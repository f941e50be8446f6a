package xjava.gauss;

import java.io.File;
import java.io.FileFilter;

/** 
* Internal xGaussNoise class for the xGaussNoise function.
* <p>Title: xImageFileFilter_GaussNoise</p>
* <p>Description: FileFilter that accepts only tif and jpg files.</p>
*/
class xImageFileFilter_GaussNoise implements FileFilter {
   //===== accept
   /** 
   * The accept method contains a filter for reading only tif and jpg files. 
   *
   * @param file the file under consideration
   * 
   * @return true or false - whether the given file is accepted or not
   *
   * @see java.io.FileFilter
   */
   public boolean accept(File file) {
      String fn=file.getAbsolutePath();
      String f=fn.replace('\\','/');
      // The slash index is taken from the path before backslashes are replaced; on Windows-style
      // paths it may be -1, and base is then the whole path, which does not affect the suffix
      // test.
      int slash=fn.lastIndexOf('/');
      String base=f.substring(slash+1);
      // The extension check is case-insensitive, so ".TIF" and ".JPG" also match. Other spellings
      // such as ".tiff" and ".jpeg" are rejected.
      if (base.toLowerCase().endsWith(".tif")) return true; 
      if (base.toLowerCase().endsWith(".jpg")) return true; 
      return false;
   }
}
