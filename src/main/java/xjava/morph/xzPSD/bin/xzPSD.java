/*
 * A Swing tool that loads a gray-value image, marks every pixel whose value lies between a lower
 * and a higher threshold, and starts a background xPsdThread that computes pore size statistics
 * from that mask. The constructor first deletes earlier redirect files and optionally redirects
 * stdout and stderr to new timestamped files. It then registers look-and-feels, applies the saved
 * one and builds the frame through lazy getters, each of which creates its component only once.
 * Listeners copy user input (file name, dx, dy, interval, slider values) into fields that are read
 * only when Statistics is pressed. calculateStatistics then merges the threshold mask with the
 * added and removed contours from the mask editor before starting the thread.
 */
package xjava.morph.xzPSD.bin;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.MediaTracker;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.event.ItemListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import xjava.contour.xContour2D;
import xjava.display.xImaEditor;
import xjava.file.xFile;
import xjava.imagegrabber.xImageGrabber;
import xjava.jcomponents.xAct;
import xjava.jcomponents.xyJFileChooser;
import xjava.printf.xFormat;
import xjava.printf.xParam;
import xjava.utilities.xRedirectStd;

public class xzPSD
{

  /**
   * When true, the constructor sends stdout and stderr to timestamped files, and Exit flushes and
   * closes them, deletes the redirect files and ends the JVM; when false, Exit only dispatches its
   * event to the frame.
   */
  private static final boolean REDIRECTOUTPUT = true;

  /**
   * The prefix is used both to build each run's timestamped error file name and to find old ".txt"
   * files in the current directory for deletion.
   */
  private static final String PREFIXERR = "xzPSDerr_";

  /**
   * The output counterpart of PREFIXERR, used the same way for the stdout redirect files.
   */
  private static final String PREFIXOUT = "xzPSDout_";

  /**
   * Passed unchanged to every xPsdThread that is created.
   */
  private static final int BORDERCORR = 2;

  /**
   * Range and resolution of the lower threshold slider; with a resolution of 1, each slider unit
   * equals one gray value from 0 to 255.
   */
  private static final int MINLOWTHRES = 0;

  private static final int MAXLOWTHRES = 255;

  private static final int RESLOWTHRES = 1;

  /**
   * Range and resolution of the higher threshold slider, matching the lower one.
   */
  private static final int MINHIGHTHRES = 0;

  private static final int MAXHIGHTHRES = 255;

  private static final int RESHIGHTHRES = 1;

  /**
   * Set to true by the edit and slider listeners, and reset to false once the content pane has
   * been built.
   */
  boolean changed = false;

  /**
   * Threshold mask from calcMsk, one entry per image pixel, recomputed on every Statistics press;
   * null when no readable file is set.
   */
  boolean[] automsk = null;

  /**
   * Full path of the image; written by the file chooser action and by every caret event in the
   * file text field. An empty field gives "", not null.
   */
  String filnamImaPore = null;

  /**
   * Contours taken from the mask editor with index 1 (added). When null, calculateStatistics uses
   * an all-false mask in their place.
   */
  int[][][] contAdd = (int[][][]) null;

  /**
   * Contours taken from the mask editor with index 2 (removed); null is treated the same way as
   * for contAdd.
   */
  int[][][] contRem = (int[][][]) null;

  int lowThresTh = 0;

  /**
   * Starts at (0 + 255) / 2 = 127 through integer division.
   */
  int highThresTh = (MINHIGHTHRES + MAXHIGHTHRES) / 2;

  /**
   * Pixel size in x; parsed from the dx field and passed to the statistics thread.
   */
  private double dx = 1.0;

  private double dy = 1.0;

  /**
   * Value of the "dr" field; its initial text is "" + 10.0, which is "10.0".
   */
  private double diamint = 10;

  /**
   * Mask editor instance. Exit copies its contours, disposes its viewer and sets this to null.
   */
  xImaEditor imageEditorMask = null;

  /**
   * Taken right after the content pane is set and before setSize, so it holds the frame's bounds
   * from before sizing.
   */
  Rectangle jFrameRect = null;

  /**
   * The most recent statistics thread. Statistics ignores presses while it is alive, and Cancel
   * stops it.
   */
  private xPsdThread calcPsdThread = null;

  // ***  Swing stuff ***

  JFrame jFrame = null;

  JPanel jContentPane = null;

  private JPanel jPanelThres = null;

  /**
   * Scroll pane whose viewport holds jPanelThres, which both threshold sliders are placed into.
   */
  JScrollPane jScrollPaneThres = null;

  private JButton jButtonFile = null;

  private JButton jButtonCancel = null;

  private JButton jButtonEditMask = null;

  private JButton jButtonStatistics = null;

  private JButton jButtonExit = null;

  private JToggleButton jToggleButtonEval = null;

  private JToggleButton jToggleButtonSave = null;

  /**
   * Integer slider with text field for the lower threshold, at vertical offset 0 in jPanelThres.
   */
  xSliderCombination sliderLowThresTh = null;

  /**
   * Integer slider for the higher threshold, placed 50 pixels below the lower one.
   */
  xSliderCombination sliderHighThresTh = null;

  JTextField jTextFieldFile = null;

  JScrollPane jScrollPaneLogInfo = null;

  /**
   * Log area. Cancel and calculateStatistics append lines to it, and it is passed to xPsdThread.
   */
  JTextArea jTextAreaLogInfo = null;

  private JLabel jLabelDx = null;

  private JLabel jLabelDy = null;

  private JLabel jLabelInterval = null;

  private JTextField jTextFieldDx = null;

  private JTextField jTextFieldDy = null;

  private JTextField jTextFieldInterval = null;

  /**
   * Lists the installed look-and-feels; choosing one applies it and saves its class name.
   */
  JComboBox jComboBoxLookAndFeel = null;

  // ***  End of Swing stuff ***

  /**************************************
   Main program
   @param args command line parameters
   **************************************/

  public static void main( String[] args )
  {
    // The constructor does all the work; the visible frame keeps the application running.
    new xzPSD();
  }

  /**************************************
   *  Constructor;
   *    1. Removes all redirections
   *    2. Redirects std
   *    3. sets Laf
   *    4. creates GUI
   *  @param none
   **************************************/

  public xzPSD()
  {
    // *** Removes all redirects

    xRedirectStd.cleanAllRedirects( "." , PREFIXERR , ".txt" );
    // Leftover redirect files from earlier runs with either prefix are deleted before this run
    // creates its own.
    xRedirectStd.cleanAllRedirects( "." , PREFIXOUT , ".txt" );

    if( REDIRECTOUTPUT )
    {
      // *** Creates unique Out and Err redirect file name

      String redErrNam = xRedirectStd.getTimeStamp( PREFIXERR );
      // Adding a timestamp to the prefix gives each run its own redirect file names.
      String redOutNam = xRedirectStd.getTimeStamp( PREFIXOUT );

      xRedirectStd.redirectStdErr( redErrNam );
      xRedirectStd.redirectStdOut( redOutNam );
    }

    // *** Installs available LookAndFeels

    try
    {
      // Any exception thrown while registering or applying a look-and-feel is swallowed here, so
      // the GUI is still built with whichever look-and-feel is active at that point.
      try  // *** these are nonstandard look and feels (non standard check if fail)
      {
        // installLookAndFeel only registers a name and class name; a class that is not on the
        // classpath fails only later, when it is chosen in the combo box.
        UIManager.installLookAndFeel( "Compiere" , "org.compiere.plaf.CompiereLookAndFeel" );
        UIManager.installLookAndFeel( "Fh" , "com.shfarr.ui.plaf.fh.FhLookAndFeel" );
        UIManager.installLookAndFeel( "GTK" , "org.gtk.java.swing.plaf.gtk.GtkLookAndFeel" );
        UIManager.installLookAndFeel( "Hippo" , "se.diod.hippo.plaf.HippoLookAndFeel" );
        UIManager.installLookAndFeel( "InfoNode" , "net.infonode.gui.laf.InfoNodeLookAndFeel" );
        UIManager.installLookAndFeel( "Lipstik" , "com.lipstikLF.LipstikLookAndFeel" );
        UIManager.installLookAndFeel( "Liquid" , "com.birosoft.liquid.LiquidLookAndFeel" );
        UIManager.installLookAndFeel( "MetalSmooth" , "smooth.metal.SmoothLookAndFeel" );
        UIManager.installLookAndFeel( "Napkin" , "net.sourceforge.napkinlaf.NapkinLookAndFeel" );
        UIManager.installLookAndFeel( "Next" , "nextlf.plaf.NextLookAndFeel" );
        UIManager.installLookAndFeel( "NimROD" , "com.nilo.plaf.nimrod.NimRODLookAndFeel" );
        UIManager.installLookAndFeel( "Office2003" , "org.fife.plaf.Office2003.Office2003LookAndFeel" );
        UIManager.installLookAndFeel( "OfficeXP" , "org.fife.plaf.OfficeXP.OfficeXPLookAndFeel" );
        UIManager.installLookAndFeel( "Oyoaha" , "com.oyoaha.swing.plaf.oyoaha.OyoahaLookAndFeel" );
        UIManager.installLookAndFeel( "Pgs" , "com.pagosoft.plaf.PgsLookAndFeel" );
        UIManager.installLookAndFeel( "Plastic" , "com.jgoodies.looks.plastic.PlasticLookAndFeel" );
        UIManager.installLookAndFeel( "Plastic3D" , "com.jgoodies.looks.plastic.Plastic3DLookAndFeel" );
        UIManager.installLookAndFeel( "PlasticXP" , "com.jgoodies.looks.plastic.PlasticXPLookAndFeel" );
        UIManager.installLookAndFeel( "Quaqua" , "ch.randelshofer.quaqua.QuaquaLookAndFeel" );
        UIManager.installLookAndFeel( "Sardak" , "com.sardak.laf.SardakLAF" );
        UIManager.installLookAndFeel( "SmoothMetal" , "smoothmetal.SmoothLookAndFeel" );
        UIManager.installLookAndFeel( "Squareness" , "net.beeger.squareness.SquarenessLookAndFeel" );
        UIManager.installLookAndFeel( "Substance" , "org.jvnet.substance.SubstanceLookAndFeel" );
        UIManager.installLookAndFeel( "Teknolust" , "com.teknolust.plaf.teknolust.TeknolustLookAndFeel" );
        UIManager.installLookAndFeel( "ThreeD" , "swing.addon.plaf.threeD.ThreeDLookAndFeel" );
        UIManager.installLookAndFeel( "Tiny" , "de.muntjak.tinylookandfeel.TinyLookAndFeel" );
        UIManager.installLookAndFeel( "Tonic" , "com.digitprop.tonic.TonicLookAndFeel" );
        UIManager.installLookAndFeel( "VisualStudio2005" , "org.fife.plaf.VisualStudio2005.VisualStudio2005LookAndFeel" );
        UIManager.installLookAndFeel( "WindowsJG" , "com.jgoodies.looks.windows.WindowsLookAndFeel" );
        UIManager.installLookAndFeel( "WindowsSmooth" , "smooth.windows.SmoothLookAndFeel" );
        UIManager.installLookAndFeel( "XP" , "com.stefankrause.xplookandfeel.XPLookAndFeel" );

        // *** this is standard look and feel setting

        UIManager.setLookAndFeel( UIManager.getSystemLookAndFeelClassName() );
        // This runs before getJFrame, so the components are created under the restored
        // look-and-feel.
        recoverLAF( ".xCalcPsdLookAndFeel" );
      }
      catch( Exception e )
      {
      }

      // Builds the frame and all components; it is shown only after they exist.
      getJFrame();
      this.jFrame.setVisible( true );
    }
    catch( Exception e )
    {
      e.printStackTrace();
    }
  }

  /**************************************
   This method creates a frame with component
   Contents.
   @param none
   @return jFrame, return frame of the application
   **************************************/

  private JFrame getJFrame()
  {
    if( jFrame == null )
    {
      try
      {
        jFrame = new JFrame();
        jFrame.setTitle( "xzPSD - Concrete Surface Air Voids Detector" );
        // The content pane and its components are built here, before the listeners are added and
        // before the frame is sized.
        jFrame.setContentPane( getJContentPane() );
        jFrameRect = jFrame.getBounds();
        // The listener gets this instance so it can reach the package-visible fields, such as
        // jFrameRect and the sliders.
        jFrame.addComponentListener( new XzPSDComponentListener( this ) );

        jFrame.addWindowListener( new XzPSDWindowListener( this ) );

        // *** this waits that graphics to built before sizing frame

        MediaTracker ourMediaTracker = new MediaTracker( jFrame );
        try
        {
          ourMediaTracker.waitForAll();
          ourMediaTracker.checkAll();
        }
        catch( InterruptedException ie )
        {
        }

        (new Robot()).waitForIdle();
        // Fixed initial size of 880 by 347 pixels; every component uses absolute bounds inside it.
        jFrame.setSize( new Dimension( 880, 347 ) );

      }
      catch( Throwable e )
      {
        e.printStackTrace();
      }

    }
    return jFrame;
  }

  /************************************************
   This method uses absolute positioning of the
   components. Creates Frame client area
   @param none
   @return new panel
   **********************************************/

  private JPanel getJContentPane()
  {
    if( jContentPane == null )
    {
      try
      {
        jLabelDx = new JLabel();
        jLabelDx.setBounds( new Rectangle( 150, 30, 20, 20 ) );
        jLabelDx.setText( "dx:" );
        jLabelDy = new JLabel();
        jLabelDy.setBounds( new Rectangle( 235, 30, 20, 20 ) );
        jLabelDy.setText( "dy:" );
        jLabelInterval = new JLabel();
        jLabelInterval.setBounds( new Rectangle( 320, 30, 20, 20 ) );
        jLabelInterval.setText( "dr:" );

        jContentPane = new JPanel();
        // With a null layout, each component is placed by its own setBounds call.
        jContentPane.setLayout( null );
        jContentPane.add( getJButtonFile() , null );
        jContentPane.add( getJButtonCancel() , null );
        jContentPane.add( getJButtonEditMask() , null );
        jContentPane.add( getJButtonStatistics() , null );
        jContentPane.add( getJButtonExit() , null );
        jContentPane.add( getJToggleButtonEval() , null );
        jContentPane.add( getJToggleButtonSave() , null );
        // The scroll pane and jPanelThres must exist before the sliders are built, because the
        // xSliderCombination constructor adds its components to jPanelThres.
        jContentPane.add( getJScrollPaneThres() , null );

        // Both sliders are integer sliders with resolution 1. Their offsets 0 and 50 stack them
        // vertically inside the panel.
        sliderLowThresTh = new xSliderCombination( jScrollPaneThres , jPanelThres , true , 0 , MINLOWTHRES , MAXLOWTHRES , RESLOWTHRES , lowThresTh , "Lower threshold" );
        sliderHighThresTh = new xSliderCombination( jScrollPaneThres , jPanelThres , true , 50 , MINHIGHTHRES , MAXHIGHTHRES , RESHIGHTHRES , highThresTh , "Higher threshold" );

        jContentPane.add( getJTextFieldFile() , null );
        jContentPane.add( getjScrollPaneLogInfo() , null );
        jContentPane.add( jLabelDx , null );
        jContentPane.add( jLabelDy , null );
        jContentPane.add( jLabelInterval , null );
        jContentPane.add( getJTextFieldDx() , null );
        jContentPane.add( getJTextFieldDy() , null );
        jContentPane.add( getJTextFieldInterval() , null );
        jContentPane.add( getJComboBoxLookAndFeel() , null );

      }
      catch( Throwable e )
      {
        e.printStackTrace();
      }
      // Building the sliders calls setValue, which fires their listeners and sets changed;
      // clearing it here means the program starts with changed false.
      changed = false;
    }
    return jContentPane;
  }

  /**************************************
   *  Create JPanel containing parameter inputs
   *  inside the JScrollPanel
   *  @param none
   **************************************/

  private JPanel getJPanelThres()
  {
    if( jPanelThres == null )
    {
      try
      {
        jPanelThres = new JPanel();
        jPanelThres.setLayout( null );
        // The preferred size tells the scroll pane how tall the content is. Horizontal scrolling
        // is switched off in getJScrollPaneThres.
        jPanelThres.setPreferredSize( new Dimension( 728 , 50 ) );
      }
      catch( Throwable e )
      {
        e.printStackTrace();
      }
    }
    return jPanelThres;
  }

  /**************************************
   *  Creates scroll pane containing field
   *  to input parameters
   *  @param none
   **************************************/

  private JScrollPane getJScrollPaneThres()
  {
    if( jScrollPaneThres == null )
    {
      Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
      int scrollHeight = 119;

      // The height is capped so the frame stays within the screen. On a 350-pixel-high screen it
      // becomes 350 - 270 = 80; on any screen at least 389 pixels high it stays 119.
      if( scrollHeight > (screenSize.height - 270) )
      {
        scrollHeight = screenSize.height - 270;
      }

      try
      {
        jScrollPaneThres = new JScrollPane();
        jScrollPaneThres.setBounds(
            new Rectangle( 150 , 55 , 720 , scrollHeight )
        );
        jScrollPaneThres.setVisible( true );
        jScrollPaneThres.setViewportView( getJPanelThres() );
        jScrollPaneThres.setHorizontalScrollBarPolicy(
            javax.swing.JScrollPane.HORIZONTAL_SCROLLBAR_NEVER
        );
      }
      catch( Throwable e )
      {
        e.printStackTrace();
      }
    }
    return jScrollPaneThres;
  }

  /**************************************
   *  Creates JButton filePorosity
   *
   *  @param none
   **************************************/

  private JButton getJButtonFile()
  {
    if( jButtonFile == null )
    {
      try
      {
        jButtonFile = new JButton();
        jButtonFile.setBounds( new Rectangle( 5 , 5 , 141 , 20 ) );
        jButtonFile.setText( "Image file" );

        jButtonFile.addActionListener( new java.awt.event.ActionListener()
        {
          public void actionPerformed( java.awt.event.ActionEvent e )
          {

            try
            {
              // The chooser passes the selected File to xActionImage.doAction, which stores its
              // absolute path and shows it in the file field.
              xAct action = new xActionImage();
              xyJFileChooser fc = new xyJFileChooser( action );

              fc.initComponents();
              fc.setLocation( 0 , 0 );
              fc.setSize( 600 , 600 );
              fc.setTitle( "Image File Chooser" );
              fc.addFileFilterExtension( null , null );

              fc.recoverDir( ".xCalcPsdPaathImage" );

              fc.setVisible( true );
              fc.jFileChooser1.setDialogTitle( "Image File Chooser" );

              String filetmp = null;
              String fileDsc = null;
              // The current image path, if any, is preselected in the chooser.
              if( xzPSD.this.filnamImaPore != null )
              {
                filetmp = xzPSD.this.filnamImaPore;
              }

              // *** filetmp shows full path, just take file
              if( filetmp != null )
              {
                fc.jFileChooser1.setSelectedFile( new File( filetmp ) );
                String tmpFilnam = filetmp;

                // Keeps only the part after the last backslash, so "C:\img\a.png" becomes "a.png".
                if( tmpFilnam.indexOf( '\\' ) >= 0 )
                {
                  tmpFilnam = tmpFilnam.substring(
                      tmpFilnam.lastIndexOf( '\\' ) + 1
                  );
                }

                if( tmpFilnam.indexOf( '/' ) >= 0 )
                {
                  tmpFilnam.substring( tmpFilnam.lastIndexOf( '/' ) + 1 );
                }

              }

            }
            catch( Exception exc )
            {
              exc.printStackTrace();
            }

          }
        }
        );

      }
      catch( Throwable e )
      {
        e.printStackTrace();
      }
    }
    return jButtonFile;
  }

  private JButton getJButtonCancel()
  {
    if( jButtonCancel == null )
    {
      try
      {
        jButtonCancel = new JButton();
        jButtonCancel.setBounds( new Rectangle( 5 , 130 , 141 , 20 ) );
        jButtonCancel.setText( "Cancel" );

        jButtonCancel.addActionListener( new java.awt.event.ActionListener()
        {
          public void actionPerformed( java.awt.event.ActionEvent e )
          {

            // Stops the thread if one was ever created. The cursor reset and the log line happen
            // even when no thread is running.
            if( calcPsdThread != null )
            {
              calcPsdThread.stop();
            }
            xzPSD.this.jFrame.getContentPane().setCursor(
                Cursor.getDefaultCursor()
            );
            String log = xzPSD.this.jTextAreaLogInfo.getText();
            // Appends to the existing log text with CRLF separators.
            log = log + "\r\n" + "...statistics cancelled\r\n";
            xzPSD.this.jTextAreaLogInfo.setText( log );
          }
        }
        );
      }
      catch( Throwable e )
      {
        e.printStackTrace();
      }
    }
    return jButtonCancel;
  }

  /**************************************
   *  EditMask button
   *  Creates editor to mask approved/rejected
   *  threshold areas
   * @param none
   **************************************/

  private JButton getJButtonEditMask()
  {
    if( jButtonEditMask == null )
    {
      try
      {
        jButtonEditMask = new JButton();
        jButtonEditMask.setBounds( new Rectangle( 5 , 30 , 141 , 20 ) );
        jButtonEditMask.setText( "Edit mask" );
        // The listener gets this instance and works on the mask editor and contour fields
        // directly.
        jButtonEditMask.addActionListener( new XzPSDEditMaskButtonListener( this ) );
      }
      catch( Throwable e )
      {
        e.printStackTrace();
      }
    }
    return jButtonEditMask;
  }

  /**************************************
   *  Statistics button
   *  calculates porosity statistx
   * @param none
   **************************************/

  private JButton getJButtonStatistics()
  {
    if( jButtonStatistics == null )
    {
      try
      {
        jButtonStatistics = new JButton();
        jButtonStatistics.setBounds( new Rectangle( 5 , 105 , 141 , 20 ) );
        jButtonStatistics.setText( "Statistics" );

        jButtonStatistics.addActionListener(
            new java.awt.event.ActionListener()
        {
          public void actionPerformed( java.awt.event.ActionEvent e )
          {

            if( calcPsdThread != null )
            {
              // Only one statistics thread runs at a time; a press made while the previous one is
              // still running is ignored.
              if( calcPsdThread.isAlive() )
              {
                return;
              }
            }

            calculateStatistics();
          }
        }
        );
      }
      catch( Throwable e )
      {
        e.printStackTrace();
      }
    }
    return jButtonStatistics;
  }
  /**************************************
   *  Exit button
   *  Keeps the edited mask contours, closes
   *  the redirected output and exits
   * @param none
   **************************************/

  private JButton getJButtonExit()
  {
    if( jButtonExit == null )
    {
      try
      {
        jButtonExit = new JButton();
        jButtonExit.setBounds( new Rectangle( 5 , 155 , 141 , 20 ) );
        jButtonExit.setText( "Exit" );
        jButtonExit.addActionListener( new java.awt.event.ActionListener()
        {
          public void actionPerformed( java.awt.event.ActionEvent action )
          {
            // The editor's contours are copied into the fields before its viewer is disposed, so
            // the edits are kept after the editor is gone.
            if( imageEditorMask != null )
            {
              // *** 1: added contours, 2: removed contours
              xzPSD.this.contAdd = imageEditorMask.getCont( 1 );
              // Index 1 returns the added contours and index 2 the removed ones, as
              // calculateStatistics expects.
              xzPSD.this.contRem = imageEditorMask.getCont( 2 );
              imageEditorMask.getViewer().dispose();
              imageEditorMask = null;
            }

            if( REDIRECTOUTPUT )
            {
              // Flushing before closing pushes any buffered output into the redirect files.
              System.err.flush();
              System.out.flush();
              System.err.close();
              System.out.close();

              // Deletes the redirect files in the current directory, this run's included, before
              // the JVM ends.
              xRedirectStd.cleanAllRedirects( "." , PREFIXERR , ".txt" );
              xRedirectStd.cleanAllRedirects( "." , PREFIXOUT , ".txt" );
              System.exit( 0 );
            }
            else
            {
              xzPSD.this.jFrame.dispatchEvent( action );
            }
          }
        }
        );
      }
      catch( Throwable e )
      {
        e.printStackTrace();
      }
    }
    return jButtonExit;
  }

  /**************************************
   *  ToggleButton to select continuous
   *  or discrete PSD evaluation
   * @param none
   **************************************/

  private JToggleButton getJToggleButtonEval()
  {
    if( jToggleButtonEval == null )
    {
      try
      {
        jToggleButtonEval = new JToggleButton();
        jToggleButtonEval.setBounds( new Rectangle( 5 , 55 , 141 , 20 ) );
        jToggleButtonEval.setText( "Discrete PSD" );
        jToggleButtonEval.addChangeListener(
            new javax.swing.event.ChangeListener()
        {
          public void stateChanged( javax.swing.event.ChangeEvent e )
          {
            // The label shows the current mode. calculateStatistics reads isSelected to choose the
            // file suffix and the first argument for xPsdThread.
            if( jToggleButtonEval.isSelected() )
            {
              jToggleButtonEval.setText( "Continuous PSD" );
            }
            else
            {
              jToggleButtonEval.setText( "Discrete PSD" );
            }
          }
        }
        );
      }
      catch( Throwable e )
      {
        e.printStackTrace();
      }
    }
    return jToggleButtonEval;
  }

  /**************************************
   *  ToggleButton to select writing the
   *  results to file or to the text box
   * @param none
   **************************************/

  private JToggleButton getJToggleButtonSave()
  {
    if( jToggleButtonSave == null )
    {
      try
      {
        jToggleButtonSave = new JToggleButton();
        jToggleButtonSave.setBounds( new Rectangle( 5 , 80 , 141 , 20 ) );
        jToggleButtonSave.setText( "Results to textbox" );
        jToggleButtonSave.addChangeListener(
            new javax.swing.event.ChangeListener()
        {
          public void stateChanged( javax.swing.event.ChangeEvent arg0 )
          {
            // When not selected, calculateStatistics passes a null output file name to the thread.
            if( jToggleButtonSave.isSelected() )
            {
              jToggleButtonSave.setText( "Results to file" );
            }
            else
            {
              jToggleButtonSave.setText( "Results to textbox" );
            }
          }
        }
        );
      }
      catch( Throwable e )
      {
        e.printStackTrace();
      }
    }
    return jToggleButtonSave;
  }

  /**************************************
   *  Name of image file to read
   *  original image has to be texture
   *  image that has threshold regions
   * @param none
   **************************************/

  private JTextField getJTextFieldFile()
  {
    if( jTextFieldFile == null )
    {
      try
      {
        jTextFieldFile = new JTextField();
        jTextFieldFile.setBounds( new Rectangle( 150 , 5 , 720 , 20 ) );
        jTextFieldFile.addCaretListener(
            new javax.swing.event.CaretListener()
        {
          public void caretUpdate( javax.swing.event.CaretEvent arg0 )
          {
            // Every caret movement, typing included, copies the field text into filnamImaPore.
            xzPSD.this.filnamImaPore = xzPSD.this.jTextFieldFile.getText();
            xzPSD.this.changed = true;
          }
        }
        );
      }
      catch( Throwable e )
      {
        e.printStackTrace();
      }
    }
    return jTextFieldFile;
  }

  /**************************************
   *  Creates scroll pane holding the
   *  log info text area
   * @param none
   **************************************/

  private JScrollPane getjScrollPaneLogInfo()
  {
    if( jScrollPaneLogInfo == null )
    {
      try
      {
        jScrollPaneLogInfo = new JScrollPane();
        jScrollPaneLogInfo.setBounds(
            new Rectangle( 3 , jFrame.getHeight() - 166 , 867 , 130 )
        );
        jScrollPaneLogInfo.setViewportView( getJTextAreaLogInfo() );
      }
      catch( Throwable e )
      {
        e.printStackTrace();
      }
    }
    return jScrollPaneLogInfo;
  }

  /**************************************
   *  Creates log info text area
   *  shown in jScrollPaneLogInfo
   * @param none
   **************************************/

  private JTextArea getJTextAreaLogInfo()
  {
    if( jTextAreaLogInfo == null )
    {
      try
      {
        jTextAreaLogInfo = new JTextArea();
        jTextAreaLogInfo.setBounds(
            new Rectangle( 3 , jFrame.getHeight() - 166 , 867 , 90 )
        );
      }
      catch( Throwable e )
      {
        e.printStackTrace();
      }
    }
    return jTextAreaLogInfo;
  }
  /**************************************
   *  Text field for pixel size in x direction
   * @param none
   **************************************/

  private JTextField getJTextFieldDx()
  {
    if( jTextFieldDx == null )
    {
      try
      {
        jTextFieldDx = new JTextField();
        jTextFieldDx.setBounds( new Rectangle( 170 , 30 , 60 , 20 ) );
        jTextFieldDx.setText( "1.0" );

        jTextFieldDx.addCaretListener(
            new javax.swing.event.CaretListener()
        {
          public void caretUpdate( javax.swing.event.CaretEvent arg0 )
          {
            // changed is set before parsing, so it becomes true even when the text cannot be
            // parsed.
            xzPSD.this.changed = true;
            String dxStr = xzPSD.this.jTextFieldDx.getText();
            if( dxStr == null )
            {
              return;
            }
            // An empty field keeps the previous dx. Text that is not a number makes the Double
            // constructor throw inside the listener, so dx also stays unchanged; "0.5" gives dx =
            // 0.5.
            if( dxStr.length() > 0 )
            {
              xzPSD.this.dx = new Double( dxStr ).doubleValue();
            }
          }
        }
        );
      }
      catch( Throwable e )
      {
        e.printStackTrace();
      }
    }
    return jTextFieldDx;
  }

  /**************************************
   *  Text field for pixel size in y direction
   * @param none
   **************************************/

  private JTextField getJTextFieldDy()
  {
    if( jTextFieldDy == null )
    {
      try
      {
        jTextFieldDy = new JTextField();
        jTextFieldDy.setBounds( new Rectangle( 255 , 30 , 60 , 20 ) );
        jTextFieldDy.setText( "1.0" );

        jTextFieldDy.addCaretListener(
            new javax.swing.event.CaretListener()
        {
          public void caretUpdate( javax.swing.event.CaretEvent arg0 )
          {
            // Same handling as for dx: an empty or unparsable entry leaves dy as it was.
            xzPSD.this.changed = true;
            String dyStr = xzPSD.this.jTextFieldDy.getText();
            if( dyStr == null )
            {
              return;
            }
            if( dyStr.length() > 0 )
            {
              xzPSD.this.dy = new Double( dyStr ).doubleValue();
            }
          }
        }
        );
      }
      catch( Throwable e )
      {
        e.printStackTrace();
      }
    }
    return jTextFieldDy;
  }

  /**************************************
   *  Text field for the diameter interval
   * @param none
   **************************************/

  private JTextField getJTextFieldInterval()
  {
    if( jTextFieldInterval == null )
    {
      try
      {
        jTextFieldInterval = new JTextField();
        jTextFieldInterval.setBounds( new Rectangle( 340 , 30 , 60 , 20 ) );
        // Shows the initial interval, "10.0".
        jTextFieldInterval.setText( "" + diamint );

        jTextFieldInterval.addCaretListener(
            new javax.swing.event.CaretListener()
        {
          public void caretUpdate( javax.swing.event.CaretEvent arg0 )
          {
            // Parses like the dx field but does not set changed.
            String diaStr = xzPSD.this.jTextFieldInterval.getText();
            if( diaStr == null )
            {
              return;
            }
            if( diaStr.length() > 0 )
            {
              xzPSD.this.diamint = new Double( diaStr ).doubleValue();
            }
          }
        }
        );
      }
      catch( Throwable e )
      {
        e.printStackTrace();
      }
    }
    return jTextFieldInterval;
  }

  /**************************************
   *  Combo box to select the LookAndFeel
   * @param none
   **************************************/

  private JComboBox getJComboBoxLookAndFeel()
  {
    if( jComboBoxLookAndFeel == null )
    {
      try
      {
        jComboBoxLookAndFeel = new JComboBox();
        jComboBoxLookAndFeel.setBounds(
            new Rectangle( 695 , 30 , 175 , 20 )
        );

        UIManager.LookAndFeelInfo[] looks = UIManager.getInstalledLookAndFeels();
        // Fills the box with the installed names and selects the active look-and-feel. This
        // happens before the ItemListener is added, so it does not trigger a switch or a save.
        for( int i = 0; i < looks.length; i++ )
        {
          jComboBoxLookAndFeel.addItem( looks[ i ].getName() );
          if( looks[ i ].getClassName().equals( UIManager.getLookAndFeel().getClass().getName() ) )
          {
            jComboBoxLookAndFeel.setSelectedIndex( i );
          }
        }

        jComboBoxLookAndFeel.addItemListener(
            new ItemListener()
        {
          public void itemStateChanged( java.awt.event.ItemEvent e )
          {
            // The selected name is matched against the installed list to find the class name to
            // apply.
            UIManager.LookAndFeelInfo[] looks = UIManager.getInstalledLookAndFeels();
            for( int i = 0; i < looks.length; i++ )
            {
              if( xzPSD.this.jComboBoxLookAndFeel.getSelectedItem().equals( looks[ i ].getName() ) )
              {
                try
                {
                  UIManager.setLookAndFeel( looks[ i ].getClassName() );
                  SwingUtilities.updateComponentTreeUI( xzPSD.this.jFrame );
                  // Saves the class name to the file that recoverLAF reads when the program next
                  // starts.
                  xzPSD.storeLAF( ".xCalcPsdLookAndFeel" , looks[ i ].getClassName() );

                  if( looks[ i ].getName().indexOf( "Motif" ) >= 0
                      || looks[ i ].getName().indexOf( "Metal" ) >= 0 )
                  {
                  }

                  SwingUtilities.updateComponentTreeUI( xzPSD.this.jFrame );
                }
                catch( Exception exc )
                {

                }
              }
            }
          }
        }
        );
      }
      catch( Throwable e )
      {
        e.printStackTrace();
      }
    }
    return jComboBoxLookAndFeel;
  }

  /**************************************
   *  Create thread that does statistical analysis
   * @param none
   **************************************/

  private void calculateStatistics()
  {
    try
    {
      jFrame.getContentPane().setCursor( new Cursor( Cursor.WAIT_CURSOR ) );
      jFrame.getContentPane().setCursor( Cursor.getDefaultCursor() );

      // The sliders round to whole numbers, and the casts turn the double results into gray-value
      // thresholds.
      lowThresTh = (int) sliderLowThresTh.getValue();
      highThresTh = (int) sliderHighThresTh.getValue();
      // calcMsk returns null for a null name or a missing file. The two checks below return before
      // automsk is used in those cases.
      automsk = calcMsk( filnamImaPore , lowThresTh , highThresTh );

      if( filnamImaPore == null )
      {
        JOptionPane.showMessageDialog( null , "No image file name available." );
        return;
      }

      // An empty path from a cleared field passes the null check but fails this existence test.
      File imaFile = new File( filnamImaPore );
      if( imaFile.exists() == false )
      {
        JOptionPane.showMessageDialog( null , "Image file does not exist ." );
        return;
      }

      // The wait cursor stays set after this method returns; Cancel resets it.
      jFrame.getContentPane().setCursor( new Cursor( Cursor.WAIT_CURSOR ) );

      String log = jTextAreaLogInfo.getText();
      log = log + "\r\n" + "calculate statistics...";
      jTextAreaLogInfo.setText( log );

      // The path is cut at its last dot: "/data/img.png" becomes "/data/img". A path without a dot
      // makes substring throw, and that exception is rethrown below.
      String basename = filnamImaPore.substring(
          0 , filnamImaPore.lastIndexOf( '.' )
      );
      String baseextreco = null;
      if( jToggleButtonEval.isSelected() == true )
      {
        // Gives, for example, "/data/imgStatContinuous.txt".
        baseextreco = basename + "StatContinuous.txt";
      }
      else
      {
        baseextreco = basename + "StatDiscrete.txt";
      }

      xImageGrabber grabber = new xImageGrabber( filnamImaPore );

      int xDim = grabber.getWidth();
      int yDim = grabber.getHeight();
      // Contour helper sized to the image. It turns the contour lists into per-pixel masks.
      xContour2D contFind = new xContour2D( xDim , yDim );

      boolean[] additionalMask = null;
      if( contAdd != null )
      {
        contFind.setCont( contAdd );
        contFind.toMask();
        additionalMask = contFind.getMask1();
      }
      else
      {
        // With no added contours, an all-false mask of width times height entries keeps the merge
        // loop below uniform.
        additionalMask = new boolean[ xDim * yDim ];
      }

      boolean[] removedMask = null;
      if( contRem != null )
      {
        // The same helper is reused for the removed contours after the added mask has been taken.
        contFind.setCont( contRem );
        contFind.toMask();
        removedMask = contFind.getMask1();
      }
      else
      {
        removedMask = new boolean[ xDim * yDim ];
      }

      // The merge works on a copy, so automsk stays the pure threshold mask.
      boolean[] statMsk = automsk.clone();
      // An added pixel is always kept, even if it is also marked removed. Otherwise, a removed
      // pixel is dropped. For example, add = true and remove = true gives true; add = false and
      // remove = true gives false; both false leaves the threshold value.
      for( int ipore = 0; ipore < statMsk.length; ipore++ )
      {
        if( additionalMask[ ipore ] == true )
        {
          statMsk[ ipore ] = true;
        }
        else if( removedMask[ ipore ] == true )
        {
          statMsk[ ipore ] = false;
        }
      }

      lowThresTh = (int) sliderLowThresTh.getValue();
      highThresTh = (int) sliderHighThresTh.getValue();

      // When results go to the text box, a null output name is passed.
      if( jToggleButtonSave.isSelected() == false )
      {
        baseextreco = null;
      }

      if( jToggleButtonEval.isSelected() == true )
      {
        // The first argument selects continuous (true) or discrete (false) evaluation. The
        // remaining arguments are identical in both branches.
        calcPsdThread = new xPsdThread(
            true , filnamImaPore , xDim , yDim , dx , dy , statMsk , diamint ,
            baseextreco , BORDERCORR , jFrame , jTextAreaLogInfo , jScrollPaneLogInfo
        );
      }
      else
      {
        calcPsdThread = new xPsdThread(
            false , filnamImaPore , xDim , yDim , dx , dy , statMsk , diamint ,
            baseextreco , BORDERCORR , jFrame , jTextAreaLogInfo , jScrollPaneLogInfo
        );
      }

      // Returns at once while the thread runs; Statistics and Cancel check calcPsdThread
      // afterwards.
      calcPsdThread.start();

    }
    catch( Throwable exc )
    {
      // Any Throwable is passed on unchanged and unchecked to the caller, the button's event
      // handler.
      throw rethrow( exc );
    }
  }

  /**************************************
   *  Rethrows any throwable without
   *  declaring it
   * @param thrown throwable to rethrow
   **************************************/

  private static <T extends Throwable> RuntimeException rethrow( Throwable thrown ) throws T
  {
    // The cast to T is unchecked, so checked exceptions pass through without a throws clause. The
    // RuntimeException return type lets callers write "throw rethrow(e)", but the method never
    // returns normally.
    throw (T) thrown;
  }

  /**
   * A label, slider and text field placed in a shared panel and kept in step through value. The
   * slider works in units of value times resValue, and the text field and slider listeners update
   * each other.
   */
  class xSliderCombination
  {

    /**
     * Base x and y positions of the label, added to offY for each instance.
     */
    private static final int IX = 5;

    private static final int IY = 10;

    /**
     * When true, values are rounded to whole numbers on input, output and slider movement.
     */
    private boolean isInt;

    private int offY;

    private int minValue;

    private int maxValue;

    /**
     * Slider steps per unit of value; 1 means one slider step per integer value.
     */
    private int resValue;

    private double value;

    private JScrollPane jScrollPane = null;

    private JPanel jPanel = null;

    private JLabel jLabelValue = null;

    private JSlider jSliderValue = null;

    private JTextField jTextFieldValue = null;

    /**
     * Stores the layout and range settings, then adds the label, the slider and the text field to
     * the given panel in that order.
     */
    public xSliderCombination(
      JScrollPane _jScrollPane , JPanel _jPanel , boolean _isInt , int _offY ,
      int _minValue , int _maxValue , int _resValue , double _value ,
      String _labelName )
    {
      jScrollPane = _jScrollPane;
      jPanel = _jPanel;

      isInt = _isInt;
      offY = _offY;
      minValue = _minValue;
      maxValue = _maxValue;
      resValue = _resValue;
      value = _value;

      jLabelValue = new JLabel();
      jLabelValue.setBounds( new Rectangle( IX , IY + offY , 150 , 20 ) );
      jLabelValue.setText( _labelName );
      _jPanel.add( jLabelValue , null );

      _jPanel.add( getJSliderValue() , null );
      _jPanel.add( getJTextFieldValue() , null );

      // getJTextFieldValue has just set value to 0 and the text to "0", so the initial value is
      // applied again here, after both components exist.
      setValue( _value );

    }

    public double getValue()
    {
      // Rounds for integer sliders and returns a double either way, which callers cast to int.
      if( isInt )
      {
        return Math.round( value );
      }
      else
      {
        return value;
      }
    }

    public void setValue( double val )
    {
      if( isInt )
      {
        value = Math.round( val );
      }
      else
      {
        value = val;
      }

      // Pushes the new value to both the slider and the text field.
      setSliderAndText();
    }

    public void doResize()
    {
      // *** Adapts panel, slider and text field to the scroll pane width

      if( jScrollPane != null )
      {
        // The panel takes the scroll pane width, the slider gets that width minus 260 and the text
        // field is placed 105 pixels from the right. A width of 720 gives a 460-pixel slider and
        // the text field at x = 615.
        jPanel.setSize( jScrollPane.getWidth(), 50 );
        jSliderValue.setSize( jPanel.getWidth() - 185 - 75, 50 );
        jTextFieldValue.setLocation(
            jPanel.getWidth() - 105, jTextFieldValue.getY()
        );
      }
    }

    public void setSliderAndText()
    {
      // The product is truncated to a slider position; with resValue 1 and value 127, the position
      // is 127.
      int sliderVal = (int) (resValue * value);
      jSliderValue.setEnabled( true );
      // Changing the slider value fires its change listener, which recomputes value from the
      // position and rewrites the text field.
      jSliderValue.setValue( sliderVal );
      jTextFieldValue.setEnabled( true );

      // The number of decimal places follows from resValue: 1 gives 0, so integers are formatted
      // with "%0d"; 100 gives 2, so doubles use "%5.2f".
      int fractal = (int) (Math.log( resValue ) / Math.log( 10 ));
      String numberFormat = null;
      if( isInt )
      {
        numberFormat = "%" + fractal + "d";
      }
      else
      {
        numberFormat = "%" + (fractal + 3) + "." + fractal + "f";
      }

      String sValue = xFormat.sprintf(
          numberFormat , new xParam().put( value )
      );
      jTextFieldValue.setText( sValue );
    }

    private JTextField getJTextFieldValue()
    {
      if( jTextFieldValue == null )
      {
        try
        {
          jTextFieldValue = new JTextField();
          jTextFieldValue.setBounds(
              new Rectangle( IX + 640 , IY + offY , 84 , 20 )
          );
          // Starts at 0; the constructor applies the real initial value afterwards.
          value = 0;
          jTextFieldValue.setText( "0" );

          jTextFieldValue.addCaretListener(
              new javax.swing.event.CaretListener()
          {
            public void caretUpdate( javax.swing.event.CaretEvent arg0 )
            {
              xzPSD.this.changed = true;

              String valText = jTextFieldValue.getText();
              // *** If integer used as double, cut off double part of number
              if( isInt && valText.indexOf( '.' ) >= 0 )
              {
                valText = valText.substring( 0 , valText.indexOf( '.' ) );
              }
              // *** if field await to be edited

              if( valText.length() > 0 )
              {
                try
                {
                  if( isInt )
                  {
                    value = new Integer( valText ).intValue();
                  }
                  else
                  {
                    value = new Double( valText ).doubleValue();
                  }
                  // Clamps to the range: 300 becomes 255 and -5 becomes 0 for the thresholds.
                  value = ((value < maxValue) ? value : maxValue);
                  value = ((value > minValue) ? value : minValue);

                  // The slider follows the clamped value, and its listener then rewrites the text
                  // field.
                  int sliderVal = (int) (resValue * value);
                  jTextFieldValue.getAction();

                  if( value >= 0 )
                  {
                    jSliderValue.setValue( sliderVal );
                  }
                }
                catch( Throwable e )
                {
                }
              }
            }
          }
          );
        }
        catch( Throwable e )
        {
          e.printStackTrace();
        }
      }
      return jTextFieldValue;
    }

    /**************************************
     *  Creates slider to visualise and select
     *  parameter values
     * @param none
     **************************************/

    private JSlider getJSliderValue()
    {
      if( jSliderValue == null )
      {
        try
        {
          jSliderValue = new JSlider();
          jSliderValue.setBounds( new Rectangle( IX + 150 , IY - 5 + offY , 490 , 50 ) );
          // Ticks are set before the change listener is added, so the setValue(0) at the end of
          // setSliderTicks does not change value.
          setSliderTicks();

          jSliderValue.addChangeListener(
              new javax.swing.event.ChangeListener()
          {
            public void stateChanged( javax.swing.event.ChangeEvent e )
            {
              xzPSD.this.changed = true;
              if( isInt )
              {
                // getValue() / resValue is integer division and truncates before rounding; with
                // resValue 10, a slider position of 127 gives 12.
                value = Math.round( jSliderValue.getValue() / resValue );
              }
              else
              {
                value = jSliderValue.getValue() / (double) resValue;
              }

              int fractal = (int) (Math.log( resValue ) / Math.log( 10 ));
              String numberFormat = null;
              if( isInt )
              {
                numberFormat = "%" + fractal + "d";
              }
              else
              {
                numberFormat = "%" + (fractal + 3) + "." + fractal + "f";
              }

              String sValue = xFormat.sprintf(
                  numberFormat , new xParam().put( value )
              );
              jTextFieldValue.setText( sValue );
            }
          }
          );
        }
        catch( Throwable e )
        {
          e.printStackTrace();
        }
      }
      return jSliderValue;
    }

    /**************************************
     *  Method to generate Ticks on Slider
     * @param none
     **************************************/

    private void setSliderTicks()
    {

      // Slider range is the value range scaled by resValue; for the thresholds it is 0 to 255.
      jSliderValue.setMinimum( resValue * minValue );
      jSliderValue.setMaximum( resValue * maxValue );
      // Integer division: the range 255 gives major ticks every 25 steps and minor ticks every 2.
      jSliderValue.setMajorTickSpacing( resValue * (maxValue - minValue) / 10 );
      jSliderValue.setMinorTickSpacing( resValue * (maxValue - minValue) / 100 );
      jSliderValue.setPaintTicks( true );
      // Create the label table
      java.util.Hashtable labelTable = new java.util.Hashtable();
      // Rounds the maximum up to a power of ten: ceil(log10(255)) = 3 gives 1000. Since 1000 / 2 =
      // 500 is still at least 255, it is halved to 500, which puts labels at 0, 50, ..., 500.
      int rounder = (int) Math.pow(
          10 , (int) Math.ceil( Math.log( maxValue ) / Math.log( 10 ) )
      );
      if( rounder / 2 >= maxValue )
      {
        rounder = rounder / 2;
      }

      // Integer labels are used when the label span is above 1. A maximum of 1 gives rounder 1 and
      // labels in decimal form, such as 0.1.
      if( rounder > 1 )
      {
        for( int k = 0; k <= 10; k++ )
        {
          labelTable.put(
              new Integer( resValue * k * rounder / 10 ) , new JLabel( ""
                                                                       + (k * rounder / 10) )
          );
        }
      }
      else
      {
        for( int k = 0; k <= 10; k++ )
        {
          labelTable.put(
              new Integer( resValue * k * rounder / 10 ) , new JLabel( ""
                                                                       + (k * rounder / 10.) )
          );
        }
      }

      jSliderValue.setLabelTable( labelTable );
      jSliderValue.setPaintLabels( true );
      jSliderValue.setValue( 0 );
    }
  }

  /**************************************
   *  Class to act on button press
   * @param none
   **************************************/

  private class xActionImage
      extends xAct
  {
    public void doAction( Object o )
    {
      // The chooser passes a File; any other object would make the cast throw.
      String filnamImaPore = ( (File) o).getAbsolutePath();
      xzPSD.this.filnamImaPore = filnamImaPore;
      // setText also fires the field's caret listener, which writes the same path back into
      // filnamImaPore.
      xzPSD.this.jTextFieldFile.setText( xzPSD.this.filnamImaPore );
      xzPSD.this.changed = true;
    }
  }

  /**************************************
   *  This method reads the name of the
   *  LookAndFeel from the given file, if
   *  available, and applies it to the program.
   * @param filnam  Name of File in which
   *  the name of LookAndFeel is placed
   **************************************/

  private void recoverLAF( String filnam )
  {
    if( filnam != null )
    {
      xFile fileIn = new xFile();

      // The stored look-and-feel is only applied when the file opens and its content is not null.
      if( fileIn.open( "R" , filnam ) == true )
      {
        String lookAndFeel = fileIn.read();
        fileIn.close();
        if( lookAndFeel != null )
        {
          try
          {
            // An unknown or unloadable class name is ignored, and the current look-and-feel stays.
            UIManager.setLookAndFeel( lookAndFeel );
          }
          catch( Exception e )
          {
          }
        }
      }
    }

    SwingUtilities.updateComponentTreeUI( this.jFrame );
  }

  /**************************************
   *  This method writes file containing the
   *  name of current LookAndFeel
   * @param filnam  Name of File
   * @param laf2load  Name of LookAndFeel
   **************************************/

  public static void storeLAF( String filnam , String laf2load )
  {

    if( filnam != null )
    {
      xFile fileOut = new xFile();
      // Writes the class name that recoverLAF reads at the next start.
      fileOut.open( "W" , filnam );
      fileOut.write( laf2load );
      fileOut.close();
    }

  }

  /**************************************
   *  Creates mask of pixels whose value lies
   *  between the lower and higher threshold
   * @param filnam  Name of image file
   * @param lowThresTh  lower threshold
   * @param highThresTh  higher threshold
   **************************************/

  public static boolean[] calcMsk( String filnam , int lowThresTh , int highThresTh )
  {
    // Returns null for a missing name or a file that does not exist, so callers must check for
    // null before using the mask.
    if( filnam == null )
    {
      return null;
    }

    File imaFile = new File( filnam );
    if( imaFile.exists() == false )
    {
      return null;
    }

    xImageGrabber inImage = new xImageGrabber( filnam );
    int imaDimx = inImage.getWidth();
    int imaDimy = inImage.getHeight();

    // One value per pixel; the mask has the same width times height entries, all false at the
    // start.
    int[] pixArray = inImage.getInpPixelsCompact();
    boolean[] msk = new boolean[ imaDimx * imaDimy ];

    for( int ip = 0; ip < imaDimx * imaDimy; ip++ )
    {
      // Both bounds are inclusive: with 0 and 127, a pixel value of 127 is marked and 128 is not.
      // If the lower threshold is above the higher one, no pixel is marked.
      if( lowThresTh <= pixArray[ ip ] &&
         pixArray[ ip ] <= highThresTh )
      {
        msk[ ip ] = true;
      }

    }

    return msk;
  }

}
