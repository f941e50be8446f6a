/*
 * Accepts every directory and any file whose name starts with a lowercase "x" and ends in ".java"
 * in any letter case.
 */
package xjava.utilities;

import java.io.File;
import java.io.FileFilter;

class xJavaFileFilter implements FileFilter
{
	public boolean accept(File file) {
		// accept directories and x*.java files
		String filename = file.getName();
		if (file.isDirectory() || (filename.startsWith("x") && ((filename.toLowerCase()).endsWith(".java")))) {
			return true;
		}
		else return false;
	}
}
