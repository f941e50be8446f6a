/*
 * Ends the JVM with status 0 when Exit is clicked, without calling nextCompression as the
 * save-and-exit listener does.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class XImaMultiMatchExitButtonListener implements ActionListener {
	private final xImaMultiMatch.xSliderButtonPanel panel;

	XImaMultiMatchExitButtonListener(xImaMultiMatch.xSliderButtonPanel panel) {
		this.panel = panel;
	}

	public void actionPerformed(ActionEvent event) {
		System.exit(0);
	}

}
