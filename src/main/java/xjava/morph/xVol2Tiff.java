/*
 * Converts a raw volume of one byte per voxel into a stack of TIFF images, one per z slice. main
 * takes file name, name prefix and volume size from the command line, falling back to defaults,
 * and passes them to readWriteVol. That method loads the whole file, checks its length against
 * mx*my*mz, then writes each slice as unsigned values beside the volume file.
 */
package xjava.morph;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import xjava.file.xImageVolIO;
import xjava.printf.xFormat;
import xjava.printf.xParam;
import xjava.utilities.xArgs;

public class xVol2Tiff {

  public static void main( String [] args ) {

    String volfnam = "E:/Data/user/Bilder/Sample/brique_02v1c300/brique_02v1c300.img" ;
    String preamble = "x" ;
    int [] size_   = { 300, 300, 300 } ;

    Object [] oargs = xArgs.getArgs( args, "xjava.morph.xVol2Tiff", "Read volumetric image file and write slices to tiff.",
      new xArgs().put( "-f  < file>",      's',  "Volume file" )
                 .put( "-p  <preamble>",   's',  "Image file preamble" )
                 .put( "-m  <mx my mz>",   'i',  "Volume size in x, y, z",     3  ) ) ;

    // oargs holds one entry per registered option in the same order; a null entry means the option
    // was absent and the default stays.
    int offs = 0 ;
                                  volfnam    = (oargs[offs++] != null) ? (String)oargs[offs-1] : volfnam ;
                                  preamble   = (oargs[offs++] != null) ? (String)oargs[offs-1] : preamble ;
                                  size_      = (oargs[offs++] != null) ? (int[])oargs[offs-1]  : size_ ;

    String call = "java xjava.morph.xVol2Tiff" ;
    for( int a=0; a<args.length; a++ )
      call += " "+args[a] ;
    System.out.println( "Call: "+call ) ;

    // do the work -----------------------------------------------------------------------------------------------------------
    readWriteVol( volfnam, preamble, size_[0], size_[1], size_[2] ) ;
    // -----------------------------------------------------------------------------------------------------------------------
  }

  public static void readWriteVol( String volfnam, String preamble, int mx, int my, int mz ) {
    // read raw volume file --------------------------------------------------------------------------------------------------
    volfnam = volfnam.replace( '\\', '/' ) ;

  	try {
  		// The buffer takes the full file length, so the size check below catches files larger or
  		// smaller than the given dimensions.
  		byte [] buffer = new byte[ (int)new File(volfnam).length() ] ;
  		FileInputStream fis = new FileInputStream( volfnam ) ;
  		long numread = fis.read( buffer ) ;
  		fis.close() ;

      if( numread != mx*my*mz ) {
        System.out.println( "Wrong file ("+numread+" Bytes instead of "+mx*my*mz+")" ) ;
        System.exit(0) ;
      }

      int slash = volfnam.lastIndexOf('/') ;
      // Images go into the volume file's directory, or the current one if the name has no slash.
      String dir = (slash >= 0) ? volfnam.substring( 0, slash ) : "." ;

      for( int z=0; z<mz; z++ ) {
        // With the default prefix, slice 7 becomes dir/x0007.tif.
        String ima = xFormat.sprintf( "%s/%s%04d.tif", new xParam().put(dir).put(preamble).put(z) ) ;
        System.out.println( ima ) ;
        // convert slice bytes to unsigned values ----------------------------------------------------------------------------
        int [] imadat = new int[mx*my] ;
        int b=0 ;
        for( int i=0; i<mx*my; i++ ) {
          // Slice z starts at byte z*mx*my; negative Java bytes are shifted by 256, so -1 becomes
          // 255 and values run 0 to 255.
          imadat[b] = (buffer[b+z*mx*my]>=0) ? (int)buffer[b+z*mx*my] : 256 + buffer[b+z*mx*my] ;
          b++ ;
        }

        xImageVolIO.writeIma( ima, imadat, mx, my ) ;

      }

  	} catch( IOException ioe ) {
  	  System.out.println( ioe.toString() ) ;
  	}

    // -----------------------------------------------------------------------------------------------------------------------
  }


}
