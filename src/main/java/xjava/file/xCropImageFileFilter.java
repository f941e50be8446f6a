package xjava.file;

import java.io.File;
import java.io.FileFilter;

/**
 *  Class: xCropImageFileFilter
 *      Simple internal class used by the 'crop images' program.  Tests whether a
 *      file is an image file or not.  The extension of the file is used to recognize it.    
 */
class xCropImageFileFilter implements FileFilter {	
		
	/**
	 * Checks if a file is an image file.  The extension of the file is used to recognize it. 
	 * 
	 * @param file           File to be tested.
	 * @return               true if the file is an image file.
	 */
    public boolean accept(File file)
    {
        //--- get filename
    	String fullname = file.getAbsolutePath();
		// The slash is searched before backslashes are turned into slashes, so on Windows paths
		// slash stays -1 and the whole path is kept; only the ending is tested, so the result is
		// the same.
		int slash = fullname.lastIndexOf('/');
		fullname = fullname.replace('\\','/');
        String file_name = fullname.substring(slash + 1);
        
        // Only .tif and .jpg pass, in any letter case; .tiff, .jpeg and other image types are
        // refused.
        return ((file_name.toLowerCase().endsWith(".tif"))
        	|| (file_name.toLowerCase().endsWith(".jpg")));

    } //--- End of 'accept'
	
    
} //-----  End of 'xCropImageFileFilter' internal class  -----//

//========================================================================//
