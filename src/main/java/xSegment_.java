import java.awt.List;
import java.io.PrintStream;

/**
 * Owner of the listener XSegmentWindowListener and the thread xRunner: the state they reach. The plug-in
 * itself is not in the tree.
 */
class xSegment_ {

  static PrintStream ps = System.out;
  /**
   * entries starts empty, so xRunner adds nothing until it is replaced.
   */
  static String[] entries = new String[0];

  List[] lists = {new List()};
  boolean winOpen = false;

  static List[] getLists(xSegment_ x) {
    return x.lists;
  }

  static String[] getEntries() {
    return entries;
  }

  /**
   * Returns the value just stored, so the call can stand inside an expression.
   */
  static boolean setWinOpen(xSegment_ x, boolean b) {
    return x.winOpen = b;
  }
}
