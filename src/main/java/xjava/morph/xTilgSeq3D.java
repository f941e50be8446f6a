package xjava.morph;

public class xTilgSeq3D {
    public int mx,my,mz;
    /**
     * The 3x3x3 block sits at 1..3 in each axis, with a false frame at 0 and 4, so mark can look
     * one voxel further without leaving the array.
     */
    private boolean[][][] pp=new boolean[5][5][5];
    private boolean[] workbuf;
    public boolean[] result;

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

        xTilgSeq3D tpar=new xTilgSeq3D(nx,ny,nz,mask);
        // the following statement performs thinning
        tpar.tilg();

        tpar.printMsk();  // display thinned set
    }

    public xTilgSeq3D(int mx,int my,int mz,boolean[] workbuf) {
        this.mx=mx;
        this.my=my;
        this.mz=mz;
        this.workbuf=workbuf;
        if (workbuf==null)
            System.out.println("error in xTilgSeq3D: 'workbuf' is null");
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
                    // workbuf here is the caller's input with its border cleared by tilg(), so
                    // border voxels never print as *.
                    if (workbuf == null) {
                        // write voxel set
                        if (result[p]) System.out.print("*");
                        else System.out.print(" ");
                    }
                    else if (result[p]) System.out.print("@");
                    else if (workbuf[p]) System.out.print("*");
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
        // Sequential thinning algorithm for three-dimensional pictures.

        // environment code of the current voxel
        int code1;

        result = new boolean[workbuf.length];
        int z,y,x;
        // Starting at 1 makes the loop run at least once.
        int changes=1;        // preset to get process started

        // Copy workbuf to output
        for (z=0;z<mz;z++)
            for (y=0;y<my;y++)
                for (x=0;x<mx;x++)
                    result[x+y*mx+z*mx*my]=workbuf[x+y*mx+z*mx*my];

        // Clear the border voxels of the output.
        for (z=0;z<mz;z++) for (y=0;y<my;y++)
            result[mx-1+y*mx+z*mx*my]=false;
        for (z=0;z<mz;z++) for (y=0;y<my;y++)
            result[y*mx+z*mx*my]=false;
        for (z=0;z<mz;z++) for (x=0;x<mx;x++)
            result[(my-1)*mx+x+z*mx*my]=false;
        for (z=0;z<mz;z++) for (x=0;x<mx;x++)
            result[x+z*mx*my]=false;
        for (y=0;y<my;y++) for (x=0;x<mx;x++)
            result[(mz-1)*mx*my+y*mx+x]=false;
        for (y=0;y<my;y++) for (x=0;x<mx;x++)
            result[y*mx+x]=false;


        initData();

        while (changes>0)  { // as long as furthermore thinning is possible
            changes=0;

            // Border layers were cleared above and are skipped here, so all 27 indices read by
            // environmentCode_P1 stay in range.
            for (z=1;z<mz-1;z++)
                for (y=1;y<my-1;y++)
                    for (x=1;x<mx-1;x++) if (result[x+y*mx+z*mx*my]) {
                        code1=environmentCode_P1(x,y,z);
                        // More than one set bit means the voxel has at least one black neighbour;
                        // a voxel alone in its block is kept.
                        if (bitCount(code1)>1 && !tilgTest1(code1)) {
                            // Removing in place means later voxels in the same scan already see
                            // this deletion, so the outcome depends on the scan order.
                            result[x+y*mx+z*mx*my]=false;
                            changes++;
                        }
                    }
        }

        return (result);
    } // END OF THINNING PROCESS

    //------------------------------------------------------------------

    private boolean tilgTest1(int NB) {
        // returns false, if voxel may be removed
        int Nn,Cn /* numbers of white 2x2 squares and white 2x2x2 cubes at the centre */
                ;
        int ExN; /* number of white 6-neighbours */

        Nn = 0;
        Cn = 0;
        ExN=6-bitCount(NB&0x415410);
        if ((NB&0x412)==0) Nn++;
        if ((NB&0x1018)==0) Nn++;
        if ((NB&0x4030)==0) Nn++;
        if ((NB&0x10090)==0) Nn++;
        if ((NB&0x1600)==0) Nn++;
        if ((NB&0x4c00)==0) Nn++;
        if ((NB&0x19000)==0) Nn++;
        if ((NB&0x34000)==0) Nn++;
        if ((NB&0x480400)==0) Nn++;
        if ((NB&0x601000)==0) Nn++;
        if ((NB&0xc04000)==0) Nn++;
        if ((NB&0x2410000)==0) Nn++;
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

        // the black neighbours (without centre) must form one component
        if (countComponents(NB & (~0x2000))!=1) return true;
        return false;
    } // end of tilgTest1

    //--------------------------------------------------------------------------------------

    private int bitCount(int i) {
        // counts number of set bits in an integer
        int k;
        for (k=0; i!=0; k++)
            i &= i-1;
        return (k);
    }

    //------------------------------------------------------------------

    private void initData() {
        // loop variables
        int x,y,z;
        // sets all 5*5*5 voxels false
        for (z=0;z<5;z++) for (y=0;y<5;y++) for (x=0;x<5;x++)  pp[x][y][z]=false;
    } // end of initData()

    //------------------------------------------------------------------

    private void mark(int x,int y,int z) {
        // mark all voxels as FALSE of same component
        int i,j,k;
        // Clearing a voxel before recursing means each one is visited once, and the recursion ends
        // when its component is used up.
        pp[x][y][z]=false;  // mark
        // look into all 26-directions
        for (k=z-1; k<z+2; k++)
            for (j=y-1; j<y+2; j++)
                for (i=x-1; i<x+2; i++)
                    if (pp[i][j][k])    // black voxel
                        mark(i,j,k);
    }

    //------------------------------------------------------------------

    private int countComponents(int nb) {
        // returns the number of 26-connected components in the
        // 3*3*3 neighbourhood (nb is encoded bitwise from pp[1][1][1] to pp[3][3][3])
        int k,x,y,z;

        // install nb in pp
        for (z=1; z<4; z++)   for (y=1; y<4; y++) for (x=1; x<4; x++) {
            // Bit 0 goes to pp[1][1][1] and x changes fastest, so the layout matches
            // environmentCode_P1 mirrored in every axis; component counts do not change under that
            // mirroring.
            pp[x][y][z]=((nb&1)>0);
            nb /=2;     // this gives next voxel in loop
        }
        // looking into the 26-neighbourhood
        for (k=0,z=1; z<4; z++) for (y=1; y<4; y++) for (x=1; x<4; x++) {
            // looking for first black voxel
            if (pp[x][y][z]) {
                // mark clears the whole component, so each component is counted once, at its first
                // voxel in scan order.
                k++;        // new component found
                mark(x,y,z);   // now delete all its voxels
            }
        }
        return (k);
    }  // end of countComponents()

    //-------------------------------------------------------------------------------------

    private int environmentCode_P1(int x,int y,int z) {
        // returns an integer containing the neighbourhood information of p
        int a,i,j,k;

        a=0;
        for (k=z+1;k>z-2;k--) for (j=y+1;j>y-2;j--) for (i=x+1;i>x-2;i--)
        {
            // Doubling before each add puts the first voxel visited (x+1,y+1,z+1) in the top bit
            // and (x-1,y-1,z-1) in bit 0, with the centre at bit 13.
            a = a+a + (result[i+j*mx+k*mx*my]?1:0);
        }
        return (a);
    } // end of environmentCode_P1()

} // end of class xTilgSeq3D
