/*
 * Stand-in for JAI's com.sun.media.jai.codec.TIFFEncodeParam; the project only uses the default
 * (uncompressed) settings.
 */
package com.sun.media.jai.codec;

public class TIFFEncodeParam implements ImageEncodeParam {
}
