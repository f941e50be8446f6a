/*
 * com.ms.wfc.ui.Button: Stand-in for Microsoft WFC (Windows Foundation Classes of Visual J++, gone with it), handing on
 * to AWT/Swing; only the members xJTest1 calls.
 */
package com.ms.wfc.ui;

import java.awt.Insets;

import javax.swing.JButton;

public class Button extends Control {
    public Button() {
        super(new JButton());
        ((JButton) peer).setMargin(new Insets(0, 0, 0, 0));
    }

    public void setText(String text) {
        ((JButton) peer).setText(text);
    }
}
