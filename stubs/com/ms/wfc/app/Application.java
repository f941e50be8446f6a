/*
 * com.ms.wfc.app.Application: Stand-in for Microsoft WFC (Windows Foundation Classes of Visual J++, gone with it), handing on
 * to AWT/Swing; only the members xJTest1 calls.
 */
package com.ms.wfc.app;

import javax.swing.WindowConstants;

import com.ms.wfc.ui.Form;

public class Application {
    private Application() {
    }

    /** Shows the form as the application's main window; closing it disposes it and, with no
     *  other window left, ends the program. */
    public static void run(Form form) {
        form.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        form.setVisible(true);
    }
}
