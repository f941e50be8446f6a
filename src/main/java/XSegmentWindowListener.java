/*
 * Logs each activation event to xSegment_'s shared ps stream and, on opening, marks the owner's
 * window open via setWinOpen.
 */
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class XSegmentWindowListener extends WindowAdapter {
  private final xSegment_ owner;

  XSegmentWindowListener(xSegment_ owner) {
    this.owner = owner;
  }

  public void windowActivated(WindowEvent e) {
    xSegment_.ps.println("gaga"+e);
  }

  public void windowOpened(WindowEvent e) {
    xSegment_.setWinOpen(this.owner, true);
  }
}
