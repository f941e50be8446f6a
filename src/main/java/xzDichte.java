import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import xjava.printf.xFormat;
import xjava.printf.xParam;

/**
 * Reads a density filter and a folder of spectrum files, then writes X, Y, Z and CMYK densities
 * for each file to xResult.txt and the console.
 */
public class xzDichte
{
 public  static final boolean DEBUG = false;
 private static String        titel;
 /**
  * Filled by getSpectrum as a side effect, together with titel, so each must be read right after
  * that call.
  */
 private static double[]      xyz = new double[3]; //keep X,Y,Z list of the spectrum
 private static CMYK          dichte; //keep CMYK list of the spectrum

 public  static void  main( String[] args )
 {
  String           dirNam = "";
  xParam           param = new xParam();

  if( args.length == 1 )
  {
   dirNam = args[0];
  } //end if
  else
  {
   System.out.println( "Usage: java xzDichte directoryname" );
   System.exit(0);
  } //end else

  CMYK[]           filter = getCMYKFilter("Filter.txt"); //get filter from file

  xStringList      fileList = xmakeFileList.xListFiles( dirNam, new xFileFilter() );

  xStringList      res0 = new xStringList();
  xStringList      res = res0;
  xStringList      onf = fileList;
  // The file list is circular with a head entry: step forward first, then stop once the next entry
  // is the head again.
  do
  {
   onf = onf.next;

   File fil = new File( onf.anotherString );
   double[] spectrum = getSpectrum( fil.getAbsolutePath() );

   String  resOut =
    xFormat.sprintf( "Titel: %s\r\nX = %6.4f, Y = %6.4f, Z = %6.4f\r\n", param.put(titel).put(xyz[ 0 ]).put(xyz[ 1 ]).put(xyz[ 2 ]) );
   dichte = xdichte( filter, spectrum );
   // The title picks which density is reported; the first matching color name wins, in the order
   // cyan, magenta, yellow, black.
   if( titel.toLowerCase().indexOf("cyan") >= 0 )
   {
    resOut += xFormat.sprintf( "Cyan = %6.4f\r\n", param.put(dichte.CC) );
   } //end if
   else if( titel.toLowerCase().indexOf("magenta") >= 0 )
   {
    resOut += xFormat.sprintf( "Magenta = %6.4f\r\n", param.put(dichte.MM) );
   } //end if
   else if( titel.toLowerCase().indexOf("yellow") >= 0 )
   {
    resOut += xFormat.sprintf( "Yellow = %6.4f\r\n", param.put(dichte.YY) );
   } //end if
   else if( titel.toLowerCase().indexOf("black") >= 0 )
   {
    resOut += xFormat.sprintf( "Black = %6.4f\r\n", param.put(dichte.KK) );
   } //end if
   else //report all four densities
   {
    resOut += xFormat.sprintf( "C = %6.4f, M = %6.4f, Y = %6.4f, K = %6.4f\r\n",
     param.put(dichte.CC).put(dichte.MM).put(dichte.YY).put(dichte.KK) );
   } //end else

   res.add( resOut );

  } while( onf.next != fileList ); //scan through the list
 
  try
  {
   BufferedWriter   fileOut = new BufferedWriter( new FileWriter( "xResult.txt" ) );
   do
   {
    res = res.next;
    // Writes the text minus its final character; every entry ends in CRLF, so only the LF is
    // dropped, and the two newLine calls add the blank line.
    fileOut.write( res.anotherString, 0, res.anotherString.length() - 1 );
    fileOut.newLine();
    fileOut.newLine();
    System.out.println( res.anotherString );
   } while( res.next != res0 );

   fileOut.close();
  } //end try
  catch( IOException e )
  {
   e.printStackTrace();
  } //end catch

 } //end main

 public static CMYK[] getCMYKFilter( String filename )
 {
  int  count = 0;
  BufferedReader input = null;

  CMYK[] filter = null;
  try
  {
   input = new BufferedReader( new FileReader( filename ) );
   // The read-ahead limit is the file length plus one, so reset can rewind after a full counting
   // pass.
   input.mark( (int)( new File( filename ) ).length() + 1 );

   while( ( input.readLine() ) != null ) //read through the file, to find out the size of the filter
   {
    count++;
   }
   input.reset(); //rewind

   // The first line is a comment, so the filter has one row per remaining line.
   filter = new CMYK[ count - 1 ]; //first line of comment is not counted

   String readstr;
   input.readLine(); //skip first line of comment
   int  count2 = 0;
   while( ( readstr = input.readLine() ) != null )
   {
    filter[ count2 ] = new CMYK();

    // Each row holds C, M, Y and K separated by tabs; a row with fewer than three tabs throws and
    // ends the program through the format message.
    int ind1 = readstr.indexOf('\t'); //looking for the first TAB
    String cyan = readstr.substring( 0, ind1 );
    filter[ count2 ].CC = Double.parseDouble( cyan );

    readstr = readstr.substring( ind1 ).trim();
    ind1 = readstr.indexOf('\t'); //looking for the second TAB
    String magenta = readstr.substring( 0, ind1 );
    filter[ count2 ].MM = Double.parseDouble( magenta );

    readstr = readstr.substring( ind1 ).trim();
    ind1 = readstr.indexOf('\t'); //looking for the third TAB
    String yellow = readstr.substring( 0, ind1 );
    filter[ count2 ].YY = Double.parseDouble( yellow );

    readstr = readstr.substring( ind1 ).trim();
    String black = readstr;
    filter[ count2 ].KK = Double.parseDouble( black );

    count2++;
   } //end while

   input.close();

  } //end try
  catch( IOException e )
  {
   System.out.println( "File "+filename+" not found" );
   System.exit( 0 );
  } //end catch
  catch( Exception e )
  {
   System.out.println( "File "+filename+" does not have correct format" );
   System.exit( 0 );
  } //end catch

  return  filter;
 } //end getCMYKFilter()

 public static double[] getSpectrum( String filename )
 {
  int  count = 0;
  double[] spectrum = null;
  BufferedReader input = null;

  try
  {
   input = new BufferedReader( new FileReader( filename ) );
   input.mark( (int)( new File( filename ) ).length() + 1 );

   while( ( input.readLine() ) != null ) //read through the file, to find out the size of Spectum
   {
    count++;
   }
   input.reset(); //rewind

   //read the title from the first line
   titel = input.readLine();
   int ind = -1;
   if( ( ind = titel.indexOf('\t') ) >= 0 )
   {
    titel = titel.substring( ind ).trim();
   } //end if
   String xyzStr;
   for( int k=0; k < 2; k++ )
   {
    xyzStr = input.readLine(); //skip two header lines
   } //end for
   for( int i=0; i < 3; i++ ) //read X,Y,Z
   {
    xyzStr = input.readLine();
    String xyz0 = xyzStr.substring( xyzStr.indexOf('\t') ).trim();
    xyz[ i ] = Double.parseDouble( xyz0 );
   } //end for
   for( int k=0; k < 4; k++ )
   {
    input.readLine(); //skip the rest of the header
   } //end for
 
   String   readstr;
   int      xxx = 0;
   // The header has 10 lines: title, two skipped lines, three X Y Z lines and four more skipped
   // lines; every data line then gives one value taken after its first tab.
   spectrum = new double[ count-10 ]; //skip file header, 10 lines
 
   while( ( readstr = input.readLine() ) != null )
   {
    String readstr0 = readstr.substring( readstr.indexOf('\t') ).trim(); //looking for the first Tab

    spectrum[ xxx ] = Double.parseDouble( readstr0 );
    xxx++;
   } //end while

   input.close();

  } //end try
  catch( IOException e )
  {
   System.out.println( "File "+filename+" not found" );
   System.exit( 0 );
  } //end catch
  catch( Exception e )
  {
   System.out.println( "File "+filename+" does not have correct format" );
   System.exit( 0 );
  } //end catch

  return  spectrum;
 } //end getSpectrum()

 /**
  * Each density is minus the base-10 log of the sum of the filter weight times the spectrum value;
  * for a sum of 0.01 this gives 2.0.
  */
 public static CMYK xdichte( CMYK[] filter, double[] spectrum )
 {
  CMYK res = new CMYK();

  // A length mismatch is reported; a spectrum shorter than the filter ends the run.
  if( spectrum.length != filter.length )
  {
   System.out.println( "filter does not have the same length as the spectrum" );
   if( spectrum.length < filter.length )
   {
    System.exit( 0 );
   } //end if
  } //end if

  //logarithmically transform the color
  res.CC = 0.0;
  for( int i=0; i < filter.length; i++ )
  {
   res.CC += filter[ i ].CC * spectrum[ i ];
  } //end for
  // A sum of zero gives positive infinity and a negative sum gives NaN.
  res.CC = -Math.log( res.CC ) / Math.log( 10 );

  res.MM = 0.0;
  for( int i=0; i < filter.length; i++ )
  {
   res.MM += filter[ i ].MM * spectrum[ i ];
  } //end for
  res.MM = -Math.log( res.MM ) / Math.log( 10 );

  res.YY = 0.0;
  for( int i=0; i < filter.length; i++ )
  {
   res.YY += filter[ i ].YY * spectrum[ i ];
  } //end for
  res.YY = -Math.log( res.YY ) / Math.log( 10 );

  res.KK = 0.0;
  for( int i=0; i < filter.length; i++ )
  {
   res.KK += filter[ i ].KK * spectrum[ i ];
  } //end for
  res.KK = -Math.log( res.KK ) / Math.log( 10 );

  return  res;
 } //end xdichte()

} //end xzDichte
