/*
 * Terminates the program with exit status 0 as soon as the user asks to close the window.
 */
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class XzColorCheckerExitWindowListener extends WindowAdapter {
	private final xzColorChecker checker;

	XzColorCheckerExitWindowListener( xzColorChecker checker) {
		this.checker = checker;
	}

	public void windowClosing( WindowEvent e) { System.exit( 0); }
}
