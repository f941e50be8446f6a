package xjava.display;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

/**
 * Component listener of xGeomView: the graph is painted again at the new window size.
 */
class XGeomViewComponentListener extends ComponentAdapter {
	private final xGeomView owner;

	XGeomViewComponentListener(xGeomView owner) {
		this.owner = owner;
	}

	/**
	 * This only repaints; no range or factor changes with the window size.
	 */
	public void componentResized(ComponentEvent e) {
		owner.repaint();
	}
}
