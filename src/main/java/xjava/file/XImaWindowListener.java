/*
 * Closes the whole application when its window is being closed; the constructor only stores the
 * given reference in outer.
 */
package xjava.file;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**************************************************************************************/
class XImaWindowListener extends WindowAdapter {
    
    /*******************************************************************************************/
    private final xIma outer;
    XImaWindowListener(xIma xIma){outer=xIma;}
    /**
     * System.exit(0) ends the JVM with status 0, whichever other windows are still open.
     */
    public void windowClosing( WindowEvent e ){ System.exit(0); }
    
    /*******************************************************************************************/
}
