package xjava.morph;

import java.io.File;
import java.io.FileFilter;

// returns true if filename ends with .tif or .jpg

class xLabeln_ImageFileFilter
		implements FileFilter
	{
	/**
	 * Only the last path part is tested, with any case, after backslashes are turned into slashes.
	 */
	public boolean accept(File file) {
		String filename = file.getAbsolutePath() ;
		filename = filename.replace('\\','/') ;
		filename = filename.substring(filename.lastIndexOf('/')+1) ;
		return filename.toLowerCase().endsWith(".tif")
			|| filename.toLowerCase().endsWith(".jpg") ;
		}
	}
