package xjava.display;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Window listener of xGeomView: closing the window ends the program while exitOnClose is set
 * (callers may clear it after construction), else only the window is disposed.
 */
class XGeomViewWindowListener extends WindowAdapter {
	private final xGeomView owner;

	XGeomViewWindowListener(xGeomView owner) {
		this.owner = owner;
	}

	public void windowClosing(WindowEvent e) {
		// System.exit ends the whole JVM, including any other open windows.
		if (owner.exitOnClose) System.exit(0);
		else owner.dispose();
	}
}
