/*
 * Keeps an in-memory list of xPattern input/output pairs and saves or loads the whole list as one
 * serialized ArrayList. Loading replaces the current list and accepts only the classes allowed by
 * a fixed deserialization filter.
 */
package xjava.learning;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

/** 
 * xPatternList
 * 
 * 
 */
    
public class xPatternList
{

  /**
   * Allows ArrayList, classes of the xjava.learning package and java.lang classes, and rejects
   * every other class through the final !*.
   */
  private static final ObjectInputFilter PATTERN_FILTER =
    ObjectInputFilter.Config.createFilter("java.util.ArrayList;xjava.learning.*;java.lang.*;!*");

  private ArrayList<xPattern> _list = new ArrayList<xPattern>();


  public xPatternList()
  {
  }


  public xPatternList(
    File                       pattern_file
  )
  throws IOException ,FileNotFoundException ,ClassNotFoundException
  {
    // Loads the list from the file at construction; any read or class error propagates to the
    // caller.
    this.reader(pattern_file);
  }


  public void add(
    xPattern                   pattern
  )
  {
    _list.add(pattern);
  }
  
  public void add(
    double[]                   inputz_value,
    double[]                   outputz_value
  )
  {
    _list.add(new xPattern(inputz_value,outputz_value));
  }

  public xPattern get(
    int                        index
  )
  {
    return _list.get(index);
  }


  public int size ()
  {
    return _list.size();
  }


  public void writer(
    File                       pattern_file
  )
  throws IOException ,FileNotFoundException
  {
    ObjectOutputStream os = new ObjectOutputStream(new FileOutputStream(pattern_file));
    os.writeObject(_list);
    os.close();
  }

  
  /**
   * The cast is unchecked, so element types are not verified until items are used as xPattern.
   */
  @SuppressWarnings("unchecked")
  public void reader(
    File                       pattern_file
  )
  throws IOException ,FileNotFoundException ,ClassNotFoundException 
  {
    ObjectInputStream is = new ObjectInputStream(new FileInputStream(pattern_file));
    is.setObjectInputFilter(PATTERN_FILTER);
    // Replaces the whole list rather than appending to it.
    _list = (ArrayList<xPattern>)is.readObject();
    is.close();
  }

}
