package xjava.surface;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;

import xjava.environment.xEnv;
import xjava.file.xFile;
import xjava.file.xImageVolIO;
import xjava.file.xTextFileReader;
import xjava.printf.xFormat;
import xjava.printf.xParam;
import xjava.utilities.xArgs;
import xjava.utilities.xPrintMask;
import xjava.utilities.xTimer;

/** class for calculating surface points using marching cubes algorithm */
public class xMarching{
  /**
   * Corner n of a cube sits at VV[n] as (x,y,z) offsets, and corner n adds 2^n to the
   * configuration index b. For example, corner 3 at (1,1,0) adds 8.
   */
  public static final int[][] VV={{0,0,0},{1,0,0},{0,1,0},{1,1,0},{0,0,1},{1,0,1},{0,1,1},{1,1,1}}; // corner points of a cube
  /**
   * Edge e is stored in doubled coordinates. A 1 marks the axis along which the edge runs, and 0
   * or 2 gives the fixed position on the other two axes. For example, edge 0 {1,0,0} joins corners
   * 0 and 1, and edge 8 {0,0,1} joins corners 0 and 4. The order must match the V2E and ind
   * tables.
   */
  public static final int[][] EE={{1,0,0},{0,1,0},{2,1,0},{1,2,0},{1,0,2},{0,1,2},{2,1,2},{1,2,2},
                                  {0,0,1},{2,0,1},{0,2,1},{2,2,1}}; // edges endpoints in difference lists 
  /**
   * AX[e] is the position of the 1 in EE[e], meaning the axis the edge runs along: 0=x, 1=y, 2=z.
   */
  public static final int[] AX={0,1,1,0,0,1,1,0,2,2,2,2}; // axis of the edges
  
  public boolean debugMode;          // debugging mode with check of consistency of surface points
  public int     mx,my,mz;           // size of the image
  /**
   * Defaults to one thread per available processor. A positive argument to marchingCubes(int)
   * overrides it.
   */
  public int     anzThreads=Runtime.getRuntime().availableProcessors(); // no. of parallel threads
  public double  dx,dy,dz;           // spacing of the image
  public int     ithres;             // threshold for integer values
  public float   fthres;             // threshold for float values
  /**
   * Only one of msk, imsk and fmsk is set by a constructor. marchingCubes tests them in that
   * order: boolean, then integer, then float.
   */
  public boolean[] msk;              // boolean mask
  public int[]     imsk;             // integer mask
  public float[]   fmsk;             // float mask
  
  /**
   * Single-element arrays handed out through the synchronized nextPoint/nextTriangle. They are
   * recreated at the start of each collect phase.
   */
  private int[] pntCounter;          // point counter
  private int[] triCounter;          // triangle counter
  
  
//----  Main for testing   ---
  public static void main(String argv[]){
    boolean debugMode=false;
    int volnr=0;
    // Paths below are built by appending to HOME, so HOME is expected to end with a separator.
    String env=xEnv.getEnv("HOME");
    String dirname=env+"xjavadat/morph/Develop/Test/Images/";
    String plyfile=null;
    int thres=50;
    boolean debugRun=false;
    boolean printMask=false;
    boolean printTria=false;
    int threads=0;
    
    Object[] args=xArgs.getArgs(argv,"xjava.surface.xMarching",
                  "Calculates the 3D surface of an object by using the marching cubes algorithm.",
                   new xArgs().put("-d",'b',"Calculates a debugging set up")
                              .put("-w <volumeNo>",'i',"Choose volume number in debug mode")
                              .put("-i < file>",'s',"Directory containing 3D mask images")
                              .put("-o < file>",'s',"Directory for output")
                              .put("-t <threshold>",'i',"Threshold for surface")
                              .put("-c",'b',"Check for consistency while calculating")
                              .put("-r <threadNum>",'i',"Number of parallel threads")
                              .put("-pm",'b',"Print mask (in debug mode only)")
                              .put("-pr",'b',"Print triangles (in debug mode only)"));
    // The args array follows the order of the put calls above, and a null entry means the option
    // was not given. Reordering the options requires reordering these reads.
    int i=0;
    if(args[i++]!=null) debugMode=((Boolean)args[i-1]).booleanValue();
    if(args[i++]!=null) volnr=((Integer)args[i-1]).intValue();
    if(args[i++]!=null) dirname=(String)args[i-1];
    if(args[i++]!=null) plyfile=(String)args[i-1];
    if(args[i++]!=null) thres=((Integer)args[i-1]).intValue();
    if(args[i++]!=null) debugRun=((Boolean)args[i-1]).booleanValue();
    if(args[i++]!=null) threads=((Integer)args[i-1]).intValue();
    if(args[i++]!=null) printMask=((Boolean)args[i-1]).booleanValue();
    if(args[i++]!=null) printTria=((Boolean)args[i-1]).booleanValue();
    
    if(debugMode){
      String dbShapePath=env+"xjava/morph/Develop/";
      String[] shapes=new File(dbShapePath).list(new xFilenameFilter(".txt"));
      // volnr past the end of the list is clamped to the last file. An empty directory would make
      // the index -1.
      String obpre=dbShapePath+shapes[Math.min(volnr,shapes.length-1)];
      System.out.println("Object: "+obpre);
      
    // read 3D text mask
      Object[] o=xTextFileReader.readMask(obpre);
      int w=((Integer)o[0]).intValue();
      int h=((Integer)o[1]).intValue();
      int dd=((Integer)o[2]).intValue();
      double dx=1,dy=1,dz=1;
      boolean[] msk=(boolean[])o[3];
      if(printMask) xPrintMask.printMsk(w,h,dd,msk);
      int[] imask=new int[msk.length];
      {for(int i1=0;i1<msk.length;i1++) if(msk[i1]) imask[i1]=100;}
      // The instance runs use one thread, so the results can be compared with the single-threaded
      // static versions.
      int nthreads=1;
      
    // test boolean mask *******************************************
      long time=-System.currentTimeMillis();
      // Every result is passed through sortTriangleSet so that point and triangle numbering no
      // longer depends on thread scheduling before comparison.
      Object[] m=marchingCubes(w,h,dd,dx,dy,dz,msk,true); m=xMarching.sortTriangleSet(m);
      System.out.println("total processing time: "+xTimer.calcDHMS(time+System.currentTimeMillis()));
      Object[] m2=new xMarching(w,h,dd,dx,dy,dz,msk,true).marchingCubes(nthreads); m2=xMarching.sortTriangleSet(m2);
      System.out.println("total processing time: "+xTimer.calcDHMS(time+System.currentTimeMillis()));
        Object[] m3=marchingCubes(w,h,dd,dx,dy,dz,imask,thres,true); m3=xMarching.sortTriangleSet(m3);
      System.out.println("total processing time: "+xTimer.calcDHMS(time+System.currentTimeMillis()));
        Object[] m4=new xMarching(w,h,dd,dx,dy,dz,imask,thres,true).marchingCubes(nthreads); m4=xMarching.sortTriangleSet(m4);
      System.out.println("total processing time: "+xTimer.calcDHMS(time+System.currentTimeMillis()));
      
      float[][] vrt=(float[][])m[0];
      float[][] nml=(float[][])m[1];
      int[][] tri=(int[][])m[2];
      if(printTria) printTria(vrt,nml,tri);
      
      // eps is near zero, so points and normals must agree almost exactly. Only the ordering is
      // allowed to differ, and ntestEqual handles that.
      double eps=1.E-33;
      int error1=ntestEqual(m,m2,eps);
      if(error1!=0) System.out.println("Error occured: march1 and march2 differs!  Error code: "+error1);
      int error2=ntestEqual(m,m3,eps);
      if(error2!=0) System.out.println("Error occured: march1 and march3 differs!  Error code: "+error2);
      int error3=ntestEqual(m,m4,eps);
      if(error3!=0) System.out.println("Error occured: march1 and march4 differs!  Error code: "+error3);
      
      if(error1!=0 || error2!=0 || error3!=0){
        System.out.println("march1:"); printTria1(m); System.out.println("");
        if(error1!=0){
        System.out.println("march2:"); printTria1(m2); System.out.println("");}
        if(error2!=0){
        System.out.println("march3:"); printTria1(m3); System.out.println("");}
        if(error3!=0){
        System.out.println("march4:"); printTria1(m4); System.out.println("");}
      }
    } else{                         // no debug running for real data
      double dx=1,dy=1,dz=1;        // voxel size of the image
      Object[] m=xImageVolIO.readVol(dirname);
      // readVol returning null ends the program quietly with status 0.
      if(m==null) System.exit(0);
      
      int w=((Integer)m[0]).intValue();
      int h=((Integer)m[1]).intValue();
      int dd=((Integer)m[2]).intValue();
      int[] image=(int[])m[3];
      // Voxel spacing is optional in the volume result. Without entries 4..6 the spacing stays 1
      // on every axis.
      if(m.length>=7){
        dx=((Double)m[4]).doubleValue();
        dy=((Double)m[5]).doubleValue();
        dz=((Double)m[6]).doubleValue();
      }
      int minval=Integer.MAX_VALUE;
      int maxval=Integer.MIN_VALUE;
      for(int i1=0;i1<image.length;i1++){minval=Math.min(minval,image[i1]); maxval=Math.max(maxval,image[i1]);}
      System.out.println("minval: "+minval); System.out.println("maxval: "+maxval); System.out.println();
      
      long time=-System.currentTimeMillis();
      System.out.println("Marching cubes...");
      xMarching mc=new xMarching(w,h,dd,dx,dy,dz,image,thres,debugRun);
      Object[] r=mc.marchingCubes(threads);
      System.out.println("...done");
      System.out.println("total processing time: "+xTimer.calcDHMS(time+System.currentTimeMillis()));
      
      
      float[][] vrt=(float[][])r[0];
      float[][] nml=(float[][])r[1];
      int[][] tri=(int[][])r[2];
      if(plyfile!=null && plyfile.length()>0){
        String filename=plyfile.replace('\\','/');
        // The object name for the STL header is the part of the path after the first slash.
        // Backslashes are turned into slashes first, so Windows paths are split the same way.
        if(filename.indexOf('/')>=0) filename=filename.substring(filename.indexOf('/')+1);
        writeStl(plyfile,filename,vrt,nml,tri);
      }
      // Only the counts are printed for real data. full=false skips the per-triangle listing.
      printTria(vrt,nml,tri,false);
      System.out.println("Surface area: "+surfaceArea(vrt,tri));
    }
  }
//------------------------- constructors for using the marching cube algorithm for finding surface -------------------------
//--- marching cubes for boolean masks
  public xMarching(int w, int h, int dd, double dx, double dy, double dz, boolean[] msk){
    // The non-debug constructors leave debugMode false, so the neighbour-consistency check is
    // skipped.
    this.mx=w; this.my=h; this.mz=dd; this.dx=dx; this.dy=dy; this.dz=dz; this.msk=msk; debugMode=false;
  }
//--- marching cubes for integer masks
  public xMarching(int w, int h, int dd, double dx, double dy, double dz, int[] msk, int threshold){
    this.mx=w; this.my=h; this.mz=dd; this.dx=dx; this.dy=dy; this.dz=dz; this.imsk=msk; this.ithres=threshold; debugMode=false;
  }
//--- marching cubes for float masks
  public xMarching(int w, int h, int dd, double dx, double dy, double dz, float[] msk, float threshold){
    this.mx=w; this.my=h; this.mz=dd; this.dx=dx; this.dy=dy; this.dz=dz; this.fmsk=msk; this.fthres=threshold; debugMode=false;
  }
//--- marching cubes for boolean masks - debug running
  public xMarching(int w, int h, int dd, double dx, double dy, double dz, boolean[] msk, boolean debugMode){
    this.mx=w; this.my=h; this.mz=dd; this.dx=dx; this.dy=dy; this.dz=dz; this.msk=msk; this.debugMode=debugMode;
  }
//--- marching cubes for integer masks - debug running
  public xMarching(int w, int h, int dd, double dx, double dy, double dz, int[] msk, int threshold, boolean debugMode){
    this.mx=w; this.my=h; this.mz=dd; this.dx=dx; this.dy=dy; this.dz=dz; this.imsk=msk; this.ithres=threshold; this.debugMode=debugMode;
  }
//--- marching cubes for float masks - debug running
  public xMarching(int w, int h, int dd, double dx, double dy, double dz, float[] msk, float threshold, boolean debugMode){
    this.mx=w; this.my=h; this.mz=dd; this.dx=dx; this.dy=dy; this.dz=dz; this.fmsk=msk; this.fthres=threshold; this.debugMode=debugMode;
  }
  
  /**
   * Expects the {points, normals, triangles} array as returned by marchingCubes.
   */
  public static void printTria1(Object[] o){
    printTria1((float[][])o[0],(float[][])o[1],(int[][])o[2]);
  }
  public static void printTria1(float[][] vrt, float[][] nml, int[][] tri){
    // Field width is the decimal digit count of the point count. For example, 250 points gives
    // ceil(log10 250)=3.
    int pc=(int)Math.ceil(Math.log(vrt.length)/Math.log(10.));
    for(int ii=0;ii<vrt.length;ii++)
      xFormat.printf("%"+pc+"d: (%6f, %6f, %6f)\n",new xParam().put(ii).put(vrt[ii][0]).put(vrt[ii][1]).put(vrt[ii][2]));
    int tc=(int)Math.ceil(Math.log(tri.length)/Math.log(10.));
    for(int i1=0;i1<tri.length;i1++)    // print all triangles
      xFormat.printf("%"+tc+"d: (%"+pc+"d, %"+pc+"d, %"+pc+"d)\n",
                     new xParam().put(i1).put(tri[i1][0]).put(tri[i1][1]).put(tri[i1][2]));
    
  }
  
  /**
   * The overloads without a flag print every triangle. The point and triangle counts are always
   * printed first.
   */
  public static void printTria(Object[] o){ printTria((float[][])o[0],(float[][])o[1],(int[][])o[2],true); }
  public static void printTria(Object[] o, boolean full){printTria((float[][])o[0],(float[][])o[1],(int[][])o[2],full); }
  public static void printTria(float[][] vrt, float[][] nml, int[][] tri)   { printTria(vrt,nml,tri,true); }
  public static void printTria(float[][] vrt, float[][] nml, int[][] tri, boolean full){
    System.out.println("number of points:    "+vrt.length);
    System.out.println("number of triangles: "+tri.length);
    
    if(full){
      for(int i1=0;i1<tri.length;i1++){   // print all triangles
        // One line with the three corner coordinates, followed by an indented line with the three
        // corner normals.
        xFormat.printf("(%6f,%6f,%6f)--(%6f,%6f,%6f)--(%6f,%6f,%6f)\n",
                       new xParam().put(vrt[tri[i1][0]][0]).put(vrt[tri[i1][0]][1]).put(vrt[tri[i1][0]][2])
                                   .put(vrt[tri[i1][1]][0]).put(vrt[tri[i1][1]][1]).put(vrt[tri[i1][1]][2])
                                   .put(vrt[tri[i1][2]][0]).put(vrt[tri[i1][2]][1]).put(vrt[tri[i1][2]][2]));
        xFormat.printf("                        (%6f,%6f,%6f)--(%6f,%6f,%6f)--(%6f,%6f,%6f)\n",
                       new xParam().put(nml[tri[i1][0]][0]).put(nml[tri[i1][0]][1]).put(nml[tri[i1][0]][2])
                                   .put(nml[tri[i1][1]][0]).put(nml[tri[i1][1]][1]).put(nml[tri[i1][1]][2])
                                   .put(nml[tri[i1][2]][0]).put(nml[tri[i1][2]][1]).put(nml[tri[i1][2]][2]));
      }
    }
  }
  
//**********************************************************************************************************************************
  public static void printMarchingTable(int[][][][] tab){
    String space;
    for(int i=0;i<tab.length;i++){
      xFormat.printf("No.%3d",new xParam().put(i));
      xFormat.printf(":%2d",new xParam().put(tab[i].length));
      if(tab[i].length>0){space="   ";
        for(int j=0;j<tab[i].length;j++){
          // Only the first triangle follows the count on the same line. Later rows use the longer
          // indent to line up under it.
          xFormat.printf("%s%1d-%1d  %1d-%1d  %1d-%1d\n",
                         new xParam().put(space).put(tab[i][j][0][0]).put(tab[i][j][0][1]).put(tab[i][j][1][0]).put(tab[i][j][1][1]).put(tab[i][j][2][0]).put(tab[i][j][2][1]));
          space="            ";
        }
      } else System.out.println();
    }
  }
  
//**********************************************************************************************************************************
  public static void printMarchingTable(int[][][] tab){
    String space;
    for(int i=0;i<tab.length;i++){
      xFormat.printf("No.%3d",new xParam().put(i));
      xFormat.printf(":%2d",new xParam().put(tab[i].length));
      if(tab[i].length>0){space="   ";
        for(int j=0;j<tab[i].length;j++){
          xFormat.printf("%s%2d  %2d  %2d\n",new xParam().put(space).put(tab[i][j][0]).put(tab[i][j][1]).put(tab[i][j][2]));
          space="            ";
        }
      } else System.out.println();
    }
  }
//**********************************************************************************************************************************
  public static void printBoundaryTable(int[][][] tab){
    String space;
    for(int tri=0;tri<tab.length;tri++){
      xFormat.printf("No.%3d",new xParam().put(tri));
      xFormat.printf(":%3d",new xParam().put(tab[tri].length));
      if(tab[tri].length>0){space="   ";
        for(int j=0;j<tab[tri].length;j++){
          xFormat.printf("%s%2d  %2d\n",new xParam().put(space).put(tab[tri][j][0]).put(tab[tri][j][1]));
          space="             ";
        }
      } else System.out.println();
    }
  
  }
  
//---------------------------Marching cubes algorithm to calculate surface triangle arrays--------------------
  public Object[] marchingCubes(){ return marchingCubes(0); }
  
  /**
   * Synchronized, so that collect threads draw distinct point and triangle indices from the shared
   * counters. The numbering therefore depends on thread timing.
   */
  public synchronized int nextPoint(){ return pntCounter[0]++; }
  public synchronized int nextTriangle(){ return triCounter[0]++; }
  
//---------------------- marching cubes for image volumes (integer, float or boolean arrays). The
//     input image has the size mx*my*mz. The output list contains triangles which consist of point indices
//     builds on the surface. The points are outer points outside of the mask.
//       the algorithm hat three steps:
//       1. first  step: the algorithm runs troughout the edges (vertices) of the image and calculate the
//                       triangles
//       2. second step: go through all vertices and collect the points on the vertices (approximation by
//                       a linear surface)
//       3. third  step: enrich the point lists with gradient vectors and calculate the coordinates of the
//                       points
//---------------------------------------------------------------------------
  public Object[] marchingCubes(int anzthreads){  
  // set up basic variables
    if(anzthreads>0) this.anzThreads=anzthreads;            // number of parallel threads
    // The table is rebuilt on every call. Entries are triples of edge numbers 0..11 that index
    // EE/AX.
    int[][][] tab=marchingTableV2E(xMarching.makeMarchingTable(false)); // triangle table with edges instead of voxel points
    // There is one cube per grid position from -1 to mx-1 (and likewise for y and z). Cubes
    // hanging over the image border have their outer corners treated as outside, which closes the
    // surface at the border. Cube index ii corresponds to image position ii-1.
    int w=mx+1, h=my+1, dd=mz+1;                      // array bounds
    // Holds the table row for each cube, or an empty array when there is no surface there. Entries
    // are shared references into tab, not copies.
    int[][][] voxpnts=new int[w*h*dd][][];            // list with points and triangles for each voxel
    int anztri=0;                                     // number of triangles of the surfaces
    // Slot n stands for cube layer z=n-1. A worker claims the first slot still false and marks it
    // true.
    boolean[] izCalc=new boolean[mz+1];               // lock for threads
    
  // calculate the triangles on the edges (vertices) of the image
    if(msk!=null){                         // mask consists of boolean values
      TriangleSetThreadB[] th=new TriangleSetThreadB[anzThreads];
      for(int i=0;i<anzThreads;i++){ th[i]=new TriangleSetThreadB(this,mx,my,mz,msk,tab,voxpnts,izCalc); th[i].start(); }
      
      // An interrupted join is swallowed. The triangle total is then read from whatever the
      // workers have counted so far.
      try{for(int i=0;i<anzThreads;i++) th[i].join();} catch(InterruptedException e){}
      // The sum of all per-thread counts is the exact number of triangles. Every triangle gets a
      // row in tris.
      for(int i=0;i<anzThreads;i++) anztri+=th[i].getAnztri();
    } else if(imsk!=null){                 // mask consists of integer numbers
      TriangleSetThreadI[] th=new TriangleSetThreadI[anzThreads];
      for(int i=0;i<anzThreads;i++){ th[i]=new TriangleSetThreadI(this,mx,my,mz,imsk,ithres,tab,voxpnts,izCalc); th[i].start(); }
      
      try{for(int i=0;i<anzThreads;i++) th[i].join();} catch(InterruptedException e){}
      for(int i=0;i<anzThreads;i++) anztri+=th[i].getAnztri();
    } else if(fmsk!=null){                 // mask consists of float numbers
      TriangleSetThreadF[] th=new TriangleSetThreadF[anzThreads];
      for(int i=0;i<anzThreads;i++){ th[i]=new TriangleSetThreadF(this,mx,my,mz,fmsk,fthres,tab,voxpnts,izCalc); th[i].start(); }
      
      try{for(int i=0;i<anzThreads;i++) th[i].join();} catch(InterruptedException e){}
      for(int i=0;i<anzThreads;i++) anztri+=th[i].getAnztri();
    }
    // The debug check uses its own slot array, because izCalc is fully claimed by now.
    if(debugMode){   // Debugging mode for  check of triangles
      boolean[] izCalc2=new boolean[mz+1];            // lock for threads
      TriangleCheckThread[] th=new TriangleCheckThread[anzThreads];
      for(int i=0;i<anzThreads;i++){ th[i]=new TriangleCheckThread(this,w,h,dd,anztri,voxpnts,izCalc2); th[i].start(); }
      try{for(int i=0;i<anzThreads;i++) th[i].join();} catch(InterruptedException e){}
    }
    
  // creates arrays for storing the points and collect the points on the surfaces
    int[][][] pntinds=new int[w*h*dd][][];
    int[] interax=null;
    float[] offs =null;
    // interax/offs are needed only when values are interpolated along an edge. Boolean points
    // always sit at the edge midpoint.
    if(msk==null){                                             // mask consists of integer or float numbers
      interax=new int[3*anztri];                               // array containing interception axis for interpolation of points along edges
      offs  =new float[3*anztri];                              // array containing interception points along edges (0=on the vertex, 1=on the vertex x+1/y+1/z+1)
    }
    // Each triangle adds at most three new points, so 3*anztri is an upper bound. The arrays are
    // trimmed to the real count afterwards.
    float[][] pnts=new float[3*anztri][];                      // point cloud
    float[][] norm=new float[3*anztri][];                      // normal vector for each point
    // Rows are preallocated with length 3. Collect threads fill the row whose index nextTriangle
    // returned.
    int[][]   tris=new int[anztri][3];                         // index array for the triangles (the triangles contain indices of the point list)
    pntCounter=new int[]{0}; triCounter=new int[]{0};
    // range of z-slices for each thread; the first slice of each range is collected in a second pass
    if(anzThreads>dd) anzThreads=dd;                           // at most one thread per layer
    int[] iza=new int[anzThreads]; int[] ize=new int[anzThreads];
    {for(int i=0;i<anzThreads;i++) iza[i]=(int)Math.ceil((double)i*dd/anzThreads); }
    {for(int i=0;i<anzThreads-1;i++) ize[i]=iza[i+1]-1; }
    // The last range always ends at the final layer, whatever the rounding.
    ize[anzThreads-1]=dd-1;
    // First pass: each thread builds its range without the first layer, e.g. 1..3, 5..6, 8..9.
    // Second pass: the first layers 0, 4, 7 are built. These layers then find both of their
    // neighbour layers already filled, so points on layer seams are shared instead of duplicated.
    if(msk!=null){                         // mask consists of boolean values
      TriangleCollectThreadB[] th=new TriangleCollectThreadB[anzThreads];
      for(int i=0;i<anzThreads;i++){ th[i]=new TriangleCollectThreadB(this,mx,my,mz,msk,voxpnts,pntinds,pnts,norm,tris,iza[i]+1,ize[i]); 
        th[i].start(); }
      try{for(int i=0;i<anzThreads;i++) th[i].join(); } catch(InterruptedException e){}
      for(int i=0;i<anzThreads;i++){ th[i]=new TriangleCollectThreadB(this,mx,my,mz,msk,voxpnts,pntinds,pnts,norm,tris,iza[i],iza[i]);
        // A range of one layer gets no work in the first pass. Its second-pass thread is joined
        // before the next one starts, so two adjacent seam layers are not built at the same time.
        th[i].start(); if(ize[i]==iza[i]) try{ if(th[i]!=null) th[i].join(); } catch(InterruptedException e){}}
      // The threads array is reused for the second pass, so this waits for the second-pass threads
      // only.
      try{for(int i=0;i<anzThreads;i++) if(th[i]!=null) th[i].join();} catch(InterruptedException e){}
    } else if(imsk!=null){                 // mask consists of integer numbers
      TriangleCollectThreadI[] th=new TriangleCollectThreadI[anzThreads];
      for(int i=0;i<anzThreads;i++){ th[i]=new TriangleCollectThreadI(this,mx,my,mz,imsk,ithres,interax,offs,voxpnts,pntinds,pnts,norm,tris,iza[i]+1,ize[i]); th[i].start(); }
      try{for(int i=0;i<anzThreads;i++) if(th[i]!=null) th[i].join();} catch(InterruptedException e){}
      for(int i=0;i<anzThreads;i++){ th[i]=new TriangleCollectThreadI(this,mx,my,mz,imsk,ithres,interax,offs,voxpnts,pntinds,pnts,norm,tris,iza[i],iza[i]);
        th[i].start(); if(ize[i]==iza[i]) try{ if(th[i]!=null) th[i].join(); } catch(InterruptedException e){}}
      try{for(int i=0;i<anzThreads;i++) if(th[i]!=null) th[i].join();} catch(InterruptedException e){}
    } else if(fmsk!=null){                 // mask consists of float numbers
      TriangleCollectThreadF[] th=new TriangleCollectThreadF[anzThreads];
      for(int i=0;i<anzThreads;i++){ th[i]=new TriangleCollectThreadF(this,mx,my,mz,fmsk,fthres,interax,offs,voxpnts,pntinds,pnts,norm,tris,iza[i]+1,ize[i]); th[i].start(); }
      try{for(int i=0;i<anzThreads;i++) if(th[i]!=null) th[i].join();} catch(InterruptedException e){}
      for(int i=0;i<anzThreads;i++){ th[i]=new TriangleCollectThreadF(this,mx,my,mz,fmsk,fthres,interax,offs,voxpnts,pntinds,pnts,norm,tris,iza[i],iza[i]);
        th[i].start(); if(ize[i]==iza[i]) try{ if(th[i]!=null) th[i].join(); } catch(InterruptedException e){}}
      try{for(int i=0;i<anzThreads;i++) if(th[i]!=null) th[i].join();} catch(InterruptedException e){}
    }
    
  // resize point coordinates
    int anzpnts=pntCounter[0];
    float[][] fpnts=new float[anzpnts][]; System.arraycopy(pnts,0,fpnts,0,anzpnts); pnts=fpnts; fpnts=null;
    float[][] fnorm=new float[anzpnts][]; System.arraycopy(norm,0,fnorm,0,anzpnts); norm=fnorm; fnorm=null;
    if(msk!=null){                  // point coordinate transformation for binary masks
      // Points are still in doubled grid units with a one-cube border. For example, an x-edge in
      // cube ii=3 is stored as 7, and 7/2-1=2.5 times dx lies between image voxels 2 and 3.
      for(int i1=0;i1<anzpnts;i1++){            // coordinate transformation back to size of the image (+ 1 line around to give possibility to build surface around the mask borders)
        pnts[i1][0]=(float)(dx*(pnts[i1][0]/2.-1));
        pnts[i1][1]=(float)(dy*(pnts[i1][1]/2.-1));
        pnts[i1][2]=(float)(dz*(pnts[i1][2]/2.-1));
      }
    } else if(imsk!=null || fmsk!=null){     // point coordinate transformation for integer or float masks
      for(int i1=0;i1<anzpnts;i1++){
        // Along the edge axis the interpolated fraction replaces the midpoint. For example, stored
        // 7 with offs 0.25 gives 7/2-1.5+0.25=2.25, which is a quarter of the way from voxel 2 to
        // voxel 3. The other two axes are converted as in the boolean case.
        switch(interax[i1]){
          case 0:                                // x-Achse
            pnts[i1][0]=(float)(dx*(pnts[i1][0]/2.-1.5+offs[i1]));
            pnts[i1][1]=(float)(dy*(pnts[i1][1]/2.-1));
            pnts[i1][2]=(float)(dz*(pnts[i1][2]/2.-1));
          break;
          case 1:                                // y-Achse
            pnts[i1][0]=(float)(dx*(pnts[i1][0]/2.-1));
            pnts[i1][1]=(float)(dy*(pnts[i1][1]/2.-1.5+offs[i1]));
            pnts[i1][2]=(float)(dz*(pnts[i1][2]/2.-1));
          break;
          case 2:                                // z-Achse
            pnts[i1][0]=(float)(dx*(pnts[i1][0]/2.-1));
            pnts[i1][1]=(float)(dy*(pnts[i1][1]/2.-1));
            pnts[i1][2]=(float)(dz*(pnts[i1][2]/2.-1.5+offs[i1]));
          break;
        }
      }
      interax=null; offs=null;
    }
    
    // The result is {points float[n][3], unit normals float[n][3], triangles int[m][3] of point
    // indices}. The triangle corner order is taken unchanged from the marching table.
    return new Object[]{pnts,norm,tris};
  }
//----------------------------------------------------------------------------------------------
  
//-------------------------- static marchingCubes methods    ----------------------------
//--- marching cubes, boolean mask array
  public static Object[] marchingCubes(int w, int h, int dd, double dx, double dy, double dz, boolean[] msk){
    return marchingCubes(w,h,dd,dx,dy,dz,msk,false);
  }
  
//--- marching cubes, boolean mask array (debugging)
  public static Object[] marchingCubes(int mx, int my, int mz, double dx, double dy, double dz, boolean[] msk, boolean debug){
  // surface points according to threshold
    final int[][] EE={{1,0,0},{0,1,0},{2,1,0},{1,2,0},
                      {1,0,2},{0,1,2},{2,1,2},{1,2,2},
                      {0,0,1},{2,0,1},{0,2,1},{2,2,1}}; // endpoints of the Edges
    // AX[e] is the axis of edge e and selects which neighbouring voxel pair gives the gradient.
    final int[] AX={0,1,1,0,0,1,1,0,2,2,2,2}; // main direction of the bridging line
    int[][][] tab=marchingTableV2E(xMarching.makeMarchingTable(false)); // endpoints of the triangle edges
    int w=mx+1, h=my+1, dd=mz+1;                      // array dimensions
    int[][][] voxpnts=new int[w*h*dd][][]; int anztri=0;
    
    // Loops start at -1 so that the cubes straddling the lower image border are included as well.
    // The checks i>=0 and i<mx-1 treat corners outside the image as outside the mask.
    for(int k=-1;k<mz;k++){for(int j=-1;j<my;j++){for(int i=-1;i<mx;i++){
      int ii=i+1, jj=j+1, kk=k+1;
      int b=0;
      if(k>=0){ if(j>=0){ if(i>=0)  if(msk[i +j*mx+ k   *mx*my]) b+=1;  // point 0, x=i, y=j, z=k
                          if(i<mx-1)if(msk[ii+j*mx+ k   *mx*my]) b+=2;} // point 1, x=i+1, y=j, z=k
                if(j<my-1){ if(i>=0) if(msk[i +jj*mx+k*mx*my])   b+=4;  // point 2, x=i, y=j+1, z=k
                            if(i<mx-1)     if(msk[ii+jj*mx+k*mx*my]) b+=8;}} // point 3, x=i+1, y=j+1, z=k
      if(k<mz-1){ if(j>=0){ if(i>=0)  if(msk[i+j*mx+kk*mx*my]) b+=16;  // point 4, x=i, y=j, z=k+1
                            if(i<mx-1)if(msk[ii+j*mx+kk*mx*my]) b+=32;} // point 5, x=i+1, y=j, z=k+1
                if(j<my-1){ if(i>=0) if(msk[i+jj*mx+kk*mx*my]) b+=64;  // point 6, x=i, y=j+1, z=k+1
                            if(i<mx-1)     if(msk[ii+jj*mx+kk*mx*my]) b+=128;}} // point 7, x=i+1, y=j+1, z=k+1
      // Stores the table row for configuration b. b=0 and b=255 give empty rows.
      voxpnts[ii+jj*w+kk*w*h]=tab[b]; 
      anztri+=tab[b].length;
    }}}
  // Debugging mode
    if(debug){  // search in all triangles for missing edges  (control for consistency of mesh points)
      int missing=checkForHoles(w,h,dd,voxpnts);
      if(missing>0) System.out.println("error: "+missing+" edges are missing");
    }
    
  // creates arrays for storing the points and translate the points according to connections
    int[][][] pntinds=new int[w*h*dd][][];
    float[][] pnts=new float[3*anztri][];         // point cloud and
    float[][] norm=new float[3*anztri][];         // associated normal vector
    int[][]   tris=new int[anztri][3];            // index array for the triangles
    int ii=0, jj, kk;
    int anzpnts=0, antri=0;
    // These are the cube itself and the six neighbours at x-1, y-1, z-1 and their face diagonals,
    // all of which precede the current cube in scan order. An edge point can be shared only with
    // cubes that contain the same edge, and these are the ones already processed.
    int[][] INDS={{0,0,0},{-1,0,0},{0,-1,0},{0,0,-1},{-1,-1,0},{-1,0,-1},{0,-1,-1}};
    for(kk=0;kk<dd;kk++){for(jj=0;jj<h;jj++){for(ii=0;ii<w;ii++){   // go trough all voxelpoints
      int[][] tr=voxpnts[ii+jj*w+kk*w*h]; 
      pntinds[ii+jj*w+kk*w*h]=new int[tr.length][]; for(int i1=0;i1<tr.length;i1++) pntinds[ii+jj*w+kk*w*h][i1]=new int[]{-1,-1,-1};
      for(int i1=0;i1<tr.length;i1++,antri++){                 // go through triangles (points received by point number or index offset in EE in the voxpnts array)
        for(int j=0;j<3;j++){                                  // look for triangle edges ...
          // Position of the corner in doubled coordinates: 2*cube index plus the EE offset of its
          // edge. Two cubes sharing an edge produce the same triple, which is how shared points
          // are found.
          int i=2*ii+EE[tr[i1][j]][0]; int j2=2*jj+EE[tr[i1][j]][1]; int k2=2*kk+EE[tr[i1][j]][2];
          int i2=-1;
          for(int d=0;i2<0 && d<INDS.length;d++){int ii3=ii+INDS[d][0], jj3=jj+INDS[d][1], kk3=kk+INDS[d][2];
            if(!(ii3>=0 && jj3>=0 && kk3>=0 && ii3<w && jj3<h && kk3<dd)) continue;
            int[][] vp1=voxpnts[ii3+jj3*w+kk3*w*h];
            for(int i3=0;i2<0 && i3<vp1.length;i3++){for(int j3=0;i2<0 && j3<3;j3++){
              int i1a=2*ii3+EE[vp1[i3][j3]][0]; int j2a=2*jj3+EE[vp1[i3][j3]][1]; int k2a=2*kk3+EE[vp1[i3][j3]][2];
              // A match copies the point index assigned in the earlier cube. A corner still at -1
              // in the current cube leaves i2 negative and the search continues.
              if(i==i1a && j2==j2a && k2==k2a){i2=pntinds[ii3+jj3*w+kk3*w*h][i3][j3];}
          }}}
          if(i2>=0) tris[antri][j]=i2;                         // use point by pointer
          else{ tris[antri][j]=anzpnts; pntinds[ii+jj*w+kk*w*h][i1][j]=anzpnts;
            pnts[anzpnts]=new float[]{i,j2,k2}; float[] v1=null, v2=null;      // offsets of the voxelpoint-pair
            float[] nv=new float[3];
            // Gets the gradients at both voxels on the edge. i/2-1 converts back from doubled,
            // border-shifted coordinates to the image index of the lower voxel.
            switch(AX[tr[i1][j]]){                                             // calculate gradient
              case 0: v1=cubeVertex(mx,my,mz, dx,dy,dz,msk,i/2-1,j2/2-1,k2/2-1); v2=cubeVertex(mx,my,mz, dx,dy,dz,msk,i/2-1+1,j2/2-1,k2/2-1); break; // x-Achse
              case 1: v1=cubeVertex(mx,my,mz, dx,dy,dz,msk,i/2-1,j2/2-1,k2/2-1); v2=cubeVertex(mx,my,mz, dx,dy,dz,msk,i/2-1,j2/2-1+1,k2/2-1); break; // y-Achse
              case 2: v1=cubeVertex(mx,my,mz, dx,dy,dz,msk,i/2-1,j2/2-1,k2/2-1); v2=cubeVertex(mx,my,mz, dx,dy,dz,msk,i/2-1,j2/2-1,k2/2-1+1); break; // z-Achse
            } for(int k=0;k<3;k++) nv[k]=-(v1[k]+v2[k]);                       // normal vector
            float summ=(float)Math.sqrt(nv[0]*nv[0]+nv[1]*nv[1]+nv[2]*nv[2]);  // vector len
            if(summ>0) for(int k=0;k<3;k++) nv[k]/=summ;                       // normalize
            else nv=normalFromMass(mx,my,mz, dx,dy,dz, msk, i/2-1,j2/2-1,k2/2-1);// calculate normal vector from mask mass distribution
            norm[anzpnts]=nv;
            anzpnts++;
          }
        }
      }
    }}}
    
  // resize point coordinates
    {float[][] h1=new float[anzpnts][]; System.arraycopy(pnts,0,h1,0,anzpnts); pnts=h1;}       // Resize
    {float[][] h1=new float[anzpnts][]; System.arraycopy(norm,0,h1,0,anzpnts); norm=h1;}       // Resize
    
  // calculate new coordinates
    for(int i1=0;i1<anzpnts;i1++){            // coordinate transformation
      // The boolean points are always at edge midpoints: doubled coordinate /2 minus the one-cube
      // border, scaled by the spacing.
      pnts[i1][0]=(float)(dx*(pnts[i1][0]/2.-1)); 
      pnts[i1][1]=(float)(dy*(pnts[i1][1]/2.-1));
      pnts[i1][2]=(float)(dz*(pnts[i1][2]/2.-1));
    }
    
    return new Object[]{pnts,norm,tris};
  }
  
//--- marching cubes, integer mask array
  public static Object[] marchingCubes(int w, int h, int dd, double dx, double dy, double dz, int[] msk, int threshold){
    return marchingCubes(w,h,dd,dx,dy,dz,msk,threshold,false);
  }
  
//--- marching cubes, integer mask array, debugging
  public static Object[] marchingCubes(int mx, int my, int mz, double dx, double dy, double dz, int[] msk, int threshold, boolean debug){
  // surface points according to threshold
    final int[][] EE={{1,0,0},{0,1,0},{2,1,0},{1,2,0},
                      {1,0,2},{0,1,2},{2,1,2},{1,2,2},
                      {0,0,1},{2,0,1},{0,2,1},{2,2,1}}; // endpoints of the triangle edges
    final int[] AX={0,1,1,0,0,1,1,0,2,2,2,2}; // main direction of the bridging line
    int[][][] tab=marchingTableV2E(xMarching.makeMarchingTable(false)); // endpoints of the triangle edges
    int w=mx+1, h=my+1, dd=mz+1;                      // array dimensions
    int anztri=0;
    int[][][] voxpnts=new int[w*h*dd][][];
    
    for(int k=-1;k<mz;k++){for(int j=-1;j<my;j++){for(int i=-1;i<mx;i++){
      int ii=i+1, jj=j+1, kk=k+1;
      int b=0;
      if(k>=0){ if(j>=0){ if(i>=0)  if(msk[i +j*mx+ k   *mx*my]>=threshold) b+=1;  // point 0, x=i, y=j, z=k
                          if(i<mx-1)if(msk[ii+j*mx+ k   *mx*my]>=threshold) b+=2;} // point 1, x=i+1, y=j, z=k
                if(j<my-1){ if(i>=0) if(msk[i +jj*mx+k*mx*my]  >=threshold) b+=4;  // point 2, x=i, y=j+1, z=k
                            if(i<mx-1)     if(msk[ii+jj*mx+k*mx*my]>=threshold) b+=8;}} // point 3, x=i+1, y=j+1, z=k
      if(k<mz-1){ if(j>=0){ if(i>=0)  if(msk[i+j*mx+kk*mx*my]>=threshold) b+=16;  // point 4, x=i, y=j, z=k+1
                            if(i<mx-1)if(msk[ii+j*mx+kk*mx*my]>=threshold) b+=32;} // point 5, x=i+1, y=j, z=k+1
                if(j<my-1){ if(i>=0) if(msk[i+jj*mx+kk*mx*my]  >=threshold) b+=64;  // point 6, x=i, y=j+1, z=k+1
                            if(i<mx-1)     if(msk[ii+jj*mx+kk*mx*my]>=threshold) b+=128;}} // point 7, x=i+1, y=j+1, z=k+1
      voxpnts[ii+jj*w+kk*w*h]=tab[b]; 
      anztri+=tab[b].length;
    }}}
  // Debugging mode
    if(debug){  // search in all triangles for missing edges  (control for consistency of mesh points)
      int missing=checkForHoles(w,h,dd,voxpnts);
      if(missing>0) System.out.println("error: "+missing+" edges are missing");
    }
    
  // creates arrays for storing the points and set the points according the gradients
    int[][][] pntinds=new int[w*h*dd][][];
    // interax and offs are indexed by point number and carry the axis and fraction into the
    // coordinate step below.
    int[] interax=new int[3*anztri]; float[] offs=new float[3*anztri];
    float[][] pnts=new float[3*anztri][];         // point cloud and
    float[][] norm=new float[3*anztri][];         // associated normal vector
    int[][]   tris=new int[anztri][3];            // index array for the triangles
    int ii=0, jj, kk;
    int anzpnts=0, antri=0;
    int[][] INDS={{0,0,0},{-1,0,0},{0,-1,0},{0,0,-1},{-1,-1,0},{-1,0,-1},{0,-1,-1}};
    for(kk=0;kk<dd;kk++){for(jj=0;jj<h;jj++){for(ii=0;ii<w;ii++){   // go trough all voxelpoints
      int[][] tr=voxpnts[ii+jj*w+kk*w*h]; 
      pntinds[ii+jj*w+kk*w*h]=new int[tr.length][]; for(int i1=0;i1<tr.length;i1++) pntinds[ii+jj*w+kk*w*h][i1]=new int[]{-1,-1,-1};
      for(int i1=0;i1<tr.length;i1++,antri++){                 // go through triangles (points received by point number or index offset in EE in the voxpnts array)
        for(int j=0;j<3;j++){                                  // look for triangle edges ...
          int i=2*ii+EE[tr[i1][j]][0]; int j2=2*jj+EE[tr[i1][j]][1]; int k2=2*kk+EE[tr[i1][j]][2];
          int i2=-1;
          for(int d=0;i2<0 && d<INDS.length;d++){int ii3=ii+INDS[d][0], jj3=jj+INDS[d][1], kk3=kk+INDS[d][2];
            if(!(ii3>=0 && jj3>=0 && kk3>=0 && ii3<w && jj3<h && kk3<dd)) continue;
            int[][] vp1=voxpnts[ii3+jj3*w+kk3*w*h];
            for(int i3=0;i2<0 && i3<vp1.length;i3++){for(int j3=0;i2<0 && j3<3;j3++){
              int i1a=2*ii3+EE[vp1[i3][j3]][0]; int j2a=2*jj3+EE[vp1[i3][j3]][1]; int k2a=2*kk3+EE[vp1[i3][j3]][2];
              if(i==i1a && j2==j2a && k2==k2a){i2=pntinds[ii3+jj3*w+kk3*w*h][i3][j3];}
          }}}
          if(i2>=0) tris[antri][j]=i2;                         // use point by pointer
            else{ tris[antri][j]=anzpnts; pntinds[ii+jj*w+kk*w*h][i1][j]=anzpnts;
            pnts[anzpnts]=new float[]{i,j2,k2}; float[] v1=null, v2=null; 
            interax[anzpnts]=AX[tr[i1][j]];
            float g1=0,g2=0;
            switch(AX[tr[i1][j]]){ 
              case 0: v1=cubeVertex(mx,my,mz, dx,dy,dz,msk,i/2-1,j2/2-1,k2/2-1); v2=cubeVertex(mx,my,mz, dx,dy,dz,msk,i/2-1+1,j2/2-1,k2/2-1);
                // g1/g2 read the voxel values on both sides of the edge. A side outside the image
                // keeps 0, so a border edge interpolates towards 0.
                if(ii>0)  g1=msk[ii-1 + jj*mx + kk*mx*my];                  // mask value x-1
                if(ii<mx) g2=msk[ii   + jj*mx + kk*mx*my]; 
              break; // x-Achse
              case 1: v1=cubeVertex(mx,my,mz, dx,dy,dz,msk,i/2-1,j2/2-1,k2/2-1); v2=cubeVertex(mx,my,mz, dx,dy,dz,msk,i/2-1,j2/2-1+1,k2/2-1);
                if(jj>0)  g1=msk[ii + (jj-1)*mx + kk*mx*my];                // mask value y-1
                if(jj<my) g2=msk[ii + jj*mx     + kk*mx*my]; 
              break; // y-Achse
              case 2: v1=cubeVertex(mx,my,mz, dx,dy,dz,msk,i/2-1,j2/2-1,k2/2-1); v2=cubeVertex(mx,my,mz, dx,dy,dz,msk,i/2-1,j2/2-1,k2/2-1+1);
                if(kk>0)  g1=msk[ii + jj*mx + (kk-1)*mx*my];                // mask value z-1
                if(kk<mz) g2=msk[ii + jj*mx + kk*mx*my];
              break; // z-Achse
            }
            // p is the fraction of the way from g1 to g2 where the value reaches the threshold.
            // For example, g1=40, g2=80, threshold 50 gives p=0.25. Equal g1 and g2 make the
            // division non-finite.
            float p=(threshold-g1)/(g2-g1); float q=1-p;                       // polar coordinates of the interception point (p=0 => g1 // p=1 => g2)
            offs[anzpnts]=p;
            // The normal is blended between the two voxel gradients with the same fraction as the
            // position.
            float[] nv=new float[3]; for(int l=0;l<3;l++) nv[l]=-(q*v1[l]+p*v2[l]);// interpolated normal vector
            float summ=(float)Math.sqrt(nv[0]*nv[0]+nv[1]*nv[1]+nv[2]*nv[2]);  // vector len
            if(summ>0) for(int k=0;k<3;k++) nv[k]/=summ;                       // normalize
            else nv=normalFromMass(mx,my,mz, dx,dy,dz, msk, i/2-1,j2/2-1,k2/2-1);  // calculate normal vector from mask mass distribution
            norm[anzpnts]=nv;
            anzpnts++;
          }
        }
      }
    }}}
    
  // calculate new coordinates
    for(int i1=0;i1<anzpnts;i1++){            // coordinate transformation
      switch(interax[i1]){
        case 0:                                // x-Achse
          // The edge axis uses /2-1.5+p instead of /2-1, so p=0 lands on the lower voxel and p=1
          // on the upper one.
          pnts[i1][0]=(float)(dx*(pnts[i1][0]/2.-1.5+offs[i1]));
          pnts[i1][1]=(float)(dy*(pnts[i1][1]/2.-1));
          pnts[i1][2]=(float)(dz*(pnts[i1][2]/2.-1));
        break;
        case 1:                                // y-Achse
          pnts[i1][0]=(float)(dx*(pnts[i1][0]/2.-1));
          pnts[i1][1]=(float)(dy*(pnts[i1][1]/2.-1.5+offs[i1]));
          pnts[i1][2]=(float)(dz*(pnts[i1][2]/2.-1));
        break;
        case 2:                                // z-Achse
          pnts[i1][0]=(float)(dx*(pnts[i1][0]/2.-1));
          pnts[i1][1]=(float)(dy*(pnts[i1][1]/2.-1));
          pnts[i1][2]=(float)(dz*(pnts[i1][2]/2.-1.5+offs[i1]));
        break;
      }
    }
    // Only the references are cleared. The transformation has already been applied to pnts.
    interax=null; offs=null;
    
  // resize point coordinates
    {float[][] h1=new float[anzpnts][]; System.arraycopy(pnts,0,h1,0,anzpnts); pnts=h1;}       // Resize
    {float[][] h1=new float[anzpnts][]; System.arraycopy(norm,0,h1,0,anzpnts); norm=h1;}       // Resize
    
    return new Object[]{pnts,norm,tris};
  }
  
//--- marching cubes, float mask array
  public static Object[] marchingCubes(int w, int h, int dd, double dx, double dy, double dz, float[] msk, float threshold){
    return marchingCubes(w,h,dd,dx,dy,dz,msk,threshold,false);
  }
  
//--- marching cubes, float mask array, debugging
  public static Object[] marchingCubes(int mx, int my, int mz, double dx, double dy, double dz, float[] msk, float threshold, boolean debug){
  // surface points according to threshold
    final int[][] EE={{1,0,0},{0,1,0},{2,1,0},{1,2,0},
                      {1,0,2},{0,1,2},{2,1,2},{1,2,2},
                      {0,0,1},{2,0,1},{0,2,1},{2,2,1}}; // endpoints of the triangle edges
    final int[] AX={0,1,1,0,0,1,1,0,2,2,2,2}; // main direction of the bridging line
    int[][][] tab=marchingTableV2E(xMarching.makeMarchingTable(false)); // endpoints of the triangle edges
    int w=mx+1, h=my+1, dd=mz+1;                      // array dimensions
    int anztri=0;
    int[][][] voxpnts=new int[w*h*dd][][];
    
    for(int k=-1;k<mz;k++){for(int j=-1;j<my;j++){for(int i=-1;i<mx;i++){
      int ii=i+1, jj=j+1, kk=k+1;
      int b=0;
      if(k>=0){ if(j>=0){ if(i>=0)  if(msk[i +j*mx+ k   *mx*my]>=threshold) b+=1;  // point 0, x=i, y=j, z=k
                          if(i<mx-1)if(msk[ii+j*mx+ k   *mx*my]>=threshold) b+=2;} // point 1, x=i+1, y=j, z=k
                if(j<my-1){ if(i>=0) if(msk[i +jj*mx+k*mx*my]  >=threshold) b+=4;  // point 2, x=i, y=j+1, z=k
                            if(i<mx-1)     if(msk[ii+jj*mx+k*mx*my]>=threshold) b+=8;}} // point 3, x=i+1, y=j+1, z=k
      if(k<mz-1){ if(j>=0){ if(i>=0)  if(msk[i+j*mx+kk*mx*my]>=threshold) b+=16;  // point 4, x=i, y=j, z=k+1
                            if(i<mx-1)if(msk[ii+j*mx+kk*mx*my]>=threshold) b+=32;} // point 5, x=i+1, y=j, z=k+1
                if(j<my-1){ if(i>=0) if(msk[i+jj*mx+kk*mx*my]  >=threshold) b+=64;  // point 6, x=i, y=j+1, z=k+1
                            if(i<mx-1)     if(msk[ii+jj*mx+kk*mx*my]>=threshold) b+=128;}} // point 7, x=i+1, y=j+1, z=k+1
      voxpnts[ii+jj*w+kk*w*h]=tab[b]; 
      anztri+=tab[b].length;
    }}}
  // Debugging mode
    if(debug){  // search in all triangles for missing edges  (control for consistency of mesh points)
      int missing=checkForHoles(w,h,dd,voxpnts);
      if(missing>0) System.out.println("error: "+missing+" edges are missing");
    }
    
  // creates arrays for storing the points and set the points according the gradients
    int[][][] pntinds=new int[w*h*dd][][];
    int[] interax=new int[3*anztri]; float[] offs=new float[3*anztri];
    float[][] pnts=new float[3*anztri][];         // point cloud and
    float[][] norm=new float[3*anztri][];         // associated normal vector
    int[][]   tris=new int[anztri][3];            // index array for the triangles
    int ii=0, jj, kk;
    int anzpnts=0, antri=0;
    int[][] INDS={{0,0,0},{-1,0,0},{0,-1,0},{0,0,-1},{-1,-1,0},{-1,0,-1},{0,-1,-1}};
    for(kk=0;kk<dd;kk++){for(jj=0;jj<h;jj++){for(ii=0;ii<w;ii++){   // go trough all voxelpoints
      int[][] tr=voxpnts[ii+jj*w+kk*w*h]; 
      pntinds[ii+jj*w+kk*w*h]=new int[tr.length][]; for(int i1=0;i1<tr.length;i1++) pntinds[ii+jj*w+kk*w*h][i1]=new int[]{-1,-1,-1};
      for(int i1=0;i1<tr.length;i1++,antri++){                 // go through triangles (points received by point number or index offset in EE in the voxpnts array)
        for(int j=0;j<3;j++){                                  // look for triangle edges ...
          int i=2*ii+EE[tr[i1][j]][0]; int j2=2*jj+EE[tr[i1][j]][1]; int k2=2*kk+EE[tr[i1][j]][2];
          int i2=-1;
          for(int d=0;i2<0 && d<INDS.length;d++){int ii3=ii+INDS[d][0], jj3=jj+INDS[d][1], kk3=kk+INDS[d][2];
            if(!(ii3>=0 && jj3>=0 && kk3>=0 && ii3<w && jj3<h && kk3<dd)) continue;
            int[][] vp1=voxpnts[ii3+jj3*w+kk3*w*h];
            for(int i3=0;i2<0 && i3<vp1.length;i3++){for(int j3=0;i2<0 && j3<3;j3++){
              int i1a=2*ii3+EE[vp1[i3][j3]][0]; int j2a=2*jj3+EE[vp1[i3][j3]][1]; int k2a=2*kk3+EE[vp1[i3][j3]][2];
              if(i==i1a && j2==j2a && k2==k2a){i2=pntinds[ii3+jj3*w+kk3*w*h][i3][j3];}
          }}}
          if(i2>=0) tris[antri][j]=i2;                         // use point by pointer
            else{ tris[antri][j]=anzpnts; pntinds[ii+jj*w+kk*w*h][i1][j]=anzpnts;
            pnts[anzpnts]=new float[]{i,j2,k2}; float[] v1=null, v2=null; 
            interax[anzpnts]=AX[tr[i1][j]];
            float g1=0,g2=0;
            switch(AX[tr[i1][j]]){ 
              case 0: v1=cubeVertex(mx,my,mz, dx,dy,dz,msk,i/2-1,j2/2-1,k2/2-1); v2=cubeVertex(mx,my,mz, dx,dy,dz,msk,i/2-1+1,j2/2-1,k2/2-1);
                if(ii>0)  g1=msk[ii-1 + jj*mx + kk*mx*my];                  // mask value x-1
                if(ii<mx) g2=msk[ii   + jj*mx + kk*mx*my]; 
              break; // x-Achse
              case 1: v1=cubeVertex(mx,my,mz, dx,dy,dz,msk,i/2-1,j2/2-1,k2/2-1); v2=cubeVertex(mx,my,mz, dx,dy,dz,msk,i/2-1,j2/2-1+1,k2/2-1);
                if(jj>0)  g1=msk[ii + (jj-1)*mx + kk*mx*my];                // mask value y-1
                if(jj<my) g2=msk[ii + jj*mx     + kk*mx*my]; 
              break; // y-Achse
              case 2: v1=cubeVertex(mx,my,mz, dx,dy,dz,msk,i/2-1,j2/2-1,k2/2-1); v2=cubeVertex(mx,my,mz, dx,dy,dz,msk,i/2-1,j2/2-1,k2/2-1+1);
                if(kk>0)  g1=msk[ii + jj*mx + (kk-1)*mx*my];                // mask value z-1
                if(kk<mz) g2=msk[ii + jj*mx + kk*mx*my];
              break; // z-Achse
            }
            float p=(threshold-g1)/(g2-g1); float q=1-p;                       // polar coordinates of the interception point (p=0 => g1 // p=1 => g2)
            offs[anzpnts]=p;
            float[] nv=new float[3]; for(int l=0;l<3;l++) nv[l]=-(q*v1[l]+p*v2[l]);// interpolated normal vector
            float summ=(float)Math.sqrt(nv[0]*nv[0]+nv[1]*nv[1]+nv[2]*nv[2]);  // vector len
            if(summ>0) for(int k=0;k<3;k++) nv[k]/=summ;                       // normalize
            else nv=normalFromMass(mx,my,mz, dx,dy,dz, msk, i/2-1,j2/2-1,k2/2-1);  // calculate normal vector from mask mass distribution
            norm[anzpnts]=nv;
            anzpnts++;
          }
        }
      }
    }}}
    
  // calculate new coordinates
    for(int i1=0;i1<anzpnts;i1++){            // coordinate transformation
      switch(interax[i1]){
        case 0:                                // x-Achse
          pnts[i1][0]=(float)(dx*(pnts[i1][0]/2.-1.5+offs[i1]));
          pnts[i1][1]=(float)(dy*(pnts[i1][1]/2.-1));
          pnts[i1][2]=(float)(dz*(pnts[i1][2]/2.-1));
        break;
        case 1:                                // y-Achse
          pnts[i1][0]=(float)(dx*(pnts[i1][0]/2.-1));
          pnts[i1][1]=(float)(dy*(pnts[i1][1]/2.-1.5+offs[i1]));
          pnts[i1][2]=(float)(dz*(pnts[i1][2]/2.-1));
        break;
        case 2:                                // z-Achse
          pnts[i1][0]=(float)(dx*(pnts[i1][0]/2.-1));
          pnts[i1][1]=(float)(dy*(pnts[i1][1]/2.-1));
          pnts[i1][2]=(float)(dz*(pnts[i1][2]/2.-1.5+offs[i1]));
        break;
      }
    }
    interax=null; offs=null;
    
  // resize point coordinates
    {float[][] h1=new float[anzpnts][]; System.arraycopy(pnts,0,h1,0,anzpnts); pnts=h1;}       // Resize
    {float[][] h1=new float[anzpnts][]; System.arraycopy(norm,0,h1,0,anzpnts); norm=h1;}       // Resize
    
    return new Object[]{pnts,norm,tris};
  }
  
//--- marching cubes, float mask array, float range
  public static Object[] marchingCubes(int w, int h, int dd, double dx, double dy, double dz, float[] msk, float thr_low, float thr_high){
    return marchingCubes(w,h,dd,dx,dy,dz,msk,thr_low,thr_high,false);
  }
  
//--- marching cubes, float mask array, float range - debugging
  public static Object[] marchingCubes(int mx, int my, int mz, double dx, double dy, double dz, float[] msk, float thr_low, float thr_high, boolean debug){
  // surface points according to threshold
    final int[][] EE={{1,0,0},{0,1,0},{2,1,0},{1,2,0},
                      {1,0,2},{0,1,2},{2,1,2},{1,2,2},
                      {0,0,1},{2,0,1},{0,2,1},{2,2,1}}; // endpoints of the triangle edges
    final int[] AX={0,1,1,0,0,1,1,0,2,2,2,2}; // main direction of the bridging line
    int[][][] tab=marchingTableV2E(xMarching.makeMarchingTable(false)); // endpoints of the triangle edges
    int w=mx+1, h=my+1, dd=mz+1;                      // array dimensions
    int anztri=0;
    int[][][] voxpnts=new int[w*h*dd][][];
    
    for(int k=-1;k<mz;k++){for(int j=-1;j<my;j++){for(int i=-1;i<mx;i++){
      int ii=i+1, jj=j+1, kk=k+1;
      int b=0;
      if(k>=0){ if(j>=0){ if(i>=0)  if(thr_low<=msk[i +j*mx+ k   *mx*my] && msk[i +j*mx+ k   *mx*my]<=thr_high) b+=1;  // point 0, x=i, y=j, z=k
                          if(i<mx-1)if(thr_low<=msk[ii+j*mx+ k   *mx*my] && msk[ii+j*mx+ k   *mx*my]<=thr_high) b+=2;} // point 1, x=i+1, y=j, z=k
                if(j<my-1){ if(i>=0) if(thr_low<=msk[i +jj*mx+k*mx*my]   && msk[i +jj*mx+k*mx*my]<=thr_high)   b+=4;  // point 2, x=i, y=j+1, z=k
                            if(i<mx-1)     if(thr_low<=msk[ii+jj*mx+k*mx*my] && msk[ii+jj*mx+k*mx*my] <=thr_high)   b+=8;}} // point 3, x=i+1, y=j+1, z=k
      if(k<mz-1){ if(j>=0){ if(i>=0)  if(thr_low<=msk[i+j*mx+kk*mx*my] && msk[i+j*mx+kk*mx*my] <=thr_high) b+=16;  // point 4, x=i, y=j, z=k+1
                            if(i<mx-1)if(thr_low<=msk[ii+j*mx+kk*mx*my] && msk[ii+j*mx+kk*mx*my] <=thr_high) b+=32;} // point 5, x=i+1, y=j, z=k+1
                if(j<my-1){ if(i>=0) if(thr_low<=msk[i+jj*mx+kk*mx*my]   && msk[i+jj*mx+kk*mx*my]   <=thr_high) b+=64;  // point 6, x=i, y=j+1, z=k+1
                            if(i<mx-1)     if(thr_low<=msk[ii+jj*mx+kk*mx*my] && msk[ii+jj*mx+kk*mx*my] <=thr_high) b+=128;}} // point 7, x=i+1, y=j+1, z=k+1
      voxpnts[ii+jj*w+kk*w*h]=tab[b]; 
      anztri+=tab[b].length;
    }}}
  // Debugging mode
    if(debug){  // search in all triangles for missing edges  (control for consistency of mesh points)
      int missing=checkForHoles(w,h,dd,voxpnts);
      if(missing>0) System.out.println("error: "+missing+" edges are missing");
    }
    
  // creates arrays for storing the points and set the points according the gradients
    int[][][] pntinds=new int[w*h*dd][][];
    int[] interax=new int[3*anztri]; float[] offs=new float[3*anztri];
    float[][] pnts=new float[3*anztri][];                      // point cloud 
    float[][] norm=new float[3*anztri][];                      // and  associated normal vector
    int[][]   tris=new int[anztri][3];                         // index array for the triangles
    int ii=0, jj, kk;
    int anzpnts=0, antri=0;
    int[][] INDS={{0,0,0},{-1,0,0},{0,-1,0},{0,0,-1},{-1,-1,0},{-1,0,-1},{0,-1,-1}};
    for(kk=0;kk<dd;kk++){for(jj=0;jj<h;jj++){for(ii=0;ii<w;ii++){   // go trough all voxelpoints
      int[][] tr=voxpnts[ii+jj*w+kk*w*h]; 
      pntinds[ii+jj*w+kk*w*h]=new int[tr.length][]; for(int i1=0;i1<tr.length;i1++) pntinds[ii+jj*w+kk*w*h][i1]=new int[]{-1,-1,-1};
      for(int i1=0;i1<tr.length;i1++,antri++){                 // go through triangles (points received by point number or index offset in EE in the voxpnts array)
        for(int j=0;j<3;j++){                                  // look for triangle edges ...
          int i=2*ii+EE[tr[i1][j]][0]; int j2=2*jj+EE[tr[i1][j]][1]; int k2=2*kk+EE[tr[i1][j]][2];
          int i2=-1;
          for(int d=0;i2<0 && d<INDS.length;d++){int ii3=ii+INDS[d][0], jj3=jj+INDS[d][1], kk3=kk+INDS[d][2];
            if(!(ii3>=0 && jj3>=0 && kk3>=0 && ii3<w && jj3<h && kk3<dd)) continue;
            int[][] vp1=voxpnts[ii3+jj3*w+kk3*w*h];
            for(int i3=0;i2<0 && i3<vp1.length;i3++){for(int j3=0;i2<0 && j3<3;j3++){
              int i1a=2*ii3+EE[vp1[i3][j3]][0]; int j2a=2*jj3+EE[vp1[i3][j3]][1]; int k2a=2*kk3+EE[vp1[i3][j3]][2];
              if(i==i1a && j2==j2a && k2==k2a){i2=pntinds[ii3+jj3*w+kk3*w*h][i3][j3];}
          }}}
          if(i2>=0) tris[antri][j]=i2;                         // use point by pointer
            else{ tris[antri][j]=anzpnts; pntinds[ii+jj*w+kk*w*h][i1][j]=anzpnts;
            pnts[anzpnts]=new float[]{i,j2,k2}; float[] v1=null, v2=null; 
            interax[anzpnts]=AX[tr[i1][j]];
            float g1=0,g2=0;
            switch(AX[tr[i1][j]]){ 
              case 0: v1=cubeVertex(mx,my,mz, dx,dy,dz,msk,i/2-1,j2/2-1,k2/2-1); v2=cubeVertex(mx,my,mz, dx,dy,dz,msk,i/2-1+1,j2/2-1,k2/2-1);
                if(ii>0)  g1=msk[ii-1 + jj*mx + kk*mx*my];                  // mask value x-1
                if(ii<mx) g2=msk[ii   + jj*mx + kk*mx*my]; 
              break; // x-Achse
              case 1: v1=cubeVertex(mx,my,mz, dx,dy,dz,msk,i/2-1,j2/2-1,k2/2-1); v2=cubeVertex(mx,my,mz, dx,dy,dz,msk,i/2-1,j2/2-1+1,k2/2-1);
                if(jj>0)  g1=msk[ii + (jj-1)*mx + kk*mx*my];                // mask value y-1
                if(jj<my) g2=msk[ii + jj*mx     + kk*mx*my]; 
              break; // y-Achse
              case 2: v1=cubeVertex(mx,my,mz, dx,dy,dz,msk,i/2-1,j2/2-1,k2/2-1); v2=cubeVertex(mx,my,mz, dx,dy,dz,msk,i/2-1,j2/2-1,k2/2-1+1);
                if(kk>0)  g1=msk[ii + jj*mx + (kk-1)*mx*my];                // mask value z-1
                if(kk<mz) g2=msk[ii + jj*mx + kk*mx*my];
              break; // z-Achse
            }
            // Interpolation uses thr_low only, so points on the thr_high side of the band are
            // still placed relative to the lower threshold.
            float p=(thr_low-g1)/(g2-g1); float q=1-p;                         // polar coordinates of the interception point
            offs[anzpnts]=p;
            float[] nv=new float[3]; for(int l=0;l<3;l++) nv[l]=-(q*v1[l]+p*v2[l]);// interpolated normal vector
            float summ=(float)Math.sqrt(nv[0]*nv[0]+nv[1]*nv[1]+nv[2]*nv[2]);  // vector len
            if(summ>0) for(int k=0;k<3;k++) nv[k]/=summ;                       // normalize
            else nv=normalFromMass(mx,my,mz, dx,dy,dz, msk, i/2-1,j2/2-1,k2/2-1);  // calculate normal vector from mask mass distribution
            norm[anzpnts]=nv;
            anzpnts++;
          }
        }
      }
    }}}
    
  // calculate new coordinates
    for(int i1=0;i1<anzpnts;i1++){            // coordinate transformation
      switch(interax[i1]){
        case 0:                                // x-Achse
          pnts[i1][0]=(float)(dx*(pnts[i1][0]/2.-1.5+offs[i1]));
          pnts[i1][1]=(float)(dy*(pnts[i1][1]/2.-1));
          pnts[i1][2]=(float)(dz*(pnts[i1][2]/2.-1));
        break;
        case 1:                                // y-Achse
          pnts[i1][0]=(float)(dx*(pnts[i1][0]/2.-1));
          pnts[i1][1]=(float)(dy*(pnts[i1][1]/2.-1.5+offs[i1]));
          pnts[i1][2]=(float)(dz*(pnts[i1][2]/2.-1));
        break;
        case 2:                                // z-Achse
          pnts[i1][0]=(float)(dx*(pnts[i1][0]/2.-1));
          pnts[i1][1]=(float)(dy*(pnts[i1][1]/2.-1));
          pnts[i1][2]=(float)(dz*(pnts[i1][2]/2.-1.5+offs[i1]));
        break;
      }
    }
    interax=null; offs=null;
    
  // resize point coordinates
    {float[][] h1=new float[anzpnts][]; System.arraycopy(pnts,0,h1,0,anzpnts); pnts=h1;}       // Resize
    {float[][] h1=new float[anzpnts][]; System.arraycopy(norm,0,h1,0,anzpnts); norm=h1;}       // Resize
    
    return new Object[]{pnts,norm,tris};
  }
  
  /**
   * Compares two results element by element, in the same order. The codes say what differs first:
   * 1/2/3 points, 4/5/6 normals, 7/8/9 triangles, 0 means equal. A count mismatch of points is
   * also printed.
   */
  public static int testEqual(Object[] d1, Object[] d2, double eps){
    float[][] pnts1=(float[][])d1[0]; float[][] nml1=(float[][])d1[1]; int[][] tri1=(int[][])d1[2];
    float[][] pnts2=(float[][])d2[0]; float[][] nml2=(float[][])d2[1]; int[][] tri2=(int[][])d2[2];
    
    if(pnts1.length!=pnts2.length){ System.out.println("number of points object 1 and 2: "+pnts1.length+", "+pnts2.length); return 1;}
    for(int i=0;i<pnts1.length;i++){
      if(pnts1[i].length!=pnts2[i].length) return 2;
      for(int j=0;j<pnts1[i].length;j++) if(Math.abs(pnts1[i][j]-pnts2[i][j])>eps) return 3;
    }
    if(nml1.length!=nml2.length) return 4;
    for(int i=0;i<nml1.length;i++){
      if(nml1[i].length!=nml2[i].length) return 5;
      for(int j=0;j<nml1[i].length;j++) if(Math.abs(nml1[i][j]-nml2[i][j])>eps) return 6;
    }
    if(tri1.length!=tri2.length) return 7;
    for(int i=0;i<tri1.length;i++){
      if(tri1[i].length!=tri2[i].length) return 8;
      for(int j=0;j<tri1[i].length;j++) if(tri1[i][j]!=tri2[i][j]) return 9;
    }
    return 0;
  }
  /**
   * Comparison that ignores ordering. Each point in d1 is mapped to the first point in d2 within
   * eps on all three axes, normals are compared through that map, and each triangle must appear in
   * d2 with the same corner order after mapping. It costs quadratic time in both points and
   * triangles. The error codes match testEqual.
   */
  public static int ntestEqual(Object[] d1, Object[] d2, double eps){
    float[][] pnts1=(float[][])d1[0]; float[][] nml1=(float[][])d1[1]; int[][] tri1=(int[][])d1[2];
    float[][] pnts2=(float[][])d2[0]; float[][] nml2=(float[][])d2[1]; int[][] tri2=(int[][])d2[2];
    
    if(pnts1.length!=pnts2.length){ System.out.println("number of points object 1 and 2: "+pnts1.length+", "+pnts2.length); return 1;}
    int[] map=new int[pnts1.length];
    for(int i=0;i<pnts1.length;i++){
      // Points must have exactly three coordinates, otherwise the result is 2.
      if(pnts1[i].length!=3 || pnts2[i].length!=3) return 2;
      boolean function=false;
      for(int j=0; !function && j<pnts2.length; j++) if(Math.abs(pnts1[i][0]-pnts2[j][0])<=eps &&
                                                        Math.abs(pnts1[i][1]-pnts2[j][1])<=eps &&
                                                        Math.abs(pnts1[i][2]-pnts2[j][2])<=eps){ function=true; map[i]=j; }
      if(!function) return 3;
    }
    // Also fails with 4 when the normal count differs from the point count.
    if(nml1.length!=nml2.length || nml1.length!=pnts1.length){ System.out.println("number of normals object 1 and 2: "+nml1.length+", "+nml2.length); return 4; }
    for(int i=0;i<nml1.length;i++){
      if(nml1[i].length!=3 || nml2[i].length!=3) return 5;
      if(Math.abs(nml1[i][0]-nml2[map[i]][0])>eps || 
         Math.abs(nml1[i][1]-nml2[map[i]][1])>eps || 
         Math.abs(nml1[i][2]-nml2[map[i]][2])>eps) return 6;
    }
    if(tri1.length!=tri2.length){ System.out.println("number of triangles object 1 and 2: "+tri1.length+", "+tri2.length); return 7; }
    for(int i=0;i<tri1.length;i++){
      if(tri1[i].length!=3 || tri2[i].length!=3) return 8;
      boolean function=false;
      // The triangle corners must match in the same cyclic position. A rotated but identical
      // triangle counts as missing.
      for(int j=0; !function && j<tri2.length; j++) if(map[tri1[i][0]]==tri2[j][0] &&
                                                       map[tri1[i][1]]==tri2[j][1] &&
                                                       map[tri1[i][2]]==tri2[j][2]) function=true;
      if(function==false) return 9;
    }
    return 0;
  }
  
  /**
   * Brings a result into a canonical order so that outputs of different thread runs compare equal.
   */
  public static Object[] sortTriangleSet(Object[] m){ return sortTriangleSet((float[][])m[0],(float[][])m[1],(int[][])m[2]); }
  public static Object[] sortTriangleSet(float[][] pnts, float[][] nml, int[][] tri){
    xSortf[] av=new xSortf[pnts.length]; for(int i=0;i<pnts.length;i++) av[i]=new xSortf(pnts[i],i);
    // Sorts the points lexicographically by x, then y, then z.
    Arrays.sort(av);
    float[][] pnts1=new float[pnts.length][3]; float[][] nml1=new float[pnts.length][3];
    int[] map=new int[pnts.length];
    int ii=0;
    for(int i=0;i<pnts.length;i++){
      // A point within 1e-7 on every axis of the last kept point is merged into it, and it keeps
      // the normal of the first copy. Only neighbours in sort order are merged, so near-equal
      // points separated by another point stay apart.
      if(ii==0 || Math.abs(av[i].vals[0]-pnts1[ii-1][0])>1.E-07 || Math.abs(av[i].vals[1]-pnts1[ii-1][1])>1.E-07 || Math.abs(av[i].vals[2]-pnts1[ii-1][2])>1.E-07){
        pnts1[ii]=av[i].vals;
        nml1[ii]=nml[av[i].idx];
        ii++;
      }
      // map takes an old point index to its merged, sorted index.
      map[av[i].idx]=ii-1;
    }
    pnts=null;
    float[][] helping=new float[ii][]; System.arraycopy(pnts1,0,helping,0,helping.length);
    pnts1=helping; helping=null;             // resize
    nml=null;
    helping=new float[ii][]; System.arraycopy(nml1,0,helping,0,helping.length);
    nml1=helping; helping=null;             // resize
    
    int[][] tri1=new int[tri.length][3];
    ii=0;
    for(int i=0;i<tri.length;i++){
      for(int j=0;j<3;j++) tri1[ii][j]=map[tri[i][j]];
      // Triangles whose corners merged into the same point are dropped. ii counts the kept ones,
      // and rows beyond ii are left unused.
      if(tri1[ii][0]!=tri1[ii][1] && tri1[ii][0]!=tri1[ii][2] && tri1[ii][1]!=tri1[ii][2])
        ii++;
    }
    
    // Triangles are sorted lexicographically by their three indices. Corner order within a
    // triangle is kept.
    xSorti[] at=new xSorti[ii]; for(int i=0;i<ii;i++) at[i]=new xSorti(tri1[i],i);
    Arrays.sort(at);
    tri1=new int[ii][];
    {for(int i=0;i<tri1.length;i++) tri1[i]=at[i].vals;}
    return new Object[]{pnts1,nml1,tri1};
  }
  
  /**
   * For every directed triangle edge in every cube, looks for the same edge in reverse direction
   * in the cube itself or one of its six face neighbours. Each miss is printed and counted. With
   * consistently oriented, closed surfaces the result is 0.
   */
  public static int checkForHoles(int w, int h, int dd, int[][][] voxpnts){
    int[][] offs={{0,0,0},{-1,0,0},{1,0,0},{0,-1,0},{0,1,0},{0,0,-1},{0,0,1}};
    int missing=0;
    // ii runs in step with the x-fastest scan and equals i1+jj*w+kk*w*h.
    for(int kk=0,ii=0;kk<dd;kk++){for(int jj=0;jj<h;jj++){for(int i1=0;i1<w;i1++,ii++){
      for(int j=0;j<voxpnts[ii].length;j++){
        for(int k=0;k<3;k++){ int p1=voxpnts[ii][j][k]; int p2=voxpnts[ii][j][(k+1)%3];
          int pi1=2*i1+EE[p1][0]; int pj1=2*jj+EE[p1][1]; int pk1=2*kk+EE[p1][2];
          int pi2=2*i1+EE[p2][0]; int pj2=2*jj+EE[p2][1]; int pk2=2*kk+EE[p2][2];
          boolean function=false;
          for(int off=0;!function && off<offs.length;off++){int i2=i1+offs[off][0];
            int jj3=jj+offs[off][1]; int kk2=kk+offs[off][2];
            if(i2<0 || jj3<0 || kk2<0 || i2>=w || jj3>=h || kk2>=dd) continue;
            int[][] tr2=voxpnts[i2+jj3*w+kk2*w*h];
            for(int j2=0;!function && j2<tr2.length;j2++){for(int k2=0;!function && k2<3;k2++){int p1a=k2, p2a=(k2+1)%3;
              int pi1a=2*i2+EE[tr2[j2][p1a]][0]; int pj1a=2*jj3+EE[tr2[j2][p1a]][1]; int pk1a=2*kk2+EE[tr2[j2][p1a]][2];
              int pi2a=2*i2+EE[tr2[j2][p2a]][0]; int pj2a=2*jj3+EE[tr2[j2][p2a]][1]; int pk2a=2*kk2+EE[tr2[j2][p2a]][2];
              if(pi1a==pi2 && pj1a==pj2 && pk1a==pk2 && pi2a==pi1 && pj2a==pj1 && pk2a==pk1) function=true;
          }}}
          // Printed coordinates are doubled and shifted by -2, which removes the border cube
          // offset in doubled units.
          if(!function){ System.out.println("missing "+(++missing)+" on ("+i1+","+jj+","+kk+"):  ("+
            (pi1-2)+","+(pj1-2)+","+(pk1-2)+") - ("+(pi2-2)+","+(pj2-2)+","+(pk2-2)+")"); }
      }}
    }}}
    return missing;
  }
  
//**********************************************************************************************************************************  
//--- create table of the boundary edges for each marching table configuration ---
  public static int[][][] makeBoundaryTable(int[][][] tab, boolean debugModus){
    int[][][] bndtab=new int[tab.length][][];
    for(int tri=0;tri<tab.length;tri++){
      // At most 12 boundary edges are kept per configuration, which is the size of this buffer.
      int[][] buff=new int[12][2];
      int b=0;
      for(int j=0;j<tab[tri].length;j++){
        for(int k=0;k<3;k++){
          int p1=tab[tri][j][k];
          int p2=tab[tri][j][(k+1)%3];
          boolean f=false;
          for(int j1=0;!f && j1<tab[tri].length;j1++){if(j==j1) continue;
            for(int k1=0;!f && k1<3;k1++){
              if(
                 p2==tab[tri][j1][k1] && p1==tab[tri][j1][(k1+1)%3]
                ) f=true;
              // In debug mode, a twin in the same direction counts as found but is reported as
              // wrong orientation.
              if(debugModus){
                 if(
                   p1==tab[tri][j1][k1] && p2==tab[tri][j1][(k1+1)%3]
                  ){ System.out.println("wrong direction"); f=true; }
              }
            }
          }
          if(!f){buff[b][0]=p1; buff[b][1]=p2; b++;}
        }
      }
      bndtab[tri]=new int[b][2];
      System.arraycopy(buff,0,bndtab[tri],0,b);
    }
    return bndtab;
  }

//**********************************************************************************************************************************
//--- convert marching table from vertex pairs to edge numbers ---
  public static int[][][] marchingTableV2E(int[][][][] mtab){
    // Maps a corner pair to its edge number, indexed by vertex1+8*vertex2. Both orders are filled
    // in. For example, {0,1} at index 8 and {1,0} at index 1 both give edge 0, and {0,4} at index
    // 32 gives edge 8. Pairs that are not cube edges give -1.
    final int[] V2E={-1,0,1,-1,8,-1,-1,-1,0,-1,-1,2,-1,9,-1,-1,1,-1,-1,3,-1,-1,10,-1,-1,2,3,
                     -1,-1,-1,-1,11,8,-1,-1,-1,-1,4,5,-1,-1,9,-1,-1,4,-1,-1,6,-1,-1,10,-1,5,-1,-1,
                     7,-1,-1,-1,11,-1,6,7,-1}; // edge number of a vertex pair (index: vertex1+8*vertex2)
    int[][][] mtab_e=new int[mtab.length][][];    // new edges table
    
    for(int j=0;j<mtab.length;j++){
      mtab_e[j]=new int[mtab[j].length][3];
      for(int m=0;m<mtab[j].length;m++){
        mtab_e[j][m][0]=V2E[mtab[j][m][0][0]+mtab[j][m][0][1]*8];
        mtab_e[j][m][1]=V2E[mtab[j][m][1][0]+mtab[j][m][1][1]*8];
        mtab_e[j][m][2]=V2E[mtab[j][m][2][0]+mtab[j][m][2][1]*8];
      }
    }
    return mtab_e;
  }

//**********************************************************************************************************************************
//--- convert marching table from edge numbers to vertex pairs ---
  public static int[][][][] marchingTableV2E(int[][][] mtab){
    // Inverse of V2E: edge n joins corners ind[n][0] and ind[n][1]. It is consistent with EE, e.g.
    // edge 8 joins corners 0 and 4.
    final int[][] ind={{0,1},{0,2},{1,3},{2,3},  {4,5},{4,6},{5,7},{6,7},  {0,4},{1,5},{2,6},{3,7}};
    
    int[][][][] mtab1=new int[mtab.length][][][];
    for(int i=0;i<mtab.length;i++){
      mtab1[i]=new int[mtab[i].length][3][2];
      for(int j=0;j<mtab[i].length;j++){
        mtab1[i][j][0][0]=ind[mtab[i][j][0]][0]; mtab1[i][j][0][1]=ind[mtab[i][j][0]][1];
        mtab1[i][j][1][0]=ind[mtab[i][j][1]][0]; mtab1[i][j][1][1]=ind[mtab[i][j][1]][1];
        mtab1[i][j][2][0]=ind[mtab[i][j][2]][0]; mtab1[i][j][2][1]=ind[mtab[i][j][2]][1];
      }
    }
    return mtab1;
  }
  
//--- build marching table ---
  public static int[][][][] makeMarchingTable(){ return makeMarchingTable(false); }
  /**
   * Expands the basic configurations to all 256 by applying the 24 cube symmetries in rotTab. The
   * first basic configuration and rotation that reach a configuration define its triangles. With
   * DEBUG_MODE_ON every later hit is checked against that entry, and the program exits after the
   * check or on the first corrupt entry.
   */
  public static int[][][][] makeMarchingTable(boolean DEBUG_MODE_ON){
    // MNR[p] is the configuration index (bit n = corner n inside) whose triangles are given in
    // MTABS[p]. The two arrays must have the same length and order.
    final int[] MNR={0x0,0x10,0x30,0x90,0x18,0x23,0x38,0x68,0x33,0x17,0x5A,0x1B,0x63, // configuration numbers of the basic configurations
                     0x96,0x27,0x97,0xC7,0xDC,0xE7,0x6F,0xCF,0xEF,0xFF};
    // Each triangle corner is given as the pair of cube corners of the edge it lies on. The corner
    // order defines which side faces outward.
    final int[][][][] MTABS={                    // triangles of the basic configurations: [configuration][triangle][point][vertex pair]
        {},
        {{{4,5},{0,4},{4,6}}},
        {{{1,5},{0,4},{4,6}},{{1,5},{4,6},{5,7}}},
        {{{4,5},{0,4},{4,6}},{{5,7},{6,7},{3,7}}},
        {{{4,5},{0,4},{4,6}},{{3,7},{2,3},{1,3}}},
        {{{0,4},{5,7},{0,2}},{{0,4},{4,5},{5,7}},{{5,7},{1,3},{0,2}}},
       {{{3,7},{2,3},{1,3}},{{1,5},{0,4},{4,6}},{{1,5},{4,6},{5,7}}},
         {{{4,6},{2,6},{6,7}},{{4,5},{5,7},{1,5}},{{1,3},{3,7},{2,3}}},
              {{{4,6},{5,7},{1,3}},{{1,3},{0,2},{4,6}}},
                {{{4,6},{4,5},{2,6}},{{2,6},{4,5},{2,3}},{{2,3},{4,5},{1,5}},{{1,5},{1,3},{2,3}}},
                   {{{2,6},{4,5},{0,4}},{{2,6},{6,7},{4,5}},{{0,1},{3,7},{2,3}},{{0,1},{1,5},{3,7}}}, 
                    {{{4,5},{3,7},{0,2}},{{0,2},{4,6},{4,5}},{{4,5},{1,5},{3,7}},{{0,2},{3,7},{2,3}}},
                      {{{2,6},{6,7},{4,6}},{{0,4},{5,7},{0,2}},{{5,7},{0,4},{4,5}},{{1,3},{0,2},{5,7}}}, 
                         {{{4,5},{0,4},{4,6}},{{1,5},{1,3},{0,1}},{{6,7},{3,7},{5,7}},{{0,2},{2,3},{2,6}}}, 
                             {{{4,5},{1,3},{2,6}},{{1,3},{4,5},{5,7}},{{2,3},{2,6},{1,3}},{{2,6},{0,4},{4,5}}}, 
                                 {{{4,6},{4,5},{2,6}},{{4,5},{2,3},{2,6}},{{4,5},{1,5},{2,3}},
      {{2,3},{1,5},{1,3}},{{6,7},{3,7},{5,7}}},
         {{{0,4},{1,5},{1,3}},{{0,4},{1,3},{2,3}},{{0,4},{2,3},{4,6}},{{4,6},{2,3},{3,7}},{{4,6},{3,7},{5,7}}},
            {{{4,5},{0,4},{5,7}},{{0,2},{5,7},{0,4}},{{1,3},{5,7},{0,2}}},
              {{{0,4},{4,5},{4,6}},{{1,3},{2,3},{3,7}}},
                {{{6,7},{4,6},{0,4}},{{0,4},{3,7},{6,7}},{{0,4},{5,7},{3,7}},{{0,4},{4,5},{5,7}}},
                   {{{0,4},{5,7},{4,6}},{{0,4},{1,5},{5,7}}},
                     {{{0,4},{4,5},{4,6}}},  
                       {}
    };
    // Row r lists, for each corner j, the corner that moves onto position j.
    final int[][] rotTab={
        // rotations and mirror images of the cube (permutations of the cube vertices)
        {0,1,2,3,4,5,6,7},{4,5,0,1,6,7,2,3},{6,7,4,5,2,3,0,1},{2,3,6,7,0,1,4,5},{1,5,3,7,0,4,2,6},{5,4,7,6,1,0,3,2},
        {4,0,6,2,5,1,7,3},{2,0,3,1,6,4,7,5},{3,2,1,0,7,6,5,4},{1,3,0,2,5,7,4,6},{5,7,1,3,4,6,0,2},{7,6,3,2,5,4,1,0},
        {6,4,2,0,7,5,3,1},{7,3,5,1,6,2,4,0},{2,6,0,4,3,7,1,5},{3,1,7,5,2,0,6,4},{1,0,5,4,3,2,7,6},{0,2,4,6,1,3,5,7},
        {0,4,1,5,2,6,3,7},{4,6,5,7,0,2,1,3},{6,2,7,3,4,0,5,1},{3,7,2,6,1,5,0,4},{7,5,6,4,3,1,2,0},{5,1,4,0,7,3,6,2}
      };
    final int[][] rotInv=new int[rotTab.length][8];
    // rotInv undoes a row of rotTab, so rotInv[r][rotTab[r][j]]=j.
    for(int j=0;j<rotTab.length;j++){for(int i1=0;i1<8;i1++){ rotInv[j][rotTab[j][i1]]=i1;}}  // generate inverse rotation table
    
    int[][][][] marchingTable=new int[256][][][];
    for(int p=0;p<MTABS.length;p++){                      // go through all basic configurations
      for(int rot=0;rot<rotInv.length;rot++){             // go through all rotation matrices
        int config=MNR[p];                                // decimal No. of the configuration in the marching table
        boolean[] clist=new boolean[8];                   // table for unpacking the configuration
        // Unpacks the bits of the basic configuration into corner flags. Math.pow(2,j) rounded is
        // just 1<<j.
        for(int j=0;j<clist.length;j++){int on=(int)Math.round(Math.pow(2.,j));if((config&on)>0) clist[j]=true;}
        config=0;                                         // now rotate configuration with rotation matrix
        // Corner j of the rotated cube is inside when corner rotTab[rot][j] of the basic
        // configuration is inside.
        for(int j=0;j<clist.length;j++){if(clist[rotTab[rot][j]]) config+=(int)Math.pow(2.,j);}
        if(DEBUG_MODE_ON) xFormat.printf("Lev.%3d Rot.%3d No.%4d nNo.%4d, rot %3d, lev %2d: %2d\n",
                       new xParam().put(p).put(rot).put(MNR[p]).put(config).put(rot).put(p).put(MTABS[p].length));
        if(marchingTable[config]==null){ marchingTable[config]=new int[MTABS[p].length][3][2];  // alloc triangles for this number
          for(int j=0;j<marchingTable[config].length;j++){for(int k=0;k<3;k++){for(int l=0;l<2;l++){
            // The triangle corners are moved with the inverse permutation so that they refer to
            // the rotated cube's corner numbering.
            marchingTable[config][j][k][l]=rotInv[rot][MTABS[p][j][k][l]];  // insert rotations point value in original table (rotInvers)
          }}}
        } else if(DEBUG_MODE_ON){   // during the debugging run check the consistency of the marching table
          if(marchingTable[config].length!=MTABS[p].length){ System.out.println("corrupted configuration No."+config+": "+marchingTable[config].length+
            " instead of "+MTABS[p].length); System.exit(0);}
          int[][][] mt0=marchingTable[config];                // look for wrong entries in the marching table (for degugging only)
          int[] rmi=rotInv[rot];
          int[][][] mt1=MTABS[p];
          boolean fehler=false;
          for(int j=0;j<mt0.length;j++){                      // go thrugh new marching table
            boolean function=false;
            for(int j1=0;!function && j1<mt1.length;j1++){          // look for a triangle of the original table with the same points in the same cyclic order
              function=true;
              int i1;
              // Finds where the stored triangle's first corner occurs in the rotated basic
              // triangle, with the edge endpoints in either order. The remaining corners must then
              // follow cyclically from there.
              for(i1=0;i1<3 && !((mt0[j][0][0]==rmi[mt1[j1][i1][0]] && mt0[j][0][1]==rmi[mt1[j1][i1][1]]) ||
                                 (mt0[j][0][1]==rmi[mt1[j1][i1][0]] && mt0[j][0][0]==rmi[mt1[j1][i1][1]]));i1++); // find the first point
              if(i1==3) function=false;
              else{
                for(int i2=0;i2<3;i2++){
                  if(! ((mt0[j][i2][0]==rmi[mt1[j1][(i1+i2)%3][0]] && mt0[j][i2][1]==rmi[mt1[j1][(i1+i2)%3][1]]) ||
                        (mt0[j][i2][1]==rmi[mt1[j1][(i1+i2)%3][0]] && mt0[j][i2][0]==rmi[mt1[j1][(i1+i2)%3][1]])    )) function=false;
                }
              }
            }
            if(!function) fehler=true;
          }
          if(fehler){   // list error message
            xFormat.printf("altering configuration No.%3d",new xParam().put(config));
            String space="";
            for(int j=0;j<mt0.length;j++){
              System.out.println(space+
                "      mtab:         "+mt0[j][0][0]+"-"+mt0[j][0][1]+"  "+
                           mt0[j][1][0]+"-"+mt0[j][1][1]+"  "+mt0[j][2][0]+"-"+mt0[j][2][1]);
                           space="                            ";
            }
            for(int j=0;j<mt1.length;j++){
              System.out.println("                                  irot(LEV1):   "+
                         rmi[mt1[j][0][0]]+"-"+rmi[mt1[j][0][1]]+"  "+
                         rmi[mt1[j][1][0]]+"-"+rmi[mt1[j][1][1]]+"  "+rmi[mt1[j][2][0]]+"-"+rmi[mt1[j][2][1]]);
            }
            int anz=0;
            for(int j=0;j<mt0.length;j++){for(int m=0;m<3;m++){
              boolean function=false;
              for(int j1=0;!function && j1<mt1.length;j1++){for(int m1=0;!function && m1<3;m1++){
                if( (mt0[j][m][0]==rmi[mt1[j1][m1][0]] && mt0[j][m][1]==rmi[mt1[j1][m1][1]])
                  ||(mt0[j][m][1]==rmi[mt1[j1][m1][0]] && mt0[j][m][0]==rmi[mt1[j1][m1][1]])) function=true;
              }}
              if(!function) anz++;
            }}
            // Exits only when some stored corner is missing from the rotated basic triangles
            // altogether. A differing grouping of triangles is only printed.
            if(anz!=0){xFormat.printf("corrupt configuration No.%3d: %3d wrong points",new xParam().put(config).put(anz)); System.exit(0);}
          }
        }
      }
    }
    
    if(DEBUG_MODE_ON){
      // The debug table run always ends the program here, so it cannot be used to build a table
      // for further use.
      System.out.println("debugging successfully passed"); System.exit(0);
    }
    
    return marchingTable;
  }
  
//---- Marching Cube Thread for boolean input array
  private static class TriangleSetThreadB extends Thread{
    private int mx,my,mz;                             // size of the image
    private boolean[] msk;                            // binary input array
    private int[][][] ntab;                           // marching cubes table
    private int[][][] voxpnts;                        // voxel points and connection to the surface triangles
    private boolean[] izCalc;                         // lock
    private int anztri;
    private final xMarching owner;                    // the parent object
    
    public TriangleSetThreadB(xMarching mc, int w1, int h1, int d1, boolean[] msk1, int[][][] tab1, int[][][] voxpnts1, boolean[] izCalc1){
      owner=mc;
      mx=w1; my=h1; mz=d1; msk=msk1; ntab=tab1; voxpnts=voxpnts1; izCalc=izCalc1;
    }
    
    public int getAnztri(){return anztri;}
    
    public void run(){
      anztri=0;
      int mxmy=mx*my;
      int w=mx+1, h=my+1, dd=mz+1;                      // border pixels for building surface around mask border regions
      int ii, jj, kk, b;
      
      boolean finished=false;
      while(!finished){
        int index;
        synchronized(izCalc){for(index=0;index<izCalc.length && izCalc[index];index++); // lock the next unprocessed slice in z-direction
        if(index>=izCalc.length) finished=true;
        else izCalc[index]=true;}
        if(finished) break;
        // Slot n is cube layer z=n-1. Slot 0 is the cube layer below the image.
        kk=index-1;
        
        for(int j=-1;j<my;j++){for(int i=-1;i<mx;i++){              // x-y-planes in z-direction ...
          ii=i+1; jj=j+1; int k2=kk+1;
          b=0;
          if(kk>=0){ if(j>=0){ if(i>=0)  if(msk[ i  + j *mx+kk *mxmy]) b+=1;  // point 0, x=i, y=j, z=kk
                               if(i<mx-1)if(msk[ ii + j *mx+kk *mxmy]) b+=2;} // point 1, x=i+1, y=j, z=kk
                     if(j<my-1){ if(i>=0) if(msk[ i  + jj*mx+kk *mxmy]) b+=4;  // point 2, x=i, y=j+1, z=kk
                                 if(i<mx-1) if(msk[ ii + jj*mx+kk *mxmy]) b+=8;}} // point 3, x=i+1, y=j+1, z=kk
          if(kk<mz-1){ if(j>=0){ if(i>=0)  if(msk[ i  + j *mx+k2*mxmy]) b+=16;  // point 4, x=i, y=j, z=kk+1
                                 if(i<mx-1)if(msk[ ii + j *mx+k2*mxmy]) b+=32;} // point 5, x=i+1, y=j, z=kk+1
                       if(j<my-1){ if(i>=0) if(msk[ i  + jj*mx+k2*mxmy]) b+=64;  // point 6, x=i, y=j+1, z=kk+1
                                   if(i<mx-1) if(msk[ ii + jj*mx+k2*mxmy]) b+=128;}} // point 7, x=i+1, y=j+1, z=kk+1
          // k2=kk+1 is the layer index in the enlarged grid of size w*h*dd.
          voxpnts[ii+jj*w+k2*w*h]=ntab[b]; 
          anztri+=ntab[b].length;
        }}
      }
    }
  }
  
//---- Marching Cube Worker Thread for integer input arrays
  private static class TriangleSetThreadI extends Thread{
    private int mx,my,mz;                             // size of the image
    private int[] msk;                                // integer input array
    private int thr;                                  // threshold
    private int[][][] ntab;                           // marching cubes table
    private int[][][] voxpnts;                        // voxel points and connection to the surface triangles
    private boolean[] izCalc;                         // lock for threads
    private int anztri;
    private final xMarching owner;                    // the parent object
    
    public TriangleSetThreadI(xMarching mc, int w1, int h1, int d1, int[] msk1, int thr1, int[][][] tab1, int[][][] voxpnts1, boolean[] izCalc1){
      owner=mc;
      mx=w1; my=h1; mz=d1; msk=msk1; thr=thr1; ntab=tab1; voxpnts=voxpnts1; izCalc=izCalc1;
    }
    
    public int getAnztri(){return anztri;}
    
    public void run(){
      anztri=0;
      final int mxmy=mx*my;
      int w=mx+1, h=my+1, dd=mz+1;                      // border points for creating surface around mask border regions
      int ii, jj, kk, b;
      
      boolean finished=false;
      while(!finished){
        int index;
        synchronized(izCalc){for(index=0;index<izCalc.length && izCalc[index];index++); // lock the next unprocessed slice in z-direction
        if(index>=izCalc.length) finished=true;
        else izCalc[index]=true;}
        if(finished) break;
        kk=index-1;
        
        for(int j=-1;j<my;j++){for(int i=-1;i<mx;i++){
          ii=i+1; jj=j+1; int k2=kk+1;
          b=0;
          if(kk>=0){ if(j>=0){ if(i>=0)  if(msk[ i  + j *mx+kk *mxmy]>=thr) b+=1;  // point 0, x=i, y=j, z=kk
                               if(i<mx-1)if(msk[ ii + j *mx+kk *mxmy]>=thr) b+=2;} // point 1, x=i+1, y=j, z=kk
                     if(j<my-1){ if(i>=0) if(msk[ i  + jj*mx+kk *mxmy]>=thr) b+=4;  // point 2, x=i, y=j+1, z=kk
                                 if(i<mx-1) if(msk[ ii + jj*mx+kk *mxmy]>=thr) b+=8;}} // point 3, x=i+1, y=j+1, z=kk
          if(kk<mz-1){ if(j>=0){ if(i>=0)  if(msk[ i  + j *mx+k2*mxmy]>=thr) b+=16;  // point 4, x=i, y=j, z=kk+1
                                 if(i<mx-1)if(msk[ ii + j *mx+k2*mxmy]>=thr) b+=32;} // point 5, x=i+1, y=j, z=kk+1
                       if(j<my-1){ if(i>=0) if(msk[ i  + jj*mx+k2*mxmy]>=thr) b+=64;  // point 6, x=i, y=j+1, z=kk+1
                                   if(i<mx-1) if(msk[ ii + jj*mx+k2*mxmy]>=thr) b+=128;}} // point 7, x=i+1, y=j+1, z=kk+1
          voxpnts[ii+jj*w+k2*w*h]=ntab[b]; 
          anztri+=ntab[b].length;
        }}
      }
    }
  }
  
//---- Marching Cube Worker Thread for float input arrays
  private static class TriangleSetThreadF extends Thread{
    private int mx,my,mz;                             // size of the image
    private float[] msk;                              // float input array
    private float thr;                                // threshold
    private int[][][] ntab;                           // marching cubes table
    private int[][][] voxpnts;                        // voxel points and connection to the surface triangles
    private boolean[] izCalc;                         // lock for threads
    private int anztri;
    private final xMarching owner;                    // the parent object
    
    public TriangleSetThreadF(xMarching mc, int w1, int h1, int d1, float[] msk1, float thr1, int[][][] tab1, int[][][] voxpnts1, boolean[] izCalc1){
      owner=mc;
      mx=w1; my=h1; mz=d1; msk=msk1; thr=thr1; ntab=tab1; voxpnts=voxpnts1; izCalc=izCalc1;
    }
    
    public int getAnztri(){return anztri;}
    
    public void run(){
      anztri=0;
      final int mxmy=mx*my;
      int w=mx+1, h=my+1, dd=mz+1;                      // border pixels around the mask border region to create the surface
      int ii, jj, kk, b;
      
      boolean finished=false;
      while(!finished){
        int index;
        synchronized(izCalc){for(index=0;index<izCalc.length && izCalc[index];index++); // lock the next unprocessed slice in z-direction
        if(index>=izCalc.length) finished=true;
        else izCalc[index]=true;}
        if(finished) break;
        kk=index-1;
        
        for(int j=-1;j<my;j++){for(int i=-1;i<mx;i++){
          ii=i+1; jj=j+1; int k2=kk+1;
          b=0;
          if(kk>=0){ if(j>=0){ if(i>=0)  if(msk[ i  + j *mx+kk *mxmy]>=thr) b+=1;  // point 0, x=i, y=j, z=kk
                               if(i<mx-1)if(msk[ ii + j *mx+kk *mxmy]>=thr) b+=2;} // point 1, x=i+1, y=j, z=kk
                     if(j<my-1){ if(i>=0) if(msk[ i  + jj*mx+kk *mxmy]>=thr) b+=4;  // point 2, x=i, y=j+1, z=kk
                                 if(i<mx-1) if(msk[ ii + jj*mx+kk *mxmy]>=thr) b+=8;}} // point 3, x=i+1, y=j+1, z=kk
          if(kk<mz-1){ if(j>=0){ if(i>=0)  if(msk[ i  + j *mx+k2*mxmy]>=thr) b+=16;  // point 4, x=i, y=j, z=kk+1
                                 if(i<mx-1)if(msk[ ii + j *mx+k2*mxmy]>=thr) b+=32;} // point 5, x=i+1, y=j, z=kk+1
                       if(j<my-1){ if(i>=0) if(msk[ i  + jj*mx+k2*mxmy]>=thr) b+=64;  // point 6, x=i, y=j+1, z=kk+1
                                   if(i<mx-1) if(msk[ ii + jj*mx+k2*mxmy]>=thr) b+=128;}} // point 7, x=i+1, y=j+1, z=kk+1
          voxpnts[ii+jj*w+k2*w*h]=ntab[b]; 
          anztri+=ntab[b].length;
        }}
      }
    }
  }
  
//---- Marching Cube Worker Thread for debugging run (consistency check) ----
  private static class TriangleCheckThread extends Thread{
    private final int[][] EE={{1,0,0},{0,1,0},{2,1,0},{1,2,0},{1,0,2},{0,1,2},{2,1,2},{1,2,2},{0,0,1},{2,0,1},{0,2,1},{2,2,1}}; // endpoints of the triangle edges
    private final int[][] NEIGHBOUR={{0,0,0},{-1,0,0},{1,0,0},{0,-1,0},{0,1,0},{0,0,-1},{0,0,1}};
    private int nx,ny,nz;                   // size of the image
    private int anztri;                     // number of surface triangles
    private int[][][] voxpnts;              // voxel points and connection to the surface triangles
    private boolean[] izCalc;               // lock
    private int anzmiss;
    private final xMarching owner;                    // the parent object
    
    public TriangleCheckThread(xMarching mc, int nx1, int ny1, int nz1, int anztri1, int[][][] voxpnts1, boolean[] izCalc1){
      owner=mc;
      nx=nx1; ny=ny1; nz=nz1; anztri=anztri1; voxpnts=voxpnts1; izCalc=izCalc1;
    }
    
    public int getMissing(){return anzmiss;}
    
    public void run(){
      anzmiss=0;
      boolean finished=false;
      while(!finished){
        int index;
        synchronized(izCalc){for(index=0;index<izCalc.length && izCalc[index];index++); // lock the next unprocessed slice in z-direction
        if(index>=izCalc.length) finished=true;
        else izCalc[index]=true;}
        if(finished) break;
        int k=index;                      // number of the slice
        // The slot index is used directly as the enlarged-grid layer, so the start index of the
        // layer is k*nx*ny.
        int ii=k*nx*ny;
        for(int j=0;j<ny;j++){
          for(int i1=0;i1<nx;i1++,ii++){
            for(int j1=0;j1<voxpnts[ii].length;j1++){
              for(int k1=0;k1<3;k1++){ int p1=voxpnts[ii][j1][k1]; int p2=voxpnts[ii][j1][(k1+1)%3];
                int pi1=2*i1+EE[p1][0]; int pj1=2*j+EE[p1][1]; int pk1=2*k+EE[p1][2];
                int pi2=2*i1+EE[p2][0]; int pj2=2*j+EE[p2][1]; int pk2=2*k+EE[p2][2];
                boolean function=false;
                for(int off=0;!function && off<NEIGHBOUR.length;off++){int i2=i1+NEIGHBOUR[off][0];
                  int jj3=j+NEIGHBOUR[off][1]; int kk2=k+NEIGHBOUR[off][2];
                  if(i2<0 || jj3<0 || kk2<0 || i2>=nx || jj3>=ny || kk2>=nz) continue;
                  int[][] tr2=voxpnts[i2+jj3*nx+kk2*nx*ny];
                  for(int j2=0;!function && j2<tr2.length;j2++){for(int k2=0;!function && k2<3;k2++){int p1a=k2, p2a=(k2+1)%3;
                    int pi1a=2*i2+EE[tr2[j2][p1a]][0]; int pj1a=2*jj3+EE[tr2[j2][p1a]][1]; int pk1a=2*kk2+EE[tr2[j2][p1a]][2];
                    int pi2a=2*i2+EE[tr2[j2][p2a]][0]; int pj2a=2*jj3+EE[tr2[j2][p2a]][1]; int pk2a=2*kk2+EE[tr2[j2][p2a]][2];
                    if(pi1a==pi2 && pj1a==pj2 && pk1a==pk2 && pi2a==pi1 && pj2a==pj1 && pk2a==pk1) function=true;
               }}}
                if(!function){ anzmiss++;
                  System.out.println("missing "+anzmiss+" of "+(3*anztri)+" on ("+i1+","+j+","+k+"):  ("+
                  (pi1-2)+","+(pj1-2)+","+(pk1-2)+") - ("+(pi2-2)+","+(pj2-2)+","+(pk2-2)+")"); }
            }}
          }
        }
      }
    }
  }
  
  
  /**
   * Pairs a coordinate vector with its original index and orders vectors lexicographically.
   */
  private static class xSort implements Comparable{
    private double[] vals;
    private int idx;
    
    public xSort(double[] vals1, int idx1){vals=vals1; idx=idx1;}
    
    public String toString(){String s=idx+": "; for(int i=0;i<vals.length;i++) s+=", "+vals[i]; return s; }
    
    public int compareTo(Object obj){ 
      for(int i=0;i<vals.length;i++){   // lexicographic comparison
        if(vals[i] >((xSort)obj).vals[i]) return 1;
        if(vals[i] <((xSort)obj).vals[i]) return -1;
      }
      return 0;
    }
  }

//---- Collect Worker Thread for calculating the points a border of a voxel array -------------
  private static class TriangleCollectThreadB extends Thread{
    private final int[][] EE={{1,0,0},{0,1,0},{2,1,0},{1,2,0},{1,0,2},{0,1,2},{2,1,2},{1,2,2},{0,0,1},{2,0,1},{0,2,1},{2,2,1}}; // Kennzeichung durch Richtung und Entfernung
    private final int[] AX={0,1,1,0,0,1,1,0,2,2,2,2};                                 // Achsen des Voxels
    /**
     * These are the cube, its six face neighbours and the twelve edge-diagonal neighbours, forward
     * and backward. Because layers are built out of scan order across threads, a shared edge may
     * already have its point in a cube ahead in scan order.
     */
    private final int[][] BACKFORNEIGHBOUR={{0,0,0},{-1,0,0},{0,-1,0},{0,0,-1},{1,0,0},{0,1,0},{0,0,1},
                                        {-1,-1,0},{-1,0,-1},{0,-1,-1},{1,-1,0},{1,0,-1},{0,1,-1},
                                        {-1,1,0}, {-1,0,1}, {0,-1,1},{1,1,0}, {1,0,1}, {0,1,1}};          // Nachbarn des Flaechenpunktes, die den skalaren Betrag tragen, auf
    private int mx,my,mz;                                                       // den gleichen Punkt hinzeigen
    private boolean[] msk;                                                      // binary input array
    private int[][][] voxpnts, pntinds;    // voxel points and connection to the surface triangles and pointer to the 
    private float[][] pnts, norm;          //    3D surface points and normals which mesh up the surface
    private int[][] tris;                   //    and index array for the triangles within the pnts array
    private int iza,ize;                    // area of the slices in z-direction
    private final xMarching owner;                    // the parent object
    
    public TriangleCollectThreadB(xMarching mc, int w, int h, int d, boolean[] msk1, int[][][] voxpnts1, int[][][] pntinds1, float[][] pnts1, float[][] norm1, int[][] tris1, int iza1, int ize1){
      owner=mc;
      mx=w; my=h; mz=d;
      msk=msk1; voxpnts=voxpnts1; pntinds=pntinds1; pnts=pnts1; norm=norm1; tris=tris1; iza=iza1; ize=ize1;
    }
    
    public void run(){
      int h=my+1;         // mx and h for the beginning because border voxel are needed for the 
      int w=mx+1;                                                         //  connection algorithm of the points
      int d=mz+1;
      for(int zz=iza;zz<=ize;zz++){
        int antind=BACKFORNEIGHBOUR.length;
        for(int kk=zz;kk<zz+1;kk++){for(int jj=0;jj<h;jj++){for(int ii=0;ii<w;ii++){   // go trough all voxelpoints
          int[][] tr=voxpnts[ii+jj*w+kk*w*h];
          // The row for this cube is published before its triangles are processed. Other threads
          // check for null and -1 before reading it.
          pntinds[ii+jj*w+kk*w*h]=new int[tr.length][]; for(int i=0;i<tr.length;i++) pntinds[ii+jj*w+kk*w*h][i]=new int[]{-1,-1,-1};
          for(int i1=0;i1<tr.length;i1++){                 // go through triangles (points received by point number or index offset in EE in the voxpnts array)
            // Every triangle takes a fresh row from the shared counter, whether or not its points
            // are new.
            int index=owner.nextTriangle();
            for(int j=0;j<3;j++){                                  // look for triangle edges ...
              int i=2*ii+EE[tr[i1][j]][0]; int j2=2*jj+EE[tr[i1][j]][1]; int k2=2*kk+EE[tr[i1][j]][2];
              int i2=-1;
              for(int d1=0;i2<0 && d1<antind;d1++){int ii3=ii+BACKFORNEIGHBOUR[d1][0], jj3=jj+BACKFORNEIGHBOUR[d1][1], kk3=kk+BACKFORNEIGHBOUR[d1][2];
                if(!(ii3>=0 && jj3>=0 && kk3>=0 && ii3<w && jj3<h && kk3<d)) continue;
                int ind3=ii3+jj3*w+kk3*w*h;
                int[][] vp1=voxpnts[ind3];
                for(int i3=0;i2<0 && i3<vp1.length;i3++){for(int j3=0;i2<0 && j3<3;j3++){
                  int i1a=2*ii3+EE[vp1[i3][j3]][0]; int j2a=2*jj3+EE[vp1[i3][j3]][1]; int k2a=2*kk3+EE[vp1[i3][j3]][2];
                  // neighbour voxels may not be processed yet by another thread
                  if(i==i1a && j2==j2a && k2==k2a && pntinds[ind3]!=null && pntinds[ind3][i3]!=null && pntinds[ind3][i3][j3]>=0){i2=pntinds[ind3][i3][j3];}
              }}}
              if(i2>=0) tris[index][j]=i2;                         // use point by pointer
              else{ int pnt=owner.nextPoint(); tris[index][j]=pnt;
                pntinds[ii+jj*w+kk*w*h][i1][j]=pnt;
                pnts[pnt]=new float[]{i,j2,k2}; float[] v1=null, v2=null; 
                float[] dd=new float[3]; 
                switch(AX[tr[i1][j]]){ 
                  case 0: v1=xMarching.cubeVertex(mx,my,mz,owner.dx, owner.dy, owner.dz, msk, i/2-1,j2/2-1,k2/2-1); v2=xMarching.cubeVertex(mx,my,mz,owner.dx, owner.dy, owner.dz, msk, i/2-1+1,j2/2-1,k2/2-1); break; // x-Achse
                  case 1: v1=xMarching.cubeVertex(mx,my,mz,owner.dx, owner.dy, owner.dz, msk, i/2-1,j2/2-1,k2/2-1); v2=xMarching.cubeVertex(mx,my,mz,owner.dx, owner.dy, owner.dz, msk, i/2-1,j2/2-1+1,k2/2-1); break; // y-Achse
                  case 2: v1=xMarching.cubeVertex(mx,my,mz,owner.dx, owner.dy, owner.dz, msk, i/2-1,j2/2-1,k2/2-1); v2=xMarching.cubeVertex(mx,my,mz,owner.dx, owner.dy, owner.dz, msk, i/2-1,j2/2-1,k2/2-1+1); break; // z-Achse
                } for(int k=0;k<3;k++) dd[k]=-(v1[k]+v2[k]);                       // normal vector
                float summ=(float)Math.sqrt(dd[0]*dd[0]+dd[1]*dd[1]+dd[2]*dd[2]);  // vector len
                if(summ>0) for(int k=0;k<3;k++) dd[k]/=summ;
                else dd=xMarching.normalFromMass(mx,my,mz,owner.dx, owner.dy, owner.dz, msk, i/2-1,j2/2-1,k2/2-1); // normal vector from mask mass distribution
                norm[pnt]=dd;
              }
            }
          }
        }}}
      }
    }
  }

//---- Collect Worker Thread for calculating the points on a surface of a voxel array -------------
  private static class TriangleCollectThreadI extends Thread{
    private final int[][] EE={{1,0,0},{0,1,0},{2,1,0},{1,2,0},{1,0,2},{0,1,2},{2,1,2},{1,2,2},{0,0,1},{2,0,1},{0,2,1},{2,2,1}}; // Kennzeichung durch Richtung und Entfernung
    private final int[] AX={0,1,1,0,0,1,1,0,2,2,2,2};                                 // Achsen des Voxels
    private final int[][] BACKFORNEIGHBOUR={{0,0,0},{-1,0,0},{0,-1,0},{0,0,-1},{-1,-1,0},{-1,0,-1},{0,-1,-1},
                                        {1,0,0},{0,1,0},{0,0,1},{1,1,0},{1,0,1},{0,1,1},{1,-1,0},{1,0,-1},{0,1,-1},
                                        {-1,1,0},{-1,0,1},{0,-1,1}};          // Nachbarn des Flaechenpunktes, die den skalaren Betrag tragen, auf
    private int mx,my,mz;                                                 // den gleichen Punkt hinzeigen
    private int[] msk;                                                    // integer input array
    private int thr;                                                      // threshold
    private int[] interax;                                                // interception axis
    private float[] offs;                                                 // interception points along the edges
    private int[][][] voxpnts, pntinds;                 // voxel points and connection to the surface triangles and pointer to the 
    private float[][] pnts, norm;                       //    3D surface points and normals which mesh up the surface
    private int[][] tris;                               //    and index array for the triangles within the pnts array
    private int iza,ize;                                // area of the slices in z-direction
    private final xMarching owner;                    // the parent object
    
    private int mskAt(int ind){ return (ind>=0 && ind<msk.length)?msk[ind]:0; }   // mask value, 0 outside the array
    
    public TriangleCollectThreadI(xMarching mc, int w, int h, int d, int[] msk1, int thr1, int[] interax1, float[] offs1, int[][][] voxpnts1, int[][][] pntinds1, float[][] pnts1, float[][] norm1, int[][] tris1, int iza1, int ize1){
      owner=mc;
      mx=w; my=h; mz=d; msk=msk1; thr=thr1; interax=interax1; offs=offs1;
      voxpnts=voxpnts1; pntinds=pntinds1; pnts=pnts1; norm=norm1; tris=tris1; iza=iza1; ize=ize1;
    }
    
    public void run(){
      int h=my+1;                                                         // mx and h for the beginning because border voxel are needed for the 
      int w=mx+1;                                                         //  connection algorithm of the points
      int d=mz+1;
      for(int zz=iza;zz<=ize;zz++){
        int antind=BACKFORNEIGHBOUR.length;
        for(int kk=zz;kk<zz+1;kk++){for(int jj=0;jj<h;jj++){for(int ii=0;ii<w;ii++){   // go trough all voxelpoints
          int[][] tr=voxpnts[ii+jj*w+kk*w*h];
          pntinds[ii+jj*w+kk*w*h]=new int[tr.length][]; for(int i=0;i<tr.length;i++) pntinds[ii+jj*w+kk*w*h][i]=new int[]{-1,-1,-1};
          for(int i1=0;i1<tr.length;i1++){                 // go through triangles (points received by point number or index offset in EE in the voxpnts array)
            int indTri=owner.nextTriangle();
            for(int j=0;j<3;j++){                                  // look for triangle edges ...
              int i=2*ii+EE[tr[i1][j]][0]; int j2=2*jj+EE[tr[i1][j]][1]; int k2=2*kk+EE[tr[i1][j]][2];
              int i2=-1;
              for(int d1=0;i2<0 && d1<antind;d1++){int ii3=ii+BACKFORNEIGHBOUR[d1][0], jj3=jj+BACKFORNEIGHBOUR[d1][1], kk3=kk+BACKFORNEIGHBOUR[d1][2];
                if(!(ii3>=0 && jj3>=0 && kk3>=0 && ii3<w && jj3<h && kk3<d)) continue;
                int ind3=ii3+jj3*w+kk3*w*h;
                int[][] vp1=voxpnts[ind3];
                for(int i3=0;i2<0 && i3<vp1.length;i3++){for(int j3=0;i2<0 && j3<3;j3++){
                  int i1a=2*ii3+EE[vp1[i3][j3]][0]; int j2a=2*jj3+EE[vp1[i3][j3]][1]; int k2a=2*kk3+EE[vp1[i3][j3]][2];
                  // neighbour voxels may not be processed yet by another thread
                  if(i==i1a && j2==j2a && k2==k2a && pntinds[ind3]!=null && pntinds[ind3][i3]!=null && pntinds[ind3][i3][j3]>=0){i2=pntinds[ind3][i3][j3];}
              }}}
              if(i2>=0){ tris[indTri][j]=i2;      }              // use point by pointer
              else{ int pnt=owner.nextPoint(); tris[indTri][j]=pnt;
                pntinds[ii+jj*w+kk*w*h][i1][j]=pnt;
                pnts[pnt]=new float[]{i,j2,k2}; float[] v1=null, v2=null; 
                interax[pnt]=AX[tr[i1][j]];
                float p=0;
                float g1=0,g2=0;
                float[] dd=new float[3]; 
                switch(AX[tr[i1][j]]){ 
                  case 0: v1=xMarching.cubeVertex(mx, my, mz, owner.dx, owner.dy, owner.dz, msk, i/2-1,j2/2-1,k2/2-1); v2=xMarching.cubeVertex(mx, my, mz, owner.dx, owner.dy, owner.dz, msk, i/2-1+1,j2/2-1,k2/2-1);
                    if(ii>0)  g1=msk[(ii-1)+ (j2/2-1)*mx + (k2/2-1)*mx*my];
                    if(ii<mx) g2=msk[ii    + (j2/2-1)*mx + (k2/2-1)*mx*my]; break; // x-Achse
                  case 1: v1=xMarching.cubeVertex(mx, my, mz, owner.dx, owner.dy, owner.dz, msk, i/2-1,j2/2-1,k2/2-1); v2=xMarching.cubeVertex(mx, my, mz, owner.dx, owner.dy, owner.dz, msk, i/2-1,j2/2-1+1,k2/2-1);
                    if(jj>0)  g1=msk[i/2-1+ (jj-1)*mx + (k2/2-1)*mx*my];
                    if(jj<my) g2=msk[i/2-1+ jj*mx     + (k2/2-1)*mx*my]; break; // y-Achse
                  case 2: v1=xMarching.cubeVertex(mx, my, mz, owner.dx, owner.dy, owner.dz, msk, i/2-1,j2/2-1,k2/2-1); v2=xMarching.cubeVertex(mx, my, mz, owner.dx, owner.dy, owner.dz, msk, i/2-1,j2/2-1,k2/2-1+1);
                    if(kk>0)  g1=msk[i/2-1+ (j2/2-1)*mx + (kk-1)*mx*my];
                    if(kk<mz) g2=msk[i/2-1+ (j2/2-1)*mx + kk*mx*my]; break; // z-Achse
                } p=(thr-g1)/(g2-g1); float q=1-p;               // polnr coordinates of the interception point
                offs[pnt]=p;
                for(int k=0;k<3;k++) dd[k]=-(q*v1[k]+p*v2[k]);   // interpolated normal vector
                // Diagnostic only: prints the edge and the surrounding values when p is infinite.
                // The point is still stored.
                if(Double.isInfinite(p)) System.out.println(
                  "fp: "+p+", tp: "+g2+", tm: "+g1+", ii: "+ii+", jj: "+jj+", kk: "+kk+
                  ", AX: "+AX[tr[i1][j]]+", vp: "+tr[i1][j]+
                  ", msk: "+mskAt(ii+     jj*mx     + kk*mx*my)+", "+
                           mskAt((ii-1)+ jj*mx     + kk*mx*my)+", "+
                           mskAt(ii+     (jj-1)*mx + kk*mx*my)+", "+
                           mskAt(ii+     jj*mx     + (kk-1)*mx*my)
                );
                float summ=(float)Math.sqrt(dd[0]*dd[0]+dd[1]*dd[1]+dd[2]*dd[2]);
                if(summ>0) for(int k=0;k<3;k++) dd[k]/=summ;
                else dd=xMarching.normalFromMass(mx, my, mz, owner.dx, owner.dy, owner.dz, msk, i/2-1,j2/2-1,k2/2-1); // normal vector from mask mass distribution
                norm[pnt]=dd;
              }
            }
          }
        }}}
      }
    }
  }

//---- Collect Worker Thread for calculating the points to a surface of a voxel array -------------
  private static class TriangleCollectThreadF extends Thread{
    private final int[][] EE={{1,0,0},{0,1,0},{2,1,0},{1,2,0},{1,0,2},{0,1,2},{2,1,2},{1,2,2},{0,0,1},{2,0,1},{0,2,1},{2,2,1}}; // Kennzeichung durch Richtung und Entfernung
    private final int[] AX={0,1,1,0,0,1,1,0,2,2,2,2}; // Achsen des Voxels
    private final int[][] BACKFORNEIGHBOUR={{0,0,0},{-1,0,0},{0,-1,0},{0,0,-1},{-1,-1,0},{-1,0,-1},{0,-1,-1},
                                        {1,0,0},{0,1,0},{0,0,1},{1,1,0},{1,0,1},{0,1,1},{1,-1,0},{1,0,-1},{0,1,-1},
                                        {-1,1,0},{-1,0,1},{0,-1,1}};          // Nachbarn des Flaechenpunktes, die den skalaren Betrag tragen, auf
    private int mx,my,mz;                                                 // den gleichen Punkt hinzeigen
    private float[] msk;                                                  // Maskenimage im 1D_Format
    private float thr;                                                       // Grauwertgrenze zum Bildformat
    private int[] interax;                                                // Interceptionsachse
    private float[] offs;                                                 // Koordinaten des Interceptionspunkts
    private int[][][] voxpnts, pntinds;                 // Abbildungstabelle aller Voxelpunkte / voxel points and connection to the surface triangles and pointer to the 
    private float[][] pnts, norm;                       //    3D surface points and normals which mesh up the surface
    private int[][] tris;                               //    and index array for the triangles within the pnts array
    private int iza,ize;                                // area of the slices in z-direction
    private final xMarching owner;                    // the parent object
    
    public TriangleCollectThreadF(xMarching mc, int w, int h, int d, float[] msk1, float thr1, int[] interax1, float[] offs1, int[][][] voxpnts1, int[][][] pntinds1, float[][] pnts1, float[][] norm1, int[][] tris1, int iza1, int ize1){
      owner=mc;
      mx=w; my=h; mz=d; msk=msk1; thr=thr1; interax=interax1; offs=offs1;
      voxpnts=voxpnts1; pntinds=pntinds1; pnts=pnts1; norm=norm1; tris=tris1; iza=iza1; ize=ize1;
    }
    
    public void run(){
      int h=my+1;                                                         // mx and h for the beginning because border voxel are needed for the 
      int w=mx+1;                                                         //  connection algorithm of the points
      int d=mz+1;
      for(int zz=iza;zz<=ize;zz++){
        int antind=BACKFORNEIGHBOUR.length;
        for(int kk=zz;kk<zz+1;kk++){for(int jj=0;jj<h;jj++){for(int ii=0;ii<w;ii++){   // go trough all voxelpoints
          int[][] tr=voxpnts[ii+jj*w+kk*w*h];
          pntinds[ii+jj*w+kk*w*h]=new int[tr.length][]; for(int i=0;i<tr.length;i++) pntinds[ii+jj*w+kk*w*h][i]=new int[]{-1,-1,-1};
          for(int i1=0;i1<tr.length;i1++){                 // go through triangles (points received by point number or index offset in EE in the voxpnts array)
            int indTri=owner.nextTriangle();
            for(int j=0;j<3;j++){                                  // look for triangle edges ...
              int i=2*ii+EE[tr[i1][j]][0]; int j2=2*jj+EE[tr[i1][j]][1]; int k2=2*kk+EE[tr[i1][j]][2];
              int i2=-1;
              for(int d1=0;i2<0 && d1<antind;d1++){int ii3=ii+BACKFORNEIGHBOUR[d1][0], jj3=jj+BACKFORNEIGHBOUR[d1][1], kk3=kk+BACKFORNEIGHBOUR[d1][2];
                if(!(ii3>=0 && jj3>=0 && kk3>=0 && ii3<w && jj3<h && kk3<d)) continue;
                int ind3=ii3+jj3*w+kk3*w*h;
                int[][] vp1=voxpnts[ind3];
                for(int i3=0;i2<0 && i3<vp1.length;i3++){for(int j3=0;i2<0 && j3<3;j3++){
                  int i1a=2*ii3+EE[vp1[i3][j3]][0]; int j2a=2*jj3+EE[vp1[i3][j3]][1]; int k2a=2*kk3+EE[vp1[i3][j3]][2];
                  // neighbour voxels may not be processed yet by another thread
                  if(i==i1a && j2==j2a && k2==k2a && pntinds[ind3]!=null && pntinds[ind3][i3]!=null && pntinds[ind3][i3][j3]>=0){i2=pntinds[ind3][i3][j3];}
              }}}
              if(i2>=0){ tris[indTri][j]=i2;      }              // use point by pointer
              else{ int pnt=owner.nextPoint(); tris[indTri][j]=pnt;
                pntinds[ii+jj*w+kk*w*h][i1][j]=pnt;
                pnts[pnt]=new float[]{i,j2,k2}; float[] v1=null, v2=null; 
                interax[pnt]=AX[tr[i1][j]];
                float p=0;
                float g1=0,g2=0;
                float[] dd=new float[3]; 
                switch(AX[tr[i1][j]]){ 
                  case 0: v1=xMarching.cubeVertex(mx, my, mz, owner.dx, owner.dy, owner.dz, msk, i/2-1,j2/2-1,k2/2-1); v2=xMarching.cubeVertex(mx, my, mz, owner.dx, owner.dy, owner.dz, msk, i/2-1+1,j2/2-1,k2/2-1); 
                    if(ii>0 ) g1=msk[(ii-1)+ (j2/2-1)*mx + (k2/2-1)*mx*my];
                    if(ii<mx) g2=msk[ii+     (j2/2-1)*mx + (k2/2-1)*mx*my]; break; // x-Achse
                  case 1: v1=xMarching.cubeVertex(mx, my, mz, owner.dx, owner.dy, owner.dz, msk, i/2-1,j2/2-1,k2/2-1); v2=xMarching.cubeVertex(mx, my, mz, owner.dx, owner.dy, owner.dz, msk, i/2-1,j2/2-1+1,k2/2-1); 
                    if(jj>0) g1=msk[i/2-1+ (jj-1)*mx + (k2/2-1)*mx*my];
                    if(jj<my)g2=msk[i/2-1+ jj*mx     + (k2/2-1)*mx*my]; break; // y-Achse
                  case 2: v1=xMarching.cubeVertex(mx, my, mz, owner.dx, owner.dy, owner.dz, msk, i/2-1,j2/2-1,k2/2-1); v2=xMarching.cubeVertex(mx, my, mz, owner.dx, owner.dy, owner.dz, msk, i/2-1,j2/2-1,k2/2-1+1); 
                    if(kk>0) g1=msk[i/2-1+ (j2/2-1)*mx + (kk-1)*mx*my];
                    if(kk<mz)g2=msk[i/2-1+ (j2/2-1)*mx + kk*mx*my]; break; // z-Achse
                } p=(thr-g1)/(g2-g1); float q=1-p; // polnr coordinates of the interception point
                offs[pnt]=p;
                for(int k=0;k<3;k++) dd[k]=-(q*v1[k]+p*v2[k]); // interpolated normal vector
                float summ=(float)Math.sqrt(dd[0]*dd[0]+dd[1]*dd[1]+dd[2]*dd[2]); // Vektorlaenge
                if(summ>0) for(int k=0;k<3;k++) dd[k]/=summ;     // Umskalieren
                else dd=xMarching.normalFromMass(mx, my, mz, owner.dx, owner.dy, owner.dz, msk, i/2-1,j2/2-1,k2/2-1); // normal vector from mask mass distribution
                norm[pnt]=dd;
              }
            }
          }
        }}}
      }
    }
  }

//---- static methods for marching cube algorithm   -----------------------------------------------------------------------------------------------

  public static float[] cubeVertex(int mx, int my, int mz, double dx, double dy, double dz, boolean[] msk, int i, int j, int k){
    float[] dd=new float[3];
    int ii=i+j*mx+k*mx*my;
    // For example, an inside voxel at +x and an outside one at -x with dx=1 give dd[0]=1.
    if(j>=0 && k>=0 && j<my && k<mz) dd[0]=(float)((((i<mx-1)?(msk[ii+1]?1.:0.):0.) - ((i>0)?(msk[ii-1]?1.:0.):0.))/dx);
    if(i>=0 && k>=0 && i<mx && k<mz) dd[1]=(float)((((j<my-1)?(msk[ii+mx]?1.:0.):0.) - ((j>0)?(msk[ii-mx]?1.:0.):0.))/dy);
    if(i>=0 && j>=0 && i<mx && j<my) dd[2]=(float)((((k<mz-1)?(msk[ii+mx*my]?1.:0.):0.) - ((k>0)?(msk[ii-mx*my]?1.:0.):0.))/dz);
    return dd;
  }
  /**
   * Same central difference on integer values. Out-of-image neighbours count as 0.
   */
  public static float[] cubeVertex(int mx, int my, int mz, double dx, double dy, double dz, int[] msk, int i, int j, int k){
    float[] dd=new float[3];
    int ii=i+j*mx+k*mx*my;
    if(j>=0 && k>=0 && j<my && k<mz) dd[0]=(float)((((i<mx-1)?msk[ii+1]:0.) - ((i>0)?msk[ii-1]:0.))/dx);
    if(i>=0 && k>=0 && i<mx && k<mz) dd[1]=(float)((((j<my-1)?msk[ii+mx]:0.) - ((j>0)?msk[ii-mx]:0.))/dy);
    if(i>=0 && j>=0 && i<mx && j<my) dd[2]=(float)((((k<mz-1)?msk[ii+mx*my]:0.) - ((k>0)?msk[ii-mx*my]:0.))/dz);
    return dd;
  }
  public static float[] cubeVertex(int mx, int my, int mz, double dx, double dy, double dz, float[] msk, int i, int j, int k){
    float[] dd=new float[3];
    int ii=i+j*mx+k*mx*my;
    if(j>=0 && k>=0 && j<my && k<mz) dd[0]=(float)((((i<mx-1)?msk[ii+1]:0.) - ((i>0)?msk[ii-1]:0.))/dx);
    if(i>=0 && k>=0 && i<mx && k<mz) dd[1]=(float)((((j<my-1)?msk[ii+mx]:0.) - ((j>0)?msk[ii-mx]:0.))/dy);
    if(i>=0 && j>=0 && i<mx && j<my) dd[2]=(float)((((k<mz-1)?msk[ii+mx*my]:0.) - ((k>0)?msk[ii-mx*my]:0.))/dz);
    return dd;
  }
  
  /**
   * Fallback normal: the first moment of the 3x3x3 neighbourhood weighted by spacing, pointing
   * towards where the mask mass lies. It is unit length unless everything cancels, in which case
   * the zero vector is returned. Neighbours outside the image are skipped.
   */
  public static float[] normalFromMass(int mx, int my, int mz, double dx, double dy, double dz, boolean[] msk, int i, int j, int k){
    double[] mass=new double[3];
    int mxmy=mx*my;
    for(int mk=-1;mk<=1;mk++){
      for(int mj=-1;mj<=1;mj++){
        for(int mi=-1;mi<=1;mi++){
          double value=(0<=i+mi && i+mi<mx && 0<=j+mj && j+mj<my && 0<=k+mk && k+mk<mz && msk[i+mi+(j+mj)*mx+(k+mk)*mxmy])?1:0;
          mass[0]+=mi*dx*value;
          mass[1]+=mj*dy*value;
          mass[2]+=mk*dz*value;
        }
      }
    }
    double summ=Math.sqrt(mass[0]*mass[0]+mass[1]*mass[1]+mass[2]*mass[2]);
    if(summ!=0){ mass[0]/=summ; mass[1]/=summ; mass[2]/=summ; }
    return new float[]{(float)mass[0],(float)mass[1],(float)mass[2]};
  }
  /**
   * Integer version, weighted by the voxel values. Neighbours outside the image are skipped.
   */
  public static float[] normalFromMass(int mx, int my, int mz, double dx, double dy, double dz, int[] msk, int i, int j, int k){
    double[] mass=new double[3];
    int mxmy=mx*my;
    for(int mk=-1;mk<=1;mk++){
      for(int mj=-1;mj<=1;mj++){
        for(int mi=-1;mi<=1;mi++){
          int value=(0<=i+mi && i+mi<mx && 0<=j+mj && j+mj<my && 0<=k+mk && k+mk<mz)?msk[i+mi+(j+mj)*mx+(k+mk)*mxmy]:0;
          mass[0]+=mi*dx*value;
          mass[1]+=mj*dy*value;
          mass[2]+=mk*dz*value;
        }
      }
    }
    double summ=Math.sqrt(mass[0]*mass[0]+mass[1]*mass[1]+mass[2]*mass[2]);
    if(summ!=0){ mass[0]/=summ; mass[1]/=summ; mass[2]/=summ; }
    return new float[]{(float)mass[0],(float)mass[1],(float)mass[2]};
  }
  /**
   * Float version. Neighbours outside the image are skipped.
   */
  public static float[] normalFromMass(int mx, int my, int mz, double dx, double dy, double dz, float[] msk, int i, int j, int k){
    double[] mass=new double[3];
    int mxmy=mx*my;
    for(int mk=-1;mk<=1;mk++){
      for(int mj=-1;mj<=1;mj++){
        for(int mi=-1;mi<=1;mi++){
          int index=i+mi+(j+mj)*mx+(k+mk)*mxmy;
          if(0<=i+mi && i+mi<mx && 0<=j+mj && j+mj<my && 0<=k+mk && k+mk<mz){
            mass[0]+=mi*dx*msk[index];
            mass[1]+=mj*dy*msk[index];
            mass[2]+=mk*dz*msk[index];
          }
        }
      }
    }
    double summ=Math.sqrt(mass[0]*mass[0]+mass[1]*mass[1]+mass[2]*mass[2]);
    if(summ!=0){ mass[0]/=summ; mass[1]/=summ; mass[2]/=summ; }
    return new float[]{(float)mass[0],(float)mass[1],(float)mass[2]};
  }
  
  /**
   * Sum of half the cross-product length per triangle. For example, the corners
   * (0,0,0),(1,0,0),(0,1,0) add 0.5. Units are the squared spacing units.
   */
  public static double surfaceArea(float[][] vrt, int[][] tri){
    double area=0;
    for(int t=0;t<tri.length;t++){
      double[] v1={ vrt[tri[t][1]][0]-vrt[tri[t][0]][0], vrt[tri[t][1]][1]-vrt[tri[t][0]][1] , vrt[tri[t][1]][2]-vrt[tri[t][0]][2]};
      double[] v2={ vrt[tri[t][2]][0]-vrt[tri[t][0]][0], vrt[tri[t][2]][1]-vrt[tri[t][0]][1] , vrt[tri[t][2]][2]-vrt[tri[t][0]][2]};
      double[] v3={v1[1]*v2[2]-v1[2]*v2[1],v1[2]*v2[0]-v1[0]*v2[2],v1[0]*v2[1]-v1[1]*v2[0]};
      area+=Math.sqrt(v3[0]*v3[0]+v3[1]*v3[1]+v3[2]*v3[2]);
    }
    return area/2;
  }
     
/**  write stl file (stereolithography file) */
  public static void writeStl(String filename, String objname, float[][] vrt, float[][] nml, int[][] tri){
    xFile dr=new xFile(); dr.open("W",filename); dr.write("solid "+objname);
    for(int i=0;i<tri.length;i++){
      double[] nv=new double[3];
      for(int j=0;j<3;j++) nv[j]=(nml[tri[i][0]][j]+nml[tri[i][1]][j]+nml[tri[i][2]][j])/3.;
      dr.write("facet normal "+nv[0]+" "+nv[1]+" "+nv[2]);
      dr.write("  outer loop");
      for(int j=0;j<3;j++){
        dr.write("    vertex "+ vrt[tri[i][j]][0]+" "+vrt[tri[i][j]][1]+" "+vrt[tri[i][j]][2]);
      }
      dr.write("  endloop");
      dr.write("endfacet");
    }
    dr.write("endsolid "+objname); dr.close();
  }


  /**
   * Sort key for points: lexicographic on x, y, z with the original index kept. Used by
   * sortTriangleSet.
   */
  private static class xSortf implements Comparable{
    private float[] vals;
    private int idx;
    
    public xSortf(float[] vals1, int idx1){vals=vals1; idx=idx1;}
    
    public String toString(){String s=idx+": "; for(int i=0;i<vals.length;i++) s+=", "+vals[i]; return s; }
    
    public int compareTo(Object obj){ 
      for(int i=0;i<vals.length;i++){   // lexicographic comparison
        if(vals[i] >((xSortf)obj).vals[i]) return 1;
        if(vals[i] <((xSortf)obj).vals[i]) return -1;
      }
      return 0;
    }
  }
  /**
   * Sort key for triangles: lexicographic on the three point indices.
   */
  private static class xSorti implements Comparable{
    private int[] vals;
    private int idx;
    
    public xSorti(int[] vals1, int idx1){vals=vals1; idx=idx1;}
    
    public String toString(){String s=idx+": "; for(int i=0;i<vals.length;i++) s+=", "+vals[i]; return s; }
    
    public int compareTo(Object obj){ 
      for(int i=0;i<vals.length;i++){   // lexicographic comparison
        if(vals[i] >((xSorti)obj).vals[i]) return 1;
        if(vals[i] <((xSorti)obj).vals[i]) return -1;
      }
      return 0;
    }
  }
  
  
  /**
   * Accepts names ending in the given text. The extension includes its dot, e.g. ".txt".
   */
  private static class xFilenameFilter implements FilenameFilter{  // filename filter for a file extension
    private String ext;
    public xFilenameFilter(String ex){ ext=ex; }
    public boolean accept(File dir, String name){
      if(name.endsWith(ext)) return true;
      return false;
    }
  }
}
