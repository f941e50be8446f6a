package xjava.xDiverse.TextEdit;

import java.io.File;

import xjava.file.xFile;
import xjava.utilities.xArgs;

/**
 * Java Source File Edit
 */
public class xJavaTextEdit  {
  /**
  @param argv command line arguments.
  *
  * <pre>
  * @ command line arguments:       function and default values
  *                                 ---------------------------
  *  -i  <filnam> File path <s> ( fileName = null )
  *  -v           Verbose  <b> ( doLog = false &rarr; toggled to true )
  * </pre>
  */
  public static void main( String[] argv ) {
    // command line arguments
    // ----------------------
    String  fileName = null;
    // Flipped, not set, when -v is given, so the default above decides the resulting value.
    boolean doLog = false;

    File    tFile = null;


    // parse program command line arguments
    // ------------------------------------
    if ( argv.length == 0 ) argv = new String[] {"-u"};

    Object retArgV[] = xArgs.getArgs( argv,
                                      "xjava.xDiverse.TextEdit.xJavaTextEdit",
                                      "Edit "
                                      + "text files.",
                                      new xArgs()
    .put( "-i  <filnam>", 's',"File path.  "
          + "(Default: " + fileName + ")")
    .put( "-v", 'b', "Verbose?  (Default: " + doLog + ")")
                                    );
    int argID = 0;
    // Each flag has one slot in retArgV, in the order the flags were put; argID must advance once
    // per slot even when a slot is null.
    if ( retArgV[argID++] != null) fileName = (String) retArgV[argID-1];
    if (     fileName == null) {
      System.out.println( "Error: no input file name defined");
      return;
    }
    if ( retArgV[argID++] != null ) { doLog = ! doLog;                  }

    // open file
    xFile inFile = new xFile( "R", fileName);
    String line = null;

    // does the file contain an uncommented "@Override" line?
    boolean doit = false;
    while ( ( line = inFile.read()) != null ) {
      // Any uncommented "@Override" line in the file triggers the edit; a file whose only such
      // lines start with "//" is left untouched, so running the tool twice does nothing more.
      if (    ( line.indexOf( "@Override")      >= 0 ) &&
                ( ! line.startsWith("//")                )) doit = true;
    }
    inFile.close();

    if ( doit ) {
      if( doLog) System.out.println(
           "modify " + fileName);

      // backup file
      String fileNameORI = fileName;
      if( fileName.lastIndexOf( '.') > Math.max( fileName.lastIndexOf( '/'), fileName.lastIndexOf( File.separatorChar))) {
        // The ORI suffix goes before the last dot, so "a.b.java" becomes "a.bORI.java".
        fileNameORI = fileName.substring( 0,fileName.lastIndexOf('.'))
                      + "ORI"
                      + fileName.substring( fileName.lastIndexOf('.'));
      } else {
        fileNameORI += "ORI";
      }
      tFile = new File( fileNameORI);
      // The tool stops rather than overwrite an existing backup, so the first untouched copy is
      // never lost.
      if( tFile.exists() ) {
        System.out.println(
             "error \"" + fileNameORI + "\" already exists!");
        return;
      }
      tFile = new File( fileName);
      // The tool stops if the rename fails; the copy below reads from the backup name.
      if( ! tFile.renameTo( new File( fileNameORI))) {
        System.out.println(
             "error \"" + fileName + "\" could not be renamed to \"" + fileNameORI + "\"!");
        return;
      }

      inFile = new xFile("R", fileNameORI);

      // open output file
      xFile outFile = new xFile("W", fileName);

      while ( ( line = inFile.read()) != null ) {
        // Unlike the scan above, every line containing "@Override" is prefixed here, including
        // lines that already start with "//".
        if ( line.indexOf("@Override") >= 0) {
          outFile.write( "//" + line);
        } else {
          outFile.write( line);
        }
      }
      inFile.close();
      outFile.close();
    }
  }
}
