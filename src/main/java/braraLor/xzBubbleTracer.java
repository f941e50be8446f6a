/*
 * Runs a Swing window that turns a surface image into a pore mask and then into pore statistics.
 * The chosen image is cut down to a region-of-interest image named "<image>Roi.tif" by clamping
 * stored rectangles into it. "Auto eval" turns that region image to gray and starts a threshold or
 * Canny detector thread. "Statistics" takes the detector's mask, applies contours added or removed
 * in the mask editor, and hands the result to a pore-size calculation that writes
 * "<param>Stat.txt" and "<param>Msk.tif". All parameters are instance fields that slider rows,
 * text fields and the parameter file reader and writer copy in and out. The usual order is image,
 * ROI, evaluation, optional mask edit, statistics, and the statistics step refuses to run without
 * a finished detector, an existing region image and a parameter file name.
 */
package braraLor;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.MediaTracker;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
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

import lombok.SneakyThrows;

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
 * All state lives in instance fields shared by the nested helpers and anonymous listeners below,
 * so any handler can change values that another handler later reads.
 */
public class xzBubbleTracer
{
   // GUI FRAME AND CONTENT COMPONENTS

   JFrame jFrame = null; 

   /**
    * Uses a null layout, so every child is placed by absolute bounds and nothing moves on its own
    * when the window is resized.
    */
   JPanel jContentPane = null; 

   /**
    * Scrollable content of the threshold pane with a null layout; its preferred size of 728 by 110
    * leaves room for two slider rows 50 pixels apart.
    */
   JPanel jPanelThres = null;

   /**
    * Scrollable content of the Canny pane; a preferred height of 610 holds twelve slider rows at
    * offsets 0 to 550.
    */
   JPanel jPanelCanny = null; 
   
   /**
    * Both slider panes share the same bounds, and the editor selector keeps exactly one of them
    * visible.
    */
   JScrollPane jScrollPaneThres = null;

   JScrollPane jScrollPaneCanny = null;

   /**
    * Buttons are kept in fields so the look-and-feel listener can reset their bounds after a theme
    * change.
    */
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

   /**
    * Its selected state is passed to the Canny detector as its display flag; the threshold
    * detector does not receive it.
    */
   private JToggleButton jToggleButtonDisplayImages = null;

   /**
    * Selected means the statistics step calls calcPSD; otherwise calcClassPSD2D is called.
    */
   private JToggleButton jToggleButtonEval = null;
  
   /**
    * Its caret listener copies the text into paramFilnam, so a typed path counts just like a
    * chosen one.
    */
   JTextField jTextFieldParam = null;

   /**
    * Its caret listener copies the text into filnamImaPore and marks the parameters changed.
    */
   JTextField jTextFieldFile = null;

   /**
    * Index 0 selects thresholding and index 1 the Canny run, both in calculateBubbleDetection and
    * in which slider pane is shown.
    */
   JComboBox jComboBoxEditor = null;

   /**
    * The log is extended by replacing the whole text with old text plus new lines and then
    * scrolling to the bottom.
    */
   JScrollPane jScrollPaneLogInfo = null;
   
   JTextArea jTextAreaLogInfo = null;

   private JLabel jLabelDx = null;

   private JLabel jLabelDy = null;

   private JLabel jLabelInterval = null;

   /**
    * Parsed into dx on every caret move and again by writeParams before saving.
    */
   private JTextField jTextFieldDx = null; 

   private JTextField jTextFieldDy = null; 

   /**
    * Parsed into diamint on every caret move; writeParams does not read it again.
    */
   private JTextField jTextFieldInterval = null; 

   /**
    * Lists every installed look and feel and switches the theme when another entry is picked.
    */
   JComboBox jComboBoxLookAndFeel = null;

   // GUI SLIDERS AND TEXTFIELDS

   xSliderCombination sliderLowThresTh = null;  
   /**
    * The two threshold rows; their values are copied into lowThresTh and highThresTh before each
    * threshold run and before saving.
    */
   xSliderCombination sliderHighThresTh = null;  

   /**
    * Twelve Canny rows stacked 50 pixels apart from offset 0 to 550, each copied into its matching
    * field before a Canny run and before saving.
    */
   xSliderCombination sliderNormSizeCa = null;
   xSliderCombination sliderNormSigmaCa = null;
   xSliderCombination sliderStripesSizeCa = null;
   xSliderCombination sliderStripesToleranceCa = null;
   xSliderCombination sliderLowThresCa = null;
   xSliderCombination sliderHighThresCa = null; 
   xSliderCombination sliderLowThresRelCa = null; 
   xSliderCombination sliderHighThresRelCa = null; 
   xSliderCombination sliderMinMatchCa = null; 
   xSliderCombination sliderCircConstrCaCa = null;
   xSliderCombination sliderGaussSizeCa = null;
   xSliderCombination sliderGaussSigmaCa = null;

   // CONSTANTS (VALUES AND COORDINATES)

   private static final boolean REDIRECTOUTPUT = true;

   /**
    * Prefixes of the timestamped files that receive standard error and output; files with these
    * prefixes are cleaned at start and again at exit.
    */
   private static final String PREFIXERR = "xzBubbleTracerErr_";
   private static final String PREFIXOUT = "xzBubbleTracerOut_";

   /**
    * Put directly in front of "_xzBubbleTracerDefaults.txt" to name the defaults file read by the
    * constructor.
    */
   private static final String HOME = xEnv.getEnv("HOME");

   // XZBUBBLETRACER CONSTANTS

   private static final int BORDERCORR = 2;

   /**
    * Each parameter has a range and a resolution: its slider counts in integer steps of 1/RES from
    * MIN×RES to MAX×RES, so sigma 0 to 100 at 100000 gives a slider range of 0 to 10,000,000.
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
    * Relative thresholds run from 0 to 1, so only the resolution gives them steps; their tick
    * labels read 0.0, 0.1 up to 1.0.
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

   /**
    * The slider maximum MAX×RES has to fit in an int; the largest here is 500 × 100000 =
    * 50,000,000.
    */
   private static final int MINCIRCONSTR = 0;
   private static final int MAXCIRCONSTR = 50;
   private static final int RESCIRCONSTR = 100000;

   private static final int MINGAUSSIZ = 0;
   private static final int MAXGAUSSIZ = 100;
   private static final int RESGAUSSIZ = 1;

   private static final int MINGAUSSIGMA = 0;
   private static final int MAXGAUSSIGMA = 100;
   private static final int RESGAUSSIGMA = 100000;

   // individual parameter file

   boolean changed = false;

   /**
    * Mask taken from the detector thread when statistics are computed; it is cloned before the
    * added and removed contours are applied.
    */
   boolean[] automsk = null;
   /**
    * Mask of the region bounding box built by extractRoiWriteToFile: true where a pixel was
    * outside every regular rectangle or inside an inverted one.
    */
   boolean[] outmsk = null;

   /**
    * Set by the chooser with backslashes turned into slashes, or by typing; it is reset to null
    * when reading the file fails.
    */
   private String paramFilnam = null; 

   // XZBUBBLETRACER PARAMETERS

   String filnamImaPore = null;
   /**
    * Always derived from filnamImaPore by cutting at the last dot and appending "Roi.tif".
    */
   String filnamImaPoreRoi = null;
   /**
    * Four rows: rows 0 and 2 hold x corners and rows 1 and 3 hold y corners, one column per
    * rectangle. A rectangle whose first corner lies above and to the left of its second adds area
    * to the region; one drawn the other way marks area.
    */
   int[][] rectsPore = null;
   /**
    * Contours from mask editor sets 1 and 2; they are turned into pixel masks only when statistics
    * are computed.
    */
   int[][][] contAdd = null;
   int[][][] contRem = null;

   /**
    * Lower and upper gray thresholds for the threshold detector, each rounded from its slider row.
    */
   private int lowThresTh = 0;
   private int highThresTh = 0;

   private int normSizCa = 0;
   /**
    * Pixel spacing and diameter interval given to the pore-size calculation; they start at 1.0
    * unless the defaults file sets them.
    */
   private double dx = 1.0;
   private double dy = 1.0;
   private double diamint = 1.0;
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

   // XIMAEDITOR CANVASES

   xImaEditor imageEditorRect = null;
   /**
    * Null while no editor window is open; the edit buttons open a new editor only in that state.
    */
   xImaEditor imageEditorMask = null;

   // OTHERS

   Rectangle jFrameRect = null;

   /**
    * The most recently started detector; it is kept after it finishes so that statistics, cancel
    * and display cleanup can reach its mask and windows.
    */
   xBubbleDetector bubbleDetectorThread = null;

   /**
    * Display windows of earlier runs, one row per run; each new run first moves the previous
    * detector's displays in here.
    */
   private xDisplay dispSet[][] = null;


   //***********************************************************************************************************************************************

   private static class xActionImage extends xAct
     {
      /**
       * Instances are nested static classes, so they reach the window only through this explicit
       * reference.
       */
      private final xzBubbleTracer owner;

      private xActionImage(xzBubbleTracer owner)
          {
           super(); 
           this.owner = owner;
          }

      /**
       * Called with the chosen file: stores its absolute path, shows it, and marks the parameters
       * changed because the image belongs to the parameter set.
       */
      public void doAction(Object obj)
         {
          owner.filnamImaPore = ((File) obj).getAbsolutePath();
          owner.jTextFieldFile.setText(owner.filnamImaPore);
          owner.changed = true;
         }
     }

   //***********************************************************************************************************************************************

   private static class xActionParam extends xAct
     {
      /**
       * The window whose parameter fields are filled from the chosen file.
       */
      private final xzBubbleTracer owner;

      private xActionParam(xzBubbleTracer owner)
          {
           super(); 
           this.owner = owner;
          }

      /**
       * Shows the chosen path at once, but reads it only if it is an existing regular file; a new
       * name just becomes the target for a later save.
       */
      public void doAction(Object obj)
          {
           // Backslashes become slashes, e.g. "C:\run\p.txt" becomes "C:/run/p.txt", so later cuts
           // at the last dot see one separator style.
           owner.paramFilnam = ((File) obj).getAbsolutePath().replace('\\','/');
           owner.jTextFieldParam.setText(owner.paramFilnam);

           if(((File) obj).exists() && ((File) obj).isFile())
              {
               int choice = JOptionPane.YES_OPTION;

               // Only unsaved edits trigger the question; otherwise the choice stays YES and the
               // file is read right away.
               if(owner.changed)
                  {
                   // An OK answer returns OK_OPTION, which Swing defines equal to YES_OPTION, so
                   // the test below accepts it; Cancel keeps the current values.
                   choice = JOptionPane.showConfirmDialog(null,"Discard current parameters and read this parameter file?","alert",JOptionPane.OK_CANCEL_OPTION);   
                  }

               if(choice == JOptionPane.YES_OPTION)
                  {
                   // On success readParams has already copied every value into the fields and
                   // rows; a nonzero result leaves the fields as they were.
                   int valReq = owner.readParams();

                   // The text fields are filled only now, because readParams sets filnamImaPore
                   // but does not touch the image path field.
                   if(valReq == 0)
                      {
                       if(owner.filnamImaPore != null)
                          {
                           owner.jTextFieldFile.setText(owner.filnamImaPore);
                          }
                       else
                          {
                           owner.jTextFieldFile.setText("");
                          }

                       // Redraws every row's slider and text from its stored value.
                       owner.sliderLowThresTh.setSliderAndText();
                       owner.sliderHighThresTh.setSliderAndText();
                       owner.sliderNormSizeCa.setSliderAndText();
                       owner.sliderNormSigmaCa.setSliderAndText();
                       owner.sliderStripesSizeCa.setSliderAndText();
                       owner.sliderStripesToleranceCa.setSliderAndText();
                       owner.sliderLowThresCa.setSliderAndText();
                       owner.sliderHighThresCa.setSliderAndText();
                       owner.sliderLowThresRelCa.setSliderAndText();
                       owner.sliderHighThresRelCa.setSliderAndText();
                       owner.sliderMinMatchCa.setSliderAndText();
                       owner.sliderCircConstrCaCa.setSliderAndText();
                       owner.sliderGaussSizeCa.setSliderAndText();
                       owner.sliderGaussSigmaCa.setSliderAndText();

                       // Reset last, because the text updates above fire caret listeners that set
                       // changed to true.
                       owner.changed = false;
                      }
                   else
                      {
                       // Clearing the name after a failed read keeps a later save from writing
                       // over the unreadable file.
                       owner.paramFilnam = null;

                       owner.jTextFieldParam.setText(owner.paramFilnam);
                      }
                  }
              }
          }

      /**
       * Scales the value to slider steps and shows it with as many decimals as the base-10
       * logarithm of the resolution, truncated to an int, with a field width three wider.
       */
      public void setSliderAndText(double valDouu, int valRes, JSlider jSliderValue, JTextField jTextFieldValue)
          {
           // The cast truncates toward zero, e.g. 0.123456 at resolution 100000 gives step 12345.
           int valInt = (int) (valRes * valDouu);

           jSliderValue.setEnabled(true);
           jSliderValue.setValue(valInt);
           jTextFieldValue.setEnabled(true);

           int numdigDec = (int) (Math.log(valRes)/Math.log(10));

           jTextFieldValue.setText(xFormat.sprintf("%"+(numdigDec + 3)+"."+numdigDec+"f", (new xParam()).put(valDouu)));
          }
     }

   //***********************************************************************************************************************************************

   class xSliderCombination 
   {
    /**
     * Left and top offsets of each row's label inside its panel; the row's own offset is added to
     * the top.
     */
    private static final int IX = 5;
    private static final int IY = 10;

    // Jsliders and JTextField

    private JScrollPane jScrollPane = null;

    private JPanel jPanel = null;

    private JLabel jLabelValue = null;

    /**
     * Works in integer steps: its position is value × resValue.
     */
    JSlider jSliderValue = null;

    JTextField jTextFieldValue = null;

    // Parameters and variables

    private int offY;

    /**
     * Whole-number rows round their value when it is read or set and format it without decimals.
     */
    boolean isInt;

    /**
     * The row's value in real units, as kept by the setters, the text listener and the slider
     * listener.
     */
    double value;

    private int minValue;
    private int maxValue;
    /**
     * Steps per unit; 1 makes the slider move in whole units.
     */
    int resValue;

    /** The window whose parameters this row sets; its listener marks them changed. */
    final xzBubbleTracer tracer = xzBubbleTracer.this;

    //***************************************************************************************************************************************

    public xSliderCombination(JScrollPane jScrollPane, JPanel jPanel, boolean isInt, int offY, int minValue, int maxValue, int resValue, double value, String labelString)
    {
     this.jScrollPane = jScrollPane;

     this.jPanel = jPanel;

     this.isInt = isInt;

     this.offY = offY;

     this.minValue = minValue;
     this.maxValue = maxValue;
     this.resValue = resValue;

     this.value = value;

     // Label at x 5 and y 10 + offY, left of the slider placed at x 155 and the text field at x
     // 645.
     jLabelValue = new JLabel();
     jLabelValue.setBounds(new Rectangle(IX,IY+offY,150,20));
     jLabelValue.setText(labelString);

     // All three parts go into the shared panel, which has a null layout, so their bounds decide
     // where the row appears.
     jPanel.add(jLabelValue, null);
     jPanel.add(this.getJSliderValue(), null);
     jPanel.add(this.getJTextFieldValue(), null);

     // Needed because creating the text field sets value to 0.0; this puts the constructor
     // argument back and shows it on slider and text.
     this.setValue(value);
    }

    //***************************************************************************************************************************************

    public double getValue()
    {
     // Whole-number rows round here too, so a value set by the slider between steps still reads as
     // an integer, e.g. 12.6 gives 13.
     if(isInt) 
        {
         return(Math.round(value));
        }
     else      
        {
         return(value);
        }
    }
 
    //***************************************************************************************************************************************

    public void setValue(double valDou)
    {
     // The stored value is rounded for whole-number rows before it is shown, so 7.5 is kept as 8.
     if(isInt) 
        {
         value = Math.round(valDou);
        }
     else      
        {
         value = valDou;
        }

     this.setSliderAndText();

     return;
    }
 
    //***************************************************************************************************************************************

    public void doResize()
    {
     // Rows built without a scroll pane are left at their fixed sizes.
     if(jScrollPane != null) 
        {
         // The panel follows the scroll pane's width with a height of 50.
         jPanel.setSize(jScrollPane.getWidth(),50);

         // The slider keeps 260 pixels for label and text field; a pane 750 wide gives 490, the
         // starting width.
         jSliderValue.setSize(jPanel.getWidth() - 260, 50);

         // Keeps the text field 105 pixels from the right edge, i.e. 645 for a 750 wide panel,
         // matching its starting bounds.
         jTextFieldValue.setLocation(jPanel.getWidth() - 50 - 50 - 5, jTextFieldValue.getY());
        }
    }
 
    //***************************************************************************************************************************************

    public void setSliderAndText()
    {
     // Slider step = resValue × value, truncated, e.g. 0.5 at resolution 100000 gives 50000.
     int i = (int) (resValue * value);

     jSliderValue.setEnabled(true);
     jSliderValue.setValue(i);
     jTextFieldValue.setEnabled(true);

     String maskString = null;

     // Number of decimals is the base-10 logarithm of the resolution truncated to an int; for
     // resolution 1 it is 0.
     int numdigDec = (int) (Math.log(resValue)/Math.log(10));

     if(isInt)
        {
         // With resolution 1 this mask is "%0d", so the integer is printed at its natural width.
         maskString = "%"+numdigDec+"d";
        }
     else
        {
         // The width is the decimals plus three, leaving room for the integer part and the point.
         maskString = "%"+(numdigDec + 3)+"."+numdigDec+"f";
        }

     String numString = xFormat.sprintf(maskString, (new xParam()).put(value));

     jTextFieldValue.setText(numString);
    }
     
    //***************************************************************************************************************************************

    private JTextField getJTextFieldValue()
    {
     // Created only once; the constructor is its only caller.
     if(jTextFieldValue == null) 
        {
         try 
            {
             jTextFieldValue = new JTextField();

             // Fixed position right of the slider, aligned with the row's label.
             jTextFieldValue.setBounds(new Rectangle(645,IY+offY,84,20));

             // Resets the row's value during creation, which is why the constructor sets it again
             // afterwards.
             value = 0.0;

             jTextFieldValue.setText("0");

             // Every caret move, even a click without typing, runs this and marks the parameters
             // changed.
             jTextFieldValue.addCaretListener(new javax.swing.event.CaretListener() 
                      {  
                       public void caretUpdate(javax.swing.event.CaretEvent event)
                       {
                        changed = true;
                        
                        String str = jTextFieldValue.getText();

                        // Whole-number rows drop everything from the first point, so "12.7" is
                        // read as 12.
                        if(isInt)
                           {
                            int ind;

                            if((ind = str.indexOf('.')) >= 0)
                               {
                                str = str.substring(0,ind);
                               }
                           }

                        // Empty text leaves value and slider untouched; text that does not parse
                        // is caught below and also leaves them untouched.
                        if(str.length() > 0)
                           {
                            try
                               {
                                if(isInt)
                                   {
                                    value = (new Integer(str)).intValue();   
                                   }
                                else   
                                   {
                                    value = (new Double(str)).doubleValue();   
                                   }

                                // Clamps into [minValue, maxValue], e.g. 300 on the 0 to 255 rows
                                // becomes 255, though the text itself is left as typed.
                                value = value < maxValue ? value : maxValue;
                                value = value > minValue ? value : minValue;

                                int i;

                                // The clamped value in slider steps, e.g. 0.25 at resolution
                                // 100000 gives 25000.
                                i = (int) (resValue * value);

                                jTextFieldValue.getAction();

                                // Only non-negative values move the slider.
                                if(value >= 0.0) 
                                   {
                                    jSliderValue.setValue(i);  
                                   }
                               }
                            catch(Throwable e)
                               {
                               }
                           }

                       }
                   }
                        );
            } 
         catch(Throwable e) 
            {
             e.printStackTrace();
            }
        }

     return(jTextFieldValue);
    }

    //***************************************************************************************************************************************

    private JSlider getJSliderValue()
    {
     if(jSliderValue == null) 
        {
         try 
            {
             // Created only once, for the constructor.
             jSliderValue = new JSlider();

             // Placed 5 pixels higher than the label and text field, and 50 high so ticks and
             // labels fit under the track.
             jSliderValue.setBounds(new Rectangle(5+150,5+offY,490,50));

             // Sets range, ticks and labels before the listener is attached, so setting the slider
             // to 0 there runs no listener.
             this.setSliderTicks();

             // From here on, moving the slider reports back to this row through the listener.
             jSliderValue.addChangeListener(new XzBubbleTracerSliderValueChangeListener(this));
            } 
         catch(Throwable e) 
            {
             e.printStackTrace();
            }
        }

     return(jSliderValue);
    }

    //***************************************************************************************************************************************

    private void setSliderTicks()
    {
     // Range in steps: e.g. 0 to 255 at resolution 1, or 0 to 100000 for the relative thresholds.
     jSliderValue.setMinimum(resValue * minValue);
     jSliderValue.setMaximum(resValue * maxValue);

     // Ten major and a hundred minor intervals using integer division, e.g. 255 gives major 25 and
     // minor 2.
     jSliderValue.setMajorTickSpacing((resValue * (maxValue - minValue))/10);
     jSliderValue.setMinorTickSpacing((resValue * (maxValue - minValue))/100);

     jSliderValue.setPaintTicks(true);

     Hashtable labelTable = new Hashtable();

     // Next power of ten at or above the maximum, e.g. 255 gives 1000 and 50 gives 100.
     int factor = (int) Math.pow(10,(int) Math.ceil(Math.log(maxValue)/Math.log(10)));

     // Halved when half still reaches the maximum: 1000 becomes 500 for 255, and 100 becomes 50
     // for 50.
     if(factor/2  >= maxValue)
        {
         factor = factor/2;
        }

     // A factor above 1 labels eleven whole numbers, e.g. 0, 50 … 500 for maximum 255, the upper
     // ones past the slider's end.
     if(factor > 1)
        {
         for(int i = 0; i <= 10; i++)
            {
             labelTable.put(new Integer(resValue * i*factor/10), new JLabel(""+(i*factor/10)));
            }
        }
     else
        {
         // Maximum 1 gives factor 1, so labels 0.0, 0.1 … 1.0 sit at keys resValue × i / 10, e.g.
         // 10000 × i at resolution 100000.
         for(int i = 0; i <= 10; i++)
            {
             labelTable.put(new Integer(resValue * i*factor/10), new JLabel(""+(i*factor/10.0)));
            }
        }

     jSliderValue.setLabelTable(labelTable);

     jSliderValue.setPaintLabels(true);

     // Starts at 0; the constructor then sets the real value.
     jSliderValue.setValue(0);

     return;
    }

    //***************************************************************************************************************************************

   }

   //***********************************************************************************************************************************************

   // sets the log text and scrolls to its end

   private class TextAreaChangeTread extends Thread
     {
      private String str;

      private JTextArea jTextArea;

      private JScrollPane jScrollPane;

      public TextAreaChangeTread(String str, JTextArea jTextArea, JScrollPane jScrollPane)
          {
           this.str = str;
           this.jTextArea = jTextArea;
           this.jScrollPane = jScrollPane;
          }

      /**
       * Replaces the whole log text with the given string and then scrolls to the bottom.
       */
      public void run()
          {
           jTextArea.setText(str);
           // Scrolling after the text change keeps the newest lines in view.
           JScrollBar jScrollBar = jScrollPane.getVerticalScrollBar();
           jScrollBar.setValue(jScrollBar.getMaximum());
          }
     }

   //***********************************************************************************************************************************************

   private int readParams()
   {
    // Filled by position: 0 image path, 1 to 3 dx, dy and interval, 4 rectangles, 5 to 18 detector
    // values, 19 and 20 added and removed contours.
    Object[] param = new Object[21];
    
    // The code treats 0 as success and -2 as a file that is not a parameter file.
    int valReq = xBubbleTracerParamsRW.readParams(paramFilnam, param);

    // Each slot is cast to the exact boxed type expected for it, so a slot holding another type
    // would throw here.
    if(valReq == 0)
       {
        filnamImaPore = (String) param[0];
        dx = ((Double) param[1]).doubleValue();
        dy = ((Double) param[2]).doubleValue();
        diamint = ((Double) param[3]).doubleValue();
        rectsPore = (int[][]) param[4];
        lowThresTh = ((Integer) param[5]).intValue();
        highThresTh = ((Integer) param[6]).intValue();
        normSizCa = ((Integer) param[7]).intValue();
        normSigmaCa = ((Double) param[8]).doubleValue();
        stripeSizeCa = ((Double) param[9]).doubleValue();
        stripeTolerCa = ((Double) param[10]).doubleValue();
        lowThresCa = ((Integer) param[11]).intValue();
        highThresCa = ((Integer) param[12]).intValue();
        lowThresRelCa = ((Double) param[13]).doubleValue();
        highThresRelCa = ((Double) param[14]).doubleValue();
        minMatchCa = ((Double) param[15]).doubleValue();
        cirConstrCa = ((Double) param[16]).doubleValue();
        gausSizCa = ((Integer) param[17]).intValue();
        gausSigmaCa = ((Double) param[18]).doubleValue();
        contAdd = (int[][][]) param[19];
        contRem = (int[][][]) param[20];

        // Shown values are refreshed too, which fires the text fields' caret listeners.
        jTextFieldDx.setText(""+dx);
        jTextFieldDy.setText(""+dy);
        jTextFieldInterval.setText(""+diamint);

        // Routes each value through its row's setter, which rounds whole-number rows and moves
        // slider and text.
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

        return(0);
       }
    else if(valReq == -2)
       {
        // The message is shown only for -2; any other nonzero result is returned without one.
        JOptionPane.showMessageDialog(null, paramFilnam+"is not a valid parameter file.");

        return(-2);
       }

    return(valReq);
   }

   //***********************************************************************************************************************************************

   private int writeParams()
   {
    String str;

    // Empty fields keep the previous value; non-numeric text throws from here.
    if((str = jTextFieldDx.getText()) != null && str.length() > 0) dx = (new Double(str)).doubleValue();
    if((str = jTextFieldDy.getText()) != null && str.length() > 0) dy = (new Double(str)).doubleValue();

    // Pulls the current row values back in, rounding whole-number rows, so the file matches what
    // is on screen.
    lowThresTh = (int) sliderLowThresTh.getValue();
    highThresTh = (int) sliderHighThresTh.getValue();

    normSizCa = (int) sliderNormSizeCa.getValue();
    normSigmaCa = sliderNormSigmaCa.getValue();
    stripeSizeCa = sliderStripesSizeCa.getValue();
    stripeTolerCa = sliderStripesToleranceCa.getValue();
    lowThresCa = (int) sliderLowThresCa.getValue();
    highThresCa = (int) sliderHighThresCa.getValue(); 
    lowThresRelCa = sliderLowThresRelCa.getValue();
    highThresRelCa = sliderHighThresRelCa.getValue();
    minMatchCa = sliderMinMatchCa.getValue();
    cirConstrCa = sliderCircConstrCaCa.getValue();
    gausSizCa = (int) sliderGaussSizeCa.getValue();
    gausSigmaCa = sliderGaussSigmaCa.getValue();

    // Writes to paramFilnam and returns the writer's result; the Save button treats a negative
    // result as having no file to write to.
    return(xBubbleTracerParamsRW.writeParams(paramFilnam, 
                                             filnamImaPore, 
                                             dx, 
                                             dy, 
                                             diamint, 
                                             rectsPore, 
                                             lowThresTh, 
                                             highThresTh, 
                                             normSizCa, 
                                             normSigmaCa, 
                                             stripeSizeCa, 
                                             stripeTolerCa, 
                                             lowThresCa, 
                                             highThresCa, 
                                             lowThresRelCa, 
                                             highThresRelCa, 
                                             minMatchCa, 
                                             cirConstrCa,
                                             gausSizCa,
                                             gausSigmaCa,
                                             contAdd,
                                             contRem
                                            )
          );
   }
 
   //***********************************************************************************************************************************************

   //extract mask and write to file

   final boolean extractRoiWriteToFile()
   {
    // Needs at least one rectangle in row 0; otherwise nothing is written and false comes back.
    if(rectsPore != null && rectsPore[0] != null && rectsPore[0].length > 0)
       {
        // Reads the full image to learn its size and pixels.
        xImageGrabber imaPore = new xImageGrabber(filnamImaPore);
        int widPore = imaPore.getWidth();
        int heiPore = imaPore.getHeight();
        int numBands = imaPore.getNumBands();
        int inpPse[] = imaPore.getInpPixelsCompact(); 

        // Bounding box of the region, started inverted so that the first region pixel sets all
        // four bounds.
        int minx = widPore;
        int maxx = 0;
        int miny = heiPore;
        int maxy = 0;

        // roimask marks region pixels; msk starts true everywhere, is cleared inside regular
        // rectangles and set again inside inverted ones.
        boolean roimask[] = new boolean[widPore * heiPore];
        boolean msk[] = new boolean[widPore * heiPore];

        for(int ii = 0; ii < msk.length; ii++) msk[ii] = true;

        // Rectangles are applied in stored order, so a later inverted rectangle marks pixels that
        // an earlier regular one had cleared.
        for(int yy = 0; yy < rectsPore[0].length; yy++)
           {
            //corner coordinates of rectangles must be inside image with correction of partly corrupted image borders (negative offsets and overlapping coordinates)

            rectsPore[0][yy] = (rectsPore[0][yy] >= 0) ? rectsPore[0][yy] : 0;
            rectsPore[0][yy] = (rectsPore[0][yy] < widPore) ? rectsPore[0][yy] : widPore - 1;
            rectsPore[2][yy] = (rectsPore[2][yy] >= 0) ? rectsPore[2][yy] : 0;
            rectsPore[2][yy] = (rectsPore[2][yy] < widPore) ? rectsPore[2][yy] : widPore - 1;

            rectsPore[1][yy] = (rectsPore[1][yy] >= 0) ? rectsPore[1][yy] : 0;
            rectsPore[1][yy] = (rectsPore[1][yy] < heiPore) ? rectsPore[1][yy] : heiPore - 1;
            rectsPore[3][yy] = (rectsPore[3][yy] >= 0) ? rectsPore[3][yy] : 0;
            rectsPore[3][yy] = (rectsPore[3][yy] < heiPore) ? rectsPore[3][yy] : heiPore - 1;

            // regular rectangles add to the ROI, inverted ones are masked out

            if(rectsPore[0][yy] < rectsPore[2][yy] && rectsPore[1][yy] < rectsPore[3][yy])
               {
                // Inclusive on both ends, e.g. corners (10,5) and (20,15) cover 11 × 11 pixels.
                for(int xx = rectsPore[1][yy]; xx <= rectsPore[3][yy]; xx++)
                   {
                    for(int zz = rectsPore[0][yy]; zz <= rectsPore[2][yy]; zz++)
                       {
                        roimask[zz+xx*widPore] = true;
                        msk[zz+xx*widPore] = false;
                       }
                   }
               }
            else
               {
                // Walks from the second corner to the first, so a rectangle inverted on one axis
                // only has an empty loop and changes nothing.
                for(int xx = rectsPore[3][yy]; xx <= rectsPore[1][yy]; xx++)
                   {
                    for(int zz = rectsPore[2][yy]; zz <= rectsPore[0][yy]; zz++)
                       {
                        msk[zz+xx*widPore] = true;
                       }
                   }
               }
           }

        // Scans row by row for the smallest and largest x and y of any region pixel.
        for(int xx = 0; xx < heiPore; xx++)
           {
            for(int zz = 0; zz < widPore; zz++)
               {
                if(roimask[zz+xx*widPore]) 
                   {
                    minx = zz < minx ? zz : minx;
                    maxx = zz > maxx ? zz : maxx;
                    miny = xx < miny ? xx : miny;
                    maxy = xx > maxy ? xx : maxy;
                   }
               }
           }

        // Both bounds are inclusive, so x from 10 to 20 gives width 11.
        int widPoreRoi = maxx - minx + 1;
        int heiPoreRoi = maxy - miny + 1;

        int[] inpPseRoi = new int[widPoreRoi * heiPoreRoi];
        outmsk = new boolean[widPoreRoi * heiPoreRoi];

        // Copies the bounding box out of the full image into a smaller one, row by row.
        for(int xx = 0; xx < heiPoreRoi; xx++)
           {
            for(int zz = 0; zz < widPoreRoi; zz++)
               {
                // Pixels inside the box but outside every regular rectangle are filled with
                // 255<<24, which the comment below calls black.
                if(roimask[zz+minx+(xx+miny) * widPore])
                   {
                    inpPseRoi[zz+xx*widPoreRoi] = inpPse[zz+minx+(xx+miny) * widPore];
                   }
                  else
                   {
                    // BLACK OUTSIDE THE MASK

                    inpPseRoi[zz+xx*widPoreRoi] = 255<<24;
                   }

                // The mask is cut to the same box, so outmsk lines up with the written image pixel
                // for pixel.
                outmsk[zz+xx*widPoreRoi] = msk[zz+minx+(xx+miny) * widPore];
               }
           }

        // "a/img.png" becomes "a/imgRoi.tif"; the Auto eval button derives the same name.
        filnamImaPoreRoi = filnamImaPore.substring(0,filnamImaPore.lastIndexOf('.'))+"Roi.tif";

        // The region is written as a new image with the source's band count.
        xImageGrabber roi = new xImageGrabber();
        roi.setSize(widPoreRoi,heiPoreRoi,numBands);
        roi.setImgType("tiff");
        // Single-band images get color type 6 and plain output pixels; others are written from
        // packed pixels.
        if(numBands == 1)
           {
            roi.setColorType(6);
            roi.setOutPixels(inpPseRoi);
           }
        else
           {
            roi.setOutPixelsCompact(inpPseRoi);
           }
        // Overwrites an existing region image of that name.
        roi.writeOutImage(filnamImaPoreRoi);

        return(true);
       }

    return(false);
   }

   //***********************************************************************************************************************************************

   private void calculateBubbleDetection(int widMat, int heiMat, int[] ima)
   {
    // Shows a busy cursor while the call runs.
    jFrame.getContentPane().setCursor(new Cursor(Cursor.WAIT_CURSOR));

    // Before a new run, the previous detector's display windows are moved into dispSet so "Kill
    // disps." can still close them.
    if(bubbleDetectorThread != null)
       {
        // The archive grows by one row per run: null gets one row, otherwise rows are copied into
        // an array one longer.
        if(dispSet == null)
           {
            dispSet = new xDisplay[1][];
           }
        else
           {
            xDisplay tmp[][] = new xDisplay[dispSet.length + 1][];

            System.arraycopy(dispSet,0,tmp,0,dispSet.length);

            dispSet = tmp;
           }

           // The previous run's displays go into the new last row.
           dispSet[dispSet.length - 1] = bubbleDetectorThread.getDisplays();
       }            

    // Both detectors are told to write progress to the log area and its scroll pane.
    boolean printlog = true;
    String sitem;

    // Index 0 runs thresholding and waits for it; index 1 starts the Canny detector and returns at
    // once.
    switch(jComboBoxEditor.getSelectedIndex())
       {
        case 0: // THRESHOLD
         {
          // Marks the start in the log and scrolls down before the run.
          sitem = jTextAreaLogInfo.getText()+"\r\n"+"thresholding..."; 
          jTextAreaLogInfo.setText(sitem);
          JScrollBar jScrollBar = jScrollPaneLogInfo.getVerticalScrollBar();
          jScrollBar.setValue(jScrollBar.getMaximum());

          // The sliders' current rounded values are used, not the last saved ones.
          lowThresTh = (int) sliderLowThresTh.getValue();
          highThresTh = (int) sliderHighThresTh.getValue();

          // Receives the gray region pixels and both gray thresholds.
          bubbleDetectorThread = new xBubbleDetectorThres(widMat, 
                                                          heiMat, 
                                                          ima, 
                                                          lowThresTh, 
                                                          highThresTh, 
                                                          printlog,
                                                          jTextAreaLogInfo,jScrollPaneLogInfo
                                                          );

          // Started, then joined below, so this case returns only after the threshold run ends.
          bubbleDetectorThread.start();

          try
             {
              // An interrupted wait is ignored and the method goes on to log "...done".
              bubbleDetectorThread.join();
             }
          catch(InterruptedException e)
             {
             }

          sitem = jTextAreaLogInfo.getText()+"\r\n"+"...done"+"\r\n";
          jTextAreaLogInfo.setText(sitem); 
          jScrollBar = jScrollPaneLogInfo.getVerticalScrollBar();
          jScrollBar.setValue(jScrollBar.getMaximum());
         }
         break;

        case 1: // CANNY EDGE DETECTION
         {
          // All twelve Canny values are read from their rows just before the run.
          normSizCa = (int) sliderNormSizeCa.getValue();
          normSigmaCa = sliderNormSigmaCa.getValue();
          stripeSizeCa = sliderStripesSizeCa.getValue();
          stripeTolerCa = sliderStripesToleranceCa.getValue();
          lowThresCa = (int) sliderLowThresCa.getValue();
          highThresCa = (int) sliderHighThresCa.getValue(); 
          lowThresRelCa = sliderLowThresRelCa.getValue();
          highThresRelCa = sliderHighThresRelCa.getValue();
          minMatchCa = sliderMinMatchCa.getValue();
          cirConstrCa = sliderCircConstrCaCa.getValue();
          gausSizCa = (int) sliderGaussSizeCa.getValue();
          gausSigmaCa = sliderGaussSigmaCa.getValue();

          // The stripe tolerance is handed over as the distance from the stripe size, e.g. size 12
          // and tolerance 3 give 9.
          bubbleDetectorThread = new xBubbleDetectorCanny(widMat, 
                                                          heiMat, 
                                                          ima, 
                                                          normSizCa,
                                                          normSigmaCa,
                                                          stripeSizeCa,
                                                          Math.abs(stripeSizeCa - stripeTolerCa), 
                                                          lowThresCa,
                                                          highThresCa,
                                                          lowThresRelCa,
                                                          highThresRelCa,
                                                          minMatchCa,
                                                          cirConstrCa,
                                                          gausSizCa,
                                                          gausSigmaCa,
                                                          jToggleButtonDisplayImages.isSelected(),
                                                          printlog,
                                                          jTextAreaLogInfo,
                                                          jScrollPaneLogInfo
                                                          );

          // Not joined: the detector keeps running after this method returns, and the Eval button
          // refuses new runs while it is alive.
          bubbleDetectorThread.start();
         }
         break;
       }  

    // Put back when the method returns; for the Canny case that is right after the detector
    // starts.
    jFrame.getContentPane().setCursor(Cursor.getDefaultCursor());

    return;
   }

   //***********************************************************************************************************************************************

   public static void killDisplays(xDisplay[] displays)
   {
    // A null array is ignored, and null entries inside one are skipped.
    if(displays == null) return;

    for(int i = 0; i < displays.length; i++)
       {
        if(displays[i] != null) displays[i].dispose();
       }
    
    return;
   }

   //***********************************************************************************************************************************************

   @SneakyThrows
   private void calculateStatistics()
   {
    // Statistics need a detector that has run; its mask is read next.
    if(bubbleDetectorThread == null)
       {
        JOptionPane.showMessageDialog(null, "No pore mask available --- run 'Auto eval' first!");
        return;
       }

    // A detector that was canceled or has not finished may have no mask, which is caught next.
    automsk = bubbleDetectorThread.getMask();

    if(automsk == null)
       {
        JOptionPane.showMessageDialog(null, "No pore mask available --- run 'Auto eval' first!");
        return;
       }

    //add and remove = add and remove false domains in mask

    if(filnamImaPoreRoi == null)
       {
        JOptionPane.showMessageDialog(null, "No ROI file name available.");
        return;
       }

    // The region image written earlier gives the size of all masks built below.
    File file= new File(filnamImaPoreRoi);

    if(!file.exists())
       {
        JOptionPane.showMessageDialog(null, "ROI file does not exist ."); 
        return;
       }

    // Output names are cut at the last dot of the parameter file name, so one is required.
    if(paramFilnam == null || paramFilnam.lastIndexOf('.') < 0)
       {
        JOptionPane.showMessageDialog(null, "No parameter file name available.");
        return;
       }

    // Shows a busy cursor for the whole calculation; it is reset at the end.
    jFrame.getContentPane().setCursor(new Cursor(Cursor.WAIT_CURSOR));

    String logText = jTextAreaLogInfo.getText()+"\r\n"+"calculate statistics..."+"\r\n";
    jTextAreaLogInfo.setText(logText);
    JScrollBar jScrollBar = jScrollPaneLogInfo.getVerticalScrollBar();
    jScrollBar.setValue(jScrollBar.getMaximum());

    // For "run/p1.par" these become "run/p1Stat.txt" and "run/p1Msk.tif".
    String psdFilnam = paramFilnam.substring(0,paramFilnam.lastIndexOf('.'))+"Stat"+".txt";
    String mskRoiFilnam = paramFilnam.substring(0,paramFilnam.lastIndexOf('.'))+"Msk"+".tif";

    //SIZE FROM ROI FILE

    xImageGrabber roi = new xImageGrabber(filnamImaPoreRoi);
    // The added and removed contours are drawn into masks of this size.
    int widRoi = roi.getWidth();
    int heiRoi = roi.getHeight();

    // MASK FROM CONTOURS (POSITIVE AND NEGATIVE)

    xContour2D automskCont = new xContour2D(widRoi, heiRoi);

    // One contour object is reused: it is loaded with the added contours, turned into a mask, then
    // loaded with the removed contours.
    boolean[] addMask = null;

    if(contAdd != null)
       {
        automskCont.setCont(contAdd);
        automskCont.toMask();
        addMask = automskCont.getMask1(); 
       }
    else
       {
        // Without contours an all-false mask of region size is used, so nothing is added.
        addMask = new boolean[widRoi*heiRoi];
       }

    boolean[] remMask = null;

    if(contRem != null)
       {
        automskCont.setCont(contRem);
        automskCont.toMask();
        remMask = automskCont.getMask1(); 
       }
    else
       {
        remMask = new boolean[widRoi*heiRoi];
       }

    // Cloned so that editing never changes the detector's own mask.
    boolean[] domainMask = automsk.clone();

    // Walks the detector mask's length; the contour masks are region-sized, matching a detector
    // that worked on the region image.
    for(int i = 0; i < domainMask.length; i++)
       {
        // Adding wins: a pixel in both contour masks ends up true.
        if(addMask[i])
           {
            domainMask[i] = true;  
           }
        else if(remMask[i])
           {
            domainMask[i] = false;  
           }
       }

    // The toggle decides which calculation runs; both get the merged mask, spacing, interval and
    // output names.
    if(jToggleButtonEval.isSelected())
       {
        xPsdCalc.calcPSD(filnamImaPoreRoi,
                         widRoi,
                         heiRoi,
                         domainMask,
                         diamint,
                         dx,
                         dy,
                         psdFilnam,
                         mskRoiFilnam,
                         jTextAreaLogInfo,jScrollPaneLogInfo
                        );
       }
    else
       {
        // The classification variant takes an extra argument of 2 and no log area.
        xPsdCalc.calcClassPSD2D(filnamImaPoreRoi,
                                widRoi,
                                heiRoi,
                                domainMask,
                                diamint,
                                dx,
                                dy,
                                2,
                                psdFilnam,
                                mskRoiFilnam
                                );
       }

    // Builds on the text saved before the run, so log lines written during the calculation are
    // replaced by this final line.
    String sitem = logText + "...statistics calculated in "+psdFilnam+"\r\n";
    jTextAreaLogInfo.setText(sitem); 
    jScrollBar = jScrollPaneLogInfo.getVerticalScrollBar();
    jScrollBar.setValue(jScrollBar.getMaximum());

    // The cursor is reset only on the normal path; the early returns above come before the busy
    // cursor is set.
    jFrame.getContentPane().setCursor(Cursor.getDefaultCursor());

    return;
   }

   //***********************************************************************************************************************************************

   //recover Look and Feel 
   private void recoverLAF(String fileFilnam)
   {
    // A null name skips reading, but the component tree is still refreshed below.
    if(fileFilnam != null)
       {
        xFile xfile = new xFile();
        // Opens the stored theme file for reading; if it cannot be opened the current theme stays.
        boolean ok = xfile.open("R",fileFilnam); 
        if(ok)
           {
            // The file holds one look-and-feel class name, written by storeLAF.
            String name = xfile.read();
            xfile.close();

            if(name != null)
               {
                try 
                   {
                    // An unknown or unloadable class name is ignored and the theme set before
                    // stays.
                    UIManager.setLookAndFeel(name);
                   } 
                catch(Exception e) 
                   {
                   }
               } 
           }
       }
    
    // Pushes the theme to every component of the window so it is redrawn.
    SwingUtilities.updateComponentTreeUI(this.jFrame);

    return;
   }

   //***********************************************************************************************************************************************

   // Store Look and Feel 
   public static void storeLAF(String fileFilnam,String name)
   {
    // A null name writes nothing.
    if(fileFilnam != null)
       {
        xFile xfile = new xFile();
        // Write mode replaces any earlier theme with this one class name.
        xfile.open("W",fileFilnam); 
        xfile.write(name);
        xfile.close();
       }

    return;
   }

   //***********************************************************************************************************************************************

   public xzBubbleTracer()
   {
    // REDIRECT OUTPUT

    xRedirectStd.cleanAllRedirects(".", PREFIXERR, ".txt");
    // Redirect files from earlier sessions are cleaned before new ones are opened.
    xRedirectStd.cleanAllRedirects(".", PREFIXOUT, ".txt");

    // When enabled, error and normal output go to new files named from the prefixes and a
    // timestamp.
    if(REDIRECTOUTPUT)
       {
        xRedirectStd.redirectStdErr(xRedirectStd.getTimeStamp(PREFIXERR));
        xRedirectStd.redirectStdOut(xRedirectStd.getTimeStamp(PREFIXOUT));
       }

    //RECOVER PARAMETERS FROM HOME DIR

    String fileFilnam = HOME+"_xzBubbleTracerDefaults.txt";
    // Defaults are read before the window is built, because the slider rows take their starting
    // values from these fields.
    File file= new File(fileFilnam);
    if(file.exists() && file.isFile())
       {
        // Uses the same 21-slot layout as readParams.
        Object[] param = new Object[21];
        int valReq = xBubbleTracerParamsRW.readParams(fileFilnam, param);
        // Only numeric settings are taken from the defaults; image path, rectangles and contours
        // are left unset.
        if(valReq == 0)
           { 
            dx = ((Double) param[1]).doubleValue();
            dy = ((Double) param[2]).doubleValue();
            diamint = ((Double) param[3]).doubleValue();

            lowThresTh = ((Integer) param[5]).intValue();
            highThresTh = ((Integer) param[6]).intValue();
            normSizCa = ((Integer) param[7]).intValue();
            normSigmaCa = ((Double) param[8]).doubleValue();
            stripeSizeCa = ((Double) param[9]).doubleValue();
            stripeTolerCa = ((Double) param[10]).doubleValue();
            lowThresCa = ((Integer) param[11]).intValue();
            highThresCa = ((Integer) param[12]).intValue();
            lowThresRelCa = ((Double) param[13]).doubleValue();
            highThresRelCa = ((Double) param[14]).doubleValue();
            minMatchCa = ((Double) param[15]).doubleValue();
            cirConstrCa = ((Double) param[16]).doubleValue();
            gausSizCa = ((Integer) param[17]).intValue();
            gausSigmaCa = ((Double) param[18]).doubleValue();
            }
        else if(valReq == -2)
           {
            // Shown when the defaults file is not a parameter file; construction continues with
            // built-in values.
            JOptionPane.showMessageDialog(null, fileFilnam+"is not a valid parameter file.");
           }
       }

    // The outer guard logs any failure to build or show the window; the inner one quietly keeps
    // whatever theme could be set.
    try
       {
        try 
           {
            //COMPIERE LOOK AND FEEL CLASS INSTALLATION

            UIManager.installLookAndFeel("Compiere",                      "org.compiere.plaf.CompiereLookAndFeel");

            //OPTIONAL ADDITIONALLY INSTALLED LOOKS AND FEELS

            UIManager.installLookAndFeel("Fh",                            "com.shfarr.ui.plaf.fh.FhLookAndFeel");
            // Registering only adds a name and class name to the list of installed looks and
            // feels; a class that cannot be loaded fails only when it is chosen.
            UIManager.installLookAndFeel("GTK",                           "org.gtk.java.swing.plaf.gtk.GtkLookAndFeel"); 
            UIManager.installLookAndFeel("Hippo",                         "se.diod.hippo.plaf.HippoLookAndFeel"); 
            UIManager.installLookAndFeel("InfoNode",                      "net.infonode.gui.laf.InfoNodeLookAndFeel"); 
            UIManager.installLookAndFeel("Lipstik",                       "com.lipstikLF.LipstikLookAndFeel");
            UIManager.installLookAndFeel("Liquid",                        "com.birosoft.liquid.LiquidLookAndFeel");
            UIManager.installLookAndFeel("MetalSmooth",                   "smooth.metal.SmoothLookAndFeel");
            UIManager.installLookAndFeel("Napkin",                        "net.sourceforge.napkinlaf.NapkinLookAndFeel");
            UIManager.installLookAndFeel("Next",                          "nextlf.plaf.NextLookAndFeel");
            UIManager.installLookAndFeel("NimROD",                        "com.nilo.plaf.nimrod.NimRODLookAndFeel"); 
            UIManager.installLookAndFeel("Office2003",                    "org.fife.plaf.Office2003.Office2003LookAndFeel");
            UIManager.installLookAndFeel("OfficeXP",                      "org.fife.plaf.OfficeXP.OfficeXPLookAndFeel");
            UIManager.installLookAndFeel("Oyoaha",                        "com.oyoaha.swing.plaf.oyoaha.OyoahaLookAndFeel");
            UIManager.installLookAndFeel("Pgs",                           "com.pagosoft.plaf.PgsLookAndFeel"); 
            UIManager.installLookAndFeel("Plastic",                       "com.jgoodies.looks.plastic.PlasticLookAndFeel");
            UIManager.installLookAndFeel("Plastic3D",                     "com.jgoodies.looks.plastic.Plastic3DLookAndFeel");
            UIManager.installLookAndFeel("PlasticXP",                     "com.jgoodies.looks.plastic.PlasticXPLookAndFeel");
            UIManager.installLookAndFeel("Quaqua",                        "ch.randelshofer.quaqua.QuaquaLookAndFeel");
            UIManager.installLookAndFeel("Sardak",                        "com.sardak.laf.SardakLAF"); 
            UIManager.installLookAndFeel("SmoothMetal",                   "smoothmetal.SmoothLookAndFeel");
            UIManager.installLookAndFeel("Squareness",                    "net.beeger.squareness.SquarenessLookAndFeel"); 
            UIManager.installLookAndFeel("Substance",                     "org.jvnet.substance.SubstanceLookAndFeel"); 
            UIManager.installLookAndFeel("Teknolust",                     "com.teknolust.plaf.teknolust.TeknolustLookAndFeel"); 
            UIManager.installLookAndFeel("ThreeD",                        "swing.addon.plaf.threeD.ThreeDLookAndFeel"); 
            UIManager.installLookAndFeel("Tiny",                          "de.muntjak.tinylookandfeel.TinyLookAndFeel");
            UIManager.installLookAndFeel("Tonic",                         "com.digitprop.tonic.TonicLookAndFeel");
            UIManager.installLookAndFeel("VisualStudio2005",              "org.fife.plaf.VisualStudio2005.VisualStudio2005LookAndFeel");
            UIManager.installLookAndFeel("WindowsJG",                     "com.jgoodies.looks.windows.WindowsLookAndFeel");
            UIManager.installLookAndFeel("WindowsSmooth",                 "smooth.windows.SmoothLookAndFeel");
            UIManager.installLookAndFeel("XP",                            "com.stefankrause.xplookandfeel.XPLookAndFeel");

            // The platform theme is the starting point, and a stored choice replaces it next.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());

            // recover Look & Feel if desired 

            recoverLAF(".xBubbleTracerLookAndFeel");
       
           } 
        catch(Exception e) 
           {
           }

        // Builds the window and all its content; the slider rows read the parameter fields loaded
        // above.
        getJFrame();

        // Showing the window ends the constructor; from then on the listeners drive the program.
        jFrame.setVisible(true); 
       }
    catch(Exception e)
       {
        e.printStackTrace();
       }
   } 

   //***********************************************************************************************************************************************

   /**
    * This method initializes jFrame 
    * 
    * @return javax.swing.JFrame
    */

   private JFrame getJFrame() 
   {
    // Built only once; later calls return the same window.
    if(jFrame == null)
       {
        try 
           {

            // The frame must exist before the content pane is built, because the log pane reads
            // the frame's height.
            jFrame = new JFrame();

            jFrame.setTitle("xzBubbleTracer - Concrete Surface Air Voids Detector");

            // Creates every control, slider row and pane.
            jFrame.setContentPane(getJContentPane());

            // The platform picks the window position.
            jFrame.setLocationByPlatform(true);

            // Remembers the starting bounds; the editor selector later changes only this
            // rectangle's height and reapplies it.
            jFrameRect = jFrame.getBounds();

            // These listeners get the whole window object so they can reach its fields.
            jFrame.addComponentListener(new XzBubbleTracerComponentListener(this));

            jFrame.addWindowListener(new XzBubbleTracerWindowListener(this));

            // No images are added to the tracker, so these waits return at once.
            MediaTracker tracker = new MediaTracker(jFrame);

            try
               {
                tracker.waitForAll();
                tracker.checkAll();
               }
            catch(InterruptedException e)
               {
               }

            // Waits until the event queue has handled all pending events before the size is fixed.
            new Robot().waitForIdle();

            // 880 × 347 equals the height the editor selector gives for the threshold pane: 105 +
            // 112 + 130.
            jFrame.setSize(new Dimension(880, 347));
           } 
        catch(Throwable e)
           {
            e.printStackTrace(); 
           }
       }

    return(jFrame);
   }

   //***********************************************************************************************************************************************

   /**
    * This method initializes jContentPane 
    * 
    * @return javax.swing.JPanel
    */

   private JPanel getJContentPane()
   {
    // Built only once, from getJFrame.
    if(jContentPane == null)
       {
        try 
           {
            // Labels of the three numeric fields, 85 pixels apart, each just left of its field.
            jLabelDx = new JLabel();
            jLabelDx.setBounds(new Rectangle(120, 80, 20, 20));
            jLabelDx.setText("dx:");

            jLabelDy = new JLabel();
            jLabelDy.setBounds(new Rectangle(205, 80, 20, 20));
            jLabelDy.setText("dy:");

            jLabelInterval = new JLabel();
            jLabelInterval.setBounds(new Rectangle(290, 80, 20, 20));
            jLabelInterval.setText("dr:");

            // Absolute layout: each child carries its own bounds.
            jContentPane = new JPanel();
            jContentPane.setLayout(null);

            // Each getter creates its control with its listener and bounds on first call.
            jContentPane.add(getJButtonParam(), null);
            jContentPane.add(getJButtonFile(), null);
            jContentPane.add(getJButtonSave(), null);
            jContentPane.add(getJButtonEval(), null);
            jContentPane.add(getJButtonCancel(), null);
            jContentPane.add(getjButtonKillDisplays(), null);
            jContentPane.add(getJButtonEditROI(), null);
            jContentPane.add(getJButtonEditMask(), null);
            jContentPane.add(getJButtonStatistics(), null);
            jContentPane.add(getJButtonExit(), null);
            jContentPane.add(getJToggleButtonDisplayImages(), null);
            jContentPane.add(getJToggleButtonEval(), null);

            // The scroll pane must come first: creating it creates jPanelThres, which the two rows
            // below add themselves to.
            jContentPane.add(getJScrollPaneThres(), null);

            // The starting values come from the fields, so defaults read by the constructor show
            // up here.
            sliderLowThresTh = new xSliderCombination(jScrollPaneThres, jPanelThres, true, 0, MINLOWTHRES, MAXLOWTHRES, RESLOWTHRES, lowThresTh, "Lower threshold");
            sliderHighThresTh = new xSliderCombination(jScrollPaneThres, jPanelThres, true, 50, MINHIGHTHRES, MAXHIGHTHRES, RESHIGHTHRES, highThresTh, "Higher threshold");

            // Likewise creates jPanelCanny before the twelve Canny rows are added to it.
            jContentPane.add(getJScrollPaneCanny(), null);

            // Rows sit 50 pixels apart, and the whole-number flag matches the field's type: ints
            // get true, doubles false.
            sliderNormSizeCa = new xSliderCombination(jScrollPaneCanny, jPanelCanny, true, 0, MINNORMSIZ, MAXNORMSIZ, RESNORMSIZ, normSizCa, "Normalization filter size");
            sliderNormSigmaCa = new xSliderCombination(jScrollPaneCanny, jPanelCanny, false, 50, MINNORMSIGMA, MAXNORMSIGMA, RESNORMSIGMA, normSigmaCa, "Normalization filter sigma");
            sliderStripesSizeCa = new xSliderCombination(jScrollPaneCanny, jPanelCanny, false, 100, MINSTRIPESIZE, MAXSTRIPESIZE, RESSTRIPESIZE, stripeSizeCa, "Stripes suppression size");
            sliderStripesToleranceCa = new xSliderCombination(jScrollPaneCanny, jPanelCanny, false, 150, MINSTRIPETOLER, MAXSTRIPETOLER, RESSTRIPETOLER, stripeTolerCa, "Stripes tolerance width");
            sliderLowThresCa = new xSliderCombination(jScrollPaneCanny, jPanelCanny, true, 200, MINLOWTHRES, MAXLOWTHRES, RESLOWTHRES, lowThresCa, "Lower threshold");
            sliderHighThresCa = new xSliderCombination(jScrollPaneCanny, jPanelCanny, true, 250, MINHIGHTHRES, MAXHIGHTHRES, RESHIGHTHRES, highThresCa, "Higher threshold");
            sliderLowThresRelCa = new xSliderCombination(jScrollPaneCanny, jPanelCanny, false, 300, MINLOWTHRESREL, MAXLOWTHRESREL, RESLOWTHRESREL, lowThresRelCa, "Lower relative threshold");
            sliderHighThresRelCa = new xSliderCombination(jScrollPaneCanny, jPanelCanny, false, 350, MINHIGHTHRESREL, MAXHIGHTHRESREL, RESHIGHTHRESREL, highThresRelCa, "Higher relative threshold"); 
            sliderMinMatchCa = new xSliderCombination(jScrollPaneCanny, jPanelCanny, false, 400, MINMINMATCH, MAXMINMATCH, RESMINMATCH, minMatchCa, "Minimal match [%]");
            sliderCircConstrCaCa = new xSliderCombination(jScrollPaneCanny, jPanelCanny, false, 450, MINCIRCONSTR, MAXCIRCONSTR, RESCIRCONSTR, cirConstrCa, "Constraint diameter");
            sliderGaussSizeCa = new xSliderCombination(jScrollPaneCanny, jPanelCanny, true, 500, MINGAUSSIZ, MAXGAUSSIZ, RESGAUSSIZ, gausSizCa, "Gauss filter size");
            sliderGaussSigmaCa = new xSliderCombination(jScrollPaneCanny, jPanelCanny, false, 550, MINGAUSSIGMA, MAXGAUSSIGMA, RESGAUSSIGMA, gausSigmaCa, "Gauss filter sigma");

            // The text fields are created only now, after the slider rows.
            jContentPane.add(getJTextFieldParam(), null);
            jContentPane.add(getJTextFieldFile(), null);
            jContentPane.add(getJComboBoxEditor(), null);
            jContentPane.add(getjScrollPaneLogInfo(), null);

            // The labels were created at the start and are added next to their fields.
            jContentPane.add(jLabelDx, null);
            jContentPane.add(jLabelDy, null);
            jContentPane.add(jLabelInterval, null);

            jContentPane.add(getJTextFieldDx(), null);
            jContentPane.add(getJTextFieldDy(), null);
            jContentPane.add(getJTextFieldInterval(), null);

            jContentPane.add(getJComboBoxLookAndFeel(), null);
           } 
        catch(Throwable e) 
           {
            e.printStackTrace();
           }

        // Building the controls sets texts, which fire caret listeners that mark changes, so the
        // flag is cleared once the window is complete.
        changed = false;
       }

    return(jContentPane);
   }

   //***********************************************************************************************************************************************

   private JPanel getJPanelThres() 
   {
    // Created once, when its scroll pane is built.
    if(jPanelThres == null) 
       {
        try 
           {
            jPanelThres = new JPanel();

            jPanelThres.setLayout(null);

            // The preferred size sets the scroll range, since the null layout has no size of its
            // own.
            jPanelThres.setPreferredSize(new Dimension(728, 110));
           }
        catch (Throwable e) 
           {
            e.printStackTrace();
           }
       }

    return(jPanelThres);
   }

   //***********************************************************************************************************************************************

   private JPanel getJPanelCanny() 
   {
    if(jPanelCanny == null) 
       {
        try 
           {
            jPanelCanny = new JPanel();

            jPanelCanny.setLayout(null);

            // 610 high for twelve 50-pixel rows starting at offset 0.
            jPanelCanny.setPreferredSize(new Dimension(728, 610));
           }
        catch(Throwable e)
           {
            e.printStackTrace();
           }
       }

    return(jPanelCanny);
   }

   //***********************************************************************************************************************************************

   private JScrollPane getJScrollPaneThres() 
   {
    if(jScrollPaneThres == null) 
       {
        // The pane is 112 high unless the screen is shorter; room is kept above and below it.
        int height = 112;
        Dimension fullSize = Toolkit.getDefaultToolkit().getScreenSize();
        // Capped at screen height minus 270, e.g. a 768-pixel screen caps the Canny pane at 498
        // while this pane keeps 112.
        if(height > fullSize.height - 155 - 115)
           {
            height = fullSize.height - 155 - 115; 
           }

        try 
           {
            jScrollPaneThres = new JScrollPane();
            jScrollPaneThres.setBounds(new Rectangle(120, 105, 750, height));
            // The threshold pane starts visible, matching the editor selector's first entry.
            jScrollPaneThres.setVisible(true);
            jScrollPaneThres.setViewportView(this.getJPanelThres());
            // No horizontal bar: the slider rows are fitted to the width instead.
            jScrollPaneThres.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
           }
        catch (Throwable e) 
           {
            e.printStackTrace();
           }
       }

    return(jScrollPaneThres);
   }

   //***********************************************************************************************************************************************

   private JScrollPane getJScrollPaneCanny() 
   {
    if(jScrollPaneCanny == null) 
       {
        int height = 612;
        Dimension fullSize = Toolkit.getDefaultToolkit().getScreenSize();
        if(height > fullSize.height - 155 - 115)
           {
            height = fullSize.height - 155 - 115; 
           }

        try 
           {
            jScrollPaneCanny = new JScrollPane();
            jScrollPaneCanny.setBounds(new Rectangle(120, 105, 750, height));
            // Starts hidden; choosing the second editor entry shows it and hides the threshold
            // pane.
            jScrollPaneCanny.setVisible(false);
            jScrollPaneCanny.setViewportView(this.getJPanelCanny());
            jScrollPaneCanny.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
           }
        catch(Throwable e)
           {
            e.printStackTrace();
           }
       }

    return(jScrollPaneCanny);
   }

   //***********************************************************************************************************************************************

   /**
    * This method initializes jButtonParam 
    * 
    * @return javax.swing.JButton
    */

   private JButton getJButtonParam() 
   {
    if(jButtonParam == null) 
       {
        try 
           {
            // Opens a file chooser that calls xActionParam with the picked file.
            jButtonParam = new JButton();
            jButtonParam.setText("Param file");
            jButtonParam.setBounds(new Rectangle(5, 5, 111, 20));
            jButtonParam.addActionListener
                  (
                   new java.awt.event.ActionListener() 
                      {   
                       public void actionPerformed(java.awt.event.ActionEvent event)
                       {
                        try
                           {
                            // A new action per click, bound to this window so the picked file goes
                            // to its fields.
                            xActionParam actionParam = new xActionParam(xzBubbleTracer.this);

                            // The chooser is given the action it runs on the picked file.
                            xyJFileChooser fileChooser = new xyJFileChooser(actionParam);

                            fileChooser.initComponents(); 
                            fileChooser.setLocation(0,0);
                            fileChooser.setSize(600,600);
                            fileChooser.setTitle("Parameter File Chooser");
                            fileChooser.addFileFilterExtension(null,null);
                            // The chooser's last folder is restored from the named file, kept
                            // apart from the image chooser's.
                            fileChooser.recoverDir(".xBubbleTracerPaathParam");
                            fileChooser.setVisible(true);
                            fileChooser.jFileChooser1.setDialogTitle("Parameter File Chooser");

                            File iniFile = null;
 
                            // A current parameter file is preselected, so the chooser opens on it.
                            if(paramFilnam != null)
                               {
                                iniFile = new File(paramFilnam);
                                fileChooser.jFileChooser1.setSelectedFile(iniFile);

                                String iniDir = paramFilnam;
                                if(iniDir.indexOf('\\') >= 0)
                                   {
                                    iniDir = iniDir.substring(iniDir.lastIndexOf('\\')+1);
                                   }
                                if(iniDir.indexOf('/') >= 0)
                                   {
                                    iniDir = iniDir.substring(iniDir.lastIndexOf('/')+1);
                                   }
                               }
                            }
                         catch(Exception e)
                            {
                             e.printStackTrace();
                            }
                       }
                      }
                     );
           }
        catch (Throwable e) 
           {
            e.printStackTrace();
           }
       }

    return(jButtonParam);
   }

   //***********************************************************************************************************************************************

   /**
    * This method initializes jButtonFile 
    * 
    * @return javax.swing.JButton
    */

   private JButton getJButtonFile() 
   {
    if(jButtonFile == null)
       {
        try 
           {
            jButtonFile = new JButton();
            jButtonFile.setBounds(new Rectangle(5, 30, 111, 20));
            jButtonFile.setText("Image file");
            jButtonFile.addActionListener
                  (
                   new java.awt.event.ActionListener() 
                      {   
                       public void actionPerformed(java.awt.event.ActionEvent event)
                       {
                        try
                           {
                            // Same chooser setup as for parameters, but the picked file becomes
                            // the image path.
                            xActionImage actionImage = new xActionImage(xzBubbleTracer.this);

                            xyJFileChooser fileChooser = new xyJFileChooser(actionImage);

                            fileChooser.initComponents(); 
                            fileChooser.setLocation(0,0);
                            fileChooser.setSize(600,600);
                            fileChooser.setTitle("Image File Chooser");
                            fileChooser.addFileFilterExtension(null,null);
                            // Has its own stored folder, so image and parameter folders are kept
                            // apart.
                            fileChooser.recoverDir(".xBubbleTracerPaathImage");
                            fileChooser.setVisible(true);
                            fileChooser.jFileChooser1.setDialogTitle("Image File Chooser");

                            File iniFile = null;

                            String iniFilnam = null;
                             
                            // The current image, when there is one, is preselected.
                            if((iniFilnam = filnamImaPore) != null)
                               {
                                iniFile = new File(iniFilnam);
                                fileChooser.jFileChooser1.setSelectedFile(iniFile);

                                String iniDir = iniFilnam;
                                if(iniDir.indexOf('\\') >= 0)
                                   {
                                    iniDir = iniDir.substring(iniDir.lastIndexOf('\\')+1);
                                   }
                                if(iniDir.indexOf('/') >= 0)
                                   {
                                    iniDir = iniDir.substring(iniDir.lastIndexOf('/')+1);
                                   }
                               }
                            }
                         catch(Exception e)
                            {
                             e.printStackTrace();
                            }
                       }
                      }
                     );
           }
        catch (Throwable e) 
           {
            e.printStackTrace();
           }
       }

    return(jButtonFile);
   }

   //***********************************************************************************************************************************************

   /**
    * This method initializes jButtonSave 
    * 
    * @return javax.swing.JButton
    */

   private JButton getJButtonSave() 
   {
    if(jButtonSave == null) 
       {
        try 
           {
            jButtonSave = new JButton();
            jButtonSave.setBounds(new Rectangle(5, 55, 111, 20));
            jButtonSave.setText("Save");
            jButtonSave.addActionListener
                  (
                   new java.awt.event.ActionListener() 
                      {   
                       public void actionPerformed(java.awt.event.ActionEvent event)
                       {
                        // Writes the current values to paramFilnam.
                        int valReq = writeParams();
                        // A negative result is reported as having no file; on success the changed
                        // flag is cleared.
                        if(valReq < 0)
                           {
                            JOptionPane.showMessageDialog(null, "No parameter file for saving.");
                           }
                        else
                           {
                            changed = false;
                           }
                       }
                      }
                    );
           }
        catch (Throwable e) 
           {
            e.printStackTrace();
           }
       }

    return(jButtonSave);
   }

   //***********************************************************************************************************************************************

   /**
    * This method initializes jButtonEval 
    * 
    * @return javax.swing.JButton
    */

   private JButton getJButtonEval() 
   {
    if(jButtonEval == null) 
       {
        try 
           {
            jButtonEval = new JButton();
            jButtonEval.setBounds(new Rectangle(120, 55, 111, 20));
            jButtonEval.setText("Auto eval");
            jButtonEval.addActionListener
                       (
                        new java.awt.event.ActionListener() 
                            {   
                             public void actionPerformed(java.awt.event.ActionEvent event)
                             {
                              // Ignored while a run is still going, so only one detector runs at a
                              // time.
                              if(bubbleDetectorThread != null && bubbleDetectorThread.isAlive()) return;

                              // Without an image path no region name can be derived.
                              if(filnamImaPore == null)
                                 {
                                  JOptionPane.showMessageDialog(null, "No image specified.");
                                  return;
                                 }

                              // The ROI name is derived from the current image by the same
                              // rule as in extractRoiWriteToFile: "img.png" gives "imgRoi.tif".
                              // The file is not written here and must already exist.
                              // DEFAULT ROI FILE NAME DERIVED FROM IMAGE FILE NAME

                              filnamImaPoreRoi = filnamImaPore.substring(0,filnamImaPore.lastIndexOf('.'))+"Roi"+".tif";

                              // ROI IMAGE MUST EXIST
  
                              File file= new File(filnamImaPoreRoi);
                              // Auto eval reads only the region image; it is written when the ROI
                              // editor closes.
                              if(!file.exists())
                                 {
                                  JOptionPane.showMessageDialog(null, "Image file '"+filnamImaPoreRoi+"' does not exist.");
                                  return;
                                 }

                              // READ ROI IMAGE
 
                              xImageGrabber roi = new xImageGrabber(filnamImaPoreRoi);
                              // The region's size and pixels become the detector's input.
                              int widRoi = roi.getWidth();
                              int heiRoi = roi.getHeight();
                              int numBands = roi.getNumBands();
                              int[] ima = roi.getInpPixelsCompact();

                              int[] imaCom = null;

                              // Only 1 or 3 bands are accepted; any other count stops here with a
                              // message.
                              if(numBands != 1 && numBands != 3)
                                 {
                                  JOptionPane.showMessageDialog(null, "Number of image bands must be 1 or 3.");
                                  return;
                                 }
                              else if(numBands == 1)
                                 {
                                  imaCom = ima;
                                 }
                              else
                                 {
                                  // Three-band pixels become one gray value each for the
                                  // detectors.
                                  imaCom = new int[widRoi * heiRoi];
                                  for(int i = 0; i < widRoi * heiRoi; i++)
                                     {
                                      Color color = new Color(ima[i]);
                                      // Mean of red, green and blue rounded, e.g. (200, 100, 51)
                                      // gives 351/3 = 117.
                                      imaCom[i] = (int) Math.round((color.getRed() + color.getGreen() + color.getBlue())/3.0);
                                     }
                                 }
     
                              // CALCULATE BUBBLE MASK

                              calculateBubbleDetection(widRoi, heiRoi, imaCom);
                             }
                            }
                           );
           }
        catch(Throwable e) 
           {
            e.printStackTrace();
           }
       }

    return(jButtonEval);
   }

   //***********************************************************************************************************************************************

   /**
    * This method initializes jButtonCancel 
    * 
    * @return javax.swing.JButton
    */

   private JButton getJButtonCancel() 
   {
    if(jButtonCancel == null) 
       {
        try 
           {
            jButtonCancel = new JButton();
            jButtonCancel.setBounds(new Rectangle(235, 55, 111, 20));
            jButtonCancel.setText("Cancel");
            jButtonCancel.addActionListener
                  (
                   new java.awt.event.ActionListener() 
                       {   
                        public void actionPerformed(java.awt.event.ActionEvent event)
                        {
                         // Sets the detector's cancel flag; without a detector it does nothing.
                         if(bubbleDetectorThread != null) bubbleDetectorThread.setCanceled(); 
                        }
                       }
                    );
           }
        catch (Throwable e) 
           {
            e.printStackTrace();
           }
       }

    return(jButtonCancel);
   }

   //***********************************************************************************************************************************************

   /**
    * This method initializes jButtonKillDisplays 
    * 
    * @return javax.swing.JButton
    */

   private JButton getjButtonKillDisplays() 
   {
    if(jButtonKillDisplays == null) 
       {
        try 
           {
            jButtonKillDisplays = new JButton();
            jButtonKillDisplays.setBounds(new Rectangle(350, 55, 111, 20));
            jButtonKillDisplays.setText("Kill disps.");
            jButtonKillDisplays.addActionListener
                  (
                   new java.awt.event.ActionListener() 
                       {   
                        public void actionPerformed(java.awt.event.ActionEvent event)
                        {
                         // Closes the windows of every earlier run, then drops the archive.
                         if(dispSet != null)
                            {
                             for(int i = 0; i < dispSet.length; i++)
                                {
                                 killDisplays(dispSet[i]);
                                }

                             // Cleared so closed windows are not closed again and the next run
                             // starts a new archive.
                             dispSet = null;
                            }

                         // The latest detector's windows are not archived until the next run, so
                         // they are closed here separately.
                         if(bubbleDetectorThread != null)
                            {
                             killDisplays(bubbleDetectorThread.getDisplays());
                            }
                        }
                       }
                    );
           }
        catch (Throwable e) 
           {
            e.printStackTrace();
           }
       }

    return(jButtonKillDisplays);
   }

   //***********************************************************************************************************************************************

   /**
    * This method initializes jButtonEditROI 
    * 
    * @return javax.swing.JButton
    */

   private JButton getJButtonEditROI() 
   {
    if(jButtonEditROI == null) 
       {
        try 
           {
            jButtonEditROI = new JButton();
            jButtonEditROI.setBounds(new Rectangle(5, 80, 111, 20));
            jButtonEditROI.setText("Edit ROI");
            jButtonEditROI.addActionListener
                  (
                   new java.awt.event.ActionListener() 
                       {   
                        public void actionPerformed(java.awt.event.ActionEvent event)
                        {
                         // Only one ROI editor at a time. imageEditorRect is cleared when the editor
                         // window closes, so later clicks do nothing until then.
                         if(imageEditorRect == null)
                            {
                             // Shows a message instead of opening the editor when no image is
                             // chosen.
                             if(filnamImaPore == null)
                                {
                                 JOptionPane.showMessageDialog(null, "No image specified.");
                                }
                             else
                                {
                                 // CORRECT MASK RECTANGLE BELONG TO ACTUAL IMAGE

                                 xImageGrabber imaPore = new xImageGrabber(filnamImaPore);
                                 // The stored rectangles are clamped into the current image before
                                 // the editor sees them, since they may have been loaded for a
                                 // different image. Without rectangles (none loaded yet) the
                                 // editor opens with none.
                                 int widPore = imaPore.getWidth();
                                 int heiPore = imaPore.getHeight();

                                 // Skipped when no rectangles are loaded, so the editor then opens
                                 // with none.
                                 for(int xx = 0; rectsPore != null && xx < rectsPore[0].length; xx++)
                                    {
                                     //corner coordinates of rectangles must be inside image with correction of partly corrupted image borders (negative offsets and overlapping coordinates)

                                     rectsPore[0][xx] = (rectsPore[0][xx]             >= 0) ? rectsPore[0][xx]             : 0;
                                     rectsPore[0][xx] = (rectsPore[0][xx]             < widPore) ? rectsPore[0][xx]        : widPore - 1;
                                     rectsPore[2][xx] = (rectsPore[2][xx]             >= 0) ? rectsPore[2][xx]             : 0;
                                     rectsPore[2][xx] = (rectsPore[2][xx]             < widPore) ? rectsPore[2][xx]        : widPore - 1;

                                     // An inverted x pair is nudged by BORDERCORR: e.g. x1 50 and
                                     // x2 40 give x1 48; since 48 still exceeds 40, x2 becomes 42
                                     // next.
                                     rectsPore[0][xx] = (rectsPore[0][xx] <= rectsPore[2][xx]) ? rectsPore[0][xx]      : rectsPore[0][xx] - BORDERCORR;
                                     // The test uses the already changed x1, so 50 and 48 become
                                     // 48 and 48, and x2 is left alone.
                                     rectsPore[2][xx] = (rectsPore[0][xx] <= rectsPore[2][xx]) ? rectsPore[2][xx]      : rectsPore[2][xx] + BORDERCORR;

                                     rectsPore[1][xx] = (rectsPore[1][xx]             >= 0) ? rectsPore[1][xx]             : 0;
                                     rectsPore[1][xx] = (rectsPore[1][xx]             < heiPore) ? rectsPore[1][xx]        : heiPore - 1;
                                     rectsPore[3][xx] = (rectsPore[3][xx]             >= 0) ? rectsPore[3][xx]             : 0;
                                     rectsPore[3][xx] = (rectsPore[3][xx]             < heiPore) ? rectsPore[3][xx]        : heiPore - 1;

                                     // The same nudge is made for y, using the y pair already
                                     // clamped into the image height.
                                     rectsPore[1][xx] = (rectsPore[1][xx] <= rectsPore[3][xx]) ? rectsPore[1][xx]      : rectsPore[1][xx] - BORDERCORR;
                                     rectsPore[3][xx] = (rectsPore[1][xx] <= rectsPore[3][xx]) ? rectsPore[3][xx]      : rectsPore[3][xx] + BORDERCORR;
                                    }

                                 // The editor opens on the image; closing it hands the edited
                                 // rectangles back and rewrites the ROI image.
                                 new XzBubbleTracerEditROIButtonListener(xzBubbleTracer.this).actionPerformed(event);
                                }
                              }
                            }
                     }
                    );
           }
        catch (Throwable e) 
           {
            e.printStackTrace();
           }
       }

    return(jButtonEditROI);
   }

   //***********************************************************************************************************************************************

   /**
    * This method initializes jButtonEditMask
    * 
    * @return javax.swing.JButton
    */

   private JButton getJButtonEditMask() 
   {
    if(jButtonEditMask == null) 
       {
        try 
           {
            jButtonEditMask = new JButton();
            jButtonEditMask.setBounds(new Rectangle(5, 105, 111, 20));
            jButtonEditMask.setText("Edit mask");
            jButtonEditMask.addActionListener
                       (
                        new java.awt.event.ActionListener() 
                            {   
                             public void actionPerformed(java.awt.event.ActionEvent event)
                             {
                              // Opens the mask editor only when none is open; otherwise the click
                              // does nothing.
                              if(imageEditorMask == null)
                                 {
                                  // The mask editor also needs a chosen image.
                                  if(filnamImaPore == null)
                                     {
                                      JOptionPane.showMessageDialog(null, "No image specified.");
                                     }
                                  else
                                     {
                                      // The editor opens on the ROI image with the detected mask; contour
                                      // set 1 holds areas added to the pore mask and set 2 areas removed
                                      // from it. Closing the editor hands them back.
                                      new XzBubbleTracerEditMaskButtonListener(xzBubbleTracer.this).actionPerformed(event);
                                     }
                                 }
                             }
                            }
                           );
           }
        catch (Throwable e) 
           {
            e.printStackTrace();
           }
       }

    return(jButtonEditMask);
   }

   //***********************************************************************************************************************************************

   /**
    * This method initializes jButtonStatistics
    * 
    * @return javax.swing.JButton
    */

   private JButton getJButtonStatistics() 
   {
    if(jButtonStatistics == null) 
       {
        try 
           {
            jButtonStatistics = new JButton();
            jButtonStatistics.setBounds(new Rectangle(5, 130, 111, 20));
            jButtonStatistics.setText("Statistics");
            jButtonStatistics.addActionListener
                  (new java.awt.event.ActionListener() 
                       {   
                        public void actionPerformed(java.awt.event.ActionEvent event)
                        {
                         // The checks and messages are all inside calculateStatistics, so this
                         // only calls it.
                         calculateStatistics(); 
                        }
                       }
                      );
           }
        catch(Throwable e)
           {
            e.printStackTrace();
           }
       }

    return(jButtonStatistics);
   }

   //***********************************************************************************************************************************************

   /**
    * This method initializes jButtonExit 
    * 
    * @return javax.swing.JButton
    */

   private JButton getJButtonExit() 
   {
    if(jButtonExit == null) 
       {
        try 
           {
            jButtonExit = new JButton();
            jButtonExit.setBounds(new Rectangle(5, 155, 111, 20));
            jButtonExit.setText("Exit");
            jButtonExit.addActionListener
                  (
                   new java.awt.event.ActionListener() 
                       {   
                        public void actionPerformed(java.awt.event.ActionEvent event)
                        {
                         // recover edited ROI and Mask

                         if(imageEditorRect != null)
                            {
                             // Any open ROI editor gives back its rectangles before it is closed,
                             // so they are not lost.
                             rectsPore = imageEditorRect.getRec();
                             imageEditorRect.getViewer().dispose();
                             imageEditorRect = null;
                            }

                         if(imageEditorMask != null)
                            {
                             // Any open mask editor gives back its added and removed contour sets
                             // before it is closed.
                             contAdd = imageEditorMask.getCont(1);
                             contRem = imageEditorMask.getCont(2);
                             imageEditorMask.getViewer().dispose();
                             imageEditorMask = null;
                            }

                         // Unsaved changes make exit ask; otherwise the choice stays YES and the
                         // program ends.
                         int choice = JOptionPane.YES_OPTION;
                         if(changed)
                            { 
                             choice = JOptionPane.showConfirmDialog(null,"Parameters changed without saving, do you really want to exit?","alert",JOptionPane.OK_CANCEL_OPTION);   
                            }
                         if(choice == JOptionPane.YES_OPTION)
                            {
                             // flush and close error and output stream

                             System.err.flush();
                             // Both streams are flushed and closed so the redirect files are
                             // complete before cleanup.
                             System.out.flush();
                             System.err.close();
                             System.out.close();

                             // delete still empty error / output redirect files

                             xRedirectStd.cleanAllRedirects(".", PREFIXERR, ".txt");
                             xRedirectStd.cleanAllRedirects(".", PREFIXOUT, ".txt");

                             // Ends the program; no parameters are saved.
                             System.exit(0);
                            }
                         else
                            {
                             // On Cancel the program keeps running and the click event goes to the
                             // frame.
                             jFrame.dispatchEvent(event);
                            }
                        }
                       }
                     );
           }
        catch (Throwable e)
           {
            e.printStackTrace();
           }
       }

    return(jButtonExit);
   }

   //***********************************************************************************************************************************************

   /**
    * This method initializes jToggleButtonDisplayImages
    * 
    * @return javax.swing.JToggleButton
    */

   private JToggleButton getJToggleButtonDisplayImages() 
   {
    if(jToggleButtonDisplayImages == null) 
       {
        try 
           {
            jToggleButtonDisplayImages = new JToggleButton();
            jToggleButtonDisplayImages.setBounds(new Rectangle(465, 55, 111, 20));
            jToggleButtonDisplayImages.setText("Dsp. none");
            jToggleButtonDisplayImages.addChangeListener
                  (new javax.swing.event.ChangeListener() 
                       {  
                        public void stateChanged(javax.swing.event.ChangeEvent event)
                        {
                         // The label always shows the current state: "Display all" when selected,
                         // "Dsp. none" otherwise.
                         if(jToggleButtonDisplayImages.isSelected())
                            {
                             jToggleButtonDisplayImages.setText("Display all");
                            }
                         else
                            {
                             jToggleButtonDisplayImages.setText("Dsp. none");
                            }
                        }
                      }
                   );
           } 
        catch(Throwable e)
           {
            e.printStackTrace();
           }
       }

    return(jToggleButtonDisplayImages);
   }

   //***********************************************************************************************************************************************

   /**
    * This method initializes jToggleButtonEval
    * 
    * @return javax.swing.JToggleButton
    */
      
   private JToggleButton getJToggleButtonEval() 
   {
    if(jToggleButtonEval == null) 
       {
        try 
           {
            jToggleButtonEval = new JToggleButton();
            jToggleButtonEval.setBounds(new Rectangle(580, 55, 111, 20));
            jToggleButtonEval.setText("Old PSD");
            jToggleButtonEval.addChangeListener
                  (new javax.swing.event.ChangeListener() 
                       {  
                        public void stateChanged(javax.swing.event.ChangeEvent event)
                        {
                         // "New PSD" when selected, which selects calcPSD in the statistics step;
                         // "Old PSD" otherwise.
                         if(jToggleButtonEval.isSelected())
                            {
                             jToggleButtonEval.setText("New PSD");
                            }
                         else
                            {
                             jToggleButtonEval.setText("Old PSD");
                            }
                        }
                      }
                   );
           } 
        catch(Throwable e)
           {
            e.printStackTrace();
           }
       }

    return(jToggleButtonEval);
   }

   //***********************************************************************************************************************************************

   /**
    * This method initializes jTextFieldParam 
    * 
    * @return javax.swing.JTextField
    */

   private JTextField getJTextFieldParam() 
   {
    if(jTextFieldParam == null) 
       {
        try 
           {
            jTextFieldParam = new JTextField();
            jTextFieldParam.setBounds(new Rectangle(120, 5, 750, 20));

            // CARET LISTENER IMPLEMENTATION
            // see also javax.swing.undo.UndoManager and StyledDocument/UndoableEditListener 

            jTextFieldParam.addCaretListener(new javax.swing.event.CaretListener() 
                                                  {  
                                                   public void caretUpdate(javax.swing.event.CaretEvent event)
                                                   {
                                                    // Does not mark parameters changed, since the file
                                                    // name is not part of the saved values.
                                                    paramFilnam = jTextFieldParam.getText();
                                                   }
                                                  }
                                               );
           } 
        catch(Throwable e) 
           {
            e.printStackTrace();
           }
       }

    return(jTextFieldParam);
   }

   //***********************************************************************************************************************************************

   /**
    * This method initializes jTextFieldFile 
    * 
    * @return javax.swing.JTextField
    */
      
   private JTextField getJTextFieldFile() 
   {
    if(jTextFieldFile == null) 
       {
        try 
           {
            jTextFieldFile = new JTextField();
            jTextFieldFile.setBounds(new Rectangle(120, 30, 750, 20));

            // CARET LISTENER IMPLEMENTATION
            // see also javax.swing.undo.UndoManager and StyledDocument/UndoableEditListener 

            jTextFieldFile.addCaretListener(new javax.swing.event.CaretListener() 
                                                 {  
                                                  public void caretUpdate(javax.swing.event.CaretEvent event)
                                                  {
                                                   // Marks changes, because the image path is saved
                                                   // with the parameters.
                                                   filnamImaPore = jTextFieldFile.getText();
                                                   changed = true;
                                                  }
                                                 }
                                               );
           } 
        catch(Throwable e) 
           {
            e.printStackTrace();
           }
       }

    return(jTextFieldFile);
   }

   //***********************************************************************************************************************************************

   private JComboBox getJComboBoxEditor() 
   {
    if(jComboBoxEditor == null) 
       {
        try 
           {
            jComboBoxEditor = new JComboBox<>();
            jComboBoxEditor.setBounds(new Rectangle(695, 55, 175, 20));
            // The item order fixes the indices tested in calculateBubbleDetection and in the
            // listener below.
            jComboBoxEditor.addItem("Threshold only");         // 0  
            jComboBoxEditor.addItem("Threshold & Edges");      // 1 
            // Swing sends item events for both the deselected and the selected item, so this runs
            // twice per change with the same result.
            jComboBoxEditor.addItemListener
                  (new java.awt.event.ItemListener() 
                       {   
                        public void itemStateChanged(java.awt.event.ItemEvent event)
                        {
                         // Keeps the window's current place and width and changes only its height.
                         jFrameRect.x = jFrame.getX();
                         jFrameRect.y = jFrame.getY();
                         jFrameRect.width = jFrame.getWidth();

                         switch(jComboBoxEditor.getSelectedIndex())
                            {
                             case 0:
                              {
                               // Height = pane bottom + 130, e.g. 105 + 112 + 130 = 347.
                               jFrameRect.height = jScrollPaneThres.getY()+jScrollPaneThres.getHeight() + 130;

                               jScrollPaneThres.setVisible(true);
                               jScrollPaneCanny.setVisible(false);
                              }
                              break;

                             case 1:
                              {
                               // For the Canny pane 105 + 612 + 130 = 847, or less when the pane
                               // height was capped to the screen.
                               jFrameRect.height = jScrollPaneCanny.getY()+jScrollPaneCanny.getHeight() + 130;

                               jScrollPaneThres.setVisible(false);
                               jScrollPaneCanny.setVisible(true);
                              }
                              break;

                             case 2:
                              {
                              }
                              break;
                            }

                         // Resizes the window; the log pane is then moved to the new bottom.
                         jFrame.setBounds(jFrameRect);

                         // The log pane is placed 126 pixels above the window's bottom edge, e.g.
                         // 347 − 126 = 221.
                         jScrollPaneLogInfo.setLocation(3,jFrame.getHeight() - 126);
                        }
                       }
                     );
           } 
        catch(Throwable e) 
           {
            e.printStackTrace();
           }
       }

    return(jComboBoxEditor);
   }

   //***********************************************************************************************************************************************

   private JScrollPane getjScrollPaneLogInfo() 
   {
    if(jScrollPaneLogInfo == null) 
       {
        try 
           {
            jScrollPaneLogInfo = new JScrollPane();
            // Placed 126 pixels above the frame's bottom, the same offset the editor selector
            // uses.
            jScrollPaneLogInfo.setBounds(new Rectangle(3, jFrame.getHeight() - 120-3-3, 867, 90));
            jScrollPaneLogInfo.setViewportView(this.getJTextAreaLogInfo());
           } 
        catch(Throwable e) 
           {
            e.printStackTrace();
           }
       }

    return(jScrollPaneLogInfo);
   }

   //***********************************************************************************************************************************************

   private JTextArea getJTextAreaLogInfo() 
   {
    if(jTextAreaLogInfo == null) 
       {
        try 
           {
            jTextAreaLogInfo = new JTextArea();
            // These bounds are overridden, since the scroll pane's viewport sizes the area it
            // shows.
            jTextAreaLogInfo.setBounds(new Rectangle(3, jFrame.getHeight() - 120-3-3, 867, 90));
           } 
        catch(Throwable e) 
           {
            e.printStackTrace();
           }
       }

    return(jTextAreaLogInfo);
   }

   //***********************************************************************************************************************************************

   /**
    * This method initializes jTextFieldDx 
    * 
    * @return javax.swing.JTextField
    */

   private JTextField getJTextFieldDx()
   {
    if(jTextFieldDx == null) 
       {
        try 
           {
            jTextFieldDx = new JTextField();
            jTextFieldDx.setBounds(new Rectangle(120+20, 80, 60, 20));

            // Starts at 1.0; the constructor later changes the text only if a parameter file is
            // read.
            jTextFieldDx.setText("1.0");

            // CARET LISTENER IMPLEMENTATION
            // see also javax.swing.undo.UndoManager and StyledDocument/UndoableEditListener 

            jTextFieldDx.addCaretListener(new javax.swing.event.CaretListener() 
                                               {  
                                                public void caretUpdate(javax.swing.event.CaretEvent event)
                                                {
                                                 // Any caret move marks changes, even without an
                                                 // edit.
                                                 changed = true;

                                                 String str = jTextFieldDx.getText();
                                                 if(str != null && str.length() > 0)
                                                    {
                                                     // Empty text keeps the old dx; text that does not
                                                     // parse throws from the listener and also keeps it.
                                                     dx = new Double(str);
                                                    }
                                                }
                                               }
                                             );
           } 
        catch(Throwable e) 
           {
            e.printStackTrace();
           }
       }

    return(jTextFieldDx);
   }

   //***********************************************************************************************************************************************

   /**
    * This method initializes jTextFieldDy 
    * 
    * @return javax.swing.JTextField
    */

   private JTextField getJTextFieldDy()
   {
    if(jTextFieldDy == null) 
       {
        try 
           {
            jTextFieldDy = new JTextField();
            jTextFieldDy.setBounds(new Rectangle(120+20+85, 80, 60, 20));

            jTextFieldDy.setText("1.0");

            // CARET LISTENER IMPLEMENTATION
            // see also javax.swing.undo.UndoManager and StyledDocument/UndoableEditListener 

            jTextFieldDy.addCaretListener(new javax.swing.event.CaretListener() 
                                               {  
                                                public void caretUpdate(javax.swing.event.CaretEvent event)
                                                {
                                                 changed = true;

                                                 String str = jTextFieldDy.getText();
                                                 if(str != null && str.length() > 0)
                                                    {
                                                     // Works like the dx field: empty text keeps the old
                                                     // value.
                                                     dy = new Double(str);
                                                    }
                                                }
                                               }
                                              );
           } 
        catch(Throwable e) 
           { 
            e.printStackTrace();
           }
       } 

    return(jTextFieldDy);
   } 

   //***********************************************************************************************************************************************

   /**
    * This method initializes jTextFieldInterval
    * 
    * @return javax.swing.JTextField
    */

   private JTextField getJTextFieldInterval()
   {
    if(jTextFieldInterval == null) 
       {
        try 
           {
            jTextFieldInterval = new JTextField();
            jTextFieldInterval.setBounds(new Rectangle(120+20+85+85, 80, 60, 20));

            // Shows the interval as loaded from the defaults, or 1.0.
            jTextFieldInterval.setText(""+diamint);

            jTextFieldInterval.addCaretListener(new javax.swing.event.CaretListener() 
                                                     {  
                                                      public void caretUpdate(javax.swing.event.CaretEvent event)
                                                        {
                                                         // Unlike dx and dy, edits here do not mark
                                                         // parameters changed.
                                                         String str = jTextFieldInterval.getText();
                                                         if(str != null && str.length() > 0)
                                                            {
                                                             diamint = new Double(str);
                                                            }
                                                        }
                                                      }
                                                   );
           }
        catch(Throwable e) 
           {
            e.printStackTrace();
           }
       }

    return(jTextFieldInterval);
   }

   //***********************************************************************************************************************************************

   private JComboBox getJComboBoxLookAndFeel()
   {
    if(jComboBoxLookAndFeel == null)
       {
        try 
           {
            jComboBoxLookAndFeel = new JComboBox<>();

            jComboBoxLookAndFeel.setBounds(new Rectangle(695, 80, 175, 20));

            // Lists the platform themes plus all names registered in the constructor.
            UIManager.LookAndFeelInfo[] plaf = UIManager.getInstalledLookAndFeels();
            
            for(int i = 0; i < plaf.length; i++)
               {
                jComboBoxLookAndFeel.addItem(plaf[i].getName());

                // Preselects the entry whose class is the active theme, so the box matches what is
                // shown; adding items before the listener keeps this from switching themes.
                if(plaf[i].getClassName().equals(UIManager.getLookAndFeel().getClass().getName()))
                   {
                    jComboBoxLookAndFeel.setSelectedIndex(i);
                   }
               }

            // Switching happens only through this listener, after the list is filled.
            jComboBoxLookAndFeel.addItemListener
                  (new java.awt.event.ItemListener() 
                       {   
                        public void itemStateChanged(java.awt.event.ItemEvent event)
                        {
                         UIManager.LookAndFeelInfo[] plaf = UIManager.getInstalledLookAndFeels();

                         for(int i = 0; i < plaf.length; i++)
                            {
                             // Matches the selected name against the installed list to find its
                             // class name.
                             if(jComboBoxLookAndFeel.getSelectedItem().equals(plaf[i].getName())) // e.getItem() is only str, that's not enough to access plaf[i]
                                {
                                 try
                                    {
                                     // An unloadable class throws here; the catch below keeps the
                                     // old theme and skips saving.
                                     UIManager.setLookAndFeel(plaf[i].getClassName());

                                     SwingUtilities.updateComponentTreeUI(jFrame);

                                     // Only a theme that loaded is stored, to be restored at the
                                     // next start.
                                     storeLAF(".xBubbleTracerLookAndFeel",plaf[i].getClassName());

                                     // BUTTON LOCATION AND SIZE CORRECTION FOR DIFFERENT L&F 

                                     jButtonParam.setBounds(new Rectangle(5, 5, 111, 20));
                                     jButtonFile.setBounds(new Rectangle(5, 30, 111, 20));
                                     jButtonSave.setBounds(new Rectangle(5, 55, 111, 20));
                                     jButtonEval.setBounds(new Rectangle(120, 55, 111, 20));
                                     jButtonCancel.setBounds(new Rectangle(235, 55, 111, 20));
                                     jButtonKillDisplays.setBounds(new Rectangle(350, 55, 111, 20));
                                     jButtonEditROI.setBounds(new Rectangle(5, 80, 111, 20));
                                     jButtonEditMask.setBounds(new Rectangle(5, 105, 111, 20));
                                     jButtonStatistics.setBounds(new Rectangle(5, 130, 111, 20));
                                     jButtonExit.setBounds(new Rectangle(5, 155, 111, 20));

                                     // Names containing "Motif" get 30-pixel-high buttons 5 pixels
                                     // higher, the same size for the other themes; the earlier
                                     // reset undoes this when leaving such a theme.
                                     if(plaf[i].getName().indexOf("Motif")  >= 0)
                                        {
                                         jButtonParam.setBounds(new Rectangle(5, 0, 111, 30));
                                         jButtonFile.setBounds(new Rectangle(5, 25, 111, 30));
                                         jButtonSave.setBounds(new Rectangle(5, 50, 111, 30));
                                         jButtonEval.setBounds(new Rectangle(120, 50, 111, 30));
                                         jButtonCancel.setBounds(new Rectangle(235, 50, 111, 30));
                                         jButtonKillDisplays.setBounds(new Rectangle(350, 50, 111, 30));
                                         jButtonEditROI.setBounds(new Rectangle(5, 75, 111, 30));
                                         jButtonEditMask.setBounds(new Rectangle(5, 100, 111, 30));
                                         jButtonStatistics.setBounds(new Rectangle(5, 125, 111, 30));
                                         jButtonExit.setBounds(new Rectangle(5, 150, 111, 30));
                                        }
                                     else if(plaf[i].getName().indexOf("Metal")  >= 0)
                                        {
                                        }

                                     SwingUtilities.updateComponentTreeUI(jFrame);
                                    }
                                 catch(Exception ex)
                                    {
                                    }
                                }
                            }
                        }
                     }
                  );
           } 
        catch(Throwable e)
           {
            e.printStackTrace();
           }
       }

    return(jComboBoxLookAndFeel);
   }

   //***********************************************************************************************************************************************

   public static void main(String[] args)
   {
    // The constructor loads defaults, builds and shows the window; everything else runs from its
    // listeners.
    new xzBubbleTracer();
   }
}
