package xjava.ij.text;

import ij.text.TextWindow;

/**
 * Text window for reports and text files of the plug-ins: ImageJ's TextWindow, opened with a
 * title, a text and a size.
 */
public class xTextWindow extends TextWindow {

    /**
     * Width and height give the window size in pixels.
     */
    public xTextWindow(String title, String text, int width, int height) {
        super(title, text, width, height);
    }
}
