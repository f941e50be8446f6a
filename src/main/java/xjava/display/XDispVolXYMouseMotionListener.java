package xjava.display;

import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

/**
 * Mouse motion listener of the xy view of xDispVol: dragging moves the cursor to the voxel under
 * the mouse (x, y), which selects the yz and xz slices shown.
 */
class XDispVolXYMouseMotionListener extends MouseMotionAdapter {
    private final xDispVol owner;

    XDispVolXYMouseMotionListener(xDispVol owner) {
        this.owner = owner;
    }

    public void mouseDragged(MouseEvent e) {
        // x and y come from the xy canvas while z stays, so only the yz and xz slices change.
        owner.setPosX(XDispVolXZMouseMotionListener.toVoxel(e.getX(), owner.canvasXY.getWidth(), owner.mx));
        owner.setPosY(XDispVolXZMouseMotionListener.toVoxel(e.getY(), owner.canvasXY.getHeight(), owner.my));
        XDispVolXZMouseMotionListener.moved(owner);
    }
}
