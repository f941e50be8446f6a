/*
 * Accepts only files whose name ends in .tif or .jpg, in any letter case.
 */
package xjava.matrix;

import java.io.File;
import java.io.FileFilter;

class xImageFileFilter implements FileFilter
{
	public boolean accept(File pathname)
	{
		String path = pathname.getAbsolutePath();
		// Unifies separators so either slash style splits off the name.
		String fn = path.replace('\\','/');
		fn = fn.substring(fn.lastIndexOf('/')+1);
		return fn.toLowerCase().endsWith(".tif")||fn.toLowerCase().endsWith(".jpg");
	}
}
