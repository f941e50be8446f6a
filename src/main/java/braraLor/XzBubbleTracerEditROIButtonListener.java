/*
 * Opens a rectangle editor on the pore image, preloaded with rectsPore, once it has checked that
 * an image name is set and that the file exists. When the editor window closes, changed rectangles
 * are stored back, the ROI is extracted again through extractRoiWriteToFile and the tracer is
 * marked changed.
 */
package braraLor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.JOptionPane;

import xjava.display.xImaEditor;

/**
 * 
 * Opens the rectangle editor on the pore image.
 * 
 */
class XzBubbleTracerEditROIButtonListener implements ActionListener {
  final xzBubbleTracer tracer;
  XzBubbleTracerEditROIButtonListener(final xzBubbleTracer tracer) {
    super();
    this.tracer = tracer;
  }
  public void actionPerformed(final ActionEvent e) {
    if(tracer.filnamImaPore==null) {
      JOptionPane.showMessageDialog(null,"Please specify an image file.");
      return;
    }

    if(!new File(tracer.filnamImaPore).exists()) {
      JOptionPane.showMessageDialog(null,"Image file '"+tracer.filnamImaPore+"' does not exist.");
      return;
    }

    // A second press while the editor is open does nothing.
    if(tracer.imageEditorRect==null) {
      tracer.imageEditorRect=new xImaEditor(tracer.filnamImaPore);
      tracer.imageEditorRect.setPaintMode(1);
      tracer.imageEditorRect.setRec(tracer.rectsPore);
      tracer.imageEditorRect.getViewer().setTitle(tracer.filnamImaPore);
      tracer.imageEditorRect.getViewer().addWindowListener(new WindowAdapter() {
        public void windowClosing(final WindowEvent e) {
          int[][] rec=tracer.imageEditorRect.getRec();
          // If the rectangles are unchanged, the ROI is not extracted again and the changed flag
          // stays as it was.
          if(!xImaEditor.isEqual(tracer.rectsPore,rec)) {
            tracer.rectsPore=rec;
            tracer.extractRoiWriteToFile();
            tracer.changed=true;
          }
          tracer.imageEditorRect.getViewer().dispose();
          tracer.imageEditorRect=null;
        }
      });
    }
  
  }
}
