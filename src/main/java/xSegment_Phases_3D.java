import java.awt.Frame;

/**
 * Owner of the listener XSegmentPhases3DComponentListener: the member it reaches. The plug-in itself is not
 * in the tree.
 */
class xSegment_Phases_3D extends Frame {

  /** Lays the window out again after the watched component was resized. */
  void doResize() {
    // Only validates; it neither repaints nor resizes the frame.
    validate();
  }
}
