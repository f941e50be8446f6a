/*
 * Matches the absolute path, with slashes and with "/./" collapsed, against a wildcard pattern
 * held by xWildcardMatchStr. With doRecursive set, every directory is accepted without matching,
 * so xListFiles can descend into it.
 */
package xjava.utilities;

import java.io.File;
import java.io.FileFilter;

class xListFileFilterWildcard implements FileFilter {
	public xWildcardMatchStr ww=null;
	public boolean doRecursive=false;
	public xListFileFilterWildcard(String filename, boolean doRecursive) {
		ww=new xWildcardMatchStr(filename,true);
		this.doRecursive =doRecursive;
	}
    public boolean accept(File file) {
    	if (doRecursive && file.isDirectory()) {
    		return true;
    	}
	    String filename = file.getAbsolutePath();
	    filename= filename.replace('\\','/');
	    while (filename.indexOf("/./")>=0) filename=filename.substring(0,filename.indexOf("/./"))+filename.substring(filename.indexOf("/./")+2);
	    return ww.match(filename);
  }
}
