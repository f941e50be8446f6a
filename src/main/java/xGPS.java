/*
 * Parses one "T " line of a G7T track into two coordinates in degrees, an elevation and a
 * timestamp. The line is cut at the first 'E' and at ';' separators. The text after 'E' is then
 * split on spaces into the second coordinate and a date of weekday, month, day, time and year.
 * Each coordinate is whole degrees plus decimal minutes. The field between the first and second
 * ';' is the elevation.
 */
import java.util.Calendar;

public class xGPS {
   
   public double hoch;
   public double breit;
   public double hoehe;
   public Calendar dateTime;
   public long millis;
   
   public xGPS(String P, String F, String H) {
      String[] days   = {"Mon","Tue","Wed","Thu","Fri","Sat","Sun"};
      String[] months = {"Jan","Feb","Mar","Apr","May","Jun","Jul","Aug","Sep","Oct","Nov","Dec"};
      // Drops the leading record letter. pb then skips one more character and takes the text up to
      // 'E' as the first coordinate.
      P = P.substring(1).trim();
      String pb = P.substring(1,P.indexOf('E')).trim();
      P = P.substring(P.indexOf('E'));
      // ph first drops two space-separated tokens to leave the date text pt. It is then rebuilt
      // from the full field and cut before pt, leaving only the degree and minute tokens.
      String ph = P.substring(1,P.indexOf(';')).trim();
      ph = ph.substring(ph.indexOf(' ')).trim();
      String pt = ph.substring(ph.indexOf(' ')).trim();
      ph = P.substring(1,P.indexOf(';')).trim();
      ph = ph.substring(0,ph.indexOf(pt)).trim();
      P = P.substring(P.indexOf(';')+1);
      String pH = P.substring(0,P.indexOf(';'));
      // Degrees plus minutes over 60: "47 12.345" gives 47 + 12.345/60 = 47.20575.
      this.hoch  = Integer.parseInt(pb.substring(0,pb.indexOf(' '))) +
                   Double.parseDouble(pb.substring(pb.indexOf(' ')))/60.;
      this.breit = Integer.parseInt(ph.substring(0,ph.indexOf(' '))) +
                   Double.parseDouble(ph.substring(ph.indexOf(' ')))/60.;
      // Wochentag
      String wtag = pt.substring(0,pt.indexOf(' '));
      int tag = 0;
      while ((tag < 7) && (!wtag.equals(days[tag])))
         tag++;
      if (tag == 7)
         tag = -1;
      // Monat
      pt = pt.substring(pt.indexOf(' ')).trim();
      String monat = pt.substring(0,pt.indexOf(' '));
      int mon = 0;
      while ((mon < 12) && (!monat.equals(months[mon])))
         mon++;
      if (mon == 12)
         mon = -1;
      mon++;
      // Tag
      pt = pt.substring(pt.indexOf(' ')).trim();
      int einTag = Integer.parseInt(pt.substring(0,pt.indexOf(' ')));
      // Jahr
      pt = pt.substring(pt.indexOf(' ')).trim();
      // After the day, pt holds the time and then the year. The year is the last token and the
      // time the first.
      int jahr = Integer.parseInt(pt.substring(pt.lastIndexOf(" ")).trim());
      // Zeit
      pt = pt.substring(0,pt.indexOf(' ')).trim();
      int stunde = Integer.parseInt(pt.substring(0,pt.indexOf(':')));
      pt = pt.substring(pt.indexOf(':')+1);
      int minute = Integer.parseInt(pt.substring(0,pt.indexOf(':')));
      pt = pt.substring(pt.indexOf(':')+1);
      int sekunde = Integer.parseInt(pt);
      // Calendar.getInstance uses the default time zone, so millis depends on where the code runs.
      this.dateTime = Calendar.getInstance();
      this.dateTime.set(jahr,mon-1,einTag,stunde,minute,sekunde);
      this.millis = dateTime.getTimeInMillis();
      // Hoehe Meereshoehe
      this.hoehe = Double.parseDouble(pH);
   }
   
   public String toString() {
      String S = "";
      S = S + "geo. Hoehe:  " + this.hoch + "\n\r";
      S = S + "geo. Breite: " + this.breit + "\n\r";
      S = S + "Hoehe MuM:   " + this.hoehe + "\n\r";
      S = S + "Date / Time: " + this.dateTime.getTime();
      return S;
   }
}
