/*
 * Runs a CPU-bound square-root loop on its own thread and stops it by interrupt. startTh must run
 * before stopTh, since stopTh interrupts the thread that startTh stored.
 */
package xjava.xTests.Matlab;

public class xInterruptTest implements Runnable{
	private Thread thr;
    private double muell[] = new double [65536];

	public void run(){
		int i,j;

		for (j = 0; j < muell.length; j++)
			muell [j] = j;
		while (true){
			for (j=0; j<256; j++) {
				for (i = 0; i < muell.length; i++)
					muell [i] = Math.sqrt (muell [i]);
			}
			System.out.print (".");System.out.flush();
            try{
                // sleep(0) throws InterruptedException when the interrupt flag is set, so an
                // interrupt is seen only here, after each block of 256 passes.
                Thread.sleep (0);
            } catch (InterruptedException ex){
            	Thread.currentThread().interrupt();
    			System.out.println ("Shutting down thread");
            	return; //finish after interrupt
            }
            
        }
	}
    
    public void startTh (){
    	xInterruptTest r = new xInterruptTest();
		thr = new Thread (r);
    	thr.start();
    }
    
    public void stopTh (){
		System.out.println ("Interrupting thread\n");
		thr.interrupt();
    }
}
