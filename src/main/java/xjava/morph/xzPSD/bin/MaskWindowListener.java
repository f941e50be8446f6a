/*
 * When the mask editor window closes, copies its add and remove containment arrays (codes 1 and 2)
 * back into the shared xzPSD state and sets the changed flag only if either array differs, then
 * disposes the viewer.
 */
package xjava.morph.xzPSD.bin;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import xjava.display.xImaEditor;

class MaskWindowListener extends WindowAdapter {
    private final XzPSDEditMaskButtonListener action;
    MaskWindowListener(XzPSDEditMaskButtonListener action) {
        this.action = action;
    }

    public void windowClosing(WindowEvent e) {
      // ascii-containment verwalten
      int[][][] contAdd = action.psd.imageEditorMask.getCont(1);
      int[][][] contRem = action.psd.imageEditorMask.getCont(2);
      
      if(!xImaEditor.isEqual(action.psd.contAdd, contAdd) || ! xImaEditor.isEqual(action.psd.contRem, contRem)) {
  		action.psd.contAdd = contAdd;
  		action.psd.contRem = contRem;
  		action.psd.changed = true;
      }
      
      action.psd.imageEditorMask.getViewer().dispose();
      // Clearing the reference lets the edit-mask button open a new editor.
      action.psd.imageEditorMask = null;
    }
}
