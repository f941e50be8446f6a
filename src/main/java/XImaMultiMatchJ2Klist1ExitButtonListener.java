/*
 * Ends the JVM with status 0 when Exit is clicked, without calling nextCompression as the
 * save-and-exit listener does.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class XImaMultiMatchJ2Klist1ExitButtonListener implements ActionListener {
	private final xImaMultiMatchJ2Klist1.xSliderButtonPanel panel;

	XImaMultiMatchJ2Klist1ExitButtonListener(xImaMultiMatchJ2Klist1.xSliderButtonPanel panel) {
		this.panel = panel;
	}

	public void actionPerformed(ActionEvent event) {
		System.exit(0);
	}

}
