/*
 * Runs the next compression step of panel.matcher when Continue is clicked, at most once per
 * second.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class XImaMultiMatchJ2K1ContinueButtonListener implements ActionListener {
	private final xImaMultiMatchJ2K1.xSliderButtonPanel panel;

	XImaMultiMatchJ2K1ContinueButtonListener(xImaMultiMatchJ2K1.xSliderButtonPanel panel) {
		this.panel = panel;
	}

	public void actionPerformed(ActionEvent event) {
		// ignore events within one second of the last update
		if (System.currentTimeMillis() <= panel.matcher.lastupdate + 1000L) {
			return;
		}

		panel.matcher.nextCompression(false);
		// Stamped after the step returns, so the one-second wait counts from when the step
		// finished.
		panel.matcher.lastupdate = System.currentTimeMillis();
	}

}
