/*
 * Stand-in for JAI's com.sun.media.jai.codec.ImageCodec. Only the members this project calls:
 * finding the format of a file from its first bytes, and making an encoder for TIFF, JPEG, PNG,
 * BMP or PNM. The work is handed on to javax.imageio; PNM is read and written by StandInCodec.
 */
package com.sun.media.jai.codec;

import java.awt.image.RenderedImage;
import java.io.IOException;
import java.io.OutputStream;

public class ImageCodec {
    private final String formatName;

    private ImageCodec(String formatName) {
        this.formatName = formatName;
    }

    /** "tiff", "jpeg", "png", "bmp", "gif" or "pnm". */
    public String getFormatName() {
        return formatName;
    }

    public static ImageCodec getCodec(String name) {
        String f = StandInCodec.formatName(name);
        return f == null ? null : new ImageCodec(f);
    }

    /** The names of the codecs that can decode the stream (none or one here); the stream's
     *  position is kept. */
    public static String[] getDecoderNames(FileSeekableStream src) {
        String f;
        try {
            f = StandInCodec.formatOf(src.readAll());
        } catch (IOException e) {
            f = null;
        }
        return f == null ? new String[0] : new String[] { f };
    }

    public static ImageEncoder createImageEncoder(String name, OutputStream dst, ImageEncodeParam param) {
        final String f = StandInCodec.formatName(name);
        if (f == null)
            return null;
        return im -> StandInCodec.encode(im, f, param, dst);
    }
}
