/*
 * Re-lays out the main frame whenever it is resized. It fits the file and parameter fields to the
 * new width and pins the two combo boxes near the right edge. It sizes whichever editor pane the
 * editor combo box selects, puts the log pane beneath it, and keeps the frame at or above a
 * minimum size. It then re-sizes every slider combination to the new pane widths.
 */
package braraLor;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JScrollBar;

/**
 *  Resize of Frame
 */
class XzBubbleTracerComponentListener extends ComponentAdapter {
  private final xzBubbleTracer tracer;
  
  XzBubbleTracerComponentListener(final xzBubbleTracer tracer) {
    super();

    this.tracer = tracer;
  }
  public void componentResized(final ComponentEvent e) {
    tracer.jTextFieldFile.setSize(tracer.jFrame.getWidth()
                            -tracer.jTextFieldFile.getX()
                            -10,20);
    tracer.jTextFieldParam.setSize(tracer.jFrame.getWidth()
                            -tracer.jTextFieldParam.getX()
                            -10,20);
    tracer.jComboBoxEditor.setBounds(tracer.jFrame.getWidth()-185,55,
                                                tracer.jComboBoxEditor.getWidth(),
                                                tracer.jComboBoxEditor.getHeight());
    tracer.jComboBoxLookAndFeel.setBounds(tracer.jFrame.getWidth()-185,80,
                                                tracer.jComboBoxLookAndFeel.getWidth(),
                                                tracer.jComboBoxLookAndFeel.getHeight());


    // The editor area gets the height below the threshold pane's top minus 130 pixels; e.g. frame
    // height 600 with the pane at y=100 gives 370, capped below at the visible panel's height plus
    // 2.
    int raumY=tracer.jFrame.getHeight()-tracer.jScrollPaneThres.getY()-130;
    // Index 0 sizes the threshold pane and index 1 the Canny pane; any other index sizes neither
    // and leaves raumY uncapped.
    switch(tracer.jComboBoxEditor.getSelectedIndex()) {
      case 0:
        if(raumY>tracer.jPanelThres.getHeight()+2) {
          raumY=tracer.jPanelThres.getHeight()+2;
        }
        
        tracer.jScrollPaneThres.setSize(tracer.jScrollPaneThres.getWidth(),raumY);

        break;
      case 1:
        if(raumY>tracer.jPanelCanny.getHeight()+2) {
          raumY=tracer.jPanelCanny.getHeight()+2;
        }
        
        tracer.jScrollPaneCanny.setSize(tracer.jScrollPaneCanny.getWidth(),raumY);
        
        break;
      default:
    }

    // The log pane starts 4 pixels below the editor area, measured from the threshold pane's top
    // in both cases.
    int scrollEckY=tracer.jScrollPaneThres.getY()+raumY+4;
    
    tracer.jScrollPaneLogInfo.setLocation(3,scrollEckY);

    // The log takes the rest of the frame height minus 36 pixels, but never less than 90.
    int logSizY=tracer.jFrame.getHeight()-scrollEckY-36;
    if(logSizY<90) {
      logSizY=90;
    }
    
    tracer.jScrollPaneLogInfo.setSize(tracer.jFrame.getWidth()-13,logSizY);
    
    tracer.jTextAreaLogInfo.setSize(tracer.jFrame.getWidth()-13,90);
    // The text is set back to itself and the scrollbar moved to its maximum, so the log shows its
    // last lines.
    String str=tracer.jTextAreaLogInfo.getText();
    tracer.jTextAreaLogInfo.setText(str);
    JScrollBar bar=tracer.jScrollPaneLogInfo.getVerticalScrollBar();
    bar.setValue(bar.getMaximum());


    
    // The frame is held to at least 880 pixels wide and 304 high; on a screen shorter than 304,
    // the minimum height becomes the screen height minus 126.
    tracer.jFrameRect=tracer.jFrame.getBounds();
    if(tracer.jFrame.getWidth()<880) {
      tracer.jFrameRect.width=880;
    }
    else {
      tracer.jFrameRect.width=tracer.jFrame.getWidth();
    }
    int minhei=304;
    Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
    if(minhei>screenSize.height) {
      minhei=screenSize.height-126;
    }
    if(tracer.jFrame.getHeight()<minhei) {
      tracer.jFrameRect.height=minhei;
    }
    else {
      tracer.jFrameRect.height=tracer.jFrame.getHeight();
    }
    tracer.jFrame.setBounds(tracer.jFrameRect);
      
    // The threshold pane width follows the content pane only once that pane has a nonzero size;
    // the Canny pane below is resized without this check.
    if(tracer.jContentPane.getWidth()>0 && tracer.jContentPane.getHeight()>0) {
      tracer.jScrollPaneThres.setSize(tracer.jContentPane.getWidth()-122,tracer.jScrollPaneThres.getHeight());
    }

    // Sliders are re-laid out only after their pane widths have been set.
    tracer.sliderLowThresTh.doResize();
    tracer.sliderHighThresTh.doResize();

    
    tracer.jScrollPaneCanny.setSize(tracer.jContentPane.getWidth()-122,tracer.jScrollPaneCanny.getHeight());

    tracer.sliderNormSizeCa.doResize();
    tracer.sliderNormSigmaCa.doResize();

    tracer.sliderStripesSizeCa.doResize();
    tracer.sliderStripesToleranceCa.doResize();

    tracer.sliderLowThresCa.doResize();
    tracer.sliderHighThresCa.doResize();
    tracer.sliderLowThresRelCa.doResize();
    tracer.sliderHighThresRelCa.doResize();
    tracer.sliderMinMatchCa.doResize();
    tracer.sliderCircConstrCaCa.doResize();

    tracer.sliderGaussSizeCa.doResize();
    tracer.sliderGaussSigmaCa.doResize();
    
  }
}
