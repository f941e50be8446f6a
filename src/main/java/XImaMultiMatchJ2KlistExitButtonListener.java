/*
 * Ends the JVM with status 0 when Exit is clicked, without calling nextCompression as the
 * save-and-exit listener does.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class XImaMultiMatchJ2KlistExitButtonListener implements ActionListener {
	private final xImaMultiMatchJ2Klist.xSliderButtonPanel panel;

	XImaMultiMatchJ2KlistExitButtonListener(xImaMultiMatchJ2Klist.xSliderButtonPanel panel) {
		this.panel = panel;
	}

	public void actionPerformed(ActionEvent event) {
		System.exit(0);
	}

}
