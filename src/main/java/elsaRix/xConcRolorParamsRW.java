package elsaRix;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.Properties;
import java.util.TreeSet;

import xjava.file.xFile;

/**
 * Reads and writes the xzConcRolor parameters as a key/value text file that java.util.Properties
 * can load, in the same way braraLor.xBubbleTracerParamsRW does for the bubble tracer. The slot
 * order of the data array is shared by readParams and writeParams:
 * <ol start="0"><li>String <code>conFilnamImaRoi</code>: image to evaluate</li>
 * <li>String <code>conFilnamImaWhite</code>: white reference image</li>
 * <li>String <code>conFilnamImaPore</code>: pore image</li>
 * <li>double <code>conDx</code>, <li>double <code>conDy</code>: pixel size</li>
 * <li>String <code>conTypeRGB</code>: RGB space of the images</li>
 * <li>String <code>conIllum</code>: illuminant</li>
 * <li>double <code>conGaussFilterHigh</code>, <li>double <code>conGaussFilterLow</code>: filter
 * sigmas, negative when the filter is off</li>
 * <li>int[][] <code>conRectsRoi</code>, <li>int[][] <code>conRectsWhite</code>,
 * <li>int[][] <code>conRectsPore</code>: rectangles (rows x1, y1, x2, y2; one column each)</li></ol>
 */
public class xConcRolorParamsRW {

	/**
	 * Key prefixes of the rectangle sets, in the order of data slots 9, 10 and 11; each set has a
	 * Num key and one key per rectangle with a four digit index, e.g. conRectsRoi0003.
	 */
	private static final String[] RECTKEYS = {"conRectsRoi", "conRectsWhite", "conRectsPore"};

	/**
	 * Reads the parameters of fileName into data (only the slots that fit). Missing keys give the
	 * values xzConcRolor starts with.
	 * @return 0 if read, -1 if data or fileName is null or the file does not exist, -2 if the file
	 * is not a parameter file
	 */
	public static int readParams( String fileName, Object[] data)
	{
		if( data == null || fileName == null)
			return -1;
		File iFile = new File( fileName);
		if( !iFile.exists() || !iFile.isFile())
			return -1;
		Properties props = new Properties();
		InputStream is = null;
		try {
			is = new BufferedInputStream( new FileInputStream( fileName));
			props.load( is);
		} catch ( FileNotFoundException e) {
			return -1;
		} catch ( IOException e) {
			System.err.println( "An error ocurred while reading from " + fileName);
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			return -2;
		}
		// is is set here, as a failed open returns -1 above.
		try {
			is.close();
		} catch (IOException e) {
			System.out.println("[WARNING] Could not close the argument file" + fileName + " after reading");
		}
		// All values are parsed into val first, so a parse error returns -2 with data untouched.
		Object[] val = new Object[12];
		try {
			val[0] = getName( props, "conFilnamImaRoi");
			val[1] = getName( props, "conFilnamImaWhite");
			val[2] = getName( props, "conFilnamImaPore");
			val[3] = new Double( props.getProperty( "conDx", "1.0").trim());
			val[4] = new Double( props.getProperty( "conDy", "1.0").trim());
			val[5] = props.getProperty( "conTypeRGB", "sRGB").trim();
			val[6] = props.getProperty( "conIllum", "D65").trim();
			val[7] = new Double( props.getProperty( "conGaussFilterHigh", "-1").trim());
			val[8] = new Double( props.getProperty( "conGaussFilterLow", "-1").trim());
			DecimalFormat df = new DecimalFormat( "0000");
			for( int r=0; r<RECTKEYS.length; r++) {
				// A missing or non-positive count leaves that slot null.
				int num = Integer.parseInt( props.getProperty( RECTKEYS[r] + "Num", "0").trim());
				if( num <= 0) continue;
				int[][] rects = new int[4][num];
				// "(1, 2, 3, 4)" and "1,2,3,4" give the same column.
				for( int i=0; i<num; i++) {
					// A missing index key makes getProperty return null and trim throw, which
					// gives -2.
					String test = props.getProperty( RECTKEYS[r] + df.format( i)).trim();
					if( test.startsWith( "(")) test = test.substring( 1);
					if( test.endsWith( ")")) test = test.substring( 0, test.length()-1);
					String[] split = test.split( ",");
					for( int j=0; j<4; j++)
						rects[j][i] = Integer.parseInt( split[j].trim());
				}
				val[9+r] = rects;
			}
		} catch (RuntimeException e) {
			// a value that is not a number or a rectangle with fewer than four numbers
			return -2;
		}
		// Only the first min(data.length, 12) slots are copied.
		for( int i=0; i<data.length && i<val.length; i++)
			data[i] = val[i];
		return 0;
	}

	/** The literal text "null" or an empty value count as no file name. */
	private static String getName( Properties props, String key) {
		String name = props.getProperty( key);
		if( name == null || name.trim().length() == 0 || name.trim().equals( "null"))
			return null;
		return name.trim();
	}

	/**
	 * Writes the parameters to fileName. Keys of an existing file that are not set here are kept.
	 * A name without a dot gets ".txt".
	 * @return 0 if written, -1 if fileName is null or empty
	 */
	public static int writeParams( String fileName, String filnamImaRoi, String filnamImaWhite,
				String filnamImaPore, double dx, double dy, String typeRGB, String illum,
				double gaussFilterHigh, double gaussFilterLow,
				int[][] rectsRoi, int[][] rectsWhite, int[][] rectsPore)
	{
		if( fileName == null || fileName.length() == 0)
			return -1;
		Properties props = new Properties();
		try {
			InputStream is = new BufferedInputStream( new FileInputStream( fileName));
			props.load( is);
			is.close();
		} catch ( FileNotFoundException e) {
			// new file
		} catch ( IOException e) {
			System.err.println( "An error ocurred while reading from " + fileName);
		}
		// Lines are written without Properties escaping, so backslashes become '/'.
		props.setProperty( "conFilnamImaRoi", filnamImaRoi == null ? "" : filnamImaRoi.replace( '\\', '/'));
		props.setProperty( "conFilnamImaWhite", filnamImaWhite == null ? "" : filnamImaWhite.replace( '\\', '/'));
		props.setProperty( "conFilnamImaPore", filnamImaPore == null ? "" : filnamImaPore.replace( '\\', '/'));
		props.setProperty( "conDx", ""+dx);
		props.setProperty( "conDy", ""+dy);
		// A null typeRGB or illum is written as the text "null".
		props.setProperty( "conTypeRGB", ""+typeRGB);
		props.setProperty( "conIllum", ""+illum);
		props.setProperty( "conGaussFilterHigh", ""+gaussFilterHigh);
		props.setProperty( "conGaussFilterLow", ""+gaussFilterLow);
		int[][][] rectSets = {rectsRoi, rectsWhite, rectsPore};
		DecimalFormat df = new DecimalFormat( "0000");
		for( int r=0; r<RECTKEYS.length; r++) {
			int[][] rects = rectSets[r];
			// rects[0] gives the count, so rows 1 to 3 must be at least as long;
			// stringPropertyNames returns a separate set, so keys can be removed from props inside
			// the loop. E.g. a new set of 2 removes conRectsRoi0002 and higher.
			int num = (rects != null && rects[0] != null) ? rects[0].length : 0;
			// rectangles of an earlier, longer set are dropped
			for( String key : props.stringPropertyNames())
				if( key.matches( RECTKEYS[r] + "\\d{4}") && Integer.parseInt( key.substring( key.length()-4)) >= num)
					props.remove( key);
			props.setProperty( RECTKEYS[r] + "Num", ""+num);
			for( int i=0; i<num; i++)
				props.setProperty( RECTKEYS[r] + df.format( i), "(" + rects[0][i] + ", " + rects[1][i]
						+ ", " + rects[2][i] + ", " + rects[3][i] + ")");
		}
		// Keys are written in sorted order and padded to the longest key, so the "=" signs line
		// up.
		TreeSet<String> keys = new TreeSet<String>( props.stringPropertyNames());
		int max = 0;
		for( String key : keys)
			max = Math.max( max, key.length());
		// indexOf <= 0 also catches a leading dot, e.g. ".params" becomes ".params.txt".
		if( fileName.indexOf( '.') <= 0)
			fileName += ".txt";
		xFile out = new xFile( "W", fileName);
		out.write( "#xzConcRolor data");
		// Properties.load skips lines starting with '#', so both header lines are read as
		// comments.
		out.write( "#" + new Date( System.currentTimeMillis()));
		for( String key : keys) {
			StringBuilder pad = new StringBuilder( key);
			while( pad.length() < max) pad.append( ' ');
			out.write( pad + " = " + props.getProperty( key));
		}
		out.close();
		return 0;
	}
}
