/*
 * Times xStripes.waveletFilt on square images of random values and prints the sample count and
 * elapsed milliseconds for each size. Sides grow by 100, from 100 to 9900, over 99 runs.
 */
import java.util.Date;
import java.util.Random;

import xjava.filter.xStripes;

public class xzStripesComputationTime{
  
  public static void main(String[] args){
    
    long tick = (new Date()).getTime();
    Random rand = new Random(tick);

    int size  = 100;
    int Nsize = 100;
      // Schrittweite der Bildgröße und Anzahl der Durchläufe
    String waveletname = "db1";
    int[] levels = {0, 1, 2, 3};
    double threshold = 0.2;  
    // The char 'f' is held as an int and cast back for the call.
    int boundary = 'f';
    boolean change = false;
    boolean ctransform = false;
    //***************************** Parameter ***************************************
    
    for (int n = 1; n < Nsize; n++) {
      
      int width = n * size;
      int height = n * size;
      double seq[] = new double[width * height];
      
      for (int i = 0; i < seq.length; i++) {
        // Values are uniform in [0, 255).
        seq[i] = 255 * rand.nextDouble();
      }
      
      // Only the filter call is timed, not the filling of seq.
      long beginn = System.currentTimeMillis();
  
      xStripes.waveletFilt (width, height, seq, waveletname, levels, threshold, 
                       (char) boundary, "sym", change, ctransform);
      long ende = System.currentTimeMillis();
      long zeit = ende-beginn;
      System.out.println (seq.length  + "    " + zeit);
    }
  }
}
