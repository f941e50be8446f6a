/*
 * Lists the files of a test-image folder, shuffles them and prints each path as an 'ImageN =
 * C:\\Data\\...' line with doubled backslashes.
 */
import java.util.Date;
import java.util.Random;

import xjava.utilities.xUtil;

public class xzTestbilder {

  public static void main(String[] args) {

    String[] eins = xUtil.listFiles("W:/Testbilder", null);
    
    long tick = (new Date()).getTime();
    Random rand = new Random( tick);
    String[] zwei = new String[eins.length];
    int ii = 0;
    
    
    // Dateien in zufälliger Reihenfolge umsortieren
    while (ii < eins.length) {
      
      // Random picks repeat until an unused entry is hit; taken entries become null, so the loop
      // ends once every file has been moved exactly once.
      int b = rand.nextInt( eins.length);   
      if (eins[b] != null) {
        zwei[ii++] = eins[b];
        eins[b] = null;
      }
    }
    
      String[] drei = zwei;
    
    
    for (int i = 0; i < drei.length; ++i) {
  
      // Every path must contain Testbilder, since an indexOf of -1 would make substring throw.
      drei[i] = drei[i].substring( drei[i].indexOf( "Testbilder"));
      
      // Backslashes and slashes become '@' so each separator can be found and replaced in turn.
      drei[i] = drei[i].replace( '\\', '@').replace( '/', '@');
      while (drei[i].indexOf( '@') >= 0) {
        drei[i] = "Image" + i + " = " + "C:\\\\Data\\\\" +
            drei[i].substring( 0, (drei[i].indexOf( '@'))) +
            "\\\\" + drei[i].substring( drei[i].indexOf( '@') + 1);    
      }
      System.out.println( drei[i]);
      
    }
    
  }
}
