package xjava.cluster;

import java.io.File;
import java.io.FileFilter;

/**
 * File filter to let only image files pass (gray level or RGB images for k-means clustering).
 */
class xImageFileFilterKMeansImage implements FileFilter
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
		// Backslashes become slashes so the last name is also found in Windows paths; lower case
		// lets ".JPG" match.
		name = name.replace('\\','/');
		name = name.substring(name.lastIndexOf('/')+1).toLowerCase();

		// Only the name is tested, so a directory named like an image passes as well.
		return name.endsWith(".tif") || name.endsWith(".tiff") || name.endsWith(".jpg") ||
			name.endsWith(".jpeg") || name.endsWith(".png") || name.endsWith(".gif") ||
			name.endsWith(".bmp");
	}
}
