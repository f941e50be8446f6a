package braraLor;

import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import xjava.display.xDisplay;

/**abstract base class for the bubble detection; holds the size of the
 *   bubble image, the image, the mask of the bubble and the log output.
 * This class needs to be derived.
 */

public abstract class xBubbleDetector extends Thread {
	/**size in x-dimension of bubble image*/
	int mx;
	/**size in y-dimension of bubble image*/
	int my;
	/**bubble image*/
	int[] ima;
	/**set when the process has been aborted*/
	boolean canceled = false;
	/**whether the abort message has already been printed*/
	boolean cancelMessage = false;
	/**Mask which defines the shape of the bubble*/
	boolean[] msk;
	/**
	 * Holds whether log output is printed; set by subclasses.
	 */
	boolean printLog;
	/**textArea where log information from own log should be fetched and saved to*/
	JTextArea jTextAreaLogInfo;
	/**scrollPane where the logInfo in scrolled*/
	JScrollPane jScrollPaneLogInfo;
	/**List of added xDisplays*/
	xDisplay[] displays;
	
	/**Daten-Feld canceled liefern
	 * @return canceled ob der aktuelle Prozess abgebrochen wurde
	 */
	public boolean getCanceled() {
		// The abort message is logged at most once, on the first query after cancelling.
		if(canceled && !cancelMessage) {
			addPrintLog("process aborted");
			cancelMessage = true;
		}
		
		// canceled is only ever set, never cleared, so a detector stays cancelled.
		return canceled; 
	}
	
	/**@return mx Breite des aktuellen Bildausschnitts*/
	public int getMx() {return mx;}
	/**@return my Hoehe des aktuellen Bildausschnitts*/
	public int getMy() {return my;}
	/**@return msk Feld mit der Blasenform*/
	public boolean[] getMask() {return msk;}
	public xDisplay[] getDisplays() {
		return displays;
	}
	/**setzt Daten-Feld canceled
	 */
	public void setCanceled() {this.canceled = true;}
	/**Daten-Feld msk setzen
	 * @param msk Feld mit der aktuellen Blasenform
	 */
	public void setMask(boolean[] msk) {this.msk = msk;}
	
	/**loads needed log information from own log to JTextArea to be able to show it on the display*/
	public void addPrintLog(String printLog) {
		//only if we need to load informations on Gui system (JText etc)
		if(this.jTextAreaLogInfo != null) {
			// The line break goes before the text, so the area never ends with an empty line.
			printLog = "\r\n" + printLog;
			//append last section
			this.jTextAreaLogInfo.append(printLog);
			//update jScrollPane to stick on last logInfo
			JScrollBar sbVertical = this.jScrollPaneLogInfo.getVerticalScrollBar();
			// Scrolling to the maximum keeps the newest entry visible; jScrollPaneLogInfo must be
			// set whenever jTextAreaLogInfo is.
			sbVertical.setValue(sbVertical.getMaximum());
			//repaint other needed components
			this.jTextAreaLogInfo.repaint();
		} else {
			// Without a text area the log goes to the console with no added line break.
			System.out.println(printLog);
		}
	}

	/**Adds the xDiplay disp to the array displays
	 * @param disp
	 */
	public void addDisplay(xDisplay disp) {
		// A null list is treated as empty, so the first call yields a one-element array.
		if (displays == null)
			displays = new xDisplay[0];
		
		//copy all elements of array into help-field
		xDisplay[] helpDisplays = new xDisplay[this.displays.length + 1];
		// Each call copies the whole array into one a slot larger; null displays are stored as
		// given.
		System.arraycopy(this.displays, 0, helpDisplays, 0, this.displays.length);
		helpDisplays[this.displays.length] = disp;
		
		//assign new list of displays
		this.displays = helpDisplays;
	}

}
