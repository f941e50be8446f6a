/*
 * Copies each Java file whose name starts with "x" from an input directory tree to an output
 * directory with the same subdirectory layout, renaming it and rewriting its text. Paths are
 * changed to use "/", cut down to the part below the input directory and split into directory and
 * file name. Each file is then copied line by line. "package xjava" and "import xjava" prefixes
 * become "xava", and every listed class name is replaced by its renamed form.
 */
import java.io.File;

import xjava.file.xFile;
import xjava.printf.xParam;
import xjava.utilities.xUtil;

public class xJavaParser
{
	public static void main( String args[] )
	{
		xFile fin, fout;
		String line, inPar, outDir, newName, dirFileVect[], oldFileVect[], dir, inputParam[];
		int i, index, lastIndex, k;

		xParam param= new xParam().put( "Original Java Directory: " ).
			                        put( "New Java Directory:      " );
		inputParam= xUtil.getInputParam( args, param );
		inPar= inputParam[ 0 ];
		if( inPar.length() == 0 ) return;
		outDir= inputParam[ 1 ];

		File notSet = new File( outDir );
		// When both directories come as arguments, an existing output directory is reused without
		// asking.
		if( notSet.exists() && args.length<2 )
		{  String answer, outDirText= "New Java Directory already exists, overwrite [y/n]? ";
			answer= xUtil.getFromConsole( outDirText );
			if( !answer.toLowerCase().equals( "y" ) ) return;
		}
		else
		   notSet.mkdir();

		xJavaFileFilter fileFilter= new xJavaFileFilter();
		dirFileVect= xUtil.listFiles( inPar, fileFilter );

		while( (index=inPar.indexOf("\\"))>=0 )
		{  String in0= inPar.substring( 0, index );
			String in1= inPar.substring( index+1 );
			inPar= in0+"/"+in1;
		}

		while( (index=outDir.indexOf( "\\" ))>=0 )
		{  String o0= outDir.substring( 0, index );
			String o1= outDir.substring( index+1 );
			outDir= o0+"/"+o1;
		}

		for( i=0; i<dirFileVect.length; i++ )
		{  while( (index=dirFileVect[i].indexOf("\\"))>=0 )
			{  String in0= dirFileVect[ i ].substring( 0, index );
				String in1= dirFileVect[ i ].substring( index+1 );
				dirFileVect[ i ]= in0+"/"+in1;
			}

			// The input directory is found case-insensitively, and everything up to its end is
			// dropped. Example: input "C:\src" and file "C:\src\geo\xVect.java" give
			// "geo/xVect.java", then directory "geo/" and name "xVect.java".
			index= dirFileVect[ i ].toLowerCase().indexOf( inPar.toLowerCase() );
			index= index+inPar.length();
			dirFileVect[ i ]= dirFileVect[ i ].substring( index );
			if( dirFileVect[ i ].indexOf( "/" )==0 )
				dirFileVect[ i ]= dirFileVect[ i ].substring( 1 );
		}

		oldFileVect= new String[ dirFileVect.length ];
		for( k=0; k<dirFileVect.length; k++ )
		{  oldFileVect[ k ]= dirFileVect[ k ];
			if( dirFileVect[ k ].indexOf( '/' )>=0 )
			{  int ind;

				while( (ind= oldFileVect[ k ].indexOf( '/' ))>=0 )
			       oldFileVect[ k ]= oldFileVect[ k ].substring( ind+1 );

				dirFileVect[ k ]= dirFileVect[ k ].substring( 0, dirFileVect[ k ].lastIndexOf( '/' )+1 );
			}
			else
				dirFileVect[ k ]= "";
		}

		System.out.println();
		dir= null;
		for( i=0; i<dirFileVect.length; i++ )
		{  System.out.println( dirFileVect[ i ]+oldFileVect[ i ] );

			dir= dirFileVect[ i ];

// lege die Verzeichnisstruktur in outDir an
			String tmp=outDir;
			// Creates each level of the relative directory under outDir, making only the levels
			// that do not exist yet.
			while( dir.indexOf( "/" )>=0 )
			{  tmp= tmp+"/"+dir.substring( 0, dir.indexOf( "/" ) );
				dir= dir.substring( dir.indexOf( "/" )+1 );
				
				File f= new File( tmp );
				if( !f.exists() ) f.mkdir();
			}

			if( oldFileVect[ i ].startsWith( "x" ) )
			{  fin=  new xFile();
				fout= new xFile();
				newName= oldFileVect[ i ];

				fin.open( "R", inPar+"/"+dirFileVect[ i ]+newName );
				// The new name is "X", then the second character in lower case, then the rest, so
				// "xVect.java" becomes "Xvect.java"; one- and two-character names become "X" or
				// "X" plus that character.
				if( newName.length()>1 )
				{  if( newName.length()>2 )
						newName= "X"+newName.substring( 1, 2 ).toLowerCase() + newName.substring( 2 );
					else
						newName= "X"+newName.substring( 1, 2 ).toLowerCase();
				}
				else newName= "X";

				fout.open( "W", outDir+"/"+dirFileVect[ i ]+newName );

				while( (line= fin.read() )!=null )
				{  String pack= new String( "package xjava" );
      		String impp=  new String( "import xjava");

					if( line.trim().startsWith( pack ) )
					{  if( line.length() > pack.length() )
						   line= "package xava"+line.substring( pack.length() );
			   		else line= "package xava";
					}

					if( line.trim().startsWith( impp ) )
					{  if( line.length() > impp.length() )
						   line= "import xava"+line.substring( impp.length() );
			   		else line= "import xava";
					}

					for( k=0; k<oldFileVect.length; k++ )
					{  String classe= oldFileVect[ k ].substring( 0, oldFileVect[ k ].length()-5 );
						if( classe.length()>1 )
						{  String newClasse;
							if( classe.length()>2 )
          		    newClasse= "X"+classe.substring( 1, 2 ).toLowerCase()+classe.substring( 2 );
         			  else
						   {  newClasse= "X"+classe.substring( 1, 2 ).toLowerCase();
								System.out.println( "Achtung!!!!!!!!!!!!!!!!!!" );
						   }

							while( (lastIndex= line.indexOf( classe ))>=0 )
						   {  line= line.substring( 0, lastIndex )+newClasse+
								 	  line.substring( lastIndex+classe.length() );
							}
						}
					}
					fout.write( line );
				}

				if( line!=null )
					System.out.println( line );

				fin.close();
				fout.close();
			}
		}
	}
}
