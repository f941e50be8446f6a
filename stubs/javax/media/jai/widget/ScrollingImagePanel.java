/*
 * Stand-in for JAI's javax.media.jai.widget.ScrollingImagePanel: an AWT scroll pane of the given
 * size showing the image at its own size.
 */
package javax.media.jai.widget;

import java.awt.Canvas;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.ScrollPane;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;

import com.sun.media.jai.codec.StandInCodec;

public class ScrollingImagePanel extends ScrollPane {
    private final Dimension size;

    public ScrollingImagePanel(RenderedImage im, int width, int height) {
        final BufferedImage bi = StandInCodec.toBufferedImage(im);
        size = new Dimension(width, height);
        Canvas canvas = new Canvas() {
            public void paint(Graphics g) {
                g.drawImage(bi, 0, 0, null);
            }
        };
        canvas.setSize(bi.getWidth(), bi.getHeight());
        add(canvas);
    }

    public Dimension getPreferredSize() {
        return size;
    }
}
