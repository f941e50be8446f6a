/*
 * A ScrollPane whose preferred size follows the dialog's current size minus fixed margins, setting
 * its own size each time layout asks.
 */
package xjava.utilities;

import java.awt.Dimension;
import java.awt.ScrollPane;

class xNonBlockingGenericDialogScrollPane extends ScrollPane{
	private static final long serialVersionUID = 1L;
	private final xNonBlockingGenericDialog dialog;
	
	xNonBlockingGenericDialogScrollPane(xNonBlockingGenericDialog dialog, final int scrollbarDisplayPolicy){
		super(scrollbarDisplayPolicy);
		
		this.dialog = dialog;
	}
	
	public Dimension getPreferredSize(){
		// A 600x800 dialog gives 570x700.
		Dimension res = dialog.thisWindow.getSize();
		
		// Follow the size of the dialog
		res.width -= 30; // margins
		res.height -= 100; // some more margin
		setSize(res);
		
		return res;
	}

}
