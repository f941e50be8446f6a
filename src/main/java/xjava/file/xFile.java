package xjava.file;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Vector;

/**************************************************************************************/
public class xFile {
  
  /***************************************************************************************/
  /**
   * for test only
   */
  public static void main( String[] st ){
    // Creates the directory and exits at once, so the read/write test below is never reached.
    mkdir("E:\\\\Data\\Anna\\Bilder\\SLS\\sik2a\\SIK2Atest\\gaga0\\\\\\gaga1\\gaga2\\");
    System.exit(0);
    
    xFile f = new xFile();
    f.open("W", "gaga.txt" );
    for( int i=0; i<10; i++ ){
      f.write( "gagagag         " + (2*i+1) );
      f.write( "nochmalsgagagag " + (2*i+2) );
    };
    f.addfilecontent( "gigi.txt" );
    f.close();
    
    f = new xFile();
    f.open("R", "gaga.txt" );
    String str = null;
    System.out.println("--------------------> Filelaenge: " + f.length() );
    for( int i=0; (str = f.read()) != null && i<5; i++ ) System.out.println( str );
    if( str != null ) System.out.println( str );
    System.out.println("--------------------> Filelaenge: " + f.length() );
    for( ; (str = f.read()) != null; ) System.out.println( str );
    System.out.println("--------------------> Filelaenge: " + f.length() );
    f.close();
  }
  
  private BufferedReader inp = null;
  private BufferedWriter outp = null;
  private int len = -1;
  private int indi = 0;
  private String openAs = "";
  private String filnam = "";
  
  /***************************************************************************************/
  /***************************************************************************************/
  /**
   * Konstruktor, erzeugt ein neues (unbenutztes) xFile-Objekt
   */
  public xFile(){
    super();
  }
  
  /***************************************************************************************/
  /**
   * Konstruktor, oeffnet das File "fname" zum Lesen
   * @param fname Name des File
   */
  public xFile( String fname ){
    super();
    open("R", fname );
  }
  
  /***************************************************************************************/
  /**
   * Konstruktor, oeffnet das File "fname" zum angegebenen Zweck ("R": Lesen, "W": Schreiben)
   * @param r_w Zweck, fuer den Filename oeffnen ("R": Lesen, "W": Schreiben)
   * @param fname Name des File
   */
  public xFile( String r_w, String fname ){
    super();
    open(r_w, fname );
  }
  
  /***************************************************************************************/
  /**
   * Oeffnen des File "fname"
   * @param r_w Zweck, fuer den Filename geoeffnet werden soll ("R": Lesen, "W": Schreiben)
   * @param fname Name des File
   * @return Falls das Oeffnen gelingt: true, ansonsten: false
   */
  public boolean open( String r_w, String fname ){
    // A previously opened file is closed first, so one instance never holds a reader and a writer
    // at once.
    if( openAs.length() > 0 ) this.close();
    if( r_w.toUpperCase().equals("R") ){
      try {
        inp = new BufferedReader( new FileReader( fname ) );
      } catch ( IOException e ) {
        return false;
      }
      openAs = "R";
    }
    if( r_w.toUpperCase().equals("W") ){
      try {
        outp = new BufferedWriter( new FileWriter( fname ) );
      } catch ( IOException e ) {
        return false;
      }
      // Only write mode resets len to zero; read mode leaves it for length() to compute.
      len = 0;
      openAs = "W";
    }
    // Any mode other than "R" or "W" still returns true and records the name, but opens nothing.
    indi = 0;
    filnam = fname;
    return true;
  }
  
  /***************************************************************************************/
  /**
   * Liest die naechste Zeile des zum Lesen geoeffneten Files ein.
   * @return Falls das Lesen gelingt: die eingelesene Zeile, ansonsten: null
   */
  public String read(){
    String str = null;
    try {
      str = inp.readLine();
      // indi counts only lines actually delivered, which length() relies on to add the remaining
      // lines.
      if( str != null ) indi++;
    } catch ( Exception e ) { str = null; }
    return str;
  }
  
  /***************************************************************************************/
  /**
   * Schreibt die angegebene Zeile in das zum Schreiben geoeffnete File
   * @param str wird in das aktuelle File geschrieben
   * @return Falls das Schreiben gelingt: true, ansonsten: false
   */
  public boolean write( String str ){
    try {
      // A null string throws NullPointerException here, which the IOException handler does not
      // catch.
      outp.write( str, 0, str.length() );
      outp.newLine();
      len++;        // je nachdem, wie 'len' definiert wird...
      indi++;       // je nachdem, wie 'indi' definiert wird...
    } catch ( IOException e ) { return false; }
    
    return true;
  }
  
  /***************************************************************************************/
  /**
   * z.B.: Ausgehend von einem Header (in einem File 'fn') zu anderen Files (mit gleichem
   * Header) werden die (voneinander verschiedenen) Daten in das zum Schreiben geoeffnete
   * File eingefuegt
   */
  public boolean addfilecontent(String fn){
    String str = null;
    xFile f = new xFile();
    
    // The source file is read through its own xFile so this instance's writer stays open; lines
    // are appended after whatever was written before.
    if( f.open("R",fn) == false ) return false;
    
    for( ; (str = f.read()) != null; ){
      this.write( str );
    }
    f.close();
    
    return true;
  }
  
  /***************************************************************************************/
  /**
   * Schliesst (je nach dem, zu welchem Zweck geoeffnet wurde) das Lese- oder das File, in
   * welches geschrieben wurde.
   */
  public void close(){
    if( openAs.equals("R") ){
      try {
        inp.close();
      } catch ( IOException e ) { return; }
    }
    else if( openAs.equals("W") ){
      try {
        outp.close();
      } catch ( IOException e ) { return; }
    }
    openAs = "";
  }
  
  /***************************************************************************************/
  /**
   * Zaehlt die Anzahl der Zeilen im momentan geoeffneten File.
   * @return Falls das Zaehlen gelingt: die Anzahl der Zeilen im File, ansonsten: -1
   */
  public int length(){
    if( !openAs.equals("R") ) return -1;
    try {
      // The count starts at the lines already read, so the result is the total line count of the
      // file, not just the lines still ahead.
      len = indi;
      File f = new File( filnam );
      // The mark limit is the file size plus one character, so counting all remaining lines can
      // never overrun it and reset returns to the current read position.
      inp.mark( (int)f.length()+1 );
      for( ; inp.readLine() != null; ) len++;
      inp.reset();
    } catch ( IOException e ) { len = -1; }
    return len;
  }
  
  /***************************************************************************************/
  /**
   * Erzeugt ein Directory (inkl. aller notwendigen Zwischen-Directories).
   * Hinweis: es werden keine dir = ".." oder dir = "../../.." erzeugt!
   */
  public static void mkdir( String dir ){
    int i;
    File f = new File( dir );
    if( f.isDirectory() ) return; // z.B. bei "d:/windows/" oder "./gaga/toll/tolla/"
    dir = dir.replace('\\','/');
    // Doubled slashes are collapsed one at a time, so "a///b" becomes "a/b" after two passes.
    while( (i=dir.indexOf("//")) >= 0 ){ // z.B. "./gaga/toll/tolla/"
      dir = dir.substring(0,i+1) + dir.substring(i+2);
    }
    if( dir.endsWith("/") ){ // z.B. "./gaga/toll/tolla/" -> "./gaga/toll/tolla"
      dir = dir.substring(0,dir.length()-1);
    }
    
    Vector<String> verzeichnis = new Vector<String>();
    // Walks up the path until an existing directory is found, collecting the missing names from
    // the innermost outward.
    for( ; !(new File(dir)).isDirectory(); ){ // "d:/" ist nie in "verzeichnis"!
      // A bare name gets "./" prepended, so the walk ends at the current directory instead of an
      // empty string.
      if( dir.indexOf('/') < 0 ) dir = "./" + dir;
      verzeichnis.add( dir.substring( dir.lastIndexOf('/')+1 ) );
      dir = dir.substring( 0, dir.lastIndexOf('/') );
    }
    // Beispiele: "d:/","gaggi0","gaggi1","gaggi2"
    //            "./","gaggi0"
    for( i=verzeichnis.size()-1; i>=0; i-- ){
      dir = dir + "/" + verzeichnis.get(i);
      f = new File(dir);
      f.mkdir();
    }
  }
  
  /***************************************************************************************/
  /**
   * Kopiert vom File 'source' zum File 'destination', falls im 'destination'-Verzeichnis
   * beim Kopieren womoeglich ein gleichnamiges File ueberschrieben wird, dann
   * wird dies (ungefragt) gemacht.
   * Es kann sowohl vom 'source' auf das hinzugefuegte File (z.B. "destination/source.name")
   * kopiert werden, wie auch ueber den Namen auf den Namen von "source"
   * (Anm.: das Verzeichnis "destination" muss vorhanden sein ...)
   */
  public static void copy( String source, String destination ) throws IOException {
    copy( source, destination, 'o' ); // 'o': overwrite, 's': skip, 'q': query (overwrite existing file?)
  }
  
  /***************************************************************************************/
  public static void copy( String source, String destination, char copyOption ) throws IOException {
    File srcFile = new File(source);
    File dstFile = new File(destination);
    if( srcFile.exists() == false ) throw new IOException("FileCopy: no such source file: " + source);
    if( srcFile.isFile() == false ) throw new IOException("FileCopy: can't copy directory: " + source);
    if( srcFile.canRead() == false ) throw new IOException("FileCopy: source file is unreadable: " + source);
    
    // Copying into a directory targets a file with the source's name inside it.
    if( dstFile.isDirectory() ) dstFile = new File(dstFile,srcFile.getName());
    if( dstFile.exists() ){
      if( copyOption == 'o' ){
        if( dstFile.canWrite() == false )
          throw new IOException("FileCopy: destination file is unwriteable: " + destination);
      }
      else {
        // Any option other than 'o', 's' or 'q' falls through and overwrites without a write
        // check.
        if( copyOption == 's' )
          return;
        else if( copyOption == 'q' ){
          if( dstFile.canWrite() == false )
            throw new IOException("FileCopy: destination file is unwriteable: " + destination);
          System.out.print("Overwrite existing file " + dstFile.getName() + "? (Y/N): ");
          System.out.flush();
          BufferedReader in = new BufferedReader( new InputStreamReader( System.in ) );
          // readLine returns null at end of input, and then equals throws NullPointerException.
          String response = in.readLine();
          if( (response.equals("Y") || response.equals("y")) == false )
            throw new IOException("FileCopy: existing file was not overwritten.");
        }
      }
    }
    else {
      String parent = dstFile.getParent();
      // A bare file name has no parent, so the current working directory is checked instead.
      if( parent == null ) parent = System.getProperty("user.dir");
      File dir = new File(parent);
      if( dir.exists() == false ) throw new IOException("FileCopy: destination directory doesn't exist: " + parent);
      if( dir.isFile() ) throw new IOException("FileCopy: destination is not a directory: " + parent);
      if( dir.canWrite() == false ) throw new IOException("FileCopy: destination directory is unwriteable: " + parent);
    }

    if( srcFile.getCanonicalFile().equals( dstFile.getCanonicalFile() ) )
      throw new IOException("FileCopy: source and destination are the same file: " + source);

    FileInputStream from = null;
    FileOutputStream to = null;
    try{
      from = new FileInputStream(srcFile);
      to = new FileOutputStream(dstFile);
      byte[] buffer = new byte[4096];
      int bytesRead;
      
      while( (bytesRead = from.read(buffer)) != -1 ) to.write(buffer, 0, bytesRead);
    }
    finally {
      // Each stream is closed separately so a failure closing the input still lets the output
      // close.
      if( from != null ) try { from.close(); } catch( IOException e ) { ; }
      if( to != null ) try { to.close(); } catch( IOException e ) { ; }
    }
  }
  
  /***************************************************************************************/
  /***************************************************************************************/
}
