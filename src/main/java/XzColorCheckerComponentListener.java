/*
 * Forwards each resize of the component it listens to onto the checker's thisComponentResized
 * method, keeping no state itself.
 */
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

class XzColorCheckerComponentListener extends ComponentAdapter {
	private final xzColorChecker checker;

	XzColorCheckerComponentListener( xzColorChecker checker) {
		this.checker = checker;
	}

	public void componentResized( ComponentEvent e) { this.checker.thisComponentResized(); }
}
