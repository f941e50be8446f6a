/*
 * When the watched window is closing, reads the text of the text field reached through the mouse
 * adapter's nur object and prints it to standard output.
 */
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class XColorCheckerClosure2 extends WindowAdapter {
   private final xColorChecker.xMouseAdapter mouseAdapter;
   XColorCheckerClosure2(xColorChecker.xMouseAdapter myMouseAdapter){
      this.mouseAdapter = myMouseAdapter;
   }
   public void windowClosing(WindowEvent e) {
    String s = mouseAdapter.nur.textField1.jTextField1.getText();
    System.out.println(s);
             
   }//windowClosing
}
