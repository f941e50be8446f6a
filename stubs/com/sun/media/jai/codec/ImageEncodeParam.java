/*
 * Stand-in for JAI's com.sun.media.jai.codec.ImageEncodeParam: the common type of the encode
 * parameters handed to ImageCodec.createImageEncoder and to JAI's "filestore".
 */
package com.sun.media.jai.codec;

public interface ImageEncodeParam {
}
