package braraLor;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;

import xjava.file.xFile;

/**
 * Reads and writes the bubble tracer parameters as a key/value text file that java.util.Properties
 * can load. Key names and the slot order of the data array are shared by readParams and
 * writeParams, so changing one means changing the other.
 */
public class xBubbleTracerParamsRW {

	/**
	 * Reads all the keywords from a file and stores the values in the corresponding objects.
	 * The keywords are assoziated to the objects via their sequence.
	 * <br><i>If the file could not be read this method only uses the standard values
	 * of the variables.</i>
	 * The given sequence of the keywords is:
	 * <ol><li>String <code>bubFilnamImaPore</code>: Filename of the pore matrix picture</li>
	 * <li>double <code>bubDx</code>: Matrix element size in x direction</li>
	 * <li>double <code>bubDy</code>: Matrix element size in y direction</li>
	 * <li>double <code>bubDr</code>: Matrix element size in rotation direction</li>
	 * <li>int[][] <code>bubRectsPore</code>: Positions of the rectangles fetured by the
	 * pore matrix</li>
	 * <li>int <code>bubThLowThres</code>: Value of the low threshold in e-caliper analysis</li>
	 * <li>int <code>bubThHighThres</code>: Value of the high threshold in e-caliper analysis</li>
	 * <li>int <code>bubCaNormSiz</code>: Size of the applied Gauss filter</li>
	 * <li>double <code>bubCaNormSigma</code>: weightingfactor of the nearest neighbors</li>
	 * <li>double <code>bubCaStripeSize</code>: Stripe size of scanned lines (geods. vs eucl. lines)</li>
	 * <li>double <code>bubCaStripeToler</code>: Tolerable deviation in scan line paths</li>
	 * <li>int <code>bubCaLowThres</code>: Value of the low threshold in e-caliper analysis</li>
	 * <li>int <code>bubCaHighThres</code>: Value of the high threshold in e-caliper analysis</li>
	 * <li>double <code>bubCaLowThresRel</code>: relative value linked with <code>bubCaLowThres</code></li>
	 * <li>double <code>bubCaHighThresRel</code>: relative value linked with
	 * <code>bubCaHighThres</code></li>
	 * <li>double <code>bubCaMinMatch</code>: Minimal portion of matching edges of two neighbouring
	 * scanlines</li>
	 * <li>double <code>bubCaCirConstr</code>: factor of circularity constraints between 3 neigbouring
	 * scanlines</li>
	 * <li>int <code>bubCaGausSiz</code>: Size of the applied Gauss filter</li>
	 * <li>double <code>bubCaGausSigma</code>: weightingfactor of the nearest neighbors</li>
	 * <li>int[][][] <code>bubContAdd</code>: Pixels added to the pore matrix</li>
	 * <li>int[][][] <code>bubContRem</code>: Pixels removed from the pore matrix</li></ol>
	 * @param fileName String: Filename from which the data will be read
	 * @param data Object[]: Object-array, receiving the data read
	 * @return Error code <br><tt>0</tt> if no error occured<br>
	 * <tt>-1</tt> if <code>data</code> or <code>fileName</code> is <tt>null</tt>
	 * or the file does not exist<br>
	 * <tt>-2</tt> format problem in file
	 */
	public static int readParams( String fileName, Object[] data)
	{
		// Returns -1 before any file access when the array or the name is null, or when the path
		// is missing or is a directory. Values that fail Integer or Double parsing throw a
		// NumberFormatException out of this method; it is not turned into an error code.
		if( data == null)
			return -1;
		if( fileName == null)
			return -1;
		File iFile = new File( fileName);
		if( !iFile.exists() || !iFile.isFile())
			return -1;
		Properties protEig = new Properties();
		InputStream is = null;
		try {
			is = new FileInputStream( fileName);
			is = new BufferedInputStream( is);
			protEig.load( is);
		} catch ( FileNotFoundException e) {
			System.err.println( "An old rectangle file '" + fileName
						+ "' is not present, create new one");
			e.printStackTrace();
		} catch ( IOException e) {
			System.err.println( "An error ocurred while reading from "
						+ fileName);
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			return -2;
		}
		// is stays null only when the FileInputStream could not be opened. In that case nothing is
		// loaded, and every value below keeps its default.
		if( is != null) {
			try {
				is.close();
			} catch (IOException e) {
				System.out.println("[WARNING] Could not close the argument file"
								+ fileName + " after reading");
				e.printStackTrace();
			}
		}
		// Read the string containting the pore image file name
		String bubFilnamImaPore = null;
		// The literal text "null" counts as no file name, the same as a missing key.
		if( protEig.getProperty( "bubFilnamImaPore") != null &&
				!protEig.getProperty( "bubFilnamImaPore").equals("null"))
			bubFilnamImaPore = protEig.getProperty( "bubFilnamImaPore");
		// A missing key leaves its value at 0. The same rule holds for every scalar below.
		double bubDx = 0;
		if( protEig.getProperty( "bubDx") != null)
			bubDx = Double.parseDouble( protEig.getProperty( "bubDx"));
		double bubDy = 0;
		if( protEig.getProperty( "bubDy") != null)
			bubDy = Double.parseDouble( protEig.getProperty( "bubDy"));
		double bubDr = 0;
		if( protEig.getProperty( "bubDr") != null)
			bubDr = Double.parseDouble( protEig.getProperty( "bubDr"));
		int numRectsPore = 0;
		if( protEig.getProperty( "bubNumRectsPore") != null)
			numRectsPore = Integer.parseInt( protEig.getProperty( "bubNumRectsPore"));
		int[][] bubRectsPore = null;
		if( numRectsPore > 0) {
			// The layout is by component, not by rectangle. Row j holds component j and column i
			// holds rectangle i, matching the order writeParams uses.
			bubRectsPore = new int[4][numRectsPore];
			// The four-digit index must match writeParams. For example, rectangle 12 is stored
			// under "bubRectsPore0012".
			DecimalFormat df = new DecimalFormat( "0000");
			for( int i=0; i<numRectsPore; i++) {
				String test =
					protEig.getProperty( "bubRectsPore" + df.format( i));
				// Surrounding parentheses are optional. Both "(1, 2, 3, 4)" and "1,2,3,4" parse to
				// the same column.
				if( test.startsWith( "("))
					test = test.substring( 1);
				if( test.endsWith( ")"))
					test = test.substring( 0, test.length()-1);
				String[] split = test.split( ",");
				for( int j=0; j<split.length; j++)
					bubRectsPore[j][i] = Integer.parseInt( split[j].trim());
			}
		}
		int bubThLowThres = 0;
		if( protEig.getProperty( "bubThLowThres") != null)
			bubThLowThres = Integer.parseInt( protEig.getProperty( "bubThLowThres"));
		int bubThHighThres = 0;
		if( protEig.getProperty( "bubThHighThres") != null)
			bubThHighThres = Integer.parseInt( protEig.getProperty( "bubThHighThres"));
		int bubCaNormSiz = 0;
		if( protEig.getProperty( "bubCaNormSiz") != null)
			bubCaNormSiz = Integer.parseInt( protEig.getProperty( "bubCaNormSiz"));
		double bubCaNormSigma = 0;
		if( protEig.getProperty( "bubCaNormSigma") != null)
			bubCaNormSigma =
				Double.parseDouble( protEig.getProperty( "bubCaNormSigma"));
		double bubCaStripeSize = 0;
		if( protEig.getProperty( "bubCaStripeSize") != null)
			bubCaStripeSize =
				Double.parseDouble( protEig.getProperty( "bubCaStripeSize"));
		double bubCaStripeToler = 0;
		if( protEig.getProperty( "bubCaStripeToler") != null)
			bubCaStripeToler =
				Double.parseDouble( protEig.getProperty( "bubCaStripeToler"));
		int bubCaLowThres = 0;
		if( protEig.getProperty( "bubCaLowThres") != null)
			bubCaLowThres = Integer.parseInt( protEig.getProperty( "bubCaLowThres"));
		int bubCaHighThres = 0;
		if( protEig.getProperty( "bubCaHighThres") != null)
			bubCaHighThres = Integer.parseInt( protEig.getProperty( "bubCaHighThres"));
		double bubCaLowThresRel = 0;
		if( protEig.getProperty( "bubCaLowThresRel") != null)
			bubCaLowThresRel =
				Double.parseDouble( protEig.getProperty( "bubCaLowThresRel"));
		double bubCaHighThresRel = 0;
		if( protEig.getProperty( "bubCaHighThresRel") != null)
			bubCaHighThresRel =
				Double.parseDouble( protEig.getProperty( "bubCaHighThresRel"));
		double bubCaMinMatch = 0.0;
		if( protEig.getProperty( "bubCaMinMatch") != null)
			bubCaMinMatch = 
				Double.parseDouble( protEig.getProperty( "bubCaMinMatch"));
		double bubCaCirConstr = 0.0;
		if( protEig.getProperty( "bubCaCirConstr") != null)
			bubCaCirConstr = 
				Double.parseDouble( protEig.getProperty( "bubCaCirConstr"));
		int bubCaGausSiz = 0;
		if( protEig.getProperty( "bubCaGausSiz") != null)
			bubCaGausSiz = Integer.parseInt( protEig.getProperty( "bubCaGausSiz"));
		double bubCaGausSigma = 0;
		if( protEig.getProperty( "bubCaGausSigma") != null)
			bubCaGausSigma =
				Double.parseDouble( protEig.getProperty( "bubCaGausSigma"));
		int[][][] bubContAdd = null;
		if( protEig.getProperty( "bubContAddCnt") != null) {
			// number of contours
			bubContAdd = new int[Integer.parseInt( protEig.getProperty( "bubContAddCnt"))][][]; 
			// elements per contour
			String elemSizes = protEig.getProperty( "bubContAddElcnt");
			// Adds a trailing ";" so the loop below also reads the last token. For example, "3;2"
			// becomes "3;2;" and gives two contours with 3 and 2 points.
			if( elemSizes.length() > 0 && !elemSizes.endsWith(";"))
				elemSizes += ";";
			String singleCont;
			int ct = 0;
			while( elemSizes.indexOf(';') >= 0) {
				singleCont = elemSizes.substring( 0, elemSizes.indexOf(';'));
				bubContAdd[ct++] = new int[Integer.parseInt(singleCont)][2];
				elemSizes = elemSizes.substring(elemSizes.indexOf(';')+1);
			}
			// A count mismatch is only printed. The method still returns 0.
			if(ct != bubContAdd.length)
				System.out.println( "Error in 'readParams': "
					+ "wrong number of contours");
			// Numbers for x-direction
			String numbers = protEig.getProperty( "bubContAddX");
			if( numbers.length() > 0 && !numbers.endsWith(";"))
				numbers += ";";
			String singleNumber;
			int numCt = 0;
			int elemCt = 0;
			// The X list is flat and is split using the per-contour sizes. For example, sizes 3;2
			// and X "1;2;3;4;5" give contour 0 the values 1,2,3 and contour 1 the values 4,5.
			while( numbers.indexOf(';') >= 0) {
				singleNumber = numbers.substring( 0, numbers.indexOf(';'));
				bubContAdd[numCt][elemCt++][0] = Integer.parseInt(singleNumber);
				numbers = numbers.substring(numbers.indexOf(';')+1);
				if( elemCt == bubContAdd[numCt].length) {
					elemCt = 0;
					numCt++;
				}
			}
			// Reaching this point with elemCt not 0 means the list ended partway through a
			// contour. It is only reported.
			if( numCt != bubContAdd.length  || elemCt != 0)
				System.out.println("Error in 'readParams': "
					+ "wrong number of element counts");
			// Numbers for y-direction
			numbers = protEig.getProperty( "bubContAddY");
			if( numbers.length() > 0 && !numbers.endsWith(";"))
				numbers += ";";
			numCt = 0;
			elemCt = 0;
			// The Y values are split the same way as X and go into index 1 of each point.
			while( numbers.indexOf(';') >= 0) {
				singleNumber = numbers.substring( 0, numbers.indexOf(';'));
				bubContAdd[numCt][elemCt++][1] = Integer.parseInt(singleNumber);
				numbers = numbers.substring(numbers.indexOf(';')+1);
				if( elemCt == bubContAdd[numCt].length) {
					elemCt = 0;
					numCt++;
				}
			}
			if( numCt != bubContAdd.length  || elemCt != 0)
				System.out.println("Error in 'readParams': "
					+ "wrong number of element counts");
		}
		int[][][] bubContRem = null;
		if( protEig.getProperty( "bubContRemCnt") != null) {
			// number of contours
			bubContRem = new int[Integer.parseInt( protEig.getProperty( "bubContRemCnt"))][][]; 
			// elements per contour
			String elemSizes = protEig.getProperty( "bubContRemElcnt");
			// Same format as the add contours: sizes, then flat X and Y lists separated by ";".
			if( elemSizes.length() > 0 && !elemSizes.endsWith(";"))
				elemSizes += ";";
			String singleCont;
			int ct = 0;
			while( elemSizes.indexOf(';') >= 0) {
				singleCont = elemSizes.substring( 0, elemSizes.indexOf(';'));
				bubContRem[ct++] = new int[Integer.parseInt(singleCont)][2];
				elemSizes = elemSizes.substring(elemSizes.indexOf(';')+1);
			}
			if(ct != bubContRem.length)
				System.out.println( "Error in 'readParams': "
					+ "wrong number of contours");
			// Numbers for x-direction
			String numbers = protEig.getProperty( "bubContRemX");
			if( numbers.length() > 0 && !numbers.endsWith(";"))
				numbers += ";";
			String singleNumber;
			int numCt = 0;
			int elemCt = 0;
			// The flat X list is split into contours using the sizes read above.
			while( numbers.indexOf(';') >= 0) {
				singleNumber = numbers.substring( 0, numbers.indexOf(';'));
				bubContRem[numCt][elemCt++][0] = Integer.parseInt(singleNumber);
				numbers = numbers.substring(numbers.indexOf(';')+1);
				if( elemCt == bubContRem[numCt].length) {
					elemCt = 0;
					numCt++;
				}
			}
			if( numCt != bubContRem.length  || elemCt != 0)
				System.out.println("Error in 'readParams': "
					+ "wrong number of element counts");
			// Numbers for y-direction
			numbers = protEig.getProperty( "bubContRemY");
			if( numbers.length() > 0 && !numbers.endsWith(";"))
				numbers += ";";
			numCt = 0;
			elemCt = 0;
			while( numbers.indexOf(';') >= 0) {
				singleNumber = numbers.substring( 0, numbers.indexOf(';'));
				bubContRem[numCt][elemCt++][1] = Integer.parseInt(singleNumber);
				numbers = numbers.substring(numbers.indexOf(';')+1);
				if( elemCt == bubContRem[numCt].length) {
					elemCt = 0;
					numCt++;
				}
			}
			if( numCt != bubContRem.length  || elemCt != 0)
				System.out.println("Error in 'readParams': "
					+ "wrong number of element counts");
		}
		// Only the slots that fit are filled. A shorter array gets just the leading values, and
		// slots from index 21 on are left unchanged.
		if( data.length > 0)
			data[0] = bubFilnamImaPore;
		if( data.length > 1)
			data[1] = new Double( bubDx);
		if( data.length > 2)
			data[2] = new Double( bubDy);
		if( data.length > 3)
			data[3] = new Double( bubDr);
		// This can be null when bubNumRectsPore is missing or 0.
		if( data.length > 4)
			data[4] = bubRectsPore;
		if( data.length > 5)
			data[5] = new Integer( bubThLowThres);
		if( data.length > 6)
			data[6] = new Integer( bubThHighThres);
		if( data.length > 7)
			data[7] = new Integer( bubCaNormSiz);
		if( data.length > 8)
			data[8] = new Double( bubCaNormSigma);
		if( data.length > 9)
			data[9] = new Double( bubCaStripeSize);
		if( data.length > 10)
			data[10] = new Double( bubCaStripeToler);
		if( data.length > 11)
			data[11] = new Integer( bubCaLowThres);
		if( data.length > 12)
			data[12] = new Integer( bubCaHighThres);
		if( data.length > 13)
			data[13] = new Double( bubCaLowThresRel);
		if( data.length > 14)
			data[14] = new Double( bubCaHighThresRel);
		if( data.length > 15)
			data[15] = new Double( bubCaMinMatch);
		if( data.length > 16)
			data[16] = new Double( bubCaCirConstr);
		if( data.length > 17)
			data[17] = new Integer( bubCaGausSiz);
		if( data.length > 18)
			data[18] = new Double( bubCaGausSigma);
		// This can be null when bubContAddCnt is missing.
		if( data.length > 19)
			data[19] = bubContAdd;
		if( data.length > 20)
			data[20] = bubContRem;
		return 0;
	}
	
	/**
	 * Writes all the keywords with a value.
	 * If the file exists the values will be overwritten by the actual given values
	 * and if there are keywords which are not handled by this method they will remain without
	 * alteration!
	 * The keywords are:
	 * <ol><li>String <code>bubFilnamImaPore</code>: Filename of the pore matrix picture</li>
	 * <li>double <code>bubDx</code>: Matrix element size in x direction</li>
	 * <li>double <code>bubDy</code>: Matrix element size in y direction</li>
	 * <li>double <code>bubDr</code>: Matrix element size in rotation direction</li>
	 * <li>int[][] <code>bubRectsPore</code>: Positions of the rectangles fetured by the
	 * pore matrix</li>
	 * <li>int <code>bubThLowThres</code>: Value of the low threshold in e-caliper analysis</li>
	 * <li>int <code>bubThHighThres</code>: Value of the high threshold in e-caliper analysis</li>
	 * <li>int <code>bubCaNormSiz</code>: Size of the applied Gauss filter</li>
	 * <li>double <code>bubCaNormSigma</code>: weightingfactor of the nearest neighbors</li>
	 * <li>double <code>bubCaStripeSize</code>: Stripe size of scanned lines (geods. vs eucl. lines)</li>
	 * <li>double <code>bubCaStripeToler</code>: Tolerable deviation in scan line paths</li>
	 * <li>int <code>bubCaLowThres</code>: Value of the low threshold in e-caliper analysis</li>
	 * <li>int <code>bubCaHighThres</code>: Value of the high threshold in e-caliper analysis</li>
	 * <li>double <code>bubCaLowThresRel</code>: relative value linked with <code>bubCaLowThres</code></li>
	 * <li>double <code>bubCaHighThresRel</code>: relative value linked with
	 * <code>bubCaHighThres</code></li>
	 * <li>double <code>bubCaMinMatch</code>: Minimal portion of matching edges of two neighbouring
	 * scanlines</li>
	 * <li>double <code>bubCaCirConstr</code>: factor of circularity constraints between 3 neigbouring
	 * scanlines</li>
	 * <li>int <code>bubCaGausSiz</code>: Size of the applied Gauss filter</li>
	 * <li>double <code>bubCaGausSigma</code>: weightingfactor of the nearest neighbors</li>
	 * <li>int[][][] <code>bubContAdd</code>: Pixels added to the pore matrix</li>
	 * <li>int[][][] <code>bubContRem</code>: Pixels removed from the pore matrix</li></ol>
	 * <br>
	 * @param fileName String: Filename where the data will be stored
	 * @param bubFilnamImaPore String: Filename of the pore matrix picture
	 * @param bubDx double: Matrix element size in x direction
	 * @param bubDy double: Matrix element size in y direction
	 * @param bubDr double: Matrix element size in rotation direction
	 * @param bubRectsPore int[][]: Positions of the rectangles fetured by the pore matrix
	 * @param bubThLowThres int: Value of the low threshold in e-caliper analysis
	 * @param bubThHighThres int: Value of the high threshold in e-caliper analysis
	 * @param bubCaNormSize int: Size of the applied Gauss filter
	 * @param bubCaNormSigma double: weightingfactor of the nearest neighbors
	 * @param bubCaStripeSize double: Stripe size of scanned lines (geods. vs eucl. lines)
	 * @param bubCaStripeToler double: Tolerable deviation in scan line paths
	 * @param bubCaLowThres int: Value of the low threshold in e-caliper analysis
	 * @param bubCaHighThres int: Value of the high threshold in e-caliper analysis
	 * @param bubCaRelLowT double: relative value linked with <code>bubCaLowThres</code>
	 * @param bubCaRelHighT double: relative value linked with <code>bubCaHighThres</code>
	 * @param bubCaMinMatch double: Minimal portion of matching edges of two neighbouring scanlines
	 * @param bubCaCirConstr double: factor of circularity constraints between 3 neigbouring
	 * scanlines
	 * @param bubCaGausSize int: Size of the applied Gauss filter
	 * @param bubCaGausSigma double: weightingfactor of the nearest neighbors
	 * @param bubContAdd int[][][]: Pixels added to the pore matrix
	 * @param bubContRem int[][][]: Pixels removed from the pore matrix
	 * @return Error code <br><tt>0</tt> if no error occured<br>
	 * <tt>-1</tt> if <code>fileName</code> is <tt>null</tt> or empty
	 */
	public static int writeParams( String fileName, String bubFilnamImaPore,
				double bubDx, double bubDy, double bubDr, int[][] bubRectsPore, int bubThLowThres,
				int bubThHighThres, int bubCaNormSize, double bubCaNormSigma, double bubCaStripeSize,
				double bubCaStripeToler, int bubCaLowThres, int bubCaHighThres, double bubCaRelLowT,
				double bubCaRelHighT, double bubCaMinMatch, double bubCaCirConstr, int bubCaGausSize,
				double bubCaGausSigma, int[][][] bubContAdd, int[][][] bubContRem
	)
	{
		// An empty name is rejected together with null, because no file name could be derived from
		// it.
		if( fileName == null || fileName.length() == 0)
			return -1;
		// Appends ".txt" when the name has no dot, or when its only dot is the first character. So
		// "params" becomes "params.txt" and ".cfg" becomes ".cfg.txt". The old values are loaded
		// from the same file that is written below.
		if( fileName.indexOf( '.') <= 0)
			fileName += ".txt";
		Properties props = new Properties();
		InputStream is = null;
		try {
			is = new FileInputStream( fileName);
			is = new BufferedInputStream( is);
			// The existing file is loaded first so that keys this method does not set are kept
			// when the file is rewritten.
			props.load( is);
		} catch ( FileNotFoundException e) {
			// File does not yet exist so create a new one with defaul values
		} catch ( IOException e) {
			System.err.println( "An error ocurred while reading from "
						+ fileName);
			e.printStackTrace();
		}
		if( is != null) {
			try {
				is.close();
			} catch (IOException e) {
				System.out.println("[WARNING] Could not close the argument file"
								+ fileName + " after reading");
				e.printStackTrace();
			}		
		}
		// Backslashes become forward slashes because the lines are written by hand, without
		// Properties escaping, and load would read a backslash as an escape character. A null name
		// is written as an empty string, so it reads back as "" and not as null.
		if( bubFilnamImaPore != null)
			props.setProperty( "bubFilnamImaPore", ""+bubFilnamImaPore.replace( '\\', '/'));
		else
			props.setProperty( "bubFilnamImaPore", "");
		props.setProperty( "bubDx", ""+bubDx);
		props.setProperty( "bubDy", ""+bubDy);
		props.setProperty( "bubDr", ""+bubDr);
		// Only row 0 is checked. Rows 1 to 3 must have at least as many entries, one column per
		// rectangle, written as "(a, b, c, d)".
		if( bubRectsPore != null && bubRectsPore[0] != null) {
			props.setProperty( "bubNumRectsPore", ""+bubRectsPore[0].length);
			DecimalFormat df = new DecimalFormat( "0000");
			for( int r=0; r<bubRectsPore[0].length; r++) {
				props.setProperty( "bubRectsPore" + df.format( r), "("+bubRectsPore[0][r] +
					", " + bubRectsPore[1][r] + ", " + bubRectsPore[2][r] + ", " +
					bubRectsPore[3][r] + ")");
			}
		}
		else
			props.setProperty( "bubNumRectsPore", "0");
		props.setProperty( "bubThLowThres", ""+bubThLowThres);
		props.setProperty( "bubThHighThres", ""+bubThHighThres);
		props.setProperty( "bubCaNormSiz", ""+bubCaNormSize);
		props.setProperty( "bubCaNormSigma", ""+bubCaNormSigma);
		props.setProperty( "bubCaStripeSize", ""+bubCaStripeSize);
		props.setProperty( "bubCaStripeToler", ""+bubCaStripeToler);
		props.setProperty( "bubCaLowThres", ""+bubCaLowThres );
		props.setProperty( "bubCaHighThres", ""+bubCaHighThres);
		props.setProperty( "bubCaLowThresRel", ""+bubCaRelLowT);
		props.setProperty( "bubCaHighThresRel", ""+bubCaRelHighT);
		props.setProperty( "bubCaMinMatch", ""+bubCaMinMatch);
		props.setProperty( "bubCaCirConstr", ""+bubCaCirConstr);
		props.setProperty( "bubCaGausSiz", ""+bubCaGausSize );
		props.setProperty( "bubCaGausSigma", ""+bubCaGausSigma);
		// A null or empty contour array removes any bubContAdd keys loaded from the old file, so
		// the next readParams gives null for them.
		if( bubContAdd != null && bubContAdd.length > 0) {
			props.setProperty( "bubContAddCnt", ""+bubContAdd.length);
			String elcnt = "";
			// Each contour size is followed by ";", so the reader needs no separator added.
			for( int c=0; c<bubContAdd.length; c++)
				elcnt = elcnt + bubContAdd[c].length + ";";
			props.setProperty( "bubContAddElcnt", ""+elcnt);
			String xes = "";
			// All X values are concatenated in contour order. The reader splits them again using
			// the sizes in bubContAddElcnt.
			for( int c=0; c<bubContAdd.length; c++)
				for( int x=0; x<bubContAdd[c].length; x++)
					xes += bubContAdd[c][x][0] + ";";
			props.setProperty( "bubContAddX", ""+xes);
			String yes = "";
			for( int c=0; c<bubContAdd.length; c++)
				for( int y=0; y<bubContAdd[c].length; y++)
					yes += bubContAdd[c][y][1] + ";";
			props.setProperty( "bubContAddY", ""+yes);
		}
		else {
			props.remove( "bubContAddCnt");
			props.remove( "bubContAddElcnt");
			props.remove( "bubContAddX");
			props.remove( "bubContAddY");
		}
		// A null or empty array removes any previously stored remove contours from the file.
		if( bubContRem !=null && bubContRem.length > 0) {
			props.setProperty( "bubContRemCnt", ""+bubContRem.length);
			String elcnt = "";
			for( int c=0; c<bubContRem.length; c++)
				elcnt = elcnt+bubContRem[c].length+";";
			props.setProperty( "bubContRemElcnt", ""+elcnt);
			String xes = "";
			for( int c=0; c<bubContRem.length; c++)
				for( int x=0; x<bubContRem[c].length; x++)
					xes += bubContRem[c][x][0] + ";";
			props.setProperty( "bubContRemX", ""+xes);
			String yes = "";
			for( int c=0; c<bubContRem.length; c++)
				for( int x=0; x<bubContRem[c].length; x++)
					yes += bubContRem[c][x][1] + ";";
			props.setProperty( "bubContRemY", ""+yes);
		}
		else {
			props.remove( "bubContRemCnt");
			props.remove( "bubContRemElcnt");
			props.remove( "bubContRemX");
			props.remove( "bubContRemY");
		}
		// The array is sized after all setProperty calls, so it holds every key: the ones from the
		// old file and the new ones. Sorting by key makes the output order independent of the
		// Properties hash order.
		xSort[] entries = new xSort[ props.size()];
		Enumeration enu = props.propertyNames();
		int max = 0;
		for( int e=0; enu.hasMoreElements(); e++) {
			Object next = enu.nextElement();
			String nextKey = next.toString();
			String nextValue = props.getProperty( next.toString());
			entries[e] = new xSort( nextKey, nextValue);
			// Tracks the longest key, which sets the padding width used when the lines are
			// written.
			max = nextKey.length()>max?nextKey.length():max;
		}
		Arrays.sort( entries);
		xFile out = new xFile( "W", fileName);
		out.write( "#xzBubbleTracer data");
		// The timestamp starts with "#", so load reads it as a comment and ignores it.
		out.write( "#" + new Date( System.currentTimeMillis()));
		for( int i=0; i<entries.length; i++) {
			String key = new String(
				entries[i].key + "                                ").substring(0, max);
			out.write( key + " = " + entries[i].value);
		}
		out.close();
		return 0;
	}

	/**
	 * To sort entries
	 */
	private static class xSort implements Comparable {
		
		/**
		 * These fields can be changed from outside. Sorting uses only key.
		 */
		public String key;
		public String value;
		
		public xSort( String _key, String _val) {
			this.key = _key;
			this.value = _val;
		}
		
		@Override
		public String toString() {
			return "" + this.key + " = " + this.value;
		}

		/**
		 * Orders by key using String.compareTo, which is case sensitive. Upper-case keys sort
		 * before lower-case ones.
		 */
		public int compareTo(Object o) {
			xSort os = (xSort)o;
			return this.key.compareTo( os.key);
		}		
	}

}
