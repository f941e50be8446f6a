package xjava.utilities;

import ij.IJ;
import ij.gui.GenericDialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;
import java.awt.ScrollPane;
import java.awt.event.ActionEvent;

import javax.swing.UIManager;

/**
 * The dialog is made non-modal, and the calling thread is blocked on this object's monitor until
 * OK or Cancel is pressed.
 */
public class xNonBlockingGenericDialog extends GenericDialog{

	xNonBlockingGenericDialog thisWindow = this;

	/** Creates a new xNonBlockingGenericDialog with the specified title. */
	public xNonBlockingGenericDialog(String title){
		super(title, null);
		setModal(false); // does not wait for user input
	}
	
	/** Displays the dialog box and waits until it is OKed or canceled. */
	public synchronized void showDialog(){
		super.showDialog();
		// wait releases this monitor, so actionPerformed can take the lock and call notify.
		try { wait(); } catch (InterruptedException e) {} // wait for user to input data
	}
	
	/** Displays the dialog box in a scrollable window and waits until it is OKed or canceled. */
	public synchronized void showScrollDialog(){
		addScrollBars();
		super.showDialog();
		try { wait(); } catch (InterruptedException e) {} // wait for user to input data
	}
	

	
	/** Wakes up the waiting thread once the dialog was OKed or canceled. **/
	public synchronized void actionPerformed(ActionEvent e){
		super.actionPerformed(e);
		
		// Only OK or Cancel wakes the waiter; other button events leave it blocked.
		if (wasOKed() || wasCanceled())
			notify();
	}
	
	/** Wakes up the waiting thread whenever the dialog is closed. **/
	public void dispose(){
		super.dispose();
		synchronized (this){
			notify();
		}
	}
	
	
	
	/** Moves all components of the dialog into a scrollable panel. **/
	private void addScrollBars(){
		// Assumes the dialog uses a GridBagLayout and has at least one component, because g[size -
		// 1] is read below.
		GridBagLayout gb = (GridBagLayout) getLayout();
		int size = getComponentCount();
		// Collect all components with their constraints
		Component[] c = new Component[size];
		GridBagConstraints[] g = new GridBagConstraints[size];
		for (int i = 0; i < size; i++){
			c[i] = getComponent(i);
			g[i] = gb.getConstraints(c[i]);
		}
		// Empty the container
		removeAll();
		// Constraints were copied before removeAll so every component keeps its grid position in
		// the new panel.
		gb.invalidateLayout(this);
		
		// Add them to the crunch panel
		Panel crunch = new Panel();
		GridBagLayout crunchBag = new GridBagLayout();
		crunch.setLayout(crunchBag);
		for (int i = 0; i < size; i++){
			crunchBag.setConstraints(c[i], g[i]);
			crunch.add(c[i]);
		}
		
		// Add an empty label at the end as bottom margin
		Label l = new Label("");
		// A 50-point empty label adds bottom margin below the last row.
		Font f = new Font((String) null, Font.PLAIN, 50);
		l.setFont(f);
		GridBagConstraints constraints = new GridBagConstraints();
		constraints.gridy = g[size - 1].gridy + 1;
		crunch.add(l, constraints);
		
		// Pack the crunch panel in a scrap frame to find out its preferred size
		Frame scrap = new Frame();
		scrap.setLayout(new BorderLayout());
		scrap.add(crunch, BorderLayout.CENTER);
		scrap.pack();
		Dimension tot = crunch.getSize();
		// Dispose the scrap frame
		scrap.remove(crunch);
		scrap.dispose();
		
		// Adjust the size, limited to a part of the screen
		tot.width += 100 + 20 + 20;
		Dimension screen = IJ.getScreenSize();
		int maxWidth = 9 * screen.width / 10;
		int height = 8 * screen.height / 10;
		if (tot.width > maxWidth)
			tot.width = maxWidth;
		thisWindow.setSize(new Dimension(tot.width, height));
		
		// Create scrolling panel
		ScrollPane sp = new xNonBlockingGenericDialogScrollPane(this, ScrollPane.SCROLLBARS_AS_NEEDED);
		
		// Use the default control color as background
		Color c2 = UIManager.getColor("control");
		crunch.setBackground(c2);
		sp.setBackground(c2);
		
		// Setup the scrolling panel
		sp.add(crunch);
		sp.validate();
		sp.setScrollPosition(0, 0);
		sp.setWheelScrollingEnabled(true);
		
		// A new panel to place the scrollPane
		Panel p = new Panel();
		
		if (IJ.isMacOSX() && IJ.isJava17()){
			// Slightly darker background on Mac OS X with Java 1.7
			float darken = 0.92f;
			float[] hsb = Color.RGBtoHSB(c2.getRed(), c2.getGreen(), c2.getBlue(), null);
			p.setBackground(Color.getHSBColor(hsb[0], hsb[1], darken * hsb[2]));
		}
		
		p.add(sp);
		
		gb.setConstraints(p, new GridBagConstraints(GridBagConstraints.RELATIVE, GridBagConstraints.RELATIVE, GridBagConstraints.REMAINDER, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		add(p);
	}
}
