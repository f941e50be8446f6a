/*
 * Measures how finely an RGB encoding, configured through the superclass, divides colour space
 * inside and outside a hull of maximal colours. main parses the command line into inherited and
 * own fields, may determine epsilon and omega, prints the parameters and calls calculateCheck.
 * calculateCheck builds the hull from generated optimal colours or from point files, quantizes and
 * triangulates the points, and passes the hull to sumL. When the in/out mask is read from
 * spaceFilnam instead, it passes null. sumL brings the hull into Lab under liSource, walks a
 * coarse grid of RGB codes, and returns 24 statistics split into inside and outside.
 */
import xjava.colorimetry.xChromRGB;
import xjava.colorimetry.xColorimetry;
import xjava.pointxd.xPoint3D;
import xjava.qhull.xHullOutInChecker;
import xjava.qhull.xQuickHull;
import xjava.utilities.xUtil;

public class xesRGBcheck extends xesRGB {
	/**
	 * Set to true by -p, with or without a file name; calculateCheck then reads the maximal
	 * colours from colFilnam instead of generating optimal colours.
	 */
	public boolean colorsFromFiles = false;
	/**
	 * The hull is skipped only when this is true and spaceFilnam is non-null as well; with the
	 * flag alone, calculateCheck still builds the hull.
	 */
	public boolean			spaceFromFile = false;			// taking space mask from file
	/**
	 * Default location, replaced by the -p value unless that value is empty or starts with a dash.
	 */
	public String		colFilnam = "E:/Data/jdoe/xjava/xdiverse/MaxChroma/MaxColorsNeu";			// directory containing files with
																//    maximal color points for comparison
	public String		spaceFilnam = null;					// file for color space (reading or writing)
	/**
	 * calculateCheck overwrites both of these with "XYZ" and liSource when it generates optimal
	 * colours itself, because those points come out in XYZ under the checking light source.
	 */
	public String		maxColTyp = "Lab";				// color types and illuminants
	public String		maxLightSrc = "D50";			//    of maximal color points file
	/**
	 * The grid spacing is 2^numBitsWeg RGB codes, so the default 2 visits every fourth code along
	 * each channel.
	 */
	public int							numBitsWeg = 2;	// number of coarsening bits for the calculation resolution
	/**
	 * Passed to quantizePoints, which rounds the maximal colour points before the hull is built.
	 */
	public int							nachkomma = 4;	// number of considered color point digits after comma
	/**
	 * Resolution handed to xHullOutInChecker; set by -m.
	 */
	public double						hullCkRes = 0.5;
	/**
	 * Longest allowed Lab step per single RGB code; sumL multiplies it by 2^numBitsWeg to get the
	 * clip length for one grid cell.
	 */
	public double						MAXDE = 1.0;

	/**
	 * Names matched by -t; entry i must stay aligned with entry i of farbSpec, and both arrays
	 * hold 19 entries.
	 */
	private static String	farbSpecTyp[] = {  "Adobe1998", "AdobeMonitor", "Apple", "BruceFraser", "CIE", "ColorMatch",
											   "sRGB IEC61966 2 1", "GenericEBUMonitor", "GenericMonitor",
											   "KODAKOpenInterchange", "NECMultiSyncMonitor",
											   "NTSC1953", "PAL SECAM",
											   "ROMM", "SMPTE C", "WideGamut",
											   "ECI", "KodakDC", "XYZ"
										  };

	/**
	 * Primaries chosen by the same index as the matching name in farbSpecTyp.
	 */
	private static xChromRGB[] farbSpec = { xColorimetry.RGB_Adobe1998, xColorimetry.RGB_AdobeMonitor,
											xColorimetry.RGB_Apple, xColorimetry.RGB_BruceFraser,
											xColorimetry.RGB_CIE, xColorimetry.RGB_ColorMatch,
											xColorimetry.sRGB_IEC61966_2_1, xColorimetry.RGB_GenericEBUMonitor,
											xColorimetry.RGB_GenericMonitor,
											xColorimetry.RGB_KODAKOpenInterchange, xColorimetry.RGB_NECMultiSyncMonitor,
											xColorimetry.RGB_NTSC1953, xColorimetry.RGB_PAL_SECAM,
											xColorimetry.RGB_ROMM, xColorimetry.RGB_SMPTE_C, xColorimetry.RGB_WideGamut,
											xColorimetry.RGB_ECI, xColorimetry.RGB_KODAK_DC, xColorimetry.RGB_XYZ };

	public static void main( String[] args ) {
		xesRGBcheck		bcheck = new xesRGBcheck();

		// Parameters go into the fields first, because xesRGBinitX0 takes no arguments and works
		// from the object's current state.
		bcheck.getParameters( args );
		bcheck.xesRGBinitX0();
		
		// if -e, -o parameters given, don't calc ...
		if ( ( xUtil.getParam( args, "-e" ) != null ) || ( xUtil.getParam( args, "-o" ) != null ) )	;
		else if ( xUtil.getParam( args, "-p" ) == null )	bcheck.epsiOmegaFromOptiColorSet();
		else bcheck.epsiOmegaFromMaxiColorSet( bcheck.colFilnam, bcheck.maxColTyp, bcheck.maxLightSrc );
		
		System.out.println( "light source:         " + bcheck.getLiSource() );
		System.out.println( "RGB primaries:        " + bcheck.getTypeRGB().toString() );

		// Each table holds one entry per channel, in the order R, G, B.
		double[] tabGamma = bcheck.getGamma(), tabX0 = bcheck.getX0(), tabY0 = bcheck.getY0(), tabEpsil = bcheck.getEpsilon(), tabOmega = bcheck.getOmega();
		int[] tabNbits = bcheck.getNbits();
		double[] tabBeta = bcheck.getBeta(), tabAa = bcheck.getAa();
		System.out.println( "gamma R,G,B:          " + tabGamma[0] + ", " + tabGamma[1] + ", " + tabGamma[2] );
		System.out.println( "x0 R,G,B:             " + tabX0[0] + ", " + tabX0[1] + ", " + tabX0[2] );
		System.out.println( "y0 R,G,B:             " + tabY0[0] + ", " + tabY0[1] + ", " + tabY0[2] );
		System.out.println( "epsilon R,G,B:        " + tabEpsil[0] + ", " + tabEpsil[1] + ", " + tabEpsil[2] );
		System.out.println( "omega R,G,B:          " + tabOmega[0] + ", " + tabOmega[1] + ", " + tabOmega[2] );
		System.out.println( "nbits R,G,B:          " + tabNbits[0] + ", " + tabNbits[1] + ", " + tabNbits[2] );
		System.out.println( "beta R,G,B:           " + tabBeta[0] + ", " + tabBeta[1] + ", " + tabBeta[2] );
		System.out.println( "aa R,G,B:             " + tabAa[0] + ", " + tabAa[1] + ", " + tabAa[2] );
		System.out.println( "perform check..." );
		// Hull building and sampling only start after the parameter dump, so the printed values
		// are the ones the check uses.
		bcheck.calculateCheck( );
	}

	/**
	 * Only options that are present change a field; absent options leave the constructor defaults
	 * or the earlier values in place.
	 */
	public void getParameters( String[] args ) {
		if ( xUtil.getParam( args, "-u" ) != null ) {
			System.out.println( "Usage:" );
			System.out.println( "          xColorPoints args..." );
			System.out.println();
			System.out.println( "    -u" );
			System.out.println( "      Prints usage information. If specified, all other arguments " );
			System.out.println( "      are ignored." );
			System.out.println( "    -a <gamma>" );
			System.out.println( "      Mandatory argument. This option specifies the R,G,B gamma values for for altering the RGB " );
			System.out.println( "      color space." );
			System.out.println( "    -x <x0>" );
			System.out.println( "      Mandatory argument. This option specifies the x0 value for the sRGB function " );
			System.out.println( "      (usually 0.003039934)." );
			System.out.println( "    -e <epsilon>" );
			System.out.println( "      Mandatory argument. This option specifies the epsilon factor for the encoding " );
			System.out.println( "      function." );
			System.out.println( "    -o <omega>" );
			System.out.println( "      Mandatory argument. This option specifies the omega offset for the encoding " );
			System.out.println( "      function." );
			System.out.println( "    -f <beta>" );
			System.out.println( "      Mandatory argument. This option specifies the 'beta' factor for the encoding " );
			System.out.println( "      function." );
			System.out.println( "    -d <numberofbits>" );
			System.out.println( "      Number of bits for R,G,B (e.g. 8, 10, 12, 16)." );
			System.out.println( "      Default: 10." );
			System.out.println( "    -t <RGB_type>" );
			System.out.println( "      Mandatory argument. This option specifies the type of RGB space (Adobe1998, " );
			System.out.println( "      AdobeMonitor, Apple, CIE, ColorMatch, sRGB IEC61966 2 1, sRGB, esRGB, GenericEBUMonitor, " );
			System.out.println( "      GenericMonitor, KODAKOpenInterchange, NECMultiSyncMonitor, NTSC1953, " );
			System.out.println( "      PAL SECAM, ROMM, SMPTE C, WideGamut, ECI, KodakDC, default: s-RGB)." );
			System.out.println( "    -c <color_type>" );
			System.out.println( "      Mandatory argument. This option specifies the color space type of the maximal colors " );
			System.out.println( "      (\"Lab\", \"XYZ\",... default: \"Lab\")." );
			System.out.println( "    -h <light_source>" );
			System.out.println( "      Mandatory argument. This option specifies the light source type of maximal color " );
			System.out.println( "      files (D50, A, B, C, D65..., default: D50)." );
			System.out.println( "    -l <light_source>" );
			System.out.println( "      Mandatory argument. This option specifies the light source type " );
			System.out.println( "      (D50, A, B, C, D65..., default: D50)." );
			System.out.println( "    -n <resolution>" );
			System.out.println( "      Mandatory argument. This option specifies the number of coarsening bits for the " );
			System.out.println( "      calculation resolution (default: 2)." );
			System.out.println( "    -m <resolution>" );
			System.out.println( "      Mandatory argument. This option specifies the resolution for the inside/outside " );
			System.out.println( "      hull checker (default: 0.5)." );
			System.out.println( "    -p <filename>" );
			System.out.println( "      Mandatory argument. Set the file or directory name for the maximal " );
			System.out.println( "      color points specification (default: none)." );
			System.out.println( "    -s <filename>" );
			System.out.println( "      Mandatory argument. Set file name for color space file " );
			System.out.println( "      (reading or writing, depending on -j)." );
			System.out.println( "    -j" );
			System.out.println( "      Mandatory argument. This flag specifies that the space mask for in/out checking " );
			System.out.println( "      is taken from file." );
			System.out.println( "    -k <digits>" );
			System.out.println( "      Mandatory argument. This option specifies the number of considered color point digits " );
			System.out.println( "      after the comma (default: 4)." );
			System.out.println( "    -w <white_x white_y>" );
			System.out.println( "      Mandatory argument. This option specifies the x and the y value tuple (space " );
			System.out.println( "      separated) for altering the RGB white point." );
			System.out.println( "    -r <red_x red_y>" );
			System.out.println( "      Mandatory argument. This option specifies the x and the y value tuple (space " );
			System.out.println( "      separated) for altering the RGB red primary." );
			System.out.println( "    -g <green_x green_y>" );
			System.out.println( "      Mandatory argument. This option specifies the x and the y value tuple (space " );
			System.out.println( "      separated) for altering the RGB green primary." );
			System.out.println( "    -b <blue_x blue_y>" );
			System.out.println( "      Mandatory argument. This option specifies the x and the y value tuple (space " );
			System.out.println( "      separated) for altering the RGB blue primary." );
			System.out.println();
			// Usage output ends the program before any field is touched.
			System.exit( 0 );
		}

		// The getNDoubleParams and getNIntParams calls fill the existing per-channel arrays in
		// place.
		xUtil.getNDoubleParams( args, "-a", gamma );
		xUtil.getNDoubleParams( args, "-x", x0 );
		xUtil.getNDoubleParams( args, "-e", epsilon );
		if ( xUtil.getParam( args, "-e" ) != null ) {
			// Reads the -e value together with as many following tokens as epsilon has entries;
			// text that contains a space and does not start with a dash turns adjustEpsilon off.
			String err = xUtil.getParam( args, "-e", epsilon.length );
			if ((err.indexOf(' ') >= 0) && (!err.equals("")) && (!err.startsWith("-"))) adjustEpsilon = false;
		}
		xUtil.getNDoubleParams( args, "-o", omega );
		if ( xUtil.getParam( args, "-o" ) != null ) {
			// Same test as for -e, applied to omega and adjustOmega.
			String err = xUtil.getParam( args, "-o", omega.length );
			if ((err.indexOf(' ') >= 0) && (!err.equals("")) && (!err.startsWith("-"))) adjustOmega = false;
		}
		xUtil.getNDoubleParams( args, "-f", beta );
		xUtil.getNIntParams( args, "-d", nbits );

		// typ of color space for checking
		if ( xUtil.getParam( args, "-t" ) != null ) {
			xChromRGB rgb = null;
			String arg = xUtil.getParam( args, "-t" );
			int i = 0;
			// The sRGB family names select the sRGB primaries directly; other names are searched
			// in the list below.
			if ( arg.toLowerCase().startsWith( "srgb" ) || arg.toLowerCase().startsWith( "esrgb" ) || arg.toLowerCase().startsWith( "e-srgb" ) ) rgb = xColorimetry.sRGB_IEC61966_2_1;
			else {
				// The first name in table order that begins with the argument wins, ignoring case;
				// "-t adobe" selects Adobe1998 before AdobeMonitor, and "-t kodak" selects
				// KODAKOpenInterchange before KodakDC.
				while ( ( rgb == null ) && ( i < farbSpecTyp.length ) ) {
					if ( farbSpecTyp[i].toLowerCase().startsWith( arg.toLowerCase() ) ) rgb = farbSpec[i];
					i++;
				}
				// After a miss rgb stays null and the program stops with this message.
				if ( rgb == null ) {
					System.out.println( "Definitions of color space " + arg + " not found" );
					System.exit( 0 );
				}
			}
			// The argument as typed becomes the space name, even when it was only a prefix of the
			// table entry.
			nameRGB = arg;
			// The primaries are replaced before -w, -r, -g and -b are read, so those options
			// adjust the chosen space rather than being overwritten by it.
			setPrimaries( rgb );
		}
		// color space of maximal colors
		if ( xUtil.getParam( args, "-c" ) != null ) {
			maxColTyp = xUtil.getParam( args, "-c" );
		}
		if ( xUtil.getParam( args, "-h" ) != null ) {
			maxLightSrc = xUtil.getParam( args, "-h" );
		}
		// light source for checking
		if ( xUtil.getParam( args, "-l" ) != null ) {
			// Light source used both for the in/out hull and for the white point of the Lab
			// conversion in sumL.
			liSource = xUtil.getParam( args, "-l" );
		}
		if ( xUtil.getParam( args, "-n" ) != null ) {
			numBitsWeg = Integer.parseInt( xUtil.getParam( args, "-n" ) );
		}
		if ( xUtil.getParam( args, "-m" ) != null ) {
			hullCkRes = Double.parseDouble( xUtil.getParam( args, "-m" ) );
		}
		// take set of maximal colors from file(s)
		if ( xUtil.getParam( args, "-p" ) != null ) {
			// A bare -p keeps the default directory but still switches to file input.
			if ( !xUtil.getParam( args, "-p" ).equals( "" ) && !xUtil.getParam( args, "-p" ).startsWith( "-" ) ) colFilnam = xUtil.getParam( args, "-p" );
			colorsFromFiles = true;
		}
		// use gamut mask for checking from file
		if ( ( xUtil.getParam( args, "-s" ) != null ) && !xUtil.getParam( args, "-s" ).equals( "" ) && !xUtil.getParam( args, "-s" ).startsWith( "-" ) ) spaceFilnam = xUtil.getParam( args, "-s" );
		// Only the presence of -j matters; it takes no value.
		if ( xUtil.getParam( args, "-j" ) != null ) spaceFromFile = true;
		if ( xUtil.getParam( args, "-k" ) != null ) nachkomma = Integer.parseInt( xUtil.getParam( args, "-k" ) );
		// Each chromaticity option reads two tokens, x and y, separated by a space.
		if ( xUtil.getParam( args, "-w", 2 ) != null ) {
			String arg = xUtil.getParam( args, "-w", 2 );
			if ( arg.indexOf( ' ' ) == 0 ) System.out.println( "wrong -w format " + arg );
			// x is the text before the first space; y is parsed from the space onward, which
			// Double.parseDouble accepts because it trims surrounding whitespace. For "0.3127
			// 0.3290", x is 0.3127 and y is 0.329.
			double x = Double.parseDouble( arg.substring( 0, arg.indexOf( ' ' ) ) );
			double y = Double.parseDouble( arg.substring( ( arg.indexOf( ' ' ) ) ) );
			typeRGB.setWhitexy( x, y );
		}
		if ( xUtil.getParam( args, "-r", 2 ) != null ) {
			String arg = xUtil.getParam( args, "-r", 2 );
			if ( arg.indexOf( ' ' ) == 0 ) System.out.println( "wrong -r format " + arg );
			double x = Double.parseDouble( arg.substring( 0, arg.indexOf( ' ' ) ) );
			double y = Double.parseDouble( arg.substring( ( arg.indexOf( ' ' ) ) ) );
			typeRGB.setRedxy( x, y );
		}
		if ( xUtil.getParam( args, "-g", 2 ) != null ) {
			String arg = xUtil.getParam( args, "-g", 2 );
			if ( arg.indexOf( ' ' ) == 0 ) System.out.println( "wrong -g format " + arg );
			double x = Double.parseDouble( arg.substring( 0, arg.indexOf( ' ' ) ) );
			double y = Double.parseDouble( arg.substring( ( arg.indexOf( ' ' ) ) ) );
			typeRGB.setGreenxy( x, y );
		}
		if ( xUtil.getParam( args, "-b", 2 ) != null ) {
			String arg = xUtil.getParam( args, "-b", 2 );
			if ( arg.indexOf( ' ' ) == 0 ) System.out.println( "wrong -b format " + arg );
			double x = Double.parseDouble( arg.substring( 0, arg.indexOf( ' ' ) ) );
			double y = Double.parseDouble( arg.substring( ( arg.indexOf( ' ' ) ) ) );
			typeRGB.setBluexy( x, y );
		}
	}

	public xesRGBcheck() {
		// Defaults are the sRGB IEC primaries, gamma 2.4, x0 0.003039934 and 10 bits per channel,
		// with the class constants EPSILON and OMEGA.
		xesRGBinitX0( xesRGB.sRGB_IEC, 2.4, 0.003039934, 10, EPSILON, OMEGA );
	}

	public xesRGBcheck( xChromRGB typeRGB, double gamma, double x0, int nbits ) {
		super( typeRGB, gamma, x0, nbits, EPSILON, OMEGA );
	}

	public xesRGBcheck( xChromRGB typeRGB, double[] gamma, double[] x0, int[] nbits ) {
		// The single EPSILON and OMEGA constants are spread into three-entry arrays, one per
		// channel.
		super( typeRGB, gamma, x0, nbits, new double[] { EPSILON, EPSILON, EPSILON }, new double[] { OMEGA, OMEGA, OMEGA } );
	}

	public xesRGBcheck( xChromRGB typeRGB, double gamma, double x0, int nbits, double epsilon, double omega ) {
		super( typeRGB, gamma, x0, nbits, epsilon, omega );
	}

	public xesRGBcheck( xChromRGB typeRGB, double[] gamma, double[] x0, int[] nbits, double[] epsilon, double[] omega ) {
		super( typeRGB, gamma, x0, nbits, epsilon, omega );
	}

	/**
	 * Without a hull, sumL builds its checker from spaceFilnam, so the point-file and
	 * optimal-colour paths only run when no mask is read.
	 */
	public void calculateCheck( ) {
		xPoint3D[]  maxCols, maxColsQuant;
		xQuickHull	maxHull = null;
		double[] results;

		if ( !spaceFromFile || ( spaceFilnam == null ) ) {
			// Passed to makeOptCols together with liSource and the inherited resol.
			double farbV = -1.0;
			// calculate maximal chroma colors hull
			System.out.println( "calculate optimal colors..." );
			if ( colorsFromFiles ) 	{
				maxCols = xHullUtilities.readAllPkte( colFilnam );
			}
			else {
				maxCols = xHullUtilities.makeOptCols( liSource, resol, farbV, null );
				maxColTyp = "XYZ";
				maxLightSrc = liSource;
			}
			System.out.println( "Number of points before quantization: " + maxCols.length );
			// Both point counts are printed so the effect of rounding to nachkomma digits can be
			// seen.
			maxColsQuant = xHullUtilities.quantizePoints( maxCols, nachkomma );
			System.out.println( "Number of points after quantization: " + maxColsQuant.length );

			System.out.println( "calculate hull of the maximal color set" );

			maxHull = xHullUtilities.quickHullThatShit3D( maxColsQuant );
		}
		// The result indices follow the order of the array returned by sumL; the @ tags in the
		// printout name the matching local variables there.
		results = sumL( maxHull );
		System.out.println( "Maximal colors hull volume                  @farbvoli:   " + results[0] );
		System.out.println( "Color resolution in dE                      @dCol:       " + results[1] );
		System.out.println( "Color volume inside hull                    @totvoli:    " + results[2] );
		System.out.println( "Color volume inside hull skipped to 1dE     @voli:       " + results[3] );
		System.out.println( "Number of unskipped colors inside hull      @numk:       " + results[4] );
		System.out.println( "Number of skipped colors inside hull        @numg:       " + results[5] );
		System.out.println( "Minimal color distance in dE inside hull    @mind76:     " + results[6] );
		System.out.println( "Maximal color distance in dE inside hull    @maxd76:     " + results[7] );
		System.out.println( "Minimal dE94 in dE inside hull              @mind94:     " + results[8] );
		System.out.println( "Maximal dE94 in dE inside hull              @maxd94:     " + results[9] );
		System.out.println( "Mean color distances in dE inside hull      @maxmean:    " + results[10] );
		System.out.println( "Quadratic mean color dist. dE inside hull   @maxqmean:   " + results[11] );
		System.out.println( "Variance color distances in dE inside hull  @maxvari:    " + results[12] );
		System.out.println( "Color volume outside hull                   @ototvoli:   " + results[13] );
		System.out.println( "Color volume outside hull skipped to 1dE    @ovoli:      " + results[14] );
	    System.out.println( "Number of unskipped colors outside hull     @onumk:      " + results[15] );
	    System.out.println( "Number of skipped colors outside hull       @onumg:      " + results[16] );
	    System.out.println( "Minimal color distance in dE outside hull   @omind76:    " + results[17] );
	    System.out.println( "Maximal color distance in dE outside hull   @omaxd76:    " + results[18] );
		System.out.println( "Minimal dE94 in dE outside hull             @omind94:    " + results[19] );
		System.out.println( "Maximal dE94 in dE outside hull             @omaxd94:    " + results[20] );
		System.out.println( "Mean color distances in dE outside hull     @omaxmean:   " + results[21] );
		System.out.println( "Quadratic mean color dist. dE outside hull  @omaxqmean:  " + results[22] );
		System.out.println( "Variance color distances in dE outside hull @omaxvari:   " + results[23] );
	}

	/**
	 * Returns 24 values. The first two are the hull volume and the grid spacing. Then come twelve
	 * inside statistics, each followed by its outside counterpart at the index plus eleven.
	 */
	public double[] sumL( xQuickHull hull3D ) {
		double[]		levels = new double[3];	// number of quantization levels per channel
		xColorimetry	lab_xyz1;
		xHullOutInChecker	checker = null;

		// White point of the checking light source; every RGB sample below is converted to Lab
		// against it.
		xColorimetry	whitePoint = xColorimetry.XYZillumCIE( liSource );

		// transform maximal color points if needed
		if ( hull3D != null ) {
			// Points that are not in XYZ are converted to XYZ first, under their own light source,
			// because the Bradford adaptation below works on XYZ values.
			if ( !maxLightSrc.equals( liSource ) ) {
				System.out.println( "set 'hull3D' to correct light source" );
				xPoint3D[] pnts3D = hull3D.getPnts3D();
				if ( ( hull3D != null ) && !maxColTyp.equals( "XYZ" ) ) {
					pnts3D = xHullUtilities.any2any( pnts3D, maxLightSrc, maxColTyp, "XYZ", 0.0, 0.0 );
					// The field is updated to record the points' current type, so the Lab step
					// further down converts from XYZ.
					maxColTyp = "XYZ";
				}
				for ( int ll = 0; ll < pnts3D.length; ll++ ) {
					lab_xyz1 = new xColorimetry( pnts3D[ll].get( 0 ), pnts3D[ll].get( 1 ), pnts3D[ll].get( 2 ), "XYZ" );
					// Chromatic adaptation from the maximal colour light source to liSource,
					// applied point by point.
					lab_xyz1 = lab_xyz1.bradford( maxLightSrc, liSource );
					pnts3D[ll] = new xPoint3D( lab_xyz1.get( 0 ), lab_xyz1.get( 1 ), lab_xyz1.get( 2 ) );
				}
				hull3D.setPnts( pnts3D );
			}
			if ( !maxColTyp.equals( "Lab" ) ) {
				System.out.println( "set 'hull3D' to correct color space" );
				// The final hull is in Lab under liSource, the same space as the samples, so inout
				// compares like with like.
				hull3D.setPnts( xHullUtilities.any2any( hull3D.getPnts3D(), liSource, maxColTyp, "Lab", 0.0, 0.0 ) );
			}
		}

		// prepare for in/out checking

		double eps = -1.0;

		System.out.println( "hull in/out checker" );
		if ( hull3D != null ) {
			// A freshly built hull also writes its contours to spaceFilnam when a name is set, so
			// a later run can read the mask back with -j.
			checker = new xHullOutInChecker( hull3D, hullCkRes );
			if ( spaceFilnam != null ) checker.writeContours( spaceFilnam );
		}
		else if ( spaceFilnam != null ) {
			checker = new xHullOutInChecker( spaceFilnam, hullCkRes );
		}

		double		voli = checker.getVolume();
		System.out.println( "farbvoli: " + voli );

		// With MAXDE 1.0 and numBitsWeg 2, maxInc is 4.0: a step across a 4-code cell may be at
		// most 4 Lab units long.
		double		maxInc = MAXDE * Math.pow( 2.0, numBitsWeg );	// longest step vector not clipped
		System.out.println( "now sum up color volume" );
		long		time = System.currentTimeMillis();

		// The cast truncates the power to an integer; 10 bits gives 1024 levels per channel.
		for ( int ll = 0; ll < 3; ll++ ) levels[ll] = (int) Math.pow( 2.0, nbits[ll] );
		// With numBitsWeg 2, dv1 is 4 and half is 2, so sample centres fall at codes 2, 6, ...
		// 1022.
		double		dv1 = (int) Math.pow( 2.0, numBitsWeg );	// RGB distance between sample points
		double		half = dv1 / 2.0;

		// count the sample points
		int			counter = 0;
		// This pass only counts samples to size maxDists; it must step exactly like the main loop.
		// With 1024 levels and dv1 4, the count is 256 per channel, or 16,777,216 in all.
		for ( double b = half; b < levels[2]; b += dv1 ) {
			for ( double g = half; g < levels[1]; g += dv1 ) {
				for ( double r = half; r < levels[0]; r += dv1 ) {
					counter++;
				}
			}
		}
		// longest step per sample point, negative for points outside the hull
		double[]	maxDists = new double[counter];

		double		mini = 1E308, maxi = -1E308, mindE94i = 1E308, maxdE94i = -1E308;
		int			numg = 0;	// number of skipped colors inside hull
		int			numk = 0;	// number of unskipped colors inside hull
		double		totvoli = 0.0, voli50 = 0.0;
		double		mino = 1E308, maxo = -1E308, mindE94o = 1E308, maxdE94o = -1E308;
		int			onumg = 0;	// number of skipped colors outside hull
		int			onumk = 0;	// number of unskipped colors outside hull
		double		ototvoli = 0.0, ovoli = 0.0;
		int			idx = 0;

		for ( double b = half; b < levels[2]; b += dv1 ) {
			for ( double g = half; g < levels[1]; g += dv1 ) {
				for ( double r = half; r < levels[0]; r += dv1 ) {
					// The cell centre in Lab decides whether the cell is counted as inside or
					// outside the hull.
					xColorimetry  labMax = RGB2XYZ( new xColorimetry( r, g, b, "RGB" ) ).XYZ2Lab( whitePoint );
					xPoint3D p_xyz1k = new xPoint3D( labMax.get( 0 ), labMax.get( 1 ), labMax.get( 2 ) );

					// The two ends of the red edge lie half a cell below and above the centre;
					// their Lab difference is the edge vector, and dE1 is their dE94 distance.
					xColorimetry  lab2_m = RGB2XYZ( new xColorimetry( r - half, g, b, "RGB" ) ).XYZ2Lab( whitePoint );
					xPoint3D p_xyz2_m = new xPoint3D( lab2_m.get( 0 ), lab2_m.get( 1 ), lab2_m.get( 2 ) );
					xColorimetry  lab2_p = RGB2XYZ( new xColorimetry( r + half, g, b, "RGB" ) ).XYZ2Lab( whitePoint );
					xPoint3D vec2 = new xPoint3D( lab2_p.get( 0 ), lab2_p.get( 1 ), lab2_p.get( 2 ) ).sub( p_xyz2_m );
					double dE1 = lab2_m.deltaE1994( lab2_p );

					xColorimetry  lab3_m = RGB2XYZ( new xColorimetry( r, g - half, b, "RGB" ) ).XYZ2Lab( whitePoint );
					xPoint3D p_xyz3_m = new xPoint3D( lab3_m.get( 0 ), lab3_m.get( 1 ), lab3_m.get( 2 ) );
					xColorimetry  lab3_p = RGB2XYZ( new xColorimetry( r, g + half, b, "RGB" ) ).XYZ2Lab( whitePoint );
					xPoint3D vec3 = new xPoint3D( lab3_p.get( 0 ), lab3_p.get( 1 ), lab3_p.get( 2 ) ).sub( p_xyz3_m );
					double dE2 = lab3_m.deltaE1994( lab3_p );

					xColorimetry  lab4_m = RGB2XYZ( new xColorimetry( r, g, b - half, "RGB" ) ).XYZ2Lab( whitePoint );
					xPoint3D p_xyz4_m = new xPoint3D( lab4_m.get( 0 ), lab4_m.get( 1 ), lab4_m.get( 2 ) );
					xColorimetry  lab4_p = RGB2XYZ( new xColorimetry( r, g, b + half, "RGB" ) ).XYZ2Lab( whitePoint );
					xPoint3D vec4 = new xPoint3D( lab4_p.get( 0 ), lab4_p.get( 1 ), lab4_p.get( 2 ) ).sub( p_xyz4_m );
					double dE3 = lab4_m.deltaE1994( lab4_p );

					// The triple product of the three edge vectors is the Lab volume of the
					// parallelepiped that approximates this cell.
					double spat = xPoint3D.spatPr( vec2, vec3, vec4 );
					double len2 = vec2.len();
					double len3 = vec3.len();
					double len4 = vec4.len();

					// clip step vectors longer than maxInc
					boolean skipped = false;
					if ( len2 > maxInc ) {
						skipped = true;
						vec2 = vec2.norm().scal( maxInc );
					}
					if ( len3 > maxInc ) {
						skipped = true;
						vec3 = vec3.norm().scal( maxInc );
					}
					if ( len4 > maxInc ) {
						skipped = true;
						vec4 = vec4.norm().scal( maxInc );
					}
					double spatSkip = xPoint3D.spatPr( vec2, vec3, vec4 );

					if ( ( checker != null ) && !checker.inout( p_xyz1k ) ) {
						// Lengths and dE values are divided by dv1 to give per-code figures; an
						// edge of 8 Lab units across a 4-code cell reports 2.0.
						double minLen = Math.min( Math.min( len2, len3 ), len4 ) / dv1;
						double maxLen = Math.max( Math.max( len2, len3 ), len4 ) / dv1;
						// The longest edge is stored with a minus sign, so the later passes can
						// tell outside cells from inside ones without a second list.
						maxDists[idx++] = -maxLen;
						double mindE = Math.min( Math.min( dE1, dE2 ), dE3 ) / dv1;
						double maxdE = Math.max( Math.max( dE1, dE2 ), dE3 ) / dv1;
						mino = minLen < mino ? minLen : mino;
						maxo = maxLen > maxo ? maxLen : maxo;
						mindE94o = mindE < mindE94o ? mindE : mindE94o;
						maxdE94o = maxdE > maxdE94o ? maxdE : maxdE94o;
						ototvoli += spat;
						ovoli += spatSkip;
						if ( skipped ) onumg++;
						else onumk++;
					}
					else {
						double minLen = Math.min( Math.min( len2, len3 ), len4 ) / dv1;
						double maxLen = Math.max( Math.max( len2, len3 ), len4 ) / dv1;
						// Inside cells store the longest edge as a positive value.
						maxDists[idx++] = maxLen;
						double mindE = Math.min( Math.min( dE1, dE2 ), dE3 ) / dv1;
						double maxdE = Math.max( Math.max( dE1, dE2 ), dE3 ) / dv1;
						mini = minLen < mini ? minLen : mini;
						maxi = maxLen > maxi ? maxLen : maxi;
						mindE94i = mindE < mindE94i ? mindE : mindE94i;
						maxdE94i = maxdE > maxdE94i ? maxdE : maxdE94i;
						totvoli += spat;
						voli50 += spatSkip;
						if ( skipped ) numg++;
						else numk++;
					}
				}
			}
		}

		// mean and quadratic mean of the longest steps
		double sumi = 0.0, sumqi = 0.0, sumo = 0.0, sumqo = 0.0;
		// The sign of each entry routes it to the inside or outside sums. The means divide by the
		// cell counts of each side, and the quadratic mean is the square root of the mean square.
		for ( int ll = 0; ll < counter; ll++ ) {
			if ( maxDists[ll] > 0.0 ) {
				sumi += maxDists[ll];
				sumqi += maxDists[ll] * maxDists[ll];
			}
			else {
				sumo += -maxDists[ll];
				sumqo += maxDists[ll] * maxDists[ll];
			}
		}
		double maxmeani = sumi / ( numg + numk );
		double maxqmeani = Math.sqrt( sumqi / ( numg + numk ) );
		double maxmeano = sumo / ( onumg + onumk );
		double maxqmeano = Math.sqrt( sumqo / ( onumg + onumk ) );

		// variances of the longest steps
		double vari = 0.0, varo = 0.0;
		for ( int ll = 0; ll < counter; ll++ ) {
			if ( maxDists[ll] > 0.0 ) vari += Math.pow( maxDists[ll] - maxmeani, 2.0 );
			else varo += Math.pow( -maxDists[ll] - maxmeano, 2.0 );
		}
		// Sample variances divide by the count minus one.
		double maxvari = vari / ( numg + numk - 1 );
		double maxvaro = varo / ( onumg + onumk - 1 );

		// scale point counts to the full RGB resolution
		long numkVol = numk * (long) Math.pow( dv1, 3.0 );
		long numgVol = numg * (long) Math.pow( dv1, 3.0 );
		long onumkVol = onumk * (long) Math.pow( dv1, 3.0 );
		long onumgVol = onumg * (long) Math.pow( dv1, 3.0 );

		System.out.println( "time in milliseconds: " + ( System.currentTimeMillis() - time ) );
		// The order here must match the indices printed in calculateCheck.
		return new double[] {   voli,
								dv1,
								totvoli,
								voli50,
								numkVol,
								numgVol,
								mini,
								maxi,
								mindE94i,
								maxdE94i,
								maxmeani,
								maxqmeani,
								maxvari,
								ototvoli,
								ovoli,
								onumkVol,
								onumgVol,
								mino,
								maxo,
								mindE94o,
								maxdE94o,
								maxmeano,
								maxqmeano,
								maxvaro
		};
	}
}
