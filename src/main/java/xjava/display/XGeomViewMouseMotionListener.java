package xjava.display;

import java.awt.Insets;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

/**
 * Mouse motion listener of xGeomView: dragging with the left button shifts the graph, with the
 * right button it stretches the graph around the start point; only in the directions switched on
 * with setMouseAct.
 */
class XGeomViewMouseMotionListener extends MouseMotionAdapter {
	private final xGeomView owner;

	XGeomViewMouseMotionListener(xGeomView owner) {
		this.owner = owner;
	}

	public void mouseDragged(MouseEvent e) {
		// Drags do nothing until setMouseAct has switched on a direction.
		if (!owner.actX && !owner.actY) return;
		// Offsets are taken from the press point, not from the last event, so each event carries
		// the whole movement of the drag.
		double dx = owner.actX ? e.getX() - owner.xx0 : 0;
		double dy = owner.actY ? e.getY() - owner.yy0 : 0;
		// The right button is tested first, so a drag with both buttons stretches.
		if ((e.getModifiers() & InputEvent.BUTTON3_MASK) != 0) {
			// The stretch position is taken in the plot area, y counted upward from its bottom
			// like the painter's coordinates.
			Insets ins = owner.getInsets();
			owner.stretch(dx, dy, owner.xx0 - ins.left, owner.getHeight() - ins.bottom - owner.yy0);
		} else if ((e.getModifiers() & InputEvent.BUTTON1_MASK) != 0) {
			owner.shift(dx, dy);
		}
	}
}
