/*
 * Copies a text file line by line, replacing every line that equals the -t text exactly with the
 * -n text, or dropping it when -n is absent. Without -o the copy goes to the input name plus NEW
 * and, if any line matched, then replaces the input file. Arguments are read back by position from
 * xArgs, and -l only lists the chosen values.
 */
package xjava.xDiverse.TextEdit;

import java.io.File;

import xjava.file.xFile;
import xjava.utilities.xArgs;

/**
 * Text edit.
 */
public class xnTextEdit  {
  /**
  *  @param argv command line arguments.
  */
  public static void main( String[] argv) {
    // command line arguments
    // ----------------------
    String fileName = null;
    // file name for output (= fileName if null)
    String outName  = null;
    // old line (if == null nothing is done)
    String oldText   = null;
    // new line (if == null line is removed)
    String newText   = null;
    // list variable selection only?
    boolean doList = false;
    // verbose?
    boolean doLog = false;

    // output file name defaulted?
    boolean outNameDefaulted = false;


    // parse program command line arguments
    // ------------------------------------
    if ( argv.length == 0 ) argv = new String[]{"-u"};

    Object retArgV[] = xArgs.getArgs(  argv,
                                       "xjava.xDiverse.TextEdit.xnTextEdit",
                                       "Edit "
                                       + "text files.",
                                       new xArgs()
    .put( "-i  <filnam>",  's',"File path.  "
          + "(Default: " + fileName  + ")")
    .put( "-o  <nfilnam>", 's',"Output file path.  "
          + "If no output file path is defined, the input file name is taken."
          + "(Default: " + outName + ")")
    .put( "-t  <textString>",         's',"Old text string.  "
          + "(Default: " + oldText + ")")
    .put( "-n  <textString>",         's',"New text string.  "
          + "(Default: " + newText + ")")
    .put( "-l", 'b', "List variable selection only?  "
          + "This option is useful for checking the selected variable.  "
          + "(Default: '" + doList + "')")
    .put( "-v", 'b', "Verbose?  (Default: " + doLog + ")")
                                     );
    int argID = 0;
    if ( retArgV[argID++] != null) fileName  = (String) retArgV[argID-1];
    if (     fileName    == null) {
      System.out.println( "Error: no input file name defined");
      return;
    }

    if ( retArgV[argID++] != null) outName   = (String) retArgV[argID-1];
    // A defaulted output makes the edit in place: the copy is written beside the input and later
    // moved over it.
    if (     outName    == null) {
      outName = fileName + "NEW";
      outNameDefaulted = true;
    }
    if ( retArgV[argID++] != null) oldText    = (String) retArgV[argID-1];
    if ( retArgV[argID++] != null) newText    = (String) retArgV[argID-1];
    if ( retArgV[argID++] != null) doList     = ! doList;
    if ( retArgV[argID++] != null) doLog      = ! doLog;
    if( doList || doLog) {
      System.out.println();
      System.out.println( "Variable names:");
      System.out.println( "---------------");
      System.out.println( "filnam:   " + fileName);
      System.out.println( "nfilnam:  " + outName);
      System.out.println( "oldText:   " + oldText);
      System.out.println( "newText:   " + newText);
      System.out.println( "doList:   " + doList);
      System.out.println( "doLog:   " + doLog);
      System.out.println();
      if (doList) return;
    }



    // process
    // -------
    if ( ! doList) {
      // Without -t no file is opened or written.
      if ( oldText != null) {
        // open input file
        xFile inputFile = new xFile( "R", fileName);
        // open output file
        xFile outputFile = new xFile( "W", outName);
        String line = null;
        boolean found = false;
        while( ( line = inputFile.read()) != null ) {
          if (   ( oldText != null)
                 && ( line.equals( oldText))) {
            found = true;
            if ( newText != null) 
            outputFile.write( newText);
          } else {
            outputFile.write( line);
          }
        }
        inputFile.close();
        outputFile.close();

        // rename output file
        if ( ( found) &&  outNameDefaulted) {
          File oldFile = new File( fileName);
          // The input is deleted first because File.renameTo may fail when the target exists,
          // depending on the platform.
          oldFile.delete();
          ( new File( outName)).renameTo( oldFile);
        }
      }
    }
  }
}
