/*
 * com.ms.wfc.ui.PictureBox: Stand-in for Microsoft WFC (Windows Foundation Classes of Visual J++, gone with it), handing on
 * to AWT/Swing; only the members xJTest1 calls.
 * Shows its image at the top left, unscaled; its text is not shown (as in WFC).
 */
package com.ms.wfc.ui;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

public class PictureBox extends Control {
    public PictureBox() {
        super(new JLabel());
        JLabel l = (JLabel) peer;
        l.setHorizontalAlignment(SwingConstants.LEFT);
        l.setVerticalAlignment(SwingConstants.TOP);
    }

    public void setText(String text) {
    }

    public void setImage(Bitmap bitmap) {
        ((JLabel) peer).setIcon(bitmap == null ? null : new ImageIcon(bitmap.image));
    }
}
