/*
 * Shows a one-field dialog on a daemon thread and waits up to five seconds for it to appear. It
 * then sends a window-closing event through the event queue, and checks that the showing thread
 * ends and the dialog reports cancelled.
 */
package xjava.utilities;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.EventQueue;
import java.awt.event.WindowEvent;

import org.junit.jupiter.api.Test;

class xNonBlockingGenericDialogTest {

  @Test
  void closingTheWindowReleasesTheWaitingThread() throws Exception {
    xNonBlockingGenericDialog gd = new xNonBlockingGenericDialog("t");
    gd.addNumericField("a", 1, 0);
    Thread t = new Thread(gd::showDialog);
    t.setDaemon(true);
    t.start();
    for (int i = 0; i < 100 && !gd.isShowing(); i++) Thread.sleep(50);
    EventQueue.invokeAndWait(() -> gd.windowClosing(new WindowEvent(gd, WindowEvent.WINDOW_CLOSING)));
    t.join(5000);
    assertFalse(t.isAlive());
    assertTrue(gd.wasCanceled());
  }
}
