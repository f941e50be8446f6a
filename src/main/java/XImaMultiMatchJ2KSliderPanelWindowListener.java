/*
 * Ends the JVM with status 0 when the slider panel's window is closed, the same as the Exit
 * button.
 */
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class XImaMultiMatchJ2KSliderPanelWindowListener extends WindowAdapter {
	private final xImaMultiMatchJ2K.xSliderButtonPanel panel;

	XImaMultiMatchJ2KSliderPanelWindowListener(xImaMultiMatchJ2K.xSliderButtonPanel panel) {
		this.panel = panel;
	}

	public void windowClosing(WindowEvent event) {
		System.exit(0);
	}

}
