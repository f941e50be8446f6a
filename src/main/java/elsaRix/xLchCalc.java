/*
 * Measures how uniform the colour is inside chosen image regions, on a worker thread. The
 * constructor opens the output log file, and `run` drives `calcLchEval` through a fixed sequence:
 * mask and crop the image by rectangles; convert the pixels to L, C, h; optionally level the
 * lightness against a white reference image; apply the optional Gaussian smoothing and
 * background-removal filters. It then takes means and standard deviations of L, C, h and of four
 * colour-difference formulas, and shows two preview images. Every step reports through
 * `addPrintLog`, which writes to the shared output file and to the text area or standard output. A
 * flag set from another thread stops the work between steps.
 */
package elsaRix;

import java.awt.Color;
import java.awt.Cursor;

import javax.swing.JFrame;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import xjava.colorimetry.xColorimetry;
import xjava.display.xDisplay;
import xjava.file.xFile;
import xjava.gauss.xGauss;
import xjava.imagegrabber.xImageGrabber;
import xjava.printf.xFormat;
import xjava.printf.xParam;

/**
 * Start it as a thread and read the results afterwards: `getResults` stays null until `run` has
 * finished without cancellation.
 */
public class xLchCalc extends Thread {

	/**
	 * Set by `setCanceled`; `calcLchEval` checks it after each stage, closes the output file and
	 * returns null.
	 */
	boolean canceled = false;
	
	private String filnamImaRoi;
	private String filnamImaWhite;
	/**
	 * Opened for writing in the constructor and written by every `addPrintLog` call; `run` closes
	 * it at the end, and each cancellation exit in `calcLchEval` closes it too.
	 */
	private xFile outfi;
	/**
	 * Indexed as `rects[k][n]` for rectangle n: k = 0 and 1 are the start x and y, k = 2 and 3 the
	 * end x and y, all inclusive pixel coordinates.
	 */
	private int[][] rectsRoi; 
	private String typeRGB;
	private String illum;
	/**
	 * Gaussian sigmas in pixels; a value of zero or less skips that filter.
	 */
	private double gaussFilterHigh;
	private double gaussFilterLow;
	/**
	 * Two entries: index 0 holds the mean and index 1 the standard deviation of L, C and h.
	 */
	private xColorimetry[] meanStd;
	/**
	 * Four rows, for dE 1976, 1994, 2000 and CMC in that order; each row is {mean, standard
	 * deviation} of the distance of each pixel from the mean colour.
	 */
	private double[][] meanStddE;
	JFrame jFrame;
	JTextArea jTextAreaLogInfo;
	JScrollPane jScrollPaneLogInfo;
	
	/**
	 * The output file is opened and its header written here, before the thread starts, so it
	 * exists even if `run` is never called.
	 */
	public xLchCalc( String filnamImaRoi, String filnamImaWhite, String filnamOutput, int[][] rectsRoi
			, String typeRGB, String illum
			, double gaussFilterHigh, double gaussFilterLow, JFrame jFrame, JTextArea jTextAreaLogInfo, JScrollPane jScrollPaneLogInfo ) {
		this.filnamImaRoi = filnamImaRoi;
		this.filnamImaWhite = filnamImaWhite;
		this.rectsRoi = rectsRoi;
		this.typeRGB = typeRGB;
		this.illum = illum;
		this.gaussFilterHigh = gaussFilterHigh;
		this.gaussFilterLow = gaussFilterLow;
		this.jFrame = jFrame;
		this.jTextAreaLogInfo = jTextAreaLogInfo;
		this.jScrollPaneLogInfo = jScrollPaneLogInfo;
		this.outfi = new xFile();
		this.outfi.open( "W", filnamOutput );
		this.outfi.write( "# xzConcRolor Color evaluation" );
	}
	
	public xColorimetry[] getResults() {
		return this.meanStd;
	}

	public boolean getCanceled() {
		return this.canceled;
	}
	
	/**
	 * One-way: nothing resets the flag, so a cancelled instance cannot be rerun.
	 */
	public void setCanceled() {
		this.canceled = true;
	}
	
	/**
	 * On cancellation `calcLchEval` returns null, the fields stay null and only the cursor reset
	 * and file close below take effect.
	 */
	public void run() {
		
		addPrintLog( "calcLchEval..." );
		Object[] obj= calcLchEval( filnamImaRoi, filnamImaWhite, rectsRoi, typeRGB, illum, gaussFilterHigh, gaussFilterLow );
		if( obj != null ) {
			meanStd = (xColorimetry[])obj[0];
			meanStddE = (double[][])obj[1];
		}
		// Set through the class rather than an instance, so it also sets the number format used in
		// the two result lines below.
		xColorimetry.setFormat( "%16.12f" );
		if( meanStd != null) {
			addPrintLog( "mean:       " + meanStd[0] );
			addPrintLog( "std.dev.:   " + meanStd[1] );
		}
		if( meanStddE != null) {
			addPrintLog( xFormat.sprintf( "dE 1976 mean:%16.12f,          std.dev.:%16.12f"
					, new xParam()
							.put( meanStddE[0][0] )
							.put( meanStddE[0][1] ) ) );
			addPrintLog( xFormat.sprintf( "dE 1994 mean:%16.12f,          std.dev.:%16.12f"
					, new xParam()
							.put( meanStddE[1][0] )
							.put( meanStddE[1][1] ) ) );
			addPrintLog( xFormat.sprintf( "dE 2000 mean:%16.12f,          std.dev.:%16.12f"
					, new xParam()
							.put( meanStddE[2][0] )
							.put( meanStddE[2][1] ) ) );
			addPrintLog( xFormat.sprintf( "dE CMC  mean:%16.12f,          std.dev.:%16.12f"
					, new xParam()
							.put( meanStddE[3][0] )
							.put( meanStddE[3][1] ) ) );
		}
		// Puts the frame back to the normal cursor once the work is over, whether it finished or
		// was cancelled.
		jFrame.getContentPane().setCursor( Cursor.getDefaultCursor() );
		outfi.close();
	}
	
	/**
	 * Returns {`xColorimetry[2]` mean and std, `double[4][2]` dE stats}, or null as soon as
	 * cancellation is seen. Masked pixels travel as null colours or NaN values, so every later
	 * stage skips them.
	 */
	public Object[] calcLchEval( String filnamImaRoi, String filnamImaWhite, int[][] rectsRoi
			, String typeRGB, String illum
			, double gaussFilterHigh, double gaussFilterLow ) {
		
		int mx, my;
//***************
//	ROI image
//***************
		addPrintLog( "get ROI image..." );
		// `img[0]` is {crop width, crop height} and `img[1]` the cropped ARGB pixels, row by row.
		int[][] img = extractRoi( filnamImaRoi, rectsRoi );
		mx = img[0][0];
		my = img[0][1];
		int[] imaRoi = img[1];
		if( getCanceled() ) { outfi.close(); return null; }

		addPrintLog( "ROI: convert from RGB to Lch..." );
		// Pixels equal to opaque black come back as null, marking them as outside the mask.
		xColorimetry[] imaLchRoi = extractLch( imaRoi, typeRGB, illum );
		if( getCanceled() ) { outfi.close(); return null; }

		double[] imaL = new double[imaLchRoi.length];
		double[] imaC = new double[imaLchRoi.length];
		double[] imaH = new double[imaLchRoi.length];
//************
//	WHITE image
//************
		if( (filnamImaWhite != null) && (filnamImaWhite.length() > 0) ) {
			addPrintLog( "get white image..." );
			img = extractRoi( filnamImaWhite, rectsRoi );
			int[] imaWhite = img[1];
			if( getCanceled() ) { outfi.close(); return null; }
			
			addPrintLog( "white image: convert from RGB to Lch..." );
			xColorimetry[] imaLchWhite = extractLch( imaWhite, typeRGB, illum );
			if( getCanceled() ) { outfi.close(); return null; }
	
	//********************
	//	NORMALIZE by WHITE
	//********************
			addPrintLog( "normalize ROI using white image..." );
			// Example: ROI L 60 and white L 90 at a pixel, with a white mean L of 85, gives 60 -
			// 90 + 85 = 55, so uneven lighting is removed while the overall level is kept.
			xColorimetry[] meanStd = meanStdDev( imaLchWhite );
			for( int ii = 0; ii < imaLchRoi.length; ii++ ) {
				if( imaLchRoi[ii] != null ) {
					// subtract the white image's lightness and add back its mean
					imaL[ii] = imaLchRoi[ii].get(0) - imaLchWhite[ii].get(0) + meanStd[0].get(0) ;
				} else {
					// NaN marks a masked pixel for the Gaussian filters and is turned back into
					// null at the end.
					imaL[ii] = Double.NaN;
				}
			}
		} else {
			for( int ii = 0; ii < imaLchRoi.length; ii++ ) {
				if( imaLchRoi[ii] != null ) {
					imaL[ii] = imaLchRoi[ii].get(0);
				} else {
					imaL[ii] = Double.NaN;
				}
			}
		}
		if( getCanceled() ) { outfi.close(); return null; }

		// Only lightness is levelled by the white image; chroma and hue pass through unchanged.
		for( int ii = 0; ii < imaLchRoi.length; ii++ ) {
			if( imaLchRoi[ii] != null ) {
				imaC[ii] = imaLchRoi[ii].get(1);
				imaH[ii] = imaLchRoi[ii].get(2);
			} else {
				imaC[ii] = Double.NaN;
				imaH[ii] = Double.NaN;
			}
		}
		if( getCanceled() ) { outfi.close(); return null; }
	
	//***************************
	//	GAUSS filter high density
	//***************************
		double[] nimaL = (double[]) null;
		double[] nimaC = (double[]) null;
		double[] nimaH = (double[]) null;
		// Smooths pixel noise; the kernel size argument is the sigma rounded up, e.g. sigma 2.5
		// gives 3.
		if( gaussFilterHigh > 0.0 ) {
			addPrintLog( "Gauss filter high sigma: " + gaussFilterHigh );
			addPrintLog( "Gauss filter high ROI image..." );
			int gaussSize = (int)Math.ceil( gaussFilterHigh );
			nimaL = xGauss.ngauss2D( imaL, mx, my, gaussFilterHigh, gaussFilterHigh, gaussSize, gaussSize );
			if( getCanceled() ) { outfi.close(); return null; }
	
			nimaC = xGauss.ngauss2D( imaC, mx, my, gaussFilterHigh, gaussFilterHigh, gaussSize, gaussSize ); 
			if( getCanceled() ) { outfi.close(); return null; }
	
			// Hue uses its own filter because it is an angle and cannot be blurred as a plain
			// number.
			nimaH = ngauss2DHue( imaH, mx, my, gaussFilterHigh, gaussSize );
			if( getCanceled() ) { outfi.close(); return null; }
		} else {
			nimaL = imaL;
			nimaC = imaC;
			nimaH = imaH;
		}

	//***************************
	//	GAUSS filter low density
	//***************************
		if( gaussFilterLow > 0.0 ) {
			addPrintLog( "Gauss filter low sigma: " + gaussFilterLow );
			addPrintLog( "Gauss filter low ROI image..." );
			int gaussSize = (int)Math.ceil( gaussFilterLow );
			double[] bimaL = xGauss.ngauss2D( imaL, mx, my, gaussFilterLow, gaussFilterLow, gaussSize, gaussSize );
			if( getCanceled() ) { outfi.close(); return null; }
			double[] bimaC = xGauss.ngauss2D( imaC, mx, my, gaussFilterLow, gaussFilterLow, gaussSize, gaussSize ) ;
			if( getCanceled() ) { outfi.close(); return null; }
			double[] bimaH = ngauss2DHue( imaH, mx, my, gaussFilterLow, gaussSize );
			if( getCanceled() ) { outfi.close(); return null; }
	
			double meanbL = 0.0;
			double meanbC = 0.0;
			double meanbH = 0.0;
			double sinbH = 0.0, cosbH = 0.0;
			int numb = 0;
			for( int ii = 0; ii < nimaL.length; ii++ ) {
				// Pixels outside the mask are NaN and are left out of the means.
				if( Double.isNaN( bimaL[ii] ) ) continue;
				numb++;
				meanbL += bimaL[ii];
				meanbC += bimaC[ii];
				sinbH += Math.sin( Math.toRadians( bimaH[ii] ) );
				cosbH += Math.cos( Math.toRadians( bimaH[ii] ) );
			}
			// If every background value is NaN, `numb` is 0 and these means become NaN.
			meanbL /= numb;
			meanbC /= numb;
			// the hue mean is taken as an angle, as in meanStdDev
			meanbH = Math.toDegrees( Math.atan2( sinbH, cosbH ) );
	
			// remove the low frequency background, keep its mean level
			for( int ii = 0; ii < nimaL.length; ii++ ) {
				imaL[ii] = nimaL[ii] - bimaL[ii] + meanbL;
				imaC[ii] = nimaC[ii] - bimaC[ii] + meanbC;
				// The +720 keeps the sum from going negative before `%`, since Java's `%` keeps
				// the sign. Example: 10 - 350 + 5 = -335, +720 = 385, and 385 % 360 = 25.
				imaH[ii] = ( nimaH[ii] - bimaH[ii] + meanbH + 720. ) % 360.;
			}
	
		} else {
			imaL = nimaL;
			imaC = nimaC;
			imaH = nimaH;
		}
		
		// colorimetry ob gauss filter image
		for( int ii = 0; ii < imaLchRoi.length; ii++ ) {
			if( Double.isNaN( imaL[ii] ) == false &&
					Double.isNaN( imaC[ii] ) == false &&
					Double.isNaN( imaH[ii] ) == false ) {
				imaLchRoi[ii] = new xColorimetry ( imaL[ii], imaC[ii], imaH[ii], "Lch" );
			} else {
				imaLchRoi[ii] = null;
			}
		}
		if( getCanceled() ) { outfi.close(); return null; }
	
	//*************************
	//	means and std deviation
	//*************************
		addPrintLog( "mean and standard deviation..." );
		// This local shadows the field; `run` stores the returned copy in the field.
		xColorimetry[] meanStd = meanStdDev( imaLchRoi );
		if( getCanceled() ) { outfi.close(); return null; }
		double[][] meanStddE = meanStdDevDE( imaLchRoi );
		if( getCanceled() ) { outfi.close(); return null; }
	
	//****************
	//	debug output
	//****************
			String ofilnam = null;
			// `disp[0]` shows lightness alone and `disp[1]` chroma and hue at a fixed lightness.
			int[][] disp = extractLch( mx, my, imaLchRoi, ofilnam, typeRGB, illum, meanStd[0] );
			if( getCanceled() ) { outfi.close(); return null; }
			boolean exitOnWindow = false;
			xDisplay.DispRgbIma( mx, my, disp[0], "L image", exitOnWindow );
			if( getCanceled() ) { outfi.close(); return null; }
			xDisplay.DispRgbIma( mx, my, disp[1], "ch image", exitOnWindow );
			if( getCanceled() ) { outfi.close(); return null; }
			return new Object[] { meanStd, meanStddE };
	}
	
	/**
	 * Print log info to text area or to standard output when textArea is null
	 * @param text
	 */
	public void addPrintLog( String text  ) {
		// Runs on the worker thread: each message goes to the output file if one is open, then to
		// the text area, or to standard output when there is no text area.
		if( this.outfi != null ) {
			this.outfi.write( text );
		}
		if( this.jTextAreaLogInfo != null ) {
			String str = "\r\n" + text;
			this.jTextAreaLogInfo.append( str );
			// auto scrolling
			JScrollBar verticalScrollBar = jScrollPaneLogInfo.getVerticalScrollBar();
			verticalScrollBar.setValue( verticalScrollBar.getMaximum() );
			// repaint
			jTextAreaLogInfo.repaint(); 
		} else {
			System.out.println( text  );
		}
	}
	
	/* rectangles given as start < end are added to the mask, reversed ones are removed */
	private static int[][] extractRoi( String filnamIma, int[][] rects ) {
		if( rects != null && rects[0] != null && rects[0].length > 0 ) {
			xImageGrabber imgr = new xImageGrabber( filnamIma );
			int mx = imgr.getWidth();
			int my = imgr.getHeight();
			int[] ima = imgr.getInpPixelsCompact();
			boolean[] msk = new boolean[mx*my];
			for( int hh = 0; hh < rects[0].length; hh++ ) {
				// Only rectangles with start strictly below end on both axes set pixels; the other
				// branch walks from end to start, so it clears pixels only when both ends are at
				// or below their starts.
				if( (rects[0][hh] < rects[2][hh]) && (rects[1][hh] < rects[3][hh]) ) {
					for( int jj = rects[1][hh]; jj <= rects[3][hh]; jj++ ) {
						for( int ii = rects[0][hh]; ii <= rects[2][hh]; ii++ ) {
							msk[ii+jj*mx] = true;
						}
					}
				} else {
					for( int jj = rects[3][hh]; jj <= rects[1][hh]; jj++ ) {
						for( int ii = rects[2][hh]; ii <= rects[0][hh]; ii++ ) {
							msk[ii+jj*mx] = false;
						}
					}
				}
			}
	
			// Starts the box at its inverted extremes so that the first set pixel fixes all four
			// bounds.
			int minx = mx;
			int maxx = 0;
			int miny = my;
			int maxy = 0;
			for( int jj = 0; jj < my; jj++ ) {
				for( int ii = 0; ii < mx; ii++ ) {
					if( msk[ii+jj*mx] ) {
						minx = ii < minx ? ii : minx;
						maxx = ii > maxx ? ii : maxx;
						miny = jj < miny ? jj : miny;
						maxy = jj > maxy ? jj : maxy;
					}
				}
			}
			
			int nmx = maxx - minx + 1; 
			int nmy = maxy - miny + 1;
			int[] nima = new int[nmx*nmy];
			for( int jj = 0; jj < nmy; jj++ ) {
				for( int ii = 0; ii < nmx; ii++ ) {
					if( msk[ii+minx+(jj+miny)*mx] ) {
						nima[ii+jj*nmx] = ima[ii+minx+(jj+miny)*mx];
					} else {
						// Opaque black is the marker that `extractLch` treats as outside the mask.
						nima[ii+jj*nmx] = 0xff000000;
					}
				}
			}
	
			return new int[][] { {nmx, nmy}, nima };
		
		} else {
			return null;
		}
	}

	/* ignoring black pixels */
	public xColorimetry[] extractLch( int[] ipix, String rgbType, String lightSrc ) {
		addPrintLog( "convert to xColorimetry..." );
		xColorimetry[] cola = new xColorimetry[ipix.length];
		for( int ii = 0; ii < ipix.length; ii++ ) {
			if( ipix[ii] != 0xff000000 ) {
				cola[ii] = new xColorimetry( new Color( ipix[ii] ) ) ;
			}
		}

		addPrintLog( "convert from RGB to Lch..." );
		cola = xColorimetry.any2any( cola, lightSrc, rgbType, "Lch", 0., 0. );

		return cola;
	}

	/* Gauss filter of hue angles in degrees: sine and cosine are filtered, so hues on both
	   sides of 0/360 are not blurred towards 180; NaN stays NaN */
	private static double[] ngauss2DHue( double[] imaH, int mx, int my, double sigma, int size ) {
		double[] sinH = new double[imaH.length];
		double[] cosH = new double[imaH.length];
		for( int ii = 0; ii < imaH.length; ii++ ) {
			sinH[ii] = Math.sin( Math.toRadians( imaH[ii] ) );
			cosH[ii] = Math.cos( Math.toRadians( imaH[ii] ) );
		}
		sinH = xGauss.ngauss2D( sinH, mx, my, sigma, sigma, size, size );
		cosH = xGauss.ngauss2D( cosH, mx, my, sigma, sigma, size, size );
		double[] nimaH = new double[imaH.length];
		for( int ii = 0; ii < imaH.length; ii++ ) {
			// Adding 360 and taking `% 360` maps the (-180, 180] range of `atan2` to [0, 360);
			// e.g. -10 becomes 350.
			nimaH[ii] = ( Math.toDegrees( Math.atan2( sinH[ii], cosH[ii] ) ) + 360. ) % 360.;
		}
		return nimaH;
	}

	/* ignoring null colors  */
	public static xColorimetry[] meanStdDev( xColorimetry[] cols ) {
		int sum = 0;
		double meanL = 0.;
		double meanA = 0.;
		double meanB = 0.;
		// The hue is an angle: its mean is the direction of the summed unit vectors, so hues on
		// both sides of 0/360 degrees average near 0 and not near 180.
		double sinB = 0., cosB = 0.;
		for( int ii = 0; ii < cols.length; ii++ ) {
			if( cols[ii] != null ) {
				sum ++;
				meanL += cols[ii].get(0);
				meanA += cols[ii].get(1);
				sinB += Math.sin( Math.toRadians( cols[ii].get(2) ) );
				cosB += Math.cos( Math.toRadians( cols[ii].get(2) ) );
			}
		}
		meanL = sum > 0 ? meanL / sum : -1.;
		meanA = sum > 0 ? meanA / sum : -1.;
		meanB = sum > 0 ? ( Math.toDegrees( Math.atan2( sinB, cosB ) ) + 360. ) % 360. : -1.;
	
		int ii = 0;
		for( ; ii < cols.length && cols[ii] == null; ii++ );
		String typ = ii < cols.length ? cols[ii].gettyp() : "Lch";
		xColorimetry meanCol = new xColorimetry( meanL, meanA, meanB, typ );
	
		double stdevL = 0.;
		double stdevA = 0.;
		double stdevB = 0.;
		for( ii = 0; ii < cols.length; ii++ ) {
			if( cols[ii] != null ) {
				stdevL += Math.pow( cols[ii].get(0) - meanL, 2. );
				stdevA += Math.pow( cols[ii].get(1) - meanA, 2. );
				// `IEEEremainder` wraps the hue difference into [-180, 180]: hue 355 against mean
				// 5 gives -10, not 350, and adds 100 to the sum.
				stdevB += Math.pow( Math.IEEEremainder( cols[ii].get(2) - meanB, 360. ), 2. );
			}
		}
		stdevL = sum > 1 ? Math.sqrt(stdevL / (sum  - 1)) : -1.;
		stdevA = sum > 1 ? Math.sqrt(stdevA / (sum  - 1)) : -1.;
		stdevB = sum > 1 ? Math.sqrt(stdevB / (sum  - 1)) : -1.;
		xColorimetry stdevCol = new xColorimetry( stdevL, stdevA, stdevB, typ );

		return new xColorimetry[] { meanCol, stdevCol };
	}

	/* ignoring null colors  */
	public static double[][] meanStdDevDE( xColorimetry[] cols ) {
		int sum = 0;
		double meanL = 0.;
		double meanA = 0.;
		double meanB = 0.;
		// the hue is averaged as an angle, as in meanStdDev
		double sinB = 0., cosB = 0.;
		for( int ii = 0; ii < cols.length; ii++ ) {
			if( cols[ii] != null ) {
				sum ++;
				meanL += cols[ii].get(0);
				meanA += cols[ii].get(1);
				sinB += Math.sin( Math.toRadians( cols[ii].get(2) ) );
				cosB += Math.cos( Math.toRadians( cols[ii].get(2) ) );
			}
		}
		meanL = sum > 0 ? meanL / sum : -1.;
		meanA = sum > 0 ? meanA / sum : -1.;
		meanB = sum > 0 ? ( Math.toDegrees( Math.atan2( sinB, cosB ) ) + 360. ) % 360. : -1.;
	
		int ii = 0;
		for( ; ii < cols.length && cols[ii] == null; ii++ );
		String typ = ii < cols.length ? cols[ii].gettyp() : "Lch";
		xColorimetry meanCol = new xColorimetry( meanL, meanA, meanB, typ );
		// The mean is formed in Lch, with a circular hue mean, and only then converted to Lab for
		// the distance formulas.
		meanCol = meanCol.Lch2Lab();
	
		double meandE1976 = 0.;
		double meandE1994 = 0.;
		double meandE2000 = 0.;
		double meandECMC = 0.;
		for( ii = 0; ii < cols.length; ii++ ) {
			if( cols[ii] != null ) {
				meandE1976 += cols[ii].Lch2Lab().deltaE1976( meanCol );
				meandE1994 += cols[ii].Lch2Lab().deltaE1994( meanCol );
				meandE2000 += xColorimetry.deltaE2000( cols[ii].Lch2Lab(), meanCol );
				// The two 1.0 arguments are the lightness and chroma weights passed to the CMC
				// formula.
				meandECMC  += cols[ii].Lch2Lab().deltaECMC( meanCol, 1., 1. );
			}
		}
		meandE1976 = sum > 0 ? meandE1976 / sum : -1.;
		meandE1994 = sum > 0 ? meandE1994 / sum : -1.;
		meandE2000 = sum > 0 ? meandE2000 / sum : -1.;
		meandECMC  = sum > 0 ? meandECMC  / sum : -1.;
	
		double stdevdE1976 = 0.;
		double stdevdE1994 = 0.;
		double stdevdE2000 = 0.;
		double stdevdECMC  = 0.;
		for( ii = 0; ii < cols.length; ii++ ) {
			if( cols[ii] != null ) {
				// The distances are recomputed here rather than stored, so each pixel is converted
				// to Lab again.
				stdevdE1976 += Math.pow( cols[ii].Lch2Lab().deltaE1976( meanCol ) - meandE1976, 2. );
				stdevdE1994 += Math.pow( cols[ii].Lch2Lab().deltaE1994( meanCol ) - meandE1994, 2. );
				double dE2000 = xColorimetry.deltaE2000( cols[ii].Lch2Lab(), meanCol );
				stdevdE2000 += Math.pow( dE2000 - meandE2000, 2. );
				stdevdECMC  += Math.pow( cols[ii].Lch2Lab().deltaECMC( meanCol, 1., 1. ) - meandECMC, 2. );
			}
		}
		stdevdE1976 = sum > 1 ? Math.sqrt(stdevdE1976 / (sum - 1)) : -1. ;
		stdevdE1994 = sum > 1 ? Math.sqrt(stdevdE1994 / (sum - 1)) : -1. ;
		stdevdE2000 = sum > 1 ? Math.sqrt(stdevdE2000 / (sum - 1)) : -1. ;
		stdevdECMC  = sum > 1 ? Math.sqrt(stdevdECMC  / (sum - 1)) : -1. ;
		
		return new double[][] { { meandE1976, stdevdE1976 },
				{ meandE1994, stdevdE1994 },
				{ meandE2000, stdevdE2000 },
				{ meandECMC , stdevdECMC  } };
	}

	/* null colors are black */
	public int[][] extractLch( int mx, int my, xColorimetry[] cola, String ofilnam, String rgbType, String lightSrc, xColorimetry meanLch ) {
	
		addPrintLog( "image with fixed ch..." );
		xColorimetry[] colb = new xColorimetry[cola.length];
		for( int ii = 0; ii < cola.length; ii++ ) {
			if( cola[ii] != null ) {
				colb[ii] = new xColorimetry( cola[ii].get(0), 0., 0., "Lch" );
			}
		}
	
		addPrintLog( "convert from Lch to RGB..." );
		colb = xColorimetry.any2any( colb, lightSrc, "Lch", rgbType, 0., 0. );
	
		addPrintLog( "convert to integer..." );
		int[] opixL = new int[cola.length];
		for( int ii = 0; ii < cola.length; ii++ ) {
			if( colb[ii] != null ) {
				// Each channel is clamped to 0..255 and then truncated, e.g. 255.7 gives 255 and
				// -3 gives 0.
				opixL[ii] = new Color(
						(int)( Math.min( Math.max( colb[ii].get(0), 0 ), 255 ) ),
						(int)( Math.min( Math.max( colb[ii].get(1), 0 ), 255 ) ),
						(int)( Math.min( Math.max( colb[ii].get(2), 0 ), 255 ) ) ).getRGB();
			}
		}
	
		if( ofilnam != null ) {
			addPrintLog( "write L image..." );
			xImageGrabber oimi1 = new xImageGrabber();
			oimi1.setColorType( 5 );
			oimi1.setSize( mx, my, 3 );
			oimi1.setImgType( "tiff" );
			oimi1.setOutPixelsCompact(opixL);
			// The file name is the given name with "xL" in front; the second image below uses
			// "xch".
			oimi1.writeOutImage( "xL" + ofilnam );
		}
	
		addPrintLog( "image with fixed L..." );
		xColorimetry[] colc = new xColorimetry[cola.length];
		for( int ii = 0; ii < cola.length; ii++ ) {
			if( cola[ii] != null ) {
				colc[ii] = new xColorimetry( 70., cola[ii].get(1), cola[ii].get(2), "Lch" );
			}
		}
	
		addPrintLog( "convert from Lch to RGB..." );
		colc = xColorimetry.any2any( colc, lightSrc, "Lch", rgbType, 0., 0. );
	
		addPrintLog( "convert to integer..." );
		int[] opixAB = new int[cola.length];
		for( int ii = 0; ii < cola.length; ii++ ) {
			if( colc[ii] != null ) {
				opixAB[ii] = new Color(
						(int)( Math.min( Math.max( colc[ii].get(0), 0 ), 255 ) ),
						(int)( Math.min( Math.max( colc[ii].get(1), 0 ), 255 ) ),
						(int)( Math.min( Math.max( colc[ii].get(2), 0 ), 255 ) ) ).getRGB();
			}
		}
	
		if( ofilnam != null ) {
			addPrintLog( "write ch image..." );
			xImageGrabber oimi2 = new xImageGrabber();
			oimi2.setColorType( 5 );
			oimi2.setSize( mx, my, 3 );
			oimi2.setImgType( "tiff" );
			oimi2.setOutPixelsCompact(opixAB);
			oimi2.writeOutImage( "xch" + ofilnam );
		}
		
		return new int[][]{ opixL, opixAB };
	}

}
