/*
 * Hands out increasing int ids starting at 1, one per call, across threads.
 */
package xjava.learning;

/**
 * xSequenceGenerator
 * 
 * 
 */

public class xSequenceGenerator 
{
  
  private static int _id = 1;
  
  
  public synchronized static int createId ()
  {
    return _id++;
  }
}
