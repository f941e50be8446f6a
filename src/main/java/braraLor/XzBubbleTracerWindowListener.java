/*
 * Handles closing of the main frame. It first saves rectangles and contours from any open editor
 * and disposes those editor windows, then asks for confirmation when parameters are unsaved. On
 * OK, or when nothing changed, it flushes and closes the standard streams, cleans the redirect
 * files with the tracer's prefixes in the working directory and exits.
 */
package braraLor;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import xjava.utilities.xRedirectStd;

/**
 *  Exit-button of Frame application, here really close everything incl. running threads
 */
class XzBubbleTracerWindowListener extends WindowAdapter {
  private final xzBubbleTracer tracer;
  
  XzBubbleTracerWindowListener(final xzBubbleTracer tracer) {
    super();

    this.tracer = tracer;
  }
  public void windowClosing(final WindowEvent e) {
    if(tracer.imageEditorRect!=null) {
      tracer.rectsPore=tracer.imageEditorRect.getRec();
      tracer.imageEditorRect.getViewer().dispose();
      tracer.imageEditorRect=null;
    }
    if(tracer.imageEditorMask!=null) {
      tracer.contAdd=tracer.imageEditorMask.getCont(1);
      tracer.contRem=tracer.imageEditorMask.getCont(2);
      tracer.imageEditorMask.getViewer().dispose();
      tracer.imageEditorMask=null;
    }

    int ret=0;

    if(tracer.changed) {
      ret=JOptionPane.showConfirmDialog(null,"Parameters changed without saving, do you really want to exit?","alert",
              JOptionPane.OK_CANCEL_OPTION);
    }
      
    // A result of 0 is OK; Cancel or dismissing the dialog gives a nonzero result and skips the
    // exit.
    if(ret==0) {
      System.err.flush();
      System.out.flush();
      System.err.close();
      System.out.close();
      xRedirectStd.cleanAllRedirects(".","xzBubbleTracerErr_",".txt");
      xRedirectStd.cleanAllRedirects(".","xzBubbleTracerOut_",".txt");
      System.exit(0);
    }
    
    // When the exit is declined, the frame is set not to close, so it stays open.
    tracer.jFrame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
  }
}
