/*
 * Accepts directories and files whose name, taken after the last backslash, ends in ".java" in any
 * letter case.
 */
import java.io.File;
import java.io.FileFilter;

class xMatfileFilter implements FileFilter {

  public boolean accept(File file) {
    // get the filename
    String s = file.getAbsolutePath();
    String fn= s.substring(s.lastIndexOf("\\") + 1);
    return file.isDirectory() || fn.toLowerCase().endsWith(".java");
    }
  }
