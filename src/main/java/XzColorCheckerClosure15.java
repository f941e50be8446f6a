import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

class XzColorCheckerClosure15 extends ComponentAdapter {
	private final xzColorChecker checker;

	XzColorCheckerClosure15( xzColorChecker checker) {
		this.checker = checker;
	}

	/**
	 * Forwards every resize to the checker's own handler.
	 */
	public void componentResized( ComponentEvent e) { this.checker.thisComponentResized(); }
}
