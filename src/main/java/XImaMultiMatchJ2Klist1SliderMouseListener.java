/*
 * On mouse release, applies a changed reduction slider value by recording it, refreshing labels
 * and having the owner adjust its compression rate.
 */
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class XImaMultiMatchJ2Klist1SliderMouseListener extends MouseAdapter {
	private final xImaMultiMatchJ2Klist1.xSliderButtonPanel panel;

	XImaMultiMatchJ2Klist1SliderMouseListener(xImaMultiMatchJ2Klist1.xSliderButtonPanel panel) {
		this.panel = panel;
	}

	public void mouseReleased(MouseEvent event) {
		if (panel.jReductSlider.getValue() == panel.oldreduct) {
			return;
		}
		panel.oldreduct = panel.jReductSlider.getValue();
		panel.setRateLabels();

		panel.owner.adjustCmpRate();

		// This stamp makes a Continue click within the next second be ignored by the throttle.
		panel.owner.lastupdate = System.currentTimeMillis();

	}

}
