/*
 * Reads one or more 3D boolean masks, each from a text file or a thresholded image stack, tiles
 * them into one larger volume with a border between tiles, and optionally displays the result and
 * writes it as images. main loads every requested mask twice. The first pass only counts the masks
 * and finds the largest extent on each axis. The second pass pastes each mask into its grid cell.
 * getPoreMask chooses the source: the objid-th .txt file in a directory, a single .txt file, or an
 * image stack cut at the given thresholds.
 */
package xjava.morph;

import java.io.File;
import java.io.FilenameFilter;

import xjava.display.xDisplay;
import xjava.environment.xEnv;
import xjava.file.xFile;
import xjava.file.xImageVolIO;
import xjava.file.xTextFileReader;
import xjava.utilities.xArgs;
import xjava.utilities.xInputArgs;

public class xzTextVol {
  
  public static String OBJPAATH = null;
  static{
    String os = System.getProperty("os.name");
    String homedir = xEnv.getEnv("HOME");

    // On any other OS OBJPAATH stays null; on Windows the home directory is joined without
    // inserting a separator.
    if(os.startsWith("Windows"))      OBJPAATH = homedir+"xjava/morph/Develop/";
    else if(os.startsWith("Linux"))   OBJPAATH = "/data/sampleuser/xjava/morph/Develop/";
  }
  
  public static void main(String args[]){
    
    String objpath = OBJPAATH;
    String objids = null;
    int[] objidsI = null;
    String outdir = null;
    String preamble = "x";
    
    // The thresholds are used only when a mask is read from an image stack.
    int [] thres = {128, 255};
    
    int borderwid = 2;
    
    boolean invert = false;

    boolean display = false;
    boolean verbose = false;

    if(args.length == 0) args = new String[]{ "-u" };
    
    Object[] ar = xArgs.getArgs(args, "xjava.morph.xzTextVol", "This program takes a couple of 3D image masks encoded in text files, pastes them together to a single image volume and writes the resulting 3D mask to tiff images.", new xArgs().
        put("-o <object path>", 's', "Path to volume objects.  (Default: "+objpath+")").
        put("-i <object IDs>", 's', "Volume object choices.  (Default: "+objidsI+")").
        put("-f <outpath>", 's', "Output file path for writing the resulting image volume.  (Default: "+outdir+").").
        put("-p <preamble>", 's', "Preamble for new image.  (Default: "+preamble+")").
        put("-t <lthres hthres>", 'i', "Lower and upper threshold for object mask.  (Default: "+thres[0]+", "+thres[1]+")", 2).
        put("-a <borderwid>", 'i', "Border width between volumes for output image volume.  (Default: "+borderwid+")").
        put("-n", 'b', "Invert mask?  (Default: "+invert+")").
        put("-d", 'b', "Display result?  (Default: "+display+")").
        put("-v", 'b', "Verbose?  (Default: "+verbose+")")
      );

    // n walks ar in the same order the options were registered with xArgs.
    int n = 0;
    
    if(ar[n++] != null) objpath = ((String)ar[n-1]).replace('\\','/');
    // Without -i, objidsI is {-1}, so objpath is read as one text file or image stack.
    if(ar[n++] != null) objids = ((String)ar[n-1]); objidsI = (objids != null) ? xInputArgs.parseNvariablesInt(objids) : new int[]{-1};
    if(ar[n++] != null) outdir = ((String)ar[n-1]).replace('\\','/');
    if(ar[n++] != null) preamble = ((String)ar[n-1]);
    if(ar[n++] != null) thres = (int[])ar[n-1];
    if(ar[n++] != null) borderwid = (Integer)ar[n-1];
    if(ar[n++] != null) invert = (Boolean)ar[n-1];
    if(ar[n++] != null) display = (Boolean)ar[n-1];
    if(ar[n++] != null) verbose = (Boolean)ar[n-1]; 

    xzTextVol mainobj = new xzTextVol();

    int anz = 0;
    int maxx = 0;
    int maxy = 0;
    int maxz = 0;

    // The first pass keeps only the count and the per-axis maxima; the loaded masks are thrown
    // away.
    for(int q=0; q<objidsI.length; q++){
      Object[] ret = getPoreMask(verbose, objidsI[q], objpath, thres[0], thres[1], invert);

      if(ret != null){
        int[] mx_my_mz = (int[])ret[0];
        int mx = mx_my_mz[0];
        int my = mx_my_mz[1];
        int mz = mx_my_mz[2];
        
        boolean[] msk = (boolean[])ret[2];        
        String objfnam = (String)ret[4];

        if(mx > maxx) maxx = mx;
        if(my > maxy) maxy = my;
        if(mz > maxz) maxz = mz;

        anz++;
      }
    }

    // Grid counts per axis, for example with anz=5: anzx=ceil(5^(1/3))=2, anzy=ceil(sqrt(5/2 as
    // int, i.e. 2))=2, anzz=ceil(5/4)=2. If no mask loads, anzx is 0 and anz/anzx throws
    // ArithmeticException.
    int anzx = (int)Math.ceil(Math.pow((double)anz, 1./3.));
    int anzy = (int)Math.ceil(Math.pow((double)(anz/anzx), 1./2.)); 
    int anzz = (int)Math.ceil((double)anz/(anzx*anzy));

    // Each cell is one maximum-size mask plus a border, with no border after the last cell:
    // anzx=2, maxx=50, borderwid=2 gives 2*52-2=102.
    int nmx = anzx*(maxx+borderwid)-borderwid;
    int nmy = anzy*(maxy+borderwid)-borderwid;
    int nmz = anzz*(maxz+borderwid)-borderwid;

    // round odd dimensions up to even
    if(!(nmx/2==nmx/2.)) nmx++;
    if(!(nmy/2==nmy/2.)) nmy++;
    if(!(nmz/2==nmz/2.)) nmz++;

    int nm = nmx*nmy*nmz;
    
    boolean[]bigone = new boolean[nm];

    int idx = 0;
    int xo = 0;
    int yo = 0;
    int zo = 0;

    for(int q=0; q<objidsI.length; q++){
      Object[] ret = getPoreMask(verbose, objidsI[q], objpath, thres[0], thres[1], invert);

      if(ret != null){
        int[] mx_my_mz = (int[])ret[0];
        int mx = mx_my_mz[0];
        int my = mx_my_mz[1];
        int mz = mx_my_mz[2];

        boolean[] msk = (boolean[])ret[2];

        String objfnam = (String)ret[4];

        if(verbose) System.out.println("objfile["+idx+"]: "+objfnam);

        //paste in grand volume
        int mx_mx_my = mx*my;
        for(int z=0; z<mz; z++)
        for(int y=0; y<my; y++)
        for(int x=0; x<mx; x++){
          // Both volumes use x fastest, then y, then z; a smaller mask fills only the low corner
          // of its cell and the rest stays false.
          bigone[x+xo+(y+yo)*nmx+(z+zo)*nmx*nmy] = msk[x+y*mx+z*mx_mx_my]; 
        }

        idx++;

        // The offset steps by one cell, a maximum-size volume plus the border.
        xo+= maxx+borderwid;
        // When the next cell would pass nmx, the row restarts at x=0 one cell further along y.
        if(xo+maxx > nmx){
          xo=0; 
          yo += maxy+borderwid;
        }
        // Once y runs past nmy, x and y restart and the next layer of cells begins one cell
        // further along z.
        if(yo+maxy > nmy){ 
          xo=0; 
          yo=0; 
          zo += maxz+borderwid;
        }

      }
    }
    
    if(verbose){
      System.out.println("anz: "+idx);
      System.out.println("anzx,y,z: "+anzx+", "+anzy+", "+anzz);
      System.out.println("maxx,y,z: "+maxx+", "+maxy+", "+maxz);
      System.out.println("nmx,y,z: "+nmx+", "+nmy+", "+nmz);
    }

    // Window size in pixels for the display.
    int w = 1000;
    int h = 1000;

    if(display)
      xDisplay.DispVol(nmx, nmy, nmz, w, h, 10, "mask", true, bigone);

    if(outdir != null){
      xFile.mkdir(outdir);

      // Voxel spacing is written as 1,1,1 whatever spacing the input masks had.
      xImageVolIO.writeVol(outdir, preamble, bigone, new int[]{nmx, nmy, nmz}, new double[]{1,1,1});
    }
  }
  /**
   *
   * @return int [mx, my, mz], double [dx, dy, dz], boolean [mx*my*mz], poresize, object file name
   */
  public static Object[] getPoreMask(boolean verbose, int objid, String objpath, int minb, int maxb, boolean invert){
    // Spacing stays 1 unless an image stack read returns more than 8 entries.
    double dx = 1;
    double dy = 1;
    double dz = 1;
        
    Object[] rett = null;
    Object[] ret = null;
    
    File mskdir = new File(objpath);
    
    String objfile=null;

    if(objid >= 0 && mskdir.isDirectory()){
      // objid indexes the .txt names in the order File.list returns them, which the platform does
      // not guarantee to be sorted.
      String[]ls = mskdir.list(new xFilenameFilter(".txt"));
      
      if(objid <ls.length){
          
          if(verbose) System.out.println("mask from text file: "+objpath+ls[objid]);                  
          objfile = new File(mskdir, ls[objid]).getPath();
          
          rett =  xTextFileReader.readMask(objfile);
      }else{      
        // An objid past the end of the list yields null, which main skips.
        return null;
      }
    }else if(mskdir.isFile() && objpath.endsWith(".txt")){
      if(verbose ) System.out.println("mask from text file: "+objpath);    
      objfile = (objpath);
      
      rett =  xTextFileReader.readMask(objpath);      
    }else{
      if(verbose) System.out.println("mask from stack of images: "+objpath);
      objfile = objpath;
      rett =  xImageVolIO.readMskVol(objpath, minb, maxb);
      if(rett.length > 8){
        dx = (Double)rett[6];
        dy = (Double)rett[7];
        dz = (Double)rett[8];
      }
    }    
        
    // readMask and readMskVol both put width, height, depth and the mask at indexes 0 to 3.
    int mx = (Integer)rett[0];
    int my = (Integer)rett[1];
    int mz = (Integer)rett[2];
    if(verbose) System.out.println("mx: "+mx+", my: "+my+", mz: "+mz);
    boolean[] msk = (boolean[])rett[3];
    
    if(verbose) System.out.println("dx: "+dx+", dy: "+dy+", dz: "+dz);
    
    // The mask is inverted in place, so the returned array is the changed one.
    if(invert && msk != null){
      for(int q=0; q<msk.length; q++)
        msk[q] = !msk[q];
    }

    double poresize = 0.;
    for(int q=0; q<msk.length; q++){
      if(msk[q]) poresize++;      
    }
    // Pore size is the number of true voxels times the voxel volume: 1000 voxels at spacing 0.5 on
    // each axis give 125.
    poresize = poresize*dx*dy*dz;
    
    return new Object[]{ new int[]{mx, my, mz}, new double [] {dx, dy, dz} , msk, new Double(poresize), objfile};
    
  }
  /**
   * Orders by dd alone; ii plays no part in the comparison.
   */
  private static class xSort implements Comparable {
    private int dd, ii;
    public xSort(int dd, int ii){this.dd = dd; this.ii = ii;};
    public String toString(){return dd+",\t"+ii;};
    public int compareTo(Object ob){
      xSort o = (xSort)ob;
      if(this.dd > o.dd) return 1;
      else if(this.dd < o.dd) return -1;
      else return 0;
    }
  }
  /**
   * Suffix match is case-sensitive, unlike the image filter.
   */
  private static class xFilenameFilter implements FilenameFilter{
    private String ext;
    public xFilenameFilter(String ext){ this.ext = ext; }
    public boolean accept(File dir, String name){
      if(name.endsWith(ext))
        return true;
      return false;
    }
  }

}
