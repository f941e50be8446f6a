/*
 * com.ms.wfc.ui.Form: Stand-in for Microsoft WFC (Windows Foundation Classes of Visual J++, gone with it), handing on
 * to AWT/Swing; only the members xJTest1 calls.
 * A form is a Swing frame whose client area holds its controls at their own places (first
 * control on top).
 */
package com.ms.wfc.ui;

import java.awt.Dimension;

import javax.swing.JFrame;

public class Form extends JFrame {
    private static final long serialVersionUID = 1L;

    public Form() {
        getContentPane().setLayout(null);
    }

    public void setText(String text) {
        setTitle(text);
    }

    /** Font-based autoscaling base; Swing lays out in pixels, so nothing to scale. */
    public void setAutoScaleBaseSize(Point p) {
    }

    public void setClientSize(Point p) {
        getContentPane().setPreferredSize(new Dimension(p.x, p.y));
        pack();
    }

    public void setNewControls(Control[] controls) {
        getContentPane().removeAll();
        for (Control c : controls)
            getContentPane().add(c.peer);
        getContentPane().validate();
    }
}
