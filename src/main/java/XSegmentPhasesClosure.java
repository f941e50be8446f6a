import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class XSegmentPhasesClosure extends WindowAdapter {
  private final xSegment_Phases this$0;

  XSegmentPhasesClosure(xSegment_Phases this$0) {
    this.this$0 = this$0;
  }

  public void windowOpened(WindowEvent e) {
    // Marks the owner's window as open.
    this.this$0.winOpen = true;
  }
}
