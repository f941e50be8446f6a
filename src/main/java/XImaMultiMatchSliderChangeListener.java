/*
 * Refreshes the panel's rate labels on every slider change, including mid-drag, while the rate
 * itself is only adjusted on mouse release.
 */
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class XImaMultiMatchSliderChangeListener implements ChangeListener {
	private final xImaMultiMatch.xSliderButtonPanel panel;

	XImaMultiMatchSliderChangeListener(xImaMultiMatch.xSliderButtonPanel panel) {
		this.panel = panel;
	}

	public void stateChanged(ChangeEvent event) {
		panel.setRateLabels();
	}

}
