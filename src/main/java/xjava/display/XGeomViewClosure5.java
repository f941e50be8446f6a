package xjava.display;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

/**
 * Component listener of xGeomView: the graph is painted again at the new window size.
 */
class XGeomViewClosure5 extends ComponentAdapter {
	private final xGeomView owner;

	XGeomViewClosure5(xGeomView owner) {
		this.owner = owner;
	}

	public void componentResized(ComponentEvent e) {
		owner.repaint();
	}
}
