/**
 * Owner of the listener XSegmentPhasesWindowListener: the state it reaches. The plug-in itself is not in
 * the tree.
 */
class xSegment_Phases {

  /**
   * Each instance has its own flag, false until set.
   */
  boolean winOpen = false;
}
