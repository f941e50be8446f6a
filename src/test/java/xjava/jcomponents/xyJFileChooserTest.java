/*
 * Drives xyJFileChooser on the Swing event thread. Approving a file must pass it to the action's
 * doAction and store its folder in a state file, which a new chooser restores through recoverDir.
 * Cancelling must close the window without calling the action.
 */
package xjava.jcomponents;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class xyJFileChooserTest {

  /**
   * Records each object that doAction receives, so the test can check what the chooser passed on
   * and how often.
   */
  static class Collect extends xAct {
    final List<Object> got = new ArrayList<>();
    public void doAction(Object o) { got.add(o); }
  }

  @Test
  void approvedFileGoesToTheActionAndItsDirectoryIsRemembered(@TempDir Path tmp) throws Exception {
    File pic = Files.createFile(tmp.resolve("a.tif")).toFile();
    String state = tmp.resolve(".xpaath").toString();
    Collect act = new Collect();

    // invokeAndWait runs the Swing calls on the event thread and blocks until they finish, so
    // act.got is complete when it is checked.
    SwingUtilities.invokeAndWait(() -> {
      // set up the way xViewer and xzConcRolor do
      xyJFileChooser fc = new xyJFileChooser(act);
      fc.initComponents();
      fc.addFileFilterExtension(null, null);
      fc.recoverDir(state);
      fc.jFileChooser1.setSelectedFile(pic);
      fc.jFileChooser1.approveSelection();
      fc.dispose();
    });
    assertEquals(List.of(pic), act.got);

    SwingUtilities.invokeAndWait(() -> {
      xyJFileChooser again = new xyJFileChooser(new Collect());
      again.initComponents();
      again.recoverDir(state);
      assertEquals(tmp.toFile().getAbsoluteFile(), again.jFileChooser1.getCurrentDirectory().getAbsoluteFile());
      again.dispose();
    });
  }

  @Test
  void cancelClosesTheWindowWithoutAction() throws Exception {
    Collect act = new Collect();
    SwingUtilities.invokeAndWait(() -> {
      xyJFileChooser fc = new xyJFileChooser(act);
      fc.initComponents();
      fc.addFileFilterExtension("txt", "text files");
      fc.setVisible(true);
      fc.jFileChooser1.cancelSelection();
      // After cancelSelection the window is no longer displayable, which shows that it was
      // disposed.
      assertFalse(fc.isDisplayable());
      assertEquals("text files", fc.jFileChooser1.getFileFilter().getDescription());
    });
    assertTrue(act.got.isEmpty());
  }
}
