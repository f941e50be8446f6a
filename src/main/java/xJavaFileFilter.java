/*
 * Accepts directories, and files whose name starts with "x" and ends with ".java" in any letter
 * case.
 */
import java.io.File;
import java.io.FileFilter;

class xJavaFileFilter implements FileFilter
{
  public boolean accept( File pathname )
	{  boolean b;
		String name;

		name= pathname.getName();
		
		b= 	pathname.isDirectory() ||
           (name.startsWith( "x" ) && name.toLowerCase().endsWith( ".java" ) );
  		return b;
  }
}
