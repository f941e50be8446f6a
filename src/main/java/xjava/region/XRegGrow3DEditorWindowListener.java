/*
 * When the editor window closes, saves the editor's current point into the owner's startxyz2,
 * disposes the editor's viewer, and clears the owner's editPnts flag.
 */
package xjava.region;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class XRegGrow3DEditorWindowListener extends WindowAdapter {
  private final xRegGrow3D owner;

  XRegGrow3DEditorWindowListener(xRegGrow3D owner) {
    this.owner = owner;
  }

  public void windowClosing(WindowEvent e) {
    owner.startxyz2 = owner.editor.getPnt();
    owner.editor.getViewer().dispose();
    owner.editPnts = false;
  }

}
