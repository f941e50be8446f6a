/*
 * Stand-in for JAI's com.sun.media.jai.codec.PNMEncodeParam: raw (binary, the default) or ASCII
 * samples.
 */
package com.sun.media.jai.codec;

public class PNMEncodeParam implements ImageEncodeParam {
    private boolean raw = true;

    public void setRaw(boolean raw) {
        this.raw = raw;
    }

    public boolean getRaw() {
        return raw;
    }
}
