/*
 * Holds one GPS point (name, type tag, symbol code, breite, laenge, height, Calendar and epoch
 * millis) and converts it between WGS84 decimal degrees and Swiss CH1903 grid metres with
 * polynomial approximations. The type field picks the direction: "CH" marks grid coordinates, any
 * other value marks degrees, and null is converted both ways. dist and dist3 convert both points
 * to the grid first and then measure straight-line metres. A parsing constructor and g7t2gpx read
 * space-delimited track text into degrees and timestamps, and g7t2gpx writes the result as a GPX
 * 1.1 document through xFile.
 */
package xjava.xDiverse.x3D.GPS;

import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;

import xjava.file.xFile;
import xjava.printf.xFormat;
import xjava.printf.xParam;

public class xGPS {

    /**
     * Builds the output name by replacing the ".g7t" suffix with ".gpx", so the input name must
     * contain ".g7t"; otherwise lastIndexOf gives -1 and substring throws.
     */
    public static void main(String[] args) {
        String oldfilename1 = "C:/Data/user/GarminMapSource/xRennstrecke.g7t";
        String gpsFilename = "C:/Data/user/GarminMapSource/xRennstrecke.gpx";
        if (args.length > 0) oldfilename1 = args[0];
        xGPS.g7t2gpx(oldfilename1, oldfilename1.substring(0,oldfilename1.lastIndexOf(".g7t")) + ".gpx");
        System.exit(0);
        // GPS-Format-Umrechnungen
        String str;
        xGPS gps0, gps1, gps2;
        gps0 = new xGPS(null,"DD",46.044130555555554, 8.730497222222223, 650.6, Calendar.getInstance(), 0);
        gps1 = gps0.WGS84toCH1903();
        gps2 = gps1.CH1903toWGS84();
        str = "";
        str += gps0;          str += "\n\n";
        str += gps1;          str += "\n\n";
        str += gps2;          str += "\n\n";
        System.out.println(str);
        gps0 = new xGPS(null,"CH",100000,700000,600, Calendar.getInstance(), 0);
        gps1 = gps0.CH1903toWGS84();
        gps2 = gps1.WGS84toCH1903();
        str = "";
        str += gps0;          str += "\n\n";
        str += gps1;          str += "\n\n";
        str += gps2;          str += "\n\n";
        System.out.println(str);
    }

    public String name;
    public String type;
    public int symbol;
    /**
     * Latitude in degrees for a WGS84 point; after WGS84toCH1903 it holds the grid northing (about
     * 200000 near the origin) instead.
     */
    public double breite;
    /**
     * Longitude in degrees for a WGS84 point; after WGS84toCH1903 it holds the grid easting (about
     * 600000 near the origin).
     */
    public double laenge;
    public double hoehe;
    public Calendar dateTime;
    /**
     * Epoch milliseconds; the parsing constructor derives it from dateTime, and the other
     * constructors take it as given.
     */
    public long millis;

    /**
     * Symbol codes meant for the symbol field; both conversions carry the field over unchanged.
     */
    public static final int MARK      = 0xb2;
    public static final int HOUSE     = 0x0a;
    public static final int CAR       = 0xaa;
    public static final int TENT      = 0x97;
    public static final int SQUARE    = 0x12;
    public static final int DEER      = 0xab;
    public static final int BOAT      = 0x96;
    public static final int FISH      = 0x07;
    public static final int ANKER     = 0x00;
    public static final int SHIPWRECK = 0x13;
    public static final int SWIMMER   = 0xa3;
    public static final int INFO      = 0xa2;
    public static final int HIKER     = 0xaf;
    public static final int DANGER    = 0x0e;
    public static final int FIRSTAID  = 0x9c;
    public static final int PHONE     = 0x9b;
    public static final int COUPLE    = 0x98;
    public static final int QUESTION  = 0x9d;
    public static final int TREE      = 0x9f;
    public static final int CAMERA    = 0xa1;
    public static final int LIGHTHOUSE = 0xa0;
    public static final int GASSTATION = 0x08;
    public static final int LUNCH      = 0x0b;
    public static final int HOSPITAL   = 0xad;

    public static final int DOLLAR     = 0x06;
    public static final int PEAK       = 0x2005;
    public static final int BLOCK      = 0x202A;

    public static final int AIRPLANE   = 0x4000;
    public static final int BALLOON    = 0x400B;

    /**
     * Leaves type null, which WGS84toCH1903 treats as degrees and CH1903toWGS84 treats as grid, so
     * both directions convert such a point.
     */
    public xGPS (double breite, double laenge, double höhe, Calendar date, long millis) { this.name = null; this.type = null; symbol = 0; this.breite = breite; this.laenge = laenge; this.hoehe = höhe; this.dateTime = date; this.millis = millis; }
    public xGPS (String name, String type, double breite, double laenge, double höhe, Calendar date, long millis) { this.name = name; this.type = type; this.symbol = 0; this.breite = breite; this.laenge = laenge; this.hoehe = höhe; this.dateTime = date; this.millis = millis; }
    public xGPS (String name, String type, int symbol, double breite, double laenge, double höhe, Calendar date, long millis) { this.name = name; this.type = type; this.symbol = symbol; this.breite = breite; this.laenge = laenge; this.hoehe = höhe; this.dateTime = date; this.millis = millis; }

    /**
     * Copies the Calendar reference, so the copy and the source share one Calendar object, and
     * changing one changes both.
     */
    public xGPS(xGPS gps) {
        this.name = gps.name;
        this.type = gps.type;
        this.symbol = gps.symbol;
        this.breite = gps.breite;
        this.laenge = gps.laenge;
        this.hoehe = gps.hoehe;
        this.dateTime = gps.dateTime;
        this.millis = gps.millis;
    }

    /**
     * Uses floor for each part, so seconds keep any floating remainder; for example 46.5 gives
     * "46.0° 30.0' 0.0\" " with the trailing blank. Negative input floors to the next lower
     * degree, with positive minutes.
     */
    public static String toDMS(double a) {
        String ret = "";
        double deg = Math.floor(a);
        double min = Math.floor((a - deg) * 60);
        double sec = (a - deg - min / 60) * 3600;
        ret = deg + "°" + " " + min + "'" + " " + sec + "\"" + " ";
        return ret;
    }
    /**
     * Same split as toDMS, but with integer degrees and minutes and d decimals for the seconds;
     * for example 8.7305 gives 8, 43 (0.7305*60=43.83) and 49.8 seconds ((0.7305-43/60)*3600).
     */
    public static String toDMSo(double a, int d) {
        String ret = "";
        double deg = Math.floor(a);
        double min = Math.floor((a - deg) * 60);
        double sec = (a - deg - min / 60) * 3600;
        ret = xFormat.sprintf("%d %d %." + d + "f", new xParam().put((int)deg).put((int)min).put(sec));
        return ret;
    }
    /**
     * Keeps the minutes fractional instead of splitting off seconds; for example 46.5 gives "46.0°
     * 30.0'".
     */
    public static String toDMM(double a) {
        String ret = "";
        double deg = Math.floor(a);
        double min = (a - deg) * 60;
        ret = deg + "°" + " " + min + "'";
        return ret;
    }
    /**
     * Formats integer degrees and decimal minutes; for example 46.5 with d=3 gives "46 30.000".
     */
    public static String toDMMo(double a, int d) {
        String ret = "";
        double deg = Math.floor(a);
        double min = (a - deg) * 60;
        ret = xFormat.sprintf("%d %." + d + "f", new xParam().put((int)deg).put(min));
        // collapse double blanks produced by the formatter
        while (ret.indexOf("  ") >= 0) ret = ret.substring(0, ret.indexOf("  ") + 1) + ret.substring(ret.indexOf("  ") + 2);
        return ret;
    }
    /**
     * Drops one leading record character, then the hemisphere letter before the latitude. The
     * latitude runs up to 'E', and the longitude plus the date run up to the first ';'. Each
     * coordinate is "degrees minutes" and is turned into decimal degrees, for example "46 02.648"
     * gives 46 + 2.648/60 = 46.04413. The height is taken between the first and second ';'.
     */
    public xGPS(String s, String type, String nameofpoint) {
        String[] V = new String[7];
        String[] M = new String[12];
        String ss1, ss2, ss3;
        int d, m, y, hr, mi, se;
        this.name = nameofpoint;
        this.type = type;
        V[0] = "Mon"; V[1] = "Tue"; V[2] = "Wed"; V[3] = "Thu"; V[4] = "Fri"; V[5] = "Sat"; V[6] = "Sun";
        M[0] = "Jan"; M[1] = "Feb"; M[2] = "Mar"; M[3] = "Apr"; M[4] = "May"; M[5] = "Jun"; M[6] = "Jul"; M[7] = "Aug"; M[8] = "Sep"; M[9] = "Oct"; M[10] = "Nov"; M[11] = "Dec";
        s = s.substring(1).trim();
        ss1 = s.substring(1,s.indexOf('E')).trim(); s = s.substring(s.indexOf('E'));                // breite
        ss2 = s.substring(1,s.indexOf(';')).trim(); s = s.substring(s.indexOf(';')+1);              // laenge + datum
        // Skips the two longitude tokens (degrees, minutes), so ss3 begins at the weekday token of
        // the date.
        ss3 = ss2.substring(ss2.indexOf(' ')).trim();
        ss3 = ss3.substring(ss3.indexOf(' ')).trim();                                               // datum
        ss2 = ss2.substring(0, ss2.indexOf(ss3)).trim();                                            // laenge
        this.breite = Integer.parseInt(ss1.substring(0, ss1.indexOf(' '))) + Double.parseDouble(ss1.substring(ss1.indexOf(' '))) / 60;
        this.laenge = Integer.parseInt(ss2.substring(0, ss2.indexOf(' '))) + Double.parseDouble(ss2.substring(ss2.indexOf(' '))) / 60;
        ss2 = ss3;
        ss1 = ss2.substring(0,ss2.indexOf(' '));
        // The weekday match only checks the token; d is overwritten by the day of month below.
        for (d = 0; (d < 7) && !ss1.equals(V[d]); d++);
        if (d >= 7) d = -1;
        ss2 = ss2.substring(ss2.indexOf(' ')).trim();
        ss1 = ss2.substring(0,ss2.indexOf(' '));
        for (m = 0; (m < 12) && !ss1.equals(M[m]); m++);
        if (m >= 12) m = -1;
        // Makes the month 1-based (1..12). An unknown name gives 0, so set() receives -1, which a
        // lenient Calendar rolls back to the previous December.
        m++;
        ss2 = ss2.substring(ss2.indexOf(' ')).trim();
        d = Integer.parseInt(ss2.substring(0,ss2.indexOf(' ')));
        ss2 = ss2.substring(ss2.indexOf(' ')).trim();
        // The year is the last token and the time is the first token left, so the remaining text
        // must read "day hh:mm:ss ... year".
        y = Integer.parseInt(ss2.substring(ss2.lastIndexOf(" ")).trim());
        ss2 = ss2.substring(0,ss2.indexOf(' ')).trim();
        this.dateTime = Calendar.getInstance();
        hr = Integer.parseInt(ss2.substring(0, ss2.indexOf(':')));
        mi = Integer.parseInt(ss2.substring(ss2.indexOf(':')+1, ss2.indexOf(':', ss2.indexOf(':')+1)));
        se = Integer.parseInt(ss2.substring(ss2.indexOf(':', ss2.indexOf(':')+1)+1));
        this.dateTime.set(y, m - 1, d, hr, mi, se);
        this.millis = this.dateTime.getTimeInMillis();
        s = s.substring(0,s.indexOf(';'));
        hoehe = Double.parseDouble(s);
    }

    /**
     * Converts arc seconds into auxiliary values relative to a fixed reference (169028.66",
     * 26782.5") in units of 10000". The polynomials then give easting (gof) and northing (hof) in
     * metres. At the reference itself (breite 46.952406°, laenge 7.439583°) phi and lambda are 0,
     * giving 600072.37 / 200147.07 and height minus 49.55. A point already typed "CH" is returned
     * as an unchanged copy.
     */
    public xGPS WGS84toCH1903() {
        xGPS gps = new xGPS(this);
        if (type != null && type.equalsIgnoreCase("CH")) return gps;
        // step 1 calculate wgs84 -> ch1903
        double S = breite*3600,       L = laenge*3600,    phi,lambda;
        double gof, hof;
        phi = (S-169028.66) / 10000;
        lambda = (L-26782.5) / 10000;
        gof = 600072.37 + 211455.93*lambda - 10938.51*lambda*phi - 0.36*lambda*phi*phi - 44.54*lambda*lambda*lambda;
        hof = 200147.07 + 308807.95*phi + 3745.25*lambda*lambda + 76.63*phi*phi - 194.56*lambda*lambda*phi + 119.79*phi*phi*phi;
        gps.type = "CH";
        gps.symbol = symbol;
        gps.breite = hof;
        gps.laenge = gof;
        gps.hoehe = hoehe -49.55 + 2.73*(lambda) + 6.94*(phi);
        gps.dateTime = dateTime;
        gps.millis = millis;
        return gps;
    }

    /**
     * Inverse of WGS84toCH1903. Grid values are shifted to 600000 / 200000 and scaled by 1e6, and
     * the polynomials return results in units of 10000 arc seconds. A point whose type is neither
     * "CH" nor null is returned as an unchanged copy.
     */
    public xGPS CH1903toWGS84() {
        xGPS gps = new xGPS(this);
        if (type != null && !type.equalsIgnoreCase("CH")) return gps;
        // step 2 calculate ch1903 -> wgs84
        double phi,lambda;
        double X,L,height;
        double wgsphi,wgslambda;
        lambda = (laenge-600000) / 1000000;
        phi = (breite-200000) / 1000000;
        wgslambda = 2.6779094 + 4.728982*lambda + 0.791484*lambda*phi + 0.1306*lambda*phi*phi - 0.0436*lambda*lambda*lambda;
        wgsphi = 16.9023892 + 3.238272*phi - 0.270978*lambda*lambda - 0.002528*phi*phi - 0.0447*lambda*lambda*phi - 0.0140*phi*phi*phi;
        height = hoehe +49.55 -12.60*(lambda) -22.64*(phi);
        // units of 10000" -> degrees
        L = wgslambda*(100.0/36.0);
        X = wgsphi*(100.0/36.0);
        gps.type = "DD";
        gps.breite = X;
        gps.laenge = L;
        gps.hoehe = height;
        return gps;
    }

    /**
     * Plane Euclidean distance on the CH1903 grid in metres, ignoring height. A point already
     * typed "CH" is used as is. For example, grid differences of 300 and 400 give 500.
     */
    public double dist(xGPS GPS) {
        xGPS GPs,GPS2;
        double x;
        GPs = WGS84toCH1903();
        GPS2 = GPS.WGS84toCH1903();
        x = GPS2.breite - GPs.breite;
        return Math.sqrt(x*x+(GPS2.laenge-GPs.laenge)*(GPS2.laenge-GPs.laenge));
    }

    /**
     * Same as dist but also includes the height difference, so differences of 300, 400 and 0 still
     * give 500.
     */
    public double dist3(xGPS GPS) {
        xGPS GPs,GPS2;
        double x;
        GPs = WGS84toCH1903();
        GPS2 = GPS.WGS84toCH1903();
        x = GPS2.breite - GPs.breite;
        return Math.sqrt(x*x+(GPS2.laenge-GPs.laenge)*(GPS2.laenge-GPs.laenge)+(GPS2.hoehe-GPs.hoehe)*(GPS2.hoehe-GPs.hoehe));
    }

    /**
     * Lines are separated by "\n\r"; dateTime must be non-null because getTime() is called on it.
     */
    public String toString() {
        String ret = "";
        ret += "Typ:         " + type + "\n\r";
        // Only type "dms" (any case) switches to degree-minute-second text; grid and decimal
        // points print raw doubles.
        if ((type != null) && (type.equalsIgnoreCase("dms"))) {
            ret += "geo. Breite: " + xGPS.toDMS(breite) + "\n\r";
            ret += "geo. Laenge: " + xGPS.toDMS(laenge) + "\n\r";
        } else {
            ret += "geo. Breite: " + breite + "\n\r";
            ret += "geo. Laenge: " + laenge + "\n\r";
        }
        ret += "Hoehe MuM:   " + hoehe + "\n\r";
        ret += "Date / Time: " + dateTime.getTime();
        return ret;
    }

    /**
     * Reads the whole input into memory, then walks the lines. Each opener line starts a
     * trk/trkseg, and every directly following "T  N" line becomes one trkpt.
     */
    public static void g7t2gpx(String oldfilename1, String gpsFilename) {
        Vector lines;            int i;
        Vector gpx;
        String str;
        xFile file1 = new xFile();
        file1.open("R", oldfilename1);
        lines = new Vector();
        while ((str = file1.read()) != null) lines.add(str);
        file1.close();
        // -- detect new logfiles and blocks
        // -- parse all logfiles
        gpx = new Vector();
        gpx.add("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\" ?>");
        gpx.add("<gpx xmlns=\"http://www.topografix.com/GPX/1/1\" creator=\"\" version=\"1.1\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd\">");
        // i only advances in the else branch or inside the inner loop. The line that ends a run of
        // points is therefore checked again as a possible opener, so back-to-back headers each
        // yield their own trk.
        for (i = 0; i < lines.size(); ) {
            if (((String)lines.get(i)).startsWith("N  New Track Log Start - ") || ((String)lines.get(i)).startsWith("N  New Track Segment Start") || ((String)lines.get(i)).startsWith("T  N")) {
                gpx.add(" <trk>");
                gpx.add("  <name>ACTIVE LOG070209</name>");
                gpx.add("  <trkseg>");
                for (i++; (i < lines.size()) && ((String)lines.get(i)).startsWith("T  N"); i++) {
                    str = (String)lines.get(i);
                    // Takes the two tokens after " N" (degrees and minutes) up to the second blank
                    // and turns them into decimal degrees.
                    str = str.substring(str.indexOf(" N")+2);
                    str = str.substring(0, str.indexOf(" ", str.indexOf(" ")+1)).trim();
                    double nord = Double.parseDouble(str.substring(0,str.indexOf(" "))) + Double.parseDouble(str.substring(str.indexOf(" "))) / 60;
                    str = (String)lines.get(i);
                    str = str.substring(str.indexOf(" E")+2);
                    str = str.substring(0, str.indexOf(" ", str.indexOf(" ")+1)).trim();
                    double ost  = Double.parseDouble(str.substring(0,str.indexOf(" "))) + Double.parseDouble(str.substring(str.indexOf(" "))) / 60;
                    str = (String)lines.get(i);
                    // Height is the text between " ;" and the next ';', copied into <ele>
                    // unparsed.
                    str = str.substring(str.indexOf(" ;")+2);
                    String hoehe = str.substring(0, str.indexOf(";")).trim();
                    str = (String)lines.get(i);
                    str = str.substring(str.indexOf(" E")+2);
                    // Skips the longitude degrees and minutes, then the weekday token, leaving
                    // "MMM dd HH:mm:ss yyyy" up to the ';'.
                    str = str.substring(str.indexOf(" ", str.indexOf(" ")+1)).trim();
                    str = str.substring(str.indexOf(" ")+1, str.indexOf(";")).trim();
                    SimpleDateFormat a = new SimpleDateFormat("MMM dd HH:mm:ss yyyy");
                    // US symbols let English month names parse whatever the default locale is.
                    a.setDateFormatSymbols(new DateFormatSymbols(Locale.US));
                    SimpleDateFormat dateforma = new SimpleDateFormat("yyyy-MM-dd");
                    SimpleDateFormat timeforma = new SimpleDateFormat("HH:mm:ss");
                    Date date = null;
                    try {
                        date = a.parse(str);
                    }
                    catch (ParseException e) {
                        // On a parse failure only a message is printed, and date stays null for
                        // the formatting below.
                        System.out.println("error parsing \"" + str + "\"");
                    }
                    // Both formatters use the default time zone, and "Z" is appended literally.
                    String dateofs = dateforma.format(date) + "T" + timeforma.format(date) + "Z";
                    gpx.add("   <trkpt lat=\"" + nord + "\" lon=\"" + ost + "\">");
                    gpx.add("    <ele>" + hoehe + "</ele>");
                    gpx.add("    <time>" + dateofs + "</time>");
                    gpx.add("   </trkpt>");
                }
                gpx.add("  </trkseg>");
                gpx.add(" </trk>");
            }
            else i++;
        }
        gpx.add("</gpx>");
        xFile file = new xFile();
        file.open("W", gpsFilename);
        for (i = 0; i < gpx.size(); i++) file.write((String)gpx.get(i));
        file.close();
    }
}
