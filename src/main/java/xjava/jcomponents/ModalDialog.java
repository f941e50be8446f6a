package xjava.jcomponents;

import java.awt.BorderLayout;
import java.awt.Frame;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * Modal message box: shows a message and one button that closes it. setVisible(true) returns
 * once the box is closed.
 */
public class ModalDialog extends JDialog {

    public ModalDialog(Frame owner, String title, String message, String buttonLabel) {
        super(owner, title, true);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        getContentPane().add(new JLabel(message, SwingConstants.CENTER), BorderLayout.CENTER);
        JButton button = new JButton(buttonLabel);
        button.addActionListener(e -> dispose());
        JPanel south = new JPanel();
        south.add(button);
        getContentPane().add(south, BorderLayout.SOUTH);
        pack();
    }
}
