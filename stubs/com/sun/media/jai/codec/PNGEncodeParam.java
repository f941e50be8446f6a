/*
 * Stand-in for JAI's com.sun.media.jai.codec.PNGEncodeParam with its RGB, Gray and Palette
 * kinds; the PNG is written as the image's own layout is (see ImageCodec).
 */
package com.sun.media.jai.codec;

public abstract class PNGEncodeParam implements ImageEncodeParam {
    public static class RGB extends PNGEncodeParam {
    }

    public static class Gray extends PNGEncodeParam {
    }

    public static class Palette extends PNGEncodeParam {
    }
}
