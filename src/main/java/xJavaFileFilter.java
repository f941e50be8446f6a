import java.io.File;
import java.io.FileFilter;

class xJavaFileFilter implements FileFilter
{
  public boolean accept( File pathname )
	{  boolean b;
		String name, abspath;

		abspath= pathname.getAbsolutePath();
		name= abspath.substring( abspath.lastIndexOf( "\\" )+1 );
		
		// Directories pass so listings can descend. Files need a leading "x" and a ".java" ending
		// in any case.
		b= 	pathname.isDirectory() ||
           (name.startsWith( "x" ) && name.toLowerCase().endsWith( ".java" ) );
  		return b;
  }
}
