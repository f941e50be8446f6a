/*
 * Generates a grey volume holding a regular 3D lattice of equal boxes, with 255 inside the boxes
 * and 128 outside, and reports the fraction of box voxels. Positional arguments set the output
 * path, the size, and the lattice period (rep) and box length (len) per axis. A negative period or
 * length on an axis starts a search for the period and length whose fraction is closest to 0.5.
 * The x, y and z searches run in that order, each feeding its result into the next, and all of
 * them go through calcQuads, which builds a volume and returns it with its fraction.
 */
package xjava.xDiverse.Viewer;

import static java.lang.Math.abs;

import xjava.display.xDisplay;
import xjava.file.xImageVolIO;

public class xQuads 
{

  /********************************************
    main()
  */
    public static void main(String argv[])
  {
    //Parameters----- begin
    String outPath="C:/Data/Noise/balken/";
    // Arguments are positional: path, then mx,my,mz, then repx,repy,repz, then lenx,leny,lenz; a
    // non-numeric one throws NumberFormatException.
    if (argv.length>0)
      outPath=argv[0];
    
    String prefix="x";
    //Image size in x,y,z
    int mx=256,my=256,mz=256;
    if (argv.length>1)
      mx=(new Integer (argv[1])).intValue();
    if (argv.length>2)
      my=(new Integer (argv[2])).intValue();
    if (argv.length>3)
      mz=(new Integer (argv[3])).intValue();
    
    //Anzahl der "Wiederholungen" auf x, y und z Achse
    int repx=38,repy=38,repz=38;
    if (argv.length>4)
      repx=(new Integer (argv[4])).intValue();
    if (argv.length>5)
      repy=(new Integer (argv[5])).intValue();
    if (argv.length>6)
      repz=(new Integer (argv[6])).intValue();
      
    //Laenge der Quader auf x, y und z Achse
    int lenx=26,leny=26,lenz=26;
    if (argv.length>7)
      lenx=(new Integer (argv[7])).intValue();
    if (argv.length>8)
      leny=(new Integer (argv[8])).intValue();
    if (argv.length>9)
      lenz=(new Integer (argv[9])).intValue();
    System.out.println("outPath: "+outPath+", mx: "+mx+", my: "+my+", mz: "+mz
                  +", repx: "+repx+", repy: "+repy+", repz: "+repz
                  +", lenx: "+lenx+", leny: "+leny+", lenz: "+lenz
                  );
     
    //Parameters----- end
    
       
   /*-------------------------- Create output data: -------------------------*/
    int[] vol=null;
    
    //Berechne Parameter fuer jede achse (negative Werte: Suche nach Porositaet 0.5)
    boolean bx=false,by=false,bz=false;    
    // A negative period or length marks the axis for the search, which then replaces both values
    // given for that axis.
    if ((repx<0)||(lenx<0))
      bx=true;
    if ((repy<0)||(leny<0))
      by=true;
    if ((repz<0)||(lenz<0))
      bz=true;
    
    double por,fehl;
    int maxrepx=0,maxrepy=0,maxrepz=0,maxlenx=0,maxleny=0,maxlenz=0;
    // maxpor and the max* settings are shared by all three searches and never reset, so a later
    // search only overwrites them when it gets strictly closer to 0.5 than everything found before
    // it.
    double maxpor=0;
    Object [] res;
    if (bx){
      // The x search uses period i on all three axes and a single length on all three, which gives
      // cubes on a cubic lattice.
      for (int i=2;i<mx/2;i++){
        int repzi=i, repyi=i;
        int lenz1=0,lenz2=i;
        //bisection on the length
        while (abs(lenz1-lenz2)>1){
          int len=(lenz2+lenz1)/2;
          int lenzi=len, lenyi=len;
          res=calcQuads(mx,my,mz,i,repyi,repzi,len,lenyi,lenzi);
          vol=(int[])res[0];
          por=((double[])res[1])[0];
          fehl=abs(0.5-por);
          // Candidates at least as close as the best so far are printed, including ties that do
          // not replace the best.
          if (abs(0.5-por)<=abs(0.5-maxpor)&&(fehl<0.5)){
            System.out.println("x por: "+por+", fehl: "+fehl
                  +", repx: "+i+", repy: "+repyi+", repz: "+repzi
                  +", lenx: "+len+", leny: "+lenyi+", lenz: "+lenzi
                  );
          }
          if (abs(0.5-por)<abs(0.5-maxpor)){
            maxpor=por;
            maxrepx=i;
            maxlenx=len; 
            maxrepy=repyi;
            maxleny=lenyi;
            maxrepz=repzi;
            maxlenz=lenzi; 
          }
          if (por>0.5){
            lenz2=len;
          } else {
            lenz1=len; 
          }
        }
      }
      // All three axes take the best x-search result.
      repx=repy=repz=maxrepx;
      lenx=leny=lenz=maxlenx;
    }  
    if (by){
      // The y search keeps repx and lenx and varies the period and length shared by y and z.
      for (int i=2;i<my/2;i++){
        int repzi=i;
        int lenz1=0,lenz2=i;
        while (abs(lenz1-lenz2)>1){
          int len=(lenz2+lenz1)/2;
          int lenzi=len;
          res=calcQuads(mx,my,mz,repx,i,repzi,lenx,len,lenzi);
          vol=(int[])res[0];
          por=((double[])res[1])[0];
          fehl=abs(0.5-por);
          if (abs(0.5-por)<=abs(0.5-maxpor)&&(fehl<0.5)){
            System.out.println("y por: "+por+", fehl: "+fehl
                  +", repx: "+repx+", repy: "+i+", repz: "+repzi
                  +", lenx: "+lenx+", leny: "+len+", lenz: "+lenzi
                  );
          }
          if (abs(0.5-por)<abs(0.5-maxpor)){
            maxpor=por;
            maxrepy=i;
            maxleny=len;
            maxrepz=repzi;
            maxlenz=lenzi; 
          }
          if (por>0.5){
            lenz2=len;
          } else {
            lenz1=len; 
          }
        }
      }
      // y and z both take the best period and length recorded so far.
      repy=repz=maxrepy;
      leny=lenz=maxleny;
    }  
    if (bz){
      // The z search varies only the z period and length, with x and y fixed.
      for (int i=2;i<mz/2;i++){
        int lenz1=0,lenz2=i;
        while (abs(lenz1-lenz2)>1){
          int len=(lenz2+lenz1)/2;
          res=calcQuads(mx,my,mz,repx,repy,i,lenx,leny,len);
          vol=(int[])res[0];
          por=((double[])res[1])[0];
          fehl=abs(0.5-por);
          if (abs(0.5-por)<=abs(0.5-maxpor)&&(fehl<0.5)){
            System.out.println("z por: "+por+", fehl: "+fehl
                  +", repx: "+repx+", repy: "+repy+", repz: "+i
                  +", lenx: "+lenx+", leny: "+leny+", lenz: "+len
                  );
          }
          if (abs(0.5-por)<abs(0.5-maxpor)){
            maxpor=por;
            maxrepz=i;
            maxlenz=len; 
          }
          if (por>0.5){
            lenz2=len;
          } else {
            lenz1=len; 
          }
        }
      }
      repz=maxrepz;
      lenz=maxlenz;
    }  
    
    // The volume is rebuilt with the final parameters, because after the searches vol holds the
    // last trial rather than the best one.
    res=calcQuads(mx,my,mz,repx,repy,repz,lenx,leny,lenz);
    vol=(int[])res[0];
    por=((double[])res[1])[0];
    fehl=abs(0.5-por);
    System.out.println("por: "+por+", fehl: "+fehl
          +", repx: "+repx+", repy: "+repy+", repz: "+repz
          +", lenx: "+lenx+", leny: "+leny+", lenz: "+lenz
          );
    
    // Written with prefix "x" and no voxel spacing.
    xImageVolIO.writeVol(outPath,prefix,false,false,vol,new  int[]{mx,my,mz},null);
    xDisplay.DispVol(mx,my,mz,1024,1024,2,vol,"original volume",false,2);
        
  }//main()
    
  /**
   * Builds an mx*my*mz volume of 128 containing a lattice of 255 boxes and returns {volume,
   * {fraction of 255 voxels}}. A voxel is inside only when (i-bx)%repx < lenx and the same test
   * passes on y and z. Each rep is used as a divisor and must be non-zero.
   */
  public static Object [] calcQuads(int mx,int my,int mz,
                           int repx,int repy,int repz,
                           int lenx,int leny,int lenz){
    int[] vol= new int[mx*my* mz];
    int n=0;
    
    //Erzeuge Quadraten, Gitter??
      for (int i=0;i<vol.length;i++)
        vol[i]=128;
      // por counts box voxels; the fraction divides by a double so it is not truncated to zero.
      int por=0;
      int hmx=mx/2;
      int hmy=my/2;
      int hmz=mz/2; 
      int amx=(mx/repx)*repx;
      int amy=(my/repy)*repy;
      int amz=(mz/repz)*repz;
      // The offset centres a box on the volume middle: with mx=256, repx=38, lenx=26, amx=228 and
      // bx=-113, so i=128 gives ix=241 and 241%38=13=lenx/2, and the box spans i=115..140.
      int bx=hmx-amx-lenx/2;
      int by=hmy-amy-leny/2;
      int bz=hmz-amz-lenz/2;
      
      for (int k=0;k<mz;k++){
        for (int j=0;j<my;j++){
          for (int i=0;i<mx;i++){
            int ix=i-bx;
            int iy=j-by;
            int iz=k-bz;
            if ((((ix%repx)<lenx)&&((iy%repy)<leny)&&((iz%repz)<lenz))){
              vol[n]=255;por++;
            }
            // n advances once per voxel in x-fastest order, so it serves as the flat index and
            // ends at mx*my*mz, the divisor of the fraction.
            n++;
          }
        }
      }//k
    //volume and fraction of set voxels
    return new Object [] {vol,new double[]{por/(double)n}};
  }//calcQuads
  
}
