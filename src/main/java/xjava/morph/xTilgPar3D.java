package xjava.morph;

public class xTilgPar3D {
    public int mx,my,mz;
    public boolean[] origin,result;
    private boolean[] workbuf;

    private static final int NN=0,SS=1,EE=2,WW=3,TT=4,BB=5;

    public static void main(String[] args) {
        // Array of possible mask files
        String MskPath="E:/Data/Sam/xjava/morph/Develop/";
        String [] MskName = {
                "xMsk00.txt","xMsk01.txt","xMsk02.txt","xMsk03.txt","xMsk04.txt",
                "xMskAA.txt","xMskCa.txt", "xMskCb.txt","xMskWa.txt","xMskWb.txt",
                "xMskSa.txt", "xMskSb.txt", "xMskLa.txt", "xMskLb.txt", "xMskKa.txt",
                "xMskFa.txt", "xMskRa.txt","xMskVa.txt","xMskVb.txt","xMskS1.txt",
                "xMskS2.txt","xMskS3.txt"
        };


        String MskName0;
        if (args.length>0)  // interpret first parameter as index for mask file array
            MskName0=MskPath+MskName[Integer.parseInt(args[0])];
        else
            MskName0=MskPath+MskName[0];

        // read mask
        Object[] obj=xPalagyi.readMask(MskName0);

        int nx=(Integer)obj[0];
        int ny=(Integer)obj[1];
        int nz=(Integer)obj[2];
        boolean[] mask=(boolean[])obj[3];

        xTilgPar3D tpar=new xTilgPar3D(nx,ny,nz,mask);
        // the following statement performs thinning
        tpar.tilg();

        tpar.printMsk();  // display thinned set
    }

    public xTilgPar3D(int mx,int my,int mz,boolean[] workbuf) {
        this.mx=mx;
        this.my=my;
        this.mz=mz;
        this.workbuf=workbuf;
        if (workbuf==null)
            System.out.println("error in xTilgPar3D: 'workbuf' is null");
        // The clone is taken before tilg() clears the border in workbuf, so origin keeps the full
        // input.
        origin = workbuf.clone();
    }


    public void printMsk() {
        System.out.println();
        // Write voxel set, one layer after the other
        for (int k=0;k<mz;k++) {
            System.out.println(k+":");
            // write x-coordinates above layer
            System.out.print("  ");
            for (int i=0;i<mx;i++) System.out.print(i%10);
            System.out.println();
            System.out.print("  ");
            for (int i=0;i<mx;i++) System.out.print("-");

            System.out.println();

            // y-coordinates left of first voxel in each line
            // and right of last voxel in each line
            int p;
            for (int j=0; j<my; j++) {
                System.out.print(j%10+"|");
                for (int i=0; i<mx; i++) {
                    p=i+j*mx+k*mx*my;
                    // With origin null only the thinned set is printed; otherwise kept voxels
                    // print as @ and removed input voxels as *.
                    if (origin == null) {
                        // write voxel set
                        if (result[p]) System.out.print("*");
                        else System.out.print(" ");
                    }
                    else if (result[p]) System.out.print("@");
                    else if (origin[p]) System.out.print("*");
                    else System.out.print(" ");
                }
                System.out.println("|"+j%10);
            }
            System.out.print("  ");
            for (int i=0; i<mx; i++) System.out.print("-");
            System.out.println();
            System.out.print("  ");
            for (int i=0; i<mx; i++) System.out.print(i%10);
            System.out.println();
        }
        System.out.println();
    }

    public boolean[] tilg() {
        // Parallel thinning algorithm for three-dimensional pictures,
        // using six directional sub-iterations.

        // queue of removal candidates and list of their indices to be deleted
        int[] candidate0,candidate;
        // number of queued candidates, of marked candidates in one direction
        // and of deleted voxels in one pass over all directions
        int candNum, delNum, removed;
        // environment code of a candidate
        int code4;
        int z,y,x,p1,idx;
        // neighbour offsets for each direction: the direction itself first,
        // then the four perpendicular ones
        int[][] d;
        // loop variables
        int i,j,k,dir;

        // The border clearing below writes into the caller's array, not a copy, so the caller sees
        // those voxels set to false.
        result=new boolean[workbuf.length];

        // Clear the border voxels of the work buffer.
        for (z=0;z<mz;z++) for (y=0;y<my;y++) 
            workbuf[mx-1+y*mx+z*mx*my]=false;       
        for (z=0;z<mz;z++) for (y=0;y<my;y++) 
            workbuf[y*mx+z*mx*my]=false;       
        for (z=0;z<mz;z++) for (x=0;x<mx;x++) 
            workbuf[(my-1)*mx+x+z*mx*my]=false;       
        for (z=0;z<mz;z++) for (x=0;x<mx;x++) 
            workbuf[x+z*mx*my]=false;       
        for (y=0;y<my;y++) for (x=0;x<mx;x++) 
            workbuf[(mz-1)*mx*my+y*mx+x]=false;       
        for (y=0;y<my;y++) for (x=0;x<mx;x++) 
            workbuf[y*mx+x]=false;       

        // result starts as the border-cleared input; origin still holds the untouched input for
        // printMsk.
        for (i=0;i<mx*my*mz;i++) 
            result[i]=workbuf[i];

        // Each voxel is queued at most once, because workbuf[z] is set false as it is queued, so
        // mx*my*mz entries are enough.
        candidate0=new int[mx*my*mz];       //queue
        // Holds queue indices of the voxels marked in one direction.
        candidate=new int[mx*my*mz/2];      //list

        // Each row holds the step in its own direction first, then the four steps at right angles,
        // so that a deleted voxel's five other face neighbours can be queued.
        d=new int[6][5];

        d[NN][0]=mx;    d[NN][1]=-1;    d[NN][2]=1;
        d[NN][3]=mx*my; d[NN][4]=-mx*my;

        d[SS][0]=-mx;    d[SS][1]=-1;    d[SS][2]=1;
        d[SS][3]=mx*my; d[SS][4]=-mx*my;

        d[EE][0]=-1;      d[EE][1]=-mx;
        d[EE][2]=mx;  d[EE][3]=mx*my;
        d[EE][4]=-mx*my;

        d[WW][0]=1;    d[WW][1]=-mx;
        d[WW][2]=mx;   d[WW][3]=mx*my;
        d[WW][4]=-mx*my;

        d[TT][0]=-mx*my;  d[TT][1]=-mx;
        d[TT][2]=mx;  d[TT][3]=1;
        d[TT][4]=-1;

        d[BB][0]=mx*my;d[BB][1]=-mx;
        d[BB][2]=mx;  d[BB][3]=1;
        d[BB][4]=-1;
        candNum = 0;

        // Set as candidates all black voxels with at least one white 
        // 6-neighbour.
        for (z=mx*my+mx+1;z<mx*my*mz-mx*my-mx-1;z++) {
            if (result[z]) {
                if (!result[z-1]||!result[z+1]||!result[z-mx]||
                        !result[z+mx]||!result[z-mx*my]||!result[z+mx*my]
                )
                {
                    candidate0[candNum++]=z;    //queue
                    // Setting workbuf false marks the voxel as queued, so the later queuing steps
                    // never add it twice.
                    workbuf[z]=false;
                }   
            }
        }

        // Make sub-iteration
        do {
            removed=0;

            // Do for all six directions
            for (dir=0;dir<6;dir++) {
                // Mark candidates for removal          
                for (delNum=0,i=0;i<candNum;i++) {
                    // A 0 entry marks a deleted candidate; index 0 is a border voxel, so it is
                    // never a real candidate.
                    if ((p1=candidate0[i])!=0) 
                        if (!result[p1-d[dir][0]]) { 
                            code4 = environmentCode_P(p1,mx,my);
                            // Voxels with two or fewer black voxels in their block, the centre
                            // included, are kept as line ends.
                            if (bitCount(code4)>2 && !tilgTest4(code4,dir))    
                                candidate[delNum++]=i; //list
                        }
                }       // all candidates are marked now
                removed+=delNum;
                // Delete marked voxels and queue their neighbours
                for (i=0;i<delNum;i++) {
                    idx=candidate[i];
                    p1=candidate0[idx];
                    // Marking first and deleting after keeps every test in one direction on the
                    // same image, which is what makes the sub-iteration parallel.
                    result[p1]=false;
                    if (workbuf[p1+d[dir][0]]) {
                        candidate0[candNum++] = p1+d[dir][0];   
                        workbuf[p1+d[dir][0]] = false;    
                    }
                    if (workbuf[p1+d[dir][1]])
                    {
                        candidate0[candNum++] = p1+d[dir][1];   
                        workbuf[p1+d[dir][1]] = false;    
                    }
                    if (workbuf[p1+d[dir][2]])
                    {
                        candidate0[candNum++] = p1+d[dir][2];   
                        workbuf[p1+d[dir][2]] = false;    
                    }
                    if (workbuf[p1+d[dir][3]]) 
                    {
                        candidate0[candNum++] = p1+d[dir][3];   
                        workbuf[p1+d[dir][3]] = false;    
                    }       
                    if (workbuf[p1+d[dir][4]]) 
                    {
                        candidate0[candNum++] = p1+d[dir][4];   
                        workbuf[p1+d[dir][4]] = false;    
                    }
                    // Zeroing the slot keeps queue indices stable for the rest of this direction;
                    // the gaps are closed after all six directions.
                    candidate0[idx] = 0;    
                }
            } // END OF DIRECTION SEQUENCE        

            // remove elements that are not candidates anymore
            for (j=0,k=candNum,i=0;i<removed;i++) {
                // points to first deleted element
                while (candidate0[j++]!=0);
                // search last element that is not deleted
                while (k>0) if (candidate0[--k]!=0) break;
                candidate0[j-1]=candidate0[k];
            }
            // Each deletion left one 0 slot, so the queue shrinks by exactly removed.
            candNum-=removed;   // reduce wavefront size        
        } while (removed>0); // as long as furthermore thinning is possible

        return (result);
    } // END OF THINNING PROCESS

    //--------------------------------------------------------------------------------

    private boolean tilgTest4(int NB,int dir) {
        // returns false, if voxel may be removed in direction dir
        int Nn,Cn, /* numbers of white 2x2 squares and white 2x2x2 cubes at the centre */
        surfpot1,surfpot2,surfpot3, /* white 2x2 squares in the yz-, xz- and xy-plane */
        ExN; /* number of white 6-neighbours */

        Nn = 0;
        Cn = 0;
        surfpot1 = surfpot2 = surfpot3 = 0;
        // The mask picks the six face neighbours (bits 4, 10, 12, 14, 16, 22), so ExN counts those
        // that are white.
        ExN=6-bitCount(NB&0x415410);
        if ((NB&0x412)==0) {Nn++;surfpot1++;}
        if ((NB&0x1018)==0) {Nn++;surfpot2++;}
        if ((NB&0x4030)==0) {Nn++;surfpot2++;}
        if ((NB&0x10090)==0) {Nn++;surfpot1++;}
        if ((NB&0x1600)==0) {Nn++;surfpot3++;}
        if ((NB&0x4c00)==0) {Nn++;surfpot3++;}
        if ((NB&0x19000)==0) {Nn++;surfpot3++;}
        if ((NB&0x34000)==0) {Nn++;surfpot3++;}
        if ((NB&0x480400)==0) {Nn++;surfpot1++;}
        if ((NB&0x601000)==0) {Nn++;surfpot2++;}
        if ((NB&0xc04000)==0) {Nn++;surfpot2++;}
        if ((NB&0x2410000)==0) {Nn++;surfpot1++;}
        if ((NB&0x161b)==0) Cn++;
        if ((NB&0x4c36)==0) Cn++;
        if ((NB&0x190d8)==0) Cn++;
        if ((NB&0x341b0)==0) Cn++;
        if ((NB&0x6c1600)==0) Cn++;
        if ((NB&0xd84c00)==0) Cn++;
        if ((NB&0x3619000)==0) Cn++;
        if ((NB&0x6c34000)==0) Cn++;

        // Euler characteristic of the white neighbours must be 1
        if (ExN-Nn+Cn!=1) return true;

        // white 4-neighbours of the centre in the yz-, xz- and xy-plane
        int n1=4-bitCount(NB&0x410410);
        int n2=4-bitCount(NB&0x405010);
        int n3=4-bitCount(NB&0x15400);
        // black neighbours in the yz-, xz- and xy-plane
        int B18=bitCount(NB&0x2490492);
        int B4=bitCount(NB&0xe05038);
        int B6=bitCount(NB&0x3de00);
        // check the two planes that contain the direction
        switch (dir) {
            // North and south moves are tested in the yz- and xy-planes, the two planes that hold
            // the y axis.
            case NN: case SS:
            if (n1-surfpot1==1 && n3-surfpot3==1) {
                if (B18>1 && B6>1) return false;
                // A black voxel in the part picked by the mask for this direction also lets the
                // voxel go.
                if (dir==NN && (NB&0x70381c0)!=0)  return false;
                if (dir==SS && (NB&0x1c0e07)!=0)   return false;
            }       
            break;
            case EE: case WW:
            if (n2-surfpot2==1 && n3-surfpot3==1) {
                if (B4>1 && B6>1) return false;
                if (dir==EE && (NB&0x1249249)!=0)  return false;
                if (dir==WW && (NB&0x4924924)!=0)  return false;
            }               
            break;
            case TT: case BB:
            if (n1-surfpot1==1 && n2-surfpot2==1) {
                if (B18>1 && B4>1) return false;
                if (dir==TT && (NB&0x1ff)!=0)      return false;
                if (dir==BB && (NB&0x7fc0000)!=0)  return false;
            }               
            break;
            // dir stays within 0..5 when called from tilg, so this branch does not run from there.
            default:
            return false;
        }
        return true;
    } // end of tilgTest4()


    private int bitCount(int i) {
        // counts number of set bits in an integer
        int k=0;
        while (i!=0) {
            i &= i-1;
            k++;
        }
        return (k);
    }

    /**
     * Packs the 3x3x3 block around p into bits 0..26, with bit 13 (8192) the centre, layer below
     * first, then rows by y and columns by x.
     */
    private int environmentCode_P(int p,int r,int s) {
        // returns an integer containing the neighbourhood information of p
        int a=0,u=p-r*s;
        if (result[u-1-r]) a+=1; if (result[u-r]) a+=2; if (result[u+1-r]) a+=4;
        if (result[u-1]) a+=8; if (result[u]) a+=16; if (result[u+1]) a+=32;
        if (result[u-1+r]) a+=64; if (result[u+r]) a+=128; if (result[u+1+r]) a+=256;
        u=p;
        if (result[u-1-r]) a+=512; if (result[u-r]) a+=1024; if (result[u+1-r]) a+=2048;
        if (result[u-1]) a+=4096; if (result[u]) a+=8192; if (result[u+1]) a+=16384;
        if (result[u-1+r]) a+=32768; if (result[u+r]) a+=65536; if (result[u+1+r]) a+=131072;
        u=p+r*s;                
        if (result[u-1-r]) a+=262144; if (result[u-r]) a+=524288; if (result[u+1-r]) a+=1048576;
        if (result[u-1]) a+=2097152; if (result[u]) a+=4194304; if (result[u+1]) a+=8388608;
        if (result[u-1+r]) a+=16777216; if (result[u+r]) a+=33554432; if (result[u+1+r]) a+=67108864;
        return (a);
    } // end of environmentCode_P()

} // end of class xTilgPar3D
