/*
 * Accepts only files whose name, taken after the last slash or backslash of the absolute path,
 * ends in ".txt" in any letter case.
 */
package xjava.postscript;

import java.io.File;
import java.io.FileFilter;

class xPhDiaImageFileFilter implements FileFilter {
    public xPhDiaImageFileFilter() {
    }

    public boolean accept(File f) {
        String fnam = f.getAbsolutePath();
        fnam = fnam.replace('\\', '/');
        fnam = fnam.substring(fnam.lastIndexOf('/') + 1);
	fnam = fnam.toLowerCase();

	/* accept txt files. */
        return fnam.endsWith(".txt");
    }
}
