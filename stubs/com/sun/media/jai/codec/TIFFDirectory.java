/*
 * Stand-in for JAI's com.sun.media.jai.codec.TIFFDirectory: the tags of a TIFF image as read by
 * javax.imageio (JAI.create("fileload") puts it under the property "tiff_directory").
 */
package com.sun.media.jai.codec;

import javax.imageio.metadata.IIOInvalidTreeException;
import javax.imageio.metadata.IIOMetadata;

public class TIFFDirectory {
    private final javax.imageio.plugins.tiff.TIFFDirectory dir;

    TIFFDirectory(IIOMetadata metadata) throws IIOInvalidTreeException {
        dir = javax.imageio.plugins.tiff.TIFFDirectory.createFromMetadata(metadata);
    }

    /** The field of the given tag number, or null when the image lacks it. */
    public TIFFField getField(int tag) {
        javax.imageio.plugins.tiff.TIFFField f = dir.getTIFFField(tag);
        return f == null ? null : new TIFFField(f);
    }
}
