/*
 * Runs a tomography preprocessing and reconstruction chain on a stack of images read from one
 * folder: main turns command-line options into fields of an xSLSrekoF and calls reko(), which
 * splits the stack into projections, flats and darks. For raw input it subtracts the mean dark,
 * turns each projection into -ln(projection/flat) with one of three flat strategies, can remove
 * stripes and filter noise, and shifts every projection so the centre of gravity of a region of
 * interest lands at the image centre in x and on the mean over all projections in z. Projections
 * are then regrouped into one sinogram per slice and handed slice by slice to xReko for filtered
 * backprojection, with optional TIFF output of projections, sinograms and images. The static
 * helpers share no state; reko() passes the image arrays between them, and several of them change
 * the arrays they receive in place.
 */
package xjava.reko;

import java.awt.Color;
import java.util.Arrays;

import xjava.display.xDisplay;
import xjava.display.xGeomView;
import xjava.file.xFile;
import xjava.file.xImageVolIO;
import xjava.filter.xFilter;
import xjava.matrix.xVector;
import xjava.polyfit.xPolyfit2Df;
import xjava.polyfit.xTransformFuncF;
import xjava.printf.xFormat;
import xjava.printf.xParam;
import xjava.utilities.xArgs;
import xjava.utilities.xInputArgs;
import xjava.utilities.xList;
import xjava.utilities.xStatistics;
import xjava.utilities.xTimer;

// Kapselung des Rekoprozesses (float-Version)
public class xSLSrekoF {

  // allgemeine Parameter
  public boolean  optionZero       = true,    // negative Werte bei der Bildschwerpunktberechnung auf Null setzen  (Default: true)
                  fitMaxgrad       = true,    // Polynomgrad constrictieren
                  inPlace          = true,    // Projektionsverschiebung am Platz vornehmen  (Default: true)
                  doCheck          = false,   // Bildschwerpunkt nach Verrechnung nachprüfen
                  repeatTwice      = false,   // Schwerpunktsberechnungen wiederholt durchführen
                  remStripes       = false,   // Stripes aus den korrigierten Projektionen entfernen
                  last180          = true ;   // Letzte Projektion um 180° gedreht  (Default: true)

  /**
   * Selects where reko() enters its fall-through switch: 'r' runs every stage, 'p' starts at
   * sinogram creation, and 's' goes straight to reconstruction. Any other character only undoes
   * the upscale and then skips all processing.
   */
  public char     inType           = 'r';       // 'r': raw projections, 's': sinograms, 'p': corrected projections
  /**
   * Handed unchanged to xReko for every slice. main's log reports any character other than h, m, p
   * or r as Shepp&Logan.
   */
  public char     filterTyp        = 'l';
                                                // Filtertypen zum Entrollen:
                                                //  - 'h': Hann-Filter
                                                //  - 'm': Hamming-Filter
                                                //  - 'p': Parzen-Filter
                                                //  - 'l': Shepp&Logan-Filter
                                                //  - 'r': Rechteck-Filter

  public String    doLog            = null,    // Log-Optionen: 'g' allgemein, 'n' Bildnamen, 't' Translationen
                   writeWhat        = null,    // was in Files geschrieben wird ('p': Projektionen, 's': Sinogramme)
                   doDisp           = null,    // Display-Optionen (in einem Option-String):
                                               //    'r': Regions of interest for center of gravity determination and for flat field
                                               //    'i': Reconstructed images
                                               //    's': Sinograms
                                               //    'p': projections before and after stripes removal
                                               //    't': Projections before and after translation
                                               //    'c': Projection after corrections
                                               //    'o': Original projections, flats and darks
                                               //    'a': Average dark image
                                               //    'd': Dislocations (from center of gravity: 1st: before corrections, 2nd: after corrections)
                   inPaath          = "./",    // Input-Pfad
                   outPaath         = "./",    // Output-Pfad
                   filnams[]        = null;    // Eingelesene Filenames mit kompletten Pfaden

  // Konstanten für Polyfit (Translationsfunktion)
  public int      fitAnzpnt        = 3,       // Anzahl der Argumente für Polyfit
                  fitAnzkoeff      = 1,       // Polynomgrad für Polyfit Translation

  // Für Flat Field Average
                  numBestFlats     = 2,       // Anzahl bester Flats für das Average

  // Image offset
                  upscale          = 1500,    // Upscaling-Offset für corrected projections

  // Für Sinogramm-Korrektur
                  flatCorrTyp            = 1,       // 0: average flat images, 1: average first and last bunch of flat images, 2: look for best matching flats for all projections
                  centreOfGravityTransTyp = 2,       // ct: 0: nicht verschieben, 1: nur in x, 2: in x und z

  // Noise filtering
                  noiseFiltering = 0,      // Dimension des Filters für das Noisefiltering, Default: 0 (= kein Noisefiltering)

  // Regions of interest für Center of gravity --> Translation der Projektionen
                  cogAx = 50, cogEx = 100, cogAy = 50, cogEy = 100, // gewählte ROI für Centre of gravity


  // Regions of interest für Flat matching, jeweils auf der linken und der rechten Seite des Projektionsbilds
                  // a: anfang, e: ende
                  flat1Ax  = 0,  flat1Ex  = 40, flat2Ax  = 40, flat2Ex  =  0, flatAy   = 10, flatEy  = 10,

  // Bild-IDs für Dark, Flat, Projektionen
                  idrk[] = null, iflt[] = null, ipro[] = null,

  // Beste Flats für jede Projektion
                  ibest[][] = null;

  // Threshold für Special Noise filtering
  public double   filtThres         = 4500;   // Noise-Threshold, Elimination

  /**
   * cutOffFreq goes to xReko together with filterTyp. The three diameters are used only by
   * removeStripes, which reko() calls only when remStripes is true, and main sets neither the
   * diameters nor remStripes.
   */
  public double   cutOffFreq        = 0.5,     // für Rekonstruktion
                  filterLargeDia    =  100.0,
                  filterSmallDia    =    3.0   ,
                  toleranceDia      =    3.0   ;

                                              // Arrays der eingelesenen Projektionen, Flat Fields und Darks
  public float    dpro   [][]             ;
  /**
   * Flat images as read, one w*h array each, or null when no flat ids were given. On raw input
   * reko() subtracts the mean dark from every one of them in place before the flat correction.
   */
  public float    dflt   [][]             ;
  /**
   * Dark images, or null without dark ids. Raw input needs them, because reko() reads ddrk.length
   * and averages them into mdrk.
   */
  public float    ddrk   [][]             ;

  // Ergebnisse
  public double   txy    [][]             ;  // Translationswerte: 1. Spalte x, 2. Spalte z!

  /**
   * Set only on raw input. Every flat-correction variant subtracts it pixel by pixel from the
   * projections.
   */
  public float    mdrk   []               ;  // gemitteltes Dark image
  public double   dbid   []               ;  // Rekonstruiertes Bild

  // Geometrie
  public int      mm, nn, mz              ;   // Bildgrössen: samples, projections, slices

  // Main
  public static void main ( String argv[] ) {
    // Abfüll defaults
    char   inputType     = 'r'       ,         // Typ der Eingabefiles ('r': raw projections, 'p': corrected projections, 's': sinograms)
           filterType    = 'l'       ;         // Filtertyp für Rekonstruktion

    // Local copies of every option. They start at the same values as the instance fields and are
    // copied onto the new instance only after all arguments are parsed.
    String inPath        = "./",               // Verzeichnisse
           outPath       = "./",
           projIds       = null,               // Projektionen
           flatIds       = null,               // Flats
           darkIds       = null,               // Darks
           logDef        = null,
           writeDef      = null,
           dispDef       = null;

    // Each boolean flag given on the command line flips its default here. For example, -oz turns
    // optionZero from true to false.
    boolean optionZero    = true ,
            fitMaxgrad    = true ,
            inPlace       = true ,
            doCheck       = false,
            repeatTwice   = false,
            last180       = true ;

    int     fitAnzpnt     = 3,                  // Polynomparam.
            fitAnzkoeff   = 1,
            numBestFlats  = 2,       // Anzahl bester Flats für das Average
            upscale       = 1500,    // Upscaling für corrected projections
            flatCorrTyp   = 1,
            centGravTrnTyp = 2,
            noiseFilt     = 0     ;

    // The flat ROIs use mixed edges: flat1 gives column bounds from the left, flat2 gives column
    // offsets from the right edge, and flatEy counts rows from the bottom. This is how both
    // dispROI and darkFlatCorrInv2 read them.
    int     cogAx = 50, cogEx = 100, cogAy = 50, cogEy = 100, // gewählte ROI für Centre of gravity
            flat1Ax  = 0,  flat1Ex  = 40, flat2Ax  = 40, flat2Ex  =  0, flatAy   = 10, flatEy  = 10;   // ROIs für Flat matching

    double  filtThres     = 4500.0   ;         // Noise-Threshold, Elimination
    double  cutOffFreq    = 0.5      ;

    // ohne Argumente die Usage ausgeben
    if      (  argv.length == 0 )
            argv = new String[]{"-u"};

    // Registers the options in a fixed order. The reads below assume pars follows that same order,
    // so adding or reordering a put call means shifting every later read.
    xArgs   params        = new xArgs()                                                                                                                                                                           // xArgs-Objekt erzeugen
                               .put("-i  <inputPath>",  's', "General input path for the projection / dark /flat field images.  (Default: '" + inPath + "')")
                               .put("-o  <outputPath>", 's', "Output path for corrected projections, sinograms, images.  (Default: '" + outPath + "')")
                               .put("-t  <inputType>",  's', "Type of input files ('r': raw projections, 'p': corrected projections, 's': sinograms).  (Default: '" + inputType + "')")
                               .put("-ct  <filterTyp>", 's', "Type of convolution filter for backprojection ('r': Rectangular, 'h': Hann, 'm': Hamming, 'p': Parzen, 'l': Shepp&Logan).  (Default: '" + filterType + "')")
                               .put("-cf  <cutOffFreq>", 'd', "Cut off frequency for convolution filter.  (Default: " + cutOffFreq + ")")
                               .put("-p  <vals>",       's', "Projection image IDs (zero based!).  Uses Matlab notation, that is, ':' is allowed, i.e. '0:3' means 0,1,2,3 or '5:3:14,1:2:4,10' means 5,8,11,14,1,3,10 (comma separated numbers are allowed as well).  (Default: '" + projIds + "')")
                               .put("-f  <vals>",       's', "Flat field image IDs (zero based!).  Uses the same notation as option -p.  (Default: '" + flatIds + "')")
                               .put("-d  <vals>",       's', "Dark field image IDs (zero based!).  Uses the same notation as option -p.  (Default: '" + darkIds + "')")
                               .put("-l  <logDef>",     's', "Log information switch (Options 'g': general information, 'n': names of selected images, 't': translation information for projections).  (Default: '" + logDef + "')")
                               .put("-w  <writeDef>",   's', "Write to file (Options 'p': projections, 's': sinograms, 'i': reconstructed images).  (Default: '" + writeDef + "')")
                               .put("-j  <dispDef>",    's', "Display images (Options 'r': ROIs for centre of gravity and for optimal flat fields switch, 'i': reconstructed images, 'd': dislocations before and after translations, 's': corrected sinograms, 'p': sinograms before and after stripes removal, 't': projections before and after translations, 'c': flat and dark field corrections, 'o': original projections, flat and dark fields, 'a': average dark field).  (Default: '" + dispDef + "')")
                               .put("-oz",              'b', "Zero negative projection values for background image and center of gravity switch.  (Default: " + optionZero + ")")
                               .put("-oi",              'b', "Translate projections in place (memory saving) switch.  (Default: " + inPlace + ")")
                               .put("-oc",              'b', "Check center of gravity after translation and determine errors switch.  (Default: " + doCheck + ")")
                               .put("-or",              'b', "Repeat center of gravity determination after the translation for achieving better regions of interest switch.  (Default: " + repeatTwice + ")")
                               .put("-of",              'b', "For translation fit, constrict polynom degree to 'fitAnzkoeff' switch.  Default: " +fitMaxgrad + ")")
                               .put("-op",              'b', "Are last projections turned by 180° relative to first projections? (if not, they are turned by 180° * (1. - 1. / npro) only) .  (Default: " + last180 + ")")
                               .put("-ip  <fitAnzpnt>", 'i', "Array size for translation fit.  (Default: " + fitAnzpnt + ")")
                               .put("-ik  <fitAnzkoeff>", 'i', "Polynom degree for translation fit.  (Default: " + fitAnzkoeff + ")")
                               .put("-if  <numBestFlats>", 'i', "Number of best flat images to take the average from.  (Default: " + numBestFlats + ")")
                               .put("-iu  <upscale>",   'i', "Upscale offset for image storage.  (Default: " + upscale + ")")
                               .put("-ic  <flatCorrTyp>", 'i', "Type of flat correction (0: average flat images, 1: average first and last bunch of flat images, 2: look for best flat fields for all projections).  (Default: " + flatCorrTyp + ")")
                               .put("-ig  <centGravTrnTyp>", 'i', "Type of centre of gravity translation (0: none, 1: in x only, 2: in x and z).  (Default: " + centGravTrnTyp + ")")
                               .put("-in  <noiseFilt>", 'i', "Filter size for special noise filtering (0: no noise filtering).  (Default: " + noiseFilt + ")")
                               .put("-nt  <filtThres>", 'd', "Threshold for special noise filtering.  (Default: " + filtThres + ")")

                       // gewählte ROI für Centre of gravity
                               .put("-rcc  <cogAx cogEx cogAy cogEy>",   'i', "Center of gravity ROI (ax, ex, ay, ey).  (Default: (" + cogAx + " " + cogEx + " " + cogAy + " " + cogEy + "))", 4)
                               .put("-rcx  <cogAx cogEx>",               'i', "Center of gravity ROI (start x, end x).  (Default: (" + cogAx + " " + cogEx + "))", 2)
                               .put("-rcy  <cogAy cogEy>",               'i', "Center of gravity ROI (start y, end y).  (Default: (" + cogAy + " " + cogEy + "))", 2)

                       // gewählte linke und rechte ROI für Flat matching
                               .put("-rff  <flat1Ax flat1Ex flat2Ax flat2Ex flatAy flatEy>", 'i', "Region outside of the object for matching the flat images (start x1, end x1, start x2, end x2, start y, end y).  (Default: (" + flat1Ax + " " + flat1Ex + " " + flat2Ax + " " + flat2Ex + " " + flatAy + " " + flatEy + "))", 6)
                               .put("-rf1x  <flat1Ax flat1Ex>",          'i', "First region  outside of the object for matching the flat images  (start x, end x).  (Default: (" + flat1Ax + " " + flat1Ex + "))", 2)
                               .put("-rf2x  <flat2Ax flat2Ex>",          'i', "Second region  outside of the object for matching the flat images  (start x, end x).  (Default: (" + flat2Ax + " " + flat2Ex + "))", 2)
                               .put("-rfy  <flatAy flatEy>",             'i', "Regions  outside of the object for matching the flat images  (start y, end y).  (Default: (" + flatAy + " " + flatEy + "))", 2)
                               ;

    // Rückmeldung über Parameterinterpretation
    Object[] pars        = xArgs.getArgs(argv, "xjava.reko.xSLSrekoF", "This program provides some preprocessing of synchrotron projections for the reconstruction.  The projections are dark and flat field corrected, and the center of rotation translated to the center of the projections.\nExample call:\n'java -Xmx2g xjava.reko.xSLSrekoF -i E:/Data/user/Bilder/SLS/sik2a/SIK2A/ -o E:/Data/user/Bilder/SLS/sik2a/SIK2A/bid0/ -t r -p 10:260 -f 5:9,261:265 -d 0:4 -rc 49 504 49 299 -rf 1 40 74 0 10 9 -c p -j ri - l g'\nruns a flat and dark field and a center of gravity correction of the projection set and reconstructs.  Filtered backprojection with Parzen filter is used for image reconstruction.  The images containing the ROIs as well as some resulting reconstructed images are displayed.   Furthermore, some global log information is provided during calculation.", params);
    // i advances on every test, whether or not the option was given, and pars[i-1] then names the
    // entry just tested. All 32 registered entries are read strictly in registration order.
    int     i            = 0                                                       ;
    if   (  pars[i++]      != null                                               )
       { inPath         = ((String  )pars[i-1])                   .replace('\\','/');         } // '[-i] <General input path>' called with: '-i' and string parameter
    if   (  pars[i++]      != null                                               )
       { outPath        = ((String  )pars[i-1])                   .replace('\\','/');         } // '[-o] <Output path>' called with: '-o' and string parameter
    // Only the first character of the -t and -ct values is kept, so '-t raw' selects 'r'.
    if   (  pars[i++]      != null                                               )
       { inputType      = ((String  )pars[i-1]).charAt(0);                         } // '[-t] <Type of input files>' called with: '-t' and char
    if   (  pars[i++]      != null                                               )
       { filterType     = ((String  )pars[i-1]).charAt(0);                         } // '[-ct] <Type of convolution filter>' called with: '-ct' and char
    if   (  pars[i++]      != null                                               )
       { cutOffFreq     = ((Double  )pars[i-1]).doubleValue();                         } // '[-cf] <Cut off frequency>' called with: '-cf' and double
    // The id strings stay text here and are parsed into index arrays only after the log output, by
    // xInputArgs.parseNvariablesInt.
    if   (  pars[i++]      != null                                               )
       { projIds        = ((String  )pars[i-1]);                                   } // '[-p] <Projection image ids>' called with: '-p' and string parameter
    if   (  pars[i++]      != null                                               )
       { flatIds        = ((String  )pars[i-1]);                                   } // '[-f] <Flat field image ids>' called with: '-f' and string parameter
    if   (  pars[i++]      != null                                               )
       { darkIds        = ((String  )pars[i-1]);                                   } // '[-d] <Dark field image ids>' called with: '-d' and string parameter
    if   (  pars[i++]      != null                                               )
       { logDef         = ((String  )pars[i-1]);                                   } // '[-l] <Log information switch>' called with: '-l' and string parameter
    // Empty rather than null, because reko() and every helper call indexOf on the log, write and
    // display strings without a null check. The same holds for writeDef and dispDef below.
    if   (  logDef         == null                                               )
         logDef         ="";
    if   (  pars[i++]      != null                                               )
       { writeDef       = ((String  )pars[i-1]);                                   } // '[-w] <Write to file>' called with: '-w' and string parameter
    if   (  writeDef       == null                                               )
         writeDef       ="";
    if   (  pars[i++]      != null                                               )
       { dispDef        = ((String  )pars[i-1]);                                   } // '[-j] <Display images>' called with: '-j' and string parameter
    if   (  dispDef        == null                                               )
         dispDef        ="";
    // A flag carries no value; its presence inverts the default. With the defaults, -oz, -oi, -of
    // and -op switch features off, while -oc and -or switch them on.
    if   (  pars[i++]      != null                                               )
       { optionZero     = !optionZero;                                            } // '[-oz] <Option zero>' called with: '-oz' and boolean
    if   (  pars[i++]      != null                                               )
       { inPlace        = !inPlace;                                               } // '[-oi] <In place>' called with: '-oi' and boolean
    if   (  pars[i++]      != null                                               )
       { doCheck        = !doCheck;                                               } // '[-oc] <Do check>' called with: '-oc' and boolean
    if   (  pars[i++]      != null                                               )
       { repeatTwice    = !repeatTwice;                                           } // '[-or] <Repeat twice>' called with: '-or' and boolean
    if   (  pars[i++]      != null                                               )
       { fitMaxgrad     = !fitMaxgrad ;                                           } // '[-of] <Fit max grad>' called with: '-of' and boolean
    if   (  pars[i++]      != null                                               )
       { last180        = !last180;                                               } // '[-op] <Last projection angle 180°>' called with: '-op' and boolean
    if   (  pars[i++]      != null                                               )
       { fitAnzpnt      = ((Integer )pars[i-1]).intValue();                       } // '[-ip] <fitAnzpnt>' called with: '-ip' and int
    if   (  pars[i++]      != null                                               )
       { fitAnzkoeff    = ((Integer )pars[i-1]).intValue();                       } // '[-ik] <fitAnzkoeff>' called with: '-ik' and int
    if   (  pars[i++]      != null                                               )
       { numBestFlats   = ((Integer )pars[i-1]).intValue();                       } // '[-if] <numBestFlats>' called with: '-if' and int
    if   (  pars[i++]      != null                                               )
       { upscale        = ((Integer )pars[i-1]).intValue();                       } // '[-iu] <upscale>' called with: '-iu' and int
    if   (  pars[i++]      != null                                               )
       { flatCorrTyp    = ((Integer )pars[i-1]).intValue();                       } // 'flatCorrTyp' called with: '-ic' and int
    if   (  pars[i++]      != null                                               )
       { centGravTrnTyp = ((Integer )pars[i-1]).intValue();                       } // 'centGravTrnTyp' called with: '-ig' and int
    if   (  pars[i++]      != null                                               )
       { noiseFilt      = ((Integer )pars[i-1]).intValue();                       } // 'noiseFilt' called with: '-in' and int
    if   (  pars[i++]      != null                                               )
       { filtThres      = ((Double  )pars[i-1]).doubleValue();                    } // 'filtThres' called with: '-nt' and double
    // The length checks accept an array shorter than four. In that case only the leading bounds
    // are replaced, so two values would change cogAx and cogEx and keep the y bounds.
    if   (  pars[i++]      != null                                               )
       { int[] vals=((int[]      )pars[i-1]);
         if(vals!=null)
            { if(vals.length>=1) cogAx=vals[0];
              if(vals.length>=2) cogEx=vals[1];
              if(vals.length>=3) cogAy=vals[2];
              if(vals.length>=4) cogEy=vals[3];
            }
       }
    // Read after -rcc, so when both are given -rcx decides the x bounds. Likewise -rcy, read next,
    // decides the y bounds.
    if   (  pars[i++]      != null                                               )
       { int[] vals=((int[]      )pars[i-1]);
         if(vals!=null)
            { if(vals.length>=1) cogAx=vals[0];
              if(vals.length>=2) cogEx=vals[1];
            }
       }
    if   (  pars[i++]      != null                                               )
       { int[] vals=((int[]      )pars[i-1]);
         if(vals!=null)
            { if(vals.length>=1) cogAy=vals[0];
              if(vals.length>=2) cogEy=vals[1];
            }
       }
    // -rff is read before -rf1x, -rf2x and -rfy, so any of those given alongside it overrides the
    // matching pair that -rff set.
    if   (  pars[i++]      != null                                               )
       { int[] vals=((int[]      )pars[i-1]);
         if(vals!=null)
            { if(vals.length>=1) flat1Ax=vals[0];
              if(vals.length>=2) flat1Ex=vals[1];
              if(vals.length>=3) flat2Ax=vals[2];
              if(vals.length>=4) flat2Ex=vals[3];
              if(vals.length>=5) flatAy=vals[4];
              if(vals.length>=6) flatEy=vals[5];
            }
       }
    if   (  pars[i++]      != null                                               )
       { int[] vals=((int[]      )pars[i-1]);
         if(vals!=null)
            { if(vals.length>=1) flat1Ax=vals[0];
              if(vals.length>=2) flat1Ex=vals[1];
            }
       }
    if   (  pars[i++]      != null                                               )
       { int[] vals=((int[]      )pars[i-1]);
         if(vals!=null)
            { if(vals.length>=1) flat2Ax=vals[0];
              if(vals.length>=2) flat2Ex=vals[1];
            }
       }
    if   (  pars[i++]      != null                                               )
       { int[] vals=((int[]      )pars[i-1]);
         if(vals!=null)
            { if(vals.length>=1) flatAy=vals[0];
              if(vals.length>=2) flatEy=vals[1];
            }
       }

    // Displays
    String   cmd        = "java xjava.reko.xSLSrekoF"  ;   // Commandozeile

    // The echoed command line is rebuilt from argv. With no arguments it therefore shows the
    // substituted -u.
    for (i=0;i<argv.length;i++)
         cmd           += " " +argv[i]               ;

    if      (  logDef.indexOf('g') >= 0             )
            {  System.out.println("------------------------------------------------------------------------------------------------");
               System.out.println(             "Call: " +cmd);
            }

    if      (  logDef.indexOf('g') >= 0             )
            {  System.out.println("------------------------------------------------------------------------------------------------");

               System.out.println("Path to input projections:             "+ inPath);
               System.out.println("Path to output projections:            "+ outPath);
               System.out.println("Input type:                            "+ inputType);

               // Switch labels match by value, not position, so the default placed before case 'r'
               // still catches only characters other than h, m, p and r. All of those are reported
               // as Shepp&Logan.
               switch (filterType){
                 case 'h' : System.out.println("Convolution filter type:               Hann");
                          break;
                 case 'm' : System.out.println("Convolution filter type:               Hamming");
                          break;
                 case 'p' : System.out.println("Convolution filter type:               Parzen");
                          break;
                 default  : System.out.println("Convolution filter type:               Shepp&Logan");
                          break;
                 case 'r' : System.out.println("Convolution filter type:               Rectangular");
                          break;
               }

               System.out.println("Cut off frequency convolution filter:  "+ cutOffFreq);
               System.out.println("Projection images:                     "+ projIds);
               System.out.println("Flat images:                           "+ flatIds);
               System.out.println("Dark images:                           "+ darkIds);
               System.out.println("Zero negative projection values:       "+ optionZero);
               System.out.println("Translate projections in place:        "+ inPlace);
               System.out.println("Check cog and determine errors:        "+ doCheck);
               System.out.println("Repetitive cog calculations:           "+ repeatTwice);
               System.out.println("Log information:                       "+ logDef);
               System.out.println("Write to file:                         "+ writeDef);
               System.out.println("Display images code:                   "+ dispDef);
               System.out.println(xFormat.sprintf("Constrict polynom degree to %2d:        ", new xParam().put(fitAnzkoeff)) + fitMaxgrad);
               System.out.println("Last projection angle 180°:            "+ last180);
               System.out.println("Array size for translation fit:        "+ fitAnzpnt);
               System.out.println("Polynom degree for translation fit:    "+ fitAnzkoeff);
               System.out.println("Number of best flats for averaging:    "+ numBestFlats);
               System.out.println("Upscale offset for image storage:      "+ upscale);
               System.out.println("Type of flat correction:               "+ flatCorrTyp);
               System.out.println("Cog translation (1: x only, 2: x, y):  "+ centGravTrnTyp);
               System.out.println("Center of gravity ROI:                 ( "+ cogAx+ ", "+ cogEx+ ", "+ cogAy+ ", "+ cogEy+ " )");
               System.out.println("Flat ROI 1:                            ( "+ flat1Ax+ ", "+ flat1Ex+ ", "+ flatAy+ ", "+ flatEy+ " )");
               System.out.println("Flat ROI 2:                            ( "+ flat2Ax+ ", "+ flat2Ex+ ", "+ flatAy+ ", "+ flatEy+ " )");

               // The noise threshold is listed only when filtering is on, since reko() uses
               // filtThres only when noiseFiltering is above zero.
               if      (  noiseFilt > 0           )
                       {  System.out.println("Filter size special noise filtering:   "+ noiseFilt);
                          System.out.println("Noise filtering at threshold:          "+ filtThres);
                       }
               System.out.println("----------------------------------------------------------------");
               System.out.println();
            }

    // Jetzt läufts...
    xSLSrekoF  reko        = new xSLSrekoF(inPath, outPath, inputType);

    reko.filterTyp       = filterType;
    reko.cutOffFreq      = cutOffFreq;
    // Without -p, ipro stays null and getProFlatDark treats every image that is neither a flat nor
    // a dark as a projection.
    if      (  projIds    != null )
            reko.ipro =xInputArgs.parseNvariablesInt(projIds);
    // Raw input needs both -f and -d, because the raw path reads the lengths of the flat and dark
    // arrays.
    if      (  flatIds    != null )
            reko.iflt =xInputArgs.parseNvariablesInt(flatIds);
    if      (  darkIds    != null )
            reko.idrk =xInputArgs.parseNvariablesInt(darkIds);

    reko.doLog           = logDef;
    reko.optionZero      = optionZero;
    reko.fitMaxgrad      = fitMaxgrad;
    reko.last180         = last180;
    reko.inPlace         = inPlace;
    reko.doCheck         = doCheck;
    reko.repeatTwice     = repeatTwice;
    reko.writeWhat       = writeDef;
    reko.doDisp          = dispDef;
    reko. fitAnzpnt      = fitAnzpnt;
    reko. fitAnzkoeff    = fitAnzkoeff;
    reko. numBestFlats   = numBestFlats;
    reko. upscale        = upscale;
    reko.flatCorrTyp         = flatCorrTyp;
    reko.centreOfGravityTransTyp  = centGravTrnTyp;
    reko.noiseFiltering  = noiseFilt;

    reko.cogAx = cogAx;  reko.cogEx = cogEx;  reko.cogAy = cogAy;  reko.cogEy = cogEy;        // gewählte ROI für Centre of gravity
    reko.flat1Ax = flat1Ax;  reko.flat1Ex = flat1Ex;  reko.flat2Ax = flat2Ax;  reko.flat2Ex = flat2Ex;  reko.flatAy = flatAy;  reko.flatEy = flatEy; // gewählte ROI für Flat Matching
    reko.filtThres = filtThres      ;         // Noise-Threshold, Elimination

    // Starts negative, so adding the current time afterwards gives the elapsed milliseconds. For
    // example, -1000 plus 61000 yields 60000.
    long     start         = -System.currentTimeMillis();

    reko.reko               ();

    System.out.println("total processing time: "+xTimer.calcDHMS(start+System.currentTimeMillis()));
  }



  /**
   * Only the input type and the two paths are set here. doLog, doDisp and writeWhat stay null and
   * must be set to strings before reko(). The id arrays stay null unless assigned; a null ipro
   * means all images that are neither flat nor dark.
   */
  public xSLSrekoF(String inPaath_, String  outPaath_, char inType_)  { this.inType  = inType_;
                                                                        this.inPaath = inPaath_;
                                                                        this.outPaath= outPaath_;
                                                                      }


  /*
   * Ablauf:
   *  - Bildstapel einlesen, Projektionen, Flats und Darks extrahieren
   *  - --> Wenn Input raw Projektionen sind:
   *      Dark und Flat Field Korrektur, evtl. Stripes- und Noisefiltering,
   *      Verschiebung auf Centre of gravity
   *  - --> Wenn Input raw oder korrigierte Projektionen sind:
   *      Sinogramme erzeugen
   *  - Sinogramme --> Bilder rekonstruieren
   */

  public void reko()
         {
         int      i, j;

         // Filename prefix
         String   outPref;

         // reader
         if      (  doLog.indexOf('g') >= 0  )
                 { System.out.println("read stack of images from " +inPaath+ ", extract projections, flat and dark images");
                 }

         // Reads the whole folder once. dpro, dflt and ddrk receive the float copies it returns;
         // dflt and ddrk are null when their id lists are null.
         Object[] proFlatDark = getProFlatDark(inPaath, doLog, doDisp.indexOf('o')>=0, ipro, iflt, idrk);

         // For sinogram input the images picked as 'projections' are the sinograms themselves, one
         // per slice.
         dpro        = (float[][])proFlatDark[0];
         dflt        = (float[][])proFlatDark[1];
         ddrk        = (float[][])proFlatDark[2];

         // Dimensionen einlesen
         if      (  inType == 's'  )
                 { mm    = ((int[])proFlatDark[3])[0];
                   // Sinogram input stores one image per slice, mm samples wide and nn projections
                   // high, so the image count gives mz.
                   nn    = ((int[])proFlatDark[3])[1];
                   mz    = ((int[])proFlatDark[3])[2];
                 }
         else
                 { mm    = ((int[])proFlatDark[3])[0];
                   // Projection input stores one image per angle, mm wide and mz slices high, so
                   // the image count gives nn. For example, 251 images of 1024 by 512 give mm
                   // 1024, mz 512 and nn 251.
                   nn    = ((int[])proFlatDark[3])[2];
                   mz    = ((int[])proFlatDark[3])[1];
                 }

         // file names
         filnams =(String[])proFlatDark[4];

         // The output prefix comes from the first listed file, not from the first projection. Its
         // directory, extension and trailing digits are dropped, so 'scan0005.tif' yields the
         // prefix 'scan_'.
         String firstName= filnams[0].replace('\\','/');
         String baseName = firstName.substring(firstName.lastIndexOf('/')+1);
         // Requires a '.' in that name; without one, lastIndexOf returns -1 and substring throws.
         String bb       = baseName.substring(0, baseName.lastIndexOf('.'));

         // nachfolgende Ziffern vom Namen entfernen
         while(bb.length()>0 && Character.isDigit(bb.charAt(bb.length()-1)))
              bb=bb.substring(0, bb.length()-1);

         outPref=bb+"_";

         // if required, show image names
         if      (  doLog.indexOf('n')>=0 )
                 { printImageNames(filnams, 6, ipro, iflt, idrk);
                 }

         // Logging
         if      (  doLog.indexOf('g')>=0  )
                 { System.out.print(dpro.length+" projections");
                   if      (  dflt!=null   )  System.out.print(", "+dflt.length+" flats");
                   if      (  ddrk!=null   )  System.out.print(", "+ddrk.length+" darks");
                     System.out.println();
                     System.out.println("# samples mm: "+mm+",   # projections nn: "+nn+",   # slices mz: "+mz);
                     System.out.println("image preamble: "+outPref);
                 }

         // ***************************************************************************************
         // Upscale undo
         float[][] sinos = dpro;

         // For 's' input, sinos already points at dpro, so undoing the scale on dpro in place also
         // prepares the sinograms that case 's' reconstructs.
         if      (  inType != 'r' )
                 { if      (  doLog.indexOf('g')>=0 )  System.out.println("corrected projections or sinograms: undo upscaling");

                   // Inverse of the storage mapping in writeProjs and writeSinograms, where stored
                   // = value * 2^14 + upscale. With upscale 1500, a stored 9692 becomes (9692 -
                   // 1500) / 16384 = 0.5.
                   double factor= Math.pow(2.0, 14.0);
                   for   (  i=0;i<dpro.length;i++ )
                         for   (  j=0;j<dpro[i].length;j++ )
                               { dpro[i][j] = ((float)((int)(dpro[i][j]-upscale))/(float)factor);
                               }
                 }

         // ***************************************************************************************
         switch(inType)
               { case 'r' : if      (  doDisp.indexOf('r') >= 0     )   // Centre of gravity regions of interest
                                    { dispROI("ROIs in 1st projection" , dpro[0   ], mm, mz, cogAx, cogEx, cogAy, cogEy, flat1Ax, flat1Ex, flat2Ax, flat2Ex, flatAy, flatEy);
                                      // dpro[nn-1] is the last projection, because for raw input
                                      // nn equals the number of projection images.
                                      dispROI("ROIs in last projection", dpro[nn-1], mm, mz, cogAx, cogEx, cogAy, cogEy, flat1Ax, flat1Ex, flat2Ax, flat2Ex, flatAy, flatEy);
                                    }

                            // Dark field Korrektur muss nur einmal vorgenommen werden!

                            // Mean dark image ausrechnen
                            if      (  doLog.indexOf('g')>=0 )  System.out.println("average dark images");

                            // Requires at least one dark. With an empty ddrk the division in
                            // averageImages is 0/0, giving NaN in every pixel.
                            mdrk    = averageImages(mm, mz, 0, ddrk.length, ddrk);

                            if      (  doDisp.indexOf('a') >= 0 )  { xDisplay.DispIma (mm, mz, mdrk, "average dark image", false, 2); }

                            // Alle verfügbaren Flats vom average dark image subtrahieren,
                            // darkFlatCorr() benötigts so
                            if      (  doLog.indexOf('g')>=0 )  System.out.println("flat images: subtract average dark");

                            // Done here, in place on dflt, because darkFlatCorrInv and its three
                            // variants only divide by the flats and never subtract the dark from
                            // them. The projections get the dark subtracted inside those methods.
                            for     (  i=0;i<dflt.length;i++ )
                                    for     (  j=0;j<mm*mz;j++ )
                                            dflt[i][j]=(dflt[i][j]-mdrk[j]);

                            // Flat field Projektionen verrechnen
                            ibest =darkFlatCorrInv(mm,mz, dpro, dflt, mdrk, flat1Ax, flat1Ex, flat2Ax, flat2Ex, flatAy, flatEy, flatCorrTyp, numBestFlats, doLog, doDisp.indexOf('c') >= 0 );

                            // removeStripes writes the filtered values back into the same dpro
                            // rows, so no reassignment is needed here.
                            if      (  remStripes           )     removeStripes(mm,nn,mz, dpro, filterLargeDia, filterSmallDia, toleranceDia, doLog, doDisp.indexOf('p') >= 0  );

                            if      (  noiseFiltering>0     )
                                    { if      (  doLog.indexOf('g')>=0 )     System.out.println("special noise filtering");
                                      // Reassigned because specialNoiseFiltering returns new
                                      // arrays when filtering is on and leaves its input
                                      // unchanged. Any pixel above filtThres comes back as 0.
                                      dpro = specialNoiseFiltering(dpro, filtThres, noiseFiltering);
                                    }

                            // Skipped when the type is 0. Types 1 and 2 differ only inside
                            // corrProjPosCog, where 1 forces the z shift to zero.
                            if      (  centreOfGravityTransTyp>0             )
                                    { Object[] os=corrProjPosCog(mm,nn,mz, dpro, cogAx, cogEx, cogAy, cogEy, fitAnzpnt, fitAnzkoeff, fitMaxgrad, centreOfGravityTransTyp, doLog, doDisp, optionZero, inPlace, doCheck, repeatTwice);
                                      // Shifts of the final pass, one {x, z} pair per projection.
                                      txy                 = (double[][])os[0];
                                      // dpro takes the shifted images whatever inPlace is. inPlace
                                      // only decides whether the rows of the array passed in are
                                      // overwritten as well.
                                      dpro                 = (float [][])os[1];
                                    }

                            // Shows slices 0, mz/2 and mz-1, each projection row drawn twice in
                            // height.
                            if      (  doDisp.indexOf('s') >= 0  )
                                    { dispSinogram(mm,nn,dpro, 0,  2, "1st sinogram");
                                      dispSinogram(mm,nn,dpro, mz/2,2,"Center sinogram");
                                      dispSinogram(mm,nn,dpro, mz-1,2,"Last sinogram");
                                    }

                            // Files are written with the current upscale field. Reading them back
                            // with -t p needs the same -iu value for the undo step to restore the
                            // values.
                            if      (  writeWhat.indexOf('p') >= 0  )
                                    { if      (  doLog.indexOf('g')>=0 )
                                              System.out.println("write dark and flat field corrected projections to " +outPaath);

                                      writeProjs         (dpro, mm, nn, mz, outPref, outPaath, upscale);
                                    }

               // Also reached by fall-through from 'r'. dpro is therefore either the corrected and
               // shifted projections or projections read from disk with the upscale undone.
               case 'p' :           // Input ist corrected projections oder Fortsetzung von 'r'
                                    // Sinogramme aufzeichnen
                                    if      (  doLog.indexOf('g')>=0 )  System.out.println("create sinograms");

                                    // Replaces the alias of dpro with a new array of mz sinograms,
                                    // mm*nn values each. dpro is still referenced, so both copies
                                    // of the data are in memory during reconstruction.
                                    sinos=projs2sinograms(dpro,mm,nn,mz);

                                    // Sinograms use the same scale and offset, so they can be read
                                    // back with -t s and the same -iu.
                                    if      (  writeWhat.indexOf('s') >= 0  )
                                            { if      (  doLog.indexOf('g')>=0 )
                                                      System.out.println("write sinograms");

                                              writeSinograms(sinos, mm, nn, mz, outPref, outPaath, upscale);
                                            }

                                    // kein break: für inType 'r' und 'p' wird anschliessend rekonstruiert

               case 's' : if      (  writeWhat.indexOf('i') >= 0 || doDisp.indexOf('i') >= 0  )
                                    { if      (  doLog.indexOf('g')>=0 )  System.out.println("reconstruction of sinograms, write images");

                                      // Sinogramme rekonstruieren, nur schreiben wenn verlangt
                                      if      (  writeWhat.indexOf('i') < 0 )  outPaath = null;

                                      // Setting outPaath to null just before this makes
                                      // rekoSinograms only display images. It also clears the
                                      // field for any later use of this instance.
                                      System.gc();

                                      // With last180, the count passed as nn is one less while
                                      // each sinogram still holds nn rows of mm samples. For
                                      // example, with 251 projections xReko is told 250.
                                      if      (  last180  )       rekoSinograms(sinos,mm,nn-1,mz, filterTyp, cutOffFreq, outPref,outPaath, doLog, doDisp);
                                      else                        rekoSinograms(sinos,mm,nn  ,mz, filterTyp, cutOffFreq, outPref,outPaath, doLog, doDisp);
                                    }
                            // The only break in the chain; 'r' and 'p' reach it by falling
                            // through.
                            break;

               default  :   break;
             }

         if      (  doLog.indexOf('g')>=0  )
                 { System.out.println("reko finished");
                 }
       }

  /**
   * Aligns every projection on the centre of gravity of its ROI: each image is shifted so the x
   * centre sits at mm/2 - 0.5 and the z centre on the mean over all projections. Returns {shifts
   * as double[nn][2], shifted images as float[nn][]}. ROI bounds are inclusive, and with doCheck
   * or repeatTwice they are widened by the rounded shift, so they must lie at least that far
   * inside the image.
   */
  public static Object[] corrProjPosCog(     int mm, int nn, int mz, float[][] dpro,
                                             int     cogAx, int cogEx, int cogAy, int cogEy,
                                             int     fitAnzpnt, int fitAnzkoeff,  boolean fitMaxgrad, int centGravTrnTyp, String doLog, String doDisp,
                                             boolean optionZero, boolean inPlace, boolean doCheck, boolean repeatTwice
                                      )
       { int      i;

       if      (  doDisp.indexOf('t') >= 0  )
               { xDisplay.DispIma (mm, mz, dpro[0   ],    "1st projection original", false, 2);
                 xDisplay.DispIma (mm, mz, dpro[nn-1],   "last projection original", false, 2);
               }

       // ********************************* Verschieben auf Centre of gravity *******************************************************
       if      (  doLog.indexOf('g')>=0 )  System.out.println("centre of gravity translation");

       // Coordinates of centre of gravity for each projection
       double[][] cogcoor        = new double[nn][];
       // These first centres come from the fixed ROI. With doCheck or repeatTwice the loop below
       // overwrites them with centres from a widened ROI, and those feed the next pass.
       for  (  i = 0; i < nn; i++ )  cogcoor[i] = centreOfGravityRoi(cogAx, cogEx, cogAy, cogEy, dpro[i], mm, optionZero);


       // Repeat fit / translation to reach better registration
       double[] tdif            = new double[]{ Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY };
       // Zero-filled, so the first pass measures the change against no shift at all.
       double[][] txyPrev         = new double[nn][2];   // Translationswerte der vorherigen Iteration
       double[][] txyNew          = new double[nn][];    // Translationswerte der aktuellen Iteration
       // Holds a shifted copy of every projection alongside dpro, so the whole stack is held twice
       // while this runs.
       float[][]  translate       = new float [nn][];    // verschobene Projektionen
       double[]   meanCog         ;

       // Calculation is repeated until the translations do not change anymore!
       int ii=0;
       // With repeatTwice off, tdif is zeroed at the end of the first pass, so the body runs once.
       // With it on, the loop stops after the second pass at the latest, because of how txyPrev is
       // reassigned at the end of the body.
       while   (  tdif[0]> 0.0000001  || tdif[1]> 0.0000001 )
             { // Mittelwerte der Schwerpunkte
               double    meanX=0, meanY=0;
               for       (  i=0; i<nn; i++ )
                         { meanX += cogcoor[i][0];
                           meanY += cogcoor[i][1];
                         }

                         // Requires nn above zero. The means are plain averages of the ROI
                         // centres, with no weighting between projections.
                         meanX /= nn;
                         meanY /= nn;

               meanCog =new double[]{meanX, meanY};

               if      (  doLog.indexOf('g')>=0 )  System.out.println("mean cog: ( "+meanCog[0]+", "+meanCog[1]+" )");

               // Min/Max differences of consecutive centres of gravity
               if      (  doLog.indexOf('g')>=0 )   minMaxCogDiff(nn, cogcoor, doLog);

               // display displacements, before translation
               if      (  doDisp.indexOf('d') >= 0 )  dispDislocations1(nn, cogcoor);

               if      (  doLog.indexOf('g')>=0 )  System.out.println("translate projections such that mean centre of gravity becomes located to the centre for all projections");

               // A new fitting object per pass, built from the fit size, the polynomial degree and
               // the degree limit. It is handed to xTransformFuncF.translate for every shift in
               // this pass.
               xPolyfit2Df pf       = new xPolyfit2Df(fitAnzpnt, fitAnzkoeff, fitMaxgrad);
               double[][] cogcoor2  = new double[nn][];
               double[][] cogDiff   = new double[nn][2];

               for     (  i=0;i<nn;i++ )
                       { // x: Schwerpunkt in die Bildmitte, z: auf den mittleren Schwerpunkt
                         // mm/2 is integer division. For mm 1000 the target is 499.5, so a centre
                         // at 480.2 gives tx 19.3; an odd mm of 1001 gives 499.5 as well.
                         double    tx = (mm/2 - 0.5)                - cogcoor[i][0] ;
                         // z is aligned to the mean rather than to the image middle. A centre at
                         // 251.0 with a mean of 250.4 gives tz -0.6.
                         double    tz = meanCog[1]                  - cogcoor[i][1] ;

                         // Type 1 leaves rows where they are. Any other value shifts in z too;
                         // reko() never calls this with 0.
                         if      (  centGravTrnTyp==1 ) tz = 0.0;

                         txyNew[i]     = new double[]{ tx,tz };

                         // The logged shifts are the unrounded values handed to translate; the
                         // check below works with their rounding.
                         if      (  doLog.indexOf('t') >= 0  )   System.out.println(xFormat.sprintf("translate projection %4d by (%10.6f, %10.6f)", new xParam().put(i).put(tx).put(tz)));
                         // The shifted result is stored separately from dpro[i], so the check
                         // below can measure both images.
                         translate[i]    = xTransformFuncF.translate(mm, mz, dpro[i], tx, tz, null, pf);

                         // --> Kontrolle nach der Verschiebung: der im verschobenen ROI berechnete CoG des translatierten
                         //     Bilds sollte sich um die gerundete Translation vom CoG vor der Verschiebung unterscheiden.
                         if      (  doCheck || repeatTwice )
                                 { // ROIs anpassen, so dass beide Bilder einen Überlappungsbereich haben
                                   // For a positive shift, the original image's ROI is extended to
                                   // the left by the rounded shift and the shifted image's ROI to
                                   // the right; for a negative shift it is the reverse. Example:
                                   // ROI x 50..100 and tx 3.4 give 47..100 on the original and
                                   // 50..103 on the shifted image.
                                   int ax = cogAx, ex = cogEx;
                                   if    (  Math.round(txyNew[i][0])>0 )
                                              { ax = (int)(ax-Math.round(txyNew[i][0]));
                                              }                                    else
                                              { ex = (int)(ex-Math.round(txyNew[i][0]));
                                              }

                                   // Same widening in z. A shift that rounds to 0 leaves both
                                   // windows unchanged.
                                   int ay = cogAy, ey = cogEy;
                                   if    (  Math.round(txyNew[i][1])>0 )
                                              { ay = (int)(ay-Math.round(txyNew[i][1]));
                                              }                                    else
                                              { ey = (int)(ey-Math.round(txyNew[i][1]));
                                              }

                                   int ax2 = cogAx, ex2 = cogEx;
                                   if    (  Math.round(txyNew[i][0])>0 )
                                              { ex2 = (int)(ex2+Math.round(txyNew[i][0]));
                                              }                                    else
                                              { ax2 = (int)(ax2+Math.round(txyNew[i][0]));
                                              }

                                   int ay2 = cogAy, ey2 = cogEy;
                                   if    (  Math.round(txyNew[i][1])>0 )
                                              { ay2= (int)(ay2 + Math.round(txyNew[i][1]));
                                              }                                    else
                                              { ey2= (int)(ey2 + Math.round(txyNew[i][1]));
                                              }

                                   // Center of mass from original and translated projection image
                                   cogcoor  [i]  = centreOfGravityRoi(ax ,  ex,  ay,  ey, dpro[i]     ,  mm, optionZero);
                                   // Both centres are in whole-image pixel coordinates, because
                                   // centreOfGravityRoi adds the ROI origin back.
                                   cogcoor2 [i]  = centreOfGravityRoi(ax2, ex2, ay2, ey2,translate [i],  mm, optionZero);

                                   // Residual after removing the rounded shift from the measured
                                   // movement of the centre. With tx 3.4 and centres 480.2 and
                                   // 483.6 it is 3.4 - 3 = 0.4.
                                   cogDiff  [i][0] = (cogcoor2[i][0]-cogcoor[i][0])-Math.round(txyNew[i][0]);
                                   cogDiff  [i][1] = (cogcoor2[i][1]-cogcoor[i][1])-Math.round(txyNew[i][1]);
                                 }

                         System.gc();
                       }

               // RMS und Min/Max der Abweichungen berechnen
               if      (  doCheck || repeatTwice )
                       { double diffXxRMS=0.0, diffXzRMS=0.0,
                                diffXxMin=cogDiff[0][0], diffXzMin=cogDiff[0][1],
                                diffXxMax=cogDiff[0][0], diffXzMax=cogDiff[0][1];

                         // The statistics cover projections 0 to nn-2, leaving out the last one,
                         // and divide by nn-1 accordingly. Min and max start from projection 0.
                         for  (  i=0; i < nn-1; i++ )
                              { diffXxRMS       += Math.pow(cogDiff[i][0], 2)                ;
                                diffXzRMS       += Math.pow(cogDiff[i][1], 2)                ;
                                if (cogDiff[i][0]<diffXxMin) diffXxMin=cogDiff[i][0]        ;
                                if (cogDiff[i][0]>diffXxMax) diffXxMax=cogDiff[i][0]        ;
                                if (cogDiff[i][1]<diffXzMin) diffXzMin=cogDiff[i][1]        ;
                                if (cogDiff[i][1]>diffXzMax) diffXzMax=cogDiff[i][1]        ;
                              }

                         diffXxRMS = Math.sqrt(diffXxRMS/(double)(nn-1));
                         diffXzRMS = Math.sqrt(diffXzRMS/(double)(nn-1));

                         if      (  doLog.indexOf('g')>=0 )
                                 { System.out.println("min/max diff x: "+diffXxMin+", "+diffXxMax);
                                   System.out.println("min/max diff y: "+diffXzMin+", "+diffXzMax);
                                   System.out.println("mean^2 diff:    "+diffXxRMS+", "+diffXzRMS);
                                   System.out.println();
                                 }

                         // display errors, after translation
                         if   (  doDisp.indexOf('d') >= 0   )   dispDislocations2(nn, cogDiff);
                       }

               // Determine biggest difference in translation between two iterations.
               // Difference < threshold ends the iteration.

               if      (  repeatTwice )
                       { double[][] txyDiff = new double[nn][2];

                         // Reset here so the maxima below start from zero instead of the
                         // infinities that forced the first pass.
                         tdif=new double[]{0.0, 0.0};

                         for     (  i=0; i<nn; i++ )
                                 { txyDiff[i][0] =        txyNew[i][0]-txyPrev[i][0];
                                   txyDiff[i][1] =        txyNew[i][1]-txyPrev[i][1];
                                   // Keeps the largest absolute change per axis. On the first pass
                                   // this is simply the largest shift, since txyPrev is all zero.
                                   tdif[0]=(Math.abs(txyDiff[i][0])>tdif[0])?Math.abs(txyDiff[i][0]):tdif[0];
                                   tdif[1]=(Math.abs(txyDiff[i][1])>tdif[1])?Math.abs(txyDiff[i][1]):tdif[1];
                                 }

                         // ii counts passes for the log only.
                         ii++;

                         if   (  doLog.indexOf('g')>=0  )  System.out.println("iteration "+ii+", maxdiff (x, y): ("+tdif[0]+", "+tdif[1]+")");
                       }
               else
                       { tdif    =new double[]{0.0, 0.0};
                       }

             // After this, txyPrev and txyNew are the same outer array. The next pass replaces its
             // rows before comparing, so every difference is zero then and the loop ends after
             // that second pass.
             txyPrev=txyNew;
           }

         if    (  doDisp.indexOf('t') >= 0  )  { xDisplay.DispIma (mm, mz, translate[0],    "1st projection corrected, centered", false, 2);
                                                 xDisplay.DispIma (mm, mz, translate[nn-1], "last projection corrected, centered", false, 2);
                                               }

         // ********************************* /Verschieben auf Centre of gravity ********************************************************
         if      (   inPlace  )
                 { for     (  i=0;  i<nn; i++ )
                         {  dpro[i] = translate[i];
                         }
                 }
         // translate is returned even with inPlace off, so the caller always receives the shifted
         // images. With inPlace on, dpro's rows reference the same arrays.
         return new Object[]{txyNew, translate};
       }

  /**
   * Lists the file names without directories for each id array, perLine names per line. Every id
   * is an index into filnams, so ids must be below its length.
   */
  public static void printImageNames( String[] filnams, int perLine, int[] ipro, int[] iflt, int[] idrk)
              { int i;

                if      (  ipro != null )
                        { System.out.print("Projection images: ");

                          // A newline precedes every group of perLine names, including the first,
                          // so the names start on the line after the label.
                          for  (i=0; i<ipro.length; i++ )
                               { if      (  i%perLine == 0 )
                                                   System.out.println();

                                 String tmp = filnams[ipro[i]].replace('\\','/');
                                 tmp        = tmp.substring(tmp.lastIndexOf('/')+1);

                                 if      (  i == ipro.length-1 )  System.out.print(tmp);
                                 else                             System.out.print(tmp+", ");
                               }
                          System.out.println();
                        }  else
                        { System.out.println("No projections preselected");
                        }

                if      (  iflt != null )
                        { System.out.print("Flat image: ");

                          for  (i=0; i<iflt.length; i++ )
                               { if      (  i%perLine == 0 )  System.out.println();

                                 String tmp = filnams[iflt[i]].replace('\\','/');
                                 tmp        = tmp.substring(tmp.lastIndexOf('/')+1);

                                 if      (  i == iflt.length-1 )  System.out.print(tmp);
                                 else                             System.out.print(tmp+", ");
                               }
                          System.out.println();
                        }  else
                        { System.out.println("No flat images preselected");
                        }

                if      (  idrk != null )
                        { System.out.print("Dark images: ");
                          for  (i=0; i<idrk.length; i++ )
                               { if      (  i%perLine == 0 )  System.out.println();

                                 String tmp = filnams[idrk[i]].replace('\\','/');
                                 tmp        = tmp.substring(tmp.lastIndexOf('/')+1);

                                 if      (  i == idrk.length-1 )
                                                                System.out.print(tmp);
                                 else                           System.out.print(tmp+", ");
                               }
                          System.out.println();
                        }  else
                        { System.out.println("No dark images preselected");
                        }
              }

  /**
   * Shows img as an 8-bit grey picture with the centre-of-gravity ROI outlined in red and both
   * flat-matching ROIs in blue. Flat ROI 2's columns count from the right edge and flatEy counts
   * rows from the bottom.
   */
  public static void dispROI( String title, float[] img, int w, int h, int cogAx, int cogEx, int cogAy, int cogEy,
                              int flat1Ax, int flat1Ex, int flat2Ax, int flat2Ex, int flatAy, int flatEy
                            )
              { int      i;
                int    [] rgb = new int[w*h];
                double grey,
                       min   = img[0],
                       max   = img[0];

                // Min and max over the whole image stretch its grey range to 0..255. For values
                // spanning -0.2..1.8, the value 0.8 maps to round(127.5) = 128.
                for   (i=0;i<img.length;i++)
                      { min = (img[i]<min)?img[i]:min;
                        max = (img[i]>max)?img[i]:max;
                      }

                // Grauwerte auf 8 bit skalieren
                for   (i=0;i<img.length;i++)
                      { grey = Math.round(255.0*(img[i]-min)/(max-min));
                        rgb[i] = new Color((int)grey, (int)grey, (int)grey).getRGB();
                      }

                // draw ROI lines
                for (i=cogAx; i<cogEx; i++)      rgb[i+cogAy*w] = (new Color(255, 0, 0)).getRGB();
                // Each edge loop stops before its end bound, so the corner pixel at (cogEx, cogEy)
                // is not coloured.
                for (i=cogAx; i<cogEx; i++)      rgb[i+cogEy*w] = (new Color(255, 0, 0)).getRGB();
                for (i=cogAy; i<cogEy; i++)      rgb[cogAx+i*w] = (new Color(255, 0, 0)).getRGB();
                for (i=cogAy; i<cogEy; i++)      rgb[cogEx+i*w] = (new Color(255, 0, 0)).getRGB();

                for (i=flat1Ax; i<flat1Ex; i++) rgb[i+flatAy*w]   = (new Color(0, 0, 255)).getRGB();
                // flatEy counts rows from the bottom, so with h 512 and flatEy 10 the lower edge
                // is row 502.
                for (i=flat1Ax; i<flat1Ex; i++) rgb[i+(h-flatEy)*w] = (new Color(0, 0, 255)).getRGB();
                for (i=flatAy; i<h-flatEy; i++) rgb[flat1Ax+i*w]  = (new Color(0, 0, 255)).getRGB();
                for (i=flatAy; i<h-flatEy; i++) rgb[flat1Ex+i*w]  = (new Color(0, 0, 255)).getRGB();

                // Flat ROI 2 runs from column w-flat2Ax to w-flat2Ex. With w 1024 and the defaults
                // 40 and 0 that is columns 984 to 1023.
                for (i=w-flat2Ax; i<w-flat2Ex; i++) rgb[i+flatAy*w]   = (new Color(0, 0, 255)).getRGB();
                for (i=w-flat2Ax; i<w-flat2Ex; i++) rgb[i+(h-flatEy)*w] = (new Color(0, 0, 255)).getRGB();
                for (i=flatAy; i<h-flatEy; i++) rgb[w-flat2Ax+i*w] = (new Color(0, 0, 255)).getRGB();
                for (i=flatAy; i<h-flatEy; i++) rgb[w-flat2Ex+i*w] = (new Color(0, 0, 255)).getRGB();

                xDisplay.DispRgbIma (w, h, rgb, title, false);
              }

  /**
   * Writes each projection as a 16-bit TIFF named <outPref>cpr<index>.tif with a four-digit index
   * inside outPaath, for example sik2a_cpr0007.tif. Values are mapped to int by value * 2^14 +
   * upscale, and anything below zero is clamped to 0; reko() undoes this mapping for 'p' and 's'
   * input.
   */
  public static void writeProjs(float[][] dpro, int mm, int nn, int mz, String outPref, String outPaath, int upscale)
         { int      i,      j;

           // Create output directories
           xFile.mkdir(outPaath);

           // Projektionen wieder in 16-bit Werte umwandeln
           double       factor  = Math.pow(2.0, 14.0);
           // Reused for every projection; each pass overwrites all mm*mz entries before the write.
           int      [] SampleI  = new int[mm*mz];
           double       sample  = 0;

           for            (  i=0; i<nn; i++ )
                   { for (j=0; j<mm*mz; j++ )
                             { // Wert mit 2^14 skalieren, Offset addieren
                               sample     =  dpro[i][j] * factor;
                               // A corrected value of 0.5 is stored as 8192 + 1500 = 9692.
                               // Anything at or below about -0.092, that is -1501/16384, ends up
                               // as 0.
                               SampleI[j] = (int)sample + upscale;

                               if   (  SampleI[j]<0       ) SampleI[j] = 0;
                             }

                         xImageVolIO.writeIma16(xFormat.sprintf("%s/%scpr%04d.tif", new xParam().put(outPaath).put(outPref).put(i)), SampleI, mm, mz);
                   }
         }

  /**
   * Regroups the stack. Projection j holds slice i as row i, the mm samples starting at i*mm, and
   * sinogram i gets that row as its row j, so every sinogram is mm wide and nn high.
   */
  public static float[][] projs2sinograms(float[][] projections , int mm, int nn, int mz)
         { float[][] sinos = new float[mz][mm*nn];
           int i, j, k;

           for   (i=0;i<mz;i++)
                 { for (j=0;j<nn;j++)
                       { for (k=0;k<mm;k++)
                             sinos[i][k + j*mm ] = projections[j][ k + i*mm ];
                       }
                 }

           return sinos;
         }

  /**
   * Same regrouping into arrays the caller supplies. sino needs mz rows of at least mm*nn values
   * each.
   */
  public static void projs2sinograms(float[][] proj, float[][] sino, int mm, int nn, int mz)
         { int i, j, k;

           for   (i=0;i<mz;i++)
                 { for (j=0;j<nn;j++)
                       { for (k=0;k<mm;k++)
                             sino[i][k + j*mm ] = proj[j][ k + i*mm ];
                       }
                 }
         }

  /**
   * Exact inverse of projs2sinograms, allocating nn projections of mm*mz values.
   */
  public static float[][] sinograms2projs(float[][] sino, int mm, int nn, int mz)
         { float[][] proj = new float[nn][mm*mz];
           int i, j, k;

           for   (i=0;i<mz;i++)
                 { for (j=0;j<nn;j++)
                       { for (k=0;k<mm;k++)
                             proj[j][ k + i*mm ] = sino[i][k + j*mm ];
                       }
                 }

           return proj;
         }

  /**
   * Inverse regrouping written into existing projection arrays. removeStripes uses it to put the
   * filtered sinograms back into dpro.
   */
  public static void sinograms2projs(float[][] proj, float[][] sino, int mm, int nn, int mz)
         { int i, j, k;

           for   (i=0;i<mz;i++)
                 { for (j=0;j<nn;j++)
                       { for (k=0;k<mm;k++)
                             proj[j][ k + i*mm ] = sino[i][k + j*mm ];
                       }
                 }
         }


  /**
   * Writes one 16-bit TIFF per slice, mm wide and nn high, named <outPref>sin<index>.tif. It uses
   * the same 2^14 scale, upscale offset and clamp at zero as writeProjs.
   */
  public static void writeSinograms(float[][] sinos, int mm, int nn, int mz, String outPref, String outPaath, int upscale)
         { int      i,  j;

           xFile.mkdir(outPaath);

           double       factor  = Math.pow(2.0, 14.0);
           int      [] SampleI  = new int[mm*nn];
           double       sample  = 0;

           for (i=0;i<mz; i++      )
               { for (j=0;j<mm*nn; j++      )
                     { // Wert mit 2^14 skalieren, Offset addieren
                       sample     =  sinos[i][j] * factor;
                       // Unlike writeProjs, the offset is added before truncation. The two differ
                       // only for negative fractional scaled samples: -0.3 gives 1499 here and
                       // 1500 there.
                       SampleI[j] = (int)(sample + upscale);

                       if   (  SampleI[j]<0       ) {SampleI[j] = 0;}
                     }

                 xImageVolIO.writeIma16(xFormat.sprintf("%s/%ssin%04d.tif", new xParam().put(outPaath).put(outPref).put(i)), SampleI, mm, nn);
               }
         }

  /**
   * Reconstructs slices with xReko, which is given nn as the projection count and mm as the sample
   * count. With an output path, every slice is reconstructed, mirrored top to bottom, cut at zero,
   * scaled by 2^14 and written as <outPref>rec<index>.tif. Without one, a few slices are
   * reconstructed, and only if doDisp contains 'i'.
   */
  public static void rekoSinograms(float[][] sinos, int mm, int nn, int mz, char filterType, double cutOff, String outPref, String outPaath, String doLog, String doDisp)
         {  int      iz   ;

           // Write output files
           if      (  outPaath !=null )
                   { xFile.mkdir(outPaath);

                     for (iz=0; iz<mz; iz++)
                         { if      (  doLog.indexOf('g')>=0 )
                                      System.out.println("reconstruct / write image " +iz +" to " +outPaath);

                           xReko reko=new xReko(nn, mm, sinos[iz], filterType, cutOff);

                           reko.reko();

                           // Display picks slices 0, mz/2 and mz-1. For mz 1 all three tests hit
                           // slice 0, so it is shown three times.
                           if      (  doDisp.indexOf('i') >= 0 )
                                   { if    (  iz==0     )
                                           { xReko.disp("1st image"   ,false, reko.bild);
                                           }
                                     if    (  iz==mz/2  )
                                           { xReko.disp("Center image",false, reko.bild);
                                           }
                                     if    (  iz==mz-1  )
                                           { xReko.disp("Last image",false, reko.bild);
                                           }
                                   }

                           // Zeilen umkehren, negative Werte auf Null, mit 2^14 skalieren
                           double[][] reversed = new double[reko.bild.length][reko.bild.length];
                           // reversed is sized rows by rows, so each row of reko.bild may be no
                           // longer than its row count. The flip moves source row 0 to the bottom;
                           // with 512 rows it lands in row 511.
                           double factor=Math.pow(2.0, 14.0);
                           for   (int i=0; i<reko.bild.length; i++)
                                 { for (int j=0; j<reko.bild[i].length; j++)
                                        { if   (reko.bild[i][j] > 0.0)  reversed[reko.bild.length-1-i][j] = reko.bild[i][j] *factor;
                                          else                          reversed[reko.bild.length-1-i][j] = 0.0;
                                        }
                                 }

                           reko.bild = reversed;
                           xReko.writeTiff(xFormat.sprintf("%s/%srec%04d.tif" , new xParam().put(outPaath).put(outPref).put(iz)), reko.bild);
                           System.gc();
                         }
                   }
                      // if not, only display images
          else
                   {   if      (  doDisp.indexOf('i') >= 0 )
                               { for      (  iz=0; iz<mz; iz=iz+Math.max(1, mz/2-1) )
                                          { if      (  doLog.indexOf('g')>=0 )
                                                    System.out.println("reconstruct image "+ iz);
                                            // The loop before this steps by max(1, mz/2-1). So mz
                                            // 100 shows slices 0, 49 and 98, mz 10 shows 0, 4 and
                                            // 8, and mz up to 5 shows every slice.
                                            xReko reko=new xReko(nn, mm, sinos[iz], filterType, cutOff);

                                            reko.reko();

                                            xReko.disp("image "+iz, false, reko.bild);
                                            System.gc();
                                          }
                               }
                   }
  }

     // min and max differences of consecutive centres of gravity
  public static void minMaxCogDiff(int nProj, double[][] cogcoor, String doLog)
  {  double minXxDiff, maxXxDiff, minzXDiff, maxzXDiff;

         // Seeded from the first pair, so nProj must be at least 2. The loop then checks each
         // consecutive pair, and the guard i < nProj-1 keeps it from reading past the last one.
         minXxDiff      = cogcoor[1][0] - cogcoor[0][0];
         maxXxDiff      = cogcoor[1][0] - cogcoor[0][0];
         minzXDiff      = cogcoor[1][1] - cogcoor[0][1];
         maxzXDiff      = cogcoor[1][1] - cogcoor[0][1];

         for (int  i = 0; i < nProj           ; i++)
         {       if   (  i < nProj-1 && cogcoor[i+1][0] - cogcoor[i][0]  < minXxDiff ) minXxDiff = cogcoor[i+1][0] - cogcoor[i][0];
                 if   (  i < nProj-1 && cogcoor[i+1][0] - cogcoor[i][0]  > maxXxDiff ) maxXxDiff = cogcoor[i+1][0] - cogcoor[i][0];
                 if   (  i < nProj-1 && cogcoor[i+1][1] - cogcoor[i][1]  < minzXDiff ) minzXDiff = cogcoor[i+1][1] - cogcoor[i][1];
                 if   (  i < nProj-1 && cogcoor[i+1][1] - cogcoor[i][1]  > maxzXDiff ) maxzXDiff = cogcoor[i+1][1] - cogcoor[i][1];
         }

         if      (  doLog.indexOf('g')>=0 )
                 { System.out.println("min cog:  ( "+minXxDiff+", "+minzXDiff+" )");
                   System.out.println("max cog:  ( "+maxXxDiff+", "+maxzXDiff+" )");
                 }
  }

  // dispSinogram
  public static void dispSinogram(int mm, int nn, float[][] dpro, int iz, int sz, String title)
         { int i, j, k;
           // Builds a view of slice iz straight from the projections: each projection's row iz is
           // copied into sz adjacent rows. With sz 2 and nn 300 the image is 600 rows high and mm
           // wide.
           float[][] sino=new float[sz*nn][mm];

           for   (i=0; i<nn; i++)
                 { for (j=0; j<mm; j++)
                       for (k=0; k<sz; k++)
                           { sino[k+sz*i][j]=dpro[i][j+iz*mm];
                           }
                 }

           xReko.disp(title, false, sino);
         }

  /**
   * Draws the path of the ROI centres from projection to projection as one connected line in the
   * (x, z) plane. nProj must not exceed cogcoor's length.
   */
  public static void dispDislocations1(int nProj, double[][] cogcoor)
         { int i;
           xGeomView gv=new xGeomView("centres of gravity dislocations");
           gv.setColor(Color.orange);
           gv.setThick(2);

           for   (i=0; i<nProj-1; i++)
                 { gv.addLine(cogcoor[i], cogcoor[i+1]);
                 }
         }

  /**
   * Same kind of polyline through the per-projection residuals left after shifting, so residuals
   * near zero collapse near the origin.
   */
  public static void dispDislocations2(int nProj, double[][] cogDiff)
         { int i;
           xGeomView gv=new xGeomView("centres of gravity errors after translation");
           gv.setColor(Color.orange);
           gv.setThick(2);

           for   (i=0; i<nProj-1; i++)
                 { gv.addLine(new xVector[]{new xVector(cogDiff[i]), new xVector(cogDiff[i+1])});
                 }
         }

  // static functions
  public static Object[] getProFlatDark (     String   inPath
                                        , String doLog
                                        , boolean dispFirst
                                        , int[] ipro
                                        , int[] iflt
                                        , int[] idrk
                                        )
         {
           // Reads every image of the folder into one int array and copies the selected images out
           // as float arrays. Dark and flat ids are used as given. Projections are either the
           // given ids or, when ipro is null or starts with a negative value, all remaining
           // indices. Returns {projections, flats or null, darks or null, {w, h, projection
           // count}, file names}.
           int i, j, x;
           // Read an image stack
           if      (  doLog.indexOf('g')>=0 )  System.out.println("read volume");

           // The volume holds d images of w*h values back to back, so image n starts at n*w*h and
           // every id must lie in 0..d-1.
           Object[]           vol      = xImageVolIO.readVol(inPath);
           int                w        = (Integer)vol[0];
           int                h        = (Integer)vol[1];
           int                d        = (Integer)vol[2];
           int[]              data     = (int[])vol[3];
           String  []         filNams;

           // File names of the slices, listed from the folder in the reader's sorted order.
           filNams=xList.listFiles(inPath, new xRekoFileFilter(), false);

           // D a r k s
           float[][] darks = null;

           if      (  idrk!=null   )
                   { if      (  doLog.indexOf('g')>=0 )
                                    System.out.println("get "+idrk.length+" dark images");

                     darks          = new float[idrk.length][w*h];

                     // The += on a freshly allocated, zero-filled array amounts to a copy.
                     for     (  i=0; i<idrk.length; i++ )
                             for     (  j=0; j<w*h; j++ )   darks[i][j]+= (float)data[j+idrk[i]*w*h];

                     // Only the first dark is shown; the length is tested because idrk may be
                     // empty.
                     if      (  dispFirst && darks.length>0)
                             { xDisplay.DispIma (w, h, darks[0], "1st dark image", false, 2);
                             }
                   }

           // F l a t s
           float[][] flats = null;

           if      (  iflt!=null    )
                   { if      (  doLog.indexOf('g')>=0 )
                                    System.out.println("get "+iflt.length+" flat images");

                     flats =new float[iflt.length][w*h];

                     for  (i=0; i<iflt.length; i++)
                          { for  (  j=0; j<w*h; j++ )  flats[i][j]     =  (float)data[j+iflt[i]*w*h];
                          }

                     if   (  dispFirst && flats.length>0)
                          { xDisplay.DispIma (w, h, flats[0], "1st flat image", false, 2);
                          }
                   }

           // P r o j e c t i o n s
           // Wenn 'ipro' == null, alle Bilder ausser Flats und Darks als Projektionen verwenden
           if      (  ipro==null || (ipro.length>0&&ipro[0]<0) )
                   { int ndrks=0, nflts=0;

                     if      (  idrk!=null ) ndrks=idrk.length;
                     if      (  iflt!=null ) nflts=iflt.length;

                     // For example, with 12 images, darks {0, 1} and flats {10, 11}, ipro becomes
                     // {2, ..., 9}. Dark and flat ids must be distinct, otherwise more free slots
                     // remain than ipro can hold.
                     if      (  ipro==null ) ipro=new int[d-ndrks-nflts];
                     else                    d   =ipro.length+ndrks+nflts;

                     // When ipro arrived with a negative first entry, d was reset to the total
                     // length of the three lists, so only the first d images count and ipro is
                     // refilled in place at its own length. For example, ipro {-1, -1, -1} with
                     // darks {0, 1} and flats {5, 6} gives projections 2, 3 and 4. Dark and flat
                     // ids must then stay below that total.
                     boolean[] occupied=new boolean[d];

                     for (i=0; i<ndrks; i++) occupied[idrk[i]]=true;
                     for (i=0; i<nflts; i++) occupied[iflt[i]]=true;

                     // Free indices are collected in ascending order, so projections keep the
                     // order of the stack.
                     for (i=0, x=0; i<d; i++)
                         { if   (  !occupied[i]  )
                                   { ipro[x++]=i;
                                   }
                         }

                   }

           if      (  doLog.indexOf('g')>=0 )
                           System.out.println("get "+ipro.length+" projection images");

           // At least one projection is needed when dispFirst is set, since the first and the last
           // are displayed.
           float[][] doProj = new float[ipro.length][w*h];

           for  (i=0;i<ipro.length;i++)
                { for  (  j=0; j<w*h; j++ )  doProj[i][j]=(float)data[j+ipro[i]*w*h];
                }

           if   (  dispFirst )
                { xDisplay.DispIma (w, h, doProj[0], "1st projection", false, 2);
                  xDisplay.DispIma (w, h, doProj[doProj.length-1], "last projection", false, 2);
                }

           // The size triple is {width, height, projection count}. reko() reads it as mm, mz, nn
           // for projections and as mm, nn, mz for sinograms.
           return new Object[]{doProj, flats, darks, new int[]{w, h, doProj.length}, filNams};
         }

  /**
   * Filters every sinogram of the stack with xFilter.fftFilt and writes the result back into dpro
   * in place, so the caller's projections change. filtDim and filterSmallDia are passed as the two
   * diameters and toleranceDia as the tolerance. A full extra copy of the stack as sinograms
   * exists while it runs.
   */
  public static void removeStripes(int mm, int nn, int mz, float[][] dpro, double filtDim, double filterSmallDia, double toleranceDia, String doLog, boolean doDisp  )
         { if      (  doLog.indexOf('g')>=0 )  System.out.println("stripes removal");

           // remove stripes ------------------------------------------------------------------------
           if      (  doDisp   )  xDisplay.DispIma (mm, mz, dpro[0],    "1st projection, stripes", false, 2);

           // bearbeite Sinogramm
           if      (  doLog.indexOf('g')>=0 )  System.out.println("convert projections to sinograms");

           float[][] sinos = projs2sinograms(dpro, mm, nn, mz);

           if      (  doDisp   )   xDisplay.DispIma (mm, nn, sinos[0], "1st sinogram, stripes", false, 2);

           if      (  doLog.indexOf('g')>=0 )  System.out.println("fht stripes filtering");

           for (int k=0; k<sinos.length; k++)
               { if   (  doLog.indexOf('g')>=0 )  System.out.println("z position "+k);
                 sinos[k]=xFilter.fftFilt(mm, nn, sinos[k], filtDim, filterSmallDia, 2, toleranceDia);
                 if (k==0 && doDisp)      xDisplay.DispIma (mm, nn, sinos[0], "1st sinogram, no stripes", false, 2);
               }

           if      (  doLog.indexOf('g')>=0 )  System.out.println("convert sinograms to projections");

           sinograms2projs(dpro,sinos, mm, nn, mz);

           if      (  doDisp   )  xDisplay.DispIma (mm, mz, dpro[0],    "1st projection, stripes removed", false, 2);
         }

  /**
   * Dispatches to one of three flat-field corrections. Each turns every projection pixel into
   * -ln((projection - dark) / flat) in place, and dflt must already have the mean dark subtracted.
   * Type 0 uses one mean flat, 1 blends two mean flats over the projection sequence, and any other
   * value picks the best matching flats per projection. That last case is the only one that
   * returns the chosen flat indices rather than null.
   */
  public static int[][] darkFlatCorrInv(   int       mm
                                         , int       mz
                                         , float[][]  dpro
                                         , float[][]  dflt
                                         , float[]  mdrk //avg dark
                                         , int       flat1Ax, int flat1Ex
                                         , int       flat2Ax, int flat2Ex, int flatAy, int flatEy
                                         , int flatCorrTyp
                                         , int       numBestFlats
                                         , String doLog
                                         , boolean do_disp
                                         )
       { int[][] ibest=null;

         if      (  doLog.indexOf('g')>=0 )  System.out.println("flat field correction: "+flatCorrTyp);

         // If flatCorrTyp is 0, average all flat images, calculate 'npro = -ln((pro - dark) / flat)'
         // for each image
         if      (  flatCorrTyp == 0	)
                 { if      (  doLog.indexOf('g')>=0 )  System.out.println("average flat images, correct projections with 'npro = -ln((pro - dark) / flat)'");

                   darkFlatCorrInv0( mm,  mz, dpro, dflt, mdrk);
                 }

         else if (  flatCorrTyp == 1   )
                 { if      (  doLog.indexOf('g')>=0 )  System.out.println("average first and last bunch of flat images");

                   darkFlatCorrInv1( mm, mz, dpro, dflt, mdrk);
                 }

                                                   // bestes Flat-Matching
         else
                 { if      (  doLog.indexOf('g')>=0 )  System.out.println("look for best flat fields for all projections");

                   // reko() stores the returned per-projection flat ids in its ibest field.
                   ibest =darkFlatCorrInv2( mm,  mz,  dpro,  dflt,  mdrk
                                          , flat1Ax, flat1Ex, flat2Ax, flat2Ex, flatAy, flatEy, numBestFlats);
                 }

               if      (  do_disp  )  { xDisplay.DispIma (mm, mz, dpro[0],    "1st projection corrected", false, 2);
                                      }

         return ibest;
       }

  /**
   * A pixel equal to the dark value gives -ln(0), that is +Infinity, and one below it gives NaN.
   * For example, projection 1100, dark 100 and a dark-subtracted flat of 2000 give -ln(0.5) =
   * 0.693.
   */
  public static float[] darkFlatCorrInv0( int mm, int mz, float[][] dpro, float[][] dflt, float[] mdrk)
                 {  int    i, j;
                    float[] avgFlat = averageImages( mm, mz, 0, dflt.length, dflt);

                    for      ( i=0; i< dpro.length; i++ )
                             for      ( j=0; j< mm*mz; j++ )
                                      dpro[i][j] = (float)-Math.log((dpro[i][j] - mdrk[j]) / avgFlat[j]);

                    // The mean flat is returned to the caller, but darkFlatCorrInv does not pass
                    // it on.
                    return avgFlat;
                 }

                                                   // lineare Interpolation zwischen erstem und zweitem Flat-Mittel
  public static void darkFlatCorrInv1( int mm, int mz, float[][] dpro, float[][] dflt, float[] mdrk)
                 { int       i, j;
                   // The flats are split into halves by their position in dflt. With 5 flats the
                   // first mean uses flats 0 and 1, the second uses flats 2 and 3, and flat 4 is
                   // left out. Fewer than two flats leaves a half empty, and averageImages then
                   // divides by zero.
                   float[] avgFlat1 = averageImages( mm, mz, 0,             dflt.length/2, dflt),
                           avgFlat2 = averageImages( mm, mz, dflt.length/2, dflt.length/2, dflt);

                    int     nPro     = dpro.length;

                    // The flat for projection i slides linearly from the first mean towards the
                    // second. With 4 projections, projection 2 uses (2*f1 + 2*f2)/4, and even the
                    // last keeps a quarter of f1, because f2's weight reaches only (nPro-1)/nPro.
                    for      ( i=0; i<nPro; i++ )
                             for      ( j=0; j< mm*mz; j++ )
                                      { double flatSamp = ((nPro-i)*avgFlat1[j]+i*avgFlat2[j])/nPro ;
                                        dpro[i][j] =(float) -Math.log((dpro[i][j] - mdrk[j]) / flatSamp);
                                      }
                  }

                                                   // bestes Flat-Matching
  public static int[][] darkFlatCorrInv2( int mm, int mz, float[][] dpro, float[][] dflt, float[] mdrk
                                        , int flat1Ax, int flat1Ex, int flat2Ax, int flat2Ex, int flatAy, int flatEy, int numBestFlats
                                        )
                 {  int       i, j, k, x, y;
                    int[][]   ibest=null;

                    // first subtract dark images
                    for      ( i=0; i<dpro.length; i++ )
                             for      ( j=0; j<mm*mz; j++ ) dpro[i][j] = dpro[i][j] - mdrk[j];

                    // numBestFlats must not exceed the number of flats, because the sorted list is
                    // read that far.
                    ibest = new int[dpro.length][numBestFlats];

                    for    (i=0; i<dpro.length; i++ )
                           { // Streuung der Log-Verhältnisse in den Flat-ROIs für jedes Flat
                             double[] flatDiff = new double[dflt.length];

                             // A flat whose structure matches this projection's background gives a
                             // nearly constant log ratio in the ROIs, so the spread computed below
                             // is small. The flats are ranked by that spread.
                             for (j=0; j<dflt.length; j++)
                                 { double[] flatTmp = new double[(mz-1-flatEy-flatAy)*(flat1Ex-flat1Ax + flat2Ax-flat2Ex)];
                                   int      ite     = 0;

                                   // Rows run from flatAy up to mz-2-flatEy, and the second window
                                   // from column mm-1-flat2Ax to mm-2-flat2Ex, one pixel left of
                                   // what dispROI draws. With mm 1024 and the defaults 40 and 0,
                                   // that is columns 983 to 1022.
                                   for   (y=flatAy; y<mz-1-flatEy; y++ )
                                         { for  (  x=flat1Ax; x<flat1Ex; x++ )  flatTmp[ite++]=-Math.log(dpro[i][x+y*mm]/dflt[j][x+y*mm]);
                                           for  (  x=mm-1-flat2Ax; x<mm-1-flat2Ex; x++ )   flatTmp[ite++]=-Math.log(dpro[i][x+y*mm]/dflt[j][x+y*mm]);
                                         }

                                   // The second value from meanStdDev, the spread of the log
                                   // ratios, serves as the mismatch score of flat j.
                                   flatDiff[j] = xStatistics.meanStdDev(flatTmp)[1];
                                 }

                             xSort indexFlatDiffXx[] = new xSort[flatDiff.length];
                                   for   (j=0; j<flatDiff.length; j++ )          indexFlatDiffXx[j] = new xSort(flatDiff[j], j);

                             // Arrays.sort on objects is stable, so flats with equal scores keep
                             // their id order and the lower index ranks first.
                             Arrays.sort(indexFlatDiffXx);

                             for (k = 0; k<numBestFlats; k++)   ibest[i][k]=indexFlatDiffXx[k].ii;

                             // Projektion mit dem Mittel der besten Flats korrigieren
                             for     (j=0; j<mm*mz; j++ )
                                     { double flatPtVal = 0;

                                       // Averages the chosen flats pixel by pixel in double. The
                                       // projection was already dark-subtracted above, so only the
                                       // division and the logarithm remain.
                                       for   (k = 0; k<numBestFlats; k++)   flatPtVal+=(double)dflt[ibest[i][k]][j];

                                       flatPtVal /= numBestFlats;
                                       dpro[i][j] =  (float) -Math.log(dpro[i][j] / flatPtVal);
                                     }
                           }

                    return ibest;
                 }

   /**
    * Mean of imgs[i0] to imgs[i0+nImages-1], pixel by pixel, accumulated in float. nImages 0 gives
    * 0/0, so NaN in every pixel.
    */
   public static float[] averageImages( int     mm, int     mz, int i0, int nImages, float[][] imgs)
          { int    i, k;
            float[] avgImg = new float[mm*mz];

            for   (k=0; k<nImages; k++ )
                  { for (i=0; i<mm*mz; i++ ) avgImg[i] += imgs[k+i0][i];
                  }

            for   (i=0; i<mm*mz; i++ )  avgImg[i] /= nImages;

            return avgImg;
          }

   // Filters noise along the projection dimension (same pixel values); values above the threshold are left at zero
   public static float[][] specialNoiseFiltering(float[][] doProj, double filtThres, int noiseFiltering)
            { int          i,  j, k, m;
              float [][]   doProjTmp;

              // With noiseFiltering 0 or below, the input array itself is returned, so the
              // caller's reassignment changes nothing.
              if      (  noiseFiltering > 0 )
                      { doProjTmp = new float[doProj.length][];

                        for    (  i = 0; i < doProj.length; i++ )
                               { doProjTmp[i] = new float[doProj[i].length];

                                 // Each new row starts filled with 0, which is why pixels above
                                 // the threshold come out as zero rather than unchanged.
                                 for (  m = 0; m < doProj[i].length; m++ )
                                     { if    ( doProj[i][m] <=  filtThres )
                                             { float sum = 0;
                                               // Sums noiseFiltering/2 neighbours on each side
                                               // along the projection index, so an even size,
                                               // for example 4, sums 5 values and divides by 5.
                                               for  (  k = -noiseFiltering/2; k <= noiseFiltering/2; k++ )
                                                    { j  = i+k;

                                                      // an den Rändern spiegeln
                                                      if      (  j < 0                    )   j =-j;
                                                      // Mirroring reflects the index about the first and
                                                      // last projection without repeating them: with 10
                                                      // projections, j -2 becomes 2 and j 11 becomes 7. It
                                                      // reflects only once, so noiseFiltering/2 must stay
                                                      // below the number of projections.
                                                      if      (  j >= doProj.length       )   j = 2*doProj.length-2 - j;

                                                      // Neighbours are summed whatever their value; only
                                                      // the centre pixel is tested against the threshold.
                                                      sum +=  doProj[j][m];
                                                    }

                                               // Divides by the number of summed values,
                                               // 2*(noiseFiltering/2)+1. A size of 1 therefore
                                               // averages a single value and returns the pixel
                                               // unchanged.
                                               doProjTmp[i][m] = (float)((double)sum/(2*(noiseFiltering/2)+1));
                                             }
                                     }
                               }

                        return doProjTmp;
                      }

              return doProj;
            }

   /**
    * Centre of gravity of the ROI cogAx..cogEx by cogAy..cogEy, both bounds included, returned as
    * {x, z} in whole-image pixel coordinates. pic is read as rows of mm samples.
    */
   public static double[] centreOfGravityRoi(int cogAx, int cogEx, int cogAy, int cogEy, float[] pic, int mm, boolean optionZero)
            { double       cogcoor[]   ;
              int          x, y, ex, ey;

              // Inclusive bounds: 50..100 spans 51 columns.
              ex=cogEx-cogAx+1;
              ey=cogEy-cogAy+1;
              cogcoor    = new double[2];

              // optionZero: nur positive Werte berücksichtigen
              double[]  optionZeroPic = new double[ex*ey];

              for       ( y = 0; y < ey; y++ )
                        for    ( x = 0; x < ex; x++ )
                               { double sampleTmp = pic[x+cogAx+(y+cogAy)*mm];

                                 // With optionZero set, samples at or below zero stay 0 in the
                                 // copy and carry no weight, so negative values cannot pull the
                                 // centre.
                                 if    ( !optionZero || sampleTmp > 0 )
                                       { optionZeroPic [x+y*ex] = sampleTmp;
                                       }
                               }

               // If every copied sample is zero, both sums are divided by zero and both
               // coordinates are NaN.
               cogcoor = centreOfGravity(ex, ey, 1.0, 1.0, optionZeroPic);

               // The local result counts from the ROI corner, so a local 10.5 with cogAx 50
               // becomes 60.5.
               cogcoor[0] += cogAx;
               cogcoor[1] += cogAy;

               return cogcoor;
            }

  /**
   * Intensity-weighted mean of the column and row indices of a w by h row-major array, in index
   * units. Negative samples count with negative weight.
   */
  public static double[] centreOfGravity(int w, int h, double spaceX, double spaceY, double[]  data)
                { double  cogx      = 0.0  ,
                          cogz      = 0.0  ,
                          totWeight = 0.0;
                         int      x,  z;

                for   ( z=0; z<h; z++ )
                      for   ( x=0; x<w; x++ )
                            { cogx          += data[x+z*w] * (double) x;
                              cogz          += data[x+z*w] * (double) z;
                              totWeight     += data[x+z*w];
                            }

                // A total weight of zero gives NaN. A total that nearly cancels because of mixed
                // signs can put the result outside the array.
                cogx = (cogx / totWeight);
                cogz = (cogz / totWeight);

                return new double[]{cogx, cogz};
                }


  // Sortierhilfe: Wert mit Index
  static private class xSort implements Comparable   {     private double dd    ;
                                                           /**
                                                            * Pairs a mismatch score with the index of the flat
                                                            * it belongs to, so the index survives the sort.
                                                            */
                                                           private int    ii    ;

                                public xSort(double dd, int ii)
                                       { this.dd=dd;
                                         this.ii=ii;
                                       }

                                public String toString()
                                       { return ""+dd+",\t"+ii;
                                       }

                                /**
                                 * Ascending by score. Because both comparisons are false for NaN,
                                 * a NaN score compares as equal to everything.
                                 */
                                public int compareTo(Object ob)
                                       { xSort comp=(xSort)ob;

                                         if      (  this.dd>comp.dd )  return  1;
                                         if      (  this.dd<comp.dd )  return -1;

                                         return 0;
                                       }
                                                  }
}
