/*
 * On closing the main window, saves the containment arrays from any open mask editor and disposes
 * it. It then flushes and closes standard error and output, cleans up the xzPSDerr_ and xzPSDout_
 * .txt redirect files in the working directory through xRedirectStd, and exits.
 */
package xjava.morph.xzPSD.bin;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.WindowConstants;

import xjava.utilities.xRedirectStd;

class XzPSDWindowListener extends WindowAdapter {
    private final xzPSD psd;
    XzPSDWindowListener(xzPSD psd) {
        this.psd = psd;
    }

    public void windowClosing(WindowEvent e) {
		// ascii-containment verwalten
		if (psd.imageEditorMask != null) {
			psd.contAdd = psd.imageEditorMask.getCont(1);
			psd.contRem = psd.imageEditorMask.getCont(2);

			psd.imageEditorMask.getViewer().dispose();
			psd.imageEditorMask = null;
		}

		if (true) {
			System.err.flush();
			System.out.flush();
			System.err.close();
			System.out.close();

			xRedirectStd.cleanAllRedirects(".", "xzPSDerr_", ".txt");
			xRedirectStd.cleanAllRedirects(".", "xzPSDout_", ".txt");

			System.exit(0);
		}

		psd.jFrame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
    }
}
