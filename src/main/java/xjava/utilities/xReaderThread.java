package xjava.utilities;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

/**
 * Reads a stream to its end and keeps one entry per line in outdat. Read outdat only after join,
 * because the Vector is filled while the thread runs.
 */
class xReaderThread extends Thread {

  public Vector outdat = new Vector();
  public BufferedReader buffRea;

  public xReaderThread(InputStream inpStr) {
  //----------------------------------------
    buffRea = new BufferedReader(new InputStreamReader(inpStr));
  }

  public void run() {
  //------------------
    try {
      String str;
      while ((str = buffRea.readLine()) != null) {
        outdat.add(str);
      }
    } catch(IOException exc) {
      // A read error ends the loop, and the lines read before it stay in outdat.
      System.out.println(exc);
    }
  }

} // xReaderThread
