/*
 * Accepts only files whose path ends in ".tif" or ".jpg", in any letter case, as a
 * java.io.FileFilter.
 */
package xjava.utilities;

import java.io.File;
import java.io.FileFilter;

public class xListImageFilter implements FileFilter{
	
	public boolean accept(final File f){
		String q = f.getAbsolutePath();
		String p = q.replace('\\','/').substring(q.lastIndexOf('/') + 1);
		return	p.toLowerCase().endsWith(".tif") ||
				p.toLowerCase().endsWith(".jpg");
	}
}
