/*
 * Sets the owner's winOpen flag to true once the window opens; nothing here ever resets it.
 */
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class XSegmentPhasesWindowListener extends WindowAdapter {
  private final xSegment_Phases owner;

  XSegmentPhasesWindowListener(xSegment_Phases owner) {
    this.owner = owner;
  }

  public void windowOpened(WindowEvent e) {
    this.owner.winOpen = true;
  }
}
