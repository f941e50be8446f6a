import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class XImaMultiMatchJ2K1Closure2 implements ActionListener {
	private final xImaMultiMatchJ2K1.xSliderButtonPanel panel;

	XImaMultiMatchJ2K1Closure2(xImaMultiMatchJ2K1.xSliderButtonPanel panel) {
		this.panel = panel;
	}

	public void actionPerformed(ActionEvent event) {
		// Exits at once; this panel has no final-compression exit button.
		System.exit(0);
	}

}
