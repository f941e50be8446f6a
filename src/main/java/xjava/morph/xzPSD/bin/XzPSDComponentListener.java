/*
 * Lays out the main frame on every resize. The file field and the look-and-feel box follow the
 * right edge, the threshold pane keeps a fixed height of 120, and the log pane fills the space
 * below it. The frame is then held to at least 880 wide and 304 high (less on short screens), and
 * both threshold sliders are resized.
 */
package xjava.morph.xzPSD.bin;

import java.awt.Toolkit;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JScrollBar;

class XzPSDComponentListener extends ComponentAdapter {
    private final xzPSD psd;

    XzPSDComponentListener(xzPSD psd) {
        this.psd = psd;
    }

    public void componentResized(ComponentEvent e) {
		psd.jTextFieldFile.setSize(psd.jFrame.getWidth() - psd.jTextFieldFile.getX() - 10, 20);
		psd.jComboBoxLookAndFeel.setBounds(psd.jFrame.getWidth() - 185, 30, psd.jComboBoxLookAndFeel
				.getWidth(), psd.jComboBoxLookAndFeel.getHeight());

		final int newheight = 120;
		psd.jScrollPaneThres.setSize(psd.jScrollPaneThres.getWidth(), newheight);

		final int newmvy = psd.jScrollPaneThres.getY() + newheight + 4;
		psd.jScrollPaneLogInfo.setLocation(3, newmvy);
		// Example: a threshold pane at y 60 puts the log top at 184; a 304-high frame leaves 84,
		// which is raised to the floor of 90.
		int logheight = psd.jFrame.getHeight() - newmvy - 36;
		if (logheight < 90) logheight = 90;
		psd.jScrollPaneLogInfo.setSize(psd.jFrame.getWidth() - 13, logheight);

		psd.jTextAreaLogInfo.setSize(psd.jFrame.getWidth() - 13, 90);
		String s = psd.jTextAreaLogInfo.getText();
		psd.jTextAreaLogInfo.setText(s);

		// keep the log scrolled to the end
		final JScrollBar sb2 = psd.jScrollPaneLogInfo.getVerticalScrollBar();
		sb2.setValue(sb2.getMaximum());

		psd.jFrameRect = psd.jFrame.getBounds();

		// enforce a minimum frame size
		if (psd.jFrame.getWidth() < 880)
			psd.jFrameRect.width = 880;
		else
			psd.jFrameRect.width = psd.jFrame.getWidth();

		 int newhei = 304;
		 int screeny = Toolkit.getDefaultToolkit().getScreenSize().height;
		 // On a screen shorter than 304, for example 300 high, the minimum height becomes 300 -
		 // 126 = 174.
		 if(newhei > screeny) newhei = screeny - 126;
		
		 if (psd.jFrame.getHeight() < newhei)
		  psd.jFrameRect.height = newhei;
		 else psd.jFrameRect.height = psd.jFrame.getHeight();

		 psd.jFrame.setBounds(psd.jFrameRect);

		// Skipped while the content pane has no size yet; otherwise a content pane 1000 wide gives
		// a threshold pane 848 wide.
		if( psd.jContentPane.getWidth()>0 &&  psd.jContentPane.getHeight()>0){
		        psd.jScrollPaneThres.setSize(psd.jContentPane.getWidth() - 152, psd.jScrollPaneThres.getHeight());
	    		}

        psd.sliderLowThresTh.doResize();
        psd.sliderHighThresTh.doResize();
    }
}
