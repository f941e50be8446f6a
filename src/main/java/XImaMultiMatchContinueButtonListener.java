/*
 * Runs the next compression step of panel.match when Continue is clicked, at most once per second.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class XImaMultiMatchContinueButtonListener implements ActionListener {
	private final xImaMultiMatch.xSliderButtonPanel panel;

	XImaMultiMatchContinueButtonListener(xImaMultiMatch.xSliderButtonPanel panel) {
		this.panel = panel;
	}

	public void actionPerformed(ActionEvent event) {
		// ignore events within one second of the last update
		if (System.currentTimeMillis() <= panel.match.lastupdate + 1000L) {
			return;
		}

		panel.match.nextCompression(false);
		// Stamped after the step returns, so the one-second wait counts from when the step
		// finished.
		panel.match.lastupdate = System.currentTimeMillis();
	}

}
