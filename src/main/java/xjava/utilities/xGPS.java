/*
 * Holds one GPS point (name, type tag, symbol code, two coordinates, height and time) and converts
 * it between WGS84 decimal degrees and the Swiss CH1903 projection by polynomial approximation; a
 * static converter turns track lines of a text export into a GPX file. The type string steers the
 * steps: "CH" marks projected values with north in breite and east in laenge, "dms" only changes
 * toString, and conversion to CH treats any other value as degrees. dist and dist3 project both
 * points first, so distances come out in projection units. Conversions build a new point through
 * the copy constructor and leave this one unchanged, though both share one Calendar.
 */
package xjava.utilities;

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
    // Garmin Symbolcodes
    public static final int MARK=178;
    public static final int HOUSE=10;
    public static final int CAR=170;
    public static final int TENT=151;
    public static final int SQUARE=18;
    
    public static final int DEER=171;
    public static final int BOAT=150;
    public static final int FISH=7;
    public static final int ANKER=0;
    public static final int SHIPWRECK=19;
    public static final int SWIMMER=163;
    
    public static final int INFO=162;
    public static final int HIKER=175;
    public static final int DANGER=14;
    public static final int FIRSTAID=156;
    public static final int PHONE=155;
    public static final int COUPLE=152;
    
    public static final int QUESTION=157;
    public static final int TREE=159;
    public static final int CAMERA=161;
    public static final int LIGHTHOUSE=160;
    public static final int GASSTATION=8;
    public static final int LUNCH=11;
    
    public static final int HOSPITAL=173;
    public static final int DOLLAR=6;
    public static final int PEAK=0x2005;
    public static final int BLOCK=0x2012;
    public static final int AIRPLANE=0x4000;
    public static final int BALLOON=0x400b;
    public String name,type;
    public int symbol;
    /**
     * For degree points breite is the latitude and laenge the longitude; after WGS84toCH1903
     * breite holds the north value and laenge the east value.
     */
    public double laenge,breite,hoehe;
    public Calendar dateTime;
    /**
     * Only the text-line constructor derives millis from dateTime; every other constructor and
     * conversion takes or copies it as given.
     */
    public long millis;
    
    /**
     * Converts the .g7t file named by the first argument, or the built-in path, to a .gpx file
     * with the same base name, then ends the JVM.
     */
    public static void main(String[] args) {
    	String from="C:/Data/User/GarminMapSource/xRennstrecke.g7t";
    	String to  ="C:/Data/User/GarminMapSource/xRennstrecke.gpx";
    	if (args.length>0)
    		from=args[0];
    	
    	// The path must contain ".g7t"; otherwise lastIndexOf returns -1 and substring throws.
    	g7t2gpx(from, from.substring(0,from.lastIndexOf(".g7t"))+".gpx");
    	System.exit(0);
    	
    	
        xGPS p = new xGPS(null, "DD", 46.044130555555554, 8.730497222222223, 650.6, Calendar.getInstance(),0);
        xGPS LV95 = p.WGS84toCH1903();
        xGPS p2 = LV95.CH1903toWGS84();
        System.out.println(  p+"\n\n"+LV95+"\n\n"+p2+"\n\n");
        
        LV95 = new xGPS(null, "CH", 100000, 700000, 600.0, Calendar.getInstance(),0);
        p2 = LV95.CH1903toWGS84();
        p = p2.WGS84toCH1903();
        System.out.println(  LV95+"\n\n"+p2+"\n\n"+p+"\n\n");
    }
    
    /**
     * Copies field by field; dateTime is the same Calendar object, so changing it through the copy
     * also changes the source.
     */
    public xGPS(xGPS p) {
        name=p.name;
        type=p.type;
        symbol=p.symbol;
        breite=p.breite;
        laenge=p.laenge;
        hoehe=p.hoehe;
        dateTime=p.dateTime;
        millis=p.millis;
        
    }
    
    /**
     * Leaves type null, which WGS84toCH1903 converts as degrees but CH1903toWGS84 converts as CH
     * values.
     */
    public xGPS(double breite, double laenge, double hoehe, Calendar dateTime, long millis) {
        this.name=null;
        this.type=null;
        this.symbol=0;
        this.breite=breite;
        this.laenge=laenge;
        this.hoehe=hoehe;
        this.dateTime=dateTime;
        this.millis=millis;
    }
    
    public xGPS(String name, String type, double breite, double laenge, double hoehe, Calendar dateTime, long millis) {
        this.name=name;
        this.type=type;
        this.symbol=0;
        this.breite=breite;
        this.laenge=laenge;
        this.hoehe=hoehe;
        this.dateTime=dateTime;
        this.millis=millis;
    }
    
    public xGPS(String name, String type, int symbol, double breite, double laenge, double hoehe, Calendar dateTime, long millis) {
        this.name=name;
        this.type=type;
        this.symbol=symbol;
        this.breite=breite;
        this.laenge=laenge;
        this.hoehe=hoehe;
        this.dateTime=dateTime;
        this.millis=millis;
    }
    
    /**
     * Parses one text line: the first character is dropped, then come latitude degrees and minutes
     * up to the first 'E', then longitude degrees and minutes plus an English weekday, month, day,
     * time and year up to the first ';', then the height up to the next ';'.
     */
    public xGPS(String dat, String type, String name) {
        String[] wochentage = new String[] {"Mon","Tue","Wed","Thu","Fri","Sat","Sun"};
        String[] monate = new String[] {"Jan","Feb","Mar","Apr","May","Jun","Jul","Aug","Sep","Oct","Nov","Dec"};
        
        this.name=name;
        this.type=type;
        
        int wt, m, d, y, h, mi, s;
        
        String a,a1;
        a=dat.substring(1).trim();
        // Starts at index 1 to skip the hemisphere letter; the first 'E' in the line must be the
        // one before the longitude.
        String lat=a.substring(1,a.indexOf('E')).trim();
        a=a.substring(a.indexOf('E'));
        String lon=a.substring(1,a.indexOf(';')).trim();
        // Datumsteil hinter den beiden Laengen-Feldern
        String datum=lon.substring(lon.indexOf(' ')).trim();
        datum=datum.substring(datum.indexOf(' ')).trim();
        // Cuts the date text off again, leaving only "degrees minutes" in lon.
        lon=lon.substring(0,lon.indexOf(datum)).trim();
        a=a.substring(1+a.indexOf(';'));
        // This local hoehe shadows the field until it is parsed into this.hoehe at the end.
        String hoehe=a.substring(0,a.indexOf(';'));
        breite=Integer.parseInt(lat.substring(0,lat.indexOf(' ')));
        // Degrees plus minutes/60, e.g. "46 30.6" gives 46 + 30.6/60 = 46.51.
        breite+=Double.parseDouble(lat.substring(lat.indexOf(' ')))/60.0;
        laenge=Integer.parseInt(lon.substring(0,lon.indexOf(' ')));
        laenge+=Double.parseDouble(lon.substring(lon.indexOf(' ')))/60.0;
        a=datum;
        a1=a.substring(0,a.indexOf(' '));
        for (wt=0; wt<7 && !a1.equals(wochentage[wt]); wt++);
        if (wt==7)
            wt=-1;
        a=a.substring(a.indexOf(' ')).trim();
        a1=a.substring(0,a.indexOf(' '));
        // The month index 0..11 is raised by one and lowered again in set, so "Feb" gives m=1,
        // then 2, then Calendar month 1.
        for (m=0; m<12 && !a1.equals(monate[m]); m++);
        if (m==12)
            m=-1;
        m++;
        a=a.substring(a.indexOf(' ')).trim();
        a1=a.substring(0,a.indexOf(' '));
        d=Integer.parseInt(a1);
        a=a.substring(a.indexOf(' ')).trim();
        // After the day is cut, a reads e.g. "10:23:45 2007": the year is its last token, and
        // hours, minutes and seconds come from its first.
        a1=a.substring(a.lastIndexOf(" ")).trim();
        y=Integer.parseInt(a1);
        a=a.substring(0,a.indexOf(' ')).trim();
        a1=a.substring(0,a.indexOf(':'));
        h=Integer.parseInt(a1);
        a=a.substring(1+a.indexOf(':'));
        a1=a.substring(0,a.indexOf(':'));
        mi=Integer.parseInt(a1);
        s=Integer.parseInt(a.substring(1+a.indexOf(':')));
        // Uses the default time zone, so the same text yields different millis on machines in
        // different zones.
        dateTime=Calendar.getInstance();
        dateTime.set(y, m-1, d, h, mi, s);
        millis=dateTime.getTimeInMillis();
        this.hoehe=Double.parseDouble(hoehe);
    }
    
    /**
     * Splits by floor, e.g. 46.5125 gives 46°, floor(30.75)=30' and (0.5125-0.5)*3600=45"; the
     * doubles print with a decimal part, and for negatives floor makes -1.5 read -2° 30'.
     */
    public static String toDMS(double p) {
        String erg="";
        double d=Math.floor(p);
        double m=Math.floor((p-d)*60.0);
        erg+=d+"\u00B0 "+m+"' "+(p-d-m/60.0)*3600.0+"\" ";
        return erg;
    }
    
    /**
     * Uses the same split as toDMS but prints integer degrees and minutes and seconds with nk
     * decimals, e.g. nk=2 builds the pattern "%d %d %.2f".
     */
    public static String toDMSo(double p, int nk) {
        String erg="";
        double d=Math.floor(p);
        double m=Math.floor((p-d)*60.0);
        erg+=xFormat.sprintf("%d %d %."+nk+"f", new xParam().put((int)d).put((int)m).put((p-d-m/60.0)*3600.0));
        return erg;
    }
    
    /**
     * Whole degrees plus decimal minutes, e.g. 46.51 gives 46.0° and about 30.6'.
     */
    public static String toDMM(double p) {
        String erg="";
        double d=Math.floor(p);
        erg+=d+"\u00B0 "+(p-d)*60.0+"'";
        return erg;
    }
    
    public static String toDMMo(double p, int nk) {
        String erg="";
        double d=Math.floor(p);
        erg+=xFormat.sprintf("%d %."+nk+"f", new xParam().put((int)d).put((p-d)*60.0));
        // Each pass deletes one space of the first double space, so any run of spaces shrinks to
        // one before returning.
        while (erg.indexOf("  ")>=0)
            erg=erg.substring(0,erg.indexOf("  ")+1)+erg.substring(erg.indexOf("  ")+2);
        return erg;
    }
    
    /**
     * Returns a projected copy with type "CH", north in breite and east in laenge, keeping name,
     * symbol and time.
     */
    public xGPS WGS84toCH1903() {
        xGPS CH=new xGPS(this);
        // An already projected point comes back as an unchanged copy, which lets dist mix CH and
        // degree points.
        if (type!=null && type.equalsIgnoreCase("CH"))
            return CH;
        double a,a1,a2;
        double y_d,x_d,e,n,h_d;
        
        // Umrechnung von WGS84 nach CH1903-Projektion
        // Koordinaten in Bogensekunden
        double lat=breite*3600.0;
        double lng=laenge*3600.0;
        
        // Referenzpunkt in Bogensekunden un auf Bern -> 0
        double LngWgsRefDeg = 26782.5;
        double LatWgsRefDeg = 169028.66;
        
        // Differenz in 10000er Bogensekunden von Bern
        y_d = (lat - LatWgsRefDeg) / 10000.0;
        x_d = (lng - LngWgsRefDeg) / 10000.0;
        
        // Berechnen der Y-Koordinate
        a=x_d;
        a1=x_d*y_d;
        a2=x_d*y_d*y_d;
        e = 600072.37 + 211455.93 * a - 10938.51 * a1 - 0.36 * a2 - 44.54 * x_d * x_d * x_d;
        
        // Berechnen der X-Koordinate
        a=y_d;
        a1=x_d*x_d;
        a2=y_d*y_d;
        n = 200147.07 + 308807.95 * a + 3745.25 * a1 + 76.63 * a2 - 194.56 * x_d * x_d * y_d + 119.79 * y_d * y_d * y_d;
        
        // Berechnen der H-Koordinate
        h_d = hoehe - 49.55 + 2.73 * x_d + 6.94 * y_d;
        
        CH.type="CH";
        CH.symbol=symbol;
        CH.breite=n;
        CH.laenge=e;
        CH.hoehe=h_d;
        CH.dateTime=dateTime;
        CH.millis=millis;
        
        return CH;
    }
    
    /**
     * Inverse of WGS84toCH1903: expects north in breite and east in laenge and returns a degree
     * copy typed "DD".
     */
    public xGPS CH1903toWGS84() {
        xGPS WGS84=new xGPS(this);
        // Only a non-null type other than "CH" comes back unconverted; null is treated as CH
        // input.
        if (type!=null && !type.equalsIgnoreCase("CH"))
            return WGS84;
        // Umrechnung von CH1903-Projektion nach WGS84
        double x_d = (laenge - 600000.0) / 1000000.0;
        double y_d = (breite - 200000.0) / 1000000.0;
        
        // Berechnen der X-Koordinate
        double lng = 2.6779094 + 4.728982 * x_d + 0.791484 * x_d * y_d + 0.1306 * x_d * y_d * y_d - 0.0436 * x_d * x_d * x_d;
        
        // Berechnen der Y-Koordinate
        double lat = 16.9023892 + 3.238272 * y_d - 0.270978 * x_d * x_d - 0.002528 * y_d * y_d - 0.0447 * x_d * x_d * y_d - 0.0140 * y_d * y_d * y_d;
        
        // Berechnen der H-Koordinate
        double h_d = hoehe + 49.55 - 12.60 * x_d - 22.64 * y_d;
        
        // Umrechnen in Dezimalgrad
        lng = lng * (100.0 / 36.0);
        // The polynomials yield units of 10000", and 10000/3600 = 100/36 turns them into degrees;
        // at the origin lat = 16.9023892*100/36 ≈ 46.951 and lng ≈ 7.4386.
        lat = lat * (100.0 / 36.0);
        
        WGS84.type="DD";
        WGS84.breite=lat;
        WGS84.laenge=lng;
        WGS84.hoehe=h_d;
        
        return WGS84;
    }
    
    /**
     * Planar distance in CH units after projecting both points; differences of 3 in breite and 4
     * in laenge give 5.
     */
    public double dist(xGPS p) {
        xGPS XY1=WGS84toCH1903();
        xGPS XY2=p.WGS84toCH1903();
        double x,y;
        x=XY2.breite-XY1.breite;
        y=XY2.laenge-XY1.laenge;
        return Math.sqrt(x*x+y*y);
    }
    
    /**
     * Like dist, with the projected height difference as a third axis, so differences of 3, 4 and
     * 12 give 13.
     */
    public double dist3(xGPS p) {
        xGPS XY1=WGS84toCH1903();
        xGPS XY2=p.WGS84toCH1903();
        double x,y,z;
        x=XY2.breite-XY1.breite;
        y=XY2.laenge-XY1.laenge;
        z=XY2.hoehe-XY1.hoehe;
        return Math.sqrt(x*x+y*y+z*z);
    }
    
    /**
     * Builds multi-line text with "\n\r" line ends; dateTime must not be null, or getTime throws.
     */
    public String toString() {
        String erg="";
        erg+="Typ:         "+type+"\n\r";
        // Only type "dms" (any case) prints degree-minute-second text; other types print the raw
        // doubles.
        if (type!=null && type.equalsIgnoreCase("dms")) {
            erg+="geo. Breite: "+toDMS(breite)+"\n\r";
            erg+="geo. Laenge: "+toDMS(laenge)+"\n\r";
        } else {
            erg+="geo. Breite: "+breite+"\n\r";
            erg+="geo. Laenge: "+laenge+"\n\r";
        }
        erg+="Hoehe MuM:   "+hoehe+"\n\r";
        erg+="Date / Time: "+dateTime.getTime();
        return erg;
    }
    
    /**
     * Reads all lines of from, copies each run of track point lines into its own trk/trkseg with
     * lat, lon, ele and time, and writes the GPX lines to to.
     */
    public static void g7t2gpx(String from, String to) {
        xFile ff=new xFile();
        ff.open("R", from);
        Vector input=new Vector();
        String a;
        while ((a=ff.read())!=null)
            input.add(a);
        ff.close();
        
        Vector output=new Vector();
        output.add("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\" ?>");
        output.add("<gpx xmlns=\"http://www.topografix.com/GPX/1/1\" creator=\"\" version=\"1.1\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd\">");
        
        int i=0;
        double lat1,lon1,lat2,lon2;
        Date date;
        while (i<input.size()) {
            // suche Start Trackpoints
            if (!((String)input.get(i)).startsWith("N  New Track Log Start - ") && !((String)input.get(i)).startsWith("N  New Track Segment Start") && !((String)input.get(i)).startsWith("T  N")) {
                i++;
                continue;
            }
            output.add(" <trk>");
            // Every track gets this same fixed name.
            output.add("  <name>ACTIVE LOG070209</name>");
            output.add("  <trkseg>");
            i++;
            
            // US symbols let English month abbreviations parse whatever the default locale is.
            SimpleDateFormat dateParser = new SimpleDateFormat( "MMM dd HH:mm:ss yyyy" );
            dateParser.setDateFormatSymbols( new DateFormatSymbols(Locale.US) );
            
            SimpleDateFormat dateFormatter = new SimpleDateFormat( "yyyy-MM-dd" );
            SimpleDateFormat timeFormatter = new SimpleDateFormat( "HH:mm:ss" );
            
            
            
            // Consumes consecutive "T  N" lines; the first other line ends the trkseg and goes
            // back to the outer scan.
            while (i<input.size() && ((String)input.get(i)).startsWith("T  N")) {
                a=(String)input.get(i);
                // The parts after " N" and after " E" are each cut at their second space, keeping
                // "degrees minutes".
                String lat=a.substring(a.indexOf(" N")+2), lon=a.substring(a.indexOf(" E")+2), time, date_s;
                String ele;
                lat=lat.substring(0,lat.indexOf(" ",lat.indexOf(" ")+1)).trim();
                lat1=Double.parseDouble(lat.substring(0, lat.indexOf(" ")));
                lat2=Double.parseDouble(lat.substring(lat.indexOf(" ")));
                
                lon=lon.substring(0,lon.indexOf(" ",lon.indexOf(" ")+1)).trim();
                lon1=Double.parseDouble(lon.substring(0, lon.indexOf(" ")));
                lon2=Double.parseDouble(lon.substring(lon.indexOf(" ")));
                
                // The height is the text between the first " ;" and the next ';'.
                ele=a.substring(a.indexOf(" ;")+2);
                ele=ele.substring(0,ele.indexOf(";")).trim();
                
                date_s=a.substring(a.indexOf(" E")+2);
                // Skips the longitude degrees and minutes and then the weekday, leaving e.g. "Feb
                // 09 10:23:45 2007" up to the ';' for dateParser.
                date_s=date_s.substring(date_s.indexOf(" ",date_s.indexOf(" ")+1)).trim();
                
                date_s=date_s.substring(date_s.indexOf(" ")+1,date_s.indexOf(";")).trim();
                
                date=null;
                try {
                    date=dateParser.parse(date_s);
                } catch (ParseException px) {
                    System.out.println("error parsing \""+date_s+"\"");
                }
                // Zeitstempel im Format yyyy-MM-dd'T'HH:mm:ss'Z'
                time=dateFormatter.format(date)+"T"+timeFormatter.format(date)+"Z";
                
                // Degrees plus minutes/60, e.g. 46 and 2.6478 give about 46.04413.
                output.add("   <trkpt lat=\""+(lat1+lat2/60.0)+"\" lon=\""+(lon1+lon2/60.0)+"\">");
                output.add("    <ele>"+ele+"</ele>");
                output.add("    <time>"+time+"</time>");
                output.add("   </trkpt>");
                i++;
            }
            output.add("  </trkseg>");
            output.add(" </trk>");
        }
        output.add("</gpx>");
        
        // Writes the collected lines in order through a fresh xFile opened for writing.
        ff=new xFile();
        ff.open("W", to);
        for (i=0;i<output.size();i++)
            ff.write((String)output.get(i));
        ff.close();
        
        
    }
}
