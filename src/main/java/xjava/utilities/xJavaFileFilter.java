package xjava.utilities;

import java.io.File;
import java.io.FileFilter;

class xJavaFileFilter implements FileFilter
{
	public boolean accept(File file) {
		// accept directories and x*.java files
		String filename = file.getAbsolutePath();
		// Cuts at the last backslash only, so with forward slashes the whole path is tested
		// against the x prefix.
		filename= filename.substring(filename.lastIndexOf("\\")+1);
		// Directories pass so a recursive listing can descend into them.
		if (file.isDirectory() || (filename.startsWith("x") && ((filename.toLowerCase()).endsWith(".java")))) {
			return true;
		}
		else return false;
	}
}
