/*
 * Stand-in for JAI's com.sun.media.jai.codec.ImageEncoder: writes one image to the stream it was
 * made for (see ImageCodec.createImageEncoder).
 */
package com.sun.media.jai.codec;

import java.awt.image.RenderedImage;
import java.io.IOException;

public interface ImageEncoder {
    void encode(RenderedImage im) throws IOException;
}
