/*
 * Splits an RGB image into two derived images: one keeps each pixel's lightness L and replaces a
 * and b with fixed values, the other keeps each pixel's a and b and fixes L. main parses options
 * and calls the file-based extractLab, which adjusts the output name, reads the pixels and passes
 * them to the pixel-array overload. That overload converts to Lab, takes the given mean Lab or
 * computes one with meanStdDev, and hands off to the xColorimetry-array overload, which builds
 * both images, converts them back to RGB and optionally writes them as TIFF. The caller receives
 * original pixels, L image, ab image and {width, height}, in that order.
 */
package xjava.colorimetry;

import java.awt.Color;
import java.awt.image.BufferedImage;

import xjava.display.xDisplay;
import xjava.imagegrabber.xImageGrabber;
import xjava.utilities.xArgs;

/**
* Extracts L and ab from an image file.
*/
public class xRGB2Lab {
    
    public static void main( String argv[] ) {
	/* parameters */
	boolean showImages = false;
	String inFileName = "x.jpg";
	String outFileName = null;
	String colorSpace = "sRGB";
	/* parameters from command line */
	if( argv.length == 0 ) argv = new String[]{"-u"};
	Object[] args = xArgs.getArgs(
	    argv,
	    "xRGB2Lab",
	    "Extracts the L and the ab part of an RGB image.",
	    new xArgs()
	    .put("-i [<ifilnam>]", 's', "Input image file name")
	    .put("-o [<ofilnam>]", 's', "Output image file name")
	    .put("-c [<colorSpace>]", 's', "Input color space")
	    .put("-d", 'b', "Display resulting images?")
	);
	// args holds one entry per option in the order they were put (-i, -o, -c, -d), and iarg reads
	// them in that same order, so changing the put calls means changing these reads; a null entry
	// keeps the default.
	int iarg = 0;
	if( args[iarg++] != null ) inFileName = (String)args[iarg-1];
	if( args[iarg++] != null ) outFileName = (String)args[iarg-1];
	if( args[iarg++] != null ) colorSpace = (String)args[iarg-1];
	if( args[iarg++] != null ) showImages = (boolean)((Boolean)args[iarg-1]);
	// Without -o the output name comes from the input name; the .tif ending and the xL_/xab_
	// prefixes added later keep the written files apart from the input.
	if( outFileName == null) outFileName = inFileName;
	/* extract Lab image */
	int[][] labImages = extractLab(
	    inFileName,
	    outFileName,
	    colorSpace,
	    "D65",
	    new xColorimetry( 60, 0, 0, "Lab" ));
	/* display */
	int width = labImages[3][0];
	// Row 3 of the result is the {width, height} pair added by the pixel-array overload, not pixel
	// data.
	int height = labImages[3][1];
	if( showImages )
	{
	    // Rows 0, 1 and 2 are the original, the L image and the ab image, each one packed RGB int
	    // per pixel.
	    xDisplay xd0 = new xDisplay("Original");
	    xd0.trueColor = true;
	    xd0.keepRel = true;
	    xd0.exitOnWindow = true;
	    xd0.xdisp( width, height, labImages[0] );
	    xDisplay xd1 = new xDisplay("L image");
	    xd1.trueColor = true;
	    xd1.keepRel = true;
	    xd1.exitOnWindow = true;
	    xd1.xdisp( width, height, labImages[1] );
	    xDisplay xd2 = new xDisplay("ab image");
	    xd2.trueColor = true;
	    xd2.keepRel = true;
	    xd2.exitOnWindow = true;
	    xd2.xdisp( width, height, labImages[2] );
	}
    }

    /**
     * Output names are reduced to a .tif name here, e.g. "dir/x.jpg" becomes "dir/x.tif" and
     * "dir/x" becomes "dir/x.tif"; a null output name skips writing downstream.
     */
    public static int[][] extractLab(
	String inFileName,
	String outFileName,
	String colorSpace,
	String illuminant,
	xColorimetry meanLab
    )
    {   /* Windows File Separator -> Java File Separator */
	inFileName = inFileName.replace('\\', '/');
	System.out.println("ifilnam: "+inFileName );
	if( outFileName != null )
	{   /* change ending to *.tif */
	    outFileName = outFileName.replace('\\','/');
	    if( outFileName.lastIndexOf('.') >= 0 )
	    {
		outFileName = outFileName.substring( 0, outFileName.lastIndexOf('.') );
		outFileName += ".tif";
	    }
	    else
	    {
		outFileName += ".tif";
	    }
	    System.out.println("ofilnam: "+outFileName );
	}
	/* extract Lab */
	xImageGrabber ixim = new xImageGrabber( inFileName );
	// One packed RGB int per pixel; Color(int) in the conversion step unpacks its low 24 bits.
	int[] inPixels = ixim.getInpPixelsCompact();
	return extractLab(
	    ixim.getWidth(),
	    ixim.getHeight(),
	    inPixels,
	    outFileName,
	    colorSpace,
	    illuminant,
	    meanLab
	    );
    }

    public static int[][] extractLab(
	int width,
	int height,
	int[] inPixels,
	String outFileName,
	String colorSpace,
	String illuminant,
	xColorimetry meanLab
    )
    {   /* get Lab pixels */
	xColorimetry[] labPixels = extractLab(inPixels,colorSpace,illuminant);
	// A null meanLab means the image's own mean Lab is used; the standard deviation from
	// meanStdDev is discarded.
	if( meanLab == null ) meanLab = meanStdDev( labPixels )[0];
	System.out.println("mean L: "+meanLab.get(0));
	System.out.println("mean a: "+meanLab.get(1));
	System.out.println("mean b: "+meanLab.get(2));
	/* extract images */
	int[][] outPixels = extractLab(
	    width,height,labPixels,
	    outFileName,
	    colorSpace,
	    illuminant,
	    meanLab
	);
	return new int[][]{
	    inPixels,
	    outPixels[0],
	    outPixels[1],
	    {width,height}
	};
    }

    /**
     * Wraps each packed pixel in an xColorimetry and converts the whole array from colorSpace to
     * Lab under the given illuminant in one any2any call.
     */
    public static xColorimetry[] extractLab(
	int[] inPixels,
	String colorSpace,
	String illuminant
    )
    {   // transform colors in xColorimetry objects
	System.out.println("convert to xColorimetry...");
	xColorimetry[] xc = new xColorimetry[inPixels.length];
	for( int i = 0; i < inPixels.length; i++ )
	    xc[i] = new xColorimetry( new Color( inPixels[i] ) );
	System.out.println("convert from RGB to Lab...");
	return xColorimetry.any2any( xc, illuminant, colorSpace, "Lab", 0, 0 );
    }

    /**
     * Returns {mean, standard deviation} per channel, both tagged with the first element's type.
     * An empty array divides 0 by 0 for the mean and then throws on xc[0]; a single element gives
     * a NaN deviation, because it divides by length-1 = 0.
     */
    public static xColorimetry[] meanStdDev( xColorimetry[] xc )
    {   // calculate mean Lab
	double mL = 0;
	double mA = 0;
	double mB = 0;
	for( int i = 0; i < xc.length; i++ )
	{   mL += xc[i].get(0);
	    mA += xc[i].get(1);
	    mB += xc[i].get(2);
	}
        mL /= xc.length;
        mA /= xc.length;
        mB /= xc.length;
	xColorimetry mean = new xColorimetry( mL, mA, mB, xc[0].gettyp() );
	// calculate standard deviation Lab
	double sL = 0;
	double sA = 0;
	double sB = 0;
	for( int i = 0; i < xc.length; i++ )
	{   sL += Math.pow(xc[i].get(0)-mL,2);
	    sA += Math.pow(xc[i].get(1)-mA,2);
	    sB += Math.pow(xc[i].get(2)-mB,2);
	}
        // Sample deviation: for L values 40 and 60 the mean is 50, the squared deviations sum to
        // 200, 200/(2-1) = 200, and its square root is about 14.14.
        sL = Math.sqrt( sL / (xc.length-1) );
        sA = Math.sqrt( sA / (xc.length-1) );
        sB = Math.sqrt( sB / (xc.length-1) );
	xColorimetry stdDev = new xColorimetry( sL, sA, sB, xc[0].gettyp() );
	return new xColorimetry[]{mean,stdDev};
    }

    public static int[][] extractLab(
	int width,
	int height,
	xColorimetry[] xc,
	String outFileName,
	String colorSpace,
	String illuminant,
	xColorimetry meanLab
    )
    {   int[] outPixelsLab;
	int[] outPixelsab;
	// (1) image with fixed ab, i.e. only L
	{
	    System.out.println("image with fixed ab...");
	    // With main's mean (60, 0, 0), a = b = 0 makes every pixel neutral grey at its own
	    // lightness.
	    xColorimetry[] Lab_fixed_ab = new xColorimetry[xc.length];
	    for( int i = 0; i < xc.length; i++ )
		Lab_fixed_ab[i] = new xColorimetry(
		xc[i].get(0), // keep L
		meanLab.get(1),  // use mean of a
		meanLab.get(2),  // use mean of b
		"Lab"
		);
	    System.out.println("convert from Lab to RGB...");
	    xColorimetry[] Lab2RGB = xColorimetry.any2any( Lab_fixed_ab, illuminant, "Lab", colorSpace, 0, 0 );
	    System.out.println("convert to integer...");
	    outPixelsLab = new int[xc.length];
	    // The casts truncate, and Color(int,int,int) throws IllegalArgumentException for any
	    // component outside 0..255, so the RGB values from any2any must lie in that range.
	    for( int i = 0; i < xc.length; i++ )
		outPixelsLab[i] = new Color(
		    (int)Lab2RGB[i].get(0),
		    (int)Lab2RGB[i].get(1),
		    (int)Lab2RGB[i].get(2)
		).getRGB();
	    // The prefix goes before the file part: "out/x.tif" becomes "out/xL_x.tif"; with no '/',
	    // lastIndexOf gives -1, +1 = 0, so "x.tif" becomes "xL_x.tif".
	    if( outFileName != null )
	    {   String outFileName1 = outFileName;
		// prefix the file name part (works also without a directory part)
		outFileName1 = outFileName1.substring( 0, outFileName1.lastIndexOf('/')+1 )
		    +"xL_"+outFileName1.substring( outFileName1.lastIndexOf('/')+1 );
		System.out.println("write L image to "+outFileName1);
		xImageGrabber oxim = new xImageGrabber();
		// Three-byte BGR with 3 channels writes the packed pixels as RGB without alpha.
		oxim.setColorType( BufferedImage.TYPE_3BYTE_BGR );
		oxim.setSize( width, height, 3 );
		oxim.setImgType( "tiff" );
		oxim.setOutPixelsCompact( outPixelsLab );
		oxim.writeOutImage( outFileName1 );
	    }
	}
	// (2) image with fixed L, i.e. only ab
	{
	    System.out.println("image with fixed L...");
	    // Each pixel keeps its own a and b while L comes from meanLab (60 with main's default), so
	    // only chroma and hue vary.
	    xColorimetry[] Lab_fixed_L = new xColorimetry[xc.length];
	    for( int i = 0; i < xc.length; i++ )
		Lab_fixed_L[i] = new xColorimetry(
		meanLab.get(0),  // use mean of L
		xc[i].get(1), // keep a
		xc[i].get(2), // keep b
		"Lab"
		);
	    System.out.println("convert from Lab to RGB...");
	    xColorimetry[] Lab2RGB = xColorimetry.any2any( Lab_fixed_L, illuminant, "Lab", colorSpace, 0, 0 );
	    System.out.println("convert to integer...");
	    outPixelsab = new int[xc.length];
	    for( int i = 0; i < xc.length; i++ )
		outPixelsab[i] = new Color(
		    (int)Lab2RGB[i].get(0),
		    (int)Lab2RGB[i].get(1),
		    (int)Lab2RGB[i].get(2)
		).getRGB();
	    // Same naming rule as the L image but with prefix xab_, e.g. "out/x.tif" becomes
	    // "out/xab_x.tif".
	    if( outFileName != null )
	    {   String outFileName2 = outFileName;
		// prefix the file name part (works also without a directory part)
		outFileName2 = outFileName2.substring( 0, outFileName2.lastIndexOf('/')+1 )
		    +"xab_"+outFileName2.substring( outFileName2.lastIndexOf('/')+1 );
		System.out.println("write ab image to "+outFileName2);
		xImageGrabber oxim = new xImageGrabber();
		oxim.setColorType( BufferedImage.TYPE_3BYTE_BGR );
		oxim.setSize( width, height, 3 );
		oxim.setImgType( "tiff" );
		oxim.setOutPixelsCompact( outPixelsab );
		oxim.writeOutImage( outFileName2 );
	    }
	}
	// output
	return new int[][] {outPixelsLab,outPixelsab};
    }

}
