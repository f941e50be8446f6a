package xjava.utilities;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/** Clears the help thread's text window reference when the window is closed. */
class XImageJhelpHelpTextWindowListener extends WindowAdapter {
	/**
	 * Reaches into the help thread so that its window reference can be cleared from outside.
	 */
	private final xImageJhelp.xHelpThread helpThread;

	/**
	 * helpThread must not be null, since windowClosing dereferences it.
	 */
	XImageJhelpHelpTextWindowListener(xImageJhelp.xHelpThread helpThread) {
		this.helpThread = helpThread;
	}

	/**
	 * tw is only set to null here; the window itself is left to AWT.
	 */
	public void windowClosing(WindowEvent e) {
		// Drops the reference so the closed window is not reused.
		helpThread.tw = null;
	}
}
