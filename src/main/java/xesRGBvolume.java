/*
 * Computes the volume that an RGB encoding spans in Lab, XYZ or raw RGB coordinates, and compares
 * it with the fixed figure OPTVOL. The entry point first lets getParameters fill the inherited
 * encoding state (primaries, x0, epsilon, omega, beta, bit depths, light source) and this class's
 * fields. It then runs the inherited initialisation again and, unless -e or -o was given, calls
 * epsiOmegaFromOptiColorSet, or epsiOmegaFromMaxiColorSet with the file settings when -p is
 * present. After printing the settings it asks nvolumeRGB for the convex-hull volume of a grid of
 * RGB codes, with 65 samples per axis, and prints that volume and its difference from OPTVOL.
 * volumeRGB gives a second figure built from the eight cube corners alone, and both methods
 * convert codes through RGB2XYZ, then XYZ2Lab against the white of liSource in Lab mode.
 */
import xjava.colorimetry.xChromRGB;
import xjava.colorimetry.xColorimetry;
import xjava.pointxd.xPoint3D;
import xjava.printf.xFormat;
import xjava.printf.xParam;
import xjava.qhull.xQuickHull;
import xjava.utilities.xUtil;

/**
 * Determines the volume of the RGB cube outside the optimal color space.
 */
public class xesRGBvolume extends xesRGB
{
    /** Volume of the optimal color space. */
    public static final int OPTVOL = 2311754;

    /** File or directory containing maximal colors. */
    public String colFilnam = "E:/Data/user/xjava/xdiverse/MaxChroma/SampleColorsNeu";
    /** Color type specification for maximal colors (usually Lab) */
    public String maxColTyp = "Lab";
    /** Light source type for maximal color files */
    public String maxLightSrc = "D50";
    /** Color space type for internal calculations (LAB, RGB, XYZ) */
    public String colCalcIn = "Lab";

    /** List of color space definitions */
    private static String[] farbSpecTyp = { "Adobe1998",
                                             "AdobeMonitor",
                                             "Apple",
                                             "BruceFraser",
                                             "CIE",
                                             "ColorMatch",
                                             "sRGB IEC61966 2 1",
                                             "GenericEBUMonitor",
                                             "GenericMonitor",
                                             "KODAKOpenInterchange",
                                             "NECMultiSyncMonitor",
                                             "NTSC1953",
                                             "PAL SECAM",
                                             "ROMM",
                                             "SMPTE C",
                                             "WideGamut",
                                             "ECI",
                                             "KodakDC" };
    /**
     * Parallel to farbSpecTyp: the entry at each index holds the primaries for the name at the
     * same index, and both arrays hold 18 entries. getParameters reads farbSpec[pos] at the pos
     * where the name matched, so adding or removing a space means changing both arrays in the same
     * order.
     */
    private static xChromRGB[] farbSpec = { xColorimetry.RGB_Adobe1998,
                                             xColorimetry.RGB_AdobeMonitor,
                                             xColorimetry.RGB_Apple,
                                             xColorimetry.RGB_BruceFraser,
                                             xColorimetry.RGB_CIE,
                                             xColorimetry.RGB_ColorMatch,
                                             xColorimetry.sRGB_IEC61966_2_1,
                                             xColorimetry.RGB_GenericEBUMonitor,
                                             xColorimetry.RGB_GenericMonitor,
                                             xColorimetry.RGB_KODAKOpenInterchange,
                                             xColorimetry.RGB_NECMultiSyncMonitor,
                                             xColorimetry.RGB_NTSC1953,
                                             xColorimetry.RGB_PAL_SECAM,
                                             xColorimetry.RGB_ROMM,
                                             xColorimetry.RGB_SMPTE_C,
                                             xColorimetry.RGB_WideGamut,
                                             xColorimetry.RGB_ECI,
                                             xColorimetry.RGB_KODAK_DC };

    /**
     * Simple test for the calculation of the e-sRGB omega, epsilon values
     * @param  args   command line parameter (see usage)
     */
    public static void main ( String[] args )
    {
        double  nVolEsRGB;

        xesRGBvolume  esRGBVol = new xesRGBvolume ();

        esRGBVol.getParameters ( args );
        // Called after getParameters, so the inherited initialisation runs on the primaries, x0
        // and bit depths just read from the command line rather than only on the constructor's
        // values.
        esRGBVol.xesRGBinitX0 ();

        // epsilon and omega are computed only when neither -e nor -o was given. Supplying just one
        // of them switches off both calculations and leaves both arrays as parsed.
        if ( (xUtil.getParam ( args, "-e" ) == null) && (xUtil.getParam ( args, "-o" ) == null) ) {
            if ( xUtil.getParam ( args, "-p" ) == null ) {
                esRGBVol.epsiOmegaFromOptiColorSet ();
            } else {
                // -p only selects this branch here; getParameters has already copied the file name
                // into colFilnam, and colFilnam keeps its default when the -p value was empty or
                // began with '-'.
                esRGBVol.epsiOmegaFromMaxiColorSet ( esRGBVol.colFilnam, esRGBVol.maxColTyp, esRGBVol.maxLightSrc );
            }
        }

        System.out.println ( "RGB type:             " + esRGBVol.nameRGB );
        System.out.println ( "light source:         " + esRGBVol.getLiSource () );
        System.out.println ( "RGB primaries:        " + esRGBVol.getTypeRGB ().toString () );
        // Each array holds one value per channel in R, G, B order at indices 0 to 2.
        double[]  x0 = esRGBVol.getX0 (), y0 = esRGBVol.getY0 (), epsi = esRGBVol.getEpsilon (), omega = esRGBVol.getOmega ();
        int[]  nbits = esRGBVol.getNbits ();
        System.out.println ( "x0 R,G,B:             " + x0[0]  + ", " + x0[1]  + ", " + x0[2] );
        System.out.println ( "Y0 R,G,B:             " + y0[0]  + ", " + y0[1]  + ", " + y0[2] );
        System.out.println ( "epsilon R,G,B:        " + epsi[0]  + ", " + epsi[1]  + ", " + epsi[2] );
        System.out.println ( "omega R,G,B:          " + omega[0]  + ", " + omega[1]  + ", " + omega[2] );
        System.out.println ( "nbits R,G,B:          " + nbits[0]  + ", " + nbits[1]  + ", " + nbits[2] );

        // Hull volume of the sampled RGB grid in colCalcIn coordinates; with the default Lab
        // setting it is measured in L*, a*, b* units.
        nVolEsRGB = esRGBVol.nvolumeRGB ();
        // Rounds to one decimal: 2311754.37 times 10 is 23117543.7, rint gives 23117544, and
        // dividing by 10 prints 2311754.4.
        xFormat.printf ( "e-sRGB Volume:      %12.1f\r\n", new xParam ().put ( Math.rint ( nVolEsRGB*10 )/10 ) );
        // Plain difference from the constant OPTVOL, so a negative figure means the sampled volume
        // is smaller; OPTVOL does not change with colCalcIn, the light source or the chosen
        // primaries.
        xFormat.printf ( "Volume outside:     %12.1f\r\n", new xParam ().put ( Math.rint ( (nVolEsRGB-OPTVOL)*10 )/10 ) );
    }

    /**
     * Evaluating command line parameters.
     * @param  params  the command line params (see usage)
     */
    public void getParameters ( String[] params )
    {
        String    sRed, sGreen, sBlue, sWhite;

        // -u is checked before anything else and ends the process with exit code 0, so no other
        // option takes effect.
        if ( xUtil.getParam ( params, "-u" ) != null ) {
            System.out.println ( "Usage:" );
            System.out.println ( "          xColorPoints args..." );
            System.out.println ();
            System.out.println ( "    -u" );
            System.out.println ( "      Prints usage information. If specified, all other arguments " );
            System.out.println ( "      are ignored." );
            System.out.println ( "    -x <x0>" );
            System.out.println ( "      Mandatory argument. This option specifies the x0 value for the sRGB function " );
            System.out.println ( "      (usually 0.003039934)." );
            System.out.println ( "    -e <epsilon>" );
            System.out.println ( "      Mandatory argument. This option specifies the epsilon factor for the encoding " );
            System.out.println ( "      function." );
            System.out.println ( "    -o <omega>" );
            System.out.println ( "      Mandatory argument. This option specifies the omega offset for the encoding " );
            System.out.println ( "      function." );
            System.out.println ( "    -f <beta>" );
            System.out.println ( "      Mandatory argument. This option specifies the 'beta' factor for the encoding " );
            System.out.println ( "      function." );
            System.out.println ( "    -d <numberofbits>" );
            System.out.println ( "      Number of bits for R,G,B (e.g. 8, 10, 12, 16)." );
            System.out.println ( "      Default: 10." );
            System.out.println ( "    -t <RGB_type>" );
            System.out.println ( "      Mandatory argument. This option specifies the type of RGB space (Adobe1998, " );
            System.out.println ( "      AdobeMonitor, Apple, CIE, ColorMatch, sRGB IEC61966 2 1, sRGB, esRGB, GenericEBUMonitor, " );
            System.out.println ( "      GenericMonitor, KODAKOpenInterchange, NECMultiSyncMonitor, NTSC1953, " );
            System.out.println ( "      PAL SECAM, ROMM, SMPTE C, WideGamut, ECI, KodakDC, default: s-RGB)." );
            System.out.println ( "    -c <color_type>" );
            System.out.println ( "      Mandatory argument. This option specifies the color space type of the maximal colors " );
            System.out.println ( "      (\"Lab\", \"XYZ\",... default: \"Lab\")." );
            System.out.println ( "    -h <light_source>" );
            System.out.println ( "      Mandatory argument. This option specifies the light source type of maximal color " );
            System.out.println ( "      files (D50, A, B, C, D65..., default: D50)." );
            System.out.println ( "    -l <light_source>" );
            System.out.println ( "      Mandatory argument. This option specifies the light source type " );
            System.out.println ( "      (D50, A, B, C, D65..., default: D50)." );
            System.out.println ( "    -p <filename>" );
            System.out.println ( "      Mandatory argument. Set the file or directory name for the maximal " );
            System.out.println ( "      color points specification (default: none)." );
            System.out.println ( "    -s <color space>" );
            System.out.println ( "      Mandatory argument. Set the color space type for the volumetric calculations " );
            System.out.println ( "      (\"Lab\", \"XYZ\", \"RGB\", default: \"Lab\")." );
            System.out.println ( "    -w <white_x white_y>" );
            System.out.println ( "      Mandatory argument. This option specifies the x and the y value tuple (space " );
            System.out.println ( "      separated) for altering the RGB white point." );
            System.out.println ( "    -r <red_x red_y>" );
            System.out.println ( "      Mandatory argument. This option specifies the x and the y value tuple (space " );
            System.out.println ( "      separated) for altering the RGB red primary." );
            System.out.println ( "    -g <green_x green_y>" );
            System.out.println ( "      Mandatory argument. This option specifies the x and the y value tuple (space " );
            System.out.println ( "      separated) for altering the RGB green primary." );
            System.out.println ( "    -b <blue_x blue_y>" );
            System.out.println ( "      Mandatory argument. This option specifies the x and the y value tuple (space " );
            System.out.println ( "      separated) for altering the RGB blue primary." );
            System.out.println ();
            System.exit ( 0 );
        }

        // These calls write the option values into the inherited per-channel arrays x0, epsilon,
        // omega and beta; main calls xesRGBinitX0 only after this method returns.
        xUtil.getNDoubleParams ( params, "-x", x0 );
        xUtil.getNDoubleParams ( params, "-e", epsilon );
        // When the -e text holds a space and does not start with '-', adjustEpsilon is cleared;
        // otherwise the flag keeps its inherited value.
        if ( xUtil.getParam ( params, "-e") != null ) {
            sRed = xUtil.getParam ( params, "-e", epsilon.length );
            if ( sRed.indexOf ( ' ' ) >= 0 && !sRed.equals( "" ) && !sRed.startsWith ( "-" ) ) {
                adjustEpsilon = false;
            }
        }
        xUtil.getNDoubleParams ( params, "-o", omega );
        // Same rule as for -e, applied to the -o text and adjustOmega.
        if ( xUtil.getParam ( params, "-o") != null ) {
            sRed = xUtil.getParam ( params, "-o", omega.length );
            if ( sRed.indexOf ( ' ' ) >= 0 && !sRed.equals( "" ) && !sRed.startsWith ( "-" ) ) {
                adjustOmega = false;
            }
        }
        xUtil.getNDoubleParams ( params, "-f", beta );
        // nvolumeRGB needs at least 6 bits per channel, because its step 2^(nbits-6) is rounded to
        // an integer: with 5 bits, Math.rint(0.5) gives 0 and its loops would never advance.
        xUtil.getNIntParams ( params, "-d", nbits );

        // -t is handled before -w, -r, -g and -b, so those options change the primaries chosen
        // here instead of being replaced by them.
        if ( xUtil.getParam ( params, "-t") != null ) {
            String sRGBType = xUtil.getParam ( params, "-t");
            xChromRGB   farben = null;
            int   pos = 0;

            // The sRGB family names select the sRGB primaries directly; other names are searched
            // in the list below.
            if ( sRGBType.toLowerCase ().startsWith ( "srgb" ) ||
                 sRGBType.toLowerCase ().startsWith ( "esrgb" ) ||
                 sRGBType.toLowerCase ().startsWith ( "e-srgb" ) ) {
                farben = xColorimetry.sRGB_IEC61966_2_1;
            } else {
                while ( (farben == null) && (pos < farbSpecTyp.length) ) {
                    // The typed name is matched as a case-insensitive prefix of each list entry,
                    // and the first hit wins. "Adobe" selects Adobe1998 at index 0 rather than
                    // AdobeMonitor, and "Kodak" selects KODAKOpenInterchange rather than KodakDC.
                    // The loop ends on that hit because farben is no longer null.
                    if ( farbSpecTyp[pos].toLowerCase ().startsWith ( sRGBType.toLowerCase () ) ) {
                        farben = farbSpec[pos];
                    }
                    pos++;
                }
                // After a miss farben stays null and the program stops with this message.
                if ( farben == null ) {
                    System.out.println ( "Definitions of color space " + sRGBType + " not found" );
                    System.exit ( 0 );
                }
            }
            // nameRGB keeps the text as typed, not the list entry it matched; main prints it back
            // unchanged.
            this.nameRGB = sRGBType;
            // Runs only when -t is given; without -t the sRGB primaries set by the constructor
            // stay in place.
            this.setPrimaries ( farben );
        }

        if ( xUtil.getParam ( params, "-c") != null ) {
            maxColTyp = xUtil.getParam ( params, "-c");
        }
        if ( xUtil.getParam ( params, "-h") != null ) {
            // maxLightSrc only reaches epsiOmegaFromMaxiColorSet through main; the volume methods
            // use liSource, which is set by -l.
            maxLightSrc = xUtil.getParam ( params, "-h");
        }
        if ( xUtil.getParam ( params, "-l") != null ) {
            liSource = xUtil.getParam ( params, "-l");
        }
        // The empty and '-' checks keep a following option, or a missing value, from being taken
        // as the file name.
        if ( xUtil.getParam ( params, "-p") != null &&
             !xUtil.getParam ( params, "-p").equals ( "" ) && !xUtil.getParam ( params, "-p").startsWith ( "-" ) ) {
            colFilnam = xUtil.getParam ( params, "-p");
        }
        if ( xUtil.getParam ( params, "-s") != null ) {
            // colCalcIn is later compared ignoring case; any value other than XYZ or Lab makes
            // both volume methods work on raw RGB codes.
            colCalcIn = xUtil.getParam ( params, "-s");
        }

// read input values (white.. blue)
        if ( xUtil.getParam ( params, "-w", 2) != null ) {
            // Expects both chromaticities in one text "x y", split at the first space. y is parsed
            // from the text starting at that space, which Double.parseDouble accepts because it
            // trims whitespace. A leading space only prints the warning, after which parsing ""
            // throws NumberFormatException. Text with no space makes substring(0, -1) throw.
            sWhite = xUtil.getParam ( params, "-w", 2);
            if ( sWhite.indexOf ( ' ' ) == 0 ) {
                System.out.println ( "wrong -w format " + sWhite );
            }
            double  x = Double.parseDouble ( sWhite.substring ( 0, sWhite.indexOf ( ' ' ) ) );
            double  y = Double.parseDouble ( sWhite.substring ( sWhite.indexOf ( ' ' ) ) );
            // Alters the white of the typeRGB chosen by -t, or of the constructor's sRGB set when
            // -t is absent.
            typeRGB.setWhitexy ( x, y );
        }
        if ( xUtil.getParam ( params, "-r", 2) != null ) {
            // Parsed like -w and stored as the red primary.
            sRed = xUtil.getParam ( params, "-r", 2);
            if ( sRed.indexOf ( ' ' ) == 0 ) {
                System.out.println ( "wrong -r format " + sRed );
            }
            double  x = Double.parseDouble ( sRed.substring ( 0, sRed.indexOf ( ' ' ) ) );
            double  y = Double.parseDouble ( sRed.substring ( sRed.indexOf ( ' ' ) ) );
            typeRGB.setRedxy ( x, y );
        }
        if ( xUtil.getParam ( params, "-g", 2) != null ) {
            // Parsed like -w and stored as the green primary.
            sGreen = xUtil.getParam ( params, "-g", 2);
            if ( sGreen.indexOf ( ' ' ) == 0 ) {
                System.out.println ( "wrong -g format " + sGreen );
            }
            double  x = Double.parseDouble ( sGreen.substring ( 0, sGreen.indexOf ( ' ' ) ) );
            double  y = Double.parseDouble ( sGreen.substring ( sGreen.indexOf ( ' ' ) ) );
            typeRGB.setGreenxy ( x, y );
        }
        if ( xUtil.getParam ( params, "-b", 2) != null ) {
            // Parsed like -w and stored as the blue primary.
            sBlue = xUtil.getParam ( params, "-b", 2);
            if ( sBlue.indexOf ( ' ' ) == 0 ) {
                System.out.println ( "wrong -b format " + sBlue );
            }
            double  x = Double.parseDouble ( sBlue.substring ( 0, sBlue.indexOf ( ' ' ) ) );
            double  y = Double.parseDouble ( sBlue.substring ( sBlue.indexOf ( ' ' ) ) );
            typeRGB.setBluexy ( x, y );
        }
    }

    /**
     * Default constructor.
     */
    public xesRGBvolume ()
    {
        super ();

         // Sets sRGB primaries, gamma 2.4, x0 0.003039934, 10 bits and the class defaults EPSILON
         // and OMEGA; main relies on these for every option that is not given.
         this.xesRGBinitX0 ( xesRGB.sRGB_IEC, 2.4, 0.003039934, 10, xesRGB.EPSILON, xesRGB.OMEGA );
    }

    /**
     * Specify surrounding sRGB parameters.
     * @param  primaries   xChromRGB RGB primaries and white tuple.
     * @param  gamma       Gamma value.
     * @param  x0          x0 for trafo to XYZ colorimetrics.
     * @param  nbits       Number of bits (e.g. 8, 10, 12, 16).
     */
    public xesRGBvolume ( xChromRGB primaries, double gamma, double x0, int nbits )
    {
        // Uses the class-wide EPSILON and OMEGA, so the caller chooses only the sRGB-style
        // parameters.
        super ( primaries, gamma, x0, nbits, xesRGB.EPSILON, xesRGB.OMEGA );
    }

    /**
     * Specify surrounding sRGB parameters.
     * @param  primaries   xChromRGB RGB primaries and white tuple.
     * @param  gamma       Vector with gamma values for R, G, B.
     * @param  x0          Vector with x0 for trafo to XYZ colorimetrics for R, G, B.
     * @param  nbits       Vector with number of bits per channel (e.g. 8, 10, 12, 16).
     */
    public xesRGBvolume ( xChromRGB primaries, double[] gamma, double[] x0, int[] nbits )
    {
        // Every channel gets the same EPSILON and OMEGA, in three-element arrays that follow the
        // R, G, B layout of gamma, x0 and nbits.
        super ( primaries, gamma, x0, nbits, new double[] { EPSILON, EPSILON, EPSILON }, new double[] { OMEGA, OMEGA, OMEGA } );
    }

    /**
     * Specify surrounding e-sRGB parameters.
     * @param  primaries   xChromRGB RGB primaries and white tuple.
     * @param  gamma       Gamma value.
     * @param  x0          x0 for trafo to XYZ colorimetrics.
     * @param  nbits       Number of bits (e.g. 8, 10, 12, 16).
     * @param  epsilon     epsilon value for e-sRGB encoding.
     * @param  omega       omega value for e-sRGB encoding.
     */
    public xesRGBvolume ( xChromRGB primaries, double gamma, double x0, int nbits, double epsilon, double omega )
    {
        super ( primaries, gamma, x0, nbits, epsilon, omega );
    }

    /**
     * Specify surrounding e-sRGB parameters.
     * @param  primaries   xChromRGB RGB primaries and white tuple.
     * @param  gamma       Vector with gamma values for R, G, B.
     * @param  x0          Vector with x0 for trafo to XYZ colorimetrics for R, G, B.
     * @param  nbits       Vector with number of bits per channel (e.g. 8, 10, 12, 16).
     * @param  epsilon     Vector with epsilon value for e-sRGB encoding for R, G, B.
     * @param  omega       Vector with omega value for e-sRGB encoding for R, G, B.
     */
    public xesRGBvolume ( xChromRGB primaries, double[] gamma, double[] x0, int[] nbits, double[] epsilon, double[] omega )
    {
        super ( primaries, gamma, x0, nbits, epsilon, omega );
    }

    /**
     * Returns the volume of the convex hull of a grid of RGB tuples, in the
     * color space selected for the calculations.
     * @return  The total volume of all RGB tuples for resolution nbits.
     */
    public double nvolumeRGB ()
    {
        // Reference white for XYZ2Lab, taken from liSource; it is used only when colCalcIn is Lab.
        xColorimetry  white = xColorimetry.XYZillumCIE( liSource );
        int           i, j, k, m;
        // r_max is 2^nbits, one past the top code, and each step is 2^(nbits-6), so every axis
        // gets 2^6+1 samples. With 10 bits, steps of 16 over 0..1024 give 65 values. Below 6 bits
        // the step rounds to 0 and the loops never end.
        int           r_max= (int) Math.rint( Math.pow ( 2.0, nbits[0] )), 
                      g_max= (int) Math.rint( Math.pow ( 2.0, nbits[1] )), 
                      b_max= (int) Math.rint( Math.pow ( 2.0, nbits[2] )), 
                      mdiv = (6), 
                      r_step = (int) Math.rint( Math.pow ( 2.0, (nbits[0]-mdiv) )), 
                      g_step = (int) Math.rint( Math.pow ( 2.0, (nbits[1]-mdiv) )), 
                      b_step = (int) Math.rint( Math.pow ( 2.0, (nbits[2]-mdiv) ));
        xColorimetry  esRGB;
        // Sized for (2^6+1)^3 = 274625 points, which fits exactly when each channel yields 65
        // samples; m counts the entries filled so far.
        xPoint3D[]    eckPun = new xPoint3D[(int) Math.rint( Math.pow ( Math.pow ( 2.0, mdiv )+1, 3.0 ))];
        double        volume;

        m = 0;
        for ( k = 0; k <= b_max; k += b_step ) {
            for ( j = 0; j <= g_max; j += g_step ) {
                for ( i = 0; i <= r_max; i += r_step ) {
                    // Clamping to r_max-1 turns the last sample 1024 into the top code 1023 (with
                    // 10 bits), so the grid runs 0, 16, ..., 1008, 1023 and reaches the cube
                    // faces.
                    esRGB = new xColorimetry ( (double) Math.min ( i, (r_max-1) ), (double) Math.min ( j, (g_max-1) ), (double) Math.min ( k, (b_max-1) ), "RGB" );
                    // Without XYZ or Lab the raw code values are kept, and the hull is then the
                    // code cube itself.
                    if ( colCalcIn.equalsIgnoreCase ( "XYZ" ) ) {
                        esRGB = RGB2XYZ( esRGB );
                    } else {
                        if ( colCalcIn.equalsIgnoreCase ( "Lab" ) ) {
                            esRGB = RGB2XYZ( esRGB ).XYZ2Lab ( white );
                        }
                    }
                    eckPun[m++] = new xPoint3D ( esRGB.get ( 0 ), esRGB.get ( 1 ), esRGB.get ( 2 ) );
                }
            }
        }
        // A volume below 10^4 leads into the retry loop that follows.
        volume = new xQuickHull ( eckPun ).calcVolume ();
        // coarsen the points until the hull yields a usable volume
        for ( k = 3; volume < 1e4; k-- ) {
            eckPun = xHullUtilities.quantizePoints( eckPun, k );
            volume = new xQuickHull ( eckPun ).calcVolume ();
        }

        return volume;
    }

    /**
     * Returns the volume of the RGB cube, in the color space selected for the calculations.
     * @return  The total volume of all RGB tuples for resolution nbits.
     */
// first we define the extremes for all vertices of the 3D color volume
// (black, white, pure red, green, blue, yellow, cyan, magenta)
// then we decompose the cube into six tetraeders :
//
//
//     g <---- r
//    b\|   _\|
//      |_/
//     /|
//    r \ b
    public double volumeRGB ()
    {
        // Computes a volume from the eight cube corners only, cut into six straight-edged
        // tetrahedra, instead of the sampled hull surface that nvolumeRGB uses.
        xColorimetry  esRGB, black, white = xColorimetry.XYZillumCIE( liSource );
        xPoint3D      pBlack, pr, pg, pb, pyt, pcy, pmag, pwhi, pDummy;
        // Here r_max is 2^nbits-1, the top code itself (1023 for 10 bits), whereas nvolumeRGB
        // samples up to 2^nbits and clamps during sampling.
        int           r_max= (int) Math.rint( Math.pow ( 2.0, nbits[0] )-1), 
                      g_max= (int) Math.rint( Math.pow ( 2.0, nbits[1] )-1), 
                      b_max= (int) Math.rint( Math.pow ( 2.0, nbits[2] )-1);
        double        volume;

        black = new xColorimetry ( 0.0, 0.0, 0.0, "RGB" );
        if ( colCalcIn.equalsIgnoreCase ( "XYZ" ) ) {
            esRGB = RGB2XYZ( black );
        } else {
            if ( colCalcIn.equalsIgnoreCase ( "Lab" ) ) {
                esRGB = RGB2XYZ( black ).XYZ2Lab ( white );
            } else {
                // Only black needs this explicit branch: the other corners are built as RGB values
                // already, so leaving esRGB unchanged keeps raw codes when colCalcIn is neither
                // XYZ nor Lab.
                esRGB = black;
            }
        }
        pDummy = new xPoint3D ( esRGB.get ( 0 ), esRGB.get ( 1 ), esRGB.get ( 2 ) );
        pBlack = pDummy;

        // Red, green, blue, yellow, magenta, cyan and white follow, each set to its maximum code
        // and converted by the same three-way rule as black.
        esRGB = new xColorimetry ( (double) r_max, 0.0, 0.0, "RGB" );
        if ( colCalcIn.equalsIgnoreCase ( "XYZ" ) ) {
            esRGB = RGB2XYZ( esRGB );
        } else {
            if ( colCalcIn.equalsIgnoreCase ( "Lab" ) ) {
                esRGB = RGB2XYZ( esRGB ).XYZ2Lab ( white );
            }
        }
        pDummy = new xPoint3D ( esRGB.get ( 0 ), esRGB.get ( 1 ), esRGB.get ( 2 ) );
        pr = pDummy;

        esRGB = new xColorimetry ( 0.0, (double) g_max, 0.0, "RGB" );
        if ( colCalcIn.equalsIgnoreCase ( "XYZ" ) ) {
            esRGB = RGB2XYZ( esRGB );
        } else {
            if ( colCalcIn.equalsIgnoreCase ( "Lab" ) ) {
                esRGB = RGB2XYZ( esRGB ).XYZ2Lab ( white );
            }
        }
        pDummy = new xPoint3D ( esRGB.get ( 0 ), esRGB.get ( 1 ), esRGB.get ( 2 ) );
        pg = pDummy;

        esRGB = new xColorimetry ( 0.0, 0.0, (double) b_max, "RGB" );
        if ( colCalcIn.equalsIgnoreCase ( "XYZ" ) ) {
            esRGB = RGB2XYZ( esRGB );
        } else {
            if ( colCalcIn.equalsIgnoreCase ( "Lab" ) ) {
                esRGB = RGB2XYZ( esRGB ).XYZ2Lab ( white );
            }
        }
        pDummy = new xPoint3D ( esRGB.get ( 0 ), esRGB.get ( 1 ), esRGB.get ( 2 ) );
        pb = pDummy;

        esRGB = new xColorimetry ( (double) r_max, (double) g_max, 0.0, "RGB" );
        if ( colCalcIn.equalsIgnoreCase ( "XYZ" ) ) {
            esRGB = RGB2XYZ( esRGB );
        } else {
            if ( colCalcIn.equalsIgnoreCase ( "Lab" ) ) {
                esRGB = RGB2XYZ( esRGB ).XYZ2Lab ( white );
            }
        }
        pDummy = new xPoint3D ( esRGB.get ( 0 ), esRGB.get ( 1 ), esRGB.get ( 2 ) );
        pyt = pDummy;

        esRGB = new xColorimetry ( (double) r_max, 0.0, (double) b_max, "RGB" );
        if ( colCalcIn.equalsIgnoreCase ( "XYZ" ) ) {
            esRGB = RGB2XYZ( esRGB );
        } else {
            if ( colCalcIn.equalsIgnoreCase ( "Lab" ) ) {
                esRGB = RGB2XYZ( esRGB ).XYZ2Lab ( white );
            }
        }
        pDummy = new xPoint3D ( esRGB.get ( 0 ), esRGB.get ( 1 ), esRGB.get ( 2 ) );
        pmag = pDummy;

        esRGB = new xColorimetry ( 0.0, (double) g_max, (double) b_max, "RGB" );
        if ( colCalcIn.equalsIgnoreCase ( "XYZ" ) ) {
            esRGB = RGB2XYZ( esRGB );
        } else {
            if ( colCalcIn.equalsIgnoreCase ( "Lab" ) ) {
                esRGB = RGB2XYZ( esRGB ).XYZ2Lab ( white );
            }
        }
        pDummy = new xPoint3D ( esRGB.get ( 0 ), esRGB.get ( 1 ), esRGB.get ( 2 ) );
        pcy = pDummy;

        esRGB = new xColorimetry ( (double) r_max, (double) g_max, (double) b_max, "RGB" );
        if ( colCalcIn.equalsIgnoreCase ( "XYZ" ) ) {
            esRGB = RGB2XYZ( esRGB );
        } else {
            if ( colCalcIn.equalsIgnoreCase ( "Lab" ) ) {
                esRGB = RGB2XYZ( esRGB ).XYZ2Lab ( white );
            }
        }
        pDummy = new xPoint3D ( esRGB.get ( 0 ), esRGB.get ( 1 ), esRGB.get ( 2 ) );
        pwhi = pDummy;

        // The six tetrahedra are black-r-g-b, r-g-b-magenta, r-g-magenta-yellow,
        // g-yellow-white-magenta, g-magenta-white-cyan and g-b-magenta-cyan. Each term takes three
        // edge vectors from its tetrahedron's first corner, and the sum is divided by 6. Terms are
        // added with their signs, so the corner order inside each spatPr call decides whether that
        // term adds or subtracts.
        volume = ( xPoint3D.spatPr ( pr.sub ( pBlack ), pg.sub ( pBlack ), pb.sub ( pBlack ) ) +
                   xPoint3D.spatPr ( pg.sub ( pr ), pb.sub ( pr ), pmag.sub ( pr ) ) +
                   xPoint3D.spatPr ( pg.sub ( pr ), pmag.sub ( pr ), pyt.sub ( pr ) ) +
                   xPoint3D.spatPr ( pyt.sub ( pg ), pwhi.sub ( pg ), pmag.sub ( pg ) ) +
                   xPoint3D.spatPr ( pmag.sub ( pg ), pwhi.sub ( pg ), pcy.sub ( pg ) ) +
                   xPoint3D.spatPr ( pb.sub ( pg ), pmag.sub ( pg ), pcy.sub ( pg ) ) ) / 6;

        return volume;
    }
}
