/*
 * Ends the JVM with status 0 when Exit is clicked, without calling nextCompression as the
 * save-and-exit listeners do.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class XImaMultiMatchJ2K1ExitButtonListener implements ActionListener {
	private final xImaMultiMatchJ2K1.xSliderButtonPanel panel;

	XImaMultiMatchJ2K1ExitButtonListener(xImaMultiMatchJ2K1.xSliderButtonPanel panel) {
		this.panel = panel;
	}

	public void actionPerformed(ActionEvent event) {
		System.exit(0);
	}

}
