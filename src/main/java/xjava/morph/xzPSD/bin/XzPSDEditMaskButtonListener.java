/*
 * Opens the mask editor for the chosen image after checking that a file is set and exists. It
 * stores the slider thresholds, computes an automatic mask from them, and loads that mask plus the
 * saved add and remove containment arrays into a new editor. MaskWindowListener handles the
 * editor's closing.
 */
package xjava.morph.xzPSD.bin;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JOptionPane;

import xjava.display.xImaEditor;

class XzPSDEditMaskButtonListener implements ActionListener {
	final xzPSD psd;

	XzPSDEditMaskButtonListener(xzPSD psd) {
		this.psd = psd;
	}

	public void actionPerformed(ActionEvent e) {
		if (psd.filnamImaPore == null) JOptionPane.showMessageDialog(null, "Please specify an image file.");
		// muss ein gueltiges image sein
		else
			if (!new File(psd.filnamImaPore).exists())
				JOptionPane.showMessageDialog(null, "Image file '" + psd.filnamImaPore + "' does not exist.");
			else
				if (psd.imageEditorMask == null) {

					psd.lowThresTh = (int) psd.sliderLowThresTh.getValue();
					psd.highThresTh = (int) psd.sliderHighThresTh.getValue();

					psd.automsk = xzPSD.calcMsk(psd.filnamImaPore, psd.lowThresTh, psd.highThresTh);

					psd.imageEditorMask = new xImaEditor(psd.filnamImaPore);
					psd.imageEditorMask.setPaintMode(2);
					if (psd.automsk != null) psd.imageEditorMask.setMask(0, psd.automsk);

					psd.imageEditorMask.setCont(1, psd.contAdd);
					psd.imageEditorMask.setCont(2, psd.contRem);

					psd.imageEditorMask.getViewer().setTitle(psd.filnamImaPore);

					psd.imageEditorMask.getViewer().addWindowListener(new MaskWindowListener(this));
				}
	}
}
