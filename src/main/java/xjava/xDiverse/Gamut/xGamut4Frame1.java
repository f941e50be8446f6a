package xjava.xDiverse.Gamut;

import java.awt.event.ActionEvent;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import Gamut4.xActio;
import xjava.jcomponents.xyJFileChooser;

/**
 * Window of the gamut mapping: the files of the source gamut, the destination gamut, the image
 * (or a text file of named L, u, v values) and the result, each with a button that opens a file
 * chooser, the lightness ranges of both gamuts, a start button and a text area where xGamut4
 * reports.
 */
public class xGamut4Frame1 extends JFrame {

  public JTextField jTextField1 = new JTextField("Test1.txt");
  public JTextField jTextField2 = new JTextField("Test2.txt");
  public JTextField jTextField3 = new JTextField("Test3.txt");
  public JTextField jTextField4 = new JTextField("xGamut4.txt");
  public JTextField jTextFieldSrcLmin = new JTextField("0.52");
  public JTextField jTextFieldSrcLmax = new JTextField("90.46");
  public JTextField jTextFieldDesLmin = new JTextField("25.0");
  public JTextField jTextFieldDesLmax = new JTextField("80.0");
  public JTextArea jTextArea1 = new JTextArea();
  public JButton jButtonStart = new JButton("Gamut mapping");

  /**
   * Null layout: every component has fixed bounds, and only the text area follows a resize.
   */
  private final JPanel contentPane = new JPanel(null);
  private final JScrollPane jScrollPane1 = new JScrollPane(jTextArea1);

  public static void main(String[] args) {
    xGamut4Frame1 frame = new xGamut4Frame1();
    frame.setVisible(true);
  }

  public xGamut4Frame1() {
    setTitle("Gamut4 - gamut mapping");
    // Closing goes only through the window listener, which disposes and exits.
    setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
    setContentPane(contentPane);
    String[] labels = {"source gamut", "destination gamut", "image / pixel file", "result"};
    JTextField[] files = {jTextField1, jTextField2, jTextField3, jTextField4};
    for (int i = 0; i < files.length; i++) {
      // This is a final copy for the lambda; numbers 1 to 4 match jTextField1 to jTextField4.
      final int field = i + 1;
      JLabel label = new JLabel(labels[i]);
      // Rows are 30 pixels apart from y 10, so the fourth is at 100, above the L fields at 130.
      label.setBounds(10, 10 + 30 * i, 150, 24);
      files[i].setBounds(160, 10 + 30 * i, 310, 24);
      JButton choose = new JButton("...");
      choose.setBounds(480, 10 + 30 * i, 40, 24);
      choose.addActionListener((ActionEvent e) -> chooseFile(field));
      contentPane.add(label);
      contentPane.add(files[i]);
      contentPane.add(choose);
    }
    String[] lLabels = {"source L min", "source L max", "dest. L min", "dest. L max"};
    JTextField[] ls = {jTextFieldSrcLmin, jTextFieldSrcLmax, jTextFieldDesLmin, jTextFieldDesLmax};
    for (int i = 0; i < ls.length; i++) {
      JLabel label = new JLabel(lLabels[i]);
      label.setBounds(10 + 130 * i, 130, 120, 20);
      ls[i].setBounds(10 + 130 * i, 150, 120, 24);
      contentPane.add(label);
      contentPane.add(ls[i]);
    }
    jButtonStart.setBounds(10, 185, 160, 26);
    jButtonStart.addActionListener((ActionEvent e) -> start());
    contentPane.add(jButtonStart);
    jTextArea1.setEditable(false);
    jScrollPane1.setBounds(10, 220, 510, 210);
    contentPane.add(jScrollPane1);
    addWindowListener(new XGamut4Frame1WindowListener(this));
    addComponentListener(new XGamut4Frame1ComponentListener(this));
    setSize(540, 480);
  }

  /** Opens a file chooser whose choice goes into text field number field (1 to 4). */
  void chooseFile(int field) {
    // Each click makes a new chooser tied to this frame and field number.
    xActio actio = new xActio(this);
    actio.setTextField(field);
    xyJFileChooser chooser = new xyJFileChooser(actio);
    chooser.initComponents();
    chooser.setTitle("Gamut4 file chooser");
    chooser.setLocation(getX() + 40, getY() + 40);
    chooser.setVisible(true);
  }

  /** The gamut mapping with the settings of the window, reported in the text area. */
  public void start() {
    try {
      // The L fields are parsed in the order source min, source max, dest min, dest max. Only
      // parse errors are caught here; other exceptions leave start.
      xGamut4 gamut = new xGamut4(jTextField1.getText(), jTextField2.getText(), jTextField3.getText(),
          jTextField4.getText(), Double.parseDouble(jTextFieldSrcLmin.getText()),
          Double.parseDouble(jTextFieldSrcLmax.getText()), Double.parseDouble(jTextFieldDesLmin.getText()),
          Double.parseDouble(jTextFieldDesLmax.getText()), jTextArea1);
      gamut.gamutMap();
    } catch (NumberFormatException e) {
      jTextArea1.append("\nnot a number: " + e.getMessage() + "\n");
    }
  }

  void thisWindowClosing(WindowEvent e) {
    dispose();
    // Ends the whole JVM, not just this window.
    System.exit(0);
  }

  /** The text area takes the room below the settings. */
  void thisComponentResized(ComponentEvent e) {
    int w = contentPane.getWidth(), h = contentPane.getHeight();
    // 230 is the top at 220 plus a margin of 10. For a content pane of 530 × 440 the area is 510 ×
    // 210; 50 is the least size.
    jScrollPane1.setBounds(10, 220, Math.max(50, w - 20), Math.max(50, h - 230));
    contentPane.revalidate();
  }
}
