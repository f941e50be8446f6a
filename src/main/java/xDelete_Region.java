import java.awt.Button;
import java.awt.TextField;

/**
 * Owner of the file-chooser action xActio: the state it reaches. The plug-in itself is not in the
 * tree.
 */
class xDelete_Region {

  String filename = "";
  TextField[] textFields = {new TextField()};
  Button[] buttons = new Button[17];

  /**
   * Fills every slot of buttons, so none of the 17 is null after construction.
   */
  xDelete_Region() {
    for (int i = 0; i < buttons.length; i++) buttons[i] = new Button();
  }

  static void println(String s) {
    System.out.println(s);
  }
}
