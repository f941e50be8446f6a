/*
 * Builds a cyan Swing window with an exit button, four text fields for the minimum and maximum L
 * values of the original and the new image, and an embedded file chooser for a gamut file. main
 * sets the look and feel, gets the laid-out panel from createComponents, puts it in a frame and
 * shows it. Of the text fields only the first has a listener, and the chooser's selection is not
 * read here.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.UIManager;

// beinhaltet Button 'EXIT', TextFelder fuer lmin, lmax und eine Dateiauswahl fuer das Gamut-File
public class xzGamut {

  /**
   * The trailing spaces keep each label's text apart from the field placed after it.
   */
  private static String label1Prefix = "minimaler L-Wert des Originalbildes:  ";
  private static String label2Prefix = "maximaler L-Wert des Originalbildes:  ";
  private static String label3Prefix = "minimaler L-Wert des neuen Bildes:  ";
  private static String label4Prefix = "maximaler L-Wert des neuen Bildes:  ";
  private static String label5Prefix = "Source Gamut-File  ";

  public Container createComponents() {

    // The fields are final so the anonymous listener below can refer to lminInput.
    final JTextField lminInput;
    final JTextField lmaxInput;
    final JTextField lminNewInput;
    final JTextField lmaxNewInput;
 
    JLabel label1 = new JLabel(label1Prefix);   // lmin
    JLabel label2 = new JLabel(label2Prefix);   // lmax
    JLabel label3 = new JLabel(label3Prefix);   // lminNew
    JLabel label4 = new JLabel(label4Prefix);   // lmaxNew
    JLabel label5 = new JLabel(label5Prefix);   // File
    lminInput = new JTextField(6);
    lminInput.setBorder(BorderFactory.createMatteBorder(2,2,2,2,Color.cyan));
    lmaxInput = new JTextField(6);
    lmaxInput.setBorder(BorderFactory.createMatteBorder(2,2,2,2,Color.cyan));
    lminNewInput = new JTextField(6);
    lminNewInput.setBorder(BorderFactory.createMatteBorder(2,2,2,2,Color.cyan));
    lmaxNewInput = new JTextField(6);
    lmaxNewInput.setBorder(BorderFactory.createMatteBorder(2,2,2,2,Color.cyan));
    // The fillers are empty cyan panels that only occupy grid cells so a row can be closed.
    JComponent filler1 = new JPanel();
    filler1.setBackground(Color.cyan);
    filler1.setBorder(BorderFactory.createEmptyBorder(0,0,0,0));
    JComponent filler2 = new JPanel();
    filler2.setBackground(Color.cyan);
    filler2.setBorder(BorderFactory.createEmptyBorder(0,0,0,0));
    JPanel pane = new JPanel();
    pane.setBackground(Color.cyan);
    pane.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));

    // The chooser is added as an ordinary component inside the panel, not opened as a dialog.
    JFileChooser chooser= new JFileChooser();  
       
    // prints the entered minimum L value
    lminInput.addActionListener(new ActionListener() {
      // Fires when Enter is pressed in the field and prints the raw text unparsed, an empty line
      // if the field is blank.
      public void actionPerformed(ActionEvent e) {
        String text = lminInput.getText();
        System.out.println(text);
      }
    });


    
    // EXIT button
    JButton exitB = new JButton("exit");
    exitB.setMnemonic(KeyEvent.VK_I);
    exitB.addActionListener(new ActionListener() {
       public void actionPerformed(ActionEvent e) {
         System.exit(0);
       }
    });

    // The one constraints object is reused, since setConstraints stores a copy and later changes
    // to c only affect components set afterwards.
    GridBagLayout gridbag = new GridBagLayout();
    GridBagConstraints c = new GridBagConstraints();
    pane.setFont(new Font("Helvetica", Font.PLAIN, 14));
    pane.setLayout(gridbag);

    // Fill BOTH with weight 1.0 in both directions makes every cell stretch with the window.
    c.fill = GridBagConstraints.BOTH;
    c.weightx = 1.0;
    c.weighty = 1.0;

    //Add button.
    c.gridwidth = 1;
    gridbag.setConstraints(exitB, c);
    pane.add(exitB);

    // REMAINDER ends the row, so the exit button and filler1 form the first row.
    c.gridwidth = GridBagConstraints.REMAINDER;
    gridbag.setConstraints(filler1, c);
    pane.add(filler1);

    c.gridwidth = 2;
    gridbag.setConstraints(label1, c);
    pane.add(label1);
    c.gridwidth = 2;
    gridbag.setConstraints(lminInput, c);
    pane.add(lminInput);
    c.gridwidth = GridBagConstraints.REMAINDER;
    // The gridheight of 3 is never reset, so filler2 and every component after it are given a
    // height of 3.
    c.gridheight = 3;
    gridbag.setConstraints(filler2, c);
    pane.add(filler2);

    c.gridwidth = 2;
    gridbag.setConstraints(label2, c);
    pane.add(label2);
    c.gridwidth = GridBagConstraints.REMAINDER;
    gridbag.setConstraints(lmaxInput, c);
    pane.add(lmaxInput);

    c.gridwidth = 2;
    gridbag.setConstraints(label3, c);
    pane.add(label3);
    c.gridwidth = GridBagConstraints.REMAINDER;
    gridbag.setConstraints(lminNewInput, c);
    pane.add(lminNewInput);

    c.gridwidth = 2;
    gridbag.setConstraints(label4, c);
    pane.add(label4);
    c.gridwidth = GridBagConstraints.REMAINDER;
    gridbag.setConstraints(lmaxNewInput, c);
    pane.add(lmaxNewInput);

    c.gridwidth = 2;
    gridbag.setConstraints(label5, c);
    pane.add(label5);
    c.gridwidth = GridBagConstraints.REMAINDER;
    gridbag.setConstraints(chooser, c);
    pane.add(chooser);

    return pane;
 }

  public static void main(String[] args) {
    // If the Motif look and feel cannot be loaded, the exception is ignored and the default one
    // stays.
    try {
      UIManager.setLookAndFeel("com.sun.java.swing.plaf.motif.MotifLookAndFeel");
    } catch (Exception e) { }

    
    JFrame f = new JFrame("xzGamut");
    
    Container newContentPane = new xzGamut().createComponents();
    f.getContentPane().add(newContentPane, BorderLayout.CENTER);
    
    f.addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent e) {
        // Closing the window ends the process, just like the exit button.
        System.exit(0);
      }
    });

    // pack sizes the frame to the panel's preferred size before it is shown.
    f.pack();
    f.setVisible(true);
  
  }


  
}
