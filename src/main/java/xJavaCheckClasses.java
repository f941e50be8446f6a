/*
 * Lists, sorted, every source file reached from one Java file through imports beginning with
 * "xjava", following the imports of each found file in turn. getxJavaImports pulls import names
 * from a file, and expandImports turns them into paths under the HOME directory.
 * getRecursivexJavaImports keeps a queue of paths still to read and the paths already read, so
 * each distinct path is read once.
 */
import java.util.Arrays;
import java.util.Vector;

import xjava.environment.xEnv;
import xjava.file.xFile;
import xjava.utilities.xList;

public class xJavaCheckClasses
{
	public static void main( String args[] )
	{
		String root, importParts[];

		root= "E:/Data/Karl/xjava/morph/xzPSD/src/xzPSD.java";
		if( args.length>0 ) root= args[ 0 ];
		importParts= getRecursivexJavaImports( root );

		for( int i=0; i<importParts.length; i++ )
			System.out.println( importParts[ i ] );
	}

	public static String[] getRecursivexJavaImports( String javaFileName )
	{  int i;
		Vector result, passedPackages, packages;
		String j[], ip[];

      result= new Vector();
		passedPackages= new Vector();
		packages= new Vector();

		packages.add( javaFileName );

		while( packages.size()>0 )
		{  ip= expandImports( (String)packages.get( 0 ),
					             getxJavaImports( (String)packages.get( 0 ) ) );

			for( i=0; i<ip.length; i++ )
				if( !passedPackages.contains( ip[ i ] ) && !result.contains( ip[ i ] ) )
				{  packages.add( ip[ i ] );
					result.add( ip[ i ] );
				}

			passedPackages.add( packages.remove( 0 ) );
		}

		j= new String[ result.size() ];
		for( i=0; i<result.size(); i++ ) j[ i ]= (String)result.get( i );

		xSort[] sort= new xSort[ j.length ];
		for( i=0; i<j.length; i++ )
			sort[ i ]= new xSort( j[ i ] );
		Arrays.sort( sort );
		for( i=0; i<j.length; i++ )
			j[ i ]= sort[ i ].value;

		return j;
  	}

	/**
	 * HOME is prefixed with no separator added, so it must end with one. A plain import
	 * "xjava.a.B" becomes HOME+"xjava/a/B.java", and a wildcard "xjava.a.*" lists HOME+"xjava/a/"
	 * through xJavaFileFilter. result doubles when full and is cut to the used count at the end.
	 */
	public static String[] expandImports( String fileName, String[] imports )
	{  int i, imp, newImp;
		String home;
		String[] result, r, candidats;

		home= xEnv.getEnv( "HOME" );
		imp= 0;

		result= new String[ imports.length ];
		for( i=0; i<imports.length; i++ )
		{  if( imp>=result.length )
			{  r= new String[ 2*result.length ];
				System.arraycopy( result, 0, r, 0, result.length );
				result= r;
			}

			if( imports[ i ].endsWith( ".*" ) )
			{  String g= imports[ i ].substring( 0, imports[ i ].length()-1 );
				g= g.replace( '.', '/' );
				candidats= xList.listFiles( home+g, new xJavaFileFilter(), false );

				for( int j=0; j<candidats.length; j++ )
				{  if( imp>=result.length )
					{  r= new String[ 2*result.length ];
						System.arraycopy( result, 0, r, 0, result.length );
						result= r;
					}

					// A wildcard candidate is kept only if its class name, cut after the last
					// separator, occurs anywhere in the importing file.
					if( isInJavaFile( fileName,
						 candidats[ j ].substring( (Math.max( candidats[ j ].lastIndexOf( '\\' ), candidats[ j ].lastIndexOf( '/' ) )+1),
					                             candidats[ j ].lastIndexOf( '.' ) ) ) )
					{  result[ imp++ ]= candidats[ j ].replace( '\\', '/' );
					}
				}
			}
			else
			{  String g=  imports[ i ].replace( '.', '/' );
				result[ imp++ ]= home+g+".java";
			}
		}

		newImp= imp;

		r= new String[ newImp ];
		System.arraycopy( result, 0, r, 0, newImp );
		result= r;

		return result;
	}

	/**
	 * Takes the text after "import" up to the first ';' on each line starting with "import xjava";
	 * such a line without ';' makes substring throw.
	 */
	public static String[] getxJavaImports( String javaFileName )
	{  int i;
		String line, s;
		xFile f;
		String[] result, r;

		i= 0;
		result= new String[ 8 ];

		f=    new xFile( "R", javaFileName );
		while( (line=f.read())!=null )
		{  if( line.trim().startsWith( "import" ) )
			{  s= line.substring( new String( "import" ).length() ).trim();
				if( s.startsWith( "xjava" ) )
				{  String importStatement= s.substring( 0, s.indexOf( ';' ) );
					if( i>=result.length )
					{  r= new String[ 2*result.length ];
						System.arraycopy( result, 0, r, 0, result.length );
						result= r;
					}

					result[ i++ ]= importStatement;
				}
			}
		}
		f.close();

		r= new String[ i ];
		System.arraycopy( result, 0, r, 0, i );
		result= r;
		return result;
	}

	/**
	 * A plain substring test on every line, so a class name inside a longer word also counts; the
	 * whole file is read even after a match.
	 */
	public static boolean isInJavaFile( String javaFileName, String className )
	{  String line;
		xFile f;
		boolean result;

		f= new xFile( "R", javaFileName );

		result= false;
		while( (line=f.read())!=null )
			if( line.indexOf( className )>=0 )
				result= true;

		f.close();

		return result;
	}

	private static class xSort implements Comparable
	{  public static final boolean IGNORECASE= false;

		public String value;

      public xSort( String value )
		{  this.value= value;
		}

		public int compareTo( Object obj )
		{  xSort other= (xSort)obj;

			if( IGNORECASE ) return this.value.compareToIgnoreCase( other.value );
			else
		      return this.value.compareTo( other.value );
		}
	}
}
