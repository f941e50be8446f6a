/*
 * Calls panel.match.nextCompression with true, where Continue passes false, then ends the JVM with
 * status 0 once that call returns.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class XImaMultiMatchSaveExitButtonListener implements ActionListener {
	private final xImaMultiMatch.xSliderButtonPanel panel;

	XImaMultiMatchSaveExitButtonListener(xImaMultiMatch.xSliderButtonPanel panel) {
		this.panel = panel;
	}

	public void actionPerformed(ActionEvent event) {
		panel.match.nextCompression(true);
		System.exit(0);
	}

}
