/*
 * Stand-in for JAI's com.sun.media.jai.codec.JPEGEncodeParam: the JPEG quality, 0.0 to 1.0
 * (0.75 unless set).
 */
package com.sun.media.jai.codec;

public class JPEGEncodeParam implements ImageEncodeParam {
    private float quality = 0.75f;

    public void setQuality(float quality) {
        this.quality = quality;
    }

    public float getQuality() {
        return quality;
    }
}
