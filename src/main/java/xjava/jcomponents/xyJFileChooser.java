package xjava.jcomponents;

import java.awt.event.ActionEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Window holding a file chooser: every approved file is handed to the xAct given at construction,
 * and the window stays open (callers hide it when they want). Cancel closes the window. With
 * recoverDir the chooser starts in the directory remembered in a state file and writes the
 * directory of each chosen file back to it.
 */
public class xyJFileChooser extends JFrame {

    public JFileChooser jFileChooser1 = new JFileChooser();

    private final xAct onSelect;
    private String stateFile = null;

    public xyJFileChooser(xAct onSelect) {
        this.onSelect = onSelect;
    }

    public void initComponents() {
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        // Call this only once, because each call adds another listener and an approval would then
        // reach onSelect repeatedly.
        jFileChooser1.addActionListener(this::chooserAction);
        getContentPane().add(jFileChooser1);
        pack();
    }

    private void chooserAction(ActionEvent e) {
        if (JFileChooser.APPROVE_SELECTION.equals(e.getActionCommand())) {
            File f = jFileChooser1.getSelectedFile();
            // Without a state file nothing is saved. A file with no parent directory leaves the
            // saved directory unchanged.
            if (stateFile != null && f.getParentFile() != null) {
                // FileWriter truncates, so the state file holds only the latest directory on one
                // line.
                try (FileWriter w = new FileWriter(stateFile)) {
                    w.write(f.getParentFile().getAbsolutePath()+System.lineSeparator());
                } catch (IOException ex) {
                    // A write failure is only printed, and the selection is still handed to
                    // onSelect.
                    System.out.println("cant write "+stateFile);
                }
            }
            onSelect.doAction(f);
        } else if (JFileChooser.CANCEL_SELECTION.equals(e.getActionCommand())) {
            // Cancel never calls onSelect; the window is disposed.
            dispose();
        }
    }

    /** Starts in the directory named on the first line of stateFile, if it exists. */
    public void recoverDir(String stateFile) {
        this.stateFile = stateFile;
        File f = new File(stateFile);
        // If no state file exists, the chooser starts in its default directory, and stateFile is
        // still kept so the next approval creates the file.
        if (!f.isFile()) return;
        try (BufferedReader r = new BufferedReader(new FileReader(f))) {
            String dir = r.readLine();
            // trim removes surrounding whitespace from the stored path.
            if (dir != null) setDir(dir.trim());
        } catch (IOException ex) {
            System.out.println("cant read "+stateFile);
        }
    }

    public void setDir(String dir) {
        jFileChooser1.setCurrentDirectory(new File(dir));
    }

    /** Offers and selects a filter for files ending in "."+ext; a null ext leaves all files shown. */
    public void addFileFilterExtension(String ext, String descr) {
        if (ext == null) return;
        FileNameExtensionFilter filter = new FileNameExtensionFilter((descr != null)? descr: ext, ext);
        jFileChooser1.addChoosableFileFilter(filter);
        jFileChooser1.setFileFilter(filter);
    }
}
