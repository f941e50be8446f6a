/*
 * Forwards each resize event of the frame to xGamut4Frame1.thisComponentResized unchanged; the
 * target frame is fixed at construction.
 */
package xjava.xDiverse.Gamut;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

class XGamut4Frame1ComponentListener extends ComponentAdapter
 {
 	private final xGamut4Frame1 frame;
 
 	XGamut4Frame1ComponentListener(xGamut4Frame1 xgamut4frame)
 	{
 		this.frame = xgamut4frame;
 		}
 
 		public void componentResized(ComponentEvent componentevent)
 				{
 				frame.thisComponentResized(componentevent);
 				}
		 
}
