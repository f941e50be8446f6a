package xjava.display;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Mouse listener of xGeomView: a release makes the shift and stretch of the drag permanent. The
 * stretch factors go into faktx/fakty and the shift into the ranges minx..maxy, so the view stays
 * as it is and the next drag starts from it.
 */
class XGeomViewReleaseMouseListener extends MouseAdapter {
	private final xGeomView owner;

	XGeomViewReleaseMouseListener(xGeomView owner) {
		this.owner = owner;
	}

	public void mouseReleased(MouseEvent e) {
		// The drag's factors are folded in and reset to 1, so they take effect exactly once.
		owner.faktx *= owner.fkx;
		owner.fakty *= owner.fky;
		owner.fkx = 1;
		owner.fky = 1;
		// The painter maps x - minx + offx and y - miny - offy.
		owner.minx -= owner.offx;
		owner.maxx -= owner.offx;
		owner.miny += owner.offy;
		owner.maxy += owner.offy;
		// The offsets go back to 0 only after being moved into the ranges, so the view does not
		// jump.
		owner.offx = 0;
		owner.offy = 0;
		owner.repaint();
	}
}
