/*
 * When the text-field window closes, parses its text as three comma-separated numbers after an
 * optional prefix ending in a colon. It then re-enables and focuses nur's frame and clears
 * textField1. Finally it either shows a warning dialog or stores the numbers for the current item
 * and rebuilds the rectangles.
 */
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import xjava.jcomponents.ModalDialog;

class XColorCheckerTextFieldWindowListener extends WindowAdapter {
   private final xColorChecker.xMouseAdapter mouseAdapter;
   XColorCheckerTextFieldWindowListener(xColorChecker.xMouseAdapter myMouseAdapter){
      this.mouseAdapter = myMouseAdapter;
   }
   public void windowClosing(WindowEvent e) {
      String s = mouseAdapter.nur.textField1.jTextField1.getText();
               // Drops everything up to and including the first colon; with no colon indexOf gives
               // -1 and the whole text is kept, so 'XYZ:0.3,0.4,0.2' becomes '0.3,0.4,0.2'.
               s = (s.substring(s.indexOf(':')+1));
               mouseAdapter.nur.frame.setEnabled(true);
               mouseAdapter.nur.frame.requestFocus();
               mouseAdapter.nur.textField1 = null;
               // -1 marks a value that was missing or failed to parse, since parse errors are
               // swallowed; any negative result, including a negative number typed in, leads to
               // the warning.
               double rx = -1d;
               if (s.indexOf(',')>=0) {
                  try {
                      rx = Double.parseDouble(s.substring(0,s.indexOf(',')));
                  } catch (Exception ex) {}
                  s = s.substring(s.indexOf(',')+1);
               }
               double ry = -1d;
               if (s.indexOf(',')>=0) {
                  try {
                      ry = Double.parseDouble(s.substring(0,s.indexOf(',')));
                  } catch (Exception ex) {}
                  s = s.substring(s.indexOf(',')+1);
               }
               // Whatever is left after the second comma is the third value; with no commas at all
               // the whole text goes here, so '5' sets rz but leaves rx and ry at -1.
               double rz = -1d;
               try {
                  rz = Double.parseDouble(s.substring(0));
               } catch (Exception ex) {}
               if( rx<0d || ry<0d || rz<0d){
                  ModalDialog md = new ModalDialog(mouseAdapter.nur.frame,"Warning:","Wrong XYZ format!","Ok");
                  md.setLocation(mouseAdapter.nur.ix,mouseAdapter.nur.iy);
                  md.setSize(100,80);
                  md.setVisible(true);
               }else{
                  // Only a complete non-negative triple reaches the arrays at index currItem;
                  // rects is then replaced by what storeRectangles returns for the current rects.
                  mouseAdapter.nur.colX[mouseAdapter.nur.currItem] = rx;
                  mouseAdapter.nur.colY[mouseAdapter.nur.currItem] = ry;
                  mouseAdapter.nur.colZ[mouseAdapter.nur.currItem] = rz;
                  mouseAdapter.nur.rects = mouseAdapter.nur.storeRectangles(mouseAdapter.nur.rects);
               }
   }//windowClosing
}
