import java.awt.TextField;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 *  Window listener that writes the cluster file path back into the dialog
 *
 */
class XClusterImageWindowListener extends WindowAdapter {

  /**
   * The host plugin whose dialog receives the cluster file path.
   */
  private final xCluster_Image host;

  /**
   *  Constructor taking host class as argument
   *
   * @param   host the host class
   */
  XClusterImageWindowListener(xCluster_Image host) {
    // Kept so windowClosing can reach host.gd; the path goes into the dialog's second string
    // field, at index 1.
    this.host = host;
  }

  /**
   *  Action to be performed when the watched window is being closed
   *
   * @param   we window event
   */
  public void windowClosing(WindowEvent we) {
    ((TextField) host.gd.getStringFields().elementAt(1)).setText(xCluster_Image.clustFile);
  }
}
