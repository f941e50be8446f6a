/*
 * Accepts a file whose name, after the last slash or backslash, ends in .tif or .jpg, in any case.
 */
package xjava.filter;

import java.io.File;
import java.io.FileFilter;

class xImageFileFilter implements FileFilter {
	public boolean accept(File pathname) {
		String path = pathname.getAbsolutePath();
		String name = path.replace('\\','/');
		   name = name.substring(name.lastIndexOf('/')+1);
		return ((name.toLowerCase()).endsWith(".tif") || (name.toLowerCase()).endsWith(".jpg"));
	}
}
