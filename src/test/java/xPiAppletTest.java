import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Frame;

import javax.swing.JButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** xPiApplet: the window and its buttons work where the Windows look is missing. */
class xPiAppletTest {

	@Test
	void goComputesPiOffWindows() throws Exception {
		// main shows the frame; it is then found among all frames by its type.
		xPiApplet.main(new String[0]);
		xPiApplet pi = null;
		for (Frame f : Frame.getFrames())
			if (f instanceof xPiApplet) pi = (xPiApplet) f;
		try {
			assertTrue(pi.isVisible());
			final xPiApplet app = pi;
			// Swing components are changed and clicked on the event thread.
			SwingUtilities.invokeAndWait(() -> {
				for (Component c : app.getContentPane().getComponents())
					if (c instanceof JTextField) ((JTextField) c).setText("10");
				for (Component c : app.getContentPane().getComponents())
					if (c instanceof JButton && ((JButton) c).getText().equals("Go")) ((JButton) c).doClick();
			});
			// The result arrives after the click returns; polls for up to 50 * 100 ms = 5 s.
			for (int i = 0; i < 50 && !pi.jtextarea1.getText().startsWith("3.141592653"); i++)
				Thread.sleep(100);
			assertTrue(pi.jtextarea1.getText().startsWith("3.141592653"), pi.jtextarea1.getText());
		} finally {
			// Disposed so the window does not outlive the test.
			pi.dispose();
		}
	}
}
