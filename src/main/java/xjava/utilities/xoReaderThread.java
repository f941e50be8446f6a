/*
 * Reads the given stream line by line into the public Vector outdat until end of stream; outdat is
 * complete only once run has returned, and an IOException is printed and ends the reading.
 */
package xjava.utilities;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

// reads all lines from input stream into outdat

class xoReaderThread extends Thread 
{
    public Vector outdat = new Vector();
    public BufferedReader buffRea;

    public xoReaderThread(InputStream is) 
    {
        buffRea = new BufferedReader(new InputStreamReader(is));
    }

    public void run() 
    {
        try 
        {
          String line;
          while ((line=buffRea.readLine())!=null) 
          { outdat.add(line);
          }
        } 
        catch (IOException e) 
        {
            System.out.println(e);
        }
    }
}
