/*
 * Runs the next compression step of panel.outer when Continue is clicked, at most once per second.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class XImaMultiMatchJ2KlistContinueButtonListener implements ActionListener {
	private final xImaMultiMatchJ2Klist.xSliderButtonPanel panel;

	XImaMultiMatchJ2KlistContinueButtonListener(xImaMultiMatchJ2Klist.xSliderButtonPanel panel) {
		this.panel = panel;
	}

	public void actionPerformed(ActionEvent event) {
		// ignore events within one second of the last update
		if (System.currentTimeMillis() <= panel.outer.lastupdate + 1000L) {
			return;
		}

		panel.outer.nextCompression(false);
		// Stamped after the step returns, so the one-second wait counts from when the step
		// finished.
		panel.outer.lastupdate = System.currentTimeMillis();
	}

}
