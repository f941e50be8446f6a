package xjava.display;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Window listener of the viewer of the stand-alone xImaEditor: closing the window ends the
 * program (the mask is saved with Ctrl+S before).
 */
class XImaEditorWindowListener extends WindowAdapter {
  private final xImaEditor owner;

  XImaEditorWindowListener(xImaEditor owner) {
    this.owner = owner;
  }

  public void windowClosing(WindowEvent e) {
    // No save happens here, so mask edits not saved with Ctrl+S are lost.
    System.exit(0);
  }
}
