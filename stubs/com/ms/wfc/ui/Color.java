/*
 * com.ms.wfc.ui.Color: Stand-in for Microsoft WFC (Windows Foundation Classes of Visual J++, gone with it), handing on
 * to AWT/Swing; only the members xJTest1 calls.
 */
package com.ms.wfc.ui;

public class Color {
    public static final Color RED = new Color(java.awt.Color.RED);

    final java.awt.Color awt;

    private Color(java.awt.Color awt) {
        this.awt = awt;
    }
}
