package xjava.display;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Window listener of the xDispVol frame: closing the window disposes it.
 */
class XDispVolClosure9 extends WindowAdapter {
    private final xDispVol owner;

    XDispVolClosure9(xDispVol owner) {
        this.owner = owner;
    }

    public void windowClosing(WindowEvent e) {
        owner.mainFrame.dispose();
    }
}
