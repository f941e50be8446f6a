/*
 * Accepts directories and files whose name ends in ".txt", ignoring case.
 */
import java.io.File;
import java.io.FileFilter;

class xFileFilter implements FileFilter {
    public boolean accept(File file) {
        String filename = file.getAbsolutePath();
        String desired = filename.substring(filename.lastIndexOf("\\")+1);

        return file.isDirectory()||desired.toLowerCase().endsWith(".txt");
    }
}
