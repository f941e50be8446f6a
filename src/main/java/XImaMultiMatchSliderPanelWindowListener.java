/*
 * Ends the JVM with status 0 when the slider panel's window is closed, the same as the Exit
 * button.
 */
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class XImaMultiMatchSliderPanelWindowListener extends WindowAdapter {
	private final xImaMultiMatch.xSliderButtonPanel panel;

	XImaMultiMatchSliderPanelWindowListener(xImaMultiMatch.xSliderButtonPanel panel) {
		this.panel = panel;
	}

	public void windowClosing(WindowEvent event) {
		System.exit(0);
	}

}
