package xjava.display;

import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

/**
 * Mouse motion listener of the yz view of xDispVol (z runs horizontally): dragging moves the
 * cursor to the voxel under the mouse (z, y), which selects the xy and xz slices shown.
 */
class XDispVolYZMouseMotionListener extends MouseMotionAdapter {
    private final xDispVol owner;

    XDispVolYZMouseMotionListener(xDispVol owner) {
        this.owner = owner;
    }

    public void mouseDragged(MouseEvent e) {
        // The horizontal mouse position maps to z and the vertical to y, as this view is laid out;
        // x stays unchanged.
        owner.setPosZ(XDispVolXZMouseMotionListener.toVoxel(e.getX(), owner.canvasYZ.getWidth(), owner.mz));
        owner.setPosY(XDispVolXZMouseMotionListener.toVoxel(e.getY(), owner.canvasYZ.getHeight(), owner.my));
        XDispVolXZMouseMotionListener.moved(owner);
    }
}
