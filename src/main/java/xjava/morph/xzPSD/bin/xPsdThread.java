/*
 * Runs one pore size evaluation on its own thread. The constructor stores every input in public
 * fields, and run picks the continuous or discrete path of xPsdCalc, logs a completion line,
 * resets the frame's cursor and scrolls the log to the end.
 */
package xjava.morph.xzPSD.bin;

import java.awt.Cursor;

import javax.swing.JFrame;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class xPsdThread extends Thread {
    public boolean continuous = false;
    public String  imafilnam  = null;
    public int mx; public int my;
    public double dx = 1.0; public double dy = 1.0;
    public boolean[] msk = null;
    public double radint = 1.0;
    public String ofilnam = null;
    public int borderCorr = 2;

    public JTextArea jTextAreaLogInfo = null;
    public JScrollPane jScrollPaneLogInfo = null;

    public JFrame jFrame = null;

    public xPsdThread (
        boolean continuous, String  imafilnam, int mx, int my, double dx, double dy, boolean[] msk,
        double radint, String ofilnam, int borderCorr,
        JFrame jFrame, JTextArea jTextAreaLogInfo, JScrollPane jScrollPaneLogInfo
    ) {
        this.continuous = continuous;
        this.imafilnam = imafilnam;
        this.mx = mx;
        this.my = my;
        this.dx = dx;
        this.dy = dy;
        this.msk = msk;
        this.radint = radint;
        this.ofilnam = ofilnam;
        this.borderCorr = borderCorr;
        this.jFrame = jFrame;
        this.jTextAreaLogInfo = jTextAreaLogInfo;
        this.jScrollPaneLogInfo = jScrollPaneLogInfo;
    }
    /**
     * After the evaluation this dereferences the frame, text area and scroll pane, so all three
     * must be non-null even though xPsdCalc itself accepts a missing log.
     */
    public void run () {
        if (continuous)
            xPsdCalc.calcPSD(imafilnam, mx, my, msk, radint, dx, dy, ofilnam, jTextAreaLogInfo, jScrollPaneLogInfo);
        else
            xPsdCalc.calcClassPSD2D(
                imafilnam, mx, my, msk, radint, dx, dy, borderCorr,
                ofilnam, jTextAreaLogInfo, jScrollPaneLogInfo
            );

        String text_message;
    // The message names the output file when there is one; otherwise the statistics went to the
    // log.
    if (ofilnam != null) {
    text_message = "...statistics calculated in "+ofilnam+"\r\n";
  } else {
    text_message = "\r\n...statistics calculated\r\n";
  }
    xPsdCalc.addPrintLog(text_message,
        jTextAreaLogInfo, jScrollPaneLogInfo
    );

        jFrame          .getContentPane().setCursor(Cursor.getDefaultCursor());
        JScrollBar vScrollB = jScrollPaneLogInfo.getVerticalScrollBar();
        vScrollB        .setValue(vScrollB.getMaximum());
        vScrollB        .updateUI();
        jTextAreaLogInfo.repaint ();
    }
}
