/*
 * Reads a file made of five text lines followed by raw 8-byte little-endian doubles and prints
 * them as a table. The fifth line gives the column and row counts after a colon. The values arrive
 * column by column and are stored row by row.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import xjava.printf.xFormat;
import xjava.printf.xParam;

 public class xGetBin
 {
  private static final int MAXBUF = 8;
  private FileInputStream inp = null;
  private BufferedReader binp = null;
  private String filnam = "";

  public static void main( String[] args )
  {
   byte[] buf = new byte[MAXBUF];
   String line = "", value;
   int columns, rows, count;
   
   xGetBin GB = new xGetBin();
   
   if( GB.filnam.length() == 0 )
   {
    if( args.length > 0 ) GB.filnam = args[0];
    else GB.filnam = xUtil.getFromConsole( "enter file name: " );
   }

   try
   {
    GB.binp = new BufferedReader( new FileReader( GB.filnam ) );
    for( int i=0; i<5; i++ )
 	 {
     // After the loop, line holds the fifth line; the text before its colon is ignored.
     line = GB.binp.readLine(); 
 	 }
 	 GB.binp.close();

    value = line.substring( line.indexOf(':')+1 );
    columns = Integer.parseInt( value.substring( 0, value.indexOf(',') ) );
    rows = Integer.parseInt( value.substring( value.indexOf(',')+1 ) );
   }
   catch( IOException e ) { return; }

   System.out.println( "# columns: " + columns + ", # rows: " + rows );
   double[] bin = new double[rows*columns];

   try
   {
    GB.inp = new FileInputStream( new File( GB.filnam ) );
    count = 0;
 	while( count < 5 ) if( GB.inp.read() == 10 ) count++;

    count = 0;
 	while( (GB.inp.read( buf )) == MAXBUF )
 	{
     // assemble a little-endian double
     long nn, n = 0;
     for( int i = 0; i < MAXBUF; i++ )
 	 {
      // Turns the signed byte into 0 to 255 before shifting it into place.
      nn = (buf[i] < 0) ? 256 + buf[i] : buf[i];
      n += (nn << 8*i);
 	 }
 	 double number = Double.longBitsToDouble(n);
     // With 2 rows, count 1 goes to row 1 of column 0, and count 2 goes to row 0 of column 1.
     bin[columns*(count%rows) + count/rows] = number;
 	 count++;
 	}
 	GB.inp.close();
   }
   catch( IOException e ) { return; }
   for( int i = 0; i < rows; i++ )
   {
    for( int j = 0; j < columns; j++ )
     xFormat.printf( "%14.8f\t", new xParam().put( bin[i*columns + j] ) );
    xFormat.printf( "\r\n" );
   }
  }
 }
