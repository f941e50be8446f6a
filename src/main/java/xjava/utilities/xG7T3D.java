/*
 * Reads a GPS track from a G7ToWin text file or an SMO file into the shared array gps, indexed by
 * track, segment and point. It then thins the track and writes it back as a G7T track log, a G7T
 * route or an SMO file. The instance createGPSRoute runs the static pipeline (combineTrackLogs,
 * ausmisten, verduennen, identifyTracks, geraden) on a copy of the array structure. It can bisect
 * the straight-line tolerance until the point count meets a target, and it stores the final result
 * in gps before writing. Only the arrays are copied, so the xGPS objects stay shared, and writeSMO
 * and normalize change data in gps in place.
 */
package xjava.utilities;

import java.awt.Color;
import java.util.Calendar;

import javax.vecmath.Vector3f;
import javax.vecmath.Vector4f;

import xjava.file.xFile;
import xjava.printf.xFormat;
import xjava.printf.xParam;

/**
 *
 *  This utility class reads, simplifies and writes GPS tracks
 *    in G7ToWin ASCII-file format and SMO file format.
 *  
 *  Supported format: 2:G7T-Format
 *
 */
public class xG7T3D {

/**
 * Written into track headers, route and waypoint names and the SMO note line; readSMO fills it
 * from the note line and createGPSRoute overwrites it with its argument.
 */
public String routeName;
/**
 * Stays null until a constructor reads a file; readG7T gives one entry per track log and segment,
 * readSMO a single track with a single segment, and createGPSRoute replaces it with the thinned
 * result.
 */
public xGPS[][][] gps = (xGPS[][][])null; // points per track and segment

// to run from command line
//
public static void main(String[] args) {
  // Built-in defaults for a run without arguments; each option getParameters finds replaces the
  // matching value below.
  String ifilnam = "";
  ifilnam = "C:/Data/user/xGarminDaten/Touren/G7/"
              + "20040705_Sustenhorn.g7t";
  
  String ofilnam = "";
  String routeName = ofilnam;
    
  boolean notify = true; // Mitteilungen anzeigen
  
  boolean combine = true;
  boolean ausmisten = true;
    double mistdist = 20; // Distanz in m
    int anzcheck = 8; // Anzahl Folgepunkte, die jeweils geprueft werden
  boolean verduennen0 = true;
  boolean identify = true; // new track with line
    double mindh = 3e2; // minimal delta h for identification of new track
  boolean gerad = true;
    double gdist = 2.5; // tolerance for straight line check [m]
    boolean cross = false;
    boolean regr = false;
    
  int maxpnt = 500; // maximale Anzahl Punkte in Logfile
  
  boolean makeRoute = false; // instead of log file
  
  // Indices 0 to 16 follow the order of the variables above; a null entry means the option was
  // absent and the default stays.
  Object[] param = getParameters(args);
  if (param[0] != null)  ifilnam = (String)param[0];
  if (param[1] != null)  ofilnam = (String)param[1];
  if (param[2] != null)  routeName = (String)param[2];
  if (param[3] != null)  notify = ((Boolean)param[3]).booleanValue();
  if (param[4] != null)  combine = ((Boolean)param[4]).booleanValue();
  if (param[5] != null)  ausmisten = ((Boolean)param[5]).booleanValue();
      if (param[6] != null)  mistdist = ((Double)param[6]).doubleValue();
      if (param[7] != null)  anzcheck = ((Integer)param[7]).intValue();
  if (param[8] != null)  verduennen0 = ((Boolean)param[8]).booleanValue();
  if (param[9] != null)  identify = ((Boolean)param[9]).booleanValue();
      if (param[10] != null)  mindh = ((Double)param[10]).doubleValue();
  if (param[11] != null)  gerad = ((Boolean)param[11]).booleanValue();
      if (param[12] != null)  gdist = ((Double)param[12]).doubleValue();
      if (param[13] != null)  cross = ((Boolean)param[13]).booleanValue();
      if (param[14] != null)  regr = ((Boolean)param[14]).booleanValue();
  if (param[15] != null)  maxpnt = ((Integer)param[15]).intValue();
  if (param[16] != null)  makeRoute = ((Boolean)param[16]).booleanValue();
  
  // The reader is chosen by the input file's ending, and the whole file is read here.
  xG7T3D g7t = new xG7T3D(ifilnam);
  
  // A positive maxpnt turns on the tolerance search inside, so gdist is only its first trial; the
  // returned point count is not used.
  g7t.createGPSRoute(
      maxpnt,
      notify,
      combine,
      ausmisten,
          mistdist, 
          anzcheck,
      verduennen0,
      identify,
          mindh,
      gerad,
          gdist,
          cross,
          regr,
          
      routeName,
      ofilnam,
          
          makeRoute
  );
      
}

/**
 * Names ending in "smo" in any case are read as SMO, every other name as G7T.
 */
public xG7T3D(String filnam) {

  if (filnam.toLowerCase().endsWith("smo")) {
    readSMO(filnam); // read SMO file
  } else {
    readG7T(filnam); // read G7T file
  }

} // G7T3D

/**
 * Only "G7T" and "SMO" (any case) read anything; with any other filetype gps remains null.
 */
public xG7T3D(String filnam, String filetype) {

  if (filetype.equalsIgnoreCase("G7T")) {
      readG7T(filnam); // read G7T file
  } else if (filetype.equalsIgnoreCase("SMO")) {
      readSMO(filnam); // read SMO file
  }

} // G7T3D

/**
 * Get parameters from args. Returns an array of 17 values, null where
 *  the corresponding argument is not given.
 */
public static Object[] getParameters(String[] args) {
  Object[] r = new Object[17];
  
  // -u prints the usage text and ends the program with status 0 before any other option is
  // evaluated.
  if (xInputArgs.getParam(args, "-u") != null) {
    System.out.println("Usage:");
      System.out.println("          xColorPoints args...");
      System.out.println();
    System.out.println("    -u");
    System.out.println("      Prints usage information. If specified, all other arguments ");
    System.out.println("      are ignored.");
    System.out.println("    -i <inputFile>");
    System.out.println("      Define input file name 'ifilnam'.");
      System.out.println("    -o <outputFile>");
    System.out.println("      Define output file name 'ofilnam'.");
      System.out.println("    -r <routeName>");
    System.out.println("      Define route name 'routeName'.");
      System.out.println("    -m");
    System.out.println("      Enable messages 'notify'.");
      
      System.out.println("    -c");
    System.out.println("      Combine track logs 'combine'.");
      System.out.println("    -a");
    System.out.println("      Throw out garbage points 'ausmisten'.");
      System.out.println("    -d <mistdist>");
    System.out.println("      Maximal distance between two points without checking [m] 'mistdist'.");
      System.out.println("    -n <anzcheck>");
    System.out.println("      Number of following points to be checked from each point 'anzcheck'.");
      
    System.out.println("    -v");
    System.out.println("      Skip irrelevant points (double points, very close points) 'verduennen0'.");
      
      System.out.println("    -s");
    System.out.println("      Combine track segments for mountain way up and way down 'identify'.");
      System.out.println("    -p <mindh>");
    System.out.println("      Minimal delta h [m] for identifying a new peak 'mindh'.");
      
      System.out.println("    -g");
    System.out.println("      Skip irrelevant points (points on a straight line) 'gerad'.");
      System.out.println("    -t <mindh>");
    System.out.println("      Allowed tolerance [m] 'gdist'.");
      System.out.println("    -k");
    System.out.println("      Allow only segments if first and last point cross the regression line 'cross'.");
      System.out.println("    -e");
    System.out.println("      take regression line instead of line from first to last point 'regr'.");
      
      System.out.println("    -x <maxpnt>");
    System.out.println("      Maximal number of allowed track points 'maxpnt'.");
      
      System.out.println("    -w");
    System.out.println("      Make route instead of track log file 'makeRoute'.");
    System.out.println();
    
    System.exit(0);
  }
  
  String ifilnam = null;
  if (xInputArgs.getParam(args, "-i") != null) {
      ifilnam = xInputArgs.getParam(args, "-i");
  }
  // An input name not ending in g7t or smo (any case) stops the program silently with status 0;
  // without -i, r[0] stays null and the caller's default is kept.
  if ((ifilnam != null) && !(ifilnam.toLowerCase().endsWith("g7t") ||
        ifilnam.toLowerCase().endsWith("smo"))) {
    System.exit(0);
  }
  r[0] = ifilnam;
  
  // default route name: input file name without path and extension
  String routeName = ifilnam;
  // The default route name is the part after the last forward slash up to the first dot, e.g.
  // "C:/Touren/Sustenhorn.g7t" gives "Sustenhorn", while "a.b.g7t" gives "a".
  if ((routeName != null) && routeName.indexOf("/") >= 0) {
      routeName = routeName.substring(routeName.lastIndexOf("/") + 1);
  }
  if ((routeName != null) && routeName.indexOf(".") >= 0) {
      routeName = routeName.substring(0,
              routeName.indexOf("."));
  }
    
  String ofilnam = null;
  if (xInputArgs.getParam(args, "-o") != null) {
      ofilnam = xInputArgs.getParam(args, "-o");
  } else if ((ifilnam != null) && ((ifilnam.toLowerCase().endsWith(".g7t")) ||
             (ifilnam.toLowerCase().endsWith(".smo")))) {
      // Without -o the output name is the input path minus its four-character extension with "x"
      // before the file name, e.g. "dir/tour.g7t" becomes "dir/xtour"; lacking an extension, it
      // later yields both a .g7t and a .smo file.
      String tempo = ifilnam.substring(0, ifilnam.length() - 4);
      if (tempo.indexOf("/") >= 0) {
          ofilnam = tempo.substring(0, tempo.lastIndexOf("/") + 1) + "x" +
                  tempo.substring(tempo.lastIndexOf("/") + 1);
      } else {
          ofilnam = "x" + tempo;
      }
  }
  // output directory only: file name derived from the route name
  if ((ofilnam != null) && ofilnam.endsWith("/")) {
      // E.g. "-o out/" with input "dir/tour.g7t" gives "out/xtour"; the name comes from the input
      // file because -r is read only afterwards.
      ofilnam = ofilnam + "x" + routeName;
  }
  r[1] = ofilnam;
  
  if (xInputArgs.getParam(args, "-r") != null) {
      routeName = xInputArgs.getParam(args, "-r");
  }
  r[2] = routeName;

  // if -m: Mitteilungen ausgeben, sonst nicht
  if (xInputArgs.getParam(args, "-m") != null) {
    // Switch options carry a number: 1 sets true, any other integer false, and text that is not an
    // integer makes Integer.parseInt throw NumberFormatException.
    if (Integer.parseInt(xInputArgs.getParam(args, "-m")) == 1)
        r[3] = new Boolean(true);
    else
        r[3] = new Boolean(false);
  }
  
  // if -c: Fahrten kombinieren
  if (xInputArgs.getParam(args, "-c") != null) {
    if (Integer.parseInt(xInputArgs.getParam(args, "-c")) == 1)
        r[4] = new Boolean(true);
    else
        r[4] = new Boolean(false);
  }
  
  // if -a: Mist wegraeumen
  if (xInputArgs.getParam(args, "-a") != null) {
    if (Integer.parseInt(xInputArgs.getParam(args, "-a")) == 1)
        r[5] = new Boolean(true);
    else
        r[5] = new Boolean(false);
  }
      
      if (xInputArgs.getParam(args, "-d") != null) {
          // Numeric options are parsed directly, -d, -p and -t as double and -n and -x as int,
          // each throwing NumberFormatException on malformed text.
          r[6] = new Double(Double.parseDouble(xInputArgs.getParam(args, "-d")));
      }
      if (xInputArgs.getParam(args, "-n") != null) {
          r[7] = new Integer(Integer.parseInt(xInputArgs.getParam(args, "-n")));
      }
  
  // if -v: Distanzen vereinfachen
  if (xInputArgs.getParam(args, "-v") != null) {
    if (Integer.parseInt(xInputArgs.getParam(args, "-v")) == 1)
        r[8] = new Boolean(true);
    else
        r[8] = new Boolean(false);
  }
  
  // if -s: Fahrten identifizieren
  if (xInputArgs.getParam(args, "-s") != null) {
    if (Integer.parseInt(xInputArgs.getParam(args, "-s")) == 1)
        r[9] = new Boolean(true);
    else
        r[9] = new Boolean(false);
  }
      
      if (xInputArgs.getParam(args, "-p") != null) {
          r[10] = new Double(Double.parseDouble(xInputArgs.getParam(args, "-p")));
      }
  
  // if -g: Geradenpunkte eliminieren
  if (xInputArgs.getParam(args, "-g") != null) {
    if (Integer.parseInt(xInputArgs.getParam(args, "-g")) == 1)
        r[11] = new Boolean(true);
    else
        r[11] = new Boolean(false);
  }
  if (xInputArgs.getParam(args, "-t") != null) {
      r[12] = new Double(Double.parseDouble(xInputArgs.getParam(args, "-t")));
  }
  if (xInputArgs.getParam(args, "-k") != null) {
      if (Integer.parseInt(xInputArgs.getParam(args, "-k")) == 1)
          r[13] = new Boolean(true);
      else
          r[13] = new Boolean(false);
  }
  if (xInputArgs.getParam(args, "-e") != null) {
      if (Integer.parseInt(xInputArgs.getParam(args, "-e")) == 1)
          r[14] = new Boolean(true);
      else
          r[14] = new Boolean(false);
  }
  
      if (xInputArgs.getParam(args, "-x") != null) {
          r[15] = new Integer(Integer.parseInt(xInputArgs.getParam(args, "-x")));
      }
      
  // if -w: Make route file instead of log file
  if (xInputArgs.getParam(args, "-w") != null) {
    if (Integer.parseInt(xInputArgs.getParam(args, "-w")) == 1)
        r[16] = new Boolean(true);
    else
        r[16] = new Boolean(false);
  }
    
  return r;
}

/**
 * Runs the pipeline on gps with the given switches, optionally searching gdist so the result has
 * anzMax points, stores the result in gps, writes the chosen files and returns the final point
 * count.
 */
public int createGPSRoute(int anzMax,
    boolean notify,
    boolean combine,
    boolean ausmisten,
        double mistdist,
        int anzcheck,
    boolean verduennen0,
    boolean identify,
        double mindh,
    boolean gerad,
        double gdist,
        boolean cross,
        boolean regr,
        
    String routeName,
    String ofilnam,
      
      boolean makeRoute
) {
  xGPS[][][] gdata = (xGPS[][][])null;
        
  int count = 0;
  
  // bisection on the tolerance until the number of points equals anzMax, or until the interval
  // can shrink no further
  if (anzMax > 0) {
      double min = 0;
      double max = 100000;
      boolean exact = false;
      count = 0;
      // The loop ends when the count equals anzMax exactly, or when the midpoint of the interval
      // is one of its ends. A negative gdist skips it.
      while ((gdist >= 0) && (!exact)) {
          // Each trial copies this.gps's arrays afresh, so gps keeps its points throughout the
          // search; with gerad false the count does not depend on gdist and the loop runs until
          // the interval collapses.
          gdata = createGPSRoute(this.gps,
              false, // notify
              combine,
              ausmisten,
              mistdist,
              anzcheck,
              verduennen0,
              identify,
                  mindh,
              gerad,
              gdist,
              cross,
              regr);
          count = countPoints(gdata);
          
          if (notify) System.out.println("gdist:            " + gdist);
          if (notify) System.out.println("anz:              " + count);
          
          // Example with anzMax 500 and a first trial at gdist 2.5: a count of 800 raises min to
          // 2.5 and the next trial is 2.5 + (100000 - 2.5) / 2, while a count of 300 lowers max to
          // 2.5 instead.
          if (count > anzMax) {
              min = gdist;
          } else if (count < anzMax) {
              max = gdist;
          } else {
              exact = true;
          }
      
          // The next trial is the midpoint, e.g. with min 0 and max 100000 the second trial is
          // 50000. The tolerance printed at the end is this last midpoint, or max, whose count is
          // below anzMax, once the interval can shrink no further.
          if (!exact) gdist = min + (max - min) / 2;
          if (!exact && ((gdist == min) || (gdist == max))) {
              gdist = max;
              exact = true;
          }
      
      }
  }
  
  // The final run repeats the pipeline with the settled gdist and the caller's notify; its result
  // replaces gps, so a later call starts from the thinned data, not the file's.
  gps = createGPSRoute(this.gps,
      notify,
      combine,
      ausmisten,
      mistdist,
      anzcheck,
      verduennen0,
      identify,
          mindh,
      gerad,
      gdist,
      cross,
      regr);
  count = countPoints();
  
  // Set after the search so the writers below use the caller's name.
  this.routeName = routeName;
  
  // output
  if (ofilnam != null) {
      // Only the lower-case endings ".g7t" and ".smo" select a single format; SMO output is always
      // a PolyLine of width 3, any other name gets both files with extensions appended, and a null
      // ofilnam writes nothing.
      if (ofilnam.endsWith(".g7t")) {
          if (makeRoute)  writeRouteG7T(ofilnam);
          else            writeG7T(ofilnam);
      } else if (ofilnam.endsWith(".smo")) {
          writeSMO(ofilnam, "PolyLine", 3);
      } else {
          if (makeRoute)  writeRouteG7T(ofilnam + ".g7t");
          else            writeG7T(ofilnam + ".g7t");
          writeSMO(ofilnam + ".smo", "PolyLine", 3);
      }
  }

  if (notify) System.out.println("max. delta Weg:   " + getMaxDeltaWeg());
  if (notify) System.out.println("Number of points: " + count);
  // Prints the gdist of the last run.
  if (notify) System.out.println("max. error [m]:   " + gdist);

  return count;
  
}

public static xGPS[][][] createGPSRoute(xGPS[][][] gps,
    boolean notify,
    boolean combine,
    boolean ausmisten,
        double mistdist,
        int anzcheck,
    boolean verduennen0,
    boolean identify,
        double mindh,
    boolean gerad,
        double gdist,
        boolean cross,
        boolean regr
) {
  // Copies the three array levels but not the xGPS objects, so the steps below can replace inner
  // arrays of gdata without touching the caller's gps.
  xGPS[][][] gdata = new xGPS[gps.length][][];
  
  // gps data (copy data matrix)
  for (int i = 0; i < gps.length; i++) {
    gdata[i] = new xGPS[gps[i].length][];
    for (int j = 0; j < gps[i].length; j++) {
      gdata[i][j] = new xGPS[gps[i][j].length];
      for (int k = 0; k < gps[i][j].length; k++) {
        gdata[i][j][k] = gps[i][j][k];
      }
    }
  }
  
  if (notify) System.out.println("original:         " + countPoints(gdata));
  
  // combineTrackLogs (combine files)
  if (combine) {
    // From here on there is one track with one segment holding all points.
    gdata = combineTrackLogs(gdata);
    if (notify) System.out.println("combineTrackLogs: " + countPoints(gdata));
  }
  
  // ausmisten (loeschen von unnoetigen Punkten)
  if (ausmisten) {
    // ausmisten's own messages are always off here; only the count after it is printed.
    ausmisten(gdata, mistdist, anzcheck, false);
    if (notify) System.out.println("ausmisten:        " + countPoints(gdata));
  }
  
  // verduennen (distance of points is large enough)
  if (verduennen0) {
    // The fixed threshold 1e-5, compared with xGPS.dist on CH1903 points, drops only points
    // practically on top of the kept one.
    verduennen(gdata, 1.e-5);
    if (notify) System.out.println("verduennen:       " + countPoints(gdata));
  }
  
  // identifyTracks
  if (identify) {
    // Returns one track whose segments run between detected peaks and bottoms of the data left by
    // the earlier steps.
    gdata = identifyTracks(gdata, mindh);
    if (notify) System.out.println("identifyTracks:   " + countPoints(gdata));
  }
  
  // geraden (store only end points of a straight)
  if (gerad) {
    // geraden works per segment, so after identifyTracks each climb or descent is straightened on
    // its own.
    geraden(gdata, gdist, cross, regr);
    if (notify) System.out.println("geraden:          " + countPoints(gdata));
  }
  
  return gdata;
  
}

// number of points in gps
public int countPoints() {
  // Same count as the static overloads, but on gps; with gps null this throws
  // NullPointerException.
  int anz = 0;
  for (int i0 = 0; i0 < gps.length; i0++) {
    for (int i1 = 0; i1 < gps[i0].length; i1++) {
      anz += gps[i0][i1].length;
    }
  }
  return anz;
}

/**
* retrieve number of points of gps
*/
public static int countPoints(xGPS[][] gdata) {
    int anz = 0;

    for (int i1 = 0; i1 < gdata.length; i1++) {
        anz += gdata[i1].length;
    }
    return anz;
}

/**
* retrieve number of points
*/
public static int countPoints(xGPS[][][] gdata) {
  int anz = 0;

  for (int i0 = 0; i0 < gdata.length; i0++) {
    for (int i1 = 0; i1 < gdata[i0].length; i1++) {
      anz += gdata[i0][i1].length;
    }
  }
  return anz;
}

/**
* combineTrackLogs in gps
*/
public static xGPS[][][] combineTrackLogs(xGPS[][][] gps) {
  xGPS[][] gData = new xGPS[gps.length][];
  
  // create gpsDataErg
  for (int i0 = 0; i0 < gData.length; i0++) {
    // One entry per track, sized to hold the points of all its segments.
    int anzTracks = 0;
    for (int i1 = 0; i1 < gps[i0].length; i1++) {
        anzTracks += gps[i0][i1].length;
    }
    gData[i0] = new xGPS[anzTracks];
  }
  
  //   transfer points in every Track to one array
  for (int i0 = 0; i0 < gps.length; i0++) {
    // ii runs over the whole track, so segment boundaries vanish and points keep file order.
    int ii = 0;
    for (int i1 = 0; i1 < gps[i0].length; i1++) {
      for (int i2 = 0; i2 < gps[i0][i1].length; i2++) {
        gData[i0][ii++] = gps[i0][i1][i2];
      }
    }
  }
  
  // combine 0 with 1 => store to 0 ...
  for (int i = gData.length; i > 1; i--) {
    // Each pass merges the first two entries into entry 0 and shifts the rest left, e.g. tracks A,
    // B, C become AB, C, null and then ABC, null, null; it runs once per track beyond the first.
    gData[0] = combineTrackLogs(gData[0], gData[1]);
    for (int ii = 1; ii < gData.length - 1; ii++) {
      gData[ii] = gData[ii + 1];
    }
    gData[gData.length - 1] = null;
  }
  
  // The result is always one track with one segment.
  xGPS[][][] gpsData = new xGPS[1][][];
  gpsData[0] = new xGPS[1][];
  gpsData[0][0] = gData[0];
  
  return gpsData;
}

/**
* combineTrackLogs
* 
* 2 arrays either are directed succesively or have to be reversed. This
*      casuistic is not distinguished here, the either or reading is performed
*      if the distance is shorter.
* For a case distinction at least a projection on one of the lines would be
*   necessary.
*/
public static xGPS[] combineTrackLogs(xGPS[] gDatEnt0, xGPS[] gDatEnt1) {
  
  // The merge keeps the first array's start and the second array's end, and takes the stretch
  // where they meet from whichever array holds more points there.
  double distErgAnf; // Distanz
  double distErg;
  int indAnf0 = 0; // Indices
  int indErg0 = 0;
  int indErg1 = 0;
  xGPS[] gDatErg;
  
  indAnf0 = 0;
  // indAnf0 becomes the index in the first array of the point nearest by dist3 to the second
  // array's first point; with strict < the earliest of equal distances wins.
  distErgAnf = gDatEnt0[0].dist3(gDatEnt1[0]);
  for (int i0 = 0; i0 < gDatEnt0.length; i0++) {
    distErg = gDatEnt0[i0].dist3(gDatEnt1[0]);
    if (distErg < distErgAnf) {
      distErgAnf = distErg;
      indAnf0 = i0;
    }
  }
  
  // indErg0 becomes the index in the second array nearest to the first array's last point;
  // scanning downward with strict < keeps the highest of equal indices.
  indErg0 = gDatEnt1.length - 1;
  distErgAnf = gDatEnt1[gDatEnt1.length - 1].dist3(gDatEnt0[gDatEnt0.length - 1]);
  for (int i0 = gDatEnt1.length - 1; i0 >= 0; i0--) {
    distErg = gDatEnt1[i0].dist3(gDatEnt0[gDatEnt0.length - 1]);
    if (distErg < distErgAnf) {
      distErgAnf = distErg;
      indErg0 = i0;
    }
  }
      
  gDatErg = new xGPS[gDatEnt0.length + gDatEnt1.length];
  indErg1 = 0;
  for (int i0 = 0; i0 < indAnf0; i0++) {
    gDatErg[indErg1] = gDatEnt0[i0];
    indErg1++;
  }
  // Compares the first array's tail from indAnf0 (length - indAnf0 points) with the second's head
  // before indErg0 (indErg0 points). Example: lengths 10 and 8, indAnf0 7, indErg0 2: 3 > 2, so
  // the result is all 10 points of the first, then points 2 to 7 of the second, 16 in total.
  if (gDatEnt0.length - indAnf0 > indErg0) {
    for (int i0 = indAnf0; i0 < gDatEnt0.length; i0++) {
      gDatErg[indErg1] = gDatEnt0[i0];
      indErg1++;
    }
  } else {
    for (int i0 = 0; i0 < indErg0; i0++) {
      gDatErg[indErg1] = gDatEnt1[i0];
      indErg1++;
    }
  }
  
  for (int i0 = indErg0; i0 < gDatEnt1.length; i0++) {
    gDatErg[indErg1] = gDatEnt1[i0];
    indErg1++;
  }
      
  // gDatErg in data transferieren
  xGPS[] helpVec = new xGPS[indErg1];
  // The work array was sized for both inputs; only the indErg1 filled entries are kept.
  for (int i0 = 0; i0 < indErg1; i0++) {
      helpVec[i0] = gDatErg[i0];
  }

  return helpVec;
}

/**
* split the tracks at peaks and bottoms
*/
public static xGPS[][][] identifyTracks(xGPS[][][] gps,
        double mindh) {
  // Holds the split indices plus the final end index, at most 1024 entries.
  int[] indTrackErg = new int[1024];
  int n = 0;
      
  int index = 0;
  double maxh = gps[0][0][0].hoehe;
  int maxm = 0;
  double minh = gps[0][0][0].hoehe;
  int minm = 0;
  // index counts walked points across all tracks; maxh/minh and maxm/minm follow the extremes
  // since the last split; up is 0 before the first clear move, 1 climbing, -1 descending.
  int up = 0;
  
  for (int i0 = 0; i0 < gps.length; i0++) {
    for (int i1 = 0; i1 < gps[i0].length; i1++) {
      // Both passes stop one short of each segment's end, so the last point of every input segment
      // is not in the result and indices count only walked points.
      for (int i2 = 0; i2 < gps[i0][i1].length - 1; i2++) {
        if (gps[i0][i1][i2].hoehe > maxh) {
          maxh = gps[i0][i1][i2].hoehe;
          maxm = index;
        }
        if (gps[i0][i1][i2].hoehe < minh) {
          minh = gps[i0][i1][i2].hoehe;
          minm = index;
        }
        
        // A rise of more than mindh above the lowest point, after a descent, records that lowest
        // point as a bottom and restarts the extremes at the current height; e.g. with mindh 300,
        // falling to 900 and then passing 1200 records the 900 point.
        if (gps[i0][i1][i2].hoehe > minh + mindh) {
          if (up == -1) {
            System.out.println("bottom " + minh + ", " + minm);
            indTrackErg[n++] = minm;
            maxh = minh = gps[i0][i1][i2].hoehe;
            minm = maxm = index;
          }
          up = 1;
        }
        // A fall of more than mindh below the highest point after a climb records that peak; the
        // first movement (up 0) never splits, and the peak and bottom lines print regardless of
        // any notify setting.
        if (gps[i0][i1][i2].hoehe < maxh - mindh) {
          if (up == 1) {
            System.out.println("peak   " + maxh + ", " + maxm);
            indTrackErg[n++] = maxm;
            maxh = minh = gps[i0][i1][i2].hoehe;
            minm = maxm = index;
          }
          up = -1;
        }
        
        index++;
      }
    }
  }
  
  // The end index closes the last piece, so n is at least 1.
  indTrackErg[n++] = index;
  
  xGPS[][][] gdata = new xGPS[1][n][];
  index = 0;
  int indErg = 0;
  int nn = 0;

  // Every segment but the last holds its split point at both ends, hence +1; e.g. entries 5, 12,
  // 20 give segments of 6 (points 0-5), 8 (5-12) and 8 (12-19) points.
  if (indErg >= n - 1) {
    gdata[0][indErg] = new xGPS[indTrackErg[indErg]];
  } else {
    gdata[0][indErg] = new xGPS[indTrackErg[indErg] + 1];
  }

  for (int i0 = 0; i0 < gps.length; i0++) {
    for (int i1 = 0; i1 < gps[i0].length; i1++) {
      for (int i2 = 0; i2 < gps[i0][i1].length - 1; i2++) {
        // At a split index the point closes the current segment, the next one is allocated, and
        // the line below puts the same point first in it.
        if (index == indTrackErg[indErg]) {
          gdata[0][indErg][nn++] = gps[i0][i1][i2];
          indErg++;
          if (indErg >= n - 1) {
            gdata[0][indErg] = new xGPS[indTrackErg[indErg] -
                indTrackErg[indErg - 1]];
          } else {
              gdata[0][indErg] = new xGPS[indTrackErg[indErg] -
                  indTrackErg[indErg - 1] + 1];
          }
          nn = 0;
        }
        gdata[0][indErg][nn++] = gps[i0][i1][i2];
        index++;
      }
    }
  }
  
  return gdata;
}

/**
* gps[][][] auf Geraden pro Track ueberpruefen, Punkte eliminieren
* 
* @param max Distanz [m]
*/
public static void geraden(xGPS[][][] gps, double max,
    boolean cross, boolean regr) {
  boolean mehrlinear;
      
  for (int i0 = 0; i0 < gps.length; i0++) {
    for (int i1 = 0; i1 < gps[i0].length; i1++) {
      // Segments with one or two points are left unchanged.
      if (gps[i0][i1].length > 2) {

        xGPS[] gps1 = gps[i0][i1];

        xGPS[] fz1 = new xGPS[gps1.length];
        double[] x1 = new double[gps1.length];
        double[] y1 = new double[gps1.length];
        // x is laenge and y is breite of each point's WGS84toCH1903 result, used by the line
        // tests.
        for (int i2 = 0; i2 < gps1.length; i2++) {
          x1[i2] = gps1[i2].WGS84toCH1903().laenge;
          y1[i2] = gps1[i2].WGS84toCH1903().breite;
        }
        
        int ind = 0;
        int ind1a = 0;
        // ind1a is the anchor (last kept point) and ind1b the far end of the stretch under test;
        // the first point is always kept.
        int ind1b = ind1a + 1;
        double[] cl = new double[4]; // current line

        fz1[ind++] = gps1[0];
        while (ind1b < gps1.length) {
          mehrlinear = false;

          // The stretch grows one point at a time, is first tested with three points (ind1a to
          // ind1a+2) and stops at the last index; regr picks approachableByLineReg with cross,
          // otherwise approachableByLine, both with tolerance max.
          while (!mehrlinear && ind1b < gps1.length - 1) {
            ind1b++;
            xRegression xreg = new xRegression(x1, y1, ind1a, ind1b);
            if (regr) {
              mehrlinear = !xreg.approachableByLineReg(max, cross, cl);
            } else {
              mehrlinear = !xreg.approachableByLine(max);
            }
          }// while

          // If the stretch failed, step back to the last end index that still passed; keep that
          // point, and start the next stretch from it.
          if (mehrlinear) ind1b--;
          // Example with 5 points: 0..2 passes and 0..3 fails, so point 2 is kept; from anchor 2
          // the stretch 2..4 passes and point 4 is kept, leaving 0, 2, 4. ind1a grows each pass
          // and the last point is always kept.
          fz1[ind++] = gps1[ind1b];
          ind1a = ind1b;
          ind1b = ind1a + 1;

        }// while gps

        // Trims to the kept points and replaces the segment array in gps.
        xGPS[] fz2 = new xGPS[ind];
        for (int k = 0; k < ind; k++)
          fz2[k] = fz1[k];
        gps[i0][i1] = fz2;

      }// if
    } // for
  } // for
  
}

/**
* Punkte mit geringem Abstand eliminieren
*/
public static void verduennen(xGPS[][][] gps, double distmax) {
  int indNeu;
  
  for (int i0 = 0; i0 < gps.length; i0++) {
    for (int i1 = 0; i1 < gps[i0].length; i1++) {
      xGPS[] gps1 = gps[i0][i1];
      // Sized for keeping every point; the first point is always kept.
      xGPS[] fhelp = new xGPS[gps1.length];
      fhelp[0] = gps1[0];
      int maxInd = gps1.length - 1;
      int ind1a = 0;
      int ind1b;
      indNeu = 1;
      // From each kept point, successors within distmax (CH1903 distance) are skipped and the
      // first farther one is kept; the inner loop stops at the last index whatever its distance,
      // so a segment's last point is always kept.
      while (ind1a < maxInd) {
        ind1b = ind1a + 1;
        // skip points closer than distmax to the current point
        while (gps1[ind1a].WGS84toCH1903()
          .dist(gps1[ind1b].WGS84toCH1903()) <= distmax && ind1b < maxInd) {
          ind1b++;
        }

        ind1a = ind1b;

        // Example with distmax 1 and points at 0, 0.5, 0.8 and 3 along a line: 0 and 3 are kept.
        fhelp[indNeu++] = gps1[ind1a];

      } // while
        
      // neuen gps erzeugen ohne ueberfluessige Punkte
      xGPS[] gps2 = new xGPS[indNeu];
      for (int k = 0; k < indNeu; k++)
          gps2[k] = fhelp[k];
      // Replaces the segment array inside the caller's structure.
      gps[i0][i1] = gps2;
        
    } // for segment
  } // for track
  
}

// max:     distance to the next point above which that point is checked.
//          The next point is removed if one of the following points
//          is closer than it
// anzMax:  number of following points that are checked
public static int ausmisten(
    xGPS[][][] gps,
    double max, 
    int anzMax, 
    boolean notify) {
  // Zero or less returns at once; 1 or 2 leaves the look-ahead below empty, so nothing is removed.
  if (anzMax <= 0)
    return 0;
  
  int countMist = 0;
  
  double dist1; // Distanz zum naechsten Punkt
  
  for (int i0 = 0; i0 < gps.length; i0++) {
    for (int i1 = 0; i1 < gps[i0].length; i1++) {
      for (int i2 = 0; i2 < gps[i0][i1].length - 1; i2++) {
        
        xGPS currentP = gps[i0][i1][i2].WGS84toCH1903();
        
        dist1 = currentP.dist(gps[i0][i1][i2 + 1].WGS84toCH1903());
        // Only a step longer than max is examined; the points checked are i2+2 to i2+anzMax-1,
        // e.g. i2+2..i2+7 for the default 8.
        if (dist1 > max) {
          
          boolean distGreater = false;
          for (int i = 2; !distGreater && i < anzMax; i++) {
            // If any is closer to the current point than its direct successor, that successor
            // counts as a stray. Example with max 20: a successor 50 away and a point three ahead
            // 10 away removes the successor.
            if ((i2 + i < gps[i0][i1].length) && (currentP.dist(gps[i0][i1][i2 + i].WGS84toCH1903()) < dist1))
              distGreater = true;
          }
          
          if (distGreater) { // if it is mist (a misstake)
            // A copy one shorter that omits index i2+1.
            xGPS[] helpVec = new xGPS[gps[i0][i1].length - 1];

            countMist++;
            if (notify)
                System.out.println("weg: " + i0 + " " + i1 + " " + i2
                + " dist " + dist1);
            for (int i = 0; i < i2 + 1; i++) {
              helpVec[i] = gps[i0][i1][i];
            }
            for (int i = i2 + 1; i < helpVec.length; i++) {
              helpVec[i] = gps[i0][i1][i + 1];
            }
            gps[i0][i1] = helpVec;
            // Stepping back re-tests the same point against its new successor, so several strays
            // in a row can go.
            i2--; // Tatsaechlich i2--
          }// if distGreater
        }// if dist > max
      }
    }
  }
  
  // Number of points removed over all segments.
  return countMist;
}

/**
* create gps data from SMO file
*/
public void readSMO(String filnam) {
  xFile file = new xFile();
  
  file.open("R", filnam); // Open from file filnam
  
  // Lines are stored in order in an array sized by file.length().
  String[] smoTxt = new String[file.length()];
  int ile = 0;
  String line;
      
  // read file into smoTxt
  while ((line = file.read()) != null) {
    smoTxt[ile++] = line;
  }
  file.close();
  
  // GPS1_Route
  int index = 0;
  int inde = 0;
  int routeNum = 0;
  // Finds the first line with GPS1_Route; the text after the 11 characters "GPS1_Route=" is the
  // route number used later for the note line.
  while ((smoTxt[index].indexOf("GPS1_Route") < 0) && (index < smoTxt.length))
    index++;
  if (smoTxt[index].indexOf("GPS1_Route") >= 0) {
      routeNum = Integer.parseInt(smoTxt[index].substring(11));
  }
  
  // Anzahl Punkte
  index++;
  // Point lines must directly follow the route line; this pass only finds the highest point
  // number.
  inde = index;
  int npnts = 0;
    
  while ((smoTxt[inde].indexOf("GPS1_Point") >= 0) && 
        (inde < smoTxt.length)) {
    // The number sits between "GPS1_Point" and the character before "=", e.g. "GPS1_Point12y=..."
    // yields 12.
    String nptText = smoTxt[inde].substring("GPS1_Point".length(),
      smoTxt[inde].indexOf("=") - 1);
    npnts = Integer.parseInt(nptText) > npnts ?
             Integer.parseInt(nptText) : npnts;
    inde++;
  }
      
  // create point array data
  gps = new xGPS[1][1][npnts];
  
  // while lines contain "GPS1_Point"
  int npInd = 1;
  int breite = 0;
  int laenge = 0;
  
  // Second pass over the same lines: point npInd's y line only stores laenge, and its x line sets
  // breite and creates the point, so each y line must come before its x line; any other line here
  // throws IllegalArgumentException.
  while ((smoTxt[index].indexOf("GPS1_Point") >= 0) && 
        (index < smoTxt.length)) {
    
    // Punkte
    if (smoTxt[index].indexOf(
        new String("GPS1_Point" + npInd + "y=")) >= 0) {
        laenge = Integer.parseInt(smoTxt[index].substring(
            new String("GPS1_Point" + npInd + "y=").length()));
    } else {
      if (smoTxt[index].indexOf(new String("GPS1_Point" + npInd + "x=")) < 0) {
          throw new IllegalArgumentException("corrupt SMO file");
      }
      breite = Integer.parseInt(smoTxt[index].substring(
          new String("GPS1_Point" + npInd + "x=").length()));

      // The point gets type "CH" and the two integer coordinates; its remaining values are
      // constants and the current clock, since the file has neither height nor time.
      gps[0][0][npInd - 1] = new xGPS(null, "CH", 18,
        breite, laenge, 0.0, Calendar.getInstance(),
        Calendar.getInstance().getTimeInMillis());

      npInd++;
    }
    index++;
  }
  
  // GPS1_NoteLine1 = xxx
  while ((smoTxt[index].indexOf("GPS1_NoteLine") < 0) && (index < smoTxt.length))
    index++;
  if (smoTxt[index].indexOf("GPS1_NoteLine") >= 0) {
      // The prefix length uses routeNum, so the name is cut correctly only when the first note
      // line belongs to that route.
      routeName = smoTxt[index].substring(new String(
            "GPS1_NoteLine" + routeNum + "=").length());
  }
}

/**
* write SMO file from gps data
*/
public void writeSMO(String filnam, String type) {
  // Width 3 by default.
  writeSMO(filnam, type, 3);
}

/**
* write SMO file from gps data
*/
public void writeSMO(String filnam, String type, int breit) {
  int lineStyle = 0;
  
  // 25 colours, cycled by object number.
  Color[] col = {Color.red.darker(), Color.blue.darker(),
                 Color.green.darker(), Color.cyan.darker(),
                 Color.magenta.darker(), Color.orange.darker(),
                 Color.yellow.darker(), Color.pink.darker(),
          Color.red, Color.yellow, Color.blue, Color.cyan, Color.green,
          Color.magenta, Color.orange, Color.pink,
                 Color.red.brighter(), Color.yellow.brighter(),
                 Color.blue.brighter(), Color.cyan.brighter(),
                 Color.green.brighter(),
          Color.magenta.brighter(), Color.orange.brighter(),
          Color.pink.brighter(), Color.black  };
  
  // Without data nothing is written and no file is created.
  if (gps == null) return;
  
  xFile file = new xFile();
  file.open("W", filnam);
  
    double breMittel = 0;
    double laeMittel = 0;
    int n = 0;

    for (int i0 = 0; i0 < gps.length; i0++) {
        for (int i1 = 0; i1 < gps[i0].length; i1++) {
            for (int i2 = 0; i2 < gps[i0][i1].length; i2++) {
            // Points of type "DD", as readG7T sets for DMM files, or without type are converted to
            // CH1903 and stored back into gps, changing the instance's data.
            if ((gps[i0][i1][i2].type == null) ||
                (gps[i0][i1][i2].type.equalsIgnoreCase("DD"))) {
                gps[i0][i1][i2] = gps[i0][i1][i2].WGS84toCH1903();
            }

            breMittel += gps[i0][i1][i2].breite;
            laeMittel += gps[i0][i1][i2].laenge;
            n++;
        }
      }
    }
    // The mean of all points goes into [Location]; with no points n is 0, the means are NaN and
    // the int casts write 0.
    breMittel /= n;
    laeMittel /= n;
  
    file.write("[Location]");
    file.write("y=" + ((int)laeMittel));
    file.write("x=" + ((int)breMittel));

    file.write("[Map50000]");

    // ano numbers every segment of every track from 1, each becoming one SMO object.
    int ano = 1;
  
  // Track-Polygon
    if (type.equals("PolyLine")) {
        for (int i0 = 0; i0 < gps.length; i0++) {
            for (int i1 = 0; i1 < gps[i0].length; i1++) {
                file.write("Type" + ano + "=PolyLine");
                // breite und laenge
                int an = 1;
                // Coordinates are truncated to int, y from laenge and x from breite, points
                // numbered from 1.
                for (int i2 = 0; i2 < gps[i0][i1].length; i2++) {
                    file.write("PolyLine" + ano + "_Point" + an + "y=" +
                      ((int)gps[i0][i1][i2].laenge));
                    file.write("PolyLine" + ano + "_Point" + an + "x=" +
                      ((int)gps[i0][i1][i2].breite));
                     an++;
                }
                // E.g. object 26 wraps to col[0], since (26 - 1) % 25 is 0.
                file.write("PolyLine" + ano + "_LineColorRed=" +
                        col[(ano - 1) % col.length].getRed());
                file.write("PolyLine" + ano + "_LineColorGreen=" +
                        col[(ano - 1) % col.length].getGreen());
                file.write("PolyLine" + ano + "_LineColorBlue=" +
                        col[(ano - 1) % col.length].getBlue());
                file.write("PolyLine" + ano + "_LineWidth=" + breit);
                file.write("PolyLine" + ano + "_LineStyle=" + lineStyle);
                ano++;
            }
        }

  // GPS traces
    } else if (type.equals("GPS")) {
        // Any type other than "PolyLine" or "GPS" writes only the header sections.
        for (int i0 = 0; i0 < gps.length; i0++) {
            for (int i1 = 0; i1 < gps[i0].length; i1++) {
                file.write("Type" + ano + "=GPS");
                file.write("GPS" + ano + "_Route=1");

                // breite und laenge
                int an = 1;
                for (int i2 = 0; i2 < gps[i0][i1].length; i2++) {
                    file.write("GPS" + ano + "_Point" + an + "y=" +
                      ((int)gps[i0][i1][i2].laenge));
                    file.write("GPS" + ano + "_Point" + an + "x=" +
                      ((int)gps[i0][i1][i2].breite));
                    an++;
                }
                file.write("GPS" + ano + "_TraceColorRed=" +
                        col[(ano - 1) % col.length].getRed());
                file.write("GPS" + ano + "_TraceColorGreen=" +
                        col[(ano - 1) % col.length].getGreen());
                file.write("GPS" + ano + "_TraceColorBlue=" +
                        col[(ano - 1) % col.length].getBlue());
                file.write("GPS" + ano + "_TraceWidth=" + breit);

                file.write("GPS" + ano + "_SymbolPosition=0");
                file.write("GPS" + ano + "_ColorRed=" +
                        col[(ano - 1) % col.length].getRed());
                file.write("GPS" + ano + "_ColorGreen=" +
                        col[(ano - 1) % col.length].getGreen());
                file.write("GPS" + ano + "_ColorBlue=" +
                        col[(ano - 1) % col.length].getBlue());
                // routeName becomes the note line that readSMO reads back.
                file.write("GPS" + ano + "_NoteLine1=" + routeName);
                ano++;
            }
        }
    }
  
  file.close();
      
}

/**
* read G7T file
*/
public void readG7T(String filnam) {
  xFile file = new xFile();
  
  file.open("R", filnam); // Open file filnam
  
  String[] g7tData = new String[file.length()];
  int ile = 0;
  String line;
      
  // read file into g7tData
  while ((line = file.read()) != null) {
    g7tData[ile++] = line;
  }
  file.close();
  
  // "Version 2:G7T" => line 0
    // "D WGS-84" => line 3
  if (g7tData[0].equals("Version 2:G7T") &&
        g7tData[3].equals("D WGS-84")) {
      // continue
  } else {
    // Accepted only if the first line is exactly "Version 2:G7T" and the fourth exactly "D
    // WGS-84".
    throw new IllegalArgumentException(
    "must be a G7ToWin file version 2:G7T");
  }
  
    String trackLogName = "";
  // "M DMM" => line 4
  String sType = "";
  // Only the exact text "M DMM" in the fifth line sets "DD"; otherwise every point gets the empty
  // type.
  if (g7tData[4].equals("M DMM")) {
      // data are in WGS-84::DEG Min.mmm (degree, minute, decimal minute)
      sType = "DD";
  }
  
  // "A Meters..." => line 6
  String alt = null;
  if (g7tData[6].startsWith("A Feet")) {
    // data are measured in Feet
    alt = "foot";
  } else if (g7tData[6].startsWith("A Meters")) {
    // data are measured in Meters
    alt = "meter";
  }
  
  // number of tracks (ntrip) and segments (nseg) in each track
  int ntrip = 0;
  // First pass counts track logs.
  for (int i0 = 0; i0 < g7tData.length; i0++) {
    if (g7tData[i0].startsWith("N  New Track Log Start - ")) {
      ntrip++;
    }
  }

  int[] nseg = new int[ntrip];
  int trackIndex = -1;
  // Each track starts with one segment and gains one per segment-start line after its header.
  for (int i0 = 0; i0 < ntrip; i0++) {
      nseg[i0] = 1;
  }
  for (int i0 = 0; i0 < g7tData.length; i0++) {
    if (g7tData[i0].startsWith("N  New Track Log Start - ")) {
      trackIndex++;
    }
    if (g7tData[i0].startsWith("N  New Track Segment Start")) {
      nseg[trackIndex]++;
    }
  }
  
  // create track data data structure
    gps = new xGPS[ntrip][][];
  for (int i0 = 0; i0 < ntrip; i0++) {
      gps[i0] = new xGPS[nseg[i0]][];
  }
  
  // tracks, segments and points
  trackIndex = -1;
  int segmentIndex = 0;
  int npInd = 0;
  int npnts = 0;
  // Third pass fills the arrays; a track header resets the segment index and takes the name
  // between the prefix and the first comma, which must be present.
  for (int i0 = 0; i0 < g7tData.length; i0++) {
    if (g7tData[i0].startsWith("N  New Track Log Start - ")) {
      // track name
      trackLogName = g7tData[i0].substring(
            new String("N  New Track Log Start - ").length(),
        g7tData[i0].indexOf(","));
      trackIndex++;
      segmentIndex = 0;
    }
            
    if (g7tData[i0].startsWith("N  New Track Segment Start")) {
      segmentIndex++;
    }
      
    // Both header kinds start with "N  New Track ", so each segment array is sized by the run of
    // "T " lines directly after its header; a header with none gives an empty segment.
    if (g7tData[i0].startsWith("N  New Track ")) {
      npnts = 0;
      while (((i0 + 1 + npnts) < g7tData.length) &&
             (g7tData[i0 + 1 + npnts].startsWith("T "))) {
        npnts++;
      }
      
      // set array lengths
      gps[trackIndex][segmentIndex] = new xGPS[npnts];
      npInd = 0; // index of points
    }
      
    // process points
    if (g7tData[i0].startsWith("T ")) {
      // xGPS parses each point line with the coordinate type and track name.
      gps[trackIndex][segmentIndex][npInd++] =
        new xGPS(g7tData[i0], sType, trackLogName);
    }
      
  } // for
} // readG7T

/**
* write G7T file
*/
public void writeG7T(String filnam) {
  xFile file = new xFile();
  
  file.open("W", filnam); // Open file filnam
  
  file.write("Version 2:G7T");
  // current time without the time zone
  String timeString = Calendar.getInstance().getTime().toString();
  // Date.toString has the form "EEE MMM dd HH:mm:ss zzz yyyy"; cutting two digits after the last
  // colon keeps everything through the seconds, and of the rest only the text from its first
  // space, the year, is kept, dropping the zone name.
  String timePart = timeString.substring(0, timeString.lastIndexOf((int)':') + 3);
  String restPart = timeString.substring(timePart.length()).trim();
  timeString = timePart + restPart.substring(restPart.indexOf(" "));
  // The shortened local time is labelled GMT.
  file.write("#" + timeString + " GMT");
  file.write("#Sinnotts Radius=6371.0 km");
  file.write("D WGS-84");
  file.write("M DMM");
  file.write("Z 0.000000");
  file.write("A Meters ->Altitude/Depth units for this file");
  file.write("! -r cblack -r tt -r sn");
  file.write("! -w coblack -w ctblue -w sovs -w stvs -w ane");
  file.write("! -t cblack -t wt -t sn");
  file.write("! -p ly -p fn -p cblack -p wt -p ablack -p sn");
  
  String strBuf;
  String tempo;
    xGPS temp;
  
  // Each track becomes a log named routeName plus its index; segments after the first get a
  // segment-start line, as readG7T counts them.
  for (int i0 = 0; i0 < gps.length; i0++) {
      // data line
    file.write("N  New Track Log Start - " + routeName + i0 +
            ",Default Color,1");
        for (int i1 = 0; i1 < gps[i0].length; i1++) {
            if (i1 != 0) {
                file.write("N  New Track Segment Start");
            }

            for (int i2 = 0; i2 < gps[i0][i1].length; i2++) {
                // Points are converted with CH1903toWGS84 and written in degrees and decimal
                // minutes with four decimals; the letters N and E with "00" before the longitude
                // are fixed, followed by the point's date and height.
                temp = gps[i0][i1][i2].CH1903toWGS84();
                tempo = xGPS.toDMMo(temp.breite, 4);
                strBuf = xGPS.toDMMo(temp.laenge, 4);
                file.write("T  N" + tempo + " E00" + strBuf + " " +
                  temp.dateTime.getTime() + ";" + temp.hoehe + ";");
            }
        }
    }
    file.close();
}

/**
* write route G7T file
*/
public void writeRouteG7T(String filnam) {
  xFile file = new xFile();
  String strBuf;
  String tempo;
  String breiteStr;
  
  file.open("W", filnam); // Open file filnam
  
  file.write("Version 2:G7T");
  // current time without the time zone
  String timeString = Calendar.getInstance().getTime().toString();
  String timePart = timeString.substring(0, timeString.lastIndexOf((int)':') + 3);
  String restPart = timeString.substring(timePart.length()).trim();
  timeString = timePart + restPart.substring(restPart.indexOf(" "));
  file.write("#" + timeString + " GMT");
  file.write("#Sinnotts Radius=6371.0 km");
  file.write("D WGS-84");
  file.write("M DMM");
  file.write("Z 0.000000");
  file.write("A Meters ->Altitude/Depth units for this file");
  file.write("! -r cblack -r tt -r sn");
  file.write("! -w coblack -w ctblue -w sovs -w stvs -w ane");
  file.write("! -t cblack -t wt -t sn");
  file.write("! -p ly -p fn -p cblack -p wt -p ablack -p sn");
  
  xGPS temp;
  // Both counters run over the whole file, so waypoint names keep counting across routes.
  int _rnum = 0;
  int _wnum = 0;
  
  // Routen
  for (int i0 = 0; i0 < gps.length; i0++) {
    for (int i1 = 0; i1 < gps[i0].length; i1++) {
      
      // The last two digits of "00" plus the number: 0 gives "00", 7 gives "07", 123 gives "23".
      tempo = ("00" + _rnum);
      tempo = tempo.substring(tempo.length() - 2); // last two digits

      // The name uses the segment index, which restarts in each track.
      file.write("R  " + tempo + " " + routeName + "_" + i1);

      // Wegpunkte
      for (int i2 = 0; i2 < gps[i0][i1].length; i2++) {
        int wcat = 0x12; // attribute
        // A one-point segment is marked as start, since the first test wins.
        if (i2 == 0) wcat = 0xaa; // start = 0xaa
        else if (i2 == gps[i0][i1].length - 1) wcat = 0x2005; // end = 0x2005
                
        temp = gps[i0][i1][i2].CH1903toWGS84();
        breiteStr = xGPS.toDMMo(temp.breite, 4);
        strBuf = xGPS.toDMMo(temp.laenge, 4);
        String strBuf0 = "";
        // The prefix is the three characters after the first underscore in routeName, or its first
        // three, so that part needs at least three characters.
        if (routeName.indexOf("_") >= 0) {
          strBuf0 = routeName.substring(routeName.indexOf("_") + 1,
                    routeName.indexOf("_") + 4);
        } else {
            strBuf0 = routeName.substring(0, 3);
        }
        // _wnum + 1 padded with zeros to three digits, e.g. prefix "Sus" and the fifth waypoint
        // give "Sus005"; from 1000 on it has four digits.
        strBuf0 += xFormat.sprintf("%3d", (new xParam()).put(_wnum + 1)).replace(' ', '0');
        
        // Every waypoint carries the header's creation time, not the point's own time.
        file.write("W  " + strBuf0 + "          N" + breiteStr + " E00" + strBuf + 
                   " " + timeString +
                   "                                                   ^" +
                   xFormat.sprintf("%5d", (new xParam()).put(wcat)) + 
                   "^Default Color^S+N^0"
                   );
        
        // Fixed attribute lines and an empty line follow each waypoint unchanged.
        file.write("cA    " + strBuf0 + "||||  |");
        
        file.write("cB    |||108");
        
        file.write("cC    1e25|1e25|FF|00|00|00|00|00|00|FF|FF|FF|FF|FF|FF|FF|FF|FF|FF|FF|FF");
        
        file.write("");
        
        file.write("c7 , 0000 03 00 00 00 00 00 00 ff ff ff ff ff ff ff ff ff ff ff ");
        _wnum++;
      }
      
      // Closes the route with the same two-digit number.
      file.write("E  " + tempo);
      
      _rnum++;
    } 
  }
  
  file.close();
}

/**
* retrieves gps data as first imported structure
*/
public xGPS[][][] getDataOri() {
  // Returns the live array, so the caller's changes affect this instance.
  return gps;
}

/**
* retrieves gps data as tracks
*/
public xGPS[][] getDataTracks() {
  // Joins each track's segments into one array; the xGPS objects are shared, not copied.
  xGPS[][] gps2 = new xGPS[gps.length][];
  for (int i = 0; i < gps.length; i++) {
    int anz = 0;
    for (int k = 0; k < gps[i].length; k++) {
      anz += gps[i][k].length;
    }
    gps2[i] = new xGPS[anz];

    int n = 0; // index
    for (int k = 0; k < gps[i].length; k++) {
      for (int h = 0; h < gps[i][k].length; h++) {
        gps2[i][n++] = gps[i][k][h];
      }
    }
    
  }
  return gps2;
}

/**
* retrieves gps data as lines
*/
public xGPS[] getDataAll() {
  int anz = 0;
  for (int i = 0; i < gps.length; i++) {
    for (int k = 0; k < gps[i].length; k++) {
      anz += gps[i][k].length;
    }
  }
  
  // All points in file order, sharing the objects.
  xGPS[] gps1 = new xGPS[anz];
  int n = 0;
  for (int i = 0; i < gps.length; i++) {
    for (int k = 0; k < gps[i].length; k++) {
      for (int h = 0; h < gps[i][k].length; h++) {
        gps1[n++] = gps[i][k][h];
      }
    }
  }

  return gps1;
}
  
/**
* retrieves gps data as lines
*/
public Vector3f[] getPntsAll() {
  int anz = 0;
  for (int i = 0; i < gps.length; i++) {
    for (int k = 0; k < gps[i].length; k++) {
      anz += gps[i][k].length;
    }
  }
  
  Vector3f[] vec = new Vector3f[anz];
  int n = 0;
  for (int i = 0; i < gps.length; i++) {
    for (int k = 0; k < gps[i].length; k++) {
      for (int h = 0; h < gps[i][k].length; h++) {
        // x is laenge, y breite and z hoehe, narrowed to float.
        vec[n++] = new Vector3f(
          (float)gps[i][k][h].laenge,
          (float)gps[i][k][h].breite,
          (float)gps[i][k][h].hoehe);
      }
    }
  }

  return vec;
}
  
/**
* retrieves gps computing time as lines
*/
public long[] getMillisAll() {
  int anz = 0;
  for (int i = 0; i < gps.length; i++) {
    for (int k = 0; k < gps[i].length; k++) {
      anz += gps[i][k].length;
    }
  }
  
  long[] dateTime1 = new long[anz];
  int n = 0;
  for (int i = 0; i < gps.length; i++) {
    for (int k = 0; k < gps[i].length; k++) {
      for (int h = 0; h < gps[i][k].length; h++) {
        // Same order as getDataAll.
        dateTime1[n++] = gps[i][k][h].millis;
      }
    }
  }

  return dateTime1;
}
  
/**
* retrieves gps computing time as lines
*/
public Vector4f[] getPntsMillisAll() {
  int anz = 0;
  for (int i = 0; i < gps.length; i++) {
    for (int k = 0; k < gps[i].length; k++) {
      anz += gps[i][k].length;
    }
  }
  
  Vector4f[] vec = new Vector4f[anz];
  int n = 0;
  for (int i = 0; i < gps.length; i++) {
    for (int k = 0; k < gps[i].length; k++) {
      for (int h = 0; h < gps[i][k].length; h++) {
        // The long millis is widened to float, which keeps 24 significant bits: values near 1e12
        // round to steps of 65536, while after normalize they start at 0 and stay small.
        vec[n++] = new Vector4f(
          (float)gps[i][k][h].laenge,
          (float)gps[i][k][h].breite,
          (float)gps[i][k][h].hoehe,
          gps[i][k][h].millis);
      }
    }
  }

  return vec;
}
  
// linear normalization of laenge and breite in [-scaleXY/2..scaleXY/2],
// hoehe in [-scaleZ/2..scaleZ/2];
// millis are shifted to start at 0 and scaled to [0..durationMillis] if durationMillis > 0
public void normalize(double scaleXY, double scaleZ, long durationMillis) {
  // Start values make the first point set each minimum and maximum.
  double laenge, minLa = 1e38, maxLa = -1e38;
  double breite, minBr = 1e38, maxBr = -1e38;
  double hoehe, minHo = 1e38, maxHo = -1e38;
  long millis, minMi = Long.MAX_VALUE, maxMi = Long.MIN_VALUE;
  
  // determine min and max
  for (int i = 0; i < gps.length; i++) {
    for (int k = 0; k < gps[i].length; k++) {
      for (int h = 0; h < gps[i][k].length; h++) {
        laenge = gps[i][k][h].laenge;
        breite = gps[i][k][h].breite;
        hoehe = gps[i][k][h].hoehe;
        millis = gps[i][k][h].millis;
        
        minLa = (laenge < minLa) ? laenge : minLa;
        maxLa = (laenge > maxLa) ? laenge : maxLa;
        
        minBr = (breite < minBr) ? breite : minBr;
        maxBr = (breite > maxBr) ? breite : maxBr;
        
        minHo = (hoehe < minHo) ? hoehe : minHo;
        maxHo = (hoehe > maxHo) ? hoehe : maxHo;
        
        minMi = (millis < minMi) ? millis : minMi;
        maxMi = (millis > maxMi) ? millis : maxMi;
      }
    }
  }
  
  double deltaLa = maxLa - minLa;
  double deltaBr = maxBr - minBr;
  double deltaHo = maxHo - minHo;
  long deltaMi = maxMi - minMi;
  
  // Both horizontal axes use the larger span, keeping the aspect ratio, and the smaller axis is
  // centred by half the difference; e.g. scaleXY 2 with laenge 0..200 and breite 0..100 maps
  // laenge to -1..1 and breite to -0.5..0.5.
  double delta = deltaLa > deltaBr ? deltaLa : deltaBr;

  // perform normalization
  for (int i = 0; i < gps.length; i++) {
    for (int k = 0; k < gps[i].length; k++) {
      for (int h = 0; h < gps[i][k].length; h++) {
        // Changes the xGPS objects in place, so accessor arrays and any other holder of them see
        // the new values; equal positions everywhere make delta 0 and the results NaN.
        gps[i][k][h].laenge = scaleXY *
          ((gps[i][k][h].laenge - minLa +
            (delta - deltaLa) / 2) / delta - .5);
        
        gps[i][k][h].breite = scaleXY *
          ((gps[i][k][h].breite - minBr +
            (delta - deltaBr) / 2) / delta - .5);
        
        // Height uses its own span; with all heights equal the span is 0 and the result is NaN.
        gps[i][k][h].hoehe = scaleZ *
          ((gps[i][k][h].hoehe - minHo) / deltaHo - .5);
        
        if (durationMillis > 0) {
          // E.g. durationMillis 1000 and times spanning 5000 map a point 2500 after the start to
          // 500; with equal times deltaMi is 0, the quotient NaN and the cast stores 0.
          gps[i][k][h].millis = (long)((double)durationMillis *
            (gps[i][k][h].millis - minMi) / deltaMi);
        } else {
          gps[i][k][h].millis = gps[i][k][h].millis - minMi;
        }
      }
    }
  }
  
}

// get distance of maximum wayDistance (deltaWeg)
public double getMaxDeltaWeg() {
  double wayDistance = 0;
  xGPS nextGPS = null;
  
  for (int m = 0; m < gps.length; m++) {
    for (int i1 = 0; i1 < gps[m].length; i1++) {
      for (int i2 = 0; i2 < gps[m][i1].length; i2++) {
        nextGPS = null;
        // The next point is the following one in the segment, else the first of the next segment,
        // else the first of the next track, so jumps between segments and tracks count too.
        if (i2 < gps[m][i1].length - 1) {
          nextGPS = gps[m][i1][i2 + 1];
        } else if (i1 < gps[m].length - 1) {
          nextGPS = gps[m][i1 + 1][0];
        } else if (m < gps.length - 1) {
          nextGPS = gps[m + 1][0][0];
        }
        if (nextGPS != null) {
          wayDistance = Math.max(wayDistance, gps[m][i1][i2].dist3(nextGPS));
        }
      }
    }
  }

  // 0 when there are fewer than two points.
  return wayDistance;
}

public void print() {
  for (int m = 0; m < gps.length; m++) {
    // Each line ends with "\n\r" plus println's own line separator.
    System.out.println("new Track\n\r");
    //   output coordinates triples
    for (int i1 = 0; i1 < gps[m].length; i1++) {
      System.out.println("new Segment\n\r");
      for (int i2 = 0; i2 < gps[m][i1].length; i2++) {
        System.out.println(gps[m][i1][i2] + "\n\r");
      }
    }
  } // for
}

} // xG7T3D
