/*
 * Runs a Swing window that gathers image file names, rectangle lists, two Gaussian filter widths,
 * dx, dy, an RGB type and an illuminant into shared fields, and starts an xLchCalc thread over
 * them. Most widgets are built lazily by their getters, and getJContentPane calls those getters in
 * an order that lets later ones use widgets made earlier. Listeners write edits straight into the
 * fields and set the changed flag, which Save, parameter loading and exit read or reset. The
 * file-type combo chooses which of the three name and rectangle slots the file field, the image
 * chooser and the ROI editor act on. Closing an editor can write a cropped ROI TIFF beside its
 * image.
 */
package elsaRix;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.Hashtable;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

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
 * Tool for evaluating the colors of pictures of concrete surfaces.
 */
public class xzConcRolor {
   private static final boolean REDIRECTOUTPUT = true;
   /**
    * Prefixes of the timestamped files that receive stderr and stdout; files with these prefixes
    * and a .txt suffix in the working directory are deleted both at startup and on exit.
    */
   private static final String PREFIXERR = "xzConcRolorErr_";
   private static final String PREFIXOUT = "xzConcRolorOut_";
   private static final String HOME = xEnv.getEnv("HOME");
   /**
    * Set by most edit listeners and by ROI edits, and cleared after a parameter file is loaded or
    * a save succeeds; while true, exiting and loading a parameter file ask for confirmation first.
    */
   private boolean changed = false;

   /**
    * Rectangle lists for the three image slots, indexed [coordinate][rectangle]: rows 0 and 1 hold
    * the first corner's x and y, rows 2 and 3 the second corner's, as extractRoiWriteToFile reads
    * them; null means none drawn yet.
    */
   private int[][] rectsRoi = null;
   private int[][] rectsWhite = null;
   private int[][] rectsPore = null;
   /**
    * Slider scale: a slider position is the filter value times RESGAUSS, and the slider runs from
    * 0 to RESGAUSS*MAXGAUSS = 100,000,000, so values up to 1000 can be set on it in steps of
    * 0.00001.
    */
   private int MAXGAUSS = 1000;
   private int RESGAUSS = 100000;

   /**
    * Edited through the dx and dy text fields and saved to and loaded from parameter files;
    * nothing else in this class reads them.
    */
   private double dx = 1.0;
   private double dy = 1.0;

   /**
    * Filter widths; a negative value, -1 in practice, marks the filter as off, and the matching
    * checkbox, slider and text field are kept in step with that sign.
    */
   private double gaussFilterHigh = -1d;
   private double gaussFilterLow = -1d;

   /**
    * Image file names for the ROI, white and pore slots; the ROI and white names go to the
    * evaluation thread, and each slot's name is the base for the ROI TIFF written after editing.
    */
   private String filnamImaRoi = null;
   private String filnamImaWhite = null;
   private String filnamImaPore = null;
   /**
    * Parameter file used by Save and by loading; mirrored from jTextFieldParam on every caret
    * event.
    */
   private String paramFilnam = null;
   /**
    * Passed as given to the evaluation thread and the parameter file; their text fields replace
    * them only with non-empty text.
    */
   private String typeRGB = "sRGB";
   private String illum = "D65";

   /**
    * The ROI editor opened most recently and not yet closed through its own window; both exit
    * paths pull its rectangles into the selected slot before disposing it.
    */
   private xImaEditor imageEditor = null;
   private JFrame jFrame = null;
   /**
    * Current frame bounds, refreshed on every resize so the minimum height can be enforced.
    */
   private Rectangle jFrameRect = null;
   /**
    * Evaluation thread of the last Auto Eval run; while it is alive a second run is refused and
    * the wait cursor is shown.
    */
   private xLchCalc lchCalcThread = null;

   private JPanel jContentPane = null;
   private JButton jButtonParam = null;
   private JButton jButtonFile = null;
   private JButton jButtonEditor = null;
   private JButton jButtonSave = null;
   private JButton jButtonEval = null;
   private JButton jButtonCancel = null;
   private JButton jButtonExit = null;
   private JTextField jTextFieldFile = null;
   private JTextField jTextFieldGaussHigh = null;
   private JTextField jTextFieldGaussLow = null;
   private JComboBox jComboBoxFileType = null;
   private JSlider jSliderGaussHigh = null;
   private JSlider jSliderGaussLow = null;
   private JTextField jTextFieldParam = null;
   private JCheckBox jCheckBoxGaussHigh = null;
   private JCheckBox jCheckBoxGaussLow = null;
   private JLabel jLabelDx = null;
   private JLabel jLabelDy = null;
   private JLabel jLabelIllum = null;
   private JLabel jLabelRgb = null;
   private JTextField jTextFieldDx = null;
   private JTextField jTextFieldDy = null;
   private JTextField jTextFieldIllum = null;
   private JTextField jTextFieldRgb = null;
   private JScrollPane jScrollPaneLogInfo = null;
   private JTextArea jTextAreaLogInfo = null;
   private JComboBox jComboBoxLookAndFeel = null;

   /**
    * All setup, including showing the frame, happens in the constructor.
    */
   public static void main(String[] args) {
      new xzConcRolor();
   }

   public xzConcRolor() {
      // Removes redirect files left in the working directory before opening new ones, so only this
      // run's logs remain there.
      xRedirectStd.cleanAllRedirects(".",PREFIXERR,".txt");
      xRedirectStd.cleanAllRedirects(".",PREFIXOUT,".txt");
      // From here on, everything printed to stderr and stdout goes to the files named by
      // getTimeStamp for each prefix.
      xRedirectStd.redirectStdErr(xRedirectStd.getTimeStamp(PREFIXERR));
      xRedirectStd.redirectStdOut(xRedirectStd.getTimeStamp(PREFIXOUT));

      // The name is appended straight to HOME without a separator, so with HOME set to /home/u the
      // file read is /home/u_xzConcRolorDefaults.txt.
      String filnamDefaults = HOME+"_xzConcRolorDefaults.txt" ;
      File fili = new File(filnamDefaults);
      // Only an existing regular file is read; otherwise the field initialisers stay in force.
      if(fili.exists() && fili.isFile()) {
         // Only dx, dy, the RGB type, the illuminant and the two filter widths are taken from the
         // defaults file; file names and rectangles stored in it are not used here.
         Object[] obj = new Object[11];
         int success = xConcRolorParamsRW.readParams(filnamDefaults,obj);
         if (success == 0) {
            dx              = ((Double)obj[3]).doubleValue();
            dy              = ((Double)obj[4]).doubleValue();
            typeRGB         = (String)obj[5];
            illum           = (String)obj[6];
            gaussFilterHigh = ((Double)obj[7]).doubleValue();
            gaussFilterLow  = ((Double)obj[8]).doubleValue();
         } else if (success == -2) {
            JOptionPane.showMessageDialog(null,filnamDefaults+"is not a valid parameter file.");
         }
      }

      // Failures while setting up looks are swallowed by the inner catch so the window is still
      // built; only failures building or showing the frame reach the outer handler.
      try {
         try{
            // Registering a look only records a display name and a class name, so each entry
            // appears in the look-and-feel combo even when its class is not on the classpath;
            // picking such an entry then fails inside that combo's listener and leaves the current
            // look.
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

            // The platform look is set first so it remains in force when no saved choice exists or
            // the saved class cannot be loaded.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());

            // Replaces the platform look with the class name last stored by the look-and-feel
            // combo, when that file exists and the class loads.
            recoverLAF(".xConcRolorLookAndFeel");
         } catch(Exception e){
         }

         // getJFrame builds the whole widget tree through getJContentPane before the frame is
         // shown.
         getJFrame();
         jFrame.setVisible(true);
      } catch (Exception ee) {
         ee.printStackTrace();
      }
   }

   /**
    * Lazily builds the single frame at a start size of 675 by 382 and attaches the resize, close
    * and mouse listeners; later calls return the same frame.
    */
   private JFrame getJFrame() {
     if (jFrame == null) {
       try {
         jFrame = new JFrame();
         jFrame.setTitle("xzConcRolor - Concrete Color Evaluation Tool");
         jFrame.setContentPane(getJContentPane());
         jFrame.setLocationByPlatform(true);
         jFrame.setSize(new Dimension(675, 382));
         // Seeds jFrameRect so it matches the frame before any resize event arrives.
         jFrameRect = jFrame.getBounds();
         jFrame.addComponentListener(new ComponentAdapter () {
            // Widgets use absolute positions, so each right-hand field keeps its x and ends 15
            // pixels before the frame edge, the gauss text fields sit 115 pixels from the right,
            // and the log pane fills down to 42 pixels above the bottom. At the start width 675
            // the file field gets 675-250-15 = 410 and the sliders 675-120-115 = 440, the sizes
            // given at creation.
            public void componentResized(ComponentEvent ee) {
               jFrameRect = jFrame.getBounds();
               // Height is clamped to at least 382 by resetting the bounds; width has no lower
               // limit.
               if(jFrame.getHeight() < 382) jFrameRect.height = 382;
               jFrame.setBounds(jFrameRect);
               jTextFieldFile.setSize((jFrame.getWidth()-jTextFieldFile.getX()-15),20);
               jTextFieldParam.setSize((jFrame.getWidth()-jTextFieldParam.getX()-15),20);
               jSliderGaussHigh.setSize((jFrame.getWidth()-jSliderGaussHigh.getX()-115),jSliderGaussHigh.getHeight());
               jSliderGaussLow.setSize((jFrame.getWidth()-jSliderGaussLow.getX()-115),jSliderGaussLow.getHeight());
               jTextFieldGaussHigh.setLocation((jFrame.getWidth()-115),jTextFieldGaussHigh.getY());
               jTextFieldGaussLow.setLocation((jFrame.getWidth()-115),jTextFieldGaussLow.getY());
               jComboBoxLookAndFeel.setSize((jFrame.getWidth()-jComboBoxLookAndFeel.getX()-15),20);
               // At the start height 382 the log pane gets 382-230-42 = 110, its creation height;
               // the text area inside is sized the same way.
               jScrollPaneLogInfo.setSize((jFrame.getWidth()-jScrollPaneLogInfo.getX()-15),(jFrame.getHeight()-jScrollPaneLogInfo.getY()-42));
               jTextAreaLogInfo.setSize((jFrame.getWidth()-jTextAreaLogInfo.getX()-15),(jFrame.getHeight()-jTextAreaLogInfo.getY()-42));
               SwingUtilities.updateComponentTreeUI(jFrame);
            }
         });
         jFrame.addWindowListener(new WindowAdapter() {
            // Closing the frame runs the same sequence as the Exit button: capture the open
            // editor's rectangles into the currently selected slot, dispose the editor, confirm
            // when unsaved, then flush, close and delete the redirect files and end the process.
            public void windowClosing(WindowEvent ee) {
               if(imageEditor != null) {
                 int sel = jComboBoxFileType.getSelectedIndex();
                 switch (sel) {
                   case 0:
                     rectsRoi = imageEditor.getRec();
                     break;
                   case 1:
                     rectsWhite = imageEditor.getRec();
                     break;
                   case 2:
                     rectsPore = imageEditor.getRec();
                     break;
                   default:
                 }
                 imageEditor.getViewer().dispose();
               }
               int iok = 0;
               // OK_CANCEL dialogs return 0 for OK, so iok stays 0 both when nothing changed and
               // when the user confirms.
               if (changed) iok = JOptionPane.showConfirmDialog(null,"Parameters changed without saving, do you really want to exit?","alert",JOptionPane.OK_CANCEL_OPTION);
               if (iok == 0) {
                 System.err.flush();
                 System.out.flush();
                 // Both streams are flushed and closed before cleanAllRedirects removes the files
                 // they were writing to.
                 System.err.close();
                 System.out.close();
                 xRedirectStd.cleanAllRedirects(".",PREFIXERR,".txt");
                 xRedirectStd.cleanAllRedirects(".",PREFIXOUT,".txt");
                 System.exit(0);
               }
               // Swing applies the frame's default close operation after the window listeners have
               // run, so setting DO_NOTHING_ON_CLOSE here keeps the window open when the exit was
               // cancelled.
               jFrame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
            }
         });
         jFrame.addMouseListener(new MouseAdapter() {
            // The cursor is only re-evaluated when the mouse enters the frame: a wait cursor while
            // an evaluation thread is alive, the default cursor otherwise, so it catches up after
            // a run ends.
            public void mouseEntered(MouseEvent ee) {
               if(lchCalcThread != null && lchCalcThread.isAlive()) {
                  jFrame.getContentPane().setCursor(new Cursor(Cursor.WAIT_CURSOR));
               } else {
                  jFrame.getContentPane().setCursor(Cursor.getDefaultCursor());
               }
            }
         });
       } catch (Throwable ee) {
         ee.printStackTrace();
       }
     }
     return jFrame;
   }

   /**
    * Creates the labels, then adds each widget through its getter in an order that matters: the
    * sliders and gauss text fields exist before the checkbox getters write into those text fields,
    * and the filter values are applied only after every gauss widget exists.
    */
   private JPanel getJContentPane() {
     if (jContentPane == null) {
       try {
         jLabelDx = new JLabel();
         jLabelDx.setBounds(new Rectangle(120, 200, 20, 20));
         jLabelDx.setText("dx:");
         jLabelDy = new JLabel();
         jLabelDy.setBounds(new Rectangle(220, 200, 20, 20));
         jLabelDy.setText("dy:");
         jLabelIllum = new JLabel();
         jLabelIllum.setBounds(new Rectangle(310, 200, 30, 20));
         jLabelIllum.setText("Dxx:");
         jLabelRgb = new JLabel();
         jLabelRgb.setBounds(new Rectangle(410, 200, 30, 20));
         jLabelRgb.setText("RGB:");
         jContentPane = new JPanel();
         // A null layout means every widget is placed by explicit bounds, which the resize and
         // look-and-feel handlers adjust by hand.
         jContentPane.setLayout(null);
         jContentPane.add(getJButtonParam(), null);
         jContentPane.add(getJButtonFile(), null);
         jContentPane.add(getJButtonEditor(), null);
         jContentPane.add(getJButtonSave(), null);
         jContentPane.add(getJButtonEval(), null);
         jContentPane.add(getJButtonCancel(), null);
         jContentPane.add(getJButtonExit(), null);
         jContentPane.add(getJComboBoxFileType(), null);
         jContentPane.add(getJTextFieldFile(), null);
         jContentPane.add(getJSliderGaussHigh(), null);
         jContentPane.add(getJSliderGaussLow(), null);
         jContentPane.add(getJTextFieldGaussHigh(), null);
         jContentPane.add(getJTextFieldGaussLow(), null);
         jContentPane.add(getJTextFieldParam(), null);
         jContentPane.add(getJCheckBoxGaussHigh(), null);
         jContentPane.add(getJCheckBoxGaussLow(), null);
         jContentPane.add(jLabelDx, null);
         jContentPane.add(jLabelDy, null);
         jContentPane.add(jLabelIllum, null);
         jContentPane.add(jLabelRgb, null);
         jContentPane.add(getJTextFieldDx(), null);
         jContentPane.add(getJTextFieldDy(), null);
         jContentPane.add(getJTextFieldRgb(), null);
         jContentPane.add(getJTextFieldIllum(), null);
         jContentPane.add(getJScrollPaneLogInfo(), null);

         // Converts the filter value to a slider position, e.g. 2.5 becomes 250000; the off value
         // -1 gives -100000, which the slider clamps to its minimum of 0.
         int val = (int)(RESGAUSS*gaussFilterHigh);
         // The slider's listener runs while the checkbox is still unchecked and so sets
         // gaussFilterHigh to -1; selecting the checkbox afterwards makes the checkbox listener
         // read the value back from the slider, which restores 2.5 in the example.
         jSliderGaussHigh.setValue(val);
         if(val >= 0) {
           jCheckBoxGaussHigh.setSelected(true);
         } else {
           // With the filter off only the text field needs disabling, since the slider is created
           // disabled.
           jTextFieldGaussHigh.setEnabled(false);
         }
         // Same sequence for the low filter: slider first, then the checkbox whose listener reads
         // the value back from the slider.
         val = (int)(RESGAUSS*gaussFilterLow);
         jSliderGaussLow.setValue(val);
         if(val >= 0) {
           jCheckBoxGaussLow.setSelected(true);
         } else {
           jTextFieldGaussLow.setEnabled(false);
         }
      // Added last, after the constructor has installed the extra looks and applied the active
      // one, so the combo can preselect it.
      jContentPane.add(getJComboBoxLookAndFeel(), null);
      } catch (Throwable ee) {
         ee.printStackTrace();
      }
   // Clears changed so the window starts unmodified, whatever the listeners triggered above have
   // set.
   changed = false;
   }
   return jContentPane;
   }

   /**
    * Opens a file chooser whose pick is handed to an xActionParam, which fills the parameter field
    * and may load the file; recoverDir gets a string of its own, distinct from the image
    * chooser's.
    */
   private JButton getJButtonParam() {
     if (jButtonParam == null) {
        try {
           jButtonParam = new JButton();
           jButtonParam.setBounds(new Rectangle(5, 10, 110, 20));
           jButtonParam.setText("Para File");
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
                 filChooser.recoverDir(".xConcRolorPaathParam");
                 filChooser.setVisible(true);
                 filChooser.jFileChooser1.setDialogTitle("Parameter File Chooser");
                 // Preselects the current parameter file, if any, so the chooser opens on it.
                 if(paramFilnam != null) {
                   filChooser.jFileChooser1.setSelectedFile(new File(paramFilnam));
                   paramFilnam = paramFilnam.replace('\\','/');
                   String str = paramFilnam;
                   if(str.indexOf('/') >= 0) str = str.substring(str.lastIndexOf('/')+1);
                 }
                 } catch(Exception eee) {eee.printStackTrace();}
              }
           });
        } catch (Throwable ee) {
           ee.printStackTrace();
        }
     }
     return jButtonParam;
   }

   /**
    * Same chooser setup as the parameter button but with an xActionImage callback, so the picked
    * file lands in whichever slot the file-type combo selects at the moment of choosing.
    */
   private JButton getJButtonFile() {
     if (jButtonFile == null) {
        try {
           jButtonFile = new JButton();
           jButtonFile.setBounds(new Rectangle(5, 40, 110, 20));
           jButtonFile.setText("Imag File");
           jButtonFile.addActionListener(new ActionListener() {
              public void actionPerformed(ActionEvent ee) {
                 try {
                 xActionImage fileChooserAct = new xActionImage();
                 xyJFileChooser filChooser = new xyJFileChooser(fileChooserAct);
                 filChooser.initComponents();
                 filChooser.setLocation(0,0);
                 filChooser.setSize(600,600);
                 filChooser.setTitle("Image File Chooser");
                 filChooser.addFileFilterExtension(null,null);
                 filChooser.recoverDir(".xConcRolorPaathImage");
                 filChooser.setVisible(true);
                 filChooser.jFileChooser1.setDialogTitle("Image File Chooser");
                 // Fetches the selected slot's current name to preselect it; indices 0, 1 and 2
                 // map to the ROI, white and pore slots here and in every other switch on this
                 // combo.
                 String filnamIma = null;
                 int sel = jComboBoxFileType.getSelectedIndex();
                 switch (sel) {
                   case 0:
                     filnamIma = filnamImaRoi;
                     break;
                   case 1:
                     filnamIma = filnamImaWhite;
                     break;
                   case 2:
                     filnamIma = filnamImaPore;
                     break;
                   default:
                 }
                 if(filnamIma != null) {
                   filChooser.jFileChooser1.setSelectedFile(new File(filnamIma));
                   filnamIma = filnamIma.replace('\\','/');
                   String str = filnamIma;
                   if(str.indexOf('/') >= 0) str = str.substring(str.lastIndexOf('/')+1);
                 }
                 } catch(Exception eee) {eee.printStackTrace();}
              }
           });
        } catch (Throwable ee) {
           ee.printStackTrace();
        }
     }
     return jButtonFile;
   }

   /**
    * Opens a rectangle editor on the selected slot's image, seeded with that slot's rectangles,
    * and records it in imageEditor so the exit paths can reach it.
    */
   private JButton getJButtonEditor() {
     if (jButtonEditor == null) {
       try {
         jButtonEditor = new JButton();
         jButtonEditor.setBounds(new Rectangle(5, 200, 110, 20));
         jButtonEditor.setText("Edit ROIs");
         jButtonEditor.addActionListener(new java.awt.event.ActionListener() {
           public void actionPerformed(ActionEvent ee) {
             String filnamIma = null;
             int[][] rects = null;
             int sel = jComboBoxFileType.getSelectedIndex();
             switch (sel) {
               case 0:
                 filnamIma = filnamImaRoi;
                 rects = rectsRoi;
                 break;
               case 1:
                 filnamIma = filnamImaWhite;
                 rects = rectsWhite;
                 break;
               case 2:
                 filnamIma = filnamImaPore;
                 rects = rectsPore;
                 break;
               default:
             }
             // A slot without a file name, or whose file does not exist, stops here with a message
             // and opens no editor.
             if(filnamIma==null) {
               JOptionPane.showMessageDialog(null,"Please specify an image file.");
               return;
             }
             File fili = new File(filnamIma);
             if(!fili.exists()) {
               JOptionPane.showMessageDialog(null,"Image file '"+filnamIma+"' does not exist.");
               return;
             }
             // Kept in a final local as well as in imageEditor, so the closing listener below
             // still refers to this editor after a later click replaces imageEditor.
             final xImaEditor editor = new xImaEditor(filnamIma);
             imageEditor = editor;
             imageEditor.setPaintMode(1);
             // The editor starts with the slot's current rectangles, which may be null.
             imageEditor.setRec(rects);
             imageEditor.getViewer().setTitle(filnamIma);
             imageEditor.getViewer().addWindowListener(new WindowAdapter() {
               // When the editor window closes, its rectangles are compared with the stored ones;
               // only a difference replaces them, writes a fresh ROI TIFF through
               // extractRoiWriteToFile and marks the parameters changed. The slot is chosen by the
               // combo selection at closing time, not at opening time.
               public void windowClosing(WindowEvent ee) {
                 int[][] rects = editor.getRec();
                 int sel = jComboBoxFileType.getSelectedIndex();
                 switch (sel) {
                   case 0:
                     if(!xImaEditor.isEqual(rectsRoi,rects)) {
                       rectsRoi = rects;
                       extractRoiWriteToFile(filnamImaRoi,rectsRoi);
                       changed = true;
                     }
                     break;
                   case 1:
                     if(!xImaEditor.isEqual(rectsWhite,rects)) {
                       rectsWhite = rects;
                       extractRoiWriteToFile(filnamImaWhite,rectsWhite);
                       changed = true;
                     }
                     break;
                   case 2:
                     if(!xImaEditor.isEqual(rectsPore,rects)) {
                       rectsPore = rects;
                       extractRoiWriteToFile(filnamImaPore,rectsPore);
                       changed = true;
                     }
                     break;
                   default:
                 }
                 editor.getViewer().dispose();
                 // imageEditor is cleared only when no newer editor has taken its place, so the
                 // exit paths still reach a newer open editor.
                 if(imageEditor == editor) imageEditor = null;
               }
             });
           }
         });
       } catch (Throwable ee) {
         ee.printStackTrace();
       }
     }
     return jButtonEditor;
   }

   /**
    * Writes all fields to paramFilnam; a negative result is reported as a missing parameter file,
    * and only a non-negative one clears changed.
    */
   private JButton getJButtonSave() {
     if (jButtonSave == null) {
       try {
         jButtonSave = new JButton();
         jButtonSave.setBounds(new Rectangle(5, 230, 110, 20));
         jButtonSave.setText("Save");
         jButtonSave.addActionListener(new ActionListener() {
           public void actionPerformed(ActionEvent e) {
             int iok = writeParams();
             if(iok < 0) {
               JOptionPane.showMessageDialog(null,"No parameter file for saving.");
             } else {
               changed = false;
             }
           }
         });
       } catch (Throwable ee) {
         ee.printStackTrace();
       }
     }
     return jButtonSave;
   }

   /**
    * Starts one evaluation at a time; a click while the previous thread is alive does nothing.
    */
   private JButton getJButtonEval() {
     if (jButtonEval == null) {
       try {
         jButtonEval = new JButton();
         jButtonEval.setBounds(new Rectangle(5, 260, 110, 20));
         jButtonEval.setText("Auto Eval");
         jButtonEval.addActionListener(new ActionListener() {
           public void actionPerformed(ActionEvent ee) {
             if(lchCalcThread != null && lchCalcThread.isAlive()) {
               return;
             }
             // The ROI image is required and must exist; the white image is optional, so a null or
             // empty name skips its check, but a given name must exist.
             if(filnamImaRoi == null) {
               JOptionPane.showMessageDialog(null,"No ROI image specified.");
               return;
             }
             File fili = new File(filnamImaRoi);
             if(!fili.exists()) {
               JOptionPane.showMessageDialog(null,"Image file '"+filnamImaRoi+"' does not exist.");
               return;
             }
             if(filnamImaWhite != null && filnamImaWhite.length()>0) {
	       fili = new File(filnamImaWhite);
	       if(!fili.exists()) {
		 JOptionPane.showMessageDialog(null,"Image file '"+filnamImaWhite+"' does not exist.");
		 return;
	       }
             }
             jFrame.getContentPane().setCursor(new Cursor(Cursor.WAIT_CURSOR));

             // The output name drops the ROI file's extension and appends Stat.txt, e.g. /d/s1.jpg
             // gives /d/s1Stat.txt.
             String ofilnam = filnamImaRoi.substring(0,filnamImaRoi.lastIndexOf('.'));
             ofilnam = ofilnam + "Stat.txt";
             // The thread receives the ROI and white names, the ROI rectangles, RGB type,
             // illuminant, both filter widths, the frame and the log widgets; the pore slot, dx
             // and dy are not passed.
             lchCalcThread = new xLchCalc(filnamImaRoi,filnamImaWhite,ofilnam,
                                          rectsRoi,typeRGB,illum,gaussFilterHigh,gaussFilterLow,jFrame,
                                          jTextAreaLogInfo,jScrollPaneLogInfo);
             lchCalcThread.setName("lchCalcThread");
             lchCalcThread.start();
           }
         });
       } catch (Throwable ee) {
         ee.printStackTrace();
       }
     }
     return jButtonEval;
   }

   /**
    * Asks the last evaluation thread, alive or not, to cancel through setCanceled, and resets the
    * cursor at once instead of waiting for the thread to end.
    */
   private JButton getJButtonCancel() {
     if (jButtonCancel == null) {
       try {
         jButtonCancel = new JButton();
         jButtonCancel.setBounds(new Rectangle(5, 290, 110, 20));
         jButtonCancel.setText("Cancel");
         jButtonCancel.addActionListener(new ActionListener() {
           public void actionPerformed(ActionEvent ee) {
             if(lchCalcThread != null) lchCalcThread.setCanceled();
             jFrame.getContentPane().setCursor(Cursor.getDefaultCursor());
           }
         });
       } catch (Throwable ee) {
         ee.printStackTrace();
       }
     }
     return jButtonCancel;
   }

   /**
    * Runs the same capture, confirm and shutdown sequence as closing the frame.
    */
   private JButton getJButtonExit() {
     if (jButtonExit == null) {
       try {
         jButtonExit = new JButton();
         jButtonExit.setBounds(new Rectangle(5, 320, 110, 20));
         jButtonExit.setText("Exit");
         jButtonExit.addActionListener(new ActionListener() {
           public void actionPerformed(ActionEvent ee) {
             if(imageEditor != null) {
               int sel = jComboBoxFileType.getSelectedIndex();
               switch (sel) {
                 case 0:
                   rectsRoi = imageEditor.getRec();
                   break;
                 case 1:
                   rectsWhite = imageEditor.getRec();
                   break;
                 case 2:
                   rectsPore = imageEditor.getRec();
                   break;
                 default:
               }
               imageEditor.getViewer().dispose();
             }
               // iok stays 0 when nothing changed, so an unmodified session exits without a
               // dialog.
               int iok = 0;
               if (changed) iok = JOptionPane.showConfirmDialog(null,"Parameters changed without saving, do you really want to exit?","alert",JOptionPane.OK_CANCEL_OPTION);
               if(iok == 0) {
                 System.err.flush();
                 System.out.flush();
                 System.err.close();
                 System.out.close();
                 xRedirectStd.cleanAllRedirects(".",PREFIXERR,".txt");
                 xRedirectStd.cleanAllRedirects(".",PREFIXOUT,".txt");
                 System.exit(0);
               } else {
                 jFrame.dispatchEvent(ee);
               }
           }
         });
       } catch (Throwable ee) {
         ee.printStackTrace();
       }
     }
     return jButtonExit;
   }

   /**
    * Every caret event, including those caused by setText from the combo, the chooser or parameter
    * loading, copies the whole text into the selected slot's file name and sets changed.
    */
   private JTextField getJTextFieldFile() {
     if (jTextFieldFile == null) {
       try {
         jTextFieldFile = new JTextField();
         jTextFieldFile.setBounds(new java.awt.Rectangle(250, 40, 410, 20));
         jTextFieldFile.addCaretListener(new CaretListener() {
           public void caretUpdate(CaretEvent ee) {
                 int sel = jComboBoxFileType.getSelectedIndex();
                 switch (sel) {
                   case 0:
                     filnamImaRoi = jTextFieldFile.getText();
                     break;
                   case 1:
                     filnamImaWhite = jTextFieldFile.getText();
                     break;
                   case 2:
                     filnamImaPore = jTextFieldFile.getText();
                     break;
                   default:
                 }
             changed = true;
           }
         });
       } catch (Throwable ee) {
         ee.printStackTrace();
       }
     }
     return jTextFieldFile;
   }

   /**
    * Mirrors the text into paramFilnam on each caret event; unlike the other text fields it leaves
    * changed alone.
    */
   private JTextField getJTextFieldParam() {
     if (jTextFieldParam == null) {
       try {
         jTextFieldParam = new JTextField();
         jTextFieldParam.setBounds(new java.awt.Rectangle(120, 10, 540, 20));
         jTextFieldParam.addCaretListener(new CaretListener() {
           public void caretUpdate(CaretEvent ee) {
             paramFilnam = jTextFieldParam.getText();
           }
         });
       } catch (Throwable ee) {
         ee.printStackTrace();
       }
     }
     return jTextFieldParam;
   }

   /**
    * A positive starting value is written to the text field with as many decimals as RESGAUSS has
    * zeros: log10(100000) = 5 gives the format %8.5f, so 2.5 shows as 2.50000 padded to eight
    * characters. A value of exactly 0 leaves the field empty here.
    */
   private JCheckBox getJCheckBoxGaussHigh() {
     if (jCheckBoxGaussHigh == null) {
       try {
         jCheckBoxGaussHigh = new JCheckBox();
         jCheckBoxGaussHigh.setBounds(new Rectangle(5, 70, 110, 20));
         jCheckBoxGaussHigh.setText("Gauss high");
         if(gaussFilterHigh > 0) {
           int ziff = (int)(Math.log10(RESGAUSS));
           String str = "%"+(ziff+3)+"."+ziff+"f";
           str = xFormat.sprintf(str,(new xParam()).put(gaussFilterHigh));
           jTextFieldGaussHigh.setText(str);
         }
         jCheckBoxGaussHigh.addChangeListener(new ChangeListener() {
           // Checking the box takes the filter value from the slider and enables the slider and
           // text field; unchecking stores -1, shows -1 and disables both.
           public void stateChanged(ChangeEvent ee) {
             if(jCheckBoxGaussHigh.isSelected()) {
               gaussFilterHigh = (double)(jSliderGaussHigh.getValue())/RESGAUSS;
               jSliderGaussHigh.setEnabled(true);
               jTextFieldGaussHigh.setEnabled(true);
               // Derives the same decimal count as the other formatters, here through natural
               // logarithms instead of log10.
               int ziff = (int)(Math.log(RESGAUSS)/Math.log(10));
               String str = "%"+(ziff+3)+"."+ziff+"f";
               str = xFormat.sprintf(str,(new xParam()).put(gaussFilterHigh));
               jTextFieldGaussHigh.setText(str);
             } else {
               gaussFilterHigh = -1.0;
               jTextFieldGaussHigh.setText("-1");
               jSliderGaussHigh.setEnabled(false);
               jTextFieldGaussHigh.setEnabled(false);
             }
           }
         });
       } catch (Throwable ee) {
         ee.printStackTrace();
       }
     }
     return jCheckBoxGaussHigh;
   }

   /**
    * Mirror of the high-filter checkbox for the low filter, placed 55 pixels lower and tied to the
    * low slider and text field.
    */
   private JCheckBox getJCheckBoxGaussLow() {
     if (jCheckBoxGaussLow == null) {
       try {
         jCheckBoxGaussLow = new JCheckBox();
         jCheckBoxGaussLow.setBounds(new Rectangle(5, 125, 110, 20));
         jCheckBoxGaussLow.setText("Gauss low");
         if(gaussFilterLow > 0) {
           int ziff = (int)(Math.log10(RESGAUSS));
           String str = "%"+(ziff+3)+"."+ziff+"f";
           str = xFormat.sprintf(str,(new xParam()).put(gaussFilterLow));
           jTextFieldGaussLow.setText(str);
         }
         jCheckBoxGaussLow.addChangeListener(new ChangeListener() {
           public void stateChanged(ChangeEvent ee) {
             if(jCheckBoxGaussLow.isSelected()) {
               gaussFilterLow = (double)(jSliderGaussLow.getValue())/RESGAUSS;
               jSliderGaussLow.setEnabled(true);
               jTextFieldGaussLow.setEnabled(true);
               int ziff = (int)(Math.log(RESGAUSS)/Math.log(10));
               String str = "%"+(ziff+3)+"."+ziff+"f";
               str = xFormat.sprintf(str,(new xParam()).put(gaussFilterLow));
               jTextFieldGaussLow.setText(str);
             } else {
               gaussFilterLow = -1.0;
               jTextFieldGaussLow.setText("-1");
               jSliderGaussLow.setEnabled(false);
               jTextFieldGaussLow.setEnabled(false);
             }
           }
         });
       } catch (Throwable ee) {
         ee.printStackTrace();
       }
     }
     return jCheckBoxGaussLow;
   }

   /**
    * Slider positions are filter values scaled by RESGAUSS, from 0 to RESGAUSS*MAXGAUSS =
    * 100,000,000, with major ticks every 10,000,000 and minor ticks every 1,000,000; it starts
    * disabled until the checkbox enables it.
    */
   private JSlider getJSliderGaussHigh() {
     if (jSliderGaussHigh == null) {
       try {
         jSliderGaussHigh = new JSlider();
         jSliderGaussHigh.setBounds(new java.awt.Rectangle(120, 70, 440, 65));
         jSliderGaussHigh.setMinimum(0);
         jSliderGaussHigh.setMaximum(RESGAUSS*MAXGAUSS);
         jSliderGaussHigh.setMajorTickSpacing(RESGAUSS*MAXGAUSS/10);
         jSliderGaussHigh.setMinorTickSpacing(RESGAUSS*MAXGAUSS/100);
         jSliderGaussHigh.setPaintTicks(true);
         jSliderGaussHigh.setEnabled(false);
         Hashtable<Integer, JLabel> labelTable = new Hashtable<>();
         int i = 0;
         // nmaxGauss is the power of ten at or above MAXGAUSS, halved when half of it still covers
         // MAXGAUSS: 1000 stays 1000, giving eleven labels 0, 100, ..., 1000 at positions 0,
         // 10,000,000, ..., 100,000,000, while 400 would become 500.
         int nmaxGauss = (int)(Math.pow(10.,(int)(Math.ceil((Math.log(MAXGAUSS)/Math.log(10))))));
         if(nmaxGauss/2 >= MAXGAUSS) nmaxGauss /= 2;
         if(nmaxGauss > 1) {
           for(i=0; i<=10; i++) labelTable.put(new Integer(RESGAUSS*i*nmaxGauss/10),new JLabel(""+(i*nmaxGauss/10)));
         } else {
           for(i=0; i<=10; i++) labelTable.put(new Integer(RESGAUSS*i*nmaxGauss/10),new JLabel(""+(i*nmaxGauss/10.)));
         }
         jSliderGaussHigh.setLabelTable(labelTable);
         jSliderGaussHigh.setPaintLabels(true);
         // Set before the listener is attached, so this first value change does not reach the
         // checkbox field, which is still null at this point.
         jSliderGaussHigh.setValue(1);
         jSliderGaussHigh.addChangeListener(new ChangeListener() {
           public void stateChanged(ChangeEvent ee) {
             // Moves update the filter only while the checkbox is selected, as position over
             // RESGAUSS, e.g. 123456 gives 1.23456; while unselected the listener forces -1.
             if(jCheckBoxGaussHigh.isSelected()) {
               gaussFilterHigh = (double)(jSliderGaussHigh.getValue())/RESGAUSS;
               int ziff = (int)(Math.log10(RESGAUSS));
               String str = "%"+(ziff+3)+"."+ziff+"f";
               str = xFormat.sprintf(str,(new xParam()).put(gaussFilterHigh));
               jTextFieldGaussHigh.setText(str);
             } else {
               gaussFilterHigh = -1.0;
               jTextFieldGaussHigh.setText("-1");
             }
           }
         });
       } catch (Throwable ee) {
         ee.printStackTrace();
       }
     }
     return jSliderGaussHigh;
   }

   /**
    * Mirror of the high-filter slider, placed 55 pixels lower and tied to the low-filter checkbox
    * and text field.
    */
   private JSlider getJSliderGaussLow() {
     if (jSliderGaussLow == null) {
       try {
         jSliderGaussLow = new JSlider();
         jSliderGaussLow.setBounds(new java.awt.Rectangle(120, 125, 440, 65));
         jSliderGaussLow.setMinimum(0);
         jSliderGaussLow.setMaximum(RESGAUSS*MAXGAUSS);
         jSliderGaussLow.setMajorTickSpacing(RESGAUSS*MAXGAUSS/10);
         jSliderGaussLow.setMinorTickSpacing(RESGAUSS*MAXGAUSS/100);
         jSliderGaussLow.setPaintTicks(true);
         jSliderGaussLow.setEnabled(false);
         Hashtable<Integer, JLabel> labelTable = new Hashtable<>();
         int i = 0;
         int nmaxGauss = (int)(Math.pow(10.,(int)(Math.ceil((Math.log(MAXGAUSS)/Math.log(10))))));
         if(nmaxGauss/2 >= MAXGAUSS) nmaxGauss /= 2;
         if(nmaxGauss > 1) {
           for(i=0; i<=10; i++) labelTable.put(new Integer(RESGAUSS*i*nmaxGauss/10),new JLabel(""+(i*nmaxGauss/10)));
         } else {
           for(i=0; i<=10; i++) labelTable.put(new Integer(RESGAUSS*i*nmaxGauss/10),new JLabel(""+(i*nmaxGauss/10.)));
         }
         jSliderGaussLow.setLabelTable(labelTable);
         jSliderGaussLow.setPaintLabels(true);
         jSliderGaussLow.setValue(1);
         jSliderGaussLow.addChangeListener(new ChangeListener() {
           public void stateChanged(ChangeEvent ee) {
             if(jCheckBoxGaussLow.isSelected()) {
               gaussFilterLow = (double)(jSliderGaussLow.getValue())/RESGAUSS;
               int ziff = (int)(Math.log10(RESGAUSS));
               String str = "%"+(ziff+3)+"."+ziff+"f";
               str = xFormat.sprintf(str,(new xParam()).put(gaussFilterLow));
               jTextFieldGaussLow.setText(str);
             } else {
               gaussFilterLow = -1.0;
               jTextFieldGaussLow.setText("-1");
             }
           }
         });
       } catch (Throwable ee) {
         ee.printStackTrace();
       }
     }
     return jSliderGaussLow;
   }

   /**
    * Parses the text into gaussFilterHigh on each caret event; Double parsing ignores surrounding
    * spaces, so formatted text such as " 2.50000" reads back as 2.5. A non-negative value also
    * moves the slider in 1/RESGAUSS steps, truncating 0.123456 to position 12345; a negative value
    * is stored without touching the slider, and text that does not parse is skipped, keeping the
    * old value.
    */
   private JTextField getJTextFieldGaussHigh() {
     if (jTextFieldGaussHigh == null) {
       try {
         jTextFieldGaussHigh = new JTextField();
         jTextFieldGaussHigh.setBounds(new java.awt.Rectangle(560, 80, 100, 20));
         jTextFieldGaussHigh.addCaretListener(new CaretListener() {
           public void caretUpdate(CaretEvent ee) {
             if(jTextFieldGaussHigh.getText().length() > 0){
               try{
                 gaussFilterHigh = (new Double(jTextFieldGaussHigh.getText())).doubleValue();
                 int val = (int)(RESGAUSS*gaussFilterHigh);
                 jTextFieldGaussHigh.getAction();
                 if(gaussFilterHigh >= 0.0) jSliderGaussHigh.setValue(val);
                 changed = true;
               } catch(Throwable e) {
               };
             }
           }
         });
       } catch (Throwable ee) {
         ee.printStackTrace();
       }
     }
     return jTextFieldGaussHigh;
   }

   /**
    * Mirror of the high-filter text field for the low filter, moving the low slider.
    */
   private JTextField getJTextFieldGaussLow() {
     if (jTextFieldGaussLow == null) {
       try {
         jTextFieldGaussLow = new JTextField();
         jTextFieldGaussLow.setBounds(new java.awt.Rectangle(560, 135, 100, 20));
         jTextFieldGaussLow.addCaretListener(new CaretListener() {
           public void caretUpdate(CaretEvent ee) {
             if(jTextFieldGaussLow.getText().length() > 0){
               try{
                 gaussFilterLow = (new Double(jTextFieldGaussLow.getText())).doubleValue();
                 int val = (int)(RESGAUSS*gaussFilterLow);
                 jTextFieldGaussLow.getAction();
                 if(gaussFilterLow >= 0.0) jSliderGaussLow.setValue(val);
                 changed = true;
               } catch(Throwable e) {
               };
             }
           }
         });
       } catch (Throwable ee) {
         ee.printStackTrace();
       }
     }
     return jTextFieldGaussLow;
   }

   /**
    * Offers ROI and White as indices 0 and 1; on each item event the file field is refilled from
    * the selected slot, or cleared when that slot has no name, and the file field's caret listener
    * then writes the name back into the slot.
    */
   private JComboBox getJComboBoxFileType() {
     if (jComboBoxFileType == null) {
       try {
         jComboBoxFileType = new JComboBox();
         jComboBoxFileType.setBounds(new Rectangle(120, 40, 120, 20));
         jComboBoxFileType.addItem("ROI");
         jComboBoxFileType.addItem("White");
         jComboBoxFileType.addItemListener(new ItemListener() {
           public void itemStateChanged(ItemEvent ee) {
             int sel = jComboBoxFileType.getSelectedIndex();
             switch (sel) {
               case 0:
                 if(filnamImaRoi != null) {
                   jTextFieldFile.setText(filnamImaRoi);
                 } else {
                   jTextFieldFile.setText("");
                 }
                 break;
               case 1:
                 if(filnamImaWhite != null) {
                   jTextFieldFile.setText(filnamImaWhite);
                 } else {
                   jTextFieldFile.setText("");
                 }
                 break;
               case 2:
                 if(filnamImaPore != null) {
                   jTextFieldFile.setText(filnamImaPore);
                 } else {
                   jTextFieldFile.setText("");
                 }
                   break;
               default:
             }
           }
         });
       } catch (Throwable ee) {
         ee.printStackTrace();
       }
     }
     return jComboBoxFileType;
   }

   /**
    * Sets changed on every caret event, even a plain cursor move, and parses non-empty text into
    * dx; text that does not parse throws out of the listener before the assignment, leaving dx as
    * it was.
    */
   private JTextField getJTextFieldDx() {
     if (jTextFieldDx == null) {
       try {
         jTextFieldDx = new JTextField();
         jTextFieldDx.setBounds(new java.awt.Rectangle(140, 200, 60, 20));
         // Filled before the listener is attached, so this starting text does not mark the
         // parameters changed.
         jTextFieldDx.setText("1.0");
         jTextFieldDx.addCaretListener(new CaretListener() {
           public void caretUpdate(CaretEvent e) {
             changed = true;
             String str = jTextFieldDx.getText();
             if(str != null && str.length() > 0) dx = (new Double(str)).doubleValue();
           }
         });
       } catch (Throwable ee) {
         ee.printStackTrace();
       }
     }
     return jTextFieldDx;
   }

   private JTextField getJTextFieldDy() {
     if (jTextFieldDy == null) {
       try {
         jTextFieldDy = new JTextField();
         jTextFieldDy.setBounds(new java.awt.Rectangle(240, 200, 60, 20));
         jTextFieldDy.setText("1.0");
         jTextFieldDy.addCaretListener(new CaretListener() {
           public void caretUpdate(CaretEvent e) {
             changed = true;
             String str = jTextFieldDy.getText();
             // Same handling as dx: any caret event sets changed, and only non-empty text that
             // parses replaces dy.
             if(str != null && str.length() > 0) dy = (new Double(str)).doubleValue();
           }
         });
       } catch (Throwable ee) {
         ee.printStackTrace();
       }
     }
     return jTextFieldDy;
   }

   /**
    * Starts from illum, which the defaults file may have replaced, and stores any non-empty text
    * as is; clearing the field keeps the last non-empty value.
    */
   private JTextField getJTextFieldIllum() {
     if (jTextFieldIllum == null) {
       try {
         jTextFieldIllum = new JTextField();
         jTextFieldIllum.setBounds(new java.awt.Rectangle(340, 200, 60, 20));
         jTextFieldIllum.setText(illum+"");
         jTextFieldIllum.addCaretListener(new CaretListener() {
           public void caretUpdate(CaretEvent e) {
             changed = true;
             String str = jTextFieldIllum.getText();
             if(str != null && str.length() > 0) illum = str;
           }
         });
       } catch (Throwable ee) {
         ee.printStackTrace();
       }
     }
     return jTextFieldIllum;
   }

   /**
    * Starts from typeRGB and, like the illuminant field, stores any non-empty text as is while
    * keeping the last value when the field is cleared.
    */
   private JTextField getJTextFieldRgb() {
     if (jTextFieldRgb == null) {
       try {
         jTextFieldRgb = new JTextField();
         jTextFieldRgb.setBounds(new java.awt.Rectangle(440, 200, 100, 20));
         jTextFieldRgb.setText(typeRGB+"");
         jTextFieldRgb.addCaretListener(new CaretListener() {
           public void caretUpdate(CaretEvent e) {
             changed = true;
             String str = jTextFieldRgb.getText();
             if(str != null && str.length() > 0) typeRGB = str;
           }
         });
       } catch (Throwable ee) {
         ee.printStackTrace();
       }
     }
     return jTextFieldRgb;
   }

   /**
    * Wraps the log text area; both the pane and the area are handed to the evaluation thread.
    */
   private JScrollPane getJScrollPaneLogInfo() {
     if (jScrollPaneLogInfo == null) {
       try {
         jScrollPaneLogInfo = new JScrollPane();
         jScrollPaneLogInfo.setBounds(new Rectangle(120, 230, 540, 110));
         jScrollPaneLogInfo.setViewportView(getJTextAreaLogInfo());
       } catch (Throwable ee) {
         ee.printStackTrace();
       }
     }
     return jScrollPaneLogInfo;
   }

   private JTextArea getJTextAreaLogInfo() {
     if (jTextAreaLogInfo == null) {
       try {
         jTextAreaLogInfo = new JTextArea();
         jTextAreaLogInfo.setBounds(new Rectangle(120, 230, 540, 110));
         jTextAreaLogInfo.setBorder(BorderFactory.createEtchedBorder());
       } catch (Throwable ee) {
         ee.printStackTrace();
       }
     }
     return jTextAreaLogInfo;
   }

   /**
    * Lists every installed look by name and preselects the entry whose class is the active look.
    */
   private JComboBox getJComboBoxLookAndFeel() {
     if (jComboBoxLookAndFeel == null) {
       try {
         jComboBoxLookAndFeel = new JComboBox();
         jComboBoxLookAndFeel.setBounds(new Rectangle(550, 200, 110, 20));
         UIManager.LookAndFeelInfo info[] = UIManager.getInstalledLookAndFeels();
         for(int ii=0; ii<info.length; ii++) {
           jComboBoxLookAndFeel.addItem(info[ii].getName());
           if(info[ii].getClassName().equals(UIManager.getLookAndFeel().getClass().getName())) {
             jComboBoxLookAndFeel.setSelectedIndex(ii);
           }
         }
         jComboBoxLookAndFeel.addItemListener(new ItemListener() {
           // Item events arrive for both deselection and selection; each finds the entry matching
           // the current selection, applies it, refreshes the tree and stores its class name in
           // .xConcRolorLookAndFeel for recoverLAF at the next start. A class that fails to load
           // is skipped by the empty catch, leaving the current look.
           public void itemStateChanged(ItemEvent ee) {
             UIManager.LookAndFeelInfo info[] = UIManager.getInstalledLookAndFeels();
             for(int ii=0; ii<info.length; ii++ ) {
               if(jComboBoxLookAndFeel.getSelectedItem().equals(info[ii].getName())) {
                 try {
                   UIManager.setLookAndFeel(info[ii].getClassName());
                   SwingUtilities.updateComponentTreeUI(jFrame);
                   storeLAF(".xConcRolorLookAndFeel",info[ii].getClassName());

                   // Button bounds are reset after each switch because a look can change their
                   // sizes; a look whose name contains Motif gets 30-pixel-high buttons starting 5
                   // pixels higher.
                   jButtonParam.setBounds(new Rectangle(5, 10, 110, 20));
                   jButtonFile.setBounds(new Rectangle(5, 40, 110, 20));
                   jButtonEditor.setBounds(new Rectangle(5, 200, 110, 20));
                   jButtonSave.setBounds(new Rectangle(5, 230, 110, 20));
                   jButtonEval.setBounds(new Rectangle(5, 260, 110, 20));
                   jButtonCancel.setBounds(new Rectangle(5, 290, 110, 20));
                   jButtonExit.setBounds(new Rectangle(5, 320, 110, 20));
                   if(info[ii].getName().indexOf("Motif") >= 0) {
                     jButtonParam.setBounds(new Rectangle(5, 5, 110, 30));
                     jButtonFile.setBounds(new Rectangle(5, 35, 110, 30));
                     jButtonEditor.setBounds(new Rectangle(5, 195, 110, 30));
                     jButtonSave.setBounds(new Rectangle(5, 225, 110, 30));
                     jButtonEval.setBounds(new Rectangle(5, 255, 110, 30));
                     jButtonCancel.setBounds(new Rectangle(5, 285, 110, 30));
                     jButtonExit.setBounds(new Rectangle(5, 315, 110, 30));
                   }
                   SwingUtilities.updateComponentTreeUI(jFrame);
                 } catch (Exception e) { }
               }
             }
           }
         });
       } catch (Throwable ee) {
         ee.printStackTrace();
       }
     }
     return jComboBoxLookAndFeel;
   }

   /**
    * Fills a 12-slot array from paramFilnam in the order read below: three image names, dx, dy,
    * RGB type, illuminant, two filter widths and three rectangle lists. On success the fields and
    * the dx, dy, RGB and illuminant text fields are refreshed, while the file and filter widgets
    * are left to the caller. Returns 0 on success, -2 after reporting an invalid file, otherwise
    * the reader's own code.
    */
   private int readParams() {
     int success = -1;
     Object[] obj = new Object[12];
     success = xConcRolorParamsRW.readParams(paramFilnam,obj);
     if (success == 0) {
       filnamImaRoi    = (String)obj[0];
       filnamImaWhite  = (String)obj[1];
       filnamImaPore   = (String)obj[2];
       dx              = ((Double)obj[3]).doubleValue();
       dy              = ((Double)obj[4]).doubleValue();
       typeRGB         = (String)obj[5];
       illum           = (String)obj[6];
       gaussFilterHigh = ((Double)obj[7]).doubleValue();
       gaussFilterLow  = ((Double)obj[8]).doubleValue();
       rectsRoi        = (int[][])obj[9];
       rectsWhite      = (int[][])obj[10];
       rectsPore       = (int[][])obj[11];
       jTextFieldDx.setText(dx+"");
       jTextFieldDy.setText(dy+"");
       jTextFieldRgb.setText(typeRGB);
       jTextFieldIllum.setText(illum);
     } else if (success == -2) {
        JOptionPane.showMessageDialog(null,paramFilnam+"is not a valid parameter file.");
        return -2;
     }
     return success;
   }

   /**
    * Hands every parameter field to xConcRolorParamsRW.writeParams in the same order readParams
    * reads them and returns its result, which the Save button treats as a failure when negative.
    */
   private int writeParams() {
     return xConcRolorParamsRW.writeParams(paramFilnam,filnamImaRoi,filnamImaWhite,filnamImaPore,dx,dy,typeRGB,illum,gaussFilterHigh,gaussFilterLow,rectsRoi,rectsWhite,rectsPore);
   }

   /**
    * Callback for the parameter chooser: the chosen path, with backslashes turned into slashes,
    * always goes into the parameter field, so a new name can be chosen for saving; only an
    * existing regular file is then loaded.
    */
   private class xActionParam extends xAct {
      public void doAction(Object fili) {
              paramFilnam = ((File)fili).getAbsolutePath();
              paramFilnam = paramFilnam.replace('\\','/');
              jTextFieldParam.setText(paramFilnam);
              if(!((File)fili).exists() || !((File)fili).isFile()) return;
              int iok = 0;
              // Loading over unsaved edits asks first; cancelling keeps the current values even
              // though paramFilnam already names the new file.
              if (changed) iok = JOptionPane.showConfirmDialog(null,"Discard current parameters and read this parameter file?","alert",JOptionPane.OK_CANCEL_OPTION);
              if(iok == 0) {
                iok = readParams();
                // After loading, the file field shows the selected slot's name, or is emptied when
                // that slot has none.
                int sel = jComboBoxFileType.getSelectedIndex();
                switch (sel) {
                  case 0:
                    if(filnamImaRoi != null) {
                      jTextFieldFile.setText(filnamImaRoi);
                    } else {
                      jTextFieldFile.setText("");
                    }
                    break;
                  case 1:
                    if(filnamImaWhite != null) {
                      jTextFieldFile.setText(filnamImaWhite);
                    } else {
                      jTextFieldFile.setText("");
                    }
                    break;
                  case 2:
                    if(filnamImaPore != null) {
                      jTextFieldFile.setText(filnamImaPore);
                    } else {
                      jTextFieldFile.setText("");
                    }
                    break;
                  default:
                }


                // Filter widgets follow the loaded widths: a non-negative width enables and
                // positions the slider and shows the formatted value, a negative one shows -1 and
                // disables them.
                if(gaussFilterHigh >= 0) {
                  int val = (int)(RESGAUSS*gaussFilterHigh);
                  jSliderGaussHigh.setEnabled(true);
                  // The slider listener fires here and, if the checkbox is still unchecked, sets
                  // gaussFilterHigh to -1; selecting the checkbox afterwards makes its listener
                  // recompute the value from the slider and rewrite the text. Either way the final
                  // value is the slider position over RESGAUSS, so 0.123456 ends as 0.12345.
                  jSliderGaussHigh.setValue(val);
                  jTextFieldGaussHigh.setEnabled(true);
                  int ziff = (int)(Math.log10(RESGAUSS));
                  String str = "%"+(ziff+3)+"."+ziff+"f";
                  str = xFormat.sprintf(str,(new xParam()).put(gaussFilterHigh));
                  jTextFieldGaussHigh.setText(str);
                  jCheckBoxGaussHigh.setSelected(true);
                } else {
                  gaussFilterHigh = -1.0;
                  jTextFieldGaussHigh.setText("-1");
                  jSliderGaussHigh.setEnabled(false);
                  jTextFieldGaussHigh.setEnabled(false);
                  jCheckBoxGaussHigh.setSelected(false);
                }
                if(gaussFilterLow >= 0) {
                  // Same sequence for the low filter, with the checkbox selected last so its
                  // listener has the final word on gaussFilterLow.
                  int val = (int)(RESGAUSS*gaussFilterLow);
                  jSliderGaussLow.setEnabled(true);
                  jSliderGaussLow.setValue(val);
                  jTextFieldGaussLow.setEnabled(true);
                  int ziff = (int)(Math.log10(RESGAUSS));
                  String str = "%"+(ziff+3)+"."+ziff+"f";
                  str = xFormat.sprintf(str,(new xParam()).put(gaussFilterLow));
                  jTextFieldGaussLow.setText(str);
                  jCheckBoxGaussLow.setSelected(true);
                } else {
                  gaussFilterLow = -1.0;
                  jTextFieldGaussLow.setText("-1");
                  jSliderGaussLow.setEnabled(false);
                  jTextFieldGaussLow.setEnabled(false);
                  jCheckBoxGaussLow.setSelected(false);
                }
                // Clears changed last, after the widget updates whose listeners can set it.
                changed = false;
              }
   }
}

/**
 * Callback for the image chooser: stores the absolute path, without separator conversion, in the
 * slot selected at the moment of choosing, shows it in the file field and marks the parameters
 * changed.
 */
private class xActionImage extends xAct {
  public void doAction(Object fili) {
    String filnamIma = ((File)fili).getAbsolutePath();
    int sel = jComboBoxFileType.getSelectedIndex();
    switch (sel) {
      case 0:
        filnamImaRoi = filnamIma;
        jTextFieldFile.setText(filnamImaRoi);
        break;
      case 1:
        filnamImaWhite = filnamIma;
        jTextFieldFile.setText(filnamImaWhite);
        break;
      case 2:
        filnamImaPore = filnamIma;
        jTextFieldFile.setText(filnamImaPore);
        break;
      default:
    }
    changed = true;
  }
}

/**
 * Reads one line from the named file and tries it as a look-and-feel class name; a file that
 * cannot be opened, a null read or an unloadable class leaves the current look, and the component
 * tree is refreshed afterwards regardless.
 */
private void recoverLAF(String fili) {
   if(fili != null) {
      xFile altfi = new xFile();
      boolean ok = altfi.open("R",fili);
      if(ok) {
         String linie = altfi.read();
         altfi.close();
         if(linie != null) {
            try{
               UIManager.setLookAndFeel(linie);
            } catch(Exception e){
            }
         }
      }
   }
   SwingUtilities.updateComponentTreeUI(jFrame);
}

/**
 * Overwrites the named file with the class name, the counterpart that recoverLAF reads back.
 */
public static void storeLAF(String fili, String laf) {
   if(fili != null) {
      xFile neufi = new xFile();
      neufi.open("W",fili);
      neufi.write(laf);
      neufi.close();
   }
}

// Masks the image with the given rectangles, crops it to the masked area and writes it as "<name>Roi.tif".
private static boolean extractRoiWriteToFile(String filnamIma, int[][] rects) {
  // Returns false without writing when there are no rectangles or the first coordinate row is
  // empty.
  if(rects == null || rects[0] == null || rects[0].length <= 0) return false;
  xImageGrabber imgr = new xImageGrabber(filnamIma);
  int mx = imgr.getWidth();
  int my = imgr.getHeight();
  int numBands = imgr.getNumBands();
  // ima holds one int per pixel, indexed x + y*mx exactly like the mask.
  int[] ima = imgr.getInpPixelsCompact();
  boolean[] msk = new boolean[mx*my];
  // Rectangles are applied in order on a mask that starts all false: with both corner pairs
  // ascending, the inclusive block from first to second corner is set; otherwise the loops run
  // from the second corner to the first and clear cells, so a rectangle with both corners swapped
  // cuts a hole into earlier ones, which a later rectangle can fill again. For example x 10..19, y
  // 5..7 marks 30 pixels.
  for(int hh=0; hh<rects[0].length; hh++) {
    if(rects[0][hh]<rects[2][hh] && rects[1][hh]<rects[3][hh]) {
      for(int jj=rects[1][hh]; jj<=rects[3][hh]; jj++) {
        for(int ii=rects[0][hh]; ii<=rects[2][hh]; ii++) {
          msk[ii+jj*mx] = true;
        }
      }
    } else {
      for(int jj=rects[3][hh]; jj<=rects[1][hh]; jj++) {
        for(int ii=rects[2][hh]; ii<=rects[0][hh]; ii++) {
          msk[ii+jj*mx] = false;
        }
      }
    }
  }
  // Bounding box of all set pixels from a full scan; minima start at the image size and maxima at
  // 0 so the first set pixel replaces them.
  int minx = mx;
  int maxx = 0;
  int miny = my;
  int maxy = 0;
  for(int jj=0; jj<my; jj++) {
    for(int ii=0; ii<mx; ii++) {
      if(msk[ii+jj*mx]) {
        minx = (ii < minx ? ii : minx);
        maxx = (ii > maxx ? ii : maxx);
        miny = (jj < miny ? jj : miny);
        maxy = (jj > maxy ? jj : maxy);
      }
    }
  }
  // The crop size is inclusive: in the 10..19, 5..7 example nmx = 10 and nmy = 3.
  int nmx = maxx-minx+1;
  int nmy = maxy-miny+1;
  int[] nima = new int[nmx*nmy];
  for(int jj=0; jj<nmy; jj++) {
    for(int ii=0; ii<nmx; ii++) {
      if(msk[ii+minx+(jj+miny)*mx]) {
        nima[ii+jj*nmx] = ima[ii+minx+(jj+miny)*mx];
      } else {
        // Pixels inside the box but outside the mask get 255 in the top byte and zeros in the
        // lower 24 bits.
        nima[ii+jj*nmx] = 255<<24;
      }
    }
  }
  // The output goes beside the source with the extension replaced, e.g. /d/s1.jpg gives
  // /d/s1Roi.tif.
  String filnamImaRoi = filnamIma.substring(0,filnamIma.lastIndexOf('.'))+"Roi.tif";
  imgr = new xImageGrabber();
  imgr.setSize(nmx,nmy,numBands);
  imgr.setImgType("tiff");
  // Single-band images are written through setOutPixels after setting color type 6, others through
  // setOutPixelsCompact; both take the same cropped array.
  if(numBands == 1) {
    imgr.setColorType(6);
    imgr.setOutPixels(nima);
  } else {
    imgr.setOutPixelsCompact(nima);
  }
  imgr.writeOutImage(filnamImaRoi);
  return true;
}

}
