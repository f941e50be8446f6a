/*
 * Ends the whole Java process with exit status zero as soon as the user closes the window it
 * listens to.
 */
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class XViewerAppWindowListener extends WindowAdapter {
	private final xViewerApp owner;

	XViewerAppWindowListener(final xViewerApp owner) {
		this.owner = owner;
	}

	public void windowClosing(final WindowEvent e) {
		System.exit(0);
	}
	
}
