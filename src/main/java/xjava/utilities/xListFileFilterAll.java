/*
 * Accepts every entry, and xListFiles uses it when it gets a null filter.
 */
package xjava.utilities;

import java.io.File;
import java.io.FileFilter;

class xListFileFilterAll implements FileFilter {
  public xListFileFilterAll() {
  }
  // filter = all
  public boolean accept(File file) {
	    return true;
  }
}
