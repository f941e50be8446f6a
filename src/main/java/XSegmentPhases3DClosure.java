import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

class XSegmentPhases3DClosure extends ComponentAdapter {
  private final xSegment_Phases_3D this$0;

  XSegmentPhases3DClosure(xSegment_Phases_3D this$0) {
    this.this$0 = this$0;
  }

  public void componentResized(ComponentEvent evt) {
    // Every resize of the watched component triggers the owner's doResize.
    this.this$0.doResize();
  }
}
