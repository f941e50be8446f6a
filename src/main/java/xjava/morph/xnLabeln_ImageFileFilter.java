/*
 * Accepts files whose name ends in .tif or .jpg, ignoring case, so directory listings keep only
 * those images.
 */
package xjava.morph;

import java.io.File;
import java.io.FileFilter;

class xnLabeln_ImageFileFilter implements FileFilter {

  public boolean accept( File file ) {
    String str = file.getAbsolutePath() ;
    str = str.replace( '\\', '/' ) ;
    str = str.substring( str.lastIndexOf('/')+1 ) ;
    return ( str.toLowerCase().endsWith(".tif") || str.toLowerCase().endsWith(".jpg") ) ;
  }

}
