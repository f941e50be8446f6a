/*
 * Loads a G7ToWin version 2 track file into xGPS points grouped by track and segment, then hands
 * them out as flat arrays or as vectors. The constructor reads every line, then makes three passes
 * over them. The first pass counts track headers, the second counts segments per track, and the
 * third sizes each segment from the run of "T " lines under its header and parses those lines.
 * Every getter walks the same track, segment, point order. normalize rewrites the shared xGPS
 * objects in place, so arrays already returned by getDataOri, getDataTracks or getDataAll also
 * show the new values.
 */
import javax.vecmath.Vector3f;
import javax.vecmath.Vector4f;

import xjava.file.xFile;

public class xG7T3D {
   
   /**
    * Indexed as [track][segment][point]. It stays null until the constructor completes.
    */
   xGPS[][][] gps = null;
   
   public static void main(String[] args) {
      String dir = "C:/Data/Muster/Diverses/xGarminDaten/Touren/G7/";
      String file = dir + "20030926_FlugStockberg.g7t";
      xG7T3D g7t3D = new xG7T3D(file);
      g7t3D.print();
   }
   
   public xG7T3D(String file) {
      xFile g7t = new xFile();
      g7t.open("R", file);
      // The array is sized by xFile.length(). Each line read fills the next slot in file order.
      String[] data = new String[g7t.length()];
      String line;
      int n = 0;
      while ((line = g7t.read()) != null)
           data[n++] = line;
      g7t.close();
      
      if (!(data[0].equals("Version 2:G7T") && data[3].equals("D WGS-84")))
           throw new IllegalArgumentException("must be a G7ToWin file version 2:G7T");
      
      String coord = "";
      String height = "";
      if (data[4].equals("M DMM"))
           coord = "DMM";
      if (data[6].startsWith("A Feet"))
           height = "foot";
      else if (data[6].startsWith("A Meters"))
           height = "meter";
      
      int tracks = 0;
      for (int i = 0; i < data.length; i++)
           if (data[i].startsWith("N  New Track Log Start - "))
                tracks++;
      // Each track starts with one segment, for the points between its track header and its first
      // segment header. Every segment header adds one more: a track header followed by two segment
      // headers gives 3 segments.
      int[] segments = new int[tracks];
      int t = -1;
      for (int i = 0; i < tracks; i++)
           segments[i] = 1;
      for (int i = 0; i < data.length; i++) {
           if (data[i].startsWith("N  New Track Log Start - ")) t++;
           if (data[i].startsWith("N  New Track Segment Start")) segments[t]++;
      }
      gps = new xGPS[tracks][][]; 
      for (int i = 0; i < tracks; i++)
           gps[i] = new xGPS[segments[i]][];
      // This pass uses the same counters again. t moves to the next track on each track header,
      // and s restarts at 0 there and goes up on each segment header, so the indices match the
      // sizes from the pass above.
      t = -1;
      int s = 0;
      int p = 0;
      for (int i = 0; i < data.length; i++) {
           if (data[i].startsWith("N  New Track Log Start - ")) {
                t++;
                s = 0;
           }
           if (data[i].startsWith("N  New Track Segment Start"))
                s++;
           // The prefix "N  New Track " matches both track and segment headers. Each header
           // therefore allocates the current segment with exactly as many slots as there are
           // consecutive "T " lines directly after it. A track header followed at once by a
           // segment header leaves segment 0 as an empty array, not null.
           if (data[i].startsWith("N  New Track ")) {
                int j = 0;
                while ((i+j+1 < data.length) && (data[i+j+1].startsWith("T ")))
                     j++;
                gps[t][s] = new xGPS[j];
                p = 0;
           }
           // p was reset by the last header and counts only the contiguous "T " lines counted for
           // this segment.
           if (data[i].startsWith("T "))
                gps[t][s][p++] = new xGPS(data[i], coord, height);
      }
   }
   
   /**
    * Returns the internal array itself, so changes made through it change this object.
    */
   public xGPS[][][] getDataOri() {
      return this.gps;
   }
   
   /**
    * For each track, one pass sums the segment lengths to size the result and a second pass copies
    * the same xGPS references in segment order.
    */
   public xGPS[][] getDataTracks() {
      xGPS[][] tracks = new xGPS[gps.length][];
      
      for (int trackNo = 0; trackNo < gps.length; trackNo++) {
           int length = 0;
           for (int segNo = 0; segNo < gps[trackNo].length; segNo++)
                length += gps[trackNo][segNo].length;
           tracks[trackNo] = new xGPS[length];
           int n = 0;
           for (int segNo = 0; segNo < gps[trackNo].length; segNo++)
                for (int posNo = 0; posNo < gps[trackNo][segNo].length; posNo++)
                     tracks[trackNo][n++] = gps[trackNo][segNo][posNo];
      }
      
      return tracks;
   }
   
   public xGPS[] getDataAll() {
      int length = 0;
      for (int trackNo = 0; trackNo < gps.length; trackNo++)
           for (int segNo = 0; segNo < gps[trackNo].length; segNo++)
                length += gps[trackNo][segNo].length;
      xGPS[] all = new xGPS[length];
      
      int n = 0;
      for (int trackNo = 0; trackNo < gps.length; trackNo++)
           for (int segNo = 0; segNo < gps[trackNo].length; segNo++)
                for (int posNo = 0; posNo < gps[trackNo][segNo].length; posNo++)
                     all[n++] = gps[trackNo][segNo][posNo];
      
      return all;
   }
   
   /**
    * x takes breit, y takes hoch and z takes hoehe, each narrowed to float.
    */
   public Vector3f[] getPntsAll() {
      int length = 0;
      for (int trackNo = 0; trackNo < gps.length; trackNo++)
           for (int segNo = 0; segNo < gps[trackNo].length; segNo++)
                length += gps[trackNo][segNo].length;
      Vector3f[] all = new Vector3f[length];
      
      int n = 0;
      for (int trackNo = 0; trackNo < gps.length; trackNo++)
           for (int segNo = 0; segNo < gps[trackNo].length; segNo++)
                for (int posNo = 0; posNo < gps[trackNo][segNo].length; posNo++)
                                                                                                                                     all[n++] = new Vector3f((float)gps[trackNo][segNo][posNo].breit,
                                                                                                        (float)gps[trackNo][segNo][posNo].hoch,
                                                                                                        (float)gps[trackNo][segNo][posNo].hoehe);
      
      return all;
   }
   
   public long[] getMillisAll() {
      int length = 0;
      for (int trackNo = 0; trackNo < gps.length; trackNo++)
           for (int segNo = 0; segNo < gps[trackNo].length; segNo++)
                length += gps[trackNo][segNo].length;
      long[] all = new long[length];
      
      int n = 0;
      for (int trackNo = 0; trackNo < gps.length; trackNo++)
           for (int segNo = 0; segNo < gps[trackNo].length; segNo++)
                for (int posNo = 0; posNo < gps[trackNo][segNo].length; posNo++)
                                                                                                                 all[n++] = gps[trackNo][segNo][posNo].millis;
      
      return all;
   }
   
   /**
    * w carries millis as a float. Raw epoch milliseconds are far above float's 24-bit precision
    * and lose tens of seconds. After normalize the times are smaller offsets, which float holds
    * more exactly.
    */
   public Vector4f[] getPntsMillisAll() {
      int length = 0;
      for (int trackNo = 0; trackNo < gps.length; trackNo++)
           for (int segNo = 0; segNo < gps[trackNo].length; segNo++)
                length += gps[trackNo][segNo].length;
      Vector4f[] all = new Vector4f[length];
      
      int n = 0;
      for (int trackNo = 0; trackNo < gps.length; trackNo++)
           for (int segNo = 0; segNo < gps[trackNo].length; segNo++)
                for (int posNo = 0; posNo < gps[trackNo][segNo].length; posNo++)
                     all[n++] = new Vector4f((float)gps[trackNo][segNo][posNo].breit,
                                                                                                            (float)gps[trackNo][segNo][posNo].hoch,
                                                                                                            (float)gps[trackNo][segNo][posNo].hoehe,
                                                                                                                                     (float)gps[trackNo][segNo][posNo].millis);
      
      return all;
   }
   
   /**
    * The first pass finds the minimum and maximum of every field over all points. The second pass
    * rewrites each point. Horizontal values map into [-c/2, c/2] along the wider axis, height into
    * [-cc/2, cc/2], and time is either scaled to [0, zeit] when zeit > 0 or shifted to start at 0.
    */
   public void normalize(double c, double cc, long zeit) {
      // Any real coordinate replaces these starting bounds. With no points they stay, but nothing
      // is rewritten either.
      double min_b = 1E38;
      double max_b = -1E38;
      double min_h = 1E38;
      double max_h = -1E38;
      double min_H = 1E38;
      double max_H = -1E38;
      long min_t = Long.MAX_VALUE;
      long max_t = Long.MIN_VALUE;
      for (int trackNo = 0; trackNo < gps.length; trackNo++)
           for (int segNo = 0; segNo < gps[trackNo].length; segNo++)
                for (int pntNo = 0; pntNo < gps[trackNo][segNo].length; pntNo++) {
                     double b = gps[trackNo][segNo][pntNo].breit;
                     double h = gps[trackNo][segNo][pntNo].hoch;
                     double H = gps[trackNo][segNo][pntNo].hoehe;
                                                                                                     long t = gps[trackNo][segNo][pntNo].millis;
                     min_b = (b < min_b) ? b : min_b;
                     max_b = (b > max_b) ? b : max_b;
                     min_h = (h < min_h) ? h : min_h;
                     max_h = (h > max_h) ? h : max_h;
                     min_H = (H < min_H) ? H : min_H;
                     max_H = (H > max_H) ? H : max_H;
                     min_t = (t < min_t) ? t : min_t;
                     max_t = (t > max_t) ? t : max_t;
      }
      
      double dx = max_b - min_b;
      double dy = max_h - min_h;
      double dz = max_H - min_H;
      long   dt = max_t - min_t;
      // Both horizontal axes are divided by the larger span so the shape keeps its proportions,
      // and (dm-dx)/2 centres the narrower axis. Example: dx=2, dy=1, c=100 gives breit from -50
      // to 50, while hoch goes through (h-min+0.5)/2 into [0.25, 0.75] and ends at -25 to 25.
      double dm = dx > dy ? dx : dy;
      for (int trackNo = 0; trackNo < gps.length; trackNo++) {
           for (int segNo = 0; segNo < gps[trackNo].length; segNo++) {
                for (int pntNo = 0; pntNo < gps[trackNo][segNo].length; pntNo++) {
                     gps[trackNo][segNo][pntNo].breit = c * (((gps[trackNo][segNo][pntNo].breit-min_b+(dm-dx)/2.)/dm) - 0.5);
                     gps[trackNo][segNo][pntNo].hoch  = c * (((gps[trackNo][segNo][pntNo].hoch-min_h+(dm-dy)/2.)/dm) - 0.5);
                     // Height is scaled on its own span dz. If every point has the same height, dz
                     // is 0 and the result is NaN.
                     gps[trackNo][segNo][pntNo].hoehe = cc * ((gps[trackNo][segNo][pntNo].hoehe-min_H)/dz - 0.5);
                     // With zeit > 0 the earliest point becomes 0 and the latest becomes zeit.
                     // Otherwise times become plain millisecond offsets from the earliest point.
                     if (zeit > 0)
                          gps[trackNo][segNo][pntNo].millis =(long)((double)zeit*(gps[trackNo][segNo][pntNo].millis-min_t)/dt);
                     else
                          gps[trackNo][segNo][pntNo].millis = gps[trackNo][segNo][pntNo].millis - min_t;
                }
           }
      }
   }
   
   /**
    * Prints a marker before each track and segment and then each point's toString. The added
    * "\n\r" comes on top of println's own line break.
    */
   public void print() {
      for (int t = 0; t < gps.length; t++) {
           System.out.println("new Track\n\r");
           for (int s = 0; s < gps[t].length; s++) {
                System.out.println("new Segment\n\r");
                for (int p = 0; p < gps[t][s].length; p++)
                     System.out.println(gps[t][s][p] + "\n\r");
           }
      }
   }
}
