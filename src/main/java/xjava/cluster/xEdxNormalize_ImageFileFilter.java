package xjava.cluster;

import java.io.File;
import java.io.FileFilter;

/**
 * File filter so that only image files pass it.
 * 
 *
 */
class xEdxNormalize_ImageFileFilter implements FileFilter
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
        // Only the file name is checked, in any letter case.
        name = name.substring(name.lastIndexOf('/')+1);

        return (name.toLowerCase().endsWith(".tif")||name.toLowerCase().endsWith(".jpg"));
	}
}
