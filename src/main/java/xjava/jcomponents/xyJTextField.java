package xjava.jcomponents;

import javax.swing.JFrame;
import javax.swing.JTextField;

/**
 * Window with one text field, for typing a value; callers read jTextField1 when the window is
 * closed.
 */
public class xyJTextField extends JFrame {

    public JTextField jTextField1 = new JTextField();

    public void initComponents() {
        // Closing only disposes the window and reports nothing; callers read jTextField1
        // themselves.
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        getContentPane().add(jTextField1);
        pack();
    }
}
