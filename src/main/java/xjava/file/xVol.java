/*
 * Presents a stack of image files on disk as one 3D voxel volume, with each file one z slice, and
 * keeps only a single slice in memory at a time. Every get and put compares z with currZ; on a
 * change it first calls saveIfChanged to write back an edited slice, then reads the new file into
 * the cache array of its element type and takes mx, my and possibly the image depth and clamp
 * range from it. Values pass through a linear mapping: stored = value*upsclFkt + upsclOff on
 * writes, and (stored - upsclOff)/upsclFkt on reads. Every constructor except the empty one either
 * lists existing image files through collectImages or writes fresh TIFF slices, and then loads
 * slice 0. Edits reach disk only when the slice changes or saveIfChanged runs, directly or from
 * setRootdir or clone, so the last edited slice needs an explicit save.
 */
package xjava.file;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import xjava.printf.xFormat;
import xjava.printf.xParam;
import xjava.utilities.xList;

/**
 * xVol represents a data volume stored slice by slice as image files
 * directly on hard disk.
 *
 * API of xVol:
 *
 * xVol(xImageDir)
 * xVol(xImageDir, char type)
 * xVol(xImageDir, char type, int upscaleOffset, double upscalingFactor)
 * xVol(xImageDir, int[] indices)
 * xVol(xImageDir, int[] indices, char type)
 * xVol(xImageDir, int[] indices, char type, int upscaleOffset, double upscalingFactor)
 * xVol(xImageDir, String prefix, float[][] vol, int mx, int my)
 * xVol(xImageDir, String prefix, float[][] vol, int mx, int my, int upscaleOffset, double upscalingFactor)
 * xVol(xImageDir, String prefix, char type, int mx, int my, int mz)
 * xVol(xImageDir, String prefix, char type, int mx, int my, int mz, int upscaleOffset, double upscalingFactor)
 * setUpscale(int upscaleOffset, double upscalingFactor)
 * getNames()
 * getUpscale()
 * getf(int px, int py, int pz)
 * getf(int ixy, int pz)    // ixy= py*mx+px
 * getd(int px, int py, int pz)
 * getd(int ixy, int pz)    // ixy= py*mx+px
 * gets(int px, int py, int pz)
 * gets(int ixy, int pz)    // ixy= py*mx+px
 * geti(int px, int py, int pz)
 * geti(int ixy, int pz)    // ixy= py*mx+px
 * get(int px, int py, int pz)
 * get(int ixy, int pz)     // ixy= py*mx+px
 * getf(int pz)   
 * getd(int pz) 
 * gets(int pz) 
 * geti(int pz) 
 * put(int px, int py, int pz, float d)
 * put(int px, int py, int pz, double d)
 * put(int px, int py, int pz, short d)
 * put(int px, int py, int pz, int d)
 * put(int ixy, int pz, float d) // ixy= py*mx+px
 * put(int ixy, int pz, double d) // ixy= py*mx+px
 * put(int ixy, int pz, short d) // ixy= py*mx+px
 * put(int ixy, int pz, int d) // ixy= py*mx+px
 * put(int pz, float[] slice)
 * saveIfChanged()
 * delete()
 * deleteOnExit()
 * setRootdir(String newRootdir)
 * setRootdir(String newRootdir, int imageDepth)
 * clone()
 * replaceVol(xVol newvol)
 */
public class xVol
{ 
  /**
   * changed is set by every put and cleared once saveIfChanged has written; with readWrite false
   * saveIfChanged returns at once, so edits stay in memory only and are overwritten when the next
   * slice is loaded.
   */
  public boolean changed = false, readWrite= true;
  /** Root directories, file names and valid file extensions of the volume data files */
  public String[] rootdir, names, ext= {".tif",".tiff",".jpg",".fits"};
  /** Data type */
  public char typ= 'i';
  /** Image depth, 8, 16 or 32 */
  public int imaDepth= 32;
  /** Minimal voxel value */
  public double minval= -Float.MAX_VALUE;
  /** Maximal voxel value */
  public double maxval= Float.MAX_VALUE;
  /** Volume dimension in x,y,z directions */ 
  public int mx= -1, my= -1, mz= -1;
  /** Upscale offset and upscaling factor (default is no upscaling: 0, 1.0) */
  public int upsclOff= 0;
  /**
   * Write and read mapping: with offset 100 and factor 2, a put of 5.0 stores 110 and a read of
   * 110 returns (110-100)/2 = 5. A factor of 0 makes every read divide by zero.
   */
  public double upsclFkt= 1.0;
    
  /** Current z plane */
  public int currZ= -1; 

  /** Indices of considered files */
  public int[] indices= null;

  /** Actual double slice */
  public double[] currSlD= null; 
  /** Actual float slice */
  public float[] currSlF= null; 
  /** Actual int slice */
  public int[] currSlI= null;
  /** Actual short slice */
  public short[] currSlS= null;

  /*
   * Main method for self-tests.
   */
  public static void main(String[] args)
  {
    // Self-test: opens a directory of slices with typ 'd', prints part of one row, then copies the
    // volume twice into subdirectories at 32 and 16 bits and edits slice 1 of each copy.
    String dir= "E:/Data/user/Bilder/fits/vol/";
    
    xVol vol= new xVol(dir,'d');
    System.out.println("mx: "+vol.mx+", my: "+vol.my+", mz: "+vol.mz);
  
    // Prints the first tenth of the middle row for the first half of the slices; each new z loads
    // another file into currSlD.
    int y0= vol.my/2;
    for (int z= 0; z<vol.mz/2; z++)
      for (int x= 0; x<vol.mx/10; x++)
        System.out.println("vol("+x+", "+y0+", "+z+") = "+vol.getd(x,y0,z));
   
    // Copies every slice file into a subdirectory and declares 32-bit depth; from here on loads
    // and saves use the copies, because names now point there.
    vol.setRootdir(dir+"tmp/tmp1/", 32);
    int z= 1;
    double sf= 0.333;
    // Four bands of slice 1, each 100 rows high and inset 150 columns on both sides: set to 0,
    // scaled by 0.333, scaled by 0.666 and set to 1.0.
    for (int y= 100; y < 200; y++)
      for (int x= 150; x < vol.mx-150; x++)
        vol.put(x,y,z,0.0*1.0);
    // Reading and writing the same voxel works because both go through currSlD at z=1 without
    // reloading, so getd sees the value just read from the file, not an earlier put.
    for (int y= 200; y < 300; y++)
      for (int x= 150; x < vol.mx-150; x++)
        vol.put(x,y,z,sf*vol.getd(x,y,z));
    for (int y= 300; y < 400; y++)
      for (int x= 150; x < vol.mx-150; x++)
        vol.put(x,y,z,(2.0*sf)*vol.getd(x,y,z));
    for (int y= 400; y < 500; y++)
      for (int x= 150; x < vol.mx-150; x++)
        vol.put(x,y,z,1.0);

    // Without this call the edits would be flushed only at the end of the next setRootdir, after
    // names already point into the second directory, so the first copy would keep its unedited
    // slice 1.
    vol.saveIfChanged();

    // Copies the saved 32-bit files again and declares 16-bit depth with clamp range 0 to 65535;
    // slice 1 is still cached in currSlD, so the fill below edits it in memory and the save writes
    // it truncated to int at 16 bits.
    vol.setRootdir(dir+"tmp/tmp2/", 16);

    z= 1;
    // The value 10000 lies inside the 16-bit clamp range, so it is stored unchanged.
    for (int y= 150; y < vol.my-150; y++)
      for (int x= 150; x < vol.mx-150; x++)
        vol.put(x,y,z,10000.0*1.0);
        
    vol.saveIfChanged();
  }
 
  /**
   * Pairs a double key with an int; compareTo orders by the key ascending, e.g. (0.5,3) sorts
   * before (1.2,0), and equal keys compare as 0 whatever the ints.
   */
  private static class xSort implements Comparable
   {
     private double dd;
     private int ii;
     public xSort(double dd,int ii)
     {
       this.dd= dd;
       this.ii= ii;
     }
     public String toString(){return ""+dd+",\t"+ii;}
     /**
      * The raw Comparable forces a cast, so comparing with any other type throws
      * ClassCastException; a NaN key is neither greater nor smaller, so it compares as equal to
      * everything.
      */
     public int compareTo(Object obj)
     {
       xSort mg2= (xSort)obj;
       if (dd>mg2.dd)
         return 1;
       if (dd<mg2.dd)
         return -1;
       return 0;
     }
   }  

  /** 
   * This constructor uses all volume data files from the
   * specified directory xImageDir.
   * Valid extensions of data files are {".tif",".tiff",".jpg",".fits"}.
   */
  public xVol(){}
  /**
   * Scans one directory; typ keeps its default 'i', so slice 0 is cached as int.
   */
  public xVol(String xImageDir){collectImages(new String[]{xImageDir},null);}
  public xVol(String xImageDir, char typeImage){typ= typeImage; collectImages(new String[]{xImageDir},null);}
  /**
   * typ and the scaling are assigned before collectImages because its closing get(0,0,0) picks the
   * cache array and reader by typ.
   */
  public xVol(String xImageDir, char typeImage, int upsclOff, double upsclFkt)
  {
    typ= typeImage; this.upsclOff= upsclOff; this.upsclFkt= upsclFkt; collectImages(new String[]{xImageDir},null);
  }

  /** Several root directories: */
  public xVol(String[] xImageDirs){collectImages(xImageDirs,null);}
  /**
   * Several directories: their listings are concatenated in array order into one z axis, so a
   * directory with 3 files followed by one with 4 gives mz 7 and z 3 is the first file of the
   * second.
   */
  public xVol(String[] xImageDirs, char typeImage){typ= typeImage; collectImages(xImageDirs,null);}
  public xVol(String[] xImageDirs, char typeImage, int upsclOff, double upsclFkt)
  {
    typ= typeImage; this.upsclOff= upsclOff; this.upsclFkt= upsclFkt; collectImages(xImageDirs,null);
  }

  /** 
   * This constructor uses only the specified volume data
   * files (indices).
   * Valid extensions of data files are {".tif",".tiff",".jpg",".fits"}.
   */
  public xVol(String xImageDir, int[] fileIndices){collectImages(new String[]{xImageDir},fileIndices);}
  /**
   * fileIndices select positions in the concatenated listing, in the given order; a repeated index
   * repeats that slice, and the number of indices becomes mz.
   */
  public xVol(String xImageDir, int[] fileIndices, char typeImage){typ= typeImage; collectImages(new String[]{xImageDir},fileIndices);}
  public xVol(String xImageDir, int[] fileIndices, char typeImage, int upsclOff, double upsclFkt)
  {
    typ= typeImage; this.upsclOff= upsclOff; this.upsclFkt= upsclFkt; collectImages(new String[]{xImageDir},fileIndices);
  }
  /** Several root directories: */
  public xVol(String[] xImageDirs, int[] fileIndices){collectImages(xImageDirs,fileIndices);}
  public xVol(String[] xImageDirs, int[] fileIndices, char typeImage){typ= typeImage; collectImages(xImageDirs,fileIndices);}
  public xVol(String[] xImageDirs, int[] fileIndices, char typeImage, int upsclOff, double upsclFkt)
  {
    typ= typeImage; this.upsclOff= upsclOff; this.upsclFkt= upsclFkt; collectImages(xImageDirs,fileIndices);
  }

  /** 
   * This constructor creates a new directory xImageDir with 32 bit tiff
   * files taken from a 2D float volume.
   * Naming of tiff files is <prefix>%04d.tif.
   */
  public xVol(String xImageDir, String prefix, float[][] volData, int mx, int my)
  {
    // Backslashes become slashes and a trailing slash is added before the directory is created and
    // stored as the only rootdir.
    xImageDir= xImageDir.replace('\\', '/');
    if (!xImageDir.endsWith("/")) xImageDir+= "/";
    xFile.mkdir(xImageDir);
    rootdir= new String[]{xImageDir};
    typ= 'f';

    this.mx= mx; this.my= my;
    // Each row of volData is one slice of mx*my values laid out with x fastest (index x+y*mx); the
    // row count becomes mz.
    mz= volData.length;
    indices= null;

    names= new String[volData.length];
    for (int z= 0; z < volData.length; z++)
    {
      // Slice z is named with its number padded to four digits, e.g. z=7 gives the prefix followed
      // by 0007, then .tif.
      String name= xFormat.sprintf("%s/%s%04d",
        new xParam().put(xImageDir).put(prefix).put(z));
      // Output format follows imaDepth: 8 and 16 bit write rounded ints, any other depth writes
      // 32-bit floats.
      if (imaDepth == 8)
      {
        int[] vi= new int[volData[z].length];
        for (int i= 0; i < vi.length; i++)
          vi[i]= (int)Math.round(upsclFkt*volData[z][i]+upsclOff);
        names[z]= name+".tif";
        xImageVolIO.writeIma(names[z],vi,this.mx,this.my);
      }
      else if (imaDepth == 16)
      {
        int[] vi= new int[volData[z].length];
        for (int i= 0; i < vi.length; i++)
          vi[i]= (int)Math.round(upsclFkt*volData[z][i]+upsclOff);
        names[z]= name+".tif";
        xImageVolIO.writeIma16(names[z],vi,this.mx,this.my);
      }
      else
      {
        float[] vf= new float[volData[z].length];
        for (int i= 0; i < vf.length; i++)
          vf[i]= (float)(upsclFkt*volData[z][i]+upsclOff);
        names[z]= name+".tif";
        xImageVolIO.writeIma32(names[z],vf,this.mx,this.my);
      }
    }
    get(0,0,0);
  }
  /**
   * Same steps as the float version, but the 32-bit branch keeps the scaled values as doubles and
   * passes a double array to writeIma32.
   */
  public xVol(String xImageDir, String prefix, double[][] volData, int mx, int my)
  {
    xImageDir= xImageDir.replace('\\', '/');
    if (!xImageDir.endsWith("/")) xImageDir+= "/";
    xFile.mkdir(xImageDir);
    rootdir= new String[]{xImageDir};
    typ= 'd';

    this.mx= mx; this.my= my;
    mz= volData.length;
    indices= null;

    names= new String[volData.length];
    for (int z= 0; z < volData.length; z++)
    {
      String name= xFormat.sprintf("%s/%s%04d",
        new xParam().put(xImageDir).put(prefix).put(z));
      if (imaDepth == 8)
      {
        int[] vi= new int[volData[z].length];
        for (int i= 0; i < vi.length; i++)
          vi[i]= (int)Math.round(upsclFkt*volData[z][i]+upsclOff);
        names[z]= name+".tif";
        xImageVolIO.writeIma(names[z],vi,this.mx,this.my);
      }
      else if (imaDepth == 16)
      {
        int[] vi= new int[volData[z].length];
        for (int i= 0; i < vi.length; i++)
          vi[i]= (int)Math.round(upsclFkt*volData[z][i]+upsclOff);
        names[z]= name+".tif";
        xImageVolIO.writeIma16(names[z],vi,this.mx,this.my);
      }
      else
      {
        // Scaled doubles are handed over unrounded.
        double[] vd= new double[volData[z].length];
        for (int i= 0; i < vd.length; i++)
          vd[i]= upsclFkt*volData[z][i]+upsclOff;
        names[z]= name+".tif";
        xImageVolIO.writeIma32(names[z],vd,this.mx,this.my);
      }
    }
    get(0,0,0);
  }
  /**
   * Short input: the 8- and 16-bit branches round through int, and the 32-bit branch widens the
   * scaled values to float.
   */
  public xVol(String xImageDir, String prefix, short[][] volData, int mx, int my)
  {
    xImageDir= xImageDir.replace('\\', '/');
    if (!xImageDir.endsWith("/")) xImageDir+= "/";
    xFile.mkdir(xImageDir);
    rootdir= new String[]{xImageDir};
    typ= 's';

    this.mx= mx; this.my= my;
    mz= volData.length;
    indices= null;

    names= new String[volData.length];
    for (int z= 0; z < volData.length; z++)
    {
      String name= xFormat.sprintf("%s/%s%04d",
        new xParam().put(xImageDir).put(prefix).put(z));
      if (imaDepth == 8)
      {
        int[] vi= new int[volData[z].length];
        for (int i= 0; i < vi.length; i++)
          vi[i]= (int)Math.round(upsclFkt*volData[z][i]+upsclOff);
        names[z]= name+".tif";
        xImageVolIO.writeIma(names[z],vi,this.mx,this.my);
      }
      else if (imaDepth == 16)
      {
        int[] vi= new int[volData[z].length];
        for (int i= 0; i < vi.length; i++)
          vi[i]= (int)Math.round(upsclFkt*volData[z][i]+upsclOff);
        names[z]= name+".tif";
        xImageVolIO.writeIma16(names[z],vi,this.mx,this.my);
      }
      else
      {
        // Short values are widened to double before scaling, so a large factor cannot wrap them
        // here.
        float[] vf= new float[volData[z].length];
        for (int i= 0; i < vf.length; i++)
          vf[i]= (float)(upsclFkt*volData[z][i]+upsclOff);
        names[z]= name+".tif";
        xImageVolIO.writeIma32(names[z],vf,this.mx,this.my);
      }
    }
    get(0,0,0);
  }
  /**
   * Int input follows the short version; typ 'i' makes the closing get(0,0,0) load slice 0 into
   * currSlI.
   */
  public xVol(String xImageDir, String prefix, int[][] volData, int mx, int my)
  {
    xImageDir= xImageDir.replace('\\', '/');
    if (!xImageDir.endsWith("/")) xImageDir+= "/";
    xFile.mkdir(xImageDir);
    rootdir= new String[]{xImageDir};
    typ= 'i';

    this.mx= mx; this.my= my;
    mz= volData.length;
    indices= null;

    names= new String[volData.length];
    for (int z= 0; z < volData.length; z++)
    {
      String name= xFormat.sprintf("%s/%s%04d",
        new xParam().put(xImageDir).put(prefix).put(z));
      if (imaDepth == 8)
      {
        int[] vi= new int[volData[z].length];
        for (int i= 0; i < vi.length; i++)
          vi[i]= (int)Math.round(upsclFkt*volData[z][i]+upsclOff);
        names[z]= name+".tif";
        xImageVolIO.writeIma(names[z],vi,this.mx,this.my);
      }
      else if (imaDepth == 16)
      {
        int[] vi= new int[volData[z].length];
        for (int i= 0; i < vi.length; i++)
          vi[i]= (int)Math.round(upsclFkt*volData[z][i]+upsclOff);
        names[z]= name+".tif";
        xImageVolIO.writeIma16(names[z],vi,this.mx,this.my);
      }
      else
      {
        float[] vf= new float[volData[z].length];
        for (int i= 0; i < vf.length; i++)
          vf[i]= (float)(upsclFkt*volData[z][i]+upsclOff);
        names[z]= name+".tif";
        xImageVolIO.writeIma32(names[z],vf,this.mx,this.my);
      }
    }
    get(0,0,0);
  }

  /** 
   * This constructor creates a new directory xImageDir with 32 bit tiff
   * files taken from a 2D float volume.
   * The upscaling of data is set to upsclOff (offset) and
   * upsclFkt (scaling factor).
   * Naming of tiff files is <prefix>%04d.tif.
   */
  public xVol(String xImageDir, String prefix, float[][] volData, 
       int mx, int my, int upsclOff, double upsclFkt)
  {
    xImageDir= xImageDir.replace('\\', '/');
    if (!xImageDir.endsWith("/")) xImageDir+= "/";
    xFile.mkdir(xImageDir);
    rootdir= new String[]{xImageDir};
    typ= 'f';

    this.mx= mx; this.my= my;
    // Scaling is stored before the loop because the loop reads this.upsclOff and this.upsclFkt;
    // files thus hold scaled values, and later reads divide the scaling out again.
    this.upsclOff= upsclOff; this.upsclFkt= upsclFkt;
    mz= volData.length;
    indices= null;

    names= new String[volData.length];
    for (int i= 0; i < volData.length; i++)
    {
      String name= xFormat.sprintf("%s/%s%04d",
        new xParam().put(xImageDir).put(prefix).put(i));
      
      if (imaDepth == 8) 
      {
        int[] vi= new int[volData[i].length];
        for (int j= 0; j < volData[i].length; j++)
          vi[j]= (int)Math.round(this.upsclFkt*volData[i][j]+this.upsclOff);
        names[i]= name+".tif";
        xImageVolIO.writeIma(names[i],vi,this.mx,this.my);
      } 
      else if (imaDepth == 16) 
      {
        int[] vi= new int[volData[i].length];
        for (int j= 0; j < volData[i].length; j++)
          vi[j]= (int)Math.round(this.upsclFkt*volData[i][j]+this.upsclOff);
        names[i]= name+".tif";
        xImageVolIO.writeIma16(names[i],vi,this.mx,this.my);
      }
      else 
      {
        float[] vf= new float[volData[i].length];
        for (int j= 0; j < volData[i].length; j++)
          vf[j]= (float)(this.upsclFkt*volData[i][j]+this.upsclOff);
        names[i]= name+".tif";
        xImageVolIO.writeIma32(names[i],vf,this.mx,this.my);
      }
    }
    get(0,0,0);
  }
  /**
   * The same w.r.t. double type.
   */
  public xVol(String xImageDir, String prefix, double[][] volData, 
       int mx, int my, int upsclOff, double upsclFkt)
  {
    xImageDir= xImageDir.replace('\\', '/');
    if (!xImageDir.endsWith("/")) xImageDir+= "/";
    xFile.mkdir(xImageDir);
    rootdir= new String[]{xImageDir};
    typ= 'd';

    this.mx= mx; this.my= my;
    // As in the float version, scaling is in place before any slice is written.
    this.upsclOff= upsclOff; this.upsclFkt= upsclFkt;
    mz= volData.length;
    indices= null;

    names= new String[volData.length];
    for (int i= 0; i < volData.length; i++)
    {
      String name= xFormat.sprintf("%s/%s%04d",
        new xParam().put(xImageDir).put(prefix).put(i));
      
      if (imaDepth == 8) 
      {
        int[] vi= new int[volData[i].length];
        for (int j= 0; j < volData[i].length; j++)
          vi[j]= (int)Math.round(this.upsclFkt*volData[i][j]+this.upsclOff);
        names[i]= name+".tif";
        xImageVolIO.writeIma(names[i],vi,this.mx,this.my);
      } 
      else if (imaDepth == 16) 
      {
        int[] vi= new int[volData[i].length];
        for (int j= 0; j < volData[i].length; j++)
          vi[j]= (int)Math.round(this.upsclFkt*volData[i][j]+this.upsclOff);
        names[i]= name+".tif";
        xImageVolIO.writeIma16(names[i],vi,this.mx,this.my);
      }
      else 
      {
        double[] vd= new double[volData[i].length];
        for (int j= 0; j < volData[i].length; j++)
          vd[j]= this.upsclFkt*volData[i][j]+this.upsclOff;
        names[i]= name+".tif";
        xImageVolIO.writeIma32(names[i],vd,this.mx,this.my);
      }
    }
    get(0,0,0);
  }
  /**
   * The same w.r.t. short type.
   */
  public xVol(String xImageDir, String prefix, short[][] volData, 
       int mx, int my, int upsclOff, double upsclFkt)
  {
    xImageDir= xImageDir.replace('\\', '/');
    if (!xImageDir.endsWith("/")) xImageDir+= "/";
    xFile.mkdir(xImageDir);
    rootdir= new String[]{xImageDir};
    typ= 's';

    this.mx= mx; this.my= my;
    this.upsclOff= upsclOff; this.upsclFkt= upsclFkt;
    mz= volData.length;
    indices= null;

    names= new String[volData.length];
    for (int i= 0; i < volData.length; i++)
    {
      String name= xFormat.sprintf("%s/%s%04d",
        new xParam().put(xImageDir).put(prefix).put(i));
      
      if (imaDepth == 8) 
      {
        int[] vi= new int[volData[i].length];
        // Short values are widened before scaling, so only the final int cast limits the result.
        for (int j= 0; j < volData[i].length; j++)
          vi[j]= (int)Math.round(this.upsclFkt*volData[i][j]+this.upsclOff);
        names[i]= name+".tif";
        xImageVolIO.writeIma(names[i],vi,this.mx,this.my);
      } 
      else if (imaDepth == 16) 
      {
        int[] vi= new int[volData[i].length];
        for (int j= 0; j < volData[i].length; j++)
          vi[j]= (int)Math.round(this.upsclFkt*volData[i][j]+this.upsclOff);
        names[i]= name+".tif";
        xImageVolIO.writeIma16(names[i],vi,this.mx,this.my);
      }
      else 
      {
        float[] vf= new float[volData[i].length];
        for (int j= 0; j < volData[i].length; j++)
          vf[j]= (float)(this.upsclFkt*volData[i][j]+this.upsclOff);
        names[i]= name+".tif";
        xImageVolIO.writeIma32(names[i],vf,this.mx,this.my);
      }
    }
    get(0,0,0);
  }
  /**
   * The same w.r.t. int type.
   */
  public xVol(String xImageDir, String prefix, int[][] volData, 
       int mx, int my, int upsclOff, double upsclFkt)
  {
    xImageDir= xImageDir.replace('\\', '/');
    if (!xImageDir.endsWith("/")) xImageDir+= "/";
    xFile.mkdir(xImageDir);
    rootdir= new String[]{xImageDir};
    typ= 'i';

    this.mx= mx; this.my= my;
    this.upsclOff= upsclOff; this.upsclFkt= upsclFkt;
    mz= volData.length;
    indices= null;

    names= new String[volData.length];
    for (int i= 0; i < volData.length; i++)
    {
      String name= xFormat.sprintf("%s/%s%04d",
        new xParam().put(xImageDir).put(prefix).put(i));
      
      if (imaDepth == 8) 
      {
        int[] vi= new int[volData[i].length];
        // Int values are multiplied as doubles, so large factors do not wrap before Math.round.
        for (int j= 0; j < volData[i].length; j++)
          vi[j]= (int)Math.round(this.upsclFkt*volData[i][j]+this.upsclOff);
        names[i]= name+".tif";
        xImageVolIO.writeIma(names[i],vi,this.mx,this.my);
      } 
      else if (imaDepth == 16) 
      {
        int[] vi= new int[volData[i].length];
        for (int j= 0; j < volData[i].length; j++)
          vi[j]= (int)Math.round(this.upsclFkt*volData[i][j]+this.upsclOff);
        names[i]= name+".tif";
        xImageVolIO.writeIma16(names[i],vi,this.mx,this.my);
      }
      else 
      {
        float[] vf= new float[volData[i].length];
        for (int j= 0; j < volData[i].length; j++)
          vf[j]= (float)(this.upsclFkt*volData[i][j]+this.upsclOff);
        names[i]= name+".tif";
        xImageVolIO.writeIma32(names[i],vf,this.mx,this.my);
      }
    }
    get(0,0,0);
  }

  /** 
   * This constructor creates a new directory xImageDir with 32 bit tiff 
   * files filled with zeros. Naming of tiff files:
   * <prefix>%04d.tif.
   */
  public xVol(String xImageDir, String prefix, char typeImage, int mx, int my, int mz)
  {
    xImageDir= xImageDir.replace('\\', '/');
    if (!xImageDir.endsWith("/")) xImageDir+= "/";
    xFile.mkdir(xImageDir);
    rootdir= new String[]{xImageDir};
    typ= typeImage;

    // mz comes from the argument here, not from data, and each slice gets mx*my zeros.
    this.mx= mx; this.my= my; this.mz= mz; 

    // Slices are named as in the data constructors: prefix plus the slice number padded to four
    // digits and .tif.
    names= new String[mz];
    for (int i= 0; i < mz; i++)
    {
      String name= xFormat.sprintf("%s/%s%04d",
        new xParam().put(xImageDir).put(prefix).put(i));
      if (imaDepth == 8)
      {
        int[] vi= new int[this.mx*this.my]; //filled with 0
        names[i]= name+".tif";
        xImageVolIO.writeIma(names[i],vi,this.mx,this.my);
      }
      else if (imaDepth == 16)
      {
        int[] vi= new int[this.mx*this.my]; //filled with 0
        names[i]= name+".tif";
        xImageVolIO.writeIma16(names[i],vi,this.mx,this.my);
      }
      else
      {
        float[] vf= new float[this.mx*this.my]; //filled with 0
        names[i]= name+".tif";
        xImageVolIO.writeIma32(names[i],vf,this.mx,this.my);
      }
    }
    get(0,0,0);
    readWrite= true;
  }
  /** The same as above with
  *  upscaling settings 
  */
  public xVol(String xImageDir, String prefix, char typeImage, 
       int mx, int my, int mz, int upsclOff, double upsclFkt)
  {
    xImageDir= xImageDir.replace('\\', '/');
    if (!xImageDir.endsWith("/")) xImageDir+= "/";
    xFile.mkdir(xImageDir);
    rootdir= new String[]{xImageDir}; 
    typ= typeImage;

    this.mx= mx; this.my= my; this.mz= mz; 
    // Files still hold raw zeros, so with offset 100 and factor 2 every voxel reads back as
    // (0-100)/2 = -50 until overwritten.
    this.upsclOff= upsclOff; this.upsclFkt= upsclFkt;

    names= new String[mz];
    for (int i= 0; i < mz; i++)
    {
      String name= xFormat.sprintf("%s/%s%04d",
        new xParam().put(xImageDir).put(prefix).put(i));
 
      if (imaDepth == 8) 
      {
        int[] vi= new int[this.mx*this.my]; //filled with 0
        names[i]= name+".tif";
        xImageVolIO.writeIma(names[i],vi,this.mx,this.my);
      }
      else if (imaDepth == 16)
      {
        int[] vi= new int[this.mx*this.my]; //filled with 0
        names[i]= name+".tif";
        xImageVolIO.writeIma16(names[i],vi,this.mx,this.my);
      }
      else
      {
        float[] vf= new float[this.mx*this.my]; //filled with 0
        names[i]= name+".tif";
        xImageVolIO.writeIma32(names[i],vf,this.mx,this.my);
      }
    }
    get(0,0,0);
    readWrite= true;
  }

  /** Collects image names. */
  public void collectImages(String[] rootdir, int[] indices)
  {
      // The passed array itself is normalised in place and then kept as rootdir, so the caller's
      // array sees the changed strings.
      for (int i= 0; i < rootdir.length; i++)
      {
        rootdir[i]= rootdir[i].replace('\\', '/');
        if (!rootdir[i].endsWith("/")) rootdir[i]+= "/";
      }
      this.rootdir= rootdir;
      this.indices= indices;

    // First pass only lists and counts matching files per directory so slNames can be sized
    // exactly; the second pass copies them flat with forward slashes.
    String[][] sList= new String[this.rootdir.length][];
    int mz= 0;
    for (int i= 0; i < this.rootdir.length; i++)
    {
      sList[i]= 
        xList.listFiles(this.rootdir[i],new xImageFileFilter());
      mz+= sList[i].length;
    }
    String[] slNames= new String[mz];
    mz= 0;
    for (int i= 0; i < sList.length; i++)
      for (int j= 0; j < sList[i].length; j++)
        slNames[mz++]= sList[i][j].replace('\\', '/');
  
    // With indices, names holds just the selected entries; an index equal to or above the file
    // count throws IndexOutOfBoundsException, e.g. with 7 files index 7 fails and index 6 picks
    // the last listed file.
    if (this.indices != null)
    {
      mz= 0;
      names= new String[this.indices.length];
      for (int i= 0; i < this.indices.length; i++)
      {
        if (this.indices[i] >= slNames.length)
          throw new IndexOutOfBoundsException(
            "Index "+this.indices[i]+" is larger than number of image files");
        names[mz++]= slNames[this.indices[i]];
      }
    }
    else
      names= slNames;

    // An empty result, from directories without matching files or from an empty indices array,
    // throws IllegalArgumentException naming the first directory.
    if (names.length == 0)
      throw new IllegalArgumentException(
        "No image files found in "+rootdir[0]);
    // mz is set before the first read; in a new instance currZ is -1, so get(0,0,0) loads slice 0
    // and sets mx, my and imaDepth from that file.
    this.mz= names.length; //z dimension of volume

    //First slice is made current
    get(0,0,0);
  }

  /** 
   * Returns an array of image files names used by this volume
   * data set.
   */
  public String[] getNames(){return names;}

  /** 
   * Returns an array with current upscaling offset and factor.
   */
  public double[] getUpscale(){return new double[]{upsclOff,upsclFkt};}

  /************************/
  /* Get-Put-Methods      */
  /************************/

  /** Get value. Maximal depth is double type */
  public float getf(int x, int y, int z)
  {
    // A slice switch writes the edited slice first, since the cache arrays are about to be
    // overwritten; when z equals currZ no file is read, so currSlF must already hold slice z, and
    // only float-typed calls (getf, put with float, get with typ 'f') fill it.
    if (currZ != z)
    {
      saveIfChanged();
      currZ= z;
      Object[] obj= xImageVolIO.readImaF(names[currZ]);
      currSlF= (float[])obj[0];
      int[] dim= (int[])obj[1];
      // mx and my come from the file on every load, so slices of differing size change the row
      // stride used for x+y*mx.
      mx= dim[0]; my= dim[1];
      // Depth and clamp range are reset only when the file's depth differs from the current one: 8
      // bit clamps to 0..255, 16 bit to 0..65535, any other depth to the full float range.
      if (imaDepth != ((int[])obj[2])[0]) 
      {
        imaDepth= ((int[])obj[2])[0];
        if (imaDepth == 8) { minval= 0.0; maxval= 255.0; } 
        else if (imaDepth == 16) { minval= 0.0; maxval= 65535.0; }
        else { minval= -Float.MAX_VALUE; maxval= Float.MAX_VALUE; }
      }
    }
    // Index x+y*mx: with mx 512, voxel (3,2) is element 1027. The stored value is descaled, e.g.
    // 110 with offset 100 and factor 2 gives 5.
    return (float) ((currSlF[x+y*mx]-upsclOff)/upsclFkt);
  }
  public double getd(int x, int y, int z)
  {
    if (currZ != z)
    {
      saveIfChanged();
      currZ= z;
      // Same load steps as getf, filling currSlD instead, which double-typed calls share.
      Object[] obj= xImageVolIO.readImaD(names[currZ]);
      currSlD= (double[])obj[0];
      int[] dim= (int[])obj[1];
      mx= dim[0]; my= dim[1];
      if (imaDepth != ((int[])obj[2])[0]) 
      {
        imaDepth= ((int[])obj[2])[0];
        if (imaDepth == 8) { minval= 0.0; maxval= 255.0; } 
        else if (imaDepth == 16) { minval= 0.0; maxval= 65535.0; }
        else { minval= -Float.MAX_VALUE; maxval= Float.MAX_VALUE; }
      }
    }
    return (currSlD[x+y*mx]-upsclOff)/upsclFkt;
  }
  public short gets(int x, int y, int z) 
  {
    if (currZ != z)
    {
      saveIfChanged();
      currZ= z;
      Object[] obj= xImageVolIO.readImaS(names[currZ]);
      currSlS= (short[])obj[0];
      int[] dim= (int[])obj[1];
      mx= dim[0]; my= dim[1];
      if (imaDepth != ((int[])obj[2])[0]) 
      {
        imaDepth= ((int[])obj[2])[0];
        if (imaDepth == 8) { minval= 0.0; maxval= 255.0; } 
        else if (imaDepth == 16) { minval= 0.0; maxval= 65535.0; }
        else { minval= -Float.MAX_VALUE; maxval= Float.MAX_VALUE; }
      }
    }
    // The result is computed in double and cast to short, which truncates toward zero: stored 7,
    // offset 0, factor 2 gives 3.
    return (short)((currSlS[x+y*mx]-upsclOff)/upsclFkt);
  }
  public int geti(int x, int y, int z) 
  {
    if (currZ != z)
    {
      saveIfChanged();
      currZ= z;
      // readImaI is called with true as its second argument, as in every int load in this class.
      Object[] obj= xImageVolIO.readImaI(names[currZ],true);
      currSlI= (int[])obj[0];
      int[] dim= (int[])obj[1];
      mx= dim[0]; my= dim[1];
      if (imaDepth != ((int[])obj[2])[0]) 
      {
        imaDepth= ((int[])obj[2])[0];
        if (imaDepth == 8) { minval= 0.0; maxval= 255.0; } 
        else if (imaDepth == 16) { minval= 0.0; maxval= 65535.0; }
        else { minval= -Float.MAX_VALUE; maxval= Float.MAX_VALUE; }
      }
    }
    // Casting to int truncates toward zero, so a descaled -3.5 returns -3.
    return (int)((currSlI[x+y*mx]-upsclOff)/upsclFkt);
  }
  public Object get(int x, int y, int z)
  {
    Object obj0= null;
    // typ decides which reader and cache are used; any char other than 'd', 'f' or 's' is handled
    // as int, and the value is returned boxed.
    switch (typ)
    {
      case 'd': 
        if (z != currZ)
        {
          saveIfChanged();
          currZ= z;
          obj0= xImageVolIO.readImaD(names[currZ]);
          currSlD= (double[]) ((Object[])obj0)[0];
          int[] dim= (int[])((Object[])obj0)[1];
          mx= dim[0]; my= dim[1];
          if (imaDepth != ((int[])((Object[])obj0)[2])[0]) 
          {
            imaDepth= ((int[])((Object[])obj0)[2])[0];
            if (imaDepth == 8) { minval= 0.0; maxval= 255.0; } 
            else if (imaDepth == 16) { minval= 0.0; maxval= 65535.0; }
            else { minval= -Float.MAX_VALUE; maxval= Float.MAX_VALUE; }
          }
        }
        // Same load and descaling as getd; only the result is boxed.
        return new Double((currSlD[x+y*mx]-upsclOff)/upsclFkt);
      case 'f':
        if (z != currZ)
        {
          saveIfChanged();
          currZ= z;
          obj0= xImageVolIO.readImaF(names[currZ]);
          currSlF= (float[]) ((Object[])obj0)[0];
          int[] dim= (int[])((Object[])obj0)[1];
          mx= dim[0]; my= dim[1];
          if (imaDepth != ((int[])((Object[])obj0)[2])[0]) 
          {
            imaDepth= ((int[])((Object[])obj0)[2])[0];
            if (imaDepth == 8) { minval= 0.0; maxval= 255.0; } 
            else if (imaDepth == 16) { minval= 0.0; maxval= 65535.0; }
            else { minval= -Float.MAX_VALUE; maxval= Float.MAX_VALUE; }
          }
        }
        return new Float((float)((currSlF[x+y*mx]-upsclOff)/upsclFkt));
      case 's':
        if (z != currZ)
        {
          saveIfChanged();
          currZ= z;
          obj0= xImageVolIO.readImaS(names[currZ]);
          currSlS= (short[]) ((Object[])obj0)[0];
          int[] dim= (int[])((Object[])obj0)[1];
          mx= dim[0]; my= dim[1];
          if (imaDepth != ((int[])((Object[])obj0)[2])[0]) 
          {
            imaDepth= ((int[])((Object[])obj0)[2])[0];
            if (imaDepth == 8) { minval= 0.0; maxval= 255.0; } 
            else if (imaDepth == 16) { minval= 0.0; maxval= 65535.0; }
            else { minval= -Float.MAX_VALUE; maxval= Float.MAX_VALUE; }
          }
        }
        // Descaled in double, truncated to short and then boxed.
        return new Short((short)((currSlS[x+y*mx]-upsclOff)/upsclFkt));
      default:
        if (z != currZ)
        {
          saveIfChanged();
          currZ= z;
          obj0= xImageVolIO.readImaI(names[currZ],true);
          currSlI= (int[]) ((Object[])obj0)[0];
          int[] dim= (int[])((Object[])obj0)[1];
          mx= dim[0]; my= dim[1];
          if (imaDepth != ((int[])((Object[])obj0)[2])[0]) 
          {
            imaDepth= ((int[])((Object[])obj0)[2])[0];
            if (imaDepth == 8) { minval= 0.0; maxval= 255.0; } 
            else if (imaDepth == 16) { minval= 0.0; maxval= 65535.0; }
            else { minval= -Float.MAX_VALUE; maxval= Float.MAX_VALUE; }
          }
        }
        return new Integer((int)((currSlI[x+y*mx]-upsclOff)/upsclFkt));
    }
  }

  /** index based access */
  public float getf(int xy, int z)
  {
    // Flat-index form: xy is y*mx+x and is used directly, so any value outside the slice length
    // throws ArrayIndexOutOfBoundsException.
    if (currZ != z)
    {
      saveIfChanged();
      currZ= z;
      Object[] obj= xImageVolIO.readImaF(names[currZ]);
      currSlF= (float[])obj[0];
      int[] dim= (int[])obj[1];
      mx= dim[0]; my= dim[1];
      if (imaDepth != ((int[])obj[2])[0]) 
      {
        imaDepth= ((int[])obj[2])[0];
        if (imaDepth == 8) { minval= 0.0; maxval= 255.0; } 
        else if (imaDepth == 16) { minval= 0.0; maxval= 65535.0; }
        else { minval= -Float.MAX_VALUE; maxval= Float.MAX_VALUE; }
      }
    }
    return (float)((currSlF[xy]-upsclOff)/upsclFkt);
  }
  public double getd(int xy, int z)
  {
    if (currZ != z)
    {
      saveIfChanged();
      currZ= z;
      Object[] obj= xImageVolIO.readImaD(names[currZ]);
      currSlD= (double[])obj[0];
      int[] dim= (int[])obj[1];
      mx= dim[0]; my= dim[1];
      if (imaDepth != ((int[])obj[2])[0]) 
      {
        imaDepth= ((int[])obj[2])[0];
        if (imaDepth == 8) { minval= 0.0; maxval= 255.0; } 
        else if (imaDepth == 16) { minval= 0.0; maxval= 65535.0; }
        else { minval= -Float.MAX_VALUE; maxval= Float.MAX_VALUE; }
      }
    }
    return ((currSlD[xy]-upsclOff)/upsclFkt);
  }
  public short gets(int xy, int z)
  {
    if (currZ != z)
    {
      saveIfChanged();
      currZ= z;
      Object[] obj= xImageVolIO.readImaS(names[currZ]);
      currSlS= (short[])obj[0];
      int[] dim= (int[])obj[1];
      mx= dim[0]; my= dim[1];
      if (imaDepth != ((int[])obj[2])[0]) 
      {
        imaDepth= ((int[])obj[2])[0];
        if (imaDepth == 8) { minval= 0.0; maxval= 255.0; } 
        else if (imaDepth == 16) { minval= 0.0; maxval= 65535.0; }
        else { minval= -Float.MAX_VALUE; maxval= Float.MAX_VALUE; }
      }
    }
    return (short)((currSlS[xy]-upsclOff)/upsclFkt);
  }
  public int geti(int xy, int z)
  {
    if (currZ != z)
    {
      saveIfChanged();
      currZ= z;
      Object[] obj= xImageVolIO.readImaI(names[currZ],true);
      currSlI= (int[])obj[0];
      int[] dim= (int[])obj[1];
      mx= dim[0]; my= dim[1];
      if (imaDepth != ((int[])obj[2])[0]) 
      {
        imaDepth= ((int[])obj[2])[0];
        if (imaDepth == 8) { minval= 0.0; maxval= 255.0; } 
        else if (imaDepth == 16) { minval= 0.0; maxval= 65535.0; }
        else { minval= -Float.MAX_VALUE; maxval= Float.MAX_VALUE; }
      }
    }
    return (int)((currSlI[xy]-upsclOff)/upsclFkt);
  }
  /**
   * Flat-index version of get(x,y,z), with the same typ dispatch and the same rule that non-'d',
   * 'f' or 's' types read as int.
   */
  public Object get(int xy, int z)
  {
    Object obj0= null;
    switch (typ)
    {
      case 'd': 
        if (z != currZ)
        {
          saveIfChanged();
          currZ= z;
          obj0= xImageVolIO.readImaD(names[currZ]);
          currSlD= (double[]) ((Object[])obj0)[0];
          int[] dim= (int[])((Object[])obj0)[1];
          mx= dim[0]; my= dim[1];
          if (imaDepth != ((int[])((Object[])obj0)[2])[0]) 
          {
            imaDepth= ((int[])((Object[])obj0)[2])[0];
            if (imaDepth == 8) { minval= 0.0; maxval= 255.0; } 
            else if (imaDepth == 16) { minval= 0.0; maxval= 65535.0; }
            else { minval= -Float.MAX_VALUE; maxval= Float.MAX_VALUE; }
          }
        }
        return new Double((currSlD[xy]-upsclOff)/upsclFkt);
      case 'f':
        if (z != currZ)
        {
          saveIfChanged();
          currZ= z;
          obj0= xImageVolIO.readImaF(names[currZ]);
          currSlF= (float[]) ((Object[])obj0)[0];
          int[] dim= (int[])((Object[])obj0)[1];
          mx= dim[0]; my= dim[1];
          if (imaDepth != ((int[])((Object[])obj0)[2])[0]) 
          {
            imaDepth= ((int[])((Object[])obj0)[2])[0];
            if (imaDepth == 8) { minval= 0.0; maxval= 255.0; } 
            else if (imaDepth == 16) { minval= 0.0; maxval= 65535.0; }
            else { minval= -Float.MAX_VALUE; maxval= Float.MAX_VALUE; }
          }
        }
        return new Float((float)((currSlF[xy]-upsclOff)/upsclFkt));
      case 's':
        if (z != currZ)
        {
          saveIfChanged();
          currZ= z;
          obj0= xImageVolIO.readImaS(names[currZ]);
          currSlS= (short[]) ((Object[])obj0)[0];
          int[] dim= (int[])((Object[])obj0)[1];
          mx= dim[0]; my= dim[1];
          if (imaDepth != ((int[])((Object[])obj0)[2])[0]) 
          {
            imaDepth= ((int[])((Object[])obj0)[2])[0];
            if (imaDepth == 8) { minval= 0.0; maxval= 255.0; } 
            else if (imaDepth == 16) { minval= 0.0; maxval= 65535.0; }
            else { minval= -Float.MAX_VALUE; maxval= Float.MAX_VALUE; }
          }
        }
        return new Short((short)((currSlS[xy]-upsclOff)/upsclFkt));
      default:
        if (z != currZ)
        {
          saveIfChanged();
          currZ= z;
          obj0= xImageVolIO.readImaI(names[currZ],true);
          currSlI= (int[]) ((Object[])obj0)[0];
          int[] dim= (int[])((Object[])obj0)[1];
          mx= dim[0]; my= dim[1];
          if (imaDepth != ((int[])((Object[])obj0)[2])[0]) 
          {
            imaDepth= ((int[])((Object[])obj0)[2])[0];
            if (imaDepth == 8) { minval= 0.0; maxval= 255.0; } 
            else if (imaDepth == 16) { minval= 0.0; maxval= 65535.0; }
            else { minval= -Float.MAX_VALUE; maxval= Float.MAX_VALUE; }
          }
        }
        return new Integer((int)((currSlI[xy]-upsclOff)/upsclFkt));
    }
  }

  /** 2D based access */
  public float[] getf(int z)
  {
    // Whole-slice read: loads slice z if needed, with the same flush and depth update as the
    // single-voxel getters.
    if (currZ != z)
    {
      saveIfChanged();
      currZ= z;
      Object[] obj= xImageVolIO.readImaF(names[currZ]);
      currSlF= (float[])obj[0];
      int[] dim= (int[])obj[1];
      mx= dim[0]; my= dim[1];
      if (imaDepth != ((int[])obj[2])[0]) 
      {
        imaDepth= ((int[])obj[2])[0];
        if (imaDepth == 8) { minval= 0.0; maxval= 255.0; } 
        else if (imaDepth == 16) { minval= 0.0; maxval= 65535.0; }
        else { minval= -Float.MAX_VALUE; maxval= Float.MAX_VALUE; }
      }
    }
    // Returns a new descaled array, leaving currSlF with stored values; changes to the returned
    // array reach the volume only through put(z, slice).
    float[] retval= new float[currSlF.length];
    for (int i= 0; i < retval.length; i++)
      retval[i]= (float) ((currSlF[i]-upsclOff)/upsclFkt);
    return retval;
  }
  public double[] getd(int z)
  {
    if (currZ != z)
    {
      saveIfChanged();
      currZ= z;
      Object[] obj= xImageVolIO.readImaD(names[currZ]);
      currSlD= (double[])obj[0];
      int[] dim= (int[])obj[1];
      mx= dim[0]; my= dim[1];
      if (imaDepth != ((int[])obj[2])[0]) 
      {
        imaDepth= ((int[])obj[2])[0];
        if (imaDepth == 8) { minval= 0.0; maxval= 255.0; } 
        else if (imaDepth == 16) { minval= 0.0; maxval= 65535.0; }
        else { minval= -Float.MAX_VALUE; maxval= Float.MAX_VALUE; }
      }
    }
    // Copy of the slice with the scaling undone voxel by voxel; currSlD keeps the stored values.
    double[] retval= new double[currSlD.length];
    for (int i= 0; i < retval.length; i++)
      retval[i]= ((currSlD[i]-upsclOff)/upsclFkt);
    return retval;
  }
  public short[] gets(int z)
  {
    if (currZ != z)
    {
      saveIfChanged();
      currZ= z;
      Object[] obj= xImageVolIO.readImaS(names[currZ]);
      currSlS= (short[])obj[0];
      int[] dim= (int[])obj[1];
      mx= dim[0]; my= dim[1];
      if (imaDepth != ((int[])obj[2])[0]) 
      {
        imaDepth= ((int[])obj[2])[0];
        if (imaDepth == 8) { minval= 0.0; maxval= 255.0; } 
        else if (imaDepth == 16) { minval= 0.0; maxval= 65535.0; }
        else { minval= -Float.MAX_VALUE; maxval= Float.MAX_VALUE; }
      }
    }
    // Each element is descaled in double and truncated to short.
    short[] retval= new short[currSlS.length];
    for (int i= 0; i < retval.length; i++)
      retval[i]= (short) ((currSlS[i]-upsclOff)/upsclFkt);
    return retval;
  }
  public int[] geti(int z)
  {
    if (currZ != z)
    {
      saveIfChanged();
      currZ= z;
      Object[] obj= xImageVolIO.readImaI(names[currZ],true);
      currSlI= (int[])obj[0];
      int[] dim= (int[])obj[1];
      mx= dim[0]; my= dim[1];
      if (imaDepth != ((int[])obj[2])[0]) 
      {
        imaDepth= ((int[])obj[2])[0];
        if (imaDepth == 8) { minval= 0.0; maxval= 255.0; } 
        else if (imaDepth == 16) { minval= 0.0; maxval= 65535.0; }
        else { minval= -Float.MAX_VALUE; maxval= Float.MAX_VALUE; }
      }
    }
    // Each element is descaled in double and truncated to int.
    int[] retval= new int[currSlI.length];
    for (int i= 0; i < retval.length; i++)
      retval[i]= (int) ((currSlI[i]-upsclOff)/upsclFkt);
    return retval;
  }

  /** Change/put value. Maximal depth is double type */
  public void put(int x, int y, int z, float d)
  {
    // This reload does not look at the file's depth, so clamping uses the minval and maxval left
    // by the last getter load or setRootdir.
    if (z != currZ)
    {
      saveIfChanged();
      currZ= z;
      Object[] obj= xImageVolIO.readImaF(names[currZ]);
      currSlF= (float[])obj[0];
      int[] dim= (int[])obj[1];
      mx= dim[0]; my= dim[1];
    }
    int i= x+y*mx;
    // Write scaling then clamping: at 8 bit with offset 0 and factor 1, 300 is stored as 255 and
    // -3 as 0.
    currSlF[i]= (float)(d*upsclFkt+upsclOff);
    if (currSlF[i] < minval) currSlF[i]= (float) minval;
    if (currSlF[i] > maxval) currSlF[i]= (float) maxval;
    // Marks the cached slice for writing on the next slice switch or explicit save.
    changed= true;
  }
  public void put(int x, int y, int z, double d)
  {
    if (z != currZ)
    {
      saveIfChanged();
      currZ= z;
      Object[] obj= xImageVolIO.readImaD(names[currZ]);
      currSlD= (double[])obj[0];
      int[] dim= (int[])obj[1];
      mx= dim[0]; my= dim[1];
    }
    int i= x+y*mx;
    // Stored as double without rounding; truncation happens only when saveIfChanged writes a depth
    // below 32.
    currSlD[i]= d*upsclFkt+upsclOff;
    if (currSlD[i] < minval) currSlD[i]= minval;
    if (currSlD[i] > maxval) currSlD[i]= maxval;
    changed= true;
  }
  public void put(int x, int y, int z, short d)
  {
    if (z != currZ)
    {
      saveIfChanged();
      currZ= z;
      Object[] obj= xImageVolIO.readImaS(names[currZ]);
      currSlS= (short[])obj[0];
      int[] dim= (int[])obj[1];
      mx= dim[0]; my= dim[1];
    }
    int i= x+y*mx;
    // The double result is narrowed to short before the clamp: 40000.0 becomes -25536, which an
    // 8-bit range then clamps to 0.
    currSlS[i]= (short)(d*upsclFkt+upsclOff);
    if (currSlS[i] < minval) currSlS[i]= (short) minval;
    if (currSlS[i] > maxval) currSlS[i]= (short) maxval;
    changed= true;
  }
  public void put(int x, int y, int z, int d)
  {
    if (z != currZ)
    {
      saveIfChanged();
      currZ= z;
      Object[] obj= xImageVolIO.readImaI(names[currZ],true);
      currSlI= (int[])obj[0];
      int[] dim= (int[])obj[1];
      mx= dim[0]; my= dim[1];
    }
    int i= x+y*mx;
    // A double result beyond the int range saturates at the int limits before the clamp is
    // applied.
    currSlI[i]= (int)(d*upsclFkt+upsclOff);
    if (currSlI[i] < minval) currSlI[i]= (int) minval;
    if (currSlI[i] > maxval) currSlI[i]= (int) maxval;
    changed= true;
  }
 
  /** index based access */
  public void put(int xy, int z, float d)
  {
    if (z != currZ)
    {
      saveIfChanged();
      currZ= z;
      Object[] obj= xImageVolIO.readImaF(names[currZ]);
      currSlF= (float[])obj[0];
      int[] dim= (int[])obj[1];
      mx= dim[0]; my= dim[1];
    }
    // Flat-index write with the same scaling and clamping as put(x,y,z,float).
    currSlF[xy]= (float)(d*upsclFkt+upsclOff);
    if (currSlF[xy] < minval) currSlF[xy]= (float) minval;
    if (currSlF[xy] > maxval) currSlF[xy]= (float) maxval;
    changed= true;
  }
  public void put(int xy, int z, double d)
  {
    if (z != currZ)
    {
      saveIfChanged();
      currZ= z;
      Object[] obj= xImageVolIO.readImaD(names[currZ]);
      currSlD= (double[])obj[0];
      int[] dim= (int[])obj[1];
      mx= dim[0]; my= dim[1];
    }
    // Same as put(x,y,z,double) with xy as the precomputed index.
    currSlD[xy]= d*upsclFkt+upsclOff;
    if (currSlD[xy] < minval) currSlD[xy]= minval;
    if (currSlD[xy] > maxval) currSlD[xy]= maxval;
    changed= true;
  }
  public void put(int xy, int z, short d)
  {
    if (z != currZ)
    {
      saveIfChanged();
      currZ= z;
      Object[] obj= xImageVolIO.readImaS(names[currZ]);
      currSlS= (short[])obj[0];
      int[] dim= (int[])obj[1];
      mx= dim[0]; my= dim[1];
    }
    // As in put(x,y,z,short), narrowing to short happens before clamping.
    currSlS[xy]= (short)(d*upsclFkt+upsclOff);
    if (currSlS[xy] < minval) currSlS[xy]= (short) minval;
    if (currSlS[xy] > maxval) currSlS[xy]= (short) maxval;
    changed= true;
  }
  public void put(int xy, int z, int d)
  {
    if (z != currZ)
    {
      saveIfChanged();
      currZ= z;
      Object[] obj= xImageVolIO.readImaI(names[currZ],true);
      currSlI= (int[])obj[0];
      int[] dim= (int[])obj[1];
      mx= dim[0]; my= dim[1];
    }
    // As in put(x,y,z,int), the double result saturates at the int limits before clamping.
    currSlI[xy]= (int)(d*upsclFkt+upsclOff);
    if (currSlI[xy] < minval) currSlI[xy]= (int) minval;
    if (currSlI[xy] > maxval) currSlI[xy]= (int) maxval;
    changed= true;
  }

  /** 2D based access */
  public void put(int z, float[] d)
  {
    if (currZ != z)
    {
      saveIfChanged();
      currZ= z;
      Object[] obj= xImageVolIO.readImaF(names[currZ]);
      currSlF= (float[])obj[0];
      int[] dim= (int[])obj[1];
      mx= dim[0]; my= dim[1];
    }
    // The slice read above is replaced wholesale by a scaled, clamped copy of d; loading it still
    // flushes the previous slice and refreshes mx and my. The length of d is used as given.
    float[] newSlice= new float[d.length];
    for (int i= 0; i < d.length; i++)
    {
      newSlice[i]= (float) (d[i]*upsclFkt+upsclOff);
      if (newSlice[i] < minval) newSlice[i]= (float) minval;
      if (newSlice[i] > maxval) newSlice[i]= (float) maxval;
    }
    currSlF= newSlice;
    changed= true;
  }
  public void put(int z, double[] d)
  {
    if (currZ != z)
    {
      saveIfChanged();
      currZ= z;
      Object[] obj= xImageVolIO.readImaD(names[currZ]);
      currSlD= (double[])obj[0];
      int[] dim= (int[])obj[1];
      mx= dim[0]; my= dim[1];
    }
    double[] newSlice= new double[d.length];
    for (int i= 0; i < d.length; i++)
    {
      // Each element is scaled and clamped like a single-voxel put; the caller's array is left
      // unchanged.
      newSlice[i]= d[i]*upsclFkt+upsclOff;
      if (newSlice[i] < minval) newSlice[i]= minval;
      if (newSlice[i] > maxval) newSlice[i]= maxval;
    }
    currSlD= newSlice;
    changed= true;
  }
  public void put(int z, short[] d)
  {
    if (currZ != z)
    {
      saveIfChanged();
      currZ= z;
      Object[] obj= xImageVolIO.readImaS(names[currZ]);
      currSlS= (short[])obj[0];
      int[] dim= (int[])obj[1];
      mx= dim[0]; my= dim[1];
    }
    short[] newSlice= new short[d.length];
    for (int i= 0; i < d.length; i++)
    {
      // Each element is narrowed to short after scaling, then clamped.
      newSlice[i]= (short)(d[i]*upsclFkt+upsclOff);
      if (newSlice[i] < minval) newSlice[i]= (short) minval;
      if (newSlice[i] > maxval) newSlice[i]= (short) maxval;
    }
    currSlS= newSlice;
    changed= true;
  }
  public void put(int z, int[] d)
  {
    if (currZ != z)
    {
      saveIfChanged();
      currZ= z;
      Object[] obj= xImageVolIO.readImaI(names[currZ],true);
      currSlI= (int[])obj[0];
      int[] dim= (int[])obj[1];
      mx= dim[0]; my= dim[1];
    }
    int[] newSlice= new int[d.length];
    for (int i= 0; i < d.length; i++)
    {
      // Each element saturates at the int limits after scaling, then is clamped.
      newSlice[i]= (int)(d[i]*upsclFkt+upsclOff);
      if (newSlice[i] < minval) newSlice[i]= (int) minval;
      if (newSlice[i] > maxval) newSlice[i]= (int) maxval;
    }
    currSlI= newSlice;
    changed= true;
  }

  /***************/
  /* Data saving */
  /***************/

  /** 
   * Saves current slice if it has changed.
   */
  public void saveIfChanged()
  {
    // A read-only volume never writes, and changed keeps its value.
    if (!readWrite) return;
    if (changed)
    {
      Object imageData= null;
      // Depths below 32 write an int buffer and depth 32 writes floats; the buffer is mx*my long,
      // taken from the last loaded file.
      if (imaDepth < 32)
      {
        imageData= new int[mx*my];
        // typ picks the cache array to copy, so only that array's contents are written; double and
        // float values are truncated toward zero, e.g. 12.7 becomes 12.
        switch (typ)
        {
          case 'd': 
            for (int i= 0; i < ((int[])imageData).length; i++)
              ((int[])imageData)[i]= (int)currSlD[i]; break;
          case 'f':
            for (int i= 0; i < ((int[])imageData).length; i++)
              ((int[])imageData)[i]= (int)currSlF[i]; break;
          case 's':
            for (int i= 0; i < ((int[])imageData).length; i++)
              ((int[])imageData)[i]= (int)currSlS[i]; break;
          default:
            for (int i= 0; i < ((int[])imageData).length; i++)
              ((int[])imageData)[i]= currSlI[i]; break;
        }
      }
      else
      {
        imageData= new float[mx*my];
        switch (typ)
        {
          case 'd': 
            // At 32 bits doubles are narrowed to float, ints and shorts widened.
            for (int i= 0; i < ((float[])imageData).length; i++)
              ((float[])imageData)[i]= (float)currSlD[i]; break;
          case 'f':
            for (int i= 0; i < ((float[])imageData).length; i++)
              ((float[])imageData)[i]= currSlF[i]; break;
          case 's':
            for (int i= 0; i < ((float[])imageData).length; i++)
              ((float[])imageData)[i]= (float)currSlS[i]; break;
          default:
            for (int i= 0; i < ((float[])imageData).length; i++)
              ((float[])imageData)[i]= (float)currSlI[i]; break;
        }      
      }

      // The writer matches imaDepth and targets the file of the current slice.
      if (imaDepth == 8)
        xImageVolIO.writeIma(names[currZ],(int[])imageData,mx,my);
      else if (imaDepth == 16)
        xImageVolIO.writeIma16(names[currZ],(int[])imageData,mx,my);
      else
        xImageVolIO.writeIma32(names[currZ],(float[])imageData,mx,my);
      changed= false;
    }
  }

  /** 
   * Sets (new) upscaling with offset upsclOff and 
   * upscaling factor upsclFkt.
   */
  public void setUpscale(int upsclOff, double upsclFkt)
  {
    // Cached arrays and files are not rescaled, only their reading changes: a stored 110 that read
    // as 5 with offset 100 and factor 2 reads as 110 after setUpscale(0, 1.0).
    this.upsclOff= upsclOff; this.upsclFkt= upsclFkt;
  }

  /** 
   * Replaces volume data with new volume.
   * Note: Equivalence of data sizes is ensured; the files of this volume
   * are deleted and replaced by the renamed files of the new volume.
   */
  public void replaceVol(xVol newvol)
  {
    // Slice counts must match; otherwise a message is printed and the JVM exits with status 0.
    if (names.length != newvol.names.length) 
    {
      System.out.println("xError: data size (this: "+names.length+", new: "
                         +newvol.names.length+") does not match");
      System.exit(0);
    }
    System.gc();
    // File i of the new volume is renamed onto file i of this one. If a delete or rename does not
    // succeed, an exception is thrown.
    for (int i= 0; i < names.length; i++)
    {
      // After the loop newvol.names still list the moved paths, and this volume's cache is not
      // reloaded, so accesses at currZ return the previously cached slice until z changes.
      File f= new File(newvol.names[i]);
      File g= new File(names[i]);
      if (g.exists() && !g.delete())
        throw new IllegalStateException("Cannot delete "+names[i]);
      if (!f.renameTo(g))
        throw new IllegalStateException("Cannot rename "+newvol.names[i]+" to "+names[i]);
    }
  }

  /** 
   * Sets rootdir of volume data set to new directory. 
   * The volume files are copied into the new directory.
   */
  public void setRootdir(String newRootdir)
  { setRootdir(newRootdir, imaDepth, typ); }
  /** 
   * Sets rootdir of volume data set to new directory and sets image
   * depth to 8, 16 or 32.
   */
  public void setRootdir(String newRootdir, int imageDepth)
  { setRootdir(newRootdir, imageDepth, typ); }
  /** 
   * Sets rootdir of volume data set to new directory and sets image
   * depth to 8, 16 or 32.
   * New data type is also set.
   */
  public void setRootdir(String newRootdir, int imageDepth, char type)
  {
    // readWrite is forced on so that the closing save and later saves write to the copies.
    readWrite= true;
    newRootdir= newRootdir.trim();
    if (!newRootdir.endsWith("/")) newRootdir+= "/";
    // The new directory is created before the depth is checked, so an unsupported depth leaves the
    // directory behind.
    xFile.mkdir(newRootdir);
    rootdir= new String[]{newRootdir};
    System.gc();
    if (imageDepth != 8 && imageDepth != 16 && imageDepth != 32)
      throw new IllegalArgumentException("Unsupported depth "+imageDepth);
    for (int i= 0; i < names.length; i++)
    {
      // Each file keeps its base name: a/b/s0003.tif copied to new/ becomes new/s0003.tif. names
      // is updated file by file, so later saves go to the copies.
      String nm= 
        newRootdir+names[i].substring(names[i].lastIndexOf('/')+1);
      try
      { 
        // The copy is byte for byte, so each copy keeps its old depth on disk until a save
        // rewrites it.
        copyfile(names[i],nm);
      }
      catch (IOException ioe)
      {
        System.out.println(ioe);
        System.exit(0);
      }
      names[i]= nm;
    }
    // Depth and clamp range come from the argument, not from the copied files, and cached arrays
    // are not converted; a later getter load of a copy not yet rewritten resets imaDepth to that
    // file's real depth.
    this.imaDepth= imageDepth;
    if (imageDepth == 8) { minval= 0.0; maxval= 255.0; } 
    else if (imageDepth == 16) { minval= 0.0; maxval= 65535.0; }
    else { minval= -Float.MAX_VALUE; maxval= Float.MAX_VALUE; }
    typ= type;

    // Flushes after names changed, so unsaved edits of the current slice go into the copy at the
    // new depth, not into the original file.
    saveIfChanged();
  }

  /** 
   * Clones volume data set. Volume data is identical and located in
   * the same rootdir as the original.
   */ 
  public Object clone()
  {
    // Flushes first because the clone reads the same files and starts with no cached slice (currZ
    // -1); changed and the cache arrays are not carried over.
    saveIfChanged();
    xVol newvol= new xVol();
    newvol.readWrite= readWrite;
    newvol.rootdir= new String[rootdir.length];
    for (int i= 0; i < rootdir.length; i++) 
      newvol.rootdir[i]= rootdir[i];
    // Arrays are copied element by element, so a later setRootdir on either object does not alter
    // the other's names; the files themselves stay shared.
    newvol.names= new String[names.length];
    for (int i= 0; i < names.length; i++) 
      newvol.names[i]= names[i];
    newvol.ext= new String[ext.length];
    for (int i= 0; i < ext.length; i++) 
      newvol.ext[i]= ext[i];
    newvol.typ= typ;
    newvol.imaDepth= imaDepth;
    newvol.minval= minval;
    newvol.maxval= maxval;
    newvol.mx= mx; newvol.my= my; newvol.mz= mz;
    newvol.upsclOff= upsclOff;
    newvol.upsclFkt= upsclFkt;
    newvol.currZ= -1;
    if (indices != null)
    {
      // The index selection is copied too, so the clone's indices can be changed independently.
      newvol.indices= new int[indices.length];
      System.arraycopy(indices, 0, newvol.indices, 0, indices.length);
    }
    return newvol;
  }

  /** 
   * Deletes all volume files.
   */ 
  public void delete()
  {
    System.gc();
    // Throws on the first file that exists but cannot be deleted; files removed before that stay
    // removed.
    for (int i= 0; i < names.length; i++) 
    {
      File f= new File(names[i]); 
      if (f.exists() && !f.delete())
        throw new IllegalStateException("Cannot delete "+names[i]);
    }
    // Afterwards the directory of the first file is removed only if it is now empty; for
    // a/b/s0000.tif it tries a/b. Other directories of a multi-directory volume are left in place.
    int j= names[0].replace('\\', '/').lastIndexOf('/');
    if (j >= 0) 
    {
      File f= new File(names[0].substring(0,j));
      String[] sl= f.list();
      if (sl != null && sl.length == 0)
        f.delete();
    }
  }

  /** 
   * Deletes all volume files on exit.
   */ 
  public void deleteOnExit()
  {
    System.gc();
    for (int i= 0; i < names.length; i++) 
    {
      File f= new File(names[i]); 
      // Only files existing now are registered; deletion happens when the JVM ends normally, and
      // directories are kept.
      if (f.exists()) f.deleteOnExit();
    }
  }

  /***********************************/
  /* Auxiliary methods and constants */
  /***********************************/

  /** Accepts image files by extension */
  private class xImageFileFilter implements FileFilter
  {
    /**
     * Inner class, so it reads the enclosing volume's ext; the name is lowercased before matching,
     * so SLICE01.TIF matches .tif. Entries with a matching name pass whether they are files or
     * directories.
     */
    public boolean accept(File f_in)
    {
      String sName= f_in.getAbsolutePath();
      sName= sName.replace('\\', '/');
      sName= sName.substring(sName.lastIndexOf('/')+1);
      int k= 0;
      while (k < ext.length)
        if (sName.toLowerCase().endsWith(ext[k++]))
          return true;
      return false;
    }      
  }
  
  /**
   * Copies file srFile to dtFile. Exits if a file cannot be found.
   */
  public static void copyfile(String srFile, String dtFile) 
  throws FileNotFoundException, IOException
  {
    try
    {
      File f1= new File(srFile);
      File f2= new File(dtFile);
      InputStream in= new FileInputStream(f1);
      OutputStream out= new FileOutputStream(f2); 
      // Copies in 1 KB chunks until read returns 0 or -1 at end of stream.
      byte[] buf= new byte[1024];
      int len;
      while ((len= in.read(buf)) > 0) out.write(buf, 0, len);
      in.close();
      out.close();
    }
    catch(FileNotFoundException ex)
    {
      // A missing source or a target that cannot be opened ends the JVM; any other IOException is
      // printed and not rethrown, so the copy may then be incomplete.
      System.out.println(ex.getMessage() + " in the specified directory.");
      System.exit(0);
    }
    catch(IOException e){System.out.println(e.getMessage());}  
  }
 
}
