package xjava.jcomponents;

import static org.junit.jupiter.api.Assertions.assertEquals;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class ModalDialogTest {

  @Test
  void newDialogIsBigEnoughForMessageAndButton() throws Exception {
    SwingUtilities.invokeAndWait(() -> {
      ModalDialog d = new ModalDialog(null, "Error:", "File x.tif not found!", "Ok");
      assertEquals(d.getPreferredSize(), d.getSize());
      d.dispose();
    });
  }
}
