/*
 * Builds one of six small synthetic skeleton volumes, chosen by FALL, as a flat voxel array. Each
 * nonzero voxel holds a value that the printed expected resistances raise to the fourth power, and
 * each expected resistance has the form length / value^4. The volume is handed to
 * xNodeBranch.getFromSkeletonMask with unit voxel spacing. Node and branch counts are printed
 * before and after spiceNetwork(cc) builds the netlist, so any change that call makes to the
 * network shows in the two pairs of counts. Finally cc and each netlist line are printed.
 */
package xjava.topology;

/**
 * main creates one instance and calls run once, so editing FALL or cc in the field initializers
 * changes which volume is tested and which constants reach spiceNetwork.
 */
public class xzTestNetwork
// =========================
{
    // test fall
    public int FALL = 5;
    
    // calculation constants
    public double cc[] = {.2, .001, 1000, 9.81};
    
    
    // main
    public static void main( String args[] )
    // -----------------------
    {
        (new xzTestNetwork()).run();
    }
    
    
        /**
         * Fills nx, ny, nz and skeleton in the switch, then runs conversion and netlist
         * construction on them. The voxel at (x, y, z) is stored at x + y*nx + z*nx*ny, the order
         * every fill loop below uses.
         */
        public void run()
        // ---------------
        {
            // === test geometries ===
            
            // sampling
            int nx=0, ny=0, nz=0;
            // Unit voxel spacing, so a run of n voxels along one axis spans n - 1 units, which is
            // the length used in the printed expected resistances.
            double dx=1, dy=1, dz=1;
            
            // Stays null, and the sizes stay zero, when FALL matches no case; both are then passed
            // on unchanged.
            double skeleton[] = null;

            switch (FALL)
            {
                case 0: // single fall
                        //----------------
                        
                        // sampling
                        nz=8; ny=8; nx=8;
                        
                        // skeleton voxel mask around point center
                        skeleton = new double[nx*ny*nz];
                        
                        // Case 0 is one straight column along z at x = 4, y = 4 with value 2. Its
                        // 8 voxels give length 7, so R0 = 7 / 2^4 = 0.4375.
                        for (int k=0; k<nz; k++)
                            skeleton[4 + 4*nx + k*nx*ny] = 2;
                                          
                        // resistances
                        System.out.println("R0: "+(7)/Math.pow(2,4));
                        break;
                      
                case 1: // two independent falls
                        //-------------------------
                        
                        // sampling
                        ny=16; nx=16; nz=11;
                        
                        // skeleton voxel mask around point center
                        skeleton = new double[nx*ny*nz];
                        
                        // Case 1 has two separate full-height columns, at (4, 4) with value 2 and
                        // at (10, 10) with value 3. Their 11 voxels give length 10, so R0 = 10/16
                        // = 0.625 and R1 = 10/81 ≈ 0.123.
                        for (int k=0; k<nz; k++)
                            skeleton[4 + 4*nx + k*nx*ny] = 2;
                            
                        for (int k=0; k<nz; k++)
                            skeleton[10 + 10*nx + k*nx*ny] = 3;
                            
                        // resistances
                        System.out.println("R0: "+(10)/Math.pow(2,4));                        
                        System.out.println("R1: "+(10)/Math.pow(3,4));                        
                        break;
                        
                        
                case 2: // several falls
                        //---------------------------
                
                        // sampling
                        ny=32; nx=32; nz=11;
                        
                        // skeleton voxel mask around point center
                        skeleton = new double[nx*ny*nz];

                            
                        // Two full-height columns, at (4, 4) with value 2 and at (4, 10) with
                        // value 3, give R0 and R1. The six-voxel columns at (10, 10) for z 0..5
                        // and at (10, 4) for z 5..10 each have length 5, which matches R2 and R3.
                        // A short column at (16, 16) for z 3..6 follows.
                        for (int k=0; k<nz; k++)
                            skeleton[4 + 4*nx + k*nx*ny] = 2;
                                          
                        for (int k=0; k<nz; k++)
                            skeleton[4 + 10*nx + k*nx*ny] = 3;
                            
                        for (int k=0; k<6; k++)
                            skeleton[10 + 10*nx + k*nx*ny] = 2;
                            
                        for (int k=5; k<nz; k++)
                            skeleton[10 + 4*nx + k*nx*ny] = 2;

                        for (int k=3; k<7; k++)
                            skeleton[16 + 16*nx + k*nx*ny] = 2;
                                                
                        // resistances
                        System.out.println("R0: "+(10)/Math.pow(2,4));                        
                        System.out.println("R1: "+(10)/Math.pow(3,4));                        
                        System.out.println("R2: "+(5)/Math.pow(2,4));                        
                        System.out.println("R3: "+(5)/Math.pow(2,4));                        
                        break; 
                        
                        
                case 3: // two falls with a connecting segment
                        //---------------------------
                
                        // sampling
                        ny=32; nx=32; nz=13;
                        
                        // skeleton voxel mask around point center
                        skeleton = new double[nx*ny*nz];

                            
                        // Full-height columns sit at y = 4 and y = 10 (x = 4), with a segment
                        // along y at z = 5 covering y = 5..8. Since y = 9 stays empty, the segment
                        // touches only the first column, and the printed lengths match that: 5 and
                        // 7 for the first column split at z = 5, 12 for the unsplit second column,
                        // and 4 for the segment from y = 4 to 8.
                        for (int k=0; k<nz; k++)
                            skeleton[4 + 4*nx + k*nx*ny] = 2;
                                          
                        for (int k=0; k<nz; k++)
                            skeleton[4 + 10*nx + k*nx*ny] = 2;
                            
                        for (int k=5; k<9; k++)
                            skeleton[4 + k*nx + 5*nx*ny] = 2;

                        // resistances
                        System.out.println("R0: "+(5)/Math.pow(2,4));                        
                        System.out.println("R1: "+(12)/Math.pow(2,4));                        
                        System.out.println("R2: "+(7)/Math.pow(2,4));                        
                        System.out.println("R3: "+(4)/Math.pow(2,4));                        
                        break; 
                        
                        
                case 4: // two falls with a connecting segment
                        //---------------------------
                
                        // sampling
                        ny=32; nx=32; nz=13;
                        
                        // skeleton voxel mask around point center
                        skeleton = new double[nx*ny*nz];

                            
                        for (int k=0; k<nz; k++)
                            skeleton[4 + 4*nx + k*nx*ny] = 2;
                                          
                        for (int k=0; k<nz; k++)
                            skeleton[4 + 10*nx + k*nx*ny] = 2;
                            
                        // Same as case 3 except the segment runs over y = 5..9 and so touches both
                        // columns. Each column splits at z = 5 into lengths 5 and 7, and the
                        // segment spans y = 4 to 10, length 6, giving R4 = 6/16 = 0.375.
                        for (int k=5; k<10; k++)
                            skeleton[4 + k*nx + 5*nx*ny] = 2;

                        // resistances
                        System.out.println("R0: "+(5)/Math.pow(2,4));                        
                        System.out.println("R1: "+(5)/Math.pow(2,4));                        
                        System.out.println("R2: "+(7)/Math.pow(2,4));                        
                        System.out.println("R3: "+(7)/Math.pow(2,4));                        
                        System.out.println("R4: "+(6)/Math.pow(2,4));                        
                        break;        
                      
                      
                case 5: // two falls with a connecting segment
                        //--------------------------------------
                        
                        // sampling
                        ny=32; nx=32; nz=3;
                        
                        // skeleton voxel mask around point center
                        skeleton = new double[nx*ny*nz];
                        
                        // This is the default case: two three-voxel columns at y = 4 and y = 6
                        // joined by one voxel at (4, 5, 1). Each column splits at z = 1 into two
                        // pieces of length 1 (R0 to R3 = 1/16 = 0.0625), and the bridge spans y =
                        // 4 to 6, length 2 (R4 = 0.125).
                        for (int k=0; k<nz; k++)
                            skeleton[4 + 4*nx + k*nx*ny] = 2;
                                          
                        for (int k=0; k<nz; k++)
                            skeleton[4 + 6*nx + k*nx*ny] = 2;
                            
                        for (int k=5; k<6; k++)
                            skeleton[4 + k*nx + 1*nx*ny] = 2;
                            
                        // resistances
                        System.out.println("R0: "+(1)/Math.pow(2,4));                        
                        System.out.println("R1: "+(1)/Math.pow(2,4));                        
                        System.out.println("R2: "+(1)/Math.pow(2,4));                        
                        System.out.println("R3: "+(1)/Math.pow(2,4));                        
                        System.out.println("R4: "+(2)/Math.pow(2,4));                        
                        break;     
            }


            // -----------------------------------------------------------------------------
            System.out.println("");
            System.out.println("convert to nodes and branches");
            // Filled by getFromSkeletonMask before any of the calls below read it.
            xNodeBranch network = new xNodeBranch();
            
            // get nodes and branches
            network.getFromSkeletonMask(nx, ny, nz, dx, dy, dz, skeleton);
            
            System.out.println("construct LTspice commands");
            System.out.println("");

            System.out.println("# nodes original: "+network.getNodes().length);
            System.out.println("# branches original: "+network.getBranches().length);
            
            // construct LTspice netlist from branches
            String netlist[] = network.spiceNetwork(cc);
            
            double bb[] = {.2, .001, 1000, 9.81};
                
            System.out.println("# nodes simplified: "+network.getNodes().length);
            System.out.println("# branches simplified: "+network.getBranches().length);
            
            System.out.println("cc: "+java.util.Arrays.toString(cc));
            System.out.println();
            
            System.out.println("Spice network:");
            System.out.println("--------------");
            // Each netlist entry is printed on its own line, in the order spiceNetwork returned
            // them.
            for (int k=0; k<netlist.length; k++)
                System.out.println(netlist[k]);
        }
}
