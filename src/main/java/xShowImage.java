/*
 * Loads the image file named by the single required argument through JAI's stream operator, prints
 * its sample data type code and its width and height, then shows it in a scrolling panel inside an
 * AWT frame.
 */
import com.sun.media.jai.codec.FileSeekableStream;

import java.awt.Frame;
import java.io.IOException;

import javax.media.jai.JAI;
import javax.media.jai.RenderedOp;
import javax.media.jai.widget.ScrollingImagePanel;

/**
* To display an image.
*/
public class xShowImage {

public static void main(String[] arg) {
  if ((arg.length != 1)) {
    System.out.println("Usage: java xShowImage image_filename");
    System.exit(-1);
  }
  FileSeekableStream stream = null;
  try { stream = new FileSeekableStream(arg[0]);
  } catch (IOException e) {
    e.printStackTrace();
    // A file that cannot be opened ends the program once its stack trace is printed.
    System.exit(0);
  }
  RenderedOp image = JAI.create("stream", stream);
  int type = image.getSampleModel().getDataType();
  System.out.println(type);
  int sx = image.getWidth ();
  int sy = image.getHeight();
  System.out.println(sx+"    "+sy);

    ScrollingImagePanel panel = new ScrollingImagePanel(image, sx+4, sy+4);
    Frame frame = new Frame("Show Image");
    frame.add(panel);
    frame.add(panel);
    frame.add(panel);
    frame.pack();
    frame.show();

}
}
