/*
 * Runs a text file of MATLAB commands in a MATLAB session driven by matlabcontrol and copies the
 * results into Java arrays. main reads its options through xArgs and builds an instance with the
 * command file, search paths and log file. Every constructor except the empty one calls read() at
 * once. read() connects a proxy, adds the search paths, calls xReadSinglePositions, and fills
 * three parallel arrays of commands, names and data, reshaping numeric results by their
 * dimensions. print() and printDouble1 then write those arrays as text to standard output.
 */
package xjava.xDiverse.Hilti;

import matlabcontrol.MatlabProxy;
import matlabcontrol.MatlabProxyFactory;
import matlabcontrol.MatlabProxyFactoryOptions;
import matlabcontrol.extensions.MatlabNumericArray;
import matlabcontrol.extensions.MatlabTypeConverter;

import xjava.utilities.xArgs;

// --------------------------------------------------------------------------------
//
public class xReadMatlab {
// Reaches out to Matlab from JAVA using the 'MatlabControl' software:
// evaluates the Matlab commands of a text file with the Matlab function 'xReadSinglePositions'
// and retrieves the commands, the variable names and the resulting data.
//
// Usage:
//
// xReadMatlab matlab = new xReadMatlab();
// matlab.matFilnam = "E:/Data/Jane/xjava/xDiverse/Hilti/xx.txt";
// matlab.logFilnam = "E:/Data/Jane/xjava/xDiverse/Hilti/xxx.log";
// matlab.matPath   = new String[]{"E:/Data/Jane/Matlab/Utilities/"
//                                ,"E:/Data/Jane/Matlab/UltraSound/"
//                                } ;
// matlab.read();
// matlab.print();
  public static void main (String[] argv) {
    String matFile  = "E:/Data/Jane/xjava/xDiverse/Hilti/xx.txt";
    String logFile  = "E:/Data/Jane/xjava/xDiverse/Hilti/xReadMatlab.log";
    String matPaths[] = new String[]{"E:/Data/Jane/Matlab/Utilities/"
                                    ,"E:/Data/Jane/Matlab/UltraSound/"
                                    };
    boolean verbose = false;

    if ( argv.length==0 ) { argv = new String[]{"-u"}; }
    Object args[] = xArgs.getArgs  // Interpret text after command line arguments accordingly
                   (argv
                   ,"xjava.xDiverse.Hilti.xReadMatlab"                                                             // Start of the help text
                   ,"Reads and interprets text files containing Matlab commands producing some output data"
                  +", retreive resulting data.  This software needs an installed Matlab,"
                  +" including the Matlab functions 'xReadSinglePositions.m' and 'xTextReadPlus.m'."
                  +"  The location of these functions should be defined by using the option '-p'."
                   ,new xArgs()
                     .put("-i  <matFilnam>" ,'s' ,"File name containing Matlab commands yielding some output data"
                                                 +"(Default: " + matFile +  ")"                                       )
                     .put("-l  <logFilnam>" ,'s' ,"Log file name (optional)"
                                                 +"(Default: " + logFile +  ")"                                       )
                     .put("-p  <matPaths>"  ,'s' ,"Matlab path(s) where Matlab functions "
                         +"'xReadSinglePositions.m' and 'xTextReadPlus.m' can be found (more than one is possible)."
                         +"  (Default: '" + String.join("', '", matPaths) + "')"                                    ,0)
                     .put("-v"              ,'b' ,"Verbose?  (Default: " + verbose + ")"                             )
                   );
                     // The returned array has one slot per option, in the order they were put (-i,
                     // -l, -p, -v); a null slot means the option was absent and the default above
                     // is kept.
                     int i=0;
                   if ( args[i++]!=null ) { matFile  = (String  )args[i-1]; }                 // By sequence of occurrence
                   if ( args[i++]!=null ) { logFile  = (String  )args[i-1]; }                 // By sequence of occurrence

                   if ( args[i++]!=null ) { matPaths = (String[])args[i-1];                   // By sequence of occurrence
                                            // Backslashes become forward slashes so the paths can
                                            // be placed inside the MATLAB addpath string that
                                            // read() builds.
                                            for ( int j=0; j<matPaths.length; j++ ) { matPaths[j] = matPaths[j].replace('\\','/'); }
                                          }
                   // verbose starts false, so giving -v turns printing on.
                   if ( args[i++]!=null ) { verbose  = !verbose; }                            // Toggle (default is 'false')

    // This constructor runs read() itself, so the results are already fetched when print() is
    // called.
    xReadMatlab matlab = new xReadMatlab(matFile, matPaths, logFile);
    if ( verbose ) { matlab.print(); }
  }
// --------------------------------------------------------------------------------
// Instance variables
// --------------------------------------------------------------------------------
  public  boolean       doHidden      = true;               // Default option
  /**
   * 60000 gives getProxy one minute to obtain a session.
   */
  public  long          proxyTimeout  = 60000L;             // 1/1000's of s
  public  String        matFilnam     = null;               // File containing the Matlab commands
  public  String        logFilnam     = null;               // Log file of the proxy factory (optional)
  /**
   * ooCmd, ooVar and ooDat are parallel: entry i holds the command, variable name and value of the
   * i-th output. All three stay null until read() gets that far, and print() checks for this.
   */
  public  String        ooCmd[]       = null;               // Outcomes of the proxy.eval() call
  public  String        ooVar[]       = null;               // Outcomes of the proxy.eval() call
  public  Object        ooDat[]       = null;               // Outcomes of the proxy.eval() call
  /**
   * Set by read() and only disconnected, not exited, when reading finishes.
   */
  public  MatlabProxy   proxy         = null;               //
  public  String        matPath[]     = null;               // Add path
// --------------------------------------------------------------------------------
  public xReadMatlab() {
  }
  /**
   * Each constructor with arguments stores them and calls read() immediately; with the empty one,
   * the caller sets the public fields and then calls read().
   */
  public xReadMatlab(String matFilnam) {
    this.matFilnam = matFilnam;
    read();
  }
  public xReadMatlab(String matFilnam,String logFilnam) {
    this.matFilnam = matFilnam;
    this.logFilnam = logFilnam;
    read();
  }
  public xReadMatlab(String matFilnam,String matPath[]) {
    this.matFilnam = matFilnam;
    this.matPath   = matPath;
    read();
  }
  public xReadMatlab(String matFilnam,String matPath[],String logFilnam) {
    this.matFilnam = matFilnam;
    this.matPath   = matPath;
    this.logFilnam = logFilnam;
    read();
  }
  // Doubles single quotes so the text stays inside a Matlab string literal
  private static String quote(String s) {
    // Example: a path it's/dir becomes it''s/dir, which MATLAB reads back as the original text.
    return s==null ? null : s.replace("'", "''");
  }
  /**
   * Builds the factory options, connects, adds each matPath folder and runs xReadSinglePositions
   * on matFilnam into cmdsOut, namsOut and varsOut. It then copies each entry out by its cell
   * index. Any exception is printed and swallowed, so the output arrays may stay null or be only
   * partly filled.
   */
  public void read() {
    MatlabProxyFactory factory = null;
    MatlabProxyFactoryOptions options = null;

    // The two option sets differ only in the log file, so a null or empty logFilnam leaves logging
    // off. setUsePreviouslyControlledSession(true) lets the factory reuse a MATLAB session left
    // running by an earlier connection instead of starting a new one.
    if ( logFilnam!=null && logFilnam.length()>0 ) {                            // Need a log file name
         options = new MatlabProxyFactoryOptions.Builder()
                     .setHidden(doHidden)
                     .setLogFile(logFilnam)
                     .setProxyTimeout    (proxyTimeout                     )
                     .setUsePreviouslyControlledSession(true               )
                     .build();
       } else {
         options = new MatlabProxyFactoryOptions.Builder()
                     .setHidden(doHidden)
                     .setProxyTimeout    (proxyTimeout                     )
                     .setUsePreviouslyControlledSession(true               )
                     .build();
    }
    factory = new MatlabProxyFactory(options);
    try {
      proxy = factory.getProxy();
        // The converter is used only for numeric results, to learn their shape, because
        // getVariable hands them back as a plain double[].
        MatlabTypeConverter converter = new MatlabTypeConverter(proxy);

        if ( matPath!=null ) {                                       
          for ( int i=0; i<matPath.length; i++ ) {
            // genpath includes every subfolder; the folders must be added before the call below so
            // MATLAB can find xReadSinglePositions and its helper function.
            proxy.eval("addpath(genpath('"+quote(matPath[i])+"'));");
          }
        }  
        proxy.eval("[cmdsOut,namsOut,varsOut]=xReadSinglePositions('"+quote(matFilnam)+"');");

        // The number of names in namsOut sets how many outputs are read, and ooCmd and ooDat are
        // sized to match.
        ooVar = (String[])               proxy.getVariable("namsOut"); // it's an Object
        ooCmd = new String[ooVar.length];
        ooDat = new Object[ooVar.length];

        for ( int i=0; i<ooVar.length; i++ ) {
          // MATLAB cell indices start at 1, so Java entry i is cell {i+1}; ooVar[i] is overwritten
          // here with that single name.
          ooCmd[i] = (String)                        proxy.getVariable("cmdsOut{"+(i+1)+"}"       );
          ooVar[i] = (String)                        proxy.getVariable("namsOut{"+(i+1)+"}"       );
          Object ooDatSingle = proxy.getVariable("varsOut{"+(i+1)+                         "}");

          if ( ooDatSingle instanceof double[] ) {
            MatlabNumericArray     matone  = converter.getNumericArray("varsOut{"+(i+1)+"}");
            int[]              matonedim   = matone .getLengths    (); // dimensional data: # rows, # cols, * var names

            // A 1xN or Nx1 matrix is treated as one-dimensional: lengths {1,5} become {5} and
            // {3,1} become {3}, while {2,3} stays two-dimensional.
            if ( matonedim.length==2 && (matonedim[0]==1 || matonedim[1]==1) ) {    // Row or column vector
                 matonedim = new int[]{matonedim[0]*matonedim[1]};
            }
            // A dimension count other than 1, 2 or 3 matches no case and leaves ooDat[i] null.
            switch ( matonedim.length ) {
              // The double[] already fetched holds the vector's values in order, so it is stored
              // as is.
              case 1  :  ooDat[i] = (double[])ooDatSingle              ; break;     // 1-d array
              case 2  :  ooDat[i] = matone.getRealArray2D(); break;     // 2-d array
              case 3  :  {
                           // The target sizes come from the first row and column. The loops copy
                           // element [r][c][o] to [o][r][c], so a 4x5x7 array becomes 7 slices of
                           // 4x5 each.
                           double matonedatim[][][] = matone.getRealArray3D(); // Is supposed to return dimensions #rows,#col,#obs
                           // Move the last dimension to the front
                           double matthedatim[][][] = new double[matonedatim[0][0].length][matonedatim.length][matonedatim[0].length];
                           for ( int j1=0; j1<matonedatim.length   ; j1++ ) {
                            for ( int j2=0; j2<matonedatim[j1].length; j2++ ) {
                             for ( int j3=0; j3<matonedatim[j1][j2].length; j3++ ) {
                              matthedatim[j3][j1][j2] = matonedatim[j1][j2][j3];
                          } } }
                           ooDat[i] = matthedatim;
                         }              break;              // 3-d array : # obs, * # rows, # cols
            }
          } else           {
            // Strings, cell arrays and other non-numeric results are stored as getVariable returns
            // them.
            ooDat[i] = proxy.getVariable("varsOut{"+(i+1)+"}");
          }
        }
    
    // disconnect detaches from MATLAB without closing it; it runs only if every step above
    // succeeded.
    proxy.disconnect();
  } catch (Exception e) {    System.out.println(e);
  }
  }
  public void print() {
                   // Use the two-argument form for a different number of values per line.
                   print(10);                                       // 10 columns in a line
  }
  /**
   * pf is the number of values per printed line and is passed on to printDouble1. Each output is
   * written as "index - name = " followed by its value. Nothing is printed unless read() filled
   * all three arrays.
   */
  public void print(int pf) {
    if ( ooCmd==null || ooVar==null || ooDat==null ) { return; }
    System.out.println("File name: "+ matFilnam);
    for ( int i=0; i<ooCmd.length; i++ ) {
      System.out.print(""+i+" - " + ooVar[i] + " = ");
      if     ( ooDat[i] instanceof double[]       ) {
               // Vectors with more than one value start on a new line; a single value stays after
               // the "=".
               double oo[] = (double[])ooDat[i]; if ( oo.length>1 ) { System.out.println(); }
               printDouble1(oo,pf);
               System.out.println();
      } else if(ooDat[i] instanceof double[][]     ) {
               // Each row goes on its own line, ended by ";".
               double oo[][] = (double[][])ooDat[i]; if ( oo.length>1 ) { System.out.println(); }
               for ( int j=0; j<oo.length; j++ ) {
                 printDouble1(oo[j],pf);
                 System.out.println(";");
               }
      } else if ( ooDat[i] instanceof double[][][] ) {
               double oo[][][] = (double[][][])ooDat[i];
               // 3-D data is printed slice by slice along its first dimension, which holds the
               // observations after the reshape in read().
               for ( int k=0; k<oo.length; k++ ) {
                 double ook[][] = oo[k]; if ( ook.length>1 ) { System.out.println(); }
                 for ( int j=0; j<ook.length; j++ ) {
                   printDouble1(ook[j],pf);
                   System.out.println(";");
                 }
               }
                 
      } else if ( ooDat[i] instanceof String       ) {
               String oo     = (String    )ooDat[i];
               System.out.println("'"+   oo             +"'");
      } else if ( ooDat[i] instanceof String[]     ) {
               // A String[] with more than one element is wrapped in braces, with one quoted
               // string per line.
               String oo[   ] = (String[  ])ooDat[i]; if ( oo.length>1 ) { System.out.println("{"); }
               for ( int j=0; j<oo.length; j++ )
               { System.out.println("      '"+oo[j]+"'");
               } if ( oo.length>1 ) { System.out.println("    }"); }
      } else if ( ooDat[i] instanceof Object[]     ) {
               // Object[] is treated as a list of string lists. String[] elements are printed
               // quoted, other elements print nothing, and "},{" separates neighbouring elements
               // inside "{{" and "}}".
               Object oo[ ] = (Object[])ooDat[i]; if ( oo.length>1 ) { System.out.println("{{"); }
               for ( int j=0; j<oo.length; j++ ) {
                 if ( oo[j] instanceof String[] ) {
                    String ojj[   ] = (String[  ])oo[j];
                    for ( int k=0; k<ojj.length; k++ )
                    { System.out.println("        '"+ojj[k]+"'");     // List of a list of strings,
                    }
                 }
                       if ( j< oo.length-1 ) { System.out.println("      },{");
                 }
               } if ( oo.length>1 ) { System.out.println("    }}"); }
      }
    }
  }
  /**
   * Prints the values comma-separated, pf per line, so pf must be positive. With pf 10, index 0 is
   * indented by four spaces and indices 1 to 8 get a leading comma. Index 9 ends with a comma and
   * a line break unless it is the last value, and index 10 starts the next indented line. A single
   * value is printed without indent.
   */
  public static void printDouble1(double x[],int pf) { // print double for double 1-d
    for ( int j=0; j<x.length; j++ ) {
      // A value with no fractional part is printed as an int, so 3.0 shows as 3 while 2.5 keeps
      // its decimals.
      if ( x[j] - Math.floor(x[j]) > 0 ) {
           if      (  j %   pf==0 ) { if (x.length>1 ) System.out.print("    " + x[j]); else System.out.print(x[j]); }
           else if ( (j %   pf)==(pf-1) && j<(x.length-1) )
                                       System.out.println("," + x[j] + ",");
           else                        System.out.print("," + x[j]);
      } else   {
           // The same layout as above, with the value cut to an int after floor.
           if      (  j %   pf==0  ) { if (x.length>1 ) System.out.print("    " + (int)Math.floor(x[j])); else System.out.print((int)Math.floor(x[j])); }
           else if ( (j %   pf)==(pf-1) && j<(x.length-1) )
                                       System.out.println("," + (int)Math.floor(x[j]) + ",");
           else                        System.out.print("," + (int)Math.floor(x[j]));
      }
    }
  }
}
