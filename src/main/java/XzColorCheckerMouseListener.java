/*
 * When the pointer enters the listened component, sets the checker frame's cursor to the checker's
 * currcurs value.
 */
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class XzColorCheckerMouseListener extends MouseAdapter {
	private final xzColorChecker checker;

	XzColorCheckerMouseListener( xzColorChecker checker) {
		this.checker = checker;
	}

	public void mouseEntered( MouseEvent e) { this.checker.frame.setCursor( this.checker.currcurs); }
}
