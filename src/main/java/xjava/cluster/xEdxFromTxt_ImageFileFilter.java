package xjava.cluster;

import java.io.File;
import java.io.FileFilter;

/**
 * File filter to let only image files pass.
 * 
 *
 */
class xEdxFromTxt_ImageFileFilter implements FileFilter
{
    /**
     * Check if the given file is an image file.
     * 
     * @param file  file to be given
     * @return  true if the given file is an image file; otherwise false
     */
	public boolean accept(File file)
	{
        String name = file.getAbsolutePath();
        name = name.replace('\\','/');
        // Only the file name is checked, so a dot in a directory name does not matter.
        name = name.substring(name.lastIndexOf('/')+1);

        return name.toLowerCase().endsWith(".txt");
	}
}
