package xjava.display;

import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

/**
 * Mouse motion listener of the xy view of xDispVol: dragging moves the cursor to the voxel under
 * the mouse (x, y), which selects the yz and xz slices shown.
 */
class XDispVolClosure3 extends MouseMotionAdapter {
    private final xDispVol owner;

    XDispVolClosure3(xDispVol owner) {
        this.owner = owner;
    }

    public void mouseDragged(MouseEvent e) {
        owner.setPosX(XDispVolClosure4.toVoxel(e.getX(), owner.canvasXY.getWidth(), owner.mx));
        owner.setPosY(XDispVolClosure4.toVoxel(e.getY(), owner.canvasXY.getHeight(), owner.my));
        XDispVolClosure4.moved(owner);
    }
}
