/*
 * Callback that takes a chosen File, stores its absolute path with forward slashes in the
 * xDelete_Region it was built with, and shows it in the first text field.
 */
import java.io.File;

import xjava.jcomponents.xAct;

class xActio extends xAct{

    private final xDelete_Region fa;
    public  xActio(xDelete_Region f){fa=f;}
    public void doAction(Object o){

        fa.filename=((File)o).getAbsolutePath().replace('\\','/');
        xDelete_Region.println("=======================> phase filename: "+fa.filename);
        fa.textFields[0].setText(fa.filename);
        if (fa.filename.length()>0){
        // Button 15 needs an existing regular file; button 16 needs only a nonempty path.
        if (new File(fa.filename).exists()
            &&new File(fa.filename).isFile())
            fa.buttons[15].setEnabled(true);
            else
            fa.buttons[15].setEnabled(false);
        fa.buttons[16].setEnabled(true);
        } else {
        fa.buttons[15].setEnabled(false);
        fa.buttons[16].setEnabled(false);
        }


    }
}
