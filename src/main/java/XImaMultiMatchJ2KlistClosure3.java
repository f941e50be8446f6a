import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class XImaMultiMatchJ2KlistClosure3 implements ActionListener {
	private final xImaMultiMatchJ2Klist.xSliderButtonPanel panel;

	XImaMultiMatchJ2KlistClosure3(xImaMultiMatchJ2Klist.xSliderButtonPanel panel) {
		this.panel = panel;
	}

	public void actionPerformed(ActionEvent event) {
		// Runs one final compression step (flag true) before the process exits, so it must stay
		// ahead of the exit.
		panel.outer.nextCompression(true);
		System.exit(0);
	}

}
