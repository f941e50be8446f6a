/*
 * com.ms.wfc.ui.Control: Stand-in for Microsoft WFC (Windows Foundation Classes of Visual J++, gone with it), handing on
 * to AWT/Swing; only the members xJTest1 calls.
 * Each control hands on to a Swing component placed at its location and size on the form.
 */
package com.ms.wfc.ui;

import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;

import com.ms.wfc.core.Event;
import com.ms.wfc.core.EventHandler;

public abstract class Control {
    final JComponent peer;

    /** WFC's default control font is a small plain sans serif. */
    Control(JComponent peer) {
        this.peer = peer;
        peer.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 11));
    }

    public void setLocation(Point p) {
        peer.setLocation(p.x, p.y);
    }

    public void setSize(Point p) {
        peer.setSize(p.x, p.y);
    }

    /**
     * The index is ignored here, unlike WFC, which sets the tab order.
     */
    public void setTabIndex(int index) {
    }

    public void setTabStop(boolean stop) {
        peer.setFocusable(stop);
    }

    public abstract void setText(String text);

    public void setBackColor(Color c) {
        peer.setOpaque(true);
        peer.setBackground(c.awt);
    }

    public void addOnClick(final EventHandler handler) {
        peer.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                handler.invoke(Control.this, new Event());
            }
        });
    }
}
