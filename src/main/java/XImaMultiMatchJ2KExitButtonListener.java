/*
 * Ends the JVM with status 0 when Exit is clicked, without calling nextCompression as the
 * save-and-exit listener does.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class XImaMultiMatchJ2KExitButtonListener implements ActionListener {
	private final xImaMultiMatchJ2K.xSliderButtonPanel panel;

	XImaMultiMatchJ2KExitButtonListener(xImaMultiMatchJ2K.xSliderButtonPanel panel) {
		this.panel = panel;
	}

	public void actionPerformed(ActionEvent event) {
		System.exit(0);
	}

}
