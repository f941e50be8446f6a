/*
 * Swaps the checker's jButton0 icon as the pointer crosses it, showing xExit.gif while inside and
 * xExit00.gif after leaving, loading a fresh ImageIcon each time.
 */
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.ImageIcon;

class XzColorCheckerExitButtonMouseListener extends MouseAdapter {
	private final xzColorChecker checker;

	XzColorCheckerExitButtonMouseListener( xzColorChecker checker) {
		this.checker = checker;
	}

	// Exit button
	public void mouseEntered( MouseEvent mouseEvent) { this.checker.jButton0.setIcon( new ImageIcon( "xExit.gif")); }

	// Exit button
	public void mouseExited( MouseEvent mouseEvent) { this.checker.jButton0.setIcon( new ImageIcon( "xExit00.gif")); }
}
