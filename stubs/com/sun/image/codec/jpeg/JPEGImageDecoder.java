/*
 * Stand-in for com.sun.image.codec.jpeg.JPEGImageDecoder (removed after Java 6), handing on to
 * javax.imageio.
 */
package com.sun.image.codec.jpeg;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

public class JPEGImageDecoder {
    private final InputStream in;

    JPEGImageDecoder(InputStream in) {
        this.in = in;
    }

    public BufferedImage decodeAsBufferedImage() throws IOException, ImageFormatException {
        if (in == null)
            throw new IOException("no JPEG stream");
        // Any ImageIO format decodes here, PNG too; Sun's codec took only JPEG.
        BufferedImage bi = ImageIO.read(in);
        if (bi == null)
            throw new ImageFormatException("not a JPEG stream");
        return bi;
    }
}
