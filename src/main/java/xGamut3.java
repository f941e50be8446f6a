/*
 * Remaps the colours of an image from a source gamut into a destination gamut in Lab, then saves
 * the result as a new image. main reads both gamut boundaries with readPoly and converts every
 * pixel from RGB to Lab through xColorimetry. It passes each pixel to pixelConversion and converts
 * the result back to RGB before saving. pixelConversion maps lightness linearly with lConversion
 * and rescales chroma with cConversion, keeping the pixel's angle in the a-b plane. srcLmin and
 * srcLmax are static and are set by main. readPixel parses named Lab triples from text into nxLab
 * records and the static Namen array.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;

import xjava.colorimetry.xColorimetry;
import xjava.imagegrabber.xImageGrabber;
import xjava.printf.xFormat;
import xjava.printf.xParam;

public class xGamut3
{
 /**
  * Lightness range of the source gamut; main sets it and passes it to pixelConversion as
  * arguments.
  */
 public static double srcLmin;
 public static double srcLmax;

 public static xPoly srcGamut;
 /**
  * Names filled by readPixel, one per parsed line, at the same index as the returned pixels.
  */
 public static String Namen[];

 private static final boolean DEBUG = true;

 public static void main (String[] args)
 {
  xGamut3 G = new xGamut3();
  String answer = null;
  String srcGamutFile = "Test1.txt";
  String desGamutFile = "Test2.txt";
  String fn = "E:/Data/Kim/Bilder/Tif/flowers.tif";
  String resultImage = "nflowers.tif";

  // These ranges are mapped onto each other by lConversion; with them, L = 50 becomes about 55.26.
  srcLmin = 0.52;
  srcLmax = 90.46;
  double desLmin = 25.0;
  double desLmax = 80.0;
  
  System.out.println( "\nsrcGamutFile = "+srcGamutFile+"\n" +
                      "desGamutFile = "+desGamutFile+"\n" +
                      "imageFile    = "+fn+"\n" +
                      "resultImage  = "+resultImage+"\n" +
                      "srcLmin      = "+srcLmin+"\n" +
                      "srcLmax      = "+srcLmax+"\n" +
                      "desLmin      = "+desLmin+"\n" +
                      "desLmax      = "+desLmax+"\n" );
  
//--- read Gamuts
  srcGamut = G.readPoly( srcGamutFile );
  xPoly desGamut = G.readPoly( desGamutFile );

  xImageGrabber IMG = new xImageGrabber( fn );
  IMG.display();
  if( IMG == null ) System.exit(0); 

  int[] rgb = IMG.getInpPixels(); 
  if( rgb == null )
  {
   System.out.println( "getting pixel data failed" );
   System.exit(0);
  }
  
  // The pixel array holds three ints per pixel, R, G and B in turn, so pixel i occupies indices
  // 3*i to 3*i+2.
  int bytes = rgb.length/3;
  nxLab[] pixel = new nxLab[bytes];

  xColorimetry xCol = new xColorimetry();
    
  for( int i=0; i<bytes; i++ )
  {
   // Channel values from 0 to 255 are scaled to 0 to 100 before conversion; 255 becomes 100.0.
   xCol.setVal( rgb[3*i+0]*100.0/255.0 , rgb[3*i+1]*100.0/255.0 , rgb[3*i+2]*100.0/255.0, "RGB" );
   xCol = xCol.RGB2XYZ().XYZ2Lab(null);
   pixel[i] = new nxLab();
   pixel[i].LL = xCol.get1();
   pixel[i].aa = xCol.get2();
   pixel[i].bb = xCol.get3();
  }

//--- do the mapping ---------

  nxLab[] npixel = new nxLab[bytes];
  for( int i=0; i<bytes; i++ )
  {  npixel[i] = G.pixelConversion( pixel[i], srcGamut, srcLmin, srcLmax, desGamut, desLmin, desLmax ); }

//--- transform output pixel to rgb fill result ---------

  for( int i=0; i<bytes; i++ )
  {
   xCol.setVal( npixel[i].LL , npixel[i].aa , npixel[i].bb, "Lab" );
   xCol = xCol.Lab2XYZ(null).XYZ2RGB();
   // The factor 2.55 undoes the 100/255 scale, and the int cast truncates, so 99.9 gives 254.
   rgb[3*i+0] = (int)(2.55*xCol.get1());
   rgb[3*i+1] = (int)(2.55*xCol.get2());
   rgb[3*i+2] = (int)(2.55*xCol.get3());
  }
  // The mapped values were written back into the same rgb array, which now becomes the output
  // pixels.
  IMG.setOutPixels( rgb );
  IMG.display();

  IMG.writeOutImage(resultImage);
  
  return;
 }

 /**
  * Prints msg and reads one line from standard input. A read error comes back as the exception
  * text in angle brackets rather than being thrown.
  */
 public String getFromConsole( String msg )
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
  * Builds a gamut polygon from a text file of points, numbered from 0 in file order. A missing
  * file prints a message and returns the empty xPoly created up front. Any other error, such as a
  * final token that is not a number or more than 16 numbers on one line, prints the stack trace
  * and ends the program.
  */
 public xPoly readPoly( String fn )
 {
  double[] wert = new double[16]; 
  xPoly root = new xPoly(), pnt = null;

  try
  {
   BufferedReader inp = new BufferedReader( new FileReader ( fn ) );
   int nnPts = 0;
   // Each line is one point whose first three numeric tokens go to the polygon; blank lines are
   // skipped, no line is counted as a header.
   for( String line; (line=inp.readLine())!=null; )
   {
    line = line.trim();
    if( line.length() == 0 ) continue;
    int i=0;
    // Each pass splits one token off the trimmed line; the final token stays in line and is parsed
    // after the loop.
    while
    (
     line.indexOf('\011') > 0 ||
     line.indexOf(' ') > 0
    )
    {
     int itab  = line.indexOf('\011');
     int ispc1 = line.indexOf(' ');
     // The cut goes at whichever separator comes first: for "1.0\t2.0 3.0" the tab is at 3 and the
     // space at 7, so the token is "1.0".
     int ispc2 = ispc1 > 0 && (itab < 0 || ispc1 < itab) ? ispc1 : itab;
     String value = line.substring( 0, ispc2 );
     line = line.substring( ispc2 ).trim();
     // A non-numeric token is dropped by undoing the increment, so only numbers fill wert.
     try{ wert[i++] = Double.parseDouble(value); }
     catch( NumberFormatException e ) { i--; }
    }
    wert[i++] = Double.parseDouble(line);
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
  * Reads the file twice: the first pass counts lines to size pixel and Namen, and the second,
  * after reset, parses each line into one entry. Unlike readPoly, blank lines are counted and must
  * parse too.
  */
 public nxLab[] readPixel( String fn )
 {
  String Name = "";
  double wert[] = new double[16]; 
  long sizeOfFile;
  nxLab pixel[] = null;
  int npixel = 0;
  try
  {
   BufferedReader inp = new BufferedReader( new FileReader ( fn ) );
   sizeOfFile = new File(fn).length();
   // The read-ahead limit of file length plus one keeps the mark valid while the counting pass
   // reads to the end.
   inp.mark((int)sizeOfFile+1);
   for( String line; (line=inp.readLine())!=null; ) npixel++;
   inp.reset();
   pixel = new nxLab[npixel];
   Namen = new String[npixel];
   npixel = 0;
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
    // i is not incremented here, so the last three numbers sit at i-2, i-1 and i and become L, a
    // and b; each line needs at least three.
    wert[i] = Double.parseDouble(line);
    Namen[npixel] = Name;
    pixel[npixel] = new nxLab();
    pixel[npixel].LL = wert[i-2];; 
    pixel[npixel].aa = wert[i-1];
    pixel[npixel++].bb = wert[i];
   }
   inp.close();
  }
  catch( IOException e )
  { System.out.println( "File "+fn+" not found" ); }
  catch( Exception e )
  { e.printStackTrace(); System.exit(1); }
  return pixel;
 }

// widens the "width.precision" format W so that N fits, precision limited to max
 private String minDimSet( String W, double N, int max )
 {
  xParam Arg = new xParam();
  // Example: W "0.0" and N 12.5 trim to "12.5", which has one decimal, so mn becomes 1. The
  // integer part needs 2 places but mx-mn is -1, so mx becomes 2+1+2 = 5 and "5.1" is returned.
  int mx = Integer.parseInt( W.substring( 0, W.indexOf('.') ) );
  int mn = Integer.parseInt( W.substring( W.indexOf('.')+1 ) );
  String St = xFormat.sprintf( "%f", Arg.put( N ) );
  while( St.charAt( St.length()-1 ) == '0' )
   St = St.substring( 0, St.length()-1 );
  if( St.indexOf('.') == 0 ) return( W );
  if( mn < St.length()-St.indexOf('.')-1 ) mn = St.length()-St.indexOf('.')-1;
  if( mx-mn < St.indexOf('.') ) mx = St.indexOf('.') + mn + 2;
  // When more decimals than max are needed, the width shrinks by the excess and the precision is
  // capped at max.
  if( mn > max )
  {
   mx -= mn-max;
   mn = max;
  }
  return( xFormat.sprintf( "%d.%d", Arg.put( mx ).put( mn ) ) );
 }

 /**
  * Lightness goes through lConversion. a and b become chroma rr and angle ww, and the chroma is
  * rescaled by cConversion from the results schnittPolyVektor gives for this vector in each gamut.
  * a and b are then rebuilt from the new chroma with the same angle, cos for a and sin for b.
  */
 public nxLab pixelConversion
  (
   nxLab sPix, xPoly sGamut, double sLmin, double sLmax,
   xPoly dGamut, double dLmin, double dLmax
  )
 {
  xGamut3    P2P;
  xPntPol  polSrc = new xPntPol();
  nxLab    desPix = new nxLab();
  double   cDes;

  P2P = new xGamut3();
  desPix.LL = P2P.lConversion( sLmin, sLmax, dLmin, dLmax, sPix.LL );
  polSrc.rr = Math.sqrt( sPix.aa*sPix.aa + sPix.bb*sPix.bb );
  polSrc.ww = xMath.atan( sPix.aa, sPix.bb );

  cDes = P2P.cConversion
  (
   sGamut.schnittPolyVektor( polSrc ), dGamut.schnittPolyVektor( polSrc ), polSrc.rr
  );
  desPix.aa = cDes * Math.cos( polSrc.ww );
  desPix.bb = cDes * Math.sin( polSrc.ww );
  return( desPix );
 }

 /**
  * Rescales chroma cVor by kk, the ratio of destination to source radius. The result is 0 when
  * cVor is 0 and equals the destination radius when cVor equals the source radius. Example: radii
  * 50 and 40 give kk 0.8, and cVor 25 gives 0.8*25*(2+0.5*(-0.2)-0.8) = 22. A source radius of
  * zero makes kk non-finite.
  */
 public double cConversion( xPntPol sSrc, xPntPol sDes, double cVor )
 {
  double kk = sDes.rr/sSrc.rr;
  return( kk*cVor*(2+cVor/sSrc.rr*(kk-1)-kk) );
 }

 /**
  * Linear map that sends sLmin to dLmin and sLmax to dLmax. With main's bounds kk = 55/89.94 ≈
  * 0.6115, so 50 maps to 25+49.48*0.6115 ≈ 55.26. Equal source bounds divide by zero.
  */
 public double lConversion( double sLmin, double sLmax, double dLmin, double dLmax, double vor )
 {
  double kk = (dLmax-dLmin)/(sLmax-sLmin);
  return( dLmin+(vor-sLmin)*kk );
 }
}
