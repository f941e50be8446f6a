/*
 * Rewrites the text on the system clipboard in place, turning every backslash into a forward
 * slash: it reads the current contents, converts them to a string when a text flavor is offered,
 * and stores the result back.
 */
package xjava.utilities;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;

public class xBackSlash {
  
  public static void main(String[] args) {
    final Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
    Transferable currentContent = clipboard.getContents(clipboard);
    // A null contents object leaves the clipboard untouched.
    if (currentContent != null) {
      try {
        String contentString = "";
        if (currentContent.isDataFlavorSupported(DataFlavor.stringFlavor)) contentString = (String)currentContent.getTransferData(DataFlavor.stringFlavor);
        String newContentString = contentString.replace('\\', '/');
        StringSelection newContent = new StringSelection(newContentString);
        // The new selection also acts as its own clipboard owner.
        clipboard.setContents(newContent, newContent);
      }
      catch (UnsupportedFlavorException ufe) {System.err.println(new StringBuffer().append("Flavor unsupported: ").append(ufe).toString());}
      catch (IOException ie) {System.err.println(new StringBuffer().append("Data not available: ").append(ie).toString());}
    }
  }
  
}
