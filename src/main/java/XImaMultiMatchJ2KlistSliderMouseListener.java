/*
 * On mouse release, applies a changed reduction slider value by recording it, refreshing labels
 * and having panel.outer adjust its compression rate.
 */
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class XImaMultiMatchJ2KlistSliderMouseListener extends MouseAdapter {
	private final xImaMultiMatchJ2Klist.xSliderButtonPanel panel;

	XImaMultiMatchJ2KlistSliderMouseListener(xImaMultiMatchJ2Klist.xSliderButtonPanel panel) {
		this.panel = panel;
	}

	public void mouseReleased(MouseEvent event) {
		if (panel.jReductSlider.getValue() == panel.oldreduct) {
			return;
		}
		panel.oldreduct = panel.jReductSlider.getValue();
		panel.setRateLabels();

		panel.outer.adjustCmpRate();

		// This stamp makes a Continue click within the next second be ignored by the throttle.
		panel.outer.lastupdate = System.currentTimeMillis();

	}

}
