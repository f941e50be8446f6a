/*
 * Calls panel.outer.nextCompression with true, where the Continue listener passes false, then ends
 * the JVM with status 0 once that call returns.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class XImaMultiMatchJ2KlistSaveExitButtonListener implements ActionListener {
	private final xImaMultiMatchJ2Klist.xSliderButtonPanel panel;

	XImaMultiMatchJ2KlistSaveExitButtonListener(xImaMultiMatchJ2Klist.xSliderButtonPanel panel) {
		this.panel = panel;
	}

	public void actionPerformed(ActionEvent event) {
		panel.outer.nextCompression(true);
		System.exit(0);
	}

}
