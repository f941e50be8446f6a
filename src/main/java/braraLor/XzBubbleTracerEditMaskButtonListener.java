/*
 * Opens the mask editor on the ROI image that belongs to the current pore image. If a detector
 * thread exists, it first waits for it to finish, takes its mask and clears every pixel also set
 * in outmsk, then loads that mask into the editor. Closing the editor window copies the add and
 * remove contours back to the tracer and sets changed only when they differ. The editor reference
 * is then cleared.
 */
package braraLor;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.JOptionPane;

import xjava.display.xImaEditor;

/**
 * 
 * Opens the mask editor on the ROI image.
 * 
 */
class XzBubbleTracerEditMaskButtonListener implements ActionListener {
  final xzBubbleTracer tracer;
  XzBubbleTracerEditMaskButtonListener(final xzBubbleTracer tracer) {
    super();
    this.tracer = tracer;
  }
  public void actionPerformed(final ActionEvent e) {

    if(tracer.filnamImaPore==null) {
      JOptionPane.showMessageDialog(null,"Please specify an image file.");
      return;
    }

    // The ROI name is built from the current image name, e.g. "a/b.png" becomes "a/bRoi.tif"; a
    // name with no dot makes lastIndexOf return -1 and substring throws.
    tracer.filnamImaPoreRoi=tracer.filnamImaPore.substring(0,tracer.filnamImaPore.lastIndexOf('.'))+"Roi.tif";

    if(!new File(tracer.filnamImaPoreRoi).exists()) {
      JOptionPane.showMessageDialog(null,"Image file '"+tracer.filnamImaPoreRoi+"' does not exist.  Define ROI first!");
      return;
    }

    // Only one mask editor is open at a time; pressing again while it is open does nothing.
    if(tracer.imageEditorMask==null) {

      if(tracer.bubbleDetectorThread!=null) {
        tracer.jFrame.getContentPane().setCursor(new Cursor(Cursor.WAIT_CURSOR));

        // Polls every 100 ms until the detector ends, blocking this handler meanwhile;
        // interruptions are ignored and the polling continues.
        while(tracer.bubbleDetectorThread.isAlive()) {
          try {
            Thread.sleep(100);
          } catch (InterruptedException ex) {
          }
        }
        tracer.automsk=tracer.bubbleDetectorThread.getMask();
        // extractRoiWriteToFile is called so outmsk is present before the loop reads it; with no
        // ROI rectangles it stays null and nothing is cleared.
        if(tracer.outmsk==null) {
          tracer.extractRoiWriteToFile();
        }
        // The loop runs over automsk's length, so outmsk must be at least that long.
        for(int u=0;tracer.outmsk!=null && u<tracer.automsk.length;u++) {
          if(tracer.outmsk[u]) {
            tracer.automsk[u]=false;
          }
        }
        tracer.jFrame.getContentPane().setCursor(Cursor.getDefaultCursor());
      }
      
      tracer.imageEditorMask=new xImaEditor(tracer.filnamImaPoreRoi);
      tracer.imageEditorMask.setPaintMode(2);
      // Mask slot 0 takes the automatic mask, and contour slots 1 and 2 hold the add and remove
      // contours that are read back on close.
      if(tracer.automsk!=null) {
        tracer.imageEditorMask.setMask(0,tracer.automsk);
      }
      tracer.imageEditorMask.setCont(1,tracer.contAdd);
      tracer.imageEditorMask.setCont(2,tracer.contRem);
      tracer.imageEditorMask.getViewer().setTitle(tracer.filnamImaPoreRoi);
      tracer.imageEditorMask.getViewer().addWindowListener(new WindowAdapter() {
        public void windowClosing(final WindowEvent e) {
          int[][][] ncontAdd=tracer.imageEditorMask.getCont(1);
          int[][][] ncontRem=tracer.imageEditorMask.getCont(2);
          if(!xImaEditor.isEqual(tracer.contAdd,ncontAdd) || !xImaEditor.isEqual(tracer.contRem,ncontRem)) {
            tracer.contAdd=ncontAdd;
            tracer.contRem=ncontRem;
            tracer.changed=true;
          }
          tracer.imageEditorMask.getViewer().dispose();
          // Clearing the reference lets the next button press open a fresh editor.
          tracer.imageEditorMask=null;
        }
      });
      
    }
  
  }
}
