import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Action-Listener for WindowEvents to react on closing from system
 * @see  WindowEvent
 * @see  WindowAdapter
 *
*/
class WindowCloseListener extends WindowAdapter {

/** The applet object of type xPiApplet */
  private final xPiApplet applet;

/** 
 * Constructor Initializing the object
 * @param appl xPiApplet Applet object
 */
  WindowCloseListener(xPiApplet appl) {applet = appl;}

/**
 * Override function which is part of WindowAdapter class
 * @param e WindowEvent Event object
 * @see  WindowEvent
 *
 */
@Override
  public void windowClosing(WindowEvent e) {
    // Ends the whole process, including any running calculation thread.
    applet.setVisible(false);
    applet.dispose();
    System.exit( 0 );
  }

}
