/*
 * Swing window that approximates pi to a user-chosen number of decimal places with one of seven
 * methods picked in a combo box. The Go handler checks the digit count, sets the shared running
 * flag and starts an xPiThread worker, which calls the chosen calc method by combo index. Each
 * method loops until its value stops changing at its working scale, or until Cancel clears
 * running. Intermediate values reach the event thread through showPartial in red, and a run that
 * ends by itself is shown in green. The static helpers sqrt, round and compareStrings supply
 * square roots, decimal rounding and the marking of settled leading digits.
 */
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.math.BigDecimal;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public class xPiApplet extends JFrame {

  /**
   * Initial frame size in pixels; init derives the Cancel button position and scroll pane size
   * from it with the same offsets that ComponentResizeListener reapplies on each resize.
   */
  private int TOTWIDTH  = 640;
  private int TOTHEIGHT = 150;
  private JLabel       jlabel1      = new JLabel();
  private JTextField   jtextfield1  = new JTextField();
  private JButton      jbutton1     = new JButton();
  private JLabel       jlabel2      = new JLabel();
  private JComboBox    jCombo1      = new JComboBox();
  /**
   * Package-visible, like the next three fields, so the resize and close listeners can reach them.
   */
  JButton              jbutton2     = new JButton();
  JScrollPane          jscrollpane1 = new JScrollPane();
  JTextArea            jtextarea1   = new JTextArea();
  JFrame               frame        = this;

  //--- für das Berechnen im Thread ---------------------------------------------------
  private xPiThread    pthr         = null;
  /**
   * Shared between the Swing event thread and the worker. Cancel clears it, every calculation loop
   * checks it each pass, the Go handler sets it before starting the worker, and the worker clears
   * it on a normal finish.
   */
  private boolean      running      = false;
  /**
   * The order must match the case indexes in xPiThread.run, which dispatch on the combo's selected
   * index, e.g. index 6 runs calcMonteCarlo.
   */
  private String[]     calcType     = {"Vieta",
                                       "Wallis",
                                       "Gregory",
                                       "Euler A",
                                       "Euler B",
                                       "Euler C",
                                       "MonteCarlo"};
  /**
   * The worker swaps this between the wait and default cursor around each run.
   */
  private Cursor       currcurs     = Cursor.getDefaultCursor();
  /** Newest {label, text} of the worker that still waits for the event thread; null when none. */
  private final AtomicReference<String[]> toShow = new AtomicReference<>();

//-----------------------------------------------------------------------------------------
  public static void main(String[] args) {
    // The constructor builds and shows the window itself, so no reference is kept.
    new xPiApplet();
  }

//-----------------------------------------------------------------------------------------
  public xPiApplet() {

    try {
      // Look-and-feel failures are ignored so the window still opens with the default look; a
      // failure in init is only printed.
      try {UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());}
      catch (Exception e) {}
      init();
      setVisible(true);
    }
    catch (Exception ex) {ex.printStackTrace();}
  }

//-----------------------------------------------------------------------------------------
  @SuppressWarnings("unchecked")
  public void init() throws Exception {

    this.jlabel1.setSize(new Dimension(150, 32));
    this.jlabel1.setLocation(new Point(0, 0));
    this.jlabel1.setVisible(true);
    this.jlabel1.setText("Anzahl Stellen Genauigkeit:");
    this.jtextfield1.setLocation(new Point(150, 0));
    this.jtextfield1.setVisible(true);
    this.jtextfield1.setSize(new Dimension(50, 32));
    this.jbutton1.setSize(new Dimension(70, 32));
    this.jbutton1.setLocation(new Point(200, 0));
    this.jbutton1.setVisible(true);
    this.jbutton1.setText("Go");
    this.jlabel2.setSize(new Dimension(150, 32));
    this.jlabel2.setLocation(new Point(290, 0));
    this.jlabel2.setVisible(true);
    this.jlabel2.setText("");
    this.jCombo1.setSize(new Dimension(100, 32));
    this.jCombo1.setLocation(new Point(440, 0));
    this.jCombo1.setVisible(true);
    this.jCombo1.setBackground(Color.white);

    for (int i = 0; i<this.calcType.length; i++)  this.jCombo1.addItem(this.calcType[i]);

    this.jbutton2.setSize(new Dimension(90, 32));
    // 100 px from the right edge, the offset the resize listener also uses; the scroll pane starts
    // at y 35, just below the 32 px control row.
    this.jbutton2.setLocation(new Point(this.TOTWIDTH-100, 0));
    this.jbutton2.setVisible(true);
    this.jbutton2.setText("Cancel");
    this.jscrollpane1.setSize(new Dimension(this.TOTWIDTH-9, this.TOTHEIGHT-63));
    this.jscrollpane1.setLocation(new Point(0, 35));
    this.jscrollpane1.setVisible(true);
    this.jscrollpane1.getViewport().add(this.jtextarea1);
    this.jtextarea1.setVisible(true);
    this.jtextarea1.setLineWrap(true);
    this.setSize(this.TOTWIDTH, this.TOTHEIGHT);
    // Null layout, so every component keeps the absolute bounds set above, which is why resizing
    // needs the explicit listener.
    this.getContentPane().setLayout(null);
    this.setTitle("Pi Calculator");
    this.getContentPane().add(this.jlabel1, null);
    this.getContentPane().add(this.jtextfield1, null);
    this.getContentPane().add(this.jbutton1, null);
    this.getContentPane().add(this.jlabel2, null);
    this.getContentPane().add(this.jCombo1, null);
    this.getContentPane().add(this.jbutton2, null);
    this.getContentPane().add(this.jscrollpane1, null);


    // The Windows look exists only on Windows; elsewhere the current look stays.
    try {UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");}
    catch (Exception e) {}
    // Reapplies the current look to the components already created above.
    SwingUtilities.updateComponentTreeUI(this);

    this.addWindowListener(new WindowCloseListener(this));
    this.addComponentListener(new ComponentResizeListener(this));

    //--- Button Cancel -----------------------------------------------------------------
    this.jbutton2.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // One button with two roles: during a run it only clears the flag, which each calculation
        // loop sees on its next pass; when idle it ends the program.
        if (running) running = false;
        else         System.exit(0);
      }
    });

    //--- Button Go ---------------------------------------------------------------------
    this.jbutton1.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {

        int stellen = 0;

        // Non-numeric input leaves stellen at 0, so the range check below clears the field and
        // returns; valid counts are 1 to 99999, e.g. "20" starts a run while "0" or "100000" do
        // not.
        try {stellen = Integer.parseInt(jtextfield1.getText());}
        catch (Exception ex) {jtextfield1.setText("");}

        if (stellen <= 0 || stellen > 99999) {
          jtextfield1.setText("");
          return;
        }

        // A Go press while a worker is running is ignored, so this handler starts at most one
        // worker at a time.
        if (!running) {
          running = true;
          pthr = new xPiThread(xPiApplet.this, stellen);
          pthr.start();
        }
      }
    });
  }

//-----------------------------------------------------------------------------------------
  @SuppressWarnings("unused")
  private static class xPiThread extends Thread {

    public int stellen;
    private final xPiApplet applet;

    // ----------------------------------------------------------------------------------------
    public xPiThread(xPiApplet applet, int stel) {
        this.applet  = applet;
        this.stellen = stel;
    }

    @Override
    // ----------------------------------------------------------------------------------------
    public void run() {

      // running is set by the Go handler before this thread starts.
      applet.currcurs = new Cursor(Cursor.WAIT_CURSOR);
      applet.frame.getContentPane().setCursor(applet.currcurs);

      String txt = "";

      switch (applet.jCombo1.getSelectedIndex())
      {
        case 0  : txt = applet.calcPiVieta       (this.stellen, applet.jtextarea1, applet.jlabel2, applet.frame); break;
        case 1  : txt = applet.calcPiWallis      (this.stellen, applet.jtextarea1, applet.jlabel2, applet.frame); break;
        case 2  : txt = applet.calcPiGregory     (this.stellen, applet.jtextarea1, applet.jlabel2, applet.frame); break;
        case 3  : txt = applet.calcPiEuler1      (this.stellen, applet.jtextarea1, applet.jlabel2, applet.frame); break;
        case 4  : txt = applet.calcPiEuler2      (this.stellen, applet.jtextarea1, applet.jlabel2, applet.frame); break;
        case 5  : txt = applet.calcPiEuler3      (this.stellen, applet.jtextarea1, applet.jlabel2, applet.frame); break;
        case 6  : txt = applet.calcMonteCarlo    (this.stellen, applet.jtextarea1, applet.jlabel2, applet.frame); break;
      }
      
      // Only a run that finished on its own is marked green. After Cancel the last red partial
      // value stays. Like every display update of the worker it is made on the event thread.
      if (applet.running) {
        final String result = txt;
        SwingUtilities.invokeLater(() -> { applet.jtextarea1.setText(result); applet.jtextarea1.setForeground(Color.green); });
        // Cleared after the final text is queued, so the next Go can start a new worker and a
        // later Cancel press exits instead of cancelling.
        applet.running = false;
      }
      
      // Restored whether the run finished or was cancelled.
      applet.currcurs = Cursor.getDefaultCursor();
      applet.frame.getContentPane().setCursor(applet.currcurs);
    }
  } // End: Thread

//-----------------------------------------------------------------------------------------
  public String calcPiVieta(int stellen, JTextArea txt, JLabel lab, JFrame frm){

    System.out.println("Vieta");
    // Queued on the event thread before any partial result of this worker, so the clearing cannot
    // overwrite them.
    SwingUtilities.invokeLater(() -> txt.setText(""));

    @SuppressWarnings("unused")
    long starttime = System.currentTimeMillis();

    // cycle starts at -1 so the first comparison with pi differs and the loop runs at least once
    // when running is set.
    BigDecimal cycle = new BigDecimal("-1");
    BigDecimal pi    = new BigDecimal("1");
    BigDecimal sqrt  = new BigDecimal("0");
    int nr           = 0;
    String hpi       = "";
    String upi       = "";

    // Stops once a pass leaves pi unchanged at scale stellen+4, or when Cancel clears running.
    while(pi.compareTo(cycle) != 0 && running) {

      cycle = pi;
      // Nested radicals sqrt(2), sqrt(2+sqrt(2)), and so on; pi holds the running product of
      // 2/radical, which tends to pi/2, hence the doubling below.
      sqrt  = sqrt(sqrt.add(new BigDecimal("2")), stellen+4);
      pi    = pi.multiply(new BigDecimal("2")).divide(sqrt, stellen+4, BigDecimal.ROUND_HALF_UP);
      nr++;

      hpi = "" + round(pi.multiply(new BigDecimal("2")), stellen);

      // Length of the common prefix with the previous displayed value; the space inserted there
      // marks the settled digits, e.g. "3.1415" after "3.1426" shows as "3.14 15".
      int vg = compareStrings(hpi, upi);
      if (vg >= 0)
          showPartial(lab, "Iteration Nr.: " + nr, txt, hpi.substring(0, vg) + " " + hpi.substring(vg));
      
      upi = hpi;
    }

    return hpi;
  }

//-----------------------------------------------------------------------------------------
  public String calcPiWallis(int stellen, JTextArea txt, JLabel lab, JFrame frm){

    System.out.println("Wallis");
    SwingUtilities.invokeLater(() -> txt.setText(""));

    @SuppressWarnings("unused")
    long starttime = System.currentTimeMillis();

    BigDecimal cycle = new BigDecimal("-1");
    BigDecimal pi    = new BigDecimal("1");
    int nr           = 0;
    String hpi       = "";

    while(pi.compareTo(cycle) != 0 && running) {

      cycle = pi;

      // n = 2, 4, 6, and so on; each pass multiplies by n*n/((n-1)(n+1)), so the product tends to
      // pi/2 and is doubled for display.
      BigDecimal n  = new BigDecimal(new Integer(2*(nr + 1)).toString());
      BigDecimal n1 = n.subtract(new BigDecimal("1"));
      BigDecimal n3 = n.add(new BigDecimal("1"));

      // Both divisions use scale stellen+6, keeping guard digits beyond the stellen that are
      // shown.
      pi = pi.multiply(n).multiply(n)
             .divide(n1, stellen + 6, BigDecimal.ROUND_HALF_UP)
             .divide(n3, stellen + 6, BigDecimal.ROUND_HALF_UP);

      nr++;

      hpi = "" + round(pi.multiply(new BigDecimal("2")), stellen);

      showPartial(lab, "Iteration Nr.: " + nr, txt, hpi);
    }

    return hpi;
  }

//-----------------------------------------------------------------------------------------
  public String calcPiGregory(int stellen, JTextArea txt, JLabel lab, JFrame frm){

    System.out.println("Gregory");
    SwingUtilities.invokeLater(() -> txt.setText(""));

    @SuppressWarnings("unused")
    long starttime = System.currentTimeMillis();

    BigDecimal cycle = new BigDecimal("-1");
    BigDecimal pi    = new BigDecimal("1");
    int nr           = 0;
    String hpi       = "";

    while(pi.compareTo(cycle) != 0 && running) {

      cycle = pi;

      // n = 3, 5, 7, and so on, with terms alternating from -1/3, giving the series for pi/4 that
      // is multiplied by 4 below.
      BigDecimal n  = new BigDecimal(new Integer(2*(nr + 1) + 1).toString());
      BigDecimal n1 = new BigDecimal("1");
      // Once 1/n rounds to zero at scale stellen+1 the sum stops changing and the loop ends; with
      // HALF_UP that needs n above 2*10^(stellen+1), e.g. above 2000 for stellen 2.
      n1 = n1.divide(n, stellen + 1, BigDecimal.ROUND_HALF_UP);
      if ((nr + 1) % 2 > 0) pi = pi.subtract(n1);
      else                  pi = pi.add(n1);
      nr++;

      hpi = "" + round(pi.multiply(new BigDecimal("4")), stellen);

      showPartial(lab, "Iteration Nr.: " + nr, txt, hpi);
    }

    return hpi;
  }

//-----------------------------------------------------------------------------------------
  public String calcPiEuler1(int stellen, JTextArea txt, JLabel lab, JFrame frm){

    System.out.println("Euler A");
    SwingUtilities.invokeLater(() -> txt.setText(""));

    @SuppressWarnings("unused")
    long starttime = System.currentTimeMillis();

    BigDecimal cycle = new BigDecimal("-1");
    BigDecimal s    = new BigDecimal("0");
    int nr           = 0;
    String sn        = "";

    while(s.compareTo(cycle) != 0 && running) {

      cycle = s;
      
      // a and b are both nr+1, so each term is 1/k^2 and s tends to pi^2/6, from which sqrt(6s)
      // gives pi.
      BigDecimal a = new BigDecimal(new Integer(nr + 1).toString());
      BigDecimal b = new BigDecimal(new Integer(nr + 1).toString());
      BigDecimal i = new BigDecimal("1");
      i = i.divide(a.multiply(b), stellen + 6, BigDecimal.ROUND_HALF_UP);
      s = s.add(i);

      nr++;

      BigDecimal t1 = s.multiply(new BigDecimal("6"));
      BigDecimal t2 = sqrt(t1, stellen + 6);

      sn = "" + round(t2, stellen);

      showPartial(lab, "Iteration Nr.: " + nr, txt, "" + sn);
    }

    return sn;
  }

//-----------------------------------------------------------------------------------------
  public String calcPiEuler2(int stellen, JTextArea txt, JLabel lab, JFrame frm){

    System.out.println("Euler B");
    SwingUtilities.invokeLater(() -> txt.setText(""));

    @SuppressWarnings("unused")
    long starttime = System.currentTimeMillis();

    BigDecimal cycle = new BigDecimal("-1");
    BigDecimal s    = new BigDecimal("0");
    int nr           = 0;
    String sn        = "";

    while(s.compareTo(cycle) != 0 && running) {

      cycle = s;

      BigDecimal a = new BigDecimal(new Integer(nr + 1).toString());
      BigDecimal b = new BigDecimal(new Integer(nr + 1).toString());
      BigDecimal c = new BigDecimal(new Integer(nr + 1).toString());
      BigDecimal d = new BigDecimal(new Integer(nr + 1).toString());
      BigDecimal i = new BigDecimal("1");
      // Terms 1/k^4 sum to pi^4/90; 5.625 is 90/16, so s*5.625 tends to (pi/2)^4, two square roots
      // give pi/2 and the result is doubled.
      i = i.divide(a.multiply(b).multiply(c).multiply(d), stellen + 6, BigDecimal.ROUND_HALF_UP);
      s = s.add(i);

      nr++;

      BigDecimal t1 = s.multiply(new BigDecimal("5.625"));
      BigDecimal t2 = sqrt(t1, stellen + 6);
      BigDecimal t3 = sqrt(t2, stellen + 6);

      sn = "" + round(t3.multiply(new BigDecimal("2")), stellen);

      showPartial(lab, "Iteration Nr.: " + nr, txt, "" + sn);
    }

    return sn;
  }

//-----------------------------------------------------------------------------------------
  public String calcPiEuler3(int stellen, JTextArea txt, JLabel lab, JFrame frm){

    System.out.println("Euler C");
    SwingUtilities.invokeLater(() -> txt.setText(""));

    @SuppressWarnings("unused")
    long starttime = System.currentTimeMillis();

    BigDecimal cycle = new BigDecimal("-1");
    BigDecimal s    = new BigDecimal("0");
    int nr           = 0;
    String sn        = "";

    while(s.compareTo(cycle) != 0 && running) {

      cycle = s;

      BigDecimal a = new BigDecimal(new Integer(nr + 1).toString());
      BigDecimal b = new BigDecimal(new Integer(nr + 1).toString());
      BigDecimal i = new BigDecimal("1");
      i = i.divide(a.multiply(b), stellen + 1, BigDecimal.ROUND_HALF_UP);
      // Alternating 1/k^2 terms, positive at k = 1, sum to pi^2/12, hence sqrt(12s) below.
      if ((nr + 1) % 2 > 0) s = s.add(i);
      else                  s = s.subtract(i);
      nr++;

      BigDecimal t1 = s.multiply(new BigDecimal("12"));
      sn = "" + round(sqrt(t1, stellen + 1), stellen);

      showPartial(lab, "Iteration Nr.: " + nr, txt, "" + sn);
    }

    return sn;
  }

 //-----------------------------------------------------------------------------------------
   public String calcMonteCarlo(int stellen, JTextArea txt, JLabel lab, JFrame frm){

     System.out.println("MonteCarlo");
     SwingUtilities.invokeLater(() -> txt.setText(""));

     @SuppressWarnings("unused")
    long starttime = System.currentTimeMillis();

     int nr           = 0;
     BigDecimal cycle = new BigDecimal("-1");
     BigDecimal pi    = new BigDecimal("0");
     BigDecimal n     = new BigDecimal("0");
     BigDecimal z     = new BigDecimal("0");

     // Fixed seed, so every run with the same digit count draws the same point sequence and gives
     // the same result.
     final Random rnd = new Random(1);
     int nShots       = 0;
     String hpi       = "";
     double xp,yp;

     // The n == z clause keeps the loop going while every shot so far has hit, since the ratio
     // then stays at 4 and would match cycle on the second shot; otherwise the loop ends on the
     // first shot that leaves the ratio unchanged at scale stellen+2.
     while((n.compareTo(z) == 0 || pi.compareTo(cycle) != 0) && running) {

       cycle = pi;
       // A point uniform in the square [-1,1) x [-1,1); the share inside the unit circle tends to
       // pi/4, hence 4z/n.
       xp = (2 * rnd.nextDouble() - 1);
       yp = (2 * rnd.nextDouble() - 1);
       boolean t = (xp*xp+yp*yp < 1);
       n = n.add(new BigDecimal("1"));
       if (t)
         z = z.add(new BigDecimal("1"));
       pi = new BigDecimal("4").multiply(z).divide(n, stellen + 2, BigDecimal.ROUND_HALF_UP);
       nShots++;

       // display only every 1000 shots
       if (nShots % 1000 == 0) {
         // hpi is refreshed only here, so the returned value is the one from the last multiple of
         // 1000 shots and stays empty if the loop ends sooner.
         hpi = "" + round(pi, stellen);
         showPartial(lab, "Anzahl Schüsse: " + nShots, txt, hpi);
       }
     }

     return hpi;
   }

  //-----------------------------------------------------------------------------------------
  /**
   * Hands a red partial result of the worker to the Swing event thread. While one still waits
   * there, later ones only replace its values, so the display never falls behind the worker.
   */
  private void showPartial(JLabel lab, String label, JTextArea txt, String text) {
    // getAndSet returns null only when no update is pending, and only then is a task queued; e.g.
    // partials A, B, C posted before the event thread runs yield one task that shows C.
    if (toShow.getAndSet(new String[] {label, text}) == null)
      SwingUtilities.invokeLater(() -> {
        // Takes the newest pair and empties the slot, so the next partial queues a fresh task.
        String[] s = toShow.getAndSet(null);
        lab.setText(s[0]); txt.setText(s[1]); txt.setForeground(Color.red);
      });
  }

  //-----------------------------------------------------------------------------------------
  public static int compareStrings(String a, String b) {

    // Counts the leading bytes that match, up to the shorter length; equal strings give their full
    // length and an empty one gives 0.
    int k = 0;
    byte[] ba = a.getBytes();
    byte[] bb = b.getBytes();
    int m = Math.min(ba.length, bb.length);

    for(k=0; k<m; k++) {
      if (ba[k] != bb[k]) break;
    }
    return k;
  }

  //-----------------------------------------------------------------------------------------
    public static BigDecimal sqrt(BigDecimal A, int SCALE) {
        // First doubles the step from 1 until its square reaches A, e.g. for A = 10 it goes 1, 2,
        // 4.
        BigDecimal initial = new BigDecimal("1");
        int currentSquare = 0;
        while (true) {
            currentSquare = initial.multiply(initial)
                  .compareTo(A);

            if (currentSquare == -1) {
               initial = initial.multiply(new BigDecimal("2"));
            }
            else {
               break;
            }
        }

        // Then halves it at scale SCALE while its square still exceeds A, ending at or below
        // sqrt(A); for A = 10 the 4 becomes 2.
        while (true) {
            currentSquare = initial.multiply(initial)
                  .compareTo(A);

            if (currentSquare != 1) break;

            initial = initial.divide(new BigDecimal("2"), SCALE, BigDecimal.ROUND_HALF_UP);
        }

        // Only for A below 1, where the first loop never doubled, the step is doubled once before
        // the search.
        if (A.compareTo(new BigDecimal("1")) < 0) initial = initial.multiply(new BigDecimal("2"));

        BigDecimal a = initial.multiply(new BigDecimal("1"));
        int k = a.compareTo(A);

        // Moves a up or down by the step toward sqrt(A) and halves the step each time the
        // comparison flips sign, a bisection that ends when a*a equals A after both are rounded to
        // SCALE-1 places.
        while (k!=0) {
            int lastK = k;
            if      (k<0) a = a.add(initial);
            else if (k>0) a = a.subtract(initial);
            k = a.multiply(a).setScale(SCALE-1, BigDecimal.ROUND_HALF_UP).
                                                     compareTo(A.setScale(SCALE-1, BigDecimal.ROUND_HALF_UP));

            if (k != lastK) initial = initial.divide(new BigDecimal("2"), SCALE, BigDecimal.ROUND_HALF_UP);
        }
        return a;
    }

    //-----------------------------------------------------------------------------------------
    public static BigDecimal round(BigDecimal d, int n) {

        // Shifts n digits left of the point, truncates toward zero with toBigInteger and adds 1
        // when the dropped part exceeds 0.5, e.g. 3.146 with n 2 gives 314.6, then 315, then 3.15,
        // while 3.14159 gives 3.14.
        BigDecimal a = d.movePointRight(n);
        BigDecimal b = new BigDecimal(a.toBigInteger());
        if (a.subtract(b).compareTo(new BigDecimal("0.5")) == 1)
            b = b.add(new BigDecimal("1"));

        return b.movePointLeft(n);
    }

} // End: xPiApplet
