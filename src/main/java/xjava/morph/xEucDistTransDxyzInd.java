/*
 * Computes a Euclidean distance transform of a 3D boolean volume stored as x + y*mx + z*mx*my,
 * giving each true voxel its distance in mesh units to the nearest false voxel and that voxel's
 * linear index. The work runs in three separable passes: an x pass that scans each row forward and
 * backward, then y and z passes that build a lower envelope of parabolas per column. Each pass
 * reads only the squared distances and index arrays of the pass before, and the square root is
 * taken once at the end. calcDist(np) spreads each pass over threads that claim slices from a
 * shared flag array and joins them before the next pass starts. The calcDist variants store or
 * return distances and nearest-background indices, the calcDistSort variants return distances
 * sorted with their voxel indices, and main either prints a check on small text masks or turns a
 * mask volume into a distance volume written as gray or RGB images.
 */
package xjava.morph;

import java.awt.Color;
import java.util.Arrays;
import java.util.Calendar;

import xjava.display.xDisplay;
import xjava.environment.xEnv;
import xjava.file.xImageVolIO;
import xjava.file.xTextFileReader;
import xjava.printf.xFormat;
import xjava.printf.xParam;
import xjava.utilities.xArgs;
import xjava.utilities.xInputArgs;
import xjava.utilities.xTimer;

/**
 * Holds one volume's dimensions, voxel sizes and mask together with the distance and index arrays
 * that calcDist fills; rdst and rind stay null until an instance calcDist or calcDistSort has run.
 */
public class xEucDistTransDxyzInd {
       
    public int      mx, my, mz;                    //dimensions of the volume
    /**
     * Every distance is measured in these units, because the x pass adds dx per step and the
     * parabola passes scale row numbers by dy and dz before squaring.
     */
    public double   dx, dy, dz;                    //pixel size in mesh units 
    /**
     * true marks a voxel whose distance is measured; false marks background, which gets distance 0
     * and its own index.
     */
    public boolean  origin [];                 //boolean array with origin in the whole volume
    /**
     * Holds rooted distances once calcDist is done; with dx 10 a voxel one x step from background
     * holds 10, and a value is infinite only if the mask has no false voxel at all.
     */
    public double   rdst   [];                 //EDT result
    /**
     * Linear index x + y*mx + z*mx*my of the voxel whose distance rdst reports; for a background
     * voxel it is that voxel's own index.
     */
    public int      rind   [];                 //index of the nearest background voxel

    // --------------------------------------------------------------------------------
    public static void main(String argv[]){
        // -d selects the test branch on small mask text files; any other call reads a mask volume
        // from a directory, computes its distance map and writes it.
        boolean xTest = false;

        if(xInputArgs.getParam(argv,"-d")!=null){
            xTest = true;
        } 

        String homeDir = xEnv.getEnv("HOME");
        if(xTest){
            
            // tsk, set by -w, picks one of the mask files below; an index past the end of the list
            // ends the program without output.
            int tsk = 0;
            String dataDir  = homeDir+"xjava/morph/Develop/";
            String maskName[] = {"xMsk00.txt","xMsk01.txt", "xMsk02.txt", "xMsk03.txt", "xMsk04.txt", 
                                 "xMsk05.txt","xMsk06.txt", "xMsk07.txt", "xMsk08.txt", "xMskAA.txt",
                                 "xMskCa.txt","xMskCb.txt", "xMskWa.txt", "xMskWb.txt", "xMskSa.txt",
                                 "xMskSb.txt","xMskLa.txt", "xMskLb.txt", "xMskKa.txt", "xMskFa.txt",
                                 "xMskRa.txt","xMskVa.txt", "xMskVb.txt", "xMskS1.txt", "xMskS2.txt",
                                 "xMskS3.txt","xMskSs.txt", "xMsk09.txt"};
            if (xInputArgs.getParam(argv,"-w")!=null){
               tsk = Integer.parseInt(xInputArgs.getParam(argv,"-w"));
            } 
            if(tsk>=maskName.length) System.exit(0);


            // The casts below rely on readMask returning the three dimensions as Integer objects
            // and the mask as boolean[] in slots 0 to 3.
            Object msk[] = xTextFileReader.readMask(dataDir+maskName[tsk]);
            int    mx = ((Integer)(msk[0])).intValue();
            int    my = ((Integer)(msk[1])).intValue();
            int    mz = ((Integer)(msk[2])).intValue();
            // Voxel sizes of 10 make every printed distance ten times its step count, so one x
            // step prints as 10.
            double dx = 10.0;
            double dy = 10.0;
            double dz = 10.0;
            boolean origin[] = (boolean[]) msk[3];
        
            xEucDistTransDxyzInd edt = new xEucDistTransDxyzInd(mx,my,mz,dx,dy,dz,origin);
            edt.calcDist(4);
            double rdst[] = edt.rdst;
            int    rind[] = edt.rind;
            double rval[] = new double[rind.length];
            // Prints the distances rounded to whole numbers; zero entries, the background, stay
            // blank.
            xEucDistTransDxyzInd.printMsk(mx,my,mz,rdst,0);

            // encode the x, y and z coordinate of each nearest index as decimal digit groups
            int mmx = mx>my?mx:my;
            int mmaxis = mmx>mz?mmx:mz;
            int mult = 0;
            // mult is the smallest power of ten not below the largest dimension: a largest side of
            // 12 gives log10 1.08, ceil 2 and mult 100, so every coordinate 0 to 11 fits in two
            // decimal digits.
            mult = (int)Math.ceil(Math.log(mmaxis)/Math.log(10.0));
            mult = (int)Math.pow(10,mult);
            for(int i=0; i<rind.length; i++){
                // Splits rind into x = rind%mx, y = (rind/mx)%my and z = rind/(mx*my) and packs
                // them as x*mult² + y*mult + z; with mx = my = 12 and mult 100, index 1071 is x 3,
                // y 5, z 7 and becomes 30507.
                rval[i] = mult*mult*( rind[i]%mx) + mult*( (rind[i]/mx)%my) + ( rind[i]/(mx*my));
                // The extra 0.1 marks voxels with a positive distance; background entries print as
                // whole numbers, and a background voxel at x, y, z all 0 encodes to 0 and prints
                // blank.
                if(rdst[i]>0) rval[i] += 0.1;
                       

            }        
            // One decimal keeps the 0.1 marker visible, since printMsk strips trailing zeros and a
            // bare point.
            xEucDistTransDxyzInd.printMsk(mx,my,mz,rval,1);        

            // test if an index is set inadvertently !!
            for(int i=0; i<rind.length; i++){
                // Each nearest index must point at a false voxel of origin; the line is printed
                // once for every voxel whose index lands on a true one.
                if(origin[rind[i]]) System.out.println("falsch!falsch!falsch!falsch!falsch!falsch!falsch!");
            }
        }else{
            String inDir = homeDir+"Bilder/Cryo/c6_170106FIBntACME03N4feinWz0.5M6_0.5_6min15kx/4segmentation/";
            String outDir = inDir+"../";
            int thres[] = {1,255};
            int lth    = thres[0];
            int hth    = thres[1];
            // One thread per available processor by default.
            int np = Runtime.getRuntime().availableProcessors();
            boolean rgb = false;
            boolean disp = false;
            boolean debug = false;
            // With no arguments, argv is replaced by a one-element array holding "-u" before
            // parsing.
            if(argv.length==0){
                String simulatedArgs[]={
                    "-u",
                };
                argv = simulatedArgs;
            }
    
            Object param[] = xArgs.getArgs(argv,"xjava.morph.xEucDistTransDxyzInd","Euclidean distance transform in linear time using the Saito and Toriwaki algorithm with the Meijster/Roerdnik/Hesselink's optimization",
                            new xArgs()
                            .put("-d",'b',"Debug mode?  (Default: "+xTest+")")
                            .put("-f < file>",'s',"Image file or image directory containing pore images for 3D evaluation.  (Default: "+inDir+")")
                            .put("-o < file>",'s',"Directory for output.  (Default: "+outDir+")")
                            .put("-t  <lthres hthres>",'i',"Lower and upper threshold for matter.  (Default: '"+thres[0]+", "+thres[1]+"')",0)
                            .put("-p <#process>",'i',"Number of parallel processes used.  (Default: "+np+")")
                            .put("-r",'b',"RGB instead of gray level images?  (Default: '"+rgb+"')")
                            .put("-j",'b',"Display images?  (Default: '"+disp+"')")
                            .put("-v",'b',"Verbose?  (Default: '"+debug+"')"));
            // idx walks the parsed values from slot 1 in the order -f, -o, -t, -p, -r, -j, -v; a
            // null slot keeps the default.
            int idx = 1;
            if(param[idx++]!=null) inDir     = (String) param[idx-1];
            if(param[idx++]!=null) outDir    = (String) param[idx-1];
            if(param[idx++]!=null){ thres    =   (int[]) param[idx-1];
                            // Two values give lower and upper threshold; a single -t value becomes
                            // the upper threshold with a lower threshold of 0.
                            if(thres.length>1){
                                lth  = thres[0];
                                hth  = thres[1];
                           }else{
                                lth  = 0;
                                hth  = thres[0];
                           }
            }
            if(param[idx++]!=null) np        = ((Integer) param[idx-1]).intValue();
            // A count below one is raised to one, which calcDist sends to its single-threaded
            // path.
            if(np<1) np = 1;
            // The three flag options toggle their false defaults, so giving one sets it true.
            if(param[idx++]!=null) rgb       = !rgb;  
            if(param[idx++]!=null) disp      = !disp; 
            if(param[idx++]!=null) debug     = !debug;
           
            // Wall-clock start for the total time printed at the end in verbose mode.
            long mscpu = System.currentTimeMillis();
            
            if(debug) System.out.println("Start at "+Calendar.getInstance().getTime());
            if(debug) System.out.println("read mask volume");
            int    mx;
            int    my;
            int    mz;
            double dx=1.0;
            double dy=1.0;
            double dz=1.0;
            boolean   origin[];

            // The result carries dimensions and mask in slots 0 to 3 and, when it has more than
            // six entries, the voxel sizes in slots 6 to 8; otherwise the sizes stay 1.
            Object    msk[]  = xImageVolIO.readMskVol(inDir,lth,hth);
            mx    = ((Integer)msk[0]).intValue();
            my    = ((Integer)msk[1]).intValue();
            mz    = ((Integer)msk[2]).intValue();
            origin= (boolean[])msk[3];
            if(msk.length>6) {
               dx    = ((Double)msk[6]).doubleValue();
               dy    = ((Double)msk[7]).doubleValue();
               dz    = ((Double)msk[8]).doubleValue();
            }
            if(disp) xDisplay.DispVol(mx,my,mz,1024,1024, 2,origin);

            if(debug) System.out.println("calculate Euclidian distance transform");
            xEucDistTransDxyzInd edt = new xEucDistTransDxyzInd(mx,my,mz,dx,dy,dz,origin);
            edt.calcDist(np);
            double rdst[]=edt.rdst;

            // With an output directory set, the distances are stored either color-coded through
            // dist2RGBimag or through writeVol32 together with dimensions and voxel sizes.
            if(outDir!=null){
               if(rgb){
                   if(debug) System.out.println("store RGB images");
                   dist2RGBimag(outDir,"xDst",mx,my,mz,rdst);
               }else{
                   if(debug) System.out.println("store gray level images");
                   xImageVolIO.writeVol32(outDir,"xDst",rdst,new int[]{mx,my,mz},new double[]{dx,dy,dz});
               }
            }

            if(disp) xDisplay.dispGrayRGBvol(mx,my,mz,rdst,1024,1024, 2,"dictance map volume",true,true);

            if(debug) System.out.println("total processing time: "+xTimer.calcDHMS(System.currentTimeMillis()-mscpu));
        }    
    }
    // --------------------------------------------------------------------------------
    public static void printMsk(int mx, int my, int mz, double w[], int precision){

            // The first loop finds the widest integer part among all values as the position of '.'
            // in the "%f" form; 12.5 prints as 12.500000 and gives 2.
            int max=0;
            for(int i=0; i<w.length; i++){
                String s = xFormat.sprintf("%f",new xParam().put(w[i]));
                int    p = s.indexOf('.');
                if(p>max) max = p;
               
            }

            System.out.println();
            System.out.println("mx = "+mx);
            System.out.println("my = "+my);
            System.out.println("mz = "+mz);
            System.out.println();


            String sp = new String("                ");
            String ruler = "----------------";                   
            // Each column is max+precision+2 characters wide, room for integer part, point,
            // decimals and one separator, so max 2 and precision 2 give 6; the blank and ruler
            // strings hold 16 characters, so this width must not exceed 16.
            int precc = max+precision+2;

            // Each z slice prints as a grid: column numbers and a ruler, one line per y row framed
            // by the row number modulo 10, then ruler and column numbers again.
            for(int zm = 0; zm<mz; zm++){
                System.out.println(zm+":");
                System.out.print("  ");
                String s = "";
                for (int i=0; i<mx; i++){
                    String nums = " %02d                 ";
                    s += xFormat.sprintf(nums,new xParam().put(i)).substring(0,precc);
                }
                System.out.println(s);
                System.out.print("  ");
                s = "";
                for (int i=0; i<mx; i++){
                    s += ruler.substring(0,precc);
                }
                System.out.println(s);
                int mxmy = mx*my;
                for(int i=0; i<my; i++){
                    System.out.print((i%10)+"|");
                    for(int j=0; j<mx; j++){
                        // Same x + y*mx + z*mx*my layout as the distance arrays.
                        int ii=j+i*mx+zm*mxmy;
                        // Only positive values are printed; zero and negative cells show as blanks
                        // of the column width.
                        if(w[ii]>0.0){
                           // Formats right-aligned to the column width, then strips trailing zeros
                           // and a bare point, so 3.50 prints as 3.5 and 4.00 as 4, and pads back
                           // to full width.
                           String tmp = xFormat.sprintf("%"+(max+precision+2)+"."+precision+"f",new xParam().put(w[ii]));
                           while (tmp.endsWith("0")) tmp = tmp.substring(0, tmp.length()-1);
                           if (tmp.endsWith("."))                  tmp = tmp.substring(0, tmp.length()-1);
                           tmp += "                ";
                           System.out.print(tmp.substring(0, max+precision+2));                   
                        }else{
                           System.out.print(sp.substring(0,max+precision+2));
                        }
                    }
         
                    System.out.println("|"+(i%10));
                }
                System.out.print("  ");
                s = "";
                for (int i=0; i<mx; i++){
                    s += ruler.substring(0,precc);
                }
                System.out.println(s);
                System.out.print("  ");
                s = "";
                for (int i=0; i<mx; i++){
                    String nums = " %02d                 ";
                    s += xFormat.sprintf(nums,new xParam().put(i)).substring(0,precc);
                }
                System.out.println(s);
            }
            System.out.println();
    }

    // --------------------------------------------------------------------------------
    public void printMsk(){
            // Prints the current distances with two decimals; rdst must already be filled by
            // calcDist.
            printMsk(mx,my,mz,rdst,2);
    }

    // --------------------------------------------------------------------------------
    public xEucDistTransDxyzInd(int mx, int my, int mz, double dx, double dy, double dz, boolean origin[]){
       // Keeps the caller's origin array itself, so later changes to it affect every later
       // calcDist call; a null mask only prints a message and the object is still built.
       this.mx=mx;
       this.my=my;
       this.mz=mz;
       this.dx=dx;
       this.dy=dy;
       this.dz=dz;
       this.origin=origin;
       if(origin==null) System.out.println("error in xEucDistTransDxyzInd: 'origin' is null");
    }

    // --------------------------------------------------------------------------------
    public Object[] calcDistSort(int np){

       // Returns the distances in ascending order and, in the second array, the voxel each
       // distance belongs to; these are voxel positions, not the nearest-background indices in
       // rind, which this call also fills as a side effect. Arrays.sort on objects is stable, so
       // distances 0, 1, 0 for voxels 0, 1, 2 come out as 0, 0, 1 with voxels 0, 2, 1.
       this.calcDist(np);
       xSort xs[] = new xSort[rdst.length];
       for(int i=0; i<mx*my*mz; i++){   
          xs[i] = new xSort(rdst[i],i);
       }
       Arrays.sort(xs);
       double rdstSort[] = new double[rdst.length];
       int    rindSort[] = new int[rdst.length];
       for(int i=0; i<mx*my*mz; i++){   
          rdstSort[i] = xs[i].val;
          rindSort[i] = xs[i].ind;
       }
       return new Object[]{rdstSort,rindSort};
    }

    // --------------------------------------------------------------------------------
    public Object[] calcDistSort(){

       // Same sorting as calcDistSort(int), built on the single-threaded calcDist.
       this.calcDist();
       xSort xs[] = new xSort[rdst.length];
       for(int i=0; i<mx*my*mz; i++){   
          xs[i] = new xSort(rdst[i],i);
       }
       Arrays.sort(xs);
       double rdstSort[] = new double[rdst.length];
       int    rindSort[] = new int[rdst.length];
       for(int i=0; i<mx*my*mz; i++){   
          rdstSort[i] = xs[i].val;
          rindSort[i] = xs[i].ind;
       }
       return new Object[]{rdstSort,rindSort};
    }

    // --------------------------------------------------------------------------------
    public static Object[] calcDistSort(int mx, int my, int mz, double dx, double dy, double dz, boolean origin[]){

       // Works on local arrays only and sets no field; the square root is taken while building the
       // sort keys, and the nearest-background indices are dropped.
       Object rdst3[] = phaseSaitoX(mx,my,mz,dx,origin);
       rdst3 = phaseSaitoY(mx,my,mz,dy,(double[])(rdst3[0]),(int[])(rdst3[1]));
       if(mz>1){
          rdst3 = phaseSaitoZ(mx,my,mz,dz,(double[])(rdst3[0]),(int[])(rdst3[1]));
       }
       double rdst[] = (double[])rdst3[0]; 
       int    rind[] = (int[])   rdst3[1];
       xSort xs[] = new xSort[rdst.length];
       for(int i=0; i<mx*my*mz; i++){   
          xs[i] = new xSort(Math.sqrt(rdst[i]),i);
       }
       Arrays.sort(xs);
       double rdstSort[] = new double[rdst.length];
       int    rindSort[] = new int[rdst.length];
       for(int i=0; i<mx*my*mz; i++){   
          rdstSort[i] = xs[i].val;
          rindSort[i] = xs[i].ind;
       }
       return new Object[]{rdstSort,rindSort};
    }

    // --------------------------------------------------------------------------------
    public void calcDist(){
       // Chains the passes, each consuming the squared distances and indices the previous one
       // returns; the z pass is skipped for a single slice, and only the final squared values are
       // rooted because the parabola passes need squares.
       Object rdst3[] = phaseSaitoX(mx,my,mz,dx,origin);
       rdst3 = phaseSaitoY(mx,my,mz,dy,(double[])(rdst3[0]),(int[])(rdst3[1]));
       if(mz>1){
          rdst3 = phaseSaitoZ(mx,my,mz,dz,(double[])(rdst3[0]),(int[])(rdst3[1]));
       }
       rdst = (double[]) rdst3[0]; 
       rind = (int[])    rdst3[1];
       for(int i=0; i<mx*my*mz; i++){   
          rdst[i] = Math.sqrt(rdst[i]);
       }
    }

    // --------------------------------------------------------------------------------
    public void calcDist(int np){

       // One thread takes the sequential path. np must be at least 1: with 0 no thread starts and
       // every distance stays 0.
       if(np==1){
          calcDist();
          return;
       }

       //================================================== 1. phase: scanning along x
       double rdstX[] = new double[origin.length];
       // All threads of a pass share one output pair and one done array, one flag per z slice for
       // the x and y passes; every flag starts false and is set by the thread that claims that
       // slice.
       int    rindX[] = new int   [origin.length];
       boolean done[] = new boolean[mz];
       PhaseSaitoXThread pstxt[] = new PhaseSaitoXThread[np];
       for(int i=0; i<np; i++){
          pstxt[i] = new PhaseSaitoXThread(mx,my,mz,dx,origin,rdstX,rindX,done);
          pstxt[i].start();
       }

       // A pass must end before the next starts, since a y column reads rows that other threads
       // wrote in the x pass; join gives that order. An interrupt ends the waiting loop for all
       // threads not yet joined.
       try{
           for(int i=0; i<np; i++) pstxt[i].join();
       }catch(InterruptedException ie) {
       }

       //================================================== 2. phase: scanning along y
       double rdstXY[] = new double[rdstX.length];
       int    rindXY[] = new int   [rdstX.length];
       // A fresh done array is needed because the x pass left every flag set.
       done = new boolean[mz];
       PhaseSaitoYThread pstyt[] = new PhaseSaitoYThread[np];
       for(int i=0; i<np; i++){
          pstyt[i] = new PhaseSaitoYThread(mx,my,mz,dy,rdstX,rindX,rdstXY,rindXY,done);
          pstyt[i].start();
       }

       try{
           for(int i=0; i<np; i++) pstyt[i].join();
       }catch(InterruptedException ie) {
       }

       //================================================== 3. phase: scanning along z
       double rdstXYZ[] = null;
       // The z pass splits work by y row, so its done array has my flags; each claim covers every
       // x column of that row across all z slices.
       int    rindXYZ[] = null;
       if(mz>1){
          rdstXYZ = new double[rdstXY.length];
          rindXYZ = new int   [rdstXY.length];
          done    = new boolean[my];
          PhaseSaitoZThread pstzt[] = new PhaseSaitoZThread[np];
          for(int i=0; i<np; i++){
             pstzt[i] = new PhaseSaitoZThread(mx,my,mz,dz,rdstXY,rindXY,rdstXYZ,rindXYZ,done);
             pstzt[i].start();
          }

          try{
              for(int i=0; i<np; i++) pstzt[i].join();
          }catch(InterruptedException ie) {
          }
          // After a z pass, rdst and rind refer to the xyz arrays and the xy arrays are dropped.
          rdstXY = null;
          rindXY = null;
          rdst = rdstXYZ;
          rind = rindXYZ;
       }else{
          rdst = rdstXY;
          rind = rindXY;
       }

       //================================================== calculate square root of rdst
       for(int i=0; i<mx*my*mz; i++){   
          // Squares are rooted only now; rdst then holds distances in mesh units.
          rdst[i] = Math.sqrt(rdst[i]);
       }

    }

    // --------------------------------------------------------------------------------
    public static Object[] calcDist(int mx, int my, int mz, double dx, double dy, double dz, boolean origin[]){
        // Stateless version returning distances and nearest-background indices in slots 0 and 1,
        // with the same layout as the fields.
        Object rdst3[] = phaseSaitoX(mx,my,mz,dx,origin);
        rdst3 = phaseSaitoY(mx,my,mz,dy,(double[])(rdst3[0]),(int[])(rdst3[1]));
        if(mz>1){
           rdst3 = phaseSaitoZ(mx,my,mz,dz,(double[])(rdst3[0]),(int[])(rdst3[1]));
        }
        double rdst[] = (double[]) rdst3[0]; 
        int    rind[] = (int[]) rdst3[1];
       for(int i=0; i<mx*my*mz; i++){   
          rdst[i] = Math.sqrt(rdst[i]);
       }
        return new Object[] {rdst,rind};
    }

    // --------------------------------------------------------------------------------
    // --------------------------------------------------------------------------------
    // --------------------------------------------------------------------------------
    public static Object[] phaseSaitoX(int mx, int my, int mz, double dx, boolean origin[]){

        // For every x row, a forward scan carries the distance from the nearest false voxel on the
        // left, growing by dx per step, and a backward scan takes the right-hand one when it is
        // nearer, with the index following the winner. With dx 1 and row F T T T F, the forward
        // scan gives 0 1 2 3 0, the backward scan 0 1 2 1 0, and the squares 0 1 4 1 0.
        final double INFTY = Double.POSITIVE_INFINITY;

        double[] rdstX = new double[origin.length];
        int[]    rindX = new int   [origin.length];
        int mxmy = mx*my;
        for(int k=0; k<mz; k++){
           for(int j=0; j<my; j++){
              // The first voxel of a row starts at 0 if background and at infinity otherwise; in
              // both cases its index is its own, and the forward scan copies that index along the
              // row until a background voxel is met.
              if(!origin[j*mx+k*mxmy]){
                 rdstX[j*mx+k*mxmy] = 0.0;
                 rindX[j*mx+k*mxmy] = j*mx+k*mxmy;
              }else{
                 rdstX[j*mx+k*mxmy] = INFTY;
                 rindX[j*mx+k*mxmy] = j*mx+k*mxmy;
              }
              for(int i=1; i<mx; i++){
                 if(!origin[i+j*mx+k*mxmy]){
                    rdstX[i+j*mx+k*mxmy] = 0.0;
                    rindX[i+j*mx+k*mxmy] = i+j*mx+k*mxmy;
                 }else{
                    // sum keeps infinity, so voxels before the row's first background stay
                    // infinite until the backward scan.
                    rdstX[i+j*mx+k*mxmy] = sum(dx,rdstX[i-1+j*mx+k*mxmy]);
                    rindX[i+j*mx+k*mxmy] = rindX[i-1+j*mx+k*mxmy];
                 }
              }
              for(int i=mx-2; i>=0; i--){
                 // The neighbour's value is compared without the added dx, so the right-hand
                 // background also wins ties: in F T T T F the middle voxel keeps distance 2 but
                 // takes the right index because 1 < 2.
                 if(rdstX[i+1+j*mx+k*mxmy]<rdstX[i+j*mx+k*mxmy]){
                    rdstX[i+j*mx+k*mxmy] = sum(dx,rdstX[i+1+j*mx+k*mxmy]);
                    rindX[i+j*mx+k*mxmy] = rindX[i+1+j*mx+k*mxmy];
                 }
              }
              for(int i=0; i<mx; i++){
                 // Squares are stored because the y and z passes add squared offsets; mul leaves
                 // infinite entries infinite.
                 rdstX[i+j*mx+k*mxmy] = mul(rdstX[i+j*mx+k*mxmy],rdstX[i+j*mx+k*mxmy]);
              }
           }
        }
        return new Object[] {rdstX, rindX};
    }

    // --------------------------------------------------------------------------------
    public static Object[] phaseSaitoY(int mx, int my, int mz, double dy, double rdstX[], int rindX[]){

        // For each x column of each z slice, a forward scan builds the lower envelope of the
        // parabolas f(row) + (y - row*dy)²: S holds the rows whose parabolas stay on the envelope
        // and t the mesh coordinate where each one's segment begins. A backward scan then reads
        // off, for every row, the envelope minimum and the index stored for the row that gave it.
        double[] rdstXY = new double[rdstX.length];
        int[]    rindXY = new int   [rindX.length];
        int S[] = new int[my];
        double t[] = new double[my];
        double w;
        int mxmy = mx*my;
        for(int k=0; k<mz; k++){
           for(int i=0; i<mx; i++){
              // t[0] stays 0 for the whole column, since pushes write only t[1] and up; the
              // backward scan therefore ends with q at -1 after row 0.
              int q = 0;
              S[0] = 0;
              t[0] = 0.0;
              for(int u=1; u<my; u++){
                 // Pops every parabola that, at the start of its own segment, lies above the
                 // parabola of row u; as u lies beyond S[q] the gap only grows with y, so the
                 // popped parabola loses its whole segment. A finite parabola always pops one with
                 // infinite offset.
                 while(q>=0 && ff(t[q], dy*S[q] , rdstX[i+S[q]*mx+k*mxmy ])
                              >ff(t[q], dy*u,     rdstX[i+u   *mx+k*mxmy ])){
                       q--;
                 }
                 // Every parabola was popped, so row u alone now covers the column from row 0.
                 if(q<0){
                    q=0;
                    S[0]=u;
                 }else {
                    // Segment start of the new parabola: the first row after the separation point
                    // between rows S[q] and u, at least one row after the start of S[q] (a tie
                    // there may round the separation point below it). Infinite inputs propagate
                    // through sum/opp/div, so a column with no background yields an infinite w and
                    // is never pushed.
                    w = dy*Math.max(Math.rint(t[q]/dy)+1,1+Math.floor(sep(dy*S[q],dy*u,rdstX[i+S[q]*mx+k*mxmy],rdstX[i+u*mx+k*mxmy])/dy));
                    // Worked example with dy 1, S[q] = 0, t[q] = 0 and row u = 4, both offsets 0:
                    // sep gives (16 + 0 - 0)/8 = 2, so w = max(1, 3) = 3 and rows 3 onward go to
                    // row 4 while row 2, equally far, stays with row 0. A w at or past dy*my means
                    // the new parabola never wins inside the column, so it is not pushed.
                    if(w<dy*my){
                       q = q+1;
                       S[q] = u;
                       t[q] = w;
                    }
                 }
              }
              // A row keeps its own x-pass value and index only when that is strictly smaller than
              // the current envelope parabola, else it takes the envelope value and the index
              // stored for row S[q]; q starts at the top of the stack, which holds the parabola
              // for the largest rows.
              for(int u=my-1; u>=0; u--){
                  if(rdstX[i+u*mx+k*mxmy]<ff(dy*u,dy*S[q],rdstX[i+S[q]*mx+k*mxmy ])){
                     rdstXY[i+u*mx+k*mxmy] = rdstX[i+u*mx+k*mxmy];
                     rindXY[i+u*mx+k*mxmy] = rindX[i+u*mx+k*mxmy];
                  }else{
                     rdstXY[i+u*mx+k*mxmy] = ff(dy*u,dy*S[q],rdstX[i+S[q]*mx+k*mxmy]);
                     rindXY[i+u*mx+k*mxmy] = rindX[i+S[q]*mx+k*mxmy];
                  }
                  // Leaving the current parabola's segment start (t[q] is the mesh coordinate
                  // u*dy of a row) hands the remaining, smaller rows to the previous parabola on
                  // the stack.
                  if(u*dy<=t[q]) q=q-1;
              }
           }
        }
        return new Object[] {rdstXY, rindXY};
    }

    // --------------------------------------------------------------------------------
    public static Object[] phaseSaitoZ(int mx, int my, int mz, double dz, double rdstX[], int rindX[]){
        // Same envelope construction as phaseSaitoY, run along z for every (x, y) column with
        // stride mx*my and spacing dz; its rdstX argument holds the squared xy distances.
        double[] rdstXYZ = new double[rdstX.length];
        int[]    rindXYZ = new int   [rdstX.length];
        int S[] = new int[mz];
        double t[] = new double[mz];
        double w;
        int mxmy = mx*my;
        for(int j=0; j<my; j++){
           for(int i=0; i<mx; i++){
              int q = 0;
              S[0] = 0;
              t[0] = 0.0;
              for(int u=1; u<mz; u++){
                 while(q>=0 && ff(t[q], dz*S[q] , rdstX[i+j*mx+S[q]*mxmy ])
                              >ff(t[q], dz*u,     rdstX[i+j*mx+u   *mxmy ])){
                       q--;
                 }
                 if(q<0){
                    q=0;
                    S[0]=u;
                 }else {
                    w = dz*Math.max(Math.rint(t[q]/dz)+1,1+Math.floor(sep(dz*S[q],dz*u,rdstX[i+j*mx+S[q]*mxmy],rdstX[i+j*mx+u*mxmy])/dz));
                    if(w<dz*mz){
                       q = q+1;
                       S[q] = u;
                       t[q] = w;
                    }
                 }
              }
              for(int u=mz-1; u>=0; u--){
                  if(rdstX[i+j*mx+u*mxmy]<ff(dz*u,dz*S[q],rdstX[i+j*mx+S[q]*mxmy ])){
                     rdstXYZ[i+j*mx+u*mxmy] = rdstX[i+j*mx+u*mxmy];
                     rindXYZ[i+j*mx+u*mxmy] = rindX[i+j*mx+u*mxmy];
                  }else{
                     rdstXYZ[i+j*mx+u*mxmy] = ff(dz*u,dz*S[q],rdstX[i+j*mx+S[q]*mxmy]);
                     rindXYZ[i+j*mx+u*mxmy] = rindX[i+j*mx+S[q]*mxmy];
                  }
                  // Backward step over the z segment starts, compared as mesh coordinates u*dz.
                  if(u*dz<=t[q]) q=q-1;
              }
           }
        }

        return new Object[] {rdstXYZ, rindXYZ};

    }

    // --------------------------------------------------------------------------------
    private static double ff(double x, double i, double f){
       // Value at x of the parabola with apex i and offset f, (x - i)² + f, kept infinite when f
       // is; ff(3, 1, 4) gives 8.
       return sum((x-i)*(x-i),f);
    }
    // --------------------------------------------------------------------------------
    private static double sep(double i, double u, double rdst_i, double rdst_u){
       // Mesh coordinate where the parabolas of i and u meet: ((u² - i²) + f_u - f_i) / (2(u -
       // i)). An infinite offset on either side makes the result infinite, and u equal to i gives
       // infinity through div.
       return div(sum(sum(u*u-i*i,rdst_u),opp(rdst_i)),2*(u-i));
    }

    // --------------------------------------------------------------------------------
    private static double sum(double x, double y){
       // Returns positive infinity whenever either operand is, so an infinite offset stays
       // infinite through the parabola arithmetic.
       if(x==Double.POSITIVE_INFINITY || y==Double.POSITIVE_INFINITY){
          return Double.POSITIVE_INFINITY;
       }else{
          return x+y;
       }
    }

    // --------------------------------------------------------------------------------
    private static double mul(double x, double y){
       // Returns positive infinity when either factor is, which also covers infinity times 0,
       // where plain multiplication would give NaN.
       if(x==Double.POSITIVE_INFINITY || y==Double.POSITIVE_INFINITY){
          return Double.POSITIVE_INFINITY;
       }else{
          return x*y;
       }
    }

    // --------------------------------------------------------------------------------
    private static double opp(double x){
       // Leaves positive infinity positive, so subtracting an infinite offset in sep adds up to
       // infinity instead of cancelling another infinite term into NaN.
       if(x==Double.POSITIVE_INFINITY){
          return Double.POSITIVE_INFINITY;
       }else{
          return -x;
       }
    }

    // --------------------------------------------------------------------------------
    private static double div(double x, double y){
       // A zero divisor gives positive infinity whatever the numerator; otherwise an infinite
       // numerator stays infinite.
       if(y==0){
          return Double.POSITIVE_INFINITY;
       }else{
          if(x==Double.POSITIVE_INFINITY){
             return Double.POSITIVE_INFINITY;
          }else{
             return x/y;
          }
       }
    }

    // --------------------------------------------------------------------------------
    // ========================== PhaseSaitoXThread ===================================
    private static class PhaseSaitoXThread extends Thread{

        /**
         * Runs the x pass of phaseSaitoX on whole z slices, claiming the lowest unclaimed slice
         * from the shared done array until none is left; all threads write into the one rdstX and
         * rindX pair, each into its own slices.
         */
        private final double INFTY = Double.POSITIVE_INFINITY;

        private int        mx;                     // dimensions of the mask
        private int        my;
        private int        mz;
        private double       dx;
        private boolean      origin[];              // the volume in the mesh
        private int        mxmy;
        private double       rdstX[];              // distance map of x direction
        private int        rindX[];              // parent in x direction
        private boolean done[];              // done marker
        
        public PhaseSaitoXThread(int mx, int my, int mz, double dx, boolean origin[], double rdstX[], int rindX[], boolean done[]){
           this.mx=mx;
           this.my=my;
           this.mz=mz;
           this.dx=dx;
           this.origin=origin;
           this.rdstX=rdstX;
           this.rindX=rindX;
           this.done=done;
           // mxmy is the slice stride used in every index below.
           mxmy = mx*my;
        }

        public void run(){

           boolean finished = false;
           while(!finished){

              //--------------------------------------- check for unprocessed slice
              int k=0;
              // the x scan works in place, so a slice must not be taken by two threads
              synchronized(done){
                 while((k<done.length)&&(done[k])) k++;
                 // When every flag is set the thread leaves its loop; otherwise slice k is marked
                 // before it is scanned.
                 if(k>=done.length) {
                     finished=true;
                 }else{
                     done[k]=true;
                 }
              }
              if(!finished){
 
                 //------------------------------------ phase 1 scanning along x
                 for(int j=0; j<my; j++){
                    // Same row scans as phaseSaitoX, limited to slice k.
                    if(!origin[j*mx+k*mxmy]){
                       rdstX[j*mx+k*mxmy] = 0.0;
                       rindX[j*mx+k*mxmy] = j*mx+k*mxmy;
                    }else{
                       rdstX[j*mx+k*mxmy] = INFTY;
                       rindX[j*mx+k*mxmy] = j*mx+k*mxmy;
                    }
                    for(int i=1; i<mx; i++){
                       if(!origin[i+j*mx+k*mxmy]){
                          rdstX[i+j*mx+k*mxmy] = 0.0;
                          rindX[i+j*mx+k*mxmy] = i+j*mx+k*mxmy;
                       }else{
                          rdstX[i+j*mx+k*mxmy] = sum(dx,rdstX[i-1+j*mx+k*mxmy]);
                          rindX[i+j*mx+k*mxmy] = rindX[i-1+j*mx+k*mxmy];
                       }
                    }
                    for(int i=mx-2; i>=0; i--){
                       if(rdstX[i+1+j*mx+k*mxmy]<rdstX[i+j*mx+k*mxmy]){
                          rdstX[i+j*mx+k*mxmy] = sum(dx,rdstX[i+1+j*mx+k*mxmy]);
                          rindX[i+j*mx+k*mxmy] = rindX[i+1+j*mx+k*mxmy];
                       }
                    }
                    for(int i=0; i<mx; i++){
                       rdstX[i+j*mx+k*mxmy] = mul(rdstX[i+j*mx+k*mxmy],rdstX[i+j*mx+k*mxmy]);
                    }
                 }
              }
           }
        }
    }

    // ================================= PhaseSaitoYThread ===============================
    private static class PhaseSaitoYThread extends Thread{

        /**
         * Runs the y envelope pass of phaseSaitoY on z slices claimed from done, reading rdstX and
         * rindX and writing into the shared rdstXY and rindXY.
         */
        private final double INFTY = Double.POSITIVE_INFINITY;

        private int     mx;                     // dimensions of the volume     
        private int     my;
        private int     mz;
        private double    dy; 
        private double    rdstX[];              // distance map of x direction
        private int     rindX[];              // parent in x direction
        private int     mxmy;
        private double    rdstXY[];             // distance map of x and y direction
        private int     rindXY[];             // parent in x and y direction
        private boolean done[];               // done marker
        
        public PhaseSaitoYThread(int mx, int my, int mz, double dy, double rdstX[], int rindX[], double rdstXY[], int rindXY[], boolean done[]){
           this.mx=mx;
           this.my=my;
           this.mz=mz;
           this.dy=dy; 
           this.rdstX=rdstX;
           this.rindX=rindX;
           this.rdstXY=rdstXY;
           this.rindXY=rindXY;
           this.done=done;
           mxmy = mx*my;
        }

        public void run(){

           boolean finished = false;
           // Stacks are allocated once per thread and reset per column; my entries suffice because
           // each row is pushed at most once per column.
           int S[] = new int[my];
           double t[] = new double[my];
           double w;
           while(!finished){

              //--------------------------------------- check for unprocessed slice
              int k=0;
              while((k<done.length)&&(done[k])) k++;
              // When no flag is left false the thread ends; otherwise slice k is marked and
              // scanned.
              if(k>=done.length) {
                  finished=true;
              }else{
                  done[k]=true;
              }
              if(!finished){
 
                 //------------------------------------ phase 2 scanning along y
                 for(int i=0; i<mx; i++){
                    // Same envelope construction and read-off as phaseSaitoY, for column i of
                    // slice k.
                    int q = 0;
                    S[0] = 0;
                    t[0] = 0.0;
                    for(int u=1; u<my; u++){
                       while(q>=0 && ff(t[q], dy*S[q] , rdstX[i+S[q]*mx+k*mxmy ])
                                    >ff(t[q], dy*u,     rdstX[i+u   *mx+k*mxmy ])){
                             q--;
                       }
                       if(q<0){
                          q=0;
                          S[0]=u;
                       }else {
                          w = dy*Math.max(Math.rint(t[q]/dy)+1,1+Math.floor(sep(dy*S[q],dy*u,rdstX[i+S[q]*mx+k*mxmy],rdstX[i+u*mx+k*mxmy])/dy));
                          if(w<dy*my){
                             q = q+1;
                             S[q] = u;
                             t[q] = w;
                          }
                       }
                    }
                    for(int u=my-1; u>=0; u--){
                        if(rdstX[i+u*mx+k*mxmy]<ff(dy*u,dy*S[q],rdstX[i+S[q]*mx+k*mxmy ])){
                           rdstXY[i+u*mx+k*mxmy] = rdstX[i+u*mx+k*mxmy];
                           rindXY[i+u*mx+k*mxmy] = rindX[i+u*mx+k*mxmy];
                        }else{
                           rdstXY[i+u*mx+k*mxmy] = ff(dy*u,dy*S[q],rdstX[i+S[q]*mx+k*mxmy]);
                           rindXY[i+u*mx+k*mxmy] = rindX[i+S[q]*mx+k*mxmy];
                        }
                        if(u*dy<=t[q]) q=q-1;
                    }
                 }
              }
           }
        }
    }

    // ===================================== PhaseSaitoZThread =============================
    private static class PhaseSaitoZThread extends Thread{

        /**
         * Runs the z envelope pass of phaseSaitoZ for y rows claimed from done, which here has my
         * flags; each claimed row j covers its mx columns along z.
         */
        private final double INFTY = Double.POSITIVE_INFINITY;


        private int     mx;              // dimensions of the volume     
        private int     my;
        private int     mz;
        private double  dz;
        private double  rdstXY[];        // distance map of x and y direction
        private int     rindXY[];        // parent in x and y direction
        private int     mxmy;
        private double  rdstXYZ[];       // distance map of x, y and z direction
        private int     rindXYZ[];       // parent in x, y and z direction
        private boolean done[];           // done marker

        public PhaseSaitoZThread(int mx, int my, int mz, double dz, double rdstXY[], int rindXY[], double rdstXYZ[], int rindXYZ[], boolean done[]){
            this.mx=mx;
            this.my=my;
            this.mz=mz;
            this.dz=dz; 
            this.rdstXY=rdstXY;
            this.rindXY=rindXY;
            this.rdstXYZ=rdstXYZ;
            this.rindXYZ=rindXYZ;
            this.done=done;
            mxmy = mx*my;
        }

        public void run(){

           boolean finished = false;
           // Per-thread stacks with one entry per z slice, reset for every column.
           int S[] = new int[mz];
           double t[] = new double[mz];
           double w;
           while(!finished){

              //-----------------------------------------------------------------------
              // scanning along z direction
              //-----------------------------------------------------------------------
              int j=0;
              while((j<done.length)&&(done[j])) j++;
              if(j>=done.length){
                 finished = true;
              }else{
                 done[j]=true;
              }
              if(!finished){
                 for(int i=0; i<mx; i++){
                    int q = 0;
                    S[0] = 0;
                    t[0] = 0.0;
                    for(int u=1; u<mz; u++){
                       while(q>=0 && ff(t[q], dz*S[q] , rdstXY[i+j*mx+S[q]*mxmy ])
                                    >ff(t[q], dz*u,     rdstXY[i+j*mx+u   *mxmy ])){
                             q--;
                       }
                       if(q<0){
                          q=0;
                          S[0]=u;
                       }else {
                          w = dz*Math.max(Math.rint(t[q]/dz)+1,1+Math.floor(sep(dz*S[q],dz*u,rdstXY[i+j*mx+S[q]*mxmy],rdstXY[i+j*mx+u*mxmy])/dz));
                          if(w<dz*mz){
                             q = q+1;
                             S[q] = u;
                             t[q] = w;
                          }
                       }
                    }
                    // Backward read-off along z; results go to the shared rdstXYZ and rindXYZ at
                    // the same voxel positions.
                    for(int u=mz-1; u>=0; u--){
                        if(rdstXY[i+j*mx+u*mxmy]<ff(dz*u,dz*S[q],rdstXY[i+j*mx+S[q]*mxmy ])){
                           rdstXYZ[i+j*mx+u*mxmy] = rdstXY[i+j*mx+u*mxmy];
                           rindXYZ[i+j*mx+u*mxmy] = rindXY[i+j*mx+u*mxmy];
                        }else{
                           rdstXYZ[i+j*mx+u*mxmy] = ff(dz*u,dz*S[q],rdstXY[i+j*mx+S[q]*mxmy]);
                           rindXYZ[i+j*mx+u*mxmy] = rindXY[i+j*mx+S[q]*mxmy];
                        }
                        if(u*dz<=t[q]) q=q-1;
                    }
                 }
              }
           }
        }
    }

    // --------------------------------------------------------------------------------
    public static void dist2RGBimag(String dir,String file, int mx, int my, int mz, double w[]){
          // Builds a 1024-entry color ramp from blue over cyan, green and yellow to red in four
          // 256-step sections, the rising or falling channel of each following a 0.7 power curve.
          int A[] = new int[w.length];
          int c[][] = new int[1024][3];
          for(int i=0; i<256; i++){
              c[i    ][0]=0;
              c[i    ][1]=(int)(255.0*Math.pow(i/256.0,0.7));
              c[i    ][2]=255;
              c[i+256][0]=0;
              c[i+256][1]=255;
              c[i+256][2]=(int)(255.0*Math.pow(1.0-i/256.0,0.7));
              c[i+512][0]=(int)(255.0*Math.pow(i/256.0,0.7));
              c[i+512][1]=255;
              c[i+512][2]=0;
              c[i+768][0]=255;
              c[i+768][1]=(int)(255.0*Math.pow(1.0-i/256.0,0.7));
              c[i+768][2]=0;
          }
          // max is the largest value; each positive value maps to round(1023*w/max), so w 5 with
          // max 20 gives 256, the cyan entry (0, 255, 255).
          double max = w[0];
          for(int i=0; i<w.length; i++){
              max = Math.max(max,w[i]);
          }
          for(int i=0; i<w.length; i++){
              int ci = (int)Math.round(1023.0*w[i]/max);
              // Zero and negative values are painted black.
              if(w[i]>0.0){
                 A[i]=(new Color(c[ci][0],c[ci][1],c[ci][2])).getRGB();
              }else{
                 A[i]=(new Color(0,0,0)).getRGB();
              }
          }
          // Writes the packed ARGB ints from getRGB as an RGB stack, passing null for the voxel
          // sizes.
          xImageVolIO.writeVolRGB(dir,file,A,new int[]{mx,my,mz},null);
    }

    // --------------------------------------------------------------------------------
    // helper class for sorting rdst
    private static class xSort implements Comparable{

       /**
        * Pairs a distance with its voxel index so both move together during the sort.
        */
       public double val;
       public int    ind;

       public xSort(double val, int ind){
           this.val=val;
           this.ind=ind;
       }

       /**
        * Orders by val ascending and reports equality only for equal values, so Arrays.sort keeps
        * the original index order among ties.
        */
       public int compareTo(Object o){
           if(this.val>((xSort)o).val){
              return 1;
           }else{
              if(this.val==((xSort)o).val){
                 return 0;
              }else{
                 return -1;
              }
           }
       }

    }
}
