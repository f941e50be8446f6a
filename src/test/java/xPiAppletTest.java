/*
 * Both tests put "10" in the xPiApplet window's text field and click its "Go" button on the event
 * thread, then poll jtextarea1 until its text starts with the digits of pi. The first test starts
 * the program through main and finds its frame among the open frames. The second builds the frame
 * directly and installs a RepaintManager that records each component whose repaint is requested
 * off the event thread, expecting none.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** xPiApplet: the window and its buttons work where the Windows look is missing. */
class xPiAppletTest {

	@Test
	void goComputesPiOffWindows() throws Exception {
		xPiApplet.main(new String[0]);
		xPiApplet pi = null;
		// pi stays null if main opened no xPiApplet frame.
		for (Frame f : Frame.getFrames())
			if (f instanceof xPiApplet) pi = (xPiApplet) f;
		try {
			assertTrue(pi.isVisible());
			final xPiApplet app = pi;
			SwingUtilities.invokeAndWait(() -> {
				for (Component c : app.getContentPane().getComponents())
					if (c instanceof JTextField) ((JTextField) c).setText("10");
				for (Component c : app.getContentPane().getComponents())
					if (c instanceof JButton && ((JButton) c).getText().equals("Go")) ((JButton) c).doClick();
			});
			// Polls at most 50 times with 100 ms pauses, about five seconds in all.
			for (int i = 0; i < 50 && !pi.jtextarea1.getText().startsWith("3.141592653"); i++)
				Thread.sleep(100);
			assertTrue(pi.jtextarea1.getText().startsWith("3.141592653"), pi.jtextarea1.getText());
		} finally {
			pi.dispose();
		}
	}

	@Test
	void theWorkerRepaintsOnlyThroughTheEventThread() throws Exception {
		xPiApplet pi = new xPiApplet();
		List<String> offEdt = new CopyOnWriteArrayList<>();
		RepaintManager old = RepaintManager.currentManager(pi);
		try {
			SwingUtilities.invokeAndWait(() -> {
				RepaintManager.setCurrentManager(new RepaintManager() {
					@Override
					public void addDirtyRegion(JComponent c, int x, int y, int w, int h) {
						// Only requests made off the event dispatch thread are recorded; the
						// repaint itself still goes through the superclass.
						if (!SwingUtilities.isEventDispatchThread()) offEdt.add(c.getClass().getSimpleName());
						super.addDirtyRegion(c, x, y, w, h);
					}
				});
				for (Component c : pi.getContentPane().getComponents())
					if (c instanceof JTextField) ((JTextField) c).setText("10");
				for (Component c : pi.getContentPane().getComponents())
					if (c instanceof JButton && ((JButton) c).getText().equals("Go")) ((JButton) c).doClick();
			});
			// Waits up to about five seconds for the text area's foreground to turn green.
			for (int i = 0; i < 50 && !Color.green.equals(pi.jtextarea1.getForeground()); i++)
				Thread.sleep(100);
			// An empty task queued behind any pending repaint events makes them run before the
			// recorded list is checked.
			SwingUtilities.invokeAndWait(() -> {});
			assertTrue(pi.jtextarea1.getText().startsWith("3.141592653"), pi.jtextarea1.getText());
			assertEquals(List.of(), offEdt);
		} finally {
			// Restoring the previous manager keeps the recording one out of later tests.
			RepaintManager.setCurrentManager(old);
			pi.dispose();
		}
	}
}
