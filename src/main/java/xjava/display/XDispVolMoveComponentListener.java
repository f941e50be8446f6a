package xjava.display;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

/**
 * Component listener of the xDispVol frame: keeps the frame position, which the resize listener
 * uses when it corrects the frame size.
 */
class XDispVolMoveComponentListener extends ComponentAdapter {
    private final xDispVol owner;

    XDispVolMoveComponentListener(xDispVol owner) {
        this.owner = owner;
    }

    /**
     * The position is stored in frame coordinates so the resize listener's setBounds keeps the
     * window where the user moved it.
     */
    public void componentMoved(ComponentEvent e) {
        owner.dspPosX = owner.mainFrame.getX();
        owner.dspPosY = owner.mainFrame.getY();
    }
}
