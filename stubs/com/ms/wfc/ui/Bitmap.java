/*
 * com.ms.wfc.ui.Bitmap: Stand-in for Microsoft WFC (Windows Foundation Classes of Visual J++, gone with it), handing on
 * to AWT/Swing; only the members xJTest1 calls.
 */
package com.ms.wfc.ui;

import java.awt.Image;

public class Bitmap {
    final Image image;

    public Bitmap(Image image) {
        this.image = image;
    }
}
