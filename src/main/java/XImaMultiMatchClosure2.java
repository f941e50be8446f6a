import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class XImaMultiMatchClosure2 implements ActionListener {
	private final xImaMultiMatch.xSliderButtonPanel panel;

	XImaMultiMatchClosure2(xImaMultiMatch.xSliderButtonPanel panel) {
		this.panel = panel;
	}

	public void actionPerformed(ActionEvent event) {
		// Exits at once, with no final compression step, unlike the other exit button.
		System.exit(0);
	}

}
