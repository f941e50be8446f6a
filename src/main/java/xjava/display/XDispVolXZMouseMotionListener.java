package xjava.display;

import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

/**
 * Mouse motion listener of the xz view of xDispVol: dragging moves the cursor to the voxel under
 * the mouse (x, z), which selects the yz and xy slices shown.
 */
class XDispVolXZMouseMotionListener extends MouseMotionAdapter {
    private final xDispVol owner;

    XDispVolXZMouseMotionListener(xDispVol owner) {
        this.owner = owner;
    }

    public void mouseDragged(MouseEvent e) {
        owner.setPosX(toVoxel(e.getX(), owner.canvasXZ.getWidth(), owner.mx));
        owner.setPosZ(toVoxel(e.getY(), owner.canvasXZ.getHeight(), owner.mz));
        moved(owner);
    }

    /** Voxel index under a canvas position, the inverse of the cursor drawing, kept in 0..m-1. */
    static int toVoxel(int pos, int size, int m) {
        // The double arithmetic avoids integer truncation. E.g. pos 199 on a 200-pixel canvas with
        // m=50 gives 49. Drags outside the canvas clamp to the edge voxel.
        int v = (int)Math.floor((double)pos*m/size);
        if (v < 0) v = 0;
        if (v >= m) v = m - 1;
        return v;
    }

    /** All three views draw the cursor lines, so all are repainted; the voxel is printed. */
    static void moved(xDispVol owner) {
        owner.canvasXY.repaint();
        owner.canvasXZ.repaint();
        owner.canvasYZ.repaint();
        // Voxel data is printed only while the shared stream ps is set.
        if (xDispVol.ps != null) owner.printVoxDat(owner.iposX, owner.iposY, owner.iposZ);
    }
}
