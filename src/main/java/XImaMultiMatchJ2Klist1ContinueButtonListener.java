/*
 * Runs the next compression step of panel.owner when Continue is clicked, at most once per second.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class XImaMultiMatchJ2Klist1ContinueButtonListener implements ActionListener {
	private final xImaMultiMatchJ2Klist1.xSliderButtonPanel panel;

	XImaMultiMatchJ2Klist1ContinueButtonListener(xImaMultiMatchJ2Klist1.xSliderButtonPanel panel) {
		this.panel = panel;
	}

	public void actionPerformed(ActionEvent event) {
		// ignore events within one second of the last update
		if (System.currentTimeMillis() <= panel.owner.lastupdate + 1000L) {
			return;
		}

		panel.owner.nextCompression(false);
		// Stamped after the step returns, so the one-second wait counts from when the step
		// finished.
		panel.owner.lastupdate = System.currentTimeMillis();
	}

}
