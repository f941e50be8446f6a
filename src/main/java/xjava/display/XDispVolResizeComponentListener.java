package xjava.display;

import java.awt.Insets;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

/**
 * Component listener of the xDispVol frame: after a resize, the client area is fitted to the
 * proportions of the scaled volume ((dmx+dmz) x (dmy+dmz)), so that the three slice views keep
 * their aspect ratio.
 */
class XDispVolResizeComponentListener extends ComponentAdapter {
    private final xDispVol owner;

    XDispVolResizeComponentListener(xDispVol owner) {
        this.owner = owner;
    }

    public void componentResized(ComponentEvent e) {
        Insets ins = owner.mainFrame.getInsets();
        owner.dispWid = owner.mainFrame.getWidth() - ins.left - ins.right;
        owner.dispHei = owner.mainFrame.getHeight() - ins.top - ins.bottom;
        // These are the client pixels per volume unit, and the smaller one fits both sides. E.g. a
        // 600x390 area for sums 150 and 130 gives 4 and 3, so the width becomes round(3*150)=450.
        double ratW = owner.dispWid/(owner.dmx + owner.dmz);
        double ratH = owner.dispHei/(owner.dmy + owner.dmz);
        if (ratW < ratH) owner.dispHei = (int)Math.round(ratW*(owner.dmy + owner.dmz));
        else owner.dispWid = (int)Math.round(ratH*(owner.dmx + owner.dmz));
        // Only a real change resizes the frame, since that fires another resize event.
        if (owner.dispWid != owner.mainFrame.getWidth() - ins.left - ins.right
                || owner.dispHei != owner.mainFrame.getHeight() - ins.top - ins.bottom) {
            // The fitted size is recorded before setBounds, which fires the next resize event.
            owner.oldDispWid = owner.dispWid;
            owner.oldDispHei = owner.dispHei;
            owner.mainFrame.setBounds(owner.dspPosX, owner.dspPosY,
                owner.dispWid + ins.left + ins.right,
                owner.dispHei + ins.top + ins.bottom);
        }
        // This runs even when no resize was needed, so the canvases are laid out and drawn at the
        // new size.
        owner.mainFrame.validate();
        owner.mainFrame.repaint();
    }
}
