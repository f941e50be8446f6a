/*
 * Accepts .txt files, ignoring case, whose names start with the given prefix. The constructor
 * lower-cases the prefix once, so each accept call compares lower-cased strings.
 */
package xjava.particle;

import java.io.File;
import java.io.FileFilter;

class
xTextFileFilter implements FileFilter
{
	public String preambleProp = null;
	public xTextFileFilter(String preambleProp_){
		preambleProp = preambleProp_.toLowerCase();
	}
	public boolean
	accept(File pathname)
	{
	String path = pathname.getAbsolutePath();
	String filename = path.replace('\\', '/').substring(path.lastIndexOf('/') + 1);
		if(filename.indexOf("/")>=0) filename = filename.substring(filename.lastIndexOf("/") + 1, filename.length());
		return filename.toLowerCase().endsWith(".txt") && (preambleProp==null || filename.toLowerCase().startsWith(preambleProp));
	}
}
