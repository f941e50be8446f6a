/*
 * Extends RandomAccessFile with typed reads and writes at absolute byte positions. It keeps the
 * file size in the public length field, which the constructors set and redim updates. Each
 * accessor seeks to the given offset first, so the calls can come in any order, and each one moves
 * the shared file pointer. IOExceptions are printed and not thrown. Getters then return -1, which
 * looks the same as a stored -1.
 */
package xjava.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

public class xRandomAccessFile
  extends RandomAccessFile {

  //--> Fields
  public long length;


  //--> Constructors
  public xRandomAccessFile(String filename) throws FileNotFoundException {
    // Mode "rwd" writes each change to the file content through to the storage device before the
    // write call returns.
    super(filename,"rwd");
    try{
      this.length=super.length();
    }
    catch(IOException ioe){
      // On failure length keeps its default value of 0.
      System.out.println("I/O Exception: "+ioe.getMessage());
    }
  }

  public xRandomAccessFile(String filename, long length) throws FileNotFoundException {
    super(filename,"rwd");
    // Sizing here both sets the file's length on disk and fills the length field, so no separate
    // super.length() query is needed.
    this.redim(length);
  }

  public xRandomAccessFile(File file, String mode) throws FileNotFoundException {
    super(file,mode);
    try{
      this.length=super.length();
    }
    catch(IOException ioe){
      System.out.println("I/O Exception: "+ioe.getMessage());
    }
  }

  public xRandomAccessFile(String filename, String mode) throws FileNotFoundException {
    super(filename,mode);
    try{
      this.length=super.length();
    }
    catch(IOException ioe){
      System.out.println("I/O Exception: "+ioe.getMessage());
    }
  }


  //--> Methods
  public byte gBy(long pos){
    try{
      this.seek(pos);
      // Reads one signed byte; a value stored as 0xFF comes back as -1, the same as the error
      // result.
      return this.readByte();
    }
    catch(IOException ioe){
      System.out.println("I/O Exception: "+ioe.getMessage());
      return -1;
    }
  }

  public void sBy(long pos, byte value){
    try{
      this.seek(pos);
      this.writeByte(value);
    }
    catch(IOException ioe){
      System.out.println("I/O Exception: "+ioe.getMessage());
    }
  }

  public short gSh(long pos){
    try{
      this.seek(pos);
      // readShort joins two bytes big-endian, so positions 0 and 1 overlap by one byte.
      return this.readShort();
    }
    catch(IOException ioe){
      System.out.println("I/O Exception: "+ioe.getMessage());
      return -1;
    }
  }

  public void sSh(long pos, short value){
    try{
      this.seek(pos);
      this.writeShort(value);
    }
    catch(IOException ioe){
      System.out.println("I/O Exception: "+ioe.getMessage());
    }
  }

  public float gFl(long pos){
    try{
      this.seek(pos);
      return this.readFloat();
    }
    catch(IOException ioe){
      System.out.println("I/O Exception: "+ioe.getMessage());
      return -1;
    }
  }

  public void sBy(long pos, float value){
    try{
      this.seek(pos);
      // Writes four bytes in big-endian order, the same layout gFl reads back.
      this.writeFloat(value);
    }
    catch(IOException ioe){
      System.out.println("I/O Exception: "+ioe.getMessage());
    }
  }

  public void redim(long size){
    try{
      // setLength cuts the file short or extends it. The length field is set only after this
      // succeeds, so it still holds the old size on failure.
      this.setLength(size);
      this.length=size;
    }
    catch(IOException ioe){
      System.out.println("I/O Exception: "+ioe.getMessage());
    }
  }

  public static void main(String[] args) {
    String fil = "E:/Data/UserA/TeX/StripingArtefactPaper/UserB/14P0RH1988.sin.DMP";

    xRandomAccessFile fi = null;
    try{
      fi = new xRandomAccessFile(fil);
    }
    catch(IOException ioe){System.out.println("I/O Exception: "+ioe.getMessage());}
    short p1 = fi.gSh(0);
    short p2 = fi.gSh(1);
    System.out.println(p1+", "+p2);

    try{
      byte[] pb = new byte[(int)(new File(fil).length())];
      FileInputStream fis = new FileInputStream(fil);
      long nbytes = fis.read(pb);
      fis.close();
      // Masking with 127 keeps only the low seven bits of each byte.
      System.out.println((pb[0]&127)+", "+(pb[1]&127)+", "+(pb[2]&127)+", "+(pb[3]&127));
      p1 = xDmpImages.byte2short(pb,0);
      p2 = xDmpImages.byte2short(pb,2);
    }
    catch(IOException ioe){}
    System.out.println(p1+", "+p2);

    System.out.println(fi.length);
    // One float is allocated per byte of the file, and index i is read starting at byte offset i.
    float[] dat = new float[(int)(fi.length)];

    for(int i=0; i<dat.length; i++){
      dat[i]=fi.gFl((long)i);
      if (i%(15010)==0) System.out.println(i+", "+(i/1501));
    }
  }

}
