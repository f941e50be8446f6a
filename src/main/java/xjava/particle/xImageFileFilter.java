/*
 * Accepts files whose name ends in .tif or .jpg, ignoring case.
 */
package xjava.particle;

import java.io.File;
import java.io.FileFilter;

class
xImageFileFilter implements FileFilter
{
public boolean
accept(File pathname)
{
String path = pathname.getAbsolutePath();
String lastname = path.replace('\\', '/').substring(path.lastIndexOf('/') + 1);

	return  lastname.toLowerCase().endsWith(".tif") || lastname.toLowerCase().endsWith(".jpg");
}
}
