package xjava.xDiverse.Gamut;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

/**
 * Forwards resize events to the owning frame's handler so layout code stays in the frame.
 */
class XGamut4Frame1Closure20 extends ComponentAdapter
 {
 	private final xGamut4Frame1 frame;
 
 	XGamut4Frame1Closure20(xGamut4Frame1 xgamut4frame)
 	{
 		this.frame = xgamut4frame;
 		}
 
 		public void componentResized(ComponentEvent componentevent)
 				{
 				frame.thisComponentResized(componentevent);
 				}
		 
}
