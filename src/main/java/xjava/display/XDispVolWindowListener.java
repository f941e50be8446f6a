package xjava.display;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Window listener of the xDispVol frame: closing the window disposes it.
 */
class XDispVolWindowListener extends WindowAdapter {
    private final xDispVol owner;

    XDispVolWindowListener(xDispVol owner) {
        this.owner = owner;
    }

    /**
     * Only this frame is disposed; the program keeps running.
     */
    public void windowClosing(WindowEvent e) {
        owner.mainFrame.dispose();
    }
}
