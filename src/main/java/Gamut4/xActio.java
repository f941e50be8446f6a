/*
 * Copies the absolute path of a chosen File into one of four text fields of an xGamut4Frame1;
 * setTextField must first pick the field, 1 to 4.
 */
package Gamut4;

import java.io.File;

import xjava.jcomponents.xAct;
import xjava.xDiverse.Gamut.xGamut4Frame1;

public class xActio extends xAct {
  private xGamut4Frame1 frame1;

  public xActio( Object object) {
    frame1 = (xGamut4Frame1)object;
  }

  private int fieldNum;

  /**
   * Any other fieldNum, including 0 before setTextField is called, changes nothing; a non-File
   * object throws ClassCastException.
   */
  public void doAction( Object object) {
    switch (fieldNum) {
      
      case 1:
        frame1.jTextField1.setText( ( (File) object)
            .getAbsolutePath());
        break;
        
      case 2:
        frame1.jTextField2.setText( ( (File) object)
            .getAbsolutePath());
        break;
        
      case 3:
        frame1.jTextField3.setText( ( (File) object)
            .getAbsolutePath());
        break;
        
      case 4:
        frame1.jTextField4.setText( ( (File) object)
            .getAbsolutePath());
        break;
    }
  }
  
  public void setTextField( int NumOfTextField) {
    fieldNum = NumOfTextField;
  }
}
