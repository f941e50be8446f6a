/*
 * Runs an ImageJ plugin that, through one dialog, either builds chemical model patterns from a
 * substance list or formula, or ranks the substances closest to measured pattern values, handing
 * the computation to xClosestToCluster. Dialog settings live in static fields, so they survive
 * between invocations. dialogItemChanged copies every control into those fields on each change and
 * starts a short thread that enables or disables controls for the chosen mode. When the dialog is
 * accepted, showDialog itself calls run, which starts a two-second status timer, calls
 * closestCluster and shows the returned report in a text window.
 */
import ij.IJ;
import ij.ImagePlus;
import ij.gui.DialogListener;
import ij.gui.GenericDialog;
import ij.io.OpenDialog;
import ij.plugin.filter.PlugInFilter;
import ij.plugin.frame.Recorder;
import ij.process.ImageProcessor;

import java.awt.AWTEvent;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.Panel;
import java.awt.Point;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.FileReader;
import java.util.Vector;

import javax.swing.Timer;

import xjava.cluster.xClosestToCluster;
import xjava.ij.text.xTextWindow;
import xjava.utilities.xIJprintln;
import xjava.utilities.xImageJhelp;
import xjava.utilities.xInputArgs;
import xjava.utilities.xNonBlockingGenericDialog;

/**
 * Serves as its own dialog listener and as the action listener for the three Edit buttons and the
 * progress timer, so actionPerformed tells them apart by event source.
 */
public class xClosest_Cluster implements PlugInFilter,
                                         DialogListener,
                                         ActionListener {

  /**
   * The two modes of the choice control; doWhatIndex holds the selected position, and the code
   * branches only on 0 and 1.
   */
  private static String[] doWhat = new String[] {
       "Chemical patterns from substance list",
       "Closest substances from chemical pattern list"};
  private static int doWhatIndex = 0;
  /**
   * Path and text inputs are statics that keep the last dialog values for the next invocation;
   * path fields get backslashes turned into slashes whenever they are read from the dialog.
   */
  static String molweiFile = "";
  private static String elements = "";
  /**
   * The Edit buttons are matched by identity in actionPerformed and switched on or off from
   * EnableDisableThread, which can reach them because they are static.
   */
  private static Button editMolButton;
  private static xTextWindow twMol;
  static String chemFile = "";
  private static Button editChemButton;
  private static xTextWindow twChem;
  private static String chemLabel = "";
  private static String chemForm = "";
  static String pattFile = "";
  private static Button editPattButton;
  private static xTextWindow twPatt;
  private static String spatt = "";
  /**
   * Parsed form of spatt: null when the values field is empty, and unchanged from the previous
   * call when parsing throws.
   */
  private static double[] patt = null;
  /**
   * These defaults equal the texts dialogItemChanged writes back when either numeric field is
   * cleared, -1 for the distance and 0 for the count.
   */
  private static double maxMatch = -1;
  private static int cntMatch = 0;
  private static boolean doAtomRatOnly = false;
  private static boolean doFktCorr = true;
  private static boolean doOffCorr = false;
  private static boolean doDisp = false;
  private static String plotFilPath = "";

  /** 
   *  Constructor of the class
   */
  public xClosest_Cluster() {}

  /**
   * The open dialog; listeners and actionPerformed reach its controls through it by position in
   * its field vectors.
   */
  GenericDialog gd;

  /** 
   *  Setup and dialog invokation
   */
  public int setup(String arg, ImagePlus impl) {
    // showDialog runs the computation itself and then returns false on every path, so setup
    // returns DONE and ImageJ does not call run a second time.
    if (!showDialog(impl)) return DONE;
    return NO_CHANGES|NO_UNDO|DOES_ALL;
  }

  /** 
   *  Runs the plugin and shows the resulting report
   */
  public void run(ImageProcessor ip) {

    IJ.showStatus("closest cluster...");
    IJ.showProgress(0, 100);

    // Fires every 2000 ms with this object as listener; actionPerformed recognises the timer as
    // source and shows the mode text at 50 percent until stop is called below.
    monitor = new Timer(2000,this);
    monitor.start();

    // A null or empty result opens no report window.
    String s = closestCluster();
    if ((s != null) && (s.length() != 0)) {
      new xTextWindow("report info",s,1200,600);
    }
    monitor.stop();
    IJ.showStatus("");
    IJ.showProgress(100, 100);
  }

  /**
   * Printer handed to xClosestToCluster as its output stream for each run, created with a fixed
   * header text.
   */
  private xIJprintln ijps = null;

  /** 
   *  Generates chemical patterns or finds the closest substances
   *
   *  @return report text, or null on error
   */
  private String closestCluster() {

    // Both checks use trimmed text, so fields holding only spaces count as empty.
    if (molweiFile.trim().length() == 0) {
      IJ.error("Error","Please provide a file containing \n"+
               "a list of molar weights of all elements!");
      return null;
    }

    if ((chemFile.trim().length() == 0) && (chemForm.trim().length() == 0)) {
      IJ.error("Error","Please provide at least one chemical formula \n"+
               "or a file containing chemical patterns!");
      return null;
    }

    String s = "";
    // centers and buffer are passed unchanged to both library calls below.
    double[] centers = null;
    int[] buffer = new int[] {1024,1024};
    boolean isCluster = false;
    boolean isSingleSpline = false;
    boolean isClosest = true;
    // Static settings on xClosestToCluster are assigned before every run, so both calls below see
    // them.
    xClosestToCluster.exitOnClose = false;

    ijps = new xIJprintln("Predefined centers: ");
    xClosestToCluster.ps = ijps;

    // Only a typed formula triggers this step; a null result aborts the whole run.
    if ((chemForm != null) && (chemForm.length() > 0)) {
      IJ.showStatus("get molar weights of all elements in chemical formula");
      s = xClosestToCluster.generateMolarWeights(chemForm,molweiFile,
            elements,centers,plotFilPath,buffer,
            isCluster,doAtomRatOnly,doDisp);
      if (s == null) {
        return null;
      }
    }

    // Always true here, because the check above already returned unless the file or the formula is
    // non-empty.
    if (((xClosest_Cluster.chemFile != null) &&
        (xClosest_Cluster.chemFile.length() > 0))
          ||
        ((chemForm != null) && (chemForm.length() > 0))) {

      IJ.showStatus("get molar weights of all entries of the list of "+
                    "chemical pattern phases");
      // The local copies shadow the statics, so nulling them changes only what is passed on; with
      // a formula "SiO2" and a file "list.txt", the file is passed as null because the formula
      // takes precedence.
      String chemFile = xClosest_Cluster.chemFile;
      if (chemFile.length() == 0) {
        chemFile = null;
      }
      if (chemForm.trim().length() > 0) {
        chemFile = null;
      }
      double[] patt = xClosest_Cluster.patt;
      String pattFile = xClosest_Cluster.pattFile.trim();
      if (pattFile.length() == 0) {
        pattFile = null;
      }
      // Typed single-point values take precedence over the pattern file; in matching mode their
      // count must equal the number of parsed elements, so three values against two elements are
      // rejected.
      if ((xClosest_Cluster.patt != null) && (xClosest_Cluster.patt.length > 0)) {
        pattFile = null;
        if (doWhatIndex == 1) {
          String[] el = xClosestToCluster.parseEl(elements);
          if (xClosest_Cluster.patt.length != el.length) {
            IJ.error("Error","Number of entries in values for one single "+
                     "data point ("+xClosest_Cluster.patt.length+") "+
                     "\ndoes not match number of elements ("+el.length+")!");
            return null;
          }
        }
      }
      // Generating patterns needs no measured data, so both data sources are dropped and the
      // single-spline flag is set.
      if (doWhatIndex == 0) {
        pattFile = null;
        patt = null;
        isSingleSpline = true;
      }
      boolean doProduct = false;
      // Returns an array whose first entry is the report text and whose second lists labels not
      // found.
      Object[] o = xClosestToCluster.generateMolarMatch(chemFile,pattFile,patt,
                                                        chemLabel,chemForm,
                                                        molweiFile,elements,
                                                        centers,plotFilPath,
                                                        buffer,cntMatch,
                                                        maxMatch,
                                                        doFktCorr,doOffCorr,
                                                        isCluster,
                                                        isSingleSpline,
                                                        doAtomRatOnly,
                                                        doProduct, doDisp,
                                                        isClosest);

      // This report replaces any text returned earlier by generateMolarWeights.
      s = (String) o[0];

      String missing = (String) o[1];
      // Missing labels are reported but do not stop the run; the report is still returned if
      // present.
      if (missing.length() > 0) {
        IJ.error("Error","The following labels are not available in \n\""+
                 chemFile+"\": \n\""+missing+"\"");
      }
      if (s == null) {
        return null;
      }
    }

    return s;
  }

  private Timer monitor;

  /** 
   *  Shows the dialog
   *  
   *  @param    impl    ImagePlus
   */
  private boolean showDialog(ImagePlus impl) {
    // A plain GenericDialog is used while recording or running a macro, otherwise the non-blocking
    // variant.
    if (Recorder.record || IJ.macroRunning()) {
      gd = new GenericDialog("Closest cluster");
    } else {
      gd = new xNonBlockingGenericDialog("Closest cluster");
    }
    // The add order fixes the indices used elsewhere: string fields 0 molar weights, 1 elements, 2
    // chemical file, 3 labels, 4 formula, 5 pattern file, 6 values, 7 plot path; numeric fields 0
    // distance, 1 count; checkboxes 0 atomic ratio, 1 factor, 2 offset, 3 display. Inserting a
    // control shifts them.
    gd.addChoice("Find what",doWhat,doWhat[doWhatIndex]);
    // The negative bottom inset pulls the next component up by 34 pixels, so each Edit button
    // overlaps the row of the path field added after it.
    Insets insets = new Insets(0,0,-34,0);
    editMolButton = new Button("Edit");
    editMolButton.addActionListener(this);
    Panel butpan0 = new Panel();
    editMolButton.setEnabled(true);
    butpan0.add(editMolButton);
    gd.addPanel(butpan0,GridBagConstraints.EAST,insets);
    gd.addStringField("Molar weights file: path to text file "+
                      "containing a list of molar weights of all elements",
                      molweiFile.replace('\\','/'),80);
    gd.addStringField("Considered chemical elements (space separated)",
                      elements,80);
    editChemButton = new Button("Edit");
    editChemButton.addActionListener(this);
    Panel butpan1 = new Panel();
    editChemButton.setEnabled(true);
    butpan1.add(editChemButton);
    gd.addPanel(butpan1,GridBagConstraints.EAST,insets);
    gd.addStringField("Chemical pattern file: path to text file "+
                      "containing a list of chemical pattern phases",
                      chemFile.replace('\\','/'),80);
    gd.addStringField("Labels for chemical substances, space separated",
                      chemLabel,80);
    gd.addStringField("Formula for chemical substance",
                      chemForm,80);
    editPattButton = new Button("Edit");
    editPattButton.addActionListener(this);
    Panel butpan2 = new Panel();
    editPattButton.setEnabled(true);
    butpan2.add(editPattButton);
    gd.addPanel(butpan2,GridBagConstraints.EAST,insets);
    gd.addStringField("Pattern data file: path to text file "+
                      "containing a list of data values",
                      pattFile.replace('\\','/'),80);
    gd.addStringField("Values for one single pattern data point, "+
                      "comma separated",
                      spatt,80);
    // Zero decimals make both numbers display as integers; the count is later cast to int.
    gd.addNumericField("Maximal error distance from the first ranked candidate",
                       maxMatch,0,16,"");
    gd.addNumericField("Number of first templates considered as candidates",
                       cntMatch,0,16,"");
    gd.addCheckbox("Instead of molar weights, consider atomic ratio only?",
                   doAtomRatOnly);
    gd.addCheckbox("Factor correction prior to optimization (default and "+
                   "recommended)?",
                   doFktCorr);
    gd.addCheckbox("Offset correction prior to optimization (not default "+
                   "and questionable)?",
                   doOffCorr);
    gd.addCheckbox("Display plots?",
                   doDisp);
    gd.addStringField("Plot graphics to this file (extension .png or .eps)",
                      plotFilPath,80);

    // The help button shows hlpText, whose numbered items follow the dialog's field order.
    hlp = new xImageJhelp(gd,hlpText);

    hlp.createHelpButton();
    // Registering the listener makes every control change refresh the statics and the enabled
    // states.
    gd.addDialogListener(this);
    gd.showDialog();
    if (gd.wasCanceled())
      return false;
    // Rejects the dialog when a numeric field holds text that cannot be parsed, without running.
    if (gd.invalidNumber()) {
      IJ.error("Error", "Invalid input number");
      return false;
    }

    IJ.register(this.getClass()); // protect static class variables
                                  // (filter parameters) from
                                  // garbage collection
    run(null); // apply filter to input: these lines ensure that changes made
               // are stored in the variables (input data) and that these
               // changes are considered at next plugin invocation
    return false;
  }

  /** 
   *  Help text shown by the dialog's help button
   */
  private xImageJhelp hlp;
  /**
   * Each numbered entry describes one dialog control in the order they are added.
   */
  private String hlpText =
  "This plugin provides an engine for finding the closest vector from \n"+
  "a set of N-dimensional vectors (i.e. cluster centers from training \n"+
  "vectors) to a candidate vector.  Thus given a set of cluster centers, \n"+
  "the program provides the most probable cluster membership.\n"+
  "\n"+
  "The following arguments are available:\n"+
  " 1 - Find what: either calculate closest substances from a list of \n" +
  "     chemical data patterns, or calculate the chemical model patterns \n"+
  "     from a list of given substances.\n"+
  " 2 - Molar weights file: path to text file containing a list of molar \n"+
  "     weights of all elements.\n"+
  " 3 - Considered chemical elements (space separated): chemical elements \n"+
  "     that are being considered for the proposed phase (separated by \n"+
  "     spaces).\n"+
  " 4 - Chemical pattern file: path to text file containing a list of \n"+
  "     chemical pattern phases.\n"+
  " 5 - Labels for chemical substances, space separated: chemical labels, \n"+
  "     space separated (e.g. \"Albite Quartz\").\n"+
  " 6 - Formula for chemical substance: some given chemical formula.\n"+
  " 7 - Pattern data file: path to text file containing a list of data \n"+
  "     values of given pattern data.\n"+
  " 8 - Values for one single pattern data point, comma separated: \n"+
  "     template data (e.g. EDX) values for one single point (for seeking \n"+
  "     the most closely located chemical phases).\n"+
  " 9 - Maximal error distance from the first ranked candidate: maximal \n"+
  "     error distance any serious candiate is allowed deviate from the \n"+
  "     first ranked candidate after matching.\n"+
  "10 - Number of first templates considered as candidates: count of first \n"+
  "     templates that are being considered as serious candidates after \n"+
  "     matching.\n"+
  "11 - Instead of molar weights, consider atomic ratio only? usually, the \n"+
  "     matches and the generation of training vectors assume data \n"+
  "     representing molar weights.  If this option is checked, just the \n"+
  "     atomic ratio (i.e. the element counts) is being considered only.\n"+
  "12 - Factor correction prior to optimization (default and recommended)? \n"+
  "     perform multiplication of the data values by the optimal factor \n"+
  "     prior to pattern matching.\n"+
  "13 - Offset correction prior to optimization (not default and \n"+
  "     questionable)? perform addition of the optimal offset to the data \n"+
  "     values prior to pattern matching.\n"+
  "14 - Display plots? display graphics plots.\n"+
  "15 - Plot graphics to this file (extension .png or .eps): path to file \n"+
  "     if display should be redirected to a PNG or EPS plot, respectively.\n";

  /** 
   *  Arguments register the action that is presently being performed
   *  
   *  @param    gd        GenericDialog
   *  @param    e         event
   *  @return             true if successful
   */
  public boolean dialogItemChanged(GenericDialog gd, AWTEvent e) {

    // A null event skips the field cleanup and only reads the values.
    if (e != null) {

      int i = e.getID();
      // 900 is the AWT text-value-changed event id, so the cleanup runs only for typing into text
      // fields.
      if (i == 900) {

        // String field 6 is the single-point values field.
        Vector sf = this.gd.getStringFields();
        TextField it = (TextField) sf.elementAt(6);
        if (it == e.getSource()) {
          spatt = ((TextField) sf.elementAt(6)).getText().trim();

          // Spaces become commas and runs of commas collapse, so "1  2 3" becomes "1,,2,3" and
          // then "1,2,3", which is written back into the field.
          if (spatt.indexOf(' ') >= 0) {
            spatt = spatt.replace(' ',',');
            while (spatt.indexOf(",,") >= 0) {
              spatt = spatt.substring(0,spatt.indexOf(",,")) +
                      spatt.substring(spatt.indexOf(",,")+1);
            }
            // A leading comma remains only if the text began with one, as ", 1 2" becomes ",1,2"
            // and then "1,2".
            if (spatt.charAt(0) == ',') {
              spatt = spatt.substring(1);
            }
            ((TextField) sf.elementAt(6)).setText(spatt);
          }
        }
        // Clearing either numeric field puts its default text back, which keeps the dialog from
        // reporting an invalid number.
        Vector nf = this.gd.getNumericFields();
        for (int j=0; j<=1; j++) {
          TextField numtxt = (TextField) nf.elementAt(j);
          if (numtxt == e.getSource()) {
            if (((TextField) nf.elementAt(j)).getText().trim().length() == 0) {
              if (j == 0) {
                ((TextField) nf.elementAt(j)).setText("-1");
              } else if (j == 1) {
                ((TextField) nf.elementAt(j)).setText("0");
              }
            }
          }
        }

      }
    }

    // GenericDialog keeps a separate read counter per control type, so only the order within each
    // type must match the add order in showDialog.
    doWhatIndex = gd.getNextChoiceIndex();
    doAtomRatOnly = gd.getNextBoolean();
    doFktCorr = gd.getNextBoolean();
    doOffCorr = gd.getNextBoolean();
    doDisp = gd.getNextBoolean();

    molweiFile = gd.getNextString().replace('\\','/');
    elements = gd.getNextString();

    chemFile = gd.getNextString().replace('\\','/');
    chemLabel = gd.getNextString();
    chemForm = gd.getNextString();

    pattFile = gd.getNextString().replace('\\','/');
    spatt = gd.getNextString();
    // A parse failure shows an error but keeps the earlier array in patt.
    if (spatt.length() > 0) {
      try {
        patt = xInputArgs.parseNvariables(spatt);
      } catch (Exception ex) {
        IJ.error("Error","Invalid data format "+"\""+spatt+"\"");
      }
    } else {
      patt = null;
    }

    plotFilPath = gd.getNextString();
    maxMatch = gd.getNextNumber();
    cntMatch = (int) gd.getNextNumber();

    // Each event starts a new thread with a snapshot of the values just read, so the enabling
    // rules see a consistent set.
    new xClosest_Cluster.EnableDisableThread(doWhatIndex,chemForm,
                                             pattFile,patt,plotFilPath,
                                             doDisp,this.gd).start();

    return true;
  }

  /**
   * Applies the per-mode enabling rules to the dialog's controls, addressed by the indices fixed
   * in showDialog.
   */
  private static class EnableDisableThread extends Thread {

    private int doWhatIndex = 0;
    private String chemForm = "";
    private String pattFile = "";
    private double[] patt = null;
    private String plotFilPath = "";
    private boolean doDisp = false;
    private GenericDialog gd = null;

    /**
     * Stores copies of the settings so the thread does not read the statics while the dialog
     * updates them.
     */
    public EnableDisableThread(int whatInd, String cf, String pf, double[] pvs, String plt, boolean dpl, GenericDialog dlg) {
      this.doWhatIndex = whatInd;
      this.chemForm = cf;
      this.pattFile = pf;
      this.patt = pvs;
      this.plotFilPath = plt;
      this.doDisp = dpl;
      this.gd = dlg;
    }

    public void run() {

      Vector cf = gd.getCheckboxes();
      Vector nf = gd.getNumericFields();
      Vector sf = gd.getStringFields();

      // In both modes a typed formula disables the chemical file field and its Edit button.
      if ((chemForm != null) && (chemForm.length() > 0)) {
        ((TextField) sf.elementAt(2)).setEnabled(false);
        editChemButton.setEnabled(false);
      } else {
        ((TextField) sf.elementAt(2)).setEnabled(true);
        editChemButton.setEnabled(true);
      }

      // Pattern generation needs no measured data, so the data fields, numeric fields, plot path
      // and correction checkboxes are disabled; the label field is disabled only when a formula is
      // given.
      if (doWhatIndex == 0) {

        editPattButton.setEnabled(false);
        if ((chemForm != null) && (chemForm.length() > 0)) {
          ((TextField)sf.elementAt(3)).setEnabled(false); 
          editChemButton.setEnabled(false);
        } else {
          ((TextField)sf.elementAt(3)).setEnabled(true); 
          editChemButton.setEnabled(true);
        }

        ((TextField) sf.elementAt(4)).setEnabled(true);
        ((TextField) sf.elementAt(5)).setEnabled(false);
        ((TextField) sf.elementAt(6)).setEnabled(false);
        ((TextField) sf.elementAt(7)).setEnabled(false);
        ((TextField) nf.elementAt(0)).setEnabled(false);
        ((TextField) nf.elementAt(1)).setEnabled(false);
        ((Checkbox) cf.elementAt(1)).setEnabled(false);
        ((Checkbox) cf.elementAt(2)).setEnabled(false);

      } else if (doWhatIndex == 1) {

        ((TextField) sf.elementAt(3)).setEnabled(false);
        ((TextField) sf.elementAt(4)).setEnabled(false);
        // In matching mode the labels and formula fields are disabled; typed values disable the
        // pattern file field and its Edit button.
        if ((patt != null) && (patt.length > 0)) {
          ((TextField) sf.elementAt(5)).setEnabled(false);
          editPattButton.setEnabled(false);
        } else {
          ((TextField) sf.elementAt(5)).setEnabled(true);
          editPattButton.setEnabled(true);
        }
        ((TextField) sf.elementAt(6)).setEnabled(true);
        // The plot path field is enabled only while plot display is checked.
        if (doDisp) {
          ((TextField) sf.elementAt(7)).setEnabled(true);
        } else {
          ((TextField) sf.elementAt(7)).setEnabled(false);
        }
        ((TextField) nf.elementAt(0)).setEnabled(true);
        ((TextField) nf.elementAt(1)).setEnabled(true);
        ((Checkbox) cf.elementAt(1)).setEnabled(true);
        ((Checkbox) cf.elementAt(2)).setEnabled(true);

      }
    }
  }

  /** 
   *  Opens some file into some xTextWindow
   *  
   *  @param   defPath  default path
   *  @param   tw       text window
   *  @return           selected path or empty String
   */
  public String openFile(String defPath, xTextWindow tw) {
    // The chooser starts at the given default path; directory and file name are read back
    // separately.
    OpenDialog od = new OpenDialog("Open Text File...", defPath);
    String directory = od.getDirectory();
    String name = od.getFileName();
    // A cancelled chooser yields an empty string, and the caller stores that in place of the
    // previous path.
    if (name == null) return "";
    defPath = (directory + name).replace('\\','/').trim();
    IJ.showStatus("Opening: " + defPath);
    try {
      // Reads the whole file into the text window; on failure the error is shown and the chosen
      // path is still returned, with the window left untitled.
      BufferedReader r = new BufferedReader(new FileReader(directory+name));
      tw.load(r);
      r.close();
    } catch (Exception e) {
      IJ.error(e.getMessage());
      return defPath;
    }
    tw.getTextPanel().setTitle(name);
    tw.setTitle(name);
    IJ.showStatus("");
    return defPath;
  }
  
  /** 
   *  Generic action.
   *  
   *  @param    e        event
   */
  public void actionPerformed(ActionEvent e) {
    // Each Edit button opens an empty editor, loads the chosen file into it and stores the chosen
    // path in the matching static.
    if (e.getSource() == editMolButton) {
      twMol = new xTextWindow("Edit "+molweiFile,"",800,500);
      // The editor is moved 500 pixels right and 8 down from where it first appeared.
      Point loc = twMol.getLocationOnScreen();
      int x = (int) loc.getX() + 500;
      int y = (int) loc.getY() + 8;
      twMol.setLocation(x,y);
      molweiFile = openFile(molweiFile,twMol);
      // Closing the editor copies the stored path into string field 0 unless it is empty, so a
      // cancelled choice leaves the dialog text as it was.
      twMol.addWindowListener(new WindowAdapter() {
        public void windowClosing(WindowEvent e) {
          Vector sf = gd.getStringFields();
          if (molweiFile.length() > 0) {
            ((TextField) sf.elementAt(0)).setText(molweiFile);
          }
        }
      });
    } else if (e.getSource() == editChemButton) {
      twChem = new xTextWindow("Edit "+chemFile,"",800,500);
      Point loc = twChem.getLocationOnScreen();
      int x = (int) loc.getX() + 500;
      int y = (int) loc.getY() + 8;
      twChem.setLocation(x,y);
      chemFile = openFile(chemFile,twChem);
      twChem.addWindowListener(new WindowAdapter() {
        public void windowClosing(WindowEvent e) {
          Vector sf = gd.getStringFields();
          if (chemFile.length() > 0) {
            ((TextField) sf.elementAt(2)).setText(chemFile);
          }
        }
      });
    } else if (e.getSource() == editPattButton) {
      twPatt = new xTextWindow("Edit "+pattFile,"",800,500);
      Point loc = twPatt.getLocationOnScreen();
      int x = (int) loc.getX() + 500;
      int y = (int) loc.getY() + 8;
      twPatt.setLocation(x,y);
      pattFile = openFile(pattFile,twPatt);
      twPatt.addWindowListener(new WindowAdapter() {
        public void windowClosing(WindowEvent e) {
          Vector sf = gd.getStringFields();
          if (pattFile.length() > 0) {
            ((TextField) sf.elementAt(5)).setText(pattFile);
          }
        }
      });
    } 
    // Checked separately from the button branches, since the timer is another source handled by
    // this listener.
    if (e.getSource() == monitor) {
      String text;
      int progress;
      // Both modes report the same fixed 50 percent; any other index clears progress to 0 without
      // changing the status text.
      switch (doWhatIndex) {
        case 0: 
            text = "chemical patterns from substance list";
            progress = 50;
            break;
        case 1: 
            text = "closest substances from chemical pattern list";
            progress = 50;
            break;
        default: 
            text = "";
            progress = 0;
            break;
      }
      if (text.length() > 0) {
        IJ.showStatus(text);
      }
      IJ.showProgress(progress, 100);
    }
  }
}
