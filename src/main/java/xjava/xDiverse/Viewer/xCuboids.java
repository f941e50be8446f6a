/*
 * Builds a synthetic 3D test volume of axis-aligned boxes, writes it to disk and shows it.
 * Defaults for the volume size, box centres, box extents and box values are set first.
 * Command-line options parsed by xArgs may then replace each of them in a fixed order. The flat
 * x,y,z triples are split into per-axis arrays, the value list is padded to the box count, and the
 * boxes are painted into one flat int array that goes to the writer and the viewer. Modus picks
 * either grey values with the grey writer and viewer, or packed RGB colours with the RGB ones.
 */
package xjava.xDiverse.Viewer;

import java.awt.Color;
import java.util.Arrays;

import xjava.display.xDisplay;
import xjava.file.xImageVolIO;
import xjava.utilities.xArgs;

public class xCuboids 
{
  
  /********************************************
    main()
  */
    public static void main(String argv[])
  {
    //Parameters----- begin
      //Modus
      int Modus=1;//0: grey values only, 1: color values 
      
      //Output path
      String outPath = "./";
      
      //Image size in x,y,z
      int mx = 128;
      int my = 128;
      int mz = 128;
      
      //Default position/dimensions of cuboids (x, y, z per cuboid)
      int[] Pos = {  96,32,64,
                     64,64,89,
                     64,96,48,
                     32,112,78,
                     32,64,32,
                     96,88,64,
                     16,72,80,
                     112,72,120,
                     60,86,96,
                     80,64,48,
                     48,32,6,
                     68,96,108 };
      // Each triple is the full extent of the box with the same index in Pos, whose triple is that
      // box's centre; the 12 triples here match the 12 position triples and the 12 palette values.
      int[] Dim = {  8,16,96,
                     16,12,64,
                     32,16,88,
                     16,8,96,
                     16,64,24,
                     16,64,12,
                     8,96,16,
                     12,96,12,
                     112,8,6,
                     64,12,16,
                     88,16,8,
                     112,8,12 };
      
      //possible Values of Cuboids                    
      int[]   Vals = null;
    //Parameters----- end
    
    
    
    //Set Settings:
      Color col;
      // Modus is fixed in the code and not read from the arguments; it selects the palette here
      // and, further down, the background fill, the writer and the viewer.
      if(Modus==0){
        //grey values
        Vals = new int[] {0xff,0xef,0xdf,0xcf,0xbf,0xaf,0x9f,0x8f,0x7f,0x6f,0x5f,0x4f};
      }else{
        //color values 
        Vals = new int[] {(new Color(255,0,0)).getRGB(),
                          (new Color(0,255,0)).getRGB(),
                          (new Color(0,0,255)).getRGB(),
                          (new Color(255,255,0)).getRGB(),
                          (new Color(255,0,255)).getRGB(),
                          (new Color(0,255,255)).getRGB(),
                          
                          (new Color(255,127,0)).getRGB(),
                          (new Color(255,0,127)).getRGB(),
                          (new Color(0,255,127)).getRGB(),
                          (new Color(127,255,0)).getRGB(),
                          (new Color(127,0,255)).getRGB(),
                          (new Color(0,127,255)).getRGB()};
      }
      // Color.getRGB puts an opaque alpha in the top byte, so the colour values are negative ints;
      // sorting ascending and then reversing (colour mode only) leaves them in descending order,
      // while grey values stay ascending with 0x4f first.
      Arrays.sort(Vals);
      if(Modus!=0){
        for(int i=0; i<Vals.length/2; i++){
          int tmp = Vals[i];
          Vals[i] = Vals[Vals.length-1-i];
          Vals[Vals.length-1-i] = tmp;
        }
      }
      for(int i=0; i<Vals.length; i++){
        System.out.println("No. "+i+", val: "+Vals[i]);
      }
   
    //args
    if(argv.length==0){
      // An empty argument list becomes the single flag "-u", so getArgs always receives at least
      // one entry.
      argv=new String[1];
      argv[0] = "-u";
    }
    
    // The reads below take the returned slots in the order the options are registered here,
    // advancing argIdx once per option and treating null as "not given", so adding or reordering
    // options must keep both lists in step.
    Object[] args=xArgs.getArgs(
      argv,
      "xCuboids",
      "This program creates images containing cuboid shaped objects",
      new xArgs()
      .put("-o <outputPath>",                               's', "Output path for images(Default: "+outPath+")")
      .put("-m <mx,[my,mz]>",                               'i', "Volume size in x, y, z(Default: "+mx+", "+my+", "+mz+", "+")", 0)
      .put("-p <pos1x pos1y pos1z [pos2x pos2y pos2z ...]>",'i', "Cuboid dimensions (in x, y, z, each)(Default: "+Pos+")", 0)
      .put("-d <dim1x dim1y dim1z [dim2x dim2y dim2z ...]>",'i', "Cuboid dimensions (in x, y, z, each)(Default: "+Dim+")", 0)
      .put("-w <val1 [val2 ...]>",                          'i', "Cubus values (in x, y, z, each)(Default: "+Vals+")",0)
    );
    int argIdx=0; //for parsing "args"  
    //Output path
    if(args[argIdx++]!=null) outPath = ((String)args[argIdx-1]).replace('\\','/');
    // Backslashes become slashes and a trailing slash is added, so "out\vol" ends as "out/vol/".
    if (!outPath.endsWith("/")) outPath=outPath+"/";
    
    //Volume size
    if (args[argIdx++]!=null){ 
      int[] tmp=(int[])args[argIdx-1];
      // One value gives a cube, two give mx and a shared my=mz, three set each axis separately:
      // "-m 64,32" yields 64 x 32 x 32.
      if (tmp.length >= 1){ mx = mz = my = tmp[0]; }
      if (tmp.length >= 2){ my = mz = tmp[1]; }
      if (tmp.length >= 3){ mz = tmp[2]; }
    }
    //Cuboid position
    if (args[argIdx++]!=null) Pos=(int[])args[argIdx-1];
    int[] Posx=null, Posy=null, Posz=null;
    if (Pos!=null){
      // Integer division drops any trailing numbers that do not fill a whole triple; for example,
      // 7 numbers give 2 boxes.
      Posx = new int[Pos.length/3];
      Posy = new int[Pos.length/3];
      Posz = new int[Pos.length/3];
      for(int i=0; i<Posx.length; i++){
        Posx[i] = Pos[3*i+0];
        Posy[i] = Pos[3*i+1];
        Posz[i] = Pos[3*i+2];
      }
    }
    //Cuboid dimensions
    if (args[argIdx++]!=null) Dim=(int[])args[argIdx-1];
    int[] Dimx=null, Dimy=null, Dimz=null;
    if (Dim!=null){
      // Extents are split the same way, and their count may differ from the position count; the
      // painting loop uses only the shorter of the two.
      Dimx = new int[Dim.length/3];
      Dimy = new int[Dim.length/3];
      Dimz = new int[Dim.length/3];
      for(int i=0; i<Dimx.length; i++){
        Dimx[i] = Dim[3*i+0];
        Dimy[i] = Dim[3*i+1];
        Dimz[i] = Dim[3*i+2];
      }
    }
    //Cuboid values (missing values are padded with the last given value, or 255)
    if (args[argIdx++]!=null) Vals=(int[])args[argIdx-1];
    // Values are padded only when there are more positions than values, and surplus values stay
    // unused; with 12 boxes and 10 values, boxes 10 and 11 get the value at index 9.
    if (Vals==null || Posx.length > Vals.length){
      int[] valstmp = new int[Posx.length];
      if (Vals!=null){
        System.arraycopy(Vals, 0, valstmp, 0, Vals.length);
        for(int i=Vals.length; i<Posx.length; i++)
          valstmp[i] = Vals[Vals.length-1];
      }else{
        for(int i=0; i<Posx.length; i++)
          valstmp[i] = 255;
      }
      Vals = valstmp;
    }
    
    //other
      //Aufloesung in x,y,z
      double dx=1.0d;
      // Unit voxel spacing per axis, passed unchanged to both writers.
      double dy=1.0d;
      double dz=1.0d;
    //Parameters----- end
    
    
    
   /*-------------------------- Create input data: -------------------------*/
    
    
    int[] vol= new int[mx*my*mz];
      
    //set some "costume" values
      if (Modus!=0){
        col= new Color(0,0,0);
        // In colour mode the background is opaque black; in grey mode the array keeps Java's zero
        // default.
        Arrays.fill(vol, col.getRGB());//fill background 
      }
         
    //build cuboids 
      //loop all "cuboids"
      for (int l=0; l<Posx.length && l<Dimx.length; l++){
        //x,y,z----dimensions
        for (int k=0; k<Dimz[l]; k++) {
          for (int j=0; j<Dimy[l]; j++) {
            for (int i=0; i<Dimx[l]; i++) {
              // Each box is centred on its position; with Posx=96 and Dimx=8 it spans x=92..99, so
              // an even extent puts one more voxel below the centre than above it.
              int i2=Posx[l]+i-Dimx[l]/2;
              int j2=Posy[l]+j-Dimy[l]/2;
              int k2=Posz[l]+k-Dimz[l]/2;
              // Voxels outside the volume are skipped, so a box crossing the border is clipped
              // rather than wrapping or throwing.
              if ((0<=i2) && (i2<mx) &&(0<=j2) && (j2<my) &&(0<=k2) && (k2<mz)) {
                // x varies fastest in the flat index; boxes are painted in list order, so a later
                // box overwrites an earlier one where they overlap.
                vol[i2+j2*mx+k2*mx*my]=Vals[l];
              }
            }
          }
        }
      }
    
    
    
   /*-------------------------- write converted data: -------------------------*/
    
    //write binary
      if (Modus==0){
        xImageVolIO.writeVol(outPath,"Cuboid_",false,false,vol,new  int[]{mx,my,mz},new double[]{dx,dy,dz});
      } else{
        xImageVolIO.writeVolRGB(outPath,"Cuboid_",vol,new  int[]{mx,my,mz},new double[]{dx,dy,dz});
      }
    
    //display
      if (Modus==0){
        xDisplay.DispVol(mx,my,mz,1024,1024,2,vol,"image volume",false,2);
    } else{
        xDisplay.DispRgbVol(mx,my,mz,1024,1024,2,vol,"image volume",false);
    }
    
        
  }//main()
   
}
