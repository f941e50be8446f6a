/*
 * Stand-in for com.sun.image.codec.jpeg.JPEGEncodeParam (removed after Java 6): the JPEG quality,
 * 0.0 to 1.0 (0.75 unless set).
 */
package com.sun.image.codec.jpeg;

public class JPEGEncodeParam {
    float quality = 0.75f;

    JPEGEncodeParam() {
    }

    /** forceBaseline is always met: javax.imageio writes baseline JPEG. */
    public void setQuality(float quality, boolean forceBaseline) {
        this.quality = quality;
    }
}
