package xjava.display;

import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

/**
 * Mouse motion listener of the yz view of xDispVol (z runs horizontally): dragging moves the
 * cursor to the voxel under the mouse (z, y), which selects the xy and xz slices shown.
 */
class XDispVolClosure5 extends MouseMotionAdapter {
    private final xDispVol owner;

    XDispVolClosure5(xDispVol owner) {
        this.owner = owner;
    }

    public void mouseDragged(MouseEvent e) {
        owner.setPosZ(XDispVolClosure4.toVoxel(e.getX(), owner.canvasYZ.getWidth(), owner.mz));
        owner.setPosY(XDispVolClosure4.toVoxel(e.getY(), owner.canvasYZ.getHeight(), owner.my));
        XDispVolClosure4.moved(owner);
    }
}
