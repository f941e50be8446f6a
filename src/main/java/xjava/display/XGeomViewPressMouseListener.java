package xjava.display;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Mouse listener of xGeomView: a press stores the start position (xx0, yy0) of a drag.
 */
class XGeomViewPressMouseListener extends MouseAdapter {
	private final xGeomView owner;

	XGeomViewPressMouseListener(xGeomView owner) {
		this.owner = owner;
	}

	public void mousePressed(MouseEvent e) {
		// Each drag measures from this point until the next press.
		owner.xx0 = e.getX();
		owner.yy0 = e.getY();
	}
}
