/*
 * Moves the mouse pointer diagonally across the screen with a Robot, bouncing off the screen
 * edges, over a full-screen window that logs its resize and mouse events. The constructor runs the
 * whole movement loop, reading posX and posY, which mouseEntered can overwrite from the event
 * thread.
 */
package xjava.xTests.MausApp;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

import javax.swing.JFrame;

public class xzMoveMouse extends JFrame{
    public int posX, posY;
    public boolean backX, backY;
    public double dspX;
    public double dspY;
    
    public static void main(String[] args) {
    	int n;

    	n=1024;
    	// n is the number of steps; a negative value from the first argument runs without end, and
    	// 0 makes no steps.
    	if (args.length>0) {
    	    n= (new Integer(args[0])).intValue();
    	}
        new xzMoveMouse(n);
    }

    public xzMoveMouse(int n) {
        int i;
        Dimension siz;
        Point loc;
        int locX, locY;

        siz= Toolkit.getDefaultToolkit().getScreenSize();
        dspX = siz.getWidth();
        dspY = siz.getHeight();
        //Print size of display
        System.out.println ("Display width "+dspX+", "+dspY);
        setSize(new Dimension((int)dspX,(int)dspY));
        show();		//Makes this Window visible
        addComponentListener(new xCompListener());
        addMouseListener(new xMouseAdapter());
        // The window is shown before this call because getLocationOnScreen needs a visible
        // component.
        loc= getLocationOnScreen();
        locX = (int)loc.getX();
        locY = (int)loc.getY();
        //Print location of window
        System.out.println ("Location "+locX+", "+locY);

        try {
			i = 0;
			while (i < n || n < 0) {
			    new Robot().mouseMove(posX,posY);
			    if (backX) 
			        posX--;
			    else
			        posX++;
			    if (backY)
			        posY--;
			    else
			        posY++;
			    // Direction flips only once the position has passed an edge: with a width of 1920,
			    // posX climbs to 1921, flips, then steps back to 1920.
			    if (posX < 0 || posX > dspX)
			        backX = !backX;
			    if (posY < 0 || posY > dspY)
			        backY = !backY;
                // short delay
			    try{
				    Thread.sleep (10);
				    } catch (InterruptedException ex) {
				}
			    // i is not counted for negative n, so the loop condition stays true.
			    if (n>0) i++;
			}
			show();
			hide();
        } catch (Exception e) {
            System.out.println(e);
        }
    }
    
    
    private class xCompListener extends ComponentAdapter {
    	public void componentResized (ComponentEvent e) {
        	Dimension d=getSize();
        	System.out.println ("componentResized "+d.getWidth()+", "+d.getHeight());
        }
    }

    private class xMouseMotionAdapter extends MouseMotionAdapter {
    	public void mouseDragged (MouseEvent event) {
    		System.out.println ("mouseDragged "+event.getX()+", "+event.getY());
    	}
    	public void mouseMoved (MouseEvent event) {
    		System.out.println ("mouseMoved "+event.getX()+", "+event.getY());
    	}
    }

    private class xMouseAdapter extends MouseAdapter {
    	public void mouseClicked (MouseEvent event) {
    		System.out.println ("mouseClicked "+event.getX()+", "+event.getY());
    	}
    	public void mouseEntered (MouseEvent event) {
    		System.out.println ("mouseEntered "+event.getX()+", "+event.getY());
    		// Restarts the sweep from the entry point in window coordinates; for a window at the
    		// screen origin these match screen coordinates.
    		posX = event.getX();
    		posY = event.getY();
    		hide();		
    	}
    	public void mouseExited (MouseEvent event) {
    		System.out.println ("mouseExited "+event.getX()+", "+event.getY());
    	}
    	public void mousePressed (MouseEvent event) {
    		System.out.println ("mousePressed "+event.getX()+", "+event.getY());
    	}
    	public void mouseReleased (MouseEvent event) {
    		System.out.println ("mouseReleased "+event.getX()+", "+event.getY());
    	}
    }
}
