/*
 * Stand-in for JAI's com.sun.media.jai.codec.TIFFField: one tag of a TIFF directory, handing on
 * to javax.imageio.plugins.tiff.TIFFField.
 */
package com.sun.media.jai.codec;

public class TIFFField {
    private final javax.imageio.plugins.tiff.TIFFField field;

    TIFFField(javax.imageio.plugins.tiff.TIFFField field) {
        this.field = field;
    }

    public int getAsInt(int index) {
        return field.getAsInt(index);
    }
}
