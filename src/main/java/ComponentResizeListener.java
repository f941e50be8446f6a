import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

/**
 * Action-Listener for ComponentEvents with results on resize
 * @see  ComponentEvent
 * @see  ComponentAdapter
 *
*/
class ComponentResizeListener extends ComponentAdapter {

/** The applet object of type xPiApplet */
  private final xPiApplet applet;

/**
 * Constructor Initializing the object
 * @param appl xPiApplet Applet object
 */
  ComponentResizeListener(xPiApplet appl) {applet = appl;}

/**
 * Override function which is part of ComponentAdapter class
 * @param e ComponentEvent Event object
 * @see  ComponentEvent
 */
@Override
  public void componentResized(ComponentEvent e) {
      // Keeps the text area at 9 px less than the frame width and 63 px less than its height, as
      // set in init, and keeps Cancel 100 px from the right edge.
      applet.jscrollpane1.setSize(new Dimension(applet.frame.getWidth()-9, applet.frame.getHeight()-63));
      applet.jtextarea1.setSize(new Dimension(applet.jscrollpane1.getWidth(), applet.jscrollpane1.getHeight()));
      applet.jbutton2.setLocation(new Point(applet.frame.getWidth()-100, 0));
  }
}
