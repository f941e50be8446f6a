/*
 * Calls panel.owner.nextCompression with true, where the Continue listener passes false, then ends
 * the JVM with status 0 once that call returns.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class XImaMultiMatchJ2Klist1SaveExitButtonListener implements ActionListener {
	private final xImaMultiMatchJ2Klist1.xSliderButtonPanel panel;

	XImaMultiMatchJ2Klist1SaveExitButtonListener(xImaMultiMatchJ2Klist1.xSliderButtonPanel panel) {
		this.panel = panel;
	}

	public void actionPerformed(ActionEvent event) {
		panel.owner.nextCompression(true);
		System.exit(0);
	}

}
