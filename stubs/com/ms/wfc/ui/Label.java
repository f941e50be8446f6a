/*
 * com.ms.wfc.ui.Label: Stand-in for Microsoft WFC (Windows Foundation Classes of Visual J++, gone with it), handing on
 * to AWT/Swing; only the members xJTest1 calls.
 */
package com.ms.wfc.ui;

import javax.swing.JLabel;

public class Label extends Control {
    public Label() {
        super(new JLabel());
    }

    public void setText(String text) {
        ((JLabel) peer).setText(text);
    }
}
