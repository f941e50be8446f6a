/*
 * Forwards each resize event to the owner's doResize; other component events use the adapter's
 * empty handlers.
 */
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

class XSegmentPhases3DComponentListener extends ComponentAdapter {
  private final xSegment_Phases_3D owner;

  XSegmentPhases3DComponentListener(xSegment_Phases_3D owner) {
    this.owner = owner;
  }

  public void componentResized(ComponentEvent evt) {
    this.owner.doResize();
  }
}
