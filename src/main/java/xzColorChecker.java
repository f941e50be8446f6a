import java.awt.BorderLayout;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Properties;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import xjava.colorimetry.xChromRGB;
import xjava.colorimetry.xColorimetry;
import xjava.file.xFile;
import xjava.imagegrabber.xImageGrabber;
import xjava.jcomponents.ModalDialog;
import xjava.jcomponents.xAct;
import xjava.jcomponents.xyJFileChooser;
import xjava.math.xMath;
import xjava.pointxd.xPoint2D;
import xjava.printf.xFormat;
import xjava.printf.xParam;
import xjava.transform.xTransform2D;
import xjava.utilities.xRedirectStd;

public class xzColorChecker extends JFrame
{
	/**
	 * Upper bound on the TestNNNN entries read from a file; the temporary arrays in the loaders
	 * are allocated at this size and then copied into arrays of the exact count.
	 */
	private final static int    MAXTEST   = 8192;
	/**
	 * Fixed frame size; thisComponentResized snaps the window back to it after every resize until
	 * exitt is set.
	 */
	private int                 TOTWIDTH  = 670;
	private int                 TOTHEIGHT = 455;

	/**
	 * Illuminant names offered in jCombo3; the selected name is handed to eva and used for every
	 * XYZ22Lab conversion there.
	 */
	private  String[]           lichtart        = {"D50" , "D65" , "C" , "A" , "B"};
	/**
	 * Colour space names, parallel to farbSpec: the name at index i belongs to farbSpec[i]. These
	 * names are what the file stores under TemplateImageRGB and TestNNNNImageRGB, and loaders map
	 * them back to an index by linear search.
	 */
	private  String[]           farbSpecTyp     = {"Adobe1998" , "AdobeMonitor" , "Apple" , "CIE" , "ColorMatch" , "sRGB IEC61966 2 1" , "GenericEBUMonitor" , "GenericMonitor" , "KODAKOpenInterchange" , "NECMultiSyncMonitor" , "NTSC1953" , "PAL SECAM" , "ROMM" , "SMPTE C" , "WideGamut" , "ECI" , "KodakDC"};
	/**
	 * Must stay in the same order and length as farbSpecTyp (17 entries each), since an index
	 * found in one is used to read the other.
	 */
	private  xChromRGB[]        farbSpec        = {xColorimetry.RGB_Adobe1998 , xColorimetry.RGB_AdobeMonitor , xColorimetry.RGB_Apple , xColorimetry.RGB_CIE , xColorimetry.RGB_ColorMatch , xColorimetry.sRGB_IEC61966_2_1 , xColorimetry.RGB_GenericEBUMonitor , xColorimetry.RGB_GenericMonitor , xColorimetry.RGB_KODAKOpenInterchange , xColorimetry.RGB_NECMultiSyncMonitor , xColorimetry.RGB_NTSC1953 , xColorimetry.RGB_PAL_SECAM , xColorimetry.RGB_ROMM , xColorimetry.RGB_SMPTE_C , xColorimetry.RGB_WideGamut , xColorimetry.RGB_ECI , xColorimetry.RGB_KODAK_DC};

	/**
	 * Starting folders for the three file choosers, each the absolute path of the working
	 * directory at start-up; buttons 2 and 4 replace imaDir with the template image's folder once
	 * one is known.
	 */
	private  String             recDir          = new File(".").getAbsolutePath();
	private  String             imaDir          = new File(".").getAbsolutePath();
	private  String             resDir          = new File(".").getAbsolutePath();

	/**
	 * The rectangles parameter file choice. It is set when an xTempfileActio bound to jLabel1
	 * runs, and nearly every handler reads recFile.filename to read and rewrite that file.
	 */
	xTempfileActio              recFile;
	/**
	 * The template image choice; an xTempfileActio bound to jLabel2 sets it, and the loaders
	 * rebuild it from colCheck.getImageFilnam after reading a rectangles file.
	 */
	private  xTempfileActio     imaFile;
	/**
	 * Number of test images; the add, delete and xTempfileActio load paths keep tstImaFile and
	 * tstRGBindex at this length.
	 */
	private  int                numTestIma      = 0;
	/**
	 * Selected row of jCombo0; the jCombo0 listener refreshes it, and the edit, delete and add
	 * paths read it again from the combo before use.
	 */
	private  int                currTest        = 0;
	/**
	 * Test image entries in jCombo0 order; entry i belongs to combo row i and to the keys prefixed
	 * Test plus i in four digits.
	 */
	private  xTestActio[]       tstImaFile;
	/**
	 * Output path for eva, or null until a results file is chosen; Evaluate is enabled only after
	 * it is set.
	 */
	private  String             resultsFilNam   = null;
	private  int                currentLichtart = 0;
	/**
	 * Index into farbSpecTyp of the template image's colour space, set from jCombo1 and from the
	 * TemplateImageRGB key; xTemplateActio also uses it as its entry counter.
	 */
	private  int                tmpRGBindex     = 0;
	/**
	 * Colour space index last chosen in jCombo2; a newly added test image starts with this value.
	 */
	private  int                currentTstRGBindex = 0;
	/**
	 * Colour space index per test image, parallel to tstImaFile. Both arrays are replaced, not
	 * resized, whenever an image is added, deleted or loaded.
	 */
	private  int[]              tstRGBindex;

	/**
	 * jLabel1 shows the rectangles file name, jLabel2 the template image name, jLabel3 the next
	 * action, jLabel5 the results file name; jLabel0 and jLabel4 are section headings.
	 */
	private JLabel              jLabel0         = new JLabel();
	private JLabel              jLabel1         = new JLabel();
	private JLabel              jLabel2         = new JLabel();
	private JLabel              jLabel3         = new JLabel();
	private JLabel              jLabel4         = new JLabel();
	private JLabel              jLabel5         = new JLabel();
	/**
	 * jButton0 closes; jButton1 to jButton8 are, in order, rectangles file, template image, edit
	 * template rectangles, add, delete and edit test images, results file and Evaluate.
	 */
	JButton    jButton0        = new JButton();
	private JButton             jButton1        = new JButton();
	private JButton             jButton2        = new JButton();
	private JButton             jButton3        = new JButton();
	private JButton             jButton4        = new JButton();
	private JButton             jButton5        = new JButton();
	private JButton             jButton6        = new JButton();
	private JButton             jButton7        = new JButton();
	private JButton             jButton8        = new JButton();
	/**
	 * jCombo0 lists the test images, jCombo1 and jCombo2 pick the template and test colour spaces,
	 * jCombo3 the illuminant.
	 */
	private JComboBox           jCombo0         = new JComboBox();
	private JComboBox           jCombo1         = new JComboBox();
	private JComboBox           jCombo2         = new JComboBox();
	private JComboBox           jCombo3         = new JComboBox();
	private JCheckBox           jCheckBox0      = new JCheckBox();

	/**
	 * Handle on this window for code inside the anonymous listeners and inner classes, where this
	 * names the inner object.
	 */
	xzColorChecker frame = this;

	/**
	 * xColorChecker used for every read and write of the parameter file; buttons 3 and 6 and
	 * xTestActio replace it with a fresh instance each time they open an editor, so later reads go
	 * through the newest one.
	 */
	private xColorChecker           colCheck;
    /**
     * Cursor of the content pane: set to the wait cursor while an editor or the evaluation is
     * being started and back to the default afterwards; xMouseAdapter also applies it.
     */
    Cursor currcurs = Cursor.getDefaultCursor();

	/**
	 * Set once the closing image is shown; from then on thisComponentResized leaves the size alone
	 * so pack can shrink the frame to the image.
	 */
	private boolean                 exitt           = false;


	/**
	 * Standard error and output go to two text files in the working directory before the window is
	 * built, so everything printed later lands there.
	 */
	public static void main(String[]args)
		{xRedirectStd.redirectStdErr("xzColorChecker_err.txt");
		 xRedirectStd.redirectStdOut("xzColorChecker_out.txt");
		 new xzColorChecker();
		}


    public xzColorChecker()
		{super();
		 // Created before initComponents because the listeners and actions call colCheck to read
		 // and write the parameter file.
		 colCheck = new xColorChecker();

            // The system look and feel is tried first; any failure is ignored and the default look
            // stays.
            try{UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
               }
             catch (Exception e)
               {}

            // The window is shown only after every control and listener is in place; an exception
            // from setup is printed and the window stays hidden.
            try{initComponents();
                setVisible(true);
               }
            catch (Exception e)
               {e.printStackTrace();}
	    }

    public void initComponents() throws Exception
	    {
          	// Every control gets a fixed size and position inside the 670 by 455 frame; most start
          	// disabled and are enabled stage by stage by the actions below.
          	jButton0.setSize(new Dimension(130, 30));
          	jButton0.setLocation(new Point(520, 390));
          	jButton0.setVisible(true);
          	jButton0.setIcon(new ImageIcon("xExit00.gif"));

          	jButton1.setSize(new Dimension(130, 30));
          	jButton1.setLocation(new Point(10, 40));
   			jButton1.setVisible(true);
   			jButton1.setText("Rectangle File");
    		jButton1.setBackground(Color.white);

          	jButton2.setSize(new Dimension(130, 30));
          	jButton2.setLocation(new Point(10, 80));
   			jButton2.setVisible(true);
   			jButton2.setEnabled(false);
   			jButton2.setText("Image File");
    		jButton2.setBackground(Color.white);

          	jButton3.setSize(new Dimension(130, 30));
          	jButton3.setLocation(new Point(10, 120));
   			jButton3.setVisible(true);
   			jButton3.setEnabled(false);
   			jButton3.setText("Edit Rectangles");
    		jButton3.setBackground(Color.white);

          	jButton4.setSize(new Dimension(130, 30));
          	jButton4.setLocation(new Point(10, 230));
   			jButton4.setVisible(true);
   			jButton4.setEnabled(false);
   			jButton4.setText("Add Test Img");
    		jButton4.setBackground(Color.white);

          	jButton5.setSize(new Dimension(130, 30));
          	jButton5.setLocation(new Point(10, 270));
   			jButton5.setVisible(true);
   			jButton5.setEnabled(false);
   			jButton5.setText("Delete Test Img");
    		jButton5.setBackground(Color.white);

          	jButton6.setSize(new Dimension(130, 30));
          	jButton6.setLocation(new Point(10, 310));
   			jButton6.setVisible(true);
   			jButton6.setEnabled(false);
   			jButton6.setText("Edit Borders");
    		jButton6.setBackground(Color.white);

          	jButton7.setSize(new Dimension(130, 30));
          	jButton7.setLocation(new Point(10, 350));
   			jButton7.setVisible(true);
   			jButton7.setEnabled(false);
   			jButton7.setText("Results file");
    		jButton7.setBackground(Color.white);

          	jButton8.setSize(new Dimension(130, 30));
          	jButton8.setLocation(new Point(10, 390));
   			jButton8.setVisible(true);
   			jButton8.setEnabled(false);
   			jButton8.setText("Evaluate");
    		jButton8.setBackground(Color.white);

		    jLabel0.setSize(new Dimension(200, 32));
		    jLabel0.setLocation(new Point(10, 10));
		    jLabel0.setVisible(true);
		    jLabel0.setText("Template Settings");
		    jLabel0.setFont(new Font("Dialog", Font.BOLD, 20));
		    jLabel0.setForeground(Color.white);

		    jLabel1.setSize(new Dimension(300, 32));
		    jLabel1.setLocation(new Point(150, 40));
		    jLabel1.setVisible(true);
		    jLabel1.setForeground(Color.white);

		    jLabel2.setSize(new Dimension(300, 32));
		    jLabel2.setLocation(new Point(150, 80));
		    jLabel2.setVisible(true);
		    jLabel2.setForeground(Color.white);

		    jLabel3.setSize(new Dimension(500, 32));
		    jLabel3.setLocation(new Point(150, 120));
		    jLabel3.setText("Action: define rectangles file");
		    jLabel3.setVisible(true);
		    jLabel3.setForeground(Color.white);

		    jLabel4.setSize(new Dimension(200, 32));
		    jLabel4.setLocation(new Point(10, 200));
		    jLabel4.setVisible(true);
		    jLabel4.setText("Test Images");
		    jLabel4.setFont(new Font("Dialog", Font.BOLD, 20));
		    jLabel4.setForeground(Color.white);

		    jLabel5.setSize(new Dimension(200, 32));
		    jLabel5.setLocation(new Point(150, 350));
		    jLabel5.setVisible(true);
		    jLabel5.setForeground(Color.white);

		    jCombo0.setSize(new Dimension(500, 32));
		    jCombo0.setLocation(new Point(150, 230));
		    jCombo0.setVisible(true);
		    jCombo0.setEnabled(false);
    		jCombo0.setBackground(Color.white);

		    jCombo1.setSize(new Dimension(500, 32));
		    jCombo1.setLocation(new Point(150, 160));
		    jCombo1.setVisible(true);
    		jCombo1.setBackground(Color.white);
    		// Items are added in array order, so a combo's selected index is directly an index
    		// into farbSpecTyp and farbSpec.
    		for(int ii = 0 ;  ii < farbSpecTyp.length ; ii++) jCombo1.addItem(farbSpecTyp[ii]);

		    jCombo2.setSize(new Dimension(500, 32));
		    jCombo2.setLocation(new Point(150, 270));
		    jCombo2.setVisible(true);
    		jCombo2.setBackground(Color.white);
    		for(int ii = 0 ;  ii < farbSpecTyp.length ; ii++) jCombo2.addItem(farbSpecTyp[ii]);

		    jCombo3.setSize(new Dimension(130, 32));
		    jCombo3.setLocation(new Point(10, 160));
		    jCombo3.setVisible(true);
    		jCombo3.setEnabled(true);
    		jCombo3.setBackground(Color.white);
			// Items follow lichtart order, so the selected index feeds lichtart[currentLichtart]
			// in the Evaluate handler.
			for(int ii = 0 ;  ii < lichtart.length ; ii++) jCombo3.addItem(lichtart[ii]);

		    jCheckBox0.setSize(new Dimension(144, 30));
		    jCheckBox0.setLocation(new Point(150, 390));
		    jCheckBox0.setVisible(true);
		    jCheckBox0.setEnabled(false);
		    jCheckBox0.setEnabled(true);
		    jCheckBox0.setText(" Display result images");

            setLocation(new Point(0, 0));
            // The same TOTWIDTH and TOTHEIGHT that thisComponentResized restores after a resize.
            setSize(new Dimension(TOTWIDTH , TOTHEIGHT));
            setTitle("Color Checker Match");

					// The content pane keeps JFrame's default BorderLayout; an add without a
					// constraint goes to the centre slot, and the layout positions only the last
					// centre component, so these controls keep the bounds set above.
					getContentPane().add(jButton0);
					getContentPane().add(jButton1);
					getContentPane().add(jButton2);
					getContentPane().add(jButton3);
					getContentPane().add(jButton4);
					getContentPane().add(jButton5);
					getContentPane().add(jButton6);
					getContentPane().add(jButton7);
					getContentPane().add(jButton8);
					getContentPane().add(jLabel0);
					getContentPane().add(jLabel1);
					getContentPane().add(jLabel2);
					getContentPane().add(jLabel3);
					getContentPane().add(jLabel4);
					getContentPane().add(jLabel5);
					getContentPane().add(jCombo0);
					getContentPane().add(jCombo1);
					getContentPane().add(jCombo2);
					getContentPane().add(jCombo3);
					getContentPane().add(jCheckBox0);

			    setIconImage(getToolkit().getImage("xColorChecker1.gif"));

			    ImageIcon icon = new ImageIcon("xColorChecker2.gif");
			    // Added last, this image label takes the centre slot and fills the pane; being
			    // last in the child order it paints beneath the controls and the white label text.
			    getContentPane().add(new JLabel(icon, SwingConstants.CENTER), BorderLayout.CENTER);

			    // The Windows look exists only on Windows; elsewhere the current look stays, as in
			    // the constructor.
			    try{UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");}
			    catch (Exception e) {}
			    // Applies whichever look and feel is now set to the components already created.
			    SwingUtilities.updateComponentTreeUI(this);

			    // Opens a chooser for the rectangles file, bound to jLabel1, with the txt filter,
			    // starting in recDir.
			    jButton1.addActionListener(new ActionListener()
			    										{public void actionPerformed(ActionEvent e)
			    												{createTemplateFileChooser(jLabel1 , recDir , "Rectangle File:" , "txt");}
			    										}
			    							  );

			    // When a template image is known, the chooser starts in its folder, taken from
			    // colCheck first and from imaFile as fallback.
			    jButton2.addActionListener(new ActionListener()
			    										{public void actionPerformed(ActionEvent e)
			    												{if(imaFile != null && imaFile.filename != null)
			    													{if(colCheck != null) imaDir = colCheck.getImageFilnam();
			    													 if(imaDir == null) imaDir = imaFile.filename;
			    													 // Cuts at the last slash, e.g.
			    													 // /work/charts/chart.tif becomes /work/charts; this
			    													 // relies on the actions storing paths with
			    													 // backslashes turned into slashes.
			    													 imaDir = imaDir.substring(0 , imaDir.lastIndexOf('/'));
			    													}
			    												 createTemplateFileChooser(jLabel2 , imaDir , "Image File:" , null);
			    												}
			    										}
			    							  );

			    // Opens a new xColorChecker editor on the template image and rectangles file under
			    // the Template marker, using the template colour space chosen in jCombo1.
			    jButton3.addActionListener(new ActionListener()
			    										{public void actionPerformed(ActionEvent e)
			    												{currcurs = new Cursor(Cursor.WAIT_CURSOR);
												    			 frame.getContentPane().setCursor(currcurs);

			    												 colCheck = new xColorChecker();
			    												 colCheck.setMarker("Template");
			    												 colCheck.setRGB(farbSpecTyp[tmpRGBindex]);
			    												 colCheck.editRectangles(imaFile.filename , recFile.filename);
									    						 // The editor is placed at the left edge, just below
									    						 // this window.
									    						 colCheck.setLocation(0 , frame.getHeight());
			    												 colCheck.exitOnWindow = false;

												    			 currcurs = Cursor.getDefaultCursor();
												    			 frame.getContentPane().setCursor(currcurs);
			    												}
			    										}
			    							  );
			    // Same folder choice as for the template image, then a chooser whose xTestActio
			    // adds the picked file as a test image.
			    jButton4.addActionListener(new ActionListener()
			    										{public void actionPerformed(ActionEvent e)
			    												{if(imaFile != null && imaFile.filename != null)
			    													{imaDir = colCheck.getImageFilnam();
			    													 if(imaDir == null) imaDir = imaFile.filename;
			    													 imaDir = imaDir.substring(0 , imaDir.lastIndexOf('/'));
			    													}
			    												 createTestFileChooser(imaDir , "Image File:");
			    												}
			    										}
			    							  );
			    // Deletes the selected test image: shortens both parallel arrays, renumbers the
			    // TestNNNN keys above it in the rectangles file, and selects a neighbouring entry.
			    jButton5.addActionListener(new ActionListener()
			    										{public void actionPerformed(ActionEvent e)
			    												{if(numTestIma > 0)
													     		{numTestIma--;
													     		 int delIdx = currTest = jCombo0.getSelectedIndex();
													     		 jCombo0.removeItemAt(delIdx); // wovon getItemCount() eins weniger
													         	 xTestActio[] tmpFile = new xTestActio[numTestIma];
													         	 int[]       tmpRGBin = new int[numTestIma];
													     		 // Copies around the deleted index; e.g. three images
													     		 // with index 1 deleted give tmpFile[0] = old 0 and
													     		 // tmpFile[1] = old 2.
													     		 for(int iii = 0 ;  iii < delIdx ;  iii++)
													     		 	{tmpFile[iii] = tstImaFile[iii];
													     		 	 tmpRGBin[iii] = tstRGBindex[iii];
													     		 	}
													     		 for(int iii = delIdx ;  iii < numTestIma ;  iii++)
													     		 	{tmpFile[iii] = tstImaFile[iii + 1];
													     		 	 tmpRGBin[iii] = tstRGBindex[iii + 1];
													     		 	}
													     		 if(imaFile != null && imaFile.filename != null)
													     		 	{Properties prop = colCheck.readParameterFile(recFile.filename);
													     		 	 if(prop == null)
													     		 	 	{prop = new Properties();
													     		 	 	}

													     		 	 DecimalFormat fmt = new DecimalFormat("0000");
													     		 	 String strn = "";

													     		 	 // shift the entries behind the deleted one down by one
													     		 	 for(int iii = delIdx ;  iii < numTestIma ;  iii++)
													     		 	 	{strn = "Test" + fmt.format(iii);
													     		 	 	 String strn1 = "Test" + fmt.format(iii + 1);
													     		 	 	 // Name and colour space come from the shifted
													     		 	 	 // arrays, while size, corner and rectangle counts
													     		 	 	 // and the four corners are copied from the next
													     		 	 	 // higher key; deleting Test0001 of three gives
													     		 	 	 // Test0001 the data of Test0002.
													     		 	 	 prop.setProperty(strn + "ImageFileName" , tmpFile[iii].filename);
													     		 	 	 prop.setProperty(strn + "ImageRGB" , farbSpecTyp[tmpRGBin[iii]]);
													     		 	 	 prop.setProperty(strn + "DimensionX" , prop.getProperty(strn1 + "DimensionX"));
													     		 	 	 prop.setProperty(strn + "DimensionY" , prop.getProperty(strn1 + "DimensionY"));
													     		 	 	 prop.setProperty(strn + "CornerCount" , prop.getProperty(strn1 + "CornerCount"));
													     		 	 	 prop.setProperty(strn + "RectangleCount" , prop.getProperty(strn1 + "RectangleCount"));
													     		 	 	 prop.setProperty(strn + "CornerX0" , prop.getProperty(strn1 + "CornerX0"));
													     		 	 	 prop.setProperty(strn + "CornerX1" , prop.getProperty(strn1 + "CornerX1"));
													     		 	 	 prop.setProperty(strn + "CornerX2" , prop.getProperty(strn1 + "CornerX2"));
													     		 	 	 prop.setProperty(strn + "CornerX3" , prop.getProperty(strn1 + "CornerX3"));
													     		 	 	 prop.setProperty(strn + "CornerY0" , prop.getProperty(strn1 + "CornerY0"));
													     		 	 	 prop.setProperty(strn + "CornerY1" , prop.getProperty(strn1 + "CornerY1"));
													     		 	 	 prop.setProperty(strn + "CornerY2" , prop.getProperty(strn1 + "CornerY2"));
													     		 	 	 prop.setProperty(strn + "CornerY3" , prop.getProperty(strn1 + "CornerY3"));
													     		 	 	}
													     		 	 // The highest old index, now equal to numTestIma, is
													     		 	 // removed; e.g. Test0002 when three images shrink to
													     		 	 // two.
													     		 	 strn = "Test" + fmt.format(numTestIma);
													     		 	 prop.remove(strn + "ImageFileName");
													     		 	 prop.remove(strn + "ImageRGB");
													     		 	 prop.remove(strn + "DimensionX");
													     		 	 prop.remove(strn + "DimensionY");
													     		 	 prop.remove(strn + "CornerCount");
													     		 	 prop.remove(strn + "RectangleCount");
													     		 	 prop.remove(strn + "CornerX0");
													     		 	 prop.remove(strn + "CornerX1");
													     		 	 prop.remove(strn + "CornerX2");
													     		 	 prop.remove(strn + "CornerX3");
													     		 	 prop.remove(strn + "CornerY0");
													     		 	 prop.remove(strn + "CornerY1");
													     		 	 prop.remove(strn + "CornerY2");
													     		 	 prop.remove(strn + "CornerY3");
													     		 	 colCheck.writeParameters(prop , recFile.filename);
													     		 	}
													     		 // The arrays are swapped in before any selection
													     		 // changes, because selecting in jCombo0 or jCombo2
													     		 // fires listeners that index tstRGBindex and
													     		 // tstImaFile.
													     		 tstImaFile = tmpFile;
													     		 tstRGBindex = tmpRGBin;
													     		 // The entry now at the deleted index is selected, or
													     		 // the last one if the deleted entry was last; e.g.
													     		 // deleting index 2 of three selects 1, and deleting
													     		 // the only image gives -1, raised to 0.
													     		 int tempCurrTst = (delIdx < numTestIma) ? delIdx : numTestIma - 1;
													     		 tempCurrTst = (tempCurrTst >= 0) ? tempCurrTst : 0;

													     		 // If images remain, the chosen one is selected and
													     		 // jCombo2 follows its colour space; with none left,
													     		 // border editing is disabled.
													     		 if(jCombo0.getItemCount() > 0)
													     		 	{jCombo0.setSelectedIndex(tempCurrTst);
													     		 	 jCombo2.setSelectedIndex(tstRGBindex[tempCurrTst]);
													     		 	}
													     		 else
													     		 	jButton6.setEnabled(false);
													     		}
			    												}
			    										}
			    							  );
			    // Opens an editor on the selected test image under its own marker, with its stored
			    // colour space and the same rectangles file.
			    jButton6.addActionListener(new ActionListener()
			    										{public void actionPerformed(ActionEvent e)
			    												{currcurs = new Cursor(Cursor.WAIT_CURSOR);
												    			 frame.getContentPane().setCursor(currcurs);

			    												 currTest = jCombo0.getSelectedIndex();
			 												 DecimalFormat fmt = new DecimalFormat("0000");
			 												 // The marker is Test plus the four-digit index, e.g.
			 												 // Test0003 for the fourth row, matching the key
			 												 // prefix used in the file.
			 												 String marker = "Test" + fmt.format(currTest);
			 												 colCheck = new xColorChecker();
			    												 colCheck.setMarker(marker);
			    												 colCheck.setRGB(farbSpecTyp[tstRGBindex[currTest]]);
			    												 colCheck.editRectangles(tstImaFile[currTest].filename , recFile.filename);
									    						 colCheck.setLocation(0 , frame.getHeight());
			    												 colCheck.exitOnWindow = false;

												    			 currcurs = Cursor.getDefaultCursor();
												    			 frame.getContentPane().setCursor(currcurs);
			    												}
			    										}
			    							  );
			    jButton7.addActionListener(new ActionListener()
			    										{public void actionPerformed(ActionEvent e)
			    												{createResultsFileChooser(resDir , "Results file");
			    												}
			    										}
			    							  );
			    // Runs the whole evaluation on the event thread with the wait cursor; nothing is
			    // re-enabled or disabled afterwards.
			    jButton8.addActionListener(new ActionListener()
			    										{public void actionPerformed(ActionEvent e)
			    												{currcurs = new Cursor(Cursor.WAIT_CURSOR);
												    			 frame.getContentPane().setCursor(currcurs);

			    												 eva(recFile.filename , lichtart[currentLichtart] , farbSpecTyp , farbSpec , resultsFilNam , jCheckBox0.isSelected() , frame);

												    			 currcurs = Cursor.getDefaultCursor();
												    			 frame.getContentPane().setCursor(currcurs);
			    												}
			    										}
			    							  );

			    // The close button swaps the controls for the closing image rather than disposing
			    // of the window here.
			    jButton0.addActionListener(new ActionListener()
								    					 {public void actionPerformed(ActionEvent e)
								    							{thisWindowClosing();
								    							}
								    					 }
								    					);

			    // Keeps jCombo2 showing the colour space of the selected test image; that
			    // selection in turn fires the jCombo2 listener, which writes it back to the file.
			    jCombo0.addActionListener(new ActionListener()
								    					 {public void actionPerformed(ActionEvent e)
								    							{currTest = jCombo0.getSelectedIndex();
								    							 // removeAllItems and an empty list give -1, so no
								    							 // array is read then.
								    							 if(currTest >= 0)
								    							 	if(jCombo0.getItemCount() > 0)
								    							 		jCombo2.setSelectedIndex(tstRGBindex[currTest]);
								    							}
								    					 }
								    					);

			    // A new template colour space is written to the rectangles file together with the
			    // template image name, but only when both file names are known.
			    jCombo1.addActionListener(new ActionListener()
								    					 {public void actionPerformed(ActionEvent e)
								    							{tmpRGBindex = jCombo1.getSelectedIndex();
								    							 if(recFile != null && recFile.filename != null)
								    							 	{if(imaFile != null && imaFile.filename != null)
																		{Properties prop = colCheck.readParameterFile(recFile.filename);
																		 if(prop == null)
																		 	{prop = new Properties();
																		 	}

																		 prop.setProperty("TemplateImageFileName" , "" + imaFile.filename);
																		 prop.setProperty("TemplateImageRGB" , farbSpecTyp[tmpRGBindex]);
																		 colCheck.writeParameters(prop , recFile.filename);
																		}
								    							 	}
								    							}
								    					 }
								    					);

			    // Stores the colour space chosen for the selected test image in tstRGBindex and in
			    // its TestNNNNImageFileName and TestNNNNImageRGB keys.
			    jCombo2.addActionListener(new ActionListener()
								    					 {public void actionPerformed(ActionEvent e)
								    							{if(tstRGBindex != null && tstRGBindex.length > currTest)
								    							 	{currentTstRGBindex = jCombo2.getSelectedIndex();
								    							 	 currTest = jCombo0.getSelectedIndex();
								    							 	 tstRGBindex[currTest] = currentTstRGBindex;

								    							 	 Properties prop = colCheck.readParameterFile(recFile.filename);
								    							 	 DecimalFormat fmt = new DecimalFormat("0000");
								    							 	 String strn = "Test" + fmt.format(currTest);
								    							 	 prop.setProperty(strn + "ImageFileName" , tstImaFile[currTest].filename);
								    							 	 prop.setProperty(strn + "ImageRGB" , farbSpecTyp[tstRGBindex[currTest]]);
								    							 	 colCheck.writeParameters(prop , recFile.filename);
								    							 	}
								    							}
								    					 }
								    					);

			    // Only records the index; the illuminant is read when Evaluate is pressed.
			    jCombo3.addActionListener(new ActionListener()
								    					 {public void actionPerformed(ActionEvent e)
								    							{currentLichtart = jCombo3.getSelectedIndex();
								    							 }
								    					 }
								    					);

			    addWindowListener(new XzColorCheckerWindowListener(this));
			    addComponentListener(new XzColorCheckerComponentListener(this));
			    jButton0.addMouseListener(new XzColorCheckerExitButtonMouseListener(this));
			    addMouseListener(new XzColorCheckerMouseListener(this));
	    }

	/**
	 * Replaces all controls with a single image in a one-cell grid, marks the window as exiting
	 * and adds a further window listener for the exiting state.
	 */
	public void thisWindowClosing()
    	{frame.getContentPane().setLayout(new GridLayout(1, 1));
		 frame.getContentPane().removeAll();
		 // BitmapComponent waits until the image is loaded, so its width and height are known when
		 // pack asks for the preferred size.
		 BitmapComponent img00 = new BitmapComponent("kBeatA2.gif");
		 frame.getContentPane().add(img00);
		 // Set before pack, since pack resizes the frame and thisComponentResized would otherwise
		 // force the fixed size back.
		 exitt = true;
		 frame.pack();
		 frame.addWindowListener(new XzColorCheckerExitWindowListener(this));
		}

	/**
	 * Undoes any resize while the normal controls are shown, since they sit at fixed positions;
	 * after exitt the size is left as pack set it.
	 */
	public void thisComponentResized()
    	{if(!exitt) setSize(TOTWIDTH , TOTHEIGHT);
		}

    /**
     * AWT canvas that shows one image at its natural size.
     */
    private class BitmapComponent extends Canvas
		{private Image img;
  		 public BitmapComponent(String filename)
  		 		{img = getToolkit().getImage(filename);
                 // MediaTracker blocks until the image is loaded; an interrupt ends the wait early
                 // and is ignored.
                 MediaTracker mt = new MediaTracker(this);
                 mt.addImage(img,0);
                 try {mt.waitForAll();}
                catch(InterruptedException e){ }
		        }

  		 public void paint(Graphics g)
  		 		{g.drawImage(img, 1, 1, this);
				}

  		 /**
  		  * Both sizes are the image size; without the wait in the constructor they could still be
  		  * -1.
  		  */
  		 public Dimension getPreferredSize()
		   		{return new Dimension(img.getWidth(this),img.getHeight(this));
				}

 	   	 public Dimension getMinimumSize()
		 		{return new Dimension(img.getWidth(this),img.getHeight(this));
				}
  		}

    /**
     * Chooser action that stores the picked path and updates labels and buttons for the rectangles
     * file or template image; unlike xTemplateActio it loads no test entries and writes nothing to
     * the file.
     */
    private class xActio extends xAct
			    {public String     filename;
				 public JLabel      label;

			 	 public xActio(JLabel label)
			 			  {this.label = label;
			 			  }

			     public void doAction(Object obj)
				   {filename = (((File)obj).getAbsolutePath()).replace('\\' , '/');

					 // A path without any dot gets .txt only when it is the rectangles file, e.g.
					 // /work/chart becomes /work/chart.txt.
					 if(filename.indexOf('.') < 0)
					 	{if(label == jLabel1) // Rectangle File
					 	 	{filename += (".txt");
					 	 	}
	    		 		}

					 if(imaFile != null && imaFile.filename != null)
	    				setTitle("Color Checker Match " + imaFile.filename.substring(imaFile.filename.lastIndexOf('/') + 1));

		  			 // With a rectangles file but no template image name yet, the file is read and
		  			 // the template image name is taken from colCheck.getImageFilnam into a new
		  			 // imaFile.
		  			 if(recFile != null && recFile.filename != null && (imaFile == null || imaFile.filename == null))
	    		 	 	{colCheck.readRectangleFile(recFile.filename , 1.0);
	    		 	 	 imaFile = new xTempfileActio(jLabel2);
	    		 	 	 imaFile.filename = colCheck.getImageFilnam();
	    		 	 	 if(imaFile.filename != null)
	    		 	 	 	jLabel2.setText(imaFile.filename.substring(imaFile.filename.lastIndexOf('/') + 1));
	    		 	 	}

		  			 if(recFile != null && recFile.filename != null && imaFile == null || imaFile.filename == null)
	    		 	 	{String strn = recFile.filename.replace('\\' , '/');
	    		 	 	 if(strn.indexOf('/') >= 0)
	    		 	 	 	strn = strn.substring(strn.lastIndexOf('/') + 1);
	    		 	 	 if(strn.indexOf('.') < 0)
					 		{strn += (".txt");
					 	 	}
	    		 	 	 jLabel3.setText("Action: new " + strn + " is being created, define template image");
	    		 	 	}
					 label.setText(filename.substring(filename.lastIndexOf('/') + 1));


		  			 // Once both file names are known, template editing is enabled and the hint
		  			 // changes.
		  			 if(recFile != null && recFile.filename != null && imaFile != null && imaFile.filename != null)
	    		 	 	{jButton3.setEnabled(true);
	    		 	 	 jLabel3.setText("Action: edit border points and rectangles of template");
	    		 	 	}
	                }
    	}

    /**
     * Mouse adapter that applies currcurs when the pointer enters; leaving does nothing.
     */
    private class xMouseAdapter extends MouseAdapter
		   {private    xMouseAdapter()
		   		{}
           public void mouseEntered(MouseEvent e)
		   		  {System.out.println("gaga");
		  		   setCursor(currcurs);
		   		  }
           public void mouseExited(MouseEvent e)
		   		  {
		   		  }
		   }

    /**
     * Chooser action like xActio that also lists the TestNNNNImageFileName entries of the
     * rectangles file in jCombo0 and enables the test controls.
     */
    private class xTemplateActio extends xAct
			    {public String     filename;
				 public JLabel      label;

			 	 public xTemplateActio(JLabel label)
			 			  {this.label = label;
			 			  }

			     public void doAction(Object obj)
				   {filename = (((File)obj).getAbsolutePath()).replace('\\' , '/');
					 System.out.println("gaga0 " + filename);

					 if(filename.indexOf('.') < 0)
					 	{if(label == jLabel1) // Rectangle File
					 	 	{filename += (".txt");
					 	 	}
	    		 		}

					 if(imaFile != null && imaFile.filename != null)
	    				setTitle("Color Checker Match " + imaFile.filename.substring(imaFile.filename.lastIndexOf('/') + 1));

		  			 // Runs when the picked path equals the current rectangles file, or when a
		  			 // rectangles file is known without a template image name.
		  			 if(filename.equals(recFile.filename) || recFile != null && recFile.filename != null && (imaFile == null || imaFile.filename == null))
	    		 	 	{colCheck.setMarker("Template");
	    		 	 	 Properties prop = colCheck.readRectangleFile(recFile.filename , 1.0);
	    		 	 	 NumberFormat fmt = new DecimalFormat("0000");
	    		 	 	 System.out.println("gaga " + recFile.filename);

	    		 	 	 // tmpRGBindex serves as the entry counter here, so afterwards it holds
	    		 	 	 // the number of test entries found, not a colour space index.
	    		 	 	 tmpRGBindex = 0;
	    		 	 	 xTestActio[] tmpFile = new xTestActio[MAXTEST];
	    		 	 	 // Collects Test0000ImageFileName, Test0001ImageFileName and so on until a
	    		 	 	 // key is missing or MAXTEST is reached; two entries leave the counter at
	    		 	 	 // 2.
	    		 	 	 for(String strn = "Test" + fmt.format(tmpRGBindex) + "ImageFileName" ; prop.getProperty(strn) != null && tmpRGBindex < MAXTEST ; strn = "Test" + fmt.format(tmpRGBindex) + "ImageFileName")
	    		 	 	 	{tmpFile[tmpRGBindex] = new xTestActio();
	    		 	 	 	 tmpFile[tmpRGBindex].filename = prop.getProperty(strn);
	    		 	 	 	 tmpRGBindex++;
	    		 	 	 	}

	    		 	 	 tstImaFile = new xTestActio[tmpRGBindex];
	    		 	 	 for(int iii = 0 ; iii < tmpRGBindex ; iii++)
	    		 	 	 	{tstImaFile[iii] = tmpFile[iii];
	    		 	 	 	 jCombo0.addItem(tstImaFile[iii].filename);
	    		 	 	 	}
	    		 	 	 // With no entries this selects -1, which leaves jCombo0 without a
	    		 	 	 // selection.
	    		 	 	 jCombo0.setSelectedIndex(tmpRGBindex - 1);
	    		 	 	 if(tmpRGBindex > 0)
	    		 	 	 	{jButton6.setEnabled(true);
	    		 	 	 	 jButton7.setEnabled(true);
	    		 	 	 	 jCombo0.setEnabled(true);
	    		 	 	 	}

	    		 	 	 // The template image name is taken from what colCheck read from the file.
	    		 	 	 imaFile = new xTempfileActio(jLabel2);
	    		 	 	 imaFile.filename = colCheck.getImageFilnam();
	    		 	 	 if(imaFile.filename != null)
	    		 	 	 	jLabel2.setText(imaFile.filename.substring(imaFile.filename.lastIndexOf('/') + 1));
	    		 	 	}

		  			 if(recFile != null && recFile.filename != null && imaFile == null || imaFile.filename == null)
	    		 	 	{String strn = recFile.filename.replace('\\' , '/');
	    		 	 	 if(strn.indexOf('/') >= 0)
	    		 	 	 	strn = strn.substring(strn.lastIndexOf('/') + 1);
	    		 	 	 if(strn.indexOf('.') < 0)
					 		{strn += (".txt");
					 	 	}
	    		 	 	 jLabel3.setText("Action: new " + strn + " is being created, define template image");
	    		 	 	}
					 label.setText(filename.substring(filename.lastIndexOf('/') + 1));

		  			 // Both names known: template editing and adding and deleting test images are
		  			 // enabled.
		  			 if(recFile != null && recFile.filename != null && imaFile != null && imaFile.filename != null)
	    		 	 	{jButton3.setEnabled(true);
	    		 	 	 jButton4.setEnabled(true);
	    		 	 	 jButton5.setEnabled(true);
	    		 	 	 jLabel3.setText("Action: edit border points and rectangles of template");
	    		 	 	}
	                }
    	}

    /**
     * Chooser action for the results file: stores the path, shows its name and enables Evaluate.
     */
    private class xResultsActio extends xAct
			    {private xResultsActio()
			    		{}
			     public void doAction(Object obj)
				   {resultsFilNam = (((File)obj).getAbsolutePath()).replace('\\' , '/');
					 // .txt is appended only when the whole path contains no dot, so a dot in a
					 // folder name also counts.
					 if(resultsFilNam.indexOf('.') < 0)
					 	resultsFilNam += (".txt");

					 jLabel5.setText(resultsFilNam.substring(resultsFilNam.lastIndexOf('/') + 1));
					 jButton8.setEnabled(true);
	                }
    	}

    /**
     * Test image entry that is also the chooser action adding itself to the list; entries built by
     * the loaders only carry a filename.
     */
    private class xTestActio extends xAct
			    {public String     filename;

			 	 private xTestActio()
			 			  {}

			     public void doAction(Object obj)
				   {filename = (((File)obj).getAbsolutePath()).replace('\\' , '/');
					 boolean alreadyExists = false;
					 int  currEntry = 0;
					 // Looks for the picked path among the existing test images by exact string
					 // match.
					 for( ; ! alreadyExists && tstImaFile != null && currEntry < tstImaFile.length ; currEntry++)
					 	{alreadyExists = (tstImaFile[currEntry].filename.equals(filename));
					 	}
					 // The loop advances once more after a match, so this steps back to it; e.g. a
					 // match at index 2 leaves currEntry at 3, then 2.
					 currEntry--;
					 if(! alreadyExists)
					 	{numTestIma++;
					 	 xTestActio[] tmpFile = new xTestActio[numTestIma];
					 	 int[]       tmpRGBin = new int[numTestIma];
					 	 if(tstImaFile != null)
					 	 	{for(int iii = 0 ;  iii < numTestIma - 1 ;  iii++)
					 	 	 		{tmpFile[iii] = tstImaFile[iii];
					 	 	 		 tmpRGBin[iii] = tstRGBindex[iii];
					 	 	 		}
					 	 	}
					 	 tstImaFile = tmpFile;
					 	 tstRGBindex = tmpRGBin;
					 	 tstImaFile[numTestIma - 1] = this;
					 	 tstRGBindex[numTestIma - 1] = currentTstRGBindex;

					 	 jCombo0.addItem(filename);
					 	 // Selecting the new row fires the jCombo0 listener, which sets currTest
					 	 // to numTestIma - 1, so the keys written below belong to the new entry,
					 	 // e.g. Test0002 for the third image.
					 	 jCombo0.setSelectedIndex(numTestIma - 1);
					 	 jCombo2.setSelectedIndex(tstRGBindex[numTestIma - 1]);

					 	 Properties prop = colCheck.readParameterFile(recFile.filename);
					 	 DecimalFormat fmt = new DecimalFormat("0000");
					 	 String strn = "Test" + fmt.format(currTest);
					 	 prop.setProperty(strn + "ImageFileName" , tstImaFile[currTest].filename);
					 	 prop.setProperty(strn + "ImageRGB" , farbSpecTyp[tstRGBindex[currTest]]);
					 	 colCheck.writeParameters(prop , recFile.filename);
					 	}
					 else
					 	{jCombo0.setSelectedIndex(currEntry);
					 	 jCombo2.setSelectedIndex(tstRGBindex[currEntry]);
					 	}

     			 	 currcurs = new Cursor(Cursor.WAIT_CURSOR);
	    			 frame.getContentPane().setCursor(currcurs);

		  			 // Both branches end here: an editor opens on whichever test image is
		  			 // selected, under its TestNNNN marker and colour space.
		  			 currTest = jCombo0.getSelectedIndex();
		 			 DecimalFormat fmt = new DecimalFormat("0000");
		 			 String marker = "Test" + fmt.format(currTest);
		 			 colCheck = new xColorChecker();
					 colCheck.setMarker(marker);
					 colCheck.setRGB(farbSpecTyp[tstRGBindex[currTest]]);
					 colCheck.editRectangles(tstImaFile[currTest].filename , recFile.filename);
   					 colCheck.setLocation(0 , frame.getHeight());
					 colCheck.exitOnWindow = false;

		    		 currcurs = Cursor.getDefaultCursor();
		    		 frame.getContentPane().setCursor(currcurs);

		    		 // The first test image enables border editing, the results file button and
		    		 // the list.
		    		 if(numTestIma > 0)
	    		 	 	{jButton6.setEnabled(true);
	    		 	 	 jButton7.setEnabled(true);
	    		 	 	 jCombo0.setEnabled(true);
	    		 	 	}
	                }
    	}

    /**
     * Chooser action for the rectangles file (bound to jLabel1) or the template image (bound to
     * jLabel2). It loads the template colour space and test list from the rectangles file and
     * writes the template keys back.
     */
    class xTempfileActio extends xAct
			    {public String     filename;
				 public JLabel      label;

			 	 public xTempfileActio(JLabel label)
			 			  {this.label = label;
			 			  }

			     public void doAction(Object obj)
				   {if(label == jLabel1)
	    		 	 	recFile = this;
	    		 	 	else if(label == jLabel2)
	    		 	 	imaFile = this;
	    		 	 	String strn = (((File)obj).getAbsolutePath()).replace('\\' , '/');
					 // As in xActio, only the rectangles file gets .txt when the path has no dot.
					 if(strn.indexOf('.') < 0)
					 	{if(label == jLabel1) // Rectangle File
					 	 	{strn += (".txt");
					 	 	}
	    		 		}

					 // If this action already held a rectangles file name and a different one is
					 // picked, every later stage is disabled and all test, template image and
					 // results state is cleared before the new file is loaded.
					 if(label == jLabel1 && filename != null && strn.equals(filename) == false)
					 			{jButton2.setEnabled(false);
					 			 jButton3.setEnabled(false);
					 			 jButton4.setEnabled(false);
					 			 jButton5.setEnabled(false);
					 			 jButton6.setEnabled(false);
					 			 jButton7.setEnabled(false);
					 			 jButton8.setEnabled(false);
					 			 jCombo0.setEnabled(false);
					 			 jCombo0.removeAllItems();
					 			 numTestIma      = 0;
					 			 currTest        = 0;
					 			 tmpRGBindex     = 0;
					 			 currentTstRGBindex = 0;
					 			 imaFile = null;
					 			 resultsFilNam   = null;
					 			 jLabel1.setText("");
					 			 jLabel2.setText("");
					 			 jLabel5.setText("");
	    						 setTitle("Color Checker Match");
					 			}
					 // Assigned only after the comparison above, which needs the previous name.
					 filename = strn;

					 if(imaFile != null && imaFile.filename != null)
	    				setTitle("Color Checker Match " + imaFile.filename.substring(imaFile.filename.lastIndexOf('/') + 1));

					 // A rectangles file enables the template image button and is read under the
					 // Template marker; the test list is rebuilt from it.
					 if(label == jLabel1 && recFile != null && recFile.filename != null)
	    		 	 	{jButton2.setEnabled(true);
	    		 	 	 colCheck.setMarker("Template");
	    		 	 	 Properties prop = colCheck.readRectangleFile(recFile.filename , 1.0);

						 numTestIma = 0;
						 jCombo0.removeAllItems();
	    		 	 	 if(prop != null)
	    		 	 		 {String tmpRGBname = prop.getProperty("TemplateImageRGB");
               				  int iii = 0;
               				  while(iii < farbSpec.length && ! farbSpecTyp[iii].equals(tmpRGBname)) iii++;
               				  if(iii < farbSpec.length) tmpRGBindex = iii;

               				  // Selecting fires the jCombo1 listener, which writes the template
               				  // keys again when both file names are known.
               				  jCombo1.setSelectedIndex(tmpRGBindex);

		 					  DecimalFormat fmt = new DecimalFormat("0000");
		 					  String key = "Test" + fmt.format(numTestIma);
	    		 	 	 	  xTestActio[] tmpFile = new xTestActio[MAXTEST];
	    		 	 	 	  int[] tmpRGBin = new int[MAXTEST];
	    		 	 	 	  // Reads TestNNNN entries in order until a key is missing or MAXTEST
	    		 	 	 	  // is reached; numTestIma counts them.
	    		 	 	 	  while(prop.getProperty(key + "ImageFileName") != null && numTestIma < MAXTEST)
             	   		 	 		 {tmpFile[numTestIma] = new xTestActio();
             	   		 	 		  tmpFile[numTestIma].filename = prop.getProperty(key + "ImageFileName");

        		 					  String tstRGBname = prop.getProperty(key + "ImageRGB");
               				  		  iii = 0;
               				  		  while(iii < farbSpec.length && ! farbSpecTyp[iii].equals(tstRGBname)) iii++;
               				  		  // An unknown or missing colour space name leaves the int
               				  		  // array default 0, the first entry of farbSpecTyp.
               				  		  if(iii < farbSpec.length) tmpRGBin[numTestIma] = iii;

             	   		 	 		  numTestIma++;
		 					  		  key = "Test" + fmt.format(numTestIma);
             	   		 	 		 }

							  // The arrays are assigned before addItem because adding the first
							  // item to an empty combo selects it and fires the jCombo0 listener,
							  // which reads tstRGBindex.
							  tstImaFile = new xTestActio[numTestIma];
	    		 	 	 	  tstRGBindex = new int[numTestIma];
		 					  for(iii = 0 ; iii < numTestIma ; iii++)
		 					  	 {tstImaFile[iii] = tmpFile[iii];
		 					  	  tstRGBindex[iii] = tmpRGBin[iii];
		 					  	  jCombo0.addItem(tstImaFile[iii].filename);
		 					  	 }
		 					  // With no entries this selects -1, leaving the list without a
		 					  // selection.
		 					  jCombo0.setSelectedIndex(numTestIma - 1);
	    		 	 	 	  if(numTestIma > 0)
	    		 	 	 	  	{jCombo2.setSelectedIndex(tstRGBindex[numTestIma - 1]);
	    		 	 	 	  	}
               				}
	    		 	 	 else imaFile = null;

		                 // Border editing, the results file button and the list need at least one
		                 // test image; without any, Evaluate is disabled too.
		                 if(numTestIma > 0)
	    		 	 	 	{jButton6.setEnabled(true);
	    		 	 	 	 jButton7.setEnabled(true);
	    		 	 	 	 jCombo0.setEnabled(true);
	    		 	 	 	}
	    		 	 	 else
	    		 	 	 	{jButton6.setEnabled(false);
	    		 	 	 	 jButton7.setEnabled(false);
	    		 	 	 	 jButton8.setEnabled(false);
	    		 	 	 	 jCombo0.setEnabled(false);
	    		 	 	 	}

	    		 	 	 // The template image name comes from what colCheck read from the
	    		 	 	 // rectangles file.
	    		 	 	 imaFile = new xTempfileActio(jLabel2);
	    		 	 	 imaFile.filename = colCheck.getImageFilnam();
	    		 	 	 if(imaFile.filename != null)
	    		 	 	 	jLabel2.setText(imaFile.filename.substring(imaFile.filename.lastIndexOf('/') + 1));
	    		 	 	}

					 if(label == jLabel2 && recFile != null && recFile.filename != null && imaFile == null || imaFile.filename == null)
	    		 	 	{String jjj = recFile.filename.replace('\\' , '/');
	    		 	 	 if(jjj.indexOf('/') >= 0)
	    		 	 	 	jjj = jjj.substring(jjj.lastIndexOf('/') + 1);
	    		 	 	 if(jjj.indexOf('.') < 0)
					 		{jjj += (".txt");
					 	 	}
	    		 	 	 jLabel3.setText("Action: new " + jjj + " is being created, define template image");
	    		 	 	}
					 label.setText(filename.substring(filename.lastIndexOf('/') + 1));

					 // Whenever a template image name is known, that name and the template colour
					 // space are written into the rectangles file, starting from blank properties
					 // if the file yields none.
					 if(imaFile != null && imaFile.filename != null)
					 	{Properties prop = colCheck.readParameterFile(recFile.filename);
					 	 if(prop == null)
					 	 	{prop = new Properties();
					 	 	}
					 	 prop.setProperty("TemplateImageFileName" , "" + imaFile.filename);
					 	 prop.setProperty("TemplateImageRGB" , farbSpecTyp[tmpRGBindex]);
					 	 colCheck.writeParameters(prop , recFile.filename);
					 	}

		  			 // Both names known: template editing and adding and deleting test images are
		  			 // enabled.
		  			 if(recFile != null && recFile.filename != null && imaFile != null && imaFile.filename != null)
	    		 	 	{jButton3.setEnabled(true);
	    		 	 	 jButton4.setEnabled(true);
	    		 	 	 jButton5.setEnabled(true);
	    		 	 	 jLabel3.setText("Action: edit border points and rectangles of template");
	    		 	 	}
	                }
    	}

    /**
     * Opens an xyJFileChooser to the right of this window, starting in the given folder and titled
     * with actio, with a fresh xTestActio as its action; exceptions are printed, not thrown.
     */
    public void createTestFileChooser(String filename , String actio)
		{try{xTestActio tmpActio = new xTestActio();
		 	 xyJFileChooser file = new xyJFileChooser(tmpActio);

             file.initComponents();
			 file.setLocation(getWidth() , 0);
			 file.setTitle(actio);
			 file.setDir(filename);
			 file.setVisible(true);
		    }
		  catch(Exception e)
			{e.printStackTrace();}
		}


    /**
     * Like createTestFileChooser, but with an xTempfileActio bound to the given label; any
     * non-null filter adds the txt filter, whatever its text.
     */
    public xTempfileActio createTemplateFileChooser(JLabel label , String filename , String actio , String filter)
		{xTempfileActio resOfFileChooser = null;
		 try{xTempfileActio tmpActio = new xTempfileActio(label);
		 	 xyJFileChooser file = new xyJFileChooser(tmpActio);

             file.initComponents();
			 file.setLocation(getWidth() , 0);
			 file.setTitle(actio);
			 file.setDir(filename);
			 if(filter != null) file.addFileFilterExtension("txt" , "text files");

			 file.setVisible(true);

			 // Returns the action object created here, or null if setting up the chooser threw.
			 resOfFileChooser = tmpActio;
		    }
		  catch(Exception e)
			{e.printStackTrace();}

		 return resOfFileChooser;
		}


    /**
     * Chooser for the results file with an xResultsActio and the txt filter always added.
     */
    public void createResultsFileChooser(String filename , String actio)
		{try{xResultsActio tmpActio = new xResultsActio();
		 	 xyJFileChooser file = new xyJFileChooser(tmpActio);

             file.initComponents();
			 file.setLocation(getWidth() , 0);
			 file.setTitle(actio);
			 file.setDir(filename);
		  	 file.addFileFilterExtension("txt" , "text files");
			 file.setVisible(true);
		    }
		  catch(Exception e)
			{e.printStackTrace();}
		}


    /**
     * Static, so it depends only on its arguments: recName is the rectangles file, lichtart the
     * illuminant name for Lab, typ and farbSpec the parallel colour space tables, resultFil an
     * output path or null, frame the owner of error dialogs.
     */
    public static void eva(String recName , String lichtart , String[] typ , xChromRGB[] farbSpec , String resultFil , boolean showImages , xzColorChecker frame)
		{xRect[] tmp = readRect(recName , true);
		 xRect[] tst = readRect(recName , false);
		 int numTstIma = tst.length;
		 // Coordinates are divided by the image width so corners from images of different
		 // resolution can be compared; x and y both use the width.
		 double f = 1.0 / tmp[0].mx;

		 // The template needs at least four corners; otherwise eva returns without any dialog,
		 // image loading or results file.
		 if(tmp[0].crnCnt < 4) 	return;

		 // Centre of the first four corners in width units; e.g. corners (100,100), (300,100),
		 // (300,200), (100,200) in a 400-wide image sum to (800,600), times 0.25/400 gives (0.5,
		 // 0.375).
		 xPoint2D rctCntr = tmp[0].crn[0].add(tmp[0].crn[1]).add(tmp[0].crn[2]).add(tmp[0].crn[3]).scal(0.25 * f);
		 xPoint2D maxD0   = tmp[0].crn[0].scal(f).sub(rctCntr);
		 xPoint2D maxD1   = tmp[0].crn[1].scal(f).sub(rctCntr);
 		 xPoint2D maxD2   = tmp[0].crn[2].scal(f).sub(rctCntr);
		 xPoint2D maxD3   = tmp[0].crn[3].scal(f).sub(rctCntr);
		 // Orientation is the mean of the xMath.atan values of the four corner offsets from the
		 // centre, reduced modulo pi; only the first four corners count.
		 double rctWnkl   = (xMath.atan(maxD0.getX() , maxD0.getY()) + xMath.atan(maxD1.getX() , maxD1.getY()) + xMath.atan(maxD2.getX() , maxD2.getY()) + xMath.atan(maxD3.getX() , maxD3.getY())) / 4.0;
		 rctWnkl  = rctWnkl % Math.PI;

		 xPoint2D[] tstCntr = new xPoint2D[numTstIma];
		 double[]   tstWnkl = new double[numTstIma];
		 double[]   tf = new double[numTstIma];
		 // Each test image gets its own centre and orientation from its first four corners,
		 // normalised by its own width.
		 for(int iii = 0 ;  iii < numTstIma ;  iii++)
		 	{if(tst[iii].crnCnt < 4)
					{ModalDialog dia = new ModalDialog(frame , "Error:" , "Test image " + tst[iii].file + " has less than four corner points!" , "Ok");
	  				 dia.setLocation(frame.getX() + frame.getWidth() / 2 , frame.getY() + frame.getHeight() / 2);
	  				 dia.setSize(220 + 7 * tst[iii].file.length() , 80);
					 dia.setVisible(true);
					 return;
					}

		 	 	tf[iii] = 1.0 / tst[iii].mx;
		 	 	tstCntr[iii] = tst[iii].crn[0].add(tst[iii].crn[1]).add(tst[iii].crn[2]).add(tst[iii].crn[3]).scal(0.25 * tf[iii]);
		 	 	maxD0   = tst[iii].crn[0].scal(tf[iii]).sub(tstCntr[iii]);
		 	 	maxD1   = tst[iii].crn[1].scal(tf[iii]).sub(tstCntr[iii]);
 		 	 	maxD2   = tst[iii].crn[2].scal(tf[iii]).sub(tstCntr[iii]);
		 	 	maxD3   = tst[iii].crn[3].scal(tf[iii]).sub(tstCntr[iii]);
		 	 	tstWnkl[iii] = (xMath.atan(maxD0.getX() , maxD0.getY()) + xMath.atan(maxD1.getX() , maxD1.getY()) + xMath.atan(maxD2.getX() , maxD2.getY()) + xMath.atan(maxD3.getX() , maxD3.getY())) / 4.0;
		 	 	tstWnkl[iii]  = tstWnkl[iii] % Math.PI;
		 	}
		 xPoint2D[] rotCntr = new xPoint2D[numTstIma];
		 double[]   rotWnkl = new double[numTstIma];
		 for(int iii = 0 ;  iii < numTstIma ;  iii++)
		 	{// The centres are in units of the image widths; times the test image width the shift
		 	 // is in test pixels, as transRotRGB takes it.
		 	 rotCntr[iii] = tstCntr[iii].sub(rctCntr).scal(1.0 / tf[iii]);
		 	 // Relative rotation folded into one half turn; e.g. test 0.3 and template 0.1 give
		 	 // 0.2, while test 3.0 and template 0.1 give about 2.9, which exceeds pi/2 and becomes
		 	 // about -0.24.
		 	 rotWnkl[iii] = (tstWnkl[iii] - rctWnkl + Math.PI) % Math.PI;
		 	 if(rotWnkl[iii] > Math.PI / 2.0) rotWnkl[iii] -= Math.PI;
		 	}

		 // Template pixels come from tmp[0].file as a compact int array; a null array stops eva
		 // with a not found dialog.
		 xImageGrabber imGr = new xImageGrabber(tmp[0].file);
		 int[]         inpPic = imGr.getInpPixelsCompact();
	     if(inpPic == null)
		     {ModalDialog dia = new ModalDialog(frame , "Error:" , "File " + tmp[0].file + " not found!" , "Ok");
  		      dia.setLocation(frame.getX() + frame.getWidth() / 2 , frame.getY() + frame.getHeight() / 2);
		 	  dia.setSize(100 + 7 * tmp[0].file.length() , 80);
	 		  dia.setVisible(true);
	 		  return;
	 		 }
		 // Template colours are averaged at scale 1.0, directly in template pixel coordinates.
		 Color[] rectCol = calcMeanColors(tmp[0] , inpPic , tmp[0].mx , 1.0);

		 xChromRGB tmpRGB = null;
		 int rgbIdx;
		 // Linear search for the template's colour space name in typ; when nothing matches, tmpRGB
		 // stays null.
		 for(rgbIdx = 0 ; rgbIdx < typ.length && !(tmp[0].typeRGB.equals(typ[rgbIdx])) ; rgbIdx++);
		 if(rgbIdx < typ.length)
			{tmpRGB = farbSpec[rgbIdx];
			}

		 Color[][] dstCol = new Color[numTstIma][];
		 double[][] deltaE  = new double[numTstIma][];
		 double[][] deltaEc  = new double[numTstIma][];
		 xColorimetry[][] colXYZ = new xColorimetry[numTstIma][];
		 // Every colour is adapted with bradford from its own white to this D50 white before the
		 // Lab conversion, so template and test colours share one white.
		 xColorimetry xyzWD50 = xColorimetry.XYZillumCIE("D50");

		 for(int iii = 0 ; iii < numTstIma ; iii++)
	    		 {imGr = new xImageGrabber(tst[iii].file);
	    		  inpPic = imGr.getInpPixelsCompact();
			      if(inpPic == null)
		    		 {ModalDialog dia = new ModalDialog(frame , "Error:" , "File " + tst[iii].file + " not found!" , "Ok");
	  			      dia.setLocation(frame.getX() + frame.getWidth() / 2 , frame.getY() + frame.getHeight() / 2);
	  			      dia.setSize(100 + 7 * tst[iii].file.length() , 80);
					  dia.setVisible(true);
					  return;
					 }
	    		  // The test pixels are shifted by the centre offset in test pixels and turned by
	    		  // the folded angle; the result replaces inpPic and is what gets sampled.
	    		  inpPic = xTransform2D.transRotRGB(rotCntr[iii].getX() , rotCntr[iii].getY() , rotWnkl[iii] ,tst[iii].mx , tst[iii].my , inpPic , 1 , true , true);
	    		  // Template rectangles are scaled by f / tf, the test width over the template
	    		  // width; e.g. 400 to 800 gives 2.0, so a corner at x 100 is read at x 200.
	    		  dstCol[iii] = calcMeanColors(tmp[0] , inpPic , tst[iii].mx , f / tf[iii]);

	    		  xChromRGB tstRGB = null;
		 		  for(rgbIdx = 0 ; rgbIdx < typ.length && !(tst[iii].typeRGB.equals(typ[rgbIdx])) ; rgbIdx++);
		 		  if(rgbIdx < typ.length)
		 		  	tstRGB = farbSpec[rgbIdx];
	    		  deltaE[iii] = new double[tmp[0].rctCnt];
				  deltaEc[iii] = new double[tmp[0].rctCnt];
				  colXYZ[iii] = new xColorimetry[tmp[0].rctCnt];

	    		  for(int jjj = 0 ; jjj < tmp[0].rctCnt ; jjj++)
	    		  	 {xColorimetry xyzWtst;
	    		  	  // Of the names in farbSpecTyp only sRGB IEC61966 2 1 starts with sRGB; it
	    		  	  // takes the sRGB conversion with a D65 white, and every other space uses its
	    		  	  // own primaries with its xW, yW white at Y = 100.
	    		  	  if( ! tst[iii].typeRGB.startsWith("sRGB"))
	    		      	  {colXYZ[iii][jjj] = new xColorimetry(dstCol[iii][jjj]).AnyRGB2XYZ(tstRGB);
	    		           xyzWtst = (new xColorimetry(tstRGB.xW , tstRGB.yW , 100.0 , "xyY")).xyY2XYZ();
	    	      	  	  }
          	  	  	 else
	    		      	  {colXYZ[iii][jjj] = new xColorimetry(dstCol[iii][jjj]).sRGB2XYZ();
	    		      	   xyzWtst = xColorimetry.XYZillumCIE("D65");
		    			  }
	    		  	  xColorimetry dstLab = colXYZ[iii][jjj].bradford(xyzWtst , xyzWD50).XYZ22Lab(lichtart);
	    		  	  xColorimetry rctXYZ;
	    		  	  xColorimetry xyzWcol;
		    		  if( ! tmp[0].typeRGB.startsWith("sRGB"))
	    		      	  {rctXYZ = new xColorimetry(rectCol[jjj]).AnyRGB2XYZ(tmpRGB);
	    		      	   xyzWcol = (new xColorimetry(tmpRGB.xW , tmpRGB.yW , 100.0 , "xyY")).xyY2XYZ();
	    		      	  }
	     		  	   else
                          {rctXYZ = new xColorimetry(rectCol[jjj]).sRGB2XYZ();
                           xyzWcol = xColorimetry.XYZillumCIE("D65");
                          }
		    		  xColorimetry rctLab = rctXYZ.bradford(xyzWcol , xyzWD50).XYZ22Lab(lichtart);
	    		      // deltaE compares the template image's own average in rectangle jjj with the
	    		      // aligned test image's average there.
	    		      deltaE[iii][jjj] = rctLab.deltaE1976(dstLab);
                      // deltaEc compares the reference XYZ stored in the file for rectangle jjj,
                      // turned into Lab under the same illuminant without white adaptation, with
                      // the same test colour.
                      xColorimetry srcLab = tmp[0].col[jjj].XYZ22Lab(lichtart);
	    		      deltaEc[iii][jjj] = srcLab.deltaE1976(dstLab);
			    	 }
	    		  if(showImages)
					 {xColorChecker colCheck = new xColorChecker();
    				  // With the check box set, an editor opens per test image on its aligned
    				  // pixels, with the Template marker and the same scale factor.
    				  colCheck.editRectangles(recName , tst[iii].file , tst[iii].mx , tst[iii].my , inpPic , "Template" , f / tf[iii]);
   					  colCheck.exitOnWindow = false;
					 }
		 	 }

	     // Reached only when every image loaded, so an error return above leaves no results file;
	     // with no results name nothing is written.
	     if(resultFil != null)
  		 	{xFile fff = new xFile();
			 fff.open("W" , resultFil);

				 fff.write("Template image file name:      " + tmp[0].file);
				 fff.write("Template image RGB space:      " + tmp[0].typeRGB);
				 fff.write("Template image width:          " + tmp[0].mx);
				 fff.write("Template image height:         " + tmp[0].my);
				 // These Template XYZ lines print the reference colours from the file, not the
				 // averages measured in the template image.
				 for(int jjj = 0 ; jjj < tmp[0].rctCnt ; jjj++)
			    		 {xColorimetry xyz = new xColorimetry(tmp[0].col[jjj]);
			    		  fff.write(xFormat.sprintf("Template rectangle %3d XYZ:    (%7.2f, %7.2f, %7.2f)" , (new xParam()).put(jjj).put(xyz.get(0)).put(xyz.get(1)).put(xyz.get(2))));
			    		 }
			     // Per test image: name, colour space and size, the measured XYZ per rectangle,
			     // then per-rectangle dE with min, max, mean and standard deviation, then the same
			     // for the reference-based dE.
			     for(int iii = 0 ; iii < numTstIma ; iii++)
			     		{fff.write("Test image file name:          " + tst[iii].file);
			     		 fff.write("Test image RGB space:          " + tst[iii].typeRGB);
			     		 fff.write("Test image width:              " + tst[iii].mx);
			     		 fff.write("Test image height:             " + tst[iii].my);
			     		 for(int jjj = 0 ; jjj < tmp[0].rctCnt ; jjj++)
			     		 	{fff.write(xFormat.sprintf("Test rectangle %3d XYZ:        (%7.2f, %7.2f, %7.2f)" , (new xParam()).put(jjj).put(colXYZ[iii][jjj].get(0)).put(colXYZ[iii][jjj].get(1)).put(colXYZ[iii][jjj].get(2))));
			     		 	}
			     		 for(int jjj = 0 ; jjj < tmp[0].rctCnt ; jjj++)
			     		 	{fff.write(xFormat.sprintf("Template rectangle %3d dE: %14.8f"  , (new xParam()).put(jjj).put(deltaE[iii][jjj])));
			     		 	}
			     		 // Min and max start at the extremes; with no rectangles they stay at 1e38
			     		 // and -1e38 and the mean stays 0.
			     		 double mean = 0.0;
			     	     double mi = 1.0e+38;
			     		 double mx = -1.0e+38;
				    	 for(int iiii=0; iiii< tmp[0].rctCnt; iiii++)
							{mean += deltaE[iii][iiii];
							 mi = Math.min(mi , deltaE[iii][iiii]);
							 mx = Math.max(mx , deltaE[iii][iiii]);
							}
				    	 if(tmp[0].rctCnt > 0)
				    	 	mean /= ((double)(tmp[0].rctCnt));
				    	 // Sample standard deviation with n - 1; e.g. dE 1, 2, 3 give mean 2,
				    	 // squared deviations summing to 2, divided by 2 gives 1, root 1; a single
				    	 // rectangle gives 0.
				    	 double std = 0.0;
						 for(int iiii=0; iiii< tmp[0].rctCnt; iiii++)
							{std += Math.pow(mean - deltaE[iii][iiii] , 2.0);
							}
				    	 if(tmp[0].rctCnt > 1)
				    	 	std /= (double)(tmp[0].rctCnt - 1);
			    		 std = Math.sqrt(std);

				    	 fff.write(xFormat.sprintf("Template rectangle min dE: %14.8f" , (new xParam()).put(mi)));
				    	 fff.write(xFormat.sprintf("Template rectangle max dE: %14.8f" , (new xParam()).put(mx)));
				    	 fff.write(xFormat.sprintf("Template rect. mean dE:    %14.8f" , (new xParam()).put(mean)));
				    	 fff.write(xFormat.sprintf("Template rect. stddev. dE: %14.8f" , (new xParam()).put(std)));
			     		 for(int jjj = 0 ; jjj < tmp[0].rctCnt ; jjj++)
			     		 	{fff.write(xFormat.sprintf("Correct rectangle %3d dE:  %14.8f"  , (new xParam()).put(jjj).put(deltaEc[iii][jjj])));
			     		 	}
			     		 mean = 0.0;
			     	     mi = 1.0e+38;
			     		 mx = -1.0e+38;
				    	 for(int iiii=0; iiii< tmp[0].rctCnt; iiii++)
							{mean += deltaEc[iii][iiii];
							 mi = Math.min(mi , deltaEc[iii][iiii]);
							 mx = Math.max(mx , deltaEc[iii][iiii]);
							}
				    	 if(tmp[0].rctCnt > 0)
				    	 	mean /= (double)(tmp[0].rctCnt);
				    	 std = 0.0;
						 for(int iiii=0; iiii< tmp[0].rctCnt; iiii++)
							{std += Math.pow(mean - deltaEc[iii][iiii] , 2.0);
							}
				    	 if(tmp[0].rctCnt > 1)
				    	 	std /= (double)(tmp[0].rctCnt - 1);
			    		 std = Math.sqrt(std);

				    	 fff.write(xFormat.sprintf("Correct rectangle min dE:  %14.8f" , (new xParam()).put(mi)));
				    	 fff.write(xFormat.sprintf("Correct rectangle max dE:  %14.8f" , (new xParam()).put(mx)));
				    	 fff.write(xFormat.sprintf("Correct rectangle mean dE: %14.8f" , (new xParam()).put(mean)));
				    	 fff.write(xFormat.sprintf("Correct rect. stddev.  dE: %14.8f" , (new xParam()).put(std)));
				    	}
					fff.close();
					}
		}


 	/**
 	 * Returns one averaged Color per template rectangle, sampling inpPic as a row-major array mx
 	 * pixels wide after scaling the rectangle corners by f.
 	 */
 	public static Color[] calcMeanColors(xRect tmp , int[] inpPic , int mx , double f)
	 	   {int nx , ny;
	 	    // Channel sums are long because an int sum of 255 per pixel overflows past about 8.4
	 	    // million pixels.
	 	    long r, g, b;
			Color[] rectCol = new Color[tmp.rctCnt];
			for(int iiii = 0; iiii < tmp.rctCnt; iiii++)
   		 		{// Parts of a rectangle outside the image are skipped.
   		 		 // nx and ny are the first and last column, y0 and y1 the first and last row, each
   		 		 // rounded with rint and clamped to the image; e.g. in a 640-wide image a right
   		 		 // edge of 700 becomes 639.
   		 		 nx = Math.max(0 , (int)Math.rint(f * tmp.rct[iiii][0].getX()));
   		 		 ny = Math.min(mx - 1 , (int)Math.rint(f * tmp.rct[iiii][1].getX()));
   		 		 int y0 = Math.max(0 , (int)Math.rint(f * tmp.rct[iiii][0].getY()));
   		 		 // The row count is the array length divided by the width, so the array must hold
   		 		 // whole rows.
   		 		 int y1 = Math.min(inpPic.length / mx - 1 , (int)Math.rint(f * tmp.rct[iiii][1].getY()));
   		 		 r = 0;
   		 		 g = 0;
		 		 b = 0;
		 		 int intens;
    		 	 for(int jjjj = y0 ; jjjj <= y1 ; jjjj++)
	    				{for(int kkkk = nx ; kkkk <= ny ; kkkk++)
	    				 	{intens = (inpPic[kkkk + jjjj * mx]);
	    				 	 // Color(int) takes red from bits 16 to 23, green from 8 to 15 and
	    				 	 // blue from 0 to 7, ignoring the top byte.
	    				 	 Color  col = new Color(intens);
	    				 	 r += col.getRed();
	    				 	 g += col.getGreen();
	    				 	 b += col.getBlue();
	    				 	}
	    				}
		 		 // Each channel mean is rounded with rint; e.g. rectangle (10,20) to (12,21) at f
		 		 // 1 covers 3 by 2 = 6 pixels, and a red sum of 603 gives 100.5, which rint rounds
		 		 // to even, 100.
		 		 r = (long)Math.rint((double)r / ((ny - nx + 1) * (y1 - y0 + 1)));
		 		 g = (long)Math.rint((double)g / ((ny - nx + 1) * (y1 - y0 + 1)));
		 		 b = (long)Math.rint((double)b / ((ny - nx + 1) * (y1 - y0 + 1)));
		 		 Color    comColor = new Color((int)(r) , (int)(g) ,  (int)(b));
		 		 rectCol[iiii] = comColor;
		 		}
           return rectCol;
		}


	/**
	 * Reads the rectangles file through a new xColorChecker at scale 1.0 and returns the template
	 * as a one-element array or all test entries, depending on template.
	 */
	public static xRect[] readRect(String pathFilnam , boolean template)
		   {xRect[] rect = null;
			xColorChecker colCheck = new xColorChecker();
            Properties prop = colCheck.readRectangleFile(pathFilnam , 1.0);
            // Without properties the result stays null; otherwise every numeric key read below
            // must be present and integral, or Integer.parseInt throws NumberFormatException out
            // of this method.
            if(prop != null)

	    		 {if(template)
        			 	 {String strn = "Template";
							  String filnam = prop.getProperty(strn + "ImageFileName");
							  String      typeRGB = prop.getProperty(strn + "ImageRGB");
							  int x = Integer.parseInt(prop.getProperty(strn + "DimensionX"));
							  int y = Integer.parseInt(prop.getProperty(strn + "DimensionY"));
						  	  int crnCnt = Integer.parseInt(prop.getProperty(strn + "CornerCount"));
						  	  xPoint2D[] crn = new xPoint2D[crnCnt];
						  	  for(int iiii = 0 ; iiii < crnCnt ; iiii++)
							      				 {DecimalFormat fmt = new DecimalFormat("0");
							      				  crn[iiii] = new xPoint2D(Integer.parseInt(prop.getProperty(strn + "CornerX" + fmt.format(iiii))) , Integer.parseInt(prop.getProperty(strn + "CornerY" + fmt.format(iiii))));
							      				}
	  						  int rctCnt = Integer.parseInt(prop.getProperty(strn + "RectangleCount"));
	  						  xPoint2D[][] rct = new xPoint2D[rctCnt][2];
							  xColorimetry[] col = new xColorimetry[rctCnt];
					  		  for(int iiii = 0 ; iiii < rctCnt ; iiii++)
			  				     		 {DecimalFormat fmt = new DecimalFormat("0000");
											  rct[iiii][0] = new xPoint2D(Integer.parseInt(prop.getProperty(strn + "TopLeftX" + fmt.format(iiii))) , Integer.parseInt(prop.getProperty(strn + "TopLeftY" + fmt.format(iiii))));
											  rct[iiii][1] = new xPoint2D(Integer.parseInt(prop.getProperty(strn + "BottomRightX" + fmt.format(iiii))) , Integer.parseInt(prop.getProperty(strn + "BottomRightY" + fmt.format(iiii))));
											  double col1 = Double.parseDouble(prop.getProperty(strn + "ColorX" + fmt.format(iiii)));
											  double col2 = Double.parseDouble(prop.getProperty(strn + "ColorY" + fmt.format(iiii)));
											  double col3 = Double.parseDouble(prop.getProperty(strn + "ColorZ" + fmt.format(iiii)));
											  // ColorX, ColorY and ColorZ are stored as XYZ and
											  // become the reference colours behind deltaEc in
											  // eva.
											  col[iiii] = new xColorimetry(col1 , col2 , col3 , "XYZ");
										 }

                              rect = new xRect[1];
	 		           		  rect[0] = new xRect(filnam , typeRGB , x , y , crnCnt , crn , rctCnt , rct , col);
	 		    		 }
	    		  else
		    		 {int   numImage = 0;
					  String[] filnam = new String[MAXTEST];
					  String[] tRGBs = new String[MAXTEST];
					  int[]    x = new int[MAXTEST];
					  int[]    y = new int[MAXTEST];
					  int[]    crnCnts = new int[MAXTEST];
					  xPoint2D[][] crns = new xPoint2D[MAXTEST][];
					  DecimalFormat fmt = new DecimalFormat("0000");
					  String strn = "Test" + fmt.format(numImage);
	    		 	  while(prop.getProperty(strn + "ImageFileName") != null && numImage < MAXTEST)
             	   		 	 		 {filnam[numImage]  = prop.getProperty(strn + "ImageFileName");
             	   		 	 		  tRGBs[numImage]   = prop.getProperty(strn + "ImageRGB");
                                      x[numImage]       = Integer.parseInt(prop.getProperty(strn + "DimensionX"));
                                      y[numImage]       = Integer.parseInt(prop.getProperty(strn + "DimensionY"));
                                      crnCnts[numImage] = Integer.parseInt(prop.getProperty(strn + "CornerCount"));
                                      // A negative corner count is treated as zero, so eva later
                                      // reports the image as having fewer than four corners.
                                      if(crnCnts[numImage] < 0)
                                      	 crnCnts[numImage] = 0;
                                      crns[numImage]      = new xPoint2D[crnCnts[numImage]];
             	   		 	 		 for(int iiii = 0 ; iiii < crnCnts[numImage] ; iiii++)
			  							     		 {DecimalFormat fmt1 = new DecimalFormat("0");
													  crns[numImage][iiii] = new xPoint2D(Integer.parseInt(prop.getProperty(strn + "CornerX" + fmt1.format(iiii))) , Integer.parseInt(prop.getProperty(strn + "CornerY" + fmt1.format(iiii))));
													 }
             	   		 	 		  numImage++;
		 					  		  strn = "Test" + fmt.format(numImage);
             	   		 	 		 }
	                      rect = new xRect[numImage];
	                      for(int iii = 0 ; iii < numImage ; iii++)
	           		       {rect[iii] = new xRect(filnam[iii] , tRGBs[iii] , x[iii] , y[iii] , crnCnts[iii] , crns[iii] , 0 , (xPoint2D[][])null , null);
	           		       }
	           		 }

			 }
			return rect;
			}
	}
