/*
 * Forwards window-closing events to xGamut4Frame1.thisWindowClosing with the original event; the
 * target frame is fixed at construction.
 */
package xjava.xDiverse.Gamut;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class XGamut4Frame1WindowListener extends WindowAdapter
 {
 	private final xGamut4Frame1 frame;
 
 	XGamut4Frame1WindowListener(xGamut4Frame1 xgamut4frame)
 	{
 		this.frame = xgamut4frame;
 		}
 
 		public void windowClosing(WindowEvent windowevent)
 				{
 				frame.thisWindowClosing(windowevent);
 				
				}
}
