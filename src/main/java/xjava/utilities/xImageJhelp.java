package xjava.utilities;

import ij.gui.GenericDialog;
import ij.text.TextWindow;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.Panel;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

/**
 * Adds a help button that opens the given text in a separate window. The button goes on an ImageJ
 * GenericDialog or on a Swing panel.
 */
public class xImageJhelp implements ActionListener {
	/** Private variables */
	private GenericDialog gd;
	private JPanel jp;
	private GridBagConstraints gridBagConstr;
	private String hlpText;
	private TextWindow tw;

	/** Main constructor for a GenericDialog gd with help text helpText. */
	public xImageJhelp(GenericDialog gd, String strHelpText) {
		this.gd = gd;
		this.hlpText = strHelpText;
	}

	/**
	 * Overloaded constructor for adding help button to a panel jp with
	 * constraints gridBagConstr and help text helpText.
	 */
	public xImageJhelp(JPanel jp, GridBagConstraints gridBagConstr,
			String strHelpText) {
		this.jp = jp;
		this.gridBagConstr = gridBagConstr;
		this.hlpText = strHelpText;
	}

	/** Method for creating a help button component. */
	public void createHelpButton() {
		JButton jb;
		String javaVersion = System.getProperties()
				.getProperty("java.version");

		Class classReference = (xImageJhelp.class);
		URL image = classReference.getResource("Feature_Help.gif");
		// accepts both "1.x..." and "9", "11.0.2", ... version strings
		String[] versionParts = javaVersion.split("[^0-9]+");
		int majorVersion = Integer.parseInt(versionParts[0]);
		// The icon is used only on 1.6 or later and only when the resource is found. Otherwise the
		// button falls back to a text label.
		if ((majorVersion > 1 || majorVersion == 1 && versionParts.length > 1
				&& Integer.parseInt(versionParts[1]) >= 6)
				&& image != null) {
			ImageIcon ii = new ImageIcon(image);
			jb = new JButton(ii);
		} else
			jb = new JButton("???");
		// The negative bottom inset pulls the following dialog content up to overlap the button's
		// panel.
		Insets ins = new Insets(0, 0, -52, 105);
		jb.setBackground(Color.pink);

		jb.addActionListener(this);
		jb.setVerticalTextPosition(SwingConstants.BOTTOM);
		jb.setHorizontalTextPosition(SwingConstants.CENTER);
		jb.setIconTextGap(0);
		jb.setMargin(new Insets(0, 0, 0, 0));
		jb.setBorder(new EmptyBorder(new Insets(0, 0, 0, 0)));
		Panel p = new Panel();
		p.add(jb);

		// The dialog takes precedence when both a dialog and a panel are set.
		if (gd != null)
			gd.addPanel(p, GridBagConstraints.EAST, ins);
		else if (jp != null)
			jp.add(jb, gridBagConstr);
	}

	/**
	 * Method for waiting until the dialog is OKed or cancelled; returns false
	 * if cancelled.
	 */
	public boolean waitForOk() {
		// Polls every 500 ms and blocks the calling thread until the dialog is OKed or cancelled.
		// It must not run on the thread that handles the dialog.
		while (true) {
			if (gd.wasOKed())
				return true;
			if (gd.wasCanceled())
				return false;
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				// Interruption is not expected here and becomes an unchecked error.
				throw new AssertionError(e);
			}
		}
	}

	/** Method called when button pressed. */
	public void actionPerformed(ActionEvent e) {
		if (tw == null) {
			(new xHelpThread(this, hlpText, tw)).start();
		}
	}

	/** Inner class to be executed in a thread. */
	static class xHelpThread extends Thread {
		TextWindow tw;
		public String helpText;
		private final xImageJhelp owner;

		public xHelpThread(xImageJhelp owner, String helpText, TextWindow tw) {
			this.owner = owner;
			this.helpText = helpText;
			this.tw = tw;
		}

		public void run() {
			tw = new TextWindow("Help", helpText, 500, 800);
			Dimension ss = Toolkit.getDefaultToolkit().getScreenSize();
			double ssx = ss.getWidth();
			double ssy = ss.getHeight();
			Point pl = tw.getLocationOnScreen();
			int twd = tw.getWidth();
			int tht = tw.getHeight();
			// Shift the window 500 px right and 8 px down, then clamp it so it stays on screen.
			int x = (int) pl.getX() + 500;
			int y = (int) pl.getY() + 8;
			if (x + twd > ssx)
				x = (int) ssx - twd;
			if (y + tht > ssy)
				y = (int) ssy - tht + 10;
			tw.setLocation(x, y);
			tw.addWindowListener(new WindowAdapter() {
				public void windowClosing(WindowEvent e) {
					// Clears the reference when the user closes the window.
					tw = null;
				}
			}); // reset help text window
			tw.requestFocus();
		}
	}
}
