/*
 * Refreshes the panel's rate labels on every slider change, including mid-drag, while the rate
 * itself is only adjusted when the mouse is released.
 */
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class XImaMultiMatchJ2KlistSliderChangeListener implements ChangeListener {
	private final xImaMultiMatchJ2Klist.xSliderButtonPanel panel;

	XImaMultiMatchJ2KlistSliderChangeListener(xImaMultiMatchJ2Klist.xSliderButtonPanel panel) {
		this.panel = panel;
	}

	public void stateChanged(ChangeEvent event) {
		panel.setRateLabels();
	}

}
