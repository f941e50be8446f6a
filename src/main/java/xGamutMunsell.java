/*
 * Runs the gamut mapping on a list of named Lab samples in the coordinates produced by
 * xMunsell.xLab2Munsell and reports the results. main converts the lightness bounds and every
 * gamut point into those coordinates. It reads samples and names into the static pixelWerte and
 * Namen through xReadPixel, maps each converted sample with PixelConversion and converts the
 * result back to Lab. Samples that end up more than 1.0 from the original in Lab are printed.
 * xMinDimSet then widens a number format to fit every value, and each sample is written to the
 * result file with its old and new values.
 */
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;

import xjava.colorimetry.xLab;
import xjava.printf.xFormat;
import xjava.printf.xParam;

public class xGamutMunsell
{
 /**
  * Set in Lab in main, then replaced by their converted values.
  */
 public static double srcLmin;
 public static double srcLmax;

 public static xPoly srcGamut;
 /**
  * Samples in Lab as read by xReadPixel; Namen holds the matching names at the same index.
  */
 public static nxLab pixelWerte[];
 public static String Namen[];

 private static final boolean DEBUG = true;

 public static void main (String[] args)
 {

  xGamutMunsell G = new xGamutMunsell();
  String srcGamutFile = "Test1.txt";
  String desGamutFile = "Test2.txt";
  String pixelFile    = "Test3.txt";
  String resultFile   = "xGamutMunsell.txt";

  srcLmin = 0.52;
  srcLmax = 90.46;
  double desLmin = 25.0;
  double desLmax = 80.0;
  
  // Each bound is converted as a neutral colour with a = b = 0 and only L is kept, so LConversion
  // works in the same coordinates as the converted samples and gamut points.
  srcLmin = xMunsell.xLab2Munsell(new xLab( srcLmin, 0.0 , 0.0 )).LL;
  srcLmax = xMunsell.xLab2Munsell(new xLab( srcLmax, 0.0 , 0.0 )).LL;
  desLmin = xMunsell.xLab2Munsell(new xLab( desLmin, 0.0 , 0.0 )).LL;
  desLmax = xMunsell.xLab2Munsell(new xLab( desLmax, 0.0 , 0.0 )).LL;
  
  System.out.println( "\nsrcGamutFile = "+srcGamutFile+"\n" +
                      "desGamutFile = "+desGamutFile+"\n" +
                      "pixelFile = "+pixelFile+"\n" +
                      "srcLmin = "+srcLmin+"\n" +
                      "srcLmax = "+srcLmax+"\n" +
                      "desLmin = "+desLmin+"\n" +
                      "desLmax = "+desLmax+"\n" );

//--- read Gamuts
  srcGamut = G.xReadPoly( srcGamutFile );
  xPoly desGamut = G.xReadPoly( desGamutFile );
  // xReadPixel returns the count and fills the static fields, so pixelWerte and Namen are valid
  // only after this call.
  int npixel = G.xReadPixel( pixelFile );
  nxLab npixelWerte[] = new nxLab[npixel];

//--- do the mapping ---------

  for( int i=0; i<npixel; i++ )
  {
   // The sample is converted before mapping and converted back afterwards, so the distance below
   // compares two Lab values.
   npixelWerte[i] = G.PixelConversion( pixelWerte[i].fromLab2Munsell(), srcGamut, srcLmin, srcLmax, desGamut, desLmin, desLmax );
   npixelWerte[i] = npixelWerte[i].fromMunsell2Lab();
   // Euclidean distance in Lab between the mapped and original sample; only samples farther than
   // 1.0 are reported, together with their original values.
   double dist = Math.sqrt( (npixelWerte[i].LL-pixelWerte[i].LL)*(npixelWerte[i].LL-pixelWerte[i].LL) + (npixelWerte[i].aa-pixelWerte[i].aa)*(npixelWerte[i].aa-pixelWerte[i].aa) + (npixelWerte[i].bb-pixelWerte[i].bb)*(npixelWerte[i].bb-pixelWerte[i].bb) ); 
   xParam Arg = new xParam();
   if( dist > 1.0)
   {
    xFormat.printf( "%10.7f\n", Arg.put(dist) );
    System.out.println( pixelWerte[i].LL+", "+pixelWerte[i].aa+", "+pixelWerte[i].bb );
    System.out.println();
   }
  }

//--- Ausgabe ----------------
 System.out.println("weiter"); 
 String oLW="0.0",oAW="0.0",oBW="0.0",nLW="0.0",nAW="0.0",nBW="0.0";
 int max_len=0;
 // Each format starts at "0.0" and is widened by every value in its column, while max_len tracks
 // the longest name.
 for( int i=0; i<npixel; i++ )
 {
  max_len = Namen[i].length() > max_len ? Namen[i].length() : max_len;
  oLW = G.xMinDimSet(oLW,pixelWerte[i].LL,8);
  oAW = G.xMinDimSet(oAW,pixelWerte[i].aa,8);
  oBW = G.xMinDimSet(oBW,pixelWerte[i].bb,8);
  nLW = G.xMinDimSet(nLW,npixelWerte[i].LL,8);
  nAW = G.xMinDimSet(nAW,npixelWerte[i].aa,8);
  nBW = G.xMinDimSet(nBW,npixelWerte[i].bb,8);
 }
 System.out.println( max_len+", "+oLW+", "+oAW+", "+oBW+", "+nLW+", "+nAW+", "+nBW+", " );

 xParam Arg = new xParam();
 // Doubled percent signs come out as single ones, so an oLW of "5.1" yields "L=%5.1f". This format
 // is only printed; the lines below use their own fixed widths.
 String format = xFormat.sprintf( "%%4s   Ori: L=%%%sf, a=%%%sf, b=%%%sf   New: L=%%%sf, a=%%%sf, b=%%%sf\n", Arg.put(oLW).put(oAW).put(oBW).put(nLW).put(nAW).put(nBW) );
 System.out.println( format );

 try
 {
  BufferedWriter outp = new BufferedWriter( new FileWriter( resultFile ) );
  String line;
  for( int i=0; i<npixel; i++ )
  {
   line = xFormat.sprintf(
    "%4s   Ori: L=%6.2f, a=%6.2f, b=%5.2f   New: L=%12.8f, a=%11.8f, b=%12.8f\n",
     Arg.put(Namen[i]).put(pixelWerte[i].LL).put(pixelWerte[i].aa).put(pixelWerte[i].bb).put(npixelWerte[i].LL).put(npixelWerte[i].aa).put(npixelWerte[i].bb) );
   System.out.print( line );
   // Writes the line without its final "\n" and ends it with newLine, so the file gets the
   // platform's line separator.
   outp.write( line, 0, line.length()-1 );
   outp.newLine();
  }
  outp.close();
 }
 catch( IOException e )
 { e.printStackTrace(); }
 
  return;
 }

 /**
  * Prints msg and returns one line from standard input, or the exception text in angle brackets on
  * a read error.
  */
 public String xGetFromConsole( String msg )
 {
  BufferedReader consolein = new BufferedReader( new InputStreamReader ( System.in ) );
  String inputString = "";

  System.out.print( msg );
  try
  {  inputString = consolein.readLine(); }
  catch( IOException e )
  {  inputString = "<" + e + ">"; }
  return( inputString );
 }

 /**
  * Parses points as in the image version: blank lines are skipped and non-numeric tokens dropped.
  * Each L, a, b triple is converted through xMunsell.xLab2Munsell before it is added to the
  * polygon. A missing file prints a message and returns an empty xPoly; other errors print the
  * trace and exit.
  */
 public xPoly xReadPoly( String fn )
 {
  double[] wert = new double[16]; 
  xPoly root = new xPoly(), pnt = null;

  try
  {
   BufferedReader inp = new BufferedReader( new FileReader ( fn ) );
   int nnPts = 0;
   for( String line; (line=inp.readLine())!=null; )
   {
    line = line.trim();
    if( line.length() == 0 ) continue;
    int i=0;
    while
    (
     line.indexOf('\011') > 0 ||
     line.indexOf(' ') > 0
    )
    {

     int itab  = line.indexOf('\011');
     int ispc1 = line.indexOf(' ');
     // The space is used when one is present and either no tab exists or the space comes first;
     // otherwise the cut goes at the tab.
     int ispc2 = ispc1 > 0 && (itab < 0 || ispc1 < itab) ? ispc1 : itab;
     String value = line.substring( 0, ispc2 );
     line = line.substring( ispc2 ).trim();
     try{ wert[i++] = Double.parseDouble(value); }
     catch( NumberFormatException e ) { i--; }
    }
    wert[i++] = Double.parseDouble(line);

    // The first three numbers on the line are read as L, a and b, then replaced by their converted
    // values.
    xLab munsell = xMunsell.xLab2Munsell( new xLab( wert[0], wert[1], wert[2] ) );
    wert[0] = munsell.LL;
    wert[1] = munsell.aa;
    wert[2] = munsell.bb;
                                                                 
    if( nnPts == 0 ) { root = new xPoly( nnPts, wert[0], wert[1], wert[2] ); pnt = root.next; }
    else             pnt = pnt.insertAfter( nnPts, wert[0], wert[1], wert[2] );
    nnPts++;
   }
   inp.close();
  }
  catch( IOException e )
  { System.out.println( "File "+fn+" not found" ); }
  catch( Exception e )
  { e.printStackTrace(); System.exit(1); }
  return root;
 }

 /**
  * Counts the lines, sizes pixelWerte and Namen to that count, then rereads from the mark and
  * parses each line into a named Lab sample. Returns the count, which stays 0 when the file cannot
  * be opened.
  */
 public int xReadPixel( String fn )
 {
  String Name = "";
  double wert[] = new double[16]; 
  long sizeOfFile;
  int npixel = 0;
  try
  {
   BufferedReader inp = new BufferedReader( new FileReader ( fn ) );
   sizeOfFile = new File(fn).length();
   // A read-ahead limit of file length plus one keeps the mark valid through the counting pass.
   inp.mark((int)sizeOfFile+1);
   for( String line; (line=inp.readLine())!=null; ) npixel++;
   inp.reset();
   pixelWerte = new nxLab[npixel];
   Namen = new String[npixel];
   int ipix = 0;
   for( String line; (line=inp.readLine())!=null; )
   {
    line = line.trim();
    int i=0;
    while
    (
     line.indexOf('\011') > 0 || 
     line.indexOf(' ') > 0
    )
    {
     int itab  = line.indexOf('\011');
     int ispc1 = line.indexOf(' ');
     int ispc2 = ispc1 > 0 && (itab < 0 || ispc1 < itab) ? ispc1 : itab;
     String value = line.substring( 0, ispc2 );
     line = line.substring( ispc2 ).trim();
     try{ wert[i++] = Double.parseDouble(value); }
     catch( NumberFormatException e ) { i--; Name = value; }
    }
    // The last three numbers on the line, at i-2, i-1 and i, become L, a and b.
    wert[i] = Double.parseDouble(line);
    Namen[ipix] = Name;
    pixelWerte[ipix] = new nxLab();
    pixelWerte[ipix].LL = wert[i-2];
    pixelWerte[ipix].aa = wert[i-1];
    pixelWerte[ipix++].bb = wert[i];
    
   }
   inp.close();
  }
  catch( IOException e )
  { System.out.println( "File "+fn+" not found" ); }
  catch( Exception e )
  { e.printStackTrace(); System.exit(1); }
  return npixel;
 }

// widens the "width.precision" format W so that N fits, precision limited to max
 private String xMinDimSet( String W, double N, int max )
 {
  xParam Arg = new xParam();
  // Example: W "5.1" and N -3.25 give the text "-3.25", which has two decimals, so mn becomes 2.
  // The point is at index 2 and mx-mn is 3, so mx stays 5 and "5.2" is returned.
  int mx = Integer.parseInt( W.substring( 0, W.indexOf('.') ) );
  int mn = Integer.parseInt( W.substring( W.indexOf('.')+1 ) );
  String St = xFormat.sprintf( "%f", Arg.put( N ) );
  while( St.charAt( St.length()-1 ) == '0' )
   St = St.substring( 0, St.length()-1 );
  if( St.indexOf('.') == 0 ) return( W );
  if( mn < St.length()-St.indexOf('.')-1 ) mn = St.length()-St.indexOf('.')-1;
  if( mx-mn < St.indexOf('.') ) mx = St.indexOf('.') + mn + 2;
  // If more decimals than max are needed, the excess comes off the width and the precision is
  // capped at max.
  if( mn > max )
  {
   mx -= mn-max;
   mn = max;
  }
  return( xFormat.sprintf( "%d.%d", Arg.put( mx ).put( mn ) ) );
 }
 
 /**
  * L goes through LConversion. Chroma goes through CConversion using the source and destination
  * results of schnittPolyVektor for the sample's polar vector, and the angle is kept. Works in
  * whatever coordinates the caller passes in.
  */
 public nxLab PixelConversion
  (
   nxLab sPix, xPoly sGamut, double sLmin, double sLmax,
   xPoly dGamut, double dLmin, double dLmax
  )
 {
  xGamutMunsell    P2P;
  xPntPol  polSrc = new xPntPol();
  nxLab    desPix = new nxLab();
  double   cDes;
  
  P2P = new xGamutMunsell();
  desPix.LL = P2P.LConversion( sLmin, sLmax, dLmin, dLmax, sPix.LL );
  polSrc.rr = Math.sqrt( sPix.aa*sPix.aa + sPix.bb*sPix.bb );
  polSrc.ww = xMath.atan( sPix.aa, sPix.bb );

  cDes = P2P.CConversion
  (
   sGamut.schnittPolyVektor( polSrc ), dGamut.schnittPolyVektor( polSrc ), polSrc.rr
  );
  desPix.aa = cDes * Math.cos( polSrc.ww );
  desPix.bb = cDes * Math.sin( polSrc.ww );
  return( desPix );
 }

// für c-Achse
    
 public double CConversion( xPntPol sSrc, xPntPol sDes, double cVor )
 {
  double kk = sDes.rr/sSrc.rr;
   return( kk*cVor*(2+cVor/sSrc.rr*(kk-1)-kk) );
 }

 public double LConversion( double sLmin, double sLmax, double dLmin, double dLmax, double vor )
 {
  double kk = (dLmax-dLmin)/(sLmax-sLmin);
  return( dLmin+(vor-sLmin)*kk );
 }
}
