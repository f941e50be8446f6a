/*
 * Runs a Swing window for finding air voids in images of concrete surfaces and for measuring their
 * size distribution. The user picks a parameter file and an image, draws ROI rectangles, and the
 * cropped ROI is written as a TIFF next to the image. One of two detector threads then runs on the
 * grey values of that ROI file, and the user can add or remove contours over the detected mask.
 * Statistics are computed from the edited mask into a text file. All steps share the instance
 * fields that hold parameters, file names, rectangles, contours and the last detector thread, and
 * the `changed` flag decides whether exit and re-reading need confirmation. The ROI file must
 * exist before "Auto eval" and "Edit mask" can run, and statistics need a detector that has
 * produced a mask.
 */
package braraLor;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.MediaTracker;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.Hashtable;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import xjava.contour.xContour2D;
import xjava.display.xDisplay;
import xjava.display.xImaEditor;
import xjava.environment.xEnv;
import xjava.file.xFile;
import xjava.imagegrabber.xImageGrabber;
import xjava.jcomponents.xAct;
import xjava.jcomponents.xyJFileChooser;
import xjava.printf.xFormat;
import xjava.printf.xParam;
import xjava.utilities.xRedirectStd;

/**
 * concrete surface air voids detector:<br>
 * <b>xzBubbleTracer.main</b> opens the GUI. At start it checks
 * whether the file HOME+"_xzBubbleTracerDefaults.txt" exists,
 * and if so, starts with the parameter values given there
 * (such a file is written by saving the parameter values
 * with the "Save" button).<br>
 * The "Param file" button chooses a parameter file and reads it,
 * the "Image file" button chooses the image to process.<br>
 * With "Edit ROI" the rectangles of the region of interest are
 * edited; the ROI image is written to the directory of the input
 * image, with the same filename but appending "Roi.tif".<br>
 * With "Edit mask" contours added to or removed from the
 * detected mask are edited.<br>
 * The dropdown-bar selects between the detectors
 * "Threshold only" and "Threshold &amp; Edges", whose parameters
 * are set with the sliders.<br>
 * The "Save" button writes the parameters into the selected
 * parameter file.<br>
 * With "Auto eval" the detection thread is started, with
 * "Cancel" it is canceled, and with "Kill disps." the displays
 * of previous calculations are disposed.<br>
 * With "Statistics" the pore size distribution of the current
 * mask is calculated and written to the parameter filename
 * appending "Stat.txt".<br>
 * With "Exit" the application is terminated.<br>
 * Standard output and error are redirected to files with the
 * prefixes "xzBubbleTracerOut_" and "xzBubbleTracerErr_".
 */

public class xzBubbleTracer {
 private static final boolean REDIRECTOUTPUT = true;
 /**
  * Each prefix is used twice: once to name the time-stamped redirect file, and once to clean
  * matching ".txt" files in the working directory at start and at exit.
  */
 private static final String PREFIXERR = "xzBubbleTracerErr_";
 private static final String PREFIXOUT = "xzBubbleTracerOut_";
 /**
  * The defaults file name is HOME with "_xzBubbleTracerDefaults.txt" appended and no separator in
  * between, so a HOME of "/h" gives "/h_xzBubbleTracerDefaults.txt".
  */
 private static final String HOME = xEnv.getEnv("HOME");

 /**
  * Passed only to calcClassPSD2D, which is the "Old PSD" path in calculateStatistics.
  */
 private static final int BORDERCORR = 2;

 /**
  * Each MIN/MAX/RES triple configures one xSliderCombination. The JSlider spans RES*MIN to
  * RES*MAX, and RES sets the number of decimals shown: a resolution of 100000 gives five decimals,
  * and a resolution of 1 gives whole numbers.
  */
 private static final int MINNORMSIZ = 0;
 private static final int MAXNORMSIZ = 500;
 private static final int RESNORMSIZ = 1;
 private static final int MINNORMSIGMA = 0;
 private static final int MAXNORMSIGMA = 100;
 private static final int RESNORMSIGMA = 100000;

 private static final int MINSTRIPESIZE = 0;
 private static final int MAXSTRIPESIZE = 500;
 private static final int RESSTRIPESIZE = 100000;
 private static final int MINSTRIPETOLER = 0;
 private static final int MAXSTRIPETOLER = 50;
 private static final int RESSTRIPETOLER = 100000;
 private static final int MINLOWTHRES = 0;
 private static final int MAXLOWTHRES = 255;
 private static final int RESLOWTHRES = 1;
 private static final int MINHIGHTHRES = 0;
 private static final int MAXHIGHTHRES = 255;
 private static final int RESHIGHTHRES = 1;
 /**
  * The relative thresholds range from 0 to 1 as doubles. With a resolution of 100000, the integer
  * slider runs from 0 to 100000.
  */
 private static final int MINLOWTHRESREL = 0;
 private static final int MAXLOWTHRESREL = 1;
 private static final int RESLOWTHRESREL = 100000;
 private static final int MINHIGHTHRESREL = 0;
 private static final int MAXHIGHTHRESREL = 1;
 private static final int RESHIGHTHRESREL = 100000;
 private static final int MINMINMATCH = 0;
 private static final int MAXMINMATCH = 100;
 private static final int RESMINMATCH = 100000;
 private static final int MINCIRCONSTR = 0;
 private static final int MAXCIRCONSTR = 50;
 private static final int RESCIRCONSTR = 100000;
 private static final int MINGAUSSIZ = 0;
 private static final int MAXGAUSSIZ = 100;
 private static final int RESGAUSSIZ = 1;
 private static final int MINGAUSSIGMA = 0;
 private static final int MAXGAUSSIGMA = 100;
 private static final int RESGAUSSIGMA = 100000;

 /**
  * Set by almost every edit to a slider, a text field or an editor, and cleared after a successful
  * save or parameter read. When it is true, exit and loading another parameter file ask for
  * confirmation first.
  */
 private boolean changed = false;

 /**
  * automsk is the detector's mask in the pixel layout of the ROI image. outmsk has the same
  * cropped size and marks the pixels of the ROI bounding box that lie outside the ROI rectangles;
  * extractRoiWriteToFile fills it.
  */
 private boolean[] automsk = null;
 private boolean[] outmsk = null;

 private String paramFilnam = null;
 private String filnamImaPore = null;
 /**
  * Derived from filnamImaPore by swapping the extension for "Roi.tif"; it is rebuilt each time the
  * ROI is written or needed.
  */
 private String filnamImaPoreRoi = null;

 private int[][] rectsPore = null;
 /**
  * Contours from the mask editor: channel 1 holds contours that add pore area and channel 2 holds
  * contours that remove it. They are applied in calculateStatistics.
  */
 private int[][][] contAdd = null;
 private int[][][] contRem = null;

 /**
  * Mirrors of the slider values. They are copied back from the sliders before saving and before
  * each detection run, so the sliders always hold the current truth.
  */
 private int lowThresTh = 0;
 private int highThresTh = 0;
 private int normSizCa = 0;
 private double dx = 1;
 private double dy = 1;
 /**
  * Diameter class interval used by the statistics. It is not part of the saved parameter set.
  */
 private double diamint = 1;
 private double normSigmaCa = 0;
 private double stripeSizeCa = 0;
 private double stripeTolerCa = 0;
 private int lowThresCa = 0;
 private int highThresCa = 0;
 private double lowThresRelCa = 0;
 private double highThresRelCa = 0;
 private double minMatchCa = 0;
 private double cirConstrCa = 0;
 private int gausSizCa = 0;
 private double gausSigmaCa = 0;

 /**
  * Each editor is non-null only while its viewer window is open, which keeps it to one ROI editor
  * and one mask editor at a time.
  */
 private xImaEditor imageEditorRect = null;
 private xImaEditor imageEditorMask = null;

 /**
  * Scratch bounds reused by the resize listener and by the detector combo box to set the frame's
  * bounds.
  */
 private Rectangle jFrameRect = null;

 /**
  * The most recently started detector. Its mask feeds the mask editor and the statistics, and its
  * displays are collected into disps when the next run starts.
  */
 private xBubbleDetector bubbleDetectorThread = null;
 /**
  * One row per earlier detector run, holding that run's display windows so "Kill disps." can
  * dispose them together.
  */
 private xDisplay disps[][]  = null;

 private JFrame jFrame = null;

 private JPanel jContentPane = null;
 private JPanel jPanelThres = null;
 private JPanel jPanelCanny = null;

 private JScrollPane jScrollPaneThres = null;
 private JScrollPane jScrollPaneCanny = null;
 private JButton jButtonParam = null;
 private JButton jButtonFile = null;
 private JButton jButtonSave = null;
 private JButton jButtonEval = null;
 private JButton jButtonCancel = null;
 private JButton jButtonKillDisplays = null;
 private JButton jButtonEditROI = null;
 private JButton jButtonEditMask = null;
 private JButton jButtonStatistics = null;
 private JButton jButtonExit = null;
 private JToggleButton jToggleButtonDisplayImages = null;
 private JToggleButton jToggleButtonEval = null;

 private xSliderCombination sliderLowThresTh = null;
 private xSliderCombination sliderHighThresTh = null;
 private xSliderCombination sliderNormSizeCa = null;
 private xSliderCombination sliderNormSigmaCa = null;
 private xSliderCombination sliderStripesSizeCa = null;
 private xSliderCombination sliderStripesToleranceCa = null;
 private xSliderCombination sliderLowThresCa = null;
 private xSliderCombination sliderHighThresCa = null;
 private xSliderCombination sliderLowThresRelCa = null;
 private xSliderCombination sliderHighThresRelCa = null;
 private xSliderCombination sliderMinMatchCa = null;
 private xSliderCombination sliderCircConstrCaCa = null;
 private xSliderCombination sliderGaussSizeCa = null;
 private xSliderCombination sliderGaussSigmaCa = null;

 private JTextField jTextFieldParam = null;
 private JTextField jTextFieldFile = null;
 private JComboBox jComboBoxEditor = null;

 private JScrollPane jScrollPaneLogInfo = null;
 private JTextArea jTextAreaLogInfo = null;

 private JLabel jLabelDx = null;
 private JLabel jLabelDy = null;
 private JLabel jLabelInterval = null;
 private JTextField jTextFieldDx = null;
 private JTextField jTextFieldDy = null;
 private JTextField jTextFieldInterval = null;
 private JComboBox jComboBoxLookAndFeel = null;

 public static void main(String[] args) {
  new xzBubbleTracer();
 }
 /**
  * Startup order: stdout and stderr are redirected, defaults are loaded into the fields,
  * look-and-feels are registered and restored, and then the frame is built. The fields must be
  * loaded before the frame is built because the sliders take their first values from them.
  */
 public xzBubbleTracer() {
  xRedirectStd.cleanAllRedirects(".",PREFIXERR,".txt");
  xRedirectStd.cleanAllRedirects(".",PREFIXOUT,".txt");

  xRedirectStd.redirectStdErr(xRedirectStd.getTimeStamp(PREFIXERR));
  xRedirectStd.redirectStdOut(xRedirectStd.getTimeStamp(PREFIXOUT));

  // Only the numeric slots of the defaults file are used. Slots 0, 3, 18 and 19 (image name,
  // rectangles and contours) are ignored, so a defaults file never preselects an image or a ROI. A
  // return code of 0 means success, -2 shows a message, and any other code is ignored silently.
  String filnamDefaults = HOME+"_xzBubbleTracerDefaults.txt";
  File fili = new File(filnamDefaults);
  if(fili.exists() && fili.isFile()) {
   Object[] obj = new Object[20];
   int success = xBubbleTracerParamsRW.readParams(filnamDefaults,obj);
   if(success == 0) {
    // The stored objects are unboxed by these casts, so each slot must hold a Double or an Integer
    // exactly as listed.
    dx = (Double)obj[1];
    dy = (Double)obj[2];
    lowThresTh = (Integer)obj[4];
    highThresTh = (Integer)obj[5];
    normSizCa = (Integer)obj[6];
    normSigmaCa = (Double)obj[7];
    stripeSizeCa = (Double)obj[8];
    stripeTolerCa = (Double)obj[9];
    lowThresCa = (Integer)obj[10];
    highThresCa = (Integer)obj[11];
    lowThresRelCa = (Double)obj[12];
    highThresRelCa = (Double)obj[13];
    minMatchCa = (Double)obj[14];
    cirConstrCa = (Double)obj[15];
    gausSizCa = (Integer)obj[16];
    gausSigmaCa = (Double)obj[17];
   } else if(success == -2)
    JOptionPane.showMessageDialog(null,filnamDefaults+"is not a valid parameter file.");
  }

  try {
//the preferred look&feel is recovered from a file written at the last change
   try {
//use a try-catch block since there might be problems with
//non-existing look&feels, and the application should be robust
    UIManager.installLookAndFeel("Compiere","org.compiere.plaf.CompiereLookAndFeel");
    UIManager.installLookAndFeel("Fh","com.shfarr.ui.plaf.fh.FhLookAndFeel");
    UIManager.installLookAndFeel("GTK","org.gtk.java.swing.plaf.gtk.GtkLookAndFeel");
    UIManager.installLookAndFeel("Hippo","se.diod.hippo.plaf.HippoLookAndFeel");
    UIManager.installLookAndFeel("InfoNode","net.infonode.gui.laf.InfoNodeLookAndFeel");
    UIManager.installLookAndFeel("Lipstik","com.lipstikLF.LipstikLookAndFeel");
    UIManager.installLookAndFeel("Liquid","com.birosoft.liquid.LiquidLookAndFeel");
    UIManager.installLookAndFeel("MetalSmooth","smooth.metal.SmoothLookAndFeel");
    UIManager.installLookAndFeel("Napkin","net.sourceforge.napkinlaf.NapkinLookAndFeel");
    UIManager.installLookAndFeel("Next","nextlf.plaf.NextLookAndFeel");
    UIManager.installLookAndFeel("NimROD","com.nilo.plaf.nimrod.NimRODLookAndFeel");
    UIManager.installLookAndFeel("Office2003","org.fife.plaf.Office2003.Office2003LookAndFeel");
    UIManager.installLookAndFeel("OfficeXP","org.fife.plaf.OfficeXP.OfficeXPLookAndFeel");
    UIManager.installLookAndFeel("Oyoaha","com.oyoaha.swing.plaf.oyoaha.OyoahaLookAndFeel");
    UIManager.installLookAndFeel("Pgs","com.pagosoft.plaf.PgsLookAndFeel");
    UIManager.installLookAndFeel("Plastic","com.jgoodies.looks.plastic.PlasticLookAndFeel");
    UIManager.installLookAndFeel("Plastic3D","com.jgoodies.looks.plastic.Plastic3DLookAndFeel");
    UIManager.installLookAndFeel("PlasticXP","com.jgoodies.looks.plastic.PlasticXPLookAndFeel");
    UIManager.installLookAndFeel("Quaqua","ch.randelshofer.quaqua.QuaquaLookAndFeel");
    UIManager.installLookAndFeel("Sardak","com.sardak.laf.SardakLAF");
    UIManager.installLookAndFeel("SmoothMetal","smoothmetal.SmoothLookAndFeel");
    UIManager.installLookAndFeel("Squareness","net.beeger.squareness.SquarenessLookAndFeel");
    UIManager.installLookAndFeel("Substance","org.jvnet.substance.SubstanceLookAndFeel");
    UIManager.installLookAndFeel("Teknolust","com.teknolust.plaf.teknolust.TeknolustLookAndFeel");
    UIManager.installLookAndFeel("ThreeD","swing.addon.plaf.threeD.ThreeDLookAndFeel");
    UIManager.installLookAndFeel("Tiny","de.muntjak.tinylookandfeel.TinyLookAndFeel");
    UIManager.installLookAndFeel("Tonic","com.digitprop.tonic.TonicLookAndFeel");
    UIManager.installLookAndFeel("VisualStudio2005","org.fife.plaf.VisualStudio2005.VisualStudio2005LookAndFeel");
    UIManager.installLookAndFeel("WindowsJG","com.jgoodies.looks.windows.WindowsLookAndFeel");
    UIManager.installLookAndFeel("WindowsSmooth","smooth.windows.SmoothLookAndFeel");
    UIManager.installLookAndFeel("XP","com.stefankrause.xplookandfeel.XPLookAndFeel");
    // The system look-and-feel is set first so that it stays in effect when recoverLAF finds no
    // stored choice or cannot apply it.
    UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
    recoverLAF(".xBubbleTracerLookAndFeel");
   } catch (Exception e) {
   }
   getJFrame();
   jFrame.setVisible(true);
  } catch(Exception ee) {
   ee.printStackTrace();
  }
 }

 /**
  * Builds the frame once. It installs a resize listener that lays out the null-layout content by
  * hand, and a close listener that asks before discarding unsaved changes.
  */
 private JFrame getJFrame() {
//this method initializes this GUI
  if(jFrame == null) {
   try {
    jFrame = new JFrame();
    jFrame.setTitle("xzBubbleTracer - Concrete Surface Air Voids Detector");
    jFrame.setContentPane(getJContentPane());
    jFrame.setLocationByPlatform(true);

    jFrameRect = jFrame.getBounds();
    jFrame.addComponentListener(new ComponentAdapter() {
     // Recomputes the hand-made layout. Text fields stretch to 10 px from the right edge, both
     // combo boxes stay 185 px from the right, the visible slider pane grows until its panel fits,
     // and the log pane fills the rest, at least 90 px high. Finally the frame is held at a
     // minimum size and every slider is resized.
     public void componentResized(ComponentEvent ee) {
      jTextFieldFile.setSize(jFrame.getWidth()-jTextFieldFile.getX()-10,20);
      jTextFieldParam.setSize(jFrame.getWidth()-jTextFieldParam.getX()-10,20);
      jComboBoxEditor.setBounds(jFrame.getWidth()-185,55,jComboBoxEditor.getWidth(),jComboBoxEditor.getHeight());
      jComboBoxLookAndFeel.setBounds(jFrame.getWidth()-185,80,jComboBoxLookAndFeel.getWidth(),jComboBoxLookAndFeel.getHeight());

      // Example: a frame 600 px high with the slider pane at y 105 gives 600-105-130 = 365 px.
      // That value is then capped at the visible panel's height plus 2, so the pane is never
      // taller than its content.
      int raumY = jFrame.getHeight()-jScrollPaneThres.getY()-130;
      int sel = jComboBoxEditor.getSelectedIndex();
      switch(sel) {
       case 0:
        if(raumY > jPanelThres.getHeight()+2) raumY = jPanelThres.getHeight()+2;
        jScrollPaneThres.setSize(jScrollPaneThres.getWidth(),raumY);
        break;
       case 1:
        if(raumY > jPanelCanny.getHeight()+2) raumY = jPanelCanny.getHeight()+2;
        jScrollPaneCanny.setSize(jScrollPaneCanny.getWidth(),raumY);
        break;
       default: break;
      }

      // The Threshold pane's Y is used for both cases because both slider panes share the position
      // (120,105).
      int scrollEckY = jScrollPaneThres.getY()+raumY+4;
      jScrollPaneLogInfo.setLocation(3,scrollEckY);
      int logSizY = jFrame.getHeight()-scrollEckY-36;
      if(logSizY < 90) logSizY = 90;
      jScrollPaneLogInfo.setSize(jFrame.getWidth()-13,logSizY);
      jTextAreaLogInfo.setSize(jFrame.getWidth()-13,90);
      // Setting the text again and then moving the scroll bar to its maximum keeps the newest log
      // lines in view after the size change.
      String str = jTextAreaLogInfo.getText();
      jTextAreaLogInfo.setText(str);
      JScrollBar verticalScrollBar = jScrollPaneLogInfo.getVerticalScrollBar();
      verticalScrollBar.setValue(verticalScrollBar.getMaximum());

      jFrameRect = jFrame.getBounds();
      // Holds the frame at least 880 px wide. The height minimum is 304, but on a screen shorter
      // than that it becomes the screen height minus 126.
      if(jFrame.getWidth() < 880) jFrameRect.width = 880;
      else                                          jFrameRect.width = jFrame.getWidth();

      int minHeight = 304;
      Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
      if(minHeight > dim.height) minHeight = dim.height-126;

      if(jFrame.getHeight() < minHeight) jFrameRect.height = minHeight;
      else                                            jFrameRect.height = jFrame.getHeight();

      // Once the frame is within its limits, the bounds passed here are its own, so this call only
      // changes the frame when it was too small.
      jFrame.setBounds(jFrameRect);

      // Only the Threshold pane resize is guarded against an empty content pane; the Canny pane is
      // resized every time.
      if(jContentPane.getWidth() > 0  && jContentPane.getHeight() > 0)
       jScrollPaneThres.setSize(jContentPane.getWidth()-122,jScrollPaneThres.getHeight());
      sliderLowThresTh.doResize();
      sliderHighThresTh.doResize();
      jScrollPaneCanny.setSize(jContentPane.getWidth()-122,jScrollPaneCanny.getHeight());
      sliderNormSizeCa.doResize();
      sliderNormSigmaCa.doResize();
      sliderStripesSizeCa.doResize();
      sliderStripesToleranceCa.doResize();
      sliderLowThresCa.doResize();
      sliderHighThresCa.doResize();
      sliderLowThresRelCa.doResize();
      sliderHighThresRelCa.doResize();
      sliderMinMatchCa.doResize();
      sliderCircConstrCaCa.doResize();
      sliderGaussSizeCa.doResize();
      sliderGaussSigmaCa.doResize();
     }
    });
    jFrame.addWindowListener(new WindowAdapter() {
     // Open editors are read back before they are disposed, so their rectangles and contours count
     // as current state. Unlike closing an editor window, this neither rewrites the ROI file nor
     // sets `changed`.
     public void windowClosing(WindowEvent ee) {
      if(imageEditorRect != null) {
       rectsPore = imageEditorRect.getRec();
       imageEditorRect.getViewer().dispose();
       imageEditorRect = null;
      }
      if(imageEditorMask != null) {
       contAdd = imageEditorMask.getCont(1);
       contRem = imageEditorMask.getCont(2);
       imageEditorMask.getViewer().dispose();
       imageEditorMask = null;
      }
      int iok = 0;
      // JOptionPane.OK_OPTION is 0, so iok stays 0 both when nothing changed and when the user
      // confirms with OK.
      if(changed) iok = JOptionPane.showConfirmDialog(null,"Parameters changed without saving, do you really want to exit?","alert",JOptionPane.OK_CANCEL_OPTION);
      if(iok == 0) {
       System.err.flush();
       System.out.flush();
       System.err.close();
       System.out.close();
       xRedirectStd.cleanAllRedirects(".",PREFIXERR,".txt");
       xRedirectStd.cleanAllRedirects(".",PREFIXOUT,".txt");
       System.exit(0);
      }
      // JFrame applies its default close operation after its window listeners run. Switching to
      // DO_NOTHING_ON_CLOSE here keeps the window open when the user cancels.
      jFrame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
     }
    });
    MediaTracker mt = new MediaTracker(jFrame);
    try {
     mt.waitForAll();
     mt.checkAll();
    } catch(InterruptedException e1) {
    }
    // Robot.waitForIdle blocks until the event queue has drained, and only then is the starting
    // size set. That size change fires the resize listener, which does the first full layout. If
    // Robot cannot be created, the catch below skips the sizing.
    Robot rob = new Robot();
    rob.waitForIdle();
    jFrame.setSize(new Dimension(880,347));
   } catch(Throwable ee) {
    ee.printStackTrace();
   }
  }
  return jFrame;
 }

 /**
  * Order matters here. Each slider pane must exist, and its panel with it, before the
  * xSliderCombination objects add their components into that panel, and the frame already exists
  * when the log pane reads its height.
  */
 private JPanel getJContentPane() {
  if(jContentPane == null) {
   try {
    jLabelDx = new JLabel();
    jLabelDx.setBounds(new Rectangle(120,80,20,20));
    jLabelDx.setText("dx:");
    jLabelDy = new JLabel();
    jLabelDy.setBounds(new Rectangle(205,80,20,20));
    jLabelDy.setText("dy:");
    jLabelInterval = new JLabel();
    jLabelInterval.setBounds(new Rectangle(290,80,20,20));
    jLabelInterval.setText("dr:");
    jContentPane = new JPanel();
    jContentPane.setLayout(null);
    jContentPane.add(getJButtonParam(),null);
    jContentPane.add(getJButtonFile(),null);
    jContentPane.add(getJButtonSave(),null);
    jContentPane.add(getJButtonEval(),null);
    jContentPane.add(getJButtonCancel(),null);
    jContentPane.add(getjButtonKillDisplays(),null);
    jContentPane.add(getJButtonEditROI(),null);
    jContentPane.add(getJButtonEditMask(),null);
    jContentPane.add(getJButtonStatistics(),null);
    jContentPane.add(getJButtonExit(),null);
    jContentPane.add(getJToggleButtonDisplayImages(),null);
    jContentPane.add(getJToggleButtonEval(),null);
    jContentPane.add(getJScrollPaneThres(),null);
    // The Threshold sliders are placed at vertical offsets 0 and 50 inside jPanelThres with a
    // fixed 0..255 range and resolution 1. The Canny sliders below are stacked 50 px apart from
    // offset 0 to 550.
    sliderLowThresTh  = new xSliderCombination(jScrollPaneThres,jPanelThres,true, 0,0,255,1,lowThresTh,"Lower threshold");
    sliderHighThresTh = new xSliderCombination(jScrollPaneThres,jPanelThres,true,50,0,255,1,highThresTh,"Higher threshold");
    jContentPane.add(getJScrollPaneCanny(),null);
    sliderNormSizeCa          = new xSliderCombination(jScrollPaneCanny,jPanelCanny,true,   0,MINNORMSIZ,MAXNORMSIZ,RESNORMSIZ,normSizCa,"Normalization filter size");
    sliderNormSigmaCa         = new xSliderCombination(jScrollPaneCanny,jPanelCanny,false, 50,MINNORMSIGMA,MAXNORMSIGMA,RESNORMSIGMA,normSigmaCa,"Normalization filter sigma");
    sliderStripesSizeCa       = new xSliderCombination(jScrollPaneCanny,jPanelCanny,false,100,MINSTRIPESIZE,MAXSTRIPESIZE,RESSTRIPESIZE,stripeSizeCa,"Stripes suppression size");
    sliderStripesToleranceCa  = new xSliderCombination(jScrollPaneCanny,jPanelCanny,false,150,MINSTRIPETOLER,MAXSTRIPETOLER,RESSTRIPETOLER,stripeTolerCa,"Stripes tolerance width");
    sliderLowThresCa          = new xSliderCombination(jScrollPaneCanny,jPanelCanny,true, 200,MINLOWTHRES,MAXLOWTHRES,RESLOWTHRES,lowThresCa,"Lower threshold");
    sliderHighThresCa         = new xSliderCombination(jScrollPaneCanny,jPanelCanny,true, 250,MINHIGHTHRES,MAXHIGHTHRES,RESHIGHTHRES,highThresCa,"Higher threshold");
    sliderLowThresRelCa  = new xSliderCombination(jScrollPaneCanny,jPanelCanny,false,300,MINLOWTHRESREL,MAXLOWTHRESREL,RESLOWTHRESREL,lowThresRelCa,"Lower relative threshold");
    sliderHighThresRelCa = new xSliderCombination(jScrollPaneCanny,jPanelCanny,false,350,MINHIGHTHRESREL,MAXHIGHTHRESREL,RESHIGHTHRESREL,highThresRelCa,"Higher relative threshold");
    sliderMinMatchCa          = new xSliderCombination(jScrollPaneCanny,jPanelCanny,false,400,MINMINMATCH,MAXMINMATCH,RESMINMATCH,minMatchCa,"Minimal match [%]");
    sliderCircConstrCaCa      = new xSliderCombination(jScrollPaneCanny,jPanelCanny,false,450,MINCIRCONSTR,MAXCIRCONSTR,RESCIRCONSTR,cirConstrCa,"Constraint diameter");
    sliderGaussSizeCa         = new xSliderCombination(jScrollPaneCanny,jPanelCanny,true, 500,MINGAUSSIZ,MAXGAUSSIZ,RESGAUSSIZ,gausSizCa,"Gauss filter size");
    sliderGaussSigmaCa        = new xSliderCombination(jScrollPaneCanny,jPanelCanny,false,550,MINGAUSSIGMA,MAXGAUSSIGMA,RESGAUSSIGMA,gausSigmaCa,"Gauss filter sigma");
    jContentPane.add(getJTextFieldParam(),null);
    jContentPane.add(getJTextFieldFile(),null);
    jContentPane.add(getJComboBoxEditor(),null);
    // At this point the frame has no size yet, so the log pane starts at y = 0-126 = -126. The
    // first resize moves it into place.
    jContentPane.add(getjScrollPaneLogInfo(),null);
    jContentPane.add(jLabelDx,null);
    jContentPane.add(jLabelDy,null);
    jContentPane.add(jLabelInterval,null);
    jContentPane.add(getJTextFieldDx(),null);
    jContentPane.add(getJTextFieldDy(),null);
    jContentPane.add(getJTextFieldInterval(),null);
    jContentPane.add(getJComboBoxLookAndFeel(),null);
   } catch(Throwable ee) {
    ee.printStackTrace();
   }
   // Building the sliders and text fields fires their change and caret listeners, which set
   // `changed`. It is reset here so a freshly built window does not count as edited.
   changed = false;
  }
  return jContentPane;
 }

 private JPanel getJPanelThres() {
  if(jPanelThres == null) {
   try {
    jPanelThres = new JPanel();
    jPanelThres.setLayout(null);
    // The null layout gives the scroll pane no size of its own, so this preferred height sets the
    // scrollable extent. With two sliders at offsets 0 and 50, plus IY 10 and a slider height of
    // 50, the content ends at 110.
    jPanelThres.setPreferredSize(new Dimension(728,110));
   } catch(Throwable ee) {
    ee.printStackTrace();
   }
  }
  return jPanelThres;
 }

 private JPanel getJPanelCanny() {
  if(jPanelCanny == null) {
   try {
    jPanelCanny = new JPanel();
    jPanelCanny.setLayout(null);
    // Twelve sliders with the last at offset 550 end at 550+10+50 = 610, which matches this
    // preferred height.
    jPanelCanny.setPreferredSize(new Dimension(728,610));
   } catch(Throwable ee) {
    ee.printStackTrace();
   }
  }
  return jPanelCanny;
 }

 private JScrollPane getJScrollPaneThres() {
  if(jScrollPaneThres == null) {
   // The pane is 112 px high but never more than the screen height minus 270. Both slider panes
   // sit at the same spot, and the detector combo box shows only one of them at a time.
   Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
   int sizeY = 112;
   if(sizeY > dim.height-270) sizeY = dim.height-270;
   try {
    jScrollPaneThres = new JScrollPane();
    jScrollPaneThres.setBounds(new Rectangle(120,105,750,sizeY));
    jScrollPaneThres.setVisible(true);
    jScrollPaneThres.setViewportView(getJPanelThres());
    jScrollPaneThres.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
   } catch(Throwable ee) {
    ee.printStackTrace();
   }
  }
  return jScrollPaneThres;
 }

 private JScrollPane getJScrollPaneCanny() {
  if(jScrollPaneCanny == null) {
   Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
   int sizeY = 612;
   if(sizeY > dim.height-270) sizeY = dim.height-270;
   try {
    jScrollPaneCanny = new JScrollPane();
    jScrollPaneCanny.setBounds(new Rectangle(120,105,750,sizeY));
    // Starts hidden because the combo box starts on "Threshold only", which is index 0.
    jScrollPaneCanny.setVisible(false);
    jScrollPaneCanny.setViewportView(getJPanelCanny());
    jScrollPaneCanny.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
   } catch(Throwable ee) {
    ee.printStackTrace();
   }
  }
  return jScrollPaneCanny;
 }

 private JButton getJButtonParam() {
  if(jButtonParam == null) {
   try {
    jButtonParam = new JButton();
    jButtonParam.setText("Param file");
    jButtonParam.setBounds(new Rectangle(5,5,111,20));
    // The chooser calls back into xActionParam.doAction with the chosen file, and that callback
    // reads the parameters. The directory is restored from the named file through recoverDir.
    jButtonParam.addActionListener(new ActionListener() {
     public void actionPerformed(ActionEvent ee) {
      try {
       xActionParam fileChooserAct = new xActionParam();
       xyJFileChooser filChooser = new xyJFileChooser(fileChooserAct);
       filChooser.initComponents();
       filChooser.setLocation(0,0);
       filChooser.setSize(600,600);
       filChooser.setTitle("Parameter File Chooser");
       filChooser.addFileFilterExtension(null,null);
       filChooser.recoverDir(".xBubbleTracerPaathParam");
       filChooser.setVisible(true);
       filChooser.jFileChooser1.setDialogTitle("Parameter File Chooser");
       // Preselects the current parameter file so the chooser opens on it.
       if(paramFilnam != null) {
        filChooser.jFileChooser1.setSelectedFile(new File(paramFilnam));
        String str = paramFilnam;
        if(str.indexOf('\\') >= 0) str = str.substring(str.lastIndexOf('\\')+1);
        if(str.indexOf('/')  >= 0) str = str.substring(str.lastIndexOf('/')+1);
       }
      } catch(Exception eee) {
       eee.printStackTrace();
      }
     }
    });
   } catch(Throwable ee) {
    ee.printStackTrace();
   }
  }
  return jButtonParam;
 }

 private JButton getJButtonFile() {
  if(jButtonFile == null) {
   try {
    jButtonFile = new JButton();
    jButtonFile.setBounds(new Rectangle(5,30,111,20));
    jButtonFile.setText("Image file");
    jButtonFile.addActionListener(new ActionListener() {
     public void actionPerformed(ActionEvent ee) {
      try {
       // The chosen image is passed to xActionImage.doAction, which sets the image path and the
       // text field.
       xActionImage fileChooserAct = new xActionImage();
       xyJFileChooser filChooser = new xyJFileChooser(fileChooserAct);
       filChooser.initComponents();
       filChooser.setLocation(0,0);
       filChooser.setSize(600,600);
       filChooser.setTitle("Image File Chooser");
       filChooser.addFileFilterExtension(null,null);
       filChooser.recoverDir(".xBubbleTracerPaathImage");
       filChooser.setVisible(true);
       filChooser.jFileChooser1.setDialogTitle("Image File Chooser");
       String filnamIma = null;
       filnamIma = filnamImaPore;
       if(filnamIma != null) {
        filChooser.jFileChooser1.setSelectedFile(new File(filnamIma));
        String str = filnamIma;
        if(str.indexOf('\\') >= 0) str = str.substring(str.lastIndexOf('\\')+1);
        if(str.indexOf('/')  >= 0) str = str.substring(str.lastIndexOf('/')+1);
       }
      } catch(Exception eee) {
       eee.printStackTrace();
      }
     }
    });
   } catch(Throwable ee) {
    ee.printStackTrace();
   }
  }
  return jButtonFile;
 }

 private JButton getJButtonSave() {
  if(jButtonSave == null) {
   try {
    jButtonSave = new JButton();
    jButtonSave.setBounds(new Rectangle(5,55,111,20));
    jButtonSave.setText("Save");
    jButtonSave.addActionListener(new ActionListener() {
     public void actionPerformed(ActionEvent e) {
      // `changed` is cleared only when the writer returns a non-negative code; a negative code
      // leaves the unsaved state in place.
      int iok = writeParams();
      if(iok < 0)
       JOptionPane.showMessageDialog(null,"No parameter file for saving.");
      else changed = false;
     }
    });
   } catch(Throwable ee) {
    ee.printStackTrace();
   }
  }
  return jButtonSave;
 }

 private JButton getJButtonEval() {
  if(jButtonEval == null) {
   try {
    jButtonEval = new JButton();
    jButtonEval.setBounds(new Rectangle(120,55,111,20));
    jButtonEval.setText("Auto eval");
    jButtonEval.addActionListener(new ActionListener() {
     public void actionPerformed(ActionEvent ee) {
      // Only one detector runs at a time, so a click while the last thread is alive is ignored.
      if(bubbleDetectorThread != null && bubbleDetectorThread.isAlive()) return;
      if(filnamImaPore == null) {
       JOptionPane.showMessageDialog(null,"No image specified.");
       return;
      }
      // The ROI name is derived from the current image name the same way extractRoiWriteToFile
      // does.
      filnamImaPoreRoi = filnamImaPore.substring(0,filnamImaPore.lastIndexOf('.'))+"Roi.tif";
      // The detector works on the cropped ROI file, not on the original image, so the ROI must
      // have been written through "Edit ROI" before.
      File fili = new File(filnamImaPoreRoi);
      if(!fili.exists()) {
       JOptionPane.showMessageDialog(null,"Image file '"+filnamImaPoreRoi+"' does not exist.");
       return;
      }
      xImageGrabber imgr = new xImageGrabber(filnamImaPoreRoi);
      int mx = imgr.getWidth();
      int my = imgr.getHeight();
      int numBands = imgr.getNumBands();
      int[] ima = imgr.getInpPixelsCompact();
      int[] nima = (int[])null;
      // Images with a band count other than 1 or 3 are reported and do not reach
      // calculateBubbleDetection.
      if(numBands != 1 && numBands != 3) {
       JOptionPane.showMessageDialog(null,"Number of image bands must be 1 or 3.");
       return;
      } else {
       if(numBands != 1) {
        nima = new int[mx*my];
        // Three-band pixels are reduced to the rounded mean of red, green and blue. For example,
        // (10,20,31) gives 61/3.0 = 20.33, which rounds to 20. Single-band pixel arrays are passed
        // on unchanged.
        for(int ii = 0; ii < mx*my; ii++) {
         Color col = new Color(ima[ii]);
         nima[ii] = (int)Math.round((col.getRed()+col.getGreen()+col.getBlue())/3.0);
        }
       } else nima = ima;
      }
      calculateBubbleDetection(mx,my,nima);
     }
    });
   } catch(Throwable ee) {
    ee.printStackTrace();
   }
  }
  return jButtonEval;
 }

 private JButton getJButtonCancel() {
  if(jButtonCancel == null) {
   try {
    jButtonCancel = new JButton();
    jButtonCancel.setBounds(new Rectangle(235,55,111,20));
    jButtonCancel.setText("Cancel");
    jButtonCancel.addActionListener(new ActionListener() {
     public void actionPerformed(ActionEvent ee) {
      // Sets the cancel flag on the last detector. The call also runs when that thread has already
      // finished.
      if(bubbleDetectorThread != null) bubbleDetectorThread.setCanceled();
     }
    });
   } catch(Throwable ee) {
    ee.printStackTrace();
   }
  }
  return jButtonCancel;
 }

 private JButton getjButtonKillDisplays() {
  if(jButtonKillDisplays == null) {
   try {
    jButtonKillDisplays = new JButton();
    jButtonKillDisplays.setBounds(new Rectangle(350,55,111,20));
    jButtonKillDisplays.setText("Kill disps.");
    jButtonKillDisplays.addActionListener(new ActionListener() {
     public void actionPerformed(ActionEvent e) {
      // Disposes the display windows of every earlier run collected by calculateBubbleDetection,
      // then drops the list so the next run starts a new one.
      if(disps != null) {
       for(int ii = 0; ii < disps.length; ii++)
        killDisplays(disps[ii]);
       disps = null;
      }
      if(disps != null) killDisplays(bubbleDetectorThread.getDisplays());
     }
    });
   } catch(Throwable ee) {
    ee.printStackTrace();
   }
  }
  return jButtonKillDisplays;
 }

 private JButton getJButtonEditROI() {
  if(jButtonEditROI == null) {
   try {
    jButtonEditROI = new JButton();
    jButtonEditROI.setBounds(new Rectangle(5,80,111,20));
    jButtonEditROI.setText("Edit ROI");
    jButtonEditROI.addActionListener(new ActionListener() {
     public void actionPerformed(ActionEvent ee) {
      if(filnamImaPore == null)
       JOptionPane.showMessageDialog(null,"Please specify an image file.");
      else {
       File fili = new File(filnamImaPore);
       if(!fili.exists()) {
        JOptionPane.showMessageDialog(null,"Image file '"+filnamImaPore+"' does not exist.");
       } else {
        // At most one ROI editor exists; a second click while it is open does nothing. Paint mode
        // 0 is the rectangle mode, seeded with the current rectangles.
        if(imageEditorRect == null) {
         imageEditorRect = new xImaEditor(filnamImaPore);
         imageEditorRect.setPaintMode(0);
         imageEditorRect.setRec(rectsPore);
         imageEditorRect.getViewer().setTitle(filnamImaPore);
         imageEditorRect.getViewer().addWindowListener(new WindowAdapter() {
          public void windowClosing(WindowEvent ee) {
           // The ROI file is rewritten and `changed` is set only when the edited rectangles differ
           // from the stored ones. Closing without edits keeps any existing Roi.tif.
           int[][] nrectsPore = imageEditorRect.getRec();
           if(!xImaEditor.isEqual(rectsPore,nrectsPore)) {
            rectsPore = nrectsPore;
            extractRoiWriteToFile();
            changed = true;
           }
           imageEditorRect.getViewer().dispose();
           imageEditorRect = null;
          }
         });
        }
       }
      }
     }
    });
   } catch(Throwable ee) {
    ee.printStackTrace();
   }
  }
  return jButtonEditROI;
 }

 private JButton getJButtonEditMask() {
  if(jButtonEditMask == null) {
   try {
    jButtonEditMask = new JButton();
    jButtonEditMask.setBounds(new Rectangle(5,105,111,20));
    jButtonEditMask.setText("Edit mask");
    jButtonEditMask.addActionListener(new ActionListener() {
     public void actionPerformed(ActionEvent ee) {
      if(filnamImaPore == null)
       JOptionPane.showMessageDialog(null,"Please specify an image file.");
      else {
       // The mask editor opens on the ROI image, so the mask pixel indices refer to the cropped
       // ROI layout.
       filnamImaPoreRoi = filnamImaPore.substring(0,filnamImaPore.lastIndexOf('.'))+"Roi.tif";
       File fili = new File(filnamImaPoreRoi);
       if(!fili.exists()) {
        JOptionPane.showMessageDialog(null,"Image file '"+filnamImaPoreRoi+"' does not exist.  Define ROI first!");
       } else {
        if(imageEditorMask == null) {
         // If a detector has run, its mask is taken over as channel 0. Without one, the editor
         // opens with only the stored contours.
         if(bubbleDetectorThread != null) {
          jFrame.getContentPane().setCursor(new Cursor(Cursor.WAIT_CURSOR));
          // Polls every 100 ms until the detector finishes. The wait runs on the event dispatch
          // thread, and the wait cursor shows that the window is busy.
          while(bubbleDetectorThread.isAlive()) {
           try {
            Thread.sleep(100);
           } catch(InterruptedException ignored) {
           }
          }
          automsk = bubbleDetectorThread.getMask();
          // outmsk is needed to clear pixels outside the ROI rectangles, so it is rebuilt from the
          // stored rectangles when it is still null. That rebuild also rewrites the ROI file.
          if(outmsk == null) extractRoiWriteToFile();
          // Removes detections in the parts of the ROI bounding box that lie outside the
          // rectangles. automsk and outmsk share the cropped image's pixel layout. The clearing is
          // skipped if outmsk is still null.
          for(int ii = 0; outmsk != null && ii < automsk.length; ii++)
           if(outmsk[ii]) automsk[ii] = false;
          jFrame.getContentPane().setCursor(Cursor.getDefaultCursor());
         }
         imageEditorMask = new xImaEditor(filnamImaPoreRoi);
         // Paint mode 1 is the contour mode. Channel 0 holds the automatic mask, and channels 1
         // and 2 hold the add and remove contours in the same channels that calculateStatistics
         // reads.
         imageEditorMask.setPaintMode(1);
         if(automsk != null) imageEditorMask.setMask(0,automsk);
         imageEditorMask.setCont(1,contAdd);
         imageEditorMask.setCont(2,contRem);
         imageEditorMask.getViewer().setTitle(filnamImaPoreRoi);
         imageEditorMask.getViewer().addWindowListener(new WindowAdapter() {
          public void windowClosing(WindowEvent ee) {
           int[][][] ncontAdd = imageEditorMask.getCont(1);
           int[][][] ncontRem = imageEditorMask.getCont(2);
           // `changed` is set when either contour set differs from the stored one.
           if(!xImaEditor.isEqual(contAdd,ncontAdd) ||
                   !xImaEditor.isEqual(contRem,ncontRem)) {
            contAdd = ncontAdd;
            contRem = ncontRem;
            changed = true;
           }
           imageEditorMask.getViewer().dispose();
           imageEditorMask = null;
          }
         });
        }
       }
      }
     }
    });
   } catch(Throwable ee) {
    ee.printStackTrace();
   }
  }
  return jButtonEditMask;
 }

 private JButton getJButtonStatistics() {
  if(jButtonStatistics == null) {
   try {
    jButtonStatistics = new JButton();
    jButtonStatistics.setBounds(new Rectangle(5,130,111,20));
    jButtonStatistics.setText("Statistics");
    jButtonStatistics.addActionListener(new ActionListener() {
     public void actionPerformed(ActionEvent ee) {
      calculateStatistics();
     }
    });
   } catch(Throwable ee) {
    ee.printStackTrace();
   }
  }
  return jButtonStatistics;
 }

 private JButton getJButtonExit() {
  if(jButtonExit == null) {
   try {
    jButtonExit = new JButton();
    jButtonExit.setBounds(new Rectangle(5,155,111,20));
    jButtonExit.setText("Exit");
    jButtonExit.addActionListener(new ActionListener() {
     public void actionPerformed(ActionEvent ee) {
      // Same shutdown path as closing the main window: editor state is read back, unsaved changes
      // need OK, and then the streams are flushed, closed and cleaned before exit.
      if(imageEditorRect != null) {
       rectsPore = imageEditorRect.getRec();
       imageEditorRect.getViewer().dispose();
       imageEditorRect = null;
      }
      if(imageEditorMask != null) {
       contAdd = imageEditorMask.getCont(1);
       contRem = imageEditorMask.getCont(2);
       imageEditorMask.getViewer().dispose();
       imageEditorMask = null;
      }
      int iok = 0;
      if(changed) iok = JOptionPane.showConfirmDialog(null,"Parameters changed without saving, do you really want to exit?","alert",JOptionPane.OK_CANCEL_OPTION);
      if(iok == 0) {
       System.err.flush();
       System.out.flush();
       System.err.close();
       System.out.close();
       xRedirectStd.cleanAllRedirects(".",PREFIXERR,".txt");
       xRedirectStd.cleanAllRedirects(".",PREFIXOUT,".txt");
       System.exit(0);
      } else jFrame.dispatchEvent(ee);
     }
    });
   } catch(Throwable ee) {
    ee.printStackTrace();
   }
  }
  return jButtonExit;
 }

 private JToggleButton getJToggleButtonDisplayImages() {
  if(jToggleButtonDisplayImages == null) {
   try {
    jToggleButtonDisplayImages = new JToggleButton();
    jToggleButtonDisplayImages.setBounds(new Rectangle(465,55,111,20));
    jToggleButtonDisplayImages.setText("Dsp. none");
    // Only the label tracks the state here. The selected state is read in calculateBubbleDetection
    // and passed as the display flag to the edge-based detector only.
    jToggleButtonDisplayImages.addChangeListener(new ChangeListener() {
     public void stateChanged(ChangeEvent e) {
      if(jToggleButtonDisplayImages.isSelected())
       jToggleButtonDisplayImages.setText("Display all");
      else
       jToggleButtonDisplayImages.setText("Dsp. none");
     }
    });
   } catch(Throwable ee) {
    ee.printStackTrace();
   }
  }
  return jToggleButtonDisplayImages;
 }

 private JToggleButton getJToggleButtonEval() {
  if(jToggleButtonEval == null) {
   try {
    jToggleButtonEval = new JToggleButton();
    jToggleButtonEval.setBounds(new Rectangle(580,55,111,20));
    jToggleButtonEval.setText("Old PSD");
    // The selected state chooses xPsdCalc.calcPSD ("New PSD") instead of calcClassPSD2D ("Old
    // PSD") in calculateStatistics.
    jToggleButtonEval.addChangeListener(new ChangeListener() {
     public void stateChanged(ChangeEvent e) {
      if(jToggleButtonEval.isSelected())
       jToggleButtonEval.setText("New PSD");
      else
       jToggleButtonEval.setText("Old PSD");
     }
    });
   } catch(Throwable ee) {
    ee.printStackTrace();
   }
  }
  return jToggleButtonEval;
 }

 private JTextField getJTextFieldParam() {
  if(jTextFieldParam == null) {
   try {
    jTextFieldParam = new JTextField();
    jTextFieldParam.setBounds(new Rectangle(120,5,750,20));
    // Every caret move copies the text into paramFilnam, so a typed path becomes the save target
    // without being read and without setting `changed`.
    jTextFieldParam.addCaretListener(new CaretListener() {
     public void caretUpdate(CaretEvent ee) {
      paramFilnam = jTextFieldParam.getText();
     }
    });
   } catch(Throwable ee) {
    ee.printStackTrace();
   }
  }
  return jTextFieldParam;
 }

 private JTextField getJTextFieldFile() {
  if(jTextFieldFile == null) {
   try {
    jTextFieldFile = new JTextField();
    jTextFieldFile.setBounds(new Rectangle(120,30,750,20));
    // Fires on programmatic setText as well, so loading an image through the chooser or a
    // parameter file also passes through here and sets `changed`.
    jTextFieldFile.addCaretListener(new CaretListener() {
     public void caretUpdate(CaretEvent ee) {
      filnamImaPore = jTextFieldFile.getText();
      changed = true;
     }
    });
   } catch(Throwable ee) {
    ee.printStackTrace();
   }
  }
  return jTextFieldFile;
 }

 private JComboBox getJComboBoxEditor() {
  if(jComboBoxEditor == null) {
   try {
    jComboBoxEditor = new JComboBox();
    jComboBoxEditor.setBounds(new Rectangle(695,55,175,20));
    jComboBoxEditor.addItem("Threshold only");
    jComboBoxEditor.addItem("Threshold & Edges");
    jComboBoxEditor.addItemListener(new ItemListener() {
     // Shows the chosen slider pane and sets the frame height to that pane's bottom edge plus 130,
     // keeping x, y and width. With the Threshold pane at y 105 and 112 high, that gives
     // 105+112+130 = 347, the starting height. The log pane is then placed 126 px above the
     // bottom.
     public void itemStateChanged(ItemEvent ee) {
      jFrameRect.x = jFrame.getX();
      jFrameRect.y = jFrame.getY();
      jFrameRect.width = jFrame.getWidth();
      int sel = jComboBoxEditor.getSelectedIndex();
      switch(sel) {
       case 0: jFrameRect.height = jScrollPaneThres.getY()+jScrollPaneThres.getHeight()+130;
        jScrollPaneThres.setVisible(true);
        jScrollPaneCanny.setVisible(false);
        break;
       case 1: jFrameRect.height = jScrollPaneCanny.getY()+jScrollPaneCanny.getHeight()+130;
        jScrollPaneThres.setVisible(false);
        jScrollPaneCanny.setVisible(true);
        break;
       default: break;
      }
      jFrame.setBounds(jFrameRect);
      jScrollPaneLogInfo.setLocation(3,jFrame.getHeight()-126);
     }
    });
   } catch(Throwable ee) {
    ee.printStackTrace();
   }
  }
  return jComboBoxEditor;
 }

 private JScrollPane getjScrollPaneLogInfo() {
  if(jScrollPaneLogInfo == null) {
   try {
    jScrollPaneLogInfo = new JScrollPane();
    // Positioned from the frame's current height; the resize listener and the combo box move it
    // afterwards.
    jScrollPaneLogInfo.setBounds(new Rectangle(3,jFrame.getHeight()-126,867,90));
    jScrollPaneLogInfo.setViewportView(getJTextAreaLogInfo());
   } catch(Throwable ee) {
    ee.printStackTrace();
   }
  }
  return jScrollPaneLogInfo;
 }

 private JTextArea getJTextAreaLogInfo() {
  if(jTextAreaLogInfo == null) {
   try {
    jTextAreaLogInfo = new JTextArea();
    jTextAreaLogInfo.setBounds(new Rectangle(3,jFrame.getHeight()-126,867,90));
   } catch(Throwable ee) {
    ee.printStackTrace();
   }
  }
  return jTextAreaLogInfo;
 }

 private JTextField getJTextFieldDx() {
  if(jTextFieldDx == null) {
   try {
    jTextFieldDx = new JTextField();
    jTextFieldDx.setBounds(new Rectangle(140,80,60,20));
    jTextFieldDx.setText("1.0");
    jTextFieldDx.addCaretListener(new CaretListener() {
     // Each edit is parsed straight into dx, and empty text leaves the last value. The same
     // pattern holds for dy below.
     public void caretUpdate(CaretEvent e) {
      changed = true;
      String str = jTextFieldDx.getText();
      if(str != null && str.length() > 0)
       dx = new Double(str).doubleValue();
     }
    });
   } catch(Throwable ee) {
    ee.printStackTrace();
   }
  }
  return jTextFieldDx;
 }

 private JTextField getJTextFieldDy() {
  if(jTextFieldDy == null) {
   try {
    jTextFieldDy = new JTextField();
    jTextFieldDy.setBounds(new Rectangle(225,80,60,20));
    jTextFieldDy.setText("1.0");
    jTextFieldDy.addCaretListener(new CaretListener() {
     public void caretUpdate(CaretEvent e) {
      changed = true;
      String str = jTextFieldDy.getText();
      if(str != null && str.length() > 0)
       dy = new Double(str).doubleValue();
     }
    });
   } catch(Throwable ee) {
    ee.printStackTrace();
   }
  }
  return jTextFieldDy;
 }

 private JTextField getJTextFieldInterval() {
  if(jTextFieldInterval == null) {
   try {
    jTextFieldInterval = new JTextField();
    jTextFieldInterval.setBounds(new Rectangle(310,80,60,20));
    jTextFieldInterval.setText(""+diamint);
    // Unlike dx and dy, editing this field does not set `changed`, because diamint is not among
    // the saved parameters.
    jTextFieldInterval.addCaretListener(new CaretListener() {
     public void caretUpdate(CaretEvent e) {
      String str = jTextFieldInterval.getText();
      if(str != null && str.length() > 0)
       diamint = new Double(str).doubleValue();
     }
    });
   } catch(Throwable ee) {
    ee.printStackTrace();
   }
  }
  return jTextFieldInterval;
 }

 private JComboBox getJComboBoxLookAndFeel() {
  if(jComboBoxLookAndFeel == null) {
   try {
    jComboBoxLookAndFeel = new JComboBox();
    jComboBoxLookAndFeel.setBounds(new Rectangle(695,80,175,20));
    // Lists every installed look-and-feel, including those registered in the constructor, and
    // preselects the one whose class matches the active look-and-feel.
    UIManager.LookAndFeelInfo[] info = UIManager.getInstalledLookAndFeels();
    for(int ii  = 0; ii < info.length; ii++) {
     jComboBoxLookAndFeel.addItem(info[ii].getName());
     if(info[ii].getClassName().equals(UIManager.getLookAndFeel().getClass().getName()))
      jComboBoxLookAndFeel.setSelectedIndex(ii);
    }
    jComboBoxLookAndFeel.addItemListener(new ItemListener() {
     public void itemStateChanged(ItemEvent ee) {
      UIManager.LookAndFeelInfo[] info = UIManager.getInstalledLookAndFeels();
      for(int ii  = 0; ii < info.length; ii++) {
       // The entry is matched by display name, and the class name is stored so recoverLAF can
       // restore it at the next start.
       if(jComboBoxLookAndFeel.getSelectedItem().equals(info[ii].getName())) {
        try {
//use a try-catch block since there might be problems with
//non-existing look&feels, and the application should be robust
         UIManager.setLookAndFeel(info[ii].getClassName());
         SwingUtilities.updateComponentTreeUI(jFrame);
         storeLAF(".xBubbleTracerLookAndFeel",info[ii].getClassName());
//Motif needs taller buttons:
         jButtonParam.setBounds(new Rectangle(5,5,111,20));
         jButtonFile.setBounds(new Rectangle(5,30,111,20));
         jButtonSave.setBounds(new Rectangle(5,55,111,20));
         jButtonEval.setBounds(new Rectangle(120,55,111,20));
         jButtonCancel.setBounds(new Rectangle(235,55,111,20));
         jButtonKillDisplays.setBounds(new Rectangle(350,55,111,20));
         jButtonEditROI.setBounds(new Rectangle(5,80,111,20));
         jButtonEditMask.setBounds(new Rectangle(5,105,111,20));
         jButtonStatistics.setBounds(new Rectangle(5,130,111,20));
         jButtonExit.setBounds(new Rectangle(5,155,111,20));
         if(info[ii].getName().indexOf("Motif") >= 0) {
          jButtonParam.setBounds(      new Rectangle(5,0,111,30));
          jButtonFile.setBounds(       new Rectangle(5,25,111,30));
          jButtonSave.setBounds(       new Rectangle(5,50,111,30));
          jButtonEval.setBounds(       new Rectangle(120,50,111,30));
          jButtonCancel.setBounds(     new Rectangle(235,50,111,30));
          jButtonKillDisplays.setBounds(new Rectangle(350,50,111,30));
          jButtonEditROI.setBounds(    new Rectangle(5,75,111,30));
          jButtonEditMask.setBounds(   new Rectangle(5,100,111,30));
          jButtonStatistics.setBounds( new Rectangle(5,125,111,30));
          jButtonExit.setBounds(       new Rectangle(5,150,111,30));
         }
//window change does not occur automatically, so set it manually.
         SwingUtilities.updateComponentTreeUI(jFrame);
        } catch (Exception e) {
        }
       }
      }
     }
    });
   } catch(Throwable ee) {
    ee.printStackTrace();
   }
  }
  return jComboBoxLookAndFeel;
 }

 /**
  * Reads all 20 slots, including the image path, rectangles and contours, which the defaults
  * loading skips. The values are pushed into the text fields and sliders. It returns 0 on success
  * and -2 after a message for an invalid file, and passes any other reader code through without a
  * message.
  */
 private int readParams() {
  Object[] obj = new Object[20];
  int success = xBubbleTracerParamsRW.readParams(paramFilnam,obj);
  if(success == 0) {
   filnamImaPore = (String)       obj[0];
   dx =            (Double )      obj[1];
   dy =            (Double )      obj[2];
   rectsPore =     (int[][])      obj[3];
   lowThresTh =    (Integer)      obj[4];
   highThresTh =   (Integer)      obj[5];
   normSizCa =     (Integer)      obj[6];
   normSigmaCa =   (Double)       obj[7];
   stripeSizeCa =  (Double)       obj[8];
   stripeTolerCa = (Double)       obj[9];
   lowThresCa =    (Integer)      obj[10];
   highThresCa =   (Integer)      obj[11];
   lowThresRelCa = (Double)       obj[12];
   highThresRelCa = (Double)      obj[13];
   minMatchCa =    (Double)       obj[14];
   cirConstrCa =   (Double)       obj[15];
   gausSizCa =     (Integer)      obj[16];
   gausSigmaCa =   (Double)       obj[17];
   contAdd =       (int[][][])    obj[18];
   contRem =       (int[][][])    obj[19];

   // Setting these texts fires the caret listeners, which parse the text back into dx and dy and
   // set `changed`. xActionParam clears `changed` again after a successful read.
   jTextFieldDx.setText(""+dx);
   jTextFieldDy.setText(""+dy);
   sliderLowThresTh.setValue(lowThresTh);
   sliderHighThresTh.setValue(highThresTh);
   sliderNormSizeCa.setValue(normSizCa);
   sliderNormSigmaCa.setValue(normSigmaCa);
   sliderStripesSizeCa.setValue(stripeSizeCa);
   sliderStripesToleranceCa.setValue(stripeTolerCa);
   sliderLowThresCa.setValue(lowThresCa);
   sliderHighThresCa.setValue(highThresCa);
   sliderLowThresRelCa.setValue(lowThresRelCa);
   sliderHighThresRelCa.setValue(highThresRelCa);
   sliderMinMatchCa.setValue(minMatchCa);
   sliderCircConstrCaCa.setValue(cirConstrCa);
   sliderGaussSizeCa.setValue(gausSizCa);
   sliderGaussSigmaCa.setValue(gausSigmaCa);
  } else if(success == -2) {
   JOptionPane.showMessageDialog(null,paramFilnam+"is not a valid parameter file.");
   return -2;
  } else return success;
  return 0;
 }

 /**
  * Pulls the current text field and slider values into the fields first, so the file reflects what
  * is on screen even when no detection ran. Integer sliders are cast from their rounded double.
  */
 private int writeParams() {
  String str = jTextFieldDx.getText();
  if(str != null && str.length() > 0)
   dx = new Double(str).doubleValue();
  str = jTextFieldDy.getText();
  if(str != null && str.length() > 0)
   dy = new Double(str).doubleValue();

  lowThresTh     = (int)sliderLowThresTh.getValue();
  highThresTh    = (int)sliderHighThresTh.getValue();
  normSizCa      = (int)sliderNormSizeCa.getValue();
  normSigmaCa    =  sliderNormSigmaCa.getValue();
  stripeSizeCa   =  sliderStripesSizeCa.getValue();
  stripeTolerCa  =  sliderStripesToleranceCa.getValue();
  lowThresCa     = (int)sliderLowThresCa.getValue();
  highThresCa    = (int)sliderHighThresCa.getValue();
  lowThresRelCa  =  sliderLowThresRelCa.getValue();
  highThresRelCa =  sliderHighThresRelCa.getValue();
  minMatchCa     =  sliderMinMatchCa.getValue();
  cirConstrCa    =  sliderCircConstrCaCa.getValue();
  gausSizCa      = (int)sliderGaussSizeCa.getValue();
  gausSigmaCa    =  sliderGaussSigmaCa.getValue();

  return xBubbleTracerParamsRW.writeParams(paramFilnam,filnamImaPore,
          dx,dy,rectsPore,lowThresTh,highThresTh,
          normSizCa,normSigmaCa,stripeSizeCa,stripeTolerCa,
          lowThresCa,highThresCa,lowThresRelCa,highThresRelCa,
          minMatchCa,cirConstrCa,gausSizCa,gausSigmaCa,contAdd,contRem);
 }

 /**
  * Crops the image to the bounding box of the ROI rectangles, blackens pixels outside them, and
  * writes the result as "<name>Roi.tif". As a side effect it fills outmsk and filnamImaPoreRoi,
  * and clamps rectsPore in place. It returns false without writing anything when there are no
  * rectangles.
  */
 private boolean extractRoiWriteToFile() {
  if(rectsPore == null || rectsPore[0] == null || rectsPore[0].length <= 0)
   return false;
  xImageGrabber imgr = new xImageGrabber(filnamImaPore);
  int mx =       imgr.getWidth();
  int my =       imgr.getHeight();
  int numBands = imgr.getNumBands();
  int[] ima    = imgr.getInpPixelsCompact();
  boolean[] msk  = new boolean[mx*my];
  boolean[] omsk = new boolean[mx*my];
  for(int hh = 0; hh < omsk.length; hh++) omsk[hh] = true;
  // rectsPore is laid out as [4][n]. Rows 0 and 2 hold column bounds, rows 1 and 3 hold row
  // bounds, and each column hh is one rectangle. Column bounds are clamped to 0..mx-1 and row
  // bounds to 0..my-1.
  for(int hh = 0; hh < rectsPore[0].length; hh++) {
   for(int ii = 0; ii < 4; ii++) {
    // Example: with mx = 100, a column bound of -5 becomes 0 and one of 120 becomes 99.
    int lim = (ii % 2 == 0) ? mx : my;
    rectsPore[ii][hh] = rectsPore[ii][hh] >= 0  ? rectsPore[ii][hh] : 0;
    rectsPore[ii][hh] = rectsPore[ii][hh] < lim ? rectsPore[ii][hh] : lim-1;
   }
   // Rectangles whose first corner is above and left of the second mark ROI pixels. A rectangle
   // with reversed corners only sets omsk back to true, so it excludes area cleared by rectangles
   // listed earlier in the list but leaves msk and the copied pixels alone.
   if(rectsPore[0][hh] < rectsPore[2][hh] && rectsPore[1][hh] < rectsPore[3][hh]) {
    for(int jj = rectsPore[1][hh]; jj <= rectsPore[3][hh]; jj++)
     for(int ii = rectsPore[0][hh]; ii <= rectsPore[2][hh]; ii++) {
      msk[ii+jj*mx] = true;
      omsk[ii+jj*mx] = false;
     }
   } else {
    for(int jj = rectsPore[3][hh]; jj <= rectsPore[1][hh]; jj++)
     for(int ii = rectsPore[2][hh]; ii <= rectsPore[0][hh]; ii++)
      omsk[ii+jj*mx] = true;
   }
  }
  // The bounding box of all marked pixels sets the size of the written ROI image.
  int minx = mx;
  int maxx = 0;
  int miny = my;
  int maxy = 0;
  for(int jj = 0; jj < my; jj++)
   for(int ii = 0; ii < mx; ii++) 
    if(msk[ii+jj*mx]) {
     minx = (ii < minx) ? ii : minx;
     maxx = (ii > maxx) ? ii : maxx;
     miny = (jj < miny) ? jj : miny;
     maxy = (jj > maxy) ? jj : maxy;
    }
  // Example: marked columns 10..19 and rows 5..14 give a 10x10 output, with source pixel (10,5)
  // landing at index 0.
  int nmx = maxx-minx+1;
  int nmy = maxy-miny+1;
  int[] nima = new int[nmx*nmy];
  outmsk = new boolean[nmx*nmy];
  for(int jj = 0; jj < nmy; jj++)
   for(int ii = 0; ii < nmx; ii++) {
    // Pixels in the box but outside every rectangle are written as opaque black ARGB 0xff000000.
    if(msk[ii+minx+(jj+miny)*mx])
     nima[ii+jj*nmx] = ima[ii+minx+(jj+miny)*mx];
    else
     nima[ii+jj*nmx] = 0xff000000;
    // outmsk uses the cropped layout, so its indices match the ROI image and the detector's mask.
    outmsk[ii+jj*nmx] = omsk[ii+minx+(jj+miny)*mx];
   }
  // Example: "/d/img.png" becomes "/d/imgRoi.tif". Only the part after the last dot is replaced.
  filnamImaPoreRoi = filnamImaPore.substring(0,filnamImaPore.lastIndexOf('.'))+"Roi.tif";
  imgr = new xImageGrabber();
  imgr.setSize(nmx,nmy,numBands);
  imgr.setImgType("tiff");
  // The single-band and multi-band paths pass the same int array through different setters of the
  // image writer.
  if(numBands == 1) {
   imgr.setColorType(6);
   imgr.setOutPixels(nima);
  } else imgr.setOutPixelsCompact(nima);
  imgr.writeOutImage(filnamImaPoreRoi);
  return true;
 }

 /**
  * Starts a new detector thread on the given grey pixels. Before it is replaced, the previous
  * thread's displays are appended to disps, growing the array by one row (for example, from length
  * 2 to 3). The wait cursor is reset as soon as the thread starts, so it covers only the setup,
  * not the detection.
  */
 private void calculateBubbleDetection(int mx, int my, int[] ima) {
  jFrame.getContentPane().setCursor(new Cursor(Cursor.WAIT_CURSOR));
  if(bubbleDetectorThread != null) {
   if(disps == null) disps = new xDisplay[1][];
   else {
    xDisplay[][] ndisps = new xDisplay[disps.length+1][];
    System.arraycopy(disps,0,ndisps,0,disps.length);
    disps = ndisps;
   }
   disps[disps.length-1] = bubbleDetectorThread.getDisplays();
  }
  boolean printLog = true;
  int sel = jComboBoxEditor.getSelectedIndex();
  switch(sel) {
   case 0:
    lowThresTh     = (int)sliderLowThresTh.getValue();
    highThresTh    = (int)sliderHighThresTh.getValue();
    // The threshold-only detector receives just the two thresholds and always prints to the log.
    bubbleDetectorThread = new xBubbleDetectorThres(mx,my,ima,lowThresTh,highThresTh,printLog,jTextAreaLogInfo,jScrollPaneLogInfo);
    bubbleDetectorThread.start();
   break;
   case 1:
    normSizCa       = (int)sliderNormSizeCa.getValue();
    normSigmaCa     = sliderNormSigmaCa.getValue();
    stripeSizeCa    = sliderStripesSizeCa.getValue();
    stripeTolerCa   = sliderStripesToleranceCa.getValue();
    lowThresCa      = (int)sliderLowThresCa.getValue();
    highThresCa     = (int)sliderHighThresCa.getValue();
    lowThresRelCa   =  sliderLowThresRelCa.getValue();
    highThresRelCa  =  sliderHighThresRelCa.getValue();
    minMatchCa      =  sliderMinMatchCa.getValue();
    cirConstrCa     =  sliderCircConstrCaCa.getValue();
    gausSizCa       = (int)sliderGaussSizeCa.getValue();
    gausSigmaCa     =  sliderGaussSigmaCa.getValue();
    // The stripe tolerance is passed as the distance from the stripe size. For example, size 10
    // and tolerance 3 give 7, and tolerance 13 also gives |10-13| = 3.
    bubbleDetectorThread = new xBubbleDetectorCanny(mx,my,ima,
            normSizCa,normSigmaCa,stripeSizeCa,Math.abs(stripeSizeCa-stripeTolerCa),
            lowThresCa,highThresCa,lowThresRelCa,highThresRelCa,
            minMatchCa,cirConstrCa,gausSizCa,gausSigmaCa,
            jToggleButtonDisplayImages.isSelected(),
            printLog,jTextAreaLogInfo,jScrollPaneLogInfo);
    bubbleDetectorThread.start();
   break;
   default: break;
  }
  jFrame.getContentPane().setCursor(Cursor.getDefaultCursor());
 }
 /**
  * A null array or null entries are skipped, so a run that made no displays is harmless to pass
  * in.
  */
 public static void killDisplays(xDisplay[] disps) {
  if(disps == null) return;
  for(int ii = 0; ii < disps.length; ii++)
   if(disps[ii] != null) disps[ii].dispose();
 }

 /**
  * Combines the last detector's mask with the editor contours and writes the pore size
  * distribution next to the parameter file. Its checks run in order: a detector exists, it has a
  * mask, the ROI file name is known and the file exists, and the parameter file name has an
  * extension.
  */
 private void calculateStatistics() {
  if(bubbleDetectorThread == null) {
   JOptionPane.showMessageDialog(null,"No pore mask available.");
   return;
  }
  automsk = bubbleDetectorThread.getMask();
  if(automsk == null) {
   JOptionPane.showMessageDialog(null,"No pore mask available.");
   return;
  }
  if(filnamImaPoreRoi == null) {
   JOptionPane.showMessageDialog(null,"No ROI file name available.");
   return;
  }
  if(!(new File(filnamImaPoreRoi)).exists()) {
   JOptionPane.showMessageDialog(null,"ROI file does not exist .");
   return;
  }
  if(paramFilnam == null || paramFilnam.lastIndexOf('.') < 0) {
   JOptionPane.showMessageDialog(null,"No parameter file name available.");
   return;
  }
  jFrame.getContentPane().setCursor(new Cursor(Cursor.WAIT_CURSOR));
  String str = jTextAreaLogInfo.getText();
  str += "\r\ncalculate statistics...\r\n";
  jTextAreaLogInfo.setText(str);
  JScrollBar verticalScrollBar = jScrollPaneLogInfo.getVerticalScrollBar();
  verticalScrollBar.setValue(verticalScrollBar.getMaximum());
  // Example: "/d/p.txt" becomes "/d/pStat.txt".
  String ofilnam = paramFilnam.substring(0,paramFilnam.lastIndexOf('.'))+"Stat.txt";
  xImageGrabber imgr = new xImageGrabber(filnamImaPoreRoi);
  int mx = imgr.getWidth();
  int my = imgr.getHeight();
  // One contour helper is sized to the ROI image and reused: setCont replaces the contours before
  // each toMask. A missing contour set becomes an all-false mask.
  xContour2D cont = new xContour2D(mx,my);
  boolean mskAdd[] = (boolean[])null;
  if(contAdd != null) {
   cont.setCont(contAdd);
   cont.toMask();
   mskAdd = cont.getMask1();
  } else mskAdd = new boolean[mx*my];
  boolean mskRem[] = (boolean[])null;
  if(contRem != null) {
   cont.setCont(contRem);
   cont.toMask();
   mskRem = cont.getMask1();
  } else mskRem = new boolean[mx*my];
  // The clone leaves the detector's own mask untouched.
  boolean[] msk = automsk.clone();
  // Add contours win over remove contours, so a pixel inside both ends up as pore.
  for(int ii = 0; ii < msk.length; ii++) {
   if(mskAdd[ii]) msk[ii] = true;
   else if(mskRem[ii]) msk[ii] = false;
  }
  if(jToggleButtonEval.isSelected())
   xPsdCalc.calcPSD(filnamImaPoreRoi,mx,my,msk,diamint,dx,dy,
           ofilnam,jTextAreaLogInfo,jScrollPaneLogInfo);
  else
   xPsdCalc.calcClassPSD2D(filnamImaPoreRoi,mx,my,msk,
           diamint,dx,dy,BORDERCORR,ofilnam);
  str += "...statistics calculated in "+ofilnam+"\r\n";
  jTextAreaLogInfo.setText(str);
  verticalScrollBar = jScrollPaneLogInfo.getVerticalScrollBar();
  verticalScrollBar.setValue(verticalScrollBar.getMaximum());
  jFrame.getContentPane().setCursor(Cursor.getDefaultCursor());
 }

 /**
  * Reads the first line of the file as a look-and-feel class name. A missing or unreadable file,
  * or a class that cannot be applied, leaves the current look-and-feel in place. The component
  * tree is refreshed in every case.
  */
 private void recoverLAF(String fili) {
  if(fili != null) {
   xFile altfi = new xFile();
   boolean ok = altfi.open("R",fili);
   if(ok) {
    String linie = altfi.read();
    altfi.close();
    if(linie != null) {
     try {
      UIManager.setLookAndFeel(linie);
     } catch(Exception ignored) {
     }
    }
   }
  }
  SwingUtilities.updateComponentTreeUI(jFrame);
 }

 /**
  * Overwrites the file with the single class name that recoverLAF reads back.
  */
 public static void storeLAF(String fili, String laf) {
  if(fili != null) {
   xFile neufi = new xFile();
   neufi.open("W",fili);
   neufi.write(laf);
   neufi.close();
  }
 }

 private class xActionImage extends xAct {
  public void doAction(Object fili) {
   // Stores the absolute path, and setting the text field also runs its caret listener.
   String filnamIma = ((File)fili).getAbsolutePath();
   filnamImaPore =  filnamIma;
   jTextFieldFile.setText(filnamImaPore);
   changed = true;
  }
 }

 private class xActionParam extends xAct {
  public void doAction(Object fili) {
   // Backslashes are turned into slashes, and the name is taken as the save target before the
   // existence check, so picking a new, non-existent file only sets where "Save" writes.
   paramFilnam = ((File)fili).getAbsolutePath().replace('\\','/');
   jTextFieldParam.setText(paramFilnam);
   if(((File)fili).exists() && ((File)fili).isFile()) {
    int iok = 0;
    // Confirmation is asked only when there are unsaved changes; otherwise iok stays 0 and the
    // file is read.
    if(changed) iok = JOptionPane.showConfirmDialog(null,"Discard current parameters and read this parameter file?","alert",JOptionPane.OK_CANCEL_OPTION);
    if(iok == 0) {
     iok = readParams();
     if(iok == 0) {
      if(filnamImaPore != null) jTextFieldFile.setText(filnamImaPore);
      else jTextFieldFile.setText("");
      // Refreshes each slider and its text from the values set by readParams, and then `changed`
      // is cleared because those updates set it.
      sliderLowThresTh.setSliderAndText();
      sliderHighThresTh.setSliderAndText();
      sliderNormSizeCa.setSliderAndText();
      sliderNormSigmaCa.setSliderAndText();
      sliderStripesSizeCa.setSliderAndText();
      sliderStripesToleranceCa.setSliderAndText();
      sliderLowThresCa.setSliderAndText();
      sliderHighThresCa.setSliderAndText();
      sliderLowThresRelCa.setSliderAndText();
      sliderHighThresRelCa.setSliderAndText();
      sliderMinMatchCa.setSliderAndText();
      sliderCircConstrCaCa.setSliderAndText();
      sliderGaussSizeCa.setSliderAndText();
      sliderGaussSigmaCa.setSliderAndText();
      changed = false;
     } else {
      // A failed read clears the parameter file name so later saves have no target.
      paramFilnam = null;
      jTextFieldParam.setText(paramFilnam);
     }
    }
   }
  }
  /**
   * Formats like the slider helper's own setSliderAndText. A resolution of 100000 gives log10 = 5
   * and the format "%8.5f", so 0.25 sets the slider to 25000 and shows " 0.25000".
   */
  public void setSliderAndText(double inVal, int resVal, JSlider jSlider, JTextField jTextField) {
   int val = (int)(resVal*inVal);
   jSlider.setEnabled(true);
   jSlider.setValue(val);
   jTextField.setEnabled(true);
   int ziff = (int)Math.log10(resVal);
   String str = "%"+(ziff+3)+"."+ziff+"f";
   str = xFormat.sprintf(str,new xParam().put(inVal));
   jTextField.setText(str);
  }
 }
 /**
  * Couples a label, a JSlider and a text field inside a shared panel at a given vertical offset.
  * The value is held as a double, and the slider shows it scaled by resValue. Each control's
  * listener updates the other and sets `changed`.
  */
 private class xSliderCombination {
  private static final int IX = 5;
  private static final int IY = 10;
  private boolean isInt = true;
  private int offY = 0;
  private int minValue = 0;
  private int maxValue = 0;
  private int resValue = 0;
  private double value = 0;
  private JScrollPane jScrollPane = null;
  private JPanel jPanel = null;
  private JLabel jLabelValue = null;
  private JSlider jSliderValue = null;
  private JTextField jTextFieldValue = null;

  /**
   * The label goes at (IX, IY+offY), the slider 5 px above it at x 155, and the text field at x
   * 645. Passing offsets 50 apart stacks the rows.
   */
  public xSliderCombination(JScrollPane jScrollPane, JPanel jPanel, boolean isInt, int offY, int minValue, int maxValue, int resValue, double value, String title) {
   this.jScrollPane = jScrollPane;
   this.jPanel = jPanel;
   this.isInt =      isInt;
   this.offY =       offY;
   this.minValue =   minValue;
   this.maxValue =   maxValue;
   this.resValue =   resValue;
   this.value =      value;
   jLabelValue = new JLabel();
   jLabelValue.setBounds(new Rectangle(IX,IY+this.offY,150,20));
   jLabelValue.setText(title);
   jPanel.add(jLabelValue,null);
   jPanel.add(getJSliderValue(),null);
   jPanel.add(getJTextFieldValue(),null);
   // Restores the passed value, because getJTextFieldValue resets the value to 0 while the text
   // field is built.
   setValue(value);
  }
  public double getValue() {
   // Integer sliders report their value rounded.
   if(isInt) return Math.round(value);
   else      return value;
  }
  public void setValue(double value) {
   if(isInt) this.value = Math.round(value);
   else      this.value = value;
   setSliderAndText();
  }
  /**
   * Stretches the panel to the scroll pane's width, leaves 260 px beside the slider, and keeps the
   * text field 105 px from the right edge.
   */
  public void doResize() {
   if(jScrollPane != null) {
    jPanel.setSize(jScrollPane.getWidth(),50);
    jSliderValue.setSize(jPanel.getWidth()-260, 50);
    jTextFieldValue.setLocation(jPanel.getWidth()-105,jTextFieldValue.getY());
   }
  }
  public void setSliderAndText() {
   // The slider position is the value times the resolution, truncated. For example, 0.123456 with
   // resolution 100000 gives 12345.
   int val = (int)(resValue*value);
   jSliderValue.setEnabled(true);
   jSliderValue.setValue(val);
   jTextFieldValue.setEnabled(true);
   // The number of decimals follows the resolution; for non-integer values the field width is that
   // count plus 3.
   int ziff = (int)(Math.log(resValue)/Math.log(10.0));
   String str;
   if(isInt) str = "%"+ziff+"d";
   else      str = "%"+(ziff+3)+"."+ziff+"f";
   str = xFormat.sprintf(str,new xParam().put(value));
   jTextFieldValue.setText(str);
  }
  private JTextField getJTextFieldValue() {
   if(jTextFieldValue == null) {
    try {
     jTextFieldValue = new JTextField();
     jTextFieldValue.setBounds(new Rectangle(645,IY+offY,84,20));
     value = 0;
     jTextFieldValue.setText("0");
     jTextFieldValue.addCaretListener(new CaretListener() {
      public void caretUpdate(CaretEvent ee) {
       changed = true;
       String str = jTextFieldValue.getText();
       // Integer fields drop everything from the first dot, so "12.7" is read as 12.
       if(isInt && str.indexOf('.') >= 0) str = str.substring(0,str.indexOf('.'));
       if(str.length() > 0) {
        try {
         if(isInt) value = new Integer(str).intValue();
         else      value = new Double(str).doubleValue();
 //limitation
         value = value < maxValue ? value : maxValue;
         value = value > minValue   ? value : minValue;
 //set into slider
         int val = (int)(resValue*value);
         jTextFieldValue.getAction();
         // Negative values do not move the slider. Text that does not parse throws inside the try
         // and is ignored, leaving the last valid value.
         if(value >= 0) jSliderValue.setValue(val);
        } catch(Throwable ignored) {
        }
       }
      }
     });
    } catch(Throwable ee) {
     ee.printStackTrace();
    }
   }
   return jTextFieldValue;
  }

  private JSlider getJSliderValue() {
   if(jSliderValue == null) {
    try {
     jSliderValue = new JSlider();
     jSliderValue.setBounds(new Rectangle(155,5+offY,490,50));
     setSliderTicks();
     jSliderValue.addChangeListener(new ChangeListener() {
      public void stateChanged(ChangeEvent ee) {
       changed = true;
       // Turns the slider position back into the value. For example, position 25000 at resolution
       // 100000 gives 0.25, which is then written to the text field.
       if(isInt) value = Math.round(jSliderValue.getValue()/resValue);
       else      value = (double)jSliderValue.getValue()/resValue;
       int ziff = (int)(Math.log(resValue)/Math.log(10.0));
       String str;
       if(isInt) str = "%"+ziff+"d";
       else      str = "%"+(ziff+3)+"."+ziff+"f";
       str = xFormat.sprintf(str,new xParam().put(value));
       jTextFieldValue.setText(str);
      }
     });
    } catch(Throwable ee) {
     ee.printStackTrace();
    }
   }
   return jSliderValue;
  }
  private void setSliderTicks() {
   // Example: range 0..100 at resolution 100000 gives a slider from 0 to 10,000,000, major ticks
   // every 1,000,000 and minor ticks every 100,000.
   jSliderValue.setMinimum(resValue*minValue);
   jSliderValue.setMaximum(resValue*maxValue);
   jSliderValue.setMajorTickSpacing((resValue*(maxValue-minValue))/10);
   jSliderValue.setMinorTickSpacing((resValue*(maxValue-minValue))/100);
   jSliderValue.setPaintTicks(true);
   Hashtable<Integer, JLabel> labelTable = new Hashtable<Integer, JLabel>();
   // Rounds the maximum up to a power of ten and halves it if that still covers the maximum, which
   // gives eleven evenly spaced labels. For example, 500 goes to 1000 and then back to 500, giving
   // labels 0, 50, ..., 500; 100 stays 100, giving labels 0, 10, ..., 100.
   int nmaxValue = (int)Math.pow(10,(int)Math.ceil(Math.log(maxValue)/Math.log(10)));
   if(nmaxValue/2 >= maxValue) nmaxValue /= 2;
   // A range whose rounded maximum is 1, such as the relative thresholds, gets decimal labels 0.0
   // to 1.0 at slider positions resValue*ii/10, for example every 10000 at resolution 100000.
   if(nmaxValue > 1)
    for(int ii = 0; ii <= 10; ii++)
     labelTable.put(new Integer(resValue*ii*nmaxValue/10),
             new JLabel(""+(ii*nmaxValue/10)));
   else
    for(int ii = 0; ii <= 10; ii++)
     labelTable.put(new Integer(resValue*ii*nmaxValue/10),
             new JLabel(""+(ii*nmaxValue/10.0)));
   jSliderValue.setLabelTable(labelTable);
   jSliderValue.setPaintLabels(true);
   // Starts the slider at 0. The constructor's setValue later moves it to the real value.
   jSliderValue.setValue(0);
  }
 }
}
