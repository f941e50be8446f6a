package xjava.utilities;

import java.io.InputStream;
import java.util.Vector;

/**
 * Drains a process's stdout and stderr on two inner threads. outDat and errDat are null until run
 * has joined both threads.
 */
class xReader extends Thread {

  public InputStream       stdOut;
  public InputStream       stdErr;
  public xReaderThread stdOutReader;
  public xReaderThread stdErrReader;
  public Vector            outDat;
  public Vector            errDat;

  public xReader(Process pro) {
  //--------------------------
    stdOut = pro.getInputStream();
    stdErr = pro.getErrorStream();
  }

  public void run() {
  //-----------------
    stdOutReader = new xReaderThread(stdOut);
    stdOutReader.start();
    stdErrReader = new xReaderThread(stdErr);
    stdErrReader.start();
    try {
      stdOutReader.join();
      stdErrReader.join();
    } catch (InterruptedException e) {
    }
    outDat = stdOutReader.outdat;
    errDat = stdErrReader.outdat;
    // Prints the number of stdout and stderr lines as a trace.
    System.out.println(outDat.size()+", "+errDat.size());
  } // run

} // xReader
