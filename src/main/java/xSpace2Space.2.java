import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.WritableRaster;
import java.io.IOException;
import java.util.Hashtable;

import javax.media.jai.JAI;
import javax.media.jai.ParameterBlockJAI;
import javax.media.jai.RenderedOp;

import xjava.colorimetry.xChromRGB;
import xjava.colorimetry.xColorimetry;

///   Converts an image from one color space to another color space.
/**
*  Converts an image from one color space to another color space.<br><br>
*  usage: xSpace2Space args...<br>
*  debug run: xSpace2Space -DEBUG<br><br>
*  <table cellspacing=0 border=0>
*	<tr valign="top">
*		<td nowrap><b>-u</b></td>
*		<td nowrap>&nbsp;&nbsp;<b>[on | off]</b></td>
*		<td>&nbsp;&nbsp;</td>
*		<td>Displays this usage information. If specified all other arguments are ignored.<br>
*		ON/OFF: on, no input is necessary; off, switch off print, default</td>
*	</tr><tr valign="top">
*		<td nowrap><b>-i</b></td>
*		<td>&nbsp;&nbsp;<b>&lt;file name&gt;</b></td>
*		<td>&nbsp;&nbsp;</td>
*		<td>Mandatory argument. This option specifies the name of the input image file.<br>
*		&lt;file name&gt;: name of the image file</td>
*	</tr><tr valign="top">
*		<td nowrap><b>-o</b></td>
*		<td>&nbsp;&nbsp;<b>&lt;file name&gt;</b></td>
*		<td>&nbsp;&nbsp;</td>
*		<td>Mandatory argument. This option specifies the name of the output file.<br>
*		&lt;file name&gt;: name of the output file</td>
*	</tr><tr valign="top">
*		<td nowrap><b>-si</b></td>
*		<td>&nbsp;&nbsp;<b>&lt;color space&gt;</b></td>
*		<td>&nbsp;&nbsp;</td>
*		<td>Mandatory argument. This option specifies the input color space.<br>
*		&lt;color space&gt;: input color space, Default: "CIE"<br>
*			- "AdobeMoni"<br>
*			- "Adobe98"<br>
*			- "Apple"<br>
*			- "ColorMatch"<br>
*			- "sRGB"<br>
*			- "CIE"<br>
*			- "EBU"<br>
*			- "GenericMoni"<br>
*			- "Kodak"<br>
*			- "NEC"<br>
*			- "NTSC"<br>
*			- "PAL"<br>
*			- "SMPTE"<br>
*			- "WideGamut"<br>
*			- "ROMM"</td>
*	</tr><tr valign="top">
*		<td nowrap><b>-so</b></td>
*		<td>&nbsp;&nbsp;<b>&lt;color space&gt;</b></td>
*		<td>&nbsp;&nbsp;</td>
*		<td>Mandatory argument. This option specifies the output color space.<br>
*		&lt;color space&gt;: output color space, Default: "CIE"<br>
*			- "AdobeMoni"<br>
*			- "Adobe98"<br>
*			- "Apple"<br>
*			- "ColorMatch"<br>
*			- "sRGB"<br>
*			- "CIE"<br>
*			- "EBU"<br>
*			- "GenericMoni"<br>
*			- "Kodak"<br>
*			- "NEC"<br>
*			- "NTSC"<br>
*			- "PAL"<br>
*			- "SMPTE"<br>
*			- "WideGamut"<br>
*			- "ROMM"</td>
*	</tr>
*  </table><br><br>
*  LIMITATIONS:<br>
*  Invalid arguments can cause problems.
*  @see xjava.colorimetry.xColorimetry
*/
public class xSpace2Space {


/*------------------------------------------------------------------*/
/*                          MAIN                                    */
/*------------------------------------------------------------------*/

/** With -DEBUG a fixed example image is converted into every color space. */
   public static void main(String args[]) throws IOException {
      // Any argument equal to -DEBUG switches to the batch demo; all other arguments are then
      // ignored.
      boolean BuildLoadAndRun = false; // set by -DEBUG

      int ix;
      for (ix = 0; ix < args.length; ix++) {
         if (args[ix].equals("-DEBUG")) BuildLoadAndRun = true;
      }

      if (BuildLoadAndRun) {
         // Slots 0-4 and 6 stay fixed for every run; only the output name in slot 5 and the target
         // space in slot 7 change per call.
         String[] cmdArgs = new String[8];

         cmdArgs[0] = "-i";
         cmdArgs[1] = "frucht.tif";
         cmdArgs[2] = "-si";
         cmdArgs[3] = "sRGB";
         cmdArgs[4] = "-o";
         cmdArgs[6] = "-so";

         // The output name embeds the input space from slot 3, e.g. "fruchtsRGB2AdobeMoni.tif".
         cmdArgs[5] = "frucht" + cmdArgs[3] + "2AdobeMoni.tif";
         cmdArgs[7] = "AdobeMoni";
         // The recursive call carries no -DEBUG, so it takes the else branch and converts once;
         // the input file must exist in the working directory.
         xSpace2Space.main(cmdArgs);
         cmdArgs[5] = "frucht" + cmdArgs[3] + "2Adobe98.tif";
         cmdArgs[7] = "Adobe98";
         xSpace2Space.main(cmdArgs);
         cmdArgs[5] = "frucht" + cmdArgs[3] + "2Apple.tif";
         cmdArgs[7] = "Apple";
         xSpace2Space.main(cmdArgs);
         cmdArgs[5] = "frucht" + cmdArgs[3] + "2ColorMatch.tif";
         cmdArgs[7] = "ColorMatch";
         xSpace2Space.main(cmdArgs);
         cmdArgs[5] = "frucht" + cmdArgs[3] + "2sRGB.tif";
         cmdArgs[7] = "sRGB";
         xSpace2Space.main(cmdArgs);
         cmdArgs[5] = "frucht" + cmdArgs[3] + "2CIE.tif";
         cmdArgs[7] = "CIE";
         xSpace2Space.main(cmdArgs);
         cmdArgs[5] = "frucht" + cmdArgs[3] + "2EBU.tif";
         cmdArgs[7] = "EBU";
         xSpace2Space.main(cmdArgs);
         cmdArgs[5] = "frucht" + cmdArgs[3] + "2GenericMoni.tif";
         cmdArgs[7] = "GenericMoni";
         xSpace2Space.main(cmdArgs);
         cmdArgs[5] = "frucht" + cmdArgs[3] + "2Kodak.tif";
         cmdArgs[7] = "Kodak";
         xSpace2Space.main(cmdArgs);
         cmdArgs[5] = "frucht" + cmdArgs[3] + "2NEC.tif";
         cmdArgs[7] = "NEC";
         xSpace2Space.main(cmdArgs);
         cmdArgs[5] = "frucht" + cmdArgs[3] + "2NTSC.tif";
         cmdArgs[7] = "NTSC";
         xSpace2Space.main(cmdArgs);
         cmdArgs[5] = "frucht" + cmdArgs[3] + "2PAL.tif";
         cmdArgs[7] = "PAL";
         xSpace2Space.main(cmdArgs);
         cmdArgs[5] = "frucht" + cmdArgs[3] + "2SMPTE.tif";
         cmdArgs[7] = "SMPTE";
         xSpace2Space.main(cmdArgs);
         cmdArgs[5] = "frucht" + cmdArgs[3] + "2WideGamut.tif";
         cmdArgs[7] = "WideGamut";
         xSpace2Space.main(cmdArgs);
         cmdArgs[5] = "frucht" + cmdArgs[3] + "2ROMM.tif";
         cmdArgs[7] = "ROMM";
         xSpace2Space.main(cmdArgs);
      }
      else {
         // All work happens in the constructor; the instance itself is not kept.
         new xSpace2Space(args);
      }
   }


//***************************************************************************//

/** Creates a new converter class and starts conversion. */
   public xSpace2Space( String[] args ) throws IOException, IllegalArgumentException {
      this.converter( args );
   }


//***************************************************************************//

/** Sets the command line arguments. */
   public void converter( String[] args ) throws IOException, IllegalArgumentException {
      // With no arguments at all the process exits with status 1 before any defaults apply.
      if( args.length == 0 ) {
         System.err.println( "xSpace2Space: use xSpace2Space -u to get help\n" );
         System.exit(1);
      }

      // Empty file names are the "not given" markers that the four-argument converter rejects.
      String inFileName  = "";
      String outFileName = "";
      String inSpaceName  = "CIE";
      String outSpaceName = "CIE";
      int x;

      // Options may appear in any order; a later repeat of the same option overrides an earlier
      // one, and an option given as the last argument without a value is silently ignored.
      for( x = 0; x < args.length; x++ ) {
         // -u wins as soon as it is reached and exits with status 0, so options after it are never
         // processed; any "on"/"off" value after it is not read.
         if( args[x].equals( "-u" )) {
            System.out.println( "Usage:" );
            System.out.println( "          xSpace2Space args..." );
            System.out.println();
            System.out.println( "    -u [on|off] (default = off)" );
            System.out.println( "      Prints usage information. If specified all other arguments are ignored" );
            System.out.println( "    -i <image file>" );
            System.out.println( "      Mandatory argument. This option specifies the name of the input image file" );
            System.out.println( "    -o < file name>" );
            System.out.println( "      Mandatory argument. This option specifies the name of the output file" );
            System.out.println( "    -si <color space>" );
            System.out.println( "      Mandatory argument. This option specifies the input color space.  Default: \"CIE\"" );
            System.out.println( "    -so <color space>" );
            System.out.println( "      Mandatory argument. This option specifies the output color space.  Default: \"CIE\"" );
            System.out.println();
            System.out.println( "          Color spaces:" );
            System.out.println( "              - \"AdobeMoni\"" );
            System.out.println( "              - \"Adobe98\"" );
            System.out.println( "              - \"Apple\"" );
            System.out.println( "              - \"ColorMatch\"" );
            System.out.println( "              - \"sRGB\"" );
            System.out.println( "              - \"CIE\"" );
            System.out.println( "              - \"EBU\"" );
            System.out.println( "              - \"GenericMoni\"" );
            System.out.println( "              - \"Kodak\"" );
            System.out.println( "              - \"NEC\"" );
            System.out.println( "              - \"NTSC\"" );
            System.out.println( "              - \"PAL\"" );
            System.out.println( "              - \"SMPTE\"" );
            System.out.println( "              - \"WideGamut\"" );
            System.out.println( "              - \"ROMM\"" );
            System.out.println();
            System.exit(0);
         }
         // The value is taken from the next argument without checking that it is not itself an
         // option, so "-i -o" sets the input name to "-o".
         if( (args[x].equals( "-i" )) && (args.length > x+1) ) {
            inFileName = args[x+1];
         }
         if( (args[x].equals( "-o" )) && (args.length > x+1) ) {
            outFileName = args[x+1];
         }
         if( (args[x].equals( "-si" )) && (args.length > x+1) ) {
            inSpaceName = args[x+1];
         }
         if( (args[x].equals( "-so" )) && (args.length > x+1) ) {
            outSpaceName = args[x+1];
         }
      }

      // Both space names default to "CIE", so leaving out -si and -so gives a CIE-to-CIE
      // conversion.
      this.converter( inFileName, outFileName, inSpaceName, outSpaceName );
   }


//***************************************************************************//

/** This method converts the image color spaces. */
   public void converter( String inFileName, String outFileName, String inSpaceName, String outSpaceName ) throws IOException, IllegalArgumentException {
      xChromRGB cRGBin;
      xChromRGB cRGBout;

      // Both file names are checked before any color space lookup, so a missing file name is
      // reported even when a space name is also invalid.
      if( inFileName.length() == 0 )
         throw new IllegalArgumentException( "no input image defined" );

      if( outFileName.length() == 0 )
         throw new IllegalArgumentException( "no output image defined" );

      // Space names are matched case-insensitively; an unknown name throws before the image is
      // read.
      if( inSpaceName.equalsIgnoreCase( "AdobeMoni" ))
         cRGBin = xColorimetry.RGB_AdobeMonitor;
      else if( inSpaceName.equalsIgnoreCase( "Adobe98" ))
         cRGBin = xColorimetry.RGB_Adobe1998;
      else if( inSpaceName.equalsIgnoreCase( "Apple" ))
         cRGBin = xColorimetry.RGB_Apple;
      else if( inSpaceName.equalsIgnoreCase( "ColorMatch" ))
         cRGBin = xColorimetry.RGB_ColorMatch;
      else if( inSpaceName.equalsIgnoreCase( "sRGB" ))
         cRGBin = xColorimetry.sRGB_IEC61966_2_1;
      else if( inSpaceName.equalsIgnoreCase( "CIE" ))
         cRGBin = xColorimetry.RGB_CIE;
      else if( inSpaceName.equalsIgnoreCase( "EBU" ))
         cRGBin = xColorimetry.RGB_GenericEBUMonitor;
      else if( inSpaceName.equalsIgnoreCase( "GenericMoni" ))
         cRGBin = xColorimetry.RGB_GenericMonitor;
      else if( inSpaceName.equalsIgnoreCase( "Kodak" ))
         cRGBin = xColorimetry.RGB_KODAKOpenInterchange;
      else if( inSpaceName.equalsIgnoreCase( "NEC" ))
         cRGBin = xColorimetry.RGB_NECMultiSyncMonitor;
      else if( inSpaceName.equalsIgnoreCase( "NTSC" ))
         cRGBin = xColorimetry.RGB_NTSC1953;
      else if( inSpaceName.equalsIgnoreCase( "PAL" ))
         cRGBin = xColorimetry.RGB_PAL_SECAM;
      else if( inSpaceName.equalsIgnoreCase( "SMPTE" ))
         cRGBin = xColorimetry.RGB_SMPTE_C;
      else if( inSpaceName.equalsIgnoreCase( "WideGamut" ))
         cRGBin = xColorimetry.RGB_WideGamut;
      else if( inSpaceName.equalsIgnoreCase( "ROMM" ))
         cRGBin = xColorimetry.RGB_ROMM;
      else
         throw new IllegalArgumentException( "invalid input color space defined" );

      if( outSpaceName.equalsIgnoreCase( "AdobeMoni" ))
         cRGBout = xColorimetry.RGB_AdobeMonitor;
      else if( outSpaceName.equalsIgnoreCase( "Adobe98" ))
         cRGBout = xColorimetry.RGB_Adobe1998;
      else if( outSpaceName.equalsIgnoreCase( "Apple" ))
         cRGBout = xColorimetry.RGB_Apple;
      else if( outSpaceName.equalsIgnoreCase( "ColorMatch" ))
         cRGBout = xColorimetry.RGB_ColorMatch;
      else if( outSpaceName.equalsIgnoreCase( "sRGB" ))
         cRGBout = xColorimetry.sRGB_IEC61966_2_1;
      else if( outSpaceName.equalsIgnoreCase( "CIE" ))
         cRGBout = xColorimetry.RGB_CIE;
      else if( outSpaceName.equalsIgnoreCase( "EBU" ))
         cRGBout = xColorimetry.RGB_GenericEBUMonitor;
      else if( outSpaceName.equalsIgnoreCase( "GenericMoni" ))
         cRGBout = xColorimetry.RGB_GenericMonitor;
      else if( outSpaceName.equalsIgnoreCase( "Kodak" ))
         cRGBout = xColorimetry.RGB_KODAKOpenInterchange;
      else if( outSpaceName.equalsIgnoreCase( "NEC" ))
         cRGBout = xColorimetry.RGB_NECMultiSyncMonitor;
      else if( outSpaceName.equalsIgnoreCase( "NTSC" ))
         cRGBout = xColorimetry.RGB_NTSC1953;
      else if( outSpaceName.equalsIgnoreCase( "PAL" ))
         cRGBout = xColorimetry.RGB_PAL_SECAM;
      else if( outSpaceName.equalsIgnoreCase( "SMPTE" ))
         cRGBout = xColorimetry.RGB_SMPTE_C;
      else if( outSpaceName.equalsIgnoreCase( "WideGamut" ))
         cRGBout = xColorimetry.RGB_WideGamut;
      else if( outSpaceName.equalsIgnoreCase( "ROMM" ))
         cRGBout = xColorimetry.RGB_ROMM;
      else
         throw new IllegalArgumentException( "invalid output color space defined" );

      System.out.println( "read image " + inFileName );

      // If loading fails the wrapper keeps a null image, and the first getWidth call then throws a
      // NullPointerException.
      xImageFiddleArounder theImage = new xImageFiddleArounder( inFileName );
      int width  = theImage.getWidth();
      int height = theImage.getHeight();
      // The flat array holds samples band-interleaved per pixel, which is why pixel x starts at
      // nb*x; a grey image (one colour band) has step d = 0, so its grey value is read as
      // R = G = B and written back to it. An alpha sample follows the colours and is kept.
      int[] theData = theImage.getPixels();
      int nb = theImage.getNumBands();
      int d = ( theImage.image.getColorModel().getNumColorComponents() == 1 ) ? 0 : 1;
      int x;
      xColorimetry col;

      for( x=0; x<width*height; x++ ) {
         col = new xColorimetry( theData[nb*x+0], theData[nb*x+d], theData[nb*x+2*d], "RGB" );
         // Every pixel goes through XYZ as the common intermediate; the true flag passed to
         // XYZ2AnyRGB is the only option set for the output side.
         col = col.AnyRGB2XYZ( cRGBin ).XYZ2AnyRGB( cRGBout, true );
         // The cast truncates toward zero, so for example 127.9 is stored as 127.
         theData[nb*x+0] = (int)(col.get( 0 ));
         theData[nb*x+d] = (int)(col.get( 1 ));
         theData[nb*x+2*d] = (int)(col.get( 2 ));
      }

      System.out.println( "write image " + outFileName );

      // Conversion happens in place, so theData now holds output-space values in the input image's
      // layout.
      theImage.storeImage( outFileName, theData );
   }



   /**
    * Wraps one JAI image so the converted samples can be written back using its sample model,
    * color model and properties.
    */
   private class xImageFiddleArounder {
      public RenderedOp image;

      public xImageFiddleArounder( String filename ) {
        try {
           // A failed load is swallowed here; image stays null and later calls fail instead.
           image = (RenderedOp)JAI.create( "fileload", filename );
        }
        catch( IllegalArgumentException e ) {}
      }

      public int getWidth()
      { return image.getWidth(); }

      public int getHeight()
      { return image.getHeight(); }

      public int getNumBands()
      { return image.getSampleModel().getNumBands(); }

      public int[] getPixels()
      { return (int[])image.copyData().getPixels( 0, 0, image.getWidth(), image.getHeight(), (int[])null ); }

      public void storeImage( String filename, int[] data ) {
         String[] thePropertyNames = image.getPropertyNames();
         Hashtable theProperties   = new Hashtable();
         int x;

         // Source properties are copied so the written BufferedImage carries the same metadata.
         for( x=0; x<thePropertyNames.length; x++ )
            theProperties.put( thePropertyNames[x], image.getProperty( thePropertyNames[x] ));

         int width  = image.getWidth();
         int height = image.getHeight();
         ColorModel cm = image.getColorModel();
         // A fresh raster copy with the source layout receives the converted samples, leaving the
         // loaded image unchanged.
         WritableRaster raster = image.copyData();
   	     // data must have width*height*bands entries in the same order getPixels produced.
   	     raster.setPixels( 0, 0, width, height, data );
	     BufferedImage bufferedImage = new BufferedImage( cm, raster, false, theProperties );

	     // The format is everything after the last dot, so "a.b.tif" yields "tif"; a name
	     // without a dot yields the whole name, since lastIndexOf returns -1.
	     String imgType = filename.substring( filename.lastIndexOf( '.' )+1 );

	     // Only "tif" and "jpg" are mapped to JAI format names; any other extension is passed
	     // through unchanged.
	     if( imgType.equalsIgnoreCase( "tif" ))
		   imgType = "tiff";
	     else if( imgType.equalsIgnoreCase( "jpg" ))
		   imgType = "jpeg";

	     ParameterBlockJAI pb = new ParameterBlockJAI( "filestore" );
	     pb.setParameter( "filename", filename );
	     pb.setParameter( "format", imgType );
		 pb.setSource( bufferedImage, 0 );
		 JAI.create( "filestore", pb );
      }
   }
}
