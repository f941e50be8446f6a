package xjava.region;

import xjava.display.xDisplay;
import xjava.file.xImageVolIO;

/**
* Runs the 3D region growing of xnRegGrow3D.conreggro3D in a
* separate thread.
*
* <DT><B>Dependent Modules:</B>
* <DD>xjava.file.xImageVolIO<P>
*/

public class xnRegGrow3D_run implements Runnable
{
  	/**
  	 * pxyz is the 1D seed index, and da, db, dc are passed unchanged to xnRegGrow3D.conreggro3D.
  	 */
  	private int pxyz;
  	private int mx,my,mz;
 	private int neighbours;
    private Thread      thr;
    private double da;
    private double db;
    private double dc;
    private boolean[] vol;
    private int[] inds;
  	
    
    /**
    * run a test example for the implementation of the class.
    * This example will read a mask from file and then grows
    * a region from a seed voxel in it.
  	 * @param argv not used
  	 */
    public static void main(String[] argv) {
    	
		int[][] dat=xImageVolIO.readIma("E:/Data/Sample/Bilder/tif/imgGray.tif");
      	
      	int mx=dat[1][0];
      	int my=dat[1][1];
      	int mz=1;
      	int[] val=dat[0];
      	boolean[] vol=new boolean[mx*my*mz];
      	for (int i=0; i<val.length; i++) if (val[i]!=0) vol[i]=true;
      	
      	xDisplay.DispIma(mx, my, vol, "original volume", true);
      	
      	
      	// The seed is the 1D index 100. The 26-neighbourhood is passed on even though mz is 1
      	// here.
      	int[] test={100};
      	double dd=20;
      	int neighbours=26;
      	
      	for (int i=0; i<test.length; i++) {
            xnRegGrow3D_run rr=new xnRegGrow3D_run(mx, my, mz, test[i], neighbours, dd, dd, dd, vol);
            rr.startTh();
            System.out.println("thread started...");
            	
            // wait until the region growing is finished
            rr.waitTh();
            System.out.println("...thread finished");

            // get results back to local variable
            int[] modifs=rr.getInds();
            System.out.println("number of grown voxels: "+modifs.length);

            boolean[] mask=new boolean[val.length];
            for (int j=0; j<modifs.length; j++) {
                  // Grown voxels are removed from vol, so a later seed in the loop will not grow
                  // the same region again.
                  vol[modifs[j]]=false;
                  mask[modifs[j]]=true;
            }
            
            
          	xDisplay.DispIma(mx, my, mask, "new volume "+i, true);
        }
		
	}    

  public xnRegGrow3D_run (int mx, int my, int mz,
                   int pxyz,
                   int neighbours,
                   double da,double db, double dc,
                   boolean[] vol)
    {
    this.mx=mx;
    this.my=my;
    this.mz=mz;
    this.pxyz=pxyz;
    this.neighbours=neighbours;
    
    this.da=da;
    this.db=db;
    this.dc=dc;
	this.vol=vol;
}


   public int[] getInds() {
   	// This is null until run has finished, so call it only after waitTh.
   	return inds;
   }


  public void run()
    {
		inds=xnRegGrow3D.conreggro3D(mx, my, mz, pxyz, neighbours, da, db, dc, vol);
    }

/**
  * Start the thread with the lowest priority
  */
  public Thread startTh()
    {
        thr = new Thread (this);
        // The work runs at minimum priority so it yields to interactive threads like the display.
        thr.setPriority( Thread.MIN_PRIORITY );
        thr.start ();
        return thr;
    }

  public void waitTh()
    {
		try {
			thr.join();
		} catch (InterruptedException e) {
			// If this waiting thread is interrupted, the worker is interrupted instead. The
			// caller's own interrupt status is not restored.
			thr.interrupt();
		}
    }

  public void waitTh(long secs)
    {
		try {
			// The timeout is given in seconds and converted to the milliseconds that join expects.
			// A value of 0 waits without limit.
			thr.join(secs*1000);
		} catch (InterruptedException e) {
			thr.interrupt();
		}
	
    // If the worker is still running after the timeout, the calling thread's interrupt flag is
    // set, not the worker's.
    if (thr.isAlive()) Thread.currentThread().interrupt();
    }

  public void stopTh()
    {
    System.out.println ("Interrupting thread\n");
    thr.interrupt();
        // conreggro3D may not check for interrupts, so the worker can keep running after
        // interrupt. In that case the caller's flag is set as a signal.
        if (thr.isAlive()) Thread.currentThread().interrupt();
    }

}
