import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * A top-level window for small drawing programs: closing it ends the program, and center() puts
 * it in the middle of the screen.
 */
public class ApplicationFrame extends Frame {

	/**
	 * Plain top-level AWT frame; the constructor without a title passes an empty string, so the
	 * title bar shows no text.
	 */
	public ApplicationFrame() {
		this("");
	}

	public ApplicationFrame(String title) {
		super(title);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				// The window is disposed first, then System.exit(0) ends the whole program, not
				// just this frame.
				dispose();
				System.exit(0);
			}
		});
	}

	public void center() {
		Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension size = getSize();
		// Example: screen width 1920 and frame width 800 give x = 560; a frame wider than the
		// screen gets a negative x.
		setLocation((screen.width - size.width) / 2, (screen.height - size.height) / 2);
	}
}
