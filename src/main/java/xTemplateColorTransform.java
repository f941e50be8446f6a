import xjava.colorimetry.xColorimetry;
import xjava.utilities.xUtil;

//=============================================================================//

/** Example of color conversions between color spaces.
 *  @see xjava.colorimetry.xColorimetry
 */
public class xTemplateColorTransform {

//****************************************************************************//

   /** Usage:
    *  The following code shows how to create colors and how to chain conversions.<br>
    */
   public static void main( String args[] ) {
      String str;

      // create an input color in RGB space
      // values are within color space
      xColorimetry col = new xColorimetry( 0.0, 100., 255., "RGB" );

      // the -i values are only checked for their number format
      if( xUtil.getParam( args, "-i", 3 ) != null ) {
         // Three values are expected, separated by spaces; they are parsed only to check their
         // format and then discarded.
         str = xUtil.getParam( args, "-i", 3 );

         if( str.indexOf( ' ' ) == 0 )
            System.out.println( "wrong -r format " + str );

         // Without a space indexOf returns -1 and substring throws.
         Double.parseDouble( str.substring( 0, str.indexOf( ' ' )));
         str      = str.substring( str.indexOf( ' ' )).trim();

         if( str.indexOf( ' ' ) == 0 )
            System.out.println( "wrong -r format " + xUtil.getParam( args, "-i1", 3 ));

         Double.parseDouble( str.substring( 0, str.indexOf( ' ' )));
         // The remainder starts with the space; parseDouble ignores the leading whitespace.
         Double.parseDouble( str.substring( str.indexOf( ' ' )));
      }

      System.out.println( "original color:     " + col );
      System.out.println();

      // convert to other color space ...
      xColorimetry lab = col.AnyRGB2XYZ( xColorimetry.RGB_ECI ).XYZ22Lab( "D50" );
      System.out.println( "ECI RGB to Lab:     " + lab );

      // and back ...
      xColorimetry rgb = lab.Lab22XYZ( "D50" ).XYZ2AnyRGB( xColorimetry.RGB_ECI, false );
      System.out.println( "...back to ECI RGB: " + rgb );
      System.out.println();

      // convert to other color space ...
      lab = col.bradford( "D65", "D50" ).sRGB2XYZ().XYZ22Lab( "D50" );
      System.out.println( "sRGB to Lab:        " + lab );

      // and back ...
      rgb = lab.Lab22XYZ( "D50" ).XYZ2sRGB( false ).bradford( "D50", "D65" );
      System.out.println( "...back to sRGB:    " + rgb );
      System.out.println();

      // create an input color in RGB space
      // values are within color space
      xColorimetry[] col1 = { col };

      // convert to other color space ...
      col1 = xColorimetry.any2any( col1, "D50", "RGB_ECI", "Lab", -1.0, 0.0 );
      System.out.println( "ECI RGB to Lab:     " + col1[0] );

      // and back ...
      col1 = xColorimetry.any2any( col1, "D50", "Lab", "RGB_ECI", -1.0, 0.0 );
      System.out.println( "...back to ECI RGB: " + col1[0] );
      System.out.println();

      // take original again ...
      col1[0] = col;

      // convert to other color space ...
      col1 = xColorimetry.any2any( col1, "D50", "RGB_ECI", "Lab", 2.40, 0.0 );
      System.out.println( "ECI RGB to Lab:     " + col1[0] );

      // and back ...
      col1 = xColorimetry.any2any( col1, "D50", "Lab", "RGB_ECI", 2.40, 0.0 );
      System.out.println( "...back to ECI RGB: " + col1[0] );
      System.out.println();
   }
}
