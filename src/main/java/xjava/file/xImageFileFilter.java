/*
 * Accepts a file when its name ends in one of a fixed set of image extensions, compared
 * case-insensitively; directories are judged by their name just like files.
 */
package xjava.file;

import java.io.File;
import java.io.FileFilter;

/**************************************************************************************/
class xImageFileFilter implements FileFilter {
    
    /*******************************************************************************************/
    @Override
    public boolean accept( File f ){
        boolean noresult = false;
        String str = f.getAbsolutePath();
        str = str.replace('\\','/');
        // Only the text after the last separator counts, e.g. C:\img\Scan.TIF becomes Scan.TIF,
        // whose lower-case form matches .tif.
        str = str.substring(str.lastIndexOf('/')+1);
        
        // kann noetig sein, hier weitere Endungen zuzufuegen:
        if( str.toLowerCase().endsWith(".tif") ) return !noresult;
        // .tiff needs its own test because it does not end in .tif.
        if( str.toLowerCase().endsWith(".tiff") ) return !noresult;
        if( str.toLowerCase().endsWith(".jpg") ) return !noresult;
        if( str.toLowerCase().endsWith(".fits") ) return !noresult;
        if( str.toLowerCase().endsWith(".bmp") ) return !noresult;
        if( str.toLowerCase().endsWith(".png") ) return !noresult;
        if( str.toLowerCase().endsWith(".pnm") ) return !noresult;
        if( str.toLowerCase().endsWith(".pgm") ) return !noresult;
        if( str.toLowerCase().endsWith(".ppm") ) return !noresult;
        if( str.toLowerCase().endsWith(".dmp") ) return !noresult;
        // Any other ending, or a name without one, is rejected.
        return noresult;
    }
    
    /*******************************************************************************************/
}
